/*
 * Collects incoming bytes as unsigned ints, then finds and cuts out framed messages. Callers
 * append bytes with addByte and call findFrame to search the buffer. Only after findFrame returns
 * 1 should they call extractFrame, which uses the start and length findFrame stored to copy out
 * the payload and drop the frame from the buffer.
 */
package com.gardazo.xpos;

import java.util.Vector;

public class FrameBuffer {
	final int minFrameSize = 11;
	final int MAX_BUFFER_SIZE = 300;
	final int headerSize = 8;
	public final int auxOffset = 7;
	public final int lengthFieldOffset = 4;
	final int typeOffset = 3;

	int frameStart = 0;
	int frameLength = 0;
	public int pendingCount = 0;
	boolean busy = false;

	Vector bytes = new Vector();

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean value) {
		busy = value;
	}

	/**
	 * Maps a signed byte to 0..255. For a negative value, keeping the low seven bits and setting
	 * bit 7 equals adding 256, so -1 becomes 255.
	 */
	int toUnsigned(byte value) {
		if (value < 0) {
			int unsigned = value;
			unsigned &= 0x7F;
			unsigned |= 0x80;
			return unsigned;
		}
		return value;
	}





	public void onFrameStart() {
	}

	public void clearBytes() {
		bytes = new Vector();
	}

	public void addByte(byte b) {
		int ub = toUnsigned(b);
		bytes.add(ub);
	}

	public int[] extractFrame() {
		int[] frame = copyBytes(frameStart, frameLength);
		this.removeBytes(frameStart, frameLength);
		// The payload length is little-endian in header bytes 4 and 5, and the payload begins
		// right after the eight-byte header.
		int datalen = frame[5] << 8 | frame[4];
		int[] data = new int[datalen];
		System.arraycopy(frame, 8, data, 0, datalen);
		return data;
	}

	public void onFrameEnd() {
	}

	public int findFrame(int prefixA, int prefixB) {
		int frameLengthTemp = 0;
		int count = bytes.size();
		if (count < minFrameSize)
			return 0;
		int limit = count - minFrameSize + 1;
		for (int startLoop = 0; startLoop <= limit; startLoop++) {
			int a;
			int b;
			int a1;
			int a2;
			try {
				a = (Integer) bytes.elementAt(startLoop);
				b = (Integer) bytes.elementAt(startLoop + 6);
				a1 = (Integer) bytes.elementAt(startLoop + 3);
				a2 = (Integer) bytes.elementAt(startLoop + 7);
			} catch (Exception e) {
				return 0;
			}

			// A candidate needs 104 at offsets 0 and 6 and the two given prefix values at offsets
			// 3 and 7.
			if (a != 104 || b != 104 || a1 != prefixA || a2 != prefixB)
				continue;

			int dataLen = ((Integer) bytes.elementAt(startLoop
					+ lengthFieldOffset))
					| ((Integer) bytes.elementAt(startLoop + lengthFieldOffset + 1)) << 8;
			// Eight header bytes, the payload and two trailing bytes: a payload length of 3 gives
			// a 13-byte frame whose last byte is at offset 12.
			frameLengthTemp = 10 + dataLen;
			if (startLoop + frameLengthTemp > bytes.size())
				continue;

			if (isValidFrame(startLoop, frameLengthTemp)) {
				this.frameStart = startLoop;
				this.frameLength = frameLengthTemp;
				return 1;
			}
		}
		return 0;
	}

	void removeBytes(int start, int length) {
		// Each removal shifts later elements down, so removing at the same index length times
		// deletes the whole run.
		for (int i = 0; i < length; i++)
			bytes.remove(start);
	}

	int[] copyBytes(int start, int length) {
		int[] target = new int[length];
		for (int i = 0; i < length; i++)
			target[i] = (Integer) bytes.elementAt(start + i);
		return target;
	}

	boolean isValidFrame(int start, int frameLength) {
		int a1, a2, a3;
		try {
			a1 = (Integer) bytes.elementAt(start);
			a2 = (Integer) bytes.elementAt(start + 6);
			a3 = (Integer) bytes.elementAt(start + frameLength - 1);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (104 == a1 && 104 == a2 && 22 == a3)
			return true;
		return false;
	}
}
