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

    /** The D20 terminal, whose reader sits on the UART with reset and CTS lines. */
    public static boolean isD20() {
        return "D20".equals(Build.MODEL);
    }

    /** Terminals with the reader built in (its UART reached through the port daemon). */
    public static boolean isIntegratedDevice() {
        return isD20() || "D60".equalsIgnoreCase(Build.MODEL) || "MP600".equalsIgnoreCase(Build.MODEL);
    }

    /** Terminals whose LED controller (CardReaderPower, started by initSound) the service drives. */
    public static boolean needsSoundInit() {
        return isLedSupportedDevice();
    }
}
