/*
 * Turns a command type and a parameter map into sample bytes. buildCommand or buildLegacyCommand
 * lays out the frame. toSignal then appends the checksum, calls AudioSignalEncoder and rewrites
 * each sample for the signal edge and power mode. Every call needs an AudioLinkLayerSettings under
 * "audioLinkLayerSettings" in the map; the other keys depend on the command type.
 */
package com.bbpos.cswiper;

import com.bbpos.bbdevice001.AudioSignalEncoder;
import com.bbpos.bbdevice001.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Builds the audio signal of a swiper command: 8-bit stereo PCM at 44.1 kHz that the runner plays.
 * A command frame is its code, a two-byte big-endian payload length, the payload and a CRC-8 of
 * everything before it; a legacy frame is the code and its CRC-8 only. The frame is played
 * Manchester-coded after the link settings' lead-in, then inverted or lowered as they say.
 */
final class CommandBuilder {

	/**
	 * The code is the first byte of every frame, whichever builder is used.
	 */
	enum CommandType {
		GET_KSN(0x10),
		GET_KSN_BY_COMMAND(0x11),
		GET_DEVICE_INFO(0x12),
		GET_BATTERY_VOLTAGE(0x13),
		ENABLE_SWIPE(0x20),
		ENABLE_SWIPE_WITH_WK(0x21),
		ENABLE_SWIPE_FOR_CPIN(0x22),
		ENABLE_SWIPE_WITH_PIN(0x23),
		ENABLE_SWIPE_WITH_PIN_BY_COMMAND(0x24),
		ENABLE_SWIPE_WITH_WK_AND_AMOUNT(0x25),
		ENABLE_SWIPE_WITH_RANDOM_NUMBER(0x26),
		PIN_ENTRY(0x30),
		PIN_ENTRY_BY_COMMAND(0x31),
		SEND_PIN_KEY_LOCATION(0x32),
		EXCHANGE_DATA(0x40),
		EXCHANGE_APDU(0x41),
		BATCH_EXCHANGE_APDU(0x42),
		SET_KEY(0x50),
		SET_MASTER_KEY(0x51),
		ENCRYPT_EXTERNAL_DATA(0x52);

		private final int code;

		CommandType(int code) {
			this.code = code;
		}

		final int getCode() {
			return code;
		}
	}

