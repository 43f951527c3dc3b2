/*
 * Keeps one Bluetooth point-of-sale link over a BluetoothDBridge. initContext creates the bridge,
 * and connect stores the address and drops the old device. isConnected registers for data,
 * connects, waits for bonding when the local autoBond flag is set, and polls for the link; close
 * sets the quit flag that ends these waits. onDataReceived collects incoming bytes in a 10240-byte
 * buffer; write clears it and sends, and read3 busy-polls it for one reply framed by 'M' and a
 * two-byte length.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus.STATUS_CONNECTED;
import static com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus.STATUS_CONNECTFAILED;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice;

/**
 * The private constructor and getInstance keep a single shared object until resetInstance drops
 * the static reference.
 */
public class BluetoothTwoModePos extends Vpos  implements BluetoothDBridge.BluetoothDataListener {
	private static BluetoothTwoModePos instance = null;
	private String bluetoothAddress = "";
	private boolean isOpen = false;
	private boolean writePending = false;
	private BluetoothDBridgeDevice selectedDevice = null;
	private BluetoothDBridge dBridge = null;
	private boolean connectPending = false;
	private  Object obj = new Object();
	private  boolean unusedFlag =true;
	/**
	 * Seconds given to connectDevice and, times 100, the cap on the 10 ms poll count; isConnected
	 * overwrites it with 30 before polling, and it stays 30 until setBondTime is called again.
	 */
	private	int connectTimeout = 20;
	/**
	 * Passed to enableAutoBond, and decides whether isConnected waits on the bond state before
	 * polling the connection.
	 */
	private  boolean autoBond = true;
	private QPOSService qposService;
	protected void setQposService(QPOSService qposService) {
		this.qposService = qposService;
	}


	private Context mContext;

	@Override
	protected void setAutoBond(boolean autoBond) {
		this.autoBond = autoBond;
	}

	protected boolean getAutoBond() {
		return autoBond;
	}
	
	@Override
	protected void setBondTime(int bondTime) {
		connectTimeout = bondTime;
	}
	
	@Override
	protected int getBondTime() {
		return connectTimeout;
	}
	
	protected void resetInstance() {
		instance = null;
	}

	@Override
	protected String getName() {
		return bluetoothAddress;
	}
	
