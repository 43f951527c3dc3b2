/*
 * A single shared channel carries byte frames between the app and a card reader over a Bluetooth
 * socket. connect() takes the stored device address, may bond first, and starts a ConnectThread.
 * It then polls ConnectionStateManager until the link is up, fails, is cancelled or times out, and
 * on success starts a ConnectedThread that feeds received chunks to BluetoothListener. Chunks are
 * appended to one shared buffer, which is filled on the receiving thread and read by the other
 * methods. In trade mode each chunk is checked at once by doTrade; otherwise callers pull a frame
 * with read(), which spins on the buffer. write() clears that buffer and sends the request as hex
 * text in 128-byte chunks.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.Bluetooth2ModeConfig;
import com.gardazo.xpos.bluetooth2mode.BluetoothPairing;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.ConnectedThread;
import com.gardazo.xpos.bluetoothUtil.ConnectionStateManager;
import com.gardazo.xpos.bluetoothUtil.ConnectionStateManager.ConnectionState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Instances come only from getInstance, which keeps returning the stored one until clearInstance
 * sets it back to null.
 */
public class BluetoothChannel extends BluetoothChannelBase {
	/**
	 * Holds the socket added by a successful connect; disconnectAll and disconnectDevice close and
	 * clear it, and getConnectedSocketList hands out this same set.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
	private static BluetoothChannel instance = null;
	private String deviceAddress = "";
	/**
	 * Static, so it is shared by every instance; connect sets it, while close and setDeviceAddress
	 * clear it.
	 */
	private static boolean connected = false;

	/**
	 * Set by writeString; both read paths return an empty array at once while it is false, except
	 * that readResponse also proceeds in trade mode.
	 */
	private boolean written = false;
	private Object lock = new Object();
	public static final String TAG = "VPosBluetooth";
	public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
	public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
	public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
	public static final String ALERT_MSG_ACTION = "ALERT_MSG";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";
	private boolean isAndroid = Bluetooth2ModeConfig.isAndroidMode();

	public static final int MSG_CODE_1000000001 = 1000000001;
	public static final int MSG_CODE_1000000002 = 1000000002;
	public static final int MSG_CODE_1000000003 = 1000000003;
	public static final int MSG_CODE_1000000004 = 1000000004;
	public static final String TOAST_KEY = "toast";

	public static final int MSG_CODE_1000000005 = 1000000005;
	public static final int MSG_CODE_1000000006 = 1000000006;

	public static final int OPTION_ONE = 1;
	public static final int OPTION_TWO = 2;
	private ConnectThread connectThread =  null;
	private ConnectedThread connectedThread;
	private static BluetoothDevice currentDevice;
	protected static BluetoothDevice getDevice(){
		return currentDevice;
	}

