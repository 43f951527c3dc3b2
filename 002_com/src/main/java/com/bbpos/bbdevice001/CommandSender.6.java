/*
 * Builds device commands from caller input and sends them over the shared CommLink, or passes the
 * request to DeviceController.delegate when one is set. Most entry points run on a new thread and
 * pass the same checks in order: report COMM_LINK_UNINITIALIZED when there is no link, call
 * notifyNotReady when the controller is not ready, and on an audio channel without a delegate
 * initialize the link on demand. Payloads are built as hex strings of tag, byte length and value.
 * They are turned into bytes inside a Command, stored in the static pendingCommand and then sent.
 * setAmount and startTransaction share lastErrorText, so an amount set on the audio channel can
 * travel inside the next transaction start.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkCallback;
import com.bbpos.bbdevice001.DeviceController.ChannelType;
import com.bbpos.bbdevice001.DeviceController.ErrorCode2;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Controller, link and command state live in static fields, so every instance and every background
 * thread started here shares them.
 */
final class CommandSender {
	/**
	 * Every path reports errors through controller, so it must be non-null before any method here
	 * runs; commLink, by contrast, is checked for null first.
	 */
	static DeviceController controller;
	static CommLink commLink;
	protected static String currentStatus = "";
	protected static String pendingData = "";
	private static String dataBuffer = "";
	/**
	 * The command most recently built; each sending path replaces it just before calling
	 * commLink.send.
	 */
	static Command pendingCommand;
	private static boolean amountSent = false;
	/**
	 * Holds the encoded amount, plus any currency characters, that setAmount keeps back on the
	 * audio channel; startTransaction appends it once and then empties it.
	 */
	private static String lastErrorText = "";
	/**
	 * While false on the audio channel, setAmount keeps the amount in lastErrorText instead of
	 * sending it; the sending branch sets it back to false before each send.
	 */
	private static boolean amountDeferred = false;
	private static String[] errorNames;
	/**
	 * The image passed to sendBytes, stored before sendFirmwareBlock(0) is called.
	 */
	private static byte[] firmwareImage;
	protected List<PendingRequest> pendingCommands = null;

	/**
	 * With a delegate, the raw hex is forwarded unchanged; otherwise it is wrapped under tag DF3B
	 * and sent as SEND_HEX_DATA.
	 */
	protected final void sendHex(final String hex) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					// An uninitialized audio link gets one initialize attempt; if it still is not
					// initialized, the thread ends without reporting any error.
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					if (DeviceController.delegate != null) {
						DeviceController.delegate.sendHex(hex);
						return;
					}

					// A null input is treated as empty, and an empty string skips the isHex check,
					// so it is sent as a tag with a zero length.
					String input = (hex == null) ? "" : hex;
					if (!input.equals("") && !HexUtil.isHex(input)) {
						controller.reportError(ErrorCode2.INPUT_INVALID,
								"Invalid HEX string");
						return;
					}
					String encoded = "";
					// The length field counts bytes, two hex characters each: for input "0A1B" the
					// value is "DF3B" + intToHex(2) + "0A1B".
					encoded = encoded + "DF3B"
							+ HexUtil.intToHex(input.length() / 2) + input;
					setCommandState(0x0);
					pendingCommand = new Command(CommandCodes.SEND_HEX_DATA,
							(byte) 0x0, (byte) 0x0, HexUtil.hexToBytes(encoded));
					commLink.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Sends caller hex behind a fixed prefix as RAW_COMMAND. This path has no delegate form.
	 */
	protected final void sendCommandHex(final String hex) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					// With a delegate set, the call is refused with CMD_NOT_SUPPORT instead of
					// being forwarded.
					if (DeviceController.delegate != null) {
						controller.reportError(ErrorCode2.CMD_NOT_SUPPORT, "");
						return;
					}

					String input = (hex == null) ? "" : hex;
					if (!input.equals("") && !HexUtil.isHex(input)) {
						controller.reportError(ErrorCode2.INPUT_INVALID,
								"Invalid HEX string");
						return;
					}
					// No length field is added here; an empty input sends the prefix alone.
					String encoded = "DD0400000000" + input;
					setCommandState(0x0);
					pendingCommand = new Command(CommandCodes.RAW_COMMAND,
							(byte) 0x0, (byte) 0x0, HexUtil.hexToBytes(encoded));
					commLink.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Checks the PIN digits, packs one byte per digit under tag DF28 and sends the result as
	 * PIN_DIGITS.
	 */
	protected final void sendPinDigits(final String digits) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					if (DeviceController.delegate != null) {
						DeviceController.delegate.sendPinDigits(digits);
						return;
					}

