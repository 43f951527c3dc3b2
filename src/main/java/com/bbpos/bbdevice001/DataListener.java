/*
 * Builds a session's reader and writer from whichever connection pieces are passed, then
 * reassembles incoming chunks into frames. The constructor prefers the socket's streams over the
 * passed ones, a pipe over a plain stream for reading, and a stream over GATT for writing; audio
 * mode then replaces both. Readers call onData on their own thread, so the shared buffer is locked
 * for every append, split and reset. Sends go through write, which reports COMM_LINK_UNINITIALIZED
 * when no writer was chosen, and exit stops the reader before closing the writer and socket.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

/**
 * The link of one session: it writes the command layer's frames to the connection and collects
 * the bytes its reader hands in (onData) into whole frames for parseResponse. A frame is a 5-byte
 * header (2-byte code, type/status byte, 2-byte payload length), the payload and one checksum
 * byte.
 */
class DataListener {

	/**
	 * Block length of each connection type, sent to the device as DF39. The code fixes none of
	 * the values; these are sizes each transport carries in one piece.
	 */
	protected static final Hashtable<CalibrationListener.AudioMode, Integer> frameLengths = new Hashtable<CalibrationListener.AudioMode, Integer>();
	static {
		frameLengths.put(CalibrationListener.AudioMode.AUDIO, 256);
		frameLengths.put(CalibrationListener.AudioMode.BLUETOOTH_2, 1024);
		frameLengths.put(CalibrationListener.AudioMode.BLUETOOTH_4, 512);
		frameLengths.put(CalibrationListener.AudioMode.SERIAL, 1024);
		frameLengths.put(CalibrationListener.AudioMode.USB, 1024);
	}

	private final CalibrationListener controller;
	private final BBDeviceServiceClass_BTv4 service;
	private final CalibrationListener.AudioMode mode;
	private StartStopTask reader;
	private DataSender writer;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private BluetoothSocket socket;

	/**
	 * Only the audio link needs to be woken up before a command; the other links are ready once
	 * their streams are open.
	 */
	protected boolean linkReady;

	protected DataListener(CalibrationListener controller, BBDeviceServiceClass_BTv4 service, CalibrationListener.AudioMode mode,
			BluetoothSocket socket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, PipedInputStream pipedInputStream,
			boolean secure, Object callback, Hashtable<String, String> autoConfigSettings, InputStream inputStream, OutputStream outputStream,
			PipedInputStream cardReaderPipedInputStream, PipedOutputStream cardReaderPipedOutputStream) {
		this.controller = controller;
		this.service = service;
		this.mode = mode;
		this.socket = socket;
		// If the socket's streams cannot be opened, the constructor returns before any reader or
		// writer is set, so later sends report COMM_LINK_UNINITIALIZED and linkReady keeps its
		// default of false.
		try {
			if (socket != null) {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			}
		} catch (IOException e) {
			controller.onError(CalibrationListener.Error.COMM_ERROR, e.getMessage());
			return;
		}
		// When both a pipe and a stream are given, the pipe wins for reading.
		if (pipedInputStream != null) {
			reader = new PipedStreamReader(this, pipedInputStream);
		} else if (inputStream != null) {
			reader = new StreamReader(this, inputStream);
		}
		if (outputStream != null) {
			writer = new StreamWriter(outputStream);
		} else if (cardReaderPipedOutputStream != null) {
			writer = new StreamWriter(cardReaderPipedOutputStream);
		} else if (bluetoothGatt != null && characteristic != null) {
			// BLE: written on the session's characteristic, each chunk waiting on the lock (callback)
			GattUuids.CHARACTERISTIC_UUID = characteristic.getUuid();
			writer = new GattWriter(bluetoothGatt, characteristic, callback);
		}
		// This overrides any reader and writer chosen above, and also stores them in
		// AudioCalibrator's static fields.
		if (mode == CalibrationListener.AudioMode.AUDIO) {
			// The audio jack: frames go out as tones and come back through the recorder.
			reader = AudioCalibrator.audioRecorder = new AudioRecorder(this);
			writer = AudioCalibrator.audioPlayer = new AudioTrackSignalSender((AudioManager) controller.context.getSystemService(Context.AUDIO_SERVICE));
		}
		// Reading starts here, so onData can run as soon as the reader's thread delivers a chunk.
		if (reader != null) {
			reader.start();
		}
		linkReady = mode != CalibrationListener.AudioMode.AUDIO;
	}

	protected CalibrationListener.AudioMode getMode() {
		return mode;
	}

	protected void startLink() {
		// The link counts as ready only if a writer was created.
		linkReady = writer != null;
	}

	protected void stopLink() {
		linkReady = false;
	}

	protected void resetState() {
		// Same lock as onData, so a reset never lands in the middle of splitting a chunk.
		synchronized (buffer) {
			buffer.reset();
		}
	}

	protected void send(Packet packet) {
		if (packet != null) {
			write(packet.toBytes());
		}
	}

	/**
	 * Sends a frame that the caller has already built, as hex.
	 */
	protected void send(String hex) {
		write(BytesToText.hexToBytes(hex));
	}

	private void write(byte[] bytes) {
		if (writer == null) {
			controller.onError(CalibrationListener.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		writer.send(bytes);
	}

	/**
	 * Called by the readers with each chunk read. Whole frames are passed on in order; a partial
	 * frame waits for the rest.
	 */
	protected void onData(byte[] data) {
		synchronized (buffer) {
			buffer.write(data, 0, data.length);
			byte[] all = buffer.toByteArray();
			int offset = 0;
			// Example: 9 bytes buffered whose length bytes are 00 04 need 4 + 6 = 10, so the loop
			// waits; once a tenth byte arrives, one 10-byte frame is passed on and offset becomes
			// 10.
			while (all.length - offset >= 5) {
				int len = ((all[offset + 3] & 0xFF) << 8) | (all[offset + 4] & 0xFF);
				// A frame is the 5-byte header, len payload bytes and one checksum byte, hence len
				// + 6.
				if (all.length - offset < len + 6) {
					break;
				}
				byte[] frame = new byte[len + 6];
				System.arraycopy(all, offset, frame, 0, frame.length);
				offset += frame.length;
				service.parseResponse(frame, false);
			}
			// Only the bytes of a trailing partial frame are kept for the next chunk.
			buffer.reset();
			buffer.write(all, offset, all.length - offset);
		}
	}

	protected void onPacketStart() {
		resetState();
	}

	protected void onPacketEnd() {
	}

	/**
	 * Stops reading and writing; the session keeps its mode until exit.
	 */
	protected void stop() {
		if (reader != null) {
			reader.stop();
		}
		linkReady = false;
	}

	protected void exit() {
		stop();
		if (writer != null) {
			writer.close();
		}
		if (socket != null) {
			// A failure to close the socket is ignored, since the session is ending anyway.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
