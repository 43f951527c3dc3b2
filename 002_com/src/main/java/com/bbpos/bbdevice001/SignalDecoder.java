/*
 * Turns a stream of 16-bit audio samples into bits for a PulseDecoder, one sample per
 * processSample call. Each call stores the sample in 64-slot ring buffers and filters or
 * peak-picks it according to the DecodeMode and the flags bits. The result is squared into a
 * two-level signal (32767 / -32768), and the gaps between alternating edges are timed. Those
 * intervals drive the IDLE, PREAMBLE and DATA states kept in the PulseDecoder: a preamble must be
 * measured first, and only then are data intervals grouped into bits and passed to processBit.
 * getDecodedBytes and isComplete read results back from the same PulseDecoder.
 */
package com.bbpos.bbdevice001;

/**
 * Each instance carries the running state of one sample stream across calls, so samples must be
 * fed in order through processSample.
 */
final class SignalDecoder {

	/**
	 * Picks the front end in processSample; every mode fills digitalSamples, and the edge timing
	 * and bit decoding after it are shared by all modes.
	 */
	static enum DecodeMode {
	    NORMAL, MOTOROLA,
		NexusOneWithOldSwiper,
		DiffNew2K, DiffNew4K,
	}

	/**
	 * Handed to the PulseDecoder; when it reports LENGTH, recordPeak does nothing and
	 * updateThresholds keeps the fixed ±300 levels.
	 */
	static enum StopReason {
		SILENCE, LENGTH
	}

	/**
	 * Result of comparing digitalSamples at bufferIndex with the slot before it.
	 */
	static enum EdgeType {
		NO_EDGE, RAISING, FALLING
	}

	/**
	 * Holds the decode state, the interval limits read by the is*Interval helpers, and the frame
	 * that emitted bits are pushed into.
	 */
	private PulseDecoder bitTiming;

	private int sampleIndex = 0; // cycles through 0..63

	/**
	 * Starts ten slots behind sampleIndex and advances in step with it, so edges are read ten
	 * samples late, after the MOTOROLA and Nexus paths have written their delayed slots (as far
	 * back as prevIndex5).
	 */
	private int bufferIndex;
	/**
	 * Count of processed samples; edge and peak times are measured against it.
	 */
	private long sampleCount;
	/**
	 * Reset at each alternating edge; once it passes sixBitPeriod the state drops to IDLE.
	 */
	private int samplesSinceEdge;
	private EdgeType currentEdge;
	private int edgeInterval;
	private long lastEdgeTime;
	private EdgeType previousEdge;
	private int previousInterval;
	/**
	 * Short interval pairs seen in PREAMBLE; at least 48 are required before DATA can start.
	 */
	private int preambleCount;
	/**
	 * Starts at 2; emitBit toggles only 0 and 1, so a 2 is passed on unchanged until the PREAMBLE
	 * to DATA step sets previousBit to 1.
	 */
	private byte currentBit;
	private byte previousBit;
	/**
	 * Digitizer levels, reset to ±300 by resetPeaks and recomputed from the peak rings by
	 * updateThresholds.
	 */
	private int upperThreshold;
	private int lowerThreshold;
	/**
	 * Write positions in the 24-slot peak rings; thresholds are recomputed whenever fallingIndex
	 * reads 21.
	 */
	private int fallingIndex;
	private int raisingIndex;
	/**
	 * Highest filtered value over one bit period before each falling edge; raisingPeaks holds the
	 * lowest value before each rising edge.
	 */
	private double[] fallingPeaks;
	private double[] raisingPeaks;
	private DecodeMode mode;

	private double[] samples; // raw input samples
	private double[] filtered; // samples after filter
	/**
	 * MOTOROLA only: calls left before another peak may be accepted.
	 */
	private int holdCounter;
	/**
	 * Last 48 preamble edge intervals, each out-of-range one stored as 9999; intervalSum tracks
	 * their total.
	 */
	private int[] intervalHistory;
	private int intervalIndex;
	private int intervalSum;
	private double averageInterval;
	/**
	 * sampleCount of the last accepted MOTOROLA peak; a new peak 15 to 17 samples after it is
	 * rejected.
	 */
	private long lastMotorolaEdge;

	private int prevBufferIndex;
	/**
	 * Slot of the sample N steps back; shifted along at the end of each call instead of being
	 * recomputed.
	 */
	private int prevIndex1, prevIndex2, prevIndex3, prevIndex4, prevIndex5, prevIndex6, prevIndex7, prevIndex8, prevIndex9, prevIndex10, prevIndex11;

	/**
	 * Set to 150 when a preamble starts; in NORMAL mode without flags 1 or 2 it keeps the filter
	 * running while the state is IDLE until it counts down to zero.
	 */
	private int settleCounter;
	private int[] digitalSamples; // digitalized samples
	private double[] nexusSamples; // used in NexusOneWithOldSwiper mode
	private int[] diffs; // used in the DiffNew modes
	private int[] absDiffs; // used in the DiffNew modes
	private int[] flags2; // used in the DiffNew modes - marks detected peaks
	private int[] products; // used in the DiffNew modes - marked differences
	private int[] peakValues; // used in the DiffNew modes - recorded peaks

	static {
		final byte[] preamble = {-126, -99, -116, 90};
	}

