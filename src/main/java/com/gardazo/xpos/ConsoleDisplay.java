/*
 * Runs one magnetic-stripe read for a trade. startTrade builds a new FrameParser and
 * CardController on the serial hub channel, then calls readCard, which polls once a second until a
 * swipe, a chip insertion, a cancel or the timeout. BufferListener passes raw serial bytes to
 * whichever parser the latest startTrade created. readCard marks the parser busy on entry and
 * clears it through endCardRead on every return except the two chip-card returns. A swipe is split
 * into three tracks and decoded into a table of strings reported as MCR; a chip reports ICC, and a
 * track 2 without a separator reports NONE.
 */
package com.gardazo.xpos;

import android.text.format.Time;

import java.util.Hashtable;

public class ConsoleDisplay {
    /**
     * Receives every result, error and prompt; its isWaitingForCard flag is also the cancel signal
     * that readCard polls.
     */
    private MPOSService posService;

    private int[] spareBuffer1;
    private int[] spareBuffer2;
    /**
     * Rebuilt on every swipe that reaches decoding; they stay empty when the frame fails the
     * length check.
     */
    private int[] track1Bytes;
    private int[] track2Bytes;
    private int[] track3Bytes;

    /**
     * One Time object serves both recordStartTime and isTimedOut, and each call overwrites it with
     * the current time.
     */
    private Time timer = new Time();
    /**
     * Start of the current wait in whole seconds, set by recordStartTime and compared by
     * isTimedOut.
     */
    private int startSecond;
    /**
     * Defaults to 30; each startTrade overwrites it before it is passed to readCard as the wait in
     * seconds.
     */
    private int timeout = 30;
    /**
     * Replaced by each startTrade, and readCard dereferences it at once, so startTrade has to run
     * before any read.
     */
    protected CardController cardReader;

    /**
     * Stores only the service; frameParser and cardReader stay null until startTrade runs.
     */
    protected ConsoleDisplay(MPOSService service) {
        this.posService = service;
    }

    /**
     * Must run before polling starts; readCard calls it just before raising the waiting flag, so
     * the prompt time counts toward the timeout.
     */
    private void recordStartTime() {
        timer.setToNow();
        // Milliseconds are truncated to whole seconds, for example 12,345,678 ms gives 12,345 s.
        startSecond = (int) (timer.toMillis(false) / 1000);
    }

    /**
     * Measures whole seconds elapsed since recordStartTime using the full clock time.
     */
    private boolean isTimedOut(int second) {
        timer.setToNow();
        int t = (int) (timer.toMillis(false) / 1000);

        // The comparison is strictly greater: with second = 30 and a start of 100, the wait ends
        // at 131, after 31 whole seconds.
        if (t - startSecond > second)
            return true;
        else
            return false;
    }

