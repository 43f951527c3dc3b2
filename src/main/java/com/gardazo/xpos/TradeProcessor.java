/*
 * Runs card trades against a POS device over a ChannelBase. It builds request packets for a trade,
 * random data or a PIN, sends them, then parses the reply frames. Results go to the Service bridge
 * callbacks or back to the caller in a Hashtable. Each entry point pairs one packet builder, which
 * sends and blocks for the reply, with one response handler. The handler branches on byte 0 and
 * byte 1 of the frame and hands the frame to one of the layout parsers. The handlers set encryMode
 * before reportSwipeData reads it, and the packet builders read and reset the bridge's single-use
 * and trade-started flags. Bad swipes are re-polled in a loop while the bridge reports a trade in
 * progress.
 */
package com.gardazo.xpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Handler for trade-related bridge responses.
 * Builds the trade, random data and PIN request packets and parses
 * the card check, swipe card and PIN responses.
 */
public class TradeProcessor {
    /**
     * Device bridge that sends the packets, checks the responses and receives every callback
     * raised here.
     */
    private Service bridge;
    /**
     * Held for the life of the handler. Nothing in this class reads or writes it.
     */
    private final byte[] randomBuffer = new byte[8];
    /**
     * Second byte of the last card-data frame. Kept in a field because reportSwipeData later
     * passes it to Util.parseExtraData to decode the trailing terminal fields.
     */
    private int encryMode = 0;

    /**
     * Only stores the bridge. Nothing is sent until one of the entry points is called, and every
     * call on the handler shares this bridge and the encryMode field.
     */
    protected TradeProcessor(Service bridge) {
        this.bridge = bridge;
    }

    /** Build and send the card trade payload; returns false when an IC card was inserted or polling stopped. */
    protected boolean startTrade(ChannelBase channel, String amount, int timeout, String currency, String terminalTime, String transType, String cashbackAmount, int cardTapMode, QPOSService.CardTradeMode swipeMode, String typeCode, String transTag, String emvData) {
        // Java evaluates the argument first, so buildCardTradePacket sends the packet, fires the
        // waiting-user callback and blocks for the reply before handleTradeResponse sees anything.
        // Card data reaches the caller only through bridge.onDoTradeResult, never through the
        // boolean.
        return handleTradeResponse(channel, buildCardTradePacket(channel, amount, timeout, currency, terminalTime, transType, cashbackAmount, cardTapMode, swipeMode, typeCode, transTag, emvData));
    }

    /** Build and send the card poll payload, returning the card check result map. */
    protected Hashtable tradeAndParse(ChannelBase channel, String amount, int timeout, String currency, String terminalTime, String transType, String cashbackAmount, int cardTapMode, QPOSService.CardTradeMode swipeMode) {
        // Unlike startTrade, this pairs the packet without a MAC with the handler that returns a
        // map. The caller must read "code", "result" and, for the swipe layout, "DoTradeResult"
        // and "content" from the map rather than wait for callbacks.
        return parseTradeResponse(channel, buildTradePacket(channel, amount, timeout, currency, terminalTime, transType, cashbackAmount, cardTapMode, swipeMode));
    }

    /** Parse the raw bridge response for a poll card request. */
    private Hashtable parseTradeResponse(ChannelBase channel, PosResponse frame) {
        // "code" turns true only on two paths: a chip card, or the swipe layout built by
        // buildSwipeResult. Every other exit leaves it false.
        Hashtable result = new Hashtable();
        result.put("code", false);
        // A frame that fails the bridge check skips every branch and falls to the final return,
        // giving "result" true and "code" false.
        if (bridge.checkResponse(frame)) {
            // Statuses 0x42 and 0x41 each mean the real card response comes in a further frame.
            // Both are checked in this order, so a 0x42 frame followed by a 0x41 frame is read
            // through twice.
            if (frame.getCommandId() == 0x42) {
                // The frame variable is replaced, so all later checks in this method read the
                // follow-up frame, not the one that announced it.
                frame = bridge.readNextResponse(channel);
                if (!bridge.checkResponse(frame)) {
                    // A failed follow-up gives the same map as a failed first frame: "result"
                    // true, "code" false.
                    result.put("result", true);
                    return result;
                }
            }
            // This runs after the 0x42 branch on purpose, so a 0x42 follow-up whose status is 0x41
            // still gets its own follow-up read.
            if (frame.getCommandId() == 0x41) {
                frame = bridge.readNextResponse(channel);
                if (!bridge.checkResponse(frame)) {
                    result.put("result", true);
                    return result;
                }
            }
            // A non-zero flag byte is treated as a timeout and reported as one.
            if (frame.getResult() == 0x00) {
                // The return value is discarded. This call has no visible effect here beyond the
                // conversion itself.
                Util.byteArray2Hex(frame.copyBytes(0, frame.length()));
                // At this point the map holds only "code" false, so the log shows that entry
                // rather than the frame bytes.
                Tip.logDebug("poll card result:" + result);

                // Byte 0 is the card kind. 0x01 is a chip card, which is handed back in the map
                // rather than parsed as swipe data.
                byte value = frame.copyBytes(0, 1)[0];
                // Unlike handleTradeResponse, this chip path neither sets the smart card type nor
                // fires onDoTradeResult. The ICC outcome is visible only in the returned map.
                if (value == 0x01) {
                    result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                    result.put("code", true);
                    result.put("result", false);
                    return result;
                }
                // Loops only while a bad swipe (byte 1 == 0x02) keeps coming back, re-polling each
                // time until isTradeInProgress turns false.
                do {
                    // On the first pass this is the frame checked above. After a bad-swipe re-poll
                    // it is the new frame, which is why the checks below are repeated inside the
                    // loop.
                    byte bp = frame.copyBytes(1, 1)[0];
                    if (bp != 0x02) {
                        // On the first pass the flag is already known to be 0x00. The test matters
                        // after a re-poll, when a frame with a non-zero flag ends in the TIMEOUT
                        // branch below.
                        if (frame.getResult() == 0x00) {
                            byte val = frame.copyBytes(0, 1)[0];
                            // A re-polled frame can turn out to be a chip card, and it then
                            // returns the same ICC map as the first check.
                            if (val == 0x01) {
                                result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                                result.put("code", true);
                                result.put("result", false);
                                return result;
                            }
                            // Byte 1 is read again from the same frame, so bp holds the same value
                            // it had at the top of the pass.
                            bp = frame.copyBytes(1, 1)[0];
                            // Byte 1 == 0x03 is reported as swipe data with result NONE and no
                            // trade outcome.
                            if (bp == 0x03) {
                                // The NONE report still parses the frame with the swipe layout and
                                // fires onDoTradeResult before this method returns "result" true.
                                reportSwipeData(QPOSService.DoTradeResult.NONE, frame);
                                result.put("result", true);
                                return result;
                            }
                            // Reached for every byte 1 value other than 0x02 and 0x03, just before
                            // the layout is chosen.
                            Tip.logDebug("uc.getBytes(1, 1)[0] error = " + Util.byteArray2Hex(frame.copyBytes(1, 1)));
                            if (frame != null && frame.length() != 0) {
                                // Byte 1 selects the payload layout. 0x11, 0x17 and 0x01 are
                                // MAC-protected, 0x20 is the track layout, and anything else is
                                // the swipe layout returned in the map.
                                encryMode = frame.copyBytes(1, 1)[0];
                                Tip.logDebug(">>>encryMode: " + encryMode);
                                // The MAC layouts go to reportMacCardData, which on a mismatch
                                // raises MAC_ERROR and fires no callback. This method still
                                // returns "result" true either way.
                                if (encryMode != 0x11 && encryMode != 0x17 && encryMode != 0x01) {
                                    if (encryMode != 0x20) {
                                        result.put("result", true);
                                        // Only this branch returns the parsed card data in the
                                        // map, under "content". The other layouts are delivered
                                        // through bridge.onDoTradeResult.
                                        return buildSwipeResult(QPOSService.DoTradeResult.MCR, frame);
                                    }
                                    // The track layout is delivered only by callback. The map
                                    // returned afterwards has "result" true and "code" false, so a
                                    // caller cannot tell it apart from a failure by the map alone.
                                    reportTrackData(QPOSService.DoTradeResult.MCR, frame);
                                } else {
                                    // The trade result is always MCR here, even if byte 0 marked a
                                    // contactless card. handleTradeResponse passes the contactless
                                    // result instead.
                                    reportMacCardData(QPOSService.DoTradeResult.MCR, frame);
                                }
                                result.put("result", true);
                                return result;
                            }
                            // Reached only if the frame has no data. This returns a map without
                            // "code" or "result".
                            return new Hashtable();
                        }
                        // Only a re-polled frame reaches this branch, because the first frame's
                        // flag was already tested before the loop.
                        Tip.logDebug("uc.result() error = " + Util.byteArray2Hex(new byte[]{frame.getResult()}));
                        // The value returned by getErrorMessage is not used here.
                        bridge.getErrorMessage(Service.Error.TIMEOUT);
                        result.put("result", true);
                        return result;
                    }
                    // bad swipe: report it and ask the device to poll again
                    reportSwipeData(QPOSService.DoTradeResult.BAD_SWIPE, frame);
                    // The re-poll uses its own fixed value of 30 for both the command and the
                    // receive, not the timeout the caller passed to the trade.
                    channel.sendCommand(new PosCommand(0x22, 0, 0, 30));
                    frame = channel.receiveResponse(30);
                    // A failed re-poll ends the loop at once with "result" true. The while test is
                    // not evaluated on this path.
                    if (!bridge.checkResponse(frame)) {
                        result.put("result", true);
                        return result;
                    }
                } while (bridge.isTradeInProgress());
                // The trade was stopped while retrying bad swipes, so "result" false is returned
                // with no card data.
                result.put("result", false);
                // The map has "result" false and "code" false, which matches neither the chip map
                // nor the failure map.
                return result;
            }
            // The first frame after the 0x42 and 0x41 handling carried a non-zero flag byte.
            Tip.logDebug("uc.result() error = " + Util.byteArray2Hex(new byte[]{frame.getResult()}));
            bridge.getErrorMessage(Service.Error.TIMEOUT);
        }
        // Every failed check ends here with "result" true and "code" false, so "code" is the field
        // that tells success from failure.
        result.put("result", true);
        return result;
    }

