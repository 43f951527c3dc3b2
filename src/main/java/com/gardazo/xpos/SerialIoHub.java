/*
 * Keeps one process-wide connection to the card-reader board's serial port. The first getInstance
 * call opens the port through SerialPortHolder, exposes its output stream as channel, and starts a
 * daemon thread that reads the input stream. The reader thread passes every chunk it reads to each
 * registered DataListener, together with the chunk's size and a running chunk count. If opening
 * fails, the error is logged through Tip, channel stays null and no reader thread runs.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one serial line to the card-reader board, shared through SerialPortHolder: channel writes
 * to the board, and a reader thread hands every chunk it reads to the registered listeners.
 */
public class SerialIoHub {

    /** The board's UART, as the SDK's serial manager opens it. */
    private static final String PORT = "/dev/ttyS3";
    private static final int BAUDRATE = 115200;

    private static SerialIoHub instance;

    /** Stays null when the port cannot be opened. */
    public OutputStream channel;
    /**
     * CopyOnWriteArrayList lets listeners be added while the reader thread is iterating over them,
     * without a ConcurrentModificationException.
     */
    private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();

    public interface DataListener {
        /**
         * The same buffer is reused for every read. Only its first size bytes are valid, and the
         * next chunk overwrites them. n counts chunks from 1.
         */
        void onData(byte[] buffer, int size, int n);
    }

    private SerialIoHub() {
        try {
            SerialPort port = SerialPortHolder.openSerialPort(PORT, BAUDRATE);
            channel = port.getOutputStream();
            startReading(port.getInputStream());
        } catch (SecurityException | IOException e) {
            Tip.e("card board port: " + e);
        }
    }

    public static synchronized SerialIoHub getInstance() {
        if (instance == null) {
            instance = new SerialIoHub();
        }
        return instance;
    }

    /** A listener added again is kept once. */
    public void addDataListener(DataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void startReading(final InputStream in) {
        Thread reader = new Thread("card-board") {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                int n = 0;
                try {
                    int size;
                    // The loop ends when read returns 0 or -1, or throws. The daemon flag keeps
                    // this thread from holding the process open.
                    while ((size = in.read(buffer)) > 0) {
                        n++;
                        for (DataListener l : listeners) {
                            l.onData(buffer, size, n);
                        }
                    }
                } catch (IOException e) {
                    Tip.e("card board read: " + e);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