	/**
	 * Flag bits tested in this class: 1 passes raw samples, 2 always filters, 4 quarters the
	 * dynamic thresholds instead of halving them, 8 forces static thresholds, 0x10 turns off the
	 * one-sample edge repair, 0x20 selects the other NORMAL coefficient set.
	 */
	public SignalDecoder(StopReason reason, int sampleRate, int baud, DecodeMode decodeMode, ValueConverter[] prevSamples, int flags) {
		this.mode = decodeMode;
		this.bitTiming = new PulseDecoder(reason, sampleRate, 44100, null);
		this.sampleRate = sampleRate;

		this.fallingPeaks = new double[24];
		this.raisingPeaks = new double[24];
		this.intervalHistory = new int[48];
		this.segmentLengths = new int[20];
		this.bitTiming.reset();

		this.samples = new double[64];
		this.digitalSamples = new int[64];
		this.filtered = new double[64];
		this.nexusSamples = new double[64];
		this.diffs = new int[64];
		this.absDiffs = new int[64];
		this.flags2 = new int[64];
		this.products = new int[64];
		this.peakValues = new int[64];
		this.holdCounter = 7;
		this.lastMotorolaEdge = 0;
		// Thresholds start at ±300 and both peak rings at zero.
		resetPeaks(true);
		resetIntervalHistory();

		// variables for filter
		this.prevIndex1 = delayedIndex(sampleIndex, 1, 64);
		this.prevIndex2 = delayedIndex(sampleIndex, 2, 64);
		this.prevIndex3 = delayedIndex(sampleIndex, 3, 64);
		this.prevIndex4 = delayedIndex(sampleIndex, 4, 64);
		this.prevIndex5 = delayedIndex(sampleIndex, 5, 64);
		this.prevIndex6 = delayedIndex(sampleIndex, 6, 64); 
		this.prevIndex7 = delayedIndex(sampleIndex, 7, 64); 
		this.prevIndex8 = delayedIndex(sampleIndex, 8, 64); 
		this.prevIndex9 = delayedIndex(sampleIndex, 9, 64); 
		this.prevIndex10 = delayedIndex(sampleIndex, 10, 64); 
		this.prevIndex11 = delayedIndex(sampleIndex, 11, 64); 

		// bufferIndex starts at 54 and prevBufferIndex at 53.
		this.bufferIndex = delayedIndex(sampleIndex, 10, 64);
		this.prevBufferIndex = delayedIndex(bufferIndex, 1, 64);
		this.sampleCount = 0;
		this.samplesSinceEdge = 0;
		this.currentEdge = EdgeType.NO_EDGE;
		this.edgeInterval = 99999;
		this.lastEdgeTime = 0;
		this.previousEdge = EdgeType.NO_EDGE;
		this.previousInterval = 99999;
		this.preambleCount = 0;
		this.currentBit = 2;
		this.previousBit = 2;
		this.settleCounter = 0;

		// Blocks DiffNew peak marking until it counts down to zero.
		this.holdoff = 8;
		this.lastPeakValue = 0;
		this.lastPeakIndex = 0;
		this.lastPeakTime = 0;
		this.timeSinceLastPeak = 0;

		// segment indices for data decoding
		this.oldestSegment = this.segmentReadIndex;
		// segmentReadIndex is 0 here, so the four window positions start as 0, 1, 2 and 3.
		this.secondSegment = nextIndex(this.oldestSegment, 20);
		this.thirdSegment = nextIndex(this.secondSegment, 20);
		this.newestSegment = nextIndex(this.thirdSegment, 20);
		this.segmentsAvailable = 0;
		this.flags = flags;
	}

	private int[] segmentLengths;
	private int segmentWriteIndex;
	private int segmentReadIndex;
	private int oldestSegment, secondSegment, thirdSegment, newestSegment;
	private int segmentsAvailable;
	private int sampleRate;

	private int flags;
	private int holdoff;
	private int lastPeakValue; 
	private int lastPeakIndex; 
	private long lastPeakTime; 
	private long timeSinceLastPeak; 

	// private control method to reset all peak values
	private void resetPeaks(boolean reset) {
		upperThreshold = 300;
		lowerThreshold = -300;
		fallingIndex = 0;
		raisingIndex = 0;

		if (reset) {
			for (int i = 0; i < 24; ++i) {
				fallingPeaks[i] = 0;
				raisingPeaks[i] = 0;
			}
		}
	}
	
	/**
	 * Example: if every fallingPeaks entry is 2400, the sum is 57600, /24 gives 2400 and /2 gives
	 * an upper level of 1200, or 600 with flag 4. raisingPeaks hold minima, so lowerThreshold is
	 * usually negative; each peak is truncated by the int cast and every division truncates toward
	 * zero.
	 */
	private void updateThresholds() {
		if (mode == DecodeMode.NexusOneWithOldSwiper || bitTiming.getStopReason() == StopReason.LENGTH || (flags & 8) == 8) {
			// static threshold
			upperThreshold = 300;
			lowerThreshold = -300;
		} else {
			// dynamic threshold
			upperThreshold = 0;
			lowerThreshold = 0;
			for (int i = 0; i <= 23; ++i) {
				upperThreshold += (int) fallingPeaks[i];
				lowerThreshold += (int) raisingPeaks[i];
			}

			if ((flags & 4) == 4) {
				upperThreshold /= 24;
				upperThreshold /= 4;
				lowerThreshold /= 24;
				lowerThreshold /= 4;
			} else {
				upperThreshold /= 24;
				upperThreshold /= 2;
				lowerThreshold /= 24;
				lowerThreshold /= 2;
			}
		}
	}

	private void resetIntervalHistory() {
		for (int i = 0; i <= 47; ++i)
			intervalHistory[i] = 0;
		intervalIndex = 0;
		intervalSum = 0;
		averageInterval = 0;
	}

	/**
	 * Scans back getBitPeriod samples from bufferIndex, wrapping from 0 to 63; a bit period above
	 * 64 makes the scan revisit slots, and a period below 1 stores the starting value (32767 or
	 * -32768).
	 */
	private void recordPeak() {
		if (mode == DecodeMode.NexusOneWithOldSwiper || bitTiming.getStopReason() == StopReason.LENGTH) {
			return;
		}

		if (currentEdge == EdgeType.RAISING) {
			int samplesNeeded = (int) bitTiming.getBitPeriod();
			double minimumValue = 32767.0;
			int i = bufferIndex;
			for (int counter = 0; counter < samplesNeeded; ++counter) {
				if (filtered[i] < minimumValue) {
					minimumValue = filtered[i];
				}
				if (--i < 0){
					i = 63;
				}
			}
			raisingPeaks[raisingIndex] = minimumValue;
			raisingIndex = nextIndex(raisingIndex, 24);
		} else if (currentEdge == EdgeType.FALLING) {
			int samplesNeeded = (int) bitTiming.getBitPeriod();
			double maximumValue = -32768.0;
			int i = bufferIndex;
			for (int counter = 0; counter < samplesNeeded; ++counter) {
				if (filtered[i] > maximumValue) {
					maximumValue = filtered[i];
				}
				if (--i < 0) {
					i = 63;
				}
			}
			fallingPeaks[fallingIndex] = maximumValue;
			fallingIndex = nextIndex(fallingIndex, 24);
		}
	}

