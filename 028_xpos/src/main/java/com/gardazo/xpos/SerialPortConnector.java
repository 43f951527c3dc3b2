/*
 * Singleton ApduChannel over a serial device path at 115200 baud. open builds serialPort and its
 * two streams, then starts a SerialReadThread bound to this connector. close and destroy set the
 * quit flag, interrupt that thread, drop the port and close both streams. setAddress replaces the
 * device path used by the next open. Its read and write do nothing with data, and isConnected
 * always reports false.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortConnector extends ApduChannel {

    private static SerialPortConnector instance;
    /**
     * Set only by open and cleared by close, so a second open returns early while this is true.
     */
    private boolean connected = false;
    private boolean closed = true;
    /**
     * Default device path. setAddress overwrites it for later opens.
     */
    private String path = "/dev/ttyS3";
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    InputStream inputStream;
    protected SerialReadThread readThread;
    /**
     * Stored by setDataListener for users of this connector.
     */
    protected DataListener dataListener;
    int counter = 0;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private SerialPortConnector() {

    }

    public static SerialPortConnector getInstance() {
        if (instance == null) {
            instance = new SerialPortConnector();
        }
        return instance;
    }

    @Override
    public boolean open() {

        if (connected == true) {
            return connected;
        }
        // connected becomes true only when openPort opened the port.
        openPort(this.path, 115200);
        connected = serialPort != null;
        return connected;
    }

    @Override
    protected void setAddress(String address) {
        path = address;
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    protected String getAddress() {
        return null;
    }

    /**
     * Any of the three caught exceptions, even one thrown after serialPort was assigned, leaves
     * serialPort null, which open turns into connected = false. Other exception types propagate to
     * the caller.
     */
    protected void openPort(String port, int baudRate) {
        try {
            serialPort = android_serialport_api.a.a(port, baudRate);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            readThread = new SerialReadThread(this);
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
    protected void destroy() {
        close();
    }

    @Override
    public void close() {
        setNeedQuit(true);
        closed = true;
        // onDestroy runs before connected is cleared, so the next open sees false and reopens the
        // port.
        onDestroy();
        connected = false;
    }

    @Override
    public byte[] read() {
        return null;
    }

    @Override
    public void write(byte[] data) {
    }

    /**
     * The read thread is interrupted first, then the port reference is dropped and both streams
     * are closed. IOException from the closes is ignored.
     */
    protected void onDestroy() {
        if (readThread != null)
            readThread.interrupt();
        android_serialport_api.a.a();
        serialPort = null;
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {

        }
    }


}
