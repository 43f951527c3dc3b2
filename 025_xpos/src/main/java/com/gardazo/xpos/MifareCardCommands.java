/*
 * Turns Mifare card requests into device command frames and decodes the device's replies.
 * processMifareResponse is the entry point. It calls sendCommand, which picks a sub-command from
 * the first two hex characters of paras, appends the block address and card data held by
 * QPOSService (padded or re-encoded per command), sends one frame and waits for the reply. The
 * reply is then checked, its status byte recorded, and it is parsed per sub-command into one
 * QPOSService callback. A "01" poll stores the card UID and its length in fields, and a later "02"
 * command appends them to its frame, so the poll must run first.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MifareCardCommands {

    /**
     * Supplies the block address and card data for each frame, and receives every result callback
     * and error report.
     */
    private QPOSService qposService;

    /**
     * Returns the last status code recorded by updateStatus or by a sub-command parser, normally
     * two hex characters such as "00", or "" before any reply.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Overwritten on every reply that passes checkResponse, first by updateStatus and then again
     * by the matching parser.
     */
    private String status = "";
    private String cardType = "";
    /**
     * Set only by a successful "01" poll reply and read by the "02" branch of sendCommand; it
     * stays 0 and "" until a poll has succeeded.
     */
    private int cardUidLen = 0;
    private String cardUid = "";
    /**
     * Filled by the "03" read reply; the "07" and "08" branches declare their own local cardData
     * and leave this field unchanged.
     */
    private String cardData = "";
    private ArrayList<String> pendingData = new ArrayList<>();

    protected MifareCardCommands(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Builds value block data: the value, its inverse and the value again (bytes reversed),
     * followed by the block address and its inverse, twice.
     */
    public String buildAuthData(String data) {
        // Integer.parseInt throws NumberFormatException for text outside the int range, so callers
        // pass only numeric strings (sendCommand checks with HexUtil.isNumeric first).
        int dataValue = Integer.parseInt(data);
        String valueO = Integer.toHexString(dataValue);
        String parData = "";
        int len = valueO.length();
        // Left-pads to 8 hex digits so that the value always splits into 4 bytes, e.g. 100 gives
        // "64" and then "00000064".
        if (valueO.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueO = "0" + valueO;
            }
        }
        AppLog.debug("valueO:" + valueO);
        // The bitwise complement is the inverted copy of the value; ~100 is -101, whose hex form
        // "ffffff9b" already has 8 digits.
        int invertedValue = ~dataValue;
        String valueS = Integer.toHexString(invertedValue);
        len = valueS.length();
        if (valueS.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueS = "0" + valueS;
            }
        }
        AppLog.debug("valueS:" + valueS);
        String blockadd = qposService.getBlockAddr();
        // The block address is a hex string of at most two characters (sendCommand rejects longer
        // ones), so for "04" addrInt is 4.
        int addrInt = Integer.parseInt(blockadd, 16);
        AppLog.info("a:" + addrInt);
        int addr2 = ~addrInt;
        AppLog.debug("addr2:" + addr2);
        // Masking keeps only the low byte of the complement: ~4 is -5, and -5 & 0xFF is 0xFB,
        // giving "fb".
        addr2 = addr2 & 0xFF;
        String addValue = Integer.toHexString(addr2);
        AppLog.debug("addr2:" + addr2);
        len = addValue.length();
        if (len < 2) {
            for (int i = 0; i < 2 - len; i++) {
                addValue = "0" + addValue;
            }
        }
        // Address and inverse appear twice, e.g. "04fb04fb", which makes the block 16 bytes in
        // all: 4 value, 4 inverted, 4 value, 4 address.
        String addrBlo = qposService.getBlockAddr() + addValue + qposService.getBlockAddr() + addValue;
        String[] valueOArr = HexUtil.splitHexBytes(valueO);
        String[] reverseArr = HexUtil.reverseArray(valueOArr);
        String[] valueSArr = HexUtil.splitHexBytes(valueS);
        String[] reverseArr2 = HexUtil.reverseArray(valueSArr);
        // Worked example for data "100" and block "04": "64000000" + "9bffffff" + "64000000" +
        // "04fb04fb", 32 hex characters.
        for (int i = 0; i < reverseArr.length; i++) {
            parData += reverseArr[i];
        }
        for (int i = 0; i < reverseArr2.length; i++) {
            parData += reverseArr2[i];
        }
        for (int i = 0; i < reverseArr.length; i++) {
            parData += reverseArr[i];
        }
        parData += addrBlo;

        return parData;
    }

    /**
     * Builds the parameter string for one sub-command, sends it as a single frame and returns the
     * reply, or null after reporting INPUT_INVALID through onError. Prefixes with no branch here
     * ("01", "06", "0E", "10", "11") are sent exactly as given.
     */
    private ParsedFrame sendCommand(BaseChannel pos, String paras, int timeout) {
        CommandFrame command = null;
        ParsedFrame response = null;
        String data = qposService.getCardData();
        // Checked before any branch, so an over-long block address fails every sub-command,
        // including a poll.
        if (qposService.getBlockAddr().length() > 2) {
            qposService.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        // Authentication data must be at most 12 hex characters; a shorter value is right-padded
        // with 'f' up to 12, e.g. "FFFF" becomes "ffffffffffff". Each pass also lowercases the
        // data. An empty value has remainder 0 and stays empty.
        if (paras.startsWith("02")) {
            if (data.length() > 12) {
                qposService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            int remainder = (data.length() % 12);
            if (remainder != 0) {
                for (int i = 0; i < 12 - remainder; i++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    AppLog.debug("da:" + data);
                }
            }

            // Both branches append the block address, then "0" followed by the decimal UID length,
            // then the UID saved by the last "01" poll, then the padded data.
            if ((this.cardUidLen < 0x10) && (this.cardUidLen > 0)) {
                paras = paras + qposService.getBlockAddr() + "0" + this.cardUidLen + this.cardUid + data;
            } else {
                paras = paras + qposService.getBlockAddr() + "0" + this.cardUidLen + this.cardUid + data;
            }
            AppLog.debug("pa2:" + paras);
        } else if (paras.startsWith("03")) {
            paras = paras + qposService.getBlockAddr();
            AppLog.debug("pa3:" + paras);

        } else if (paras.startsWith("04")) {
            AppLog.debug("04");
            String parseData = "";
            AppLog.debug("04 data:" + data);
            // Numeric data is written as a value block built by buildAuthData; any other data is
            // sent as raw block content.
            if (HexUtil.isNumeric(data)) {
                AppLog.debug("04 data1:" + data);
                parseData = buildAuthData(data);
                paras = paras + qposService.getBlockAddr() + parseData;
            } else {
                AppLog.debug("04 data2:" + data);
                // Raw content shorter than 32 hex characters (16 bytes) is right-padded with 'f'
                // to 32, so "abcd" gets 28 'f's; longer content is sent unchanged.
                int remainder = data.length() % 32;
                if (data.length() < 32) {
                    if (remainder != 0) {
                        for (int i = 0; i < 32 - remainder; i++) {
                            data = data.toLowerCase() + "F".toLowerCase();
                            AppLog.debug("da:" + data);
                        }
                    }
                }
                paras = paras + qposService.getBlockAddr() + data;
            }
            AppLog.debug("parData:" + parseData);
            AppLog.debug("pa4:" + paras);
        } else if (paras.startsWith("05")) {
            AppLog.debug("05 data:" + data);
            // Sends the card data as given, with no padding or length check.
            paras = paras + qposService.getBlockAddr() + data;
        } else if (paras.startsWith("07")) {
            paras = paras + qposService.getBlockAddr();
        } else if (paras.startsWith("08")) {
            // The card data comes before the block address here, the reverse of the other
            // branches.
            paras = paras + qposService.getCardData() + qposService.getBlockAddr();
        } else if (paras.startsWith("0B")) {
            // Data shorter than 8 hex characters is padded to 8; since remainder equals the length
            // below 8, empty data becomes "ffffffff". Longer data is passed on unchanged.
            if (data.length() < 8) {
                int remainder = data.length() % 8;
                for (int i = 0; i < 8 - remainder; i++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    AppLog.debug("da:" + data);
                }
            }
            paras = paras + qposService.getBlockAddr() + data;
        } else if (paras.startsWith("0D")) {
            // Unlike "0B", data longer than 8 hex characters is rejected here before padding.
            if (data.length() > 8) {
                qposService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            if (data.length() < 8) {
                int remainder = data.length() % 8;
                for (int i = 0; i < 8 - remainder; i++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    AppLog.debug("da:" + data);
                }
            }
            paras = paras + data;
        } else if (paras.startsWith("0F")) {
            // Encodes the card data length as 4 bytes: 300 gives "12c", padded to "0000012c".
            String strlen = Integer.toHexString(qposService.getCardDataLength());
            int len = strlen.length();
            if (len < 8) {
                for (int i = 0; i < 8 - len; i++) {
                    strlen = "0" + strlen;
                }
            } else if (((len - 8) > 0)) {
                qposService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            // Byte reversal makes the length little-endian, "0000012c" becoming "2c010000", and
            // the card data follows it.
            strlen = HexUtil.reverseHexBytes(strlen);
            paras = paras + strlen + qposService.getCardData();
        }
        // The assembled hex string becomes the frame payload, and the caller's timeout travels
        // inside the frame.
        command = new CommandFrame(0x17, 0x80, timeout, HexUtil.hexToBytes(paras));
        pos.send(command);
        // The reply wait uses a fixed 30, independent of the timeout argument.
        response = pos.receive(30);
        return response;
    }

    /**
     * Runs one Mifare sub-command chosen by the prefix of paras and reports its outcome through
     * exactly one QPOSService callback. If no frame comes back, handleNullResponse is called; a
     * frame rejected by checkResponse returns without any result callback. In the replies parsed
     * below, byte 0 is skipped and byte 1 holds the status.
     */
    protected void processMifareResponse(BaseChannel pos, String paras, int timeout) {

        ParsedFrame response = sendCommand(pos, paras, timeout);
        // Null covers both an input rejected by sendCommand, which has already called onError, and
        // a reply that did not arrive.
        if (response == null) {
            qposService.handleNullResponse("doSearchMifareCard");
            return;
        }

        // Returns silently when the check fails, so a failed frame gets no per-command callback.
        boolean ok = qposService.checkResponse(response);
        if (!ok) {
            return;
        }

        if (response != null) {
            String hex = HexUtil.byteArray2Hex(response.getBytes(0, response.length()));
            AppLog.debug("commandCode:" + hex);
            updateStatus(response, paras);
        }
        // Starts at 1 so the single-command parsers read the status from byte 1; the batch parsers
        // reset it to 0.
        int index = 1;
        String statusMsg = null;

        // The batch-write reply is a run of 2-byte pairs (block address, status). For
        // "040005000603" the list is "04:00", "05:00", "06:03", and status becomes "03". These two
        // batch checks are plain ifs, but neither prefix matches a branch of the else-if chain
        // below, so only one callback fires.
        if (paras.startsWith("11")) {
            if (response.getResultCode() == 0) {
                String s = HexUtil.byteArray2Hex(response.getBytes(0, response.length()));
                int le = s.length() / 2;
                Hashtable<String, List<String>> table = new Hashtable<>();
                index = 0;
                List<String> d = new ArrayList<>();
                while (index < le) {
                    String add = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    index += 1;
                    String statusCod = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    index += 1;
                    d.add(add.concat(":").concat(statusCod));
                    // Only the final pair's status is kept as the overall status, and it is looked
                    // up as a message name.
                    if (index == le) {
                        status = statusCod;
                        statusMsg = getStatusMessage(statusCod);
                    }
                }
                table.put("data", d);
                // Uses the message name if one is known and otherwise the raw code, followed by
                // ":" and the whole reply in hex.
                qposService.onBatchWriteMifareCardResult((statusMsg != null ? statusMsg : status).concat(":").concat(s), table);
            } else {
                qposService.onBatchWriteMifareCardResult(null, null);
            }
        }

        // The batch-read reply is a run of 18-byte records: address, status, then 16 data bytes.
        // Two records make 36 bytes, and each list entry looks like "address:status:data".
        if (paras.startsWith("10")) {
            if (response.getResultCode() == 0) {
                String s = HexUtil.byteArray2Hex(response.getBytes(0, response.length()));
                int le = s.length() / 2;
                Hashtable<String, List<String>> table = new Hashtable<>();
                index = 0;
                List<String> datas = new ArrayList<>();
                while (index < le) {
                    String add = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    index += 1;
                    String statusCod = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    index += 1;
                    String data = HexUtil.byteArray2Hex(response.getBytes(index, 16));
                    String concat = add.concat(":").concat(statusCod).concat(":").concat(data);
                    datas.add(concat);
                    index += 16;
                    // The status is taken only when a record ends exactly at the end of the reply;
                    // otherwise status keeps the value set by updateStatus.
                    if (index == le) {
                        status = statusCod;
                        statusMsg = getStatusMessage(statusCod);
                    }
                }
                table.put("data", datas);
                qposService.onBatchReadMifareCardResult((statusMsg != null ? statusMsg : status).concat(":").concat(s), table);
            } else {
                qposService.onBatchReadMifareCardResult(null, null);
            }
        }

        // Poll reply layout after the status byte: card type, 2-byte ATQA, SAK, UID length, UID,
        // ATS length, then the ATS if that length is non-zero.
        if (paras.startsWith("01")) {
            if (response.getResultCode() == 0) {
                // Prefixing "0" turns a zero status byte into "00", the only value these parsers
                // treat as success.
                status = "0" + Integer.toHexString(response.getByte(index++));
                cardType = Integer.toHexString(response.getByte(index++));
                String atqa = HexUtil.byteArray2Hex(response.getBytes(index, 2));
                index += 2;
                String SAK = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                AppLog.debug("status+:" + status + "type:" + cardType + "atqa" + atqa + "sak:" + SAK);
                index += 1;
                // The UID length and UID are kept in fields because a later "02" authentication
                // frame appends them.
                cardUidLen = response.getByte(index++);
                cardUid = HexUtil.byteArray2Hex(response.getBytes(index, cardUidLen));
                index += cardUidLen;
                // Read straight after the UID, so a wrong UID length shifts this and every later
                // field.
                int cardAtsLen = response.getByte(index++);
                String cardAts = "";
                if (cardAtsLen != 0)
                    cardAts = HexUtil.byteArray2Hex(response.getBytes(index, cardAtsLen));
                AppLog.debug("cardlen:" + cardUidLen + " cad:" + cardUid);
                Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
                // The result map is delivered even when the poll status is not "00"; only its
                // "status" text changes.
                if (status.equals("00")) {
                    deviceInfoData.put("status", "poll card success!");
                } else {
                    deviceInfoData.put("status", "poll card fail!");
                }
                deviceInfoData.put("cardType", cardType);
                deviceInfoData.put("ATQA", atqa);
                deviceInfoData.put("SAK", SAK);
                deviceInfoData.put("cardUidLen", cardUidLen + "");
                deviceInfoData.put("cardUid", cardUid);
                if (cardAtsLen != 0) {
                    deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                    deviceInfoData.put("cardAts", cardAts);
                } else if (cardAtsLen == 0) {
                    deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                    deviceInfoData.put("cardAts", cardAts);
                }
                qposService.onSearchMifareCardResult(deviceInfoData);
            } else {
                qposService.onSearchMifareCardResult(null);
            }
        } else if (paras.startsWith("0E")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    qposService.onFinishMifareCardResult(true);
                } else {
                    qposService.onFinishMifareCardResult(false);
                }
            } else {
                qposService.onFinishMifareCardResult(false);
            }
        } else if (paras.startsWith("02")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    qposService.onVerifyMifareCardResult(true);
                } else {
                    qposService.onVerifyMifareCardResult(false);
                }
            } else {
                qposService.onVerifyMifareCardResult(false);
            }
        } else if (paras.startsWith("03")) {
            // Read reply: after the status come the block address at byte 2, a length byte at byte
            // 3 and the data from byte 4; index itself is not advanced, hence the +1 and +2
            // offsets.
            String addr = "";
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    addr = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    int cardDataLen = response.getByte(index + 1);
                    cardData = HexUtil.byteArray2Hex(response.getBytes(index + 2, cardDataLen));
                    AppLog.debug("cardDa:" + cardData);
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("addr", addr);
                    data.put("cardDataLen", cardDataLen + "");
                    data.put("cardData", cardData);
                    qposService.onReadMifareCardResult(data);
                } else {
                    qposService.onReadMifareCardResult(null);
                }
            } else {
                qposService.onReadMifareCardResult(null);
            }
        } else if (paras.startsWith("04")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    qposService.onWriteMifareCardResult(true);
                } else {
                    qposService.onWriteMifareCardResult(false);
                }
            } else {
                qposService.onWriteMifareCardResult(false);
            }
        } else if (paras.startsWith("05")) {
            // The operate reply echoes the operation byte and the block address after the status.
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                String cmd = "", block = "";
                if (status.equals("00")) {
                    cmd = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    AppLog.debug("05 cmd2:" + cmd);
                    index += 1;
                    block = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    AppLog.debug("05 block:" + block);
                    Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
                    deviceInfo.put("Cmd", cmd);
                    deviceInfo.put("blockAddr", block);
                    qposService.onOperateMifareCardResult(deviceInfo);
                } else {
                    qposService.onOperateMifareCardResult(null);
                }
            } else {
                qposService.onOperateMifareCardResult(null);
            }
        } else if (paras.startsWith("06")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    // Version reply: a length byte followed by that many version bytes.
                    int versionLen = response.getByte(index++);
                    String cardVersion = HexUtil.byteArray2Hex(response.getBytes(index, versionLen));
                    Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                    ULInfo.put("versionLen", versionLen + "");
                    ULInfo.put("cardVersion", cardVersion);
                    qposService.getMifareCardVersion(ULInfo);
                } else {
                    qposService.getMifareCardVersion(null);
                }
            } else {
                qposService.getMifareCardVersion(null);
            }
        } else if (paras.startsWith("07")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                String blockAddr = "";
                String cardData = "";
                int dataLen = 0;
                if (status.equals("00")) {
                    // Read reply for "07": block address, length byte, then that many data bytes.
                    blockAddr = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    index += 1;
                    dataLen = response.getByte(index++);
                    cardData = HexUtil.byteArray2Hex(response.getBytes(index, dataLen));
                    Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                    ULInfo.put("blockAddr", blockAddr);
                    ULInfo.put("dataLen", dataLen + "");
                    ULInfo.put("cardData", cardData);
                    qposService.getMifareReadData(ULInfo);
                } else {
                    qposService.getMifareReadData(null);
                }
            } else {
                qposService.getMifareReadData(null);
            }
        } else if (paras.startsWith("08")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                String cardData = "";
                int dataLen = 0;
                if (status.equals("00")) {
                    // Fast-read reply: start and end addresses, a length byte, then the data.
                    String startAddr = HexUtil.byteArray2Hex(response.getBytes(index++, 1));
                    String endAddr = HexUtil.byteArray2Hex(response.getBytes(index++, 1));
                    dataLen = response.getByte(index++);
                    cardData = HexUtil.byteArray2Hex(response.getBytes(index, dataLen));
                    Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                    ULInfo.put("startAddr", startAddr);
                    ULInfo.put("endAddr", endAddr);
                    ULInfo.put("dataLen", dataLen + "");
                    ULInfo.put("cardData", cardData);
                    qposService.getMifareFastReadData(ULInfo);
                } else {
                    qposService.getMifareFastReadData(null);
                }
            } else {
                qposService.getMifareFastReadData(null);
            }
        } else if (paras.startsWith("0B")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    String addr = HexUtil.byteArray2Hex(response.getBytes(index, 1));
                    qposService.writeMifareULData(addr);
                } else {
                    qposService.writeMifareULData(null);
                }
            } else {
                qposService.writeMifareULData(null);
            }
        } else if (paras.startsWith("0D")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    // Reply: a length byte and then that many bytes. The length is stored as the
                    // decimal int with a "0x" prefix, so 2 is stored as "0x2".
                    int dataLen = response.getByte(index++);
                    String pack = HexUtil.byteArray2Hex(response.getBytes(index, dataLen));
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("dataLen", "0x" + dataLen);
                    data.put("pack", pack);
                    qposService.verifyMifareULData(data);
                } else {
                    qposService.verifyMifareULData(null);
                }
            } else {
                qposService.verifyMifareULData(null);
            }
        } else if (paras.startsWith("0F")) {
            if (response.getResultCode() == 0) {
                status = "0" + Integer.toHexString(response.getByte(index++));
                if (status.equals("00")) {
                    byte[] result = response.getBytes(index, 4);
                    AppLog.debug("result:" + HexUtil.byteArray2Hex(result) + "==" + result.length);
                    // little-endian 4-byte length
                    int lenValue = ((result[3] & 0xFF) << 24) & 0xFF000000
                            | ((result[2] & 0xFF) << 16) & 0xFF0000
                            | ((result[1] & 0xFF) << 8) & 0xFF00
                            | (result[0] & 0xFF);
                    // Worked example: bytes 2c 01 00 00 give 0x0000012c, which is 300.
                    int responseLen = lenValue;
                    AppLog.debug("0f=========responseLen:" + responseLen);
                    index += 4;
                    String responseData = "";
                    // Dropping the first 12 hex characters removes bytes 0 to 5 (header, status
                    // and the length field), so the data is every byte after the length, whatever
                    // the decoded length says.
                    responseData = HexUtil.byteArray2Hex(response.getBytes(0, response.length())).substring(12);
                    qposService.transferMifareData("len:" + responseLen + "\ndata:" + responseData);
                } else {
                    qposService.transferMifareData(null);
                }
            } else {
                qposService.transferMifareData(null);
            }
        }
    }

    /**
     * Records a provisional status for every reply before parsing. The batch commands "10" and
     * "11" take the reply's last byte, as hex; every other command takes byte 1 with a "0" prefix.
     */
    private void updateStatus(ParsedFrame response, String paras) {

        if (paras.startsWith("11") || paras.startsWith("10")) {
            String s = HexUtil.byteArray2Hex(response.getBytes(0, response.length()));
            int le = s.length() / 2;
            // Here le is the reply length in bytes, so le - 1 indexes its last byte, the last
            // batch entry's status.
            status = HexUtil.byteArray2Hex(response.getBytes(le - 1, 1));
        } else {
            status = "0" + Integer.toHexString(response.getByte(1));
        }
        AppLog.debug("statusCode:" + status);
    }

    /**
     * Maps a two-character status code to a name, returning null for codes not listed so callers
     * fall back to the raw code.
     */
    private String getStatusMessage(String statusCod) {
        String staCode = null;
        // Switches on the status field rather than the argument; both batch parsers assign status
        // = statusCod just before calling, so the two agree there.
        switch (status) {
            case "00":
                staCode = "SUCCESS";
                break;
            case "01":
                staCode = "NFC_MIFARE_PARAM_ERROR";
                break;
            case "02":
                staCode = "NFC_MIFARE_TIMEOUT_ERROR";
                break;
            case "03":
                staCode = "NFC_MIFARE_CRC_ERROR";
                break;
            case "04":
                staCode = "NFC_MIFARE_NACK_ERROR";
                break;
            case "05":
                staCode = "NFC_MIFARE_POLL_ERROR";
                break;
            case "06":
                staCode = "NFC_MIFARE_OPERATION_ERROR";
                break;
            case "07":
                staCode = "NFC_MIFARE_ERROR_END";
                break;
            case "0E":
                staCode = "NFC_ERR_ERROR";
                break;
            case "0F":
                staCode = "NFC_ERR_BLOCK_ADDR";
                break;
            case "10":
                staCode = "NFC_ERR_READ_FAIL";
                break;
            case "FF":
                staCode = "NFC_ERR_WRITE_FAIL";
                break;
        }
        return staCode;
    }

    /**
     * Card kinds listed between NFC_CARD_BEGIN and NFC_CARD_END. No explicit values are given, so
     * each constant's ordinal follows its position, and inserting a constant shifts every later
     * ordinal.
     */
    public enum NfcCardType {
        NFC_CARD_BEGIN,
        NFC_CARD_MIFARE_DESFIRE_CL1,
        NFC_CARD_MIFARE_DESFIRE_CL2,
        NFC_CARD_MIFARE_ULTRALIGHT,
        NFC_CARD_MIFARE_MINI,
        NFC_CARD_MIFARE_MINI_CL2,
        NFC_CARD_MIFARE_CLASSIC_1K,
        NFC_CARD_MIFARE_CLASSIC_4K,
        NFC_CARD_MIFARE_CLASSIC_1K_CL2,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2,
        NFC_CARD_MIFARE_PLUS_2K,
        NFC_CARD_MIFARE_PLUS_4K,
        NFC_CARD_MIFARE_PLUS_CL2_2K,
        NFC_CARD_MIFARE_PLUS_CL2_4K,
        NFC_CARD_MIFARE_SMART_MX_1K,
        NFC_CARD_MIFARE_SMART_MX_4K,
        NFC_CARD_MIFARE_SMART_MX_CL2,
        NFC_CARD_MIFARE_TNP3xxx,
        NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K,
        NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K,
        NFC_CARD_QUICK_PASS,
        NFC_CARD_END,
    }
}
