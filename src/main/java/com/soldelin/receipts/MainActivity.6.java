package com.soldelin.receipts;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Billing screen built entirely in code. The current bill's draft lives in these fields, so
 * sections can be rebuilt without losing what the user entered.
 */
public final class MainActivity extends Activity {
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Catalog items mapped to their count on the current bill. The LinkedHashMap keeps items in
     * the order they were first added.
     */
    private final Map<MenuItem, Integer> quantities = new LinkedHashMap<>();
    private final Map<String, Button> categoryButtons = new LinkedHashMap<>();
    private final Map<String, Button> orderTypeButtons = new LinkedHashMap<>();
    private final Map<String, Button> paymentButtons = new LinkedHashMap<>();
    /**
     * Lines with no matching catalog item, whether added by hand or restored from an edited bill.
     */
    private final List<ReceiptLine> customLines = new ArrayList<>();
    /**
     * The printer adapter wraps this same list, so its contents must be changed in place. The
     * field is final and cannot be reassigned.
     */
    private final List<String> pairedPrinterLabels = new ArrayList<>();

    private String selectedCategory = "All";
    private String selectedOrderType = "Takeaway";
    private String selectedPaymentMethod = "Cash";
    private String draftCustomerName = "";
    private String draftCustomerPhone = "";
    private String draftNote = "";
    private String draftDiscount = "";
    private boolean customerDetailsExpanded;
    /**
     * Set while a saved bill is being edited.
     */
    private CompletedOrder editingOrder;
    private boolean emphasizeEditShortcuts;
    private int billStep;

    private Button testButton;
    private Button detailsToggleButton;
    private Button printerPermissionButton;
    private Button printerRefreshButton;
    private Spinner printerSpinner;
    private ArrayAdapter<String> printerAdapter;
    private GridLayout menuGrid;
    private LinearLayout customerDetailsPanel;
    private LinearLayout quickItemsContainer;
    private LinearLayout cartContainer;
    private EditText customerNameEdit;
    private EditText phoneEdit;
    private EditText noteEdit;
    private EditText discountEdit;
    private TextView statusView;
    private TextView printerChipView;
    private TextView subtotalView;
    private TextView discountValueView;
    private BusinessProfile profile;
    private TextView totalView;
    private TextView orderNumberView;
    private TextView itemCountView;

    private void showCompletedOrderPreview(CompletedOrder order) {
        BusinessFlow flow = currentBusinessFlow();
        showReceiptTextPreview(
                "Saved " + flow.documentNoun,
                order.completedAtLabel + " · " + order.paymentMethod,
                order.orderNumber + "  ·  " + order.itemCount + " "
                        + (order.itemCount == 1 ? flow.itemSingular : flow.itemPlural),
                order.receiptText,
                order);
    }

