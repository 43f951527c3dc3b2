/*
 * Builds Mifare card commands as hex strings, sends them to the reader over a ChannelBase, and
 * turns the replies into result callbacks on QPOSService. handleResponse is the entry point: it
 * calls sendCommand with a two-character subcommand prefix. sendCommand appends the block address
 * and data taken from the service and sends the result as a PosCommand. handleResponse then picks
 * a parser by the same prefix. A successful poll ("01") stores the card's UID length and UID, and
 * later "02" commands embed them, so a poll must come before those commands. Each parsed reply
 * overwrites the shared status field.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class MifareCardProcessor {
    /**
     * Holds "0" plus the hex of the last reply's status byte, so it equals "00" only when that
     * byte is zero.
     */
    private String status = "";
    private String cardType = "";
    /**
     * Set by the "01" poll reply; "02" commands copy it into the command as "0" followed by its
     * decimal digits.
     */
    private int uidLength = 0;
    /**
     * Hex UID from the last "01" poll. It stays empty until a poll succeeds, so "02" commands sent
     * earlier carry no UID.
     */
    private String cardUid = "";
    /**
     * Hex data from the last successful "03" read.
     */
    private String cardData = "";
    private ArrayList<String> entries = new ArrayList<>();
    private QPOSService qposService;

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
     * The service supplies the block address and data for every command and receives every result
     * callback.
     */
    protected MifareCardProcessor(QPOSService service) {
        this.qposService = service;
    }

    /**
     * Takes a decimal string and builds 32 hex characters in a value-block layout. The layout is
     * the value, its bitwise inverse, the value again, and then the address byte and its inverse,
     * each written twice. Each 8-digit value is split into pairs and reordered by
     * ByteUtil.reverseArray before it is appended. For "100" at block "04", the value is
     * "00000064", the inverse is "ffffff9b" and the inverted address is "fb", so addrBlo is
     * "04fb04fb".
     */
    public String buildValueBlock(String data) {
        int value = Integer.parseInt(data);
        String valueO = Integer.toHexString(value);
        int len = valueO.length();
        int i;
        if (valueO.length() < 8) {
            for(i = 0; i < 8 - len; ++i) {
                valueO = "0" + valueO;
            }
        }

        Logger.logInfo("valueO:" + valueO);
        // sendCommand passes only 1 to 9 digits, so value is never negative. ~value is then
        // negative, and its hex is already 8 digits long, so this padding never runs for those
        // inputs.
        String valueS = Integer.toHexString(~value);
        len = valueS.length();
        if (valueS.length() < 8) {
            for(i = 0; i < 8 - len; ++i) {
                valueS = "0" + valueS;
            }
        }

        Logger.logInfo("valueS:" + valueS);
        String blockadd = this.qposService.getBlockAddr();
        int blockAddr = Integer.parseInt(blockadd, 16);
        Logger.logDebug("a:" + blockAddr);
        // The inverted address is masked to one byte: address 4 gives ~4 = -5, and -5 & 255 = 251,
        // which is "fb".
        blockAddr = ~blockAddr;
        Logger.logInfo("addr2:" + blockAddr);
        blockAddr &= 255;
        String addValue = Integer.toHexString(blockAddr);
        Logger.logInfo("addr2:" + blockAddr);
        len = addValue.length();
        if (len < 2) {
            for(i = 0; i < 2 - len; ++i) {
                addValue = "0" + addValue;
            }
        }

        String parData = "";
        // The block address is used exactly as getBlockAddr returns it. Only its inverse is padded
        // to two digits.
        String addrBlo = "" + this.qposService.getBlockAddr() + addValue + this.qposService.getBlockAddr() + addValue;
        String[] valueOArr = ByteUtil.splitHexPairs(valueO);
        String[] reverseArr = ByteUtil.reverseArray(valueOArr);
        String[] valueSArr = ByteUtil.splitHexPairs(valueS);
        String[] reverse2Arr = ByteUtil.reverseArray(valueSArr);

        // Appended in order: value, inverse, value. The address part follows at the end.
        for(i = 0; i < reverseArr.length; ++i) {
            parData = parData + reverseArr[i];
        }

        int j;
        for(j = 0; j < reverse2Arr.length; ++j) {
            parData = parData + reverse2Arr[j];
        }

        for(i = 0; i < reverseArr.length; ++i) {
            parData = parData + reverseArr[i];
        }

        parData = parData + addrBlo;
        return parData;
    }

    /**
     * Adds to paras the fields that its two-character prefix needs, converts the hex to bytes,
     * sends it, and waits for one reply. It returns null after reporting INPUT_INVALID to the
     * service, and handleResponse then stops without any result callback. Prefixes not handled
     * below ("01", "06", "0E") are sent unchanged.
     */
    private PosResponse sendCommand(ChannelBase channel, String paras, int timeout) {
        PosCommand command = null;
        PosResponse response = null;
        String data = this.qposService.getData();
        // The block address must fit in one byte's two hex digits. A longer address is rejected
        // before any prefix is handled.
        if (this.qposService.getBlockAddr().length() > 2) {
            this.qposService.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }

        int re;
        int i;
        if (paras.startsWith("02")) {
            if (data.length() > 12) {
                this.qposService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            } else {
                // Data of 12 characters or fewer is padded with 'f' up to 12. For example, "ffff"
                // gets 8 more 'f's. Empty data gives a remainder of 0, so it stays empty.
                re = data.length() % 12;
                if (re != 0) {
                    for(i = 0; i < 12 - re; ++i) {
                        data = data.toLowerCase() + "F".toLowerCase();
                        Logger.logInfo("da:" + data);
                    }
                }
            }

            // The command layout is block address, then "0" plus the UID length in decimal, then
            // the UID, then the padded data. A length of 4 is written as "04".
            if (this.uidLength < 16 && this.uidLength > 0) {
                paras = paras + this.qposService.getBlockAddr() + "0" + this.uidLength + this.cardUid + data;
            } else {
                paras = paras + this.qposService.getBlockAddr() + "0" + this.uidLength + this.cardUid + data;
            }

            Logger.logInfo("pa2:" + paras);
        } else if (paras.startsWith("03")) {
            // A read sends only the block address.
            paras = paras + this.qposService.getBlockAddr();
            Logger.logInfo("pa3:" + paras);
        } else {
            String space;
            if (paras.startsWith("04")) {
                Logger.logInfo("04");
                space = "";
                Logger.logInfo("04 data:" + data);
                // Decimal data (up to nine digits, so always an int) is written as a value block,
                // which buildValueBlock parses as decimal; other data goes as raw block data.
                if (data.matches("[0-9]{1,9}")) {
                    Logger.logInfo("04 data1:" + data);
                    space = this.buildValueBlock(data);
                    paras = paras + this.qposService.getBlockAddr() + space;
                } else {
                    Logger.logInfo("04 data2:" + data);
                    // Raw data shorter than 32 characters is padded with 'f' to 32, e.g. "abcd"
                    // gets 28 'f's. Empty data and data of 32 or more characters are passed
                    // through unpadded.
                    re = data.length() % 32;
                    if (data.length() < 32 && re != 0) {
                        for(i = 0; i < 32 - re; ++i) {
                            data = data.toLowerCase() + "F".toLowerCase();
                            Logger.logInfo("da:" + data);
                        }
                    }

                    paras = paras + this.qposService.getBlockAddr() + data;
                }

                Logger.logInfo("parData:" + space);
                Logger.logInfo("pa4:" + paras);
            } else if (paras.startsWith("05")) {
                Logger.logInfo("05 data:" + data);
                // Data goes after the block address without any length check or padding.
                paras = paras + this.qposService.getBlockAddr() + data;
            } else if (paras.startsWith("07")) {
                paras = paras + this.qposService.getBlockAddr();
            } else if (paras.startsWith("08")) {
                // Here data comes before the block address, the reverse of the other branches.
                paras = paras + this.qposService.getData() + this.qposService.getBlockAddr();
            } else if (paras.startsWith("0B")) {
                // Data shorter than 8 characters is padded with 'f' to 8. Empty data therefore
                // becomes 8 'f's, and a 6-character string gains 2.
                if (data.length() < 8) {
                    re = data.length() % 8;

                    for(i = 0; i < 8 - re; ++i) {
                        data = data.toLowerCase() + "F".toLowerCase();
                        Logger.logInfo("da:" + data);
                    }
                }

                paras = paras + this.qposService.getBlockAddr() + data;
            } else if (paras.startsWith("0D")) {
                // More than 8 characters is rejected, and shorter data is padded to 8. This
                // command carries no block address.
                if (data.length() > 8) {
                    this.qposService.onError(QPOSService.Error.INPUT_INVALID);
                    return null;
                } else if (data.length() < 8) {
                    re = data.length() % 8;

                    for(i = 0; i < 8 - re; ++i) {
                        data = data.toLowerCase() + "F".toLowerCase();
                        Logger.logInfo("da:" + data);
                    }
                }

                paras = paras + data;
            } else if (paras.startsWith("0F")) {
                // A one-byte length prefix gives the data length in bytes, which is half its hex
                // length. For example, 10 hex characters give "05". Two digits hold lengths up to
                // 255 bytes.
                space = Integer.toHexString(this.qposService.getData().length() / 2);
                if (space.length() < 2) {
                    space = "0" + space;
                }

                paras = paras + space + this.qposService.getData();
            }
        }

        // The timeout parameter goes only into the command. The wait for the reply always uses the
        // fixed 30 passed to receive.
        command = new PosCommand(23, 128, timeout, ByteUtil.hexToBytes(paras));
        channel.send(command);
        response = channel.receive(30);
        return response;
    }

    /**
     * Sends the command for paras and parses the reply by the same prefix, then reports through
     * the matching QPOSService callback. If sendCommand returns null or checkResponse rejects the
     * reply, no callback runs. Otherwise a nonzero result code or a nonzero status byte leads to a
     * null or false callback.
     */
    protected void handleResponse(ChannelBase channel, String paras, int timeout) {
        PosResponse response = this.sendCommand(channel, paras, timeout);
        if (response == null) {
            return;
        }
        Logger.logDebug("---->" + ByteUtil.bytesToHex(response.slice(0, response.length())));
        boolean ok = this.qposService.checkResponse(response);
        if (ok) {
            // Parsing starts at byte 1 of the reply. Byte 1 is always read as the status.
            int index = 1;
            if (paras.startsWith("01")) {
                if (response.getResultCode() == 0) {
                    // The poll reply holds, in order, the status, card type, 2-byte ATQA, 1-byte
                    // SAK, UID length, UID, ATS length, and ATS.
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    this.cardType = Integer.toHexString(response.getByte(index++));
                    String atqa = ByteUtil.bytesToHex(response.slice(index, 2));
                    index += 2;
                    String sak = ByteUtil.bytesToHex(response.slice(index, 1));
                    Logger.logInfo("status+:" + this.status + "type:" + this.cardType + "atqa" + atqa + "sak:" + sak);
                    ++index;
                    // uidLength and cardUid are kept in fields because a later "02" command reuses
                    // them.
                    this.uidLength = response.getByte(index++);
                    this.cardUid = ByteUtil.bytesToHex(response.slice(index, this.uidLength));
                    index += this.uidLength;
                    // The ATS is read only when its length is nonzero. When the length is zero,
                    // cardAts stays an empty string in the result map.
                    int cardAtsLen = response.getByte(index++);
                    String cardAts = "";
                    if (cardAtsLen != 0) {
                        cardAts = ByteUtil.bytesToHex(response.slice(index, cardAtsLen));
                    }

                    Logger.logInfo("cardlen:" + this.uidLength + " cad:" + this.cardUid);
                    Hashtable<String, String> deviceInfoData = new Hashtable<>();
                    // The map is sent whenever the result code is 0, even if the status is
                    // nonzero. In that case it reports "poll card fail!".
                    if (this.status.equals("00")) {
                        deviceInfoData.put("status", "poll card success!");
                    } else {
                        deviceInfoData.put("status", "poll card fail!");
                    }

                    deviceInfoData.put("cardType", this.cardType);
                    deviceInfoData.put("ATQA", atqa);
                    deviceInfoData.put("SAK", sak);
                    deviceInfoData.put("cardUidLen", this.uidLength + "");
                    deviceInfoData.put("cardUid", this.cardUid);
                    if (cardAtsLen != 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if (cardAtsLen == 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    }

                    this.qposService.onSearchMifareCardResult(deviceInfoData);
                } else {
                    this.qposService.onSearchMifareCardResult(null);
                }
            } else if (paras.startsWith("0E")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        this.qposService.onFinishMifareCardResult(true);
                    } else {
                        this.qposService.onFinishMifareCardResult(false);
                    }
                } else {
                    this.qposService.onFinishMifareCardResult(false);
                }
            } else if (paras.startsWith("02")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        this.qposService.onVerifyMifareCardResult(true);
                    } else {
                        this.qposService.onVerifyMifareCardResult(false);
                    }
                } else {
                    this.qposService.onVerifyMifareCardResult(false);
                }
            } else if (paras.startsWith("03")) {
                String addr = "";
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // index is not advanced here. The address is at index, the length at index
                        // + 1, and the data from index + 2.
                        addr = ByteUtil.bytesToHex(response.slice(index, 1));
                        int cardDataLen = response.getByte(index + 1);
                        this.cardData = ByteUtil.bytesToHex(response.slice(index + 2, cardDataLen));
                        Logger.logInfo("cardDa:" + this.cardData);
                        Hashtable<String, String> data = new Hashtable<>();
                        data.put("addr", addr);
                        data.put("cardDataLen", cardDataLen + "");
                        data.put("cardData", this.cardData);
                        this.qposService.onReadMifareCardResult(data);
                    } else {
                        this.qposService.onReadMifareCardResult(null);
                    }
                } else {
                    this.qposService.onReadMifareCardResult(null);
                }
            } else if (paras.startsWith("04")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        this.qposService.onWriteMifareCardResult(true);
                    } else {
                        this.qposService.onWriteMifareCardResult(false);
                    }
                } else {
                    this.qposService.onWriteMifareCardResult(false);
                }
            } else if (paras.startsWith("05")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    String cmd = "";
                    String block = "";
                    if (this.status.equals("00")) {
                        // The reply carries the command byte and then the block byte.
                        cmd = ByteUtil.bytesToHex(response.slice(index, 1));
                        Logger.logInfo("05 cmd2:" + cmd);
                        ++index;
                        block = ByteUtil.bytesToHex(response.slice(index, 1));
                        Logger.logInfo("05 block:" + block);
                        Hashtable<String, String> deviceInfo = new Hashtable<>();
                        deviceInfo.put("Cmd", cmd);
                        deviceInfo.put("blockAddr", block);
                        this.qposService.onOperateMifareCardResult(deviceInfo);
                    } else {
                        this.qposService.onOperateMifareCardResult(null);
                    }
                } else {
                    this.qposService.onOperateMifareCardResult(null);
                }
            } else if (paras.startsWith("06")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // The reply carries a length byte followed by that many version bytes.
                        int versionLen = response.getByte(index++);
                        String cardVersion = ByteUtil.bytesToHex(response.slice(index, versionLen));
                        Hashtable<String, String> ULInfo = new Hashtable<>();
                        ULInfo.put("versionLen", versionLen + "");
                        ULInfo.put("cardVersion", cardVersion);
                        this.qposService.getMifareCardVersion(ULInfo);
                    } else {
                        this.qposService.getMifareCardVersion(null);
                    }
                } else {
                    this.qposService.getMifareCardVersion(null);
                }
            } else if (paras.startsWith("07")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // The reply carries the block address, a length byte, and that many data
                        // bytes.
                        String blockAddr = ByteUtil.bytesToHex(response.slice(index, 1));
                        ++index;
                        int dataLen = response.getByte(index++);
                        String cardData = ByteUtil.bytesToHex(response.slice(index, dataLen));
                        Hashtable<String, String> ULInfo = new Hashtable<>();
                        ULInfo.put("blockAddr", blockAddr);
                        ULInfo.put("dataLen", dataLen + "");
                        ULInfo.put("cardData", cardData);
                        this.qposService.getMifareReadData(ULInfo);
                    } else {
                        this.qposService.getMifareReadData(null);
                    }
                } else {
                    this.qposService.getMifareReadData(null);
                }
            } else if (paras.startsWith("08")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // The reply carries the start and end addresses, a length byte, and the
                        // data.
                        String startAddr = ByteUtil.bytesToHex(response.slice(index++, 1));
                        String endAddr = ByteUtil.bytesToHex(response.slice(index++, 1));
                        int dataLen = response.getByte(index++);
                        String cardData = ByteUtil.bytesToHex(response.slice(index, dataLen));
                        Hashtable<String, String> ULInfo = new Hashtable<>();
                        ULInfo.put("startAddr", startAddr);
                        ULInfo.put("endAddr", endAddr);
                        ULInfo.put("dataLen", dataLen + "");
                        ULInfo.put("cardData", cardData);
                        this.qposService.getMifareFastReadData(ULInfo);
                    } else {
                        this.qposService.getMifareFastReadData(null);
                    }
                } else {
                    this.qposService.getMifareFastReadData(null);
                }
            } else if (paras.startsWith("0B")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // Only the block address from the reply is passed on, not a map.
                        String addr = ByteUtil.bytesToHex(response.slice(index, 1));
                        this.qposService.writeMifareULData(addr);
                    } else {
                        this.qposService.writeMifareULData(null);
                    }
                } else {
                    this.qposService.writeMifareULData(null);
                }
            } else if (paras.startsWith("0D")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // dataLen is stored as "0x" followed by its decimal value, next to the hex
                        // pack bytes.
                        int dataLen = response.getByte(index++);
                        String pack = ByteUtil.bytesToHex(response.slice(index, dataLen));
                        Hashtable<String, String> data = new Hashtable<>();
                        data.put("dataLen", "0x" + dataLen);
                        data.put("pack", pack);
                        this.qposService.verifyMifareULData(data);
                    } else {
                        this.qposService.verifyMifareULData(null);
                    }
                } else {
                    this.qposService.verifyMifareULData(null);
                }
            } else if (paras.startsWith("0F")) {
                if (response.getResultCode() == 0) {
                    this.status = "0" + Integer.toHexString(response.getByte(index++));
                    if (this.status.equals("00")) {
                        // The reply carries a length byte and that many bytes, which are passed on
                        // as a hex string.
                        int responseLen = response.getByte(index++);
                        String responseData = ByteUtil.bytesToHex(response.slice(index, responseLen));
                        this.qposService.transferMifareData(responseData);
                    } else {
                        this.qposService.transferMifareData(null);
                    }
                } else {
                    this.qposService.transferMifareData(null);
                }
            }
        }

    }
}
