/*
 * Drives a point-of-sale device over the USB serial node /dev/ttyACM0, with no power or switch
 * control. openConnection opens the port, read returns one length-prefixed frame, and write sends
 * raw bytes. close sets needQuit so readByte and readFrame stop waiting and return.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_sdk.DspSerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbPosChannel extends PosChannel {
	private static UsbPosChannel instance = null;

	public static UsbPosChannel getInstance() {
		if (null == instance) {
			instance = new UsbPosChannel();
		}
		return instance;
	}

	/**
	 * Public, so other code can use the streams directly; close sets them to null.
	 */
	public DspSerialPort serialPort;
	public InputStream inputStream;
	public OutputStream outputStream;
	private boolean opened;

	private UsbPosChannel() {

		serialPort = null;
		inputStream = null;
		outputStream = null;
		opened = false;
	}

	@Override
	public boolean setContext(Context context) {
		// do nothing
		return true;
	}

	private boolean openPort() {
		try {
			// Opened at 115200 baud; a SecurityException or IOException is logged and reported as
			// false.
			serialPort = new DspSerialPort(false,"/system/xbin/su", new File("/dev/ttyACM0"), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			PosLogger.logDebug("[VPosUsb] SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			PosLogger.logDebug("[VPosUsb] SerialPort IOException");
			return false;
		}
	}

	@Override
	public boolean openConnection() {
		if (opened) {
			return opened;
		}
		opened = openPort();
		try {
			// Waits 1 s after each open attempt, successful or not.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close() {
		// Setting needQuit first lets a reader blocked in readByte leave its loop before the
		// streams close.
		setNeedQuit(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e1) {
					// do nothing
				}
				// Cleared outside the try, so the field is null even when close throws.
				outputStream = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					// do nothing
				}
				inputStream = null;
			}
			try{
				serialPort.close();
			}catch(Exception e){
				
			}

			serialPort = null;
		}
		// Cleared last, after the port is released, so a later openConnection opens it again.
		opened = false;
	}

	@Override
	public byte[] read() {
		PosLogger.logDebug("[VPosUsb] read()");
		byte[] b = new byte[0];
		try {
			b = readFrame();
			if (b.length > 0) {
				PosLogger.logInfo("READ: "+ByteUtil.byteArray2Hex(b));
			} else {
				PosLogger.logInfo("[VPosUsb] read frame failed");
			}
		} catch (IOException e) {

			PosLogger.logDebug("read IOException");

			e.printStackTrace();

		}
		return b;
	}

	/**
	 * Loops while read returns -1 until a byte arrives or needQuit is set, returning 0 in the quit
	 * case.
	 */
	private byte readByte(InputStream in) throws IOException {
		byte[] buffer = new byte[1];
		int ret;
		ret = in.read();
		PosLogger.logDebug("[VPosUsb] readInputStream ret = " + ret);

		if (ret == -1) {
			do {
				if (isNeedQuit()) {
					return buffer[0];
				}
				ret = in.read();
			} while (ret == -1);
		}
		buffer[0] = (byte) ret;
		return buffer[0];
	}

	/**
	 * Same frame format as the UART channel: 0x4D, two length bytes high first, payload and one
	 * trailing byte.
	 */
	private byte[] readFrame() throws IOException {
		byte[] lens = new byte[3];
		int len = 0;
		 byte[] others = new byte[0];
		int backLen = 0;
		// wait for the 0x4D frame start, then read the two length bytes
		for (int i = 0; i < lens.length; i++) {
			if (isNeedQuit()) {
				return new byte[0];
			}
			lens[i] = readByte(inputStream);
			if (lens[0] != 0x4D) {
				i = -1;
			}
		}

		// Low byte is made unsigned by adding 256 when negative, e.g. -1 becomes 255.
		len = lens[2];
		if (len < 0) {
			len += 256;
		}
		len += (lens[1] & 0xFF) * 256;
		backLen = 1 + 1 + 1 + len + 1;
		others = new byte[backLen];
		for (int i = 0; i < len + 1; i++) {
			if (isNeedQuit()) {
				return new byte[0];
			}
			others[3 + i] = readByte(inputStream);
		}
		System.arraycopy(lens, 0, others, 0, 3);
		return others;
	}

	@Override
	public void write(byte[] b) {
		try {
			// Throws no IOException to the caller; a failed write is only logged.
			outputStream.write(b);
			outputStream.flush();
			PosLogger.logInfo("WRITE: "+ByteUtil.byteArray2Hex(b));
		} catch (IOException e) {
			PosLogger.logDebug("[VPosUsb] write IOException");
		}
		return;
	}

	@Override
	protected void connectTo(String address) {
		// do nothing
	}

	@Override
	protected String getAddress() {
		return null;
	}

	@Override
	protected boolean isConnected() {
		// Reports true regardless of whether the port is open.
		return true;
	}

	@Override
	protected void destroy() {
		// Only closes the port; this channel has no power to switch off.
		close();
	}


	/**
	 * Drops the shared instance so getInstance creates a fresh one.
	 */
	protected void resetInstance() {
		instance = null;
	}
}