    /** Send the random data packet to begin the trade flow and handle the response. */
    protected boolean buildRandomPacket(int pinKeyIndex, String amount, String cashbackAmount, String currency, int timeout, ChannelBase channel) {
        // Despite its name this method also sends. sendRandomData sends the MAC-protected packet
        // and receives the reply, then the reply goes through the same handler as startTrade. Chip
        // detection, bad-swipe retries and layout dispatch all apply to it, with the same return
        // values.
        return handleTradeResponse(channel, sendRandomData(pinKeyIndex, amount, cashbackAmount, currency, timeout, channel));
    }

    /**
     * Runs through the do/while(false) once. Each break lands on the final "return true", so every
     * error path counts as handled.
     */
    private boolean handleTradeResponse(ChannelBase channel, PosResponse frame) {
        do {
            // A failed first check breaks straight to the final return, giving true with no
            // callback from this method.
            if (!bridge.checkResponse(frame)) break;
            if (frame.getCommandId() == 0x42) {
                frame = bridge.readNextResponse(channel);
                // A failed follow-up returns true directly, the same outcome as the break paths.
                if (!bridge.checkResponse(frame)) return true;
            }
            if (frame.getCommandId() == 0x41) {
                frame = bridge.readNextResponse(channel);
                if (!bridge.checkResponse(frame)) return true;
            }
            // A non-zero flag byte is reported as TIMEOUT, whatever its value.
            if (frame.getResult() != 0x00) {
                Tip.logDebug("uc.result() error = " + Util.byteArray2Hex(new byte[]{frame.getResult()}));
                bridge.getErrorMessage(Service.Error.TIMEOUT);
                break;
            }
            // MCR stays the trade result unless byte 0 is 0x03, 0x04 or 0x05.
            QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.MCR;
            // Only the length is logged here. The full frame is logged below once it is known to
            // be non-empty.
            Tip.logInfo("uc: " + frame.length());
            // An empty frame ends the trade. Status 0x20 ends it silently. Any other status is
            // reported as a device error.
            if (frame.length() == 0) {
                if (frame.getCommandId() != 0x20) {
                    // The parseExtraData result is discarded. It is called with mode 0 and no
                    // bytes before the DEVICE_ERROR result is raised.
                    Util.parseExtraData(0x00, new byte[0]);
                    bridge.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                }
                return true;
            }
            // The hex string is built for the debug log only.
            String hex = Util.byteArray2Hex(frame.copyBytes(0, frame.length()));
            Tip.logDebug("poll card result:" + hex);
            // Only the chip test uses this local. The contactless tests and the retry loop read
            // byte 0 from the frame again.
            byte firstByte = frame.copyBytes(0, 1)[0];
            // Chip card. Byte 1 0x04 sets smart card type 1 and 0x05 sets type 2. Any other value
            // leaves the type unchanged. Returns false so the caller runs the chip flow.
            if (firstByte == 0x01) {
                byte cardTypeByte = frame.copyBytes(1, 1)[0];
                if (cardTypeByte == 0x04) {
                    // The card type is set before the ICC callback fires, so it is already stored
                    // when that callback runs.
                    bridge.setSmartCardType(1);
                } else if (cardTypeByte == 0x05) {
                    bridge.setSmartCardType(2);
                }
                // The ICC callback carries null instead of a field map. No frame fields are parsed
                // on the chip path.
                bridge.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                return false;
            }
            // Byte 0 values 0x03, 0x04 and 0x05 mark contactless outcomes (online, offline,
            // declined). All other values keep the default MCR.
            if (frame.copyBytes(0, 1)[0] == 0x03) tradeResult = QPOSService.DoTradeResult.NFC_ONLINE;
            else if (frame.copyBytes(0, 1)[0] == 0x04) tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
            else if (frame.copyBytes(0, 1)[0] == 0x05) tradeResult = QPOSService.DoTradeResult.NFC_DECLINED;
            // Retries bad swipes only for byte 0 below 0x03, so contactless frames are never
            // re-polled. Returns true if a retry frame fails its check, and false once the trade
            // stops.
            while (frame.copyBytes(1, 1)[0] == 0x02 && frame.copyBytes(0, 1)[0] < 0x03) {
                // Each bad frame is fully parsed by reportSwipeData, which fires onDoTradeResult
                // with BAD_SWIPE and reads the current encryMode for any trailing fields.
                reportSwipeData(QPOSService.DoTradeResult.BAD_SWIPE, frame);
                // This is the same fixed re-poll command and receive value of 30 used by
                // parseTradeResponse, independent of the trade timeout.
                channel.sendCommand(new PosCommand(0x22, 0, 0, 30));
                frame = channel.receiveResponse(30);
                // Only a failed check returns true here. A good frame goes back to the loop test,
                // which looks at the new frame's bytes 0 and 1.
                if (!bridge.checkResponse(frame)) return true;
                // A stopped trade returns false, the same value as the chip path, so the caller
                // cannot tell the two apart by the return alone.
                if (!bridge.isTradeInProgress()) return false;
            }
            // After the retry loop the frame may be new, so the chip and contactless checks are
            // repeated on it.
            if (frame.getResult() == 0x00) {
                // The retry loop may have replaced the frame, so byte 0 is read from the current
                // one.
                byte b0 = frame.copyBytes(0, 1)[0];
                // A re-polled frame that reports a chip card is handled exactly like the first
                // chip check, including the smart card type.
                if (b0 == 0x01) {
                    byte cardTypeByte = frame.copyBytes(1, 1)[0];
                    if (cardTypeByte == 0x04) {
                        bridge.setSmartCardType(1);
                    } else if (cardTypeByte == 0x05) {
                        bridge.setSmartCardType(2);
                    }
                    bridge.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                    return false;
                }
                // The loop runs only when byte 0 was below 0x03, so tradeResult is still MCR
                // unless this frame's byte 0 is 0x03 to 0x05.
                if (frame.copyBytes(0, 1)[0] == 0x03) tradeResult = QPOSService.DoTradeResult.NFC_ONLINE;
                else if (frame.copyBytes(0, 1)[0] == 0x04) tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
                else if (frame.copyBytes(0, 1)[0] == 0x05) tradeResult = QPOSService.DoTradeResult.NFC_DECLINED;
                byte status1 = frame.copyBytes(1, 1)[0];
                // This case reports NONE and ignores the contactless result worked out just above.
                if (status1 == 0x03) {
                    reportSwipeData(QPOSService.DoTradeResult.NONE, frame);
                    return true;
                }
                Tip.logDebug("uc.getBytes(1, 1)[0] = " + Util.byteArray2Hex(frame.copyBytes(1, 1)));
                // Same byte 1 as status1, read again for the dispatch below.
                byte tc = frame.copyBytes(1, 1)[0];
                // Stored in the field before dispatch because reportSwipeData reads it.
                encryMode = tc;
                Tip.logDebug(">>>encryMode: " + encryMode);
                // Unlike parseTradeResponse, the MAC and track layouts receive tradeResult here,
                // so a contactless outcome reaches their callbacks.
                if (encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01) {
                    reportMacCardData(tradeResult, frame);
                } else if (encryMode == 0x20) {
                    reportTrackData(tradeResult, frame);
                } else if (encryMode == 0x12) {
                    reportSwipeData(tradeResult, frame);
                } else {
                    reportSwipeData(tradeResult, frame);
                }
                // Every layout returns true after its callback, including a MAC mismatch that
                // fired no callback.
                return true;
            }
            // The frame after the retries carried a non-zero flag byte. After the TIMEOUT report,
            // control falls out of the loop to return true.
            Tip.logDebug("uc.result() error = " + Util.byteArray2Hex(new byte[]{frame.getResult()}));
            bridge.getErrorMessage(Service.Error.TIMEOUT);
        } while (false);
        // Reached only by the break paths and the TIMEOUT case just above. Every explicit return
        // inside the loop bypasses it.
        return true;
    }

