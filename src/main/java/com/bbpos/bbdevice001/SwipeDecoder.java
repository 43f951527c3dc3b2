/*
 * Turns a stream of 16-bit audio samples, fed one at a time to processSample, into bits that are
 * handed to the AudioPacketDecoder kept in reader, which also owns the receive state and the
 * bit-timing lengths used here. Each sample goes into 64-slot ring buffers and is filtered or
 * peak-detected according to the FilterType chosen at construction. The result is reduced to a
 * two-valued level whose transitions, read ten samples late, give pulse widths. An IDLE, PREAMBLE,
 * DATA state machine stored in the reader uses those widths to find a run of half-bit pulses,
 * learn amplitude thresholds, and then classify data pulses into bits: in the main patterns a
 * one-bit pulse flips the previous bit and two short pulses repeat it. reset allocates the rings,
 * so the constructor runs it before any sample arrives, and getBytes and hasData only forward the
 * reader's results.
 */
package com.bbpos.bbdevice001;

final class SwipeDecoder {

    /**
     * Below 6000 it selects the second NORMAL coefficient set and enables the one-sample glitch
     * pass; below 5000 it also enables the two-sample pass; it is also passed to the reader.
     */
    int baudRate;
    protected final static byte[] HEADER = { (byte) 130, (byte) 157, (byte) 140, (byte) 90 };

    /**
     * Holds the receive state read and set here, the samples-per-bit figure and lengths that every
     * width test compares against, and the bit sink that emitBit feeds; processSample returns its
     * bufferSwitched flag.
     */
    private AudioPacketDecoder reader;

    /**
     * Slot in every 64-sample ring where the current sample is written; wraps from 63 to 0 at the
     * end of processSample.
     */
    private int sampleIndex = 0;
    /**
     * Slot the edge test reads; reset puts it ten slots behind sampleIndex and both advance once
     * per sample, so the gap never changes.
     */
    private int edgeIndex;
    private double[] rawSamples;
    /**
     * Holds Short.MAX_VALUE or Short.MIN_VALUE once a slot has been decided, and 0 in slots not
     * yet written since reset.
     */
    private int[] levels;
    /**
     * Samples handled since reset; pulse widths and peak spacings are differences of this counter.
     */
    private long sampleCount;
    /**
     * Samples since the last completed pulse; once it passes reader.sixBitLength the decoder drops
     * back to IDLE.
     */
    private int samplesSinceEdge;
    private EdgeState currentEdge;
    private int pulseWidth;
    /**
     * sampleCount at the most recent rise or fall that was accepted as an edge.
     */
    private long lastEdgeSample;
    /**
     * NO_EDGE only until the first edge after reset; afterwards it always holds RAISING or
     * FALLING.
     */
    private EdgeState lastEdge;
    /**
     * 99999 after reset or after the first edge, marking that no real previous pulse is known.
     */
    private int lastPulseWidth;
    /**
     * Preamble edges whose two latest pulses add up to about one bit; at least 48 are required
     * before DATA starts.
     */
    private int preambleCount;
    private byte currentBit;
    /**
     * 2 means no bit yet; entering DATA sets it to 1, and every decoded bit is chosen relative to
     * it.
     */
    private byte lastBit;
    /**
     * Level thresholds: a filtered value at or above highThreshold gives MAX, at or below
     * lowThreshold gives MIN, and anything between keeps the previous level.
     */
    private int highThreshold;
    private int lowThreshold;
    /**
     * Next write slots in maxPeaks and minPeaks; each wraps after 24.
     */
    private int maxPeakIndex;
    private int minPeakIndex;
    /**
     * Last 24 maxima and minima of the filtered signal taken around edges, averaged by
     * updateThresholds.
     */
    private double[] maxPeaks;
    private double[] minPeaks;
    /**
     * Selects which branch of processSample turns samples into levels.
     */
    private FilterType filterType;
    /**
     * Filter output ring; the NexusOneWithOldSwiper branch writes it three samples late and
     * MOTOROLA only copies raw samples into it.
     */
    private double[] filtered;
    /**
     * Samples left during which MOTOROLA peak detection is skipped after an accepted peak.
     */
    private int motorolaHoldoff;
    /**
     * Rolling window of the last 48 preamble pulse widths, with its running sum and mean, written
     * by addDiffSample.
     */
    private int[] pulseWindow;
    private int pulseWindowIndex;
    private int pulseWindowSum;
    private double pulseWindowAverage;
    /**
     * sampleCount when the last MOTOROLA peak was accepted, used to space peaks.
     */
    private long lastMotorolaPeak;
    /**
     * delayN holds the ring slot N samples before sampleIndex; the values are shifted once per
     * sample instead of recomputed.
     */
    private int delay1;
    private int delay2;
    private int delay3;
    private int delay4;
    private int delay5;
    private int delay6;
    private int delay7;
    private int delay8;
    /**
     * Filtered samples still to run in NORMAL mode after a preamble start, even if the state has
     * fallen back to IDLE.
     */
    private int filterHoldoff;
    /**
     * Copy of the raw samples that the NexusOneWithOldSwiper branch rewrites with its glitch
     * passes before filtering.
     */
    private double[] clampedSamples;
    private int delay9;
    private int delay10;
    private int delay11;
    /**
     * Bit 1 forces raw pass-through in NORMAL, 2 forces filtering, 4 quarters the learned
     * thresholds, 8 keeps fixed thresholds, 16 turns off the one-sample glitch pass, 32 selects
     * another coefficient set.
     */
    private int debugFlags;
    private int prevEdgeIndex;
    /**
     * Ring of 20 data pulse widths; pulseWriteIndex is where the next width goes and
     * pulseReadIndex is the oldest width not yet decoded.
     */
    private int[] pulses;
    private int pulseWriteIndex;
    private int pulseReadIndex;
    /**
     * DiffNew rings: signed and absolute differences of the filtered signal, a 0/1 peak flag, the
     * signed value at a peak, and the delayed marks that drive the level.
     */
    private int[] diffs;
    private int[] absDiffs;
    private int[] peakFlags;
    private int[] peakValues;
    private int[] pulseMarks;
    /**
     * Samples left during which no DiffNew peak may be declared.
     */
    private int peakHoldoff;
    /**
     * Signed mark, ring slot and sampleCount of the most recent DiffNew peak, used to thin out
     * same-sign peaks that come close together.
     */
    private int lastPeakValue;
    private int lastPeakIndex;
    private long lastPeakSample;
    long samplesSincePeak;
    /**
     * Ring slots of the four oldest undecoded pulses and the count waiting before the newest,
     * recomputed on each data edge.
     */
    int pulse0;
    int pulse1;
    int pulse2;
    int pulse3;
    int pendingPulses;

    /**
     * Returned by reader.getMode(); LENGTH turns off peak recording and learned thresholds.
     */
    enum StopMode {
        SILENCE, LENGTH
    }

    /**
     * Each value picks its own branch in processSample; values not handled there leave levels
     * unchanged.
     */
    enum FilterType {
        NORMAL, MOTOROLA, NexusOneWithOldSwiper, DiffNew2K, DiffNew4K,
    }

    /**
     * Direction of the level change between the two lagged slots read by the edge test.
     */
    private enum EdgeState {
        NO_EDGE, RAISING, FALLING
    }

    /**
     * Restores the fixed thresholds of 300 and -300 and rewinds both peak ring indices; only a
     * full reset also zeroes the 24 stored peaks, so after a partial reset new peaks overwrite old
     * ones from slot 0.
     */
    private void resetLevels(boolean isFullReset) {
        this.highThreshold = 300;
        this.lowThreshold = -300;
        this.maxPeakIndex = 0;
        this.minPeakIndex = 0;
        if (isFullReset) {
            for (int i = 0; i < 24; i++) {
                this.maxPeaks[i] = 0;
                this.minPeaks[i] = 0;
            }
        }
    }

