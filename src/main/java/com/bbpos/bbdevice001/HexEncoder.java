/*
 * Opens and closes a serial port for a CalibrationListener, and formats bytes as uppercase hex.
 * connect picks the device file from CalibrationListener.getDeviceType(), opens it at 115200 baud,
 * sets state to 3 and hands both streams to the listener. disconnect closes the port, sets state
 * to 0 and tells the listener. Both methods are synchronized on the instance, so they cannot
 * interleave.
 */
package com.bbpos.bbdevice001;

import android.content.Context;
import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HexEncoder {
	private static final String logTag = HexEncoder.class.getName();
	private void log(String msg) {
	}
	private int state;
	private InputStream inputStream;
	protected OutputStream outputStream;

    protected SerialPort serialPort;
	private CalibrationListener device;

	protected HexEncoder(Context context, CalibrationListener device) {
		super();
		this.device= device;
	}

	protected synchronized void connect() {
		log("connect");

		// A port is opened only when none is held, so a repeated connect keeps the existing port
		// and does not attach the streams again.
		if (null == serialPort) {
	        try {
	        	if(CalibrationListener.getDeviceType() == CalibrationListener.DeviceType.WisePOS2){
	        		serialPort = new SerialPort(new File("/dev/ttyMT2"), 115200, 0);	        	
	        	}else {
	        		serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);	        		
	        	}
	        } catch (SecurityException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Opening the port failed; the exception was already reported above
	        if (null == serialPort) {
	        	return;
	        }
	        outputStream = serialPort.getOutputStream();
	        inputStream = serialPort.getInputStream();
			setState(3);

			device.attachStreams(inputStream, outputStream);
		}
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	protected synchronized void disconnect() {
		// A state of 0, whether from a fresh instance or an earlier disconnect, makes this return
		// without touching the port or notifying the listener.
		if (state == 0) {
			return;
		}

		if (null != serialPort) {
            serialPort.close();
			// Clearing the field lets a later connect open the port again.
			serialPort = null;
		}

		setState(0);

		device.onSerialDisconnected();
	}

	protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
	public static String toHexString(final byte[] data) {
		final char[] chars = new char[data.length * 2];
		for (int i = 0 ; i < data.length ; ++i) {
			// Masking maps a negative byte into 0..255, so -1 becomes 255 and prints as FF, and
			// 0x3C prints as 3C.
			final int j = data[i] & 0xff;
			chars[i * 2] = hexDigits[j >>> 4];
			chars[i * 2 + 1] = hexDigits[j & 0x0f];
		}
		return new String(chars);
	}
}
