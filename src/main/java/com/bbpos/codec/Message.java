/*
 * Abstract frame base. Each subclass decides how its code and sub code become the bytes played
 * (toBytes) and how it duplicates itself (copy).
 */
package com.bbpos.codec;

/**
 * Base of the audio link frames: a code (the command) and a sub code (flags going out, the status
 * of a reply coming in).
 */
abstract class Message {

	// Key fragment read by ControllerConfig; its bytes are not part of this code (zero-filled).
	protected static final byte[] keyPart = new byte[8];
	protected static final byte[] codeKey = new byte[8];


	private final byte code;
	/**
	 * Only the sub code can change, through setSubCode; the code is fixed when the message is
	 * built.
	 */
	private byte subCode;

	protected Message(byte code, byte subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	protected final byte getCode() {
		return code;
	}

	protected final byte getSubCode() {
		return subCode;
	}

	protected final void setSubCode(byte subCode) {
		this.subCode = subCode;
	}

	protected abstract byte[] toBytes();

	protected abstract Message copy();
}
