/*
 * Acts as a single shared Bluetooth serial transport for a POS terminal, built on the dbridge
 * adapter. Callers create the adapter with initContext, pick a target with openDevice, and then
 * call isConnected. isConnected registers this object as the adapter's data receiver, starts the
 * connection and blocks while bonding and connecting finish. The onDataReceived callback appends
 * incoming bytes to a shared buffer; write clears that buffer, sends a command and arms isWriting,
 * and readPacket polls the buffer until a whole frame is present. close raises the need-quit flag
 * that ends these polling loops, and destroy releases the adapter.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeAdapter;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.BondStatus;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus;

/**
 * Bluetooth connection through the dbridge module.
 */
public class SerialPos extends Vpos implements BluetoothDBridgeAdapter.DataReceiver{
	/**
	 * Receives bonding progress callbacks from isConnected. It must be set before connecting with
	 * auto-bond enabled, because the bonding loop calls it without a null check.
	 */
	private QPOSService listener;

	/**
	 * Created lazily by getInstance and cleared by resetInstance; after a reset, the next
	 * getInstance builds a fresh object with default field values.
	 */
	private static SerialPos instance = null;
	/**
	 * Target address set by openDevice. An empty string means no device is selected and makes
	 * isConnected return false at once.
	 */
	private String bluetoothAddress;
	/**
	 * True only while the link is up and this object is registered as data receiver; write refuses
	 * to send while it is false.
	 */
	private boolean isOpen;
	/**
	 * Set only after a successful send. Both frame readers return an empty array at once while it
	 * is false, so readPacket must follow write.
	 */
	private boolean isWriting;	
	private BluetoothDBridgeDevice selectedDevice; 		//dbridge device
	protected void setListener(QPOSService listener) {
		this.listener = listener;
	}	
	private BluetoothDBridgeAdapter bridge;
	private boolean enabled;
	/**
	 * Seconds passed to connectDevice. isConnected later sets it to 30 and uses it as the
	 * connection wait limit, so the value stays 30 for following calls.
	 */
	private int bandTime;
	private boolean bondingPending;	//It should pair with the Bluetooth device
	/**
	 * Lock object for the isOpen and bondingPending updates.
	 */
	private Object obj;
	private Context mContext;
	@Override
	protected boolean initContext(Context context) {
		// The adapter is built only once, and later calls just replace the stored context. If the
		// constructor throws, bridge stays null and the method returns false.
		if (bridge == null) {
			try {
				bridge = new BluetoothDBridgeAdapter(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		mContext = context;
		return true;
	}

	@Override
	protected void setBondTime(int bondtime) {
		bandTime = bondtime;
	}
	@Override
	protected int getBondTime() {
		return bandTime;
	}
	
	protected void resetInstance() {
		SerialPos.instance = null;
	}
	@Override
	protected boolean checkConnection() {
		if (selectedDevice != null) {
			// The reported status and the device's own isConnected must both agree before the link
			// counts as up.
			return selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected();
		} else {
			return false;
		}
	}

	@Override
	protected String getConnectedAddress() {
		return bluetoothAddress;
	}

	private void disconnectBt() {
		PosLog.logDebug(">>>>>>>>>>>>disconnectbt");
		if (bridge == null) {
			return;
		}
		// When a device is selected, this blocks about 400 ms in total around the disconnect; with
		// no device it returns at once.
		if (selectedDevice != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			bridge.disconnectDevice(selectedDevice);
			PosLog.logDebug("disconnect bt success ");
	    	selectedDevice = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void openDevice(String blueToothAddress) {
		// A null or empty address closes the link: the receiver is unregistered only if the link
		// was open, and then the device is dropped. A non-empty address drops any current link and
		// only stores the new address, leaving the actual connection to isConnected.
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			bluetoothAddress = "";
			//close
			try {
				if (bridge != null) {
		    		if (isOpen) {
		    			bridge.unregisterDataReceiver(this);	
		    		}
					isOpen = false;  // close
					disconnectBt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			isOpen = false;
			disconnectBt();
			bluetoothAddress = blueToothAddress;
		}
		// Clearing the device makes isConnected build a new one from the stored address.
		selectedDevice = null;
	}

	private SerialPos() {
		bluetoothAddress = "";
		isOpen = false;
		isWriting = false;
		selectedDevice = null;
		bridge = null;
		bondingPending = false;
		obj = new Object();
		enabled = true;
		// Default of 20 seconds, used for the first connectDevice call.
		bandTime = 20;
	}
	
	/**get the singleton instance
	 *
	 */
	public static SerialPos getInstance() {
		if (SerialPos.instance == null) {
			SerialPos.instance = new SerialPos();
		}
		return SerialPos.instance;
	}
	
	private boolean bonded = false;
	protected boolean isBonded() {
		return bonded;
	}
	@Override
	public boolean isConnected() {
		boolean blRet = false;
		// Clears any earlier close request so that the wait loops below can run.
		setNeedQuit(false);
		int i=0;
		PosLog.logWarning("VPosBluetooth_IVT: open: " + isOpen);
		if (getConnectedAddress() == null || "".equals(getConnectedAddress())) {
			PosLog.logDebug("VPosBluetooth_IVT: bluetooth address is null");
			return false;
		}
		if (bridge == null) {
			PosLog.logDebug("VPosBluetooth_IVT: mAdapter is null");
			return false;
		}

		if (selectedDevice == null) {
			selectedDevice = BluetoothDBridgeDevice.createDevice(bluetoothAddress);
		}
		PosLog.logDebug("VPosBluetooth_IVT: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): " +selectedDevice.isConnected());
		// Registering here lets onDataReceived fill the buffer as soon as the link comes up; the
		// step is skipped while already open.
		if (!isOpen) {
			PosLog.logDebug("VPosBluetooth_IVT: ___________registerDataReceiver");
			bridge.registerDataReceiver(this);
		}
		// Already connected
		if (selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
            PosLog.logDebug("VPosBluetooth_IVT: is connet----------------------");
			isOpen = true;
			return true;
		}

		synchronized(obj){
			isOpen = false;
			bondingPending = true;
		}
		// connectDevice only starts the attempt. A false return or a disabled adapter clears
		// bondingPending, which skips both wait loops and leads straight to the cleanup at the
		// end.
		if (bridge.isEnabled()) {
			bridge.setAutoBondBeforeConnect(isAutoBondBeforeConnect());	// Bluetooth pairing settings
			blRet = bridge.connectDevice(selectedDevice, bandTime);
			if (!blRet) {
				synchronized (obj) {
					bondingPending = false;
				}
			}
		} else { // Bluetooth is turned off
			synchronized(obj){
				bondingPending = false;
			}
		}			
		if (bondingPending) {
			boolean isBonding = false;
			boolean waitFlag = true;
			bonded = false;
			// With auto-bond on, this polls the bond status until it becomes bonded, failed, timed
			// out or none. It also stops when close sets the need-quit flag, which cancels
			// bonding. onBluetoothBonding fires only once, guarded by isBonding.
			if (isAutoBondBeforeConnect()) {
				while (waitFlag) {
					if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDING){  // Bluetooth is in the pairing phase
						if (!isBonding) {
							listener.onBluetoothBonding();
							isBonding = true;
						}
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDED){
						bonded = true;
						listener.onBluetoothBonded();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDFAILED) {
						listener.onBluetoothBondFailed();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BOND_OVERTIME) {
						listener.onBluetoothBondTimeout();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDNONE) {
						listener.onBluetoothBondFailed();
						break;
					}
					if (isNeedQuit()) {
						bridge.cancelBonding();
						break;
					}
				}
				PosLog.logDebug("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
				// Any bond result other than bonded tears the link down and returns false.
				if (selectedDevice.getBondStatus() != BondStatus.STATE_BONDED) {
					isOpen = false;
					bridge.unregisterDataReceiver(this);
					disconnectBt();
					return false;
				}
			} else {
				bonded = true;
			}
			long stime = System.currentTimeMillis();
			int ci = 0;
           PosLog.logInfo("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
			setNeedQuit(false);
			bandTime = 30;
			// Polls every 10 ms until connected. The first CONNECTFAILED status waits 1500 ms,
			// reconnects once and restarts the counter, while a second one ends the wait.
			// Otherwise the limit is bandTime * 100 ticks: 30 * 100 = 3000 ticks, or at least 30
			// seconds.
			while (true) {
				if (isNeedQuit()) {
					isOpen = false;
					break;
				}
				if (selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTFAILED) {
					PosLog.logInfo("connect status =  " + selectedDevice.getConnectStatus());
					i = 0;
					if (ci == 1) {
						isOpen = false;
						break;
					}
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bridge.reconnectDevice(selectedDevice);
					ci++;
				}
				if (selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
                    PosLog.logWarning(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - stime));
					isOpen = true;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (i++ >= bandTime * 100) {
						isOpen = false;
						break;
					}
				}	
			}
            PosLog.logInfo(">>>>>connect end status =  " + selectedDevice.getConnectStatus());
		}
		
		// Any path that ends without an open link unregisters the receiver and disconnects, so the
		// next call starts from a closed state.
		if ((bridge != null) && (!isOpen)) {
            PosLog.logDebug("VPosBluetooth_IVT:  is not open");
            bridge.unregisterDataReceiver(this);
			disconnectBt();
		}
		return isOpen;
	}

	/**close the connection
	 *
	 */
	@Override
	public void close() {
		PosLog.logWarning("VPosBluetooth_IVT: close isOpen: " + isOpen);
		// Raising the quit flag makes the bonding, connection and read loops return. The device
		// itself is not disconnected here.
		setNeedQuit(true);
		if (bridge != null) {
    		if (isOpen) {
    			bridge.unregisterDataReceiver(this);
            	synchronized(obj){
    				isOpen = false; // close
            	}
    		}
			synchronized(obj){
				isOpen = false;
			}

		}
		synchronized(obj){
			isOpen = false;
		}
	}

	/**
	 * Shared receive buffer, filled by onDataReceived and read by both frame readers; bufferLength
	 * counts its valid bytes.
	 */
	private static final int MAX_BUFFER_SIZE = 10240;
	private byte buffer[] = new byte[MAX_BUFFER_SIZE];
	private int bufferLength = 0;
	@Override
	protected void clearBuffer() {
		// Resetting the length makes the next received chunk land at index 0. The first four
		// bytes, which hold the frame header, are also zeroed.
		bufferLength = 0;
		for (int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}
	/**
	 * Reads a frame that starts with 'M' (77). The length is buffer[1] * 256, plus buffer[2] read
	 * unsigned, plus 4 header bytes, so bytes 0x01 and 0xC8 give 256 + 200 + 4 = 460. The frame is
	 * returned only when the buffer holds exactly that many bytes, and polling continues while
	 * fewer are present. More bytes than that, another header, a lost link or a quit request all
	 * give an empty array.
	 */
	private  byte[] readFrame()
	{
		byte[] result = new byte[0];
		try {
			byte[] prbuf = null;
			if (!(isWriting)) return result;
			int len = 0;
			int old_len = 0;
			while (true) { 
				if (bridge == null
						|| selectedDevice == null
						|| (selectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected())) {
                    PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");

					return result;
				}
				
				len = bufferLength;
				if (len > 0) {
					if (len != old_len) {
						prbuf = new byte[len];
						System.arraycopy(buffer, 0, prbuf, 0, len);
					}
				}
				old_len = len;
				int need_read_len = 0;
				if (len > 3){
	                if (buffer[0] == 77) { // 'M' frame header
	                	need_read_len = buffer[2];
	                	// Java bytes are signed, so a stored value such as -56 is corrected to
	                	// 200.
	                	if (need_read_len < 0) {
	                    	need_read_len = need_read_len + 256;
	                    }
	                	need_read_len = need_read_len + buffer[1] * 256;
	                	need_read_len = need_read_len + 4; 
	                } else {
	                	return result;
	                }
					if (need_read_len == len) {
						result = new byte[len];
						System.arraycopy(buffer, 0, result, 0, len);
						return result;
					} else {
						if (need_read_len < len) {
							return result;
						}
					}
	            }
				if (isNeedQuit()) {
					PosLog.logWarning("VPosBluetooth_IVT: read >> isNeedQuit");
					result = new byte[0];
					return result;
				}
			}
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Reads a frame that starts with 'D','P', whose data length sits in bytes 4 and 5 and whose
	 * full size is that length plus 12. Byte 11 must equal the XOR of every other byte in the
	 * frame, and a mismatch returns an empty array.
	 */
	private byte[] readDpFrame(){
		byte[] result = new byte[0];
		try {
			if (!(isWriting)) {
				PosLog.logDebug("Read:!isWrite");
				return result;
			}
			int len = 0;
			byte[] lens = new byte[2];
			while (true) { 
				if (bridge == null
						|| selectedDevice == null
						|| (selectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected())) {
                    PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
					return result;
				}
				
				if (isNeedQuit()) {
					result = new byte[0];
					return result;
				}
				if (bufferLength >= 6) {
					if (buffer[0] != 'D') {
						PosLog.logDebug("head[0] != 'D'");
						return new byte[0];
					}
					if (buffer[1] != 'P') {
						PosLog.logDebug("head[1] != 'P'");
						return new byte[0];
					}
						
					int index = 4;
					for(int i = 0; i < lens.length; i++){
						if (isNeedQuit()) {
							PosLog.logDebug("超时超时超时超时超时6");
							return new byte[0];
						}
						lens[i] = buffer[index++];
					}
					len = Util.byteArrayToInt(lens);
				}
				
				// No frame can be returned before 12 bytes are buffered, since the smallest frame,
				// with zero data bytes, is 12 bytes long.
				if (bufferLength >= 13 || len == 0) {
					// A frame is returned once it is all there. Example: 20 data bytes make a
					// 32-byte frame.
					if(bufferLength >= len + 12){	
						int outLen = len  + 12;
						byte[] re = new byte[outLen];
						System.arraycopy(buffer, 0, re, 0, outLen);
						PosLog.logDebug("Read: " + Util.byteArray2Hex(re));
						byte crc = 0;
						for (int i = 0; i < re.length; i++) {
							// Index 11 holds the check byte itself, so it is left out of the XOR.
							if (i ==  11) {
								continue;
							}
							crc ^= re[i];
						}
						PosLog.logDebug("crc: " + crc +", check: " + re[11]);
						if (crc != re[11]) {
							PosLog.logDebug("-------crc error------------- " + crc);
							return new byte[0];
						}
						return re;
					}	
				}
			}
		} catch (Exception e) {
			PosLog.logErrorMessage("Read:" +e.toString());
			result = new byte[0];
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public byte[] readPacket() {
		byte[] result = new byte[0];
		// isUpdate selects the DP frame format; otherwise the 'M' format is read.
		if (isUpdate()) {
			result = readDpFrame();
		} else {
			result = readFrame();
		}
		return result;
	}
		
	/** write data to the device
	 *
	 * @param msgArr  the message need to be send
	 */
	@Override
	public void write(byte[] msgArr) {
		PosLog.logDebug(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
		// Cleared first so that a refused or failed send leaves both readers returning empty at
		// once.
		isWriting = false;
		if(!isOpen){
            PosLog.logWarning("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
			return;
		}
		// Emptying the buffer before sending keeps bytes from an earlier reply out of the next
		// frame.
		clearBuffer();
		if (null != selectedDevice && bridge != null && selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED){
			bridge.send(selectedDevice, msgArr, msgArr.length);
			isWriting = true;
			PosLog.logDebug("[write:" + Util.byteArray2Hex(msgArr) + "]");
		} else {
            PosLog.logWarning("VPosBluetooth_IVT: write error");
		}
	}

	@Override
	public void onDataReceived(BluetoothDBridgeDevice device, byte[] buffer, int len) {
        PosLog.logInfo("VPosBluetooth_IVT: onDataReceived>>len = " +len);

		// A chunk that would push the buffer past 10240 bytes is dropped whole, not truncated.
		if (bufferLength + len <= MAX_BUFFER_SIZE) {
			System.arraycopy(buffer, 0, this.buffer, bufferLength, len);
			bufferLength += len;
		}
	}

	@Override
	protected void destroy() {
		if (bridge != null) {
			try {
				bridge.destroy();
			} catch (Exception e) {

			}
		}
		// Nulling the adapter makes the next initContext build a new one; errors thrown by destroy
		// are ignored.
		bridge = null;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
