/*
 * Drives a serial card reader by writing framed int commands to an OutputStream one byte at a time
 * and waiting for CardReader to report a matching reply frame. Each frame has eight header bytes,
 * a payload from index 8 and two trailer bytes. sendCommandFrame and sendTampFrame stamp a rolling
 * sequence number into byte 3, publish it as cardReader.expectedSeq, and match the reply by that
 * sequence plus the command code in byte 7. Both are synchronized and share frameSeq and the
 * startSec timer. The public methods build payloads, send them through these two methods, and
 * decode the reply's first bytes.
 */
package com.gardazo.xpos;

import android.os.Build;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;

public class CardController {
    final String TAG = "cardserver";
    CardReader cardReader;
    OutputStream outStream;
    Time timer = new Time();
    int startSec;
    int waitStartSec;

    /**
     * frameSeq goes up once per framed send, and only its low byte is sent. savedSeq holds the
     * sequence of the last confirmWrite frame so that readMsr can later match a reply sent under
     * that number.
     */
    int frameSeq = 16;
    int savedSeq = 16;
    private final int timeoutSec = 5;
    private final int retryLimit = 2;

    int sendCount = 0;

    public CardController(CardReader reader, OutputStream outputStream) {
        this.outStream = outputStream;
        this.cardReader = reader;
    }

