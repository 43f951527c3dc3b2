/*
 * Connects to one Bluetooth device through a BluetoothAdapterBridge, optionally waiting for
 * pairing first, and exchanges framed replies with it, as a process-wide singleton. setContext
 * builds the bridge, and connect stores the address and drops any old device. open registers this
 * object as data receiver and starts the connection. When isWaitingReply is true it waits for
 * bonding, reporting progress to the QPOSService given to setPosService2, then polls the device's
 * connect state. write clears the receive buffer and sends, onDataReceived appends incoming bytes,
 * and read polls that buffer for a 'DP' frame or an 'M' packet, chosen by isSendingData; close
 * sets the time-out flag the wait loops check.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge.DataReceiver;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothRemoteDevice;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothRemoteDevice.BondState;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothRemoteDevice.ConnectState;

public class BluetoothIvtConnector extends ApduChannel implements DataReceiver {
	private QPOSService posService2;
	private static BluetoothIvtConnector instance = null;
	private String address = "";
	private boolean isOpen = false;
	private boolean isWriting = false;
	private BluetoothRemoteDevice device = null;
	private BluetoothAdapterBridge bridge = null;
	private boolean connecting = false;
	private Object lock = new Object();
	private boolean bondRequired = true;
	/**
	 * Seconds handed to bridge.connect; open overwrites it with 30 before its connect poll.
	 */
	private int timeoutSeconds = 20;
	/**
	 * Set by open: true after a successful bond, or at once when bonding is not waited for.
	 */
	private boolean bonded = false;
	private Context mContext;
	
	@Override
	protected boolean setContext(Context context)
	{
		// If the bridge cannot be built, false is returned and the context is not stored.
		if (bridge == null) {
			try {
				this.bridge = new BluetoothAdapterBridge(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		this.mContext = context;
		return true;
	}

	protected void setPosService2(QPOSService posService2) {
		this.posService2 = posService2;
	}

	@Override
	protected void setWaitTime(int seconds) {
		this.timeoutSeconds = seconds;
	}

	@Override
	protected int getWaitTime() {
		return this.timeoutSeconds;
	}

	protected void clearInstance() {
		instance = null;
	}

	/**
	 * Answers from the device's own state rather than the isOpen field, so a dropped link shows as
	 * closed.
	 */
	@Override
	protected boolean isOpen() {
		if (device != null) {
			if (device.getConnectState() == ConnectState.STATUS_CONNECTED) {
				return device.isConnected();
			}
		} 
		return false;

	}

	@Override
	protected String getAddress() {
		return address;
	}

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
		// A null or empty address clears the link: the receiver is unregistered only if open, then
		// the device is reset.
		if (address == null || "".equals(address)) {
			this.address = "";
			try {
				if (bridge != null) {
					if (isOpen) {
						bridge.unregisterDataReceiver(this);
					}
					isOpen = false;
					resetState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.isOpen = false;
			this.resetState();
			this.address = address;
		}
		// The device is always cleared, so the next open builds a fresh handle from the stored
		// address.
		device = null;
	}

	private BluetoothIvtConnector() {
	}

	public static BluetoothIvtConnector getInstance() {
		if (instance == null) {
			instance = new BluetoothIvtConnector();
		}
		return instance;
	}

	protected boolean isBonded() {
		return bonded;
	}

	@Override
	public boolean open() {
		setTimedOut(false);
		PosLog.logError(new StringBuilder("VPosBluetooth_IVT: open: ").append(isOpen).toString());
		// open needs both an address from connect and a bridge from setContext.
		if (getAddress() == null || "".equals(getAddress())) {
			PosLog.logDebug("VPosBluetooth_IVT: bluetooth address is null");
			return false;
		}
		if (bridge == null) {
			PosLog.logDebug("VPosBluetooth_IVT: mAdapter is null");
			return false;
		}

		if (device == null) {
			device = BluetoothRemoteDevice.create(address);
		}
		PosLog.logDebug(new StringBuilder("VPosBluetooth_IVT: open state isOpen : ").append(isOpen)
				.append(" ,mSelectedDevice.isConnected(): ").append(device.isConnected()).toString());

		// The receiver is registered only while not marked open; each failure path below
		// unregisters it again.
		if (!isOpen) {
			PosLog.logDebug("VPosBluetooth_IVT: ___________registerDataReceiver");
			bridge.registerDataReceiver(this);
		}

		if (device.getConnectState() == ConnectState.STATUS_CONNECTED){
			if (device.isConnected()) {
				PosLog.logDebug("VPosBluetooth_IVT: is connet----------------------");
				isOpen = true;
				return true;
			}
		}

		synchronized (lock) {
			isOpen = false;
			connecting = true;
		}

		if (bridge.isEnabled()) {
			// Bonding is demanded from the bridge exactly when a reply is awaited, matching the
			// bond wait below.
			bridge.setBondRequired(this.isWaitingReply());
			if (!bridge.connect(device, this.timeoutSeconds)) {
				synchronized (lock) {
					connecting = false;
				}
			}
		} else {
			synchronized (lock) {
				connecting = false;
			}
		}
		// connecting is false when the adapter is off or the bridge refused, and open then goes
		// straight to the cleanup at the end.
		if (connecting) {
			boolean isReport = false;
			bonded = false;
			// onBluetoothBonding is reported once via isReport, and STATE_BONDNONE is reported as
			// a bond failure like STATE_BONDFAILED.
			if (this.isWaitingReply()) {
				// wait for the bonding to finish, fail or time out
				while (true) {
					if (device.getBondState() == BondState.STATE_BONDING) {
						if (!isReport) {
							posService2.onBluetoothBonding();
							isReport = true;
						}
					} else if (device.getBondState() == BondState.STATE_BONDED) {
						bonded = true;
						posService2.onBluetoothBonded();
						break;
					} else if (device.getBondState() == BondState.STATE_BONDFAILED) {
						posService2.onBluetoothBondFailed();
						break;
					} else if (device.getBondState() == BondState.STATE_BOND_OVERTIME) {
						posService2.onBluetoothBondTimeout();
						break;
					} else if (device.getBondState() == BondState.STATE_BONDNONE) {
						posService2.onBluetoothBondFailed();
						break;
					}
					// On time-out the pending bond is cancelled, and the check below then fails
					// the open.
					if (isTimedOut()) {
						bridge.cancelBonding();
						break;
					}
				}
				PosLog.logDebug(new StringBuilder("mSelectedDevice.getBondStatus(): ").append(device.getBondState()).toString());
				if (device.getBondState() != BondState.STATE_BONDED) {
					isOpen = false;
					bridge.unregisterDataReceiver(this);
					resetState();
					return false;
				}
			} else {
				// Without a bond wait the device counts as bonded straight away.
				bonded = true;
			}
			long connectUsedTime = System.currentTimeMillis();
			int errCounter = 0;
			PosLog.logInfo(new StringBuilder("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = ").append(device.getConnectState()).toString());
			int count = 0;
			// The flag is cleared again so the connect poll starts fresh.
			setTimedOut(false);
			// With 30 the pass limit below becomes 3000 passes of at least 10 ms, and later
			// getWaitTime and bridge.connect calls also see 30.
			timeoutSeconds = 30;
			// poll every 10 ms; one reconnect is tried after the first failure
			while (true) {
				if(isTimedOut()) {
					isOpen = false;
					break;
				}
				// The pass counter restarts after a failure. The first failure waits 1500 ms and
				// calls reconnect; a second failure ends the poll.
				if (device.getConnectState() == ConnectState.STATUS_CONNECTFAILED) {
					PosLog.logInfo(new StringBuilder("connect status =  ").append(device.getConnectState()).toString());
					count = 0;
					if (errCounter == 1) {
						isOpen = false;
						break;
					}
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bridge.reconnect(device);
					errCounter++;
				}
				if (device.getConnectState() == ConnectState.STATUS_CONNECTED){
					if (device.isConnected()) {
						PosLog.logError(new StringBuilder(">>>>>>>>>>>>>>>>>connected time: ").append(System.currentTimeMillis() - connectUsedTime).toString());
						isOpen = true;
						try {
							// After the link is up, open pauses 200 ms before returning true.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (count++ >= timeoutSeconds * 100) {
					isOpen = false;
					break;
				}
			}
			PosLog.logInfo(new StringBuilder(">>>>>connect end status =  ").append(device.getConnectState()).toString());
		}

		// Any failed open unregisters the receiver and drops the device, so the next open starts
		// over.
		if (bridge != null) {
			if (!isOpen) {
				PosLog.logDebug("VPosBluetooth_IVT:  is not open");
				bridge.unregisterDataReceiver(this);
				resetState();
			}
		}
		return isOpen;
	}

	@Override
	public void close() {
		PosLog.logError(new StringBuilder("VPosBluetooth_IVT: close isOpen: ").append(isOpen).toString());
		// The time-out flag ends the bond wait, connect poll and reads running on other threads.
		setTimedOut(true);
		if (bridge != null) {
				if (isOpen) {
					bridge.unregisterDataReceiver(this);
					synchronized (lock) {
						isOpen = false;
					}
				}
		}
		synchronized (lock) {
			isOpen = false;
		}
	}

	@Override
	protected synchronized void onReceiveFinished() {
		bufferLength = 0;
		for (int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}

	private static final int BUFFER_SIZE = 1024 * 10;
	private byte[] buffer = new byte[BUFFER_SIZE];
	private volatile int bufferLength = 0;

	private byte[] readPacket() {
		byte[] packet = new byte[0];
		try {
			// Without a write that reached the device there is no reply to wait for.
			if (!isWriting) {
				return packet;
			}

			boolean isNeedQuit = false;
			int lastLen = 0;
			int curLen = 0;
			// Polls without pausing until the link drops, a packet is complete, too many bytes
			// arrive or the time-out flag is set.
			while (true) {
				curLen = bufferLength;
				if ((bridge == null) || (device == null)
						|| ((device.getConnectState() != ConnectState.STATUS_CONNECTED) && !device.isConnected())) {
					PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
					return packet;
				}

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
					int len = 0;
					// Byte 2 is taken unsigned. Example: 'M', 0x00, 0x10 gives 0*256+16+4 = 20
					// bytes expected.
					int len1 = (buffer[2] >= 0) ? buffer[2] : (buffer[2] + 256);
					len = buffer[1] * 256 + len1;
					len = len + 4;
					if (len == curLen) {
						packet = new byte[curLen];
						lastLen = 0;
						System.arraycopy(buffer, 0, packet, 0, curLen);
						break;
					} else if (len < curLen) {
						break;
					}
				}
				
				if(isTimedOut()){
					isNeedQuit = true;
				}

				if (isNeedQuit) {
					PosLog.logError("VPosBluetooth_IVT: read >> isNeedQuit");
					packet = new byte[0];
					break;
				}

			}
		} catch (Exception e) {
			packet = new byte[0];
			e.printStackTrace();
		}
		return packet;
	}

	// frame: "DP" header, content length in bytes 4..5, 12 bytes of framing, XOR check in byte 11
	private byte[] readFrameWithLength() {

		byte[] frame = new byte[0];
		try {
			if (!isWriting) {
				PosLog.logDebug("Read:!isWrite");
				return frame;
			}
			int i = 0;
			byte[] lenBytes = new byte[2];
			int contentLen = 0;
			while (true) {
				
				if ((bridge == null) || (device == null)
						|| ((device.getConnectState() != ConnectState.STATUS_CONNECTED) && !device.isConnected())) {
					PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
					return frame;
				}
				if(isTimedOut()){
					return new byte[0];
				}
				// The header is checked only once 6 bytes have arrived; the content length comes
				// from bytes 4 and 5 through HexUtil.bytesToInt.
				if (bufferLength >= 6) {
					if (buffer[0] != 'D') {
						PosLog.logDebug("head[0] != 'D'");
						return new byte[0];
					}
					if (buffer[1] != 'P') {
						PosLog.logDebug("head[1] != 'P'");
						return new byte[0];
					}
					i = 4;

					int j = 0;
					for (; j < lenBytes.length; j++) {

						if (isTimedOut()) {
							PosLog.logDebug("超时超时超时超时超时6");
							return new byte[0];
						}
						lenBytes[j] = buffer[i++];

					}
					contentLen = HexUtil.bytesToInt(lenBytes);
				}

				// With a nonzero content length, nothing is taken before 13 bytes are buffered.
				if ((bufferLength < 13) && (contentLen != 0)) {
					continue;
				}
				// The loop ends once the whole frame is buffered.
				if (bufferLength >= (contentLen + 12)) {
					// Example: content length 3 needs 15 bytes. Bytes past that count are ignored,
					// unlike readPacket, which rejects extra bytes.
					frame = new byte[contentLen + 12];
					System.arraycopy(buffer, 0, frame, 0, contentLen + 12);
					PosLog.logDebug(new StringBuilder("Read: ").append(HexUtil.bytesToHex(frame)).toString());
					// The check byte at index 11 must equal the XOR of every other byte of the
					// frame, else an empty array is returned.
					byte check = 0;
					for (int k = 0; k < frame.length; k++) {
						if (k == 11) {
							continue;
						}
						check = (byte) (frame[k] ^ check);
					}
					PosLog.logDebug(new StringBuilder("crc: ").append(check).append(", check: ").append(frame[11]).toString());
					if (check != frame[11]) {
						PosLog.logDebug(new StringBuilder("-------crc error------------- ").append(check).toString());
						return new byte[0];
					}
					break;
				}
			}
		} catch (Exception e) {

			PosLog.logFailure(new StringBuilder("Read:").append(e.toString()).toString());
			frame = new byte[0];
			e.printStackTrace();
		}
		return frame;
	}

	@Override
	public byte[] read() {
		// isSendingData selects 'DP' frames; otherwise replies are read as 'M' packets.
		if (isSendingData()) {
			return readFrameWithLength();
		} else {
			return readPacket();
		}
	}

	@Override
	public void write(byte[] packet) {

		PosLog.logDebug(new StringBuilder(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: ").append(device != null && device.isConnected()).toString());
		// Cleared first, so a write that is not sent leaves both read methods returning empty.
		isWriting = false;
		if (!isOpen) {
			PosLog.logError("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
			return;
		}
		onReceiveFinished();
		// Bytes are sent only while the device reports STATUS_CONNECTED.
		if (!((device == null) || (bridge == null) || (device.getConnectState() != ConnectState.STATUS_CONNECTED))) {
			bridge.write(device, packet, packet.length);
			isWriting = true;
			PosLog.logDebug(new StringBuilder("[write:").append(HexUtil.bytesToHex(packet)).append("]").toString());
		} else {
			PosLog.logError("VPosBluetooth_IVT: write error");
		}
	}

	@Override
	public synchronized void onDataReceived(BluetoothRemoteDevice device, byte[] data, int length) {
		PosLog.logInfo(new StringBuilder("VPosBluetooth_IVT: onDataReceived>>len = ").append(length).toString());

		// A chunk that would go past 10240 bytes is dropped whole; bytes already buffered stay.
		if (bufferLength + length <= BUFFER_SIZE) {
			System.arraycopy(data, 0, buffer, bufferLength, length);
			bufferLength += length;
		}

	}

	@Override
	protected void destroy() {
		// Errors while destroying the bridge are ignored, and a 500 ms pause follows. The receiver
		// is not unregistered here and the device is kept.
		if (bridge != null) {
			try {
				bridge.destroy();
			} catch (Exception e) {
			}
		}
		bridge = null;

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
