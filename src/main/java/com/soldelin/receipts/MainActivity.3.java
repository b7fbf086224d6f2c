package com.soldelin.receipts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {

    private AppStore store;
    private BusinessProfile profile;
    private final List<MenuItem> menuItems = new ArrayList<>();
    private ArrayAdapter<String> printerAdapter;
    private Spinner printerSpinner;
    private EditText setupBusinessNameEdit;
    private EditText setupSubtitleEdit;
    private EditText setupPhoneEdit;
    private EditText setupAddressEdit;
    private EditText setupFooterEdit;
    private TextView setupBusinessNameErrorView;
    private TextView setupCustomBusinessTypeErrorView;
    private EditText setupFirstItemNameEdit;
    private EditText setupFirstItemPriceEdit;
    private EditText setupFirstItemCategoryEdit;
    private TextView setupFirstItemNameErrorView;
    private TextView setupFirstItemPriceErrorView;
    private MenuItem setupFirstCatalogItem;
    private String setupFirstItemNameDraft = "";
    private String setupFirstItemPriceDraft = "";
    private String setupFirstItemCategoryDraft = "";
    private Spinner setupBusinessTypeSpinner;
    private BusinessProfile setupProfile;
    private boolean onboardingReplay;
    private String activeScreen = "splash";

    private View onboardingContact() {
        BusinessFlow flow = BusinessFlow.forProfile(setupProfile);
        LinearLayout sheet = onboardingSheet();
        sheet.addView(stepEyebrow("HELP CUSTOMERS RETURN"), matchWrap());
        sheet.addView(text("Where can people find you?", 27, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(7)));
        sheet.addView(paragraph("Both are optional. Add only what helps customers reach you."),
                topMargin(matchWrap(), dp(8)));

        setupPhoneEdit = input("Business phone", InputType.TYPE_CLASS_PHONE);
        setupPhoneEdit.setText(setupProfile.phone);
        sheet.addView(fieldBlock("PHONE  ·  OPTIONAL", setupPhoneEdit),
                topMargin(matchWrap(), dp(22)));

        setupAddressEdit = input("Shop, street, area", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupAddressEdit.setSingleLine(false);
        setupAddressEdit.setMinLines(3);
        setupAddressEdit.setGravity(Gravity.TOP);
        setupAddressEdit.setPadding(dp(15), dp(13), dp(15), dp(13));
        setupAddressEdit.setText(setupProfile.address);
        sheet.addView(fieldBlock("ADDRESS  ·  OPTIONAL", setupAddressEdit),
                topMargin(matchWrap(), dp(14)));

        // The preview receives only the phone and address inputs of this step. Every other source
        // is passed as null.
        sheet.addView(onboardingReceiptPreview(flow, null, null, setupPhoneEdit,
                setupAddressEdit, null, null, null), topMargin(matchWrap(), dp(16)));
        return sheet;
    }

    private View onboardingReceiptStyle() {
        BusinessFlow flow = BusinessFlow.forProfile(setupProfile);
        LinearLayout sheet = onboardingSheet();
        sheet.addView(stepEyebrow("A FRIENDLY SIGN-OFF"), matchWrap());
        sheet.addView(text("How should every " + flow.documentNoun + " end?", 27,
                color("#102B27"), Typeface.BOLD), topMargin(matchWrap(), dp(7)));
        sheet.addView(paragraph("A warm closing makes a tiny receipt feel like part of your brand."),
                topMargin(matchWrap(), dp(8)));

        setupFooterEdit = input("Thank you. Visit again!", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupFooterEdit.setText(setupProfile.footer);
        sheet.addView(fieldBlock("RECEIPT MESSAGE", setupFooterEdit),
                topMargin(matchWrap(), dp(22)));

        // Only the footer input is passed, so the preview reflects just this step's field.
        sheet.addView(onboardingReceiptPreview(flow, null, null, null, null,
                setupFooterEdit, null, null), topMargin(matchWrap(), dp(16)));
        return sheet;
    }

    /**
     * Builds every profile field on one card. It reassigns the same phone, address and footer
     * fields used by the contact and sign-off steps, so only the most recently built screen's
     * inputs are read.
     */
    private View onboardingBusinessForm() {
        LinearLayout card = surfaceSection();
        card.addView(text("Business profile", 21, color("#111C1A"), Typeface.BOLD),
                matchWrap());
        card.addView(paragraph("These details print on every receipt and can be changed later in Settings."),
                topMargin(matchWrap(), dp(8)));

        setupBusinessTypeSpinner = new Spinner(this);
        // The options are built around the current type, so the selection below can land on it,
        // including a type the user created.
        String[] businessTypeOptions = businessTypeOptionsFor(setupProfile.businessType);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, businessTypeOptions);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupBusinessTypeSpinner.setAdapter(typeAdapter);
        setupBusinessTypeSpinner.setSelection(indexOfBusinessType(businessTypeOptions,
                setupProfile.businessType));
        card.addView(label("Business type"), topMargin(matchWrap(), dp(14)));
        card.addView(setupBusinessTypeSpinner, matchWrap());

        setupBusinessNameEdit = input("Business name", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        setupBusinessNameEdit.setText(setupProfile.businessName);
        card.addView(setupBusinessNameEdit, topMargin(matchWrap(), dp(10)));

        setupSubtitleEdit = input("Short tagline (optional)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupSubtitleEdit.setText(setupProfile.subtitle);
        card.addView(setupSubtitleEdit, topMargin(matchWrap(), dp(8)));

        setupPhoneEdit = input("Phone number (optional)", InputType.TYPE_CLASS_PHONE);
        setupPhoneEdit.setText(setupProfile.phone);
        card.addView(setupPhoneEdit, topMargin(matchWrap(), dp(8)));

        setupAddressEdit = input("Business address (optional)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupAddressEdit.setSingleLine(false);
        setupAddressEdit.setMinLines(2);
        setupAddressEdit.setGravity(Gravity.TOP);
        setupAddressEdit.setText(setupProfile.address);
        card.addView(setupAddressEdit, topMargin(matchWrap(), dp(8)));

        setupFooterEdit = input("Closing message (optional)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupFooterEdit.setText(setupProfile.footer);
        card.addView(setupFooterEdit, topMargin(matchWrap(), dp(8)));
        return card;
    }


    private View onboardingCatalog() {
        BusinessFlow flow = BusinessFlow.forProfile(setupProfile);
        LinearLayout sheet = onboardingSheet();
        // A replay leaves the catalog alone. The step only lists current items, and the step 5
        // capture is skipped for replays.
        if (onboardingReplay) {
            sheet.addView(stepEyebrow("YOUR CATALOG"), matchWrap());
            sheet.addView(text("Your saved items", 27, color("#102B27"), Typeface.BOLD),
                    matchWrap());
            sheet.addView(paragraph("Your current items stay unchanged. You can add or edit them from Settings."),
                    topMargin(matchWrap(), dp(8)));
            // The loop runs over a copy, so changes to menuItems while rows are built cannot
            // disturb the iteration.
            for (MenuItem item : new ArrayList<>(menuItems)) {
                sheet.addView(compactItemRow(item.name, item.category,
                        ReceiptFormatter.money(item.price), null),
                        topMargin(matchWrap(), dp(10)));
            }
            return sheet;
        }

        // Locale.US keeps the uppercase labels the same whatever the device language is.
        sheet.addView(stepEyebrow("YOUR FIRST " + flow.itemSingular.toUpperCase(Locale.US)),
                matchWrap());
        sheet.addView(text("Add a " + flow.itemSingular + " you bill for", 27,
                color("#102B27"), Typeface.BOLD), topMargin(matchWrap(), dp(7)));
        sheet.addView(paragraph("Start with one common " + flow.itemSingular
                + ". You can build the rest of your catalog whenever you’re ready."),
                topMargin(matchWrap(), dp(8)));

        setupFirstItemNameEdit = input("project".equals(flow.mode)
                        ? "e.g. Product design milestone"
                        : "appointment".equals(flow.mode) ? "e.g. Haircut" : "e.g. Masala tea",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A first item that already passed validation wins over raw drafts. Returning to this step
        // then shows the accepted values.
        if (setupFirstCatalogItem != null) {
            setupFirstItemNameEdit.setText(setupFirstCatalogItem.name);
        } else {
            setupFirstItemNameEdit.setText(setupFirstItemNameDraft);
        }
        sheet.addView(fieldBlock(flow.itemSingular.toUpperCase(Locale.US) + " NAME",
                setupFirstItemNameEdit), topMargin(matchWrap(), dp(18)));
        setupFirstItemNameErrorView = text("Enter the " + flow.itemSingular
                + " name people will recognise.", 11, color("#B3261E"), Typeface.BOLD);
        setupFirstItemNameErrorView.setVisibility(View.GONE);
        sheet.addView(setupFirstItemNameErrorView, topMargin(matchWrap(), dp(5)));
        clearValidationErrorWhenValid(setupFirstItemNameEdit,
                setupFirstItemNameErrorView, false);

        // Number input with no decimal flag means whole rupees only, matching the int price on
        // MenuItem.
        setupFirstItemPriceEdit = input("Price in rupees", InputType.TYPE_CLASS_NUMBER);
        if (setupFirstCatalogItem != null) {
            setupFirstItemPriceEdit.setText(String.valueOf(setupFirstCatalogItem.price));
        } else {
            setupFirstItemPriceEdit.setText(setupFirstItemPriceDraft);
        }
        sheet.addView(fieldBlock("PRICE", setupFirstItemPriceEdit),
                topMargin(matchWrap(), dp(13)));
        setupFirstItemPriceErrorView = text("Enter a price greater than Rs 0.", 11,
                color("#B3261E"), Typeface.BOLD);
        setupFirstItemPriceErrorView.setVisibility(View.GONE);
        sheet.addView(setupFirstItemPriceErrorView, topMargin(matchWrap(), dp(5)));
        clearValidationErrorWhenValid(setupFirstItemPriceEdit,
                setupFirstItemPriceErrorView, true);

        setupFirstItemCategoryEdit = input("project".equals(flow.mode)
                        ? "e.g. Development, Design, Support"
                        : "e.g. Drinks, Meals, Services",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (setupFirstCatalogItem != null) {
            setupFirstItemCategoryEdit.setText(setupFirstCatalogItem.category);
        } else {
            setupFirstItemCategoryEdit.setText(setupFirstItemCategoryDraft);
        }
        sheet.addView(fieldBlock("CATEGORY  ·  OPTIONAL", setupFirstItemCategoryEdit),
                topMargin(matchWrap(), dp(13)));
        sheet.addView(paragraph("Leave category empty and we’ll use General."),
                topMargin(matchWrap(), dp(6)));

        // The preview receives only the name and price inputs of this step. Every other source is
        // passed as null.
        sheet.addView(onboardingReceiptPreview(flow, null, null, null, null,
                null, setupFirstItemNameEdit, setupFirstItemPriceEdit),
                topMargin(matchWrap(), dp(16)));
        return sheet;
    }

    private View onboardingPrinter() {
        LinearLayout sheet = onboardingSheet();
        sheet.addView(stepEyebrow("OPTIONAL LAST STEP"), matchWrap());
        sheet.addView(text("Connect a printer—now or later", 27, color("#102B27"), Typeface.BOLD),
                matchWrap());
        sheet.addView(paragraph("Digital receipts work without a printer. If you have one nearby, pair it and print a quick test receipt."),
                topMargin(matchWrap(), dp(8)));
        sheet.addView(printerControls(), topMargin(matchWrap(), dp(20)));
        sheet.addView(helpNote("No printer nearby? Skip this step. You can connect one later from Settings."),
                topMargin(matchWrap(), dp(16)));
        return sheet;
    }

    private View onboardingFooter(int step) {
        LinearLayout footer = horizontal();
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(4), dp(12), dp(4), dp(16));
        footer.setBackground(rounded(Color.argb(246, 248, 245, 238), dp(22),
                Color.argb(80, 255, 255, 255), 1));

        // Step 0 has no earlier step, so its button leaves onboarding instead of going back.
        Button back = secondaryButton(step == 0 ? "Exit" : "Back");
        back.setOnClickListener(view -> {
            if (step == 0) {
                // A replay was opened from Settings, so it returns there and clears the replay
                // flag. First-run onboarding returns to the splash screen.
                if (onboardingReplay) {
                    onboardingReplay = false;
                    showSettingsScreen();
                } else {
                    showSplashScreen();
                }
                return;
            }
            // The current step's text is kept before leaving, so going forward again shows it
            // unchanged.
            captureOnboardingDraft(step);
            showOnboardingScreen(step - 1);
        });
        footer.addView(back, weightWrap(1));

        // The final label reflects whether printing is possible when the footer is built.
        // Finishing is allowed either way.
        String actionText = step == 0
                ? "Let’s begin  →"
                : step == 6
                ? (canPrintNow() ? "Open my counter  →" : "Skip printer & finish  →")
                : "Continue  →";
        Button continueButton = primaryButton(actionText);
        continueButton.setOnClickListener(view -> advanceOnboarding(step));
        footer.addView(continueButton, leftMargin(weightWrap(1.45f), dp(10)));
        return footer;
    }

    /**
     * Validation runs first, so an invalid step stays on screen. Steps 0 to 5 move forward one at
     * a time. Step 6, the printer step, is the last one and commits everything to the store.
     */
    private void advanceOnboarding(int step) {
        if (!captureSetupStep(step)) {
            return;
        }
        if (step < 6) {
            showOnboardingScreen(step + 1);
            return;
        }
        // A replay never writes the catalog, so existing items survive. setupFirstCatalogItem is
        // only set by a valid step 5, so a null value saves nothing.
        if (!onboardingReplay && setupFirstCatalogItem != null) {
            List<MenuItem> firstItems = new ArrayList<>();
            firstItems.add(setupFirstCatalogItem);
            store.saveCatalog(firstItems);
        }
        store.saveProfile(setupProfile);
        store.setOnboarded(true);
        profile = setupProfile.copy();
        onboardingReplay = false;
        // The catalog is reloaded after saving, so menuItems reflects what step 5 may have just
        // written before the home screen reads it.
        loadCatalog();
        showHomeScreen();
    }

    /**
     * Returns false to keep the user on the current step. Steps 0 and 6 have nothing to validate
     * and always pass. Back uses captureOnboardingDraft, which skips this validation.
     */
    private boolean captureSetupStep(int step) {
        if (step == 1) {
            // Step 1 reads the type already stored on setupProfile, not a widget. A null, blank or
            // "Create your own" value counts as not chosen.
            String businessType = setupProfile.businessType == null
                    ? "" : setupProfile.businessType.trim();
            boolean missingCustomType = businessType.isEmpty()
                    || "Create your own".equals(businessType);
            // The error view may not exist on the current layout, so it is null-checked, but the
            // result still blocks progress.
            if (setupCustomBusinessTypeErrorView != null) {
                setupCustomBusinessTypeErrorView.setVisibility(
                        missingCustomType ? View.VISIBLE : View.GONE);
            }
            return !missingCustomType;
        } else if (step == 2) {
            String name = setupBusinessNameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                if (setupBusinessNameErrorView != null) {
                    setupBusinessNameErrorView.setVisibility(View.VISIBLE);
                }
                setupBusinessNameEdit.requestFocus();
                return false;
            }
            if (setupBusinessNameErrorView != null) {
                setupBusinessNameErrorView.setVisibility(View.GONE);
            }
            setupProfile.businessName = name;
            setupProfile.subtitle = setupSubtitleEdit.getText().toString().trim();
        } else if (step == 3) {
            setupProfile.phone = setupPhoneEdit.getText().toString().trim();
            setupProfile.address = setupAddressEdit.getText().toString().trim();
        } else if (step == 4) {
            setupProfile.footer = setupFooterEdit.getText().toString().trim();
            // An empty closing message falls back to this default. The default applies only on
            // Continue; Back keeps the empty text.
            if (setupProfile.footer.isEmpty()) {
                setupProfile.footer = "Thank you. Visit again!";
            }
        } else if (step == 5 && !onboardingReplay) {
            String itemName = setupFirstItemNameEdit.getText().toString().trim();
            String category = setupFirstItemCategoryEdit.getText().toString().trim();
            // Drafts are stored before validation. Reopening the step after an error, or after
            // going back, shows exactly what was typed.
            setupFirstItemNameDraft = itemName;
            setupFirstItemPriceDraft = setupFirstItemPriceEdit.getText()
                    .toString().trim();
            setupFirstItemCategoryDraft = category;
            int price = parseAmount(setupFirstItemPriceEdit);
            boolean missingName = itemName.isEmpty();
            // Zero, empty and unparseable prices are treated alike. All of them fail the
            // greater-than-zero rule shown in the price error.
            boolean invalidPrice = price <= 0;
            setupFirstItemNameErrorView.setVisibility(
                    missingName ? View.VISIBLE : View.GONE);
            setupFirstItemPriceErrorView.setVisibility(
                    invalidPrice ? View.VISIBLE : View.GONE);
            // Focus goes to the first failing field, the name before the price.
            if (missingName || invalidPrice) {
                if (missingName) {
                    setupFirstItemNameEdit.requestFocus();
                } else {
                    setupFirstItemPriceEdit.requestFocus();
                }
                return false;
            }
            // An empty category becomes "General", matching the hint on the catalog screen.
            setupFirstCatalogItem = new MenuItem(category.isEmpty() ? "General" : category,
                    itemName, "", price);
        }
        return true;
    }

    /**
     * Back saves what was typed without validating or applying defaults. Each branch checks that
     * its edit field exists, because the user may leave a step whose fields were never built.
     */
    private void captureOnboardingDraft(int step) {
        if (step == 2 && setupBusinessNameEdit != null) {
            setupProfile.businessName = setupBusinessNameEdit.getText().toString().trim();
            setupProfile.subtitle = setupSubtitleEdit.getText().toString().trim();
        } else if (step == 3 && setupPhoneEdit != null) {
            setupProfile.phone = setupPhoneEdit.getText().toString().trim();
            setupProfile.address = setupAddressEdit.getText().toString().trim();
        } else if (step == 4 && setupFooterEdit != null) {
            setupProfile.footer = setupFooterEdit.getText().toString().trim();
        } else if (step == 5 && !onboardingReplay && setupFirstItemNameEdit != null) {
            setupFirstItemNameDraft = setupFirstItemNameEdit.getText().toString().trim();
            setupFirstItemPriceDraft = setupFirstItemPriceEdit.getText()
                    .toString().trim();
            setupFirstItemCategoryDraft = setupFirstItemCategoryEdit.getText()
                    .toString().trim();
        }
    }

    /**
     * Reads the single-form business profile built by onboardingBusinessForm. It relies on that
     * screen being the one that last assigned the shared setup edit fields.
     */
    private boolean captureSetupProfile() {
        String businessName = setupBusinessNameEdit.getText().toString().trim();
        if (businessName.isEmpty()) {
            Toast.makeText(this, "Enter business name.", Toast.LENGTH_SHORT).show();
            return false;
        }
        setupProfile.businessType = setupBusinessTypeSpinner.getSelectedItem().toString();
        setupProfile.businessIcon = businessIconKeyForType(setupProfile.businessType);
        // The billing mode is derived only for preset types. A custom type keeps whatever
        // billingMode setupProfile already had.
        if (isPresetBusinessType(setupProfile.businessType)) {
            setupProfile.billingMode = BusinessFlow.modeForType(setupProfile.businessType,
                    setupProfile.businessIcon);
        }
        setupProfile.businessName = businessName;
        setupProfile.subtitle = setupSubtitleEdit.getText().toString().trim();
        setupProfile.phone = setupPhoneEdit.getText().toString().trim();
        setupProfile.address = setupAddressEdit.getText().toString().trim();
        setupProfile.footer = setupFooterEdit.getText().toString().trim();
        // This fallback footer is separate from the one used in captureSetupStep step 4.
        if (setupProfile.footer.isEmpty()) {
            setupProfile.footer = "Thank you. Visit again.";
        }
        return true;
    }

    private void showBillingScreen() {
        startNewBill();
    }

    private void showHomeScreen() {
        BusinessFlow flow = currentBusinessFlow();
        activeScreen = "home";
        // Home has no printer picker. Clearing these references stops later code from updating the
        // spinner of a screen that is no longer shown.
        printerSpinner = null;
        printerAdapter = null;

        List<CompletedOrder> orders = store.loadCompletedOrders();
        List<CompletedOrder> todayOrders = todayOrders(orders);

        LinearLayout screen = vertical();
        screen.setBackgroundColor(color("#F8F5EE"));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);

        LinearLayout panel = vertical();
        panel.setPadding(dp(16), dp(14), dp(16), dp(28));

        panel.addView(homeHeader(), matchWrap());

        panel.addView(newBillHero(), topMargin(matchWrap(), dp(16)));

        panel.addView(todaySnapshot(todayOrders), topMargin(matchWrap(), dp(20)));

        panel.addView(sectionHeadingWithIcon(
                "project".equals(flow.mode) ? "Business tools" : "Counter tools",
                "Review bills, check today’s totals, or manage printing.",
                R.drawable.ui_icon_tools), topMargin(matchWrap(), dp(22)));

        panel.addView(homeAction(R.drawable.ui_icon_history,
                        "Previous " + flow.documentNoun + "s", historySubtitle(orders),
                        "View", !orders.isEmpty(),
                        v -> showOrderHistoryScreen()),
                topMargin(matchWrap(), dp(12)));
        // The printer state is read once, when the screen is built. The button label and the click
        // action both use this value until home is rebuilt.
        boolean printerReady = canPrintNow();
        panel.addView(homeAction(R.drawable.ui_icon_summary, "Today’s summary",
                        summarySubtitle(todayOrders), printerReady ? "Print" : "View",
                        !todayOrders.isEmpty(), v -> {
                            if (printerReady) {
                                printDailySummary();
                            } else {
                                showDailySummaryPreview();
                            }
                        }),
                topMargin(matchWrap(), dp(10)));
        panel.addView(homeAction(R.drawable.ui_icon_printer, "Thermal printer",
                        homePrinterSubtitle(), "Manage",
                        v -> showPrinterSettingsScreen()),
                topMargin(matchWrap(), dp(10)));

        panel.addView(sectionHeadingWithIcon("Recent activity", "Your latest saved "
                + flow.documentNoun + "s.", R.drawable.ui_icon_history),
                topMargin(matchWrap(), dp(24)));

        if (orders.isEmpty()) {
            panel.addView(homeEmptyHistory(), topMargin(matchWrap(), dp(12)));
        } else {
            // Only the first three orders, in the order loadCompletedOrders returns them, appear
            // here. The full list is under Previous history.
            int visibleCount = Math.min(3, orders.size());
            for (int index = 0; index < visibleCount; index++) {
                CompletedOrder order = orders.get(index);
                panel.addView(historyRow(order, v -> showCompletedOrderPreview(order)),
                        topMargin(matchWrap(), dp(9)));
            }
        }

        scroll.addView(panel, matchWrap());
        screen.addView(scroll, matchWrap());
        setSafeContentView(screen);
    }

}
