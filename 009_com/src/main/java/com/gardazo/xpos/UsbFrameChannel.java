/*
 * Talks to a USB device on /dev/ttyACM0 through one shared instance, gathering incoming bytes in a
 * fixed buffer and returning one complete frame per read. write records whether the last send
 * succeeded, and read refuses to wait for a reply unless it did. readFrame polls every 10 ms,
 * appends the available bytes, and after each batch asks the DP parser or the M parser, chosen by
 * isDpProtocol, whether the buffer now holds exactly one frame. The parsers set the exit flag on a
 * bad header, too many bytes or a checksum mismatch, which ends polling with no frame.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbFrameChannel extends BaseChannel {
	
	private static UsbFrameChannel instance = null;
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	private boolean opened = false; //打开 串口状态
	
	/**
	 * Shared by readFrame and both parsers; readCount counts its valid bytes and is reset at each
	 * readFrame, so leftover bytes from earlier reads are discarded.
	 */
	private byte[] readBuffer = new byte[2048]; //读取 缓存
	private int readCount = 0;
	private boolean stopRead = true;  //是否停止读取
	private int lastReadCount = 0;
	
	/**
	 * True only after the latest write flushed without an IOException.
	 */
	private boolean writeOk = false;  //写
	
	private UsbFrameChannel(){}
	
	public static UsbFrameChannel getInstance(){
		if(instance == null){
			instance = new UsbFrameChannel();
		}
		return instance;
	}
	
	private boolean openPort()
	{
		try
		{
			String path = "/dev/ttyACM0";
			String su = "/system/xbin/su";
			serialPort = new SerialPort(true, su, new File(path), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (SecurityException e)
		{
			Logger.debug("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			Logger.debug("UART SerialPort IOException");
			return false;
		}
		return true;
	}
	
	@Override
	public boolean open()
	{
		if (opened)
			return opened;

		opened = openPort();
		Logger.debug("[VPosUsb] open: " + opened);
		return opened;
	}

	@Override
	public void close()
	{
		Logger.debug("[VPosUsb] close");
		setExit(true);
		// Together with the exit flag, ends the readFrame loop at its next check.
		stopRead = true;
		if (serialPort != null)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				} catch (IOException e)
				{
				}
				outputStream = null;
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
				}
				inputStream = null;
			}
			try
			{
				serialPort.close();
			} catch (Exception e)
			{
			}
			serialPort = null;
		}
		opened = false;
	}
	
	/**
	 * Clears the exit flag and byte count, then loops until a parser yields a frame or needExit is
	 * set; filling all 2048 bytes without a complete frame sets the exit flag and returns an empty
	 * array.
	 */
	private byte[] readFrame(InputStream in) throws IOException{
		readCount = 0;
		setExit(false);
		byte[] frame = new byte[0];
		
		stopRead = false;
		lastReadCount = 0;
		while(!stopRead){
			int len = in.available();
			// Any pending bytes, even a single one, are read as a batch.
			if(len > 0){
				for(int i = 0; i < len; i++){
					if(readCount >= readBuffer.length){
						Logger.debug("[VPosUsb] read buffer full, read_buf_len = " + readCount);
						setExit(true);
						return new byte[0];
					}
					readBuffer[readCount++] = ByteUtil.intToBytes(in.read())[0];
				}
				Logger.debug("len = " + len + ", read_buf_len = " + readCount);
				if(isDpProtocol()){
					frame = parseDpFrame();
				}else{
					frame = readFrameChecked();
				}
				if(needExit()){
					break;
				}
				if(frame != null && frame.length > 0){
					break;
				}
			}
			if(needExit()){
				break;
			}
			try {
				Thread.sleep(10); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return frame;
	}
	
	@Override
	public byte[] read()
	{
		Logger.debug("[VPosUsb] read");
		// Refuses to wait for a reply when the last write failed; any exception also becomes an
		// empty array.
		if(!writeOk){
			Logger.debug("[VPosUsb] write error");
			return new byte[0];
		}
		try
		{
			return readFrame(inputStream);
		} catch (Exception e)
		{
			return new byte[0];
		}
	}
	
	/**
	 * Expects 'D' and 'P' at offsets 0 and 1 and a two-byte data length at offsets 4 and 5, for 12
	 * bytes plus that length. Only a buffer of exactly that size is accepted. For dataLen 4 the
	 * frame is 16 bytes, and byte 11 must equal the XOR of the other 15.
	 */
	private byte[] parseDpFrame(){ //parse DP frame
		byte[] frame = new byte[0];
		try
		{
			int frameTotalLen = 12;
			int dataLen = 0;
			byte[] dataLenBuf = new byte[2];
			if(readCount >= 6){
				if(readBuffer[0] != 'D'){
					Logger.debug("head[0] != 'D'");
					setExit(true);  
					return new byte[0];
				}
				if(readBuffer[1] != 'P'){
					Logger.debug("head[1] != 'P'");
					setExit(true);  
					return new byte[0];
				}
				int offset = 4;
				for(int i = 0; i < dataLenBuf.length; i++){
					if(needExit()){
						Logger.debug("超时超时超时超时超时6");
						return new byte[0];
					}
					dataLenBuf[i] = readBuffer[offset++];
				}
				dataLen = ByteUtil.bytesToInt(dataLenBuf);
			}
			// With fewer than 6 bytes dataLen is still 0, so this branch is taken but the
			// exact-size test fails and an empty array is returned, which keeps readFrame polling.
			if((readCount >= 13) || dataLen == 0){
				if(readCount == (frameTotalLen + dataLen)){
					frame = new byte[frameTotalLen + dataLen];
					System.arraycopy(readBuffer, 0, frame, 0, frame.length);
				}else{
					return frame;
				}
			}else{
				return frame;
			}
			Logger.debug("Read: " + ByteUtil.bytesToHex(frame));
			
			// XOR checksum over all bytes except the check byte at index 11
			byte crc = 0;
			for(int i = 0; i < frame.length; i++){
				if(i == 11){
					continue;
				}
				crc = (byte)(crc ^ frame[i]);
			}
			Logger.debug("crc: " + crc + ", check: " + frame[11]);
			if(crc != frame[11]){
				Logger.debug("-------crc error-------------" + " " + crc);
				frame = new byte[0];
				setExit(true);  
				return frame;
			}
		}catch(Exception e){
			Logger.error("Read:" + e.toString());
			setExit(true); 
			frame = new byte[0];
			e.printStackTrace();
		}
		return frame;
	}
	
	private byte[] readFrameChecked(){
		    byte[] frame = new byte[0];

	        frame = parseMFrame();
	        if(needExit()){
				Logger.debug("[VPosUsb] read need exit");
				return new byte[0];
			}
	        
	        if (0 < frame.length)
	        {
	            Logger.info("READ: " + ByteUtil.bytesToHex(frame));
	        } else
	        {
	            Logger.info("[VPosUsb] UART read frame failed");
	        }
		return frame;
	}

	/**
	 * Expects 'M', a big-endian two-byte count, then count+1 bytes, so the total is count+4; for
	 * 'M',0x00,0x05 that is 9 bytes. Fewer bytes return an empty array so polling continues, and
	 * more than expected, or a first byte other than 'M', set the exit flag.
	 */
	private byte[] parseMFrame() { //parse M frame
		byte[] frame = new byte[0];
		int len, data_len;

		try {
			len = readCount;
			if(len > 0){
				if (len != lastReadCount)
				{
					byte[] tmpLog = new byte[len];
					System.arraycopy(readBuffer, 0, tmpLog, 0, len);
				}
			}
			lastReadCount = len;
			
	        if (3 >= len) return frame;
			
			if(readBuffer[0] != 'M'){
				setExit(true);  //停止读取
				return new byte[0];
			}
			
			data_len = 0;
			int tmp = readBuffer[2];
			if(tmp < 0){
				tmp += 256;
			}
			data_len += tmp;
			data_len += (readBuffer[1] & 0xFF)*256;
			data_len += 4;
			if (data_len == len) {
				frame = new byte[len];
				System.arraycopy(readBuffer, 0, frame, 0, frame.length);
			} else if (data_len < len) {
				setExit(true);
				return new byte[0];
			}
		} catch (Exception e) {
			frame = new byte[0];
			setExit(true);
			e.printStackTrace();
		}
		return frame;
	}
	
	@Override
	public void write(byte[] in)
	{
		// Both flags are cleared before sending and set again only after a successful flush, so a
		// failed write leaves read refusing to wait.
		writeOk = false;
		setWriteFinished(false);
		try
		{
			outputStream.write(in);
			outputStream.flush();
			Logger.info("[VPosUsb] WRITE: " + ByteUtil.bytesToHex(in));
			writeOk = true;
			setWriteFinished(true);
		} catch (IOException e)
		{
			Logger.debug("write IOException");
		}
	}

	@Override
	protected void onMessage(String message)
	{

	}

	@Override
	protected boolean isAsync()
	{
		return true;
	}

	@Override
	protected String getName()
	{
		return null;
	}

	protected void reset()
	{
	}

	@Override
	protected void destroy()
	{
		close();
	}

}
