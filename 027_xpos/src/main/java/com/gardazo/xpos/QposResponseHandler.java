/*
 * Sends commands to a card-reading terminal over a Bluetooth channel, decodes the binary replies
 * and passes the results to the owning QPOSService through its callback methods. Each protected
 * method calls a private helper that builds a PosCommand, sends it and blocks on receiveResponse
 * with a timeout; the reply then goes through posService.checkResponse, and nothing is parsed or
 * reported if that check fails. Most replies are read as length-prefixed fields and are delivered
 * as string Hashtables or booleans. The trade-log fields keep their values between calls, so a
 * GetAll request must come before GetOne for the count check to use the right total.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * <p/>
 * Qpos response
 */
public class QposResponseHandler {

    /**
     * Every result leaves this class through this service, and it also decides through
     * checkResponse whether a reply may be parsed.
     */
    private QPOSService posService;

    /**
     * Set by each GetOne request in sendTransactionCommand and compared in doTransaction against
     * the count from the last GetAll.
     */
    private int tradeLogIndex = 0; //use to get specified trade log
    /**
     * Two hex characters taken from the last GetAll reply; they stay in place until the next
     * GetAll with a non-null reply and gate the GetAll callback in doTransaction.
     */
    private String tradeLogNum = "";
    /**
     * Two hex characters from the last GetOne reply; doTransaction uses them to choose between
     * magnetic-stripe, EMV and offline contactless parsing.
     */
    private String oneTradeFlag = "";

    /**
     * Creates the handler that reports the parsed responses to the service.
     *
     * @param esc
     */
    protected QposResponseHandler(QPOSService esc) {
        // Keeps only this reference; the trade-log fields start empty, so GetOne handling skips
        // the count check until a GetAll has been sent.
        this.posService = esc;

    }

    /**
     * set the system's sleep time, more than the time the device has been automatically off.
     *
     * @param pos
     * @param timeout
     */
    protected void setSleepTime(BluetoothChannelBase pos, int timeout) {

        // The result of checkResponse is reported as is, so a failed or missing reply reports
        // false instead of reporting nothing.
        PosResponse response = sendSleepTimeCommand(pos, timeout);

        boolean success = posService.checkResponse(response);
        posService.onReturnSetSleepTimeResult(success);
    }

    protected boolean checkCardExist(BluetoothChannelBase pos, int timeout) {
        // Returns false without any callback when checkResponse fails; the callback runs only for
        // the two known reply values.
        PosResponse response = sendCardCheck(pos, timeout);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return false;
        }

