package com.soldelin.receipts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Quantity badges are keyed by menu item and cleared whenever a step is rebuilt.
     */
    private final Map<MenuItem, TextView> menuQuantityBadges = new HashMap<>();

    private LinearLayout cartContainer;
    private LinearLayout quickItemsContainer;
    private Button printButton;

    /**
     * Linked maps keep the buttons in the order they were added. All three maps are emptied on
     * each rebuild.
     */
    private final Map<String, Button> categoryButtons = new LinkedHashMap<>();
    private final Map<String, Button> orderTypeButtons = new LinkedHashMap<>();
    private final Map<String, Button> paymentButtons = new LinkedHashMap<>();

    private String activeScreen = "splash";
    private int billStep = 0;
    private EditText customerNameEdit;
    private EditText phoneEdit;
    private EditText noteEdit;
    private EditText discountEdit;
    private TextView discountErrorView;
    private TextView bottomTotalView;
    private TextView bottomMetaView;

    private TextView orderNumberView;
    private TextView itemCountView;
    private TextView subtotalView;
    private TextView discountValueView;
    private TextView totalView;
    private TextView orderChoiceView;
    private GridLayout menuGrid;

    private ArrayAdapter<String> printerAdapter;
    private Spinner printerSpinner;
    private BusinessProfile profile;
    /**
     * Non-null only while a saved order is being corrected. This changes titles and back
     * navigation.
     */
    private CompletedOrder editingOrder;

    /**
     * These values survive moving between steps, unlike the views that show them, which are
     * recreated each time.
     */
    private String selectedOrderType = "Takeaway";
    private String selectedPaymentMethod = "Cash";
    private String draftCustomerName = "";
    private String draftCustomerPhone = "";
    private String draftNote = "";
    private String draftDiscount = "";

    private ImageView billBackgroundView;

    private View homeHeader() {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(17), dp(18), dp(18));
        header.setBackground(gradient(color("#123B32"), color("#0B241F"), dp(22)));
        liftCard(header, 9);

        LinearLayout left = vertical();
        LinearLayout brandRow = horizontal();
        brandRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView logo = text("B", 20, color("#102B27"), Typeface.BOLD);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(rounded(color("#F6C968"), dp(13), 0, 0));
        brandRow.addView(logo, fixed(dp(48), dp(48)));

        LinearLayout brandText = vertical();
        TextView kicker = text(
                "project".equals(flow.mode) ? "YOUR BILLING DESK" : "YOUR COUNTER",
                10,
                color("#75C8AA"),
                Typeface.BOLD
        );
        kicker.setLetterSpacing(0.14f);
        brandText.addView(kicker, matchWrap());
        // Kept to one line so a long business name does not push the header taller.
        TextView name = text(profile.businessName, 23, Color.WHITE, Typeface.BOLD);
        name.setMaxLines(1);
        brandText.addView(name, topMargin(matchWrap(), dp(1)));
        brandRow.addView(brandText, leftMargin(weightWrap(1), dp(12)));
        left.addView(brandRow, matchWrap());

        // Locale.US keeps weekday and month names in English whatever the device language.
        TextView date = text(
                new SimpleDateFormat("EEEE, dd MMMM", Locale.US).format(new Date()),
                12,
                color("#B8DCCF"),
                Typeface.NORMAL
        );
        left.addView(date, topMargin(matchWrap(), dp(14)));
        header.addView(left, weightWrap(1));

        Button settings = iconButton(R.drawable.ui_icon_settings);
        settings.setContentDescription("Settings");
        settings.setOnClickListener(view -> showSettingsScreen());
        header.addView(settings, leftMargin(fixed(dp(44), dp(44)), dp(12)));
        return header;
    }

    private View newBillHero() {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout hero = horizontal();
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(18), dp(18), dp(16), dp(18));
        hero.setBackground(gradient(color("#E2F5EC"), color("#F7FBF8"), dp(22)));
        liftCard(hero, 6);

        LinearLayout text = vertical();
        text.addView(stepEyebrow("START HERE"), matchWrap());
        text.addView(
                text("Create a new " + flow.documentNoun, 25, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(5))
        );
        // Any mode other than project, appointment or food gets the sale and product wording.
        String heroDescription = "project".equals(flow.mode)
                ? "Add the client, terms, and services to create an invoice."
                : "appointment".equals(flow.mode)
                ? "Add the visit, payment, customer, and services."
                : "food".equals(flow.mode)
                ? "Add the order details, payment, customer, and menu items."
                : "Add the sale details, payment, customer, and products.";
        TextView description = text(
                heroDescription,
                13,
                color("#60786F"),
                Typeface.NORMAL
        );
        description.setMaxLines(2);
        text.addView(description, topMargin(matchWrap(), dp(5)));

        Button newBill = primaryButton("New " + flow.documentNoun + "  →");
        newBill.setOnClickListener(view -> startNewBill());
        text.addView(newBill, topMargin(fixed(dp(154), dp(52)), dp(16)));
        hero.addView(text, weightWrap(1));

        ImageView illustration = iconImage(R.drawable.home_new_bill_hero);
        hero.addView(illustration, leftMargin(fixed(dp(120), dp(146)), dp(4)));
        return hero;
    }

    private View todaySnapshot(List<CompletedOrder> orders) {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout section = vertical();
        section.addView(sectionHeadingWithIcon(
                "Today at a glance",
                "See today’s totals, " + flow.documentNoun + "s, and "
                        + flow.itemPlural + " in one place.",
                R.drawable.ui_icon_summary
        ), matchWrap());

        // Sums every order in the given list. An empty list shows a zero total and zero counts.
        int total = 0;
        int itemCount = 0;
        for (CompletedOrder order : orders) {
            total += order.total;
            itemCount += order.itemCount;
        }

        LinearLayout row = horizontal();
        row.setPadding(dp(3), dp(3), dp(3), dp(9));
        row.addView(
                statCard(
                        ReceiptFormatter.money(total),
                        "project".equals(flow.mode) ? "Revenue" : "Sales"
                ),
                weightWrap(1)
        );
        row.addView(
                statCard(String.valueOf(orders.size()), capitalize(flow.documentNoun) + "s"),
                leftMargin(weightWrap(1), dp(8))
        );
        row.addView(
                statCard(String.valueOf(itemCount), capitalize(flow.itemPlural)),
                leftMargin(weightWrap(1), dp(8))
        );
        section.addView(row, topMargin(matchWrap(), dp(12)));
        return section;
    }

    private View statCard(String value, String label) {
        LinearLayout card = vertical();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(7), dp(14), dp(7), dp(13));
        card.setBackground(rounded(Color.WHITE, dp(17), color("#DCE4DF"), 1));
        liftCard(card, 6);

        TextView valueText = text(value, 17, color("#102B27"), Typeface.BOLD);
        valueText.setGravity(Gravity.CENTER);
        card.addView(valueText, matchWrap());

        TextView labelText = text(label, 11, color("#71847D"), Typeface.NORMAL);
        labelText.setGravity(Gravity.CENTER);
        card.addView(labelText, topMargin(matchWrap(), dp(2)));
        return card;
    }

    private View homeAction(
            int iconResource,
            String title,
            String description,
            String buttonText,
            View.OnClickListener action
    ) {
        // Convenience overload that always creates an enabled action.
        return homeAction(iconResource, title, description, buttonText, true, action);
    }

    private View homeAction(
            int iconResource,
            String title,
            String description,
            String buttonText,
            boolean enabled,
            View.OnClickListener action
    ) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(12), dp(11), dp(12));
        row.setBackground(rounded(Color.WHITE, dp(18), color("#E0E5E0"), 1));
        liftCard(row, 4);

        row.addView(
                iconTile(iconResource, color("#E5F5ED"), 6),
                fixed(dp(44), dp(44))
        );

        LinearLayout text = vertical();
        text.addView(text(title, 15, color("#183A32"), Typeface.BOLD), matchWrap());
        TextView descriptionText = text(description, 11, color("#71847D"), Typeface.NORMAL);
        descriptionText.setMaxLines(2);
        text.addView(descriptionText, topMargin(matchWrap(), dp(2)));
        row.addView(text, leftMargin(weightWrap(1), dp(11)));

        Button button = secondaryButton(buttonText);
        button.setOnClickListener(action);
        button.setEnabled(enabled);
        // A disabled button is dimmed to 45% so it visibly differs from an active one.
        button.setAlpha(enabled ? 1f : 0.45f);
        row.addView(button, leftMargin(fixed(dp(88), dp(42)), dp(8)));
        return row;
    }

    private View homeEmptyHistory() {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(rounded(color("#F3F8F5"), dp(18), color("#DCE8E0"), 1));

        ImageView image = iconImage(R.drawable.ui_icon_history);
        row.addView(image, fixed(dp(48), dp(48)));

        LinearLayout text = vertical();
        text.addView(
                text("No saved " + flow.documentNoun + "s yet", 14, color("#183A32"), Typeface.BOLD),
                matchWrap()
        );
        text.addView(
                text("Your first " + flow.documentNoun + " will appear here.", 11, color("#71847D"), Typeface.NORMAL),
                topMargin(matchWrap(), dp(2))
        );
        row.addView(text, leftMargin(weightWrap(1), dp(10)));
        return row;
    }

    private void startNewBill() {
        BusinessFlow flow = currentBusinessFlow();

        // Clearing editingOrder switches titles and back navigation to the new-bill behaviour.
        editingOrder = null;
        resetQuantities();
        // The first step-one option becomes the default, so stepOneOptions must hold at least one
        // entry.
        selectedOrderType = flow.stepOneOptions[0];
        selectedPaymentMethod = flow.defaultPayment;
        draftCustomerName = "";
        draftCustomerPhone = "";
        draftNote = "";
        draftDiscount = "";
        // showNewBillStep sets and clamps billStep again, so this assignment only keeps the field
        // consistent before the call.
        billStep = 0;
        showNewBillStep(0);
    }

    private void showNewBillStep(int step) {
        activeScreen = "billing";
        // Clamps the step to 0–4, the five steps of the flow. The "/ 5" chip, the StepProgressView
        // total and the title array in billStepTitle all assume this same range.
        billStep = Math.max(0, Math.min(4, step));
        // Each step rebuilds the whole view tree, so every view reference from the previous step
        // is cleared first. Callbacks such as the order-type picker and the background fade check
        // these fields for null before using them.
        resetBillViewReferences();
        printerSpinner = null;
        printerAdapter = null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color("#0B241F"));

        billBackgroundView = new ImageView(this);
        int backgroundResource = billingBackgroundForStep(billStep);
        billBackgroundView.setImageResource(backgroundResource);
        // The tag keeps the resource id shown, so transitionBillingBackground can skip a fade when
        // the same image is chosen again.
        billBackgroundView.setTag(backgroundResource);
        billBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        billBackgroundView.setContentDescription(billingBackgroundDescription(billStep));
        root.addView(
                billBackgroundView,
                new FrameLayout.LayoutParams(-1, -1)
        );

        // The scrim fades from about 22% light at the top (56/255) to about 3% in the middle
        // (8/255) and about 17% dark at the bottom (44/255).
        View backgroundScrim = new View(this);
        backgroundScrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        Color.argb(56, 0xF8, 0xF5, 0xEE),
                        Color.argb(8, 0x08, 0x1F, 0x1A),
                        Color.argb(44, 0x05, 0x1A, 0x16)
                }
        ));
        // The scrim and the spacer below are decorative and are hidden from accessibility
        // services.
        backgroundScrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(
                backgroundScrim,
                new FrameLayout.LayoutParams(-1, -1)
        );

        LinearLayout page = vertical();
        ScrollView stepScroll = new ScrollView(this);
        // fillViewport stretches short step content to the full height of the scroll area.
        stepScroll.setFillViewport(true);
        stepScroll.setClipToPadding(false);
        LinearLayout layout = vertical();
        layout.setPadding(dp(16), dp(14), dp(16), dp(24));
        stepScroll.addView(layout, matchWrap());

        layout.addView(newBillFlowHeader(billStep), matchWrap());

        View headerSpacer = new View(this);
        headerSpacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Width -1 is MATCH_PARENT. The 56 dp gap separates the header card from the step content.
        layout.addView(headerSpacer, fixed(-1, dp(56)));

        if (billStep == 0) {
            layout.addView(orderTypeStep(), matchWrap());
        } else if (billStep == 1) {
            layout.addView(paymentStep(), matchWrap());
        } else if (billStep == 2) {
            layout.addView(customerStep(), matchWrap());
        } else if (billStep == 3) {
            layout.addView(menuSection(), matchWrap());
        } else {
            layout.addView(reviewStep(), matchWrap());
        }

        // Zero height with weight 1 lets the scroll area take the leftover space, so the footer
        // stays pinned below it.
        page.addView(stepScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        page.addView(newBillFlowFooter(billStep), matchWrap());
        root.addView(
                page,
                new FrameLayout.LayoutParams(-1, -1)
        );
        // The page is attached with setContentView and then asks for a new inset pass, so the
        // safe-area handling set here gets the window insets.
        applySafeArea(page);
        setContentView(root);
        page.requestApplyInsets();
        // Printers are looked up only on the review step. On every other step, printerSpinner and
        // printerAdapter stay null from the reset above.
        if (billStep == 4) {
            refreshPairedPrinters();
        }
        // Runs last, after the step's views have been created and their references assigned.
        updateOrderViews();
    }

    private void resetBillViewReferences() {
        billBackgroundView = null;
        orderNumberView = null;
        itemCountView = null;
        subtotalView = null;
        discountValueView = null;
        totalView = null;
        orderChoiceView = null;
        bottomTotalView = null;
        bottomMetaView = null;
        menuGrid = null;
        cartContainer = null;
        quickItemsContainer = null;
        customerNameEdit = null;
        phoneEdit = null;
        noteEdit = null;
        discountEdit = null;
        discountErrorView = null;
        printButton = null;
        menuQuantityBadges.clear();
        categoryButtons.clear();
        orderTypeButtons.clear();
        paymentButtons.clear();
    }

    private View newBillFlowHeader(int step) {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout header = vertical();
        header.setPadding(dp(12), dp(10), dp(12), dp(12));
        // Alpha 242 is about 95% opaque, so the header card mostly hides the background image
        // behind it.
        header.setBackground(rounded(Color.argb(242, 255, 253, 248), dp(20), Color.argb(190, 0xDD, 0xE4, 0xDC), 1));
        liftCard(header, 4);

        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);

        Button back = iconButton(R.drawable.ui_icon_back);
        back.setContentDescription("Back");
        back.setTextColor(color("#183A32"));
        back.setBackground(rounded(color("#EDF3EF"), dp(13), color("#D9E2DC"), 1));
        // Draft fields are captured before any navigation, because the EditTexts are discarded
        // when the next step is built.
        back.setOnClickListener(view -> {
            captureDraftFields();
            // While editing a saved order, back from any step returns to review, and back from
            // review asks whether to cancel the edit.
            if (editingOrder != null) {
                if (billStep == 4) {
                    confirmCancelEditing();
                } else {
                    showNewBillStep(4);
                }
                return;
            }
            // On a new bill, back from the first step asks before dropping the draft. Every other
            // step goes back one.
            if (billStep == 0) {
                confirmLeaveDraft();
                return;
            }
            showNewBillStep(billStep - 1);
        });
        top.addView(back, fixed(dp(44), dp(44)));

        LinearLayout titles = vertical();
        titles.addView(
                text(
                        editingOrder == null
                                ? "New " + flow.documentNoun
                                : "Edit " + editingOrder.orderNumber,
                        22,
                        color("#102B27"),
                        Typeface.BOLD
                ),
                matchWrap()
        );
        titles.addView(
                text(billStepTitle(step), 11, color("#71847D"), Typeface.NORMAL),
                topMargin(matchWrap(), dp(1))
        );
        top.addView(titles, leftMargin(weightWrap(1), dp(12)));
        // The chip shows a one-based step, for example step index 3 shows "4 / 5".
        top.addView(chip((step + 1) + " / 5", color("#E3F4EC"), color("#16835F")), wrapWrap());
        header.addView(top, matchWrap());

        StepProgressView progress = new StepProgressView(this, step, 5);
        header.addView(progress, topMargin(fixed(-1, dp(7)), dp(14)));
        return header;
    }

    private String billStepTitle(int step) {
        BusinessFlow flow = currentBusinessFlow();

        // When editing, the review step shows its own title whatever the flow.
        if (editingOrder != null && step == 4) {
            return "Choose what to update, then save your correction";
        }

        String customerDescription = flow.partyRequired
                ? "Add required " + flow.partyNoun + " details"
                : "Add " + flow.partyNoun + " details if useful";

        String[] titles = {
                flow.stepOneDescription,
                flow.paymentDescription,
                customerDescription,
                flow.itemStepTitle,
                "Review and complete the " + flow.documentNoun
        };
        // The index is clamped again so any step value still maps to one of the five titles.
        return titles[Math.max(0, Math.min(4, step))];
    }

    /**
     * Step 0 always follows the chosen order type, even in project mode. In project mode every
     * later step shares one background.
     */
    private int billingBackgroundForStep(int step) {
        if (step == 0) {
            return billingBackgroundForOrderType(selectedOrderType);
        }

        if ("project".equals(currentBusinessFlow().mode)) {
            return R.drawable.billing_project;
        }

        if (step == 1) {
            return billingBackgroundForPaymentMethod(selectedPaymentMethod);
        }

        if (step == 2) {
            return R.drawable.billing_customer;
        }

        if (step == 3) {
            return R.drawable.billing_items;
        }

        return R.drawable.billing_review;
    }

    /**
     * Checks run in order and the first match wins, so overlapping labels resolve by position. A
     * label with both "remote" and "client visit" gets the remote image, and one with both "dine"
     * and "takeaway" gets dine-in. "project", "visit", "service" and "booking" match only as the
     * whole label. A null label becomes "" and falls through to the generic image.
     */
    private int billingBackgroundForOrderType(String orderType) {
        String normalized = orderType == null
                ? ""
                : orderType.trim().toLowerCase(Locale.US);

        if (normalized.contains("milestone")) {
            return R.drawable.billing_order_milestone;
        }

        if (normalized.contains("retainer")) {
            return R.drawable.billing_order_retainer;
        }

        if (normalized.equals("project")) {
            return R.drawable.billing_order_project;
        }

        if (normalized.contains("dine")) {
            return R.drawable.billing_order_dine_in;
        }

        if (normalized.contains("salon")) {
            return R.drawable.billing_order_salon;
        }

        if (normalized.contains("remote")) {
            return R.drawable.billing_order_remote;
        }

        if (normalized.contains("home visit")
                || normalized.contains("client visit")
                || normalized.equals("visit")) {
            return R.drawable.billing_order_visit;
        }

        if (normalized.contains("delivery")) {
            return R.drawable.billing_order_delivery;
        }

        if (normalized.contains("pickup")
                || normalized.contains("takeaway")) {
            return R.drawable.billing_order_pickup;
        }

        if (normalized.contains("counter")
                || normalized.contains("walk-up")
                || normalized.contains("walk up")) {
            return R.drawable.billing_order_counter;
        }

        if (normalized.contains("at business")
                || normalized.equals("service")
                || normalized.equals("booking")) {
            return R.drawable.billing_order_at_business;
        }

        return R.drawable.billing_order_type;
    }

    /**
     * "upi" is tested before "card". Any other method, including null or an empty string, gets the
     * cash image.
     */
    private int billingBackgroundForPaymentMethod(String paymentMethod) {
        String normalized = paymentMethod == null
                ? ""
                : paymentMethod.trim().toLowerCase(Locale.US);

        if (normalized.contains("upi")) {
            return R.drawable.billing_payment_upi;
        }

        if (normalized.contains("card")) {
            return R.drawable.billing_payment_card;
        }

        return R.drawable.billing_payment_cash;
    }

    private void transitionBillingOrderBackground(String orderType) {
        transitionBillingBackground(
                billingBackgroundForOrderType(orderType),
                "Background representing " + orderType + "."
        );
    }

    private void transitionBillingPaymentBackground(String paymentMethod) {
        transitionBillingBackground(
                billingBackgroundForPaymentMethod(paymentMethod),
                "Background representing " + paymentMethod + " payment."
        );
    }

    private void transitionBillingBackground(
            int drawableResource,
            String description
    ) {
        ImageView background = billBackgroundView;
        if (background == null) {
            return;
        }

        // Choosing an option that maps to the image already shown does nothing, so there is no
        // flicker.
        Object currentTag = background.getTag();
        if (currentTag instanceof Integer
                && ((Integer) currentTag) == drawableResource) {
            return;
        }

        // Cancels any running fade so quick repeated taps restart from the current alpha instead
        // of stacking animations.
        background.animate().cancel();
        background
                .animate()
                .alpha(0.18f)
                .setDuration(110)
                .withEndAction(() -> {
                    // Reads the field again instead of the captured view. If the references were
                    // cleared during the 110 ms fade-out, the swap and fade-in are skipped.
                    if (billBackgroundView == null) {
                        return;
                    }

                    billBackgroundView.setImageResource(drawableResource);
                    billBackgroundView.setTag(drawableResource);
                    billBackgroundView.setContentDescription(description);
                    billBackgroundView
                            .animate()
                            .alpha(1f)
                            .setDuration(190)
                            .start();
                })
                .start();
    }

    private String billingBackgroundDescription(int step) {
        BusinessFlow flow = currentBusinessFlow();

        if (step == 0) {
            return "Visual context for choosing "
                    + flow.stepOneLabel.toLowerCase(Locale.US)
                    + ".";
        }

        if (step == 1) {
            return "Visual context for choosing "
                    + flow.paymentLabel.toLowerCase(Locale.US)
                    + ".";
        }

        if (step == 2) {
            return "Visual context for entering "
                    + flow.partyNoun
                    + " details.";
        }

        if (step == 3) {
            return "Visual context for adding "
                    + flow.itemPlural
                    + ".";
        }

        return "Visual context for reviewing the "
                + flow.documentNoun
                + ".";
    }

    private View orderTypeStep() {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout section = elevatedSection();
        section.addView(stepEyebrow(flow.stepOneEyebrow), matchWrap());
        section.addView(text(flow.stepOneTitle, 27, color("#102B27"), Typeface.BOLD), topMargin(matchWrap(), dp(7)));
        section.addView(
                paragraph(
                        flow.stepOneDescription
                                + " You can change it before completing the "
                                + flow.documentNoun + "."
                ),
                topMargin(matchWrap(), dp(8))
        );

        View typePicker = segmentedControl(
                flow.stepOneLabel,
                flow.stepOneOptions,
                selectedOrderType,
                orderTypeButtons,
                value -> {
                    // The picker callback stores the choice, restyles the segments, updates the
                    // confirmation text when that view exists, and fades in the matching
                    // background.
                    selectedOrderType = value;
                    updateSegmentStyles(orderTypeButtons, selectedOrderType);
                    if (orderChoiceView != null) {
                        orderChoiceView.setText("Selected: " + selectedOrderType);
                    }
                    transitionBillingOrderBackground(selectedOrderType);
                }
        );
        section.addView(typePicker, topMargin(matchWrap(), dp(22)));

        View confirmation = choiceConfirmation("Selected", selectedOrderType);
        section.addView(confirmation, topMargin(matchWrap(), dp(18)));
        return section;
    }

    private View paymentStep() {
        BusinessFlow flow = currentBusinessFlow();

        LinearLayout section = elevatedSection();
        section.addView(stepEyebrow("STEP 2 · PAYMENT"), matchWrap());
        section.addView(text(flow.paymentTitle, 27, color("#102B27"), Typeface.BOLD), topMargin(matchWrap(), dp(7)));
        section.addView(
                paragraph(flow.paymentDescription),
                topMargin(matchWrap(), dp(8))
        );

        View paymentPicker = segmentedControl(
                flow.paymentLabel,
                flow.paymentOptions,
                selectedPaymentMethod,
                paymentButtons,
                value -> {
                    // Same update as the order-type picker. Only the background changes with the
                    // payment method.
                    selectedPaymentMethod = value;
                    updateSegmentStyles(paymentButtons, selectedPaymentMethod);
                    transitionBillingPaymentBackground(selectedPaymentMethod);
                }
        );
        section.addView(paymentPicker, topMargin(matchWrap(), dp(22)));
        return section;
    }

}
