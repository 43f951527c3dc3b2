/*
 * Drives one Bluetooth point-of-sale link through a BluetoothDBridge. initContext creates the
 * bridge. connect records the target address and drops any earlier device. isConnected registers
 * this object as the data listener, starts the connection, waits for bonding when auto-bond is on,
 * and then polls until the link is up, quit is requested or time runs out. onDataReceived appends
 * incoming bytes to a shared 10240-byte buffer; write clears that buffer, sends a command and
 * marks a reply as expected, and read3 busy-polls the buffer for one complete frame, in the 'DP'
 * format while isUpdate() is true and the 'M' format otherwise. close sets the quit flag that ends
 * those waits, and destroy releases the bridge.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus.STATUS_CONNECTED;
import static com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice.ConnectStatus.STATUS_CONNECTFAILED;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDBridgeDevice;

/**
 * The private constructor and getInstance keep one object per process until resetInstance clears
 * the static reference, so every caller shares the buffer and link state below.
 */
public class BluetoothIvtPos extends Vpos  implements BluetoothDBridge.BluetoothDataListener {
	private static BluetoothIvtPos instance = null;
	/**
	 * Address stored by connect; an empty string means no target, and isConnected then returns
	 * false without touching the bridge.
	 */
	private String bluetoothAddress = "";
	private boolean isOpen = false;
	/**
	 * Set only after write hands bytes to the bridge; both readers return an empty array at once
	 * while it is false, so a read with no successful write before it never waits.
	 */
	private boolean writePending = false;
	private BluetoothDBridgeDevice selectedDevice = null;
	private BluetoothDBridge dBridge = null;
	/**
	 * True while the bridge has accepted a connect request; if it is false after connectDevice,
	 * isConnected skips bonding and polling and goes straight to cleanup.
	 */
	private boolean connectPending = false;
	private  Object obj = new Object();
	private  boolean unusedFlag =true;
	/**
	 * Seconds passed to connectDevice, and times 100 the cap on the 10 ms poll count; isConnected
	 * sets it to 30 before polling, and the field keeps 30 for later calls until setBondTime
	 * changes it.
	 */
	private	int connectTimeout = 20;
	private QPOSService qposService;
	protected void setQposService(QPOSService qposService) {
		this.qposService = qposService;
	}


	private Context mContext;
	
