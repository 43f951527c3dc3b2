/*
 * Stores the mode and buffer exactly as given, with no check on the mode value or the buffer
 * length, and keeps the array by reference.
 */
package com.pos.sdk.security;

/**
 * Key check value of a key written to the PED: the check mode (0 none, 1 first bytes of the key
 * encrypting zeros) and the data, a length byte followed by the check value.
 */
public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }
}
