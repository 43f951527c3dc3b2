/*
 * Keeps one process-wide SerialPort. The first openSerialPort call creates it; later calls return
 * the same port and ignore their path and baudrate. closeSerialPort closes it and clears the
 * field, so the next open creates a new port.
 */
package com.gardazo.xpos;

import android.app.Application;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SerialPortHolder extends Application {

	private static SerialPort serialPort = null;

	public static SerialPort openSerialPort(String path, int baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		if (serialPort == null) {
			File device = new File(path);
			serialPort = new SerialPort(true, device.getAbsolutePath(), device,
					baudrate, 0);
		}
		return serialPort;
	}

	public static void closeSerialPort() {
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}
}
