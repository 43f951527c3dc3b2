/*
 * Runs one Bluetooth connection on its own thread. run() blocks reading the socket and hands each
 * chunk to every registered listener while the device reports connected; write() is called from
 * other threads to send data in chunks. A read failure marks the device disconnected and posts
 * handler message 2, and a write failure posts message 32. cancel() sets a flag and closes the
 * socket, which makes the blocking read fail and ends the loop. The flag then stops onDisconnected
 * from closing the socket a second time.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class ConnectedThread extends Thread {
    private final static String TAG = "IBridgeConnectedThread";

    private final BluetoothSocket socket;

    /**
     * Both stay null if the socket could not supply its streams; that failure is only logged.
     */
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final BtBridge.BridgeHandler handler;
    private final BtConnection device;
    /**
     * Shared by reference with the manager, so listeners added or removed there are seen on the
     * next read; the loop iterates a clone so changes made meanwhile do not disturb it.
     */
    private ArrayList<BtBridge.BtConnectListener> receivers;

    /**
     * Staging area used only by write(); reads go into a separate local array in run().
     */
    private byte[] buffer;
    private static final int BUFFER_SIZE = 65536;

    private boolean cancelled = false;

    public ConnectedThread(BluetoothSocket socket, BtConnection device, BtBridge.BridgeHandler handler, ArrayList<BtBridge.BtConnectListener> receivers) {

        android.util.Log.d(TAG, "create ConnectedThread: " + device.getDeviceName());


        this.socket = socket;
        this.device = device;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        this.handler = handler;
        this.receivers = receivers;

        buffer = new byte[BUFFER_SIZE];

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        this.inputStream = tmpIn;
        this.outputStream = tmpOut;

        cancelled = false;
    }

    @Override
    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        // This array is reused for every read and published through device.buffer, so a listener
        // must copy what it needs before returning; each callback carries at most 1024 bytes.
        byte[] buffer = new byte[1024];
        int bytes;

        // Keep listening to the InputStream while connected
        while (true) {
            try {

                // Read from the InputStream
                bytes = inputStream.read(buffer);
                device.buffer = buffer;
                device.length = bytes;

                if (receivers != null) {
                    ArrayList<BtBridge.BtConnectListener> copy = (ArrayList<BtBridge.BtConnectListener>) receivers
                            .clone();
                    int size = copy.size();
                    BtBridge.BtConnectListener listener;
                    for (int i = 0; i < size; i++) {
                        listener = copy.get(i);
                        // Checked per listener, so delivery stops as soon as the device is marked
                        // disconnected, even partway through the list.
                        if (device.isConnected()) {
                            listener.onDataReceived(device, device.buffer, device.length);
                        }

                    }
                }
            } catch (IOException e) {
                // Any read failure ends the thread through this path, including the one caused by
                // cancel() closing the socket.
                Log.e(TAG, "disconnected", e);
                onDisconnected(e.getMessage());
                break;
            }
        }
    }

    private void onDisconnected(String exceptionMsg) {
        if (null != device) {
            device.setConnected(false);
        }

        Message msg = handler.obtainMessage(2);
        msg.obj = device;
        Bundle b = new Bundle();
        b.putString("exception", exceptionMsg);
        msg.setData(b);
        handler.sendMessage(msg);

        // After cancel() the socket is already closed, so it is closed here only when the read
        // failed on its own.
        if (!cancelled) {
            closeSocket(socket);
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buf The bytes to write
     */
    public void write(byte[] buf, int length) {
        try {
            BtBridge.log("write data in Connections's ConnectionThread:" + length);
            int off = 0;
            // Copies at most BUFFER_SIZE bytes per pass; for example, a length of 150000 is sent
            // as 65536, 65536 and 18928 bytes. length must not exceed buf.length, or arraycopy
            // throws.
            while (off < length) {
                int len = Math.min(length - off, BUFFER_SIZE);
                System.arraycopy(buf, off, buffer, 0, len);
                outputStream.write(buffer, 0, len);
                off += len;
            }

            outputStream.flush();
        } catch (IOException e) {
            // write() runs on the caller's thread, so errors are reported through the handler
            // rather than ending run().
            Message msg = handler.obtainMessage(32);
            msg.obj = device;
            Bundle b = new Bundle();
            b.putString("exception", e.getMessage());
            msg.setData(b);
            handler.sendMessage(msg);
            BtBridge.log("Exception during write");
            Log.e(TAG, "Exception during write", e);
        }
    }

    public void cancel() {
        cancelled = true;

        closeSocket(socket);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        if (!(object instanceof ConnectedThread))
            return false;

        ConnectedThread conn = (ConnectedThread) object;
        return conn.device.equals(device);
    }

    public BtConnection getDevice() {
        return device;
    }

    /**
     * Closes the input stream, the output stream and then the socket, each in its own try so one
     * failure does not skip the rest; a null socket is ignored.
     */
    static void closeSocket(BluetoothSocket socket) {
        if (null != socket) {
            try {
                InputStream is = socket.getInputStream();
                if (null != is) {
                    is.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            try {
                OutputStream os = socket.getOutputStream();
                if (null != os) {
                    os.close();
                }
            } catch (IOException oe) {
                oe.printStackTrace();
            }

            try {
                socket.close();
            } catch (IOException se) {
                se.printStackTrace();
            }
        }
    }
}
