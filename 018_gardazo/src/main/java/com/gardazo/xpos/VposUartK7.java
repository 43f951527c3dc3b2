/*
 * Drives a payment device over an on-board serial port: it switches power and the UART through
 * writes to sysfs files, opens a SerialPort chosen by deviceType, sends commands and polls the
 * input stream for a complete reply frame. The usual order is powerOn, open, write, then read, and
 * read returns an empty array unless the last write succeeded. readData gathers bytes into
 * recvBuffer every 10 ms and passes the buffer to parseFrame or readFrameChecked, depending on
 * isUpdate(). It returns once a frame is complete or once the read-need-exit flag is set, for
 * example by a framing error or by close. close and powerOff undo open and powerOn, and destroy
 * runs both.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUartK7  extends Vpos {

	/**
	 * Created lazily by getInstance; resetInstance clears it, so the next getInstance builds a new
	 * object with the default path.
	 */
	private static VposUartK7 instance = null;
	private SerialPort serialPort = null;
	
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean isOpen = false;
	/**
	 * Static and assigned only here, so openSerialPort takes the branch that uses devicePath, and
	 * powerOn and powerOff also toggle the UART switch file.
	 */
	private static int deviceType = 3;
	/**
	 * Read through getAddress only by the deviceType 3 branch of openSerialPort, so a change takes
	 * effect at the next open and does not affect a port that is already open.
	 */
	private String devicePath;
	
	
	private  VposUartK7()
	{
		devicePath = "/dev/ttyMT3";
	}

	public static VposUartK7 getInstance() {
		if (instance == null) {
			
			instance = new VposUartK7();
			
		}
		
		return instance;
	}
	
	/**
	 * The use* selectors only replace devicePath, so they must be called before open.
	 */
	public void useTtyMT3()
	{
		devicePath = "/dev/ttyMT3";
	}
	
	public void useS3c2410Serial0()
	{
		devicePath = "/dev/s3c2410_serial0";
	}
	
	public void useTtyPb()
	{
		devicePath = "dev/ttypb";
	}
	
	private void switchUartToPos()
	{
		// Writes POS to the uart-switch control file, and closeUart writes DISABLE to the same
		// file; a failure only prints a stack trace, so powerOn goes on anyway.
		String path = "/sys/power/uart-switch";
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("POS");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void closeUart()
	{
		String path = "/sys/power/uart-switch";
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("DISABLE");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private int enableVbus()
	{
            String path = "/sys/power/vbus_acc";
		// Types 0 and 1 use vbus_acc and every other type uses the pos file, so with the static
		// value 3 the pos file is written; disableVbus makes the same choice.
		if(deviceType == 1
				|| deviceType == 0){
			
			path = "/sys/power/vbus_acc";
		} else if(deviceType == 2){
			
			path = "/sys/power/pos" ;
		} else {
			
			path = "/sys/power/pos";
		}
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("enable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result is 0 whether or not the write succeeded.
		return 0;
	}
	
	private int disableVbus()
	{
		String path = "/sys/power/vbus_acc";
		if(deviceType == 1
				|| deviceType == 0){
			
			path = "/sys/power/vbus_acc";
		} else if(deviceType == 2){
			
			path = "/sys/power/pos" ;
		} else {
			
			path = "/sys/power/pos";
		}
		
		try {
			FileWriter localFileWriter = new FileWriter(path);
			BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
			localBufferedWriter.write("disable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	
	private boolean openSerialPort()
	{
		
		try {
			if(deviceType == 1 ){
				
				// no serial port is created for this device type
				
			} else if( deviceType == 0 ){
				
				serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
			} else if( deviceType == 2 )  {
				
				serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
				
			} else if( deviceType == 3 )  {
				// Only type 3 passes false as the first argument and takes its node from
				// getAddress; every branch opens at 115200 baud with flags 0.
				serialPort = new SerialPort(false, "/system/bin/su", new File(getAddress()), 115200 , 0);
			} else
			{
				serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
			}
			
			// The streams are cached in fields so that read, write and close use them directly.
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (SecurityException e) {
			PosLog.logDebug("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logDebug("UART SerialPort IOException");
			return false;
		}
	}

	
	public void powerOn()
	{
		// The UART switch is set before VBUS is enabled, and the caller is then blocked for 2 s
		// before it can open the port.
		if( deviceType == 3) {
			
			switchUartToPos();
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
		// A second open while open returns true without reopening; a failed open leaves isOpen
		// false, so the next call tries again.
		if(isOpen)
		{
			return isOpen;
		}
		isOpen = openSerialPort();
		try {
			// The 200 ms pause runs even when opening failed.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return isOpen;
	}

	@Override
	public void close() {
		// The exit flags are set first so a running readData loop returns at its next check; a
		// stream whose close throws keeps its reference.
		isOpen = false;
		
		setReadNeedExit(true);
		readStopped = true;
		if(serialPort != null)
		{
			if(outputStream != null)
			{
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e) {
				}
			}
			
			if(inputStream != null)
			{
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
	
	
	public void powerOff()
	{
		// Reverses powerOn: VBUS is turned off first, then the UART switch for type 3.
		disableVbus();
		if( deviceType == 3) {
			
			closeUart();
		}
	}

	
	@Override
	public byte[] read()
	{
		
		byte[] result = new byte[0];
		// writeOk reflects the most recent write, so a read after a failed write, or with no write
		// at all, gives an empty array.
		if( ! writeOk ) {
			PosLog.logDebug("[VPosUart_K7] write error");
			return result;
		}
		
		try {
			// Any exception raised while reading, including a null stream when the port was never
			// opened, ends in an empty array.
			return readData(inputStream);
		} catch (Exception e) {
			
		}

		return result;
		
	}
	
	/**
	 * Holds 2048 bytes, and each read appends up to 1024 bytes at recvLength; if the total goes
	 * past 2048, System.arraycopy throws and read returns empty.
	 */
	private byte[] recvBuffer = new byte[2 * 1024];
	private int recvLength = 0;
	private boolean readStopped = true;
	/**
	 * The recvLength seen by the previous checkFrameLength call.
	 */
	private int lastRecvLength = 0;

	private byte[] readData(InputStream in) throws IOException {
		// Each call starts with an empty buffer and a cleared exit flag, so bytes left over from
		// an earlier frame are dropped.
		recvLength = 0;
		setReadNeedExit(false);
		
		byte[] res = new byte[0];
		int len = 0;
		
		readStopped = false;
		
		lastRecvLength = 0;
		recvBuffer[0] = 0;
		
		while( ! readStopped ) 
		{
			// The loop reads only when available() reports data and otherwise sleeps 10 ms, so it
			// never blocks inside read().
			len = in.available();
			
			if( 0 != len ) 
			{
				byte[] buffer = new byte[1024];
				int bytes = in.read(buffer, 0, 1024);
				System.arraycopy(buffer, 0, recvBuffer, recvLength, bytes);
				recvLength += bytes;
						
				PosLog.logDebug("len = " + len + ", read_buf_len = " + recvLength + ", isUpdate() = " + isUpdate() );
				
				if( isUpdate() ) {
					res = parseFrame();
				} else {
					res = readFrameChecked();
				}
			
				// An exit request returns whatever res holds, which is empty after an error, and a
				// non-empty frame also ends the loop.
				if( isReadNeedExit() ) {
					return res;
				}
				
				if(res != null && res.length > 0) {
					return res;
				}
			}
			
			if( isReadNeedExit() ) {
		        return res;
		    }
			
			try {
				Thread.sleep(10);	    
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		    }
		}
		
		return res;
	}
	
	private byte[] parseFrame() {
		
		byte[] result = new byte[0];
		
		try {
			byte[] lens = new byte[2];
			int len = 0;
			
			// At least 6 bytes are needed before the length at offsets 4 and 5 can be read; with
			// fewer, len stays 0 and the size test below needs 12 bytes.
			if(recvLength >= 6) 
			{
				if (recvBuffer[0] != 68){
					PosLog.logDebug("head[0] != 'D'");
					setReadNeedExit(true);
					return new byte[0];
				} else if (recvBuffer[1] != 80){
					PosLog.logDebug("head[1] != 'P'");
					setReadNeedExit(true);
					return new byte[0];
				}
				
				int position = 4;
				for(int i = 0; i < lens.length; i++) 
				{
					if(isReadNeedExit()) {
						PosLog.logDebug("超时超时超时超时超时6");
						setReadNeedExit(true);
						return new byte[0];
					}
					
					lens[i] = recvBuffer[position++];
				}
				
				len = Util.byteArrayToInt(lens);
			}
			
			// Until 13 bytes have arrived, wait for more data. A header that gives len 0 skips
			// this check and falls through to the size test.
			if(recvLength < 13 && len != 0 )
			{
				return result;
			}
			
			// A frame is complete once len + 12 bytes have arrived; bytes beyond that are not
			// part of it.
			if( recvLength >= len + 12 ) 
			{
				// Example: len 3 gives a 15-byte frame, so bytes 0 to 14 are copied and anything
				// after them is ignored.
				byte[] outData = new byte[len + 12];
				System.arraycopy(recvBuffer, 0, outData, 0, len + 12);
				PosLog.logDebug("Read: " + Util.byteArray2Hex(outData));
				
				byte crc = 0;
				// 计算CRC
				for(int i = 0; i < outData.length; i ++) 
				{
					// The check is the XOR of every byte except index 11, compared with byte 11; a
					// mismatch sets the exit flag.
					if(i != 11 ) 
					{
						crc ^= outData[i];
					}
				}
		    	
		    	PosLog.logDebug("crc: " + crc + ", check: " + outData[11]);
		    	if(crc == outData[11]) 
		    	{
		    		return outData;
		    	} 
		    	else 
		    	{
		    		PosLog.logDebug("-------crc error------------- " + crc);
					setReadNeedExit(true);
		    		return new byte[0];
		    	}
			}
				 
		} catch (Exception e) {
			PosLog.logErrorMessage("Read:" + e.toString());
			result = new byte[0];
			// Any exception sets the exit flag, so readData returns an empty result.
			setReadNeedExit(true);
			e.printStackTrace();
		}
		
		return result;
	}
	
	private byte[] readFrameChecked() {
		byte[] result = new byte[0];
		
		result = checkFrameLength();
		
		// checkFrameLength reports a bad frame only through the exit flag, so this check turns its
		// result into an empty array.
		if( isReadNeedExit() ) {
			PosLog.logDebug("[VPosUart] read need exit");
			return new byte[0];
		}
		
		if(result.length > 0) 
		{
			PosLog.logInfo("READ: " + Util.byteArray2Hex(result));
		}
		else
		{
			// This is also logged for a partial frame, which simply waits for more bytes.
			PosLog.logInfo( "[VPosUart] UART read frame failed");
		}
		
		return result;
	}
	

	private byte[] checkFrameLength() {
		byte[] result = new byte[0];
		
		try {
			int need_read_len = 0;
	        
			int len = recvLength; 
			if (len > 0 && len != lastRecvLength) 
			{
	            byte[] prbuf = new byte[len];
	            System.arraycopy(recvBuffer, 0, prbuf, 0, len);
	        }
	        lastRecvLength = len;
	        
	        // With 3 or fewer bytes the frame length is not yet known, so the loop keeps waiting.
	        if (len <= 3) { //sizeof(up_msg_head)
	            return result;
	        }
	        
	        
	        // Any first byte other than 77 aborts the read.
	        if (recvBuffer[0] != 77) 
	        {
	        	setReadNeedExit(true);
	            return new byte[0];
	        }
	        
	        
	        // The total is byte 1 * 256 + byte 2, plus 4 header bytes, and byte 2 is made unsigned
	        // by adding 256. Example: 0x00, 0x10 gives 16 + 4 = 20 bytes.
	        need_read_len = recvBuffer[2];
	        if (need_read_len < 0)
	        {
	            need_read_len += 256;
	        }
	        need_read_len += recvBuffer[1]*256;
	        need_read_len += 4;

	        // Only an exact match returns the frame; fewer bytes wait, and more bytes abort the
	        // read rather than being trimmed.
	        if (need_read_len == len) 
	        {
	        	result = new byte[len];
	        	System.arraycopy(recvBuffer, 0, result, 0, len);
	        	return result;
	        } 
	        else if (need_read_len >= len) 
	        {
	            return result;
	        } 
	        else 
	        {
	            //清空读缓存
	        	setReadNeedExit(true);
	            return new byte[0];
	        }
	        
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
			setReadNeedExit(true);
		}
		return result;
	}
	
	private boolean writeOk = false;
	@Override
	public void write(byte[] data)
	{
		// Both flags are cleared before sending, so a write that throws IOException leaves them
		// false.
		writeOk = false;
		setWriteFinished(false);
		try {
			outputStream.write(data);
			outputStream.flush();
			PosLog.logInfo("WRITE: " + Util.byteArray2Hex(data));
			writeOk = true;
			setWriteFinished(true);
		} catch (IOException e) {
			PosLog.logDebug("write IOException");
		}

	}

	/**
	 * Only the shared reference is dropped; the port and power are not touched here.
	 */
	protected void resetInstance() {
		instance = null;
	}

	@Override
	protected void setAddress(String address) {
		devicePath = address;
	}

	@Override
	protected String getAddress() {
		return devicePath;
	}

	@Override
	protected boolean isUsbMode() {
		return false;
	}

	@Override
	protected void destroy() {
		// close runs before powerOff, so the port is released before VBUS and the UART switch are
		// turned off.
		close();
		this.powerOff();
	}
}
