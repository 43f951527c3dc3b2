/*
 * Provides a singleton BaseChannel over a serial device, by default /dev/ttyS3 at 115200 baud.
 * open calls openSerial, which opens the port through SerialPortHelper, takes its streams and
 * starts a ReadThread. The thread reads up to 64 bytes at a time and hands them, together with
 * status, to the registered DataListener. close sets the quit flag, interrupts the reader, closes
 * the port and streams, and clears opened so that open can run again. write, read, isReady and
 * getDeviceAddress do nothing or return null or false.
 */
package com.gardazo.xpos;

import android_serialport_sdk.DspSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialTransport extends BaseChannel {
    protected DspSerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected ReadThread readThread;
    private boolean opened = false;
    private boolean closed = true;
    private String path = "/dev/ttyS3"; // default serial device
    private int status = 0;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    protected DataListener listener;


    private static SerialTransport instance;

    private SerialTransport() {

    }

    /**
     * Creates the shared instance on the first call, and later calls return that same object.
     */
    public static SerialTransport getInstance() {

        if (instance == null) {
            instance = new SerialTransport();
        }

        return instance;
    }

    @Override
    public boolean open() {
        // opened becomes true only when openSerial opened the port, so a later call retries a
        // failed one.
        if (opened) return opened;


        openSerial(path, 115200);

        opened = serialPort != null;
        return opened;
    }

    public interface DataListener {
        /**
         * Receives bytes read from the serial port.
         */
        void onData(byte[] data, int length, int msgType);
    }

    /**
     * path is read only in open, so a new address takes effect at the next successful open.
     */
    @Override
    protected void setDeviceAddress(String address) {
        path = address;
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // A new buffer is allocated for each read, so a listener may keep the array,
                    // but only the first length bytes are valid.
                    byte[] buffer = new byte[64];
                    // A null input stream ends the thread.
                    if (inputStream == null) return;
                    int size = inputStream.read(buffer);
                    if (size > 0) {

                        if (listener != null) {

                            listener.onData(buffer, size, status);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * A SecurityException, IOException or InvalidParameterException leaves serialPort null, which
     * open reports as failure. The reader starts only after both streams have been obtained.
     */
    protected void openSerial(String path, int baudrate) {

        try {
            serialPort = SerialPortHelper.openPort(path, baudrate);

            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new ReadThread();
            readThread.start();
        } catch (SecurityException e) {
            serialPort = null;
        } catch (IOException e) {
            serialPort = null;
        } catch (InvalidParameterException e) {
            serialPort = null;
        }


    }

    @Override
    public void close() {
        // opened is cleared last, after teardown, so the next open reopens the port.
        setNeedQuit(true); // tell device thread, I want quit
        closed = true;
        onDestroy();
        opened = false;
    }


    protected void onDestroy() {

        if (readThread != null) {
            readThread.interrupt();
        }

        // The port is closed and serialPort cleared before the streams are closed. Errors from
        // closing the streams are ignored.
        SerialPortHelper.closePort();
        serialPort = null;
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }

        } catch (IOException e) {

        }
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    @Override
    public void write(byte[] msgArr) {

    }

    @Override
    public byte[] read() {
        return null;
    }

    @Override
    protected void destroy() {
        close();
    }
}
