/*
 * Carries device messages over the phone's audio path. A player thread plays audio frames the
 * kernel produces, and a recorder thread feeds microphone samples into the kernel for decoding.
 * open starts both threads, and write configures the kernel with paras once per open and then
 * sends a message, polling status until it goes out. read then polls decoded bytes until a whole
 * framed reply is buffered. Shared flags (opened, ready, needsConfig, aborted) gate these steps,
 * and close or a failing worker sets aborted and the quit flag so waiting loops end.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;

import java.util.Hashtable;

public class VposAudio extends BaseChannel {

	private A01Kernel kernel = null;
	private boolean opened = false;
	/**
	 * Lazily created by getInstance and cleared by resetInstance.
	 */
	private static VposAudio instance = null;

	private AudioTrack audioTrack;
	private int minBufSize;

	private Thread playThread = null, recordThread = null;
	private AudioRecord audioRecord;
	private int recBufSize;

	/**
	 * Volatile because each worker polls its flag while stopRecorder or stopPlayer sets it from
	 * the caller's thread.
	 */
	private volatile boolean recordStopped = false;
	private volatile boolean playStopped = false;
	/**
	 * Set only after configure or write sees the expected kernel status; read returns an empty
	 * array without it.
	 */
	private boolean ready = false;
	/**
	 * True until a configure succeeds after open, so write sends paras once per open.
	 */
	private boolean needsConfig = false;
	
	private final int frequency = 44100;
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; 
	private static final boolean enabled = true;
	/**
	 * Multiplier on the AudioTrack minimum buffer size, replaced from the audio config in
	 * loadParams.
	 */
	private int playBufSize = 2;
	private BassBoost bassBoost = null;
	
	/**
	 * Configuration bytes passed to the kernel by configure; empty until loadParams runs.
	 */
	private byte[] paras = new byte[0];
	
	private VposAudio() {
		kernel = A01Kernel.getInstance();
		needsConfig = true;
	}

	public static VposAudio getInstance() {
		if (instance == null) {
			instance = new VposAudio();
		}
		return instance;
	}
	
	/**
	 * Reads the audio settings from SdkUtils and pushes the two jump thresholds into the kernel.
	 * Each Integer or Boolean cast is unboxed, so a missing key throws NullPointerException out of
	 * open.
	 */
	private void loadParams() {
		Hashtable<String, Object> audioConfig = SdkUtils.getAudioConfig();
		playBufSize = (Integer)audioConfig.get("PLAY_BUF_SIZE_COO");
		int audio_decode_config_index = (Integer)audioConfig.get("audio_decode_config_index");
		int positive = (Integer)audioConfig.get("positive");
		int negatvie = (Integer)audioConfig.get("negatvie");
		audioControl = (Boolean)audioConfig.get("audioControl");
		paras = (byte[])audioConfig.get("paras");
		
		AppLog.trace("PLAY_BUF_SIZE_COO=" + playBufSize 
				+ ", positive=" + positive
				+ ", negatvie=" + negatvie
				+ ", audioControl=" + audioControl);
		
		AppLog.trace("paras[" + audio_decode_config_index + "]: " + HexUtil.byteArray2Hex(paras));
		
		kernel.java_set_jump_threshold_positive(positive, negatvie);
	}
	
	@Override
	public boolean open() {
		// Parameters reload on every call, even when the channel is already open and returns
		// early.
		loadParams();

		if (opened) return true;
		// Kernel is initialised before either worker thread starts using it.
		kernel.java_mobile_init();
		opened = true;
		ready = false;
		needsConfig = true;
        AppLog.debug("VposAudio: open");
		try {
			startPlayer(frequency, channelConfig, audioEncoding, (float)0.9);
			startRecorder(frequency, channelConfig, audioEncoding);
			return true;
		} catch (Exception e) {
            AppLog.debug("VposAudio: open Exception");
			e.printStackTrace();
			// If the player failed before its thread started, the track is released here because
			// only PlayAudioThread releases it otherwise.
			if (playThread == null && audioTrack != null) {
				audioTrack.release();
			}
			stopRecorder();
			stopPlayer();
			opened = false;
			return false;
		}

	}

	@Override
	public void close() {
        AppLog.debug("VposAudio: close");
		// aborted ends any configure or write loop, the quit flag ends read, and both stop calls
		// join their workers before opened is cleared.
		aborted = true;
		setNeedQuit(true);
		stopRecorder();
		stopPlayer();
		opened = false;
		setWriteFlag(false);
	}

	@Override
	public byte[] read() {
		try {
			// Without a successful write there is no reply to wait for.
			if (!ready) {
                AppLog.debug("VposAudio: write error");
				return new byte[0];	
			}

			byte[] allArr = new byte[0];
			// A reply growing past 2048 bytes makes arraycopy throw, and the outer catch returns
			// an empty array.
			byte[] arrs = new byte[2048];
			byte[] len = new byte[3];

			int flag = 0;
			int backLen = 0;
			int lenNum = 0;
			int num = 0;
			int len_nu = 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

            AppLog.debug("VposAudio: read >>>>" + isNeedQuit());
			kernel.java_mobile_init_receive();
			// Polls every 500 ms until a whole frame is buffered or the quit flag is set; this
			// loop has no other exit.
			for (;;) {
				if (isNeedQuit()) {
                    AppLog.debug("VposAudio: read is need Quit");
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] b = kernel.java_mobile_get_string();

				if (b != null && b.length > 0) {
					flag = 0;
					System.arraycopy(b, 0, arrs, backLen, b.length);
					backLen += b.length;
				} else if (flag >= 0) {
					flag = 0;
					kernel.java_mobile_conntinue_receive();
				} else {
					flag++;
				}
				// A frame starts with byte 77, and bytes 1 and 2 give the payload length, high
				// then low, with the low byte converted from signed. Example: header 77, 0x01,
				// 0x20 gives 256 + 32 = 288, so lenNum = 1 + 3 + 288 = 292.
				if ((backLen > 3) && (arrs[0] == 77)) {
                    AppLog.debug("backlen = " + backLen);
					System.arraycopy(arrs, 0, len, 0, 3);
					num = len[2];
					if (num < 0) {
						num += 256;
					}
					len_nu = len[1] * 256;
					num += len_nu;
                    AppLog.debug("len = " + num);
					lenNum = 1 + 3 + num;
				}

				// Once enough bytes are buffered, exactly lenNum bytes are copied out and any
				// extra bytes are dropped.
				if ((lenNum != 0) && (backLen >= lenNum)) {
					allArr = new byte[lenNum];
					System.arraycopy(arrs, 0, allArr, 0, lenNum);
					break;
				}
			}

			return allArr;
		} catch (Exception e) {
            AppLog.debug("VposAudio: read Exception");
		}
		return new byte[0];
	}

	/**
	 * Sends paras and polls every 100 ms for status 4. After every 11 polls without it, the
	 * counter resets and paras are resent, for three rounds in all, so it gives up after about 33
	 * polls (3.3 s).
	 */
	private boolean configure() {
        AppLog.debug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
		ready = false;
		aborted = false;
		try {
			kernel.java_mobile_init();
			kernel.java_mobile_para_cfg(paras);
			
			int i = 0, j = 3;
			for(;j!=0;) {
				if (aborted)  return false;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The returned bytes are discarded; only the status that follows is examined.
				kernel.java_mobile_get_string();

				int state = kernel.java_mobile_pull_status();
				if (state == 4) {
                    AppLog.debug("VposAudio: config state = " + state);
					ready = true;
					return true;
				} else {
					if (i++ == 10) {
                        AppLog.debug("VposAudio: config error time out");
						i = 0;
						j--;

						if (j != 0) {
                            AppLog.debug("VposAudio: config java_mobile_continue_send_data ");
							kernel.java_mobile_para_cfg(paras);
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Set by close and by a failing worker; configure and write reset it on entry and return early
	 * when they see it set.
	 */
	private boolean aborted = false;
	
	@Override
	public void write(byte[] msg) {
		AppLog.trace("Write: " + HexUtil.byteArray2Hex(msg));
		// Cleared first so callers see false until this send succeeds.
		setWriteFlag(false);	
        AppLog.debug("VposAudio: write>>>>>>>>>>>>>>>>");
		try {
			if (needsConfig) {
				boolean ok = configure();
				if (!ok) {
					ready = false;
					return;
				}
				// Cleared only after success, so a failed configure is retried on the next write.
				needsConfig = false;
			} 

			ready = false;
			aborted = false;
			kernel.java_mobile_init();
			kernel.java_mobile_send_data(msg);

			int j = 6;
			int i = 0;

			for (; j != 0;) {
				if (aborted) return;	

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				kernel.java_mobile_get_string();
				int status = kernel.java_mobile_pull_status();
				if (status == 3) {
                    AppLog.trace("VposAudio: write state = " + status);
                    ready = true;
                    setWriteFlag(true);
					return;
				} else {
					if (i++ == 10) {
                        AppLog.trace("VposAudio: write error time out");
						i = 0;
						j--;
						if (j != 0) {
                            AppLog.trace("VposAudio: write java_mobile_continue_send_data ");
							kernel.java_mobile_continue_send_data();
						}
					}
				}
			}

		} catch (Exception e) {
            AppLog.debug("VposAudio: write Exception");
		}
		ready = false;
	}

	/**
	 * Worker that pulls audio chunks from the kernel and plays each one, starting the track,
	 * writing, sleeping 100 ms and stopping it. It releases the track when playStopped ends the
	 * loop.
	 */
	private class PlayAudioThread implements Runnable {

		private AudioTrack audioTrack;

		protected PlayAudioThread(AudioTrack audioTrack) {
			this.audioTrack = audioTrack;
		}

		@Override
		public void run() {
			try {
				while (!playStopped) {
					byte[] b = kernel.java_mobile_pull_audio_data();

					if (b != null && b.length > 0) {
						AppLog.trace("play audio len = " + b.length);
						audioTrack.play();
						int r = audioTrack.write(b, 0, b.length);
						if (r != b.length) {
							AppLog.trace("[VposAudio] audio play error: " + r);
						} 
						Thread.sleep(100);
						audioTrack.stop();
					} 
				}
				audioTrack.release(); 
                AppLog.debug("VposAudio: PlayAudioThread worker stopped");
			} catch (Exception e) {
				e.printStackTrace();
                AppLog.debug("VposAudio: PlayAudioThread Exception");
				aborted = true;
				setNeedQuit(true);
				opened = false;
				setWriteFlag(false);
			}
			this.audioTrack = null;
		}
	}

	/**
	 * Worker running at urgent audio priority that reads microphone data in chunks of up to
	 * recBufSize bytes. Each non-empty chunk goes to the kernel decoder, and the recorder is
	 * stopped and released when recordStopped ends the loop.
	 */
	private class RecorderThread implements Runnable {
		private AudioRecord audioRecord;
		private int recBufSize;

		protected RecorderThread(AudioRecord audioRecord, int recBufSize) {
			this.audioRecord = audioRecord;
			this.recBufSize = recBufSize;
		}

		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				audioRecord.startRecording();	
				while (recordStopped == false) {
					byte[] buffer = new byte[recBufSize];
					int bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
					if (bufferReadResult > 0) {
						// Only the bytes actually read are passed on, so the decoder never sees an
						// unfilled buffer tail.
						byte[] tmpBuf = new byte[bufferReadResult];
						System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
						kernel.java_mobile_decode_audio(tmpBuf);
					}
				}
				audioRecord.stop();
				audioRecord.release();
                AppLog.debug("VposAudio: RecorderThread worker stopped");
			} catch (Exception e) {
				e.printStackTrace();
                AppLog.debug("VposAudio: RecorderThread Exception");
				aborted = true;
				setNeedQuit(true);
				opened = false;
				setWriteFlag(false);
			}
			this.audioRecord = null;
		}
	}

	private void startPlayer(int sampleRateInHz, int channelConfig,
			int audioEncoding, float playerVolumeSize) {

		// Track buffer is the minimum size times playBufSize; for a minimum of 4096 bytes and the
		// default 2, that is 8192.
		minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
				channelConfig, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
				channelConfig, audioEncoding,
				minBufSize * playBufSize, AudioTrack.MODE_STREAM);

		// When audioControl is set, a bass boost at zero strength is attached to the track's
		// session.
		if (audioControl) {
            AppLog.debug("----------------audio control is working now!----------------");
			bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
			bassBoost.setStrength((short) 0);
			bassBoost.setEnabled(true);
		}

		playStopped = false;
		playThread = new Thread(new PlayAudioThread(audioTrack));
		playThread.start();
	}

	private void stopPlayer() {
		// Flag set before interrupt and join so the loop exits; join waits until the worker has
		// finished with the track.
		playStopped = true;
		if (playThread != null) {
			try {
				playThread.interrupt();
				playThread.join();
				playThread = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (bassBoost != null) {
			bassBoost.release();
		}
		audioTrack = null;
	}

	private void startRecorder(int sampleRateInHz, int channelConfig,
			int audioEncoding) {
		// 音频获取源
		int audioSource = MediaRecorder.AudioSource.MIC;

		recBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
				audioEncoding);

		AppLog.debug("startRecorder recBufSize=" + recBufSize);
		// Recorder buffer is at least 4096 bytes, and the worker reads ten times this per call,
		// for example 40960 bytes when the floor applies.
		if (recBufSize < 4096) {
			recBufSize = 4096;
		}

		audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
				audioEncoding, recBufSize);

		recordStopped = false;
		recordThread = new Thread(new RecorderThread(audioRecord, recBufSize*10));
		recordThread.start();
	}

	private void stopRecorder() {

		// Same order as stopPlayer: flag, interrupt, then join.
		recordStopped = true;
		if (recordThread != null) {
			try {
				recordThread.interrupt();
				recordThread.join();
				recordThread = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		audioRecord = null;
	}

    /**
     * The next getInstance builds a new channel.
     */
    protected void resetInstance() {
        instance = null;
    }
    
    @Override
    protected void setDeviceAddress(String address) {
    }

    @Override
    protected String getDeviceAddress() {
    	return null;
    }

    /**
     * Means only that open succeeded, not that configure has run.
     */
    @Override
    protected boolean isReady() {
    	return opened;
    }

    @Override
    protected void destroy() {
    }
}
