/*
 * Builds and parses 'M'-framed command packets and computes a MAC over raw data. Every packet is
 * one byte array laid out as 'M', a two-byte length, a command id, then code, sub-code, timeout, a
 * two-byte data length, the data, and a trailing XOR check byte. Callers size a packet with the
 * length constructor, fill fields through the setters, and call updateCrc last. Received frames
 * are wrapped by the byte-array constructor and checked with isValid. The static session key is
 * shared by every packet, is set by setKey and is read by computeMac.
 */
package com.gardazo.xpos;

import android.util.Log;

public class Packet {
    /*
     * Packet encapsulates format of a packet.
     */
    private static byte[] sessionKey = new byte[8]; // 会话密钥

    protected Packet() {
    }

    void copyInto(byte[] a, int len, byte[] b, int index) {
    }

    /**
     * The total size is the data length plus 10 framing bytes, and bytes 1-2 hold the total minus
     * 4. For example, 8 data bytes give an 18-byte array with 14 in the length field, which
     * extractMFrame in SerialTransport turns back into 18.
     */
    protected Packet(int len) {
        this.length = len;
        len += HEADER_LENGTH + LENGTH_BYTES + TRAILER_LENGTH;
        bytes = new byte[len];

        this.bytes[1] = 0x00;
        byte[] lens = ByteUtil.toLengthBytes(len - 4);
        // A one-byte result goes into byte 2 and leaves byte 1 at 0; otherwise the two bytes fill
        // bytes 1-2 in order.
        if (lens.length == 1) {
            this.bytes[2] = lens[0];
        } else {
            this.bytes[1] = lens[0];
            this.bytes[2] = lens[1];
        }

        bytes[0] = 'M';
    }

    /**
     * The received array is used directly as the backing store, so the data length is simply its
     * size minus 10.
     */
    protected Packet(byte[] b) { // 传入的是接收到M开头的数据
        this.bytes = b;
        this.length = b.length - DATA_OFFSET - TRAILER_LENGTH;
    }

    protected void setByte(int offset, byte dat) {
        this.bytes[HEADER_LENGTH + offset] = dat;
    }

    /**
     * Offsets count from byte 4. Reading past the end yields 0, which a caller cannot tell apart
     * from a real zero byte.
     */
    protected byte getByte(int offset) { // 在这里是 IC、SU等
        if (HEADER_LENGTH + offset < bytes.length) {
            return bytes[HEADER_LENGTH + offset];
        }
        else {
            return 0;
        }
    }

    protected byte[] getBytes() {
        return bytes;
    }

    /**
     * The command id is the last header byte (index 3), which setByte offsets, starting at 4,
     * never reach.
     */
    protected void setCommandId(byte cmdID) {
        bytes[HEADER_LENGTH - 1] = cmdID;
    }

    protected byte getCommandId() {
        return bytes[HEADER_LENGTH - 1];
    }

    protected void setCommandCode(byte cmdCode) {
        setByte(0, cmdCode);
    }

    protected void setCommandSubCode(byte cmdSubCode) {
        setByte(1, cmdSubCode);
    }

    protected byte getCommandCode() {
        return getByte(0);
    }

    protected byte getCommandSubCode() {
        return getByte(1);
    }

    protected byte getTimeOutByte() {
        return getByte(2);
    }

    /**
     * 设置数据域
     *
     * @param dataField
     */
    protected void setDataField(byte[] dataField) {
        // The data length goes big-endian into bytes 7-8 and the data from byte 9. The packet must
        // have been built for at least this many data bytes, or the copy throws.
        int len = dataField.length;
        // Clears the high byte first, so a one-byte length leaves byte 7 at zero.
        setByte(2 + 1, (byte) 0x00);

        byte[] lens = ByteUtil.toLengthBytes(len);
        if (lens.length == 1) {
            setByte(3 + 1, lens[0]);
        } else {
            setByte(2 + 1, lens[0]);
            setByte(3 + 1, lens[1]);
        }

        // 9 is HEADER_LENGTH plus DATA_OFFSET, the same start that getDataByte reads from.
        System.arraycopy(dataField, 0, bytes, 9, dataField.length);
    }

    protected byte getDataByte(int offset) { // S0, S1, ...
        if (HEADER_LENGTH + offset + DATA_OFFSET < bytes.length) {
            return bytes[HEADER_LENGTH + offset + DATA_OFFSET];
        }
        else {
            return 0;
        }
    }

    protected void setTimeOut(byte timeOut) {
        setByte(2, timeOut);
    }

