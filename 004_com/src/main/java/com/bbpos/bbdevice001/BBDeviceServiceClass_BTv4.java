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
	private static CalibrationListener _callback;
	private static DataListener _controller;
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
		_callback = callback;
	}

	/**
	 * Start a session, unless one is already running
	 */
	protected void startSession(CalibrationListener.AudioMode mode, BluetoothSocket socket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, PipedInputStream pipedInputStream, boolean secure, Object callback, Hashtable<String, String> autoConfigSettings, InputStream inputStream, OutputStream outputStream, PipedInputStream cardReaderPipedInputStream, PipedOutputStream cardReaderPipedOutputStream ) {
		// Only one session can exist at a time. A call while one exists is ignored, even with a
		// different mode or different streams.
		if (_controller == null) {
			_controller = new DataListener(_callback, this, mode, socket, bluetoothGatt, characteristic, pipedInputStream, secure, callback, autoConfigSettings, inputStream, outputStream, cardReaderPipedInputStream, cardReaderPipedOutputStream);
		}
	}

	/**
	 * Stop a session
	 */
	protected void stopSession() {
		if (_controller != null) {
			// The controller stays set after stop, so startSession does nothing until exitMode
			// clears it.
			_controller.stop();
		}
	}

	/**
	 * Leave the given mode if it is the current one
	 */
	protected void exitMode(CalibrationListener.AudioMode mode) {
		if (_controller == null) {
			return;
		}
		if (mode == _controller.getMode()) {
			if (_controller != null) {
				_controller.exit();
				_controller = null;
			}
		} else {
			// Asking to leave a mode that is not the current one reports an error and keeps the
			// session.
			_callback.onError(CalibrationListener.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Get the current session mode
	 *
	 * @return the current session mode
	 */
	protected CalibrationListener.AudioMode getMode() {
		if (_controller != null) {
			return _controller.getMode();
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
				if (Checksum.calculate(unsig) == apdu[unsig.length]) {
					Packet packet = new Packet(apdu);
					// A packet that is not a reply to a sent command, and is not cmd0010, retires
					// the last command. It is kept as pendingCommand, rebuilt from its command
					// code with both bytes zeroed.
					if (!Arrays.equals(packet.getCommand(), CommandCodes.cmd0010) && !commandSent) {
						if (lastCommand != null) {
							pendingCommand = new Packet(lastCommand.getCommand(), (byte) 0x00, (byte) 0x00, null);
						}
						lastCommand = null;
					}

					// busy latches the LOW report so onBatteryLow fires once. It is cleared only
					// when a packet reports a battery status other than 1 or 2.
					if (packet.getBatteryStatus() == 1) {
						if (!busy) {
							_callback.onBatteryLow(CalibrationListener.BatteryLevel.LOW);
							busy = true;
						}
					} else if (packet.getBatteryStatus() == 2) {
						// A critically low battery stops parsing for every other command, so its
						// response is never handled. Only the commands listed here still go
						// through.
						if (!Arrays.equals(packet.getCommand(), CommandCodes.cmd030E)
								&& !Arrays.equals(packet.getCommand(), CommandCodes.cmd0010)
								&& !Arrays.equals(packet.getCommand(), CommandCodes.cmd0005)
								&& !Arrays.equals(packet.getCommand(), CommandCodes.cmd0313)
								&& !Arrays.equals(packet.getCommand(), CommandCodes.cmd0314)
								&& !Arrays.equals(packet.getCommand(), CommandCodes.cmd0310)) {
							_callback.onBatteryLow(CalibrationListener.BatteryLevel.CRITICALLY_LOW);
							return;
						}
					} else {
						busy = false;
					}

					// Only status 0x00 is passed on for handling. Status 0x0A, and any code not
					// listed here, falls through with no callback.
					if (packet.getStatus() == 0x00) {
						handleResponse(packet, commandSent);
					} else if (packet.getStatus() == 0x0F) {
						handleStatusByte((byte) 0x00);
					} else if (packet.getStatus() == 0x0D) {
						_callback.onError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					} else if (packet.getStatus() == 0x0C) {
						_callback.onError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					} else if (packet.getStatus() == 0x0B) {
						String operationStr = "";
						byte[] value = packet.getData();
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
						_callback.onError(CalibrationListener.ErrorCode.DEVICE_BUSY, operationStr);
						return;
					} else if (packet.getStatus() == 0x0A) {
						// status 0x0A is ignored
					} else if (packet.getStatus() == 0x09) {
						_callback.onError(CalibrationListener.ErrorCode.HARDWARE_NOT_SUPPORTED, "");
						return;
					}
				} else {
					// A checksum mismatch is reported the same way as a short or truncated frame,
					// as status 0x0F.
					handleStatusByte((byte) 0x0F);
				}
			} else {
				handleStatusByte((byte) 0x0F);
			}
		} else {
			handleStatusByte((byte) 0x0F);
		}
	}
}
