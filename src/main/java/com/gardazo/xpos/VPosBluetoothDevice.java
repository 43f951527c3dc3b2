/*
 * Keeps one Bluetooth link to a card reader through a BluetoothDBridgeAdapter and moves request
 * and reply bytes over it. setContext must run first to build the adapter, and connect stores the
 * target address. openConnection registers this object as the data receiver, can wait for pairing,
 * and then polls until the link is up. sendBytes empties the shared receive buffer and sends,
 * onDataReceived appends incoming chunks to that buffer, and readRawBytes polls it until a whole
 * 'M' frame has arrived. close raises the quit flag that ends those waits, and disconnectDevice
 * destroys the adapter, so setContext must run again before the next open.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeAdapter;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.BondStatus;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus;

/**
 * While registered with the adapter, its incoming data arrives through onDataReceived;
 * openConnection registers it, and failed opens and close unregister it.
 */
public class VPosBluetoothDevice extends Vpos implements BluetoothDBridgeAdapter.DataReceiver{
	private QPOSService listener;

	/**
	 * Single shared instance; resetInstance drops it so the next getInstance starts from the
	 * constructor defaults.
	 */
	private static VPosBluetoothDevice instance = null;
	/**
	 * Empty means no target, and openConnection returns false until connect stores a real address.
	 */
	private String bluetoothAddress;
	/**
	 * Set true only in openConnection once the link is up; sendBytes sends nothing while it is
	 * false.
	 */
	private boolean isOpen;
	/**
	 * Set true only after a send goes out; readRawBytes returns empty at once while it is false.
	 */
	private boolean isWriting;
	
	/**
	 * Built lazily from bluetoothAddress in openConnection; connect and disconnectBt clear it, so
	 * the next open makes a fresh device.
	 */
	private BluetoothDBridgeDevice selectedDevice; 		//dbridge device
	
	
	protected void setListener(QPOSService listener) {
		this.listener = listener;
	}	
	/**
	 * Null until setContext succeeds and again after disconnectDevice; each method checks it
	 * before use.
	 */
	private BluetoothDBridgeAdapter bridge;
	private boolean enabled;
	/**
	 * Passed as the second argument of connectDevice, with a default of 20; every open that
	 * reaches the connect wait overwrites it with 30.
	 */
	private int bandTime;
	/**
	 * True by default. When set, isConnected waits for pairing before the link; when clear, it
	 * counts as bonded and waits for the link only.
	 */
	private boolean autoBond;		//auto paired before the connection

