/*
 * Stores the three arrays by reference without checks; IPosSecurity.PedVerifyCipherPin takes it as
 * its key argument.
 */
package com.pos.sdk.security;

/**
 * The card's ICC PIN encipherment public key and the card's challenge, for an offline enciphered
 * PIN.
 */
public class PedRsaPinKey {
    public byte[] modulus;
    public byte[] exponent;
    public byte[] iccRandom;

    public PedRsaPinKey(byte[] modulus, byte[] exponent, byte[] iccRandom) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.iccRandom = iccRandom;
    }
}
