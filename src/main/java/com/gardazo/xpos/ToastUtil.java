/*
 * Shows a long toast only while toastEnabled is true. Nothing in this class sets it, so it stays
 * false.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static boolean toastEnabled = false;

    public static void showToast(Context context, String msg) {
        if (toastEnabled)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