	static byte[] buildCommand(CommandType command, HashMap<String, Object> params) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		switch (command) {
		case ENABLE_SWIPE_WITH_WK_AND_AMOUNT:
			// String.getBytes uses the platform default charset, and the count byte keeps only the
			// low 8 bits, so "12.00" gives 05 followed by five bytes.
			byte[] amount = ((String) params.get("amount")).getBytes();
			payload.write(amount.length);
			payload.write(amount, 0, amount.length);
			// the working keys follow
		case ENABLE_SWIPE_WITH_WK:
		case ENABLE_SWIPE_FOR_CPIN:
			// Absent counts default to 0, which gives no keys. Otherwise both arrays must hold at
			// least numOfKeys entries, or the loop throws. keyLength is written but not checked
			// against the key bytes.
			int numOfKeys = intParam(params, "numOfKeys");
			String[] keys = (String[]) params.get("encWorkingKeys");
			String[] kcvs = (String[]) params.get("kcvOfWorkingKeys");
			payload.write(numOfKeys);
			payload.write(intParam(params, "keyLength"));
			for (int i = 0; i < numOfKeys; i++) {
				writeHex(payload, keys[i]);
				writeHex(payload, kcvs[i]);
			}
			break;
		case ENABLE_SWIPE_WITH_PIN_BY_COMMAND:
		case PIN_ENTRY_BY_COMMAND:
			CSwiperController.PINMode mode = (CSwiperController.PINMode) params.get("pinMode");
			// A missing mode is sent as 0, the same byte as ONLINE_PIN.
			payload.write(mode == null ? 0 : mode.ordinal());
			break;
		case SEND_PIN_KEY_LOCATION:
			payload.write(((CSwiperController.PINKeyLocation) params.get("pinKeyLocation")).ordinal());
			break;
		case EXCHANGE_DATA:
			payload.write(intParam(params, "commandSetID"));
			writeData(payload, params.get("data"));
			break;
		case BATCH_EXCHANGE_APDU:
			writeHex(payload, (String) params.get("keyIndex"));
			writeHex(payload, (String) params.get("time"));
			writeHex(payload, (String) params.get("data"));
			break;
		case SET_KEY:
			// data is decimal text and only its low byte is written, so "300" becomes 2C.
			// Non-numeric text throws NumberFormatException.
			payload.write(Integer.parseInt((String) params.get("data")));
			break;
		case ENABLE_SWIPE_WITH_RANDOM_NUMBER:
		case EXCHANGE_APDU:
		case SET_MASTER_KEY:
		case ENCRYPT_EXTERNAL_DATA:
			writeData(payload, params.get("data"));
			break;
		default:
			// GET_KSN and the other unlisted types send an empty payload, so their length bytes
			// are 00 00.
			break;
		}
		byte[] body = payload.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(command.getCode());
		// The length goes high byte first, so a 260-byte payload gives 01 04. write keeps only the
		// low 8 bits of each value, so lengths past 65535 lose their upper bits.
		frame.write(body.length >> 8);
		frame.write(body.length);
		frame.write(body, 0, body.length);
		return toSignal(frame.toByteArray(), params);
	}

	static byte[] buildLegacyCommand(CommandType command, HashMap<String, Object> params) {
		// Unlike buildCommand, there is no length and no payload, and params is read only for the
		// link settings.
		return toSignal(new byte[] { (byte) command.getCode() }, params);
	}

	private static byte[] toSignal(byte[] frame, HashMap<String, Object> params) {
		AudioLinkLayerSettings settings = (AudioLinkLayerSettings) params.get("audioLinkLayerSettings");
		byte[] withCrc = new byte[frame.length + 1];
		System.arraycopy(frame, 0, withCrc, 0, frame.length);
		// The checksum covers every frame byte and is appended as the last byte.
		withCrc[frame.length] = Checksum.compute(frame);
		byte[] signal = AudioSignalEncoder.generateWaveform(withCrc, AudioLinkLayerSettings.BIT_RATE, false, settings.getBits(), 2, 0);
		for (int i = 0; i < signal.length; i++) {
			// Samples are unsigned and centred on 128, so level runs -128..127. FALLING negates
			// before REDUCED halves toward zero: a sample of 0 gives -128, then 128, then 64, and
			// is written as 192. Only FALLING alone needs the clamp, since -128 becomes 256, which
			// is cut to 255. The lowest possible result is 1.
			int level = (signal[i] & 0xFF) - 128;
			if (settings.getSignalEdge() == AudioLinkLayerSettings.SignalEdge.FALLING) {
				level = -level;
			}
			if (settings.getPowerMode() == AudioLinkLayerSettings.PowerMode.REDUCED) {
				level /= 2;
			}
			signal[i] = (byte) Math.min(level + 128, 255);
		}
		return signal;
	}

	private static int intParam(HashMap<String, Object> params, String name) {
		Object value = params.get(name);
		// An absent key gives 0, and a value that is not an Integer throws ClassCastException.
		return value == null ? 0 : ((Integer) value).intValue();
	}

	/** Data is hex text, or bytes as the encrypt-data request hands it. */
	private static void writeData(ByteArrayOutputStream out, Object data) {
		// Null data adds nothing, and any type other than byte[] or String throws
		// ClassCastException.
		if (data instanceof byte[]) {
			out.write((byte[]) data, 0, ((byte[]) data).length);
		} else if (data != null) {
			writeHex(out, (String) data);
		}
	}

	private static void writeHex(ByteArrayOutputStream out, String hex) {
		// Null, odd-length or non-hex text adds no bytes and raises no error.
		byte[] bytes = AudioLinkLayerSettings.hexToBytes(hex);
		out.write(bytes, 0, bytes.length);
	}
}
