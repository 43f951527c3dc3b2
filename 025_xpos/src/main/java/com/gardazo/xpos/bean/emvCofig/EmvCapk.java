/*
 * Holds one CA public key record with the same shape as EmvApp: the concatenated TLV hex text, the
 * identifier the parser finds after a 9F06 entry, and a copy of the decoded bytes at the start of
 * a zero-filled 384-byte array.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.HexUtil;
import com.gardazo.xpos.bean.emvCofig.inter.EmvRecord;

public class EmvCapk implements EmvRecord {
    private String RID;
    private String datas;

    @Override
    public void setIdentifier(String RID) {
        this.RID = RID;
    }

    public String getDatas() {
        return datas;
    }

    public String getRID() {
        return RID;
    }

    public EmvCapk(String datas) {
        this.datas = datas;
    }

    /**
     * Throws IndexOutOfBoundsException when the decoded data exceeds 384 bytes.
     */
    @Override
    public byte[] getPaddedData() {
        byte[] bytes = new byte[384];
        byte[] byt = HexUtil.hexToBytes(datas);
        System.arraycopy(byt, 0, bytes, 0, byt.length);
        return bytes;
    }

    @Override
    public byte[] getTlvFooter() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "EmvCapk{" +
                "datas='" + datas + '\'' +
                '}';
    }

    /**
     * Fixed-size byte layout with room for a modulus of up to 248 bytes.
     */
    static class CapkData {
        private static final int MAX_MODULUS_LEN = 248;
        byte[] modulus = new byte[MAX_MODULUS_LEN];
        byte hashAlgoIndex;
        byte[] exponent = new byte[3];
        byte[] checksum = new byte[20];
        byte[] expiryDate = new byte[4];
        byte[] registeredDate = new byte[5];
        byte pkAlgoIndex;
        byte keyIndex;
        byte keyLength;
        byte certFlag;
        byte[] reserved = new byte[3];
    }
}
