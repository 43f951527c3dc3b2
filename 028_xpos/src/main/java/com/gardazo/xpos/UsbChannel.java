/*
 * Talks to a device over the USB serial node /dev/ttyACM0 through one shared instance, using the
 * same 'M'-headed frame format as the UART channel. open creates the port and waits a second, read
 * collects one frame, and write sends raw bytes and flushes. close sets the timed-out flag so
 * waiting reads stop, then releases the streams. No power or routing files are touched here.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbChannel extends ApduChannel {

	private static UsbChannel instance = null;

	public SerialPort serialPort = null;
	public InputStream input = null;
	public OutputStream output = null;
	private boolean opened = false;

	private UsbChannel() {
		
	}

	public static UsbChannel getInstance() {
		if (instance == null)
			instance = new UsbChannel();
		return instance;
	}


	/**
	 * Opens the port and stores its streams; a SecurityException or IOException is logged and
	 * yields false.
	 */
	private boolean resetState() {
		try {
			serialPort = new SerialPort(false, "/system/xbin/su", new File("/dev/ttyACM0"), 115200, 0);
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			PosLog.logDebug("[VPosUsb] SerialPort SecurityException");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logDebug("[VPosUsb] SerialPort IOException");
		}
		return false;
	}

	@Override
	public boolean open() {

		if (opened) {
			return opened;
		}
		opened = resetState();
		try {
			// Waits one second after the open attempt, whether or not it succeeded.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close() {
		setTimedOut(true);
		if (serialPort != null) {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
				// Each stream reference is cleared even when its close throws, so a later close
				// call skips it.
				output = null;
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
				input = null;
			}
			try {
				serialPort.close();
			} catch (Exception e) {
			}
			// The port reference is cleared even after a failed close.
			serialPort = null;

		}
		opened = false;
	}

	
	
	@Override
	public byte[] read() {
		PosLog.logDebug("[VPosUsb] read()");
		byte[] buffer = new byte[0];
		try {
			buffer = readPacket();
			if (buffer.length > 0) {
				PosLog.logInfo("READ: " + HexUtil.bytesToHex(buffer));
			} else {
				PosLog.logInfo("[VPosUsb] read frame failed");
			}
		} catch (IOException e) {
			PosLog.logDebug("read IOException");
			e.printStackTrace();
		}
		return buffer;
	}

	
	private byte readByte(InputStream in) throws IOException {
		byte data = 0;
		int ret = in.read();
		PosLog.logDebug("[VPosUsb] readInputStream ret = " + ret);
		if(ret == -1)
		{
			// Retries while read() returns -1; a timeout yields 0.
			while (ret == -1) {
				if (isTimedOut())
					return 0;
				ret = in.read();
				
			}
		}
		data = (byte) ret;
		return data;
	}
	

	private byte[] readPacket() throws IOException {
		byte[] buffer = new byte[3];
		int i = 0;
		byte[] packet = new byte[0];
		while (i < buffer.length) {
			if (isTimedOut())
				return new byte[0];
			buffer[i] = readByte(input);
			// Hunts for 'M' by overwriting slot 0, then takes the next two bytes as a big-endian
			// length.
			if (buffer[0] == 'M') {
				i++;
			}
		}
		int count = buffer[2];
		if (count < 0) {
			count += 256;
		}
		count += 256 * (buffer[1] & 0xFF);
		int frameTotal = 1 + 3 + count;
		packet = new byte[frameTotal];
		// Reads count+1 bytes after the header; the header 'M',0x00,0x05 gives a 9-byte packet.
		for (int j = 0; j < 1 + count; j++) {
			if (isTimedOut())
				return new byte[0];
			packet[3 + j] = readByte(input);
		}
		System.arraycopy(buffer, 0, packet, 0, 3);
		return packet;
	}

	
	

	@Override
	public void write(byte[] data) {
		try {
			output.write(data);
			output.flush();
			PosLog.logInfo("WRITE: " + HexUtil.bytesToHex(data));
		} catch (IOException e) {
			PosLog.logDebug("[VPosUsb] write IOException");
		}
	}

	protected void resetInstance() {
		instance = null;
	}

	@Override
	protected boolean setContext(Context context) {
		return true;
	}

	@Override
	protected void connect(String address) {
	}

	@Override
	protected String getAddress() {
		return null;
	}

	@Override
	protected boolean isOpen() {
		// Reports true whether or not the port was opened.
		return true;
	}

	@Override
	protected void destroy() {
		// Only closes the port; no power is switched here.
		close();
	}

}
