/*
 * Holds two static eight-byte arrays and nothing else. The private constructor keeps the class
 * from being instantiated.
 */
package com.bbpos.codec;

/**
 * Holder of the two key fragments ControllerConfig reads under this name when it assembles the
 * configuration key. Their bytes are not part of this code: zero-filled.
 */
final class AudioChannel {

	protected static final byte[] channelKey = new byte[8];
	protected static final byte[] keyPart = new byte[8];

	private AudioChannel() {
	}
}
