/*
 * Talks to the point-of-sale module over a USB serial device, by default /dev/ttyACM0, with the
 * same write-then-read exchange as VposUart but no sysfs power handling. isConnected opens the
 * device at 115200 baud on first use and caches success. write sends a command and records whether
 * it succeeded, after which read3 polls the input stream and collects bytes in readBuffer. It
 * stops when checkFrame (update mode) or checkFrameLength finds a complete frame or raises a quit.
 * close sets the quit and stop flags so a running read ends, then releases the streams and port;
 * destroy does only that.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUsb extends Vpos {

    private static VposUsb instance = null;
    /**
     * Port and stream handles, set by openSerialPort and nulled by close.
     */
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    private boolean isOpen = false;
    /**
     * Device opened by openSerialPort; connect replaces it, so it must be set before the first
     * successful isConnected.
     */
    private String devicePath = "/dev/ttyACM0";

    private VposUsb() {
    }

    /**
     * Creates the shared instance on first call; resetInstance here leaves it in place.
     */
    public static VposUsb getInstance() {
        if (instance == null) {
            instance = new VposUsb();
        }
        return instance;
    }

    /**
     * Opens devicePath through SerialPort with the su path given. Returns true once both streams
     * exist, and false after a logged SecurityException or IOException.
     */
    private boolean openSerialPort() {
        try {
            serialPort = new SerialPort(true, "/system/xbin/su", new File(devicePath), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            return true;
        } catch (SecurityException e) {
            Tip.d("UART SerialPort SecurityException");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Tip.d("UART SerialPort IOException");
        }
        return false;
    }

    /**
     * Returns the cached open state and tries to open only while it is false; no pause follows the
     * open.
     */
    @Override
    public boolean isConnected() {
        if (isOpen) {
            return isOpen;
        }
        isOpen = openSerialPort();
        Tip.d("[VPosUsb] open: " + isOpen);
        return isOpen;
    }

    /**
     * Flags come first so a readFrame loop elsewhere exits at its next check. Each close error is
     * swallowed so the remaining resources are still released, and isOpen is cleared last so the
     * next isConnected reopens the device.
     */
    @Override
    public void close() {
        Tip.d("[VPosUsb] close");
        setNeedQuit(true);
        readStopped = true;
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
     * Per-read receive state: readBuffer and readLength restart with each read, and readStopped
     * ends the loop once close sets it. lastReadLength is the length seen by the previous
     * checkFrameLength call.
     */
    private byte[] readBuffer = new byte[2048];
    private int readLength = 0;
    private boolean readStopped = true;
    private int lastReadLength = 0;

    /**
     * Each pass appends up to 1024 available bytes and re-checks the whole buffer from index 0,
     * then sleeps 10 ms. It ends on a non-empty frame, needQuit, or readStopped; without data or a
     * flag it keeps waiting.
     */
    private byte[] readFrame(InputStream in) throws IOException {
        readLength = 0;
        this.setNeedQuit(false);
        byte[] res = new byte[0];
        byte[] buffer;
        int len = 0;
        int bytes = 0;
        this.readStopped = false;
        lastReadLength = 0;
        while (!this.readStopped) {
            len = in.available();
            if (len != 0) {
                buffer = new byte[1024];
                bytes = in.read(buffer, 0, 1024);
                // A total beyond 2048 bytes makes this copy throw, and read3 turns that into an
                // empty result.
                System.arraycopy(buffer, 0, readBuffer, readLength, bytes);
                readLength += bytes;
                Tip.d("len = " + len + ", read_buf_len = " + readLength
                        + ", isUpdate() = " + isUpdate());
                if (isUpdate()) {
                    res = checkFrame();
                } else {
                    res = readResponse();
                }
                if (this.isNeedQuit()) {
                    break;
                }
                if ((res != null) && (res.length > 0)) {
                    break;
                }
            }
            if (this.isNeedQuit()) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reads only after a successful write; otherwise, or on any exception, returns an empty array.
     */
    @Override
    public byte[] read3() {
        Tip.d("[VPosUsb] read");
        if (!writeOk) {
            Tip.d("[VPosUsb] write error");
            return new byte[0];
        }
        try {
            return readFrame(inputStream);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Update-mode frame: bytes 0 and 1 are 'D' and 'P', bytes 4 and 5 hold the payload length, the
     * frame totals len + 12 bytes, and byte 11 holds the XOR of all other bytes. A header or
     * checksum mismatch, or an exception, sets needQuit and returns empty.
     */
    private byte[] checkFrame() {
        byte[] out_data = new byte[0];
        try {
            byte[] head = new byte[4];
            byte[] data_len = new byte[2];
            int len = 0;
            if (readLength >= (head.length + data_len.length)) {
                if (readBuffer[0] != 0x44) {
                    Tip.d("head[0] != 'D'");
                    setNeedQuit(true);
                    return new byte[0];
                }
                if (readBuffer[1] != 0x50) {
                    Tip.d("head[1] != 'P'");
                    setNeedQuit(true);
                    return new byte[0];
                }
                int offset = 0;
                offset = head.length;
                for (int i = 0; i < data_len.length; i++) {
                    if (isNeedQuit()) {
                        Tip.d("超时超时超时超时超时6");
                        return new byte[0];
                    }
                    data_len[i] = readBuffer[offset++];
                }

                len = Util.byteArrayToInt(data_len);
            }
            // Until len + 12 bytes are present it returns empty without quitting, so
            // readFrame keeps reading.
            if (((readLength < 13) && (len != 0))
                    || (readLength < (len + 12))) {
                return out_data;
            }
            // Example: len 0 gives a 12-byte frame; only the first len + 12 bytes are kept and any
            // later bytes are discarded.
            out_data = new byte[len + 12];
            System.arraycopy(readBuffer, 0, out_data, 0, (len + 12));
            Tip.d("Read: " + Util.byteArray2Hex(out_data));
            // Index 11 is skipped because it carries the checksum being compared.
            byte CRC = 0x00;
            for (int i = 0; i < out_data.length; i++) {
                if (i == 11) {
                    continue;
                }
                CRC ^= out_data[i];
            }
            Tip.d("crc: " + CRC + ", check: " + out_data[11]);
            if (CRC == out_data[11]) {
                return out_data;
            } else {
                Tip.d("-------crc error------------- " + CRC);
                setNeedQuit(true);
                return new byte[0];
            }
        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            setNeedQuit(true);
            out_data = new byte[0];
            e.printStackTrace();
        }
        return out_data;
    }

    /**
     * Turns a quit raised by checkFrameLength into an empty array; otherwise passes its result
     * through, logging a hit or a miss.
     */
    private byte[] readResponse() {
        byte[] out_data = new byte[0];
        out_data = checkFrameLength();
        if (isNeedQuit()) {
            Tip.d("[VPosUsb] read need exit");
            return new byte[0];
        }
        if (out_data.length > 0) {
            Tip.i("READ: " + Util.byteArray2Hex(out_data));
        } else {
            Tip.i("[VPosUsb] UART read frame failed");
        }
        return out_data;
    }

    /**
     * Normal reply: byte 0 must be 0x4D, and the expected total is byte 1 shifted left by 8, plus
     * byte 2 read unsigned, plus 4. Example: 4D 01 02 expects 258 + 4 = 262 bytes. Fewer means
     * keep reading, exactly 262 returns them, and more sets needQuit; with three bytes or fewer it
     * waits.
     */
    private byte[] checkFrameLength() {
        byte[] out_data = new byte[0];
        try {
            int need_read_len = 0;
            int recv_len = readLength;
            if (recv_len > 0 && recv_len != lastReadLength) {
                byte[] prbuf = new byte[recv_len];
                System.arraycopy(readBuffer, 0, prbuf, 0, recv_len);
            }
            lastReadLength = recv_len;
            if (recv_len <= 3) {
                return out_data;
            }
            if (readBuffer[0] != 0x4D) {
                setNeedQuit(true);
                return new byte[0];
            }
            need_read_len = readBuffer[2];
            if (need_read_len < 0)
                need_read_len += 256;
            need_read_len += readBuffer[1] << 8;
            need_read_len += 4;
            if (need_read_len == recv_len) {
                out_data = new byte[recv_len];
                System.arraycopy(readBuffer, 0, out_data, 0, recv_len);
                return out_data;
            } else if (need_read_len < recv_len) {
                setNeedQuit(true);
                return new byte[0];
            }
        } catch (Exception e) {
            out_data = new byte[0];
            setNeedQuit(true);
            e.printStackTrace();
        }
        return out_data;
    }

    /**
     * Cleared at the start of every write and set only after write and flush succeed; read3
     * refuses to read while it is false.
     */
    private boolean writeOk = false;

    @Override
    public void write(byte[] data) {
        writeOk = false;
        this.setWriting(false);
        try {
            outputStream.write(data);
            outputStream.flush();
            Tip.i("[VPosUsb] WRITE: " + Util.byteArray2Hex(data));
            writeOk = true;
            this.setWriting(true);
        } catch (IOException e) {
            Tip.d("write IOException");
        }
    }

    /**
     * Empty here, so getInstance keeps returning the same object.
     */
    protected void resetInstance() {
    }

    /**
     * Stores the path for the next open; a port that is already open keeps its device until close.
     */
    @Override
    protected void connect(final String address) {
        devicePath = address;
    }

    @Override
    protected String getName() {
        return devicePath;
    }

    @Override
    protected boolean isOpen() {
        return true;
    }

    /**
     * Only closes the port; this class has no power steps to undo.
     */
    @Override
    protected void destroy() {
        close();
    }
}
