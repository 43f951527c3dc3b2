package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import com.bbpos.bbdevice001.CalibrationListener.AudioMode;
import com.bbpos.bbdevice001.CalibrationListener.CheckCardMode;
import com.bbpos.bbdevice001.CalibrationListener.Error;
import static com.bbpos.bbdevice001.CalibrationListener.delegate;
import java.util.regex.Pattern;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.nio.ByteBuffer;


/**
 * Internal class for handling sessions with peripherals
 *
 */
class BBDeviceServiceClass_BTv4 {
	// Battery voltage curve, 101 ascending steps
	private static final double[] batteryVoltageTable = {3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579,
			3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644,
			3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692,
			3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743, 3.748, 3.753,
			3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.83, 3.837,
			3.843, 3.85, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.94, 3.948,
			3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.11};
	private static CalibrationListener controller;
	private static DataListener link;
	protected static String result = "";
	protected static String keyType = "";
	protected static int localNum = -1;
	protected static int errorCode = -1;
	protected static String KSN = "";
	protected static String serialNumber = "";
	protected static String data = "";
	protected static int cmdId = -1;
	protected static String cardholderName = "";
	private static Packet lastCommand;
	private static Packet pendingCommand;
	private static int retryCounter;
	protected static boolean isReady = false;
	protected static boolean collectingSignatureEnabled = false;
	protected static boolean busy = false;
	protected static boolean collectingBatteryVoltage = false;
	private static boolean waitingForResponse = false;
	private static String collectedSignature = "";
	private static boolean sessionStarted = false;
	private static boolean cancelRequested = false;
	private static int[] keyIndices;
	private static String[] displayMessages;
	private static String[] displayTitles;
	private static String[] optionLabels;
	private static String[] optionValues;
	private static int selectedIndex;
	private static int optionCount;
	private static Hashtable<Integer, String> messageTable;
	private static byte[] pendingData;
	private static List<String> logLines;
	private static Object sessionLock;
	private static Object commandLock;
	private static Object responseLock;
	private static Object dataLock;
	protected int retryCount = 0;
	protected List<DeviceRecord> applicationList = null;
	private static final String TAG = BBDeviceServiceClass_BTv4.class.getName();

	protected BBDeviceServiceClass_BTv4(CalibrationListener callback) {
		// The callback is static, so each new instance replaces it for all instances.
		controller = callback;
	}

	/**
	 * Start a session, unless one is already running
	 */
	protected void startSession(CalibrationListener.AudioMode mode, BluetoothSocket socket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, PipedInputStream pipedInputStream, boolean secure, Object callback, Hashtable<String, String> autoConfigSettings, InputStream inputStream, OutputStream outputStream, PipedInputStream cardReaderPipedInputStream, PipedOutputStream cardReaderPipedOutputStream ) {
		// Only one session can exist at a time. A call while one exists is ignored, even with a
		// different mode or different streams.
		if (link == null) {
			link = new DataListener(controller, this, mode, socket, bluetoothGatt, characteristic, pipedInputStream, secure, callback, autoConfigSettings, inputStream, outputStream, cardReaderPipedInputStream, cardReaderPipedOutputStream);
		}
	}

	/**
	 * Stop a session
	 */
	protected void stopSession() {
		if (link != null) {
			// The controller stays set after stop, so startSession does nothing until exitMode
			// clears it.
			link.stop();
		}
	}

