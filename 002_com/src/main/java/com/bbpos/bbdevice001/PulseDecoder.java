/*
 * Packs a stream of bits into bytes and cuts them into frames, keeping a finished frame in one of
 * two 2048-byte buffers while the next frame fills the other. The caller drives it: setState moves
 * between IDLE, PREAMBLE and DATA, processBit adds one bit at a time, and once frameReady is true
 * copyFrame returns the frame and frees the slot. In SILENCE mode a frame closes when the state
 * drops from DATA to IDLE; in LENGTH mode it closes once the length read from its header has
 * arrived. The constructor also derives pulse-width thresholds from the sample and baud rates.
 */
package com.bbpos.bbdevice001;

final class PulseDecoder {
   /**
    * processBit never reads this state; only setState acts on transitions, resetting or closing
    * the frame.
    */
   enum DecodeState {
      IDLE,
      PREAMBLE,
      DATA;
   }

   private DecodeState state;
   private StopReason mode;
   private int sampleRate;
   private int baudRate;
   private double samplesPerBit;
   /**
    * currentBuffer points at the buffer being filled and completedBuffer at the one holding the
    * last finished frame; the two swap on each completed frame.
    */
   private byte[] bufferA;
   private byte[] bufferB;
   private byte[] currentBuffer;
   private byte[] completedBuffer;
   private int byteIndex;
   private int completedLength;
   /**
    * Single-bit mask for the next bit of the current byte: it starts at -128 (the top bit) and
    * moves down to 1, then becomes 0 once the byte is full.
    */
   private byte bitMask;
   private AudioParams[] patterns;
   /**
    * Payload length read from the frame in LENGTH mode; the frame is complete after dataOffset +
    * headerSkip bytes, where dataOffset is the matched pattern's header length.
    */
   private int headerSkip;
   private int dataOffset;
   private double quarterPeriod;
   private double fortyPercentPeriod;
   private double sixtyPercentPeriod;
   private double threeQuarterPeriod;
   private double oneAndQuarterPeriod;
   private double oneAndThreeQuarterPeriod;
   private double twoAndQuarterPeriod;
   protected double sixBitPeriod;
   protected boolean frameReady;
   /**
    * False while the first byte fills and true from the first bit of the second byte; entering
    * DATA, copyFrame or reset clears it.
    */
   protected boolean outputBit;

   final DecodeState getState() {
      return state;
   }

   final StopReason getMode() {
      return mode;
   }

   final double getSamplesPerBit() {
      return samplesPerBit;
   }

   final double getQuarterPeriod() {
      return quarterPeriod;
   }

   final double getFortyPercentPeriod() {
      return fortyPercentPeriod;
   }

   final double getSixtyPercentPeriod() {
      return sixtyPercentPeriod;
   }

   final double getThreeQuarterPeriod() {
      return threeQuarterPeriod;
   }

   final double getOneAndQuarterPeriod() {
      return oneAndQuarterPeriod;
   }

   final double getOneAndThreeQuarterPeriod() {
      return oneAndThreeQuarterPeriod;
   }

   final double getTwoAndQuarterPeriod() {
      return twoAndQuarterPeriod;
   }

   /**
    * Only 16000 replaces the default of 44100, and any other requested rate is ignored. For
    * example, baudRate 1000 gives 44.1 samples per bit at 44100 and 16.0 at 16000. A baudRate of 0
    * makes samplesPerBit Infinity rather than throwing, because the division is done in double.
    */
   public PulseDecoder(StopReason mode, int baudRate, int requestedSampleRate, AudioParams[] valueConverter) {
      this.state = PulseDecoder.DecodeState.IDLE;
      this.bufferA = new byte[2048];
      this.bufferB = new byte[2048];
      this.currentBuffer = this.bufferA;
      this.completedBuffer = null;
      this.byteIndex = 0;
      this.completedLength = 0;
      this.headerSkip = 0;
      this.dataOffset = 0;
      this.bitMask = -128;
      this.patterns = null;
      this.frameReady = false;
      this.patterns = valueConverter;
      this.mode = mode;
      this.sampleRate = 44100;
      this.baudRate = baudRate;
      this.samplesPerBit = (double)this.sampleRate / (double)this.baudRate;
      this.computeThresholds();
      if (requestedSampleRate == 16000) {
         this.sampleRate = requestedSampleRate;
         this.samplesPerBit = (double)this.sampleRate / (double)this.baudRate;
         this.computeThresholds();
      }

      this.reset();
   }

