/*
 * Holds one key-load record as seven public fields. The constructor stores them as given, keeping
 * the array by reference, and does not check that keyLen matches keyData's length. IPosSecurity
 * takes it in PedWriteKey and returns an array of it from PedGetWriteKeyInfo.
 */
package com.pos.sdk.security;

/**
 * A key to write into the PED: the key (type and index) it is encrypted under, the slot (type and
 * index) it goes to, the algorithm, its length and its bytes.
 */
public class PedKeyInfo {
    public int srcKeyType;
    public int srcKeyIndex;
    public int dstKeyType;
    public int dstKeyIndex;
    public int algorithm;
    public int keyLen;
    public byte[] keyData;

    public PedKeyInfo(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex,
                      int algorithm, int keyLen, byte[] keyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIndex = srcKeyIndex;
        this.dstKeyType = dstKeyType;
        this.dstKeyIndex = dstKeyIndex;
        this.algorithm = algorithm;
        this.keyLen = keyLen;
        this.keyData = keyData;
    }
}
