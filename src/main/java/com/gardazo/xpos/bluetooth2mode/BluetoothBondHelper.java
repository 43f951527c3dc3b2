package com.gardazo.xpos.bluetooth2mode;

import android.bluetooth.BluetoothDevice;

import com.gardazo.xpos.Tip;

/**
 * Pairs with and unpairs from a reader. Unpairing goes through the framework's hidden
 * removeBond method.
 */
public class BluetoothBondHelper {
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    public static boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Tip.w("removeBond: " + e);
            return false;
        }
    }
}
