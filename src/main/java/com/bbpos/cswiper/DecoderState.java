/*
 * Assembles demodulated bits into frame bytes, most significant bit first, and holds the
 * bit-timing thresholds a decoder compares sample counts against. The caller feeds bits through
 * pushBit and moves the state among IDLE, PREAMBLE and DATA with setState. In LENGTH mode, the
 * first byte picks a Marker and a length field gives the frame size; in SILENCE mode, a frame ends
 * when the state goes from DATA to IDLE. A finished frame is swapped into completedBuffer and
 * frameReady stays set until takeFrame copies it out. takeFrame needs one finished frame first,
 * because completedBuffer starts as null.
 */
package com.bbpos.cswiper;

final class DecoderState {

    enum DecoderStatus {
        IDLE, PREAMBLE, DATA
    }

    private DecoderStatus state = DecoderStatus.IDLE;
    private double samplesPerBit;
    private boolean frameReady = false;
    /**
     * One buffer is filled while the other holds the last finished frame; the two swap roles each
     * time a frame completes.
     */
    private byte[] bufferA = new byte[2048];
    private byte[] bufferB = new byte[2048];
    private byte[] currentBuffer = bufferA;
    private byte[] completedBuffer = null;
    private int byteIndex = 0;
    private int completedLength = 0;
    /**
     * headerLength holds the value read from the frame's length field, and baseLength holds the
     * matched Marker's headerLength; their sum is the full frame size.
     */
    private int headerLength = 0;
    private int baseLength = 0;
    /**
     * Marks the bit position the next pushBit writes, starting from the most significant bit.
     */
    private byte bitMask = (byte) 0x80;
    private KeyScheme.StopReason mode;
    private int sampleRate;
    private int bitRate;
    private Marker lengthTable[];

    protected static final byte[] SYNC_BYTES = new byte[] { (byte) 0xB7, (byte) 0x41, (byte) 0xB0,
            (byte) 0x44 };

    private double quarterBitLen;
    private double twoFifthsBitLen;
    private double sixTenthsBitLen;
    private double threeQuartersBitLen;
    private double bitLen125;
    private double bitLen175;
    private double bitLen225;
    private double bitLen6;

    private byte dataTag;
    private boolean tagReady = false;

    final boolean hasDataTag() {
        return tagReady;
    }

    final byte getDataTag() {
        return dataTag;
    }

    final DecoderStatus getState() {
        return state;
    }

    final KeyScheme.StopReason getMode() {
        return mode;
    }

    final double getSamplesPerBit() {
        return samplesPerBit;
    }

    final boolean isFrameReady() {
        return frameReady;
    }

    final int getBitRate() {
        return bitRate;
    }

    final double getQuarterBitLen() {
        return quarterBitLen;
    }

    final double getTwoFifthsBitLen() {
        return twoFifthsBitLen;
    }

    final double getSixTenthsBitLen() {
        return sixTenthsBitLen;
    }

    final double getThreeQuartersBitLen() {
        return threeQuartersBitLen;
    }

    final double getBitLen125() {
        return bitLen125;
    }

    final double getBitLen175() {
        return bitLen175;
    }

    final double getBitLen225() {
        return bitLen225;
    }

    final double getBitLen6() {
        return bitLen6;
    }

    /**
     * samplesPerBit always uses 44100 unless sampleRate is exactly 16000. For example, a bitRate
     * of 1000 gives 44.1 samples per bit, or 16 at 16000; the thresholds are recomputed to match.
     */
    public DecoderState(KeyScheme.StopReason mode, int bitRate, int sampleRate,
            Marker[] lengthTable) {
        this.lengthTable = lengthTable;
        this.mode = mode;
        this.sampleRate = 44100;
        this.bitRate = bitRate;
        samplesPerBit = (double) this.sampleRate / (double) this.bitRate;
        computeThresholds();
        if (sampleRate == 16000) {
            this.sampleRate = sampleRate;
            samplesPerBit = (double) this.sampleRate / (double) this.bitRate;
            computeThresholds();
        }
        reset();
    }

    /**
     * Allocates fresh buffers and drops any untaken frame. tagReady and dataTag keep their values.
     */
    final void reset() {
        state = DecoderStatus.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        currentBuffer = bufferA;
        completedBuffer = null;
        byteIndex = 0;
        completedLength = 0;
        bitMask = (byte) 0x80;
        frameReady = false;
        headerLength = 0;
        baseLength = 0;
    }

