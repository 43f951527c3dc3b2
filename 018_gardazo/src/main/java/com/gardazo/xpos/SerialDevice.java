/*
 * Holds one shared serial connection. open() opens the configured path at 115200 baud through
 * SerialPortManager, keeps the port's streams and starts a background reader. The reader passes
 * each chunk it reads to the registered listener, together with deviceId. close() marks the device
 * stopped, interrupts the reader, closes the port and both streams, and clears isOpen so that a
 * later open() reopens.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialDevice extends Vpos {
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected ReadThread readThread;
    private boolean isOpen = false;
    private boolean isClosing = true;
    private String devicePath = "/dev/ttyS3";
    private int deviceId = 0;
   protected  DataListener listener;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    private SerialDevice(){

    }
    private static SerialDevice instance;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SerialDevice getInstance() {
        if (instance == null) {
            instance = new SerialDevice();
        }
        return instance;
    }

   public interface DataListener {
        void onDataReceived(byte[] data, int dataLength, int deviceId);
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The interrupt set by onDestroy is checked once per pass, but it does not wake a read
            // that is already blocked, so the loop can also end through the IOException or the
            // null check below.
            while (!isInterrupted()) {                //判断进程是否在运行，更安全的结束进程
                try {
                    // Each pass allocates a new 64-byte buffer, so a listener may keep the array
                    // it was given; only its first size bytes hold data.
                    byte[] buffer = new byte[64];
                    if (inputStream == null) return;
                    int size = inputStream.read(buffer);
                    if (size > 0) {
                       if (listener!=null){
                           listener.onDataReceived(buffer, size, deviceId);
                       }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    protected void destroy() {
        close();
    }

    @Override
    public boolean open() {
        // While the device is open this returns early, so a path given to setPath takes effect
        // only after close.
        if (isOpen) {
            return isOpen;
        }
        openPort(devicePath, 115200);
        // openPort reports a failure only by printing it, so whether serialPort was assigned is
        // the only success signal.
        isOpen = serialPort != null;
        return isOpen;
    }

    @Override
    protected void setPath(String address) {
        devicePath = address;
    }

    @Override
    protected String getAddress() {
        return null;
    }


    @Override
    protected boolean isReady() {
        return false;
    }

    protected void openPort(String serialName, int baudRate) {
        try {
            serialPort = SerialPortManager.openSerialPort(serialName,
                    baudRate);

            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new ReadThread();
            readThread.start();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void close() {

        setStopped(true);
        isClosing = true;
        onDestroy();

        isOpen = false;
    }

    /**
     * Each stream is closed in its own try block with errors ignored, so a failure on one still
     * lets the other close.
     */
    protected void onDestroy() {
        if (readThread != null) {
            readThread.interrupt();
        }
        SerialPortManager.closeSerialPort();
        serialPort = null;
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException e) {
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
        }
    }

    @Override
    public byte[] readData(){

        return null;
    }

    @Override
    public void write(byte[] msgArr){

    }
}
