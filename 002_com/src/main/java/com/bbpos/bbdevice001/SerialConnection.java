/*
 * Opens a serial device node once and hands its input and output streams to a DeviceController,
 * and later closes it and notifies the same handler. The state field lets close act only after a
 * successful open.
 */
package com.bbpos.bbdevice001;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SerialConnection {
	private DeviceController handler;
	private int state;
	private SerialPort port;
	private OutputStream output;
	private InputStream input;
	
	protected SerialConnection(DeviceController handler) {
        this.handler = handler;
    }
	
	/**
	 * Values of the current connection state
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTED = 3;
	
	protected synchronized void open() {
		if (port == null) {
			try {
				// On failure port stays null, so open returns without changing state or notifying
				// the handler, and a later call retries.
				port = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (port == null) {
				return;
			}
			output = port.getOutputStream();
			input = port.getInputStream();
			setState(STATE_CONNECTED);
			handler.onSerialPortOpened(input, output);
		}
	}
	    
    
	private synchronized void setState(int state) {
		this.state = state;
    }
	
	/**
	 * Closes the serial port and notifies the handler
	 */
	protected synchronized void close() {
		// A close before any successful open, or a repeated close, does nothing and sends no
		// notification.
		if (state == STATE_NONE) {
			return;
		}

		if (port != null) {
			port.close();
			port = null;
		}

        setState(STATE_NONE);
        handler.onSerialPortClosed();
	}

	private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		int i;
		for (i = 0; i < bytes.length; i++) {
			// Masking keeps negative bytes within 0..255; for example, byte -1 gives b = 255,
			// which is written as "FF".
			int b = bytes[i] & 0xFF;
			chars[i * 2] = HEX_DIGITS[b >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[b & 0xF];
		}
		return new String(chars);
	}
}
