/*
 * Drives a point-of-sale device over a board UART: powerOn routes the UART switch and enables
 * power, openConnection opens the serial device, and read/write then exchange length-prefixed
 * frames. readByte and readFrame share the needQuit flag with close, so a blocked read stops once
 * close runs. destroy undoes setup in reverse, closing the streams before cutting power. A single
 * shared instance is handed out by getInstance until resetInstance clears it.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_sdk.DspSerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartPosChannel extends PosChannel {
	/**
	 * Lazily created singleton; resetInstance sets it back to null so the next getInstance builds
	 * a new, unopened channel.
	 */
	private static UartPosChannel instance = null;

	public static UartPosChannel getInstance() {
		if (null == instance) {
			instance = new UartPosChannel();
		}
		return instance;
	}

	private DspSerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean opened;
	/**
	 * Selects the power file and device node; it is only set here, so port 3 is used, which writes
	 * the UART switch and opens s3c2410_serial0.
	 */
	private static int devicePort = 3;

	private UartPosChannel() {
		serialPort = null;
		inputStream = null;
		outputStream = null;
		opened = false;
	}

	/**
	 * Writes "POS" to the uart-switch sysfs file; a write failure is only printed and does not
	 * stop power-on.
	 */
	private void setUartSwitchPos() {
		String path = "/sys/power/uart-switch";
		FileWriter iosw;
		try {
			iosw = new FileWriter(path);
			BufferedWriter bufferedWriter = new BufferedWriter(iosw);
			bufferedWriter.write("POS");
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes "DISABLE" to the same switch file that setUartSwitchPos sets to "POS".
	 */
	private void closeUart() {
		String path = "/sys/power/uart-switch";
		FileWriter iosw;
		try {
			iosw = new FileWriter(path);
			BufferedWriter bufferedWriter = new BufferedWriter(iosw);
			bufferedWriter.write("DISABLE");
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ports 0 and 1 write to vbus_acc and all other ports to pos; the result is 0 even when the
	 * write fails, so callers cannot detect a failure.
	 */
	private int enableVbus() {
		String controlfile = "/sys/power/vbus_acc";
		if(devicePort == 1) {
			controlfile = "/sys/power/vbus_acc";
		} else if(devicePort == 0) {
			controlfile = "/sys/power/vbus_acc";
		} else if(devicePort == 2) {
			controlfile = "/sys/power/pos";
		} else {
			controlfile = "/sys/power/pos";
		}

		FileWriter iosw;
		try {
			iosw = new FileWriter(controlfile);
			BufferedWriter bufferedWriter = new BufferedWriter(iosw);
			bufferedWriter.write("enable");
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Uses the same port-to-file mapping as enableVbus so power-off reaches the file that power-on
	 * wrote.
	 */
	private int disableVbus() {
		String controlfile = "/sys/power/vbus_acc";
		if(devicePort == 1) {
			controlfile = "/sys/power/vbus_acc";
		} else if(devicePort == 0) {
			controlfile = "/sys/power/vbus_acc";
		} else if(devicePort == 2) {
			controlfile = "/sys/power/pos";
		} else {
			controlfile = "/sys/power/pos";
		}
		FileWriter iosw;
		try {
			iosw = new FileWriter(controlfile);
			BufferedWriter bufferedWriter = new BufferedWriter(iosw);
			bufferedWriter.write("disable");
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Each branch except port 1 opens a device node at 115200 baud; failures are logged and
	 * reported as false rather than thrown.
	 */
	private boolean openPort() {
		try {
			if (devicePort == 1) {
				// no serial port is opened for this device type
			}else if (devicePort == 0) {
				serialPort = new DspSerialPort(true,"/system/bin/su" ,new File("/dev/s3c2410_serial2"), 115200, 0);
			} else if (devicePort == 2) {
				serialPort = new DspSerialPort(true,"/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
			} else if (devicePort == 3){
				serialPort = new DspSerialPort(true,"/system/bin/su", new File("/dev/s3c2410_serial0"), 115200, 0);
			}else{
				serialPort = new DspSerialPort(true,"/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
			}
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			PosLogger.logDebug("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			PosLogger.logDebug("UART SerialPort IOException");
			return false;
		}
	}

	/**
	 * Must run before openConnection; the 2 s sleep gives the device time to power up after the
	 * switch and power writes.
	 */
	public void powerOn() {
		if (devicePort == 3) {
			setUartSwitchPos();
		}
		enableVbus();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean setContext(Context context) {
		// do nothing
		return true;
	}

	@Override
	public boolean openConnection() {
		// A second call returns true without reopening the port.
		if (opened) {
			return opened;
		}
		opened = openPort();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close() {
		opened = false;
		setNeedQuit(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e1) {
					// do nothing
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e1) {
					// do nothing
				}
			}
			serialPort.close();
			serialPort = null;
		}
	}

	/**
	 * Order mirrors powerOn in reverse: power is disabled, then the UART switch is set to DISABLE.
	 */
	public void powerOff() {
		disableVbus();
		if (devicePort == 3) {
			closeUart();
		}
	}

	@Override
	public byte[] read() {
		byte[] b = new byte[0];
		try {
			b = readFrame();
			if (b.length > 0) {
				PosLogger.logInfo("READ: " + ByteUtil.byteArray2Hex(b));
			} else {
				PosLogger.logInfo("UART read frame failed");
			}
		} catch (IOException e) {
			PosLogger.logDebug("read IOException");
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Spins on -1 until a byte arrives or needQuit is set; on quit it returns 0, and readFrame's
	 * next quit check discards the partial frame.
	 */
	private byte readByte(InputStream in) throws IOException {
		byte[] buffer = new byte[1];
		int ret;
		ret = in.read();
		if (ret == -1) {
			do {
				if (isNeedQuit()) {
					return buffer[0];
				}
				ret = in.read();
				String log = "UART readInputStream read -1 -1 -1";
				PosLogger.logDebug(log);
			} while (ret == -1);
		}
		buffer[0] = (byte) ret;
		PosLogger.logDebug("r:" + ByteUtil.byteArray2Hex(buffer));
		return buffer[0];
	}

	/**
	 * Frame layout: 0x4D, length high byte, length low byte, then length payload bytes plus one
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
				// Restarting at -1 refills index 0, so bytes are discarded until the first one
				// matches; later header bytes are not checked.
				i = -1;
			}
		}
		// Example: header bytes 0x01 0x80 give low byte -128 as a signed byte, +256 gives 128,
		// plus 1*256 gives a length of 384.
		len = lens[2];
		if ((int) len < 0) {
			len += 256;
		}
		len += (lens[1] & 0xFF) * 256;
		// Three header bytes, the payload and one trailing byte; for length 384 this is 388,
		// filled at indices 3 through 387.
		backLen = 1 + 1 + 1 + len + 1;
		others = new byte[backLen];
		for (int i = 0; i < len + 1; i++) {
			if (isNeedQuit()) {
				return new byte[0];
			}
			others[3 + i] = readByte(inputStream);
		}
		// The header is copied in last, so the returned array holds the whole frame from the start
		// byte.
		System.arraycopy(lens, 0, others, 0, 3);
		return others;
	}

	@Override
	public void write(byte[] b) {
		try {
			outputStream.write(b);
			outputStream.flush();
			PosLogger.logInfo("WRITE: " + ByteUtil.byteArray2Hex(b));
		} catch (IOException e) {
			PosLogger.logDebug("write IOException");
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
		return false;
	}

	/**
	 * Closes the port before powering off so no stream is open when the device loses power.
	 */
	@Override
	protected void destroy() {
		close();
		powerOff();
	}

	protected void resetInstance() {
		instance = null;
	}
}