    /**
     * Waits for a magnetic stripe swipe and reports the decoded tracks.
     *
     * @param second    timeout(s)
     * @return false if a chip card is inserted, true otherwise
     */
    protected boolean readCard(int second) {

        // Set before any reader call; within this method only endCardRead clears it.
        frameParser.setBusy(true);

        // The 10 ms pause below sits between this state query and the first isCardInserted check.
        cardReader.checkCardState(false);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Starts empty, so a loop that ends without a swipe leaves nothing to split into tracks.
        int[] MsrData = new int[0];

        // A chip card already in the slot takes priority over a swipe; the frame parser stays
        // marked busy on this path.
        if (cardReader.isCardInserted()) {
            posService.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return false;
        }

        // Assumed true until the slot is found empty; if a card appears between the first check
        // and the labeled block, the block is skipped and ICC is reported.
        boolean isICcard = true;
        recordStartTime();

        // The waiting flag is raised before the user prompt; clearing it from elsewhere ends the
        // loop on its next pass.
        posService.setWaitingForCard(true);
        posService.onRequestWaitingUser();

        // Labeled block so the loop can exit early without reaching the timeout error below; only
        // a full timeout reports CMD_TIMEOUT.
        readLoop:
        if (!cardReader.isCardInserted()) {
            isICcard = false;
            cardReader.checkReady();

            do {
                // A cancel leaves without a report; the check after the block then clears busy and
                // returns true.
                if (!posService.isWaitingForCard()) {
                    break readLoop;
                }
                // A chip inserted during the wait wins over any swipe, because this check runs
                // before the MSR read in each pass.
                if (cardReader.isCardInserted()) {
                    Tip.d("test:CardIsInsert ");
                    isICcard = true;
                    break readLoop;
                }

                try {
                    // Polls once a second, so a swipe is seen up to a second late and the timeout
                    // check has one-second resolution.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                /**
                 * check out msr
                 */
                MsrData = cardReader.readMsrData();
                // Any non-empty MSR data ends the wait, and the frame is validated later.
                if (MsrData.length != 0) {
                    Tip.d("test:MSR_CheckIsSwaped :" + MsrData.length);

                    break readLoop;
                }
            } while (!isTimedOut(second));
            Tip.d("test:CardI msr over time ");
            // Control continues after this error; unless the wait was cancelled, the empty MsrData
            // then produces empty tracks and a NONE report.
            posService.onError(QPOSService.Error.CMD_TIMEOUT);
        }
        // Runs on every way out of the block: swipe, cancel, insertion and timeout.
        cardReader.resetReader();

        // If the service stopped waiting (cancelled), no result is reported, but the busy flag is
        // still cleared.
        if (!posService.isWaitingForCard()) {
            endCardRead();
            return true;
        }

        // Like the early chip check, this return skips endCardRead.
        if (isICcard) {
            posService.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return false;
        }

        /**
         * 如果不是IC卡且依旧等待中
         */
        if (!isICcard && posService.isWaitingForCard()) {


            // Reset first, so a frame that fails the length check reports empty tracks instead of
            // the previous swipe's.
            track1Bytes = new int[0];
            track2Bytes = new int[0];
            track3Bytes = new int[0];
            // MSR frame layout is [?, len1, len2, len3, track1, track2, track3]; the sum check
            // rejects a short or padded frame, leaving all three tracks empty. Example: lengths
            // 10, 20, 0 need exactly 34 ints.
            if (MsrData.length > 4 && MsrData.length == (MsrData[1] + MsrData[2] + MsrData[3] + 4)) {
                track1Bytes = new int[MsrData[1]];
                if (track1Bytes.length != 0) {
                    // Example: frame [x,3,2,0,a,b,c,d,e] has length 9 = 3+2+0+4, so a,b,c go to
                    // track 1 from index 4 and d,e to track 2 from index 7.
                    System.arraycopy(MsrData, 4, track1Bytes, 0, track1Bytes.length);
                }
                track2Bytes = new int[MsrData[2]];
                if (track2Bytes.length != 0) {
                    System.arraycopy(MsrData, 4 + track1Bytes.length, track2Bytes, 0, track2Bytes.length);
                }

                track3Bytes = new int[MsrData[3]];
                if (track3Bytes.length != 0) {
                    System.arraycopy(MsrData, 4 + track1Bytes.length
                            + track2Bytes.length, track3Bytes, 0, track3Bytes.length);
                }
            }


            Tip.d("track1.length: " + track1Bytes.length + " ,track1.length: " + track2Bytes.length + " ,track1.length: " + track3Bytes.length);

            byte[] track1 = Util.intArr2ByteArr(track1Bytes);
            byte[] track2 = Util.intArr2ByteArr(track2Bytes);
            byte[] track3 = Util.intArr2ByteArr(track3Bytes);


            Hashtable<String, String> decodeData = new Hashtable<String, String>();
            // Track 2 with a separator is required; without it the result is NONE with an empty table.
            if (track2 == null || track2.length == 0
                    || new String(track2).toUpperCase().replaceAll("=", "D").indexOf("D") < 0) {
                posService.notifyDoTradeResult(QPOSService.DoTradeResult.NONE, decodeData);
            } else {
                String track1Length = track1.length + "";
                String track2Length = track2.length + "";
                String track3Length = track3.length + "";
                String encTracks = "";
                // Track 1 is hex-encoded from its raw bytes, while tracks 2 and 3 keep their
                // characters and only swap the separator.
                String encTrack1 = Util.byteArray2Hex(track1).toUpperCase();
                // Track 2 and 3 arrive as ASCII; the '=' field separator becomes 'D' so the layout
                // matches hex-style track data.
                String encTrack2 = new String(track2).toUpperCase().replaceAll("=", "D");
                String encTrack3 = new String(track3).toUpperCase().replaceAll("=", "D");
                String partialTrack = "";
                String pinBlock = "";
                String pinKsn = "";
                String trackksn = "";
                String psamNo = "";
                String trackRandomNumber = "";
                String pinRandomNumber = "";
                String encPAN = "";

                // Track 1 is scanned for the name between its '^' marks; without a track 1 the
                // name is empty.
                String cardholderName = extractCardholderName(track1, track1.length);
                // The PAN is everything before the first separator.
                String maskedPAN = maskPan(encTrack2.substring(0, encTrack2.indexOf("D")));
                // Expiry and service code sit right after the separator, 4 and 3 bytes long.
                // Example: a 16-digit PAN puts expiry at bytes 17-20 and service code at 21-23.
                String expiryDate = extractExpiryDate(track2, maskedPAN.length());
                // Both offsets use maskedPAN.length(), which equals the raw PAN length because
                // maskPan only replaces characters in place.
                String serviceCode = extractServiceCode(track2, maskedPAN.length());
                // formatID and the empty key, PIN and random-number fields are fixed; only the
                // card-derived fields vary between swipes.
                decodeData.put("formatID", "38");
                decodeData.put("maskedPAN", maskedPAN);
                decodeData.put("expiryDate", expiryDate);
                decodeData.put("cardholderName", cardholderName);
                decodeData.put("ksn", "");
                decodeData.put("serviceCode", serviceCode);
                decodeData.put("track1Length", track1Length);
                decodeData.put("track2Length", track2Length);
                decodeData.put("track3Length", track3Length);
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
                // The table carries every key even when its value is empty, so receivers can read
                // keys without null checks for presence.
                posService.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);
            }
            }

        // Reached after an MCR or NONE report and clears the busy flag set at entry.
        endCardRead();
        return true;
    }

