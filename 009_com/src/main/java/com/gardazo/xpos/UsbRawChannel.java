/*
 * Reads and writes /dev/ttyACM0 through one shared instance with a blocking 'M'-frame reader.
 * readPacket drops bytes until an 'M', takes a big-endian count from the next two bytes and then
 * reads count+1 more. Unlike the buffering USB channel, write does not gate read, and the
 * SerialPort is built with false as its first argument. close sets the exit flag so a read looping
 * on -1 results returns an empty array.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbRawChannel extends BaseChannel
{
	private static UsbRawChannel instance = null;
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	private boolean opened = false;
	
	private UsbRawChannel(){}

	public static UsbRawChannel getInstance()
	{
		if (instance == null)
		{
			instance = new UsbRawChannel();
		}
		return instance;
	}
	
	private boolean openPort() // SerialPort
	{
		try
		{
			String path = "/dev/ttyACM0";

			String su = "/system/xbin/su";
			serialPort= new SerialPort(false, su, new File(path), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (SecurityException e)
		{
			Logger.debug("[VPosUsb] SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			Logger.debug("[VPosUsb] SerialPort IOException");
			return false;
		}
		return true;
	}
	
	@Override
	public boolean open()
	{
		if (opened)
			return opened;
		// Waits one second after each open attempt, whether or not the port opened.
		opened = openPort();
		try
		{
			Thread.sleep(1000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close()
	{
		setExit(true);
		if(serialPort != null){
			if(outputStream != null){
				try{
					outputStream.close();
				}catch(IOException e){}
				outputStream = null;
			}
			if(inputStream != null){
				try{
					inputStream.close();
				}catch(IOException e){}
				inputStream = null;
			}
			try{
			serialPort.close();
			}catch(Exception e){}
			serialPort = null;
		}
		opened = false;
	}
	
	@Override
	public byte[] read()
	{
		Logger.debug("[VPosUsb] read()");
		byte[] frame = new byte[0];
		try
		{
			frame = readPacket();
			if (0 < frame.length)
			{
				Logger.info("READ: " + ByteUtil.bytesToHex(frame));
			} else
			{
				Logger.info("[VPosUsb] read frame failed");
			}
		} catch (IOException e)
		{
			Logger.debug("read IOException");
			e.printStackTrace();
		}
		return frame;
	}
	
	/**
	 * Logs each raw result, then retries -1 back to back until a byte arrives or needExit turns
	 * true; on exit it returns 0, the same value as a zero data byte.
	 */
	private byte readByte(InputStream inputStream) throws IOException
    {
        int ret = -1;
        byte out;

        ret = inputStream.read();
        
        Logger.debug("[VPosUsb] readInputStream ret = " + ret);
        
        if(ret==-1)
        {
        	do
            {
                if (needExit())
                {
                	return 0;
                }
                
                ret = inputStream.read();
            }while(ret==-1);
        }
        out = (byte)ret;
        return out;
    }
	
	/**
	 * For header 'M',0x00,0x10 the count is 16, so 17 bytes follow and a 20-byte array is returned
	 * with the header copied to its start.
	 */
	private byte[] readPacket() throws IOException
    {
        byte[] header = new byte[3];
        byte[] packget = new byte[0];
        int len, count;

        // read header (3 bytes)
		len = 0;
        do
        {
            if (needExit())
            {
                return new byte[0];
            }
            header[len] = readByte( inputStream );
            if (header[0] == 'M')
            {
                len++;
            }

        } while (len < header.length);

		count = 0;
		count += header[2]<0 ? header[2]+256 : header[2];
		count += (header[1] & 0xFF)*256;

        len = count + 1;
		packget = new byte[len + header.length];

		for(int i = 0; i < len; i++){
			if (needExit())
            {
                return new byte[0];
            }
			packget[3+i] = readByte(inputStream);
		}
		System.arraycopy(header, 0, packget, 0, 3);
		return packget;
    }

	@Override
	public void write(byte[] in)
	{
		try
		{
			outputStream.write(in);
			outputStream.flush();
			Logger.info("WRITE: " + ByteUtil.bytesToHex(in));
		} catch (IOException e)
		{
			Logger.debug("[VPosUsb] write IOException");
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

	@Override
	protected boolean init(Context context)
	{
		return true;
	}

	/**
	 * Clears the singleton without closing the port, so the next getInstance returns a new object.
	 */
	protected void reset()
	{
		instance = null;
	}

	@Override
	protected void destroy()
	{
		this.close();
	}

}