   /**
    * Returns to IDLE with new empty buffers and a null completedBuffer, so any unread frame is
    * lost. Mode, rates, thresholds and patterns are kept.
    */
   final void reset() {
      this.state = PulseDecoder.DecodeState.IDLE;
      this.bufferA = new byte[2048];
      this.bufferB = new byte[2048];
      this.currentBuffer = this.bufferA;
      this.completedBuffer = null;
      this.byteIndex = 0;
      this.completedLength = 0;
      this.bitMask = -128;
      this.frameReady = false;
      this.headerSkip = 0;
      this.dataOffset = 0;
      this.outputBit = false;
   }

   final void processBit(byte bit) {
      // Bits are packed most significant first into the current byte
      if (bit == 0) {
         byte[] buffer = this.currentBuffer;
         buffer[this.byteIndex] = (byte)(buffer[this.byteIndex] & ~this.bitMask);
      } else if (bit == 1) {
         byte[] buffer = this.currentBuffer;
         buffer[this.byteIndex] = (byte)(buffer[this.byteIndex] | this.bitMask);
      }

      // The arithmetic shift copies the sign bit, so & 127 clears it: -128 becomes -64 and then
      // 64, and later 32 down to 1 and finally 0, giving eight bits per byte.
      this.bitMask = (byte)(this.bitMask >> 1);
      this.bitMask = (byte)(this.bitMask & 127);
      if (this.byteIndex < 2) {
         if (this.byteIndex == 0) {
            this.outputBit = false;
         } else if (this.byteIndex == 1) {
            this.outputBit = true;
         }
      }

      if (this.bitMask == 0) {
         this.bitMask = -128;
         // At index 2047 the index stops advancing, so further bytes overwrite the last slot
         // instead of running past the array.
         if (this.byteIndex < 2047) {
            ++this.byteIndex;
         }

         int firstByte;
         if (this.mode == StopReason.SILENCE) {
            ;
         } else if (this.mode == StopReason.LENGTH && this.patterns != null) {
            firstByte = this.currentBuffer[0] & 255;
            // The frame is kept only when its first byte is the frame type of a pattern, whose
            // header length it takes; otherwise it is dropped after one byte.
            if (this.byteIndex == 1) {
               boolean matched = false;
               AudioParams[] converters = this.patterns;
               int count = converters.length;

               for(int index = 0; index < count; ++index) {
                  if (firstByte == converters[index].frameType) {
                     matched = true;
                     this.dataOffset = (int)converters[index].headerLength;
                     break;
                  }
               }

               // setState resets byteIndex and the mask only if the state is not already IDLE, and
               // in that case the byte is discarded.
               if (!matched) {
                  this.setState(PulseDecoder.DecodeState.IDLE);
               }
            } else if (this.byteIndex == 4) {
               AudioParams[] converters = this.patterns;
               int count = converters.length;

               for(int index = 0; index < count; ++index) {
                  if (firstByte == converters[index].frameType) {
                     // The payload length is the pattern's lengthSize bytes at lengthOffset, low
                     // byte first.
                     this.headerSkip = 0;
                     // For example, lengthOffset 2 and lengthSize 2 with bytes 0x10 and 0x01 at
                     // indexes 2 and 3 give 0x10 | 0x01 << 8 = 272. Only bytes 0 to 3 have arrived
                     // at this point.
                     for(int j = 0; j < (int)converters[index].lengthSize; ++j) {
                        this.headerSkip |= (this.currentBuffer[j + (int)converters[index].lengthOffset] & 255) << 8 * j;
                     }
                     return;
                  }
               }
            } else if (this.byteIndex > 4 && this.byteIndex >= this.dataOffset + this.headerSkip) {
               this.setState(PulseDecoder.DecodeState.IDLE);
               // If copyFrame has not yet taken the previous frame, this frame is dropped and the
               // next frame overwrites its bytes.
               if (!this.frameReady) {
                  // Swap buffers so the finished frame can be read while the next one fills
                  if (this.currentBuffer == this.bufferA) {
                     this.currentBuffer = this.bufferB;
                     this.completedBuffer = this.bufferA;
                  } else {
                     this.currentBuffer = this.bufferA;
                     this.completedBuffer = this.bufferB;
                  }

                  this.frameReady = true;
                  this.byteIndex = 0;
                  this.bitMask = -128;
                  this.completedLength = this.dataOffset + this.headerSkip;
               }
            }
         }
      }

   }

