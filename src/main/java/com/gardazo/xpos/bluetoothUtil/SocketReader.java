package com.gardazo.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the connected socket while {@link #running} and hands each chunk to the listener; a
 * read failure while running is reported as CONNECTED_FAIL. {@link #write} sends hex text on
 * the same socket.
 */
public class SocketReader extends Thread {
    public interface DataListener {
        void onData(byte[] buf, int len);

        void onConnectionState(BluetoothTools.BluetoothConnectState state);
    }

    public volatile boolean running = false;
    private final BluetoothSocket socket;
    private final DataListener listener;

    public SocketReader(BluetoothSocket socket, DataListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            while (running) {
                int n = in.read(buf);
                if (n < 0) {
                    throw new IOException("end of stream");
                }
                if (n > 0 && listener != null) {
                    listener.onData(buf, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (running) {
                running = false;
                BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTED_FAIL);
                if (listener != null) {
                    listener.onConnectionState(BluetoothTools.BluetoothConnectState.CONNECTED_FAIL);
                }
            }
        }
    }

    /** Sends a frame given as hex text. */
    public boolean write(String hex) {
        try {
            byte[] data = Util.HexStringToByteArray(hex);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            Tip.w("SocketReader write: " + e);
            return false;
        }
    }

    public void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            Tip.w("SocketReader close: " + e);
        }
    }
}
