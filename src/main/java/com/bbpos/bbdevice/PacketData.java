/*
 * Keeps the two code bytes every frame of the protocol carries: the type code is fixed at
 * construction, while subclasses may replace the sub code through setSubCode. getCommandCode and
 * getStatus return the same two fields under the names a command and a reply use. Subclasses
 * supply the byte encodings and the copy.
 */
package com.bbpos.bbdevice;

/**
 * Base of the frames of the older reader protocol: a type code (the command) and a sub code
 * (flags going out, the status of a reply coming in).
 */
abstract class PacketData {

	/**
	 * Part of the card-data key, which ResponseHandler assembles from several such parts. Its
	 * value is not part of this code.
	 */
	protected static final byte[] keyFragment = new byte[4];

	private final byte typeCode;
	/**
	 * Not final, unlike typeCode, because setSubCode may replace it after construction.
	 */
	private byte subCode;

	protected PacketData(byte typeCode, byte subCode) {
		this.typeCode = typeCode;
		this.subCode = subCode;
	}

	protected final byte getTypeCode() {
		return typeCode;
	}

	protected final byte getSubCode() {
		return subCode;
	}

	protected final void setSubCode(byte subCode) {
		this.subCode = subCode;
	}

	protected final byte getCommandCode() {
		return typeCode;
	}

	protected final byte getStatus() {
		return subCode;
	}

	protected abstract byte[] toBytes();

	protected abstract byte[] toPayload();

	protected abstract PacketData copy();
}
