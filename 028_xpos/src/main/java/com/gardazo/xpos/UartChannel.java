/*
 * Drives a serial link on a UART port through one shared instance. powerOn writes sysfs files to
 * route the UART (port 3 only) and switch device power on. open then opens the device node chosen
 * by portIndex, and read and write exchange frames over its streams. close sets the timed-out flag
 * so waiting reads give up, and destroy closes the port before turning power and routing back off.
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

public class UartChannel extends ApduChannel {

	/**
	 * Picks both the sysfs power file and the device node; being static, it is shared by every
	 * instance.
	 */
	private static int portIndex = 3;
	private SerialPort serialPort = null;
	private InputStream input = null;
	private OutputStream output = null;
	private boolean opened = false;
	private static UartChannel instance = null;
	private UartChannel(){}

	
	public static UartChannel getInstance(){
		if(instance==null)
			instance = new UartChannel();
		return instance;
	}
	/**
	 * Writes POS to the UART switch file; powerOn calls it only when portIndex is 3.
	 */
	private void resetState(){
        String path="/sys/power/uart-switch";
				try {
					FileWriter rd = new FileWriter(path);
					BufferedWriter bf = new BufferedWriter(rd);
					bf.write("POS");
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	}
	/**
	 * Writes DISABLE to the same switch file; shutdown calls it for port 3 after power is
	 * disabled.
	 */
	private void readPacket(){
        String path="/sys/power/uart-switch";
				try {
					FileWriter rd = new FileWriter(path);
					BufferedWriter bf = new BufferedWriter(rd);
					bf.write("DISABLE");
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	}
	/**
	 * Ports 0 and 1 use one power file and every other index uses another; failures are only
	 * printed, and the method returns 0 in every case.
	 */
	private int enableVbus() {
			int ret = 0;
			String path="";
			if(portIndex == 0)
				path="/sys/power/vbus_acc";
			else if(portIndex == 1)
				path="/sys/power/vbus_acc";
			else if(portIndex == 2)
				path="/sys/power/pos";
			else if(portIndex == 3)
				path="/sys/power/pos";
			else
				path="/sys/power/pos";
			try {
				FileWriter rd = new FileWriter(path);
				BufferedWriter bf = new BufferedWriter(rd);
				bf.write("enable");
				bf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}
		private int disableVbus() {

			int ret = 0;
			String path="";
			if(portIndex == 0)
				path="/sys/power/vbus_acc";
			else if(portIndex == 1)
				path="/sys/power/vbus_acc";
			else if(portIndex == 2)
				path="/sys/power/pos";
			else if(portIndex == 3)
				path="/sys/power/pos";
			else
				path="/sys/power/pos";
			try {
				FileWriter rd = new FileWriter(path);
				BufferedWriter bf = new BufferedWriter(rd);
				bf.write("disable");
				bf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}

		
		/**
		 * Each call builds a new SerialPort at 115200 baud and keeps its streams in fields for
		 * readByte and write.
		 */
		private boolean openSerialPort() {
			try {
				// port index 1 opens no port here
				if(portIndex == 0)
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
				else if(portIndex == 2){
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
					
				}else if(portIndex == 3)
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial0"), 115200, 0);
				else if(portIndex != 1)
					serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
				input = serialPort.getInputStream();
				output = serialPort.getOutputStream();
				return true;

			} catch (SecurityException e) {
				PosLog.logDebug("UART SerialPort SecurityException");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				PosLog.logDebug("UART SerialPort IOException");
			}
			return false;
		}

		/**
		 * Blocks for two seconds after enabling power before returning.
		 */
		public void powerOn() {
			if(portIndex==3){
				resetState();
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
			// A second open while already open returns true without creating another port.
			if(opened){
				return opened;
			}
			opened = openSerialPort();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return opened;
		}

		@Override
		public void close() {
			opened = false;
			// Setting the timed-out flag makes any readByte or readFrame loop still waiting return
			// early, with 0 or an empty array.
			setTimedOut(true);
			if (serialPort != null) {
				if (output != null) {
					try {
						output.close();
						output = null;
					} catch (IOException e) {
					}
				}
				if (input != null) {
					try {
						input.close();
						input = null;
					} catch (IOException e) {
					}
				}
				serialPort.close();
				serialPort = null;
			}
		}

		public void shutdown() {
			disableVbus();
			if(portIndex==3){
				readPacket();
			}
		}

		@Override
		public byte[] read() {
			byte[] buffer = new byte[0];
			try {
				buffer = readFrame();
				if (buffer.length > 0) {
					PosLog.logInfo("READ: " + HexUtil.bytesToHex(buffer));
				} else {
					PosLog.logInfo("UART read frame failed");
				}
			} catch (IOException e) {
				PosLog.logDebug("read IOException");
				e.printStackTrace();
			}
			return buffer;
		}

		/**
		 * Spins on read() while it returns -1, checking the timed-out flag on each pass. On
		 * timeout it returns 0, which callers cannot tell apart from a real zero byte.
		 */
		private byte readByte(InputStream in) throws IOException {
			byte data = 0;
			int ret = in.read();
			if (ret != -1) {
				data = (byte) ret;
			}else {
				while (ret == -1) {
					if (isTimedOut()) return 0;
					ret = in.read();
					PosLog.logDebug("UART readInputStream read -1 -1 -1");
				}
				data = (byte) ret;
			}
			PosLog.logDebug("r:" + HexUtil.bytesToHex(new byte[] { data }));
			return data;
		}

		private byte[] readFrame() throws IOException {
			byte[] buffer = new byte[3];
			int i = 0;
			byte[] packet = new byte[0];
			// Bytes go into slot 0 until one equals 'M'. From then on each byte advances i, so the
			// next two bytes fill slots 1 and 2.
			while (i < buffer.length) {
				if (isTimedOut()) return new byte[0];
				buffer[i] = readByte(input);
				if (buffer[0] == 'M') {
					i++;
				}
			}
			int count = buffer[2];
			if (count < 0) {
				count += 256;
			}
			// The two bytes after 'M' form a big-endian count, so the header 'M',0x01,0x02 gives
			// 258.
			count += 256 * (buffer[1] & 0xFF);
			// The packet holds the three header bytes plus count+1 more bytes read into positions
			// 3 onward; a count of 258 gives 262 bytes.
			int frameTotal = 1 + 3 + count;
			packet = new byte[frameTotal];
			for (int j = 0; j < 1 + count; j++) {
				if (isTimedOut()) return new byte[0];
				packet[3 + j] = readByte(input);
			}
			System.arraycopy(buffer, 0, packet, 0, 3);
			return packet;
		}

		@Override
		public void write(byte[] data) {
			try {
				output.write(data);
				output.flush();
				PosLog.logInfo("WRITE: " + HexUtil.bytesToHex(data));
			} catch (IOException e) {
				PosLog.logDebug("write IOException");
			}
		}

		/**
		 * Clearing the static reference makes the next getInstance call build a fresh channel.
		 */
		protected void resetInstance() {
			instance = null;
		}

		@Override
		protected boolean setContext(Context context) {
			return true;
		}

		@Override
		protected void connect(String address) {
		}

		@Override
		protected String getAddress() {
			return null;
		}

		@Override
		protected boolean isOpen() {
			return false;
		}

		@Override
		protected void destroy() {
			// Closes the port first, then cuts power and switches the UART off.
			close();
			shutdown();
		}
}
