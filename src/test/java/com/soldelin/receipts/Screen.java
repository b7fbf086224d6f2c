package com.soldelin.receipts;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: drives MainActivity through the views a user sees, in the window on top. */
final class Screen {
    final Activity activity;

    private Screen(Activity activity) {
        this.activity = activity;
    }

    /** Starts MainActivity and lets the 650 ms splash pass. */
    static Screen start() {
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return screen;
    }

    /** The showing dialog's content, or the activity's. */
    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The visible texts on top, joined by new lines. */
    String texts() {
        StringBuilder builder = new StringBuilder();
        for (TextView view : all(root(), TextView.class)) {
            builder.append(view.getText()).append('\n');
        }
        return builder.toString();
    }

    boolean shows(String text) {
        return texts().contains(text);
    }

    TextView text(String text) {
        for (TextView view : all(root(), TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + texts());
    }

    /** Clicks the view showing this text, or the nearest clickable view around it. */
    Screen click(String text) {
        View view = text(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertNotNull(view);
        view.performClick();
        idle();
        return this;
    }

    /** Clicks the view whose content description is this text. */
    Screen clickDescribed(String description) {
        for (View view : all(root(), View.class)) {
            if (view.getContentDescription() != null
                    && view.getContentDescription().toString().equals(description)) {
                view.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("Nothing described as \"" + description + "\"");
    }

    /** Clicks the button in the home or settings row titled with this text. */
    Screen clickAction(String title) {
        ViewGroup row = (ViewGroup) text(title).getParent().getParent();
        all(row, android.widget.Button.class).get(0).performClick();
        idle();
        return this;
    }

    /** From home, completes a food bill of these catalog items without printing. */
    Screen completeBill(String... items) {
        newBillItems();
        for (String item : items) {
            click(item);
        }
        return click("Continue  →").click("Complete order  →").click("Complete");
    }

    EditText field(String hint) {
        for (EditText edit : all(root(), EditText.class)) {
            if (edit.getHint() != null && edit.getHint().toString().equals(hint)) {
                return edit;
            }
        }
        throw new AssertionError("No field \"" + hint + "\" in:\n" + texts());
    }

    Screen type(String hint, String value) {
        field(hint).setText(value);
        idle();
        return this;
    }

    Screen back() {
        activity.onBackPressed();
        idle();
        return this;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Walks the first-run setup with the given business type, name and first item. */
    static Screen onboard(String businessType, String name, String item, String price) {
        return start().click("Set up my counter  →").click(businessType).finishSetup(name, item, price);
    }

    /** A cafe whose catalog is the suggested one: Tea 20, Coffee 40, Sandwich 80, Cake Slice 60, Combo Meal 120. */
    static Screen cafe() {
        return onboard("Cafe", "Lotus Cafe", "Masala Tea", "25").clickDescribed("Settings")
                .click("Catalog items").click("Restore suggested items").click("Replace catalog")
                .click("Back").click("Done");
    }

    /** From home, a new food bill at its items step, with the default service, payment and no customer. */
    Screen newBillItems() {
        return click("New bill  →").click("Continue  →").click("Continue  →").click("Skip / continue  →");
    }

    /** Runs the main looper until the condition holds, while other threads (printing, QR reading) work. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Continues the first-run setup from the business type step. */
    Screen finishSetup(String name, String item, String price) {
        click("Continue  →")
                .type("Business name", name).click("Continue  →")
                .type("Business phone", "98450 12345").type("Shop, street, area", "12 Market Road")
                .click("Continue  →")
                .type("Thank you. Visit again!", "Come back soon").click("Continue  →")
                .type("Price in rupees", price);
        // The item name field's hint depends on the billing mode; the category hint lists several.
        for (EditText edit : all(root(), EditText.class)) {
            if (edit.getHint().toString().startsWith("e.g.") && edit.getText().length() == 0
                    && !edit.getHint().toString().contains(",")) {
                edit.setText(item);
            }
        }
        return click("Continue  →").click("Skip printer & finish  →");
    }

    static void grant(String... permissions) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
