/*
 * Drives a POS device over a hardware serial port through one shared instance. powerOn writes
 * sysfs switches chosen by the static portIndex and waits two seconds, then open picks the device
 * node from the same index at 115200 baud. read blocks until a whole frame arrives: bytes before a
 * 0x4D start byte are dropped, a three-byte header gives the body length, and one extra byte
 * follows the body. close raises the need-quit flag so read loops give up, and destroy runs close
 * then powerOff.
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

public class UartPosChannel extends BaseChannel {
    private static UartPosChannel instance = null;
	/**
	 * Chooses both the sysfs power files and the device node; with 3, powerOn and powerOff also
	 * drive the uart-switch file and open uses /dev/s3c2410_serial0.
	 */
	private static int portIndex = 3;
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Makes open idempotent: once true, open returns at once until close clears it.
	 */
	private boolean opened = false;

	private UartPosChannel() {

	}

	/**
	 * Returns the single shared instance, creating it on the first call; resetInstance clears it.
	 */
	public static UartPosChannel getInstance() {
		if (instance == null) {
			instance = new UartPosChannel();
		}

		return instance;
	}

	/**
	 * Writes POS to the uart-switch file; an IOException is only printed, so the caller is not
	 * told whether the write worked.
	 */
	private void enableUartSwitch() {
        String path = "/sys/power/uart-switch";
        try {
            FileWriter file_writer = new FileWriter(path);
            BufferedWriter buffered_writer = new BufferedWriter(file_writer);
            buffered_writer.write("POS");
            buffered_writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	private void closeUart() {
	    String path = "/sys/power/uart-switch";
        try {
            FileWriter file_writer = new FileWriter(path);
            BufferedWriter buffered_writer = new BufferedWriter(file_writer);
            buffered_writer.write("DISABLE");
            buffered_writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Indices 0 and 1 write enable to vbus_acc, any other index to /sys/power/pos; the result is 0
	 * whatever the write did.
	 */
	private int enableVbus() {
		String path = "/sys/power/vbus_acc";
		if (portIndex == 1) {
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 0) {
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 2) {
			path = "/sys/power/pos";
		} else {
			path = "/sys/power/pos";
		}
		try {
			FileWriter file_writer = new FileWriter(path);
			BufferedWriter buffered_writer = new BufferedWriter(file_writer);
			buffered_writer.write("enable");
			buffered_writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Uses the same index-to-file mapping as enableVbus, so powerOff writes disable to the file
	 * powerOn enabled.
	 */
	private int disableVbus() {
		String path = "/sys/power/vbus_acc";
		if (portIndex == 1) {
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 0) {
			path = "/sys/power/vbus_acc";
		} else if (portIndex == 2) {
			path = "/sys/power/pos";
		} else {
			path = "/sys/power/pos";
		}
		try {
			FileWriter file_writer = new FileWriter(path);
			BufferedWriter buffered_writer = new BufferedWriter(file_writer);
			buffered_writer.write("disable");
			buffered_writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private boolean openPort() {
		try {
			// port index 1 opens no new port here
			if (portIndex != 1) {
				if (portIndex == 0) {
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial2"), 115200, 0);
				} else if (portIndex == 2) {
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial1"), 115200, 0);
				} else if (portIndex == 3) {
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial0"), 115200, 0);
				}else{
	                serialPort = new SerialPort(true, "/system/bin/su", new File(
	                        "/dev/ttyS2"), 115200, 0);
	            }
			}
			// The streams always come from serialPort, so for index 1 they are taken from the port
			// the field already holds; a SecurityException or IOException makes open report false.
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (java.lang.SecurityException e1) {
			AppLog.logError("UART SerialPort SecurityException");
			e1.printStackTrace();
			return false;
		} catch (java.io.IOException e2) {
			e2.printStackTrace();
			AppLog.logError("UART SerialPort IOException");
			return false;
		}
	}

    /**
     * Sets the uart-switch (index 3 only) and the power line, then blocks the calling thread for
     * two seconds.
     */
    public void powerOn() {
        if (portIndex == 3) {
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
		if (opened) return opened;
		// A failed open leaves opened false, so the next call tries again; each call that reaches
		// openPort pauses 200 ms.
		opened = openPort();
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
        // Raising need-quit lets readByte and readFrame stop at their next check, so a waiting
        // read returns an empty array.
        setNeedQuit(true);
		if (serialPort != null){
            if (outputStream != null) {
                try {
                    // Each stream is nulled only when its close succeeds; the port is closed and
                    // dropped either way.
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                }catch (IOException e) {
                }
            }
			serialPort.close();
            serialPort = null;
        }
	}

    /**
     * Undoes powerOn in reverse order: power line first, then the uart-switch for index 3.
     */
    public void powerOff() {
        disableVbus();
        if (portIndex == 3) {
            closeUart();
        }
    }

	@Override
	public byte[] read() {
        // An empty array means the frame was abandoned through need-quit or an IOException
        // occurred, so callers can tell failure by a zero length.
        byte[] b = new byte[]{};
        try {
            b = readFrame();
            if (b.length > 0) {
                AppLog.logInfo("READ: " + HexUtil.byteArray2Hex(b));
            }else {
                AppLog.logInfo("UART read frame failed");
            }
        } catch (IOException e) {
            AppLog.logError("read IOException");
            e.printStackTrace();
        }
		return b;
	}

    private byte readByte(InputStream inputstream) throws IOException {
        int ret = inputstream.read();
        byte dataByte = 0;
        // End-of-stream is retried in a tight loop until a byte arrives; if need-quit is raised
        // first, 0 is returned and readFrame then sees the flag itself.
        if(ret == -1) {
            while(true) {
                    if (isNeedQuit()) {
                        return dataByte;
                    }
                ret = inputstream.read();
                AppLog.logError("UART readInputStream read -1 -1 -1");
                if (ret != -1) {
                    break;
                }
            }
        }

        dataByte = (byte)ret;
        AppLog.logError("r:"+ HexUtil.byteArray2Hex(new byte[]{dataByte}));
        return dataByte;
    }

    private byte[] readFrame() throws IOException{
        int len = 0;
        byte[] lens = new byte[3];
        byte [] others = new byte[]{};
        int backLen = 0;
        // skip bytes until the frame starts with 0x4D, then read the 3-byte header
        for (int i = 0; i < lens.length; ) {
            if (isNeedQuit()) {
                return new byte[0];
            }
            // While i is 0 every byte overwrites lens[0]; once lens[0] holds 0x4D each further
            // byte advances i, giving 4D, high length byte, low length byte.
            lens[i] = readByte(inputStream);
            if (lens[0] == 0x4D) {
                i++;
            }
        }
        // The length is unsigned big-endian: header 4D 01 02 gives 2 + 256 * 1 = 258.
        len = lens[2];
        if (len < 0 ) {
            len += 256;
        }
        len = len + 256 * (lens[1] & 0xFF);
        // The frame holds the 3 header bytes, len body bytes and one more byte, so 258 gives 262;
        // the body fills from index 3 and the header is copied in last.
        backLen = len + 1 + 3;
        others = new byte[backLen];
        for (int i = 0; i < len + 1; i++) {
            if (isNeedQuit()) {
                return new byte[0];
            }
            others[3+i] = readByte(inputStream);
        }
        System.arraycopy(lens, 0, others, 0, 3);
        return others;
    }
	

	@Override
	public void write(byte[] b) {
		try {
			// A write error is logged and swallowed, so the caller learns nothing of a failed
			// send.
			outputStream.write(b);
            outputStream.flush();
            AppLog.logInfo("WRITE: "+HexUtil.byteArray2Hex(b));
		} catch (IOException e) {

            AppLog.logError("write IOException");
		}
	}

    /**
     * Drops only the static reference; the port and power state are not touched by this call.
     */
    protected void resetInstance() {
        instance = null;
    }

    @Override
    protected boolean initContext(Context context) {
        return true;
    }

    @Override
    protected void setDeviceAddress(String address) {

    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void destroy() {
        // Closes the port before cutting power, the reverse of powerOn followed by open.
        close();
        powerOff();
    }
}