    /**
     * Parses the 0x20 layout. Fields run in a fixed order from byte 2: length-prefixed track
     * block, 10-byte POS id, 8-byte PSAM id, 8-byte MAC block, then length-prefixed PIN block,
     * format id, masked PAN, expiry, service code and name. The three track length bytes are
     * optional and come last.
     */
    private void reportTrackData(QPOSService.DoTradeResult result, PosResponse frame) {
        // Logs a fixed marker only, not the frame contents.
        Tip.logDebug("doCheckCardResult_hh");
        Hashtable result1 = new Hashtable();
        // The frame length is used only to decide whether the optional trailing track length bytes
        // exist.
        int len = frame.length();
        // Bytes 0 and 1, the card kind and the mode, were already used by the caller to pick this
        // parser, so parsing starts at byte 2.
        int offset = 2;
        // Length bytes are read unsigned (0 to 255). Past the end of the frame, readLength gives 0
        // and readBytes gives empty data, so a short frame yields empty fields instead of an
        // exception.
        int trackLen = readLength(frame, offset++);
        // the last 4 bytes of the track block are the track random number
        int trackBlockLen = Math.max(trackLen - 4, 0);
        // Example: a length byte of 20 gives a 16-byte block and a 4-byte random number. A length
        // of 3 gives an empty block and a 3-byte random number.
        String trackBlock = Util.byteArray2Hex(readBytes(frame, offset, trackBlockLen));
        String trackRandNum = Util.byteArray2Hex(readBytes(frame, offset + trackBlockLen, trackLen - trackBlockLen));
        // The offset moves by the declared length even if the frame is shorter. Every later read
        // then returns empty data instead of failing.
        offset += trackLen;
        String posId = Util.byteArray2Hex(readBytes(frame, offset, 10));
        offset += 10;
        String psamId = Util.byteArray2Hex(readBytes(frame, offset, 8));
        offset += 8;
        String macBlock = Util.byteArray2Hex(readBytes(frame, offset, 8));
        offset += 8;
        // Each length byte is consumed by the post-increment, so offset then points at the first
        // data byte of that field.
        int pinBlockLen = readLength(frame, offset++);
        String pinBlock = Util.byteArray2Hex(readBytes(frame, offset, pinBlockLen));
        offset += pinBlockLen;
        int fmtIdLen = readLength(frame, offset++);
        // The text fields are decoded with the platform default charset, while the blocks before
        // them are kept as hex.
        String formatID = new String(readBytes(frame, offset, fmtIdLen));
        offset += fmtIdLen;
        int maskedPanLen = readLength(frame, offset++);
        String maskedPan = new String(readBytes(frame, offset, maskedPanLen));
        offset += maskedPanLen;
        int expDateLen = readLength(frame, offset++);
        String expDate = new String(readBytes(frame, offset, expDateLen));
        offset += expDateLen;
        int svcCodeLen = readLength(frame, offset++);
        String serviceCode = new String(readBytes(frame, offset, svcCodeLen));
        offset += svcCodeLen;
        int cardholderNameLen = readLength(frame, offset++);
        String cardholderName = new String(readBytes(frame, offset, cardholderNameLen));
        offset += cardholderNameLen;
        String track1Len = "";
        String track2Len = "";
        String track3Len = "";
        // If even one byte remains, all three length bytes are read. Any missing ones come back as
        // 0 from readLength and print as "0".
        if (offset < len) {
            // String.valueOf on a byte prints it signed, so a length byte of 0x9C becomes "-100".
            byte track1Length = (byte) readLength(frame, offset++);
            byte track2Length = (byte) readLength(frame, offset++);
            byte track3Length = (byte) readLength(frame, offset++);
            track1Len = String.valueOf(track1Length);
            track2Len = String.valueOf(track2Length);
            track3Len = String.valueOf(track3Length);
        }

        // These keys use "pinblock" and "macblock" in lower case, while the swipe layouts use
        // "pinBlock". Consumers must match each layout's own spelling.
        result1.put("formatID", formatID);
        result1.put("maskedPAN", maskedPan);
        result1.put("expiryDate", expDate);
        result1.put("cardholderName", cardholderName);
        result1.put("serviceCode", serviceCode);
        result1.put("trackblock", trackBlock);
        result1.put("psamId", psamId);
        result1.put("posId", posId);
        result1.put("pinblock", pinBlock);
        result1.put("macblock", macBlock);
        result1.put("track1Length", track1Len);
        result1.put("track2Length", track2Len);
        result1.put("track3Length", track3Len);
        result1.put("trackRandomNumber", trackRandNum);
        // The callback receives whatever result the caller chose, including a contactless result
        // from handleTradeResponse.
        bridge.onDoTradeResult(result, result1);
    }