   /**
    * Acts only on a real change of state; calling it with the current state does nothing.
    */
   final void setState(DecodeState newState) {
      DecodeState oldState = this.state;
      if (newState != this.state) {
         this.state = newState;
         if (this.state == PulseDecoder.DecodeState.IDLE) {
            if (this.mode == StopReason.SILENCE) {
               // The frame length is the number of whole bytes received, and the bits of an
               // unfinished byte are dropped, so 20 bits give a completedLength of 2.
               if (oldState == PulseDecoder.DecodeState.DATA && !this.frameReady) {
                  if (this.currentBuffer == this.bufferA) {
                     this.currentBuffer = this.bufferB;
                     this.completedBuffer = this.bufferA;
                  } else {
                     this.currentBuffer = this.bufferA;
                     this.completedBuffer = this.bufferB;
                  }

                  this.frameReady = true;
                  this.completedLength = this.byteIndex;
                  this.byteIndex = 0;
                  this.bitMask = -128;
               }
            } else if (this.mode == StopReason.LENGTH) {
               ;
            }

            this.byteIndex = 0;
            this.bitMask = -128;
         } else if (this.state == PulseDecoder.DecodeState.PREAMBLE) {
            // Clears frameReady, so a frame not yet copied is no longer reported, and clears the
            // LENGTH header values for the new frame.
            this.frameReady = false;
            this.headerSkip = 0;
            this.dataOffset = 0;
            this.byteIndex = 0;
            this.bitMask = -128;
         } else if (this.state == PulseDecoder.DecodeState.DATA) {
            this.outputBit = false;
         }
      }

      if (oldState != this.state) {
         if (oldState == PulseDecoder.DecodeState.IDLE && this.state == PulseDecoder.DecodeState.PREAMBLE) {
            ;
         } else if (oldState == PulseDecoder.DecodeState.PREAMBLE && this.state == PulseDecoder.DecodeState.DATA) {
            ;
         } else if (oldState == PulseDecoder.DecodeState.DATA && this.state == PulseDecoder.DecodeState.IDLE) {
            ;
         } else if (oldState == PulseDecoder.DecodeState.PREAMBLE && this.state == PulseDecoder.DecodeState.IDLE) {
            ;
         }
      }

   }

   /**
    * Call only when frameReady is true: completedBuffer is null after construction or reset, and
    * System.arraycopy then throws NullPointerException. Clearing frameReady lets the next finished
    * frame be swapped in.
    */
   final byte[] copyFrame() {
      byte[] frame = new byte[this.completedLength];
      System.arraycopy(this.completedBuffer, 0, frame, 0, this.completedLength);
      this.frameReady = false;
      this.outputBit = false;
      return frame;
   }

   // Pulse width thresholds, in samples, derived from the bit period
   private void computeThresholds() {
      // With 44.1 samples per bit these give 11.025, 17.64, 26.46, 33.075, 55.125, 77.175, 99.225
      // and 264.6.
      this.quarterPeriod = this.samplesPerBit * 0.25;
      this.fortyPercentPeriod = this.samplesPerBit * 0.4;
      this.sixtyPercentPeriod = this.samplesPerBit * 0.6;
      this.threeQuarterPeriod = this.samplesPerBit * 0.75;
      this.oneAndQuarterPeriod = this.samplesPerBit * 1.25;
      this.oneAndThreeQuarterPeriod = this.samplesPerBit * 1.75;
      this.twoAndQuarterPeriod = this.samplesPerBit * 2.25;
      this.sixBitPeriod = this.samplesPerBit * 6.0;
   }
}
