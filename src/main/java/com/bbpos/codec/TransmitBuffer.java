/*
 * record is the single entry point: under the object lock it picks a branch by reply code and
 * reads fields from the payload. It then acknowledges the frame through sendSimpleCommand and
 * calls the matching controller callback. Multi-part replies go through readSegments, which joins
 * parts in one buffer shared across calls, so only one multi-part reply can be in progress at a
 * time. Any exception while reading a payload is caught and turned into sendAltCommand for the
 * same code, including one from an array too short for the branch.
 */
package com.bbpos.codec;

import com.bbpos.bbdevice.Checksums;
import com.bbpos.bbdevice001.CardInfo;
import com.bbpos.bbdevice001.TlvParser;
import com.bbpos.bbdevice001.TreeNode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Handles the frames the device sends over the audio jack, as dispatchCommand hands them on. Reply
 * codes are the request's plus one: 0x51 answers the session command 80, 0x09 the device
 * information command 8, 0x7B the check-card command 122, 0x47 and 0x49 the terminal-setting
 * update 70 and read 72, 0x87 the EMV start; in the EMV flow the device then asks for the amount
 * (0x05), the terminal time (0x81), the online step (0x0F) and the final confirmation (0x25), and
 * ends with the batch data (0x15) and the transaction result (0x11); it may ask to pick an
 * application (0x07) and for the PIN (0x0B). 0x79 answers an APDU (120). Each one handled is
 * acknowledged with its code and turned into the controller's callback; one that cannot be read
 * is asked for again (sub code -14). The CAPK list (0x61), CAPK update (0x69) and encrypted data
 * (0x43) answer commands 96, 104 and 66; the device asks for a display text with 0x21. The last
 * acknowledged code tells a repeat of a reply from a new one; the controller clears it when a new
 * command starts.
 */
final class TransmitBuffer {

	/**
	 * Voltages in rising order. parseDeviceInfo walks the table, and the percentage is 5 times the
	 * index of the last entry the battery value exceeds.
	 */
	private static final double[] batteryVoltageTable = { 3.402, 3.561, 3.609, 3.630, 3.653, 3.671, 3.689, 3.700, 3.713, 3.726, 3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044 };

	/** The transaction outcome by its code in the result reply (an unknown code is asked again). */
	private static final EmvDefinitions.TransactionResult[] TRANSACTION_RESULTS = { EmvDefinitions.TransactionResult.APPROVED,
			EmvDefinitions.TransactionResult.TERMINATED, EmvDefinitions.TransactionResult.DECLINED, EmvDefinitions.TransactionResult.CANCELED_OR_TIMEOUT,
			EmvDefinitions.TransactionResult.CAPK_FAIL, EmvDefinitions.TransactionResult.NOT_ICC, null, EmvDefinitions.TransactionResult.DEVICE_ERROR,
			null, null, null, null, null, EmvDefinitions.TransactionResult.APPLICATION_BLOCKED, null, null, null, null, null, null,
			EmvDefinitions.TransactionResult.ICC_CARD_REMOVED };

	/** The text the device asks to display, by its code in the request (a code without one is only acknowledged). */
	private static final EmvDefinitions.DisplayMessage[] DISPLAY_TEXTS = { null, null, null, EmvDefinitions.DisplayMessage.APPROVED,
			EmvDefinitions.DisplayMessage.CALL_YOUR_BANK, null, null, EmvDefinitions.DisplayMessage.DECLINED, null, EmvDefinitions.DisplayMessage.ENTER_PIN,
			EmvDefinitions.DisplayMessage.INCORRECT_PIN, EmvDefinitions.DisplayMessage.INSERT_CARD, EmvDefinitions.DisplayMessage.NOT_ACCEPTED,
			EmvDefinitions.DisplayMessage.PIN_OK, EmvDefinitions.DisplayMessage.PLEASE_WAIT, null, EmvDefinitions.DisplayMessage.REMOVE_CARD, null,
			EmvDefinitions.DisplayMessage.USE_MAG_STRIPE, EmvDefinitions.DisplayMessage.TRY_AGAIN, EmvDefinitions.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE,
			EmvDefinitions.DisplayMessage.TRANSACTION_TERMINATED, null, null, EmvDefinitions.DisplayMessage.PROCESSING, null, null, null, null, null, null,
			EmvDefinitions.DisplayMessage.LAST_PIN_TRY, null, EmvDefinitions.DisplayMessage.SELECT_ACCOUNT };