    /**
     * Checks the MAC before parsing. On any mismatch, or on a frame shorter than 8 bytes, it
     * raises MAC_ERROR and reports no card data.
     */
    private void reportMacCardData(QPOSService.DoTradeResult result, PosResponse frame) {
        Hashtable result1 = new Hashtable();
        // The MAC test and the optional activation code both measure against this full length,
        // trailing MAC included.
        int len = frame.length();
        // the frame ends with an 8 byte MAC over everything before it
        if (len < 8) {
            bridge.getErrorMessage(Service.Error.MAC_ERROR);
            return;
        }
        // Example: for a 40-byte frame the MAC is computed over bytes 0 to 31 and compared with
        // bytes 32 to 39.
        byte[] trackBlockHead = frame.copyBytes(0, frame.length() - 8);
        // The MAC is computed over every byte except the last 8, and only macKey.length bytes are
        // compared.
        byte[] macKey = Packet.generateMac(trackBlockHead, trackBlockHead.length);
        byte[] recMac = frame.copyBytes(frame.length() - 8, 8);
        // The logged value is the MAC received in the frame, not the one computed above.
        Tip.logDebug("my mac:" + Util.byteArray2Hex(recMac));
        // The first differing byte stops the parse. No field is decoded from a frame that fails
        // the check.
        for (int i = 0; i < macKey.length; i++) {
            if (recMac[i] != macKey[i]) {
                bridge.getErrorMessage(Service.Error.MAC_ERROR);
                return;
            }
        }

        // Parsing starts after the card kind and mode bytes, as in the other layouts.
        int offset = 2;
        int trackBlockLength = readLength(frame, offset++);
        // The reported track block starts one byte earlier, so it includes its own length byte.
        // Example: length 0x10 yields 17 bytes, starting with 10.
        String trackBlock = Util.byteArray2Hex(readBytes(frame, offset - 1, trackBlockLength + 1));
        // The offset was already past the length byte, so adding the length lands on the first
        // byte after the block.
        offset += trackBlockLength;
        // In this layout the PIN block is a fixed 12 bytes, and PSAM comes before POS id, which is
        // the opposite order to reportTrackData.
        String pinBlock = Util.byteArray2Hex(readBytes(frame, offset, 12));
        offset += 12;
        String psamId = Util.byteArray2Hex(readBytes(frame, offset, 8));
        offset += 8;
        String posId = Util.byteArray2Hex(readBytes(frame, offset, 10));
        offset += 10;
        String macBlock = Util.byteArray2Hex(readBytes(frame, offset, 8));
        offset += 8;
        // From here on the text fields use the same length-prefixed layout and default charset as
        // the other parsers.
        int fmtIdLen = readLength(frame, offset++);
        String formatID = new String(readBytes(frame, offset, fmtIdLen));
        offset += fmtIdLen;
        int maskedPanLen = readLength(frame, offset++);
        String maskedPan = new String(readBytes(frame, offset, maskedPanLen));
        offset += maskedPanLen;
        int expDateLen = readLength(frame, offset++);
        String expDate = new String(readBytes(frame, offset, expDateLen));
        offset += expDateLen;
        int serviceCodeLen = readLength(frame, offset++);
        String serviceCode = new String(readBytes(frame, offset, serviceCodeLen));
        offset += serviceCodeLen;
        int cardholderNameLen = readLength(frame, offset++);
        String cardholderName = new String(readBytes(frame, offset, cardholderNameLen));
        offset += cardholderNameLen;
        // The activation code stays empty when the fields end right at the MAC.
        int activateCodeLen = 0;
        String activateCode = "";
        Tip.logDebug("countLen: " + len + ", index: " + offset);
        // The activation code is present only if bytes remain before the trailing 8-byte MAC.
        if (offset < (len - 8)) {
            // Unlike the text fields before it, the activation code is kept as hex.
            activateCodeLen = readLength(frame, offset++);
            activateCode = Util.byteArray2Hex(readBytes(frame, offset, activateCodeLen));
            offset += activateCodeLen;
        }

        // This layout has no track lengths and no track random number, and it adds "activateCode".
        // Its keys otherwise match reportTrackData.
        result1.put("formatID", formatID);
        result1.put("maskedPAN", maskedPan);
        result1.put("expiryDate", expDate);
        result1.put("cardholderName", cardholderName);
        result1.put("serviceCode", serviceCode);
        result1.put("trackblock", trackBlock);
        result1.put("psamId", psamId);
        result1.put("posId", posId);
        result1.put("pinblock", pinBlock);
        result1.put("macblock", macBlock);
        result1.put("activateCode", activateCode);
        bridge.onDoTradeResult(result, result1);
    }

