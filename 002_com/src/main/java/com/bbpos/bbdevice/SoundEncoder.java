/*
 * Turns a byte array into a buffer of audio samples that carries its bits, framed by zero padding,
 * a start byte of 1 and one or three zero end bytes. encodeBytes sizes the buffer from the bit
 * count and the bit rate, then pushes each byte through writeByte. writeByte walks the bits from
 * most significant down and hands each to one of three writers chosen by frequency: fixed
 * eight-byte blocks near 11025, fixed six-byte blocks near 14700, or a square wave of two bytes
 * per sample at any other rate. The two block writers share stateFlags, which holds the previous
 * bit and block index, so each bit's block depends on the bits before it in the same call. The
 * offset passed through every writer is a byte index in the block modes but a sample index in the
 * wave mode.
 */
package com.bbpos.bbdevice;

final class SoundEncoder {
    /**
     * Two-byte samples that writeBitWave repeats across the halves of a bit cycle when primaryWave
     * is true; A and B serve a 0 bit, C and D a 1 bit.
     */
    private static final byte[] primaryPatternA = {-5, 5};
    private static final byte[] primaryPatternB = {5, -5};
    private static final byte[] primaryPatternC = {5, -5};
    private static final byte[] primaryPatternD = {-5, 5};

    /**
     * Used by writeBitWave when primaryWave is false, which is the value encodeBytes passes down
     * through writeByte; one array is written per sample index.
     */
    private static final byte[] altPatternA = {-5, -5};
    private static final byte[] altPatternB = {5, 5};
    private static final byte[] altPatternC = {5, 5};
    private static final byte[] altPatternD = {-5, -5};

