package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.CalibrationListener.AudioMode;
import com.bbpos.bbdevice001.CalibrationListener.CheckCardMode;
import com.bbpos.bbdevice001.CalibrationListener.ErrorCode;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Builds hex TLV payloads and sends them as packets over the shared link. All state that drives
 * sending is static, so every instance shares one link, one lastCommand and one resend count.
 */
class CancelChecker {
	private static final String className = CancelChecker.class.getName();
	private static DataListener link;
	private static CalibrationListener controller;

	protected static String cardholderText = "";
	protected static String firmwareVersion = "";
	protected static int currentStep = -1;
	protected static String commandText = "";
	private static Packet lastCommand;
	private static Packet pendingCommand;
	private static int retryCount2 = 0;
	
	protected static boolean amountSet = false;
	protected static boolean busy = false;
	private static boolean pinPending = false;

	private static String[] tagNames;
	private static String[] tagValues;
	private static String[] hexCommands;
	private static String[] errorNames;
	private static int maxRetries;
	private static int timeoutMs;
	
	private static Hashtable<Integer, String> lastResult;
	private static byte[] firmwareImage;

	protected int retryCount = 0;

	/**
	 * Packets sent here are not stored in lastCommand, so resendLastCommand never repeats them,
	 * and retryCount2 is left unchanged.
	 */
	protected void sendCommand(byte[] header, byte type, byte[] data) {
		Packet pkt = new Packet(header, (byte) 0x00, type, data);
		link.send(pkt);
	}
	protected void sendCommandWithoutData(byte[] header, byte type) {
		sendCommand(header, type, null);
	}
	/**
	 * Sends a copy of lastCommand with its code set to status. It goes out again only while
	 * retryCount2 is 0 or 1; every new command resets the count. With no lastCommand and the limit
	 * not reached, nothing is sent and the count stays as it is.
	 */
	protected void resendLastCommand(byte status) {
		// The last command is sent again at most twice before an error is reported
		if (retryCount2 < 2) {
			if (lastCommand != null) {
				retryCount2++;

				Packet pkt = lastCommand.copy();
				pkt.setCode(status);
				link.send(pkt);
			}
		}
		else {
			// Once the resends are used up, status 0x00 or 0x0f is reported as CRC_ERROR and any
			// other status as COMM_ERROR.
			if (status != (byte) 0x00 && status != (byte) 0x0f) {
				controller.onError(ErrorCode.COMM_ERROR, "");
			}
			else {
				controller.onError(ErrorCode.CRC_ERROR, "");
			}
		}
	}
	protected boolean sendFrameFillCommand() {
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return false;
		}
		String result = "";
		// The frame length for the current mode sizes the whole payload. The filler gets the frame
		// length minus 10 minus the bytes already built: a frame of 100 with a 5-byte DF39 entry
		// (10 hex chars) gives 85 filler bytes valued 0 to 84, and i & 0xff wraps values past 255.
		// The mode must have an entry in frameLengths, and its length must exceed 10 plus the DF39
		// entry, or the allocation throws.
		String temp = BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
		result += temp;
		// Fill the rest of the frame with counting bytes
		byte[] filler = new byte[DataListener.frameLengths.get(link.getMode()).intValue() - 10 - result.length() / 2];
		for (int i = 0; i < filler.length; i++) {
			filler[i] = (byte) (i & 0xff);
		}
		result += BytesToText.encodeTlv(filler, "DF45");

		// For these two firmware versions linkReady is cleared, so in audio mode the next threaded
		// command calls startLink again before sending.
		if (firmwareVersion.equalsIgnoreCase("9.00.13.21") || firmwareVersion.equalsIgnoreCase("9.00.12.20")) {
			link.linkReady = false;
		}