    /**
     * Same field layout as reportSwipeData, but the data is returned in the map under "content"
     * instead of a callback, and trailing terminal fields are not parsed. Sets "code" and "result"
     * true and stores the trade result under "DoTradeResult".
     */
    private Hashtable buildSwipeResult(QPOSService.DoTradeResult result, PosResponse frame) {
        // The outer map carries the status keys. The parsed fields go into result1, which ends up
        // under "content".
        Hashtable resultTable = new Hashtable();
        resultTable.put("code", false);
        Hashtable result1 = new Hashtable();
        // The frame length is used only to decide which optional trailing fields are present.
        int len = frame.length();
        int offset = 2;
        // An empty track has a length byte of 0 and yields an empty string, so missing tracks
        // never shift the fields that follow.
        int len1 = readLength(frame, offset++);
        String track1EncData = Util.byteArray2Hex(readBytes(frame, offset, len1));
        offset += len1;
        int len2 = readLength(frame, offset++);
        String track2EncData = Util.byteArray2Hex(readBytes(frame, offset, len2));
        offset += len2;
        int len3 = readLength(frame, offset++);
        String track3EncData = Util.byteArray2Hex(readBytes(frame, offset, len3));
        offset += len3;
        int fmtIdLen = readLength(frame, offset++);
        String formatID = new String(readBytes(frame, offset, fmtIdLen));
        offset += fmtIdLen;
        int maskedPanLen = readLength(frame, offset++);
        String maskedPan = new String(readBytes(frame, offset, maskedPanLen));
        offset += maskedPanLen;
        int expDateLen = readLength(frame, offset++);
        String expDate = new String(readBytes(frame, offset, expDateLen));
        offset += expDateLen;
        int serviceCodeLen = readLength(frame, offset++);
        String serviceCode = new String(readBytes(frame, offset, serviceCodeLen));
        offset += serviceCodeLen;
        int cardholderNameLen = readLength(frame, offset++);
        String cardholderName = new String(readBytes(frame, offset, cardholderNameLen));
        offset += cardholderNameLen;
        // The PIN block and both KSN fields are kept as hex, while the text fields above are
        // decoded as characters.
        int pinLen = readLength(frame, offset++);
        String pinBlock = Util.byteArray2Hex(readBytes(frame, offset, pinLen));
        offset += pinLen;
        int trackKsnLen = readLength(frame, offset++);
        String trackKsn = Util.byteArray2Hex(readBytes(frame, offset, trackKsnLen));
        offset += trackKsnLen;
        int pinKsnLen = readLength(frame, offset++);
        String pinKsn = Util.byteArray2Hex(readBytes(frame, offset, pinKsnLen));
        offset += pinKsnLen;
        // Each trailing field keeps its empty default unless the frame still has bytes when its
        // turn comes.
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        String psamNo = "";
        String encPAN = "";
        String track1Len = "";
        String track2Len = "";
        String track3Len = "";
        // The trailing fields are optional and depend on their order. Each one is read only while
        // bytes remain, so a frame that ends early leaves the later ones as empty strings.
        if (offset < len) {
            int trackRandomNumberLen = readLength(frame, offset++);
            trackRandomNumber = Util.byteArray2Hex(readBytes(frame, offset, trackRandomNumberLen));
            offset += trackRandomNumberLen;
        }
        if (offset < len) {
            int lastlen4 = readLength(frame, offset++);
            pinRandomNumber = Util.byteArray2Hex(readBytes(frame, offset, lastlen4));
            offset += lastlen4;
        }
        if (offset < len) {
            // The PSAM number is decoded as text, unlike the random numbers before it, which stay
            // hex.
            int lastlen5 = readLength(frame, offset++);
            psamNo = new String(readBytes(frame, offset, lastlen5));
            offset += lastlen5;
        }
        if (offset < len) {
            // The track lengths are printed as signed bytes, unlike reportSwipeData, which
            // converts them through Util.byteArrayToInt. The same frame can therefore produce
            // different "track1Length" strings on the two paths.
            byte track1LengthByte = (byte) readLength(frame, offset++);
            byte track2LengthByte = (byte) readLength(frame, offset++);
            byte track3LengthByte = (byte) readLength(frame, offset++);
            track1Len = String.valueOf(track1LengthByte);
            track2Len = String.valueOf(track2LengthByte);
            track3Len = String.valueOf(track3LengthByte);
        }
        if (offset < len) {
            // The encrypted PAN is read only if bytes remain after the three track length bytes.
            // Any bytes after it are ignored here.
            int encPanLength = readLength(frame, offset++);
            encPAN = Util.byteArray2Hex(readBytes(frame, offset, encPanLength));
            offset += encPanLength;
        }
        // Track 1 is left out of encTracks. Only tracks 2 and 3 are joined.
        String encTracks = track2EncData + track3EncData;
        // partialTrack and ksn are always empty in this layout. They exist only so the map has the
        // same keys as the callback layout.
        String partialTrack = "";
        String ksn = "";

        result1.put("formatID", formatID);
        result1.put("maskedPAN", maskedPan);
        result1.put("expiryDate", expDate);
        result1.put("cardholderName", cardholderName);
        result1.put("ksn", ksn);
        result1.put("serviceCode", serviceCode);
        result1.put("track1Length", track1Len);
        result1.put("track2Length", track2Len);
        result1.put("track3Length", track3Len);
        // Only encTracks is trimmed. The separate track entries are stored exactly as converted.
        result1.put("encTracks", encTracks.trim());
        result1.put("encTrack1", track1EncData);
        result1.put("encTrack2", track2EncData);
        result1.put("encTrack3", track3EncData);
        result1.put("partialTrack", partialTrack);
        result1.put("pinBlock", pinBlock);
        result1.put("pinKsn", pinKsn);
        result1.put("trackksn", trackKsn);
        result1.put("trackRandomNumber", trackRandomNumber);
        result1.put("pinRandomNumber", pinRandomNumber);
        result1.put("psamNo", psamNo);
        result1.put("encPAN", encPAN);
        // The whole frame is logged as hex before the map is returned.
        Tip.logDebug("SWIPE_CARD_OK:" + Util.byteArray2Hex(frame.copyBytes(0, frame.length())));
        // "code" is overwritten from false to true, so this map is the only non-chip result of
        // parseTradeResponse that reports success.
        resultTable.put("result", true);
        resultTable.put("code", true);
        resultTable.put("DoTradeResult", result);
        resultTable.put("content", result1);
        return resultTable;
    }

    /**
     * Byte 0 is the card kind and byte 1 the mode. Fields start at byte 2: three length-prefixed
     * encrypted tracks, then format id, PAN, expiry, service code, name, PIN block, track KSN and
     * PIN KSN. Optional trailing fields follow in a fixed order.
     */
    private void reportSwipeData(QPOSService.DoTradeResult result, PosResponse frame) {
        Hashtable result1 = new Hashtable();
        int len = frame.length();
        // Bytes 0 and 1 are skipped, as in every parser here.
        int offset = 2;
        // The field order matches buildSwipeResult exactly. A layout change has to be made in both
        // to keep the callback and map results in line.
        int len1 = readLength(frame, offset++);
        String track1EncData = Util.byteArray2Hex(readBytes(frame, offset, len1));
        offset += len1;
        int len2 = readLength(frame, offset++);
        String track2EncData = Util.byteArray2Hex(readBytes(frame, offset, len2));
        offset += len2;
        int len3 = readLength(frame, offset++);
        String track3EncData = Util.byteArray2Hex(readBytes(frame, offset, len3));
        offset += len3;
        int fmtIdLen = readLength(frame, offset++);
        String formatID = new String(readBytes(frame, offset, fmtIdLen));
        offset += fmtIdLen;
        int maskedPanLen = readLength(frame, offset++);
        String maskedPan = new String(readBytes(frame, offset, maskedPanLen));
        offset += maskedPanLen;
        int expDateLen = readLength(frame, offset++);
        String expDate = new String(readBytes(frame, offset, expDateLen));
        offset += expDateLen;
        int serviceCodeLen = readLength(frame, offset++);
        String serviceCode = new String(readBytes(frame, offset, serviceCodeLen));
        offset += serviceCodeLen;
        int cardholderNameLen = readLength(frame, offset++);
        String cardholderName = new String(readBytes(frame, offset, cardholderNameLen));
        offset += cardholderNameLen;
        // The PIN block and the KSNs are length-prefixed hex, so an absent PIN has a length byte
        // of 0 and yields an empty string.
        int pinLen = readLength(frame, offset++);
        String pinBlock = Util.byteArray2Hex(readBytes(frame, offset, pinLen));
        offset += pinLen;
        int trackKsnLen = readLength(frame, offset++);
        String trackKsn = Util.byteArray2Hex(readBytes(frame, offset, trackKsnLen));
        offset += trackKsnLen;
        int pinKsnLen = readLength(frame, offset++);
        String pinKsn = Util.byteArray2Hex(readBytes(frame, offset, pinKsnLen));
        offset += pinKsnLen;
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        String psamNo = "";
        String encPAN = "";
        String track1Len = "";
        String track2Len = "";
        String track3Len = "";
        // The trailing fields use the same optional chain as buildSwipeResult. A frame that stops
        // early leaves the later fields empty.
        if (offset < len) {
            int trackRandomNumberLen = readLength(frame, offset++);
            trackRandomNumber = Util.byteArray2Hex(readBytes(frame, offset, trackRandomNumberLen));
            offset += trackRandomNumberLen;
        }
        if (offset < len) {
            int lastlen4 = readLength(frame, offset++);
            pinRandomNumber = Util.byteArray2Hex(readBytes(frame, offset, lastlen4));
            offset += lastlen4;
        }
        if (offset < len) {
            int lastlen5 = readLength(frame, offset++);
            psamNo = new String(readBytes(frame, offset, lastlen5));
            offset += lastlen5;
        }
        if (offset < len) {
            // The byte is converted through Util.byteArrayToInt here instead of being printed as a
            // signed byte.
            int track1LengthByte = Util.byteArrayToInt(new byte[]{(byte) readLength(frame, offset++)});
            int track2LengthByte = Util.byteArrayToInt(new byte[]{(byte) readLength(frame, offset++)});
            int track3LengthByte = Util.byteArrayToInt(new byte[]{(byte) readLength(frame, offset++)});
            track1Len = String.valueOf(track1LengthByte);
            track2Len = String.valueOf(track2LengthByte);
            track3Len = String.valueOf(track3LengthByte);
        }
        if (offset < len) {
            int encPanLength = readLength(frame, offset++);
            encPAN = Util.byteArray2Hex(readBytes(frame, offset, encPanLength));
            offset += encPanLength;
        }
        // Any bytes left after the encrypted PAN count as terminal fields. This is the only parser
        // that decodes them.
        if (offset < len) {
            // Whatever remains after the known fields is handed, with the current encryMode, to
            // parseFields, and only its "posID" entry is kept.
            Hashtable posTermFields = Util.parseExtraData(encryMode, frame.copyBytes(offset, len - offset));
            // Only "posID" is copied into the reported map, so it is the one terminal field a
            // callback receiver can see.
            String posId = (String) posTermFields.get("posID");
            // This moves the offset to the end of the frame. Nothing is read after the terminal
            // fields.
            offset += (len - offset);
            result1.put("posID", posId);
        }
        // As in buildSwipeResult, encTracks joins only tracks 2 and 3.
        String encTracks = track2EncData + track3EncData;
        String partialTrack = "";
        String ksn = "";

        result1.put("formatID", formatID);
        result1.put("maskedPAN", maskedPan);
        result1.put("expiryDate", expDate);
        result1.put("cardholderName", cardholderName);
        result1.put("ksn", ksn);
        result1.put("serviceCode", serviceCode);
        result1.put("track1Length", track1Len);
        result1.put("track2Length", track2Len);
        result1.put("track3Length", track3Len);
        result1.put("encTracks", encTracks.trim());
        result1.put("encTrack1", track1EncData);
        result1.put("encTrack2", track2EncData);
        result1.put("encTrack3", track3EncData);
        result1.put("partialTrack", partialTrack);
        result1.put("pinBlock", pinBlock);
        result1.put("pinKsn", pinKsn);
        result1.put("trackksn", trackKsn);
        result1.put("trackRandomNumber", trackRandomNumber);
        result1.put("pinRandomNumber", pinRandomNumber);
        result1.put("psamNo", psamNo);
        result1.put("encPAN", encPAN);
        Tip.logDebug("SWIPE_CARD_OK:" + Util.byteArray2Hex(frame.copyBytes(0, frame.length())));
        // This callback fires for BAD_SWIPE and NONE reports as well as real card data, each with
        // whatever fields the frame held.
        bridge.onDoTradeResult(result, result1);
    }

