package com.bbpos.bbdevice;

import com.bbpos.codec.EmvDefinitions;
import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice001.CalibrationListener;
import java.util.Hashtable;

/**
 * The core class of BBdevice SDK that handles all the APIs.
 */
public class BBDeviceController {

	/**
	 * Options for starting an EMV transaction.
	 */
	public enum EmvOption {START, START_WITH_FORCE_ONLINE}

	/**
	 * Ways in which a card may be presented.
	 */
	public enum CheckCardMode {SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY}

	/**
	 * Kinds of transaction.
	 */
	public enum TransactionType {GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL}

	/**
	 * Characters that can be shown for a currency.
	 */
	public enum CurrencyCharacter {A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL}

	/**
	 * Static, like the fields below, so every controller instance shares this prefix and the
	 * connection state. The prefix is the first payload byte of commands 0x70, 0x72, 0x74 and
	 * 0x86.
	 */
	protected static byte commandPrefix = (byte)0x00;
	private static ResponseHandler audioWorker = null;
	private static AudioLinkMonitor audioDriver = null;
	protected static CalibrationListener bleDriver = null;
	protected static EmvSwipeController2 audioChannel = null;
	protected static byte[] pendingData = null;
	protected static boolean bbdevice001Active = false;


	protected enum ConnectionModeInternal {NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB}

	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	/**
	 * Starts at -1, so on the command path selectApplication rejects every index until this count
	 * is set.
	 */
	private static int applicationCount = -1;
	private boolean sessionActive = false;

