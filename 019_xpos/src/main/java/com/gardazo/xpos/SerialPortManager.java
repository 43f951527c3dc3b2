/*
 * Keeps one shared channel to a serial device, opened at 115200 baud on /dev/ttyS3 unless setPath
 * names another path first. Opening starts a background ReadThread that reads up to 64 bytes at a
 * time and passes each chunk to the registered DataListener, so incoming data reaches callers only
 * through that callback; read, write, getDeviceInfo and isConnected return fixed values. close and
 * destroy stop the thread and release the port and streams, after which open can start a new port
 * and thread.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortManager extends ChannelBase {
    /**
     * Created on the first getInstance call and reused afterwards; the private constructor keeps
     * other code from making a second one.
     */
    private static SerialPortManager serialPort_manager;
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected ReadThread readThread;
    private boolean open = false;
    private boolean closed = true;
    private String serial_path = "/dev/ttyS3";
    private int callbackarg = 0;

    protected DataListener listener;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    private SerialPortManager() {

    }

    public static SerialPortManager getInstance() {
        if (serialPort_manager == null) {
            serialPort_manager = new SerialPortManager();
        }
        return serialPort_manager;
    }

    @Override
    public boolean open() {
        // Once open is true, later calls return true without touching the port, so a path given to
        // setPath takes effect only after close.
        if (open) {
            return open;
        } else {
            openPort(serial_path, 115200);
            // openPort catches its exceptions and calls onDestroy, which sets serialPort to null,
            // so null here is how a failed open shows up.
            if (this.serialPort == null) {
                return false;
            }
            open = true;
            return open;
        }
    }

    @Override
    protected void setPath(String path) {
        this.serial_path = path;
    }

    protected void openPort(String path, int baudrate) {
        try {
            this.serialPort = SerialHelper.openSerialPort(path, baudrate);
            this.outputStream = this.serialPort.getOutputStream();
            this.inputStream = this.serialPort.getInputStream();
            this.readThread = new SerialPortManager.ReadThread();
            this.readThread.start();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
            this.onDestroy();
        }
    }

    @Override
    public void close() {
        setClosing(true);
        this.closed = true;
        this.onDestroy();
        open = false;
    }

    /**
     * interrupt only sets the flag that ReadThread checks before each read, so a read already in
     * progress is not cut short by it.
     */
    protected void onDestroy() {
        if (this.readThread != null) {
            this.readThread.interrupt();
        }
        SerialHelper.closeSerialPort();
        this.serialPort = null;
        // Failures while closing the streams are ignored, so close still goes on to reset open.
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException e) {

        }
    }

    @Override
    public byte[] read() {
        return null;
    }

    @Override
    public void write(byte[] data) {

    }

    @Override
    protected String getDeviceInfo() {
        return null;
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    protected void destroy() {
        close();
    }

    private class ReadThread extends Thread {
        private ReadThread() {
        }

        @Override
        public void run() {
            super.run();

            while (true) {
                if (!this.isInterrupted()) {
                    try {
                        // A new buffer on each pass, so a listener that keeps the array is not
                        // overwritten by the next read; only its first size bytes are valid.
                        byte[] buffer = new byte[64];
                        if (SerialPortManager.this.inputStream == null) {
                            return;
                        }

                        // Blocks until data arrives. A return of -1 at end of stream is not
                        // treated as an end, and the loop simply reads again.
                        int size = SerialPortManager.this.inputStream.read(buffer);
                        // listener is read on every pass, so setListener changes where the next
                        // chunk goes, and chunks read while it is null are dropped.
                        if (size > 0 && SerialPortManager.this.listener != null) {
                            // callbackarg is always 0 in the shown code.
                            SerialPortManager.this.listener.onData(buffer, size, callbackarg);
                        }
                    } catch (IOException e) {
                        // Any IOException ends the thread; a new one is started only by another
                        // openPort.
                        e.printStackTrace();
                        return;
                    }
                    continue;
                }

                return;
            }
        }
    }


    /**
     * Receives each chunk: data is the 64-byte buffer, size is how many of its leading bytes were
     * read, and arg is the callbackarg value.
     */
    public interface DataListener {
        void onData(byte[] data, int size, int arg);
    }
}
