/*
 * Drives a serial link to a POS module through one shared instance. powerOn writes control strings
 * to sysfs files to route the UART and switch power on, and open attaches the streams of a
 * 115200-baud SerialPort. write sends raw bytes, and read blocks until one 'M'-headed frame
 * arrives. The blocking reads poll needExit, so close sets the exit flag to make a pending read
 * give up with an empty array. destroy closes the port, then cuts power and releases the switch,
 * the reverse of powerOn.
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

public class UartChannel extends BaseChannel
{
	/**
	 * Selects both the device node and the sysfs power file; with 3, the port is
	 * /dev/s3c2410_serial0, power goes through /sys/power/pos, and powerOn and powerOff also flip
	 * the UART switch.
	 */
	private static int portIndex = 3;
	/**
	 * Created lazily by getInstance without locking; reset clears it.
	 */
	private static UartChannel instance = null;
	
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	private boolean opened = false;
	
	private UartChannel()
	{
	}

	public static UartChannel getInstance()
	{
		if (instance == null)
		{
			instance = new UartChannel();
		}
		return instance;
	}
	
	/**
	 * Writes POS to the UART switch file; an IOException is only printed, so powerOn never learns
	 * the switch failed.
	 */
	private void switchUartToPos()
	{
		String path = "/sys/power/uart-switch";
		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(path);
			bw = new BufferedWriter(fw);
			bw.write("POS");
			bw.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void disableUartSwitch()
	{
		String path = "/sys/power/uart-switch";
		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(path);
			bw = new BufferedWriter(fw);
			bw.write("DISABLE");
			bw.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses vbus_acc for portIndex 0 or 1 and pos otherwise, writes enable there, and returns 0
	 * whether or not the write worked.
	 */
	private int enableVbusAcc()
	{
		String path;
		if (portIndex == 1)
		{
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 0)
		{
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 2)
		{
			path = "/sys/power/pos";
		} else if (portIndex == 3)
		{
			path = "/sys/power/pos";
		} else
		{
			path = "/sys/power/pos";
		}

		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(path);
			bw = new BufferedWriter(fw);
			bw.write("enable");
			bw.close();

		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	private int disableVbusAcc()
	{
		String path;
		if (portIndex == 1)
		{
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 0)
		{
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 2)
		{
			path = "/sys/power/pos";
		} else if (portIndex == 3)
		{
			path = "/sys/power/pos";
		} else
		{
			path = "/sys/power/pos";
		}

		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(path);
			bw = new BufferedWriter(fw);
			bw.write("disable");
			bw.close();

		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Opens the node chosen from portIndex at 115200 baud through the su binary and keeps its
	 * streams; a SecurityException or IOException gives false, which open stores in opened.
	 */
	private boolean openSerialPort()
	{
		try
		{
			String path = "/dev/ttyS2";
			if(portIndex != 1){
				if(portIndex == 0){
					path = "/dev/s3c2410_serial2";
				}else if(portIndex == 2 ){
					path = "/dev/s3c2410_serial1";
				}
				else if(portIndex == 3){
					path = "/dev/s3c2410_serial0";
				}else{
					path = "/dev/ttyS2";
				}
				String su = "/system/bin/su";
					serialPort = new SerialPort(true, su, new File(path), 115200, 0);
			}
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
	
	/**
	 * Holds the caller for two seconds after power is enabled.
	 */
	public void powerOn(){
		if (portIndex == 3)
		{
			switchUartToPos();   //打开uart
		}
		enableVbusAcc(); //上电
		try
		{
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean open()
	{
		if (opened)
			return opened;
		opened = openSerialPort();
		try
		{
			Thread.sleep(200);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close()
	{
		// Setting the exit flag lets a read looping in readByte see needExit and return.
		opened = false;
		setExit(true);
		if(serialPort != null){
			if(outputStream != null){
				try{
					outputStream.close();
					outputStream = null;
				}catch(IOException e){}
			}
			if(inputStream != null){
				try{
					inputStream.close();
					inputStream = null;
				}catch(IOException e){}
			}
			serialPort.close();
			serialPort = null;
		}
		
	}
	
	public void powerOff(){
		disableVbusAcc(); // 断电 
		if (portIndex == 3)
		{
			disableUartSwitch();  //关闭uart
		}
	}

	@Override
	public byte[] read()
	{
		byte[] frame = new byte[0];
		try
		{
			frame = readPacket();
			if (0 < frame.length)
			{
				Logger.info("READ: " + ByteUtil.bytesToHex(frame));
			} else
			{
				Logger.info("UART read frame failed");
			}
		} catch (IOException e)
		{
			Logger.debug("read IOException");
			e.printStackTrace();
		}
		return frame;
	}
	
	/**
	 * A -1 result is retried in a tight loop until a byte arrives or needExit turns true; on exit
	 * 0 is returned, the same value as a real zero byte.
	 */
	private byte readByte(InputStream inputStream) throws IOException
    {
        int ret = -1;
        byte out;

        ret = inputStream.read();
        if(ret== -1)
        {
            do
            {
                // 超时处理
                if (needExit())
                {
                	return 0;
                }
                
                ret = inputStream.read();
                Logger.debug("UART readInputStream read -1 -1 -1");
            }while(ret== -1);
        }

        out = (byte)ret;
        Logger.debug("r:" + ByteUtil.bytesToHex(new byte[] {out}));
        return out;
    }
	
	/**
	 * While header[0] is not 'M', len stays 0 and each byte overwrites header[0], so bytes are
	 * dropped until an 'M'. The next two bytes form a big-endian count and count+1 bytes follow:
	 * for 'M',0x01,0x02 the count is 258, 259 bytes are read and a 262-byte array is returned with
	 * the header in front.
	 */
	private byte[] readPacket() throws IOException
    {
        byte[] header = new byte[3]; //头部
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
		packget = new byte[len + header.length]; //消息长度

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
		return false;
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
	 * Drops the singleton without closing its port, so the next getInstance builds a new object.
	 */
	protected void reset()
	{
		instance = null;
	}

	@Override
	protected void destroy()
	{
		close();
		powerOff();
	}

}
