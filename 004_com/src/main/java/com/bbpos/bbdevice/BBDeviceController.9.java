package com.bbpos.bbdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.codec.EmvDefinitions;
import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.CalibrationListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Routes each command to audioChannel in audio mode, otherwise to bleDriver when bbdevice001Active
 * is set, and otherwise reports CMD_NOT_AVAILABLE. Connection state is held in static fields, so
 * every instance shares it.
 */
public class BBDeviceController {
	protected static BBDeviceController instance;
	private static Context appContext;

	protected static CalibrationListener bleDriver = null;
	protected static EmvSwipeController2 audioChannel = null;
	protected static PacketProcessor adapter = null;
	protected static BarcodeReader barcodeReader = null;
	protected static TransportLayer channelHolder = null;

	protected static byte[] pendingData = null;
	protected static boolean bbdevice001Active = false;

	private static ConnectionModeInternal connectionMode;

	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	}

	private boolean sessionActive = false;

	/**
	 * Category of connection mode.
	 */
	public enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH, SERIAL, USB
	}

	/**
	 * Type of NDEF record to be read in {@link BBDeviceController#nfcDataExchange(Hashtable)}.
	 */
	public enum ReadNdefRecord {
		READ_1ST, READ_NEXT
	}

	/**
	 * VAS Terminal Mode
	 */
	public enum VASTerminalMode {
		VAS, DUAL, SINGLE, PAYMENT
	}

	/**
	 * LED Mode used by {@link BBDeviceController#controlLED(Hashtable)}.
	 */
	public enum LEDMode {
		DEFAULT, ON, OFF, FLASH
	}


	/**
	 * Connection mode of the connector class in current session.
	 */
	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	/**
	 * Starts the process for detecting NFC tag.
	 * 
	 * @param data
	 *            settings for NFC detection. The key vasTerminalMode may hold a {@link VASTerminalMode}.
	 */
	@SuppressWarnings("unchecked")
	public void startNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
		// Audio mode is checked first, so it takes precedence even when bbdevice001Active is also
		// set.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					// A value that is not a VASTerminalMode fails the cast, and a mode with no
					// converted counterpart returns null; both report INPUT_INVALID.
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				EmvDefinitions.VasTerminalMode bbmode = ApiTypeConverter.toInternalVasTerminalMode(mode);
				if (bbmode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				// The caller's table is changed in place and holds the converted value after the
				// call.
				data.put("vasTerminalMode", bbmode);
			}
			audioChannel.startNfcDetection(data);
		} else if (bbdevice001Active) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				CalibrationListener.VasTerminalMode bbmode = DeviceTypeConverter.toVasTerminalMode(mode);
				if (bbmode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", bbmode);
			}
			bleDriver.startNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Starts barcode reader.
	 */
	public void startBarcodeReader() {
		Logger.log("[BBDeviceController] [startBarcodeReader]");
		barcodeReader.start();
	}

	/**
	 * Stops barcode reader.
	 */
	public void stopBarcodeReader() {
		Logger.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stop();
	}

	/**
	 * Gets the barcode from internal barcode reader.
	 * 
	 * @return the result reported by the barcode reader.
	 */
	public boolean getBarcode() {
		Logger.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stops detecting NFC tag.
	 * 
	 * @param data
	 *            settings passed on to the device.
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.stopNfcDetection(data);
		} else if (bbdevice001Active) {
			bleDriver.stopNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Exchanges data between application and NFC tag.
	 * 
	 * @param data
	 *            data for the exchange. The key readNdefRecord may hold a {@link ReadNdefRecord}.
	 */
	@SuppressWarnings("unchecked")
	public void nfcDataExchange(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// Works on a shallow clone so the caller's table keeps its ReadNdefRecord value.
			Hashtable<String, Object> dataClone = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataClone.put("readNdefRecord", ApiTypeConverter.toInternalNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
			}
			audioChannel.nfcDataExchange(dataClone);
		} else if (bbdevice001Active) {
			Hashtable<String, Object> dataClone = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataClone.put("readNdefRecord", DeviceTypeConverter.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
			}
			bleDriver.nfcDataExchange(dataClone);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Powers down the device.
	 */
	public void powerDown() {
		Logger.log("[BBDeviceController] [powerDown]");
		if (bbdevice001Active) {
			bleDriver.powerDown();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Puts the device on standby.
	 */
	public void enterStandbyMode() {
		Logger.log("[BBDeviceController] [enterStandbyMode]");
		if (bbdevice001Active) {
			bleDriver.enterStandbyMode();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Updates the LED status on the device.
	 * 
	 * @param data
	 *            entries whose keys start with ledIndex, each a Hashtable whose key mode may hold a {@link LEDMode}.
	 */
	@SuppressWarnings("unchecked")
	public void controlLED(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [controlLED] data : " + data);
		if (bbdevice001Active) {
			// The keys are copied into an array first, so the puts below do not disturb the
			// iteration.
			Object[] input = data.keySet().toArray();
			Arrays.sort(input); // ensure index order
			// String order is lexicographic, so ledIndex10 comes before ledIndex2.
			for (Object key : input) {
				if (((String) key).startsWith("ledIndex")) {
					Hashtable<String, Object> ledIndex = (Hashtable<String, Object>) data.get((String) key);
					if (ledIndex.containsKey("mode")) {
						LEDMode mode;
						try {
							// A value that is not an LEDMode fails the cast and reports
							// INPUT_INVALID.
							mode = (LEDMode) ledIndex.get("mode");
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						CalibrationListener.LedMode bbmode = DeviceTypeConverter.toLedMode(mode);
						if (bbmode == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						// The caller's nested tables are converted in place. If a later entry is
						// invalid, the method returns with earlier entries already converted and
						// nothing sent.
						ledIndex.put("mode", bbmode);
						data.put((String) key, ledIndex);
					}
				}
			}
			bleDriver.controlLED(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether a device is connected.
	 */
	public void isDeviceHere() {
		Logger.log("[BBDeviceController] [isDeviceHere]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.isDeviceHere();
		} else if (bbdevice001Active) {
			bleDriver.isDeviceHere();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether the audio device is plugged.
	 * 
	 * @return boolean value that indicates whether the audio device is plugged.
	 */
	public boolean isAudioDevicePlugged() {
		Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
		// Returns false until startAudio has created the channel.
		if (audioChannel != null) {
			return audioChannel.isDevicePlugged();
		} else {
			return false;
		}
	}

	/**
	 * Gets the current API version.
	 * 
	 * @return current API version String.
	 */
	public static String getApiVersion() {
		String retValue = "3.2.4";
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + retValue);
		return retValue;
	}

	/**
	 * Gets the connection mode of the connector class in current session.
	 * 
	 * @return connection mode of the connector class in current session.
	 */
	public ConnectionMode getConnectionMode() {
		// Both Bluetooth variants report BLUETOOTH. A null internal mode falls through to NONE.
		ConnectionMode retValue = ConnectionMode.NONE;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			retValue = ConnectionMode.AUDIO;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			retValue = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			retValue = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			retValue = ConnectionMode.NONE;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
			retValue = ConnectionMode.SERIAL;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			retValue = ConnectionMode.USB;
		} else {
			retValue = ConnectionMode.NONE;
		}
		Logger.log("[BBDeviceController] [getConnectionMode] result : " + retValue);
		return retValue;
	}

	protected ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}

	/**
	 * Converts a bitmap into printer graphic commands.
	 * A bitmap wider than 384 pixels is rejected. A pixel with alpha value lesser than 50 is printed as white.
	 * Of the run-length and the column-packed encodings, the shorter one is returned.
	 * 
	 * @param bitmap
	 *            the bitmap to be converted.
	 * @param threshold
	 *            pixels whose average of red, green and blue is below this value are printed black.
	 * @return the byte array of bitmap graphic printing commands, or null if the bitmap is too wide.
	 */
	public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

		byte[] invalidRetValue = null;
		if (bitmap.getWidth() > 384) {
			return invalidRetValue;
		}

		// Run-length encoding. Each row is a header, the width as low then high byte, then run
		// lengths that alternate between 0-pixels and 1-pixels, always starting with a 0-pixel
		// run.
		ByteArrayOutputStream outputStreamV2 = new ByteArrayOutputStream();
		// One byte per pixel, 1 for black, indexed x + y * width. The column-packed pass below
		// reads it back.
		byte[] bitonalLine = new byte[bitmap.getWidth() * bitmap.getHeight()];
		int count = 0;
		boolean isWhite = false;

		for (int y = 0; y < bitmap.getHeight(); y++) {
			// isWhite is true while the current run is of 1-pixels. Resetting it for each row
			// means a row whose first pixel is black opens with a zero-length run.
			isWhite = false;
			outputStreamV2.write(HexUtil.hexToBytes("1B2A43"), 0, HexUtil.hexToBytes("1B2A43").length);
			// Width fits in two bytes because it is at most 384 here.
			outputStreamV2.write((byte) bitmap.getWidth());
			outputStreamV2.write((byte) (bitmap.getWidth() >> 8));

			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);

				// Pixels with alpha below 50 go to the 0 branch whatever their colour.
				if ((pixel >> 24 & 0xff) >= 50) {
					// Integer average of the three channels, e.g. (200 + 100 + 30) / 3 = 110; the
					// pixel is black only when this is below threshold.
					if (((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3 < threshold) {
						bitonalLine[x + (y * bitmap.getWidth())] = 1;
						if (isWhite == true) {
							count++;
							// A run cannot exceed one byte, so it is split into 255 plus a
							// zero-length run of the other kind, which keeps the alternation
							// intact. For example, 300 pixels of one kind give 255, 0, 45.
							if (count > 255) {
								outputStreamV2.write(255);
								outputStreamV2.write(0);
								count -= 255;
							}
						} else {
							isWhite = true;
							outputStreamV2.write((byte) count);
							count = 0;
							count++;
						}
					} else {
						bitonalLine[x + (y * bitmap.getWidth())] = 0;
						if (isWhite == false) {
							count++;
							if (count > 255) {
								outputStreamV2.write(255);
								outputStreamV2.write(0);
								count -= 255;
							}
						} else {
							isWhite = false;
							outputStreamV2.write((byte) count);
							count = 0;
							count++;
						}
					}
				} else {
					bitonalLine[x + (y * bitmap.getWidth())] = 0;
					if (isWhite == false) {
						count++;
						if (count > 255) {
							outputStreamV2.write(255);
							outputStreamV2.write(0);
							count -= 255;
						}
					} else {
						isWhite = false;
						outputStreamV2.write((byte) count);
						count = 0;
						count++;
					}
				}
			}
			// Flushes the last run of the row and resets count so the next row starts from zero.
			if (count > 0) {
				outputStreamV2.write((byte) count);
				count = 0;
			}
			outputStreamV2.write('\n');
		}

		byte[] v2bytes = outputStreamV2.toByteArray();

		// Column-packed encoding: one byte per column for each band of 8 rows, with the top row in
		// bit 7. A height of 10 gives 2 bands; the second holds rows 8 and 9 in bits 7 and 6 and
		// zeros below.
		byte[] bitonal = new byte[bitmap.getWidth() * (int) Math.ceil(bitmap.getHeight() / 8.0)];
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < (int) Math.ceil(bitmap.getHeight() / 8.0); y++) {
				for (int i = 0; i < 8; i++) {
					if (y * 8 + i < bitmap.getHeight()) // skip the padding rows past the bitmap's height
					{
						bitonal[x + (bitmap.getWidth() * y)] |= ((bitonalLine[x + (bitmap.getWidth() * (y * 8 + i))]) << (7 - i));
					}
				}
			}
		}
		
		// The stream is reused for the second encoding, so the run-length bytes must already be
		// copied into v2bytes.
		outputStreamV2.reset();
		// bitonal.length / width is the number of bands. Each iteration writes one band: header,
		// width bytes, then one byte per column and a newline.
		for (int i = 0; i < bitonal.length / bitmap.getWidth(); i++) {
			outputStreamV2.write(HexUtil.hexToBytes("1B2A00"), 0, HexUtil.hexToBytes("1B2A00").length);
			outputStreamV2.write((byte) bitmap.getWidth());
			outputStreamV2.write((byte) (bitmap.getWidth() >> 8));
			byte[] bitonalSlice = new byte[bitmap.getWidth()];
			System.arraycopy(bitonal, i * bitmap.getWidth(), bitonalSlice, 0, bitonalSlice.length);
			outputStreamV2.write(bitonalSlice, 0, bitonalSlice.length);
			outputStreamV2.write('\n');
		}
		byte[] v1bytes = outputStreamV2.toByteArray();
		
		// When both encodings have equal length, the column-packed form is returned.
		if (v2bytes.length < v1bytes.length) {
			return v2bytes;
		} else {
			return v1bytes;
		}
	}

	/**
	 * Converts barcode data into printer commands.
	 * 
	 * @param barcodeData
	 *            data that includes the barcode information.
	 * 
	 * Key:    <i>Name</i> - Description - Input type <ul>
	 * <li>barcodeDataString - barcode data - String
	 * <li>barcodeHeight - The height of the barcode - String
	 * <li>barcodeType - type of barcode - String: ('39', '128')
	 * </ul>
	 * 
	 * @return the byte array of barcode printing commands, or null if the input is invalid.
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);

		byte[] invalidRetValue = null;

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeightString = barcodeData.get("barcodeHeight");
		String barcodeTypeString = barcodeData.get("barcodeType");

		if (barcodeDataString == null) {
			return invalidRetValue;
		}
		if (barcodeHeightString == null) {
			return invalidRetValue;
		}
		if (barcodeTypeString == null) {
			return invalidRetValue;
		}
		// An empty string returns null, as does a missing data, height or type key.
		if (barcodeDataString.equals("")) {
			return invalidRetValue;
		}

		int barcodeHeight;
		try {
			// A non-numeric height returns null rather than throwing.
			barcodeHeight = Integer.parseInt(barcodeHeightString);
		} catch (Exception e) {
			return invalidRetValue;
		}

		String bitstring = "";

		if (barcodeTypeString.equals("39")) {
			bitstring += "1001011011010";

			for (int i = 0; i < barcodeDataString.length(); i++) {
				char c = barcodeDataString.charAt(i);

				if (AudioChannel.code39Map.containsKey(c)) {
					int index = AudioChannel.code39Map.get(c);
					String code = AudioChannel.code39Patterns[index];
					bitstring += code;
					// Code 39 characters are separated by one narrow space. Code 128 below has no
					// separator.
					bitstring += "0";
				} else {
					return invalidRetValue;
				}
			}
			bitstring += "100101101101"; // end

			// The limit counts every bit, including the start and stop patterns.
			if (bitstring.length() > 384) {
				return invalidRetValue;
			}

			return DeviceTypeConverter.toBarcodeCommand(bitstring, barcodeHeight);
		} else if (barcodeTypeString.equals("128")) {
			bitstring += "11010010000";

			int check = 104; // start code is 104
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char c = barcodeDataString.charAt(i);

				if (AudioChannel.code128Map.containsKey(c)) {
					int index = AudioChannel.code128Map.get(c);
					String code = AudioChannel.code128Patterns[index];
					bitstring += code;

					check += index * (i + 1);
				} else {
					return invalidRetValue;
				}
			}

			// The check symbol is the weighted sum of the start value 104 plus each character's
			// index times its 1-based position, modulo 103. For indexes 33 and 34: 104 + 33 + 68 =
			// 205, and 205 % 103 = 102.
			int index = check % 103;
			String code = AudioChannel.code128Patterns[index];
			bitstring += code;

			bitstring += "1100011101011"; // end
			if (bitstring.length() > 384) {
				return invalidRetValue;
			}

			return DeviceTypeConverter.toBarcodeCommand(bitstring, barcodeHeight);
		} else {
			return invalidRetValue;
		}
	}

	/**
	 * Encodes the string as big-endian UTF-16 bytes behind a 1C 55 header and a little-endian length.
	 * 
	 * @param s
	 *            the String to be sent.
	 * @return the command bytes, or an empty array if s is null.
	 */
	public static byte[] getUnicodeCommand(String s) {
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + s);
		if (s == null) {
			return new byte[0];
		}

		// Each char becomes two bytes, high byte first. A surrogate pair stays as two separate
		// chars.
		byte[] bytes = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			bytes[i * 2] = (byte) ((c >> 8) & 0xFF);
			bytes[i * 2 + 1] = (byte) (c & 0xFF);
		}

		byte[] retValue = new byte[4 + bytes.length];
		retValue[0] = (byte) 0x1C;
		retValue[1] = (byte) 0x55;
		// The length field counts bytes, not chars, low byte first. "AB" gives 1C 55 04 00 00 41
		// 00 42. Only the low 16 bits are kept, so more than 32767 chars wrap the field.
		retValue[2] = (byte) (bytes.length & 0xFF);
		retValue[3] = (byte) ((bytes.length >> 8) & 0xFF);
		System.arraycopy(bytes, 0, retValue, 4, bytes.length);
		return retValue;
	}

	/**
	 * Starts serial communication.
	 */
	public void startSerial() {
		Logger.log("[BBDeviceController] [startSerial]");
		Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// The permission check comes before the mode check, so a missing permission is reported
		// whatever the current mode.
		if (!hasBbposPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Only NONE can start a link. While connectionMode is null, no branch matches and the call
		// does nothing.
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.SERIAL);
			startConnection();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		}
	}

	/**
	 * Stops serial communication.
	 */
	public void stopSerial() {
		Logger.log("[BBDeviceController] [stopSerial]");

		if (!hasBbposPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		if (connectionMode == ConnectionModeInternal.SERIAL) {
			// bleDriver may be null here; the mode returns to NONE either way.
			if (bleDriver != null) {
				bleDriver.stopSerial();
			}
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		}
	}

	/**
	 * Starts audio communication.
	 */
	public void startAudio() {
		Logger.log("[BBDeviceController] [startAudio]");
		Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		if (!hasRecordAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionModeInternal.NONE) {
			// The mode is set before the channel starts.
			setConnectionMode(ConnectionModeInternal.AUDIO);

			// The adapter and audio channel are created once and reused by later sessions.
			if (adapter == null) {
				adapter = new PacketProcessor(instance);
			}

			if (audioChannel == null) {
				audioChannel = EmvSwipeController2.getInstance(appContext, adapter);
			}
			audioChannel.startAudio();

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Stops audio communication and resets the session.
	 */
	public void stopAudio() {
		Logger.log("[BBDeviceController] [stopAudio]");
		if (!hasRecordAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// Session state is reset before the channel is stopped, and the mode goes back to NONE
			// last.
			resetSession();

			audioChannel.stopAudio();

			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Starts a USB connection to the device.
	 */
	public void startUsb() {
		Logger.log("[BBDeviceController] [startUsb]");
		Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// Because of short-circuit evaluation, the package manager is queried only on SDK 15 and
		// later.
		if (Build.VERSION.SDK_INT < 15 || !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}

		if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.USB);
			setConnectionState(ConnectionState.CONNECTING);
			// Drops any bytes buffered from an earlier link.
			pendingData = new byte[0];
			// Tears down any earlier connection before opening the new one.
			stopConnection();
			startConnection();

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
		}
	}
}
