package com.gardazo.xpos;

/**
 * Read-only view over a received Packet. setCmdID is its only setter.
 */
public class ParsedFrame {
    private Packet frame;

    public ParsedFrame(Packet packet) {
        frame = packet;
    }

    public boolean isEmpty() {
        return frame.isEmpty();
    }
    //获取cmdID
    public byte getCmdID() {
        return (frame.getCmdID());
    }
    //获取cmdCode
    public byte getCmdCode() {
        return frame.getCmdCode();
    }
    //获取cmdSubCode
    public byte getCmdSubCode() {
        return frame.getCmdSubCode();
    }
    //获取delay
    public byte getDelay() {
        return frame.getDelay();
    }
    //设置cmdID
    public void setCmdID(byte cmdID) {
        frame.setCmdID((byte) cmdID);
    }

    /**
     * Frame的长度
     * @return
     */
    public int length() {
            // The frame length is taken from bytes 3 and 4 of the packet and decoded with
            // HexUtil.bytesToInt.
            return HexUtil.bytesToInt(new byte[]{frame.getByte(3),frame.getByte(4)});
    }

    public byte getByte(int offset) {
        return ((byte)frame.byteAt(offset));
    }

    /**
     * Reads len bytes one at a time through byteAt, starting at offset.
     */
    public byte[] copyBytes(int offset, int len) {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[i] = frame.byteAt(offset+i);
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
    /**
     * Parses a sample frame, then prints its length-bounded bytes, each header field and the
     * validity check.
     */
    public static void main(String[] args) {
        byte[] paras = HexUtil.hexToBytes("4D" +
                "00" +
                "272116201E002102313003000007201709131751430000000001010156000000DF1BA244BA6A901941");

        ParsedFrame parsed = new ParsedFrame(new Packet(paras));
        byte[] raw = parsed.copyBytes(0,parsed.length());
        //读取数据
        System.out.println(HexUtil.byteArray2Hex(raw));
        System.out.println(HexUtil.byteArray2Hex(new byte[]{parsed.getDelay()}));
        System.out.println(HexUtil.byteArray2Hex(new byte[]{parsed.getCmdID()}));
        System.out.println(HexUtil.byteArray2Hex(new byte[]{parsed.getCmdCode()}));
        System.out.println(HexUtil.byteArray2Hex(new byte[]{parsed.getCmdSubCode()}));

        System.out.println(parsed.isValid());
    }

}
