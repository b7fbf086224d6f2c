package com.soldelin.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
  private BusinessProfile profile;

  private TextView setupCustomBusinessTypeErrorView;
  private String businessTypeSearchQuery = "";
  private BusinessProfile setupProfile;
  private EditText setupBusinessTypeSearchEdit;

  /**
   * Requires setupProfile to be non-null. The profile is only changed when "Use this type" is
   * pressed with non-blank text; Cancel leaves it untouched.
   */
  private void showCustomBusinessTypeDialog() {
    LinearLayout box = vertical();
    box.setPadding(dp(22), dp(4), dp(22), dp(8));

    TextView intro = paragraph("Enter the kind of business you run, then choose the icon and billing style that fit best.");
    box.addView(intro, matchWrap());

    EditText input = input("e.g. Repair studio or flower shop", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    box.addView(fieldBlock("BUSINESS TYPE", input), topMargin(matchWrap(), dp(16)));

    TextView iconLabel = text("CHOOSE AN ICON", 10, color("#61766F"), Typeface.BOLD);
    iconLabel.setLetterSpacing(.10f);
    box.addView(iconLabel, topMargin(matchWrap(), dp(17)));

    GridLayout iconGrid = new GridLayout(this);
    iconGrid.setRowCount(3);
    Map<String, View> iconCells = new LinkedHashMap<>();
    // One-element arrays let the click lambdas change these values. A null or blank stored icon
    // falls back to "home_business".
    final String[] selectedIcon = {setupProfile.businessIcon == null || setupProfile.businessIcon.trim().isEmpty() ? "home_business" : setupProfile.businessIcon};
    // Records whether the user tapped an icon, so the name-based inference never overrides an
    // explicit choice.
    final boolean[] iconWasChosen = {false};
    final String[] selectedBillingMode = {BusinessFlow.normalizedMode(setupProfile.billingMode)};
    for (int i = 0; i < CUSTOM_BUSINESS_ICON_KEYS.length; i++) {
      final String iconKey = CUSTOM_BUSINESS_ICON_KEYS[i];
      FrameLayout cell = new FrameLayout(this);
      int cellPad = dp(7);
      cell.setPadding(cellPad, cellPad, cellPad, cellPad);
      cell.setClickable(true);
      cell.setFocusable(true);
      cell.setContentDescription(iconKey.replace('_', ' ') + " business icon");
      ImageView icon = new ImageView(this);
      icon.setImageResource(businessIconResourceForKey(iconKey));
      icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      cell.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      iconCells.put(iconKey, cell);
      cell.setOnClickListener(v -> {
        selectedIcon[0] = iconKey;
        iconWasChosen[0] = true;
        styleCustomIconChoices(iconCells, selectedIcon[0]);
      });
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      lp.width = dp(64);
      lp.height = dp(64);
      // Cells fill column by column: row is i % 3 and column is i / 3, so i=4 goes to row 1,
      // column 1 and i=6 starts column 2. The grid grows sideways, which is why it sits in a
      // HorizontalScrollView.
      lp.rowSpec = GridLayout.spec(i % 3);
      lp.columnSpec = GridLayout.spec(i / 3);
      int gap = dp(6);
      lp.setMargins(0, 0, gap, dp(7));
      iconGrid.addView(cell, lp);
    }
    // Initial styling, so the preselected icon is highlighted before any tap. This also replaces
    // each cell's content description.
    styleCustomIconChoices(iconCells, selectedIcon[0]);
    // The three-row icon grid scrolls sideways inside a fixed-height box.
    HorizontalScrollView iconScroller = new HorizontalScrollView(this);
    iconScroller.setHorizontalScrollBarEnabled(false);
    iconScroller.setClipToPadding(false);
    iconScroller.addView(iconGrid, wrapWrap());
    // -1 is MATCH_PARENT. The height is fixed, so only the width scrolls.
    box.addView(iconScroller, topMargin(fixed(-1, dp(205)), dp(8)));
    TextView iconScrollHint = text("Swipe for more icons  \u2192", 10, color("#71847D"), Typeface.BOLD);
    iconScrollHint.setGravity(Gravity.END);
    // Hint text changes are announced by accessibility services without taking focus.
    iconScrollHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    box.addView(iconScrollHint, topMargin(matchWrap(), dp(1)));
    iconScroller.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
        updateCustomIconScrollHint(iconScroller, iconScrollHint));
    // Deferred until after layout, because getLeft() is still 0 before the first pass. The scroll
    // stops 10dp short of the cell's left edge, clamped at 0.
    iconScroller.post(() -> {
      // Bring the selected icon into view once the grid has been laid out.
      View selectedCell = iconCells.get(selectedIcon[0]);
      if (selectedCell != null) {
        iconScroller.scrollTo(Math.max(0, selectedCell.getLeft() - dp(10)), 0);
      }
      // Run again after the first scroll, so the hint shows whether the icons overflow at all.
      updateCustomIconScrollHint(iconScroller, iconScrollHint);
    });

    TextView billingLabel = text("HOW DO YOU BILL?", 10, color("#61766F"), Typeface.BOLD);
    billingLabel.setLetterSpacing(.10f);
    box.addView(billingLabel, topMargin(matchWrap(), dp(13)));
    GridLayout billingGrid = new GridLayout(this);
    billingGrid.setColumnCount(2);
    Map<String, View> billingCells = new LinkedHashMap<>();
    String[] billingModes = {"retail", "food", "appointment", "project"};
    for (String mode : billingModes) {
      LinearLayout modeCell = vertical();
      modeCell.setPadding(dp(10), dp(9), dp(10), dp(9));
      modeCell.setClickable(true);
      modeCell.setFocusable(true);
      TextView title = text(BusinessFlow.modeTitle(mode), 11, color("#173B32"), Typeface.BOLD);
      title.setMaxLines(2);
      modeCell.addView(title, matchWrap());
      billingCells.put(mode, modeCell);
      modeCell.setOnClickListener(v -> {
        selectedBillingMode[0] = mode;
        styleBillingModeChoices(billingCells, selectedBillingMode[0]);
      });
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      // Width 0 with weight 1 gives the two columns equal shares, so the four modes form a 2 by 2
      // grid.
      lp.width = 0;
      lp.height = dp(64);
      lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
      int gap = dp(6);
      lp.setMargins(0, 0, gap, dp(7));
      billingGrid.addView(modeCell, lp);
    }
    styleBillingModeChoices(billingCells, selectedBillingMode[0]);
    box.addView(billingGrid, topMargin(matchWrap(), dp(8)));

    TextView error = text("Enter a business type.", 11, color("#B3261E"), Typeface.BOLD);
    error.setVisibility(View.GONE);
    box.addView(error, topMargin(matchWrap(), dp(4)));

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Add your business type")
        .setView(box)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Use this type", null)
        .create();
    // The click handler is attached after show because getButton returns null before then.
    // Replacing the positive button's listener also skips AlertDialog's auto-dismiss, so an empty
    // entry keeps the dialog open with the error shown.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String typed = input.getText().toString().trim();
      if (typed.isEmpty()) {
        error.setVisibility(View.VISIBLE);
        input.requestFocus();
        return;
      }
      setupProfile.businessType = typed;
      String inferred = BusinessProfile.inferredIconForType(typed);
      // Icon precedence: a preset type always takes its own icon key. Otherwise an explicit tap
      // wins, then the icon inferred from the typed name, then the initially selected icon when
      // inference returns empty.
      setupProfile.businessIcon = isPresetBusinessType(typed) ? businessIconKeyForType(typed) : (iconWasChosen[0] || inferred.isEmpty() ? selectedIcon[0] : inferred);
      // Preset types derive their billing mode from the type and chosen icon; custom types use the
      // tapped mode.
      setupProfile.billingMode = isPresetBusinessType(typed) ?
          BusinessFlow.modeForType(typed, setupProfile.businessIcon) : selectedBillingMode[0];
      // Resets the business type search. When the search field exists, clearing its text is the
      // path that refreshes the list; otherwise the choices are rendered again with an empty
      // query.
      businessTypeSearchQuery = "";
      if (setupBusinessTypeSearchEdit != null) {
        setupBusinessTypeSearchEdit.setText("");
      } else {
        renderBusinessTypeChoices("");
      }
      // Also hides the setup screen's own custom type error, since a type is now set.
      if (setupCustomBusinessTypeErrorView != null) setupCustomBusinessTypeErrorView.setVisibility(View.GONE);
      dialog.dismiss();
    }));
    dialog.show();
  }


  /**
   * Three states: all icons fit, end reached, or more icons to the right. Direction -1 means
   * toward the start.
   */
  private void updateCustomIconScrollHint(HorizontalScrollView scroller, TextView hint) {
    boolean canScrollBack = scroller.canScrollHorizontally(-1);
    boolean canScrollForward = scroller.canScrollHorizontally(1);
    if (!canScrollBack && !canScrollForward) {
      hint.setText("All icons are visible");
      hint.setGravity(Gravity.CENTER_HORIZONTAL);
      hint.setContentDescription("All business icons are visible");
    } else if (!canScrollForward) {
      hint.setText("←  End reached · swipe back");
      hint.setGravity(Gravity.START);
      hint.setContentDescription("End of business icons. Swipe back for previous icons.");
    } else {
      hint.setText("Swipe for more icons  →");
      hint.setGravity(Gravity.END);
      hint.setContentDescription("Swipe for more business icons");
    }
  }

  /**
   * Highlights the cell whose key equals selected. No cell is highlighted if nothing matches.
   */
  private void styleCustomIconChoices(Map<String, View> iconCells, String selected) {
    for (Map.Entry<String, View> entry : iconCells.entrySet()) {
      boolean active = entry.getKey().equals(selected);
      entry.getValue().setBackground(rounded(color(active ? "#E1F3EA" : "#F6F8F6"), dp(15), color(active ? "#16835F" : "#DCE5DF"), active ? 2 : 1));
      entry.getValue().setContentDescription("Business icon " + entry.getKey().replace('_', ' ') + (active ? ", selected" : ""));
    }
  }

  private void styleBillingModeChoices(Map<String, View> billingCells, String selected) {
    for (Map.Entry<String, View> entry : billingCells.entrySet()) {
      boolean active = entry.getKey().equals(selected);
      entry.getValue().setBackground(rounded(color(active ? "#E1F3EA" : "#F6F8F6"), dp(14), color(active ? "#16835F" : "#DCE5DF"), active ? 2 : 1));
      // Each billing cell must be a LinearLayout whose first child is the title TextView, or this
      // cast throws.
      TextView title = (TextView) ((LinearLayout) entry.getValue()).getChildAt(0);
      title.setTextColor(color(active ? "#0D684E" : "#173B32"));
      entry.getValue().setContentDescription(BusinessFlow.modeTitle(entry.getKey()) + (active ? ", selected" : ""));
    }
  }



  private View fieldBlock(String label, EditText field) {
    LinearLayout box = vertical();
    TextView text = text(label, 10, color("#61766F"), Typeface.BOLD);
    text.setLetterSpacing(.10f);
    box.addView(text, matchWrap());
    box.addView(field, topMargin(matchWrap(), dp(6)));
    return box;
  }

  private View helpNote(String message) {
    LinearLayout row = horizontal();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12), dp(11), dp(12), dp(11));
    row.setBackground(rounded(color("#FFF7E4"), dp(14), color("#F1DEAA"), 1));
    row.addView(iconImage(R.drawable.ui_icon_tip), fixed(dp(24), dp(24)));
    TextView noteText = text(message, 12, color("#6B5427"), Typeface.NORMAL);
    noteText.setLineSpacing(dp(1), 1.0f);
    row.addView(noteText, leftMargin(weightWrap(1), dp(9)));
    return row;
  }

  private View sectionHeading(String title, String subtitle, String mark) {
    return sectionHeading(title, subtitle, mark, null);
  }

  private View sectionHeadingWithIcon(String title, String subtitle, int iconRes) {
    LinearLayout row = horizontal();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(iconTile(iconRes, color("#E3F4EC"), 5), fixed(dp(42), dp(42)));
    LinearLayout copy = vertical();
    TextView head = text(title, 19, color("#102B27"), Typeface.BOLD);
    copy.addView(head, matchWrap());
    TextView small = text(subtitle, 12, color("#71847D"), Typeface.NORMAL);
    small.setMaxLines(2);
    copy.addView(small, topMargin(matchWrap(), dp(2)));
    row.addView(copy, leftMargin(weightWrap(1), dp(11)));
    return row;
  }

  private View sectionHeading(String title, String subtitle, String mark, View trailing) {
    LinearLayout row = horizontal();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView badge = text(mark, 11, color("#16835F"), Typeface.BOLD);
    badge.setGravity(Gravity.CENTER);
    badge.setBackground(rounded(color("#E3F4EC"), dp(12), 0, 0));
    row.addView(badge, fixed(dp(42), dp(42)));
    LinearLayout copy = vertical();
    TextView head = text(title, 19, color("#102B27"), Typeface.BOLD);
    copy.addView(head, matchWrap());
    TextView small = text(subtitle, 12, color("#71847D"), Typeface.NORMAL);
    small.setMaxLines(2);
    copy.addView(small, topMargin(matchWrap(), dp(2)));
    row.addView(copy, leftMargin(weightWrap(1), dp(11)));
    if (trailing != null) row.addView(trailing, leftMargin(wrapWrap(), dp(8)));
    return row;
  }

  /**
   * setCompoundDrawables uses the bounds set here, so the icon is exactly sizeDp square. A null
   * drawable leaves the button unchanged.
   */
  private void setButtonIcon(Button button, int iconRes, int sizeDp) {
    Drawable icon = getDrawable(iconRes);
    if (icon == null) return;
    int size = dp(sizeDp);
    icon.setBounds(0, 0, size, size);
    button.setCompoundDrawables(icon, null, null, null);
    button.setCompoundDrawablePadding(dp(6));
  }

  private Button iconButton(int iconRes) {
    Button button = baseButton("");
    setButtonIcon(button, iconRes, 28);
    // Clears the 6dp gap from setButtonIcon so the icon sits centered in an empty-text button.
    button.setCompoundDrawablePadding(0);
    button.setGravity(Gravity.CENTER);
    button.setPadding(0, 0, 0, 0);
    button.setBackground(rounded(color("#255347"), dp(13), color("#3B685C"), 1));
    return button;
  }

  private ImageView iconImage(int iconRes) {
    ImageView image = new ImageView(this);
    image.setImageResource(iconRes);
    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }

  private ImageView iconTile(int iconRes, int fill, int paddingDp) {
    ImageView image = iconImage(iconRes);
    image.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
    image.setBackground(rounded(fill, dp(12), 0, 0));
    return image;
  }

  /**
   * Checks run in order and the first match wins: "Breakfast meals" gets the cafe icon, not the
   * restaurant one. Matching is by substring, so "Maintenance" contains "main". Locale.US keeps
   * lower-casing independent of the device locale. A null name throws.
   */
  private int categoryIconResource(String name) {
    String lown = name.toLowerCase(Locale.US);
    if (lown.contains("drink") || lown.contains("breakfast")) return R.drawable.business_icon_cafe;
    if (lown.contains("meal") || lown.contains("main") || lown.contains("food") || lown.contains("biriyani")
        || lown.contains("biryani") || lown.contains("rice") || lown.contains("curry")) return R.drawable.business_icon_restaurant;
    if (lown.contains("service") || lown.contains("fee")) return R.drawable.business_icon_services;
    if (lown.contains("care") || lown.contains("medicine") || lown.contains("health")) return R.drawable.business_icon_pharmacy;
    if (lown.contains("fresh") || lown.contains("staple") || lown.contains("grocery")) return R.drawable.business_icon_grocery;
    // With no profile, the fallback is the "retail" icon. Otherwise it is the profile's icon.
    return businessIconResourceForKey(profile == null ? "retail" : profile.businessIcon);
  }

  private int categoryTint(String name) {
    // The hash can be Integer.MIN_VALUE, whose Math.abs stays negative, but MIN_VALUE % 4 is 0, so
    // index is always 0 to 3. The same name always gets the same tint.
    int index = Math.abs(name.hashCode()) % 4;
    if (index == 0) return color("#FFE4DB");
    if (index == 1) return color("#FFF1C9");
    if (index == 2) return color("#DDF3E9");
    return color("#DDECF5");
  }

  private TextView label(String value) {
    return text(value, 12, color("#5F6E68"), Typeface.BOLD);
  }

  private EditText input(String hint, int type) {
    EditText box = new EditText(this);
    box.setHint(hint);
    box.setTextSize(15);
    box.setTextColor(color("#102B27"));
    box.setHintTextColor(color("#899890"));
    box.setInputType(type);
    box.setSingleLine(true);
    box.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    box.setPadding(dp(15), 0, dp(15), 0);
    box.setMinHeight(dp(54));
    box.setBackground(rounded(color("#F8FAF8"), dp(14), color("#D9E2DC"), 1));
    return box;
  }

  private Button primaryButton(String value) {
    Button button = baseButton(value);
    button.setTextColor(Color.WHITE);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackground(gradient(color("#1AA778"), color("#13795A"), dp(15)));
    button.setElevation(dp(4));
    return button;
  }

  private Button secondaryButton(String value) {
    Button button = baseButton(value);
    button.setTextColor(color("#31413C"));
    button.setBackground(rounded(color("#F1F5F2"), dp(14), color("#D8E1DB"), 1));
    return button;
  }

  private Button darkButton(String value) {
    Button button = baseButton(value);
    button.setTextColor(Color.WHITE);
    button.setBackground(rounded(color("#255347"), dp(13), color("#3B685C"), 1));
    return button;
  }

  private Button segmentButton(String value) {
    Button button = baseButton(value);
    button.setMinHeight(dp(42));
    button.setTextSize(13);
    return button;
  }

  private Button categoryButton(String value) {
    Button button = baseButton(value);
    button.setMinHeight(dp(38));
    button.setTextSize(13);
    button.setPadding(dp(14), 0, dp(14), 0);
    return button;
  }

  private Button stepperButton(String value) {
    Button button = baseButton(value);
    button.setTextColor(Color.WHITE);
    button.setTextSize(18);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setPadding(0, 0, 0, dp(2));
    button.setBackground(rounded(color("#111C1A"), dp(8), 0, 0));
    return button;
  }

  private Button baseButton(String value) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(48));
    button.setTextSize(13);
    button.setPadding(dp(10), 0, dp(10), 0);
    // Removes the default press elevation animation, so an elevation set later (as in
    // primaryButton) stays fixed.
    button.setStateListAnimator(null);
    return button;
  }

  private TextView chip(String value, int fill, int textColor) {
    TextView chip = text(value, 12, textColor, Typeface.BOLD);
    chip.setGravity(Gravity.CENTER);
    chip.setPadding(dp(8), dp(4), dp(8), dp(4));
    chip.setBackground(rounded(fill, dp(8), 0, 0));
    return chip;
  }

  private TextView text(String value, int sizeSp, int textColor, int style) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(textColor);
    view.setTypeface(Typeface.DEFAULT, style);
    view.setIncludeFontPadding(true);
    return view;
  }


  private LinearLayout vertical() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setClipChildren(false);
    layout.setClipToPadding(false);
    return layout;
  }

  private LinearLayout horizontal() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setClipChildren(false);
    layout.setClipToPadding(false);
    return layout;
  }

  private interface SegmentSelection {
    void onSelected(String value);
  }

  private void liftCard(View view, int elevationDp) {
    // The shadow follows the background's outline. Children are not clipped to it.
    view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    view.setClipToOutline(false);
    view.setElevation(dp(elevationDp));
    view.setTranslationZ(dp(1));
  }

  /**
   * radius is already in pixels, but strokeDp is in dp. A strokeDp of 0 draws no stroke and
   * ignores the stroke colour.
   */
  private GradientDrawable rounded(int fill, int radius, int stroke, int strokeDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(radius);
    if (strokeDp > 0) shape.setStroke(dp(strokeDp), stroke);
    return shape;
  }

  private GradientDrawable gradient(int start, int end, int radius) {
    GradientDrawable shape = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[]{start, end});
    shape.setCornerRadius(radius);
    return shape;
  }

  private int color(String hex) {
    return Color.parseColor(hex);
  }

  private int dp(float value) {
    // Rounds to the nearest pixel. 7dp at density 1.5 gives 10.5 + 0.5, which truncates to 11.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private LinearLayout.LayoutParams matchWrap() {
    return new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private LinearLayout.LayoutParams wrapWrap() {
    return new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private LinearLayout.LayoutParams fixed(int width, int height) {
    return new LinearLayout.LayoutParams(width, height);
  }

  private LinearLayout.LayoutParams weightWrap(float weight) {
    return new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        weight);
  }

  /**
   * Changes the passed params and returns them. Callers pass a fresh instance each time.
   */
  private LinearLayout.LayoutParams topMargin(LinearLayout.LayoutParams params, int top) {
    params.topMargin = top;
    return params;
  }

  private LinearLayout.LayoutParams leftMargin(LinearLayout.LayoutParams params, int left) {
    params.leftMargin = left;
    return params;
  }

  private LinearLayout.LayoutParams rightMargin(LinearLayout.LayoutParams params, int right) {
    params.rightMargin = right;
    return params;
  }
}
