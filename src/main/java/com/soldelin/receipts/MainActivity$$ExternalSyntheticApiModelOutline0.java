package com.soldelin.receipts;

import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

/**
 * Static helpers that touch newer-platform members. Callers check the API level first.
 */
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
