package com.soldelin.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    private BusinessProfile profile;
    private AppStore store;
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Every catalog item is seeded here with 0 by resetQuantities. quantityFor still reads a
     * missing key as 0, so lookups never need a null check.
     */
    private final Map<MenuItem, Integer> quantities = new LinkedHashMap<>();
    private final Map<MenuItem, TextView> menuQuantityBadges = new HashMap<>();
    private final Map<MenuItem, View> menuTiles = new HashMap<>();
    private final Map<String, Button> orderTypeButtons = new LinkedHashMap<>();
    private final Map<String, Button> paymentButtons = new LinkedHashMap<>();
    /**
     * Holds lines for this bill only, kept outside the catalog. They are cleared together with the
     * quantities whenever the bill or the catalog is reset.
     */
    private final List<ReceiptLine> customLines = new ArrayList<>();
    private GridLayout menuGrid;
    private TextView itemCountView;
    private TextView subtotalView;
    private TextView discountValueView;
    private TextView totalView;
    private TextView bottomTotalView;
    private TextView bottomMetaView;
    private EditText customerNameEdit;
    private EditText phoneEdit;
    private EditText noteEdit;
    private EditText discountEdit;
    private LinearLayout cartContainer;
    private CompletedOrder editingOrder;
    private int currentOrderNumber;
    private int billStep;
    private String selectedCategory = "All";
    private String selectedOrderType = "Takeaway";
    private String selectedPaymentMethod = "Cash";
    private String draftCustomerName = "";
    private String draftCustomerPhone = "";
    private String draftNote = "";
    private String draftDiscount = "";
    private TextView orderNumberView;

    /**
     * Quantities are keyed by MenuItem objects, so they are reset after the list is replaced. The
     * category is then rechecked, because the new catalog may not contain it.
     */
    private void loadCatalog() {
        menuItems.clear();
        menuItems.addAll(store.loadCatalog(profile.businessType));
        resetQuantities();
        ensureSelectedCategoryExists();
    }

    private void resetQuantities() {
        quantities.clear();
        for (MenuItem item : menuItems) {
            quantities.put(item, 0);
        }
        customLines.clear();
    }

    private void ensureSelectedCategoryExists() {
        // Falls back to "All" so the grid never filters on a category that no longer has any
        // items.
        if (!categories().contains(selectedCategory)) {
            selectedCategory = "All";
        }
    }

    /**
     * "All" is added first, so it always leads. The other categories follow in first-seen catalog
     * order, with duplicates dropped.
     */
    private Set<String> categories() {
        Set<String> categories = new LinkedHashSet<>();
        categories.add("All");
        for (MenuItem item : menuItems) {
            categories.add(item.category);
        }
        return categories;
    }

    private void renderMenuGrid() {
        if (menuGrid == null) {
            return;
        }
        // The badge and tile maps are rebuilt with the grid. This way updateMenuBadges only
        // touches tiles that are currently shown in the filtered grid.
        menuGrid.removeAllViews();
        menuQuantityBadges.clear();
        menuTiles.clear();
        for (MenuItem item : menuItems) {
            if ("All".equals(selectedCategory) || selectedCategory.equals(item.category)) {
                menuGrid.addView(menuTile(item), menuTileParams());
            }
        }
        updateMenuBadges();
    }

    private View menuTile(MenuItem item) {
        LinearLayout tile = vertical();
        tile.setMinimumHeight(dp(154));
        tile.setPadding(dp(13), dp(13), dp(13), dp(13));
        tile.setBackground(rounded(0xFFFFFFFF, dp(18), color("#E1E5E0"), 1));
        liftCard(tile, 5);
        tile.setClickable(true);
        // A tap adds one and a long press removes one. The long-press handler returns true to
        // consume the event, so the click does not also fire.
        tile.setOnClickListener(view -> changeQuantity(item, 1));
        tile.setOnLongClickListener(view -> {
            changeQuantity(item, -1);
            return true;
        });
        menuTiles.put(item, tile);

        LinearLayout headerRow = horizontal();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.addView(iconTile(categoryIconResource(item.category), categoryTint(item.category), 5),
                fixed(dp(42), dp(42)));
        TextView category = text(item.category.toUpperCase(Locale.US), 9, color("#6F7D78"), Typeface.BOLD);
        category.setLetterSpacing(0.08f);
        category.setMaxLines(1);
        headerRow.addView(category, leftMargin(weightWrap(1), dp(9)));
        TextView quantity = chip("+", color("#EAF2ED"), color("#295047"));
        quantity.setGravity(Gravity.CENTER);
        quantity.setMinWidth(dp(32));
        menuQuantityBadges.put(item, quantity);
        headerRow.addView(quantity, wrapWrap());
        tile.addView(headerRow, matchWrap());

        TextView name = text(item.name, 16, color("#102B27"), Typeface.BOLD);
        name.setMaxLines(2);
        tile.addView(name, topMargin(matchWrap(), dp(8)));
        TextView description = text(item.description, 12, color("#5F6E68"), Typeface.NORMAL);
        description.setMaxLines(2);
        tile.addView(description, topMargin(matchWrap(), dp(4)));
        tile.addView(text(ReceiptFormatter.money(item.price), 16, color("#16835F"), Typeface.BOLD),
                topMargin(matchWrap(), dp(8)));
        return tile;
    }

    private GridLayout.LayoutParams menuTileParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Width 0 plus a column weight of 1 shares each row's width evenly among the columns.
        // Height -2 is WRAP_CONTENT.
        params.width = 0;
        params.height = -2;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(0, 0, dp(8), dp(8));
        return params;
    }

    private void renderCartRows() {
        if (cartContainer == null) {
            return;
        }
        cartContainer.removeAllViews();
        boolean hasLines = false;
        for (MenuItem item : menuItems) {
            int quantity = quantityFor(item);
            if (quantity > 0) {
                View cartRow = cartRow(item.name, quantity, item.price,
                        view -> changeQuantity(item, -1),
                        view -> changeQuantity(item, 1));
                cartContainer.addView(cartRow, topMargin(matchWrap(), dp(6)));
                hasLines = true;
            }
        }
        for (int i = 0; i < customLines.size(); i++) {
            ReceiptLine line = customLines.get(i);
            // The row captures its list position, not the line itself. Every change calls
            // updateOrderViews, which rebuilds these rows, so the indices stay current.
            final int index = i;
            View cartRow = cartRow(line.name, line.quantity, line.unitPrice,
                    view -> changeCustomQuantity(index, -1),
                    view -> changeCustomQuantity(index, 1));
            cartContainer.addView(cartRow, topMargin(matchWrap(), dp(6)));
            hasLines = true;
        }
        if (!hasLines) {
            LinearLayout empty = vertical();
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(12), dp(16), dp(20));
            empty.setBackground(rounded(0xFFFFFFFF, dp(20), color("#E1E5E0"), 1));
            empty.addView(new SoldeLinIllustrationView(this, 4), fixed(-1, dp(118)));
            TextView line = text("Your bill is ready for its first item", 16, color("#183A32"), Typeface.BOLD);
            line.setGravity(Gravity.CENTER);
            empty.addView(line, matchWrap());
            TextView hint = text("Tap any catalog card above to add it.", 12, color("#71847D"), Typeface.NORMAL);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint, topMargin(matchWrap(), dp(4)));
            cartContainer.addView(empty, matchWrap());
        }
    }

    private View cartRow(String name, int quantity, int unitPrice, View.OnClickListener minus, View.OnClickListener plus) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(rounded(0xFFFFFFFF, dp(16), color("#DDE4DE"), 1));

        LinearLayout details = vertical();
        TextView title = text(name, 14, color("#111C1A"), Typeface.BOLD);
        title.setMaxLines(2);
        details.addView(title, matchWrap());
        details.addView(text(ReceiptFormatter.money(unitPrice) + " each", 12, color("#5F6E68"), Typeface.NORMAL),
                topMargin(matchWrap(), dp(2)));
        row.addView(details, weightWrap(1));

        LinearLayout quantityGroup = horizontal();
        quantityGroup.setGravity(Gravity.CENTER);
        Button reduce = stepperButton("-");
        reduce.setOnClickListener(minus);
        quantityGroup.addView(reduce, fixed(dp(34), dp(36)));
        TextView count = text(String.valueOf(quantity), 15, color("#111C1A"), Typeface.BOLD);
        count.setGravity(Gravity.CENTER);
        quantityGroup.addView(count, fixed(dp(34), dp(36)));
        Button increase = stepperButton("+");
        increase.setOnClickListener(plus);
        quantityGroup.addView(increase, fixed(dp(34), dp(36)));
        row.addView(quantityGroup, leftMargin(wrapWrap(), dp(8)));

        TextView total = text(ReceiptFormatter.money(quantity * unitPrice), 14, color("#0F6B57"), Typeface.BOLD);
        total.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(total, leftMargin(fixed(dp(76), dp(40)), dp(8)));
        return row;
    }

    private void changeQuantity(MenuItem item, int delta) {
        // Catalog quantities are clamped at 0 and the item stays in the map. Custom lines are
        // instead removed when they reach 0.
        int next = Math.max(0, quantityFor(item) + delta);
        quantities.put(item, next);
        updateOrderViews();
    }

    private int quantityFor(MenuItem item) {
        Integer value = quantities.get(item);
        return value == null ? 0 : value;
    }

    private void changeCustomQuantity(int index, int delta) {
        // Ignores an index that no longer exists, for example after a line was already removed.
        if (index < 0 || index >= customLines.size()) {
            return;
        }
        ReceiptLine line = customLines.get(index);
        int next = line.quantity + delta;
        if (next <= 0) {
            customLines.remove(index);
        } else {
            // ReceiptLine is replaced with a new instance rather than modified in place.
            customLines.set(index, new ReceiptLine(line.name, next, line.unitPrice));
        }
        updateOrderViews();
    }

    private void showCustomItemDialog() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout content = vertical();
        content.setPadding(dp(18), dp(8), dp(18), 0);
        TextView intro = text("Enter only what you need now. Keep it on this " + flow.documentNoun + " or save it for future use.", 12, color("#5F6E68"), Typeface.NORMAL);
        intro.setLineSpacing(dp(1), 1f);
        content.addView(intro, matchWrap());

        EditText name = input(capitalize(flow.itemSingular) + " name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        content.addView(name, topMargin(matchWrap(), dp(12)));
        TextView nameError = text("Enter a " + flow.itemSingular + " name.", 11, color("#B3261E"), Typeface.BOLD);
        nameError.setVisibility(View.GONE);
        content.addView(nameError, topMargin(matchWrap(), dp(4)));
        EditText price = input("Price in rupees", InputType.TYPE_CLASS_NUMBER);
        content.addView(price, topMargin(matchWrap(), dp(8)));
        TextView priceError = text("Enter a price greater than Rs 0.", 11, color("#B3261E"), Typeface.BOLD);
        priceError.setVisibility(View.GONE);
        content.addView(priceError, topMargin(matchWrap(), dp(4)));

        CheckBox saveToCatalog = new CheckBox(this);
        saveToCatalog.setText("Save this " + flow.itemSingular + " to the catalog");
        saveToCatalog.setTextSize(13);
        saveToCatalog.setTextColor(color("#31413C"));
        saveToCatalog.setMinHeight(dp(50));
        saveToCatalog.setPadding(dp(12), 0, dp(12), 0);
        saveToCatalog.setBackground(rounded(color("#F1F5F2"), dp(14), color("#D8E1DB"), 1));
        saveToCatalog.setOnCheckedChangeListener((view, checked) -> {
            saveToCatalog.setTextColor(color(checked ? "#0F6B57" : "#31413C"));
            saveToCatalog.setBackground(rounded(color(checked ? "#E4F4EC" : "#F1F5F2"), dp(14), color(checked ? "#BFDCCE" : "#D8E1DB"), 1));
        });
        content.addView(saveToCatalog, topMargin(matchWrap(), dp(10)));

        // The positive button gets a null listener here and is rewired in the show listener. A
        // default listener would close the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add an unlisted " + flow.itemSingular)
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Add " + flow.itemSingular, null)
                .create();
        dialog.setOnShowListener(view -> {
            Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            addButton.setOnClickListener(button -> {
                String itemName = name.getText().toString().trim();
                int itemPrice = parseAmount(price);
                boolean nameMissing = itemName.isEmpty();
                // A parsed amount of zero or less counts as missing.
                boolean priceMissing = itemPrice <= 0;
                nameError.setVisibility(nameMissing ? View.VISIBLE : View.GONE);
                priceError.setVisibility(priceMissing ? View.VISIBLE : View.GONE);
                if (nameMissing || priceMissing) {
                    // Focus goes to the first invalid field, checking the name before the price.
                    if (nameMissing) {
                        name.requestFocus();
                    } else {
                        price.requestFocus();
                    }
                    return;
                }
                if (saveToCatalog.isChecked()) {
                    // The name is matched ignoring case. An existing item only has its quantity
                    // raised by one: the typed price is ignored and no duplicate is saved.
                    MenuItem existing = catalogItemNamed(itemName);
                    if (existing != null) {
                        quantities.put(existing, quantityFor(existing) + 1);
                        dialog.dismiss();
                        Toast.makeText(this, itemName + " was already in the catalog and was added.", Toast.LENGTH_SHORT).show();
                        // On bill step 3 the whole step is rebuilt; on other steps only the order
                        // views are refreshed.
                        if (billStep == 3) {
                            showNewBillStep(3);
                        } else {
                            updateOrderViews();
                        }
                        return;
                    }
                    // New saved items always land in "Other" with an empty description and
                    // quantity 1. The full catalog list is written out at once.
                    MenuItem saved = new MenuItem("Other", itemName, "", itemPrice);
                    menuItems.add(saved);
                    quantities.put(saved, 1);
                    store.saveCatalog(menuItems);
                    dialog.dismiss();
                    Toast.makeText(this, itemName + " added and saved to catalog.", Toast.LENGTH_SHORT).show();
                    if (billStep == 3) {
                        showNewBillStep(3);
                    } else {
                        updateOrderViews();
                    }
                } else {
                    // Unsaved items are not merged by name. Adding the same name twice gives two
                    // separate lines, each with quantity 1.
                    customLines.add(new ReceiptLine(itemName, 1, itemPrice));
                    dialog.dismiss();
                    updateOrderViews();
                    Toast.makeText(this, itemName + " added to this " + flow.documentNoun + ".", Toast.LENGTH_SHORT).show();
                }
            });
            // Pressing Done on the price keyboard runs the same validation and add path as the
            // button.
            price.setOnEditorActionListener((field, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    addButton.performClick();
                    return true;
                }
                return false;
            });
            price.setImeOptions(EditorInfo.IME_ACTION_DONE);
            name.requestFocus();
        });
        dialog.show();
    }

    private MenuItem catalogItemNamed(String name) {
        // Only the searched name is trimmed. Catalog names are compared exactly as stored, apart
        // from case.
        String clean = name.trim();
        for (MenuItem item : menuItems) {
            if (item.name.equalsIgnoreCase(clean)) {
                return item;
            }
        }
        return null;
    }

    private void updateOrderViews() {
        updateMenuBadges();
        renderCartRows();
        renderQuickItems();
        ReceiptData data = buildReceiptData();
        validateDiscount(data, false);
        int items = itemCount();
        String itemLabel = items == 1 ? "1 item" : items + " items";
        // A minus sign is shown only when a positive discount applies.
        String discountLabel = data.discount > 0 ? "-" + ReceiptFormatter.money(data.discount) : ReceiptFormatter.money(0);
        // Each view is null-checked because it may not have been created yet, and this method runs
        // from several screens.
        if (orderNumberView != null) {
            orderNumberView.setText(data.orderNumber);
        }
        if (itemCountView != null) {
            itemCountView.setText(itemLabel);
        }
        if (subtotalView != null) {
            subtotalView.setText(summaryLine("Subtotal", ReceiptFormatter.money(data.subtotal())));
        }
        if (discountValueView != null) {
            discountValueView.setText(summaryLine("Discount", discountLabel));
        }
        if (totalView != null) {
            totalView.setText(summaryLine("Total", ReceiptFormatter.money(data.total())));
        }
        if (bottomTotalView != null) {
            bottomTotalView.setText(ReceiptFormatter.money(data.total()));
        }
        if (bottomMetaView != null) {
            bottomMetaView.setText(String.format(Locale.US, "%s / %s / %s", data.orderNumber, selectedPaymentMethod, itemLabel));
        }
        updateCheckoutButtonState();
    }

    private void updateMenuBadges() {
        for (Map.Entry<MenuItem, TextView> entry : menuQuantityBadges.entrySet()) {
            int quantity = quantityFor(entry.getKey());
            TextView badge = entry.getValue();
            badge.setText(quantity > 0 ? String.valueOf(quantity) : "+");
            if (quantity > 0) {
                badge.setTextColor(0xFFFFFFFF);
                badge.setBackground(rounded(color("#16835F"), dp(10), 0, 0));
            } else {
                badge.setTextColor(color("#295047"));
                badge.setBackground(rounded(color("#EAF2ED"), dp(10), 0, 0));
            }
            View tile = menuTiles.get(entry.getKey());
            if (tile != null) {
                tile.setSelected(quantity > 0);
                // Rebuilt on every update so that screen readers announce the current quantity.
                tile.setContentDescription(entry.getKey().name + ", " + ReceiptFormatter.money(entry.getKey().price) + ", quantity " + quantity + ". Double tap to add one.");
            }
        }
    }

    private ReceiptData buildReceiptData() {
        // Runs first because the receipt below reads the draft strings rather than the edit
        // fields.
        captureDraftFields();
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = new ReceiptData();
        data.businessName = profile.businessName;
        data.businessSubtitle = profile.businessType;
        data.tagline = profile.subtitle;
        data.address = profile.address;
        data.businessPhone = profile.phone;
        data.footer = profile.footer;
        // A new bill is numbered "BM" plus at least four zero-padded digits: 7 gives BM0007, and
        // 12345 gives BM12345. An edited order keeps its stored number.
        data.orderNumber = editingOrder == null ? String.format(Locale.US, "BM%04d", currentOrderNumber) : editingOrder.orderNumber;
        // Always stamped with the current time, including when an existing order is being edited.
        data.orderedAt = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());
        data.orderType = selectedOrderType;
        data.paymentMethod = selectedPaymentMethod;
        data.customerName = draftCustomerName;
        data.customerPhone = draftCustomerPhone;
        data.note = draftNote;
        data.discount = parseAmount(draftDiscount);
        applyBusinessReceiptLabels(data, flow);
        applyReceiptQrCodes(data, true);
        // Line order is catalog items in catalog order, then custom lines in the order they were
        // added.
        for (MenuItem item : menuItems) {
            int quantity = quantityFor(item);
            if (quantity > 0) {
                data.addLine(new ReceiptLine(item.name, quantity, item.price));
            }
        }
        for (ReceiptLine line : customLines) {
            data.addLine(line);
        }
        return data;
    }

    private ReceiptData buildTestReceiptData() {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = new ReceiptData();
        data.businessName = profile.businessName;
        data.businessSubtitle = profile.businessType;
        data.tagline = "Printer test";
        data.address = profile.address;
        data.businessPhone = profile.phone;
        data.footer = "Your printer is ready to use with SoldeLin.";
        // The test receipt has a fixed "TEST" number and one line priced 0. The payment QR is
        // added whatever the payment method is.
        data.orderNumber = "TEST";
        data.orderedAt = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());
        data.orderType = "Test print";
        data.paymentMethod = selectedPaymentMethod;
        data.customerName = "";
        data.note = "If this is clear, your printer is ready.";
        applyBusinessReceiptLabels(data, flow);
        applyReceiptQrCodes(data, false);
        data.addLine(new ReceiptLine("SoldeLin printer test", 1, 0));
        return data;
    }

    private void applyBusinessReceiptLabels(ReceiptData data, BusinessFlow flow) {
        data.numberLabel = capitalize(flow.documentNoun);
        data.typeLabel = flow.receiptTypeLabel;
        data.paymentLabel = flow.receiptPaymentLabel;
        data.partyLabel = flow.receiptPartyLabel;
        data.contactLabel = flow.receiptContactLabel;
        data.lineLabel = capitalize(flow.itemSingular);
    }

    // With upiOnly set, the payment QR is added only to UPI receipts.
    private void applyReceiptQrCodes(ReceiptData data, boolean upiOnly) {
        // The review QR is set before the UPI check, so it appears on every receipt. A blank or
        // whitespace-only URL is treated as absent.
        if (profile.reviewQrEnabled && profile.reviewUrl != null && !profile.reviewUrl.trim().isEmpty()) {
            data.reviewQrPayload = profile.reviewUrl.trim();
        }
        if (upiOnly && !"UPI".equalsIgnoreCase(data.paymentMethod)) {
            return;
        }
        if (profile.paymentQrEnabled && profile.paymentQrPayload != null && !profile.paymentQrPayload.trim().isEmpty()) {
            data.paymentQrPayload = profile.paymentQrPayload.trim();
        }
    }

    private void requestResetOrder() {
        // Nothing would be lost, so the confirmation dialog is skipped.
        if (!isBillDirty()) {
            clearCurrentBill();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Clear bill?")
                .setMessage("Current items and customer details will be removed.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, which) -> clearCurrentBill())
                .show();
    }

    private void clearCurrentBill() {
        BusinessFlow flow = currentBusinessFlow();
        resetQuantities();
        draftCustomerName = "";
        draftCustomerPhone = "";
        draftNote = "";
        draftDiscount = "";
        if (customerNameEdit != null) {
            customerNameEdit.setText("");
        }
        if (phoneEdit != null) {
            phoneEdit.setText("");
        }
        if (noteEdit != null) {
            noteEdit.setText("");
        }
        if (discountEdit != null) {
            discountEdit.setText("");
        }
        // These defaults must match the baseline in isBillDirty, so that a just-cleared bill is
        // not reported as dirty.
        selectedOrderType = flow.stepOneOptions[0];
        selectedPaymentMethod = flow.defaultPayment;
        updateSegmentStyles(orderTypeButtons, selectedOrderType);
        updateSegmentStyles(paymentButtons, selectedPaymentMethod);
        updateOrderViews();
    }

    /**
     * A discount counts only when it parses above zero. An order type or payment method changed
     * from the flow defaults also counts, even with no items.
     */
    private boolean isBillDirty() {
        BusinessFlow flow = currentBusinessFlow();
        return itemCount() > 0
                || parseAmount(draftDiscount) > 0
                || !draftCustomerName.isEmpty()
                || !draftCustomerPhone.isEmpty()
                || !draftNote.isEmpty()
                || !selectedOrderType.equals(flow.stepOneOptions[0])
                || !flow.defaultPayment.equals(selectedPaymentMethod);
    }
}
