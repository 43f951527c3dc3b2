/*
 * Stand-in for a card reader on the serial line. It reads the frames the command layer writes
 * (2-byte code, status byte, 2-byte length, payload, CRC-8) and answers the way the command
 * layer's response handler reads them: device information, a card check with an inserted chip
 * card or a swiped one, an EMV transaction that asks for online processing and ends approved or
 * declined by the host's authorisation response code (tag 8A), PIN entry (on its own keypad or
 * sent by the host), cancels. Commands it does not know are
 * answered with status 0x0D (not supported). It runs on one end of a pseudo-terminal pair (socat);
 * the host end is given to the SerialPort stand-in through the system property serialport.path.
 */
package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ReaderStandIn implements Runnable {

	private final InputStream in;
	private final OutputStream out;
	private volatile boolean running = true;
	private final Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
	private boolean amountSet;
	private boolean emvStarted;
	/** Track 2 of a card swiped at the next card check; null: a chip card is inserted. */
	public volatile String swipedTrack2;
	/** The PIN the cardholder keys in on the reader's own keypad. */
	public volatile String keypadPin = "1234";

	public ReaderStandIn(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		deviceInfo.put("D3", BytesToText.asciiToHex("WP3"));            // product id
		deviceInfo.put("D7", BytesToText.asciiToHex("1.00.00"));        // firmware version
		deviceInfo.put("DF12", BytesToText.asciiToHex("1.0"));          // hardware version
		deviceInfo.put("D8", "0102030405060708");                       // uid
		deviceInfo.put("DF826E", BytesToText.asciiToHex("SN0000001"));  // serial number
		deviceInfo.put("DF8237", BytesToText.asciiToHex("80"));         // battery percentage
	}

	/**
	 * Opens the device end of a pseudo-terminal and answers on it in a daemon thread.
	 */
	public static ReaderStandIn start(File device) throws IOException {
		ReaderStandIn reader = new ReaderStandIn(new FileInputStream(device), new FileOutputStream(device));
		Thread thread = new Thread(reader, "reader-stand-in");
		thread.setDaemon(true);
		thread.start();
		return reader;
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			while (running) {
				byte[] head = readFully(5);
				int len = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
				byte[] rest = readFully(len + 1);
				byte[] frame = new byte[len + 6];
				System.arraycopy(head, 0, frame, 0, 5);
				System.arraycopy(rest, 0, frame, 5, rest.length);
				if (Checksum.compute(Arrays.copyOf(frame, len + 5)) != frame[len + 5]) {
					continue;
				}
				answer(new Packet(frame));
			}
		} catch (IOException e) {
			// the line was closed
		}
	}

	private byte[] readFully(int n) throws IOException {
		byte[] buffer = new byte[n];
		int read = 0;
		while (read < n) {
			int r = in.read(buffer, read, n - read);
			if (r < 0) {
				throw new IOException("closed");
			}
			read += r;
		}
		return buffer;
	}

	private synchronized void send(byte[] code, byte status, String tlv) throws IOException {
		byte[] payload = tlv == null || tlv.length() == 0 ? null : BytesToText.hexToBytes(tlv);
		out.write(new Packet(code, (byte) 0, status, payload).toBytes());
		out.flush();
	}

	private void send(byte[] code, String tlv) throws IOException {
		send(code, (byte) 0, tlv);
	}

	private static boolean is(Packet packet, byte[] code) {
		return Arrays.equals(packet.getHeader(), code);
	}

	private static String tlv(String tag, String value) {
		return tag + BytesToText.encodeLength(value.length() / 2) + value;
	}

	private void answer(Packet command) throws IOException {
		byte[] code = command.getHeader();
		if ((code[0] & 0x80) == 0 || (code[1] & 1) == 1) {
			// acknowledgements of the reader's own requests need no answer
			return;
		}
		List<TreeNode> tags = TlvParser.parse(BytesToText.bytesToHex(command.getPayload()));
		if (is(command, CommandCodes.cmd8000)) {
			String wanted = TlvParser.find(tags, "DF0A").value;
			String reply = "";
			for (String tag : BytesToText.parseTags(wanted == null ? "" : wanted)) {
				if (deviceInfo.containsKey(tag)) {
					reply += tlv(tag, deviceInfo.get(tag));
				}
			}
			send(CommandCodes.DEVICE_INFO, reply);
		} else if (is(command, CommandCodes.cmd8010)) {
			send(CommandCodes.BUTTON_RESULT, tlv("DE", "00") + tlv("DF59", TlvParser.find(tags, "DF59").value));
		} else if (is(command, CommandCodes.cmd8100)) {
			String mode = TlvParser.find(tags, "DF0E").value;
			send(CommandCodes.CHECK_CARD_STATUS, tlv("DF0E", mode == null ? "03" : mode));
			if (swipedTrack2 != null) {
				// the tracks as read, with the key serial number (not enciphered: no keys)
				String track2 = BytesToText.asciiToHex(swipedTrack2);
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "02") + tlv("DF07", "FFFF9876543210E00002")
						+ tlv("D1", track2) + tlv("DF827A", BytesToText.toText((byte) (track2.length() / 2))));
			} else {
				// a chip card is inserted
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "01"));
			}
		} else if (is(command, CommandCodes.cmd8206)) {
			amountSet = TlvParser.find(tags, "9F02").value != null;
			send(CommandCodes.KEY_NOTICE, "");
			if (amountSet && emvStarted) {
				// the amount the running transaction asked for: it goes online
				send(CommandCodes.ONLINE_REQUEST, "");
			}
		} else if (is(command, CommandCodes.cmd8200)) {
			send(CommandCodes.START_NOTICE, "");
			emvStarted = true;
			if (!amountSet) {
				send(CommandCodes.AMOUNT_REQUEST, "");
			} else {
				send(CommandCodes.ONLINE_REQUEST, "");
			}
		} else if (is(command, CommandCodes.cmd828A)) {
			String response = TlvParser.find(TlvParser.parse(TlvParser.find(tags, "DF24").value), "8A").value;
			send(CommandCodes.ONLINE_NOTICE, "");
			// 8A "00" (ASCII 3030) approves; any other answer declines
			send(CommandCodes.TRANSACTION_RESULT, tlv("DF2A", "3030".equals(response) ? "00" : "02"));
			amountSet = false;
			emvStarted = false;
		} else if (is(command, CommandCodes.cmd8104)) {
			// ready for the PIN on its own keypad, where the cardholder keys it in
			send(CommandCodes.INPUT_METHOD_RESULT, tlv("DE", "00") + tlv("DF8205", "01"));
			StringBuilder digits = new StringBuilder();
			for (char c : keypadPin.toCharArray()) {
				digits.append('0').append(c);
			}
			send(CommandCodes.PIN_ENTRY_RESULT, pinEntryResult(digits.toString()));
		} else if (is(command, CommandCodes.cmd8214)) {
			String digits = TlvParser.find(tags, "DF28").value;
			send(CommandCodes.ECHO_NOTICE, "");
			send(CommandCodes.PIN_ENTRY_RESULT, pinEntryResult(digits));
		} else {
			send(code, (byte) 0x0D, null);
		}
	}

	/**
	 * The PIN entry result for the entered digits (one byte each): cancelled when there are none.
	 */
	private static String pinEntryResult(String digitBytes) {
		if (digitBytes == null || digitBytes.length() == 0) {
			return tlv("DF51", "01");
		}
		return tlv("DF51", "00") + tlv("CE", pinBlock(digitBytes)) + tlv("DF05", "FFFF9876543210E00001");
	}

	/**
	 * A clear PIN block: digit count, the digits, F padding (not enciphered: the stand-in holds no
	 * keys).
	 */
	private static String pinBlock(String digitBytes) {
		StringBuilder block = new StringBuilder();
		block.append(Integer.toHexString(digitBytes.length() / 2).toUpperCase());
		for (int i = 1; i < digitBytes.length(); i += 2) {
			block.append(digitBytes.charAt(i));
		}
		while (block.length() < 16) {
			block.append('F');
		}
		return block.toString();
	}
}
