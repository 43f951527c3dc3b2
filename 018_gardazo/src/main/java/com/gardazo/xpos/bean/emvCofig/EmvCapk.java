/*
 * Holds one CA public key entry as a hex string together with its RID, and works the same way as
 * EmvApp. setIdentifier stores the RID, and getPaddedBytes decodes the hex into the front of a
 * zero-filled 384-byte block, with no extra bytes. EmvCapkParams declares a byte layout for the
 * key fields, with the modulus sized for 1984-bit keys.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;

public class EmvCapk implements EmvConfigItem {

    /**
     * Null until setIdentifier runs, because the constructor does not set it.
     */
    private String rid;

    private String datas;

    @Override
    public void setIdentifier(String identifier) {
        this.rid = identifier;
    }

    public String getDatas() {
        return datas;
    }

    public String getRid() {
        return rid;
    }

    public EmvCapk(String serializedNonAscii) {
        this.datas = serializedNonAscii;
    }

    @Override
    public byte[] getPaddedBytes() {
        // Any decoded length up to 384 bytes fits and the rest of the block stays zero; more than
        // 384 bytes makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] paddedBytes = new byte[384];
        byte[] bcdDatas = Util.HexStringToByteArray(datas);
        System.arraycopy(bcdDatas, 0, paddedBytes, 0, bcdDatas.length);
        return paddedBytes;
    }

    @Override
    public byte[] getExtraBytes() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "EmvCapk{" +
                "datas='" + datas + '\'' +
                '}';
    }

    static class EmvCapkParams {
        // CAPK parameter length limits
        private static final int MAX_PUBLIC_KEY_LEN = (1984 / 8);
        byte[] modulus = new byte[MAX_PUBLIC_KEY_LEN]; // max 248 bytes
        byte moduleLengthFlag; // 1 byte
        byte[] exponent = new byte[3];
        byte[] checksum = new byte[20];
        byte[] expiryDate = new byte[4];
        byte[] registrationDate = new byte[5];
        byte hashAlgorithm;
        byte publicKeyAlgorithm;
        byte keyIndex;
        byte moduleLength;
        byte[] tailBytes = new byte[3];
    }

}
