/*
 * Builds hex-encoded command payloads for a card-reader device and sends them over the shared
 * CommLink, or hands the request to PaymentEventHandler.cardModePrompt when one is set. Most
 * methods work on a new thread and run the same guards: the link must exist, the callback must be
 * ready, and on an audio link audio is prepared first. They then reset the command state, store
 * the new Command in currentCommand and send it. Failures are reported through the static
 * callback; only startTransaction also returns a status. All fields are static, so every instance
 * shares them, including deferredAmount, which carries an amount from startTransaction into a
 * later START_EMV payload on audio links.
 */
package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

import com.bbpos.bbdevice001.PaymentEventHandler.CardModePrompt;
import com.bbpos.bbdevice001.PaymentEventHandler.ConnectionState;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;
import com.bbpos.bbdevice001.PaymentEventHandler.StartMode;
import com.bbpos.bbdevice001.PaymentEventHandler.TransactionType;

final class CommandSender {

	/**
	 * Holds the array passed to sendBytes; it is assigned just before sendFileChunk(0) starts the
	 * transfer.
	 */
	private static byte[] fileData;

	protected static String cachedData = "";
	protected static String pendingData = "";
	private static String secondaryPendingData = "";
	private static String cachedName = "";
	// Amount data kept back until the EMV transaction is started
	private static String deferredAmount = "";

	/**
	 * Read only by startTransaction: while false on an audio link, amounts are parked in
	 * deferredAmount instead of being sent at once.
	 */
	private static boolean amountDeferred = false;

	/**
	 * Overwritten by every send path just before commLink.send, so it holds whichever command was
	 * built last, across all threads.
	 */
	static Command currentCommand;
	/**
	 * A null link is reported as COMM_LINK_UNINITIALIZED by every entry point before any input is
	 * examined.
	 */
	static CommLink commLink;
	static PaymentEventHandler callback;

	/**
	 * Runs on the caller's thread. When AudioManager is busy it reports DEVICE_BUSY and forwards
	 * nothing. Otherwise cmd goes to the card-mode prompt, if there is one, and then always to
	 * AudioManager as well.
	 */
	protected static void sendCommandString(String cmd) {
		if (AudioManager.busy) {
			callback.onError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
		if (PaymentEventHandler.cardModePrompt != null) {
			PaymentEventHandler.cardModePrompt.handleCommand(cmd);
		}
		AudioManager.handleCommand(cmd);
	}

	/**
	 * Wraps a hex string in a DF3B TLV and sends it as SEND_RAW_DATA. For "0102A0" the byte count
	 * is 6 / 2 = 3, so the payload is DF3B, the hex form of 3, then 0102A0.
	 */
	protected final void sendRawData(final String s) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				// A callback that is not ready gets onNotReady and nothing is sent; the same check
				// guards each sender below.
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}

				// On an audio link without a prompt, prepareAudio is tried once. If audio is still
				// not ready, the method returns without any callback.
				if (commLink.getState() == ConnectionState.AUDIO
						&& !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}

				// With a prompt active, the raw string goes to it unvalidated and nothing is sent
				// on the link.
				if (PaymentEventHandler.cardModePrompt != null) {
					PaymentEventHandler.cardModePrompt.handleHex(s);
					return;
				}