		retryCount2 = 0;
		lastCommand = new Packet(CommandCodes.cmd800E, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
		return true;
	}
	/**
	 * maxRetries picks the same entry from tagNames, tagValues and hexCommands. It must be a valid
	 * index into all three, and it is not advanced here. Each length is the hex string length over
	 * two, so the values must have an even number of hex chars.
	 */
	protected void sendTagEntry() {
		if (link == null) {
			controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		String name = tagNames[maxRetries];
		String value = tagValues[maxRetries];
		String hex = hexCommands[maxRetries];
		result += "DF2E" + BytesToText.encodeLength(name.length() / 2) + name;
		result += "DF4F" + BytesToText.encodeLength(value.length() / 2) + value;
		result += "DF2B" + BytesToText.encodeLength(hex.length() / 2) + hex;

		retryCount2 = 0;
		lastCommand = new Packet(CommandCodes.cmd8234, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	/**
	 * timeoutMs is the cursor into errorNames. A null array, or a cursor at its end, reports
	 * lastResult instead of sending. The cursor advances before the send, so an entry rejected by
	 * the device is not retried here.
	 */
	protected void sendNextQueuedCommand() {
		// When every queued entry has been sent, the collected results are reported
		if (errorNames == null || timeoutMs >= errorNames.length) {
			controller.onQueuedCommandsResult(lastResult);
			return;
		}
		if (link == null) {
			controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		result += "DF2B" + BytesToText.encodeLength(errorNames[timeoutMs].length() / 2) + errorNames[timeoutMs];

		timeoutMs++;
		retryCount2 = 0;
		lastCommand = new Packet(CommandCodes.cmd8234, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	protected void sendFirmwareBlock(int packetIndex) {
		if (link == null) {
			controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.canSendCommand()) {
			controller.reportNotReady();
			return;
		}
		String result = "";
		// Index of the last 512-byte block of the image
		String temp = BytesToText.toHex((int) Math.ceil(firmwareImage.length / 512.0d) - 1, Integer.class);
		result += "DF8223" + BytesToText.encodeLength(temp.length() / 2) + temp;
		temp = BytesToText.toHex(packetIndex, Integer.class);
		result += "DF8222" + BytesToText.encodeLength(temp.length() / 2) + temp;
		// Blocks are at most 512 bytes and the last one may be shorter. A 1300-byte image gives
		// ceil(1300/512) = 3 blocks, so index 2 is the last, and block 2 holds min(512, 1300 -
		// 1024) = 276 bytes. packetIndex must run from 0 to that last index; a larger one gives an
		// empty block or a negative length.
		byte[] packet = new byte[Math.min(512, firmwareImage.length - packetIndex * 512)];
		System.arraycopy(firmwareImage, packetIndex * 512, packet, 0, packet.length);
		temp = BytesToText.toHex(packet, byte[].class);
		result += "DF1C" + BytesToText.encodeLength(temp.length() / 2) + temp;
		
		retryCount2 = 0;
		lastCommand = new Packet(CommandCodes.firmwareBlockCommand, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
		link.send(lastCommand);
	}
	/**
	 * Each threaded command follows the same order: link null check, readiness check, one
	 * startLink attempt in audio mode when no delegate is set, then handing off to the delegate if
	 * present. If the link is still not ready after startLink, the thread returns without
	 * reporting an error. A delegate that appears during startLink still takes the request.
	 */
	protected void send8214Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.send8214Command();
					return;
				}
				String result = "";
				String temp = "";
				// DF28 goes out with a zero-length value.
				result += "DF28" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8214, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * The delegate takes precedence. Otherwise the link is stopped and the calibrator cancelled,
	 * and only while AudioCalibrator.running is set.
	 */
	protected void cancelCalibration() {
		if (CalibrationListener.delegate != null) {
			CalibrationListener.delegate.cancelCalibration();
			return;
		}
		if (AudioCalibrator.running) {
			link.stopLink();
			AudioCalibrator.cancelCalibration();
		}
	}
	/**
	 * Cancels are all sent as cmd8010, and DF59 carries the header of the command being cancelled,
	 * here the cmd8100 that checkCard sends.
	 */
	protected void cancelCheckCard() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancelCheckCard();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8100);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate present this cancel is not forwarded and CMD_NOT_SUPPORT is reported
	 * instead.
	 */
	protected void cancel823ACommand() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd823A);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8214Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8214Command();
					return;
				}
				String result = "";
				String temp = "";
				// Arrays.equals compares header contents. cmd8104 is cancelled only when the
				// pending command carries that header; otherwise cmd8214 is.
				if (pendingCommand != null && Arrays.equals(pendingCommand.getHeader(), CommandCodes.cmd8104)) {
					temp = BytesToText.bytesToHex(CommandCodes.cmd8104);
				}
				else {
					temp = BytesToText.bytesToHex(CommandCodes.cmd8214);
				}
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8116Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8116Command();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8116);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancel8206Command() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					CalibrationListener.delegate.cancel8206Command();
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8206);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate, checkCardMode is converted in place, so the caller's table is changed. A
	 * wrong type or a null table ends in INPUT_INVALID. Without a delegate, a null table sends
	 * only the DF39 entry. Present keys are appended in this fixed order, and any that fails to
	 * encode aborts the whole request before anything is sent.
	 */
	protected void checkCard(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					try {
						// A value of another type throws here and is reported as INPUT_INVALID by
						// the catch below.
						Object checkCardModeObject = (CheckCardMode) h.get("checkCardMode");
						if (checkCardModeObject != null) {
							h.put("checkCardMode", TypeConverter.convertCheckCardMode((CheckCardMode) checkCardModeObject));
						}
						CalibrationListener.delegate.checkCard(h);
					} catch (Exception e) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
					}
					return;
				}
				String result = BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
				if (h != null) {
					Object temp;
					String temp2;
					try {
						temp = h.get("checkCardMode");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF0E");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("checkCardTimeout");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF60");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("orderID");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF21");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("randomNumber");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "CA");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encPinKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8254");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encDataKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8255");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("encMacKey");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8256");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("amount");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "9F02");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
						temp = h.get("data");
						if (temp != null) {
							temp2 = BytesToText.encodeTlv(temp, "DF8314");
							if (temp2 == null) {
								controller.onError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							result += temp2;
						}
					} catch (Exception e) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}

				// pinPending is cleared on every new check card request that reaches the device.
				pinPending = false;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8100, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancelAccountSelection() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8130);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	protected void cancelSetAmount() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				String temp = BytesToText.bytesToHex(CommandCodes.cmd8202);
				result += "DF59" + BytesToText.encodeLength(temp.length() / 2) + temp;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8010, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * h must not be null. The account type count and selectionTimeout are both required; a missing
	 * or unencodable one gives INPUT_INVALID and nothing is sent.
	 */
	protected void startAccountSelection(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				Object temp = h.get("numberOfAccountTypes");
				if (temp == null) {
					// The key spelled without the second "t" is read only when the first spelling
					// is absent.
					temp = h.get("numberOfAccounTypes");
				}
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF860D");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				temp = h.get("selectionTimeout");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF860B");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8130, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * Only currencyCode is required. currencyCharacters and setAmountTimeout are added when
	 * present, always in this order.
	 */
	protected void setAmount(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					controller.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String result = "";
				Object temp = h.get("currencyCharacters");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF32");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				temp = h.get("currencyCode");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "5F2A");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				else {
					controller.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				temp = h.get("setAmountTimeout");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF65");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8202, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
	/**
	 * With a delegate, "data" is required and must be a String. Without one every key is optional,
	 * and DF39 always leads the payload.
	 */
	protected void encryptData(final Hashtable<String, Object> h) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.canSendCommand()) {
					controller.reportNotReady();
					return;
				}
				if (link.getMode() == AudioMode.AUDIO && !link.linkReady && CalibrationListener.delegate == null) {
					link.startLink();
					if (!link.linkReady && CalibrationListener.delegate == null) {
						return;
					}
				}
				if (CalibrationListener.delegate != null) {
					if (h.containsKey("data")) {
						try {
							CalibrationListener.delegate.encryptData((String) h.get("data"));
						} catch (Exception e) {
							controller.onError(ErrorCode.INPUT_INVALID, "");
						}
					}
					else {
						controller.onError(ErrorCode.INPUT_INVALID, "");
					}
					return;
				}
				String result = "";
				result += BytesToText.encodeTlv(DataListener.frameLengths.get(link.getMode()), "DF39");
				Object temp = h.get("data");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "DF1E");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				temp = h.get("randomNumber");
				if (temp != null) {
					String temp2 = BytesToText.encodeTlv(temp, "CA");
					if (temp2 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp2;
				}
				Object temp2 = h.get("encryptionMethod");
				Object temp3 = h.get("encryptionKeySource");
				Object temp4 = h.get("encryptionPaddingMethod");
				Object temp5 = h.get("macLength");
				// The four settings are encoded as one group when any of them is set; the absent
				// ones are passed as null.
				if (temp2 != null ||
					temp3 != null ||
					temp4 != null ||
					temp5 != null) {
					String temp6 = BytesToText.encodeEncryptionSettings(temp2,
												 temp3,
												 temp4,
												 temp5);
					if (temp6 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("encWorkingKey");
				temp3 = h.get("kcvOfWorkingKey");
				// The working key entry is built only when encWorkingKey is present;
				// kcvOfWorkingKey may still be null.
				if (temp2 != null) {
					String temp6 = BytesToText.encodeWorkingKey(temp2,
												 temp3);
					if (temp6 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("keyUsage");
				if (temp2 != null) {
					String temp6 = BytesToText.encodeTlv(temp2, "DF5A");
					if (temp6 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				temp2 = h.get("initialVector");
				if (temp2 != null) {
					String temp6 = BytesToText.encodeTlv(temp2, "DF1D");
					if (temp6 == null) {
						controller.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					result += temp6;
				}
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd810E, (byte) 0, (byte) 0x00, BytesToText.hexToBytes(result));
				link.send(lastCommand);
			}
		}).start();
	}
}