    /**
     * Loads a saved bill back into the draft state. If the bill has no stored lines, nothing can
     * be rebuilt, so it shows a message and leaves the current draft unchanged.
     */
    private void beginEditingOrder(CompletedOrder order) {
        BusinessFlow flow = currentBusinessFlow();
        if (order.lines.isEmpty()) {
            Toast.makeText(this, "This bill was saved in an older version and can’t be edited.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        editingOrder = order;
        emphasizeEditShortcuts = true;
        // The draft is cleared before the saved lines are merged in. Without this, the bill's
        // quantities would be added on top of whatever was already in the cart.
        resetQuantities();
        // An empty stored order type or payment falls back to the flow's defaults. This ensures
        // some segment is always selected.
        selectedOrderType = order.orderType.isEmpty() ? flow.stepOneOptions[0] : order.orderType;
        selectedPaymentMethod = order.paymentMethod.isEmpty() ? flow.defaultPayment : order.paymentMethod;
        draftCustomerName = order.customerName;
        draftCustomerPhone = order.customerPhone;
        draftNote = order.note;
        // A discount of zero or less shows an empty field rather than "0".
        draftDiscount = order.discount > 0 ? String.valueOf(order.discount) : "";
        // Lines matching a catalog item go back into quantities; the rest become custom lines.
        for (ReceiptLine line : order.lines) {
            MenuItem matched = null;
            for (MenuItem item : menuItems) {
                // A line matches only when both the name and the exact unit price are equal. If a
                // catalog price has since changed, the old line comes back as a custom line at its
                // saved price. The first match wins.
                if (item.name.equals(line.name) && item.price == line.unitPrice) {
                    matched = item;
                    break;
                }
            }
            if (matched != null) {
                // Adds to the existing count, so two saved lines for the same item and price merge
                // into one quantity.
                quantities.put(matched, quantityFor(matched) + line.quantity);
            } else {
                // Uses a new ReceiptLine, so the saved bill's line objects are not shared with the
                // draft.
                customLines.add(new ReceiptLine(line.name, line.quantity, line.unitPrice));
            }
        }
        // Opens directly at step 4 instead of starting the new-bill flow from the first step.
        billStep = 4;
        showNewBillStep(billStep);
    }

    /**
     * Checks for stored lines before checking the printer. A bill that can't be rebuilt gets that
     * message even when no printer is selected.
     */
    private void reprintCompletedOrder(CompletedOrder order) {
        if (order.lines.isEmpty()) {
            Toast.makeText(this, "This bill was saved in an older version and can’t be reprinted.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            Toast.makeText(this, "Select a printer before reprinting.", Toast.LENGTH_SHORT).show();
            return;
        }
        print(receiptFromCompletedOrder(order), printer, false);
    }

    /**
     * Rebuilds a printable receipt from a saved bill, using the current business profile and flow
     * labels instead of any values stored with the bill.
     */
    private ReceiptData receiptFromCompletedOrder(CompletedOrder order) {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData receipt = new ReceiptData();
        receipt.businessName = profile.businessName;
        receipt.businessSubtitle = profile.businessType;
        receipt.tagline = profile.subtitle;
        receipt.address = profile.address;
        receipt.businessPhone = profile.phone;
        receipt.footer = profile.footer;
        receipt.orderNumber = order.orderNumber;
        // A positive timestamp is formatted again with Locale.US, which keeps month names and
        // AM/PM in English on any device. A timestamp of 0 or less falls back to the stored label
        // text.
        receipt.orderedAt = order.completedAt > 0
                ? new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(order.completedAt))
                : order.completedAtLabel;
        receipt.orderType = order.orderType;
        receipt.paymentMethod = order.paymentMethod;
        receipt.customerName = order.customerName;
        receipt.customerPhone = order.customerPhone;
        receipt.note = order.note;
        receipt.discount = order.discount;
        applyBusinessReceiptLabels(receipt, flow);
        applyReceiptQrCodes(receipt, true);
        // Lines are added in their saved order, so the reprint lists items as they were originally
        // billed.
        for (ReceiptLine line : order.lines) receipt.addLine(line);
        return receipt;
    }

    private View billingHeader() {
        LinearLayout card = vertical();
        card.setPadding(dp(18), dp(17), dp(18), dp(17));
        card.setBackground(gradient(color("#123B32"), color("#0B241F"), dp(22)));
        liftCard(card, 9);

        LinearLayout topRow = horizontal();
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = text("B", 19, color("#102B27"), Typeface.BOLD);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(rounded(color("#F6C968"), dp(12), 0, 0));
        topRow.addView(logo, fixed(dp(44), dp(44)));

        LinearLayout brandText = vertical();
        TextView label = text("READY TO BILL", 10, color("#75C8AA"), Typeface.BOLD);
        label.setLetterSpacing(0.14f);
        brandText.addView(label, matchWrap());
        TextView brandName = text(profile.businessName, 22, Color.WHITE, Typeface.BOLD);
        brandName.setMaxLines(1);
        brandText.addView(brandName, topMargin(matchWrap(), dp(1)));
        topRow.addView(brandText, leftMargin(weightWrap(1), dp(12)));

        Button settingsButton = iconButton(R.drawable.ui_icon_settings);
        settingsButton.setContentDescription("Settings");
        settingsButton.setOnClickListener(v -> showSettingsScreen());
        topRow.addView(settingsButton, fixed(dp(44), dp(44)));
        card.addView(topRow, matchWrap());

        LinearLayout nextBill = horizontal();
        nextBill.setGravity(Gravity.CENTER_VERTICAL);
        nextBill.setPadding(dp(13), dp(10), dp(13), dp(10));
        nextBill.setBackground(rounded(color("#1D4A40"), dp(15), color("#326458"), 1));
        LinearLayout orderText = vertical();
        orderText.addView(text("CURRENT BILL", 9, color("#9EDBC5"), Typeface.BOLD), matchWrap());
        orderNumberView = text("", 17, Color.WHITE, Typeface.BOLD);
        orderText.addView(orderNumberView, topMargin(matchWrap(), dp(1)));
        nextBill.addView(orderText, weightWrap(1));
        itemCountView = chip("", color("#F6C968"), color("#18352F"));
        nextBill.addView(itemCountView, wrapWrap());
        card.addView(nextBill, topMargin(matchWrap(), dp(16)));
        return card;
    }

    private View compactPrinterStatus() {
        LinearLayout card = horizontal();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(12), dp(12));
        card.setBackground(rounded(Color.WHITE, dp(18), color("#E2E7E2"), 1));
        liftCard(card, 4);
        ImageView printerIcon = iconTile(R.drawable.ui_icon_printer, color("#E5F5ED"), 6);
        card.addView(printerIcon, fixed(dp(44), dp(44)));

        LinearLayout statusText = horizontal();
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        // printerControls assigns these same two fields. Whichever of the two views was built last
        // is the one that later status updates reach.
        printerChipView = chip("Checking", color("#E8ECEA"), color("#31413C"));
        statusText.addView(printerChipView, wrapWrap());
        statusView = text("Printer", 13, color("#5F6E68"), Typeface.BOLD);
        statusText.addView(statusView, leftMargin(weightWrap(1), dp(10)));
        Button manage = secondaryButton("Manage");
        manage.setOnClickListener(v -> showPrinterSettingsScreen());
        statusText.addView(manage, fixed(dp(94), dp(42)));
        card.addView(statusText, leftMargin(weightWrap(1), dp(12)));
        return card;
    }

    private View printerControls() {
        LinearLayout card = vertical();

        LinearLayout status = horizontal();
        status.setGravity(Gravity.CENTER_VERTICAL);
        printerChipView = chip("Checking", color("#E8ECEA"), color("#31413C"));
        status.addView(printerChipView, wrapWrap());
        statusView = text("Bluetooth", 13, color("#5F6E68"), Typeface.BOLD);
        status.addView(statusView, leftMargin(weightWrap(1), dp(10)));
        card.addView(status, matchWrap());

        // The label depends on the current permission state, so it is worked out when the view is
        // built.
        printerPermissionButton = primaryButton(permissionActionLabel());
        printerPermissionButton.setOnClickListener(v -> requestBluetoothPermissionIfNeeded());
        card.addView(printerPermissionButton, topMargin(matchWrap(), dp(10)));

        printerSpinner = new Spinner(this);
        printerSpinner.setPadding(dp(14), 0, dp(12), 0);
        printerSpinner.setMinimumHeight(dp(54));
        printerSpinner.setBackground(rounded(color("#F8FAF8"), dp(14), color("#D9E2DC"), 1));
        // Backed directly by pairedPrinterLabels. After that list changes, the adapter has to be
        // notified before the spinner shows the new entries.
        printerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pairedPrinterLabels);
        printerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerSpinner.setAdapter(printerAdapter);
        card.addView(printerSpinner, topMargin(matchWrap(), dp(10)));

        LinearLayout controls = horizontal();
        printerRefreshButton = secondaryButton("Refresh list");
        printerRefreshButton.setOnClickListener(v -> {
            // Without Bluetooth permission, the refresh button asks for permission instead of
            // listing devices.
            if (!hasBluetoothPermission()) requestBluetoothPermissionIfNeeded();
            else refreshPairedPrinters();
        });
        controls.addView(printerRefreshButton, weightWrap(1));

        Button pairButton = secondaryButton("Pair printer");
        pairButton.setOnClickListener(v -> openBluetoothPairingScreen());
        controls.addView(pairButton, leftMargin(weightWrap(1), dp(8)));

        testButton = primaryButton("Print test");
        testButton.setOnClickListener(v -> printTest());
        controls.addView(testButton, leftMargin(weightWrap(1), dp(8)));
        card.addView(controls, topMargin(matchWrap(), dp(10)));
        // Runs only after all the printer buttons are assigned, because it sets their states.
        updatePrinterActionStates();
        return card;
    }

