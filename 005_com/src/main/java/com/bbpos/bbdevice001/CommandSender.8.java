/*
 * Builds hex-string TLV command packets and sends them to the device over the static commLink,
 * each public entry point doing its work on a new thread and reporting problems only through the
 * static callback. All three entry points first check that the link exists, the device is
 * connected, the device is awake in audio mode and card-entry mode is off (where loadKeyConfig
 * forwards to the card-entry handler instead). sendNetworkConfig encodes its fields into TLV
 * elements and passes them on to sendCommand, which wraps them and records the outgoing Command.
 * loadKeyConfig validates a table of records, stores them in static arrays and counters and then
 * starts record sending.
 */
package com.bbpos.bbdevice001;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {
	protected static String pendingData = "";
	private static String pendingData2 = "";
	private static String cachedName = "";
	/**
	 * The last command handed to commLink; sendCommand replaces it and resets retryCount to 0 just
	 * before sending.
	 */
	static Command currentCommand;
	static int retryCount;
	static CommLink commLink;
	/**
	 * Must be set before any call, because even the missing-link case is reported through it.
	 */
	static PaymentEventHandler callback;

	private static boolean commandInProgress = false;
	private static boolean ackReceived = false;
	
	private static Hashtable<Integer, String> commandNames;
	/**
	 * Returns at once; all checks and the send run on a new thread, so the outcome is known only
	 * through callback.
	 */
	protected final void sendCommand(String data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(PaymentEventHandler.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!callback.isConnected()) {
					callback.onDeviceNotConnected();
					return;
				}

				// In audio mode, try to wake the device first if it is not ready yet
				if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
					// If wakeUp leaves the device asleep and card-entry mode is still off, the
					// method returns without any callback; if card-entry mode became set
					// meanwhile, the next check reports CMD_NOT_SUPPORT.
					if (!commLink.awake && (PaymentEventHandler.CardEntryMode == null)) {
						commLink.wakeUp();
						if (!commLink.awake
								&& (PaymentEventHandler.CardEntryMode == null)) {
							return;
						}
					}
				}

				if (PaymentEventHandler.CardEntryMode != null) {
					callback.onError(PaymentEventHandler.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				// The hex check comes before TLV parsing, so malformed input is rejected as
				// INPUT_INVALID rather than reaching the parser.
				if (!ByteUtil.isHexString(data)) {
					callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String packetData = "";
				// Several TLV elements are wrapped under tag E1 and a single one under E0; the
				// length is the byte count, for example 14 hex characters give 7.
				if (TlvList.parse(data).size() > 1) {
					packetData += "E1" + ByteUtil.toHex(data.length() / 2) + data;
				} else {
					packetData += "E0" + ByteUtil.toHex(data.length() / 2) + data;
				}
				
				retryCount = 0;
				currentCommand = new Command(CommandCodes.TLV_COMMAND, (byte) 0x00, (byte) 0x00,
						ByteUtil.hexToBytes(packetData));
				commLink.send(currentCommand);
			}
		}).start();
	}

	/**
	 * Key-loading state, filled by loadKeyConfig and left in place for the record sending it
	 * starts.
	 */
	private static int[] keys;
	private static String[] firstFields;
	private static String[] keyIds;
	private static String[] tagNames;
	private static String[] chunkHexes;
	private static int count;
	private static int chunkIndex;


	/**
	 * Each recognised key becomes one TLV element, always in the order ssid, password, url,
	 * portNumber whatever the map order; other keys are ignored, and any invalid value aborts
	 * before anything is sent.
	 */
	protected final void sendNetworkConfig(Hashtable<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(PaymentEventHandler.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!callback.isConnected()) {
					callback.onDeviceNotConnected();
					return;
				}

				// In audio mode, try to wake the device first if it is not ready yet
				if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
					if (!commLink.awake && (PaymentEventHandler.CardEntryMode == null)) {
						commLink.wakeUp();
						if (!commLink.awake
								&& (PaymentEventHandler.CardEntryMode == null)) {
							return;
						}
					}
				}

				if (PaymentEventHandler.CardEntryMode != null) {
					callback.onError(PaymentEventHandler.ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";

				// The SSID must have 1 to 63 characters; for example "AB" becomes "4142", giving
				// tag DF8209, length 2, value 4142.
				if (params.containsKey("ssid")) {
					String ssid = params.get("ssid");
					if (ssid.length() <= 0) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					} else if (ssid.length() >= 64) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
						return;
					}
					
					String dataStr = ByteUtil.asciiToHex(params.get("ssid"));
					data += "DF8209" + ByteUtil.toHex(dataStr.length() / 2)
							+ dataStr;
				}
				
				// The password must be shorter than 64 characters, and an empty password passes
				// and is sent with length 0.
				if (params.containsKey("password")) {
					String password = params.get("password");
					if (password.length() < 0) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					} else if (password.length() >= 64) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
						return;
					}

					String dataStr = ByteUtil.asciiToHex(params.get("password"));
					data += "DF820A" + ByteUtil.toHex(dataStr.length() / 2)
							+ dataStr;
				}
				// The URL must have 1 to 63 characters and is sent as ASCII hex under tag DF8214.
				if (params.containsKey("url")) {
					String url = params.get("url");
					if (url.length() <= 0) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					} else if (url.length() >= 64) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid length \"url\". Length should be larger than 0 and smaller than 64");
						return;
					}
					
					String dataStr = ByteUtil.asciiToHex(params.get("url"));
					data += "DF8214" + ByteUtil.toHex(dataStr.length() / 2)
							+ dataStr;
				}

				if (params.containsKey("portNumber")) {
					String portNumberStr = params.get("portNumber");
					// A non-numeric or missing value makes parseInt throw, which the catch reports
					// as an invalid portNumber.
					try {
						int portNumber = Integer.parseInt(portNumberStr);
						if (portNumber < 0) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
									"Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
							return;
						} else if (portNumber >= 65536) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
									"Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
							return;
						}

						// Port number is sent as four bytes, least significant first
						byte[] port = ByteBuffer.allocate(4)
								.putInt(portNumber).array();
						// ByteBuffer writes big-endian, so reading indexes 3 down to 0 reverses
						// it; port 8080 (0x1F90) becomes 90 1F 00 00, length 4.
						String dataStr = ByteUtil.toHex(port[3])
								+ ByteUtil.toHex(port[2])
								+ ByteUtil.toHex(port[1])
								+ ByteUtil.toHex(port[0]);
						data += "DF8212" + ByteUtil.toHex(dataStr.length() / 2)
								+ dataStr;

					} catch (Exception e) {
						callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID,
								"Invalid \"portNumber\"");
						return;
					}
				}
				
				// Reached with empty data only when none of the four keys was present.
				if (data.equalsIgnoreCase("")) {
					callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
					return;
				}

				// sendCommand starts yet another thread and repeats the connection checks before
				// wrapping this data.
				sendCommand(data);
			}
		}).start();
	}

	/**
	 * Records are keyed by integer and checked in ascending key order; in card-entry mode the
	 * whole table goes to the card-entry handler without validation.
	 */
	protected final void loadKeyConfig(final Hashtable<Integer, String[]> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(PaymentEventHandler.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!callback.isConnected()) {
					callback.onDeviceNotConnected();
					return;
				}

				// In audio mode, try to wake the device first if it is not ready yet
				if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
					if (!commLink.awake && (PaymentEventHandler.CardEntryMode == null)) {
						commLink.wakeUp();
						if (!commLink.awake
								&& (PaymentEventHandler.CardEntryMode == null)) {
							return;
						}
					}
				}

				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.handleKeyConfig(params);
					return;
				}
				
				if (params == null || params.size() == 0) {
					callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
					return;
				}

				List<String> firstFields = new ArrayList<String>();
				List<String> keyIds = new ArrayList<String>();
				List<String> tagNames = new ArrayList<String>();
				// Sorting the keys fixes the order in which records are validated and stored.
				Object[] key = params.keySet().toArray();
				Arrays.sort(key);

				int label = 0;
				while (true) {
					if (label < key.length) {
						String[] param = params.get(key[label]);
						// Each record needs at least three entries, and exactly three unless its
						// first entry is "15".
						if (param == null || param.length < 3) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
							return;
						}

						if (!param[0].equalsIgnoreCase("15")
								&& param.length != 3) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
							return;
						}
						
						for (int i = 0; i < param.length; i++) {
							if (param[i] == null || param[i].length() == 0) {
								callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
								return;
							}
						}
						
						// The first entry must be 2 characters, the second 14 characters and the
						// third a hex string.
						if (param[0].length() != 2) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
							return;
						}

						if (param[1].length() != 14) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
							return;
						}

						if (!ByteUtil.isHexString(param[2])) {
							callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
							return;
						}

						firstFields.add(param[0]);
						keyIds.add(param[1]);
						tagNames.add(param[2]);

						// For a "15" record, every entry after the third must be hex and is stored
						// in chunkHexes.
						if (param[0].equalsIgnoreCase("15")) {
							chunkHexes = new String[param.length - 3];
							for (int i = 0; i < chunkHexes.length; i++) {
								if (!ByteUtil.isHexString(param[3 + i])) {
									callback.onError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									chunkHexes[i] = (String) param[3 + i];
								}
							}
						}
					} else {
						break;
					}

					label++;
				}

				// Both counters restart at zero so that record sending begins with the first
				// stored record.
				count = 0;
				chunkIndex = 0;
				// Every key passed validation by now, so the list sizes equal the key count and
				// the arrays line up by sorted position.
				keys = new int[tagNames.size()];
				for (int i = 0; i < key.length; i++)
					keys[i] = (Integer) key[i];

				CommandSender.firstFields = new String[firstFields.size()];
				for (int i = 0; i < firstFields.size(); i++)
					CommandSender.firstFields[i] = (String) firstFields.get(i);
				CommandSender.keyIds = new String[keyIds.size()];
				for (int i = 0; i < keyIds.size(); i++)
					CommandSender.keyIds[i] = (String) keyIds.get(i);
				CommandSender.tagNames = new String[tagNames.size()];
				for (int i = 0; i < tagNames.size(); i++)
					CommandSender.tagNames[i] = (String) tagNames.get(i);

				// A fresh table is created for each load, so nothing from an earlier load is
				// carried into this one.
				commandNames = new Hashtable<Integer, String>();
				sendRecordCommand();
				// The flag is set only after sendRecordCommand returns.
				CommandSender.ackReceived = true;
			}
		}).start();
	}
}
