/*
 * Turns a stream of 16-bit audio samples, fed one per decodeSample call, into frame bytes held by
 * a DecoderState. Each sample goes into 64-entry rings, where the KeyMode branch filters or
 * peak-picks it into a two-level signal in filtered. Edges are read 10 samples behind the write
 * index, and the sample counts between alternating edges become pulse widths. These widths drive
 * the DecoderState state machine: IDLE waits for two short pulses making one bit, PREAMBLE counts
 * pulse pairs and adapts thresholds, and DATA matches buffered widths to patterns and pushes bits
 * through emitBit. Samples must arrive in time order, because every delay tap and ring index
 * advances by one at the end of each call.
 */
package com.bbpos.cswiper;

import com.bbpos.cswiper.DecoderState.DecoderStatus;

/**
 * No method is synchronized, and every call changes the shared rings, indexes and the
 * DecoderState, so one instance follows exactly one sample stream.
 */
final class KeyScheme
{
	/**
	 * Selects the front-end branch of decodeSample: NORMAL filters and thresholds, MOTOROLA picks
	 * peaks from raw samples, NexusOneWithOldSwiper cleans spikes before filtering, and the two
	 * DiffNew modes mark peaks of a filtered difference.
	 */
	enum KeyMode {
		NORMAL,
		MOTOROLA,
		NexusOneWithOldSwiper,
		DiffNew2K,
		DiffNew4K
	}
	
	/**
	 * Decides how DecoderState closes a frame. SILENCE closes it when the state leaves DATA for
	 * IDLE. LENGTH closes it from the length table. In this class LENGTH also keeps thresholds
	 * fixed at ±300 and stops recordPeak from recording.
	 */
	enum StopReason {
		SILENCE,
		LENGTH
	}
	
	/**
	 * Direction of change in filtered between prevEdgeIndex and edgeIndex; NO_EDGE means the two
	 * entries are equal.
	 */
	enum EdgeType {
		NO_EDGE,
		RAISING,
		FALLING
	}
	
	/**
	 * Every sample ring has this length, and offsetIndex wraps with this constant whatever length
	 * it is passed. The deepest tap read is 31 samples back in the DiffNew modes, so the value
	 * must stay above 31.
	 */
	private static final int FIR_WINDOW_SIZE = 64;
	/**
	 * Number of preamble pulse widths averaged into peak_samplesFromPrevPeak_avg. The sum is
	 * always divided by this count, so the average only reaches range once enough entries are
	 * filled.
	 */
	private static final int NUM_PULSE_IN_PEAK_UNIT = 48;
	/**
	 * Number of recorded highs and lows averaged by calculatePeaks; the division by this count
	 * includes slots that are still zero.
	 */
	private static final int MAX_PEAK_UNIT = 24;
	/**
	 * Length of the ring of DATA pulse widths; decoding waits until 5 widths are pending, so the
	 * ring holds enough to look ahead four.
	 */
	private static final int PULSE_BUFFER_SIZE = 20;
	
	// 7080 Hz filter (test)
	private static final double [] NUMER_A = new double[] {1.2254131636585e-05, 9.803305309268e-05, 0.00034311568582438, 0.00068623137164876, 0.00085778921456095, 0.00068623137164876, 0.00034311568582438, 9.803305309268e-05, 1.2254131636585e-05};
	/**
	 * Each NUMER/DENOM pair holds the 9 feed-forward and 9 feedback coefficients of a recursive
	 * filter applied in decodeSample. Element 0 of every DENOM array is 1.0 and is never read;
	 * only DENOM[1..8] multiply past outputs.
	 */
	private static final double [] DENOM_A = new double[] {1.0, -5.082691067292929, 11.671939441545106, -15.716031988819847, 13.515543856388458, -7.579335682826081, 2.700585579498258, -0.557983022920296, 0.051109942126294};
	
	// used below 6000 bit/s and for the Nexus One swiper
	private static final double [] NUMER = new double[] {0.00122130219055, 0.009770417524403, 0.034196461335411, 0.068392922670821, 0.085491153338527, 0.068392922670821, 0.034196461335411, 0.009770417524403, 0.00122130219055};
	private static final double [] DENOM = new double[] {1.0, -2.18280371723522, 2.990304913083172, -2.530910169286827, 1.500195796490402, -0.60090342497911, 0.160374894400523, -0.02545031672786, 0.001845385035817};
	
	// used from 6000 bit/s up
	private static final double [] NUMER_IIR = new double[] {0.015790482894183, 0.126323863153463, 0.442133521037121, 0.884267042074242, 1.105333802592802, 0.884267042074242, 0.442133521037121, 0.126323863153463, 0.015790482894183};
	private static final double [] DENOM_IIR = new double[] {1.0, 0.703089537654633, 1.260523059873258, 0.553059169732008, 0.392799319753115, 0.09882634346948, 0.030423827492119, 0.003366207326548, 0.000276155609659};
	
	/**
	 * Read only in DiffNew2K mode.
	 */
	private static final double [] NUMER_DIFFNEW2K = new double[] {5.6153572214e-05, 0.00044922857771, 0.001572300021984, 0.003144600043967, 0.003930750054959, 0.003144600043967, 0.001572300021984, 0.00044922857771, 5.6153572214e-05};
	private static final double [] DENOM_DIFFNEW2K = new double[] {1.0, -4.355808286466951, 8.818291617321238, -10.652441899879769, 8.326165573036315, -4.286901445233071, 1.414001912920507, -0.272318832763285, 0.023386675551722};
	
	/**
	 * Read only in DiffNew4K mode.
	 */
	private static final double [] NUMER_DIFFNEW4K = new double[] {0.000189134728832, 0.00151307783066, 0.005295772407309, 0.010591544814617, 0.013239431018271, 0.010591544814617, 0.005295772407309, 0.00151307783066, 0.000189134728832};
	private static final double [] DENOM_DIFFNEW4K = new double[] {1.0, -3.630227895916819, 6.428098786417692, -6.942983628806667, 4.932067023910494, -2.335152309910459, 0.715004275771348, -0.128800362342363, 0.01041260145788};
	
	/* states */
	
	private long sampleCount;
	/**
	 * Samples since the last counted pulse; compared against six bit lengths to drop back to IDLE.
	 */
	private int silenceCount;
	private EdgeType edge;
	/**
	 * Samples between the last two alternating edges. The start value 99999 lies outside every
	 * range test, so no pattern can match before real pulses exist.
	 */
	private int pulseWidth;
	/**
	 * Measured in sampleCount units, not ring positions, so it does not wrap at 64.
	 */
	private long lastEdgeTime;
	private EdgeType prevEdge;
	private int prevPulseWidth;
	/**
	 * Pulse pairs in preamble range since PREAMBLE began; at least 48 are needed before DATA by
	 * the normal exit path.
	 */
	private int preambleCount;
	/**
	 * Levels handed to pushBit are 0 or 1. The value 2 means no level yet, and pushBit neither
	 * sets nor clears the bit for it while still advancing its mask.
	 */
	private byte outBit;
	private byte currentBit;
	
	/* audio processing */
	
