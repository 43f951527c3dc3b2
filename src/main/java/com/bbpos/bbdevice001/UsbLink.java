/*
 * Wraps a claimed interface's bulk endpoints in blocking streams for the session. open walks
 * devices and interfaces in list order, stops at the first match, and either returns a link or
 * reports exactly one error and returns null. The input stream refills a one-packet buffer by
 * polling, the output stream sends each write as one bulk transfer, and close sets the shared
 * closed flag that ends pending reads with -1 and makes later writes throw.
 */
package com.bbpos.bbdevice001;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The USB link of the core: the attached reader's bulk endpoints as the session's streams. The
 * reader is the first attached device with a bulk IN and a bulk OUT endpoint on one interface.
 * Written from its callers (CalibrationListener.startUsb and stopUsb, and the USB errors the core
 * reports: device not found, permission denied).
 */
class UsbLink {

	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	/**
	 * Volatile because reader and writer threads check it while close runs on another thread.
	 */
	private volatile boolean closed;
	protected final InputStream inputStream;
	protected final OutputStream outputStream;

	/**
	 * Opens the reader; with none attached, or without the app's permission for it, reports the
	 * error to the core and returns null.
	 */
	protected static UsbLink open(Context context, CalibrationListener core) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface usbInterface = device.getInterface(i);
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					// If an interface has several bulk endpoints in one direction, the last one
					// listed is used.
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
							in = endpoint;
						} else {
							out = endpoint;
						}
					}
				}
				if (in == null || out == null) {
					continue;
				}
				// Permission is checked only for the first matching device; a refusal returns at
				// once without trying later devices.
				if (!manager.hasPermission(device)) {
					core.onError(CalibrationListener.Error.USB_DEVICE_PERMISSION_DENIED, "");
					return null;
				}
				UsbDeviceConnection connection = manager.openDevice(device);
				// Claiming with force true detaches any kernel driver bound to the interface.
				if (connection == null || !connection.claimInterface(usbInterface, true)) {
					core.onError(CalibrationListener.Error.COMM_ERROR, "cannot open " + device.getDeviceName());
					return null;
				}
				return new UsbLink(connection, usbInterface, in, out);
			}
		}
		core.onError(CalibrationListener.Error.USB_DEVICE_NOT_FOUND, "");
		return null;
	}

	private UsbLink(final UsbDeviceConnection connection, UsbInterface usbInterface, final UsbEndpoint in, final UsbEndpoint out) {
		this.connection = connection;
		this.usbInterface = usbInterface;
		// Each bulk IN transfer waits briefly; what it brings is kept until read.
		inputStream = new InputStream() {
			// The buffer holds one packet, but never fewer than 64 bytes.
			private final byte[] packet = new byte[Math.max(64, in.getMaxPacketSize())];
			private int position;
			private int length;

			@Override
			public synchronized int available() {
				// A new transfer is made only once the buffer is used up; a timeout or error
				// returns a negative count, clamped to 0 so available reports nothing.
				if (position == length && !closed) {
					position = 0;
					length = Math.max(0, connection.bulkTransfer(in, packet, packet.length, 50));
				}
				return length - position;
			}

			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Loops on available, each call polling for up to 50 ms, until data arrives or
				// close is called.
				while (available() == 0) {
					if (closed) {
						return -1;
					}
				}
				// Returns no more than what is buffered, e.g. 64 buffered and len 10 gives 10 and
				// moves position to 10.
				int n = Math.min(len, length - position);
				System.arraycopy(packet, position, b, off, n);
				position += n;
				return n;
			}

			@Override
			public int read() {
				byte[] one = new byte[1];
				// Masks to 0..255 so a data byte is never mistaken for end of stream.
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}
		};
		outputStream = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The whole range goes in one transfer with a one-second timeout, and a negative
				// result means it failed.
				if (closed || connection.bulkTransfer(out, b, off, len, 1000) < 0) {
					throw new IOException("USB write failed");
				}
			}
		};
	}

	protected void close() {
		// Set first, so reads and writes still running stop before the connection is closed.
		closed = true;
		connection.releaseInterface(usbInterface);
		connection.close();
	}
}