    private View orderDetailsSection() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout section = elevatedSection();
        section.addView(sectionHeading(
                capitalize(flow.transactionNoun) + " essentials",
                "Set the basics for this " + flow.documentNoun + ".",
                "01"), matchWrap());

        section.addView(segmentedControl(
                flow.stepOneLabel,
                flow.stepOneOptions,
                selectedOrderType,
                orderTypeButtons,
                value -> {
                    selectedOrderType = value;
                    updateSegmentStyles(orderTypeButtons, value);
                    updateOrderViews();
                }), topMargin(matchWrap(), dp(18)));

        section.addView(segmentedControl(
                flow.paymentLabel,
                flow.paymentOptions,
                selectedPaymentMethod,
                paymentButtons,
                value -> {
                    selectedPaymentMethod = value;
                    updateSegmentStyles(paymentButtons, value);
                    updateOrderViews();
                }), topMargin(matchWrap(), dp(14)));

        LinearLayout optionalHeader = horizontal();
        optionalHeader.setGravity(Gravity.CENTER_VERTICAL);
        optionalHeader.setPadding(dp(12), dp(10), dp(10), dp(10));
        optionalHeader.setBackground(rounded(color("#F3F8F5"), dp(15), color("#D7E8DF"), 1));
        LinearLayout optionalText = vertical();
        optionalText.addView(text("Need customer details?", 14, color("#183A32"), Typeface.BOLD), matchWrap());
        optionalText.addView(text("Name, phone, note or discount",
                11, color("#688078"), Typeface.NORMAL), topMargin(matchWrap(), dp(2)));
        optionalHeader.addView(optionalText, weightWrap(1));
        // The initial text, selection and description come from customerDetailsExpanded, so a
        // rebuilt section keeps its expanded or collapsed state. The click listener below sets the
        // same three values and must stay in step with this.
        detailsToggleButton = secondaryButton(customerDetailsExpanded ? "Hide" : "Add");
        detailsToggleButton.setSelected(customerDetailsExpanded);
        detailsToggleButton.setContentDescription(customerDetailsExpanded
                ? "Hide optional customer details, expanded" : "Add optional customer details, collapsed");
        optionalHeader.addView(detailsToggleButton, leftMargin(fixed(dp(74), dp(40)), dp(10)));
        section.addView(optionalHeader, topMargin(matchWrap(), dp(18)));

