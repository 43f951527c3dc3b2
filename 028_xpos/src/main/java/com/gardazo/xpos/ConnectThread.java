package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
class ConnectThread extends Thread {
    final BluetoothConnection owner;
    private final BluetoothSocket socket;
    private final BluetoothDevice device;

    public ConnectThread(final BluetoothConnection owner,final BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            tmp = device.createRfcommSocketToServiceRecord(BluetoothConnection.SERVICE_UUID);
        } catch (IOException e) {
            PosLog.logException(e);
        }
        this.socket = tmp;
    }

    public void run() {
        PosLog.logInfo("BEGIN mConnectThread");
        setName("ConnectThread");
        // Discovery is cancelled first because an ongoing scan slows down the connection attempt.
        BluetoothConnection.adapter.cancelDiscovery();
        if (socket == null) {
            owner.connectionFailed();
            return;
        }
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            socket.connect();
        } catch (IOException e) {
            // Failure is reported to the owner before the socket is closed and run() returns.
            owner.connectionFailed();
            try {
                socket.close();
            } catch (IOException e2) {
                PosLog.logException(e2);
            }
            return;
        }
        // Reset the ConnectThread because we're done
        synchronized (owner) {
            owner.connectThread = null;
        }
        owner.connected(socket, device);
    }

    /**
     * Closing the socket from another thread makes a blocked connect() throw, which ends run()
     * through the failure path.
     */
    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            PosLog.logException(e);
        }
    }
}
