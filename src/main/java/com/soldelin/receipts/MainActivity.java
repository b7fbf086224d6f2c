package com.soldelin.receipts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
    private static final int REQUEST_BLUETOOTH_CONNECT = 3001;
    private static final int REQUEST_PAYMENT_QR_IMAGE = 3002;
    private static final String CUSTOM_BUSINESS_CHOICE = "Create your own";
    /**
     * Counts the welcome step, so steps run from 0 to 6 and step 6 is the last one.
     */
    private static final int ONBOARDING_STEPS = 7;
    private static final int BILL_STEPS = 5;
    /**
     * Height of the empty spacer placed above each onboarding step's form.
     */
    private static final int FLOW_IMAGE_WINDOW_DP = 56;
    private static final String[] BUSINESS_TYPES = {"Restaurant", "Cafe", "Retail", "Grocery", "Bakery", "Salon",
            "Services", "Pharmacy", "Food Truck", "Boutique", "Electronics", "Home Business"};
    /**
     * Listed in the same order and count as BUSINESS_TYPES.
     */
    private static final String[] BUSINESS_TYPE_ICON_KEYS = {"restaurant", "cafe", "retail", "grocery", "bakery",
            "salon", "services", "pharmacy", "food_truck", "boutique", "electronics", "home_business"};
    /**
     * Starts with the same twelve keys as BUSINESS_TYPE_ICON_KEYS, in the same order, followed by
     * extra keys.
     */
    private static final String[] CUSTOM_BUSINESS_ICON_KEYS = {"restaurant", "cafe", "retail", "grocery", "bakery",
            "salon", "services", "pharmacy", "food_truck", "boutique", "electronics", "home_business", "flour_mill",
            "hardware", "stationery", "pet_care", "fitness", "clinic", "dental", "auto_repair", "flower_shop",
            "jewellery", "laundry", "tailoring", "photography", "education", "construction", "beauty_cosmetics"};
    private AppStore store;
    private BusinessProfile profile;
    private EditText setupBusinessNameEdit;
    private EditText setupSubtitleEdit;
    private Spinner setupBusinessTypeSpinner;
    private GridLayout setupBusinessTypeGrid;
    private EditText setupBusinessTypeSearchEdit;
    private TextView setupBusinessTypeEmptyView;
    private TextView setupBusinessNameErrorView;
    private TextView setupCustomBusinessTypeErrorView;
    private TextView setupFirstItemNameErrorView;
    private TextView setupFirstItemPriceErrorView;
    private EditText setupPhoneEdit;
    private EditText setupAddressEdit;
    private EditText setupFooterEdit;
    private EditText setupFirstItemNameEdit;
    private EditText setupFirstItemPriceEdit;
    private EditText setupFirstItemCategoryEdit;
    private ImageView billBackgroundView;
    private BluetoothAdapter bluetoothAdapter;
    private int onboardingStep;
    private boolean onboardingReplay;
    private int billStep;
    private TextView bottomMetaView;
    private TextView bottomTotalView;
    private LinearLayout cartContainer;
    private boolean catalogOpenedFromBill;
    private int currentOrderNumber;
    private boolean customerDetailsExpanded;
    private LinearLayout customerDetailsPanel;
    private EditText customerNameEdit;
    private Button detailsToggleButton;
    private EditText discountEdit;
    private TextView discountErrorView;
    private TextView discountValueView;
    private CompletedOrder editingOrder;
    private boolean emphasizeEditShortcuts;
    private boolean isPrinting;
    private TextView itemCountView;
    private GridLayout menuGrid;
    private EditText noteEdit;
    private TextView orderChoiceView;
    private TextView orderNumberView;
    private CheckBox paymentQrEnabledCheck;
    private EditText paymentQrPayloadEdit;
    private TextView paymentQrStatusView;
    private EditText phoneEdit;
    private Button printButton;
    private ArrayAdapter<String> printerAdapter;
    private TextView printerChipView;
    private Button printerPermissionButton;
    private Button printerRefreshButton;
    private Spinner printerSpinner;
    private LinearLayout quickItemsContainer;
    private CheckBox reviewQrEnabledCheck;
    private EditText reviewUrlEdit;
    private MenuItem setupFirstCatalogItem;
    private BusinessProfile setupProfile;
    private TextView statusView;
    private TextView subtotalView;
    private Button testButton;
    private TextView totalView;
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * A linked map keeps items in the order they were first added.
     */
    private final Map<MenuItem, Integer> quantities = new LinkedHashMap<>();
    private final Map<MenuItem, TextView> menuQuantityBadges = new HashMap<>();
    private final Map<MenuItem, View> menuTiles = new HashMap<>();
    private final Map<String, Button> categoryButtons = new LinkedHashMap<>();
    private final Map<String, Button> orderTypeButtons = new LinkedHashMap<>();
    private final Map<String, Button> paymentButtons = new LinkedHashMap<>();
    private final Map<String, View> setupBusinessTypeCards = new LinkedHashMap<>();
    private final List<ReceiptLine> customLines = new ArrayList<>();
    private final List<BluetoothDevice> pairedPrinters = new ArrayList<>();
    private final List<String> pairedPrinterLabels = new ArrayList<>();
    private String selectedCategory = "All";
    private String selectedOrderType = "Takeaway";
    private String selectedPaymentMethod = "Cash";
    private String draftCustomerName = "";
    private String draftCustomerPhone = "";
    private String draftNote = "";
    private String draftDiscount = "";
    private String setupFirstItemNameDraft = "";
    private String setupFirstItemPriceDraft = "";
    private String setupFirstItemCategoryDraft = "";
    private String businessTypeSearchQuery = "";
    private String activeScreen = "splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new AppStore(this);
        profile = store.loadProfile();
        // Reserves the order number shown on the next bill when the app starts.
        currentOrderNumber = store.nextOrderNumber();
        bluetoothAdapter = resolveBluetoothAdapter();
        loadCatalog();
        configureBackHandling();
        enableFullScreenMode();
        // Runs last, after the profile, catalog and window setup are in place.
        showSplashScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again when focus returns, for example after a dialog or a swipe that
        // showed transient bars.
        if (hasFocus) {
            enableFullScreenMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Printers are refreshed only when permission is held and the printer list adapter has
        // already been built.
        if (hasBluetoothPermission() && printerAdapter != null) {
            refreshPairedPrinters();
        }
        updatePrinterActionStates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAYMENT_QR_IMAGE
                || resultCode != RESULT_OK
                || data == null
                || data.getData() == null) {
            return;
        }
        Uri imageUri = data.getData();
        if (paymentQrStatusView != null) {
            paymentQrStatusView.setText(R.string.reading_qr_image);
        }
        // Decoding runs off the main thread. Every view update goes back through runOnUiThread,
        // and each view is null-checked in case it no longer exists when the result arrives.
        new Thread(() -> {
            try {
                String payload = QrCodeUtils.decodeFromUri(this, imageUri);
                runOnUiThread(() -> {
                    if (paymentQrPayloadEdit != null) {
                        paymentQrPayloadEdit.setText(payload);
                        // Puts the cursor after the decoded text.
                        paymentQrPayloadEdit.setSelection(payload.length());
                    }
                    if (paymentQrEnabledCheck != null) {
                        paymentQrEnabledCheck.setChecked(true);
                    }
                    updatePaymentQrStatus("Payment QR added and ready.", true);
                });
            } catch (NotFoundException missingCode) {
                runOnUiThread(() -> updatePaymentQrStatus(
                        "No readable QR code was found in that image.", false));
            } catch (Exception error) {
                runOnUiThread(() -> updatePaymentQrStatus(
                        "That image could not be read. Choose a clearer QR image.", false));
            }
        }, "payment-qr-reader").start();
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    private void configureBackHandling() {
        // On Android 13 and later back gestures come through this callback. Older versions reach
        // onBackPressed, and both paths go to handleBackNavigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackNavigation);
        }
    }

    private void enableFullScreenMode() {
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Allows drawing into the cutout area along the short edges. The safe-area padding
            // then keeps content clear of the cutout.
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets layouts extend under the system bars. The bars are then hidden, and a swipe
            // shows them only briefly.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController
                                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Pre-R way of hiding the status and navigation bars. The sticky immersive flag keeps
            // them hidden after a swipe.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    private void setSafeContentView(View view) {
        applySafeArea(view);
        setContentView(view);
        // Asks for a new inset pass once the view is attached, so the listener runs and pads the
        // screen for this content.
        view.requestApplyInsets();
    }

    /**
     * Records the padding the view had before any insets arrive, so every inset pass rebuilds the
     * padding from that base instead of adding to the last result. Reading getPadding inside the
     * listener would grow the padding on each dispatch.
     */
    private void applySafeArea(View view) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                Insets gestures = insets.getInsets(
                        WindowInsets.Type.mandatorySystemGestures());
                // Each side uses the largest of the bar, cutout and gesture insets so content
                // clears all three. For example, a 24px bar and an 80px cutout on the left give
                // 80, not 104. The top ignores gesture insets here, so the top edge can sit closer
                // to the screen edge than the bottom does.
                left = Math.max(systemBars.left, Math.max(cutout.left, gestures.left));
                top = Math.max(systemBars.top, cutout.top);
                right = Math.max(systemBars.right, Math.max(cutout.right, gestures.right));
                bottom = Math.max(systemBars.bottom, Math.max(cutout.bottom, gestures.bottom));
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        left = Math.max(left, displayCutout.getSafeInsetLeft());
                        top = Math.max(top, displayCutout.getSafeInsetTop());
                        right = Math.max(right, displayCutout.getSafeInsetRight());
                        bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets gestures = insets.getMandatorySystemGestureInsets();
                    left = Math.max(left, gestures.left);
                    right = Math.max(right, gestures.right);
                    bottom = Math.max(bottom, gestures.bottom);
                }
            }
            target.setPadding(
                    paddingLeft + left,
                    paddingTop + top,
                    paddingRight + right,
                    paddingBottom + bottom);
            // Returns the insets without consuming them, so child views still receive the same
            // insets.
            return insets;
        });
    }

    private void handleBackNavigation() {
        if ("home".equals(activeScreen)) {
            finish();
            return;
        }
        if ("billing".equals(activeScreen)) {
            // Saves what was typed before the bill screen is rebuilt, so going back a step keeps
            // the entered values.
            captureDraftFields();
            if (billStep > 0) {
                showNewBillStep(billStep - 1);
            } else {
                confirmLeaveDraft();
            }
            return;
        }
        if ("onboarding".equals(activeScreen)) {
            if (onboardingStep > 0) {
                showOnboardingScreen(onboardingStep - 1);
            } else if (onboardingReplay) {
                onboardingReplay = false;
                showSettingsScreen();
            } else {
                finish();
            }
            return;
        }
        if ("business-settings".equals(activeScreen) || "printer-settings".equals(activeScreen)) {
            showSettingsScreen();
            return;
        }
        if ("catalog-settings".equals(activeScreen)) {
            closeCatalogSettings();
            return;
        }
        if ("settings".equals(activeScreen) || "history".equals(activeScreen)) {
            showHomeScreen();
            return;
        }
        // Any screen not matched above falls back to home.
        showHomeScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_BLUETOOTH_CONNECT) {
            return;
        }
        // Counts as granted only when every result is a grant. An empty result array counts as a
        // denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            setStatus("Printer access allowed.");
            refreshPairedPrinters();
        } else {
            setStatus("Allow nearby devices to connect a printer.");
            setPrinterChip("Access needed", color("#FFF3D9"), color("#7B4B00"));
        }
        updatePrinterActionStates();
    }

    private void showSplashScreen() {
        activeScreen = "splash";
        LinearLayout content = vertical();
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(28), dp(28), dp(28), dp(28));
        content.setBackground(gradient(color("#102B27"), color("#081B18"), 0));

        TextView badge = text("B", 34, color("#102B27"), Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(rounded(color("#F6C968"), dp(22), 0, 0));
        badge.setElevation(dp(10));
        content.addView(badge, fixed(dp(82), dp(82)));

        TextView title = text("SoldeLin", 36, Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, topMargin(matchWrap(), dp(22)));

        TextView tagline = text("Beautiful bills. Effortless printing.", 16, color("#CBE8DC"), Typeface.NORMAL);
        tagline.setGravity(Gravity.CENTER);
        content.addView(tagline, topMargin(matchWrap(), dp(8)));

        TextView loading = text("PREPARING YOUR COUNTER", 11, color("#77B9A4"), Typeface.BOLD);
        loading.setLetterSpacing(0.16f);
        loading.setGravity(Gravity.CENTER);
        content.addView(loading, topMargin(matchWrap(), dp(40)));
        setSafeContentView(content);

        // The splash screen stays for 650 ms before moving on. A finished setup reloads the
        // profile and catalog. Otherwise all first-item drafts and the step index are reset so
        // onboarding starts clean.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (store.isOnboarded()) {
                profile = store.loadProfile();
                loadCatalog();
                showHomeScreen();
            } else {
                setupProfile = store.loadProfile();
                onboardingReplay = false;
                onboardingStep = 0;
                setupFirstCatalogItem = null;
                setupFirstItemNameDraft = "";
                setupFirstItemPriceDraft = "";
                setupFirstItemCategoryDraft = "";
                showOnboardingScreen(0);
            }
        }, 650);
    }

    private void showOnboardingScreen(int step) {
        activeScreen = "onboarding";
        onboardingStep = step;
        // Step 0 uses its own welcome layout, not the image-backed step layout below.
        if (step == 0) {
            showOnboardingWelcomeScreen();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color("#0B241F"));
        ImageView background = new ImageView(this);
        background.setImageResource(onboardingBackgroundForStep(step));
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setContentDescription(onboardingBackgroundDescription(step));
        root.addView(background, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        View scrim = new View(this);
        // An alpha of 42 out of 255, about 16%, lightly darkens the step image under the content.
        scrim.setBackgroundColor(Color.argb(42, 5, 30, 25));
        root.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Scrollable step content above a footer that stays in place.
        LinearLayout content = vertical();
        content.setPadding(dp(16), dp(14), dp(16), 0);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setFocusableInTouchMode(true);
        LinearLayout body = vertical();
        body.setPadding(0, 0, 0, dp(18));
        scroll.addView(body, matchWrap());
        body.addView(onboardingHeader(step), matchWrap());
        View hero = new View(this);
        // Empty spacer that leaves part of the step image uncovered.
        body.addView(hero, fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(FLOW_IMAGE_WINDOW_DP)));
        if (step == 1) {
            body.addView(onboardingBusinessType(), matchWrap());
        } else if (step == 2) {
            body.addView(onboardingIdentity(), matchWrap());
        } else if (step == 3) {
            body.addView(onboardingContact(), matchWrap());
        } else if (step == 4) {
            body.addView(onboardingReceiptStyle(), matchWrap());
        } else if (step == 5) {
            body.addView(onboardingCatalog(), matchWrap());
        } else {
            body.addView(onboardingPrinter(), matchWrap());
        }
        // Focus goes to the scroll view, which is focusable in touch mode, so no field inside the
        // body takes initial focus.
        scroll.requestFocus();

        // Height 0 with weight 1 makes the scroll area take all space left above the footer, so
        // the footer stays pinned at the bottom.
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(onboardingFooter(step), matchWrap());
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Only the content layer gets the safe-area padding. The background image and scrim stay
        // full-bleed behind the system bars and cutout.
        applySafeArea(content);
        setContentView(root);
        content.requestApplyInsets();
        // The last step, index 6 of 0..6, is the printer step, so its paired-printer list is
        // loaded as it opens.
        if (step == ONBOARDING_STEPS - 1) {
            refreshPairedPrinters();
        }
    }

    private int onboardingBackgroundForStep(int step) {
        if (step == 1) return R.drawable.onboarding_business_type;
        if (step == 2) return R.drawable.onboarding_identity;
        if (step == 3) return R.drawable.onboarding_contact;
        if (step == 4) return R.drawable.onboarding_receipt_message;
        if (step == 5) return R.drawable.onboarding_first_item;
        // Any step outside 1 to 5 gets the printer image, matching the fallback in
        // showOnboardingScreen.
        return R.drawable.onboarding_printer;
    }

    private String onboardingBackgroundDescription(int step) {
        if (step == 1) return "A welcoming counter suited to many kinds of small businesses.";
        if (step == 2) return "A blank storefront sign and receipt card ready for a business identity.";
        if (step == 3) return "A neighborhood storefront with a phone and customer parcel.";
        if (step == 4) return "A receipt printer beside a thoughtful customer package.";
        if (step == 5) return "A featured product and blank item card on a shop counter.";
        return "A thermal receipt printer ready to connect to a phone.";
    }

    /**
     * Full-screen welcome. The panorama is drawn first and the scrim on top of it, so the image
     * sits behind the text.
     */
    private void showOnboardingWelcomeScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(color("#081A16"));
        SeamlessPanoramaView counter = new SeamlessPanoramaView(this, R.drawable.onboarding_counter_panorama_v2);
        counter.setContentDescription("A welcoming small-business counter with a receipt printer and digital bill.");
        root.addView(counter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        // Alphas of 88, 78 and 245 out of 255: the top stays mostly clear and the bottom turns
        // nearly opaque, which keeps the white text near the bottom readable.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.argb(88, 8, 26, 22), Color.argb(78, 8, 26, 22), Color.argb(245, 8, 26, 22) }));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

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
        panel.addView(smallGap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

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
        panel.addView(start, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)), dp(22)));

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
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
        top.addView(chip((step + 1) + " / " + ONBOARDING_STEPS, color("#E7F2EC"), color("#173C32")), wrapWrap());
        header.addView(top, matchWrap());
        header.addView(new StepProgressView(this, step, ONBOARDING_STEPS),
                topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)), dp(14)));
        return header;
    }

    private View onboardingWelcome() {
        LinearLayout body = elevatedSection();
        body.addView(new SoldeLinIllustrationView(this, SoldeLinIllustrationView.RECEIPT),
                fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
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
        paper.addView(divider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(9)));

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
            paper.addView(contactDivider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(7)));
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
            paper.addView(footerDivider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(8)));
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
                int price = parseAmount(priceEdit.getText().toString());
                boolean missingEntry = entry.isEmpty();
                boolean missingPrice = price <= 0;
                itemLabel.setText(missingEntry ? "1 x Your first " + flow.itemSingular : "1 x " + entry);
                itemLabel.setTextColor(color(missingEntry ? "#9AA7A2" : "#5F736C"));
                String amount = missingPrice ? "Rs —" : ReceiptFormatter.money(price);
                itemPrice.setText(amount);
                itemPrice.setTextColor(color(missingPrice ? "#9AA7A2" : "#5F736C"));
                // The total uses the same string as the item price, including the "Rs —"
                // placeholder.
                totalPrice.setText(amount);
                totalPrice.setTextColor(color(missingPrice ? "#9AA7A2" : "#173B32"));
                summary += " First " + flow.itemSingular + ": " + (missingEntry ? "not entered" : entry)
                        + ". Price: " + (missingPrice ? "not entered" : ReceiptFormatter.money(price)) + ".";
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
                : step == ONBOARDING_STEPS - 1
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
        if (step < ONBOARDING_STEPS - 1) {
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
                    || CUSTOM_BUSINESS_CHOICE.equals(businessType);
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
        // Clamps the step to 0–4, the five steps of the flow. The step chip, the StepProgressView
        // total and the title array in billStepTitle all assume this same range.
        billStep = Math.max(0, Math.min(BILL_STEPS - 1, step));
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
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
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
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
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
        // The 56 dp gap separates the header card from the step content.
        layout.addView(headerSpacer, fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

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
        page.addView(stepScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        page.addView(newBillFlowFooter(billStep), matchWrap());
        root.addView(
                page,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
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
        top.addView(chip((step + 1) + " / " + BILL_STEPS, color("#E3F4EC"), color("#16835F")), wrapWrap());
        header.addView(top, matchWrap());

        StepProgressView progress = new StepProgressView(this, step, BILL_STEPS);
        header.addView(progress, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)), dp(14)));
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
        return titles[Math.max(0, Math.min(BILL_STEPS - 1, step))];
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
                    // cleared or moved to another step's view during the 110 ms fade-out, the swap
                    // and fade-in are skipped.
                    if (billBackgroundView != background) {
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
                    // Same update as the order-type picker. Outside project mode, whose later
                    // steps share one background, the background changes with the payment method.
                    selectedPaymentMethod = value;
                    updateSegmentStyles(paymentButtons, selectedPaymentMethod);
                    if (!"project".equals(flow.mode)) {
                        transitionBillingPaymentBackground(selectedPaymentMethod);
                    }
                }
        );
        section.addView(paymentPicker, topMargin(matchWrap(), dp(22)));
        return section;
    }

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

        // Steps: 0 order, 1 payment, 2 customer, 3 items, 4 review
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

    private View receiptActionsPanel() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout panel = vertical();
        panel.setPadding(dp(14), dp(14), dp(14), dp(14));
        panel.setBackground(gradient(color("#E1F4EC"), color("#F8FBF9"), dp(20)));
        liftCard(panel, 5);

        panel.addView(text(capitalize(flow.documentNoun) + " actions", 18, color("#173A32"), Typeface.BOLD),
                matchWrap());
        panel.addView(text("Preview the printed " + flow.documentNoun + " or share its PDF before saving.",
                11, color("#60786F"), Typeface.NORMAL), topMargin(matchWrap(), dp(3)));

        LinearLayout actions = horizontal();
        Button preview = secondaryButton("Preview");
        setButtonIcon(preview, R.drawable.ui_icon_history, 19);
        preview.setContentDescription("Preview printed receipt");
        preview.setOnClickListener(v -> showFullScreenReceiptPreview());
        actions.addView(preview, weightWrap(1));

        Button share = primaryButton("Share PDF  ↗");
        setButtonIcon(share, R.drawable.ui_icon_share, 18);
        share.setContentDescription("Share digital receipt PDF");
        share.setOnClickListener(v -> shareDigitalBill());
        actions.addView(share, leftMargin(weightWrap(1), dp(8)));
        panel.addView(actions, topMargin(matchWrap(), dp(12)));
        return panel;
    }

    private View editSavedBillShortcuts() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout panel = vertical();
        panel.setPadding(dp(15), dp(15), dp(15), dp(14));
        panel.setBackground(rounded(color("#E8F7EF"), dp(20), color("#16835F"), 2));
        liftCard(panel, 10);

        LinearLayout eyebrow = horizontal();
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        eyebrow.addView(chip("START HERE", color("#F6C968"), color("#102B27")), wrapWrap());
        TextView eyebrowText = text("Choose a section to edit", 11, color("#16835F"), Typeface.BOLD);
        eyebrowText.setLetterSpacing(0.03f);
        eyebrow.addView(eyebrowText, leftMargin(wrapWrap(), dp(9)));
        panel.addView(eyebrow, matchWrap());

        TextView heading = text("What do you want to change?", 20, color("#102B27"), Typeface.BOLD);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        panel.addView(heading, topMargin(matchWrap(), dp(9)));
        panel.addView(text("Tap a section below. After editing, you’ll return here to review and save.",
                12, color("#49685F"), Typeface.NORMAL), topMargin(matchWrap(), dp(4)));

        GridLayout editButtons = new GridLayout(this);
        editButtons.setColumnCount(2);
        editButtons.addView(editBillShortcut(flow.stepOneLabel, 0), editBillShortcutParams());
        editButtons.addView(editBillShortcut(flow.paymentLabel, 1), editBillShortcutParams());
        editButtons.addView(editBillShortcut(capitalize(flow.partyNoun), 2), editBillShortcutParams());
        editButtons.addView(editBillShortcut(capitalize(flow.itemPlural), 3), editBillShortcutParams());
        panel.addView(editButtons, topMargin(matchWrap(), dp(13)));

        // The flag is cleared here, so the animation and announcement run only on the first build
        // after it is set.
        if (emphasizeEditShortcuts) {
            emphasizeEditShortcuts = false;
            panel.setAlpha(0.72f);
            panel.setScaleX(0.985f);
            panel.setScaleY(0.985f);
            // Posting lets the fade and scale start after the panel has been added to the layout.
            panel.post(() -> panel.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(320)
                    .start());
            // The 400 ms delay lets the 320 ms animation finish before the announcement.
            panel.postDelayed(() -> panel.announceForAccessibility(
                    "Start here. Choose a section to edit this saved " + flow.documentNoun + "."), 400);
        }
        return panel;
    }

    private Button editBillShortcut(String target, int stepIndex) {
        Button button = secondaryButton(target);
        setButtonIcon(button, R.drawable.ui_icon_edit, 18);
        button.setTextColor(color("#174B3E"));
        button.setBackground(rounded(Color.WHITE, dp(14), color("#9CCFBA"), 1));
        button.setContentDescription("Edit " + target.toLowerCase(Locale.US) + " for this saved bill");
        // Step indexes 0 to 3 follow the same order as the four section labels above.
        button.setOnClickListener(v -> showNewBillStep(stepIndex));
        return button;
    }

    private GridLayout.LayoutParams editBillShortcutParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // A width of 0 with column weight 1 makes the two columns share the row width equally.
        params.width = 0;
        params.height = dp(46);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(0, 0, dp(8), dp(8));
        return params;
    }

    private View digitalReceiptSection() {
        LinearLayout section = vertical();
        section.setPadding(dp(14), dp(14), dp(14), dp(14));
        section.setBackground(gradient(color("#E1F4EC"), color("#F6FBF8"), dp(20)));
        liftCard(section, 5);

        LinearLayout heading = horizontal();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(iconTile(R.drawable.ui_icon_share, color("#16835F"), 5), fixed(dp(46), dp(46)));
        LinearLayout texts = vertical();
        texts.addView(text("Send a digital bill", 16, color("#173A32"), Typeface.BOLD), matchWrap());
        TextView subtitle = text("Share a PDF with Quick Share, WhatsApp, Messages, email, and more.",
                11, color("#60786F"), Typeface.NORMAL);
        subtitle.setMaxLines(2);
        texts.addView(subtitle, topMargin(matchWrap(), dp(2)));
        heading.addView(texts, leftMargin(weightWrap(1), dp(11)));
        heading.addView(chip("DIGITAL", color("#FFFFFF"), color("#0F6B57")), leftMargin(wrapWrap(), dp(8)));
        section.addView(heading, matchWrap());

        Button share = primaryButton("Share digital bill  ↗");
        setButtonIcon(share, R.drawable.ui_icon_share, 19);
        share.setOnClickListener(v -> shareDigitalBill());
        section.addView(share, topMargin(matchWrap(), dp(12)));

        TextView note = text("The order stays open so you can confirm it was shared before completing.",
                10, color("#71847D"), Typeface.NORMAL);
        note.setGravity(Gravity.CENTER);
        section.addView(note, topMargin(matchWrap(), dp(7)));
        return section;
    }

    private void showFullScreenReceiptPreview() {
        ReceiptData preview = buildReceiptData();
        // An invalid discount stops here, and no preview is shown.
        if (!validateDiscount(preview, true)) {
            return;
        }
        showReceiptDataPreview(
                "Printed receipt",
                "Exactly what your customer will receive",
                preview.orderNumber + "  ·  " + itemCount() + (itemCount() == 1 ? " item" : " items"),
                preview);
    }

    private void shareDigitalBill() {
        BusinessFlow flow = currentBusinessFlow();
        // Sharing is refused with no items, while the preview has no such check.
        if (itemCount() == 0) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + " before sharing.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ReceiptData receiptData = buildReceiptData();
        if (!validateDiscount(receiptData, true)) {
            return;
        }
        shareReceiptPdf(receiptData);
    }

    private void shareCompletedBill(CompletedOrder order) {
        // Without stored lines the receipt cannot be rebuilt for the PDF.
        if (order.lines.isEmpty()) {
            Toast.makeText(this, "This bill was saved in an older version and can’t be shared as a PDF.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        shareReceiptPdf(receiptFromCompletedOrder(order));
    }

    private void shareReceiptPdf(ReceiptData receipt) {
        try {
            File pdf = createDigitalReceiptPdf(receipt);
            // The authority must match the FileProvider the app declares, or getUriForFile throws
            // and the catch below shows the error toast.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pdf);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, profile.businessName + " receipt " + receipt.orderNumber);
            share.putExtra(Intent.EXTRA_TEXT, digitalBillShareMessage(receipt));
            // The ClipData carries the URI together with the read grant, so the app chosen from
            // the chooser can open the cached file.
            share.setClipData(ClipData.newRawUri("SoldeLin digital receipt", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share digital bill"));
        } catch (Exception error) {
            Toast.makeText(this, "Could not prepare the digital bill. Try again.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private File createDigitalReceiptPdf(ReceiptData receipt) throws IOException {
        String receiptText = ReceiptFormatter.buildPlainText(receipt);
        // The -1 limit keeps trailing empty strings, so blank lines at the end still count toward
        // the page height and line spacing.
        String[] lines = receiptText.split("\\n", -1);
        // One slot for each QR that is present, from 0 to 2.
        int qrCount = (receipt.hasPaymentQr() ? 1 : 0) + (receipt.hasReviewQr() ? 1 : 0);
        int pageHeight = Math.max(420, 150 + lines.length * 12 + qrCount * 145);
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(360, pageHeight, 1).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(color("#F8F5EE"));

        paint.setColor(color("#103B32"));
        canvas.drawRoundRect(12, 12, 348, 82, 18, 18, paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(17);
        paint.setColor(Color.WHITE);
        // The business name is limited to 25 characters so it fits the dark header band.
        canvas.drawText(pdfLabel(profile.businessName, 25), 26, 42, paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(9);
        paint.setColor(color("#B8DCCF"));
        canvas.drawText("DIGITAL RECEIPT · " + receipt.orderNumber, 26, 61, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(16, 96, 344, pageHeight - 18, 16, 16, paint);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(7.4f);
        paint.setColor(color("#182521"));
        // Text starts at 122 and advances 12 per line, matching the 12 per line reserved in the
        // page height.
        float y = 122;
        for (String line : lines) {
            canvas.drawText(line, 27, y, paint);
            y += 12;
        }

        // A QR that cannot be drawn finishes the page and closes the document, which refuses to
        // close with a page open, before its IOException reaches the caller.
        try {
            if (receipt.hasPaymentQr()) {
                // The payment QR returns the next free top, which places the review QR below it.
                y = drawPdfQr(canvas, paint, receipt.paymentQrPayload, "SCAN TO PAY", y + 8, 360);
            }
            if (receipt.hasReviewQr()) {
                // Nothing is drawn after the review QR, so its returned position is not needed.
                drawPdfQr(canvas, paint, receipt.reviewQrPayload, "SCAN TO LEAVE A REVIEW", y + 8, 360);
            }
        } catch (IOException error) {
            document.finishPage(page);
            document.close();
            throw error;
        }
        document.finishPage(page);

        File directory = new File(getCacheDir(), "shared_receipts");
        // The document is closed before throwing, because the normal close below is never reached
        // on this path.
        if (!directory.exists() && !directory.mkdirs()) {
            document.close();
            throw new IOException("Unable to create receipt share directory");
        }
        // Every earlier PDF in the share directory is deleted before writing, so each share leaves
        // only the newest receipt file. Delete results are ignored, so a file that cannot be
        // removed simply stays.
        File[] cached = directory.listFiles();
        if (cached != null) {
            for (File old : cached) {
                if (old.isFile() && old.getName().endsWith(".pdf")) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                }
            }
        }
        // Anything other than letters, digits, underscore or hyphen becomes an underscore, so the
        // order number cannot add path separators to the file name. Example: "A/12 #3" becomes
        // "A_12__3".
        String safeOrder = receipt.orderNumber.replaceAll("[^A-Za-z0-9_-]", "_");
        // The same order number always maps to the same file name, so sharing it again overwrites
        // the earlier file.
        File file = new File(directory, "SoldeLin-" + safeOrder + ".pdf");
        // The document is closed in finally, so it is released whether or not the write succeeds.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            document.writeTo(stream);
        } finally {
            document.close();
        }
        return file;
    }

    private float drawPdfQr(Canvas canvas,
                            Paint paint,
                            String payload,
                            String title,
                            float top,
                            int width) throws IOException {
        try {
            Bitmap qr = QrCodeUtils.createBitmap(payload, 108);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(9);
            paint.setColor(color("#173A32"));
            float labelWidth = paint.measureText(title);
            // The label is centred but never starts left of x = 20 when the title is wide.
            canvas.drawText(title, Math.max(20, (width - labelWidth) / 2f), top + 10, paint);
            canvas.drawBitmap(qr, (width - qr.getWidth()) / 2f, top + 16, paint);
            qr.recycle();
        } catch (IllegalArgumentException | WriterException error) {
            throw new IOException("Unable to render receipt QR code", error);
        }
        // The next block starts 136 points below this one's top. The caller adds another 8, so
        // each QR uses 144 of the 145 points reserved for it in the page height.
        return top + 122 + 14;
    }

    private String digitalBillShareMessage(ReceiptData receipt) {
        // A null or blank customer name is left out of the message.
        String customer = (receipt.customerName == null || receipt.customerName.trim().isEmpty())
                ? ""
                : " for " + receipt.customerName.trim();
        return profile.businessName + " digital receipt" + customer
                + "\nOrder: " + receipt.orderNumber
                + "\nTotal: " + ReceiptFormatter.money(receipt.total())
                + "\nThe PDF receipt is attached.";
    }

    /**
     * Null becomes "" and the value is trimmed. A longer value is cut to maxCharacters - 1
     * characters plus "…". Example: a 30-character name with a limit of 25 gives 24 characters and
     * the ellipsis.
     */
    private String pdfLabel(String value, int maxCharacters) {
        String safe = value == null ? "" : value.trim();
        if (safe.length() <= maxCharacters) {
            return safe;
        }
        return safe.substring(0, Math.max(1, maxCharacters - 1)) + "…";
    }

    private void showReceiptTextPreview(String title, String subtitle, String meta, String receiptText) {
        showReceiptPreviewDialog(title, subtitle, meta, receiptText, null, null);
    }

    private void showReceiptTextPreview(String title,
                                        String subtitle,
                                        String meta,
                                        String receiptText,
                                        CompletedOrder reprintTarget) {
        // A null reprintTarget means no ReceiptData is passed, so the dialog shows no QR cards.
        showReceiptPreviewDialog(
                title,
                subtitle,
                meta,
                receiptText,
                reprintTarget,
                reprintTarget == null ? null : receiptFromCompletedOrder(reprintTarget));
    }

    private void showReceiptDataPreview(String title,
                                        String subtitle,
                                        String meta,
                                        ReceiptData receipt) {
        showReceiptPreviewDialog(
                title,
                subtitle,
                meta,
                ReceiptFormatter.buildPlainText(receipt),
                null,
                receipt);
    }

    private void showReceiptPreviewDialog(String title,
                                          String subtitle,
                                          String meta,
                                          String receiptText,
                                          CompletedOrder reprintTarget,
                                          ReceiptData receipt) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        LinearLayout root = vertical();
        root.setBackgroundColor(color("#F8F5EE"));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(16), dp(20), dp(16));
        header.setBackground(gradient(color("#123B32"), color("#0B241F"), 0));
        header.addView(iconTile(R.drawable.ui_icon_history, color("#F6C968"), 5), fixed(dp(44), dp(44)));
        LinearLayout headerText = vertical();
        headerText.addView(text(title, 21, Color.WHITE, Typeface.BOLD), matchWrap());
        headerText.addView(text(subtitle, 11, color("#A9D7C7"), Typeface.NORMAL), topMargin(matchWrap(), dp(1)));
        header.addView(headerText, leftMargin(weightWrap(1), dp(12)));
        Button close = iconButton(R.drawable.ui_icon_close);
        close.setContentDescription("Close receipt preview");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, fixed(dp(44), dp(44)));
        root.addView(header, matchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = vertical();
        content.setPadding(dp(18), dp(18), dp(18), dp(24));

        LinearLayout metaRow = horizontal();
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        metaRow.addView(chip("LIVE PREVIEW", color("#E3F4EC"), color("#16835F")), wrapWrap());
        TextView metaText = text(meta, 12, color("#71847D"), Typeface.BOLD);
        metaText.setGravity(Gravity.END);
        metaRow.addView(metaText, leftMargin(weightWrap(1), dp(10)));
        content.addView(metaRow, matchWrap());

        LinearLayout paper = vertical();
        paper.setPadding(dp(12), dp(12), dp(12), dp(12));
        paper.setBackground(rounded(color("#E6EEE9"), dp(24), 0, 0));
        TextView receiptView = text(receiptText, 10, color("#17211E"), Typeface.NORMAL);
        // This overrides the size of 10 passed to text().
        receiptView.setTextSize(10.5f);
        receiptView.setTypeface(Typeface.MONOSPACE);
        receiptView.setTextIsSelectable(true);
        receiptView.setLineSpacing(dp(2), 1f);
        receiptView.setPadding(dp(14), dp(22), dp(14), dp(28));
        receiptView.setBackground(rounded(Color.WHITE, dp(17), color("#D9DFDA"), 1));
        liftCard(receiptView, 8);
        paper.addView(receiptView, matchWrap());
        content.addView(paper, topMargin(matchWrap(), dp(14)));
        addReceiptQrPreviews(content, receipt);

        LinearLayout bottomHint = horizontal();
        bottomHint.setGravity(Gravity.CENTER);
        TextView hint = text("Scroll to review · Long-press to copy text", 11, color("#71847D"), Typeface.NORMAL);
        hint.setGravity(Gravity.CENTER);
        bottomHint.addView(hint, matchWrap());
        content.addView(bottomHint, topMargin(matchWrap(), dp(14)));
        scroll.addView(content, matchWrap());
        // A height of 0 with weight 1 lets the scroll area fill the space between the header and
        // the action bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actionBar = vertical();
        actionBar.setPadding(dp(18), dp(12), dp(18), dp(16));
        actionBar.setBackgroundColor(Color.WHITE);
        // Without a completed order there is only a Done button. Share, edit and reprint appear
        // only for a saved bill.
        if (reprintTarget == null) {
            Button done = primaryButton("Done viewing  →");
            setButtonIcon(done, R.drawable.ui_icon_close, 18);
            done.setOnClickListener(v -> dialog.dismiss());
            actionBar.addView(done, matchWrap());
        } else {
            Button share = primaryButton("Share PDF  ↗");
            setButtonIcon(share, R.drawable.ui_icon_share, 19);
            share.setContentDescription("Share this completed bill as a PDF");
            share.setOnClickListener(v -> shareCompletedBill(reprintTarget));
            actionBar.addView(share, matchWrap());

            LinearLayout actions = horizontal();
            Button edit = secondaryButton("Edit bill");
            setButtonIcon(edit, R.drawable.ui_icon_edit, 18);
            edit.setOnClickListener(v -> {
                // The preview is dismissed before editing starts, so the dialog does not stay
                // above the editor.
                dialog.dismiss();
                beginEditingOrder(reprintTarget);
            });
            actions.addView(edit, weightWrap(1));
            // Printer availability is read once, when the dialog is built. The button label and
            // its action stay fixed even if the printer state changes while the dialog is open.
            boolean canUsePrinterNow = canPrintNow();
            Button reprint = secondaryButton(canUsePrinterNow ? "Reprint now" : "Printer options");
            setButtonIcon(reprint, R.drawable.ui_icon_printer, 18);
            reprint.setOnClickListener(v -> {
                if (canUsePrinterNow) {
                    reprintCompletedOrder(reprintTarget);
                } else {
                    showPrinterRecoveryDialog(dialog);
                }
            });
            actions.addView(reprint, leftMargin(weightWrap(1.35f), dp(10)));
            actionBar.addView(actions, topMargin(matchWrap(), dp(8)));
        }
        root.addView(actionBar, matchWrap());
        applySafeArea(root);
        dialog.setContentView(root);
        // Full-screen settings are applied once the dialog is showing, and insets are requested
        // again so applySafeArea can use the dialog's own window.
        dialog.setOnShowListener(activeDialog -> {
            configureFullScreenDialog(dialog);
            root.requestApplyInsets();
        });
        // Closing the preview returns the activity to full-screen mode.
        dialog.setOnDismissListener(activeDialog -> enableFullScreenMode());
        dialog.show();
    }

    private void addReceiptQrPreviews(LinearLayout content, ReceiptData receipt) {
        // A text-only preview has no receipt data, so no QR cards are added.
        if (receipt == null) {
            return;
        }
        if (receipt.hasPaymentQr()) {
            View payment = receiptQrPreview(
                    "SCAN TO PAY",
                    "Open your UPI app and confirm the business name and amount.",
                    receipt.paymentQrPayload);
            if (payment != null) {
                content.addView(payment, topMargin(matchWrap(), dp(14)));
            }
        }
        if (receipt.hasReviewQr()) {
            View review = receiptQrPreview(
                    "LEAVE A REVIEW",
                    "Scan to share your experience with this business.",
                    receipt.reviewQrPayload);
            if (review != null) {
                content.addView(review, topMargin(matchWrap(), dp(14)));
            }
        }
    }

    /**
     * Returns null when the QR cannot be rendered, and the callers skip the card.
     */
    private View receiptQrPreview(String title, String subtitle, String payload) {
        try {
            // The 480 px bitmap is scaled down to fit the 190 dp image.
            Bitmap qr = QrCodeUtils.createBitmap(payload, 480);
            LinearLayout card = vertical();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            card.setBackground(rounded(Color.WHITE, dp(20), color("#D9DFDA"), 1));
            liftCard(card, 6);
            TextView heading = text(title, 13, color("#173A32"), Typeface.BOLD);
            heading.setLetterSpacing(0.1f);
            heading.setGravity(Gravity.CENTER);
            card.addView(heading, matchWrap());
            ImageView image = new ImageView(this);
            image.setImageBitmap(qr);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(title.toLowerCase(Locale.US) + " QR code");
            card.addView(image, topMargin(fixed(dp(190), dp(190)), dp(10)));
            TextView note = text(subtitle, 11, color("#60786F"), Typeface.NORMAL);
            note.setGravity(Gravity.CENTER);
            note.setMaxLines(3);
            card.addView(note, topMargin(matchWrap(), dp(8)));
            return card;
        } catch (IllegalArgumentException | WriterException error) {
            // The QR card is left out when the code cannot be rendered.
            return null;
        }
    }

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

    private static final int QR_RECEIPT_PREVIEW_BITMAP_SIZE = 240;

    private static final float WEIGHT_PARENT = 1f;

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
        receipt.addView(topDivider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(9)));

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
        receipt.addView(bottomDivider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(9)));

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
        receipt.addView(footerDivider, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)), dp(8)));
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
        startActivityForResult(intent, REQUEST_PAYMENT_QR_IMAGE);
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
                String categoryName = category.getText().toString().trim();
                String itemName = name.getText().toString().trim();
                // The fields are checked in order: category, name, then price. Any value
                // parseAmount yields at or below zero is rejected.
                int amount = parseAmount(price);
                if (categoryName.isEmpty()) { category.requestFocus(); Toast.makeText(this, "Enter a category.", Toast.LENGTH_SHORT).show(); return; }
                if (itemName.isEmpty()) { name.requestFocus(); Toast.makeText(this, "Enter an item name.", Toast.LENGTH_SHORT).show(); return; }
                if (amount <= 0) { price.requestFocus(); Toast.makeText(this, "Enter a price greater than Rs 0.", Toast.LENGTH_SHORT).show(); return; }
                MenuItem item = new MenuItem(categoryName, itemName, description.getText().toString().trim(), amount);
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
        tile.setBackground(rounded(Color.WHITE, dp(18), color("#E1E5E0"), 1));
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
        params.width = 0;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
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
            empty.setBackground(rounded(Color.WHITE, dp(20), color("#E1E5E0"), 1));
            empty.addView(new SoldeLinIllustrationView(this, SoldeLinIllustrationView.EMPTY_BILL),
                    fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(118)));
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
        row.setBackground(rounded(Color.WHITE, dp(16), color("#DDE4DE"), 1));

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
                badge.setTextColor(Color.WHITE);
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

    private interface SegmentSelection {
        void onSelected(String value);
    }

    /**
     * Counts units, not distinct lines. Two of one item plus three of a custom line gives 5.
     */
    private int itemCount() {
        int count = 0;
        for (MenuItem item : menuItems) {
            count += quantityFor(item);
        }
        for (ReceiptLine line : customLines) {
            count += line.quantity;
        }
        return count;
    }

    /**
     * Integer rupees: quantity times unit price for each menu item, plus each custom line's total.
     */
    private int currentSubtotal() {
        int subtotal = 0;
        for (MenuItem item : menuItems) {
            subtotal += quantityFor(item) * item.price;
        }
        for (ReceiptLine line : customLines) {
            subtotal += line.total();
        }
        return subtotal;
    }

    /**
     * Checks the discount text as typed against the live subtotal, for enabling the print button.
     * validateDiscount checks a built ReceiptData instead.
     */
    private boolean isDiscountValid() {
        return parseAmount(draftDiscount) <= currentSubtotal();
    }

    /**
     * A discount equal to the subtotal is allowed, which gives a zero total. The error text and
     * accessibility description both give the maximum.
     */
    private boolean validateDiscount(ReceiptData data, boolean focusIfInvalid) {
        boolean valid = data.discount <= data.subtotal();
        if (discountErrorView != null) {
            if (valid) {
                discountErrorView.setText("");
                discountErrorView.setVisibility(View.GONE);
            } else {
                discountErrorView.setText("Maximum discount is " + ReceiptFormatter.money(data.subtotal()) + ".");
                discountErrorView.setVisibility(View.VISIBLE);
            }
        }
        if (discountEdit != null) {
            discountEdit.setContentDescription(valid ? "Discount in rupees"
                    : "Discount in rupees. Maximum " + data.subtotal());
            if (!valid && focusIfInvalid) {
                discountEdit.requestFocus();
                // Moves the cursor to the end, so the user can correct the number straight away.
                discountEdit.setSelection(discountEdit.getText().length());
            }
        }
        return valid;
    }

    /**
     * Checks run in this order: an empty bill, then the discount, then the printer choice. Only
     * the first failing condition is reported.
     */
    private void printReceipt() {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = buildReceiptData();
        if (data.lines().isEmpty()) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validateDiscount(data, true)) {
            return;
        }
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            setStatus("Choose a printer to continue.");
            Toast.makeText(this, "Select a printer first.", Toast.LENGTH_SHORT).show();
            return;
        }
        print(data, printer, true);
    }

    private void confirmCompleteWithoutPrinting() {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = buildReceiptData();
        if (data.lines().isEmpty()) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validateDiscount(data, true)) {
            return;
        }
        // The snapshot in data and this flag are taken before the dialog opens. Confirming saves
        // the bill as it was when Complete was tapped.
        boolean correction = editingOrder != null;
        new AlertDialog.Builder(this)
                .setTitle(correction ? "Save this correction?" : "Save without printing?")
                .setMessage(correction
                        ? "The existing " + flow.documentNoun + " will be updated without sending another print."
                        : "The " + flow.documentNoun + " will appear in previous " + flow.documentNoun + "s and today\u2019s summary.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(correction ? "Save correction" : "Complete", (dialog, which) -> {
                    completeOrder(data);
                    Toast.makeText(this, correction ? "Correction saved." : capitalize(flow.documentNoun) + " saved.", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Saves the bill as a completed order. A correction replaces the existing record. A new order
     * uses up the current order number.
     */
    private void completeOrder(ReceiptData data) {
        // Keeps the stored discount within the subtotal. The callers already reject a larger
        // discount, so this only guards other callers.
        if (data.discount > data.subtotal()) {
            data.discount = data.subtotal();
        }
        CompletedOrder completed = new CompletedOrder();
        completed.orderNumber = data.orderNumber;
        boolean correction = editingOrder != null;
        // A correction keeps the original completion time and label, so it stays in its original
        // place in history and the daily summary.
        completed.completedAt = correction ? editingOrder.completedAt : System.currentTimeMillis();
        completed.completedAtLabel = correction
                ? editingOrder.completedAtLabel
                : new SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(new Date(completed.completedAt));
        completed.total = data.total();
        int units = 0;
        for (ReceiptLine line : data.lines()) {
            units += line.quantity;
        }
        completed.itemCount = units;
        completed.paymentMethod = data.paymentMethod;
        completed.orderType = data.orderType;
        completed.customerName = data.customerName;
        completed.customerPhone = data.customerPhone;
        completed.note = data.note;
        completed.discount = data.discount;
        completed.lines.addAll(data.lines());
        completed.receiptText = ReceiptFormatter.buildPlainText(data);
        if (correction) {
            store.updateCompletedOrder(completed);
        } else {
            store.saveCompletedOrder(completed);
            // Only new orders use up a number; corrections reuse the edited order's number. The
            // next number is saved so it survives a restart.
            currentOrderNumber += 1;
            store.saveNextOrderNumber(currentOrderNumber);
        }
        // The editing state is cleared before the bill is reset, so the next order is not treated
        // as a correction.
        editingOrder = null;
        clearCurrentBill();
        showHomeScreen();
    }

    private void printTest() {
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            setStatus("Choose a printer to print a test receipt.");
            Toast.makeText(this, "Select a printer first.", Toast.LENGTH_SHORT).show();
            return;
        }
        print(buildTestReceiptData(), printer, false);
    }

    /**
     * Runs the Bluetooth write off the UI thread. The order is only saved after the print
     * succeeds, so a failed print leaves the bill open for another attempt.
     */
    private void print(ReceiptData data, BluetoothDevice printer, boolean completeAfterPrint) {
        if (!ensureBluetoothReady()) {
            return;
        }
        setPrinting(true);
        setStatus("Printing...");
        new Thread(() -> {
            try {
                byte[] payload = ReceiptFormatter.buildEscPosBytes(data);
                EscPosPrinter.print(printer, payload);
                // editingOrder is read here, when the print finishes, not when it started.
                runOnUiThread(() -> {
                    if (completeAfterPrint) {
                        boolean correction = editingOrder != null;
                        completeOrder(data);
                        Toast.makeText(this, correction
                                ? "Corrected " + currentBusinessFlow().documentNoun + " reprinted and updated."
                                : capitalize(currentBusinessFlow().documentNoun) + " printed and saved.", Toast.LENGTH_SHORT).show();
                    } else {
                        setStatus("Printer verified.");
                        Toast.makeText(this, "Sent to printer.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (SecurityException error) {
                // BLUETOOTH_CONNECT can be revoked while the app is running, so the connect call
                // can still throw SecurityException after the earlier check passed.
                runOnUiThread(() -> setStatus("Allow nearby devices to connect your printer."));
            } catch (IOException error) {
                runOnUiThread(() -> {
                    setStatus("Couldn\u2019t connect to the printer.");
                    Toast.makeText(this, "Check printer power and pairing.", Toast.LENGTH_LONG).show();
                });
            } finally {
                // Posted from finally, so the button lock is released on success and on failure.
                // It is queued after the success runnable, so isPrinting stays true until
                // completeOrder has run.
                runOnUiThread(() -> setPrinting(false));
            }
        }, "receipt-printer").start();
    }

    /**
     * Without the printer list UI, only the compact status chip and the buttons are refreshed.
     */
    private void refreshPairedPrinters() {
        if (printerAdapter == null) {
            updateCompactPrinterStatus();
            updatePrinterActionStates();
            return;
        }
        // Each unavailable state clears the device list. A stale selection then can't be printed
        // to.
        if (!hasBluetoothPermission()) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Allow nearby devices to see printers");
            printerAdapter.notifyDataSetChanged();
            setStatus("Allow nearby devices to connect a printer.");
            setPrinterChip("Access needed", color("#FFF3D9"), color("#7B4B00"));
            updatePrinterActionStates();
            return;
        }
        if (bluetoothAdapter == null) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Bluetooth printing isn\u2019t available");
            printerAdapter.notifyDataSetChanged();
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            setPrinterChip("Unavailable", color("#FBE7E4"), color("#A33B2F"));
            updatePrinterActionStates();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Bluetooth is off");
            printerAdapter.notifyDataSetChanged();
            setStatus("Bluetooth off.");
            setPrinterChip("Bluetooth off", color("#FFF3D9"), color("#7B4B00"));
            updatePrinterActionStates();
            return;
        }

        String savedAddress = store.selectedPrinterAddress();
        pairedPrinters.clear();
        pairedPrinterLabels.clear();
        // Defaults to the first entry when the saved address is empty or no longer paired.
        int savedPosition = 0;
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                pairedPrinters.add(device);
                String address = device.getAddress();
                String name = device.getName();
                // Some bonded devices report no name. The address is still shown so entries can be
                // told apart.
                if (name == null || name.trim().isEmpty()) {
                    name = "Bluetooth printer";
                }
                pairedPrinterLabels.add(name + "  " + address);
                if (address.equals(savedAddress)) {
                    savedPosition = pairedPrinters.size() - 1;
                }
            }
        }
        // The placeholder label keeps the spinner from being empty. It has no matching entry in
        // pairedPrinters, so the position check in the listener ignores it.
        if (pairedPrinters.isEmpty()) {
            pairedPrinterLabels.add("No paired printer found");
            setStatus("Pair a printer in Android settings, then refresh this list.");
            setPrinterChip("Not paired", color("#FFF3D9"), color("#7B4B00"));
        } else {
            setStatus("Choose a printer, then print a test receipt.");
            setPrinterChip("Ready", color("#E1F3EA"), color("#0F6B57"));
        }
        printerAdapter.notifyDataSetChanged();
        // labels.size() - 1 is never negative here, because the list holds either real devices or
        // one placeholder.
        printerSpinner.setSelection(Math.min(savedPosition, pairedPrinterLabels.size() - 1));
        // Replaces any earlier listener on each refresh, so only one listener persists the
        // selection.
        printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= pairedPrinters.size()) {
                    return;
                }
                try {
                    store.saveSelectedPrinterAddress(pairedPrinters.get(position).getAddress());
                    updatePrinterActionStates();
                } catch (SecurityException error) {
                    setStatus("Allow nearby devices to connect a printer.");
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        updatePrinterActionStates();
    }

    private void updateCompactPrinterStatus() {
        if (printerChipView == null || statusView == null) {
            return;
        }
        if (!hasBluetoothPermission()) {
            setStatus("Allow nearby devices to connect a printer.");
            setPrinterChip("Access needed", color("#FFF3D9"), color("#7B4B00"));
        } else if (bluetoothAdapter == null) {
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            setPrinterChip("Unavailable", color("#FBE7E4"), color("#A33B2F"));
        } else if (!bluetoothAdapter.isEnabled()) {
            setStatus("Bluetooth off.");
            setPrinterChip("Bluetooth off", color("#FFF3D9"), color("#7B4B00"));
        } else if (store.selectedPrinterAddress().isEmpty()) {
            setStatus("Choose a paired printer to start printing.");
            setPrinterChip("Not connected", color("#FFF3D9"), color("#7B4B00"));
        } else {
            setStatus("Connected and ready to print.");
            setPrinterChip("Ready", color("#E1F3EA"), color("#0F6B57"));
        }
    }

    /**
     * Prefers the spinner's current choice. It falls back to the saved address among bonded
     * devices when the list hasn't been built. Returns null, after asking for permission, when
     * access is missing.
     */
    private BluetoothDevice selectedPrinter() {
        if (!hasBluetoothPermission()) {
            requestBluetoothPermissionIfNeeded();
            return null;
        }
        if (printerSpinner != null) {
            int position = printerSpinner.getSelectedItemPosition();
            if (position >= 0 && position < pairedPrinters.size()) {
                return pairedPrinters.get(position);
            }
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return null;
        }
        String selectedAddress = store.selectedPrinterAddress();
        if (selectedAddress.isEmpty()) {
            return null;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices == null) {
            return null;
        }
        for (BluetoothDevice device : devices) {
            if (selectedAddress.equals(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    private boolean ensureBluetoothReady() {
        if (!hasBluetoothPermission()) {
            requestBluetoothPermissionIfNeeded();
            return false;
        }
        if (bluetoothAdapter == null) {
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            return false;
        }
        // Opens the Bluetooth settings screen so the user can turn it on. The print is not retried
        // automatically.
        if (!bluetoothAdapter.isEnabled()) {
            setStatus("Bluetooth off.");
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            return false;
        }
        return true;
    }

    private boolean hasBluetoothPermission() {
        // Before API 31 (Android 12) Bluetooth access is granted at install, so no runtime check
        // is needed. From 31 on, both CONNECT and SCAN must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestBluetoothPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasBluetoothPermission()) {
            return;
        }
        if (isBluetoothPermissionPermanentlyDenied()) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Recorded before the request is shown, so a denial that blocks further prompts is
        // recognised next time.
        store.markBluetoothPermissionRequested();
        requestPermissions(new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
        }, REQUEST_BLUETOOTH_CONNECT);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user has blocked further prompts. The stored "requested" flag separates these two cases.
     * Only then is the user sent to app settings.
     */
    private boolean isBluetoothPermissionPermanentlyDenied() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                && store.wasBluetoothPermissionRequested()
                && !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private String permissionActionLabel() {
        return isBluetoothPermissionPermanentlyDenied() ? "Open app settings" : "Allow nearby devices";
    }

    /**
     * True only when access is granted, Bluetooth is on, and the saved printer address is still
     * among the bonded devices.
     */
    private boolean canPrintNow() {
        if (!hasBluetoothPermission() || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        String selectedAddress = store.selectedPrinterAddress();
        if (selectedAddress.isEmpty()) {
            return false;
        }
        // getBondedDevices can throw SecurityException if access was withdrawn. This state check
        // then treats the printer as unavailable instead of crashing.
        try {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices == null) {
                return false;
            }
            for (BluetoothDevice device : devices) {
                if (selectedAddress.equals(device.getAddress())) {
                    return true;
                }
            }
        } catch (SecurityException error) {
            return false;
        }
        return false;
    }

    private BluetoothAdapter resolveBluetoothAdapter() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Printing locks both the printer actions and checkout, so a second print can't start before
     * the first finishes.
     */
    private void setPrinting(boolean printing) {
        isPrinting = printing;
        updatePrinterActionStates();
        updateCheckoutButtonState();
    }

    private void updatePrinterActionStates() {
        boolean permissionReady = hasBluetoothPermission();
        if (printerPermissionButton != null) {
            printerPermissionButton.setText(permissionActionLabel());
            printerPermissionButton.setVisibility(permissionReady ? View.GONE : View.VISIBLE);
        }
        if (printerSpinner != null) {
            printerSpinner.setEnabled(permissionReady);
            printerSpinner.setAlpha(permissionReady ? 1f : 0.55f);
        }
        if (printerRefreshButton != null) {
            printerRefreshButton.setEnabled(permissionReady && !isPrinting);
            // Disabled controls are dimmed to 0.55 alpha, because setEnabled alone doesn't change
            // how these custom-styled buttons look.
            printerRefreshButton.setAlpha(printerRefreshButton.isEnabled() ? 1f : 0.55f);
        }
        if (testButton != null) {
            testButton.setEnabled(!isPrinting && canPrintNow());
            testButton.setAlpha(testButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void updateCheckoutButtonState() {
        if (printButton != null) {
            // Checkout needs at least one unit and a discount no larger than the subtotal.
            printButton.setEnabled(!isPrinting && itemCount() > 0 && isDiscountValid());
            printButton.setAlpha(printButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void setStatus(String text) {
        if (statusView != null) statusView.setText(text);
    }

    private void setPrinterChip(String text, int background, int textColor) {
        if (printerChipView == null) return;
        printerChipView.setText(text);
        printerChipView.setTextColor(textColor);
        printerChipView.setBackground(rounded(background, dp(8), 0, 0));
    }

    private int parseAmount(EditText field) {
        if (field == null) {
            return 0;
        }
        return parseAmount(field.getText().toString().trim());
    }

    /**
     * Amounts are whole rupees. Blank, non-numeric or overflowing input gives 0, and negatives are
     * clamped to 0. For example, " 120 " gives 120, "-50" gives 0, "12.5" gives 0, and
     * "99999999999" gives 0.
     */
    private int parseAmount(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void bindReceiptUpdates(EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateOrderViews(); }
        });
    }

    /**
     * Only hides the error, never shows it. Showing it is left to the submit path. Quantity fields
     * need a value above 0; other fields need any non-blank text.
     */
    private void clearValidationErrorWhenValid(EditText field, TextView error, boolean quantity) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                boolean clear = quantity ? parseAmount(s.toString()) > 0 : !s.toString().trim().isEmpty();
                if (clear) error.setVisibility(View.GONE);
            }
        });
    }

    private View segmentedControl(String label, String[] values, String selectedValue, Map<String, Button> registry, SegmentSelection callback) {
        LinearLayout container = vertical();
        container.addView(label(label), matchWrap());
        LinearLayout group = horizontal();
        group.setGravity(Gravity.CENTER_VERTICAL);
        // The registry is refilled on each build, so styling only ever targets the current
        // buttons.
        registry.clear();
        for (String value : values) {
            Button button = segmentButton(value);
            button.setOnClickListener(v -> callback.onSelected(value));
            registry.put(value, button);
            // The first button gets no left margin, detected by the registry holding one entry.
            // Duplicate values share one registry entry, so the later buttons would keep a zero
            // margin and the registry would hold only the last one.
            group.addView(button, leftMargin(weightWrap(1), registry.size() == 1 ? 0 : dp(6)));
        }
        container.addView(group, topMargin(matchWrap(), dp(6)));
        updateSegmentStyles(registry, selectedValue);
        return container;
    }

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

    private View illustration(int scene, int heightDp) {
        SoldeLinIllustrationView view = new SoldeLinIllustrationView(this, scene);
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
                businessTypeCard(CUSTOM_BUSINESS_CHOICE, "Name it and choose an icon", 0, true),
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
      lp.setMargins(0, 0, dp(6), dp(7));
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
    // The height is fixed, so only the width scrolls.
    box.addView(iconScroller, topMargin(fixed(ViewGroup.LayoutParams.MATCH_PARENT, dp(205)), dp(8)));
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
      lp.setMargins(0, 0, dp(6), dp(7));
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
    String lowerName = name.toLowerCase(Locale.US);
    if (lowerName.contains("drink") || lowerName.contains("breakfast")) return R.drawable.business_icon_cafe;
    if (lowerName.contains("meal") || lowerName.contains("main") || lowerName.contains("food") || lowerName.contains("biriyani")
        || lowerName.contains("biryani") || lowerName.contains("rice") || lowerName.contains("curry")) return R.drawable.business_icon_restaurant;
    if (lowerName.contains("service") || lowerName.contains("fee")) return R.drawable.business_icon_services;
    if (lowerName.contains("care") || lowerName.contains("medicine") || lowerName.contains("health")) return R.drawable.business_icon_pharmacy;
    if (lowerName.contains("fresh") || lowerName.contains("staple") || lowerName.contains("grocery")) return R.drawable.business_icon_grocery;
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
