/*
 * Adds only a two-field encoding and a copy to Message. The copy is fully independent, since both
 * fields are primitives.
 */
package com.bbpos.codec;

/**
 * A frame made of its code and sub code alone: the short commands the controller sends, and the
 * status replies (sub codes -16 to -10) the receiver hands to handleResponse.
 */
final class StatusMessage extends Message {

	// Key fragment read by ControllerConfig; its bytes are not part of this code (zero-filled).
	protected static final byte[] keyPart = new byte[8];
	protected static final byte[] lengthKey = new byte[8];


	protected StatusMessage(byte code, byte subCode) {
		super(code, subCode);
	}

	@Override
	protected final byte[] toBytes() {
		return FrameEncoder.buildCommand(getCode(), getSubCode());
	}

	@Override
	protected final Message copy() {
		return new StatusMessage(getCode(), getSubCode());
	}
}