        customerDetailsPanel = vertical();
        phoneEdit = input("Customer phone", InputType.TYPE_CLASS_PHONE);
        customerDetailsPanel.addView(fieldBlock("PHONE", phoneEdit), topMargin(matchWrap(), dp(14)));

        customerNameEdit = input("Customer name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        customerDetailsPanel.addView(fieldBlock("NAME", customerNameEdit), topMargin(matchWrap(), dp(12)));

        noteEdit = input(
                "Bill note",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteEdit.setSingleLine(false);
        noteEdit.setMinLines(2);
        noteEdit.setGravity(Gravity.TOP);
        noteEdit.setPadding(dp(15), dp(12), dp(15), dp(12));
        customerDetailsPanel.addView(fieldBlock("NOTE", noteEdit), topMargin(matchWrap(), dp(12)));

        discountEdit = input("Discount in rupees", InputType.TYPE_CLASS_NUMBER);
        // A number-only field limited to 5 characters accepts whole rupees from 0 to 99999, with
        // no sign or decimal point.
        discountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        customerDetailsPanel.addView(fieldBlock("DISCOUNT", discountEdit), topMargin(matchWrap(), dp(12)));
        customerDetailsPanel.setVisibility(customerDetailsExpanded ? View.VISIBLE : View.GONE);
        section.addView(customerDetailsPanel, matchWrap());

        // Attached after the panel is built, because the listener toggles customerDetailsPanel.
        detailsToggleButton.setOnClickListener(v -> {
            customerDetailsExpanded = !customerDetailsExpanded;
            customerDetailsPanel.setVisibility(customerDetailsExpanded ? View.VISIBLE : View.GONE);
            detailsToggleButton.setText(customerDetailsExpanded ? "Hide" : "Add");
            detailsToggleButton.setSelected(customerDetailsExpanded);
            detailsToggleButton.setContentDescription(customerDetailsExpanded
                    ? "Hide optional customer details, expanded" : "Add optional customer details, collapsed");
        });
        // Edits to any of these fields feed back into the receipt.
        bindReceiptUpdates(phoneEdit);
        bindReceiptUpdates(customerNameEdit);
        bindReceiptUpdates(noteEdit);
        bindReceiptUpdates(discountEdit);
        return section;
    }

    private View menuSection() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout section = elevatedSection();
        section.addView(sectionHeading(
                flow.itemStepTitle,
                flow.itemStepDescription,
                "04",
                catalogShortcutButton()), matchWrap());

        section.addView(quickAddItemPrompt(), topMargin(matchWrap(), dp(12)));

        quickItemsContainer = vertical();
        section.addView(quickItemsContainer, topMargin(matchWrap(), dp(8)));

        HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(true);
        categoryScroll.setScrollbarFadingEnabled(false);
        LinearLayout categoryRow = horizontal();
        categoryRow.setPadding(0, dp(12), 0, dp(12));
        categoryScroll.addView(categoryRow, wrapWrap());
        // The section can be rebuilt, so the old buttons are dropped before the new ones are
        // registered.
        categoryButtons.clear();
        for (String category : categories()) {
            Button button = categoryButton(category);
            button.setOnClickListener(v -> {
                // Each listener captures its own category from the loop.
                selectedCategory = category;
                updateCategoryStyles();
                renderMenuGrid();
            });
            categoryButtons.put(category, button);
            categoryRow.addView(button, rightMargin(wrapWrap(), dp(8)));
        }
        section.addView(categoryScroll, matchWrap());
        // More than 4 categories probably won't fit across the row, so a swipe hint is added.
        if (categories().size() > 4) {
            TextView scrollHint = text("Swipe for more categories  →", 10, color("#71847D"), Typeface.BOLD);
            scrollHint.setGravity(Gravity.END);
            section.addView(scrollHint, matchWrap());
        }

        menuGrid = new GridLayout(this);
        menuGrid.setColumnCount(2);
        section.addView(menuGrid, matchWrap());
        // Styles are applied only after every category button has been registered.
        updateCategoryStyles();
        renderMenuGrid();
        renderQuickItems();
        return section;
    }

