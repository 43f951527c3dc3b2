/*
 * Prints through the shared VposDevice. Each job wakes the printer by switching its power, opens
 * the device and sends a series of frames, with command 0x50 and sub-code 0xC0, each followed by
 * receiveResult(15). It then calls close, which cuts printer power and, if powerOffPos is set,
 * powers the device off. Text jobs wrap each line to 32 GBK bytes and prefix it with byte 0x1D.
 * They stop early with NO_PAPER when byte 1 of a reply is 0x10. Printer power is switched by
 * writing "enable" or "disable" to a sysfs file chosen by printerMode.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class VposPrinter {
	private static VposPrinter instance = null;
	/**
	 * Value 3 falls to the last branch of both power methods and selects /sys/power/printer. Modes
	 * 0 and 1 select /sys/power/vbat_acc.
	 */
	private static int printerMode = 3;
	public static final int NO_PAPER = -1;
	public static final int TOO_HOT = -2;
	public static final int SUCCESS = 0;
	/**
	 * Read by close to decide whether the whole device is powered off after a job.
	 */
	private boolean powerOffPos = true;

	private VposPrinter() {
	}

	public static VposPrinter getInstance() {
		if (instance == null) {
			instance = new VposPrinter();

		}
		return instance;

	}

	/**
	 * print gbk text
	 *
	 * @param gbkText
	 *            : text to be printed, encoded with GBK
	 */
	public int printGbkText(String gbkText, Integer vertical_spacing) {
		// Wraps the text first, then prints it. The result is NO_PAPER or 0.
		String result = splitToLines(gbkText);
		int state = printLines(result, vertical_spacing);
		return state;
	}

	/**
	 * Set while a text job runs and again in close.
	 */
	private VposDevice device = null;

	/**
	 * print text lines
	 *
	 * @param gbkText
	 */
	private int printLines(String gbkText, Integer vertical_spacing) {
		wakeDevice();
		device = VposDevice.getInstance();
		device.open();
		// String.split drops trailing empty strings, so the final newline added by splitToLines
		// produces no frame. A blank line in the middle still sends a frame holding only 0x1D.
		String[] lines = gbkText.split("\\n");

		CommandFrame frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B53"));
		device.sendFrame(frame);
		Response response = device.receiveResult(15);
		// A null reply, such as a timeout, is not treated as out of paper, and the job goes on.
		if (null != response && response.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}

		// Spacing is sent as a hex byte, padded to two digits below 16. For example, 8 gives "08"
		// and 24 gives "18". Values above 255 give three or more digits.
		if (null != vertical_spacing) {
			// change the vertical spacing
			String space = "";
			if (vertical_spacing < 16) {
				space = "0" + Integer.toHexString(vertical_spacing).toUpperCase();
			} else {
				space = Integer.toHexString(vertical_spacing).toUpperCase();
			}
			frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B33" + space));
			device.sendFrame(frame);
			response = device.receiveResult(15);
			if (null != response && response.getByte(1) == 0x10) {
				close();
				return NO_PAPER;
			}
		}
		for (String line : lines) {
			byte[] bytes;
			byte[] data;
			try {
				// If GBK is unavailable, the printer is closed before the RuntimeException is
				// thrown.
				bytes = line.getBytes("gbk");
				// print text line
				data = new byte[bytes.length + 1];
				// Every text line goes out as 0x1D followed by its GBK bytes. The test pattern
				// frames below use the same prefix.
				data[0] = 0x1D;
				System.arraycopy(bytes, 0, data, 1, bytes.length);

			} catch (UnsupportedEncodingException e) {
				close();
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			frame = new CommandFrame(0x50, 0xC0, 10, data);
			device.sendFrame(frame);
			response = device.receiveResult(15);
			if (null != response && response.getByte(1) == 0x10) {
				close();
				return NO_PAPER;
			}

		}

		// The two fixed closing frames are checked for NO_PAPER just like the text lines.
		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6410"));
		device.sendFrame(frame);
		response = device.receiveResult(15);
		if (null != response && response.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B54"));
		device.sendFrame(frame);
		response = device.receiveResult(15);
		if (null != response && response.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}

		close();
		// Same value as SUCCESS.
		return 0;
	}

	public void printTestPage(byte[] picData) {
		printTestPattern(picData);
	}

	/**
	 * Sends a fixed sequence of frames around a picture. The replies are assigned but never
	 * examined, so a paper error cannot stop the pattern, and the method returns nothing.
	 */
	private void printTestPattern(byte[] picData) {
		wakeDevice();

		VposDevice vpos = VposDevice.getInstance();

		vpos.open();

		CommandFrame frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B53"));
		vpos.sendFrame(frame);

		Response response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B4D01"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);
		DebugLog.debug("打印机16点阵：：1B1B4D01");

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6100"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D6162636465663A213F0D0A"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D41424344454647484D0D0A"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D313233343536373839300D0A"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2D01"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2D00"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2108"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2100"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2101"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2100"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2111"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2100"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D4201"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D4200"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		printPicture(frame, response, picData);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B4000"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6100"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		// Sends the same frame 15 times, waiting for a reply after each.
		for (int u = 0; u < 15; u++) {
			frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
			vpos.sendFrame(frame);
			response = vpos.receiveResult(15);
		}
		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6410"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B54"));
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);
		close();
	}

	/**
	 * picData holds the picture's rows of 26 bytes. The header announces the row width (1A = 26)
	 * and the row count that are sent below.
	 */
	private void printPicture(CommandFrame frame, Response response, byte[] picData) {

		VposDevice vpos = VposDevice.getInstance();

		// Every 26 bytes make one row, and leftover bytes are ignored: 2600 or 2610 bytes both
		// give 100 rows. The header carries the row count low byte first, so 300 rows are sent as
		// 0x2C, 0x01.
		int rows = picData.length / 0x1A;
		frame = new CommandFrame(0x50, 0xC0, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) rows, (byte) (rows >> 8)});
		vpos.sendFrame(frame);
		response = vpos.receiveResult(15);

		for (int k = 0; k < rows; k++) {
			// 3 + 0x18 is 27 bytes, exactly the 0x1D prefix plus one 26-byte row.
			byte[] data = new byte[3 + 0x18];

			data[0] = 0x1D;
			System.arraycopy(picData, 0x1A * k, data, 1, 0x1A);
			frame = new CommandFrame(0x50, 0xC0, 10, data);
			vpos.sendFrame(frame);
			response = vpos.receiveResult(15);
		}

	}

	/**
	 * wake up device by power cycling the vbat pin
	 */
	private boolean wakeDevice() {
		// Powers the device on, then turns printer power off and on. With the 500 ms and 300 ms
		// waits inside those calls plus 200 ms here, waking takes about one second. It always
		// returns true.
		VposDevice vpos = VposDevice.getInstance();
		vpos.powerOn();
		disableVbat();
		enableVbat();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();

		}
		return true;
	}

	/**
	 * sleep printer
	 */
	private void close() {
		// Printer power is cut before the device is closed. The device is powered off last, and
		// only when powerOffPos is true.
		disableVbat();
		device = VposDevice.getInstance();
		device.close();
		if (isPowerOffPos()) {
			VposDevice.getInstance().powerOff();
		}

	}

	/**
	 * Cuts printer and device power whatever powerOffPos says, without closing the device.
	 */
	public void powerOffPrint() {
		disableVbat();
		VposDevice.getInstance().powerOff();

	}

	/**
	 * to create a new instance;
	 */
	private void resetInstance() {
		instance = null;
	}

	// disable vbat
	private int disableVbat() {
		FileWriter fileWriter;
		BufferedWriter bufferedWriter;
		String vbat_path = "/sys/power/vbat_acc";
		if (printerMode == 1) {
			vbat_path = "/sys/power/vbat_acc";
		} else {
			if (printerMode == 0) {
				vbat_path = "/sys/power/vbat_acc";
			} else {
				if (printerMode == 2) {
					vbat_path = "/sys/power/printer";
				} else {
					vbat_path = "/sys/power/printer";
				}
			}
		}

		// An IOException is ignored, so a missing sysfs file goes unnoticed, and the 500 ms wait
		// below still happens.
		try {
			fileWriter = new FileWriter(vbat_path);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write("disable");
			bufferedWriter.close();
		} catch (IOException e) {

		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// enable vbat
	private int enableVbat() {
		FileWriter fileWriter;
		BufferedWriter bufferedWriter;

		String vbat_path = "/sys/power/vbat_acc";
		if (printerMode == 1) {
			vbat_path = "/sys/power/vbat_acc";
		} else {
			if (printerMode == 0) {
				vbat_path = "/sys/power/vbat_acc";
			} else {
				if (printerMode == 2) {
					vbat_path = "/sys/power/printer";

				} else {
					vbat_path = "/sys/power/printer";
				}
			}
		}

		// Failures are ignored here too, and the 300 ms wait still runs.
		try {
			fileWriter = new FileWriter(vbat_path);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write("enable");
			bufferedWriter.close();
		} catch (IOException e) {

		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private byte[] readPicFile(String Filename) {
		return null;
	}

	/**
	 * Wraps one line greedily at 32 GBK bytes, measuring each char separately. For example, 40
	 * ASCII chars become 32, a newline, then 8. Two-byte characters fit 16 per row.
	 */
	public static String splitToLines2(String text) {
		String result = "";

		int lenBytes = 32;

		int count = 0;

		for (int i = 0; i < text.length(); i++) {

			String sub = text.substring(i, i + 1);
			byte[] subBytes = new byte[0];

			try {
				// If GBK is unsupported, subBytes stays empty, so the char counts as 0 bytes and
				// never causes a wrap.
				subBytes = sub.getBytes("gbk");

			} catch (UnsupportedEncodingException e) {
			}

			// A char that brings the count to exactly 32 stays on the current row. The next char
			// then starts a new row with its own byte length as the count.
			if (count + subBytes.length <= lenBytes) {
				count += subBytes.length;
				result += sub;
			} else {

				result += "\n";
				result += sub;
				count = subBytes.length;
			}

		}

		return result;
	}

	public boolean isPowerOffPos() {
		return powerOffPos;
	}

	public void setPowerOffPos(boolean powerOffPos) {
		this.powerOffPos = powerOffPos;
	}

	public static String splitToLines(String text) {
		String result = "";

		// The text is split on newlines and each piece is wrapped separately, with "\n" appended
		// after each piece, so the result always ends with a newline. Empty input gives "\n".
		String[] lines = text.split("\\n");

		for (String line : lines) {
			result += splitToLines2(line) + "\n";
		}
		return result;
	}
}
