/*
 * Opens a serial device as one shared connection and pushes incoming bytes to a registered
 * listener from a background thread. openDevice opens the configured path at 115200 baud and
 * starts ReadThread, which loops until interrupted, the stream is null or a read fails. close
 * raises the quit flag, interrupts the reader, closes port and streams, then clears opened so a
 * later openDevice reopens. Set the path before opening.
 */
package com.gardazo.xpos;

import android_serialport_sdk.DspSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortConnection extends PosDeviceBase {

    private boolean opened = false;
    private boolean closed = true;
    private String path = "/dev/ttyS3";
    protected DspSerialPort serialPort;
    private int bufferOffset = 0;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected ReadThread readThread;
    protected DataListener listener;
    private static SerialPortConnection instance = null;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    private SerialPortConnection() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SerialPortConnection getInstance() {
        if (instance == null)
            instance = new SerialPortConnection();
        return instance;
    }


    public interface DataListener {
        void onData(byte[] data, int length, int offset);
    }

    // Reads the serial input in 64-byte chunks and hands each chunk to the listener
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // A fresh array per read lets the listener keep the one it received without
                    // the next read overwriting it.
                    byte[] buffer = new byte[64];
                    if (inputStream != null) {
                        int size = inputStream.read(buffer);
                        if (size > 0 && listener != null) {
                            // bufferOffset is never changed in this class, so the offset passed is
                            // always 0; size is the count actually read, from 1 to 64.
                            listener.onData(buffer, size, bufferOffset);
                        }
                    } else return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public boolean openDevice() {
        // Already open: return at once so a second reader thread is not started.
        if (opened) return opened;
        openPort(path, 115200);
        // openPort sets serialPort to null when opening throws, so this is true only if opening
        // succeeded.
        opened = serialPort != null;
        return opened;
    }


    @Override
    protected void setDeviceAddress(String posDeviceAddress) {
        // Takes effect at the next openDevice; a port already open keeps its old path.
        path = posDeviceAddress;
    }

    protected void openPort(String devName, int speed) {
        try {
            serialPort = SerialPortManager.openSerialPort(devName, speed);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new ReadThread();
            readThread.start();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
            serialPort = null;
        }
    }

    @Override
    public void close() {
        setQuitRequested(true);
        closed = true;
        this.onDestroy();
        opened = false;
    }

    @Override
    protected String getAddress() {
        return null;
    }

    protected void onDestroy() {
        if (null != readThread)
            readThread.interrupt();
        SerialPortManager.closeSerialPort();
        serialPort = null;
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
        }
    }

    @Override
    protected void destroy() {
        this.close();
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    public void write(byte[] msgArr) {

    }

    @Override
    public byte[] read() {
        return null;
    }
}
