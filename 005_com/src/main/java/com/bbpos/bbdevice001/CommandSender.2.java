package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.PaymentEventHandler.CardCheckResult;
import com.bbpos.bbdevice001.PaymentEventHandler.CardEntryMode;
import com.bbpos.bbdevice001.PaymentEventHandler.DisplayMessage;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;
import com.bbpos.bbdevice001.PaymentEventHandler.NetworkType;
import com.bbpos.bbdevice001.PaymentEventHandler.NfcCardStatus;
import com.bbpos.bbdevice001.PaymentEventHandler.PhoneEntryResult;
import com.bbpos.bbdevice001.PaymentEventHandler.PinEntryResult;
import com.bbpos.bbdevice001.PaymentEventHandler.PinSource;
import com.bbpos.bbdevice001.PaymentEventHandler.PrintOutcome;
import com.bbpos.bbdevice001.PaymentEventHandler.SessionStatus;
import com.bbpos.bbdevice001.PaymentEventHandler.TerminalSettingResult;
import com.bbpos.bbdevice001.PaymentEventHandler.TestItem;
import com.bbpos.bbdevice001.PaymentEventHandler.TestResult;
import com.bbpos.bbdevice001.PaymentEventHandler.TransactionOutcome;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {

	static PaymentEventHandler callback;
	static CommLink commLink;
	protected static String cachedDataA = "";
	private static String pendingData2 = "";
	private static String cachedName = "";
	static Command currentCommand;
	static int retryCount;
	protected static boolean isFirmwareUpdate = false;
	protected static boolean busy = false;
	private static boolean abortFlag = false;
	private static String deferredAmount = "";
	private static boolean amountDeferred = false;
	private static boolean ackReceived = false;
	private static int[] keys;
	private static String[] tagNames;
	private static int count;
	private static Hashtable<Integer, String> responses;
	private static Object tskData;
	private static Object tkekData;
	private static Object tcmackData;
	private static List<String> fileNameList = new ArrayList<>();
	private static List<String> folderNameList = new ArrayList<>();

	protected int interfaceType = 0;

	protected List<DataItem> listeners = null;

	private void dispatchCommand(Command command, boolean tlvUpdateFlag) {
		List<TlvEntry> list;
		if ((list = TlvList.parse(ByteUtil.toHex(command.getData()))) == null && !Arrays.equals(command.getCode(), CommandCodes.TSK_READY) && !Arrays.equals(command.getCode(), CommandCodes.TKEK_READY) && !Arrays.equals(command.getCode(), CommandCodes.TCMACK_READY) && !Arrays.equals(command.getCode(), CommandCodes.TCMACK_RESULT)) {
			receiveByte((byte) 12);
			return;
		}

		String value;
		if ((value = TlvList.find(list, "DF822D").value) != null && !Arrays.equals(command.getCode(), CommandCodes.NFC_READ_RESULT) && !Arrays.equals(command.getCode(), CommandCodes.NFC_STATUS)) {
			if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_TERMINAL_TIME)) {
				this.sendMessage(CommandCodes.REQUEST_TERMINAL_TIME_ACK, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_DISPLAY)) {
				this.sendMessage(CommandCodes.REQUEST_DISPLAY, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_SELECTION)) {
				this.sendMessage(CommandCodes.REQUEST_SELECTION, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.CHECK_CARD_RESULT)) {
				this.sendMessage(CommandCodes.CHECK_CARD_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_RESULT)) {
				this.sendMessage(CommandCodes.PIN_ENTRY_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_PRINT_DATA)) {
				this.sendMessage(CommandCodes.REQUEST_PRINT_DATA, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.PRINTER_STATE)) {
				this.sendMessage(CommandCodes.PRINTER_STATE, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.PRINT_RESULT)) {
				this.sendMessage(CommandCodes.PRINT_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_FINAL_CONFIRM)) {
				this.sendMessage(CommandCodes.REQUEST_FINAL_CONFIRM, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.ENCRYPT_DATA_RESULT)) {
				this.sendMessage(CommandCodes.ENCRYPT_DATA_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.AMOUNT_RESULT)) {
				this.sendMessage(CommandCodes.AMOUNT_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.AMOUNT_CONFIRM)) {
				this.sendMessage(CommandCodes.AMOUNT_CONFIRM, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.SELECT_APPLICATION_REQUEST)) {
				this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_REQUEST)) {
				this.sendMessage(CommandCodes.PIN_ENTRY_REQUEST, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.TRANSACTION_RESULT)) {
				this.sendMessage(CommandCodes.TRANSACTION_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_CLEAR_DISPLAY)) {
				this.sendMessage(CommandCodes.REQUEST_CLEAR_DISPLAY, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.EMV_CARD_DATA)) {
				this.sendMessage(CommandCodes.EMV_CARD_DATA, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.RAW_DATA)) {
				this.sendMessage(CommandCodes.RAW_DATA, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.PHONE_ENTRY_RESULT)) {
				this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.WAITING_FOR_CARD)) {
				this.sendMessage(CommandCodes.WAITING_FOR_CARD, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_SET_AMOUNT)) {
				this.sendMessage(CommandCodes.REQUEST_SET_AMOUNT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.ONLINE_PROCESS_REQUEST)) {
				this.sendMessage(CommandCodes.ONLINE_PROCESS_REQUEST, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.READ_DATA_RESULT)) {
				this.sendMessage(CommandCodes.READ_DATA_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.FILE_LIST_RESULT)) {
				this.sendMessage(CommandCodes.FILE_LIST_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.FOLDER_LIST_RESULT)) {
				this.sendMessage(CommandCodes.FOLDER_LIST_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.SECURE_PIN_RESULT)) {
				this.sendMessage(CommandCodes.SECURE_PIN_RESULT, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_ADVICE)) {
				this.sendMessage(CommandCodes.REQUEST_ADVICE, (byte) 0);
			} else if (Arrays.equals(command.getCode(), CommandCodes.DISPLAY_RESULT)) {
				this.sendMessage(CommandCodes.DISPLAY_RESULT, (byte) 0);
			}

			callback.onError(ErrorCode.INPUT_INVALID, ByteUtil.describeError(value));
			return;
		}

		if (Arrays.equals(command.getCode(), CommandCodes.DEVICE_INFO)) {
			String productId = TlvList.find(list, "D3").value;
			String formatIdData = TlvList.find(list, "D4").value;
			String vendorId = TlvList.find(list, "DF25").value;
			String df3aValue = TlvList.find(list, "DF3A").value;
			String cdValue = TlvList.find(list, "CD").value;
			String hardwareVersionData = TlvList.find(list, "DF12").value;
			String d5Value = TlvList.find(list, "D5").value;
			String bootloaderVersionData = TlvList.find(list, "D6").value;
			String firmwareVersionData = TlvList.find(list, "D7").value;
			String uidData = TlvList.find(list, "D8").value;
			String batteryData = TlvList.find(list, "D9").value;
			String batteryLevelData = TlvList.find(list, "DF8239").value;
			String chargingData = TlvList.find(list, "DA").value;
			String usbData = TlvList.find(list, "DB").value;
			String pinKsnData = TlvList.find(list, "DF05").value;
			String emvKsnData = TlvList.find(list, "DF06").value;
			String trackKsnData = TlvList.find(list, "DF07").value;
			String macKsnData = TlvList.find(list, "DF08").value;
			String csnData = TlvList.find(list, "DF31").value;
			String coprocessorBootloaderData = TlvList.find(list, "DF0F").value;
			String coprocessorVersionData = TlvList.find(list, "DF10").value;
			String df11Value = TlvList.find(list, "DF11").value;
			String nfcSupportData = TlvList.find(list, "DF3F").value;
			String trackSupportData = TlvList.find(list, "DF40").value;
			String terminalSettingData = TlvList.find(list, "DF5E").value;
			String deviceSettingData = TlvList.find(list, "DF5D").value;
			String serialNumberData = TlvList.find(list, "DF826E").value;
			String modelNameData = TlvList.find(list, "DF8328").value;
			String batteryPercentageData = TlvList.find(list, "DF8237").value;
			String nfcKsnData = TlvList.find(list, "DF8349").value;
			String messageKsnData = TlvList.find(list, "DF834A").value;
			String bIdData = TlvList.find(list, "DF834F").value;
			String publicKeyVersionData = TlvList.find(list, "DF8363").value;
			String caKeyVersionData = TlvList.find(list, "DF5F").value;
			boolean hasD3 = productId != null;
			boolean hasD4 = formatIdData != null;
			boolean hasDF25 = vendorId != null;
			boolean hasDF12 = hardwareVersionData != null;
			boolean hasD6 = bootloaderVersionData != null;
			boolean hasD7 = firmwareVersionData != null;
			boolean hasD8 = uidData != null;
			boolean hasD9 = batteryData != null;
			boolean hasDF8239 = batteryLevelData != null;
			boolean hasDA = chargingData != null;
			boolean hasDB = usbData != null;
			boolean hasDF05 = pinKsnData != null;
			boolean hasDF06 = emvKsnData != null;
			boolean hasDF07 = trackKsnData != null;
			boolean hasDF08 = macKsnData != null;
			boolean hasDF31 = csnData != null;
			boolean hasDF0F = coprocessorBootloaderData != null;
			boolean hasDF10 = coprocessorVersionData != null;
			boolean hasDF3F = nfcSupportData != null;
			boolean hasDF40 = trackSupportData != null;
			boolean hasDF5E = terminalSettingData != null;
			boolean hasDF5D = deviceSettingData != null;
			boolean hasDF826E = serialNumberData != null;
			boolean hasDF8328 = modelNameData != null;
			boolean hasDF8237 = batteryPercentageData != null;
			boolean hasDF8349 = nfcKsnData != null;
			boolean hasDF834A = messageKsnData != null;
			boolean hasDF834F = bIdData != null;
			boolean hasDF8363 = publicKeyVersionData != null;
			boolean hasDF5F = caKeyVersionData != null;
			String productIdText = productId == null ? "" : productId;
			String formatId = formatIdData == null ? "" : new String(ByteUtil.fromHex(formatIdData));
			String vendorIdText = vendorId == null ? "" : vendorId;
			String track1Supported = trackSupportData == null ? "" : (new StringBuilder(String.valueOf(trackSupportData.substring(0, 2).equals("01")))).toString();
			String track2Supported = trackSupportData == null ? "" : (new StringBuilder(String.valueOf(trackSupportData.substring(2, 4).equals("01")))).toString();
			String track3Supported = trackSupportData == null ? "" : (new StringBuilder(String.valueOf(trackSupportData.substring(4, 6).equals("01")))).toString();
			String nfcSupported = nfcSupportData == null ? "" : (new StringBuilder(String.valueOf(nfcSupportData.substring(0, 2).equals("01")))).toString();
			String batteryPercentage = "";
			String bootloaderVersion = bootloaderVersionData == null ? "" : new String(ByteUtil.fromHex(bootloaderVersionData));
			String firmwareVersion = firmwareVersionData == null ? "" : new String(ByteUtil.fromHex(firmwareVersionData));
			String usbConnected = usbData == null ? "" : (new StringBuilder(String.valueOf(usbData.substring(0, 2).equals("01")))).toString();
			String charging = chargingData == null ? "" : (new StringBuilder(String.valueOf(chargingData.substring(0, 2).equals("01")))).toString();
			String batteryLevel = batteryLevelData == null ? "" : new String(ByteUtil.fromHex(batteryLevelData));
			if (batteryLevel.equals("")) {
				// Converts the raw ADC reading into volts
				batteryLevel = batteryData == null ? "" : (new StringBuilder(String.valueOf(Math.round(Integer.parseInt(batteryData, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0))).toString();
			}

			String hardwareVersion = hardwareVersionData == null ? "" : new String(ByteUtil.fromHex(hardwareVersionData));
			String pinKsn = pinKsnData == null ? "" : pinKsnData;
			String trackKsn = trackKsnData == null ? "" : trackKsnData;
			String emvKsn = emvKsnData == null ? "" : emvKsnData;
			String csn = csnData == null ? "" : csnData;
			String uid = uidData == null ? "" : uidData;
			String terminalSettingVersion = terminalSettingData == null ? "" : new String(ByteUtil.fromHex(terminalSettingData));
			String deviceSettingVersion = deviceSettingData == null ? "" : new String(ByteUtil.fromHex(deviceSettingData));
			String coprocessorVersion = coprocessorVersionData == null ? "" : new String(ByteUtil.fromHex(coprocessorVersionData));
			String coprocessorBootloaderVersion = coprocessorBootloaderData == null ? "" : new String(ByteUtil.fromHex(coprocessorBootloaderData));
			String serialNumber = serialNumberData == null ? "" : new String(ByteUtil.hexToAscii(serialNumberData));
			serialNumber = serialNumber.replaceAll("\\u0000", "");
			String modelName = modelNameData == null ? "" : new String(ByteUtil.hexToAscii(modelNameData));
			String batteryPercentageText = batteryPercentageData == null ? "" : new String(ByteUtil.hexToAscii(batteryPercentageData));
			String macKsn = macKsnData == null ? "" : macKsnData;
			String nfcKsn = nfcKsnData == null ? "" : nfcKsnData;
			String messageKsn = messageKsnData == null ? "" : messageKsnData;
			String bId = bIdData == null ? "" : new String(ByteUtil.hexToAscii(bIdData));
			String publicKeyVersion = publicKeyVersionData == null ? "" : new String(ByteUtil.hexToAscii(publicKeyVersionData));
			String caKeyVersion = caKeyVersionData == null ? "" : new String(ByteUtil.hexToAscii(caKeyVersionData));
			if (!batteryPercentageText.equalsIgnoreCase("")) {
				batteryPercentage = batteryPercentageText;
			} else if (!batteryLevel.equals("")) {
				// The percentage is the index of the highest voltage step below the measured level
				double voltage = Double.parseDouble(batteryLevel);
				int level = 0;
				for (int index = 0; index < voltageTable.length && voltage > voltageTable[index]; ++index) {
					level = index;
				}

				batteryPercentage = String.valueOf(level);
			}

			Hashtable deviceInfo = new Hashtable<>();
			if (hasD3) {
				deviceInfo.put("productID", productIdText);
				deviceInfo.put("productId", productIdText);
			}

			if (hasD4) {
				deviceInfo.put("formatID", formatId);
			}

			if (hasDF25) {
				deviceInfo.put("vendorID", vendorIdText);
			}

			if (hasDF40) {
				deviceInfo.put("isSupportedTrack1", track1Supported);
				deviceInfo.put("isSupportedTrack2", track2Supported);
				deviceInfo.put("isSupportedTrack3", track3Supported);
			}

			if (hasDF3F) {
				deviceInfo.put("isSupportedNfc", nfcSupported);
			}

			if (hasD9 || hasDF8239 || hasDF8237) {
				deviceInfo.put("batteryPercentage", batteryPercentage);
			}

			if (hasD6) {
				deviceInfo.put("bootloaderVersion", bootloaderVersion);
			}

			if (hasD7) {
				deviceInfo.put("firmwareVersion", firmwareVersion);
			}

			if (hasDB) {
				deviceInfo.put("isUsbConnected", usbConnected);
			}

			if (hasDA) {
				deviceInfo.put("isCharging", charging);
			}

			if (hasD9 || hasDF8239) {
				deviceInfo.put("batteryLevel", batteryLevel);
			}

			if (hasDF12) {
				deviceInfo.put("hardwareVersion", hardwareVersion);
			}

			if (hasDF05) {
				deviceInfo.put("pinKsn", pinKsn);
			}

			if (hasDF07) {
				deviceInfo.put("trackKsn", trackKsn);
			}

			if (hasDF06) {
				deviceInfo.put("emvKsn", emvKsn);
			}

			if (hasDF31) {
				deviceInfo.put("csn", csn);
			}

			if (hasD8) {
				deviceInfo.put("uid", uid);
			}

			if (hasDF5E) {
				deviceInfo.put("terminalSettingVersion", terminalSettingVersion);
			}

			if (hasDF5D) {
				deviceInfo.put("deviceSettingVersion", deviceSettingVersion);
			}

			if (hasDF10) {
				deviceInfo.put("coprocessorVersion", coprocessorVersion);
			}

			if (hasDF0F) {
				deviceInfo.put("coprocessorBootloaderVersion", coprocessorBootloaderVersion);
			}

			if (hasDF826E) {
				deviceInfo.put("serialNumber", serialNumber);
			}

			if (hasDF8328) {
				deviceInfo.put("modelName", modelName);
			}

			if (hasDF08) {
				deviceInfo.put("macKsn", macKsn);
			}

			if (hasDF8349) {
				deviceInfo.put("nfcKsn", nfcKsn);
			}

			if (hasDF834A) {
				deviceInfo.put("messageKsn", messageKsn);
			}

			if (hasDF834F) {
				deviceInfo.put("bID", bId);
			}

			if (hasDF8363) {
				deviceInfo.put("publicKeyVersion", publicKeyVersion);
			}

			if (hasDF5F) {
				deviceInfo.put("caKeyVersion", caKeyVersion);
			}

			if (isFirmwareUpdate) {
				callback.onFirmwareUpdateCheck(true);
			} else if (busy) {
				try {
					deviceInfo.put("isNewProtocol", "true");
					BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfo);
				} catch (Throwable ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onReturnDeviceInfo(deviceInfo);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_TERMINAL_TIME)) {
			this.sendMessage(CommandCodes.REQUEST_TERMINAL_TIME_ACK, (byte) 0);
			if (!tlvUpdateFlag) {
				callback.onRequestTerminalTime();
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_DISPLAY)) {
			try {
				DisplayMessage message;
				switch (Integer.parseInt(TlvList.find(list, "DF0D").value, 16)) {
					case 1:
						message = DisplayMessage.AMOUNT;
						break;
					case 2:
						message = DisplayMessage.AMOUNT_OK_OR_NOT;
						break;
					case 3:
						message = DisplayMessage.APPROVED;
						break;
					case 4:
						message = DisplayMessage.CALL_YOUR_BANK;
						break;
					case 5:
						message = DisplayMessage.CANCEL_OR_ENTER;
						break;
					case 6:
						message = DisplayMessage.CARD_ERROR;
						break;
					case 7:
						message = DisplayMessage.DECLINED;
						break;
					case 8:
						this.sendMessage(CommandCodes.REQUEST_DISPLAY_ACK, (byte) 0);
						return;
					case 9:
						if (cachedDataA.equals("010000")) {
							this.sendMessage(CommandCodes.REQUEST_DISPLAY_ACK, (byte) 0);
							return;
						}

						message = DisplayMessage.ENTER_PIN;
						break;
					case 10:
						message = DisplayMessage.INCORRECT_PIN;
						break;
					case 11:
						message = DisplayMessage.INSERT_CARD;
						break;
					case 12:
						message = DisplayMessage.NOT_ACCEPTED;
						break;
					case 13:
						message = DisplayMessage.PIN_OK;
						break;
					case 14:
						message = DisplayMessage.PLEASE_WAIT;
						break;
					case 15:
						message = DisplayMessage.PROCESSING_ERROR;
						break;
					case 16:
						message = DisplayMessage.REMOVE_CARD;
						break;
					case 17:
						message = DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
						break;
					case 18:
						message = DisplayMessage.USE_MAG_STRIPE;
						break;
					case 19:
						message = DisplayMessage.TRY_AGAIN;
						break;
					case 20:
						message = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
						break;
					case 21:
						message = DisplayMessage.TRANSACTION_TERMINATED;
						break;
					case 22:
						message = DisplayMessage.TRY_ANOTHER_INTERFACE;
						break;
					case 23:
						message = DisplayMessage.ONLINE_REQUIRED;
						break;
					case 24:
						message = DisplayMessage.PROCESSING;
						break;
					case 25:
						message = DisplayMessage.WELCOME;
						break;
					case 26:
						message = DisplayMessage.MULTIPLE_CARDS_DETECTED;
						break;
					case 27:
						message = DisplayMessage.CAPK_LOADING_FAILED;
						break;
					case 31:
						message = DisplayMessage.LAST_PIN_TRY;
						break;
					case 32:
						message = DisplayMessage.INSERT_OR_TAP_CARD;
						break;
					case 33:
						message = DisplayMessage.SELECT_ACCOUNT;
						break;
					case 34:
						message = DisplayMessage.APPROVED_PLEASE_SIGN;
						break;
					case 35:
						message = DisplayMessage.TAP_CARD_AGAIN;
						break;
					case 36:
						message = DisplayMessage.REMOVE_CARD;
						break;
					case 37:
						message = DisplayMessage.AUTHORISING;
						break;
					case 38:
						message = DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
						break;
					case 39:
						message = DisplayMessage.INSERT_OR_SWIPE_CARD;
						break;
					case 40:
						message = DisplayMessage.MULTIPLE_CARDS_DETECTED;
						break;
					case 43:
						message = DisplayMessage.TIMEOUT;
						break;
					case 44:
						message = DisplayMessage.APPLICATION_EXPIRED;
						break;
					case 45:
						message = DisplayMessage.FINAL_CONFIRM;
						break;
					case 46:
						message = DisplayMessage.SHOW_THANK_YOU;
						break;
					case 47:
						message = DisplayMessage.REMOVE_CARD;
						break;
					case 48:
						message = DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
						break;
					default:
						this.sendMessage(CommandCodes.REQUEST_DISPLAY_ACK, (byte) 12);
						return;
				}

				this.sendMessage(CommandCodes.REQUEST_DISPLAY_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onRequestDisplayMessage(message);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.REQUEST_DISPLAY_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_SELECTION)) {
			try {
				int selection = Integer.parseInt(TlvList.find(list, "DF8226").value, 16);
				this.sendMessage(CommandCodes.REQUEST_SELECTION_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onRequestSelection(selection);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.REQUEST_SELECTION_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.CHECK_CARD_EVENT)) {
			String cancelStatus = TlvList.find(list, "DF35").value;
			String cardModeData = TlvList.find(list, "DF0E").value;
			if (cancelStatus != null) {
				try {
					boolean cancelled;
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							cancelled = true;
							break;
						case 1:
							cancelled = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnCancelCheckCardResult(cancelled);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (cardModeData != null) {
				try {
					CardEntryMode cardMode;
					switch (Integer.parseInt(cardModeData, 16)) {
						case 1:
							cardMode = CardEntryMode.SWIPE;
							break;
						case 2:
							cardMode = CardEntryMode.INSERT;
							break;
						case 3:
							cardMode = CardEntryMode.SWIPE_OR_INSERT;
							break;
						case 4:
							cardMode = CardEntryMode.TAP;
							break;
						case 5:
							cardMode = CardEntryMode.SWIPE_OR_TAP;
							break;
						case 6:
							cardMode = CardEntryMode.INSERT_OR_TAP;
							break;
						case 7:
							cardMode = CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onWaitingForCard(cardMode);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.CHECK_CARD_RESULT)) {
			String cancelStatus = TlvList.find(list, "DF35").value;
			String statusData = TlvList.find(list, "DE").value;
			String checkResultData = TlvList.find(list, "DF50").value;
			String cdValue = TlvList.find(list, "CD").value;
			String maskedPanData = TlvList.find(list, "C4").value;
			String panData = TlvList.find(list, "DF03").value;
			String cardholderNameData = TlvList.find(list, "5F20").value;
			String serviceCode = TlvList.find(list, "5F30").value;
			String expiryDate = TlvList.find(list, "5F24").value;
			String encTrack1 = TlvList.find(list, "D0").value;
			String encTrack2 = TlvList.find(list, "D1").value;
			String encTrack3 = TlvList.find(list, "D2").value;
			String firstSubsidiaryData = TlvList.find(list, "DF00").value;
			String secondSubsidiaryData = TlvList.find(list, "DF01").value;
			String randomNumber = TlvList.find(list, "CA").value;
			String trackData = TlvList.find(list, "DF41").value;
			String ksn = TlvList.find(list, "DF07").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			String nfcCardUid = TlvList.find(list, "DF821D").value;
			String extraData = TlvList.find(list, "DF8315").value;
			String pinResultData = TlvList.find(list, "DF51").value;
			String mac = TlvList.find(list, "DF0B").value;
			String panTagData = TlvList.find(list, "5A").value;
			String track1Length = TlvList.find(list, "DF8279").value;
			String track2Length = TlvList.find(list, "DF827A").value;
			String track3Length = TlvList.find(list, "DF827B").value;
			String encTracks = TlvList.find(list, "DF8257").value;
			String cardMac = TlvList.find(list, "DF11").value;
			String macDol = TlvList.find(list, "DF12").value;
			String tlvTemplate = TlvList.find(list, "E1").value;
			String serialNumberData = TlvList.find(list, "DF826E").value;
			String bIdData = TlvList.find(list, "DF834F").value;
			String serialNumber = serialNumberData == null ? "" : new String(ByteUtil.hexToAscii(serialNumberData));
			serialNumber = serialNumber.replaceAll("\\u0000", "");
			String bId = bIdData == null ? "" : new String(ByteUtil.hexToAscii(bIdData));
			if (pinResultData != null) {
				PinEntryResult pinEntryResult;
				switch (Integer.parseInt(pinResultData, 16)) {
					case 0:
						pinEntryResult = PinEntryResult.ENTERED;
						break;
					case 1:
						pinEntryResult = PinEntryResult.CANCEL;
						break;
					case 2:
						pinEntryResult = PinEntryResult.TIMEOUT;
						break;
					case 3:
						pinEntryResult = PinEntryResult.KEY_ERROR;
						break;
					case 4:
						pinEntryResult = PinEntryResult.BYPASS;
						break;
					case 5:
						pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
						break;
					case 6:
						pinEntryResult = PinEntryResult.INCORRECT_PIN;
						break;
					case 7:
						this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
						callback.onError(ErrorCode.INPUT_INVALID, "");
						return;
					default:
						this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
						callback.onError(ErrorCode.UNKNOWN, "Unknown PinEntryResult");
						return;
				}

				if (!tlvUpdateFlag) {
					callback.onReturnPinEntryResult(pinEntryResult, new Hashtable<String, String>());
				}
			}

			if (cancelStatus != null) {
				try {
					boolean cancelled;
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							cancelled = true;
							break;
						case 1:
							cancelled = false;
							break;
						default:
							this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
							return;
					}

					this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0, ByteUtil.fromHex("DE0100"));
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnCancelCheckCardResult(cancelled);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
				}
				return;
			}

			if (checkResultData != null) {
				try {
					int resultCode = Integer.parseInt(checkResultData, 16);
					Hashtable cardData = null;
					CardCheckResult cardResult;
					switch (resultCode) {
						case 0:
							cardResult = CardCheckResult.NO_CARD;
							break;
						case 1:
							cardResult = CardCheckResult.ICC;
							break;
						case 2: {
							cardResult = CardCheckResult.MCR;
							if (trackData != null) {
								ResponseDecoder decoder;
								if ((decoder = new ResponseDecoder(ByteUtil.fromHex(trackData))).crcError) {
									this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
									callback.onError(ErrorCode.CRC_ERROR, "");
									return;
								}

								if (((String) (cardData = decoder.decode()).get("formatID")).equals("61")) {
									if (panData == null || serviceCode == null) {
										this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
										return;
									}

									cardData.put("maskedPAN", new String(ByteUtil.fromHex(panData)));
									cardData.put("serviceCode", serviceCode.substring(0, 3));
								}
							}

							if (cardData == null) {
								cardData = new Hashtable<>();
							}

							String formatId = "";
							if (cardData.containsKey("formatID")) {
								formatId = (String) cardData.get("formatID");
							}

							cardData.put("formatID", formatId);
							if (mac != null) {
								cardData.put("mac", mac);
							} else if (!cardData.containsKey("mac")) {
								cardData.put("mac", "");
							}

							if (cardMac != null) {
								cardData.put("mac", cardMac);
							} else if (!cardData.containsKey("mac")) {
								cardData.put("mac", "");
							}

							if (maskedPanData != null) {
								cardData.put("maskedPAN", ByteUtil.hexToAscii(maskedPanData));
							} else if (!cardData.containsKey("maskedPAN")) {
								cardData.put("maskedPAN", "");
							}

							if (panTagData != null) {
								cardData.put("PAN", ByteUtil.hexToAscii(panTagData));
							} else if (!cardData.containsKey("PAN")) {
								cardData.put("PAN", "");
							}

							if (panData != null) {
								if (formatId.equals("61")) {
									cardData.put("maskedPAN", ByteUtil.hexToAscii(panData));
								} else {
									cardData.put("PAN", ByteUtil.hexToAscii(panData));
								}
							} else if (!cardData.containsKey("PAN")) {
								cardData.put("PAN", "");
							}

							if (cardholderNameData != null) {
								cardData.put("cardholderName", ByteUtil.hexToAscii(cardholderNameData));
							} else if (!cardData.containsKey("cardholderName")) {
								cardData.put("cardholderName", "");
							}

							if (serviceCode != null) {
								if (serviceCode.length() >= 4) {
									serviceCode = serviceCode.substring(0, 3);
								}

								cardData.put("serviceCode", serviceCode);
							} else if (!cardData.containsKey("serviceCode")) {
								cardData.put("serviceCode", "");
							}

							if (expiryDate != null) {
								cardData.put("expiryDate", expiryDate);
							} else if (!cardData.containsKey("expiryDate")) {
								cardData.put("expiryDate", "");
							}

							if (ksn != null) {
								cardData.put("ksn", ksn);
							} else if (!cardData.containsKey("ksn")) {
								cardData.put("ksn", "");
							}

							if (encTrack1 != null) {
								cardData.put("encTrack1", encTrack1);
							} else if (!cardData.containsKey("encTrack1")) {
								cardData.put("encTrack1", "");
							}

							if (encTrack2 != null) {
								cardData.put("encTrack2", encTrack2);
							} else if (!cardData.containsKey("encTrack2")) {
								cardData.put("encTrack2", "");
							}

							if (encTrack3 != null) {
								cardData.put("encTrack3", encTrack3);
							} else if (!cardData.containsKey("encTrack3")) {
								cardData.put("encTrack3", "");
							}

							if (track1Length != null) {
								cardData.put("track1Length", (new StringBuilder(String.valueOf(Integer.parseInt(track1Length, 16)))).toString());
							} else if (!cardData.containsKey("track1Length")) {
								cardData.put("track1Length", "");
							}

							if (track2Length != null) {
								cardData.put("track2Length", (new StringBuilder(String.valueOf(Integer.parseInt(track2Length, 16)))).toString());
							} else if (!cardData.containsKey("track2Length")) {
								cardData.put("track2Length", "");
							}

							if (track3Length != null) {
								cardData.put("track3Length", (new StringBuilder(String.valueOf(Integer.parseInt(track3Length, 16)))).toString());
							} else if (!cardData.containsKey("track3Length")) {
								cardData.put("track3Length", "");
							}

							if (encTracks != null) {
								cardData.put("encTracks", encTracks);
							} else if (!cardData.containsKey("encTracks")) {
								cardData.put("encTracks", "");
							}

							if (firstSubsidiaryData != null) {
								cardData.put("firstSubsidiaryAccountNumber", ByteUtil.hexToAscii(firstSubsidiaryData));
							} else if (!cardData.containsKey("firstSubsidiaryAccountNumber")) {
								cardData.put("firstSubsidiaryAccountNumber", "");
							}

							if (secondSubsidiaryData != null) {
								cardData.put("secondSubsidiaryAccountNumber", ByteUtil.hexToAscii(secondSubsidiaryData));
							} else if (!cardData.containsKey("secondSubsidiaryAccountNumber")) {
								cardData.put("secondSubsidiaryAccountNumber", "");
							}

							if (randomNumber != null) {
								cardData.put("randomNumber", randomNumber);
							} else if (!cardData.containsKey("randomNumber")) {
								cardData.put("randomNumber", "");
							}

							if (macDol != null) {
								cardData.put("cardDataMacAlgorithmIdAndMacDOL", macDol);
							} else if (!cardData.containsKey("cardDataMacAlgorithmIdAndMacDOL")) {
								cardData.put("cardDataMacAlgorithmIdAndMacDOL", "");
							}

							if (cdValue != null) {
								// Bit 3 of the second byte tells whether the tracks are BCD encoded
								if ((ByteUtil.fromHex(cdValue)[1] >> 3 & 1) == 1) {
									cardData.put("trackEncoding", "BCD");
								} else {
									cardData.put("trackEncoding", "ASCII");
								}
							} else if (!cardData.containsKey("trackEncoding")) {
								cardData.put("trackEncoding", "");
							}

							if (!cardData.containsKey("partialTrack")) {
								cardData.put("partialTrack", "");
							}

							if (!cardData.containsKey("track1Status")) {
								cardData.put("track1Status", "");
							}

							if (!cardData.containsKey("track2Status")) {
								cardData.put("track2Status", "");
							}

							if (!cardData.containsKey("track3Status")) {
								cardData.put("track3Status", "");
							}

							if (!cardData.containsKey("productType")) {
								cardData.put("productType", "");
							}

							if (!cardData.containsKey("finalMessage")) {
								cardData.put("finalMessage", "");
							}

							if (!cardData.containsKey("encWorkingKey")) {
								cardData.put("encWorkingKey", "");
							}

							if (formatId.equals("46") || formatId.equals("55") || formatId.equals("60") || formatId.equals("64") || formatId.equals("65")) {
								if (((String) cardData.get("track1Length")).equals("0")) {
									cardData.put("encTrack1", "");
								}

								if (((String) cardData.get("track2Length")).equals("0")) {
									cardData.put("encTrack2", "");
								}

								if (((String) cardData.get("track3Length")).equals("0")) {
									cardData.put("encTrack3", "");
								}

								if (((String) cardData.get("expiryDate")).equals("0000")) {
									cardData.put("expiryDate", "");
								}

								if (((String) cardData.get("serviceCode")).equals("000")) {
									cardData.put("serviceCode", "");
								}

								if (cardData.containsKey("PANLength") && Integer.parseInt((String) cardData.get("PANLength")) == 0) {
									cardData.put("PAN", "");
									cardData.put("maskedPAN", "");
								}
							}
							break;
						}
						case 3:
							cardResult = CardCheckResult.TAP_CARD_DETECTED;
							if (nfcCardUid != null && !nfcCardUid.equalsIgnoreCase("")) {
								(cardData = new Hashtable<>()).put("nfcCardUid", nfcCardUid);
							}
							break;
						case 249:
							cardResult = CardCheckResult.KEY_ERROR;
							break;
						case 250: {
							String message = ByteUtil.describeError(errorCode);
							this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
							callback.onError(ErrorCode.INPUT_INVALID, message);
							return;
						}
						case 252:
							cardResult = CardCheckResult.MAG_HEAD_FAIL;
							break;
						case 254:
							cardResult = CardCheckResult.BAD_SWIPE;
							break;
						case 255:
							cardResult = CardCheckResult.NOT_ICC;
							break;
						default:
							this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
							return;
					}

					this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 0);
					if (abortFlag) {
						abortFlag = false;
						String cardNumber = "";
						if (cardResult == CardCheckResult.MCR) {
							String pan = (String) cardData.get("PAN");
							String maskedPan = (String) cardData.get("maskedPAN");
							if (pan != null && !pan.equals("")) {
								cardNumber = pan;
							} else if (maskedPan != null && !maskedPan.equals("")) {
								cardNumber = maskedPan;
							}
						}

						if (!tlvUpdateFlag) {
							callback.onReturnCheckCardNumber(cardResult, cardNumber);
						}
						return;
					}

					if (tlvUpdateFlag) {
						return;
					}

					if (extraData != null) {
						String data = extraData == null ? "" : extraData;
						if (cardData == null) {
							cardData = new Hashtable<>();
						}

						cardData.put("data", data);
					}

					Hashtable templateData;
					if (tlvTemplate != null && (templateData = PaymentEventHandler.parseTlv(tlvTemplate)) != null) {
						if (cardData == null) {
							cardData = new Hashtable<>();
						}

						Object[] tags;
						Arrays.sort(tags = templateData.keySet().toArray());
						for (int index = 0; index < tags.length; ++index) {
							Object tag = tags[index];
							cardData.put((String) tag, (String) templateData.get((String) tag));
						}
					}

					if (cardData == null) {
						cardData = new Hashtable<>();
					}

					if (!serialNumber.equals("")) {
						cardData.put("serialNumber", serialNumber);
					}

					if (!bId.equals("")) {
						cardData.put("bID", bId);
					}

					callback.onReturnCheckCardResult(cardResult, cardData);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
				}
				return;
			}

			this.sendMessage(CommandCodes.CHECK_CARD_RESULT_ACK, (byte) 12);
		} else if (Arrays.equals(command.getCode(), CommandCodes.WAITING_FOR_CARD)) {
			String cardModeData;
			if ((cardModeData = TlvList.find(list, "DF0E").value) != null) {
				try {
					CardEntryMode cardMode;
					switch (Integer.parseInt(cardModeData, 16)) {
						case 1:
							cardMode = CardEntryMode.SWIPE;
							break;
						case 2:
							cardMode = CardEntryMode.INSERT;
							break;
						case 3:
							cardMode = CardEntryMode.SWIPE_OR_INSERT;
							break;
						case 4:
							cardMode = CardEntryMode.TAP;
							break;
						case 5:
							cardMode = CardEntryMode.SWIPE_OR_TAP;
							break;
						case 6:
							cardMode = CardEntryMode.INSERT_OR_TAP;
							break;
						case 7:
							cardMode = CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
							break;
						default:
							this.sendMessage(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 12);
							return;
					}

					this.sendMessage(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 0);
					if (tlvUpdateFlag) {
						return;
					}

					callback.onWaitingForCard(cardMode);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 12);
				}
			} else {
				this.sendMessage(CommandCodes.WAITING_FOR_CARD_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_STATUS)) {
			String cancelStatus = TlvList.find(list, "DF35").value;
			String statusData = TlvList.find(list, "DE").value;
			String pinSourceData = TlvList.find(list, "DF8205").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			if (cancelStatus != null) {
				try {
					boolean cancelled;
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							cancelled = true;
							break;
						case 1:
							cancelled = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (!cancelled) {
						return;
					}

					Hashtable pinData = new Hashtable<>();
					callback.onReturnPinEntryResult(PinEntryResult.CANCEL, pinData);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (!success) {
						if (errorCode != null) {
							callback.onError(ErrorCode.CMD_NOT_AVAILABLE, ByteUtil.describeError(errorCode));
							return;
						}

						callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
						return;
					}

					if (tlvUpdateFlag) {
						return;
					}

					PinSource pinSource = PinSource.KEYPAD;
					if (pinSourceData != null) {
						if (Integer.parseInt(pinSourceData, 16) == 0) {
							pinSource = PinSource.PHONE;
						} else {
							pinSource = PinSource.KEYPAD;
						}
					}

					callback.onRequestPinEntry(pinSource);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_RESULT)) {
			String pinResultData = TlvList.find(list, "DF51").value;
			String epb = TlvList.find(list, "CE").value;
			String ksn = TlvList.find(list, "DF05").value;
			String randomNumber = TlvList.find(list, "CA").value;
			String encWorkingKey = TlvList.find(list, "DF5C").value;
			if (pinResultData == null) {
				this.sendMessage(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
			} else {
				try {
					PinEntryResult pinEntryResult;
					switch (Integer.parseInt(pinResultData, 16)) {
						case 0:
							pinEntryResult = PinEntryResult.ENTERED;
							break;
						case 1:
							pinEntryResult = PinEntryResult.CANCEL;
							break;
						case 2:
							pinEntryResult = PinEntryResult.TIMEOUT;
							break;
						case 3:
							pinEntryResult = PinEntryResult.KEY_ERROR;
							break;
						case 4:
							pinEntryResult = PinEntryResult.BYPASS;
							break;
						case 5:
							pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
							break;
						case 6:
							pinEntryResult = PinEntryResult.INCORRECT_PIN;
							break;
						case 7:
							this.sendMessage(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						default:
							this.sendMessage(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
							return;
					}

					Hashtable pinData;
					(pinData = new Hashtable<>()).put("epb", epb == null ? "" : epb);
					pinData.put("ksn", ksn == null ? "" : ksn);
					pinData.put("randomNumber", randomNumber == null ? "" : randomNumber);
					pinData.put("encWorkingKey", encWorkingKey == null ? "" : encWorkingKey);
					this.sendMessage(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnPinEntryResult(pinEntryResult, pinData);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SECURE_PIN_RESULT)) {
			String pinResultData = TlvList.find(list, "DF51").value;
			String epb = TlvList.find(list, "CE").value;
			String ksn = TlvList.find(list, "DF05").value;
			String randomNumber = TlvList.find(list, "CA").value;
			String encWorkingKey = TlvList.find(list, "DF5C").value;
			if (pinResultData == null) {
				this.sendMessage(CommandCodes.SECURE_PIN_RESULT_ACK, (byte) 12);
			} else {
				try {
					PinEntryResult pinEntryResult;
					switch (Integer.parseInt(pinResultData, 16)) {
						case 0:
							pinEntryResult = PinEntryResult.ENTERED;
							break;
						case 1:
							pinEntryResult = PinEntryResult.CANCEL;
							break;
						case 2:
							pinEntryResult = PinEntryResult.TIMEOUT;
							break;
						case 3:
							pinEntryResult = PinEntryResult.KEY_ERROR;
							break;
						case 4:
							pinEntryResult = PinEntryResult.BYPASS;
							break;
						case 5:
							pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
							break;
						case 6:
							pinEntryResult = PinEntryResult.INCORRECT_PIN;
							break;
						case 7:
							this.sendMessage(CommandCodes.SECURE_PIN_RESULT_ACK, (byte) 0);
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						default:
							this.sendMessage(CommandCodes.SECURE_PIN_RESULT_ACK, (byte) 12);
							return;
					}

					Hashtable pinData;
					(pinData = new Hashtable<>()).put("epb", epb == null ? "" : epb);
					pinData.put("ksn", ksn == null ? "" : ksn);
					pinData.put("randomNumber", randomNumber == null ? "" : randomNumber);
					pinData.put("encWorkingKey", encWorkingKey == null ? "" : encWorkingKey);
					this.sendMessage(CommandCodes.SECURE_PIN_RESULT_ACK, (byte) 0);
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnPinEntryResult(pinEntryResult, pinData);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.SECURE_PIN_RESULT_ACK, (byte) 12);
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.ENCRYPT_DATA_START)) {
			String statusData = TlvList.find(list, "DE").value;
			String encData = TlvList.find(list, "DF1F").value;
			String ksn = TlvList.find(list, "DF06").value;

			try {
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						return;
					case 1:
						callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
						return;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						break;
				}
			} catch (Exception ex) {
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.ENCRYPT_DATA_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String encData = TlvList.find(list, "DF1F").value;
			String ksn = TlvList.find(list, "DF06").value;
			String mac = TlvList.find(list, "DF0B").value;
			String randomNumber = TlvList.find(list, "CA").value;
			String errorCode = TlvList.find(list, "DF822D").value;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						this.sendMessage(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
						return;
				}

				Hashtable resultData = new Hashtable<>();
				if (success) {
					if (encData != null) {
						resultData.put("encData", encData);
					}

					if (ksn != null) {
						resultData.put("ksn", ksn);
					}

					if (mac != null) {
						resultData.put("mac", mac);
					}

					if (randomNumber != null) {
						resultData.put("randomNumber", randomNumber);
					}
				}

				if (errorCode != null) {
					resultData.put("errorMessage", ByteUtil.describeError(errorCode));
				}

				this.sendMessage(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onReturnEncryptDataResult(success, resultData);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_FINAL_CONFIRM)) {
			this.sendMessage(CommandCodes.REQUEST_FINAL_CONFIRM_ACK, (byte) 0);
			if (!tlvUpdateFlag) {
				callback.onRequestFinalConfirm();
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.STATUS_NOTICE)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.INPUT_STATUS)) {
			String statusData = TlvList.find(list, "DE").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						return;
					}

					String message = ByteUtil.describeError(errorCode);
					callback.onError(ErrorCode.INPUT_INVALID, message);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_SET_AMOUNT)) {
			this.sendMessage(CommandCodes.REQUEST_SET_AMOUNT_ACK, (byte) 0);
			if (!deferredAmount.equals("")) {
				retryCount = 0;
				currentCommand = new Command(CommandCodes.SET_AMOUNT, (byte) 0, (byte) 0, ByteUtil.fromHex(deferredAmount));
				deferredAmount = "";
				commLink.send(currentCommand);
				return;
			}

			amountDeferred = true;
			if (!tlvUpdateFlag) {
				callback.onRequestSetAmount();
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SET_AMOUNT_REPLY)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						return;
					}

					callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SELECT_APPLICATION_REQUEST)) {
			String applicationData = TlvList.find(list, "DF27").value;
			String flagData = TlvList.find(list, "DF3E").value;
			if (applicationData != null && flagData != null) {
				// Application names are separated by zero bytes
				byte[] applicationBytes = ByteUtil.fromHex(applicationData);
				List<String> applications = new ArrayList<>();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				for (int index = 0; index < applicationBytes.length; ++index) {
					if (applicationBytes[index] != 0) {
						stream.write(applicationBytes[index]);
					} else if (stream.size() > 0) {
						applications.add(new String(stream.toByteArray()));
						stream.reset();
					}
				}

				if (applications.size() == 0) {
					this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST_ACK, (byte) 12);
				} else {
					boolean flag;
					try {
						switch (Integer.parseInt(flagData, 16)) {
							case 0:
								flag = false;
								break;
							case 1:
								flag = true;
								break;
							default:
								this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST_ACK, (byte) 12);
								return;
						}
					} catch (Exception ex) {
						this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST_ACK, (byte) 12);
						return;
					}

					this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST_ACK, (byte) 0);
					if (tlvUpdateFlag) {
						return;
					}

					callback.onRequestSelectApplication(applications, flag);
				}
			} else {
				this.sendMessage(CommandCodes.SELECT_APPLICATION_REQUEST_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SELECT_APPLICATION_REPLY)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_REQUEST)) {
			String pinSourceData = TlvList.find(list, "DF8205").value;
			this.sendMessage(CommandCodes.PIN_ENTRY_REQUEST_ACK, (byte) 0);
			if (tlvUpdateFlag) {
				return;
			}

			PinSource pinSource = PinSource.PHONE;
			if (pinSourceData != null) {
				if (Integer.parseInt(pinSourceData, 16) == 0) {
					pinSource = PinSource.PHONE;
				} else {
					pinSource = PinSource.KEYPAD;
				}
			}

			callback.onRequestPinEntry(pinSource);
		} else if (Arrays.equals(command.getCode(), CommandCodes.PIN_ENTRY_REPLY)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.ONLINE_PROCESS_REQUEST)) {
			String onlineTlv = TlvList.find(list, "DF3B").value;
			String batchData = TlvList.find(list, "DF3C").value;
			String reversalData = TlvList.find(list, "DF3D").value;
			if (onlineTlv != null) {
				this.sendMessage(CommandCodes.ONLINE_PROCESS_REQUEST_ACK, (byte) 0);
				if (!tlvUpdateFlag) {
					callback.onRequestOnlineProcess(onlineTlv);
					return;
				}

				if (Arrays.equals(currentCommand.getCode(), CommandCodes.SEND_ONLINE_RESULT)) {
					receiveByte((byte) 0);
				}
			} else if (batchData != null) {
				this.sendMessage(CommandCodes.ONLINE_PROCESS_REQUEST_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onReturnBatchData(batchData);
			} else {
				if (reversalData == null) {
					this.sendMessage(CommandCodes.ONLINE_PROCESS_REQUEST_ACK, (byte) 12);
					return;
				}

				this.sendMessage(CommandCodes.ONLINE_PROCESS_REQUEST_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onReturnReversalData(reversalData);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.ONLINE_REPLY)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.TRANSACTION_RESULT)) {
			String resultData = TlvList.find(list, "DF2A").value;
			String otherAmount = TlvList.find(list, "9F04").value;
			if (resultData != null) {
				try {
					TransactionOutcome outcome;
					switch (Integer.parseInt(resultData, 16)) {
						case 0:
							outcome = TransactionOutcome.APPROVED;
							break;
						case 1:
							outcome = TransactionOutcome.TERMINATED;
							break;
						case 2:
							outcome = TransactionOutcome.DECLINED;
							break;
						case 3:
							outcome = TransactionOutcome.CANCEL;
							break;
						case 4:
							outcome = TransactionOutcome.CAPK_FAIL;
							break;
						case 5:
							outcome = TransactionOutcome.NOT_ICC;
							break;
						case 6:
							outcome = TransactionOutcome.CARD_BLOCKED;
							break;
						case 7:
							outcome = TransactionOutcome.DEVICE_ERROR;
							break;
						case 8:
							outcome = TransactionOutcome.CARD_NOT_SUPPORTED;
							break;
						case 9:
							outcome = TransactionOutcome.MISSING_MANDATORY_DATA;
							break;
						case 10:
							outcome = TransactionOutcome.NO_EMV_APPS;
							break;
						case 11:
							outcome = TransactionOutcome.INVALID_ICC_DATA;
							break;
						case 12:
							outcome = TransactionOutcome.CONDITION_NOT_SATISFIED;
							break;
						case 13:
							outcome = TransactionOutcome.APPLICATION_BLOCKED;
							break;
						case 14:
							outcome = TransactionOutcome.NOT_ACCEPTED;
							break;
						case 20:
							outcome = TransactionOutcome.ICC_CARD_REMOVED;
							break;
						default:
							this.sendMessage(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
							return;
					}

					this.sendMessage(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnTransactionResult(outcome);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
				}
			} else {
				this.sendMessage(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_CLEAR_DISPLAY)) {
			this.sendMessage(CommandCodes.REQUEST_CLEAR_DISPLAY_ACK, (byte) 0);
			if (tlvUpdateFlag) {
				return;
			}

			callback.onRequestClearDisplay();
		} else if (Arrays.equals(command.getCode(), CommandCodes.CLEAR_DISPLAY_REPLY)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_ADVICE)) {
			this.sendMessage(CommandCodes.REQUEST_ADVICE_ACK, (byte) 0);
			if (tlvUpdateFlag) {
				return;
			}

			callback.onRequestAdvice();
		} else if (Arrays.equals(command.getCode(), CommandCodes.DISPLAY_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						this.sendMessage(CommandCodes.DISPLAY_RESULT_ACK, (byte) 12);
						return;
				}

				this.sendMessage(CommandCodes.DISPLAY_RESULT_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onReturnDisplayResult(success);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.DISPLAY_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.EMV_CARD_CANCEL_STATUS)) {
			String cancelStatus;
			if ((cancelStatus = TlvList.find(list, "DF35").value) != null) {
				try {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							if (abortFlag) {
								callback.onReturnEmvCardNumber(false, "");
								return;
							}

							callback.onReturnEmvCardData(false, "");
							return;
						case 1:
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							break;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.EMV_CARD_DATA)) {
			String cardDataTlv = TlvList.find(list, "DF46").value;
			this.sendMessage(CommandCodes.EMV_CARD_DATA_ACK, (byte) 0);
			if (cardDataTlv != null && cardDataTlv.length() > 0) {
				if (abortFlag) {
					try {
						Hashtable tlvData = PaymentEventHandler.parseTlv(cardDataTlv);
						String pan = (String) tlvData.get("5A");
						String cardNumber = pan == null ? (String) tlvData.get("C4") : pan;
						String maskedNumber = (cardNumber == null ? "" : cardNumber).replaceAll("f", "X").replaceAll("F", "X");
						// Drops the padding at the end of the number
						while (maskedNumber.endsWith("X")) {
							maskedNumber = maskedNumber.substring(0, maskedNumber.length() - 1);
						}

						if (!tlvUpdateFlag) {
							callback.onReturnEmvCardNumber(true, maskedNumber);
						}
					} catch (Exception ex) {
						if (!tlvUpdateFlag) {
							callback.onReturnEmvCardNumber(false, "");
						}
					}
					return;
				}

				if (!tlvUpdateFlag) {
					callback.onReturnEmvCardData(true, cardDataTlv);
				}
			} else if (abortFlag) {
				if (!tlvUpdateFlag) {
					callback.onReturnEmvCardNumber(false, "");
				}
			} else if (!tlvUpdateFlag) {
				callback.onReturnEmvCardData(false, (String) null);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.RAW_DATA)) {
			this.sendMessage(CommandCodes.RAW_DATA_ACK, (byte) 0);
			if (tlvUpdateFlag) {
				return;
			}

			callback.onReturnDeviceData(ByteUtil.toHex(command.getData()));
		} else if (Arrays.equals(command.getCode(), CommandCodes.RAW_DATA_REPLY)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.KSN_RESULT)) {
			String pinKsn = TlvList.find(list, "DF05").value;
			String emvKsn = TlvList.find(list, "DF06").value;
			String trackKsn = TlvList.find(list, "DF07").value;
			String uid = TlvList.find(list, "D8").value;
			String csnData = TlvList.find(list, "DF31").value;
			if (pinKsn != null && emvKsn != null && trackKsn != null && uid != null) {
				String csn = csnData == null ? "" : csnData;
				Hashtable ksnData;
				(ksnData = new Hashtable<>()).put("pinKsn", pinKsn);
				ksnData.put("emvKsn", emvKsn);
				ksnData.put("trackKsn", trackKsn);
				ksnData.put("uid", uid);
				ksnData.put("csn", csn);
				callback.onReturnKsn(ksnData);
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.POWER_ON_ICC_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String atrData = TlvList.find(list, "DF13").value;
			String atrLengthData = TlvList.find(list, "DF42").value;
			String ksnData = TlvList.find(list, "DF06").value;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
				}

				String atr = atrData == null ? "" : atrData;
				String atrLength = atrLengthData == null ? "0" : atrLengthData;
				String ksn = ksnData == null ? "" : ksnData;
				Hashtable iccData;
				(iccData = new Hashtable<>()).put("atr", atr);
				iccData.put("atrLength", (new StringBuilder(String.valueOf(Integer.parseInt(atrLength, 16)))).toString());
				iccData.put("ksn", ksn);
				callback.onReturnPowerOnIccResult(success, iccData);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.POWER_OFF_ICC_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
				}

				callback.onReturnPowerOffIccResult(success);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.APDU_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String apduLength = TlvList.find(list, "DF43").value;
			String apdu = TlvList.find(list, "DF15").value;
			String df44Value = TlvList.find(list, "DF44").value;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
				}

				Hashtable apduData = null;
				if (success) {
					if (apdu == null) {
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
					}

					(apduData = new Hashtable<>()).put("apdu", apdu);
					if (apduLength != null) {
						apduData.put("apduLength", String.valueOf(Integer.parseInt(apduLength, 16)));
					}
				}

				callback.onReturnApduResult(success, apduData);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.READ_SETTING_RESULT)) {
			String readResultData = TlvList.find(list, "DF54").value;
			String statusData = TlvList.find(list, "DE").value;
			String singleTemplate = TlvList.find(list, "E0").value;
			String multiTemplate = TlvList.find(list, "E1").value;
			if (readResultData != null) {
				try {
					TerminalSettingResult settingResult;
					switch (Integer.parseInt(readResultData, 16)) {
						case 0:
							settingResult = TerminalSettingResult.SUCCESS;
							break;
						case 1:
							settingResult = TerminalSettingResult.TAG_NOT_FOUND;
							break;
						case 2:
							settingResult = TerminalSettingResult.INVALID_LENGTH;
							break;
						case 3:
							settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
							break;
						case 5:
							settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
							break;
						case 6:
							settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					String settingValue = "";
					if (settingResult == TerminalSettingResult.SUCCESS) {
						for (int index = 0; index < list.size(); ++index) {
							TlvEntry entry;
							if (!(entry = (TlvEntry) list.get(index)).tag.equalsIgnoreCase("DF54")) {
								if (settingValue.equals("")) {
									settingValue = entry.value;
								} else if (!entry.template) {
									settingValue = entry.value;
								}
							}
						}

						if (settingValue.equals("")) {
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
					}

					callback.onReturnReadTerminalSettingResult(settingResult, settingValue);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (statusData != null) {
				if (singleTemplate != null) {
					Hashtable settings;
					if ((settings = PaymentEventHandler.parseTlv(singleTemplate)) != null) {
						try {
							switch (Integer.parseInt(statusData, 16)) {
								case 0: {
									Object[] tags;
									Arrays.sort(tags = settings.keySet().toArray());
									if (tags.length != 0) {
										Object tag = tags[0];
										if (callback.networkType == NetworkType.GPRS && tag.equals("DF8238")) {
											// Each GPRS field is prefixed by its length in bytes
											Hashtable gprsSettings = new Hashtable<>();
											String gprsData;
											int operatorLength = Integer.parseInt((gprsData = (String) settings.get(tag)).substring(0, 2), 16) - 1 << 1;
											String operator = gprsData.substring(4, operatorLength + 4);
											int offset = operatorLength + 4;
											int apnLength = Integer.parseInt(gprsData.substring(offset, offset + 2), 16) << 1;
											offset += 2;
											String apn = gprsData.substring(offset, offset + apnLength);
											offset += apnLength;
											int usernameLength = Integer.parseInt(gprsData.substring(offset, offset + 2), 16) << 1;
											offset += 2;
											String username = gprsData.substring(offset, offset + usernameLength);
											offset += usernameLength;
											int passwordLength = Integer.parseInt(gprsData.substring(offset, offset + 2), 16) << 1;
											offset += 2;
											String password = gprsData.substring(offset, offset + passwordLength);
											gprsSettings.put("operator", ByteUtil.hexToAscii(operator));
											gprsSettings.put("apn", ByteUtil.hexToAscii(apn));
											gprsSettings.put("username", ByteUtil.hexToAscii(username));
											gprsSettings.put("password", ByteUtil.hexToAscii(password));
											callback.onReturnReadGprsSettingsResult(true, gprsSettings);
											return;
										}

										if (callback.networkType == NetworkType.WIFI && (tag.equals("DF8209") || tag.equals("DF820A") || tag.equals("DF8214") || tag.equals("DF8212"))) {
											Hashtable wifiSettings = new Hashtable<>();
											if (tag.equals("DF8209")) {
												String ssidData;
												String ssid;
												if ((ssidData = (String) settings.get("DF8209")) == null) {
													ssid = "";
												} else {
													ssid = ByteUtil.hexToAscii(ssidData);
												}

												wifiSettings.put("ssid", ssid);
											} else if (tag.equals("DF8214")) {
												String urlData;
												String url;
												if ((urlData = (String) settings.get("DF8214")) == null) {
													url = "";
												} else {
													url = ByteUtil.hexToAscii(urlData);
												}

												wifiSettings.put("url", url);
											} else if (tag.equals("DF8212")) {
												String portData;
												String portNumber;
												if ((portData = (String) settings.get("DF8212")) == null) {
													portNumber = "";
												} else {
													// The port is stored little-endian
													portNumber = Integer.toString(Integer.parseInt(new StringBuilder(String.valueOf(portData.substring(6, 8))).append(portData.substring(4, 6)).append(portData.substring(2, 4)).append(portData.substring(0, 2)).toString(), 16));
												}

												wifiSettings.put("portNumber", portNumber);
											} else if (tag.equals("DF820A")) {
												String passwordData;
												String password;
												if ((passwordData = (String) settings.get("DF820A")) == null) {
													password = "";
												} else {
													password = ByteUtil.hexToAscii(passwordData);
												}

												wifiSettings.put("password", password);
											}

											callback.onReturnReadWiFiSettingsResult(true, wifiSettings);
											return;
										}

										callback.onReturnReadTerminalSettingResult(TerminalSettingResult.SUCCESS, (String) settings.get(tag));
									}
									return;
								}
								case 1: {
									Object[] tags;
									Arrays.sort(tags = settings.keySet().toArray());
									if (tags.length != 0) {
										Object tag = tags[0];
										try {
											TerminalSettingResult settingResult;
											switch (Integer.parseInt((String) settings.get(tag), 16)) {
												case 0:
													settingResult = TerminalSettingResult.SUCCESS;
													break;
												case 1:
													settingResult = TerminalSettingResult.TAG_NOT_FOUND;
													break;
												case 2:
													settingResult = TerminalSettingResult.INVALID_LENGTH;
													break;
												case 3:
													settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
													break;
												case 5:
													settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
													break;
												case 6:
													settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
													break;
												default:
													callback.onError(ErrorCode.UNKNOWN, "");
													return;
											}

											if (callback.networkType == NetworkType.GPRS && tag.equals("DF8238")) {
												Hashtable gprsSettings;
												(gprsSettings = new Hashtable<>()).put("gprs", settingResult);
												callback.onReturnReadGprsSettingsResult(false, gprsSettings);
												return;
											}

											if (callback.networkType == NetworkType.WIFI && (tag.equals("DF8209") || tag.equals("DF820A") || tag.equals("DF8214") || tag.equals("DF8212"))) {
												Hashtable wifiSettings = new Hashtable<>();
												if (tag.equals("DF8209")) {
													wifiSettings.put("ssid", settingResult);
												} else if (tag.equals("DF820A")) {
													wifiSettings.put("password", settingResult);
												} else if (tag.equals("DF8214")) {
													wifiSettings.put("url", settingResult);
												} else if (tag.equals("DF8212")) {
													wifiSettings.put("portNumber", settingResult);
												}

												callback.onReturnReadWiFiSettingsResult(false, wifiSettings);
												return;
											}

											callback.onReturnReadTerminalSettingResult(settingResult, "");
										} catch (Exception ex) {
											callback.onError(ErrorCode.UNKNOWN, "");
										}
									}
									return;
								}
								default:
									callback.onError(ErrorCode.UNKNOWN, "");
									return;
							}
						} catch (Exception ex) {
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
					}

					callback.onError(ErrorCode.UNKNOWN, "");
				} else if (multiTemplate != null) {
					Hashtable settings;
					if ((settings = PaymentEventHandler.parseTlv(multiTemplate)) != null) {
						try {
							int statusCode = Integer.parseInt(statusData, 16);
							Hashtable wifiSettings = new Hashtable<>();
							Hashtable otherSettings = new Hashtable<>();
							switch (statusCode) {
								case 0: {
									Object[] tags;
									Arrays.sort(tags = settings.keySet().toArray());
									for (int index = 0; index < tags.length; ++index) {
										Object tag = tags[index];
										if (callback.networkType == NetworkType.WIFI && (tag.equals("DF8209") || tag.equals("DF820A") || tag.equals("DF8214") || tag.equals("DF8212"))) {
											if (tag.equals("DF8209")) {
												String ssidData;
												String ssid;
												if ((ssidData = (String) settings.get("DF8209")) == null) {
													ssid = "";
												} else {
													ssid = ByteUtil.hexToAscii(ssidData);
												}

												wifiSettings.put("ssid", ssid);
											}

											if (tag.equals("DF8214")) {
												String urlData;
												String url;
												if ((urlData = (String) settings.get("DF8214")) == null) {
													url = "";
												} else {
													url = ByteUtil.hexToAscii(urlData);
												}

												wifiSettings.put("url", url);
											}

											if (tag.equals("DF8212")) {
												String portData;
												String portNumber;
												if ((portData = (String) settings.get("DF8212")) == null) {
													portNumber = "";
												} else {
													// The port is stored little-endian
													portNumber = Integer.toString(Integer.parseInt(new StringBuilder(String.valueOf(portData.substring(6, 8))).append(portData.substring(4, 6)).append(portData.substring(2, 4)).append(portData.substring(0, 2)).toString(), 16));
												}

												wifiSettings.put("portNumber", portNumber);
											}

											if (tag.equals("DF820A")) {
												String passwordData;
												String password;
												if ((passwordData = (String) settings.get("DF820A")) == null) {
													password = "";
												} else {
													password = ByteUtil.hexToAscii(passwordData);
												}

												wifiSettings.put("password", password);
											}
										} else {
											otherSettings.put((String) tag, settings.get(tag));
										}
									}

									if (callback.networkType == NetworkType.WIFI) {
										callback.onReturnReadWiFiSettingsResult(true, wifiSettings);
										return;
									}

									callback.onReturnReadSettingsResult(true, otherSettings);
									return;
								}
								case 1: {
									Object[] tags;
									Arrays.sort(tags = settings.keySet().toArray());
									for (int index = 0; index < tags.length; ++index) {
										Object tag = tags[index];
										try {
											TerminalSettingResult settingResult;
											switch (Integer.parseInt((String) settings.get(tag), 16)) {
												case 0:
													settingResult = TerminalSettingResult.SUCCESS;
													break;
												case 1:
													settingResult = TerminalSettingResult.TAG_NOT_FOUND;
													break;
												case 2:
													settingResult = TerminalSettingResult.INVALID_LENGTH;
													break;
												case 3:
													settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
													break;
												case 5:
													settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
													break;
												case 6:
													settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
													break;
												default:
													callback.onError(ErrorCode.UNKNOWN, "");
													return;
											}

											if (callback.networkType == NetworkType.WIFI && (tag.equals("DF8209") || tag.equals("DF820A") || tag.equals("DF8214") || tag.equals("DF8212"))) {
												if (tag.equals("DF8209")) {
													wifiSettings.put("ssid", settingResult);
												} else if (tag.equals("DF8214")) {
													wifiSettings.put("url", settingResult);
												} else if (tag.equals("DF8212")) {
													wifiSettings.put("portNumber", settingResult);
												} else if (tag.equals("DF820A")) {
													wifiSettings.put("password", settingResult);
												}
											} else {
												otherSettings.put((String) tag, settingResult);
											}
										} catch (Exception ex) {
											callback.onError(ErrorCode.UNKNOWN, "");
											return;
										}
									}

									if (callback.networkType == NetworkType.WIFI) {
										callback.onReturnReadWiFiSettingsResult(false, wifiSettings);
										return;
									}

									callback.onReturnReadSettingsResult(false, otherSettings);
									return;
								}
								default:
									callback.onError(ErrorCode.UNKNOWN, "");
									return;
							}
						} catch (Exception ex) {
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
					}

					callback.onError(ErrorCode.UNKNOWN, "");
				} else {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.UPDATE_SETTING_RESULT)) {
			String updateResultData = TlvList.find(list, "DF55").value;
			String statusData = TlvList.find(list, "DE").value;
			String singleTemplate = TlvList.find(list, "E0").value;
			String multiTemplate = TlvList.find(list, "E1").value;
			if (updateResultData != null) {
				try {
					TerminalSettingResult settingResult;
					switch (Integer.parseInt(updateResultData, 16)) {
						case 0:
							settingResult = TerminalSettingResult.SUCCESS;
							break;
						case 1:
							settingResult = TerminalSettingResult.TAG_NOT_FOUND;
							break;
						case 2:
							settingResult = TerminalSettingResult.INVALID_LENGTH;
							break;
						case 3:
							settingResult = TerminalSettingResult.INVALID_TLV_FORMAT;
							break;
						case 4:
							settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
							break;
						case 5:
							settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
							break;
						case 6:
							settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
							break;
						case 7:
							settingResult = TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnUpdateTerminalSettingResult(settingResult);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else if (statusData != null) {
				if (singleTemplate != null) {
					Hashtable settings;
					if ((settings = PaymentEventHandler.parseTlv(singleTemplate)) != null) {
						try {
							int statusCode = Integer.parseInt(statusData, 16);
							boolean success;
							switch (statusCode) {
								case 0:
									success = true;
									break;
								case 1:
									success = false;
									break;
								default:
									callback.onError(ErrorCode.UNKNOWN, "");
									return;
							}

							Hashtable updatedSettings = new Hashtable<>();
							Object[] tags;
							Arrays.sort(tags = settings.keySet().toArray());
							if (tags.length == 0) {
								return;
							}

							Object tag = tags[0];
							TerminalSettingResult settingResult;
							switch (Integer.parseInt((String) settings.get(tag), 16)) {
								case 0:
									settingResult = TerminalSettingResult.SUCCESS;
									break;
								case 1:
									settingResult = TerminalSettingResult.TAG_NOT_FOUND;
									break;
								case 2:
									settingResult = TerminalSettingResult.INVALID_LENGTH;
									break;
								case 3:
									settingResult = TerminalSettingResult.INVALID_TLV_FORMAT;
									break;
								case 4:
									settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
									break;
								case 5:
									settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
									break;
								case 6:
									settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
									break;
								case 7:
									settingResult = TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
									break;
								default:
									callback.onError(ErrorCode.UNKNOWN, "");
									return;
							}

							if (callback.networkType == NetworkType.GPRS && tag.equals("DF8238")) {
								updatedSettings.put("gprs", settingResult);
								callback.onReturnUpdateGprsSettingsResult(success, updatedSettings);
								return;
							}

							if (callback.networkType == NetworkType.WIFI && (tag.equals("DF8209") || tag.equals("DF820A") || tag.equals("DF8214") || tag.equals("DF8212"))) {
								if (tag.equals("DF8209")) {
									updatedSettings.put("ssid", settingResult);
								} else if (tag.equals("DF820A")) {
									updatedSettings.put("password", settingResult);
								} else if (tag.equals("DF8214")) {
									updatedSettings.put("url", settingResult);
								} else if (tag.equals("DF8212")) {
									updatedSettings.put("portNumber", settingResult);
								}

								callback.onReturnUpdateWiFiSettingsResult(success, updatedSettings);
								return;
							}

							callback.onReturnUpdateTerminalSettingResult(settingResult);
							return;
						} catch (Exception ex) {
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
					}

					callback.onError(ErrorCode.UNKNOWN, "");
				} else if (multiTemplate != null) {
					Hashtable settings;
					if ((settings = PaymentEventHandler.parseTlv(multiTemplate)) != null) {
						try {
							int statusCode = Integer.parseInt(statusData, 16);
							boolean success;
							switch (statusCode) {
								case 0:
									success = true;
									break;
								case 1:
									success = false;
									break;
								default:
									callback.onError(ErrorCode.UNKNOWN, "");
									return;
							}

							Hashtable updatedSettings = new Hashtable<>();
							Object[] tags;
							Arrays.sort(tags = settings.keySet().toArray());
							for (int index = 0; index < tags.length; ++index) {
								Object tag = tags[index];
								try {
									TerminalSettingResult settingResult;
									switch (Integer.parseInt((String) settings.get(tag), 16)) {
										case 0:
											settingResult = TerminalSettingResult.SUCCESS;
											break;
										case 1:
											settingResult = TerminalSettingResult.TAG_NOT_FOUND;
											break;
										case 2:
											settingResult = TerminalSettingResult.INVALID_LENGTH;
											break;
										case 3:
											settingResult = TerminalSettingResult.INVALID_TLV_FORMAT;
											break;
										case 4:
											settingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
											break;
										case 5:
											settingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
											break;
										case 6:
											settingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
											break;
										case 7:
											settingResult = TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
											break;
										default:
											callback.onError(ErrorCode.UNKNOWN, "");
											return;
									}

									if (callback.networkType == NetworkType.WIFI && (settings.containsKey("DF8209") || settings.containsKey("DF8214") || settings.containsKey("DF8212") || settings.containsKey("DF820A"))) {
										if (tag.equals("DF8209")) {
											updatedSettings.put("ssid", settingResult);
										} else if (tag.equals("DF820A")) {
											updatedSettings.put("password", settingResult);
										} else if (tag.equals("DF8214")) {
											updatedSettings.put("url", settingResult);
										} else if (tag.equals("DF8212")) {
											updatedSettings.put("portNumber", settingResult);
										}
									} else {
										updatedSettings.put((String) tag, settingResult);
									}
								} catch (Exception ex) {
								}
							}

							if (callback.networkType == NetworkType.WIFI && (settings.containsKey("DF8209") || settings.containsKey("DF8214") || settings.containsKey("DF8212") || settings.containsKey("DF820A"))) {
								callback.onReturnUpdateWiFiSettingsResult(success, updatedSettings);
								return;
							}

							callback.onReturnUpdateSettingsResult(success, updatedSettings);
							return;
						} catch (Exception ex) {
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						}
					}

					callback.onError(ErrorCode.UNKNOWN, "");
				} else {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.ENCRYPT_PIN_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String epbData = TlvList.find(list, "CE").value;
			String ksnData = TlvList.find(list, "DF05").value;
			String randomNumberData = TlvList.find(list, "CA").value;
			String encWorkingKeyData = TlvList.find(list, "DF5C").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			boolean success = false;
			if (statusData != null) {
				try {
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1: {
							Hashtable pinData = new Hashtable<>();
							if (errorCode != null) {
								pinData.put("errorMessage", ByteUtil.describeError(errorCode));
							}

							callback.onReturnEncryptPinResult(false, pinData);
							return;
						}
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
					return;
				}
			}

			if (epbData != null) {
				success = true;
			}

			String epb = epbData == null ? "" : epbData;
			String ksn = ksnData == null ? "" : ksnData;
			String randomNumber = randomNumberData == null ? "" : randomNumberData;
			String encWorkingKey = encWorkingKeyData == null ? "" : encWorkingKeyData;
			Hashtable pinData;
			(pinData = new Hashtable<>()).put("epb", epb);
			pinData.put("ksn", ksn);
			pinData.put("randomNumber", randomNumber);
			pinData.put("encWorkingKey", encWorkingKey);
			if (errorCode != null) {
				success = false;
				pinData.put("errorMessage", ByteUtil.describeError(errorCode));
			}

			callback.onReturnEncryptPinResult(success, pinData);
		} else if (Arrays.equals(command.getCode(), CommandCodes.LOOPBACK_TEST)) {
			String echoData;
			if ((echoData = TlvList.find(list, "DF45").value) == null) {
				AudioManager.setTestResult(false);
			} else {
				// Each echoed byte must equal its own position
				byte[] echoBytes = ByteUtil.fromHex(echoData);
				for (int index = 0; index < echoBytes.length; ++index) {
					if ((echoBytes[index] & 0xff) != (index & 0xff)) {
						AudioManager.setTestResult(false);
						return;
					}
				}

				AudioManager.setTestResult(true);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.AMOUNT_CONFIRM)) {
			String statusData = TlvList.find(list, "DE").value;

			try {
				boolean confirmed;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						confirmed = true;
						break;
					case 1:
						confirmed = false;
						break;
					default:
						this.sendMessage(CommandCodes.AMOUNT_CONFIRM_ACK, (byte) 12);
						return;
				}

				this.sendMessage(CommandCodes.AMOUNT_CONFIRM_ACK, (byte) 0);
				if (tlvUpdateFlag) {
					return;
				}

				callback.onReturnAmountConfirmResult(confirmed);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.AMOUNT_CONFIRM_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SET_AMOUNT_STATUS)) {
			String statusData = TlvList.find(list, "DE").value;
			String cancelStatus = TlvList.find(list, "DF35").value;

			try {
				if (cancelStatus != null) {
					boolean cancelled;
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							cancelled = true;
							break;
						case 1:
							cancelled = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnCancelSetAmountResult(cancelled);
					return;
				}

				if (statusData != null) {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnSetAmountResult(success);
					return;
				}

				callback.onError(ErrorCode.UNKNOWN, "");
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.AMOUNT_RESULT)) {
			String amount = TlvList.find(list, "9F02").value;
			String otherAmount = TlvList.find(list, "9F03").value;
			String currencyCode = TlvList.find(list, "5F2A").value;
			String currencyExponent = TlvList.find(list, "5F36").value;
			String transactionType = TlvList.find(list, "9C").value;
			String amountStatus;
			if ((amountStatus = TlvList.find(list, "DF53").value) == null) {
				this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
			} else {
				try {
					switch (Integer.parseInt(amountStatus, 16)) {
						case 0:
							if (amount != null && currencyCode != null && currencyExponent != null) {
								int exponent;
								if ((exponent = Integer.parseInt(currencyExponent, 16)) > 0) {
									amount = (new StringBuilder(String.valueOf(amount.substring(0, amount.length() - exponent)))).append(".").append(amount.substring(amount.length() - exponent)).toString();
								}

								while (amount.startsWith("0") && !amount.startsWith("0.")) {
									amount = amount.substring(1);
								}

								Hashtable amountData;
								(amountData = new Hashtable<>()).put("amount", amount);
								amountData.put("currencyCode", currencyCode);
								this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
								if (!tlvUpdateFlag) {
									callback.onReturnAmount(amountData);
								}
								return;
							}

							this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
							return;
						case 1:
							this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
							if (!tlvUpdateFlag) {
								callback.onReturnCancelSetAmountResult(true);
							}
							return;
						case 2:
							this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
							return;
						default:
							this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
							break;
					}
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PHONE_ENTRY_STATUS)) {
			String statusData = TlvList.find(list, "DE").value;
			String cancelStatus = TlvList.find(list, "DF35").value;

			try {
				if (cancelStatus != null) {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							callback.onReturnPhoneNumber(PhoneEntryResult.CANCEL, "");
							return;
						case 1:
							callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}
				}

				if (statusData != null) {
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							return;
						case 1:
							callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}
				}

				callback.onError(ErrorCode.UNKNOWN, "");
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PHONE_ENTRY_RESULT)) {
			String cancelStatus = TlvList.find(list, "DF35").value;
			String entryResultData = TlvList.find(list, "DF56").value;
			String phoneNumberData = TlvList.find(list, "DF2D").value;

			try {
				if (cancelStatus != null) {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 0);
							if (!tlvUpdateFlag) {
								callback.onReturnPhoneNumber(PhoneEntryResult.CANCEL, "");
							}
							return;
						case 1:
							this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 0);
							callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
							return;
						default:
							this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 12);
							return;
					}
				}

				if (entryResultData != null) {
					PhoneEntryResult entryResult;
					switch (Integer.parseInt(entryResultData, 16)) {
						case 0: {
							if (phoneNumberData == null) {
								this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 12);
								return;
							}

							// Each byte holds one digit of the phone number
							byte[] digits = ByteUtil.fromHex(phoneNumberData);
							phoneNumberData = "";
							for (int index = 0; index < digits.length; ++index) {
								phoneNumberData = new StringBuilder(String.valueOf(phoneNumberData)).append(digits[index]).toString();
							}

							entryResult = PhoneEntryResult.ENTERED;
							break;
						}
						case 1:
							entryResult = PhoneEntryResult.TIMEOUT;
							break;
						case 2:
							entryResult = PhoneEntryResult.WRONG_LENGTH;
							break;
						case 3:
							entryResult = PhoneEntryResult.CANCEL;
							break;
						case 4:
							entryResult = PhoneEntryResult.BYPASS;
							break;
						default:
							this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 12);
							return;
					}

					String phoneNumber = phoneNumberData == null ? "" : phoneNumberData;
					this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 0);
					if (!tlvUpdateFlag) {
						callback.onReturnPhoneNumber(entryResult, phoneNumber);
					}
					return;
				}

				this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 12);
			} catch (Exception ex) {
				this.sendMessage(CommandCodes.PHONE_ENTRY_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.CANCEL_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String cancelledCommandData = TlvList.find(list, "DF59").value;
			if (statusData != null && cancelledCommandData != null && cancelledCommandData.length() == 4) {
				try {
					byte[] cancelledCode = ByteUtil.fromHex(cancelledCommandData);
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_CHECK_CARD)) {
								callback.onReturnCancelCheckCardResult(true);
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_PHONE_ENTRY)) {
								callback.onReturnPhoneNumber(PhoneEntryResult.CANCEL, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.SEND_PIN_ENTRY)) {
								callback.onReturnPinEntryResult(PinEntryResult.CANCEL, null);
								return;
							}

							if (!Arrays.equals(cancelledCode, CommandCodes.SELECT_APPLICATION) && !Arrays.equals(cancelledCode, CommandCodes.SET_AMOUNT)) {
								if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_SET_AMOUNT)) {
									callback.onReturnCancelSetAmountResult(true);
									return;
								}

								if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_PIN_ENTRY)) {
									callback.onReturnPinEntryResult(PinEntryResult.CANCEL, null);
									return;
								}

								if (Arrays.equals(cancelledCode, CommandCodes.STOP_CHECK_CARD)) {
									callback.onReturnCancelCheckCardResult(true);
									return;
								}

								callback.onError(ErrorCode.UNKNOWN, "");
							}
							return;
						case 1:
							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_CHECK_CARD)) {
								callback.onReturnCancelCheckCardResult(false);
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_PHONE_ENTRY)) {
								callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.SEND_PIN_ENTRY)) {
								callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.SELECT_APPLICATION)) {
								callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.SET_AMOUNT)) {
								callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_SET_AMOUNT)) {
								callback.onReturnCancelSetAmountResult(false);
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.CANCEL_PIN_ENTRY)) {
								callback.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
								return;
							}

							if (Arrays.equals(cancelledCode, CommandCodes.STOP_CHECK_CARD)) {
								callback.onReturnCancelCheckCardResult(false);
								return;
							}

							callback.onError(ErrorCode.UNKNOWN, "");
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							break;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.APDU_RESPONSE)) {
			String apduResponse = TlvList.find(list, "DF2C").value;
			String df2eValue = TlvList.find(list, "DF2E").value;
			if (apduResponse == null) {
				callback.onError(ErrorCode.UNKNOWN, "");
				return;
			}

			if (!ackReceived) {
				callback.onReturnApduResponse(apduResponse);
				return;
			}

			if (count < tagNames.length) {
				responses.put(keys[count], apduResponse);
				if (++count < tagNames.length) {
					sendRecordCommand();
				}
			}

			if (count >= tagNames.length) {
				responses.put(keys[count - 1], apduResponse);
				if (!apduResponse.endsWith("9000")) {
					callback.onReturnApduResponses(responses);
					return;
				}

				sendNextChunk();
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.OTA_DATA)) {
			String otaData = ByteUtil.toHex(command.getData());

			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(false, otaData);
			} catch (Throwable ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PRINT_STATUS)) {
			String printResultData;
			if ((printResultData = TlvList.find(list, "DF52").value) != null) {
				PrintOutcome printOutcome;
				switch (Integer.parseInt(printResultData, 16)) {
					case 0:
						printOutcome = PrintOutcome.SUCCESS;
						break;
					case 1:
						printOutcome = PrintOutcome.NO_PAPER_OR_COVER_OPENED;
						break;
					case 2:
						printOutcome = PrintOutcome.WRONG_PRINTER_COMMAND;
						break;
					case 3:
						printOutcome = PrintOutcome.OVERHEAT;
						break;
					case 4:
						printOutcome = PrintOutcome.PRINTER_ERROR;
						break;
					default:
						return;
				}

				if (!tlvUpdateFlag && printOutcome != PrintOutcome.SUCCESS) {
					callback.onReturnPrintResult(printOutcome);
					callback.onPrintFinished();
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.REQUEST_PRINT_DATA)) {
			String reprintData = TlvList.find(list, "DF1A").value;
			String printIndexData = TlvList.find(list, "DF1B").value;
			String chunkData = TlvList.find(list, "DF8222").value;
			int chunkNumber;
			if (chunkData != null && (chunkNumber = Integer.parseInt(chunkData, 16)) != 0) {
				this.sendMessage(CommandCodes.REQUEST_PRINT_DATA_ACK, (byte) 0);
				this.sendFileChunk(chunkNumber);
				return;
			}

			if (reprintData == null || printIndexData == null) {
				this.sendMessage(CommandCodes.REQUEST_PRINT_DATA_ACK, (byte) 12);
				return;
			}

			boolean reprint = !reprintData.equalsIgnoreCase("00");
			int printIndex = Integer.parseInt(printIndexData, 16);
			this.sendMessage(CommandCodes.REQUEST_PRINT_DATA_ACK, (byte) 0);
			if (!tlvUpdateFlag) {
				callback.onRequestPrintData(printIndex - 1, reprint);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PRINT_DATA)) {
			// Nothing to report for this response
		} else if (Arrays.equals(command.getCode(), CommandCodes.PRINT_RESULT)) {
			String printResultData;
			if ((printResultData = TlvList.find(list, "DF52").value) == null) {
				this.sendMessage(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
				return;
			}

			PrintOutcome printOutcome;
			switch (Integer.parseInt(printResultData, 16)) {
				case 0:
					printOutcome = PrintOutcome.SUCCESS;
					break;
				case 1:
					printOutcome = PrintOutcome.NO_PAPER_OR_COVER_OPENED;
					break;
				case 2:
					printOutcome = PrintOutcome.WRONG_PRINTER_COMMAND;
					break;
				case 3:
					printOutcome = PrintOutcome.OVERHEAT;
					break;
				case 4:
					printOutcome = PrintOutcome.PRINTER_ERROR;
					break;
				default:
					this.sendMessage(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
					return;
			}

			this.sendMessage(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
			if (!tlvUpdateFlag) {
				callback.onReturnPrintResult(printOutcome);
				callback.onPrintFinished();
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.PRINTER_STATE)) {
			String printerStateData;
			if ((printerStateData = TlvList.find(list, "DF8216").value) == null) {
				this.sendMessage(CommandCodes.PRINTER_STATE_ACK, (byte) 12);
				return;
			}

			boolean ready;
			switch (Integer.parseInt(printerStateData, 16)) {
				case 0:
					ready = true;
					break;
				case 1:
					ready = false;
					break;
				default:
					this.sendMessage(CommandCodes.PRINTER_STATE_ACK, (byte) 12);
					return;
			}

			this.sendMessage(CommandCodes.PRINTER_STATE_ACK, (byte) 0);
			if (!tlvUpdateFlag) {
				if (ready) {
					callback.onPrinterReady();
				} else {
					callback.onPrinterNotReady();
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.READ_DATA_CANCEL)) {
			String cancelStatus;
			if ((cancelStatus = TlvList.find(list, "DF35").value) != null) {
				try {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							callback.onReturnReadDataResult(false, "");
							return;
						case 1:
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							break;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.READ_DATA_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String readData = TlvList.find(list, "DF7E").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							this.sendMessage(CommandCodes.READ_DATA_RESULT_ACK, (byte) 12);
							return;
					}

					this.sendMessage(CommandCodes.READ_DATA_RESULT_ACK, (byte) 0);
					String data = readData == null ? "" : readData;
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnReadDataResult(success, data);
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.READ_DATA_RESULT_ACK, (byte) 12);
				}
			} else {
				this.sendMessage(CommandCodes.READ_DATA_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.FILE_LIST_CANCEL)) {
			String cancelStatus;
			if ((cancelStatus = TlvList.find(list, "DF35").value) != null) {
				try {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							callback.onReturnFileList((String[]) null);
							return;
						case 1:
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							break;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.FILE_LIST_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String fileNameData = TlvList.find(list, "DF7F").value;
			if (statusData != null) {
				try {
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
						case 1: {
							this.sendMessage(CommandCodes.FILE_LIST_RESULT_ACK, (byte) 0);
							String fileName;
							if ((fileName = fileNameData == null ? "" : fileNameData).equals("")) {
								String[] fileNames = new String[fileNameList.size()];
								for (int index = 0; index < fileNameList.size(); ++index) {
									fileNames[index] = fileNameList.get(index);
								}
								fileNameList.clear();

								if (!tlvUpdateFlag) {
									callback.onReturnFileList(fileNames);
								}
								return;
							}

							fileNameList.add(fileName);
							break;
						}
						default:
							this.sendMessage(CommandCodes.FILE_LIST_RESULT_ACK, (byte) 12);
							return;
					}
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.FILE_LIST_RESULT_ACK, (byte) 12);
				}
			} else {
				this.sendMessage(CommandCodes.FILE_LIST_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.FOLDER_LIST_CANCEL)) {
			String cancelStatus;
			if ((cancelStatus = TlvList.find(list, "DF35").value) != null) {
				try {
					switch (Integer.parseInt(cancelStatus, 16)) {
						case 0:
							callback.onReturnFolderList((String[]) null);
							return;
						case 1:
							return;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							break;
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.FOLDER_LIST_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String folderNameData = TlvList.find(list, "DF7F").value;
			if (statusData != null) {
				try {
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
						case 1: {
							this.sendMessage(CommandCodes.FOLDER_LIST_RESULT_ACK, (byte) 0);
							String folderName;
							if ((folderName = folderNameData == null ? "" : folderNameData).equals("")) {
								String[] folderNames = new String[folderNameList.size()];
								for (int index = 0; index < folderNameList.size(); ++index) {
									folderNames[index] = folderNameList.get(index);
								}
								folderNameList.clear();

								if (!tlvUpdateFlag) {
									callback.onReturnFolderList(folderNames);
								}
								return;
							}

							folderNameList.add(folderName);
							break;
						}
						default:
							this.sendMessage(CommandCodes.FOLDER_LIST_RESULT_ACK, (byte) 12);
							return;
					}
				} catch (Exception ex) {
					this.sendMessage(CommandCodes.FOLDER_LIST_RESULT_ACK, (byte) 12);
				}
			} else {
				this.sendMessage(CommandCodes.FOLDER_LIST_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.DATA_ITEMS_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						// The items arrive in two passes that are merged before reporting
						if (interfaceType == 1) {
							interfaceType = 2;
							listeners = ByteUtil.toDataItems(list);
							String itemTag = "19";
							String request = new StringBuilder("DF824A").append(ByteUtil.lengthToHex(itemTag.length() / 2)).append(itemTag).toString();
							currentCommand = new Command(CommandCodes.READ_DATA_ITEMS, (byte) 0, (byte) 0, ByteUtil.fromHex(request));
							commLink.send(currentCommand);
							return;
						}

						if (interfaceType == 2) {
							interfaceType = 0;
							List items = ByteUtil.toDataItems(list);
							if (listeners != null) {
								for (int index = 0; index < items.size(); ++index) {
									DataItem item = (DataItem) items.get(index);
									boolean found = false;
									for (int known = 0; known < listeners.size(); ++known) {
										DataItem existing;
										if ((existing = listeners.get(known)).tag.equalsIgnoreCase(item.tag)) {
											found = true;
											break;
										}
									}

									if (!found) {
										listeners.add(item);
									}
								}

								callback.onReturnDataItems(listeners);
								return;
							}

							callback.onReturnDataItems(items);
							return;
						}

						callback.onReturnDataItems(ByteUtil.toDataItems(list));
						return;
					}

					callback.onReturnDataItems((List) null);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.DATA_ITEM_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					List items = ByteUtil.toDataItems(list);
					if (success && items.size() > 0) {
						callback.onReturnDataItem((DataItem) items.get(0));
						return;
					}

					callback.onReturnDataItem((DataItem) null);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TAG_VALUE_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String tagValue = TlvList.find(list, "DF824A").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						callback.onReturnTagValue(tagValue);
						return;
					}

					callback.onReturnTagValue("");
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SAVE_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						callback.onReturnSaveResult(true);
						return;
					}

					callback.onReturnSaveResult(false);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.DATA_TABLE_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						callback.onReturnDataTable(ByteUtil.toHashtable(list));
						return;
					}

					callback.onReturnDataTable((Hashtable) null);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TLV_DATA_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (success) {
						String tlvData = "";
						for (int index = 0; index < list.size(); ++index) {
							TlvEntry entry;
							if (!(entry = (TlvEntry) list.get(index)).tag.equalsIgnoreCase("DE")) {
								tlvData = new StringBuilder(String.valueOf(tlvData)).append(entry.tag).append(entry.length).append(entry.value).toString();
							}
						}

						callback.onReturnTlvData(tlvData);
						return;
					}

					callback.onReturnTlvData("");
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TSK_READY)) {
			if (command.getData().length == 1 && command.getData()[0] == 0) {
				String keyData;
				if ((keyData = ByteUtil.objectToHex(tskData, byte[].class)) == null) {
					keyData = "";
				}

				retryCount = 0;
				currentCommand = new Command(CommandCodes.SET_TSK, (byte) 0, (byte) 0, ByteUtil.fromHex(keyData));
				commLink.send(currentCommand);
			} else {
				Hashtable errorData;
				(errorData = new Hashtable<>()).put("errorMessage", "Failed to set TSK");
				callback.onReturnKeyResult(false, errorData);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TKEK_READY)) {
			if (command.getData().length == 1 && command.getData()[0] == 0) {
				String keyData;
				if ((keyData = ByteUtil.objectToHex(tkekData, byte[].class)) == null) {
					keyData = "";
				}

				retryCount = 0;
				currentCommand = new Command(CommandCodes.SET_TKEK, (byte) 0, (byte) 0, ByteUtil.fromHex(keyData));
				commLink.send(currentCommand);
			} else {
				Hashtable errorData;
				(errorData = new Hashtable<>()).put("errorMessage", "Failed to set TKEK");
				callback.onReturnKeyResult(false, errorData);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TCMACK_READY)) {
			if (command.getData().length == 1 && command.getData()[0] == 0) {
				String keyData;
				if ((keyData = ByteUtil.objectToHex(tcmackData, byte[].class)) == null) {
					keyData = "";
				}

				retryCount = 0;
				currentCommand = new Command(CommandCodes.SET_TCMACK, (byte) 0, (byte) 0, ByteUtil.fromHex(keyData));
				commLink.send(currentCommand);
			} else {
				Hashtable errorData;
				(errorData = new Hashtable<>()).put("errorMessage", "Failed to set TCMACK");
				callback.onReturnKeyResult(false, errorData);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TCMACK_RESULT)) {
			if (command.getData().length == 1 && command.getData()[0] == 0) {
				callback.onReturnKeyResult(true, (Hashtable) null);
			} else {
				Hashtable errorData;
				(errorData = new Hashtable<>()).put("errorMessage", "Failed to set TCMACK");
				callback.onReturnKeyResult(false, errorData);
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.KEY_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String resultData = TlvList.find(list, "DF827E").value;
			String errorData = TlvList.find(list, "DF827F").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					String data = resultData == null ? "" : resultData;
					String errorMessage = errorData == null ? "" : new String(ByteUtil.fromHex(errorData));
					Hashtable keyData = new Hashtable<>();
					if (success) {
						keyData.put("data", data);
					} else {
						keyData.put("errorMessage", errorMessage);
					}

					callback.onReturnKeyResult(success, keyData);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.KEY_DATA_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String resultData = TlvList.find(list, "DF827E").value;
			String errorData = TlvList.find(list, "DF827F").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					String data = resultData == null ? "" : resultData;
					String errorMessage = errorData == null ? "" : new String(ByteUtil.fromHex(errorData));
					Hashtable keyData = new Hashtable<>();
					if (success) {
						keyData.put("data", data);
					} else {
						keyData.put("errorMessage", errorMessage);
					}

					callback.onReturnKeyDataResult(success, keyData);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.KEY_STATUS)) {
			String statusData = TlvList.find(list, "DE").value;
			String errorData = TlvList.find(list, "DF827F").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					Hashtable keyData = new Hashtable<>();
					if (!success) {
						if (errorCode != null) {
							keyData.put("errorMessage", ByteUtil.describeError(errorCode));
						} else {
							keyData.put("errorMessage", errorData == null ? "" : new String(ByteUtil.fromHex(errorData)));
						}
					}

					callback.onReturnKeyResult(success, keyData);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.KEY_RESET_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnKeyResetResult(success);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.EXCHANGE_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String errorData = TlvList.find(list, "DF827F").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			String resultData = TlvList.find(list, "DF827E").value;
			if (statusData != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					Hashtable exchangeData = new Hashtable<>();
					if (success) {
						exchangeData.put("data", resultData == null ? "" : resultData);
					} else if (errorCode != null) {
						exchangeData.put("errorMessage", ByteUtil.describeError(errorCode));
					} else {
						exchangeData.put("errorMessage", errorData == null ? "" : new String(ByteUtil.fromHex(errorData)));
					}

					callback.onReturnExchangeResult(success, exchangeData);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.UPDATE_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnUpdateResult(success);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.SET_PARAMETER)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnSetParameterResult(success);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.RESEND_REQUEST)) {
			if (AudioManager.testing) {
				AudioManager.setTestResult(false);
				return;
			}

			// Only commands with an even second code byte are sent again
			if (currentCommand != null && currentCommand.getCode()[1] % 2 == 0) {
				commLink.send(currentCommand);
				return;
			}

			callback.onResendFailed();
		} else if (Arrays.equals(command.getCode(), CommandCodes.RANDOM_NUMBER)) {
			String randomNumber = TlvList.find(list, "CA").value;
			String ksn = TlvList.find(list, "DF70").value;

			try {
				Hashtable randomData;
				(randomData = new Hashtable<>()).put("randomNumber", randomNumber == null ? "" : randomNumber);
				randomData.put("ksn", ksn == null ? "" : ksn);
				callback.onReturnRandomNumber(randomData);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.CONFIG_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnConfigResult(success);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.DEVICE_STATUS)) {
			String deviceStatus;
			if ((deviceStatus = TlvList.find(list, "DF8329").value) != null) {
				callback.onReturnDeviceStatus(deviceStatus);
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.NFC_DETECT_REPLY) || Arrays.equals(command.getCode(), CommandCodes.NFC_STOP_REPLY)) {
			// Nothing to report for these responses
		} else if (Arrays.equals(command.getCode(), CommandCodes.NFC_READ_RESULT)) {
			String statusData = TlvList.find(list, "DE").value;
			String ndefData = TlvList.find(list, "DF8359").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			String ndefRecord = ndefData == null ? "" : ndefData;

			try {
				boolean success;
				switch (Integer.parseInt(statusData, 16)) {
					case 0:
						success = true;
						break;
					case 1:
						success = false;
						break;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
				}

				if (!success) {
					Hashtable errorData;
					(errorData = new Hashtable<>()).put("errorMessage", ByteUtil.describeError(errorCode));
					callback.onReturnNfcReadResult(false, errorData);
					return;
				}

				Hashtable nfcData;
				(nfcData = new Hashtable<>()).put("ndefRecord", new StringBuilder(String.valueOf(ndefRecord)).toString());
				callback.onReturnNfcReadResult(true, nfcData);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.NFC_STATUS)) {
			this.sendMessage(CommandCodes.NFC_STATUS_ACK, (byte) 0);
			String statusData = TlvList.find(list, "DF835A").value;
			String tagInfoData = TlvList.find(list, "DF8357").value;
			String cardUidData = TlvList.find(list, "DF821D").value;
			String errorCode = TlvList.find(list, "DF822D").value;
			String status = statusData == null ? "" : statusData;
			String tagInfo = tagInfoData == null ? "" : tagInfoData;
			String cardUid = cardUidData == null ? "" : cardUidData;

			try {
				NfcCardStatus nfcStatus;
				switch (Integer.parseInt(status, 16)) {
					case 0:
						nfcStatus = NfcCardStatus.WAITING_FOR_CARD;
						break;
					case 1:
						nfcStatus = NfcCardStatus.CARD_DETECTED;
						break;
					case 2:
						nfcStatus = NfcCardStatus.WAITING_CARD_REMOVAL;
						break;
					case 3:
						nfcStatus = NfcCardStatus.CARD_REMOVED;
						break;
					case 4:
						nfcStatus = NfcCardStatus.TIMEOUT;
						break;
					case 5:
						nfcStatus = NfcCardStatus.CARD_NOT_SUPPORTED;
						break;
					case 6:
						nfcStatus = NfcCardStatus.MULTIPLE_CARD_DETECTED;
						break;
					default:
						callback.onError(ErrorCode.UNKNOWN, "");
						return;
				}

				Hashtable nfcData;
				(nfcData = new Hashtable<>()).put("nfcTagInfo", tagInfo);
				nfcData.put("nfcCardUID", cardUid);
				if (errorCode != null && !errorCode.equals("")) {
					nfcData.put("errorMessage", ByteUtil.describeError(errorCode));
				}

				callback.onReturnNfcStatus(nfcStatus, nfcData);
			} catch (Exception ex) {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.VENDOR_TOKEN)) {
			String tokenData;
			if ((tokenData = TlvList.find(list, "DF826F").value) != null) {
				String token = CryptoUtil.decrypt(tokenData.substring(0, tokenData.length() - 6), CryptoUtil.toKey(callback.getVendorKey()));
				String tokenCheck = CryptoUtil.encrypt("VENDOR_CHECK_KEY_PLACEHOLDER", CryptoUtil.toKey(token));
				String sessionKey = CryptoUtil.encrypt(ByteUtil.xorHex(token, "SESSION_KEY_MASK_PLACEHOLDER"), CryptoUtil.toKey(callback.getVendorKey()));
				if (tokenCheck.substring(0, 6).equalsIgnoreCase(tokenData.substring(16, 22))) {
					callback.setSessionKey(sessionKey);
					callback.onSessionInitialized();
					return;
				}

				callback.onSessionError(SessionStatus.SessionError_InvalidVendorToken, "");
				return;
			}

			callback.onSessionError(SessionStatus.SessionError_FirmwareNotSupported, "");
		} else if (Arrays.equals(command.getCode(), CommandCodes.TEST_DATA_RESULT)) {
			String testItemData = TlvList.find(list, "DF8231").value;
			String testData = TlvList.find(list, "DF8232").value;
			String passData = TlvList.find(list, "DF8234").value;
			if (testItemData != null) {
				try {
					TestItem testItem;
					switch (Integer.parseInt(testItemData, 16)) {
						case 0:
							testItem = TestItem.TEST_UID;
							break;
						case 1:
							testItem = TestItem.TEST_BUZZER;
							break;
						case 2:
							testItem = TestItem.TEST_KEYPAD;
							break;
						case 3:
							testItem = TestItem.TEST_LCD;
							break;
						case 4:
							testItem = TestItem.TEST_ICC;
							break;
						case 5:
							testItem = TestItem.TEST_MAGHEAD;
							break;
						case 6:
							testItem = TestItem.TEST_LED;
							break;
						case 7:
							testItem = TestItem.TEST_EXTFLASH;
							break;
						case 8:
							testItem = TestItem.TEST_NFC;
							break;
						case 9:
							testItem = TestItem.TEST_BLUETOOTH;
							break;
						case 10:
							testItem = TestItem.TEST_TAMPER;
							break;
						case 11:
							testItem = TestItem.TEST_SAMCARD;
							break;
						case 12:
							testItem = TestItem.TEST_GPIO;
							break;
						case 13:
							testItem = TestItem.TEST_NFC_CARRIER;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					if (passData == null) {
						String data = testData == null ? "" : testData;
						callback.onReturnTestData(testItem, data);
						return;
					}

					try {
						if (Integer.parseInt(passData, 16) == 0) {
							callback.onReturnTestPassed(testItem, true);
							return;
						}

						callback.onReturnTestPassed(testItem, false);
					} catch (Exception ex) {
						callback.onError(ErrorCode.UNKNOWN, "");
					}
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.TEST_OUTCOME)) {
			String testItemData = TlvList.find(list, "DF8231").value;
			String testResultData = TlvList.find(list, "DF8233").value;
			String detailData = TlvList.find(list, "DF8232").value;
			if (testItemData != null && testResultData != null) {
				try {
					TestItem testItem;
					switch (Integer.parseInt(testItemData, 16)) {
						case 0:
							testItem = TestItem.TEST_UID;
							break;
						case 1:
							testItem = TestItem.TEST_BUZZER;
							break;
						case 2:
							testItem = TestItem.TEST_KEYPAD;
							break;
						case 3:
							testItem = TestItem.TEST_LCD;
							break;
						case 4:
							testItem = TestItem.TEST_ICC;
							break;
						case 5:
							testItem = TestItem.TEST_MAGHEAD;
							break;
						case 6:
							testItem = TestItem.TEST_LED;
							break;
						case 7:
							testItem = TestItem.TEST_EXTFLASH;
							break;
						case 8:
							testItem = TestItem.TEST_NFC;
							break;
						case 9:
							testItem = TestItem.TEST_BLUETOOTH;
							break;
						case 10:
							testItem = TestItem.TEST_TAMPER;
							break;
						case 11:
							testItem = TestItem.TEST_SAMCARD;
							break;
						case 12:
							testItem = TestItem.TEST_GPIO;
							break;
						case 13:
							testItem = TestItem.TEST_NFC_CARRIER;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					TestResult testResult;
					switch (Integer.parseInt(testResultData, 16)) {
						case 0:
							testResult = TestResult.SUCCESS;
							break;
						case 1:
							testResult = TestResult.FAIL;
							break;
						case 2:
							testResult = TestResult.CANCEL;
							break;
						case 3:
							testResult = TestResult.TIMEOUT;
							break;
						case 4:
							testResult = TestResult.NOT_DEFINE;
							break;
						case 5:
							testResult = TestResult.INVESTIGATE;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					this.sendMessage(CommandCodes.TEST_OUTCOME_ACK, (byte) 0);
					String detail = detailData == null ? "" : detailData;
					if (tlvUpdateFlag) {
						return;
					}

					callback.onReturnTestOutcome(testItem, testResult, detail);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.STATUS_CODE)) {
			String statusCodeData;
			if ((statusCodeData = TlvList.find(list, "DF73").value) != null) {
				try {
					int statusCode = Integer.parseInt(statusCodeData, 16);
					callback.onReturnStatusCode(statusCode);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else if (Arrays.equals(command.getCode(), CommandCodes.MODE_RESULT)) {
			String statusData;
			if ((statusData = TlvList.find(list, "DE").value) != null) {
				try {
					boolean success;
					switch (Integer.parseInt(statusData, 16)) {
						case 0:
							success = true;
							break;
						case 1:
							success = false;
							break;
						default:
							callback.onError(ErrorCode.UNKNOWN, "");
							return;
					}

					callback.onReturnModeResult(success);
				} catch (Exception ex) {
					callback.onError(ErrorCode.UNKNOWN, "");
				}
			} else {
				callback.onError(ErrorCode.UNKNOWN, "");
			}
		} else {
			callback.onError(ErrorCode.UNKNOWN, "API receive unknown command, maybe API is too old to support new firmware command, please try to update API");
		}
	}

}
