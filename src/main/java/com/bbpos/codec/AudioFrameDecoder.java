/*
 * Assembles demodulated audio bits into byte frames, most significant bit first. Frames end in one
 * of two ways: in SILENCE mode when the state falls from DATA back to IDLE, and in LENGTH mode
 * when the byte count reaches the header length plus the payload length read from the frame's own
 * header. Bits go into the active buffer. A finished frame's buffer becomes previousBuffer and the
 * other buffer takes new bits, so getDecodedData reads a stable copy. Timing thresholds are
 * fractions of samplesPerBit and are recomputed whenever the baud or sample rate changes.
 */
package com.bbpos.codec;

import com.bbpos.codec.SwipeAudioDecoder.EndCondition;

final class AudioFrameDecoder {
    enum State {
        IDLE, PREAMBLE, DATA
    }

    private State state = State.IDLE;
    private double samplesPerBit;
    private boolean frameComplete = false;
    /**
     * The two buffers alternate: one is filled through activeBuffer while previousBuffer keeps the
     * last completed frame.
     */
    private byte[] bufferA = new byte[2048];
    private byte[] bufferB = new byte[2048];
    private byte[] activeBuffer = bufferA;
    private byte[] previousBuffer = null;
    private int byteIndex = 0;
    private int decodedLength = 0;
    private int payloadLength = 0;
    private int headerLength = 0;
    /**
     * Marks the next bit position within the current byte, starting at the top bit.
     */
    private byte bitMask = (byte) 0x80;
    private EndCondition endCondition;
    private int sampleRate;
    private int baudRate;
    private BandConfig[] frameRules;

    State getState() {
        return state;
    }

    EndCondition getEndCondition() {
        return this.endCondition;
    }

    double getSamplesPerBit() {
        return samplesPerBit;
    }

    boolean isFrameComplete() {
        return this.frameComplete;
    }

    int getBaudRate() {
        return this.baudRate;
    }

    double getQuarterBitSamples() {
        return this.quarterBitSamples;
    }

    double getFourTenthsBitSamples() {
        return this.fourTenthsBitSamples;
    }

    double getSixTenthsBitSamples() {
        return this.sixTenthsBitSamples;
    }

    double getThreeQuarterBitSamples() {
        return this.threeQuarterBitSamples;
    }

    double getOneAndQuarterBitSamples() {
        return this.oneAndQuarterBitSamples;
    }

    double getOneAndThreeQuarterBitSamples() {
        return this.oneAndThreeQuarterBitSamples;
    }

    double getTwoAndQuarterBitSamples() {
        return this.twoAndQuarterBitSamples;
    }

    double getSixBitSamples() {
        return this.sixBitSamples;
    }

    protected static final byte[] PREAMBLE_SIGNATURE = {(byte) 0xB7, 0x41, (byte) 0xB0, 0x44};

    private double quarterBitSamples;
    private double fourTenthsBitSamples;
    private double fortyFiveBitSamples;
    private double fiftyFiveBitSamples;
    private double sixTenthsBitSamples;
    private double threeQuarterBitSamples;
    private double oneAndQuarterBitSamples;
    private double oneAndThreeQuarterBitSamples;
    private double twoAndQuarterBitSamples;
    private double sixBitSamples;

    private byte lastByte;
    private boolean hasLastByte;

    public AudioFrameDecoder(EndCondition endCondition, int baudRate, int sampleRate,
            BandConfig[] frameRules) {
        this.frameRules = frameRules;
        setEndCondition(endCondition);
        // The sample rate defaults to 44100, and only a passed value of 16000 overrides it. At
        // 44100 Hz and 2000 baud, samplesPerBit is 22.05.
        this.sampleRate = 44100;
        setBaudRate(baudRate);
        if (sampleRate == 16000) {
            this.setSampleRate(sampleRate);
        }
        reset();
    }

    void reset() {
        state = State.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        activeBuffer = bufferA;
        previousBuffer = null;
        byteIndex = 0;
        decodedLength = 0;
        bitMask = (byte) 0x80;
        frameComplete = false;
        payloadLength = 0;
        headerLength = 0;
        lastByte = 0x00;
        hasLastByte = false;
    }

