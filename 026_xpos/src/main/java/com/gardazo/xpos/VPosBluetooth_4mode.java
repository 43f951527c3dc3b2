/*
 * Connects to one Bluetooth device through BluetoothBridge and turns its asynchronous callbacks
 * into blocking open and read calls for the Vpos base. open starts a connection and polls
 * connectState, which onConnected and onConnectFailed set; write clears the receive buffer and
 * sends a request; onDataReceived appends incoming chunks to readBuffer, and readFrame polls that
 * buffer until it holds one complete frame. initBridge must run before open or write, and
 * createDevice must set the device before open. One lazily created instance is shared, and the
 * connected flag is static.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothIBridgeDevice;

public class VPosBluetooth_4mode extends Vpos implements BluetoothBridge.EventListener, BluetoothBridge.DataListener {
	private static VPosBluetooth_4mode instance  = null; 
	
    private BluetoothIBridgeDevice device;
    private BluetoothBridge bridge;
    private String address = "";
    private static boolean connected = false;
    private boolean w_sent = false;
    private Object  obj = new Object();
    private enum MOD4ConnectState {
    	noconnect,connecting,fail,success
    }
    /**
     * Volatile so the polling loop in open sees the values written by the bridge callbacks.
     */
    private volatile MOD4ConnectState connectState  = MOD4ConnectState.connecting;
    public static final String TAG = "VPosBluetooth_4mod";
    private static final int READ_BUFFER_SIZE = 10240;
    protected void clearInstance(){
		instance  = null;
	}
    @Override
    protected boolean isConnected(){
    	return connected;
    }
    @Override
    protected String getAddress() {
		return address;
	}
    private void disconnectBluetooth() {
		PosLog.logDebug(">>>>>>>>>>>>disconnectbt");
		if (bridge == null) {
			return;
		}
		if (device != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bridge.disconnectDevice(device);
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
    protected void createDevice(String  state){
    	// Switching to a different address first drops the old link; the same address keeps the
    	// existing device object.
    	if(this.device != null && !state.equals(address)){
    		disconnectBluetooth();
    	}
    	if(this.device == null){
    		this.device = BluetoothIBridgeDevice.fromAddress(state);
    	}
    	address = state;
    }
	private VPosBluetooth_4mode() {
	}
	public static VPosBluetooth_4mode getInstance(){
		if(instance  == null){
			instance  = new VPosBluetooth_4mode();
		}
		return instance;
	}

	@Override
	public boolean open() {
		prepareForOpen(false);
		PosLog.logInfo("open +++++++++++++++++++++++++++=");
		int i = 0;
		if(this.device.isConnected()){
			PosLog.logInfo("true+++++++++++++++++++++++++++=");
			connected = true;
			return true;
		}
		this.connectState = MOD4ConnectState.connecting;
		boolean isValid =bridge.connectDevice(device);
		if(isValid){
			// wait up to about 30 seconds for the connection callback
			do{
		         if (connectState  ==  MOD4ConnectState.success){
		        	 connected = true;
		        	 PosLog.logInfo("success :connectstate+++++++++++++++++++++++++++="); 
		        	 break;
		         }
		         else if (connectState ==  MOD4ConnectState.fail){
		        	 PosLog.logInfo("fail :connectstate+++++++++++++++++++++++++++="); 
		        	 connected = false; 
		        	 break;
		         }
                // isNeedQuit lets the caller abandon the wait early, reporting no connection.
                if(isNeedQuit()){
                	connected = false;
                	return connected;
                }
                
             	try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (i++ < 30000);
			// A timeout leaves i past 30000, so connected is cleared even though no callback
			// arrived.
			if(i>=30000){
				connected = false;
			}
		}else{
			PosLog.logDebug("Please Enable Bluetooth or InValid Bluetooth address");
			connected = false;
		}
		
		return connected;
	}


	@Override
	public void close() {
		prepareForOpen(true);
		// Only the flag is cleared here, under the obj lock; the Bluetooth link itself is dropped
		// by destroy.
		if(connected){
		   synchronized (obj){
			   connected = false;
		   }
		}
	}
	private byte[] readBuffer = new byte[READ_BUFFER_SIZE];
	private volatile int readLength  = 0;
	@Override
	protected void resetReadBuffer(){
		readLength = 0;
		// Only the four header bytes are zeroed; readFrame never looks past readLength, so older
		// payload bytes are simply overwritten by the next reply.
		for(int i = 0 ;i < 4; i++){
			readBuffer[i] = 0;
		}
		
	}
	@Override
	public byte[] read() {
		 return  readFrame();
	}
	private byte[] readFrame(){
		byte[] frame = new byte[0];
		try{ 
			// Without a successful send in write there is no reply to wait for, so an empty array
			// comes back at once.
			if(!w_sent){
				return  frame;
			}
		   int len = 0;
		   int len_old  = 0;
		   int need_read_len = 0;
		do{ 
			if(bridge == null){
				PosLog.logDebug("[VPosBluetooth_4mode--]read >> is not connected");
				return frame;
			}
			len = readLength;
			if(len >0 && len  != len_old){
				byte  prbuf[] = new byte[len];
				System.arraycopy(readBuffer, 0, prbuf, 0, len);
			}
			len_old = len;
			// frame: 0x4d, two length bytes, one more byte, then the payload
			if(len > 3){
				if(readBuffer[0] != 0x4d){
					return frame;
				}
				// Worked example: header bytes 0x4d, 0x00, 0x05, any, give 5 + 0 * 256 + 4 = 9, so
				// a frame is returned once exactly 9 bytes have arrived; a third byte of 0x80
				// reads as -128 and the adjustment makes it 128.
				need_read_len  = readBuffer[2];
				if(need_read_len < 0){
					need_read_len +=256;
				}
				need_read_len = need_read_len +readBuffer[1]*256;
				need_read_len = need_read_len + 4;
				if(need_read_len == len){
					frame = new byte[len];
					System.arraycopy(readBuffer, 0, frame, 0,len);
					return frame;
				}else if(need_read_len < len){
					return frame;
				}
			}
	
			// Until the frame is complete the loop sleeps about a millisecond per pass and has no
			// timeout of its own; only isNeedQuit or an exception ends it.
			if(isNeedQuit()){
				PosLog.logWarn("[VPosBluetooth_4mode--]read >> isNeedQuit");
				frame = new byte[0];
				break;
			}
			Thread.sleep(1);
			
		   } while(true);

		  }catch(Exception e){
			  frame = new byte[0];
			  e.printStackTrace();
		  }
	        return frame;
	 }
	@Override
	public void write(byte[] msgArr) {
		PosLog.logDebug("Write:" + Util.byteArray2Hex(msgArr));
		PosLog.logInfo(TAG+": read_buf(Write:" + Util.byteArray2Hex(msgArr));
		// The buffer is reset before sending so the reply collects from offset 0 and readFrame can
		// parse its header.
		this.resetReadBuffer();
		this.w_sent  = false;
		if(bridge != null && device != null){
			this.w_sent = true;
			bridge.send(device, msgArr, msgArr.length);
		}
	}
	@Override
	protected boolean  initBridge(Context context){
		 if(bridge == null ){
			 bridge = new BluetoothBridge(context);
		 }
		 // Both listener roles are registered on every call, while the bridge itself is created
		 // only once.
		 bridge.registerListener((BluetoothBridge.DataListener)this);
		 bridge.registerListener((BluetoothBridge.EventListener)this);
		return true;
	}
	@Override
	protected void destroy(){
		this.disconnectBluetooth();
		if(bridge != null){
			try{
				bridge.unregisterListener((BluetoothBridge.EventListener)this);
				bridge.unregisterListener((BluetoothBridge.DataListener)this);
			    bridge.destroy();
			}catch(Exception e){}
		}
		// With bridge null, readFrame returns empty and write sends nothing until initBridge runs
		// again.
		bridge = null;
		
	}
	@Override
	public void onConnectFailed(BluetoothIBridgeDevice device, String error) {
		 this.connectState   =  MOD4ConnectState.fail;
	}

	@Override
	public void onConnected(BluetoothIBridgeDevice device) {
		 this.connectState  =  MOD4ConnectState.success;
	}

	@Override
	public void onConnectionLost(BluetoothIBridgeDevice device, String error) {
		
	}

	@Override
	public void onDisconnected(BluetoothIBridgeDevice device) {
		
	}

	@Override
	public void onReadyForWrite() {
		
	}

	@Override
	public void onWriteFailed(BluetoothIBridgeDevice device, String error) {
		 PosLog.logInfo(TAG+": onWriteFailed" );
	}

	@Override
	public void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int size) {
			PosLog.logInfo(TAG+": read_buf(" +readBuffer.length+") index out size: " + (readLength+ size));
		// A chunk that would push the total past READ_BUFFER_SIZE (10240) is dropped whole and
		// readLength stays as it was.
		if((readLength+ size)<= readBuffer.length){
			System.arraycopy( buffer, 0,readBuffer, readLength, size);
			readLength +=size;		
			PosLog.logDebug("MESSAGE_READ"+ readLength);	
		}		
	}

}
