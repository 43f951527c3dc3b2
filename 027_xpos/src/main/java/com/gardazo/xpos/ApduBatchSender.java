/*
 * Sends APDU strings to a card reader over a BluetoothChannelBase and turns the replies into
 * results. Each method builds a PosCommand, sends it, blocks for the reply and checks it with the
 * QPOSService given at construction. That service also receives outcomes through its onError and
 * onReturn callbacks, except in sendBatchApduForResult and sendApduWithTimeout, which return the
 * outcome and use null for failure. The two batch methods walk an ordered map of three-part
 * entries and put the key ID and session time in front of each payload. Entries go one at a time,
 * each waiting for its reply before the next. The ICC methods read a status byte and length bytes
 * from the reply before cutting out the masked data.
 */
package com.gardazo.xpos;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApduBatchSender {
    /**
     * Checks every reply and receives the callbacks; it is set once in the constructor and shared
     * by all methods.
     */
    private QPOSService qposService;
    protected ApduBatchSender(QPOSService qposService1) {
        this.qposService = qposService1;
    }

    /**
     * Each entry's value must be {key ID of 2 characters, session time of 14 characters, hex data
     * of even length}. The first bad entry reports INPUT_INVALID_FORMAT and ends the batch, and
     * the results gathered from earlier entries are then not delivered. When every entry succeeds,
     * onReturnBatchSendAPDUResult is called once with all results.
     */
    protected void sendBatchApdu(BluetoothChannelBase pos, LinkedHashMap<Integer, String[]> batchAPDU) {
        PosResponse respon=null;
        // LinkedHashMap keeps results in the order the entries were sent.
        LinkedHashMap<Integer, String> batchAPDUResults = new LinkedHashMap<Integer, String>();
        Iterator<Map.Entry<Integer, String[]>> set = batchAPDU.entrySet().iterator();
        while (set.hasNext()) {
            Map.Entry<Integer, String[]> key = set.next();
            Integer keyID = key.getKey();
            AppLogger.debug("key: "+keyID);
            String[] value = (String[]) key.getValue();

            if (value == null ||value.length!=3) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String sessionkeyID = value[0];
            if (sessionkeyID == null ||"".equals(sessionkeyID)||sessionkeyID.length()!=2) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }

            String sessionTime = value[1];
            if (sessionTime == null ||"".equals(sessionTime)||sessionTime.length()!=14) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String data = value[2];
            if (data == null ||"".equals(data)||data.length()%2!=0) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }

            // Every APDU starts with key ID + session time + 80, which is 2 + 14 + 2 = 18 hex
            // characters before the command part.
            String mCmd = sessionkeyID;
            mCmd = mCmd + sessionTime + "80";
            String mAPDU = "";
            // For FE the data goes out unchanged after the prefix, and the whole reply, including
            // its last two bytes, is stored as hex without a status-word check.
            if ("FE".equals(sessionkeyID)) {
                mAPDU = mCmd + data;
                respon = this.sendApduString(pos,mAPDU);
                boolean bl = qposService.isValidResponse(respon);
                if(!bl) {
                    return;
                }
                String apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length()));
                batchAPDUResults.put(keyID, apduResponse);
            } else if ("13".equals(sessionkeyID) || "14".equals(sessionkeyID)||"80".equals(sessionkeyID)) {
                // Data must be a whole number of 8-byte blocks, which is 16 hex characters each.
                if (data == null ||"".equals(data)||data.length()%16!=0) {
                    qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // Appends the header 80FA0000, the data's byte count and the data. For example, 32
                // hex characters give a count of 16, which ByteUtil turns into hex.
                mAPDU = mAPDU + "80FA0000" + ByteUtil.byteArray2Hex(ByteUtil.intToByteArray(data.length() / 2)) + data;
                mAPDU = mCmd + mAPDU;
                respon = this.sendApduString(pos,mAPDU);
                boolean bl = qposService.isValidResponse(respon);
                if(!bl) {
                    return;
                }
                // The last two reply bytes are the status word, and only the bytes before it are
                // stored.
                String apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length() - 2));
                String sw = ByteUtil.byteArray2Hex(respon.subBytes(respon.length() - 2, 2));
                // On a status other than 9000 the error is reported and the failing entry is
                // stored as body plus status word. The partial results are still delivered before
                // the method stops.
                if (!"9000".equals(sw)) {
                    qposService.onError(QPOSService.Error.APDU_ERROR);
                    apduResponse = apduResponse + sw;
                    batchAPDUResults.put(keyID, apduResponse);
                    qposService.onReturnBatchSendAPDUResult(batchAPDUResults);
                    return;
                }
                batchAPDUResults.put(keyID, apduResponse);
            } else if ("15".equals(sessionkeyID)) {
                if (data == null ||"".equals(data)||data.length()%16!=0) {
                    qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // Sixteen zero hex characters (8 zero bytes) go in front of the data before it is
                // split.
                String iniChainValue = "0000000000000000";
                data = iniChainValue + data;
                int macStrLen =  data.length();
                // The chunk limit is counted in hex characters, so each APDU carries at most 128
                // bytes.
                int MaxMacLen = 256;
                int indexI = 0;
                int dataIndex = 0;
                String apduResponse = "";
                String sw ="";
                // Sends the padded data in chunks. For example, 480 hex characters of input become
                // 496, sent as 256 then 240 characters with byte counts 128 and 120. The first
                // chunk carries 05 in the header where later chunks carry 01, so indexI grows only
                // after a chunk is accepted.
                while (macStrLen > 0) {
                    AppLogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>: "+indexI);
                    int sLen;
                    String ssss = "";
                    if (macStrLen > MaxMacLen) {
                        sLen = MaxMacLen;
                    } else {
                        sLen = macStrLen;
                    }

                    mAPDU = mCmd;
                    mAPDU = mAPDU + "80FA";
                    if (indexI == 0) {
                        mAPDU = mAPDU + "05";
                    } else {
                        mAPDU = mAPDU + "01";
                    }
                    mAPDU = mAPDU + "00";
                    ssss = data.substring(dataIndex, dataIndex + sLen);
                    mAPDU = mAPDU + ByteUtil.byteArray2Hex(ByteUtil.intToByteArray(sLen / 2)) + ssss  ;
                    AppLogger.info(">>>>ssss:  "+ssss);
                    AppLogger.info(">>>>str:  "+mAPDU);
                    respon= this.sendApduString(pos,mAPDU);
                    boolean bl = qposService.isValidResponse(respon);
                    if(!bl) {
                        return;
                    }
                    // Only the last chunk's reply survives the loop, because earlier ones are
                    // overwritten.
                    apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length() - 2));
                    sw = ByteUtil.byteArray2Hex(respon.subBytes(respon.length() - 2, 2));
                    if ("9000".equals(sw)) {
                        macStrLen -= sLen;
                        dataIndex += sLen;
                        indexI++;
                        if (macStrLen == 0) {
                            break;
                        }
                    }else {
                        qposService.onError(QPOSService.Error.APDU_ERROR);
                        batchAPDUResults.put(keyID, apduResponse+sw);
                        qposService.onReturnBatchSendAPDUResult(batchAPDUResults);
                        return;
                    }
                }
                AppLogger.info(">>>>res:  "+apduResponse);
                // The final reply body must be exactly 8 bytes (16 hex characters). Otherwise it
                // is reported as an APDU error and delivered with the partial results.
                if (apduResponse == null ||"".equals(apduResponse)||apduResponse.length()!=16) {
                    qposService.onError(QPOSService.Error.APDU_ERROR);
                    batchAPDUResults.put(keyID, apduResponse);
                    qposService.onReturnBatchSendAPDUResult(batchAPDUResults);
                    return;
                }
                // Keeps the first 8 hex characters (4 bytes) as the entry's result.
                String res = apduResponse.substring(0, 8);
                batchAPDUResults.put(keyID, res);
            } else {
                // Any key ID other than FE, 13, 14, 80 or 15 is rejected as invalid input.
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
        }
        qposService.onReturnBatchSendAPDUResult(batchAPDUResults);
    }

    /**
     * Uses the same checks, encoding and chunking as sendBatchApdu but makes no callbacks. Any
     * invalid entry, invalid reply, non-9000 status or wrong-length final reply makes the whole
     * call return null and drops earlier results. The filled map is returned only when every entry
     * succeeds.
     */
    protected LinkedHashMap<Integer, String> sendBatchApduForResult(BluetoothChannelBase pos, LinkedHashMap<Integer, String[]> batchAPDU) {
        PosResponse respon=null;
        LinkedHashMap<Integer, String> batchAPDUResults = new LinkedHashMap<Integer, String>();
        Iterator<Map.Entry<Integer, String[]>> set = batchAPDU.entrySet().iterator();
        while (set.hasNext()) {
            Map.Entry<Integer, String[]> key = set.next();
            Integer keyID = key.getKey();
            AppLogger.debug("key: "+keyID);
            String[] value = (String[]) key.getValue();

            if (value == null ||value.length!=3) {
                return null;
            }
            String sessionkeyID = value[0];
            if (sessionkeyID == null ||"".equals(sessionkeyID)||sessionkeyID.length()!=2) {
                return null;
            }

            String sessionTime = value[1];
            if (sessionTime == null ||"".equals(sessionTime)||sessionTime.length()!=14) {
                return null;
            }
            String data = value[2];
            if (data == null ||"".equals(data)||data.length()%2!=0) {
                return null;
            }

            String mCmd = sessionkeyID;
            mCmd = mCmd + sessionTime + "80";
            String mAPDU = "";
            if ("FE".equals(sessionkeyID)) {
                mAPDU = mCmd + data;
                respon = this.sendApduString(pos,mAPDU);
                boolean bl = qposService.isValidResponse(respon);
                if(!bl) {
                    return null;
                }
                String apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length()));
                batchAPDUResults.put(keyID, apduResponse);
            } else if ("13".equals(sessionkeyID) || "14".equals(sessionkeyID)||"80".equals(sessionkeyID)) {
                if (data == null ||"".equals(data)||data.length()%16!=0) {
                    return null;
                }
                mAPDU = mAPDU + "80FA0000" + ByteUtil.byteArray2Hex(ByteUtil.intToByteArray(data.length() / 2)) + data;
                mAPDU = mCmd + mAPDU;
                respon = this.sendApduString(pos,mAPDU);
                boolean bl = qposService.isValidResponse(respon);
                if(!bl) {
                    return null;
                }
                String apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length() - 2));
                String sw = ByteUtil.byteArray2Hex(respon.subBytes(respon.length() - 2, 2));
                if (!"9000".equals(sw)) {
                    return null;
                }
                batchAPDUResults.put(keyID, apduResponse);
            } else if ("15".equals(sessionkeyID)) {
                if (data == null ||"".equals(data)||data.length()%16!=0) {
                    return null;
                }

                String iniChainValue = "0000000000000000";
                data = iniChainValue + data;
                int macStrLen =  data.length();
                int MaxMacLen = 256;
                int indexI = 0;
                int dataIndex = 0;
                String apduResponse = "";
                String sw ="";
                while (macStrLen > 0) {
                    AppLogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>: "+indexI);
                    int sLen;
                    String ssss = "";
                    if (macStrLen > MaxMacLen) {
                        sLen = MaxMacLen;
                    } else {
                        sLen = macStrLen;
                    }

                    mAPDU = mCmd;
                    mAPDU = mAPDU + "80FA";
                    if (indexI == 0) {
                        mAPDU = mAPDU + "05";
                    } else {
                        mAPDU = mAPDU + "01";
                    }
                    mAPDU = mAPDU + "00";
                    ssss = data.substring(dataIndex, dataIndex + sLen);
                    mAPDU = mAPDU + ByteUtil.byteArray2Hex(ByteUtil.intToByteArray(sLen / 2)) + ssss  ;
                    AppLogger.info(">>>>ssss:  "+ssss);
                    AppLogger.info(">>>>str:  "+mAPDU);
                    respon= this.sendApduString(pos,mAPDU);
                    boolean bl = qposService.isValidResponse(respon);
                    if(!bl) {
                        return null;
                    }
                    apduResponse = ByteUtil.byteArray2Hex(respon.subBytes(0, respon.length() - 2));
                    sw = ByteUtil.byteArray2Hex(respon.subBytes(respon.length() - 2, 2));
                    if ("9000".equals(sw)) {
                        macStrLen -= sLen;
                        dataIndex += sLen;
                        indexI++;
                        if (macStrLen == 0) {
                            break;
                        }
                    }else {
                        return null;
                    }
                }
                AppLogger.info(">>>>res:  "+apduResponse);
                if (apduResponse == null ||"".equals(apduResponse)||apduResponse.length()!=16) {
                    return null;
                }
                String res = apduResponse.substring(0, 8);
                batchAPDUResults.put(keyID, res);
            } else {
                return null;
            }
        }
        return batchAPDUResults;
    }

    /**
     * Wraps the hex string as bytes in a PosCommand and waits with the same value of 10 that is
     * given to the command. The reply is returned as received, and callers check it with
     * isValidResponse.
     */
    private PosResponse sendApduString(BluetoothChannelBase pos, String str) {
        PosCommand cmd=null;
        PosResponse response=null;
        cmd = new PosCommand(22, 192, 10, ByteUtil.hexStringToBytes(str));
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(10);
        return response;
    }
    /**
     * Reads this reply layout: status byte, APDU length byte, masked length byte, then the masked
     * bytes. A status of 0x00, or a reply too short to hold both length bytes, reports failure
     * with null data.
     */
    protected void sendApduWithResult(BluetoothChannelBase pos, String str) {
        PosCommand cmd=null;
        PosResponse response=null;
        cmd = new PosCommand(22, 112, 30, ByteUtil.hexStringToBytes(str));
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(30);
        boolean bl = qposService.isValidResponse(response);
        if(!bl) {
            return;
        }
        int recvIndex=0;
        int result_status = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});
        if (result_status == 0x00) {
            qposService.onReturnApduResult(false, null, 0);
            return;
        }
        if (response.length() < recvIndex + 2) {
            qposService.onReturnApduResult(false, null, 0);
            return;
        }
        int apduLength = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});
        int maskedLength = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});

        // Status 0x11 adds 0xFF to both lengths and 0x12 adds it to the masked length only. For
        // example, a masked length byte of 0x10 under 0x12 becomes 16 + 255 = 271.
        if (result_status == 0x11) {
            apduLength += 0xFF;
            maskedLength += 0xFF;
        } else if (result_status == 0x12)
            maskedLength += 0xFF;

        // The masked length must fit in the bytes left after the three header bytes, which keeps
        // subBytes inside the reply.
        if (maskedLength < 0 || maskedLength > response.length() - recvIndex) {
            qposService.onReturnApduResult(false, null, 0);
            return;
        }
        String masked = ByteUtil.byteArray2Hex(response.subBytes(recvIndex, maskedLength));
        qposService.onReturnApduResult(true, masked, apduLength);
    }

    /**
     * Parses the reply the same way as sendApduWithResult but returns the masked data as hex, or
     * null on any failure, instead of calling back. The APDU length is read but not returned.
     */
    protected String sendApduWithTimeout(BluetoothChannelBase pos, String str,int timeout) {
        PosCommand cmd=null;
        PosResponse response=null;

        // The caller's timeout goes into the command and the reply wait below.
        cmd = new PosCommand(22, 112, timeout, ByteUtil.hexStringToBytes(str));

        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(timeout);
        boolean bl = qposService.isValidResponse(response);
        if(!bl) {
            return null;
        }

        int recvIndex=0;
        int result_status = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});
        if (result_status == 0x00) {
            return null;
        }
        if (response.length() < recvIndex + 2) {
            return null;
        }
        int apduLength = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});
        int maskedLength = ByteUtil.byteArrayToInt(new byte[]{response.getByte(recvIndex++)});
        // 0x11 extends both lengths by 0xFF, 0x12 only the masked length
        if (result_status == 0x11) {
            apduLength += 0xFF;
            maskedLength += 0xFF;
        } else if (result_status == 0x12)
            maskedLength += 0xFF;

        // Rejects a masked length that is negative or runs past the end of the reply.
        if (maskedLength < 0 || maskedLength > response.length() - recvIndex) {
            return null;
        }
        String masked = ByteUtil.byteArray2Hex(response.subBytes(recvIndex, maskedLength));
        AppLogger.info("sendApdu ----3");
        return masked;
    }
    /**
     * Reports success only when the reply passes isValidResponse; the reply's contents are not
     * read.
     */
    protected void powerOffIcc(BluetoothChannelBase pos) {
        PosCommand cmd=null;
        PosResponse response=null;
        cmd = new PosCommand(22, 128, 10);
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(10);
        boolean bl = qposService.isValidResponse(response);
        if(!bl) {
            return;
        }
        qposService.onReturnPowerOffIccResult(true);
    }


    /**
     * Reads this reply layout: status byte, 10-byte ksn, ATR length byte, masked length byte, then
     * masked bytes. The length check needs 12 bytes after the status, 10 for ksn plus the two
     * length bytes.
     */
    protected void powerOnIcc(BluetoothChannelBase pos) {
        PosCommand cmd=null;
        PosResponse response=null;
        cmd = new PosCommand(22, 96, 30);
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(30);
        boolean bl = qposService.isValidResponse(response);
        if(!bl) {
            return;
        }

        int recvIndex=0;
        int result_status = response.getByte(recvIndex++);
        if (result_status == 0x00) {
            qposService.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        if (response.length() < recvIndex + 12) {
            qposService.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        String ksn = ByteUtil.byteArray2Hex(response.subBytes(recvIndex, 10));

        recvIndex+=10;

        int atrLength = response.getByte(recvIndex++);
      int maskedLength = response.getByte(recvIndex++);
        // Guards subBytes against a masked length outside the bytes left in the reply.
        if (maskedLength < 0 || maskedLength > response.length() - recvIndex) {
            qposService.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        String masked = ByteUtil.byteArray2Hex(response.subBytes(recvIndex, maskedLength));
        // The ATR length is passed on as read, and only the masked bytes are returned as data.
        qposService.onReturnPowerOnIccResult(true, ksn, masked, atrLength);
    }
}
