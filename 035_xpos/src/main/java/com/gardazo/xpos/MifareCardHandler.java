/*
 * Runs Mifare card operations over a command channel and reports each outcome through callbacks on
 * QPOSService. handleResponse passes the operation code to exchange, which adds the block address,
 * key or data and a stored UID, sends one frame and returns the reply. handleResponse then parses
 * that reply according to the same code prefix. A successful "01" poll fills cardUid and
 * cardUidLen, and the "02" command later embeds them, so a poll must come first for a real UID to
 * be sent. statusCode and the card fields are instance state that each reply overwrites.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class MifareCardHandler {

    /**
     * Supplies the block address and the key or data string through getMifareData, and receives
     * every result and error callback.
     */
    private QPOSService service;

    protected MifareCardHandler(QPOSService service) {
        this.service = service;
    }

    /**
     * Holds "0" plus the unpadded hex of the reply's status byte; only a zero byte gives "00",
     * which every branch treats as success.
     */
    private String statusCode = "";
    /**
     * Holds the unpadded hex of the poll reply's type byte, so 6 reads "6" and 18 reads "12".
     */
    private String cardType = "";
    /**
     * Set only by a successful "01" reply and stays 0 until then; the "02" command sends it as "0"
     * plus its decimal value.
     */
    private int cardUidLen = 0;
    private String cardUid = "";
    /**
     * Holds the hex of the data bytes returned by a successful "03" reply.
     */
    private String cardData = "";
    private ArrayList<String> cachedRecords = new ArrayList<String>();

    /**
     * The ordinals line up with the type byte tested in handleResponse: CLASSIC_1K through
     * CLASSIC_4K_CL2 are 6 to 9, and the four CLASSIC_..._PLUS_... constants are 18 to 21, hex 12
     * to 15.
     */
    public enum NfcCardType {
        NFC_CARD_BEGIN, NFC_CARD_MIFARE_DESFIRE_CL1, NFC_CARD_MIFARE_DESFIRE_CL2,
        NFC_CARD_MIFARE_ULTRALIGHT, NFC_CARD_MIFARE_MINI, NFC_CARD_MIFARE_MINI_CL2,
        NFC_CARD_MIFARE_CLASSIC_1K, NFC_CARD_MIFARE_CLASSIC_4K,
        NFC_CARD_MIFARE_CLASSIC_1K_CL2, NFC_CARD_MIFARE_CLASSIC_4K_CL2,
        NFC_CARD_MIFARE_PLUS_2K, NFC_CARD_MIFARE_PLUS_4K,
        NFC_CARD_MIFARE_PLUS_CL2_2K, NFC_CARD_MIFARE_PLUS_CL2_4K,
        NFC_CARD_MIFARE_SMART_MX_1K, NFC_CARD_MIFARE_SMART_MX_4K,
        NFC_CARD_MIFARE_SMART_MX_CL2,
        NFC_CARD_MIFARE_TNP3xxx, NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K, NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K, NFC_CARD_QUICK_PASS, NFC_CARD_END;
    }

    protected void handleResponse(CommandChannel channel, String handleType,
            int timeoutSeconds) {

        ResponseFrame responseFrame = exchange(channel, handleType, timeoutSeconds);
        // A null reply, such as after exchange has raised INPUT_INVALID, ends here with no result
        // callback.
        if (responseFrame == null) {
            return;
        }
        DebugLog.verbose("---->" + HexUtil.toHexString(responseFrame.getBytes(0, responseFrame.length())));
        // Byte 0 is never read; every branch starts parsing at offset 1.
        int index = 1;
        if (handleType.startsWith("01")) {
            if (responseFrame.getResultCode() == 0) {
                statusCode = "0" + Integer.toHexString(responseFrame.getByte(index++));
                cardType = Integer.toHexString(responseFrame.getByte(index++));
                DebugLog.debug("status+:" + statusCode + "type:" + cardType);
                index = index + 3;// skip three bytes not used here
                // After the status, type and three skipped bytes, the UID length sits at offset 6,
                // so the frame needs at least seven bytes.
                if (responseFrame.length() <= index) {
                    service.onSearchMifareCardResult(null);
                    return;
                }
                int uidLen = responseFrame.getByte(index++);// get card uid
                                                            // len
                // the uid is followed by the ats length byte
                if (uidLen < 0 || !fitsInFrame(responseFrame, index, uidLen + 1)) {
                    service.onSearchMifareCardResult(null);
                    return;
                }
                cardUidLen = uidLen;
                cardUid = HexUtil.toHexString(responseFrame.getBytes(index,
                        cardUidLen));
                index += cardUidLen;
                // Example: a 4-byte UID fills offsets 7 to 10, the ATS length is at 11 and the ATS
                // starts at 12, so the frame must hold 12 plus that length.
                int AtsLen = responseFrame.getByte(index++);
                if (!fitsInFrame(responseFrame, index, AtsLen)) {
                    service.onSearchMifareCardResult(null);
                    return;
                }
                String ats = "";
                if (AtsLen != 0x00) {

                    ats = HexUtil.toHexString(responseFrame.getBytes(index, AtsLen));

                }
                DebugLog.debug("cardlen:" + cardUidLen + " cad:" + cardUid);

                Hashtable<String, String> decodeResponse = new Hashtable<String, String>();
                if (statusCode.equals("00")) {
                    decodeResponse.put("status", "poll card success!");
                } else {
                    decodeResponse.put("status", "poll card fail!");
                }
                // These hex strings are the type values 6 to 9 and 0x12 to 0x15.
                if (cardType.equals("12") || cardType.equals("13")
                        || cardType.equals("14") || cardType.equals("15")
                        || cardType.equals("6") || cardType.equals("7")
                        || cardType.equals("8") || cardType.equals("9")) {
                    decodeResponse.put("cardType", "This is Mifare classic card");
                } else {
                    decodeResponse.put("cardType",
                            "This is not Mifare classic card");
                }
                decodeResponse.put("cardUidLen", cardUidLen + "");
                decodeResponse.put("cardUid", cardUid);
                // cardAts is put only when the ATS is non-empty, while cardAtsLen is always put.
                if (AtsLen != 0) {
                    decodeResponse.put("cardAtsLen", AtsLen + "");
                    decodeResponse.put("cardAts", ats);
                } else if (AtsLen == 0) {
                    decodeResponse.put("cardAtsLen", AtsLen + "");
                }
                service.onSearchMifareCardResult(decodeResponse);
            } else {
                service.onSearchMifareCardResult(null);
            }
        } else if (handleType.startsWith("0E")) {
            // This branch and the "02" and "04" branches report true only for a zero result code
            // and a status of "00".
            if (responseFrame.getResultCode() == 0) {
                statusCode = "0" + Integer.toHexString(responseFrame.getByte(index++));
                if (statusCode.equals("00")) {
                    service.onFinishMifareCardResult(true);
                } else {
                    service.onFinishMifareCardResult(false);
                }
            } else {
                service.onFinishMifareCardResult(false);
            }
        } else if (handleType.startsWith("02")) {
            if (responseFrame.getResultCode() == 0) {
                statusCode = "0" + Integer.toHexString(responseFrame.getByte(index++));
                if (statusCode.equals("00")) {

                    service.onVerifyMifareCardResult(true);

                } else {
                    service.onVerifyMifareCardResult(false);
                }
            } else {
                service.onVerifyMifareCardResult(false);
            }
        } else if (handleType.startsWith("03")) {
            if (responseFrame.getResultCode() == 0) {
                statusCode = "0" + Integer.toHexString(responseFrame.getByte(index++));
                if (statusCode.equals("00")) {
                    // Byte 2 is skipped and byte 3 gives the count of data bytes, which start at
                    // byte 4. A frame of three bytes or fewer yields -1, which fitsInFrame
                    // rejects, so the read reports false.
                    int blockNo = responseFrame.length() > index + 1
                            ? responseFrame.getByte(index + 1) : -1;
                    if (!fitsInFrame(responseFrame, index + 2, blockNo)) {
                        service.onReadWriteMifareCardResult(false);
                        return;
                    }
                    cardData = HexUtil.toHexString(responseFrame.getBytes(
                                    index + 2, blockNo));
                    DebugLog.debug("cardDa:" + cardData);
                    service.onReadWriteMifareCardResult(true);
                } else {
                    service.onReadWriteMifareCardResult(false);
                }
            } else {
                service.onReadWriteMifareCardResult(false);
            }
        } else if (handleType.startsWith("04")) {
            if (responseFrame.getResultCode() == 0) {
                statusCode = "0" + Integer.toHexString(responseFrame.getByte(index++));
                if (statusCode.equals("00")) {
                    service.onReadWriteMifareCardResult(true);
                } else {
                    service.onReadWriteMifareCardResult(false);
                }
            } else {
                service.onReadWriteMifareCardResult(false);
            }
        }
    }

    /**
     * Guards getBytes by rejecting a negative offset or length and any range that ends past the
     * frame; a zero length at the frame's end passes.
     */
    private static boolean fitsInFrame(ResponseFrame frame, int offset, int len) {
        return offset >= 0 && len >= 0 && offset + len <= frame.length();
    }

    /**
     * Builds the command hex by appending service values after the prefix. Codes other than "02",
     * "03" and "04" are sent unchanged.
     */
    private ResponseFrame exchange(CommandChannel channel, String command, int timeoutSeconds) {
        CommandFrame responseCommand = null;
        ResponseFrame responseFrame = null;

        String key = service.getMifareData();
        // Checks the block address before any prefix is handled, so an address longer than two
        // characters fails every operation with INPUT_INVALID.
        if (service.getMifareBlockAddress().length() > 2) {
            service.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        if (command.startsWith("02")) {
            // Pads the key with lowercase "f" up to 12 hex characters (6 bytes); "A0B1" becomes
            // "a0b1ffffffff". A key of exactly 12 characters keeps its case.
            if (key.length() <= 12) {
                int count = key.length();
                for (int i = 0; i < 12 - count; i++) {
                    key = key.toLowerCase() + "F".toLowerCase();
                    DebugLog.debug("da:" + key);
                }
            } else {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            // Both branches build the same string, and the UID length is written as "0" plus its
            // decimal value, so 4 gives "04". Without a prior poll this is "00" and an empty UID.
            if (cardUidLen < 16 && cardUidLen > 0) {

                command = command + service.getMifareBlockAddress() + "0" + (cardUidLen)
                        + cardUid + key;
            } else {

                command = command + service.getMifareBlockAddress() + "0" + cardUidLen + cardUid
                        + key;
            }
            DebugLog.debug("pa2:" + command);
        } else if (command.startsWith("03")) {
            command = command + service.getMifareBlockAddress();
            DebugLog.debug("pa3:" + command);
        } else if (command.startsWith("04")) {
            // The data is padded the same way up to 32 hex characters (16 bytes) and placed after
            // the block address.
            if (key.length() <= 32) {
                int count = key.length();
                for (int i = 0; i < 32 - count; i++) {
                    key = key.toLowerCase() + "F".toLowerCase();
                    DebugLog.debug("da:" + key);
                }
                DebugLog.debug("da:" + key);

            } else {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            command = command + service.getMifareBlockAddress() + key;

            DebugLog.debug("pa4:" + command);
        }

        // An odd-length or non-hex command string depends on how hexStringToBytes handles it.
        responseCommand = new CommandFrame(23, 128, timeoutSeconds, HexUtil.hexStringToBytes(command));
        channel.sendCommand(responseCommand);
        // The reply is awaited with a fixed 30 rather than timeoutSeconds, which travels only
        // inside the sent frame.
        responseFrame = channel.receiveResponse(30);
        return responseFrame;

    }
}