	/**
	 * Cancels the check card process.
	 */
	public void cancelCheckCard() {
		Logger.debug("[BBDeviceController] [cancelCheckCard]");

		// Dispatch order is the audio channel first, then bbdevice001, then raw commands through
		// sendCommand. Every public method below follows the same order.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelCheckCard();
		} else if (bbdevice001Active) {
			bleDriver.cancelCheckCard();
		} else {
			// On the command path nothing is sent when connectionMode is AUDIO and no audio device
			// is detected.
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// audioWorker is reset before each command in this class, except in
				// selectApplication and cancelSelectApplication.
				audioWorker.reset();
				// This is the only command here sent with no payload. A false return from
				// sendCommand is reported as DEVICE_BUSY, as in every method below.
				if (sendCommand(new CommandResponse((byte) 0x7E, null)) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Starts the PIN entry process. Not available in the audio channel.
	 *
	 * @param data parameters by key: randomNumber, pinEntryTimeout and pan
	 *             are passed on to bbdevice001 devices; otherwise only pan is
	 *             sent, wrapped as TLV.
	 */
	public void startPinEntry(final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startPinEntry] data : " + data);

		// data is read without a null check on every path here, so it must not be null.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
		} else if (bbdevice001Active) {
			// Only these three keys are forwarded. Anything else in data is dropped, and data
			// itself is not changed.
			Hashtable<String, Object> bledata = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber"))
				bledata.put("randomNumber", data.get("randomNumber"));
			if (data.containsKey("pinEntryTimeout"))
				bledata.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			if (data.containsKey("pan"))
				bledata.put("pan", data.get("pan"));
			bleDriver.startPinEntry(bledata);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				boolean result = false;

				if (data.containsKey("pan")) {
					String tlv = "";
					try {
						// Wrap the pan into TLV.
						Object pan = data.get("pan");
						if (pan != null) {
							String tlv_pan = HexUtil.encodeTlv(pan, "DF03");
							if (tlv_pan == null) {
								notifyError(Error.INPUT_INVALID, "");
								return;
							} else {
								tlv += tlv_pan;
							}
						}
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}

					// prepend command prefix to hex data []
					byte[] tlvData = HexUtil.hexToByteArray(tlv);
					// Example: a 5-byte TLV gives a 6-byte payload, with the prefix at index 0 and
					// the TLV at indices 1 to 5.
					byte[] tempData = new byte[tlvData.length + 1];
					System.arraycopy(tlvData, 0, tempData, 1, tlvData.length);
					tempData[0] = commandPrefix;

					result = sendCommand(new CommandResponse((byte) 0x70, tempData));
				} else {
					// Without a pan the payload is the prefix byte alone.
					result = sendCommand(new CommandResponse((byte) 0x70, new byte[]{commandPrefix}));
				}
				if (result == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Cancels the PIN entry process. Not available in the audio channel.
	 */
	public void cancelPinEntry() {
		Logger.debug("[BBDeviceController] [cancelPinEntry]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
		} else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelPinEntry();
		} else if (bbdevice001Active) {
			bleDriver.cancelPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				// Same command 0x0a as bypassPinEntry; only the payload byte (0xfe here, 0xff
				// there) tells the two apart.
				if (sendCommand(new CommandResponse((byte) 0x0a, new byte[]{(byte) 0xfe})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Bypass entering online PIN.
	 */
	public void bypassPinEntry() {
		Logger.debug("[BBDeviceController] [bypassPinEntry]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.bypassPinEntry();
		} else if (bbdevice001Active) {
			bleDriver.bypassPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				if (sendCommand(new CommandResponse((byte) 0x0a, new byte[]{(byte) 0xff})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Sends a PIN entry result. Only available in the audio channel or on
	 * bbdevice001 devices.
	 *
	 * @param pin : pin
	 */
	public void sendPinEntryResult(String pin) {
		// The pin itself is kept out of the debug log.
		Logger.debug("[BBDeviceController] [sendPinEntryResult]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.sendPinEntryResult(pin);
		} else if (bbdevice001Active) {
			bleDriver.sendPinEntryResult(pin);
		} else {
			// The command path has no equivalent, so only an error results.
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Starts the phone number entry process. Not available in the audio
	 * channel.
	 */
	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
		} else if (bbdevice001Active) {
			bleDriver.startGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				// 0x72 starts phone number entry and 0x74 cancels it; each carries only the prefix
				// byte.
				if (sendCommand(new CommandResponse((byte) 0x72, new byte[]{commandPrefix})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Cancels the phone number entry process. Not available in the audio
	 * channel.
	 */
	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
		} else if (bbdevice001Active) {
			bleDriver.cancelGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				if (sendCommand(new CommandResponse((byte) 0x74, new byte[]{commandPrefix})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Starts the EMV transaction process.<br>
	 * The key emvOption takes an EmvOption or one of the strings "", "START"
	 * and "START_WITH_FORCE_ONLINE"; if absent, START is used. If no
	 * checkCardMode is given, INSERT is used.
	 *
	 * @param data : transaction parameters by key, such as amount,
	 *             cashbackAmount, currencyCode, currencyCharacters,
	 *             transactionType, checkCardMode and the timeouts.<br>
	 *             systemRef must have length 24, transactionDate length 4 and
	 *             authCode length 12.
	 */
	public void startEmv(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startEmv] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// Only this audio path accepts a null data, replacing it with an empty table so the
			// defaults below apply.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			// An empty string and "START" both mean START. Any other string or type ends with
			// INPUT_INVALID; the same rule is repeated on the other two paths.
			EmvOption option = EmvOption.START;
			if (data.get("emvOption") != null) {
				if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			// Always written, replacing what the caller passed. On this path the caller's own
			// table is changed: emvOption, transactionType and checkCardMode are overwritten and
			// currencyCharacters is removed before audioChannel.startEmv sees it.
			data.put("emvOption", ApiTypeConverter.toInternalEmvOption(option));
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					// A value of the wrong type throws ClassCastException here, which is reported
					// as INPUT_INVALID. A null from the converter is reported the same way.
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				EmvDefinitions.TransactionType internalTransactionType = ApiTypeConverter.toInternalTransactionType(transactionType);
				if (internalTransactionType == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("transactionType", internalTransactionType);
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				EmvDefinitions.CheckCardMode internalCheckCardMode = ApiTypeConverter.toInternalCheckCardMode(checkCardMode);
				if (internalCheckCardMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", internalCheckCardMode);
			} else {
				// Without a checkCardMode the transaction starts in INSERT mode.
				data.put("checkCardMode", EmvDefinitions.CheckCardMode.INSERT);
			}

			audioChannel.startEmv(data);
		} else if (bbdevice001Active) {
			// A fresh table is built, so the caller's data is left untouched. Keys not copied
			// below never reach bleDriver.
			Hashtable<String, Object> bledata = new Hashtable<String, Object>();
			EmvOption option = EmvOption.START;
			if (data.get("emvOption") != null) {
				if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			switch (option) {
				case START:
					bledata.put("emvOption", CalibrationListener.EmvStartOption.START);
					break;
				case START_WITH_FORCE_ONLINE:
					bledata.put("emvOption", CalibrationListener.EmvStartOption.START_WITH_FORCE_ONLINE);
					break;
				default:
					notifyError(Error.INPUT_INVALID, "");
					return;
			}
			if (data.containsKey("orderID")) {
				bledata.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				bledata.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				bledata.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				bledata.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				bledata.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				bledata.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				bledata.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				bledata.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				bledata.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				bledata.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				bledata.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				bledata.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				// The value must be a CurrencyCharacter array; a single CurrencyCharacter or any
				// other type is rejected.
				if (!(obj instanceof CurrencyCharacter[])) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				bledata.put("currencyCharacters", HexUtil.toBleCurrencyCharacters((CurrencyCharacter[]) obj));
			}
			if (data.containsKey("encPinKey")) {
				bledata.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				bledata.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				bledata.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				CalibrationListener.TransactionKind internalTransactionType = HexUtil.toBleTransactionType(transactionType);
				if (internalTransactionType == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				bledata.put("transactionType", internalTransactionType);
			}

			if (data.containsKey("terminalTime")) {
				bledata.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				CalibrationListener.CardCheckMode internalCheckCardMode = HexUtil.toBleCheckCardMode(checkCardMode);
				if (internalCheckCardMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				bledata.put("checkCardMode", internalCheckCardMode);
			} else {
				// An absent checkCardMode defaults to INSERT, as on the audio path.
				bledata.put("checkCardMode", CalibrationListener.CardCheckMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				bledata.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				bledata.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				bledata.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				bledata.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				bledata.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				bledata.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				bledata.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				bledata.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				bledata.put("disableQuickChip", data.get("disableQuickChip"));
			}
			bleDriver.startEmv(bledata);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// An early return below for invalid input still leaves audioWorker already reset,
				// with nothing sent.
				audioWorker.reset();
				boolean result = false;

				EmvOption option = EmvOption.START;
				if (data.get("emvOption") == null) {
					option = EmvOption.START;
				} else if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				{
					// Only when compareBytes ranks pendingData at or above the bytes from "0338"
					// are the transaction parameters sent as TLV. Otherwise the payload is just
					// the prefix and the option byte, and every other key in data is ignored.
					if (compareBytes(pendingData, HexUtil2.toByteArray("0338")) >= 0) {
						String tlv = "";
						// DF39 with the value 100 always leads the TLV, ahead of any caller
						// parameter.
						tlv += HexUtil.encodeTlv(Integer.valueOf(100), "DF39");
						try {
							// Wrap all property data into TLV.

							{
								Object checkCardTimeout = data.get("checkCardTimeout");
								if (checkCardTimeout != null) {
									String tlv_checkCardTimeout = HexUtil.encodeTlv(checkCardTimeout, "DF60");
									if (tlv_checkCardTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_checkCardTimeout;
									}
								}
							}

							{
								Object pinEntryTimeout = data.get("pinEntryTimeout");
								if (pinEntryTimeout != null) {
									String tlv_pinEntryTimeout = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
									if (tlv_pinEntryTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_pinEntryTimeout;
									}
								}
							}

							{
								Object selectApplicationTimeout = data.get("selectApplicationTimeout");
								if (selectApplicationTimeout != null) {
									String tlv_selectApplicationTimeout = HexUtil.encodeTlv(selectApplicationTimeout, "DF64");
									if (tlv_selectApplicationTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_selectApplicationTimeout;
									}
								}
							}

							{
								Object setAmountTimeout = data.get("setAmountTimeout");
								if (setAmountTimeout != null) {
									String tlv_setAmountTimeout = HexUtil.encodeTlv(setAmountTimeout, "DF65");
									if (tlv_setAmountTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_setAmountTimeout;
									}
								}
							}

							{
								Object onlineProcessTimeout = data.get("onlineProcessTimeout");
								if (onlineProcessTimeout != null) {
									String tlv_onlineProcessTimeout = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
									if (tlv_onlineProcessTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_onlineProcessTimeout;
									}
								}
							}

							{
								Object finalConfirmTimeout = data.get("finalConfirmTimeout");
								if (finalConfirmTimeout != null) {
									String tlv_finalConfirmTimeout = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
									if (tlv_finalConfirmTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_finalConfirmTimeout;
									}
								}
							}

							{
								Object systemRef = data.get("systemRef");
								if (systemRef != null) {
									String tlv_systemRef = HexUtil.encodeTlv(systemRef, "DF8236");
									if (tlv_systemRef == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) systemRef).length() != 24) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_systemRef;
									}
								}
							}

							{
								Object transactionNo = data.get("transactionNo");
								if (transactionNo != null) {
									String tlv_transactionNo = HexUtil.encodeTlv(transactionNo, "DF826C");
									if (tlv_transactionNo == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_transactionNo;
									}
								}
							}

							{
								Object transactionDate = data.get("transactionDate");
								if (transactionDate != null) {
									String tlv_transactionDate = HexUtil.encodeTlv(transactionDate, "DF826D");
									if (tlv_transactionDate == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) transactionDate).length() != 4) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_transactionDate;
									}
								}
							}

							{
								Object voidType = data.get("voidType");
								if (voidType != null) {
									String tlv_voidType = HexUtil.encodeTlv(voidType, "DF8234");
									if (tlv_voidType == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_voidType;
									}
								}
							}

							{
								Object authCode = data.get("authCode");
								if (authCode != null) {
									String tlv_authCode = HexUtil.encodeTlv(authCode, "DF8235");
									if (tlv_authCode == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) authCode).length() != 12) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_authCode;
									}
								}
							}

							{
								// Unlike the other paths, checkCardMode is encoded as given with
								// no conversion. When it is absent no DF0E tag is sent; there is
								// no INSERT default here.
								Object checkCardMode = data.get("checkCardMode");
								if (checkCardMode != null) {
									String tlv_checkCardMode = HexUtil.encodeTlv(checkCardMode, "DF0E");
									if (tlv_checkCardMode == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_checkCardMode;
									}
								}
							}

							Object amount = data.get("amount");
							Object cashbackAmount = data.get("cashbackAmount");
							// currencyCode and transactionType are only sent together with an
							// amount. With neither amount nor cashbackAmount present, they are
							// dropped.
							if (amount != null || cashbackAmount != null) {
								String tlv_amounts = HexUtil.encodeAmountTlv(amount, cashbackAmount, data.get("currencyCode"), data.get("transactionType"));
								if (tlv_amounts == null) {
									notifyError(Error.INPUT_INVALID, "");
									return;
								} else {
									tlv += tlv_amounts;
								}
							}

							{
								Object currencyCharacters = data.get("currencyCharacters");
								if (currencyCharacters != null) {
									String tlv_currencyCharacters = HexUtil.encodeTlv(currencyCharacters, "DF32");
									if (tlv_currencyCharacters == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_currencyCharacters;
									}
								}
							}

							{
								Object cardScheme = data.get("cardScheme");
								if (cardScheme != null) {
									String tlv_cardScheme = HexUtil.encodeTlv(cardScheme, "DF8318");
									if (tlv_cardScheme == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_cardScheme;
									}
								}
							}
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}

						// prepend command prefix and EMV option byte to hex data []
						byte[] tlvData = HexUtil.hexToByteArray(tlv);
						// The payload is laid out as [commandPrefix, option byte, TLV...]. With 10
						// TLV bytes the array is 12 long and the TLV starts at index 2.
						byte[] tempData = new byte[2 + tlvData.length];
						System.arraycopy(tlvData, 0, tempData, 2, tlvData.length);
						tempData[0] = commandPrefix;
						// The option byte is 0x00 for START and 0x01 for START_WITH_FORCE_ONLINE,
						// under the same command 0x86 as the short form below.
						if (option == EmvOption.START) {
							tempData[1] = 0x00;
							result = sendCommand(new CommandResponse((byte) 0x86, tempData));
						} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
							tempData[1] = 0x01;
							result = sendCommand(new CommandResponse((byte) 0x86, tempData));
						} else {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
					} else {
						if (option == EmvOption.START) {
							result = sendCommand(new CommandResponse((byte) 0x86, new byte[]{commandPrefix, 0x00}));
						} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
							result = sendCommand(new CommandResponse((byte) 0x86, new byte[]{commandPrefix, 0x01}));
						} else {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
					}
				}

				if (result == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}

		}
	}

	/**
	 * Selects an application. An index out of range reports an error and
	 * cancels the application selection.
	 *
	 * @param index : index of the selected item in the candidate application
	 *              list.
	 */
	public void selectApplication(int index) {
		Logger.debug("[BBDeviceController] [selectApplication] index : " + index);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.selectApplication(index);
		} else if (bbdevice001Active) {
			bleDriver.selectApplication(index);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// The range is checked only on the command path; the audio and bbdevice001 paths
				// pass index on unchecked. An out-of-range index both reports the error and
				// cancels the selection.
				if (index < 0 || index >= applicationCount) {
					notifyError(Error.INPUT_OUT_OF_RANGE, "");
					cancelSelectApplication();
				} else {
					// The device index is one-based, so index 0 goes out as 1. The value 0 on
					// command 0x06 is what cancelSelectApplication sends.
					if (sendCommand(new CommandResponse((byte) 0x06, new byte[]{(byte) (index + 1)})) == false) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				}
			}
		}
	}

	/**
	 * Cancels the application selection.
	 */
	public void cancelSelectApplication() {
		Logger.debug("[BBDeviceController] [cancelSelectApplication]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelSelectApplication();
		} else if (bbdevice001Active) {
			bleDriver.cancelSelectApplication();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// 0 means cancel on the same command 0x06 that selectApplication uses.
				if (sendCommand(new CommandResponse((byte) 0x06, new byte[]{(byte) 0x00})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

}
