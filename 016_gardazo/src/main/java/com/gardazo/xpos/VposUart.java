/*
 * Drives a point-of-sale module over a serial UART. powerOn routes the UART (for model 3) and
 * enables power through sysfs nodes, isConnected opens the serial port on first use, write sends a
 * command, and read3 polls the input stream until a full reply frame arrives. Received bytes build
 * up in the shared readBuffer and readLength. When isUpdate() is true, checkFrame decides when a
 * reply is complete by looking for a 'DP'-headed frame with an XOR checksum; otherwise
 * checkFrameLength looks for a 0x4D-headed frame with a length field. read3 returns an empty array
 * unless the preceding write succeeded, and destroy stops any read and releases the port before
 * cutting power.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUart extends Vpos{
	private static int model = 3;	// device model, selects the power and serial port paths
	private static VposUart instance = null;
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private boolean isOpen = false;
	/**
	 * Serial path returned by getName(). Only the model 3 branch of openSerialPort opens it. The
	 * select methods and connect replace it, so they take effect only before the port is first
	 * opened.
	 */
	private String devicePath = "/dev/ttyMT3";
	private VposUart() {
	}

	/**
	 * Creates one shared instance on first call; resetInstance clears it so the next call builds a
	 * new object with default fields.
	 */
	public static VposUart getInstance() {
		if (instance == null) {
			instance = new VposUart();
		}
		return instance;
	}

	public void selectMt3Port() {
		devicePath = "/dev/ttyMT3";
	}

	public void selectS3c2410Port(){
		devicePath = "/dev/s3c2410_serial0";
	}
	
	public void selectPbPort() {
		devicePath = "dev/ttypb";
	}

	/**
	 * Writes "POS" to the uart-switch sysfs node. powerOn calls it only for model 3, before
	 * enabling power; errors are printed and otherwise ignored.
	 */
	private void enableUartSwitch() {
        String path = "/sys/power/uart-switch";
        try {
            FileWriter fileWriter = new FileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("POS");
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


	/**
	 * Counterpart of enableUartSwitch: writes "DISABLE" to the same node, and powerOff calls it
	 * for model 3 after power is cut.
	 */
	private void closeUart() {
        String path = "/sys/power/uart-switch";
        try {
            FileWriter fileWriter = new FileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("DISABLE");
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Models 0 and 1 write to vbus_acc; model 2 and every other value write to pos, so with model
	 * 3 the pos node gets "enable". The result is 0 whether or not the write succeeded.
	 */
	private int enablePower() {
		String path = "/sys/power/vbus_acc";
		if(model == 1) {
			path = "/sys/power/vbus_acc";
		} else if(model == 0) {
			path = "/sys/power/vbus_acc";
		} else if(model == 2) {
			path = "/sys/power/pos";
		} else {
			//default
			path = "/sys/power/pos";
		}
        try {
            FileWriter fileWriter = new FileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("enable");
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return 0;
	}
	
	/**
	 * Mirrors enablePower, writing "disable" to the same model-selected node, and likewise returns
	 * 0 in every case.
	 */
	private int disablePower() {
		String path = "/sys/power/vbus_acc";
		if(model == 1) {
			path = "/sys/power/vbus_acc";
		} else if(model == 0) {
			path = "/sys/power/vbus_acc";
		} else if(model == 2) {
			path = "/sys/power/pos";
		} else {
			//default
			path = "/sys/power/pos";
		}
        try {
            FileWriter fileWriter = new FileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("disable");
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return 0;
	}
	
	/**
	 * Picks the device per model at 115200 baud: models 0 and 2 use fixed s3c2410 nodes, model 3
	 * opens devicePath through getName() with the first flag false, and values other than 0 to 3
	 * use ttyS2. Returns true once both streams are obtained; a SecurityException or IOException
	 * is logged and gives false.
	 */
	private boolean openSerialPort() {
		try {
			if(model != 1) {
				if(model == 0) {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
				} else if(model == 2) {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
				} else if(model == 3) {
					serialPort = new SerialPort(false, "/system/bin/su", new File( getName()), 115200, 0);
				} else {
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
				}
			}
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			Tip.d("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();		
			Tip.d("UART SerialPort IOException");		
			return false;
		}
	}
	
	/**
	 * For model 3 the UART switch is set first, then power is enabled, then the calling thread
	 * sleeps 2 s before returning.
	 */
	public void powerOn() {
		if(model == 3){
			enableUartSwitch();
		}
		enablePower();
		try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Tries to open only while isOpen is false. A successful open is cached, while a failed one is
	 * retried on the next call; each attempt is followed by a 200 ms pause.
	 */
	@Override
	public boolean isConnected() {
		if (isOpen) {
			return isOpen;
		}
		isOpen = openSerialPort();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * Setting needQuit and readStopped makes a running readFrame loop leave at its next check. The
	 * output stream is closed first, then the input stream, then the port, and stream close errors
	 * are ignored.
	 */
	@Override
	public void close() {
		isOpen =false;
		this.setNeedQuit(true);
		this.readStopped = true;
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
				}
			}
			serialPort.close();
			serialPort = null;
		}
	}
	
	/**
	 * Reverse order of powerOn: power is disabled first, then the UART switch for model 3.
	 */
	public void powerOff() {
		disablePower();
		if(model == 3){
			closeUart();
		}
	}
	/**
	 * Returns an empty array at once unless the last write completed. Any exception from
	 * readFrame, including overflowing readBuffer, also yields an empty array.
	 */
	@Override
	public byte[] read3() {
		byte[] empty = new byte[0];
		if(!writeOk){
			Tip.d("[VPosUart_K7] write error");
			return empty;
		}
		try {
			return readFrame(inputStream);
		} catch (Exception e) {
			return empty;
		}
	}

	/**
	 * Receive state shared by readFrame and the two frame checks. readBuffer holds the bytes
	 * received since the current read started and readLength counts them. readFrame clears
	 * readStopped and close sets it; lastReadLength is the length seen by the previous
	 * checkFrameLength call.
	 */
	private byte[] readBuffer = new byte[2048];
	private int readLength = 0;
	private boolean readStopped = true;
	private int lastReadLength = 0;

	/**
	 * While bytes are waiting, appends up to 1024 of them to readBuffer, then asks checkFrame
	 * (update mode) or readResponse whether the buffer now holds a complete frame. It ends on a
	 * non-empty frame, on needQuit, or when readStopped is set, sleeping 10 ms between polls; with
	 * no data and no flag it keeps waiting.
	 */
	private byte[] readFrame(InputStream in) throws IOException {
		readLength = 0;
		// Clearing the quit flag here lets a new read proceed after an earlier one quit on a bad
		// frame.
		this.setNeedQuit(false);
		byte[] res = new byte[0];
		byte[] buffer;
		int len = 0;
		int bytes = 0;
		this.readStopped = false;
		lastReadLength = 0;
		readBuffer[0] = 0;
		while (!this.readStopped) {
			len = in.available();
			if(len != 0) {
				buffer = new byte[1024];
				bytes = in.read(buffer, 0, 1024);
				// If the total passes 2048 bytes this copy throws, and read3 turns that into an
				// empty result.
				System.arraycopy(buffer, 0, readBuffer, readLength, bytes);
				readLength += bytes;
				Tip.d( "len = " + len + ", read_buf_len = " + readLength
						+ ", isUpdate() = " + isUpdate());
			 	if(isUpdate()) {
					res = checkFrame();
				} else {
					res = readResponse();
				}
				if (this.isNeedQuit()) {
					break;
				}
				if((res != null) && (res.length > 0)) {
					break;
				}
			}
			if (this.isNeedQuit()) {
				break;
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Validates an update-mode frame: bytes 0 and 1 must be 0x44 and 0x50, bytes 4 and 5 hold the
	 * payload length, and the whole frame is len + 12 bytes. A wrong header or checksum, or an
	 * exception, sets needQuit and returns empty.
	 */
	private byte[] checkFrame() {
		byte[] out_data = new byte[0];
		try {
			byte[] head = new byte[4];
			byte[] data_len = new byte[2];
			int len = 0;
			if(readLength >= (head.length + data_len.length)) {
				if(readBuffer[0] != 0x44) {
					Tip.d( "head[0] != 'D'");	
					setNeedQuit(true);
					return new byte[0];
				}
				if(readBuffer[1] != 0x50) {
					Tip.d( "head[1] != 'P'");
					setNeedQuit(true);
					return new byte[0];
				}
				int offset = 0;
				offset = head.length;
				for (int i = 0; i < data_len.length; i++) {
					if (isNeedQuit()) {
						Tip.d( "超时超时超时超时超时6");
						setNeedQuit(true);
						return new byte[0];
					}
					data_len[i] = readBuffer[offset++];
				}

				len = Util.byteArrayToInt(data_len);
			}
			
			// While bytes are still short it returns empty without quitting, so readFrame keeps
			// collecting.
			if(((readLength < 13) && (len != 0)) || (readLength < (len + 12))) {
				return out_data;
			}
			
			// Example: if bytes 4 and 5 give len 3, the frame is 15 bytes and only the first 15
			// bytes of readBuffer are kept; any later bytes are dropped.
			out_data = new byte[len + 12];
			System.arraycopy(readBuffer, 0, out_data, 0, (len + 12));
			Tip.d( "Read: " + Util.byteArray2Hex(out_data));

			// Byte 11 carries the checksum, so it is left out of the XOR. For a 12-byte frame,
			// bytes 0 to 10 XORed together must equal byte 11.
			byte CRC = 0x00;
			for (int i = 0; i < out_data.length; i++) {
				if (i == 11) {
					continue;
				}
				CRC ^= out_data[i];
			}
			Tip.d( "crc: " + CRC + ", check: " + out_data[11]);

			if (CRC == out_data[11]) {
				return out_data;
			} else {
				Tip.d( "-------crc error------------- " + CRC);
				setNeedQuit(true);
				return new byte[0];
			}
		} catch (Exception e) {
			Tip.e("Read:" + e.toString());
			out_data = new byte[0];
			setNeedQuit(true);
			e.printStackTrace();
		}
		return out_data;
	}

	/**
	 * Turns a quit raised by checkFrameLength into an empty array; otherwise passes its result
	 * through, logging whether a frame was found.
	 */
	private byte[] readResponse() {
		byte[] out_data = new byte[0];
		out_data = checkFrameLength();
		if (isNeedQuit()) {
			Tip.d( "[VPosUart] read need exit");   
			return new byte[0];
		}
		
		if(out_data.length > 0) {
			Tip.i( "READ: "+ Util.byteArray2Hex(out_data));
		} else {
			Tip.i( "[VPosUart] UART read frame failed");   
		}
		return out_data;
	}

	/**
	 * Validates a normal reply: byte 0 must be 0x4D, and the total is byte 1 shifted left by 8,
	 * plus byte 2 read unsigned, plus 4. Example: 4D 00 05 needs 9 bytes. At exactly 9 they are
	 * returned, below 9 empty comes back so reading goes on, and above 9 needQuit is set. Three
	 * bytes or fewer always wait.
	 */
	private byte[] checkFrameLength() {
		byte[] out_data = new byte[0];
		try {
			int need_read_len = 0;
			int recv_len = readLength;

			if (recv_len > 0 && recv_len != lastReadLength) {
				byte[] prbuf = new byte[recv_len];
				System.arraycopy(readBuffer, 0, prbuf, 0, recv_len);
			}
			lastReadLength = recv_len;

			if (recv_len <= 3) {
				return out_data;
			}

			if (readBuffer[0] != 0x4D) {
				setNeedQuit(true);
				return new byte[0];
			}

			need_read_len = readBuffer[2];
			if (need_read_len < 0)
				need_read_len += 256;
			need_read_len += readBuffer[1] <<8;

			need_read_len += 4;

			if (need_read_len == recv_len) {
				out_data = new byte[recv_len];
				System.arraycopy(readBuffer, 0, out_data, 0, recv_len);
				return out_data;			
			} else if (need_read_len < recv_len) {
				setNeedQuit(true);
				return new byte[0];
			}
		} catch (Exception e) {
			out_data = new byte[0];
			e.printStackTrace();
			setNeedQuit(true);
		}
		return out_data;
	}

	/**
	 * Gate for read3: cleared at the start of each write and set only after the bytes are written
	 * and flushed, so a failed write makes the next read return empty at once.
	 */
	private boolean writeOk = false;
	@Override
	public void write(byte[] data) {
		writeOk = false;
		this.setWriting(false);
		try {
			outputStream.write(data);
			outputStream.flush();
			Tip.i( "WRITE: " + Util.byteArray2Hex(data));
			writeOk = true;
			this.setWriting(true);
		} catch (IOException e) {
			Tip.d("write IOException");
		}
	}
	/**
	 * Drops the shared reference without closing the port; the next getInstance call builds a new
	 * object.
	 */
	protected void resetInstance() {
		instance = null;
	}

	/**
	 * Only stores the path; the port is opened later by isConnected.
	 */
	@Override
	protected void connect(final String address) {
		devicePath = address;
	}

	@Override
	protected String getName() {
		return devicePath;
	}

	@Override
	protected boolean isOpen() {
		return false;
	}

	/**
	 * Stops any read and releases the port before powering the module off.
	 */
	@Override
	protected void destroy() {
		close();
		powerOff();
	}
}
