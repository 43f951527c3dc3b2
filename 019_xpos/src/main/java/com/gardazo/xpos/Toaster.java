package com.gardazo.xpos;

import android.content.Context;
import android.widget.Toast;

/**
 * UI Toasts for debugging, shown only when enabled.
 */
public class Toaster {

    /**
     * Private, false and without a setter, so showToast never shows anything.
     */
    private static boolean toastEnabled = false;

    public static void showToast(Context activity, String msg) {
        if (toastEnabled) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }
}
