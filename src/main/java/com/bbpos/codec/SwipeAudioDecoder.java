/*
 * Turns a stream of 16-bit audio samples into bits. Each processSample call stores the sample in
 * 64-slot ring buffers, filters and slices it into a two-level signal according to the FilterMode,
 * and measures the sample distance between alternating level transitions. Those pulse widths drive
 * the IDLE, PREAMBLE and DATA states held by the shared AudioFrameDecoder. That decoder also
 * supplies the bit-length bounds behind every range check and receives each decoded bit through
 * writeBit. processSample returns the decoder's frame-complete flag, and getData hands back the
 * bytes the decoder assembled.
 */
package com.bbpos.codec;

import com.bbpos.codec.AudioFrameDecoder.State;

final class SwipeAudioDecoder {
	/**
	 * Selects which filtering and slicing branch processSample runs; NexusOneWithOldSwiper also
	 * pins the thresholds at ±300 and turns off peak tracking.
	 */
	enum FilterMode {
		
		NORMAL,
		
		MOTOROLA,
		
		NexusOneWithOldSwiper,
		
		DiffNew2K,
		
		DiffNew4K,
	}
	
	/**
	 * Passed through to AudioFrameDecoder; LENGTH also makes this class keep fixed ±300 thresholds
	 * and skip peak tracking.
	 */
	enum EndCondition {
		
		SILENCE,
		
		LENGTH,
	}
	
	private AudioFrameDecoder decoder;
	
	/**
	 * Ring slot (0–63) that receives the current sample in samples, filtered, levels and the diff
	 * buffers; it advances by one at the end of each processSample.
	 */
	private int writeIndex = 0;
	
	private int readIndex;
	
	/**
	 * Samples processed since reset; pulse widths, edge times and peak spacing are all differences
	 * of this counter.
	 */
	private long sampleCount;
	
	/**
	 * Samples since the last counted edge; once this exceeds getSixBitSamples() the decoder drops
	 * to IDLE.
	 */
	private int samplesSinceEdge;
	
	private enum EdgeType {
		NO_EDGE,
		
		RAISING,
		
		FALLING
	}
	
	/**
	 * Transition found on this sample between the levels at previousReadIndex and readIndex.
	 */
	private EdgeType currentEdge;
	
	/**
	 * Samples between the last two counted edges; 99999 after reset marks that nothing has been
	 * measured yet.
	 */
	private int pulseWidth;
	
	private long edgeSampleTime;
	
	/**
	 * Direction of the last counted transition; an edge counts only when it is opposite to this,
	 * so NO_EDGE samples leave it unchanged.
	 */
	private EdgeType previousEdge;
	
	private int previousPulseWidth;
	
	/**
	 * Preamble pulse pairs accepted since entering PREAMBLE; entering DATA normally needs at least
	 * 48.
	 */
	private int preambleCount;
	
	private byte lastBit;
	
	/**
	 * Holds 0, 1, or 2 for unset; a 1 symbol inverts it, and it is set to 1 on entering DATA.
	 */
	private byte previousBit;
	
	private double[] samples;
	
	/**
	 * Sliced signal per slot: Short.MAX_VALUE, Short.MIN_VALUE, or 0 before the first slice.
	 */
	private int[] levels;
	
	/**
	 * Slicing thresholds on filtered; a value strictly between them keeps the previous level,
	 * which gives hysteresis.
	 */
	private int upperLimit;
	
	private int lowerLimit;
	
	/**
	 * Last 24 maxima of filtered found before falling edges; updateThresholds averages them
	 * (lowPeaks does the same for minima before rising edges).
	 */
	private double[] highPeaks;
	
	private double[] lowPeaks;
	
	private int highPeakIndex;
	private int lowPeakIndex;
	
	private FilterMode filterMode;
	
	private double[] filtered;
	
	/**
	 * MOTOROLA peak holdoff in samples; no new peak is tested while it is above zero.
	 */
	private int motorolaHoldoff;
	
	/**
	 * Ring of the last 48 preamble pulse widths, with each out-of-range width stored as 9999 so a
	 * single bad pulse lifts windowAverage far out of inRangeShort.
	 */
	private int[] window;
	
	private int windowIndex;
	
	private int windowSum;
	
	private double windowAverage;
	
	/**
	 * sampleCount at the last accepted MOTOROLA peak, used for the spacing test.
	 */
	private long lastMotorolaEdge;
	
	/**
	 * Each prevNIndex equals writeIndex minus N modulo 64; the indices are shifted down one step
	 * per sample rather than recomputed.
	 */
	private int prev1Index;
	private int prev2Index;
	private int prev3Index;
	private int prev4Index;
	private int prev5Index;
	private int prev6Index;
	private int prev7Index;
	private int prev8Index;
	
	/**
	 * Samples left during which the NORMAL path keeps filtering even in IDLE.
	 */
	private int settleCount;
	
	/**
	 * NEXUS copy of the raw samples, which is despiked in place before it is filtered.
	 */
	private double[] nexusFiltered;
	private int prev9Index;
	private int prev10Index;
	private int prev11Index;
	
	private int countdown;
	
	/**
	 * Together with countdown, lets PREAMBLE enter DATA without the 48-pair check while resyncFlag
	 * is 2 and countdown is positive; resetCounters zeroes both.
	 */
	private int resyncFlag;
	
	/**
	 * Bit options read by this class: 1 bypasses the NORMAL filter, 2 forces it on, 4 quarters
	 * instead of halves the peak average, 8 fixes thresholds at ±300, 0x10 disables one-sample
	 * despiking, and 0x20 selects an alternative coefficient set.
	 */
	private int flags;
	
	/**
	 * Slot just before readIndex; the two are compared to find a transition.
	 */
	private int previousReadIndex;
	
	/**
	 * Ring of 20 pulse widths measured in DATA; pulseWriteIndex is where the next width goes and
	 * pulseCount marks the oldest width not yet turned into bits.
	 */
	private int[] pulseIntervals;
	
	private int pulseWriteIndex;
	
	private int pulseCount;
	
	/**
	 * Diff-mode buffers: diffs is filtered minus filtered two (DiffNew2K) or three (DiffNew4K)
	 * slots back, absDiffs is its magnitude, gatedFlags marks accepted peaks, gatedDiffs keeps the
	 * diff only at those peaks, and peakDiffs holds the surviving peaks until they are sliced 30
	 * slots later.
	 */
	private int[] diffs;
	private int[] absDiffs;
	private int[] gatedFlags;
	private int[] gatedDiffs;
	private int[] peakDiffs;
	/**
	 * Samples that must pass before another diff peak can be accepted.
	 */
	private int refractory;
	/**
	 * Value, slot and sampleCount of the most recent diff peak, used to drop an earlier same-sign
	 * peak.
	 */
	private int lastPeakSign;
	private int lastPeakIndex;
	private long lastPeakTime;
	long timeSincePeak;
	/**
	 * The four ring slots from pulseCount onward that the DATA decoder inspects, plus the count of
	 * stored widths ahead of pulseCount.
	 */
	int pulseIdx0;
	int pulseIdx1;
	int pulseIdx2;
	int pulseIdx3;
	int pulseSpan;
	
