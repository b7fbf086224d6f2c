package com.soldelin.receipts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

/**
 * Activity that builds its onboarding screens in code; the setup* fields point at the views of
 * whichever step was built most recently.
 */
public final class MainActivity extends Activity {

    /**
     * Kept outside the search field so that rebuilding the business-type step restores the last
     * query instead of starting empty.
     */
    private String businessTypeSearchQuery = "";
    /**
     * True when onboarding was opened again from settings; it changes the skip link's label and
     * where that link goes.
     */
    private boolean onboardingReplay;
    private EditText setupBusinessNameEdit;
    private EditText setupSubtitleEdit;
    private TextView setupBusinessNameErrorView;
    private EditText setupBusinessTypeSearchEdit;
    private GridLayout setupBusinessTypeGrid;
    private TextView setupBusinessTypeEmptyView;
    private TextView setupCustomBusinessTypeErrorView;
    private BusinessProfile setupProfile;
    /**
     * Full-screen welcome. The panorama is drawn first and the scrim on top of it, so the image
     * sits behind the text.
     */
    private void showOnboardingWelcomeScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color("#081A16"));
        SeamlessPanoramaView counter = new SeamlessPanoramaView(this, R.drawable.onboarding_counter_panorama_v2);
        counter.setContentDescription("A welcoming small-business counter with a receipt printer and digital bill.");
        root.addView(counter, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        // Alphas of 88, 78 and 245 out of 255: the top stays mostly clear and the bottom turns
        // nearly opaque, which keeps the white text near the bottom readable.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.argb(88, 8, 26, 22), Color.argb(78, 8, 26, 22), Color.argb(245, 8, 26, 22) }));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout panel = vertical();
        panel.setGravity(Gravity.BOTTOM);
        panel.setPadding(dp(22), dp(18), dp(22), dp(22));
        panel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text("B", 18, color("#102B27"), Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(rounded(color("#F6C968"), dp(12), 0, 0));
        top.addView(badge, fixed(dp(44), dp(44)));
        top.addView(text("SoldeLin", 22, Color.WHITE, Typeface.BOLD), leftMargin(wrapWrap(), dp(12)));
        panel.addView(top, matchWrap());

        View smallGap = new View(this);
        // Zero height with weight 1 takes up all the spare space, so every view added after it is
        // pushed to the bottom of the panel.
        panel.addView(smallGap, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView offer = chip("SET UP IN ABOUT 2 MINUTES", color("#DDF5EA"), color("#0E684F"));
        offer.setLetterSpacing(0.08f);
        panel.addView(offer, wrapWrap());
        TextView hero = text("Billing made simple.", 34, Color.WHITE, Typeface.BOLD);
        hero.setLineSpacing(dp(1), 1.0f);
        panel.addView(hero, topMargin(matchWrap(), dp(13)));
        TextView summary = text("Create professional bills, track every sale, and print or share receipts with your customers.",
                15, color("#D9E9E2"), Typeface.NORMAL);
        summary.setLineSpacing(dp(3), 1.0f);
        panel.addView(summary, topMargin(matchWrap(), dp(10)));

        Button start = baseButton("Set up my counter  →");
        start.setTextColor(color("#102B27"));
        start.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        start.setBackground(rounded(color("#F6C968"), dp(16), 0, 0));
        start.setOnClickListener(v -> advanceOnboarding(0));
        panel.addView(start, topMargin(fixed(-1, dp(56)), dp(22)));

        // With onboardingReplay set, the link returns to settings; otherwise it closes the
        // activity.
        TextView skip = text(onboardingReplay ? "Back to settings" : "Not now", 13, color("#C7DBD3"), Typeface.BOLD);
        skip.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        skip.setPadding(dp(4), dp(10), dp(10), dp(4));
        skip.setClickable(true);
        skip.setFocusable(true);
        skip.setOnClickListener(v -> {
            if (onboardingReplay) {
                // The flag is cleared before settings is shown, so a later welcome screen acts as
                // a first run unless the flag is set again.
                onboardingReplay = false;
                showSettingsScreen();
            } else {
                finish();
            }
        });
        panel.addView(skip, matchWrap());
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        // Insets are requested only after setContentView has attached the panel to the window.
        applySafeArea(panel);
        setContentView(root);
        panel.requestApplyInsets();
    }

    /**
     * Step is zero-based. The chip shows step + 1 out of 7, so step 0 reads "1 / 7".
     */
    private View onboardingHeader(int step) {
        LinearLayout header = vertical();
        header.setPadding(dp(14), dp(13), dp(14), dp(13));
        header.setBackground(rounded(Color.argb(205, 7, 35, 29), dp(20), Color.argb(70, 255, 255, 255), 1));
        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text("B", 18, color("#102B27"), Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(rounded(color("#F6C968"), dp(12), 0, 0));
        top.addView(badge, fixed(dp(42), dp(42)));
        LinearLayout titles = vertical();
        titles.addView(text("SoldeLin", 21, Color.WHITE, Typeface.BOLD), matchWrap());
        TextView subtitle = text("QUICK SETUP", 10, color("#BFD8CE"), Typeface.BOLD);
        subtitle.setLetterSpacing(0.12f);
        titles.addView(subtitle, topMargin(matchWrap(), dp(1)));
        top.addView(titles, leftMargin(weightWrap(1), dp(12)));
        top.addView(chip((step + 1) + " / 7", color("#E7F2EC"), color("#173C32")), wrapWrap());
        header.addView(top, matchWrap());
        // The total of 7 here must match the 7 in the chip text, or the progress bar and the
        // counter will disagree.
        header.addView(new StepProgressView(this, step, 7),
                topMargin(fixed(-1, dp(7)), dp(14)));
        return header;
    }

    private View onboardingWelcome() {
        LinearLayout body = elevatedSection();
        body.addView(new SoldeLinIllustrationView(this, 0),
                fixed(-1, dp(190)));
        TextView kicker = text("YOUR POCKET BILLING DESK", 11, color("#16835F"), Typeface.BOLD);
        kicker.setLetterSpacing(0.13f);
        body.addView(kicker, topMargin(matchWrap(), dp(2)));
        body.addView(text("Create, print or share every receipt.", 29, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(8)));
        body.addView(paragraph("Set up your business once, then print by Bluetooth or share a digital bill—your choice."),
                topMargin(matchWrap(), dp(10)));

        LinearLayout points = horizontal();
        points.addView(infoPill("~2 min", "Setup"), weightWrap(1));
        points.addView(infoPill("12 types", "Ready-made"), leftMargin(weightWrap(1), dp(8)));
        points.addView(infoPill("Offline", "By design"), leftMargin(weightWrap(1), dp(8)));
        body.addView(points, topMargin(matchWrap(), dp(20)));
        return body;
    }

    private View onboardingBusinessType() {
        LinearLayout body = onboardingSheet();
        body.addView(stepEyebrow("CHOOSE YOUR BUSINESS"), matchWrap());
        body.addView(text("Find the right fit", 27, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(7)));
        body.addView(paragraph("Search or browse a type. We’ll shape SoldeLin around how you sell and what you offer."),
                topMargin(matchWrap(), dp(8)));

        LinearLayout searchRow = horizontal();
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(13), dp(2), dp(10), dp(2));
        searchRow.setBackground(rounded(color("#F4F8F5"), dp(17), color("#D5E2DA"), 1));
        searchRow.addView(iconImage(R.drawable.ui_icon_search), fixed(dp(28), dp(52)));
        setupBusinessTypeSearchEdit = new EditText(this);
        setupBusinessTypeSearchEdit.setHint("Search restaurant, salon, retail…");
        setupBusinessTypeSearchEdit.setHintTextColor(color("#81918C"));
        setupBusinessTypeSearchEdit.setTextColor(color("#173B32"));
        setupBusinessTypeSearchEdit.setTextSize(14);
        setupBusinessTypeSearchEdit.setSingleLine(true);
        setupBusinessTypeSearchEdit.setBackgroundColor(Color.TRANSPARENT);
        setupBusinessTypeSearchEdit.setPadding(dp(5), 0, dp(4), 0);
        // The saved query is restored before the TextWatcher is attached, so this setText does not
        // trigger a second render.
        setupBusinessTypeSearchEdit.setText(businessTypeSearchQuery);
        // Puts the cursor after the restored text rather than at the start.
        setupBusinessTypeSearchEdit.setSelection(setupBusinessTypeSearchEdit.length());
        searchRow.addView(setupBusinessTypeSearchEdit, new LinearLayout.LayoutParams(0, dp(52), 1));
        body.addView(searchRow, topMargin(matchWrap(), dp(18)));

        TextView count = text("12 READY-MADE TYPES", 10, color("#667A73"), Typeface.BOLD);
        count.setLetterSpacing(0.10f);
        body.addView(count, topMargin(matchWrap(), dp(17)));

        setupBusinessTypeGrid = new GridLayout(this);
        setupBusinessTypeGrid.setColumnCount(2);
        body.addView(setupBusinessTypeGrid, topMargin(matchWrap(), dp(9)));

        setupBusinessTypeEmptyView = text("No match found. Choose “Create your own” below.",
                12, color("#667A73"), Typeface.NORMAL);
        setupBusinessTypeEmptyView.setPadding(dp(4), dp(6), dp(4), dp(10));
        setupBusinessTypeEmptyView.setVisibility(View.GONE);
        body.addView(setupBusinessTypeEmptyView, matchWrap());

        setupCustomBusinessTypeErrorView = text("Enter the kind of business you run.",
                11, color("#B3261E"), Typeface.BOLD);
        setupCustomBusinessTypeErrorView.setVisibility(View.GONE);
        body.addView(setupCustomBusinessTypeErrorView, topMargin(matchWrap(), dp(2)));
        // The first render uses the restored query, so a query that matches nothing shows the
        // empty state straight away.
        renderBusinessTypeChoices(businessTypeSearchQuery);
        setupBusinessTypeSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke saves the query and then re-renders the grid from it.
                businessTypeSearchQuery = s.toString();
                renderBusinessTypeChoices(businessTypeSearchQuery);
            }
        });
        return body;
    }

    private View onboardingIdentity() {
        // setupProfile must not be null here; its name and tagline seed the fields below.
        BusinessFlow flow = BusinessFlow.forProfile(setupProfile);
        LinearLayout body = onboardingSheet();
        body.addView(stepEyebrow("MAKE IT YOURS"), matchWrap());
        body.addView(text("What should customers see?", 27, color("#102B27"), Typeface.BOLD),
                topMargin(matchWrap(), dp(7)));
        body.addView(paragraph("Start with the name customers or clients know. A short line beneath it is optional."),
                topMargin(matchWrap(), dp(8)));

        setupBusinessNameEdit = input("Business name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        setupBusinessNameEdit.setText(setupProfile.businessName);
        body.addView(fieldBlock("BUSINESS NAME", setupBusinessNameEdit), topMargin(matchWrap(), dp(22)));
        setupBusinessNameErrorView = text("Enter the business name customers should see.",
                11, color("#B3261E"), Typeface.BOLD);
        setupBusinessNameErrorView.setVisibility(View.GONE);
        body.addView(setupBusinessNameErrorView, topMargin(matchWrap(), dp(5)));
        clearValidationErrorWhenValid(setupBusinessNameEdit, setupBusinessNameErrorView, false);

        // Only the "project" mode gets the software-style hint; every other mode gets the food
        // example.
        setupSubtitleEdit = input("project".equals(flow.mode)
                ? "e.g. Software built for growing teams"
                : "e.g. Fresh food, made daily", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setupSubtitleEdit.setText(setupProfile.subtitle);
        body.addView(fieldBlock("SHORT TAGLINE  ·  OPTIONAL", setupSubtitleEdit), topMargin(matchWrap(), dp(14)));
        // Phone, address, footer and item edits are null, so this is a live preview that shows no
        // contact rows.
        body.addView(onboardingReceiptPreview(flow, setupBusinessNameEdit, setupSubtitleEdit,
                null, null, null, null, null),
                topMargin(matchWrap(), dp(16)));
        return body;
    }

    private View onboardingReceiptPreview(BusinessFlow flow, EditText nameEdit, EditText subtitleEdit,
                                          EditText phoneEdit, EditText addressEdit, EditText footerEdit,
                                          EditText firstItemEdit, EditText priceEdit) {
        // Null edits fall back to the saved profile; a footer or first item switches to the final preview.
        boolean firstItem = firstItemEdit != null && priceEdit != null;
        boolean finalPreview = footerEdit != null || firstItem;
        LinearLayout preview = vertical();
        preview.setPadding(dp(12), dp(11), dp(12), dp(12));
        preview.setBackground(rounded(color("#EEF6F1"), dp(17), color("#CFE2D8"), 1));

        LinearLayout heading = horizontal();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        // Locale.US keeps the uppercasing the same whatever the device locale is; some locales map
        // 'i' differently.
        TextView label = text((finalPreview ? "FINAL " : "LIVE ")
                + flow.documentNoun.toUpperCase(Locale.US) + " PREVIEW", 10, color("#16835F"), Typeface.BOLD);
        label.setLetterSpacing(0.10f);
        heading.addView(label, weightWrap(1));
        heading.addView(text("Updates as you type", 10, color("#71847D"), Typeface.NORMAL), wrapWrap());
        preview.addView(heading, matchWrap());

        LinearLayout paper = vertical();
        paper.setGravity(Gravity.CENTER_HORIZONTAL);
        paper.setPadding(dp(14), dp(12), dp(14), dp(13));
        paper.setBackground(rounded(Color.WHITE, dp(13), color("#D9E3DD"), 1));
        TextView document = text(flow.documentNoun.toUpperCase(Locale.US), 9,
                color("#7A8C86"), Typeface.BOLD);
        document.setLetterSpacing(0.12f);
        document.setGravity(Gravity.CENTER);
        paper.addView(document, matchWrap());
        // Starts empty; update fills in the name or a placeholder before the view is returned.
        TextView name = text("", 18, color("#102B27"), Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        paper.addView(name, topMargin(matchWrap(), dp(2)));
        TextView subtitle = text("", 11, color("#5F736C"), Typeface.NORMAL);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setMaxLines(2);
        paper.addView(subtitle, topMargin(matchWrap(), dp(1)));
        View divider = new View(this);
        divider.setBackgroundColor(color("#D9E3DD"));
        paper.addView(divider, topMargin(fixed(-1, dp(1)), dp(9)));

        // Contact rows need both the phone and the address edit, or a final preview. A phone edit
        // on its own does not add them.
        boolean contactPreview = (phoneEdit != null && addressEdit != null) || finalPreview;
        TextView phone = text("", 10, color("#5F736C"), Typeface.NORMAL);
        TextView address = text("", 10, color("#5F736C"), Typeface.NORMAL);
        address.setMaxLines(2);
        View contactDivider = new View(this);
        contactDivider.setBackgroundColor(color("#D9E3DD"));
        // The contact views are always created but only added here. Update touches them only when
        // contactPreview is set, so nothing detached is ever changed.
        if (contactPreview) {
            paper.addView(phone, topMargin(matchWrap(), dp(7)));
            paper.addView(address, topMargin(matchWrap(), dp(2)));
            paper.addView(contactDivider, topMargin(fixed(-1, dp(1)), dp(7)));
        }

        LinearLayout item = horizontal();
        TextView itemLabel = text("Sample " + flow.itemSingular, 10, color("#71847D"), Typeface.NORMAL);
        item.addView(itemLabel, weightWrap(1));
        // "Rs 100" is the fixed sample price. It is replaced only when both the first-item edit
        // and the price edit are given.
        TextView itemPrice = text("Rs 100", 10, color("#71847D"), Typeface.NORMAL);
        item.addView(itemPrice, wrapWrap());
        paper.addView(item, topMargin(matchWrap(), dp(7)));

        LinearLayout total = horizontal();
        total.addView(text("TOTAL", 11, color("#173B32"), Typeface.BOLD), weightWrap(1));
        // The total always repeats the single item's price, because the preview holds exactly one
        // item.
        TextView totalPrice = text("Rs 100", 11, color("#173B32"), Typeface.BOLD);
        total.addView(totalPrice, wrapWrap());
        paper.addView(total, topMargin(matchWrap(), dp(4)));

        TextView footer = text("", 10, color("#5F736C"), Typeface.NORMAL);
        footer.setGravity(Gravity.CENTER);
        footer.setMaxLines(2);
        if (finalPreview) {
            View footerDivider = new View(this);
            footerDivider.setBackgroundColor(color("#D9E3DD"));
            paper.addView(footerDivider, topMargin(fixed(-1, dp(1)), dp(8)));
            paper.addView(footer, topMargin(matchWrap(), dp(6)));
        }
        preview.addView(paper, topMargin(matchWrap(), dp(8)));

        // Rebuilds every row from the current values. A null edit reads from setupProfile, whose
        // fields must not be null because they are trimmed.
        Runnable update = () -> {
            String businessName = nameEdit == null ? setupProfile.businessName.trim() : nameEdit.getText().toString().trim();
            String businessSubtitle = subtitleEdit == null ? setupProfile.subtitle.trim() : subtitleEdit.getText().toString().trim();
            boolean missingName = businessName.isEmpty();
            boolean missingSubtitle = businessSubtitle.isEmpty();
            name.setText(missingName ? "Your Business Name" : businessName);
            name.setTextColor(color(missingName ? "#8A9994" : "#102B27"));
            subtitle.setText(missingSubtitle ? "Your optional tagline" : businessSubtitle);
            subtitle.setTextColor(color(missingSubtitle ? "#9AA7A2" : "#5F736C"));
            // The live preview keeps the tagline placeholder visible as a prompt. The final
            // preview hides a missing tagline.
            subtitle.setVisibility(finalPreview && missingSubtitle ? View.GONE : View.VISIBLE);
            String summary = (finalPreview ? "Final " : "Live ") + flow.documentNoun
                    + " preview. Business name: " + (missingName ? "not entered" : businessName)
                    + ". Tagline: " + (missingSubtitle ? "not entered" : businessSubtitle) + ".";
            if (contactPreview) {
                String phoneValue = phoneEdit == null ? setupProfile.phone.trim() : phoneEdit.getText().toString().trim();
                String addressValue = addressEdit == null ? setupProfile.address.trim()
                        : addressEdit.getText().toString().trim();
                boolean missingPhone = phoneValue.isEmpty();
                boolean missingAddress = addressValue.isEmpty();
                // Only the final preview hides empty contact rows, and the divider disappears only
                // when both rows are empty. The live preview shows placeholders instead.
                if (finalPreview) {
                    phone.setVisibility(missingPhone ? View.GONE : View.VISIBLE);
                    address.setVisibility(missingAddress ? View.GONE : View.VISIBLE);
                    contactDivider.setVisibility(missingPhone && missingAddress ? View.GONE : View.VISIBLE);
                }
                phone.setText(missingPhone ? "Phone · Add a phone number" : "Phone · " + phoneValue);
                phone.setTextColor(color(missingPhone ? "#9AA7A2" : "#5F736C"));
                address.setText(missingAddress ? "Address · Add a business address" : "Address · " + addressValue);
                address.setTextColor(color(missingAddress ? "#9AA7A2" : "#5F736C"));
                summary += " Phone: " + (missingPhone ? "not entered" : phoneValue)
                        + ". Address: " + (missingAddress ? "not entered" : addressValue) + ".";
            }
            if (finalPreview) {
                String footerValue = footerEdit == null ? setupProfile.footer.trim() : footerEdit.getText().toString().trim();
                boolean missingFooter = footerValue.isEmpty();
                footer.setText(missingFooter ? "Thank you. Visit again!" : footerValue);
                footer.setTextColor(color(missingFooter ? "#9AA7A2" : "#5F736C"));
                // A missing footer is announced as the default message rather than "not entered",
                // because that default is what the preview shows.
                summary += " Receipt message: " + (missingFooter ? "Thank you. Visit again!" : footerValue) + ".";
            }
            if (firstItem) {
                String entry = firstItemEdit.getText().toString().trim();
                // A zero, negative or unparsable amount counts as missing, so the price shows "Rs
                // —" instead of an amount.
                int minor = parseAmount(priceEdit.getText().toString());
                boolean missingEntry = entry.isEmpty();
                boolean missingPrice = minor <= 0;
                itemLabel.setText(missingEntry ? "1 x Your first " + flow.itemSingular : "1 x " + entry);
                itemLabel.setTextColor(color(missingEntry ? "#9AA7A2" : "#5F736C"));
                String amount = missingPrice ? "Rs —" : ReceiptFormatter.money(minor);
                itemPrice.setText(amount);
                itemPrice.setTextColor(color(missingPrice ? "#9AA7A2" : "#5F736C"));
                // The total uses the same string as the item price, including the "Rs —"
                // placeholder.
                totalPrice.setText(amount);
                totalPrice.setTextColor(color(missingPrice ? "#9AA7A2" : "#173B32"));
                summary += " First " + flow.itemSingular + ": " + (missingEntry ? "not entered" : entry)
                        + ". Price: " + (missingPrice ? "not entered" : ReceiptFormatter.money(minor)) + ".";
            }
            // Screen readers get one sentence summing up the whole receipt, built from the same
            // values as the visible text.
            paper.setContentDescription(summary);
        };
        // One shared listener reruns the whole update after any edit changes, so every field stays
        // consistent with the others.
        TextWatcher listener = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                update.run();
            }
        };
        // Only the edits that were passed get the listener; null ones fall back to saved profile
        // values that do not change here.
        if (nameEdit != null) nameEdit.addTextChangedListener(listener);
        if (subtitleEdit != null) subtitleEdit.addTextChangedListener(listener);
        if (phoneEdit != null) phoneEdit.addTextChangedListener(listener);
        if (addressEdit != null) addressEdit.addTextChangedListener(listener);
        if (footerEdit != null) footerEdit.addTextChangedListener(listener);
        if (firstItemEdit != null) firstItemEdit.addTextChangedListener(listener);
        if (priceEdit != null) priceEdit.addTextChangedListener(listener);
        // Runs once before returning, so the preview is filled in before the user types anything.
        update.run();
        return preview;
    }

}
