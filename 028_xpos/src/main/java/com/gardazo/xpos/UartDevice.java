/*
 * Talks to the reader over serial port /dev/ttyS1 at 115200 baud, opened through SerialPort with
 * the su path. open builds the port once and keeps its streams, and write sends a command and sets
 * writeOk. read then runs readFrame, which polls the input stream every 10 ms, appends bytes to a
 * 2048-byte buffer and asks a parser whether a whole frame has come. readPacket parses the 'D' 'P'
 * packet when the inherited isSendingData is true, and extractFrame the 0x4D frame otherwise. Both
 * raise the inherited timed-out flag on malformed data, which ends the read with an empty array.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartDevice extends ApduChannel {
    protected void clearInstance() {

    }

    @Override
    protected void connect(String uuid) {

    }

    @Override
    protected String getAddress() {
        return null;
    }

    /**
     * Always reports open, whatever the port state; connect and getAddress do nothing because the
     * port path is fixed in resetState.
     */
    @Override
    protected boolean isOpen() {
        return true;
    }

    @Override
    protected void destroy() {
        close();
    }

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    private static UartDevice instance = null;
    private boolean isOpen = false;
    private byte[] buffer = new byte[2048];
    private int bufferLen = 0;
    private boolean stopRead = true;
    private int lastLen = 0;
    private boolean writeOk = false;

    private UartDevice() {
    }

    public static UartDevice getInstance() {
        if (instance == null) {
            instance = new UartDevice();
        }
        return instance;
    }

    private boolean resetState() {


        try {
            // dev=/dev/ttyS1，bautrate=115200，su为/system/xbin/su
            serialPort = new SerialPort(true, "/system/xbin/su", new File("/dev/ttyS1"), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            return true;
        } catch (SecurityException e) {
            PosLog.logDebug("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            PosLog.logDebug("UART SerialPort IOException");
            return false;
        }
    }

    /**
     * Returns at once if already open. A failed open leaves isOpen false, so the next call tries
     * again.
     */
    @Override
    public boolean open() {

        if (isOpen == true) {
            return isOpen;
        }

        isOpen = resetState();
        PosLog.logDebug("[VPosUart] open: " + isOpen);
        return isOpen;
    }

    /**
     * Raising the timed-out flag and stopRead makes a readFrame loop on another thread exit.
     * Streams and port are closed with errors ignored and then nulled, so open builds a fresh
     * port.
     */
    @Override
    public void close() {

        PosLog.logDebug("[VPosUart] close");
        this.setTimedOut(true);
        stopRead = true;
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

    /**
     * Starts each call with an empty buffer. Each pass drains every byte available() reports, then
     * tries to parse. It returns when a parser gives a non-empty frame or the timed-out flag is
     * set, and otherwise sleeps 10 ms. No count limits the wait, so only the flag or stopRead ends
     * it.
     */
    private byte[] readFrame(InputStream is) throws IOException {
        int len, i;
        bufferLen = 0;
        this.setTimedOut(false);
        byte[] result = new byte[0];
        /*
         * read Data
		 */
        stopRead = false;
        lastLen = 0;
        while (stopRead == false) {
            len = is.available();
            // Any pending bytes, even a single one, are taken.
            if (len > 0) {
                for (i = 0; i < len; i++) {
                    buffer[bufferLen++] = HexUtil.intToHexBytes1(is.read())[0];
                }
                PosLog.logDebug("len = " + len + ", read_buf_len = " + bufferLen);
                if (this.isSendingData()) {
                    result = readPacket();
                } else {
                    result = this.readChecked();
                }
                // A parser that finds bad data sets the timed-out flag, so its empty result is
                // returned here instead of waiting for more bytes.
                if (isTimedOut()) {
                    return result;
                }
                if (null != result && result.length > 0) {
                    return result;
                }
            }
            if (this.isTimedOut()) {
                return result;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns empty without touching the port when the last write failed. An exception from the
     * stream also yields empty, never null.
     */
    @Override
    public byte[] read() {

		/*
         * check before
		 */
        PosLog.logDebug("[VPosUart] read");
        if (!writeOk) {
            PosLog.logDebug("[VPosUart] write error");
            return new byte[0];
        }

        byte[] result;
		/*
		 * read Data
		 */
        try {
            result = this.readFrame(inputStream);
        } catch (Exception e) {
            result = new byte[0];
            return result;
        }

        return result;
    }

    /**
     * Packet layout: 'D' and 'P' in bytes 0 and 1, payload length in bytes 4 and 5 read by
     * HexUtil.bytesToInt, 12 framing bytes in total, and a check byte at index 11 equal to the XOR
     * of every other byte. Returns empty while the packet is incomplete.
     */
    private byte[] readPacket() {
        byte[] result = new byte[0];
        byte[] head = new byte[2];
        int nLen = 0;
		/*
		 * get packet len
		 */
        try {
            if (bufferLen >= 6) {
                if (buffer[0] != 'D') {
                    PosLog.logDebug("head[0] != 'D'");
                    this.setTimedOut(true);
                    return new byte[0];
                }
                if (buffer[1] != 'P') {
                    PosLog.logDebug("head[1] != 'P'");
                    this.setTimedOut(true);
                    return new byte[0];
                }
                int offset = 4;

                for (int i = 0; i < head.length; i++) {
                    if (isTimedOut()) {
                        PosLog.logDebug("超时超时超时超时超时6");
                        return new byte[0];
                    }
                    head[i] = buffer[offset++];
                }

                nLen = HexUtil.bytesToInt(head);
            }
			/*
			 * get packet
			 */
            if (bufferLen >= 13 || nLen == 0) {
                // With nLen 3 the packet is 15 bytes, so nothing is returned until bufferLen
                // reaches 15. Below 6 bytes nLen stays 0, and the 12 bytes then needed cannot be
                // there yet.
                if (bufferLen >= nLen + 12) {
					/*
					 * get packet
					 */
                    byte[] responsePacket = new byte[nLen + 12];
                    System.arraycopy(buffer, 0, responsePacket, 0, nLen + 12);
                    PosLog.logDebug("Read: " + HexUtil.bytesToHex(responsePacket));
					/*
					 * check crc
					 */
                    byte crcTemp = 0;
                    for (int i = 0; i < responsePacket.length; i++) {
                        if (i != 11) {
                            crcTemp ^= responsePacket[i];
                        }
                    }
                    PosLog.logDebug("crc: " + crcTemp + ", check: " + responsePacket[11]);
                    // A mismatch sets the timed-out flag, so readFrame gives up at once rather
                    // than waiting.
                    if (crcTemp != responsePacket[11]) {
                        PosLog.logDebug("-------crc error------------- " + crcTemp);
                        this.setTimedOut(true);
                        return new byte[0];
                    } else {
                        return responsePacket;
                    }
                }
            }
        } catch (Exception e) {
            PosLog.logFailure("Read:" + e.toString());
            this.setTimedOut(true);
            result = new byte[0];
            e.printStackTrace();
            return result;
        }

        return result;
    }

    private byte[] readChecked() {
        byte[] result = new byte[0];
        result = this.extractFrame();
        if (this.isTimedOut()) {
            PosLog.logDebug("[VPosUart] read need exit");
            return new byte[0];
        }
        if (result.length > 0) {
            PosLog.logInfo("READ: " + HexUtil.bytesToHex(result));
        } else {
            PosLog.logInfo("[VPosUart] UART read frame failed");
        }
        return result;
    }

    /**
     * Parses the same 0x4D frame as BluetoothDevice2.read. Example: 4D 00 02 with 6 bytes buffered
     * returns all 6. With 3 or fewer bytes, or fewer than the length asks for, it returns empty
     * and readFrame keeps polling. A wrong first byte, or more bytes than asked, sets the
     * timed-out flag.
     */
    private byte[] extractFrame() {
        byte[] result = new byte[0];
        try {
            int len = bufferLen;
            if (len > 0 && len != lastLen) {
                byte[] SUPPERbuffer = new byte[len];
                System.arraycopy(buffer, 0, SUPPERbuffer, 0, len);
            }
            lastLen = len;
			/*
			 * judge
			 */
            if (len <= 3) {
                return result;
            }
            if (buffer[0] != 0x4D) {
                this.setTimedOut(true);
                return new byte[0];
            }
            int nLen = buffer[2];
            if (nLen < 0)
                nLen += 256;
            nLen += buffer[1] * 256;
            nLen += 4;
            if (nLen == len) {
                result = new byte[len];
                System.arraycopy(buffer, 0, result, 0, len);
            } else if (nLen < len) {
                this.setTimedOut(true);
                return new byte[0];
            }
        } catch (Exception ex) {
            result = new byte[0];
            this.setTimedOut(true);
            ex.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * The connected flag is cleared before sending and set again only after write and flush
     * succeed. An IOException leaves writeOk false, so the next read returns empty at once.
     */
    @Override
    public void write(byte[] bytCmd) {
        writeOk = false;
        this.setConnected(false);
        try {
            outputStream.write(bytCmd);
            outputStream.flush();
            PosLog.logInfo("[VPosUart] WRITE: " + HexUtil.bytesToHex(bytCmd));
            writeOk = true;
            this.setConnected(true);
        } catch (IOException e) {
            PosLog.logDebug("write IOException");
            return;
        }
    }
}
