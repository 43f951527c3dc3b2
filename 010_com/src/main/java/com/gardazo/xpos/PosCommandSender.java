/*
 * Sends commands to a card terminal over a PosChannel and turns each reply into a callback on the
 * owning QPOSService. Nearly every method follows one shape. It builds an ApduCommand from two
 * command bytes, a timeout and an optional payload, sends it and blocks on receiveResponse. It
 * stops quietly when qposService.isValidResponse rejects the reply, and otherwise branches on the
 * result code and parses fields out of the response bytes. Large payloads go out in numbered
 * packets followed by a closing command. EMV list reads leave their converted reply in the emvList
 * and emvData fields, which the handle methods read right afterwards on the same instance.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static com.gardazo.xpos.ByteUtil.Integer2HexByteArr;
import static com.gardazo.xpos.ByteUtil.byteArray2Hex;
import static com.gardazo.xpos.ByteUtil.byteArrayToInt;

/**
 * Holds no connection of its own: every method takes the PosChannel to use, and results go back
 * through the QPOSService given at construction.
 */
public class PosCommandSender {
    /**
     * Receives every callback and performs the common reply check; when isValidResponse returns
     * false, the methods here end without a result callback of their own.
     */
    private QPOSService qposService;
    /**
     * Payload bytes per packet in sendWorkKeyPackets; the other packet loops use their own literal
     * sizes of 64, 128 or 320.
     */
    private final static int BLOCK_SIZE = 64;
    /**
     * Set by emvDataOperation and emvRidDataOperation for AttainList after the count fix-up, then
     * passed out by handleEmvDataResult and handleEmvRidResult.
     */
    private String emvList;

    protected PosCommandSender(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Sends the data with 0x11/0x10 and hands back the full response body as hex. The result code
     * is not checked, so any reply that passes isValidResponse reaches onRequestCalculateMac.
     */
    protected void calculateMac(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout) {
        ApduCommand command = new ApduCommand(0x11, 0x10, calcMacDouble_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) return;
        qposService.onRequestCalculateMac(byteArray2Hex(response.subBytes(0, response.length())));

    }

    /**
     * Same flow as calculateMac but with 0x11/0x12; the body goes to the same
     * onRequestCalculateMac callback, so the callback alone does not show which command produced
     * it.
     */
    protected void calculateMacAlt(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout) {
        ApduCommand command = new ApduCommand(0x11, 0x12, calcMacDouble_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) return;
        qposService.onRequestCalculateMac(byteArray2Hex(response.subBytes(0, response.length())));
    }

    /**
     * Streams the data to the device in packets with 0x11/0x24, each waiting a fixed 10 seconds.
     * It then asks for the result with 0x11/0x14 under the caller's timeout. A rejected packet
     * reply ends the whole run without a callback.
     */
    protected void calculateDoubleMac(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout) {
        PosLogger.logDebug("doDoubleMacSha = " + ByteUtil.byteArray2Hex(cmdBytes));
        int remaining = cmdBytes.length;
        int index = 0;
        int len = 0;
        // l counts full 128-byte packets; when packetIndex reaches it, the inner loop switches to
        // the shorter tail packet. For 300 bytes l = 2, giving packets of 128, 128 and 44 bytes.
        int l = cmdBytes.length / 128;
        int byteArraySize = 0;
        int packetIndex = 0;
        // Two header bytes plus 128 data bytes; reused for every full packet and replaced only by
        // the tail array.
        byte[] content = new byte[128 + 2];
        // Sends the data in 128-byte packets, each prefixed with its 16-byte block offset
        while (remaining > 0) {
            PosLogger.logDebug("plenf = " + remaining);
            // Header value is the byte offset in 16-byte units: offsets 0, 128 and 256 give 0, 8
            // and 16.
            len = index / 16;
            // A multi-byte result from intToBytes supplies both header bytes from its first two
            // entries; a single-byte result goes into the low header byte with a zero high byte.
            if (ByteUtil.intToBytes(len).length > 1) {
                content[0] = ByteUtil.intToBytes(len)[0];
                content[1] = ByteUtil.intToBytes(len)[1];
            } else {
                content[0] = 0;
                content[1] = ByteUtil.intToBytes(len)[0];
            }

            byteArraySize = 0;
            for (int i = 0; i < 128; i++) {
                // Only true at i = 0, since packetIndex changes once per packet. For a length that
                // is an exact multiple of 128 it never becomes true, and the loop ends after the
                // last full packet with no tail.
                if (packetIndex == l) {
                    // Tail array sized to the bytes left plus the two header bytes, e.g. 300 -
                    // 2*128 + 2 = 46.
                    content = new byte[cmdBytes.length - packetIndex * 128 + 2];
                    if (ByteUtil.intToBytes(len).length > 1) {
                        content[0] = ByteUtil.intToBytes(len)[0];
                        content[1] = ByteUtil.intToBytes(len)[1];
                    } else {
                        content[0] = 0;
                        content[1] = ByteUtil.intToBytes(len)[0];
                    }
                    byteArraySize = 0;

                    for (int j = 0; j < cmdBytes.length - packetIndex * 128; j++) {
                        content[byteArraySize + 2] = cmdBytes[index];
                        index++;
                        remaining--;
                        byteArraySize++;
                    }
                    packetIndex++;
                    // Leaves the inner loop once the tail is copied; remaining is now zero, so the
                    // outer loop ends after this packet is sent.
                    break;
                } else {
                    content[byteArraySize + 2] = cmdBytes[index];
                    index++;
                    remaining--;
                    byteArraySize++;
                }
            }
            packetIndex++;
            // Every packet waits a fixed 10 seconds regardless of calcMacDouble_timeout.
            ApduCommand command = new ApduCommand(0x11, 0x24, 10, content);
            PosResponse response = null;
            pos.sendCommand(command);
            response = pos.receiveResponse(10);
            boolean flag = true;
            flag = qposService.isValidResponse(response);
            if (flag == false) return;
        }
        // Sent only after every packet was accepted; with empty input no packets go out and only
        // this command is sent.
        ApduCommand command = new ApduCommand(0x11, 0x14, calcMacDouble_timeout);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) return;
        // Result 0 gives the hex body; any other code gives null to the same callback.
        if (response.result() == 0) {
            qposService.onRequestCalculateMac(byteArray2Hex(response.subBytes(0, response.length())));
        } else {
            qposService.onRequestCalculateMac(null);
        }
    }