    final void pushBit(byte bit) {
        // A bit value other than 0 or 1 leaves the buffer bit unchanged but still advances the
        // mask.
        if (bit == 0) {
            currentBuffer[byteIndex] &= ~bitMask; // zero a bit
        } else if (bit == 1) {
            currentBuffer[byteIndex] |= bitMask; // one a bit
        }

        // The 0x7f mask undoes sign extension: 0x80 is -128 as an int, and -128 >> 1 is 0xC0 until
        // masked to 0x40.
        bitMask = (byte) (0x7f & (bitMask >> 1));
        // The first byte of a frame is its data tag, known once the second byte has begun.
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                tagReady = false;
            } else {
                dataTag = currentBuffer[0];
                tagReady = true;
            }
        }
        // The mask reaches zero only after 0x01 shifts out, meaning eight bits are in.
        if (bitMask == (byte) 0x00) {
            bitMask = (byte) 0x80;
            // The index stops at 2047, so later bytes overwrite the last slot.
            if (byteIndex < 2047) {
                byteIndex++;
            }
            if (mode == KeyScheme.StopReason.SILENCE) {
            } else if (mode == KeyScheme.StopReason.LENGTH && lengthTable != null) {
                int b = currentBuffer[0] & 0xff;
                boolean breakflag;
                // A byteIndex of 1 means the first byte, the frame type, has just completed.
                if (byteIndex == 1) {
                    breakflag = false;
                    for (int entry = 0; entry < lengthTable.length; entry++) {
                        // A first byte that is no entry's frame type returns to IDLE.
                        if (b == lengthTable[entry].frameType) {
                            baseLength = lengthTable[entry].headerLength;
                            breakflag = true;
                            break;
                        }
                    }
                    if (!breakflag) {
                        setState(DecoderStatus.IDLE);
                    }
                } else if (byteIndex == 4) {
                    for (int entry = 0; entry < lengthTable.length; entry++) {
                        if (b == lengthTable[entry].frameType) {
                            headerLength = 0;
                            for (int j = 0; j < lengthTable[entry].lengthSize; j++) {
                                headerLength |= (currentBuffer[j + lengthTable[entry].lengthOffset] & 0xff) << (8 * j);
                            }
                            break;
                        }
                    }
                } else if (byteIndex > 4) {
                    // The frame closes once its header and payload bytes are in, and no earlier
                    // than the fifth byte.
                    if (byteIndex >= baseLength + headerLength) {
                        // For example, a baseLength of 4 with a length of 16 closes the frame when
                        // byteIndex reaches 20. setState clears byteIndex before the swap, which
                        // is why completedLength comes from the two lengths and not from
                        // byteIndex.
                        setState(DecoderStatus.IDLE);
                        // If the previous frame has not yet been taken, this frame is not swapped
                        // in and its bytes are lost.
                        if (!frameReady) {
                            // Swap buffers so the completed frame can be read while decoding continues.
                            if (currentBuffer == bufferA) {
                                currentBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                currentBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            frameReady = true;
                            byteIndex = 0;
                            bitMask = (byte) 0x80;
                            completedLength = baseLength + headerLength;
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls with the same state have no
     * effect.
     */
    final void setState(DecoderStatus _state) {
        DecoderStatus was = state;
        if (_state != state) {
            state = _state;
            if (state == DecoderStatus.IDLE) {
                if (mode == KeyScheme.StopReason.SILENCE) {
                    // Only whole bytes count toward completedLength; a partly filled last byte is
                    // dropped.
                    if (was == DecoderStatus.DATA && !frameReady) {
                        if (currentBuffer == bufferA) {
                            currentBuffer = bufferB;
                            completedBuffer = bufferA;
                        } else {
                            currentBuffer = bufferA;
                            completedBuffer = bufferB;
                        }
                        frameReady = true;
                        completedLength = byteIndex;
                        byteIndex = 0;
                        bitMask = (byte) 0x80;
                    }
                } else if (mode == KeyScheme.StopReason.LENGTH) {
                }
                // Any move to IDLE clears the byte position, so partial progress is discarded.
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (state == DecoderStatus.PREAMBLE) {
                // Starting a preamble hides any untaken frame, and takeFrame must not be called
                // until the next frame completes.
                frameReady = false;
                byteIndex = 0;
                headerLength = 0;
                baseLength = 0;
                bitMask = (byte) 0x80;
            } else if (state == DecoderStatus.DATA) {
                // The tag is reported again only after the first data byte is complete and the
                // second has begun.
                tagReady = false;
            }
        }
        if (was != state && (was != DecoderStatus.IDLE || state != DecoderStatus.PREAMBLE)
                && (was != DecoderStatus.PREAMBLE || state != DecoderStatus.DATA)
                && (was != DecoderStatus.DATA || state != DecoderStatus.IDLE)) {
            if (was == DecoderStatus.PREAMBLE) {
                if (mode == KeyScheme.StopReason.LENGTH && state == DecoderStatus.IDLE) {
                }
            }
        }
    }

    /**
     * Returns a copy of completedLength bytes, so the caller keeps it safely after the buffers
     * swap again. Clearing frameReady lets the next finished frame be swapped in.
     */
    final byte[] takeFrame() {
        byte[] data = new byte[completedLength];
        System.arraycopy(completedBuffer, 0, data, 0, completedLength);
        frameReady = false;
        return data;
    }

    /**
     * Derives fixed fractions of one bit length; at 44.1 samples per bit, the quarter is 11.025,
     * the 1.25 threshold is 55.125 and the 6.00 threshold is 264.6.
     */
    private void computeThresholds() {
        quarterBitLen = samplesPerBit * 0.25d;
        twoFifthsBitLen = samplesPerBit * 0.40d;
        sixTenthsBitLen = samplesPerBit * 0.60d;
        threeQuartersBitLen = samplesPerBit * 0.75d;
        bitLen125 = samplesPerBit * 1.25d;
        bitLen175 = samplesPerBit * 1.75d;
        bitLen225 = samplesPerBit * 2.25d;
        bitLen6 = samplesPerBit * 6.00d;
    }
}
