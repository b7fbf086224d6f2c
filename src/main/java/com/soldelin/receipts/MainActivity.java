package com.soldelin.receipts;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.NotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        body.addView(hero, fixed(-1, dp(FLOW_IMAGE_WINDOW_DP)));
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
                -1, 0, 1));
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

}
