/*
 * Stand-in for a card reader on the serial line. It reads the frames the command layer writes
 * (2-byte code, status byte, 2-byte length, payload, CRC-8) and answers the way the command
 * layer's response handler reads them: device information, a card check with an inserted (or
 * tapped) chip card or a swiped one, each taken only in a card-check mode that allows it, an EMV
 * transaction (with a pick among the chip's applications when it offers several, and the display texts of a sale) that asks for online processing (the card's PAN and the host's amount and currency in DF3B) and ends approved or
 * declined by the host's authorisation response code (tag 8A), PIN entry (on its own keypad or
 * sent by the host, bypassed when the host sends none), a PIN block of a PIN the host gives, a phone number and an account type keyed on its keypad, cancels, terminal, GPRS and WiFi settings it keeps
 * and reads back (one setting in E0, several in E1), EMV application (AID) parameters it keeps by index and reads back, CA public keys it takes
 * when their SHA-1 check value matches, lists, finds by RID and index and reads back by location, amount entry on its keypad (the digits a test keys in with keyIn), receipts
 * printed from the blocks the host sends (refused when it is out of paper), the inserted chip card powered on and answering APDUs
 * (SELECT of its one application), the card's EMV data (PAN, expiry date), an NFC tag found in its field when detection starts (UID) and removed when it stops and an NDEF record it keeps for data exchange (MIFARE keys checked by the authentication type given), session
 * keys enciphered under its terminal master key and checked by their check value, data enciphered under its data key, LEDs set, power-down, a session start answered without a session key (its firmware runs none). Commands it does not know are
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
	/** The amount (9F02) and currency (5F2A) the host set, as the online request carries them. */
	private String amountTags = "";
	private boolean emvStarted;
	/** The applications the chip card offers for the cardholder to pick; null: one, taken at once. */
	public volatile String[] cardApplications;
	/** Track 2 of a card swiped at the next card check; null: a chip card is inserted. */
	public volatile String swipedTrack2;
	/** The PIN the cardholder keys in on the reader's own keypad; null: the PIN is asked of the phone. */
	public volatile String keypadPin = "1234";
	/** The phone number the cardholder keys in on the reader's keypad. */
	public volatile String keypadPhone = "5550123";
	/** The account type the cardholder picks on the keypad, from 1. */
	public volatile int keypadAccount = 2;
	private final Hashtable<String, String> terminalSettings = new Hashtable<String, String>();
	/** Certification authority public keys by location: each the TLVs of one stored key. */
	private final java.util.TreeMap<String, String> capks = new java.util.TreeMap<String, String>();
	private final Hashtable<String, Hashtable<String, String>> applications = new Hashtable<String, Hashtable<String, String>>();
	private String amountCurrencyCode;
	private final ByteArrayOutputStream receipt = new ByteArrayOutputStream();
	private int receiptsToPrint;
	/** The printer is out of paper (or its cover open): a print is refused at its start. */
	public volatile boolean paperOut;
	private boolean cardPowered;
	private static final String CARD_ATR = "3B02145011";
	private static final String CARD_AID = "A0000000031010";
	/** The chip card's PAN. */
	public static final String CARD_PAN = "4761739001010010";
	private static final String TAG_UID = "04A1B2C3D4E5F6";
	private String ndefRecord = "";
	/** The MIFARE keys of the tag's sector: A (authentication type 60) and B (61). */
	public static final String MIFARE_KEY_A = "FFFFFFFFFFFF", MIFARE_KEY_B = "A0A1A2A3A4A5";
	/** The mode each LED was last set to, by index from 0 (00 default, 01 on, 02 off, 03 flash). */
	public final Hashtable<Integer, String> leds = new Hashtable<Integer, String>();
	/** The terminal master key at index 0 (a test key: the stand-in is no secure reader). */
	public static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
	/** The key it enciphers data under (a test key too). */
	public static final String DATA_KEY = "89ABCDEF01234567FEDCBA9876543210";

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
		} else if (is(command, CommandCodes.cmd8004)) {
			send(CommandCodes.SHUTDOWN_RESULT, tlv("DE", "00"));
		} else if (is(command, CommandCodes.cmd8312)) {
			// its firmware runs no sessions: the answer carries no session key
			send(CommandCodes.SESSION_KEY, "");
		} else if (is(command, CommandCodes.cmd8010)) {
			send(CommandCodes.BUTTON_RESULT, tlv("DE", "00") + tlv("DF59", TlvParser.find(tags, "DF59").value));
		} else if (is(command, CommandCodes.cmd8100)) {
			// the card check waits in the mode it is given (swipe or insert when none is)
			String mode = TlvParser.find(tags, "DF0E").value;
			int takes = takes(mode == null ? "03" : mode);
			if (takes < 0) {
				send(CommandCodes.CHECK_CARD_STATUS, tlv("DF822D", BytesToText.asciiToHex("invalid mode")));
				return;
			}
			send(CommandCodes.CHECK_CARD_STATUS, tlv("DF0E", mode == null ? "03" : mode));
			if (swipedTrack2 == null ? (takes & (INSERT | TAP)) == 0 : (takes & SWIPE) == 0) {
				// the card is not taken in this mode: the wait ends with no card
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "00"));
			} else if (swipedTrack2 == null && (takes & INSERT) == 0) {
				// the chip card is tapped
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "03"));
			} else if (swipedTrack2 != null) {
				// the tracks as read, with the key serial number (not enciphered: no keys)
				String track2 = BytesToText.asciiToHex(swipedTrack2);
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "02") + tlv("DF07", "FFFF9876543210E00002")
						+ tlv("D1", track2) + tlv("DF827A", BytesToText.toText((byte) (track2.length() / 2))));
			} else {
				// a chip card is inserted
				send(CommandCodes.CARD_CHECK_RESULT, tlv("DF50", "01"));
			}
		} else if (is(command, CommandCodes.cmd8206)) {
			String amount = TlvParser.find(tags, "9F02").value;
			String currency = TlvParser.find(tags, "5F2A").value;
			amountSet = amount != null;
			amountTags = amountSet ? tlv("9F02", amount) + (currency == null ? "" : tlv("5F2A", currency)) : "";
			send(CommandCodes.KEY_NOTICE, "");
			if (amountSet && emvStarted) {
				// the amount the running transaction asked for: it goes online
				send(CommandCodes.ONLINE_REQUEST, onlineRequest());
			}
		} else if (is(command, CommandCodes.cmd8200)) {
			// the chip card is inserted or tapped as the mode allows (any when none is given)
			String mode = TlvParser.find(tags, "DF0E").value;
			if (mode != null && (takes(mode) < 0 || (takes(mode) & (INSERT | TAP)) == 0)) {
				send(CommandCodes.TRANSACTION_RESULT, tlv("DF822D", BytesToText.asciiToHex("card not taken in mode " + mode)));
				return;
			}
			send(CommandCodes.START_NOTICE, "");
			// its display: processing (DF0D 18)
			send(CommandCodes.DISPLAY_MESSAGE, tlv("DF0D", "18"));
			emvStarted = true;
			if (cardApplications != null) {
				// the chip offers several applications: the cardholder's pick (820C) goes on
				String names = "";
				for (String name : cardApplications) {
					names += BytesToText.asciiToHex(name) + "00";
				}
				send(CommandCodes.MULTIPLE_INPUT, tlv("DF27", names) + tlv("DF3E", "00"));
			} else {
				askAmountOrGoOnline();
			}
		} else if (is(command, CommandCodes.cmd820C) && emvStarted) {
			String picked = TlvParser.find(tags, "DF24").value;
			if (picked == null || cardApplications == null || Integer.parseInt(picked, 16) >= cardApplications.length) {
				send(CommandCodes.TRANSACTION_RESULT, tlv("DF2A", "01"));
				emvStarted = false;
			} else {
				askAmountOrGoOnline();
			}
		} else if (is(command, CommandCodes.cmd828A)) {
			String response = TlvParser.find(TlvParser.parse(TlvParser.find(tags, "DF24").value), "8A").value;
			send(CommandCodes.ONLINE_NOTICE, "");
			// 8A "00" (ASCII 3030) approves; any other answer declines
			send(CommandCodes.TRANSACTION_RESULT, tlv("DF2A", "3030".equals(response) ? "00" : "02"));
			// its display: approved (03) or declined (07), then thank you (2E)
			send(CommandCodes.DISPLAY_MESSAGE, tlv("DF0D", "3030".equals(response) ? "03" : "07"));
			send(CommandCodes.DISPLAY_MESSAGE, tlv("DF0D", "2E"));
			amountSet = false;
			emvStarted = false;
		} else if (is(command, CommandCodes.cmd8104) && keypadPin == null) {
			// no PIN on the keypad: the phone is asked for it and sends it (8214)
			send(CommandCodes.INPUT_METHOD_RESULT, tlv("DE", "00") + tlv("DF8205", "00"));
		} else if (is(command, CommandCodes.cmd8104)) {
			// ready for the PIN on its own keypad, where the cardholder keys it in
			send(CommandCodes.INPUT_METHOD_RESULT, tlv("DE", "00") + tlv("DF8205", "01"));
			send(CommandCodes.PIN_ENTRY_RESULT, pinEntryResult(digitBytes(keypadPin)));
		} else if (is(command, CommandCodes.cmd8214)) {
			// no digits from the host: PIN entry is bypassed
			String digits = TlvParser.find(tags, "DF28").value;
			send(CommandCodes.ECHO_NOTICE, "");
			send(CommandCodes.PIN_ENTRY_RESULT, digits == null || digits.length() == 0 ? tlv("DF51", "04") : pinEntryResult(digits));
		} else if (is(command, CommandCodes.cmd8236)) {
			// a PIN the host gives (DF28, one hex digit a digit) made into a PIN block
			String pin = TlvParser.find(tags, "DF28").value;
			send(CommandCodes.PIN_BLOCK_RESULT, pin == null ? tlv("DE", "01") + tlv("DF822D", BytesToText.asciiToHex("no PIN"))
					: tlv("DE", "00") + tlv("CE", pinBlock(digitBytes(pin))) + tlv("DF05", "FFFF9876543210E00004"));
		} else if (is(command, CommandCodes.cmd822E)) {
			// the inserted chip card's EMV data (DF46): its PAN and expiry date
			send(CommandCodes.EMV_DATA, tlv("DF46", tlv("5A", CARD_PAN) + tlv("5F24", "251231")));
		} else if (is(command, CommandCodes.PHONE_ENTRY_START)) {
			// the cardholder keys the phone number on the reader's keypad: one byte a digit
			send(CommandCodes.PHONE_ENTRY_CANCEL, tlv("DE", "00"));
			send(CommandCodes.PHONE_ENTRY, tlv("DF56", "00") + tlv("DF2D", digitBytes(keypadPhone)));
		} else if (is(command, CommandCodes.cmd810E)) {
			// the data enciphered under its data key (triple DES, ECB, zero padded), with the key's serial number
			String data = TlvParser.find(tags, "DF1E").value;
			send(CommandCodes.PROVISION_RESULT, tlv("DE", "00"));
			if (data == null) {
				send(CommandCodes.ENCRYPTED_DATA, tlv("DE", "01"));
				return;
			}
			while (data.length() % 16 != 0) {
				data += "0";
			}
			send(CommandCodes.ENCRYPTED_DATA, tlv("DE", "00") + tlv("DF1F", tripleDes(DATA_KEY, data, true)) + tlv("DF06", "FFFF9876543210E00003"));
		} else if (is(command, CommandCodes.cmd8316)) {
			// each LED in its own E5 block: index (DF8614) and mode (DF8615), then the LEDs are set
			int set = 0;
			for (TreeNode block : tags) {
				if (block.tag.equalsIgnoreCase("E5")) {
					List<TreeNode> led = TlvParser.parse(block.value);
					leds.put(Integer.parseInt(TlvParser.find(led, "DF8614").value, 16), TlvParser.find(led, "DF8615").value);
					set++;
				}
			}
			send(CommandCodes.MODE_CHECK, set == 0 ? tlv("DE", "01") + tlv("DF822D", BytesToText.asciiToHex("no LED")) : tlv("DE", "00"));
			if (set > 0) {
				send(CommandCodes.CONTROL_RESULT, tlv("DE", "00"));
			}
		} else if (is(command, CommandCodes.SELECTION_START)) {
			// the cardholder picks an account type on the keypad: one of those offered (DF860D), else an invalid selection
			String offered = TlvParser.find(tags, "DF860D").value;
			send(CommandCodes.ENABLE_RESULT, tlv("DE", offered == null ? "01" : "00"));
			if (offered != null) {
				boolean valid = keypadAccount >= 1 && keypadAccount <= Integer.parseInt(offered, 16);
				send(CommandCodes.SELECTION_RESULT, tlv("DF860E", valid ? "00" : "03") + tlv("DF860C", String.format("%02X", keypadAccount)));
			}
		} else if (is(command, CommandCodes.cmd8272) && TlvParser.find(tags, "E1").value != null) {
			// several settings in E1: an application's parameters under its index (DF837C), else
			// terminal settings
			List<TreeNode> settings = TlvParser.parse(TlvParser.find(tags, "E1").value);
			String index = TlvParser.find(settings, "DF837C").value;
			Hashtable<String, String> application = new Hashtable<String, String>();
			String statuses = "";
			for (TreeNode setting : settings) {
				if (!setting.tag.equalsIgnoreCase("DF837C")) {
					application.put(setting.tag.toUpperCase(), setting.value);
					statuses += tlv(setting.tag.toUpperCase(), "00");
				}
			}
			if (index == null) {
				terminalSettings.putAll(application);
			} else {
				applications.put(index, application);
			}
			send(CommandCodes.SET_DATA, tlv("DE", "00") + tlv("E1", statuses));
		} else if (is(command, CommandCodes.cmd8270) && TlvParser.find(tags, "DF837C").value != null) {
			// an application's parameters: the values it holds (E3), a status for each asked-for tag it lacks (E4)
			Hashtable<String, String> application = applications.get(TlvParser.find(tags, "DF837C").value);
			String values = "";
			String missing = "";
			for (String tag : BytesToText.parseTags(String.valueOf(TlvParser.find(tags, "DF0A").value))) {
				if (application != null && application.containsKey(tag)) {
					values += tlv(tag, application.get(tag));
				} else {
					missing += tlv(tag, "01");
				}
			}
			send(CommandCodes.GET_DATA, tlv("DE", application == null ? "01" : "00") + tlv("E3", values) + tlv("E4", missing));
		} else if (is(command, CommandCodes.cmd8272)) {
			// one setting, wrapped in E0
			String wrapped = TlvParser.find(tags, "E0").value;
			List<TreeNode> setting = wrapped == null ? null : TlvParser.parse(wrapped);
			if (setting == null || setting.size() != 1) {
				send(CommandCodes.SET_DATA, tlv("DF55", "03"));
			} else {
				String tag = setting.get(0).tag.toUpperCase();
				terminalSettings.put(tag, setting.get(0).value);
				send(CommandCodes.SET_DATA, tlv("DE", "00") + tlv("E0", tlv(tag, "00")));
			}
		} else if (is(command, CommandCodes.cmd8270)) {
			// the settings asked for (DF0A): one in E0, several in E1; the values held, else each tag's status
			String wanted = TlvParser.find(tags, "DF0A").value;
			List<String> asked = BytesToText.parseTags(wanted == null ? "" : wanted);
			String values = "";
			String missing = "";
			for (String tag : asked) {
				String value = terminalSettings.get(tag);
				values += value == null ? "" : tlv(tag, value);
				missing += tlv(tag, "01");
			}
			String wrapper = asked.size() == 1 ? "E0" : "E1";
			send(CommandCodes.GET_DATA, values.length() == 0 ? tlv("DE", "01") + tlv(wrapper, missing) : tlv("DE", "00") + tlv(wrapper, values));
		} else if (is(command, CommandCodes.AMOUNT_START)) {
			amountCurrencyCode = TlvParser.find(tags, "5F2A").value;
			send(CommandCodes.READER_RESULT, tlv("DE", amountCurrencyCode == null ? "01" : "00"));
		} else if (is(command, CommandCodes.cmd8108)) {
			String count = TlvParser.find(tags, "DF19").value;
			receiptsToPrint = count == null ? 1 : Integer.parseInt(count, 16);
			receipt.reset();
			// printer ready (no error status), then ready for the receipt data; without paper, status 01 ends it
			send(CommandCodes.PRINT_STATUS, tlv("DF52", paperOut ? "01" : "00"));
			if (!paperOut) {
				send(CommandCodes.RECEIPT_REQUEST, "");
			}
		} else if (is(command, CommandCodes.firmwareBlockCommand)) {
			int last = Integer.parseInt(TlvParser.find(tags, "DF8223").value, 16);
			int index = Integer.parseInt(TlvParser.find(tags, "DF8222").value, 16);
			String block = TlvParser.find(tags, "DF1C").value;
			if (block != null) {
				receipt.write(BytesToText.hexToBytes(block), 0, block.length() / 2);
			}
			if (index < last) {
				send(CommandCodes.FIRMWARE_PROGRESS, tlv("DF8222", String.format("%02X", index + 1)));
			} else {
				// printed: an empty receipt is a wrong printer command
				send(CommandCodes.PRINT_RESULT, tlv("DF52", receipt.size() > 0 && receiptsToPrint > 0 ? "00" : "02"));
			}
		} else if (is(command, CommandCodes.cmd8286)) {
			String rid = TlvParser.find(tags, "DF8250").value;
			String index = TlvParser.find(tags, "9F22").value;
			String modulus = TlvParser.find(tags, "DF824D").value;
			String exponent = TlvParser.find(tags, "DF824E").value;
			String checksum = TlvParser.find(tags, "DF824F").value;
			if (rid == null || index == null || modulus == null || exponent == null || checksum == null
					|| !sha1(rid + index + modulus + exponent).equalsIgnoreCase(checksum)) {
				send(CommandCodes.CONFIG_RESULT, tlv("DE", "01"));
				return;
			}
			String location = capkLocation(rid, index);
			if (location == null) {
				location = String.format("%02X", capks.size() + 1);
			}
			capks.put(location, tlv("DF824A", location) + tlv("DF8250", rid) + tlv("9F22", index) + tlv("DF824D", modulus)
					+ tlv("DF824E", exponent) + tlv("DF824F", checksum));
			send(CommandCodes.CONFIG_RESULT, tlv("DE", "00"));
		} else if (is(command, CommandCodes.cmd8284)) {
			// the location of the key with this RID (DF824B here) and index
			String location = capkLocation(TlvParser.find(tags, "DF824B").value, TlvParser.find(tags, "9F22").value);
			send(CommandCodes.STRING_DATA, location == null ? tlv("DE", "01") : tlv("DE", "00") + tlv("DF824A", location));
		} else if (is(command, CommandCodes.cmd8282)) {
			String key = capks.get(String.valueOf(TlvParser.find(tags, "DF824A").value).toUpperCase());
			send(CommandCodes.CURRENT_APPLICATION, key == null ? tlv("DE", "01") : tlv("DE", "00") + tlv("E0", key));
		} else if (is(command, CommandCodes.cmd8280)) {
			String list = tlv("DE", "00");
			for (String key : capks.values()) {
				list += tlv("E0", key);
			}
			send(CommandCodes.APPLICATION_LIST, list);
		} else if (is(command, CommandCodes.cmd8250)) {
			cardPowered = true;
			send(CommandCodes.SAM_POWER_ON, tlv("DE", "00") + tlv("DF13", CARD_ATR) + tlv("DF42", String.format("%02X", CARD_ATR.length() / 2)));
		} else if (is(command, CommandCodes.cmd8252)) {
			send(CommandCodes.SAM_POWER_OFF, tlv("DE", cardPowered ? "00" : "01"));
			cardPowered = false;
		} else if (is(command, CommandCodes.cmd8254)) {
			String apdu = TlvParser.find(tags, "DF14").value;
			if (!cardPowered || apdu == null) {
				send(CommandCodes.SAM_APDU, tlv("DE", "01"));
			} else {
				String response = cardResponse(apdu.toUpperCase());
				send(CommandCodes.SAM_APDU, tlv("DE", "00") + tlv("DF15", response) + tlv("DF43", String.format("%02X", response.length() / 2)));
			}
		} else if (is(command, CommandCodes.cmd8260)) {
			// detection started: ready to read (status light), the tag in the field is found and read (success tone)
			send(CommandCodes.NFC_ERROR, "");
			send(CommandCodes.READER_STATUS, tlv("DF837D", "0300"));
			send(CommandCodes.NFC_STATUS, tlv("DF835A", "01") + tlv("DF821D", TAG_UID));
			send(CommandCodes.READER_STATUS, tlv("DF837D", "0501"));
		} else if (is(command, CommandCodes.cmd8262)) {
			// detection stopped: the tag is taken out of the field
			send(CommandCodes.NFC_NOTICE, "");
			send(CommandCodes.NFC_STATUS, tlv("DF835A", "03"));
		} else if (is(command, CommandCodes.cmd8264)) {
			// data exchange with the tag in the field
			String write = TlvParser.find(tags, "DF8359").value;
			if (write != null) {
				ndefRecord = write;
			}
			String read = TlvParser.find(tags, "DF8358").value;
			// a MIFARE key is checked against the sector's key of the authentication type given
			String key = TlvParser.find(tags, "DF8500").value;
			String authType = TlvParser.find(tags, "DF8508").value;
			String sectorKey = "60".equals(authType) ? MIFARE_KEY_A : "61".equals(authType) ? MIFARE_KEY_B : null;
			if (key != null && !key.equalsIgnoreCase(sectorKey)) {
				send(CommandCodes.NDEF_RESULT, tlv("DE", "01") + tlv("DF822D", BytesToText.asciiToHex("authentication failed")));
				return;
			}
			send(CommandCodes.NDEF_RESULT, tlv("DE", "00") + (read != null && ndefRecord.length() > 0 ? tlv("DF8359", ndefRecord) : ""));
		} else if (is(command, CommandCodes.cmd8306)) {
			String index = TlvParser.find(tags, "DF47").value;
			String encrypted = TlvParser.find(tags, "DF4A").value;
			String kcv = TlvParser.find(tags, "DF4B").value;
			String key = index != null && Integer.parseInt(index, 16) == 0 && encrypted != null && encrypted.length() == 32
					? tripleDes(MASTER_KEY, encrypted, false) : null;
			if (key != null && kcv != null && checkValue(key).equalsIgnoreCase(kcv)) {
				send(CommandCodes.ENABLE_DATA_RESULT, tlv("DE", "00"));
			} else {
				send(CommandCodes.ENABLE_DATA_RESULT, tlv("DE", "01") + tlv("DF822D", BytesToText.asciiToHex("KCV mismatch")));
			}
		} else {
			send(code, (byte) 0x0D, null);
		}
	}

	private void askAmountOrGoOnline() throws IOException {
		send(amountSet ? CommandCodes.ONLINE_REQUEST : CommandCodes.AMOUNT_REQUEST, amountSet ? onlineRequest() : "");
	}

	/** The online request: its TLV (DF3B) holds the card's PAN and the amount and currency the host set. */
	private String onlineRequest() {
		return tlv("DF3B", tlv("5A", CARD_PAN) + amountTags);
	}

	private static final int SWIPE = 1, INSERT = 2, TAP = 4;

	/**
	 * The ways of presenting a card that a card-check mode (DF0E) takes: 01 swipe, 02 insert,
	 * 03 swipe or insert, 04 tap, 05 swipe or tap, 06 insert or tap, 07 any, 09 none (manual PAN
	 * entry); -1 for a code that is no mode.
	 */
	private static int takes(String mode) {
		int code = Integer.parseInt(mode, 16);
		return code >= 1 && code <= 7 ? code : code == 9 ? 0 : -1;
	}

	/** The location of the stored key with this RID and index, or null. */
	private String capkLocation(String rid, String index) {
		for (java.util.Map.Entry<String, String> stored : capks.entrySet()) {
			List<TreeNode> key = TlvParser.parse(stored.getValue());
			if (String.valueOf(rid).equalsIgnoreCase(TlvParser.find(key, "DF8250").value) && String.valueOf(index).equalsIgnoreCase(TlvParser.find(key, "9F22").value)) {
				return stored.getKey();
			}
		}
		return null;
	}

	private static String sha1(String hex) {
		try {
			return BytesToText.bytesToHex(java.security.MessageDigest.getInstance("SHA-1").digest(BytesToText.hexToBytes(hex)));
		} catch (java.security.NoSuchAlgorithmException e) {
			return "";
		}
	}

	/** Triple DES (ECB, double-length key) over hex data. */
	public static String tripleDes(String keyHex, String dataHex, boolean encrypt) {
		try {
			byte[] k = BytesToText.hexToBytes(keyHex);
			byte[] key = new byte[24];
			System.arraycopy(k, 0, key, 0, 16);
			System.arraycopy(k, 0, key, 16, 8);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, "DESede"));
			return BytesToText.bytesToHex(cipher.doFinal(BytesToText.hexToBytes(dataHex)));
		} catch (java.security.GeneralSecurityException e) {
			return null;
		}
	}

	/** A key's check value: the first three bytes of zeros enciphered under it. */
	public static String checkValue(String keyHex) {
		return tripleDes(keyHex, "0000000000000000", true).substring(0, 6);
	}

	/**
	 * The chip card's answer: SELECT by name of its application gives its FCI, of any other name
	 * "file not found"; other instructions are not supported.
	 */
	private static String cardResponse(String apdu) {
		if (!apdu.startsWith("00A40400") || apdu.length() < 10) {
			return "6D00";
		}
		int lc = Integer.parseInt(apdu.substring(8, 10), 16);
		if (apdu.length() < 10 + lc * 2 || !apdu.substring(10, 10 + lc * 2).equals(CARD_AID)) {
			return "6A82";
		}
		String fci = tlv("84", CARD_AID) + tlv("A5", tlv("50", BytesToText.asciiToHex("CREDIT")));
		return tlv("6F", fci) + "9000";
	}

	/**
	 * The cardholder keys an amount (in minor units) on the reader's keypad while amount input is
	 * enabled: the reader reports it as 9F02 in the currency it was enabled with.
	 */
	public void keyIn(String minorUnits) throws IOException {
		if (amountCurrencyCode == null) {
			return;
		}
		String amount = minorUnits;
		while (amount.length() < 12) {
			amount = "0" + amount;
		}
		send(CommandCodes.AMOUNT_RESULT, tlv("DF53", "00") + tlv("9F02", amount) + tlv("5F2A", amountCurrencyCode) + tlv("5F36", "02"));
	}

	/** The digits one byte each, as the keypad sends them: "1234" is 01020304. */
	private static String digitBytes(String digits) {
		StringBuilder b = new StringBuilder();
		for (char c : digits.toCharArray()) {
			b.append('0').append(c);
		}
		return b.toString();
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
