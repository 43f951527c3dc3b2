package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {
    static DeviceController deviceController;
    static CommLink commLink;
    protected static String deviceMode = "";
    private static String lastMessage = "";
    static CommandPacket currentCommand;
    static int retryCount;
    protected static boolean deviceInfoCheck = false;
    protected static boolean otaMode = false;
    private static boolean busy = false;
    private static boolean panOnlyMode = false;
    private static String queuedCommandData = "";
    private static boolean displayCleared = false;
    private static boolean batchApduMode = false;
    private static int[] batchKeys;
    private static String[] batchCommands;
    private static String[] batchNames;
    private static int batchIndex;
    private static int batchCount;
    private static Hashtable<Integer, String> batchResults;
    private static byte[] keyBuffer;
    private static Object tskData;
    private static Object tkekData;
    private static Object tcmackData;
    protected int capkStage = 0;
    protected List<CapkEntry> capkList = null;
    private static List<String> fileList = new ArrayList<String>();
    private static List<String> recordList = new ArrayList<String>();

    private void handleResponse(CommandPacket lastCommand, boolean saveLastCommand) {
        List tlvObjects = TlvParser.parse(HexUtil.toHex(lastCommand.getData()));
        if (tlvObjects == null
                && !Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TSK_RESPONSE)
                && !Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TKEK_RESPONSE)
                && !Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TCMACK_RESPONSE)
                && !Arrays.equals(lastCommand.getCommand(), CommandCodes.FINISH_KEY_INJECTION_RESPONSE)) {
            sendStatus((byte) 12);
            return;
        }
        String fieldValue = TlvParser.find(tlvObjects, "DF822D").value;
        if (fieldValue != null) {
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.WAITING_FOR_CARD)) {
                sendAck(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DISPLAY_TEXT)) {
                sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.VALUE_REQUEST)) {
                sendAck(CommandCodes.VALUE_REQUEST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READER_STATUS)) {
                sendAck(CommandCodes.READER_STATUS_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CHECK_CARD_RESULT)) {
                sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_RESULT)) {
                sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_DATA_REQUEST)) {
                sendAck(CommandCodes.PRINT_DATA_REQUEST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINTER_STATE)) {
                sendAck(CommandCodes.PRINTER_STATE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_RESULT)) {
                sendAck(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
                sendAck(CommandCodes.FINAL_CONFIRM_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ENCRYPT_DATA_RESULT)) {
                sendAck(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.AMOUNT_ENTRY)) {
                sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CONFIRM_REQUEST)) {
                sendAck(CommandCodes.CONFIRM_REQUEST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SELECT_APPLICATION)) {
                sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_NOTICE)) {
                sendAck(CommandCodes.PIN_ENTRY_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TRANSACTION_RESULT)) {
                sendAck(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TERMINAL_NOTICE)) {
                sendAck(CommandCodes.TERMINAL_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READ_CARD_DATA)) {
                sendAck(CommandCodes.READ_CARD_DATA_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RAW_DATA)) {
                sendAck(CommandCodes.RAW_DATA_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_ENTRY)) {
                sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CARD_MODE_NOTICE)) {
                sendAck(CommandCodes.CARD_MODE_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
                sendAck(CommandCodes.CLEAR_DISPLAY_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ONLINE_PROCESS_REQUEST)) {
                sendAck(CommandCodes.ONLINE_PROCESS_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.STATUS_REQUEST)) {
                sendAck(CommandCodes.STATUS_REQUEST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FILE_LIST)) {
                sendAck(CommandCodes.FILE_LIST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RECORD_LIST)) {
                sendAck(CommandCodes.RECORD_LIST_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OFFLINE_PIN_RESULT)) {
                sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_NOTICE)) {
                sendAck(CommandCodes.KEYPAD_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_RESULT)) {
                sendAck(CommandCodes.KEYPAD_RESULT_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.POWER_DOWN_NOTICE)) {
                sendAck(CommandCodes.POWER_DOWN_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DEVICE_BUSY_NOTICE)) {
                sendAck(CommandCodes.DEVICE_BUSY_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TIMEOUT_NOTICE)) {
                sendAck(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
            if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DEVICE_RESET_NOTICE)) {
                sendAck(CommandCodes.DEVICE_RESET_NOTICE_ACK, (byte) 0);
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(fieldValue));
                return;
            }
        }
        if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DEVICE_INFO)) {
            String productId = TlvParser.find(tlvObjects, "D3").value;
            String formatId = TlvParser.find(tlvObjects, "D4").value;
            String vendorId = TlvParser.find(tlvObjects, "DF25").value;
            String df3aValue = TlvParser.find(tlvObjects, "DF3A").value;
            String cdValue = TlvParser.find(tlvObjects, "CD").value;
            String hardwareVersion = TlvParser.find(tlvObjects, "DF12").value;
            String d5Value = TlvParser.find(tlvObjects, "D5").value;
            String bootloaderVersion = TlvParser.find(tlvObjects, "D6").value;
            String firmwareVersion = TlvParser.find(tlvObjects, "D7").value;
            String uid = TlvParser.find(tlvObjects, "D8").value;
            String batteryRaw = TlvParser.find(tlvObjects, "D9").value;
            String batteryLevel = TlvParser.find(tlvObjects, "DF8239").value;
            String charging = TlvParser.find(tlvObjects, "DA").value;
            String usbConnected = TlvParser.find(tlvObjects, "DB").value;
            String pinKsn = TlvParser.find(tlvObjects, "DF05").value;
            String emvKsn = TlvParser.find(tlvObjects, "DF06").value;
            String trackKsn = TlvParser.find(tlvObjects, "DF07").value;
            String macKsn = TlvParser.find(tlvObjects, "DF08").value;
            String csn = TlvParser.find(tlvObjects, "DF31").value;
            String coprocessorBootloaderVersion = TlvParser.find(tlvObjects, "DF0F").value;
            String coprocessorVersion = TlvParser.find(tlvObjects, "DF10").value;
            String df11Value = TlvParser.find(tlvObjects, "DF11").value;
            String nfcSupport = TlvParser.find(tlvObjects, "DF3F").value;
            String trackSupport = TlvParser.find(tlvObjects, "DF40").value;
            String terminalSettingVersion = TlvParser.find(tlvObjects, "DF5E").value;
            String deviceSettingVersion = TlvParser.find(tlvObjects, "DF5D").value;
            String serialNumber = TlvParser.find(tlvObjects, "DF826E").value;
            String modelName = TlvParser.find(tlvObjects, "DF8328").value;
            String batteryPercentage = TlvParser.find(tlvObjects, "DF8237").value;
            String nfcKsn = TlvParser.find(tlvObjects, "DF8349").value;
            String messageKsn = TlvParser.find(tlvObjects, "DF834A").value;
            String bId = TlvParser.find(tlvObjects, "DF834F").value;
            String publicKeyVersion = TlvParser.find(tlvObjects, "DF8363").value;
            String caKeyVersion = TlvParser.find(tlvObjects, "DF5F").value;
            String df8602 = TlvParser.find(tlvObjects, "DF8602").value;

            boolean hasProductId = (productId != null);
            boolean hasFormatId = (formatId != null);
            boolean hasVendorId = (vendorId != null);
            boolean hasHardwareVersion = (hardwareVersion != null);
            boolean hasBootloaderVersion = (bootloaderVersion != null);
            boolean hasFirmwareVersion = (firmwareVersion != null);
            boolean hasUid = (uid != null);
            boolean hasBatteryRaw = (batteryRaw != null);
            boolean hasBatteryLevel = (batteryLevel != null);
            boolean hasCharging = (charging != null);
            boolean hasUsbConnected = (usbConnected != null);
            boolean hasPinKsn = (pinKsn != null);
            boolean hasEmvKsn = (emvKsn != null);
            boolean hasTrackKsn = (trackKsn != null);
            boolean hasMacKsn = (macKsn != null);
            boolean hasCsn = (csn != null);
            boolean hasCoprocessorBootloaderVersion = (coprocessorBootloaderVersion != null);
            boolean hasCoprocessorVersion = (coprocessorVersion != null);
            boolean hasNfcSupport = (nfcSupport != null);
            boolean hasTrackSupport = (trackSupport != null);
            boolean hasTerminalSettingVersion = (terminalSettingVersion != null);
            boolean hasDeviceSettingVersion = (deviceSettingVersion != null);
            boolean hasSerialNumber = (serialNumber != null);
            boolean hasModelName = (modelName != null);
            boolean hasBatteryPercentage = (batteryPercentage != null);
            boolean hasNfcKsn = (nfcKsn != null);
            boolean hasMessageKsn = (messageKsn != null);
            boolean hasBId = (bId != null);
            boolean hasPublicKeyVersion = (publicKeyVersion != null);
            boolean hasCaKeyVersion = (caKeyVersion != null);
            boolean hasDf8602 = (df8602 != null);

            String productIdStr = (productId == null) ? "" : productId;
            String formatIdStr = (formatId == null) ? "" : new String(HexUtil.fromHex(formatId));
            String vendorIdStr = (vendorId == null) ? "" : vendorId;
            String isSupportedTrack1Str = (trackSupport == null) ? "" : "" + (trackSupport.substring(0, 2).equals("01"));
            String isSupportedTrack2Str = (trackSupport == null) ? "" : "" + (trackSupport.substring(2, 4).equals("01"));
            String isSupportedTrack3Str = (trackSupport == null) ? "" : "" + (trackSupport.substring(4, 6).equals("01"));
            String isSupportedNfcStr = (nfcSupport == null) ? "" : "" + (nfcSupport.substring(0, 2).equals("01"));
            String batteryPercentageStr = "";
            String bootloaderVersionStr = (bootloaderVersion == null) ? "" : new String(HexUtil.fromHex(bootloaderVersion));
            String firmwareVersionStr = (firmwareVersion == null) ? "" : new String(HexUtil.fromHex(firmwareVersion));
            String isUsbConnectedStr = (usbConnected == null) ? "" : "" + (usbConnected.substring(0, 2).equals("01"));
            String isChargingStr = (charging == null) ? "" : "" + (charging.substring(0, 2).equals("01"));
            String batteryLevelFromDevice = (batteryLevel == null) ? "" : new String(HexUtil.fromHex(batteryLevel));
            // without a reported level, the voltage is computed from the raw battery reading
            String batteryLevelStr = batteryLevelFromDevice.equals("")
                    ? (batteryRaw == null) ? ""
                    : "" + (Math.round(Integer.parseInt(batteryRaw, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0)
                    : batteryLevelFromDevice;
            String hardwareVersionStr = (hardwareVersion == null) ? "" : new String(HexUtil.fromHex(hardwareVersion));
            String pinKsnStr = (pinKsn == null) ? "" : pinKsn;
            String trackKsnStr = (trackKsn == null) ? "" : trackKsn;
            String emvKsnStr = (emvKsn == null) ? "" : emvKsn;
            String csnStr = (csn == null) ? "" : csn;
            String uidStr = (uid == null) ? "" : uid;
            String terminalSettingVersionStr = (terminalSettingVersion == null) ? "" : new String(HexUtil.fromHex(terminalSettingVersion));
            String deviceSettingVersionStr = (deviceSettingVersion == null) ? "" : new String(HexUtil.fromHex(deviceSettingVersion));
            String coprocessorVersionStr = (coprocessorVersion == null) ? "" : new String(HexUtil.fromHex(coprocessorVersion));
            String coprocessorBootloaderVersionStr = (coprocessorBootloaderVersion == null) ? "" : new String(HexUtil.fromHex(coprocessorBootloaderVersion));
            String rawSerialNumberStr = (serialNumber == null) ? "" : new String(HexUtil.hexToAscii(serialNumber));
            String serialNumberStr = rawSerialNumberStr.replaceAll("\\u0000", "");
            String modelNameStr = (modelName == null) ? "" : new String(HexUtil.hexToAscii(modelName));
            String batteryPercentageFromDevice = (batteryPercentage == null) ? "" : new String(HexUtil.hexToAscii(batteryPercentage));
            String macKsnStr = (macKsn == null) ? "" : macKsn;
            String nfcKsnStr = (nfcKsn == null) ? "" : nfcKsn;
            String messageKsnStr = (messageKsn == null) ? "" : messageKsn;
            String bIdStr = (bId == null) ? "" : new String(HexUtil.hexToAscii(bId));
            String publicKeyVersionStr = (publicKeyVersion == null) ? "" : new String(HexUtil.hexToAscii(publicKeyVersion));
            String caKeyVersionStr = (caKeyVersion == null) ? "" : new String(HexUtil.hexToAscii(caKeyVersion));

            if (!batteryPercentageFromDevice.equalsIgnoreCase("")) {
                batteryPercentageStr = batteryPercentageFromDevice;
            } else if (!batteryLevelStr.equals("")) {
                double voltage = Double.parseDouble(batteryLevelStr);
                int level = 0;
                for (int index = 0; index < voltageTable.length && voltage > voltageTable[index]; index++) {
                    level = index;
                }
                batteryPercentageStr = String.valueOf(level);
            }

            Hashtable tempResHashtable = new Hashtable<>();
            if (hasProductId) {
                tempResHashtable.put("productID", productIdStr);
                tempResHashtable.put("productId", productIdStr);
            }
            if (hasFormatId) {
                tempResHashtable.put("formatID", formatIdStr);
            }
            if (hasVendorId) {
                tempResHashtable.put("vendorID", vendorIdStr);
            }
            if (hasTrackSupport) {
                tempResHashtable.put("isSupportedTrack1", isSupportedTrack1Str);
                tempResHashtable.put("isSupportedTrack2", isSupportedTrack2Str);
                tempResHashtable.put("isSupportedTrack3", isSupportedTrack3Str);
            }
            if (hasNfcSupport) {
                tempResHashtable.put("isSupportedNfc", isSupportedNfcStr);
            }
            if (hasBatteryRaw || hasBatteryLevel || hasBatteryPercentage) {
                tempResHashtable.put("batteryPercentage", batteryPercentageStr);
            }
            if (hasBootloaderVersion) {
                tempResHashtable.put("bootloaderVersion", bootloaderVersionStr);
            }
            if (hasFirmwareVersion) {
                tempResHashtable.put("firmwareVersion", firmwareVersionStr);
            }
            if (hasUsbConnected) {
                tempResHashtable.put("isUsbConnected", isUsbConnectedStr);
            }
            if (hasCharging) {
                tempResHashtable.put("isCharging", isChargingStr);
            }
            if (hasBatteryRaw || hasBatteryLevel) {
                tempResHashtable.put("batteryLevel", batteryLevelStr);
            }
            if (hasHardwareVersion) {
                tempResHashtable.put("hardwareVersion", hardwareVersionStr);
            }
            if (hasPinKsn) {
                tempResHashtable.put("pinKsn", pinKsnStr);
            }
            if (hasTrackKsn) {
                tempResHashtable.put("trackKsn", trackKsnStr);
            }
            if (hasEmvKsn) {
                tempResHashtable.put("emvKsn", emvKsnStr);
            }
            if (hasCsn) {
                tempResHashtable.put("csn", csnStr);
            }
            if (hasUid) {
                tempResHashtable.put("uid", uidStr);
            }
            if (hasTerminalSettingVersion) {
                tempResHashtable.put("terminalSettingVersion", terminalSettingVersionStr);
            }
            if (hasDeviceSettingVersion) {
                tempResHashtable.put("deviceSettingVersion", deviceSettingVersionStr);
            }
            if (hasCoprocessorVersion) {
                tempResHashtable.put("coprocessorVersion", coprocessorVersionStr);
            }
            if (hasCoprocessorBootloaderVersion) {
                tempResHashtable.put("coprocessorBootloaderVersion", coprocessorBootloaderVersionStr);
            }
            if (hasSerialNumber) {
                tempResHashtable.put("serialNumber", serialNumberStr);
            }
            if (hasModelName) {
                tempResHashtable.put("modelName", modelNameStr);
            }
            if (hasMacKsn) {
                tempResHashtable.put("macKsn", macKsnStr);
            }
            if (hasNfcKsn) {
                tempResHashtable.put("nfcKsn", nfcKsnStr);
            }
            if (hasMessageKsn) {
                tempResHashtable.put("messageKsn", messageKsnStr);
            }
            if (hasBId) {
                tempResHashtable.put("bID", bIdStr);
            }
            if (hasPublicKeyVersion) {
                tempResHashtable.put("publicKeyVersion", publicKeyVersionStr);
            }
            if (hasCaKeyVersion) {
                tempResHashtable.put("caKeyVersion", caKeyVersionStr);
            }
            if (hasDf8602) {
                tempResHashtable.put("df8602", df8602);
            }

            if (deviceInfoCheck) {
                deviceController.onDeviceInfoCheck(true);
            } else if (otaMode) {
                try {
                    tempResHashtable.put("isNewProtocol", "true");
                    BBDeviceOTAController.getInstance(null, null).internalFunction2(tempResHashtable);
                } catch (Throwable t) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onReturnDeviceInfo(tempResHashtable);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.WAITING_FOR_CARD)) {
            sendAck(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onWaitingForCard();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DISPLAY_TEXT)) {
            try {
                int promptCode = Integer.parseInt(TlvParser.find(tlvObjects, "DF0D").value, 16);
                DeviceController.DisplayMessage dmCode;
                switch (promptCode) {
                case 1:
                    dmCode = DeviceController.DisplayMessage.AMOUNT;
                    break;
                case 2:
                    dmCode = DeviceController.DisplayMessage.AMOUNT_OK_OR_NOT;
                    break;
                case 3:
                    dmCode = DeviceController.DisplayMessage.APPROVED;
                    break;
                case 4:
                    dmCode = DeviceController.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case 5:
                    dmCode = DeviceController.DisplayMessage.CANCEL_OR_ENTER;
                    break;
                case 6:
                    dmCode = DeviceController.DisplayMessage.CARD_ERROR;
                    break;
                case 7:
                    dmCode = DeviceController.DisplayMessage.DECLINED;
                    break;
                case 8:
                    sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 0);
                    return;
                case 9:
                    if (deviceMode.equals("010000")) {
                        sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 0);
                        return;
                    }
                    dmCode = DeviceController.DisplayMessage.ENTER_PIN;
                    break;
                case 10:
                    dmCode = DeviceController.DisplayMessage.INCORRECT_PIN;
                    break;
                case 11:
                    dmCode = DeviceController.DisplayMessage.INSERT_CARD;
                    break;
                case 12:
                    dmCode = DeviceController.DisplayMessage.NOT_ACCEPTED;
                    break;
                case 13:
                    dmCode = DeviceController.DisplayMessage.PIN_OK;
                    break;
                case 14:
                    dmCode = DeviceController.DisplayMessage.PLEASE_WAIT;
                    break;
                case 15:
                    dmCode = DeviceController.DisplayMessage.PROCESSING_ERROR;
                    break;
                case 16:
                    dmCode = DeviceController.DisplayMessage.REMOVE_CARD;
                    break;
                case 17:
                    dmCode = DeviceController.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                case 18:
                    dmCode = DeviceController.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case 19:
                    dmCode = DeviceController.DisplayMessage.TRY_AGAIN;
                    break;
                case 20:
                    dmCode = DeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case 21:
                    dmCode = DeviceController.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case 22:
                    dmCode = DeviceController.DisplayMessage.TRY_ANOTHER_INTERFACE;
                    break;
                case 23:
                    dmCode = DeviceController.DisplayMessage.ONLINE_REQUIRED;
                    break;
                case 24:
                    dmCode = DeviceController.DisplayMessage.PROCESSING;
                    break;
                case 25:
                    dmCode = DeviceController.DisplayMessage.WELCOME;
                    break;
                case 26:
                    dmCode = DeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case 27:
                    dmCode = DeviceController.DisplayMessage.CAPK_LOADING_FAILED;
                    break;
                case 31:
                    dmCode = DeviceController.DisplayMessage.LAST_PIN_TRY;
                    break;
                case 32:
                    dmCode = DeviceController.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case 33:
                    dmCode = DeviceController.DisplayMessage.SELECT_ACCOUNT;
                    break;
                case 34:
                    dmCode = DeviceController.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case 35:
                    dmCode = DeviceController.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case 36:
                    dmCode = DeviceController.DisplayMessage.REMOVE_CARD;
                    break;
                case 37:
                    dmCode = DeviceController.DisplayMessage.AUTHORISING;
                    break;
                case 38:
                    dmCode = DeviceController.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                case 39:
                    dmCode = DeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case 40:
                    dmCode = DeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case 43:
                    dmCode = DeviceController.DisplayMessage.TIMEOUT;
                    break;
                case 44:
                    dmCode = DeviceController.DisplayMessage.APPLICATION_EXPIRED;
                    break;
                case 45:
                    dmCode = DeviceController.DisplayMessage.FINAL_CONFIRM;
                    break;
                case 46:
                    dmCode = DeviceController.DisplayMessage.SHOW_THANK_YOU;
                    break;
                case 47:
                    dmCode = DeviceController.DisplayMessage.REMOVE_CARD;
                    break;
                case 48:
                    dmCode = DeviceController.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                    break;
                case 49:
                    dmCode = DeviceController.DisplayMessage.NOT_ICC_CARD;
                    break;
                case 50:
                    dmCode = DeviceController.DisplayMessage.CARD_INSERTED;
                    break;
                case 51:
                    dmCode = DeviceController.DisplayMessage.CARD_REMOVED;
                    break;
                default:
                    sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 12);
                    return;
                }
                sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onRequestDisplayText(dmCode);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.DISPLAY_TEXT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.VALUE_REQUEST)) {
            try {
                int resultCode = Integer.parseInt(TlvParser.find(tlvObjects, "DF8226").value, 16);
                sendAck(CommandCodes.VALUE_REQUEST_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onRequestValue(resultCode);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.VALUE_REQUEST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READER_STATUS)) {
            try {
                String maskStr = TlvParser.find(tlvObjects, "DF837D").value;
                int srCode = Integer.parseInt(maskStr.substring(0, 2), 16);
                int irCode = Integer.parseInt(maskStr.substring(2, 4), 16);
                DeviceController.ReaderStatus sr = null;
                switch (srCode) {
                case 0:
                    break;
                case 1:
                    sr = DeviceController.ReaderStatus.NOT_READY;
                    break;
                case 2:
                    sr = DeviceController.ReaderStatus.IDLE;
                    break;
                case 3:
                    sr = DeviceController.ReaderStatus.READY_TO_READ;
                    break;
                case 4:
                    sr = DeviceController.ReaderStatus.PROCESSING;
                    break;
                case 5:
                    sr = DeviceController.ReaderStatus.CARD_READ_SUCCESS;
                    break;
                case 6:
                    sr = DeviceController.ReaderStatus.PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
                    break;
                default:
                    sendAck(CommandCodes.READER_STATUS_ACK, (byte) 12);
                    return;
                }
                DeviceController.AlertStatus ir = null;
                switch (irCode) {
                case 0:
                    break;
                case 1:
                    ir = DeviceController.AlertStatus.SUCCESS;
                    break;
                case 2:
                    ir = DeviceController.AlertStatus.ALERT;
                    break;
                default:
                    sendAck(CommandCodes.READER_STATUS_ACK, (byte) 12);
                    return;
                }
                sendAck(CommandCodes.READER_STATUS_ACK, (byte) 0);
                if (!saveLastCommand) {
                    if (sr != null) {
                        deviceController.onReaderStatus(sr);
                    }
                    if (ir != null) {
                        deviceController.onAlertStatus(ir);
                    }
                }
            } catch (Exception e) {
                sendAck(CommandCodes.READER_STATUS_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CHECK_CARD_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            String modeStr = TlvParser.find(tlvObjects, "DF0E").value;
            String errorMessage = TlvParser.find(tlvObjects, "DF822D").value;
            if (errorMessage != null) {
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(errorMessage));
            } else if (massStr != null) {
                try {
                    boolean cancelled;
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        cancelled = true;
                        break;
                    case 1:
                        cancelled = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onCancelCheckCardResult(cancelled);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else if (modeStr != null) {
                try {
                    DeviceController.CardInputMode cardInputMode;
                    switch (Integer.parseInt(modeStr, 16)) {
                    case 0x01:
                        cardInputMode = DeviceController.CardInputMode.SWIPE;
                        break;
                    case 0x02:
                        cardInputMode = DeviceController.CardInputMode.INSERT;
                        break;
                    case 0x03:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT;
                        break;
                    case 0x04:
                        cardInputMode = DeviceController.CardInputMode.TAP;
                        break;
                    case 0x05:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_TAP;
                        break;
                    case 0x06:
                        cardInputMode = DeviceController.CardInputMode.INSERT_OR_TAP;
                        break;
                    case 0x07:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
                        break;
                    case 0x09:
                        cardInputMode = DeviceController.CardInputMode.MANUAL_PAN_ENTRY;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onCheckCardMode(cardInputMode);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CHECK_CARD_RESULT)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String cardStatus = TlvParser.find(tlvObjects, "DF50").value;
            String trackSettings = TlvParser.find(tlvObjects, "CD").value;
            String maskedPanHex = TlvParser.find(tlvObjects, "C4").value;
            String panHex = TlvParser.find(tlvObjects, "DF03").value;
            String cardholderNameHex = TlvParser.find(tlvObjects, "5F20").value;
            String serviceCode = TlvParser.find(tlvObjects, "5F30").value;
            String expiryDate = TlvParser.find(tlvObjects, "5F24").value;
            String encTrack1 = TlvParser.find(tlvObjects, "D0").value;
            String encTrack2 = TlvParser.find(tlvObjects, "D1").value;
            String encTrack3 = TlvParser.find(tlvObjects, "D2").value;
            String firstSubsidiaryHex = TlvParser.find(tlvObjects, "DF00").value;
            String secondSubsidiaryHex = TlvParser.find(tlvObjects, "DF01").value;
            String randomNumber = TlvParser.find(tlvObjects, "CA").value;
            String trackDataBlock = TlvParser.find(tlvObjects, "DF41").value;
            String ksn = TlvParser.find(tlvObjects, "DF07").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            String nfcCardUid = TlvParser.find(tlvObjects, "DF821D").value;
            String extraData = TlvParser.find(tlvObjects, "DF8315").value;
            String pinResultStr = TlvParser.find(tlvObjects, "DF51").value;
            String mac = TlvParser.find(tlvObjects, "DF0B").value;
            String plainPanHex = TlvParser.find(tlvObjects, "5A").value;
            String track1Length = TlvParser.find(tlvObjects, "DF8279").value;
            String track2Length = TlvParser.find(tlvObjects, "DF827A").value;
            String track3Length = TlvParser.find(tlvObjects, "DF827B").value;
            String encTracks = TlvParser.find(tlvObjects, "DF8257").value;
            String cardMac = TlvParser.find(tlvObjects, "DF11").value;
            String cardDataMacDol = TlvParser.find(tlvObjects, "DF12").value;
            String didData = TlvParser.find(tlvObjects, "E1").value;
            String serialNumberHex = TlvParser.find(tlvObjects, "DF826E").value;
            String bIdHex = TlvParser.find(tlvObjects, "DF834F").value;
            String rawSerialNumber = (serialNumberHex == null) ? "" : new String(HexUtil.hexToAscii(serialNumberHex));
            String serialNumberStr = rawSerialNumber.replaceAll("\\u0000", "");
            String bIdStr = (bIdHex == null) ? "" : new String(HexUtil.hexToAscii(bIdHex));
            String posEntryMode = TlvParser.find(tlvObjects, "9F39").value;
            String encPan = TlvParser.find(tlvObjects, "C9").value;
            String df8221Value = TlvParser.find(tlvObjects, "DF8221").value;

            if (pinResultStr != null) {
                DeviceController.PinEntryResult per;
                switch (Integer.parseInt(pinResultStr, 16)) {
                case 0:
                    per = DeviceController.PinEntryResult.ENTERED;
                    break;
                case 1:
                    per = DeviceController.PinEntryResult.CANCEL;
                    break;
                case 2:
                    per = DeviceController.PinEntryResult.TIMEOUT;
                    break;
                case 3:
                    per = DeviceController.PinEntryResult.KEY_ERROR;
                    break;
                case 4:
                    per = DeviceController.PinEntryResult.BYPASS;
                    break;
                case 5:
                    per = DeviceController.PinEntryResult.WRONG_PIN_LENGTH;
                    break;
                case 6:
                    per = DeviceController.PinEntryResult.INCORRECT_PIN;
                    break;
                case 7:
                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                    deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                default:
                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "Unknown PinEntryResult");
                    return;
                }
                if (!saveLastCommand) {
                    deviceController.onPinEntryResult(per, new Hashtable<String, String>());
                }
            }
            if (massStr != null) {
                try {
                    boolean cancelled;
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        cancelled = true;
                        break;
                    case 1:
                        cancelled = false;
                        break;
                    default:
                        sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
                        return;
                    }
                    sendAckWithData(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0, HexUtil.fromHex("DE0100"));
                    if (saveLastCommand) {
                        return;
                    }
                    deviceController.onCancelCheckCardResult(cancelled);
                    return;
                } catch (Exception e) {
                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
                    return;
                }
            }
            if (cardStatus != null) {
                try {
                    int cardStatusCode = Integer.parseInt(cardStatus, 16);
                    Hashtable tempMap = null;
                    DeviceController.CardStatus cs;
                    switch (cardStatusCode) {
                    case 0:
                        cs = DeviceController.CardStatus.NO_CARD;
                        break;
                    case 1:
                        cs = DeviceController.CardStatus.INSERTED_CARD;
                        break;
                    case 2: {
                        cs = DeviceController.CardStatus.MCR;
                        if (trackDataBlock != null) {
                            DataBlock dataBlock = new DataBlock(HexUtil.fromHex(trackDataBlock));
                            if (dataBlock.crcError) {
                                sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                                deviceController.onError(DeviceController.ErrorCode2.CRC_ERROR, "");
                                return;
                            }
                            tempMap = dataBlock.toHashtable();
                            if (((String) tempMap.get("formatID")).equals("61")) {
                                if (panHex == null || serviceCode == null) {
                                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                                    return;
                                }
                                tempMap.put("maskedPAN", new String(HexUtil.fromHex(panHex)));
                                tempMap.put("serviceCode", serviceCode.substring(0, 3));
                            }
                        }
                        if (tempMap == null) {
                            tempMap = new Hashtable<>();
                        }
                        String tempFormatID = "";
                        if (tempMap.containsKey("formatID")) {
                            tempFormatID = (String) tempMap.get("formatID");
                        }
                        tempMap.put("formatID", tempFormatID);

                        if (mac != null) {
                            tempMap.put("mac", mac);
                        } else if (!tempMap.containsKey("mac")) {
                            tempMap.put("mac", "");
                        }
                        if (cardMac != null) {
                            tempMap.put("mac", cardMac);
                        } else if (!tempMap.containsKey("mac")) {
                            tempMap.put("mac", "");
                        }
                        if (maskedPanHex != null) {
                            tempMap.put("maskedPAN", HexUtil.hexToAscii(maskedPanHex));
                        } else if (!tempMap.containsKey("maskedPAN")) {
                            tempMap.put("maskedPAN", "");
                        }
                        if (plainPanHex != null) {
                            tempMap.put("PAN", HexUtil.hexToAscii(plainPanHex));
                        } else if (!tempMap.containsKey("PAN")) {
                            tempMap.put("PAN", "");
                        }
                        if (panHex != null) {
                            if (tempFormatID.equals("61")) {
                                tempMap.put("maskedPAN", HexUtil.hexToAscii(panHex));
                            } else {
                                tempMap.put("PAN", HexUtil.hexToAscii(panHex));
                            }
                        } else if (!tempMap.containsKey("PAN")) {
                            tempMap.put("PAN", "");
                        }
                        if (cardholderNameHex != null) {
                            tempMap.put("cardholderName", HexUtil.hexToAscii(cardholderNameHex));
                        } else if (!tempMap.containsKey("cardholderName")) {
                            tempMap.put("cardholderName", "");
                        }
                        if (serviceCode != null) {
                            if (serviceCode.length() >= 4) {
                                serviceCode = serviceCode.substring(0, 3);
                            }
                            tempMap.put("serviceCode", serviceCode);
                        } else if (!tempMap.containsKey("serviceCode")) {
                            tempMap.put("serviceCode", "");
                        }
                        if (expiryDate != null) {
                            tempMap.put("expiryDate", expiryDate);
                        } else if (!tempMap.containsKey("expiryDate")) {
                            tempMap.put("expiryDate", "");
                        }
                        if (ksn != null) {
                            tempMap.put("ksn", ksn);
                        } else if (!tempMap.containsKey("ksn")) {
                            tempMap.put("ksn", "");
                        }
                        if (encTrack1 != null) {
                            tempMap.put("encTrack1", encTrack1);
                        } else if (!tempMap.containsKey("encTrack1")) {
                            tempMap.put("encTrack1", "");
                        }
                        if (encTrack2 != null) {
                            tempMap.put("encTrack2", encTrack2);
                        } else if (!tempMap.containsKey("encTrack2")) {
                            tempMap.put("encTrack2", "");
                        }
                        if (encTrack3 != null) {
                            tempMap.put("encTrack3", encTrack3);
                        } else if (!tempMap.containsKey("encTrack3")) {
                            tempMap.put("encTrack3", "");
                        }
                        if (track1Length != null) {
                            tempMap.put("track1Length", "" + Integer.parseInt(track1Length, 16));
                        } else if (!tempMap.containsKey("track1Length")) {
                            tempMap.put("track1Length", "");
                        }
                        if (track2Length != null) {
                            tempMap.put("track2Length", "" + Integer.parseInt(track2Length, 16));
                        } else if (!tempMap.containsKey("track2Length")) {
                            tempMap.put("track2Length", "");
                        }
                        if (track3Length != null) {
                            tempMap.put("track3Length", "" + Integer.parseInt(track3Length, 16));
                        } else if (!tempMap.containsKey("track3Length")) {
                            tempMap.put("track3Length", "");
                        }
                        if (encTracks != null) {
                            tempMap.put("encTracks", encTracks);
                        } else if (!tempMap.containsKey("encTracks")) {
                            tempMap.put("encTracks", "");
                        }
                        if (firstSubsidiaryHex != null) {
                            tempMap.put("firstSubsidiaryAccountNumber", HexUtil.hexToAscii(firstSubsidiaryHex));
                        } else if (!tempMap.containsKey("firstSubsidiaryAccountNumber")) {
                            tempMap.put("firstSubsidiaryAccountNumber", "");
                        }
                        if (secondSubsidiaryHex != null) {
                            tempMap.put("secondSubsidiaryAccountNumber", HexUtil.hexToAscii(secondSubsidiaryHex));
                        } else if (!tempMap.containsKey("secondSubsidiaryAccountNumber")) {
                            tempMap.put("secondSubsidiaryAccountNumber", "");
                        }
                        if (randomNumber != null) {
                            tempMap.put("randomNumber", randomNumber);
                        } else if (!tempMap.containsKey("randomNumber")) {
                            tempMap.put("randomNumber", "");
                        }
                        if (cardDataMacDol != null) {
                            tempMap.put("cardDataMacAlgorithmIdAndMacDOL", cardDataMacDol);
                        } else if (!tempMap.containsKey("cardDataMacAlgorithmIdAndMacDOL")) {
                            tempMap.put("cardDataMacAlgorithmIdAndMacDOL", "");
                        }
                        if (trackSettings != null) {
                            // bit 3 of the second settings byte selects BCD track encoding
                            if ((HexUtil.fromHex(trackSettings)[1] >> 3 & 1) == 1) {
                                tempMap.put("trackEncoding", "BCD");
                            } else {
                                tempMap.put("trackEncoding", "ASCII");
                            }
                        } else if (!tempMap.containsKey("trackEncoding")) {
                            tempMap.put("trackEncoding", "");
                        }
                        if (!tempMap.containsKey("partialTrack")) {
                            tempMap.put("partialTrack", "");
                        }
                        if (!tempMap.containsKey("track1Status")) {
                            tempMap.put("track1Status", "");
                        }
                        if (!tempMap.containsKey("track2Status")) {
                            tempMap.put("track2Status", "");
                        }
                        if (!tempMap.containsKey("track3Status")) {
                            tempMap.put("track3Status", "");
                        }
                        if (!tempMap.containsKey("productType")) {
                            tempMap.put("productType", "");
                        }
                        if (!tempMap.containsKey("finalMessage")) {
                            tempMap.put("finalMessage", "");
                        }
                        if (!tempMap.containsKey("encWorkingKey")) {
                            tempMap.put("encWorkingKey", "");
                        }

                        // remove empty track data and card data
                        if (tempFormatID.equals("46") || tempFormatID.equals("55") || tempFormatID.equals("60")
                                || tempFormatID.equals("64") || tempFormatID.equals("65")) {
                            if (((String) tempMap.get("track1Length")).equals("0")) {
                                tempMap.put("encTrack1", "");
                            }
                            if (((String) tempMap.get("track2Length")).equals("0")) {
                                tempMap.put("encTrack2", "");
                            }
                            if (((String) tempMap.get("track3Length")).equals("0")) {
                                tempMap.put("encTrack3", "");
                            }
                            if (((String) tempMap.get("expiryDate")).equals("0000")) {
                                tempMap.put("expiryDate", "");
                            }
                            if (((String) tempMap.get("serviceCode")).equals("000")) {
                                tempMap.put("serviceCode", "");
                            }
                            if (tempMap.containsKey("PANLength")
                                    && Integer.parseInt((String) tempMap.get("PANLength")) == 0) {
                                tempMap.put("PAN", "");
                                tempMap.put("maskedPAN", "");
                            }
                        }

                        if (posEntryMode != null) {
                            tempMap.put("posEntryMode", posEntryMode);
                        } else if (!tempMap.containsKey("posEntryMode")) {
                            tempMap.put("posEntryMode", "");
                        }
                        break;
                    }
                    case 3:
                        cs = DeviceController.CardStatus.TAP_CARD_DETECTED;
                        if (nfcCardUid != null && !nfcCardUid.equalsIgnoreCase("")) {
                            tempMap = new Hashtable<>();
                            tempMap.put("nfcCardUid", nfcCardUid);
                        }
                        break;
                    case 4:
                        tempMap = new Hashtable<>();
                        if (maskedPanHex != null) {
                            String maskedPAN = maskedPanHex.replaceAll("f", "X").replaceAll("F", "X");
                            while (maskedPAN.endsWith("X")) {
                                maskedPAN = maskedPAN.substring(0, maskedPAN.length() - 1);
                            }
                            tempMap.put("maskedPAN", maskedPAN);
                        } else if (!tempMap.containsKey("maskedPAN")) {
                            tempMap.put("maskedPAN", "");
                        }
                        if (encPan != null) {
                            tempMap.put("encPAN", encPan);
                        } else if (!tempMap.containsKey("encPAN")) {
                            tempMap.put("encPAN", "");
                        }
                        if (expiryDate != null) {
                            tempMap.put("expiryDate", expiryDate);
                        } else if (!tempMap.containsKey("expiryDate")) {
                            tempMap.put("expiryDate", "");
                        }
                        if (ksn != null) {
                            tempMap.put("ksn", ksn);
                        } else if (!tempMap.containsKey("ksn")) {
                            tempMap.put("ksn", "");
                        }
                        if (posEntryMode != null) {
                            tempMap.put("posEntryMode", posEntryMode);
                        } else if (!tempMap.containsKey("posEntryMode")) {
                            tempMap.put("posEntryMode", "");
                        }
                        cs = DeviceController.CardStatus.MANUAL_PAN_ENTRY;
                        break;
                    case 249:
                        cs = DeviceController.CardStatus.KEY_ERROR;
                        break;
                    case 250: {
                        String errorMessage = HexUtil.decodeErrorMessage(errorStr);
                        sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                        deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, errorMessage);
                        return;
                    }
                    case 252:
                        cs = DeviceController.CardStatus.MAG_HEAD_FAIL;
                        break;
                    case 254:
                        cs = DeviceController.CardStatus.BAD_SWIPE;
                        break;
                    case 255:
                        cs = DeviceController.CardStatus.NOT_ICC;
                        break;
                    default:
                        sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
                        return;
                    }
                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
                    if (panOnlyMode) {
                        panOnlyMode = false;
                        String mskPAN = "";
                        if (cs == DeviceController.CardStatus.MCR) {
                            String PAN = (String) tempMap.get("PAN");
                            String maskedPAN = (String) tempMap.get("maskedPAN");
                            if (PAN != null && !PAN.equals("")) {
                                mskPAN = PAN;
                            } else if (maskedPAN != null && !maskedPAN.equals("")) {
                                mskPAN = maskedPAN;
                            }
                        }
                        if (!saveLastCommand) {
                            deviceController.onCardPanDetected(cs, mskPAN);
                        }
                        return;
                    }
                    if (saveLastCommand) {
                        return;
                    }
                    if (extraData != null) {
                        String extraDataStr = (extraData == null) ? "" : extraData;
                        if (tempMap == null) {
                            tempMap = new Hashtable<>();
                        }
                        tempMap.put("data", extraDataStr);
                    }
                    Hashtable didTempMap;
                    if (didData != null && (didTempMap = DeviceController.decodeTlv(didData)) != null) {
                        if (tempMap == null) {
                            tempMap = new Hashtable<>();
                        }
                        Object[] didAc = didTempMap.keySet().toArray();
                        Arrays.sort(didAc);
                        for (Object key : didAc) {
                            tempMap.put((String) key, (String) didTempMap.get((String) key));
                        }
                    }
                    if (tempMap == null) {
                        tempMap = new Hashtable<>();
                    }
                    if (!serialNumberStr.equals("")) {
                        tempMap.put("serialNumber", serialNumberStr);
                    }
                    if (!bIdStr.equals("")) {
                        tempMap.put("bID", bIdStr);
                    }
                    deviceController.onCheckCardResult(cs, tempMap);
                    return;
                } catch (Exception e) {
                    sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
                    return;
                }
            }
            sendAck(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CARD_MODE_NOTICE)) {
            String modeStr = TlvParser.find(tlvObjects, "DF0E").value;
            if (modeStr != null) {
                try {
                    DeviceController.CardInputMode cardInputMode;
                    switch (Integer.parseInt(modeStr, 16)) {
                    case 0x01:
                        cardInputMode = DeviceController.CardInputMode.SWIPE;
                        break;
                    case 0x02:
                        cardInputMode = DeviceController.CardInputMode.INSERT;
                        break;
                    case 0x03:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT;
                        break;
                    case 0x04:
                        cardInputMode = DeviceController.CardInputMode.TAP;
                        break;
                    case 0x05:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_TAP;
                        break;
                    case 0x06:
                        cardInputMode = DeviceController.CardInputMode.INSERT_OR_TAP;
                        break;
                    case 0x07:
                        cardInputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
                        break;
                    case 0x09:
                        cardInputMode = DeviceController.CardInputMode.MANUAL_PAN_ENTRY;
                        break;
                    default:
                        sendAck(CommandCodes.CARD_MODE_NOTICE_ACK, (byte) 12);
                        return;
                    }
                    sendAck(CommandCodes.CARD_MODE_NOTICE_ACK, (byte) 0);
                    if (!saveLastCommand) {
                        deviceController.onCheckCardMode(cardInputMode);
                    }
                } catch (Exception e) {
                    sendAck(CommandCodes.CARD_MODE_NOTICE_ACK, (byte) 12);
                }
            } else {
                sendAck(CommandCodes.CARD_MODE_NOTICE_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            String mscStr1 = TlvParser.find(tlvObjects, "DE").value;
            String modeStr = TlvParser.find(tlvObjects, "DF8205").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            if (massStr != null) {
                try {
                    boolean mass;
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        mass = true;
                        break;
                    case 1:
                        mass = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (!mass) {
                        return;
                    }
                    Hashtable errorTempMap = new Hashtable<>();
                    deviceController.onPinEntryResult(DeviceController.PinEntryResult.CANCEL, errorTempMap);
                    return;
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            if (mscStr1 != null) {
                try {
                    boolean msc;
                    switch (Integer.parseInt(mscStr1, 16)) {
                    case 0:
                        msc = true;
                        break;
                    case 1:
                        msc = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (!msc) {
                        if (errorStr != null) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, HexUtil.decodeErrorMessage(errorStr));
                            return;
                        }
                        deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                        return;
                    }
                    if (saveLastCommand) {
                        return;
                    }
                    DeviceController.ConnectionType connectionTypeCode = DeviceController.ConnectionType.KEYPAD;
                    if (modeStr != null) {
                        if (Integer.parseInt(modeStr, 16) == 0) {
                            connectionTypeCode = DeviceController.ConnectionType.PHONE;
                        } else {
                            connectionTypeCode = DeviceController.ConnectionType.KEYPAD;
                        }
                    }
                    deviceController.onRequestPinEntry(connectionTypeCode);
                    return;
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_RESULT)) {
            String cancelSt = TlvParser.find(tlvObjects, "DF51").value;
            String epb = TlvParser.find(tlvObjects, "CE").value;
            String ksn = TlvParser.find(tlvObjects, "DF05").value;
            String randomNumber = TlvParser.find(tlvObjects, "CA").value;
            String encWorkingKey = TlvParser.find(tlvObjects, "DF5C").value;
            if (cancelSt == null) {
                sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
                return;
            }
            try {
                DeviceController.PinEntryResult dc;
                switch (Integer.parseInt(cancelSt, 16)) {
                case 0:
                    dc = DeviceController.PinEntryResult.ENTERED;
                    break;
                case 1:
                    dc = DeviceController.PinEntryResult.CANCEL;
                    break;
                case 2:
                    dc = DeviceController.PinEntryResult.TIMEOUT;
                    break;
                case 3:
                    dc = DeviceController.PinEntryResult.KEY_ERROR;
                    break;
                case 4:
                    dc = DeviceController.PinEntryResult.BYPASS;
                    break;
                case 5:
                    dc = DeviceController.PinEntryResult.WRONG_PIN_LENGTH;
                    break;
                case 6:
                    dc = DeviceController.PinEntryResult.INCORRECT_PIN;
                    break;
                case 7:
                    sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
                    deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                default:
                    sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
                    return;
                }
                Hashtable tempMap = new Hashtable<>();
                tempMap.put("epb", (epb == null) ? "" : epb);
                tempMap.put("ksn", (ksn == null) ? "" : ksn);
                tempMap.put("randomNumber", (randomNumber == null) ? "" : randomNumber);
                tempMap.put("encWorkingKey", (encWorkingKey == null) ? "" : encWorkingKey);
                sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onPinEntryResult(dc, tempMap);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OFFLINE_PIN_RESULT)) {
            String cancelSt = TlvParser.find(tlvObjects, "DF51").value;
            String epb = TlvParser.find(tlvObjects, "CE").value;
            String ksn = TlvParser.find(tlvObjects, "DF05").value;
            String randomNumber = TlvParser.find(tlvObjects, "CA").value;
            String encWorkingKey = TlvParser.find(tlvObjects, "DF5C").value;
            if (cancelSt == null) {
                sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 12);
                return;
            }
            try {
                DeviceController.PinEntryResult dc;
                switch (Integer.parseInt(cancelSt, 16)) {
                    case 0:
                        dc = DeviceController.PinEntryResult.ENTERED;
                        break;
                    case 1:
                        dc = DeviceController.PinEntryResult.CANCEL;
                        break;
                    case 2:
                        dc = DeviceController.PinEntryResult.TIMEOUT;
                        break;
                    case 3:
                        dc = DeviceController.PinEntryResult.KEY_ERROR;
                        break;
                    case 4:
                        dc = DeviceController.PinEntryResult.BYPASS;
                        break;
                    case 5:
                        dc = DeviceController.PinEntryResult.WRONG_PIN_LENGTH;
                        break;
                    case 6:
                        dc = DeviceController.PinEntryResult.INCORRECT_PIN;
                        break;
                    case 7:
                        sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 0);
                        deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    default:
                        sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 12);
                        return;
                }
                Hashtable tempMap = new Hashtable<>();
                tempMap.put("epb", (epb == null) ? "" : epb);
                tempMap.put("ksn", (ksn == null) ? "" : ksn);
                tempMap.put("randomNumber", (randomNumber == null) ? "" : randomNumber);
                tempMap.put("encWorkingKey", (encWorkingKey == null) ? "" : encWorkingKey);
                sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onPinEntryResult(dc, tempMap);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.OFFLINE_PIN_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ENCRYPT_STATUS_RESPONSE)) {
            String cancelSt = TlvParser.find(tlvObjects, "DE").value;
            String encDataStr = TlvParser.find(tlvObjects, "DF1F").value;
            String ksnStr = TlvParser.find(tlvObjects, "DF06").value;
            try {
                switch (Integer.parseInt(cancelSt, 16)) {
                case 0:
                    return;
                case 1:
                    deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                    return;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    break;
                }
            } catch (Exception e) {
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ENCRYPT_DATA_RESULT)) {
            String cancelSt = TlvParser.find(tlvObjects, "DE").value;
            String encData = TlvParser.find(tlvObjects, "DF1F").value;
            String ksn = TlvParser.find(tlvObjects, "DF06").value;
            String mac = TlvParser.find(tlvObjects, "DF0B").value;
            String randomNumber = TlvParser.find(tlvObjects, "CA").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            try {
                boolean success;
                switch (Integer.parseInt(cancelSt, 16)) {
                case 0:
                    success = true;
                    break;
                case 1:
                    success = false;
                    break;
                default:
                    sendAck(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
                    return;
                }
                Hashtable decryptedData = new Hashtable<>();
                if (success) {
                    if (encData != null) {
                        decryptedData.put("encData", encData);
                    }
                    if (ksn != null) {
                        decryptedData.put("ksn", ksn);
                    }
                    if (mac != null) {
                        decryptedData.put("mac", mac);
                    }
                    if (randomNumber != null) {
                        decryptedData.put("randomNumber", randomNumber);
                    }
                }
                if (errorStr != null) {
                    decryptedData.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                }
                sendAck(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onEncryptDataResult(success, decryptedData);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
            sendAck(CommandCodes.FINAL_CONFIRM_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onRequestFinalConfirm();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.STATUS_NOTICE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_CONFIG_RESPONSE)) {
            String cancelSt = TlvParser.find(tlvObjects, "DE").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            if (cancelSt != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(cancelSt, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (!success) {
                        String errorMessage = HexUtil.decodeErrorMessage(errorStr);
                        deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, errorMessage);
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
            sendAck(CommandCodes.CLEAR_DISPLAY_ACK, (byte) 0);
            if (!queuedCommandData.equals("")) {
                retryCount = 0;
                currentCommand = new CommandPacket(CommandCodes.QUEUED_COMMAND, (byte) 0, (byte) 0, HexUtil.fromHex(queuedCommandData));
                queuedCommandData = "";
                commLink.send(currentCommand);
                return;
            }
            displayCleared = true;
            if (!saveLastCommand) {
                deviceController.onRequestClearDisplay();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.QUEUED_COMMAND_RESPONSE)) {
            String cancelSt = TlvParser.find(tlvObjects, "DE").value;
            if (cancelSt != null) {
                try {
                    boolean cancelBoolean;
                    switch (Integer.parseInt(cancelSt, 16)) {
                    case 0:
                        cancelBoolean = true;
                        break;
                    case 1:
                        cancelBoolean = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (!cancelBoolean) {
                        deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SELECT_APPLICATION)) {
            String data = TlvParser.find(tlvObjects, "DF27").value;
            String isEnableStr = TlvParser.find(tlvObjects, "DF3E").value;
            if ((data == null) || (isEnableStr == null)) {
                sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 12);
                return;
            }
            byte[] dataByteArr = HexUtil.fromHex(data);
            List<String> appNameList = new ArrayList<String>();
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
            // application names are separated by zero bytes
            for (int i = 0; i < dataByteArr.length; i++) {
                if (dataByteArr[i] != (byte) 0x00) {
                    tempOutputStream.write(dataByteArr[i]);
                } else if (tempOutputStream.size() > 0) {
                    appNameList.add(new String(tempOutputStream.toByteArray()));
                    tempOutputStream.reset();
                }
            }
            if (appNameList.size() == 0) {
                sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 12);
                return;
            }
            boolean isAutoSelect;
            try {
                switch (Integer.parseInt(isEnableStr, 16)) {
                case 0:
                    isAutoSelect = false;
                    break;
                case 1:
                    isAutoSelect = true;
                    break;
                default:
                    sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 12);
                    return;
                }
            } catch (Exception e) {
                sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 12);
                return;
            }
            sendAck(CommandCodes.SELECT_APPLICATION_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onRequestSelectApplication(appNameList, isAutoSelect);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SELECT_APPLICATION_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_NOTICE)) {
            String mscStr = TlvParser.find(tlvObjects, "DF8205").value;
            sendAck(CommandCodes.PIN_ENTRY_NOTICE_ACK, (byte) 0);
            if (saveLastCommand) {
                return;
            }
            DeviceController.ConnectionType connectionTypeCode = DeviceController.ConnectionType.PHONE;
            if (mscStr != null) {
                if (Integer.parseInt(mscStr, 16) == 0) {
                    connectionTypeCode = DeviceController.ConnectionType.PHONE;
                } else {
                    connectionTypeCode = DeviceController.ConnectionType.KEYPAD;
                }
            }
            deviceController.onRequestPinEntry(connectionTypeCode);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PIN_ENTRY_NOTICE_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ONLINE_PROCESS_REQUEST)) {
            String onlineStr = TlvParser.find(tlvObjects, "DF3B").value;
            String batchStr = TlvParser.find(tlvObjects, "DF3C").value;
            String reversalStr = TlvParser.find(tlvObjects, "DF3D").value;
            if (onlineStr != null) {
                sendAck(CommandCodes.ONLINE_PROCESS_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onOnlineProcessData(onlineStr);
                    return;
                }
                if (Arrays.equals(currentCommand.getCommand(), CommandCodes.SEND_ONLINE_RESULT)) {
                    sendStatus((byte) 0);
                }
            } else if (batchStr != null) {
                sendAck(CommandCodes.ONLINE_PROCESS_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onBatchData(batchStr);
                }
            } else {
                if (reversalStr == null) {
                    sendAck(CommandCodes.ONLINE_PROCESS_ACK, (byte) 12);
                    return;
                }
                sendAck(CommandCodes.ONLINE_PROCESS_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onReversalData(reversalStr);
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ONLINE_PROCESS_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TRANSACTION_RESULT)) {
            String transactionResultStr = TlvParser.find(tlvObjects, "DF2A").value;
            String errorCodeStr = TlvParser.find(tlvObjects, "9F04").value;
            if (transactionResultStr != null) {
                try {
                    DeviceController.TransactionOutcome tc;
                    switch (Integer.parseInt(transactionResultStr, 16)) {
                    case 0:
                        tc = DeviceController.TransactionOutcome.APPROVED;
                        break;
                    case 1:
                        tc = DeviceController.TransactionOutcome.TERMINATED;
                        break;
                    case 2:
                        tc = DeviceController.TransactionOutcome.DECLINED;
                        break;
                    case 3:
                        tc = DeviceController.TransactionOutcome.CANCELED_OR_TIMEOUT;
                        break;
                    case 4:
                        tc = DeviceController.TransactionOutcome.CAPK_FAIL;
                        break;
                    case 5:
                        tc = DeviceController.TransactionOutcome.NOT_ICC;
                        break;
                    case 6:
                        tc = DeviceController.TransactionOutcome.CARD_BLOCKED;
                        break;
                    case 7:
                        tc = DeviceController.TransactionOutcome.DEVICE_ERROR;
                        break;
                    case 8:
                        tc = DeviceController.TransactionOutcome.CARD_NOT_SUPPORTED;
                        break;
                    case 9:
                        tc = DeviceController.TransactionOutcome.MISSING_MANDATORY_DATA;
                        break;
                    case 10:
                        tc = DeviceController.TransactionOutcome.NO_EMV_APPS;
                        break;
                    case 11:
                        tc = DeviceController.TransactionOutcome.INVALID_ICC_DATA;
                        break;
                    case 12:
                        tc = DeviceController.TransactionOutcome.CONDITION_NOT_SATISFIED;
                        break;
                    case 13:
                        tc = DeviceController.TransactionOutcome.APPLICATION_BLOCKED;
                        break;
                    case 14:
                        tc = DeviceController.TransactionOutcome.NOT_ACCEPTED;
                        break;
                    case 20:
                        tc = DeviceController.TransactionOutcome.ICC_CARD_REMOVED;
                        break;
                    case 23:
                        tc = DeviceController.TransactionOutcome.CANCELED;
                        break;
                    case 24:
                        tc = DeviceController.TransactionOutcome.TIMEOUT;
                        break;
                    default:
                        sendAck(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
                        return;
                    }
                    sendAck(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
                    if (!saveLastCommand) {
                        deviceController.onTransactionResult(tc);
                    }
                } catch (Exception e) {
                    sendAck(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
                }
            } else {
                sendAck(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TERMINAL_NOTICE)) {
            sendAck(CommandCodes.TERMINAL_NOTICE_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onTerminalNotice();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TRANSACTION_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_NOTICE)) {
            sendAck(CommandCodes.KEYPAD_NOTICE_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onKeypadNotice();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_RESULT)) {
            String cancelSt = TlvParser.find(tlvObjects, "DE").value;
            try {
                boolean cancelBoolean;
                switch (Integer.parseInt(cancelSt, 16)) {
                case 0:
                    cancelBoolean = true;
                    break;
                case 1:
                    cancelBoolean = false;
                    break;
                default:
                    sendAck(CommandCodes.KEYPAD_RESULT_ACK, (byte) 12);
                    return;
                }
                sendAck(CommandCodes.KEYPAD_RESULT_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onKeypadResult(cancelBoolean);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.KEYPAD_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READ_CARD_DATA_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            if (massStr != null) {
                try {
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        if (panOnlyMode) {
                            deviceController.onReadPan(false, "");
                        } else {
                            deviceController.onReadCardData(false, "");
                        }
                        break;
                    case 1:
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        break;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READ_CARD_DATA)) {
            String data = TlvParser.find(tlvObjects, "DF46").value;
            sendAck(CommandCodes.READ_CARD_DATA_ACK, (byte) 0);
            if (data != null && data.length() > 0) {
                if (panOnlyMode) {
                    try {
                        Hashtable tempMap = DeviceController.decodeTlv(data);
                        String pan = (String) tempMap.get("5A");
                        String panOrMasked = (pan == null) ? (String) tempMap.get("C4") : pan;
                        String maskedPan = ((panOrMasked == null) ? "" : panOrMasked).replaceAll("f", "X").replaceAll("F", "X");
                        while (maskedPan.endsWith("X")) {
                            maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
                        }
                        if (!saveLastCommand) {
                            deviceController.onReadPan(true, maskedPan);
                        }
                        return;
                    } catch (Exception e) {
                        if (!saveLastCommand) {
                            deviceController.onReadPan(false, "");
                        }
                        return;
                    }
                }
                if (!saveLastCommand) {
                    deviceController.onReadCardData(true, data);
                }
            } else if (panOnlyMode) {
                if (!saveLastCommand) {
                    deviceController.onReadPan(false, "");
                }
            } else if (!saveLastCommand) {
                deviceController.onReadCardData(false, (String) null);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RAW_DATA)) {
            sendAck(CommandCodes.RAW_DATA_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onRawData(HexUtil.toHex(lastCommand.getData()));
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RAW_DATA_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KSN_RESPONSE)) {
            String pinKsn = TlvParser.find(tlvObjects, "DF05").value;
            String emvKsn = TlvParser.find(tlvObjects, "DF06").value;
            String trackKsn = TlvParser.find(tlvObjects, "DF07").value;
            String uid = TlvParser.find(tlvObjects, "D8").value;
            String csn = TlvParser.find(tlvObjects, "DF31").value;
            if (pinKsn != null && emvKsn != null && trackKsn != null && uid != null) {
                String csnStr = (csn == null) ? "" : csn;
                Hashtable tempMap = new Hashtable<>();
                tempMap.put("pinKsn", pinKsn);
                tempMap.put("emvKsn", emvKsn);
                tempMap.put("trackKsn", trackKsn);
                tempMap.put("uid", uid);
                tempMap.put("csn", csnStr);
                deviceController.onReturnKsn(tempMap);
                return;
            }
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.POWER_ON_ICC_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String atrStr = TlvParser.find(tlvObjects, "DF13").value;
            String atrLength = TlvParser.find(tlvObjects, "DF42").value;
            String ksnStr = TlvParser.find(tlvObjects, "DF06").value;
            try {
                boolean success;
                switch (Integer.parseInt(resultStr, 16)) {
                case 0:
                    success = true;
                    break;
                case 1:
                    success = false;
                    break;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                String atr = (atrStr == null) ? "" : atrStr;
                String atrLengthStr = (atrLength == null) ? "0" : atrLength;
                String ksn = (ksnStr == null) ? "" : ksnStr;
                Hashtable tempMap = new Hashtable<>();
                tempMap.put("atr", atr);
                tempMap.put("atrLength", "" + Integer.parseInt(atrLengthStr, 16));
                tempMap.put("ksn", ksn);
                deviceController.onPowerOnIccResult(success, tempMap);
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.POWER_OFF_ICC_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            try {
                boolean success;
                switch (Integer.parseInt(resultStr, 16)) {
                case 0:
                    success = true;
                    break;
                case 1:
                    success = false;
                    break;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                deviceController.onPowerOffIccResult(success);
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.APDU_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String apduLength = TlvParser.find(tlvObjects, "DF43").value;
            String apdu = TlvParser.find(tlvObjects, "DF15").value;
            String df44Value = TlvParser.find(tlvObjects, "DF44").value;
            try {
                boolean success;
                switch (Integer.parseInt(resultStr, 16)) {
                case 0:
                    success = true;
                    break;
                case 1:
                    success = false;
                    break;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                Hashtable tempMap = null;
                if (success) {
                    if (apdu == null) {
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    tempMap = new Hashtable<>();
                    tempMap.put("apdu", apdu);
                    if (apduLength != null) {
                        tempMap.put("apduLength", String.valueOf(Integer.parseInt(apduLength, 16)));
                    }
                }
                deviceController.onApduResult(success, tempMap);
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.READ_TERMINAL_SETTING_RESPONSE)) {
            String statusStr = TlvParser.find(tlvObjects, "DF54").value;
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String dataStr = TlvParser.find(tlvObjects, "E0").value;
            String tagStr = TlvParser.find(tlvObjects, "E1").value;
            String lengthStr = TlvParser.find(tlvObjects, "E3").value;
            String controlStr = TlvParser.find(tlvObjects, "E4").value;
            if (statusStr != null) {
                try {
                    DeviceController.TerminalSettingStatus errorCode;
                    switch (Integer.parseInt(statusStr, 16)) {
                    case 0:
                        errorCode = DeviceController.TerminalSettingStatus.SUCCESS;
                        break;
                    case 1:
                        errorCode = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                        break;
                    case 2:
                        errorCode = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                        break;
                    case 3:
                        errorCode = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                        break;
                    case 5:
                        errorCode = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                        break;
                    case 6:
                        errorCode = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    String valueStr = "";
                    if (errorCode == DeviceController.TerminalSettingStatus.SUCCESS) {
                        for (int i = 0; i < tlvObjects.size(); i++) {
                            TlvEntry tlvEntry = (TlvEntry) tlvObjects.get(i);
                            if (!tlvEntry.tag.equalsIgnoreCase("DF54")) {
                                if (valueStr.equals("")) {
                                    valueStr = tlvEntry.value;
                                } else if (!tlvEntry.constructed) {
                                    valueStr = tlvEntry.value;
                                }
                            }
                        }
                        if (valueStr.equals("")) {
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                    }
                    deviceController.onReadTerminalSetting(errorCode, valueStr);
                    return;
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            if (resultStr != null) {
                if (dataStr != null) {
                    Hashtable dataTempMap = DeviceController.decodeTlv(dataStr);
                    if (dataTempMap != null) {
                        try {
                            switch (Integer.parseInt(resultStr, 16)) {
                            case 0: {
                                Object[] dataAc = dataTempMap.keySet().toArray();
                                Arrays.sort(dataAc);
                                if (dataAc.length != 0) {
                                    Object firstKey = dataAc[0];
                                    if (deviceController.settingTarget == DeviceController.SettingTarget.GPRS && firstKey.equals("DF8238")) {
                                        // GPRS settings: operator, then length-prefixed APN, username and password
                                        Hashtable tempMap = new Hashtable<>();
                                        String settingStr = (String) dataTempMap.get(firstKey);
                                        int operatorLength = Integer.parseInt(settingStr.substring(0, 2), 16) - 1 << 1;
                                        String operator = settingStr.substring(4, operatorLength + 4);
                                        int index = operatorLength + 4;
                                        int apnLength = Integer.parseInt(settingStr.substring(index, index + 2), 16) << 1;
                                        index += 2;
                                        String apn = settingStr.substring(index, index + apnLength);
                                        int userIndex = index + apnLength;
                                        int userLength = Integer.parseInt(settingStr.substring(userIndex, userIndex + 2), 16) << 1;
                                        userIndex += 2;
                                        String user = settingStr.substring(userIndex, userIndex + userLength);
                                        int passIndex = userIndex + userLength;
                                        int passLength = Integer.parseInt(settingStr.substring(passIndex, passIndex + 2), 16) << 1;
                                        passIndex += 2;
                                        String pass = settingStr.substring(passIndex, passIndex + passLength);
                                        tempMap.put("operator", HexUtil.hexToAscii(operator));
                                        tempMap.put("apn", HexUtil.hexToAscii(apn));
                                        tempMap.put("username", HexUtil.hexToAscii(user));
                                        tempMap.put("password", HexUtil.hexToAscii(pass));
                                        deviceController.onReadGprsSettings(true, tempMap);
                                        return;
                                    }
                                    if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI && (firstKey.equals("DF8209")
                                            || firstKey.equals("DF820A") || firstKey.equals("DF8214") || firstKey.equals("DF8212"))) {
                                        Hashtable tempMap = new Hashtable<>();
                                        if (firstKey.equals("DF8209")) {
                                            String settingStr = (String) dataTempMap.get("DF8209");
                                            String ssid;
                                            if (settingStr == null) {
                                                ssid = "";
                                            } else {
                                                ssid = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("ssid", ssid);
                                        } else if (firstKey.equals("DF8214")) {
                                            String settingStr = (String) dataTempMap.get("DF8214");
                                            String url;
                                            if (settingStr == null) {
                                                url = "";
                                            } else {
                                                url = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("url", url);
                                        } else if (firstKey.equals("DF8212")) {
                                            String settingStr = (String) dataTempMap.get("DF8212");
                                            String portNumber;
                                            if (settingStr == null) {
                                                portNumber = "";
                                            } else {
                                                // port number is stored little-endian
                                                portNumber = Integer.toString(Integer.parseInt(settingStr.substring(6, 8)
                                                        + settingStr.substring(4, 6) + settingStr.substring(2, 4)
                                                        + settingStr.substring(0, 2), 16));
                                            }
                                            tempMap.put("portNumber", portNumber);
                                        } else if (firstKey.equals("DF820A")) {
                                            String settingStr = (String) dataTempMap.get("DF820A");
                                            String password;
                                            if (settingStr == null) {
                                                password = "";
                                            } else {
                                                password = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("password", password);
                                        }
                                        deviceController.onReadWiFiSettings(true, tempMap);
                                        return;
                                    }
                                    deviceController.onReadTerminalSetting(DeviceController.TerminalSettingStatus.SUCCESS, (String) dataTempMap.get(firstKey));
                                    return;
                                }
                                return;
                            }
                            case 1: {
                                Object[] errorDataAc = dataTempMap.keySet().toArray();
                                Arrays.sort(errorDataAc);
                                if (errorDataAc.length != 0) {
                                    Object firstKey = errorDataAc[0];
                                    try {
                                        DeviceController.TerminalSettingStatus tempError;
                                        switch (Integer.parseInt((String) dataTempMap.get(firstKey), 16)) {
                                        case 0:
                                            tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                                            break;
                                        case 1:
                                            tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                                            break;
                                        case 2:
                                            tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                                            break;
                                        case 3:
                                            tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                                            break;
                                        case 5:
                                            tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                                            break;
                                        case 6:
                                            tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                                            break;
                                        default:
                                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                            return;
                                        }
                                        if (deviceController.settingTarget == DeviceController.SettingTarget.GPRS && firstKey.equals("DF8238")) {
                                            Hashtable tempMap = new Hashtable<>();
                                            tempMap.put("gprs", tempError);
                                            deviceController.onReadGprsSettings(false, tempMap);
                                            return;
                                        }
                                        if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI && (firstKey.equals("DF8209")
                                                || firstKey.equals("DF820A") || firstKey.equals("DF8214") || firstKey.equals("DF8212"))) {
                                            Hashtable tempMap = new Hashtable<>();
                                            if (firstKey.equals("DF8209")) {
                                                tempMap.put("ssid", tempError);
                                            } else if (firstKey.equals("DF820A")) {
                                                tempMap.put("password", tempError);
                                            } else if (firstKey.equals("DF8214")) {
                                                tempMap.put("url", tempError);
                                            } else if (firstKey.equals("DF8212")) {
                                                tempMap.put("portNumber", tempError);
                                            }
                                            deviceController.onReadWiFiSettings(false, tempMap);
                                            return;
                                        }
                                        deviceController.onReadTerminalSetting(tempError, "");
                                        return;
                                    } catch (Exception e) {
                                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                        return;
                                    }
                                }
                                return;
                            }
                            default:
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                        } catch (Exception e) {
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                    }
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                if (tagStr != null && deviceController.settingTarget == DeviceController.SettingTarget.WIFI) {
                    Hashtable tagTempMap = DeviceController.decodeTlv(tagStr);
                    if (tagTempMap != null) {
                        try {
                            int resultCode = Integer.parseInt(resultStr, 16);
                            Hashtable tempMap = new Hashtable<>();
                            Hashtable did = new Hashtable<>();
                            switch (resultCode) {
                            case 0: {
                                Object[] tagAc = tagTempMap.keySet().toArray();
                                Arrays.sort(tagAc);
                                for (Object oneTag : tagAc) {
                                    if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI && (oneTag.equals("DF8209")
                                            || oneTag.equals("DF820A") || oneTag.equals("DF8214") || oneTag.equals("DF8212"))) {
                                        if (oneTag.equals("DF8209")) {
                                            String settingStr = (String) tagTempMap.get("DF8209");
                                            String ssid;
                                            if (settingStr == null) {
                                                ssid = "";
                                            } else {
                                                ssid = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("ssid", ssid);
                                        }
                                        if (oneTag.equals("DF8214")) {
                                            String settingStr = (String) tagTempMap.get("DF8214");
                                            String url;
                                            if (settingStr == null) {
                                                url = "";
                                            } else {
                                                url = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("url", url);
                                        }
                                        if (oneTag.equals("DF8212")) {
                                            String settingStr = (String) tagTempMap.get("DF8212");
                                            String portNumber;
                                            if (settingStr == null) {
                                                portNumber = "";
                                            } else {
                                                portNumber = Integer.toString(Integer.parseInt(settingStr.substring(6, 8)
                                                        + settingStr.substring(4, 6) + settingStr.substring(2, 4)
                                                        + settingStr.substring(0, 2), 16));
                                            }
                                            tempMap.put("portNumber", portNumber);
                                        }
                                        if (oneTag.equals("DF820A")) {
                                            String settingStr = (String) tagTempMap.get("DF820A");
                                            String password;
                                            if (settingStr == null) {
                                                password = "";
                                            } else {
                                                password = HexUtil.hexToAscii(settingStr);
                                            }
                                            tempMap.put("password", password);
                                        }
                                    } else {
                                        did.put((String) oneTag, tagTempMap.get(oneTag));
                                    }
                                }
                                if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI) {
                                    deviceController.onReadWiFiSettings(true, tempMap);
                                    return;
                                }
                                DeviceController.onReadOtherSettings();
                                return;
                            }
                            case 1: {
                                Object[] tagAc2 = tagTempMap.keySet().toArray();
                                Arrays.sort(tagAc2);
                                for (Object oneTag : tagAc2) {
                                    try {
                                        DeviceController.TerminalSettingStatus tempError;
                                        switch (Integer.parseInt((String) tagTempMap.get(oneTag), 16)) {
                                        case 0:
                                            tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                                            break;
                                        case 1:
                                            tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                                            break;
                                        case 2:
                                            tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                                            break;
                                        case 3:
                                            tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                                            break;
                                        case 5:
                                            tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                                            break;
                                        case 6:
                                            tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                                            break;
                                        default:
                                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                            return;
                                        }
                                        if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI && (oneTag.equals("DF8209")
                                                || oneTag.equals("DF820A") || oneTag.equals("DF8214") || oneTag.equals("DF8212"))) {
                                            if (oneTag.equals("DF8209")) {
                                                tempMap.put("ssid", tempError);
                                            } else if (oneTag.equals("DF8214")) {
                                                tempMap.put("url", tempError);
                                            } else if (oneTag.equals("DF8212")) {
                                                tempMap.put("portNumber", tempError);
                                            } else if (oneTag.equals("DF820A")) {
                                                tempMap.put("password", tempError);
                                            }
                                        } else {
                                            did.put((String) oneTag, tempError);
                                        }
                                    } catch (Exception e) {
                                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                        return;
                                    }
                                }
                                if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI) {
                                    deviceController.onReadWiFiSettings(false, tempMap);
                                    return;
                                }
                                DeviceController.onReadOtherSettings();
                                return;
                            }
                            default:
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                        } catch (Exception e) {
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                    }
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                if (lengthStr != null && controlStr != null) {
                    Hashtable lengthHashtable = DeviceController.decodeTlv(lengthStr);
                    Hashtable statusCodeHashtable = DeviceController.decodeTlv(controlStr);
                    Hashtable statusHashtable = new Hashtable<>();
                    if (lengthHashtable != null) {
                        Object[] tagAc = lengthHashtable.keySet().toArray();
                        Arrays.sort(tagAc);
                        for (Object oneTag : tagAc) {
                            try {
                                if (deviceController.settingTarget == DeviceController.SettingTarget.AID) {
                                    statusHashtable.put(HexUtil.aidTagName((String) oneTag), (String) lengthHashtable.get(oneTag));
                                } else {
                                    statusHashtable.put((String) oneTag, (String) lengthHashtable.get(oneTag));
                                }
                            } catch (Exception e) {
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                        }
                    }
                    if (statusCodeHashtable != null) {
                        Object[] errorAc = statusCodeHashtable.keySet().toArray();
                        Arrays.sort(errorAc);
                        for (Object oneTag : errorAc) {
                            try {
                                DeviceController.TerminalSettingStatus tempError;
                                switch (Integer.parseInt((String) statusCodeHashtable.get(oneTag), 16)) {
                                case 0:
                                    tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                                    break;
                                case 1:
                                    tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                                    break;
                                case 2:
                                    tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                                    break;
                                case 3:
                                    tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                                    break;
                                case 5:
                                    tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                                    break;
                                case 6:
                                    tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                                    break;
                                default:
                                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                    return;
                                }
                                if (deviceController.settingTarget == DeviceController.SettingTarget.AID) {
                                    statusHashtable.put(HexUtil.aidTagName((String) oneTag), tempError);
                                } else {
                                    statusHashtable.put((String) oneTag, tempError);
                                }
                            } catch (Exception e) {
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                        }
                        if (deviceController.settingTarget == DeviceController.SettingTarget.AID) {
                            deviceController.onReadAidSettings(statusHashtable);
                        }
                        return;
                    }
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                return;
            }
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.UPDATE_TERMINAL_SETTING_RESPONSE)) {
            String statusStr = TlvParser.find(tlvObjects, "DF55").value;
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String lengthStr = TlvParser.find(tlvObjects, "E0").value;
            String provisionStatusStr = TlvParser.find(tlvObjects, "E1").value;
            if (statusStr != null) {
                try {
                    DeviceController.TerminalSettingStatus tempError;
                    switch (Integer.parseInt(statusStr, 16)) {
                    case 0:
                        tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                        break;
                    case 1:
                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                        break;
                    case 2:
                        tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                        break;
                    case 3:
                        tempError = DeviceController.TerminalSettingStatus.INVALID_TLV_FORMAT;
                        break;
                    case 4:
                        tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                        break;
                    case 5:
                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                        break;
                    case 6:
                        tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                        break;
                    case 7:
                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                        break;
                    case 8:
                        tempError = DeviceController.TerminalSettingStatus.INVALID_VALUE;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onUpdateTerminalSetting(tempError);
                    return;
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            if (resultStr != null) {
                if (lengthStr != null) {
                    Hashtable lengthTempMap = DeviceController.decodeTlv(lengthStr);
                    if (lengthTempMap != null) {
                        try {
                            boolean success;
                            switch (Integer.parseInt(resultStr, 16)) {
                            case 0:
                                success = true;
                                break;
                            case 1:
                                success = false;
                                break;
                            default:
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                            Hashtable statusHashtable = new Hashtable<>();
                            Object[] lengthAc = lengthTempMap.keySet().toArray();
                            Arrays.sort(lengthAc);
                            if (lengthAc.length == 0) {
                                return;
                            }
                            Object firstKey = lengthAc[0];
                            DeviceController.TerminalSettingStatus tempError;
                            switch (Integer.parseInt((String) lengthTempMap.get(firstKey), 16)) {
                            case 0:
                                tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                                break;
                            case 1:
                                tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                                break;
                            case 2:
                                tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                                break;
                            case 3:
                                tempError = DeviceController.TerminalSettingStatus.INVALID_TLV_FORMAT;
                                break;
                            case 4:
                                tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                                break;
                            case 5:
                                tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                                break;
                            case 6:
                                tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                                break;
                            case 7:
                                tempError = DeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                                break;
                            case 8:
                                tempError = DeviceController.TerminalSettingStatus.INVALID_VALUE;
                                break;
                            default:
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                            if (deviceController.settingTarget == DeviceController.SettingTarget.GPRS && firstKey.equals("DF8238")) {
                                statusHashtable.put("gprs", tempError);
                                deviceController.onUpdateGprsSettings(success, statusHashtable);
                                return;
                            }
                            if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI && (firstKey.equals("DF8209")
                                    || firstKey.equals("DF820A") || firstKey.equals("DF8214") || firstKey.equals("DF8212"))) {
                                if (firstKey.equals("DF8209")) {
                                    statusHashtable.put("ssid", tempError);
                                } else if (firstKey.equals("DF820A")) {
                                    statusHashtable.put("password", tempError);
                                } else if (firstKey.equals("DF8214")) {
                                    statusHashtable.put("url", tempError);
                                } else if (firstKey.equals("DF8212")) {
                                    statusHashtable.put("portNumber", tempError);
                                }
                                deviceController.onUpdateWiFiSettings(success, statusHashtable);
                                return;
                            }
                            deviceController.onUpdateTerminalSetting(tempError);
                            return;
                        } catch (Exception e) {
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                    }
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                if (provisionStatusStr != null) {
                    Hashtable provisionStatusTempMap = DeviceController.decodeTlv(provisionStatusStr);
                    if (provisionStatusTempMap != null) {
                        try {
                            boolean success;
                            switch (Integer.parseInt(resultStr, 16)) {
                            case 0:
                                success = true;
                                break;
                            case 1:
                                success = false;
                                break;
                            default:
                                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                return;
                            }
                            Hashtable statusHashtable = new Hashtable<>();
                            Object[] provisionAc = provisionStatusTempMap.keySet().toArray();
                            Arrays.sort(provisionAc);
                            for (Object oneProvision : provisionAc) {
                                try {
                                    DeviceController.TerminalSettingStatus tempError;
                                    switch (Integer.parseInt((String) provisionStatusTempMap.get(oneProvision), 16)) {
                                    case 0:
                                        tempError = DeviceController.TerminalSettingStatus.SUCCESS;
                                        break;
                                    case 1:
                                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                                        break;
                                    case 2:
                                        tempError = DeviceController.TerminalSettingStatus.INVALID_LENGTH;
                                        break;
                                    case 3:
                                        tempError = DeviceController.TerminalSettingStatus.INVALID_TLV_FORMAT;
                                        break;
                                    case 4:
                                        tempError = DeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                                        break;
                                    case 5:
                                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                                        break;
                                    case 6:
                                        tempError = DeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                                        break;
                                    case 7:
                                        tempError = DeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                                        break;
                                    case 8:
                                        tempError = DeviceController.TerminalSettingStatus.INVALID_VALUE;
                                        break;
                                    default:
                                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                                        return;
                                    }
                                    if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI
                                            && (provisionStatusTempMap.containsKey("DF8209")
                                            || provisionStatusTempMap.containsKey("DF8214")
                                            || provisionStatusTempMap.containsKey("DF8212")
                                            || provisionStatusTempMap.containsKey("DF820A"))) {
                                        if (oneProvision.equals("DF8209")) {
                                            statusHashtable.put("ssid", tempError);
                                        } else if (oneProvision.equals("DF820A")) {
                                            statusHashtable.put("password", tempError);
                                        } else if (oneProvision.equals("DF8214")) {
                                            statusHashtable.put("url", tempError);
                                        } else if (oneProvision.equals("DF8212")) {
                                            statusHashtable.put("portNumber", tempError);
                                        }
                                    } else if (deviceController.settingTarget == DeviceController.SettingTarget.AID) {
                                        statusHashtable.put(HexUtil.aidTagName((String) oneProvision), tempError);
                                    } else {
                                        statusHashtable.put((String) oneProvision, tempError);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (deviceController.settingTarget == DeviceController.SettingTarget.WIFI
                                    && (provisionStatusTempMap.containsKey("DF8209")
                                    || provisionStatusTempMap.containsKey("DF8214")
                                    || provisionStatusTempMap.containsKey("DF8212")
                                    || provisionStatusTempMap.containsKey("DF820A"))) {
                                deviceController.onUpdateWiFiSettings(success, statusHashtable);
                                return;
                            }
                            if (deviceController.settingTarget == DeviceController.SettingTarget.AID) {
                                deviceController.onUpdateAidSettings(statusHashtable);
                                return;
                            }
                            DeviceController.onUpdateOtherSettings();
                            return;
                        } catch (Exception e) {
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                    }
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                return;
            }
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ENCRYPT_PIN_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String epbStr = TlvParser.find(tlvObjects, "CE").value;
            String ksnStr = TlvParser.find(tlvObjects, "DF05").value;
            String randomNumberStr = TlvParser.find(tlvObjects, "CA").value;
            String encWorkingKeyStr = TlvParser.find(tlvObjects, "DF5C").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            boolean success = false;
            if (resultStr != null) {
                try {
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1: {
                        Hashtable errorMap = new Hashtable<>();
                        if (errorStr != null) {
                            errorMap.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                        }
                        deviceController.onEncryptPinResult(false, errorMap);
                        return;
                    }
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            if (epbStr != null) {
                success = true;
            }
            String epb = (epbStr == null) ? "" : epbStr;
            String ksn = (ksnStr == null) ? "" : ksnStr;
            String randomNumber = (randomNumberStr == null) ? "" : randomNumberStr;
            String encWorkingKey = (encWorkingKeyStr == null) ? "" : encWorkingKeyStr;
            Hashtable tempMap = new Hashtable<>();
            tempMap.put("epb", epb);
            tempMap.put("ksn", ksn);
            tempMap.put("randomNumber", randomNumber);
            tempMap.put("encWorkingKey", encWorkingKey);
            if (errorStr != null) {
                success = false;
                tempMap.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
            }
            deviceController.onEncryptPinResult(success, tempMap);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ECHO_TEST)) {
            String echoStr = TlvParser.find(tlvObjects, "DF45").value;
            if (echoStr == null) {
                DeviceSession.onEchoResult(false);
                return;
            }
            // byte i of the echoed data must equal i
            byte[] echoBytes = HexUtil.fromHex(echoStr);
            for (int i = 0; i < echoBytes.length; i++) {
                if ((echoBytes[i] & 0xff) != (i & 0xff)) {
                    DeviceSession.onEchoResult(false);
                    return;
                }
            }
            DeviceSession.onEchoResult(true);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CONFIRM_REQUEST)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            try {
                boolean confirmed;
                switch (Integer.parseInt(resultStr, 16)) {
                case 0:
                    confirmed = true;
                    break;
                case 1:
                    confirmed = false;
                    break;
                default:
                    sendAck(CommandCodes.CONFIRM_REQUEST_ACK, (byte) 12);
                    return;
                }
                sendAck(CommandCodes.CONFIRM_REQUEST_ACK, (byte) 0);
                if (!saveLastCommand) {
                    deviceController.onConfirmResult(confirmed);
                }
            } catch (Exception e) {
                sendAck(CommandCodes.CONFIRM_REQUEST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_AMOUNT_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String cancelStr = TlvParser.find(tlvObjects, "DF35").value;
            try {
                if (cancelStr != null) {
                    boolean cancelled;
                    switch (Integer.parseInt(cancelStr, 16)) {
                    case 0:
                        cancelled = true;
                        break;
                    case 1:
                        cancelled = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onCancelSetAmountResult(cancelled);
                    return;
                }
                if (resultStr != null) {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onSetAmountResult(success);
                    return;
                }
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.AMOUNT_ENTRY)) {
            String amount = TlvParser.find(tlvObjects, "9F02").value;
            String otherAmount = TlvParser.find(tlvObjects, "9F03").value;
            String currencyCode = TlvParser.find(tlvObjects, "5F2A").value;
            String currencyExponent = TlvParser.find(tlvObjects, "5F36").value;
            String transactionType = TlvParser.find(tlvObjects, "9C").value;
            String amountStatus = TlvParser.find(tlvObjects, "DF53").value;
            if (amountStatus == null) {
                sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 12);
                return;
            }
            try {
                switch (Integer.parseInt(amountStatus, 16)) {
                case 0:
                    if (amount != null && currencyCode != null && currencyExponent != null) {
                        int exponent = Integer.parseInt(currencyExponent, 16);
                        if (exponent > 0) {
                            amount = amount.substring(0, amount.length() - exponent) + "."
                                    + amount.substring(amount.length() - exponent);
                        }
                        while (amount.startsWith("0") && !amount.startsWith("0.")) {
                            amount = amount.substring(1);
                        }
                        Hashtable tempMap = new Hashtable<>();
                        tempMap.put("amount", amount);
                        tempMap.put("currencyCode", currencyCode);
                        sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 0);
                        if (!saveLastCommand) {
                            deviceController.onAmountEntered(tempMap);
                        }
                        return;
                    }
                    sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 12);
                    return;
                case 1:
                    sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 0);
                    if (!saveLastCommand) {
                        deviceController.onCancelSetAmountResult(true);
                    }
                    return;
                case 2:
                    sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 0);
                    return;
                default:
                    sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 12);
                    break;
                }
            } catch (Exception e) {
                sendAck(CommandCodes.AMOUNT_ENTRY_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_ENTRY_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String cancelStr = TlvParser.find(tlvObjects, "DF35").value;
            try {
                if (cancelStr != null) {
                    switch (Integer.parseInt(cancelStr, 16)) {
                    case 0:
                        deviceController.onKeypadEntryResult(DeviceController.KeypadEntryResult.CANCEL, "");
                        return;
                    case 1:
                        deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                }
                if (resultStr != null) {
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        return;
                    case 1:
                        deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                }
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEYPAD_ENTRY)) {
            String cancelStr = TlvParser.find(tlvObjects, "DF35").value;
            String entryResultStr = TlvParser.find(tlvObjects, "DF56").value;
            String digitsStr = TlvParser.find(tlvObjects, "DF2D").value;
            try {
                if (cancelStr != null) {
                    switch (Integer.parseInt(cancelStr, 16)) {
                    case 0:
                        sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 0);
                        if (!saveLastCommand) {
                            deviceController.onKeypadEntryResult(DeviceController.KeypadEntryResult.CANCEL, "");
                        }
                        return;
                    case 1:
                        sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 0);
                        deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                        return;
                    default:
                        sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 12);
                        return;
                    }
                }
                if (entryResultStr != null) {
                    DeviceController.KeypadEntryResult entryResult;
                    switch (Integer.parseInt(entryResultStr, 16)) {
                    case 0: {
                        if (digitsStr == null) {
                            sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 12);
                            return;
                        }
                        // each entered digit is sent as one byte
                        byte[] digitBytes = HexUtil.fromHex(digitsStr);
                        digitsStr = "";
                        for (int i = 0; i < digitBytes.length; i++) {
                            digitsStr = digitsStr + digitBytes[i];
                        }
                        entryResult = DeviceController.KeypadEntryResult.ENTERED;
                        break;
                    }
                    case 1:
                        entryResult = DeviceController.KeypadEntryResult.TIMEOUT;
                        break;
                    case 2:
                        entryResult = DeviceController.KeypadEntryResult.WRONG_LENGTH;
                        break;
                    case 3:
                        entryResult = DeviceController.KeypadEntryResult.CANCEL;
                        break;
                    case 4:
                        entryResult = DeviceController.KeypadEntryResult.BYPASS;
                        break;
                    default:
                        sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 12);
                        return;
                    }
                    String digits = (digitsStr == null) ? "" : digitsStr;
                    sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 0);
                    if (!saveLastCommand) {
                        deviceController.onKeypadEntryResult(entryResult, digits);
                    }
                    return;
                }
                sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 12);
            } catch (Exception e) {
                sendAck(CommandCodes.KEYPAD_ENTRY_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CANCEL_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String commandStr = TlvParser.find(tlvObjects, "DF59").value;
            if (resultStr != null && commandStr != null && commandStr.length() == 4) {
                try {
                    byte[] cancelledCommand = HexUtil.fromHex(commandStr);
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        if (Arrays.equals(cancelledCommand, CommandCodes.CHECK_CARD_COMMAND)) {
                            deviceController.onCancelCheckCardResult(true);
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.KEYPAD_ENTRY_COMMAND)) {
                            deviceController.onKeypadEntryResult(DeviceController.KeypadEntryResult.CANCEL, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.PHONE_PIN_COMMAND)) {
                            deviceController.onPinEntryResult(DeviceController.PinEntryResult.CANCEL, null);
                            return;
                        }
                        if (!Arrays.equals(cancelledCommand, CommandCodes.SELECT_APPLICATION_COMMAND)
                                && !Arrays.equals(cancelledCommand, CommandCodes.QUEUED_COMMAND)) {
                            if (Arrays.equals(cancelledCommand, CommandCodes.SET_AMOUNT_COMMAND)) {
                                deviceController.onCancelSetAmountResult(true);
                                return;
                            }
                            if (Arrays.equals(cancelledCommand, CommandCodes.KEYPAD_PIN_COMMAND)) {
                                deviceController.onPinEntryResult(DeviceController.PinEntryResult.CANCEL, null);
                                return;
                            }
                            if (Arrays.equals(cancelledCommand, CommandCodes.READ_CARD_COMMAND)) {
                                deviceController.onCancelCheckCardResult(true);
                                return;
                            }
                            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                            return;
                        }
                        return;
                    case 1:
                        if (Arrays.equals(cancelledCommand, CommandCodes.CHECK_CARD_COMMAND)) {
                            deviceController.onCancelCheckCardResult(false);
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.KEYPAD_ENTRY_COMMAND)) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.PHONE_PIN_COMMAND)) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.SELECT_APPLICATION_COMMAND)) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.QUEUED_COMMAND)) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.SET_AMOUNT_COMMAND)) {
                            deviceController.onCancelSetAmountResult(false);
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.KEYPAD_PIN_COMMAND)) {
                            deviceController.onError(DeviceController.ErrorCode2.CMD_NOT_AVAILABLE, "");
                            return;
                        }
                        if (Arrays.equals(cancelledCommand, CommandCodes.READ_CARD_COMMAND)) {
                            deviceController.onCancelCheckCardResult(false);
                            return;
                        }
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
            }
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.APDU_BATCH_RESPONSE)) {
            String apduResponse = TlvParser.find(tlvObjects, "DF2C").value;
            String df2eValue = TlvParser.find(tlvObjects, "DF2E").value;
            if (apduResponse == null) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                return;
            }
            if (!batchApduMode) {
                deviceController.onApduResponse(apduResponse);
                return;
            }
            if (batchIndex < batchCommands.length) {
                batchResults.put(batchKeys[batchIndex], apduResponse);
                if (++batchIndex < batchCommands.length) {
                    sendNextBatchApdu();
                }
            }
            if (batchIndex >= batchCommands.length) {
                batchResults.put(batchKeys[batchIndex - 1], apduResponse);
                if (!apduResponse.endsWith("9000")) {
                    deviceController.onBatchApduResponse(batchResults);
                    return;
                }
                onBatchCompleted();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OTA_DATA)) {
            String otaData = HexUtil.toHex(lastCommand.getData());
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(false, otaData);
            } catch (Throwable t) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_STATUS)) {
            String printResultStr = TlvParser.find(tlvObjects, "DF52").value;
            if (printResultStr != null) {
                DeviceController.PrintResult printResult;
                switch (Integer.parseInt(printResultStr, 16)) {
                case 0:
                    printResult = DeviceController.PrintResult.SUCCESS;
                    break;
                case 1:
                    printResult = DeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED;
                    break;
                case 2:
                    printResult = DeviceController.PrintResult.WRONG_PRINTER_COMMAND;
                    break;
                case 3:
                    printResult = DeviceController.PrintResult.OVERHEAT;
                    break;
                case 4:
                    printResult = DeviceController.PrintResult.PRINTER_ERROR;
                    break;
                default:
                    return;
                }
                if (!saveLastCommand && printResult != DeviceController.PrintResult.SUCCESS) {
                    deviceController.onPrintResult(printResult);
                    deviceController.onPrintEnd();
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_DATA_REQUEST)) {
            String reprintStr = TlvParser.find(tlvObjects, "DF1A").value;
            String indexStr = TlvParser.find(tlvObjects, "DF1B").value;
            String errorCodeStr = TlvParser.find(tlvObjects, "DF8222").value;
            int errorCode;
            if (errorCodeStr != null && (errorCode = Integer.parseInt(errorCodeStr, 16)) != 0) {
                sendAck(CommandCodes.PRINT_DATA_REQUEST_ACK, (byte) 0);
                reportPrintError(errorCode);
                return;
            }
            if (reprintStr == null || indexStr == null) {
                sendAck(CommandCodes.PRINT_DATA_REQUEST_ACK, (byte) 12);
                return;
            }
            boolean reprint = !reprintStr.equalsIgnoreCase("00");
            int index = Integer.parseInt(indexStr, 16);
            sendAck(CommandCodes.PRINT_DATA_REQUEST_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onRequestPrintData(index - 1, reprint);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_DATA_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINT_RESULT)) {
            String printResultStr = TlvParser.find(tlvObjects, "DF52").value;
            if (printResultStr == null) {
                sendAck(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
                return;
            }
            DeviceController.PrintResult printResult;
            switch (Integer.parseInt(printResultStr, 16)) {
            case 0:
                printResult = DeviceController.PrintResult.SUCCESS;
                break;
            case 1:
                printResult = DeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED;
                break;
            case 2:
                printResult = DeviceController.PrintResult.WRONG_PRINTER_COMMAND;
                break;
            case 3:
                printResult = DeviceController.PrintResult.OVERHEAT;
                break;
            case 4:
                printResult = DeviceController.PrintResult.PRINTER_ERROR;
                break;
            default:
                sendAck(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
                return;
            }
            sendAck(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onPrintResult(printResult);
                deviceController.onPrintEnd();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.PRINTER_STATE)) {
            String stateStr = TlvParser.find(tlvObjects, "DF8216").value;
            if (stateStr == null) {
                sendAck(CommandCodes.PRINTER_STATE_ACK, (byte) 12);
                return;
            }
            boolean available;
            switch (Integer.parseInt(stateStr, 16)) {
            case 0:
                available = true;
                break;
            case 1:
                available = false;
                break;
            default:
                sendAck(CommandCodes.PRINTER_STATE_ACK, (byte) 12);
                return;
            }
            sendAck(CommandCodes.PRINTER_STATE_ACK, (byte) 0);
            if (!saveLastCommand) {
                if (available) {
                    deviceController.onPrinterAvailable();
                    return;
                }
                deviceController.onPrinterUnavailable();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.STATUS_CANCEL_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            if (massStr != null) {
                try {
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        deviceController.onStatusResult(false, "");
                        return;
                    case 1:
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        break;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.STATUS_REQUEST)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String statusStr = TlvParser.find(tlvObjects, "DF7E").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        sendAck(CommandCodes.STATUS_REQUEST_ACK, (byte) 12);
                        return;
                    }
                    sendAck(CommandCodes.STATUS_REQUEST_ACK, (byte) 0);
                    String status = (statusStr == null) ? "" : statusStr;
                    if (!saveLastCommand) {
                        deviceController.onStatusResult(success, status);
                    }
                } catch (Exception e) {
                    sendAck(CommandCodes.STATUS_REQUEST_ACK, (byte) 12);
                }
            } else {
                sendAck(CommandCodes.STATUS_REQUEST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FILE_LIST_CANCEL_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            if (massStr != null) {
                try {
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        deviceController.onReturnFileList((String[]) null);
                        return;
                    case 1:
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        break;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FILE_LIST)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String statusStr = TlvParser.find(tlvObjects, "DF7F").value;
            if (resultStr != null) {
                try {
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                    case 1: {
                        sendAck(CommandCodes.FILE_LIST_ACK, (byte) 0);
                        String status = (statusStr == null) ? "" : statusStr;
                        if (status.equals("")) {
                            String[] listArr = new String[fileList.size()];
                            for (int i = 0; i < fileList.size(); i++) {
                                listArr[i] = (String) fileList.get(i);
                            }
                            fileList.clear();
                            if (!saveLastCommand) {
                                deviceController.onReturnFileList(listArr);
                            }
                            return;
                        }
                        fileList.add(status);
                        return;
                    }
                    default:
                        sendAck(CommandCodes.FILE_LIST_ACK, (byte) 12);
                        return;
                    }
                } catch (Exception e) {
                    sendAck(CommandCodes.FILE_LIST_ACK, (byte) 12);
                    return;
                }
            }
            sendAck(CommandCodes.FILE_LIST_ACK, (byte) 12);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RECORD_LIST_CANCEL_RESPONSE)) {
            String massStr = TlvParser.find(tlvObjects, "DF35").value;
            if (massStr != null) {
                try {
                    switch (Integer.parseInt(massStr, 16)) {
                    case 0:
                        deviceController.onReturnRecordList((String[]) null);
                        return;
                    case 1:
                        return;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        break;
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RECORD_LIST)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String statusStr = TlvParser.find(tlvObjects, "DF7F").value;
            if (resultStr != null) {
                try {
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                    case 1: {
                        sendAck(CommandCodes.RECORD_LIST_ACK, (byte) 0);
                        String status = (statusStr == null) ? "" : statusStr;
                        if (status.equals("")) {
                            String[] listArr = new String[recordList.size()];
                            for (int i = 0; i < recordList.size(); i++) {
                                listArr[i] = (String) recordList.get(i);
                            }
                            recordList.clear();
                            if (!saveLastCommand) {
                                deviceController.onReturnRecordList(listArr);
                            }
                            return;
                        }
                        recordList.add(status);
                        return;
                    }
                    default:
                        sendAck(CommandCodes.RECORD_LIST_ACK, (byte) 12);
                        return;
                    }
                } catch (Exception e) {
                    sendAck(CommandCodes.RECORD_LIST_ACK, (byte) 12);
                    return;
                }
            }
            sendAck(CommandCodes.RECORD_LIST_ACK, (byte) 12);
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CAPK_LIST_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (success) {
                        // the CAPK list is read in two rounds; the second is requested here
                        if (capkStage == 1) {
                            capkStage = 2;
                            capkList = HexUtil.parseCapkList(tlvObjects);
                            String data = "19";
                            String payload = "DF824A" + HexUtil.lengthToHex(data.length() / 2) + data;
                            currentCommand = new CommandPacket(CommandCodes.CAPK_LIST_COMMAND, (byte) 0, (byte) 0, HexUtil.fromHex(payload));
                            commLink.send(currentCommand);
                            return;
                        }
                        if (capkStage == 2) {
                            capkStage = 0;
                            List newCapkList = HexUtil.parseCapkList(tlvObjects);
                            if (capkList != null) {
                                for (int i = 0; i < newCapkList.size(); i++) {
                                    CapkEntry capkEntry1 = (CapkEntry) newCapkList.get(i);
                                    boolean isExist = false;
                                    for (int j = 0; j < capkList.size(); j++) {
                                        CapkEntry capkEntry2 = capkList.get(j);
                                        if (capkEntry2.keyIndex.equalsIgnoreCase(capkEntry1.keyIndex)) {
                                            isExist = true;
                                            break;
                                        }
                                    }
                                    if (!isExist) {
                                        capkList.add(capkEntry1);
                                    }
                                }
                                deviceController.onReturnCapkList(capkList);
                                return;
                            }
                            deviceController.onReturnCapkList(newCapkList);
                            return;
                        }
                        deviceController.onReturnCapkList(HexUtil.parseCapkList(tlvObjects));
                        return;
                    }
                    deviceController.onReturnCapkList((List) null);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CAPK_DETAIL_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    List capkEntries = HexUtil.parseCapkList(tlvObjects);
                    if (success && capkEntries.size() > 0) {
                        deviceController.onReturnCapkDetail((CapkEntry) capkEntries.get(0));
                    } else {
                        deviceController.onReturnCapkDetail((CapkEntry) null);
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CAPK_LOCATION_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String pkgStr = TlvParser.find(tlvObjects, "DF824A").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (success) {
                        deviceController.onReturnCapkLocation(pkgStr);
                    } else {
                        deviceController.onReturnCapkLocation("");
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.UPDATE_CAPK_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            if (errorStr != null) {
                deviceController.onError(DeviceController.ErrorCode2.INPUT_INVALID, HexUtil.decodeErrorMessage(errorStr));
                return;
            }
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (success) {
                        deviceController.onUpdateCapkResult(true);
                    } else {
                        deviceController.onUpdateCapkResult(false);
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.EMV_REPORT_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (success) {
                        deviceController.onReturnEmvReport(HexUtil.toEmvReport(tlvObjects));
                    } else {
                        deviceController.onReturnEmvReport((Hashtable) null);
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.EMV_REPORT_LIST_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (success) {
                        String objectStr = "";
                        for (int i = 0; i < tlvObjects.size(); i++) {
                            TlvEntry tlvEntry = (TlvEntry) tlvObjects.get(i);
                            if (tlvEntry.tag.equalsIgnoreCase("DE")) {
                                continue;
                            }
                            objectStr = objectStr + tlvEntry.tag + tlvEntry.length + tlvEntry.value;
                        }
                        deviceController.onReturnEmvReportList(objectStr);
                    } else {
                        deviceController.onReturnEmvReportList("");
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TSK_RESPONSE)) {
            if (lastCommand.getData().length == 1 && lastCommand.getData()[0] == (byte) 0x00) {
                String keyHex = HexUtil.objectToHex(tskData, byte[].class);
                keyHex = (keyHex == null) ? "" : keyHex;
                retryCount = 0;
                currentCommand = new CommandPacket(CommandCodes.SET_TKEK_COMMAND, (byte) 0, (byte) 0, HexUtil.fromHex(keyHex));
                commLink.send(currentCommand);
            } else {
                Hashtable tempResult = new Hashtable<>();
                tempResult.put("errorMessage", "Failed to set TSK");
                deviceController.onKeyOperationResult(false, tempResult);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TKEK_RESPONSE)) {
            if (lastCommand.getData().length == 1 && lastCommand.getData()[0] == (byte) 0x00) {
                String keyHex = HexUtil.objectToHex(tkekData, byte[].class);
                keyHex = (keyHex == null) ? "" : keyHex;
                retryCount = 0;
                currentCommand = new CommandPacket(CommandCodes.SET_TCMACK_COMMAND, (byte) 0, (byte) 0, HexUtil.fromHex(keyHex));
                commLink.send(currentCommand);
            } else {
                Hashtable tempResult = new Hashtable<>();
                tempResult.put("errorMessage", "Failed to set TKEK");
                deviceController.onKeyOperationResult(false, tempResult);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SET_TCMACK_RESPONSE)) {
            if (lastCommand.getData().length == 1 && lastCommand.getData()[0] == (byte) 0x00) {
                String keyHex = HexUtil.objectToHex(tcmackData, byte[].class);
                keyHex = (keyHex == null) ? "" : keyHex;
                retryCount = 0;
                currentCommand = new CommandPacket(CommandCodes.FINISH_KEY_INJECTION_COMMAND, (byte) 0, (byte) 0, HexUtil.fromHex(keyHex));
                commLink.send(currentCommand);
            } else {
                Hashtable tempResult = new Hashtable<>();
                tempResult.put("errorMessage", "Failed to set TCMACK");
                deviceController.onKeyOperationResult(false, tempResult);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FINISH_KEY_INJECTION_RESPONSE)) {
            if (lastCommand.getData().length == 1 && lastCommand.getData()[0] == (byte) 0x00) {
                deviceController.onKeyOperationResult(true, (Hashtable) null);
            } else {
                Hashtable tempResult = new Hashtable<>();
                tempResult.put("errorMessage", "Failed to set TCMACK");
                deviceController.onKeyOperationResult(false, tempResult);
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEY_DATA_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String dataStr = TlvParser.find(tlvObjects, "DF827E").value;
            String errorStr = TlvParser.find(tlvObjects, "DF827F").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    String data = (dataStr == null) ? "" : dataStr;
                    String error = (errorStr == null) ? "" : new String(HexUtil.fromHex(errorStr));
                    Hashtable decryptedData = new Hashtable<>();
                    if (success) {
                        decryptedData.put("data", data);
                    } else {
                        decryptedData.put("errorMessage", error);
                    }
                    deviceController.onKeyOperationResult(success, decryptedData);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.CIPHER_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String dataStr = TlvParser.find(tlvObjects, "DF827E").value;
            String errorStr = TlvParser.find(tlvObjects, "DF827F").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    String data = (dataStr == null) ? "" : dataStr;
                    String error = (errorStr == null) ? "" : new String(HexUtil.fromHex(errorStr));
                    Hashtable decryptedData = new Hashtable<>();
                    if (success) {
                        decryptedData.put("data", data);
                    } else {
                        decryptedData.put("errorMessage", error);
                    }
                    deviceController.onCipherResult(success, decryptedData);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEY_INJECTION_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String dataStr = TlvParser.find(tlvObjects, "DF827F").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    Hashtable decryptedData = new Hashtable<>();
                    if (!success) {
                        if (errorStr != null) {
                            decryptedData.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                        } else {
                            decryptedData.put("errorMessage", (dataStr == null) ? "" : new String(HexUtil.fromHex(dataStr)));
                        }
                    }
                    deviceController.onKeyOperationResult(success, decryptedData);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KEY_CHECK_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onKeyCheckResult(success);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OBFUSCATE_START_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    Hashtable obfuscatedData = new Hashtable<>();
                    deviceController.onObfuscateResult(success, obfuscatedData);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OBFUSCATE_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            String dataStr = TlvParser.find(tlvObjects, "DF827F").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            String outputStr = TlvParser.find(tlvObjects, "DF827E").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    Hashtable obfuscatedData = new Hashtable<>();
                    if (success) {
                        obfuscatedData.put("data", (outputStr == null) ? "" : outputStr);
                    } else if (errorStr != null) {
                        obfuscatedData.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                    } else {
                        obfuscatedData.put("errorMessage", (dataStr == null) ? "" : new String(HexUtil.fromHex(dataStr)));
                    }
                    deviceController.onObfuscateResult(success, obfuscatedData);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SETTING_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onSettingResult(success);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.COMMON_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onCommonResult(success);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RESEND_REQUEST)) {
            if (DeviceSession.echoTesting) {
                DeviceSession.onEchoResult(false);
                return;
            }
            // only commands with an even second byte are sent again
            if (currentCommand != null && currentCommand.getCommand()[1] % 2 == 0) {
                commLink.send(currentCommand);
                return;
            }
            deviceController.onCommandTimeout();
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.RANDOM_NUMBER_RESPONSE)) {
            String randomNumberStr = TlvParser.find(tlvObjects, "CA").value;
            String ksnStr = TlvParser.find(tlvObjects, "DF70").value;
            try {
                Hashtable tempMap = new Hashtable<>();
                tempMap.put("randomNumber", (randomNumberStr == null) ? "" : randomNumberStr);
                tempMap.put("ksn", (ksnStr == null) ? "" : ksnStr);
                deviceController.onReturnRandomNumber(tempMap);
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.ENABLE_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onEnableResult(success);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.KSN_QUERY_RESPONSE)) {
            String ksnResultStr = TlvParser.find(tlvObjects, "DF8329").value;
            if (ksnResultStr != null) {
                deviceController.onReturnKsnResult(ksnResultStr);
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.NFC_READ_RESPONSE)
                || Arrays.equals(lastCommand.getCommand(), CommandCodes.NFC_WRITE_RESPONSE)) {
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.NDEF_RESPONSE)) {
            String ndefResultStr = TlvParser.find(tlvObjects, "DE").value;
            String ndefRecord = TlvParser.find(tlvObjects, "DF8359").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            String ndefRecordStr = (ndefRecord == null) ? "" : ndefRecord;
            try {
                boolean success;
                switch (Integer.parseInt(ndefResultStr, 16)) {
                case 0:
                    success = true;
                    break;
                case 1:
                    success = false;
                    break;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                if (!success) {
                    Hashtable returnHashtable = new Hashtable<>();
                    returnHashtable.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                    deviceController.onNdefResult(false, returnHashtable);
                } else {
                    Hashtable returnHashtable = new Hashtable<>();
                    returnHashtable.put("ndefRecord", "" + ndefRecordStr);
                    deviceController.onNdefResult(true, returnHashtable);
                }
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.NFC_DETECTION)) {
            sendAck(CommandCodes.NFC_DETECTION_ACK, (byte) 0);
            String statusValue = TlvParser.find(tlvObjects, "DF835A").value;
            String tagValue = TlvParser.find(tlvObjects, "DF8357").value;
            String uidValue = TlvParser.find(tlvObjects, "DF821D").value;
            String errorStr = TlvParser.find(tlvObjects, "DF822D").value;
            String statusStr = (statusValue == null) ? "" : statusValue;
            String tagStr = (tagValue == null) ? "" : tagValue;
            String oaStr = (uidValue == null) ? "" : uidValue;
            try {
                DeviceController.TapCardDetectionResult tcdr;
                switch (Integer.parseInt(statusStr, 16)) {
                case 0:
                    tcdr = DeviceController.TapCardDetectionResult.WAITING_FOR_CARD;
                    break;
                case 1:
                    tcdr = DeviceController.TapCardDetectionResult.CARD_DETECTED;
                    break;
                case 2:
                    tcdr = DeviceController.TapCardDetectionResult.WAITING_CARD_REMOVAL;
                    break;
                case 3:
                    tcdr = DeviceController.TapCardDetectionResult.CARD_REMOVED;
                    break;
                case 4:
                    tcdr = DeviceController.TapCardDetectionResult.TIMEOUT;
                    break;
                case 5:
                    tcdr = DeviceController.TapCardDetectionResult.CARD_NOT_SUPPORTED;
                    break;
                case 6:
                    tcdr = DeviceController.TapCardDetectionResult.MULTIPLE_CARD_DETECTED;
                    break;
                default:
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    return;
                }
                Hashtable returnHashtable = new Hashtable<>();
                returnHashtable.put("nfcTagInfo", tagStr);
                returnHashtable.put("nfcCardUID", oaStr);
                if (errorStr != null && !errorStr.equals("")) {
                    returnHashtable.put("errorMessage", HexUtil.decodeErrorMessage(errorStr));
                }
                deviceController.onNfcDetectionResult(tcdr, returnHashtable);
            } catch (Exception e) {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SESSION_KEY_RESPONSE)) {
            String cipherTextStr = TlvParser.find(tlvObjects, "DF826F").value;
            if (cipherTextStr != null) {
                // the last 3 bytes are not part of the encrypted key
                String keyImportPlainText = AesUtil.decrypt(cipherTextStr.substring(0, cipherTextStr.length() - 6),
                        AesUtil.toKey(deviceController.vendorKey()));
                String keyCheckValue = AesUtil.encrypt("KCV_INPUT_HEX_PLACEHOLDER", AesUtil.toKey(keyImportPlainText));
                String sessionKey = AesUtil.encrypt(HexUtil.xorHex(keyImportPlainText, "SESSION_KEY_MASK_HEX_PLACEHOLDER"),
                        AesUtil.toKey(deviceController.vendorKey()));
                if (keyCheckValue.substring(0, 6).equalsIgnoreCase(cipherTextStr.substring(16, 22))) {
                    deviceController.setSessionKey(sessionKey);
                    deviceController.onSessionInitialized();
                    return;
                }
                deviceController.onSessionError(DeviceController.SessionError.SessionError_InvalidVendorToken, "");
                return;
            }
            deviceController.onSessionError(DeviceController.SessionError.SessionError_FirmwareNotSupported, "");
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.POWER_DOWN_NOTICE)) {
            sendAck(CommandCodes.POWER_DOWN_NOTICE_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onPowerDown();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DEVICE_BUSY_NOTICE)) {
            sendAck(CommandCodes.DEVICE_BUSY_NOTICE_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onDeviceBusy();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.TIMEOUT_NOTICE)) {
            sendAck(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
            if (!saveLastCommand) {
                deviceController.onCommandTimeout();
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.DEVICE_RESET_NOTICE)) {
            sendAck(CommandCodes.DEVICE_RESET_NOTICE_ACK, (byte) 0);
            deviceController.onDeviceReset();
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FACTORY_TEST_RESPONSE)) {
            String testIdStr = TlvParser.find(tlvObjects, "DF8231").value;
            String rvStr = TlvParser.find(tlvObjects, "DF8232").value;
            String returnCodeStr = TlvParser.find(tlvObjects, "DF8234").value;
            if (testIdStr != null) {
                try {
                    DeviceController.FactoryTest testID;
                    switch (Integer.parseInt(testIdStr, 16)) {
                    case 0:
                        testID = DeviceController.FactoryTest.TEST_UID;
                        break;
                    case 1:
                        testID = DeviceController.FactoryTest.TEST_BUZZER;
                        break;
                    case 2:
                        testID = DeviceController.FactoryTest.TEST_KEYPAD;
                        break;
                    case 3:
                        testID = DeviceController.FactoryTest.TEST_LCD;
                        break;
                    case 4:
                        testID = DeviceController.FactoryTest.TEST_ICC;
                        break;
                    case 5:
                        testID = DeviceController.FactoryTest.TEST_MAGHEAD;
                        break;
                    case 6:
                        testID = DeviceController.FactoryTest.TEST_LED;
                        break;
                    case 7:
                        testID = DeviceController.FactoryTest.TEST_EXTFLASH;
                        break;
                    case 8:
                        testID = DeviceController.FactoryTest.TEST_NFC;
                        break;
                    case 9:
                        testID = DeviceController.FactoryTest.TEST_BLUETOOTH;
                        break;
                    case 10:
                        testID = DeviceController.FactoryTest.TEST_TAMPER;
                        break;
                    case 11:
                        testID = DeviceController.FactoryTest.TEST_SAMCARD;
                        break;
                    case 12:
                        testID = DeviceController.FactoryTest.TEST_GPIO;
                        break;
                    case 13:
                        testID = DeviceController.FactoryTest.TEST_NFC_CARRIER;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    if (returnCodeStr == null) {
                        String rv = (rvStr == null) ? "" : rvStr;
                        deviceController.onFactoryTestData(testID, rv);
                        return;
                    }
                    try {
                        if (Integer.parseInt(returnCodeStr, 16) == 0) {
                            deviceController.onFactoryTestResult(testID, true);
                            return;
                        }
                        deviceController.onFactoryTestResult(testID, false);
                    } catch (Exception e) {
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.FACTORY_TEST_REPORT)) {
            String testIdStr = TlvParser.find(tlvObjects, "DF8231").value;
            String testResultStr = TlvParser.find(tlvObjects, "DF8233").value;
            String rvStr = TlvParser.find(tlvObjects, "DF8232").value;
            if (testIdStr != null && testResultStr != null) {
                try {
                    DeviceController.FactoryTest testID;
                    switch (Integer.parseInt(testIdStr, 16)) {
                    case 0:
                        testID = DeviceController.FactoryTest.TEST_UID;
                        break;
                    case 1:
                        testID = DeviceController.FactoryTest.TEST_BUZZER;
                        break;
                    case 2:
                        testID = DeviceController.FactoryTest.TEST_KEYPAD;
                        break;
                    case 3:
                        testID = DeviceController.FactoryTest.TEST_LCD;
                        break;
                    case 4:
                        testID = DeviceController.FactoryTest.TEST_ICC;
                        break;
                    case 5:
                        testID = DeviceController.FactoryTest.TEST_MAGHEAD;
                        break;
                    case 6:
                        testID = DeviceController.FactoryTest.TEST_LED;
                        break;
                    case 7:
                        testID = DeviceController.FactoryTest.TEST_EXTFLASH;
                        break;
                    case 8:
                        testID = DeviceController.FactoryTest.TEST_NFC;
                        break;
                    case 9:
                        testID = DeviceController.FactoryTest.TEST_BLUETOOTH;
                        break;
                    case 10:
                        testID = DeviceController.FactoryTest.TEST_TAMPER;
                        break;
                    case 11:
                        testID = DeviceController.FactoryTest.TEST_SAMCARD;
                        break;
                    case 12:
                        testID = DeviceController.FactoryTest.TEST_GPIO;
                        break;
                    case 13:
                        testID = DeviceController.FactoryTest.TEST_NFC_CARRIER;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    DeviceController.TestResult testResult;
                    switch (Integer.parseInt(testResultStr, 16)) {
                    case 0:
                        testResult = DeviceController.TestResult.SUCCESS;
                        break;
                    case 1:
                        testResult = DeviceController.TestResult.FAIL;
                        break;
                    case 2:
                        testResult = DeviceController.TestResult.CANCEL;
                        break;
                    case 3:
                        testResult = DeviceController.TestResult.TIMEOUT;
                        break;
                    case 4:
                        testResult = DeviceController.TestResult.NOT_DEFINE;
                        break;
                    case 5:
                        testResult = DeviceController.TestResult.INVESTIGATE;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    sendAck(CommandCodes.FACTORY_TEST_REPORT_ACK, (byte) 0);
                    String rv = (rvStr == null) ? "" : rvStr;
                    if (!saveLastCommand) {
                        deviceController.onFactoryTestReport(testID, testResult, rv);
                    }
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.OTA_RESULT_RESPONSE)) {
            String otaResultStr = TlvParser.find(tlvObjects, "DF73").value;
            if (otaResultStr != null) {
                try {
                    int otaResultCode = Integer.parseInt(otaResultStr, 16);
                    deviceController.onReturnOtaResult(otaResultCode);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SETUP_RESPONSE)) {
            String resultStr = TlvParser.find(tlvObjects, "DE").value;
            if (resultStr != null) {
                try {
                    boolean success;
                    switch (Integer.parseInt(resultStr, 16)) {
                    case 0:
                        success = true;
                        break;
                    case 1:
                        success = false;
                        break;
                    default:
                        deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                        return;
                    }
                    deviceController.onSetupResult(success);
                } catch (Exception e) {
                    deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
                }
            } else {
                deviceController.onError(DeviceController.ErrorCode2.UNKNOWN, "");
            }
        } else {
            deviceController.onError(DeviceController.ErrorCode2.UNKNOWN,
                    "API receive unknown command, maybe API is too old to support new firmware command, please try to update API");
        }
    }
}
