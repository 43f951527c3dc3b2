/*
 * Stand-in for the USB serial driver library's read loop (not on Maven Central). Written from its
 * callers: run it on an executor; it reads the port and hands each chunk to the listener until
 * stop() or a read error, which it reports to the listener.
 */
package com.gardazo.xpos.otg;

import java.io.IOException;

public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT_MS = 200;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        try {
            while (running) {
                int n = port.read(buf, READ_TIMEOUT_MS);
                if (n > 0 && running) {
                    byte[] data = new byte[n];
                    System.arraycopy(buf, 0, data, 0, n);
                    listener.onNewData(data);
                }
            }
        } catch (IOException e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
