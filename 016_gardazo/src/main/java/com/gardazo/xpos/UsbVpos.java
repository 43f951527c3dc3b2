/*
 * Drives a device through the USB serial node /dev/ttyACM0 at 115200 baud, as a lazily created
 * singleton. Unlike the UART class it does no power switching: destroy only closes the port, and
 * isUsb reports true. open opens the port and waits one second. read then returns one frame: a
 * 0x4D header, two unsigned length bytes, then len + 1 further bytes. Blocking reads poll
 * isStopped from Vpos so a stop request can end them.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbVpos extends Vpos {

    private static UsbVpos instance = null;
    /**
     * These are public, so code outside the class can reach the port and its streams directly.
     */
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    private boolean isOpen = false;

    private UsbVpos() {
    }

    protected void clearInstance() {
        instance = null;
    }

    public static UsbVpos getInstance() {
        if (instance == null) {
            instance = new UsbVpos();
        }
        return instance;
    }

    @Override
    protected boolean initialize(Context m) {
        return true;
    }

    @Override
    protected void connect(String address) {
    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    @Override
    protected boolean isUsb() {
        return true;
    }

    @Override
    protected void destroy() {
        this.close();
    }

    /**
     * Returns false on SecurityException or IOException, and the stream fields then stay as they
     * were.
     */
    private boolean openSerialPort() {
        try {
            serialPort = new SerialPort(false, "/system/xbin/su", new File("/dev/ttyACM0"),
                    115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            return true;
        } catch (SecurityException e) {
            Tip.d("[VPosUsb] SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Tip.d("[VPosUsb] SerialPort IOException");
            return false;
        }
    }

    @Override
    public boolean open() {
        if (isOpen) {
            return isOpen;
        }

        // The one-second pause runs even when opening failed.
        isOpen = openSerialPort();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        return isOpen;
    }

    @Override
    public void close() {
        // Each field is set to null even when its close throws, and any exception from
        // serialPort.close is swallowed. isOpen is cleared last.
        disconnect(true);
        if (serialPort != null) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
                inputStream = null;
            }

            try {
                serialPort.close();
            } catch (Exception e) {
            }
            serialPort = null;
        }
        isOpen = false;

    }

    @Override
    public byte[] read() {
        Tip.d("[VPosUsb] read()");

        byte[] b = new byte[0];

        try {
            b = readFrame();
            if (b.length > 0) {
                Tip.i("READ: " + Util.byteArray2Hex(b));
            } else {
                Tip.i("[VPosUsb] read frame failed");
            }
        } catch (IOException e) {
            Tip.d("read IOException");
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Only the first read result is logged, including -1; the retry loop polls silently until a
     * byte arrives or isStopped returns true, and then returns 0.
     */
    private byte readByte(InputStream in) throws IOException {

        byte result = 0;

        int ret = in.read();

        Tip.d("[VPosUsb] readInputStream ret = " + ret);

        if (ret == -1) {
            while (true) {
                if (isStopped()) {
                    return result;
                }
                ret = in.read();
                if (ret != -1) {
                    break;
                }
            }
        }

        result = (byte) ret;

        return result;
    }

    private byte[] readFrame() throws IOException {
        byte[] lens = new byte[3];
        int len = 0;
        byte[] others = new byte[0];
        int backLen = 0;

        // wait for the 0x4D frame header, then read the two length bytes
        for (int i = 0; i < lens.length; ) {
            if (isStopped()) {
                return new byte[0];
            }
            lens[i] = this.readByte(inputStream);
            // Slot 0 is rewritten until it holds 0x4D; only then does i advance, and the next two
            // bytes fill the length slots.
            if (lens[0] == 0x4D) {
                i++;
            }
        }

        // Both length bytes are read as unsigned, so len ranges from 0 to 65535.
        len = lens[2] < 0 ? (lens[2] + 256) : lens[2];
        len += (lens[1] & 0xFF) * 256;

        // For example, length bytes 00 05 give len 5, so 6 body bytes are read into a 9-byte
        // array.
        backLen = (len + 1) + 3;
        others = new byte[backLen];

        for (int k = 0; k < (len + 1); k++) {
            if (isStopped()) {
                return new byte[0];
            }
            others[3 + k] = this.readByte(inputStream);
        }
        // The header is copied in after the body so the returned frame begins with 4D and the two
        // length bytes.
        System.arraycopy(lens, 0, others, 0, 3);

        return others;
    }

    @Override
    public void write(byte[] b) {
        // An IOException is logged and swallowed, so the caller is not told that the write failed.
        try {
            outputStream.write(b);
            outputStream.flush();
            Tip.i("WRITE: " + b.length + " bytes");
        } catch (IOException e) {
            Tip.d("[VPosUsb] write IOException");
        }
    }

}
