/*
 * Holds one CA public key as plain public fields: key bytes, index, checksum and indicator values.
 */
package com.pos.sdk.emvcore;

/**
 * A certification authority public key for the EMV kernel.
 */
public class PosEmvCapk {
    public byte[] RID;
    public byte CapkIndex;
    public byte[] Module;
    public byte[] Exponent;
    public byte[] Checksum;
    public int HashInd;
    public int AlgorithmInd;
}
