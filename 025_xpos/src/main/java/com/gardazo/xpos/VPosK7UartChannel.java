/*
 * Drives a serial link to a reader whose power and UART routing are switched through sysfs files.
 * powerOn writes the routing and power strings, then blocks for two seconds. open builds a
 * SerialPort at 115200 baud on a device chosen by the static mode and keeps its streams. write
 * sends one request and records whether it succeeded. read then polls the input stream, appends
 * each chunk to one shared buffer and hands it to a frame parser until a frame is complete or
 * isNeedQuit reports true. destroy closes the streams and port before cutting power.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosK7UartChannel extends BaseChannel {
	
    /**
     * Selects both the sysfs power file and the serial device; with the default 3, the port uses
     * address and the uart-switch file is written, and no method in this class assigns it.
     */
    private static int mode = 3;                    //mode of k7
	/**
	 * Created on the first getInstance call; reset clears it so the next call builds a fresh
	 * object.
	 */
	private static VPosK7UartChannel instance = null;
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean opened = false;
	/**
	 * Read only when mode is 3; the setters pick fixed device paths, while setAddress accepts any
	 * string.
	 */
	private String address = "/dev/ttyMT3";  //default uart_address
	
	private VPosK7UartChannel() {
	}
	
	public static VPosK7UartChannel getInstance() {
		if (instance == null) {
			instance = new VPosK7UartChannel();
		}
		return instance;
	}

	public void setAddressMt3(){
		address = "/dev/ttyMT3";
	}

	public void setAddressS3c(){
		address = "/dev/s3c2410_serial0";
	}

	public void setAddressPb(){
		address = "dev/ttypb";
	}


	/**
	 * Writes "POS" to the switch file. IOException is printed and swallowed, so powerOn continues
	 * to enableVbus even when routing fails.
	 */
	private void enableUartSwitch(){
		String path = "/sys/power/uart-switch";

		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("POS");
			localBufferedWriter.close();
		} catch (IOException localIOException){
			localIOException.printStackTrace();
		}


	}
	
	/**
	 * Writes "DISABLE", the reverse of enableUartSwitch; powerOff calls it only in mode 3.
	 */
	private void closeUart(){
		String path = "/sys/power/uart-switch";
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("DISABLE");
			localBufferedWriter.close();
		} catch (IOException localIOException){
			localIOException.printStackTrace();
		}
	}
	
	/**
	 * Modes 0 and 1 write to vbus_acc, while 2 and every other value write to pos, so the default
	 * mode 3 sends "enable" to /sys/power/pos. It returns 0 whether or not the write worked.
	 */
	private int enableVbus(){
		String path = "/sys/power/vbus_acc";
		if (mode == 1) {
			path = "/sys/power/vbus_acc";
		} else if (mode == 0) {
			path = "/sys/power/vbus_acc";
		} else if (mode == 2) {
			path = "/sys/power/pos";
		} else {
			path = "/sys/power/pos";
		}
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("enable");
			localBufferedWriter.close();
		} catch (IOException localIOException){
			localIOException.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Uses the same mode-to-file mapping as enableVbus and writes "disable"; it also returns 0
	 * regardless of the outcome.
	 */
	private int disableVbus(){
		String path = "/sys/power/vbus_acc";
		if (mode == 1) {
			path = "/sys/power/vbus_acc";
		} else if (mode == 0) {
			path = "/sys/power/vbus_acc";
		} else if (mode == 2) {
			path = "/sys/power/pos";
		} else {
			path = "/sys/power/pos";
		}
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("disable");
			localBufferedWriter.close();
		} catch (IOException localIOException){
			localIOException.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Picks the device and first constructor flag by mode, and only mode 3 passes false and the
	 * configurable address. The streams are kept in fields for read, write and close. Either
	 * caught exception makes open report false.
	 */
	private boolean openSerialPort() {
		try {
			// mode 1 opens no port here
			if (mode != 1) {
				if (mode == 0) {
					serialPort = new SerialPort(
			                  true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
				} else if (mode == 2) {
					serialPort = new SerialPort(
		                  true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
				} else if (mode == 3) {
					serialPort = new SerialPort(
			                  false, "/system/bin/su", new File(getAddress()), 115200, 0);
				} else {
					serialPort = new SerialPort(
			                  true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
				}
			}
            
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
		
            return true;
			
		} catch (SecurityException e) {
			AppLog.debug("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			AppLog.debug("UART SerialPort IOException");
			return false;
		}
	}

    /**
     * Routing is switched before power is enabled. The 2000 ms sleep keeps the caller blocked, so
     * an open that follows starts at least two seconds after power-up.
     */
    public void powerOn() {
		if (mode == 3) {
			enableUartSwitch();
		}
        enableVbus();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean open() {
		// A repeated open while already open returns true and does not build a second port.
		if (opened) return opened;

		opened = openSerialPort();

		try {
			// The 200 ms pause happens whether or not the port opened.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return opened;
	}

	@Override
	public void close() {
		// Clearing opened and setting needQuit before closing the streams makes a readResponse
		// loop on another thread return at its next isNeedQuit check.
		opened = false;
		setReadLocked(true);
		
		needQuit = true;
		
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
	 * Performs powerOn's steps in reverse order: power is cut first, then the route is disabled in
	 * mode 3.
	 */
	public void powerOff() {
        disableVbus();  
		if (mode == 3) {		
			closeUart();
		}
    }
    
	@Override
	public byte[] read() {
		byte[] result = new byte[0];;
		// If the last write failed or none has happened yet, no read is attempted; any exception
		// from readResponse also yields an empty array.
		if (!written) {
			AppLog.debug("[VPosUart_K7] write error");
			return result;
		}
		try {			
			return readResponse(inputStream);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Holds one response at a time; readLength counts its valid bytes from index 0.
	 */
	private byte[] readBuffer = new byte[2048];
	private int readLength = 0;
	private boolean needQuit = true;
	/**
	 * Lets readNormalResponse tell whether the buffer grew since its previous call.
	 */
	private int lastReadLength = 0;

	/**
	 * Resets the counters, then polls available every 10 ms. Each chunk of up to 1024 bytes is
	 * appended and the parser chosen by isUpdate is run. It returns the first non-empty result, or
	 * whatever it has when isNeedQuit reports true.
	 */
	private byte[] readResponse(InputStream in) throws IOException {
		readLength = 0;
		setReadLocked(false);
		byte[] res = new byte[0];
		int len = 0;
		needQuit = false;
		lastReadLength = 0;

        // Only the first byte is cleared; older bytes past it stay in place until new data
        // overwrites them.
        readBuffer[0] = 0;
		while (!needQuit) {
			len = in.available();
			if (len != 0) {
				byte[] buffer1 = new byte[1024];
					
				int bytes = in.read(buffer1, 0, 1024);
				System.arraycopy(buffer1, 0, readBuffer, readLength, bytes);
				readLength += bytes;
				
                AppLog.debug("len = " + len + ", read_buf_len = " + readLength + ", isUpdate() = " + isUpdate());

                if (isUpdate()) {
					res = readUpdateResponse();
				} else {
					res = readData();
				}
                    
				if (isNeedQuit()) return res;
				if (res != null && res.length > 0) {
					return res;
				}
			}

			if (isNeedQuit()) return res;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
       
		return res;
	}
	
	/**
	 * This is called once per chunk and does not wait. It returns empty until readLength reaches
	 * len+12, with the checksum being the XOR of all bytes except index 11.
	 */
	private byte[] readUpdateResponse() {
		byte[] result = new byte[0];
		try {
					
			byte[] lens = new byte[2];
			int len = 0;
			
			// The header check waits for six bytes because the length sits at indexes 4 and 5,
			// after 'D' and 'P' at 0 and 1.
			if (readLength >= 6) { //head + len
				
				if (readBuffer[0] != 'D') {
					AppLog.debug("head[0]" + " != " + "'D'");
					// A bad header locks reading and returns empty, so readResponse keeps polling
					// until isNeedQuit reports true.
					setReadLocked(true);
					return new byte[0];
				}
				
				if (readBuffer[1] != 'P') {
					AppLog.debug("head[1]" + " != " + "'P'");
					setReadLocked(true);
					return new byte[0];
				}
				
				int position = 4;
				//read data len  two bytes
				for (int i = 0; i < lens.length; i++) {
					
					if (isNeedQuit()) {
						AppLog.debug("超时超时超时超时超时6");
						setReadLocked(true);
						return new byte[0];
					}

                    lens[i] = (byte) readBuffer[position++];
                }
                len = HexUtil.bytesToInt(lens);
           }
			
			// len is recomputed on every call and is 0 below 6 bytes. In that case the size
			// check below compares against 12.
			if ((readLength < 13) && (len != 0)) {
				return result;
			}
			
			// Example: a length field of 20 makes a frame 32 bytes long; once 32 or more bytes are
			// buffered, only the first 32 are copied out.
			if (readLength >= (len + 12)) {
				byte[] outData = new byte[len + 12];
				System.arraycopy(readBuffer, 0, outData, 0, len + 12);  //copy real read data to outData
				
				AppLog.debug("Read: " + HexUtil.byteArray2Hex(outData));
									
				// Example: for a 13-byte frame, bytes 0 to 10 and byte 12 are XORed together and
				// the result must equal byte 11.
				byte crc = 0;
				for (int i = 0; i < outData.length; i++) {
					if (i != 11)
						crc ^= outData[i];
				}
				
				AppLog.debug("crc: " + crc + ", check: " + outData[11]);
				if (crc == outData[11])
					return outData;
				else {
					AppLog.debug("-------crc error------------- " + crc);
					setReadLocked(true);
					return new byte[0];
				}
			}
			
		} catch (Exception e) {
			AppLog.error("Read:" + e.toString());
			result = new byte[0];
			setReadLocked(true);
			e.printStackTrace();
		}
	
		return result;
	}
	
    private byte[] readData() {
		
        byte[] result = new byte[0]; 
        result = readNormalResponse();

        if (isNeedQuit()) {
			AppLog.debug("[VPosUart] read need exit");
			return new byte[0];
		}
		
        
		if (result.length > 0) {
			AppLog.info("READ: " + HexUtil.byteArray2Hex(result));
		} else {
			AppLog.info("[VPosUart] UART read frame failed");
		}
        return result;
    }
    
    /**
     * Parses a frame that starts with 0x4D, carries a length in bytes 1 and 2, and is four bytes
     * longer than that length. For example, 4D 00 05 needs 9 bytes: it returns a copy at exactly
     * 9, returns empty while fewer have arrived, and locks reading if more have.
     */
    private byte[] readNormalResponse() {
		byte[] result = new byte[0];
		try {
			int len = readLength;

			if (len > 0 && len != lastReadLength) {
				byte[] prbuf = new byte[len];
				System.arraycopy(readBuffer, 0, prbuf, 0, len);
		}

					lastReadLength = len;

					// Four bytes are the minimum before the tag and the length can be read.
					if (len <= 3) {
						return result;
					}
					
					if (readBuffer[0] != 0x4D) { // TAG
						setReadLocked(true);
						return new byte[0];
					}

					// Byte 2 is a signed Java byte, so adding 256 maps it into 0 to 255 before the
					// high byte is added.
					int need_read_len = readBuffer[2];
					if (need_read_len < 0)
						need_read_len += 256;
					need_read_len += (readBuffer[1] * 256);
					need_read_len += 4; // MARK +LENGTH(2)

					if (need_read_len == len) {
						result = new byte[len];
						System.arraycopy(readBuffer, 0, result, 0, len);
					} else {					
						if (need_read_len < len) {					
							setReadLocked(true);
							return new byte[0];
						} 
					}		
	
		} catch (Exception e) {
			
			result = new byte[0];
			e.printStackTrace();
			setReadLocked(true);
		}
		
		return result;
	}
	
	/**
	 * Cleared at the start of every write and set only after the flush succeeds; read checks it
	 * first.
	 */
	private boolean written = false;
	@Override
	public void write(byte[] data) {
		written = false;
		setWriteLocked(false);
		try {
			outputStream.write(data);
			outputStream.flush();
			
			AppLog.info("WRITE: "+HexUtil.byteArray2Hex(data));
			written = true;
			setWriteLocked(true);
		} catch (IOException e) {
			AppLog.debug("write IOException");
		}
	}

	/**
	 * Only drops the singleton reference; this object and any port it holds are left as they are.
	 */
	protected void reset() {
		instance = null;
	}
	
	@Override
	protected void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	protected String getAddress() {
		return address;
	}
	
	@Override
	protected boolean isBluetooth() {
		return false;
	}
	
	@Override
	protected void destroy() {
		close();
		powerOff();
	}
}