    /**
     * XOR of every byte except the last, which is the check-byte slot itself. Any setter called
     * after updateCrc makes the stored value stale.
     */
    private byte computeCrc() {
        byte crcbyte = this.bytes[0];
        int i;
        for (i = 1; i < this.bytes.length - 1; i++) {
            crcbyte ^= this.bytes[i];
        }
        return crcbyte;
    }

    protected void setCrc(byte crc) {
        bytes[bytes.length - 1] = crc;
    }

    protected void updateCrc() {
        this.setCrc(computeCrc());
    }

    protected byte getCrc() {
        return bytes[bytes.length - 1];
    }

    /**
     * 检查CRC
     *
     * @return true if crc is valid.
     */
    protected boolean isCrcValid() {
        byte crc = computeCrc();
        if (crc == getCrc()) {
            return true;
        }
        return false;
    }

    /**
     * 首先检查0x4D,然后再检查CRC校验结果
     */
    protected boolean isValid() {
        // 0x4D is the 'M' start byte that the length constructor writes.
        if (bytes[0] != 0x4d) {
            Logger.logError("packet is not valid cause not 0x4D");
            return false;
        }
        return isCrcValid();
    }

    /**
     * @return true if packet is empty.
     */
    protected boolean isEmpty() {
        // length counts only data bytes, so a packet with framing but no data is empty.
        if (length == 0) {
            return true;
        }
        return false;
    }

    protected int getLength() {
        return length;
    }

    private byte[] bytes = new byte[0];
    private int length = 0;
    private final static int HEADER_LENGTH = 4;
    private final static int LENGTH_BYTES = 1;
    private final static int TRAILER_LENGTH = 5;
    private final static int DATA_OFFSET = 5;

    /**
     * setKey: set key
     *
     * @param KEY
     */
    protected static void setKey(byte[] KEY) {
        // An 8-byte key is copied as is.
        if (KEY.length == 8) { // 单倍密钥
            System.arraycopy(KEY, 0, sessionKey, 0, 8);
            Log.i("POS_SDK", "TCK loaded");
        }
        else if (KEY.length == 16) { // 双倍密钥
            // A 16-byte key is folded to 8 bytes by XORing byte i with byte i+8.
            byte[] deskey = new byte[8];
            for (int i = 0; i < 8; i++) {
                deskey[i] = (byte) (KEY[i] ^ KEY[i + 8]);
            }
            System.arraycopy(deskey, 0, sessionKey, 0, 8);
            Log.i("POS_SDK", "TCK loaded");
        }
        else {
            // Any other length is only logged, and the key stays unchanged.
            Logger.logInfo("TCK length error ");
        }
    }

    /**
     * 通讯数据做mac计算
     *
     * @param ibuf
     * @param ilen
     * @return
     */
    protected static byte[] computeMac(byte[] ibuf, int ilen) {
        // Padding always leaves at least one spare byte and rounds up to a multiple of 8. For
        // example, ilen 14 gives padding 1 and len 16, while ilen 7 gives padding 8 and len 16.
        int padding_len = 8 - (ilen + 1) % 8; // 1：标识位
        int len = ilen + 1 + padding_len;

        byte[] payload1 = new byte[len]; // 1：标识位
        // ibuf needs at least ilen bytes, or this copy throws.
        System.arraycopy(ibuf, 0, payload1, 0, ilen);

        // The appended bytes are all zero, so they leave the XOR fold below unchanged.
        for (int i = ilen; i < len; i++) {
            payload1[i] = (byte) 0x00;
        }

        byte[] payload = new byte[8];
        // XORs the 8-byte blocks together into one block; that single block is what gets encrypted
        // with the session key.
        for (int i = 0; i < len; i++) {
            payload[i % 8] ^= payload1[i];
        }

        byte[] mac = new byte[0];
        mac = CryptoUtil.encrypt(sessionKey, payload);
        return mac;
    }

    /**
     * testing purpose
     */
    protected static void main(String[] args) {
        byte[] paras = ByteUtil.hexToBytes("3130303031323238");
        Packet packet = new Packet(paras.length);
        // Fields are set before updateCrc, because the check byte covers every byte written
        // earlier.
        packet.setCommandId((byte) 0x10);
        packet.setCommandCode((byte) 0x88);
        packet.setCommandSubCode((byte) 0x06);
        packet.setTimeOut((byte) 10);
        packet.setDataField(paras);
        packet.updateCrc();
        boolean crcValid = packet.isCrcValid();
        assert (crcValid);
        System.out.println(ByteUtil.toHexString(packet.getBytes()));
        System.out.println(ByteUtil.toHexString(new byte[]{packet.getByte(0)}));
    }
}
