/*
 * Drives a POS device over the USB node /dev/ttyACM0 at 115200 baud through one shared instance.
 * open builds the port once and pauses a second; read assembles frames with the same layout as the
 * UART channel: a 0x4D start byte, a two-byte big-endian length, that many body bytes and one
 * trailing byte. close raises the need-quit flag so a read loop stops, and destroy only closes,
 * with no power switching.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbPosChannel extends BaseChannel {

    private static UsbPosChannel instance = null;

    /**
     * These are public and set to null by close, so a caller holding them must not use them after
     * close.
     */
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    private boolean opened = false;

    private UsbPosChannel() {
    }

    public static UsbPosChannel getInstance() {
        if (instance == null) {
            instance = new UsbPosChannel();
        }
        return instance;
    }

    private boolean openUsb() {
        try {
            // The first constructor argument is false here where the UART channel passes true,
            // with /system/xbin/su as the helper path; a SecurityException or IOException makes
            // open return false.
            serialPort = new SerialPort(false, "/system/xbin/su", new File(
                    "/dev/ttyACM0"), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            return true;
        } catch (java.lang.SecurityException e1) {
            AppLog.logError("[VPosUsb] SerialPort SecurityException");
            e1.printStackTrace();
            return false;
        } catch (java.io.IOException e2) {
            e2.printStackTrace();
            AppLog.logError("[VPosUsb] SerialPort IOException");
            return false;
        }
    }

    @Override
    public boolean open() {
        // A call after a successful open returns at once; otherwise the port is built and the
        // thread waits 1000 ms, longer than the UART channel's 200 ms.
        if (opened) return opened;
        opened = openUsb();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return opened;
    }

    @Override
    public void close() {
        // Need-quit is raised before the streams close so a reader looping in readByte or
        // readFrame exits with an empty result.
        setNeedQuit(true);
        if (serialPort != null) {
            if (outputStream != null) {
                try {
                    // Each stream and the port are nulled even if their close throws, and every
                    // exception from serialPort.close is swallowed, so a second close finds
                    // nothing left to do.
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

        // Cleared last, so the next open builds a new port.
        opened = false;
    }

    @Override
    public byte[] read() {
        AppLog.logError("[VPosUsb] read()");
        // An empty array means the read was abandoned through need-quit or failed with an
        // IOException.
        byte[] b = new byte[]{};
        try {
            b = readFrame();
            if (b.length > 0) {
                AppLog.logInfo("READ: " + HexUtil.byteArray2Hex(b));
            } else {
                AppLog.logInfo("[VPosUsb] read frame failed");
            }
        } catch (IOException e) {
            AppLog.logError("read IOException");
            e.printStackTrace();
        }
        return b;
    }

    private byte readByte(InputStream inputstream) throws IOException {
        int ret = inputstream.read();
        byte dataByte = 0;
        AppLog.logError("[VPosUsb] readInputStream ret = " + ret);
        // On -1 the read is retried without pause until data arrives; if need-quit is set first
        // the method returns 0, and readFrame then checks the flag itself.
        if (ret == -1) {
            while (true) {
                if (isNeedQuit()) {
                    return dataByte;
                }
                ret = inputstream.read();
                if (ret != -1) {
                    break;
                }
            }
        }

        dataByte = (byte) ret;
        return dataByte;
    }

    private byte[] readFrame() throws IOException {
        int len = 0;
        byte[] lens = new byte[3];
        byte[] others = new byte[]{};
        int backLen = 0;
        // skip bytes until the frame starts with 0x4D, then read the 3-byte header
        for (int i = 0; i < lens.length; ) {
            if (isNeedQuit()) {
                return new byte[0];
            }
            // Bytes keep landing in lens[0] until one is 0x4D; from then on each byte advances i
            // through the two length bytes.
            lens[i] = readByte(inputStream);
            if (lens[0] == 0x4D) {
                i++;
            }
        }
        // Header 4D 00 0A gives length 10, so 11 more bytes are read and a 14-byte frame is
        // returned with the header copied to its start.
        len = lens[2];
        if (len < 0) {
            len += 256;
        }
        len += (lens[1] & 0xFF) * 256;
        backLen = len + 1 + 3;
        others = new byte[backLen];
        for (int i = 0; i < len + 1; i++) {
            if (isNeedQuit()) {
                return new byte[0];
            }
            others[3 + i] = readByte(inputStream);
        }
        System.arraycopy(lens, 0, others, 0, 3);
        return others;
    }

    @Override
    public void write(byte[] b) {
        try {
            // Write failures are only logged; the method does not report them.
            outputStream.write(b);
            outputStream.flush();
            AppLog.logInfo("WRITE: " + HexUtil.byteArray2Hex(b));
        } catch (IOException e) {
            AppLog.logError("[VPosUsb] write IOException");
        }
    }

    /**
     * Clears the shared reference without closing the port.
     */
    protected void resetInstance() {
        instance = null;
    }

    @Override
    protected boolean initContext(Context context) {
        return true;
    }

    @Override
    protected void setDeviceAddress(String address) {

    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    @Override
    protected boolean isReady() {
        // Always true for this channel, unlike the UART channel.
        return true;
    }

    @Override
    protected void destroy() {
        // Only closes the port; unlike the UART channel no power switching follows.
        close();
    }
}
