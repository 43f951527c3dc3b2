package com.gardazo.xpos.utils;

import android.os.Build;

/**
 * Build.MODEL checks of the terminals the SDK runs on.
 */
public class DeviceModelUtils {

    /**
     * Terminals with the four card-reader LEDs: D20 and FP9810 drive them through LedManager, D50
     * through broadcast intents.
     */
    public static boolean isLedSupportedDevice() {
        return "D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL) || "D50".equals(Build.MODEL);
    }
}
