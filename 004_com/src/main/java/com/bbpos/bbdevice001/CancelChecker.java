package com.bbpos.bbdevice001;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

class CancelChecker {

	private static Device controller;
	private static CommLink link;
	protected static String cardholderText = "";
	protected static int currentStep = -1;
	protected static String keyId = "";
	protected static String commandText = "";
	protected static String keyDataSource = "";
	private static Packet lastCommand;
	private static int retryCount2;
	protected static boolean amountSet = false;
	protected static boolean isReady = false;
	protected static boolean busy = false;
	protected static boolean criticalBatteryReported = false;
	private static boolean pinPending = false;
	private static String lastErrorMessage = "";
	private static boolean readyReceived = false;
	private static boolean collectingResponses = false;
	private static int[] expectedTags;
	private static String[] tagNames;
	private static String[] tagValues;
	private static String[] hexCommands;
	private static int apduIndex;
	private static int maxRetries;
	private static Hashtable<Integer, String> lastResult;
	private static List<String> collectedTags;
	private static Object keyData;
	private static Object tskData;
	private static Object tkekData;
	private static Object tcmackData;
	protected int retryCount = 0;
	protected List<DeviceRecord> applicationList = null;

	protected void handleResponse(Packet response, boolean isCancelled) {

		List<TreeNode> topNodes = TlvParser.parse(BytesToText.bytesToHex(response.getData()));

		if (topNodes == null && !Arrays.equals(response.getCommand(), CommandCodes.TSK_RESULT) && !Arrays.equals(response.getCommand(), CommandCodes.TKEK_RESULT)
			&& !Arrays.equals(response.getCommand(), CommandCodes.TCMACK_RESULT) && !Arrays.equals(response.getCommand(), CommandCodes.KEY_BUNDLE_RESULT)) {
			handleStatusByte((byte) 12);
			return;
		}

		String errorMessage = TlvParser.find(topNodes, "DF822D").value;

		if (errorMessage != null) {
			if (Arrays.equals(response.getCommand(), CommandCodes.AMOUNT_REQUEST)) {
				sendFrame(CommandCodes.AMOUNT_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.DISPLAY_MESSAGE)) {
				sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.MESSAGE_CODE)) {
				sendFrame(CommandCodes.MESSAGE_CODE_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.READER_STATUS)) {
				sendFrame(CommandCodes.READER_STATUS_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.CARD_CHECK_RESULT)) {
				sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.PIN_ENTRY_RESULT)) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.FIRMWARE_PROGRESS)) {
				sendFrame(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.OPERATION_STATUS)) {
				sendFrame(CommandCodes.OPERATION_STATUS_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.PRINT_RESULT)) {
				sendFrame(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
				sendFrame(CommandCodes.FINAL_CONFIRM_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.ENCRYPTED_DATA)) {
				sendFrame(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.AMOUNT_RESULT)) {
				sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.CONTROL_RESULT)) {
				sendFrame(CommandCodes.CONTROL_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.MULTIPLE_INPUT)) {
				sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.INPUT_METHOD)) {
				sendFrame(CommandCodes.INPUT_METHOD_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.TRANSACTION_RESULT)) {
				sendFrame(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.ONLINE_REQUEST)) {
				sendFrame(CommandCodes.ONLINE_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.EMV_DATA)) {
				sendFrame(CommandCodes.EMV_DATA_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.RAW_DATA)) {
				sendFrame(CommandCodes.RAW_DATA_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.PHONE_ENTRY)) {
				sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.CHECK_CARD_MODE)) {
				sendFrame(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.SESSION_READY)) {
				sendFrame(CommandCodes.SESSION_READY_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.SECURITY_DATA)) {
				sendFrame(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.MODE_RESULT)) {
				sendFrame(CommandCodes.MODE_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.TAG_LIST)) {
				sendFrame(CommandCodes.TAG_LIST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_LIST)) {
				sendFrame(CommandCodes.KEY_LIST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.PIN_ENTRY_RESULT_2)) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.SIGNATURE_REQUEST)) {
				sendFrame(CommandCodes.SIGNATURE_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.DEVICE_SETTING_RESULT)) {
				sendFrame(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.DISPLAY_TEXT_REQUEST)) {
				sendFrame(CommandCodes.DISPLAY_TEXT_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
				sendFrame(CommandCodes.CLEAR_DISPLAY_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.TIMEOUT_NOTICE)) {
				sendFrame(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.TIP_REQUEST)) {
				sendFrame(CommandCodes.TIP_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.RECEIPT_REQUEST)) {
				sendFrame(CommandCodes.RECEIPT_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.SELECTION_RESULT)) {
				sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.VAS_RESULT)) {
				sendFrame(CommandCodes.VAS_RESULT_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getCommand(), CommandCodes.VAS_SELECT_REQUEST)) {
				sendFrame(CommandCodes.VAS_SELECT_REQUEST_ACK, (byte) 0);
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			}
		}

		if (Arrays.equals(response.getCommand(), CommandCodes.DEVICE_INFO)) {
			String productId = TlvParser.find(topNodes, "D3").value;
			String formatIdHex = TlvParser.find(topNodes, "D4").value;
			String vendorId = TlvParser.find(topNodes, "DF25").value;
			String valueDF3A = TlvParser.find(topNodes, "DF3A").value;
			String valueCD = TlvParser.find(topNodes, "CD").value;
			String hardwareVersionHex = TlvParser.find(topNodes, "DF12").value;
			String valueD5 = TlvParser.find(topNodes, "D5").value;
			String bootloaderVersionHex = TlvParser.find(topNodes, "D6").value;
			String firmwareVersionHex = TlvParser.find(topNodes, "D7").value;
			String uid = TlvParser.find(topNodes, "D8").value;
			String batteryVoltageHex = TlvParser.find(topNodes, "D9").value;
			String batteryLevelHex = TlvParser.find(topNodes, "DF8239").value;
			String chargingHex = TlvParser.find(topNodes, "DA").value;
			String usbConnectedHex = TlvParser.find(topNodes, "DB").value;
			String pinKsn = TlvParser.find(topNodes, "DF05").value;
			String emvKsn = TlvParser.find(topNodes, "DF06").value;
			String trackKsn = TlvParser.find(topNodes, "DF07").value;
			String macKsn = TlvParser.find(topNodes, "DF08").value;
			String csn = TlvParser.find(topNodes, "DF31").value;
			String coprocessorBootloaderVersionHex = TlvParser.find(topNodes, "DF0F").value;
			String coprocessorVersionHex = TlvParser.find(topNodes, "DF10").value;
			String valueDF11 = TlvParser.find(topNodes, "DF11").value;
			String nfcSupportHex = TlvParser.find(topNodes, "DF3F").value;
			String trackSupportHex = TlvParser.find(topNodes, "DF40").value;
			String terminalSettingVersionHex = TlvParser.find(topNodes, "DF5E").value;
			String deviceSettingVersionHex = TlvParser.find(topNodes, "DF5D").value;
			String serialNumberHex = TlvParser.find(topNodes, "DF826E").value;
			String modelNameHex = TlvParser.find(topNodes, "DF8328").value;
			String batteryPercentageHex = TlvParser.find(topNodes, "DF8237").value;
			String nfcKsn = TlvParser.find(topNodes, "DF8349").value;
			String messageKsn = TlvParser.find(topNodes, "DF834A").value;
			String bIdHex = TlvParser.find(topNodes, "DF834F").value;
			String publicKeyVersionHex = TlvParser.find(topNodes, "DF8363").value;
			String caKeyVersionHex = TlvParser.find(topNodes, "DF5F").value;
			String df8602 = TlvParser.find(topNodes, "DF8602").value;
			String firmwareIdHex = TlvParser.find(topNodes, "DF8625").value;
			String bootloaderIdHex = TlvParser.find(topNodes, "DF8626").value;
			String mcuInfo = TlvParser.find(topNodes, "DF8629").value;

			boolean hasProductId = (productId != null) ? true : false;
			boolean hasFormatId = (formatIdHex != null) ? true : false;
			boolean hasVendorId = (vendorId != null) ? true : false;
			boolean hasDF3A = (valueDF3A != null) ? true : false;
			boolean hasCD = (valueCD != null) ? true : false;
			boolean hasHardwareVersion = (hardwareVersionHex != null) ? true : false;
			boolean hasD5 = (valueD5 != null) ? true : false;
			boolean hasBootloaderVersion = (bootloaderVersionHex != null) ? true : false;
			boolean hasFirmwareVersion = (firmwareVersionHex != null) ? true : false;
			boolean hasUid = (uid != null) ? true : false;
			boolean hasBatteryVoltage = (batteryVoltageHex != null) ? true : false;
			boolean hasBatteryLevel = (batteryLevelHex != null) ? true : false;
			boolean hasCharging = (chargingHex != null) ? true : false;
			boolean hasUsbConnected = (usbConnectedHex != null) ? true : false;
			boolean hasPinKsn = (pinKsn != null) ? true : false;
			boolean hasEmvKsn = (emvKsn != null) ? true : false;
			boolean hasTrackKsn = (trackKsn != null) ? true : false;
			boolean hasMacKsn = (macKsn != null) ? true : false;
			boolean hasCsn = (csn != null) ? true : false;
			boolean hasCoprocessorBootloaderVersion = (coprocessorBootloaderVersionHex != null) ? true : false;
			boolean hasCoprocessorVersion = (coprocessorVersionHex != null) ? true : false;
			boolean hasDF11 = (valueDF11 != null) ? true : false;
			boolean hasNfcSupport = (nfcSupportHex != null) ? true : false;
			boolean hasTrackSupport = (trackSupportHex != null) ? true : false;
			boolean hasTerminalSettingVersion = (terminalSettingVersionHex != null) ? true : false;
			boolean hasDeviceSettingVersion = (deviceSettingVersionHex != null) ? true : false;
			boolean hasSerialNumber = (serialNumberHex != null) ? true : false;
			boolean hasModelName = (modelNameHex != null) ? true : false;
			boolean hasBatteryPercentage = (batteryPercentageHex != null) ? true : false;
			boolean hasNfcKsn = (nfcKsn != null) ? true : false;
			boolean hasMessageKsn = (messageKsn != null) ? true : false;
			boolean hasBId = (bIdHex != null) ? true : false;
			boolean hasPublicKeyVersion = (publicKeyVersionHex != null) ? true : false;
			boolean hasCaKeyVersion = (caKeyVersionHex != null) ? true : false;
			boolean hasDf8602 = (df8602 != null) ? true : false;
			boolean hasFirmwareId = (firmwareIdHex != null) ? true : false;
			boolean hasBootloaderId = (bootloaderIdHex != null) ? true : false;
			boolean hasMcuInfo = (mcuInfo != null) ? true : false;

			String productID = (productId == null) ? "" : productId;
			String formatID = (formatIdHex == null) ? "" : new String(BytesToText.hexToBytes(formatIdHex));
			String vendorID = (vendorId == null) ? "" : vendorId;
			String isSupportedTrack1 = (trackSupportHex == null) ? "" : ("" + trackSupportHex.substring(0, 2).equals("01"));
			String isSupportedTrack2 = (trackSupportHex == null) ? "" : ("" + trackSupportHex.substring(2, 4).equals("01"));
			String isSupportedTrack3 = (trackSupportHex == null) ? "" : ("" + trackSupportHex.substring(4, 6).equals("01"));
			String isSupportedNfc = (nfcSupportHex == null) ? "" : ("" + nfcSupportHex.substring(0, 2).equals("01"));
			String batteryPercentage = "";
			String bootloaderVersion = (bootloaderVersionHex == null) ? "" : new String(BytesToText.hexToBytes(bootloaderVersionHex));
			String firmwareVersion = (firmwareVersionHex == null) ? "" : new String(BytesToText.hexToBytes(firmwareVersionHex));
			String isUsbConnected = (usbConnectedHex == null) ? "" : ("" + usbConnectedHex.substring(0, 2).equals("01"));
			String isCharging = (chargingHex == null) ? "" : ("" + chargingHex.substring(0, 2).equals("01"));
			String batteryLevelText = (batteryLevelHex == null) ? "" : new String(BytesToText.hexToBytes(batteryLevelHex));
			// without a reported level, the level is derived from the raw voltage reading
			String batteryLevel = batteryLevelText.equals("")
					? (batteryVoltageHex == null ? ""
					: "" + Math.round(Integer.parseInt(batteryVoltageHex, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0)
					: batteryLevelText;
			String hardwareVersion = (hardwareVersionHex == null) ? "" : new String(BytesToText.hexToBytes(hardwareVersionHex));
			String pinKsnText = (pinKsn == null) ? "" : pinKsn;
			String trackKsnText = (trackKsn == null) ? "" : trackKsn;
			String emvKsnText = (emvKsn == null) ? "" : emvKsn;
			String csnText = (csn == null) ? "" : csn;
			String uidText = (uid == null) ? "" : uid;
			String terminalSettingVersion = (terminalSettingVersionHex == null) ? "" : new String(BytesToText.hexToBytes(terminalSettingVersionHex));
			String deviceSettingVersion = (deviceSettingVersionHex == null) ? "" : new String(BytesToText.hexToBytes(deviceSettingVersionHex));
			String coprocessorVersion = (coprocessorVersionHex == null) ? "" : new String(BytesToText.hexToBytes(coprocessorVersionHex));
			String coprocessorBootloaderVersion = (coprocessorBootloaderVersionHex == null) ? "" : new String(BytesToText.hexToBytes(coprocessorBootloaderVersionHex));
			String serialNumber = ((serialNumberHex == null) ? "" : new String(BytesToText.hexToRaw(serialNumberHex))).replaceAll("\\u0000", "");
			String modelName = (modelNameHex == null) ? "" : new String(BytesToText.hexToRaw(modelNameHex));
			String batteryPercentageText = (batteryPercentageHex == null) ? "" : new String(BytesToText.hexToRaw(batteryPercentageHex));
			String macKsnText = (macKsn == null) ? "" : macKsn;
			String nfcKsnText = (nfcKsn == null) ? "" : nfcKsn;
			String messageKsnText = (messageKsn == null) ? "" : messageKsn;
			String bID = (bIdHex == null) ? "" : new String(BytesToText.hexToRaw(bIdHex));
			String publicKeyVersion = (publicKeyVersionHex == null) ? "" : new String(BytesToText.hexToRaw(publicKeyVersionHex));
			String caKeyVersion = (caKeyVersionHex == null) ? "" : new String(BytesToText.hexToRaw(caKeyVersionHex));
			String firmwareID = (firmwareIdHex == null) ? "" : new String(BytesToText.hexToBytes(firmwareIdHex));
			String bootloaderID = (bootloaderIdHex == null) ? "" : new String(BytesToText.hexToBytes(bootloaderIdHex));
			String mcuInfoText = (mcuInfo == null) ? "" : mcuInfo;

			if (!batteryPercentageText.equalsIgnoreCase("")) {
				batteryPercentage = batteryPercentageText;
			} else if (!batteryLevel.equals("")) {
				double level = Double.parseDouble(batteryLevel);
				int batteryPercentage_ = 0;
				for (int i = 0; i < batteryThresholds.length && level > batteryThresholds[i]; i++) {
					batteryPercentage_ = i;
				}
				batteryPercentage = "" + batteryPercentage_;
			}

			Hashtable optionalData = new Hashtable<>();
			if (hasProductId) {
				optionalData.put("productID", productID);
				optionalData.put("productId", productID);
			}
			if (hasFormatId) {
				optionalData.put("formatID", formatID);
			}
			if (hasVendorId) {
				optionalData.put("vendorID", vendorID);
			}
			if (hasTrackSupport) {
				optionalData.put("isSupportedTrack1", isSupportedTrack1);
				optionalData.put("isSupportedTrack2", isSupportedTrack2);
				optionalData.put("isSupportedTrack3", isSupportedTrack3);
			}
			if (hasNfcSupport) {
				optionalData.put("isSupportedNfc", isSupportedNfc);
			}
			if (hasBatteryVoltage || hasBatteryLevel || hasBatteryPercentage) {
				optionalData.put("batteryPercentage", batteryPercentage);
			}
			if (hasBootloaderVersion) {
				optionalData.put("bootloaderVersion", bootloaderVersion);
			}
			if (hasFirmwareVersion) {
				optionalData.put("firmwareVersion", firmwareVersion);
			}
			if (hasUsbConnected) {
				optionalData.put("isUsbConnected", isUsbConnected);
			}
			if (hasCharging) {
				optionalData.put("isCharging", isCharging);
			}
			if (hasBatteryVoltage || hasBatteryLevel) {
				optionalData.put("batteryLevel", batteryLevel);
			}
			if (hasHardwareVersion) {
				optionalData.put("hardwareVersion", hardwareVersion);
			}
			if (hasPinKsn) {
				optionalData.put("pinKsn", pinKsnText);
			}
			if (hasTrackKsn) {
				optionalData.put("trackKsn", trackKsnText);
			}
			if (hasEmvKsn) {
				optionalData.put("emvKsn", emvKsnText);
			}
			if (hasCsn) {
				optionalData.put("csn", csnText);
			}
			if (hasUid) {
				optionalData.put("uid", uidText);
			}
			if (hasTerminalSettingVersion) {
				optionalData.put("terminalSettingVersion", terminalSettingVersion);
			}
			if (hasDeviceSettingVersion) {
				optionalData.put("deviceSettingVersion", deviceSettingVersion);
			}
			if (hasCoprocessorVersion) {
				optionalData.put("coprocessorVersion", coprocessorVersion);
			}
			if (hasCoprocessorBootloaderVersion) {
				optionalData.put("coprocessorBootloaderVersion", coprocessorBootloaderVersion);
			}
			if (hasSerialNumber) {
				optionalData.put("serialNumber", serialNumber);
			}
			if (hasModelName) {
				optionalData.put("modelName", modelName);
			}
			if (hasMacKsn) {
				optionalData.put("macKsn", macKsnText);
			}
			if (hasNfcKsn) {
				optionalData.put("nfcKsn", nfcKsnText);
			}
			if (hasMessageKsn) {
				optionalData.put("messageKsn", messageKsnText);
			}
			if (hasBId) {
				optionalData.put("bID", bID);
			}
			if (hasPublicKeyVersion) {
				optionalData.put("publicKeyVersion", publicKeyVersion);
			}
			if (hasCaKeyVersion) {
				optionalData.put("caKeyVersion", caKeyVersion);
			}
			if (hasDf8602) {
				optionalData.put("df8602", df8602);
			}
			if (hasFirmwareId && !firmwareID.equals("")) {
				optionalData.put("firmwareID", firmwareID);
			}
			if (hasBootloaderId && !bootloaderID.equals("")) {
				optionalData.put("bootloaderID", bootloaderID);
			}
			if (hasMcuInfo) {
				optionalData.put("mcuInfo", mcuInfoText);
			}

			if (amountSet) {
				controller.onDeviceCheck(true);
			} else if (isReady) {
				try {
					optionalData.put("isNewProtocol", "true");
					com.bbpos.bbdevice.ota.BBDeviceOTAController otaController = com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null);
					otaController.internalFunction2(optionalData);
				} catch (Throwable t) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else if (criticalBatteryReported) {
				criticalBatteryReported = false;
				String tsk = BytesToText.randomKeyHex();
				String tkek = BytesToText.randomKeyHex();
				String tcmack = BytesToText.randomKeyHex();
				Hashtable dukptTransportKeys = new Hashtable<>();
				dukptTransportKeys.put("tsk", BytesToText.encryptKey(keyId, tsk));
				dukptTransportKeys.put("tkek", BytesToText.encryptKey(keyId, tkek));
				dukptTransportKeys.put("tcmack", BytesToText.encryptKey(keyId, tcmack));
				dukptTransportKeys.put("keyBundle", BytesToText.buildKeyBundle(commandText, keyDataSource, tsk, tkek, tcmack));
				handleTransportKeys(dukptTransportKeys);
			} else {
				controller.onReturnDeviceInfo(optionalData);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.AMOUNT_REQUEST)) {
			sendFrame(CommandCodes.AMOUNT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestAmount();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.DISPLAY_MESSAGE)) {
			try {
				String index = TlvParser.find(topNodes, "DF0D").value;
				int i = Integer.parseInt(index, 16);
				Device.DisplayMessage indicator;
				switch (i) {
				case 1:
					indicator = Device.DisplayMessage.AMOUNT;
					break;
				case 2:
					indicator = Device.DisplayMessage.AMOUNT_OK_OR_NOT;
					break;
				case 3:
					indicator = Device.DisplayMessage.APPROVED;
					break;
				case 4:
					indicator = Device.DisplayMessage.CALL_YOUR_BANK;
					break;
				case 5:
					indicator = Device.DisplayMessage.CANCEL_OR_ENTER;
					break;
				case 6:
					indicator = Device.DisplayMessage.CARD_ERROR;
					break;
				case 7:
					indicator = Device.DisplayMessage.DECLINED;
					break;
				case 8:
					sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
					return;
				case 9:
					if (cardholderText.equals("010000")) {
						sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
						return;
					}
					indicator = Device.DisplayMessage.ENTER_PIN;
					break;
				case 10:
					indicator = Device.DisplayMessage.INCORRECT_PIN;
					break;
				case 11:
					indicator = Device.DisplayMessage.INSERT_CARD;
					break;
				case 12:
					indicator = Device.DisplayMessage.NOT_ACCEPTED;
					break;
				case 13:
					indicator = Device.DisplayMessage.PIN_OK;
					break;
				case 14:
					indicator = Device.DisplayMessage.PLEASE_WAIT;
					break;
				case 15:
					indicator = Device.DisplayMessage.PROCESSING_ERROR;
					break;
				case 16:
					indicator = Device.DisplayMessage.REMOVE_CARD;
					break;
				case 17:
					indicator = Device.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case 18:
					indicator = Device.DisplayMessage.USE_MAG_STRIPE;
					break;
				case 19:
					indicator = Device.DisplayMessage.TRY_AGAIN;
					break;
				case 20:
					indicator = Device.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case 21:
					indicator = Device.DisplayMessage.TRANSACTION_TERMINATED;
					break;
				case 22:
					indicator = Device.DisplayMessage.TRY_ANOTHER_INTERFACE;
					break;
				case 23:
					indicator = Device.DisplayMessage.ONLINE_REQUIRED;
					break;
				case 24:
					indicator = Device.DisplayMessage.PROCESSING;
					break;
				case 25:
					indicator = Device.DisplayMessage.WELCOME;
					break;
				case 26:
					indicator = Device.DisplayMessage.MULTIPLE_CARDS_DETECTED;
					break;
				case 27:
					indicator = Device.DisplayMessage.CAPK_LOADING_FAILED;
					break;
				case 31:
					indicator = Device.DisplayMessage.LAST_PIN_TRY;
					break;
				case 32:
					indicator = Device.DisplayMessage.INSERT_OR_TAP_CARD;
					break;
				case 33:
					indicator = Device.DisplayMessage.SELECT_ACCOUNT;
					break;
				case 34:
					indicator = Device.DisplayMessage.APPROVED_PLEASE_SIGN;
					break;
				case 35:
					indicator = Device.DisplayMessage.TAP_CARD_AGAIN;
					break;
				case 36:
					indicator = Device.DisplayMessage.REMOVE_CARD;
					break;
				case 37:
					indicator = Device.DisplayMessage.AUTHORISING;
					break;
				case 38:
					indicator = Device.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case 39:
					indicator = Device.DisplayMessage.INSERT_OR_SWIPE_CARD;
					break;
				case 40:
					indicator = Device.DisplayMessage.MULTIPLE_CARDS_DETECTED;
					break;
				case 43:
					indicator = Device.DisplayMessage.TIMEOUT;
					break;
				case 44:
					indicator = Device.DisplayMessage.APPLICATION_EXPIRED;
					break;
				case 45:
					indicator = Device.DisplayMessage.FINAL_CONFIRM;
					break;
				case 46:
					indicator = Device.DisplayMessage.SHOW_THANK_YOU;
					break;
				case 47:
					indicator = Device.DisplayMessage.REMOVE_CARD;
					break;
				case 48:
					indicator = Device.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
					break;
				case 49:
					indicator = Device.DisplayMessage.NOT_ICC_CARD;
					break;
				case 50:
					indicator = Device.DisplayMessage.CARD_INSERTED;
					break;
				case 51:
					indicator = Device.DisplayMessage.CARD_REMOVED;
					break;
				case 52:
					indicator = Device.DisplayMessage.NO_EMV_APPS;
					break;
				default:
					sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 12);
					return;
				}
				sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onDisplayMessage(indicator);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MESSAGE_CODE)) {
			try {
				String codeIdString = TlvParser.find(topNodes, "DF8226").value;
				int codeId = Integer.parseInt(codeIdString, 16);
				sendFrame(CommandCodes.MESSAGE_CODE_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onMessageCode(codeId);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.MESSAGE_CODE_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.READER_STATUS)) {
			try {
				String statuses = TlvParser.find(topNodes, "DF837D").value;
				int status = Integer.parseInt(statuses.substring(0, 2), 16);
				int result = Integer.parseInt(statuses.substring(2, 4), 16);

				Device.ReaderStatus indicator = null;
				switch (status) {
				case 0x00:
					break;
				case 0x01:
					indicator = Device.ReaderStatus.NOT_READY;
					break;
				case 0x02:
					indicator = Device.ReaderStatus.IDLE;
					break;
				case 0x03:
					indicator = Device.ReaderStatus.READY_TO_READ;
					break;
				case 0x04:
					indicator = Device.ReaderStatus.PROCESSING;
					break;
				case 0x05:
					indicator = Device.ReaderStatus.CARD_READ_SUCCESS;
					break;
				case 0x06:
					indicator = Device.ReaderStatus.PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
					break;
				default:
					return;
				}

				Device.IndicatorResult resultIndicator = null;
				switch (result) {
				case 0x00:
					break;
				case 0x01:
					resultIndicator = Device.IndicatorResult.SUCCESS;
					break;
				case 0x02:
					resultIndicator = Device.IndicatorResult.ALERT;
					break;
				default:
					return;
				}
				if (!isCancelled) {
					if (indicator != null) {
						controller.onReaderStatus(indicator);
					}
					if (resultIndicator != null) {
						controller.onIndicatorResult(resultIndicator);
					}
				}
			} catch (Exception e) {
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CHECK_CARD_STATUS)) {
			String poweredBy = TlvParser.find(topNodes, "DF35").value;
			String mode = TlvParser.find(topNodes, "DF0E").value;
			String statusError = TlvParser.find(topNodes, "DF822D").value;
			if (statusError != null) {
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(statusError));
			} else if (poweredBy != null) {
				try {
					int poweredByInt = Integer.parseInt(poweredBy, 16);
					boolean isBattery;
					switch (poweredByInt) {
					case 0x00:
						isBattery = true;
						break;
					case 0x01:
						isBattery = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onCancelResult(isBattery);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else if (mode != null) {
				try {
					int mode_ = Integer.parseInt(mode, 16);
					Device.CheckCardMode modeMessage;
					switch (mode_) {
					case 0x01:
						modeMessage = Device.CheckCardMode.SWIPE;
						break;
					case 0x02:
						modeMessage = Device.CheckCardMode.INSERT;
						break;
					case 0x03:
						modeMessage = Device.CheckCardMode.SWIPE_OR_INSERT;
						break;
					case 0x04:
						modeMessage = Device.CheckCardMode.TAP;
						break;
					case 0x05:
						modeMessage = Device.CheckCardMode.SWIPE_OR_TAP;
						break;
					case 0x06:
						modeMessage = Device.CheckCardMode.INSERT_OR_TAP;
						break;
					case 0x07:
						modeMessage = Device.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
						break;
					case 0x09:
						modeMessage = Device.CheckCardMode.MANUAL_PAN_ENTRY;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onCheckCardMode(modeMessage);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CARD_CHECK_RESULT)) {
			String pinResult = TlvParser.find(topNodes, "DF35").value;
			String cardCheckResult = TlvParser.find(topNodes, "DE").value;
			String cardCheckMode = TlvParser.find(topNodes, "DF50").value;
			String trackEncoding = TlvParser.find(topNodes, "CD").value;
			String productType = TlvParser.find(topNodes, "C4").value;
			String ed = TlvParser.find(topNodes, "DF03").value;
			String pan = TlvParser.find(topNodes, "5F20").value;
			String sc = TlvParser.find(topNodes, "5F30").value;
			String edt = TlvParser.find(topNodes, "5F24").value;
			String et1 = TlvParser.find(topNodes, "D0").value;
			String et2 = TlvParser.find(topNodes, "D1").value;
			String et3 = TlvParser.find(topNodes, "D2").value;
			String tl1 = TlvParser.find(topNodes, "DF00").value;
			String tl2 = TlvParser.find(topNodes, "DF01").value;
			String rn = TlvParser.find(topNodes, "CA").value;
			String pemv = TlvParser.find(topNodes, "DF41").value;
			String pksn = TlvParser.find(topNodes, "DF07").value;
			String cardError = TlvParser.find(topNodes, "DF822D").value;
			String mac = TlvParser.find(topNodes, "DF821D").value;
			String mac_ = TlvParser.find(topNodes, "DF8315").value;
			String pinResult_ = TlvParser.find(topNodes, "DF51").value;
			String sn = TlvParser.find(topNodes, "DF0B").value;
			String sn_ = TlvParser.find(topNodes, "5A").value;
			String tl1_ = TlvParser.find(topNodes, "DF8279").value;
			String tl2_ = TlvParser.find(topNodes, "DF827A").value;
			String tl3 = TlvParser.find(topNodes, "DF827B").value;
			String esn = TlvParser.find(topNodes, "DF8257").value;
			String manufacturerId = TlvParser.find(topNodes, "DF11").value;
			String dataFormat = TlvParser.find(topNodes, "DF12").value;
			String tlvData = TlvParser.find(topNodes, "E1").value;
			String sn__ = TlvParser.find(topNodes, "DF826E").value;
			String bId = TlvParser.find(topNodes, "DF834F").value;
			sn__ = ((sn__ == null) ? "" : new String(BytesToText.hexToRaw(sn__))).replaceAll("\\u0000", "");
			bId = (bId == null) ? "" : new String(BytesToText.hexToRaw(bId));
			String pan_ = TlvParser.find(topNodes, "9F39").value;
			String expiryDate = TlvParser.find(topNodes, "C9").value;
			String encryptedPan = TlvParser.find(topNodes, "DF8221").value;

			if (pinResult_ != null) {
				Device.PinEntryOutcome pinEntryResult;
				switch (Integer.parseInt(pinResult_, 16)) {
				case 0:
					pinEntryResult = Device.PinEntryOutcome.ENTERED;
					break;
				case 1:
					pinEntryResult = Device.PinEntryOutcome.CANCEL;
					break;
				case 2:
					pinEntryResult = Device.PinEntryOutcome.TIMEOUT;
					break;
				case 3:
					pinEntryResult = Device.PinEntryOutcome.KEY_ERROR;
					break;
				case 4:
					pinEntryResult = Device.PinEntryOutcome.BYPASS;
					break;
				case 5:
					pinEntryResult = Device.PinEntryOutcome.WRONG_PIN_LENGTH;
					break;
				case 6:
					pinEntryResult = Device.PinEntryOutcome.INCORRECT_PIN;
					break;
				case 7:
					sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
					controller.onError(Device.ErrorCode.INPUT_INVALID, "");
					return;
				default:
					sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
					controller.onError(Device.ErrorCode.UNKNOWN, "Unknown PinEntryResult");
					return;
				}
				if (!isCancelled) {
					controller.onPinEntry(pinEntryResult, new Hashtable<String, String>());
				}
			}

			if (pinResult != null) {
				try {
					int poweredByInt = Integer.parseInt(pinResult, 16);
					boolean isSuccess;
					switch (poweredByInt) {
					case 0x00:
						isSuccess = true;
						break;
					case 0x01:
						isSuccess = false;
						break;
					default:
						sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
						return;
					}
					sendFrameWithData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0, BytesToText.hexToBytes("DE0100"));
					if (!isCancelled) {
						controller.onCancelResult(isSuccess);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
				}
			} else if (cardCheckMode != null) {
				try {
					int result = Integer.parseInt(cardCheckMode, 16);
					Hashtable dataList = null;

					Device.CardCheckResult resultMessage;
					switch (result) {
					case 0x00:
						resultMessage = Device.CardCheckResult.NO_CARD;
						break;
					case 0x01:
						resultMessage = Device.CardCheckResult.INSERTED_CARD;
						break;
					case 0x02: {
						resultMessage = Device.CardCheckResult.MCR;
						if (pemv != null) {
							CardInfo cardInfo = new CardInfo(BytesToText.hexToBytes(pemv));
							if (cardInfo.crcError) {
								sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
								controller.onError(Device.ErrorCode.CRC_ERROR, "");
								return;
							}
							dataList = cardInfo.toHashtable();
							if (((String) dataList.get("formatID")).equals("61")) {
								if (ed == null || sc == null) {
									sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
									return;
								}
								dataList.put("maskedPAN", new String(BytesToText.hexToBytes(ed)));
								dataList.put("serviceCode", sc.substring(0, 3));
							}
						}

						if (dataList == null) {
							dataList = new Hashtable<>();
						}

						String formatId = "";
						if (dataList.containsKey("formatID")) {
							formatId = (String) dataList.get("formatID");
						}
						dataList.put("formatID", formatId);

						if (sn != null) {
							dataList.put("mac", sn);
						} else if (!dataList.containsKey("mac")) {
							dataList.put("mac", "");
						}

						if (manufacturerId != null) {
							dataList.put("mac", manufacturerId);
						} else if (!dataList.containsKey("mac")) {
							dataList.put("mac", "");
						}

						if (productType != null) {
							dataList.put("maskedPAN", BytesToText.hexToRaw(productType));
						} else if (!dataList.containsKey("maskedPAN")) {
							dataList.put("maskedPAN", "");
						}

						if (sn_ != null) {
							dataList.put("PAN", BytesToText.hexToRaw(sn_));
						} else if (!dataList.containsKey("PAN")) {
							dataList.put("PAN", "");
						}

						if (ed != null) {
							if (formatId.equals("61")) {
								dataList.put("maskedPAN", BytesToText.hexToRaw(ed));
							} else {
								dataList.put("PAN", BytesToText.hexToRaw(ed));
							}
						} else if (!dataList.containsKey("PAN")) {
							dataList.put("PAN", "");
						}

						if (pan != null) {
							dataList.put("cardholderName", BytesToText.hexToRaw(pan));
						} else if (!dataList.containsKey("cardholderName")) {
							dataList.put("cardholderName", "");
						}

						if (sc != null) {
							if (sc.length() >= 4) {
								sc = sc.substring(0, 3);
							}
							dataList.put("serviceCode", sc);
						} else if (!dataList.containsKey("serviceCode")) {
							dataList.put("serviceCode", "");
						}

						if (edt != null) {
							dataList.put("expiryDate", edt);
						} else if (!dataList.containsKey("expiryDate")) {
							dataList.put("expiryDate", "");
						}

						if (pksn != null) {
							dataList.put("ksn", pksn);
						} else if (!dataList.containsKey("ksn")) {
							dataList.put("ksn", "");
						}

						if (et1 != null) {
							dataList.put("encTrack1", et1);
						} else if (!dataList.containsKey("encTrack1")) {
							dataList.put("encTrack1", "");
						}

						if (et2 != null) {
							dataList.put("encTrack2", et2);
						} else if (!dataList.containsKey("encTrack2")) {
							dataList.put("encTrack2", "");
						}

						if (et3 != null) {
							dataList.put("encTrack3", et3);
						} else if (!dataList.containsKey("encTrack3")) {
							dataList.put("encTrack3", "");
						}

						if (tl1_ != null) {
							dataList.put("track1Length", "" + Integer.parseInt(tl1_, 16));
						} else if (!dataList.containsKey("track1Length")) {
							dataList.put("track1Length", "");
						}

						if (tl2_ != null) {
							dataList.put("track2Length", "" + Integer.parseInt(tl2_, 16));
						} else if (!dataList.containsKey("track2Length")) {
							dataList.put("track2Length", "");
						}

						if (tl3 != null) {
							dataList.put("track3Length", "" + Integer.parseInt(tl3, 16));
						} else if (!dataList.containsKey("track3Length")) {
							dataList.put("track3Length", "");
						}

						if (esn != null) {
							dataList.put("encTracks", esn);
						} else if (!dataList.containsKey("encTracks")) {
							dataList.put("encTracks", "");
						}

						if (tl1 != null) {
							dataList.put("firstSubsidiaryAccountNumber", BytesToText.hexToRaw(tl1));
						} else if (!dataList.containsKey("firstSubsidiaryAccountNumber")) {
							dataList.put("firstSubsidiaryAccountNumber", "");
						}

						if (tl2 != null) {
							dataList.put("secondSubsidiaryAccountNumber", BytesToText.hexToRaw(tl2));
						} else if (!dataList.containsKey("secondSubsidiaryAccountNumber")) {
							dataList.put("secondSubsidiaryAccountNumber", "");
						}

						if (rn != null) {
							dataList.put("randomNumber", rn);
						} else if (!dataList.containsKey("randomNumber")) {
							dataList.put("randomNumber", "");
						}

						if (dataFormat != null) {
							dataList.put("cardDataMacAlgorithmIdAndMacDOL", dataFormat);
						} else if (!dataList.containsKey("cardDataMacAlgorithmIdAndMacDOL")) {
							dataList.put("cardDataMacAlgorithmIdAndMacDOL", "");
						}

						if (trackEncoding != null) {
							byte[] trackEncodingBytes = BytesToText.hexToBytes(trackEncoding);
							int isBCDTrackData = (trackEncodingBytes[1] >> 3) & 0x1;
							if (isBCDTrackData == 1) {
								dataList.put("trackEncoding", "BCD");
							} else {
								dataList.put("trackEncoding", "ASCII");
							}
						} else if (!dataList.containsKey("trackEncoding")) {
							dataList.put("trackEncoding", "");
						}

						if (!dataList.containsKey("partialTrack")) {
							dataList.put("partialTrack", "");
						}

						if (!dataList.containsKey("track1Status")) {
							dataList.put("track1Status", "");
						}

						if (!dataList.containsKey("track2Status")) {
							dataList.put("track2Status", "");
						}

						if (!dataList.containsKey("track3Status")) {
							dataList.put("track3Status", "");
						}

						if (!dataList.containsKey("productType")) {
							dataList.put("productType", "");
						}

						if (!dataList.containsKey("finalMessage")) {
							dataList.put("finalMessage", "");
						}

						if (!dataList.containsKey("encWorkingKey")) {
							dataList.put("encWorkingKey", "");
						}

						if (formatId.equals("46") || formatId.equals("55") || formatId.equals("60") || formatId.equals("64") || formatId.equals("65")) {
							if (((String) dataList.get("track1Length")).equals("0")) {
								dataList.put("encTrack1", "");
							}
							if (((String) dataList.get("track2Length")).equals("0")) {
								dataList.put("encTrack2", "");
							}
							if (((String) dataList.get("track3Length")).equals("0")) {
								dataList.put("encTrack3", "");
							}
							if (((String) dataList.get("expiryDate")).equals("0000")) {
								dataList.put("expiryDate", "");
							}
							if (((String) dataList.get("serviceCode")).equals("000")) {
								dataList.put("serviceCode", "");
							}
							if (dataList.containsKey("PANLength") && Integer.parseInt((String) dataList.get("PANLength")) == 0) {
								dataList.put("PAN", "");
								dataList.put("maskedPAN", "");
							}
						}

						if (pan_ != null) {
							dataList.put("posEntryMode", pan_);
						} else if (!dataList.containsKey("posEntryMode")) {
							dataList.put("posEntryMode", "");
						}
						break;
					}
					case 0x03:
						resultMessage = Device.CardCheckResult.TAP_CARD_DETECTED;
						if (mac != null && !mac.equalsIgnoreCase("")) {
							dataList = new Hashtable<>();
							dataList.put("nfcCardUid", mac);
						}
						break;
					case 0x04: {
						if (dataList == null) {
							dataList = new Hashtable<>();
						}

						if (productType != null) {
							String maskedPan = productType.replaceAll("f", "X").replaceAll("F", "X");
							while (maskedPan.endsWith("X")) {
								maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
							}
							dataList.put("maskedPAN", maskedPan);
						} else if (!dataList.containsKey("maskedPAN")) {
							dataList.put("maskedPAN", "");
						}

						if (expiryDate != null) {
							dataList.put("encPAN", expiryDate);
						} else if (!dataList.containsKey("encPAN")) {
							dataList.put("encPAN", "");
						}

						if (edt != null) {
							dataList.put("expiryDate", edt);
						} else if (!dataList.containsKey("expiryDate")) {
							dataList.put("expiryDate", "");
						}

						if (pksn != null) {
							dataList.put("ksn", pksn);
						} else if (!dataList.containsKey("ksn")) {
							dataList.put("ksn", "");
						}

						if (pan_ != null) {
							dataList.put("posEntryMode", pan_);
						} else if (!dataList.containsKey("posEntryMode")) {
							dataList.put("posEntryMode", "");
						}

						resultMessage = Device.CardCheckResult.MANUAL_PAN_ENTRY;
						break;
					}
					case 0xF9:
						resultMessage = Device.CardCheckResult.KEY_ERROR;
						break;
					case 0xFA: {
						String message = BytesToText.hexToAscii(cardError);
						sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
						controller.onError(Device.ErrorCode.INPUT_INVALID, message);
						return;
					}
					case 0xFC:
						resultMessage = Device.CardCheckResult.MAG_HEAD_FAIL;
						break;
					case 0xFE:
						resultMessage = Device.CardCheckResult.BAD_SWIPE;
						break;
					case 0xFF:
						resultMessage = Device.CardCheckResult.NOT_ICC;
						break;
					default:
						sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
						return;
					}
					sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);

					if (pinPending) {
						pinPending = false;
						String pan2 = "";
						if (resultMessage == Device.CardCheckResult.MCR) {
							String pan3 = (String) dataList.get("PAN");
							String maskedPan = (String) dataList.get("maskedPAN");
							if (pan3 != null && !pan3.equals("")) {
								pan2 = pan3;
							} else if (maskedPan != null && !maskedPan.equals("")) {
								pan2 = maskedPan;
							}
						}
						if (!isCancelled) {
							controller.onCardReadForPan(resultMessage, pan2);
						}
						return;
					} else if (!isCancelled) {
						if (mac_ != null) {
							String macData = (mac_ == null) ? "" : mac_;
							if (dataList == null) {
								dataList = new Hashtable<>();
							}
							dataList.put("data", "" + macData);
						}

						if (tlvData != null) {
							Hashtable emvData = Device.parseTags(tlvData);
							if (emvData != null) {
								if (dataList == null) {
									dataList = new Hashtable<>();
								}
								Object[] keys = emvData.keySet().toArray();
								Arrays.sort(keys);
								for (Object key : keys) {
									dataList.put((String) key, emvData.get((String) key));
								}
							}
						}

						if (dataList == null) {
							dataList = new Hashtable<>();
						}
						if (!sn__.equals("")) {
							dataList.put("serialNumber", sn__);
						}
						if (!bId.equals("")) {
							dataList.put("bID", bId);
						}

						controller.onCardCheckResult(resultMessage, dataList);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CHECK_CARD_MODE)) {
			String modeString = TlvParser.find(topNodes, "DF0E").value;
			if (modeString != null) {
				try {
					Device.CheckCardMode mode;
					switch (Integer.parseInt(modeString, 16)) {
					case 0x01:
						mode = Device.CheckCardMode.SWIPE;
						break;
					case 0x02:
						mode = Device.CheckCardMode.INSERT;
						break;
					case 0x03:
						mode = Device.CheckCardMode.SWIPE_OR_INSERT;
						break;
					case 0x04:
						mode = Device.CheckCardMode.TAP;
						break;
					case 0x05:
						mode = Device.CheckCardMode.SWIPE_OR_TAP;
						break;
					case 0x06:
						mode = Device.CheckCardMode.INSERT_OR_TAP;
						break;
					case 0x07:
						mode = Device.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
						break;
					case 0x09:
						mode = Device.CheckCardMode.MANUAL_PAN_ENTRY;
						break;
					default:
						sendFrame(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
						return;
					}
					sendFrame(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onCheckCardMode(mode);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.INPUT_METHOD_RESULT)) {
			String pinResult = TlvParser.find(topNodes, "DF35").value;
			String cardCheckResult = TlvParser.find(topNodes, "DE").value;
			String aci = TlvParser.find(topNodes, "DF8205").value;
			String inputError = TlvParser.find(topNodes, "DF822D").value;

			if (pinResult != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(pinResult, 16)) {
					case 0x00:
						isSuccess = true;
						break;
					case 0x01:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					if (isSuccess) {
						Hashtable data = new Hashtable<>();
						controller.onPinEntry(Device.PinEntryOutcome.CANCEL, data);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else if (cardCheckResult != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(cardCheckResult, 16)) {
					case 0x00:
						isSuccess = true;
						break;
					case 0x01:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						if (inputError != null) {
							controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, BytesToText.hexToAscii(inputError));
						} else {
							controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
						}
						return;
					}

					if (!isCancelled) {
						Device.InputMethod method = Device.InputMethod.KEYPAD;
						if (aci != null) {
							int aci_ = Integer.parseInt(aci, 16);
							if (aci_ == 0) {
								method = Device.InputMethod.PHONE;
							} else {
								method = Device.InputMethod.KEYPAD;
							}
						}
						controller.onInputMethod(method);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PIN_ENTRY_RESULT)) {
			String pinResult = TlvParser.find(topNodes, "DF51").value;
			String epb = TlvParser.find(topNodes, "CE").value;
			String randomNumber_ = TlvParser.find(topNodes, "DF05").value;
			String randomNumber__ = TlvParser.find(topNodes, "CA").value;
			String encWorkingKey = TlvParser.find(topNodes, "DF5C").value;

			if (pinResult == null) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
				return;
			}

			try {
				Device.PinEntryOutcome result;
				switch (Integer.parseInt(pinResult, 16)) {
				case 0:
					result = Device.PinEntryOutcome.ENTERED;
					break;
				case 1:
					result = Device.PinEntryOutcome.CANCEL;
					break;
				case 2:
					result = Device.PinEntryOutcome.TIMEOUT;
					break;
				case 3:
					result = Device.PinEntryOutcome.KEY_ERROR;
					break;
				case 4:
					result = Device.PinEntryOutcome.BYPASS;
					break;
				case 5:
					result = Device.PinEntryOutcome.WRONG_PIN_LENGTH;
					break;
				case 6:
					result = Device.PinEntryOutcome.INCORRECT_PIN;
					break;
				case 7:
					sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
					controller.onError(Device.ErrorCode.INPUT_INVALID, "");
					return;
				default:
					sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
					return;
				}

				Hashtable data = new Hashtable<>();
				epb = (epb == null) ? "" : epb;
				randomNumber_ = (randomNumber_ == null) ? "" : randomNumber_;
				randomNumber__ = (randomNumber__ == null) ? "" : randomNumber__;
				encWorkingKey = (encWorkingKey == null) ? "" : encWorkingKey;
				data.put("epb", epb);
				data.put("ksn", randomNumber_);
				data.put("randomNumber", randomNumber__);
				data.put("encWorkingKey", encWorkingKey);

				sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPinEntry(result, data);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PIN_ENTRY_RESULT_2)) {
			String pinResult = TlvParser.find(topNodes, "DF51").value;
			String epb = TlvParser.find(topNodes, "CE").value;
			String randomNumber_ = TlvParser.find(topNodes, "DF05").value;
			String randomNumber__ = TlvParser.find(topNodes, "CA").value;
			String encWorkingKey = TlvParser.find(topNodes, "DF5C").value;

			if (pinResult == null) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
				return;
			}

			try {
				Device.PinEntryOutcome result;
				switch (Integer.parseInt(pinResult, 16)) {
				case 0:
					result = Device.PinEntryOutcome.ENTERED;
					break;
				case 1:
					result = Device.PinEntryOutcome.CANCEL;
					break;
				case 2:
					result = Device.PinEntryOutcome.TIMEOUT;
					break;
				case 3:
					result = Device.PinEntryOutcome.KEY_ERROR;
					break;
				case 4:
					result = Device.PinEntryOutcome.BYPASS;
					break;
				case 5:
					result = Device.PinEntryOutcome.WRONG_PIN_LENGTH;
					break;
				case 6:
					result = Device.PinEntryOutcome.INCORRECT_PIN;
					break;
				case 7:
					sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
					controller.onError(Device.ErrorCode.INPUT_INVALID, "");
					return;
				default:
					sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
					return;
				}

				Hashtable data = new Hashtable<>();
				epb = (epb == null) ? "" : epb;
				randomNumber_ = (randomNumber_ == null) ? "" : randomNumber_;
				randomNumber__ = (randomNumber__ == null) ? "" : randomNumber__;
				encWorkingKey = (encWorkingKey == null) ? "" : encWorkingKey;
				data.put("epb", epb);
				data.put("ksn", randomNumber_);
				data.put("randomNumber", randomNumber__);
				data.put("encWorkingKey", encWorkingKey);

				sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPinEntry(result, data);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PROVISION_RESULT)) {
			String provisionResult = TlvParser.find(topNodes, "DE").value;
			String serialNumber = TlvParser.find(topNodes, "DF1F").value;
			String randomNumber = TlvParser.find(topNodes, "DF06").value;

			try {
				int provisionResult_ = Integer.parseInt(provisionResult, 16);
				switch (provisionResult_) {
				case 0:
					break;
				case 1:
					controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					break;
				}
			} catch (Exception e) {
				// an unparsable provision result is ignored
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ENCRYPTED_DATA)) {
			String transactionResult = TlvParser.find(topNodes, "DE").value;
			String partialEmvFinalMessage = TlvParser.find(topNodes, "DF1F").value;
			String randomNumber = TlvParser.find(topNodes, "DF06").value;
			String ttlv = TlvParser.find(topNodes, "DF0B").value;
			String tcc = TlvParser.find(topNodes, "CA").value;
			String dataError = TlvParser.find(topNodes, "DF822D").value;

			try {
				boolean isSuccess;
				switch (Integer.parseInt(transactionResult, 16)) {
				case 0:
					isSuccess = true;
					break;
				case 1:
					isSuccess = false;
					break;
				default:
					sendFrame(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 12);
					return;
				}

				Hashtable dataList = new Hashtable<>();
				if (isSuccess) {
					if (partialEmvFinalMessage != null) {
						dataList.put("encData", partialEmvFinalMessage);
					}
					if (randomNumber != null) {
						dataList.put("ksn", randomNumber);
					}
					if (ttlv != null) {
						dataList.put("mac", ttlv);
					}
					if (tcc != null) {
						dataList.put("randomNumber", tcc);
					}
				}

				if (dataError != null) {
					dataList.put("errorMessage", BytesToText.hexToAscii(dataError));
				}

				sendFrame(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onEncryptedData(isSuccess, dataList);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
			sendFrame(CommandCodes.FINAL_CONFIRM_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestFinalConfirm();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.STATUS_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.UPDATE_RESULT)) {
			String updateFirmwareResult = TlvParser.find(topNodes, "DE").value;
			String updateFirmwareError = TlvParser.find(topNodes, "DF822D").value;

			if (updateFirmwareResult != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(updateFirmwareResult, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						String message = BytesToText.hexToAscii(updateFirmwareError);
						controller.onError(BytesToText.toErrorCode(updateFirmwareError), message);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SESSION_READY)) {
			sendFrame(CommandCodes.SESSION_READY_ACK, (byte) 0);
			if (!lastErrorMessage.equals("")) {
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.SEND_DATA, (byte) 0, (byte) 0, BytesToText.hexToBytes(lastErrorMessage));
				lastErrorMessage = "";
				link.send(lastCommand);
			} else {
				readyReceived = true;
				if (!isCancelled) {
					controller.onSessionReady();
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SEND_APDU_RESULT)) {
			String sendIccApduDataResult = TlvParser.find(topNodes, "DE").value;

			if (sendIccApduDataResult != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(sendIccApduDataResult, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						controller.onError(Device.ErrorCode.INPUT_INVALID, "");
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MULTIPLE_INPUT)) {
			String sync = TlvParser.find(topNodes, "DF27").value;
			String commandCodeResult = TlvParser.find(topNodes, "DF3E").value;

			if (sync == null || commandCodeResult == null) {
				sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
				return;
			}

			byte[] multipleCmdBytes = BytesToText.hexToBytes(sync);
			List<String> multipleInputList = new ArrayList<String>();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < multipleCmdBytes.length; i++) {
				if (multipleCmdBytes[i] != 0x00) {
					baos.write(multipleCmdBytes[i]);
				} else {
					if (baos.size() > 0) {
						multipleInputList.add(new String(baos.toByteArray()));
						baos.reset();
					}
				}
			}

			if (multipleInputList.size() == 0) {
				sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
				return;
			}

			boolean result;
			try {
				int commandCodeResult_ = Integer.parseInt(commandCodeResult, 16);
				switch (commandCodeResult_) {
				case 0:
					result = false;
					break;
				case 1:
					result = true;
					break;
				default:
					sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
				return;
			}

			sendFrame(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onMultipleInputs(multipleInputList, result);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.INPUT_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.INPUT_METHOD)) {
			String aci = TlvParser.find(topNodes, "DF8205").value;

			sendFrame(CommandCodes.INPUT_METHOD_ACK, (byte) 0);

			if (!isCancelled) {
				Device.InputMethod method = Device.InputMethod.PHONE;
				if (aci != null) {
					int aci_ = Integer.parseInt(aci, 16);
					if (aci_ == 0) {
						method = Device.InputMethod.PHONE;
					} else {
						method = Device.InputMethod.KEYPAD;
					}
				}
				controller.onInputMethod(method);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SECURITY_DATA)) {
			String serialNumber = TlvParser.find(topNodes, "DF3B").value;
			String otaFirmwareKvc = TlvParser.find(topNodes, "DF3C").value;
			String tr31VerificationData = TlvParser.find(topNodes, "DF3D").value;

			if (serialNumber != null) {
				sendFrame(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onSerialNumber(serialNumber);
				} else if (Arrays.equals(lastCommand.getCommand(), CommandCodes.SERIAL_NUMBER_REQUEST)) {
					handleStatusByte((byte) 0);
				}
			} else if (otaFirmwareKvc != null) {
				sendFrame(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onFirmwareKvc(otaFirmwareKvc);
				}
			} else if (tr31VerificationData != null) {
				sendFrame(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onTr31VerificationData(tr31VerificationData);
				}
			} else {
				sendFrame(CommandCodes.SECURITY_DATA_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.START_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TRANSACTION_RESULT)) {
			String transactionStatus = TlvParser.find(topNodes, "DF2A").value;
			String transactionType = TlvParser.find(topNodes, "9F34").value;
			String errorCode = TlvParser.find(topNodes, "DF825D").value;

			if (transactionStatus != null) {
				try {
					Device.TransactionOutcome transactionResult;
					switch (Integer.parseInt(transactionStatus, 16)) {
					case 0:
						transactionResult = Device.TransactionOutcome.APPROVED;
						break;
					case 1:
						transactionResult = Device.TransactionOutcome.TERMINATED;
						break;
					case 2:
						transactionResult = Device.TransactionOutcome.DECLINED;
						break;
					case 3:
						transactionResult = Device.TransactionOutcome.CANCELED_OR_TIMEOUT;
						break;
					case 4:
						transactionResult = Device.TransactionOutcome.CAPK_FAIL;
						break;
					case 5:
						transactionResult = Device.TransactionOutcome.NOT_ICC;
						break;
					case 6:
						transactionResult = Device.TransactionOutcome.CARD_BLOCKED;
						break;
					case 7:
						transactionResult = Device.TransactionOutcome.DEVICE_ERROR;
						break;
					case 8:
						transactionResult = Device.TransactionOutcome.CARD_NOT_SUPPORTED;
						break;
					case 9:
						transactionResult = Device.TransactionOutcome.MISSING_MANDATORY_DATA;
						break;
					case 10:
						transactionResult = Device.TransactionOutcome.NO_EMV_APPS;
						break;
					case 11:
						transactionResult = Device.TransactionOutcome.INVALID_ICC_DATA;
						break;
					case 12:
						transactionResult = Device.TransactionOutcome.CONDITION_NOT_SATISFIED;
						break;
					case 13:
						transactionResult = Device.TransactionOutcome.APPLICATION_BLOCKED;
						break;
					case 14:
						transactionResult = Device.TransactionOutcome.NOT_ACCEPTED;
						break;
					case 20:
						transactionResult = Device.TransactionOutcome.ICC_CARD_REMOVED;
						break;
					case 23:
						transactionResult = Device.TransactionOutcome.CANCELED;
						break;
					case 24:
						transactionResult = Device.TransactionOutcome.TIMEOUT;
						break;
					default:
						sendFrame(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
						return;
					}

					sendFrame(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
					if (errorCode != null && !errorCode.equalsIgnoreCase("")) {
						int errorCode_ = 0;
						try {
							errorCode_ = Integer.parseInt(errorCode, 16);
						} catch (Exception e) {
						}
						if (errorCode_ != 0) {
							controller.onError(Device.ErrorCode.UNKNOWN, "ErrorCode: " + errorCode);
						}
					}
					if (!isCancelled) {
						controller.onTransactionResult(transactionResult);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ONLINE_REQUEST)) {
			sendFrame(CommandCodes.ONLINE_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestOnline();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ONLINE_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SIGNATURE_REQUEST)) {
			sendFrame(CommandCodes.SIGNATURE_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestSignature();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.DEVICE_SETTING_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;

			try {
				boolean isSuccess;
				switch (Integer.parseInt(result, 16)) {
				case 0x00:
					isSuccess = true;
					break;
				case 0x01:
					isSuccess = false;
					break;
				default:
					sendFrame(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 12);
					return;
				}
				sendFrame(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onDeviceSettingResult(isSuccess);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.EMV_DATA_CANCEL)) {
			String pinMode = TlvParser.find(topNodes, "DF35").value;

			if (pinMode != null) {
				try {
					switch (Integer.parseInt(pinMode, 16)) {
					case 0:
						if (pinPending) {
							controller.onPanResult(false, "");
						} else {
							controller.onEmvDataResult(false, "");
						}
						return;
					case 1:
						return;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.EMV_DATA)) {
			String panString = TlvParser.find(topNodes, "DF46").value;

			sendFrame(CommandCodes.EMV_DATA_ACK, (byte) 0);
			if (panString != null && panString.length() > 0) {
				if (pinPending) {
					try {
						Hashtable emvData = Device.parseTags(panString);
						String pan = (String) emvData.get("5A");
						String panOrMasked = (pan == null) ? (String) emvData.get("C4") : pan;
						String maskedPan = ((panOrMasked == null) ? "" : panOrMasked).replaceAll("f", "X").replaceAll("F", "X");
						while (maskedPan.endsWith("X")) {
							maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
						}
						if (!isCancelled) {
							controller.onPanResult(true, maskedPan);
						}
					} catch (Exception e) {
						if (!isCancelled) {
							controller.onPanResult(false, "");
						}
					}
				} else {
					if (!isCancelled) {
						controller.onEmvDataResult(true, panString);
					}
				}
			} else {
				if (pinPending) {
					if (!isCancelled) {
						controller.onPanResult(false, "");
					}
				} else {
					if (!isCancelled) {
						controller.onEmvDataResult(false, (String) null);
					}
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.RAW_DATA)) {
			sendFrame(CommandCodes.RAW_DATA_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRawData(BytesToText.bytesToHex(response.getData()));
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.EMV_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KSN_DATA)) {
			String pinKsn = TlvParser.find(topNodes, "DF05").value;
			String emvKsn = TlvParser.find(topNodes, "DF06").value;
			String trackKsn = TlvParser.find(topNodes, "DF07").value;
			String uid = TlvParser.find(topNodes, "D8").value;
			String csn = TlvParser.find(topNodes, "DF31").value;

			if (pinKsn == null || emvKsn == null || trackKsn == null || uid == null) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}
			csn = (csn == null) ? "" : csn;

			Hashtable dataList = new Hashtable<>();
			dataList.put("pinKsn", pinKsn);
			dataList.put("emvKsn", emvKsn);
			dataList.put("trackKsn", trackKsn);
			dataList.put("uid", uid);
			dataList.put("csn", csn);

			controller.onKsnData(dataList);
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SAM_POWER_ON)) {
			String atrResult = TlvParser.find(topNodes, "DE").value;
			String atr = TlvParser.find(topNodes, "DF13").value;
			String atrLength = TlvParser.find(topNodes, "DF42").value;
			String ksn = TlvParser.find(topNodes, "DF06").value;

			try {
				int result = Integer.parseInt(atrResult, 16);
				boolean isSuccess;
				switch (result) {
				case 0:
					isSuccess = true;
					break;
				case 1:
					isSuccess = false;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				atr = (atr == null) ? "" : atr;
				atrLength = (atrLength == null) ? "0" : atrLength;
				ksn = (ksn == null) ? "" : ksn;

				Hashtable dataList = new Hashtable<>();
				dataList.put("atr", atr);
				dataList.put("atrLength", "" + Integer.parseInt(atrLength, 16));
				dataList.put("ksn", ksn);

				controller.onAtrResult(isSuccess, dataList);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SAM_POWER_OFF)) {
			String samResult = TlvParser.find(topNodes, "DE").value;

			try {
				int result = Integer.parseInt(samResult, 16);
				boolean isSuccess;
				switch (result) {
				case 0:
					isSuccess = true;
					break;
				case 1:
					isSuccess = false;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				controller.onSamResult(isSuccess);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SAM_APDU)) {
			String result = TlvParser.find(topNodes, "DE").value;
			String apduLength = TlvParser.find(topNodes, "DF43").value;
			String apdu = TlvParser.find(topNodes, "DF15").value;
			String ksn = TlvParser.find(topNodes, "DF44").value;

			try {
				int result_ = Integer.parseInt(result, 16);
				boolean isSuccess;
				switch (result_) {
				case 0:
					isSuccess = true;
					break;
				case 1:
					isSuccess = false;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				Hashtable dataList = null;
				if (isSuccess) {
					if (apdu == null) {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					dataList = new Hashtable<>();
					dataList.put("apdu", apdu);
					if (apduLength != null) {
						int apduLength_ = Integer.parseInt(apduLength, 16);
						dataList.put("apduLength", "" + apduLength_);
					}
				}
				controller.onApduResult(isSuccess, dataList);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.GET_DATA)) {
			String dataTlvKeys = TlvParser.find(topNodes, "DF54").value;
			String result = TlvParser.find(topNodes, "DE").value;
			String dataTlv = TlvParser.find(topNodes, "E0").value;
			String objectResult = TlvParser.find(topNodes, "E1").value;
			String objectString = TlvParser.find(topNodes, "E3").value;
			String stringResult = TlvParser.find(topNodes, "E4").value;

			if (dataTlvKeys != null) {
				try {
					int keys_ = Integer.parseInt(dataTlvKeys, 16);
					Device.ResultCode resultCode;
					switch (keys_) {
					case 0:
						resultCode = Device.ResultCode.SUCCESS;
						break;
					case 1:
						resultCode = Device.ResultCode.TAG_NOT_FOUND;
						break;
					case 2:
						resultCode = Device.ResultCode.INVALID_LENGTH;
						break;
					case 3:
						resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
						break;
					case 5:
						resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
						break;
					case 6:
						resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					String keys__ = "";

					if (resultCode == Device.ResultCode.SUCCESS) {
						for (int i = 0; i < topNodes.size(); i++) {
							TreeNode node = topNodes.get(i);
							if (!node.tag.equalsIgnoreCase("DF54")) {
								if (keys__.equals("")) {
									keys__ = node.value;
								} else if (!node.constructed) {
									keys__ = node.value;
								}
							}
						}

						if (keys__.equals("")) {
							controller.onError(Device.ErrorCode.UNKNOWN, "");
							return;
						}
					}

					controller.onDataResult(resultCode, keys__);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else if (result == null) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			} else if (dataTlv != null) {
				Hashtable dataTlvList = Device.parseTags(dataTlv);
				if (dataTlvList != null) {
					try {
						switch (Integer.parseInt(result, 16)) {
						case 0: {
							Object[] keys = dataTlvList.keySet().toArray();
							Arrays.sort(keys);
							// only the first key (in sorted order) is reported
							if (keys.length > 0) {
								Object key = keys[0];
								if (controller.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
									Hashtable dataList = new Hashtable<>();
									String gprsData = (String) dataTlvList.get(key);
									int gprsDataIndex = 0;
									int length = (Integer.parseInt(gprsData.substring(gprsDataIndex, gprsDataIndex + 2), 16) - 1) * 2;
									gprsDataIndex += 4;
									String operator = gprsData.substring(gprsDataIndex, gprsDataIndex + length);
									gprsDataIndex += length;
									length = Integer.parseInt(gprsData.substring(gprsDataIndex, gprsDataIndex + 2), 16) * 2;
									gprsDataIndex += 2;
									String apn = gprsData.substring(gprsDataIndex, gprsDataIndex + length);
									gprsDataIndex += length;
									length = Integer.parseInt(gprsData.substring(gprsDataIndex, gprsDataIndex + 2), 16) * 2;
									gprsDataIndex += 2;
									String username = gprsData.substring(gprsDataIndex, gprsDataIndex + length);
									gprsDataIndex += length;
									length = Integer.parseInt(gprsData.substring(gprsDataIndex, gprsDataIndex + 2), 16) * 2;
									gprsDataIndex += 2;
									String password = gprsData.substring(gprsDataIndex, gprsDataIndex + length);
									dataList.put("operator", BytesToText.hexToRaw(operator));
									dataList.put("apn", BytesToText.hexToRaw(apn));
									dataList.put("username", BytesToText.hexToRaw(username));
									dataList.put("password", BytesToText.hexToRaw(password));
									controller.onGprsSettings(true, dataList);
									return;
								}

								if (controller.connectionType == Device.ConnectionType.WIFI
										&& (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
									Hashtable dataList = new Hashtable<>();
									if (key.equals("DF8209")) {
										// SSID
										String dataValue_ = (String) dataTlvList.get("DF8209");
										dataValue_ = (dataValue_ == null) ? "" : BytesToText.hexToRaw(dataValue_);
										dataList.put("ssid", dataValue_);
									} else if (key.equals("DF8214")) {
										// URL
										String dataValue_ = (String) dataTlvList.get("DF8214");
										dataValue_ = (dataValue_ == null) ? "" : BytesToText.hexToRaw(dataValue_);
										dataList.put("url", dataValue_);
									} else if (key.equals("DF8212")) {
										// Port, sent little-endian
										String dataValue_ = (String) dataTlvList.get("DF8212");
										dataValue_ = (dataValue_ == null) ? "" : Integer
												.toString(Integer.parseInt(dataValue_.substring(6, 8) + dataValue_.substring(4, 6) + dataValue_.substring(2, 4) + dataValue_.substring(0, 2), 16));
										dataList.put("portNumber", dataValue_);
									} else if (key.equals("DF820A")) {
										// Password
										String dataValue_ = (String) dataTlvList.get("DF820A");
										dataValue_ = (dataValue_ == null) ? "" : BytesToText.hexToRaw(dataValue_);
										dataList.put("password", dataValue_);
									}
									controller.onWifiSettings(true, dataList);
									return;
								}
								controller.onDataResult(Device.ResultCode.SUCCESS, (String) dataTlvList.get(key));
							}
							return;
						}
						case 1: {
							Object[] keys = dataTlvList.keySet().toArray();
							Arrays.sort(keys);
							// only the first key (in sorted order) is reported
							if (keys.length > 0) {
								Object key = keys[0];
								try {
									Device.ResultCode resultCode;
									switch (Integer.parseInt((String) dataTlvList.get(key), 16)) {
									case 0:
										resultCode = Device.ResultCode.SUCCESS;
										break;
									case 1:
										resultCode = Device.ResultCode.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = Device.ResultCode.INVALID_LENGTH;
										break;
									case 3:
										resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									default:
										controller.onError(Device.ErrorCode.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
										Hashtable dataList = new Hashtable<>();
										dataList.put("gprs", resultCode);
										controller.onGprsSettings(false, dataList);
										return;
									}

									if (controller.connectionType == Device.ConnectionType.WIFI
											&& (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
										Hashtable dataList = new Hashtable<>();
										if (key.equals("DF8209")) {
											dataList.put("ssid", resultCode);
										} else if (key.equals("DF820A")) {
											dataList.put("password", resultCode);
										} else if (key.equals("DF8214")) {
											dataList.put("url", resultCode);
										} else if (key.equals("DF8212")) {
											dataList.put("portNumber", resultCode);
										}
										controller.onWifiSettings(false, dataList);
										return;
									}
									controller.onDataResult(resultCode, "");
									return;
								} catch (Exception e) {
									controller.onError(Device.ErrorCode.UNKNOWN, "");
									return;
								}
							}
							return;
						}
						default:
							controller.onError(Device.ErrorCode.UNKNOWN, "");
							return;
						}
					} catch (Exception e) {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
				}
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			} else if (objectResult != null && controller.connectionType == Device.ConnectionType.WIFI) {
				Hashtable objectStringList = Device.parseTags(objectResult);
				if (objectStringList != null) {
					try {
						int result_ = Integer.parseInt(result, 16);
						Hashtable wifiData = new Hashtable<>();
						Hashtable normalData = new Hashtable<>();
						switch (result_) {
						case 0: {
							Object[] keys = objectStringList.keySet().toArray();
							Arrays.sort(keys);
							for (Object key : keys) {
								if (controller.connectionType == Device.ConnectionType.WIFI
										&& (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
									if (key.equals("DF8209")) {
										// SSID
										String dataValue = (String) objectStringList.get("DF8209");
										dataValue = (dataValue == null) ? "" : BytesToText.hexToRaw(dataValue);
										wifiData.put("ssid", dataValue);
									}
									if (key.equals("DF8214")) {
										// URL
										String dataValue = (String) objectStringList.get("DF8214");
										dataValue = (dataValue == null) ? "" : BytesToText.hexToRaw(dataValue);
										wifiData.put("url", dataValue);
									}
									if (key.equals("DF8212")) {
										// Port, sent little-endian
										String dataValue = (String) objectStringList.get("DF8212");
										dataValue = (dataValue == null) ? ""
												: Integer.toString(Integer.parseInt(dataValue.substring(6, 8) + dataValue.substring(4, 6) + dataValue.substring(2, 4) + dataValue.substring(0, 2), 16));
										wifiData.put("portNumber", dataValue);
									}
									if (key.equals("DF820A")) {
										// Password
										String dataValue = (String) objectStringList.get("DF820A");
										dataValue = (dataValue == null) ? "" : BytesToText.hexToRaw(dataValue);
										wifiData.put("password", dataValue);
									}
								} else {
									normalData.put((String) key, objectStringList.get(key));
								}
							}

							if (controller.connectionType == Device.ConnectionType.WIFI) {
								controller.onWifiSettings(true, wifiData);
								return;
							}
							controller.onDataObjects(true, normalData);
							return;
						}
						case 1: {
							Object[] keys = objectStringList.keySet().toArray();
							Arrays.sort(keys);
							for (Object key : keys) {
								try {
									Device.ResultCode resultCode;
									switch (Integer.parseInt((String) objectStringList.get(key), 16)) {
									case 0:
										resultCode = Device.ResultCode.SUCCESS;
										break;
									case 1:
										resultCode = Device.ResultCode.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = Device.ResultCode.INVALID_LENGTH;
										break;
									case 3:
										resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									default:
										controller.onError(Device.ErrorCode.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == Device.ConnectionType.WIFI
											&& (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
										if (key.equals("DF8209")) {
											wifiData.put("ssid", resultCode);
										} else if (key.equals("DF8214")) {
											wifiData.put("url", resultCode);
										} else if (key.equals("DF8212")) {
											wifiData.put("portNumber", resultCode);
										} else if (key.equals("DF820A")) {
											wifiData.put("password", resultCode);
										}
									} else {
										normalData.put((String) key, resultCode);
									}
								} catch (Exception e) {
									controller.onError(Device.ErrorCode.UNKNOWN, "");
									return;
								}
							}

							if (controller.connectionType == Device.ConnectionType.WIFI) {
								controller.onWifiSettings(false, wifiData);
								return;
							}
							controller.onDataObjects(false, normalData);
							return;
						}
						default:
							controller.onError(Device.ErrorCode.UNKNOWN, "");
							return;
						}
					} catch (Exception e) {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
				}
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			} else if (objectString == null || stringResult == null) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			} else {
				Hashtable objectStringList = Device.parseTags(objectString);
				Hashtable stringResultList = Device.parseTags(stringResult);
				Hashtable resultMap = new Hashtable<>();

				if (objectStringList != null) {
					Object[] keys = objectStringList.keySet().toArray();
					Arrays.sort(keys);

					for (Object key : keys) {
						try {
							if (controller.connectionType == Device.ConnectionType.AID) {
								resultMap.put(BytesToText.decodeAid((String) key), (String) objectStringList.get(key));
							} else {
								resultMap.put((String) key, (String) objectStringList.get(key));
							}
						} catch (Exception e) {
							controller.onError(Device.ErrorCode.UNKNOWN, "");
							return;
						}
					}
				}

				if (stringResultList == null) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				Object[] keys = stringResultList.keySet().toArray();
				Arrays.sort(keys);
				for (Object key : keys) {
					try {
						Device.ResultCode resultCode;
						switch (Integer.parseInt((String) stringResultList.get(key), 16)) {
						case 0:
							resultCode = Device.ResultCode.SUCCESS;
							break;
						case 1:
							resultCode = Device.ResultCode.TAG_NOT_FOUND;
							break;
						case 2:
							resultCode = Device.ResultCode.INVALID_LENGTH;
							break;
						case 3:
							resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
							break;
						case 5:
							resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
							break;
						case 6:
							resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
							break;
						default:
							controller.onError(Device.ErrorCode.UNKNOWN, "");
							return;
						}
						if (controller.connectionType == Device.ConnectionType.AID) {
							resultMap.put(BytesToText.decodeAid((String) key), resultCode);
						} else {
							resultMap.put((String) key, resultCode);
						}
					} catch (Exception e) {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
				}

				if (controller.connectionType == Device.ConnectionType.AID) {
					controller.onAidData(resultMap);
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SET_DATA)) {
			String dataTlvResult = TlvParser.find(topNodes, "DF55").value;
			String result = TlvParser.find(topNodes, "DE").value;
			String dataTlv = TlvParser.find(topNodes, "E0").value;
			String objectResult = TlvParser.find(topNodes, "E1").value;

			if (dataTlvResult != null) {
				try {
					int dataTlvResult_ = Integer.parseInt(dataTlvResult, 16);
					Device.ResultCode resultCode;
					switch (dataTlvResult_) {
					case 0:
						resultCode = Device.ResultCode.SUCCESS;
						break;
					case 1:
						resultCode = Device.ResultCode.TAG_NOT_FOUND;
						break;
					case 2:
						resultCode = Device.ResultCode.INVALID_LENGTH;
						break;
					case 3:
						resultCode = Device.ResultCode.INVALID_TLV_FORMAT;
						break;
					case 4:
						resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
						break;
					case 5:
						resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
						break;
					case 6:
						resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
						break;
					case 7:
						resultCode = Device.ResultCode.TAG_NOT_WRITTEN_CORRECTLY;
						break;
					case 8:
						resultCode = Device.ResultCode.INVALID_VALUE;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onSetDataResult(resultCode);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else if (result != null) {
				if (dataTlv != null) {
					Hashtable dataTlvList = Device.parseTags(dataTlv);
					if (dataTlvList != null) {
						try {
							int result_ = Integer.parseInt(result, 16);
							boolean isSuccess;
							switch (result_) {
							case 0:
								isSuccess = true;
								break;
							case 1:
								isSuccess = false;
								break;
							default:
								controller.onError(Device.ErrorCode.UNKNOWN, "");
								return;
							}

							Hashtable dataList = new Hashtable<>();

							Object[] keys = dataTlvList.keySet().toArray();
							Arrays.sort(keys);
							// only the first key (in sorted order) is reported
							if (keys.length > 0) {
								Object key = keys[0];
								Device.ResultCode resultCode;
								switch (Integer.parseInt((String) dataTlvList.get(key), 16)) {
								case 0:
									resultCode = Device.ResultCode.SUCCESS;
									break;
								case 1:
									resultCode = Device.ResultCode.TAG_NOT_FOUND;
									break;
								case 2:
									resultCode = Device.ResultCode.INVALID_LENGTH;
									break;
								case 3:
									resultCode = Device.ResultCode.INVALID_TLV_FORMAT;
									break;
								case 4:
									resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
									break;
								case 5:
									resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
									break;
								case 6:
									resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
									break;
								case 7:
									resultCode = Device.ResultCode.TAG_NOT_WRITTEN_CORRECTLY;
									break;
								case 8:
									resultCode = Device.ResultCode.INVALID_VALUE;
									break;
								default:
									controller.onError(Device.ErrorCode.UNKNOWN, "");
									return;
								}

								if (controller.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
									dataList.put("gprs", resultCode);
									controller.onSetGprsResult(isSuccess, dataList);
									return;
								}

								if (controller.connectionType == Device.ConnectionType.WIFI
										&& (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
									if (key.equals("DF8209")) {
										dataList.put("ssid", resultCode);
									} else if (key.equals("DF820A")) {
										dataList.put("password", resultCode);
									} else if (key.equals("DF8214")) {
										dataList.put("url", resultCode);
									} else if (key.equals("DF8212")) {
										dataList.put("portNumber", resultCode);
									}
									controller.onSetWifiResult(isSuccess, dataList);
									return;
								}

								controller.onSetDataResult(resultCode);
							}
						} catch (Exception e) {
							controller.onError(Device.ErrorCode.UNKNOWN, "");
						}
					} else {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
					}
				} else if (objectResult != null) {
					Hashtable objectStringList = Device.parseTags(objectResult);
					if (objectStringList != null) {
						try {
							int result_ = Integer.parseInt(result, 16);
							boolean isSuccess;
							switch (result_) {
							case 0:
								isSuccess = true;
								break;
							case 1:
								isSuccess = false;
								break;
							default:
								controller.onError(Device.ErrorCode.UNKNOWN, "");
								return;
							}

							Hashtable dataList = new Hashtable<>();

							Object[] keys = objectStringList.keySet().toArray();
							Arrays.sort(keys);
							for (Object key : keys) {
								try {
									Device.ResultCode resultCode;
									switch (Integer.parseInt((String) objectStringList.get(key), 16)) {
									case 0:
										resultCode = Device.ResultCode.SUCCESS;
										break;
									case 1:
										resultCode = Device.ResultCode.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = Device.ResultCode.INVALID_LENGTH;
										break;
									case 3:
										resultCode = Device.ResultCode.INVALID_TLV_FORMAT;
										break;
									case 4:
										resultCode = Device.ResultCode.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = Device.ResultCode.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = Device.ResultCode.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									case 7:
										resultCode = Device.ResultCode.TAG_NOT_WRITTEN_CORRECTLY;
										break;
									case 8:
										resultCode = Device.ResultCode.INVALID_VALUE;
										break;
									default:
										controller.onError(Device.ErrorCode.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == Device.ConnectionType.WIFI
											&& (objectStringList.containsKey("DF8209") || objectStringList.containsKey("DF8214")
											|| objectStringList.containsKey("DF8212") || objectStringList.containsKey("DF820A"))) {
										if (key.equals("DF8209")) {
											dataList.put("ssid", resultCode);
										} else if (key.equals("DF820A")) {
											dataList.put("password", resultCode);
										} else if (key.equals("DF8214")) {
											dataList.put("url", resultCode);
										} else if (key.equals("DF8212")) {
											dataList.put("portNumber", resultCode);
										}
									} else if (controller.connectionType == Device.ConnectionType.AID) {
										dataList.put(BytesToText.decodeAid((String) key), resultCode);
									} else {
										dataList.put((String) key, resultCode);
									}
								} catch (Exception e) {
									// entries with an unparsable result are skipped
								}
							}
							if (controller.connectionType == Device.ConnectionType.WIFI
									&& (objectStringList.containsKey("DF8209") || objectStringList.containsKey("DF8214")
									|| objectStringList.containsKey("DF8212") || objectStringList.containsKey("DF820A"))) {
								controller.onSetWifiResult(isSuccess, dataList);
								return;
							}
							if (controller.connectionType == Device.ConnectionType.AID) {
								controller.onSetAidResult(dataList);
								return;
							}
							controller.onSetDataObjectsResult(isSuccess, dataList);
						} catch (Exception e) {
							controller.onError(Device.ErrorCode.UNKNOWN, "");
						}
					} else {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
					}
				} else {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PIN_BLOCK_RESULT)) {
			String executeLoadMasterKeyCommandResult = TlvParser.find(topNodes, "DE").value;
			String epb = TlvParser.find(topNodes, "CE").value;
			String randomNumber_ = TlvParser.find(topNodes, "DF05").value;
			String randomNumber__ = TlvParser.find(topNodes, "CA").value;
			String encWorkingKey = TlvParser.find(topNodes, "DF5C").value;
			String pinBlockError = TlvParser.find(topNodes, "DF822D").value;
			boolean isSuccess = false;

			if (executeLoadMasterKeyCommandResult != null) {
				try {
					switch (Integer.parseInt(executeLoadMasterKeyCommandResult, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1: {
						Hashtable data = new Hashtable<>();
						if (pinBlockError != null) {
							data.put("errorMessage", BytesToText.hexToAscii(pinBlockError));
						}
						controller.onPinBlockResult(false, data);
						return;
					}
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}
			}

			if (epb != null) {
				isSuccess = true;
			}
			epb = (epb == null) ? "" : epb;
			randomNumber_ = (randomNumber_ == null) ? "" : randomNumber_;
			randomNumber__ = (randomNumber__ == null) ? "" : randomNumber__;
			encWorkingKey = (encWorkingKey == null) ? "" : encWorkingKey;

			Hashtable dataList = new Hashtable<>();
			dataList.put("epb", epb);
			dataList.put("ksn", randomNumber_);
			dataList.put("randomNumber", randomNumber__);
			dataList.put("encWorkingKey", encWorkingKey);

			if (pinBlockError != null) {
				isSuccess = false;
				dataList.put("errorMessage", BytesToText.hexToAscii(pinBlockError));
			}

			controller.onPinBlockResult(isSuccess, dataList);
		} else if (Arrays.equals(response.getCommand(), CommandCodes.LOOPBACK_TEST)) {
			String pattern = TlvParser.find(topNodes, "DF45").value;
			if (pattern == null) {
				AudioCalibrator.finish(false);
			} else {
				// the device echoes back bytes counting up from zero
				byte[] patternBytes = BytesToText.hexToBytes(pattern);
				for (int i = 0; i < patternBytes.length; i++) {
					if ((patternBytes[i] & 0xff) != (i & 0xff)) {
						AudioCalibrator.finish(false);
						return;
					}
				}
				AudioCalibrator.finish(true);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CONTROL_RESULT)) {
			String controlType = TlvParser.find(topNodes, "DE").value;

			try {
				boolean isOn;
				switch (Integer.parseInt(controlType, 16)) {
				case 0x00:
					isOn = true;
					break;
				case 0x01:
					isOn = false;
					break;
				default:
					sendFrame(CommandCodes.CONTROL_RESULT_ACK, (byte) 12);
					return;
				}
				sendFrame(CommandCodes.CONTROL_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onControlResult(isOn);
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.CONTROL_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CHANNEL_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;

			try {
				if (result != null) {
					boolean success;
					switch (Integer.parseInt(result, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onChannelResult(success);
				} else {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SELECTION_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;
			String sessionResult = TlvParser.find(topNodes, "DF860E").value;
			String shopId = TlvParser.find(topNodes, "DF860C").value;

			if (sessionResult == null) {
				sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}

			try {
				switch (Integer.parseInt(sessionResult, 16)) {
				case 0x00:
					if (shopId == null) {
						sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(Device.SelectionOutcome.SUCCESS, Integer.parseInt(shopId, 16));
					}
					break;
				case 0x01:
					sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(Device.SelectionOutcome.TIMEOUT, 0);
					}
					break;
				case 0x02:
					sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(Device.SelectionOutcome.CANCEL, 0);
					}
					break;
				case 0x03:
					sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(Device.SelectionOutcome.INVALID_SELECTION, 0);
					}
					break;
				default:
					sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.READER_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;
			String ber_startSession = TlvParser.find(topNodes, "DF35").value;
			try {
				if (ber_startSession != null) {
					boolean success;
					switch (Integer.parseInt(ber_startSession, 16)) {
					case 0x00:
						success = true;
						break;
					case 0x01:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onAmountCancelled(success);
				} else if (result != null) {
					boolean success;
					switch (Integer.parseInt(result, 16)) {
					case 0x00:
						success = true;
						break;
					case 0x01:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					controller.onReaderResult(success);
				} else {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.AMOUNT_RESULT)) {
			String currencyCode = TlvParser.find(topNodes, "9F02").value;
			String otherAmount = TlvParser.find(topNodes, "9F03").value;
			String transactionCurrencyCode = TlvParser.find(topNodes, "5F2A").value;
			String transactionCurrencyExponent = TlvParser.find(topNodes, "5F36").value;
			String transactionType = TlvParser.find(topNodes, "9C").value;
			String showAmountResult = TlvParser.find(topNodes, "DF53").value;

			if (showAmountResult == null) {
				sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
				return;
			}

			try {
				switch (Integer.parseInt(showAmountResult, 16)) {
				case 0x00:
					if (currencyCode == null || transactionCurrencyCode == null || transactionCurrencyExponent == null) {
						sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
						return;
					}
					int exponent = Integer.parseInt(transactionCurrencyExponent, 16);
					if (exponent > 0) {
						currencyCode = currencyCode.substring(0, currencyCode.length() - exponent) + "." + currencyCode.substring(currencyCode.length() - exponent);
					}
					while (currencyCode.startsWith("0") && !currencyCode.startsWith("0.")) {
						currencyCode = currencyCode.substring(1);
					}

					Hashtable amountData = new Hashtable<>();
					amountData.put("amount", currencyCode);
					amountData.put("currencyCode", transactionCurrencyCode);
					sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onAmountEntered(amountData);
					}
					break;
				case 0x01:
					sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onAmountCancelled(true);
					}
					break;
				case 0x02:
					sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					break;
				default:
					sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PHONE_ENTRY_CANCEL)) {
			String testResult = TlvParser.find(topNodes, "DE").value;
			String testItem = TlvParser.find(topNodes, "DF35").value;

			try {
				if (testItem != null) {
					switch (Integer.parseInt(testItem, 16)) {
					case 0:
						controller.onPhoneEntry(Device.PhoneEntryOutcome.CANCEL, "");
						break;
					case 1:
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						break;
					}
				} else if (testResult != null) {
					switch (Integer.parseInt(testResult, 16)) {
					case 0:
						break;
					case 1:
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						break;
					}
				} else {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PHONE_ENTRY)) {
			String errorCode = TlvParser.find(topNodes, "DF35").value;
			String phoneResult = TlvParser.find(topNodes, "DF56").value;
			String phoneData = TlvParser.find(topNodes, "DF2D").value;

			try {
				if (errorCode != null) {
					Device.PhoneEntryOutcome result;
					switch (Integer.parseInt(errorCode, 16)) {
					case 0x00:
						result = Device.PhoneEntryOutcome.CANCEL;
						sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
						if (!isCancelled) {
							controller.onPhoneEntry(result, "");
						}
						return;
					case 0x01:
						sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
						return;
					default:
						sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
						return;
					}
				} else if (phoneResult != null) {
					Device.PhoneEntryOutcome result;
					switch (Integer.parseInt(phoneResult, 16)) {
					case 0x00:
						result = Device.PhoneEntryOutcome.ENTERED;

						if (phoneData == null) {
							sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
							return;
						}

						byte[] dataBytes = BytesToText.hexToBytes(phoneData);
						phoneData = "";
						for (int i = 0; i < dataBytes.length; i++) {
							phoneData = phoneData + dataBytes[i];
						}
						break;
					case 0x01:
						result = Device.PhoneEntryOutcome.TIMEOUT;
						break;
					case 0x02:
						result = Device.PhoneEntryOutcome.WRONG_LENGTH;
						break;
					case 0x03:
						result = Device.PhoneEntryOutcome.CANCEL;
						break;
					case 0x04:
						result = Device.PhoneEntryOutcome.BYPASS;
						break;
					default:
						sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
						return;
					}

					phoneData = (phoneData == null) ? "" : phoneData;
					sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onPhoneEntry(result, phoneData);
					}
					return;
				} else {
					sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendFrame(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.BUTTON_RESULT)) {
			String errorCode = TlvParser.find(topNodes, "DE").value;
			String buttonResult = TlvParser.find(topNodes, "DF59").value;

			if (errorCode == null || buttonResult == null || buttonResult.length() != 4) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}

			try {
				byte[] buttonPressed = BytesToText.hexToBytes(buttonResult);
				switch (Integer.parseInt(errorCode, 16)) {
				case 0x00:
					if (Arrays.equals(buttonPressed, CommandCodes.CANCEL_CHECK_CARD)) {
						controller.onCancelResult(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PHONE_ENTRY_START)) {
						controller.onPhoneEntry(Device.PhoneEntryOutcome.CANCEL, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_ENTRY_START)) {
						controller.onPinEntry(Device.PinEntryOutcome.CANCEL, null);
					} else if (Arrays.equals(buttonPressed, CommandCodes.MULTIPLE_INPUT_START) || Arrays.equals(buttonPressed, CommandCodes.SEND_DATA)) {
						// nothing to report for these commands
					} else if (Arrays.equals(buttonPressed, CommandCodes.AMOUNT_START)) {
						controller.onAmountCancelled(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_START)) {
						controller.onPinEntry(Device.PinEntryOutcome.CANCEL, null);
					} else if (Arrays.equals(buttonPressed, CommandCodes.EMV_DATA_START)) {
						controller.onCancelResult(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.SELECTION_START)) {
						controller.onSelectionCancelled(true);
					} else {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
					}
					break;
				case 0x01:
					if (Arrays.equals(buttonPressed, CommandCodes.CANCEL_CHECK_CARD)) {
						controller.onCancelResult(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PHONE_ENTRY_START)) {
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_ENTRY_START)) {
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.MULTIPLE_INPUT_START)) {
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.SEND_DATA)) {
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.AMOUNT_START)) {
						controller.onAmountCancelled(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_START)) {
						controller.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.EMV_DATA_START)) {
						controller.onCancelResult(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.SELECTION_START)) {
						controller.onSelectionCancelled(false);
					} else {
						controller.onError(Device.ErrorCode.UNKNOWN, "");
					}
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					break;
				}
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.APDU_RESPONSE)) {
			String apduResponse = TlvParser.find(topNodes, "DF2C").value;
			String sw = TlvParser.find(topNodes, "DF2E").value;

			if (apduResponse != null) {
				if (!collectingResponses) {
					controller.onApduResponse(apduResponse);
				} else {
					if (apduIndex < hexCommands.length) {
						lastResult.put(expectedTags[apduIndex], apduResponse);
						apduIndex++;
						if (apduIndex < hexCommands.length) {
							sendNextApdu();
						}
					}
					if (apduIndex >= hexCommands.length) {
						lastResult.put(expectedTags[apduIndex - 1], apduResponse);
						if (!apduResponse.endsWith("9000")) {
							controller.onApduBatchResult(lastResult);
							return;
						}
						finishApduBatch();
					}
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.OTA_RESPONSE)) {
			String status = BytesToText.bytesToHex(response.getData());
			try {
				com.bbpos.bbdevice.ota.BBDeviceOTAController otaController = com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null);
				otaController.internalFunction1(false, status);
			} catch (Throwable t) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PRINT_STATUS)) {
			String printDataResult = TlvParser.find(topNodes, "DF52").value;

			if (printDataResult != null) {
				Device.PrintOutcome result;
				switch (Integer.parseInt(printDataResult, 16)) {
				case 0:
					result = Device.PrintOutcome.SUCCESS;
					break;
				case 1:
					result = Device.PrintOutcome.NO_PAPER_OR_COVER_OPENED;
					break;
				case 2:
					result = Device.PrintOutcome.WRONG_PRINTER_COMMAND;
					break;
				case 3:
					result = Device.PrintOutcome.OVERHEAT;
					break;
				case 4:
					result = Device.PrintOutcome.PRINTER_ERROR;
					break;
				default:
					return;
				}

				if (!isCancelled && result != Device.PrintOutcome.SUCCESS) {
					controller.onPrintResult(result);
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.FIRMWARE_PROGRESS)) {
			String updatePercentage = TlvParser.find(topNodes, "DF1A").value;
			String packetNumber = TlvParser.find(topNodes, "DF1B").value;
			String blockNumber = TlvParser.find(topNodes, "DF8222").value;

			if (blockNumber != null) {
				int block = Integer.parseInt(blockNumber, 16);
				if (block != 0) {
					sendFrame(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
					sendFirmwareBlock(block);
					return;
				}
			}

			if (updatePercentage == null || packetNumber == null) {
				sendFrame(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 12);
				return;
			}

			boolean isComplete = !updatePercentage.equalsIgnoreCase("00");

			int percentage = Integer.parseInt(packetNumber, 16);

			sendFrame(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onFirmwareProgress(percentage - 1, isComplete);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PRINT_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.PRINT_RESULT)) {
			String printDataResult = TlvParser.find(topNodes, "DF52").value;

			if (printDataResult != null) {
				Device.PrintOutcome result;
				switch (Integer.parseInt(printDataResult, 16)) {
				case 0:
					result = Device.PrintOutcome.SUCCESS;
					break;
				case 1:
					result = Device.PrintOutcome.NO_PAPER_OR_COVER_OPENED;
					break;
				case 2:
					result = Device.PrintOutcome.WRONG_PRINTER_COMMAND;
					break;
				case 3:
					result = Device.PrintOutcome.OVERHEAT;
					break;
				case 4:
					result = Device.PrintOutcome.PRINTER_ERROR;
					break;
				default:
					sendFrame(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
					return;
				}

				sendFrame(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPrintResult(result);
				}
			} else {
				sendFrame(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.OPERATION_STATUS)) {
			String result = TlvParser.find(topNodes, "DF8216").value;

			if (result != null) {
				boolean isSuccess;
				switch (Integer.parseInt(result, 16)) {
				case 0x00:
					isSuccess = true;
					break;
				case 0x01:
					isSuccess = false;
					break;
				default:
					sendFrame(CommandCodes.OPERATION_STATUS_ACK, (byte) 12);
					return;
				}

				sendFrame(CommandCodes.OPERATION_STATUS_ACK, (byte) 0);
				if (!isCancelled) {
					if (isSuccess) {
						controller.onOperationSuccess();
					} else {
						controller.onOperationFailure();
					}
				}
			} else {
				sendFrame(CommandCodes.OPERATION_STATUS_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MODE_CANCEL)) {
			String defaultKeyResult = TlvParser.find(topNodes, "DF35").value;

			if (defaultKeyResult != null) {
				try {
					switch (Integer.parseInt(defaultKeyResult, 16)) {
					case 0:
						controller.onModeResult(false, "");
						break;
					case 1:
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MODE_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String mode = TlvParser.find(topNodes, "DF7E").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						sendFrame(CommandCodes.MODE_RESULT_ACK, (byte) 12);
						return;
					}

					sendFrame(CommandCodes.MODE_RESULT_ACK, (byte) 0);

					mode = (mode == null) ? "" : mode;
					if (!isCancelled) {
						controller.onModeResult(isSuccess, mode);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.MODE_RESULT_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.MODE_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TAG_LIST_CANCEL)) {
			String error = TlvParser.find(topNodes, "DF35").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
						controller.onTagList((String[]) null);
						break;
					case 1:
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TAG_LIST)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String tag = TlvParser.find(topNodes, "DF7F").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
					case 1:
						break;
					default:
						sendFrame(CommandCodes.TAG_LIST_ACK, (byte) 12);
						return;
					}

					sendFrame(CommandCodes.TAG_LIST_ACK, (byte) 0);
					tag = (tag == null) ? "" : tag;
					if (tag.equals("")) {
						String[] tags = new String[collectedTags.size()];
						for (int i = 0; i < collectedTags.size(); i++) {
							tags[i] = collectedTags.get(i);
						}
						if (!isCancelled) {
							controller.onTagList(tags);
						}
					} else {
						collectedTags.add(tag);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.TAG_LIST_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.TAG_LIST_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_LIST_CANCEL)) {
			String error = TlvParser.find(topNodes, "DF35").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
						controller.onKeyList((String[]) null);
						break;
					case 1:
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_LIST)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String tag = TlvParser.find(topNodes, "DF7F").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
					case 1:
						break;
					default:
						sendFrame(CommandCodes.KEY_LIST_ACK, (byte) 12);
						return;
					}

					sendFrame(CommandCodes.KEY_LIST_ACK, (byte) 0);
					tag = (tag == null) ? "" : tag;
					if (tag.equals("")) {
						String[] tags = new String[collectedTags.size()];
						for (int i = 0; i < collectedTags.size(); i++) {
							tags[i] = collectedTags.get(i);
						}
						if (!isCancelled) {
							controller.onKeyList(tags);
						}
					} else {
						collectedTags.add(tag);
					}
				} catch (Exception e) {
					sendFrame(CommandCodes.KEY_LIST_ACK, (byte) 12);
				}
			} else {
				sendFrame(CommandCodes.KEY_LIST_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.APPLICATION_LIST)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						if (retryCount == 1) {
							// the list arrives in two parts; request the second one
							retryCount = 2;
							applicationList = BytesToText.toDeviceRecords(topNodes);
							String length = "19";
							String data = "DF824A" + BytesToText.toHexByte(length.length() / 2) + length;
							lastCommand = new Packet(CommandCodes.APPLICATION_LIST_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
							link.send(lastCommand);
						} else if (retryCount == 2) {
							retryCount = 0;
							List<DeviceRecord> applicationList2 = BytesToText.toDeviceRecords(topNodes);
							if (applicationList != null) {
								for (int i = 0; i < applicationList2.size(); i++) {
									DeviceRecord record2 = applicationList2.get(i);
									boolean exists = false;
									for (int j = 0; j < applicationList.size(); j++) {
										if (applicationList.get(j).id.equalsIgnoreCase(record2.id)) {
											exists = true;
											break;
										}
									}
									if (!exists) {
										applicationList.add(record2);
									}
								}
								controller.onApplicationList(applicationList);
							} else {
								controller.onApplicationList(applicationList2);
							}
						} else {
							controller.onApplicationList(BytesToText.toDeviceRecords(topNodes));
						}
					} else {
						controller.onApplicationList((List) null);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CURRENT_APPLICATION)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					List<DeviceRecord> currentApplication = BytesToText.toDeviceRecords(topNodes);
					if (isSuccess && currentApplication.size() > 0) {
						controller.onCurrentApplication(currentApplication.get(0));
					} else {
						controller.onCurrentApplication((DeviceRecord) null);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.STRING_DATA)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String astring = TlvParser.find(topNodes, "DF824A").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						controller.onStringData(astring);
					} else {
						controller.onStringData("");
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CONFIG_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String configError = TlvParser.find(topNodes, "DF822D").value;

			if (configError != null) {
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(configError));
				return;
			}

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						controller.onConfigResult(true);
					} else {
						controller.onConfigResult(false);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CONFIG_DATA)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					if (isSuccess) {
						controller.onConfigData(BytesToText.toHashtable(topNodes));
					} else {
						controller.onConfigData((Hashtable) null);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TLV_STRING)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean isSuccess;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						isSuccess = true;
						break;
					case 1:
						isSuccess = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					if (isSuccess) {
						String data = "";
						for (int i = 0; i < topNodes.size(); i++) {
							TreeNode node = topNodes.get(i);
							if (!node.tag.equalsIgnoreCase("DE")) {
								data = data + node.tag + node.length + node.value;
							}
						}
						controller.onTlvString(data);
					} else {
						controller.onTlvString("");
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TSK_RESULT)) {
			if (response.getData().length == 1 && response.getData()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(tskData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.TSK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tsk = new Hashtable<>();
				tsk.put("errorMessage", "Failed to set TSK");
				controller.onKeyResult(false, tsk);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TKEK_RESULT)) {
			if (response.getData().length == 1 && response.getData()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(tkekData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.TKEK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tkek = new Hashtable<>();
				tkek.put("errorMessage", "Failed to set TKEK");
				controller.onKeyResult(false, tkek);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TCMACK_RESULT)) {
			if (response.getData().length == 1 && response.getData()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(tcmackData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.TCMACK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tcmack = new Hashtable<>();
				tcmack.put("errorMessage", "Failed to set TCMACK");
				controller.onKeyResult(false, tcmack);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_BUNDLE_RESULT)) {
			if (response.getData().length == 1 && response.getData()[0] == 0) {
				controller.onKeyResult(true, (Hashtable) null);
			} else {
				Hashtable key = new Hashtable<>();
				key.put("errorMessage", "Failed to set TCMACK");
				controller.onKeyResult(false, key);
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_DATA_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String data_ = TlvParser.find(topNodes, "DF827E").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF827F").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					data_ = (data_ == null) ? "" : data_;
					errorMessage_ = (errorMessage_ == null) ? "" : new String(BytesToText.hexToBytes(errorMessage_));

					Hashtable data = new Hashtable<>();
					if (success) {
						data.put("data", "" + data_);
					} else {
						data.put("errorMessage", errorMessage_);
					}
					controller.onKeyResult(success, data);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CRYPTO_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String data_ = TlvParser.find(topNodes, "DF827E").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF827F").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					data_ = (data_ == null) ? "" : data_;
					errorMessage_ = (errorMessage_ == null) ? "" : new String(BytesToText.hexToBytes(errorMessage_));

					Hashtable data = new Hashtable<>();
					if (success) {
						data.put("data", "" + data_);
					} else {
						data.put("errorMessage", errorMessage_);
					}
					controller.onCryptoResult(success, data);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.KEY_ENABLE_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF827F").value;
			String errorMessage__ = TlvParser.find(topNodes, "DF822D").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					Hashtable data = new Hashtable<>();
					if (!success) {
						if (errorMessage__ != null) {
							data.put("errorMessage", BytesToText.hexToAscii(errorMessage__));
						} else {
							errorMessage_ = (errorMessage_ == null) ? "" : new String(BytesToText.hexToBytes(errorMessage_));
							data.put("errorMessage", errorMessage_);
						}
					}
					controller.onKeyResult(success, data);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.DISABLE_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					controller.onDisableResult(success);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ENABLE_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					Hashtable data = new Hashtable<>();
					controller.onEnableResult(success, data);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ENABLE_DATA_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF827F").value;
			String errorMessage__ = TlvParser.find(topNodes, "DF822D").value;
			String data_ = TlvParser.find(topNodes, "DF827E").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					Hashtable data = new Hashtable<>();
					if (success) {
						data_ = (data_ == null) ? "" : data_;
						data.put("data", data_);
					} else {
						if (errorMessage__ != null) {
							data.put("errorMessage", BytesToText.hexToAscii(errorMessage__));
						} else {
							errorMessage_ = (errorMessage_ == null) ? "" : new String(BytesToText.hexToBytes(errorMessage_));
							data.put("errorMessage", errorMessage_);
						}
					}
					controller.onEnableResult(success, data);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.RESET_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					controller.onResetResult(success);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.VERIFY_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					controller.onVerifyResult(success);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.RESEND_REQUEST)) {
			if (AudioCalibrator.running) {
				AudioCalibrator.finish(false);
			} else {
				if (lastCommand != null && lastCommand.getCommand()[1] % 2 == 0) {
					link.send(lastCommand);
				} else {
					controller.onCommandTimeout();
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.RANDOM_NUMBER)) {
			String tcc = TlvParser.find(topNodes, "CA").value;
			String ktsn = TlvParser.find(topNodes, "DF70").value;

			try {
				Hashtable data = new Hashtable<>();
				data.put("randomNumber", (tcc == null) ? "" : tcc);
				data.put("ksn", (ktsn == null) ? "" : ktsn);
				controller.onRandomNumber(data);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SWITCH_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;

			if (result != null) {
				try {
					boolean success;
					switch (Integer.parseInt(result, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					controller.onSwitchResult(success);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.STATUS_STRING)) {
			String result = TlvParser.find(topNodes, "DF8329").value;

			if (result == null) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}

			controller.onStatusString(result);
		} else if (Arrays.equals(response.getCommand(), CommandCodes.NFC_ERROR)) {
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;
			if (errorMessage_ != null) {
				controller.onError(Device.ErrorCode.INPUT_INVALID, BytesToText.hexToAscii(errorMessage_));
				return;
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.NFC_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.NDEF_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String ndefRecord = TlvParser.find(topNodes, "DF8359").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;

			ndefRecord = (ndefRecord == null) ? "" : ndefRecord;

			try {
				boolean success;
				switch (Integer.parseInt(error, 16)) {
				case 0:
					success = true;
					break;
				case 1:
					success = false;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				if (!success) {
					Hashtable data = new Hashtable<>();
					data.put("errorMessage", BytesToText.hexToAscii(errorMessage_));
					controller.onNdefResult(success, data);
					return;
				}

				Hashtable data = new Hashtable<>();
				data.put("ndefRecord", ndefRecord + "");
				controller.onNdefResult(success, data);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.NFC_STATUS)) {
			sendFrame(CommandCodes.NFC_STATUS_ACK, (byte) 0);

			String nfcStatus = TlvParser.find(topNodes, "DF835A").value;
			String data = TlvParser.find(topNodes, "DF8357").value;
			String cardData = TlvParser.find(topNodes, "DF821D").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;

			nfcStatus = (nfcStatus == null) ? "" : nfcStatus;

			try {
				Device.NfcDetectResult result;
				switch (Integer.parseInt(nfcStatus, 16)) {
				case 0:
					result = Device.NfcDetectResult.WAITING_FOR_CARD;
					break;
				case 1:
					result = Device.NfcDetectResult.CARD_DETECTED;
					break;
				case 2:
					result = Device.NfcDetectResult.WAITING_CARD_REMOVAL;
					break;
				case 3:
					result = Device.NfcDetectResult.CARD_REMOVED;
					break;
				case 4:
					result = Device.NfcDetectResult.TIMEOUT;
					break;
				case 5:
					result = Device.NfcDetectResult.CARD_NOT_SUPPORTED;
					break;
				case 6:
					result = Device.NfcDetectResult.MULTIPLE_CARD_DETECTED;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				Hashtable info = new Hashtable<>();
				if (data != null && !data.equals("")) {
					info.put("nfcTagInfo", data);
				}
				if (cardData != null && !cardData.equals("")) {
					info.put("nfcCardUID", cardData);
				}
				if (errorMessage_ != null && !errorMessage_.equals("")) {
					info.put("errorMessage", BytesToText.hexToAscii(errorMessage_));
				}

				controller.onNfcResult(result, info);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SESSION_KEY)) {
			String info = TlvParser.find(topNodes, "DF826F").value;
			if (info != null) {
				String key2Encrypted = info.substring(0, info.length() - 6);
				String vendorToken = controller.getVendorToken();
				String key2 = VendorCrypto.decrypt(key2Encrypted, VendorCrypto.toKey(vendorToken));
				String vendorToken2 = "<XOR_KEY_PLACEHOLDER>";
				String xor = "<CHECK_DATA_PLACEHOLDER>";
				String newKey2 = BytesToText.xorHex(key2, vendorToken2);
				String newKey2Encrypted = VendorCrypto.encrypt(newKey2, VendorCrypto.toKey(vendorToken));
				String valueDecrypted = VendorCrypto.encrypt(xor, VendorCrypto.toKey(key2));
				String checkValue = valueDecrypted.substring(0, 6);
				String tempKey = info.substring(16, 22);
				if (checkValue.equalsIgnoreCase(tempKey)) {
					controller.setSessionKey(newKey2Encrypted);
					controller.onSessionStarted();
				} else {
					controller.onSessionError(Device.SessionErrorCode.SessionError_InvalidVendorToken, "");
				}
			} else {
				controller.onSessionError(Device.SessionErrorCode.SessionError_FirmwareNotSupported, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TAMPER)) {
			String tamperMode = TlvParser.find(topNodes, "DF8270").value;
			String tamperStatus = TlvParser.find(topNodes, "DF8271").value;
			String tamperTime = TlvParser.find(topNodes, "DF8272").value;
			controller.onError(Device.ErrorCode.TAMPER, "Tamper Mode : " + tamperMode + ", Tamper Status : " + tamperStatus + ", Tamper Time : " + tamperTime);
		} else if (Arrays.equals(response.getCommand(), CommandCodes.DISPLAY_TEXT_REQUEST)) {
			sendFrame(CommandCodes.DISPLAY_TEXT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestDisplayText();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
			sendFrame(CommandCodes.CLEAR_DISPLAY_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestClearDisplay();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TIMEOUT_NOTICE)) {
			sendFrame(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onCommandTimeout();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TIP_REQUEST)) {
			sendFrame(CommandCodes.TIP_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestTip();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.ECHO_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MODE_CHECK)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (!success && errorMessage_ != null) {
						controller.onError(Device.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, BytesToText.hexToAscii(errorMessage_));
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.RECEIPT_REQUEST)) {
			sendFrame(CommandCodes.RECEIPT_REQUEST_ACK, (byte) 0);
			controller.onRequestReceipt();
		} else if (Arrays.equals(response.getCommand(), CommandCodes.REMOVE_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					if (!success && errorMessage_ != null) {
						controller.onRemoveResult(success, BytesToText.hexToAscii(errorMessage_));
					} else {
						controller.onRemoveResult(success, "");
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.VAS_RESULT)) {
			sendFrame(CommandCodes.VAS_RESULT_ACK, (byte) 0);
			String vasOutcome = TlvParser.find(topNodes, "DF8619").value;
			String vasBuyer = TlvParser.find(topNodes, "9F2A").value;
			String vasData = TlvParser.find(topNodes, "9F27").value;
			String vasMerchants = TlvParser.find(topNodes, "DF8611").value;

			vasOutcome = vasOutcome == null ? "" : vasOutcome;
			vasBuyer = vasBuyer == null ? "" : vasBuyer;
			vasData = vasData == null ? "" : vasData;
			vasMerchants = vasMerchants == null ? "" : vasMerchants;

			try {
				Device.VasResult result;
				switch (Integer.parseInt(vasOutcome, 16)) {
				case 0:
					result = Device.VasResult.SUCCESS;
					break;
				case 1:
					result = Device.VasResult.VAS_DATA_NOT_FOUND;
					break;
				case 2:
					result = Device.VasResult.VAS_DATA_NOT_ACTIVATED;
					break;
				case 3:
					result = Device.VasResult.USER_INTERVENTION_REQUIRED;
					break;
				case 4:
					result = Device.VasResult.INCORRECT_COMMAND_DATA;
					break;
				case 5:
					result = Device.VasResult.NON_VAS_CARD_DETECTED;
					break;
				case 6:
					result = Device.VasResult.UNSUPPORTED_APP_VERSION;
					break;
				default:
					controller.onError(Device.ErrorCode.UNKNOWN, "");
					return;
				}

				Hashtable data = new Hashtable<>();
				data.put("mobileToken", vasBuyer);
				data.put("vasData", vasData);
				data.put("merchantID", vasMerchants);
				controller.onVasData(result, data);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.VAS_SELECT_REQUEST)) {
			sendFrame(CommandCodes.VAS_SELECT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestVasSelect();
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TEST_ITEM)) {
			String testItem = TlvParser.find(topNodes, "DF8231").value;
			String testResult = TlvParser.find(topNodes, "DF8232").value;
			String usrCancelValue = TlvParser.find(topNodes, "DF8234").value;

			if (testItem != null) {
				try {
					int testItem_ = Integer.parseInt(testItem, 16);
					Device.TestItem item = Device.TestItem.TEST_UID;
					switch (testItem_) {
					case 0x00:
						item = Device.TestItem.TEST_UID;
						break;
					case 0x01:
						item = Device.TestItem.TEST_BUZZER;
						break;
					case 0x02:
						item = Device.TestItem.TEST_KEYPAD;
						break;
					case 0x03:
						item = Device.TestItem.TEST_LCD;
						break;
					case 0x04:
						item = Device.TestItem.TEST_ICC;
						break;
					case 0x05:
						item = Device.TestItem.TEST_MAGHEAD;
						break;
					case 0x06:
						item = Device.TestItem.TEST_LED;
						break;
					case 0x07:
						item = Device.TestItem.TEST_EXTFLASH;
						break;
					case 0x08:
						item = Device.TestItem.TEST_NFC;
						break;
					case 0x09:
						item = Device.TestItem.TEST_BLUETOOTH;
						break;
					case 0x0A:
						item = Device.TestItem.TEST_TAMPER;
						break;
					case 0x0B:
						item = Device.TestItem.TEST_SAMCARD;
						break;
					case 0x0C:
						item = Device.TestItem.TEST_GPIO;
						break;
					case 0x0D:
						item = Device.TestItem.TEST_NFC_CARRIER;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					if (usrCancelValue == null) {
						testResult = testResult == null ? "" : testResult;
						controller.onTestItemData(item, testResult);
					} else {
						try {
							if (Integer.parseInt(usrCancelValue, 16) == 0x00) {
								controller.onTestCancelled(item, true);
							} else {
								controller.onTestCancelled(item, false);
							}
						} catch (Exception e) {
							controller.onError(Device.ErrorCode.UNKNOWN, "");
						}
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.TEST_RESULT)) {
			String testItem = TlvParser.find(topNodes, "DF8231").value;
			String errorCode = TlvParser.find(topNodes, "DF8233").value;
			String testResult = TlvParser.find(topNodes, "DF8232").value;

			if (testItem != null && errorCode != null) {
				try {
					int testItem_ = Integer.parseInt(testItem, 16);
					Device.TestItem item = Device.TestItem.TEST_UID;
					switch (testItem_) {
					case 0x00:
						item = Device.TestItem.TEST_UID;
						break;
					case 0x01:
						item = Device.TestItem.TEST_BUZZER;
						break;
					case 0x02:
						item = Device.TestItem.TEST_KEYPAD;
						break;
					case 0x03:
						item = Device.TestItem.TEST_LCD;
						break;
					case 0x04:
						item = Device.TestItem.TEST_ICC;
						break;
					case 0x05:
						item = Device.TestItem.TEST_MAGHEAD;
						break;
					case 0x06:
						item = Device.TestItem.TEST_LED;
						break;
					case 0x07:
						item = Device.TestItem.TEST_EXTFLASH;
						break;
					case 0x08:
						item = Device.TestItem.TEST_NFC;
						break;
					case 0x09:
						item = Device.TestItem.TEST_BLUETOOTH;
						break;
					case 0x0A:
						item = Device.TestItem.TEST_TAMPER;
						break;
					case 0x0B:
						item = Device.TestItem.TEST_SAMCARD;
						break;
					case 0x0C:
						item = Device.TestItem.TEST_GPIO;
						break;
					case 0x0D:
						item = Device.TestItem.TEST_NFC_CARRIER;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}
					int error = Integer.parseInt(errorCode, 16);
					Device.TestResult testResult_ = Device.TestResult.SUCCESS;
					switch (error) {
					case 0:
						testResult_ = Device.TestResult.SUCCESS;
						break;
					case 1:
						testResult_ = Device.TestResult.FAIL;
						break;
					case 2:
						testResult_ = Device.TestResult.CANCEL;
						break;
					case 3:
						testResult_ = Device.TestResult.TIMEOUT;
						break;
					case 4:
						testResult_ = Device.TestResult.NOT_DEFINE;
						break;
					case 5:
						testResult_ = Device.TestResult.INVESTIGATE;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					sendFrame(CommandCodes.TEST_RESULT_ACK, (byte) 0);
					testResult = testResult == null ? "" : testResult;
					if (!isCancelled) {
						controller.onTestResult(item, testResult_, testResult);
					}
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.MODE_CHANGE)) {
			String mode = TlvParser.find(topNodes, "DF73").value;
			if (mode == null) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
				return;
			}

			try {
				int mode_ = Integer.parseInt(mode, 16);
				controller.onModeChanged(mode_);
			} catch (Exception e) {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getCommand(), CommandCodes.SHUTDOWN_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;

			if (error != null) {
				try {
					boolean success;
					switch (Integer.parseInt(error, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						controller.onError(Device.ErrorCode.UNKNOWN, "");
						return;
					}

					controller.onShutdownResult(success);
				} catch (Exception e) {
					controller.onError(Device.ErrorCode.UNKNOWN, "");
				}
			} else {
				controller.onError(Device.ErrorCode.UNKNOWN, "");
			}
		} else {
			controller.onError(Device.ErrorCode.UNKNOWN, "API receive unknown command, maybe API is too old to support new firmware command, please try to update API");
		}

	}
}
