/*
 * Stand-in for the vendor's 4-mode Bluetooth bridge library (no published artifact). Written
 * from its callers: it opens an RFCOMM (serial port profile) link to a device, hands incoming
 * bytes to the data listeners and reports link results to the connection listeners.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothBridge {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface ConnectionListener {
        void onConnected(BluetoothIBridgeDevice device);

        void onDisconnected(BluetoothIBridgeDevice device);

        void onConnectFailed(BluetoothIBridgeDevice device, String message);

        void onDisconnectFailed(BluetoothIBridgeDevice device, String message);

        void onDeviceReady();
    }

    public interface DataListener {
        void onDataRead(BluetoothIBridgeDevice device, byte[] buffer, int length);

        void onWriteFailed(BluetoothIBridgeDevice device, String message);
    }

    private final Context context;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();

    public BluetoothBridge(Context context) {
        this.context = context;
    }

    public void registerListener(ConnectionListener l) {
        connectionListeners.add(l);
    }

    public void registerListener(DataListener l) {
        dataListeners.add(l);
    }

    public void unregisterListener(ConnectionListener l) {
        connectionListeners.remove(l);
    }

    public void unregisterListener(DataListener l) {
        dataListeners.remove(l);
    }

    /** Starts the link on its own thread; the result reaches the connection listeners. */
    public boolean connectDevice(final BluetoothIBridgeDevice device) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || device == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = adapter.getRemoteDevice(device.getAddress())
                            .createRfcommSocketToServiceRecord(SPP);
                    s.connect();
                    device.socket = s;
                } catch (IOException | RuntimeException e) {
                    for (ConnectionListener l : connectionListeners) l.onConnectFailed(device, String.valueOf(e));
                    return;
                }
                for (ConnectionListener l : connectionListeners) l.onConnected(device);
                for (ConnectionListener l : connectionListeners) l.onDeviceReady();
                readLoop(device);
            }
        }, "BluetoothBridge-" + device.getAddress()).start();
        return true;
    }

    private void readLoop(BluetoothIBridgeDevice device) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = device.socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] chunk = new byte[n];
                System.arraycopy(buf, 0, chunk, 0, n);
                for (DataListener l : dataListeners) l.onDataRead(device, chunk, n);
            }
        } catch (IOException | RuntimeException e) {
            // link closed
        }
        if (device.socket != null) {
            device.socket = null;
            for (ConnectionListener l : connectionListeners) l.onDisconnected(device);
        }
    }

    public void send(BluetoothIBridgeDevice device, byte[] data, int length) {
        try {
            device.socket.getOutputStream().write(data, 0, length);
            device.socket.getOutputStream().flush();
        } catch (IOException | RuntimeException e) {
            for (DataListener l : dataListeners) l.onWriteFailed(device, String.valueOf(e));
        }
    }

    public void disconnectDevice(BluetoothIBridgeDevice device) {
        BluetoothSocket s = device.socket;
        device.socket = null;
        try {
            if (s != null) s.close();
            for (ConnectionListener l : connectionListeners) l.onDisconnected(device);
        } catch (IOException e) {
            for (ConnectionListener l : connectionListeners) l.onDisconnectFailed(device, String.valueOf(e));
        }
    }

    public void destroy() {
        connectionListeners.clear();
        dataListeners.clear();
    }
}