	private final EmvSwipeController controller;
	/**
	 * -1 until the first acknowledgement and again after clear; otherwise it holds the code last
	 * acknowledged.
	 */
	private byte lastCode = -1;
	/**
	 * Shared by every multi-part reply; a part numbered 1 of any code resets it.
	 */
	private final ByteArrayOutputStream segments = new ByteArrayOutputStream();
	private int segmentCount;
	/**
	 * A new list is created on each first application message. A list already handed to the
	 * controller is never modified afterwards.
	 */
	private ArrayList<String> applications;
	private int applicationCount;

	protected TransmitBuffer(EmvSwipeController controller) {
		this.controller = controller;
	}

	protected synchronized void record(Command command) {
		byte[] data = command.getPayload();
		try {
			if (command.getCode() == 0x51) {
				// The session reply carries the device's 3-byte version (after a 6-byte head in
				// the longer form), which the controller compares as its session key.
				int start = data.length >= 9 ? 6 : 0;
				byte[] key = Arrays.copyOfRange(data, start, Math.min(start + 3, data.length));
				// Here, as in most branches, the acknowledgement goes out before the callback. If
				// the callback then throws, the catch also asks for the reply again.
				acknowledge(command);
				controller.setSessionKey(key);
			} else if (command.getCode() == 0x09) {
				// Parsed before the acknowledgement, so a payload too short to parse is asked for
				// again instead of acknowledged.
				Hashtable<String, String> deviceInfo = parseDeviceInfo(data);
				acknowledge(command);
				controller.onReturnDeviceInfo(deviceInfo);
			} else if (command.getCode() == 0x7B) {
				// Null until the last part arrives; each earlier part has already been
				// acknowledged inside readSegments.
				byte[] result = readSegments(command);
				if (result != null) {
					reportCheckCard(result);
				}
			} else if (command.getCode() == (byte) 0x87) {
				// 0x87 only gets its acknowledgement; no callback follows.
				acknowledge(command);
			} else if (command.getCode() == 0x05) {
				acknowledge(command);
				controller.onRequestSetAmount();
			} else if (command.getCode() == (byte) 0x81) {
				acknowledge(command);
				controller.onRequestTerminalTime();
			} else if (command.getCode() == 0x0F) {
				byte[] tlv = readSegments(command);
				if (tlv != null) {
					controller.onRequestOnlineProcess(FrameEncoder.toHex(tlv));
				}
			} else if (command.getCode() == 0x15) {
				byte[] tlv = readSegments(command);
				if (tlv != null) {
					controller.onReturnBatchData(FrameEncoder.toHex(tlv));
				}
			} else if (command.getCode() == 0x0B) {
				acknowledge(command);
				controller.onRequestPinEntry();
			} else if (command.getCode() == 0x07) {
				byte[] part = readSegments(command);
				if (part != null) {
					readApplication(part);
				}
			} else if (command.getCode() == 0x79) {
				// The APDU reply: expected length (2 bytes), the card's response and a CRC byte; an
				// empty one reports failure.
				if (data.length == 0) {
					acknowledge(command);
					reportApdu(false, "", 0);
				} else {
					byte[] reply = readSegments(command);
					if (reply != null) {
						// The last byte must match the CRC of all bytes before it. The first two
						// bytes are the expected length, big-endian, and the bytes between are the
						// response. For example, 00 02 90 00 plus the CRC gives response 9000 and
						// length 2.
						if ((reply[reply.length - 1] & 0xFF) == Checksums.crc16(Arrays.copyOf(reply, reply.length - 1))) {
							reportApdu(true, FrameEncoder.toHex(Arrays.copyOfRange(reply, 2, reply.length - 1)), ((reply[0] & 0xFF) << 8) | (reply[1] & 0xFF));
						} else {
							// readSegments has already acknowledged this reply, so a CRC mismatch
							// is reported as an error rather than asked for again.
							controller.onError(EmvDefinitions.ErrorState.UNKNOWN, "");
						}
					}
				}
			} else if (command.getCode() == 0x25) {
				acknowledge(command);
				controller.onRequestFinalConfirm();
			} else if (command.getCode() == 0x47) {
				acknowledge(command);
				// A status of 0 to 4 maps by position onto the TerminalSettingStatus constants;
				// any other value reports UNKNOWN.
				if (data[0] >= 0 && data[0] <= 4) {
					controller.onReturnUpdateTerminalSettingResult(EmvDefinitions.TerminalSettingStatus.values()[data[0]]);
				} else {
					controller.onError(EmvDefinitions.ErrorState.UNKNOWN, "");
				}
			} else if (command.getCode() == 0x49) {
				// Read outcome: 0 the setting's TLV follows, 1 no such tag, 2 TLV incorrect, 3 not in the boot loader.
				EmvDefinitions.TerminalSettingStatus[] outcomes = { EmvDefinitions.TerminalSettingStatus.SUCCESS, EmvDefinitions.TerminalSettingStatus.TAG_NOT_FOUND,
						EmvDefinitions.TerminalSettingStatus.TLV_INCORRECT, EmvDefinitions.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT };
				acknowledge(command);
				if (data[0] >= 0 && data[0] < outcomes.length) {
					// Only success carries the setting: the payload after the status byte, as hex.
					// Other outcomes pass an empty string.
					controller.onReturnReadTerminalSettingResult(outcomes[data[0]], data[0] == 0 ? FrameEncoder.toHex(Arrays.copyOfRange(data, 1, data.length)) : "");
				} else {
					controller.onError(EmvDefinitions.ErrorState.UNKNOWN, "");
				}
			} else if (command.getCode() == 0x61) {
				byte[] tlv = readSegments(command);
				if (tlv != null) {
					// The joined parts are parsed as a TLV tree and flattened into a new list.
					controller.onReturnCapkList(readCapks(TlvParser.parse(FrameEncoder.toHex(tlv)), new ArrayList<Capk>()));
				}
			} else if (command.getCode() == 0x69) {
				acknowledge(command);
				// A zero status byte is success; any other value is reported as failure.
				controller.onReturnUpdateCapkResult(data[0] == 0);
			} else if (command.getCode() == 0x43) {
				// Encrypted data in parts, each ending in a CRC byte over the part; the joined parts
				// are the KSN (10 bytes) and the data. Each part but the last brings the next chunk
				// of the data; a one-byte reply reports failure.
				if (data.length == 1) {
					acknowledge(command);
					controller.onError(EmvDefinitions.ErrorState.COMM_ERROR, "");
				} else if ((data[data.length - 1] & 0xFF) != Checksums.crc16(Arrays.copyOf(data, data.length - 1))) {
					// A part with a bad CRC is acknowledged and reported, not asked for again, and
					// it is never stored.
					acknowledge(command);
					controller.onError(EmvDefinitions.ErrorState.UNKNOWN, "");
				} else {
					// A new Command with the same code carries the payload without its CRC byte,
					// so only data bytes reach the segment buffer.
					byte[] result = readSegments(new Command(command.getCode(), Arrays.copyOf(data, data.length - 1)));
					if (result == null) {
						// Before the last part, the controller is asked to send the next chunk.
						controller.sendNextDataChunk(null);
					} else {
						Hashtable<String, String> encrypted = new Hashtable<String, String>();
						// For example, 10 KSN bytes followed by 16 data bytes give a 20-digit ksn
						// and a 32-digit encData.
						encrypted.put("ksn", FrameEncoder.toHex(Arrays.copyOf(result, 10)));
						encrypted.put("encData", FrameEncoder.toHex(Arrays.copyOfRange(result, 10, result.length)));
						controller.onReturnEncryptDataResult(true, encrypted);
					}
				}
			} else if (command.getCode() == 0x21) {
				acknowledge(command);
				// The & 0xFF keeps codes of 0x80 and above from becoming negative indexes. Codes
				// past the table, or mapping to null, are only acknowledged.
				if ((data[0] & 0xFF) < DISPLAY_TEXTS.length && DISPLAY_TEXTS[data[0] & 0xFF] != null) {
					controller.onRequestDisplayText(DISPLAY_TEXTS[data[0] & 0xFF]);
				}
			} else if (command.getCode() == 0x11) {
				// A code outside the table throws, and a null slot throws explicitly; both land in
				// the catch, which asks for the reply again.
				EmvDefinitions.TransactionResult result = TRANSACTION_RESULTS[data[0]];
				if (result == null) {
					throw new IllegalArgumentException("transaction result " + data[0]);
				}
				Hashtable<String, String> receipt = new Hashtable<String, String>();
				if (data.length > 1) {
					// Byte 1 is the receipt length, and the receipt is the bytes after it. For
					// example, payload 00 03 AA BB CC is APPROVED with receiptData AABBCC.
					receipt.put("receiptData", FrameEncoder.toHex(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF))));
				}
				acknowledge(command);
				controller.onReturnTransactionResult(result, receipt);
			}
		} catch (Exception e) {
			// Any exception thrown while handling the reply ends here and asks the device to
			// resend under the same code. This includes a short payload, a bad index, or a
			// callback that throws after the acknowledgement went out.
			controller.sendAltCommand(command.getCode());
		}
	}

	/**
	 * One message of the application list: message count, message number (from 1), then a
	 * NUL-ended name; the first message carries no application. The list goes to the controller
	 * with the last message; one out of order is dropped.
	 */
	private void readApplication(byte[] data) {
		int count = data[0] & 0xFF;
		int sequence = data[1] & 0xFF;
		if (sequence == 1) {
			applications = new ArrayList<String>();
			applicationCount = 0;
		}
		// readSegments has already acknowledged this message, so one out of order is dropped
		// without being asked for again. For example, after messages 1 and 2, a repeat of 2 is
		// ignored.
		if (applicationCount + 1 != sequence) {
			return;
		}
		int end = 2;
		// The name runs to the first NUL or to the end of the payload, so a missing terminator
		// still yields the remaining bytes.
		while (end < data.length && data[end] != 0) {
			end++;
		}
		// Message 1 only starts the list; for example, a count of 3 gives two applications, from
		// messages 2 and 3.
		if (sequence != 1) {
			// Decoded with the platform default charset.
			applications.add(new String(data, 2, end - 2));
		}
		applicationCount++;
		if (sequence == count) {
			controller.onRequestSelectApplication(applications);
		}
	}

	/**
	 * The CAPKs of a list reply: FF8242 records, which FF8241 may group, with the tags updateCapk
	 * writes.
	 */
	private static List<Capk> readCapks(List<TreeNode> nodes, List<Capk> capks) {
		// Recursion flattens FF8241 groups at any depth; other tags are skipped.
		for (TreeNode node : nodes) {
			if (node.tag.equals("FF8241")) {
				readCapks(node.children, capks);
			} else if (node.tag.equals("FF8242")) {
				Capk capk = new Capk();
				capk.location = TlvParser.find(node.children, "DF824A").value;
				capk.rid = TlvParser.find(node.children, "DF824B").value;
				capk.index = TlvParser.find(node.children, "9F22").value;
				capk.modulus = TlvParser.find(node.children, "DF824D").value;
				capk.size = TlvParser.find(node.children, "DF8250").value;
				capk.exponent = TlvParser.find(node.children, "DF824E").value;
				capk.checksum = TlvParser.find(node.children, "DF824F").value;
				capks.add(capk);
			}
		}
		return capks;
	}

	/** The padded exchange has its own callback, without the length. */
	private void reportApdu(boolean isSuccess, String apdu, int apduLength) {
		// The shared controller flag chooses the callback; when it is set, the length is dropped.
		if (EmvSwipeController.exchangePending) {
			controller.onReturnApduResultWithPkcs7Padding(isSuccess, apdu);
		} else {
			controller.onReturnApduResult(isSuccess, apdu, apduLength);
		}
	}

	protected synchronized void clear() {
		// Only the acknowledged code is reset. A partly received multi-part reply stays in the
		// buffer until the next part 1 arrives.
		lastCode = -1;
	}

	/**
	 * A reply in parts: part count, part number (from 1), then the part's bytes. Each part in
	 * order is acknowledged, one out of order asked again; the joined bytes come back with the
	 * last part, null before it.
	 */
	private byte[] readSegments(Command command) {
		byte[] data = command.getPayload();
		// Part 1 always restarts the buffer, so a device that starts over after a lost part is
		// accepted.
		if ((data[1] & 0xFF) == 1) {
			segments.reset();
			segmentCount = 0;
		}
		// For example, with parts 1 and 2 stored, a part numbered 4 or a repeat of 2 is asked for
		// again and nothing is stored.
		if (segmentCount + 1 != (data[1] & 0xFF)) {
			controller.sendAltCommand(command.getCode());
			return null;
		}
		// The bytes after the count and the part number are appended unchanged. A payload shorter
		// than two bytes throws into the catch in record.
		segments.write(data, 2, data.length - 2);
		segmentCount++;
		acknowledge(command);
		// For example, with a count of 3, parts 1 and 2 return null and part 3 returns all three
		// bodies joined.
		return segmentCount == (data[0] & 0xFF) ? segments.toByteArray() : null;
	}

	/**
	 * The check-card result: its first byte is the outcome (a swipe, 4, and a chip card that asks
	 * to be inserted, 9, carry the card block the swipe decoder reads).
	 */
	private void reportCheckCard(byte[] result) {
		// Everything after the outcome byte; empty when the result is a single byte.
		byte[] card = Arrays.copyOfRange(result, 1, result.length);
		// Outcomes 7, 8, 10 and any other unlisted value produce no callback, although the final
		// part was acknowledged.
		switch (result[0]) {
		case 0:
		case 6:
			controller.onReturnCheckCardResult(EmvDefinitions.CardStatus.NONE);
			break;
		case 1:
			controller.onReturnCheckCardResult(EmvDefinitions.CardStatus.INSERTED_CARD);
			break;
		case 2:
			controller.onReturnCheckCardResult(EmvDefinitions.CardStatus.NOT_ICC);
			break;
		case 3:
			controller.onReturnCheckCardResult(EmvDefinitions.CardStatus.BAD_SWIPE);
			break;
		case 4:
			controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.MCR, new CardInfo(card).toHashtable());
			break;
		case 5:
			controller.onReturnCheckCardResult(EmvDefinitions.CardStatus.MAG_HEAD_FAIL);
			break;
		case 9:
			// Outcome 9 passes card data only when bytes follow the outcome; otherwise the
			// controller gets null.
			controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.USE_ICC_CARD, card.length > 0 ? new CardInfo(card).toHashtable() : null);
			break;
		case 11:
			controller.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			break;
		}
	}

	protected synchronized byte getLastCode() {
		return lastCode;
	}

	private void acknowledge(Command command) {
		lastCode = command.getCode();
		// The code is stored before sending, so getLastCode can tell a repeat of this reply from a
		// new one.
		controller.sendSimpleCommand(lastCode);
	}

	/**
	 * Track support, hardware, boot loader and firmware versions, USB and charging flags and the
	 * battery voltage (percentage from the voltage table unless charging); a longer reply adds the
	 * product id, the firmware's core reference and the PIN, EMV and track KSNs.
	 */
	private static Hashtable<String, String> parseDeviceInfo(byte[] data) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		// 0x0C sets track 1 only, 0x17 track 3 only, and 0x7B both. Any other value leaves all
		// three track fields empty.
		boolean track1 = data[1] == 0x0C || data[1] == 0x7B;
		boolean track3 = data[1] == 0x17 || data[1] == 0x7B;
		boolean known = track1 || track3;
		info.put("isSupportedTrack1", known ? "" + track1 : "");
		info.put("isSupportedTrack2", known ? "true" : "");
		info.put("isSupportedTrack3", known ? "" + track3 : "");
		// 0xFF in either hardware byte means no hardware version is reported.
		info.put("hardwareVersion", data[2] != (byte) 0xFF && data[3] != (byte) 0xFF ? (data[2] & 0xFF) + "." + (data[3] & 0xFF) : "");
		info.put("bootloaderVersion", (data[4] & 0xFF) + "." + (data[5] & 0xFF));
		String firmwareVersion = (data[6] & 0xFF) + "." + (data[7] & 0xFF);
		info.put("isUsbConnected", "" + (data[8] == 0x01));
		info.put("isCharging", "" + (data[9] == 0x01));
		// For example, bytes 3D 19 (15641) give 15641 / 47 * 69 / 5 * 3.3 / 4.096 ≈ 3699.98, which
		// rounds to 3700 and divides to 3.7.
		double batteryLevel = Math.round((((data[10] & 0xFF) << 8) | (data[11] & 0xFF)) / 47.0 * 69.0 / 5.0 * 3.3 / 4.096) / 1000.0;
		info.put("batteryLevel", "" + batteryLevel);
		String batteryPercentage = "";
		// Skipped while charging. For 3.7 the loop passes indexes 0 to 6 and stops at 3.700,
		// giving 30; a value at or below the first entry leaves the percentage empty.
		for (int i = 0; data[9] != 0x01 && i < batteryVoltageTable.length && batteryLevel > batteryVoltageTable[i]; i++) {
			batteryPercentage = "" + (5 * i);
		}
		info.put("batteryPercentage", batteryPercentage);
		String productId = "";
		String[] ksns = { "", "", "" };
		// The longer form needs at least 18 bytes: product id at 12 to 13, three firmware bytes at
		// 14 to 16, then three length-prefixed KSNs from 17.
		if (data.length >= 18) {
			productId = FrameEncoder.toHex(Arrays.copyOfRange(data, 12, 14));
			firmwareVersion += "." + FrameEncoder.toHex(Arrays.copyOfRange(data, 14, 17));
			int pointer = 17;
			for (int i = 0; i < ksns.length; i++) {
				// Each KSN is one length byte followed by that many bytes. A payload that ends
				// where a length byte should be throws, and record asks for the reply again.
				int length = data[pointer++] & 0xFF;
				ksns[i] = FrameEncoder.toHex(Arrays.copyOfRange(data, pointer, pointer + length));
				pointer += length;
			}
		}
		info.put("firmwareVersion", firmwareVersion);
		info.put("productId", productId);
		info.put("pinKsn", ksns[0]);
		info.put("emvKsn", ksns[1]);
		info.put("trackKsn", ksns[2]);
		return info;
	}
}