	/**
	 * The decoder must exist before reset(), which calls decoder.reset() and allocates the ring
	 * buffers that processSample indexes.
	 */
	public SwipeAudioDecoder(EndCondition endCondition, int audioBaudRate, int audioSampleRate, FilterMode filterMode, BandConfig[] bands, int flags) 
	{
		this.filterMode = filterMode;
		decoder = new AudioFrameDecoder(endCondition, audioBaudRate, audioSampleRate, bands);
		
		this.flags = flags;
		
		highPeaks = new double[24];
		lowPeaks = new double[24];
		window = new int[48];
		pulseIntervals = new int[20];
		reset();
	}
	
	
	/**
	 * Returns every buffer, index and tracker to its start state; with writeIndex 0, each
	 * prevNIndex becomes 64 − N, for example prev1Index 63 and prev11Index 53.
	 */
	void reset() {
		decoder.reset();

		writeIndex = 0;
		// readIndex becomes 54 on every reset, ten slots behind writeIndex. Both then advance
		// together, keeping that lag.
		readIndex = wrapIndex(writeIndex, 10, 64);
		sampleCount = 0;
		samplesSinceEdge = 0;
		currentEdge = EdgeType.NO_EDGE;
		pulseWidth = 99999;
		edgeSampleTime = 0;
		previousEdge = EdgeType.NO_EDGE;
		previousPulseWidth = 99999;
		preambleCount = 0;
		lastBit = 2;
		previousBit = 2;
		samples = new double[64];
		levels = new int[64];
		filtered = new double[64];
		nexusFiltered = new double[64];
		diffs = new int[64];
		absDiffs = new int[64];
		gatedFlags = new int[64];
		gatedDiffs = new int[64];
		peakDiffs = new int[64];
		
		motorolaHoldoff = 7;
		lastMotorolaEdge = 0;

		resetLevels(true);
		resetWindow();
		prev1Index = wrapIndex(writeIndex, 1, 64);
		prev2Index = wrapIndex(writeIndex, 2, 64);
		prev3Index = wrapIndex(writeIndex, 3, 64);
		prev4Index = wrapIndex(writeIndex, 4, 64);
		prev5Index = wrapIndex(writeIndex, 5, 64);
		prev6Index = wrapIndex(writeIndex, 6, 64);
		prev7Index = wrapIndex(writeIndex, 7, 64);
		prev8Index = wrapIndex(writeIndex, 8, 64);
		prev9Index = wrapIndex(writeIndex, 9, 64);
		prev10Index = wrapIndex(writeIndex, 10, 64);
		prev11Index = wrapIndex(writeIndex, 11, 64);

		previousReadIndex = wrapIndex(readIndex, 1, 64);
		settleCount = 0;
		resetCounters();
		
		// Starting at 8 means the first eight samples in a diff mode cannot mark a peak, while
		// refractory counts down to 0.
		refractory = 8;
		lastPeakSign = 0;
		lastPeakIndex = 0;
		lastPeakTime = 0;
		timeSincePeak = 0;
		
		pulseIdx0 = pulseCount;
		pulseIdx1 = nextIndex(pulseIdx0, 20);
		pulseIdx2 = nextIndex(pulseIdx1, 20);
		pulseIdx3 = nextIndex(pulseIdx2, 20);
		pulseSpan = 0;
	}
	
	/**
	 * Restores the ±300 starting thresholds and rewinds both peak indices. flush, used by reset
	 * and on entering PREAMBLE, also zeroes the stored peaks; a plain return to IDLE keeps the old
	 * peaks, which new ones then overwrite from slot 0.
	 */
	private void resetLevels(boolean flush) 
	{
		upperLimit = 300;
		lowerLimit = -300;
		highPeakIndex = 0;
		lowPeakIndex = 0;

		if (flush) {
			highPeaks = new double[24];
			lowPeaks = new double[24];
		}
	}
	
	/**
	 * Each limit becomes the mean of its 24 stored peaks, halved, or quartered when flag 4 is set.
	 * Each peak is truncated to int before summing: 24 high peaks of 2000 sum to 48000, /24 gives
	 * 2000, and /2 gives an upperLimit of 1000.
	 */
	private void updateThresholds() 
	{
		
		if ((filterMode == FilterMode.NexusOneWithOldSwiper) || (decoder.getEndCondition() == EndCondition.LENGTH) || ((flags & 8) == 8)) {
			upperLimit = 300;
			lowerLimit = -300;
		} else {
			upperLimit = 0;
			lowerLimit = 0;
			for (int individualCount = 0; individualCount < 24; individualCount++) {
				upperLimit += (int)highPeaks[individualCount];
				lowerLimit += (int)lowPeaks[individualCount];
			}

			if ((flags & 4) == 4) {
				upperLimit = upperLimit/24/4;
				lowerLimit = lowerLimit/24/4;
			} else {
				upperLimit = upperLimit/24/2;
				lowerLimit = lowerLimit/24/2;
			}
		}
	}
	
	private void resetWindow() 
	{
		window = new int[48];
		windowIndex = 0;
		windowSum = 0;
		windowAverage = 0;
	}
	
	/**
	 * Only widths from 35% of a bit up to at least samples-per-bit + 2 are kept. With 10 samples
	 * per bit, minInt is 3 and maxInt starts at 6 but is raised to 12, so widths 3–12 are stored
	 * and any other width becomes 9999.
	 */
	private void updateWindow(int sampleValue)
	{
		int minInt = (int) (decoder.getSamplesPerBit() * 0.7/2);
		int maxInt = (int) (decoder.getSamplesPerBit() * 1.3/2);
		
		int baseInt = (int)decoder.getSamplesPerBit();
		if (minInt > baseInt - 2) {
			minInt = baseInt - 2;
		}
		
		if (maxInt < baseInt + 2) {
			maxInt = baseInt + 2;
		}
		
		if (sampleValue < minInt || sampleValue > maxInt) {
			sampleValue = 9999;
		}
		// Running sum: subtract the value being overwritten and add the new one. Unfilled slots
		// count as 0 until 48 widths arrive, which the preambleCount ≥ 48 check guarantees before
		// the average is trusted.
		windowSum -= window[windowIndex];
		windowSum += sampleValue;
		window[windowIndex] = sampleValue;
		windowAverage = windowSum / (double)48;

		windowIndex = nextIndex(windowIndex, 48);
	}
	