	private DecoderState source;
	/**
	 * Write position in every 64-entry ring; wraps from 63 back to 0 after each sample.
	 */
	private int sampleIndex = 0;
	/**
	 * Read position for edge detection, trailing sampleIndex by 10.
	 */
	private int edgeIndex;
	private double [] rawSamples;
	/**
	 * Two-level signal, 32767 or -32768, that edges are read from; entries start at 0 until first
	 * written.
	 */
	private int [] filtered;
	/**
	 * Hysteresis thresholds applied to filterOutput in NORMAL and Nexus modes; they start at ±300
	 * and are recomputed by calculatePeaks.
	 */
	private int upperThreshold;
	private int lowerThreshold;
	private int falling_n;
	private int rising_n;
	/**
	 * Ring of bit-period maxima taken at falling edges; falling_n is its write position.
	 */
	private double [] falling_highs;
	/**
	 * Ring of bit-period minima taken at rising edges; rising_n is its write position.
	 */
	private double [] rising_lows;
	private KeyMode mode;
	/**
	 * Filter output per ring slot. The recursive filters read their own past outputs from here, so
	 * no entry may be overwritten by anything else.
	 */
	private double [] filterOutput;
	/**
	 * Samples left before the next MOTOROLA peak may be accepted.
	 */
	private int firPeaks_motorolaDecayCount;
	/**
	 * Ring of the last 48 preamble pulse widths, with an out-of-window width stored as 9999.
	 */
	private int [] peak_samplesFromPrevPeak;
	private int peak_samplesFromPrevPeak_i;
	private int peak_samplesFromPrevPeak_sum;
	private double peak_samplesFromPrevPeak_avg;
	/**
	 * sampleCount of the last accepted MOTOROLA peak, used to reject spacings of 15 to 17 samples.
	 */
	private long firPeaks_motorolaLastSampleCount;
	/**
	 * These eleven fields are ring indexes 1 to 11 behind sampleIndex, whatever their names. The
	 * end of decodeSample moves each one into the next older tap.
	 */
	private int lagOffset;
	private int lagOffset2;
	private int firOffsetA;
	private int firOffsetB;
	private int firOffsetC;
	private int peakAx;
	private int peakBx;
	private int peakCx;
	/**
	 * Samples left in which the NORMAL filter keeps running after state returns to IDLE; set to
	 * 150 when a preamble starts.
	 */
	private int delay;
	private double [] padded;
	private int lagOffset9;
	private int lagOffset10;
	private int lagOffset11;
	/**
	 * Read by the PREAMBLE exit test and the NORMAL pass-through gate; decremented and cleared
	 * when DATA starts.
	 */
	private int prePreambleCountDown;
	private int prePreambleState;
	/**
	 * Bit options tested in this class: 1 passes raw samples, 2 always filters, 4 quarters the
	 * thresholds, 8 keeps them fixed, 0x10 skips single-sample spike removal, and 0x20 uses the
	 * NUMER_A filter.
	 */
	private int flags;
	/**
	 * Ring position just before edgeIndex, compared with it to find an edge.
	 */
	private int prevEdgeIndex;
	/**
	 * Ring of DATA pulse widths: write is where the next width goes, and read is the oldest width
	 * not yet turned into bits.
	 */
	private int [] peakarr_pulsewidthbuf;
	private int peakarr_pulsewidthbufx_write;
	private int peakarr_pulsewidthbufx_read;
	/**
	 * Difference between the current filter output and an older one, per ring slot, in the DiffNew
	 * modes.
	 */
	private int [] diffPeaks_filteredPadded;
	/**
	 * Absolute value of the difference, used to find peaks.
	 */
	private int [] diffPeaks_dpPadded;
	/**
	 * 1 at a slot holding an accepted peak, else 0.
	 */
	private int [] diffPeaks_padded;
	/**
	 * Signed difference at accepted peaks and 0 elsewhere.
	 */
	private int [] diffPeaks_pp;
	/**
	 * Peak marks that survive the same-sign thinning; read 30 samples later to set the level.
	 */
	private int [] diffPeaks_marks;
	/**
	 * Samples left before another DiffNew peak may be accepted.
	 */
	private int peak_coolDownTimer;
	/**
	 * Signed value of the last kept mark; 0 once it is more than 30 samples old, so it cannot
	 * erase a later peak.
	 */
	private int lastPeakValue;
	/**
	 * Ring slot of that mark, so it can be zeroed if a closer same-sign peak follows.
	 */
	private int lastPeakX;
	private long lastPeakTime;
	private long tempPeakTimeDiff;
	/**
	 * The four pending pulse positions starting at the read pointer, refreshed on every DATA
	 * pulse.
	 */
	private int peakarr_pulsewidthbufx_read10;
	private int peakarr_pulsewidthbufx_read11;
	private int peakarr_pulsewidthbufx_read12;
	private int peakarr_pulsewidthbufx_read13;
	/**
	 * Count of widths written but not yet consumed; computed before the newest width is counted.
	 */
	private int numPulsesInBuffer;
	
	protected static final byte [] MAGIC_BYTES = new byte[] {(byte)0x82, (byte)0x9D, (byte)0x8C, (byte)0x5A};
	
	
	
