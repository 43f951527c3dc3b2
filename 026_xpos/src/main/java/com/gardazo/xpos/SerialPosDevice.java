/*
 * Wraps one serial port as a Vpos behind a lazily created singleton. open() opens the stored path,
 * /dev/ttyS3 unless setPath changed it, at 115200 baud through SerialPortHelper, keeps the port's
 * streams and starts a ReadThread that reads repeatedly and hands each non-empty chunk to the
 * registered DataListener. close() and destroy() stop that thread and release the port and
 * streams, after which open() can open the port again.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPosDevice extends Vpos {
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected DataListener listener;
    protected ReadThread readThread;
    private boolean opened = false;
    private boolean closed = true;
    private String path = "/dev/ttyS3";
    private int readCount = 0;

    /**
     * Shared by every getInstance caller, so a listener or path set by one caller applies to all.
     */
    private static SerialPosDevice instance;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    private SerialPosDevice() {

    }

    public static SerialPosDevice getInstance(){
        if (instance == null) {
            instance = new SerialPosDevice();
        }
        return instance;
    }

    @Override
    public void write(byte[] msgArr) {

    }

    @Override
    public byte[] read() {
        return null;
    }

    public interface DataListener {
        void onData(byte[] data, int size, int readCount);
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // A fresh 64-byte buffer per read lets a listener keep the array it was given
                    // without a later read overwriting it; only its first size bytes are valid.
                    byte[] readBuff = new byte[64];
                    if (inputStream == null) return;
                    int size = inputStream.read(readBuff);
                    if (size > 0 && listener != null) {
                        listener.onData(readBuff, size, readCount);//返回读取到的串口数据
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error ends the thread; a new one is started only when open() runs
                    // again after close().
                    return;
                }
            }
        }
    }

    @Override
    public boolean open() {
        // A second open() returns true without reopening, so a setPath call after a successful
        // open takes effect only after close().
        if (opened) return opened;
        // opened becomes true only when openPort opened the port.
        openPort(path, 115200);
        opened = serialPort != null;
        return opened;
    }

    @Override
    protected String getLastError() {
        return null;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void setPath(String address) {
        this.path = address;
    }

    protected void openPort(String path, int baudrate) {
        try {
            serialPort = SerialPortHelper.openSerialPort(path, baudrate);
            //获取打开的串口中的输出流，以便于写入数据
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new ReadThread();//开始监听串口
            readThread.start();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
            serialPort = null;
        }
    }

    @Override
    public void close() {
        setClosing(true);
        closed = true;
        onDestroy();
        opened = false;
    }

    /**
     * The reader thread is interrupted before the port and streams are released; IOExceptions from
     * closing the streams are swallowed, so they do not reach close().
     */
    protected void onDestroy() {
        if (readThread != null) readThread.interrupt();
        SerialPortHelper.closeSerialPort();
        serialPort = null;
        try {
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {

        }

    }

    @Override
    protected void destroy() {
        close();
    }
}