    private View quickAddItemPrompt() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout prompt = horizontal();
        prompt.setGravity(Gravity.CENTER_VERTICAL);
        prompt.setPadding(dp(12), dp(11), dp(10), dp(11));
        prompt.setBackground(rounded(color("#FFF7E5"), dp(17), color("#EEDDAF"), 1));
        ImageView icon = iconTile(R.drawable.ui_icon_add, Color.WHITE, 6);
        prompt.addView(icon, fixed(dp(42), dp(42)));

        LinearLayout text = vertical();
        text.addView(text("Can’t find a " + flow.itemSingular + "?", 14,
                color("#4E3D1D"), Typeface.BOLD), matchWrap());
        TextView hint = text("Add it to this " + flow.documentNoun + " in a few seconds", 11,
                color("#786641"), Typeface.NORMAL);
        hint.setMaxLines(2);
        text.addView(hint, topMargin(matchWrap(), dp(2)));
        prompt.addView(text, leftMargin(weightWrap(1), dp(10)));

        Button quickAdd = secondaryButton("Quick add");
        quickAdd.setOnClickListener(v -> showCustomItemDialog());
        prompt.addView(quickAdd, leftMargin(fixed(dp(104), dp(42)), dp(8)));
        return prompt;
    }

    private void renderQuickItems() {
        // The container exists only after menuSection has run. Before that, there is nothing to
        // render into.
        if (quickItemsContainer == null) return;
        quickItemsContainer.removeAllViews();
        // With no custom lines, the whole block is hidden, including its label.
        if (customLines.isEmpty()) {
            quickItemsContainer.setVisibility(View.GONE);
            return;
        }
        quickItemsContainer.setVisibility(View.VISIBLE);
        TextView label = text("ADDED JUST FOR THIS " + currentBusinessFlow().documentNoun.toUpperCase(Locale.US),
                10, color("#71847D"), Typeface.BOLD);
        label.setLetterSpacing(0.1f);
        quickItemsContainer.addView(label, matchWrap());
        for (int index = 0; index < customLines.size(); index++) {
            ReceiptLine line = customLines.get(index);
            // The index is fixed when the row is rendered. After the custom list changes, the rows
            // must be rendered again, or the buttons will point at the wrong lines.
            final int customIndex = index;
            quickItemsContainer.addView(cartRow(
                    line.name,
                    line.quantity,
                    line.unitPrice,
                    v -> changeCustomQuantity(customIndex, -1),
                    v -> changeCustomQuantity(customIndex, 1)), topMargin(matchWrap(), dp(6)));
        }
    }

    private View cartSection() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout section = elevatedSection();
        section.addView(sectionHeading(
                "Review the " + flow.documentNoun,
                "Adjust " + flow.itemPlural + " before you finish.",
                "05",
                resetButton()), matchWrap());

        cartContainer = vertical();
        section.addView(cartContainer, topMargin(matchWrap(), dp(6)));

        LinearLayout totalsCard = elevatedSection();
        // addView below is called without parameters, so these layout params are the ones used.
        totalsCard.setLayoutParams(topMargin(matchWrap(), dp(10)));
        subtotalView = summaryText("Subtotal", "Rs 0");
        totalsCard.addView(subtotalView, matchWrap());
        discountValueView = summaryText("Discount", "Rs 0");
        totalsCard.addView(discountValueView, topMargin(matchWrap(), dp(6)));
        totalView = summaryText("Total", "Rs 0");
        // The total is larger and bold, so it stands out from the subtotal and discount rows above
        // it.
        totalView.setTextSize(18);
        totalView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        totalsCard.addView(totalView, topMargin(matchWrap(), dp(8)));
        section.addView(totalsCard);

        Button custom = secondaryButton("Add a custom " + flow.itemSingular);
        setButtonIcon(custom, R.drawable.ui_icon_add, 20);
        custom.setOnClickListener(v -> showCustomItemDialog());
        section.addView(custom, topMargin(matchWrap(), dp(10)));
        return section;
    }

    private View receiptPreviewSection() {
        LinearLayout wrapper = vertical();
        Button preview = secondaryButton("Preview printed receipt");
        setButtonIcon(preview, R.drawable.ui_icon_history, 20);
        preview.setOnClickListener(v -> showFullScreenReceiptPreview());
        wrapper.addView(preview, matchWrap());
        return wrapper;
    }

}