    /**
     * Synchronous form of calculateMac. It sends the same 0x11/0x10 command, but the outcome goes
     * into the caller's table under code and content instead of a callback, and that same table is
     * returned.
     */
    protected Hashtable<String, Object> calculateMacWithResult(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout, Hashtable<String, Object> rTable) {
        ApduCommand command = new ApduCommand(0x11, 0x10, calcMacDouble_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponseWithTable(response, rTable);
        if (flag == false) {
            rTable.put("code", false);
            return rTable;
        }
        // As in calculateMac the result code is not checked; content is the whole body in hex
        // whenever the reply passes validation.
        String strResult = byteArray2Hex(response.subBytes(0, response.length()));
        rTable.put("code", true);
        rTable.put("content", strResult);

        return rTable;
    }

    /**
     * Table-returning counterpart of calculateMacAlt using 0x11/0x12, with code set to false on a
     * rejected reply and to true with content otherwise.
     */
    protected Hashtable<String, Object> calculateMacAltWithResult(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout, Hashtable<String, Object> rTable) {
        ApduCommand command = new ApduCommand(0x11, 0x12, calcMacDouble_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponseWithTable(response, rTable);
        if (flag == false) {
            rTable.put("code", false);
            return rTable;
        }
        String strResult = byteArray2Hex(response.subBytes(0, response.length()));
        rTable.put("code", true);
        rTable.put("content", strResult);

        return rTable;
    }

    /**
     * Third MAC variant, 0x11/0x11, reporting through the same callback and with the same lack of
     * a result-code check as calculateMac.
     */
    protected void calculateMacVariant(PosChannel pos, byte[] cmdBytes, int calcMacDouble_timeout) {
        ApduCommand command = new ApduCommand(0x11, 0x11, calcMacDouble_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(calcMacDouble_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) return;
        qposService.onRequestCalculateMac(byteArray2Hex(response.subBytes(0, response.length())));

    }

    /**
     * Only result codes 0x00 and 0x08 produce a callback; any other code returns with no report.
     */
    protected void updateWorkKey(PosChannel pos, byte[] cmdBytes, int udpateWorkKey_timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xf0, udpateWorkKey_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(udpateWorkKey_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            PosLogger.logDebug("work++++++++++++++++++++++UPDATE_SUCCESS");
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (response.result() == 0x08) {
            PosLogger.logDebug("work++++++++++++++++++++++UPDATE_FAIL");
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /**
     * Runs the same 0x10/0xf0 exchange as updateWorkKey and, only on result 0, starts PIN entry
     * through qposService.getPin. A 0x08 result reports UPDATE_FAIL and never asks for the PIN;
     * other codes report nothing.
     */
    protected void updateWorkKeyAndGetPin(PosChannel pos, byte[] cmdBytes, int udpateWorkKey_timeout, int isoFormat, int keyIndex, int pinLength, String pan, String message) {

        ApduCommand command = new ApduCommand(0x10, 0xf0, udpateWorkKey_timeout, cmdBytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(udpateWorkKey_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            PosLogger.logDebug("work++++++++++++++++++++++UPDATE_SUCCESS");
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            // The call passes message before pan, the reverse of this method's own parameter
            // order; a fixed string and a 30-second timeout fill the last two arguments.
            qposService.getPin(isoFormat, keyIndex, pinLength, message, pan, "20170101", 30);
        } else if (response.result() == 0x08) {
            PosLogger.logDebug("work++++++++++++++++++++++UPDATE_FAIL");
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /**
     * Requests the token with 0x40/0x30 and no payload, waiting a fixed 60 seconds.
     */
    protected void getTr31Token(PosChannel pos) {
        ApduCommand command = new ApduCommand(0x40, 0x30, 60);
        pos.sendCommand(command);
        PosResponse response = null;
        response = pos.receiveResponse(60);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        String data = "";
        // Converted before the result check; only result 0 forwards it, and other codes report
        // null.
        data = byteArray2Hex(response.subBytes(0, response.length()));
        if (response.result() == 0) {
            qposService.onRetuenGetTR31Token(data);
        } else {
            qposService.onRetuenGetTR31Token(null);
        }
    }

    /**
     * Uses the packet scheme of calculateDoubleMac with 64-byte packets. Each packet goes out with
     * 0x40/0x20 and the run finishes with 0x40/0x21, all under a 60-second timeout. Example: 150
     * key bytes give l = 2 and packets of 64, 64 and 22 bytes with headers 0, 4 and 8.
     */
    protected void sendTr31Key(PosChannel pos, String dataKey) {
        int remaining = 0;
        int index = 0;
        int len = 0;
        int l = 0;
        int t = 0;
        byte[] sendKeyData = ByteUtil.paks2Hex(dataKey);
        remaining = sendKeyData.length;
        // Full-packet count; the tail branch starts when t equals it.
        l = sendKeyData.length / 64;
        int arrSize = 0;
        byte[] cmdBytes = new byte[64 + 2];
        // Sends the key in 64-byte packets, each prefixed with its 16-byte block offset
        while (remaining > 0) {
            len = index / 16;
            if (ByteUtil.intToBytes(len).length > 1) {
                cmdBytes[0] = ByteUtil.intToBytes(len)[0];
                cmdBytes[1] = ByteUtil.intToBytes(len)[1];
            } else {
                cmdBytes[0] = 0;
                cmdBytes[1] = ByteUtil.intToBytes(len)[0];
            }
            arrSize = 0;
            for (int i = 0; i < 64; i++) {
                if (t == l) {
                    // Tail buffer, e.g. 150 - 2*64 + 2 = 24 bytes for the 22 leftover key bytes.
                    cmdBytes = new byte[sendKeyData.length - t * 64 + 2];
                    if (ByteUtil.intToBytes(len).length > 1) {
                        cmdBytes[0] = ByteUtil.intToBytes(len)[0];
                        cmdBytes[1] = ByteUtil.intToBytes(len)[1];
                    } else {
                        cmdBytes[0] = 0;
                        cmdBytes[1] = ByteUtil.intToBytes(len)[0];
                    }
                    arrSize = 0;

                    for (int j = 0; j < sendKeyData.length - t * 64; j++) {
                        cmdBytes[arrSize + 2] = sendKeyData[index];
                        index++;
                        remaining--;
                        arrSize++;
                    }
                    t++;
                    break;
                } else {
                    cmdBytes[arrSize + 2] = sendKeyData[index];
                    index++;
                    remaining--;
                    arrSize++;
                }
            }
            t++;
            ApduCommand command = new ApduCommand(0x40, 0x20, 60, cmdBytes);
            PosResponse response = null;
            pos.sendCommand(command);
            response = pos.receiveResponse(60);
            boolean flag2 = true;
            flag2 = qposService.isValidResponse(response);
            // A rejected packet stops the upload before the closing command, so
            // onRequestSendTR31KeyResult is not called.
            if (flag2 == false) return;
        }
        // Closing command, sent only after every packet was accepted; its result code alone
        // decides the true or false report.
        ApduCommand command = new ApduCommand(0x40, 0x21, 60);
        pos.sendCommand(command);
        PosResponse response = null;
        response = pos.receiveResponse(60);
        boolean flag3 = true;
        flag3 = qposService.isValidResponse(response);
        if (flag3 == false) return;
        PosLogger.logDebug("=======uc.result()=" + response.result());
        if (response.result() == 0) {
            qposService.onRequestSendTR31KeyResult(true);
        } else {
            qposService.onRequestSendTR31KeyResult(false);
        }
    }

    /**
     * Last response body in hex from a getEmv read, and in emvDataOperation also from
     * getCustomEmv; handleEmvDataResult forwards or parses it.
     */
    private String emvData = "";

    /**
     * Uploads the packet stream with sendWorkKeyPackets, then fetches the outcome with
     * queryUpdateStatus. Result codes 0, 1, 3 and 4 map to UPDATE_SUCCESS, UPDATE_FAIL,
     * UPDATE_PACKET_VEFIRY_ERROR and UPDATE_PACKET_LEN_ERROR. Any other code returns without a
     * callback.
     */
    protected void updateWorkKeyFromPackets(PosChannel pos, byte[] sourceByte) {
        boolean flag = true;
        flag = sendWorkKeyPackets(pos, sourceByte);
        // sendWorkKeyPackets has already reported onError for a bad length, or stopped on a
        // rejected reply, so nothing more is reported here.
        if (flag == false) {
            return;
        }
        PosResponse response = queryUpdateStatus(pos);
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        PosLogger.logDebug("=======uc.result()=" + response.result());
        if (response.result() == 0) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (response.result() == 1) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (response.result() == 3) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (response.result() == 4) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
    }

    /**
     * Sends 0x40/0x10 with no payload and waits up to 180 seconds; the response is returned
     * unchecked for the caller to validate.
     */
    PosResponse queryUpdateStatus(PosChannel pos) {
        ApduCommand command = new ApduCommand(0x40, 0x10, 180);
        pos.sendCommand(command);
        PosResponse response = null;
        response = pos.receiveResponse(180);
        return response;
    }

    /**
     * Sends the bytes in 64-byte packets with 0x40/0x00, each behind a two-byte header holding the
     * offset in 16-byte units. A 512-byte input goes out as 8 packets with headers 0, 4, 8 and so
     * on up to 28. Returns false on the first rejected reply and true once all packets are
     * accepted.
     */
    boolean sendWorkKeyPackets(PosChannel pos, byte[] cmdBytes) {
        int remaining = 0;
        int index = 0;
        int len = 0;
        int l = 0;
        byte[] content = null;
        remaining = cmdBytes.length;
        l = cmdBytes.length;
        content = new byte[BLOCK_SIZE + 2];
        // A length that is a multiple of 256 is always a multiple of BLOCK_SIZE, so every packet
        // is full and the inner loop never reads past the end. Any other length is rejected with
        // INPUT_INVALID_FORMAT before anything is sent. An empty array passes and sends nothing.
        if (l % 256 != 0) {
            qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
        while (remaining > 0) {
            len = index / 16;
            if (ByteUtil.intToBytes(len).length > 1) {
                content[0] = ByteUtil.intToBytes(len)[0];
                content[1] = ByteUtil.intToBytes(len)[1];
            } else {
                content[0] = 0;
                content[1] = ByteUtil.intToBytes(len)[0];
            }
            // No tail handling here, unlike sendTr31Key: every packet is a full BLOCK_SIZE, and
            // the single content buffer is overwritten for each packet.
            for (int i = 0; i < BLOCK_SIZE; i++) {
                content[i + 2] = cmdBytes[index];
                index++;
                remaining--;
            }
            ApduCommand command = new ApduCommand(0x40, 0x00, 10, content);
            PosResponse response = null;
            pos.sendCommand(command);
            response = pos.receiveResponse(10);
            boolean flag = true;
            flag = qposService.isValidResponse(response);
            if (flag == false) return false;
        }
        return true;
    }

    /**
     * Sends the key with 0x16/0xd0. On result 0 it parses a random key and its check value from
     * the reply into a map for onReturnDownloadRsaPublicKey. Every other code reports null.
     */
    protected void downloadRsaPublicKey(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x16, 0xd0, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            HashMap<String, String> values = new HashMap<String, String>();
            // randomKeyLen is the two bytes at offsets 2 and 3 as hex text, while byteArrayToInt
            // on the same bytes gives the byte count L of the key that starts at offset 4.
            String randomKeyLen = byteArray2Hex(response.subBytes(2, 2));
            String randomKey = byteArray2Hex(response.subBytes(4, byteArrayToInt(response.subBytes(2, 2))));
            values.put("randomKeyLen", randomKeyLen);
            values.put("randomKey", randomKey);
            // After the key comes a one-byte check-value length C at 4 + L and the check value at
            // 5 + L. With L = 128, the key is bytes 4 to 131, C is at 132 and the check value
            // starts at 133.
            String randomKeyCheckValueLen = byteArray2Hex(response.subBytes(4 + byteArrayToInt(response.subBytes(2, 2)), 1));
            String randomKeyCheckValue = byteArray2Hex(response.subBytes(5 + byteArrayToInt(response.subBytes(2, 2)), byteArrayToInt(response.subBytes((4 + byteArrayToInt(response.subBytes(2, 2))), 1))));
            values.put("randomKeyCheckValueLen", randomKeyCheckValueLen);
            values.put("randomKeyCheckValue", randomKeyCheckValue);
            qposService.onReturnDownloadRsaPublicKey(values);
        } else if (response.result() == 0x08) {
            qposService.onReturnDownloadRsaPublicKey(null);
        } else {
            qposService.onReturnDownloadRsaPublicKey(null);
        }
    }

    /**
     * Command 0x10/0xe2 with the hex payload; result 0 reports true, 8 reports false, and other
     * codes give no callback. updateMasterKeyStep3 uses 0x16/0xe2 instead.
     */
    protected void setMasterKey(PosChannel pos, String paks, int setMasterKey_timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xe2, setMasterKey_timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(setMasterKey_timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0) {
            qposService.onReturnSetMasterKeyResult(true);
        } else if (response.result() == 8) {
            qposService.onReturnSetMasterKeyResult(false);
        }
    }

    /**
     * Reads key information through queryKeyInfo, reports a slice of its hex form and also returns
     * that slice; null is returned only when the reply is rejected.
     */
    protected String getUpdateKey(PosChannel pos) {
        String updateKey = "";
        PosResponse response = queryKeyInfo(pos);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return null;
        }
        updateKey = byteArray2Hex(response.getAllBytes());
        // Hex characters 17 to 25, nine digits, so the slice starts in the second half of byte 8.
        // It is cut before the result check, so the return value is this slice whatever the code,
        // while the callback gets null on a non-zero code.
        updateKey = updateKey.substring(17, 26);
        if (response.result() == 0x00) {
            qposService.onRequestUpdateKey(updateKey);
        } else {
            qposService.onRequestUpdateKey(null);
        }
        return updateKey;
    }

    /**
     * Sends 0x21/0xf0 with no payload and a 10-second wait, and returns the reply without any
     * validation.
     */
    protected PosResponse queryKeyInfo(PosChannel pos) {
        ApduCommand command = null;
        PosResponse response = null;

        command = new ApduCommand(0x21, 0xf0, 10);
        pos.sendCommand(command);
        response = pos.receiveResponse(10);
        return response;
    }

    /**
     * Builds the payload as a one-byte operation code in hex followed by the caller's data: Clear
     * 01, Add 02, Delete 03, AttainList 04, update 05, and 06 for both getEmv and getCustomEmv.
     * Clear and AttainList ignore data. Mode 0 sends with 0x17/0xa0 for emvDataOperation and mode
     * 1 with 0x17/0xa1 for emvRidDataOperation.
     */
    PosResponse sendEmvDataOperation(PosChannel pos, QPOSService.EMVDataOperation operation, String data, int mode) {
        ApduCommand command = null;
        PosResponse response = null;
        String paks = "";
        switch (operation) {
            case Clear:
                paks = "01";
                break;
            case Add:
                paks = "02" + data;
                break;
            case Delete:
                paks = "03" + data;
                break;
            case AttainList:
                paks = "04";
                break;
            case update:
                paks = "05" + data;
                break;
            case getEmv:
                paks = "06" + data;
                break;
            case getCustomEmv:
                paks = "06" + data;
                break;
            default:
                break;
        }
        if (mode == 0) {
            command = new ApduCommand(0x17, 0xa0, 10, ByteUtil.paks2Hex(paks));
        } else if (mode == 1) {
            command = new ApduCommand(0x17, 0xa1, 10, ByteUtil.paks2Hex(paks));
        }
        pos.sendCommand(command);
        response = pos.receiveResponse(10);
        return response;
    }

    /**
     * Sends an operation in mode 0 and, for AttainList, getEmv and getCustomEmv, stores the
     * converted reply in emvList or emvData before returning the raw response. The response is not
     * validated here; callers check it afterwards.
     */
    protected PosResponse emvDataOperation(PosChannel pos, QPOSService.EMVDataOperation operation, String data) {
        PosResponse response = null;
        response = sendEmvDataOperation(pos, operation, data, 0);
        if (operation == QPOSService.EMVDataOperation.AttainList) {
            emvList = byteArray2Hex(response.subBytes(0, response.length()));
            int len = 0;
            // byteStr starts as the list's leading count, two hex digits, and is rewritten when
            // the pattern is removed.
            String byteStr = emvList.substring(0, 2);
            // Drops the placeholder entries and lowers the leading count accordingly
            for (int i = 0; i < emvList.length(); i++) {
                // replace removes every occurrence at once, so the count drops by exactly one on
                // the first matching pass and every later pass finds nothing. Example: a leading
                // count of 03 becomes 2 and is written back as 02.
                if (emvList.contains("1000000000000000000000000000000000")) {
                    len = Integer.parseInt(byteStr, 16) - 1;
                    emvList = emvList.replace("1000000000000000000000000000000000", "");
                    // Pads to two digits, e.g. 2 becomes 02 while 26 becomes 1A with no padding
                    // needed.
                    if (len < 16) {
                        byteStr = "0" + Integer.toHexString(len).toUpperCase();
                    } else {
                        byteStr = Integer.toHexString(len).toUpperCase();
                    }
                }
            }
            // The first two characters are swapped for the adjusted count; if nothing matched,
            // byteStr still holds the original pair and the list is unchanged.
            emvList = byteStr + emvList.substring(2);
        }
        // Both reads share the 06 payload code, so both store their reply in emvData.
        if (operation == QPOSService.EMVDataOperation.getEmv || operation == QPOSService.EMVDataOperation.getCustomEmv) {
            emvData = byteArray2Hex(response.subBytes(0, response.length()));
        }
        return response;
    }

    /**
     * Mode-1 twin of emvDataOperation. It applies the same AttainList count fix-up but stores
     * emvData only for getEmv, so a getCustomEmv call here leaves emvData as it was.
     */
    protected PosResponse emvRidDataOperation(PosChannel pos, QPOSService.EMVDataOperation operation, String data) {
        PosResponse response = null;
        response = sendEmvDataOperation(pos, operation, data, 1);
        if (operation == QPOSService.EMVDataOperation.AttainList) {
            emvList = byteArray2Hex(response.subBytes(0, response.length()));
            int len = 0;
            String byteStr = emvList.substring(0, 2);
            for (int i = 0; i < emvList.length(); i++) {
                if (emvList.contains("1000000000000000000000000000000000")) {
                    len = Integer.parseInt(byteStr, 16) - 1;
                    emvList = emvList.replace("1000000000000000000000000000000000", "");
                    if (len < 16) {
                        byteStr = "0" + Integer.toHexString(len).toUpperCase();
                    } else {
                        byteStr = Integer.toHexString(len).toUpperCase();
                    }
                }
            }
            emvList = byteStr + emvList.substring(2);
        }
        if (operation == QPOSService.EMVDataOperation.getEmv) {
            emvData = byteArray2Hex(response.subBytes(0, response.length()));
            PosLogger.logDebug("aidEmvData" + emvData);
        }
        return response;
    }

    /**
     * Runs emvDataOperation and reports by operation. AttainList sends emvList and getEmv sends
     * emvData, both through onReturnGetEMVListResult. getCustomEmv parses emvData into a map, and
     * every other operation reports success through onReturnUpdateEMVResult. Any non-zero result,
     * whatever the operation, reports onReturnUpdateEMVResult(false).
     */
    protected void handleEmvDataResult(PosChannel pos, QPOSService.EMVDataOperation operation, String data) {
        boolean setResult = false;
        PosResponse response = emvDataOperation(pos, operation, data);
        setResult = qposService.isValidResponse(response);
        if (setResult == false) return;
        if (response.result() == 0x00) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                qposService.onReturnGetEMVListResult(emvList);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                qposService.onReturnGetEMVListResult(emvData);
            } else if (operation == QPOSService.EMVDataOperation.getCustomEmv) {
                // emvData was filled by the emvDataOperation call above, because getCustomEmv is
                // one of the operations that store it.
                List<TlvItem> list = TlvParser.parse(emvData);
                Map<String, String> emvMaps = new HashMap();
                // Tag to key pairing: 9F16 to merchantID, 9F4E to merchantName and 9F01 to
                // acquirerID, each value taken from the item TlvParser.findByTag returns.
                String tagList[] = new String[]{"9F16", "9F4E", "9F01"};
                emvMaps.put("merchantID", TlvParser.findByTag(list, tagList[0]).value);
                emvMaps.put("merchantName", TlvParser.findByTag(list, tagList[1]).value);
                emvMaps.put("acquirerID", TlvParser.findByTag(list, tagList[2]).value);

                qposService.onReturnGetCustomEMVListResult(emvMaps);
            } else {
                qposService.onReturnUpdateEMVResult(true);
            }
        } else {
            qposService.onReturnUpdateEMVResult(false);
        }
    }

    /**
     * Reads EMV data and reports whether the 9F1B value is all zeros. The result code is not
     * checked, only that the reply passes isValidResponse.
     */
    protected void getQuickEmv(PosChannel pos, QPOSService.EMVDataOperation operation, String data) {
        PosResponse response = emvDataOperation(pos, operation, data);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) return;
        String strResult = byteArray2Hex(response.subBytes(0, response.length()));
        String tag9F1B = "";
        if (strResult.contains("9F1B")) {
            // indexOf takes the first 9F1B in the hex text. The value starts 6 characters on, past
            // 4 tag digits and 2 length digits, and 8 digits are read. For ...9F1B0400000000...
            // this yields 00000000 and reports true.
            int k = strResult.indexOf("9F1B");
            tag9F1B = strResult.substring(k + 6, k + 14);
        }
        // Without the tag the value stays empty, so the report is false.
        if (tag9F1B.equals("00000000")) {
            qposService.onReturnGetQuickEmvResult(true);
        } else {
            qposService.onReturnGetQuickEmvResult(false);
        }
    }

    /**
     * Writes a 9F1B entry of length 04 through emvDataOperation, with the given operation deciding
     * the payload code in front of it. Flag true writes the value 00000000, which getQuickEmv
     * reads back as true. Flag false writes 10000000, which it reads as false.
     */
    protected void updateEmvFlag(PosChannel pos, QPOSService.EMVDataOperation operation, boolean flag) {
        PosResponse response;
        String str = "";
        if (flag) {
            str = "9F1B040000000000";
        } else {
            str = "9F1B041000000000";
        }
        response = emvDataOperation(pos, operation, str);
        boolean flag2 = true;
        flag2 = qposService.isValidResponse(response);
        if (flag2 == false) return;
        if (response.result() == 0x00) {
            qposService.onReturnUpdateEMVResult(true);
        } else {
            qposService.onReturnUpdateEMVResult(false);
        }
    }

    /**
     * RID counterpart of handleEmvDataResult using emvRidDataOperation. Non-list operations and
     * every non-zero result report through onReturnUpdateEMVRIDResult.
     */
    protected void handleEmvRidResult(PosChannel pos, QPOSService.EMVDataOperation operation, String data) {
        // Upper-casing is skipped only when data is null and the operation is Clear or AttainList;
        // in every other case data is upper-cased before sending.
        if (data != null || (operation != QPOSService.EMVDataOperation.Clear && operation != QPOSService.EMVDataOperation.AttainList)) {
            data = data.toUpperCase();
        }
        boolean setResult = false;
        PosResponse response = emvRidDataOperation(pos, operation, data);

        setResult = qposService.isValidResponse(response);
        if (setResult == false) return;
        if (response.result() == 0x00) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                qposService.onReturnGetEMVListResult(emvList);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                qposService.onReturnGetEMVListResult(emvData);
            } else {
                qposService.onReturnUpdateEMVRIDResult(true);
            }
        } else {
            qposService.onReturnUpdateEMVRIDResult(false);
        }
    }

    /**
     * Sends the length as hex text. Two- and three-digit values get leading zeros up to four
     * digits, so 128 gives 0080 and 1024 gives 0400, while one- and four-digit values are left as
     * they are. The command carries a 20-second timeout but the wait here is 30 seconds. Result 0
     * reports the body in hex and other codes report null.
     */
    protected void sendRsaLength(PosChannel pos, int length) {
        String slength = Integer.toHexString(length);
        if (slength.length() == 2) {
            slength = "00" + slength;
        } else if (slength.length() == 3) {
            slength = "0" + slength;
        }
        ApduCommand command = new ApduCommand(0x21, 0xa0, 20, ByteUtil.paks2Hex(slength));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        String strResult = byteArray2Hex(response.subBytes(0, response.length()));
        PosLogger.logInfo("rea===" + strResult);
        if (response.result() == 0x00) {
            qposService.onReturnRSAResult(strResult);
        } else {
            qposService.onReturnRSAResult(null);
        }
    }

    /**
     * Sends three KSN/IPEK/check-value sets with 0x10/0xf2 behind a "0000" prefix. Each IPEK is
     * checked for 32 hex digits (16 bytes). A missing IPEK reports onError and stops the method;
     * the 32-digit check reports onError but does not stop the command from being sent.
     */
    protected void updateIpekKeys(PosChannel pos, String ksnGroup, String trackKsn, String trackIpek, String trackIpekCheckValue, String emvKsn, String emvIpek, String emvIpekCheckValue, String pinKsn, String pinIpek, String pinIpekCheckValue) {
        // A null or empty IPEK stops the method here, before the length check or any sending.
        if (trackIpek == null || trackIpek.length() == 0 || emvIpek == null || emvIpek.length() == 0 || pinIpek == null || pinIpek.length() == 0) {
            qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (trackIpek.length() != 32 || emvIpek.length() != 32 || pinIpek.length() != 32) {
            qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
        // Fields are joined with no length bytes between them, unlike updateIpekKeysPacked and
        // updateIpekKeysAlt, so they can only be told apart by position; ksnGroup is used as
        // given.
        String paks = "0000" + ksnGroup + trackKsn + trackIpek + trackIpekCheckValue + emvKsn + emvIpek
                + emvIpekCheckValue + pinKsn + pinIpek + pinIpekCheckValue;
        ApduCommand command = new ApduCommand(0x10, 0xf2, 30, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            qposService.onReturnUpdateIPEKResult(true);
        } else {
            qposService.onReturnUpdateIPEKResult(false);
        }
    }

    /**
     * Packs three key groups behind the prefix 010000000000 and ksnGroup and sends them with
     * 0x10/0xff. Each group is a length byte and the KSN, a length byte and the IPEK, then a
     * length byte and the check value. A group with any null or empty part is sent as three zero
     * length bytes with no data, so each group can be left out on its own.
     */
    protected void updateIpekKeysPacked(PosChannel pos, String ksnGroup, String trackKsn, String trackIpek, String trackIpekCheckValue, String emvKsn, String emvIpek, String emvIpekCheckValue, String pinKsn, String pinIpek, String pinIpekCheckValue) {
        String keyData = "";
        // A null, empty or one-character group is replaced by 00, keeping the field a full byte.
        ksnGroup = ksnGroup == null || ksnGroup.length() == 0 || ksnGroup.length() == 1 ? "00" : ksnGroup;
        int trackKsnLen = 0;
        int trackKeyLen = 0;
        int trackCheckLen = 0;
        if (trackKsn == null || "".equals(trackKsn) || trackIpek == null || "".equals(trackIpek)
                || trackIpekCheckValue == null || "".equals(trackIpekCheckValue)) {
            trackKsn = "";
            trackIpek = "";
            trackIpekCheckValue = "";
            trackKsnLen = 0;
            trackKeyLen = 0;
            trackCheckLen = 0;
        } else {
            // Lengths are hex digits halved and cast to a byte: a 20-digit KSN gives 10, a
            // 32-digit IPEK 16 and a 6-digit check value 3. Values over 255 bytes wrap in the
            // cast.
            trackKsnLen = trackKsn.length() / 2;
            trackKeyLen = trackIpek.length() / 2;
            trackCheckLen = trackIpekCheckValue.length() / 2;
        }
        keyData += byteArray2Hex(new byte[]{(byte) trackKsnLen}) + trackKsn
                + byteArray2Hex(new byte[]{(byte) trackKeyLen}) + trackIpek
                + byteArray2Hex(new byte[]{(byte) trackCheckLen}) + trackIpekCheckValue;

        int emvKsnLen = 0;
        int emvKeyLen = 0;
        int emvCheckLen = 0;
        if (emvKsn == null || "".equals(emvKsn) || emvIpek == null || "".equals(emvIpek)
                || emvIpekCheckValue == null || "".equals(emvIpekCheckValue)) {
            emvKsn = "";
            emvIpek = "";
            emvIpekCheckValue = "";
            emvKsnLen = 0;
            emvKeyLen = 0;
            emvCheckLen = 0;
        } else {
            emvKsnLen = emvKsn.length() / 2;
            emvKeyLen = emvIpek.length() / 2;
            emvCheckLen = emvIpekCheckValue.length() / 2;
        }
        keyData += byteArray2Hex(new byte[]{(byte) emvKsnLen}) + emvKsn
                + byteArray2Hex(new byte[]{(byte) emvKeyLen}) + emvIpek
                + byteArray2Hex(new byte[]{(byte) emvCheckLen}) + emvIpekCheckValue;

        int pinKsnLen = 0;
        int pinKeyLen = 0;
        int pinCheckLen = 0;
        if (pinKsn == null || "".equals(pinKsn) || pinIpek == null || "".equals(pinIpek)
                || pinIpekCheckValue == null || "".equals(pinIpekCheckValue)) {
            pinKsn = "";
            pinIpek = "";
            pinIpekCheckValue = "";
            pinKsnLen = 0;
            pinKeyLen = 0;
            pinCheckLen = 0;
        } else {
            pinKsnLen = pinKsn.length() / 2;
            pinKeyLen = pinIpek.length() / 2;
            pinCheckLen = pinIpekCheckValue.length() / 2;
        }
        keyData += byteArray2Hex(new byte[]{(byte) pinKsnLen}) + pinKsn
                + byteArray2Hex(new byte[]{(byte) pinKeyLen}) + pinIpek
                + byteArray2Hex(new byte[]{(byte) pinCheckLen}) + pinIpekCheckValue;
        String paks = "010000000000" + ksnGroup + keyData;
        ApduCommand command = new ApduCommand(0x10, 0xff, 30, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            qposService.onReturnUpdateIPEKResult(true);
        } else {
            qposService.onReturnUpdateIPEKResult(false);
        }
    }

    /**
     * Variant of updateIpekKeysPacked with one combined length byte per group in front of KSN,
     * IPEK and check value. It uses the shorter prefix 0100 before ksnGroup and sends with
     * 0x10/0xf2, as updateIpekKeys does. ksnGroup is not normalised here.
     */
    protected void updateIpekKeysAlt(PosChannel pos, String ksnGroup, String trackKsn, String trackIpek, String trackIpekCheckValue, String emvKsn, String emvIpek, String emvIpekCheckValue, String pinKsn, String pinIpek, String pinIpekCheckValue) {
        String keyData = "";
        int trackTotalLen = 0;
        if (trackKsn == null || "".equals(trackKsn) || trackIpek == null || "".equals(trackIpek)
                || trackIpekCheckValue == null || "".equals(trackIpekCheckValue)) {
            trackKsn = "";
            trackIpek = "";
            trackIpekCheckValue = "";
            trackTotalLen = 0;
        } else {
            // Combined length in bytes, e.g. 20 + 32 + 6 = 58 hex digits gives 29.
            trackTotalLen = trackKsn.length() + trackIpek.length() + trackIpekCheckValue.length();
            trackTotalLen = trackTotalLen / 2;
        }
        keyData += byteArray2Hex(new byte[]{(byte) trackTotalLen}) + trackKsn + trackIpek + trackIpekCheckValue;

        int emvTotalLen = 0;
        if (emvKsn == null || "".equals(emvKsn) || emvIpek == null || "".equals(emvIpek)
                || emvIpekCheckValue == null || "".equals(emvIpekCheckValue)) {
            emvKsn = "";
            emvIpek = "";
            emvIpekCheckValue = "";
            emvTotalLen = 0;
        } else {
            emvTotalLen = emvKsn.length() + emvIpek.length() + emvIpekCheckValue.length();
            emvTotalLen = emvTotalLen / 2;
        }
        keyData += byteArray2Hex(new byte[]{(byte) emvTotalLen}) + emvKsn + emvIpek + emvIpekCheckValue;

        int pinTotalLen = 0;
        if (pinKsn == null || "".equals(pinKsn) || pinIpek == null || "".equals(pinIpek)
                || pinIpekCheckValue == null || "".equals(pinIpekCheckValue)) {
            pinKsn = "";
            pinIpek = "";
            pinIpekCheckValue = "";
            pinTotalLen = 0;
        } else {
            pinTotalLen = pinKsn.length() + pinIpek.length() + pinIpekCheckValue.length();
            pinTotalLen = pinTotalLen / 2;
        }
        // Incomplete groups were blanked above, so a missing group also fails this 32-digit check;
        // onError is reported but the command is still built and sent.
        if (trackIpek.length() != 32 || emvIpek.length() != 32 || pinIpek.length() != 32) {
            qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
        keyData += byteArray2Hex(new byte[]{(byte) pinTotalLen}) + pinKsn + pinIpek + pinIpekCheckValue;
        String paks = "0100" + ksnGroup + keyData;
        ApduCommand command = new ApduCommand(0x10, 0xf2, 30, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            qposService.onReturnUpdateIPEKResult(true);
        } else {
            qposService.onReturnUpdateIPEKResult(false);
        }
    }

    /**
     * Uses the framing of sendWorkKeyPackets with 128-byte packets and a multiple-of-128 length
     * rule, so 256 bytes go out as two packets with headers 0 and 8. The command carries a
     * 30-second timeout while the wait is 10 seconds. The first rejected reply returns false.
     */
    protected boolean sendWorkKeyBlocks(PosChannel pos, byte[] paks) {
        int remaining = 0;
        int index = 0;
        int len = 0;
        int l = 0;
        byte[] content = null;
        remaining = paks.length;
        l = paks.length;
        content = new byte[128 + 2];
        if (l % 128 != 0) {
            qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
        while (remaining > 0) {
            len = index / 16;
            if (ByteUtil.intToBytes(len).length > 1) {
                content[0] = ByteUtil.intToBytes(len)[0];
                content[1] = ByteUtil.intToBytes(len)[1];
            } else {
                content[0] = 0;
                content[1] = ByteUtil.intToBytes(len)[0];
            }
            for (int i = 0; i < 128; i++) {
                content[i + 2] = paks[index];
                index++;
                remaining--;
            }
            ApduCommand command = new ApduCommand(0x40, 0x00, 30, content);
            PosResponse response = null;
            pos.sendCommand(command);
            response = pos.receiveResponse(10);
            boolean flag = true;
            flag = qposService.isValidResponse(response);
            if (flag == false) return false;

        }
        return true;
    }

    /**
     * Uploads the fixed dataKsn stream through sendWorkKeyBlocks, then sends paks with 0x40/0x11
     * under the caller's timeout. A failed upload reports UPDATE_FAIL and returns false, and a
     * rejected final reply returns false with no callback. Codes 0, 1, 3 and 4 map as in
     * updateWorkKeyFromPackets. true is returned for every accepted final reply, including failing
     * and unmapped codes.
     */
    protected boolean updateWorkKeyWithString(PosChannel pos, String paks, int timeout) {
        // Its byte count must stay a multiple of 128, or sendWorkKeyBlocks rejects it with
        // INPUT_INVALID_FORMAT and the method reports UPDATE_FAIL.
        String dataKsn = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        boolean flag = false;
        flag = sendWorkKeyBlocks(pos, ByteUtil.paks2Hex(dataKsn));
        if (flag == false) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            return false;
        }
        ApduCommand command = new ApduCommand(0x40, 0x11, timeout, ByteUtil.paks2Hex(paks));
        pos.sendCommand(command);
        PosResponse response = null;
        response = pos.receiveResponse(timeout);
        boolean flag3 = true;
        flag3 = qposService.isValidResponse(response);
        if (flag3 == false) return false;
        PosLogger.logDebug("=======uc.result()=" + response.result());
        if (response.result() == 0) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (response.result() == 1) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (response.result() == 3) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (response.result() == 4) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
        return true;
    }

    /**
     * Asks with 0x11/0x50 and no payload, then parses from offset 2: a crypto-status byte, an
     * amount length byte and the amount as a String in the platform default charset, then a
     * device-ID length byte and the ID as hex. Example: 01 03 31 32 33 02 AB CD gives status 1,
     * amount 123 under an ASCII-compatible charset, and ID ABCD. Non-zero codes report -1 and two
     * nulls.
     */
    public void getPosCommInfo(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x11, 0x50, timeout);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            int index = 2;
            int cryptoStatus = byteArrayToInt(response.subBytes(index, 1));
            index++;
            int amountLen = byteArrayToInt(response.subBytes(index, 1));
            index++;
            String devAmount = new String(response.subBytes(index, amountLen));
            index += amountLen;

            int devIDLen = byteArrayToInt(response.subBytes(index, 1));
            index++;

            String devID = byteArray2Hex(response.subBytes(index, devIDLen));
            qposService.onGetPosComm(cryptoStatus, devAmount, devID);
        } else if (response.result() == 0x08) {
            qposService.onGetPosComm(-1, null, null);
        } else {
            qposService.onGetPosComm(-1, null, null);
        }
    }

    /**
     * Starts the three-step master-key exchange with 0x16/0xe0 and no payload. On result 0, a
     * length-prefixed RN1 sits at offset 0 with a length-prefixed POSID right after; both are
     * reported as hex with step 1. Other codes report false with only step set.
     */
    public void updateMasterKeyStep1(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x16, 0xe0, timeout);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> values = new Hashtable<String, String>();
        values.put("step", "1");
        if (response.result() == 0) {
            int RN1Len = byteArrayToInt(response.subBytes(0, 1));
            String RN1 = byteArray2Hex(response.subBytes(1, RN1Len));
            PosLogger.logInfo("===========" + RN1);
            // With RN1Len = 8, RN1 is bytes 1 to 8, POSID's length byte is at 9 and POSID starts
            // at 10.
            int POSIDLen = byteArrayToInt(response.subBytes((RN1Len + 1), 1));
            String POSID = byteArray2Hex(response.subBytes((RN1Len + 2), POSIDLen));
            values.put("RN1", RN1);
            values.put("POSID", POSID);
            qposService.onUpdateMasterKeyResult(true, values);
        } else if (response.result() == 8) {
            qposService.onUpdateMasterKeyResult(false, values);
        } else {
            qposService.onUpdateMasterKeyResult(false, values);
        }
    }

    /**
     * Second step: sends paks with 0x16/0xe1 and, on result 0, reads a length-prefixed RN2 from
     * offset 0. The step value 2 lets the shared onUpdateMasterKeyResult callback tell this reply
     * from steps 1 and 3.
     */
    public void updateMasterKeyStep2(PosChannel pos, String paks, int timeout) {
        PosLogger.logInfo(paks + "--------------------------");
        ApduCommand command = new ApduCommand(0x16, 0xe1, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        PosLogger.logInfo("---------------------" + byteArray2Hex(response.subBytes(0, response.length())));
        PosLogger.logInfo("---------------------uc.result()==" + response.result());
        Hashtable<String, String> values = new Hashtable<String, String>();
        values.put("step", "2");
        if (response.result() == 0) {
            int RN2Len = byteArrayToInt(response.subBytes(0, 1));
            String RN2 = byteArray2Hex(response.subBytes(1, RN2Len));
            values.put("RN2", RN2);
            qposService.onUpdateMasterKeyResult(true, values);
        } else if (response.result() == 8) {
            qposService.onUpdateMasterKeyResult(false, values);
        } else {
            qposService.onUpdateMasterKeyResult(false, values);
        }

    }

    /**
     * Third step: sends paks with 0x16/0xe2 and reports only success or failure, with step 3.
     */
    public void updateMasterKeyStep3(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x16, 0xe2, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> values = new Hashtable<String, String>();
        values.put("step", "3");
        if (response.result() == 0) {
            qposService.onUpdateMasterKeyResult(true, values);
        } else if (response.result() == 8) {
            qposService.onUpdateMasterKeyResult(false, values);
        } else {
            qposService.onUpdateMasterKeyResult(false, values);
        }
    }

    /**
     * Sends paks with 0x11/0x20; result 0 reports the body as hex and any other code reports null.
     */
    public void getPinKeyTdes(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x11, 0x20, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            String result = byteArray2Hex(response.subBytes(0, response.length()));
            qposService.onPinKey_TDES_Result(result);
        } else if (response.result() == 0x08) {
            qposService.onPinKey_TDES_Result(null);
        } else {
            qposService.onPinKey_TDES_Result(null);
        }
    }

    /**
     * Loads the work key with 0x10/0xf0 and, only if that returns 0, the transfer key with
     * 0x10/0xf1, both under the same timeout. UPDATE_SUCCESS is reported only when both succeed.
     * Any non-zero code from either step reports UPDATE_FAIL, and a rejected reply returns
     * quietly.
     */
    public void updateWorkKeyAndTransfer(PosChannel pos, byte[] workKey, byte[] transferKey, int timeout) {
        PosLogger.logDebug("start........workKey........");
        ApduCommand command = new ApduCommand(0x10, 0xf0, timeout, workKey);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            PosLogger.logDebug("success........workKey........");
            PosLogger.logDebug("start........transferKey........");
            command = new ApduCommand(0x10, 0xf1, timeout, transferKey);
            PosResponse response2 = null;
            pos.sendCommand(command);
            response2 = pos.receiveResponse(timeout);
            boolean flag2 = true;
            flag2 = qposService.isValidResponse(response2);
            if (flag2 == false) {
                return;
            }
            if (response2.result() == 0x00) {
                PosLogger.logDebug("success........transferKey........");
                qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (response2.result() == 0x08) {
                qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            } else {
                qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        } else if (response.result() == 0x08) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /**
     * Reads a type from hex characters 6 and 7 of paks, its fourth byte, then sends the whole
     * payload with 0x10/0xe3; for paks starting 00000001 the type is 1. The type is echoed under
     * step. Only for type 1 does a successful reply supply its first 16 bytes as random; other
     * types get an empty random.
     */
    public void updateMasterKeyByType(PosChannel pos, String paks, int timeout) {

        // paks needs at least 8 characters here, or substring throws before anything is sent.
        int type = byteArrayToInt(ByteUtil.paks2Hex(paks.substring(6, 8)));
        PosLogger.logDebug("typetypetypetypetypetypetypetypetyeptyep====" + type);
        ApduCommand command = new ApduCommand(0x10, 0xe3, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> values = new Hashtable<String, String>();
        values.put("step", "" + type);
        if (response.result() == 0) {
            if (type == 1) {
                String random = byteArray2Hex(response.subBytes(0, 16));
                PosLogger.logDebug("randomrandomrandomrandomrandom=======" + random);
                values.put("random", random);
            } else {
                values.put("random", "");
            }
            PosLogger.logDebug("esc.onUpdateMasterKeyResult(true,resultTable);");
            qposService.onUpdateMasterKeyResult(true, values);
        } else if (response.result() == 8) {
            qposService.onUpdateMasterKeyResult(false, values);
        } else {
            qposService.onUpdateMasterKeyResult(false, values);
        }

    }

    /**
     * The vendor string goes through ByteUtil.stringToHex and then ByteUtil.paks2Hex before it is
     * sent with 0x21/0x10. The callback always gets an empty table; only the boolean differs
     * between result 0 and other codes.
     */
    public void setVendorId(PosChannel pos, String hexVenderidStr, int timeout) {
        ApduCommand command = new ApduCommand(0x21, 0x10, timeout, ByteUtil.paks2Hex(ByteUtil.stringToHex(hexVenderidStr)));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        PosLogger.logDebug("doSetVenderId: " + byteArray2Hex(response.getAllBytes()));
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        if (response.result() == 0x00) {
            qposService.onSetVendorIDResult(true, values);
        } else if (response.result() == 0x08) {
            qposService.onSetVendorIDResult(false, values);
        } else {
            qposService.onSetVendorIDResult(false, values);
        }
    }

    /**
     * Same conversion as setVendorId, sent with 0x21/0x00; result 0 reports true and any other
     * code false, each with an empty table.
     */
    public void setParams(PosChannel pos, String hexparams, int timeout) {
        ApduCommand command = new ApduCommand(0x21, 0x00, timeout, ByteUtil.paks2Hex(ByteUtil.stringToHex(hexparams)));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        if (response.result() == 0) {
            qposService.onSetParamsResult(true, values);
        } else if (response.result() == 8) {
            qposService.onSetParamsResult(false, values);
        } else {
            qposService.onSetParamsResult(false, values);
        }
    }

    /**
     * Like setParams but with 0x21/0x40, the command setTerminalAndMerchant uses for the terminal
     * ID; both report through onSetParamsResult.
     */
    public void setParamsExtra(PosChannel pos, String hexparams, int timeout) {
        ApduCommand command = new ApduCommand(0x21, 0x40, timeout, ByteUtil.paks2Hex(ByteUtil.stringToHex(hexparams)));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        if (response.result() == 0) {
            qposService.onSetParamsResult(true, values);
        } else if (response.result() == 8) {
            qposService.onSetParamsResult(false, values);
        } else {
            qposService.onSetParamsResult(false, values);
        }
    }

    /**
     * Sends the key list with 0x16/0xf0 and, on result 0, turns the whole body into a String in
     * the platform default charset. Other codes report false with the amount 00.
     */
    public void getInputAmount(PosChannel pos, String hexKeys, int timeout) {
        ApduCommand command = new ApduCommand(0x16, 0xf0, timeout, ByteUtil.paks2Hex(hexKeys));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            String amount = new String(response.subBytes(0, response.length()));
            qposService.onGetInputAmountResult(true, amount);
        } else if (response.result() == 0x08) {
            qposService.onGetInputAmountResult(false, "00");
        } else {
            qposService.onGetInputAmountResult(false, "00");
        }
    }

    /**
     * Sends paks through ByteUtil.paks2Hex alone with 0x22/0x00, whereas setParams applies
     * ByteUtil.stringToHex first.
     */
    public void setParamsByMode(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x22, 0x00, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        if (response.result() == 0) {
            qposService.onSetParamsResult(true, values);
        } else if (response.result() == 8) {
            qposService.onSetParamsResult(false, values);
        } else {
            qposService.onSetParamsResult(false, values);
        }
    }

    /**
     * Sends two commands in order: the terminal ID with 0x21/0x40, then the merchant ID with
     * 0x21/0x00 only if the first returned 0. Both strings go through ByteUtil.paks2Hex alone.
     * onSetParamsResult(true) needs both commands to return 0.
     */
    public void setTerminalAndMerchant(PosChannel pos, String terminalIDHex, String merchantIDHex, int timeout) {

        ApduCommand command = new ApduCommand(0x21, 0x40, timeout, ByteUtil.paks2Hex(terminalIDHex));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        if (response.result() == 0) {
            command = new ApduCommand(0x21, 0x00, timeout, ByteUtil.paks2Hex(merchantIDHex));
            PosResponse response2 = null;
            pos.sendCommand(command);
            response2 = pos.receiveResponse(timeout);
            boolean flag2 = true;
            flag2 = qposService.isValidResponse(response2);
            if (flag2 == false) {
                return;
            }
            if (response2.result() == 0) {
                qposService.onSetParamsResult(true, values);
            } else if (response.result() == 8) {
                qposService.onSetParamsResult(false, values);
            } else {
                qposService.onSetParamsResult(false, values);
            }
        } else if (response.result() == 8) {
            qposService.onSetParamsResult(false, values);
        } else {
            qposService.onSetParamsResult(false, values);
        }
    }

    /**
     * Reads a swipe with 0x10/0x30 and no payload. On result 0 the body is a type byte and three
     * fields, each a length byte then that many bytes in the platform default charset, reported as
     * encTrack1 to encTrack3 under DoTradeResult.MCR. Example: 02 03 41 42 43 00 01 44 gives type
     * 2 and tracks ABC, empty and D. Other codes report BAD_SWIPE with an empty table.
     */
    public void readMagneticTrack(PosChannel pos, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0x30, timeout);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        if (response.result() == 0) {
            int index = 0;
            int type = byteArrayToInt(response.subBytes(index++, 1));
            int len1 = byteArrayToInt(response.subBytes(index++, 1));
            String data1 = new String(response.subBytes(index, len1));
            index += len1;

            int len2 = byteArrayToInt(response.subBytes(index++, 1));
            String data2 = new String(response.subBytes(index, len2));
            index += len2;

            int len3 = byteArrayToInt(response.subBytes(index++, 1));
            String data3 = new String(response.subBytes(index, len3));

            decodeData.put("formatID", "FF");
            decodeData.put("type", type + "");
            decodeData.put("formatID", "FF");
            decodeData.put("encTrack1", data1);
            decodeData.put("encTrack2", data2);
            decodeData.put("encTrack3", data3);
            qposService.onDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);

        } else if (response.result() == 0x08) {
            qposService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);
        } else {
            qposService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);
        }
    }

    /**
     * Computes a MAC over the data in 320-byte chunks with 0x11/0x13, feeding each chunk's 8-byte
     * intermediate result into the next request. Each payload is 0000, a keyType byte, a keyIndex
     * byte, a last-chunk flag, a length from Integer2HexByteArr, the previous result and the
     * chunk. A rejected reply ends the run quietly; a non-zero code reports null.
     */
    public void calculateCbcMac(PosChannel pos, int keyType, int keyIndex, int desMode, String mac32, int timeout) {
        int sl = 320;
        byte[] byteMac = ByteUtil.paks2Hex(mac32);
        int fl = byteMac.length;
        int seek = 0;
        String slastresult = "";
        // Chains intermediate MAC results through 320-byte packets until the last one
        while (fl - seek > sl) {
            byte[] byteMacPack = new byte[sl];
            System.arraycopy(byteMac, seek, byteMacPack, 0, sl);
            String paks = "0000";
            paks += byteArray2Hex(new byte[]{(byte) keyType});
            paks += byteArray2Hex(new byte[]{(byte) keyIndex});
            paks += byteArray2Hex(new byte[]{(byte) 0x00});
            // The length also counts the prepended result bytes, half the hex length of
            // slastresult, which is 0 on the first chunk.
            paks += byteArray2Hex(Integer2HexByteArr(sl + slastresult.length() / 2)) + slastresult + byteArray2Hex(byteMacPack);
            ApduCommand command = new ApduCommand(0x11, 0x13, timeout, ByteUtil.paks2Hex(paks));
            PosResponse response = null;
            pos.sendCommand(command);
            response = pos.receiveResponse(timeout);
            PosLogger.logDebug("---------send:" + paks + "-----------------------------------");
            boolean flag = true;
            flag = qposService.isValidResponse(response);
            if (flag == false) {
                return;
            }
            if (response.result() == 0x00) {
                // Only the first 8 bytes are kept to chain into the next chunk.
                slastresult = byteArray2Hex(response.subBytes(0, 8));
                seek += sl;
                PosLogger.logDebug(seek - 64 + "~" + (seek - 64 + 63) + "-------------result:====" + slastresult);
            } else if (response.result() == 0x08) {
                qposService.onCbcMacResult(null);
                PosLogger.logErrorMessage(seek + "-------------indexindexindexindex=================================");
                return;
            } else {
                qposService.onCbcMacResult(null);
                PosLogger.logErrorMessage(seek + "-------------indexindexindexindex=================================");
                return;
            }
        }

        // Leftover bytes, from 0 to 320; empty input sends a final chunk with no data.
        byte[] byteMacPack = new byte[fl - seek];
        System.arraycopy(byteMac, seek, byteMacPack, 0, fl - seek);
        String paks = "0000";
        paks += byteArray2Hex(new byte[]{(byte) keyType});
        paks += byteArray2Hex(new byte[]{(byte) keyIndex});
        // 01 marks the final chunk; its reply is reported in full, not cut to 8 bytes.
        paks += byteArray2Hex(new byte[]{(byte) 0x01});
        paks += byteArray2Hex(Integer2HexByteArr((fl - seek + slastresult.length() / 2))) + slastresult + byteArray2Hex(byteMacPack);
        ApduCommand command = new ApduCommand(0x11, 0x13, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        PosLogger.logDebug("---------send:" + paks + "-----------------------------------");
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0) {
            slastresult = byteArray2Hex(response.subBytes(0, response.length()));
            PosLogger.logDebug(seek + "~" + (seek + fl - seek - 1) + "------result:====" + slastresult);
            qposService.onCbcMacResult(slastresult);
        } else if (response.result() == 0x08) {
            qposService.onCbcMacResult(null);
        } else {
            qposService.onCbcMacResult(null);
        }
    }

    /**
     * Sends paks with 0x17/0x40; result 0 reports the whole body as hex, and other codes report
     * false with an empty string.
     */
    public void readBusinessCard(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x17, 0x40, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        String result = "";
        if (response.result() == 0) {
            result = byteArray2Hex(response.subBytes(0, response.length()));
            qposService.onReadBusinessCardResult(true, result);
        } else if (response.result() == 8) {
            qposService.onReadBusinessCardResult(false, result);
        } else {
            qposService.onReadBusinessCardResult(false, result);
        }
    }

    /**
     * Gas-card read with 0x17/0x65, reported like readBusinessCard.
     */
    public void readGasCard(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x17, 0x65, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        String result = "";
        if (response.result() == 0) {
            result = byteArray2Hex(response.subBytes(0, response.length()));
            qposService.onReadGasCardResult(true, result);
        } else {
            qposService.onReadGasCardResult(false, result);
        }

    }

    /**
     * Gas-card write with 0x17/0x66; only result 0 reports true.
     */
    public void writeGasCard(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x17, 0x66, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }

        if (response.result() == 0) {
            qposService.onWriteGasCardResult(true);
        } else {
            qposService.onWriteGasCardResult(false);
        }

    }