    private String extractExpiryDate(byte[] ibuf, int cardNo_len) {
        // The length is clamped to 0..4, so a short track 2 gives a shorter or empty string.
        // Example: a 20-byte track with a 16-digit PAN leaves 20-17 = 3 bytes.
        byte[] expiryDate = new byte[Math.max(0, Math.min(4, ibuf.length - (cardNo_len + 1)))];

        System.arraycopy(ibuf, cardNo_len + 1, expiryDate, 0, expiryDate.length);
        return new String(expiryDate);
    }

    private String extractServiceCode(byte[] ibuf, int cardNo_len) {
        // Clamped the same way after the 4 expiry bytes: a 24-byte track with a 16-digit PAN gives
        // 24-21 = 3 bytes, and a 22-byte one gives 1.
        byte[] serviceCode = new byte[Math.max(0, Math.min(3, ibuf.length - (cardNo_len + 1 + 4)))];

        // The source offset is clamped too, so arraycopy gets a valid start index even when the
        // length is 0.
        System.arraycopy(ibuf, Math.min(cardNo_len + 1 + 4, ibuf.length), serviceCode, 0, serviceCode.length);
        return new String(serviceCode);
    }

    private String maskPan(String pan) {
        StringBuilder sb = new StringBuilder(pan);
        // Keeps the first 6 and last 4 characters. Example: 16 digits get indexes 6 to 11 masked,
        // and a PAN of 10 or fewer characters comes back unchanged.
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }

    /**
     * Returns the text between the first and second '^' of track 1. With no '^' at all the start
     * runs past the end and an empty string results; names over 256 bytes overflow obuf.
     */
    private String extractCardholderName(byte[] ibuf, int ibuf_len) {
        int i, j, k;
        byte[] obuf = new byte[256];

        /* Find Start Mark */
        for (j = 0; j < ibuf_len; j++) {
            if (ibuf[j] == 0x5E) {
                break;
            }
        }

        j += 1;    /* skip Start Mark */

        /* Find End Mark */
        for (k = j, i = 0; k < ibuf_len; k++) {
            if (ibuf[k] == 0x5E) {
                break;
            }

            // Example: bytes of "B123^DOE/J^XYZ" copy "DOE/J" into obuf, and the second '^' stops
            // the copy.
            obuf[i++] = ibuf[k];
        }

        byte[] name = new byte[i];
        System.arraycopy(obuf, 0, name, 0, i);

        return new String(name);
    }

    /**
     * Marks the frame parser as no longer busy.
     */
    protected void endCardRead() {
        frameParser.setBusy(false);
    }

    /**
     * Replaced by each startTrade; BufferListener and endCardRead both read it through this field,
     * so they always act on the newest parser.
     */
    private FrameParser frameParser;
    /**
     * Created once and registered again with the hub on every startTrade.
     */
    private SerialIoHub.DataListener listener;

    /**
     * Each trade builds a new parser and driver, but the single listener is reused and re-added
     * every time; its bytes go to whichever parser is current.
     */
    protected boolean startTrade(Vpos pos, String tradeAmount,
                                 int timeout, String amountIcon, String subTime,
                                 String random, String extra, int keyIndex,
                                 QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
        // Stored, then handed to readCard as the wait in seconds.
        this.timeout = timeout;
        frameParser = new FrameParser();
        // The controller is bound to the new parser, so reader replies are parsed by the parser of
        // this trade.
        cardReader = new CardController(frameParser, SerialIoHub.getInstance().channel);
        if (listener == null) {
            listener = new BufferListener();
        }
        SerialIoHub.getInstance().addDataListener(listener);


        // Blocks the calling thread for the whole read, up to the timeout plus one poll second.
        return readCard(this.timeout);
    }

    protected boolean startTrade(Vpos pos, String tradeAmount,
                                 int timeout, String amountIcon, String subTime,
                                 String random, String extra, int keyIndex,
                                 DspFingerPrint.DspCardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
        // Same setup as the CardTradeMode overload; only the type of the mode argument differs.
        this.timeout = timeout;
        frameParser = new FrameParser();
        cardReader = new CardController(frameParser, SerialIoHub.getInstance().channel);
        if (listener == null) {
            listener = new BufferListener();
        }
        SerialIoHub.getInstance().addDataListener(listener);


        return readCard(this.timeout);
    }

    /**
     * Feeds raw serial bytes into the current frame parser; the third argument is not used.
     */
    public class BufferListener implements SerialIoHub.DataListener {

        @Override
        public void onData(byte[] buffer, int size, int n) {
            int i = 0;
            // Only the first size bytes are fed, since the buffer may be longer than the data it
            // holds.
            for (i = 0; i < size; i++) {
                frameParser.addByte(buffer[i]);
            }
        }
    }
}
