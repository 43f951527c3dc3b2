/*
 * Sends NFC and card commands to a POS device over a Vpos link and turns each reply into a
 * callback on the shared QPOSService. Each method builds a Command from a command byte, a
 * subcommand byte and an optional payload, sends it, and blocks on waitCommandResult with the same
 * timeout. The reply goes to checkResponse first; only when that passes are the reply bytes parsed
 * by fixed offsets and reported through an onReturn callback. The NFC methods use the 0x17 command
 * family, while cardOperation uses 0x41/0xd2 and picks one of five result callbacks from the
 * reply's first byte.
 */
package com.gardazo.xpos;

import android.util.Log;

import java.util.Hashtable;

/**
 * Holds no state of its own beyond the service reference, so each call stands alone and the caller
 * decides the order, such as powering NFC on before sending an APDU.
 */
public class CardCommandHandler {

    /**
     * Receives every parsed result and also judges whether a reply is usable; set once by the
     * constructor and shared by all methods.
     */
    private QPOSService qposService;

    protected CardCommandHandler(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Sends one APDU, given as hex text, under subcommand 0x10 and reports the card's answer
     * through onReturnNFCApduResult.
     */
    protected void transmitApdu(Vpos pos, String apduString, int timeout) {
        Command command = null;
        Response response = null;
        {
            command = new Command((byte) 0x17, (byte) 0x10, timeout,
                    Util.HexStringToByteArray(apduString));
            pos.sendCommand(command);
            response = pos.waitCommandResult(timeout);
        }
        // When the check fails this method returns without calling onReturnNFCApduResult, so no
        // result callback comes from here for that request.
        boolean success = qposService.checkResponse(response);
        if (!success)
            return;

        int index = 0;

        // response: nack(1B)+apduLen(1B)+apduMaskLen(1B)+apdu
        int re = response.getByte(index++);// nack

        // A status byte of 0 is reported as a failure with a null APDU and length 0.
        if (re == 0) {
            qposService.onReturnNFCApduResult(false, null, 0);
            return;
        }

        Tip.w("Read: " + Util.byteArray2Hex(response.getResponseBytes()));
        // Both lengths come from single bytes at offsets 1 and 2; the APDU data itself starts at
        // offset 3.
        int apduLen = Util.byteArrayToInt(new byte[]{response.getByte(index++)});
        int apduMaskLen = Util.byteArrayToInt(new byte[]{response.getByte(index++)});
        // Status 0x11 marks a long reply: 0xFF is added to both lengths, so a length byte of 0x10
        // (16) becomes 16 + 255 = 271.
        if (re == 0x11) {
            apduLen += 0xFF;
            apduMaskLen += 0xFF;
        }
        // Only apduMaskLen bytes are copied, while apduLen is passed on separately, so the hex
        // string and the reported length can differ.
        String apdu = Util.byteArray2Hex(response.getBytes(index, apduMaskLen));

        qposService.onReturnNFCApduResult(true, apdu, apduLen);
    }

    /**
     * 关闭 NFC 模块请求
     */
    protected void powerOffNfc(Vpos pos, int timeout) {
        Command command = null;
        Response response = null;
        {
            // Subcommand 0x20 carries no payload.
            command = new Command((byte) 0x17, (byte) 0x20, timeout);
            pos.sendCommand(command);
            response = pos.waitCommandResult(timeout);
        }
        boolean success = qposService.checkResponse(response);
        if (!success)
            return;
        // Success is reported as soon as checkResponse passes; the reply body is never read, and a
        // failed check produces no callback here.
        qposService.onReturnPowerOffNFCResult(true);
    }

    /**
     * 打开 NFC 模块请求
     */
    protected void powerOnNfc(Vpos pos, boolean isEncrypt, int timeout) {
        Command command = null;
        Response response = null;
        String encryptResult;
        // The encryption flag travels as a single payload byte, 01 when set and 00 otherwise.
        if (isEncrypt) {
            encryptResult = "01";
        } else {
            encryptResult = "00";
        }
        {

            // Subcommand 0x00 is the power-on request; it shares the 0x17 command byte with the
            // APDU and power-off requests.
            command = new Command((byte) 0x17, (byte) 0x00, timeout,
                    Util.HexStringToByteArray(encryptResult));
            pos.sendCommand(command);
            response = pos.waitCommandResult(timeout);
        }
        boolean success = qposService.checkResponse(response);
        if (!success)
            return;

        int index = 0;
        int re = response.getByte(index++);

        // A status byte of 0 is reported as failure with null KSN and ATR and length 0.
        if (re == 0) {
            qposService.onReturnPowerOnNFCResult(false, null, null, 0);
            return;
        }

        // The KSN is a fixed 10 bytes at offsets 1 to 10, so the ATR length sits at offset 11, the
        // copied length at 12, and the ATR data starts at 13.
        String ksn = Util.byteArray2Hex(response.getBytes(index, 10));
        index += 10;
        int atrLen = response.getByte(index++);
        int atrMaskLen = response.getByte(index++);
        // As with APDU replies, atrMaskLen decides how many bytes are copied, while atrLen is
        // passed through unchanged.
        String atr = Util.byteArray2Hex(response.getBytes(index, atrMaskLen));

        qposService.onReturnPowerOnNFCResult(true, ksn, atr, atrLen);
    }

    /**
     * Builds a hex payload of type, cardsType, a length field and the APDU, sends it as 0x41/0xd2,
     * and routes the reply by its operation byte.
     */
    protected void cardOperation(Vpos pos, String type, String cardsType,
                                 String apdu, int timeout) {
        Command command = null;
        Response response = null;

        String len = "0000";
        String cardType = "";

        // An empty APDU keeps the length field at "0000"; otherwise the length is the byte count
        // of the hex text, e.g. "00A40400" gives 8 / 2 = 4. A null apdu passes this test and
        // throws NullPointerException at apdu.length().
        if (!"".equals(apdu)) {
            len = Util.byteArray2Hex(Util.IntToHex2(apdu.length() / 2));
        }

        // The parts are joined as text before conversion, so type and cardsType must each be whole
        // hex bytes for the byte offsets to line up.
        String encryptResult = type + cardsType + len + apdu;

        {
            command = new Command(0x41, 0xd2, timeout,
                    Util.HexStringToByteArray(encryptResult));
            pos.sendCommand(command);
            response = pos.waitCommandResult(timeout);
        }
        boolean success = qposService.checkResponse(response);
        if (!success)
            return;
        int index = 0;

        // Only result code 0 is parsed; any other code is reported as Error.TIMEOUT, whatever the
        // code was.
        if (response.getResultCode() == 0) {
            // The operation byte is read at offset 0 without moving index, so each case below
            // starts by stepping past it.
            String OperationType = Util.byteArray2Hex(response.getBytes(index, 1));
            String DataBag = Util.byteArray2Hex(response.getBytes(index,
                    response.length()));

            // One table per reply collects the decoded fields under fixed keys and goes to exactly
            // one callback; the default case sends none.
            Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
            switch (OperationType) {
                case "00": {// powerOnCard()
                    // The post-increment reads offset 0 and leaves index at 1; layout is
                    // operation(1), card type(2) at offsets 1 to 2, status(1) at offset 3.
                    Util.byteArray2Hex(response.getBytes(index++, 1));
                    cardType = Util.byteArray2Hex(response.getBytes(index, 2));
                    index += 2;
                    String cardTypeString = Util.byteArray2Hex(response.getBytes(index, 1));
                    deviceInfoData.put("status", cardTypeString);
                    deviceInfoData.put("cardType", cardType);
                    qposService.onReturnPowerOnCardResult(true, deviceInfoData);
                    break;
                }
                // Same layout as power-on: card type at offsets 1 to 2, power status at offset 3.
                case "01": {// smcard powerOffCard()
                    index++;
                    cardType = Util.byteArray2Hex(response.getBytes(index, 2));
                    index += 2;
                    String cardPowerStatus = Util.byteArray2Hex(response.getBytes(index, 1));
                    deviceInfoData.put("status", cardPowerStatus);
                    deviceInfoData.put("cardType", cardType);
                    qposService.onReturnPowerOffCardResult(true, deviceInfoData);
                    break;
                }
                // The common header is operation at 0, card type at 1 to 2, status at 3, then a
                // length byte at 4; index is left at 4, and most branches add 2, so card data
                // starts at offset 6.
                case "02": {// searchCard
                    index++;
                    cardType = Util.byteArray2Hex(response.getBytes(index, 2));
                    index += 2;
                    String cardPowerTypeStatus = Util.byteArray2Hex(response.getBytes(index,
                            1));
                    index++;
                    int dateLen = response.getByte(index);
                    Log.w("datelen", "datelen==" + dateLen);
                    deviceInfoData.put("cardType", cardType);
                    deviceInfoData.put("status", cardPowerTypeStatus);
                    // Types 0001, 0008 and 0080 share one layout from offset 6: ATQA length, ATQA,
                    // one SAK byte, UID length, UID, ATS length, ATS. With an ATQA length of 2 and
                    // a UID length of 4, the SAK is at 9, the UID at 11 to 14 and the ATS length
                    // at 15.
                    if ("0001".equals(cardType)) {
                        index += 2;
                        int atqaLen = response.getByte(index++);
                        String atqa = Util.byteArray2Hex(response.getBytes(index, atqaLen));
                        index += atqaLen;
                        String sak = Util.byteArray2Hex(response.getBytes(index++, 1));
                        int uidLen = response.getByte(index++);
                        String uid = Util.byteArray2Hex(response
                                .getBytes(index, uidLen));
                        index += uidLen;
                        int atsLen = response.getByte(index++);
                        String cardAts = Util.byteArray2Hex(response.getBytes(index, atsLen));
                        deviceInfoData.put("atqaLen", atqaLen + "");
                        deviceInfoData.put("ATQA", atqa);
                        deviceInfoData.put("SAK", sak);
                        deviceInfoData.put("cardUidLen", uidLen + "");
                        deviceInfoData.put("cardUid", uid);
                        deviceInfoData.put("cardAtsLen", atsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if ("0002".equals(cardType)) {
                        index += 2;
                        int atsLen = response.getByte(index++);
                        String cardAts = Util.byteArray2Hex(response.getBytes(index, atsLen));
                        deviceInfoData.put("cardAtsLen", atsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if ("0004".equals(cardType)) {
                        index += 2;
                        String dateString = Util.byteArray2Hex(response.getBytes(index, dateLen));
                        deviceInfoData.put("dateString", dateString);
                    } else if ("0008".equals(cardType)) {
                        index += 2;
                        int atqaLen = response.getByte(index++);
                        String atqa = Util.byteArray2Hex(response.getBytes(index, atqaLen));
                        index += atqaLen;
                        String sak = Util.byteArray2Hex(response.getBytes(index++, 1));
                        int uidLen = response.getByte(index++);
                        String uid = Util.byteArray2Hex(response
                                .getBytes(index, uidLen));
                        index += uidLen;
                        int atsLen = response.getByte(index++);
                        String cardAts = Util.byteArray2Hex(response.getBytes(index, atsLen));
                        deviceInfoData.put("atqaLen", atqaLen + "");
                        deviceInfoData.put("ATQA", atqa);
                        deviceInfoData.put("SAK", sak);
                        deviceInfoData.put("cardUidLen", uidLen + "");
                        deviceInfoData.put("cardUid", uid);
                        deviceInfoData.put("cardAtsLen", atsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if ("0010".equals(cardType)) {
                        index += 2;
                        String dateString = Util.byteArray2Hex(response.getBytes(index, dateLen));
                        deviceInfoData.put("dateString", dateString);
                    } else if ("0020".equals(cardType)) {
                        index += 2;
                        String dateString = Util.byteArray2Hex(response.getBytes(index, dateLen));
                        deviceInfoData.put("dateString", dateString);
                    } else if ("0040".equals(cardType)) {
                        index++;
                        String felicaOpcode = Util.byteArray2Hex(response
                                .getBytes(index++, 1));
                        String IDmString = Util.byteArray2Hex(response
                                .getBytes(index, 8));
                        index += 8;
                        String PMmString = Util.byteArray2Hex(response
                                .getBytes(index, 8));
                        index += 8;
                        String systemCode = Util.byteArray2Hex(response
                                .getBytes(index, 2));
                        deviceInfoData.put("felicaOpcode", felicaOpcode);
                        deviceInfoData.put("IDmString", IDmString);
                        deviceInfoData.put("PMmString", PMmString);
                        deviceInfoData.put("systemCode", systemCode);
                    } else if ("0080".equals(cardType)) {
                        index += 2;
                        int atqaLen = response.getByte(index++);
                        String atqa = Util.byteArray2Hex(response
                                .getBytes(index, atqaLen));
                        index += atqaLen;

                        String sak = Util.byteArray2Hex(response.getBytes(index++, 1));
                        int uidLen = response.getByte(index++);
                        String uid = Util.byteArray2Hex(response
                                .getBytes(index, uidLen));
                        index += uidLen;
                        int atsLen = response.getByte(index++);
                        String cardAts = Util.byteArray2Hex(response.getBytes(index, atsLen));
                        deviceInfoData.put("atqaLen", atqaLen + "");
                        deviceInfoData.put("ATQA", atqa);
                        deviceInfoData.put("SAK", sak);
                        deviceInfoData.put("cardUidLen", uidLen + "");
                        deviceInfoData.put("cardUid", uid);
                        deviceInfoData.put("cardAtsLen", atsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if ("0100".equals(cardType)) {
                        index += 2;
                        int atqaLen = response.getByte(index++);
                        String atqa = Util.byteArray2Hex(response
                                .getBytes(index, atqaLen));
                        index += atqaLen;
                        int uidLen = response.getByte(index++);
                        String uid = Util.byteArray2Hex(response
                                .getBytes(index, uidLen));
                        deviceInfoData.put("atqaLen", atqaLen + "");
                        deviceInfoData.put("ATQA", atqa);
                        deviceInfoData.put("cardUidLen", uidLen + "");
                        deviceInfoData.put("cardUid", uid);
                    } else if ("00020004".equals(cardType)) {
                        index++;
                        cardType = Util.byteArray2Hex(response.getBytes(index, 2));
                        index += 2;
                        cardPowerTypeStatus = Util.byteArray2Hex(response.getBytes(index++, 1));

                        String dateString = Util.byteArray2Hex(response.getBytes(index,
                                response.length()));
                        deviceInfoData.put("cardType", cardType);
                        deviceInfoData.put("status", cardPowerTypeStatus);
                        deviceInfoData.put("dateString", dateString);

                    }
                    // Sent for every searchCard reply, so an unmatched card type still arrives
                    // with its cardType and status keys.
                    qposService.onReturnSearchCardResult(true, deviceInfoData);
                    break;
                }
                case "03": {// readCard
                    index++;// skip OperationType
                    cardType = Util.byteArray2Hex(response.getBytes(index, 2));// cardType
                    index += 2;
                    String cardPowerStatus = Util.byteArray2Hex(response.getBytes(index++, 1));// cardPowerStatus
                    // The data length is read from offset 4, but the data starts at 6, two bytes
                    // on; with a length of 16 the data is taken from offsets 6 to 21.
                    int dateLen = response.getByte(index);
                    index += 2;
                    String dateString = Util.byteArray2Hex(response.getBytes(index, dateLen));// date
                    deviceInfoData.put("cardType", cardType);
                    deviceInfoData.put("status", cardPowerStatus);
                    deviceInfoData.put("dateLen", dateLen + "");
                    deviceInfoData.put("dateString", dateString);
                    qposService.onReturnReadCardResult(true, deviceInfoData);
                    break;
                }
                // Checking a card returns only the header: card type at offsets 1 to 2 and status
                // at 3.
                case "04": {// checkCard
                    index++;// skip OperationType
                    cardType = Util.byteArray2Hex(response.getBytes(index, 2));// cardType
                    index += 2;
                    String status = Util.byteArray2Hex(response.getBytes(index, 1));// status
                    deviceInfoData.put("cardType", cardType);
                    deviceInfoData.put("status", status);
                    qposService.onReturnCheckCardResult(true, deviceInfoData);
                    break;
                }
                // An unknown operation byte ends the call with no callback and no error.
                default:
                    break;

            }
        } else {
            qposService.onError(QPOSService.Error.TIMEOUT);// 超时
        }

    }
}
