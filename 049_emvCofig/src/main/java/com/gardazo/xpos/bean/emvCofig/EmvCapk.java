/*
 * Holds one CA public key entry as joined TLV hex text from EmvConfigParser, with an identifier
 * stored through setAid. The parser fills it from the group's 9F06 record if there is one.
 * getPaddedData returns the decoded data zero-padded to 384 bytes, and getExtraData is empty.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.ByteUtils;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;

public class EmvCapk implements EmvConfigItem {
    /**
     * Filled only through the interface's setAid and read back by getRid. It stays null until set.
     */
    private String RID;

    @Override
    public void setAid(String RID) {
        this.RID = RID;
    }

    private String datas;

    public String getDatas() {
        return datas;
    }

    public String getRid() {
        return RID;
    }

    public EmvCapk(String datas) {
        this.datas = datas;
    }

    @Override
    public byte[] getPaddedData() {
        byte[] bytes = new byte[384];
        byte[] byt = ByteUtils.hexToBytes(datas);
        System.arraycopy(byt, 0, bytes, 0, byt.length);
        return bytes;
    }

    @Override
    public byte[] getExtraData() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "EmvCapk{" +
                "datas='" + datas + '\'' +
                '}';
    }

    static class CapkParams {
        private static final int caKeyBufferSize = 248;

        byte[] caPublicKeyModulus = new byte[248];

        byte caKeyIndex;
        byte[] caKeyExponent = new byte[3];
        byte[] caKeyChecksum = new byte[20];
        byte[] caKeyExpiry = new byte[4];
        byte[] caKeyRid = new byte[5];
        byte caKeyAlgorithmFlag;
        byte caKeyHashAlgorithm;
        byte caKeyPublicKeyAlgo;
        byte caKeyHashAlgoIndicator;
        byte[] reservedBuffer = new byte[3];
    }
}