    /**
     * Returns the unsigned byte at offset, or 0 when the offset falls outside the frame.
     */
    private static int readLength(PosResponse frame, int offset) {
        // Example: a byte 0x9C at a valid offset gives 156, and an offset equal to the frame
        // length gives 0.
        return offset >= 0 && offset < frame.length() ? frame.getByte(offset) & 0xFF : 0;
    }

    /**
     * Returns at most length bytes, clipped to the end of the frame. The result is empty for a
     * non-positive length, a negative offset, or an offset at or past the end.
     */
    private static byte[] readBytes(PosResponse frame, int offset, int length) {
        // Example: for a 10-byte frame, offset 8 and length 5 give 2 bytes, and offset 10 gives an
        // empty array.
        int available = offset < 0 ? 0 : frame.length() - offset;
        if (length <= 0 || available <= 0) {
            return new byte[0];
        }
        // The copy is never longer than the bytes actually left, so a declared length longer than
        // the frame cannot read past its end.
        return frame.copyBytes(offset, Math.min(length, available));
    }

    /**
     * Layout: key index byte, then amount, cashback and currency, each prefixed with a one-byte
     * length, then an 8-byte MAC over everything before it. Lengths above 255 wrap in the length
     * bytes.
     */
    private PosResponse sendRandomData(int pinKeyIndex, String amount, String cashbackAmount, String currency, int timeout, ChannelBase channel) {
        Tip.logDebug(">>>random: " + amount);
        // Only the low 8 bits of the key index are sent, so 300 goes out as 44.
        byte[] keyIndexBytes = {(byte) pinKeyIndex};
        // amount and currency must not be null, because getBytes is called on them directly. Only
        // cashback is allowed to be null or empty.
        byte[] amountBytes = amount.getBytes();
        byte[] cashbackBytes = new byte[0];
        // An empty or null cashback is still sent, as a zero length byte.
        if (cashbackAmount != null && !"".equals(cashbackAmount)) {
            cashbackBytes = cashbackAmount.getBytes();
        }
        byte[] currencyBytes = currency.getBytes();
        // Example: key index, amount "100", no cashback and currency "156" give size 1 + 3 + 0 + 3
        // = 7, so the buffer is 7 + 8 + 3 = 18 bytes.
        int size = keyIndexBytes.length + amountBytes.length + cashbackBytes.length + currencyBytes.length;
        Tip.logDebug("r leng: " + amountBytes.length);
        // three length bytes plus an 8 byte MAC at the end
        byte[] apduData = new byte[size + 8 + 3];
        int offset = 0;
        System.arraycopy(keyIndexBytes, 0, apduData, offset, keyIndexBytes.length);
        offset += keyIndexBytes.length;
        // Each length byte is written at offset, and the pre-increment puts that field's data
        // right after it.
        apduData[offset] = (byte) amountBytes.length;
        System.arraycopy(amountBytes, 0, apduData, ++offset, amountBytes.length);
        offset += amountBytes.length;
        apduData[offset] = (byte) cashbackBytes.length;
        System.arraycopy(cashbackBytes, 0, apduData, ++offset, cashbackBytes.length);
        offset += cashbackBytes.length;
        apduData[offset] = (byte) currencyBytes.length;
        System.arraycopy(currencyBytes, 0, apduData, ++offset, currencyBytes.length);
        offset += currencyBytes.length;
        // These asserts run only when the JVM has assertions enabled. Otherwise the layout is not
        // checked at run time.
        assert (offset == size + 3);
        // The MAC covers the whole buffer except its last 8 bytes.
        byte[] mac = Packet.generateMac(apduData, apduData.length - 8);
        // After the three fields, offset equals the buffer length minus 8, so the MAC fills
        // exactly the space left.
        System.arraycopy(mac, 0, apduData, offset, 8);
        offset += 8;
        assert (offset == size + 3 + 8);

        // Command 0x10/0x10 with the caller's timeout. The waiting-user callback fires before the
        // blocking receive.
        channel.sendCommand(new PosCommand(0x10, 0x10, timeout, apduData));
        bridge.onRequestWaitingUser();

        // The frame is returned unchecked. handleTradeResponse does the bridge check on it.
        return channel.receiveResponse(timeout);
    }

