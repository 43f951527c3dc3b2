package com.bbpos.bbdevice001;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * All state is static, so every instance shares the same link, controller and last sent command.
 * Each new command replaces lastCommand.
 */
class CancelChecker {
	private static CalibrationListener controller;
	private static DataListener link;
	protected static String commandText = "";
	private static Packet lastCommand;
	private static Packet pendingCommand;
	private static int retryCount2;
	protected static boolean busy = false;
	private static boolean collectingResponses = false;
	private static int[] expectedTags;
	private static String[] tagNames;
	private static String[] tagValues;
	private static String[] hexCommands;
	private static String[] errorNames;
	private static int retryCount;
	private static int maxRetries;
	private static Hashtable<Integer, String> lastResult;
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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				// In audio mode the audio path is started on demand. If it still has not started
				// and no delegate is set, the request ends here without any error report. Every
				// method below repeats this check.
				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				// When a delegate is set, this command is refused rather than forwarded.
				if (CalibrationListener.delegate != null) {
					controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				if (!data.containsKey("operator") ) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
					return;
				}
				else if (!data.containsKey("apn") ) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
					return;
				}
				else if (!data.containsKey("username") ) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Missing key \"username\"");
					return;
				}
				else if (!data.containsKey("password") ) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Missing key \"password\"");
					return;
				}

				String operator = data.get("operator");
				if (operator.length() <= 0) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
					return;
				}
				else if (operator.length() >= 64) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
					return;
				}

				String apn = data.get("apn");
				if (apn.length() <= 0) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
					return;
				}
				else if (apn.length() >= 64) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
					return;
				}

				String username = data.get("username");
				if (username.length() >= 64) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
					return;
				}

				String password = data.get("password");
				if (password.length() >= 64) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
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
				command += "DF8238" + BytesToText.lengthToHex(tlv.length()/2) + tlv;
				command = "E0" + BytesToText.lengthToHex(command.length()/2) + command;

				// retryCount2 starts at zero for every new command.
				retryCount2 = 0;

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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				// The delegate receives the data before the hex and tag checks below, so it gets
				// the input unchecked.
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.sendCheckedTags(data);
					return;
				}

				if(!BytesToText.isHex(data)){
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				Hashtable<String, String> tags = TlvParser.parse(data);
				// Exactly one TLV is accepted here, while sendTagsHex accepts several and wraps
				// them in E1.
				if (tags.size() > 1) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Multiple TLV");
					return;
				}
				if (tags.size() == 0) {
					controller.reportTlvError(CalibrationListener.TlvError.INVALID_TLV_FORMAT);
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
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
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
							controller.reportTlvError(CalibrationListener.TlvError.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
					}
					else {
						String value = tags.get(tag);
						if (tag.equalsIgnoreCase("9F01")) {
							if (value.length() != 12) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F1A")) {
							if (value.length() != 4) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("5F2A")) {
							if (value.length() != 4) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("5F36")) {
							if (value.length() != 2) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F4E")) {
							// no length check for 9F4E
						}
						else if (tag.equalsIgnoreCase("9F16")) {
							if (value.length() != 30) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("9F1C")) {
							if (value.length() != 16) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF8367")) {
							if (value.length() != 2) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF8370")) {
							if (value.length() != 2 && value.length() != 8) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
								return;
							}
						}
						else if (tag.equalsIgnoreCase("DF837B") && value.length() != 2) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				}

				// The input is wrapped unchanged, and the E0 length is data.length()/2, the byte
				// count of the hex string.
				String command = "E0" + BytesToText.lengthToHex(data.length()/2) + data;

				retryCount2 = 0;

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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				if(!BytesToText.isHex(data)){
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String command = "";
				Hashtable<String, String> tags = TlvParser.parse(data);
				// A single TLV, or input in which the parser finds no TLV, is wrapped in E0. Two
				// or more TLVs go in E1.
				if (tags.size() > 1) {
					command = "E1" + BytesToText.lengthToHex(data.length()/2) + data;
				}
				else {
					command = "E0" + BytesToText.lengthToHex(data.length()/2) + data;
				}

				retryCount2 = 0;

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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String command = "";

				if (data.containsKey("ssid")) {
					if (data.get("ssid").length() <= 0) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					}
					else if (data.get("ssid").length() >= 64) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String ssid = BytesToText.asciiToHex(data.get("ssid"));
					// The text is sent as its ASCII bytes in hex, so the length equals the
					// character count.
					command += "DF8209" + BytesToText.lengthToHex(ssid.length()/2) + ssid;
				}

				if (data.containsKey("password")) {
					if (data.get("password").length() < 0) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					}
					else if (data.get("password").length() >= 64) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					}
					String password = BytesToText.asciiToHex(data.get("password"));
					command +=  "DF820A" + BytesToText.lengthToHex(password.length()/2) + password;
				}

				if (data.containsKey("url")) {
					if (data.get("url").length() <= 0) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					}
					else if (data.get("url").length() >= 64) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String url = BytesToText.asciiToHex(data.get("url"));
					command +=  "DF8214" + BytesToText.lengthToHex(url.length()/2) + url;
				}

				if (data.containsKey("portNumber")) {
					try {
						// A non-numeric value throws NumberFormatException and is reported as an
						// invalid portNumber. The accepted range is 0 to 65535.
						int portNumber = Integer.parseInt(data.get("portNumber"));
						if (portNumber < 0) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
							return;
						}
						else if (portNumber >= 65536) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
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
						command +=  "DF8212" + BytesToText.lengthToHex(portNumberString.length()/2) + portNumberString;
					}
					catch (Exception e) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
						return;
					}
				}

				// Every key is optional, but at least one of ssid, password, url or portNumber
				// must be present. Other keys are ignored.
				if (command.equalsIgnoreCase("")) {
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
					return;
				}
				// The built TLVs go through sendTagsHex, which starts another thread and repeats
				// the link and delegate checks. Several fields end up wrapped in E1, a single
				// field in E0.
				CancelChecker.this.sendTagsHex(command);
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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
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
					controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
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
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					}
					else if (!value[0].equalsIgnoreCase("15") && value.length != 3) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					}

					for (int j = 0; j < value.length; j++) {
						if (value[j] == null || value[j].length() == 0) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					if (value[0].length() != 2) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (value[1].length() != 14) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (!BytesToText.isHex(value[2])) {
						controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
						return;
					}
					tagList.add(value[0]);
					commandList.add(value[1]);
					hexCmdList.add(value[2]);

					// Only an entry with code "15" sets errorNames, and each such entry replaces
					// the array, so the one with the highest key wins. An entry with exactly three
					// strings leaves an empty array. This assignment happens inside the loop, so
					// errorNames may already be replaced when a later entry fails validation. The
					// other list fields are set only after every entry passes.
					if (value[0].equalsIgnoreCase("15")) {
						errorNames = new String[value.length-3];
						for (int j = 0; j < errorNames.length; j++) {
							if (!BytesToText.isHex(value[j+3])) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
								return;
							}
							errorNames[j] = value[j+3];
						}
					}
				}

				// Both retry counters start at zero for a new list.
				retryCount = 0;
				maxRetries = 0;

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
				sendItemList();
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
					controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isAvailable()) {
					controller.onUnavailable();
					return;
				}

				if (link.getMode() == CalibrationListener.AudioMode.AUDIO
						&& link.audioStarted == false
						&& CalibrationListener.delegate == null) {
					link.startAudio();
					if (link.audioStarted == false && CalibrationListener.delegate == null) {
						return;
					}
				}

				if (CalibrationListener.delegate != null) {
					controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String tlv = "";
				// With null parameters no checks run, and the command goes out with an empty
				// payload.
				if (param != null) {
					try {
						// A duration key is required whenever parameters are given.
						if (!param.containsKey("duration")) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
							return;
						}

						Object duration = param.get("duration");
						if (duration != null) {
							String durationString = BytesToText.toTlv(duration, "DF8616");
							if (durationString == null) {
								controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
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
									controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
									return;
								}

								String ledSubTlv = "";

								// The number after "ledIndex" is one-based and is sent zero-based,
								// so "ledIndex1" becomes index 0. A suffix that is not a number
								// throws and is handled by the catch below.
								Integer index = Integer.parseInt(((String)key).substring("ledIndex".length())) - 1;
								if (index != null) {
									String indexString = BytesToText.toTlv(index, "DF8614");
									if (indexString == null) {
										controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += indexString;
								}

								Object mode = ledParam.get("mode");
								if (mode != null) {
									String modeString = BytesToText.toTlv(mode, "DF8615");
									if (modeString == null) {
										controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += modeString;
								}

								Object flashOnInterval = ledParam.get("flashOnInterval");
								if (flashOnInterval != null) {
									String flashOnIntervalString = BytesToText.toTlv(flashOnInterval, "DF8617");
									if (flashOnIntervalString == null) {
										controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += flashOnIntervalString;
								}

								Object flashOffInterval = ledParam.get("flashOffInterval");
								if (flashOffInterval != null) {
									String flashOffIntervalString = BytesToText.toTlv(flashOffInterval, "DF8618");
									if (flashOffIntervalString == null) {
										controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
										return;
									}
									ledSubTlv += flashOffIntervalString;
								}

								// Each LED's sub-TLVs are wrapped in their own E5 block, after the
								// duration TLV.
								tlv += "E5" + BytesToText.lengthToHex(ledSubTlv.length()/2) + ledSubTlv;
							}
						}

						// At least one ledIndex key is needed, so a table holding only a duration
						// is rejected.
						if (numberOfLeds == 0) {
							controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					catch (Exception e) {
						// malformed parameters are ignored; what was built so far is sent
					}
				}

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8316, (byte)0x00, (byte)0x00, BytesToText.hexToBytes(tlv));
				link.send(lastCommand);
			}
		}).start();
	}

}
