/*
 * Holds one framed command as two header bytes, a type/tag byte, a big-endian two-byte data
 * length, the data, and, when serialized, a checksum. One constructor parses received bytes and
 * the other takes the fields directly. toBytes rebuilds the frame, and copy makes a deep copy.
 */
package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;

final class CommandPacket {
	
	private byte type;
	private byte tag;
	private byte[] data;
	private byte[] header;
	private boolean odd;
	
	/**
	 * Keeps the passed arrays without copying them; header must have at least two bytes.
	 */
	protected CommandPacket(byte[] header, byte type, byte tag, byte[] data) {
		this.header = header;
		this.type = type;
		this.tag = tag;
		this.data = data;
		// odd records whether the second header byte is odd, e.g. 0x03 gives true.
		int zeroOffset = (header[1] & 0xff) % 2 == 1 ? 1 : 0;
		if (zeroOffset == 1) {
			this.odd = true;
		}
	}
	
	protected CommandPacket(byte[] data) {
		if (data == null || data.length < 5) {
			throw new IllegalArgumentException("Packet too short");
		}
		header = new byte[2];
		System.arraycopy(data, 0, header, 0, header.length);
		// Type is the top two bits and tag the low four, so 0xC5 gives type 3 and tag 5; bits 4
		// and 5 are discarded. No checksum is checked, and bytes past the stated length are
		// ignored.
		type = (byte) (data[2] >> 6 & 3);
		tag = (byte) (data[2] & 15);
		// For example, bytes 0x01 and 0x02 give a length of 258.
		int dataLength = ((data[3] & 0xff) << 8) + (data[4] & 0xff);
		if (dataLength > data.length - 5) {
			throw new IllegalArgumentException("Packet length exceeds available data");
		}
		this.data = new byte[dataLength];
		System.arraycopy(data, 5, this.data, 0, this.data.length);
		int zeroOffset = (header[1] & 0xff) % 2 == 1 ? 1 : 0;
		if (zeroOffset == 1) {
			this.odd = true;
		}
	}
	
	protected final byte[] getHeader() {
		return header;
	}
	
	protected final byte getType() {
		return type;
	}
	
	protected final byte getTag() {
		return tag;
	}
	
	protected final byte[] getData() {
		return data;
	}
	
	protected final boolean isOdd() {
		return odd;
	}
	
	protected final void setTag(byte tag) {
		this.tag = tag;
	}
	
	protected final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		bytes.write(header, 0, header.length);
		// Masks type to two bits and tag to four, so an out-of-range tag set through setTag loses
		// its upper bits.
		bytes.write((type & 3) << 6 | tag & 15);
		
		if (data != null) {
			bytes.write(data.length >> 8 & 0xff);
			bytes.write(data.length & 0xff);
			bytes.write(data, 0, data.length);
		}
		else {
			bytes.write(0x00);
			bytes.write(0x00);
		}
		
		// The checksum covers every byte written so far, header included.
		bytes.write(Checksums.tableChecksum(bytes.toByteArray()));
		
		return bytes.toByteArray();
	}

	protected final CommandPacket copy() {
		byte[] headerCopy = new byte[header.length];
		System.arraycopy(header, 0, headerCopy, 0, headerCopy.length);
		byte[] dataCopy = null;
		if (data != null) {
			dataCopy = new byte[data.length];
			System.arraycopy(data, 0, dataCopy, 0, dataCopy.length);
		}
		return new CommandPacket(headerCopy, type, tag, dataCopy);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
