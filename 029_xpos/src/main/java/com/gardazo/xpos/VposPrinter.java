/*
 * Prints GBK text and a built-in test page on a printer reached through the PrinterPort singleton,
 * sending each command as a CommandPacket and reading a reply after it. printGbkText wraps text
 * with splitToLines and splitToLines2, then printLines powers the device up through prepareDevice,
 * opens the port, sends the commands in a fixed order, and stops early with NO_PAPER when a
 * reply's byte 1 is 0x10. Every return path of printLines, and the end of printTestPageData, goes
 * through close, which disables the sysfs power state, closes the port and powers it off when
 * powerOffPos is true. The port field is shared by printLines and close.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class VposPrinter {
	private static VposPrinter instance;
	/**
	 * Chooses the sysfs power file in setPowerStateDisable and setPowerStateEnable; the value 3
	 * falls to the else branch, giving /sys/power/printer.
	 */
	private static int deviceModel = 3;
	public static final int NO_PAPER = -1;
	public static final int TOO_HOT = -2;
	public static final int SUCCESS = 0;
	
	
	private VposPrinter() {
		
	}
	
	/**
	 * Creates the object on the first call and returns that same object afterwards.
	 */
	public static VposPrinter getInstance() {
		if (instance == null) {
			instance = new VposPrinter();
		}
		return instance;
	}
	
	/**
	 * A null vertical_spacing leaves out the spacing command and keeps whatever spacing the
	 * printer already has.
	 */
	public int printGbkText(String gbkText, Integer vertical_spacing) {
		return printLines(splitToLines(gbkText), vertical_spacing);
	}
	
	private PrinterPort port = null;
	
	/**
	 * A null reply counts as success, so only a reply whose byte 1 is 0x10 ends the job early; the
	 * power is still disabled and the port closed on that path.
	 */
	private int printLines(String gbkText, Integer vertical_spacing) {
		prepareDevice();
		port = PrinterPort.getInstance();
		port.open();
		
		
		// splitToLines ends every line with a newline, and split drops trailing empty strings, so
		// no extra empty line is sent; an empty line in the middle is still sent as 0x1d alone.
		String[] lines = gbkText.split("\\n");
		
		CommandPacket p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B53"));
		port.send(p);
		PrinterResponse resp = port.receive(15);
		
		// A status byte of 0x10 is reported as NO_PAPER
		if (resp != null && resp.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}
		
		if (null != vertical_spacing) {
			
			String lspac = "";
			// Pads the value to two hex digits so it forms one operand byte: 8 becomes 08 and 24
			// becomes 18; only 0 to 255 fit in one byte.
			if (vertical_spacing < 16)
				lspac = "0" + Integer.toHexString(vertical_spacing).toUpperCase();
			else
				lspac = Integer.toHexString(vertical_spacing).toUpperCase();
			
			p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B33" + lspac));
			port.send(p);
			resp = port.receive(15);
			
			if (resp != null && resp.getByte(1) == 0x10) {
				close();
				return NO_PAPER;
			}
		}
		
		
		for (String line : lines) {

			byte[] tosend;
			
			try {
				// Each line goes out as 0x1d followed by its GBK bytes, the same prefix the test
				// page's text packets use: "AB" becomes 1D 41 42.
				byte[] bsIn = line.getBytes("gbk");
				tosend = new byte[bsIn.length + 1];
				tosend[0] = 0x1d;
				System.arraycopy(bsIn, 0, tosend, 1, bsIn.length);
			} catch (UnsupportedEncodingException e) {
				// Powers down and closes the port before rethrowing, so the device is not left on.
				close();
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			p = new CommandPacket(80, 192, 10, tosend);
			port.send(p);
			resp = port.receive(15);
			
			if (resp != null && resp.getByte(1) == 0x10) {
				close();
				return NO_PAPER;
			}
		}
		
		// The last two commands are checked for no paper just like the text lines were.
		p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B6410"));
		port.send(p);
		resp = port.receive(15);
		
		if (resp != null && resp.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}
		
		p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B54"));
		port.send(p);
		resp = port.receive(15);
		
		if (resp != null && resp.getByte(1) == 0x10) {
			close();
			return NO_PAPER;
		}
		
		close();
		return SUCCESS;
	}
	
	/**
	 * picData is expected to hold rows of 26 bytes; any bytes past the last full row are not
	 * printed.
	 */
	public void printTestPage(byte[] picData) {
		
		printTestPageData(picData);
	}
	
	/**
	 * This sequence reads the replies but never checks them, so it runs to the end even with no
	 * paper. picData holds the picture's rows of 26 bytes; see printBitmap.
	 */
	private void printTestPageData(byte[] picData) {
		
		// Uses the same power-up sequence as printLines before the port is opened.
		prepareDevice();
		PrinterPort pp = PrinterPort.getInstance();
		CommandPacket p;
		
		pp.open();
		p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B53"));
		pp.send(p);
		PrinterResponse pr2 = pp.receive(15);
		
		p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B4D01"));
		pp.send(p);
		pr2 = pp.receive(15);
		
		PrinterLog.debug("\u6253\u5370\u673a16\u70b9\u9635\uff1a\uff1a1B1B4D01");

				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B6100"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1D6162636465663A213F0D0A"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1D41424344454647484D0D0A"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1D313233343536373839300D0A"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B2D01"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B2D00"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B2108"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B2100"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D2101"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D2100"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D2111"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D2100"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D4201"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1D4200"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				// The bitmap is printed between the text blocks; p and pr2 are reassigned inside
				// printBitmap, so the values here stay as they were.
				printBitmap(p, pr2,picData);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B4000"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B6100"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				// Sends the same text packet 15 times.
				for(int i=0;i<15;i++)
				{
					
					p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
					pp.send(p);
					pr2 = pp.receive(15);
				}
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B1B6410"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				
				p = new CommandPacket(80, 192, 10, HexCodec.hexToBytes("1B54"));
				pp.send(p);
				pr2 = pp.receive(15);
				
				close();
	}
	
	private void printBitmap(CommandPacket p,PrinterResponse pr2, byte[] picData)
	{
		PrinterPort pp = PrinterPort.getInstance();
		// Bytes beyond a whole row are dropped: 2600 bytes give 100 rows, and 2610 bytes also give
		// 100 rows with the last 10 bytes unsent.
		int rows = picData.length / 26;
		// The row count goes low byte first: 300 rows are sent as 0x2C, 0x01.
		p = new CommandPacket(80, 192, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) rows, (byte) (rows >> 8)});
		pp.send(p);
		pr2 = pp.receive(15);
		
		// Sends the picture as chunks of 26 bytes, one a row
		for (int i=0; i<rows; i++)
		{
				// Each packet is 27 bytes: the 0x1d prefix followed by one 26-byte row.
				byte[] tmpdata = new byte[27];
				tmpdata[0] = 0x1d;
				System.arraycopy(picData, 26*i, tmpdata, 1, 26);
			
			p = new CommandPacket(80, 192, 10, tmpdata);
			pp.send(p);
			pr2 = pp.receive(15);
		}
	}
	
	/**
	 * Powers the port on, then writes disable and enable to the power file. Counting the 500 ms
	 * and 300 ms waits in those calls plus this 200 ms, there is about one second before the port
	 * is opened. It always returns true.
	 */
	private boolean prepareDevice() {
		PrinterPort pp = PrinterPort.getInstance();
		pp.powerOn();
		
		setPowerStateDisable();
		
		setPowerStateEnable();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * The power state is disabled before the port closes; the port is powered off only when
	 * powerOffPos is true.
	 */
	private void close() {
		setPowerStateDisable();
			port = PrinterPort.getInstance();
			port.close();
			if(isPowerOffPos())
				PrinterPort.getInstance().powerOff();
	}
	
	
	/**
	 * Powers off whatever the powerOffPos setting is, and does not close the port.
	 */
	public void powerOffPrint() {
		setPowerStateDisable();
			PrinterPort.getInstance().powerOff();
	}
	
	private void clearInstance() {
		instance = null;
	}
	
	private int setPowerStateDisable() {
		String path = "/sys/power/vbat_acc";
		if (deviceModel == 1) {
			path = "/sys/power/vbat_acc";
		} else if (deviceModel == 0) {
			path = "/sys/power/vbat_acc";
		} else if (deviceModel == 2) {
			path = "/sys/power/printer";
		} else {
			path = "/sys/power/printer";
		}

		try {
			// Write errors are swallowed and the method still returns 0, so callers cannot tell
			// whether the power file changed.
			FileWriter powerFileWriter = new FileWriter(path);
			BufferedWriter buffer = new BufferedWriter(powerFileWriter);
			buffer.write("disable");
			buffer.close();
		} catch (IOException e) {
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Takes the same path as setPowerStateDisable, writes enable and then waits 300 ms.
	 */
	private int setPowerStateEnable() {

		String path = "/sys/power/vbat_acc";
		if (deviceModel == 1) {
			path = "/sys/power/vbat_acc";
		} else if (deviceModel == 0) {
			path = "/sys/power/vbat_acc";
		} else if (deviceModel == 2) {
			path = "/sys/power/printer";
		} else {
			path = "/sys/power/printer";
		}

		try {
			FileWriter powerFileWriter = new FileWriter(path);
			BufferedWriter buffer = new BufferedWriter(powerFileWriter);
			buffer.write("enable");
			buffer.close();
		} catch (IOException e) {
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 0;
	}
	
	private byte[] readFileBytes(String Filename) {
		return null;
	}
	
	/**
	 * Wraps by GBK byte width with at most 32 bytes per line and never splits a character. For
	 * example, 20 one-byte characters followed by 7 two-byte characters fill 20+12=32 bytes, and
	 * the seventh two-byte character starts a new line. A character that fails to encode counts as
	 * zero width.
	 */
	public static String splitToLines2(String gbkText) {
		
		String out = "";
		
		int maxPerLineBytes = 32;
		int currPerLineBytes = 0;
		
		for (int i = 0; i < gbkText.length(); i++) {
			
			String str = gbkText.substring(i, i + 1);
			
			byte[] bytes = new byte[0];
			
			try {
				bytes = str.getBytes("gbk");
			} catch (UnsupportedEncodingException e) {
			}
			
			if (currPerLineBytes + bytes.length <= maxPerLineBytes) {
				currPerLineBytes += bytes.length;
				out += str;
			} else {
				out += "\n";
				out += str;
				currPerLineBytes = bytes.length;
			}
		}
		
		return out;
	}
	/**
	 * Defaults to true, so close powers the port off unless a caller turns this off.
	 */
	private boolean powerOffPos=true;
	
    public boolean isPowerOffPos() {
		return powerOffPos;
	}


	public void setPowerOffPos(boolean powerOffPos) {
		this.powerOffPos = powerOffPos;
	}


	/**
	 * Wraps each existing line separately and ends every result line with a newline, so "abc"
	 * becomes "abc\n".
	 */
	public static String splitToLines(String gbkText) {
		
		String out = "";
		String[] lines = gbkText.split("\\n");
		
		for (String line : lines) {
			out += splitToLines2(line) + "\n";
		}

		return out;
	}

}
