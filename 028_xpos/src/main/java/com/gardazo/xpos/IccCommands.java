/*
 * Drives contact IC card operations over an ApduChannel for a QPOSService. Each method builds a
 * CommandFrame, sends it, reads one response and parses it only after service.checkResponse
 * accepts it. The two batch methods share identical validation, framing and chunking of per-key
 * command triples. sendBatchApdu reports through service callbacks, while collectBatchApdu returns
 * the result map or null. readIccData, powerOnIcc and powerOffIcc each decode a single reply and
 * pass its fields to the matching service callback; the service is the only state held.
 */
package com.gardazo.xpos;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IccCommands {
    /**
     * Receives every response check, error and result from this class; it is set once in the
     * constructor.
     */
    private QPOSService service;

    protected IccCommands(QPOSService service) {
        this.service = service;
    }

    /**
     * Batch send bank card commands.
     */
    protected void sendBatchApdu(ApduChannel channel, LinkedHashMap<Integer, String[]> apduList) {
        // status doubles as the loop's stop flag. Results keep the input order because both maps
        // are LinkedHashMaps. An empty apduList skips the loop and reports an empty result map.
        boolean status = true;
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        Iterator<Map.Entry<Integer, String[]>> it = apduList.entrySet().iterator();
        while (it.hasNext()) {
            if (status == false) {
                break;
            }
            Map.Entry<Integer, String[]> entry = it.next();
            Integer key = entry.getKey();
            PosLog.logError("key: " + key);
            String[] value = entry.getValue();
            // Each entry must be a triple: a two-hex-char type code, a 14-hex-char (7-byte) header
            // and an even-length hex payload. The first violation reports INPUT_INVALID_FORMAT and
            // stops the whole batch, so later entries are never sent.
            if (value == null || value.length != 3) {
                status = false;
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                break;
            }
            if (value[0] == null || "".equals(value[0]) || value[0].length() != 2) {
                status = false;
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                break;
            }
            if (value[1] == null || "".equals(value[1]) || value[1].length() != 14) {
                status = false;
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                break;
            }
            if (value[2] == null || "".equals(value[2]) || value[2].length() % 2 != 0) {
                status = false;
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                break;
            }
            // Common 18-hex-char prefix: the type code, the header, then 80.
            String apdu = value[0] + value[1] + "80";
            FrameReader frameReader ;
            // FE entries send the prefix plus the payload unchanged and store the entire response
            // as hex, including its last two bytes, with no 9000 check.
            if ("FE".equals(value[0])) {
                String str = apdu + value[2];
                frameReader = transmitApdu(channel, str);
                // When checkResponse rejects a reply, the batch stops and this method makes no
                // result callback of its own.
                status = service.checkResponse(frameReader);
                if (!status) {
                    break;
                }
                int recvLen = frameReader.length();
                result.put(key, HexUtil.toHexString(frameReader.copyRange(0, recvLen)));
            } else if ("13".equals(value[0]) || "14".equals(value[0]) || "80".equals(value[0])) {
                // These types need whole 8-byte blocks, so the payload length must be a multiple
                // of 16 hex chars. For example, a 32-char payload gives a byte count of 16,
                // encoded after 80FA0000.
                if (value[2] == null || "".equals(value[2]) || value[2].length() % 16 != 0) {
                    status = false;
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    break;
                }
                String str = apdu + "80FA0000" + HexUtil.toHexString(HexUtil.intToBytes(value[2].length() / 2)) + value[2];
                frameReader = transmitApdu(channel, str);
                status = service.checkResponse(frameReader);
                if (!status) {
                    break;
                }
                int recvLen = frameReader.length();
                // The last two response bytes are treated as the status word. Anything other than
                // 9000 stores data plus status for this key, reports APDU_ERROR, hands back the
                // partial map and stops.
                String data = HexUtil.toHexString(frameReader.copyRange(0, recvLen - 2));
                String sw = HexUtil.toHexString(frameReader.copyRange(recvLen - 2, 2));
                if (!"9000".equals(sw)) {
                    status = false;
                    service.onError(QPOSService.Error.APDU_ERROR);
                    result.put(key, data + sw);
                    service.onReturnBatchSendAPDUResult(result);
                    break;
                } else {
                    // On 9000 only the data part, without the status word, is stored.
                    result.put(key, data);
                }
            } else if ("15".equals(value[0])) {
                if (value[2] == null || "".equals(value[2]) || value[2].length() % 16 != 0) {
                    status = false;
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    break;
                }
                // Type 15 prepends eight zero bytes to the payload and sends the result in chunks
                // of at most 256 hex chars (128 bytes), each carrying its own byte count.
                String apduIv = "0000000000000000";
                String apduIvNew = apduIv + value[2];
                int serialLen = apduIvNew.length();
                int maxLen = 256;
                String res = "";
                String data;
                String sw;
                int offset = 0;
                int i = 0;
                // Example: a 480-char payload becomes 496 chars, sent as 256 and then 240 chars
                // with counts 128 and 120. offset and serialLen advance only after a 9000 reply.
                while (serialLen > 0) {
                    PosLog.logError(">>>>>>>>>>>>>>>>>>>>>>>>>: " + i);
                    int len;
                    if (serialLen > maxLen) {
                        len = maxLen;
                    } else {
                        len = serialLen;
                    }
                    String cmd = value[0] + value[1];
                    cmd = cmd + "80";
                    // first block uses P1 05, following blocks P1 01
                    if (i == 0) {
                        cmd = cmd + "80FA05";
                    } else {
                        cmd = cmd + "80FA01";
                    }
                    cmd = cmd + "00";
                    //data
                    String ssss = apduIvNew.substring(offset, offset + len);
                    cmd = cmd + HexUtil.toHexString(HexUtil.intToBytes(len / 2)) + ssss;
                    PosLog.logInfo(">>>>ssss:  " + ssss);
                    PosLog.logInfo(">>>>str:  " + cmd);
                    frameReader = transmitApdu(channel, cmd);
                    status = service.checkResponse(frameReader);
                    if (!status) {
                        break;
                    }
                    int recvLen = frameReader.length();
                    data = HexUtil.toHexString(frameReader.copyRange(0, recvLen - 2));
                    sw = HexUtil.toHexString(frameReader.copyRange(recvLen - 2, 2));
                    if (!"9000".equals(sw)) {
                        status = false;
                        service.onError(QPOSService.Error.APDU_ERROR);
                        result.put(key, data + sw);
                        service.onReturnBatchSendAPDUResult(result);
                        break;
                    } else {
                        serialLen -= len;
                        offset += len;
                        if (serialLen == 0) {
                            // Only the final chunk's response data is kept; responses to earlier
                            // chunks are discarded.
                            res = data;
                            break;
                        }
                        i++;
                    }
                }
                if (!status) {
                    break;
                }
                PosLog.logInfo(">>>>res:  " + res);
                // The final data must be exactly 16 hex chars (8 bytes), and only its first 8 hex
                // chars (4 bytes) are stored for the key.
                if (res == null || "".equals(res) || res.length() != 16) {
                    status = false;
                    service.onError(QPOSService.Error.APDU_ERROR);
                    result.put(key, res);
                    service.onReturnBatchSendAPDUResult(result);
                    break;
                } else {
                    result.put(key, res.substring(0, 8));
                }
            } else {
                status = false;
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                break;
            }
        }
        // status is still true here only when every entry produced a result.
        if (status)
        service.onReturnBatchSendAPDUResult(result);
    }

    /**
     * Batch send bank card commands and return the results, or null on failure.
     */
    protected LinkedHashMap<Integer, String> collectBatchApdu(ApduChannel channel, LinkedHashMap<Integer, String[]> apduList) {
        // Uses the same validation, framing and chunking as sendBatchApdu but makes no onError or
        // result callback of its own. An invalid entry, rejected response, non-9000 status or
        // wrong final length discards partial results, while an empty input gives an empty map.
        boolean status = true;
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        Iterator<Map.Entry<Integer, String[]>> it = apduList.entrySet().iterator();
        while (it.hasNext()) {
            if (status == false) {
                break;
            }
            Map.Entry<Integer, String[]> entry = it.next();
            Integer key = entry.getKey();
            PosLog.logError("key: " + key);
            String[] value = entry.getValue();
            if (value == null || value.length != 3) {
                status = false;
                break;
            }
            if (value[0] == null || "".equals(value[0]) || value[0].length() != 2) {
                status = false;
                break;
            }
            if (value[1] == null || "".equals(value[1]) || value[1].length() != 14) {
                status = false;
                break;
            }
            if (value[2] == null || "".equals(value[2]) || value[2].length() % 2 != 0) {
                status = false;
                break;
            }
            String apdu = value[0] + value[1] + "80";
            FrameReader frameReader ;
            if ("FE".equals(value[0])) {
                String str = apdu + value[2];
                frameReader = transmitApdu(channel, str);
                status = service.checkResponse(frameReader);
                if (!status) {
                    break;
                }
                int recvLen = frameReader.length();
                result.put(key, HexUtil.toHexString(frameReader.copyRange(0, recvLen)));
            } else if ("13".equals(value[0]) || "14".equals(value[0]) || "80".equals(value[0])) {
                if (value[2] == null || "".equals(value[2]) || value[2].length() % 16 != 0) {
                    status = false;
                    break;
                }
                String str = apdu + "80FA0000" + HexUtil.toHexString(HexUtil.intToBytes(value[2].length() / 2)) + value[2];
                frameReader = transmitApdu(channel, str);
                status = service.checkResponse(frameReader);
                if (!status) {
                    break;
                }
                int recvLen = frameReader.length();
                String data = HexUtil.toHexString(frameReader.copyRange(0, recvLen - 2));
                String sw = HexUtil.toHexString(frameReader.copyRange(recvLen - 2, 2));
                if (!"9000".equals(sw)) {
                    status = false;
                    break;
                } else {
                    result.put(key, data);
                }
            } else if ("15".equals(value[0])) {
                if (value[2] == null || "".equals(value[2]) || value[2].length() % 16 != 0) {
                    status = false;
                    break;
                }
                String apduIv = "0000000000000000";
                String apduIvNew = apduIv + value[2];
                int serialLen = apduIvNew.length();
                int maxLen = 256;
                String res = "";
                String data;
                String sw;
                int offset = 0;
                int i = 0;
                while (serialLen > 0) {
                    PosLog.logError(">>>>>>>>>>>>>>>>>>>>>>>>>: " + i);
                    int len;
                    if (serialLen > maxLen) {
                        len = maxLen;
                    } else {
                        len = serialLen;
                    }
                    String cmd = value[0] + value[1];
                    cmd = cmd + "80";
                    // first block uses P1 05, following blocks P1 01
                    if (i == 0) {
                        cmd = cmd + "80FA05";
                    } else {
                        cmd = cmd + "80FA01";
                    }
                    cmd = cmd + "00";
                    //data
                    String ssss = apduIvNew.substring(offset, offset + len);
                    cmd = cmd + HexUtil.toHexString(HexUtil.intToBytes(len / 2)) + ssss;
                    PosLog.logInfo(">>>>ssss:  " + ssss);
                    PosLog.logInfo(">>>>str:  " + cmd);
                    frameReader = transmitApdu(channel, cmd);
                    status = service.checkResponse(frameReader);
                    if (!status) {
                        break;
                    }
                    int recvLen = frameReader.length();
                    data = HexUtil.toHexString(frameReader.copyRange(0, recvLen - 2));
                    sw = HexUtil.toHexString(frameReader.copyRange(recvLen - 2, 2));
                    if (!"9000".equals(sw)) {
                        status = false;
                        break;
                    } else {
                        serialLen -= len;
                        offset += len;
                        if (serialLen == 0) {
                            res = data;
                            break;
                        }
                        i++;
                    }
                }
                if (!status) {
                    break;
                }
                PosLog.logInfo(">>>>res:  " + res);
                if (res == null || "".equals(res) || res.length() != 16) {
                    status = false;
                    break;
                } else {
                    result.put(key, res.substring(0, 8));
                }
            } else {
                status = false;
                break;
            }
        }
        // Partial results are never returned: null means at least one entry failed.
        if (status) {
            return result;
        } else {
            return null;
        }
    }


    /**
     * Wraps the hex APDU in a CommandFrame with fixed codes and reads one response with
     * receiveResponse(10), the same value used in the frame. The reply is returned unchecked, so
     * callers must apply checkResponse themselves.
     */
    private FrameReader transmitApdu(ApduChannel channel, String apdu) {
        FrameReader frameReader = null;
        CommandFrame commandFrame = new CommandFrame(22, 192, 10,
                HexUtil.hexToBytes(apdu));
        channel.sendCommand(commandFrame);
        frameReader = channel.receiveResponse(10);
        return frameReader;
    }

    /**
     * Send a single APDU to the IC card.
     */
    protected void readIccData(ApduChannel channel, String arapdueq) {
        // This frame uses its own codes, and the value 30 is used both in the frame and in the
        // receive call.
        FrameReader frameReader = null;
        CommandFrame commandFrame = new CommandFrame(22, 112, 30,
                HexUtil.hexToBytes(arapdueq));
        channel.sendCommand(commandFrame);
        frameReader = channel.receiveResponse(30);
        boolean status = service.checkResponse(frameReader);
        if (!status) {
            return;
        }

        int offset = 0;
        // Reply layout: a status byte, then two one-byte fields (the first becomes the return
        // code, the second the data length), then the data. Status 0 reports failure with no data.
        int temp = HexUtil.bytesToInt(new byte[]{frameReader.getByte(offset++)});
        if (temp == 0) {
            service.onReturnApduResult(false, null, 0);
            return;
        }

        int sw1 = HexUtil.bytesToInt(new byte[]{frameReader.getByte(offset++)});
        int sw2 = HexUtil.bytesToInt(new byte[]{frameReader.getByte(offset++)});
        // status 17 and 18 mark values above 255
        if (temp == 17) {
            sw1 = sw1 + 255;
            sw2 = sw2 + 255;
        } else if (temp == 18) {
            sw2 = sw2 + 255;
        }
        // Copies sw2 bytes starting after the three header bytes. With status 18 and a second byte
        // of 10, that is 265 bytes; status 17 also raises the returned code by 255.
        String data = HexUtil.toHexString(frameReader.copyRange(offset, sw2));
        int returnCode = sw1;
        service.onReturnApduResult(true, data, returnCode);
    }

    /**
     * Sends the power-off frame and reports success only after checkResponse passes; nothing else
     * in the reply is read.
     */
    protected void powerOffIcc(ApduChannel channel) {
        FrameReader frameReader = null;
        CommandFrame commandFrame = new CommandFrame(22, 128, 10);
        channel.sendCommand(commandFrame);
        frameReader = channel.receiveResponse(10);
        boolean status = service.checkResponse(frameReader);
        if (!status) {
            return;
        }
        service.onReturnPowerOffIccResult(true);
    }

    /**
     * Reads a status byte, a fixed 10-byte field returned as hex, one byte returned as an int, a
     * length byte, and then that many bytes returned as hex. The callback receives the 10-byte
     * field, the variable field, then the single byte.
     */
    protected void powerOnIcc(ApduChannel channel) {
        FrameReader frameReader = null;
        CommandFrame commandFrame = new CommandFrame(22, 96, 30);
        channel.sendCommand(commandFrame);
        frameReader = channel.receiveResponse(30);
        boolean status = service.checkResponse(frameReader);
        if (!status) {
            return;
        }
        int offset = 0;
        int temp = frameReader.getByte(offset++);
        if (temp == 0) {
            service.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }

        String sw1 = HexUtil.toHexString(frameReader.copyRange(offset, 10));
        offset += 10;
        int sw2 = frameReader.getByte(offset++);
        int sw3 = frameReader.getByte(offset++);
        String sw4 = HexUtil.toHexString(frameReader.copyRange(offset, sw3));
        service.onReturnPowerOnIccResult(true, sw1, sw4, sw2);
    }

}
