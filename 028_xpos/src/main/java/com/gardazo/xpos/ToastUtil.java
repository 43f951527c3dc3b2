/*
 * Shows long toasts only while the private enabled flag is true, and it starts false.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static boolean enabled = false;

    public static void showToast(Context context, String text) {
        if (enabled)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
