/*
 * Provides a single shared byte channel over a classic Bluetooth socket. ConnectThread makes the
 * connection, and ConnectedThread feeds received bytes through ChannelListener into a 10 KiB
 * buffer. Connection progress lives in the static ConnectionStateManager: open polls it after
 * starting ConnectThread, and isConnected and isDeviceConnected read it. Received bytes take one
 * of two paths. With the receiver flag set, each arrival runs doTrade, which parses a complete 'M'
 * packet and hands its mode, amount and id to posService. Otherwise read blocks until a response
 * is complete, choosing the 'DP' update format or the 'M' format by isUpdate. write resets the
 * buffer and the receiver flag before sending, optionally in 128-byte pieces.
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
import com.gardazo.xpos.bluetoothUtil.ConnectedThread.SocketListener;
import com.gardazo.xpos.bluetoothUtil.ConnectionStateManager;
import com.gardazo.xpos.bluetoothUtil.ConnectionStateManager.ConnectionState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BluetoothTwoModeChannel extends BluetoothChannelBase {
	/**
	 * Holds the sockets opened by open; disconnectAll and setAddress close each one and clear the
	 * set.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
	private static BluetoothTwoModeChannel instance = null;
	private String deviceAddress = "";
	/**
	 * Static, so this flag is shared by every instance of the class.
	 */
	private static boolean connected = false;
	/**
	 * Set by writeChunk when it is handed a non-empty string. While it is false,
	 * readUpdateResponse returns empty, and readResponse does the same when the receiver flag is
	 * also off.
	 */
	private boolean written = false;
	private Object obj = new Object();

	public static final String TAG = "VPosBluetooth";
	public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
	public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
	public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
	public static final String ALERT_MSG_ACTION = "ALERT_MSG";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";

	private boolean androidMode = Bluetooth2ModeConfig.getDefaultAndroidMode();
	public static final int MSG_DEVICE_CONNECTED = 1000000001;
	public static final int MSG_DEVICE_DISCONNECTED = 1000000002;
	public static final int MSG_READ = 1000000003;
	public static final int MSG_WRITE = 1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_TOAST = 1000000005;
	public static final int MSG_ALERT = 1000000006;
	public static final int STATUS_OK = 1;
	public static final int STATUS_FAIL = 2;

	private ConnectThread connectThread = null;// 连接线程
	private ConnectedThread connectedThread;// 已连接的线程

	/**
	 * Runs inside ChannelListener's data callback after each received chunk. It consumes a packet
	 * only when readPacket2 reports a complete one; every other outcome except a pending packet
	 * clears the buffer.
	 */
	private void doTrade() {
		byte[] b = readPacket2();
		if (b == null) {
			AppLogger.debug("没有连接");
			onReceiveEnd();

			return;
		}
		// A packet still being received stays in the buffer until more data arrives.
		if (b == PENDING_PACKET) {
			return;
		}

		// readPacket2 returns an empty array when the buffer does not start a packet, and a
		// one-byte array when more bytes came than the header announced. In both cases the buffer
		// is reset.
		if (b.length == 0) {
			AppLogger.debug("b.length == 0");
			onReceiveEnd();
			return;
		} else if (b.length == 1) {
			AppLogger.debug("b.length ==1");
			onReceiveEnd();
			return;
		}

		// The receiver flag is off while the packet is parsed and is turned back on at both exits
		// below.
		setReceiver2(false);
		AppLogger.warn("doTrade()setReceiver(false);");

		// Resets the tracking used by readPacket2 and the buffer so the next packet is measured
		// from zero.
		expectedLength = 0;
		lastLength = 0;
		lastPacket = new byte[]{};
		onReceiveEnd();

		PosResponse uc = parseCommand(b);
		if ((uc == null) || uc.isEmpty()) {
			setReceiver2(true);
			return;
		}

		// Fields are read from the parsed response at fixed offsets: byte 2 is the mode, and byte
		// 3 is an amount length n. Then come n amount bytes as text from offset 4, a posid length
		// at 4 + n, and that many posid bytes rendered as hex. With n = 3, the posid length sits
		// at offset 7 and the posid starts at 8.
		int mod = ByteUtil.toInt(uc.getBytes(2, 1));
		int amountLen = ByteUtil.toInt(uc.getBytes(3, 1));
		String amount = new String(uc.getBytes(4, amountLen));
		int posidLen = ByteUtil.toInt(uc.getBytes(4 + amountLen, 1));
		String posid = ByteUtil.toHexString(uc.getBytes(4 + amountLen + 1, posidLen));

		AppLogger.debug("mod:" + mod);
		if (posService != null) {
			posService.onGetPosComm(mod, amount, posid);
		}

		AppLogger.debug("MESSAGE_READ:" + ByteUtil.toHexString(b));

		setReceiver2(true);

	}


	protected void clearInstance() {
		instance = null;
	}


	@Override
	protected boolean isConnected() {
		if(ConnectionStateManager.getState() == ConnectionState.CONNECTED){
			return true;
		} else {
			return false;
		}
	}


	@Override
	protected String getDeviceAddress() {
		return deviceAddress;
	}

	private boolean disconnecting = false;
	/**
	 * Does nothing when no address is set or no ConnectedThread exists. Otherwise it pauses 150
	 * ms, stops and closes the ConnectedThread, and marks the state DISCONNECTED. It then closes
	 * every tracked socket, logging IOExceptions and carrying on, clears the address and pauses
	 * 200 ms. disconnecting stays true for the whole call.
	 */
	private void disconnectAll() {
		disconnecting = true;
		if (deviceAddress == null || "".equals(deviceAddress) || (connectedThread == null)) {
			disconnecting = false;
			return;
		}

		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		connectedThread.running = false;
		connectedThread.close();

		ConnectionStateManager.setState(ConnectionState.DISCONNECTED);
		connectedThread = null;

		for(BluetoothSocket s : connectedSockets){
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				s = null;
			}
		}
		connectedSockets.clear();

		deviceAddress = "";
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		disconnecting = false;
	}

	@Override
	protected void setAddress(String address) {
		if( connectedThread != null ) {
			connectedThread.running = false;
			connectedThread.close();

			for(BluetoothSocket s : connectedSockets){
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					s = null;
				}
			}
			connectedSockets.clear();

			deviceAddress = "";

			ConnectionStateManager.setState(ConnectionState.DISCONNECTED);
			if(deviceAddress != null && !"".equals(deviceAddress) && deviceAddress.equals(address)){
				deviceAddress = "";
			}
		}
	}


	private boolean cancelled =  false;
	@Override
	protected void connect(String blueToothAddress) {
		AppLogger.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			cancelled = true;
			AppLogger.info("[VPosBluetooth_2mode--]------address is null");
			close();
			connected = false;
			disconnectAll();
			deviceAddress = "";
			return;
		}

		AppLogger.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
		deviceAddress = blueToothAddress;

	}



	private BluetoothTwoModeChannel() {
		// ChannelListener is created once here and passed to every ConnectedThread that open
		// starts.
		listener = new ChannelListener();
	}

	private SocketListener listener = null;
	private class ChannelListener implements SocketListener {

		@Override
		public void onDataReceived(byte[] buf, int len) {
			if( (readLength + len) <= 1024*10) {
				System.arraycopy(buf, 0, readBuffer, readLength, len);
				readLength += len;

				byte msg_buf[] = new byte[len];
				System.arraycopy(buf, 0, msg_buf, 0, len);
				AppLogger.debug("MESSAGE_READ>>" + len + ", " + ByteUtil.toHexString(msg_buf));

				if (isReceiver()){
					setNeedQuit(false);
					doTrade();
				}
			}

		}

		@Override
		public void onStateChanged(ConnectionState state) {
			if(state == ConnectionState.CONNECTED_FAIL){
				if (posService != null) {
					posService.onRequestQposDisconnected();
				}
			}


		}



	}

	public static BluetoothTwoModeChannel getInstance() {
		if (instance == null) {
			instance = new BluetoothTwoModeChannel();
		}

		return instance;
	}

	/**
	 * Skips bonding for the two listed device models and returns true. Otherwise it checks the
	 * bond state up to 120 times. Bonded ends the loop with true, and bonding sleeps 500 ms. The
	 * first BOND_NONE starts a bond request and sleeps 500 ms; a later BOND_NONE ends the loop
	 * with false. An exception outside the inner handlers returns true. open ignores the result.
	 */
	private boolean bondDevice(BluetoothDevice device){

		boolean bonding = false;
		boolean isPaired = false;
		try{
			if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
				return true;
			}
			else {


				int during = 0;

				AppLogger.debug("VPosBluetoothbondtime====" + getBondTime());

				while(during < (120) &&  !isPaired){
					if(device.getBondState() == BluetoothDevice.BOND_BONDED){
						isPaired = true;
						bonding = false;
						AppLogger.debug("VPosBluetoothdevice bonded.");
					} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
						try{
							AppLogger.debug("VPosBluetoothbonding ...");
							Thread.sleep(500);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					} else if (device.getBondState() == BluetoothDevice.BOND_NONE){
						try{
							if(bonding){
								AppLogger.debug("VPosBluetoothbond failed");
								break;
							}else{
								AppLogger.debug("VPosBluetoothstart bond device");
								BluetoothPairing.createBond(device);
								bonding = true;
								try{
									Thread.sleep(500);
								}catch(InterruptedException e){
									e.printStackTrace();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					during++;
				}
			}

			if(isPaired){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return true;
		}


	}

	private boolean connecting = false;
	@Override
	public boolean open() {
		connecting = true;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			connecting = false;
			return false;
		}
		if (deviceAddress == null || "".equals(deviceAddress)) {
			connecting = false;
			return false;
		}


		if(ConnectionStateManager.getState() == ConnectionState.CONNECTED){
			connecting = false;
			connected = true;
			return true;
		}

		connectedSockets.clear();
		setNeedQuit(false);


		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
		if (isAutoBondBeforeConnect()) {
			bondDevice(device);
		}

		ConnectionStateManager.setState(ConnectionState.CONNECTING);
		connectThread = new ConnectThread(device);
		connectThread.start();

		int i = 0;
		// Polls every millisecond until the state becomes CONNECTED or CONNECTED_FAIL, close sets
		// the quit flag, or 20,000 iterations pass, which takes at least about 20 seconds. On
		// CONNECTED it waits 100 ms, then starts a ConnectedThread on the static
		// ConnectThread.socket with the shared listener and records that socket.
		while (true) {
			if(ConnectionStateManager.getState() != ConnectionState.NOCONNECT){
				AppLogger.info("!!!!!!!!BluetoothConnectState.NOCONNECT");
				if (ConnectionStateManager.getState() == ConnectionState.CONNECTED) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					connectedThread = new ConnectedThread(ConnectThread.socket,listener);
					connectedThread.running = true;
					connectedThread.start();
					connected = true;
					connectedSockets.add(ConnectThread.socket);
					break;
				} else if (ConnectionStateManager.getState() == ConnectionState.CONNECTED_FAIL){
					AppLogger.debug("open false");
					connected = false;
					break;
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

			i++;
			if (i > 20000) {
				connected = false;
				break;
			}
		}

		// On any failure, the partial link is torn down and the ConnectThread is cancelled. After
		// a success, connecting stays true.
		if (connected == false) {
			if (device != null) {
				device = null;
			}
			disconnectAll();


			connectThread.cancel();
			connectThread = null;
		}

		if (connected == false) {
			connecting = false;
		}

		return connected;
	}

	protected boolean isDeviceConnected() {
		if(ConnectionStateManager.getState() == ConnectionState.CONNECTED) {
			return true;
		} else {
			return false;
		}

	}
	protected boolean isAndroidMode() {
		return androidMode;
	}

	protected void setAndroidMode(boolean isAndroid) {
		androidMode = isAndroid;
	}

	@Override
	public void close() {
		AppLogger.info("[VPosBluetooth_2mode] close()");
		setNeedQuit(true);

		if (connected) {
			synchronized (obj) {
				connected = false;
			}
		}
	}

	private final static int BUFFER_SIZE = 1024*10;
	private byte[] readBuffer = new byte[BUFFER_SIZE];
	private volatile int readLength = 0;

	@Override
	protected void onReceiveEnd() {

		readLength = 0;
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0x00;
		}
	}

	@Override
	public byte[] read() {
		try {
			if (isUpdate()) {
				AppLogger.debug("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {
				return readResponse();
			}
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Waits for a 'DP' packet. Once 6 bytes are in, bytes 4 and 5 converted by ByteUtil.toInt give
	 * the payload length len, and the packet is complete at len + 12 bytes. Byte 11 must equal the
	 * XOR of every other byte, or an empty array is returned. For len = 3, the loop exits at 15
	 * buffered bytes, and the XOR covers bytes 0 to 10 and 12 to 14.
	 */
	private byte[] readUpdateResponse() {
		byte[] b = new byte[0];
		try {
			if(written == false){
				AppLogger.debug("Read:!isWrite");
				return b;
			}
			int len = 0;
			byte[] lens = new byte[2];
			int position = 0;
			while (true) {
				if (isDeviceConnected() == false) {
					AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return b;
				}

				if (isNeedQuit()) {
					return new byte[0];
				}

				if (readLength >= 6) {
					position = 0;
					if (readBuffer[position] != 'D') { // head
						AppLogger.debug("head[0] != 'D'");
						return new byte[0];
					}

					position++;
					if (readBuffer[position] != 'P') { // head
						AppLogger.debug("head[1] != 'P'");
						return new byte[0];
					}

					// two-byte payload length at offset 4
					position = 4;
					for (int i = 0; i < lens.length; i++) {
						if (isNeedQuit()) {
							AppLogger.debug("超时超时超时超时超时超时6");
							return new byte[0];
						}
						lens[i] = readBuffer[position++];
					}
					len = ByteUtil.toInt(lens);
				}

				if((readLength >= 13) || (len == 0)){
					if(readLength >= len + 12){
						break;
					}
				}
			}
			byte[] outData = new byte[len + 12];
			System.arraycopy(readBuffer, 0, outData, 0, len + 12);
			AppLogger.debug("Read: " + ByteUtil.toHexString(outData));
			byte crc = 0;
			for (int i = 0; i < outData.length; i++) {
				if (i != 11) {
					crc = (byte) (crc ^ outData[i]);
				}
			}
			AppLogger.debug("crc: " + crc + ", check: " + outData[11]);
			if (crc != outData[11]) {
				AppLogger.debug("-------crc error------------- " + crc);
				return new byte[0];
			}
			return outData;
		} catch (Exception e) {
			AppLogger.warn("Read:" + e.toString());
			b = new byte[0];
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Uses the same 'M' length rule as readPacket2 but blocks. It loops until the buffer holds
	 * exactly the announced length, the head is not 'M', more bytes than announced arrive, the
	 * link drops or the quit flag is set. Only the exact match returns data.
	 */
	private byte[] readResponse() {

		byte[] b = new byte[0];

		try {

			int old_len = 0;
			int len = 0;
			int need_read_len = 0;
			if (!isReceiver() && !written) {
				return b;
			}
			while (true) {
				if (isDeviceConnected() == false) {
					AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
					b = new byte[0];
					return b;
				}
				len = readLength;
				if ((len > 0) && (len != old_len)) {
					byte prbuf[] = new byte[len];
					System.arraycopy(readBuffer, 0, prbuf, 0, len);
				}
				old_len = len;

				if (len > 3) {
					if (readBuffer[0] != 'M') { // head
						break;
					}

					need_read_len = readBuffer[2];
					if (need_read_len < 0) {
						need_read_len += 256;
					}
					need_read_len += readBuffer[1] * 256;
					need_read_len += 4;

					if (need_read_len == len) {
						b = new byte[len];
						System.arraycopy(readBuffer, 0, b, 0, len);
						break;
					} else if (need_read_len < len) {
						break;
					}
				}

				if (isNeedQuit()) {
					AppLogger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
					b = new byte[0];
					return b;
				}
			}


		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}
		AppLogger.info("Read:" + ByteUtil.toHexString(b));
		return b;
	}

	private int expectedLength = 0;
	private int lastLength = 0;
	private byte[] lastPacket = new byte[0];
	/**
	 * A distinct empty array that doTrade compares by identity, which tells "still arriving" apart
	 * from the empty array that means a bad head.
	 */
	private static final byte[] PENDING_PACKET = new byte[0];
	/**
	 * Non-blocking check of the receive buffer for a complete packet.
	 *
	 * @return the complete packet, PENDING_PACKET while one is still arriving, null when not
	 *         connected, or a one-byte array when more bytes arrived than the header announced.
	 */
	private byte[] readPacket2() {
		try {
			if (isDeviceConnected() == false) {
				AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}

			int len = readLength;

			if ((len > 0) && (len != lastLength)) {
				byte prbuf[] = new byte[len];
				System.arraycopy(readBuffer, 0, prbuf, 0, len);

			}
			lastLength = len;


			// If the data is incomplete, PENDING_PACKET is returned; if the head is not 'M', an
			// empty array.
			if (len > 3) {
				if (readBuffer[0] != 'M') { // head
					lastPacket = new byte[0];
					return lastPacket;
				}


				// Byte 2 is made unsigned, then byte 1 times 256 and 4 header bytes are added.
				// Bytes 0x00, 0x10 give 16 + 4 = 20, so 20 buffered bytes form a complete packet.
				expectedLength = readBuffer[2];


				if (expectedLength < 0) {
					expectedLength += 256;
				}
				expectedLength += (readBuffer[1] * 256);
				expectedLength += 4;


				if (expectedLength == len) {
					lastPacket = new byte[len];
					System.arraycopy(readBuffer, 0, lastPacket, 0, len);
				} else if (expectedLength < len) {
					return new byte[1];
				} else {
					return PENDING_PACKET;
				}

			} else if (len > 0) {
				return PENDING_PACKET;
			}


			// Reached with an empty buffer or with a complete packet in lastPacket; a set quit
			// flag replaces it with an empty array. With an empty buffer, the previous lastPacket
			// is returned, which doTrade resets to empty after each packet.
			if (isNeedQuit()) {
				AppLogger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");

				lastPacket = new byte[0];
				return lastPacket;
			}


		} catch (Exception e) {
			lastPacket = new byte[0];

			e.printStackTrace();
		}
		return lastPacket;
	}

	/**
	 * When true, write splits each message into CHUNK_SIZE pieces with 20 ms pauses between them.
	 */
	private boolean chunkWrites = true;
	private static final int CHUNK_SIZE = 128;

	@Override
	public void write(byte[] msgArr) {

		onReceiveEnd();
		setReceiver2(false);
		setWrite(false);
		boolean isR = false;
		AppLogger.warn("Write:" + ByteUtil.toHexString(msgArr));
		if(chunkWrites){
			int len = msgArr.length;
			if(len == 0 || len > 1024){
				return;
			}

			int chunkCount = len / CHUNK_SIZE;
			int mBytes = 0;
			while(true){
				if(chunkCount-- == 0){
					break;
				}

				byte chunk[]=new byte[CHUNK_SIZE];
				System.arraycopy(msgArr, mBytes, chunk, 0, CHUNK_SIZE);

				isR = writeChunk(ByteUtil.toHexString(chunk));
				if(!isR){
					setWrite(false);
					return;
				}

				len = len - CHUNK_SIZE;
				mBytes = mBytes + CHUNK_SIZE;
				try{
					Thread.sleep(20);
				}catch(InterruptedException e){e.printStackTrace();}
			}

			if(len != 0){
				byte chunk[]=new byte[len];
				System.arraycopy(msgArr, mBytes, chunk, 0, len);

				isR = writeChunk(ByteUtil.toHexString(chunk));
			}
		} else {
			isR = writeChunk(ByteUtil.toHexString(msgArr));
		}

		setWrite(isR);
	}

	/**
	 * Reports success for any non-empty string, even when there is no ConnectedThread to send it.
	 */
	private boolean writeChunk(String out) {

		written = false;
		String message = out;
		if (message.length() > 0) {

			if (connectedThread != null){
				connectedThread.write(message);
			}

			written = true;
		}
		return written;
	}


	@Override
	protected void destroy() {

		// close sets the quit flag first, so the read and open loops here stop before
		// disconnectAll tears the link down.
		close();
		disconnectAll();

	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		// Returns the live set itself, so changes made by the caller affect this channel.
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean flag){
		receiverOpen = flag;
	}

	private boolean receiverOpen = false;
	public boolean pendingDisconnect = false;

	protected void onStart(){
		
		

	}
	
	protected void onStop() {
		
		// Clears only the ConnectedThread's running flag; neither the thread nor the sockets are
		// closed.
		if (connectedThread != null) {
			connectedThread.running = false;
		}
	}
	
	/**
	 * Sets the shared state to CONNECTED on the connect-success action; the data action is only
	 * logged.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_CONNECT_SUCCESS".equals(action)) {
				ConnectionStateManager.setState(ConnectionState.CONNECTED);
				
			}
			else if ("ACTION_DATA_TO_GAME".equals(action)) {
				AppLogger.info("ACTION_DATA_TO_GAME");

			}
		}
	};

}