    /**
     * Packet layout: amount (length-prefixed ASCII), mode byte, currency (length-prefixed hex),
     * trade mode byte, terminal time, transaction type and cashback (each length-prefixed), tap
     * mode, single-use flag and trade-started flag.
     */
    private PosResponse buildTradePacket(ChannelBase channel, String amount, int timeout, String currency, String terminalTime, String transType, String cashbackAmount, int cardTapMode, QPOSService.CardTradeMode swipeMode) {
        int offset = 0;
        byte[] reservedBytes = new byte[0];
        byte[] currencyBytes = new byte[0];
        byte[] amountBytes = new byte[0];
        byte[] terminalTimeBytes = new byte[0];
        byte[] transTypeBytes = new byte[0];
        byte[] cashbackBytes = new byte[0];
        int currencyLen = 0;
        int amountLen = 0;
        int terminalTimeLen = 0;
        int transTypeLen = 0;
        int cashbackLen = 0;

        if (!(currency == null || "".equals(currency))) {
            // Currency, time and type strings are hex-decoded. Amount and cashback are sent as
            // their characters. Example: currency "0156" takes 2 bytes, while amount "100" takes
            // 3.
            currencyBytes = Util.HexStringToByteArray(currency.trim());
            currencyLen = currencyBytes.length;
        }
        if (!(amount == null || "".equals(amount))) {
            // Amount and cashback are trimmed before encoding, so surrounding spaces never reach
            // the device.
            amountBytes = amount.trim().getBytes();
            amountLen = amountBytes.length;
        }
        if (!(terminalTime == null || "".equals(terminalTime))) {
            // Here an empty terminal time is sent with a length byte of 0. buildCardTradePacket
            // fills in the local time instead.
            terminalTimeBytes = Util.HexStringToByteArray(terminalTime.trim());
            terminalTimeLen = terminalTimeBytes.length;
        }
        if (!(transType == null || "".equals(transType))) {
            transTypeBytes = Util.HexStringToByteArray(transType.trim());
            transTypeLen = transTypeBytes.length;
        }
        if (!(cashbackAmount == null || "".equals(cashbackAmount))) {
            cashbackBytes = cashbackAmount.trim().getBytes();
            cashbackLen = cashbackBytes.length;
        }

        // One length or flag byte per field plus the data. Example: amount "100" and currency
        // "0156" with the rest empty gives 1+3+1+1+2+1+1+1+1+1+1+1 = 15 bytes.
        byte[] apduData = new byte[1 + amountLen + 1 + 1 + currencyLen + 1 + 1 + terminalTimeLen + 1 + transTypeLen + 1 + cashbackLen + 1 + 1 + 1];
        // Every length byte is a plain cast, so a field longer than 255 bytes wraps in its length
        // byte.
        apduData[offset++] = (byte) amountLen;
        System.arraycopy(amountBytes, 0, apduData, offset, amountLen);
        offset += amountLen;
        // The swipe mode is encoded as 1 to 4, without the tap codes that buildCardTradePacket
        // adds.
        if (swipeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            apduData[offset++] = 1;
        } else if (swipeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            apduData[offset++] = 2;
        } else if (swipeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            apduData[offset++] = 3;
        } else if (swipeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            apduData[offset++] = 4;
        } else {
            // An unlisted or null swipe mode is sent as 3, the same as swipe-or-insert.
            apduData[offset++] = 3;
        }

        apduData[offset++] = (byte) currencyLen;
        System.arraycopy(currencyBytes, 0, apduData, offset, currencyLen);
        offset += currencyLen;
        // The trade mode byte is 1 or 3 for the two listed modes and 0 for every other mode.
        if (bridge.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            apduData[offset++] = 1;
        } else if (bridge.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            apduData[offset++] = 3;
        } else {
            apduData[offset++] = 0;
        }

        apduData[offset++] = (byte) terminalTimeLen;
        System.arraycopy(terminalTimeBytes, 0, apduData, offset, terminalTimeLen);
        offset += terminalTimeLen;
        apduData[offset++] = (byte) transTypeLen;
        System.arraycopy(transTypeBytes, 0, apduData, offset, transTypeLen);
        offset += transTypeLen;
        apduData[offset++] = (byte) cashbackLen;
        System.arraycopy(cashbackBytes, 0, apduData, offset, cashbackLen);
        offset += cashbackLen;
        // Only the low 8 bits of cardTapMode are sent.
        apduData[offset++] = (byte) cardTapMode;
        // The flag is read from the bridge before being cleared, so a single-use request set
        // before this call is sent once and then dropped.
        if (bridge.isSingleUseOption()) {
            apduData[offset++] = 1;
        } else {
            apduData[offset++] = 0;
        }
        // The single-use option applies to one packet only, so it is cleared as soon as it has
        // been written.
        bridge.setSingleUseOption(false);
        // A bridge that has not yet started a trade sends 0 here. Every call after that sends 1
        // until something on the bridge clears the flag.
        if (bridge.isTradeStarted()) {
            apduData[offset++] = 1;
        } else {
            apduData[offset++] = 0;
        }
        // Set after writing, so only the first packet since the flag was last cleared carries 0.
        bridge.setTradeStarted(true);
        // This packet carries no MAC, and no waiting-user callback fires before the blocking
        // receive.
        channel.sendCommand(new PosCommand(0x16, 0x20, timeout, apduData));
        return channel.receiveResponse(timeout);
    }

