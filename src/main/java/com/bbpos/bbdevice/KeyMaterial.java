/*
 * Like KeyMaskB, a holder with one package-visible, four-byte static final array and nothing else.
 */
package com.bbpos.bbdevice;

/**
 * Part of the card-data key, which ResponseHandler assembles from several such parts. Its value
 * is not part of this code.
 */
class KeyMaterial {
	protected static final byte[] keyFragment = new byte[4];
}
