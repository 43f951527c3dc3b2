/*
 * Drives a device over a local serial port, as a lazily created singleton. The port is chosen by
 * the static portIndex. The usual order is powerOn, which writes sysfs switch and power files and
 * waits two seconds, then open, then read and write, and finally destroy, which closes the port
 * before cutting power. Each read returns one frame: a 0x4D header, two length bytes, then len + 1
 * further bytes. Blocking reads poll isStopped from Vpos so they can end early.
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

public class UartVpos extends Vpos {
	/**
	 * Created by getInstance on first use; clearInstance drops it so the next call builds a new
	 * object.
	 */
	private static UartVpos instance = null;
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Set by open and cleared by close; while it is true, open returns at once without reopening.
	 */
	private boolean isOpen = false;

	// Communication port index
	// 0: /dev/s3c2410_serial2
	// 1: no serial port is opened
	// 2: /dev/s3c2410_serial1
	// 3: /dev/s3c2410_serial0 (with /sys/power/uart-switch)
	// other: /dev/ttyS2
	private static int portIndex =3;

	private UartVpos() {
	}

	protected void clearInstance() {
		instance = null;
	}

	public static UartVpos getInstance() {
		if (instance == null) {
			instance = new UartVpos();
		}

		return instance;
	}

	/**
	 * This method and the two no-op overrides after it do no work, because the port itself is
	 * opened by open.
	 */
	@Override
	protected boolean initialize(Context context) {
		return true;
	}

	@Override
	protected void connect(String address) {
	}

	@Override
	protected String getDeviceAddress() {

        return null;
    }

    @Override
    protected boolean isUsb() {
        return false;
    }

    @Override
    protected void destroy() {
        // The streams are closed before power is removed from the device.
        close();
        powerOff();
    }
    
    /**
     * Called from powerOn only when portIndex is 3, and undone by closeUart in powerOff. A failed
     * write is printed and ignored, so power-up continues.
     */
    private void enableUartSwitch(){
    	String path = "/sys/power/uart-switch";
		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("POS");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void closeUart(){
    	String path = "/sys/power/uart-switch";
		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("DISABLE");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Indexes 0 and 1 write to vbus_acc, and every other index writes to pos. It returns 0 even
	 * when the write fails.
	 */
	private int enableVbus() {
		String path = "/sys/power/vbus_acc";
        if (portIndex == 1) {
			path = "/sys/power/vbus_acc";
		}
        else if (portIndex == 0) {
			path = "/sys/power/vbus_acc";
		}  
		else if (portIndex == 2) {
			path = "/sys/power/pos";
		}  
		else {
			path = "/sys/power/pos";
		}

		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("enable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Uses the same path choice as enableVbus but writes "disable".
	 */
	private int disableVbus() {
		String path = "/sys/power/vbus_acc";
		if (portIndex == 1) {
			path = "/sys/power/vbus_acc";
		}else if (portIndex == 0) {
			path = "/sys/power/vbus_acc";
		}
        else if (portIndex == 2) {
			path = "/sys/power/pos";
		}  
		else {
			path = "/sys/power/pos";
		}		
	
		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("disable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		
		}
		return 0;
	}

	/**
	 * Opens the device file for the current portIndex at 115200 baud and takes its streams. On
	 * SecurityException or IOException it returns false and leaves the stream fields as they were.
	 */
	private boolean openSerialPort() {
		try {
			// Uart init
			if (portIndex == 2){
				serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"),
						115200, 0);
			}else if (portIndex == 0){
				serialPort = new SerialPort(true, "/system/bin/su",	new File("/dev/s3c2410_serial2"), 
						115200, 0);
			}else if (portIndex == 1){
				// no serial port is created for this index
			}else if (portIndex == 3){
				serialPort = new SerialPort(true, "/system/bin/su",	new File("/dev/s3c2410_serial0"), 115200, 0);
			}else {
				serialPort = new SerialPort(true, "/system/bin/su",	new File("/dev/ttyS2"), 115200, 0);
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
	 * open does not call this, so powering the device is a separate step before it.
	 */
	public void powerOn() {
		if (portIndex == 3){
			this.enableUartSwitch();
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
		if (isOpen) {
			return isOpen;
		}
		// The 200 ms pause runs whether or not the port opened.
		isOpen = openSerialPort();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	@Override
	public void close() {
		// isOpen is cleared first, so a later open tries the port again even if closing below
		// fails partway.
		isOpen = false;
		disconnect(true);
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

	public void powerOff() {
		disableVbus();
		if (portIndex ==3){
			this.closeUart();
		}
	}

	@Override
	public byte[] read() {
		byte[] b = new byte[0];
		try {
			b = readFrame();
			if (b.length > 0) {
				Tip.i("READ: " + Util.byteArray2Hex(b));
			} else {
				Tip.i("UART read frame failed");
			}
		} catch (IOException e) {
			Tip.d("read IOException");
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * When in.read() returns -1, it polls in a loop until a byte arrives or isStopped is true;
	 * when stopped it returns 0.
	 */
	private byte readByte(InputStream in) throws IOException {

		byte result = 0;

		int ret = in.read();


		if (ret == -1) {
			while(true){
				if (isStopped()) {
					return result;
				}
				ret = in.read();
				Tip.d("UART readInputStream read -1 -1 -1");
				if (ret!= -1){
					break;
				}
			}
		}

		result = (byte) ret;
		Tip.d("r:" + Util.byteArray2Hex(new byte[] { result }));

		return result;
	}

	private byte[] readFrame() throws IOException {
		byte[] lens = new byte[3];
		int len = 0;
		byte[] others = new byte[0];
		int backLen = 0;
		// wait for the 0x4D frame header, then read the two length bytes
		for (int i = 0; i < lens.length; ) {
			if (isStopped()) {
				return new byte[0];
			}
			lens[i] = readByte(inputStream);
			// A byte is always written to lens[i], but i advances only once lens[0] is 0x4D. So
			// slot 0 is overwritten until the header arrives, and the next two bytes then fill
			// lens[1] and lens[2] whatever their values.
			if (lens[0] == 0x4D) {
				i++;
			}
		}
		// Both length bytes are read as unsigned. For example, 0x01 0x02 gives len 258.
		len = lens[2] < 0 ? (lens[2] + 256) : lens[2];
		len += (lens[1] & 0xFF) * 256;

		// Three header bytes plus len + 1 body bytes; for example, len 258 gives a 262-byte array
		// with 259 bytes read after the header.
		backLen = (len + 1) + 3 ;
		others = new byte[backLen];

		for (int k = 0; k < (len + 1); k++) {
			if (isStopped()) {
				return new byte[0];
			}			
			others[3 + k] = readByte(inputStream);
		}
		// The header is copied in last, so the returned frame starts with 4D and the two length
		// bytes.
		System.arraycopy(lens, 0, others, 0, 3);

		return others;
	}

	@Override
	public void write(byte[] b) {
		try {
			outputStream.write(b);
			outputStream.flush();
			Tip.i("WRITE: " + b.length + " bytes");
		} catch (IOException e) {
			Tip.d("write IOException");
		}
	}
}
