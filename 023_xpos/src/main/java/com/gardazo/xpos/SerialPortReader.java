/*
 * Keeps one shared serial-port reader, by default on /dev/ttyS3. open() calls openPort at 115200
 * baud, which takes the port's streams from SerialPortManager and starts a ReadThread. That thread
 * reads chunks of up to 64 bytes and passes each one to the DataListener, so incoming data reaches
 * callers only through that callback. close() interrupts the thread, releases the manager and
 * closes both streams, and resets opened so that a later open() runs openPort again.
 */
package com.gardazo.xpos;

import android_serialport_sdk.DspSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortReader extends PosPort {
    /**
     * Created on the first getInstance() call and then returned to every caller.
     */
    private static SerialPortReader instance = null;
    private boolean opened = false;
    private boolean closed = true;
    protected DataListener dataListener;
    private String path = "/dev/ttyS3";//串口地址
    /**
     * Nothing in this class ever changes this value, so listeners always receive 0 as packagenum.
     */
    private int offset = 0;
    private InputStream inputStream;//装读取到的数据的容器
    protected DspSerialPort serialPort;
    protected ReadThread readThread;
    protected OutputStream outputStream;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private SerialPortReader() {
    }

    public static SerialPortReader getInstance() {
        if (instance == null) {
            instance = new SerialPortReader();
        }
        return instance;
    }

    public interface DataListener {
        void onDataReceived(byte[] bytes, int size, int packagenum);//送出数据
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Interruption is checked only between reads. The loop also ends when inputStream is
            // null or when a read throws an IOException.
            while (!isInterrupted()) {
                try {
                    // A new buffer is made on each pass, so an array handed to the listener is not
                    // overwritten by the next read.
                    byte[] buffer = new byte[64];
                    if (inputStream != null) {
                        int size = inputStream.read(buffer);
                        // The listener sees only the first size bytes as valid. For example, a
                        // 10-byte read leaves bytes 10 to 63 of the buffer at zero. A result of 0
                        // or -1 is skipped, and the loop reads again.
                        if (size > 0) {
                            if (dataListener != null) {
                                dataListener.onDataReceived(buffer, size, offset);
                            }
                        }
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

        }

    }

    @Override
    public boolean open() {
        if (opened) {
            return opened;
        }
        // opened is only set when openPort obtained the input stream, so a later open() will
        // retry a failed port.
        inputStream = null;
        openPort(path, 115200);
        opened = inputStream != null;
        return opened;
    }

    @Override
    public void write(byte[] bt) {

    }

    @Override
    public byte[] read() {
        return null;
    }

    @Override
    protected void setAddress(String p) {
        path = p;
    }

    /**
     * Stores the port and both streams in fields. The read thread starts only after both streams
     * have been set, because it reads inputStream as soon as it runs.
     */
    protected void openPort(String device, int baudrate) {
        try {
            // Security, IO and parameter failures are logged, leaving the streams null and no
            // read thread started; open() then reports failure.
            serialPort = SerialPortManager.open(device, baudrate);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new SerialPortReader.ReadThread();
            readThread.start();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        setClosed(true);
        closed = true;
        onDestroy();
        // Cleared after onDestroy so that the next open() call reopens the port instead of
        // returning early.
        opened = false;
    }


    @Override
    protected String getDeviceName() {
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

    /**
     * The stream fields are not set to null here. open() clears inputStream itself before it
     * reopens the port.
     */
    protected void onDestroy() {
        if (readThread != null)
            readThread.interrupt();
        SerialPortManager.release();
        serialPort = null;
        try {
            // Each stream is closed separately and only if the port opened it.
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
        }
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
        }

    }
}
