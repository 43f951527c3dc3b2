/*
 * Drives a serial card reader through an output stream and a FrameParser, writing each request as
 * an int array, one byte per value. exchangeCommand and exchangeFrame stamp the next frameSeq into
 * index 3, record it in uart.spareIndex, and poll the parser for a reply with that sequence and
 * the command byte at index 7. They return the reply's payload, or three zeros after about five
 * seconds. Card checks, resets, APDUs, key loading and encryption build frames on one template and
 * go through exchangeCommand. The stripe reads only wait for frames of type 0x52.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class CardController {
    final String TAG = "cardserver";
    FrameParser uart;
    OutputStream output;
    /**
     * Only its seconds field is read, so elapsed time is counted in whole seconds within one
     * minute.
     */
    Time clock = new Time();
    int startSecond;
    /**
     * Kept apart from startSecond because every exchange inside waitForCard calls recordStartTime,
     * which would otherwise restart the overall 10-second card wait.
     */
    int waitStartSecond;
    /**
     * Incremented on every exchange and masked with 0xff when written, so the sequence byte wraps
     * from 0xff to 0x00 while the int keeps growing.
     */
    int frameSeq = 0x10;
    /**
     * Set by checkReady to the sequence its own exchange is about to use, so readMsrData looks for
     * the stripe frame tagged with it; checkReady must run first.
     */
    int readSeq = 0x10;
    /**
     * Milliseconds slept between presence checks in waitForCard.
     */
    private final int POLL_INTERVAL = 5;
    private final int RETRY_LIMIT = 2;

    public CardController(FrameParser frameParser, OutputStream out) {
        output = out;
        uart = frameParser;
    }


    /**
     * The reset goes out through writeRaw, which neither stamps a sequence nor waits, so a 100 ms
     * pause comes before the sequenced exchange. Each reply value becomes one char of the result,
     * so a timed-out exchange yields three NUL characters.
     */
    public String initCardControl(int[] data, int Len) {
        writeRaw(CardCommands.CMD_RESET_READER);
        final int[] CloseMsr2 = {104, 104, 104, 0, 2, 0, 104, 88, 0x04, 0xfe, 17, 22};
        sleep(100);
        int[] cardState = exchangeCommand(CloseMsr2);
        CardLogger.logErrorMsg("cardState.length:"+cardState.length+"  ");

        int size = cardState.length;
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < size; i++) {
            str.append(String.format("%c", (char) (cardState[i])));
        }
        CardLogger.logDebugTag("cardserver", "CardControlInit = " + str.toString());
        return str.toString();
    }

    /**
     * Present when the first reply value is 0x33; a timeout gives {0,0,0} and so false.
     */
    public boolean checkCardState(boolean isBigCard) {
        int[] cardState;
        if (isBigCard) {
            cardState = exchangeCommand(CardCommands.CMD_CHECK_BIG_CARD);
        } else {
            cardState = exchangeCommand(CardCommands.CMD_CHECK_CARD);
        }
        if (cardState[0] == 0x33) {
            return true;
        }
        return false;
    }

    public int[] readFrame() {
        return exchangeFrame(CardCommands.CMD_READ_FRAME);
    }

    public int[] readStatus() {
        return exchangeCommand(CardCommands.CMD_READ_STATUS);
    }


    /**
     * The reply must echo byte 8 of the command frame; exchangeCommand rewrites only index 3, so
     * byte 8 keeps the template value.
     */
    public boolean checkReady() {
        readSeq = frameSeq & 0xff;
        int[] cardState = exchangeCommand(CardCommands.CMD_CHECK_READY);
        if (cardState[0] == CardCommands.CMD_CHECK_READY[8]) {
            return true;
        }
        return false;
    }

    /**
     * uart.spareIndex holds the sequence of the latest exchange, so this sends nothing and waits
     * up to about 15 seconds for a stripe frame tagged with it.
     */
    public int[] waitMsrData() {
        return waitMsrFrame(uart.spareIndex);
    }

    /**
     * A single non-blocking check: the payload when a 0x52 frame tagged readSeq is already
     * buffered, else an empty array.
     */
    public int[] readMsrData() {
        int TAMP_MSR_READ = 0x52;
        int[] result = new int[0];
        if (uart.findFrame(readSeq, TAMP_MSR_READ) > 0) {
            result = uart.extractPayload();
            if (result.length < 1) {
                CardLogger.logDebugTag(TAG, "msr proc err ");
            }
            return result;
        }
        return result;
    }

    /**
     * The reply is ignored, so true only means the frame was written.
     */
    public boolean resetReader() {
        exchangeCommand(CardCommands.CMD_RESET_READER);
        return true;
    }

    /**
     * Each pass can block about five seconds inside the presence exchange, and the 10-second
     * limit, measured from waitStartSecond, is checked only after each sleep. The total wait can
     * therefore run past 10 seconds by one exchange.
     */
    public boolean waitForCard() {
        recordWaitStart();
        while (true) {
            if (isCardInserted()) break;
            sleep(POLL_INTERVAL);
            if (isWaitTimeout(10)) {
                CardLogger.logErrorPair("quck", "time is over -wait card");
                return false;
            }
        }
        return true;
    }

    /**
     * A good reply is status 0x02 followed by reset data, and the status is stripped: {0x02, 0x3b,
     * 0x6e} returns {0x3b, 0x6e}. A bare {0x02} or any other status gives an empty array.
     */
    public int[] resetCard() {
        int[] cardState = exchangeCommand(CardCommands.CMD_RESET_CARD);
        if (cardState[0] == 0x02 && cardState.length != 1) {
            int len = cardState.length;
            int[] ResetData = new int[len - 1];
            System.arraycopy(cardState, 1, ResetData, 0, len - 1);
            return ResetData;
        }
        CardLogger.logErrorPair(TAG, "card reset fail");
        return new int[0];
    }

    /**
     * The frame is the first 8 template values, then the payload, then the two fixed closing
     * values, so n payload values give n + 10 ints; a 5-byte APDU makes 15. Only the low length
     * byte is set, index 5 keeps the template's 0, and index 7 (85) is the code the reply must
     * match.
     */
    public int[] sendApdu(int[] sendBuffer) {
        final int[] CardApdu3 = {104, 104, 104, 0, 5, 0, 104, 85, 0, 132, 0, 0, 8, 181, 22};
        int len = sendBuffer.length + CardApdu3.length - 5;
        int[] buffer = new int[len];
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        buffer[4] = sendBuffer.length & 0xff;// LL
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 22;
        buffer[len - 2] = 181;
        return exchangeCommand(buffer);
    }

    public boolean isCardInserted() {
        if (checkCardState(false)) {
            return true;
        }
        return false;
    }

    int sendCount = 0;

    /**
     * Logs both directions and pauses 500 ms after every reply, so back-to-back calls are spaced
     * at least that far apart.
     */
    public int[] sendCommand(int[] data) {
        int[] out;
        sendCount++;
        CardLogger.logInfoAlways(TAG,"send:{"+formatHex(data)+"}");
        out = sendApdu(data);
        CardLogger.logErrorAlways("cardserver","rec:{"+formatHex(out)+"}");
        sleep(500);
        return out;
    }

    /**
     * Each value becomes a comma and two lowercase hex digits, so {0x00, 0xa4} gives ",00,a4".
     */
    private StringBuilder formatHex(int... command) {
        StringBuilder strHEX = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            strHEX.append(String.format(",%02x", command[i]));
        }
        return strHEX;
    }

    /**
     * Slots are 32 bytes apart, and this refuses index 0 (address 0), any index above 128 (address
     * over 0x1000) and key_len over 32. Index 3 gives address 96, sent as {0x60, 0x00, key_len, 0}
     * before the key bytes. pKeyData needs at least key_len values.
     */
    public boolean downloadKey(int key_index, int[] pKeyData, int key_len) {
        int addr = key_index * 32;
        if ((addr > 0x1000) || (key_len > 0x20) || (addr == 0)) {
            CardLogger.logErrorMsg("key_download :if(addr>(4*1024)  || (key_len > 24))" + key_len + "," + pKeyData.length);
            return false;
        } else {
            //下载密钥//导入密钥
            final int[] CardApdu3 = {104, 104, 104, 0, 5, 0, 104, 87, 0, 132, 0, 0, 8, 181, 22};
            int[] sendBuffer = new int[key_len + 4];

            sendBuffer[0] = addr & 0xff;
            sendBuffer[1] = (addr >> 8 & 0xff);
            sendBuffer[2] = (key_len) & 0xff;
            sendBuffer[3] = 0x00;
            System.arraycopy(pKeyData, 0, sendBuffer, 4, key_len);

            int len = sendBuffer.length + CardApdu3.length - 5;
            int[] buffer = new int[len];
            System.arraycopy(CardApdu3, 0, buffer, 0, 8);
            buffer[4] = sendBuffer.length & 0xff;// LL
            System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
            buffer[len - 1] = 22;
            buffer[len - 2] = 181;
            int[] cardState = exchangeCommand(buffer);
            // A three-value reply starting with 0 counts as failure, including the {0,0,0}
            // returned on timeout; any other reply counts as success.
            if ((cardState.length == 3) && (cardState[0] == 0x00)) {
                CardLogger.logDebug("  key_download fail:" + cardState.length);
                return false;
            }
            return true;
        }
    }
    private int[] buildKeyDownload( int key_index, int[] pKeyData2, int key_len) {
        int addr = key_index * 32;
        if ((addr > 0x1000) || (key_len > 0x20)) {
            CardLogger.logErrorMsg("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }
        //下载密钥//导入密钥
        final  int[] CardApdu3 = {104, 104, 104, 0, 5, 0, 104, 86, 0, 132, 0, 0, 8, 181, 22};
        int[] sendBuffer = new int[key_len + 4];


        for (int i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = 0x00;
        }
        sendBuffer[0] = addr & 0xff;
        sendBuffer[1] = ((addr) >> 8 & 0xff);
        sendBuffer[2] = (key_len) & 0xff;
        sendBuffer[3] = ((key_len) & 0xff00) >> 8;


        int len = sendBuffer.length + CardApdu3.length - 5;
        int[] buffer = new int[len];
        CardApdu3[4]=sendBuffer.length & 0xff;
        CardApdu3[5]=(sendBuffer.length & 0xff00)>>8;
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 22;
        buffer[len - 2] = 181;
        return exchangeCommand(buffer);

    }
    //上传密钥
    public int[] uploadKey(int key_index, int[] pKeyData2, int key_len) {
        // Slots are 32 bytes apart, as in downloadKey, and out-of-range values are only logged. The
        // payload is the address and key_len, each low byte first, so the frame is 4 + 10 = 14 bytes.
        int addr = key_index * 32;
        if ((addr > 0x1000) || (key_len > 0x20)) {
            CardLogger.logErrorMsg("key_upload_sub (addr>(4*1024)  || (key_len > 24))" + key_len);
        }
        final int[] CardApdu3 = {104, 104, 104, 0, 5, 0, 104, 86, 0, 132, 0, 0, 8, 181, 22};
        int[] sendBuffer = new int[4];


        for (int i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = 0x00;
        }
        sendBuffer[0] = addr & 0xff;
        sendBuffer[1] = ((addr) >> 8 & 0xff);
        sendBuffer[2] = (key_len) & 0xff;
        sendBuffer[3] = ((key_len) & 0xff00) >> 8;


        int len = sendBuffer.length + CardApdu3.length - 5;
        int[] buffer = new int[len];
        // Unlike sendApdu, both length bytes are set in the local template before its header is
        // copied.
        CardApdu3[4]=sendBuffer.length & 0xff;
        CardApdu3[5]=(sendBuffer.length & 0xff00)>>8;
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        buffer[len - 1] = 22;
        buffer[len - 2] = 181;
        return exchangeCommand(buffer);
    }

    public int[] transmitApdu(int[] send_apdu) {
        // The length lands in the shared static CardCommands.APDU_TEMPLATE array; the frame
        // actually sent is built separately.
        CardCommands.APDU_TEMPLATE[4] = send_apdu.length;
        // the APDU goes out in the board's APDU frame (sendApdu), not as a bare frame
        int[] rec_apdu = sendApdu(send_apdu);
        // A timed-out exchange returns three zeros, which pass this check; only an empty payload
        // is replaced.
        if (rec_apdu.length != 0) {
            return rec_apdu;
        }
        return new int[0];
    }


    /**
     * Same stamping and polling as exchangeCommand. It also gives up as soon as uart.isBusy() is
     * true, and on timeout it does not call onIdle.
     */
    private synchronized int[] exchangeFrame(int... command) {
        int[] result = new int[3];
        recordStartTime();
        StringBuilder strHEX = new StringBuilder();
        try {
            command[3] = frameSeq & 0xff;
            uart.spareIndex = frameSeq & 0xff;
            frameSeq++;
            for (int i = 0; i < command.length; i++) {
                output.write(command[i]);
                strHEX.append((" " + Integer.toHexString(command[i])));
            }
            CardLogger.logInfoTag(TAG, "tamp send = " + strHEX.toString());
            while (true) {
                if (uart.findFrame(uart.spareIndex & 0xff, command[7]) > 0) {
                    result = uart.extractPayload();
                    CardLogger.logInfoTag(TAG, "tamp  get frame ");
                    uart.reset();
                    return result;
                }
                if (isTimeout(5) || uart.isBusy()) {
                    return result;
                }
                sleep(50);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Synchronized so that stamping, writing and polling for one request cannot interleave with
     * another's. The caller's array is modified, since index 3 receives the sequence. The result
     * is the payload, or {0,0,0} on timeout or write failure.
     */
    private synchronized int[] exchangeCommand(int... command) {
        int[] result = new int[3];
        recordStartTime();
        StringBuilder strHEX = new StringBuilder();
        try {
            command[3] = frameSeq & 0xff;
            uart.spareIndex = frameSeq & 0xff;
            frameSeq++;
            for (int i = 0; i < command.length; i++) {
                output.write(command[i]);
                strHEX.append((" " + Integer.toHexString(command[i])));
            }
            CardLogger.logErrorPair(TAG, "command send = " + strHEX.toString());
            while (true) {
                // Matching on both the stamped sequence and the command code at index 7 keeps a
                // late reply to an earlier request from being taken.
                if (uart.findFrame(uart.spareIndex & 0xff, command[7]) > 0) {
                    result = uart.extractPayload();
                    CardLogger.logDebugTag(TAG, "command  =  get frame " + result.length);
                    // The parser is reset after each accepted reply; on timeout onIdle is called
                    // instead.
                    uart.reset();
                    return result;
                }

                // isTimeout needs more than 5 whole seconds on the second counter, so the wait
                // lasts between about 5 and 6 seconds at 50 ms polls.
                if (isTimeout(5)) {
                    CardLogger.logErrorPair(TAG, "798 over time ");
                    uart.onIdle();
                    return result;
                }
                sleep(50);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends nothing. It polls every 31 ms for a frame of type 82 (0x52) tagged count, and after
     * more than 15 seconds it returns an empty array, not three zeros.
     */
    private synchronized int[] waitMsrFrame(int count) {
        int[] result = new int[0];
        recordStartTime();
        while (true) {
            if (uart.findFrame(count, 82) > 0) {
                result = uart.extractPayload();
                if (result.length < 1) {
                    CardLogger.logDebugTag(TAG, "msr proc err ");
                }
                return result;
            }
            if (isTimeout(15)) {
                CardLogger.logErrorPair(TAG, "command  = TimeIsOver(30");
                return result;
            }
            sleep(31);
        }
    }

    /**
     * Writes the frame exactly as given, with no sequence stamp and no wait; the returned array is
     * always three zeros.
     */
    private int[] writeRaw(int... command) {
        int[] result = new int[3];
        try {
            for (int i = 0; i < command.length; i++) {
                output.write(command[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    void recordStartTime() {
        clock.setToNow();
        startSecond = clock.second;
    }

    /**
     * Handles one minute wrap by adding 60: started at second 55 and now at second 3 gives 63 - 55
     * = 8. The largest measurable span is 59, so a limit of 59 or more never expires.
     */
    boolean isTimeout(int second) {
        clock.setToNow();
        int t = clock.second;
        if (t < startSecond) t += 60;

        if (t - startSecond > second)
            return true;
        return false;
    }

    void recordWaitStart() {
        clock.setToNow();
        waitStartSecond = clock.second;
    }

    /**
     * Same arithmetic as isTimeout, measured from waitStartSecond.
     */
    boolean isWaitTimeout(int second) {
        clock.setToNow();
        int t = clock.second;
        if (t < waitStartSecond) t += 60;

        if (t - waitStartSecond > second)
            return true;
        return false;
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a fixed string when Build.SERIAL is empty or "unknown".
     */
    public String getSerialNumber() {
        String str = Build.SERIAL;
        if (str.isEmpty() || str.equalsIgnoreCase("unknown")) {
            str = "hdx5567891234560";
            CardLogger.logErrorPair("tesqt","SecureGet_SN isEmpty()");
        }
        return str;
    }

    /**
     * Mode 0 uses command 0x60 and needs an iv of exactly 8 bytes appended after the data,
     * otherwise an empty array comes back; any other mode uses 0x59 with no iv. The payload is {1,
     * data length, key index, data...}, and decryptData differs only in its first value, 0. For
     * example, 16 data bytes in mode 0 give a 27-value payload and a 37-value frame. A timeout
     * returns three zero bytes.
     */
    public byte[] encryptData(int key_dex, int mode, byte[] iv, byte[] data_in) {
        int[] cardState = new int[0];
        int cmd = 0x59;
        int len = 3 + data_in.length;
        if (mode == 0) {
            cmd = 0x60;
            if (iv == null) {
                return new byte[0];
            }
            if (iv.length == 0 || iv.length != 8) {
                return new byte[0];
            }
            len += iv.length;
            int[] sendBuffer = new int[len];
            sendBuffer[0] = 1;
            sendBuffer[1] = data_in.length;
            sendBuffer[2] = key_dex;
            System.arraycopy(toIntArray(data_in), 0, sendBuffer, 3, data_in.length);
            System.arraycopy(toIntArray(iv), 0, sendBuffer, 3 + data_in.length, iv.length);

            cardState = buildFrame(sendBuffer, cmd);
            cardState = exchangeCommand(cardState);
            return toByteArray(cardState);
        }
        int[] sendBuffer = new int[len];

        sendBuffer[0] = 1;
        sendBuffer[1] = data_in.length;
        sendBuffer[2] = key_dex;
        System.arraycopy(toIntArray(data_in), 0, sendBuffer, 3, data_in.length);

        cardState = buildFrame(sendBuffer, cmd);
        cardState = exchangeCommand(cardState);
        return toByteArray(cardState);
    }


    public byte[] decryptData(int key_dex, int mode, byte[] iv, byte[] data_in) {
        int[] cardState = new int[0];
        int cmd = 0x59;
        int len = 3 + data_in.length;
        if (mode == 0) {
            cmd = 0x60;
            if (iv == null) {
                return new byte[0];
            }
            if (iv.length == 0 || iv.length != 8) {
                return new byte[0];
            }
            len += iv.length;
            int[] sendBuffer = new int[len];
            sendBuffer[0] = 0;
            sendBuffer[1] = data_in.length;
            sendBuffer[2] = key_dex;
            System.arraycopy(toIntArray(data_in), 0, sendBuffer, 3, data_in.length);
            System.arraycopy(toIntArray(iv), 0, sendBuffer, 3 + data_in.length, iv.length);

            cardState = buildFrame(sendBuffer, cmd);
            cardState = exchangeCommand(cardState);
            return toByteArray(cardState);
        }
        int[] sendBuffer = new int[len];

        sendBuffer[0] = 0;
        sendBuffer[1] = data_in.length;
        sendBuffer[2] = key_dex;
        System.arraycopy(toIntArray(data_in), 0, sendBuffer, 3, data_in.length);

        cardState = buildFrame(sendBuffer, cmd);
        cardState = exchangeCommand(cardState);
        return toByteArray(cardState);
    }

    /**
     * Returns the frame unsent, and exchangeCommand later stamps the sequence at index 3. The
     * frame totals payload length + 10, and index 7 becomes cmd, which the reply must then carry.
     */
    public int[] buildFrame(int[] sendBuffer, int cmd) {
        final int[] CardApdu3 = {104, 104, 104, 0, 5, 0, 104, 85, 0, 132, 0, 0, 8, 181, 22};

        int len = sendBuffer.length+CardApdu3.length-5;
        int[] buffer = new int[len];
        System.arraycopy(CardApdu3, 0, buffer, 0, 8);
        System.arraycopy(sendBuffer, 0, buffer, 8, sendBuffer.length);
        // length low byte, length high byte, command code
        buffer[4] = (sendBuffer.length)&0xff;
        buffer[5] = ((sendBuffer.length)>>8)&0xff;
        buffer[7] = (cmd)&0xff;
        buffer[len-1]=(22)&0xff;
        buffer[len-2]=(181)&0xff;
        return buffer;
    }
    /**
     * Widens each byte to 0..255 via toUnsigned.
     */
    public int[] toIntArray(byte... command) {
        int[] res = new int[command.length];
        for (int i = 0; i < command.length; i++) {
            res[i] = toUnsigned(command[i]);
        }
        return res;
    }
    //int--->byte
    public byte[] toByteArray(int... command) {
        // Keeps the low 8 bits, so both 255 and 0x1ff become -1.
        byte[] res = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            res[i] = (byte)(command[i] & 0xff);
        }
        return res;
    }
    /**
     * A negative byte keeps its low 7 bits and gets bit 7 set: -1 gives 0x7f | 0x80 = 255, and
     * -128 gives 0 | 0x80 = 128.
     */
    int toUnsigned(byte data)
    {
        int temp = data;
        if(data<0) {
            temp = (0x7f & data);
            temp = (0x80 | temp);
        }else {
             temp=data;
        }
        return temp;
    }
}
