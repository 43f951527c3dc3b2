/*
 * Drives a card trade on the terminal and turns its replies into callbacks on the shared
 * QPOSService. A trade starts by building a length-prefixed request, sending it through a
 * PacketTransport and blocking for the reply. pollCardResult then sorts that reply into a
 * chip-card, no-card, bad-swipe or swipe outcome. For a swipe it hands the bytes to one of three
 * parsers. Each parser walks the reply with a moving offset, using the range-checked helpers
 * byteAt and field, and reports a Hashtable of hex or text strings. PIN capture follows the same
 * send, check and parse path through fetchPinBlock.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class CardTradeProcessor {

    /**
     * Every outcome, error, wait notice and response check goes through this service, and the
     * trade-mode and isTrading state are read from it as well.
     */
    private QPOSService qposService;
    private final byte[] macBuffer = new byte[8];

    protected CardTradeProcessor(QPOSService q) {
        this.qposService = q;
    }

    /**
     * Sends the mode-based card request and polls its result; the boolean comes straight from
     * pollCardResult, so false means a chip card was reported or polling stopped.
     */
    protected boolean startCardTrade(PacketTransport transport, String tradeAmount, int timeout, String amountIcon, String subTime, String random,
                                     String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode) {
        PosResponse pr=null;
            pr = sendCardTradeRequest(transport, tradeAmount, timeout, amountIcon, subTime, random, extra, keyIndex, cardTradeMode);
        return pollCardResult(transport,pr);
    }


    /**
     * Same flow as startCardTrade, but the request is the MAC-signed one built by sendTradeRequest
     * from a numeric trade mode.
     */
    protected boolean startCardTradeByMode(int tradeMode, String random, String tradeAmount, String extraString, int timeout, PacketTransport transport) {
        PosResponse pr=null;
            pr = sendTradeRequest(tradeMode, random, tradeAmount, extraString, timeout, transport);
        return pollCardResult(transport,pr);
    }

    /**
     * Returns false only when an ICC result has been reported or the bad-swipe loop exits because
     * the service stops trading; every other path reports through a callback and returns true.
     */
    private boolean pollCardResult(PacketTransport transport,PosResponse pr) {
        Command c=null;
        // A response that fails checkResponse is assumed to be handled by the service, so nothing
        // more is reported here.
        boolean r = qposService.checkResponse(pr);
        if (!r) {
            return true;
        }
        // A response with command code 0x42 is replaced by the next pending response, and one with
        // code 0x41 is replaced the same way; a 0x42 followed by 0x41 therefore takes two extra
        // reads, each of them checked.
        if (pr.commandCode() == 0x42) {
            pr = qposService.readPendingResponse(transport);
            r = qposService.checkResponse(pr);
            if (!r) {
                return true;
            }
        }
        if (pr.commandCode() == 0x41) {
            pr = qposService.readPendingResponse(transport);

            r = qposService.checkResponse(pr);
            if (!r) {
                return true;
            }
        }

        // From here the payload is read by position: byte 0 marks a chip card, and byte 1 carries
        // the swipe status or encryption mode.
        if (pr.result() == 0) {

            String data = ByteUtil.toHexString(pr.getBytes(0, pr.length()));
            DebugLog.log("poll card result:" + data);
            // Guards the byte 0 read below; an empty payload is reported as a timeout.
            if (pr.length() < 1) {
                DebugLog.log("poll card result too short");
                qposService.onError(QPOSService.Error.TIMEOUT);
                return true;
            }
            // Byte 0 equal to 0x01 means a chip card, so no track data is parsed and the caller
            // gets false to go on with the chip path.
            if (pr.getBytes(0, 1)[0] == 0x01) {
                qposService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                return false;
            }
            // poll again after every bad swipe while the trade is still running
            do {
                // Byte 1 is read on every pass, and a reply polled after a bad swipe may be
                // shorter, so the length is checked again inside the loop.
                if (pr.length() < 2) {
                    DebugLog.log("poll card result too short: " + ByteUtil.toHexString(pr.getBytes(0, pr.length())));
                    qposService.onError(QPOSService.Error.TIMEOUT);
                    return true;
                }
                // Byte 1 equal to 0x02 is a bad swipe. It is reported with empty data, because the
                // parser fills the table only for MCR. A 0x22 poll with a 30 second timeout is
                // then sent, and its reply is examined on the next pass.
                if (pr.getBytes(1, 1)[0] == 0x02) {
                    parseEncryptedSwipeResult(QPOSService.DoTradeResult.BAD_SWIPE, pr);
                    c = new Command(0x22, 0x00, 0x00, 30);
                    transport.sendCommand(c);
                    pr = transport.receiveCommandWaitResult2(30);
                    r = qposService.checkResponse(pr);
                    if (!r) {
                        return true;
                    }
                } else if (pr.result() == 0) {
                    // For example, a reply of 00 03 reports NONE and stops. A reply of 00 11 falls
                    // through to the MAC-checked parser. A reply of 00 20 goes to the plain
                    // parser, and any other mode byte goes to the encrypted parser.
                    if (pr.getBytes(0, 1)[0] == 0x01) {
                        qposService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                        return false;
                    } else if (pr.getBytes(1, 1)[0] == 0x03) {
                        parseEncryptedSwipeResult(QPOSService.DoTradeResult.NONE, pr);
                        return true;
                    } else {
                        DebugLog.log("uc.getBytes(1, 1)[0] error = " + ByteUtil.toHexString(pr.getBytes(1, 1)));
                    }

                    // The byte is signed, so modes at 0x80 and above compare as negative numbers
                    // and end in the encrypted branch.
                    int encryMode = pr.getBytes(1, 1)[0];
                    DebugLog.log(">>>encryMode: " + encryMode);
                    try {
                        if (encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01) {
                            parseSwipeResultWithMac(QPOSService.DoTradeResult.MCR, pr);
                        } else if (encryMode == 0x20) {
                            parseSwipeResult(QPOSService.DoTradeResult.MCR, pr);
                        } else {
                            parseEncryptedSwipeResult(QPOSService.DoTradeResult.MCR, pr);
                        }
                    } catch (IllegalArgumentException e) {
                        DebugLog.log("swipe result error: " + e.getMessage());
                        qposService.onError(QPOSService.Error.TIMEOUT);
                    }
                    return true;
                } else {
                    DebugLog.log("uc.result() error = " + ByteUtil.toHexString(new byte[]{pr.result()}));
                    qposService.onError(QPOSService.Error.TIMEOUT);
                    return true;
                }
            } while (qposService.isTrading());

            // The loop only exits when a bad-swipe poll passes checkResponse and the service no
            // longer reports trading; the caller gets false with nothing further reported.
            return false;
        }else {
            // A non-zero result code in the first usable response is reported as a timeout.
            DebugLog.log("uc.result() error = " + ByteUtil.toHexString(new byte[]{pr.result()}));
            qposService.onError(QPOSService.Error.TIMEOUT);
            return true;
        }

    }

    /**
     * Parses the swipe format that has no encryption-mode MAC check. The layout after the two
     * status bytes is: track block length, track block, 10-byte POS id, 8-byte PSAM id, 8-byte MAC
     * block, PIN block length and block, then five length-prefixed text fields and optional track
     * lengths.
     */
    private void parseSwipeResult(QPOSService.DoTradeResult result, PosResponse msg) {
        int pos = 0;
        DebugLog.log("doCheckCardResult_hh");
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        if (result == QPOSService.DoTradeResult.MCR) {
            int countLen = msg.length();
            // Parsing starts after byte 0 (card type) and byte 1 (mode); byteToInt reads the track
            // length as unsigned.
            pos = 2;
            int encryptedlen = ByteUtil.byteToInt(new byte[]{byteAt(msg, pos++)});
            // The last 4 bytes of the length-counted block are split off as the random number. For
            // example, with a length of 20, the track block is bytes 3 to 18, the random number is
            // bytes 19 to 22, and the POS id starts at 23.
            String trackBlock = ByteUtil.toHexString(field(msg, pos, encryptedlen - 4));
            pos += encryptedlen;
            String randomNumber = ByteUtil.toHexString(field(msg, pos - 4, 4));//random number is part of trackblock
            String posID = ByteUtil.toHexString(field(msg, pos, 10));
            pos += 10;
            String psamID = ByteUtil.toHexString(field(msg, pos, 8));
            pos += 8;
            String macBlock = ByteUtil.toHexString(field(msg, pos, 8));
            pos += 8;
            int pinBlockLen = ByteUtil.byteToInt(new byte[]{byteAt(msg, pos++)});
            String pinBlock = ByteUtil.toHexString(field(msg, pos, pinBlockLen));
            pos += pinBlockLen;
            // These length bytes are read signed, so a value above 127 becomes negative and field
            // rejects it with IllegalArgumentException.
            int formatIDLen = byteAt(msg, pos++);
            String formatID = new String(field(msg, pos, formatIDLen));
            pos += formatIDLen;
            int maskedPANLen = byteAt(msg, pos++);
            String maskedPAN = new String(field(msg, pos, maskedPANLen));
            pos += maskedPANLen;
            int expiryDateLen = byteAt(msg, pos++);
            String expiryDate = new String(field(msg, pos, expiryDateLen));
            pos += expiryDateLen;
            int serviceCodeLen = byteAt(msg, pos++);
            String ServiceCode = new String(field(msg, pos, serviceCodeLen));
            pos += serviceCodeLen;
            int cardholderNameLen = byteAt(msg, pos++);
            String cardholderName = new String(field(msg, pos, cardholderNameLen));
            pos += cardholderNameLen;

            String track1length = "";
            String track2length = "";
            String track3length = "";
            // The three track lengths are optional; if any bytes remain after the cardholder name,
            // exactly three more must follow, or byteAt throws. Each length is stored as a signed
            // decimal string.
            if (pos < countLen) {
                track1length = byteAt(msg, pos++) + "";
                track2length = byteAt(msg, pos++) + "";
                track3length = byteAt(msg, pos++) + "";
            }

            decodeData.put("formatID", formatID);
            decodeData.put("maskedPAN", maskedPAN);
            decodeData.put("expiryDate", expiryDate);
            decodeData.put("cardholderName", cardholderName);
            decodeData.put("serviceCode", ServiceCode);
            decodeData.put("trackblock", trackBlock);
            decodeData.put("psamId", psamID);
            decodeData.put("posId", posID);
            decodeData.put("pinblock", pinBlock);
            decodeData.put("macblock", macBlock);
            decodeData.put("track1Length", track1length);
            decodeData.put("track2Length", track2length);
            decodeData.put("track3Length", track3length);
            decodeData.put("trackRandomNumber", randomNumber);
        }
        // For any result other than MCR, the listener receives an empty table.
        qposService.onDoTradeResult(result, decodeData);

    }

    /**
     * Bounds-checks a single read so that malformed length bytes surface as
     * IllegalArgumentException, which pollCardResult and fetchPinBlock catch.
     */
    private static byte byteAt(PosResponse msg, int pos) {
        if (pos < 0 || pos >= msg.length()) {
            throw new IllegalArgumentException("offset " + pos + " outside response of length " + msg.length());
        }
        return msg.getByte(pos);
    }

    /**
     * Accepts a zero length, which yields an empty field. It rejects a negative length or one that
     * runs past the end; comparing len against length minus pos avoids overflow from adding pos
     * and len.
     */
    private static byte[] field(PosResponse msg, int pos, int len) {
        if (pos < 0 || len < 0 || len > msg.length() - pos) {
            throw new IllegalArgumentException("field " + pos + "+" + len + " outside response of length " + msg.length());
        }
        return msg.getBytes(pos, len);
    }


    /**
     * Checks a MAC over the whole reply before parsing it. The last 8 bytes are the MAC, and the
     * fields between the status bytes and those 8 bytes have a fixed-width layout.
     */
    private void parseSwipeResultWithMac(QPOSService.DoTradeResult result, PosResponse msg) {
        int pos = 0;
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        if (result == QPOSService.DoTradeResult.MCR) {
            int countLen = msg.length();
            // A reply shorter than 8 bytes makes field throw here, and the caller turns that into
            // a timeout error.
            byte[] macSrc = field(msg, pos, msg.length() - 8);
            byte[] macdes = MacUtils.calculateMac(macSrc, macSrc.length);
            byte[] mymac = field(msg, msg.length() - 8, 8);
            DebugLog.log("my mac:" + ByteUtil.toHexString(mymac));
            // Any byte that differs from the recomputed MAC reports MAC_ERROR and returns, so no
            // trade result is sent for a reply that fails the check.
            for (int i = 0; i < macdes.length; i++) {
                if (mymac[i] != macdes[i]) {
                    qposService.onError(QPOSService.Error.MAC_ERROR);
                    return;
                }
            }
            // The offsets restart after the two status bytes, because the MAC check read from
            // offset 0.
            pos = 2;
            int trackBlockLen = ByteUtil.byteToInt(new byte[]{byteAt(msg, pos++)});
            // Unlike the other parsers, the reported track block keeps its own length byte in
            // front. For example, a length of 16 yields 17 bytes of hex starting at offset 2.
            String trackBlock = ByteUtil.toHexString(field(msg, pos - 1, trackBlockLen + 1));
            pos += trackBlockLen;
            // The PIN block has a fixed width of 12 bytes here and no length prefix. The PSAM id
            // comes before the POS id, the reverse of parseSwipeResult.
            String pinBlock = ByteUtil.toHexString(field(msg, pos, 12));
            pos += 12;
            String psamID = ByteUtil.toHexString(field(msg, pos, 8));
            pos += 8;
            String posID = ByteUtil.toHexString(field(msg, pos, 10));
            pos += 10;
            String macBlock = ByteUtil.toHexString(field(msg, pos, 8));
            pos += 8;
            int formatIDLen = byteAt(msg, pos++);
            String formatID = new String(field(msg, pos, formatIDLen));
            pos += formatIDLen;
            int maskedPANLen = byteAt(msg, pos++);
            String maskedPAN = new String(field(msg, pos, maskedPANLen));
            pos += maskedPANLen;
            int expiryDateLen = byteAt(msg, pos++);
            String expiryDate = new String(field(msg, pos, expiryDateLen));
            pos += expiryDateLen;
            int serviceCodeLen = byteAt(msg, pos++);
            String ServiceCode = new String(field(msg, pos, serviceCodeLen));
            pos += serviceCodeLen;
            int cardholderNameLen = byteAt(msg, pos++);
            String cardholderName = new String(field(msg, pos, cardholderNameLen));
            pos += cardholderNameLen;
            String activateCode = "";
            DebugLog.log("countLen: " + countLen + ", index: " + pos);
            // The activate code is read only when bytes remain before the trailing 8-byte MAC;
            // otherwise it is reported as an empty string.
            if (pos < countLen - 8) {
                int activateCodeLen = byteAt(msg, pos++);
                activateCode = ByteUtil.toHexString(field(msg, pos, activateCodeLen));
                pos += activateCodeLen;
            }

            decodeData.put("formatID", formatID);
            decodeData.put("maskedPAN", maskedPAN);
            decodeData.put("expiryDate", expiryDate);
            decodeData.put("cardholderName", cardholderName);
            decodeData.put("serviceCode", ServiceCode);
            decodeData.put("trackblock", trackBlock);
            decodeData.put("psamId", psamID);
            decodeData.put("posId", posID);
            decodeData.put("pinblock", pinBlock);
            decodeData.put("macblock", macBlock);
            decodeData.put("activateCode", activateCode);
        }
        qposService.onDoTradeResult(result, decodeData);
    }


    /**
     * Parses the encrypted swipe format. It reads three length-prefixed encrypted tracks, five
     * text fields, the PIN block, the track KSN and the PIN KSN, then up to five optional trailing
     * groups, each read only while bytes remain.
     */
    private void parseEncryptedSwipeResult(QPOSService.DoTradeResult result, PosResponse msg) {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int pos = 0;
        if (result == QPOSService.DoTradeResult.MCR) {
            int countLen = msg.length();
            // All length bytes in this format are read signed through byteAt, so a length of 128
            // or more is rejected by field.
            pos = 2;
            // T1
            int encryptedlen = byteAt(msg, pos++);
            String encTrack1 = ByteUtil.toHexString(field(msg, pos, encryptedlen));
            pos += encryptedlen;
            // T2
            encryptedlen = byteAt(msg, pos++);
            String encTrack2 = ByteUtil.toHexString(field(msg, pos, encryptedlen));
            pos += encryptedlen;
            // T3
            encryptedlen = byteAt(msg, pos++);
            String encTrack3 = ByteUtil.toHexString(field(msg, pos, encryptedlen));
            pos += encryptedlen;
            int formatIDLen = byteAt(msg, pos++);
            String formatID = new String(field(msg, pos, formatIDLen));
            pos += formatIDLen;
            int maskedPANLen = byteAt(msg, pos++);
            String maskedPAN = new String(field(msg, pos, maskedPANLen));
            pos += maskedPANLen;
            int expiryDateLen = byteAt(msg, pos++);
            String expiryDate = new String(field(msg, pos, expiryDateLen));
            pos += expiryDateLen;
            int serviceCodeLen = byteAt(msg, pos++);
            String ServiceCode = new String(field(msg, pos, serviceCodeLen));
            pos += serviceCodeLen;
            int cardholderNameLen = byteAt(msg, pos++);
            String cardholderName = new String(field(msg, pos, cardholderNameLen));
            pos += cardholderNameLen;
            int PinBlockLen = byteAt(msg, pos++);
            String PinBlock = ByteUtil.toHexString(field(msg, pos, PinBlockLen));
            pos += PinBlockLen;
            int trackKsnLen = byteAt(msg, pos++);
            String trackKsn = ByteUtil.toHexString(field(msg, pos, trackKsnLen));
            pos += trackKsnLen;
            String encrypTracks = "";
            // KSN
            int ksnLen = byteAt(msg, pos++);
            String ksn = "";
            String PINksn = ByteUtil.toHexString(field(msg, pos, ksnLen));
            pos += ksnLen;

            String trackRandomNumber = "";
            String pinRandomNumber = "";
            // Each optional group is tried in a fixed order: track random number, PIN random
            // number, PSAM number, the three track lengths, then the encrypted PAN. A reply that
            // ends early just leaves the later keys as empty strings.
            if (pos < countLen) {
                int trackRandomNumberLen = byteAt(msg, pos++);
                trackRandomNumber = ByteUtil.toHexString(field(msg, pos, trackRandomNumberLen));
                pos += trackRandomNumberLen;
            }
            if (pos < countLen) {
                int pinRandomNumberLen = byteAt(msg, pos++);
                pinRandomNumber = ByteUtil.toHexString(field(msg, pos, pinRandomNumberLen));
                pos += pinRandomNumberLen;
            }


            String psamNo = "";
            if (pos < countLen) {
                int psamNoLen = byteAt(msg, pos++);
                psamNo = new String(field(msg, pos, psamNoLen));
                pos += psamNoLen;
            }
            String track1length = "";
            String track2length = "";
            String track3length = "";
            // Only the first of the three track-length bytes is tested by the pos check; if the
            // reply ends inside the group, byteAt throws.
            if (pos < countLen) {
                track1length = byteAt(msg, pos++) + "";
                track2length = byteAt(msg, pos++) + "";
                track3length = byteAt(msg, pos++) + "";
            }

            String encPAN = "";
            if (pos < countLen) {
                int encPANLen = byteAt(msg, pos++);
                encPAN = ByteUtil.toHexString(field(msg, pos, encPANLen));
                pos += encPANLen;
            }

            // encTracks joins only tracks 2 and 3 as hex; track 1 is reported separately under
            // encTrack1.
            encrypTracks = new StringBuilder(encTrack2).append(encTrack3).toString();
            String partialTrack = "";

            decodeData.put("formatID", formatID);
            decodeData.put("maskedPAN", maskedPAN);
            decodeData.put("expiryDate", expiryDate);
            decodeData.put("cardholderName", cardholderName);
            decodeData.put("ksn", ksn);
            decodeData.put("serviceCode", ServiceCode);
            decodeData.put("track1Length", track1length);
            decodeData.put("track2Length", track2length);
            decodeData.put("track3Length", track3length);
            decodeData.put("encTracks", encrypTracks.trim());
            decodeData.put("encTrack1", encTrack1);
            decodeData.put("encTrack2", encTrack2);
            decodeData.put("encTrack3", encTrack3);
            decodeData.put("partialTrack", partialTrack);
            decodeData.put("pinBlock", PinBlock);
            decodeData.put("pinKsn", PINksn);
            decodeData.put("trackksn", trackKsn);
            decodeData.put("trackRandomNumber", trackRandomNumber);
            decodeData.put("pinRandomNumber", pinRandomNumber);
            decodeData.put("psamNo", psamNo);
            decodeData.put("encPAN", encPAN);
            DebugLog.log("SWIPE_CARD_OK:" + ByteUtil.toHexString(msg.getBytes(0, msg.length())));
        }

        // Also reached for BAD_SWIPE and NONE, in which case the table is empty.
        qposService.onDoTradeResult(result, decodeData);

    }

    /**
     * Builds the mode-based trade request: a mode byte, then random, amount and extra, each behind
     * a one-byte length, and finally an 8-byte MAC. random and extraString must not be null,
     * because getBytes is called on them directly; a null or empty amount becomes a zero-length
     * field.
     */
    private PosResponse sendTradeRequest(int tradeMode, String random, String amountString, String extraString, int timeout, PacketTransport t) {
        DebugLog.log(">>>random: " + random);
        byte[] paras;
        byte[] modeB = new byte[]{(byte) tradeMode};
        byte[] randomB = random.getBytes();
        byte[] MessageDB = new byte[0];
        if (amountString != null && !"".equals(amountString))
            MessageDB = amountString.getBytes();
        byte[] extraB = extraString.getBytes();
        int totalLen = modeB.length + randomB.length +
                MessageDB.length + extraB.length;
        DebugLog.log("r leng: " + randomB.length);
        // three length bytes plus the trailing 8-byte MAC
        paras = new byte[totalLen + 8 + 3];
        // For example, random "1234", amount "100" and an empty extra give a totalLen of 8. The
        // buffer is then 19 bytes: the fields fill bytes 0 to 10, and the MAC fills bytes 11 to
        // 18.
        int idx = 0;
        System.arraycopy(modeB, 0, paras, idx, modeB.length);
        idx += modeB.length;
        // Each length is cast to a byte, so a field longer than 255 bytes would have its length
        // wrap while its content is still copied in full.
        paras[idx++] = (byte) randomB.length;
        System.arraycopy(randomB, 0, paras, idx, randomB.length);
        idx += randomB.length;
        paras[idx++] = (byte) MessageDB.length;
        System.arraycopy(MessageDB, 0, paras, idx, MessageDB.length);
        idx += MessageDB.length;
        paras[idx++] = (byte) extraB.length;
        System.arraycopy(extraB, 0, paras, idx, extraB.length);
        idx += extraB.length;
        assert idx == totalLen;
        // The MAC covers every byte before the last 8 and is written into those last 8 bytes, so
        // it must be computed after all fields are in place.
        byte[] mac = MacUtils.calculateMac(paras, paras.length - 8);
        System.arraycopy(mac, 0, paras, idx, 8);
        idx += 8;
        assert idx == totalLen + 8;
        // The reply is read with the same timeout the request carries.
        Command c = new Command(0x10, 0x10, timeout, paras);
        t.sendCommand(c);

        // The listener is told the terminal waits for the user before the blocking receive starts.
        qposService.onRequestWaitingUser();
        PosResponse pr = null;
        pr = t.receiveCommandWaitResult2(timeout);
        return pr;
    }

    /**
     * Builds the card trade request. Amount and extra are sent as raw string bytes. The amount
     * icon, sub time and random are hex-decoded. Any null or empty input becomes a zero-length
     * field.
     */
    private PosResponse sendCardTradeRequest(PacketTransport t, String tradeAmount, int timeout, String amountIcon, String subTime, String random,
                                             String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode) {
        byte[] paras;
        Command c = null;
        PosResponse pr = null;
        int pos = 0;
        paras = new byte[0];

        byte[] amountIconArr = new byte[0];
        byte[] amountArr = new byte[0];
        byte[] subTimeArr = new byte[0];
        byte[] randomArr = new byte[0];
        byte[] extraArr = new byte[0];
        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconArr = ByteUtil.hexToBytes(amountIcon.trim());
            amountIconLen = amountIconArr.length;
        }
        int amountLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            amountArr = tradeAmount.trim().getBytes();
            amountLen = amountArr.length;
        }
        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeArr = ByteUtil.hexToBytes(subTime.trim());
            subTimeLen = subTimeArr.length;
        }
        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomArr = ByteUtil.hexToBytes(random.trim());
            randomLen = randomArr.length;
        }
        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraArr = extra.trim().getBytes();
            extraLen = extraArr.length;
        }

        // The eight 1s are the amount length, mode, icon length, PIN flag, sub time length, random
        // length, extra length and key index bytes. For example, an amount of "100" with all other
        // strings empty gives 11 bytes.
        paras = new byte[1 + amountLen + 1 + 1 + amountIconLen + 1 + 1 + subTimeLen + 1 + randomLen + 1 + extraLen + 1];
        paras[pos++] = (byte) amountLen;
        System.arraycopy(amountArr, 0, paras, pos, amountLen);
        pos += amountLen;

        // Maps the card mode to a byte from 1 to 4; a null or unlisted mode falls back to 3, the
        // same as SWIPE_INSERT_CARD.
        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            paras[pos++] = 1;//Card insert mode
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            paras[pos++] = 2;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            paras[pos++] = 3;//Swipe and Insert mode
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            paras[pos++] = 4;
        } else {
            paras[pos++] = 3;//Swipe and Insert mode
        }


        paras[pos++] = (byte) amountIconLen;
        System.arraycopy(amountIconArr, 0, paras, pos, amountIconLen);
        pos += amountIconLen;

        // A flag byte of 1 is sent only in the CHECK_CARD_NO_IPNUT_PIN trade mode, and 0 in every
        // other mode.
        if (qposService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            paras[pos++] = (byte) (0x01);
        } else {
            paras[pos++] = (byte) (0x00);
        }
        paras[pos++] = (byte) subTimeLen;
        System.arraycopy(subTimeArr, 0, paras, pos, subTimeLen);
        pos += subTimeLen;
        paras[pos++] = (byte) randomLen;
        System.arraycopy(randomArr, 0, paras, pos, randomLen);
        pos += randomLen;
        paras[pos++] = (byte) extraLen;
        System.arraycopy(extraArr, 0, paras, pos, extraLen);
        pos += extraLen;
        // The key index is cast to one byte, so only its low 8 bits are sent.
        paras[pos++] = (byte) keyIndex;
        // The same timeout goes into the command and into the wait for the reply below.
        c = new Command(0x16, 0x20, timeout, paras);

        t.sendCommand(c);


        qposService.onRequestWaitingUser();
        pr = t.receiveCommandWaitResult2(timeout);
        return pr;
    }

    /**
     * Requests a PIN and reports its KSN and block through onReturnGetPinResult. A response that
     * fails checkResponse is dropped, and a malformed payload is reported as a timeout.
     */
    protected void fetchPinBlock(PacketTransport t, String pinmsg) {
        PosResponse pr = sendPinRequest(t, pinmsg);
        boolean r = qposService.checkResponse(pr);
        if (!r) {
            return;
        }
        // Only a 0x41 reply triggers one more pending read here; 0x42 gets no special handling on
        // this path.
        if (pr.commandCode() == 0x41) {
            pr = qposService.readPendingResponse(t);

            r = qposService.checkResponse(pr);
            if (!r) {
                return;
            }
        }
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int pos = 0;
        String pinKsn;
        String pinBlock;
        // Payload layout: one unused byte, KSN length, KSN, block length, block. The lengths are
        // signed, so a length of 128 or more throws and is reported as a timeout.
        try {
            // first byte is skipped
            byteAt(pr, pos++);
            int pinKsnLen = byteAt(pr, pos++);
            pinKsn = ByteUtil.toHexString(field(pr, pos, pinKsnLen));
            pos += pinKsnLen;
            int pinBlockLen = byteAt(pr, pos++);
            pinBlock = ByteUtil.toHexString(field(pr, pos, pinBlockLen));
            pos += pinBlockLen;
        } catch (IllegalArgumentException e) {
            DebugLog.log("pin result error: " + e.getMessage());
            qposService.onError(QPOSService.Error.TIMEOUT);
            return;
        }

        decodeData.put("pinKsn", pinKsn);
        decodeData.put("pinBlock", pinBlock);
        qposService.onReturnGetPinResult(decodeData);
    }

    /**
     * Builds the PIN command as a hex string and then converts it to bytes. The message is a
     * leading 06, the encoded length of the message bytes, the message itself, and a trailing 00.
     */
    private PosResponse sendPinRequest(PacketTransport t, String pinTransactionData) {
        Command c = null;
        PosResponse pr = null;
        int pintransactionDataLen = 0;
        String pintransactionData = "";
        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            byte[] pinTransactionBytes = pinTransactionData.getBytes();
            pintransactionDataLen = pinTransactionBytes.length;
            pintransactionData = ByteUtil.toHexString(pinTransactionBytes);
        }

        // For example, the message "AB" gives 06, then the length bytes from lengthToBytes for 2,
        // then 41 42, then 00.
        String str = "06";
        byte[] length = ByteUtil.lengthToBytes(pintransactionDataLen);
        str = str + (ByteUtil.toHexString(length));
        str = str + (pintransactionData);
        str = str + "00";
        // The hex round trip is lossless because every part was produced as hex by ByteUtil.
        byte[] pin_cmd = ByteUtil.hexToBytes(str);
        // The PIN command and its reply both use a fixed 60 second timeout, regardless of the
        // trade timeout.
        c = new Command(0x10, 0x70, 60, pin_cmd);

        t.sendCommand(c);
        pr = t.receiveCommandWaitResult2(60);
        return pr;
    }
}
