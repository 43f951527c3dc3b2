/*
 * Sends commands to a payment device over an ApduChannel and turns each reply into a callback on
 * the QPOSService passed to the constructor. Each handler builds an ApduCommand from a command and
 * subcommand pair plus the caller's payload, sends it, and blocks on receiveCommandWaitResult2. It
 * then passes the reply to posService.checkResponse before reading its flags; when that check
 * fails, the handler returns without making a result callback of its own. Flag value 0 leads to
 * parsing length-prefixed fields from the reply body, while other values mostly lead to a failure
 * callback. The uploads split data into 128-byte packets, and the CBC-MAC sender feeds each
 * chunk's partial MAC into the next chunk.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.QPOSService.UpdateInformationResult;

import java.util.HashMap;
import java.util.Hashtable;

public class QposResponseHandler {

    /**
     * The only state the handler holds. Every result, error and response check in this class goes
     * through it, and it is set once by the constructor.
     */
    private QPOSService posService;

    protected QposResponseHandler(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * The whole reply body, as hex, becomes the MAC result. The flags are not inspected after
     * checkResponse, so any reply it accepts is reported as a MAC.
     */
    protected void handleCalculateMac(ApduChannel channel, byte[] param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x11, 0x10, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        
        String result = HexUtil.bytesToHex(response.copyRange(0, response.length()));
        posService.onRequestCalculateMac(result);

    }

    /**
     * Same flow as handleCalculateMac, but with subcommand 0x12 instead of 0x10.
     */
    protected void  handleCalculateMacAlt(ApduChannel channel, byte[] param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x11, 0x12, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        String result = HexUtil.bytesToHex(response.copyRange(0, response.length()));
        posService.onRequestCalculateMac(result);
    }

    /**
     * Sends the same 0x11/0x10 command as handleCalculateMac, but reports through the caller's
     * table instead of a callback. It returns that same table: "code" is false when
     * checkResponseIntoTable rejects the reply, and otherwise "code" is true and "content" holds
     * the reply as hex. resultTable must not be null, because it is written on both paths.
     */
    protected Hashtable handleCodeContent(ApduChannel channel, byte[] param, int moduleId, Hashtable resultTable) {
        ApduCommand uc = new ApduCommand(0x11, 0x10, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponseIntoTable(response, resultTable)){
            resultTable.put("code",false);
            return resultTable;
        }
        String result = HexUtil.bytesToHex(response.copyRange(0, response.length()));
        resultTable.put("code",true);
        resultTable.put("content",result);

     return resultTable;
    }
    /**
     * Table-returning variant that uses subcommand 0x12, matching handleCalculateMacAlt.
     */
    protected Hashtable handleCodeContentAlt(ApduChannel channel, byte[] param, int moduleId, Hashtable resultTable) {
        ApduCommand uc = new ApduCommand(0x11, 0x12, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponseIntoTable(response, resultTable)){
            resultTable.put("code",false);
            return resultTable;
        }
        String result = HexUtil.bytesToHex(response.copyRange(0, response.length()));
        resultTable.put("code",true);
        resultTable.put("content",result);

     return resultTable;
    }
    /**
     * Third MAC variant with subcommand 0x11. It reports through the same onRequestCalculateMac
     * callback as the other two.
     */
    protected void handleCalculateMacThird(ApduChannel channel, byte[] param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x11, 0x11, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        String result = HexUtil.bytesToHex(response.copyRange(0, response.length()));
        posService.onRequestCalculateMac(result);

    }
    /**
     * Only flag values 0 and 8 lead to a callback. Any other accepted flag value returns without
     * reporting a result.
     */
    protected void handleUpdateWorkKeyResult(ApduChannel channel, byte[] param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x10, 0xF0, moduleId, param);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        if (response.getFlags() == 0) {
            PosLog.logDebug("work++++++++++++++++++++++UPDATE_SUCCESS");
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
        } else if(response.getFlags() == 8){
            PosLog.logDebug("work++++++++++++++++++++++UPDATE_FAIL");
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
        }

    }
    /**
     * Uploads tmp to the device in 128-byte packets, then sends one closing request and maps its
     * flags to an update result.
     */
    protected void sendUpdateWorkKeyPackets(ApduChannel channel, byte[] tmp) {

        int len = tmp.length;
        byte[] bb = tmp;
        int index = 0;
        // Each data packet uses 10 as both the command's third argument and the wait value. The
        // closing request uses 180 instead.
        int time2Out = 10;
        int countSize = tmp.length;
        // 2 bytes of packet index followed by 128 bytes of data
        byte[] buffer = new byte[130];
        PosLog.logDebug("len = " + len);
        // Input must be a multiple of 256 bytes, which also makes it an exact multiple of the
        // 128-byte packet size. The copy loop below therefore never reads past tmp. Empty input
        // passes this check: no data packets go out, but the closing request is still sent.
        if (len % 256 != 0) {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        while (len > 0) {
            // index is the byte offset of this packet's first data byte, so index / 16 gives 0, 8,
            // 16, 24 for a 512-byte input's four packets.
            int getIndex = index / 16;
            // When HexUtil.intToHexBytes1 yields two or more bytes, its first two fill the header.
            // Otherwise the high header byte is set to zero and its single byte goes in the low
            // position.
            if (HexUtil.intToHexBytes1(getIndex).length > 1) {
                buffer[0] = HexUtil.intToHexBytes1(getIndex)[0];
                buffer[1] = HexUtil.intToHexBytes1(getIndex)[1];
            } else {
                buffer[0] = 0;
                buffer[1] = HexUtil.intToHexBytes1(getIndex)[0];
            }
            // Copies exactly 128 bytes and advances both index and len. The loop condition thus
            // ends once all of tmp has been sent.
            for (int i = 0; i < 128; i++) {
                buffer[i + 2] = bb[index];
                index++;
                len--;
            }
            ApduCommand uc = new ApduCommand(0x40, (byte) 0x00, time2Out, buffer);
            channel.sendCommand(uc);
            ApduResponse response = channel.receiveCommandWaitResult2(time2Out);
            // A rejected packet stops the upload, and the closing request is not sent.
            if(!posService.checkResponse(response))return;
            PosLog.logDebug("countSize = " + countSize);
            PosLog.logDebug("index = " + index);
        }
        ApduCommand requestCommand = new ApduCommand(0x40, (byte) 0x10, 180);
        channel.sendCommand(requestCommand);
        ApduResponse result = channel.receiveCommandWaitResult2(180);
        if(!posService.checkResponse(result))return;
        PosLog.logDebug("=======uc.result()=" + result.getFlags());
        // Flag values 0, 1, 3 and 4 each map to a result. Any other value returns without a
        // callback.
        if (result.getFlags() == 0) {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
        } else if (result.getFlags() == 1) {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
        } else if (result.getFlags() == 3) {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (result.getFlags() == 4) {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
    }

    /**
     * The payload arrives as hex and is converted to bytes before sending. On success the reply is
     * parsed as two length-prefixed fields that start at byte 2.
     */
    protected void handleRsaPublicKeyDownload(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(22, 208, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        if (response.getFlags() == 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            // randomKeyLen is the raw two length bytes as hex, not a decimal number. The same two
            // bytes, read through HexUtil.bytesToInt, give the key length N used for all later
            // offsets.
            String randomLen = HexUtil.bytesToHex(response.copyRange(2, 2));
            String randomKey = HexUtil.bytesToHex(response.copyRange(4, HexUtil.bytesToInt(response.copyRange(2, 2))));
            map.put("randomKeyLen", randomLen);
            map.put("randomKey", randomKey);
            // The check value's length is the single byte right after the key, and its data
            // follows that byte. If N is 16, the key occupies bytes 4 to 19, its length byte is
            // byte 20, and the check value starts at byte 21.
            String randomCheckLen = HexUtil.bytesToHex(response.copyRange(4 + HexUtil.bytesToInt(response.copyRange(2, 2)), 1));
            String randomCheckKey = HexUtil.bytesToHex(response.copyRange(5 + HexUtil.bytesToInt(response.copyRange(2, 2)), HexUtil.bytesToInt(response.copyRange(4 + HexUtil.bytesToInt(response.copyRange(2, 2)), 1))));
            map.put("randomKeyCheckValueLen", randomCheckLen);
            map.put("randomKeyCheckValue", randomCheckKey);
            posService.onReturnDownloadRsaPublicKey(map);
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onReturnDownloadRsaPublicKey(null);
        } else {
            posService.onReturnDownloadRsaPublicKey(null);
        }
    }
    /**
     * Flag value 0 reports true and flag value 8 reports false. Any other accepted flag value
     * makes no callback.
     */
    protected void handleSetMasterKey(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(16, 226, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        if (response.getFlags() == 0) {
            posService.onReturnSetMasterKeyResult(true);
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onReturnSetMasterKeyResult(false);
        }
    }
    /**
     * Same packet framing as sendUpdateWorkKeyPackets, but it only needs a multiple of 128 bytes.
     * It sends no closing request and reports through its return value instead of a result
     * callback. It returns false on bad length or the first rejected packet, and true after every
     * packet is accepted; empty input returns true without sending anything.
     */
    protected boolean sendKeyPacketsChecked(ApduChannel channel, byte[] tmp) {

        int len = tmp.length;
        byte[] bb = tmp;
        int index = 0;
        int time2Out = 10;
        int countSize = tmp.length;
        // 2 bytes of packet index followed by 128 bytes of data
        byte[] buffer = new byte[130];
        PosLog.logDebug("len = " + len);

        if (len % 128 != 0) {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
        while (len > 0) {
            int getIndex = index / 16;
            if (HexUtil.intToHexBytes1(getIndex).length > 1) {
                buffer[0] = HexUtil.intToHexBytes1(getIndex)[0];
                buffer[1] = HexUtil.intToHexBytes1(getIndex)[1];
            } else {
                buffer[0] = 0;
                buffer[1] = HexUtil.intToHexBytes1(getIndex)[0];
            }
            for (int i = 0; i < 128; i++) {
                buffer[i + 2] = bb[index];
                index++;
                len--;
            }
            ApduCommand uc = new ApduCommand(0x40, (byte) 0x00, 30, buffer);
            channel.sendCommand(uc);
            ApduResponse response = channel.receiveCommandWaitResult2(time2Out);
            // Stops at the first packet that checkResponse rejects, so packets after it are never
            // sent.
            boolean flag = posService.checkResponse(response);
            if(!flag)return flag;
            PosLog.logDebug("countSize ======= " + countSize);
            PosLog.logDebug("index ======= " + index);
        }
        return true;
    }
    /**
     * First pushes a fixed block through sendKeyPacketsChecked, and only if every packet is
     * accepted sends param with command 0x40/0x11. The block has to stay a multiple of 128 bytes,
     * or sendKeyPacketsChecked rejects it and this method reports UPDATE_FAIL.
     */
    protected boolean sendUpdateWorkKeyCommand(ApduChannel channel, String param, int moduleId) {
        boolean flag = sendKeyPacketsChecked(channel,HexUtil.hexToBytes("FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
        if (!flag){
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
            return false;
        }
        ApduCommand uc = new ApduCommand(0x40, 0x11, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        // Returns false only when sending the packets or this check fails. Once the reply is
        // accepted it returns true whatever the flags say. Flag values outside 0, 1, 3 and 4
        // produce no callback.
        if(!posService.checkResponse(response))return false;
        PosLog.logDebug("=======uc.result()=" + response.getFlags());
        if(response.getFlags() == 0){
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
        }else if(response.getFlags() == 1) {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
        } else if(response.getFlags()==3){
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        }else if(response.getFlags() == 4){
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
        return true;

    }
    /**
     * param is not sent; the command carries no payload.
     */
    public void handleGetPosComm(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x11, 0x50, moduleId);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;

        if(response.getFlags() == 0){
            // Reply layout: type at byte 2, then a length byte L at byte 3 followed by L text
            // bytes. Next comes an extension length byte at 4 + L, with its data after it. With L
            // = 5, the text is bytes 4 to 8, the extension length is byte 9, and the extension
            // data starts at byte 10.
            int type = HexUtil.bytesToInt(response.copyRange(2, 1));
            int length = HexUtil.bytesToInt(response.copyRange(3, 1));
            // new String without a charset decodes these bytes with the platform default charset.
            String charset = new String(response.copyRange(4, length));
            String extend = HexUtil.bytesToHex(response.copyRange(4 + length + 1, HexUtil.bytesToInt(response.copyRange(4 + length, 1))));
            posService.onGetPosComm(type, charset, extend);

        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            // On failure the type is -1 and both strings are null, whatever the non-zero flag.
            posService.onGetPosComm(-1, null, null);
        }else{
            posService.onGetPosComm(-1, null, null);
        }

    }
    /**
     * Starts the three-step master key exchange; param is not sent. The table always carries
     * "step" = "1", and on failure it holds nothing else.
     */
    public void handleUpdateMasterKeyStep1(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x16, 0xE0, moduleId);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("step", "1");
        if(response.getFlags() == 0){
            // Byte 0 gives the RN1 length n, and RN1 fills bytes 1 to n. Byte n + 1 gives the
            // POSID length, and POSID starts at n + 2. For n = 8, the POSID length is byte 9 and
            // POSID starts at byte 10.
            int len = HexUtil.bytesToInt(response.copyRange(0, 1));
            String rn1 = HexUtil.bytesToHex(response.copyRange(1, len));
            PosLog.logInfo("===========" + rn1);
            String posid = HexUtil.bytesToHex(response.copyRange(len + 2, HexUtil.bytesToInt(response.copyRange(len + 1, 1))));
            hashtable.put("RN1", rn1);
            hashtable.put("POSID", posid);
            posService.onUpdateMasterKeyResult(true, hashtable);
        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onUpdateMasterKeyResult(false,hashtable);
        }else{
            posService.onUpdateMasterKeyResult(false,hashtable);
        }
    }

    /**
     * Second step of the exchange. It sends the caller's hex param, and on success parses a
     * one-byte-length-prefixed value into "RN2".
     */
    public void handleUpdateMasterKeyStep2(ApduChannel channel, String param, int moduleId) {
        PosLog.logInfo(param + "--------------------------");
        ApduCommand uc = new ApduCommand(22, 225, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
       if(!posService.checkResponse(response))return;
        PosLog.logInfo("---------------------" + HexUtil.bytesToHex(response.copyRange(0, response.length())));
        PosLog.logInfo("---------------------uc.result()==" + response.getFlags());
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("step", "2");
        if(response.getFlags() == 0){
            // Byte 0 is the length and the value starts at byte 1. It is stored under "RN2" even
            // though the local variable has another name.
            String cmdKcv = HexUtil.bytesToHex(response.copyRange(1, HexUtil.bytesToInt(response.copyRange(0, 1))));
            hashtable.put("RN2", cmdKcv);
            posService.onUpdateMasterKeyResult(true, hashtable);
        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onUpdateMasterKeyResult(false,hashtable);
        }else{
            posService.onUpdateMasterKeyResult(false,hashtable);
        }
    }

    /**
     * Third step. Nothing is parsed from the reply, and success or failure is reported with only
     * "step" = "3" in the table.
     */
    public void handleUpdateMasterKeyStep3(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(22, 226, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("step", "3");
        if(response.getFlags() == 0){
            posService.onUpdateMasterKeyResult(true, hashtable);
        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onUpdateMasterKeyResult(false,hashtable);
        }else{
            posService.onUpdateMasterKeyResult(false,hashtable);
        }
    }

    /**
     * On success the whole reply body, as hex, is passed on. Any non-zero flag passes null.
     */
    public void handlePinKeyTdes(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x11, 0x20, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;

        if(response.getFlags() == 0){
            String pinKey = HexUtil.bytesToHex(response.copyRange(0, response.length()));
            posService.onPinKey_TDES_Result(pinKey);
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onPinKey_TDES_Result(null);
        } else {
            posService.onPinKey_TDES_Result(null);
        }
    }

    /**
     * Sends two commands in order: param1 with 0x10/0xF0, then param2 with 0x10/0xF1. The second
     * is sent only if the first returns flag 0. Exactly one update result is reported unless
     * checkResponse rejects a reply, in which case nothing is reported.
     */
    public void handleWorkKey(ApduChannel channel, byte[] param1, byte[] param2, int moduleId) {
        PosLog.logDebug("start........workKey........");
        ApduCommand uc = new ApduCommand(0x10, 0xF0, moduleId, param1);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        if(response.getFlags() == 0){
            PosLog.logDebug("success........workKey........");
            PosLog.logDebug("start........transferKey........");
            uc = new ApduCommand(0x10, 0xF1, moduleId, param2);
            channel.sendCommand(uc);
            ApduResponse response2 = channel.receiveCommandWaitResult2(moduleId);
            if(!posService.checkResponse(response2))return;
            if (response2.getFlags() == 0) {
                PosLog.logDebug("success........transferKey........");
                posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
            } else if(response2.getFlags() == (byte) (0x08 & 0xff)){
                posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
            } else {
                posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
            }
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
        } else {
            posService.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
        }
    }

    public void handleRandomResult(ApduChannel channel, String param, int moduleId) {
        // The step type is the fourth byte of param, taken from hex characters 6 to 7. param must
        // hold at least 8 hex characters, or substring throws StringIndexOutOfBoundsException
        // before anything is sent. For a param starting "00000001", type is 1.
        int type = HexUtil.bytesToInt(HexUtil.hexToBytes(param.substring(6, 8)));
        PosLog.logDebug("typetypetypetypetypetypetypetypetyeptyep====" + type);

        ApduCommand uc = new ApduCommand(0x10, 0xE3, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        // "step" holds the type as a decimal string, so type 1 gives "1".
        hashtable.put("step", type + "");
        if(response.getFlags() == 0){
            // Only type 1 reads a random value, which is the first 16 reply bytes. Every other
            // type gets an empty string.
            if (type == 1) {
                String random = HexUtil.bytesToHex(response.copyRange(0, 16));
                PosLog.logDebug("randomrandomrandomrandomrandom=======" + random);
                hashtable.put("random", random);
            } else {
                hashtable.put("random", "");
            }
            PosLog.logDebug("esc.onUpdateMasterKeyResult(true,resultTable);");
            posService.onUpdateMasterKeyResult(true, hashtable);

        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onUpdateMasterKeyResult(false, hashtable);
        }else{
            posService.onUpdateMasterKeyResult(false, hashtable);
        }
    }

    /**
     * Sends param with 0x21/0x00. The result table is always empty, so callers learn the outcome
     * only from the boolean.
     */
    public void handleSetParams(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x21, 0x00, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;

        Hashtable resultTable = new Hashtable();
        if(response.getFlags() == 0){
            posService.onSetParamsResult(true, resultTable);
        }else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onSetParamsResult(false, resultTable);;
        }else {
            posService.onSetParamsResult(false, resultTable);
        }
    }

    /**
     * Same as handleSetParams, but with subcommand 0x40.
     */
    public void handleSetParamsWithFlag(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x21, 0x40, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;

        Hashtable resultTable = new Hashtable();
        if(response.getFlags()==0){
            posService.onSetParamsResult(true, resultTable);
        }else if(response.getFlags() == 8){
            posService.onSetParamsResult(false, resultTable);;
        }else{
            posService.onSetParamsResult(false, resultTable);
        }
    }

    /**
     * On success the whole reply body is decoded as text with the platform default charset. Any
     * non-zero flag reports false with the amount "00".
     */
    public void handleInputAmount(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(22, 240, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        if(response.getFlags() == 0){
            String amount = new String(response.copyRange(0, response.length()));
            posService.onGetInputAmountResult(true, amount);
        }else if(response.getFlags()==8){
            posService.onGetInputAmountResult(false, "00");
        }else{
            posService.onGetInputAmountResult(false, "00");
        }
    }

    /**
     * Same flow as handleSetParams, but with command 0x22.
     */
    public void handleSetParamsV2(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x22, 0x00, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;

        Hashtable resultTable = new Hashtable();
        if(response.getFlags() ==0){
            posService.onSetParamsResult(true, resultTable);
        }else if(response.getFlags() == 8){
            posService.onSetParamsResult(false, resultTable);
        }else{
            posService.onSetParamsResult(false, resultTable);
        }
    }

    /**
     * Sends param1 with 0x21/0x40, then param2 with 0x21/0x00, the same pair
     * handleSetParamsWithFlag and handleSetParams send separately. The second command is sent only
     * when the first returns flag 0. Exactly one onSetParamsResult is reported unless
     * checkResponse rejects a reply.
     */
    public void handleSetParamsChain(ApduChannel channel, String param1, String param2, int moduleId) {
        ApduCommand  uc = new ApduCommand(0x21, 0x40, moduleId, HexUtil.hexToBytes(param1));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;

        Hashtable resultTable = new Hashtable();
        if (response.getFlags() == 0) {
            ApduCommand  uc2 = new ApduCommand(0x21, 0x00, moduleId, HexUtil.hexToBytes(param2));
            channel.sendCommand(uc2);
            ApduResponse response2 = channel.receiveCommandWaitResult2(moduleId);
            if(!posService.checkResponse(response2))return;

            if (response2.getFlags() == 0) {
                posService.onSetParamsResult(true, resultTable);
            } else if(response.getFlags() == 8){
                posService.onSetParamsResult(false, resultTable);
            }else{
                posService.onSetParamsResult(false, resultTable);
            }
        }else if(response.getFlags() == 8){
            posService.onSetParamsResult(false, resultTable);;
        }else{
            posService.onSetParamsResult(false, resultTable);
        }
    }

    /**
     * On success the reply holds a type byte, then three tracks, each as a length byte followed by
     * that many bytes. Each read at offSet++ takes the byte at the current offset and then steps
     * past it.
     */
    public void handleDoTrade(ApduChannel channel, int moduleId) {

        ApduCommand  uc = new ApduCommand(0x10, 0x30, moduleId);
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        Hashtable resultTable = new Hashtable();
        if (response.getFlags()== 0) {

                int offSet = 0;
                int type = HexUtil.bytesToInt(response.copyRange(offSet++, 1));
                int len1 = HexUtil.bytesToInt(response.copyRange(offSet++, 1));
                // Tracks are decoded with the platform default charset. With len1 = 0, track 1 is
                // empty and len2 is read from byte 2.
                String enctrack1 = new String(response.copyRange(offSet, len1));
                offSet += len1;
                int len2 = HexUtil.bytesToInt(response.copyRange(offSet++, 1));
                String enctrack2 = new String(response.copyRange(offSet, len2));
                offSet += len2;
                int len3 = HexUtil.bytesToInt(response.copyRange(offSet++, 1));
                String enctrack3 = new String(response.copyRange(offSet, len3));
                resultTable.put("formatID", "FF");
                resultTable.put("type", type + "");
                resultTable.put("formatID", "FF");
                resultTable.put("encTrack1", enctrack1);
                resultTable.put("encTrack2", enctrack2);
                resultTable.put("encTrack3", enctrack3);
                posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, resultTable);

        } else if(response.getFlags()== (byte) (0x08 & 0xff)){
                posService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, resultTable);
        } else {
            posService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, resultTable);
        }


    }

    /**
     * Computes a CBC MAC for message_1, a hex string, by sending it in 320-byte chunks with
     * command 0x11/0x13. Only the final chunk produces a callback, unless a chunk fails.
     */
    public void sendCbcMac(ApduChannel channel, int messageType, int messageIndex, int cbcMacKeyIndex, String message_1, int moduleId) {
        // An empty message passes the first length test, so it goes out as a single final chunk
        // with length 0 and no carried MAC.
        byte[] messdata = HexUtil.hexToBytes(message_1);

        // Chunk size in bytes. A 640-byte message goes out in two chunks: 320 bytes with no
        // prefix, then 320 bytes after the 8-byte carried MAC, with length 328.
        int plaintextCount = 4 * 80;

        int pos = 0;
        // Holds, as hex, the 8 bytes returned by the previous intermediate chunk. It starts empty,
        // so the first chunk carries no prefix.
        String left = "";

        ApduResponse response;

        // The message is sent in chunks; each chunk's partial MAC is fed into the next one
        while (true) {
            // left is hex, so left.length() / 2 is its byte count. A 700-byte message goes out in
            // three steps. First, 320 bytes with no prefix. Then 380 > 320, so another 320
            // bytes follow the 8-byte prefix. Finally 60 fits and is sent with the prefix as the
            // final chunk with length 68.
            if ((messdata.length - pos) <= plaintextCount) {

                byte[] messdata_temp;
                messdata_temp = new byte[messdata.length - pos];
                System.arraycopy(messdata, pos, messdata_temp, 0, messdata.length - pos);
                String command = "0000";
                // The (byte) casts keep only the low 8 bits of messageType and messageIndex, so
                // 0x1FF is sent as FF.
                command += HexUtil.bytesToHex(new byte[]{(byte) messageType});
                command += HexUtil.bytesToHex(new byte[]{(byte) messageIndex});
                command += HexUtil.bytesToHex(new byte[]{(byte) 0x01});//Mess_index
                // The length covers the carried MAC and this chunk's data, but not the header
                // before it. It is encoded by HexUtil.intToHexBytes2.
                command += HexUtil.bytesToHex(HexUtil.intToHexBytes2(messdata.length - pos + left.length() / 2));
                command += left;
                command += HexUtil.bytesToHex(messdata_temp);

                ApduCommand uc = new ApduCommand(0x11, 0x13, moduleId, HexUtil.hexToBytes(command));
                channel.sendCommand(uc);
                response = channel.receiveCommandWaitResult2(moduleId);

                PosLog.logDebug("---------send:" + command + "-----------------------------------");
                if (!posService.checkResponse(response)) {
                    return;
                }

                if (response.getFlags() == 0) {

                    // The final MAC is the whole reply body as hex.
                    String right = HexUtil.bytesToHex(response.copyRange(0, response.length()));

                    PosLog.logDebug(pos + "~" + (pos + messdata.length - pos - 1) + "------result:====" + right);

                    posService.onCbcMacResult(right);
                } else if(response.getFlags() == (byte) (0x08 & 0xff)){
                    posService.onCbcMacResult(null);
                } else {
                    posService.onCbcMacResult(null);
                }

                // The final chunk always ends the loop, whether the reply succeeded or not.
                break;

            } else {
                byte[] messdata_temp;
                messdata_temp = new byte[plaintextCount];
                System.arraycopy(messdata, pos, messdata_temp, 0, plaintextCount);
                String data =
                        "0000" +
                                HexUtil.bytesToHex(new byte[]{(byte) messageType}) +
                                HexUtil.bytesToHex(new byte[]{(byte) messageIndex}) +
                                HexUtil.bytesToHex(new byte[]{(byte) 0x00}) +//Mess_index: 00 while the message is not complete
                                HexUtil.bytesToHex(HexUtil.intToHexBytes2(plaintextCount + left.length() / 2)) +
                                left +
                                HexUtil.bytesToHex(messdata_temp);

                ApduCommand uc = new ApduCommand(0x11, 0x13, moduleId, HexUtil.hexToBytes(data));
                channel.sendCommand(uc);
                response = channel.receiveCommandWaitResult2(moduleId);

                PosLog.logDebug("---------send:" + data + "-----------------------------------");
                if (!posService.checkResponse(response)) {
                   return;
                }
                if (response.getFlags() == 0) {
                    // Only the first 8 reply bytes are kept. They become the prefix of the next
                    // chunk.
                    String cdata = HexUtil.bytesToHex(response.copyRange(0, 8));

                    // pos advances only after a successful reply, so the next pass starts at the
                    // first unsent byte.
                    pos += plaintextCount;

                    PosLog.logDebug((pos - 64) + "~" + (pos - 64 + 63) + "-------------result:====" + cdata);
                    left = cdata;
                } else {
                    if(response.getFlags() == (byte) (0x08 & 0xff)){
                        posService.onCbcMacResult(null);
                    } else {
                        posService.onCbcMacResult(null);
                    }
                    PosLog.logFailure(pos + "-------------indexindexindexindex=================================");
                    // A failed intermediate chunk reports null and stops. No later chunk is sent.
                    break;
                }
            }
        }

    }

    /**
     * On success the whole reply, as hex, is the card data. Any non-zero flag reports false with
     * an empty string.
     */
    public void handleReadBusinessCard(ApduChannel channel, String param, int moduleId) {
        ApduCommand  uc =  new ApduCommand(0x17, 0x40, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        String result = "";
        if (response.getFlags() == 0) {
            result = HexUtil.bytesToHex(response.copyRange(0, response.length()));

            posService.onReadBusinessCardResult(true, result);
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onReadBusinessCardResult(false, result);
        } else {
            posService.onReadBusinessCardResult(false, result);
        }
    }

    /**
     * Reports only success or failure. Every non-zero flag counts as failure.
     */
    public void handleWriteBusinessCard(ApduChannel channel, String param, int moduleId) {
        ApduCommand  uc =  new ApduCommand(0x17, 0x50, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        if(response.getFlags() == 0){
            posService.onWriteBusinessCardResult(true);
        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onWriteBusinessCardResult(false);
        } else {
            posService.onWriteBusinessCardResult(false);
        }
    }

    /**
     * Even with flag 0, the result is true only when the first reply byte is 0x0E. Any other first
     * byte reports false.
     */
    public void handleConfirmAmount(ApduChannel channel, String param, int moduleId) {
        ApduCommand  uc =  new ApduCommand(0x17, 0x30, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
        if(!posService.checkResponse(response))return;
        if(response.getFlags() == 0){
            if (HexUtil.bytesToHex(response.copyRange(0, 1)).equals("0E")) {

                posService.onConfirmAmountResult(true);
            } else {

                posService.onConfirmAmountResult(false);
            }

        } else if(response.getFlags() == (byte) (0x08 & 0xff)){
            posService.onConfirmAmountResult(false);
        } else {
            posService.onConfirmAmountResult(false);
        }
    }

    /**
     * Reply layout: bytes 2 and 3 are read and then skipped, byte 4 gives the KSN length, and the
     * KSN follows. A length byte and the PIN block come after that. With a KSN length of 10, the
     * KSN is bytes 5 to 14, the PIN block length is byte 15, and the PIN block starts at byte 16.
     */
    public void handleGetPin(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(0x10, 0x71, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);
       if(!posService.checkResponse(response))return;

        Hashtable resultTable = new Hashtable();
        if(response.getFlags() == 0){

            int offset = 2;
            int len = HexUtil.bytesToInt(response.copyRange(offset, 2));

            offset += 2;
            len = response.getByte(offset++);
            String ksn = HexUtil.bytesToHex(response.copyRange(offset, len));

            offset += len;
            len = response.getByte(offset++);
            String pinBlock = HexUtil.bytesToHex(response.copyRange(offset, len));
            offset += len;

            resultTable.put("pinKsn", ksn);
            resultTable.put("pinBlock", pinBlock);
            posService.onReturnGetPinResult(resultTable);
        } else if (response.getFlags() == (byte) (0x08 & 0xff)){
            // Any non-zero flag reports null instead of a table.
            posService.onReturnGetPinResult(null);
        } else {
            posService.onReturnGetPinResult(null);
        }

    }

    /**
     * On success byte 2 gives a length n, and bytes 3 to n + 2 are returned as hex. Any non-zero
     * flag reports false with null.
     */
    public void handleCustomConfig(ApduChannel channel, String param, int moduleId) {
        ApduCommand uc = new ApduCommand(16, 0xC0, moduleId, HexUtil.hexToBytes(param));
        channel.sendCommand(uc);
        ApduResponse response = channel.receiveCommandWaitResult2(moduleId);

        if(!posService.checkResponse(response))return;
        String rstStr = "";
        if (response.getFlags() == 0) {

            int offset = 2;
            int len;
            len = response.getByte(offset++);
            rstStr = HexUtil.bytesToHex(response.copyRange(offset, len));

            offset += len;

            posService.onReturnCustomConfigResult(true, rstStr);
        } else {
            posService.onReturnCustomConfigResult(false, null);
        }

    }

}
