/*
 * Resolves a remote Bluetooth device from a MAC address once, then creates unconnected RFCOMM
 * sockets to a fixed service UUID on demand; callers must connect each socket themselves and
 * handle null.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnector {
    private BluetoothDevice device = null;

    public BluetoothConnector(String mac) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        device = mAdapter.getRemoteDevice(mac);
    }

    public BluetoothSocket createSocket() {
        if (device == null)
            return null;

        BluetoothSocket socket = null;
        try {
            socket = device
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            // creation failed; null is returned
        }

        return socket;
    }
}