					// Pattern.matches needs the whole string to be 4 to 12 decimal digits; on
					// failure the error is reported and sendTerminalQuery is still called.
					if (digits == null
							|| !Pattern.matches("\\d{4,12}", digits)) {
						controller.reportError(ErrorCode2.INPUT_INVALID, "");
						sendTerminalQuery();
					} else {
						// one byte per decimal digit
						ByteArrayOutputStream blob = new ByteArrayOutputStream();
						int i = 0;
						// Each character is parsed as a decimal digit and written as one byte, so
						// "1234" becomes the bytes 1, 2, 3, 4 and the length field is 4.
						for (i = 0; i < digits.length(); i++) {
							blob.write(Integer.parseInt(digits.substring(i, i
									+ 1)));
						}
						String encoded = "";
						String packed = HexUtil.bytesToHex(blob.toByteArray());
						encoded = encoded + "DF28"
								+ HexUtil.intToHex(packed.length() / 2) + packed;
						setCommandState(0x0);
						pendingCommand = new Command(
								CommandCodes.PIN_DIGITS, (byte) 0x0, (byte) 0x0,
								HexUtil.hexToBytes(encoded));
						commLink.send(pendingCommand);
					}
				}
			}
		}).start();
	}

	/**
	 * Stores the image and calls sendFirmwareBlock with block index 0 on a background thread; with
	 * a delegate it reports CMD_NOT_SUPPORT.
	 */
	protected final void sendBytes(final byte[] newData) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					if (DeviceController.delegate != null) {
						controller.reportError(ErrorCode2.CMD_NOT_SUPPORT, "");
						return;
					}

					// The image goes into a static field, so a later call replaces it.
					firmwareImage = newData;
					sendFirmwareBlock(0);
				}
			}
		}).start();
	}

	/**
	 * Takes a 12-character time of decimal digit pairs, packs each pair into one byte under tag
	 * DF04 and sends it as SET_TERMINAL_TIME.
	 */
	protected final void setTerminalTime(final String terminalTime) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					if (DeviceController.delegate != null) {
						DeviceController.delegate.setTerminalTime(terminalTime);
						return;
					}

					// Only exactly 12 characters are accepted, giving six pairs and therefore six
					// bytes.
					if (terminalTime.length() != 12) {
						controller.reportError(ErrorCode2.INPUT_INVALID, "");
						return;
					}
					byte[] temp;
					try {
						temp = new byte[terminalTime.length() / 2];
						// Each pair is parsed in base 10, not hex: "010203040506" gives bytes 1 to
						// 6, and "99" gives 99. A pair that is not a number throws, and the catch
						// reports INPUT_INVALID.
						for (int i = 0; i < terminalTime.length() - 1; i += 2) {
							temp[i / 2] = (byte) Integer.parseInt(terminalTime
									.substring(i, i + 2));
						}
					} catch (Exception e) {
						controller.reportError(ErrorCode2.INPUT_INVALID, "");
						return;
					}
					String hexed = "";
					String blob = HexUtil.bytesToHex(temp);
					hexed = hexed + "DF04"
							+ HexUtil.intToHex(blob.length() / 2) + blob;
					setCommandState(0x0);
					pendingCommand = new Command(
							CommandCodes.SET_TERMINAL_TIME, (byte) 0x0, (byte) 0x0,
							HexUtil.hexToBytes(hexed));
					commLink.send(pendingCommand);
				}
			}
		}).start();
	}

	/**
	 * Checks and encodes the amount on the caller's thread and returns false on any error it
	 * reports. It returns true once the amount is accepted, whether it was held back or handed to
	 * a sending thread.
	 */
	protected final boolean setAmount(Hashtable<String, Object> data) {
		String input = "";
		if (commLink == null) {
			controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		if (!controller.isReady()) {
			controller.notifyNotReady();
			return false;
		}
		try {
			Object amountObj = data.get("amount");
			Object cashbackObj = data.get("cashbackAmount");
			// At least one of amount and cashbackAmount must be present; when both are missing,
			// INPUT_INVALID is reported.
			if (amountObj != null || cashbackObj != null) {
				Object currencyObj = data.get("currencyCode");
				Object txnTypeObj = data.get("transactionType");
				int[] extra = new int[1];
				String amountPart = HexUtil
						.encodeAmount(amountObj, cashbackObj, currencyObj,
								txnTypeObj, extra);
				if (amountPart == null) {
					// encodeAmount reports through extra[0]: a null result with extra[0] == 1
					// means cashback is refused, and any other null result means invalid input.
					if (extra[0] == 1) {
						controller.reportError(
								ErrorCode2.CASHBACK_NOT_SUPPORTED,
								"Cashback not supported");
						return false;
					} else {
						controller.reportError(ErrorCode2.INPUT_INVALID, "");
						return false;
					}
				} else {
					input = input + amountPart;
					Object charsObj = data
							.get("currencyCharacters");
					if (charsObj != null) {
						// currencyCharacters are optional but, when given, must encode under DF32
						// or the whole call fails.
						String charsPart = HexUtil.encodeTlv(charsObj, "DF32");
						if (charsPart == null) {
							controller.reportError(ErrorCode2.INPUT_INVALID, "");
							return false;
						}
						input = input + charsPart;
					}
				}
			} else {
				controller.reportError(ErrorCode2.INPUT_INVALID, "");
				return false;
			}
		} catch (Exception e) {
			controller.reportError(ErrorCode2.INPUT_INVALID, "");
			return false;
		}
		// On the audio channel the encoded amount is only stored, and startTransaction adds it to
		// its payload; on other channels, or when amountDeferred is true, it is sent at once as
		// SET_AMOUNT.
		if (!amountDeferred
				&& commLink.getChannelType() == ChannelType.AUDIO) {
			// kept and sent along with the next transaction start
			lastErrorText = input;
		} else {
			final String finalArg = input;
			new Thread(new Runnable() {
				@Override
				public final void run() {
					if (commLink == null) {
						controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
					}
					if (!controller.isReady()) {
						controller.notifyNotReady();
					}
					setCommandState(0x0);
					pendingCommand = new Command(
							CommandCodes.SET_AMOUNT, (byte) 0x0,
							(byte) 0x0, HexUtil.hexToBytes(finalArg));
					// amountDeferred is cleared before sending, so it lets only this amount go out
					// at once.
					amountDeferred = false;
					commLink.send(pendingCommand);
				}
			}).start();
		}
		return true;
	}

	/**
	 * When DeviceSession.busy is set, reports DEVICE_BUSY and shows nothing.
	 */
	protected static void displayText(String message) {
		if (DeviceSession.busy) {
			controller.reportError(ErrorCode2.DEVICE_BUSY, "");
			return;
		} else {
			if (DeviceController.delegate != null) {
				DeviceController.delegate.displayText(message);
			}
			// DeviceSession.showText runs even after a delegate has been given the same message.
			DeviceSession.showText(message);
		}
	}

	/**
	 * Works only on the audio channel. The checks run in order: no link, then wrong channel, then
	 * not ready.
	 */
	protected final void stopAudio() {
		if (commLink == null) {
			controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (commLink.getChannelType() != ChannelType.AUDIO) {
			controller.reportError(
					ErrorCode2.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		if (!controller.isReady()) {
			controller.notifyNotReady();
			return;
		}
		// A delegate takes the request directly; otherwise a busy session reports DEVICE_BUSY, and
		// an idle one is stopped on a background thread.
		if (DeviceController.delegate != null) {
			DeviceController.delegate.stopAudio();
		} else if (DeviceSession.busy) {
			controller.reportError(ErrorCode2.DEVICE_BUSY, "");
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					DeviceSession.stop();
				}
			}).start();
		}
	}

	/**
	 * Builds the START_EMV payload from optional entries of the caller's table, or converts the
	 * entries and passes the table to the delegate.
	 */
	protected final void startTransaction(
			final Hashtable<String, Object> data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					controller.reportError(ErrorCode2.COMM_LINK_UNINITIALIZED, "");
				} else if (!controller.isReady()) {
					controller.notifyNotReady();
				} else {
					if (commLink.getChannelType() == ChannelType.AUDIO
							&& !commLink.initialized && DeviceController.delegate == null) {
						commLink.initialize();
						if (!commLink.initialized
								&& DeviceController.delegate == null) {
							return;
						}
					}

					// The delegate path rewrites emvOption, checkCardMode and transactionType
					// inside the caller's table, so the caller sees the converted values
					// afterwards.
					if (DeviceController.delegate != null) {
						try {
							// the delegate takes its own enum types
							DeviceController.EmvOption emvOpt = (DeviceController.EmvOption) data
									.get("emvOption");
							if (emvOpt != null) {
								CapkCallback.EmvOption converted = null;
								switch (ValueConverter.startModeOrdinals()[emvOpt
										.ordinal()]) {
								case 1:
									converted = CapkCallback.EmvOption.START;
									break;
								case 2:
									converted = CapkCallback.EmvOption.START_WITH_FORCE_ONLINE;
									break;
								}
								// An ordinal with no case leaves converted null, and Hashtable.put
								// throws on a null value; a failed cast throws as well. The catch
								// reports both as INPUT_INVALID and nothing is forwarded.
								data.put("emvOption", converted);
							}

							Object chkCard = data.get("checkCardMode");
							if (chkCard != null) {
								Object converted = ValueConverter
										.toEntryMode((DeviceController.CheckCardMode) chkCard);
								data.put("checkCardMode", converted);
							}

							DeviceController.TransactionType txnType = (DeviceController.TransactionType) data
									.get("transactionType");
							if (txnType != null) {
								CapkCallback.TransactionType converted = null;
								switch (ValueConverter.transactionTypeOrdinals()[txnType
										.ordinal()]) {
								case 1:
									converted = CapkCallback.TransactionType.GOODS;
									break;
								case 2:
									converted = CapkCallback.TransactionType.SERVICES;
									break;
								case 3:
									converted = CapkCallback.TransactionType.CASHBACK;
									break;
								case 4:
									converted = CapkCallback.TransactionType.INQUIRY;
									break;
								case 5:
									converted = CapkCallback.TransactionType.TRANSFER;
									break;
								case 6:
									converted = CapkCallback.TransactionType.PAYMENT;
									break;
								case 7:
									converted = CapkCallback.TransactionType.REFUND;
									break;
								}
								data.put("transactionType", converted);
							}

							DeviceController.delegate.startTransaction(data);
						} catch (Exception e) {
							controller.reportError(ErrorCode2.INPUT_INVALID, "");
						}
						return;
					}

					// The channel code under DF39 always comes first; after it, each present entry
					// is appended in the fixed order below.
					String startCmd = "";
					String subCmd = null;
					subCmd = HexUtil.encodeTlv(
							CommLink.channelCodes.get(commLink.getChannelType()),
							"DF39");
					startCmd = startCmd + subCmd;
					try {
						Object opt = data.get("emvOption");
						if (opt != null) {
							subCmd = HexUtil.encodeTlv(opt, "DF20");
							// Any entry that cannot be encoded ends the call with INPUT_INVALID
							// before anything is sent; entries that are missing are simply left
							// out.
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object orderId = data.get("orderID");
						if (orderId != null) {
							subCmd = HexUtil.encodeTlv(orderId, "DF21");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object rand = data.get("randomNumber");
						if (rand != null) {
							subCmd = HexUtil.encodeTlv(rand, "CA");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object epbRand = data.get("epbRandomNumber");
						if (epbRand != null) {
							subCmd = HexUtil.encodeTlv(epbRand, "DF8321");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object chkMode = data.get("checkCardMode");
						if (chkMode != null) {
							subCmd = HexUtil.encodeTlv(chkMode, "DF0E");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object chkTimeout = data.get("checkCardTimeout");
						if (chkTimeout != null) {
							subCmd = HexUtil.encodeTlv(chkTimeout, "DF60");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object pinTimeout = data.get("pinEntryTimeout");
						if (pinTimeout != null) {
							subCmd = HexUtil.encodeTlv(pinTimeout, "DF61");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object selectTimeout = data
								.get("selectApplicationTimeout");
						if (selectTimeout != null) {
							subCmd = HexUtil.encodeTlv(selectTimeout, "DF64");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object setAmtTimeout = data.get("setAmountTimeout");
						if (setAmtTimeout != null) {
							subCmd = HexUtil.encodeTlv(setAmtTimeout, "DF65");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object onlineTimeout = data
								.get("onlineProcessTimeout");
						if (onlineTimeout != null) {
							subCmd = HexUtil.encodeTlv(onlineTimeout, "DF67");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object finalTimeout = data
								.get("finalConfirmTimeout");
						if (finalTimeout != null) {
							subCmd = HexUtil.encodeTlv(finalTimeout, "DF68");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object amount = data.get("amount");
						Object cashback = data
								.get("cashbackAmount");
						// An amount given in the table wins: it is encoded here and any amount
						// held by setAmount is discarded.
						if (amount != null || cashback != null) {
							Object currencyCode = data
									.get("currencyCode");
							Object txnType = data.get("transactionType");
							int[] supportCheck = new int[1];
							subCmd = HexUtil.encodeAmount(amount, cashback,
									currencyCode, txnType,
									supportCheck);
							if (subCmd == null) {
								if (supportCheck[0] == 1) {
									controller.reportError(
											ErrorCode2.CASHBACK_NOT_SUPPORTED,
											"Cashback not supported");
									return;
								} else {
									controller.reportError(ErrorCode2.INPUT_INVALID, "");
									return;
								}
							} else {
								startCmd = startCmd + subCmd;
								lastErrorText = "";
							}
						} else if (lastErrorText != null
								&& !lastErrorText.equals("")) {
							// amount held back by setAmount on the audio channel
							startCmd = startCmd + lastErrorText;
							// Emptied so a held amount goes into only one transaction start.
							lastErrorText = "";
						}

						Object termTime = data.get("terminalTime");
						if (termTime != null) {
							subCmd = HexUtil.encodeTlv(termTime, "DF04");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object currChars = data
								.get("currencyCharacters");
						if (currChars != null) {
							subCmd = HexUtil.encodeTlv(currChars, "DF32");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object dispText = data.get("enableDisplayText");
						if (dispText != null) {
							subCmd = HexUtil
									.encodeTlv(dispText, "DF22");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object onlineTags = data
								.get("encOnlineMessageTags");
						if (onlineTags != null) {
							subCmd = HexUtil.encodeTlv(onlineTags,
									"DFDF02");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object batchTags = data
								.get("encBatchDataTags");
						if (batchTags != null) {
							subCmd = HexUtil.encodeTlv(batchTags, "DFDF45");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object revTags = data
								.get("encReversalDataTags");
						if (revTags != null) {
							subCmd = HexUtil.encodeTlv(revTags, "DFDF46");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object pinKey = data.get("encPinKey");
						if (pinKey != null) {
							subCmd = HexUtil.encodeTlv(pinKey, "DF8254");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object dataKey = data.get("encDataKey");
						if (dataKey != null) {
							subCmd = HexUtil.encodeTlv(dataKey, "DF8255");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object macKey = data.get("encMacKey");
						if (macKey != null) {
							subCmd = HexUtil.encodeTlv(macKey, "DF8256");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object agnosData = data.get("data");
						if (agnosData != null) {
							subCmd = HexUtil.encodeTlv(agnosData, "DF8314");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object agnosParam = data
								.get("agnosInitTransactionParameter");
						if (agnosParam != null) {
							subCmd = HexUtil.encodeTlv(agnosParam,
									"DF825B");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}

						Object quickChip = data.get("disableQuickChip");
						if (quickChip != null) {
							subCmd = HexUtil.encodeTlv(quickChip, "DF8356");
							if (subCmd == null) {
								controller.reportError(ErrorCode2.INPUT_INVALID, "");
								return;
							} else {
								startCmd = startCmd + subCmd;
							}
						}
					} catch (Exception e) {
						// Exceptions from lookups or encoding are reported as INPUT_INVALID, and
						// no command is sent.
						controller.reportError(ErrorCode2.INPUT_INVALID, "");
						return;
					}

					// amountSent is cleared, CommLink.reset is called and the command state is set
					// before the new START_EMV command is sent.
					amountSent = false;
					CommLink.reset();
					setCommandState(0x0);
					pendingCommand = new Command(
							CommandCodes.START_EMV, (byte) 0x0, (byte) 0x0,
							HexUtil.hexToBytes(startCmd));
					commLink.send(pendingCommand);
				}
			}
		}).start();
	}
}
