/*
 * Provides a single Bluetooth channel to a POS terminal. open() can bond with the device at the
 * stored address, starts a ConnectThread and polls the shared BluetoothState until it reports
 * CONNECTED, then hands the socket to a SocketThread whose TransportListener appends incoming
 * bytes to a 10240-byte buffer. write() sends outgoing bytes as hex strings through that read
 * thread, in 128-byte chunks by default, and records success in writeFlag. read() then polls the
 * buffer until a complete 'M' frame is present, or in update mode a 'D','P' frame with an XOR
 * check byte; in receiver mode each arrival is parsed at once by doTrade and dispatched to
 * posService. onCommandEnd resets the buffer between commands, and close() and destroy() raise the
 * quit flag that the polling loops check.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetooth2mode.Bluetooth2ModeConfig;
import com.gardazo.xpos.bluetoothUtil.BluetoothState;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Instances come only from getInstance(), because the constructor is private; connected and
 * connectedDevice are static and so outlive resetInstance().
 */
public class BluetoothTransport extends BaseChannel{
	/**
	 * Returns the device picked by the most recent open() that reached the connect step, or null
	 * before that.
	 */
	protected static BluetoothDevice getDevice() {
		return connectedDevice;
	}
	/**
	 * Holds the socket of each successful connect so that disconnectAndClear and initAddress can
	 * close it; getConnectedSocketList exposes this same set.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
	private static BluetoothTransport instance = null;
	/**
	 * An empty string means no device is selected, and open() then returns false at once.
	 */
	private String address = "";
	/**
	 * 是否已打开
	 */
	private static boolean connected = false;
	/**
	 * Set by writeHex when a non-empty hex string was handed on; readResponse and
	 * readUpdateResponse only wait for data when this flag, or receiver mode, allows it.
	 */
	private boolean writeFlag=false;
	private Object obj = new Object();
	public final static String TAG = "VPosBluetooth";
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String OUTGOING_MSG = "OUTGOING_MSG";
	public static final String ALERT_MSG = "ALERT_MSG";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String DISCONNECTED_ADDRESS_KEY = "disconnected_device_address";

	/**
	 * Read once from Bluetooth2ModeConfig when the instance is built; setAndroid can change it
	 * later.
	 */
	private boolean isAndroid = Bluetooth2ModeConfig.isAndroidMode();

	public static final int MSG_CONNECT_STATE = 1000000001;
	public static final int MSG_INCOMING = 1000000002;
	public static final int MSG_OUTGOING = 1000000003;
	public static final int MSG_ALERT = 1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_DEVICE_ADDRESS = 1000000005;
	public static final int MSG_DISCONNECTED_ADDRESS = 1000000006;
	public static final int MODE_ANDROID = 1;
	public static final int MODE_OTHER = 2;

	/**
	 * A new one is created for each connect attempt and cancelled when that attempt fails.
	 */
	private ConnectThread connectThread = null;
	/** 建立通道成功；开启读取线程 */
	private SocketThread readThread;
	private static BluetoothDevice connectedDevice;
	/**
	 * Runs from onData on each arrival while receiver mode is on. Only a complete frame is parsed.
	 * Receiver mode is switched off during parsing and dispatch, so bytes arriving meanwhile just
	 * accumulate, and it is switched back on afterwards.
	 */
	private void doTrade(){
			byte[] b = readPartialData();
			if ( null == b) {
				AppLog.debug("没有连接");
				onCommandEnd();
				return;
			}
			// An empty result with 'M' at index 0 means a frame is still arriving, so the buffer
			// is kept for the next call; any other first byte gets the buffer cleared.
			if (b.length == 0) {
				AppLog.debug("b.length == 0");
				if (buffer[0] != 'M') {
					onCommandEnd();
				}
				return;
			}
			// A one-byte result is readPartialData's sign that more bytes arrived than the header
			// announced, so the buffer is discarded.
			if (b.length==1) {
				AppLog.debug("b.length ==1");
				onCommandEnd();
				return;
			}
				setReceiver2(false);
				AppLog.verbose("doTrade()setReceiver(false);");
				Response uc = parsePacket(b);
			if (uc == null || uc.isEmpty()) {
				onCommandEnd();
				setReceiver2(true);
				return;
			}
			byte commandID = uc.getCommandId();
			
				Response dataPack = uc;
				// Fields are read at fixed offsets: mode at 2, amount length at 3, amount text
				// from 4, then a posid length byte and the posid bytes shown as hex. Example:
				// amountLen 3 puts the amount at 4..6, posidLen at 7 and the posid from 8.
				int mod = HexUtil.bytesToInt(uc.getBytes(2, 1));
				int amountLen = HexUtil.bytesToInt(uc.getBytes(3, 1));
				String amount = new String(dataPack
						.getBytes(4,
								amountLen));
				int posidLen = HexUtil.bytesToInt(dataPack
						.getBytes(4 + amountLen, 1));
				String posid = HexUtil
						.byteArray2Hex(dataPack.getBytes(
								4 + amountLen + 1, posidLen));
				AppLog.debug("mod:" + mod +"");
				AppLog.debug("commandID:" + commandID +"");
				if (posService != null) {
					// These fields are parsed for every command, but only commands other than 0x33
					// and 0x28 pass them on, through onGetPosComm.
					if (commandID == 0x33) {
						posService.onTradeCancelled();
						posService.afterTradeCancelled();
					} else if (commandID == 0x28){
						posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
					}else {
						posService.onGetPosComm(mod, amount, posid);
					}
				}

				AppLog.debug("MESSAGE_READ:" + HexUtil.byteArray2Hex(b));
				onCommandEnd();
				setReceiver2(true);
	}
	
