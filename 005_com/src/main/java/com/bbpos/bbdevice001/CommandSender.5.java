/*
 * Builds and sends command payloads for a card-reader device over a shared link. Each sending
 * method starts a new thread that checks the static commLink and callback, and starts audio if the
 * link is in audio mode and audio is not yet running. It then either hands the request to
 * PaymentEventHandler.CardEntryMode when that is set, or encodes the inputs as a hex TLV string.
 * Before sending, it sets command state 0, stores the new Command in currentCommand and sends it
 * through commLink. Problems are reported through callback (onError, onDeviceNotReady,
 * onTerminalSettingResult) instead of being thrown. All state is static, so every instance and
 * every worker thread shares the same link, callback and current command.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.PaymentEventHandler.ConnectionState;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;
import com.bbpos.bbdevice001.PaymentEventHandler.TerminalSettingResult;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {
	protected static String pendingData = "";
	private static String pendingData2 = "";
	private static String cachedName = "";
	private static String[] chunkHexes;
	private static String[] extraChunkHexes;

	/**
	 * The last Command built by any method here, replaced on every send; sendRawCommand sets it to
	 * null because raw data has no Command wrapper.
	 */
	static Command currentCommand;
	/**
	 * Receives every error and readiness report; the worker threads dereference it with no null
	 * check, so it must be set before any send method runs.
	 */
	static PaymentEventHandler callback;
	/**
	 * When null, every thread-based sender here reports COMM_LINK_UNINITIALIZED and sends nothing.
	 */
	static CommLink commLink;
	/**
	 * Set to true only by the direct (non-CardEntryMode) path of sendSetupCommand in this file.
	 */
	protected static boolean isFirmwareUpdate = false;
	/**
	 * Cleared only by the direct path of sendSetupCommand, after its command has been handed to
	 * the link.
	 */
	protected static boolean busy = false;
	
	/**
	 * Encodes up to four optional entries with ByteUtil.toTlv, in the fixed order encDataKey
	 * (DF8255), encPinKey (DF8254), encMacKey (DF8256), data (DF827D), skipping absent keys. A
	 * null map sends an ENCRYPTED_KEYS command with an empty payload; for example, a map holding
	 * only encPinKey yields a payload of just the DF8254 TLV.
	 */
	protected final void sendEncryptedKeys(final Hashtable<String,String> results) {
		// The work runs on a fresh thread so the caller never blocks on the link; outcomes come
		// back only through callback.
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					// Audio mode needs audio running before a send: if it is not started, one
					// start attempt is made, and if audio is still off this method returns without
					// calling callback itself.
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}

					// With a card entry mode active, this command has no delegate and is refused.
					if (PaymentEventHandler.CardEntryMode != null) {
						callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String tlv = "";
					if (results != null) {
						try {
							Object tempValue = results.get("encDataKey");
							if (tempValue != null) {
								String value = ByteUtil.toTlv(tempValue, "DF8255");
								// A null encoding counts as bad input; the thrown Exception jumps
								// to the catch, which drops any partly built tlv and sends
								// nothing.
								if (value == null)
									throw new Exception();
								tlv += value;
							}
							
							tempValue = results.get("encPinKey");
							if (tempValue != null) {
								String value = ByteUtil.toTlv(tempValue, "DF8254");
								if (value == null)
									throw new Exception();
								tlv += value;
							}
							
							tempValue = results.get("encMacKey");
							if (tempValue != null) {
								String value = ByteUtil.toTlv(tempValue, "DF8256");
								if (value == null)
									throw new Exception();
								tlv += value;
							}
							
							tempValue = results.get("data");
							if (tempValue != null) {
								String value = ByteUtil.toTlv(tempValue, "DF827D");
								if (value == null)
									throw new Exception();
								tlv += value;
							}
						} catch (Exception e) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					
					// Command state is set to 0 before every direct send in this file, ahead of
					// replacing currentCommand.
					setCommandState(0);
					currentCommand = new Command(CommandCodes.ENCRYPTED_KEYS, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
					commLink.sendCommand(currentCommand);
				}
			}
		});
		t.start();
	}

	/**
	 * Passes data to commLink.sendRawData as given, with no hex or length check and no TLV
	 * wrapping.
	 */
	protected final void sendRawCommand(final String data) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					if (PaymentEventHandler.CardEntryMode != null) {
						callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
	
					setCommandState(0);
					currentCommand = null;
					commLink.sendRawData(data);
				}
			}
		});
		t.start();
	}

	/**
	 * Asks the device for a fixed list of tags wrapped in a DF0A TLV, or delegates to the card
	 * entry mode when one is active.
	 */
	protected final void sendSetupCommand() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}

					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.sendSetupCommand();
					} else {
						String tlv = "";

						// The list holds six 1-byte tags (D3, D7, D8, D9, DA, DB) and nine 2-byte
						// tags, giving 48 hex characters, so the length passed for DF0A below is
						// 48 / 2 = 24.
						tlv += "D3";
						tlv += "DF12";
						tlv += "D7";
						tlv += "D8";
						tlv += "D9";
						tlv += "DA";
						tlv += "DB";
						tlv += "DF05";
						tlv += "DF06";
						tlv += "DF07";
						tlv += "DF31";
						tlv += "DF3F";
						tlv += "DF40";
						tlv += "DF10";
						tlv += "DF0F";

						String data = "";
						data += "DF0A" + ByteUtil.toLengthHex(tlv.length() / 2) + tlv;

						setCommandState(0);
						currentCommand = new Command(CommandCodes.SETUP, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
						commLink.sendCommand(currentCommand);

						// These two flags change only after the direct send; the delegated path
						// above leaves them as they were.
						isFirmwareUpdate = true;
						busy = false;
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Encodes up to twelve optional NFC and Mifare entries, each with its own tag, in a fixed
	 * order, and sends them as one NFC_OPERATION payload. If none are present, the payload is
	 * empty but is still sent.
	 */
	protected final void sendNfcCommand(final Hashtable<String,Object> results) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
					
					if (PaymentEventHandler.CardEntryMode != null) {
						callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}
					
					String tlv = "";
					// results is not null-checked: a null map throws NullPointerException inside
					// this try, which the catch reports as INPUT_INVALID.
					try {
						Object tempValue = results.get("readNdefRecord");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8358");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("writeNdefRecord");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8359");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareCardAuthType");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8508");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareCardKey");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8500");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareCardKeyNumber");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8502");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareCardBlockNumber");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8501");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardAID");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8503");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardFID");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8504");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardFileOffset");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8505");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardDataLength");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8506");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardCommand");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF8509");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
						
						tempValue = results.get("mifareDesFireCardCommandData");
						if (tempValue != null) {
							String value = ByteUtil.toTlv(tempValue, "DF850A");
							if (value == null)
								throw new Exception();
							tlv += value;
						}
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					setCommandState(0);
					currentCommand = new Command(CommandCodes.NFC_OPERATION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
					commLink.sendCommand(currentCommand);
				}
			}
		});
		t.start();
	}


	/**
	 * The direct path sends CANCEL with a null payload; with a card entry mode active, the cancel
	 * goes to that mode instead.
	 */
	protected final void sendCancelCommand() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.sendCancelCommand();
					} else {
						setCommandState(0);
						currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, null);
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Same flow as cancel, but the command sent is RESET with a null payload.
	 */
	protected final void sendResetCommand() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.sendResetCommand();
					} else {
						setCommandState(0);
						currentCommand = new Command(CommandCodes.RESET, (byte) 0, (byte) 0, null);
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * The direct path sends a RESET command carrying at most one TLV, samCardSlotNumber under
	 * DF8354. A null map or a missing key sends RESET with an empty payload; with a card entry
	 * mode active, that mode's sendResetCommand is called and results is ignored.
	 */
	protected final void selectSamSlot(final Hashtable<String,Object> results) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}

					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.sendResetCommand();
					} else {
						String tlv = "";
						if (results != null) {
							try {
								Object tempValue = results.get("samCardSlotNumber");
								if (tempValue != null) {
									String value = ByteUtil.toTlv(tempValue, "DF8354");
									if (value == null)
										throw new Exception();
									tlv += value;
								}
							} catch (Exception e) {
								callback.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
						}
	
						setCommandState(0);
						currentCommand = new Command(CommandCodes.RESET, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Stops the card entry mode on the caller's thread first, then releases audio on a new thread;
	 * unlike the senders, it never checks commLink or callback.
	 */
	protected final void stopSession() {
		if (PaymentEventHandler.CardEntryMode != null) {
			PaymentEventHandler.CardEntryMode.stopSession();
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				AudioManager.release(true);
			}
		});
		t.start();
	}

	/**
	 * DF8238 is on readTag's allowed list, so this request passes the access check.
	 */
	protected final void requestDeviceInfo() {
		readTag("DF8238");
	}
	
	/**
	 * Reads a single tag after these checks, in order: the link and readiness checks, the audio
	 * start, delegation when a card entry mode is active, a hex check, an exactly-one-tag check
	 * and an allow-list check. Only then is the tag wrapped in DF0A and sent as READ_TAG.
	 */
	protected final void readTag(final String tag) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
					return;
				}
				
				if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
					commLink.startAudio();
					if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
						return;
				}

				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.readTag(tag);
				} else if (!ByteUtil.isHexString(tag)) {
					callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
				} else {
					// More than one parsed tag gives an INPUT_INVALID error; zero tags is reported
					// as INVALID_TLV_FORMAT through onTerminalSettingResult instead of onError.
					List<?> tags = ByteUtil.parseTags(tag);
					if (tags.size() > 1) {
						callback.onError(ErrorCode.INPUT_INVALID, "Multiple Tags");
						return;
					} else if (tags.size() == 0) {
						callback.onTerminalSettingResult(PaymentEventHandler.TerminalSettingResult.INVALID_TLV_FORMAT, "");
						return;
					}
					
					int hexTag = 0;
					try {
						// The numeric value is used only for the DF8400..DF847F range test below;
						// for example, "DF8410" parses to 0xDF8410 and falls inside the range.
						hexTag = Integer.parseInt(tag, 16);
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
					}
					
					// only the listed tags and the DF8400..DF847F range may be read
					if (!tag.equalsIgnoreCase("9F01") &&
							!tag.equalsIgnoreCase("9F1A") &&
							!tag.equalsIgnoreCase("5F2A") &&
							!tag.equalsIgnoreCase("5F36") &&
							!tag.equalsIgnoreCase("9F4E") &&
							!tag.equalsIgnoreCase("9F16") &&
							!tag.equalsIgnoreCase("9F1C") &&
							!tag.equalsIgnoreCase("DF8238") &&
							!tag.equalsIgnoreCase("DF8272") &&
							!tag.equalsIgnoreCase("DF8273") &&
							!tag.equalsIgnoreCase("DF8274") &&
							!tag.equalsIgnoreCase("DF8275") &&
							!tag.equalsIgnoreCase("DF8276") &&
							!tag.equalsIgnoreCase("DF8277") &&
							!tag.equalsIgnoreCase("9F33") &&
							!tag.equalsIgnoreCase("9F35") &&
							!tag.equalsIgnoreCase("DF8367") &&
							!(hexTag >= 0x00DF8400 && hexTag <= 0x00DF847F)) {
						
						// A tag that is neither listed nor in range is refused, and no command is
						// sent.
						callback.onTerminalSettingResult(TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS, "");
						return;
					}
					
					String data = "";
					// For example, tag "9F1A" is 4 hex characters, so the length is 2 and the
					// payload is DF0A, then the encoded 2, then 9F1A.
					data += "DF0A" + ByteUtil.toLengthHex(tag.length() / 2) + tag;

					setCommandState(0);
					currentCommand = new Command(CommandCodes.READ_TAG, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
					commLink.sendCommand(currentCommand);
				}
			}
		});
		t.start();
	}
	
	/**
	 * Requests four 3-byte configuration tags in one READ_TAG command. This path does not go
	 * through readTag's hex, tag-count or allow-list checks.
	 */
	protected final void requestConfig() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				String tags = "DF8209DF820ADF8214DF8212";
				// readTag takes one tag only, so the four tags are sent here as one DF0A list.
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}

					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.readTag(tags);
					} else {
						// The tag string is 24 hex characters, so the DF0A length given is 12.
						String data = "DF0A" + ByteUtil.toLengthHex(tags.length() / 2) + tags;

						setCommandState(0);
						currentCommand = new Command(CommandCodes.READ_TAG, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends the amount as a DF24 TLV under SET_AMOUNT, or passes the raw int to the card entry
	 * mode when one is active.
	 */
	protected final void sendAmount(final int amount) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.sendAmount(amount);
					} else {
						String tlv = "";
						
						// The value's byte width comes from ByteUtil.toHexValue, and the length
						// field is half its hex length.
						String value = ByteUtil.toHexValue(amount, Integer.class);
						tlv += "DF24" + ByteUtil.toLengthHex(value.length() / 2) + value;
						
						setCommandState(0);
						currentCommand = new Command(CommandCodes.SET_AMOUNT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends an APDU whose source depends on the mode. With a card entry mode active, both apdu and
	 * apduLength are required: a missing length, a non-numeric length or a non-String apdu throws,
	 * and the catch reports INPUT_INVALID. Otherwise only apdu (DF14) is required and apduLength
	 * (DF43) is optional.
	 */
	protected final void sendApdu(final Hashtable<String,Object> results) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					// The delegated path does not check that results is non-null; a null map
					// throws inside the try and is reported as INPUT_INVALID.
					if (PaymentEventHandler.CardEntryMode != null) {
						try {
							String apduHex = (String) results.get("apdu");
							int apduLength = Integer.parseInt(results.get("apduLength").toString());
							PaymentEventHandler.CardEntryMode.sendApdu(apduHex, apduLength);
						} catch (Exception e) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
						}
					} else {
						String tlv = "";
						try {
							Object tempData = results.get("apdu");
							if (tempData == null)
								throw new Exception();
							
							String value = ByteUtil.toTlv(tempData, "DF14");
							if (value == null)
								throw new Exception();
							tlv += value;
							
							tempData = results.get("apduLength");
							if (tempData != null) {
								value = ByteUtil.toTlv(tempData, "DF43");
								if (value == null)
									throw new Exception();
								tlv += value;
							}
						} catch (Exception e) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
	
						setCommandState(0);
						currentCommand = new Command(CommandCodes.SEND_APDU, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Encodes the flag inverted as a 1-byte value under tag DE: true becomes "00" and false
	 * becomes "01", so the payload is DE, then length 1, then the status byte, sent as SET_BYPASS.
	 */
	protected final void setBypassFlag(final boolean bypass) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else if (!callback.isDeviceReady()) {
					callback.onDeviceNotReady();
				} else {
					if (commLink.getConnectionMode() == ConnectionState.AUDIO && commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null) {
						commLink.startAudio();
						if (commLink.audioStarted == false && PaymentEventHandler.CardEntryMode == null)
							return;
					}
	
					if (PaymentEventHandler.CardEntryMode != null) {
						PaymentEventHandler.CardEntryMode.setBypassFlag(bypass);
					} else {
						String tlv = "";
						
						String status = bypass ? "00" : "01";
						tlv += "DE" + ByteUtil.toLengthHex(status.length() / 2) + status;
						
						setCommandState(0);
						currentCommand = new Command(CommandCodes.SET_BYPASS, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
						commLink.sendCommand(currentCommand);
					}
				}
			}
		});
		t.start();
	}
	
}