    /**
     * Same layout as buildTradePacket, with more swipe-mode codes. After the flags come a type
     * code byte, a 2-byte transaction tag, length-prefixed EMV data, and an 8-byte MAC over
     * everything before it.
     */
    private PosResponse buildCardTradePacket(ChannelBase channel, String amount, int timeout, String currency, String terminalTime, String transType, String cashbackAmount, int cardTapMode, QPOSService.CardTradeMode swipeMode, String typeCode, String transTag, String emvData) {
        int offset = 0;
        byte[] reservedBytes = new byte[0];
        byte[] currencyBytes = new byte[0];
        byte[] amountBytes = new byte[0];
        byte[] terminalTimeBytes = new byte[0];
        byte[] transTypeBytes = new byte[0];
        byte[] cashbackBytes = new byte[0];
        byte[] extraDataBytes = new byte[0];
        int currencyLen = 0;
        int amountLen = 0;
        int terminalTimeLen = 0;
        int transTypeLen = 0;
        int cashbackLen = 0;
        int extraDataLen = 0;

        // Currency, time, transaction type and EMV data are hex-decoded, while amount and cashback
        // are sent as their characters, as in buildTradePacket.
        if (!(currency == null || "".equals(currency))) {
            currencyBytes = Util.HexStringToByteArray(currency.trim());
            currencyLen = currencyBytes.length;
        }
        if (!(amount == null || "".equals(amount))) {
            amountBytes = amount.trim().getBytes();
            amountLen = amountBytes.length;
        }
        // Defaults to the local time as "yyyyMMddHHmmss". Its 14 digits are hex-decoded into 7
        // bytes, so "20240131120000" becomes 20 24 01 31 12 00 00.
        if (terminalTime == null || "".equals(terminalTime)) {
            terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        }
        // After the default above, this condition always holds, so the terminal time field is
        // never empty in this packet.
        if (!(terminalTime == null || "".equals(terminalTime))) {
            terminalTimeBytes = Util.HexStringToByteArray(terminalTime.trim());
            terminalTimeLen = terminalTimeBytes.length;
        }
        if (!(transType == null || "".equals(transType))) {
            transTypeBytes = Util.HexStringToByteArray(transType.trim());
            transTypeLen = transTypeBytes.length;
        }
        if (!(cashbackAmount == null || "".equals(cashbackAmount))) {
            cashbackBytes = cashbackAmount.trim().getBytes();
            cashbackLen = cashbackBytes.length;
        }
        String extraData = emvData;
        // EMV data is optional. When it is missing, only a length byte of 0 is sent in its place.
        if (extraData != null && !"".equals(extraData)) {
            extraDataBytes = Util.HexStringToByteArray(extraData.trim());
            extraDataLen = extraDataBytes.length;
        }

        // trailing 8 bytes hold the MAC
        byte[] apduData = new byte[1 + amountLen + 1 + 1 + currencyLen + 1 + 1 + terminalTimeLen + 1 + transTypeLen + 1 + cashbackLen + 1 + 1 + 1 + 1 + 2 + 1 + extraDataLen + 8];
        apduData[offset++] = (byte) amountLen;
        System.arraycopy(amountBytes, 0, apduData, offset, amountLen);
        offset += amountLen;
        // Codes 1 to 4 match buildTradePacket, and 5 to 7 add the tap modes.
        if (swipeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            apduData[offset++] = 1;
        } else if (swipeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            apduData[offset++] = 2;
        } else if (swipeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            apduData[offset++] = 3;
        } else if (swipeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            apduData[offset++] = 4;
        } else if (swipeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            apduData[offset++] = 5;
        } else if (swipeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
            apduData[offset++] = 6;
        } else if (swipeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
            apduData[offset++] = 7;
        } else {
            // An unlisted or null mode is sent as 3, the same as in buildTradePacket.
            apduData[offset++] = 3;
        }

        apduData[offset++] = (byte) currencyLen;
        System.arraycopy(currencyBytes, 0, apduData, offset, currencyLen);
        offset += currencyLen;
        if (bridge.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            apduData[offset++] = 1;
        } else if (bridge.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            apduData[offset++] = 3;
        } else {
            apduData[offset++] = 0;
        }

        apduData[offset++] = (byte) terminalTimeLen;
        System.arraycopy(terminalTimeBytes, 0, apduData, offset, terminalTimeLen);
        offset += terminalTimeLen;
        apduData[offset++] = (byte) transTypeLen;
        System.arraycopy(transTypeBytes, 0, apduData, offset, transTypeLen);
        offset += transTypeLen;
        apduData[offset++] = (byte) cashbackLen;
        System.arraycopy(cashbackBytes, 0, apduData, offset, cashbackLen);
        offset += cashbackLen;
        // The tap mode, single-use and trade-started bytes follow the same rules as in
        // buildTradePacket, including clearing single-use and setting trade-started on the bridge.
        apduData[offset++] = (byte) cardTapMode;
        if (bridge.isSingleUseOption()) {
            apduData[offset++] = 1;
        } else {
            apduData[offset++] = 0;
        }
        bridge.setSingleUseOption(false);
        if (bridge.isTradeStarted()) {
            apduData[offset++] = 1;
        } else {
            apduData[offset++] = 0;
        }
        bridge.setTradeStarted(true);
        // A missing type code is replaced before decoding, so the decode never sees an empty
        // string.
        if (typeCode == null || "".equals(typeCode)) {
            typeCode = "01";
        }
        // Only the first decoded byte of the type code is sent. The default "01" gives 0x01.
        apduData[offset++] = Util.HexStringToByteArray(typeCode)[0];
        if (transTag == null || "".equals(transTag)) {
            transTag = "0156";
        }
        // Only the first two decoded bytes of the tag are sent. The default "0156" gives 0x01
        // 0x56, and a tag shorter than 4 hex digits fails here.
        apduData[offset++] = Util.HexStringToByteArray(transTag)[0];
        apduData[offset++] = Util.HexStringToByteArray(transTag)[1];
        // Only the low 8 bits of the EMV data length are sent.
        apduData[offset++] = (byte) extraDataLen;
        System.arraycopy(extraDataBytes, 0, apduData, offset, extraDataLen);
        offset += extraDataLen;
        // The offset equals the buffer length minus 8 here, so the MAC is written into the last 8
        // bytes it was computed to leave out.
        byte[] mac = Packet.generateMac(apduData, apduData.length - 8);
        System.arraycopy(mac, 0, apduData, offset, 8);
        offset += 8;
        // Same command as buildTradePacket, but this packet carries a MAC and fires the
        // waiting-user callback before the blocking receive.
        channel.sendCommand(new PosCommand(0x16, 0x20, timeout, apduData));
        bridge.onRequestWaitingUser();
        return channel.receiveResponse(timeout);
    }

    /**
     * Status 0x41 means the PIN result is in a later frame, so the loop keeps reading until
     * another status arrives or a check fails. The response layout is one skipped byte, then the
     * length-prefixed PIN KSN, then the length-prefixed PIN block.
     */
    protected void requestPinBlock(ChannelBase channel, String pinInput) {
        PosResponse resp = buildPinRequest(channel, pinInput);
        // A failed first check returns without calling setPin, so the bridge gets no PIN result.
        if (!bridge.checkResponse(resp)) return;
        do {
            // Any status other than 0x41 is treated as the PIN result and parsed.
            if (resp.getCommandId() != 0x41) {
                Hashtable result = new Hashtable();
                int ofs = 0;
                // Example: bytes 00 02 AA BB 03 11 22 33 give pinKsn as the hex of AA BB and
                // pinBlock as the hex of 11 22 33.
                readLength(resp, ofs++);
                int pinKsnLen = readLength(resp, ofs++);
                String pinKsn = Util.byteArray2Hex(readBytes(resp, ofs, pinKsnLen));
                ofs += pinKsnLen;
                int pinBlockLen = readLength(resp, ofs++);
                String pinBlock = Util.byteArray2Hex(readBytes(resp, ofs, pinBlockLen));
                ofs += pinBlockLen;
                result.put("pinKsn", pinKsn);
                result.put("pinBlock", pinBlock);
                // The bridge gets one map holding both values. Past the end of the frame, the
                // fields come back as empty hex strings.
                bridge.setPin(result);
                break;
            }
            // A follow-up frame that fails its check ends the loop without calling setPin.
            resp = bridge.readNextResponse(channel);
        } while (bridge.checkResponse(resp));
    }

    /**
     * Sends hex "06", the length from Util.IntToHex, the input bytes and a closing "00",
     * using command 0x10/0x70 with a fixed 60 second timeout. A null or empty input sends length 0
     * with no data.
     */
    private PosResponse buildPinRequest(ChannelBase channel, String input) {
        int len = 0;
        String hex = "";
        // A null or empty input skips the encoding and sends length 0 with no data bytes.
        if (input != null && !"".equals(input)) {
            // The input is encoded with the platform default charset, and the byte count, not the
            // character count, becomes the length.
            byte[] inputBytes = input.getBytes();
            len = inputBytes.length;
            hex = Util.byteArray2Hex(inputBytes);
        }
        byte[] lengthBytes = Util.IntToHex(len);

        // For input "1234" the string is "06", then the hex of Util.IntToHex(4), then "31323334",
        // then "00".
        String inputData = "06" + Util.byteArray2Hex(lengthBytes) + hex + "00";
        byte[] apduData = Util.HexStringToByteArray(inputData);
        // The 60 used here does not depend on any trade timeout. The receive below uses the same
        // value.
        channel.sendCommand(new PosCommand(0x10, 0x70, 60, apduData));
        return channel.receiveResponse(60);
    }
}
