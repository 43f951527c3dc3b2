/*
 * Drives NFC Mifare card operations on the terminal by building a hex command from a two-character
 * sub-command prefix, sending it, and decoding the reply. Parameters come from the service's block
 * address, key value and data length. processCommand is the entry point: sendCommand appends the
 * parameters the prefix needs and exchanges one command and response pair, updateStatus records
 * the reply's status, and a branch chosen by the same prefix decodes the payload and calls the
 * matching service callback. The fields status, cardUidLen and cardUid carry state across calls. A
 * successful '01' poll stores the card UID and a later '02' verify embeds it, so polling must come
 * first. getStatusMessage turns status codes into names for the batch commands.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetMifareCard {
    /**
     * Supplies the block address, key value and data length used in commands, and receives every
     * result callback and input error.
     */
    private MPOSService service;
    /**
     * Hex status of the last reply. updateStatus sets it, each branch of processCommand sets it
     * again, and getStatus and getStatusMessage read it.
     */
    private String status = "";
    private String cardType = "";
    /**
     * Length in bytes of the UID from the last successful '01' poll, or 0 before any. It is
     * written into the '02' verify command.
     */
    private int cardUidLen = 0x00;
    /**
     * Hex UID from the last successful poll, appended to the '02' verify command after its length.
     */
    private String cardUid = "";
    /**
     * Hex data from the last successful '03' block read.
     */
    private String cardData = "";
    private ArrayList<String> cardList = new ArrayList<String>();

    protected GetMifareCard(MPOSService service) {
        this.service = service;
    }

    /**
     * Mifare and related card kinds, listed between the NFC_CARD_BEGIN and NFC_CARD_END entries.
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

        NFC_CARD_END
    }

    /**
     * Returns the status recorded from the most recent reply, or the empty string before any
     * reply.
     */
    public String getStatus() {
        return status;
    }

    // Builds value-block data: value, inverted value, value, then address, inverted address (twice)
    public String buildParData(String data) {
        String parData = "";
        // Parses data as a decimal int and left-pads its hex to 8 digits so each copy fills 4
        // bytes, e.g. "100" gives "64" and then "00000064". A non-numeric string throws
        // NumberFormatException, which is why the '04' branch of sendCommand checks Util.isInteger
        // first.
        String valueO = Integer.toHexString(Integer.parseInt(data));
        int len = valueO.length();
        if (valueO.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueO = "0" + valueO;
            }
        }
        Tip.i("valueO:" + valueO);

        int dataValue = Integer.parseInt(data);
        // Bitwise complement of the same value. For 100 it is -101, whose hex "ffffff9b" already
        // has 8 digits because any negative int prints as 8 hex digits, so this padding only acts
        // for negative inputs, e.g. -5 gives 4, padded to "00000004".
        int dataValueInverted = ~dataValue;
        String valueS = Integer.toHexString(dataValueInverted);
        len = valueS.length();
        if (valueS.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueS = "0" + valueS;
            }
        }
        Tip.i("valueS:" + valueS);
        String blockadd = service.getBlockAddress();

        // The block address is parsed as hex, and its complement masked to one byte gives the
        // inverted address, e.g. "04" gives 4, ~4 is -5, and -5 & 0xFF is 0xfb.
        int a = Integer.parseInt(blockadd, 16);
        Tip.d("a:" + a);
        int addr2 = ~a;
        Tip.i("addr2:" + addr2);
        addr2 = addr2 & 0xFF;
        String addValue = Integer.toHexString(addr2);
        Tip.i("addr2:" + addr2);
        // Pads the inverted address to two digits, e.g. address "ff" gives 0x00, printed "0" and
        // padded to "00".
        len = addValue.length();
        if (len < 2) {
            for (int i = 0; i < 2 - len; i++) {
                addValue = "0" + addValue;
            }
        }
        // Address byte then inverted byte, repeated, so "04" gives "04fb04fb". The address keeps
        // the case it was given, while addValue is lowercase from toHexString.
        String addrBlo = service.getBlockAddress() + addValue + service.getBlockAddress() + addValue;
        // Both 8-digit strings go through Util.getArray and Util.getReverseValue, and the results
        // are joined as value, inverted value, value. For "100" at address "04" the output holds
        // the pieces of "00000064", "ffffff9b" and "00000064", followed by "04fb04fb".
        String[] valueOArr = Util.getArray(valueO);
        String[] reverseArr = Util.getReverseValue(valueOArr);

        String[] valueSArr = Util.getArray(valueS);
        String[] reverseArr2 = Util.getReverseValue(valueSArr);
        for (int i = 0; i < reverseArr.length; i++) {
            parData = parData + reverseArr[i];
        }
        for (int j = 0; j < reverseArr2.length; j++) {
            parData = parData + reverseArr2[j];
        }
        for (int i = 0; i < reverseArr.length; i++) {
            parData = parData + reverseArr[i];
        }
        parData = parData + addrBlo;

        return parData;

    }

    /**
     * Appends what each sub-command needs to paras, sends it as command 0x17/0x80, and waits up to
     * timeout for the reply. For any prefix, a block address over two characters reports
     * INPUT_INVALID and returns null without sending, as does a key that is too long for '02' or
     * '0D'. Prefixes with no branch here, such as '01', '06', '0E', '10' and '11', are sent as
     * given.
     */
    private PosResponse sendCommand(Vpos pos, String paras, int timeout) {

        // The service's key value serves as the key, the write data or the payload, depending on
        // the prefix.
        String data = service.getKeyValue();

        if (service.getBlockAddress().length() > 2) {
            service.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }

        // Verify: the key may be up to 12 hex characters (6 bytes) and is padded with 'f' to 12,
        // e.g. "a0a1" gains eight 'f's. Padding also lowercases the whole key. A 12-character key
        // keeps its case, and an empty key has remainder 0 and stays empty.
        if (paras.startsWith("02")) {

            if (data.length() > 12) {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            int x = data.length() % 12;
            if (x != 0) {
                for (int k = 0; k < 12 - x; k++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Tip.i("da:" + data);
                }
            }
            // Both branches build the same string: prefix, block address, "0" plus cardUidLen in
            // decimal, the stored UID, then the key. A 4-byte UID makes the length part "04".
            // Before any poll the length part is "00" and the UID is empty.
            if (cardUidLen < 0x10 && cardUidLen > 0x00) {
                paras = paras + service.getBlockAddress() + "0" + cardUidLen + cardUid + data;
            } else {
                paras = paras + service.getBlockAddress() + "0" + cardUidLen + cardUid + data;
            }
            Tip.i("pa2:" + paras);
        } else if (paras.startsWith("03")) {
            paras = paras + service.getBlockAddress();
            Tip.i("pa3:" + paras);
        } else if (paras.startsWith("04")) {
            Tip.i("04");
            String parData = "";
            Tip.i("04 data:" + data);
            if (Util.isInteger(data) && service.isOperateMifare()) {
                Tip.i("04 data1:" + data);
                parData = buildParData(data);
                paras = paras + service.getBlockAddress() + parData;
            } else {
                Tip.i("04 data2:" + data);
                // Padding with 'f' to 32 characters (16 bytes) applies only to non-empty data
                // shorter than 32, e.g. 20 characters gain 12 'f's. Empty data and data of 32 or
                // more characters are appended as they are.
                int x = data.length() % 32;
                if (data.length() < 32 && x != 0) {
                    for (int k = 0; k < 32 - x; k++) {
                        data = data.toLowerCase() + "F".toLowerCase();
                        Tip.i("da:" + data);
                    }
                }
                paras = paras + service.getBlockAddress() + data;
            }
            Tip.i("parData:" + parData);

            Tip.i("pa4:" + paras);
        } else if (paras.startsWith("05")) {
            Tip.i("05 data:" + data);
            // Block address and key value are appended with no padding or length check.
            paras = paras + service.getBlockAddress() + data;
        } else if (paras.startsWith("07")) {// 读取mifile ultralight
            paras = paras + service.getBlockAddress();
        } else if (paras.startsWith("08")) {// 读取mifile ultralight Fast Read Data
            // Fast read puts the key value before the block address, the reverse of the other
            // branches.
            paras = paras + service.getKeyValue() + service.getBlockAddress();
        } else if (paras.startsWith("0B")) {//写 mifile ultralight 数据

            // Data under 8 characters is padded with 'f' to 8 (4 bytes). Since x equals the length
            // here, an empty value becomes "ffffffff". Longer data is appended unchanged.
            if (data.length() < 8) {
                int x = data.length() % 8;
                for (int k = 0; k < 8 - x; k++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Tip.i("da:" + data);
                }
            }
            paras = paras + service.getBlockAddress() + data;
        } else if (paras.startsWith("0D")) {//发送KEY进行验证
            // The key must be at most 8 hex characters, and shorter keys are padded with 'f' to 8.
            // No block address is added for this prefix.
            if (data.length() > 8) {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            if (data.length() < 8) {
                int x = data.length() % 8;
                for (int k = 0; k < 8 - x; k++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Tip.i("da:" + data);
                }
            }
            paras = paras + data;
        } else if (paras.startsWith("0F")) {//发送数据，获取响应
            // The data length is written as 8 hex digits, e.g. 20 becomes "00000014", before
            // Util.getReverseData reorders it. The key value then follows as the payload.
            String strlen = Integer.toHexString(service.getMifareDataLen());
            int len = strlen.length();
            if (len < 8) {
                for (int i = 0; i < 8 - len; i++) {
                    strlen = "0" + strlen;
                }
            } else {
                if (len - 8 > 0) {
                    service.onError(QPOSService.Error.INPUT_INVALID);
                    return null;
                }
            }
            strlen = Util.getReverseData(strlen);
            paras = paras + strlen + service.getKeyValue();
        }


        // The cancel flag is cleared before the exchange. paras is decoded from hex into the
        // command body.
        service.resetCancelTradeFlag();

        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x17, 0x80, timeout, Util.HexStringToByteArray(paras));
        pos.sendCommand(command);
        // Blocks for up to timeout, and the reply is handed back for processCommand to check.
        response = pos.receiveResponse(timeout);
        return response;
    }

    /**
     * Sends paras through sendCommand and stops early if service.checkCmdId rejects the reply.
     * Otherwise it records the status and decodes the payload by the same prefix. Each
     * single-command branch reports null or false when the result code is non-zero or the status
     * is not "00".
     */
    protected void processCommand(Vpos pos, String paras, int timeout) {
        PosResponse response = sendCommand(pos, paras, timeout);
        boolean ok = service.checkCmdId(response);
        if (!ok) {
            return;
        } else {
            if (response != null) {
                String commandCode = Util.byteArray2Hex(response.getBytes(0, response.length()));
                Tip.i("commandCode:" + commandCode);

                // Sets status before the prefix branches, each of which sets it again from the
                // reply.
                updateStatus(response, paras);
            }
            // Byte 0 of a reply is skipped, because single-command replies carry their status at
            // offset 1.
            int index = 1;
            String statusMsg = null;
            // Batch write reply: a run of 2-byte entries, block address then status, read from
            // offset 0. Bytes 04 00 05 00 give entries "04:00" and "05:00", status "00" and the
            // message "SUCCESS", so the first callback argument is "SUCCESS:04000500".
            if (paras.startsWith("11")) {
                if (response.getResultCode() == 0) {
                    String s = Util.byteArray2Hex(response.getBytes(0, response.length()));
                    int le = s.length() / 2;
                    Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();

                    index = 0;
                    List<String> datas = new ArrayList<String>();
                    while (index < le) {
                        String addr = Util.byteArray2Hex(response.getBytes(index, 1));
                        index = index + 1;
                        String statusCod = Util.byteArray2Hex(response.getBytes(index, 1));
                        index = index + 1;
                        datas.add((addr.concat(":")).concat(statusCod));
                        // Only the final entry sets status and its message. getStatusMessage reads
                        // the status field, so status is assigned first. An unlisted code gives
                        // null, and the raw status is reported instead.
                        if (index == le) {
                            status = statusCod;
                            statusMsg = getStatusMessage(statusCod);
                        }
                    }
                    table.put("data", datas);

                    service.onBatchWriteMifareCardResult((statusMsg != null ? statusMsg : status).concat(":").concat(s), table);
                } else {
                    service.onBatchWriteMifareCardResult(null, null);
                }

            }

            // Batch read reply: 18-byte entries of address, status and 16 data bytes, each
            // reported as "addr:status:data". Two blocks make a 36-byte reply, and the last
            // entry's status becomes the overall status.
            if (paras.startsWith("10")) {
                if (response.getResultCode() == 0) {
                    String s = Util.byteArray2Hex(response.getBytes(0, response.length()));
                    int le = s.length() / 2;
                    Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();

                    index = 0;
                    List<String> datas = new ArrayList<String>();
                    while (index < le) {
                        String add = Util.byteArray2Hex(response.getBytes(index, 1));
                        index = index + 1;
                        String statusCod = Util.byteArray2Hex(response.getBytes(index, 1));
                        index = index + 1;
                        String data = Util.byteArray2Hex(response.getBytes(index, 16));
                        String concat = (add.concat(":").concat(statusCod)).concat(":")
                                .concat(data);
                        datas.add(concat);
                        index = index + 16;
                        if (index == le) {
                            status = statusCod;
                            statusMsg = getStatusMessage(statusCod);
                        }

                    }
                    table.put("data", datas);

                    service.onBatchReadMifareCardResult((statusMsg != null ? statusMsg : status).concat(":").concat(s), table);
                } else {
                    service.onBatchReadMifareCardResult(null, null);
                }

            }
            // Poll reply after byte 0: status, card type, 2-byte ATQA, SAK, UID length n, n UID
            // bytes, ATS length m, then m ATS bytes.
            if (paras.startsWith("01")) {
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    cardType = Integer.toHexString(response.getByte(index++));// 卡类型－1字节
                    String atqa = Util.byteArray2Hex(response.getBytes(index, 2));
                    index += 2;
                    String SAK = Util.byteArray2Hex(response.getBytes(index, 1));
                    Tip.i("status+:" + status + "type:" + cardType + "atqa" + atqa + "sak:" + SAK);
                    index += 1;
                    // The UID length and bytes are kept in fields so that a later '02' verify can
                    // include them.
                    cardUidLen = response.getByte(index++);// 长度－1字节
                    cardUid = Util.byteArray2Hex(response.getBytes(index, cardUidLen));// ＵＩＤ数据－。。。
                    index += cardUidLen;
                    int cardAtsLen = response.getByte(index++);// 长度－1字节
                    String cardAts = "";
                    if (cardAtsLen != 0) {
                        cardAts = Util.byteArray2Hex(response.getBytes(index, cardAtsLen));// ATS数据
                    }
                    Tip.i("cardlen:" + cardUidLen + " cad:" + cardUid);
                    Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
                    // Only the status text depends on the status; the card fields are reported
                    // either way.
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
                    // The ATS length and ATS are added whether or not the card returned one. With
                    // length 0 the ATS is the empty string.
                    if (cardAtsLen != 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if (cardAtsLen == 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    }
                    service.notifySearchMifareCardResult(deviceInfoData);
                } else {
                    service.notifySearchMifareCardResult(null);
                }
            } else if (paras.startsWith("0E")) {
                // Finish: reports true only when the result code is 0 and the status is "00".
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        service.notifyFinishMifareCardResult(true);
                    } else {
                        service.notifyFinishMifareCardResult(false);
                    }
                } else {
                    service.notifyFinishMifareCardResult(false);
                }
            } else if (paras.startsWith("02")) {
                // Verify result for the command built with the stored UID and key, using the same
                // true/false rule as finish.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        service.notifyVerifyMifareCardResult(true);
                    } else {
                        service.notifyVerifyMifareCardResult(false);
                    }


                } else {
                    service.notifyVerifyMifareCardResult(false);
                }
            } else if (paras.startsWith("03")) {
                // Read reply: status, block address, data length, then data. The address and
                // length are read at index and index + 1 without advancing index. The data is also
                // kept in cardData.
                String addr = "";

                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        addr = Util.byteArray2Hex(response.getBytes(index, 1));
                        int cardDataLen = response.getByte(index + 1);
                        cardData = Util.byteArray2Hex(response.getBytes(index + 2, cardDataLen));
                        Tip.i("cardDa:" + cardData);

                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("addr", addr);
                        data.put("cardDataLen", cardDataLen + "");
                        data.put("cardData", cardData);

                        service.notifyReadMifareCardResult(data);
                    } else {
                        service.notifyReadMifareCardResult(null);
                    }
                } else {
                    service.notifyReadMifareCardResult(null);
                }
            } else if (paras.startsWith("04")) {
                // Write result, reported true only for result code 0 with status "00".
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        service.notifyWriteMifareCardResult(true);
                    } else {
                        service.notifyWriteMifareCardResult(false);
                    }
                } else {
                    service.notifyWriteMifareCardResult(false);
                }
            } else if (paras.startsWith("05")) {
                // Operate reply: status, then a command byte and a block address byte, reported as
                // "Cmd" and "blockAddr".
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    String cmd = "";
                    String block = "";
                    if (status.equals("00")) {
                        cmd = Util.byteArray2Hex(response.getBytes(index, 1));
                        Tip.i("05 cmd2:" + cmd);
                        index += 1;
                        block = Util.byteArray2Hex(response.getBytes(index, 1));
                        Tip.i("05 block:" + block);
                        Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
                        deviceInfo.put("Cmd", cmd);
                        deviceInfo.put("blockAddr", block);

                        service.notifyOperateMifareCardResult(deviceInfo);
                    } else {
                        service.notifyOperateMifareCardResult(null);
                    }
                } else {
                    service.notifyOperateMifareCardResult(null);
                }
            } else if (paras.startsWith("06")) {
                // Version reply: status, one length byte, then that many version bytes.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        int versionLen = response.getByte(index++);
                        String cardVersion = Util.byteArray2Hex(response.getBytes(index, versionLen));

                        Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                        ULInfo.put("versionLen", versionLen + "");
                        ULInfo.put("cardVersion", cardVersion);

                        service.notifyMifareCardVersion(ULInfo);
                    } else {
                        service.notifyMifareCardVersion(null);
                    }
                } else {
                    service.notifyMifareCardVersion(null);
                }

            } else if (paras.startsWith("07")) {
                // Ultralight read reply: status, block address, a length byte, then that many data
                // bytes.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        String blockAddr = Util.byteArray2Hex(response.getBytes(index, 1));
                        index += 1;
                        int dataLen = response.getByte(index++);
                        String cardData = Util.byteArray2Hex(response.getBytes(index, dataLen));

                        Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                        ULInfo.put("blockAddr", blockAddr);
                        ULInfo.put("dataLen", dataLen + "");
                        ULInfo.put("cardData", cardData);

                        service.reportMifareReadData(ULInfo);
                    } else {
                        service.reportMifareReadData(null);
                    }
                } else {
                    service.reportMifareReadData(null);
                }
            } else if (paras.startsWith("08")) {
                // Fast read reply: status, start address, end address, a length byte, then the
                // data.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {

                        String startAddr = Util.byteArray2Hex(response.getBytes((index++), 1));
                        String endAddr = Util.byteArray2Hex(response.getBytes((index++), 1));
                        int dataLen = response.getByte(index++);
                        String cardData = Util.byteArray2Hex(response.getBytes(index, dataLen));


                        Hashtable<String, String> ULInfo = new Hashtable<String, String>();
                        ULInfo.put("startAddr", startAddr);
                        ULInfo.put("endAddr", endAddr);
                        ULInfo.put("dataLen", dataLen + "");
                        ULInfo.put("cardData", cardData);

                        service.reportMifareFastReadData(ULInfo);
                    } else {
                        service.reportMifareFastReadData(null);
                    }
                } else {
                    service.reportMifareFastReadData(null);
                }
            } else if (paras.startsWith("0B")) {
                // Ultralight write reply: status, then the written block address, reported as a
                // bare hex string.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        String addr = Util.byteArray2Hex(response.getBytes(index, 1));
                        service.reportMifareULWriteData(addr);
                    } else {
                        service.reportMifareULWriteData(null);
                    }
                } else {
                    service.reportMifareULWriteData(null);
                }
            } else if (paras.startsWith("0D")) {
                // Key verify reply: status, a length byte, then the returned pack bytes. dataLen
                // is stored as "0x" followed by its decimal value, e.g. 2 gives "0x2".
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {

                        int dataLen = response.getByte(index++);

                        String pack = Util.byteArray2Hex(response.getBytes(index, dataLen));

                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("dataLen", "0x" + dataLen);
                        data.put("pack", pack);

                        service.reportMifareULVerifyData(data);
                    } else {
                        service.reportMifareULVerifyData(null);
                    }
                } else {
                    service.reportMifareULVerifyData(null);
                }
            } else if (paras.startsWith("0F")) {
                // Transfer reply: status, a 4-byte length, then the response data.
                if (response.getResultCode() == 0) {
                    // 成功
                    status = "0" + Integer.toHexString(response.getByte(index++));// 状态－1字节
                    if (status.equals("00")) {
                        byte[] result = response.getBytes(index, 4);
                        Tip.i("result:" + Util.byteArray2Hex(result) + "==" + result.length);
                        // The length is little-endian, with result[0] as the low byte, so bytes 10
                        // 00 00 00 give 16.
                        int responseLen = ((result[3] & 0xFF) << 24) & 0xFF000000
                                | ((result[2] & 0xFF) << 16) & 0x00FF0000
                                | ((result[1] & 0xFF) << 8) & 0x0000FF00
                                | (result[0] & 0xFF);

                        Tip.i("0f=========responseLen:" + responseLen);
                        index = index + 4;
                        // Skipping 12 hex characters drops byte 0, the status and the 4 length
                        // bytes, so the data runs from byte 6 to the end of the reply.
                        String responseData = Util.byteArray2Hex(response.getBytes(0, response.length())).substring(12);
                        service.reportMifareTransferData("len:" + responseLen + "\ndata:" + responseData);
                    } else {
                        service.reportMifareTransferData(null);
                    }
                } else {
                    service.reportMifareTransferData(null);
                }
            }
        }
    }

    /**
     * For batch replies ('11', '10') the status is the last byte as two hex digits, e.g. a reply
     * ending 04 00 gives "00". For every other prefix it is byte 1 with a "0" prefix. response
     * must be non-null.
     */
    private void updateStatus(PosResponse response, String paras) {
        if (paras.startsWith("11") || paras.startsWith("10")) {
            String s = Util.byteArray2Hex(response.getBytes(0, response.length()));
            int le = s.length() / 2;
            status = Util.byteArray2Hex(response.getBytes(le - 1, 1));
        } else {
            status = "0" + Integer.toHexString(response.getByte(1));// 状态－1字节
        }
        Tip.i("statusCode:" + status);
    }

    /**
     * Maps a two-character status code to its name and returns null for codes not listed. It
     * switches on the status field rather than statusCod, so both must match, as they do at the
     * two call sites.
     */
    private String getStatusMessage(String statusCod) {
        String staCode = null;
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
            // Codes match as exact strings, so hex letters must be uppercase: "0E" matches, while
            // "0e" falls to default and gives null.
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
            default:
                break;
        }
        return staCode;
    }


}
