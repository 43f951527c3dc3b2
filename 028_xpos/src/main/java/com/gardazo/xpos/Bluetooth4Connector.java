/*
 * Connects to one Bluetooth device through a BluetoothSocketBridge and exchanges byte packets with
 * it, as a process-wide singleton. setContext must run first: it builds the bridge and registers
 * this object for connection and data callbacks. connect then builds the device handle, and open
 * waits for the onConnected or onConnectFailed callback to set connectState. write clears the
 * receive buffer and sends; onDataReceived appends incoming bytes, and read polls that shared
 * buffer until it holds one complete 'M' packet. close sets the timed-out flag, which ends a wait
 * in open or read.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge4.BluetoothDeviceHandle;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothSocketBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothSocketBridge.ConnectionListener;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothSocketBridge.DataListener;

public class Bluetooth4Connector extends ApduChannel implements ConnectionListener,DataListener {

	private static Bluetooth4Connector instance = null;
	private String address = "";
	/**
	 * Static, so the open flag is shared by every instance, not only the singleton.
	 */
	private static boolean isOpen = false;
	private boolean isWriting = false;
	private Object lock = new Object();
	private BluetoothDeviceHandle device;
	/**
	 * Written by the connection callbacks and read by the polling loop in open; volatile so the
	 * loop sees the callback's write.
	 */
	private volatile ConnectResult connectState = ConnectResult.connecting;
	public final static String TAG = "VPosBluetooth_4mod";

	private BluetoothSocketBridge bridge;

	private static final int BUFFER_SIZE = 1024 * 10;
	private byte[] buffer = new byte[BUFFER_SIZE];
	/**
	 * Count of valid bytes in buffer: onDataReceived grows it and onReceiveFinished sets it back
	 * to 0.
	 */
	private volatile int bufferLength = 0;

	protected void clearInstance() {
		instance = null;
	}

	@Override
	protected boolean isOpen() {
		return isOpen;
	}

	@Override
	protected String getAddress() {
		return address;
	}

	/**
	 * Disconnects the current handle and drops it, so the next connect builds a new one. It does
	 * nothing without a bridge or a handle, and every real reset pauses 100 ms before and 300 ms
	 * after the disconnect.
	 */
	private void resetState() {
		
			PosLog.logDebug(">>>>>>>>>>>>disconnectbt" );
			if (bridge == null){
				return;
			}
					if (device != null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bridge.disconnect(device);
						PosLog.logDebug("disconnect bt success ");
						device = null;
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

	}

	@Override
	protected void connect(String address) {
		// A handle for another address is dropped before the new one is built.
		if(device != null && !address.equals(this.address))
			resetState();
		if(device == null)
			device = BluetoothDeviceHandle.create(address);
		this.address = address;
	}

	private Bluetooth4Connector() {

	}

	public static Bluetooth4Connector getInstance() {
		if (instance == null) {
			instance = new Bluetooth4Connector();
		}
		return instance;
	}

	@Override
	public boolean open() {
		setTimedOut(false);
		// A handle that already reports a connection is taken as open without asking the bridge.
		if(device.isConnected()){
			PosLog.logInfo("true+++++++++++++++++++++++++++=");
			isOpen = true;
			return true;
		}
		// Reset before connecting, so a result left by an earlier attempt is not taken for this
		// one.
		connectState = ConnectResult.connecting;
		if (bridge.connect(device)) {
			int i = 0;
			// Polls every 1 ms for up to 30001 passes. The onConnected/onConnectFailed
			// callbacks, a quit (timedOut) or the pass limit end the wait.
			do {
				if (connectState == ConnectResult.success) {
					isOpen = true;
					return isOpen;
				} else if (connectState == ConnectResult.fail) {
					isOpen = false;
					return isOpen;
				}else if(isTimedOut()) {
					isOpen = false;
					return isOpen;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (i++ < 30000);
			isOpen = false;
		} else {
			// The bridge refused to start connecting, so open fails at once without polling.
			PosLog.logDebug("Please Enable Bluetooth or InValid Bluetooth address");
			isOpen = false;
			return isOpen;
		}
		return isOpen;
	}

	@Override
	public void close() {
		// Setting the time-out flag lets a wait in open or readPacket on another thread end on its
		// next pass.
		setTimedOut(true);
		if (isOpen) {
			synchronized (lock) {
				isOpen = false;
			}
		}
	}

	@Override
	protected void onReceiveFinished() {
		// Stores the next reply from index 0 and zeroes the four header bytes of the previous one.
		bufferLength = 0;
		for (int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}

	@Override
	public byte[] read() {
		return readPacket();
	}

	private byte[] readPacket() {
		byte[] packet = new byte[0];
		try {
			// Without a write that reached the bridge there is no reply to wait for, so an empty
			// array is returned at once.
			if (!isWriting) {
				return packet;
			}
			int lastLen = 0;
			int curLen = 0;
			while (true) {
				curLen = bufferLength;
				if (bridge == null) {
					PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					return packet;
				} else {
					if (curLen > 0 && curLen != lastLen) {
						lastLen = curLen;
						byte[] data = new byte[curLen];
						System.arraycopy(buffer, 0, data, 0, curLen);
					}
					// packet: 'M', two length bytes (high, low), payload, 4 bytes of framing in total
					if (curLen > 3) {
						if (buffer[0] != 'M') {
							return packet;
						}
						int length = 0;
						// Byte 2 is taken unsigned, so -1 counts as 255. Example: 'M', 0x00, 0x10
						// gives 0*256+16+4 = 20, and the packet is returned once 20 bytes are
						// buffered.
						int len1 = (buffer[2] >= 0) ? buffer[2] : (buffer[2] + 256);
						length = buffer[1] * 256 + len1;
						length = length + 4;
						if (length == curLen) {
							packet = new byte[curLen];
							lastLen = 0;
							System.arraycopy(buffer, 0, packet, 0, curLen);
							return packet;
						} else if (length < curLen) {
							return packet;
						}
					}
				}
				// The flag is set by close; until then the loop checks again every 1 ms.
				if (isTimedOut()) {
					PosLog.logError("[VPosBluetooth_2mode--]read >> isNeedQuit");
					packet = new byte[0];
					break;
				}
				Thread.sleep(1);
			}
		} catch (Exception e) {
			packet = new byte[0];
			e.printStackTrace();
		}
		return packet;
	}

	@Override
	public void write(byte[] packet) {
		PosLog.logDebug(new StringBuilder("Write:").append(HexUtil.bytesToHex(packet)).toString());
		PosLog.logInfo(new StringBuilder(TAG).append(": read_buf(Write:").append(HexUtil.bytesToHex(packet)).toString());
		// The buffer is emptied before sending, so the reply is stored from index 0.
		onReceiveFinished();
		// isWriting stays false when there is no bridge or handle, and readPacket then returns
		// empty.
		isWriting = false;
		if (bridge != null && device != null) {
			isWriting = true;
			bridge.write(device, packet, packet.length);
		}
	}

	@Override
	protected boolean setContext(Context context) {
		// The bridge is kept across calls, but both listeners are added on each call.
		if(bridge == null)
		    bridge = new BluetoothSocketBridge(context);
		bridge.addDataListener(this);
		bridge.addConnectionListener(this);
		return true;
	}

	@Override
	protected void destroy() {
		// resetState runs before the bridge is dropped because it does nothing without a bridge;
		// errors while tearing down the bridge are ignored.
		resetState();
		if (bridge != null) {
			try {
				bridge.removeConnectionListener(this);
				bridge.removeDataListener(this);
				bridge.destroy();
			} catch (Exception e) {
			}
		}
		bridge = null;
	}

	@Override
	public void onConnectFailed(BluetoothDeviceHandle bluetoothDeviceHandle, String message) {
		connectState = ConnectResult.fail;
	}

	@Override
	public void onConnected(BluetoothDeviceHandle bluetoothDeviceHandle) {
		connectState = ConnectResult.success;
	}

	@Override
	public void onDisconnectFailed(BluetoothDeviceHandle bluetoothDeviceHandle, String message) {

	}

	@Override
	public void onDisconnected(BluetoothDeviceHandle bluetoothDeviceHandle) {

	}

	@Override
	public void onReady() {

	}

	@Override
	public void onWriteFailed(BluetoothDeviceHandle bluetoothDeviceHandle, String reason) {
		PosLog.logInfo(new StringBuilder(TAG).append(": onWriteFailed").toString());
	}

	@Override
	public void onDataReceived(BluetoothDeviceHandle handle,byte[]  data, int length) {

		PosLog.logInfo(new StringBuilder(TAG).append(": read_buf(10240) index out size: ").append(bufferLength + length).toString());
		// A chunk that would go past 10240 bytes is dropped whole; bytes already buffered stay.
		if ((bufferLength + length) <= BUFFER_SIZE) {
			System.arraycopy(data, 0, buffer, bufferLength, length);
			bufferLength += length;
			PosLog.logDebug(new StringBuilder("MESSAGE_READ").append(bufferLength).toString());
		}
	}
}
