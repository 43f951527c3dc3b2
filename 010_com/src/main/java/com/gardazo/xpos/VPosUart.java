/*
 * Drives a POS terminal over a serial port: a background reader thread appends incoming bytes to a
 * shared 2048-byte receive buffer, and the read methods poll that buffer until a whole frame is
 * present. open() opens the configured device at a baud rate chosen by the callback's fastBaud
 * flag and starts the reader. close() shuts the streams, the port and the thread, and sets the
 * flags that end the wait loops. write() discards buffered leftovers before sending, so a response
 * is built only from bytes that arrive after the command. read() picks one of three frame formats,
 * and doTrade() decodes a frame taken through extractFrame and reports it to the callback.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

import android_serialport_sdk.DspSerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUart extends VPos {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static VPosUart instance = null;

    /**
     * The port and its two streams are set by openPort and set to null by close; the reader thread
     * stops when it sees a null inputStream.
     */
    public DspSerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * True while the port is open and the reader runs; open() returns early while it is set, and
     * clearing it makes the reader exit at its next 5 ms check.
     */
    private volatile boolean isReading = false;
    /**
     * Set by close() before the streams are shut, so the exception the reader gets from a closed
     * stream does not call close() a second time; open() clears it.
     */
    private volatile boolean closing;
    /**
     * Default device path; setBluetoothAddress replaces it, and openPort opens whatever path is
     * stored at that moment.
     */
    private String portName = "/dev/ttyS1";

    /**
     * Polls the input stream every 5 ms and calls read() only when available() reports bytes, so
     * the read does not wait on an idle line.
     */
    private class ReadThread extends Thread {
        @Override
        public synchronized void run() {

            byte[] buffer = new byte[1024];
            try {
                while (true) {

                    // The pause comes before the checks, so once isReading is cleared the thread
                    // leaves within about one pass.
                    VPosUart.sleepMs(5);
                    if (!isReading) {
                        Log.d("pos", "readThread> update>结束" + isReading);
                        return;
                    }
                    if (inputStream == null) {
                        Log.d("pos", "readThread> update>inread == null");
                        return;
                    }
                    int leng = inputStream.available();
                    if (leng > 0) {
                        int length = inputStream.read(buffer);
                        if (length > 0) {

                            int len = length;
                            byte[] temp = new byte[length];
                            System.arraycopy(buffer, 0, temp, 0, length);
                            PosLogger.logDebug("MESSAGE_READ>>" + len + ", " + ByteUtil.byteArray2Hex(temp));

                            // Same lock that trimReceiveBuffer holds, so a trim never runs in the
                            // middle of an append.
                            synchronized (receiveBuffer) {
                                // skip leading zero bytes at the start of a frame
                                int start = 0;
                                // Zeros are dropped only when the buffer is empty: with an empty
                                // buffer and the chunk 00 00 4D 00 03, start becomes 2 and three
                                // bytes are stored.
                                if (receiveLength == 0) {
                                    while (start < length && buffer[start] == 0) {
                                        start++;
                                    }
                                    // An all-zero chunk stores nothing, and continue also skips
                                    // the match check below.
                                    if (start == length) {
                                        continue;
                                    }
                                }
                                // The copy is capped at the free space: with receiveLength 2040
                                // and a 20-byte chunk, 8 bytes are stored and 12 are dropped; a
                                // full buffer gives 0.
                                int copyLength = Math.min(length - start, Math.max(receiveBuffer.length - receiveLength, 0));
                                if (copyLength > 0) {
                                    System.arraycopy(buffer, start, receiveBuffer, receiveLength, copyLength);
                                    receiveLength = receiveLength + copyLength;
                                }
                            }
                            PosLogger.logDebug("MESSAGE_READ>>  读入完毕");

                            // Compares the whole buffered content as hex against expectedResponse,
                            // ignoring case, so a buffer that is shorter or longer than the
                            // pattern gives false.
                            if (!TextUtils.isEmpty(expectedResponse)) {
                                String s = ByteUtil.toHexString(receiveBuffer, receiveLength);
                                if (s.toUpperCase().equals(expectedResponse.toUpperCase())) {
                                    responseMatched = true;
                                } else
                                    responseMatched = false;
                            }


                        }
                    }
                }
            } catch (Exception e) {
                // A read error closes the port unless close() caused it, so the next open opens it
                // again.
                if (!closing) {
                    close();
                }
                // Interrupts this reader thread itself, independent of the readThread field that
                // close() may already have cleared.
                interrupt();
            }
        }
    }

    /**
     * Reader thread reference; close() interrupts it and sets it to null.
     */
    private ReadThread readThread;

    /**
     * Takes one frame through extractFrame and hands its decoded fields to the callback; results
     * that carry no frame only trim the buffer.
     */
    private void doTrade() {

        byte[] b = extractFrame();
        // Null, empty and one-byte results all trim and return: extractFrame yields empty for no
        // data, a quit or an error, and one byte when more bytes are buffered than the first frame
        // needs.
        if (b == null) {
            PosLogger.logDebug("没有连接");
            trimReceiveBuffer();
            return;
        }
        if (b.length == 0) {
            PosLogger.logDebug("b.length == 0");
            trimReceiveBuffer();
            return;
        }
        if (b.length == 1) {
            PosLogger.logDebug("b.length ==1");
            trimReceiveBuffer();
            return;
        }

        // Receiving stays off while the frame is handled and is switched back on only on the
        // non-empty response path.
        setReceiver(false);

        PosLogger.logErrorMessage("doTrade()setReceiver(false);");

        PosResponse response = parseResponse(b);
        if (response == null || response.isEmpty()) {

        } else {
            byte commandID = response.getCommandId();


            // Offsets into the response: byte 2 is MOD, byte 3 the amount length n, then n bytes
            // of amount text, one byte of posid length m and m posid bytes; with n = 3 the posid
            // length sits at offset 7 and the posid starts at 8.
            int mod = ByteUtil.toUnsignedInt(response.getBytes(2, 1));//field : MOD
            int amountLen = ByteUtil.toUnsignedInt(response.getBytes(3, 1));
            String amount = new String(response.getBytes(4, amountLen));
            int posidLen = ByteUtil.toUnsignedInt(response.getBytes(4 + amountLen, 1));
            String posid = ByteUtil.byteArray2Hex(response.getBytes(4 + amountLen + 1, posidLen));

            PosLogger.logDebug("mod:" + mod + "");
            PosLogger.logDebug("commandID:" + commandID + "");

            if (callback != null) {
                // Command 51 reports a cancel followed by finish, 40 reports a CANCEL result, and
                // any other command delivers the decoded fields.
                if (commandID == 51) {

                    callback.onTradeCancelled();
                    callback.onTradeFinished();

                } else if (commandID == 40) {

                    callback.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                } else {
                    callback.onGetPosComm(mod, amount, posid);
                }
            }

            PosLogger.logDebug("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
            setReceiver(true);

        }

    }


    /**
     * Frame cached across extractFrame calls; a call that finds no new complete frame can return
     * the one from an earlier call.
     */
    byte[] lastFrame = new byte[0];
    int expectedLength = 0;

    /**
     * Non-blocking frame check: looks at the buffer once and returns at once instead of waiting.
     */
    private byte[] extractFrame() {

        int len;
        try {

            len = receiveLength;
            if (len > 0 && len != lastReadLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastReadLength = len;
            if (len > 3) {
                PosLogger.logInfo("部分数据判断");
                // A wrong header byte returns the cached lastFrame unchanged.
                if (receiveBuffer[0] != 0x4D) {
                    return lastFrame;
                }
                // Total length is byte 2 made unsigned, plus byte 1 times 256, plus 4 header
                // bytes: 4D 01 90 gives -112 + 256 = 144, + 256 = 400, + 4 = 404.
                expectedLength = receiveBuffer[2];
                PosLogger.logInfo("应该读取的数据长度" + expectedLength);
                if (expectedLength < 0)
                    expectedLength += 256;
                expectedLength += receiveBuffer[1] * 256;
                expectedLength += 4;
                PosLogger.logInfo("dotrade() = " + expectedLength + " len = " + len);
                if (expectedLength == len) {
                    // full
                    lastFrame = new byte[len];
                    System.arraycopy(receiveBuffer, 0, lastFrame, 0, len);
                } else if (expectedLength < len) {
                    // More bytes than the frame needs yields a one-byte marker; fewer bytes leave
                    // lastFrame as it was.
                    lastFrame = new byte[1];
                }
            }

            // A quit request overrides whatever frame was found.
            if (isNeedQuit()) {
                PosLogger.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastFrame = new byte[0];
            }
        } catch (Exception e) {
            PosLogger.logInfo("异常返回数据位0");
            lastFrame = new byte[0];
            e.printStackTrace();
        }

        return lastFrame;
    }

    /**
     * An interrupt ends the pause early and is only logged, so callers carry on looping.
     */
    private static void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            PosLogger.logDebug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }


    private VPosUart() {
    }

    /**
     * Singleton
     *
     * @return VPosUart by this
     */
    public static VPosUart getInstance() {
        // Created on first call and reused afterwards.
        if (instance == null) {
            instance = new VPosUart();
        }
        return instance;
    }

    @Override
    public boolean open() {
        // An already open port returns true without reopening.
        if (isReading) {
            return isReading;
        }
        // Cleared before openPort starts a new reader, so a read error in that reader closes the
        // port again.
        closing = false;
        isReading = openPort();
        PosLogger.logDebug("[VPosUart] open: " + isReading);
        return isReading;
    }

    @Override
    public void close() {
        PosLogger.logDebug("[VPosUart] close");
        PosLogger.logDebug("[VPosUart] close   satrt");
        // aborted = true ends the readUntilResponse loop; closing marks this teardown for the
        // reader's error handler.
        setPolling(true);
        aborted = true;
        closing = true;


        // Each close failure is ignored so the remaining streams and the port are still released.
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
        // The reader also stops on its own once isReading is false or the stream is null.
        if (readThread != null) {
            try {
                readThread.interrupt();
                readThread = null;
            } catch (Exception e) {
                PosLogger.logErrorMessage("close() = " + e.toString());
            }
        }

        // Cleared last, so open() can reopen the port afterwards.
        isReading = false;

        PosLogger.logDebug("[VPosUart] close   end");
    }


    /**
     * Written by the reader thread after each chunk and returned by checkResponse.
     */
    private boolean responseMatched = false;
    /**
     * Hex pattern the reader compares against the buffer; a null or empty value turns the
     * comparison off.
     */
    private String expectedResponse;

    @Override
    public boolean checkResponse(String cheresponse) {
        // A new pattern drops the previous match; the read thread applies it on its next chunk.
        if (!TextUtils.equals(expectedResponse, cheresponse)) {
            responseMatched = false;
        }
        expectedResponse = cheresponse;
        return responseMatched;
    }

    /**
     * Shared receive buffer; receiveLength counts its valid bytes and is volatile so the polling
     * read loops see what the reader appends.
     */
    private byte[] receiveBuffer = new byte[2048];
    private volatile int receiveLength = 0;

    /**
     * True until readUntilResponse clears it; close() sets it to stop that loop.
     */
    private boolean aborted = true;

    private int lastReadLength = 0;

    /**
     * Reads the given stream directly rather than through the reader thread: it restarts the
     * buffer, appends each chunk, tries to parse an update or normal frame, and returns on a
     * non-empty frame, a quit or an abort, pausing 10 ms per pass.
     */
    private byte[] readUntilResponse(InputStream in) throws IOException {

        receiveLength = 0;
        setPolling(false);
        byte[] res = new byte[0];
        int len = 0;
        aborted = false;
        lastReadLength = 0;
        while (!aborted) {
            len = in.available();
            if (len != 0) {
                byte[] buffer = new byte[1024];
                int bytes = in.read(buffer, 0, 1024);

                int copyLength = Math.min(bytes, Math.max(receiveBuffer.length - receiveLength, 0));
                System.arraycopy(buffer, 0, receiveBuffer, receiveLength, copyLength);
                receiveLength += copyLength;

                PosLogger.logDebug("len = " + len + ", read_buf_len = " + receiveLength + ", isUpdate() = " + isUpdate());
                // Update mode expects a 'D''P' frame; otherwise the 0x4D frame format is parsed.
                if (isUpdate()) {
                    res = readUpdateResponse();
                } else {
                    res = readData();
                }
                if (isNeedQuit()) {
                    return res;
                }

                if (res != null && res.length > 0)
                    return res;
            }
            if (isNeedQuit()) {
                return res;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        return res;
    }

    /**
     * When set, read() returns flash responses, unless update mode takes priority.
     */
    boolean flashReadMode = false;

    @Override
    public void setFlashReadMode(boolean b) {
        flashReadMode = b;
    }

    @Override
    public byte[] read() {
        PosLogger.logDebug("[VPosUart] read");
        partialFrame = false;
        try {
            if (isUpdate()) {
                PosLogger.logDebug("Read uart:readUpdateResponse");
                return readUpdateResponse();
            } else {
                if (flashReadMode) {
                    PosLogger.logDebug("Read uart:readFlashReadResponse");
                    return readFlashResponse();
                }
                PosLogger.logDebug("Read uart: readNormalResponse");
                return readNormalResponse();
            }
        } catch (Exception e) {
            PosLogger.logWarning("read() uart exception = " + e.toString());
            return new byte[0];
        }

    }

    /**
     * Loop pass counter used only to space out the progress log.
     */
    private int count;

    /**
     * Requires a connection or a completed write, waits until at least 3 bytes are buffered,
     * pauses 2 ms so the rest of the chunk can land, then returns everything buffered without a
     * length check.
     */
    private byte[] readFlashResponse() {
        byte[] b = new byte[0];

        try {
            if (!isConnected()) {
                if (!writeComplete) {
                    return b;
                }
            }


            while (true) {

                sleepMs(0);
                if (receiveLength >= 3) {
                    sleepMs(2);
                    byte[] outData = new byte[receiveLength];
                    System.arraycopy(receiveBuffer, 0, outData, 0, receiveLength);
                    PosLogger.logDebug("Read: " + ByteUtil.byteArray2Hex(outData));
                    return outData;
                }

                count++;
                // count / 2500 first equals 2 at 5000, so the log appears once every 5000 passes
                // before the counter resets.
                if (count / 2500 == 2) {
                    count = 0;
                    Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                }

                if (isNeedQuit()) {
                    PosLogger.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        PosLogger.logWarning("Read:" + ByteUtil.byteArray2Hex(b));
        return b;
    }

    /**
     * Waits for a 0x4D frame whose declared length matches the buffer, polling receiveLength with
     * no pause between passes until a frame is found or isNeedQuit reports true.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];

        try {
            if (!isConnected()) {
                if (!writeComplete) {
                    PosLogger.logErrorMessage("retutn ==");
                    return b;
                }
            }

            int need_read_len = 0;
            int len;
            int old_len = 0;
            while (true) {

                len = receiveLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, len);

                }
                old_len = len;
                if (len > 3) {
                    // A first byte other than 0x4D ends the wait with an empty result.
                    if (receiveBuffer[0] != 0x4D) {
                        break;
                    }
                    // Example: 4D 00 05 gives 5 + 0 * 256 + 4 = 9 bytes expected.
                    need_read_len = receiveBuffer[2];
                    if (need_read_len < 0)
                        need_read_len = need_read_len + 256;
                    need_read_len = need_read_len + receiveBuffer[1] * 256;
                    need_read_len = need_read_len + 4;
                    // Exact match: the whole buffer is one frame.
                    if (need_read_len == len) {

                        PosLogger.logInfo("need read len");

                        b = new byte[len];
                        System.arraycopy(receiveBuffer, 0, b, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        PosLogger.logWarning("到的数据比需求多" + need_read_len + " len = " + len);
                        // a second frame follows the first one
                        if (receiveBuffer[need_read_len] == 0x4D) {
                            // partialFrame stops trimReceiveBuffer from shifting the buffer, so it
                            // is cleared instead.
                            partialFrame = true;
                            partialReceived = true;
                            if (ByteUtil.byteToInt(receiveBuffer[need_read_len + 2]) + 4 > len - need_read_len) {
                                // The quit check runs before continuing, so the wait for the
                                // incomplete second frame ends once isNeedQuit reports true.
                                if (isNeedQuit()) {
                                    PosLogger.logWarning("uart read >> isNeedQuit");
                                    return new byte[0];
                                }
                                continue;
                            }
                            b = new byte[len];
                            System.arraycopy(receiveBuffer, 0, b, 0, len);
                        }
                        break;
                    }
                }
                if (isNeedQuit()) {
                    PosLogger.logWarning("uart read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        PosLogger.logWarning("Read normal uart = " + ByteUtil.byteArray2Hex(b));
        return b;
    }

    /**
     * Waits for a frame starting with 'D' 'P' whose bytes 4 and 5 give a payload length len; the
     * full frame is len + 12 bytes and must pass an XOR check.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[0];

        try {
            // Without a completed write, nothing is awaited.
            if (!writeComplete) {
                PosLogger.logDebug("Read:!isWrite");
                LogFileConfig.getInstance().writeLog("Read:!isWrite");
                return b;
            }

            byte[] outData;
            byte[] lens = new byte[2];
            int len = 0;
            while (true) {
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // An empty buffer loops again with no pause.
                if (receiveLength == 0) {
                    continue;
                } else if (receiveLength >= 6) {
                    PosLogger.logDebug("head[0]  == " + receiveBuffer[0]);
                    if (receiveBuffer[0] != 'D') {
                        PosLogger.logDebug("head[0] != 'D'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + receiveLength + "head[0]  == " + receiveBuffer[0]
                                + "head[0] != 'D'");
                        return new byte[0];
                    }

                    if (receiveBuffer[1] != 'P') {
                        PosLogger.logDebug("head[1] != 'P'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + receiveLength + "head[0]  == " + receiveBuffer[0]
                                + "head[1] != 'P'");
                        return new byte[0];
                    }

                    // Bytes 4 and 5 are converted to len; while fewer than 6 bytes are buffered,
                    // len keeps its previous value.
                    int position = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            PosLogger.logDebug("超时超时超时超时超时6");
                            LogFileConfig.getInstance().writeLog("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = receiveBuffer[position++];
                    }
                    len = ByteUtil.toUnsignedInt(lens);
                }

                // Completion requires the buffered length to reach len + 12.
                if (receiveLength >= 13 || len == 0) {
                    if (receiveLength >= len + 12) {
                        break;
                    }
                }
            }
            // Example: len 20 copies 32 bytes, even if more bytes are buffered.
            outData = new byte[len + 12];
            System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);

            PosLogger.logDebug("Read: " + ByteUtil.byteArray2Hex(outData));

            // XOR of all bytes except the check byte at index 11
            byte crc = 0x00;
            for (int i = 0; i < outData.length; i++) {
                if (i != 11) {
                    crc ^= outData[i];
                }
            }
            PosLogger.logDebug("crc: " + crc + ", check: " + outData[11]);
            // A check byte mismatch discards the frame as empty.
            if (crc != outData[11]) {
                PosLogger.logDebug("-------crc error------------- " + crc);
                LogFileConfig.getInstance().writeLog("-------crc error------------- " + crc);
                return new byte[0];
            }
            return outData;
        } catch (Exception e) {
            LogFileConfig.getInstance().writeLog(e.toString());
            PosLogger.logErrorMessage("Read:" + e.toString());
            b = new byte[0];
            return b;
        }

    }

    /**
     * Normal frame read that also turns a pending quit into an empty result.
     */
    private byte[] readData() {
        byte[] b = new byte[0];
        b = readNormalResponse();
        if (isNeedQuit()) {
            PosLogger.logDebug("[VPosUart] read need exit");
            return new byte[0];
        }
        if (b.length > 0) {
            PosLogger.logInfo("READ: " + ByteUtil.byteArray2Hex(b));
        } else {
            PosLogger.logInfo("[VPosUart] UART read frame failed");
        }
        return b;
    }

    @Override
    protected void trimReceiveBuffer() {

        synchronized (receiveBuffer) {
            // Frame length in hex characters, taken from byte 2 alone: byte 2 = 5 gives needLen
            // 10.
            int needLen = Integer.valueOf(ByteUtil.byteArray2Hex(receiveBuffer).substring(4, 6), 16) * 2;
            if (receiveLength * 2 > needLen + 8 && !partialFrame) {
                // This reduces to needLen + 8, the first frame's size in hex characters: with
                // needLen 10 it is 18, that is 9 bytes.
                int len = (receiveLength * 2) - ((receiveLength * 2) - needLen - 8);

                // The hex of the whole 2048-byte array is cut after the first frame and moved to
                // the front; with receiveLength 12 and a 9-byte frame, 3 bytes remain.
                byte[] buffer = ByteUtil.hexStringToBytes(ByteUtil.byteArray2Hex(receiveBuffer).substring(len));
                System.arraycopy(buffer, 0, receiveBuffer, 0, buffer.length);
                // The new length is the number of bytes actually received after the first frame.
                receiveLength = receiveLength - len / 2;

            } else {
                // The first four bytes are zeroed as well, so the header checks cannot match a
                // stale frame.
                receiveLength = 0;
                for (int i = 0; i < 4; i++) {
                    receiveBuffer[i] = 0;
                }
            }
        }


    }


    /**
     * Returns the live buffer array itself, which the reader thread keeps writing into.
     */
    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    }

    /**
     * Set only after a write and flush succeed; update reads, and normal or flash reads while
     * disconnected, return empty until it is set.
     */
    private boolean writeComplete = false;
    private boolean partialFrame = false;

    /**
     * Setting partialFrame before the trim sends trimReceiveBuffer down its reset branch, so any
     * unread bytes are discarded before the command goes out.
     */
    @Override
    public void write(byte[] b) {
        writeComplete = false;
        partialFrame = true;
        setWriting(false);
        setReceiver(false);

        trimReceiveBuffer();

        try {

            // At the fast rate, each byte is sent only after the CTS state stops reading "1".
            if (callback.fastBaud) {
                // send byte by byte, waiting while the CTS line reads "1"
                for (int i = 0; i < b.length; i++) {
                    while (QPOSService.d20CtsStateRead().equals("1")) {
                    }

                    outputStream.write(b, i, 1);
                }
            } else {
                outputStream.write(b);
            }
            outputStream.flush();
            PosLogger.logInfo("[VPosUart] WRITE: " + ByteUtil.byteArray2Hex(b));
            writeComplete = true;
            setWriting(true);
        } catch (IOException e) {
            // On failure writeComplete stays false and setWriting(true) is not reached.
            PosLogger.logDebug("write IOException");
        }
    }

    protected void onRelease() {

    }

    /**
     * Opens the device and starts the reader; returns false if opening throws a SecurityException
     * or IOException.
     */
    private boolean openPort() {

        try {
            PosLogger.logWarning("VPosUart uart_s: " + portName);

            int baudarteValue = 0;
            if (callback.fastBaud) {
                baudarteValue = 1000000;
            } else {
                baudarteValue = 115200;
            }
            // Opened through the su binary, at the stored device path, at 1000000 or 115200 baud.
            serialPort = new DspSerialPort(true, "/system/xbin/su", new File(getBluetoothAddress()), baudarteValue, 0);
            if (serialPort != null) {
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
            } else {
                return false;
            }
            PosLogger.logWarning("VPosUart uart_s: " + "start");
            // Set before the reader starts so its first check of isReading passes.
            isReading = true;
            readThread = new ReadThread();
            readThread.start();
            return true;
        } catch (SecurityException e) {
            PosLogger.logDebug("UART SerialPort SecurityException");
            return false;

        } catch (IOException e) {
            PosLogger.logDebug("UART SerialPort IOException");
            return false;

        }


    }

    @Override
    protected void setBluetoothAddress(String address) {
        PosLogger.logWarning("VPosUart setBluetoothAddress +++ " + address);
        portName = address;
    }

    @Override
    protected String getBluetoothAddress() {
        PosLogger.logWarning("VPosUart getBluetoothAddress +++");
        return portName;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected void destroy() {
        close();
    }

}
