/*
 * Runs one card-read attempt on the reader: startTrade builds a fresh FrameBuffer and
 * CardController on the serial port output stream, registers a TrackDataListener, then blocks in
 * waitForCard. waitForCard first checks for an inserted chip card, otherwise polls once a second
 * for either an insertion or swiped magnetic-stripe data until the timeout expires or the trade
 * stops being active. A swipe is split into three tracks and reported to QPOSService as an MCR
 * result with a table of decoded fields (masked PAN, expiry, service code, cardholder name, raw
 * tracks). A chip card is reported as ICC, and a swipe without track 2 as NONE.
 */
package com.gardazo.xpos;

import android.os.SystemClock;

import java.util.Hashtable;

public class MagCardTrade {
    private QPOSService service;
    protected CardController reader;
    FrameBuffer frameBuffer;
    private int timeout = 30;
    /**
     * Start of the current wait in whole seconds of elapsed realtime, set by getTime and read by
     * isTimeout.
     */
    private int ss;
    private SerialPortConnector.DataListener listener;
    protected MagCardTrade(QPOSService service) {
        this.service = service;
    }

    private void getTime() {
        ss = (int) (SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * True once more than timeout whole seconds have passed since getTime; with 30, it turns true
     * from the 31st second on. getTime must run first.
     */
    private boolean isTimeout(int timeout) {
        int b = 0;
        b = (int) (SystemClock.elapsedRealtime() / 1000);
        if (b - ss > timeout) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when a chip card is found (ICC reported), and true after a swipe, a timeout or
     * a cancelled trade.
     */
    protected boolean waitForCard(int timeout) {
        // Marks the frame buffer busy for the whole wait; clearBusy resets it on the swipe,
        // timeout and cancel paths.
        frameBuffer.setBusy(true);
        reader.detectCard(false);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean ret = false;
        int[] msr = new int[0];
        boolean isCardInserted = reader.isCardInserted();
        // A chip card already in the slot is reported at once, without prompting the user or
        // polling.
        if (isCardInserted) {
            ret = true;
            service.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return !ret;
        }
        // ret marks a chip card found inserted while waiting
        ret = true;
        getTime();
        service.onRequestWaitingUser();
        // The labelled block lets a detected card, a swipe or a cancelled trade leave the loop and
        // skip the timeout error below.
        out:
        if (!reader.isCardInserted()) {
            ret = false;
            reader.startCardDetection();
            do {
                // A trade cancelled from QPOSService ends the wait with ret still false.
                if (!service.isTradeActive()) {
                    break out;
                }
                isCardInserted = reader.isCardInserted();
                if (isCardInserted) {
                    PosLog.logError("test:CardI" + "sInsert ");
                    ret = true;
                    break out;
                }
                try {
                    // Polls once per second, so the timeout is checked at one-second granularity.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Any non-empty result counts as a swipe, and its layout is only checked after the
                // loop.
                msr = reader.readMsr();
                if (msr.length != 0) {
                    PosLog.logError("test:MSR_CheckIsSwaped :" + msr.length);
                    break out;
                }
            } while (!isTimeout(timeout));
            // Reached only when the loop ran out of time; the code then goes on with an empty msr,
            // which ends as a NONE result if the trade is still active.
            PosLog.logError("test:CardI" + " msr over time ");
            service.onError(QPOSService.Error.CMD_TIMEOUT);
        }
        // Runs on every path after the first check: insertion, swipe, timeout and cancel.
        reader.powerOnCard();
        if (!service.isTradeActive()) {
            clearBusy();
            return true;
        }
        if (ret) {
            service.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return !ret;
        } else if (!ret && service.isTradeActive()) {
            track1 = new int[0];
            track2 = new int[0];
            track3 = new int[0];
            // msr holds track lengths at indices 1 to 3 and track bytes from index 4. For example,
            // {x,3,5,0, a,b,c, d,e,f,g,h} gives track1 = abc and track2 = defgh. A buffer whose
            // lengths don't add up leaves all tracks empty, which leads to a NONE result.
            if (msr.length > 4 && msr[1] >= 0 && msr[2] >= 0 && msr[3] >= 0
                    && msr.length == msr[1] + msr[2] + msr[3] + 4) {
                track1 = new int[msr[1]];
                if (track1.length != 0)
                    System.arraycopy(msr, 4, track1, 0, track1.length);
                track2 = new int[msr[2]];
                if (track2.length != 0)
                    System.arraycopy(msr, 4 + track1.length, track2, 0,
                            track2.length);
                track3 = new int[msr[3]];
                if (track3.length != 0)
                    System.arraycopy(msr, 4 + track1.length + track2.length,
                            track3, 0, track3.length);
            }
            PosLog.logError("track1.length: " + track1.length + " ,track1.length: " + track2.length + " ,track1.length: " + track3.length);
            byte[] MsrData1 = HexUtil.intArrayToBytes(track1);
            byte[] MsrData2 = HexUtil.intArrayToBytes(track2);
            byte[] MsrData3 = HexUtil.intArrayToBytes(track3);
            PosLog.logError("MsrData1: " + MsrData1.length);
            PosLog.logError("MsrData2: " + MsrData2.length);
            PosLog.logError("MsrData3: " + MsrData3.length);
            Hashtable<String, String> decodeData = new Hashtable<String, String>();
            // Only a non-empty track 2 yields an MCR result, because the PAN, expiry and service
            // code all come from it.
            if (null != MsrData2 && MsrData2.length != 0) {
                String formatID = "38";
                String Track1Length = MsrData1.length + "";
                String Track2Length = MsrData2.length + "";
                String Track3Length = MsrData3.length + "";
                String encTracks = "";
                // Track 1 is sent as uppercase hex, while tracks 2 and 3 are sent as text with
                // each '=' replaced by 'D'.
                String encTrack1 = HexUtil.bytesToHex(MsrData1).toUpperCase();
                String str = new String(MsrData2);
                String encTrack2 = str.toUpperCase().replaceAll("=", "D");
                String str1 = new String(MsrData3);
                String encTrack3 = str1.toUpperCase().replaceAll("=", "D");
                String partialTrack = "";
                String pinBlock = "";
                String maskedPAN = "";
                String expiryDate = "";
                String serviceCode = "";
                String trackksn = "";
                String pinKsn = "";
                String ksn = "";
                String psamNo = "";
                String trackRandomNumber = "";
                String pinRandomNumber = "";
                String encPAN = "";
                String cardHolderName = "";
                cardHolderName = extractCardholderName(MsrData1, MsrData1.length);
                // The PAN is everything before the first separator. With no separator, the whole
                // track is used, and expiry and service code then come out empty.
                int separatorIndex = encTrack2.indexOf("D");
                maskedPAN = maskPan(separatorIndex >= 0 ? encTrack2.substring(0, separatorIndex) : encTrack2);
                // maskedPAN keeps the PAN length, so it gives the separator's index into track 2.
                expiryDate = extractExpiryDate(MsrData2, maskedPAN.length());
                serviceCode = extractServiceCode(MsrData2, maskedPAN.length());
                decodeData.put("formatID", formatID);
                decodeData.put("maskedPAN", maskedPAN);
                decodeData.put("expiryDate", expiryDate);
                decodeData.put("cardholderName", cardHolderName);
                decodeData.put("ksn", ksn);
                decodeData.put("serviceCode", serviceCode);
                decodeData.put("track1Length", Track1Length);
                decodeData.put("track2Length", Track2Length);
                decodeData.put("track3Length", Track3Length);
                decodeData.put("encTracks", encTracks);
                decodeData.put("encTrack1", encTrack1);
                decodeData.put("encTrack2", encTrack2);
                decodeData.put("encTrack3", encTrack3);
                decodeData.put("partialTrack", partialTrack);
                decodeData.put("pinBlock", pinBlock);
                decodeData.put("pinKsn", pinKsn);
                decodeData.put("trackksn", trackksn);
                decodeData.put("trackRandomNumber", trackRandomNumber);
                decodeData.put("pinRandomNumber", pinRandomNumber);
                decodeData.put("psamNo", psamNo);
                decodeData.put("encPAN", encPAN);
                service.onDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);
            } else {
                service.onDoTradeResult(QPOSService.DoTradeResult.NONE, decodeData);
            }
        }
        clearBusy();
        return true;
    }

    /**
     * Takes up to 4 bytes right after the separator at idx. With track 2
     * "1234567890123456=2512101" and idx 16, it returns "2512". The clamps give a shorter or empty
     * string when the track ends early.
     */
    private String extractExpiryDate(byte[] MsrData2, int idx) {
        byte[] time = new byte[Math.max(0, Math.min(4, MsrData2.length - (idx + 1)))];
        System.arraycopy(MsrData2, Math.min(idx + 1, MsrData2.length), time, 0, time.length);
        return new String(time);
    }

    /**
     * Takes up to 3 bytes after the separator and the 4 expiry bytes; in the example above, bytes
     * 21 to 23 give "101".
     */
    private String extractServiceCode(byte[] MsrData2, int idx) {
        byte[] serviceCode = new byte[Math.max(0, Math.min(3, MsrData2.length - (idx + 1 + 4)))];
        System.arraycopy(MsrData2, Math.min(idx + 1 + 4, MsrData2.length), serviceCode, 0, serviceCode.length);
        return new String(serviceCode);
    }

    /**
     * Keeps the first 6 and last 4 characters and stars the rest, so a 16-digit PAN gets positions
     * 6 to 11 masked. A PAN of 10 characters or fewer is returned unchanged.
     */
    private String maskPan(String pan) {
        StringBuilder sb = new StringBuilder(pan);
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }

    /**
     * Returns the bytes between the first and second '^' of track 1. With no '^', it returns an
     * empty string, and with only one '^', everything after it.
     */
    private String extractCardholderName(byte[] msrData1, int length) {
        int startIndex = length;
        int endIndex = 0;
        int arrayLength = 0;
        byte[] cardInfo = {};
        // Sized to at least length, so the copy loop can never index past temp.
        byte[] temp = new byte[Math.max(256, length)];
        int num_2 = 0;
        for (int i = 0; i < length; i++) {
            if (msrData1[i] == 0x5e) {
                startIndex = i + 1;
                break;
            }
        }
        for (int i = startIndex; i < length; i++) {
            if (msrData1[i] == 0x5e) {
                endIndex = i;
                break;
            }
            temp[num_2] = msrData1[i];
            num_2++;
        }
        cardInfo = new byte[num_2];
        System.arraycopy(temp, 0, cardInfo, 0, num_2);
        return new String(cardInfo);
    }

    protected void clearBusy() {
        frameBuffer.setBusy(false);
    }

    private int[] track1;
    private int[] track2;
    private int[] track3;

    /**
     * Only timeout is taken from the parameters; a new FrameBuffer and CardController are built on
     * each call.
     */
    protected boolean startTrade(ApduChannel reader, String format, int timeout, String _randomNumber, String keyIndex, String extraData, String _amount, int _cashbackAmount, QPOSService.CardTradeMode cardTradeMode, String cardNo, String terminalID, String dateTime) {
        this.timeout = timeout;
        frameBuffer = new FrameBuffer();
        this.reader = new CardController(frameBuffer, SerialPortConnector.getInstance().outputStream);
        // The listener is created once and reused on later trades with the same MagCardTrade.
        if (listener == null) {
            listener = new TrackDataListener(this);
        }
        SerialPortConnector.getInstance().setDataListener(listener);
        return waitForCard(this.timeout);
    }


}
