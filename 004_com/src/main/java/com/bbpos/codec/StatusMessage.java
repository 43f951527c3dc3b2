package com.bbpos.codec;

/**
 * A frame made of its code and sub code alone: the short commands the controller sends, and the
 * status replies (sub codes -16 to -10) the receiver hands to handleResponse.
 */
final class StatusMessage extends Message2 {

	protected StatusMessage(byte code, byte subCode) {
		super(code, subCode);
	}

	@Override
	protected final byte[] toBytes() {
		return FrameEncoder.buildCommand(getCode(), getSubCode());
	}

	@Override
	protected final Message2 copy() {
		return new StatusMessage(getCode(), getSubCode());
	}
}