    /*
    * desc:init  card_reader
    * */
    public String cardControlInit(int[] config, int option) {
        // The power-on bytes go out raw, with no sequence stamp and no wait for a reply; the 100
        // ms pause comes before the framed open command.
        writeRaw(CardCommands.POWER_ON);
        int[] sendOpen = {104, 104, 104, 0, 2, 0, 104, 88, 4, 0xfe, 0x11, 22};
        sleepMs(100);
        int[] out = sendCommandFrame(sendOpen);
        LogWriter.warning("cardState.length:" + out.length + "  ");
        // Each reply value is cast to a char, so the string has one character per reply element; a
        // timed-out reply gives three NUL characters.
        char[] chars = new char[out.length];
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < chars.length; x++) {
            char c = (char) out[x];
            sb.append(String.format("%c", Character.valueOf(c)));
        }
        LogWriter.debug("cardserver", "CardControlInit = " + sb.toString());
        return sb.toString();
    }

    public boolean detectCard(boolean b) {
        int[] out;
        if (b) {
            out = sendCommandFrame(CardCommands.DETECT_CARD_ALT);
        } else {
            out = sendCommandFrame(CardCommands.DETECT_CARD);
        }
        // A timeout returns the default {0,0,0}, so out[0] is 0 and detection reports false.
        if (out[0] == 0x33) {
            return true;
        } else {
            return false;
        }
    }

    public int[] queryStatus() {
        // sendTampFrame differs from sendCommandFrame only in its wait loop: it also stops when
        // the reader reports busy, and it does not reset the reader on timeout.
        return sendTampFrame(CardCommands.QUERY_STATUS);
    }

    public int[] queryEvent() {
        return sendCommandFrame(CardCommands.QUERY_EVENT);
    }

    public boolean confirmWrite() {

        // This is the same low byte that sendCommandFrame is about to stamp into byte 3, so
        // savedSeq names this frame's sequence.
        savedSeq = frameSeq & 0xFF;

        int out[] = sendCommandFrame(CardCommands.CONFIRM_WRITE);

        // Success means the reply echoes byte 8 of the CONFIRM_WRITE frame.
        if (out[0] == CardCommands.CONFIRM_WRITE[8]) {
            return true;
        } else {
            return false;
        }

    }

    public int[] readMsrPoll() {
        // Waits under the sequence of the most recently sent frame, because expectedSeq is
        // overwritten on every send.
        return pollMsr(cardReader.expectedSeq);
    }

    public int[] readMsr() {
        int[] nullArray = new int[0];
        // Unlike readMsrPoll this checks once without waiting and returns an empty array when no
        // 0x52 frame is there.
        int resp = cardReader.matchFrame(savedSeq, 0x52);
        if (resp > 0) {
            int[] retApdu = cardReader.getFrameData();
            if (retApdu.length < 1) {
                LogWriter.debug("cardserver", "msr proc err ");
            }
            return retApdu;
        }
        return nullArray;
    }

    public boolean powerOnCard() {
        sendCommandFrame(CardCommands.POWER_ON);
        return true;
    }

    public boolean waitForCard() {
        // This uses its own start mark because each detectCard call inside the loop restarts
        // startSec via markTime; the shared mark would never reach 10 seconds.
        markWaitTime();
        while (true) {
            if (isCardInserted()) {
                return true;
            }
            sleepMs(5);
            if (waitTimedOut(10)) {
                LogWriter.info("quck", "time is over -wait card");
                return false;
            }
        }
    }

    public int[] resetCard() {
        int[] out = sendCommandFrame(CardCommands.RESET_CARD);
        // On success the leading 0x02 is stripped, e.g. reply {0x02, a, b} returns {a, b}. A
        // single-element {0x02} or a timeout reply {0,0,0} returns an empty array.
        if (out[0] == 0x02 && out.length != 1) {

            int[] out1 = new int[out.length - 1];

            System.arraycopy(out, 1, out1, 0, out.length - 1);

            return out1;
        } else {
            LogWriter.info("cardserver", "card reset fail");
            return new int[0];
        }
    }

    public int[] sendCommand(int[] data) {
        int[] cFrame = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        // The packet keeps cFrame's first eight header bytes, puts the payload at index 8 and adds
        // two trailer bytes, so its size is data.length + 10. A 5-byte APDU gives a 15-element
        // packet with byte 4 = 5. Only the low length byte is written; byte 5 stays 0.
        int[] packet = new int[data.length + cFrame.length - 5];

        System.arraycopy(cFrame, 0, packet, 0, 8);
        packet[4] = (0x00 + (data.length & 0xFF));
        System.arraycopy(data, 0, packet, 8, data.length);

        packet[packet.length - 1] = 0x16;
        packet[packet.length - 2] = 0xB5;
        return sendCommandFrame(packet);
    }

    public boolean isCardInserted() {
        if (detectCard(false) == true) {
            return true;
        } else {
            return false;
        }
    }

    public int[] transceive(int[] data) {
        // sendCount counts every exchange. The 500 ms pause after each reply spaces out
        // back-to-back calls.
        this.sendCount++;
        LogWriter.verbose("cardserver", "send:{" + hexDump(data) + "}");

        int[] recData = sendCommand(data);
        LogWriter.trace("cardserver", "rec:{" + hexDump(recData) + "}");
        sleepMs(500);
        return recData;
    }

    private StringBuilder hexDump(int... values) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(String.format(",%02x", Integer.valueOf(values[i])));
        }
        return sb;
    }

    public boolean downloadKey(int keyIndex, int[] key, int keyLen) {
        // Slots are 32 bytes apart and the address is sent little-endian: index 3 gives address
        // 96, so bytes 0x60, 0x00. Index 0, indexes above 128 (address over 4096) and key lengths
        // over 32 are rejected. A key array shorter than keyLen makes arraycopy throw.
        int addr = (keyIndex * 32);
        if (addr > 4096 || keyLen > 32 || addr == 0) {
            LogWriter.warning("key_download :if(addr>(4*1024)  || (key_len > 24))" + keyLen + "," + key.length);
            return false;
        }
        int[] apdu_head = {104, 104, 104, 0, 5, 0, 104, 87, 0, 0x84, 0, 0, 8, 0xB5, 22};

        int[] keyData = new int[(keyLen + 4)];

        keyData[0] = (0xff & addr);
        keyData[1] = (0xff & (addr >> 8));
        keyData[2] = (0xff & keyLen);
        keyData[3] = 0;
        System.arraycopy(key, 0, keyData, 4, keyLen);

        int[] packet = new int[keyData.length + apdu_head.length - 5];
        System.arraycopy(apdu_head, 0, packet, 0, 8);

        // Only the low byte of the payload length is written; with keyLen at most 32 the payload
        // is at most 36 bytes, which fits.
        packet[4] = (0x00 + (keyData.length & 0xFF));

        System.arraycopy(keyData, 0, packet, 8, keyData.length);

        packet[packet.length - 1] = 22;
        packet[packet.length - 2] = 181;
        int[] out = sendCommandFrame(packet);
        if ((out.length != 3) || (out[0] != 0)) {
            return true;
        } else {
            LogWriter.error("  key_download fail:" + out.length);
            return false;
        }

    }

    public int[] uploadKey(int keyIndex, int[] key, int keyLen) {
        // Each key slot is 32 bytes, as in downloadKey.
        int addr = keyIndex * 32;
        // Unlike downloadKey, out-of-range values are only logged and the request is still sent.
        if (addr > 4096 || keyLen > 32) {
            LogWriter.warning("key_upload_sub (addr>(4*1024)  || (key_len > 24))" + keyLen);
        }

        int[] apdu_head = {104, 104, 104, 0, 5, 0, 104, 86, 0, 0x84, 0, 0, 8, 0xB5, 22};

        int[] cmd = new int[4];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = 0;
        }

        // The payload has four bytes: slot address low/high, then key length low/high. For index 2
        // and keyLen 16 that is 0x40, 0x00, 0x10, 0x00.
        cmd[0] = 0xff & addr;
        cmd[1] = 0xff & (addr >> 8);
        cmd[2] = 0xff & keyLen;
        cmd[3] = (0xff00 & keyLen) >> 8;
        int[] packet = new int[cmd.length + apdu_head.length - 5];

        // The length bytes are set in apdu_head before it is copied, so the packet gets length 4
        // in bytes 4 and 5.
        apdu_head[4] = (0x00 + (cmd.length & 0xFF));
        apdu_head[5] = (0x00 + ((cmd.length & 0xFF00) >> 8));

        System.arraycopy(apdu_head, 0, packet, 0, 8);

        System.arraycopy(cmd, 0, packet, 8, cmd.length);
        packet[packet.length - 1] = 22;
        packet[packet.length - 2] = 181;
        int[] out = sendCommandFrame(packet);
        return out;
    }

    public int[] sendRaw(int[] data) {
        int elen = data.length;
        CardCommands.RAW_FRAME[4] = elen;
        int[] out = sendCommandFrame(data);
        if (out.length != 0) {
            return out;
        } else {
            return new int[0];
        }
    }

    private synchronized int[] sendTampFrame(int... recData) {
        //send
        int timedout;
        // The default {0,0,0} is returned on timeout, on a busy reader or on an IOException.
        int[] rec = new int[3];
        markTime();
        StringBuilder sbSend = new StringBuilder();
        try {
            // The caller's array is changed in place: a constant command array passed here gets
            // the current sequence written into its byte 3 on every call.
            recData[3] = frameSeq & 0xFF;
            cardReader.expectedSeq = frameSeq & 0xFF;
            frameSeq += 1;

            {
                for (int i = 0; i < recData.length; i++) {
                    outStream.write(recData[i]);
                    sbSend.append(" " + Integer.toHexString(recData[i]));

                }
                LogWriter.detail("cardserver", "tamp send = " + sbSend.toString());
                while (true) {
                    // The reply must carry the sequence just sent and the command code from byte 7
                    // of the sent frame. The frame is cleared after it is read so a later send
                    // cannot match it again.
                    if (cardReader.matchFrame(cardReader.expectedSeq & 0xFF, recData[7]) > 0) {
                        rec = cardReader.getFrameData();
                        LogWriter.detail("cardserver", "tamp  get frame ");
                        cardReader.clearFrame();
                        break;
                    }
                    timedout = timedOut(5) ? 1 : 0;
                    // The wait continues only while fewer than five seconds have passed and the
                    // reader is not busy; either condition ends it.
                    if (!(timedout == 0 && !cardReader.isBusy())) {
                        break;
                    }
                    sleepMs(50);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rec;
    }

    private synchronized int[] sendCommandFrame(int... recData) {
        //send
        int timedout;
        // The default {0,0,0} is what callers see after a timeout or a write IOException, so
        // checks on out[0] read 0.
        int[] rec = new int[3];
        markTime();
        StringBuilder sbSend = new StringBuilder();
        try {
            // The same in-place sequence stamping as in sendTampFrame applies here to the caller's
            // array.
            recData[3] = frameSeq & 0xFF;
            cardReader.expectedSeq = frameSeq & 0xFF;
            frameSeq += 1;

            {
                for (int i = 0; i < recData.length; i++) {
                    outStream.write(recData[i]);
                    sbSend.append(" " + Integer.toHexString(recData[i]));
                }
                LogWriter.info("cardserver", "command send = " + sbSend.toString());
                while (true) {
                    if (cardReader.matchFrame(cardReader.expectedSeq & 0xFF, recData[7]) > 0) {
                        rec = cardReader.getFrameData();
                        LogWriter.debug("cardserver", "command  =  get frame " + rec.length);
                        cardReader.clearFrame();
                        break;
                    }
                    timedout = timedOut(5) ? 1 : 0;
                    if (timedout != 0) {
                        LogWriter.info("cardserver", "798 over time ");
                        // After more than five seconds with no match the reader state is reset
                        // before returning the default result.
                        cardReader.reset();
                        break;
                    }
                    sleepMs(50);
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return rec;
    }

    private synchronized int[] pollMsr(int r) {
        int rr;
        markTime();

        int[] nullArray = new int[0];
        {
            while (true) {
                // Polls every 31 ms for a 0x52 frame under sequence r, for more than 15 seconds.
                // The matched frame is not cleared here.
                rr = cardReader.matchFrame(r, 0x52);

                if (rr > 0) {

                    int[] retApdu = cardReader.getFrameData();
                    if (retApdu.length < 1) {
                        LogWriter.debug("cardserver", "msr proc err ");
                    }
                    return retApdu;
                } else {
                    if (timedOut(15)) {
                        LogWriter.info("cardserver", "command  = TimeIsOver(30");
                        break;
                    }

                    sleepMs(31);
                }
            }
        }
        return nullArray;

    }

    private int[] writeRaw(int... sendRaw) {
        // The returned array is always three zeros; nothing is read back.
        int[] recData = new int[3];
        try {

            for (int i = 0; i < sendRaw.length; i++) {
                outStream.write(sendRaw[i]);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return recData;
    }

    void markTime() {
        // Only the second-of-minute is recorded, so the elapsed time is computed modulo 60 and is
        // only meaningful for waits under a minute.
        timer.setToNow();
        startSec = timer.second;
    }

    boolean timedOut(int timeoutSeconds) {
        timer.setToNow();
        int nowSec = timer.second;
        // A minute boundary is handled by adding 60. A start of 58 and a current second of 3 give
        // 63 - 58 = 5, which is not over a 5-second limit.
        if (nowSec < startSec)
            nowSec += 60;
        if (nowSec - startSec > timeoutSeconds)
            return true;
        return false;
    }

    void markWaitTime() {
        timer.setToNow();
        waitStartSec = timer.second;
    }

    boolean waitTimedOut(int timeoutSeconds) {
        timer.setToNow();
        int nowSec = timer.second;
        if (nowSec < waitStartSec)
            nowSec += 60;
        if (nowSec - waitStartSec > timeoutSeconds)
            return true;
        return false;
    }

    private void sleepMs(int timems) {
        try {
            Thread.sleep(timems);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public String getSerialNumber() {
        String res;
        // The fixed literal is used when the platform serial is empty or reads "unknown" in any
        // case.
        if (Build.SERIAL.isEmpty() || Build.SERIAL.equalsIgnoreCase("unknown")) {
            res = "hdx5567891234560";
            LogWriter.info("tesqt", "SecureGet_SN isEmpty()");
        } else {
            res = Build.SERIAL;
        }
        return res;
    }


    public byte[] encodeSecureCommand(int apduCla, int type, byte[] destData, byte[] aid) {
        int[] tamperPack = new int[0];
        // The payload is: flag 1, aid length, apduCla, the aid bytes, then for type 0 the 8
        // destData bytes. Type 0 is sent with code 96 and needs exactly 8 bytes of destData,
        // otherwise an empty array is returned. Any other type ignores destData and uses code 89.
        // A 5-byte aid with type 0 gives a 16-element payload.
        int headLen = 3 + aid.length;
        if (type == 0) {
            if (destData == null) {
                return new byte[0];
            } else if (destData.length == 0 || destData.length != 8) {
                return new byte[0];
            } else {
                int[] tdes_secret_key = new int[(headLen + destData.length)];
                tdes_secret_key[0] = 1;
                tdes_secret_key[1] = aid.length;
                tdes_secret_key[2] = apduCla;
                System.arraycopy(toIntArray(aid), 0, tdes_secret_key, 3, aid.length);
                System.arraycopy(toIntArray(destData), 0, tdes_secret_key, 3 + aid.length, destData.length);
                return toByteArray(sendCommandFrame(wrapFrame(tdes_secret_key, 96)));
            }
        }
        int[] apdu = new int[headLen];
        apdu[0] = 1;
        apdu[1] = aid.length;
        apdu[2] = apduCla;
        System.arraycopy(toIntArray(aid), 0, apdu, 3, aid.length);
        return toByteArray(sendCommandFrame(wrapFrame(apdu, 89)));
    }

    public byte[] encodePlainCommand(int apduCla, int type, byte[] destData, byte[] aid) {
        int[] tamperPack = new int[0];
        // This builds the same layout as encodeSecureCommand, with flag 0 in the first payload
        // element instead of 1.
        int headLen = 3 + aid.length;
        if (type == 0) {
            if (destData == null) {
                return new byte[0];
            } else if (destData.length == 0 || destData.length != 8) {
                return new byte[0];
            } else {
                int[] tdes_secret_key = new int[(headLen + destData.length)];
                tdes_secret_key[0] = 0;
                tdes_secret_key[1] = aid.length;
                tdes_secret_key[2] = apduCla;
                System.arraycopy(toIntArray(aid), 0, tdes_secret_key, 3, aid.length);
                System.arraycopy(toIntArray(destData), 0, tdes_secret_key, 3 + aid.length, destData.length);
                return toByteArray(sendCommandFrame(wrapFrame(tdes_secret_key, 96)));
            }
        }
        int[] apdu = new int[headLen];
        apdu[0] = 0;
        apdu[1] = aid.length;
        apdu[2] = apduCla;
        System.arraycopy(toIntArray(aid), 0, apdu, 3, aid.length);
        return toByteArray(sendCommandFrame(wrapFrame(apdu, 89)));
    }

    public int[] wrapFrame(int[] recData, int ctrl) {
        // Only the first eight template bytes are kept. Byte 3 is left for the sender to stamp
        // with the sequence.
        int[] cFrame = {104, 104, 104, 0, 5, 0, 104, 85, 0, 132, 0, 0, 8, 181, 22};
        int[] tamperPack = new int[(recData.length + cFrame.length - 5)];
        System.arraycopy(cFrame, 0, tamperPack, 0, 8);
        System.arraycopy(recData, 0, tamperPack, 8, recData.length);
        // The payload length is written little-endian in bytes 4 and 5, and ctrl goes in byte 7. A
        // 16-byte payload with ctrl 96 gives bytes 16, 0 and 96 and a 26-element frame.
        tamperPack[4] = 0 + (0xFF & recData.length);
        tamperPack[5] = 0 + (0xFF & (recData.length >> 8));
        tamperPack[7] = 0 + (0xFF & ctrl);
        tamperPack[tamperPack.length - 1] = 22;
        tamperPack[tamperPack.length - 2] = 181;
        return tamperPack;
    }

    public int[] toIntArray(byte... recData) {
        int[] recArr = new int[recData.length];
        for (int i = 0; i < recData.length; i++) {
            recArr[i] = toUnsigned(recData[i]);
        }
        return recArr;
    }

    public byte[] toByteArray(int... recData) {
        byte[] recArr = new byte[recData.length];
        for (int i = 0; i < recData.length; i++) {
            // Each value is masked to its low byte, so 0x1FF becomes (byte)0xFF.
            recArr[i] = (byte) (recData[i] & 0xFF);
        }
        return recArr;
    }

    int toUnsigned(byte recData) {
        if (recData < (byte) 0) {
            // Negative bytes map to 128–255: (byte)0xF0 is -16, its low seven bits are 0x70, and
            // OR 128 gives 240.
            return recData & Byte.MAX_VALUE | 128;
        }
        return recData;
    }

}