    /**
     * A bit of 0 clears the current position and 1 sets it. Any other value leaves the position
     * unchanged but still uses up that position.
     */
    void writeBit(byte bit) {

        if (bit == 0) {
            activeBuffer[byteIndex] &= ~bitMask;
        } else if (bit == 1) {
            activeBuffer[byteIndex] |= bitMask;
        }

        // As a byte, 0x80 is negative and shifts to 0xC0 with sign extension, so the mask below
        // drops the copied sign bit to give 0x40. After the eighth bit the mask reaches 0, which
        // marks a finished byte.
        bitMask >>= 1;
        bitMask &= 0x7F;

        // Update lastByte tracking
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                lastByte = 0x00;
                hasLastByte = false;
            } else if (byteIndex == 1) {
                lastByte = activeBuffer[0];
                hasLastByte = true;
            }
        }

        if (bitMask == 0) {
            bitMask = (byte) 0x80;
            // The index stops at 2047, so an overlong frame keeps overwriting the last slot
            // instead of running past the array.
            if (byteIndex < 2047)
                byteIndex++;

            // SILENCE frames are closed in setState. LENGTH frames are checked here after every
            // whole byte, and only when rules were given.
            if (endCondition == EndCondition.SILENCE) {
            } else if (endCondition == EndCondition.LENGTH) {
                if (frameRules != null) {
                    processHeader();
                }
            }
        }
    }

    /**
     * Setting the current state again does nothing. Each real transition resets the counters that
     * belong to the state being entered.
     */
    void setState(State newState) {
        State previousState = this.state;
        if (newState != this.state) {
            this.state = newState;

            if (this.state == State.IDLE) {
                if (endCondition == EndCondition.SILENCE) {
                    // The buffer swap happens only when leaving DATA with no frame already
                    // flagged. Only whole bytes count, so trailing partial bits are dropped.
                    if (previousState == State.DATA && !frameComplete) {
                        if (activeBuffer == bufferA) {
                            activeBuffer = bufferB;
                            previousBuffer = bufferA;
                        } else {
                            activeBuffer = bufferA;
                            previousBuffer = bufferB;
                        }
                        frameComplete = true;
                        decodedLength = byteIndex;
                        byteIndex = 0;
                        bitMask = (byte) 0x80;
                    }
                } else if (endCondition == EndCondition.LENGTH) {
                }

                // Entering IDLE always rewinds the write position, even when no frame was
                // finished.
                byteIndex = 0;
                bitMask = (byte) 0x80;

            } else if (this.state == State.PREAMBLE) {
                // Entering PREAMBLE clears the completion flag, even if the last frame was never
                // read.
                frameComplete = false;
                payloadLength = 0;
                headerLength = 0;
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (this.state == State.DATA) {
                lastByte = 0x00;
                hasLastByte = false;
            }
        }

        State currentState = this.state;
        if (previousState != currentState) {
            if (!(previousState == State.IDLE && currentState == State.PREAMBLE)
                    && !(previousState == State.PREAMBLE && currentState == State.DATA)
                    && !(previousState == State.DATA && currentState == State.IDLE)) {
                if (previousState == State.PREAMBLE && currentState == State.IDLE) {
                }
            }
        }
    }

    /**
     * Requires at least one completed frame since reset; with a null previousBuffer,
     * System.arraycopy throws. Clearing frameComplete lets each frame be collected once.
     */
    byte[] getDecodedData() {
        byte[] result = new byte[decodedLength];
        System.arraycopy(previousBuffer, 0, result, 0, decodedLength);
        frameComplete = false;
        hasLastByte = false;
        lastByte = 0x00;
        return result;
    }

    void setEndCondition(EndCondition endCondition) {
        this.endCondition = endCondition;
    }

    void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        // Division is in double, so a baud rate of 0 gives infinity rather than throwing.
        this.samplesPerBit = sampleRate / (double) this.baudRate;
        computeThresholds();

    }

    void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        this.samplesPerBit = this.sampleRate / (double) this.baudRate;
        computeThresholds();
    }

    // Matches the frame type byte against the rules, reads the little-endian
    // payload length and swaps buffers once the whole frame has arrived.
    private boolean processHeader() {
        boolean result = false;
        // The frame type is always byte 0, whatever byte has just completed.
        int currentByte = activeBuffer[0] & 0xFF;

        if (byteIndex == 1) {
            // Runs when byte 0 has just finished. If no rule matches, going IDLE resets byteIndex,
            // so the next bits overwrite the rejected byte.
            Boolean matchFound = false;
            for (BandConfig rule : frameRules) {
                if (currentByte == rule.frameType) {
                    headerLength = rule.headerLength;
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                setState(State.IDLE);
            }
        } else if (byteIndex == 4) {
            for (BandConfig rule : frameRules) {
                if (currentByte == rule.frameType) {
                    payloadLength = 0;
                    for (int i = 0; i < rule.lengthSize; i++) {
                        int digit = activeBuffer[rule.lengthOffset + i] & 0xFF;
                        payloadLength |= (digit << (8 * i));
                    }
                    break;
                }
            }
            // With a 4-byte header the payload may be at most 2044 bytes. A 4-byte length whose
            // top byte is at least 0x80 becomes negative and is rejected.
            if (payloadLength < 0 || payloadLength > activeBuffer.length - headerLength) {
                setState(State.IDLE);
            }
        } else if (byteIndex > 4) {
            // setState(IDLE) swaps no buffers in LENGTH mode, so the swap is done here. The length
            // comes from the header, not from byteIndex.
            if (byteIndex >= headerLength + payloadLength) {
                setState(State.IDLE);
                // If an earlier frame is still flagged complete, this frame is discarded and the
                // method returns false.
                if (frameComplete == false) {
                    if (activeBuffer == bufferA) {
                        activeBuffer = bufferB;
                        previousBuffer = bufferA;
                    } else {
                        activeBuffer = bufferA;
                        previousBuffer = bufferB;
                    }
                    frameComplete = true;
                    byteIndex = 0;
                    bitMask = (byte) 0x80;
                    decodedLength = headerLength + payloadLength;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * At 22.05 samples per bit, a quarter bit is 5.5125 samples and six bits are 132.3 samples.
     */
    private void computeThresholds() {
        quarterBitSamples = getSamplesPerBit() * 0.25;
        fourTenthsBitSamples = getSamplesPerBit() * 0.4;
        fortyFiveBitSamples = getSamplesPerBit() * 0.45;
        fiftyFiveBitSamples = getSamplesPerBit() * 0.55;
        sixTenthsBitSamples = getSamplesPerBit() * 0.6;
        threeQuarterBitSamples = getSamplesPerBit() * 0.75;
        oneAndQuarterBitSamples = getSamplesPerBit() * 1.25;
        oneAndThreeQuarterBitSamples = getSamplesPerBit() * 1.75;
        twoAndQuarterBitSamples = getSamplesPerBit() * 2.25;
        sixBitSamples = getSamplesPerBit() * 6.0;
    }
}
