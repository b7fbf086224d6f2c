package com.soldelin.receipts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Index-aligned with BUSINESS_TYPE_ICON_KEYS: the icon key for BUSINESS_TYPES[i] is
     * BUSINESS_TYPE_ICON_KEYS[i]. Adding, removing or reordering an entry here needs the same
     * change there, and a matching branch in businessTypeDescription.
     */
    private static final String[] BUSINESS_TYPES = new String[] {
            "Restaurant",
            "Cafe",
            "Retail",
            "Grocery",
            "Bakery",
            "Salon",
            "Services",
            "Pharmacy",
            "Food Truck",
            "Boutique",
            "Electronics",
            "Home Business"
    };
    /**
     * Each key here must also appear in businessIconResourceForKey. Any unmatched key falls back
     * to the restaurant drawable.
     */
    private static final String[] BUSINESS_TYPE_ICON_KEYS = new String[] {
            "restaurant",
            "cafe",
            "retail",
            "grocery",
            "bakery",
            "salon",
            "services",
            "pharmacy",
            "food_truck",
            "boutique",
            "electronics",
            "home_business"
    };
    private BusinessProfile profile;
    /**
     * Setup state that the business type cards write to. Every card click sets businessType,
     * businessIcon and billingMode together.
     */
    private BusinessProfile setupProfile;
    private boolean catalogOpenedFromBill;
    /**
     * Insertion-ordered so that restyling walks the buttons in the order they were added.
     */
    private final Map<String, Button> categoryButtons = new LinkedHashMap<>();
    private final Map<String, View> setupBusinessTypeCards = new LinkedHashMap<>();
    private GridLayout setupBusinessTypeGrid;
    private TextView setupBusinessTypeEmptyView;
    private TextView setupCustomBusinessTypeErrorView;
    /**
     * Compared with equals against the categoryButtons keys, so it has to match one key exactly
     * for any button to show as active.
     */
    private String selectedCategory = "All";

    /**
     * Exactly one button is active: the one whose key equals selected. With a null or unknown
     * selected, every button is styled inactive. Active buttons get no stroke (width 0) and
     * inactive ones a 1-unit border.
     */
    private void updateSegmentStyles(Map<String, Button> buttons, String selected) {
        for (Map.Entry<String, Button> entry : buttons.entrySet()) {
            boolean active = entry.getKey().equals(selected);
            Button button = entry.getValue();
            button.setSelected(active);
            button.setActivated(active);
            button.setContentDescription(entry.getKey() + (active ? ", selected" : ", not selected"));
            button.setTextColor(active ? Color.WHITE : color("#31413C"));
            button.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            button.setBackground(rounded(color(active ? "#173F57" : "#F0F4F1"), dp(13), active ? Color.TRANSPARENT : color("#D9E2DC"), active ? 0 : 1));
        }
    }

    private void updateCategoryStyles() {
        for (Map.Entry<String, Button> entry : categoryButtons.entrySet()) {
            boolean active = entry.getKey().equals(selectedCategory);
            Button button = entry.getValue();
            button.setSelected(active);
            button.setActivated(active);
            button.setContentDescription("Category " + entry.getKey() + (active ? ", selected" : ", not selected"));
            button.setTextColor(active ? Color.WHITE : color("#31413C"));
            button.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            button.setBackground(rounded(active ? color("#16835F") : Color.WHITE, dp(13), active ? Color.TRANSPARENT : color("#D9E2DC"), active ? 0 : 1));
        }
    }

    /**
     * Replaces the whole activity content through setSafeContentView and returns the inner column
     * for callers to fill. The top bar sits inside the scroll view, so it scrolls away with the
     * content.
     */
    private LinearLayout screenWithTopBar(String title, String subtitle, String action, View.OnClickListener actionListener) {
        LinearLayout root = vertical();
        root.setBackgroundColor(color("#F8F5EE"));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = vertical();
        content.setPadding(dp(16), dp(14), dp(16), dp(24));
        scroll.addView(content, matchWrap());

        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), dp(17), dp(18), dp(17));
        top.setBackground(gradient(color("#123B32"), color("#0B241F"), dp(20)));
        liftCard(top, 8);
        LinearLayout titles = vertical();
        titles.addView(text(title, 22, Color.WHITE, Typeface.BOLD), matchWrap());
        TextView subtitleView = text(subtitle, 12, color("#D8EEE5"), Typeface.NORMAL);
        subtitleView.setMaxLines(2);
        titles.addView(subtitleView, topMargin(matchWrap(), dp(3)));
        top.addView(titles, weightWrap(1));
        Button actionButton = darkButton(action);
        // Icons are attached only for the exact labels "Back" and "Done". Any other label shows
        // text alone.
        if ("Back".equals(action)) {
            setButtonIcon(actionButton, R.drawable.ui_icon_back, 18);
        } else if ("Done".equals(action)) {
            setButtonIcon(actionButton, R.drawable.ui_icon_close, 17);
        }
        actionButton.setOnClickListener(actionListener);
        top.addView(actionButton, leftMargin(fixed(dp(92), dp(42)), dp(12)));
        content.addView(top, matchWrap());
        root.addView(scroll, matchWrap());
        setSafeContentView(root);
        return content;
    }

    private View settingsAction(int iconRes, String title, String subtitle, View.OnClickListener listener) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(13), dp(13), dp(13));
        row.setBackground(rounded(Color.WHITE, dp(18), color("#E0E5E0"), 1));
        liftCard(row, 4);
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(title + ". " + subtitle);
        row.setOnClickListener(listener);

        row.addView(iconTile(iconRes, color("#E4F4EC"), 6), fixed(dp(46), dp(46)));

        LinearLayout labels = vertical();
        labels.addView(text(title, 16, color("#111C1A"), Typeface.BOLD), matchWrap());
        TextView subtitleView = text(subtitle, 12, color("#5F6E68"), Typeface.NORMAL);
        subtitleView.setMaxLines(2);
        labels.addView(subtitleView, topMargin(matchWrap(), dp(3)));
        row.addView(labels, leftMargin(weightWrap(1), dp(12)));

        // The back icon turned 180 degrees serves as a forward chevron.
        ImageView chevron = iconImage(R.drawable.ui_icon_back);
        chevron.setRotation(180);
        row.addView(chevron, fixed(dp(28), dp(42)));
        return row;
    }

    /**
     * The whole row becomes clickable only when a delete listener is given, and any tap on it
     * calls that listener. A null listener leaves the row inert.
     */
    private View compactItemRow(String name, String category, String price, View.OnClickListener deleteListener) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(11), dp(13), dp(11));
        row.setBackground(rounded(color("#F8FBF9"), dp(15), color("#DCE6DF"), 1));
        if (deleteListener != null) {
            row.setClickable(true);
            row.setOnClickListener(deleteListener);
        }

        LinearLayout text = vertical();
        TextView nameView = text(name, 14, color("#111C1A"), Typeface.BOLD);
        nameView.setMaxLines(2);
        text.addView(nameView, matchWrap());
        TextView categoryView = text(category, 12, color("#5F6E68"), Typeface.NORMAL);
        categoryView.setMaxLines(1);
        text.addView(categoryView, topMargin(matchWrap(), dp(2)));
        row.addView(text, weightWrap(1));

        TextView priceView = text(price, 14, color("#0F6B57"), Typeface.BOLD);
        priceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(priceView, leftMargin(fixed(dp(78), dp(40)), dp(8)));
        return row;
    }

    private View featureRow(String mark, String label) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView markView = chip(mark, color("#E1F3EA"), color("#0F6B57"));
        markView.setGravity(Gravity.CENTER);
        row.addView(markView, fixed(dp(34), dp(34)));
        row.addView(text(label, 14, color("#31413C"), Typeface.BOLD), leftMargin(weightWrap(1), dp(10)));
        return row;
    }

    private TextView paragraph(String value) {
        TextView view = text(value, 14, color("#5F6E68"), Typeface.NORMAL);
        view.setLineSpacing(dp(2), 1.0f);
        return view;
    }

    private View sectionTitleRow(String title, View trailingView) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(title, 17, color("#111C1A"), Typeface.BOLD), weightWrap(1));
        if (trailingView != null) {
            row.addView(trailingView, leftMargin(wrapWrap(), dp(8)));
        }
        return row;
    }

    private Button catalogShortcutButton() {
        Button button = secondaryButton("Manage catalog");
        button.setContentDescription("Manage catalog items, then return to this bill");
        // Draft fields are captured before the catalog screen replaces this one, so unsaved bill
        // input survives the switch. The flag is set first so the catalog screen knows to return
        // to the bill.
        button.setOnClickListener(view -> {
            captureDraftFields();
            catalogOpenedFromBill = true;
            showCatalogSettingsScreen();
        });
        return button;
    }

    private Button resetButton() {
        Button button = secondaryButton("Clear");
        button.setTextColor(color("#A33B2F"));
        button.setOnClickListener(view -> requestResetOrder());
        return button;
    }

    private TextView summaryText(String label, String amount) {
        TextView view = text(summaryLine(label, amount), 14, color("#31413C"), Typeface.NORMAL);
        view.setGravity(Gravity.END);
        return view;
    }

    /**
     * Left-justifies the label in 14 columns. For example, "Tax" and "$2.00" give "Tax" plus 11
     * spaces, one separator space, then "$2.00". Labels longer than 14 characters are not cut, so
     * they push the amount to the right.
     */
    private String summaryLine(String label, String amount) {
        return String.format(Locale.US, "%-14s %s", label, amount);
    }

    /**
     * Returns 0 when nothing matches, so an unknown or null value resolves to the first entry, not
     * -1.
     */
    private int indexOfBusinessType(String[] businessTypes, String value) {
        for (int index = 0; index < businessTypes.length; index++) {
            if (businessTypes[index].equals(value)) {
                return index;
            }
        }
        return 0;
    }

    private boolean isPresetBusinessType(String value) {
        if (value == null) {
            return false;
        }
        for (String preset : BUSINESS_TYPES) {
            if (preset.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preset, null or blank values get the shared static array itself. Callers must not write into
     * it. A custom value is appended after the presets, e.g. 12 presets plus "Tea Stall" gives 13
     * options with the custom one last.
     */
    private String[] businessTypeOptionsFor(String currentValue) {
        if (isPresetBusinessType(currentValue) || currentValue == null || currentValue.trim().isEmpty()) {
            return BUSINESS_TYPES;
        }
        String[] options = new String[BUSINESS_TYPES.length + 1];
        System.arraycopy(BUSINESS_TYPES, 0, options, 0, BUSINESS_TYPES.length);
        options[BUSINESS_TYPES.length] = currentValue;
        return options;
    }

    private BusinessFlow currentBusinessFlow() {
        return BusinessFlow.forProfile(profile);
    }

    /**
     * Only the first character is changed, using Locale.US so results do not depend on the device
     * locale. For example, "cafe" becomes "Cafe", and null or "" gives "".
     */
    private String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
    }

    private LinearLayout surfaceSection() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        layout.setBackground(rounded(Color.WHITE, dp(18), color("#E0E5E0"), 1));
        liftCard(layout, 4);
        return layout;
    }

    private LinearLayout elevatedSection() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(18), dp(18), dp(18), dp(18));
        layout.setBackground(rounded(Color.WHITE, dp(22), color("#E5E7E2"), 1));
        liftCard(layout, 7);
        return layout;
    }

    private LinearLayout onboardingSheet() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(18), dp(19), dp(18), dp(20));
        layout.setBackground(rounded(Color.argb(247, 255, 253, 249), dp(26), Color.argb(125, 255, 255, 255), 1));
        liftCard(layout, 10);
        return layout;
    }

    private View illustration(int resource, int heightDp) {
        SoldeLinIllustrationView view = new SoldeLinIllustrationView(this, resource);
        view.setLayoutParams(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
        return view;
    }

    private TextView stepEyebrow(String value) {
        TextView view = text(value, 10, color("#16835F"), Typeface.BOLD);
        view.setLetterSpacing(0.14f);
        return view;
    }

    private View infoPill(String value, String label) {
        LinearLayout layout = vertical();
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(6), dp(10), dp(6), dp(10));
        layout.setBackground(rounded(color("#F3F8F5"), dp(14), color("#DBE8E0"), 1));
        TextView valueView = text(value, 13, color("#183A32"), Typeface.BOLD);
        valueView.setGravity(Gravity.CENTER);
        layout.addView(valueView, matchWrap());
        TextView labelView = text(label, 10, color("#71847D"), Typeface.NORMAL);
        labelView.setGravity(Gravity.CENTER);
        layout.addView(labelView, topMargin(matchWrap(), dp(1)));
        return layout;
    }

    /**
     * Rebuilds the grid from scratch. The view map is cleared too, so it never keeps cards that
     * have left the grid. Assumes setupProfile is non-null whenever the grid exists.
     */
    private void renderBusinessTypeChoices(String visibleQuery) {
        if (setupBusinessTypeGrid == null) {
            return;
        }
        setupBusinessTypeGrid.removeAllViews();
        setupBusinessTypeCards.clear();
        // Lower-cased here once because businessTypeMatches expects an already lower-cased query.
        String query = visibleQuery == null ? "" : visibleQuery.trim().toLowerCase(Locale.US);
        String currentType = setupProfile.businessType == null ? "" : setupProfile.businessType.trim();
        int visibleCount = 0;
        // A current type that is not a preset gets its own card first, and only while it matches
        // the query.
        if (!currentType.isEmpty() && !isPresetBusinessType(currentType)
                && businessTypeMatches(currentType, "Your custom business", query)) {
            setupBusinessTypeGrid.addView(
                    businessTypeCard(currentType, "Your custom business", businessIconResourceForType(currentType), false),
                    businessTypeCardParams(false));
            visibleCount++;
        }
        for (String type : BUSINESS_TYPES) {
            String description = businessTypeDescription(type);
            if (!businessTypeMatches(type, description, query)) {
                continue;
            }
            setupBusinessTypeGrid.addView(businessTypeCard(type, description, businessIconResourceForType(type), false),
                    businessTypeCardParams(false));
            visibleCount++;
        }
        // The "Create your own" card is always added and never counted. So the empty message can
        // show while this card stays visible.
        setupBusinessTypeGrid.addView(
                businessTypeCard("Create your own", "Name it and choose an icon", 0, true),
                businessTypeCardParams(true));
        if (setupBusinessTypeEmptyView != null) {
            setupBusinessTypeEmptyView.setVisibility(visibleCount == 0 ? View.VISIBLE : View.GONE);
        }
        updateBusinessTypeChoices();
    }

    /**
     * An empty query matches everything. Otherwise it is a substring match on the lower-cased type
     * or description.
     */
    private boolean businessTypeMatches(String type, String description, String query) {
        if (query.isEmpty()) {
            return true;
        }
        return type.toLowerCase(Locale.US).contains(query)
                || description.toLowerCase(Locale.US).contains(query);
    }

    /**
     * The order of children is a contract with updateBusinessTypeChoices. The card holds the icon
     * tile at 0 and the title at 1. The tile holds the icon at 0 and the badge at 1. Reordering
     * these adds breaks the casts there.
     */
    private View businessTypeCard(String type, String description, int icon, boolean custom) {
        LinearLayout card = vertical();
        card.setPadding(dp(12), dp(11), dp(12), dp(11));
        card.setClickable(true);
        card.setFocusable(true);
        FrameLayout iconTile = new FrameLayout(this);
        iconTile.setBackground(rounded(color("#EDF5F0"), dp(16), Color.TRANSPARENT, 0));
        if (custom) {
            iconTile.addView(iconImage(R.drawable.ui_icon_add), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ImageView iconView = new ImageView(this);
            iconView.setImageResource(icon);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconTile.addView(iconView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        ImageView badge = iconTile(R.drawable.ui_icon_success, color("#16835F"), 2);
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(22), dp(22));
        badgeParams.gravity = Gravity.TOP | Gravity.END;
        badgeParams.setMargins(0, 0, dp(1), 0);
        iconTile.addView(badge, badgeParams);
        card.addView(iconTile, fixed(dp(58), dp(58)));
        TextView title = text(type, 13, color("#173B32"), Typeface.BOLD);
        title.setMaxLines(1);
        card.addView(title, topMargin(matchWrap(), dp(8)));
        TextView detail = text(description, 10, color("#687B74"), Typeface.NORMAL);
        detail.setMaxLines(2);
        detail.setLineSpacing(dp(1), 1.0f);
        card.addView(detail, topMargin(matchWrap(), dp(2)));
        // The create card is left out of setupBusinessTypeCards, so selection restyling never
        // touches it. Its tap opens the custom dialog, not a selection.
        if (custom) {
            card.setOnClickListener(view -> showCustomBusinessTypeDialog());
            card.setContentDescription("Create a custom business type and choose an icon");
            card.setBackground(rounded(color("#FFF7E7"), dp(19), color("#E8D4A4"), 1));
        } else {
            setupBusinessTypeCards.put(type, card);
            // The billing mode comes from the type and icon just set, so those two assignments
            // must come first.
            card.setOnClickListener(view -> {
                setupProfile.businessType = type;
                setupProfile.businessIcon = businessIconKeyForType(type);
                setupProfile.billingMode = BusinessFlow.modeForType(
                        setupProfile.businessType,
                        setupProfile.businessIcon);
                if (setupCustomBusinessTypeErrorView != null) {
                    setupCustomBusinessTypeErrorView.setVisibility(View.GONE);
                }
                updateBusinessTypeChoices();
            });
        }
        return card;
    }

    /**
     * Casts rely on the child order built in businessTypeCard. Only the badge visibility, the
     * background and the title colour change. The icon itself stays.
     */
    private void updateBusinessTypeChoices() {
        for (Map.Entry<String, View> entry : setupBusinessTypeCards.entrySet()) {
            boolean active = entry.getKey().equals(setupProfile.businessType);
            LinearLayout card = (LinearLayout) entry.getValue();
            card.setSelected(active);
            card.setActivated(active);
            card.setContentDescription(entry.getKey() + " business type"
                    + (active ? ", selected" : ", not selected"));
            card.setBackground(rounded(
                    color(active ? "#E1F3EA" : "#F8FAF8"),
                    dp(19),
                    color(active ? "#16835F" : "#DCE6DF"),
                    active ? 2 : 1));
            FrameLayout iconTile = (FrameLayout) card.getChildAt(0);
            iconTile.getChildAt(1).setVisibility(active ? View.VISIBLE : View.GONE);
            TextView title = (TextView) card.getChildAt(1);
            title.setTextColor(color(active ? "#0D684E" : "#173B32"));
        }
    }

    /**
     * A width of 0 with weight 1 lets the grid split spare width evenly between columns. The wide
     * card spans two columns from column 0, and regular cards take the next free cell.
     */
    private GridLayout.LayoutParams businessTypeCardParams(boolean wide) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = dp(wide ? 122 : 132);
        params.columnSpec = wide
                ? GridLayout.spec(0, 2, 1f)
                : GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(0, 0, dp(8), dp(10));
        return params;
    }

    /**
     * Anything not listed, including "Home Business", gets the last description. A new preset
     * without its own branch would show that text.
     */
    private String businessTypeDescription(String type) {
        if ("Restaurant".equals(type)) return "Dining, takeaway and delivery";
        if ("Cafe".equals(type)) return "Coffee, drinks and quick bites";
        if ("Retail".equals(type)) return "General products and counter sales";
        if ("Grocery".equals(type)) return "Daily essentials and fresh goods";
        if ("Bakery".equals(type)) return "Bread, cakes and baked treats";
        if ("Salon".equals(type)) return "Appointments and personal care";
        if ("Services".equals(type)) return "Bookings, visits and professional work";
        if ("Pharmacy".equals(type)) return "Medicines, care and delivery";
        if ("Food Truck".equals(type)) return "Fast mobile food service";
        if ("Boutique".equals(type)) return "Fashion and curated products";
        if ("Electronics".equals(type)) return "Devices, accessories and repair";
        return "Orders made and managed from home";
    }

    private int businessIconResourceForType(String type) {
        return businessIconResourceForKey(businessIconKeyForType(type));
    }

    /**
     * Presets map through the parallel arrays. Any other type goes to
     * BusinessProfile.normalizedIconForType with the current setup icon, or "" when setup has not
     * started.
     */
    private String businessIconKeyForType(String type) {
        for (int index = 0; index < BUSINESS_TYPES.length; index++) {
            if (BUSINESS_TYPES[index].equals(type)) {
                return BUSINESS_TYPE_ICON_KEYS[index];
            }
        }
        return BusinessProfile.normalizedIconForType(
                type,
                setupProfile == null ? "" : setupProfile.businessIcon);
    }

    /**
     * Unknown keys, including "restaurant" and null, fall through to the restaurant drawable. This
     * method never returns 0.
     */
    private int businessIconResourceForKey(String iconKey) {
        if ("cafe".equals(iconKey)) return R.drawable.business_icon_cafe;
        if ("retail".equals(iconKey)) return R.drawable.business_icon_retail;
        if ("grocery".equals(iconKey)) return R.drawable.business_icon_grocery;
        if ("bakery".equals(iconKey)) return R.drawable.business_icon_bakery;
        if ("salon".equals(iconKey)) return R.drawable.business_icon_salon;
        if ("services".equals(iconKey)) return R.drawable.business_icon_services;
        if ("pharmacy".equals(iconKey)) return R.drawable.business_icon_pharmacy;
        if ("food_truck".equals(iconKey)) return R.drawable.business_icon_food_truck;
        if ("boutique".equals(iconKey)) return R.drawable.business_icon_boutique;
        if ("electronics".equals(iconKey)) return R.drawable.business_icon_electronics;
        if ("home_business".equals(iconKey)) return R.drawable.business_icon_home_business;
        if ("flour_mill".equals(iconKey)) return R.drawable.business_icon_flour_mill;
        if ("hardware".equals(iconKey)) return R.drawable.business_icon_hardware;
        if ("stationery".equals(iconKey)) return R.drawable.business_icon_stationery;
        if ("pet_care".equals(iconKey)) return R.drawable.business_icon_pet_care;
        if ("fitness".equals(iconKey)) return R.drawable.business_icon_fitness;
        if ("clinic".equals(iconKey)) return R.drawable.business_icon_clinic;
        if ("dental".equals(iconKey)) return R.drawable.business_icon_dental;
        if ("auto_repair".equals(iconKey)) return R.drawable.business_icon_auto_repair;
        if ("flower_shop".equals(iconKey)) return R.drawable.business_icon_flower_shop;
        if ("jewellery".equals(iconKey)) return R.drawable.business_icon_jewellery;
        if ("laundry".equals(iconKey)) return R.drawable.business_icon_laundry;
        if ("tailoring".equals(iconKey)) return R.drawable.business_icon_tailoring;
        if ("photography".equals(iconKey)) return R.drawable.business_icon_photography;
        if ("education".equals(iconKey)) return R.drawable.business_icon_education;
        if ("construction".equals(iconKey)) return R.drawable.business_icon_construction;
        if ("beauty_cosmetics".equals(iconKey)) return R.drawable.business_icon_beauty_cosmetics;
        return R.drawable.business_icon_restaurant;
    }

}