	/**
	 * config and markers go straight to DecoderState. In LENGTH mode with null markers, pushBit
	 * never closes a frame by length.
	 */
	public KeyScheme(StopReason config, int bitRate, int sampleRate, KeyMode mode, Marker [] markers, int flags) {
		this.mode = mode;
		
		// decoding always runs at 44.1 kHz; sampleRate is not used
		source = new DecoderState(config, bitRate, 44100, markers);
		
		// Fixed for the life of the instance; every branch in decodeSample reads these bits on
		// each sample.
		this.flags = flags;
		
		// Replaced again below by resetPeaks(true) and resetPeakUnit, which allocate fresh arrays.
		falling_highs = new double[MAX_PEAK_UNIT];
		rising_lows = new double[MAX_PEAK_UNIT];
		peak_samplesFromPrevPeak = new int[NUM_PULSE_IN_PEAK_UNIT];
		peakarr_pulsewidthbuf = new int[PULSE_BUFFER_SIZE];
		
		// DecoderState already resets itself in its constructor; this call leaves it in the same
		// IDLE state with empty buffers.
		source.reset();
		
		sampleIndex = 0;
		
		// The edge index trails the write index by 10 samples. This gives the median and diff-peak
		// stages time to rewrite recent entries of filtered before edges are read from them.
		// Because edgeIndex starts at 0, it begins at 54.
		edgeIndex = offsetIndex(edgeIndex, 10, FIR_WINDOW_SIZE);
		sampleCount = 0;
		silenceCount = 0;
		
		edge = EdgeType.NO_EDGE;
		// The sentinel width makes the first sums too large for inPreambleRange and inShortRange.
		pulseWidth = 99999;
		lastEdgeTime = 0;
		
		
		prevEdge = EdgeType.NO_EDGE;
		prevPulseWidth = 99999;
		
		preambleCount = 0;

		// Both start at 2, so no bit value is set until DATA begins with currentBit 1.
		outBit = 2;
		currentBit = 2;
		
		// All rings are zero at start, so the filters begin from a silent history.
		rawSamples = new double[FIR_WINDOW_SIZE];
		filtered = new int[FIR_WINDOW_SIZE];
		filterOutput = new double[FIR_WINDOW_SIZE];
		
		padded = new double[FIR_WINDOW_SIZE];
		diffPeaks_filteredPadded = new int[FIR_WINDOW_SIZE];
		diffPeaks_dpPadded = new int[FIR_WINDOW_SIZE];
		diffPeaks_padded = new int[FIR_WINDOW_SIZE];
		diffPeaks_pp = new int[FIR_WINDOW_SIZE];
		diffPeaks_marks = new int[FIR_WINDOW_SIZE];
		
		// for motorola
		firPeaks_motorolaDecayCount = 7;
		// The decay counter starts at 7, so no MOTOROLA peak is accepted in the first 7 samples.
		firPeaks_motorolaLastSampleCount = 0;
		
		
		// for peak detect
		resetPeaks(true);
		// Average and sum start at 0, so the PREAMBLE exit test fails until widths have been
		// stored.
		resetPeakUnit();
		
		// Sets the delay-line taps to 1..11 samples behind the write index on the 64-sample ring.
		// The filters and peak tests use these taps, so the spacing between them must stay one
		// sample.
		lagOffset = offsetIndex(sampleIndex, 1, FIR_WINDOW_SIZE);
		lagOffset2 = offsetIndex(sampleIndex, 2, FIR_WINDOW_SIZE);
		firOffsetA = offsetIndex(sampleIndex, 3, FIR_WINDOW_SIZE);
		firOffsetB = offsetIndex(sampleIndex, 4, FIR_WINDOW_SIZE);
		firOffsetC = offsetIndex(sampleIndex, 5, FIR_WINDOW_SIZE);
		peakAx = offsetIndex(sampleIndex, 6, FIR_WINDOW_SIZE);
		peakBx = offsetIndex(sampleIndex, 7, FIR_WINDOW_SIZE);
		peakCx = offsetIndex(sampleIndex, 8, FIR_WINDOW_SIZE);
		lagOffset9 = offsetIndex(sampleIndex, 9, FIR_WINDOW_SIZE);
		lagOffset10 = offsetIndex(sampleIndex, 10, FIR_WINDOW_SIZE);
		lagOffset11 = offsetIndex(sampleIndex, 11, FIR_WINDOW_SIZE);
		// With edgeIndex at 54 this puts prevEdgeIndex at 53.
		prevEdgeIndex = offsetIndex(edgeIndex, 1, FIR_WINDOW_SIZE);
		
		// Zero delay and zero pre-preamble state let NORMAL mode start in pass-through while IDLE,
		// unless flag 2 is set.
		delay = 0;
		prePreambleState = 0;
		prePreambleCountDown = 0;
		
		// diff peaks
		peak_coolDownTimer = 8;
		// No previous peak yet; a zero value cannot erase any mark.
		lastPeakValue = 0;
		lastPeakX = 0;
		lastPeakTime = 0;
		tempPeakTimeDiff = 0;
		
		// The read pointer is 0 here, so the four look-ahead positions start as 0, 1, 2 and 3.
		peakarr_pulsewidthbufx_read10 = peakarr_pulsewidthbufx_read;
		peakarr_pulsewidthbufx_read11 = nextIndex(peakarr_pulsewidthbufx_read10, PULSE_BUFFER_SIZE);
		peakarr_pulsewidthbufx_read12 = nextIndex(peakarr_pulsewidthbufx_read11, PULSE_BUFFER_SIZE);
		peakarr_pulsewidthbufx_read13 = nextIndex(peakarr_pulsewidthbufx_read12, PULSE_BUFFER_SIZE);
		// Zero pending pulses; only DATA-state pulses change this count.
		numPulsesInBuffer = 0;
	}
	
	
	/**
	 * Both calls restore the ±300 thresholds and restart both write positions at slot 0. With
	 * false the recorded highs and lows stay and are overwritten oldest-first from slot 0. With
	 * true fresh zero arrays are used, so calculatePeaks averages in zeros until all 24 slots are
	 * refilled.
	 */
	private void resetPeaks(boolean newArrays) {
		upperThreshold = 300;
		lowerThreshold = -300;
		
		falling_n = 0;
		rising_n = 0;
		if (newArrays) {
			falling_highs = new double[MAX_PEAK_UNIT];
			rising_lows = new double[MAX_PEAK_UNIT];
		}
	}
	
	
	/**
	 * Called when DATA begins and on each pulse while falling_n is 21. Because zeros still count
	 * in the division, 21 recorded highs of 4000 give 84000 / 24 / 2 = 1750 rather than 2000.
	 */
	private void calculatePeaks() {
		// Adaptive thresholds are the mean of the 24 recorded highs and lows, halved, or quartered
		// when flag 4 is set. Example: highs averaging 4000 give an upper threshold of 2000. The
		// Nexus One mode, LENGTH stop mode and flag 8 keep the fixed ±300.
		if (mode != KeyMode.NexusOneWithOldSwiper && source.getMode() != StopReason.LENGTH && (flags & 8) != 8) {
			upperThreshold = 0;
			lowerThreshold = 0;
			for (int i = 0; i < MAX_PEAK_UNIT; i++) {
				// Each entry is truncated to int before it is added.
				upperThreshold += (int) falling_highs[i];
				lowerThreshold += (int) rising_lows[i];
			}
			if ((flags & 4) == 4) {
				// Integer division truncates toward zero: lows summing to -50000 give -50000 / 24
				// = -2083, then -2083 / 4 = -520.
				upperThreshold = upperThreshold / MAX_PEAK_UNIT / 4;
				lowerThreshold = lowerThreshold / MAX_PEAK_UNIT / 4;
				return;
			}
			upperThreshold = upperThreshold / MAX_PEAK_UNIT / 2;
			lowerThreshold = lowerThreshold / MAX_PEAK_UNIT / 2;
			return;
		}
		upperThreshold = 300;
		lowerThreshold = -300;
	}
	
	
	/**
	 * Allocates a fresh ring, so widths from an earlier preamble never count toward a new one.
	 */
	private void resetPeakUnit() {
		peak_samplesFromPrevPeak = new int [NUM_PULSE_IN_PEAK_UNIT];
		peak_samplesFromPrevPeak_i = 0;
		peak_samplesFromPrevPeak_sum = 0;
		peak_samplesFromPrevPeak_avg = 0;
	}
	
	
	// keeps the extreme filtered value of the last bit period for the threshold calculation
	private void recordPeak() {
		// Walks back one bit period from the edge, wrapping at 0 to 63. After a rising edge it
		// records the lowest filter output in that span; after a falling edge, the highest.
		if (mode != KeyMode.NexusOneWithOldSwiper && source.getMode() != StopReason.LENGTH) {
			// The edge read at edgeIndex lies 10 samples behind the write index, so the walk
			// covers samples already filtered. At 44.1 samples per bit it reads 44 entries ending
			// at edgeIndex.
			if (edge == EdgeType.RAISING) {
				int lastx = edgeIndex;
				// Starts at the top of the 16-bit range so any lower output replaces it; if the
				// loop runs zero times, 32767 itself is stored.
				double m = 32767;
				for (int i = 0; i < (int)source.getSamplesPerBit(); i++) {
					if (filterOutput[lastx] < m) {
						m = filterOutput[lastx];
					}
					lastx--;
					if (lastx < 0) {
						lastx = FIR_WINDOW_SIZE-1;
					}
				}
				
				// The minimum is stored and the write position wraps after slot 23, overwriting
				// the oldest low.
				rising_lows[rising_n] = m;
				rising_n = nextIndex(rising_n, MAX_PEAK_UNIT);
				return;
			}
			else if (edge == EdgeType.FALLING) {
				int lastx = edgeIndex;
				// Starts at the bottom of the 16-bit range so any higher output replaces it.
				double m = -32768;
				for (int i = 0; i < (int)source.getSamplesPerBit(); i++) {
					if (filterOutput[lastx] > m) {
						m = filterOutput[lastx];
					}
					lastx--;
					if (lastx < 0) {
						lastx = FIR_WINDOW_SIZE-1;
					}
				}
				
				// The maximum is stored. Moving falling_n is what lets the PREAMBLE and DATA
				// branches see it reach 21.
				falling_highs[falling_n] = m;
				falling_n = nextIndex(falling_n, MAX_PEAK_UNIT);
				return;
			}
		}
	}
	
	
	/**
	 * Runs one sample through filtering, squaring, edge detection, the state machine, the silence
	 * check and the tap shift, in that order. It returns true on every call from the moment a
	 * frame completes until getFrame takes it.
	 */
	final boolean decodeSample(short sample) {
		// Stored as a double so the filters work in floating point; the ring slot is overwritten
		// 64 samples later.
		rawSamples[sampleIndex] = sample;
		
		if (mode == KeyMode.NORMAL) {
			// With flag 2 the filter runs in every state, and delay is neither read nor counted
			// down.
			if ((flags & 2) == 2) {
				if ((flags & 0x20) == 0x20) {
					// A direct-form recursive filter: nine inputs from 0 to 8 samples back times
					// NUMER_A, minus eight past outputs from 1 to 8 back times DENOM_A[1..8].
					filterOutput[sampleIndex] = (NUMER_A[0] * rawSamples[sampleIndex]) +
							(NUMER_A[1] * rawSamples[lagOffset]) +
							(NUMER_A[2] * rawSamples[lagOffset2]) +
							(NUMER_A[3] * rawSamples[firOffsetA]) +
							(NUMER_A[4] * rawSamples[firOffsetB]) +
							(NUMER_A[5] * rawSamples[firOffsetC]) +
							(NUMER_A[6] * rawSamples[peakAx]) +
							(NUMER_A[7] * rawSamples[peakBx]) +
							(NUMER_A[8] * rawSamples[peakCx]) -
							((DENOM_A[1] * filterOutput[lagOffset]) +
							(DENOM_A[2] * filterOutput[lagOffset2]) +
							(DENOM_A[3] * filterOutput[firOffsetA]) +
							(DENOM_A[4] * filterOutput[firOffsetB]) +
							(DENOM_A[5] * filterOutput[firOffsetC]) +
							(DENOM_A[6] * filterOutput[peakAx]) +
							(DENOM_A[7] * filterOutput[peakBx]) +
							(DENOM_A[8] * filterOutput[peakCx]));
				}
				else if (source.getBitRate() < 6000) {
					// Same difference equation with the NUMER/DENOM pair, chosen when the bit rate
					// is below 6000.
					filterOutput[sampleIndex] = (NUMER[0] * rawSamples[sampleIndex]) +
							(NUMER[1] * rawSamples[lagOffset]) +
							(NUMER[2] * rawSamples[lagOffset2]) +
							(NUMER[3] * rawSamples[firOffsetA]) +
							(NUMER[4] * rawSamples[firOffsetB]) +
							(NUMER[5] * rawSamples[firOffsetC]) +
							(NUMER[6] * rawSamples[peakAx]) +
							(NUMER[7] * rawSamples[peakBx]) +
							(NUMER[8] * rawSamples[peakCx]) -
							((DENOM[1] * filterOutput[lagOffset]) +
							(DENOM[2] * filterOutput[lagOffset2]) +
							(DENOM[3] * filterOutput[firOffsetA]) +
							(DENOM[4] * filterOutput[firOffsetB]) +
							(DENOM[5] * filterOutput[firOffsetC]) +
							(DENOM[6] * filterOutput[peakAx]) +
							(DENOM[7] * filterOutput[peakBx]) +
							(DENOM[8] * filterOutput[peakCx]));
				}
				else {
					// Same difference equation with the NUMER_IIR/DENOM_IIR pair, for 6000 bit/s
					// and up.
					filterOutput[sampleIndex] = (NUMER_IIR[0] * rawSamples[sampleIndex]) +
							(NUMER_IIR[1] * rawSamples[lagOffset]) +
							(NUMER_IIR[2] * rawSamples[lagOffset2]) +
							(NUMER_IIR[3] * rawSamples[firOffsetA]) +
							(NUMER_IIR[4] * rawSamples[firOffsetB]) +
							(NUMER_IIR[5] * rawSamples[firOffsetC]) +
							(NUMER_IIR[6] * rawSamples[peakAx]) +
							(NUMER_IIR[7] * rawSamples[peakBx]) +
							(NUMER_IIR[8] * rawSamples[peakCx]) -
							((DENOM_IIR[1] * filterOutput[lagOffset]) +
							(DENOM_IIR[2] * filterOutput[lagOffset2]) +
							(DENOM_IIR[3] * filterOutput[firOffsetA]) +
							(DENOM_IIR[4] * filterOutput[firOffsetB]) +
							(DENOM_IIR[5] * filterOutput[firOffsetC]) +
							(DENOM_IIR[6] * filterOutput[peakAx]) +
							(DENOM_IIR[7] * filterOutput[peakBx]) +
							(DENOM_IIR[8] * filterOutput[peakCx]));
				}
			}
			else if (source.getState() == DecoderStatus.IDLE && delay == 0 && prePreambleState == 0 || (flags & 1) == 1) {
				// While IDLE, the raw sample is thresholded directly, so the first short pulses
				// are found on unfiltered audio. The filter takes over from the sample after the
				// state leaves IDLE.
				filterOutput[sampleIndex] = rawSamples[sampleIndex];
			}
			else {
				// Same three filter choices as the flag-2 branch, but running only once the
				// decoder has left IDLE or while delay or pre-preamble state is set.
				if ((flags & 0x20) == 0x20) {
					filterOutput[sampleIndex] = (NUMER_A[0] * rawSamples[sampleIndex]) +
							(NUMER_A[1] * rawSamples[lagOffset]) +
							(NUMER_A[2] * rawSamples[lagOffset2]) +
							(NUMER_A[3] * rawSamples[firOffsetA]) +
							(NUMER_A[4] * rawSamples[firOffsetB]) +
							(NUMER_A[5] * rawSamples[firOffsetC]) +
							(NUMER_A[6] * rawSamples[peakAx]) +
							(NUMER_A[7] * rawSamples[peakBx]) +
							(NUMER_A[8] * rawSamples[peakCx]) -
							((DENOM_A[1] * filterOutput[lagOffset]) +
							(DENOM_A[2] * filterOutput[lagOffset2]) +
							(DENOM_A[3] * filterOutput[firOffsetA]) +
							(DENOM_A[4] * filterOutput[firOffsetB]) +
							(DENOM_A[5] * filterOutput[firOffsetC]) +
							(DENOM_A[6] * filterOutput[peakAx]) +
							(DENOM_A[7] * filterOutput[peakBx]) +
							(DENOM_A[8] * filterOutput[peakCx]));
				}
				else if (source.getBitRate() < 6000) {
				filterOutput[sampleIndex] = (NUMER[0] * rawSamples[sampleIndex]) +
						(NUMER[1] * rawSamples[lagOffset]) +
						(NUMER[2] * rawSamples[lagOffset2]) +
						(NUMER[3] * rawSamples[firOffsetA]) +
						(NUMER[4] * rawSamples[firOffsetB]) +
						(NUMER[5] * rawSamples[firOffsetC]) +
						(NUMER[6] * rawSamples[peakAx]) +
						(NUMER[7] * rawSamples[peakBx]) +
						(NUMER[8] * rawSamples[peakCx]) -
						((DENOM[1] * filterOutput[lagOffset]) +
						(DENOM[2] * filterOutput[lagOffset2]) +
						(DENOM[3] * filterOutput[firOffsetA]) +
						(DENOM[4] * filterOutput[firOffsetB]) +
						(DENOM[5] * filterOutput[firOffsetC]) +
						(DENOM[6] * filterOutput[peakAx]) +
						(DENOM[7] * filterOutput[peakBx]) +
						(DENOM[8] * filterOutput[peakCx]));
				}
				else {
				filterOutput[sampleIndex] = (NUMER_IIR[0] * rawSamples[sampleIndex]) +
					(NUMER_IIR[1] * rawSamples[lagOffset]) +
					(NUMER_IIR[2] * rawSamples[lagOffset2]) +
					(NUMER_IIR[3] * rawSamples[firOffsetA]) +
					(NUMER_IIR[4] * rawSamples[firOffsetB]) +
					(NUMER_IIR[5] * rawSamples[firOffsetC]) +
					(NUMER_IIR[6] * rawSamples[peakAx]) +
					(NUMER_IIR[7] * rawSamples[peakBx]) +
					(NUMER_IIR[8] * rawSamples[peakCx]) -
					((DENOM_IIR[1] * filterOutput[lagOffset]) +
					(DENOM_IIR[2] * filterOutput[lagOffset2]) +
					(DENOM_IIR[3] * filterOutput[firOffsetA]) +
					(DENOM_IIR[4] * filterOutput[firOffsetB]) +
					(DENOM_IIR[5] * filterOutput[firOffsetC]) +
					(DENOM_IIR[6] * filterOutput[peakAx]) +
					(DENOM_IIR[7] * filterOutput[peakBx]) +
					(DENOM_IIR[8] * filterOutput[peakCx]));
				}
				// Counts down only here, so delay runs out 150 filtered samples after a preamble
				// starts, even if the state has fallen back to IDLE.
				if (delay > 0) {
					delay--;
				}
			}
			
			// hard code determine 1s and -1s
			if (filterOutput[sampleIndex] >= upperThreshold) {
				// Hysteresis: a value between the thresholds keeps the previous level. With ±300,
				// an output of 250 right after 400 stays at 32767.
				filtered[sampleIndex] = 32767;
			}
			else if (filterOutput[sampleIndex] <= lowerThreshold) {
				filtered[sampleIndex] = -32768;
			}
			else {
				// Copies the level from one sample back, so it holds until the opposite threshold
				// is crossed.
				filtered[sampleIndex] = filtered[lagOffset];
			}
			
			// remove noise
			if (source.getBitRate() < 6000 && (flags & 0x10) != 0x10) {
				// Removes a one-sample spike one back: low, high, low becomes all low, and the
				// reverse becomes all high. This runs below 6000 bit/s unless flag 0x10 is set.
				if (filtered[lagOffset2] <= -32768 && filtered[lagOffset] >= 32767 && filtered[sampleIndex] <= -32768) {
					filtered[lagOffset] = -32768;
				}
				else if (filtered[lagOffset2] >= 32767 && filtered[lagOffset] <= -32768 && filtered[sampleIndex] >= 32767) {
					filtered[lagOffset] = 32767;
				}
			}
			
			// Removes a two-sample spike below 5000 bit/s by rewriting both middle samples.
			if (source.getBitRate() < 5000) {
				if (filtered[firOffsetA] <= -32768 && filtered[lagOffset2] >= 32767 && filtered[lagOffset] >= 32767 && filtered[sampleIndex] <= -32768) {
					filtered[lagOffset] = -32768;
					filtered[lagOffset2] = -32768;
				}
				else if (filtered[firOffsetA] >= 32767 && filtered[lagOffset2] <= -32768 && filtered[lagOffset] <= -32768 && filtered[sampleIndex] >= 32767) {
					filtered[lagOffset] = 32767;
					filtered[lagOffset2] = 32767;
				}
			}
			
		}
		else if (mode == KeyMode.MOTOROLA) {
			// MOTOROLA mode uses raw samples with no filter and no thresholds.
			filterOutput[sampleIndex] = rawSamples[sampleIndex];
			// Motorola mode marks a level flip at the sample 5 back. That sample must be the
			// maximum of the 11 around it and at least 7000. The 7-sample decay blocks repeats,
			// and peak spacings of 15 to 17 samples are rejected.
			if (firPeaks_motorolaDecayCount == 0) {
				if (filterOutput[firOffsetC] >= filterOutput[lagOffset10] &&
					filterOutput[firOffsetC] >= filterOutput[lagOffset9] &&
					filterOutput[firOffsetC] >= filterOutput[peakCx] &&
					filterOutput[firOffsetC] >= filterOutput[peakBx] &&
					filterOutput[firOffsetC] >= filterOutput[peakAx] &&
					filterOutput[firOffsetC] >= filterOutput[sampleIndex] &&
					filterOutput[firOffsetC] >= filterOutput[lagOffset] &&
					filterOutput[firOffsetC] >= filterOutput[lagOffset2] &&
					filterOutput[firOffsetC] >= filterOutput[firOffsetA] &&
					filterOutput[firOffsetC] >= filterOutput[firOffsetB] &&
					filterOutput[firOffsetC] >= 7000 && (filterOutput[firOffsetC] > 0 || filterOutput[offsetIndex(sampleIndex, 4, FIR_WINDOW_SIZE)] > 0) &&
					(sampleCount - firPeaks_motorolaLastSampleCount <= 14 || sampleCount - firPeaks_motorolaLastSampleCount >= 18)) {
					
					// Flips the level found 6 back and writes it at 5 back, which the edge reader
					// at 10 back sees five samples later.
					if (filtered[offsetIndex(sampleIndex, 6, FIR_WINDOW_SIZE)] >= 0) {
						filtered[firOffsetC] = -32768;
					}
					else {
						filtered[firOffsetC] = 32767;
					}
					firPeaks_motorolaDecayCount = 7;
					firPeaks_motorolaLastSampleCount = sampleCount;
				}
				else {
					// No peak, so the level 6 back is carried forward one slot.
					filtered[firOffsetC] = filtered[offsetIndex(sampleIndex, 6, FIR_WINDOW_SIZE)];
				}
			}
			else {
				// During the decay window the level is carried forward unchanged.
				filtered[firOffsetC] = filtered[offsetIndex(sampleIndex, 6, FIR_WINDOW_SIZE)];
				if (firPeaks_motorolaDecayCount > 0) {
					firPeaks_motorolaDecayCount--;
				}
			}
		}
		else if (mode == KeyMode.NexusOneWithOldSwiper) {
			// padded holds raw input that the spike removal below may rewrite before the filter
			// reads it.
			padded[sampleIndex] = rawSamples[sampleIndex];
			// remove crazy noise
			if (padded[lagOffset2] <= -32768 && padded[lagOffset] >= 32767 && padded[sampleIndex] <= -32768) {
				padded[lagOffset] = -32768;
			}
			else if (padded[lagOffset2] >= 32767 && padded[lagOffset] <= -32768 && padded[sampleIndex] >= 32767) {
				padded[lagOffset] = 32767;
			}
			
			// Two-sample spikes are rewritten here on the raw input, before filtering.
			if (padded[firOffsetA] <= -32768 && padded[lagOffset2] >= 32767 && padded[lagOffset] >= 32767 && padded[sampleIndex] <= -32768) {
				padded[lagOffset] = -32768;
				padded[lagOffset2] = -32768;
			}
			else if (padded[firOffsetA] >= 32767 && padded[lagOffset2] <= -32768 && padded[lagOffset] <= -32768 && padded[sampleIndex] >= 32767) {
				padded[lagOffset] = 32767;
				padded[lagOffset2] = 32767;
			}
			
			// apply filter, three samples behind the input
			filterOutput[firOffsetA] = (NUMER[0] * padded[firOffsetA]) +
					(NUMER[1] * padded[firOffsetB]) +
					(NUMER[2] * padded[firOffsetC]) +
					(NUMER[3] * padded[peakAx]) +
					(NUMER[4] * padded[peakBx]) +
					(NUMER[5] * padded[peakCx]) +
					(NUMER[6] * padded[lagOffset9]) +
					(NUMER[7] * padded[lagOffset10]) +
					(NUMER[8] * padded[lagOffset11]) -
					((DENOM[1] * filterOutput[firOffsetB]) +
					(DENOM[2] * filterOutput[firOffsetC]) +
					(DENOM[3] * filterOutput[peakAx]) +
					(DENOM[4] * filterOutput[peakBx]) +
					(DENOM[5] * filterOutput[peakCx]) +
					(DENOM[6] * filterOutput[lagOffset9]) +
					(DENOM[7] * filterOutput[lagOffset10]) +
					(DENOM[8] * filterOutput[lagOffset11]));
			
			// hard clipping
			if (filterOutput[firOffsetA] >= upperThreshold) {
				// Same hysteresis as NORMAL mode, applied three samples behind the input.
				filtered[firOffsetA] = 32767;
			}
			else if (filterOutput[firOffsetA] <= lowerThreshold) {
				filtered[firOffsetA] = -32768;
			}
			else {
				// Holds the level from one sample earlier, 4 back.
				filtered[firOffsetA] = filtered[firOffsetB];
			}
			
			// time domain median filter
			if (filtered[firOffsetC] <= -32768 && filtered[firOffsetB] >= 32767 && filtered[firOffsetA] <= -32768) {
				filtered[firOffsetB] = -32768;
			}
			else if (filtered[firOffsetC] >= 32767 && filtered[firOffsetB] <= -32768 && filtered[firOffsetA] >= 32767) {
				filtered[firOffsetB] = 32767;
			}
			
			if (filtered[peakAx] <= -32768 && filtered[firOffsetC] >= 32767 && filtered[firOffsetB] >= 32767 && filtered[firOffsetA] <= -32768) {
				filtered[firOffsetB] = -32768;
				filtered[firOffsetC] = -32768;
			}
			else if (filtered[peakAx] >= 32767 && filtered[firOffsetC] <= -32768 && filtered[firOffsetB] <= -32768 && filtered[firOffsetA] >= 32767) {
				filtered[firOffsetB] = 32767;
				filtered[firOffsetC] = 32767;
			}
		}
		else if (mode == KeyMode.DiffNew2K) {
			// filter
			filterOutput[sampleIndex] = (NUMER_DIFFNEW2K[0] * rawSamples[sampleIndex]) +
					(NUMER_DIFFNEW2K[1] * rawSamples[lagOffset]) +
					(NUMER_DIFFNEW2K[2] * rawSamples[lagOffset2]) +
					(NUMER_DIFFNEW2K[3] * rawSamples[firOffsetA]) +
					(NUMER_DIFFNEW2K[4] * rawSamples[firOffsetB]) +
					(NUMER_DIFFNEW2K[5] * rawSamples[firOffsetC]) +
					(NUMER_DIFFNEW2K[6] * rawSamples[peakAx]) +
					(NUMER_DIFFNEW2K[7] * rawSamples[peakBx]) +
					(NUMER_DIFFNEW2K[8] * rawSamples[peakCx]) -
					((DENOM_DIFFNEW2K[1] * filterOutput[lagOffset]) +
					(DENOM_DIFFNEW2K[2] * filterOutput[lagOffset2]) +
					(DENOM_DIFFNEW2K[3] * filterOutput[firOffsetA]) +
					(DENOM_DIFFNEW2K[4] * filterOutput[firOffsetB]) +
					(DENOM_DIFFNEW2K[5] * filterOutput[firOffsetC]) +
					(DENOM_DIFFNEW2K[6] * filterOutput[peakAx]) +
					(DENOM_DIFFNEW2K[7] * filterOutput[peakBx]) +
					(DENOM_DIFFNEW2K[8] * filterOutput[peakCx]));
			
			// diff
			diffPeaks_filteredPadded[sampleIndex] = (int)(filterOutput[sampleIndex] - filterOutput[lagOffset2]);
			// A peak of |diff| at 5 back must be at least 100 and not below its neighbours. An
			// 8-sample cooldown follows each peak, 4 in the DiffNew4K mode.
			diffPeaks_dpPadded[sampleIndex] = Math.abs(diffPeaks_filteredPadded[sampleIndex]);
			
			// Cleared each sample, so a slot holds 1 only where a peak was accepted.
			diffPeaks_padded[firOffsetC] = 0;
			// The sample 5 back is compared with samples 0, 1 and 2 back and 8, 9 and 10 back; the
			// two samples on either side of it are not compared.
			if (peak_coolDownTimer == 0 && diffPeaks_dpPadded[firOffsetC] >= 100 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[peakCx] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[lagOffset9] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[lagOffset10] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[lagOffset2] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[lagOffset] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[sampleIndex] >= 0) {
				diffPeaks_padded[firOffsetC] = 1;
				// Restarting the cooldown here means the decrement below brings it to 7 on this
				// same call.
				peak_coolDownTimer = 8;
			}
			
			if (peak_coolDownTimer > 0) {
				peak_coolDownTimer--;
			}
			
			// Keeps the signed difference only at accepted peaks, so its sign says which level to
			// switch to.
			diffPeaks_pp[firOffsetC] = diffPeaks_padded[firOffsetC] * diffPeaks_filteredPadded[firOffsetC];
			
			// Marks are read 30 back and cleared 31 back. This leaves a 30-sample window in which
			// a later same-sign peak can erase an earlier one.
			diffPeaks_marks[offsetIndex(sampleIndex, 31, FIR_WINDOW_SIZE)] = 0;
			
			// keep only the last of several peaks of the same sign that come close together
			tempPeakTimeDiff = sampleCount - lastPeakTime;
			// Marks are written and cleared in the same ring, so every mark is gone by the time
			// the write index comes around again.
			if (diffPeaks_pp[firOffsetC] > 0) {
				diffPeaks_marks[firOffsetC] = diffPeaks_pp[firOffsetC];
				
				// A same-sign peak within 30 samples erases the earlier mark. An opposite-sign
				// peak never erases, so alternating peaks always survive.
				if (lastPeakValue > 0 && tempPeakTimeDiff <= 30) {
					diffPeaks_marks[lastPeakX] = 0;
				}
				
				lastPeakValue = diffPeaks_marks[firOffsetC];
				lastPeakX = firOffsetC;
				lastPeakTime = sampleCount;
			}
			else if (diffPeaks_pp[firOffsetC] < 0) {
				diffPeaks_marks[firOffsetC] = diffPeaks_pp[firOffsetC];

				if (lastPeakValue < 0 && tempPeakTimeDiff <= 30) {
					diffPeaks_marks[lastPeakX] = 0;
				}
				
				lastPeakValue = diffPeaks_marks[firOffsetC];
				lastPeakX = firOffsetC;
				lastPeakTime = sampleCount;
			}
			
			// After more than 30 samples, a new peak of either sign can no longer erase the old
			// mark.
			if (tempPeakTimeDiff > 30) {
				lastPeakValue = 0;
			}
			
			// The signal level is set from marks 30 samples old, once no later peak can erase
			// them.
			if (diffPeaks_marks[offsetIndex(sampleIndex, 30, FIR_WINDOW_SIZE)] > 0) {
				// A positive mark 30 back sets the level high and a negative one sets it low.
				// Otherwise the level from one back is held.
				filtered[sampleIndex] = 32767;
			}
			else if (diffPeaks_marks[offsetIndex(sampleIndex, 30, FIR_WINDOW_SIZE)] < 0) {
				filtered[sampleIndex] = -32768;
			}
			else {
				filtered[sampleIndex] = filtered[lagOffset];
			}
		}
		else if (mode == KeyMode.DiffNew4K) {
			// filter
			filterOutput[sampleIndex] = (NUMER_DIFFNEW4K[0] * rawSamples[sampleIndex]) +
					(NUMER_DIFFNEW4K[1] * rawSamples[lagOffset]) +
					(NUMER_DIFFNEW4K[2] * rawSamples[lagOffset2]) +
					(NUMER_DIFFNEW4K[3] * rawSamples[firOffsetA]) +
					(NUMER_DIFFNEW4K[4] * rawSamples[firOffsetB]) +
					(NUMER_DIFFNEW4K[5] * rawSamples[firOffsetC]) +
					(NUMER_DIFFNEW4K[6] * rawSamples[peakAx]) +
					(NUMER_DIFFNEW4K[7] * rawSamples[peakBx]) +
					(NUMER_DIFFNEW4K[8] * rawSamples[peakCx]) -
					((DENOM_DIFFNEW4K[1] * filterOutput[lagOffset]) +
					(DENOM_DIFFNEW4K[2] * filterOutput[lagOffset2]) +
					(DENOM_DIFFNEW4K[3] * filterOutput[firOffsetA]) +
					(DENOM_DIFFNEW4K[4] * filterOutput[firOffsetB]) +
					(DENOM_DIFFNEW4K[5] * filterOutput[firOffsetC]) +
					(DENOM_DIFFNEW4K[6] * filterOutput[peakAx]) +
					(DENOM_DIFFNEW4K[7] * filterOutput[peakBx]) +
					(DENOM_DIFFNEW4K[8] * filterOutput[peakCx]));
			
			// diff
			diffPeaks_filteredPadded[sampleIndex] = (int)(filterOutput[sampleIndex] - filterOutput[firOffsetA]);
			// DiffNew4K takes its difference across 3 samples instead of 2.
			diffPeaks_dpPadded[sampleIndex] = Math.abs(diffPeaks_filteredPadded[sampleIndex]);
			
			diffPeaks_padded[firOffsetC] = 0;
			// Here the sample 5 back is compared with samples 2, 3, 7 and 8 back.
			if (peak_coolDownTimer == 0 && diffPeaks_dpPadded[firOffsetC] >= 100 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[peakBx] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[peakCx] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[firOffsetA] >= 0 && diffPeaks_dpPadded[firOffsetC] - diffPeaks_dpPadded[lagOffset2] >= 0) {
				diffPeaks_padded[firOffsetC] = 1;
				// Restarted at 4, so after this call's decrement three more samples pass before
				// the next peak.
				peak_coolDownTimer = 4;
			}
			
			if (peak_coolDownTimer > 0) {
				peak_coolDownTimer--;
			}
			
			diffPeaks_pp[firOffsetC] = diffPeaks_padded[firOffsetC] * diffPeaks_filteredPadded[firOffsetC];
			
			// Same 31-back clearing as DiffNew2K, leaving the 30-sample erase window.
			diffPeaks_marks[offsetIndex(sampleIndex, 31, FIR_WINDOW_SIZE)] = 0;
			
			// keep only the last of several peaks of the same sign that come close together
			tempPeakTimeDiff = sampleCount - lastPeakTime;
			if (diffPeaks_pp[firOffsetC] > 0) {
				diffPeaks_marks[firOffsetC] = diffPeaks_pp[firOffsetC];
				
				// Same-sign thinning as in DiffNew2K, with the same 30-sample window.
				if (lastPeakValue > 0 && tempPeakTimeDiff <= 30) {
					diffPeaks_marks[lastPeakX] = 0;
				}
				
				lastPeakValue = diffPeaks_marks[firOffsetC];
				lastPeakX = firOffsetC;
				lastPeakTime = sampleCount;
			}
			else if (diffPeaks_pp[firOffsetC] < 0) {
				diffPeaks_marks[firOffsetC] = diffPeaks_pp[firOffsetC];

				if (lastPeakValue < 0 && tempPeakTimeDiff <= 30) {
					diffPeaks_marks[lastPeakX] = 0;
				}
				
				lastPeakValue = diffPeaks_marks[firOffsetC];
				lastPeakX = firOffsetC;
				lastPeakTime = sampleCount;
			}
			
			if (tempPeakTimeDiff > 30) {
				lastPeakValue = 0;
			}
			
			// The level is read from marks 30 back, as in DiffNew2K.
			if (diffPeaks_marks[offsetIndex(sampleIndex, 30, FIR_WINDOW_SIZE)] > 0) {
				filtered[sampleIndex] = 32767;
			}
			else if (diffPeaks_marks[offsetIndex(sampleIndex, 30, FIR_WINDOW_SIZE)] < 0) {
				filtered[sampleIndex] = -32768;
			}
			else {
				filtered[sampleIndex] = filtered[lagOffset];
			}
		}
		
		// edge detection on the squared signal
		if (filtered[edgeIndex] > filtered[prevEdgeIndex]) {
			// filtered holds only the two extreme levels once written, so any difference between
			// the two slots is an edge.
			edge = EdgeType.RAISING;
		} else if (filtered[edgeIndex] < filtered[prevEdgeIndex]) {
			edge = EdgeType.FALLING;
		} else {
			edge = EdgeType.NO_EDGE;
		}
		
		// Only an edge opposite to the previous counted edge ends a pulse. Its width is the sample
		// count since that edge.
		if (((edge == EdgeType.RAISING) && (prevEdge == EdgeType.FALLING)) || ((edge == EdgeType.FALLING) && (prevEdge == EdgeType.RAISING))) {
			// The cast is safe here because lastEdgeTime follows sampleCount.
			pulseWidth = (int)(sampleCount - lastEdgeTime);
			
			// Any pulse restarts the silence count.
			silenceCount = 0;
			
			if (source.getState() == DecoderStatus.IDLE) {
				// A preamble starts with two short pulses (1/4 to 3/4 bit) whose sum is one bit
				// (3/4 to 1.25). The 150-sample delay keeps the NORMAL-mode filter running after
				// state drops back to IDLE.
				if (inPreambleRange((pulseWidth + prevPulseWidth)) && inShortRange(pulseWidth) && inShortRange(prevPulseWidth)) {
					// Example at 44.1 samples per bit: short widths run from 11.025 to 33.075 and
					// the pair sum from 33.075 to 55.125, so widths of 20 and 22 start a preamble.
					source.setState(DecoderStatus.PREAMBLE);
					preambleCount = 0;
					
					// Fresh arrays drop highs and lows recorded before this preamble.
					resetPeaks(true);
					resetPeakUnit();
					
					delay = 150;
				}
				else {
					// The state is already IDLE, so DecoderState does nothing. resetPeaks still
					// restores ±300 and restarts both write positions.
					source.setState(DecoderStatus.IDLE);
					resetPeaks(false);
				}
			} else if (source.getState() == DecoderStatus.PREAMBLE) {
				// True only when both the pulse-pair test and the count-or-pre-preamble test below
				// pass.
				boolean next = false;
				// A short pulse followed by one about a bit long. At 44.1 samples per bit, prev
				// must be 11.025 to 33.075, current 33.075 to 55.125, and their sum 55.125 to
				// 77.175.
				if ((pulseWidth + prevPulseWidth >= source.getBitLen125() && pulseWidth + prevPulseWidth <= source.getBitLen175()) && inPreambleRange(pulseWidth) && inShortRange(prevPulseWidth)) {
					next = true;
				}
				// Leaving the preamble requires one of two conditions. Either at least 48 preamble
				// pulse pairs have been seen and the average recent pulse width lies between 2/5
				// and 6/10 of a bit, or the pre-preamble state is 2 with countdown left. The &&
				// binds tighter than ||, so the pre-preamble branch bypasses the pulse-pair test
				// made just above.
				next = next && (preambleCount >= 48 && (peak_samplesFromPrevPeak_avg >= source.getTwoFifthsBitLen() && peak_samplesFromPrevPeak_avg <= source.getSixTenthsBitLen()) || (prePreambleState == 2 && prePreambleCountDown > 0));
				
				if (next) {
					// DATA starts from level 1, so the first type-1 pattern emits 0.
					currentBit = 1;
					
					// In LENGTH mode the PREAMBLE-to-DATA step clears the tag flag but keeps the
					// buffer position.
					source.setState(DecoderStatus.DATA);
					
					// The thresholds for DATA come from the highs and lows recorded during this
					// preamble.
					calculatePeaks();
					
					// Empties the DATA pulse ring so no preamble widths are decoded as bits.
					for (int i=0; i<PULSE_BUFFER_SIZE; i++) {
						peakarr_pulsewidthbuf[i] = 0;
					}
					peakarr_pulsewidthbufx_write = 0;
					peakarr_pulsewidthbufx_read = 0;
					
					// A state of 1 becomes 2, which lets a later preamble pass the exit test while
					// countdown remains.
					if (prePreambleState == 1) {
						prePreambleState = 2;
					}
					// Each DATA start uses up one count; with none left the pre-preamble state
					// returns to 0.
					if (prePreambleCountDown > 0) {
						prePreambleCountDown--;
					}
					else {
						prePreambleState = 0;
					}
				} else if (inPreambleRange((pulseWidth + prevPulseWidth))) {
					// Only pulse pairs summing to about one bit count toward the 48 needed.
					preambleCount++;
					
					// update samples per bit
					recordPeak();
					
					// Thresholds are recomputed at the moment the falling-peak ring index reaches
					// 21.
					if (falling_n == 21) {
						// Runs on every pulse while falling_n stays 21, that is until the next
						// falling record moves it to 22.
						calculatePeaks();
					}
					
					// update pulse width of peak unit
					int peakWidth = pulseWidth;
					// The accepted width runs from 0.35 to 0.65 of samplesPerBit. The window is
					// then widened to at least samplesPerBit-2 .. samplesPerBit+2. At 10 samples
					// per bit that gives a = 3 and b = 12. A width outside the window is stored as
					// 9999, which pushes the average out of range.
					int a = (int)(source.getSamplesPerBit() * 0.7 / 2);
					// The clamps widen the window to at least samplesPerBit ± 2. At 44.1 samples
					// per bit, a is 15 and b becomes 46.
					int b = (int)(source.getSamplesPerBit() * 1.3 / 2);
					int samplesPerBit = (int)source.getSamplesPerBit();
					if (a > samplesPerBit-2) {
						a = samplesPerBit-2;
					}
					if (b < samplesPerBit+2) {
						b = samplesPerBit+2;
					}
					// A stored 9999 adds 9999 / 48, about 208, to the average and holds it above
					// range until it leaves the 48-entry window.
					if (peakWidth < a || peakWidth > b) {
						peakWidth = 9999;
					}
					// Keeps a running sum over the last 48 widths. The oldest entry is subtracted
					// before it is overwritten, so the sum stays exact without rescanning the
					// array.
					peak_samplesFromPrevPeak_sum -= peak_samplesFromPrevPeak[peak_samplesFromPrevPeak_i];
					peak_samplesFromPrevPeak_sum += peakWidth;
					peak_samplesFromPrevPeak[peak_samplesFromPrevPeak_i] = peakWidth;
					// The sum is divided by 48 even when fewer widths are stored. At 44.1 samples
					// per bit with widths of 22, the average reaches 17.64 only after 39 entries.
					peak_samplesFromPrevPeak_avg = (double)peak_samplesFromPrevPeak_sum / NUM_PULSE_IN_PEAK_UNIT;
					
					// update position
					peak_samplesFromPrevPeak_i = nextIndex(peak_samplesFromPrevPeak_i, NUM_PULSE_IN_PEAK_UNIT);
					
				} else {
					// A pair summing outside one bit ends the preamble. Leaving PREAMBLE for IDLE
					// does not close a frame in DecoderState.
					source.setState(DecoderStatus.IDLE);
					resetPeaks(false);
				}
			} else if (source.getState() == DecoderStatus.DATA) {
				// Stores the new width at the write position of the 20-entry ring. The four read
				// positions are the next four pulses still waiting to be decoded, starting at the
				// read pointer.
				peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_write] = pulseWidth;
				
				// Look-ahead positions are refreshed from the read pointer before testing, since
				// emitBit moved it on the last pulse.
				peakarr_pulsewidthbufx_read10 = peakarr_pulsewidthbufx_read;
				peakarr_pulsewidthbufx_read11 = nextIndex(peakarr_pulsewidthbufx_read10, PULSE_BUFFER_SIZE);
				peakarr_pulsewidthbufx_read12 = nextIndex(peakarr_pulsewidthbufx_read11, PULSE_BUFFER_SIZE);
				peakarr_pulsewidthbufx_read13 = nextIndex(peakarr_pulsewidthbufx_read12, PULSE_BUFFER_SIZE);
				
				// Counts the pulses written but not yet consumed. With PULSE_BUFFER_SIZE 20, write
				// 2 and read 18 give 2 + 20 - 18 = 4.
				if (peakarr_pulsewidthbufx_write < peakarr_pulsewidthbufx_read) {
					// Measured before write advances, so the width just stored at write is not
					// counted and the five counted widths start at read.
					numPulsesInBuffer = peakarr_pulsewidthbufx_write + PULSE_BUFFER_SIZE - peakarr_pulsewidthbufx_read;
				}
				else {
					numPulsesInBuffer = peakarr_pulsewidthbufx_write - peakarr_pulsewidthbufx_read;
				}
				
				// Decodes only once at least 5 pulses are waiting, so read10 through read13 always
				// refer to written entries. The tests run from the longest pattern, four pulses
				// spanning 1.75 to 2.25 bit lengths, down to single pulses. Each branch advances
				// the read pointer through emitBit.
				if (numPulsesInBuffer >= 5) {
				int sum = peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10] +
						peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11] +
						peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12] +
						peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read13];
				// Four pulses summing to two bits are two pairs of half-bit pulses, so each
				// emitBit(0) repeats the level and consumes two widths.
				if (inDataRange(sum)) {
					emitBit(0);
					emitBit(0);
				}
				else if (inDataRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12]) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10], 0.2, 0.8) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11], 0.2, 0.8) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12], 0.7, 1.3)) {
					// Two short pulses then one full-bit pulse: repeat the level, then flip it,
					// consuming three widths.
					emitBit(0);
					emitBit(1);
				}
				else if (inDataRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12]) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10], 0.7, 1.3) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11], 0.2, 0.8) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12], 0.2, 0.8)) {
					// One full-bit pulse then two short pulses: flip, then repeat, consuming three
					// widths.
					emitBit(1);
					emitBit(0);
				}
				else if (inDataRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11]) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10], 0.7, 1.3) && isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11], 0.7, 1.3)) {
					// Two full-bit pulses summing to about two bits: two flips, consuming two
					// widths.
					emitBit(1);
					emitBit(1);
				}
				else if (inPreambleRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11])) {
					// Two pulses summing to one bit repeat the level and consume both.
					emitBit(0);
				}
				else if (inPreambleRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10])) {
					// A single full-bit pulse flips the level.
					emitBit(1);
				}
				else if (isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read10], 0.75, 2)) {
					// A pulse from 0.75 to 2 bit lengths also counts as one flip; pulses from 0.75
					// to 1.25 bits were already taken by the test above.
					emitBit(1);
				}
				else if (inPreambleRange(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11] + peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read12])) {
					// The first pulse matched nothing above, yet the next two form one bit. The
					// first is consumed as a flip and the pair as a repeat.
					emitBit(1);
					emitBit(0);
				}
				else if (isRatioOfLength(peakarr_pulsewidthbuf[peakarr_pulsewidthbufx_read11], 0.75, 2)) {
					// The first pulse is consumed as a flip, and the second, long, as another.
					emitBit(1);
					emitBit(1);
				}
				else {
					// No pattern matched. In SILENCE mode leaving DATA here closes the frame at
					// the whole bytes collected.
					source.setState(DecoderStatus.IDLE);
					resetPeaks(false);
				}
				}
				
				// Advances after decoding, so the newest width waits at least one more pulse
				// before it can be read.
				peakarr_pulsewidthbufx_write = nextIndex(peakarr_pulsewidthbufx_write, PULSE_BUFFER_SIZE);
				
				// update samples per bit
				recordPeak();
				
				// Thresholds keep adapting during DATA; with the LENGTH stop mode recordPeak
				// records nothing and calculatePeaks keeps ±300.
				if (falling_n == 21) {
					calculatePeaks();
				}
			}
			
			// The current edge and width become the previous ones for the next pair test.
			lastEdgeTime = sampleCount;
			prevEdge = edge;
			prevPulseWidth = pulseWidth;
		} else if (edge != EdgeType.NO_EDGE && prevEdge == EdgeType.NO_EDGE) {
			// prevEdge is only ever set to a real edge, so this branch runs once per instance, on
			// its first edge. The 99999 width keeps the next pulse from starting a preamble.
			lastEdgeTime = sampleCount;
			prevEdge = edge;
			prevPulseWidth = 99999;
			
			source.setState(DecoderStatus.IDLE);
			resetPeaks(false);
		}
		
		// Incremented after any reset above, so it reads 1 on the sample that ended a pulse.
		silenceCount++;
		// Going more than six bit lengths without a pulse returns the decoder to IDLE.
		if (silenceCount > source.getBitLen6()) {
			silenceCount = 0;
			
			// In SILENCE mode this is the usual way a frame ends, since DATA drops to IDLE when
			// the signal stops.
			source.setState(DecoderStatus.IDLE);
			resetPeaks(false);
		}
		
		// shift the delay line indexes by one sample
		lagOffset11 = lagOffset10;
		lagOffset10 = lagOffset9;
		lagOffset9 = peakCx;
		peakCx = peakBx;
		peakBx = peakAx;
		peakAx = firOffsetC;
		firOffsetC = firOffsetB;
		firOffsetB = firOffsetA;
		firOffsetA = lagOffset2;
		lagOffset2 = lagOffset;
		lagOffset = sampleIndex;
		// Wraps the write index within the 64-entry rings.
		if (sampleIndex < FIR_WINDOW_SIZE - 1) {
			sampleIndex++;
		}
		else {
			sampleIndex = 0;
		}
		
		// The edge pair moves in step with the write index, keeping the 10-sample lag.
		prevEdgeIndex = edgeIndex;
		edgeIndex++;
		if (edgeIndex >= FIR_WINDOW_SIZE) {
			edgeIndex = 0;
		}
		
		// Monotonic sample clock for pulse widths, peak spacing and mark ages; it never wraps in
		// practice because it is a long.
		sampleCount++;
		
		// True until getFrame is called, even if more samples arrive.
		return source.isFrameReady();
	}
	
	
	/**
	 * Call only after decodeSample has returned true. Taking the frame clears the ready flag, so
	 * DecoderState can hand over the next one.
	 */
	final byte [] getFrame() {
		return source.takeFrame();
	}
	
	/**
	 * Current decoder state: IDLE, PREAMBLE or DATA.
	 */
	final DecoderStatus getStatus() {
		return source.getState();
	}
	
	/**
	 * True once the second byte of the current frame has begun; cleared when DATA starts and when
	 * a new frame begins.
	 */
	final boolean hasDataTag() {
		return source.hasDataTag();
	}
	
	final byte getDataTag() {
		return source.getDataTag();
	}
	
	
	/**
	 * Ring increment that wraps to 0 at length, for example 19 to 0 with PULSE_BUFFER_SIZE 20.
	 */
	private static int nextIndex(int x, int length) {
		x++;
		if (x >= length) {
			x = 0;
		}
		return x;
	}
	
	
	/**
	 * Maps a position back by originalPosition samples on the 64-entry ring, wrapping through
	 * zero. The arrayLength argument is ignored and FIR_WINDOW_SIZE is used instead. Adding the
	 * size before the second modulo keeps the result non-negative, so (3 - 10) gives ((-7 % 64) +
	 * 64) % 64 = 57.
	 */
	private static int offsetIndex(int sampleIndex, int originalPosition, int arrayLength) {
		// Note: e.g. in index is 3 and original position is 10 and array length is 64,
		// then in ideal condition, the final values should be 57
		return ((sampleIndex - originalPosition) % FIR_WINDOW_SIZE + FIR_WINDOW_SIZE) % FIR_WINDOW_SIZE;
	}
	
	
	/**
	 * Both bounds are inclusive. At 44.1 samples per bit, 0.2 to 0.8 accepts 8.82 to 35.28
	 * samples.
	 */
	private boolean isRatioOfLength(double length, double min, double max) {
		if (length >= source.getSamplesPerBit() * min && length <= source.getSamplesPerBit() * max) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * About one bit, inclusive: 33.075 to 55.125 samples at 44.1 samples per bit.
	 */
	private boolean inPreambleRange(double length) {
		if (length >= source.getThreeQuartersBitLen() && length <= source.getBitLen125()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * A short pulse, inclusive. The upper bound equals inPreambleRange's lower bound, so a width
	 * of exactly 3/4 bit passes both.
	 */
	private boolean inShortRange(double length) {
		if (length >= source.getQuarterBitLen() && length <= source.getThreeQuartersBitLen()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * About two bits, inclusive: 77.175 to 99.225 samples at 44.1 samples per bit.
	 */
	private boolean inDataRange(double length) {
		if (length >= source.getBitLen175() && length <= source.getBitLen225()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Type 0 consumes two buffered pulse widths and repeats the current level. Type 1 consumes one
	 * width and flips the level. A level of 2, the value set before any data, stays 2 on a flip.
	 */
	private void emitBit(int type) {
		// The level repeats, so currentBit stays as it was.
		if (type == 0) {
			outBit = currentBit;
			source.pushBit(outBit);
			
			// Two advances, since a repeated level spans two half-bit pulses.
			peakarr_pulsewidthbufx_read = nextIndex(peakarr_pulsewidthbufx_read, PULSE_BUFFER_SIZE);
			peakarr_pulsewidthbufx_read = nextIndex(peakarr_pulsewidthbufx_read, PULSE_BUFFER_SIZE);
			return;
		}
		if (type == 1) {
			// A 0 becomes 1 and a 1 becomes 0.
			if (currentBit == 0) {
				outBit = 1;
			}
			else if (currentBit == 1) {
				outBit = 0;
			}
			else {
				outBit = 2;
			}
			source.pushBit(outBit);
			currentBit = outBit;
			
			// One advance, since a flip spans one full-bit pulse.
			peakarr_pulsewidthbufx_read = nextIndex(peakarr_pulsewidthbufx_read, PULSE_BUFFER_SIZE);
		}
	}
}