    /**
     * Eight-byte blocks for one bit at the 11025 rate when patternSet is 0; the index 0 to 3
     * chosen by writeBit8 maps to A to D.
     */
    private static final byte[] code8PatternA = {-128, -128, 0, 0, -128, -128, -1, -1};
    private static final byte[] code8PatternB = {-128, -128, -1, -1, -128, -128, 0, 0};
    private static final byte[] code8PatternC = {-128, -128, 38, 38, 0, 0, 38, 38};
    private static final byte[] code8PatternD = {-128, -128, -38, -38, -1, -1, -38, -38};
    /**
     * Used instead of A to D for any patternSet other than 0, with the same index mapping to E to
     * H.
     */
    private static final byte[] code8PatternE = {0, 0, 0, 0, -1, -1, -1, -1};
    private static final byte[] code8PatternF = {-1, -1, -1, -1, 0, 0, 0, 0};
    private static final byte[] code8PatternG = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] code8PatternH = {-1, -1, -1, -1, -1, -1, -1, -1};

    // [0]: previous bit, [1]: previous pattern index
    private static byte[] stateFlags = new byte[2];

    /**
     * Returns a buffer of sampleCount * 2 bytes. Each writeByte call returns the offset the next
     * one starts from, so the pieces land strictly in order: leading zeros, start byte, data, end
     * bytes, trailing zeros.
     */
    static byte[] encodeBytes(byte[] data, double frequency, boolean invert, int leadingZeros, int trailingZeros, int patternSet) {
        // Resets the block-mode state so every call starts as if the previous bit were 0 with
        // block 0; without it, the last bits of one call would change the first blocks of the
        // next.
        stateFlags[0] = 0;
        stateFlags[1] = 0;
        int paddingBytes = leadingZeros + trailingZeros;
        // 44100 / frequency is the samples per bit at a 44100 sample rate, and the bracket is the
        // bit count. The bracket holds one byte more than the writes below produce, and the
        // leftover becomes the tail handled at the end.
        int sampleCount = (int)(44100.0D / frequency * (double)(paddingBytes * 8 + 8 + 8 + (data.length << 3) + 8));
        // Rates above 10000 also count the two extra zero end bytes. Example: 2 data bytes, 1
        // leading and 1 trailing zero, frequency 11025 gives 16+8+8+16+8+8+8 = 72 bits times 4
        // samples = 288 samples, a 576-byte buffer, of which 64 bits are written.
        if(frequency > 10000.0D) {
            sampleCount = (int)(44100.0D / frequency * (double)(paddingBytes * 8 + 8 + 8 + (data.length << 3) + 8 + 8 + 8));
        }

        // Two bytes per sample. In the block modes each bit takes 8 or 6 bytes, that is 4 or 3
        // samples, which matches 44100/11025 and 44100/14700, so the estimate covers every block.
        byte[] output = new byte[sampleCount << 1];
        int offset = 0;

        int index;
        // Each leading zero is a whole byte, eight 0 bits.
        for(index = 0; index < leadingZeros; ++index) {
            offset = writeByte(output, offset, (byte)0, frequency, false, patternSet);
        }

        // Start byte 1 is seven 0 bits then a 1, so the first 1 bit in the stream ends this byte
        // and data follows directly.
        offset = writeByte(output, offset, (byte)1, frequency, false, patternSet);

        // Data bytes go in array order, each most significant bit first.
        for(index = 0; index < data.length; ++index) {
            offset = writeByte(output, offset, data[index], frequency, false, patternSet);
        }

        // One zero end byte is always written.
        offset = writeByte(output, offset, (byte)0, frequency, false, patternSet);
        // Both block rates are above 10000, so they always get these two extra zero bytes, which
        // the larger size formula counts.
        if(frequency > 10000.0D) {
            offset = writeByte(output, offset, (byte)0, frequency, false, patternSet);
            offset = writeByte(output, offset, (byte)0, frequency, false, patternSet);
        }

        // Trailing zeros are whole zero bytes, like the leading ones.
        for(index = 0; index < trailingZeros; ++index) {
            offset = writeByte(output, offset, (byte)0, frequency, false, patternSet);
        }

        // Sets every byte from offset * 8 to the end to -128. When offset * 8 is at or past the
        // length nothing is set and the unwritten tail keeps Java's default 0; in the 11025
        // example offset ends at 512, 512 * 8 = 4096 exceeds 576, so bytes 512 to 575 stay 0.
        for(index = offset << 3; index < output.length; ++index) {
            output[index] = -128;
        }

        return output;
    }

    /**
     * Sends the eight bits of value to one writer and returns the offset after the last bit. The
     * frequency bands are open intervals one unit either side, so 11025.0 and 14700.0 reach the
     * block writers while 11026.0 falls through to writeBitWave.
     */
    private static int writeByte(byte[] output, int offset, byte value, double frequency, boolean primaryWave, int patternSet) {
        char mask = 128;

        for(int bit = 0; bit < 8; ++bit) {
            // value is sign-extended to int, but mask never exceeds 128, so the AND yields 0 or
            // the mask and the test is right for negative bytes too; for example (byte)-128 & 128
            // = 128.
            if((value & mask) > 0) {
                if(frequency > 11024.0D && frequency < 11026.0D) {
                    offset = writeBit8(output, offset, true, patternSet);
                } else if(frequency > 14699.0D && frequency < 14701.0D) {
                    offset = writeBit6(output, offset, true);
                } else {
                    offset = writeBitWave(output, offset, true, frequency, primaryWave);
                }
            } else if(frequency > 11024.0D && frequency < 11026.0D) {
                offset = writeBit8(output, offset, false, patternSet);
            } else if(frequency > 14699.0D && frequency < 14701.0D) {
                offset = writeBit6(output, offset, false);
            } else {
                offset = writeBitWave(output, offset, false, frequency, primaryWave);
            }

            // The mask steps 128, 64, ..., 1, one bit per pass.
            mask = (char)(mask >> 1);
        }

        return offset;
    }

    /**
     * Writes one bit as one full cycle on a grid fixed to sample 0: the first half from the
     * ...FirstHalf array, the second half from the ...SecondHalf array, one two-byte sample per
     * index at byte index * 2. Returns the sample where the cycle ends, which the next bit starts
     * from.
     */
    private static int writeBitWave(byte[] output, int sampleIndex, boolean bit, double frequency, boolean primaryWave) {
        byte[] zeroSecondHalf = primaryWave?primaryPatternA:altPatternA;
        byte[] zeroFirstHalf = primaryWave?primaryPatternB:altPatternB;
        byte[] oneSecondHalf = primaryWave?primaryPatternC:altPatternC;
        byte[] oneFirstHalf = primaryWave?primaryPatternD:altPatternD;
        // Rounds up to the grid cycle at or after sampleIndex, then adds one so the bit spans a
        // full cycle. Example at 2000: sampleIndex 0 gives cycle 1, end = 22.05 truncated to 22,
        // middle 11; the next call at 22 gives ceil(0.998) = 1, cycle 2, end 44. Because end comes
        // from the grid and not from sampleIndex plus a length, truncation does not build up.
        int cycle = (int)Math.ceil((double)sampleIndex * frequency / 44100.0D);
        ++cycle;
        int end = (int)((double)(cycle * 44100) / frequency);
        // Integer division puts the extra sample of an odd span in the second half: a span of 23
        // gives 11 samples then 12.
        int middle = Math.round(sampleIndex + (end - sampleIndex) / 2);

        int index;
        for(index = sampleIndex; index < middle; ++index) {
            if(bit) {
                System.arraycopy(oneFirstHalf, 0, output, index << 1, 2);
            } else {
                System.arraycopy(zeroFirstHalf, 0, output, index << 1, 2);
            }
        }

        // index carries on from middle, so the two halves cover the span with no gap.
        for(; index < end; ++index) {
            if(bit) {
                System.arraycopy(oneSecondHalf, 0, output, index << 1, 2);
            } else {
                System.arraycopy(zeroSecondHalf, 0, output, index << 1, 2);
            }
        }

        return end;
    }

    /**
     * Picks one of four eight-byte blocks for the bit at byte offset. If the bit differs from the
     * previous bit the block comes from 2 or 3, otherwise from 0 or 1; within that pair the odd
     * one is used when the previous block was 1 or 2, the even one when it was 0 or 3. From reset
     * (0,0): a 0 gives block 0, then a 1 gives 2, then a 0 gives 3, then another 0 gives 0.
     */
    private static int writeBit8(byte[] output, int offset, boolean bit, int patternSet) {
        if(bit) {
            if(stateFlags[0] == 0) {
                if(stateFlags[1] == 0) {
                    writeCodePattern8(output, offset, 2, patternSet);
                    stateFlags[1] = 2;
                } else if(stateFlags[1] == 1) {
                    writeCodePattern8(output, offset, 3, patternSet);
                    stateFlags[1] = 3;
                } else if(stateFlags[1] == 2) {
                    writeCodePattern8(output, offset, 3, patternSet);
                    stateFlags[1] = 3;
                } else {
                    writeCodePattern8(output, offset, 2, patternSet);
                    stateFlags[1] = 2;
                }
            } else if(stateFlags[1] == 0) {
                writeCodePattern8(output, offset, 0, patternSet);
                stateFlags[1] = 0;
            } else if(stateFlags[1] == 1) {
                writeCodePattern8(output, offset, 1, patternSet);
                stateFlags[1] = 1;
            } else if(stateFlags[1] == 2) {
                writeCodePattern8(output, offset, 1, patternSet);
                stateFlags[1] = 1;
            } else {
                writeCodePattern8(output, offset, 0, patternSet);
                stateFlags[1] = 0;
            }

            // The bit is stored only after the block is chosen, so the checks above see the
            // previous bit.
            stateFlags[0] = 1;
        } else {
            if(stateFlags[0] == 0) {
                if(stateFlags[1] == 0) {
                    writeCodePattern8(output, offset, 0, patternSet);
                    stateFlags[1] = 0;
                } else if(stateFlags[1] == 1) {
                    writeCodePattern8(output, offset, 1, patternSet);
                    stateFlags[1] = 1;
                } else if(stateFlags[1] == 2) {
                    writeCodePattern8(output, offset, 1, patternSet);
                    stateFlags[1] = 1;
                } else {
                    writeCodePattern8(output, offset, 0, patternSet);
                    stateFlags[1] = 0;
                }
            } else if(stateFlags[1] == 0) {
                writeCodePattern8(output, offset, 2, patternSet);
                stateFlags[1] = 2;
            } else if(stateFlags[1] == 1) {
                writeCodePattern8(output, offset, 3, patternSet);
                stateFlags[1] = 3;
            } else if(stateFlags[1] == 2) {
                writeCodePattern8(output, offset, 3, patternSet);
                stateFlags[1] = 3;
            } else {
                writeCodePattern8(output, offset, 2, patternSet);
                stateFlags[1] = 2;
            }

            stateFlags[0] = 0;
        }

        // Always advances by 8, even when writeCodePattern8 wrote nothing at the buffer end, so
        // later bits past the end write nothing while stateFlags still changes.
        return offset + 8;
    }

    /**
     * Same selection rule and the same stateFlags as writeBit8, but with six-byte blocks from
     * writeCodePattern6 and no pattern set choice.
     */
    private static int writeBit6(byte[] output, int offset, boolean bit) {
        if(bit) {
            if(stateFlags[0] == 0) {
                if(stateFlags[1] == 0) {
                    writeCodePattern6(output, offset, 2);
                    stateFlags[1] = 2;
                } else if(stateFlags[1] == 1) {
                    writeCodePattern6(output, offset, 3);
                    stateFlags[1] = 3;
                } else if(stateFlags[1] == 2) {
                    writeCodePattern6(output, offset, 3);
                    stateFlags[1] = 3;
                } else {
                    writeCodePattern6(output, offset, 2);
                    stateFlags[1] = 2;
                }
            } else if(stateFlags[1] == 0) {
                writeCodePattern6(output, offset, 0);
                stateFlags[1] = 0;
            } else if(stateFlags[1] == 1) {
                writeCodePattern6(output, offset, 1);
                stateFlags[1] = 1;
            } else if(stateFlags[1] == 2) {
                writeCodePattern6(output, offset, 1);
                stateFlags[1] = 1;
            } else {
                writeCodePattern6(output, offset, 0);
                stateFlags[1] = 0;
            }

            stateFlags[0] = 1;
        } else {
            if(stateFlags[0] == 0) {
                if(stateFlags[1] == 0) {
                    writeCodePattern6(output, offset, 0);
                    stateFlags[1] = 0;
                } else if(stateFlags[1] == 1) {
                    writeCodePattern6(output, offset, 1);
                    stateFlags[1] = 1;
                } else if(stateFlags[1] == 2) {
                    writeCodePattern6(output, offset, 1);
                    stateFlags[1] = 1;
                } else {
                    writeCodePattern6(output, offset, 0);
                    stateFlags[1] = 0;
                }
            } else if(stateFlags[1] == 0) {
                writeCodePattern6(output, offset, 2);
                stateFlags[1] = 2;
            } else if(stateFlags[1] == 1) {
                writeCodePattern6(output, offset, 3);
                stateFlags[1] = 3;
            } else if(stateFlags[1] == 2) {
                writeCodePattern6(output, offset, 3);
                stateFlags[1] = 3;
            } else {
                writeCodePattern6(output, offset, 2);
                stateFlags[1] = 2;
            }

            stateFlags[0] = 0;
        }

        // Advances by 6 whether or not the block fit in the buffer.
        return offset + 6;
    }

    /**
     * Copies block pattern into output at offset and returns offset + 8; any pattern other than 0,
     * 1 or 2 gets the fourth block. When fewer than 8 bytes remain it writes nothing and returns
     * offset unchanged.
     */
    private static int writeCodePattern8(byte[] output, int offset, int pattern, int patternSet) {
        if(patternSet == 0) {
            // offset + 7 is the last byte the block touches: with length 576, offset 568 still
            // fits (568 + 7 = 575) and offset 569 is skipped.
            if(offset + 7 >= output.length) {
                return offset;
            } else {
                if(pattern == 0) {
                    output[offset] = code8PatternA[0];
                    output[offset + 1] = code8PatternA[1];
                    output[offset + 2] = code8PatternA[2];
                    output[offset + 3] = code8PatternA[3];
                    output[offset + 4] = code8PatternA[4];
                    output[offset + 5] = code8PatternA[5];
                    output[offset + 6] = code8PatternA[6];
                    output[offset + 7] = code8PatternA[7];
                } else if(pattern == 1) {
                    output[offset] = code8PatternB[0];
                    output[offset + 1] = code8PatternB[1];
                    output[offset + 2] = code8PatternB[2];
                    output[offset + 3] = code8PatternB[3];
                    output[offset + 4] = code8PatternB[4];
                    output[offset + 5] = code8PatternB[5];
                    output[offset + 6] = code8PatternB[6];
                    output[offset + 7] = code8PatternB[7];
                } else if(pattern == 2) {
                    output[offset] = code8PatternC[0];
                    output[offset + 1] = code8PatternC[1];
                    output[offset + 2] = code8PatternC[2];
                    output[offset + 3] = code8PatternC[3];
                    output[offset + 4] = code8PatternC[4];
                    output[offset + 5] = code8PatternC[5];
                    output[offset + 6] = code8PatternC[6];
                    output[offset + 7] = code8PatternC[7];
                } else {
                    output[offset] = code8PatternD[0];
                    output[offset + 1] = code8PatternD[1];
                    output[offset + 2] = code8PatternD[2];
                    output[offset + 3] = code8PatternD[3];
                    output[offset + 4] = code8PatternD[4];
                    output[offset + 5] = code8PatternD[5];
                    output[offset + 6] = code8PatternD[6];
                    output[offset + 7] = code8PatternD[7];
                }

                return offset + 8;
            }
        } else if(offset + 7 >= output.length) {
            return offset;
        } else {
            if(pattern == 0) {
                output[offset] = code8PatternE[0];
                output[offset + 1] = code8PatternE[1];
                output[offset + 2] = code8PatternE[2];
                output[offset + 3] = code8PatternE[3];
                output[offset + 4] = code8PatternE[4];
                output[offset + 5] = code8PatternE[5];
                output[offset + 6] = code8PatternE[6];
                output[offset + 7] = code8PatternE[7];
            } else if(pattern == 1) {
                output[offset] = code8PatternF[0];
                output[offset + 1] = code8PatternF[1];
                output[offset + 2] = code8PatternF[2];
                output[offset + 3] = code8PatternF[3];
                output[offset + 4] = code8PatternF[4];
                output[offset + 5] = code8PatternF[5];
                output[offset + 6] = code8PatternF[6];
                output[offset + 7] = code8PatternF[7];
            } else if(pattern == 2) {
                output[offset] = code8PatternG[0];
                output[offset + 1] = code8PatternG[1];
                output[offset + 2] = code8PatternG[2];
                output[offset + 3] = code8PatternG[3];
                output[offset + 4] = code8PatternG[4];
                output[offset + 5] = code8PatternG[5];
                output[offset + 6] = code8PatternG[6];
                output[offset + 7] = code8PatternG[7];
            } else {
                output[offset] = code8PatternH[0];
                output[offset + 1] = code8PatternH[1];
                output[offset + 2] = code8PatternH[2];
                output[offset + 3] = code8PatternH[3];
                output[offset + 4] = code8PatternH[4];
                output[offset + 5] = code8PatternH[5];
                output[offset + 6] = code8PatternH[6];
                output[offset + 7] = code8PatternH[7];
            }

            return offset + 8;
        }
    }

    /**
     * Six-byte blocks for the 14700 rate, three two-byte samples, selected by index 0 to 3 as A to
     * D.
     */
    private static final byte[] code6PatternA = {-128, -128, 0, 0, -1, -1};
    private static final byte[] code6PatternB = {-128, -128, -1, -1, 0, 0};
    private static final byte[] code6PatternC = {-128, -128, 0, 0, 0, 0};
    private static final byte[] code6PatternD = {-128, -128, -1, -1, -1, -1};

    /**
     * Works like writeCodePattern8 with six bytes and a single table set; writes nothing and
     * returns offset unchanged when offset + 5 would pass the end.
     */
    private static int writeCodePattern6(byte[] output, int offset, int pattern) {
        if(offset + 5 >= output.length) {
            return offset;
        } else {
            if(pattern == 0) {
                output[offset] = code6PatternA[0];
                output[offset + 1] = code6PatternA[1];
                output[offset + 2] = code6PatternA[2];
                output[offset + 3] = code6PatternA[3];
                output[offset + 4] = code6PatternA[4];
                output[offset + 5] = code6PatternA[5];
            } else if(pattern == 1) {
                output[offset] = code6PatternB[0];
                output[offset + 1] = code6PatternB[1];
                output[offset + 2] = code6PatternB[2];
                output[offset + 3] = code6PatternB[3];
                output[offset + 4] = code6PatternB[4];
                output[offset + 5] = code6PatternB[5];
            } else if(pattern == 2) {
                output[offset] = code6PatternC[0];
                output[offset + 1] = code6PatternC[1];
                output[offset + 2] = code6PatternC[2];
                output[offset + 3] = code6PatternC[3];
                output[offset + 4] = code6PatternC[4];
                output[offset + 5] = code6PatternC[5];
            } else {
                output[offset] = code6PatternD[0];
                output[offset + 1] = code6PatternD[1];
                output[offset + 2] = code6PatternD[2];
                output[offset + 3] = code6PatternD[3];
                output[offset + 4] = code6PatternD[4];
                output[offset + 5] = code6PatternD[5];
            }

            // writeBit6 ignores this value and advances by 6 itself.
            return offset + 6;
        }
    }
}
