/*
 * Talks to a payment device through a USB serial device node, using the same reply framing as the
 * UART class but with no power control. open creates a SerialPort on devicePath at 115200 baud and
 * caches its streams, write sends a command and records whether it succeeded, and read polls for a
 * reply frame. read returns an empty array unless the last write succeeded. readData gathers bytes
 * every 10 ms and passes the buffer to parseFrame or readFrameChecked, depending on isUpdate(). It
 * returns on a complete frame or once the read-need-exit flag is set, and close sets that flag
 * before releasing the streams and the port.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUsb extends Vpos {

	/**
	 * resetInstance is empty, so once created, this object is returned by every later getInstance
	 * call.
	 */
	private static VposUsb instance = null;
	public SerialPort serialPort = null;
	
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	private boolean isOpen = false;
	/**
	 * Defaults to /dev/ttyACM0; setAddress changes it for the next open only.
	 */
	private String devicePath;
	
	private VposUsb()
	{
		devicePath = "/dev/ttyACM0";
	}
	
	public static VposUsb getInstance() {
		
		if (instance == null) {
			
			instance = new VposUsb();
			
		}
		
		return instance;
	}
	
	private boolean openSerialPort()
	{
		try {
			// The node always comes from devicePath, and the su path given is /system/xbin/su.
			serialPort = new SerialPort(true, "/system/xbin/su", new File(devicePath), 115200 , 0);
			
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

	
	@Override
	public boolean open() {
		// A second open while open returns true without reopening; a failed open leaves isOpen
		// false, so the next call retries.
		if(isOpen)
		{
			return isOpen;
		}
		
		isOpen = openSerialPort();
		PosLog.logDebug("[VPosUsb] open: " + isOpen);
		
		return isOpen;
	}

	@Override
	public void close() {
		PosLog.logDebug("[VPosUsb] close");
		
		// The exit flags are set first so a running read loop stops. Each stream reference is
		// nulled even if its close throws, exceptions from the port close are ignored, and isOpen
		// is cleared last.
		setReadNeedExit(true);
		readStopped = true;
		if(serialPort != null)
		{
			if(outputStream != null)
			{
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				
				outputStream = null;
			}
			
			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
			}
			
            try {
                serialPort.close();
            } catch (Exception e) {

            }
			
			serialPort = null;
		}
		
		isOpen = false;
	}


	private byte[] recvBuffer = new byte[2 * 1024];
	private int recvLength = 0;
	private boolean readStopped = true;
	private int lastRecvLength = 0;
	
	private byte[] readData(InputStream in) throws IOException {
		// Each read starts from an empty buffer, so any earlier bytes are discarded.
		recvLength = 0;

		setReadNeedExit(false);
		
		byte[] res = new byte[0];
		int len = 0;
		
		readStopped = false;
		
		lastRecvLength = 0;
		while( ! readStopped ) 
		{
			// The loop reads only when bytes are waiting, sleeping 10 ms otherwise, so it can
			// notice the exit flag between polls.
			len = in.available();
			if( 0 != len ) 
			{
				
				byte[] buffer = new byte[1024]; 
				int bytes = in.read(buffer, 0, 1024);
				// recvBuffer holds 2048 bytes; if appending would go past that, arraycopy throws
				// and read returns an empty array.
				System.arraycopy(buffer, 0, recvBuffer, recvLength, bytes);
				recvLength += bytes;
				
				
				
				PosLog.logDebug("len = " + len + ", read_buf_len = " + recvLength + ", isUpdate() = " + isUpdate() );
				
				if( isUpdate() ) {
					res = parseFrame();
				} else {
					res = readFrameChecked();
				}
			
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
	
	@Override
	public byte[] read()
	{
		PosLog.logDebug("[VPosUsb] read");
		
		// writeOk comes from the latest write, so a read after a failed write, or with none,
		// returns empty at once.
		if( ! writeOk ) {
			PosLog.logDebug("[VPosUsb] write error");
			return new byte[0];
		}
		
		try {
			// Any exception, including a null stream when the port is not open, gives an empty
			// array.
			return readData(inputStream);
		} catch (Exception e) {
			
		}

		return new byte[0];
		
	}
	
	/**
	 * "DP" frame: length at offsets 4-5, total size len + 12, and an XOR check byte at 11. For
	 * example, len 0 needs 12 bytes.
	 */
	private byte[] parseFrame() {
		
		byte[] result = new byte[0];
		
		try {
			byte[] lens = new byte[2];
			int len = 0;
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
						return new byte[0];
					}
					
					lens[i] = recvBuffer[position++];
				}
				
				len = Util.byteArrayToInt(lens);
			}
			
			// With fewer than 6 bytes len stays 0, so the size test below needs 12 bytes and
			// nothing is returned until then.
			if(recvLength < 13 && len != 0 )
			{
				return result;
			}
			
			if( recvLength >= len + 12 ) 
			{
				byte[] outData = new byte[len + 12];
				System.arraycopy(recvBuffer, 0, outData, 0, len + 12);
				PosLog.logDebug("Read: " + Util.byteArray2Hex(outData));
				
				byte crc = 0;
				// 计算CRC
				for(int i = 0; i < outData.length; i ++) 
				{
					// Every byte except the check byte at index 11 is XORed; a result that differs
					// from byte 11 aborts the read.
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
			// An exception sets the exit flag, so readData returns the empty result.
			setReadNeedExit(true);
			result = new byte[0];
			e.printStackTrace();
		}
		
		return result;
	}
	
	private byte[] readFrameChecked() {
		byte[] result = new byte[0];
		
		result = checkFrameLength();
		
		// A bad frame in checkFrameLength shows only through the exit flag, which is checked here.
		if( isReadNeedExit() ) {
			PosLog.logDebug("[VPosUsb] read need exit");
			return new byte[0];
		}
		
		if(result.length > 0) 
		{
			PosLog.logInfo("READ: " + Util.byteArray2Hex(result));
		}
		else
		{
			PosLog.logInfo( "[VPosUsb] UART read frame failed");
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
	        
	        if (len <= 3) { //sizeof(up_msg_head)
	            return result;
	        }
	        
	        
	        // The frame must start with byte 77, and anything else aborts the read.
	        if (recvBuffer[0] != 77) 
	        {
	        	setReadNeedExit(true);
	            return new byte[0];
	        }
	        
	        
	        // The expected size is byte 1 * 256 + unsigned byte 2 + 4. Example: 0x01, 0x02 gives
	        // 258 + 4 = 262 bytes.
	        need_read_len = recvBuffer[2];
	        if (need_read_len < 0)
	        {
	            need_read_len += 256;
	        }
	        need_read_len += recvBuffer[1]*256;
	        need_read_len += 4;

	        // An exact size returns the frame, fewer bytes keep waiting, and more bytes set the
	        // exit flag.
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
			setReadNeedExit(true);
			e.printStackTrace();
		}
		return result;
	}
	
	private boolean writeOk = false;
	
	@Override
	public void write(byte[] data)
	{
		// Clearing the flags before the write means a thrown IOException leaves read refusing to
		// run.
		writeOk = false;
		setWriteFinished(false);
		try {
			
			outputStream.write(data);
			outputStream.flush();
			
			PosLog.logInfo("[VPosUsb] WRITE: " + Util.byteArray2Hex(data));
			writeOk = true;
			setWriteFinished(true);
		} catch (IOException e) {
			
			PosLog.logDebug("write IOException");
		}
	}


	protected void resetInstance() {
		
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
		return true;
	}


	@Override
	protected void destroy() {
		// Only closes the port, since this class has no power or UART switch handling.
		close();
	}
}