	/**
	 * Written under obj; it tells openConnection whether the connect request went out and a wait
	 * should follow.
	 */
	private boolean bondingPending;	//It should pair with the Bluetooth device
	/**
	 * Lock for the writes to isOpen and bondingPending.
	 */
	private Object obj;
	private Context mContext;
	@Override
	protected boolean setContext(Context context) {
		super.setContext(context);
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

	/** True: the link is a secure RFCOMM socket (createRfcommSocketToServiceRecord); false: insecure. */
	@Override
	protected void setSocketEnabled(boolean secure) {
		createRfcommSocket = secure;
	}
	private boolean createRfcommSocket = true;

	@Override
	protected void setAutoBond(boolean bond) {
		autoBond = bond;
	}
	protected boolean isAutoBond() {
		return autoBond;
	}
	@Override
	protected void setBondTime(int bondtime) {
		bandTime = bondtime;
	}
	@Override
	protected int getBondTime() {
		return bandTime;
	}
	
	/**
	 * Only drops the static reference; the current object stays registered and keeps any open
	 * link.
	 */
	protected void resetInstance() {
		VPosBluetoothDevice.instance = null;
	}

	@Override
	protected String getBluetoothAddress() {
		return bluetoothAddress;
	}

	/**
	 * Blocks about 450 ms: 150 ms before the disconnect and 300 ms after it. The next isConnected
	 * builds a fresh device from the stored address.
	 */
	private void disconnectBt() {
		Tip.logDebug(">>>>>>>>>>>>disconnectbt");
		if (bridge == null) {
			return;
		}
		if (selectedDevice != null) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			bridge.disconnectDevice(selectedDevice);
			Tip.logDebug("disconnect bt success ");
	    	selectedDevice = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void connect(String blueToothAddress) {
		// A null or empty address means close. Any other address only replaces the old link; the
		// connect itself waits for isConnected.
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			// With an empty address, later openConnection calls return false at once.
			bluetoothAddress = "";
			//close
			try {
				if (bridge != null) {
		    		if (isOpen) {
		    			// The receiver is registered only while open, so unregistering is tied to
		    			// isOpen.
		    			bridge.unregisterDataReceiver(this);	
		    		}
					isOpen = false;  // close
					disconnectBt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The old device is dropped before the new address is stored, so the next open cannot
			// reuse the previous link.
			disconnectBt();
			bluetoothAddress = blueToothAddress;
		}
		selectedDevice = null;
	}

	private VPosBluetoothDevice() {
		bluetoothAddress = "";
		isOpen = false;
		isWriting = false;
		selectedDevice = null;
		bridge = null;
		bondingPending = false;
		obj = new Object();
		enabled = true;
		bandTime = 20;
		autoBond = true;
	}
	
	/**get the singleton instance
	 *
	 */
	public static VPosBluetoothDevice getInstance() {
		// The object is made on the first call, and every later call returns the same one until
		// resetInstance.
		if (VPosBluetoothDevice.instance == null) {
			VPosBluetoothDevice.instance = new VPosBluetoothDevice();
		}
		return VPosBluetoothDevice.instance;
	}
	
	private boolean bonded = false;
	protected boolean isBonded() {
		return bonded;
	}
	@Override
	public boolean openConnection() {
		boolean blRet = false;
		// Cleared first so an old quit does not abort this attempt; a close during the call raises
		// it and ends both waits.
		setNeedQuit(false);
		int i=0;
		Tip.logWarning("VPosBluetooth_2mode: open: " + isOpen);
		if (getBluetoothAddress() == null || "".equals(getBluetoothAddress())) {
			Tip.logDebug("VPosBluetooth_2mode: bluetooth address is null");
			return false;
		}

		if (bridge == null) {
			Tip.logDebug("VPosBluetooth_2mode: mAdapter is null");
			return false;
		}
		if (selectedDevice == null) {
			selectedDevice = BluetoothDBridgeDevice.createDevice(bluetoothAddress);
		}
		Tip.logDebug("VPosBluetooth_2mode: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): " +selectedDevice.isConnected());
		// Registered only when not open; every path that ends not open unregisters it.
		if (!isOpen) {
			bridge.registerDataReceiver(this);
		}
		// Already linked: it reports open without a new connect request and keeps the receiver
		// registered.
		if (selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
            Tip.logDebug("VPosBluetooth_2mode: is connet----------------------");
            isOpen = true;
            return true;
		}
		// Stays true only if the adapter is on and connectDevice accepted the request.
		synchronized(obj){
			isOpen = false;
			bondingPending = true;
		}
		if (bridge.isEnabled()) {
			bridge.setAutoBondBeforeConnect(autoBond);
			bridge.setSecureLink(createRfcommSocket);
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
		// False when the adapter is off or connectDevice refused the request; the cleanup at the
		// end then runs.
		if (bondingPending) {
			boolean isBonding = false;
			boolean waitFlag = true;
			bonded = false;
			// The loop needs mposListener set, because every pairing result is reported through
			// it.
			if (autoBond) {
				// Spins without sleeping until a final bond state or quit. The listener must be
				// set before this runs.
				while (waitFlag) {
					if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDING){  // Bluetooth is in the pairing phase
						if (!isBonding) {
							mposListener.notifyBluetoothBonding();
							isBonding = true;
						}
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDED){
						bonded = true;
						mposListener.notifyBluetoothBonded();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDFAILED) {
						mposListener.notifyBluetoothBondFailed();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BOND_OVERTIME) {
						mposListener.notifyBluetoothBondTimeout();
						break;
					} else if (selectedDevice.getBondStatus() == BondStatus.STATE_BONDNONE) {
						mposListener.notifyBluetoothBondFailed();
						break;
					}
					if (isNeedQuit()) {
						bridge.cancelBonding();
						break;
					}
				}
				Tip.logDebug("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
				// Any end other than bonded, including a quit, closes and drops the device at
				// once.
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
            Tip.logInfo("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
			setNeedQuit(false);
			// Also replaces the configured timeout for later calls. 10 ms per pass times 3000
			// passes is about 30 s.
			bandTime = 30;
			while (true) {
				if (isNeedQuit()) {
					isOpen = false;
					break;
				}
				// One reconnect is tried 1 s after the first failure; a second failure ends the
				// wait and the pass counter restarts each time.
				if (selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTFAILED) {
					Tip.logInfo("connect status =  " + selectedDevice.getConnectStatus());
					i = 0;
					if (ci == 1) {
						isOpen = false;
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bridge.reconnectDevice(selectedDevice);
					ci++;
				}
				// The link counts as up only when both the status and the device flag say so,
				// followed by a 200 ms pause before returning.
				if (selectedDevice.isConnected() && selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED) {
                    Tip.logWarning(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - stime));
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
					// With bandTime at 30, the check first passes when i is 3000, after 3001
					// sleeps of 10 ms.
					if (i++ >= bandTime * 100) {
						isOpen = false;
						break;
					}
				}	
			}
		}
		
		// Covers the timeout, the quit and the refused connect, so no registration or half-open
		// device is left behind.
		if ((bridge != null) && (!isOpen)) {
			bridge.unregisterDataReceiver(this);
			disconnectBt();
		}

		return isOpen;
	}

	@Override
	public void close() {
		// Does not disconnect the device; it only unregisters the receiver and marks the link
		// closed.
		Tip.logWarning("VPosBluetooth_IVT: close isOpen: " + isOpen);
		// Raising quit ends waits in isConnected and readPacket on other threads.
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
	 * Holds one reply: filled by onDataReceived and emptied by write.
	 */
	private static final int MAX_BUFFER_SIZE = 10240;
	private byte buffer[] = new byte[MAX_BUFFER_SIZE];
	private int bufferLength = 0;
	/**
	 * Resets the fill count and zeroes the four header bytes that readRawBytes inspects.
	 */
	protected void clearBuffer() {
		bufferLength = 0;
		for (int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}

	/**
	 * Waits for one 'M' frame: byte 0 'M', bytes 1-2 the body length high byte first, plus 4
	 * header bytes. Returns empty on a wrong header, extra bytes, quit or a dropped link.
	 */
	@Override
	public byte[] readRawBytes()
	{
		byte[] result = new byte[0];
		try {
			byte[] prbuf = null;
			if (!(isWriting)) return result;
			int len = 0;
			int old_len = 0;
			while (true) {
				// Gives up only when both the status and the device flag report not connected;
				// either one alone keeps the loop going.
				if (bridge == null
						|| selectedDevice == null
						|| (selectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected())) {
                    Tip.logDebug("VPosBluetooth_IVT: read >> is not connected");

					return result;
				}
				
				// Read again on every pass, because onDataReceived grows it from the adapter's
				// side while this loop runs.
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
	                // 77 is 'M'; any other first byte ends the read with an empty result.
	                if (buffer[0] == 77) { // 'M' frame header
	                	// Signed byte fix: 0xC8 reads -56 and becomes 200, so bytes 0x01, 0x2C
	                	// make 304 bytes in all.
	                	need_read_len = buffer[2];
	                	if (need_read_len < 0) {
	                    	need_read_len = need_read_len + 256;
	                    }
	                	need_read_len = need_read_len + buffer[1] * 256;
	                	need_read_len = need_read_len + 4; 
	                } else {
	                	return result;
	                }
					// For example, header bytes 'M', 0x00, 0x10 expect 16 + 4 = 20 bytes, and the
					// frame is copied out when exactly 20 have arrived.
					if (need_read_len == len) {
						result = new byte[len];					
						System.arraycopy(buffer, 0, result, 0, len);
						return result;
					} else {
						// More bytes than the header announces gives an empty result; fewer means
						// keep waiting.
						if (need_read_len < len) {
							return result;
						}
					}
	            }
				// A close from another thread raises quit, which ends this otherwise endless poll.
				if (isNeedQuit()) {
                    Tip.logWarning("VPosBluetooth_IVT: read >> isNeedQuit");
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

	@Override
	public void sendBytes(byte[] msgArr) {
		Tip.logDebug(">>>>>>>>>>>>>>>>.VPosBluetooth_2mode write: " + (selectedDevice != null && selectedDevice.isConnected()));
		// Cleared so readPacket returns empty unless this send went out.
		isWriting = false;
		if(!isOpen){
			return;
		}
		// Emptied before the send, so the next read sees only the reply to this message.
		clearBuffer();
		// The send goes out only when the status says connected; otherwise isWriting stays false
		// and the next read returns empty.
		if (null != selectedDevice && bridge != null && selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED){
			bridge.send(selectedDevice, msgArr, msgArr.length);
			isWriting = true;
		} else {
            Tip.logWarning("VPosBluetooth_IVT: write error");
		}
	}

	@Override
	public void onDataReceived(BluetoothDBridgeDevice device, byte[] buffer, int len) {
		// A chunk that would pass 10240 bytes is dropped whole.
		if (bufferLength + len <= MAX_BUFFER_SIZE) {
			System.arraycopy(buffer, 0, this.buffer, bufferLength, len);
			bufferLength += len;
		}
	}
	@Override
	protected boolean isConnected() {
		if (selectedDevice != null) {
			// Status and the device flag must both say connected.
			return selectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected();
		} else {
			return false;
		}
	}

	@Override
	protected void disconnectDevice() {
		if (bridge != null) {
			try {
				bridge.destroy();
			} catch (Exception e) {

			}				
		}
		// The next initContext builds a new adapter; errors from destroy are ignored.
		bridge = null;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