	/**
	 * The next getInstance() builds a fresh object with an empty buffer and a new listener.
	 */
	protected void resetInstance() {
		instance = null;
	}
	
	/**
	 * Decided by the shared BluetoothState alone, not by the connected flag.
	 */
	@Override
	protected boolean isReady() {
		return BluetoothState.getState() == BluetoothState.State.CONNECTED;
	}

	@Override
	protected String getDeviceAddress() {
		return address;
	}

	private boolean disconnecting = false;
	
	/**
	 * Does real work only when an address is set and a read thread exists. It stops the read
	 * thread, publishes DISCONNECTED, closes every recorded socket and clears the address, with
	 * pauses of 150 ms before and 200 ms after.
	 */
	private void disconnectAndClear() {
		disconnecting = true;
		if (address != null && !"".equals(address)) {
			if (readThread != null) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				readThread.running = false;
				readThread.close();
				BluetoothState.setState(BluetoothState.State.DISCONNECTED);
				readThread = null;

				for (BluetoothSocket s : connectedSockets) {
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
				address = "";
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		disconnecting = false;
	}
	
	@Override
	protected void initAddress(String address) {
		if (readThread != null) {
			readThread.running = false;
			readThread.close();

			for (BluetoothSocket s : connectedSockets) {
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
			this.address = "";

			BluetoothState.setState(BluetoothState.State.DISCONNECTED);
			if (this.address != null && !"".equals(this.address)) {
				if (this.address.equals(address)) {
					this.address = "";
				}
			}

		}
	}

	private boolean nullAddress = false;

	@Override
	protected void setDeviceAddress(String blueToothAddress) {
		AppLog.debug("[VPosBluetooth--]" + blueToothAddress);
		if (blueToothAddress != null
				&& !"".equals(blueToothAddress)) {
			AppLog.trace("[VPosBluetooth]------address is" + blueToothAddress);
			address = blueToothAddress;
		} else {
			nullAddress = true;
			AppLog.trace("[VPosBluetooth-]------address is null");
			close();
			connected = false;
			disconnectAndClear();
			address = "";
		}
	}

	/**
	 * The single listener made here is shared by every SocketThread that open() starts.
	 */
	private BluetoothTransport() {
		listener = new TransportListener();
	}

	private SocketThread.SocketListener listener = null;

	private class TransportListener implements
			SocketThread.SocketListener {

		@Override
		public void onData(byte[] buf, int len) {
			if (bufferLength + len <= BUFFER_SIZE) {
				System.arraycopy(buf, 0, buffer, bufferLength, len);
				bufferLength += len;
				if(!TextUtils.isEmpty(expectedResponse)){
					String s = HexUtil.bytesToHex(buffer, bufferLength);
					responseMatched = s.toUpperCase().equals(expectedResponse.toUpperCase());
				}
				byte[] temp = new byte[len];
				System.arraycopy(buf, 0, temp, 0, len);
				AppLog.debug("MESSAGE_READ>>" + len + ", " + HexUtil.byteArray2Hex(temp) + " isReceiver " + isReceiver());
				// In receiver mode the quit flag is cleared before parsing, so readPartialData
				// does not turn a complete frame into an empty result.
				if(isReceiver()){
					setNeedQuit(false);
					doTrade();
				}
			}
			
		}

		@Override
		public void onStateChanged(BluetoothState.State state) {
			AppLog.debug("isConnectedState>>" + state);
			if(BluetoothState.State.CONNECTED_FAIL==state){
				if(posService != null){
					posService.onRequestQposDisconnected();
				}
				if(fingerPrint != null){
					fingerPrint.onRequestQposDisconnected();
				}
			}
		}
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static BluetoothTransport getInstance() {
		if (instance == null) {
			instance = new BluetoothTransport();
		}
		return instance;
	}
	/* 配对设备 */
	private boolean pairDevice(BluetoothDevice device) {
		// Polls the bond state for at most 120 rounds; rounds spent bonding, or just after
		// starting a bond, sleep 500 ms. An exception that reaches the outer catch counts as
		// success.
		int during = 0;
		boolean bonding = false;
		boolean isPaired = false;
		try{

			// These two device models skip bonding and report success straight away.
			if (Build.MODEL.equals("HUAWEI D2-6070"))
			{
				return true;
			}

			if (Build.MODEL.equals("Lenovo A798t"))
			{
				return true;
			}
			AppLog.debug("VPosBluetoothbondtime===="+getBondTime());
			// On this model an existing bond is removed first, so the loop below builds it again.
			if (Build.MODEL.equals("BL-915441")&&Build.BRAND.equals("BL-915441")) {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED){
					BondHelper.removeBond(device);
					AppLog.info("+++++BluetoothDevice");
				}
			}
			// Example: NONE calls createBond and sleeps; BONDING twice sleeps twice; BONDED sets
			// isPaired and ends the loop after four rounds. If NONE comes back after createBond,
			// bonding is already true, so the loop stops and false is returned.
			while (during < 10 * 12 && !isPaired) {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					isPaired = true;
					bonding = false;
					AppLog.debug("VPosBluetoothdevice bonded.");
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					try {
						AppLog.debug("VPosBluetoothbonding ...");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					try {
						if (bonding) {
							AppLog.debug("VPosBluetoothbond failed");
							break;
						}

						AppLog.debug("VPosBluetoothstart bond device");
						BondHelper.createBond(device);
						bonding = true;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				during++;
			}

			if (!isPaired) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return true;
		}
	}
	/** 指示当前线程是否处理打开状态 */
	private boolean opening = false;
	/**
	 * 10240 bytes; onData refuses any chunk that would go past this.
	 */
	private static final int BUFFER_SIZE = 1024*10;

	/**
	 * Returns false at once when the adapter is off or no address is set, and true at once if the
	 * shared state already says CONNECTED. Otherwise it may bond, starts a ConnectThread and waits
	 * for it, returning the connected flag.
	 */
	@Override
	public boolean open() {
		opening = true;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			opening = false;
			return false;
		}
		if (address != null && !"".equals(address)) {
			if (BluetoothState.getState() == BluetoothState.State.CONNECTED) {
				opening = false;
				connected = true;
				return true;
			}

			// The quit flag is cleared so that an earlier close() does not end the wait loop below
			// straight away.
			connectedSockets.clear();
			setNeedQuit(false);
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				connectedDevice = device;
				// On a retry (connect count above 1 and a non-zero what-count) an existing bond
				// may be removed, followed by a 2 s pause before pairing again.
				if (isAutoBond()){
					AppLog.debug("isAutoBondBeforeConnect");
					if(getConnectCount()>1&&getWhatConnectCount()!=0){
						AppLog.debug("conect bluetooth: " + getConnectCount() + " ,: " + getWhatConnectCount());
						if(device.getBondState() == BluetoothDevice.BOND_BONDED){
							if(isRemoveBond()){
								BondHelper.removeBond(device);
							}
							AppLog.debug("removebond+++++BluetoothDevice");
						}
						try {
							Thread.sleep(2000);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					boolean isPaired = pairDevice(device);
					AppLog.info("pair status:"+isPaired);
					// Both branches return false when pairing failed, whatever the connect count.
					if (!isPaired&&getConnectCount()!=1) {
						AppLog.info("pair fail");
						return false;
					}else{
						if (!isPaired) {
							AppLog.info("pair fail");
							return false;
						}
					}
				}
				AppLog.info("开始链接 +++++++++++++++++++++++");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Publishing CONNECTING before the thread starts overwrites any old CONNECTED or
				// CONNECTED_FAIL, so the loop reacts only to this attempt's result.
				BluetoothState.setState(BluetoothState.State.CONNECTING);
				connectThread = new ConnectThread(device);
				connectThread.start();

				int i = 0;
				// wait until the connect thread reports a result, the caller quits or the bond time runs out
				while (true) {
					if (BluetoothState.getState() != BluetoothState.State.NOCONNECT){
						if (BluetoothState.getState() == BluetoothState.State.CONNECTED) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							AppLog.info("开启线程查询pos状态");
							// The read thread takes ConnectThread's static socket and the shared
							// listener, and the socket is recorded so disconnectAndClear can close
							// it later.
							readThread = new SocketThread(ConnectThread.socket, listener);
							readThread.running = true;
							readThread.start();
							connected = true;
							connectedSockets.add(ConnectThread.socket);
							break;
						} else if (BluetoothState.getState()== BluetoothState.State.CONNECTED_FAIL) {
							AppLog.debug("open false+++");
							connected = false;break;
						}
					}
					if(isNeedQuit()){
						connected = false;
						break;
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Each round sleeps at least 1 ms. With a bond time of 3 the limit is 30000
					// rounds, so the wait lasts at least 30 s before giving up.
					if ((i++) >= 1000 * (getBondTime()*10)) {
						connected = false;
						AppLog.info("时间超出连接");
						break;
					}
				}
			// disconnectAndClear only clears when a read thread exists, so a first failed attempt
			// keeps the address and open() can simply be called again.
			if(!connected){
				if(device != null){
					device = null;
				}
						disconnectAndClear();
						connectThread.cancel();
						connectThread = null;
			}
			if (!connected) {
				opening = false;
			}
			return connected;
		}
		opening = false;
		return false;
	}

	/**
	 * Same test as isReady(); the polling read loops use it to stop once the link drops.
	 */
	protected boolean isConnectedNow() {
		if (BluetoothState.getState() == BluetoothState.State.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isAndroid() {
		return isAndroid;
	}

	protected void setAndroid(boolean isAndroid) {
		this.isAndroid = isAndroid;
	}

	/**
	 * 断开连接
	 */
	@Override
	public void close() {
		// Only raises the quit flag and clears connected; the read thread and sockets stay open
		// until disconnectAndClear, which destroy() and setDeviceAddress(null) call.
		AppLog.trace("[" + TAG + "] close()");
		setNeedQuit(true);
		if(connected){
			synchronized (obj) {
				connected = false;
			}
		}
	}

	/**
	 * Filled by onData from index 0 up to bufferLength; bufferLength goes back to zero only in
	 * onCommandEnd.
	 */
	private volatile byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength = 0;

	/**
	 * Zeroing the first four bytes stops a stale 'M' or length header from matching the next read.
	 * Later bytes are always written by onData before bufferLength covers them.
	 */
	@Override
	protected void onCommandEnd() {
		bufferLength = 0;
		for (int i = 0; i < 4; i ++) {
			buffer[i] = 0x00;
		}
	}

	/**
	 * Update mode reads 'D','P' frames, other modes read 'M' frames; any exception gives an empty
	 * array.
	 */
	@Override
	public byte[] read() {
		try {
			if(isUpdate()){
				AppLog.debug("Read:readUpdateResponse");
				return readUpdateResponse();
			}
			AppLog.debug("Read:read");
			return readResponse();
		} catch (Exception e) {
			return new byte[0];
		} 
		
	}
	/**
	 * Waits only after a successful write. Until a length is known, the loop needs 12 bytes; after
	 * that it needs len+12 bytes. Example: if bytes 4 and 5 decode to 20, the loop waits for 32
	 * bytes and copies those 32.
	 */
	private byte[] readUpdateResponse(){
		byte[] b = new byte[0];
		try {
			if(!writeFlag){
				AppLog.debug("Read:!isWrite");
				return b;
			}
				byte[] lens=new byte[2];
				int len=0;
				do {
					if (!isConnectedNow()) {
						AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
						return b;
					}
					if (isNeedQuit()) {
						return new byte[0];
					}
					if(bufferLength >=6){
						AppLog.info("read bug=="+buffer[0]);
						if(buffer[0]!='D'){
							AppLog.debug("head[0] != 'D'" + buffer[0]);
							return new byte[0];
						}
						if(buffer[1]!='P'){
							AppLog.debug("head[1] != 'P'" + buffer[1]);
							return new byte[0];
						}
						// payload length is stored in bytes 4 and 5
						int position=4;
						for(int i=0;i<lens.length;i++){
							if(isNeedQuit()){
								AppLog.debug("超时超时超时超时超时6");
								return new byte[0];
							}
							lens[i]=buffer[position++];
						}
						len=HexUtil.bytesToInt(lens);
					}
				} while (bufferLength < 13 && len != 0 || bufferLength < len + 12);
					// Exactly len+12 bytes are returned, and any bytes buffered after them are
					// ignored.
					byte[] outData = new byte[len+12];
					System.arraycopy(buffer, 0, outData, 0, len+12);
					AppLog.debug("Read: "+ HexUtil.byteArray2Hex(outData));
					// byte 11 holds the XOR of all other bytes of the frame
					byte crc = 0;
					for (int i =0; i < outData.length; i++) {
						if (i == 11) {
							continue;
						}
						crc ^= outData[i];
					}
					AppLog.debug("crc: " + crc +", check: " + outData[11]);
					if (crc != outData[11]) {
						AppLog.debug("-------crc error------------- "+crc);
						return new byte[0];
					}
						return outData;
		} catch (Exception e) {
			AppLog.verbose("Read:" + e.toString());
			b = new byte[0];
			e.printStackTrace();
			return b;
		}
	}

	/**
	 * Spins on the buffer until it holds a complete 'M' frame, the link drops or the quit flag is
	 * raised. A wrong first byte, or more bytes than announced, ends the loop with an empty array.
	 */
	private byte[] readResponse() {
		byte[] b = new byte[0];
		try {
			if (!(isReceiver() || writeFlag)) {
				return b;
			}
				int need_read_len = 0;
				int old_len = 0;
				for(;;){
					if (!isConnectedNow()) {
						AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
						return new byte[0];
					}
					int len = bufferLength;
					if (len > 0 && len != old_len) {
						byte[] prbuf = new byte[len];
						System.arraycopy(buffer, 0, prbuf, 0, len);
					}
					old_len = len;
					// frame: 'M', two length bytes, payload, one trailing byte
					if (len > 3) {
						if (buffer[0] != 'M') {
							break;
						}
						// Expected size is buffer[1]*256 plus unsigned buffer[2] plus 4. Example:
						// 'M', 0x00, 0x10 gives 16+4 = 20 bytes, so a frame is returned once
						// exactly 20 bytes are held.
						need_read_len = buffer[2];
						if (need_read_len < 0)
							need_read_len += 256;
						need_read_len += buffer[1] * 256;
						need_read_len += 4;
						if (need_read_len == len) {
							b = new byte[len];
							System.arraycopy(buffer, 0, b, 0, len);
							break;
						} else if (need_read_len < len) {
							break;
						}
					}
					if (isNeedQuit()) {
						AppLog.trace("[VPosBluetooth_2mode--]read >> isNeedQuit");
						return new byte[0];
					}
				}
		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}
			AppLog.trace("Read:" +HexUtil.byteArray2Hex(b));
			return b;
	}

	/**
	 * lastFrame is rebuilt on each readPartialData call; lastLength keeps the buffer length seen
	 * on the previous call.
	 */
	byte[] lastFrame = new byte[0];
	int expectedLength = 0;
	int lastLength = 0;
	/**
	 * A single non-blocking check of the buffer. It returns null when not connected, an empty
	 * array while a frame is incomplete or quit is raised, a one-byte marker when there are too
	 * many bytes, or the full frame.
	 */
	private byte[] readPartialData() {
		lastFrame = new byte[0];
		try {
			if (!isConnectedNow()) {
				AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int len = bufferLength;
			if (len > 0 && len != lastLength) {
				byte[] prbuf = new byte[len];
				System.arraycopy(buffer, 0, prbuf, 0, len);
			}
			lastLength = len;
			if (len > 3) {
				AppLog.info("部分数据判断");
				if (buffer[0] != 'M') {
					return lastFrame;
				}
				expectedLength = buffer[2];
				AppLog.info("应该读取的数据长度"+expectedLength);
				if (expectedLength < 0){
					expectedLength += 256;
				}
				expectedLength += buffer[1] * 256;
				expectedLength += 4;
				if (expectedLength == len) {
					lastFrame = new byte[len];
					System.arraycopy(buffer, 0, lastFrame, 0, len);
				} else if (expectedLength < len) {
					lastFrame = new byte[1];
				}
			}
			// A raised quit flag wins even over a complete frame.
			if (isNeedQuit()) {
				AppLog.trace("[VPosBluetooth_2mode--]read >> isNeedQuit");
				lastFrame = new byte[0];
			}
		} catch (Exception e) {
			AppLog.info("异常返回数据位0");
			lastFrame = new byte[0];
			e.printStackTrace();
		}
		return lastFrame;
	}
	private boolean chunked = true;
	/**
	 * Messages are cut into pieces of this size, sent 20 ms apart.
	 */
	private static final int CHUNK_SIZE = 128;
	public void setChunked(boolean flag){
		chunked = flag;
	}

	/**
	 * The buffer and receiver mode are reset before sending, so the response lands at index 0. In
	 * chunked mode a message of 0 bytes or over 1024 bytes is not sent and writeFlag stays false.
	 * Example: 300 bytes go as two 128-byte chunks, then a 44-byte tail.
	 */
	@Override
	public void write(byte[] msgArr) {
		onCommandEnd();
        setReceiver2(false);
        setWriteFlag(false);
        boolean isR = false;

		if(!TextUtils.isEmpty(HexUtil.byteArray2Hex(msgArr))){
			AppLog.verbose("Write:" + HexUtil.byteArray2Hex(msgArr));
		}
        if(!chunked){
        	isR = writeHex(HexUtil.byteArray2Hex(msgArr));
        }else{
        	int len = msgArr.length;
        	if(len == 0 || len > 1024){
        		return;
        	}
        	int m = len / CHUNK_SIZE; int mBytes =0;
        	while(m-- != 0){
        		byte[] ad = new byte[CHUNK_SIZE];
        		System.arraycopy(msgArr, mBytes, ad, 0, CHUNK_SIZE);
        		isR = writeHex(HexUtil.byteArray2Hex(ad));
        		if(!isR){
        			setWriteFlag(false);
            		return;
        		}
        		len -= CHUNK_SIZE;
        		mBytes += CHUNK_SIZE;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(len != 0){
				byte[] ad = new byte[len];
				System.arraycopy(msgArr, mBytes, ad, 0, len);
				isR = writeHex(HexUtil.byteArray2Hex(ad));
			}
        }
        // In chunked mode this reflects the last piece sent, since a failed piece returns earlier.
        setWriteFlag(isR);
	}
	
	/**
	 * Returns true for any non-empty hex string; the text goes out only when a read thread exists.
	 */
	private boolean writeHex(String out){
		writeFlag=false;
			String message = out;
	        // Check that there's actually something to send
	        if (message.length() > 0) {
	            if(readThread != null){
	            	readThread.write(message);
	            }
	            writeFlag =true;
			}
			return writeFlag;
	}

	/**
	 * close() comes first, so the quit flag is up before disconnectAndClear closes the sockets.
	 */
	@Override
	protected void destroy() {
		close();
		disconnectAndClear();
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean flag) {
		openReceiverFlag = flag;		
	}
	private boolean openReceiverFlag = false;
	public boolean flag = false;
	
	protected void onStart(){
	}

	/**
	 * Only clears the running flag of the read thread; the socket stays open.
	 */
	protected void onStop(){
		if(readThread != null){
			readThread.running = false;
		}
	}
	
	/**
	 * Maps the "ACTION_CONNECT_SUCCESS" broadcast to the CONNECTED state; "ACTION_DATA_TO_GAME" is
	 * only logged.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("ACTION_CONNECT_SUCCESS".equals(action)){
				BluetoothState.setState(BluetoothState.State.CONNECTED);
			}else if("ACTION_DATA_TO_GAME".equals(action)){
				AppLog.trace("ACTION_DATA_TO_GAME");
			} 
		}
		
	};
	private boolean responseMatched = false;
	private String expectedResponse;

	/**
	 * Stores the hex string that onData compares against, but returns the result of the most
	 * recent comparison. The answer for a new expectation therefore shows only on a later call,
	 * after more data has arrived.
	 */
	@Override
	public boolean checkAddress(String cheresponse) {
		expectedResponse = cheresponse;
		return responseMatched;
	}
}
