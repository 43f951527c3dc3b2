/*
 * Collects received bytes as unsigned ints in a growing buffer and searches it for frames that
 * have 0x68 at offsets 0 and 6 and end in 0x16. addByte appends bytes, findFrame records the start
 * and length of a complete frame whose count and command bytes match, and extractPayload cuts that
 * frame out and returns its data bytes. extractPayload relies on the position stored by a
 * findFrame call that returned 1.
 */
package com.gardazo.xpos;

import java.util.Vector;

public class FrameParser {

    /**
     * Frames are searched for only once at least this many bytes are buffered.
     */
    final int minFrameLength = 11;
    final int MAX_BUFFER_SIZE = 300;
    final int headerSize = 8;

    public final int offsetCmd = 7;
    public final int offsetLenLow = 4;
    final int offsetCount = 3;

    /**
     * Set by findFrame on success and consumed by extractPayload.
     */
    int frameStart = 0;
    int frameLength = 0;
    public int spareIndex = 0;

    boolean busy = false;

    Vector<Integer> buffer = new Vector<Integer>();


    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean flag) {
        busy = flag;
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 0x7F, then 0xFF, so 255.
     */
    int toUnsigned(byte data) {
        int temp = data;
        if (temp < 0) {
            temp = temp & 0x7F;
            temp |= 0x80;
        }
        return temp;
    }

    public void reset() {

    }

    public void clearBuffer() {
        buffer = new Vector<Integer>();
    }

    public void addByte(byte data) {
        int temp = toUnsigned(data);
        buffer.add(temp);
    }

    /**
     * The length is read little-endian from frame bytes 4 and 5, and the payload starts after the
     * 8-byte header; removing the frame first leaves the buffer ready for the next search.
     */
    public int[] extractPayload() {
        int[] Uart_Buffer = copyBytes(frameStart, frameLength);
        removeBytes(frameStart, frameLength);
        int Len = (Uart_Buffer[5] << 8);
        Len |= Uart_Buffer[4];

        int[] data = new int[Len];
        System.arraycopy(Uart_Buffer, headerSize, data, 0, Len);

        return data;
    }

    public void onIdle() {
    }

    public int findFrame(int count, int cmd) {
        int t;

        int bufferSize = buffer.size();
        if (bufferSize < minFrameLength) {
            return 0;
        }

        int end = bufferSize - minFrameLength + 1;

        for (int i = 0; i <= end; i++) {
            // Head check
            int header1 = 0;
            int header2 = 0;
            int countByte = 0;
            int cmdByte = 0;
            try {
                header1 = buffer.elementAt(i).intValue();
                header2 = buffer.elementAt(i + 6).intValue();
                countByte = buffer.elementAt(i + offsetCount).intValue();
                cmdByte = buffer.elementAt(i + offsetCmd).intValue();
            } catch (Exception e) {
                return 0;
            }

            if (header1 == 0x68 && header2 == 0x68 && countByte == count
                    && cmdByte == cmd) {
                // LEN
                t = buffer.elementAt(i + offsetLenLow).intValue()
                        | buffer.elementAt(i + offsetLenLow + 1).intValue() << 8;
                // Frame size is payload length plus the 8-byte header and 2 trailing bytes, e.g.
                // length 3 gives 13.
                t += headerSize + 2;
                // Tail check
                if (i + t <= buffer.size()) {
                    if (isValidFrame(i, t)) {
                        frameStart = i;
                        frameLength = t;
                        return 1;
                    }

                }
            }
        }
        return 0;
    }

    void removeBytes(int start, int len) {
        for (int i = 0; i < len; i++) {
            buffer.remove(start);
        }
    }

    int[] copyBytes(int start, int len) {
        int[] data = new int[len];
        for (int i = 0; i < len; i++) {
            data[i] = buffer.elementAt(start + i).intValue();
        }
        return data;
    }

    boolean isValidFrame(int i, int frameLen) {
        int header1;
        int header2;
        int tail;

        try {
            header1 = buffer.elementAt(i).intValue();
            header2 = buffer.elementAt(i + 6).intValue();
            tail = buffer.elementAt(i + frameLen - 1).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // 104 and 22 are 0x68 and 0x16, the header and tail markers.
        if (104 == header1 && 104 == header2 && 22 == tail) {
            return true;
        } else {
            return false;
        }
    }

}