        // The whole payload is compared as one hex string, so a one-byte 0x01 gives "01", while a
        // longer payload matches neither case and falls through to return false with no callback.
        String isCardExist = ByteUtil.bytesToHexString(response.getBytes(0, response.length()));
        boolean cardIsExist = false;
        if (isCardExist.equals("00")) {
            cardIsExist = false;
            posService.onQposIsCardExist(cardIsExist);
            return false;
        } else if (isCardExist.equals("01")) {
            cardIsExist = true;
            posService.onQposIsCardExist(cardIsExist);
            return true;
        }
        return false;
    }


    protected void getPosId(BluetoothChannelBase pos, int timeout) {
        // The reply is a chain of fields, each one a length byte followed by that many bytes;
        // index always points at the next length byte.
        PosResponse response = sendPosIdQuery(pos, timeout);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        AppLogger.debug("pos id : " + ByteUtil.bytesToHexString(response.getBytes(0, response.length())));
        int countLen = response.length();
        int index = 0;
        // The PSAM id and POS id are rendered as hex, while merchant id, vendor code, device
        // number and PSAM number further down are decoded as text with the platform default
        // charset.
        int psamIdLen = response.getByte(index++);////psam
        String psamId = ByteUtil.bytesToHexString(response.getBytes(index, psamIdLen));
        index += psamIdLen;
        int posIdLen = response.getByte(index++);////pos id
        String posId = ByteUtil.bytesToHexString(response.getBytes(index, posIdLen));
        index += posIdLen;
        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";
        int merchantIdLen = response.getByte(index++);////merchantId (Business number)
        merchantId = new String(response.getBytes(index, merchantIdLen));
        index += merchantIdLen;
        int vendorCodeLen = response.getByte(index++);
        vendorCode = new String(response.getBytes(index, vendorCodeLen));
        index += vendorCodeLen;
        // Everything after the vendor code is optional: each group is read only while index is
        // still below the payload length, so older firmware that stops earlier leaves the later
        // keys as empty strings.
        if (index < countLen) {
            int deviceNumberLen = response.getByte(index++);
            deviceNumber = new String(response.getBytes(index, deviceNumberLen));
            index += deviceNumberLen;
            int psamNoLen = response.getByte(index++);
            psamNo = new String(response.getBytes(index, psamNoLen));
            index += psamNoLen;
        }
        String csn = "";
        if (index < countLen) {
            int csnLen = response.getByte(index++);////csn
            csn = ByteUtil.bytesToHexString(response.getBytes(index, csnLen));
            index += csnLen;
        }
        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        // The five key-status fields are read as one group, so a reply that has tmk0 must also
        // carry tmk1 to tmk4.
        if (index < countLen) {
            int tmk0Len = response.getByte(index++);////tmk status
            tmk0Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk0Len));
            index += tmk0Len;
            int tmk1Len = response.getByte(index++);
            tmk1Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk1Len));
            index += tmk1Len;
            int tmk2Len = response.getByte(index++);
            tmk2Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk2Len));
            index += tmk2Len;
            int tmk3Len = response.getByte(index++);
            tmk3Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk3Len));
            index += tmk3Len;
            int tmk4Len = response.getByte(index++);
            tmk4Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk4Len));
            index += tmk4Len;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);//keyboardflag
            keyboardflag = ByteUtil.bytesToHexString(response.getBytes(index, keyboardflaglen));
            // Only an exact "00" means false; a zero-length field gives "" and so becomes "true",
            // as does any multi-byte value.
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        String mac = "";
        // Any exception while reading the address is swallowed, so mac keeps whatever it last
        // held, either "" or the hex not yet reversed, and the other fields are still reported.
        try {
            if (index < countLen) {
                int maclen = response.getByte(index++);////Qpos bluetooth address
                mac = ByteUtil.bytesToHexString(response.getBytes(index, maclen));
                index += maclen;
                if (mac.length() != 0) {
                    // reverse the byte order of the address and separate the bytes with ':'
                    byte[] macarr = mac.getBytes();
                    // Worked example: bytes 11 22 33 44 55 66 give hex "112233445566"; the loop
                    // takes character pairs from the end and puts a colon after each one except
                    // the last, giving "66:55:44:33:22:11", which is 12 characters plus 5 colons,
                    // matching the buffer size.
                    int macarrlen = macarr.length;
                    byte[] macsrc = new byte[macarrlen + 5];
                    int outIndex = 0;
                    // The loop body takes an extra i-- to read the second character of each pair,
                    // so i moves two places per pass; the colon is skipped once i reaches 0, which
                    // happens on the last pair.
                    for (int i = macarrlen - 1; i >= 0; i--) {
                        macsrc[outIndex + 1] = (byte) macarr[i--];
                        macsrc[outIndex] = (byte) macarr[i];
                        outIndex += 2;
                        if (i != 0)
                            macsrc[outIndex++] = (byte) ':';
                    }
                    mac = new String(macsrc);
                }
            }
        } catch (Exception e) {

        }
        // Every key is always put, with "" for fields the reply did not carry; the Bluetooth
        // address appears only in this callback and not in queryPosId.
        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        ksnDict.put("posId", posId);
        ksnDict.put("psamId", psamId);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", deviceNumber);
        ksnDict.put("psamNo", psamNo);
        ksnDict.put("csn", csn);
        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);
        ksnDict.put("isKeyboard", keyboardflag);
        ksnDict.put("macAddress", mac);
        posService.onQposIdResult(ksnDict);
    }

    /**
     * Parses the same layout as getPosId but returns the table instead of using a callback and
     * does not read the Bluetooth address; a change to the reply format has to be made in both
     * methods. A failed check returns an empty table, not null.
     */
    protected Hashtable<String, String> queryPosId(BluetoothChannelBase pos, int timeout) {
        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        PosResponse response = sendPosIdQuery(pos, timeout);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return ksnDict;
        }
        AppLogger.debug("pos id : " + ByteUtil.bytesToHexString(response.getBytes(0, response.length())));
        int countLen = response.length();
        int index = 0;
        int psamIdLen = response.getByte(index++);////psam
        String psamId = ByteUtil.bytesToHexString(response.getBytes(index, psamIdLen));
        index += psamIdLen;
        int posIdLen = response.getByte(index++);////pos id
        String posId = ByteUtil.bytesToHexString(response.getBytes(index, posIdLen));
        index += posIdLen;
        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";
        int merchantIdLen = response.getByte(index++);////merchantId
        merchantId = new String(response.getBytes(index, merchantIdLen));
        index += merchantIdLen;
        int vendorCodeLen = response.getByte(index++);
        vendorCode = new String(response.getBytes(index, vendorCodeLen));
        index += vendorCodeLen;
        if (index < countLen) {
            int deviceNumberLen = response.getByte(index++);
            deviceNumber = new String(response.getBytes(index, deviceNumberLen));
            index += deviceNumberLen;
            int psamNoLen = response.getByte(index++);
            psamNo = new String(response.getBytes(index, psamNoLen));
            index += psamNoLen;
        }
        String csn = "";
        if (index < countLen) {
            int csnLen = response.getByte(index++);////csn
            csn = ByteUtil.bytesToHexString(response.getBytes(index, csnLen));
            index += csnLen;
        }
        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        if (index < countLen) {
            int tmk0Len = response.getByte(index++);////tmk status
            tmk0Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk0Len));
            index += tmk0Len;
            int tmk1Len = response.getByte(index++);
            tmk1Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk1Len));
            index += tmk1Len;
            int tmk2Len = response.getByte(index++);
            tmk2Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk2Len));
            index += tmk2Len;
            int tmk3Len = response.getByte(index++);
            tmk3Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk3Len));
            index += tmk3Len;
            int tmk4Len = response.getByte(index++);
            tmk4Status = ByteUtil.bytesToHexString(response.getBytes(index, tmk4Len));
            index += tmk4Len;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);//keyboardflag
            keyboardflag = ByteUtil.bytesToHexString(response.getBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        ksnDict.put("posId", posId);
        ksnDict.put("psamId", psamId);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", deviceNumber);
        ksnDict.put("psamNo", psamNo);
        ksnDict.put("csn", csn);
        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);
        ksnDict.put("isKeyboard", keyboardflag);
        return ksnDict;
    }

    /**
     * Gets the uid and the ksn numbers (PIN, TRACK, EMV) of the device.
     */
    protected void getKsn(BluetoothChannelBase pos) {
        PosResponse response = queryKsn(pos);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        AppLogger.debug("ksn : " + ByteUtil.bytesToHexString(response.getBytes(0, response.length())));

        int index = 0;
        // Unlike the other parsers, this one has no end-of-payload checks: the reply must contain
        // all four length-prefixed fields in the order uid, track KSN, EMV KSN, PIN KSN.
        int uidLen = response.getByte(index++);////uid
        String uid = ByteUtil.bytesToHexString(response.getBytes(index, uidLen));
        index += uidLen;
        int trackKsnLen = response.getByte(index++);////track ksn
        String trackKsn = ByteUtil.bytesToHexString(response.getBytes(index, trackKsnLen));
        index += trackKsnLen;
        int emvKsnLen = response.getByte(index++);////emv ksn
        String emvKsn = ByteUtil.bytesToHexString(response.getBytes(index, emvKsnLen));
        index += emvKsnLen;
        int pinKsnLen = response.getByte(index++);////pin ksn
        String pinKsn = ByteUtil.bytesToHexString(response.getBytes(index, pinKsnLen));
        index += pinKsnLen;

        Hashtable<String, String> ksnDict = new Hashtable<String, String>();
        ksnDict.put("pinKsn", pinKsn);
        ksnDict.put("trackKsn", trackKsn);
        ksnDict.put("emvKsn", emvKsn);
        ksnDict.put("uid", uid);

        posService.onQposKsnResult(ksnDict);
    }

    /**
     * Get device basic information
     */
    protected void getDeviceInfo(BluetoothChannelBase pos) {
        // The reply starts with nine fixed length-prefixed fields (three version strings, battery
        // voltage, charging, USB and three track flags), followed by optional fields read only
        // while bytes remain.
        PosResponse response = queryDeviceInfo(pos);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        AppLogger.debug("device info : " + ByteUtil.bytesToHexString(response.getBytes(0, response.length())));
        int countLen = response.length();
        int index = 0;
        int bootloaderVersionLen = response.getByte(index++);////bootloader Version
        final String bootloaderVersion = new String(response.getBytes(index, bootloaderVersionLen));
        index += bootloaderVersionLen;
        int firmwareVersionLen = response.getByte(index++);////firmware version
        final String firmwareVersion = new String(response.getBytes(index, firmwareVersionLen));
        index += firmwareVersionLen;
        int hardwareVersionLen = response.getByte(index++);////hardware Version
        String hardwareVersion = new String(response.getBytes(index, hardwareVersionLen));
        String SUB = "";
        // Splits a hardware version longer than three characters, for example "ABC12" becomes
        // hardwareVersion "ABC" and SUB "12"; three characters or fewer leave SUB as "".
        if (hardwareVersion.length() > 3) {
            SUB = hardwareVersion.substring(3, hardwareVersionLen);
            hardwareVersion = hardwareVersion.substring(0, 3);
        }
        index += hardwareVersionLen;
        int batteryLevelLen = response.getByte(index++);////battery level
        AppLogger.debug("batteryLevelLen:" + batteryLevelLen);
        // The voltage bytes are turned into an integer by ByteUtil.bytesToInt and given a " mV"
        // suffix; the byte order it uses is the one ByteUtil defines.
        final String batteryLevel = ByteUtil.bytesToInt(response.getBytes(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;
        int isChargingLen = response.getByte(index++);////is charging
        String isCharging = ByteUtil.bytesToHexString(response.getBytes(index, isChargingLen));
        // As with every flag in this method, only exactly "00" gives "false"; an empty or longer
        // field gives "true".
        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;
        int isUsbConnectedLen = response.getByte(index++);////usb
        String isUsbConnected = ByteUtil.bytesToHexString(response.getBytes(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;
        int isSupportedTrack1Len = response.getByte(index++);////trace 1
        String isSupportedTrack1 = ByteUtil.bytesToHexString(response.getBytes(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }
        index += isSupportedTrack1Len;
        int isSupportedTrack2Len = response.getByte(index++);////trace2
        String isSupportedTrack2 = ByteUtil.bytesToHexString(response.getBytes(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }
        index += isSupportedTrack2Len;
        int isSupportedTrack3Len = response.getByte(index++);////trace3
        String isSupportedTrack3 = ByteUtil.bytesToHexString(response.getBytes(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        index += isSupportedTrack3Len;
        String dataEncryptionMode = "";
        if (index < countLen) {
            int dataEncryptionModeLen = response.getByte(index++);
            dataEncryptionMode = ByteUtil.bytesToHexString(response.getBytes(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }
        // The encryption mode is only logged and is not put in the result table.
        AppLogger.verbose("dataEncryptionMode: " + dataEncryptionMode);
        String updateWorkKeyFlag = "";
        if (index < countLen) {
            int updateWorkKeyFlagLen = response.getByte(index++);//updateWorkKey
            updateWorkKeyFlag = ByteUtil.bytesToHexString(response.getBytes(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }
        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);//keyboardflag
            keyboardflag = ByteUtil.bytesToHexString(response.getBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        String batteryPercentage = "";
        if (index < countLen) {
            int batteryPercentagelen = response.getByte(index++);
            // Only the first byte of the field is used, and Java bytes are signed, so a raw 0xC8
            // reads as -56 and is clamped to "0%", while 0x64 gives "100%".
            int level = response.getBytes(index, batteryPercentagelen)[0];
            if (level > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }
            batteryPercentage = String.valueOf(level);
            batteryPercentage += "%";
            index += batteryPercentagelen;
        }
        Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
        deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
        deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
        deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
        deviceInfoData.put("bootloaderVersion", bootloaderVersion);
        deviceInfoData.put("firmwareVersion", firmwareVersion);
        deviceInfoData.put("isUsbConnected", isUsbConnected);
        deviceInfoData.put("isCharging", isCharging);
        deviceInfoData.put("batteryLevel", batteryLevel);
        deviceInfoData.put("hardwareVersion", hardwareVersion);
        deviceInfoData.put("SUB", SUB);
        deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        deviceInfoData.put("isKeyboard", keyboardflag);
        deviceInfoData.put("batteryPercentage", batteryPercentage);
        posService.onQposInfoResult(deviceInfoData);
    }

    /**
     * response Management master key settings
     *
     * @param pos
     * @param pinData
     */

    protected void setManagementKey(BluetoothChannelBase pos, String pinData) {
        // Sends the hex string as bytes; the callback gets true only when the response id equals
        // 0x24, and nothing is reported when checkResponse fails.
        PosResponse response = sendManagementKeyCommand(pos, pinData);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        boolean cmdResult = false;
        byte id = response.getResponseId();
        if (!success) {
            return;
        }
        cmdResult = id == 0x24;
        posService.onSetManagementKey(cmdResult);
    }

    protected void setBuzzer(BluetoothChannelBase pos, int paras) {
        PosResponse response = sendBuzzer(pos, paras);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        // Success is judged by the response id equalling 0x24, not by the result code that most
        // other methods here use.
        byte id = response.getResponseId();
        AppLogger.debug("-->uc.length" + response.length());
        boolean cmdResult = false;
        cmdResult = id == 0x24;
        posService.onSetBuzzerResult(cmdResult);
    }

    /**
     * Query the uid and the ksn numbers (PIN, TRACK, EMV) of the device.
     */
    private PosResponse queryKsn(BluetoothChannelBase pos) {
        PosCommand command = null;
        PosResponse response = null;
        // Asks for the uid and KSN block with a fixed 5-second wait, used both as the command
        // delay and as the receive timeout.
        command = new PosCommand(0x11, 0x40, 5);
        pos.sendCommand(command);
        response = pos.receiveResponse(5);
        return response;
    }

    private PosResponse sendBuzzer(BluetoothChannelBase pos, int paras) {
        PosCommand command = null;
        PosResponse response = null;

        String commandHex = "";
        // The parameter becomes one hex byte after the fixed "00C8" prefix: 5 gives "00C805" and
        // 200 gives "00C8c8"; values of 256 or more yield three or more hex digits, and negative
        // values yield eight.
        if (paras >= 0 && paras < 16) {
            commandHex = "00C80" + Integer.toHexString(paras);
        } else {
            commandHex = "00C8" + Integer.toHexString(paras);
        }
        command = new PosCommand(0x17, 0x90, 10, ByteUtil.hexStringToBytes(commandHex));
        pos.sendCommand(command);
        response = pos.receiveResponse(10);
        return response;
    }

    private PosResponse sendCardCheck(BluetoothChannelBase pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;

        // Sends no payload; the same timeout is used for the command and for the wait on the
        // reply.
        command = new PosCommand(0x17, (byte) 0x70, timeout);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        return response;
    }

    /**
     * Query the device id
     */
    private PosResponse sendPosIdQuery(BluetoothChannelBase pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;
        // Both getPosId and queryPosId build their reply from this query, using the caller's
        // timeout for the command and the receive.
        command = new PosCommand(0x10, 0x00, timeout);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        return response;
    }

    protected void doTransaction(BluetoothChannelBase pos, QPOSService.DoTransactionType type, int paras) {
        // The command helper also updates tradeLogNum, oneTradeFlag and tradeLogIndex, and this
        // method reads them afterwards, so the helper must run first.
        PosResponse response = sendTransactionCommand(pos, type, paras);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }

        // A non-zero result code for any request type reports onQposDoTradeLog(false); a Clear
        // request, or a GetAll or GetOne whose reply did not fill its field, reports true.
        if (response.getResultCode() == 0) {
            if (tradeLogNum != null && tradeLogNum.length() > 0 && type == QPOSService.DoTransactionType.GetAll) {
                posService.onQposDoGetTradeLogNum(tradeLogNum);
            } else if (oneTradeFlag != null && oneTradeFlag.length() > 0 && type == QPOSService.DoTransactionType.GetOne) {
                if (tradeLogNum != null && !"".equals(tradeLogNum)) {
                    // The count is parsed as hex, so "0A" means 10; a requested index above that
                    // sends a null log to the service before the record is parsed.
                    int tradeLogCount = Integer.parseInt(tradeLogNum, 16);
                    if (tradeLogIndex > tradeLogCount) {
                        posService.onQposDoGetTradeLog(null, null);
                    }
                }
                AppLogger.info("---------------dataOne go0");
                if (oneTradeFlag.equals("00")) {
                    QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;
                    TradeResultHandler doTrade = new TradeResultHandler(posService);
                    doTrade.handleTradeResult(doTra, response);
                } else if (oneTradeFlag.equals("99")) {
                    AppLogger.info("---------------dataOne 99");
                    EmvAppHandler doEmvApp = new EmvAppHandler(posService);
                    doEmvApp.processEmvData(response.getBytes(1, response.length() - 1));
                    Hashtable<String, String> hashtable = doEmvApp.parseEmvData(response.getBytes(1, response.length() - 1));

                    String iccData = hashtable.get("iccData");
                    // The ICC data starts with four hex characters giving a byte length, for
                    // example "0003" gives 6 hex characters; the batch id length follows those
                    // bytes.
                    String dataLen = iccData.substring(0, 4);
                    int len = Integer.parseInt(dataLen, 16) * 2;

                    String bachIdLen = iccData.substring(4 + len, 6 + len);
                    AppLogger.debug("icc+++" + dataLen + "  :" + bachIdLen);
                    // The batch id length is parsed as base 10 and doubled; with "04" the order id
                    // is the next 8 hex characters, so a reply shorter than that throws
                    // StringIndexOutOfBoundsException.
                    String orderId = iccData.substring(6 + len, 6 + len + Integer.parseInt(bachIdLen) * 2);

                    posService.onQposDoGetTradeLog(iccData, orderId);

                } else {
                    // Any flag other than "00" or "99" is treated as an offline contactless
                    // record.
                    String ucStr = ByteUtil.bytesToHexString(response.getBytes(0, response.length()));
                    AppLogger.debug("usstr++++" + ucStr);
                    QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
                    TradeResultHandler doTrade = new TradeResultHandler(posService);
                    doTrade.handleTradeResult(doTra, response);
                }
            } else {
                posService.onQposDoTradeLog(true);
            }


        } else {
            posService.onQposDoTradeLog(false);
        }

    }

    /**
     * Send a trade log command (clear, get the count, or get one record)
     */
    private PosResponse sendTransactionCommand(BluetoothChannelBase pos, QPOSService.DoTransactionType type, int data) {

        PosCommand command = null;
        PosResponse response = null;
        String p = "";

        // Builds the payload: "00" clears, "01" asks for the count, and GetOne sends "02000000"
        // plus the index as two hex digits (7 gives "0200000007").
        switch (type) {
            case Clear:
                p = "00"; // Delete the log operation
                break;
            case GetAll:
                p = "01"; // Gets the transaction log
                break;
            case GetOne:
                // A negative index matches neither branch, so p stays "" and the command goes out
                // with an empty payload; tradeLogIndex is still set.
                if (data >= 0 && data < 16) {
                    p = "02000000" + "0" + Integer.toHexString(data); // Gets the transaction log
                } else if (data >= 16) {
                    p = "02000000" + Integer.toHexString(data); // Gets the transaction log
                }
                tradeLogIndex = data;
                type = QPOSService.DoTransactionType.GetOne;
                AppLogger.debug("p: " + p);
                break;
            default:
                break;
        }
        command = new PosCommand(0x17, 0xB0, 10, ByteUtil.hexStringToBytes(p));
        pos.sendCommand(command);
        // The reply wait is 30 seconds while the command delay is 10, which gives a large log
        // record more time to arrive.
        response = pos.receiveResponse(30);

        int index = 0;
        AppLogger.verbose("DoTransactionType end");
        if (type == QPOSService.DoTransactionType.GetAll && response != null && response.getRawBytes() != null) {

            tradeLogNum = ByteUtil.bytesToHexString(response.getRawBytes());
            index = tradeLogNum.length();
            // Keeps the two hex characters just before the last two, i.e. the next-to-last raw
            // byte; a raw reply ending in "0A5F" gives "0A", and fewer than two bytes give "".
            tradeLogNum = index >= 4 ? tradeLogNum.substring(index - 4, index - 2) : "";
        }
        if (type == QPOSService.DoTransactionType.GetOne && response != null && response.getRawBytes() != null) {
            oneTradeFlag = ByteUtil.bytesToHexString(response.getRawBytes());
            // Takes hex characters 20 to 22, which is raw byte 10 counted from zero; a raw reply
            // of fewer than 11 bytes gives "", which in doTransaction leads to
            // onQposDoTradeLog(true).
            oneTradeFlag = oneTradeFlag.length() >= 22 ? oneTradeFlag.substring(20, 22) : "";
            AppLogger.debug("dataOne: " + oneTradeFlag);
        }
        return response;
    }

    /**
     * Do PIN, magnetic strip, or EMV issuing script directions for data encryption for operations.
     */
    private PosResponse buildEncryptCommand(BluetoothChannelBase pos, String data, String keyType, String keyIndex, int delay) {
        PosCommand command = null;
        PosResponse response = null;
        // The length is counted in bytes, two hex characters each, and padded to four hex digits:
        // 16 characters give "0008", 600 give "012c"; 65536 bytes or more produce more than four
        // digits.
        int len = data.length() / 2;
        String dataLen = "";
        if (len >= 0 && len < 16) { // length as four hex digits
            dataLen = "000" + Integer.toHexString(len);
        } else if (len >= 16 && len < 256) {
            dataLen = "00" + Integer.toHexString(len);
        } else if (len >= 256 && len < 4096) {
            dataLen = "0" + Integer.toHexString(len);
        } else {
            dataLen = Integer.toHexString(len);
        }
        // The payload layout is four zero characters, then key type, key index, the length and the
        // data, all in hex, so keyType and keyIndex must already be hex strings of the size the
        // device expects.
        data = "0000" + keyType + keyIndex + dataLen + data;
        AppLogger.info("++++++++=data length:" + data.length());
        command = new PosCommand(0x11, 0x21, delay, ByteUtil.hexStringToBytes(data));
        pos.sendCommand(command);
        response = pos.receiveResponse(delay);
        return response;
    }

    protected void encryptData(BluetoothChannelBase pos, String data, String keyType, String keyIndex, int delay) {
        PosResponse response = buildEncryptCommand(pos, data, keyType, keyIndex, delay);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }

        // The payload hex is stored in the field even when the result code is non-zero, in which
        // case the callback gets null.
        encryptedData = ByteUtil.bytesToHexString(response.getBytes(0, response.length()));
        if (response.getResultCode() == 0) {
            posService.onEncryptData(encryptedData);
        } else {
            posService.onEncryptData(null);
        }
    }
    /**
     * Holds the hex payload of the most recent encryptData call that passed checkResponse; it is
     * written here and otherwise only passed to the callback.
     */
    private String encryptedData="";

    /**
     * Response of adding a key
     *
     * @param pos
     * @param data
     */
    protected void addKey(BluetoothChannelBase pos, String data) {
        PosResponse response = sendAddKeyCommand(pos, data);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }
        // Success is judged by the result code only; a failed checkResponse reports nothing at
        // all.
        if (response.getResultCode() == 0) {
            posService.onAddKey(true);
        } else {
            posService.onAddKey(false);
        }
    }

    private PosResponse sendAddKeyCommand(BluetoothChannelBase pos, String data) {
        PosCommand command = null;
        PosResponse response = null;
        // The key data is hex-decoded as is, with no length prefix added, and the device gets 30
        // seconds to reply.
        command = new PosCommand(0x11, 0x41, 30, ByteUtil.hexStringToBytes(data));
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        return response;
    }

    private PosResponse queryDeviceInfo(BluetoothChannelBase pos) {
        PosCommand command = null;
        PosResponse response = null;
        // Fixed 5-second wait for the device info block parsed by getDeviceInfo.
        command = new PosCommand(0x11, 0x30, 5);
        pos.sendCommand(command);
        response = pos.receiveResponse(5);
        return response;
    }

    private PosResponse sendRsaKeyCommand(BluetoothChannelBase pos, String pinTransactionData) {
        PosCommand command = null;
        PosResponse response = null;
        int pinTransactionDataLen = 0;
        String pinTransactionDataStr = "";

        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            pinTransactionDataLen = pinTransactionData.length();
            pinTransactionDataStr = ByteUtil.bytesToHexString(pinTransactionData.getBytes());
        }

        // The hex string itself is sent; it uses the same command codes as
        // sendManagementKeyCommand but waits 60 seconds for the reply instead of 30.
        byte[] paras = ByteUtil.hexStringToBytes(pinTransactionData);
        command = new PosCommand(0x30, (byte) 0x60, 60, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(60);
        return response;
    }

    private PosResponse sendManagementKeyCommand(BluetoothChannelBase pos, String paras) {
        PosCommand command = null;
        PosResponse response = null;
        // The caller's hex string becomes the payload as is; setManagementKey judges the reply by
        // its response id.
        command = new PosCommand(0x30, (byte) 0x60, 30, ByteUtil.hexStringToBytes(paras));
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        return response;
    }

    /**
     * Set the sleep time of the device.
     *
     * @param pos
     * @param time
     */
    protected void setSleepModeTime(BluetoothChannelBase pos, int time) {

        PosResponse response = sendSleepModeCommand(pos, time);

        boolean success = posService.checkResponse(response);
        if (!success) {
            return;
        }

        boolean cmdResult = false;
        // The callback gets true only for a zero result code; a failed checkResponse reports
        // nothing.
        if (response.getResultCode() == 0) {
            cmdResult = true;
        } else {
            cmdResult = false;
        }
        posService.onSetSleepModeTime(cmdResult);
    }

    private PosResponse sendSleepModeCommand(BluetoothChannelBase pos, int time) {
        PosCommand command = null;
        PosResponse response = null;
        String data = "";

        data = Integer.toHexString(time);
        byte[] paras = new byte[4];
        byte[] arrs = ByteUtil.intToBytes(time);

        // Left-pads the bytes from ByteUtil.intToBytes with zero bytes to four, so a two-byte
        // result {0x01, 0x2C} becomes {0x00, 0x00, 0x01, 0x2C}; an empty array leaves all four
        // bytes zero because no case matches.
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = 0x00;
                    paras[3] = arrs[0];
                    break;
                case 2:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = arrs[0];
                    paras[3] = arrs[1];
                    break;
                case 3:
                    paras[0] = 0x00;
                    paras[1] = arrs[0];
                    paras[2] = arrs[1];
                    paras[3] = arrs[2];
                    break;
                case 4:
                    paras = arrs;
                    break;
            }
        } else {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
            paras[2] = arrs[2];
            paras[3] = arrs[3];
        }
        command = new PosCommand(0x22, (byte) 0x70, 5, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(5);
        return response;
    }

    /**
     * Set the sleep time. If time is greater than sleep time, device sleep
     *
     * @param pos
     * @param timeout
     */
    private PosResponse sendSleepTimeCommand(BluetoothChannelBase pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;

        // Keeps two bytes: a one-byte result is prefixed with a zero, and with two or more bytes
        // only the first two are used.
        byte[] paras = new byte[2];
        byte[] arrs = ByteUtil.intToBytes(timeout);
        if (arrs.length > 1) {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
        } else {
            paras[0] = 0;
            paras[1] = arrs[0];
        }
        command = new PosCommand(0x20, 0xD0, 5, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(5);
        return response;
    }

    /**
     * Set RSA management key
     */
    protected String setManagementRsaPublicKey(BluetoothChannelBase pos, String pinTransactionData) {

        // The reply is not passed through checkResponse; its whole payload is returned as a hex
        // string instead of going to a callback.
        PosResponse response = sendRsaKeyCommand(pos, pinTransactionData);

        int len = response.length();
        String ucString = ByteUtil.bytesToHexString(response.getBytes(0, len));
        AppLogger.debug("doSetManagementRsaPublicKey: " + ucString + len);
        return ucString;
    }

}
