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
        Screen screen = start();
        screen.click("Set up my counter  →").click(businessType).click("Continue  →")
                .type("Business name", name).click("Continue  →")
                .type("Business phone", "98450 12345").type("Shop, street, area", "12 Market Road")
                .click("Continue  →")
                .type("Thank you. Visit again!", "Come back soon").click("Continue  →")
                .type(screen.field("Price in rupees").getHint().toString(), price);
        for (EditText edit : all(screen.root(), EditText.class)) {
            if (edit.getHint().toString().startsWith("e.g.") && edit.getText().length() == 0
                    && !edit.getHint().toString().contains(",")) {
                edit.setText(item);
            }
        }
        return screen.click("Continue  →").click("Skip printer & finish  →");
    }

    static void grant(String... permissions) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
