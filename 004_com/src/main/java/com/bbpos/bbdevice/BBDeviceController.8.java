package com.bbpos.bbdevice;

import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice001.CalibrationListener;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Public command entry point. Each command goes to the first path that applies: the audio channel,
 * then the bbdevice001 driver, then the "no audio device" notice, and otherwise a framed command
 * sent through sendCommand.
 */
public class BBDeviceController {

	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK
	}

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING,
		PKCS7
	}

	public enum EncryptionMethod {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,

		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2
	}

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	/**
	 * Most framed payloads start with this byte. sendApdu is the exception and puts the length
	 * bytes first.
	 */
	protected static byte commandPrefix = 0x00;
	private static CommandTimer commandTimer = null;

	private static AudioLinkMonitor audioDriver = null;
	protected static CalibrationListener bleDriver = null;
	protected static EmvSwipeController2 audioChannel = null;
	protected static CommLink adapter = null;

	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	/**
	 * When set, every command that checks it goes to bleDriver before any framed command is built.
	 */
	protected static boolean bbdevice001Active = false;

	/**
	 * Sends the same 0x2C frame as getEmvCardNumber. Only cardNumberRequested tells the two
	 * requests apart, so it must be set before dispatch.
	 */
	public void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");
		// Reset on every call so that a previous getEmvCardNumber request does not carry over into
		// this one.
		cardNumberRequested = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvCardData();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvCardData();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x2C, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");
		// Set before any branch runs, including the audio and bbdevice001 paths.
		cardNumberRequested = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvCardNumber();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvCardNumber();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x2C, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getCAPKList();
		}
		else if (bbdevice001Active) {
			bleDriver.getCAPKList();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x6E, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getCAPKDetail(location);
		}
		else if (bbdevice001Active) {
			bleDriver.getCAPKDetail(location);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			// The raw location is checked as hex first, then checked as CAPK input under the key
			// "location".
			if (!TlvUtils.isValidHex(location)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("location", location);
			if (!TlvUtils.isValidCapkInput(data)) {
				notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			// An odd-length hex value gets a leading "0" so it fills whole bytes. The length
			// passed to LengthEncoder counts bytes, not hex digits. For example, location "3"
			// becomes "03" with a length of 1, giving "DF824A" + encode(1) + "03".
			tempString = location;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824A" + LengthEncoder.encode(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!TlvUtils.isValidHex(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = Device.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			// Half the hex length is the byte count, so the whole decoded TLV follows the prefix
			// byte.
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x64, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Finds the CAPK location for the given RID and index.
	 * 
	 * @param data <br />
	 * Format: <br />
	 * Key: rid <br /> Value: RID (hex string) <br /><br />
	 * Key: index <br /> Value: Index <br /><br />
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.findCAPKLocation(data);
		}
		else if (bbdevice001Active) {
			bleDriver.findCAPKLocation(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String inputString = "";
			String tlvString	= "";
			String tempString = "";

			String rid = data.get("rid");
			String index = data.get("index");
			// A missing rid or index is rejected before the shared CAPK input check runs.
			if ((rid == null) || (index == null)) {
				notifyError(Error.INPUT_INVALID,"");
				return;
			}
			if (!TlvUtils.isValidCapkInput(data)) {
				notifyError(Error.INPUT_INVALID, "Invalid input");
				return;
			}
			// The index TLV (9F22) goes before the RID TLV (DF824B) in this command.
			tempString = index;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "9F22" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = rid;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824B" + LengthEncoder.encode(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!TlvUtils.isValidHex(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = Device.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x66, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + TlvUtils.capkToString(capk));
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.updateCAPK(EnumConverter.convertCapk(capk));
		}
		else if (bbdevice001Active) {
			bleDriver.updateCAPK(TlvUtils.convertCapk(capk));
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			// The format check runs before the checksum compare, so calculateChecksum only sees a
			// CAPK that passed isValidCapk.
			if (!TlvUtils.isValidCapk(capk)) {
				notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			}
			else if (!TlvUtils.calculateChecksum(capk).equalsIgnoreCase(capk.checksum)) {
				notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}

			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			// Tag order is location, RID, index, exponent, size, modulus, checksum. Each value is
			// left-padded to whole bytes, as in getCAPKDetail.
			tempString = capk.location;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824A" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.rid;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824B" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.index;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "9F22" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.exponent;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824D" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.size;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF8250" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.modulus;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824E" + LengthEncoder.encode(tempString.length()/2) + tempString;
			tempString = capk.checksum;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824F" + LengthEncoder.encode(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!TlvUtils.isValidHex(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// The CAPK is not sent as a single frame. It is cached and sent in chunks starting at
			// index 0. cachedData and chunkIndex are static, so starting a new transfer restarts
			// any chunking already under way.
			cachedData = Device.hexToBytes(inputString);
			chunkIndex = 0;
			sendPayloadChunk();
		}
	}

	public void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvReportList();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvReportList();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x6A, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvReport(String applicationIndex) {
		Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvReport(applicationIndex);
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvReport(applicationIndex);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			tempString = applicationIndex;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			// The application index is sent under tag DF24 and padded to whole bytes like the CAPK
			// fields.
			tlvString += "DF24" + LengthEncoder.encode(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!TlvUtils.isValidHex(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = Device.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x6C, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Only the audio and bbdevice001 paths support this command. Every other connection gets
	 * CMD_NOT_AVAILABLE.
	 */
	public void encryptPin(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptPin]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.encryptPin(data);
		}
		else if (bbdevice001Active) {
			bleDriver.encryptPin(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptDataWithSettings] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			try {
				// Public enum values are replaced in the caller's Hashtable by the audio channel's
				// own types. The caller's map is therefore changed after this call. A value of the
				// wrong type throws ClassCastException, which is reported as INPUT_INVALID.
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", EnumConverter.convertEncryptionMethod((EncryptionMethod)data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", EnumConverter.convertKeySource((EncryptionKeySource)data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", EnumConverter.convertPaddingMethod((EncryptionPaddingMethod)data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", EnumConverter.convertKeyUsage((EncryptionKeyUsage)data.get("keyUsage")));
				}
				audioChannel.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
			return;
		}
		else if (bbdevice001Active) {
			try {
				// Same in-place conversion as the audio branch, but through the TlvUtils
				// converters for the bbdevice001 driver.
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", TlvUtils.convertEncryptionMethod((EncryptionMethod)data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", TlvUtils.convertKeySource((EncryptionKeySource)data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", TlvUtils.convertPaddingMethod((EncryptionPaddingMethod)data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", TlvUtils.convertKeyUsage((EncryptionKeyUsage)data.get("keyUsage")));
				}
				bleDriver.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
			return;
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
			return;
		}
		else {
			commandTimer.start();

			if (!data.containsKey("data")) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			String dataString = "";
			try {
				dataString = (String)data.get("data");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			// The data must be a whole number of 8-byte blocks, which is 16 hex characters each.
			// For example, 32 characters decode to 16 bytes and are accepted, while 20 characters
			// are rejected.
			if (dataString.length()%16 != 0) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			else if (!TlvUtils.isValidHex(dataString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// encrypt
			encryptedData = Device.hexToBytes(dataString);
			chunkIndex = 0;
			sendFirmwareChunk();
		}
	}

	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [injectSessionKey]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
		}
		else if (bbdevice001Active) {
			bleDriver.injectSessionKey(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String dataString = data.get("data");
			String keyIndex = data.get("index");
			String encryptedSK = data.get("encSK");
			String kcv = data.get("kcv");

			// A non-empty "data" entry takes priority. The index, encSK and kcv entries are used
			// only when "data" is absent or empty.
			if ((dataString != null) && !dataString.equals("")) {
				commandTimer.start();
				String inputString = "";
				String tlvString	= "";
				String tempString = "";

				Object dataObject = data.get("data");
				if (dataObject != null) {
					// A null result from buildTlv means the value could not be encoded as tag
					// DF827D.
					tempString = TlvUtils.buildTlv(dataObject, "DF827D");
					if (tempString == null) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
					tlvString += tempString;
				}

				inputString = tlvString + tempString;
				if (!TlvUtils.isValidHex(inputString)) {
					notifyError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] commandData = Device.hexToBytes(inputString);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandPrefix);
				baos.write(commandData, 0, commandData.length);
				if (!sendCommand(new CommandFrame((byte)0xA2, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
				else {
					// isUpdating is set only after the frame was accepted, so a busy device leaves
					// it unchanged.
					isUpdating = true;
				}
			}
			else if ((keyIndex != null) && (encryptedSK != null) && (kcv != null) &&
					 !keyIndex.equals("") && !encryptedSK.equals("") && !kcv.equals("")) {

				int numKeyIndex;
				try {
					// The key index must parse as a decimal integer from 0 to 4 inclusive. It is
					// written below as a single byte.
					numKeyIndex = Integer.parseInt(keyIndex);
					if ((numKeyIndex < 0) || (numKeyIndex > 4)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] bSK;
				try {
					bSK = Device.hexToBytes(encryptedSK);
					// The encrypted session key must decode to 8 or 16 bytes. A hex decoding
					// failure is reported as INPUT_INVALID like a wrong length.
					if ((bSK.length != 16) && (bSK.length != 8)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] bKcv;
				try {
					// The KCV must decode to exactly 3 bytes.
					bKcv = Device.hexToBytes(kcv);
					if (bKcv.length != 3) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				commandTimer.start();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The final header byte is the length of the value that follows: one key-index
				// byte plus the key and KCV bytes. For example, a 16-byte key with a 3-byte KCV
				// gives 1 + 16 + 3 = 20, which is 0x14.
				byte[] tlvLengthHeader = Device.hexToBytes("A8000101" + Device.toHex((byte)(bSK.length + bKcv.length + 1)));
				baos.write(commandPrefix);
				baos.write(tlvLengthHeader, 0, tlvLengthHeader.length);
				baos.write(numKeyIndex);
				baos.write(bSK, 0, bSK.length);
				baos.write(bKcv, 0, bKcv.length);

				if (!sendCommand(new CommandFrame((byte)0x90, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
				else {
					isUpdating = true;
				}
			}
			else {
				notifyError(Error.INPUT_INVALID, "");
			}
		}
	}

	public void powerOnIcc(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [powerOnIcc]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.powerOnIcc();
		}
		else if (bbdevice001Active) {
			bleDriver.powerOnIcc(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x26, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void powerOffIcc() {
		Logger.debug("[BBDeviceController] [powerOffIcc]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.powerOffIcc();
		}
		else if (bbdevice001Active) {
			bleDriver.powerOffIcc();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandFrame((byte)0x28, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void sendApdu(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [sendApdu] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// On the audio channel, apduLength may be a String or an Integer. A String that does
			// not parse, or any other type, is reported as INPUT_INVALID. Without apduLength, the
			// one-argument sendApdu is used.
			if (data.containsKey("apdu")) {
				if (data.get("apdu") instanceof String) {
					String indata = (String)data.get("apdu");
					if (data.containsKey("apduLength")) {
						if (data.get("apduLength") instanceof String) {
							try {
								audioChannel.sendApdu(indata, Integer.parseInt((String)data.get("apduLength")));
							} catch (Exception e) {
								notifyError(Error.INPUT_INVALID, "");
							}
						}
						else if (data.get("apduLength") instanceof Integer) {
							audioChannel.sendApdu(indata, (Integer)data.get("apduLength"));
						}
						else {
							notifyError(Error.INPUT_INVALID, "");
						}
					}
					else {
						audioChannel.sendApdu(indata);
					}
				}
				else {
					notifyError(Error.INPUT_INVALID, "");
				}
			}
			else {
				notifyError(Error.INPUT_INVALID, "");
			}
		}
		else if (bbdevice001Active) {
			bleDriver.sendApdu(data);
		}
		else {
			String apduString = "";
			if (!data.containsKey("apdu") || !(data.get("apdu") instanceof String)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			apduString = (String)data.get("apdu");
			// If the caller gives no apduLength, 0 is sent. apduLengthMissing keeps the difference
			// between "not given" and an explicit 0.
			int apduLength = 0;
			if (data.containsKey("apduLength")) {
				if (data.get("apduLength") instanceof String) {
					try {
						apduLength = Integer.parseInt((String)data.get("apduLength"));
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				}
				else if (data.get("apduLength") instanceof Integer) {
					apduLength = (Integer)data.get("apduLength");
				}
				else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			// An empty APDU is rejected as well as one that is not valid hex.
			if ((apduString.length() == 0) || !TlvUtils.isValidHex(apduString)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			// send APDU
			if (data.containsKey("apduLength")) {
				apduLengthMissing = false;
			}
			else {
				apduLengthMissing = true;
			}
			commandTimer.start();
			if (!TlvUtils.isValidHex(apduString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// two-byte big-endian APDU length before the APDU bytes
			baos.write((byte)(apduLength>>8 & 0xFF));
			baos.write((byte)((apduLength) & 0xFF));
			byte[] commandData = Device.hexToBytes(apduString);
			baos.write(commandData, 0, commandData.length);
			if (!sendCommand(new CommandFrame((byte)0x78, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Buffer and position for the chunked CAPK upload. Both are static, so they are shared across
	 * all instances.
	 */
	private static byte[] cachedData = null;
	private static int chunkIndex = 0;
	protected static boolean isUpdating = false;

	public void initSession(String vendorToken) {
		Logger.debug("[BBDeviceController] [initSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.initSession(vendorToken);
		}
		else if (bbdevice001Active) {
			bleDriver.initSession(vendorToken);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
			return;
		}
		else {
			commandTimer.start();
			String inputString = "";
			String tlvString	= "";
			String tempString = "";

			byte[] commandData = null;

			try {
				// The DF8303 TLV is added only for a non-empty token. Its value is always "00",
				// never the token text. With no token, the frame carries only the three leading
				// bytes.
				if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
					tempString = "00";
					tempString = TlvUtils.buildTlv(tempString, "DF8303");
					if (tempString == null) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
					tlvString += tempString;
				}
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			// This runs for every token that reaches this branch, including null and empty.
			setDeviceAddress(vendorToken);
			commandData = TlvUtils.hexToBytes(tlvString);
			// command prefix and two header bytes, then the TLV data
			byte[] newBurstBytes = new byte[3+commandData.length];
			System.arraycopy(commandData, 0, newBurstBytes, 3, commandData.length);
			newBurstBytes[0] = commandPrefix;
			newBurstBytes[1] = (byte)0x00;
			newBurstBytes[2] = (byte)0xFA;
			sendCommand(new CommandFrame((byte)0x50, newBurstBytes));
		}
	}

	/**
	 * cardNumberRequested records whether the last card-data request asked only for the card
	 * number. apduLengthMissing records whether the last native sendApdu call had no apduLength.
	 */
	private static boolean cardNumberRequested = false;
	protected static boolean apduLengthMissing = false;

	public boolean isSessionInitialized() {
		Logger.debug("[BBDeviceController] [isSessionInitialized]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioChannel.isSessionInitialized();
		}
		else if (bbdevice001Active) {
			return bleDriver.isSessionInitialized();
		}

		// On the native path, a session counts as initialized when sessionToken is non-null and
		// non-empty.
		if ((sessionToken == null) || sessionToken.equalsIgnoreCase("")) {
			return false;
		}
		return true;
	}

	public void resetSession() {
		Logger.debug("[BBDeviceController] [resetSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.resetSession();
		}
		else if (bbdevice001Active) {
			bleDriver.resetSession();
		}
		else {
			// The native path calls reset() directly, without the "no audio device" check that
			// other commands make.
			reset();
		}
	}

	private String sessionToken = "";
	private static byte[] encryptedData = null;
	private boolean sessionActive = false;

	/**
	 * The audio auto-config methods always call audioChannel, whatever the connection mode or the
	 * bbdevice001 state.
	 */
	public void startAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
		audioChannel.startAudioAutoConfig();
	}

	public void cancelAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
		audioChannel.cancelAudioAutoConfig();
	}

	public void setAudioAutoConfig(String settings) {
		Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
		audioChannel.setAudioAutoConfig(settings);
	}

	public void resetAudioConfig() {
		Logger.debug("[BBDeviceController] [resetConfig]");
		audioChannel.resetAudioConfig();
	}

}
