package com.soldelin.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.WriterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    private static final int QR_RECEIPT_PREVIEW_BITMAP_SIZE = 240;

    private static final float WEIGHT_PARENT = 1f;

    private AppStore store;
    private BusinessProfile profile;
    private BusinessProfile setupProfile;
    private BluetoothAdapter bluetoothAdapter;
    private boolean catalogOpenedFromBill;
    private final List<MenuItem> menuItems = new ArrayList<>();
    private final Map<MenuItem, Integer> quantities = new LinkedHashMap<>();
    private final List<ReceiptLine> customLines = new ArrayList<>();
    private String activeScreen = "splash";
    private CheckBox reviewQrEnabledCheck;
    private EditText reviewUrlEdit;
    private CheckBox paymentQrEnabledCheck;
    private EditText paymentQrPayloadEdit;
    private TextView paymentQrStatusView;

    /**
     * Builds the sample receipt that previews a review QR or, when payment is true, a UPI payment
     * QR. It redraws on every edit of linkInput and every toggle of enabledCheck. The returned
     * view is hidden while the QR is turned off.
     */
    private View qrReceiptLivePreview(EditText linkInput, CheckBox enabledCheck, boolean payment) {
        final BusinessFlow flow = currentBusinessFlow();
        final LinearLayout preview = vertical();
        preview.setPadding(dp(12), dp(11), dp(12), dp(12));
        preview.setBackground(
                rounded(color("#EEF6F1"), dp(17), color("#CFE2D8"), 1));

        LinearLayout previewHeader = horizontal();
        previewHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(payment ? "UPI RECEIPT PREVIEW" : "REVIEW RECEIPT PREVIEW",
                10, color("#16835F"), Typeface.BOLD);
        label.setLetterSpacing(0.1f);
        previewHeader.addView(label, weightWrap(WEIGHT_PARENT));
        final TextView status = chip("OFF", color("#E8ECEA"), color("#52645E"));
        previewHeader.addView(status, wrapWrap());
        preview.addView(previewHeader, matchWrap());

        TextView caption = text("Updates as you type", 10, color("#71847D"),
                Typeface.NORMAL);
        preview.addView(caption, topMargin(matchWrap(), dp(2)));

        LinearLayout receipt = vertical();
        receipt.setGravity(Gravity.CENTER_HORIZONTAL);
        receipt.setPadding(dp(14), dp(12), dp(14), dp(13));
        receipt.setBackground(
                rounded(Color.WHITE, dp(13), color("#D9E3DD"), 1));

        TextView receiptTitle = text(flow.documentNoun.toUpperCase(Locale.US), 9,
                color("#7A8C86"), Typeface.BOLD);
        receiptTitle.setLetterSpacing(0.12f);
        receiptTitle.setGravity(Gravity.CENTER);
        receipt.addView(receiptTitle, matchWrap());

        // Profile fields may be null or blank. Each one falls back to a placeholder, so the
        // preview never shows an empty header or footer.
        String businessName = profile.businessName == null
                ? "" : profile.businessName.trim();
        TextView name = text(businessName.isEmpty() ? "Your Business Name" : businessName,
                17, color("#102B27"), Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        receipt.addView(name, topMargin(matchWrap(), dp(2)));

        String subtitle = profile.subtitle == null ? "" : profile.subtitle.trim();
        TextView headerDetail = text(subtitle.isEmpty() ? profile.businessType : subtitle,
                10, color("#5F736C"), Typeface.NORMAL);
        headerDetail.setGravity(Gravity.CENTER);
        headerDetail.setMaxLines(2);
        receipt.addView(headerDetail, topMargin(matchWrap(), dp(1)));

        View topDivider = new View(this);
        topDivider.setBackgroundColor(color("#D9E3DD"));
        receipt.addView(topDivider, topMargin(fixed(-1, dp(1)), dp(9)));

        // With an empty catalog, or a first item priced 0 or less, the sample line falls back to a
        // price of 100. Line and total always show the same amount, because the sample bill has
        // one item of quantity 1.
        MenuItem sample = menuItems.isEmpty() ? null : menuItems.get(0);
        String sampleName = sample == null ? "Sample " + flow.itemSingular : sample.name;
        int samplePrice = sample != null && sample.price > 0 ? sample.price : 100;
        LinearLayout line = horizontal();
        TextView lineName = text("1 x " + sampleName, 10, color("#5F736C"),
                Typeface.NORMAL);
        lineName.setMaxLines(2);
        line.addView(lineName, weightWrap(WEIGHT_PARENT));
        line.addView(text(ReceiptFormatter.money(samplePrice), 10, color("#5F736C"),
                Typeface.NORMAL), wrapWrap());
        receipt.addView(line, topMargin(matchWrap(), dp(7)));

        LinearLayout total = horizontal();
        total.addView(text("TOTAL", 11, color("#173B32"), Typeface.BOLD),
                weightWrap(WEIGHT_PARENT));
        total.addView(text(ReceiptFormatter.money(samplePrice), 11, color("#173B32"),
                Typeface.BOLD), wrapWrap());
        receipt.addView(total, topMargin(matchWrap(), dp(4)));

        View bottomDivider = new View(this);
        bottomDivider.setBackgroundColor(color("#D9E3DD"));
        receipt.addView(bottomDivider, topMargin(fixed(-1, dp(1)), dp(9)));

        TextView heading = text("", 10, color("#173B32"), Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setLetterSpacing(0.08f);
        receipt.addView(heading, topMargin(matchWrap(), dp(7)));

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.GONE);
        receipt.addView(image, topMargin(fixed(dp(120), dp(120)), dp(7)));
        TextView helper = text("", 10, color("#71847D"), Typeface.NORMAL);
        helper.setGravity(Gravity.CENTER);
        helper.setMaxLines(3);
        receipt.addView(helper, topMargin(matchWrap(), dp(6)));

        View footerDivider = new View(this);
        footerDivider.setBackgroundColor(color("#D9E3DD"));
        receipt.addView(footerDivider, topMargin(fixed(-1, dp(1)), dp(8)));
        String footer = profile.footer == null ? "" : profile.footer.trim();
        TextView receiptFooter = text(footer.isEmpty() ? "Thank you. Visit again!" : footer,
                10, color("#5F736C"), Typeface.NORMAL);
        receiptFooter.setGravity(Gravity.CENTER);
        receiptFooter.setMaxLines(2);
        receipt.addView(receiptFooter, topMargin(matchWrap(), dp(6)));

        preview.addView(receipt, topMargin(matchWrap(), dp(8)));

        Runnable updatePreview = () -> {
            String link = linkInput.getText().toString().trim();
            boolean enabled = enabledCheck.isChecked();
            // Payment payloads skip the http check and are only tested by encoding them. An empty
            // link passes here because the empty case returns earlier with its own message.
            boolean validWebLink = payment || link.isEmpty() || isHttpWebLink(link);
            preview.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // The old bitmap is cleared before any branch, so an early return never leaves a stale
            // QR on screen.
            image.setImageBitmap(null);
            image.setVisibility(View.GONE);
            if (!enabled) {
                status.setText("OFF");
                status.setTextColor(color("#52645E"));
                status.setBackground(rounded(color("#E8ECEA"), dp(10), Color.TRANSPARENT, 0));
                heading.setText(payment ? "UPI PAYMENT QR IS OFF" : "REVIEW QR IS OFF");
                helper.setText(payment
                        ? "Turn on the payment QR above to include it on UPI receipts."
                        : "Turn on the review QR above to include it on customer receipts.");
                receipt.setContentDescription((payment ? "Payment" : "Review")
                        + " receipt QR preview. QR is turned off.");
                return;
            }
            if (link.isEmpty()) {
                status.setText("ADD LINK");
                status.setTextColor(color("#7B4B00"));
                status.setBackground(rounded(color("#FFF3D9"), dp(10), Color.TRANSPARENT, 0));
                heading.setText(payment ? "ADD A UPI PAYMENT LINK" : "ADD A REVIEW LINK");
                helper.setText(payment
                        ? "Choose a QR image or paste its UPI link to see it here."
                        : "Enter your review link to see its QR on this receipt.");
                receipt.setContentDescription((payment ? "Payment" : "Review")
                        + " receipt QR preview. A link is needed.");
                return;
            }
            if (!validWebLink) {
                status.setText("CHECK LINK");
                status.setTextColor(color("#A33B2F"));
                status.setBackground(rounded(color("#FBE7E4"), dp(10), Color.TRANSPARENT, 0));
                // Only review links can reach this branch, because validWebLink is always true
                // when payment is set.
                heading.setText("ENTER A COMPLETE REVIEW LINK");
                helper.setText("Use a link beginning with https:// or http:// to preview the QR.");
                receipt.setContentDescription("Review receipt QR preview. The review link is incomplete.");
                return;
            }
            try {
                // Encoding can throw for a payload that does not fit in a QR code. The catch below
                // shows that as "CHECK LINK" instead of failing.
                Bitmap bitmap = QrCodeUtils.createBitmap(link, QR_RECEIPT_PREVIEW_BITMAP_SIZE);
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                image.setContentDescription(payment
                        ? "UPI payment QR shown on the sample receipt"
                        : "Review QR shown on the sample receipt");
                status.setText("LIVE");
                status.setTextColor(color("#0F6B57"));
                status.setBackground(rounded(color("#E1F3EA"), dp(10), Color.TRANSPARENT, 0));
                heading.setText(payment ? "SCAN TO PAY" : "SCAN TO LEAVE A REVIEW");
                helper.setText(payment
                        ? "Customers will see this on UPI receipts."
                        : "Customers can scan this from their receipt.");
                receipt.setContentDescription((payment ? "Payment" : "Review")
                        + " receipt QR preview. QR is visible and ready.");
            } catch (IllegalArgumentException | WriterException e) {
                status.setText("CHECK LINK");
                status.setTextColor(color("#A33B2F"));
                status.setBackground(rounded(color("#FBE7E4"), dp(10), Color.TRANSPARENT, 0));
                heading.setText("QR PREVIEW UNAVAILABLE");
                helper.setText(payment
                        ? "Use a shorter UPI link or choose a clearer payment QR image."
                        : "Use a shorter review link to preview its QR code.");
                receipt.setContentDescription((payment ? "Payment" : "Review")
                        + " receipt QR preview. This link cannot be shown as a QR code.");
            }
        };

        // onTextChanged runs on every keystroke, so a new 240 px bitmap is encoded for each
        // character typed.
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview.run();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // setOnCheckedChangeListener replaces any listener already set on this checkbox.
        enabledCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updatePreview.run());
        // The first run sets the chip, texts and visibility before the view is shown, without
        // waiting for an edit.
        updatePreview.run();
        return preview;
    }

    private void choosePaymentQrImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 3002);
    }

    /**
     * Checks run in this order: an enabled review QR needs a link, any review link must be
     * http(s), and an enabled payment QR needs a payload. Then each non-empty value is encoded as
     * a trial. Nothing is saved unless every step passes.
     */
    private void saveReceiptQrSettings() {
        String reviewUrl = reviewUrlEdit.getText().toString().trim();
        String paymentPayload = paymentQrPayloadEdit.getText().toString().trim();
        if (reviewQrEnabledCheck.isChecked() && reviewUrl.isEmpty()) {
            Toast.makeText(this, "Add a review link before enabling the review QR.", Toast.LENGTH_LONG).show();
            reviewUrlEdit.requestFocus();
            return;
        }
        // A review link is checked even when its QR is off, so an unusable link is never stored.
        if (!reviewUrl.isEmpty() && !isHttpWebLink(reviewUrl)) {
            Toast.makeText(this, "Enter a complete https:// or http:// review link.", Toast.LENGTH_LONG).show();
            reviewUrlEdit.requestFocus();
            return;
        }
        if (paymentQrEnabledCheck.isChecked() && paymentPayload.isEmpty()) {
            Toast.makeText(this, "Choose a payment QR image or paste its UPI link.", Toast.LENGTH_LONG).show();
            paymentQrPayloadEdit.requestFocus();
            return;
        }

        try {
            // The bitmap exists only to prove the text can be encoded; recycle frees its pixels at
            // once.
            if (!reviewUrl.isEmpty()) QrCodeUtils.createBitmap(reviewUrl, 96).recycle();
            if (!paymentPayload.isEmpty()) {
                // The cleaned payload is the one encoded and saved, so the stored value can differ
                // from what was typed.
                paymentPayload = QrCodeUtils.cleanPayload(paymentPayload);
                QrCodeUtils.createBitmap(paymentPayload, 96).recycle();
            }
        } catch (IllegalArgumentException | WriterException e) {
            Toast.makeText(this, "That link is too long or can’t be turned into a QR code.", Toast.LENGTH_LONG).show();
            return;
        }

        profile.reviewUrl = reviewUrl;
        // An enabled flag is stored only alongside a non-empty value.
        profile.reviewQrEnabled = reviewQrEnabledCheck.isChecked() && !reviewUrl.isEmpty();
        profile.paymentQrPayload = paymentPayload;
        profile.paymentQrEnabled = paymentQrEnabledCheck.isChecked() && !paymentPayload.isEmpty();
        store.saveProfile(profile);
        // Reloading makes the in-memory profile match what the store actually kept.
        profile = store.loadProfile();
        Toast.makeText(this, "Receipt QR codes saved.", Toast.LENGTH_SHORT).show();
        showSettingsScreen();
    }

    private boolean isHttpWebLink(String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().trim().isEmpty();
    }

    private void updatePaymentQrStatus(String message, boolean ready) {
        // The status view may not be built yet; the call is then ignored.
        if (paymentQrStatusView == null) return;
        paymentQrStatusView.setText(message);
        paymentQrStatusView.setTextColor(color(ready ? "#16835F" : "#B3261E"));
    }

    private String catalogItemCountLabel() {
        // Gives "1 item" for one entry, and "0 items" or "3 items" otherwise.
        return menuItems.size() == 1 ? "1 item" : menuItems.size() + " items";
    }

    private String settingsPrinterState() {
        // Permission is checked first. Without it the state reads "Not connected", even on a
        // device with no Bluetooth adapter.
        if (!hasBluetoothPermission()) return "Not connected";
        if (bluetoothAdapter == null) return "Unavailable";
        if (!bluetoothAdapter.isEnabled()) return "Bluetooth off";
        return store.selectedPrinterAddress().isEmpty() ? "Not connected" : "Ready";
    }

    private View settingsSafetyNote() {
        LinearLayout note = horizontal();
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setPadding(dp(13), dp(12), dp(13), dp(12));
        note.setBackground(rounded(color("#EDF7F2"), dp(16), color("#D5E9DF"), 1));
        ImageView icon = iconTile(R.drawable.ui_icon_success, Color.WHITE, 5);
        note.addView(icon, fixed(dp(36), dp(36)));
        TextView text = text("Reviewing setup won’t change saved bills or catalog items.",
                11, color("#49655B"), Typeface.NORMAL);
        text.setMaxLines(3);
        note.addView(text, leftMargin(weightWrap(WEIGHT_PARENT), dp(10)));
        return note;
    }

    private void showBusinessSettingsScreen() {
        activeScreen = "business-settings";
        // Edits go to a copy, so leaving with Back keeps profile unchanged.
        setupProfile = profile.copy();
        LinearLayout screen = screenWithTopBar("Business profile",
                "Update the details customers see on new receipts.", "Back",
                v -> showSettingsScreen());
        screen.addView(onboardingBusinessForm(), topMargin(matchWrap(), dp(12)));
        Button save = primaryButton("Save changes");
        save.setOnClickListener(v -> {
            if (!captureSetupProfile()) return;
            // Must be computed before profile is replaced below, since it compares the old type
            // with the new one.
            boolean typeChanged = !profile.businessType.equals(setupProfile.businessType);
            store.saveProfile(setupProfile);
            profile = store.loadProfile();
            if (typeChanged) confirmCatalogResetForType();
            else showSettingsScreen();
        });
        screen.addView(save, topMargin(matchWrap(), dp(12)));
    }

    /**
     * Both choices reload the catalog. Only "Use suggested items" replaces it with the defaults
     * for the new business type.
     */
    private void confirmCatalogResetForType() {
        new AlertDialog.Builder(this)
                .setTitle("Update items for " + profile.businessType + "?")
                .setMessage("Keep your current items or replace them with suggested items for this business type.")
                .setNegativeButton("Keep my items", (dialog, which) -> {
                    loadCatalog();
                    showSettingsScreen();
                })
                .setPositiveButton("Use suggested items", (dialog, which) -> {
                    store.resetCatalog(profile.businessType);
                    loadCatalog();
                    showSettingsScreen();
                })
                .show();
    }

    private void showCatalogSettingsScreen() {
        activeScreen = "catalog-settings";
        LinearLayout screen = screenWithTopBar("Catalog items",
                catalogOpenedFromBill ? "Add or edit items, then return to this bill."
                        : "Add, edit, or group items to speed up billing.", "Back",
                v -> closeCatalogSettings());
        Button add = primaryButton("Add item");
        setButtonIcon(add, R.drawable.ui_icon_add, 19);
        // An index of -1 opens the dialog in add mode.
        add.setOnClickListener(v -> showCatalogItemDialog(-1));
        screen.addView(add, topMargin(matchWrap(), dp(12)));
        Button restore = secondaryButton("Restore suggested items");
        restore.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Restore suggested items?")
                .setMessage("This replaces your current catalog with suggested items for " + profile.businessType + ".")
                .setNegativeButton("Keep current", null)
                .setPositiveButton("Replace catalog", (dialog, which) -> {
                    store.resetCatalog(profile.businessType);
                    // Goes through the bill-aware reload, so lines already on an open bill survive
                    // the replacement.
                    reloadCatalogAfterCatalogChange();
                    showCatalogSettingsScreen();
                })
                .show());
        screen.addView(restore, topMargin(matchWrap(), dp(8)));
        for (int i = 0; i < menuItems.size(); i++) {
            // Rows capture positions in menuItems. The screen is rebuilt after every add, edit or
            // delete, so these indices stay in step with the list.
            final int itemIndex = i;
            MenuItem item = menuItems.get(i);
            screen.addView(compactItemRow(item.name, item.category,
                    ReceiptFormatter.money(item.price), v -> showCatalogItemDialog(itemIndex)),
                    topMargin(matchWrap(), dp(8)));
        }
    }

    private void showPrinterSettingsScreen() {
        activeScreen = "printer-settings";
        LinearLayout screen = screenWithTopBar("Receipt printer",
                "Connect a paired Bluetooth thermal printer and print a test receipt.",
                "Back", v -> showSettingsScreen());
        screen.addView(printerControls(), topMargin(matchWrap(), dp(12)));
        screen.addView(helpNote("No printer? You can still complete bills and share them as PDFs."),
                topMargin(matchWrap(), dp(12)));
        refreshPairedPrinters();
    }

    private void openBluetoothPairingScreen() {
        if (!hasBluetoothPermission()) {
            Toast.makeText(this, "Allow nearby devices to pair a printer.", Toast.LENGTH_LONG).show();
            requestBluetoothPermissionIfNeeded();
            return;
        }
        try {
            // This action string has no public constant. Devices without that screen fall back to
            // the general Bluetooth settings.
            startActivity(new Intent("android.settings.BLUETOOTH_PAIRING_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (SecurityException e) {
            Toast.makeText(this, "Allow nearby devices to pair a printer.", Toast.LENGTH_LONG).show();
            requestBluetoothPermissionIfNeeded();
        }
    }

    private void showCatalogItemDialog(int index) {
        // Any index outside menuItems, including -1, means a new item.
        final boolean editing = index >= 0 && index < menuItems.size();
        final MenuItem existing = editing ? menuItems.get(index) : new MenuItem("General", "", "", 0);
        LinearLayout form = vertical();
        form.setPadding(dp(18), dp(8), dp(18), 0);
        EditText category = input("Category", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        category.setText(existing.category);
        form.addView(category, matchWrap());
        EditText name = input("Item name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(existing.name);
        form.addView(name, topMargin(matchWrap(), dp(8)));
        EditText description = input("Short description (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        description.setText(existing.description);
        form.addView(description, topMargin(matchWrap(), dp(8)));
        EditText price = input("Price in rupees", InputType.TYPE_CLASS_NUMBER);
        price.setText(editing ? String.valueOf(existing.price) : "");
        form.addView(price, topMargin(matchWrap(), dp(8)));

        // Both buttons get null listeners here and real ones after the dialog is shown. A builder
        // listener would close the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(editing ? "Edit item" : "Add item")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String cat = category.getText().toString().trim();
                String itemName = name.getText().toString().trim();
                // The fields are checked in order: category, name, then price. Any value
                // parseAmount yields at or below zero is rejected.
                int amount = parseAmount(price);
                if (cat.isEmpty()) { category.requestFocus(); Toast.makeText(this, "Enter a category.", Toast.LENGTH_SHORT).show(); return; }
                if (itemName.isEmpty()) { name.requestFocus(); Toast.makeText(this, "Enter an item name.", Toast.LENGTH_SHORT).show(); return; }
                if (amount <= 0) { price.requestFocus(); Toast.makeText(this, "Enter a price greater than Rs 0.", Toast.LENGTH_SHORT).show(); return; }
                MenuItem item = new MenuItem(cat, itemName, description.getText().toString().trim(), amount);
                // Saving stores a new MenuItem object rather than changing the old one. Entries in
                // quantities are keyed by item objects and are rebuilt by the reload that follows.
                if (editing) menuItems.set(index, item);
                else menuItems.add(item);
                store.saveCatalog(menuItems);
                reloadCatalogAfterCatalogChange();
                dialog.dismiss();
                showCatalogSettingsScreen();
            });
            if (editing) {
                // When editing, the negative button deletes the item instead of cancelling
                Button delete = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                delete.setText(getString(R.string.delete));
                delete.setTextColor(color("#A33B2F"));
                delete.setOnClickListener(v -> {
                    // Removing shifts later indices down by one, which is why the screen is
                    // rebuilt right after.
                    menuItems.remove(index);
                    store.saveCatalog(menuItems);
                    reloadCatalogAfterCatalogChange();
                    dialog.dismiss();
                    showCatalogSettingsScreen();
                });
            }
        });
        dialog.show();
    }

    private void closeCatalogSettings() {
        if (catalogOpenedFromBill) {
            // The flag is cleared before returning to the bill, so the next visit from Settings
            // closes back to Settings.
            catalogOpenedFromBill = false;
            showNewBillStep(3);
        } else {
            showSettingsScreen();
        }
    }

    /**
     * Outside a bill this is a plain reload. Inside a bill, the bill's selections must outlive the
     * catalog being replaced.
     */
    private void reloadCatalogAfterCatalogChange() {
        if (!catalogOpenedFromBill) {
            loadCatalog();
            return;
        }

        // Carry the bill's current lines over to the reloaded catalog
        List<ReceiptLine> linesToRestore = new ArrayList<>();
        // Only items with a positive quantity are kept, in the insertion order of the
        // LinkedHashMap.
        for (Map.Entry<MenuItem, Integer> entry : quantities.entrySet()) {
            int quantity = entry.getValue();
            MenuItem item = entry.getKey();
            if (quantity > 0) {
                linesToRestore.add(new ReceiptLine(
                        item.name, quantity, item.price));
            }
        }
        linesToRestore.addAll(customLines);

        menuItems.clear();
        menuItems.addAll(store.loadCatalog(profile.businessType));
        resetQuantities();

        // A line rejoins the first catalog item with the same name and unit price, and quantities
        // for a repeated match add up. If "Tea" x2 at 20 was on the bill and the item now costs
        // 25, no item matches. The line stays as a custom line at 20, so the bill total does not
        // change. Custom lines that match a catalog item are merged into that item.
        for (ReceiptLine selected : linesToRestore) {
            boolean matched = false;
            for (MenuItem item : menuItems) {
                if (item.name.equals(selected.name) && item.price == selected.unitPrice) {
                    quantities.put(item, quantityFor(item) + selected.quantity);
                    matched = true;
                    break;
                }
            }
            if (!matched) customLines.add(selected);
        }

        ensureSelectedCategoryExists();
    }

}