	// Processes one sample and returns whether a decoded frame is ready.
    final boolean processSample(short sample) {
		// The new sample is stored before any filter reads it through sampleIndex.
		samples[sampleIndex] = sample;

		if (mode == DecodeMode.NORMAL) {
			// Flag 2 filters every sample whatever the decode state.
			if ((flags & 2) == 2) {
				if ((flags & 0x20) == 0x20) {
					// Recursive filter: nine taps on the input ring and eight feedback taps on
					// earlier outputs.
					filtered[sampleIndex] = 1.2254131636585000e-005 * samples[sampleIndex] + 9.8033053092680000e-005 * samples[prevIndex1] + 3.4311568582438000e-004 * samples[prevIndex2] + 6.8623137164876000e-004
							* samples[prevIndex3] + 8.5778921456095000e-004 * samples[prevIndex4] + 6.8623137164876000e-004 * samples[prevIndex5] + 3.4311568582438000e-004 * samples[prevIndex6] + 9.8033053092680000e-005
							* samples[prevIndex7] + 1.2254131636585000e-005 * samples[prevIndex8] - (-5.0826910672929286e+000 * filtered[prevIndex1] + 1.1671939441545106e+001 * filtered[prevIndex2]
							- 1.5716031988819847e+001 * filtered[prevIndex3] + 1.3515543856388458e+001 * filtered[prevIndex4] - 7.5793356828260813e+000 * filtered[prevIndex5] + 2.7005855794982584e+000 * filtered[prevIndex6]
							- 5.5798302292029603e-001 * filtered[prevIndex7] + 5.1109942126293997e-002 * filtered[prevIndex8]);

				} else {
					// Coefficients are picked by sample rate, with 6000 as the split.
					if (sampleRate < 6000) {
 						filtered[sampleIndex] = 0.001221302190550 * samples[sampleIndex] + 0.009770417524403 * samples[prevIndex1] + 0.034196461335411 * samples[prevIndex2] + 0.068392922670821 * samples[prevIndex3] + 0.085491153338527 * samples[prevIndex4] + 0.068392922670821
								* samples[prevIndex5] + 0.034196461335411 * samples[prevIndex6] + 0.009770417524403 * samples[prevIndex7] + 0.001221302190550 * samples[prevIndex8] - (-2.18280371723522 * filtered[prevIndex1] + 2.990304913083172
								* filtered[prevIndex2] - 2.530910169286827 * filtered[prevIndex3] + 1.500195796490402 * filtered[prevIndex4] - 0.60090342497911 * filtered[prevIndex5] + 0.160374894400523 * filtered[prevIndex6] - 0.02545031672786
								* filtered[prevIndex7] + 0.001845385035817 * filtered[prevIndex8]);
					}
					else {
						filtered[sampleIndex] = 0.015790482894183 * samples[sampleIndex] + 0.126323863153463 * samples[prevIndex1] + 0.442133521037121 * samples[prevIndex2] + 0.884267042074242 * samples[prevIndex3] + 1.105333802592802
								* samples[prevIndex4] + 0.884267042074242 * samples[prevIndex5] + 0.442133521037121 * samples[prevIndex6] + 0.126323863153463 * samples[prevIndex7] + 0.015790482894183 * samples[prevIndex8]
								- (0.703089537654633 * filtered[prevIndex1] + 1.260523059873258 * filtered[prevIndex2] + 0.553059169732008 * filtered[prevIndex3] + 0.392799319753115 * filtered[prevIndex4] + 0.098826343469480
										* filtered[prevIndex5] + 0.030423827492119 * filtered[prevIndex6] + 0.003366207326548 * filtered[prevIndex7] + 0.000276155609659 * filtered[prevIndex8]);
					}
				}

			} else if ((bitTiming.getState() == PulseDecoder.DecodeState.IDLE && settleCounter == 0) || (flags & 1) == 1) {
				// Raw samples go straight through, and later filtered samples then feed back from
				// these raw values.
				filtered[sampleIndex] = samples[sampleIndex];
			} else {
				if ((flags & 0x20) == 0x20) {
					filtered[sampleIndex] = 1.2254131636585000e-005 * samples[sampleIndex] + 9.8033053092680000e-005 * samples[prevIndex1] + 3.4311568582438000e-004 * samples[prevIndex2] + 6.8623137164876000e-004
							* samples[prevIndex3] + 8.5778921456095000e-004 * samples[prevIndex4] + 6.8623137164876000e-004 * samples[prevIndex5] + 3.4311568582438000e-004 * samples[prevIndex6] + 9.8033053092680000e-005
							* samples[prevIndex7] + 1.2254131636585000e-005 * samples[prevIndex8] - (-5.0826910672929286e+000 * filtered[prevIndex1] + 1.1671939441545106e+001 * filtered[prevIndex2]
							- 1.5716031988819847e+001 * filtered[prevIndex3] + 1.3515543856388458e+001 * filtered[prevIndex4] - 7.5793356828260813e+000 * filtered[prevIndex5] + 2.7005855794982584e+000 * filtered[prevIndex6]
							- 5.5798302292029603e-001 * filtered[prevIndex7] + 5.1109942126293997e-002 * filtered[prevIndex8]);
				} else {
					if (sampleRate < 6000) {
						filtered[sampleIndex] = 0.001221302190550 * samples[sampleIndex] + 0.009770417524403 * samples[prevIndex1] + 0.034196461335411 * samples[prevIndex2] + 0.068392922670821 * samples[prevIndex3] + 0.085491153338527 * samples[prevIndex4] + 0.068392922670821
								* samples[prevIndex5] + 0.034196461335411 * samples[prevIndex6] + 0.009770417524403 * samples[prevIndex7] + 0.001221302190550 * samples[prevIndex8] - (-2.18280371723522 * filtered[prevIndex1] + 2.990304913083172
								* filtered[prevIndex2] - 2.530910169286827 * filtered[prevIndex3] + 1.500195796490402 * filtered[prevIndex4] - 0.60090342497911 * filtered[prevIndex5] + 0.160374894400523 * filtered[prevIndex6] - 0.02545031672786
								* filtered[prevIndex7] + 0.001845385035817 * filtered[prevIndex8]);
					}
					else {
						filtered[sampleIndex] = 0.015790482894183 * samples[sampleIndex] + 0.126323863153463 * samples[prevIndex1] + 0.442133521037121 * samples[prevIndex2] + 0.884267042074242 * samples[prevIndex3] + 1.105333802592802
								* samples[prevIndex4] + 0.884267042074242 * samples[prevIndex5] + 0.442133521037121 * samples[prevIndex6] + 0.126323863153463 * samples[prevIndex7] + 0.015790482894183 * samples[prevIndex8]
								- (0.703089537654633 * filtered[prevIndex1] + 1.260523059873258 * filtered[prevIndex2] + 0.553059169732008 * filtered[prevIndex3] + 0.392799319753115 * filtered[prevIndex4] + 0.098826343469480
										* filtered[prevIndex5] + 0.030423827492119 * filtered[prevIndex6] + 0.003366207326548 * filtered[prevIndex7] + 0.000276155609659 * filtered[prevIndex8]);
					}
				}

				// Counts down only on filtered samples, so a burst of 150 keeps filtering for 150
				// samples in IDLE.
				if (settleCounter > 0) {
					--settleCounter;
				}
			}
		    
			// Digitizing the sample.
			if (filtered[sampleIndex] >= upperThreshold) { 				// if raising edge
				digitalSamples[sampleIndex] = 32767; 						// 0x7fff
			} else if (filtered[sampleIndex] <= lowerThreshold) {  			// if falling edge
				digitalSamples[sampleIndex] = -32768; 						// 0x8000
			} else {														// if no edge
				// Between the thresholds the last level is held, so a value of 0 after a high
				// sample stays at 32767.
				digitalSamples[sampleIndex] = digitalSamples[prevIndex1];
			}
	
			// Repair wobbly edges.
			if (sampleRate < 6000 && (flags & 0x10) != 0x10) {
				// One-sample spike: low, high, low becomes low, low, low (and the reverse), only
				// below 6000 and with flag 0x10 clear.
				if (digitalSamples[prevIndex2] <= -32768 && digitalSamples[prevIndex1] >= 32767 && digitalSamples[sampleIndex] <= -32768) {
					digitalSamples[prevIndex1] = -32768;
				} else if (digitalSamples[prevIndex2] >= 32767 && digitalSamples[prevIndex1] <= -32768 && digitalSamples[sampleIndex] >= 32767) {
					digitalSamples[prevIndex1] = 32767;
				}
			}
	
			// Two-sample spike: low, high, high, low becomes all low; this check ignores flag
			// 0x10.
			if (sampleRate < 5000) { 
				if (digitalSamples[prevIndex3] <= -32768 && digitalSamples[prevIndex2] >= 32767 && digitalSamples[prevIndex1] >= 32767 && digitalSamples[sampleIndex] <= -32768) {
					digitalSamples[prevIndex1] = -32768;
					digitalSamples[prevIndex2] = -32768;
				} else if (digitalSamples[prevIndex3] >= 32767 && digitalSamples[prevIndex2] <= -32768 && digitalSamples[prevIndex1] <= -32768 && digitalSamples[sampleIndex] >= 32767) {
					digitalSamples[prevIndex1] = 32767;
					digitalSamples[prevIndex2] = 32767;
				}
			}

		} else if (mode == DecodeMode.MOTOROLA) {
			// MOTOROLA uses raw samples and decides for the sample five back, so five samples on
			// each side of it are known.
			filtered[sampleIndex] = samples[sampleIndex];
			// A candidate must be at least 7000 and no smaller than any of the ten samples around
			// it.
			if (holdCounter == 0) {
				// Peak must be a local maximum of at least 7000.
				if (filtered[prevIndex5] >= filtered[prevIndex10] && filtered[prevIndex5] >= filtered[prevIndex9] && filtered[prevIndex5] >= filtered[prevIndex8] && filtered[prevIndex5] >= filtered[prevIndex7] && filtered[prevIndex5] >= filtered[prevIndex6]
						&& filtered[prevIndex5] >= filtered[sampleIndex] && filtered[prevIndex5] >= filtered[prevIndex1] && filtered[prevIndex5] >= filtered[prevIndex2] && filtered[prevIndex5] >= filtered[prevIndex3]
						&& filtered[prevIndex5] >= filtered[prevIndex4] && filtered[prevIndex5] >= 7000
						&& (filtered[prevIndex5] > 0 || filtered[delayedIndex(sampleIndex, 4, 64)] > 0)
						&& ((sampleCount - lastMotorolaEdge) <= 14 || (sampleCount - lastMotorolaEdge) >= 18)) {
					// Each accepted peak flips the level relative to the slot before it: 0 or high
					// becomes low, low becomes high.
					if (digitalSamples[delayedIndex(sampleIndex, 6, 64)] >= 0) {
						digitalSamples[prevIndex5] = -32768;
					} else {
						digitalSamples[prevIndex5] = 32767;
					}
					// With 7 set here, the next seven calls take the else branch and copy the
					// level forward.
					holdCounter = 7;
					lastMotorolaEdge = sampleCount;
				} else {
					// No peak: the level five back copies the level six back.
					digitalSamples[prevIndex5] = digitalSamples[delayedIndex(sampleIndex, 6, 64)];
				}
			} else {
				digitalSamples[prevIndex5] = digitalSamples[delayedIndex(sampleIndex, 6, 64)];
				if (holdCounter > 0)
					--holdCounter;
			}
		}  else if (mode == DecodeMode.NexusOneWithOldSwiper) {
			// Nexus input is repaired in place, and the repair checks match only full-scale values
			// (-32768 or 32767).
			nexusSamples[sampleIndex] = (double)samples[sampleIndex];

			// Repair wobbly edges.
			if (nexusSamples[prevIndex2] <= -32768.0 && nexusSamples[prevIndex1] >= 32767.0 && nexusSamples[sampleIndex] <= -32768.0) {
				nexusSamples[prevIndex1] = -32768.0;
			} else if (nexusSamples[prevIndex2] >= 32767.0 && nexusSamples[prevIndex1] <= -32768.0 && nexusSamples[sampleIndex] >= 32767.0) {
				nexusSamples[prevIndex1] = 32767.0;
			}

			// Repair wobbly edges.
			if (nexusSamples[prevIndex3] <= -32768.0 && nexusSamples[prevIndex2] >= 32767.0 && nexusSamples[prevIndex1] >= 32767.0 && nexusSamples[sampleIndex] <= -32768.0) {
				nexusSamples[prevIndex1] = -32768.0;
				nexusSamples[prevIndex2] = -32768.0;
			} else if (nexusSamples[prevIndex3] >= 32767.0 && nexusSamples[prevIndex2] <= -32768.0 && nexusSamples[prevIndex1] <= -32768.0 && nexusSamples[sampleIndex] >= 32767.0) {
				nexusSamples[prevIndex1] = 32767.0;
				nexusSamples[prevIndex2] = 32767.0;
			}

			// Output is written three slots back, because the repairs above can still change
			// prevIndex1 and prevIndex2; the coefficients match the NORMAL set used below 6000.
			filtered[prevIndex3] = 0.001221302190550 * nexusSamples[prevIndex3] 
					+ 0.009770417524403 * nexusSamples[prevIndex4] 
					+ 0.034196461335411 * nexusSamples[prevIndex5] 
					+ 0.068392922670821 * nexusSamples[prevIndex6] 
					+ 0.085491153338527 * nexusSamples[prevIndex7] 
					+ 0.068392922670821	* nexusSamples[prevIndex8]
					+ 0.034196461335411 * nexusSamples[prevIndex9] 
					+ 0.009770417524403 * nexusSamples[prevIndex10] 
					+ 0.001221302190550 * nexusSamples[prevIndex11]
					- (-2.18280371723522 * filtered[prevIndex4] + 
					2.990304913083172 * filtered[prevIndex5] 
					- 2.530910169286827 * filtered[prevIndex6] 
					+ 1.500195796490402 * filtered[prevIndex7] 
					- 0.60090342497911 * filtered[prevIndex8] 
					+ 0.160374894400523 * filtered[prevIndex9]
					- 0.025450316727860 * filtered[prevIndex10] 
					+ 0.001845385035817 * filtered[prevIndex11]);

			// Digitizes the slot three back, holding the level from four back when between
			// thresholds.
			if (filtered[prevIndex3] >= upperThreshold) {
				digitalSamples[prevIndex3] = 32767;
			} else if (filtered[prevIndex3] <= lowerThreshold) {
				digitalSamples[prevIndex3] = -32768;
			} else {
				digitalSamples[prevIndex3] = digitalSamples[prevIndex4];
			}

			// Repair wobbly edges.
			if (digitalSamples[prevIndex5] <= -32768 && digitalSamples[prevIndex4] >= 32767 && digitalSamples[prevIndex3] <= -32768) {
				digitalSamples[prevIndex4] = -32768;
			} else if (digitalSamples[prevIndex5] >= 32767 && digitalSamples[prevIndex4] <= -32768 && digitalSamples[prevIndex3] >= 32767) {
				digitalSamples[prevIndex4] = 32767;
			}

			if (digitalSamples[prevIndex6] <= -32768 && digitalSamples[prevIndex5] >= 32767 && digitalSamples[prevIndex4] >= 32767 && digitalSamples[prevIndex3] <= -32768) {
				digitalSamples[prevIndex4] = -32768;
				digitalSamples[prevIndex5] = -32768;
			} else if (digitalSamples[prevIndex6] >= 32767 && digitalSamples[prevIndex5] <= -32768 && digitalSamples[prevIndex4] <= -32768 && digitalSamples[prevIndex3] >= 32767) {
				digitalSamples[prevIndex4] = 32767;
				digitalSamples[prevIndex5] = 32767;
			}
		} else if (mode == DecodeMode.DiffNew2K) {
			// Same nine-tap, eight-feedback structure as NORMAL, with coefficients for this mode.
			filtered[sampleIndex] = 5.6153572214e-05 * samples[sampleIndex] 
					+ 0.00044922857771 * samples[prevIndex1] 
					+ 0.001572300021984 * samples[prevIndex2] 
					+ 0.003144600043967 * samples[prevIndex3] 
					+ 0.003930750054959 * samples[prevIndex4]
					+ 0.003144600043967 * samples[prevIndex5] 
					+ 0.001572300021984 * samples[prevIndex6] 
					+ 0.00044922857771 * samples[prevIndex7] 
					+ 5.6153572214e-05 * samples[prevIndex8]
					- (-4.355808286466951 * filtered[prevIndex1] + 8.818291617321238 * filtered[prevIndex2] - 10.652441899879769 * filtered[prevIndex3] + 8.326165573036315 * filtered[prevIndex4] - 4.286901445233071 * filtered[prevIndex5] + 1.414001912920507 * filtered[prevIndex6]
							- 0.272318832763285 * filtered[prevIndex7] + 0.023386675551722 * filtered[prevIndex8]);
			// Slope over two samples; DiffNew4K uses three.
			diffs[sampleIndex] = (int)(filtered[sampleIndex] - filtered[prevIndex2]);
			absDiffs[sampleIndex] = Math.abs(diffs[sampleIndex]);
			// The sample five back is marked when it is at least 100 and no smaller than the
			// slopes three to five away on each side (prevIndex8 to 10 and prevIndex2 to the
			// current one).
			flags2[prevIndex5] = 0;
			if (holdoff == 0 && absDiffs[prevIndex5] >= 100
					&& absDiffs[prevIndex5] - absDiffs[prevIndex8] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex9] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex10] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex2] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex1] >= 0
					&& absDiffs[prevIndex5] - absDiffs[sampleIndex] >= 0) {
				flags2[prevIndex5] = 1;
				// Set to 8 and decremented on this same call, so the next seven calls cannot mark
				// a peak.
				holdoff = 8;
			}
			if (holdoff > 0) {
				--holdoff;
			}
			// Signed slope where a peak was marked, zero elsewhere.
			products[prevIndex5] = flags2[prevIndex5] * diffs[prevIndex5];
			// Clears the slot before it wraps round to delay five, so an unmarked slot reads zero
			// when it reaches delay thirty.
			peakValues[delayedIndex(sampleIndex, 31, 64)] = 0;
			timeSinceLastPeak = sampleCount - lastPeakTime;
			if (products[prevIndex5] > 0) {
				peakValues[prevIndex5] = products[prevIndex5];
				// Two peaks of the same sign within 30 samples: the earlier one is erased, so only
				// the later is emitted.
				if (lastPeakValue > 0 && timeSinceLastPeak <= 30) {
					peakValues[lastPeakIndex] = 0;
				}
				lastPeakValue = peakValues[prevIndex5];
				lastPeakIndex = prevIndex5;
				lastPeakTime = sampleCount;
			} else if (products[prevIndex5] < 0) {
				peakValues[prevIndex5] = products[prevIndex5];
				if (lastPeakValue < 0 && timeSinceLastPeak <= 30) {
					peakValues[lastPeakIndex] = 0;
				}
				lastPeakValue = peakValues[prevIndex5];
				lastPeakIndex = prevIndex5;
				lastPeakTime = sampleCount;
			}
			// After 30 samples without a peak, the next one is not compared with the old one.
			if (timeSinceLastPeak > 30) {
				lastPeakValue = 0;
			}
			// Levels follow the peak values thirty samples late: positive sets high, negative sets
			// low, zero holds.
			if (peakValues[delayedIndex(sampleIndex, 30, 64)] > 0) {
				digitalSamples[sampleIndex] = 32767;
			} else if (peakValues[delayedIndex(sampleIndex, 30, 64)] < 0) {
				digitalSamples[sampleIndex] = -32768;
			} else {
				digitalSamples[sampleIndex] = digitalSamples[prevIndex1];
			}
		} else if (mode == DecodeMode.DiffNew4K) {
			filtered[sampleIndex] = 0.000189134728832 * samples[sampleIndex] 
					+ 0.00151307783066 * samples[prevIndex1] 
					+ 0.005295772407309 * samples[prevIndex2] 
					+ 0.010591544814617 * samples[prevIndex3] 
					+ 0.013239431018271 * samples[prevIndex4]
					+ 0.010591544814617 * samples[prevIndex5] 
					+ 0.005295772407309 * samples[prevIndex6] 
					+ 0.00151307783066 * samples[prevIndex7] 
					+ 0.000189134728832 * samples[prevIndex8]
					- (-3.630227895916819 * filtered[prevIndex1] + 6.428098786417692 * filtered[prevIndex2] - 6.942983628806667 * filtered[prevIndex3] + 4.932067023910494 * filtered[prevIndex4] - 2.335152309910459 * filtered[prevIndex5] + 0.715004275771348 * filtered[prevIndex6]
							- 0.128800362342363 * filtered[prevIndex7] + 0.01041260145788 * filtered[prevIndex8]);
			// Slope over three samples; the peak test below checks neighbours two and three away
			// on each side.
			diffs[sampleIndex] = (int)(filtered[sampleIndex] - filtered[prevIndex3]);
			absDiffs[sampleIndex] = Math.abs(diffs[sampleIndex]);
			flags2[prevIndex5] = 0;
			if (holdoff == 0 && absDiffs[prevIndex5] >= 100
					&& absDiffs[prevIndex5] - absDiffs[prevIndex7] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex8] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex3] >= 0
					&& absDiffs[prevIndex5] - absDiffs[prevIndex2] >= 0) { 
				flags2[prevIndex5] = 1;
				// Set to 4, so three calls are blocked after a mark.
				holdoff = 4;
			}
			if (holdoff > 0) {
				--holdoff;
			}
			products[prevIndex5] = flags2[prevIndex5] * diffs[prevIndex5];
			peakValues[delayedIndex(sampleIndex, 31, 64)] = 0;
			timeSinceLastPeak = sampleCount - lastPeakTime;
			if (products[prevIndex5] > 0) {
				peakValues[prevIndex5] = products[prevIndex5];
				if (lastPeakValue > 0 && timeSinceLastPeak <= 30) {
					peakValues[lastPeakIndex] = 0;
				}
				lastPeakValue = peakValues[prevIndex5];
				lastPeakIndex = prevIndex5;
				lastPeakTime = sampleCount;
			} else if (products[prevIndex5] < 0) {
				peakValues[prevIndex5] = products[prevIndex5];
				if (lastPeakValue < 0 && timeSinceLastPeak <= 30) {
					peakValues[lastPeakIndex] = 0;
				}
				lastPeakValue = peakValues[prevIndex5];
				lastPeakIndex = prevIndex5;
				lastPeakTime = sampleCount;
			}
			if (timeSinceLastPeak > 30) {
				lastPeakValue = 0;
			}
			if (peakValues[delayedIndex(sampleIndex, 30, 64)] > 0) {
				digitalSamples[sampleIndex] = 32767;
			} else if (peakValues[delayedIndex(sampleIndex, 30, 64)] < 0) {
				digitalSamples[sampleIndex] = -32768;
			} else {
				digitalSamples[sampleIndex] = digitalSamples[prevIndex1];
			}
		}

		// Determining whether the edge is falling or rising.
		if (digitalSamples[bufferIndex] > digitalSamples[prevBufferIndex])
			currentEdge = EdgeType.RAISING;
		else if (digitalSamples[bufferIndex] < digitalSamples[prevBufferIndex])
			currentEdge = EdgeType.FALLING;
		else
			currentEdge = EdgeType.NO_EDGE;

		// Only an edge opposite to the last recorded one is timed; previousEdge never goes back to
		// NO_EDGE once an edge is seen.
		if ((currentEdge == EdgeType.RAISING && previousEdge == EdgeType.FALLING) || (currentEdge == EdgeType.FALLING && previousEdge == EdgeType.RAISING)) {
			edgeInterval = (int) (sampleCount - lastEdgeTime);
			samplesSinceEdge = 0;

			// Processes the interval depending on the current decoding state.
			if (bitTiming.getState() == PulseDecoder.DecodeState.IDLE) {
				// Preamble detected

				if (isShortInterval(edgeInterval + previousInterval) && isLongInterval(edgeInterval) && isLongInterval(previousInterval)) {
					// A preamble needs two intervals that each pass isLongInterval and whose sum
					// passes isShortInterval.
					bitTiming.setState(PulseDecoder.DecodeState.PREAMBLE);
					preambleCount = 0;
					resetPeaks(true);
					resetIntervalHistory();
					// If the state later falls back to IDLE, NORMAL mode keeps filtering for 150
					// more filtered samples.
					settleCounter = 150; 
				} 
				else {
					// Thresholds go back to ±300 while the stored peaks are kept.
					resetPeaks(false);
				}
				
			} else if (bitTiming.getState() == PulseDecoder.DecodeState.PREAMBLE) {
				// The pair sum must lie between getFullBitMax and getTransitionMax inclusive.
				boolean inRange = (((edgeInterval + previousInterval) >= bitTiming.getFullBitMax()) && ((edgeInterval + previousInterval) <= bitTiming.getTransitionMax()));

				if (inRange && isShortInterval(edgeInterval) && isLongInterval(previousInterval) && preambleCount >= 48
						&& averageInterval >= bitTiming.getAverageMin() && averageInterval <= bitTiming.getAverageMax()) {
					// Saw PREAMBLE -> DATA transition
					previousBit = 1;
					bitTiming.setState(PulseDecoder.DecodeState.DATA);

					// Thresholds are refreshed once from the preamble peaks on entering DATA.
					updateThresholds();

					// The segment ring and both pointers start empty for each data run.
					for (int i = 0; i < 20; i++) {
						segmentLengths[i] = 0;
					}
					segmentWriteIndex = 0;
					segmentReadIndex = 0;
				} else if (isShortInterval(edgeInterval + previousInterval)) {
					// Analyze preamble
					++preambleCount;

					recordPeak();
					// fallingIndex reads 21 after 21 falling peaks since the last reset, and again
					// after each 24 more; it can stay at 21 across a following rising edge, which
					// triggers a second update.
					if (fallingIndex == 21) {
						updateThresholds();
					}

					// Update the histogram of preamble interval lengths;
					// intervals out of range are stored as invalid.
					int avgInterval = edgeInterval;
					// Example: a bit period of 20 gives 7 and 13; 13 is below 22, so the accepted
					// range becomes 7 to 22.
					double min = bitTiming.getBitPeriod() * 0.7 / 2.0;
					double max = bitTiming.getBitPeriod() * 1.3 / 2.0;

					int minInterval = (int) min;
					int maxInterval = (int) max;

					int bp = (int) bitTiming.getBitPeriod();

					if (minInterval > bp - 2)
						minInterval = bp - 2;
					if (maxInterval < bp + 2)
						maxInterval = bp + 2;

					if ((avgInterval >= minInterval) && (avgInterval <= maxInterval)) {

					} else {
						avgInterval = 9999; // invalid
					}

					// Running sum: the value leaving the ring is subtracted before the new one is
					// added.
					intervalSum = intervalSum - intervalHistory[intervalIndex];
					intervalSum = intervalSum + avgInterval;
					intervalHistory[intervalIndex] = avgInterval;
					// Divides by 48 even before the ring is full, so early averages are low (24
					// intervals of 10 average 5); the preambleCount check of 48 covers this.
					averageInterval = (double) intervalSum / 48; // 48 is the size of the interval history
					intervalIndex = nextIndex(intervalIndex, 48);
				} else {
					// Insufficient preamble duration
					bitTiming.setState(PulseDecoder.DecodeState.IDLE);

					// Intervals that fit no preamble test end the preamble.
					resetPeaks(false);
				}
			} else if (bitTiming.getState() == PulseDecoder.DecodeState.DATA) {

				// The write index is not advanced until after the match, so this interval sits at
				// segmentWriteIndex.
				segmentLengths[segmentWriteIndex] = edgeInterval;

				oldestSegment = segmentReadIndex;
				secondSegment = nextIndex(oldestSegment, 20);
				thirdSegment = nextIndex(secondSegment, 20);
				newestSegment = nextIndex(thirdSegment, 20);

				// Counts segments written before this one; at 5 or more, six slots hold data and
				// all four window positions are filled.
				if (segmentWriteIndex < segmentReadIndex) {
					segmentsAvailable = segmentWriteIndex + 20 - segmentReadIndex;
				} else {
					segmentsAvailable = segmentWriteIndex - segmentReadIndex;
				}

				if (segmentsAvailable >= 5) {

					// Patterns are tried from four segments down to one; each emitted 0 consumes
					// two segments and each 1 consumes one. Example: four segments that together
					// pass isEndInterval give 0, 0 and move the read pointer four slots.
					if (isEndInterval(segmentLengths[oldestSegment] + segmentLengths[secondSegment] + segmentLengths[thirdSegment] + segmentLengths[newestSegment])) {
						// 2 0's
						emitBit(0);
						emitBit(0);
					} else if (isEndInterval(segmentLengths[oldestSegment] + segmentLengths[secondSegment] + segmentLengths[thirdSegment])
							&& isLengthInRange(segmentLengths[oldestSegment], 0.2, 0.8) && isLengthInRange(segmentLengths[secondSegment], 0.2, 0.8) && isLengthInRange(segmentLengths[thirdSegment], 0.7, 1.3)) {
						// 0, 1
						emitBit(0);
						// Two short segments then a near-full bit (0.2 to 0.8, then 0.7 to 1.3 of
						// the bit period) are read as 0 then 1.
						emitBit(1);
					} else if (isEndInterval(segmentLengths[oldestSegment] + segmentLengths[secondSegment] + segmentLengths[thirdSegment])
							&& isLengthInRange(segmentLengths[oldestSegment], 0.7, 1.3) && isLengthInRange(segmentLengths[secondSegment], 0.2, 0.8) && isLengthInRange(segmentLengths[thirdSegment], 0.2, 0.8)) {
						// 1, 0
						emitBit(1);
						emitBit(0);
					} else if (isEndInterval(segmentLengths[oldestSegment] + segmentLengths[secondSegment]) && isLengthInRange(segmentLengths[oldestSegment], 0.7, 1.3)
							&& isLengthInRange(segmentLengths[secondSegment], 0.7, 1.3)) {
						// 2 1's
						emitBit(1);
						// Two segments each 0.7 to 1.3 of a bit period, together passing
						// isEndInterval, give 1, 1.
						emitBit(1);
					} else if (isShortInterval((segmentLengths[oldestSegment] + segmentLengths[secondSegment]))) {
						// 0
						// failsafe
						emitBit(0);
					} else if (isShortInterval(segmentLengths[oldestSegment])) {
						// 1
						emitBit(1);
					} else if (isLengthInRange(segmentLengths[oldestSegment], 0.75, 2.00)) {
						// 1
						emitBit(1);
					} else if (isShortInterval((segmentLengths[secondSegment] + segmentLengths[thirdSegment]))) {
						// 1, 0
						// failsafe
						emitBit(1);
						// Fallback patterns below decode from partial matches before giving up.
						emitBit(0);
					} else if (isLengthInRange(segmentLengths[secondSegment], 0.75, 2.00)) {
						// 1, 1
						// failsafe
						emitBit(1);
						emitBit(1);
					} else {
						// No pattern matched, so decoding returns to IDLE.
						bitTiming.setState(PulseDecoder.DecodeState.IDLE);

						resetPeaks(false);
					}
				}

				// Wraps at 20 with no check against the read pointer.
				segmentWriteIndex = nextIndex(segmentWriteIndex, 20);

				// Peaks and thresholds keep updating during DATA.
				recordPeak();
				if (fallingIndex == 21) {
					updateThresholds();
				}
 
			}
			// This edge becomes the reference for the next interval.
			lastEdgeTime = sampleCount;
			previousEdge = currentEdge;
			previousInterval = edgeInterval;
		} else if ((currentEdge != EdgeType.NO_EDGE) && (previousEdge == EdgeType.NO_EDGE)) {
			// First edge after silence: restart timing.
			lastEdgeTime = sampleCount;
			// Reached only for the first edge after construction, since previousEdge stays at
			// NO_EDGE until then.
			previousEdge = currentEdge;
			previousInterval = 99999;
			bitTiming.setState(PulseDecoder.DecodeState.IDLE);
			resetPeaks(false);
		}
		samplesSinceEdge++;

		// Resynchronize when no edge occurs for too long.
		if (samplesSinceEdge > bitTiming.sixBitPeriod) {
			// Any state drops to IDLE after more than sixBitPeriod samples with no timed edge.
			samplesSinceEdge = 0;
			bitTiming.setState(PulseDecoder.DecodeState.IDLE);

			resetPeaks(false);
		}

		// Shifted from oldest to newest so each slot moves one step back before being overwritten.
		prevIndex11 = prevIndex10;
		prevIndex10 = prevIndex9;
		prevIndex9 = prevIndex8;
		prevIndex8 = prevIndex7;
		prevIndex7 = prevIndex6;
		prevIndex6 = prevIndex5;
		prevIndex5 = prevIndex4;
		prevIndex4 = prevIndex3;
		prevIndex3 = prevIndex2;
		prevIndex2 = prevIndex1;
		prevIndex1 = sampleIndex;
		if (sampleIndex < 63) {
			++sampleIndex;
		}
		else {
			sampleIndex = 0;
		}

		// bufferIndex advances with sampleIndex, keeping the ten-slot lag.
		prevBufferIndex = bufferIndex;
		bufferIndex++;
		if (bufferIndex >= 64) {
			bufferIndex = 0;
		}
		sampleCount++;
		
		// Reports the PulseDecoder flag as set after this sample's bits.
		return bitTiming.frameReady;
	}

	final byte[] getDecodedBytes() {
		// Bytes come from the PulseDecoder frame.
		return bitTiming.copyFrame();
	}
	
    final boolean isComplete() {
      // Returns the PulseDecoder outputBit flag unchanged.
      return bitTiming.outputBit;
    }

	/**
	 * Both bounds are inclusive fractions of the bit period; with a period of 20, 0.7 to 1.3
	 * accepts 14 to 26.
	 */
	private boolean isLengthInRange(double length, double lower, double upper) {
		if (length >= bitTiming.getBitPeriod() * lower) {
			if (length <= bitTiming.getBitPeriod() * upper) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Accepts getHalfBitMax to getFullBitMax inclusive.
	 */
	private boolean isShortInterval(double length) {
		if (length >= bitTiming.getHalfBitMax()) {
			if (length <= bitTiming.getFullBitMax()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Accepts getHalfBitMin to getHalfBitMax inclusive; a length equal to getHalfBitMax passes
	 * both this and isShortInterval.
	 */
	private boolean isLongInterval(double length) {
		if (length >= bitTiming.getHalfBitMin()) {
			if (length <= bitTiming.getHalfBitMax()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Accepts getTransitionMax to getEndMax inclusive.
	 */
	private boolean isEndInterval(double length) {
		if (length >= bitTiming.getTransitionMax()) {
			if (length <= bitTiming.getEndMax()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Example starting from previousBit 1: emitBit(1) sends 0, emitBit(0) sends 0 again,
	 * emitBit(1) sends 1. While previousBit is 2, a 1 sends 2.
	 */
	private void emitBit(int bit) {
		final int segmentsAllocated = 20;
		if (bit == 0) {
			// zero
			// emit by repeating the bit
			currentBit = previousBit;
			bitTiming.processBit(currentBit);

			// A zero uses two segments, so the read pointer moves by two.
			segmentReadIndex = nextIndex(segmentReadIndex, segmentsAllocated);
			segmentReadIndex = nextIndex(segmentReadIndex, segmentsAllocated);

		} else if (bit == 1) {
			// 1
			// emit by toggling the bit
			if (previousBit == 0) {
				currentBit = 1;
				bitTiming.processBit(currentBit);
			} else if (previousBit == 1) {
				currentBit = 0;
				bitTiming.processBit(currentBit);
			} else {
				currentBit = 2;
				bitTiming.processBit((byte) 2);
			}
			previousBit = currentBit;

			// A one uses a single segment.
			segmentReadIndex = nextIndex(segmentReadIndex, segmentsAllocated);
		}
	}

    /**
     * Example: nextIndex(19, 20) is 0.
     */
    private static int nextIndex(int i, int n) {
      int next = i + 1;
      if (next >= n) {
        next = 0;
      }
      return next;
    }

	// Limits the delayed index, supposed to be between 0 and bufferSize-1 (inclusive), by bufferSize 
   	private static int delayedIndex(int currentIndex, int d, int bufferSize) {		
   		// The added bufferSize keeps the result non-negative: for index 0 and delay 3 with size
   		// 64, -3 % 64 is -3, plus 64 is 61.
   		return ((currentIndex-d)%bufferSize+bufferSize)%bufferSize;  
   	}

}
