/*
 * Stand-in for the device handle of the vendor's 4-mode Bluetooth bridge library (no published
 * artifact). Written from its callers: a remote reader named by its address, and whether the
 * bridge holds a live link to it.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;

public class BluetoothIBridgeDevice {
    private final String address;
    volatile BluetoothSocket socket;

    private BluetoothIBridgeDevice(String address) {
        this.address = address;
    }

    public static BluetoothIBridgeDevice fromAddress(String address) {
        return new BluetoothIBridgeDevice(address);
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }
}