    /**
     * Write with 0x17/0x50; any non-zero code reports false.
     */
    public void writeBusinessCard(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x17, 0x50, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0) {
            qposService.onWriteBusinessCardResult(true);
        } else if (response.result() == 8) {
            qposService.onWriteBusinessCardResult(false);
        } else {
            qposService.onWriteBusinessCardResult(false);
        }
    }

    /**
     * On result 0 the first body byte decides: hex 0E reports true and anything else false.
     * Non-zero codes also report false.
     */
    public void confirmAmount(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x17, 0x30, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0) {
            String result = byteArray2Hex(response.subBytes(0, 1));
            if (result.equals("0E")) {
                qposService.onConfirmAmountResult(true);
                return;
            } else {
                qposService.onConfirmAmountResult(false);
            }

        } else if (response.result() == 8) {
            qposService.onConfirmAmountResult(false);
        } else {
            qposService.onConfirmAmountResult(false);
        }
    }

    /**
     * Requests PIN entry with 0x10/0x71. On result 0 the body from offset 2 holds a two-byte total
     * length, then a length byte and the KSN, then a length byte and the PIN block, both reported
     * as hex. Example: from offset 4, 0A and 10 KSN bytes, then 08 and 8 block bytes. Other codes
     * report null.
     */
    public void getPin(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0x71, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (response.result() == 0) {
            int index = 2;
            int pinBlockLen = byteArrayToInt(response.subBytes(index, 2));
            index += 2;

            int pinKsnLen = response.getByte(index++);
            String pinKsn = byteArray2Hex(response.subBytes(index, pinKsnLen));
            index += pinKsnLen;

            int pinBlockBodyLen = response.getByte(index++);
            String pinBlockBody = byteArray2Hex(response.subBytes(index, pinBlockBodyLen));
            index += pinBlockBodyLen;

            hashtable.put("pinKsn", pinKsn);
            hashtable.put("pinBlock", pinBlockBody);

            qposService.onReturnGetPinResult(hashtable);

        } else if (response.result() == 8) {
            qposService.onReturnGetPinResult(null);
        } else {
            qposService.onReturnGetPinResult(null);
        }
    }

    /**
     * Shows custom input with 0x10/0xC0. On result 0, a length byte at offset 2 gives the size of
     * the entered data that follows, reported as hex along with qposService.initiator. Other codes
     * report false and null.
     */
    public void doInputCustomStr(PosChannel pos, String paks, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xC0, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        PosLogger.logInfo("finished the custom display");

        if (response.result() == 0) {
            int index = 2;

            int pinBlockBodyLen = response.getByte(index++);
            String pinBlockBody = byteArray2Hex(response.subBytes(index, pinBlockBodyLen));
            index += pinBlockBodyLen;

            qposService.onReturnDoInputCustomStr(true, pinBlockBody, qposService.initiator);
        } else {
            qposService.onReturnDoInputCustomStr(false, null, qposService.initiator);
        }

    }

    /**
     * Sends the AES string with 0x10/0xf4. Result 0 reports success, and 2 and 3 report their
     * fixed messages. Any other code returns with no callback.
     */
    public void setAes(PosChannel pos, String AESStr, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xf4, timeout, ByteUtil.paks2Hex(AESStr));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }

        if (response.result() == 0) {
            qposService.onReturnSetAESResult(true, null);
        } else if (response.result() == 2) {
            qposService.onReturnSetAESResult(false, "The AES Ciphertext length is wrong,should be 32 bytes");
        } else if (response.result() == 3) {
            qposService.onReturnSetAESResult(false, "The CRC is wrong");
        }
    }

    /**
     * Uses the same 0x10/0xf4 command as setAes but reports the body from offset 1, length minus
     * one bytes, as hex. It is cut before the result check, and only result 0 forwards it.
     */
    public void getAesTransmissionKey(PosChannel pos, String AESStr, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xf4, timeout, ByteUtil.paks2Hex(AESStr));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        String resultStr = byteArray2Hex(response.subBytes(1, response.length() - 1));

        if (response.result() == 0) {
            qposService.onReturnAESTransmissonKeyResult(true, resultStr);
        } else {
            qposService.onReturnAESTransmissonKeyResult(false, null);
        }

    }

    /**
     * Frames the block as a keyType byte, a two-byte length and the ASCII bytes of paks, then
     * sends it with 0x10/0xf5. Example: an 80-character block has length 50 in hex, padded to
     * 0050, so bytes 00 50 follow the key type.
     */
    public void updateKeyByTr31(PosChannel pos, String paks, int timeout, int keyType) {
        byte[] tr31Arr = paks.getBytes(Charset.forName("US-ASCII"));
        byte[] bTr31 = new byte[tr31Arr.length + 3];
        int seek = 0;
        bTr31[seek++] = (byte) keyType;
        String len = Integer.toHexString(tr31Arr.length);
        // The array holds exactly two length bytes, so the padded hex text must come out as four
        // digits.
        int tempLen = (4 - len.length());
        for (int i = 0; i < tempLen; i++) {
            len = "0".concat(len);
        }
        byte[] tempByte = ByteUtil.paks2Hex(len);
        System.arraycopy(tempByte, 0, bTr31, seek, tempByte.length);
        seek += 2;
        System.arraycopy(tr31Arr, 0, bTr31, seek, tr31Arr.length);
        seek += tr31Arr.length;

        ApduCommand command = new ApduCommand(0x10, 0xf5, timeout, bTr31);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0) {
            qposService.onReturnupdateKeyByTR_31Result(true);
        } else {
            qposService.onReturnupdateKeyByTR_31Result(false);
        }

    }

    /**
     * Requests a transport key with 0x10/0xff and the fixed payload 00000010. On result 0 the body
     * from offset 1 holds a two-byte length and the key, then a one-byte length and a check value
     * cut to its first 6 hex digits. Other codes send the same callback an empty table.
     */
    public void generateTransportKey(PosChannel pos, int timeout) {
        ApduCommand command = new ApduCommand(0x10, 0xff, timeout, ByteUtil.paks2Hex("00000010"));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (response.result() == 0) {
            int index = 1;
            int encryptedStrLen = byteArrayToInt(response.subBytes(index, 2));
            index += 2;
            String transportKey = byteArray2Hex(response.subBytes(index, encryptedStrLen));
            index += encryptedStrLen;
            int checkValueLen = response.getByte(index++);
            // substring(0, 6) needs a check value of at least 3 bytes.
            String checkvalue = byteArray2Hex(response.subBytes(index, checkValueLen)).substring(0, 6);
            hashtable.put("transportKey", transportKey);
            hashtable.put("checkValue", checkvalue);
            qposService.onRequestGenerateTransportKey(hashtable);
        } else {
            qposService.onRequestGenerateTransportKey(hashtable);
        }
    }

    /**
     * Prefixes the work-key data with 010000010000 and sends it with 0x10/0xff, the command
     * updateIpekKeysPacked and generateTransportKey also use with different leading payload.
     * Result 0 reports UPDATE_SUCCESS and any other code reports UPDATE_FAIL.
     */
    protected void updateWorkKeyPlain(PosChannel pos, String updateWorkKeyStr, int timeout) {
        String paks = "010000010000" + updateWorkKeyStr;
        ApduCommand command = new ApduCommand(0x10, 0xff, timeout, ByteUtil.paks2Hex(paks));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean flag = true;
        flag = qposService.isValidResponse(response);
        if (flag == false) {
            return;
        }
        if (response.result() == 0x00) {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else {
            qposService.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }
}
