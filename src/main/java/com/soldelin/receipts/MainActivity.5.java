package com.soldelin.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;

    private AppStore store;

    private BusinessProfile profile;
    private EditText customerNameEdit;
    private EditText phoneEdit;
    private TextView orderChoiceView;
    private EditText noteEdit;
    private EditText discountEdit;
    private TextView discountErrorView;
    private Button printButton;
    private CompletedOrder editingOrder;

    private String draftCustomerName = "";
    private String draftCustomerPhone = "";
    private String draftNote = "";
    private String draftDiscount = "";
    private String activeScreen = "splash";

    private View customerStep() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout section = elevatedSection();
        section.addView(stepEyebrow(flow.partyRequired ? "STEP 3 · REQUIRED" : "STEP 3 · OPTIONAL"), matchWrap());
        section.addView(text(flow.partyTitle, 27, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(7)));
        section.addView(paragraph(flow.partyDescription), topMargin(matchWrap(), dp(8)));

        customerNameEdit = input(flow.partyNameHint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        customerNameEdit.setText(draftCustomerName);
        section.addView(fieldBlock("NAME · " + (flow.partyRequired ? "REQUIRED" : "OPTIONAL"), customerNameEdit),
                topMargin(matchWrap(), dp(22)));
        int contactType = "project".equals(flow.mode) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE;
        phoneEdit = input(flow.partyContactHint, contactType);
        phoneEdit.setText(draftCustomerPhone);
        section.addView(fieldBlock("CONTACT · OPTIONAL", phoneEdit), topMargin(matchWrap(), dp(14)));
        section.addView(helpNote(flow.partyRequired
                ? "Add a " + flow.partyNoun + " name to keep this " + flow.documentNoun + " identifiable."
                : "Nothing entered here? Continue anyway—this " + flow.transactionNoun + " does not need customer details."),
                topMargin(matchWrap(), dp(18)));
        return section;
    }

    private View choiceConfirmation(String label, String value) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(11), dp(13), dp(11));
        row.setBackground(rounded(color("#F3F8F5"), dp(15), color("#D7E8DF"), 1));
        row.addView(iconImage(R.drawable.ui_icon_success), fixed(dp(24), dp(24)));
        TextView summary = text(label + ": " + value, 13, color("#295047"), Typeface.BOLD);
        row.addView(summary, leftMargin(weightWrap(1), dp(9)));
        if ("Selected".equals(label)) {
            orderChoiceView = summary;
        }
        return row;
    }

    private View reviewStep() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout section = vertical();
        if (editingOrder != null) {
            section.addView(editSavedBillShortcuts(), matchWrap());
            section.addView(receiptActionsPanel(), topMargin(matchWrap(), dp(12)));
        } else {
            section.addView(receiptActionsPanel(), matchWrap());
        }

        LinearLayout finishing = elevatedSection();
        finishing.addView(stepEyebrow(editingOrder == null ? "STEP 5 · FINAL CHECK" : "CORRECT & REPRINT"), matchWrap());
        finishing.addView(text(editingOrder == null
                        ? "Anything else for this " + flow.documentNoun + "?"
                        : "Review your corrections", 24, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(6)));
        finishing.addView(paragraph("A note and discount are optional. Review the " + flow.itemPlural + " below when you’re ready."),
                topMargin(matchWrap(), dp(7)));

        noteEdit = input(flow.noteHint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteEdit.setSingleLine(false);
        noteEdit.setMinLines(2);
        noteEdit.setGravity(Gravity.TOP);
        noteEdit.setPadding(dp(15), dp(12), dp(15), dp(12));
        noteEdit.setText(draftNote);
        finishing.addView(fieldBlock("NOTE · OPTIONAL", noteEdit), topMargin(matchWrap(), dp(18)));

        discountEdit = input("Discount in rupees", InputType.TYPE_CLASS_NUMBER);
        discountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        discountEdit.setText(draftDiscount);
        finishing.addView(fieldBlock("DISCOUNT · OPTIONAL", discountEdit), topMargin(matchWrap(), dp(12)));
        discountErrorView = text("", 11, color("#B3261E"), Typeface.BOLD);
        discountErrorView.setVisibility(View.GONE);
        finishing.addView(discountErrorView, topMargin(matchWrap(), dp(5)));

        bindReceiptUpdates(noteEdit);
        bindReceiptUpdates(discountEdit);
        section.addView(finishing, topMargin(matchWrap(), dp(12)));
        section.addView(cartSection(), topMargin(matchWrap(), dp(20)));
        View printerStatus = compactPrinterStatus();
        section.addView(printerStatus, topMargin(matchWrap(), dp(12)));
        if (canPrintNow()) {
            Button skipPrint = secondaryButton(editingOrder == null
                    ? "Save " + flow.documentNoun + " without printing"
                    : "Save correction without printing");
            skipPrint.setOnClickListener(v -> confirmCompleteWithoutPrinting());
            section.addView(skipPrint, topMargin(matchWrap(), dp(10)));
        }
        return section;
    }

    private View newBillFlowFooter(int step) {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout footer = horizontal();
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(18), dp(12), dp(18), dp(16));
        footer.setBackgroundColor(Color.WHITE);

        // Steps: 0 order, 2 customer, 3 items, 4 review
        boolean editingExisting = editingOrder != null;
        Button back = secondaryButton(editingExisting
                ? (step == 4 ? "Cancel edit" : "Review")
                : (step == 0 ? "Cancel" : "Back"));
        back.setOnClickListener(v -> {
            captureDraftFields();
            if (editingExisting) {
                if (step == 4) {
                    confirmCancelEditing();
                } else {
                    showNewBillStep(4);
                }
            } else if (step == 0) {
                confirmLeaveDraft();
            } else {
                showNewBillStep(step - 1);
            }
        });
        footer.addView(back, weightWrap(1));

        if (step == 4) {
            boolean ready = canPrintNow();
            printButton = primaryButton(ready
                    ? (editingOrder == null
                    ? ("project".equals(flow.mode) ? "Print & save  →" : "Print & complete  →")
                    : "Reprint corrected  →")
                    : (editingOrder == null
                    ? ("project".equals(flow.mode) ? "Save invoice  →" : "Complete " + flow.transactionNoun + "  →")
                    : "Save correction  →"));
            printButton.setOnClickListener(v -> {
                captureDraftFields();
                if (ready) {
                    printReceipt();
                } else {
                    confirmCompleteWithoutPrinting();
                }
            });
            footer.addView(printButton, leftMargin(weightWrap(1.55f), dp(10)));
        } else {
            String label;
            if (editingExisting) {
                label = "Save & review  →";
            } else if (step == 2 && !flow.partyRequired) {
                label = "Skip / continue  →";
            } else {
                label = "Continue  →";
            }
            Button next = primaryButton(label);
            next.setOnClickListener(v -> {
                captureDraftFields();
                if (step == 2 && flow.partyRequired && draftCustomerName.isEmpty()) {
                    Toast.makeText(this, "Add the " + flow.partyNoun + " name to continue.", Toast.LENGTH_SHORT).show();
                    if (customerNameEdit != null) {
                        customerNameEdit.requestFocus();
                    }
                    return;
                }
                if (step == 3 && itemCount() == 0) {
                    Toast.makeText(this, "Add at least one " + flow.itemSingular + " to continue.", Toast.LENGTH_SHORT).show();
                    return;
                }
                showNewBillStep(editingExisting ? 4 : step + 1);
            });
            footer.addView(next, leftMargin(weightWrap(1.45f), dp(10)));
        }
        return footer;
    }

    private void captureDraftFields() {
        if (customerNameEdit != null) {
            draftCustomerName = customerNameEdit.getText().toString().trim();
        }
        if (phoneEdit != null) {
            draftCustomerPhone = phoneEdit.getText().toString().trim();
        }
        if (noteEdit != null) {
            draftNote = noteEdit.getText().toString().trim();
        }
        if (discountEdit != null) {
            draftDiscount = discountEdit.getText().toString().trim();
        }
    }

    private void confirmLeaveDraft() {
        BusinessFlow flow = currentBusinessFlow();
        if (!isBillDirty()) {
            discardDraftAndGoHome();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Leave this " + flow.documentNoun + "?")
                .setMessage("The current draft will be cleared.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Leave", (dialog, which) -> discardDraftAndGoHome())
                .show();
    }

    private void discardDraftAndGoHome() {
        editingOrder = null;
        resetQuantities();
        draftCustomerName = "";
        draftCustomerPhone = "";
        draftNote = "";
        draftDiscount = "";
        showHomeScreen();
    }

    private void confirmCancelEditing() {
        new AlertDialog.Builder(this)
                .setTitle("Cancel these changes?")
                .setMessage("The saved bill will stay unchanged.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Discard changes", (dialog, which) -> {
                    editingOrder = null;
                    resetQuantities();
                    draftCustomerName = "";
                    draftCustomerPhone = "";
                    draftNote = "";
                    draftDiscount = "";
                    showOrderHistoryScreen();
                })
                .show();
    }

    private List<CompletedOrder> todayOrders(List<CompletedOrder> orders) {
        List<CompletedOrder> today = new ArrayList<>();
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (CompletedOrder order : orders) {
            if (order.completedAt > 0 && todayKey.equals(format.format(new Date(order.completedAt)))) {
                today.add(order);
            }
        }
        return today;
    }

    private String historySubtitle(List<CompletedOrder> orders) {
        BusinessFlow flow = currentBusinessFlow();
        if (orders.isEmpty()) {
            return "No saved " + flow.documentNoun + "s yet";
        }
        return orders.size() == 1
                ? "1 " + flow.documentNoun + " saved"
                : orders.size() + " " + flow.documentNoun + "s saved";
    }

    private String summarySubtitle(List<CompletedOrder> orders) {
        BusinessFlow flow = currentBusinessFlow();
        int gross = 0;
        int discount = 0;
        for (CompletedOrder order : orders) {
            gross += order.total;
            discount += order.discount;
        }
        if (orders.isEmpty()) {
            return "No " + flow.documentNoun + "s today";
        }
        String count = orders.size() == 1 ? "1 " + flow.documentNoun : orders.size() + " " + flow.documentNoun + "s";
        String discounts = discount > 0 ? " · " + ReceiptFormatter.money(discount) + " discounts" : "";
        return count + " · " + ReceiptFormatter.money(gross) + " net" + discounts;
    }

    private String homePrinterSubtitle() {
        if (!hasBluetoothPermission()) {
            return "Connect a Bluetooth printer when you’re ready";
        }
        if (bluetoothAdapter == null) {
            return "Bluetooth printing isn’t available on this device";
        }
        if (!bluetoothAdapter.isEnabled()) {
            return "Turn on Bluetooth to use your printer";
        }
        return store.selectedPrinterAddress().isEmpty()
                ? "No printer connected · Digital bills still work"
                : "Connected and ready to print";
    }

    private View historyRow(CompletedOrder order, View.OnClickListener click) {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(12), dp(13), dp(12));
        row.setBackground(rounded(Color.WHITE, dp(17), color("#E0E5E0"), 1));
        liftCard(row, 4);
        row.addView(iconTile(R.drawable.ui_icon_success, color("#E3F4EC"), 6), fixed(dp(42), dp(42)));

        LinearLayout content = vertical();
        content.addView(text(order.orderNumber, 15, color("#183A32"), Typeface.BOLD), matchWrap());
        TextView subtitle = text(order.completedAtLabel + " · " + order.paymentMethod + " · "
                + order.itemCount + " " + (order.itemCount == 1 ? flow.itemSingular : flow.itemPlural), 11, color("#71847D"), Typeface.NORMAL);
        subtitle.setMaxLines(1);
        content.addView(subtitle, topMargin(matchWrap(), dp(2)));
        row.addView(content, leftMargin(weightWrap(1), dp(10)));

        TextView amount = text(ReceiptFormatter.money(order.total), 15, color("#16835F"), Typeface.BOLD);
        amount.setGravity(Gravity.END);
        row.addView(amount, leftMargin(wrapWrap(), dp(8)));
        row.setClickable(true);
        row.setOnClickListener(click);
        return row;
    }

    private void showOrderHistoryScreen() {
        BusinessFlow flow = currentBusinessFlow();
        activeScreen = "history";
        List<CompletedOrder> orders = store.loadCompletedOrders();
        LinearLayout root = vertical();
        root.setBackgroundColor(color("#F8F5EE"));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = vertical();
        content.setPadding(dp(16), dp(14), dp(16), dp(28));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = iconButton(R.drawable.ui_icon_back);
        back.setTextColor(color("#183A32"));
        back.setBackground(rounded(color("#EDF3EF"), dp(13), color("#D9E2DC"), 1));
        back.setOnClickListener(v -> showHomeScreen());
        header.addView(back, fixed(dp(44), dp(44)));

        LinearLayout titles = vertical();
        titles.addView(text("Previous " + flow.documentNoun + "s", 23, color("#102B27"), Typeface.BOLD),
                matchWrap());
        titles.addView(text(historySubtitle(orders), 11, color("#71847D"), Typeface.NORMAL),
                topMargin(matchWrap(), dp(1)));
        header.addView(titles, leftMargin(weightWrap(1), dp(12)));
        content.addView(header, matchWrap());

        if (orders.isEmpty()) {
            content.addView(homeEmptyHistory(), topMargin(matchWrap(), dp(22)));
        } else {
            for (CompletedOrder order : orders) {
                content.addView(historyRow(order, v -> showCompletedOrderPreview(order)),
                        topMargin(matchWrap(), dp(9)));
            }
        }
        scroll.addView(content, matchWrap());
        root.addView(scroll, matchWrap());
        setSafeContentView(root);
    }

    private void printDailySummary() {
        BusinessFlow flow = currentBusinessFlow();
        List<CompletedOrder> orders = todayOrders(store.loadCompletedOrders());
        if (orders.isEmpty()) {
            Toast.makeText(this, "Save a " + flow.documentNoun + " before printing today’s summary.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            Toast.makeText(this, "Select a printer first.", Toast.LENGTH_SHORT).show();
            showPrinterSettingsScreen();
            return;
        }
        print(buildDailySummary(orders), printer, false);
    }

    private void showDailySummaryPreview() {
        BusinessFlow flow = currentBusinessFlow();
        List<CompletedOrder> orders = todayOrders(store.loadCompletedOrders());
        if (orders.isEmpty()) {
            Toast.makeText(this, "Save a " + flow.documentNoun + " to create today’s summary.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        ReceiptData summary = buildDailySummary(orders);
        showReceiptTextPreview(
                "Today’s summary",
                "Payments, discounts and " + flow.itemPlural,
                orders.size() + " " + flow.documentNoun + (orders.size() == 1 ? "" : "s")
                        + "  ·  " + ReceiptFormatter.money(summary.total()) + " net",
                ReceiptFormatter.buildPlainText(summary)
        );
    }

    private ReceiptData buildDailySummary(List<CompletedOrder> orders) {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData summary = new ReceiptData();
        summary.dailySummary = true;
        summary.businessName = profile.businessName;
        summary.businessSubtitle = profile.businessType;
        summary.tagline = "Daily billing summary";
        summary.address = profile.address;
        summary.businessPhone = profile.phone;
        summary.footer = "End of daily summary";
        summary.numberLabel = "Summary";
        summary.lineLabel = "project".equals(flow.mode) || "appointment".equals(flow.mode) ? "Service" : "Product";
        summary.orderNumber = "DAILY SUMMARY";
        summary.orderedAt = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());

        Map<String, Integer> paymentCounts = new LinkedHashMap<>();
        Map<String, Integer> paymentTotals = new LinkedHashMap<>();
        paymentCounts.put("Cash", 0);
        paymentCounts.put("UPI", 0);
        paymentCounts.put("Card", 0);
        paymentTotals.put("Cash", 0);
        paymentTotals.put("UPI", 0);
        paymentTotals.put("Card", 0);

        Map<String, ReceiptLine> aggregatedLines = new LinkedHashMap<>();
        Map<String, Integer> quantities = new LinkedHashMap<>();
        int net = 0;
        int discounts = 0;
        int gross = 0;
        int itemTotal = 0;

        for (CompletedOrder order : orders) {
            net += order.total;
            discounts += order.discount;
            gross += order.total + order.discount;
            itemTotal += order.itemCount;
            String method = order.paymentMethod == null || order.paymentMethod.trim().isEmpty()
                    ? "Other"
                    : order.paymentMethod.trim();
            paymentCounts.put(method, paymentCounts.containsKey(method) ? paymentCounts.get(method) + 1 : 1);
            paymentTotals.put(method, paymentTotals.containsKey(method) ? paymentTotals.get(method) + order.total : order.total);

            for (ReceiptLine line : order.lines) {
                // Lines with the same name and unit price are merged
                String key = line.name + "\u0000" + line.unitPrice;
                aggregatedLines.put(key, new ReceiptLine(line.name, 1, line.unitPrice));
                quantities.put(key, quantities.containsKey(key) ? quantities.get(key) + line.quantity : line.quantity);
            }
        }

        summary.orderType = orders.size() + " " + flow.documentNoun
                + (orders.size() == 1 ? "" : "s") + " / " + itemTotal + " "
                + (itemTotal == 1 ? flow.itemSingular : flow.itemPlural);
        summary.paymentMethod = "All completed payments";
        summary.addMetric("PAYMENT BREAKDOWN", "");
        for (Map.Entry<String, Integer> entry : paymentCounts.entrySet()) {
            int count = entry.getValue();
            if (count == 0) {
                continue;
            }
            summary.addMetric(
                    entry.getKey() + " - " + count + " " + flow.documentNoun + (count == 1 ? "" : "s"),
                    ReceiptFormatter.money(paymentTotals.get(entry.getKey()))
            );
        }
        summary.addMetric("SALES TOTALS", "");
        summary.addMetric("Gross sales", ReceiptFormatter.money(gross));
        summary.addMetric("Discounts", "-" + ReceiptFormatter.money(discounts));
        summary.addMetric("Net sales", ReceiptFormatter.money(net));

        int unitemised = 0;
        for (Map.Entry<String, ReceiptLine> entry : aggregatedLines.entrySet()) {
            ReceiptLine line = entry.getValue();
            int quantity = quantities.get(entry.getKey());
            summary.addLine(new ReceiptLine(line.name, quantity, line.unitPrice));
            unitemised += quantity * line.unitPrice;
        }
        if (unitemised < gross) {
            summary.addLine(new ReceiptLine("Unitemised sales", 1, gross - unitemised));
        }
        summary.discount = discounts;
        return summary;
    }

}