    /**
     * Averages the 24 stored peaks and takes half, or a quarter with debug flag 4, as each
     * threshold, using integer division: 24 maxima of 4000 give 96000 / 24 / 2 = 2000.
     * NexusOneWithOldSwiper, LENGTH mode and debug flag 8 keep 300 and -300.
     */
    private void updateThresholds() {
        if ((this.filterType != FilterType.NexusOneWithOldSwiper)
                && (this.reader.getMode() != SwipeDecoder.StopMode.LENGTH)
                && ((this.debugFlags & 8) != 8)) {
            this.highThreshold = 0;
            this.lowThreshold = 0;
            for (int i = 0; i < 24; i++) {
                this.highThreshold += (int) this.maxPeaks[i];
                this.lowThreshold += (int) this.minPeaks[i];
            }
            if ((this.debugFlags & 4) == 4) {
                this.highThreshold = this.highThreshold / 24 / 4;
                this.lowThreshold = this.lowThreshold / 24 / 4;
            } else {
                this.highThreshold = this.highThreshold / 24 / 2;
                this.lowThreshold = this.lowThreshold / 24 / 2;
            }
            return;
        }
        this.highThreshold = 300;
        this.lowThreshold = -300;
    }

    /**
     * Empties the width window so its mean is built only from pulses after this point.
     */
    private void clearDiffWindow() {
        for (int i = 0; i < 48; i++) {
            this.pulseWindow[i] = 0;
        }
        this.pulseWindowIndex = 0;
        this.pulseWindowSum = 0;
        this.pulseWindowAverage = 0.0;
    }

    /**
     * Pushes one width into the 48-slot window, keeping the sum current by subtracting the value
     * it overwrites. The lower bound is 35% of samples per bit, lowered to samplesPerBit - 2 if
     * that is smaller; for any positive samples per bit the upper bound ends up as samplesPerBit +
     * 2, since 65% is always below it. With 20 samples per bit, widths 7 to 22 are kept and others
     * are stored as 9999.
     */
    private void addDiffSample(int diffValue) {
        int minVal = (int) ((this.reader.getSamplesPerBit() * 0.7) / 2.0);
        int maxVal = (int) ((this.reader.getSamplesPerBit() * 1.3) / 2.0);

        int cmp = (int) this.reader.getSamplesPerBit();
        if (minVal > cmp - 2) {
            minVal = cmp - 2;
        }
        if (maxVal < cmp + 2) {
            maxVal = cmp + 2;
        }

        if ((diffValue < minVal) || (diffValue > maxVal)) {
            diffValue = 9999;
        }

        this.pulseWindowSum -= this.pulseWindow[this.pulseWindowIndex];
        this.pulseWindowSum += diffValue;
        this.pulseWindow[this.pulseWindowIndex] = diffValue;
        this.pulseWindowAverage = this.pulseWindowSum / 48.0;
        this.pulseWindowIndex = nextIndex(this.pulseWindowIndex, 48);
    }

    /**
     * On a rising edge, stores the lowest filtered value in the samplesPerBit slots ending at
     * edgeIndex into minPeaks; on a falling edge, stores the highest into maxPeaks. The scan walks
     * backwards and wraps from 0 to 63. Nothing is stored for NexusOneWithOldSwiper or in LENGTH
     * mode, which matches updateThresholds ignoring the rings there.
     */
    private void recordPeak(EdgeState edgeState) {
        if ((this.filterType != FilterType.NexusOneWithOldSwiper)
                && (this.reader.getMode() != SwipeDecoder.StopMode.LENGTH)) {
            if (this.currentEdge == EdgeState.RAISING) {
                int idx = this.edgeIndex;
                double currentMin = 32767.0;
                for (int i = 0; i < (int) this.reader.getSamplesPerBit(); i++) {
                    if (this.filtered[idx] < currentMin) {
                        currentMin = this.filtered[idx];
                    }
                    if (--idx < 0) {
                        idx = 63;
                    }
                }
                this.minPeaks[this.minPeakIndex] = currentMin;
                this.minPeakIndex = nextIndex(this.minPeakIndex, 24);
            } else if (this.currentEdge == EdgeState.FALLING) {
                int idx = this.edgeIndex;
                double currentMax = -32768.0;
                for (int i = 0; i < (int) this.reader.getSamplesPerBit(); i++) {
                    if (this.filtered[idx] > currentMax) {
                        currentMax = this.filtered[idx];
                    }
                    if (--idx < 0) {
                        idx = 63;
                    }
                }
                this.maxPeaks[this.maxPeakIndex] = currentMax;
                this.maxPeakIndex = nextIndex(this.maxPeakIndex, 24);
            }
            return;
        }
    }

    /**
     * Empties the data pulse ring and puts both of its indices at slot 0.
     */
    void clearPulses() {
        for (int i = 0; i < 20; i++) {
            this.pulses[i] = 0;
        }
        this.pulseWriteIndex = 0;
        this.pulseReadIndex = 0;
    }

