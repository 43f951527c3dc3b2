/*
 * Plain field holder with no logic; RID, index and serial number together identify one entry.
 */
package com.pos.sdk.emvcore;

/**
 * A revoked issuer public key certificate: RID, CA key index and certificate serial number.
 */
public class PosEmvRevocationIPK {
    public byte[] RID;
    public byte CapkIndex;
    public byte[] SerialNo;
}
