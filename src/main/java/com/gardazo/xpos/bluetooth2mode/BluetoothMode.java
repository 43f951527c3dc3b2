package com.gardazo.xpos.bluetooth2mode;

/**
 * Whether classic Bluetooth runs over the Android stack (the default) rather than a vendor stack.
 */
public class BluetoothMode {
    private static volatile boolean androidMode = true;

    public static boolean isAndroidMode() {
        return androidMode;
    }

    public static void setAndroidMode(boolean android) {
        androidMode = android;
    }
}
