/*
 * Wraps a received Packet and exposes its header fields and data field under many alias names.
 * Every alias delegates to one of getCmdID, getCmdCode, getCmdSubCode, getDelay, length, copyBytes
 * or getBytes. Header reads go through the Packet's header accessors, while getByte and copyBytes
 * index the data field. The aliases do not always match their names, so check the delegate before
 * using one.
 */
package com.gardazo.xpos;

/**
 * Read-only view over a received Packet. setCmdID is its only setter.
 */
public class PosResponse {
    /**
     * Only getBytes checks for null; with a null packet, every other accessor throws
     * NullPointerException.
     */
    private Packet frame;

    public PosResponse(Packet packet) {
        frame = packet;
    }

    public boolean isEmpty() {
        return frame.isEmpty();
    }
    //获取cmdID
    public byte getCmdID() {
        return (frame.getCmdId());
    }
    //获取cmdCode
    public byte getCmdCode() {
        return frame.getCmd();
    }
    //获取cmdSubCode
    public byte getCmdSubCode() {
        return frame.getSubCmd();
    }
    //获取delay
    public byte getDelay() {
        return frame.getTimeout();
    }
    //设置cmdID
    public void setCmdID(byte cmdID) {
        frame.setCmdId((byte) cmdID);
    }

    /**
     * Frame的长度
     * @return
     */
    public int length() {
            // The frame length is taken from bytes 3 and 4 of the packet and decoded with
            // Util.byteArrayToInt.
            return Util.byteArrayToInt(new byte[]{frame.getByte(3),frame.getByte(4)});
    }

    public byte getByte(int offset) {
        // The offset is relative to the data field through getDataByte, whereas length() reads the
        // raw frame through getByte.
        return ((byte)frame.getDataByte(offset));
    }

    /**
     * Reads len bytes of the data field one at a time, starting at offset. Bytes past the end
     * of the frame read as 0.
     */
    public byte[] copyBytes(int offset, int len) {
        // A negative len, such as a length byte read with sign extension, throws
        // NegativeArraySizeException here.
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[i] = frame.getDataByte(offset+i);
        }

        return r;
    }

    public byte[] getBytes() {
        if (frame == null) return new byte[0];
        return frame.getBytes();
    }
    public boolean isValid() {
        return frame.isValid();
    }

    // The names the callers use for the same fields. Byte 3 of the frame is the command id,
    // bytes 4 and 5 echo the command code and sub code, byte 6 is the result (0 = success).
    public byte getCmdId() {
        return getCmdID();
    }

    public byte getCommandId() {
        return getCmdID();
    }

    public byte getCommandCode() {
        // Despite the name, this and commandCode return the command id; getCommand and getDataTag
        // return the command code.
        return getCmdID();
    }

    public byte commandCode() {
        return getCmdID();
    }

    public byte commandType() {
        return getCmdID();
    }

    public byte responseType() {
        return getCmdID();
    }

    public byte getResponseId() {
        return getCmdID();
    }

    public byte getPacketType() {
        return getCmdID();
    }

    public byte command() {
        return getCmdID();
    }

    public byte getCommand() {
        return getCmdCode();
    }

    public byte getDataTag() {
        return getCmdCode();
    }

    public byte getSubCommand() {
        return getCmdSubCode();
    }

    public byte getLenHigh() {
        // Returns the sub code, the same value as getSubCommand.
        return getCmdSubCode();
    }

    public byte getSubCommandCode() {
        return getCmdSubCode();
    }

    public byte getCommandSubCode() {
        return getCmdSubCode();
    }

    public byte getSubCode() {
        return getCmdSubCode();
    }

    public byte getResultCode() {
        // Every result alias reads the header field that getDelay reads; PosCardHandler treats 0
        // as success.
        return getDelay();
    }

    public byte result() {
        return getDelay();
    }

    public byte getResult() {
        return getDelay();
    }

    public byte getStatus() {
        return getDelay();
    }

    public byte getResponseCode() {
        // This returns the command id, not the result field read by getResultCode.
        return getCmdID();
    }

    public int getDataLength() {
        return length();
    }

    public int getLength() {
        return length();
    }

    public byte[] getBytes(int offset, int len) {
        return copyBytes(offset, len);
    }

    public byte[] getData(int offset, int len) {
        return copyBytes(offset, len);
    }

    public byte[] subBytes(int offset, int len) {
        return copyBytes(offset, len);
    }

    public byte[] slice(int offset, int len) {
        return copyBytes(offset, len);
    }

    public byte[] readBytes(int offset, int len) {
        return copyBytes(offset, len);
    }

    public byte[] getData() {
        // Copies length() bytes starting at data offset 0.
        return copyBytes(0, length());
    }

    public byte[] getRawData() {
        return getBytes();
    }

    public byte[] rawData() {
        return getBytes();
    }

    public byte[] rawBytes() {
        return getBytes();
    }

    public byte[] getRawBytes() {
        return getBytes();
    }

    public byte[] getPacketBytes() {
        return getBytes();
    }

    public byte[] getAllBytes() {
        return getBytes();
    }
    /**
     * Parses a sample frame, then prints its length-bounded bytes, each header field and the
     * validity check.
     */
    public static void main(String[] args) {
        byte[] paras = Util.HexStringToByteArray("4D" +
                "00" +
                "272116201E002102313003000007201709131751430000000001010156000000DF1BA244BA6A901941");

        // The hex string is wrapped in a Packet exactly as given, with no framing added here.
        PosResponse parsed = new PosResponse(new Packet(paras));
        byte[] raw = parsed.copyBytes(0,parsed.length());
        //读取数据
        System.out.println(Util.byteArray2Hex(raw));
        System.out.println(Util.byteArray2Hex(new byte[]{parsed.getDelay()}));
        System.out.println(Util.byteArray2Hex(new byte[]{parsed.getCmdID()}));
        System.out.println(Util.byteArray2Hex(new byte[]{parsed.getCmdCode()}));
        System.out.println(Util.byteArray2Hex(new byte[]{parsed.getCmdSubCode()}));

        // Prints whatever Packet.isValid reports for the sample frame.
        System.out.println(parsed.isValid());
    }

}
