/*
 * Runs on its own thread to pass bytes from a connected Bluetooth socket into the owning
 * connection's data sink, and writes outgoing byte arrays to the same socket. The constructor
 * opens both socket streams before the thread starts. run reads one byte at a time. Every I/O
 * failure (opening the streams, reading, writing or closing) ends in owner.disconnect(), so the
 * connection has a single teardown path.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BluetoothConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    final BluetoothConnection owner;

    public BluetoothConnectedThread(BluetoothConnection connection, BluetoothSocket bluetoothSocket) {
        this.owner = connection;
        PosLog.logDebug("create ConnectedThread");
        socket = bluetoothSocket;
        // The locals let the final fields be assigned exactly once even when opening a stream
        // throws; in that case the owner is told to disconnect and the stream fields that were not
        // yet set stay null.
        InputStream inputStream1 = null;
        OutputStream outputStream1 = null;
        try {
            inputStream1 = socket.getInputStream();
            outputStream1 = socket.getOutputStream();
        } catch (IOException e) {
            PosLog.logException(e);
            connection.disconnect();
        }
        inputStream = inputStream1;
        outputStream = outputStream1;
    }

    @Override
    public void run() {
        PosLog.logInfo("BEGIN mConnectedThread");
        while (true) {
            // Starting at -1 makes a read IOException fall into the same branch as end of stream,
            // so either case disconnects the owner and ends the thread.
            int value = -1;
            try {
                value = inputStream.read();
            } catch (IOException e) {
                e.printStackTrace();
                PosLog.logDebug("mmInStream.read() IOException <<<");
            }
            if (value != -1) {
                // Each received byte goes to the sink as soon as it is read; nothing is buffered
                // here.
                owner.dataSink.write(value);
            } else {
                PosLog.logDebug("mmInStream.read() connectionLost <<<");
                owner.disconnect();
                return;
            }
        }
    }

    public void write(byte[] data) {
        try {
            outputStream.write(data);
            // The flush pushes each call's bytes out together instead of leaving them in the
            // stream.
            outputStream.flush();
        } catch (IOException e) {
            PosLog.logException(e);
            owner.disconnect();
        }
        PosLog.logInfo("WRITE:" + HexUtil.toHex(data));
        DebugLog.writeLog("WRITE:" + HexUtil.toHex(data));
    }

    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            PosLog.logException(e);
            owner.disconnect();
        }
    }
}
