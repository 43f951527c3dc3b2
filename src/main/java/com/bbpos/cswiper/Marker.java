package com.bbpos.cswiper;

/**
 * One entry of DecoderState's length table: a frame whose first byte is frameType has
 * headerLength bytes besides its payload, whose length is the lengthSize bytes (low byte first)
 * at lengthOffset.
 */
final class Marker {
    final int frameType;
    final int headerLength;
    final int lengthOffset;
    final int lengthSize;

    Marker(int frameType, int headerLength, int lengthOffset, int lengthSize) {
        this.frameType = frameType;
        this.headerLength = headerLength;
        this.lengthOffset = lengthOffset;
        this.lengthSize = lengthSize;
    }
}
