/*
 * Packs demodulated bits into framed packets, most significant bit first, in one of two 2048-byte
 * buffers. The caller moves a three-state machine (IDLE, PREAMBLE, DATA) through setState and
 * feeds bits through processBit. A packet ends either when DATA returns to IDLE in SILENCE mode,
 * or, in LENGTH mode, once the header plus the declared payload length has arrived. At that point
 * the filled buffer becomes the completed buffer and the other buffer takes new bits, and
 * getPayload copies out completedLength bytes. The class also derives bit-length thresholds in
 * samples from the sample rate and baud rate.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.SwipeDecoder.StopMode;

final class AudioPacketDecoder {
	enum ReceiveState {
		IDLE, PREAMBLE, DATA
	}
	private ReceiveState state;
	private double samplesPerBit;
	/**
	 * Set by a buffer handoff and cleared by getPayload or by entering PREAMBLE; while it is true,
	 * a later handoff is skipped.
	 */
	protected boolean bufferSwitched;
	
	private byte[] bufferOne;
	private byte[] bufferTwo;
	private byte[] currentBuffer;
	private byte[] completedBuffer;
	private static final int MAX_BUFFER_SIZE = 2048;
	/**
	 * Capped at 2047, so bits beyond the buffer keep overwriting the last byte.
	 */
	private int byteIndex;
	private int completedLength;
	private int payloadSize;
	private int headerSize;
	/**
	 * Starts at -128 (0x80) to select the top bit and moves right once per bit.
	 */
	private byte bitMask;
	private StopMode mode;
	private int sampleRate;
	private int baudRate;
	private AudioParams[] patterns;
	
	protected static final byte[] SYNC_PATTERN = new byte[] { (byte)0xb7, (byte)0x41, (byte)0xb0, (byte)0x44 };
	private double quarterBitLength;
	private double fortyPercentBitLength;
	private double fortyFivePercentBitLength;
	private double fiftyFivePercentBitLength;
	private double sixtyPercentBitLength;
	private double threeQuarterBitLength;
	private double oneAndQuarterBitLength;
	private double oneAndThreeQuartersBitLength;
	private double twoAndQuarterBitLength;
	protected double sixBitLength;
	
	private byte lastByte;
	/**
	 * True once byte 0 is complete, at which point lastByte holds that byte.
	 */
	protected boolean headerByteSet;
	
	ReceiveState getState() {
		return state;
	}
	
	StopMode getMode() {
		return mode;
	}
	
	double getSamplesPerBit() {
		return samplesPerBit;
	}
	
	double getQuarterBitLength() {
		return quarterBitLength;
	}
	
	double getFortyPercentBitLength() {
		return fortyPercentBitLength;
	}
	
	double getSixtyPercentBitLength() {
		return sixtyPercentBitLength;
	}
	
	double getThreeQuarterBitLength() {
		return threeQuarterBitLength;
	}
	
	double getOneAndQuarterBitLength() {
		return oneAndQuarterBitLength;
	}
	
	double getOneAndThreeQuartersBitLength() {
		return oneAndThreeQuartersBitLength;
	}
	
	double getTwoAndQuarterBitLength() {
		return twoAndQuarterBitLength;
	}
	
	public AudioPacketDecoder(StopMode mode, int baudRate, int sampleRate, AudioParams[] patterns) {
		this.state = ReceiveState.IDLE;
		this.bufferOne = new byte[MAX_BUFFER_SIZE];
		this.bufferTwo = new byte[MAX_BUFFER_SIZE];
		this.currentBuffer = bufferOne;
		this.completedBuffer = null;
		this.bufferSwitched = false;
		this.byteIndex = 0;
		this.completedLength = 0;
		this.bitMask = -128;
		this.patterns = patterns;
		
		setMode(mode);
		
		// default sample rate, only overridden for 16 kHz
		this.sampleRate = 44100;
		setBaudRate(baudRate);
		
		if (sampleRate == 16000) {
			setSampleRate(sampleRate);
		}
		
		reset();
	}
	
	/**
	 * Allocates fresh buffers, so any completed packet that has not been read is discarded.
	 */
	void reset() {
		state = ReceiveState.IDLE;
		bufferOne = new byte[MAX_BUFFER_SIZE];
		bufferTwo = new byte[MAX_BUFFER_SIZE];
		currentBuffer = bufferOne;
		completedBuffer = null;
		byteIndex = 0;
		completedLength = 0;
		bitMask = -128;
		bufferSwitched = false;
		payloadSize = 0;
		headerSize = 0;
		lastByte = 0;
		headerByteSet = false;
	}
	
	void processBit(byte bit) {
		if (bit == 0) {
			// Buffers are reused between packets, so a 0 bit must be cleared explicitly; a bit
			// value other than 0 or 1 leaves the old bit in place but still uses up a position.
			currentBuffer[byteIndex] &= ~bitMask;
		} else if (bit == 1) {
			currentBuffer[byteIndex] |= bitMask;
		}
		
		bitMask >>= 1;
		// The byte is promoted to int and shifted arithmetically: -128 >> 1 is -64 (0xC0), and
		// masking gives 0x40; after 0x01 the mask reaches 0, marking a full byte.
		bitMask &= 0x7f; // zero the MSB bit, similar to unsigned byte
		
		if (this.byteIndex < 2) {
			if (byteIndex == 0) {
				lastByte = 0;
				headerByteSet = false;
			} else if (byteIndex == 1) {
				lastByte = currentBuffer[0];
				headerByteSet = true;
			}
		}
		
		if (bitMask == 0) {
			bitMask = -128;
			if (this.byteIndex < MAX_BUFFER_SIZE - 1) {
				this.byteIndex++;
			}
			// In LENGTH mode, checkPacket runs after every completed byte, with byteIndex already
			// pointing past that byte.
			if (this.mode == StopMode.SILENCE) {
				;
			} else if (this.mode == StopMode.LENGTH) {
				if (this.patterns != null) {
					checkPacket();
				}
			}
		}
	}
	
	/**
	 * Acts only on a real change. Entering IDLE always drops any partial byte, and in SILENCE mode
	 * it also hands off the buffer of a DATA packet, with completedLength set to the number of
	 * full bytes.
	 */
	void setState(ReceiveState newState) {
		ReceiveState oldState = state;
		
		if (newState != state) {
			this.state = newState;
			
			if (state == ReceiveState.IDLE) {
				//hand the finished buffer over and reset
				if (this.mode == StopMode.SILENCE) {
					if (oldState == ReceiveState.DATA) {
						if(!bufferSwitched) {
							if(currentBuffer == bufferOne) {
								currentBuffer = bufferTwo;
								completedBuffer = bufferOne;
							} else {
								currentBuffer = bufferOne;
								completedBuffer = bufferTwo;
							}
							bufferSwitched = true;
							completedLength = byteIndex;
							byteIndex = 0;
							bitMask = -128;
						}
					}
				} else if (this.mode == StopMode.LENGTH) {
					;
				}
				byteIndex = 0;
				bitMask = -128;
			} else if (this.state == ReceiveState.PREAMBLE) {
				//reset buffer
				bufferSwitched = false;
				payloadSize = 0;
				headerSize = 0;
				byteIndex = 0;
				bitMask = -128;
			} else if (this.state == ReceiveState.DATA) {
				lastByte = 0;
				headerByteSet = false;
			}
		}
		
		if (oldState == state) {
			//no state change
		} else if (oldState == ReceiveState.IDLE && state == ReceiveState.PREAMBLE) {
			//start receiving packet
		} else if (oldState == ReceiveState.PREAMBLE && state == ReceiveState.DATA) {
			//preamble detected, start receiving data
		} else if (oldState == ReceiveState.DATA && state == ReceiveState.IDLE) {
			//packet succesfully received
		} else if (oldState == ReceiveState.PREAMBLE && state == ReceiveState.IDLE) {
			//acquisition of preamble interrupted
		}
	}

	/**
	 * Before any handoff, completedBuffer is null and System.arraycopy throws
	 * NullPointerException.
	 */
	byte[] getPayload() {
		byte[] payload = new byte[completedLength];
		System.arraycopy(completedBuffer, 0, payload, 0, completedLength);
		bufferSwitched = false;
		headerByteSet = false;
		lastByte = 0;
		return payload;
	}
	
	void setMode(StopMode mode) {
		this.mode = mode;
	}
	
	void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		this.samplesPerBit = (double) sampleRate / (double) this.baudRate;
		recomputeThresholds();
	}
	
	void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		this.samplesPerBit = (double) this.sampleRate / (double) this.baudRate;
		recomputeThresholds();
	}
	
	/**
	 * byteIndex 1 means byte 0, the frame type, is complete, and an unknown type aborts to IDLE.
	 * At byteIndex 4, the little-endian length is read from the first four bytes: lengthSize 2 at
	 * offset 2 with bytes 0x10 0x01 gives 272.
	 */
	private boolean checkPacket() {
		int i, j;
		int indexA = 0;
		int indexB = 0;
		
		Boolean correctHeaderReceived = false;
		
		if (byteIndex == 1) {
			indexA = (currentBuffer[0] & 0xff);
			for (i=0; i < patterns.length; i++) {
				if (indexA == patterns[i].frameType) {
					correctHeaderReceived = true;
					headerSize = (int)patterns[i].headerLength;
					break;
				}
			}
			if (!correctHeaderReceived) {
				setState(ReceiveState.IDLE);
			}
		} else if (byteIndex == 4) {
			indexA = (currentBuffer[0] & 0xff);
			for (i=0; i < patterns.length; i++) {
				//check the frame type
				if (indexA == patterns[i].frameType) {
					indexB = 0;
					for (j=0; j<(int)patterns[i].lengthSize; j++) {
						//read the little-endian payload length
						indexB |= (currentBuffer[j+(int)patterns[i].lengthOffset] & 0xff) << (8 * j);
					}

					payloadSize = indexB;
					// Rejects a length that would not fit in a 2048-byte buffer after the header.
					if (payloadSize < 0 || headerSize < 0 || payloadSize > MAX_BUFFER_SIZE - headerSize) {
						setState(ReceiveState.IDLE);
					}
					break;
				}
			}
		} else if (byteIndex > 4) {
			// Only checked from byteIndex 5 onward, so a packet of 4 or fewer bytes still consumes
			// a fifth byte before completing with its declared length.
			if (byteIndex >= (headerSize + payloadSize)) {
				//packet received, stop receiving
				setState(ReceiveState.IDLE);
				if(bufferSwitched!=true) {
					if(currentBuffer == bufferOne) {
						currentBuffer = bufferTwo;
						completedBuffer = bufferOne;
					} else {
						currentBuffer = bufferOne;
						completedBuffer = bufferTwo;
					}
					bufferSwitched = true;
					byteIndex = 0;
					bitMask = -128;
					completedLength = headerSize+payloadSize;
					
					return true;
				}
			}
		}
		return false;
	}
	
	private void recomputeThresholds() {
		// For example, 20 samples per bit gives 5 for a quarter bit, 25 for one and a quarter bits
		// and 120 for six bits.
		this.quarterBitLength = getSamplesPerBit() * 0.25;
		this.fortyPercentBitLength = getSamplesPerBit() * 0.40;
		this.fortyFivePercentBitLength = getSamplesPerBit() * 0.45;
		this.fiftyFivePercentBitLength = getSamplesPerBit() * 0.55;
		this.sixtyPercentBitLength = getSamplesPerBit() * 0.60;
		this.threeQuarterBitLength = getSamplesPerBit() * 0.75;
		this.oneAndQuarterBitLength = getSamplesPerBit() * 1.25;
		this.oneAndThreeQuartersBitLength = getSamplesPerBit() * 1.75;
		this.twoAndQuarterBitLength = getSamplesPerBit() * 2.25;
		this.sixBitLength = getSamplesPerBit() * 6;
	}
	
}
