/*
 * Talks to the reader over the USB ACM serial device /dev/ttyACM0 as a singleton Vpos. Frames are
 * read as on the UART link: a 0x4D marker, a two-byte length, the payload and one trailing byte.
 * open waits one second after opening, and destroy only closes the port, since this link has no
 * power switching.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbVpos extends Vpos {
	private static UsbVpos instance = null;
	/**
	 * Public, so other classes can reach the port and its streams directly; close sets all three
	 * to null.
	 */
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	private boolean connected = false;

	private UsbVpos() {
	}

	public static UsbVpos getInstance() {
		if (instance == null) {
			instance = new UsbVpos();
		}
		return instance;
	}

	@Override
	protected boolean checkContext(Context context) {
		return true;
	}

	@Override
	protected void setAddress(String addr) {

	}

	@Override
	protected String getAddress() {
		return null;
	}

	protected void clearInstance() {
		instance = null;
	}

	private boolean openUsbPort() {
		try {
			// Unlike the UART link, no power step comes before this, and the first SerialPort
			// argument is false.
			serialPort = new SerialPort(false, "/system/xbin/su",new File("/dev/ttyACM0"), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			Logger.error("[VPosUsb] SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error("[VPosUsb] SerialPort IOException");
			return false;
		}
	}

	@Override
	protected boolean isUsb() {
		return true;
	}

	@Override
	public boolean open() {
		
		// Returns early when already connected. The one-second pause follows every fresh attempt,
		// even a failed one.
		if (connected)
			return connected;
		// get the port
		connected = openUsbPort();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return connected;
	}

	@Override
	public void close() {
		// The stop flag goes up first so a waiting readByte loop ends. connected is cleared last,
		// after the port is released, even if closing it throws.
		setStopRead(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignore) {
				}
				outputStream = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {
				}
				inputStream = null;
			}
			try {
				serialPort.close();
			} catch (Exception e) {
			}
			serialPort = null;
		}
		connected = false;
	}

	@Override
	public byte[] read() {
		Logger.error("[VPosUsb] read()");
		byte[] result = new byte[0];
		try {
			result = readFrame();
			if (result.length > 0) {
				Logger.info("READ: " + HexUtils.byteArray2Hex(result));
			} else {
				Logger.info("[VPosUsb] read frame failed");
			}
		} catch (IOException e) {
			Logger.error("read IOException");
			e.printStackTrace();
		}
		return result;
	}

	private byte readByte(InputStream is) throws IOException {
		byte c = 0;

		int t = is.read();
		Logger.error("[VPosUsb] readInputStream ret = " + t);
		// On -1 it keeps polling until data arrives or the stop flag is set, then returns 0, which
		// readFrame discards through its own stop check.
		if (t == -1) {
			do {
				if (isStopRead()) {
					return c;
				}
				t = is.read();
			} while (t == -1);
		}
		c = (byte) t;
		return c;
	}

	// 3-byte header: 0x4D marker followed by a 2-byte payload length
	private byte[] readFrame() throws IOException {
		byte lengthBuff[] = new byte[3];
		int length = 0;
		byte buff[] = new byte[0];

		// Slot 0 is overwritten until it holds 0x4D, dropping any stray bytes ahead of a frame.
		for (int i = 0; i < lengthBuff.length; ) {
			if (isStopRead()) {
				return new byte[0];
			}
			lengthBuff[i] = readByte(inputStream);
			if (lengthBuff[0] == (byte) 0x4D) {
				i++;
			}
		}

		// Low byte plus high byte times 256, both unsigned, plus 4 for the header and one trailing byte.
		// For example, 4D 00 10 gives a 20-byte frame.
		length = lengthBuff[2];
		if (length < 0)
			length += 256;
		length += (lengthBuff[1] & 0xFF) * 256;
		length += 3 + 1;
		buff = new byte[length];

		// Reads the payload and the trailing byte into the slots after the header.
		for (int j = 0; j < length - 3; j++) {
			if (isStopRead()) {
				return new byte[0];
			}
			buff[3 + j] = readByte(inputStream);
		}

		System.arraycopy(lengthBuff, 0, buff, 0, 3);
		return buff;
	}

	@Override
	public void write(byte[] bytes) {
		try {
			// Errors are only logged; callers are not told that the write failed.
			outputStream.write(bytes);
			outputStream.flush();

			Logger.info("WRITE: " + HexUtils.byteArray2Hex(bytes));
		} catch (IOException e) {
			Logger.error("[VPosUsb] write IOException");
		}
	}
	
	@Override
	protected void destroy(){
		close();
	}
}
