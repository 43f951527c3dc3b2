/*
 * Implements the Vpos transport over a Bluetooth bridge, kept as one shared instance. The expected
 * order is initContext, which creates the bridge and registers this object as its listener, then
 * openDevice, then isConnected to connect; destroy undoes this. Bridge callbacks fill readBuffer
 * and set connectState, while read and isConnected poll those fields every millisecond. Each write
 * clears the buffer and marks a reply as expected.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge.ConnectionListener;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge.DataListener;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothIBridgeDevice;

public class VPosBluetooth_4mode extends Vpos implements ConnectionListener, DataListener{
	private static VPosBluetooth_4mode instance = null;
	private BluetoothIBridgeDevice bluetoothDevice;
	private BluetoothBridge bridge;
	private String bluetoothAddress = "";
	/**
	 * Static, so the open flag is shared by every instance; checkConnection reports it and close
	 * clears it.
	 */
	private static boolean isOpen = false;
	private boolean writePending = false;
	private Object obj = new Object();
	private MOD4ConnectState connectState = MOD4ConnectState.connecting;
	public static final String TAG = "VPosBluetooth_4mod";
	private static final int READ_BUFFER_SIZE = 10240; // 最大读取字节数
	private enum MOD4ConnectState {
		noconnect, //0
		connecting, //1
		fail, //2
		success, //3
	}
	protected void clearInstance() {
		instance = null;
	}
	@Override
	protected boolean checkConnection(){
		return isOpen;
	}
	@Override
	protected String getConnectedAddress(){
		return bluetoothAddress;
	}
	/**
	 * Does nothing without a bridge or a device; otherwise it waits 100 ms, disconnects, drops the
	 * device reference and waits 300 ms more before returning.
	 */
	private void disconnectDevice() {
		PosLog.logDebug(">>>>>>>>>>>>disconnectbt");
		if (bridge == null) {
			return;
		}
		if (bluetoothDevice != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bridge.disconnect(bluetoothDevice);
			PosLog.logDebug("disconnect bt success ");
			bluetoothDevice = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void openDevice(String blueToothAddress) {
		// The device is created only on the first call; while one exists, a call with another
		// address keeps the earlier device and address.
		if(bluetoothDevice == null){
			bluetoothDevice = BluetoothIBridgeDevice.createDevice(blueToothAddress);
			bluetoothAddress = blueToothAddress;
		}
	}

	private VPosBluetooth_4mode(){

	}

	public static VPosBluetooth_4mode getInstance(){
		if(instance == null){
			instance = new VPosBluetooth_4mode();
		}
		return instance;
	}
	
	@Override
	public boolean isConnected() {
		setNeedQuit(false);
		PosLog.logInfo("open +++++++++++++++++++++++++++=");
		// Requires openDevice and initContext to have run, since both bluetoothDevice and bridge
		// are dereferenced here.
		if(bluetoothDevice.isConnected()){
			PosLog.logInfo("true+++++++++++++++++++++++++++=");
			return true;
		}else {
			// State is reset before connect so that a result left from an earlier attempt cannot
			// end the wait loop at once.
			connectState = MOD4ConnectState.connecting;
			boolean isValid = bridge.connect(bluetoothDevice);
			if (isValid) {
				int i = 0;
				// Wait up to about 30 seconds for a connect callback
				while (true) {
					if (connectState == MOD4ConnectState.success) {
						isOpen = true;
						PosLog.logInfo("success :connectstate+++++++++++++++++++++++++++=");
						break;
					}
					else if (connectState == MOD4ConnectState.fail) {
						PosLog.logInfo("fail :connectstate+++++++++++++++++++++++++++=");
						isOpen = false;
						break;
					}
					if(isNeedQuit()){
						isOpen = false;
						break;
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(i++ < 1000*30){
						continue;
					}
					else{
						isOpen = false;
						break;
					}
				}
			}
			else {
				PosLog.logDebug("Please Enable Bluetooth or InValid Bluetooth address");
				isOpen = false;
			}

		}
		return isOpen;
	}
	
	@Override
	public void close() {
		// Raising the quit flag makes a pending read or connect wait loop stop; the bridge
		// connection itself stays up until destroy.
		setNeedQuit(true);
		if(isOpen) {
			synchronized (obj) {
				isOpen = false;
			}
		}
	}
	private byte[] readBuffer = new byte[READ_BUFFER_SIZE];
	private volatile int readLength = 0;

	@Override
	protected void clearReadBuffer() {
		readLength = 0;

		// Only the first four bytes are zeroed, the header region that readBuffer examines;
		// setting readLength to zero is what makes the next chunk land at offset zero.
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0;
		}
	}

	@Override
	public byte[] read() {
		byte[] buf = readBuffer();
		return buf;
	}

	private byte[] readBuffer() {
		byte[] result = new byte[0];
		try {
			// Without a preceding write that reached the bridge, the method returns an empty array
			// at once.
			if (writePending) {
				int old_len = 0;
				// This loop sleeps 1 ms per pass. It ends on a complete packet, on more bytes than
				// expected, on a wrong first byte, on a null bridge or on a quit request.
				while (true) {
					if (bridge == null) {
						PosLog.logDebug("[VPosBluetooth_4mode--]read >> is not connected");
						break;
					}
					int len = readLength;
					//接收未结束 只接收一次
					if (len>0&&len != old_len) {
						byte[] prbuf = new byte[len];
						System.arraycopy(readBuffer, 0, prbuf, 0, len);
					}
					old_len = len;
					//初步判断包头
					if (len > 3) {
						if (readBuffer[0] !=0x4D) {
							return result;
						}
						int need_read_len = 0;
						int l = readBuffer[2];
						if (l < 0) {
							l += 256;
						}
						// The frame size is byte 1 times 256, plus byte 2 taken as unsigned, plus
						// 4. For example, bytes 4D 00 10 give 0*256 + 16 + 4 = 20, so the loop
						// waits until 20 bytes have arrived.
						need_read_len = l + readBuffer[1] * 256 + 4;
						if (need_read_len == len) {
							result = new byte[len];
							System.arraycopy(readBuffer, 0, result, 0, len);
							break;
						} else if (need_read_len < len) {
							break;
						}
					}
					if(isNeedQuit()){
						PosLog.logWarning("[VPosBluetooth_4mode--]read >> isNeedQuit");
						result = new byte[0];
						break;
					}
					Thread.sleep(1);
				}
			}
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void write(byte[] msgArr) {
		PosLog.logDebug("Write:" + Util.byteArray2Hex(msgArr));
		PosLog.logInfo("VPosBluetooth_4mod: read_buf(Write:" + Util.byteArray2Hex(msgArr));
		// Clearing before the write discards leftover bytes so that the next read sees only this
		// command's reply; writePending stays false when the bridge or device is missing.
		clearReadBuffer();
		writePending = false;
		if (bridge != null && bluetoothDevice != null) {
			writePending = true;
			bridge.write(bluetoothDevice, msgArr, msgArr.length);
		}
	}

	@Override
	protected boolean initContext(Context context) {
		if (bridge == null) {
			bridge = new BluetoothBridge(context);
		}
		bridge.registerDataListener((DataListener) this);
		bridge.registerConnectionListener((ConnectionListener) this);
		return true;
	}
	@Override
	protected void destroy() {
		disconnectDevice();
		if ( bridge!=null) {
			try {
				bridge.unregisterConnectionListener((ConnectionListener) this);
				bridge.unregisterDataListener((DataListener) this);
				bridge.destroy();
			} catch (Exception e) {
				
			}
		}
		bridge = null;
	}

	@Override
	public void onConnectFailed(BluetoothIBridgeDevice arg0, String arg1) {
		connectState = MOD4ConnectState.fail;
	}

	@Override
	public void onConnected(BluetoothIBridgeDevice arg0) {
		connectState = MOD4ConnectState.success;
	}

	@Override
	public void onDisconnectFailed(BluetoothIBridgeDevice arg0, String arg1) {
		
	}

	@Override
	public void onDisconnected(BluetoothIBridgeDevice arg0) {
		
	}

	@Override
	public void onStateChanged() {
		
	}

	@Override
	public void onWriteFailed(BluetoothIBridgeDevice arg0, String arg1) {
		PosLog.logInfo("VPosBluetooth_4mod: onWriteFailed");
	}

	@Override
	public void onDataReceived(BluetoothIBridgeDevice arg0, byte[] readBuf, int len) {
		PosLog.logInfo("VPosBluetooth_4mod: read_buf(" + READ_BUFFER_SIZE + ") index out size: " + (readLength + len));

		//数据接收溢出
		if (readLength + len > READ_BUFFER_SIZE) {
			return;
		}
		System.arraycopy(readBuf, 0, readBuffer, readLength, len);
		readLength += len;
		PosLog.logDebug("MESSAGE_READ" + readLength);
	}
}
