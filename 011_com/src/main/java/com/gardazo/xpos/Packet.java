/*
 * Builds and checks framed byte packets made of a start byte, two length bytes, a command id, a
 * command code, a sub-code, a timeout, a length-prefixed data field, an optional 8-byte MAC and a
 * trailing XOR checksum. One constructor allocates an empty frame for sending, and another wraps
 * bytes already received. For an outgoing packet the setters fill the header and the field, and
 * computeMac writes the MAC just before the last byte. updateCrc must run last because the
 * checksum covers every byte before it, the MAC included. One static session key, set by setKey,
 * is shared by every calcDesMac call.
 */
package com.gardazo.xpos;

public class Packet {

	/**
	 * Shared by all packets: setKey overwrites its eight bytes in place, and calcDesMac encrypts
	 * with whatever it holds at that moment.
	 */
	private static byte[] sessionKey = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 }; // default

	protected Packet() {
	}

	void copyInto(byte[] header, int header_len, byte[] data, int data_len) {

	}

	private byte[] data = new byte[0];
	/**
	 * For a built packet this is the size passed to the constructor; for a wrapped packet it
	 * equals the full array length, so isEmpty is true only for a zero size or a zero-length
	 * frame.
	 */
	private int length = 0;
	/**
	 * Offset used by setByte and getByte: byte 0 is the start byte, bytes 1-2 are the length and
	 * byte 3 is the command id, so index 0 maps to absolute byte 4.
	 */
	private static final int HEADER_LEN = 4;
	private static final int CONST_ONE = 1;
	private static final int CONST_FIVE_A = 5;
	private static final int CONST_FIVE_B = 5;

	// construct for DataField
	protected Packet(int dataFieldLen) {
		this.length = dataFieldLen;

		// The ten extra bytes hold the nine header bytes (start, two length bytes, id, code,
		// sub-code, timeout, two field-length bytes) plus the checksum. Callers that need a MAC
		// add its 8 bytes, as main does: a 9-byte field passes 17 and gets a 27-byte frame with
		// the field at 9..17, the MAC at 18..25 and the checksum at 26.
		dataFieldLen += 10;
		data = new byte[dataFieldLen];
		data[1] = 0;
		// The stored length excludes the first four bytes (23 in the 27-byte example); a one-byte
		// IntToHex result goes in byte 2 with byte 1 left 0, otherwise its first two bytes fill
		// bytes 1 and 2.
		byte[] lengthBuf = Util.IntToHex(dataFieldLen - HEADER_LEN);
		if (lengthBuf.length == 1) {
			data[2] = lengthBuf[0];
		} else {
			data[1] = lengthBuf[0];
			data[2] = lengthBuf[1];
		}
		data[0] = 0x4D;
	}

	// construct for response of packet
	protected Packet(byte[] data) {
		this.data = data;
		this.length = (data.length - CONST_FIVE_A) + CONST_FIVE_B;
	}

	protected void setByte(int index, byte value) {
		data[index + HEADER_LEN] = value;
	}

	protected byte getByte(int index) {
		// Reads past the end return 0 instead of throwing, so short received frames read as zeros.
		if (index + HEADER_LEN < data.length) {
			return data[index + HEADER_LEN];
		} else {
			return 0;
		}
	}

	protected byte[] getBytes() {
		return data;
	}

	protected void setCmdId(byte val) {
		data[3] = val;
	}

	protected byte getCmdId() {
		return data[3];
	}

	protected void setCmdCode(byte val) {
		setByte(0, val);
	}

	protected void setCmdSubCode(byte val) {
		setByte(1, val);
	}

	protected byte getCmdCode() {
		return getByte(0);
	}

	protected byte getCmdSubCode() {
		return getByte(1);
	}

	protected byte getTimeOut() {
		return getByte(2);
	}

	protected void setDataField(byte[] field) {
		int len = field.length;
		// The field length goes in absolute bytes 7-8 with the same one-or-two-byte placement as
		// the frame length, and the field starts at byte 9; the frame must have been sized for
		// field.length or arraycopy throws.
		setByte(3, (byte) 0);
		byte[] lenHex = Util.IntToHex(len);
		if (lenHex.length == 1) {
			setByte(4, lenHex[0]);
		} else {
			setByte(3, lenHex[0]);
			setByte(4, lenHex[1]);
		}
		System.arraycopy(field, 0, data, 9, field.length);
	}

	private void computeMac(byte[] p, byte[] r, byte[] posid) {
		byte[] mac_B = calcMac(p, r, posid);
		System.arraycopy(mac_B, 0, data, data.length - 9, mac_B.length);
	}

	private static byte[] calcMac(byte[] p, byte[] r, byte[] posid) {
		// The DES key s is r XORed with p padded to 16 bytes with 0xff, then XORed with the first
		// 11 bytes of posid followed by the first 5 bytes of r.
		byte[] s1 = Util.xor16Byte(r, Util.padBytes(p, (byte) 0xff, 16));
		byte[] pos1 = Util.byteMerger(Util.subByte(posid, 0, 11), Util.subByte(r, 0, 5));
		byte[] s = Util.xor16Byte(s1, pos1);

		byte[] p_32;
		// The message is zero-padded to a multiple of 8, so a 9-byte p becomes 16 bytes and two
		// blocks; an exact multiple is copied unchanged.
		if (p.length % 8 != 0) {
			p_32 = new byte[(p.length / 8 + 1) * 8];
			p_32 = Util.padBytes(p, (byte) 0x00, (p.length / 8 + 1) * 8);
		} else {
			p_32 = new byte[p.length];
			System.arraycopy(p, 0, p_32, 0, p.length);
		}
		int n = p_32.length / 8;
		byte[] DE1 = new byte[8];
		byte[] DE2 = new byte[8];
		byte[] mac_A = new byte[8];
		byte[] mac_B = new byte[8];
		byte[] v = Util.subByte(r, 0, 8);
		byte[] e = Util.subByte(p_32, 0, 8);
		try {
			// Each block is encrypted under s and XORed with the first 8 bytes of r; XORing that
			// result with the next block gives the next input, and the last round's DE2 is kept.
			for (int i = 0; i < p_32.length / 8; i++) {
				DE1 = DesCrypto.encryptBlock(s, e);
				DE2 = Util.xor8(DE1, v);
				if ((i + 1) < p_32.length / 8) {
					e = Util.xor8(DE2, Util.subByte(p_32, (i + 1) * 8, 8));
				}
			}
			// Only bytes 4-7 of the final DE2 are kept, zero-padded back to 8 and passed through
			// finishMac; if anything throws, the 8 zero bytes allocated above are returned.
			mac_A = Util.padBytes(Util.subByte(DE2, 4, 4), (byte) 0x00, 8);
			mac_B = DesCrypto.finishMac(s, mac_A);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return mac_B;
	}

	public byte[] copyBytes(byte[] source, int start, int len) {
		byte[] sub = new byte[len];
		for (int i = 0; i < len; ++i) {
			// Positions past the end of source come back as 0, so the result always has len bytes.
			sub[i] = byteAt(source, start + i);
		}
		return sub;
	}

	protected byte byteAt(byte[] data, int index) {
		if (index < data.length) {
			return data[index];
		} else {
			return 0;
		}
	}

	protected byte getDataByte(int index) {
		// Index 0 here is absolute byte 9, the first byte of the data field.
		if ((index + HEADER_LEN + CONST_FIVE_A) < data.length) {
			return data[index + HEADER_LEN + CONST_FIVE_A];
		} else {
			return 0;
		}
	}

	protected void setTimeOut(byte val) {
		setByte(2, val);
	}

	private byte calcCrc() {
		byte crcByte = data[0];
		// XORs every byte except the last one, which is where the checksum itself is stored.
		for (int i = 1; i < data.length - 1; ++i)
			crcByte = (byte) (crcByte ^ data[i]);
		return crcByte;
	}

	protected void setCrc(byte val) {
		data[data.length - 1] = val;
	}

	protected void updateCrc() {
		byte val = calcCrc();
		setCrc(val);
	}

	protected byte getCrc() {
		return data[data.length - 1];
	}

	protected boolean isCrcValid() {
		byte val = calcCrc();
		if (val == getCrc())
			return true;
		return false;
	}

	protected boolean isValid() {
		if (data[0] != 0x4D) {
			SdkLog.debug("packet is not valid cause not 0x4D");
			return false;
		}

		return isCrcValid();
	}

	protected boolean isEmpty() {
		return length == 0;
	}

	protected int getLength() {
		return length;
	}

	protected static void setKey(byte[] KEY) {

		SdkLog.trace("TCK");
		// An 8-byte key is copied in, and a 16-byte key is folded to 8 by XORing byte i with byte
		// i+8; any other length only logs and leaves the previous key in place.
		if (KEY.length == 8) {
			System.arraycopy(KEY, 0, sessionKey, 0, 8);
			
			SdkLog.trace("TCK set");
			
		} else if (KEY.length == 16) {
			byte[] deskey = new byte[8];

			for (int i = 0; i < 8; ++i) {
				deskey[i] = (byte) (KEY[i] ^ KEY[i + 8]);
			}
			System.arraycopy(deskey, 0, sessionKey, 0, 8);
			SdkLog.trace("TCK set");
		} else {
			SdkLog.trace("TCK length error ");
			;
		}
	}

	protected static byte[] calcDesMac(byte[] buf, int len) {
		// Pads so that at least one zero byte follows the data: len 10 gives padding 5 and 16
		// bytes, and len 7 gives padding 8 and also 16 bytes.
		int padding_len = 8 - (len + 1) % 8;

		int data_len = len + 1 + padding_len;
		byte[] data = new byte[data_len];

		System.arraycopy(buf, 0, data, 0, len);

		for (int i = len; i < data_len; ++i) {
			data[i] = 0;
		}

		byte[] mac_xor = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

		// Folds all 8-byte blocks column by column into one block, which is then encrypted once
		// with the session key.
		for (int i = 0; i < data_len; ++i) {
			mac_xor[i % 8] = (byte) (mac_xor[i % 8] ^ data[i]);
		}

		byte[] ret = new byte[0];
		ret = DesCrypto.singleDes(sessionKey, mac_xor);
		return ret;
	}

	/**
	 * Builds a sample packet in the required order (header fields, data field, MAC, then checksum)
	 * and prints it; the assert runs only when assertions are enabled.
	 */
	public static void main(String[] args) {
		byte[] p = Util.HexStringToByteArray("010102020303040405");
		byte[] r = Util.HexStringToByteArray("68F17FF9C87F96BB8CFF2A364BF037C7");
		byte[] posid = Util.HexStringToByteArray("0A46000302120110000229");
		Packet packet = new Packet(p.length + 8);
		packet.setCmdId((byte) 0x10);
		packet.setCmdCode((byte) 0x88);
		packet.setCmdSubCode((byte) 0x06);
		packet.setTimeOut((byte) 0x0a);
		packet.setDataField(p);
		packet.computeMac(p, r, posid);
		packet.updateCrc();
		boolean f = packet.isCrcValid();
		assert f == true;
		System.out.println(Util.byteArray2Hex(packet.getBytes()));

		System.out.println(Util.byteArray2Hex(new byte[] { packet.getByte(0) }));
	}
}