	/**
	 * A rising edge ends a low stretch, so the minimum of filtered over the samples-per-bit slots
	 * ending at readIndex becomes a low peak; a falling edge likewise yields a high peak.
	 */
	private void updatePeak(EdgeType edgeType) 
	{
		if ((filterMode == FilterMode.NexusOneWithOldSwiper) || (decoder.getEndCondition() == EndCondition.LENGTH)) {
			return;
		}
		
		if (currentEdge == EdgeType.RAISING) {
			int currentIndex = readIndex;
			// If getSamplesPerBit() is below 1 the loop does not run and this start value is
			// stored as the peak.
			double lowestSample = Short.MAX_VALUE;
			for (int count = 0; count < (int)decoder.getSamplesPerBit(); count++) {
				if (filtered[currentIndex] < lowestSample) {
					lowestSample = filtered[currentIndex];
				}
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = 63;
				}
			}

			lowPeaks[lowPeakIndex] = lowestSample;
			lowPeakIndex = nextIndex(lowPeakIndex, 24);
		} else {
			if (currentEdge == EdgeType.FALLING) {
				int currentIndex = readIndex;
				double highestSample = Short.MIN_VALUE;
				for (int count = 0; count < (int)decoder.getSamplesPerBit(); count++) {
					if (filtered[currentIndex] > highestSample) {
						highestSample = filtered[currentIndex];
					}
					currentIndex--;
					if (currentIndex < 0) {
						currentIndex = 63;
					}
				}

				highPeaks[highPeakIndex] = highestSample;
				highPeakIndex = nextIndex(highPeakIndex, 24);
			}
		}
	}
	
	/**
	 * Empties the DATA pulse ring; it is called on each entry into DATA so bit decoding starts
	 * from the first pulse after the preamble.
	 */
	void clearPulses() {
		int count;
		for (count = 0; count < 20; count++) {
			pulseIntervals[count] = 0;
		}
		pulseWriteIndex = 0;
		pulseCount = 0;
	}

	
	/**
	 * Per sample, this produces filtered and levels for the newest slots, detects a transition ten
	 * slots back, runs the state machine on counted edges, and then advances all ring indices.
	 * Level writes reach back at most to prev5Index, so every slot is final before readIndex
	 * reaches it. The index shift must come last because every branch addresses slots relative to
	 * the current writeIndex.
	 */
	boolean processSample(short sample)
	{
		samples[writeIndex] = sample;
		
		if (filterMode == FilterMode.NORMAL) {
			if ((flags & 2) == 2) {
				if ((flags & 0x20) == 0x20) {
					// Recursive filter in difference-equation form: nine weighted input samples
					// minus eight weighted earlier outputs, all read through the prevN indices.
					// Flag 0x20 picks this coefficient set; otherwise the baud rate, below 6000 or
					// not, selects one of the other two sets.
					filtered[writeIndex] = (( 1.2254131636585e-05 * samples[writeIndex] ) + ( 9.803305309268e-05 * samples[prev1Index] ) + ( 0.00034311568582438 * samples[prev2Index] ) + ( 0.00068623137164876 * samples[prev3Index] ) + ( 0.00085778921456095 * samples[prev4Index] ) + ( 0.00068623137164876 * samples[prev5Index] ) + ( 0.00034311568582438 * samples[prev6Index] ) + ( 9.803305309268e-05 * samples[prev7Index] ) + ( 1.2254131636585e-05 * samples[prev8Index] ) - ( ( -5.082691067292929 * filtered[prev1Index] ) + ( 11.671939441545106 * filtered[prev2Index] ) - ( 15.716031988819847 * filtered[prev3Index] ) + ( 13.515543856388458 * filtered[prev4Index] ) - ( 7.579335682826081 * filtered[prev5Index] ) + ( 2.700585579498258 * filtered[prev6Index] ) - ( 0.557983022920296 * filtered[prev7Index] ) + ( 0.051109942126294 * filtered[prev8Index] ) ));
				} else {
					if (decoder.getBaudRate() < 6000) {
						filtered[writeIndex] = (( 0.00122130219055 * samples[writeIndex] ) + ( 0.009770417524403 * samples[prev1Index] ) + ( 0.034196461335411 * samples[prev2Index] ) + ( 0.068392922670821 * samples[prev3Index] ) + ( 0.085491153338527 * samples[prev4Index] ) + ( 0.068392922670821 * samples[prev5Index] ) + ( 0.034196461335411 * samples[prev6Index] ) + ( 0.009770417524403 * samples[prev7Index] ) + ( 0.00122130219055 * samples[prev8Index] ) - ( ( -2.18280371723522 * filtered[prev1Index] ) + ( 2.990304913083172 * filtered[prev2Index] ) - ( 2.530910169286827 * filtered[prev3Index] ) + ( 1.500195796490402 * filtered[prev4Index] ) - ( 0.60090342497911 * filtered[prev5Index] ) + ( 0.160374894400523 * filtered[prev6Index] ) - ( 0.02545031672786 * filtered[prev7Index] ) + ( 0.001845385035817 * filtered[prev8Index] ) ));
					} else {
						filtered[writeIndex] = (( 0.015790482894183 * samples[writeIndex] ) + ( 0.126323863153463 * samples[prev1Index] ) + ( 0.442133521037121 * samples[prev2Index] ) + ( 0.884267042074242 * samples[prev3Index] ) + ( 1.105333802592802 * samples[prev4Index] ) + ( 0.884267042074242 * samples[prev5Index] ) + ( 0.442133521037121 * samples[prev6Index] ) + ( 0.126323863153463 * samples[prev7Index] ) + ( 0.015790482894183 * samples[prev8Index] ) - ( ( 0.703089537654633 * filtered[prev1Index] ) + ( 1.260523059873258 * filtered[prev2Index] ) + ( 0.553059169732008 * filtered[prev3Index] ) + ( 0.392799319753115 * filtered[prev4Index] ) + ( 0.09882634346948 * filtered[prev5Index] ) + ( 0.030423827492119 * filtered[prev6Index] ) + ( 0.003366207326548 * filtered[prev7Index] ) + ( 0.000276155609659 * filtered[prev8Index] ) ));
					}
				}
			}
			else {
				// && binds tighter than ||, so flag 1 alone bypasses the filter; without it, raw
				// samples pass through only while IDLE with no settling or resync pending.
				if (decoder.getState() == State.IDLE && settleCount == 0 && resyncFlag == 0 || (flags & 1) == 1) {
					filtered[writeIndex] = samples[writeIndex];
				}
				else {
					if ((flags & 0x20) == 0x20) {
						filtered[writeIndex] = (( 1.2254131636585e-05 * samples[writeIndex] ) + ( 9.803305309268e-05 * samples[prev1Index] ) + ( 0.00034311568582438 * samples[prev2Index] ) + ( 0.00068623137164876 * samples[prev3Index] ) + ( 0.00085778921456095 * samples[prev4Index] ) + ( 0.00068623137164876 * samples[prev5Index] ) + ( 0.00034311568582438 * samples[prev6Index] ) + ( 9.803305309268e-05 * samples[prev7Index] ) + ( 1.2254131636585e-05 * samples[prev8Index] ) - ( ( -5.082691067292929 * filtered[prev1Index] ) + ( 11.671939441545106 * filtered[prev2Index] ) - ( 15.716031988819847 * filtered[prev3Index] ) + ( 13.515543856388458 * filtered[prev4Index] ) - ( 7.579335682826081 * filtered[prev5Index] ) + ( 2.700585579498258 * filtered[prev6Index] ) - ( 0.557983022920296 * filtered[prev7Index] ) + ( 0.051109942126294 * filtered[prev8Index] ) ));
					} else {
						if (decoder.getBaudRate() < 6000) {
							filtered[writeIndex] = (( 0.00122130219055 * samples[writeIndex] ) + ( 0.009770417524403 * samples[prev1Index] ) + ( 0.034196461335411 * samples[prev2Index] ) + ( 0.068392922670821 * samples[prev3Index] ) + ( 0.085491153338527 * samples[prev4Index] ) + ( 0.068392922670821 * samples[prev5Index] ) + ( 0.034196461335411 * samples[prev6Index] ) + ( 0.009770417524403 * samples[prev7Index] ) + ( 0.00122130219055 * samples[prev8Index] ) - ( ( -2.18280371723522 * filtered[prev1Index] ) + ( 2.990304913083172 * filtered[prev2Index] ) - ( 2.530910169286827 * filtered[prev3Index] ) + ( 1.500195796490402 * filtered[prev4Index] ) - ( 0.60090342497911 * filtered[prev5Index] ) + ( 0.160374894400523 * filtered[prev6Index] ) - ( 0.02545031672786 * filtered[prev7Index] ) + ( 0.001845385035817 * filtered[prev8Index] ) ));
						} else {
							filtered[writeIndex] = (( 0.015790482894183 * samples[writeIndex] ) + ( 0.126323863153463 * samples[prev1Index] ) + ( 0.442133521037121 * samples[prev2Index] ) + ( 0.884267042074242 * samples[prev3Index] ) + ( 1.105333802592802 * samples[prev4Index] ) + ( 0.884267042074242 * samples[prev5Index] ) + ( 0.442133521037121 * samples[prev6Index] ) + ( 0.126323863153463 * samples[prev7Index] ) + ( 0.015790482894183 * samples[prev8Index] ) - ( ( 0.703089537654633 * filtered[prev1Index] ) + ( 1.260523059873258 * filtered[prev2Index] ) + ( 0.553059169732008 * filtered[prev3Index] ) + ( 0.392799319753115 * filtered[prev4Index] ) + ( 0.09882634346948 * filtered[prev5Index] ) + ( 0.030423827492119 * filtered[prev6Index] ) + ( 0.003366207326548 * filtered[prev7Index] ) + ( 0.000276155609659 * filtered[prev8Index] ) ));
						}
					}
					
					// settleCount is 150 on entering PREAMBLE, so the filter keeps running for 150
					// filtered samples even if the decoder falls back to IDLE meanwhile.
					if (settleCount > 0) {
						settleCount--;
					}
				}
			}
			
			// Slice with hysteresis: at or beyond a limit the level goes to full scale; between
			// the limits it copies the previous slot.
			if (filtered[writeIndex] >= upperLimit) {
				levels[writeIndex] = Short.MAX_VALUE;
			}
			else {
				if (filtered[writeIndex] <= lowerLimit) {
					levels[writeIndex] = Short.MIN_VALUE;
				}
				else {
					levels[writeIndex] = levels[prev1Index];
				}
			}
			
			// Removes a one-sample level flip (MIN, MAX, MIN or the reverse across prev2, prev1
			// and write) by overwriting the middle slot; flag 0x10 turns this off.
			if (decoder.getBaudRate() < 6000 && (flags & 0x10) != 0x10) {
				if (levels[prev2Index] <= Short.MIN_VALUE && levels[prev1Index] >= Short.MAX_VALUE && levels[writeIndex] <= Short.MIN_VALUE) {
					levels[prev1Index] = Short.MIN_VALUE;
				}
				else {
					if (levels[prev2Index] >= Short.MAX_VALUE && levels[prev1Index] <= Short.MIN_VALUE && levels[writeIndex] >= Short.MAX_VALUE) {
						levels[prev1Index] = Short.MAX_VALUE;
					}
				}
			}
			
			// Below 5000 baud, a two-sample flip is removed the same way by overwriting both
			// middle slots.
			if (decoder.getBaudRate() < 5000) {
				if (levels[prev3Index] <= Short.MIN_VALUE && levels[prev2Index] >= Short.MAX_VALUE && levels[prev1Index] >= Short.MAX_VALUE && levels[writeIndex] <= Short.MIN_VALUE) {
					levels[prev1Index] = Short.MIN_VALUE;
					levels[prev2Index] = Short.MIN_VALUE;
				}
				else {
					if (levels[prev3Index] >= Short.MAX_VALUE && levels[prev2Index] <= Short.MIN_VALUE && levels[prev1Index] <= Short.MIN_VALUE && levels[writeIndex] >= Short.MAX_VALUE) {
						levels[prev1Index] = Short.MAX_VALUE;
						levels[prev2Index] = Short.MAX_VALUE;
					}
				}
			}
		}
		else {
			if (filterMode == FilterMode.MOTOROLA) {
				// prev5Index is the centre of an eleven-slot window. It becomes an edge when it is
				// no lower than all ten neighbours, at least 7000, and spaced 8–14 or at least 18
				// samples from the last accepted peak. The 8 follows from the holdoff: it is set
				// to 7 on the accepting sample and counted down over the next seven.
				filtered[writeIndex] = samples[writeIndex];
				if (motorolaHoldoff == 0) {
					if (filtered[prev5Index] >= filtered[prev10Index] && filtered[prev5Index] >= filtered[prev9Index] && filtered[prev5Index] >= filtered[prev8Index] && filtered[prev5Index] >= filtered[prev7Index] && filtered[prev5Index] >= filtered[prev6Index] && filtered[prev5Index] >= filtered[writeIndex] && filtered[prev5Index] >= filtered[prev1Index] && filtered[prev5Index] >= filtered[prev2Index] && filtered[prev5Index] >= filtered[prev3Index] && filtered[prev5Index] >= filtered[prev4Index] && filtered[prev5Index] >= 7000 && (filtered[prev5Index] > 0 || filtered[wrapIndex(writeIndex, 4, 64)] > 0) && (sampleCount - lastMotorolaEdge <= 14 || sampleCount - lastMotorolaEdge >= 18)) {
						// Each accepted peak flips the level taken from the slot just older than
						// prev5; a level of 0 or MAX becomes MIN, and a MIN becomes MAX.
						if (levels[(wrapIndex(writeIndex, 6, 64))] >= 0) {
							levels[prev5Index] = Short.MIN_VALUE;
						}
						else {
							levels[prev5Index] = Short.MAX_VALUE;
						}

						motorolaHoldoff = 7;
						lastMotorolaEdge = sampleCount;
					} 
					else {
						levels[prev5Index] = (levels[(wrapIndex(writeIndex, 6, 64))]);
					}
				}
				else {
					levels[(prev5Index)] = (levels[(wrapIndex(writeIndex, 6, 64))]);
					if (motorolaHoldoff > 0) {
						motorolaHoldoff--;
					}
				}
			}
			else {
				if (filterMode == FilterMode.NexusOneWithOldSwiper) {
					// Raw samples are despiked only where they sit exactly at the short limits
					// 32767 or −32768, replacing one- or two-sample flips between the two
					// extremes.
					nexusFiltered[writeIndex] = samples[writeIndex];

					if (nexusFiltered[prev2Index] <= Short.MIN_VALUE && nexusFiltered[prev1Index] >= Short.MAX_VALUE && nexusFiltered[writeIndex] <= Short.MIN_VALUE) {
						nexusFiltered[prev1Index] = Short.MIN_VALUE;
					}
					else {
						if (nexusFiltered[prev2Index] >= Short.MAX_VALUE && nexusFiltered[prev1Index] <= Short.MIN_VALUE && nexusFiltered[writeIndex] >= Short.MAX_VALUE) {
							nexusFiltered[prev1Index] = Short.MAX_VALUE;
						}
					}

					if (nexusFiltered[prev3Index] <= Short.MIN_VALUE && nexusFiltered[prev2Index] >= Short.MAX_VALUE && nexusFiltered[prev1Index] >= Short.MAX_VALUE && nexusFiltered[writeIndex] <= Short.MIN_VALUE) {
						nexusFiltered[prev1Index] = Short.MIN_VALUE;
						nexusFiltered[prev2Index] = Short.MIN_VALUE;
					}
					else {
						if (nexusFiltered[prev3Index] >= Short.MAX_VALUE && nexusFiltered[prev2Index] <= Short.MIN_VALUE && nexusFiltered[prev1Index] <= Short.MIN_VALUE && nexusFiltered[writeIndex] >= Short.MAX_VALUE) {
							nexusFiltered[prev1Index] = Short.MAX_VALUE;
							nexusFiltered[prev2Index] = Short.MAX_VALUE;
						}
					}

					// Output goes to prev3Index because despiking can still rewrite prev1 and
					// prev2, while the inputs from prev3 back are final. Slicing and level
					// despiking then work on prev3 to prev6, still inside readIndex's ten-slot
					// lag.
					filtered[prev3Index] = ( ( 0.00122130219055 * nexusFiltered[prev3Index] ) + ( 0.009770417524403 * nexusFiltered[prev4Index] ) + ( 0.034196461335411 * nexusFiltered[prev5Index] ) + ( 0.068392922670821 * nexusFiltered[prev6Index] ) + ( 0.085491153338527 * nexusFiltered[prev7Index] ) + ( 0.068392922670821 * nexusFiltered[prev8Index] ) + ( 0.034196461335411 * nexusFiltered[prev9Index] ) + ( 0.009770417524403 * nexusFiltered[prev10Index] ) + ( 0.00122130219055 * nexusFiltered[prev11Index] ) - ( ( -2.18280371723522 * filtered[prev4Index] ) + ( 2.990304913083172 * filtered[prev5Index] ) - ( 2.530910169286827 * filtered[prev6Index] ) + ( 1.500195796490402 * filtered[prev7Index] ) - ( 0.60090342497911 * filtered[prev8Index] ) + ( 0.160374894400523 * filtered[prev9Index] ) - ( 0.02545031672786 * filtered[prev10Index] ) + ( 0.001845385035817 * filtered[prev11Index] ) ) );

					if (filtered[prev3Index] >= upperLimit) {
						levels[prev3Index] = Short.MAX_VALUE;
					}
					else {
						if (filtered[prev3Index] <= lowerLimit) {
							levels[prev3Index] = Short.MIN_VALUE;
						}
						else {
							levels[prev3Index] = levels[prev4Index];
						}
					}

					if (levels[prev5Index] <= Short.MIN_VALUE && levels[prev4Index] >= Short.MAX_VALUE && levels[prev3Index] <= Short.MIN_VALUE) {
						levels[prev4Index] = Short.MIN_VALUE;
					}
					else {
						if (levels[prev5Index] >= Short.MAX_VALUE && levels[prev4Index] <= Short.MIN_VALUE && levels[prev3Index] >= Short.MAX_VALUE) {
							levels[prev4Index] = Short.MAX_VALUE;
						}
					}

					if (levels[prev6Index] <= Short.MIN_VALUE && levels[prev5Index] >= Short.MAX_VALUE && levels[prev4Index] >= Short.MAX_VALUE && levels[prev3Index] <= Short.MIN_VALUE) {
						levels[prev4Index] = Short.MIN_VALUE;
						levels[prev5Index] = Short.MIN_VALUE;
					}
					else {
						if (levels[prev6Index] >= Short.MAX_VALUE && levels[prev5Index] <= Short.MIN_VALUE && levels[prev4Index] <= Short.MIN_VALUE && levels[prev3Index] >= Short.MAX_VALUE) {
							levels[prev4Index] = Short.MAX_VALUE;
							levels[prev5Index] = Short.MAX_VALUE;
						}
					}
				}
				else {
					if (filterMode == FilterMode.DiffNew2K) {
						// Filters, then differences the output over two slots; peaks in that
						// difference mark the level changes.
						filtered[writeIndex] = ( ( 5.6153572214e-05 * samples[writeIndex] ) + ( 0.00044922857771 * samples[prev1Index] ) + ( 0.001572300021984 * samples[prev2Index] ) + ( 0.003144600043967 * samples[prev3Index] ) + ( 0.003930750054959 * samples[prev4Index] ) + ( 0.003144600043967 * samples[prev5Index] ) + ( 0.001572300021984 * samples[prev6Index] ) + ( 0.00044922857771 * samples[prev7Index] ) + ( 5.6153572214e-05 * samples[prev8Index] ) - ( ( -4.355808286466951 * filtered[prev1Index] ) + ( 8.818291617321238 * filtered[prev2Index] ) - ( 10.652441899879769 * filtered[prev3Index] ) + ( 8.326165573036315 * filtered[prev4Index] ) - ( 4.286901445233071 * filtered[prev5Index] ) + ( 1.414001912920507 * filtered[prev6Index] ) - ( 0.272318832763285 * filtered[prev7Index] ) + ( 0.023386675551722 * filtered[prev8Index] ) ) );
						diffs[writeIndex] = ((int) (filtered[writeIndex] - filtered[prev2Index]));
						absDiffs[writeIndex] = ((int) (Math.abs(diffs[writeIndex])));
						gatedFlags[prev5Index] = 0;
						
						// The test centres on prev5Index so that newer slots exist on both sides
						// for the local-maximum check; a peak needs a magnitude of at least 100
						// and refractory at 0.
						if (refractory == 0 && absDiffs[prev5Index] >= 100 && absDiffs[prev5Index] - absDiffs[prev8Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev9Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev10Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev2Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev1Index] >= 0 && absDiffs[prev5Index] - absDiffs[writeIndex] >= 0) {
							gatedFlags[prev5Index] = 1;
							// Set to 8 and decremented on this same sample, so the next seven
							// samples cannot mark a peak.
							refractory = 8;
						}
						if (refractory > 0) {
							refractory--;
						}
						
						gatedDiffs[prev5Index] = (gatedFlags[prev5Index] * diffs[prev5Index]);
						// Clears the slot that was read as writeIndex − 30 on the previous sample,
						// so each peak slot is empty again before the ring reuses it.
						peakDiffs[wrapIndex(writeIndex, 31, 64)] = 0;
						timeSincePeak = sampleCount - lastPeakTime;
						
						// A new peak of the same sign as lastPeakSign within 30 samples zeroes the
						// earlier peak. If that earlier peak was already read at writeIndex − 30
						// (new peak 26–30 samples later), it has been sliced and zeroing has no
						// effect.
						if (gatedDiffs[prev5Index] > 0) {
							peakDiffs[prev5Index] = gatedDiffs[prev5Index];
							if (lastPeakSign > 0 && timeSincePeak <= 30) {
								peakDiffs[lastPeakIndex] = 0;
							}
							lastPeakSign = peakDiffs[prev5Index];
							lastPeakIndex = prev5Index;
							lastPeakTime = sampleCount;
						} else {
							if (gatedDiffs[prev5Index] < 0) {
								peakDiffs[prev5Index] = gatedDiffs[prev5Index];
								if (lastPeakSign < 0 && timeSincePeak <= 30) {
									peakDiffs[lastPeakIndex] = 0;
								}
								lastPeakSign = peakDiffs[prev5Index];
								lastPeakIndex = prev5Index;
								lastPeakTime = sampleCount;
							}
						}
						
						if (timeSincePeak > 30) {
							lastPeakSign = 0;
						}
						// Level follows the peak stored 30 slots back, adding a 30-sample delay in
						// diff modes; an empty slot keeps the previous level.
						if (peakDiffs[wrapIndex(writeIndex, 30, 64)] > 0) {
							levels[writeIndex] = Short.MAX_VALUE;
						} else if (peakDiffs[wrapIndex(writeIndex, 30, 64)] < 0) {
							levels[writeIndex] = Short.MIN_VALUE;
						} else {
							levels[writeIndex] = (levels[prev1Index]);
						}
					}
					else {
						if (filterMode == FilterMode.DiffNew4K) {
							// Same scheme as DiffNew2K, with another coefficient set, a three-slot
							// difference, a peak test against prev2, prev3, prev7 and prev8, and a
							// refractory of 4 that blocks the next three samples.
							filtered[writeIndex] = ( ( 0.000189134728832 * samples[writeIndex] ) + ( 0.00151307783066 * samples[prev1Index] ) + ( 0.005295772407309 * samples[prev2Index] ) + ( 0.010591544814617 * samples[prev3Index] ) + ( 0.013239431018271 * samples[prev4Index] ) + ( 0.010591544814617 * samples[prev5Index] ) + ( 0.005295772407309 * samples[prev6Index] ) + ( 0.00151307783066 * samples[prev7Index] ) + ( 0.000189134728832 * samples[prev8Index] ) - ( ( -3.630227895916819 * filtered[prev1Index] ) + ( 6.428098786417692 * filtered[prev2Index] ) - ( 6.942983628806667 * filtered[prev3Index] ) + ( 4.932067023910494 * filtered[prev4Index] ) - ( 2.335152309910459 * filtered[prev5Index] ) + ( 0.715004275771348 * filtered[prev6Index] ) - ( 0.128800362342363 * filtered[prev7Index] ) + ( 0.01041260145788 * filtered[prev8Index] ) ) );
							diffs[writeIndex] = ((int) (filtered[writeIndex] - filtered[prev3Index]));
							absDiffs[writeIndex] = ((int) (Math.abs(diffs[writeIndex])));
							gatedFlags[prev5Index] = 0;
							
							if (refractory == 0 && absDiffs[prev5Index] >= 100 && absDiffs[prev5Index] - absDiffs[prev7Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev8Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev3Index] >= 0 && absDiffs[prev5Index] - absDiffs[prev2Index] >= 0) {
								gatedFlags[prev5Index] = 1;
								refractory = 4;
							}
							if (refractory > 0) {
								refractory--;
							}
							
							gatedDiffs[prev5Index] = (gatedFlags[prev5Index] * diffs[prev5Index]);
							peakDiffs[wrapIndex(writeIndex, 31, 64)] = 0;
							timeSincePeak = sampleCount - lastPeakTime;
							if (gatedDiffs[prev5Index] > 0) {
								peakDiffs[prev5Index] = gatedDiffs[prev5Index];
								if (lastPeakSign > 0 && timeSincePeak <= 30) {
									peakDiffs[lastPeakIndex] = 0;
								}
								lastPeakSign = peakDiffs[prev5Index];
								lastPeakIndex = prev5Index;
								lastPeakTime = sampleCount;
							} else {
								if (gatedDiffs[prev5Index] < 0) {
									peakDiffs[prev5Index] = gatedDiffs[prev5Index];
									if (lastPeakSign < 0 && timeSincePeak <= 30) {
										peakDiffs[lastPeakIndex] = 0;
									}
									lastPeakSign = peakDiffs[prev5Index];
									lastPeakIndex = prev5Index;
									lastPeakTime = sampleCount;
								}
							}
							
							if (timeSincePeak > 30) {
								lastPeakSign = 0;
							}
							if (peakDiffs[wrapIndex(writeIndex, 30, 64)] > 0) {
								levels[writeIndex] = Short.MAX_VALUE;
							} else if (peakDiffs[wrapIndex(writeIndex, 30, 64)] < 0) {
								levels[writeIndex] = Short.MIN_VALUE;
							} else {
								levels[writeIndex] = (levels[prev1Index]);
							}
						}
					}
				}
			}
		}
		
		// readIndex is writeIndex − 10 and previousReadIndex is writeIndex − 11, both older than
		// any slot a level write can still change.
		if (levels[readIndex] > levels[previousReadIndex]) {
			currentEdge = EdgeType.RAISING;
		}
		else {
			if (levels[readIndex] < levels[previousReadIndex]) {
				currentEdge = EdgeType.FALLING;
			}
			else {
				currentEdge = EdgeType.NO_EDGE;
			}
		}
		
		//Check for edge
		if ((currentEdge == EdgeType.RAISING && previousEdge == EdgeType.FALLING) || (currentEdge == EdgeType.FALLING && previousEdge == EdgeType.RAISING)) {
			// The width runs from the previous counted edge, or from the first transition, to this
			// one.
			pulseWidth = (int) (sampleCount - edgeSampleTime);
			samplesSinceEdge = 0;

			// In IDLE, two consecutive widths each in the lower band whose sum lies in the middle
			// band start a preamble. Entering it flushes the peaks, restarts the width window, and
			// sets settleCount to 150 so the NORMAL filter stays on.
			if (decoder.getState() == State.IDLE) {
				if (inRangeMiddle(pulseWidth + previousPulseWidth) && inRangeLower(pulseWidth) && inRangeLower(previousPulseWidth)) {
					//This could be the start of the preamble
					decoder.setState(State.PREAMBLE);
					preambleCount = 0;
					resetLevels(true);
					resetWindow();
					settleCount = 150;
				}
				else {
					// Any other pair keeps IDLE and restores the ±300 thresholds.
					decoder.setState(State.IDLE);
					resetLevels(false);
				}
			}
			else {
				if (decoder.getState() == State.PREAMBLE) {
					// PREAMBLE ends on a full-bit width after a short one (pair sum in the upper
					// band). It also needs at least 48 preamble pairs with an average of the last
					// 48 widths in the short band, or the resync path with resyncFlag 2 and
					// countdown above 0. Thresholds are then recomputed from the preamble peaks.
					if (inRangeUpper(pulseWidth + previousPulseWidth) && inRangeMiddle(pulseWidth) && inRangeLower(previousPulseWidth) && ((preambleCount >= 48 && inRangeShort(windowAverage)) || (resyncFlag == 2 && countdown > 0))) {
						previousBit = 1;
						decoder.setState(State.DATA);

						updateThresholds();
						clearPulses();
						
						// resyncFlag 1 becomes 2; countdown drops by one per DATA entry, and once
						// it is 0 the resync state is cleared.
						if (resyncFlag == 1) {
							resyncFlag = 2;
						}
						
						if (countdown > 0) {
							countdown--;
						}
						else {
							resyncFlag = 0;
						}
					}
					else {
						// Each further pair summing to about one bit counts toward the 48 and
						// feeds a peak and the width window. Thresholds are recomputed whenever
						// the high-peak index reaches 21, which first happens after 21 high peaks
						// are stored.
						if (inRangeMiddle(pulseWidth + previousPulseWidth)) {
							preambleCount++;
							updatePeak(currentEdge);
							
							if (highPeakIndex == 21) {
								updateThresholds();
							}
							
							updateWindow(pulseWidth);
						}
						else {
							// A pair outside the one-bit band abandons the preamble.
							decoder.setState(State.IDLE);
							resetLevels(false);
						}
					}
				} else {
					if (decoder.getState() == State.DATA) {
						pulseIntervals[pulseWriteIndex] = pulseWidth;
						pulseIdx0 = pulseCount;
						pulseIdx1 = nextIndex(pulseIdx0, 20);
						pulseIdx2 = nextIndex(pulseIdx1, 20);
						pulseIdx3 = nextIndex(pulseIdx2, 20);
						// Counts stored widths ahead of pulseCount, modulo 20: pulseCount 18 and
						// pulseWriteIndex 3 give 3 + 20 − 18 = 5. Decoding waits for 5, so the
						// four widths idx0–idx3 are all written.
						if (pulseWriteIndex < pulseCount) {
							pulseSpan = pulseWriteIndex + 20 - pulseCount;
						} else {
							pulseSpan = pulseWriteIndex - pulseCount;
						}
						if (pulseSpan >= 5) {
							// Widths are matched from pulseCount, longest pattern first;
							// recordBit(0) consumes two widths and recordBit(1) one, so each
							// branch consumes exactly the widths it tested. With 10 samples per
							// bit the short factors accept 2–8 and the long ones 7–13, so widths
							// 5, 5, 10 give 0 then 1 if their sum 20 also passes inRangeLong.
							if (inRangeLong(pulseIntervals[pulseIdx0] + pulseIntervals[pulseIdx1] + pulseIntervals[pulseIdx2] + pulseIntervals[pulseIdx3])) {
								recordBit(0);
								recordBit(0);
							} else if (inRangeLong(pulseIntervals[pulseIdx0] + pulseIntervals[pulseIdx1] + pulseIntervals[pulseIdx2]) && inRangeScaled(pulseIntervals[pulseIdx0], 0.2, 0.8) && inRangeScaled(pulseIntervals[pulseIdx1], 0.2, 0.8) && inRangeScaled(pulseIntervals[pulseIdx2], 0.7, 1.3)) {
								recordBit(0);
								recordBit(1);
							} else if (inRangeLong(pulseIntervals[pulseIdx0] + pulseIntervals[pulseIdx1] + pulseIntervals[pulseIdx2]) && inRangeScaled(pulseIntervals[pulseIdx0], 0.7, 1.3) && inRangeScaled(pulseIntervals[pulseIdx1], 0.2, 0.8) && inRangeScaled(pulseIntervals[pulseIdx2], 0.2, 0.8)) {
								recordBit(1);
								recordBit(0);
							} else if (inRangeLong(pulseIntervals[pulseIdx0] + pulseIntervals[pulseIdx1]) && inRangeScaled(pulseIntervals[pulseIdx0], 0.7, 1.3) && inRangeScaled(pulseIntervals[pulseIdx1], 0.7, 1.3)) {
								recordBit(1);
								recordBit(1);
							} else if (inRangeMiddle(pulseIntervals[pulseIdx0] + pulseIntervals[pulseIdx1])) {
								recordBit(0);
							} else if (inRangeMiddle(pulseIntervals[pulseIdx0])) {
								recordBit(1);
							} else if (inRangeScaled(pulseIntervals[pulseIdx0], 0.75, 2.0)) {
								recordBit(1);
							} else if (inRangeMiddle(pulseIntervals[pulseIdx1] + pulseIntervals[pulseIdx2])) {
								recordBit(1);
								recordBit(0);
							} else if (inRangeScaled(pulseIntervals[pulseIdx1], 0.75, 2.0)) {
								recordBit(1);
								recordBit(1);
							} else {
								decoder.setState(State.IDLE);
								resetLevels(false);
							}
						}
						// The write slot advances on every DATA edge, even while too few widths
						// are buffered to decode.
						pulseWriteIndex = nextIndex(pulseWriteIndex, 20);
						updatePeak(currentEdge);
						if (highPeakIndex == 21) {
							updateThresholds();
						}
					}
				}
			}

			// Every counted edge becomes the reference for the next width and direction test.
			edgeSampleTime = sampleCount;
			previousEdge = currentEdge;
			previousPulseWidth = pulseWidth;
		}
		else {
			// A counted edge always stores RAISING or FALLING, so this branch only handles the
			// first transition after reset: it records its time and direction without measuring a
			// width.
			if (currentEdge != EdgeType.NO_EDGE && previousEdge == EdgeType.NO_EDGE) {
				edgeSampleTime = sampleCount;
				previousEdge = currentEdge;
				previousPulseWidth = 99999;
				decoder.setState(State.IDLE);
				resetLevels(false);
			}
		}
		
		samplesSinceEdge++;

		// Too long without an edge ends any preamble or data and restores the starting thresholds.
		if (samplesSinceEdge > decoder.getSixBitSamples()) {
			samplesSinceEdge = 0;
			decoder.setState(State.IDLE);
			resetLevels(false);
		}
		
		// Shift from oldest to newest so each prevN index takes the old value of prevN−1 before it
		// is overwritten.
		prev11Index = prev10Index;
		prev10Index = prev9Index;
		prev9Index = prev8Index;
		prev8Index = prev7Index;
		prev7Index = prev6Index;
		prev6Index = prev5Index;
		prev5Index = prev4Index;
		prev4Index = prev3Index;
		prev3Index = prev2Index;
		prev2Index = prev1Index;
		prev1Index = writeIndex;

		if (writeIndex < 63) {
			writeIndex++;
		}
		else {
			writeIndex = 0;
		}
		
		// readIndex advances in step with writeIndex, keeping the ten-slot lag set in reset.
		previousReadIndex = readIndex;
		readIndex++;
		if (readIndex >= 64) {
			readIndex = 0;
		}

		sampleCount++;
		
		return decoder.isFrameComplete();
	}
	
	/**
	 * Returns whatever the decoder has assembled from the bits passed to writeBit.
	 */
	byte[] getData() 
	{
		return decoder.getDecodedData();
	}
	
	//Helper functions

	private int nextIndex(int index, int maxLength) 
	{
		// Advances one slot in a ring of maxLength and wraps to 0: nextIndex(19, 20) is 0.
		index++;
		if (index >= maxLength) {
			index = 0;
		}
		return index;
	}

	private int wrapIndex(int index, int offset, int maxLength) 
	{
		// Corrects only once for a negative result, so offset must not exceed maxLength:
		// wrapIndex(3, 10, 64) gives 57.
		index -= offset;
		if (index < 0) {
			index += maxLength;
		}
		return index;
	}
	
	private boolean inRangeScaled(double dist, double lowFactor, double highFactor) 
	{
		// Inclusive check against getSamplesPerBit() scaled by the two factors: with 10 samples
		// per bit, factors 0.7 and 1.3 accept 7 through 13.
		if (dist >= decoder.getSamplesPerBit() * lowFactor && dist <= decoder.getSamplesPerBit() * highFactor) {
			return true;
		}
		return false;
	}

	private boolean inRangeUpper(double dist) 
	{
		// The upper, middle and lower bands share their end points, so a width exactly on a shared
		// bound passes both neighbouring checks.
		return (dist >= decoder.getOneAndQuarterBitSamples() && dist <= decoder.getOneAndThreeQuarterBitSamples());
	}

	private boolean inRangeMiddle(double dist) 
	{
		return (dist >= decoder.getThreeQuarterBitSamples() && dist <= decoder.getOneAndQuarterBitSamples());
	}

	private boolean inRangeLower(double dist) 
	{
		return (dist >= decoder.getQuarterBitSamples() && dist <= decoder.getThreeQuarterBitSamples());
	}
	
	private boolean inRangeShort(double dist) 
	{
		// Used only on the preamble width average to require roughly half-bit pulses.
		return (dist >= decoder.getFourTenthsBitSamples() && dist <= decoder.getSixTenthsBitSamples());
	}

	private boolean inRangeLong(double dist) 
	{
		// Applied to sums of two to four widths that together should span about two bits.
		return (dist >= decoder.getOneAndThreeQuarterBitSamples() && dist <= decoder.getTwoAndQuarterBitSamples());
	}
	
	private byte invertBit(byte bit) 
	{
		// Swaps 0 and 1; any other value, such as the 2 set by reset, yields 2.
		if (bit == 0) {
			return 1;
		}

		if (bit == 1) {
			return 0;
		}

		return 2;
	}
	
	private void resetCounters() 
	{
		// Clears the resync path so PREAMBLE again needs the 48-pair check.
		resyncFlag = 0;
		countdown = 0;
	}

	private void recordBit(int theBit)
	{
		// Symbol 0 repeats previousBit and consumes two widths; symbol 1 writes the inverse, makes
		// it the new previousBit, and consumes one width; other values are ignored. With
		// previousBit 1 at DATA entry, symbols 0, 1, 1 write 1, 0, 1.
		if (theBit == 0)
		{
			lastBit = previousBit;
			decoder.writeBit(lastBit);

			pulseCount = nextIndex(pulseCount, 20);
			pulseCount = nextIndex(pulseCount, 20);
		}
		else
		{
			if (theBit == 1)
			{
				lastBit = invertBit(previousBit);
				decoder.writeBit(lastBit);
				previousBit = lastBit;
				pulseCount = nextIndex(pulseCount, 20);
			}
		}
	}

	protected static final byte[] SIGNATURE_BYTES = {(byte) 0x82, (byte) 0x9D, (byte) 0x8C, (byte) 0x5A};
}
