/*
 * Drives the link over a serial device file, as a single shared instance. open() creates the port
 * and keeps its input and output streams. write() sends and flushes, and records whether that
 * succeeded. read() runs only after a successful write: it polls the input every 10 ms, gathers
 * bytes into a fixed buffer and tries after each chunk to cut one complete frame. The frame format
 * is bootloader framing while the base class's update flag is set, and normal framing otherwise.
 * close() raises the quit and stop flags, so a read waiting on another thread returns.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Channel over a serial (UART) port
public class UartChannel extends BaseChannel {

    /**
     * getInstance creates this lazily on the first call and returns the same object afterwards.
     */
    private static UartChannel instance = null;
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    private boolean opened = false;
    /**
     * Replaced through setDeviceAddress; open() uses whatever value is current at that moment.
     */
    private String devicePath = "/dev/ttyACM0";


    private UartChannel() {
    }

    public static UartChannel getInstance() {
        if (instance == null) {
            instance = new UartChannel();
        }
        return instance;
    }

    /**
     * On SecurityException or IOException it returns false, and open() leaves opened false.
     */
    private boolean openPort() {
        try {
            serialPort = new SerialPort(true, "/system/xbin/su", new File(devicePath), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            return true;
        } catch (SecurityException e) {
            AppLog.d("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.d("UART SerialPort IOException");
            return false;
        }
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    public boolean open() {

        if (opened)
            return opened;

        opened = openPort();
        AppLog.d("[VPosUsb] open: " + opened);
        return opened;

    }

    @Override
    public void close() {
        AppLog.d("[VPosUsb] close");
        setNeedQuit(true);
        stopFlag = true;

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

        opened = false;
    }

    /**
     * receiveBuffer holds the frame being assembled, up to 2048 bytes, and receiveLength counts
     * them. Both start over at every readFromStream call.
     */
    private byte[] receiveBuffer = new byte[2048];
    private int receiveLength = 0;
    private boolean stopFlag = true;
    private int lastLength = 0;

    /**
     * Returns the first complete frame, or whatever it has once the quit flag is set. A chunk that
     * would overflow the buffer ends the read with an empty array and the quit flag set. For
     * example, with 1500 bytes buffered, a 600-byte read would need more than the 548 bytes free.
     */
    private byte[] readFromStream(InputStream in) throws IOException {
        receiveLength = 0;
        setNeedQuit(false);
        byte[] res = new byte[0];
        int len = 0;

        stopFlag = false;
        lastLength = 0;
        while(!stopFlag)
        {

            len = in.available();
            if(len != 0)
            {

                byte[] buffer = new byte[1024];
                int bytes = in.read(buffer, 0, 1024);

                if (bytes < 0 || bytes > receiveBuffer.length - receiveLength) {
                    AppLog.d("[VPosUsb] read length out of range: " + bytes);
                    setNeedQuit(true);
                    return new byte[0];
                }

                System.arraycopy(buffer, 0, receiveBuffer, receiveLength, bytes);

                receiveLength += bytes;

                AppLog.d(
                        "len = " + len + ", " +
                                "read_buf_len = " + receiveLength + ", " +
                                "isUpdate() = " + isUpdate());

                if (isUpdate()) {           /*    bootloader    */
                    res = readPacketFrame();
                } else {
                    res = readData();
                }

                if(isNeedQuit())
                    return res;

                if (res != null && res.length > 0) {
                    return res;
                }


            }

            if(isNeedQuit())
                return res;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    @Override
    public byte[] read() {
        AppLog.d("[VPosUsb] read");
        if (!writeFlag) {
            AppLog.d("[VPosUsb] write error");
            return new byte[0];
        }
        try {
            return readFromStream(inputStream);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * A frame starts with 'D','P', carries a payload length in bytes 4–5 and is len+12 bytes long.
     * Byte 11 must equal the XOR of all the other bytes, so a length of 4 needs 16 bytes. A wrong
     * header or checksum sets quit; an incomplete frame returns empty so reading continues.
     */
    private byte[] readPacketFrame() {
        byte[] b = new byte[0];
        try {
            byte[] lens = new byte[2];
            int len = 0;
            int position = 0;
            if (receiveLength >= 6) {
                if (receiveBuffer[0] != 'D') {
                    AppLog.d("head[0] != 'D'");
                    setNeedQuit(true);
                    return new byte[0];
                }
                if (receiveBuffer[1] != 'P') {
                    AppLog.d("head[1] != 'P'");
                    setNeedQuit(true);
                    return new byte[0];
                }

                position = 4;
                for (int i = 0; i < lens.length; i++) {
                    if (isNeedQuit()) {
                        AppLog.d("超时超时超时超时超时6");
                        return new byte[0];
                    }
                    lens[i] = receiveBuffer[position++];
                }
                len = HexUtil.bytesToInt(lens);
            }

            if (receiveLength < 12 + 1 && len != 0) {
                return b;
            }

            if (receiveLength >= len + 12) {

                byte[] outData = new byte[len + 12];
                System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);

                AppLog.d("Read: " + HexUtil.byteArray2Hex(outData));

                byte crc = 0;
                for (int i = 0; i < outData.length; i++) {
                    if (i != 11) {
                        crc ^= outData[i];
                    }
                }
                AppLog.d("crc: " + crc + ", check: " + outData[11]);
                if (crc == outData[11]) {
                    return outData;
                } else {
                    AppLog.d("-------crc error------------- " + crc);
                    setNeedQuit(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            AppLog.e("Read:" + e.toString());
            setNeedQuit(true);
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    private byte[] readData() {

        byte[] b = new byte[0];

        b = extractFrame();

        // A framing error raised in extractFrame turns into an empty result here.
        if (isNeedQuit()){
            AppLog.d("[VPosUsb] read need exit");
            return new byte[0];
        }

        if (b.length > 0) {
            AppLog.v("READ: " + HexUtil.byteArray2Hex(b));
        } else {
            AppLog.v("[VPosUsb] UART read frame failed");
        }

        return b;
    }

    /**
     * A frame starts with 'M'. Its total length is byte1*256 plus byte 2 read unsigned, plus 4, so
     * 'M',0x00,0x05 means 9 bytes. Exactly that many buffered bytes yield the frame. More set
     * quit, and fewer return empty so reading continues.
     */
    private byte[] extractFrame() {

        byte[] b = new byte[0];

        try {

            int need_read_len = 0;
            int len= receiveLength;
            if(len > 0 && len != lastLength)
            {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;

            if(len <= 3)
            {
                return b;
            }
            if (receiveBuffer[0] != 'M') {
                //error
                setNeedQuit(true);
                return new byte[0];
            }
            need_read_len = receiveBuffer[2];
            if (need_read_len < 0) need_read_len += 256;
            need_read_len += receiveBuffer[1] * 256;
            need_read_len += 4;
            if (need_read_len == len) {
                b = new byte[len];
                System.arraycopy(receiveBuffer, 0, b, 0, len);
            } else if (need_read_len < len) {
                //error
                setNeedQuit(true);
                return new byte[0];
            } else {
                return b;
            }
        } catch (Exception e) {
            b = new byte[0];
            setNeedQuit(true);
            e.printStackTrace();
        }
        return b;
    }

    /**
     * This is separate from the base class's private write flag. read() checks this one, and
     * write() sets both.
     */
    private boolean writeFlag = false;

    @Override
    public void write(byte[] b) {
        writeFlag = false;
        setWriteFlag(false);
        try {
            outputStream.write(b);
            outputStream.flush();

            AppLog.v("[VPosUsb] WRITE: " + HexUtil.byteArray2Hex(b));
            writeFlag = true;
            setWriteFlag(true);
        } catch (IOException e) {
            AppLog.d("write IOException");
        }
    }

    protected void onReset() {
    }

    @Override
    protected void setDeviceAddress(String address) {
        devicePath = address;
    }

    @Override
    protected String getDeviceAddress() {
        return devicePath;
    }

    @Override
    protected void destroy() {
        close();
    }

}