	/**
	 * Pauses 150 ms before and 300 ms after the bridge disconnect, then clears the device so the
	 * next isConnected recreates it from the address.
	 */
	private void disconnectBt() {
		Tip.d(">>>>>>>>>>>>disconnectbt");
		if(dBridge == null) {
			return;
		}
		if(selectedDevice != null) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dBridge.disconnectDevice(selectedDevice);
			Tip.d("disconnect bt success ");
			selectedDevice = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void connect(String name) {
		// A null or empty name unregisters the listener if open, marks closed and disconnects;
		// exceptions are only printed.
		if(name == null || "".equals(name)) {
			bluetoothAddress = "";
			try{
				if(dBridge != null){
					if(isOpen)
						dBridge.unregisterDataReceiver(this);
					isOpen = false;
					disconnectBt();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			disconnectBt();
			bluetoothAddress = name;
		}
		// Either way no device object remains; isConnected creates one from the stored address.
		selectedDevice = null;
	}
	
	private BluetoothTwoModePos() {
	}

	/**
	 * Returns the singleton instance.
	 */
	public static BluetoothTwoModePos getInstance() {
		if(instance == null)
			instance = new BluetoothTwoModePos();
		return instance;
	}
	
	private boolean bonded = false;
	private static final int BUFFER_SIZE = 10240;

	protected boolean isBonded() {
		return bonded;
	}

	/**
	 * connect bt device
	 */
	@Override
	public boolean isConnected() {
		setNeedQuit(false);
		Tip.w("VPosBluetooth_2mode: open: " + isOpen);
		if(getName() == null || "".equals(getName())) {
			Tip.d("VPosBluetooth_2mode: bluetooth address is null");
			return false;
		}
		if(dBridge == null) {
			Tip.d("VPosBluetooth_2mode: mAdapter is null");
			return false;
		}
		if(selectedDevice == null) {
			selectedDevice = BluetoothDBridgeDevice.createDevice(bluetoothAddress);
		}
		Tip.d("VPosBluetooth_2mode: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): " + selectedDevice.isConnected());
		if(!isOpen){
			dBridge.registerDataReceiver(this);
		}
		// Already linked: report open without reconnecting.
		if(selectedDevice.getConnectStatus() == STATUS_CONNECTED && selectedDevice.isConnected()) {
			Tip.d("VPosBluetooth_2mode: is connet----------------------");
			isOpen = true;
			return isOpen;
		}
		synchronized(obj){
			isOpen = false;
			connectPending = true;
		}
		boolean connectToDevice = false;

		if(dBridge.isEnabled()){
			dBridge.enableAutoBond(autoBond);
			connectToDevice = dBridge.connectDevice(selectedDevice, connectTimeout);
			if(!connectToDevice)
				synchronized(obj){
					connectPending = false;
				}

		}else{
			synchronized(obj){
				connectPending = false;
			}
		}

		// The label lets success, quit and a second connect failure leave with break stageOne,
		// skipping the isOpen = false after the loop.
		stageOne:
		if(connectPending){
			boolean isBonding = false;
			bonded = false;
			if (autoBond) {
				// Spins without sleeping until the bond settles; onBluetoothBonding fires once,
				// and any end state other than bonded, or a quit request, disconnects and returns
				// false.
				while (true) {
					if (selectedDevice.getBondStatus() == BluetoothDBridgeDevice.BondStatus.STATE_BONDING) {
						if (!isBonding) {
							qposService.onBluetoothBonding();
							isBonding = true;
						}
					} else if (selectedDevice.getBondStatus() == BluetoothDBridgeDevice.BondStatus.STATE_BONDED) {
						bonded = true;
						qposService.onBluetoothBonded();
						break;
					} else if (selectedDevice.getBondStatus() == BluetoothDBridgeDevice.BondStatus.STATE_BONDFAILED) {
						qposService.onBluetoothBondFailed();
						break;
					} else if (selectedDevice.getBondStatus() == BluetoothDBridgeDevice.BondStatus.STATE_BOND_OVERTIME) {
						qposService.onBluetoothBondTimeout();
						break;
					} else if (selectedDevice.getBondStatus() == BluetoothDBridgeDevice.BondStatus.STATE_BONDNONE) {
						qposService.onBluetoothBondFailed();
						break;
					}
					if (isNeedQuit()) {
						dBridge.cancelBond();
						break;
					}
				}
				Tip.d("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
				if (selectedDevice.getBondStatus() != BluetoothDBridgeDevice.BondStatus.STATE_BONDED) {
					isOpen = false;
					dBridge.unregisterDataReceiver(this);
					disconnectBt();
					return false;
				}
			}else {
				bonded = true;
			}
			long start = System.currentTimeMillis();
			int count = 0;
			int time = 0;
			Tip.i("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = "+selectedDevice.getConnectStatus());
			setNeedQuit(false);
			connectTimeout=30;
			// The check compares time before incrementing it, so with connectTimeout 30 the body
			// runs up to 3001 times, 10 ms apart; a failed status resets time to 0 and reconnects
			// once after 1 s, and a second failure gives up.
			do {
				if (isNeedQuit()) {
					isOpen = false;
					break stageOne;
				}
				if(selectedDevice.getConnectStatus()== STATUS_CONNECTFAILED){
					Tip.i("connect status =  "+selectedDevice.getConnectStatus());
					time =0;
					// retry
					if(count==1){
						isOpen = false;
						break stageOne;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dBridge.reconnectDevice(selectedDevice);
					count++;
				}
				if (selectedDevice.isConnected() && (selectedDevice.getConnectStatus() == STATUS_CONNECTED)) {
					Tip.w(">>>>>>>>>>>>>>>>>connected time: "+(System.currentTimeMillis() - start));
					isOpen=true;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break stageOne;
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(time++ <  connectTimeout * 100);
			// reached only when the wait timed out
			isOpen = false;
		}
		// Any unsuccessful outcome removes the listener and drops the device, so the next call
		// starts over.
		if(dBridge != null && !isOpen){
			dBridge.unregisterDataReceiver(this);
			disconnectBt();
		}
		return isOpen;
	}

	/**
	 * close bt
	 */
	@Override
	public void close() {
		Tip.w("VPosBluetooth_IVT: close isOpen: " + isOpen);
		// Setting the quit flag makes a running wait or read3 loop return at its next check.
		setNeedQuit(true);
		if(dBridge != null && isOpen) {
			dBridge.unregisterDataReceiver(this);
			synchronized (obj){
				isOpen = false;
			}
		}
		synchronized (obj){
			isOpen = false;
		}
	}

	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength = 0;

	@Override
	protected void resetState() {
		// Only the four header bytes that read3 inspects are zeroed.
		bufferLength = 0;
		for(int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}

	// Waits for a frame starting with 'M', whose length is in bytes 1-2 plus a 4-byte header.
	@Override
	public  byte[] read3(){
		byte[] b = new byte[0];
		try {
			if (!writePending) {
				return b;
			}
			int need_read_len = 0;
			int len;
			int old_len = 0;
			// Loops without sleeping until a full frame arrives, the link drops, or quit is
			// requested.
			do {
				if (dBridge == null || selectedDevice == null || !(selectedDevice.getConnectStatus()==STATUS_CONNECTED || selectedDevice.isConnected())) {
					Tip.d("VPosBluetooth_IVT: read >> is not connected");
					return new byte[0];
				}
				len = bufferLength;

				if (len > 0 && len != old_len) {
					byte[] prbuf = new byte[len];
					System.arraycopy(buffer, 0, prbuf, 0, len);
				}
				old_len = len;
				// With 4 or more bytes, the expected size is byte1 * 256 plus unsigned byte2 plus
				// 4; for example 'M', 0x01, 0x00 expects 260 bytes and returns once exactly that
				// many are buffered.
				if (len > 3) {
					if (buffer[0] != 'M') {
						return new byte[0];
					}
					need_read_len = buffer[2];
					if (need_read_len < 0) {
						need_read_len += 256;
					}
					need_read_len += buffer[1] * 256;
					need_read_len += 4;
					if (need_read_len == len) {
						b = new byte[len];
						System.arraycopy(buffer, 0, b, 0, len);
						return b;
					} else if(need_read_len < len) {
						return b;
					}
				}
				if (isNeedQuit()) {
					Tip.w("VPosBluetooth_IVT: read >> isNeedQuit");
					return new byte[0];
				}
			} while (true);
		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * write bt data
	 */
	@Override
	public void write(byte[] in) {
		Tip.d(">>>>>>>>>>>>>>>>.VPosBluetooth_2mode write: " + (selectedDevice != null && selectedDevice.isConnected()));
		// Cleared first so a refused write makes read3 return at once.
		writePending = false;
		if (!isOpen) {
			return;
		}
		// Drops earlier reply bytes so read3 sees only the answer to this command.
		resetState();
		if(null != selectedDevice && dBridge != null && selectedDevice.getConnectStatus() == STATUS_CONNECTED) {
			dBridge.send(selectedDevice, in, in.length);

			writePending = true;
		} else {
			Tip.w("VPosBluetooth_IVT: write error");
		}
	}

	@Override
	public void onDataReceived(BluetoothDBridgeDevice device, byte[] data, int len) {
		// A chunk that would push the total past 10240 bytes is dropped whole.
		if(bufferLength+len <= BUFFER_SIZE) {
			System.arraycopy(data, 0, buffer, bufferLength, len);
			bufferLength += len;
		}
	}

	@Override
	protected boolean initContext(Context c) {
		// Creates the bridge only once; failure leaves it null and returns false.
		if(dBridge == null) {
			try {
				dBridge = new BluetoothDBridge(c);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		mContext = c;
		return true;
	}
	
	@Override
	protected boolean isOpen() {
		if(selectedDevice!=null)
			return (selectedDevice.getConnectStatus() ==STATUS_CONNECTED&&selectedDevice.isConnected());
		return	false;
	}

	@Override
	protected void destroy() {
		if(dBridge != null) {
			try {
				// Teardown errors are ignored so dBridge is always cleared and a later initContext
				// builds a new bridge.
				dBridge.destroy();
			} catch (Exception e) {
			}
		}
		dBridge = null;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