	/**
	 * Runs on the receiving thread after each chunk in trade mode. A complete frame is parsed with
	 * parseResponse and split into a mode byte at offset 2, a length at offset 3, and that many
	 * money bytes. A card-number length byte follows, then the card-number bytes, which are passed
	 * on as hex.
	 */
	private void doTrade(){
		byte[] b = readTradeData();
		if(b == null){
			AppLogger.debug("没有连接");
			resetBuffer();
			return;
		}
		// A frame still being received stays in the buffer until more data arrives.
		if(b == PENDING_MESSAGE){
			return;
		}
		if(b.length == 0){
			AppLogger.debug("b.length == 0");
			// An empty result is discarded only when more than three bytes are held and the first
			// is not 0x4d; shorter data stays buffered for the next chunk.
			if (bufferLength > 3 && buffer[0] != 0x4d) {
				resetBuffer();
			}
			return;
		}
		// A one-byte array means the buffer holds more bytes than the declared frame, so
		// everything is dropped.
		if(b.length == 1){
			AppLogger.debug("b.length ==1");
			resetBuffer();
			return;	
		}
		else{
			// Receiving is switched off while a frame is parsed and switched back on after a
			// successful dispatch, or at once on a null or empty response. The other early
			// returns leave it off.
			setReceiver(false);
			AppLogger.verbose("doTrade()setReceiver(false);");
			// Clears the frame tracking and the buffer so the next chunk starts a new frame.
			expectedLength = 0;
			lastLength = 0;
			resetBuffer();
			PosResponse response = parseResponse(b);
			if(response==null || response.isEmpty()){
				setReceiver(true);
				return;
			}
			
			int mod;
			String money;
			String cardNO;
			try {
				// Example: if offset 3 holds 2, the money is bytes 4 and 5, byte 6 gives the card
				// length, and the card number starts at byte 7.
				mod = ByteUtil.bytesToInt(response.getBytes(2, 1));
		    	int len = ByteUtil.bytesToInt(response.getBytes(3, 1));		    	
		    	/**钱信息*/
		    	money = new String(response.getBytes(4 , len));
		    	int len1 = ByteUtil.bytesToInt(response.getBytes(4 + len , 1));
				cardNO = ByteUtil.toHexString(response.getBytes(4 + len + 1 , len1));
			} catch (IndexOutOfBoundsException e) {
				AppLogger.debug("trade data length mismatch");
				return;
			} catch (NegativeArraySizeException e) {
				AppLogger.debug("trade data length mismatch");
				return;
			}
			
			
			AppLogger.debug("mod:"+mod);
			
			// The listener is optional, and with none set the parsed values are only logged.
			if(posListener != null){
				posListener.onGetPosComm(mod, money, cardNO);
			}
			
			AppLogger.debug("MESSAGE_READ:"+ByteUtil.toHexString(b));
			setReceiver(true);
			return;
		}
	}
	protected void clearInstance() {
		instance = null;
	}
	@Override
	protected boolean isConnected() {
		if(ConnectionStateManager.getState() == ConnectionState.CONNECTED){
			return true;
		}
		return false;
	}
	@Override
	protected String getAddress() {
		return deviceAddress;
	}
	private boolean disconnecting = false;
	/**
	 * Does nothing without a stored address and a running ConnectedThread. It waits 150 ms, stops
	 * and closes the thread, marks the state DISCONNECTED, closes every socket, clears the
	 * address, and waits another 200 ms. The disconnecting flag stays true for the whole run.
	 */
	private void disconnectAll() {
		disconnecting = true;
		if (this.deviceAddress == null || "".equals(deviceAddress) || connectedThread == null) {
			disconnecting = false;
			return;
		}
		try {
			Thread.sleep(150);	
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		connectedThread.running = false;
		connectedThread.close();
		ConnectionStateManager.setState(ConnectionState.DISCONNECTED);
		connectedThread = null;
		for (BluetoothSocket socket : connectedSockets) {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		connectedSockets.clear();
		deviceAddress = "";
		
		try {
			Thread.sleep(200);	
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		disconnecting = false;
	}
	@Override
	protected void disconnectDevice(String btDeviceAddress) {
		if (connectedThread == null) {
			return;
		}
		connectedThread.running = false;
		connectedThread.close();
		for (BluetoothSocket socket : connectedSockets) {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		connectedSockets.clear();
		deviceAddress = "";
		ConnectionStateManager.setState(ConnectionState.DISCONNECTED);

		if (this.deviceAddress != null && !"".equals(deviceAddress) && deviceAddress.equals(btDeviceAddress)) {
			deviceAddress = "";
			return;
		}
	}
	private boolean addressCleared = false;
	@Override
	protected void setDeviceAddress(String blueToothAddress) {
		AppLogger.debug("[VPosBluetooth_2mode--]"+blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressCleared = true;
			AppLogger.info("[VPosBluetooth-]------address is null");
			close();
			connected = false;
			disconnectAll();
			this.deviceAddress = "";
		} else {
			AppLogger.info("[VPosBluetooth]------address is" + blueToothAddress);
			this.deviceAddress = blueToothAddress;
		}
	}
	private BluetoothChannel() {
		super();
		// This listener is passed to every ConnectedThread that connect() starts.
		listener = new BluetoothListener();
	}
	private ConnectedThread.SocketListener listener = null;

	private class BluetoothListener implements ConnectedThread.SocketListener {
		@Override
		public void onDataReceived(byte[] b, int length) {
			// A chunk that does not fit in the 10240-byte buffer is dropped whole and never
			// reaches doTrade. For example, 10200 bytes held plus a 50-byte chunk gives 10250,
			// which is over the limit.
			if (bufferLength + length <= BUFFER_SIZE) {
				// This uses the same monitor as the synchronized resetBuffer, so an append and a
				// reset never interleave.
				synchronized (BluetoothChannel.this) {
					System.arraycopy(b, 0, buffer, bufferLength, length);
					bufferLength += length;
				}
				byte[] nb = new byte[length];
				System.arraycopy(b, 0, nb, 0, length);
				AppLogger.debug("MESSAGE_READ>>"+length+", "+ByteUtil.toHexString(nb));
				if (isTradeMode()) {
					// Clearing the quit flag first stops readTradeData from blanking a frame that
					// has just completed.
					setNeedQuit(false);
					doTrade();
				}
			}
		}
		@Override
		public void onStateChanged(ConnectionStateManager.ConnectionState state) {
			
			// Only CONNECTED_FAIL is reported to the listeners; every other state is ignored here.
			if (state == ConnectionState.CONNECTED_FAIL) {
				if(posListener != null){
					posListener.onRequestQposDisconnected();
				}
				if(disconnectListener != null){
					disconnectListener.onRequestQposDisconnected();
				}
			}
		}
	}
	public static BluetoothChannel getInstance() {
		if (instance == null) {
			instance = new BluetoothChannel();
		}
		return instance;
	}
	/**
	 * Two device models skip pairing and report success. Otherwise the loop runs at most 120
	 * passes, sleeping 500 ms while bonding, so it waits about 60 s at most. createBond is called
	 * once, and if the state is BOND_NONE again afterwards the loop stops. Any exception returns
	 * true, and connect ignores the result.
	 */
	private boolean bondDevice(BluetoothDevice btDevice) {
		boolean isPaired = false;
		boolean pairFlag = false;
		try {
            if(Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")){
                return true;
            }
            int paircount = 0;
            AppLogger.debug("VPosBluetoothbondtime===="+getBondTime());
            // On this model an existing bond is removed first so that pairing starts fresh.
            if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441")&&(btDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
            	BluetoothPairing.removeBond(btDevice);
    		    AppLogger.warn("+++++BluetoothDevice");
            }
            for(paircount = 0; paircount < 120; paircount++) {
            	if (isPaired) {
            		break;
                }
            	if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            		isPaired = true;
            		pairFlag = false;
            		AppLogger.debug("VPosBluetoothdevice bonded.");
            	} else if(btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                    	AppLogger.debug("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                		if (pairFlag) {
                			AppLogger.debug("VPosBluetoothbond failed");
                		    break;

                		}
                		AppLogger.debug("VPosBluetoothstart bond device");
                		BluetoothPairing.createBond(btDevice);
                        pairFlag = true;

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } 
            }
            if (!isPaired) {
            	return false;
            }
            return true;
        } catch(Exception e) {
            return true;
        }
	}
	private boolean connecting = false;
	private final static int BUFFER_SIZE = 10240;
	@Override
	public boolean connect() {
		connecting  = true;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (!adapter.isEnabled()) {
			connecting = false;
			return false;
		}

		if (deviceAddress == null || "".equals(deviceAddress)) {
			connecting = false;
			return false;
		}

		if (ConnectionStateManager.getState() == ConnectionState.CONNECTED) {
			connecting = false;
			connected = true;
			return true;
		}

		// Sockets from an earlier attempt are forgotten, and the quit flag is lowered so the
		// polling loop below is not cut short at once.
		connectedSockets.clear();
		setNeedQuit(false);

		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		currentDevice = device;

		if (isBondEnabled()) {
			bondDevice(device);
		}

		ConnectionStateManager.setState(ConnectionState.CONNECTING);
		connectThread = new ConnectThread(device);
		connectThread.start();

		int timeCount = 0;

		// poll the connection state every millisecond, giving up after about 20000 polls
		while (true) {
			// CONNECTING and any other state besides NOCONNECT, CONNECTED and CONNECTED_FAIL just
			// keep the loop polling.
			if (ConnectionStateManager.getState() != ConnectionState.NOCONNECT) {
				if (ConnectionStateManager.getState() == ConnectionState.CONNECTED) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After a 100 ms pause, the socket that ConnectThread publishes in its static
					// field is wrapped for reading and writing.
					connectedThread = new ConnectedThread(ConnectThread.socket, listener);
					connectedThread.running = true;
					connectedThread.start();
					connected = true;
					connectedSockets.add(ConnectThread.socket);
					break;
				} else {
					if (ConnectionStateManager.getState() == ConnectionState.CONNECTED_FAIL) {
						AppLogger.debug("open false+++");
						connected = false;
						break;
					}
				}
			}
			if (isNeedQuit()) {
				connected = false;
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The counter is checked before it increments, so the loop gives up after 20001 sleeps
			// of at least 1 ms each, which is roughly 20 s or more.
			if (timeCount++ >= 20000) {
				connected = false;
				AppLogger.warn("时间超出连接");
				break;
			}

		}

		// On any failure the connect attempt is cancelled and disconnectAll tears down what was
		// set up.
		if (!connected) {
			if (device != null) {
				device = null;
			}
			disconnectAll();
			connectThread.cancel();
			connectThread = null;
		}

		if (!connected) {
			connecting = false;
		}

		return connected;
	}
	protected boolean isDeviceConnected() {
		if(ConnectionStateManager.getState() == ConnectionState.CONNECTED){
			return true;
		}
		return false;
	}
	protected boolean isAndroidMode() {
		return isAndroid;
	}
	protected void setAndroidMode(boolean enable) {
		isAndroid = enable;
	}
	@Override
	public void close() {
		AppLogger.info("[VPosBluetooth] close()");
		setNeedQuit(true);
		if (!connected) {
			return;
		}
		synchronized (lock) {
			connected=false;
		}
	}

	// read buffer
	private byte[] buffer = new byte[BUFFER_SIZE];
	private volatile int bufferLength = 0;
	@Override
	protected synchronized void resetBuffer() {
		bufferLength = 0;
		for (int i=0;i<4;i++) {
			buffer[i] = 0;
		}
	}
	@Override
	public byte[] read() {
		try {
			if (isUpdateMode()) {
				AppLogger.debug("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {
				return readResponse();
			}
		} catch (Exception e) {
		}
		return new byte[0];
	}
	/**
	 * Spins without sleeping until a whole frame is buffered, stopping early on a disconnect or a
	 * quit request. Bytes 4–5 give the payload length len, the frame totals len+12 bytes, and byte
	 * 11 must equal the XOR of all the other bytes.
	 */
	private byte[] readUpdateResponse(){
		byte[] newbt = new byte[0];
		try {
			if (!written) {
		    	AppLogger.debug("Read:!isWrite");
		    	return newbt;
		    }
		    byte[] head = new byte[2];
		    int len = 0;
		    int index = 0;
		    do {
		    	if(isDeviceConnected()){
		    		if (isNeedQuit()) {
						return new byte[0];
					}
		    	}else{
		    		AppLogger.debug("[VPosBluetooth_2mode--]"+"read >> is not connected");
		    		return newbt;
		    	}
		    	// Under 6 bytes, len stays 0, so the loop condition waits for at least 12 bytes.
		    	if (bufferLength >= 6) {
		    		if (buffer[0] != 0x44) {
			    		AppLogger.debug("head[0] != 'D'");
			    		return new byte[0];
		    		} 
		    		if (buffer[1] != 0x50) {
		    			AppLogger.debug("head[1] != 'P'");
		    			return new byte[0];
		    		}
		    		index = 4;
		    		for (int i=0;i<head.length;i++) {
		    			if (isNeedQuit()) {
		    				AppLogger.debug("超时超时超时超时超时6");
		    				return new byte[0];
		    			}
		    			head[i] = buffer[index++];
		    		}
		    		len = ByteUtil.bytesToInt(head);
		    		// Checking this range keeps len+12 within the buffer before the copy below.
		    		if (len < 0 || len + 12 > BUFFER_SIZE) {
		    			AppLogger.debug("length out of range: " + len);
		    			return new byte[0];
		    		}
		    	}
		    } while ((bufferLength < 13 && len != 0) || bufferLength < len + 12);
		    
		    byte[] data = new byte[len+12];
		    System.arraycopy(buffer, 0, data, 0, len+12);
		    AppLogger.debug("Read: "+ByteUtil.toHexString(data));
		    byte  crc = 0x00;
		    for (int i=0; i < data.length; i++) {
		    	if (i != 11)
		    		crc = (byte) (crc ^ data[i]);
		    }
		    AppLogger.debug("crc: "+crc+", check: "+data[11]);
		    if (crc != data[11]) {
		    	AppLogger.debug("-------crc error------------- "+crc);
		    	return  new byte[0];
		    }
		    newbt = data;
		} catch (Exception e) {
			AppLogger.verbose("Read:"+e.toString());
			newbt = new byte[0];
			e.printStackTrace();
		}
		return newbt;

	}
	/**
	 * Spins without sleeping until the buffer holds exactly one 0x4d frame, then returns a copy. A
	 * wrong first byte or more bytes than declared ends the wait with an empty array.
	 */
	private byte[] readResponse() {

		byte [] newbt = new byte[0];
		try {
			if (!isTradeMode() && !written) { 
				return newbt;
			}
			int need_read_len = 0;
			int old_len = 0;
			while (true) {
				if (!isDeviceConnected()) {
					AppLogger.debug("[VPosBluetooth_2mode--]"+"read >> is not connected");
					return new byte[0];
				}
				
				int len = bufferLength;
				if (len > 0 && len != old_len){
					byte[] prbuf = new byte[len];
					System.arraycopy(buffer, 0, prbuf, 0, len);
				}
				old_len = len;
				
				if (len > 3) {
					if (buffer[0] == 0x4d) {
						// Byte 2 is read as signed, so a negative value gets 256 added back.
						// Example: 4d 00 05 gives 5+4=9 bytes, and 4d 00 90 gives -112+256+4=148
						// bytes.
						need_read_len = (buffer[1]*256) + buffer[2];
						if(buffer[2]<0){
							need_read_len= (buffer[1]*256) + buffer[2] + 256;
						}
						need_read_len = need_read_len + 4;
					} else {
						break;
					}
					
					if (need_read_len == len) {
						newbt = new byte[len];
						System.arraycopy(buffer, 0, newbt, 0, len);
						break;
					} else if (need_read_len < len){
						break;
					}
				}
				
				if (isNeedQuit()) {
					AppLogger.info("[VPosBluetooth_2mode--]"+"read >> isNeedQuit");
					return new byte[0];
				}
			}
		} catch (Exception e) {
			newbt = new byte[0];
			e.printStackTrace();
		}
		AppLogger.info("Read:"+ByteUtil.toHexString(newbt));
		return newbt; 
	}
	
	private int expectedLength = 0;
	private int lastLength = 0;
	private byte[] lastMessage = new byte[0];
	private static final byte[] PENDING_MESSAGE = new byte[0];
	/**
	 * Called on every received chunk in trade mode. It returns null when disconnected,
	 * PENDING_MESSAGE while a frame is still arriving and an empty array when the buffer does not
	 * start a frame. It returns a one-byte array when the buffer holds more than one frame, and
	 * otherwise the whole frame. doTrade treats null, 0 and 1 byte as "reset and wait".
	 */
	private byte[] readTradeData() {
		lastMessage = new byte[0];
		try {
			if (!isDeviceConnected()) {
				AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int len = bufferLength;
			if (len > 0 && len != lastLength){
				byte[] prbuf = new byte[len];
				System.arraycopy(buffer, 0, prbuf, 0, len);
			}
			lastLength = len;
			if (len > 3) {
				if (buffer[0] == 0x4d) {
					expectedLength = (buffer[1]*256) + buffer[2];
					if(buffer[2]<0){
						expectedLength= (buffer[1]*256) + buffer[2] + 256;
					}
					expectedLength = expectedLength + 4;
				} else {
					// A first byte other than 0x4d returns an empty array, and doTrade clears it.
					return lastMessage;
				}
				
				// The length works as in readResponse: for example, 4d 00 05 needs exactly 9
				// buffered bytes before the frame is copied.
				if (expectedLength == len) {
					lastMessage= new byte[len];
					System.arraycopy(buffer, 0, lastMessage, 0, len);
				} else if (expectedLength < len){
					return new byte[1];
				} else {
					lastMessage= PENDING_MESSAGE;
				}
			} else {
				lastMessage= PENDING_MESSAGE;
			}
			
			// A quit request turns even a complete frame into an empty array.
			if (isNeedQuit()) {
				AppLogger.info("[VPosBluetooth_2mode--]"+"read >> isNeedQuit");
				lastMessage= new byte[0];
			}
			
		} catch (Exception e) {
			lastMessage= new byte[0];
			e.printStackTrace();
		}
		return lastMessage;
	}
	
	private boolean chunkedWrite = true;
	private final static int CHUNK_SIZE = 128;
	@Override
	public void write(byte[] arrayOfByte) {
		resetBuffer();
		setReceiver(false);
		setWriteSuccess(false);
		
		boolean result = false;
		AppLogger.verbose("Write:"+ByteUtil.toHexString(arrayOfByte));
		if (chunkedWrite) {
			int length = arrayOfByte.length;
			if (length == 0 || length > 1024) {
				return;
			}
			// Example: 300 bytes gives times=2, so two 128-byte chunks go out with 20 ms pauses,
			// then a final 44-byte chunk. At 1024 bytes, eight chunks leave a remainder of 0.
			int times = length / CHUNK_SIZE;
			int pos = 0;
			while (times-- != 0) {
				byte[] buffer = new byte[CHUNK_SIZE];
				System.arraycopy(arrayOfByte, pos, buffer, 0, CHUNK_SIZE);
				String string = ByteUtil.toHexString(buffer);
				
				result = writeString(string);
				if (!result) {
					setWriteSuccess(false);
					return;
				}
				length -= CHUNK_SIZE;
				pos += CHUNK_SIZE;
				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (length != 0) {
				byte[] buffer = new byte[length];
				System.arraycopy(arrayOfByte, pos, buffer, 0, length);
				String string = ByteUtil.toHexString(buffer);
				result = writeString(string);
			}
		} else {
			String string = ByteUtil.toHexString(arrayOfByte);
			result = writeString(string);
		}
		// Only the last chunk's result is recorded, because any earlier failure has already
		// returned.
		setWriteSuccess(result);
	}
	private boolean writeString(String arrayOfByte) {
		// written becomes true for any non-empty string; the send itself happens only when
		// connectedThread exists.
		written = false;
		String message = arrayOfByte;
		if (message.length() > 0) {
			if (connectedThread != null) {
				connectedThread.write(message);
			}
			written = true;
		}
		return written;
	}
	
	@Override
	protected void destroy() {
		close();
		disconnectAll();
	}
	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
        // The live set is returned, so the caller sees later clears and additions.
        return connectedSockets;
	}
	@Override
	protected void setOpenReceiver(boolean b) {
		 openReceiver = b;
	}
	
	private boolean openReceiver = false;
	public boolean enabled = false;
	protected void onStart() {
	}
	/**
	 * Only lowers the thread's running flag; the socket is left open.
	 */
	protected void onStop() {
		if (connectedThread != null) {
			connectedThread.running = false;
		}
	}
	
	/**
	 * The connect-success action moves the shared state to CONNECTED, which the polling loop in
	 * connect() watches for; the data action is only logged.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_CONNECT_SUCCESS".equals(action)) {
				ConnectionStateManager.setState(ConnectionState.CONNECTED);
			}  else if ("ACTION_DATA_TO_GAME".equals(action)) {
				AppLogger.info("ACTION_DATA_TO_GAME");
			}
		}
	};
}