	/**
	 * Leave the given mode if it is the current one
	 */
	protected void exitMode(CalibrationListener.AudioMode mode) {
		if (link == null) {
			return;
		}
		if (mode == link.getMode()) {
			if (link != null) {
				link.exit();
				link = null;
			}
		} else {
			// Asking to leave a mode that is not the current one reports an error and keeps the
			// session.
			controller.onError(CalibrationListener.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Get the current session mode
	 *
	 * @return the current session mode
	 */
	protected CalibrationListener.AudioMode getMode() {
		if (link != null) {
			return link.getMode();
		} else {
			// NONE is returned when no session exists.
			return CalibrationListener.AudioMode.NONE;
		}
	}

	/**
	 * Clear the last command packet
	 */
	protected void clearLastPacket() {
		lastCommand = null;
	}

	/**
	 * Parse a response from the BBPOS
	 *
	 * @param apdu             the APDU data
	 * @param commandSent      true if command was sent
	 */
	protected void parseResponse(final byte[] apdu, boolean commandSent) {

		if (apdu.length > 5) {
			// Payload length from bytes 3 and 4
			int len = ((apdu[3] & 0xFF) << 8) | (apdu[4] & 0xFF);
			if (apdu.length >= len + 6) {
				// The frame is a 5-byte header, len payload bytes, then one checksum byte over the
				// header and payload. For len = 2 the frame needs 8 bytes: bytes 0 to 6 are
				// checked against byte 7. Bytes past len + 6 are ignored.
				byte[] unsig = new byte[len + 5];
				System.arraycopy(apdu, 0, unsig, 0, unsig.length);
				if (Checksum.compute(unsig) == apdu[unsig.length]) {
					Packet packet = new Packet(apdu);
					// A packet that is not a reply to a sent command, and is not cmd0010, retires
					// the last command. It is kept as pendingCommand, rebuilt from its command
					// code with both bytes zeroed.
					if (!Arrays.equals(packet.getHeader(), CommandCodes.cmd0010) && !commandSent) {
						if (lastCommand != null) {
							pendingCommand = new Packet(lastCommand.getHeader(), (byte) 0x00, (byte) 0x00, null);
						}
						lastCommand = null;
					}

					// busy latches the LOW report so onBatteryLow fires once. It is cleared only
					// when a packet reports a battery status other than 1 or 2.
					if (packet.getBatteryStatus() == 1) {
						if (!busy) {
							controller.onBatteryLow(CalibrationListener.BatteryStatus.LOW);
							busy = true;
						}
					} else if (packet.getBatteryStatus() == 2) {
						// A critically low battery stops parsing for every other command, so its
						// response is never handled. Only the commands listed here still go
						// through.
						if (!Arrays.equals(packet.getHeader(), CommandCodes.cmd030E)
								&& !Arrays.equals(packet.getHeader(), CommandCodes.cmd0010)
								&& !Arrays.equals(packet.getHeader(), CommandCodes.cmd0005)
								&& !Arrays.equals(packet.getHeader(), CommandCodes.cmd0313)
								&& !Arrays.equals(packet.getHeader(), CommandCodes.cmd0314)
								&& !Arrays.equals(packet.getHeader(), CommandCodes.cmd0310)) {
							controller.onBatteryLow(CalibrationListener.BatteryStatus.CRITICALLY_LOW);
							return;
						}
					} else {
						busy = false;
					}

					// Only status 0x00 is passed on for handling. Status 0x0A, and any code not
					// listed here, falls through with no callback.
					if (packet.getCode() == 0x00) {
						handleResponse(packet, commandSent);
					} else if (packet.getCode() == 0x0F) {
						resendLastCommand((byte) 0x00);
					} else if (packet.getCode() == 0x0D) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					} else if (packet.getCode() == 0x0C) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					} else if (packet.getCode() == 0x0B) {
						String operationStr = "";
						byte[] value = packet.getPayload();
						if (value != null && value.length > 0) {
							// Status 0x0B carries TLV data whose DF59 tag names the command or
							// callback the device is still busy with. An unmatched code leaves the
							// name empty but keeps the prefix.
							String DF59 = TlvParser.find(TlvParser.parse(BytesToText.toHex(value)), "DF59").value;
							if (DF59 != null) {
								byte[] DF59b = BytesToText.fromHex(DF59);
								if (Arrays.equals(DF59b, CommandCodes.cmd8100)) {
									operationStr = "checkCard";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd8104)) {
									operationStr = "startPinEntry";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd810E)) {
									operationStr = "encryptDataWithSettings";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd8130)) {
									operationStr = "enableAccountSelection";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd8202)) {
									operationStr = "enableInputAmount";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd8206)) {
									operationStr = "setAmount";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd823A)) {
									operationStr = "startGetPhoneNumber";
								} else if (DF59.equalsIgnoreCase("820E")) {
									operationStr = "onRequestEnablePinEntry";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd0240)) {
									operationStr = "onRequestSetAmount";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd023E)) {
									operationStr = "onWaitingForCard";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd020A)) {
									operationStr = "onRequestSelectApplication";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd0212)) {
									operationStr = "onRequestPinEntry";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd0228)) {
									operationStr = "onRequestFinalConfirm";
								} else if (Arrays.equals(DF59b, CommandCodes.cmd0248)) {
									operationStr = "onRequestOnlineProcess";
								}
								operationStr = "Device busy with command or waiting for callback: " + operationStr;
							}
						}
						controller.onError(CalibrationListener.Error.DEVICE_BUSY, operationStr);
						return;
					} else if (packet.getCode() == 0x0A) {
						// status 0x0A is ignored
					} else if (packet.getCode() == 0x09) {
						controller.onError(CalibrationListener.Error.HARDWARE_NOT_SUPPORTED, "");
						return;
					}
				} else {
					// A checksum mismatch is reported the same way as a short or truncated frame,
					// as status 0x0F.
					resendLastCommand((byte) 0x0F);
				}
			} else {
				resendLastCommand((byte) 0x0F);
			}
		} else {
			resendLastCommand((byte) 0x0F);
		}
	}

	protected static String cardholderText = "";
	protected static int currentStep = -1;
	protected static String keyId = "";
	protected static String commandText = "";
	protected static String keyDataSource = "";
	private static int resendCount;
	protected static boolean deviceCheckPending = false;
	protected static boolean criticalBatteryReported = false;
	private static boolean panRequested = false;
	private static String pendingAmountTags = "";
	private static boolean readyReceived = false;
	private static boolean collectingResponses = false;
	private static int[] expectedTags;
	private static String[] tagNames;
	private static String[] tagValues;
	private static String[] hexCommands;
	private static int apduIndex;
	private static Hashtable<Integer, String> lastResult;
	private static List<String> collectedTags;
	private static Object keyData;
	private static Object tkekData;
	private static Object tcmackData;
	private static Object keyBundleData;

	protected void handleResponse(Packet response, boolean isCancelled) {

		List<TreeNode> topNodes = TlvParser.parse(BytesToText.bytesToHex(response.getPayload()));

		if (topNodes == null && !Arrays.equals(response.getHeader(), CommandCodes.TSK_RESULT) && !Arrays.equals(response.getHeader(), CommandCodes.TKEK_RESULT)
			&& !Arrays.equals(response.getHeader(), CommandCodes.TCMACK_RESULT) && !Arrays.equals(response.getHeader(), CommandCodes.KEY_BUNDLE_RESULT)) {
			resendLastCommand((byte) 12);
			return;
		}

		String errorMessage = TlvParser.find(topNodes, "DF822D").value;

		if (errorMessage != null) {
			if (Arrays.equals(response.getHeader(), CommandCodes.AMOUNT_REQUEST)) {
				sendCommandWithoutData(CommandCodes.AMOUNT_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.DISPLAY_MESSAGE)) {
				sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.MESSAGE_CODE)) {
				sendCommandWithoutData(CommandCodes.MESSAGE_CODE_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.READER_STATUS)) {
				sendCommandWithoutData(CommandCodes.READER_STATUS_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.CARD_CHECK_RESULT)) {
				sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.PIN_ENTRY_RESULT)) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.FIRMWARE_PROGRESS)) {
				sendCommandWithoutData(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.OPERATION_STATUS)) {
				sendCommandWithoutData(CommandCodes.OPERATION_STATUS_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.PRINT_RESULT)) {
				sendCommandWithoutData(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
				sendCommandWithoutData(CommandCodes.FINAL_CONFIRM_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.ENCRYPTED_DATA)) {
				sendCommandWithoutData(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.AMOUNT_RESULT)) {
				sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.CONTROL_RESULT)) {
				sendCommandWithoutData(CommandCodes.CONTROL_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.MULTIPLE_INPUT)) {
				sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.INPUT_METHOD)) {
				sendCommandWithoutData(CommandCodes.INPUT_METHOD_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.TRANSACTION_RESULT)) {
				sendCommandWithoutData(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.ONLINE_REQUEST)) {
				sendCommandWithoutData(CommandCodes.ONLINE_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.EMV_DATA)) {
				sendCommandWithoutData(CommandCodes.EMV_DATA_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.RAW_DATA)) {
				sendCommandWithoutData(CommandCodes.RAW_DATA_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.PHONE_ENTRY)) {
				sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.CHECK_CARD_MODE)) {
				sendCommandWithoutData(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.SESSION_READY)) {
				sendCommandWithoutData(CommandCodes.SESSION_READY_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.SECURITY_DATA)) {
				sendCommandWithoutData(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.MODE_RESULT)) {
				sendCommandWithoutData(CommandCodes.MODE_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.TAG_LIST)) {
				sendCommandWithoutData(CommandCodes.TAG_LIST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_LIST)) {
				sendCommandWithoutData(CommandCodes.KEY_LIST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.PIN_ENTRY_RESULT_2)) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.SIGNATURE_REQUEST)) {
				sendCommandWithoutData(CommandCodes.SIGNATURE_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.DEVICE_SETTING_RESULT)) {
				sendCommandWithoutData(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.DISPLAY_TEXT_REQUEST)) {
				sendCommandWithoutData(CommandCodes.DISPLAY_TEXT_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
				sendCommandWithoutData(CommandCodes.CLEAR_DISPLAY_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.TIMEOUT_NOTICE)) {
				sendCommandWithoutData(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.TIP_REQUEST)) {
				sendCommandWithoutData(CommandCodes.TIP_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.RECEIPT_REQUEST)) {
				sendCommandWithoutData(CommandCodes.RECEIPT_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.SELECTION_RESULT)) {
				sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.VAS_RESULT)) {
				sendCommandWithoutData(CommandCodes.VAS_RESULT_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			} else if (Arrays.equals(response.getHeader(), CommandCodes.VAS_SELECT_REQUEST)) {
				sendCommandWithoutData(CommandCodes.VAS_SELECT_REQUEST_ACK, (byte) 0);
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage));
				return;
			}
		}

		if (Arrays.equals(response.getHeader(), CommandCodes.DEVICE_INFO)) {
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
				for (int i = 0; i < batteryVoltageTable.length && level > batteryVoltageTable[i]; i++) {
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

			if (deviceCheckPending) {
				controller.onDeviceCheck(true);
			} else if (isReady) {
				try {
					optionalData.put("isNewProtocol", "true");
					com.bbpos.bbdevice.ota.BBDeviceOTAController otaController = com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null);
					otaController.internalFunction2(optionalData);
				} catch (Throwable t) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
				sendKeyBundle(dukptTransportKeys);
			} else {
				controller.onReturnDeviceInfo(optionalData);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.AMOUNT_REQUEST)) {
			sendCommandWithoutData(CommandCodes.AMOUNT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestAmount();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.DISPLAY_MESSAGE)) {
			try {
				String index = TlvParser.find(topNodes, "DF0D").value;
				int i = Integer.parseInt(index, 16);
				CalibrationListener.DisplayText indicator;
				switch (i) {
				case 1:
					indicator = CalibrationListener.DisplayText.AMOUNT;
					break;
				case 2:
					indicator = CalibrationListener.DisplayText.AMOUNT_OK_OR_NOT;
					break;
				case 3:
					indicator = CalibrationListener.DisplayText.APPROVED;
					break;
				case 4:
					indicator = CalibrationListener.DisplayText.CALL_YOUR_BANK;
					break;
				case 5:
					indicator = CalibrationListener.DisplayText.CANCEL_OR_ENTER;
					break;
				case 6:
					indicator = CalibrationListener.DisplayText.CARD_ERROR;
					break;
				case 7:
					indicator = CalibrationListener.DisplayText.DECLINED;
					break;
				case 8:
					sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
					return;
				case 9:
					if (cardholderText.equals("010000")) {
						sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
						return;
					}
					indicator = CalibrationListener.DisplayText.ENTER_PIN;
					break;
				case 10:
					indicator = CalibrationListener.DisplayText.INCORRECT_PIN;
					break;
				case 11:
					indicator = CalibrationListener.DisplayText.INSERT_CARD;
					break;
				case 12:
					indicator = CalibrationListener.DisplayText.NOT_ACCEPTED;
					break;
				case 13:
					indicator = CalibrationListener.DisplayText.PIN_OK;
					break;
				case 14:
					indicator = CalibrationListener.DisplayText.PLEASE_WAIT;
					break;
				case 15:
					indicator = CalibrationListener.DisplayText.PROCESSING_ERROR;
					break;
				case 16:
					indicator = CalibrationListener.DisplayText.REMOVE_CARD;
					break;
				case 17:
					indicator = CalibrationListener.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case 18:
					indicator = CalibrationListener.DisplayText.USE_MAG_STRIPE;
					break;
				case 19:
					indicator = CalibrationListener.DisplayText.TRY_AGAIN;
					break;
				case 20:
					indicator = CalibrationListener.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case 21:
					indicator = CalibrationListener.DisplayText.TRANSACTION_TERMINATED;
					break;
				case 22:
					indicator = CalibrationListener.DisplayText.TRY_ANOTHER_INTERFACE;
					break;
				case 23:
					indicator = CalibrationListener.DisplayText.ONLINE_REQUIRED;
					break;
				case 24:
					indicator = CalibrationListener.DisplayText.PROCESSING;
					break;
				case 25:
					indicator = CalibrationListener.DisplayText.WELCOME;
					break;
				case 26:
					indicator = CalibrationListener.DisplayText.MULTIPLE_CARDS_DETECTED;
					break;
				case 27:
					indicator = CalibrationListener.DisplayText.CAPK_LOADING_FAILED;
					break;
				case 31:
					indicator = CalibrationListener.DisplayText.LAST_PIN_TRY;
					break;
				case 32:
					indicator = CalibrationListener.DisplayText.INSERT_OR_TAP_CARD;
					break;
				case 33:
					indicator = CalibrationListener.DisplayText.SELECT_ACCOUNT;
					break;
				case 34:
					indicator = CalibrationListener.DisplayText.APPROVED_PLEASE_SIGN;
					break;
				case 35:
					indicator = CalibrationListener.DisplayText.TAP_CARD_AGAIN;
					break;
				case 36:
					indicator = CalibrationListener.DisplayText.REMOVE_CARD;
					break;
				case 37:
					indicator = CalibrationListener.DisplayText.AUTHORISING;
					break;
				case 38:
					indicator = CalibrationListener.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case 39:
					indicator = CalibrationListener.DisplayText.INSERT_OR_SWIPE_CARD;
					break;
				case 40:
					indicator = CalibrationListener.DisplayText.MULTIPLE_CARDS_DETECTED;
					break;
				case 43:
					indicator = CalibrationListener.DisplayText.TIMEOUT;
					break;
				case 44:
					indicator = CalibrationListener.DisplayText.APPLICATION_EXPIRED;
					break;
				case 45:
					indicator = CalibrationListener.DisplayText.FINAL_CONFIRM;
					break;
				case 46:
					indicator = CalibrationListener.DisplayText.SHOW_THANK_YOU;
					break;
				case 47:
					indicator = CalibrationListener.DisplayText.REMOVE_CARD;
					break;
				case 48:
					indicator = CalibrationListener.DisplayText.PIN_TRY_LIMIT_EXCEEDED;
					break;
				case 49:
					indicator = CalibrationListener.DisplayText.NOT_ICC_CARD;
					break;
				case 50:
					indicator = CalibrationListener.DisplayText.CARD_INSERTED;
					break;
				case 51:
					indicator = CalibrationListener.DisplayText.CARD_REMOVED;
					break;
				case 52:
					indicator = CalibrationListener.DisplayText.NO_EMV_APPS;
					break;
				default:
					sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 12);
					return;
				}
				sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onDisplayMessage(indicator);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.DISPLAY_MESSAGE_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MESSAGE_CODE)) {
			try {
				String codeIdString = TlvParser.find(topNodes, "DF8226").value;
				int codeId = Integer.parseInt(codeIdString, 16);
				sendCommandWithoutData(CommandCodes.MESSAGE_CODE_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onMessageCode(codeId);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.MESSAGE_CODE_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.READER_STATUS)) {
			try {
				String statuses = TlvParser.find(topNodes, "DF837D").value;
				int status = Integer.parseInt(statuses.substring(0, 2), 16);
				int result = Integer.parseInt(statuses.substring(2, 4), 16);

				CalibrationListener.ReaderStatus indicator = null;
				switch (status) {
				case 0x00:
					break;
				case 0x01:
					indicator = CalibrationListener.ReaderStatus.NOT_READY;
					break;
				case 0x02:
					indicator = CalibrationListener.ReaderStatus.IDLE;
					break;
				case 0x03:
					indicator = CalibrationListener.ReaderStatus.READY_TO_READ;
					break;
				case 0x04:
					indicator = CalibrationListener.ReaderStatus.PROCESSING;
					break;
				case 0x05:
					indicator = CalibrationListener.ReaderStatus.CARD_READ_SUCCESS;
					break;
				case 0x06:
					indicator = CalibrationListener.ReaderStatus.PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
					break;
				default:
					return;
				}

				CalibrationListener.IndicatorResult resultIndicator = null;
				switch (result) {
				case 0x00:
					break;
				case 0x01:
					resultIndicator = CalibrationListener.IndicatorResult.SUCCESS;
					break;
				case 0x02:
					resultIndicator = CalibrationListener.IndicatorResult.ALERT;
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
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CHECK_CARD_STATUS)) {
			String poweredBy = TlvParser.find(topNodes, "DF35").value;
			String mode = TlvParser.find(topNodes, "DF0E").value;
			String statusError = TlvParser.find(topNodes, "DF822D").value;
			if (statusError != null) {
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(statusError));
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					controller.onCancelResult(isBattery);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else if (mode != null) {
				try {
					int mode_ = Integer.parseInt(mode, 16);
					CalibrationListener.CheckCardMode modeMessage;
					switch (mode_) {
					case 0x01:
						modeMessage = CalibrationListener.CheckCardMode.SWIPE;
						break;
					case 0x02:
						modeMessage = CalibrationListener.CheckCardMode.INSERT;
						break;
					case 0x03:
						modeMessage = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT;
						break;
					case 0x04:
						modeMessage = CalibrationListener.CheckCardMode.TAP;
						break;
					case 0x05:
						modeMessage = CalibrationListener.CheckCardMode.SWIPE_OR_TAP;
						break;
					case 0x06:
						modeMessage = CalibrationListener.CheckCardMode.INSERT_OR_TAP;
						break;
					case 0x07:
						modeMessage = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
						break;
					case 0x09:
						modeMessage = CalibrationListener.CheckCardMode.MANUAL_PAN_ENTRY;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					controller.onCheckCardMode(modeMessage);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CARD_CHECK_RESULT)) {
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
				CalibrationListener.PinEntryResult pinEntryResult;
				switch (Integer.parseInt(pinResult_, 16)) {
				case 0:
					pinEntryResult = CalibrationListener.PinEntryResult.ENTERED;
					break;
				case 1:
					pinEntryResult = CalibrationListener.PinEntryResult.CANCEL;
					break;
				case 2:
					pinEntryResult = CalibrationListener.PinEntryResult.TIMEOUT;
					break;
				case 3:
					pinEntryResult = CalibrationListener.PinEntryResult.KEY_ERROR;
					break;
				case 4:
					pinEntryResult = CalibrationListener.PinEntryResult.BYPASS;
					break;
				case 5:
					pinEntryResult = CalibrationListener.PinEntryResult.WRONG_PIN_LENGTH;
					break;
				case 6:
					pinEntryResult = CalibrationListener.PinEntryResult.INCORRECT_PIN;
					break;
				case 7:
					sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				default:
					sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
					controller.onError(CalibrationListener.Error.UNKNOWN, "Unknown PinEntryResult");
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
						sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
						return;
					}
					sendCommand(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0, BytesToText.hexToBytes("DE0100"));
					if (!isCancelled) {
						controller.onCancelResult(isSuccess);
					}
				} catch (Exception e) {
					sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
				}
			} else if (cardCheckMode != null) {
				try {
					int result = Integer.parseInt(cardCheckMode, 16);
					Hashtable dataList = null;

					CalibrationListener.CheckCardResult resultMessage;
					switch (result) {
					case 0x00:
						resultMessage = CalibrationListener.CheckCardResult.NO_CARD;
						break;
					case 0x01:
						resultMessage = CalibrationListener.CheckCardResult.INSERTED_CARD;
						break;
					case 0x02: {
						resultMessage = CalibrationListener.CheckCardResult.MCR;
						if (pemv != null) {
							CardInfo cardInfo = new CardInfo(BytesToText.hexToBytes(pemv));
							if (cardInfo.checksumFailed) {
								sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
								controller.onError(CalibrationListener.Error.CRC_ERROR, "");
								return;
							}
							dataList = cardInfo.toHashtable();
							if (((String) dataList.get("formatID")).equals("61")) {
								if (ed == null || sc == null) {
									sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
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
						resultMessage = CalibrationListener.CheckCardResult.TAP_CARD_DETECTED;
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

						resultMessage = CalibrationListener.CheckCardResult.MANUAL_PAN_ENTRY;
						break;
					}
					case 0xF9:
						resultMessage = CalibrationListener.CheckCardResult.KEY_ERROR;
						break;
					case 0xFA: {
						String message = BytesToText.hexToAscii(cardError);
						sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);
						controller.onError(CalibrationListener.Error.INPUT_INVALID, message);
						return;
					}
					case 0xFC:
						resultMessage = CalibrationListener.CheckCardResult.MAG_HEAD_FAIL;
						break;
					case 0xFE:
						resultMessage = CalibrationListener.CheckCardResult.BAD_SWIPE;
						break;
					case 0xFF:
						resultMessage = CalibrationListener.CheckCardResult.NOT_ICC;
						break;
					default:
						sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
						return;
					}
					sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 0);

					if (panRequested) {
						panRequested = false;
						String pan2 = "";
						if (resultMessage == CalibrationListener.CheckCardResult.MCR) {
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
							Hashtable emvData = CalibrationListener.parseTags(tlvData);
							if (emvData != null) {
								if (dataList == null) {
									dataList = new Hashtable<>();
								}
								Object[] keys = emvData.keySet().toArray();
								Arrays.sort(keys);
								for (Object key : keys) {
									dataList.put(key, emvData.get(key));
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
					sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.CARD_CHECK_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CHECK_CARD_MODE)) {
			String modeString = TlvParser.find(topNodes, "DF0E").value;
			if (modeString != null) {
				try {
					CalibrationListener.CheckCardMode mode;
					switch (Integer.parseInt(modeString, 16)) {
					case 0x01:
						mode = CalibrationListener.CheckCardMode.SWIPE;
						break;
					case 0x02:
						mode = CalibrationListener.CheckCardMode.INSERT;
						break;
					case 0x03:
						mode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT;
						break;
					case 0x04:
						mode = CalibrationListener.CheckCardMode.TAP;
						break;
					case 0x05:
						mode = CalibrationListener.CheckCardMode.SWIPE_OR_TAP;
						break;
					case 0x06:
						mode = CalibrationListener.CheckCardMode.INSERT_OR_TAP;
						break;
					case 0x07:
						mode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
						break;
					case 0x09:
						mode = CalibrationListener.CheckCardMode.MANUAL_PAN_ENTRY;
						break;
					default:
						sendCommandWithoutData(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
						return;
					}
					sendCommandWithoutData(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onCheckCardMode(mode);
					}
				} catch (Exception e) {
					sendCommandWithoutData(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.CHECK_CARD_MODE_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.INPUT_METHOD_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					if (isSuccess) {
						Hashtable data = new Hashtable<>();
						controller.onPinEntry(CalibrationListener.PinEntryResult.CANCEL, data);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						if (inputError != null) {
							controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, BytesToText.hexToAscii(inputError));
						} else {
							controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
						}
						return;
					}

					if (!isCancelled) {
						CalibrationListener.PinEntrySource method = CalibrationListener.PinEntrySource.KEYPAD;
						if (aci != null) {
							int aci_ = Integer.parseInt(aci, 16);
							if (aci_ == 0) {
								method = CalibrationListener.PinEntrySource.PHONE;
							} else {
								method = CalibrationListener.PinEntrySource.KEYPAD;
							}
						}
						controller.onInputMethod(method);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PIN_ENTRY_RESULT)) {
			String pinResult = TlvParser.find(topNodes, "DF51").value;
			String epb = TlvParser.find(topNodes, "CE").value;
			String randomNumber_ = TlvParser.find(topNodes, "DF05").value;
			String randomNumber__ = TlvParser.find(topNodes, "CA").value;
			String encWorkingKey = TlvParser.find(topNodes, "DF5C").value;

			if (pinResult == null) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
				return;
			}

			try {
				CalibrationListener.PinEntryResult result;
				switch (Integer.parseInt(pinResult, 16)) {
				case 0:
					result = CalibrationListener.PinEntryResult.ENTERED;
					break;
				case 1:
					result = CalibrationListener.PinEntryResult.CANCEL;
					break;
				case 2:
					result = CalibrationListener.PinEntryResult.TIMEOUT;
					break;
				case 3:
					result = CalibrationListener.PinEntryResult.KEY_ERROR;
					break;
				case 4:
					result = CalibrationListener.PinEntryResult.BYPASS;
					break;
				case 5:
					result = CalibrationListener.PinEntryResult.WRONG_PIN_LENGTH;
					break;
				case 6:
					result = CalibrationListener.PinEntryResult.INCORRECT_PIN;
					break;
				case 7:
					sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				default:
					sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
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

				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPinEntry(result, data);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PIN_ENTRY_RESULT_2)) {
			String pinResult = TlvParser.find(topNodes, "DF51").value;
			String epb = TlvParser.find(topNodes, "CE").value;
			String randomNumber_ = TlvParser.find(topNodes, "DF05").value;
			String randomNumber__ = TlvParser.find(topNodes, "CA").value;
			String encWorkingKey = TlvParser.find(topNodes, "DF5C").value;

			if (pinResult == null) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
				return;
			}

			try {
				CalibrationListener.PinEntryResult result;
				switch (Integer.parseInt(pinResult, 16)) {
				case 0:
					result = CalibrationListener.PinEntryResult.ENTERED;
					break;
				case 1:
					result = CalibrationListener.PinEntryResult.CANCEL;
					break;
				case 2:
					result = CalibrationListener.PinEntryResult.TIMEOUT;
					break;
				case 3:
					result = CalibrationListener.PinEntryResult.KEY_ERROR;
					break;
				case 4:
					result = CalibrationListener.PinEntryResult.BYPASS;
					break;
				case 5:
					result = CalibrationListener.PinEntryResult.WRONG_PIN_LENGTH;
					break;
				case 6:
					result = CalibrationListener.PinEntryResult.INCORRECT_PIN;
					break;
				case 7:
					sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				default:
					sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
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

				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPinEntry(result, data);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.PIN_ENTRY_RESULT_2_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PROVISION_RESULT)) {
			String provisionResult = TlvParser.find(topNodes, "DE").value;
			String serialNumber = TlvParser.find(topNodes, "DF1F").value;
			String randomNumber = TlvParser.find(topNodes, "DF06").value;

			try {
				int provisionResult_ = Integer.parseInt(provisionResult, 16);
				switch (provisionResult_) {
				case 0:
					break;
				case 1:
					controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					break;
				default:
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					break;
				}
			} catch (Exception e) {
				// an unparsable provision result is ignored
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ENCRYPTED_DATA)) {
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
					sendCommandWithoutData(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 12);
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

				sendCommandWithoutData(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onEncryptedData(isSuccess, dataList);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.ENCRYPTED_DATA_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.FINAL_CONFIRM_REQUEST)) {
			sendCommandWithoutData(CommandCodes.FINAL_CONFIRM_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestFinalConfirm();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.STATUS_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.UPDATE_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						String message = BytesToText.hexToAscii(updateFirmwareError);
						controller.onError(CalibrationListener.toErrorCode(updateFirmwareError), message);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SESSION_READY)) {
			sendCommandWithoutData(CommandCodes.SESSION_READY_ACK, (byte) 0);
			if (!pendingAmountTags.equals("")) {
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.SEND_DATA, (byte) 0, (byte) 0, BytesToText.hexToBytes(pendingAmountTags));
				pendingAmountTags = "";
				link.send(lastCommand);
			} else {
				readyReceived = true;
				if (!isCancelled) {
					controller.onSessionReady();
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SEND_APDU_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (!isSuccess) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MULTIPLE_INPUT)) {
			String sync = TlvParser.find(topNodes, "DF27").value;
			String commandCodeResult = TlvParser.find(topNodes, "DF3E").value;

			if (sync == null || commandCodeResult == null) {
				sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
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
				sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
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
					sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 12);
				return;
			}

			sendCommandWithoutData(CommandCodes.MULTIPLE_INPUT_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onMultipleInputs(multipleInputList, result);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.INPUT_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.INPUT_METHOD)) {
			String aci = TlvParser.find(topNodes, "DF8205").value;

			sendCommandWithoutData(CommandCodes.INPUT_METHOD_ACK, (byte) 0);

			if (!isCancelled) {
				CalibrationListener.PinEntrySource method = CalibrationListener.PinEntrySource.PHONE;
				if (aci != null) {
					int aci_ = Integer.parseInt(aci, 16);
					if (aci_ == 0) {
						method = CalibrationListener.PinEntrySource.PHONE;
					} else {
						method = CalibrationListener.PinEntrySource.KEYPAD;
					}
				}
				controller.onInputMethod(method);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SECURITY_DATA)) {
			String serialNumber = TlvParser.find(topNodes, "DF3B").value;
			String otaFirmwareKvc = TlvParser.find(topNodes, "DF3C").value;
			String tr31VerificationData = TlvParser.find(topNodes, "DF3D").value;

			if (serialNumber != null) {
				sendCommandWithoutData(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onSerialNumber(serialNumber);
				} else if (Arrays.equals(lastCommand.getHeader(), CommandCodes.SERIAL_NUMBER_REQUEST)) {
					resendLastCommand((byte) 0);
				}
			} else if (otaFirmwareKvc != null) {
				sendCommandWithoutData(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onFirmwareKvc(otaFirmwareKvc);
				}
			} else if (tr31VerificationData != null) {
				sendCommandWithoutData(CommandCodes.SECURITY_DATA_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onTr31VerificationData(tr31VerificationData);
				}
			} else {
				sendCommandWithoutData(CommandCodes.SECURITY_DATA_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.START_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TRANSACTION_RESULT)) {
			String transactionStatus = TlvParser.find(topNodes, "DF2A").value;
			String transactionType = TlvParser.find(topNodes, "9F34").value;
			String errorCode = TlvParser.find(topNodes, "DF825D").value;

			if (transactionStatus != null) {
				try {
					CalibrationListener.TransactionResult transactionResult;
					switch (Integer.parseInt(transactionStatus, 16)) {
					case 0:
						transactionResult = CalibrationListener.TransactionResult.APPROVED;
						break;
					case 1:
						transactionResult = CalibrationListener.TransactionResult.TERMINATED;
						break;
					case 2:
						transactionResult = CalibrationListener.TransactionResult.DECLINED;
						break;
					case 3:
						transactionResult = CalibrationListener.TransactionResult.CANCELED_OR_TIMEOUT;
						break;
					case 4:
						transactionResult = CalibrationListener.TransactionResult.CAPK_FAIL;
						break;
					case 5:
						transactionResult = CalibrationListener.TransactionResult.NOT_ICC;
						break;
					case 6:
						transactionResult = CalibrationListener.TransactionResult.CARD_BLOCKED;
						break;
					case 7:
						transactionResult = CalibrationListener.TransactionResult.DEVICE_ERROR;
						break;
					case 8:
						transactionResult = CalibrationListener.TransactionResult.CARD_NOT_SUPPORTED;
						break;
					case 9:
						transactionResult = CalibrationListener.TransactionResult.MISSING_MANDATORY_DATA;
						break;
					case 10:
						transactionResult = CalibrationListener.TransactionResult.NO_EMV_APPS;
						break;
					case 11:
						transactionResult = CalibrationListener.TransactionResult.INVALID_ICC_DATA;
						break;
					case 12:
						transactionResult = CalibrationListener.TransactionResult.CONDITION_NOT_SATISFIED;
						break;
					case 13:
						transactionResult = CalibrationListener.TransactionResult.APPLICATION_BLOCKED;
						break;
					case 14:
						transactionResult = CalibrationListener.TransactionResult.NOT_ACCEPTED;
						break;
					case 20:
						transactionResult = CalibrationListener.TransactionResult.ICC_CARD_REMOVED;
						break;
					case 23:
						transactionResult = CalibrationListener.TransactionResult.CANCELED;
						break;
					case 24:
						transactionResult = CalibrationListener.TransactionResult.TIMEOUT;
						break;
					default:
						sendCommandWithoutData(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
						return;
					}

					sendCommandWithoutData(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 0);
					if (errorCode != null && !errorCode.equalsIgnoreCase("")) {
						int errorCode_ = 0;
						try {
							errorCode_ = Integer.parseInt(errorCode, 16);
						} catch (Exception e) {
						}
						if (errorCode_ != 0) {
							controller.onError(CalibrationListener.Error.UNKNOWN, "Error: " + errorCode);
						}
					}
					if (!isCancelled) {
						controller.onTransactionResult(transactionResult);
					}
				} catch (Exception e) {
					sendCommandWithoutData(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.TRANSACTION_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ONLINE_REQUEST)) {
			String onlineTlv = TlvParser.find(topNodes, "DF3B").value;
			String batchData = TlvParser.find(topNodes, "DF3C").value;
			String reversalData = TlvParser.find(topNodes, "DF3D").value;
			sendCommandWithoutData(CommandCodes.ONLINE_REQUEST_ACK, (byte) (onlineTlv == null && batchData == null && reversalData == null ? 12 : 0));
			if (!isCancelled && onlineTlv != null) {
				controller.onRequestOnlineProcess(onlineTlv);
			} else if (!isCancelled && batchData != null) {
				controller.onReturnBatchData(batchData);
			} else if (!isCancelled && reversalData != null) {
				controller.onReturnReversalData(reversalData);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ONLINE_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SIGNATURE_REQUEST)) {
			sendCommandWithoutData(CommandCodes.SIGNATURE_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestSignature();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.DEVICE_SETTING_RESULT)) {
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
					sendCommandWithoutData(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 12);
					return;
				}
				sendCommandWithoutData(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onDeviceSettingResult(isSuccess);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.DEVICE_SETTING_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.EMV_DATA_CANCEL)) {
			String pinMode = TlvParser.find(topNodes, "DF35").value;

			if (pinMode != null) {
				try {
					switch (Integer.parseInt(pinMode, 16)) {
					case 0:
						if (panRequested) {
							controller.onPanResult(false, "");
						} else {
							controller.onEmvDataResult(false, "");
						}
						return;
					case 1:
						return;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.EMV_DATA)) {
			String panString = TlvParser.find(topNodes, "DF46").value;

			sendCommandWithoutData(CommandCodes.EMV_DATA_ACK, (byte) 0);
			if (panString != null && panString.length() > 0) {
				if (panRequested) {
					try {
						Hashtable emvData = CalibrationListener.parseTags(panString);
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
				if (panRequested) {
					if (!isCancelled) {
						controller.onPanResult(false, "");
					}
				} else {
					if (!isCancelled) {
						controller.onEmvDataResult(false, (String) null);
					}
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.RAW_DATA)) {
			sendCommandWithoutData(CommandCodes.RAW_DATA_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRawData(BytesToText.bytesToHex(response.getPayload()));
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.EMV_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KSN_DATA)) {
			String pinKsn = TlvParser.find(topNodes, "DF05").value;
			String emvKsn = TlvParser.find(topNodes, "DF06").value;
			String trackKsn = TlvParser.find(topNodes, "DF07").value;
			String uid = TlvParser.find(topNodes, "D8").value;
			String csn = TlvParser.find(topNodes, "DF31").value;

			if (pinKsn == null || emvKsn == null || trackKsn == null || uid == null) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SAM_POWER_ON)) {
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SAM_POWER_OFF)) {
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					return;
				}

				controller.onSamResult(isSuccess);
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SAM_APDU)) {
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					return;
				}

				Hashtable dataList = null;
				if (isSuccess) {
					if (apdu == null) {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.GET_DATA)) {
			String dataTlvKeys = TlvParser.find(topNodes, "DF54").value;
			String result = TlvParser.find(topNodes, "DE").value;
			String dataTlv = TlvParser.find(topNodes, "E0").value;
			String objectResult = TlvParser.find(topNodes, "E1").value;
			String objectString = TlvParser.find(topNodes, "E3").value;
			String stringResult = TlvParser.find(topNodes, "E4").value;

			if (dataTlvKeys != null) {
				try {
					int keys_ = Integer.parseInt(dataTlvKeys, 16);
					CalibrationListener.SettingStatus resultCode;
					switch (keys_) {
					case 0:
						resultCode = CalibrationListener.SettingStatus.SUCCESS;
						break;
					case 1:
						resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
						break;
					case 2:
						resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
						break;
					case 3:
						resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
						break;
					case 5:
						resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
						break;
					case 6:
						resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					String keys__ = "";

					if (resultCode == CalibrationListener.SettingStatus.SUCCESS) {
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
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
							return;
						}
					}

					controller.onDataResult(resultCode, keys__);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else if (result == null) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			} else if (dataTlv != null) {
				Hashtable dataTlvList = CalibrationListener.parseTags(dataTlv);
				if (dataTlvList != null) {
					try {
						switch (Integer.parseInt(result, 16)) {
						case 0: {
							Object[] keys = dataTlvList.keySet().toArray();
							Arrays.sort(keys);
							// only the first key (in sorted order) is reported
							if (keys.length > 0) {
								Object key = keys[0];
								if (controller.connectionType == CalibrationListener.ConnectionType.GPRS && key.equals("DF8238")) {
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

								if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
								controller.onDataResult(CalibrationListener.SettingStatus.SUCCESS, (String) dataTlvList.get(key));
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
									CalibrationListener.SettingStatus resultCode;
									switch (Integer.parseInt((String) dataTlvList.get(key), 16)) {
									case 0:
										resultCode = CalibrationListener.SettingStatus.SUCCESS;
										break;
									case 1:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
										break;
									case 3:
										resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									default:
										controller.onError(CalibrationListener.Error.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == CalibrationListener.ConnectionType.GPRS && key.equals("DF8238")) {
										Hashtable dataList = new Hashtable<>();
										dataList.put("gprs", resultCode);
										controller.onGprsSettings(false, dataList);
										return;
									}

									if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
									controller.onError(CalibrationListener.Error.UNKNOWN, "");
									return;
								}
							}
							return;
						}
						default:
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
							return;
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
				}
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			} else if (objectResult != null && controller.connectionType == CalibrationListener.ConnectionType.WIFI) {
				Hashtable objectStringList = CalibrationListener.parseTags(objectResult);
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
								if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
									normalData.put(key, objectStringList.get(key));
								}
							}

							if (controller.connectionType == CalibrationListener.ConnectionType.WIFI) {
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
									CalibrationListener.SettingStatus resultCode;
									switch (Integer.parseInt((String) objectStringList.get(key), 16)) {
									case 0:
										resultCode = CalibrationListener.SettingStatus.SUCCESS;
										break;
									case 1:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
										break;
									case 3:
										resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									default:
										controller.onError(CalibrationListener.Error.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
										normalData.put(key, resultCode);
									}
								} catch (Exception e) {
									controller.onError(CalibrationListener.Error.UNKNOWN, "");
									return;
								}
							}

							if (controller.connectionType == CalibrationListener.ConnectionType.WIFI) {
								controller.onWifiSettings(false, wifiData);
								return;
							}
							controller.onDataObjects(false, normalData);
							return;
						}
						default:
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
							return;
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
				}
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			} else if (objectString == null || stringResult == null) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			} else {
				Hashtable objectStringList = CalibrationListener.parseTags(objectString);
				Hashtable stringResultList = CalibrationListener.parseTags(stringResult);
				Hashtable resultMap = new Hashtable<>();

				if (objectStringList != null) {
					Object[] keys = objectStringList.keySet().toArray();
					Arrays.sort(keys);

					for (Object key : keys) {
						try {
							if (controller.connectionType == CalibrationListener.ConnectionType.AID) {
								resultMap.put(BytesToText.decodeAid((String) key), objectStringList.get(key));
							} else {
								resultMap.put(key, objectStringList.get(key));
							}
						} catch (Exception e) {
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
							return;
						}
					}
				}

				if (stringResultList == null) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					return;
				}

				Object[] keys = stringResultList.keySet().toArray();
				Arrays.sort(keys);
				for (Object key : keys) {
					try {
						CalibrationListener.SettingStatus resultCode;
						switch (Integer.parseInt((String) stringResultList.get(key), 16)) {
						case 0:
							resultCode = CalibrationListener.SettingStatus.SUCCESS;
							break;
						case 1:
							resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
							break;
						case 2:
							resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
							break;
						case 3:
							resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
							break;
						case 5:
							resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
							break;
						case 6:
							resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
							break;
						default:
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
							return;
						}
						if (controller.connectionType == CalibrationListener.ConnectionType.AID) {
							resultMap.put(BytesToText.decodeAid((String) key), resultCode);
						} else {
							resultMap.put(key, resultCode);
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
				}

				if (controller.connectionType == CalibrationListener.ConnectionType.AID) {
					controller.onAidData(resultMap);
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SET_DATA)) {
			String dataTlvResult = TlvParser.find(topNodes, "DF55").value;
			String result = TlvParser.find(topNodes, "DE").value;
			String dataTlv = TlvParser.find(topNodes, "E0").value;
			String objectResult = TlvParser.find(topNodes, "E1").value;

			if (dataTlvResult != null) {
				try {
					int dataTlvResult_ = Integer.parseInt(dataTlvResult, 16);
					CalibrationListener.SettingStatus resultCode;
					switch (dataTlvResult_) {
					case 0:
						resultCode = CalibrationListener.SettingStatus.SUCCESS;
						break;
					case 1:
						resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
						break;
					case 2:
						resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
						break;
					case 3:
						resultCode = CalibrationListener.SettingStatus.INVALID_TLV_FORMAT;
						break;
					case 4:
						resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
						break;
					case 5:
						resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
						break;
					case 6:
						resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
						break;
					case 7:
						resultCode = CalibrationListener.SettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
						break;
					case 8:
						resultCode = CalibrationListener.SettingStatus.INVALID_VALUE;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					controller.onSetDataResult(resultCode);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else if (result != null) {
				if (dataTlv != null) {
					Hashtable dataTlvList = CalibrationListener.parseTags(dataTlv);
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
								controller.onError(CalibrationListener.Error.UNKNOWN, "");
								return;
							}

							Hashtable dataList = new Hashtable<>();

							Object[] keys = dataTlvList.keySet().toArray();
							Arrays.sort(keys);
							// only the first key (in sorted order) is reported
							if (keys.length > 0) {
								Object key = keys[0];
								CalibrationListener.SettingStatus resultCode;
								switch (Integer.parseInt((String) dataTlvList.get(key), 16)) {
								case 0:
									resultCode = CalibrationListener.SettingStatus.SUCCESS;
									break;
								case 1:
									resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
									break;
								case 2:
									resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
									break;
								case 3:
									resultCode = CalibrationListener.SettingStatus.INVALID_TLV_FORMAT;
									break;
								case 4:
									resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
									break;
								case 5:
									resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
									break;
								case 6:
									resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
									break;
								case 7:
									resultCode = CalibrationListener.SettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
									break;
								case 8:
									resultCode = CalibrationListener.SettingStatus.INVALID_VALUE;
									break;
								default:
									controller.onError(CalibrationListener.Error.UNKNOWN, "");
									return;
								}

								if (controller.connectionType == CalibrationListener.ConnectionType.GPRS && key.equals("DF8238")) {
									dataList.put("gprs", resultCode);
									controller.onSetGprsResult(isSuccess, dataList);
									return;
								}

								if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
						}
					} else {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
					}
				} else if (objectResult != null) {
					Hashtable objectStringList = CalibrationListener.parseTags(objectResult);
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
								controller.onError(CalibrationListener.Error.UNKNOWN, "");
								return;
							}

							Hashtable dataList = new Hashtable<>();

							Object[] keys = objectStringList.keySet().toArray();
							Arrays.sort(keys);
							for (Object key : keys) {
								try {
									CalibrationListener.SettingStatus resultCode;
									switch (Integer.parseInt((String) objectStringList.get(key), 16)) {
									case 0:
										resultCode = CalibrationListener.SettingStatus.SUCCESS;
										break;
									case 1:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_FOUND;
										break;
									case 2:
										resultCode = CalibrationListener.SettingStatus.INVALID_LENGTH;
										break;
									case 3:
										resultCode = CalibrationListener.SettingStatus.INVALID_TLV_FORMAT;
										break;
									case 4:
										resultCode = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED;
										break;
									case 5:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
										break;
									case 6:
										resultCode = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
										break;
									case 7:
										resultCode = CalibrationListener.SettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
										break;
									case 8:
										resultCode = CalibrationListener.SettingStatus.INVALID_VALUE;
										break;
									default:
										controller.onError(CalibrationListener.Error.UNKNOWN, "");
										return;
									}

									if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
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
									} else if (controller.connectionType == CalibrationListener.ConnectionType.AID) {
										dataList.put(BytesToText.decodeAid((String) key), resultCode);
									} else {
										dataList.put(key, resultCode);
									}
								} catch (Exception e) {
									// entries with an unparsable result are skipped
								}
							}
							if (controller.connectionType == CalibrationListener.ConnectionType.WIFI
									&& (objectStringList.containsKey("DF8209") || objectStringList.containsKey("DF8214")
									|| objectStringList.containsKey("DF8212") || objectStringList.containsKey("DF820A"))) {
								controller.onSetWifiResult(isSuccess, dataList);
								return;
							}
							if (controller.connectionType == CalibrationListener.ConnectionType.AID) {
								controller.onSetAidResult(dataList);
								return;
							}
							controller.onSetDataObjectsResult(isSuccess, dataList);
						} catch (Exception e) {
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
						}
					} else {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
					}
				} else {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PIN_BLOCK_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
		} else if (Arrays.equals(response.getHeader(), CommandCodes.LOOPBACK_TEST)) {
			String pattern = TlvParser.find(topNodes, "DF45").value;
			if (pattern == null) {
				AudioCalibrator.notifyResponse(false);
			} else {
				// the device echoes back bytes counting up from zero
				byte[] patternBytes = BytesToText.hexToBytes(pattern);
				for (int i = 0; i < patternBytes.length; i++) {
					if ((patternBytes[i] & 0xff) != (i & 0xff)) {
						AudioCalibrator.notifyResponse(false);
						return;
					}
				}
				AudioCalibrator.notifyResponse(true);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CONTROL_RESULT)) {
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
					sendCommandWithoutData(CommandCodes.CONTROL_RESULT_ACK, (byte) 12);
					return;
				}
				sendCommandWithoutData(CommandCodes.CONTROL_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onControlResult(isOn);
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.CONTROL_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CHANNEL_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					controller.onChannelResult(success);
				} else {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SELECTION_RESULT)) {
			String result = TlvParser.find(topNodes, "DE").value;
			String sessionResult = TlvParser.find(topNodes, "DF860E").value;
			String shopId = TlvParser.find(topNodes, "DF860C").value;

			if (sessionResult == null) {
				sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
				return;
			}

			try {
				switch (Integer.parseInt(sessionResult, 16)) {
				case 0x00:
					if (shopId == null) {
						sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(CalibrationListener.AccountSelectionResult.SUCCESS, Integer.parseInt(shopId, 16));
					}
					break;
				case 0x01:
					sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(CalibrationListener.AccountSelectionResult.TIMEOUT, 0);
					}
					break;
				case 0x02:
					sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(CalibrationListener.AccountSelectionResult.CANCEL, 0);
					}
					break;
				case 0x03:
					sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onSelectionResult(CalibrationListener.AccountSelectionResult.INVALID_SELECTION, 0);
					}
					break;
				default:
					sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					return;
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.SELECTION_RESULT_ACK, (byte) 12);
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.READER_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					controller.onReaderResult(success);
				} else {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.AMOUNT_RESULT)) {
			String currencyCode = TlvParser.find(topNodes, "9F02").value;
			String otherAmount = TlvParser.find(topNodes, "9F03").value;
			String transactionCurrencyCode = TlvParser.find(topNodes, "5F2A").value;
			String transactionCurrencyExponent = TlvParser.find(topNodes, "5F36").value;
			String transactionType = TlvParser.find(topNodes, "9C").value;
			String showAmountResult = TlvParser.find(topNodes, "DF53").value;

			if (showAmountResult == null) {
				sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
				return;
			}

			try {
				switch (Integer.parseInt(showAmountResult, 16)) {
				case 0x00:
					if (currencyCode == null || transactionCurrencyCode == null || transactionCurrencyExponent == null) {
						sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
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
					sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onAmountEntered(amountData);
					}
					break;
				case 0x01:
					sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onAmountCancelled(true);
					}
					break;
				case 0x02:
					sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 0);
					break;
				default:
					sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.AMOUNT_RESULT_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PHONE_ENTRY_CANCEL)) {
			String testResult = TlvParser.find(topNodes, "DE").value;
			String testItem = TlvParser.find(topNodes, "DF35").value;

			try {
				if (testItem != null) {
					switch (Integer.parseInt(testItem, 16)) {
					case 0:
						controller.onPhoneEntry(CalibrationListener.PhoneEntryResult.CANCEL, "");
						break;
					case 1:
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						break;
					}
				} else if (testResult != null) {
					switch (Integer.parseInt(testResult, 16)) {
					case 0:
						break;
					case 1:
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						break;
					}
				} else {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PHONE_ENTRY)) {
			String errorCode = TlvParser.find(topNodes, "DF35").value;
			String phoneResult = TlvParser.find(topNodes, "DF56").value;
			String phoneData = TlvParser.find(topNodes, "DF2D").value;

			try {
				if (errorCode != null) {
					CalibrationListener.PhoneEntryResult result;
					switch (Integer.parseInt(errorCode, 16)) {
					case 0x00:
						result = CalibrationListener.PhoneEntryResult.CANCEL;
						sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
						if (!isCancelled) {
							controller.onPhoneEntry(result, "");
						}
						return;
					case 0x01:
						sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
						return;
					default:
						sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
						return;
					}
				} else if (phoneResult != null) {
					CalibrationListener.PhoneEntryResult result;
					switch (Integer.parseInt(phoneResult, 16)) {
					case 0x00:
						result = CalibrationListener.PhoneEntryResult.ENTERED;

						if (phoneData == null) {
							sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
							return;
						}

						byte[] dataBytes = BytesToText.hexToBytes(phoneData);
						phoneData = "";
						for (int i = 0; i < dataBytes.length; i++) {
							phoneData = phoneData + dataBytes[i];
						}
						break;
					case 0x01:
						result = CalibrationListener.PhoneEntryResult.TIMEOUT;
						break;
					case 0x02:
						result = CalibrationListener.PhoneEntryResult.WRONG_LENGTH;
						break;
					case 0x03:
						result = CalibrationListener.PhoneEntryResult.CANCEL;
						break;
					case 0x04:
						result = CalibrationListener.PhoneEntryResult.BYPASS;
						break;
					default:
						sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
						return;
					}

					phoneData = (phoneData == null) ? "" : phoneData;
					sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 0);
					if (!isCancelled) {
						controller.onPhoneEntry(result, phoneData);
					}
					return;
				} else {
					sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
					return;
				}
			} catch (Exception e) {
				sendCommandWithoutData(CommandCodes.PHONE_ENTRY_ACK, (byte) 12);
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.BUTTON_RESULT)) {
			String errorCode = TlvParser.find(topNodes, "DE").value;
			String buttonResult = TlvParser.find(topNodes, "DF59").value;

			if (errorCode == null || buttonResult == null || buttonResult.length() != 4) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
				return;
			}

			try {
				byte[] buttonPressed = BytesToText.hexToBytes(buttonResult);
				switch (Integer.parseInt(errorCode, 16)) {
				case 0x00:
					if (Arrays.equals(buttonPressed, CommandCodes.CANCEL_CHECK_CARD)) {
						controller.onCancelResult(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PHONE_ENTRY_START)) {
						controller.onPhoneEntry(CalibrationListener.PhoneEntryResult.CANCEL, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_ENTRY_START)) {
						controller.onPinEntry(CalibrationListener.PinEntryResult.CANCEL, null);
					} else if (Arrays.equals(buttonPressed, CommandCodes.MULTIPLE_INPUT_START) || Arrays.equals(buttonPressed, CommandCodes.SEND_DATA)) {
						// nothing to report for these commands
					} else if (Arrays.equals(buttonPressed, CommandCodes.AMOUNT_START)) {
						controller.onAmountCancelled(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_START)) {
						controller.onPinEntry(CalibrationListener.PinEntryResult.CANCEL, null);
					} else if (Arrays.equals(buttonPressed, CommandCodes.EMV_DATA_START)) {
						controller.onCancelResult(true);
					} else if (Arrays.equals(buttonPressed, CommandCodes.SELECTION_START)) {
						controller.onSelectionCancelled(true);
					} else {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
					}
					break;
				case 0x01:
					if (Arrays.equals(buttonPressed, CommandCodes.CANCEL_CHECK_CARD)) {
						controller.onCancelResult(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PHONE_ENTRY_START)) {
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_ENTRY_START)) {
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.MULTIPLE_INPUT_START)) {
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.SEND_DATA)) {
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.AMOUNT_START)) {
						controller.onAmountCancelled(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.PIN_START)) {
						controller.onError(CalibrationListener.Error.CMD_NOT_AVAILABLE, "");
					} else if (Arrays.equals(buttonPressed, CommandCodes.EMV_DATA_START)) {
						controller.onCancelResult(false);
					} else if (Arrays.equals(buttonPressed, CommandCodes.SELECTION_START)) {
						controller.onSelectionCancelled(false);
					} else {
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
					}
					break;
				default:
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					break;
				}
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.APDU_RESPONSE)) {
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
							sendTagEntry();
						}
					}
					if (apduIndex >= hexCommands.length) {
						lastResult.put(expectedTags[apduIndex - 1], apduResponse);
						if (!apduResponse.endsWith("9000")) {
							controller.onApduBatchResult(lastResult);
							return;
						}
						sendNextQueuedCommand();
					}
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.OTA_RESPONSE)) {
			String status = BytesToText.bytesToHex(response.getPayload());
			try {
				com.bbpos.bbdevice.ota.BBDeviceOTAController otaController = com.bbpos.bbdevice.ota.BBDeviceOTAController.getInstance(null, null);
				otaController.internalFunction1(false, status);
			} catch (Throwable t) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PRINT_STATUS)) {
			String printDataResult = TlvParser.find(topNodes, "DF52").value;

			if (printDataResult != null) {
				CalibrationListener.PrintResult result;
				switch (Integer.parseInt(printDataResult, 16)) {
				case 0:
					result = CalibrationListener.PrintResult.SUCCESS;
					break;
				case 1:
					result = CalibrationListener.PrintResult.NO_PAPER_OR_COVER_OPENED;
					break;
				case 2:
					result = CalibrationListener.PrintResult.WRONG_PRINTER_COMMAND;
					break;
				case 3:
					result = CalibrationListener.PrintResult.OVERHEAT;
					break;
				case 4:
					result = CalibrationListener.PrintResult.PRINTER_ERROR;
					break;
				default:
					return;
				}

				if (!isCancelled && result != CalibrationListener.PrintResult.SUCCESS) {
					controller.onPrintResult(result);
					controller.onPrintDataEnd();
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.FIRMWARE_PROGRESS)) {
			String updatePercentage = TlvParser.find(topNodes, "DF1A").value;
			String packetNumber = TlvParser.find(topNodes, "DF1B").value;
			String blockNumber = TlvParser.find(topNodes, "DF8222").value;

			if (blockNumber != null) {
				int block = Integer.parseInt(blockNumber, 16);
				if (block != 0) {
					sendCommandWithoutData(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
					sendFirmwareBlock(block);
					return;
				}
			}

			if (updatePercentage == null || packetNumber == null) {
				sendCommandWithoutData(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 12);
				return;
			}

			boolean isComplete = !updatePercentage.equalsIgnoreCase("00");

			int percentage = Integer.parseInt(packetNumber, 16);

			sendCommandWithoutData(CommandCodes.FIRMWARE_PROGRESS_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onFirmwareProgress(percentage - 1, isComplete);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PRINT_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.PRINT_RESULT)) {
			String printDataResult = TlvParser.find(topNodes, "DF52").value;

			if (printDataResult != null) {
				CalibrationListener.PrintResult result;
				switch (Integer.parseInt(printDataResult, 16)) {
				case 0:
					result = CalibrationListener.PrintResult.SUCCESS;
					break;
				case 1:
					result = CalibrationListener.PrintResult.NO_PAPER_OR_COVER_OPENED;
					break;
				case 2:
					result = CalibrationListener.PrintResult.WRONG_PRINTER_COMMAND;
					break;
				case 3:
					result = CalibrationListener.PrintResult.OVERHEAT;
					break;
				case 4:
					result = CalibrationListener.PrintResult.PRINTER_ERROR;
					break;
				default:
					sendCommandWithoutData(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
					return;
				}

				sendCommandWithoutData(CommandCodes.PRINT_RESULT_ACK, (byte) 0);
				if (!isCancelled) {
					controller.onPrintResult(result);
					controller.onPrintDataEnd();
				}
			} else {
				sendCommandWithoutData(CommandCodes.PRINT_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.OPERATION_STATUS)) {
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
					sendCommandWithoutData(CommandCodes.OPERATION_STATUS_ACK, (byte) 12);
					return;
				}

				sendCommandWithoutData(CommandCodes.OPERATION_STATUS_ACK, (byte) 0);
				if (!isCancelled) {
					if (isSuccess) {
						controller.onOperationSuccess();
					} else {
						controller.onOperationFailure();
					}
				}
			} else {
				sendCommandWithoutData(CommandCodes.OPERATION_STATUS_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MODE_CANCEL)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MODE_RESULT)) {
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
						sendCommandWithoutData(CommandCodes.MODE_RESULT_ACK, (byte) 12);
						return;
					}

					sendCommandWithoutData(CommandCodes.MODE_RESULT_ACK, (byte) 0);

					mode = (mode == null) ? "" : mode;
					if (!isCancelled) {
						controller.onModeResult(isSuccess, mode);
					}
				} catch (Exception e) {
					sendCommandWithoutData(CommandCodes.MODE_RESULT_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.MODE_RESULT_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TAG_LIST_CANCEL)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TAG_LIST)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String tag = TlvParser.find(topNodes, "DF7F").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
					case 1:
						break;
					default:
						sendCommandWithoutData(CommandCodes.TAG_LIST_ACK, (byte) 12);
						return;
					}

					sendCommandWithoutData(CommandCodes.TAG_LIST_ACK, (byte) 0);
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
					sendCommandWithoutData(CommandCodes.TAG_LIST_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.TAG_LIST_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_LIST_CANCEL)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						break;
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_LIST)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String tag = TlvParser.find(topNodes, "DF7F").value;

			if (error != null) {
				try {
					switch (Integer.parseInt(error, 16)) {
					case 0:
					case 1:
						break;
					default:
						sendCommandWithoutData(CommandCodes.KEY_LIST_ACK, (byte) 12);
						return;
					}

					sendCommandWithoutData(CommandCodes.KEY_LIST_ACK, (byte) 0);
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
					sendCommandWithoutData(CommandCodes.KEY_LIST_ACK, (byte) 12);
				}
			} else {
				sendCommandWithoutData(CommandCodes.KEY_LIST_ACK, (byte) 12);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.APPLICATION_LIST)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						if (retryCount == 1) {
							// the list arrives in two parts; request the second one
							retryCount = 2;
							applicationList = BytesToText.toDeviceRecords(topNodes);
							String length = "19";
							String data = "DF824A" + BytesToText.encodeLength(length.length() / 2) + length;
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CURRENT_APPLICATION)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					List<DeviceRecord> currentApplication = BytesToText.toDeviceRecords(topNodes);
					if (isSuccess && currentApplication.size() > 0) {
						controller.onCurrentApplication(currentApplication.get(0));
					} else {
						controller.onCurrentApplication((DeviceRecord) null);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.STRING_DATA)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						controller.onStringData(astring);
					} else {
						controller.onStringData("");
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CONFIG_RESULT)) {
			String error = TlvParser.find(topNodes, "DE").value;
			String configError = TlvParser.find(topNodes, "DF822D").value;

			if (configError != null) {
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(configError));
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (isSuccess) {
						controller.onConfigResult(true);
					} else {
						controller.onConfigResult(false);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CONFIG_DATA)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					if (isSuccess) {
						controller.onConfigData(BytesToText.toHashtable(topNodes));
					} else {
						controller.onConfigData((Hashtable) null);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TLV_STRING)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TSK_RESULT)) {
			if (response.getPayload().length == 1 && response.getPayload()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(tkekData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.TSK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tsk = new Hashtable<>();
				tsk.put("errorMessage", "Failed to set TSK");
				controller.onKeyResult(false, tsk);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TKEK_RESULT)) {
			if (response.getPayload().length == 1 && response.getPayload()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(tcmackData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.TKEK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tkek = new Hashtable<>();
				tkek.put("errorMessage", "Failed to set TKEK");
				controller.onKeyResult(false, tkek);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TCMACK_RESULT)) {
			if (response.getPayload().length == 1 && response.getPayload()[0] == 0) {
				String command = "";
				String hexString = BytesToText.convert(keyBundleData, byte[].class);
				hexString = (hexString == null) ? "" : hexString;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.TCMACK_NEXT_REQUEST, (byte) 0, (byte) 0, BytesToText.hexToBytes(hexString));
				link.send(lastCommand);
			} else {
				Hashtable tcmack = new Hashtable<>();
				tcmack.put("errorMessage", "Failed to set TCMACK");
				controller.onKeyResult(false, tcmack);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_BUNDLE_RESULT)) {
			if (response.getPayload().length == 1 && response.getPayload()[0] == 0) {
				controller.onKeyResult(true, (Hashtable) null);
			} else {
				Hashtable key = new Hashtable<>();
				key.put("errorMessage", "Failed to set TCMACK");
				controller.onKeyResult(false, key);
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_DATA_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CRYPTO_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.KEY_ENABLE_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.DISABLE_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					controller.onDisableResult(success);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ENABLE_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					Hashtable data = new Hashtable<>();
					controller.onEnableResult(success, data);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ENABLE_DATA_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
					controller.onKeyResult(success, data);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.RESET_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					controller.onResetResult(success);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.VERIFY_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					controller.onVerifyResult(success);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.RESEND_REQUEST)) {
			if (AudioCalibrator.running) {
				AudioCalibrator.notifyResponse(false);
			} else {
				if (lastCommand != null && lastCommand.getHeader()[1] % 2 == 0) {
					link.send(lastCommand);
				} else {
					controller.onCommandTimeout();
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.RANDOM_NUMBER)) {
			String tcc = TlvParser.find(topNodes, "CA").value;
			String ktsn = TlvParser.find(topNodes, "DF70").value;

			try {
				Hashtable data = new Hashtable<>();
				data.put("randomNumber", (tcc == null) ? "" : tcc);
				data.put("ksn", (ktsn == null) ? "" : ktsn);
				controller.onRandomNumber(data);
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SWITCH_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					controller.onSwitchResult(success);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.STATUS_STRING)) {
			String result = TlvParser.find(topNodes, "DF8329").value;

			if (result == null) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
				return;
			}

			controller.onStatusString(result);
		} else if (Arrays.equals(response.getHeader(), CommandCodes.NFC_ERROR)) {
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;
			if (errorMessage_ != null) {
				controller.onError(CalibrationListener.Error.INPUT_INVALID, BytesToText.hexToAscii(errorMessage_));
				return;
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.NFC_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.NDEF_RESULT)) {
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
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.NFC_STATUS)) {
			sendCommandWithoutData(CommandCodes.NFC_STATUS_ACK, (byte) 0);

			String nfcStatus = TlvParser.find(topNodes, "DF835A").value;
			String data = TlvParser.find(topNodes, "DF8357").value;
			String cardData = TlvParser.find(topNodes, "DF821D").value;
			String errorMessage_ = TlvParser.find(topNodes, "DF822D").value;

			nfcStatus = (nfcStatus == null) ? "" : nfcStatus;

			try {
				CalibrationListener.CardDetectResult result;
				switch (Integer.parseInt(nfcStatus, 16)) {
				case 0:
					result = CalibrationListener.CardDetectResult.WAITING_FOR_CARD;
					break;
				case 1:
					result = CalibrationListener.CardDetectResult.CARD_DETECTED;
					break;
				case 2:
					result = CalibrationListener.CardDetectResult.WAITING_CARD_REMOVAL;
					break;
				case 3:
					result = CalibrationListener.CardDetectResult.CARD_REMOVED;
					break;
				case 4:
					result = CalibrationListener.CardDetectResult.TIMEOUT;
					break;
				case 5:
					result = CalibrationListener.CardDetectResult.CARD_NOT_SUPPORTED;
					break;
				case 6:
					result = CalibrationListener.CardDetectResult.MULTIPLE_CARD_DETECTED;
					break;
				default:
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SESSION_KEY)) {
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
					controller.onSessionError(CalibrationListener.SessionErrorCode.SessionError_InvalidVendorToken, "");
				}
			} else {
				controller.onSessionError(CalibrationListener.SessionErrorCode.SessionError_FirmwareNotSupported, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TAMPER)) {
			String tamperMode = TlvParser.find(topNodes, "DF8270").value;
			String tamperStatus = TlvParser.find(topNodes, "DF8271").value;
			String tamperTime = TlvParser.find(topNodes, "DF8272").value;
			controller.onError(CalibrationListener.Error.TAMPER, "Tamper Mode : " + tamperMode + ", Tamper Status : " + tamperStatus + ", Tamper Time : " + tamperTime);
		} else if (Arrays.equals(response.getHeader(), CommandCodes.DISPLAY_TEXT_REQUEST)) {
			sendCommandWithoutData(CommandCodes.DISPLAY_TEXT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestDisplayText();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.CLEAR_DISPLAY_REQUEST)) {
			sendCommandWithoutData(CommandCodes.CLEAR_DISPLAY_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestClearDisplay();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TIMEOUT_NOTICE)) {
			sendCommandWithoutData(CommandCodes.TIMEOUT_NOTICE_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onCommandTimeout();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TIP_REQUEST)) {
			sendCommandWithoutData(CommandCodes.TIP_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestTip();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.ECHO_NOTICE)) {
			// nothing to do for this response
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MODE_CHECK)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (!success && errorMessage_ != null) {
						controller.onError(CalibrationListener.Error.INVALID_FUNCTION_IN_CURRENT_MODE, BytesToText.hexToAscii(errorMessage_));
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.RECEIPT_REQUEST)) {
			sendCommandWithoutData(CommandCodes.RECEIPT_REQUEST_ACK, (byte) 0);
			controller.onRequestReceipt();
		} else if (Arrays.equals(response.getHeader(), CommandCodes.REMOVE_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					if (!success && errorMessage_ != null) {
						controller.onRemoveResult(success, BytesToText.hexToAscii(errorMessage_));
					} else {
						controller.onRemoveResult(success, "");
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.VAS_RESULT)) {
			sendCommandWithoutData(CommandCodes.VAS_RESULT_ACK, (byte) 0);
			String vasOutcome = TlvParser.find(topNodes, "DF8619").value;
			String vasBuyer = TlvParser.find(topNodes, "9F2A").value;
			String vasData = TlvParser.find(topNodes, "9F27").value;
			String vasMerchants = TlvParser.find(topNodes, "DF8611").value;

			vasOutcome = vasOutcome == null ? "" : vasOutcome;
			vasBuyer = vasBuyer == null ? "" : vasBuyer;
			vasData = vasData == null ? "" : vasData;
			vasMerchants = vasMerchants == null ? "" : vasMerchants;

			try {
				CalibrationListener.VasResult result;
				switch (Integer.parseInt(vasOutcome, 16)) {
				case 0:
					result = CalibrationListener.VasResult.SUCCESS;
					break;
				case 1:
					result = CalibrationListener.VasResult.VAS_DATA_NOT_FOUND;
					break;
				case 2:
					result = CalibrationListener.VasResult.VAS_DATA_NOT_ACTIVATED;
					break;
				case 3:
					result = CalibrationListener.VasResult.USER_INTERVENTION_REQUIRED;
					break;
				case 4:
					result = CalibrationListener.VasResult.INCORRECT_COMMAND_DATA;
					break;
				case 5:
					result = CalibrationListener.VasResult.NON_VAS_CARD_DETECTED;
					break;
				case 6:
					result = CalibrationListener.VasResult.UNSUPPORTED_APP_VERSION;
					break;
				default:
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
					return;
				}

				Hashtable data = new Hashtable<>();
				data.put("mobileToken", vasBuyer);
				data.put("vasData", vasData);
				data.put("merchantID", vasMerchants);
				controller.onVasData(result, data);
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.VAS_SELECT_REQUEST)) {
			sendCommandWithoutData(CommandCodes.VAS_SELECT_REQUEST_ACK, (byte) 0);
			if (!isCancelled) {
				controller.onRequestVasSelect();
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TEST_ITEM)) {
			String testItem = TlvParser.find(topNodes, "DF8231").value;
			String testResult = TlvParser.find(topNodes, "DF8232").value;
			String usrCancelValue = TlvParser.find(topNodes, "DF8234").value;

			if (testItem != null) {
				try {
					int testItem_ = Integer.parseInt(testItem, 16);
					CalibrationListener.TestItem item = CalibrationListener.TestItem.TEST_UID;
					switch (testItem_) {
					case 0x00:
						item = CalibrationListener.TestItem.TEST_UID;
						break;
					case 0x01:
						item = CalibrationListener.TestItem.TEST_BUZZER;
						break;
					case 0x02:
						item = CalibrationListener.TestItem.TEST_KEYPAD;
						break;
					case 0x03:
						item = CalibrationListener.TestItem.TEST_LCD;
						break;
					case 0x04:
						item = CalibrationListener.TestItem.TEST_ICC;
						break;
					case 0x05:
						item = CalibrationListener.TestItem.TEST_MAGHEAD;
						break;
					case 0x06:
						item = CalibrationListener.TestItem.TEST_LED;
						break;
					case 0x07:
						item = CalibrationListener.TestItem.TEST_EXTFLASH;
						break;
					case 0x08:
						item = CalibrationListener.TestItem.TEST_NFC;
						break;
					case 0x09:
						item = CalibrationListener.TestItem.TEST_BLUETOOTH;
						break;
					case 0x0A:
						item = CalibrationListener.TestItem.TEST_TAMPER;
						break;
					case 0x0B:
						item = CalibrationListener.TestItem.TEST_SAMCARD;
						break;
					case 0x0C:
						item = CalibrationListener.TestItem.TEST_GPIO;
						break;
					case 0x0D:
						item = CalibrationListener.TestItem.TEST_NFC_CARRIER;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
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
							controller.onError(CalibrationListener.Error.UNKNOWN, "");
						}
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.TEST_RESULT)) {
			String testItem = TlvParser.find(topNodes, "DF8231").value;
			String errorCode = TlvParser.find(topNodes, "DF8233").value;
			String testResult = TlvParser.find(topNodes, "DF8232").value;

			if (testItem != null && errorCode != null) {
				try {
					int testItem_ = Integer.parseInt(testItem, 16);
					CalibrationListener.TestItem item = CalibrationListener.TestItem.TEST_UID;
					switch (testItem_) {
					case 0x00:
						item = CalibrationListener.TestItem.TEST_UID;
						break;
					case 0x01:
						item = CalibrationListener.TestItem.TEST_BUZZER;
						break;
					case 0x02:
						item = CalibrationListener.TestItem.TEST_KEYPAD;
						break;
					case 0x03:
						item = CalibrationListener.TestItem.TEST_LCD;
						break;
					case 0x04:
						item = CalibrationListener.TestItem.TEST_ICC;
						break;
					case 0x05:
						item = CalibrationListener.TestItem.TEST_MAGHEAD;
						break;
					case 0x06:
						item = CalibrationListener.TestItem.TEST_LED;
						break;
					case 0x07:
						item = CalibrationListener.TestItem.TEST_EXTFLASH;
						break;
					case 0x08:
						item = CalibrationListener.TestItem.TEST_NFC;
						break;
					case 0x09:
						item = CalibrationListener.TestItem.TEST_BLUETOOTH;
						break;
					case 0x0A:
						item = CalibrationListener.TestItem.TEST_TAMPER;
						break;
					case 0x0B:
						item = CalibrationListener.TestItem.TEST_SAMCARD;
						break;
					case 0x0C:
						item = CalibrationListener.TestItem.TEST_GPIO;
						break;
					case 0x0D:
						item = CalibrationListener.TestItem.TEST_NFC_CARRIER;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}
					int error = Integer.parseInt(errorCode, 16);
					CalibrationListener.TestResult testResult_ = CalibrationListener.TestResult.SUCCESS;
					switch (error) {
					case 0:
						testResult_ = CalibrationListener.TestResult.SUCCESS;
						break;
					case 1:
						testResult_ = CalibrationListener.TestResult.FAIL;
						break;
					case 2:
						testResult_ = CalibrationListener.TestResult.CANCEL;
						break;
					case 3:
						testResult_ = CalibrationListener.TestResult.TIMEOUT;
						break;
					case 4:
						testResult_ = CalibrationListener.TestResult.NOT_DEFINE;
						break;
					case 5:
						testResult_ = CalibrationListener.TestResult.INVESTIGATE;
						break;
					default:
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					sendCommandWithoutData(CommandCodes.TEST_RESULT_ACK, (byte) 0);
					testResult = testResult == null ? "" : testResult;
					if (!isCancelled) {
						controller.onTestResult(item, testResult_, testResult);
					}
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.MODE_CHANGE)) {
			String mode = TlvParser.find(topNodes, "DF73").value;
			if (mode == null) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
				return;
			}

			try {
				int mode_ = Integer.parseInt(mode, 16);
				controller.onModeChanged(mode_);
			} catch (Exception e) {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else if (Arrays.equals(response.getHeader(), CommandCodes.SHUTDOWN_RESULT)) {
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
						controller.onError(CalibrationListener.Error.UNKNOWN, "");
						return;
					}

					controller.onShutdownResult(success);
				} catch (Exception e) {
					controller.onError(CalibrationListener.Error.UNKNOWN, "");
				}
			} else {
				controller.onError(CalibrationListener.Error.UNKNOWN, "");
			}
		} else {
			controller.onError(CalibrationListener.Error.UNKNOWN, "API receive unknown command, maybe API is too old to support new firmware command, please try to update API");
		}

	}
	private static final String className = BBDeviceServiceClass_BTv4.class.getName();
	protected static String firmwareVersion = "";
	private static String[] queuedCommands;
	private static int queuedCommandIndex;
	private static byte[] firmwareImage;

	/**
	 * Packets sent here are not stored in lastCommand, so resendLastCommand never repeats them,
	 * and resendCount is left unchanged.
	 */
	protected void sendCommand(byte[] header, byte type, byte[] data) {
		link.send(new Packet(header, (byte) 0x00, type, data));
	}
	protected void sendCommandWithoutData(byte[] header, byte type) {
		sendCommand(header, type, null);
	}
	/**
	 * Sends a copy of lastCommand with its code set to status. It goes out again only while
	 * resendCount is 0 or 1; every new command resets the count. With no lastCommand and the limit
	 * not reached, nothing is sent and the count stays as it is.
	 */
	protected void resendLastCommand(byte status) {
		// The last command is sent again at most twice before an error is reported
		if (resendCount < 2) {
			if (lastCommand != null) {
				resendCount++;

				Packet pkt = lastCommand.copy();
				pkt.setCode(status);
				link.send(pkt);
			}
		}
		else {
			// Once the resends are used up, status 0x00 or 0x0f is reported as CRC_ERROR and any
			// other status as COMM_ERROR.
			if (status != (byte) 0x00 && status != (byte) 0x0f) {
				controller.onError(Error.COMM_ERROR, "");
			}
			else {
				controller.onError(Error.CRC_ERROR, "");
			}
		}
	}
	protected boolean sendFrameFillCommand() {
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return false;
		}
		String result = "";
		// The frame length for the current mode sizes the whole payload. The filler gets the frame
		// length minus 10 minus the bytes already built: a frame of 100 with a 5-byte DF39 entry
		// (10 hex chars) gives 85 filler bytes valued 0 to 84, and i & 0xff wraps values past 255.
		// The mode must have an entry in frameLengths, and its length must exceed 10 plus the DF39
		// entry, or the allocation throws.
		result += BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
		// Fill the rest of the frame with counting bytes
		byte[] filler = new byte[DataListener.frameLengths.get(link.getMode()).intValue() - 10 - result.length() / 2];
		for (int i = 0; i < filler.length; i++) {
			filler[i] = (byte) (i & 0xff);
		}
		result += BytesToText.encodeTlv(filler, "DF45");

		// For these two firmware versions linkReady is cleared, so in audio mode the next threaded
		// command calls startLink again before sending.
		if (firmwareVersion.equalsIgnoreCase("9.00.13.21") || firmwareVersion.equalsIgnoreCase("9.00.12.20")) {
			link.linkReady = false;
		}

		resendCount = 0;
		lastCommand = new Packet(CommandCodes.cmd800E, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
		return true;
	}
	/**
	 * apduIndex picks the same entry from tagNames, tagValues and hexCommands. It must be a valid
	 * index into all three, and it is not advanced here. Each length is the hex string length over
	 * two, so the values must have an even number of hex chars.
	 */
	protected void sendTagEntry() {
		if (link == null) {
			controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		String name = tagNames[apduIndex];
		String value = tagValues[apduIndex];
		String hex = hexCommands[apduIndex];
		result += "DF2E" + BytesToText.encodeLength(name.length() / 2) + name;
		result += "DF4F" + BytesToText.encodeLength(value.length() / 2) + value;
		result += "DF2B" + BytesToText.encodeLength(hex.length() / 2) + hex;

		resendCount = 0;
		lastCommand = new Packet(CommandCodes.cmd8234, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	/**
	 * queuedCommandIndex is the cursor into queuedCommands. A null array, or a cursor at its end, reports
	 * lastResult instead of sending. The cursor advances before the send, so an entry rejected by
	 * the device is not retried here.
	 */
	protected void sendNextQueuedCommand() {
		// When every queued entry has been sent, the collected results are reported
		if (queuedCommands == null || queuedCommandIndex >= queuedCommands.length) {
			controller.onQueuedCommandsResult(lastResult);
			return;
		}
		if (link == null) {
			controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		result += "DF2B" + BytesToText.encodeLength(queuedCommands[queuedCommandIndex].length() / 2) + queuedCommands[queuedCommandIndex];

		queuedCommandIndex++;
		resendCount = 0;
		lastCommand = new Packet(CommandCodes.cmd8234, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	protected void sendFirmwareBlock(int packetIndex) {
		if (link == null) {
			controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		// Index of the last 512-byte block of the image
		String temp = BytesToText.convert((int) Math.ceil(firmwareImage.length / 512.0d) - 1, Integer.class);
		result += "DF8223" + BytesToText.encodeLength(temp.length() / 2) + temp;
		temp = BytesToText.convert(packetIndex, Integer.class);
		result += "DF8222" + BytesToText.encodeLength(temp.length() / 2) + temp;
		// Blocks are at most 512 bytes and the last one may be shorter. A 1300-byte image gives
		// ceil(1300/512) = 3 blocks, so index 2 is the last, and block 2 holds min(512, 1300 -
		// 1024) = 276 bytes. packetIndex must run from 0 to that last index; a larger one gives an
		// empty block or a negative length.
		byte[] packet = new byte[Math.min(512, firmwareImage.length - packetIndex * 512)];
		System.arraycopy(firmwareImage, packetIndex * 512, packet, 0, packet.length);
		temp = BytesToText.convert(packet, byte[].class);
		result += "DF1C" + BytesToText.encodeLength(temp.length() / 2) + temp;
		
		resendCount = 0;
		lastCommand = new Packet(CommandCodes.firmwareBlockCommand, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	/**
	 * Each threaded command follows the same order: link null check, readiness check, one
	 * startLink attempt in audio mode when no delegate is set, then handing off to the delegate if
	 * present. If the link is still not ready after startLink, the thread returns without
	 * reporting an error. A delegate that appears during startLink still takes the request.
	 */
	protected void send8214Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.send8214Command();
					return;
				}
				String result = "";
				String temp = "";
				// DF28 goes out with a zero-length value.
				result += "DF28" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8214, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * The delegate takes precedence. Otherwise the link is stopped and the calibrator cancelled,
	 * and only while AudioCalibrator.running is set.
	 */
	protected void cancelCalibration() {
		if (CalibrationListener.delegate != null) {
			CalibrationListener.delegate.cancelCalibration();
			return;
		}
		if (AudioCalibrator.running) {
			link.stopLink();
			AudioCalibrator.cancelCalibration();
		}
	}
	/**
	 * Cancels are all sent as cmd8010, and DF59 carries the header of the command being cancelled,
	 * here the cmd8100 that checkCard sends.
	 */
	protected void cancelCheckCard() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancelCheckCard();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8100);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate present this cancel is not forwarded and CMD_NOT_SUPPORT is reported
	 * instead.
	 */
	protected void cancel823ACommand() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd823A);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8214Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8214Command();
					return;
				}
				String result = "";
				String temp = "";
				// Arrays.equals compares header contents. cmd8104 is cancelled only when the
				// pending command carries that header; otherwise cmd8214 is.
				if (pendingCommand != null && Arrays.equals(pendingCommand.getHeader(), CommandCodes.cmd8104)) {
					temp = BytesToText.bytesToHex(CommandCodes.cmd8104);
				}
				else {
					temp = BytesToText.bytesToHex(CommandCodes.cmd8214);
				}
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8116Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8116Command();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8116);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8206Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8206Command();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8206);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate, checkCardMode is converted in place, so the caller's table is changed. A
	 * wrong type or a null table ends in INPUT_INVALID. Without a delegate, a null table sends
	 * only the DF39 entry. Present keys are appended in this fixed order, and any that fails to
	 * encode aborts the whole request before anything is sent.
	 */
	protected void checkCard(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					try {
						// A value of another type throws here and is reported as INPUT_INVALID by
						// the catch below.
						Object checkCardModeObject = (CheckCardMode) h.get("checkCardMode");
						if (checkCardModeObject != null) {
							h.put("checkCardMode", TypeConverter.convertInputModeToLibrary((CheckCardMode) checkCardModeObject));
						}
						CalibrationListener.delegate.checkCard(h);
					} catch (Exception e) {
						controller.onError(Error.INPUT_INVALID, "");
					}
					return;
				}
				String result = BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
				if (h != null) {
					Object temp;
					String temp2;
					try {
						temp = h.get("checkCardMode");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF0E");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("checkCardTimeout");
						if (temp != null) {
							// seconds, as a number or its decimal text
							temp2 = BytesToText.encodeTlv(temp instanceof String ? Integer.valueOf((String) temp) : temp, "DF60");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("orderID");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF21");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("randomNumber");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "CA");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encPinKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8254");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encDataKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8255");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encMacKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8256");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("amount");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "9F02");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("data");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8314");
							if (temp2 == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
					} catch (Exception e) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				// panRequested is cleared on every new check card request that reaches the device.
				panRequested = false;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8100, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancelAccountSelection() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8130);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void disableInputAmount() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8202);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * h must not be null. The account type count and selectionTimeout are both required; a missing
	 * or unencodable one gives INPUT_INVALID and nothing is sent.
	 */
	protected void startAccountSelection(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				Object temp = h.get("numberOfAccountTypes");
				if (temp == null) {
					// The key spelled without the second "t" is read only when the first spelling
					// is absent.
					temp = h.get("numberOfAccounTypes");
				}
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF860D");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(Error.INPUT_INVALID, "");
					return;
				}
				temp = h.get("selectionTimeout");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF860B");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(Error.INPUT_INVALID, "");
					return;
				}
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8130, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * Only currencyCode is required. currencyCharacters and setAmountTimeout are added when
	 * present, always in this order.
	 */
	protected void enableInputAmount(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				Object temp = h.get("currencyCharacters");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF32");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				temp = h.get("currencyCode");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "5F2A");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(Error.INPUT_INVALID, "");
					return;
				}
				temp = h.get("setAmountTimeout");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF65");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8202, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate, "data" is required and must be a String. Without one every key is optional,
	 * and DF39 always leads the payload.
	 */
	protected void encryptData(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					if (h.containsKey("data")) {
						try {
							CalibrationListener.delegate.encryptData((String) h.get("data"));
						} catch (Exception e) {
							controller.onError(Error.INPUT_INVALID, "");
						}
					}
					else {
						controller.onError(Error.INPUT_INVALID, "");
					}
					return;
				}
				String result = "";
				result += BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
				Object temp = h.get("data");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF1E");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				temp = h.get("randomNumber");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "CA");
					if (temp2 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				Object temp2 = h.get("encryptionMethod");
				Object temp3 = h.get("encryptionKeySource");
				Object temp4 = h.get("encryptionPaddingMethod");
				Object temp5 = h.get("macLength");
				// The four settings are encoded as one group when any of them is set; the absent
				// ones are passed as null.
				if (temp2 != null ||
					temp3 != null ||
					temp4 != null ||
					temp5 != null) {
					String temp6 = BytesToText.encodeEncryptionSettings(temp2,
												 temp3,
												 temp4,
												 temp5);
					if (temp6 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("encWorkingKey");
				temp3 = h.get("kcvOfWorkingKey");
				// The working key entry is built only when encWorkingKey is present;
				// kcvOfWorkingKey may still be null.
				if (temp2 != null) {
					String temp6 = BytesToText.encodeWorkingKey(temp2,
												 temp3);
					if (temp6 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("keyUsage");
				if (temp2 != null) {
					String temp6 = BytesToText.encodeTlv(temp2, "DF5A");
					if (temp6 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("initialVector");
				if (temp2 != null) {
					String temp6 = BytesToText.encodeTlv(temp2, "DF1D");
					if (temp6 == null) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd810E, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}

	private static Object tskData;

	/**
	 * Sends cmd8236 with whichever of pin, pan, randomNumber, encPinKey, encDataKey and encMacKey
	 * are present, in that order. Absent keys are skipped. A null table still sends the command,
	 * with an empty parameter list.
	 */
	protected void sendPinData(final Hashtable<String, Object> pinParam) {
		new Thread(new Runnable() {
			public void run() {
				// A missing link is reported as an error, but a dropped connection only triggers
				// disconnect, with no error reported from here.
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				// Over audio the link is waited on once. If it is still not ready, the call ends
				// without reporting anything.
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				// Once a delegate is set, it gets the raw parameters and nothing is built or sent
				// on the link.
				if (delegate != null) {
					delegate.sendPinData(pinParam);
					return;
				}

				// build the TLV parameter list
				String paramList = "";

				if (pinParam != null) {
					try {
						String pan = "DF03";
						String enc_pan = "CA";

						Object pin = pinParam.get("pin");
						if (pin != null) {
							String len_hex_pin = BytesToText.encodeTlv(pin, "DF28");
							// A value that encodeTagged cannot encode (null result) aborts the
							// whole command, so the device never gets a partial list.
							if (len_hex_pin == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += len_hex_pin;
						}

						Object pinValue = pinParam.get("pan");
						if (pinValue != null) {
							String lenPinValueHex = BytesToText.encodeTlv(pinValue, pan);
							if (lenPinValueHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenPinValueHex;
						}
						Object encPanValue = pinParam.get("randomNumber");
						if (encPanValue != null) {
							String lenEncPanValueHex = BytesToText.encodeTlv(encPanValue, enc_pan);
							if (lenEncPanValueHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncPanValueHex;
						}
						Object sessionKey = pinParam.get("encPinKey");
						if (sessionKey != null) {
							String lenSessionKeyHex = BytesToText.encodeTlv(sessionKey, "DF8254");
							if (lenSessionKeyHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenSessionKeyHex;
						}
						Object encDataKey = pinParam.get("encDataKey");
						if (encDataKey != null) {
							String lenEncDataKeyHex = BytesToText.encodeTlv(encDataKey, "DF8255");
							if (lenEncDataKeyHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncDataKeyHex;
						}
						Object encMacKey = pinParam.get("encMacKey");
						if (encMacKey != null) {
							String lenEncMacKeyHex = BytesToText.encodeTlv(encMacKey, "DF8256");
							if (lenEncMacKeyHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncMacKeyHex;
						}
					} catch (Exception e) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
				}
				// The retry counter is reset before lastCommand is replaced, so the new packet
				// starts with zero retries.
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8236, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendRidIndex(final Hashtable<String, String> ridRecordDict) {
		new Thread(new Runnable() {

			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendRidIndex(ridRecordDict);
					return;
				}

				// Validation runs before the null check below, so the table is checked even when
				// it ends up producing no TLVs.
				if (!BytesToText.validateParams(ridRecordDict)) {
					controller.onError(Error.INPUT_INVALID, "Invalid input");
					return;
				}

				String paramList = "";

				if (ridRecordDict != null) {
					try {
						String rid = "DF824B";
						String index = "9F22";

						Object ridValue = ridRecordDict.get("rid");
						if (ridValue != null) {
							String lenRidValueHex = BytesToText.encodeTlv(ridValue, rid);
							if (lenRidValueHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenRidValueHex;
						}

						Object indexValue = ridRecordDict.get("index");
						if (indexValue != null) {
							String lenIndexValueHex = BytesToText.encodeTlv(indexValue, index);
							if (lenIndexValueHex == null) {
								controller.onError(Error.INPUT_INVALID, "");
								return;
							}
							paramList += lenIndexValueHex;
						}
					} catch (Exception e) {
						controller.onError(Error.INPUT_INVALID, "");
						return;
					}
				}
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8284, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendCapkLocation(final String capkLocation) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendCapkLocation(capkLocation);
					return;
				}

				// The length byte below counts bytes as characters / 2, so the location must
				// already be a hex string. For example, 10 hex characters give length 5.
				if (!BytesToText.isHexString(capkLocation)) {
					controller.onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				Hashtable<String, String> capk = new Hashtable<String, String>();
				capk.put("location", capkLocation);

				if (!BytesToText.validateParams(capk)) {
					controller.onError(Error.INPUT_INVALID, "Invalid CAPK location");
					return;
				}

				String paramList = "";
				String capkLocationTag = "DF824A";

				String len_hex_capkLocation = BytesToText.encodeLength((capkLocation.length() / 2));
				String capkLocationTLV = capkLocationTag + len_hex_capkLocation + capkLocation;
				paramList += capkLocationTLV;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8282, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void getCapkList() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.getCapkList();
					return;
				}

				resendCount = 0;
				// Over USB the payload is a single DF824A TLV carrying one byte, 00, with length
				// 1. Over any other link cmd8280 goes out with no payload. applicationList is
				// cleared on both paths.
				if (getMode() == CalibrationListener.AudioMode.USB) {
					retryCount = 1;
					applicationList = null;
					String paramList = "";
					String usbSettingTag = "DF824A";
					String usbSetting = "00";
					String len_hex_usbSetting = BytesToText.encodeLength((usbSetting.length() / 2));
					String usbSettingTLV = usbSettingTag + len_hex_usbSetting + usbSetting;
					paramList += usbSettingTLV;
					lastCommand = new Packet(CommandCodes.cmd8280, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				} else {
					retryCount = 0;
					applicationList = null;
					lastCommand = new Packet(CommandCodes.cmd8280, (byte) 0x00, (byte) 0x00, null);
				}
				link.send(lastCommand);
			}
		}).start();
	}

	protected void getDeviceInfo() {
		new Thread(new Runnable() {

			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.getDeviceInfo();
					return;
				}

				// Only tag numbers are listed here, with no values. Each tag is 1 to 3 bytes, and
				// the list is wrapped as DF0A, a length, then the tags.
				String configData = "";

				String termOptionsTag = "D3";
				String extSharedTransportTag = "DF12";
				String merchantCategoryCodeTag = "D7";
				String merchantCustomDataTag = "D6";
				String merchantIdentifierTag = "D8";
				String mobileTemplateTag = "D9";
				String ftpTextFileTemplateTag = "DF8239";
				String ftpReceiptGraphicsTemplateTag = "DA";
				String pinTimeoutTag = "DB";
				String displayMessageTimeoutTag = "DF05";
				String displayAdditionalMessageTimeoutTag = "DF06";
				String deviceModelNameTag = "DF07";
				String debugTag = "DF31";
				String mpoTag = "DF3F";
				String t2OnlyTag = "DF40";
				String transactionTimeoutTag = "D4";
				String tlvHeadTag = "DF5D";
				String tlvFooterTag = "DF5E";
				String externalPinNumberRetryTag = "DF25";
				String encKbPinTag = "DF10";
				String forceSRED = "DF0F";
				String ftpServerTag = "DF826E";
				String tamperTimeTag = "DF8328";
				String tamperDurationTag = "DF8237";
				String realTimeClockTag = "DF08";
				String applicationSelectionFlag = "DF8349";
				String nfcOptionsTag = "DF834A";
				String voiceOptionsTag = "DF834F";
				String displayOptionsTag = "DF8363";
				String flowControlTag = "DF5F";
				String extendedLengthTag = "DF8625";
				String fromRemovalTimeoutTag = "DF8626";

				// the tags are sent as a list wrapped in a DF0A TLV
				String tagList = termOptionsTag + extSharedTransportTag + merchantCategoryCodeTag + merchantCustomDataTag + merchantIdentifierTag
						+ mobileTemplateTag + ftpTextFileTemplateTag + ftpReceiptGraphicsTemplateTag + pinTimeoutTag + displayMessageTimeoutTag
						+ displayAdditionalMessageTimeoutTag + deviceModelNameTag + debugTag + mpoTag + t2OnlyTag + transactionTimeoutTag + tlvHeadTag
						+ tlvFooterTag + externalPinNumberRetryTag + encKbPinTag + forceSRED + ftpServerTag + tamperTimeTag + tamperDurationTag
						+ realTimeClockTag + applicationSelectionFlag + nfcOptionsTag + voiceOptionsTag + displayOptionsTag + flowControlTag
						+ extendedLengthTag + fromRemovalTimeoutTag;

				// The length is the byte count of the concatenated tags (hex characters / 2). The
				// list here is 66 bytes, 132 hex characters. It is written with toHexByte, so keep
				// the list within what one byte can count.
				configData += "DF0A" + BytesToText.encodeLength((tagList.length() / 2)) + tagList;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(configData));
				link.send(lastCommand);
				// Both flags are cleared after the send. The WithFlag variant instead sets isReady
				// to true before sending.
				deviceCheckPending = false;
				isReady = false;
			}
		}).start();
	}

	/**
	 * Same cmd8000 request with a shorter, reordered tag list ending in DF8629 (58 bytes). isReady
	 * becomes true instead of false.
	 */
	protected void sendTermConfigWithFlag() {
		new Thread(new Runnable() {
			public void run() {

				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				// The delegate gets the plain sendTermConfig call, so only this non-delegate path
				// sets isReady.
				if (delegate != null) {
					delegate.getDeviceInfo();
					return;
				}

				String configData = "";
				String termOptionsTag = "D3";
				String extSharedTransportTag = "DF12";
				String merchantCategoryCodeTag = "D7";
				String merchantCustomDataTag = "D6";
				String merchantIdentifierTag = "D8";
				String mobileTemplateTag = "D9";
				String ftpTextFileTemplateTag = "DF8239";
				String ftpReceiptGraphicsTemplateTag = "DA";
				String pinTimeoutTag = "DB";
				String displayMessageTimeoutTag = "DF05";
				String displayAdditionalMessageTimeoutTag = "DF06";
				String deviceModelNameTag = "DF07";
				String debugTag = "DF31";
				String mpoTag = "DF3F";
				String t2OnlyTag = "DF40";
				String transactionTimeoutTag = "D4";
				String tlvHeadTag = "DF5D";
				String tlvFooterTag = "DF5E";
				String externalPinNumberRetryTag = "DF25";
				String encKbPinTag = "DF10";
				String forceSRED = "DF0F";
				String ftpServerTag = "DF826E";
				String tamperTimeTag = "DF8328";
				String tamperDurationTag = "DF8237";
				String realTimeClockTag = "DF08";
				String applicationSelectionFlag = "DF8349";
				String selectAppDataTag = "DF834A";
				String voiceOptionsTag = "DF834F";
				String enableL2AppSelectMenuFail = "DF8629";

				// the tags are sent as a list wrapped in a DF0A TLV
				String tagList = termOptionsTag + extSharedTransportTag + merchantCategoryCodeTag + merchantCustomDataTag + merchantIdentifierTag
						+ mobileTemplateTag + ftpTextFileTemplateTag + ftpReceiptGraphicsTemplateTag + pinTimeoutTag + displayMessageTimeoutTag
						+ displayAdditionalMessageTimeoutTag + deviceModelNameTag + debugTag + mpoTag + t2OnlyTag + transactionTimeoutTag + tlvHeadTag
						+ tlvFooterTag + externalPinNumberRetryTag + encKbPinTag + forceSRED + ftpServerTag + tamperTimeTag + tamperDurationTag
						+ applicationSelectionFlag + selectAppDataTag + realTimeClockTag + voiceOptionsTag + enableL2AppSelectMenuFail;

				configData += "DF0A" + BytesToText.encodeLength((tagList.length() / 2)) + tagList;
				resendCount = 0;
				// Set before the packet is sent, so the flag is already true when the command goes
				// out.
				isReady = true;
				lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(configData));
				link.send(lastCommand);
				deviceCheckPending = false;
			}
		}).start();
	}

	/**
	 * Sends the same cmd822E with no payload as getEmvCardNumber. The only difference is the
	 * panRequested value set just before the send.
	 */
	protected void getEmvCardData() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.getEmvCardData();
					return;
				}

				panRequested = false;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd822E, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Mirror of getEmvCardData: sets panRequested to true, then sends cmd822E.
	 */
	protected void getEmvCardNumber() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.getEmvCardNumber();
					return;
				}

				panRequested = true;
				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd822E, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Wraps the caller's hex string unchanged in one DF24 TLV for cmd828A. For example, "1234" is
	 * 2 bytes, so its length is 2.
	 */
	protected void sendOnlineProcessResult(final String data) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendOnlineProcessResult(data);
					return;
				}

				if (!BytesToText.isHexString(data)) {
					controller.onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String paramList = "";
				String customDataTag = "DF24";

				String customData = data;

				String len_hex_customData = BytesToText.encodeLength((customData.length() / 2));
				String customDataTLV = customDataTag + len_hex_customData + customData;
				paramList += customDataTLV;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd828A, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendStatusRequest() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendStatusRequest();
					return;
				}

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8288, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	protected void getKsn() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.getKsn();
					return;
				}

				// Requests five tags (DF05, DF06, DF07, D8, DF31), 9 bytes in all, wrapped in DF0A
				// like the terminal configuration list.
				String paramList = "";
				String applicationIdentifierTag = "DF05";
				String applicationLabelTag = "DF06";
				String applicationPreferredNameTag = "DF07";
				String certificateAuthorityPublicKeyIndexTag = "D8";
				String applicationVersionTag = "DF31";

				String allTlv = applicationIdentifierTag + applicationLabelTag + applicationPreferredNameTag + certificateAuthorityPublicKeyIndexTag +
						applicationVersionTag;

				String len_hex_allTlv = BytesToText.encodeLength((allTlv.length() / 2));
				String allTlvTLV = "DF0A" + len_hex_allTlv + allTlv;

				paramList += allTlvTLV;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8238, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Unsupported when a delegate is set. Only the converted "tsk" value forms the payload. The
	 * tkek, tcmack and keyBundle values are kept for the device's answers and are not sent here.
	 */
	protected void sendKeyBundle(final Hashtable<String, Object> keyBundleHT) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String paramList = "";

				tskData = keyBundleHT.get("tsk");
				String kbpk = BytesToText.convert(tskData, byte[].class);
				// If the conversion gives null, the command still goes out, with an empty payload.
				if (kbpk == null) {
					kbpk = "";
				}

				// each goes out when the device has taken the one before (handleResponse)
				tkekData = keyBundleHT.get("tkek");
				tcmackData = keyBundleHT.get("tcmack");
				keyBundleData = keyBundleHT.get("keyBundle");

				paramList += kbpk;

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8C32, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(paramList));
				link.send(lastCommand);
			}
		}).start();

	}

	/**
	 * With all three of index, encSK and kcv present, sends cmd8306 with DF47, DF4A and DF4B.
	 * Otherwise sends cmd8046 with whichever of encDataKey, encPinKey, encMacKey and data are
	 * present, in that order.
	 */
	protected void sendEncryptedKeys(final Hashtable<String, String> keys) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String command = "";
				// The keys must all be present for this branch to be taken. A missing one routes
				// the call to the cmd8046 form rather than reporting an error.
				if (keys != null && keys.containsKey("index") && keys.containsKey("encSK") && keys.containsKey("kcv")) {

					if (keys != null) {
						try {
							String index = "DF47";
							String encSK = "DF4A";
							String kcv = "DF4B";

							Object dukptKsnValue = keys.get("index");
							if (dukptKsnValue != null) {
								String lenDukptKsnValueHex = BytesToText.encodeTlv(dukptKsnValue, index);
								if (lenDukptKsnValueHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenDukptKsnValueHex;
							}

							Object dukptPekValue = keys.get("encSK");
							if (dukptPekValue != null) {
								String lenDukptPekValueHex = BytesToText.encodeTlv(dukptPekValue, encSK);
								if (lenDukptPekValueHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenDukptPekValueHex;
							}
							Object kcvValue = keys.get("kcv");
							if (kcvValue != null) {
								String lenKcvValueHex = BytesToText.encodeTlv(kcvValue, kcv);
								if (lenKcvValueHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenKcvValueHex;
							}
						} catch (Exception e) {
							controller.onError(Error.INPUT_INVALID, "");
							return;
						}
					}
					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8306, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(command));
					link.send(lastCommand);

				} else {
					String encDataKeyTag = "DF8255";
					String encMacKeyTag = "DF8256";
					String encPinKeyTag = "DF8254";
					String dataTag = "DF827D";

					if (keys != null) {
						try {
							Object encDataKey = keys.get("encDataKey");
							if (encDataKey != null) {
								String lenEncDataKeyHex = BytesToText.encodeTlv(encDataKey, encDataKeyTag);
								if (lenEncDataKeyHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenEncDataKeyHex;
							}
							Object encPinKey = keys.get("encPinKey");
							if (encPinKey != null) {
								String lenEncPinKeyHex = BytesToText.encodeTlv(encPinKey, encPinKeyTag);
								if (lenEncPinKeyHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenEncPinKeyHex;
							}
							Object encMacKey = keys.get("encMacKey");
							if (encMacKey != null) {
								String lenEncMacKeyHex = BytesToText.encodeTlv(encMacKey, encMacKeyTag);
								if (lenEncMacKeyHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenEncMacKeyHex;
							}
							Object data = keys.get("data");
							if (data != null) {
								String lenDataHex = BytesToText.encodeTlv(data, dataTag);
								if (lenDataHex == null) {
									controller.onError(Error.INPUT_INVALID, "");
									return;
								}
								command += lenDataHex;
							}
						} catch (Exception e) {
							controller.onError(Error.INPUT_INVALID, "");
							return;
						}

					}
					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8046, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(command));
					link.send(lastCommand);
				}

			}
		}).start();
	}

	/**
	 * Sends the caller's hex string as it is, without a Packet or command code. Null, empty and
	 * non-hex input each get their own error message.
	 */
	protected void sendVendorToken(final String data) {
		new Thread(new Runnable() {
			public void run() {

				if (link == null) {
					controller.onError(Error.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					if (!link.linkReady && delegate == null) {
						link.startLink();
						if (!link.linkReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.onError(Error.CMD_NOT_SUPPORT, "");
					return;
				}

				if (data == null) {
					controller.onError(Error.INPUT_INVALID, "Vendor Token is null");
					return;
				}
				if (data.equalsIgnoreCase("")) {
					controller.onError(Error.INPUT_INVALID, "Vendor Token is empty");
					return;
				}

				if (!BytesToText.isHexString(data)) {
					controller.onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				resendCount = 0;
				// Cleared rather than left holding the previous packet, since this send has no
				// Packet to keep.
				lastCommand = null;
				link.send(data);
			}
		}).start();

	}

    /**
     * Starts a worker thread. Requests the tag list below as command 8000, then marks deviceCheckPending
     * and clears isReady.
     */
    protected void isDeviceHere() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Must stay first, because every later step dereferences link.
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                // Checked before any audio preparation, so a refused call never wakes the audio
                // path.
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                // In audio mode with the link not ready, audio is prepared only if no active
                // listener exists. If the link is still not ready and no listener has appeared,
                // the call ends without reporting any error.
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                // Checked after audio preparation, so a listener that appears during prepareAudio
                // still takes the command. Nothing is built or sent here in that case.
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.isDeviceHere();
                    return;
                }
                // Concatenated hex tag names. The order is the order in which they go on the wire.
                String data = "";
                data += "D3";
                data += "DF12";
                data += "D7";
                data += "D8";
                data += "D9";
                data += "DA";
                data += "DB";
                data += "DF05";
                data += "DF06";
                data += "DF07";
                data += "DF31";
                data += "DF3F";
                data += "DF40";
                data += "DF10";
                data += "DF0F";
                // The length counts bytes, which is two hex characters each. Here 2 + 4 + 5*2 +
                // 8*4 = 48 characters, giving a length of 24 in front of the list.
                data = "DF0A" + BytesToText.encodeLength(data.length() / 2) + data;

                // Reset before lastCommand is replaced, so the new command starts with no retries
                // counted.
                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);

                // Set only on the direct send path. The delegated path returns earlier and leaves
                // both flags unchanged.
                deviceCheckPending = true;
                isReady = false;
            }
        }).start();
    }

    /**
     * Each recognised key becomes one TLV, appended in the fixed order below, whatever order the
     * table holds. Missing keys are skipped, so with none present the payload is empty and is
     * still sent.
     */
    protected void sendNfcCardCommand(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                // An active listener cannot run this command, so it is rejected rather than
                // delegated.
                if (CalibrationListener.delegate != null) {
                    controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                String data = "";
                Object ect = null;
                // A null ectsList throws here and is caught below, so it is reported as
                // INPUT_INVALID.
                try {
                    // This is the only key not checked as a hex String before conversion. Its form
                    // is left to toTlv, and a null result is an error.
                    ect = ectsList.get("readNdefRecord");
                    if (ect != null) {
                        String tempData = BytesToText.encodeTlv(ect, "DF8358");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("writeNdefRecord");
                    if (ect != null) {
                        // Every remaining key must be a String of hex digits. The message names
                        // the key that failed.
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8359");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardAuthType");
                    if (ect != null) {
                        String tempData = BytesToText.encodeTlv(ect, "DF8508");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        data += tempData;
                    }
                    ect = ectsList.get("mifareCardKey");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8500");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardKeyNumber");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8502");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardBlockNumber");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8501");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardAID");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8503");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardFID");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8504");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardFileOffset");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8505");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardDataLength");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8506");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardCommand");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF8509");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardCommandData");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
                            return;
                        }
                        String tempData = BytesToText.encodeTlv(ect, "DF850A");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the table or converting values is reported as
                    // INPUT_INVALID, and nothing is sent.
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return;
                }

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8264, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends command 8252 with no payload, or delegates to the active listener.
     */
    protected void powerOffIcc() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.powerOffIcc();
                    return;
                }

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8252, (byte) 0, (byte) 0, null);
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends command 8250 with no payload, or delegates to the active listener.
     */
    protected void sendAbort() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendAbort();
                    return;
                }

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8250, (byte) 0, (byte) 0, null);
                link.send(lastCommand);
            }
        }).start();
    }

    protected void powerOnIcc(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendAbort();
                    return;
                }
                String data = "";
                Object ect = null;
                // A null table is allowed here and gives an empty payload.
                if (ectsList != null) {
                    try {
                        ect = ectsList.get("samCardSlotNumber");
                        if (ect != null) {
                            // samCardSlotNumber is the only key read. Any other entries in the
                            // table are ignored.
                            String tempData = BytesToText.encodeTlv(ect, "DF8354");
                            if (tempData == null) {
                                controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                                return;
                            } else {
                                data += tempData;
                            }
                        }
                    } catch (Exception e) {
                        controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                        return;
                    }
                }

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8250, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * The listener is told on the calling thread. Device settings are then reloaded on a new
     * thread, with no link or permission checks.
     */
    protected void stopSessionAndReload() {
        if (CalibrationListener.delegate != null) {
            CalibrationListener.delegate.stopSession();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioCalibrator.loadDeviceSettings(true);
            }
        }).start();
    }

    /**
     * appIndex must be hex. It is normalised to exactly 8 hex digits, which is 4 bytes, before
     * sending.
     */
    protected void readAid(String appIndex) {
        final String finalAppIndex = appIndex;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                // Validated before the index is trimmed or padded, so every character is checked,
                // including any that are dropped later.
                if (!BytesToText.isHexString(finalAppIndex)) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (appIndex)");
                    return;
                }
                String index = finalAppIndex;
                // Only the last 8 digits are kept. For example "123456789" becomes "23456789".
                if (index.length() > 8) {
                    index = index.substring(index.length() - 8);
                }
                // left-pad with zeros to 8 hex digits
                while (index.length() < 8) {
                    // For example "1A" becomes "0000001A". After this step the length is always 8,
                    // so the length field below always carries 4.
                    index = "0" + index;
                }
                String data = "";
                data += "DF837C";
                data += BytesToText.encodeLength(index.length() / 2);
                data += index;
                String tagList = "";
                tagList += "9F06";
                tagList += "9F09";
                tagList += "9F1B";
                tagList += "DF8120";

                tagList += "DF8121";
                tagList += "DF8122";
                tagList += "97";
                tagList += "9F49";
                tagList += "DF24";
                tagList += "DF26";

                tagList += "DF23";
                tagList += "DF20";
                tagList += "DF21";
                tagList += "DF22";
                tagList += "DF25";
                // The tag list is 64 hex characters, which is 32 bytes. It follows the DF837C
                // index TLV within the same payload.
                data += "DF0A" + BytesToText.encodeLength(tagList.length() / 2) + tagList;

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Reads DF8238, which is on the allowed list in readTag.
     */
    protected void readGprsSettings() {
        readTag("DF8238");
    }

    /**
     * Reads exactly one tag, and only one that is allowed. The request is sent as command 8270
     * with the tag wrapped in DF0A.
     */
    protected void readTag(final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                // Delegation happens before hex and allow-list validation, so the listener
                // receives the tag exactly as given.
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.readTag(tag);
                    return;
                }

                if (!BytesToText.isHexString(tag)) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // The string must parse as exactly one tag. More than one is INPUT_INVALID, and
                // none is reported as an invalid TLV format.
                List tags = BytesToText.parseTags(tag);
                if (tags.size() > 1) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Multiple Tags");
                    return;
                }
                if (tags.size() == 0) {
                    controller.reportSettingError(CalibrationListener.SettingStatus.INVALID_TLV_FORMAT, "");
                    return;
                }

                // If the parse below fails, value stays 0. That lies outside the DF8400..DF847F
                // range, so such a tag can pass only by matching a listed tag.
                int value = 0;
                try {
                    // Integer.parseInt with radix 16 throws for a value above 0x7FFFFFFF, which
                    // includes any 8-digit tag starting at 8 or higher.
                    value = Integer.parseInt(tag, 16);
                } catch (Exception e) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                }

                // only the listed tags and the DF8400..DF847F range may be read
                if (
                        (tag.equalsIgnoreCase("9F01") == false) &&
                                (tag.equalsIgnoreCase("9F1A") == false) &&
                                (tag.equalsIgnoreCase("5F2A") == false) &&

                                ((tag.equalsIgnoreCase("5F36") == false) &&
                                        (tag.equalsIgnoreCase("9F4E") == false)) &&
                                ((tag.equalsIgnoreCase("9F16") == false) &&
                                        (tag.equalsIgnoreCase("9F1C") == false)) &&
                                ((tag.equalsIgnoreCase("DF8238") == false) &&
                                        (tag.equalsIgnoreCase("DF8272") == false) &&
                                        (tag.equalsIgnoreCase("DF8273") == false) &&
                                        (tag.equalsIgnoreCase("DF8274") == false) &&
                                        (tag.equalsIgnoreCase("DF8275") == false) &&
                                        (tag.equalsIgnoreCase("DF8276") == false) &&
                                        (tag.equalsIgnoreCase("DF8277") == false)) &&
                                ((tag.equalsIgnoreCase("9F33") == false) &&
                                        (tag.equalsIgnoreCase("9F35") == false) &&
                                        (tag.equalsIgnoreCase("DF8367") == false) &&
                                        (tag.equalsIgnoreCase("DF8370") == false) &&
                                        (tag.equalsIgnoreCase("DF837B") == false) &&
                                        (tag.equalsIgnoreCase("DFDF02") == false) &&
                                        (tag.equalsIgnoreCase("DFDF05") == false) &&
                                        (tag.equalsIgnoreCase("DFDF45") == false) &&
                                        (tag.equalsIgnoreCase("DFDF46") == false)) &&
                                ((value < 0xdf_8400) || (value > 0xdf_847f))
                ) {
                    // Reported through the settings channel, unlike the input errors above.
                    controller.reportSettingError(CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
                    return;
                }

                String data = "";
                // For example "DF8238" is 6 characters, so the length field carries 3.
                data += "DF0A" + BytesToText.encodeLength(tag.length() / 2) + tag;

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * The string must be hex. It is sent as the body of a DF0A tag-list TLV with command 8270, not
     * as raw bytes.
     */
    protected void readTags(String data) {
        final String finalData = data;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (!BytesToText.isHexString(finalData)) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                String dataStr = "";
                // The length is finalData.length() / 2. Integer division drops a trailing odd
                // character from the count.
                dataStr += "DF0A" + BytesToText.encodeLength(finalData.length() / 2) + finalData;

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(dataStr));
                link.send(lastCommand);
            }
        }).start();
    }

    protected void readWiFiSettings() {
        // Four 3-byte tags make 24 hex characters, so the DF0A length is 12.
        readTags("DF8209" + "DF820A" + "DF8214" + "DF8212");
    }

    /**
     * Sends the value as a DF24 TLV with command 820C, or delegates to the active listener.
     */
    protected void sendNumericValue(int value) {
        final int finalvalue = value;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendNumericValue(finalvalue);
                    return;
                }
                String data = "";
                // The byte width comes from toHex. The length field is derived from whatever width
                // it returns.
                String valueData = BytesToText.convert(Integer.valueOf(finalvalue), Integer.class);
                data += "DF24" + BytesToText.encodeLength(valueData.length() / 2) + valueData;

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd820C, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Expects "apdu" and optionally "apduLength". Sent as DF14 and DF43 TLVs with command 8254.
     */
    protected void sendApdu(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                // On the listener path, apdu must be a String and apduLength must parse as an int.
                // A missing apduLength becomes the text "null", fails to parse and is reported as
                // INPUT_INVALID.
                if (CalibrationListener.delegate != null) {
                    try {
                        String apdu = (String) ectsList.get("apdu");
                        int length = Integer.parseInt("" + ectsList.get("apduLength"));
                        CalibrationListener.delegate.sendApdu(apdu, length);
                    } catch (Exception e) {
                        controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    }
                    return;
                }
                String data = "";
                Object ect = null;
                try {
                    // apdu is required on the direct path. A missing apdu is INPUT_INVALID, while
                    // a missing apduLength simply omits DF43.
                    ect = ectsList.get("apdu");
                    if (ect != null) {
                        String tempData = BytesToText.encodeTlv(ect, "DF14");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    } else {
                        controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                        return;
                    }
                    ect = ectsList.get("apduLength");
                    if (ect != null) {
                        String tempData = BytesToText.encodeTlv(ect, "DF43");
                        if (tempData == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                } catch (Exception e) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return;
                }

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8254, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends a single-byte DE TLV with command 822A, or delegates to the active listener.
     */
    protected void sendFinalConfirmResult(final boolean flag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.delegate == null) {
                        link.startLink();
                        if (!link.linkReady && CalibrationListener.delegate == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendFinalConfirmResult(flag);
                    return;
                }

                String data = "";
                // The byte is inverted: true sends 00 and false sends 01. The length field is
                // always 1.
                data += "DE" + BytesToText.encodeLength((flag ? "00" : "01").length() / 2) + (flag ? "00" : "01");

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd822A, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }
    private static boolean cashbackPending = false;

    protected void sendFinalConfirmResultWithTlv(final boolean b, final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String tmp;
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                // When a delegate is set it handles the whole command, and this class builds and
                // sends no packet.
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendFinalConfirmResultWithTlv(b, s);
                    return;
                }

                String data = "";
                // True encodes 00 and false encodes 01 as a one-byte DE value. So data always
                // starts with DE, the length for 1 byte, then 00 or 01.
                if (b) tmp = "00"; else tmp ="01";
                data+="DE"+BytesToText.encodeLength(tmp.length()/2)+tmp;

                // check if s is valid
                if (!BytesToText.isHexString(s)) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
                } else {
                    // An empty s sends only the DE tag. A non-empty s must also parse as at least
                    // one TLV, or INVALID_TLV_FORMAT is reported and nothing is sent.
                    if (s != null && !s.equals("")) {
                        // check if s is TLV
                        if (TlvParser.parse(s).size() == 0) {
                            controller.reportTerminalSettingResult(CalibrationListener.SettingStatus.INVALID_TLV_FORMAT);
                            return;
                        } else {
                            // s goes into DF3B unchanged, and its length is counted in bytes as
                            // s.length()/2. For example, 10 hex characters give a length of 5.
                            data += "DF3B" + BytesToText.encodeLength(s.length() / 2) + s;
                        }
                    }

                    // resendCount restarts at zero for each newly built lastCommand. Every command
                    // method resets it before assigning lastCommand and sending.
                    resendCount = 0;
                    lastCommand = new Packet(CommandCodes.cmd822A, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.send(lastCommand);
                }
            }
        }).start();
    }

    protected void sendTagDf3b(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendTagDf3b(s);
                    return;
                }

                String formatId_hex = s;
                if (formatId_hex == null) formatId_hex = "";

                // If HEX input is invalid, return error
                if (formatId_hex.equals("") || BytesToText.isHexString(formatId_hex)) {
                    String data = "";
                    data+="DF3B"+BytesToText.encodeLength(formatId_hex.length()/2) + formatId_hex;

                    resendCount = 0;
                    lastCommand = new Packet(CommandCodes.cmd8218, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.send(lastCommand);
                } else {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
                }
            }
        }).start();
    }

    protected void sendDd04Command(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                // This command has no delegate equivalent, so with a delegate it is refused with
                // CMD_NOT_SUPPORT.
                if (CalibrationListener.delegate != null) {
                    controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                String data = s;
                if (data == null) data = "";

                // If HEX input is invalid, return error
                if (data.equals("") || BytesToText.isHexString(data)) {
                    // The payload follows a fixed DD04 prefix with no length field of its own. For
                    // example, "AB" gives "DD0400000000AB", which is seven bytes.
                    data = "DD0400000000" + data;

                    resendCount = 0;
                    lastCommand = new Packet(CommandCodes.cmd8300, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.send(lastCommand);
                } else {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
                }

            }
        }).start();
    }

    protected void sendPinInput(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                           link.startLink();
                           if (!link.linkReady && CalibrationListener.delegate == null) {
                                   return;
                           }
                }

                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendPinInput(s);
                    return;
                }

                // Only 4 to 12 decimal digits pass. Null fails here instead of throwing. Any other
                // input reports INPUT_INVALID and then calls sendSelectCommand on this worker
                // thread in place of sending DF28.
                if (s != null && Pattern.matches("\\d{4,12}", s)) {
                    // one byte per digit
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (int i=0; i<s.length(); i++) {
                        // Each digit becomes one byte holding its value 0 to 9, not its ASCII
                        // code. For example, "1234" becomes 01 02 03 04, and the payload is DF28,
                        // then the length for 4 bytes, then "01020304".
                        baos.write(Integer.parseInt(s.substring(i,i+1)));
                    }
                    String data = "";
                    String digits = BytesToText.bytesToHex(baos.toByteArray());
                    data+="DF28"+BytesToText.encodeLength(digits.length()/2)+digits;

                    resendCount = 0;
                    lastCommand = new Packet(CommandCodes.cmd8214, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.send(lastCommand);
                } else {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    send8214Command();
                }
            }
        }).start();
    }

    protected void sendRawBytes(final byte[] data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }
                if (CalibrationListener.delegate != null) {
                    controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                // The image is kept in a static field shared by all instances. A new call replaces
                // it before block 0 is sent.
                firmwareImage = data;
                sendFirmwareBlock(0);
            }
        }).start();
    }

    protected void sendTerminalTime(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                           link.startLink();
                           if (!link.linkReady && CalibrationListener.delegate == null) {
                                   return;
                           }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendTerminalTime(s);
                    return;
                }

                byte[] bs;
                // Exactly 12 characters are required, which gives six bytes. The length is checked
                // before parsing, so a short string never leaves part of the array unfilled.
                if (s.length() != 12) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return;
                }

                try {
                    bs = new byte[s.length() / 2];
                    for (int i=0; i<s.length()-1; i+=2) {
                        // Each pair is parsed as a decimal number and stored as its binary value,
                        // not as BCD. So "10" becomes 0x0A and "59" becomes 0x3B, and
                        // "101010101010" is sent as 0A0A0A0A0A0A. A non-digit pair throws
                        // NumberFormatException and ends in the catch below. A pair such as "-1"
                        // parses, and the mask turns it into 0xFF.
                        bs[i/2] = (byte) (Integer.parseInt(s.substring(i, i+2)) & 0xff);
                    }
                } catch (Exception e) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return;
                }
                String data = "";
                String time = BytesToText.bytesToHex(bs);
                data+="DF04"+BytesToText.encodeLength(time.length()/2)+time;

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8114, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Validation and tag building run on the caller's thread so a result can be returned. False
     * means an error was already reported and nothing was sent or stored.
     */
    protected boolean setAmount(Hashtable<String, Object> data) {
        if (link == null) {
            controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
            return false;
        } else if (!controller.canSendCommand()) {
            controller.reportNotReady();
            return false;
        }

        String tags = "";
        try {
            Object amount = data.get("amount");
            Object cashbackAmount = data.get("cashbackAmount");
            if (amount == null && cashbackAmount == null) {
                controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                return false;
            }

            Object currencyCode = data.get("currencyCode");
            Object transactionType = data.get("transactionType");
            int[] cashbackNotSupported = new int[1];
            String tmp = CalibrationListener.buildAmountTags(amount, cashbackAmount, currencyCode, transactionType, cashbackNotSupported);
            // buildAmountTags reports failure by returning null. It flags unsupported cashback
            // through the one-element array, which must be read to choose CASHBACK_NOT_SUPPORTED
            // over INPUT_INVALID.
            if (tmp == null && cashbackNotSupported[0] == 1) {
                controller.onError(CalibrationListener.Error.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                return false;
            } else if(tmp == null){
                controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                return false;
            }
            tags += tmp;

            Object currencyCharacters = data.get("currencyCharacters");
            if (currencyCharacters != null) {
                tmp = BytesToText.encodeTlv(currencyCharacters, "DF32");
                if (tmp == null) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return false;
                }
                tags += tmp;
            }
        } catch (Exception e) {
            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
            return false;
        }

        // Amount tags go out at once as cmd8206 when cashbackPending is set or the link is not
        // audio. cashbackPending is cleared just before the send, so it applies to one transaction
        // only.
        if (cashbackPending || link.getMode() != CalibrationListener.AudioMode.AUDIO) {
            final String tmp = tags;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (link == null) {
                        controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    }
                    if (!controller.canSendCommand()) {
                           controller.reportNotReady();
                    }

                    resendCount = 0;
                    lastCommand = new Packet(CommandCodes.cmd8206, (byte) 0, (byte) 0, BytesToText.hexToBytes(tmp));
                    cashbackPending = false;
                    link.send(lastCommand);
                }
            }).start();

        } else {
            // in audio mode the amount tags are kept and sent with the next EMV start
            pendingAmountTags = tags;
        }

        return true;
    }

    protected void startGetPhoneNumber() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                if (CalibrationListener.delegate != null) {
                controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
                    return;
                }

                resendCount = 0;
                // The abort command carries no payload, so the packet is built with null data.
                lastCommand = new Packet(CommandCodes.cmd823A, (byte) 0, (byte) 0, null);
                link.send(lastCommand);
        }
        }).start();
    }

    protected void setAutoConfig(String s) {
        // While calibration is running this reports DEVICE_BUSY and neither forwards the command
        // nor restores settings.
        if (AudioCalibrator.running) {
            controller.onError(CalibrationListener.Error.DEVICE_BUSY, "");
            return;
        } else if (CalibrationListener.delegate != null) {
            CalibrationListener.delegate.setAutoConfig(s);
        }
        AudioCalibrator.restoreSettings(s);
    }

    protected void startAutoConfig() {
        if (link == null) {
            controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
            return;
        } else if (link.getMode() != CalibrationListener.AudioMode.AUDIO) {
            controller.onError(CalibrationListener.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (!controller.canSendCommand()) {
            controller.reportNotReady();
            return;
        }

        if (CalibrationListener.delegate != null) {
            CalibrationListener.delegate.startAutoConfig();
            return;
        }

        // The busy check happens on the caller's thread before the worker starts. runCalibration
        // itself runs on a new thread.
        if(AudioCalibrator.running){
            controller.onError(CalibrationListener.Error.DEVICE_BUSY, "");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioCalibrator.runCalibration();
            }
        }).start();
    }

    protected void startEmvTransaction(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.canSendCommand()) {
                    controller.reportNotReady();
                    return;
                } else if(link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null){
                    link.startLink();
                    if (!link.linkReady && CalibrationListener.delegate == null) {
                        return;
                    }
                }
                if (CalibrationListener.delegate != null) {
                    // Conversion rewrites the caller's Hashtable in place. A value of the wrong
                    // enum type throws ClassCastException, which is reported as INPUT_INVALID
                    // without calling the delegate.
                    try {
                        Object obj;
                        obj = data.get("emvOption");
                        if (obj != null) {
                            data.put("emvOption", TypeConverter.convertStartMode((CalibrationListener.EmvStartOption) obj));
                        }

                        obj = data.get("checkCardMode");
                        if (obj != null) {
                            data.put("checkCardMode", TypeConverter.convertInputModeToLibrary((CalibrationListener.CheckCardMode) obj));
                        }

                        obj = data.get("transactionType");
                        if (obj != null) {
                            data.put("transactionType", TypeConverter.convertTransactionType((CalibrationListener.TransactionKind) obj));
                        }

                        CalibrationListener.delegate.startEmvTransaction(data);
                    } catch (Exception e) {
                        controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    }
                    return;
                }

                String tags = "";
                // DF39 for the current connection mode always comes first. The other tags follow
                // in the order they are appended below, not in the Hashtable's order.
                tags += BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");

                try {
                    Object emvOption = data.get("emvOption");
                    // Each optional key follows one rule. An absent key is skipped, and a value
                    // that buildTlv cannot encode stops the whole command with INPUT_INVALID
                    // before anything is sent.
                    if (emvOption != null) {
                        String tmp = BytesToText.encodeTlv(emvOption, "DF20");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object orderID = data.get("orderID");
                    if (orderID != null) {
                        String tmp = BytesToText.encodeTlv(orderID, "DF21");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object randomNumber = data.get("randomNumber");
                    if (randomNumber != null) {
                        String tmp = BytesToText.encodeTlv(randomNumber, "CA");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object epbRandomNumber = data.get("epbRandomNumber");
                    if (epbRandomNumber != null) {
                        String tmp = BytesToText.encodeTlv(epbRandomNumber, "DF8321");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object checkCardMode = data.get("checkCardMode");
                    if (checkCardMode != null) {
                        String tmp = BytesToText.encodeTlv(checkCardMode, "DF0E");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object checkCardTimeout = data.get("checkCardTimeout");
                    if (checkCardTimeout != null) {
                        String tmp = BytesToText.encodeTlv(checkCardTimeout, "DF60");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object pinEntryTimeout = data.get("pinEntryTimeout");
                    if (pinEntryTimeout != null) {
                        String tmp = BytesToText.encodeTlv(pinEntryTimeout, "DF61");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object selectApplicationTimeout = data.get("selectApplicationTimeout");
                    if (selectApplicationTimeout != null) {
                        String tmp = BytesToText.encodeTlv(selectApplicationTimeout, "DF64");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object setAmountTimeout = data.get("setAmountTimeout");
                    if (setAmountTimeout != null) {
                        String tmp = BytesToText.encodeTlv(setAmountTimeout, "DF65");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object onlineProcessTimeout = data.get("onlineProcessTimeout");
                    if (onlineProcessTimeout != null) {
                        String tmp = BytesToText.encodeTlv(onlineProcessTimeout, "DF67");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object finalConfirmTimeout = data.get("finalConfirmTimeout");
                    if (finalConfirmTimeout != null) {
                        String tmp = BytesToText.encodeTlv(finalConfirmTimeout, "DF68");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object amount = data.get("amount");
                    Object cashbackAmount = data.get("cashbackAmount");
                    // Explicit amount tags in data take precedence and discard any stored by
                    // setAmount. Otherwise the stored tags are appended once and cleared,
                    // so a later transaction cannot reuse them.
                    if (amount != null || cashbackAmount != null) {
                        Object currencyCode = data.get("currencyCode");
                        Object transactionType = data.get("transactionType");
                        int[] cashbackNotSupported = new int[1];
                        String tmp = CalibrationListener.buildAmountTags(amount, cashbackAmount, currencyCode, transactionType, cashbackNotSupported);
        				if (tmp == null && cashbackNotSupported[0] == 1) {
                            controller.onError(CalibrationListener.Error.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                            return;
        				} else if(tmp == null){
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                        pendingAmountTags = "";
                    } else if (pendingAmountTags != null && !pendingAmountTags.equals("")) {
                        tags += pendingAmountTags; pendingAmountTags = "";
                    }

                    Object terminalTime = data.get("terminalTime");
                    if (terminalTime != null) {
                        String tmp = BytesToText.encodeTlv(terminalTime, "DF04");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object currencyCharacters = data.get("currencyCharacters");
                    if (currencyCharacters != null) {
                        String tmp = BytesToText.encodeTlv(currencyCharacters, "DF32");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object enableDisplayText = data.get("enableDisplayText");
                    if (enableDisplayText != null) {
                        String tmp = BytesToText.encodeTlv(enableDisplayText, "DF22");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encOnlineMessageTags = data.get("encOnlineMessageTags");
                    if (encOnlineMessageTags != null) {
                        String tmp = BytesToText.encodeTlv(encOnlineMessageTags, "DFDF02");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encBatchDataTags = data.get("encBatchDataTags");
                    if (encBatchDataTags != null) {
                        String tmp = BytesToText.encodeTlv(encBatchDataTags, "DFDF45");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encReversalDataTags = data.get("encReversalDataTags");
                    if (encReversalDataTags != null) {
                        String tmp = BytesToText.encodeTlv(encReversalDataTags, "DFDF46");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encPinKey = data.get("encPinKey");
                    if (encPinKey != null) {
                        String tmp = BytesToText.encodeTlv(encPinKey, "DF8254");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encDataKey = data.get("encDataKey");
                    if (encDataKey != null) {
                        String tmp = BytesToText.encodeTlv(encDataKey, "DF8255");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encMacKey = data.get("encMacKey");
                    if (encMacKey != null) {
                        String tmp = BytesToText.encodeTlv(encMacKey, "DF8256");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object dataObject = data.get("data");
                    if (dataObject != null) {
                        String tmp = BytesToText.encodeTlv(dataObject, "DF8314");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object agnosInitTransactionParameter = data.get("agnosInitTransactionParameter");
                    if (agnosInitTransactionParameter != null) {
                        String tmp = BytesToText.encodeTlv(agnosInitTransactionParameter, "DF825B");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object disableQuickChip = data.get("disableQuickChip");
                    if (disableQuickChip != null) {
                        String tmp = BytesToText.encodeTlv(disableQuickChip, "DF8356");
                        if (tmp == null) {
                            controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }
                } catch (Exception e) {
                    controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
                    return;
                }

                // Flags and link state from the previous transaction are cleared only after every
                // tag has been built, so a rejected request leaves them unchanged.
                busy = false;
                panRequested = false;

                link.resetState();

                resendCount = 0;
                lastCommand = new Packet(CommandCodes.cmd8200, (byte) 0, (byte) 0, BytesToText.hexToBytes(tags));
                link.send(lastCommand);


            }
        }).start();
    }

	/**
	 * Validates and packs the NFC/VAS settings into one cmd8260 payload on a new thread. Any
	 * invalid field reports INPUT_INVALID and stops before anything is sent, so the device never
	 * gets a partial config. Keys absent from the table are left out of the payload.
	 */
	protected void setNfcVasConfig(final Hashtable<String, Object> vasConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The checks run in a fixed order: comm link, controller readiness, audio startup,
				// then proxy. The same sequence opens every sender in this class.
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				// Only the audio link needs starting; other connection types count as ready.
				// startAudio is tried once, and if audio still hasn't started the method ends
				// without sending.
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					// Commands built here aren't passed through a proxy. With one set, the call
					// reports CMD_NOT_SUPPORT instead.
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = vasConfig.get("nfcCardDetectionTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF60");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						// Holds the decoded nfcOperationMode TLV so the vasTerminalMode check
						// below can read it. It stays null when nfcOperationMode is absent.
						List<TreeNode> root = null;
						obj = vasConfig.get("nfcOperationMode");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF8361");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
								root = TlvParser.parse(hexFromTlv);
							}
						}
						obj = vasConfig.get("vasTerminalMode");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF8610");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
							// If vasTerminalMode is given without nfcOperationMode, root is still
							// null and root.size() throws. The catch turns that, or a value that
							// isn't a VasTerminalMode, into INPUT_INVALID. The vasTerminalMode TLV
							// has already been appended by then, but nothing is sent.
							try {
								CalibrationListener.VasTerminalMode mode = (CalibrationListener.VasTerminalMode)obj;
								if (root.size() > 0) {
									// The first decoded node's path is read as a base-16 number.
									// Operation mode 0 rejects the DUAL, SINGLE and PAYMENT
									// terminal modes.
									int opMode = Integer.parseInt(root.get(0).path, 16);
									if (opMode == 0) {
										if (mode == CalibrationListener.VasTerminalMode.DUAL || mode == CalibrationListener.VasTerminalMode.SINGLE || mode == CalibrationListener.VasTerminalMode.PAYMENT) {
											controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid vasTerminalMode");
											return;
										}
									}
								}
							} catch (Exception e) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							}

						}

						obj = vasConfig.get("vasMerchantConfigs");
						if (obj != null) {
							// An element that isn't a VASMerchantConfig fails the cast at
							// configs.get and lands in the outer catch as INPUT_INVALID.
							List<VASMerchantConfig> configs = (List<VASMerchantConfig>)obj;
							int i = 0;
							// At most 200 merchant configs are encoded. Entries past index 199 are
							// left out without an error.
							while (i < configs.size() && i < 200) {
								String protocolModeTlv = "";
								String merchantTlv = "";
								String indexTlv = "";
								String urlTlv = "";
								String filterTlv = "";
								String contentTlvHex = "";

								VASMerchantConfig localVASMerchantConfig = configs.get(i);
								// Each entry needs a protocolMode and a non-empty merchantID, and
								// URL mode also needs a non-empty url. Otherwise url and filter
								// are optional.
								if (localVASMerchantConfig.protocolMode != null) {
									protocolModeTlv = BytesToText.encodeTlv(localVASMerchantConfig.protocolMode, "DF8620");
									if (protocolModeTlv == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid protocolMode");
										return;
									} else {
										contentTlvHex += protocolModeTlv;
										if (localVASMerchantConfig.protocolMode == BBDeviceController.VASProtocolMode.URL && (localVASMerchantConfig.url == null || localVASMerchantConfig.url.equals(""))) {
											controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing url");
											return;
										}
									}
								} else {
									controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing protocolMode");
									return;
								}

								if (localVASMerchantConfig.merchantID != null && !localVASMerchantConfig.merchantID.equalsIgnoreCase("")) {
									merchantTlv = BytesToText.encodeTlv(localVASMerchantConfig.merchantID, "DF8611");
									if (merchantTlv == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid merchantID");
										return;
									} else {
										contentTlvHex += merchantTlv;
										// The index is 1-based and follows list position, so the
										// first entry gets 1.
										indexTlv = BytesToText.encodeTlv(Integer.valueOf(i + 1), "DF861A");
										if (indexTlv == null) {
											controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid index");
											return;
										} else {
											contentTlvHex += indexTlv;
											if (localVASMerchantConfig.url != null && !localVASMerchantConfig.url.equalsIgnoreCase("")) {
												urlTlv = BytesToText.encodeTlv(localVASMerchantConfig.url, "DF8612");
												if (urlTlv == null) {
													controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid url");
													return;
												} else {
													contentTlvHex += urlTlv;
												}
											}

											if (localVASMerchantConfig.filter != null && !localVASMerchantConfig.filter.equalsIgnoreCase("")) {
												filterTlv = BytesToText.encodeTlv(localVASMerchantConfig.filter, "DF8613");
												if (filterTlv == null) {
													controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid filter");
													return;
												} else {
													contentTlvHex += filterTlv;
												}
											}

											// Each merchant is wrapped in its own E6 TLV. Its
											// length is in bytes, half the hex character count: 20
											// hex chars of content give a length of 10. Inside it
											// the order is protocol mode, merchant ID, index, url,
											// filter.
											if (!contentTlvHex.equalsIgnoreCase("")) {
												commandTlvHex += "E6";
												commandTlvHex += BytesToText.encodeLength(contentTlvHex.length() / 2);
												commandTlvHex += contentTlvHex;
											}
										}
									}
								} else {
									controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing merchantID");
									return;
								}
								i++;
							}
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					// Every sender resets resendCount and stores the new command in lastCommand
					// just before sending, so each command starts with a fresh count.
					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8260, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * All three keys are optional. With none set, the cmd8104 payload is empty hex.
	 */
	protected void startPinEntry(final Hashtable<String, Object> pinEntryConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = pinEntryConfig.get("pinEntryTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF61");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = pinEntryConfig.get("randomNumber");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "CA");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = pinEntryConfig.get("pan");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF03");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8104, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Both keys are optional. With neither set, the cmd8108 payload is empty hex.
	 */
	protected void startPrint(final Hashtable<String, Object> receiptConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = receiptConfig.get("numOfReceipt");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF19");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = receiptConfig.get("reprintTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF62");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8108, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	protected void setNfcRemovalTimeout(final Hashtable<String, Object> config) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = config.get("nfcCardRemovalTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							// DF60 is the same tag setNfcVasConfig uses for
							// nfcCardDetectionTimeout. The command code, cmd8262 here and cmd8260
							// there, tells the two apart.
							hexFromTlv = BytesToText.encodeTlv(objToAdd, "DF60");
							if (hexFromTlv == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8262, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Sends cmd8004 with no data. It runs on its own thread, so the caller returns before the
	 * checks or the send happen, and any failure arrives through controller callbacks.
	 */
	protected void powerDown() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8004, (byte) 0x00, (byte) 0x00, null);
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Sends cmd8312 with no data, on its own thread like powerDown.
	 */
	protected void initSession() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8312, (byte) 0x00, (byte) 0x00, null);
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Unlike the other senders, this runs on the calling thread. The checks, any startAudio
	 * attempt and the send all happen before it returns.
	 */
	protected void sendEndSession() {
		if (link == null) {
			controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		boolean connectionReady = true;
		if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
			connectionReady = false;
			if (link.linkReady || CalibrationListener.delegate != null) {
				connectionReady = true;
			} else {
				link.startLink();
				if (link.linkReady || CalibrationListener.delegate != null) {
					connectionReady = true;
				}
			}
		}

		if (connectionReady) {
			if (CalibrationListener.delegate != null) {
				controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
				return;
			}

			resendCount = 0;
			lastCommand = new Packet(CommandCodes.cmd802A, (byte) 0x00, (byte) 0x00, null);
			link.send(lastCommand);
			return;
		}
	}

	protected void setCapkData(final CommandRequest capk) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						// With a proxy set, the CAPK is forwarded as a raw string before the
						// format and checksum checks below. Those checks apply only to the direct
						// link.
						CalibrationListener.delegate.forward(BytesToText.toRawString(capk));
						return;
					}

					if (!BytesToText.isValidCapk(capk)) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid input. CAPK format error");
						return;
					}

					// The supplied checksum must match the one computed from the CAPK fields,
					// ignoring case. A mismatch stops before any TLV is built.
					if (!(BytesToText.computeChecksum(capk).equalsIgnoreCase(capk.checksum))) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					// The TLV order is fixed: checksum, modulus, index, algorithm, exponent, hash
					// indicator, RID. Null fields are skipped here rather than rejected.
					try {
						String checksum = capk.checksum;
						if (checksum != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(checksum, "DF824F");
							checksum = hexFromTlv;
							if (checksum == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += checksum;
							}
						}

						String modulus = capk.modulus;
						if (modulus != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(modulus, "DF824D");
							modulus = hexFromTlv;
							if (modulus == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += modulus;
							}
						}

						String caPublicKeyIndex = capk.caPublicKeyIndex;
						if (caPublicKeyIndex != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(caPublicKeyIndex, "9F22");
							caPublicKeyIndex = hexFromTlv;
							if (caPublicKeyIndex == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += caPublicKeyIndex;
							}
						}

						String algorithmIndicator = capk.algorithmIndicator;
						if (algorithmIndicator != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(algorithmIndicator, "DF824A");
							algorithmIndicator = hexFromTlv;
							if (algorithmIndicator == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += algorithmIndicator;
							}
						}

						String exponent = capk.exponent;
						if (exponent != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(exponent, "DF824E");
							exponent = hexFromTlv;
							if (exponent == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += exponent;
							}
						}

						String hashIndicator = capk.hashIndicator;
						if (hashIndicator != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(hashIndicator, "DF824B");
							hashIndicator = hexFromTlv;
							if (hashIndicator == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hashIndicator;
							}
						}

						String rid = capk.rid;
						if (rid != null) {
							String hexFromTlv = null;
							hexFromTlv = BytesToText.encodeTlv(rid, "DF8250");
							rid = hexFromTlv;
							if (rid == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += rid;
							}
						}
					} catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					resendCount = 0;
					lastCommand = new Packet(CommandCodes.cmd8286, (byte) 0x00, (byte) 0x00, BytesToText.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * appIndex is required. Every other key is optional, but each one present must be hex. The
	 * payload goes out through sendTagsHex rather than a directly built Packet.
	 */
	protected void setAidConfig(final Hashtable<String, String> aidConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO) {
					connectionReady = false;
					if (link.linkReady || CalibrationListener.delegate != null) {
						connectionReady = true;
					} else {
						link.startLink();
						if (link.linkReady || CalibrationListener.delegate != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (CalibrationListener.delegate != null) {
						controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String appIndexValue = "";
					if (aidConfig.containsKey("appIndex")) {
						appIndexValue = aidConfig.get("appIndex");
					} else {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing appIndex");
						return;
					}
					// The hex check comes before padding, so the zeros added below never hide bad
					// input.
					if (!BytesToText.isHexString(appIndexValue)) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (appIndex)");
						return;
					}
					// the app index is sent as exactly 4 bytes
					if (appIndexValue.length() > 8) {
						// Longer values keep their last 8 hex chars: "123456789" becomes
						// "23456789".
						appIndexValue = appIndexValue.substring(appIndexValue.length() - 8);
					}
					// Shorter values are left-padded with zeros: "1A" becomes "0000001A".
					while (appIndexValue.length() < 8) {
						appIndexValue = "0" + appIndexValue;
					}
					// The length is always lengthToHex(4) because appIndexValue is now 8 chars.
					// This DF837C TLV always leads the payload.
					String commandTlvHex = "DF837C" + BytesToText.encodeLength(appIndexValue.length()/2) + appIndexValue;
					if (aidConfig.containsKey("aid")) {
						String aidValue = aidConfig.get("aid");
						// A null or empty aid is replaced by 16 bytes of FF before the hex check.
						if (aidValue == null || aidValue.equalsIgnoreCase("")) {
							aidValue = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
						}
						if (!BytesToText.isHexString(aidValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (aid)");
							return;
						}
						// Every tag here and below uses length = hex chars / 2. Tags are appended
						// in the order of these checks, not in the table's order.
						commandTlvHex += "9F06" + BytesToText.encodeLength(aidValue.length()/2) + aidValue;
					}
					if (aidConfig.containsKey("appVersion")) {
						String appVersionValue = aidConfig.get("appVersion");
						if (!BytesToText.isHexString(appVersionValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (appVersion)");
							return;
						}
						commandTlvHex += "9F09" + BytesToText.encodeLength(appVersionValue.length()/2) + appVersionValue;
					}
					if (aidConfig.containsKey("terminalFloorLimit")) {
						String terminalFloorLimitValue = aidConfig.get("terminalFloorLimit");
						if (!BytesToText.isHexString(terminalFloorLimitValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
							return;
						}
						commandTlvHex += "9F1B" + BytesToText.encodeLength(terminalFloorLimitValue.length()/2) + terminalFloorLimitValue;
					}
					if (aidConfig.containsKey("contactTACDefault")) {
						String contactTACDefaultValue = aidConfig.get("contactTACDefault");
						if (!BytesToText.isHexString(contactTACDefaultValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
							return;
						}
						commandTlvHex += "DF8120" + BytesToText.encodeLength(contactTACDefaultValue.length()/2) + contactTACDefaultValue;
					}
					if (aidConfig.containsKey("contactTACDenial")) {
						String contactTACDenialValue = aidConfig.get("contactTACDenial");
						if (!BytesToText.isHexString(contactTACDenialValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
							return;
						}
						commandTlvHex += "DF8121" + BytesToText.encodeLength(contactTACDenialValue.length()/2) + contactTACDenialValue;
					}
					if (aidConfig.containsKey("contactTACOnline")) {
						String contactTACOnlineValue = aidConfig.get("contactTACOnline");
						if (!BytesToText.isHexString(contactTACOnlineValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
							return;
						}
						commandTlvHex += "DF8122" + BytesToText.encodeLength(contactTACOnlineValue.length()/2) + contactTACOnlineValue;
					}
					if (aidConfig.containsKey("defaultTDOL")) {
						String defaultTDOLValue = aidConfig.get("defaultTDOL");
						if (!BytesToText.isHexString(defaultTDOLValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
							return;
						}
						commandTlvHex += "97" + BytesToText.encodeLength(defaultTDOLValue.length()/2) + defaultTDOLValue;
					}
					if (aidConfig.containsKey("defaultDDOL")) {
						String defaultDDOLValue = aidConfig.get("defaultDDOL");
						if (!BytesToText.isHexString(defaultDDOLValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
							return;
						}
						commandTlvHex += "9F49" + BytesToText.encodeLength(defaultDDOLValue.length()/2) + defaultDDOLValue;
					}
					if (aidConfig.containsKey("contactlessTransactionLimit")) {
						String contactlessTransactionLimitValue = aidConfig.get("contactlessTransactionLimit");
						if (!BytesToText.isHexString(contactlessTransactionLimitValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
							return;
						}
						commandTlvHex += "DF24" + BytesToText.encodeLength(contactlessTransactionLimitValue.length()/2) + contactlessTransactionLimitValue;
					}
					if (aidConfig.containsKey("contactlessCVMRequiredLimit")) {
						String contactlessCVMRequiredLimitValue = aidConfig.get("contactlessCVMRequiredLimit");
						if (!BytesToText.isHexString(contactlessCVMRequiredLimitValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
							return;
						}
						commandTlvHex += "DF26" + BytesToText.encodeLength(contactlessCVMRequiredLimitValue.length()/2) + contactlessCVMRequiredLimitValue;
					}
					if (aidConfig.containsKey("contactlessFloorLimit")) {
						String contactlessFloorLimitValue = aidConfig.get("contactlessFloorLimit");
						if (!BytesToText.isHexString(contactlessFloorLimitValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
							return;
						}
						commandTlvHex += "DF23" + BytesToText.encodeLength(contactlessFloorLimitValue.length()/2) + contactlessFloorLimitValue;
					}
					if (aidConfig.containsKey("contactlessTACDefault")) {
						String contactlessTACDefaultValue = aidConfig.get("contactlessTACDefault");
						if (!BytesToText.isHexString((contactlessTACDefaultValue))) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
							return;
						}
						commandTlvHex += "DF20" + BytesToText.encodeLength(contactlessTACDefaultValue.length()/2) + contactlessTACDefaultValue;
					}
					if (aidConfig.containsKey("contactlessTACDenial")) {
						String contactlessTACDenialValue = aidConfig.get("contactlessTACDenial");
						if (!BytesToText.isHexString(contactlessTACDenialValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
							return;
						}
						commandTlvHex += "DF21" + BytesToText.encodeLength(contactlessTACDenialValue.length()/2) + contactlessTACDenialValue;
					}
					if (aidConfig.containsKey("contactlessTACOnline")) {
						String contactlessTACOnlineValue = aidConfig.get("contactlessTACOnline");
						if (!BytesToText.isHexString(contactlessTACOnlineValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
							return;
						}
						commandTlvHex += "DF22" + BytesToText.encodeLength(contactlessTACOnlineValue.length()/2) + contactlessTACOnlineValue;
					}
					if (aidConfig.containsKey("contactlessTransactionLimitODCV")) {
						String contactlessTransactionLimitODCVValue = aidConfig.get("contactlessTransactionLimitODCV");
						if (!BytesToText.isHexString(contactlessTransactionLimitODCVValue)) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
							return;
						}
						commandTlvHex += "DF25" + BytesToText.encodeLength(contactlessTransactionLimitODCVValue.length()/2) + contactlessTransactionLimitODCVValue;
					}

					if (commandTlvHex.equalsIgnoreCase("")) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}


					sendTagsHex(commandTlvHex);
				}
			}
		}).start();
	}
	protected int counter = 0;

	/**
	 * Sends operator, APN, username and password as one DF8238 TLV inside E0, on a new thread. All
	 * four keys must be present. Operator and apn need 1 to 63 characters and username and
	 * password 0 to 63, so every length fits in one byte. Errors go to the controller and are not
	 * thrown.
	 */
	protected void setApnConfig(final Hashtable<String, String> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				// In audio mode the audio path is started on demand. If it still has not started
				// and no delegate is set, the request ends here without any error report. Every
				// method below repeats this check.
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				// When a delegate is set, this command is refused rather than forwarded.
				if (CalibrationListener.delegate != null) {
					controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				if (!data.containsKey("operator") ) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing key \"operator\"");
					return;
				}
				else if (!data.containsKey("apn") ) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing key \"apn\"");
					return;
				}
				else if (!data.containsKey("username") ) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing key \"username\"");
					return;
				}
				else if (!data.containsKey("password") ) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Missing key \"password\"");
					return;
				}

				String operator = data.get("operator");
				if (operator.length() <= 0) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
					return;
				}
				else if (operator.length() >= 64) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
					return;
				}

				String apn = data.get("apn");
				if (apn.length() <= 0) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
					return;
				}
				else if (apn.length() >= 64) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
					return;
				}

				String username = data.get("username");
				if (username.length() >= 64) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
					return;
				}

				String password = data.get("password");
				if (password.length() >= 64) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
					return;
				}

				String command = "";
				String tlv = "";

				// The first length byte also counts the 01 byte, not just the operator text, so
				// "ABC" becomes 04 01 414243. The other three fields are plain length-value pairs,
				// and an empty username or password is sent as a single 00 byte.
				tlv += BytesToText.byteToHex((byte)(operator.length()+1)) + "01";
				tlv += BytesToText.asciiToHex(operator);

				tlv += BytesToText.byteToHex((byte)apn.length());
				tlv += BytesToText.asciiToHex(apn);
				tlv += BytesToText.byteToHex((byte)username.length());
				tlv += BytesToText.asciiToHex(username);
				tlv += BytesToText.byteToHex((byte)password.length());
				tlv += BytesToText.asciiToHex(password);

				// Lengths are byte counts: a hex string holds two characters per byte, hence the
				// division by 2. The DF8238 TLV is built first so that the E0 length covers its
				// tag and length bytes too.
				command += "DF8238" + BytesToText.encodeLength(tlv.length()/2) + tlv;
				command = "E0" + BytesToText.encodeLength(command.length()/2) + command;

				// resendCount starts at zero for every new command.
				resendCount = 0;

				lastCommand = new Packet(CommandCodes.cmd8272, (byte)0x00, (byte)0x00, BytesToText.hexToBytes(command));
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Checks a single TLV against the tags that may be written and sends it wrapped in E0.
	 *
	 * @param data  data in TLV format string in Hex string
	 */
	protected void sendCheckedTags(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				// The delegate receives the data before the hex and tag checks below, so it gets
				// the input unchecked.
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.sendCheckedTags(data);
					return;
				}

				if(!BytesToText.isHexString(data)){
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				Hashtable<String, String> tags = CalibrationListener.parseTags(data);
				// Exactly one TLV is accepted here, while sendTagsHex accepts several and wraps
				// them in E1.
				if (tags.size() > 1) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Multiple TLV");
					return;
				}
				if (tags.size() == 0) {
					controller.reportTlvError(CalibrationListener.SettingStatus.INVALID_TLV_FORMAT);
					return;
				}

				Object[] keys = tags.keySet().toArray();
				Arrays.sort(keys);
				for (int i = 0; i < keys.length; i++) {
					String tag = (String) keys[i];
					int tagValue = 0;
					try {
						// The tag is read as a hex number for the range check, so "DF8401" gives
						// 0xDF8401, which lies inside the allowed range.
						tagValue = Integer.parseInt(tag, 16);
					}
					catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					}

					// Value lengths below are counted in hex characters, twice the byte counts
					// named in the messages, so 9F01 needs 12 characters for 6 bytes. 9F4E and the
					// listed tags not checked below accept any length.
					boolean listed = tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A")
							|| tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16")
							|| tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238")
							|| tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273")
							|| tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275")
							|| tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277")
							|| tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370")
							|| tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02")
							|| tag.equalsIgnoreCase("DFDF05") || tag.equalsIgnoreCase("DFDF45")
							|| tag.equalsIgnoreCase("DFDF46");
					if (!listed) {
						// other tags are only allowed in the range DF8400 to DF847F
						if (tagValue < 0xDF8400 || tagValue > 0xDF847F) {
							controller.reportTlvError(CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
					}
					else {
						String value = tags.get(tag);
						if (tag.equalsIgnoreCase("9F01")) {
							if (value.length() != 12) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F1A")) {
							if (value.length() != 4) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("5F2A")) {
							if (value.length() != 4) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("5F36")) {
							if (value.length() != 2) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F4E")) {
							// no length check for 9F4E
						}
						else if (tag.equalsIgnoreCase("9F16")) {
							if (value.length() != 30) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F1C")) {
							if (value.length() != 16) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF8367")) {
							if (value.length() != 2) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF8370")) {
							if (value.length() != 2 && value.length() != 8) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF837B") && value.length() != 2) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				}

				// The input is wrapped unchanged, and the E0 length is data.length()/2, the byte
				// count of the hex string.
				String command = "E0" + BytesToText.encodeLength(data.length()/2) + data;

				resendCount = 0;

				lastCommand = new Packet(CommandCodes.cmd8272, (byte)0x00, (byte)0x00, BytesToText.hexToBytes(command));
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Sends the TLV data wrapped in E1 if it holds several TLVs, else wrapped in E0.
	 *
	 * @param data  data in TLV format string in Hex string
	 */
	protected void sendTagsHex(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				if(!BytesToText.isHexString(data)){
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String command = "";
				Hashtable<String, String> tags = CalibrationListener.parseTags(data);
				// A single TLV, or input in which the parser finds no TLV, is wrapped in E0. Two
				// or more TLVs go in E1.
				if (tags.size() > 1) {
					command = "E1" + BytesToText.encodeLength(data.length()/2) + data;
				}
				else {
					command = "E0" + BytesToText.encodeLength(data.length()/2) + data;
				}

				resendCount = 0;

				lastCommand = new Packet(CommandCodes.cmd8272, (byte)0x00, (byte)0x00, BytesToText.hexToBytes(command));
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * This method is used to set the server configuration.
	 *
	 * @param data accepts SSID, Password, URL and Port Number.
	 */
	protected void setServerConfig(final Hashtable<String, String> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String command = "";

				if (data.containsKey("ssid")) {
					if (data.get("ssid").length() <= 0) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					}
					else if (data.get("ssid").length() >= 64) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String ssid = BytesToText.asciiToHex(data.get("ssid"));
					// The text is sent as its ASCII bytes in hex, so the length equals the
					// character count.
					command += "DF8209" + BytesToText.encodeLength(ssid.length()/2) + ssid;
				}

				if (data.containsKey("password")) {
					if (data.get("password").length() < 0) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					}
					else if (data.get("password").length() >= 64) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					}
					String password = BytesToText.asciiToHex(data.get("password"));
					command +=  "DF820A" + BytesToText.encodeLength(password.length()/2) + password;
				}

				if (data.containsKey("url")) {
					if (data.get("url").length() <= 0) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					}
					else if (data.get("url").length() >= 64) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String url = BytesToText.asciiToHex(data.get("url"));
					command +=  "DF8214" + BytesToText.encodeLength(url.length()/2) + url;
				}

				if (data.containsKey("portNumber")) {
					try {
						// A non-numeric value throws NumberFormatException and is reported as an
						// invalid portNumber. The accepted range is 0 to 65535.
						int portNumber = Integer.parseInt(data.get("portNumber"));
						if (portNumber < 0) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
							return;
						}
						else if (portNumber >= 65536) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
							return;
						}
						// ByteBuffer writes big-endian, so reading indexes 3 down to 0 reverses
						// the order. Port 8080 (0x1F90) is sent as DF8212 with length 4 and value
						// 901F0000.
						byte[] portNumberBytes = ByteBuffer.allocate(4).putInt(portNumber).array();

						// port number is sent little-endian
						String portNumberString = "";
						portNumberString += BytesToText.byteToHex(portNumberBytes[3]);
						portNumberString += BytesToText.byteToHex(portNumberBytes[2]);
						portNumberString += BytesToText.byteToHex(portNumberBytes[1]);
						portNumberString += BytesToText.byteToHex(portNumberBytes[0]);
						command +=  "DF8212" + BytesToText.encodeLength(portNumberString.length()/2) + portNumberString;
					}
					catch (Exception e) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "Invalid \"portNumber\"");
						return;
					}
				}

				// Every key is optional, but at least one of ssid, password, url or portNumber
				// must be present. Other keys are ignored.
				if (command.equalsIgnoreCase("")) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				}
				// The built TLVs go through sendTagsHex, which starts another thread and repeats
				// the link and delegate checks. Several fields end up wrapped in E1, a single
				// field in E0.
				BBDeviceServiceClass_BTv4.this.sendTagsHex(command);
			}
		}).start();
	}
	
	/**
	 * This method is used to set the tag list.
	 *
	 * @param data each entry holds a two character code, a 14 character value and a hex string; code "15" may carry further hex strings
	 */
	protected void setTagList(final Hashtable<Integer, String[]> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				// The table is forwarded before the null and size checks below, so the delegate
				// may receive null or an empty table.
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.setTagList(data);
					return;
				}

				if (data == null || data.size() == 0) {
					controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				}

				List<String> tagList = new ArrayList<String>();
				List<String> commandList = new ArrayList<String>();
				List<String> hexCmdList = new ArrayList<String>();

				Object[] keys = data.keySet().toArray();
				Arrays.sort(keys);
				for (int i = 0; i < keys.length; i++) {
					String[] value = data.get(keys[i]);
					// value[0] is the two-character code, value[1] a 14-character value and
					// value[2] a hex string. Any null or empty string rejects the whole table.
					if (value == null || value.length < 3) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}
					else if (!value[0].equalsIgnoreCase("15") && value.length != 3) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}

					for (int j = 0; j < value.length; j++) {
						if (value[j] == null || value[j].length() == 0) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
							return;
						}
					}

					if (value[0].length() != 2) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}
					if (value[1].length() != 14) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}
					if (!BytesToText.isHexString(value[2])) {
						controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
						return;
					}
					tagList.add(value[0]);
					commandList.add(value[1]);
					hexCmdList.add(value[2]);

					// Only an entry with code "15" sets queuedCommands, and each such entry replaces
					// the array, so the one with the highest key wins. An entry with exactly three
					// strings leaves an empty array. This assignment happens inside the loop, so
					// queuedCommands may already be replaced when a later entry fails validation. The
					// other list fields are set only after every entry passes.
					if (value[0].equalsIgnoreCase("15")) {
						queuedCommands = new String[value.length-3];
						for (int j = 0; j < queuedCommands.length; j++) {
							if (!BytesToText.isHexString(value[j+3])) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							}
							queuedCommands[j] = value[j+3];
						}
					}
				}

				// Both retry counters start at zero for a new list.
				retryCount = 0;
				apduIndex = 0;

				// All four arrays follow the ascending key order from the sort, so index i in each
				// refers to the same entry and expectedTags[i] is its key. Every accepted entry
				// adds one item to each list, so every size equals keys.length.
				expectedTags = new int[hexCmdList.size()];
				for(int i = 0; i < keys.length; i++) {
					expectedTags[i] = (Integer) keys[i];
				}
				tagNames = new String[tagList.size()];
				for (int j = 0; j < tagList.size(); j++) {
					tagNames[j] = tagList.get(j);
				}
				tagValues = new String[commandList.size()];
				for (int j = 0; j < commandList.size(); j++) {
					tagValues[j] = commandList.get(j);
				}
				hexCommands = new String[hexCmdList.size()];
				for (int j = 0; j < hexCmdList.size(); j++) {
					hexCommands[j] = hexCmdList.get(j);
				}

				// lastResult is replaced with an empty table for each new list.
				lastResult = new Hashtable<Integer, String>();
				sendTagEntry();
				collectingResponses = true;
			}
		}).start();
	}

	/**
	 * This method is used to send the LED flash command to the device.
	 *
	 * @param param parameters in key-value pair, may be null.
	 */
	protected void setLedFlash(final Hashtable<String, Object> param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.linkReady == false
						&& CalibrationListener.delegate == null) {
					link.startLink();
					if (link.linkReady == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.onError(CalibrationListener.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String tlv = "";
				// With null parameters no checks run, and the command goes out with an empty
				// payload.
				if (param != null) {
					try {
						// A duration key is required whenever parameters are given.
						if (!param.containsKey("duration")) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
							return;
						}

						Object duration = param.get("duration");
						if (duration != null) {
							String durationString = BytesToText.encodeTlv(duration, "DF8616");
							if (durationString == null) {
								controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
								return;
							}
							tlv += durationString;
						}

						int numberOfLeds = 0;
						Object[] keyArray = param.keySet().toArray();
						// Keys are compared as strings, so "ledIndex10" sorts before "ledIndex2"
						// and the E5 blocks go out in that order. Every key must be a String; any
						// other key type throws and ends in the catch below.
						Arrays.sort(keyArray);
						for (Object key : keyArray) {
							if (((String)key).startsWith("ledIndex")) {
								numberOfLeds++;
								Hashtable<String, Object> ledParam = (Hashtable<String, Object>) param.get((String)key);
								if (!ledParam.containsKey("mode")) {
									controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
									return;
								}

								String ledSubTlv = "";

								// The number after "ledIndex" is one-based and is sent zero-based,
								// so "ledIndex1" becomes index 0. A suffix that is not a number
								// throws and is handled by the catch below.
								Integer index = Integer.parseInt(((String)key).substring("ledIndex".length())) - 1;
								if (index != null) {
									String indexString = BytesToText.encodeTlv(index, "DF8614");
									if (indexString == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += indexString;
								}

								Object mode = ledParam.get("mode");
								if (mode != null) {
									String modeString = BytesToText.encodeTlv(mode, "DF8615");
									if (modeString == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += modeString;
								}

								Object flashOnInterval = ledParam.get("flashOnInterval");
								if (flashOnInterval != null) {
									String flashOnIntervalString = BytesToText.encodeTlv(flashOnInterval, "DF8617");
									if (flashOnIntervalString == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += flashOnIntervalString;
								}

								Object flashOffInterval = ledParam.get("flashOffInterval");
								if (flashOffInterval != null) {
									String flashOffIntervalString = BytesToText.encodeTlv(flashOffInterval, "DF8618");
									if (flashOffIntervalString == null) {
										controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += flashOffIntervalString;
								}

								// Each LED's sub-TLVs are wrapped in their own E5 block, after the
								// duration TLV.
								tlv += "E5" + BytesToText.encodeLength(ledSubTlv.length()/2) + ledSubTlv;
							}
						}

						// At least one ledIndex key is needed, so a table holding only a duration
						// is rejected.
						if (numberOfLeds == 0) {
							controller.onError(CalibrationListener.Error.INPUT_INVALID, "");
							return;
						}
					}
					catch (Exception e) {
						// malformed parameters are ignored; what was built so far is sent
					}
				}

				resendCount = 0;
				lastCommand = new Packet(CommandCodes.cmd8316, (byte)0x00, (byte)0x00, BytesToText.hexToBytes(tlv));
				link.send(lastCommand);
			}
		}).start();
	}
}
