package com.soldelin.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
    private final List<MenuItem> menuItems = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private String activeScreen = "splash";
    private BusinessProfile profile;
    private BusinessProfile setupProfile;
    private Button printButton;
    private TextView bottomTotalView;
    private TextView bottomMetaView;
    private EditText reviewUrlEdit;
    private CheckBox reviewQrEnabledCheck;
    private EditText paymentQrPayloadEdit;
    private CheckBox paymentQrEnabledCheck;
    private TextView paymentQrStatusView;
    private boolean onboardingReplay;
    private boolean catalogOpenedFromBill;

    /**
     * Picks one of three prompts from the state when the dialog opens: missing permission first,
     * then Bluetooth on (go pick a printer), otherwise Bluetooth off. bluetoothReady is forced
     * false while permission is missing, so the permission branch always wins.
     */
    private void showPrinterRecoveryDialog(Dialog receiptDialog) {
        final boolean permissionDenied = !hasBluetoothPermission();
        // Only checked when permission is missing; the result only switches the message and button
        // label between asking again and sending the user to app settings.
        final boolean permanentlyDenied = permissionDenied && isBluetoothPermissionPermanentlyDenied();
        final boolean bluetoothReady = !permissionDenied && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        final String title;
        final String message;
        final String action;

        if (permissionDenied) {
            title = "Allow printer access";
            message = permanentlyDenied
                    ? "Allow Nearby devices in Android app settings, then return to this bill."
                    : "Allow Nearby devices so SoldeLin can connect to your paired printer.";
            action = permanentlyDenied ? "Open app settings" : "Allow access";
        } else if (bluetoothReady) {
            title = "Select a printer";
            message = "Choose a paired thermal printer before reprinting this bill.";
            action = "Choose printer";
        } else {
            title = "Turn on Bluetooth";
            message = "Enable Bluetooth, then return to this receipt to reprint it.";
            action = "Bluetooth settings";
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Not now", null)
                .setPositiveButton(action, (dialog, which) -> {
                    // Re-check state at click time; it may have changed while the dialog was open.
                    if (!hasBluetoothPermission()) {
                        requestBluetoothPermissionIfNeeded();
                        return;
                    }
                    // Permission is present here, so the adapter state decides whether to go to
                    // printer selection or to system Bluetooth settings.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // The receipt dialog is closed only on this path. On the other paths it
                        // stays open so the user can come back to it and reprint.
                        receiptDialog.dismiss();
                        showPrinterSettingsScreen();
                        return;
                    }
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                })
                .show();
    }

    private void configureFullScreenDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // A dialog without a window has nothing to style, so this leaves it unchanged instead of
        // throwing.
        if (window == null) {
            return;
        }
        // Transparent so only the dialog's own content view is drawn across the full-screen
        // window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Display cutout modes exist only from API 28; SHORT_EDGES lets content extend into the
        // notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams parameters = window.getAttributes();
            parameters.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(parameters);
        }

        // API 30+ hides bars through WindowInsetsController. Older versions fall back to the
        // system UI visibility flags below. Either way the bars come back briefly on a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private View checkoutBar() {
        LinearLayout bar = horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(18), dp(12), dp(18), dp(16));
        bar.setBackground(gradient(Color.WHITE, color("#F8FBF9"), 0));
        bar.setElevation(dp(16));

        LinearLayout totals = vertical();
        TextView totalLabel = text("TOTAL", 10, color("#71847D"), Typeface.BOLD);
        totalLabel.setLetterSpacing(0.12f);
        totals.addView(totalLabel, matchWrap());
        // These two views and printButton are reassigned every time the bar is built, so other
        // code always updates the most recently built bar.
        bottomTotalView = text("Rs 0", 27, color("#102B27"), Typeface.BOLD);
        totals.addView(bottomTotalView, matchWrap());
        bottomMetaView = text("", 12, color("#5F6E68"), Typeface.NORMAL);
        // One line only, so a long summary cannot grow the bar's height.
        bottomMetaView.setMaxLines(1);
        totals.addView(bottomMetaView, topMargin(matchWrap(), dp(2)));
        bar.addView(totals, weightWrap(1));

        printButton = primaryButton("Print & new  →");
        printButton.setOnClickListener(view -> printReceipt());
        bar.addView(printButton, leftMargin(fixed(dp(158), dp(56)), dp(12)));
        return bar;
    }


    private void showSettingsScreen() {
        activeScreen = "settings";
        LinearLayout page = screenWithTopBar("Settings",
                "Manage your business, catalog, receipts, and printer.",
                "Done", view -> showHomeScreen());

        page.addView(settingsBusinessOverview(), topMargin(matchWrap(), dp(16)));

        page.addView(settingsGroupHeading("Receipts & QR codes",
                "Add payment and review QR codes to customer receipts."),
                topMargin(matchWrap(), dp(22)));
        page.addView(settingsAction(R.drawable.ui_icon_qr, "Receipt QR codes",
                receiptQrSettingsSubtitle(), view -> showReceiptQrSettingsScreen()),
                topMargin(matchWrap(), dp(11)));

        page.addView(settingsGroupHeading("Catalog & printer",
                "Manage what you sell and how you print receipts."),
                topMargin(matchWrap(), dp(22)));
        page.addView(settingsAction(R.drawable.ui_icon_catalog, "Catalog items",
                catalogSettingsSubtitle(), view -> {
                    // Cleared here so the catalog screen knows it was opened from settings, not
                    // from the bill.
                    catalogOpenedFromBill = false;
                    showCatalogSettingsScreen();
                }), topMargin(matchWrap(), dp(11)));
        page.addView(settingsAction(R.drawable.ui_icon_printer, "Receipt printer",
                homePrinterSubtitle(), view -> showPrinterSettingsScreen()),
                topMargin(matchWrap(), dp(10)));

        page.addView(settingsGroupHeading("Guided setup",
                "Review your choices or update them anytime."),
                topMargin(matchWrap(), dp(22)));
        page.addView(settingsAction(R.drawable.ui_icon_guide, "Review guided setup",
                "Walk through your business and receipt choices", view -> confirmReplayOnboarding()),
                topMargin(matchWrap(), dp(10)));

        page.addView(settingsSafetyNote(), topMargin(matchWrap(), dp(12)));
    }

    private View settingsBusinessOverview() {
        LinearLayout card = vertical();
        card.setPadding(dp(17), dp(17), dp(17), dp(16));
        card.setBackground(gradient(color("#E1F4EC"), color("#F8FBF8"), dp(22)));
        liftCard(card, 6);
        card.setClickable(true);
        card.setFocusable(true);
        // The card and the Edit button below both open business settings, so the whole card is a
        // tap target.
        card.setContentDescription("Edit business profile for " + profile.businessName);
        card.setOnClickListener(view -> showBusinessSettingsScreen());

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // A null or blank name falls back to "B" for the avatar. Locale.US keeps the upper-casing
        // the same whatever the device language is.
        String safeName = profile.businessName == null ? "" : profile.businessName.trim();
        TextView avatar = text(safeName.isEmpty() ? "B" : safeName.substring(0, 1).toUpperCase(Locale.US),
                22, color("#173A32"), Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(rounded(color("#F6C968"), dp(15), 0, 0));
        header.addView(avatar, fixed(dp(54), dp(54)));

        LinearLayout labels = vertical();
        TextView kicker = text("YOUR BUSINESS", 10, color("#16835F"), Typeface.BOLD);
        kicker.setLetterSpacing(0.12f);
        labels.addView(kicker, matchWrap());
        TextView businessName = text(profile.businessName, 20, color("#102B27"), Typeface.BOLD);
        businessName.setMaxLines(1);
        labels.addView(businessName, topMargin(matchWrap(), dp(2)));
        TextView detail = text("Shown at the top of every receipt", 11, color("#60786F"), Typeface.NORMAL);
        detail.setMaxLines(2);
        labels.addView(detail, topMargin(matchWrap(), dp(2)));
        header.addView(labels, leftMargin(weightWrap(1), dp(12)));

        Button edit = secondaryButton("Edit");
        setButtonIcon(edit, R.drawable.ui_icon_edit, 18);
        edit.setOnClickListener(view -> showBusinessSettingsScreen());
        header.addView(edit, leftMargin(fixed(dp(78), dp(42)), dp(10)));
        card.addView(header, matchWrap());

        LinearLayout pills = horizontal();
        pills.addView(infoPill(profile.businessType, "Business"), weightWrap(1));
        pills.addView(infoPill(catalogItemCountLabel(), "Catalog"), leftMargin(weightWrap(1), dp(8)));
        pills.addView(infoPill(settingsPrinterState(), "Printer"), leftMargin(weightWrap(1), dp(8)));
        card.addView(pills, topMargin(matchWrap(), dp(15)));
        return card;
    }

    private void confirmReplayOnboarding() {
        new AlertDialog.Builder(this)
                .setTitle("Review guided setup?")
                .setMessage("Revisit each step without changing your saved bills or catalog items.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Review setup", (dialog, which) -> {
                    // Replay starts setupProfile from profile.copy() and sets onboardingReplay
                    // before the first step (index 0) is shown.
                    setupProfile = profile.copy();
                    onboardingReplay = true;
                    showOnboardingScreen(0);
                })
                .show();
    }

    private View settingsGroupHeading(String title, String subtitle) {
        LinearLayout group = vertical();
        group.addView(text(title, 17, color("#173A32"), Typeface.BOLD), matchWrap());
        TextView detail = text(subtitle, 12, color("#71847D"), Typeface.NORMAL);
        detail.setMaxLines(2);
        group.addView(detail, topMargin(matchWrap(), dp(2)));
        return group;
    }

    private String catalogSettingsSubtitle() {
        // A LinkedHashSet counts each category once. For example, items in Tea, Tea and Snacks
        // give "2 categories". An empty catalog gives "0 categories"; only exactly one uses the
        // singular.
        Set<String> categories = new LinkedHashSet<>();
        for (MenuItem item : menuItems) categories.add(item.category);
        String categoryText = categories.size() == 1 ? "1 category" : categories.size() + " categories";
        return catalogItemCountLabel() + " · " + categoryText;
    }

    private String receiptQrSettingsSubtitle() {
        // A QR counts as ready only if it is both enabled and has non-blank text after trimming.
        // reviewUrl and paymentQrPayload must be non-null here, or trim() throws.
        boolean reviewReady = profile.reviewQrEnabled && !profile.reviewUrl.trim().isEmpty();
        boolean paymentReady = profile.paymentQrEnabled && !profile.paymentQrPayload.trim().isEmpty();
        if (reviewReady && paymentReady) return "Review and UPI payment QR codes are ready";
        if (reviewReady) return "Review QR ready · Add a payment QR";
        if (paymentReady) return "Payment QR ready · Add a review link";
        return "Let customers pay by UPI or leave a review";
    }

    private void showReceiptQrSettingsScreen() {
        // Each build replaces the edit and checkbox fields, so they always point at the controls
        // on the current screen.
        activeScreen = "receipt-qr-settings";
        LinearLayout page = screenWithTopBar("Receipt QR codes",
                "Let customers pay by UPI or leave a review from their receipt.",
                "Back", view -> showSettingsScreen());

        LinearLayout reviewSection = surfaceSection();
        reviewSection.addView(qrSettingsPurposeHeader("Customer review",
                "Let customers scan a receipt and open your review form.",
                R.drawable.receipt_qr_review_illustration, color("#FFF6DF")), matchWrap());
        reviewSection.addView(qrPurposeFlow("Scan receipt", "Review form", color("#FFF8E9")),
                topMargin(matchWrap(), dp(10)));
        reviewUrlEdit = input("https://g.page/r/…/review",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        reviewUrlEdit.setText(profile.reviewUrl);
        reviewSection.addView(fieldBlock("REVIEW LINK", reviewUrlEdit), topMargin(matchWrap(), dp(15)));
        reviewQrEnabledCheck = new CheckBox(this);
        reviewQrEnabledCheck.setText(R.string.enable_review_qr);
        reviewQrEnabledCheck.setTextSize(14);
        reviewQrEnabledCheck.setTextColor(color("#173A32"));
        reviewQrEnabledCheck.setChecked(profile.reviewQrEnabled);
        reviewSection.addView(reviewQrEnabledCheck, topMargin(matchWrap(), dp(8)));
        reviewSection.addView(helpNote("Use a direct “Write a review” link so customers land on the review form."),
                topMargin(matchWrap(), dp(8)));
        reviewSection.addView(qrReceiptLivePreview(reviewUrlEdit, reviewQrEnabledCheck, false),
                topMargin(matchWrap(), dp(12)));
        page.addView(reviewSection, topMargin(matchWrap(), dp(12)));

        LinearLayout paymentSection = surfaceSection();
        paymentSection.addView(qrSettingsPurposeHeader("UPI payment",
                "Add a payment QR once. SoldeLin shows it only on UPI receipts.",
                R.drawable.receipt_qr_payment_illustration, color("#EAF6F1")), matchWrap());
        paymentSection.addView(qrPurposeFlow("Scan receipt", "UPI app", color("#EDF8F3")), topMargin(matchWrap(), dp(10)));
        paymentQrPayloadEdit = input("upi://pay?pa=yourname@bank…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Multi-line with at least two lines and top gravity, so a long payment link wraps inside
        // the box instead of scrolling sideways.
        paymentQrPayloadEdit.setSingleLine(false);
        paymentQrPayloadEdit.setMinLines(2);
        paymentQrPayloadEdit.setGravity(Gravity.TOP);
        paymentQrPayloadEdit.setText(profile.paymentQrPayload);
        paymentSection.addView(fieldBlock("UPI PAYMENT LINK", paymentQrPayloadEdit),
                topMargin(matchWrap(), dp(15)));
        LinearLayout paymentActions = horizontal();
        Button chooseImage = primaryButton("Choose QR image");
        setButtonIcon(chooseImage, R.drawable.ui_icon_qr, 19);
        chooseImage.setOnClickListener(view -> choosePaymentQrImage());
        paymentActions.addView(chooseImage, weightWrap(1.35f));
        Button removePayment = secondaryButton("Clear");
        setButtonIcon(removePayment, R.drawable.ui_icon_close, 17);
        // Clear only resets the form controls and the status text; profile is not changed here.
        // The lambda runs on click, after paymentQrEnabledCheck has been assigned further down
        // this method.
        removePayment.setOnClickListener(view -> {
            paymentQrPayloadEdit.setText("");
            paymentQrEnabledCheck.setChecked(false);
            updatePaymentQrStatus("No payment QR added yet.", true);
        });
        paymentActions.addView(removePayment, leftMargin(weightWrap(0.65f), dp(8)));
        paymentSection.addView(paymentActions, topMargin(matchWrap(), dp(10)));
        // The initial status comes from the saved payload, not from the edit field. After that it
        // changes only through updatePaymentQrStatus.
        paymentQrStatusView = text(profile.paymentQrPayload.trim().isEmpty()
                ? "No payment QR added yet." : "Payment QR ready.",
                11, color("#60786F"), Typeface.BOLD);
        paymentSection.addView(paymentQrStatusView, topMargin(matchWrap(), dp(8)));
        // Created after the Clear button's listener but before any click can happen, so that
        // listener never sees this field as null.
        paymentQrEnabledCheck = new CheckBox(this);
        paymentQrEnabledCheck.setText(R.string.enable_payment_qr);
        paymentQrEnabledCheck.setTextSize(14);
        paymentQrEnabledCheck.setTextColor(color("#173A32"));
        paymentQrEnabledCheck.setChecked(profile.paymentQrEnabled);
        paymentSection.addView(paymentQrEnabledCheck, topMargin(matchWrap(), dp(8)));
        paymentSection.addView(helpNote("After saving, scan once to confirm the correct payee opens in your UPI app."),
                topMargin(matchWrap(), dp(8)));
        paymentSection.addView(qrReceiptLivePreview(paymentQrPayloadEdit, paymentQrEnabledCheck, true),
                topMargin(matchWrap(), dp(12)));
        page.addView(paymentSection, topMargin(matchWrap(), dp(12)));

        Button saveQrCodes = primaryButton("Save QR codes");
        saveQrCodes.setOnClickListener(view -> saveReceiptQrSettings());
        page.addView(saveQrCodes, topMargin(matchWrap(), dp(12)));
    }

    /**
     * The text column takes all remaining width. The illustration is a fixed 88dp square with 2dp
     * padding, so its rounded background shows as a thin frame.
     */
    private View qrSettingsPurposeHeader(String title, String detail,
            int illustrationResource, int illustrationBackground) {
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = vertical();
        copy.addView(text(title, 20, color("#102B27"), Typeface.BOLD), matchWrap());
        TextView body = text(detail, 12, color("#60736D"), Typeface.NORMAL);
        body.setMaxLines(3);
        body.setLineSpacing(dp(1), 1);
        copy.addView(body, topMargin(matchWrap(), dp(4)));
        header.addView(copy, weightWrap(1));

        FrameLayout artFrame = new FrameLayout(this);
        artFrame.setPadding(dp(2), dp(2), dp(2), dp(2));
        artFrame.setBackground(rounded(illustrationBackground, dp(20), 0, 0));
        artFrame.addView(iconImage(illustrationResource), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        header.addView(artFrame, leftMargin(fixed(dp(88), dp(88)), dp(12)));
        return header;
    }

    /**
     * Both labels have weight 1, so they split the width left over after the fixed icons and
     * arrow. The destination label is end-aligned to sit beside its icon.
     */
    private View qrPurposeFlow(String fromLabel, String toLabel, int flowColor) {
        LinearLayout flow = horizontal();
        flow.setGravity(Gravity.CENTER_VERTICAL);
        flow.setPadding(dp(10), dp(8), dp(10), dp(8));
        flow.setBackground(rounded(flowColor, dp(14), color("#D8E7DF"), 1));
        flow.addView(iconImage(R.drawable.ui_icon_qr), fixed(dp(24), dp(24)));
        flow.addView(text(fromLabel, 11, color("#38554C"), Typeface.BOLD), leftMargin(weightWrap(1), dp(6)));
        TextView arrow = text("→", 14, color("#16835F"), Typeface.BOLD);
        arrow.setGravity(Gravity.CENTER);
        flow.addView(arrow, fixed(dp(28), dp(24)));
        flow.addView(iconImage(R.drawable.ui_icon_success), fixed(dp(24), dp(24)));
        TextView to = text(toLabel, 11, color("#173A32"), Typeface.BOLD);
        to.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        flow.addView(to, leftMargin(weightWrap(1), dp(6)));
        return flow;
    }


}
