/*
 * Runs a serial link at 115200 baud, where a background ReadThread started by each successful open
 * copies incoming bytes into a shared 2048-byte buffer. The same thread keeps responseMatched
 * current against any pattern set through checkResponse. write clears the buffer before sending,
 * so the buffer holds only the reply to the latest request. read never touches the stream: it
 * picks a parser by isUpdate and the flash-read flag, and each parser spins on readLength until a
 * frame is complete or isNeedQuit reports true. close clears opened and closes the streams, which
 * ends the thread, while closing stops the thread's read error from calling close again.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUartChannel extends BaseChannel {
    private static VPosUartChannel instance = null;
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * These are volatile because ReadThread reads them on its own thread to decide when to stop
     * and whether to close.
     */
    private volatile boolean opened = false;
    private volatile boolean closing;
    private String devicePath = "/dev/ttyS1";
    /**
     * Drives only the progress log in readFlashReadResponse.
     */
    private int count;

    private VPosUartChannel() {
    }

    public static VPosUartChannel getInstance() {
        if (instance == null) {
            instance = new VPosUartChannel();
        }

        return instance;
    }

    /**
     * Opens getAddress(), which is devicePath. The log line before it prints devicePath as well.
     */
    private boolean openSerialPort() {
        try {
            AppLog.verbose("VPosUart uart_s: " + devicePath);
            serialPort = new SerialPort(
                    true, "/system/xbin/su", new File(getAddress()), 115200, 0);

            if (serialPort == null) return false;
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            AppLog.verbose("VPosUart uart_s: " + "start");
            // opened is set before the reader thread starts, so its first check sees the port as
            // open and it goes on to fill readBuffer.
            opened = true;
            // Each successful open starts a new thread; an older one ends when it sees opened
            // false or a null stream, or when its read throws.
            new ReadThread().start();
            return true;

        } catch (SecurityException e) {
            AppLog.debug("UART SerialPort SecurityException");
            return false;
        } catch (IOException e) {
            AppLog.debug("UART SerialPort IOException");
            return false;
        }
    }

    /**
     * Both checkResponse and ReadThread write responseMatched while holding the channel lock.
     * expectedResponse is assigned before that lock is taken.
     */
    private boolean responseMatched = false;
    private String expectedResponse;

    private byte[] readBuffer = new byte[2048];
    /**
     * This is volatile so the parsers, which spin on the caller's thread, see the count that
     * ReadThread advances.
     */
    private volatile int readLength = 0;
    /**
     * Set by close, and cleared only by readResponse.
     */
    private boolean needQuit = true;

    /**
     * This stores the pattern and compares it against the bytes received so far. ReadThread also
     * recomputes the match when more bytes arrive.
     */
    @Override
    public boolean checkResponse(String cheresponse) {
        expectedResponse = cheresponse;
        synchronized (this) {
            // Requires exact equality with the hex text of all buffered bytes, ignoring letter
            // case, so one extra byte makes the result false; a null or empty pattern always gives
            // false.
            responseMatched = !TextUtils.isEmpty(cheresponse)
                    && HexUtil.toHexString(readBuffer, readLength).toUpperCase().equals(cheresponse.toUpperCase());
        }
        return responseMatched;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            // This locks the thread object rather than the channel. The buffer update below takes
            // the channel lock, which keeps it from interleaving with clearBuffer or
            // checkResponse.
            synchronized (this) {
                try {
                    int length = 0;
                    int leng = 0;
                    byte[] buffer = new byte[1024];
                    byte[] temp;

                    while (true) {
                        sleepMs(0);
                        // This is the only normal exit: close clears opened and nulls inputStream.
                        if (!opened || inputStream == null) return;
                        leng = inputStream.available();
                        if (leng != 0) {
                            length = inputStream.read(buffer, 0, 1024);
                            if (buffer != null && length > 0) {
                                temp = new byte[length];
                                System.arraycopy(buffer, 0, temp, 0, length);

                                // Zero bytes at the start of an empty buffer are dropped, the
                                // rest of the chunk kept, so a frame never begins with 0x00.
                                int start = 0;
                                // Example: with an empty buffer and the chunk 00 00 4D 00 02,
                                // start becomes 2 and only 4D 00 02 is stored.
                                while (readLength == 0 && start < length && buffer[start] == 0)
                                    start++;
                                if (start == length) {    //0字节不往下阐述
                                    continue;
                                }
                                // The copy is clipped to the space left in readBuffer, so bytes
                                // past its end are dropped instead of ending the thread.
                                synchronized (VPosUartChannel.this) {
                                    // Example: with readLength at 2040 and a 20-byte chunk, only 8
                                    // bytes are copied and the buffer is then full.
                                    int copyLength = Math.min(length - start, readBuffer.length - readLength);
                                    System.arraycopy(buffer, start, readBuffer, readLength, copyLength);
                                    readLength += copyLength;

                                    if (!TextUtils.isEmpty(expectedResponse)) {
                                        String hex = HexUtil.toHexString(readBuffer, readLength);
                                        responseMatched = hex.toUpperCase().equals(expectedResponse.toUpperCase());
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error closes the port unless close() caused it, so the next open
                    // opens it again.
                    if (!closing) {
                        // A read blocked when close shuts the stream ends here; closing is then
                        // true, so close is not run twice.
                        close();
                    }
                }
            }
        }
    }

    /**
     * An interruption is logged and not rethrown, so the calling loops keep going.
     */
    private static void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            AppLog.debug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean open() {
        if (opened) return opened;
        // Cleared before opening, so the new thread can still close the port after a later read
        // error.
        closing = false;
        opened = openSerialPort();
        AppLog.debug("[VPosUart] open: " + opened);
        return opened;
    }

    @Override
    public void close() {
        AppLog.debug("[VPosUart] close");
        AppLog.debug("[VPosUart] close" + "   satrt");
        // Sets the flags first, then closes output, input and port in that order. Each field is
        // nulled even if its close throws, and opened is cleared last.
        setReadLocked(true);

        needQuit = true;
        closing = true;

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
            } catch (Exception ex) {

            }
            serialPort = null;
        }

        opened = false;
        AppLog.debug("[VPosUart] close" + "   end");
    }

    /**
     * Reads straight from the given stream on the caller's thread, apart from ReadThread. It first
     * resets readLength, then polls every 10 ms and runs the parser chosen by isUpdate after each
     * chunk.
     */
    private byte[] readResponse(InputStream in) throws IOException {
        readLength = 0;
        setReadLocked(false);
        byte[] res = new byte[0];
        int len = 0;
        needQuit = false;
        lastReadLength = 0;
        while (!needQuit) {
            len = in.available();
            if (len != 0) {
                byte[] buffer1 = new byte[1024];

                int bytes = in.read(buffer1, 0, 1024);

                System.arraycopy(buffer1, 0, readBuffer, readLength, bytes);
                readLength += bytes;

                AppLog.debug("len = " + len + ", read_buf_len = " + readLength + ", isUpdate() = " + isUpdate());
                if (isUpdate()) {
                    res = readUpdateResponse();
                } else {
                    res = readData();
                }

                if (isNeedQuit()) return res;
                if (res != null && res.length > 0) {
                    return res;
                }

            }

            if (isNeedQuit()) return res;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        return res;
    }

    /**
     * Set through setFlashReadMode. read uses it only when isUpdate is false, because update
     * framing takes priority.
     */
    boolean updateMode = false;

    @Override
    public void setFlashReadMode(boolean mode) {
        updateMode = mode;
    }

    @Override
    public byte[] read() {
        AppLog.debug("[VPosUart] read");
        try {
            if (isUpdate()) {
                AppLog.debug("Read:readUpdateResponse");
                return readUpdateResponse();
            } else if (updateMode) {
                AppLog.debug("Read:readFlashReadResponse");
                return readFlashReadResponse();
            } else {
                AppLog.debug("Read:readNormalResponse");
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }

    }

    /**
     * Returns empty at once when nothing has been received and nothing written. Otherwise it spins
     * until three bytes are buffered, waits 2 ms so the rest of the chunk can land, and returns
     * every buffered byte without checking framing.
     */
    private byte[] readFlashReadResponse() {
        byte[] result = new byte[0];
        try {
            if (!hasReceived() && !written) {
                return result;
            }
            do {
                sleepMs(0);
                if (readLength >= 3) {
                    sleepMs(2);

                    byte[] outData = new byte[readLength];
                    System.arraycopy(readBuffer, 0, outData, 0, readLength); //copy real read data to outData

                    AppLog.debug("Read: " + HexUtil.byteArray2Hex(outData));
                    return outData;
                }
                count++;
                // count/2500 first equals 2 at 5000, so a progress line is logged every 5000 empty
                // spins before the counter restarts.
                if (count / 2500 == 2) {
                    count = 0;
                    Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                }
            } while (!isNeedQuit());

            AppLog.verbose("[VPosBluetooth_2mode--]read >> isNeedQuit");
            result = new byte[0];
            return result;

        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
            AppLog.verbose("Read:" + HexUtil.byteArray2Hex(result));
            return result;
        }
    }

    private int lastReadLength = 0;



    /**
     * Spins on readLength while ReadThread fills the buffer. The frame is 0x4D, then a length in
     * bytes 1 and 2, and totals length plus 4. For example, 4D 00 10 completes at 20 bytes and is
     * returned as a copy. A wrong tag or surplus bytes ends the loop with an empty result, as does
     * isNeedQuit.
     */
    private byte[] readNormalResponse() {
        byte[] result = new byte[0];
        try {
            if (!hasReceived() && !written) {
                return result;
            }
            int len;
            int need_read_len = 0;
            int old_len = 0;
            while (true) { // 空读
                len = readLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }

                old_len = len;

                if (len > 3) {
                    if (readBuffer[0] != 0x4D) { // TAG
                        break;
                    }

                    // Byte 2 is shifted into 0 to 255 before the high byte times 256 is added.
                    need_read_len = readBuffer[2];
                    if (need_read_len < 0)
                        need_read_len += 256;
                    need_read_len += (readBuffer[1] * 256);
                    need_read_len += 4; // MARK +LENGTH(2)

                    if (need_read_len == len) {
                        result = new byte[len];
                        System.arraycopy(readBuffer, 0, result, 0, len);
                        break;
                    }

                    if (need_read_len < len) {
                        break;
                    }
                }

                if (isNeedQuit()) {
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    result = new byte[0];
                    return result;
                }
            }
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }

        AppLog.verbose("Read:" + HexUtil.byteArray2Hex(result));
        return result;
    }

    /**
     * Needs a successful write first, then spins without sleeping. It checks the 'D','P' header,
     * takes the length from bytes 4 and 5, and expects length plus 12 bytes. The frame is accepted
     * only if the XOR of every byte except index 11 equals byte 11.
     */
    private byte[] readUpdateResponse() {
        byte[] result = new byte[0];
        int len = 0;
        try {
            if (!written) {
                AppLog.debug("Read:" + "!isWrite");
                LogFileConfig.getInstance().writeLog("Read:" + "!isWrite");
                return result;
            }

            byte[] lens = new byte[2];

            while (true) {
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // Nothing has arrived yet, so the loop spins again without sleeping.
                if (readLength == 0) {
                    continue;
                }

                if (readLength >= 6) { //head + len
                    AppLog.debug("head[0]" + "  == " + readBuffer[0]);

                    if (readBuffer[0] != 'D') {
                        AppLog.debug("head[0]" + " != " + "'D'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + readLength + "head[0]" + "  == " + readBuffer[0] + "head[0]" + " != " + "'D'");
                        return new byte[0];
                    }

                    if (readBuffer[1] != 'P') {
                        AppLog.debug("head[1]" + " != " + "'P'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + readLength + "head[0]" + "  == " + readBuffer[0] + "head[1]" + " != " + "'P'");
                        return new byte[0];
                    }

                    int position = 4;
                    //read data len  two bytes
                    for (int i = 0; i < lens.length; i++) {

                        if (isNeedQuit()) {
                            AppLog.debug("超时超时超时超时超时6");
                            LogFileConfig.getInstance().writeLog("超时超时超时超时超时6");
                            return new byte[0];
                        }

                        lens[i] = (byte) readBuffer[position++];
                    }
                    len = HexUtil.bytesToInt(lens);
                }

                // Once a nonzero length is known, at least 13 bytes must arrive before the size
                // check runs.
                if ((readLength < 13) && (len != 0)) {
                    continue;
                }

                // Example: a length of 8 needs 20 buffered bytes, and exactly those 20 are
                // returned.
                if (readLength >= (len + 12)) {
                    byte[] outData = new byte[len + 12];
                    System.arraycopy(readBuffer, 0, outData, 0, len + 12);  //copy real read data to outData

                    AppLog.debug("Read: " + HexUtil.byteArray2Hex(outData));


                    byte crc = 0;
                    for (int i = 0; i < outData.length; i++) {
                        if (i != 11)
                            crc ^= outData[i];
                    }
                    AppLog.debug("crc: " + crc + ", check: " + outData[11]);
                    if (crc == outData[11])
                        return outData;
                    else {
                        AppLog.debug("-------crc error------------- " + crc);
                        LogFileConfig.getInstance().writeLog("-------crc error------------- " + crc);
                        return new byte[0];
                    }
                }

            }
        } catch (Exception e) {
            LogFileConfig.getInstance().writeLog(e.toString());
            AppLog.error("Read:" + e.toString());
            result = new byte[0];
        }
        return result;
    }

    private byte[] readData() {

        byte[] result = new byte[0];
        result = readNormalResponse();

        if (isNeedQuit()) {
            AppLog.debug("[VPosUart] read need exit");
            return new byte[0];
        }

        if (result.length > 0) {
            AppLog.info("READ: " + HexUtil.byteArray2Hex(result));
        } else {
            AppLog.info("[VPosUart] UART read frame failed");
        }
        return result;
    }

    /**
     * Zeroes the count and the first four bytes under the channel lock, so the tag, 'D','P' and
     * length checks cannot match leftovers from the previous reply.
     */
    @Override
    protected void clearBuffer() {
        synchronized (this) {
            readLength = 0;
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = (byte) 0;
            }
            responseMatched = false;
        }
    }

    private boolean written = false;

    @Override
    public void write(byte[] data) {
        written = false;
        setWriteLocked(false);
        // The buffer is cleared before sending, so the reply starts at index 0 and bytes from the
        // earlier exchange are gone.
        clearBuffer();
        try {
            outputStream.write(data);
            outputStream.flush();
            AppLog.info("[VPosUart] WRITE: " + HexUtil.byteArray2Hex(data));
            written = true;
            setWriteLocked(true);
        } catch (IOException e) {
            AppLog.debug("write IOException");
        }
    }

    /**
     * Does nothing here, so the singleton and its port stay in place.
     */
    protected void reset() {
    }

    @Override
    protected void setAddress(String address) {
        AppLog.verbose("VPosUart setBluetoothAddress +++ " + address);
        // Takes effect at the next openSerialPort; a port that is already open keeps its device.
        devicePath = address;
    }

    @Override
    protected String getAddress() {
        AppLog.verbose("VPosUart getBluetoothAddress +++");
        return devicePath;
    }

    @Override
    protected boolean isBluetooth() {
        return true;
    }

    /**
     * Only closes; this class has no power steps to undo.
     */
    @Override
    protected void destroy() {
        close();
    }
}
