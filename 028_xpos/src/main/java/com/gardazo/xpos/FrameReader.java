/*
 * Gives read-only access to a received PacketBuffer, passing each field getter straight through to
 * it. length combines two header bytes, and copyRange pulls a run of bytes through getByteAt. main
 * parses a fixed hex sample and prints a copy of its first length() bytes, then its status, type,
 * subtype, flags and validity.
 */
package com.gardazo.xpos;

public class FrameReader {
    private PacketBuffer buffer;

    public FrameReader(PacketBuffer packetBuffer) {
        this.buffer = packetBuffer;
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    public byte getType() {
        return buffer.getType();
    }

    public byte getSubtype() {
        return buffer.getSubtype();
    }

    public byte getFlags() {
        return buffer.getFlags();
    }

    public byte getStatus() {
        return buffer.getStatus();
    }

    public int length() {
        // The frame length is built from buffer bytes 3 and 4 through HexUtil.bytesToInt, so its
        // byte order follows that helper.
        return HexUtil.bytesToInt(new byte[]{buffer.getByte(3), buffer.getByte(4)});
    }

    public byte getByte(int i) {
        return buffer.getByteAt(i);
    }

    public byte[] copyRange(int offset, int count) {
        // A count of 0 gives an empty array. The copy is a new array, so changing it does not
        // touch the buffer.
        byte[] bytes = new byte[count];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.getByteAt(offset + 0 + i);
        }
        return bytes;
    }

    public byte[] getRawBytes() {
        return buffer.getBytes();
    }

    public boolean isValid() {
        return buffer.isValid();
    }

    public static void main(String[] strArr) {
        byte[] bytes = HexUtil.fromHex("4D000E2188060A00083130303031323238E6");
        FrameReader recFrame = new FrameReader(new PacketBuffer(bytes));
        byte[] copyResp = recFrame.copyRange(0, recFrame.length());
        System.out.println(HexUtil.toHex(copyResp));
        System.out.println(HexUtil.toHex(new byte[]{recFrame.getStatus()}));
        System.out.println(HexUtil.toHex(new byte[]{recFrame.getType()}));
        System.out.println(HexUtil.toHex(new byte[]{recFrame.getSubtype()}));
        System.out.println(HexUtil.toHex(new byte[]{recFrame.getFlags()}));
        System.out.println(recFrame.isValid());
    }
}
