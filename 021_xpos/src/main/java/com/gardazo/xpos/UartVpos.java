/*
 * Runs the reader over an on-board serial UART as a singleton Vpos. powerOn routes the UART to the
 * POS side (port 3 only), enables the power line through sysfs files and waits two seconds. open
 * is a separate step that opens the serial device chosen by the static portIndex at 115200 baud.
 * read builds one frame from a 0x4D marker, a two-byte length, the payload and one trailing byte.
 * destroy undoes the setup by calling close and then powerOff.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartVpos extends Vpos {
	private static UartVpos instance = null;
	/**
	 * Fixed at 3, which selects /dev/s3c2410_serial0, the /sys/power/pos power file and the
	 * uart-switch writes.
	 */
	private static int portIndex = 3;
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean connected = false;
	private UartVpos() {
	}
	
	/**
	 * Lazy singleton with no locking; after clearInstance, the next call builds a new instance.
	 */
	public static UartVpos getInstance() {
		if (instance == null) {
			instance = new UartVpos();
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

	@Override
	protected boolean isUsb() {
		return false;
	}

	protected void clearInstance() {
		instance = null;
	}

	private void switchToPos() {
		// Writing POS to this sysfs switch routes the UART to the reader; closeUart writes DISABLE
		// to the same file.
		String file = "/sys/power/uart-switch";
		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter localBufferedWriter = new BufferedWriter(fw);
			localBufferedWriter.write("POS");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeUart(){
		String file = "/sys/power/uart-switch";
		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter localBufferedWriter = new BufferedWriter(fw);
			localBufferedWriter.write("DISABLE");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int enableVbusAcc() {
		String file = "/sys/power/vbus_acc";
		// Ports 0 and 1 use vbus_acc and every other index uses /sys/power/pos; disableVbusAcc
		// picks its file the same way. Always returns 0, and write failures are only printed.
		if (portIndex != 1) {
			if (portIndex == 0) {
				file = "/sys/power/vbus_acc";
			} else if (portIndex == 2) {
				file = "/sys/power/pos";
			} else {
				file = "/sys/power/pos";
			}
		} else {
			file = "/sys/power/vbus_acc";
		}
		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter localBufferedWriter = new BufferedWriter(fw);
			localBufferedWriter.write("enable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private int disableVbusAcc() {
		String file = "/sys/power/vbus_acc";

		if (portIndex != 1) {
			if (portIndex == 0) {
				file = "/sys/power/vbus_acc";
			} else if (portIndex == 2) {
				file = "/sys/power/pos";
			} else {
				file = "/sys/power/pos";
			}
		} else {
			file = "/sys/power/vbus_acc";
		}
		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter localBufferedWriter = new BufferedWriter(fw);
			localBufferedWriter.write("disable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private boolean openSerialPort() {
		try {
			// Index 0 opens serial2, 2 opens serial1, 3 opens serial0 and any other index opens
			// ttyS2, all at 115200 baud through the given su path.
			if (portIndex != 1) {
				if (portIndex == 0) {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);

				} else if (portIndex == 2) {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
				} else if (portIndex == 3) {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial0"), 115200, 0);
				} else {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
				}
			}
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			Logger.error("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error("UART SerialPort IOException");
			return false;
		}

	}

	public void powerOn() {
		if (portIndex == 3) {
			switchToPos();
		}
		enableVbusAcc();

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean open() {
		// Returns early when already connected, so repeated calls do not reopen the port. The 200
		// ms pause follows every fresh attempt, even a failed one.
		if (connected)
			return connected;
		connected = openSerialPort();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return connected;
	}

	@Override
	public void close() {
		connected = false;
		// The stop flag is raised first, so a read waiting in readByte or readFrame returns
		// instead of polling a closed stream.
		setStopRead(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException ignore) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException ignore) {
				}
			}
			serialPort.close();
			serialPort = null;
		}
	}

	public void powerOff() {

		disableVbusAcc();
		if(portIndex == 3){
			closeUart();
		}
	}

	@Override
	public byte[] read() {
		byte[] result = new byte[0];
		try {

			result = readFrame();

			//读到了数据
			if (result.length > 0) {
				Logger.info("READ: " + HexUtils.byteArray2Hex(result));
			} else {
				Logger.info("UART read frame failed");
			}

		} catch (IOException e) {
			Logger.error("read IOException");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A -1 from the stream does not end the read: it keeps polling until a byte arrives or the
	 * stop flag is set. In the stop case it returns 0, and readFrame's own stop check then
	 * discards the frame.
	 */
	private byte readByte(InputStream is) throws IOException {
		byte c = 0;
		int t = is.read();

		if (t == -1) {
			do {
				if (isStopRead()) {
					return c;
				}
				t = is.read();
				Logger.error("UART readInputStream read -1 -1 -1");
			} while (t == -1);
		}
		c = (byte) t;
		Logger.error("r:" + HexUtils.byteArray2Hex(new byte[] { c }));

		return c;
	}
	
	// 3-byte header: 0x4D marker followed by a 2-byte payload length
	private byte[] readFrame() throws IOException {
		byte lengthBuff[] = new byte[3];
		int length = 0;
		byte buff[] = new byte[0];
		int i = 0;

		// Slot 0 is overwritten until it holds 0x4D, which skips any bytes ahead of a frame; the
		// next two reads then fill the length bytes.
		for (i = 0; i < lengthBuff.length;) {
			if (isStopRead()) {
				return new byte[0];
			}
			lengthBuff[i] = readByte(inputStream);

			if (lengthBuff[0] == (byte) 0x4D) {
				i++;
			}
		}

		length = lengthBuff[2];
		if (length < 0)
			length += 256;
		length += (lengthBuff[1] & 0xFF) * 256;
		// The buffer holds the 3 header bytes, the payload and one trailing byte. For example,
		// length 0x0005 gives 9 bytes in all, 6 of them read by the loop below.
		length += 3 + 1;
		buff = new byte[length];
		for (int j = 0; j < length - 3; j++) {
			if (isStopRead()) {
				return new byte[0];
			}
			buff[3 + j] = readByte(inputStream);
		}

		// The header goes in front, so the returned array is the whole frame.
		System.arraycopy(lengthBuff, 0, buff, 0, 3);
		return buff;
	}

	@Override
	public void write(byte[] bytes) {
		try {
			// Write errors are only logged, so callers get no sign that the bytes did not go out.
			outputStream.write(bytes);
			outputStream.flush();
			Logger.info("WRITE: " + HexUtils.byteArray2Hex(bytes));
		} catch (IOException e) {
			Logger.error("write IOException");
		}
	}
	
	@Override
	protected void destroy(){
		close();
		powerOff();
	}

}
