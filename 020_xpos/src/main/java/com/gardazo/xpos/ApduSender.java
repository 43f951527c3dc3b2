/*
 * Wraps hex command strings in ApduCommand frames, sends each frame over a PosChannel and parses
 * the reply into QPOSService callbacks or return values. Each operation sends one command and then
 * reads one response with the same timeout. Every method except transmitApdu passes the response
 * through posService.checkResponse before reading any bytes. The two batch methods walk a
 * LinkedHashMap in insertion order, check each [did, timeString, apdu] triple, choose a frame
 * layout by did, and stop at the first failure. sendBatchApdu reports through onError and
 * onReturnBatchSendAPDUResult, while sendBatchApduForResults returns null instead.
 */
package com.gardazo.xpos;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApduSender {
    /**
     * Receives every result and error callback and decides through checkResponse whether a reply
     * may be parsed.
     */
    private QPOSService posService;

    protected ApduSender(QPOSService service) {
        this.posService = service;
    }

    /**
     * Sends a 0x16/0xC0 frame with a timeout of 10 and returns the reply unchecked, so each caller
     * must run checkResponse itself before reading bytes.
     */
    private ApduResponse transmitApdu(PosChannel channel, String apduString) {
        ApduCommand command = null;
        ApduResponse response = null;
        command = new ApduCommand(0x16, 0xC0, 10, ByteUtils.hexToByteArray(apduString));
        channel.sendCommand(command);
        response = channel.receiveResponse(10);
        return response;
    }

    /**
     * Reply layout is byte 0 length format, byte 1 APDU length, byte 2 data length, then the data.
     * Format 0x11 adds 255 to both lengths and 0x12 adds 255 only to the data length. For example,
     * 11 05 10 gives apduLen 260 and reads 271 bytes from offset 3.
     */
    protected void sendApduWithCallback(PosChannel channel, String apduString) {
        ApduCommand command = null;
        ApduResponse response = null;
        command = new ApduCommand(0x16, 0x70, 30, ByteUtils.hexToByteArray(apduString));
        channel.sendCommand(command);
        response = channel.receiveResponse(30);
        boolean ok = posService.checkResponse(response);
        if (!ok) {
            // A failed check returns without any callback, so the caller hears nothing from this
            // method.
            return;
        }
        int index = 0;
        int lengthFormat = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        if (lengthFormat == 0) {
            // A length format of zero is reported as a failure with no data and zero length.
            posService.onReturnApduResult(false, null, 0);
            return;
        }
        int apduLen = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        int apduMaskLen = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        if (lengthFormat == 0x11) {
            apduLen += 255;
            apduMaskLen += 255;
        } else if (lengthFormat == 0x12) {
            apduMaskLen += 255;
        }
        // Only apduMaskLen bytes are converted to hex, and apduLen is passed on separately as the
        // reported length.
        String apdu = ByteUtils.byteArray2Hex(response.getBytes(index, apduMaskLen));
        posService.onReturnApduResult(true, apdu, apduLen);
    }


    /**
     * Parses the reply the same way as sendApduWithCallback but returns the hex data. It returns
     * null both when checkResponse fails and when the length format is zero, so callers cannot
     * tell the two cases apart.
     */
    protected String sendApduSync(PosChannel channel, String apduString, int timeout) {
        ApduCommand command = null;
        ApduResponse response = null;
        command = new ApduCommand(0x16, 0x70, timeout, ByteUtils.hexToByteArray(apduString));
        channel.sendCommand(command);
        response = channel.receiveResponse(timeout);
        boolean ok = posService.checkResponse(response);
        if (!ok) {
            return null;
        }
        int index = 0;
        int lengthFormat = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        if (lengthFormat == 0) {
            return null;
        }
        int apduLen = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        int apduMaskLen = ByteUtils.byteArrayToInt(new byte[]{response.getByte(index++)});
        if (lengthFormat == 0x11) {
            apduLen += 255;
            apduMaskLen += 255;
        } else if (lengthFormat == 0x12) {
            apduMaskLen += 255;
        }
        String apdu = ByteUtils.byteArray2Hex(response.getBytes(index, apduMaskLen));
        Log2.debug("sendApdu ----3");
        return apdu;
    }

    /**
     * The reply payload is never read, and only success is reported, because a failed check just
     * returns.
     */
    protected void powerOffIcc(PosChannel channel) {
        ApduCommand command = null;
        ApduResponse response = null;
        command = new ApduCommand(0x16, 0x80, 10);
        channel.sendCommand(command);
        response = channel.receiveResponse(10);
        boolean ok = posService.checkResponse(response);
        if (!ok) {
            return;
        }
        posService.onReturnPowerOffIccResult(true);
    }

    /**
     * Reply layout is byte 0 result flag, bytes 1 to 10 the KSN, byte 11 the ATR length, byte 12
     * the number of ATR bytes present, and the ATR from offset 13.
     */
    protected void powerOnIcc(PosChannel channel) {
        ApduCommand command = null;
        ApduResponse response = null;
        command = new ApduCommand(0x16, 0x60, 30);
        channel.sendCommand(command);
        response = channel.receiveResponse(30);
        boolean ok = posService.checkResponse(response);
        if (!ok) {
            return;
        }
        int index = 0;
        int re = response.getByte(index++);
        if (re == 0) {
            posService.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        String ksn = ByteUtils.byteArray2Hex(response.getBytes(index, 10));
        // Skips past the 10 KSN bytes so that index points at the ATR length byte.
        index += 10;
        int atrLen = response.getByte(index++);
        int atrMaskLen = response.getByte(index++);
        String atr = ByteUtils.byteArray2Hex(response.getBytes(index, atrMaskLen));
        posService.onReturnPowerOnIccResult(true, ksn, atr, atrLen);
    }

    /**
     * Each map value must be {did, timeString, apdu}: did exactly 2 characters, timeString exactly
     * 14, and apdu a non-empty hex string of even length. Every frame starts with did + timeString
     * + "80". Results keep the caller's keys, and the first invalid entry ends the whole batch
     * with INPUT_INVALID_FORMAT.
     */
    protected void sendBatchApdu(PosChannel channel, LinkedHashMap<Integer, String[]> batchAPDU) {
        ApduResponse response = null;
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : batchAPDU.entrySet()) {
            String tag;
            int max;
            Integer key = entry.getKey(); // index
            Log2.info("key: " + key);
            String[] apduS = entry.getValue();
            // check apduS [did][timeString][apdu_string]
            if (apduS == null || apduS.length != 3) {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String did = apduS[0];
            if (did == null || "".equals(did) || did.length() != 2) {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String timeString = apduS[1];
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String apduString = apduS[2];
            if (apduString == null || "".equals(apduString) || apduString.length() % 2 != 0) {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            // For did FE the APDU is appended as it is, and the whole reply, status word included,
            // is stored unchecked.
            if ("FE".equals(did)) {
                response = transmitApdu(channel, did + timeString + "80" + apduString);
                boolean ok = posService.checkResponse(response);
                if (!ok) {
                    return;
                }
                String str = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                apduResponses.put(key, str);
            } else if ("13".equals(did) || "14".equals(did) || "80".equals(did)) {
                tag = did + timeString + "80";
                if (apduString != null && !"".equals(apduString) && apduString.length() % 16 == 0) {
                    tag += "80FA0000";
                    tag += ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(apduString.length() / 2));
                    tag += apduString;
                    response = transmitApdu(channel, tag);
                    boolean ok = posService.checkResponse(response);
                    if (!ok) {
                        return;
                    }
                    // The last two reply bytes are the status word, and everything before them is
                    // the response data.
                    String mr = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                    String sw = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                    if ("9000".equals(sw)) {
                        apduResponses.put(key, mr);
                    } else {
                        // handle error
                        posService.onError(QPOSService.Error.APDU_ERROR);
                        // On any status other than 9000, the data plus the status word is stored
                        // for this key. The map, holding every earlier result too, is delivered
                        // after onError.
                        apduResponses.put(key, mr + sw);
                        posService.onReturnBatchSendAPDUResult(apduResponses);
                        return;
                    }

                } else {
                    posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
            } else if ("15".equals(did)) {
                if (apduString != null && !"".equals(apduString) && apduString.length() % 16 == 0) {
                    apduString = "0000000000000000" + apduString;
                    String ac = "";
                    int index = 0;
                    max = 256;
                    int sslen = apduString.length();
                    int apduTime = 0;
                    while (sslen > 0) {
                        Log2.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + apduTime);
                        int slen = sslen;
                        if (sslen > max)
                            slen = max;
                        tag = did + timeString + "80";
                        tag += "80FA";
                        if (apduTime == 0) {
                            tag += "05";
                        } else {
                            tag += "01";
                        }
                        tag += "00";
                        String ssss = apduString.substring(index, index + slen);
                        tag += ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(slen / 2)) + ssss;
                        Log2.debug(">>>>ssss:  " + ssss);
                        Log2.debug(">>>>str:  " + tag);
                        response = transmitApdu(channel, tag);
                        boolean ok = posService.checkResponse(response);
                        if (!ok) {
                            return;
                        }
                        String mr = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                        String sw = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                        if ("9000".equals(sw)) {
                            // Only the last chunk's response data survives in ac, because each
                            // successful chunk overwrites it.
                            ac = mr;
                            apduTime++;
                            sslen -= slen;
                            index += slen;
                            // The loop moves index forward by each chunk length and stops once
                            // every character has been sent.
                            if (sslen == 0) break;
                        } else {
                            // handle error
                            posService.onError(QPOSService.Error.APDU_ERROR);
                            apduResponses.put(key, mr + sw);
                            posService.onReturnBatchSendAPDUResult(apduResponses);
                            return;
                        }
                    }
                    Log2.debug(">>>>res:  " + ac);
                    // The final reply must be exactly 16 hex characters (8 bytes), and only its
                    // first 8 hex characters (4 bytes) are kept as the result.
                    if (ac != null && !"".equals(ac) && ac.length() == 16) {
                        apduResponses.put(key, ac.substring(0, 8));
                    } else {
                        // handle error
                        posService.onError(QPOSService.Error.APDU_ERROR);
                        // A final reply of the wrong length is delivered as it stands, after
                        // APDU_ERROR, together with the earlier results.
                        apduResponses.put(key, ac);
                        posService.onReturnBatchSendAPDUResult(apduResponses);
                        return;
                    }
                } else {
                    posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
            } else {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
        }
        // This point is reached only when every entry succeeded. An empty batch delivers an empty
        // map.
        posService.onReturnBatchSendAPDUResult(apduResponses);
    }

    /**
     * Uses the same checks and frame layouts as sendBatchApdu but sends no callbacks. Any invalid
     * entry, failed check, non-9000 status or wrong-length did-15 result returns null, and all
     * results gathered so far are dropped.
     */
    protected LinkedHashMap<Integer, String> sendBatchApduForResults(PosChannel channel, LinkedHashMap<Integer, String[]> batchAPDU) {
        ApduResponse response = null;
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : batchAPDU.entrySet()) {
            String tag;
            int max;
            Integer key = entry.getKey(); // index
            Log2.info("key: " + key);
            String[] apduS = entry.getValue();
            // check apduS [did][timeString][apdu_string]
            if (apduS == null || apduS.length != 3) {
                return null;
            }
            String did = apduS[0];
            if (did == null || "".equals(did) || did.length() != 2) {
                return null;
            }
            String timeString = apduS[1];
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                return null;
            }
            String apduString = apduS[2];
            if (apduString == null || "".equals(apduString) || apduString.length() % 2 != 0) {
                return null;
            }
            if ("FE".equals(did)) {
                response = transmitApdu(channel, did + timeString + "80" + apduString);
                boolean ok = posService.checkResponse(response);
                if (!ok) {
                    return null;
                }
                String str = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                apduResponses.put(key, str);
            } else if ("13".equals(did) || "14".equals(did) || "80".equals(did)) {
                tag = did + timeString + "80";
                if (apduString != null && !"".equals(apduString) && apduString.length() % 16 == 0) {
                    tag += "80FA0000";
                    tag += ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(apduString.length() / 2));
                    tag += apduString;
                    response = transmitApdu(channel, tag);
                    boolean ok = posService.checkResponse(response);
                    if (!ok) {
                        return null;
                    }
                    String mr = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                    String sw = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                    if ("9000".equals(sw)) {
                        apduResponses.put(key, mr);
                    } else {
                        // handle error
                        return null;
                    }

                } else {
                    return null;
                }
            } else if ("15".equals(did)) {
                if (apduString != null && !"".equals(apduString) && apduString.length() % 16 == 0) {
                    // Same zero prefix and 128-byte chunking as the callback version, with P1 05
                    // on the first chunk and 01 after it.
                    apduString = "0000000000000000" + apduString;
                    String ac = "";
                    int index = 0;
                    max = 256;
                    int sslen = apduString.length();
                    int apduTime = 0;
                    while (sslen > 0) {
                        Log2.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + apduTime);
                        int slen = sslen;
                        if (sslen > max)
                            slen = max;
                        tag = did + timeString + "80";
                        tag += "80FA";
                        if (apduTime == 0) {
                            tag += "05";
                        } else {
                            tag += "01";
                        }
                        tag += "00";
                        String ssss = apduString.substring(index, index + slen);
                        tag += ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(slen / 2)) + ssss;
                        Log2.debug(">>>>ssss:  " + ssss);
                        Log2.debug(">>>>str:  " + tag);
                        response = transmitApdu(channel, tag);
                        boolean ok = posService.checkResponse(response);
                        if (!ok) {
                            return null;
                        }
                        String mr = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                        String sw = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                        if ("9000".equals(sw)) {
                            ac = mr;
                            apduTime++;
                            sslen -= slen;
                            index += slen;
                            if (sslen == 0) break;
                        } else {
                            // handle error
                            return null;
                        }
                    }
                    Log2.debug(">>>>res:  " + ac);
                    if (ac != null && !"".equals(ac) && ac.length() == 16) {
                        // Keeps the first 4 bytes of the 8-byte final reply, just as sendBatchApdu
                        // does.
                        apduResponses.put(key, ac.substring(0, 8));
                    } else {
                        // handle error
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        // Keys appear in the input map's order, and an empty input gives an empty map rather than
        // null.
        return apduResponses;
    }

}