	@Override
	protected boolean initContext(Context c) {
		// The bridge is built only once; later calls keep it and only replace the stored context.
		if(dBridge == null) {
			try {
				dBridge = new BluetoothDBridge(c);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed construction leaves dBridge null, so isConnected returns false at once.
				return false;
			}
		}
		mContext = c;
		return true;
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
	protected boolean isOpen() {
		if(selectedDevice!=null)
		return (selectedDevice.getConnectStatus() ==STATUS_CONNECTED&&selectedDevice.isConnected());
		return	false;
	}

	@Override
	protected String getName() {
		return bluetoothAddress;
	}
	
	/**
	 * Pauses 100 ms before and 300 ms after asking the bridge to drop the device, then forgets the
	 * device so the next isConnected creates a fresh one from the address.
	 */
	private void disconnectBt() {
		Tip.d(">>>>>>>>>>>>disconnectbt");
		if(dBridge == null) {
			return;
		}
		if(selectedDevice != null) {
			try {
				Thread.sleep(100);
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
		// A null or empty name tears down: unregister the listener if open, mark closed and
		// disconnect; exceptions from the bridge are only printed.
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
			// The old link is dropped before the new address is stored so the old device object is
			// not reused.
			isOpen = false;
			disconnectBt();
			bluetoothAddress = name;
		}
		// Both paths end with no device object, so isConnected must run to create and connect one
		// for the stored address.
		selectedDevice = null;
	}
	
	private BluetoothIvtPos() {
	}

	/**
	 * Returns the singleton instance.
	 */
	public static BluetoothIvtPos getInstance() {
		if(instance == null)
			instance = new BluetoothIvtPos();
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
		// Clears an earlier quit request from close so the waits below can run.
		setNeedQuit(false);
		Tip.w("VPosBluetooth_IVT: open: " + isOpen);
		if(getName() == null || "".equals(getName())) {
			Tip.d("VPosBluetooth_IVT: bluetooth address is null");
			return false;
		}
		if(dBridge == null) {
			Tip.d("VPosBluetooth_IVT: mAdapter is null");
			return false;
		}
		if(selectedDevice == null) {
			selectedDevice = BluetoothDBridgeDevice.createDevice(bluetoothAddress);
		}
		Tip.d("VPosBluetooth_IVT: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): " + selectedDevice.isConnected());
		// Registering before the connect attempt lets bytes that arrive right after the link comes
		// up reach onDataReceived.
		if(!isOpen){
			Tip.d("VPosBluetooth_IVT: ___________registerDataReceiver");
			dBridge.registerDataReceiver(this);
		}
		if(selectedDevice.getConnectStatus() == STATUS_CONNECTED && selectedDevice.isConnected()) {
			Tip.d("VPosBluetooth_IVT: is connet----------------------");
			isOpen = true;
			return isOpen;
		}
		synchronized(obj){
			isOpen = false;
			connectPending = true;
		}
		boolean connectToDevice = false;

		if(dBridge.isEnabled()){
			dBridge.enableAutoBond(isAutoBond());
			// A false result means no attempt is pending, so the bond and poll phase is skipped
			// and the cleanup at the end runs.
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

		if(connectPending){
			boolean isBonding = false;
			bonded = false;
			if (isAutoBond()) {
				// Spins without sleeping until the bond state settles; onBluetoothBonding fires
				// once, and every end state except bonded, or a quit request, leads to disconnect
				// and false.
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
				// Without auto-bond the device counts as bonded and no bond callbacks are sent.
				bonded = true;
			}


			long start = System.currentTimeMillis();
			int count = 0;
			Tip.i("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = "+selectedDevice.getConnectStatus());
			setNeedQuit(false);
			connectTimeout=30;
			// Polls every 10 ms; with connectTimeout 30 it stops once time reaches 3000, about 30
			// s plus the time spent in the checks.
			for (int time = 0; true; time++) {
				if (isNeedQuit()) {
					isOpen = false;
					break;
				}
				// A failed status resets the counter and reconnects once after 1.5 s; a second
				// failure, with count already 1, ends the wait as closed.
				if(selectedDevice.getConnectStatus()== STATUS_CONNECTFAILED){
					Tip.i("connect status =  "+selectedDevice.getConnectStatus());
					time =0;
					// retry
					if(count==1){
						isOpen = false;
						break;
					}
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dBridge.reconnectDevice(selectedDevice);
					count++;
				}
				if ((selectedDevice.getConnectStatus() == STATUS_CONNECTED)&& selectedDevice.isConnected()) {
					Tip.w(">>>>>>>>>>>>>>>>>connected time: "+(System.currentTimeMillis() - start));
					isOpen=true;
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
				}
				if (time >= connectTimeout * 100) {
					isOpen = false;
					break;
				}
			}
			Tip.i(">>>>>connect end status =  "+selectedDevice.getConnectStatus());
		}
		// Every unsuccessful path ends here: the listener is removed and the device dropped, so
		// the next call starts over.
		if(dBridge != null && !isOpen){
			Tip.d("VPosBluetooth_IVT:  is not open");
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
		// The quit flag makes a running isConnected wait or read loop return at its next check.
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

	/**
	 * bufferLength counts the bytes received since the last resetState.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength = 0;

	@Override
	protected void resetState() {
		bufferLength = 0;
		// Zeroing the first four bytes clears the header bytes that the readers examine.
		for(int i = 0; i < 4; i++) {
			buffer[i] = 0;
		}
	}

	// Waits for a frame starting with 'M', whose length is in bytes 1-2 plus a 4-byte header.
	private byte[] readLengthPrefixed() {
		byte[] b = new byte[0];
		try {
			if (!writePending) {
				return b;
			}
			int need_read_len = 0;
			int len;
			int old_len = 0;
			// Loops without sleeping until the frame is complete, the link drops, or close
			// requests quit.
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
				// With 4 or more bytes, the expected total is byte1 * 256 plus unsigned byte2 plus
				// 4; for example 'M', 0x00, 0x05 expects 9 bytes and the buffer is returned once
				// bufferLength is exactly 9.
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

	// Waits for a "DP" frame: length in bytes 4-5, 12 bytes of framing, XOR check byte at index 11.
	private byte[] readPacket() {
		byte[] b = new byte[0];
		try {
			if (!writePending) {
				Tip.d("Read:!isWrite");
				return b;
			}
			int len = 0;
			final byte[] lens = new byte[]{ 0x00, 0x00};
			int position;
			int i;
			do {
				if (dBridge == null || selectedDevice == null || !(selectedDevice.getConnectStatus()==STATUS_CONNECTED || selectedDevice.isConnected()) ) {
					Tip.d("VPosBluetooth_IVT: read >> is not connected");
					return new byte[0];
				}
				if (isNeedQuit()) {

					return new byte[0];
				}
				// With 6 or more bytes, 'D' and 'P' must sit at 0 and 1, and bytes 4-5 are turned
				// into the payload length by Util.byteArrayToInt; the full frame is that length
				// plus 12.
				if(bufferLength >= 6){
					int headLen =0;
					if(buffer[0] != 'D'){
						Tip.d("head[0] != 'D'");
						return new byte[0];
					}
					headLen=1;
					if(buffer[headLen] != 'P'){
						Tip.d("head[1] != 'P'");
						return new byte[0];
					}
					position = 4;
					for( i = 0; i < lens.length; i++) {
						if (isNeedQuit()) {
							Tip.d("超时超时超时超时超时66");
							return new byte[0];
						}
						lens[i] = buffer[position++];
					}
					len = (Util.byteArrayToInt(lens));


				}

				// The frame is complete once payload plus 12 bytes are buffered; a length of 20
				// needs 32 bytes. Its XOR over every byte except index 11 must equal byte 11, or
				// an empty array is returned.
				if((bufferLength >= 13 || len==0) && bufferLength >= (len+12))  {
					byte[] outData = new byte[len+12];
					System.arraycopy(buffer, 0, outData, 0, len+12);

					Tip.d("Read: " + Util.byteArray2Hex(outData));

					byte checkSum = 0;
					for(i = 0; i < outData.length; i++){
						if( i != 11){
							checkSum ^= (byte)outData[i];
						}
					}
					Tip.d("crc: " + checkSum  +", check: " + outData[11]);
					if((byte)checkSum == outData[11]){


							return outData;


					}else{
						Tip.d("-------crc error------------- " + checkSum);
						return new byte[0];
					}
					}
			} while (true);
		} catch (Exception e) {
			Tip.e("Read:" + e.toString());
			b = new byte[0];
			e.printStackTrace();
		}
		return b;
	}

	@Override
	public  byte[] read3(){

		// isUpdate() selects the 'DP' format; otherwise the 'M' format is read.
		if(isUpdate()){
			return readPacket();
		}
		return readLengthPrefixed();
	}

	/**
	 * write bt data
	 */
	@Override
	public void write(byte[] in) {
		Tip.d(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
		// Cleared first so a write that sends nothing leaves the readers returning at once.
		writePending = false;
		if (!isOpen) {
			Tip.w("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
			return;
		}
		// Earlier reply bytes are discarded before sending so the reader only sees the answer to
		// this command.
		resetState();
		if(null != selectedDevice && dBridge != null && selectedDevice.getConnectStatus() == STATUS_CONNECTED) {
			dBridge.send(selectedDevice, in, in.length);
			writePending = true;
			Tip.d("[write:" + Util.byteArray2Hex(in) + "]");
		} else {
			Tip.w("VPosBluetooth_IVT: write error");
		}
	}

	@Override
	public void onDataReceived(BluetoothDBridgeDevice device, byte[] data, int len) {
		Tip.i("VPosBluetooth_IVT: onDataReceived>>len = "+ len);
		// A chunk that would push the total past 10240 bytes is dropped whole, not truncated.
		if(bufferLength+len <= BUFFER_SIZE) {
			System.arraycopy(data, 0, buffer, bufferLength, len);
			bufferLength += len;
		}
	}

	@Override
	protected void destroy() {
		if(dBridge != null) {
			try {
				// Errors while tearing down the bridge are ignored so dBridge is always cleared; a
				// later initContext builds a new one.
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