				String data = s;
				// Null becomes empty, and an empty string skips the hex check, so a DF3B TLV with
				// a zero length is sent.
				if (data == null) {
					data = "";
				}
				if (!data.equals("") && !ByteUtil.isHexString(data)) {
					callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				String command = "";
				command += "DF3B" + ByteUtil.toHex(data.length() / 2) + data;
				setCommandState(0);
				currentCommand = new Command(CommandCodes.SEND_RAW_DATA, (byte) 0,
						(byte) 0, ByteUtil.fromHex(command));
				commLink.send(currentCommand);
			}
		}).start();
	}

	/**
	 * Sends hex data as SEND_COMMAND_DATA. This path is refused with CMD_NOT_SUPPORT while a
	 * card-mode prompt is active.
	 */
	protected final void sendCommandData(final String s) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}

				if (commLink.getState() == ConnectionState.AUDIO
						&& !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardModePrompt != null) {
					callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = s;
				if (data == null) {
					data = "";
				}
				if (!data.equals("") && !ByteUtil.isHexString(data)) {
					callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				// There is no length field here: the data follows a fixed six-byte header
				// directly, so "AB" is sent as DD0400000000AB.
				String command = "DD0400000000" + data;
				setCommandState(0);
				currentCommand = new Command(CommandCodes.SEND_COMMAND_DATA, (byte) 0,
						(byte) 0, ByteUtil.fromHex(command));
				commLink.send(currentCommand);
			}
		}).start();
	}

	/**
	 * Sends a PIN as a DF28 TLV, or passes it to the active prompt without the digit check.
	 */
	protected final void sendPin(final String pinEntry) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}
				if (commLink.getState() == ConnectionState.AUDIO && !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardModePrompt != null) {
					PaymentEventHandler.cardModePrompt.handlePin(pinEntry);
					return;
				}

				// The PIN must be 4 to 12 decimal digits. Anything else reports INPUT_INVALID and
				// then calls cancelPinEntry, so the device leaves PIN entry.
				if (!Pattern.matches("\\d{4,12}", pinEntry)) {
					callback.onError(ErrorCode.INPUT_INVALID, "");
					CommandSender.this.cancelPinEntry();
					return;
				}

				// One byte per PIN digit
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Each digit becomes one byte holding its value. "1234" gives bytes 1, 2, 3, 4,
				// whose hex string has 8 characters, so the length field is the hex form of 8 / 2
				// = 4.
				for (int i = 0; i < pinEntry.length(); i++) {
					stream.write(Integer.parseInt(pinEntry.substring(i, i + 1)));
				}
				String pinHex = ByteUtil.toHex(stream.toByteArray());
				String command = "";
				command += "DF28" + ByteUtil.toHex(pinHex.length() / 2) + pinHex;
				setCommandState(0);
				currentCommand = new Command(CommandCodes.SEND_PIN, (byte) 0,
						(byte) 0, ByteUtil.fromHex(command));
				commLink.send(currentCommand);
			}
		}).start();
	}

	/**
	 * Refused with CMD_NOT_SUPPORT under a prompt. Otherwise it stores the array and starts the
	 * chunked transfer at chunk 0; the chunking itself is done by sendFileChunk.
	 */
	protected final void sendBytes(final byte[] bs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}
				if (commLink.getState() == ConnectionState.AUDIO && !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}
				if (PaymentEventHandler.cardModePrompt != null) {
					callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				fileData = bs;
				CommandSender.sendFileChunk(0);
			}
		}).start();
	}

	/**
	 * Sends the terminal time as a DF04 TLV. With a prompt active, the string is passed on without
	 * the length or digit checks.
	 */
	protected final void setTerminalTime(final String terminalTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}
				if (commLink.getState() == ConnectionState.AUDIO && !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardModePrompt != null) {
					PaymentEventHandler.cardModePrompt
							.handleTime(terminalTime);
					return;
				}

				// Exactly 12 characters are required, read as six two-digit decimal pairs that
				// give a six-byte value.
				if (terminalTime.length() != 12) {
					callback.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}

				byte[] timeBytes;
				try {
					timeBytes = new byte[terminalTime.length() / 2];
					// Each pair is parsed in base 10 and stored as that number, not as BCD: "12"
					// becomes the byte 12, which is 0C in hex. A pair that fails to parse throws,
					// and the catch reports INPUT_INVALID.
					for (int i = 0; i < terminalTime.length() - 1; i += 2) {
						timeBytes[i / 2] = (byte) Integer.parseInt(
								terminalTime.substring(i, i + 2), 10);
					}
				} catch (Exception e) {
					callback.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				String timeString = "";
				timeString = ByteUtil.toHex(timeBytes);
				String command = "";
				command += "DF04"
						+ ByteUtil.toHex(timeString.length() / 2)
						+ timeString;
				setCommandState(0);
				currentCommand = new Command(CommandCodes.SET_TERMINAL_TIME, (byte) 0,
						(byte) 0, ByteUtil.fromHex(command));
				commLink.send(currentCommand);
			}
		}).start();
	}

	/**
	 * Validates and encodes the amount on the caller's thread, returning false after reporting any
	 * error. A true result means the amount was queued, either in deferredAmount or on a sending
	 * thread, not that the device accepted it.
	 */
	protected final boolean startTransaction(
			Hashtable<String, Object> transactionData) {
		if (commLink == null) {
			callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		if (!callback.isReady()) {
			callback.onNotReady();
			return false;
		}
		String hexString = "";
		try {
			Object amountObject = transactionData.get("amount");
			Object cashbackAmountObject = transactionData.get("cashbackAmount");

			// At least one of amount or cashbackAmount must be present.
			if (amountObject == null && cashbackAmountObject == null) {
				callback.onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			Object currencyCodeObject = transactionData.get("currencyCode");
			Object transactionTypeObject = transactionData
					.get("transactionType");

			// One-element out parameter for amountTlv. A null TLV with this slot set to 1 is
			// reported as CASHBACK_NOT_SUPPORTED, and any other null as INPUT_INVALID.
			int[] isCashbackUnsupported = new int[1];

			String amountTlv = ByteUtil
					.amountTlv(amountObject, cashbackAmountObject,
							currencyCodeObject, transactionTypeObject,
							isCashbackUnsupported);

			if (amountTlv == null && isCashbackUnsupported[0] == 1) {
				callback.onError(ErrorCode.CASHBACK_NOT_SUPPORTED,
						"Cashback not supported");
				return false;
			} else if (amountTlv == null) {
				callback.onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}

			hexString += amountTlv;

			Object currencyCharactersObject = transactionData
					.get("currencyCharacters");
			// Optional currency characters are appended after the amount as a DF32 TLV; a value
			// that cannot be encoded aborts the call.
			if (currencyCharactersObject != null) {
				String currencyCharactersTlv = ByteUtil.tlvField(
						currencyCharactersObject, "DF32");
				if (currencyCharactersTlv == null) {
					callback.onError(ErrorCode.INPUT_INVALID, "");
					return false;
				}
				hexString += currencyCharactersTlv;
			}

		} catch (Exception e) {
			callback.onError(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		final String s = hexString;
		// On an audio link with amountDeferred false, the encoded amount is only stored;
		// startEmvTransaction appends it to START_EMV later. Otherwise it is sent now as
		// SET_AMOUNT on a new thread.
		if (amountDeferred == false
				&& commLink.getState() == ConnectionState.AUDIO) {
			deferredAmount = s;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (commLink == null)
						callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					if (!callback.isReady())
						callback.onNotReady();

					setCommandState(0);
					currentCommand = new Command(CommandCodes.SET_AMOUNT, (byte) 0,
							(byte) 0, ByteUtil.fromHex(s));
					setBypassFlag(false);
					commLink.send(currentCommand);
				}
			}).start();
		}

		return true;
	}

	/**
	 * Checks run on the caller's thread. Unlike the other methods, the audio-state check comes
	 * before the ready check, and any other link state reports INVALID_FUNCTION_IN_CURRENT_MODE.
	 */
	protected final void startAudioTask() {
		if (commLink == null) {
			callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (commLink.getState() != ConnectionState.AUDIO) {
			callback.onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		if (!callback.isReady()) {
			callback.onNotReady();
			return;
		}

		// An active prompt is cancelled instead of starting the audio task. Only without a prompt
		// does a busy AudioManager report DEVICE_BUSY; otherwise runTask runs on its own thread.
		if (PaymentEventHandler.cardModePrompt != null) {
			PaymentEventHandler.cardModePrompt.cancel();
		} else {
			if (AudioManager.busy) {
				callback.onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					AudioManager.runTask();
				}
			}).start();
		}
	}

	/**
	 * Has two paths. With a prompt, it converts the caller's values to the bb03z DeviceController
	 * types and calls handleParams. Without one, it builds a START_EMV TLV payload from the table.
	 */
	protected final void startEmvTransaction(
			final Hashtable<String, Object> transactionData) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isReady()) {
					callback.onNotReady();
					return;
				}
				if (commLink.getState() == ConnectionState.AUDIO && !commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady && PaymentEventHandler.cardModePrompt == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardModePrompt != null) {

					try {
						StartMode t;
						// Any option not listed leaves startMode null. Hashtable.put rejects a
						// null value with NullPointerException, which the catch below reports as
						// INPUT_INVALID; the transaction type mapping behaves the same way.
						if ((t = ((StartMode) transactionData.get("emvOption"))) != null) {
							com.bbpos.bb03z.DeviceController.StartMode startMode = null;
							switch (t) {
							case START:
								startMode = com.bbpos.bb03z.DeviceController.StartMode.START;
								break;
							case START_WITH_FORCE_ONLINE:
								startMode = com.bbpos.bb03z.DeviceController.StartMode.START_WITH_FORCE_ONLINE;
								break;
							default:
								break;
							}
							// The caller's table is changed in place, so after this call its
							// emvOption, checkCardMode and transactionType entries hold bb03z
							// types.
							transactionData.put("emvOption", startMode);
						}
						CardModePrompt mode = (CardModePrompt) transactionData
								.get("checkCardMode");
						if (mode != null) {
							transactionData.put("checkCardMode",
									TypeConverter.toCheckCardMode(mode));
						}
						TransactionType p = (TransactionType) transactionData
								.get("transactionType");
						if (p != null) {
							com.bbpos.bb03z.DeviceController.TransactionType type = null;
							switch (p) {
							case GOODS:
								type = com.bbpos.bb03z.DeviceController.TransactionType.GOODS;
								break;
							case SERVICES:
								type = com.bbpos.bb03z.DeviceController.TransactionType.SERVICES;
								break;
							case CASHBACK:
								type = com.bbpos.bb03z.DeviceController.TransactionType.CASHBACK;
								break;
							case INQUIRY:
								type = com.bbpos.bb03z.DeviceController.TransactionType.INQUIRY;
								break;
							case TRANSFER:
								type = com.bbpos.bb03z.DeviceController.TransactionType.TRANSFER;
								break;
							case PAYMENT:
								type = com.bbpos.bb03z.DeviceController.TransactionType.PAYMENT;
								break;
							case REFUND:
								type = com.bbpos.bb03z.DeviceController.TransactionType.REFUND;
								break;
							default:
								break;
							}
							transactionData.put("transactionType", type);
						}
						PaymentEventHandler.cardModePrompt
								.handleParams(transactionData);
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}

					return;
				}
				// The payload starts with a DF39 TLV for the current connection state, taken from
				// CommLink.stateTags.
				String hexString = "";
				String stateString = ByteUtil.tlvField(
						CommLink.stateTags.get(commLink.getState()), "DF39");
				hexString += stateString;

				// Each optional key appends one TLV, and the order of these blocks fixes the order
				// of tags in the payload. A value that tlvField cannot encode returns
				// INPUT_INVALID, and nothing is sent.
				try {
					Object emvOptionObject = transactionData.get("emvOption");
					if (emvOptionObject != null) {
						String emvOptionTlv = ByteUtil.tlvField(
								emvOptionObject, "DF20");
						if (emvOptionTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += emvOptionTlv;
					}

					Object orderIDObject = transactionData.get("orderID");
					if (orderIDObject != null) {
						String orderIDTlv = ByteUtil.tlvField(orderIDObject,
								"DF21");
						if (orderIDTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += orderIDTlv;
					}

					Object randomNumberObject = transactionData
							.get("randomNumber");
					if (randomNumberObject != null) {
						String randomNumberTlv = ByteUtil.tlvField(
								randomNumberObject, "CA");
						if (randomNumberTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += randomNumberTlv;
					}

					Object epbRandomNumberObject = transactionData
							.get("epbRandomNumber");
					if (epbRandomNumberObject != null) {
						String epbRandomNumberTlv = ByteUtil.tlvField(
								epbRandomNumberObject, "DF8321");
						if (epbRandomNumberTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += epbRandomNumberTlv;
					}

					Object checkCardModeObject = transactionData
							.get("checkCardMode");
					if (checkCardModeObject != null) {
						String checkCardModeTlv = ByteUtil.tlvField(
								checkCardModeObject, "DF0E");
						if (checkCardModeTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += checkCardModeTlv;
					}

					Object checkCardTimeoutObject = transactionData
							.get("checkCardTimeout");
					if (checkCardTimeoutObject != null) {
						String checkCardTimeoutTlv = ByteUtil.tlvField(
								checkCardTimeoutObject, "DF60");
						if (checkCardTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += checkCardTimeoutTlv;
					}

					Object pinEntryTimeoutObject = transactionData
							.get("pinEntryTimeout");
					if (pinEntryTimeoutObject != null) {
						String pinEntryTimeoutTlv = ByteUtil.tlvField(
								pinEntryTimeoutObject, "DF61");
						if (pinEntryTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += pinEntryTimeoutTlv;
					}

					Object selectApplicationTimeoutObject = transactionData
							.get("selectApplicationTimeout");
					if (selectApplicationTimeoutObject != null) {
						String selectApplicationTimeoutTlv = ByteUtil.tlvField(
								selectApplicationTimeoutObject, "DF64");
						if (selectApplicationTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += selectApplicationTimeoutTlv;
					}

					Object setAmountTimeoutObject = transactionData
							.get("setAmountTimeout");
					if (setAmountTimeoutObject != null) {
						String setAmountTimeoutTlv = ByteUtil.tlvField(
								setAmountTimeoutObject, "DF65");
						if (setAmountTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += setAmountTimeoutTlv;
					}

					Object onlineProcessTimeoutObject = transactionData
							.get("onlineProcessTimeout");
					if (onlineProcessTimeoutObject != null) {
						String onlineProcessTimeoutTlv = ByteUtil.tlvField(
								onlineProcessTimeoutObject, "DF67");
						if (onlineProcessTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += onlineProcessTimeoutTlv;
					}

					Object finalConfirmTimeoutObject = transactionData
							.get("finalConfirmTimeout");
					if (finalConfirmTimeoutObject != null) {
						String finalConfirmTimeoutTlv = ByteUtil.tlvField(
								finalConfirmTimeoutObject, "DF68");
						if (finalConfirmTimeoutTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += finalConfirmTimeoutTlv;
					}

					Object amountObject = transactionData.get("amount");
					Object cashbackAmountObject = transactionData
							.get("cashbackAmount");

					// An amount passed here takes priority and discards any deferred amount.
					// Otherwise an amount parked by startTransaction is appended and cleared, so
					// it is used at most once.
					if (amountObject != null || cashbackAmountObject != null) {

						Object currencyCodeObject = transactionData
								.get("currencyCode");
						Object transactionTypeObject = transactionData
								.get("transactionType");

						int[] isCashbackUnsupported = new int[1];

						String amountTlv = ByteUtil.amountTlv(amountObject,
								cashbackAmountObject, currencyCodeObject,
								transactionTypeObject, isCashbackUnsupported);

						if (amountTlv == null && isCashbackUnsupported[0] == 1) {
							callback.onError(
									ErrorCode.CASHBACK_NOT_SUPPORTED,
									"Cashback not supported");
							return;
						} else if (amountTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}

						hexString += amountTlv;
						deferredAmount = "";
					} else if (deferredAmount != null
							&& !deferredAmount.equals("")) {
						hexString += deferredAmount;
						deferredAmount = "";
					}

					Object terminalTimeObject = transactionData
							.get("terminalTime");
					if (terminalTimeObject != null) {
						String terminalTimeTlv = ByteUtil.tlvField(
								terminalTimeObject, "DF04");
						if (terminalTimeTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += terminalTimeTlv;
					}

					Object currencyCharactersObject = transactionData
							.get("currencyCharacters");
					if (currencyCharactersObject != null) {
						String currencyCharactersTlv = ByteUtil.tlvField(
								currencyCharactersObject, "DF32");
						if (currencyCharactersTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += currencyCharactersTlv;
					}

					Object enableDisplayTextObject = transactionData
							.get("enableDisplayText");
					if (enableDisplayTextObject != null) {
						String enableDisplayTextTlv = ByteUtil.tlvField(
								enableDisplayTextObject, "DF22");
						if (enableDisplayTextTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += enableDisplayTextTlv;
					}

					Object encOnlineMessageTagsObject = transactionData
							.get("encOnlineMessageTags");
					if (encOnlineMessageTagsObject != null) {
						String encOnlineMessageTagsTlv = ByteUtil.tlvField(
								encOnlineMessageTagsObject, "DFDF02");
						if (encOnlineMessageTagsTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encOnlineMessageTagsTlv;
					}

					Object encBatchDataTagsObject = transactionData
							.get("encBatchDataTags");
					if (encBatchDataTagsObject != null) {
						String encBatchDataTagsTlv = ByteUtil.tlvField(
								encBatchDataTagsObject, "DFDF45");
						if (encBatchDataTagsTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encBatchDataTagsTlv;
					}

					Object encReversalDataTagsObject = transactionData
							.get("encReversalDataTags");
					if (encReversalDataTagsObject != null) {
						String encReversalDataTagsTlv = ByteUtil.tlvField(
								encReversalDataTagsObject, "DFDF46");
						if (encReversalDataTagsTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encReversalDataTagsTlv;
					}

					Object encPinKeyObject = transactionData.get("encPinKey");
					if (encPinKeyObject != null) {
						String encPinKeyTlv = ByteUtil.tlvField(encPinKeyObject,
								"DF8254");
						if (encPinKeyTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encPinKeyTlv;
					}

					Object encDataKeyObject = transactionData.get("encDataKey");
					if (encDataKeyObject != null) {
						String encDataKeyTlv = ByteUtil.tlvField(
								encDataKeyObject, "DF8255");
						if (encDataKeyTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encDataKeyTlv;
					}

					Object encMacKeyObject = transactionData.get("encMacKey");
					if (encMacKeyObject != null) {
						String encMacKeyTlv = ByteUtil.tlvField(
								encMacKeyObject, "DF8256");
						if (encMacKeyTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += encMacKeyTlv;
					}

					// The value stored under the key "data" is encoded with tag DF8314.
					Object introducedRandomNumberObject = transactionData
							.get("data");
					if (introducedRandomNumberObject != null) {
						String introducedRandomNumberTlv = ByteUtil.tlvField(
								introducedRandomNumberObject, "DF8314");
						if (introducedRandomNumberTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += introducedRandomNumberTlv;
					}

					Object agnosTransactionParameterObject = transactionData
							.get("agnosInitTransactionParameter");
					if (agnosTransactionParameterObject != null) {
						String agnosTransactionParameterTlv = ByteUtil.tlvField(
								agnosTransactionParameterObject, "DF825B");
						if (agnosTransactionParameterTlv == null) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						hexString += agnosTransactionParameterTlv;
					}

				} catch (Exception e) {
					callback.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}

				// Only this path clears the link state before resetting the command state and
				// sending.
				commLink.clearState();
				setCommandState(0);
				currentCommand = new Command(CommandCodes.START_EMV, (byte) 0,
						(byte) 0, ByteUtil.fromHex(hexString));
				commLink.send(currentCommand);
			}
		}).start();

	}
}