    /**
     * Handles one audio sample: stores it, derives a level by the FilterType branch, tests for an
     * edge ten slots back, runs one IDLE, PREAMBLE or DATA step for a completed pulse, and then
     * advances every ring index. Samples must arrive in order, since each branch reads up to
     * eleven earlier slots.
     */
    boolean processSample(short audioSample) {
        this.rawSamples[this.sampleIndex] = audioSample;
        // In NORMAL mode, raw samples pass through unfiltered while IDLE with no holdoff, unless
        // debug flag 2 or 1 is set. The choice of filter coefficients depends on debug flag 32 and
        // on whether baudRate is below 6000.
        if (this.filterType == FilterType.NORMAL) {
            if ((this.debugFlags & 2) == 2) {
                if ((this.debugFlags & 32) == 32) {
                    // Recursive filter: a weighted sum of the current and eight previous raw
                    // samples, from which the next statement subtracts a weighted sum of the eight
                    // previous outputs.
                    this.filtered[this.sampleIndex] = 0.000012254131636585 * this.rawSamples[this.sampleIndex]
                            + 0.00009803305309268 * this.rawSamples[this.delay1]
                            + 0.00034311568582438 * this.rawSamples[this.delay2]
                            + 0.00068623137164876 * this.rawSamples[this.delay3]
                            + 0.00085778921456095 * this.rawSamples[this.delay4]
                            + 0.00068623137164876 * this.rawSamples[this.delay5]
                            + 0.00034311568582438 * this.rawSamples[this.delay6]
                            + 0.00009803305309268 * this.rawSamples[this.delay7]
                            + 0.000012254131636585 * this.rawSamples[this.delay8];
                    // The recursion reads outputs of earlier calls, so the filtered ring must keep
                    // its history between calls; reset replaces it with zeros.
                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (-5.082691067292929 * this.filtered[this.delay1]
                                    + 11.671939441545106 * this.filtered[this.delay2]
                                    - 15.716031988819847 * this.filtered[this.delay3]
                                    + 13.515543856388458 * this.filtered[this.delay4]
                                    - 7.579335682826081 * this.filtered[this.delay5]
                                    + 2.700585579498258 * this.filtered[this.delay6]
                                    - 0.557983022920296 * this.filtered[this.delay7] + 0.051109942126294 * this.filtered[this.delay8]);
                } else if (this.baudRate < 6000) {
                    this.filtered[this.sampleIndex] = 0.00122130219055 * this.rawSamples[this.sampleIndex]
                            + 0.009770417524403 * this.rawSamples[this.delay1]
                            + 0.034196461335411 * this.rawSamples[this.delay2]
                            + 0.068392922670821 * this.rawSamples[this.delay3]
                            + 0.085491153338527 * this.rawSamples[this.delay4]
                            + 0.068392922670821 * this.rawSamples[this.delay5]
                            + 0.034196461335411 * this.rawSamples[this.delay6]
                            + 0.009770417524403 * this.rawSamples[this.delay7]
                            + 0.00122130219055 * this.rawSamples[this.delay8];

                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (-2.18280371723522 * this.filtered[this.delay1]
                                    + 2.990304913083172 * this.filtered[this.delay2]
                                    - 2.530910169286827 * this.filtered[this.delay3]
                                    + 1.500195796490402 * this.filtered[this.delay4]
                                    - 0.60090342497911 * this.filtered[this.delay5]
                                    + 0.160374894400523 * this.filtered[this.delay6]
                                    - 0.02545031672786 * this.filtered[this.delay7] + 0.001845385035817 * this.filtered[this.delay8]);
                } else {
                    this.filtered[this.sampleIndex] = 0.015790482894183 * this.rawSamples[this.sampleIndex]
                            + 0.126323863153463 * this.rawSamples[this.delay1]
                            + 0.442133521037121 * this.rawSamples[this.delay2]
                            + 0.884267042074242 * this.rawSamples[this.delay3]
                            + 1.105333802592802 * this.rawSamples[this.delay4]
                            + 0.884267042074242 * this.rawSamples[this.delay5]
                            + 0.442133521037121 * this.rawSamples[this.delay6]
                            + 0.126323863153463 * this.rawSamples[this.delay7]
                            + 0.015790482894183 * this.rawSamples[this.delay8];

                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (0.703089537654633 * this.filtered[this.delay1]
                                    + 1.260523059873258 * this.filtered[this.delay2]
                                    + 0.553059169732008 * this.filtered[this.delay3]
                                    + 0.392799319753115 * this.filtered[this.delay4]
                                    + 0.09882634346948 * this.filtered[this.delay5]
                                    + 0.030423827492119 * this.filtered[this.delay6]
                                    + 0.003366207326548 * this.filtered[this.delay7] + 0.000276155609659 * this.filtered[this.delay8]);
                }
            } else if (((this.reader.getState() == AudioPacketDecoder.ReceiveState.IDLE) && (this.filterHoldoff == 0))
                    || ((this.debugFlags & 1) == 1)) {
                // Raw samples pass straight through, so while IDLE the levels follow the
                // unfiltered input; filterHoldoff counts down only in the filtered path below.
                this.filtered[this.sampleIndex] = this.rawSamples[this.sampleIndex];
            } else {
                if ((this.debugFlags & 32) == 32) {
                    this.filtered[this.sampleIndex] = 0.000012254131636585 * this.rawSamples[this.sampleIndex]
                            + 0.00009803305309268 * this.rawSamples[this.delay1]
                            + 0.00034311568582438 * this.rawSamples[this.delay2]
                            + 0.00068623137164876 * this.rawSamples[this.delay3]
                            + 0.00085778921456095 * this.rawSamples[this.delay4]
                            + 0.00068623137164876 * this.rawSamples[this.delay5]
                            + 0.00034311568582438 * this.rawSamples[this.delay6]
                            + 0.00009803305309268 * this.rawSamples[this.delay7]
                            + 0.000012254131636585 * this.rawSamples[this.delay8];
                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (-5.082691067292929 * this.filtered[this.delay1]
                                    + 11.671939441545106 * this.filtered[this.delay2]
                                    - 15.716031988819847 * this.filtered[this.delay3]
                                    + 13.515543856388458 * this.filtered[this.delay4]
                                    - 7.579335682826081 * this.filtered[this.delay5]
                                    + 2.700585579498258 * this.filtered[this.delay6]
                                    - 0.557983022920296 * this.filtered[this.delay7] + 0.051109942126294 * this.filtered[this.delay8]);
                } else if (this.baudRate < 6000) {
                    this.filtered[this.sampleIndex] = 0.00122130219055 * this.rawSamples[this.sampleIndex]
                            + 0.009770417524403 * this.rawSamples[this.delay1]
                            + 0.034196461335411 * this.rawSamples[this.delay2]
                            + 0.068392922670821 * this.rawSamples[this.delay3]
                            + 0.085491153338527 * this.rawSamples[this.delay4]
                            + 0.068392922670821 * this.rawSamples[this.delay5]
                            + 0.034196461335411 * this.rawSamples[this.delay6]
                            + 0.009770417524403 * this.rawSamples[this.delay7]
                            + 0.00122130219055 * this.rawSamples[this.delay8];

                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (-2.18280371723522 * this.filtered[this.delay1]
                                    + 2.990304913083172 * this.filtered[this.delay2]
                                    - 2.530910169286827 * this.filtered[this.delay3]
                                    + 1.500195796490402 * this.filtered[this.delay4]
                                    - 0.60090342497911 * this.filtered[this.delay5]
                                    + 0.160374894400523 * this.filtered[this.delay6]
                                    - 0.02545031672786 * this.filtered[this.delay7] + 0.001845385035817 * this.filtered[this.delay8]);
                } else {
                    this.filtered[this.sampleIndex] = 0.015790482894183 * this.rawSamples[this.sampleIndex]
                            + 0.126323863153463 * this.rawSamples[this.delay1]
                            + 0.442133521037121 * this.rawSamples[this.delay2]
                            + 0.884267042074242 * this.rawSamples[this.delay3]
                            + 1.105333802592802 * this.rawSamples[this.delay4]
                            + 0.884267042074242 * this.rawSamples[this.delay5]
                            + 0.442133521037121 * this.rawSamples[this.delay6]
                            + 0.126323863153463 * this.rawSamples[this.delay7]
                            + 0.015790482894183 * this.rawSamples[this.delay8];

                    this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                            - (0.703089537654633 * this.filtered[this.delay1]
                                    + 1.260523059873258 * this.filtered[this.delay2]
                                    + 0.553059169732008 * this.filtered[this.delay3]
                                    + 0.392799319753115 * this.filtered[this.delay4]
                                    + 0.09882634346948 * this.filtered[this.delay5]
                                    + 0.030423827492119 * this.filtered[this.delay6]
                                    + 0.003366207326548 * this.filtered[this.delay7] + 0.000276155609659 * this.filtered[this.delay8]);
                }

                // Stops at zero, so once the 150 samples set at preamble start have run, IDLE
                // returns to pass-through.
                if (this.filterHoldoff > 0) {
                    this.filterHoldoff--;
                }
            }

            // Between the thresholds the level keeps its previous value: with 300 and -300, a run
            // of 500, 120, -100, -350 gives MAX, MAX, MAX, MIN.
            if (this.filtered[this.sampleIndex] >= this.highThreshold) {
                this.levels[this.sampleIndex] = Short.MAX_VALUE;  //32767
            } else if (this.filtered[this.sampleIndex] <= this.lowThreshold) {
                this.levels[this.sampleIndex] = Short.MIN_VALUE;  //-32768
            } else {
                this.levels[this.sampleIndex] = this.levels[this.delay1];
            }

            // a level that differs from both of its neighbours is treated as a glitch
            if (this.baudRate < 6000) {
                if ((this.debugFlags & 16) != 16) {
                    if ((this.levels[this.delay2] <= Short.MIN_VALUE)
                            && (this.levels[this.delay1] >= Short.MAX_VALUE)
                            && (this.levels[this.sampleIndex] <= Short.MIN_VALUE)) {
                        this.levels[this.delay1] = Short.MIN_VALUE;
                    } else if ((this.levels[this.delay2] >= Short.MAX_VALUE)
                            && (this.levels[this.delay1] <= Short.MIN_VALUE)
                            && (this.levels[this.sampleIndex] >= Short.MAX_VALUE)) {
                        this.levels[this.delay1] = Short.MAX_VALUE;
                    }
                }
            }

            // Two-sample spikes: two equal levels enclosed by the opposite level are flattened, so
            // MIN, MAX, MAX, MIN at three, two, one and zero back becomes all MIN. This pass runs
            // at any baud below 5000 whatever debug flag 16 says.
            if (this.baudRate < 5000) {
                if ((this.levels[this.delay3] <= Short.MIN_VALUE)
                        && (this.levels[this.delay2] >= Short.MAX_VALUE)
                        && (this.levels[this.delay1] >= Short.MAX_VALUE)
                        && (this.levels[this.sampleIndex] <= Short.MIN_VALUE)) {
                    this.levels[this.delay1] = Short.MIN_VALUE;
                    this.levels[this.delay2] = Short.MIN_VALUE;
                } else if ((this.levels[this.delay3] >= Short.MAX_VALUE)
                        && (this.levels[this.delay2] <= Short.MIN_VALUE)
                        && (this.levels[this.delay1] <= Short.MIN_VALUE)
                        && (this.levels[this.sampleIndex] >= Short.MAX_VALUE)) {
                    this.levels[this.delay1] = Short.MAX_VALUE;
                    this.levels[this.delay2] = Short.MAX_VALUE;

                }
            }
        } else if (this.filterType == FilterType.MOTOROLA) {
            // MOTOROLA does not filter; each qualifying positive peak becomes a level flip.
            this.filtered[this.sampleIndex] = this.rawSamples[this.sampleIndex];

            if (this.motorolaHoldoff == 0) {
                // The sample five back must be at least as large as every sample from zero to ten
                // back, at least 7000, and must not come 15 to 17 samples after the last accepted
                // peak; a peak 16 samples after the last is ignored, while one 14 or 18 after is
                // taken.
                if ((this.filtered[this.delay5] >= this.filtered[this.delay10])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay9])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay8])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay7])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay6])
                        && (this.filtered[this.delay5] >= this.filtered[this.sampleIndex])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay1])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay2])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay3])
                        && (this.filtered[this.delay5] >= this.filtered[this.delay4])
                        && (this.filtered[this.delay5] >= 7000)
                        && ((this.filtered[this.delay5] > 0) ||
                        (this.filtered[ringOffset(this.sampleIndex, 4, 64)] > 0))
                        && (((this.sampleCount - this.lastMotorolaPeak) <= 14) ||
                        ((this.sampleCount - this.lastMotorolaPeak) >= 18))) {
                    // Flips the level relative to the one just before the peak, so successive
                    // peaks alternate MIN and MAX and each one shows up as an edge in the edge
                    // test, which reads five slots further back.
                    if (this.levels[ringOffset(this.sampleIndex, 6, 64)] >= 0) {
                        this.levels[this.delay5] = Short.MIN_VALUE;
                    } else {
                        this.levels[this.delay5] = Short.MAX_VALUE;
                    }
                    // Blocks the peak test for the next seven samples.
                    this.motorolaHoldoff = 7;
                    this.lastMotorolaPeak = this.sampleCount;

                } else {
                    // Without a peak the previous level is carried forward, so the level changes
                    // only at accepted peaks.
                    this.levels[this.delay5] = this.levels[ringOffset(this.sampleIndex, 6, 64)];
                }
            } else {
                this.levels[this.delay5] = this.levels[ringOffset(this.sampleIndex, 6, 64)];
                if (this.motorolaHoldoff > 0) {
                    this.motorolaHoldoff--;
                }

            }
        } else if (this.filterType == FilterType.NexusOneWithOldSwiper) {
            // The glitch passes run on raw samples here; since their tests compare 16-bit input
            // against the 16-bit extremes, they only match samples sitting exactly at full scale.
            this.clampedSamples[this.sampleIndex] = this.rawSamples[this.sampleIndex];

            // a level that differs from both of its neighbours is treated as a glitch
            if ((this.clampedSamples[this.delay2] <= Short.MIN_VALUE)
                    && (this.clampedSamples[this.delay1] >= Short.MAX_VALUE)
                    && (this.clampedSamples[this.sampleIndex] <= Short.MIN_VALUE)) {
                this.clampedSamples[this.delay1] = Short.MIN_VALUE;
            } else if ((this.clampedSamples[this.delay2] >= Short.MAX_VALUE)
                    && (this.clampedSamples[this.delay1] <= Short.MIN_VALUE)
                    && (this.clampedSamples[this.sampleIndex] >= Short.MAX_VALUE)) {
                this.clampedSamples[this.delay1] = Short.MAX_VALUE;
            }

            // Two-sample spikes at full scale are flattened the same way before filtering.
            if ((this.clampedSamples[this.delay3] <= Short.MIN_VALUE)
                    && (this.clampedSamples[this.delay2] >= Short.MAX_VALUE)
                    && (this.clampedSamples[this.delay1] >= Short.MAX_VALUE)
                    && (this.clampedSamples[this.sampleIndex] <= Short.MIN_VALUE)) {
                this.clampedSamples[this.delay1] = Short.MIN_VALUE;
                this.clampedSamples[this.delay2] = Short.MIN_VALUE;
            } else if ((this.clampedSamples[this.delay3] >= Short.MAX_VALUE)
                    && (this.clampedSamples[this.delay2] <= Short.MIN_VALUE)
                    && (this.clampedSamples[this.delay1] <= Short.MIN_VALUE)
                    && (this.clampedSamples[this.sampleIndex] >= Short.MAX_VALUE)) {
                this.clampedSamples[this.delay1] = Short.MAX_VALUE;
                this.clampedSamples[this.delay2] = Short.MAX_VALUE;
            }

            // The output is computed for the slot three back: its inputs, three to eleven back,
            // are never rewritten by the glitch passes above, which only touch one and two back.
            this.filtered[this.delay3] = 0.00122130219055 * this.clampedSamples[this.delay3]
                    + 0.009770417524403 * this.clampedSamples[this.delay4]
                    + 0.034196461335411 * this.clampedSamples[this.delay5]
                    + 0.068392922670821 * this.clampedSamples[this.delay6]
                    + 0.085491153338527 * this.clampedSamples[this.delay7]
                    + 0.068392922670821 * this.clampedSamples[this.delay8]
                    + 0.034196461335411 * this.clampedSamples[this.delay9]
                    + 0.009770417524403 * this.clampedSamples[this.delay10]
                    + 0.00122130219055 * this.clampedSamples[this.delay11];

            this.filtered[this.delay3] = this.filtered[this.delay3]
                    - (-2.18280371723522 * this.filtered[this.delay4]
                            + 2.990304913083172 * this.filtered[this.delay5]
                            - 2.530910169286827 * this.filtered[this.delay6]
                            + 1.500195796490402 * this.filtered[this.delay7]
                            - 0.60090342497911 * this.filtered[this.delay8]
                            + 0.160374894400523 * this.filtered[this.delay9]
                            - 0.02545031672786 * this.filtered[this.delay10] + 0.001845385035817 * this.filtered[this.delay11]);

            // Levels are decided three back using the thresholds of 300 and -300, since
            // updateThresholds keeps them fixed for this type.
            if (this.filtered[this.delay3] >= this.highThreshold) {
                this.levels[this.delay3] = Short.MAX_VALUE;
            } else if (this.filtered[this.delay3] <= this.lowThreshold) {
                this.levels[this.delay3] = Short.MIN_VALUE;
            } else {
                this.levels[this.delay3] = this.levels[this.delay4];
            }

            // The level glitch passes work one and two slots behind the new level, still ahead of
            // the edge test ten back.
            if ((this.levels[this.delay5] <= Short.MIN_VALUE)
                    && (this.levels[this.delay4] >= Short.MAX_VALUE)
                    && (this.levels[this.delay3] <= Short.MIN_VALUE)) {
                this.levels[this.delay4] = Short.MIN_VALUE;
            } else if ((this.levels[this.delay5] >= Short.MAX_VALUE)
                    && (this.levels[this.delay4] <= Short.MIN_VALUE)
                    && (this.levels[this.delay3] >= Short.MAX_VALUE)) {
                this.levels[this.delay4] = Short.MAX_VALUE;
            }

            if ((this.levels[this.delay6] <= Short.MIN_VALUE)
                    && (this.levels[this.delay5] >= Short.MAX_VALUE)
                    && (this.levels[this.delay4] >= Short.MAX_VALUE)
                    && (this.levels[this.delay3] <= Short.MIN_VALUE)) {
                this.levels[this.delay4] = Short.MIN_VALUE;
                this.levels[this.delay5] = Short.MIN_VALUE;
            } else if ((this.levels[this.delay6] >= Short.MAX_VALUE)
                    && (this.levels[this.delay5] <= Short.MIN_VALUE)
                    && (this.levels[this.delay4] <= Short.MIN_VALUE)
                    && (this.levels[this.delay3] >= Short.MAX_VALUE)) {
                this.levels[this.delay4] = Short.MAX_VALUE;
                this.levels[this.delay5] = Short.MAX_VALUE;
            }
        } else if (this.filterType == FilterType.DiffNew2K) {
            // DiffNew2K low-pass filters, takes the change over two samples, and marks local
            // maxima of its size as signed peaks; the level then follows the sign of those peaks,
            // not the signal itself.
            this.filtered[this.sampleIndex] = 0.000056153572214 * this.rawSamples[this.sampleIndex]
                    + 0.00044922857771 * this.rawSamples[this.delay1]
                    + 0.001572300021984 * this.rawSamples[this.delay2]
                    + 0.003144600043967 * this.rawSamples[this.delay3]
                    + 0.003930750054959 * this.rawSamples[this.delay4]
                    + 0.003144600043967 * this.rawSamples[this.delay5]
                    + 0.001572300021984 * this.rawSamples[this.delay6]
                    + 0.00044922857771 * this.rawSamples[this.delay7]
                    + 0.000056153572214 * this.rawSamples[this.delay8];

            this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                    - (-4.355808286466951 * this.filtered[this.delay1]
                            + 8.818291617321238 * this.filtered[this.delay2]
                            - 10.652441899879769 * this.filtered[this.delay3]
                            + 8.326165573036315 * this.filtered[this.delay4]
                            - 4.286901445233071 * this.filtered[this.delay5]
                            + 1.414001912920507 * this.filtered[this.delay6]
                            - 0.272318832763285 * this.filtered[this.delay7] + 0.023386675551722 * this.filtered[this.delay8]);

            // Difference over two samples, truncated to int; DiffNew4K uses three.
            this.diffs[this.sampleIndex] = (int) (this.filtered[this.sampleIndex] - this.filtered[this.delay2]);
            this.absDiffs[this.sampleIndex] = Math.abs(this.diffs[this.sampleIndex]);

            // Cleared first so the slot never keeps a flag from the previous lap of the ring.
            this.peakFlags[this.delay5] = 0;
            // A peak is declared five back when no holdoff runs, its magnitude is at least 100,
            // and it is no smaller than the magnitudes at zero, one, two, eight, nine and ten
            // back; three, four, six and seven back are not compared.
            if ((this.peakHoldoff == 0) && (this.absDiffs[this.delay5] >= 100)
                    && ((this.absDiffs[this.delay5] - this.absDiffs[this.delay8]) >= 0) &&
                    ((this.absDiffs[this.delay5] - this.absDiffs[this.delay9]) >= 0)
                    && ((this.absDiffs[this.delay5] - this.absDiffs[this.delay10]) >= 0) &&
                    ((this.absDiffs[this.delay5] - this.absDiffs[this.delay2]) >= 0)
                    && ((this.absDiffs[this.delay5] - this.absDiffs[this.delay1]) >= 0) &&
                    ((this.absDiffs[this.delay5] - this.absDiffs[this.sampleIndex]) >= 0)) {

                this.peakFlags[this.delay5] = 1;
                // Set to 8 and decremented at once below, so the next seven samples cannot give a
                // peak.
                this.peakHoldoff = 8;
            }
            if (this.peakHoldoff > 0) {
                this.peakHoldoff--;
            }

            // Signed difference at a peak and zero elsewhere, since the flag is 0 or 1.
            this.peakValues[this.delay5] = this.peakFlags[this.delay5] * this.diffs[this.delay5];
            // Clears the slot that served as the level source on the previous call, so a mark left
            // from the previous lap of the 64-slot ring is never read again.
            this.pulseMarks[ringOffset(this.sampleIndex, 31, 64)] = 0;
            // Measured before lastPeakSample is updated, so it is the gap back to the previous
            // peak.
            this.samplesSincePeak = this.sampleCount - this.lastPeakSample;
            // Of two same-sign peaks within 30 samples only the later keeps its mark: positive
            // peaks 12 samples apart leave only the second, but a negative peak between them makes
            // lastPeakValue negative and both stay.
            if (this.peakValues[this.delay5] > 0) {
                this.pulseMarks[this.delay5] = this.peakValues[this.delay5];
                if ((this.lastPeakValue > 0) && (this.samplesSincePeak <= 30)) {
                    this.pulseMarks[this.lastPeakIndex] = 0;
                }
                this.lastPeakValue = this.pulseMarks[this.delay5];
                this.lastPeakIndex = this.delay5;
                this.lastPeakSample = this.sampleCount;
            } else if (this.peakValues[this.delay5] < 0) {
                this.pulseMarks[this.delay5] = this.peakValues[this.delay5];
                if ((this.lastPeakValue < 0) && (this.samplesSincePeak <= 30)) {
                    this.pulseMarks[this.lastPeakIndex] = 0;
                }
                this.lastPeakValue = this.pulseMarks[this.delay5];
                this.lastPeakIndex = this.delay5;
                this.lastPeakSample = this.sampleCount;
            }

            // After more than 30 samples without a peak, the next peak is not compared with the
            // old one.
            if (this.samplesSincePeak > 30) {
                this.lastPeakValue = 0;
            }

            // Marks are read 25 samples after being written five back, so a same-sign peak found
            // in that time can erase one before it turns into a level; positive gives MAX,
            // negative MIN, and no mark keeps the level.
            if (this.pulseMarks[ringOffset(this.sampleIndex, 30, 64)] > 0) {
                this.levels[this.sampleIndex] = Short.MAX_VALUE;
            } else if (this.pulseMarks[ringOffset(this.sampleIndex, 30, 64)] < 0) {
                this.levels[this.sampleIndex] = Short.MIN_VALUE;
            } else {
                this.levels[this.sampleIndex] = this.levels[this.delay1];
            }
        } else if (this.filterType == FilterType.DiffNew4K) {
            // DiffNew4K repeats the DiffNew2K steps with its own coefficients, a three-sample
            // difference, fewer compared neighbours and a shorter holdoff.
            this.filtered[this.sampleIndex] = 0.000189134728832 * this.rawSamples[this.sampleIndex]
                    + 0.00151307783066 * this.rawSamples[this.delay1]
                    + 0.005295772407309 * this.rawSamples[this.delay2]
                    + 0.010591544814617 * this.rawSamples[this.delay3]
                    + 0.013239431018271 * this.rawSamples[this.delay4]
                    + 0.010591544814617 * this.rawSamples[this.delay5]
                    + 0.005295772407309 * this.rawSamples[this.delay6]
                    + 0.00151307783066 * this.rawSamples[this.delay7]
                    + 0.000189134728832 * this.rawSamples[this.delay8];

            this.filtered[this.sampleIndex] = this.filtered[this.sampleIndex]
                    - (-3.630227895916819 * this.filtered[this.delay1]
                            + 6.428098786417692 * this.filtered[this.delay2]
                            - 6.942983628806667 * this.filtered[this.delay3]
                            + 4.932067023910494 * this.filtered[this.delay4]
                            - 2.335152309910459 * this.filtered[this.delay5]
                            + 0.715004275771348 * this.filtered[this.delay6]
                            - 0.128800362342363 * this.filtered[this.delay7] + 0.01041260145788 * this.filtered[this.delay8]);

            this.diffs[this.sampleIndex] = (int) (this.filtered[this.sampleIndex] - this.filtered[this.delay3]);
            this.absDiffs[this.sampleIndex] = Math.abs(this.diffs[this.sampleIndex]);

            this.peakFlags[this.delay5] = 0;
            // The magnitude five back is only compared with two, three, seven and eight back.
            if ((this.peakHoldoff == 0) && (this.absDiffs[this.delay5] >= 100)
                    && ((this.absDiffs[this.delay5] - this.absDiffs[this.delay7]) >= 0) &&
                    ((this.absDiffs[this.delay5] - this.absDiffs[this.delay8]) >= 0)
                    && ((this.absDiffs[this.delay5] - this.absDiffs[this.delay3]) >= 0) &&
                    ((this.absDiffs[this.delay5] - this.absDiffs[this.delay2]) >= 0)) {

                this.peakFlags[this.delay5] = 1;
                // Set to 4 and decremented at once, so three samples are blocked after each peak.
                this.peakHoldoff = 4;
            }
            if (this.peakHoldoff > 0) {
                this.peakHoldoff--;
            }

            this.peakValues[this.delay5] = this.peakFlags[this.delay5] * this.diffs[this.delay5];
            this.pulseMarks[ringOffset(this.sampleIndex, 31, 64)] = 0;
            this.samplesSincePeak = this.sampleCount - this.lastPeakSample;
            if (this.peakValues[this.delay5] > 0) {
                this.pulseMarks[this.delay5] = this.peakValues[this.delay5];
                if ((this.lastPeakValue > 0) && (this.samplesSincePeak <= 30)) {
                    this.pulseMarks[this.lastPeakIndex] = 0;
                }
                this.lastPeakValue = this.pulseMarks[this.delay5];
                this.lastPeakIndex = this.delay5;
                this.lastPeakSample = this.sampleCount;
            } else if (this.peakValues[this.delay5] < 0) {
                this.pulseMarks[this.delay5] = this.peakValues[this.delay5];
                if ((this.lastPeakValue < 0) && (this.samplesSincePeak <= 30)) {
                    this.pulseMarks[this.lastPeakIndex] = 0;
                }
                this.lastPeakValue = this.pulseMarks[this.delay5];
                this.lastPeakIndex = this.delay5;
                this.lastPeakSample = this.sampleCount;
            }

            if (this.samplesSincePeak > 30) {
                this.lastPeakValue = 0;
            }

            if (this.pulseMarks[ringOffset(this.sampleIndex, 30, 64)] > 0) {
                this.levels[this.sampleIndex] = Short.MAX_VALUE;
            } else if (this.pulseMarks[ringOffset(this.sampleIndex, 30, 64)] < 0) {
                this.levels[this.sampleIndex] = Short.MIN_VALUE;
            } else {
                this.levels[this.sampleIndex] = this.levels[this.delay1];
            }
        }

        // A rise or fall is judged between two adjacent lagged slots; because fresh level slots
        // hold 0, the first full-scale level after reset is itself seen as an edge.
        if (this.levels[this.edgeIndex] > this.levels[this.prevEdgeIndex]) {
            this.currentEdge = EdgeState.RAISING;
        } else if (this.levels[this.edgeIndex] < this.levels[this.prevEdgeIndex]) {
            this.currentEdge = EdgeState.FALLING;
        } else {
            this.currentEdge = EdgeState.NO_EDGE;
        }
        // Only an edge opposite to the previous one completes a pulse, whose width is the gap in
        // samples: a fall at sample 140 after a rise at 131 gives 9.
        if ((this.currentEdge == EdgeState.RAISING && this.lastEdge == EdgeState.FALLING)
                || (this.currentEdge == EdgeState.FALLING && this.lastEdge == EdgeState.RAISING)) {
            this.pulseWidth = (int) (this.sampleCount - this.lastEdgeSample);
            this.samplesSinceEdge = 0;
            // IDLE looks for the start of a preamble: two adjacent half-bit pulses that together
            // last about one bit.
            if (this.reader.getState() == AudioPacketDecoder.ReceiveState.IDLE) {
                // If the reader's quarter, three-quarter and one-and-a-quarter lengths were 5, 15
                // and 25, widths 9 then 11 would qualify (both 5 to 15, sum 20 within 15 to 25),
                // while 4 then 16 would not.
                if (isShortPulse(this.pulseWidth + this.lastPulseWidth)
                        && isHalfPulse(this.pulseWidth)
                        && isHalfPulse(this.lastPulseWidth)) {
                    this.reader.setState(AudioPacketDecoder.ReceiveState.PREAMBLE);
                    this.preambleCount = 0;
                    // A full reset zeroes both peak rings, and the width window is emptied, so
                    // thresholds and the width mean come from this preamble only.
                    resetLevels(true);
                    clearDiffWindow();
                    // Keeps the NORMAL filter running for 150 filtered samples even if the state
                    // falls back to IDLE.
                    this.filterHoldoff = 150;
                } else {
                    // Any other pulse while IDLE restores the fixed thresholds and rewinds the
                    // peak rings without zeroing them.
                    resetLevels(false);
                }
            } else if (this.reader.getState() == AudioPacketDecoder.ReceiveState.PREAMBLE) {
                // Leaves the preamble on a half pulse followed by a one-bit pulse, only after 48
                // preamble edges and when the 48-width mean lies between the reader's forty- and
                // sixty-percent lengths; one width stored as 9999 instead of about 10 lifts the
                // mean by about 208.
                if (isPreambleLength(this.pulseWidth + this.lastPulseWidth)
                        && isShortPulse(this.pulseWidth)
                        && isHalfPulse(this.lastPulseWidth)
                        && this.preambleCount >= 48
                        && isDataPulse(this.pulseWindowAverage)) {
                    // The first data bit is judged against 1, since emitBit repeats or inverts
                    // lastBit.
                    this.lastBit = 1;
                    this.reader.setState(AudioPacketDecoder.ReceiveState.DATA);
                    // Thresholds are refreshed from the peaks gathered in the preamble, and the
                    // pulse ring is emptied before data pulses are queued.
                    updateThresholds();
                    clearPulses();
                } else if (isShortPulse(this.pulseWidth + this.lastPulseWidth)) {
                    // A half pulse pair adds one to the count and feeds both the amplitude
                    // statistics and the width window.
                    this.preambleCount++;
                    recordPeak(this.currentEdge);
                    // Each time the max ring's write index stands at 21 the thresholds are
                    // recomputed from all 24 slots.
                    if (this.maxPeakIndex == 21) {
                        updateThresholds();
                    }
                    // The newest single width, not the pair sum, goes into the window tested by
                    // isDataPulse.
                    addDiffSample(this.pulseWidth);
                } else {
                    // A pair that does not add up to about one bit ends the preamble.
                    this.reader.setState(AudioPacketDecoder.ReceiveState.IDLE);
                    resetLevels(false);
                }
            } else if (this.reader.getState() == AudioPacketDecoder.ReceiveState.DATA) {
                // Each data pulse is queued in the 20-slot ring; decoding waits until at least
                // five older pulses are queued, so every pattern below can read four of them.
                this.pulses[this.pulseWriteIndex] = this.pulseWidth;
                this.pulse0 = this.pulseReadIndex;
                this.pulse1 = nextIndex(this.pulse0, 20);
                this.pulse2 = nextIndex(this.pulse1, 20);
                this.pulse3 = nextIndex(this.pulse2, 20);
                // Counts from the read index up to, but not including, the pulse just written:
                // write 3 and read 17 give 3 + 20 - 17 = 6.
                if (this.pulseWriteIndex < this.pulseReadIndex) {
                    this.pendingPulses = this.pulseWriteIndex + 20 - this.pulseReadIndex;
                } else {
                    this.pendingPulses = this.pulseWriteIndex - this.pulseReadIndex;
                }
                if (this.pendingPulses >= 5) {
                    // Patterns are tried longest first: four short pulses adding up to two bits
                    // decode as two 0s and use all four pulses.
                    if (isPairSum(this.pulses[this.pulse0] + this.pulses[this.pulse1] + this.pulses[this.pulse2] + this.pulses[this.pulse3])) {
                        emitBit(0);
                        emitBit(0);
                    } else if (isPairSum(this.pulses[this.pulse0] + this.pulses[this.pulse1] + this.pulses[this.pulse2])
                            && withinRatio(this.pulses[this.pulse0], 0.2, 0.8)
                            && withinRatio(this.pulses[this.pulse1], 0.2, 0.8)
                            && withinRatio(this.pulses[this.pulse2], 0.7, 1.3)) {
                        // Two short pulses then a one-bit pulse give 0 then 1 and use three
                        // pulses; with 20 samples per bit, a two-bit range of 35 to 45 and a
                        // fourth width of 10, widths 10, 10, 20 land here, since 10 lies in 4 to
                        // 16 and 20 in 14 to 26.
                        emitBit(0);
                        emitBit(1);
                    } else if (isPairSum(this.pulses[this.pulse0] + this.pulses[this.pulse1] + this.pulses[this.pulse2])
                            && withinRatio(this.pulses[this.pulse0], 0.7, 1.3)
                            && withinRatio(this.pulses[this.pulse1], 0.2, 0.8)
                            && withinRatio(this.pulses[this.pulse2], 0.2, 0.8)) {
                        // A one-bit pulse then two short ones give 1 then 0.
                        emitBit(1);
                        emitBit(0);
                    } else if (isPairSum(this.pulses[this.pulse0] + this.pulses[this.pulse1])
                            && withinRatio(this.pulses[this.pulse0], 0.7, 1.3)
                            && withinRatio(this.pulses[this.pulse1], 0.7, 1.3)) {
                        // Two one-bit pulses give two 1s and use two pulses.
                        emitBit(1);
                        emitBit(1);
                    } else if (isShortPulse(this.pulses[this.pulse0] + this.pulses[this.pulse1])) {
                        // From here single bits are decoded: two pulses that pass isShortPulse
                        // together give 0.
                        emitBit(0);
                    } else if (isShortPulse(this.pulses[this.pulse0])) {
                        // A first pulse that alone passes isShortPulse gives 1.
                        emitBit(1);
                    } else if (withinRatio(this.pulses[this.pulse0], 0.75, 2.0)) {
                        // A first pulse from 0.75 to 2.0 bits long is still read as 1, so overlong
                        // pulses are taken up here.
                        emitBit(1);
                    } else if (isShortPulse(this.pulses[this.pulse1] + this.pulses[this.pulse2])) {
                        // Otherwise the first pulse is read as 1 whatever its width, when the next
                        // two together pass isShortPulse.
                        emitBit(1);
                        emitBit(0);
                    } else if (withinRatio(this.pulses[this.pulse1], 0.75, 2.0)) {
                        // The same holds when the second pulse is 0.75 to 2.0 bits long, and both
                        // become 1s.
                        emitBit(1);
                        emitBit(1);
                    } else {
                        // No pattern fits, so the frame is abandoned and a new preamble is
                        // awaited.
                        this.reader.setState(AudioPacketDecoder.ReceiveState.IDLE);
                        resetLevels(false);
                    }
                }
                // Advanced after decoding, so pendingPulses above never counts the newest pulse.
                this.pulseWriteIndex = nextIndex(this.pulseWriteIndex, 20);
                // Data edges keep filling the peak rings, so thresholds keep following the signal
                // amplitude during the frame.
                recordPeak(this.currentEdge);
                if (this.maxPeakIndex == 21) {
                    updateThresholds();
                }
            }
            // Recorded only for completed pulses, so the next width is measured from this edge.
            this.lastEdgeSample = this.sampleCount;
            this.lastEdge = this.currentEdge;
            this.lastPulseWidth = this.pulseWidth;
        } else if (this.currentEdge != EdgeState.NO_EDGE && this.lastEdge == EdgeState.NO_EDGE) {
            // The first edge after reset only starts timing: no width is measured and the state is
            // forced to IDLE; since lastEdge never returns to NO_EDGE, this runs once per reset.
            this.lastEdgeSample = this.sampleCount;
            this.lastEdge = this.currentEdge;
            this.lastPulseWidth = 99999;
            this.reader.setState(AudioPacketDecoder.ReceiveState.IDLE);
            resetLevels(false);
        }
        // samplesSinceEdge is zeroed only when a pulse completes, so a gap longer than
        // reader.sixBitLength ends any preamble or frame.
        this.samplesSinceEdge++;
        if (this.samplesSinceEdge > this.reader.sixBitLength) {
            this.samplesSinceEdge = 0;
            this.reader.setState(AudioPacketDecoder.ReceiveState.IDLE);
            resetLevels(false);
        }

        // Indices shift only after all processing, so during a call delayN is always N slots
        // behind sampleIndex.
        this.delay11 = this.delay10;
        this.delay10 = this.delay9;
        this.delay9 = this.delay8;
        this.delay8 = this.delay7;
        this.delay7 = this.delay6;
        this.delay6 = this.delay5;
        this.delay5 = this.delay4;
        this.delay4 = this.delay3;
        this.delay3 = this.delay2;
        this.delay2 = this.delay1;
        this.delay1 = this.sampleIndex;

        if (this.sampleIndex < 63) {
            this.sampleIndex++;
        } else {
            this.sampleIndex = 0;
        }

        // prevEdgeIndex takes the old edgeIndex, keeping the two edge slots adjacent.
        this.prevEdgeIndex = this.edgeIndex;
        this.edgeIndex++;
        if (this.edgeIndex >= 64) {
            this.edgeIndex = 0;
        }
        this.sampleCount++;

        // Returns the reader's bufferSwitched flag as it stands; this class never sets it.
        return this.reader.bufferSwitched;
    }

    /**
     * Forwards reader.getPayload() as it is.
     */
    byte[] getBytes() {
        return this.reader.getPayload();
    }

    /**
     * Forwards the reader's headerByteSet flag.
     */
    boolean hasData() {
        return this.reader.headerByteSet;
    }

    /**
     * Arrays of fixed size are allocated once here; reset allocates the 64-slot rings and sets
     * every index, so it has to follow.
     */
    public SwipeDecoder(SwipeDecoder.StopMode mode, int baudRate, int sampleRate,
                        SwipeDecoder.FilterType filterType, AudioParams[] audioParams, int debugFlags) {
        this.filterType = filterType;
        this.reader = new AudioPacketDecoder(mode, baudRate, sampleRate, audioParams);
        this.baudRate = baudRate;
        this.debugFlags = debugFlags;

        this.maxPeaks = new double[24];
        this.minPeaks = new double[24];
        this.pulseWindow = new int[48];
        this.pulses = new int[20];

        reset();
    }

    /**
     * Returns the decoder and its reader to a fresh state. The 64-slot rings are replaced with new
     * zeroed arrays; the 20-slot pulse ring and its indices are left alone and are cleared by
     * clearPulses when DATA begins.
     */
    void reset() {
        this.reader.reset();
        this.sampleIndex = 0;
        // This steps back from sampleIndex, so edgeIndex becomes 54 on every reset and edges are
        // read 10 samples behind the newest sample.
        // That lag lets the glitch fixes below, which rewrite levels one to five samples back,
        // land before the edge test reads those slots.
        this.edgeIndex = ringOffset(this.sampleIndex, 10, 64);
        this.sampleCount = 0;
        this.samplesSinceEdge = 0;
        this.currentEdge = SwipeDecoder.EdgeState.NO_EDGE;
        // 99999 marks that no pulse has been measured yet.
        this.pulseWidth = 99999;
        this.lastEdgeSample = 0;
        this.lastEdge = SwipeDecoder.EdgeState.NO_EDGE;
        this.lastPulseWidth = 99999;
        this.preambleCount = 0;
        this.currentBit = 2;  // none
        this.lastBit = 2;  // none
        this.rawSamples = new double[64];
        this.levels = new int[64];
        this.filtered = new double[64];
        this.clampedSamples = new double[64];
        this.diffs = new int[64];
        this.absDiffs = new int[64];
        this.peakFlags = new int[64];
        this.peakValues = new int[64];
        this.pulseMarks = new int[64];
        // Starting at 7 keeps the MOTOROLA peak test off for the first seven samples after reset.
        this.motorolaHoldoff = 7;
        this.lastMotorolaPeak = 0;
        resetLevels(true);
        clearDiffWindow();
        // delayN starts N slots behind slot 0, that is at 64 - N.
        this.delay1 = ringOffset(this.sampleIndex, 1, 64);
        this.delay2 = ringOffset(this.sampleIndex, 2, 64);
        this.delay3 = ringOffset(this.sampleIndex, 3, 64);
        this.delay4 = ringOffset(this.sampleIndex, 4, 64);
        this.delay5 = ringOffset(this.sampleIndex, 5, 64);
        this.delay6 = ringOffset(this.sampleIndex, 6, 64);
        this.delay7 = ringOffset(this.sampleIndex, 7, 64);
        this.delay8 = ringOffset(this.sampleIndex, 8, 64);
        this.delay9 = ringOffset(this.sampleIndex, 9, 64);
        this.delay10 = ringOffset(this.sampleIndex, 10, 64);
        this.delay11 = ringOffset(this.sampleIndex, 11, 64);
        // Starts at 53, one slot behind edgeIndex.
        this.prevEdgeIndex = ringOffset(this.edgeIndex, 1, 64);
        this.filterHoldoff = 0;
        // Keeps DiffNew peak detection off for the first eight samples after reset.
        this.peakHoldoff = 8;
        this.lastPeakValue = 0;
        this.lastPeakIndex = 0;
        this.lastPeakSample = 0;
        this.samplesSincePeak = 0;
        // Derived from whatever pulseReadIndex holds, since reset does not touch it.
        this.pulse0 = this.pulseReadIndex;
        this.pulse1 = nextIndex(this.pulse0, 20);
        this.pulse2 = nextIndex(this.pulse1, 20);
        this.pulse3 = nextIndex(this.pulse2, 20);
        this.pendingPulses = 0;
    }

    // advances an index in a ring buffer of the given size
    private int nextIndex(int idx, int range) {
        if (++idx >= range)
            idx = 0;
        return idx;
    }

    // index that lies the given distance back in a ring buffer of the given size
    private int ringOffset(int idx, int minus, int range) {
        return ((idx - minus) % range + range) % range;
    }

    /**
     * Inclusive test against fractions of reader.getSamplesPerBit(): with 20 samples per bit,
     * withinRatio(w, 0.2, 0.8) accepts 4 to 16.
     */
    private boolean withinRatio(double value, double bitRateOffsetLow, double bitRateOffsetHigh) {
        return value >= this.reader.getSamplesPerBit() * (bitRateOffsetLow)
                && value <= this.reader.getSamplesPerBit() * (bitRateOffsetHigh);
    }

    /**
     * Inclusive range test between two of the reader's lengths; isHalfPulse, isShortPulse,
     * isPreambleLength and isPairSum use adjacent ranges sharing their endpoints, so the order in
     * which callers try them settles widths on a boundary.
     */
    private boolean isPreambleLength(double length) {
        return length >= this.reader.getOneAndQuarterBitLength()
                && length <= this.reader.getOneAndThreeQuartersBitLength();
    }

    private boolean isShortPulse(double length) {
        return length >= this.reader.getThreeQuarterBitLength()
                && length <= this.reader.getOneAndQuarterBitLength();
    }

    private boolean isHalfPulse(double length) {
        return length >= this.reader.getQuarterBitLength()
                && length <= this.reader.getThreeQuarterBitLength();
    }

    /**
     * Checked against the mean of the width window, not a single pulse.
     */
    private boolean isDataPulse(double length) {
        return length >= this.reader.getFortyPercentBitLength()
                && length <= this.reader.getSixtyPercentBitLength();
    }

    private boolean isPairSum(double length) {
        return length >= this.reader.getOneAndThreeQuartersBitLength()
                && length <= this.reader.getTwoAndQuarterBitLength();
    }

    /**
     * Maps 0 to 1 and 1 to 0; any other value, such as the unset 2, gives 2.
     */
    private byte invertBit(byte bit) {
        if (bit == 0)
            return 1;
        else if (bit == 1)
            return 0;
        return 2;
    }

    /**
     * Turns a decoded pulse pattern into a bit relative to lastBit and hands it to
     * reader.processBit. A 0 repeats lastBit and uses two pulses; a 1 inverts it, stores the
     * result as lastBit and uses one pulse. With lastBit 1, the sequence 0, 1, 1 sends 1, 0, 1.
     */
    private void emitBit(int bitValue) {
        if (bitValue == 0) {
            this.currentBit = this.lastBit;
            this.reader.processBit(this.currentBit);
            // Two steps because a 0 stands for two short pulses in the ring.
            this.pulseReadIndex = nextIndex(this.pulseReadIndex, 20);
            this.pulseReadIndex = nextIndex(this.pulseReadIndex, 20);
        } else if (bitValue == 1) {
            this.currentBit = invertBit(this.lastBit);
            this.reader.processBit(this.currentBit);
            this.lastBit = this.currentBit;
            this.pulseReadIndex = nextIndex(this.pulseReadIndex, 20);
        }
    }
}
