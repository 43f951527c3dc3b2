/*
 * Keeps one Bluetooth link to a remote device as a lazily created singleton. connect only records
 * the target address; isConnected does the bonding, opens the socket and starts a DataThread.
 * DataHandler.onData appends incoming bytes to receiveBuffer. When the receiver flag is set,
 * doTrade takes a complete 'M' frame through readFrame and passes its fields to posListener;
 * otherwise read3 polls the same buffer for a reply. write clears that buffer and sends
 * hex-encoded chunks, close sets the quit flag that ends every polling loop, and disconnectAll
 * tears down the thread and sockets.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetooth2mode.ModeHelper;
import com.gardazo.xpos.bluetoothUtil.BluetoothTools;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.DataThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class VPosBluetooth2 extends Vpos {

	/**
	 * Sockets opened by isConnected; disconnectAll and setAddress close every one and then empty
	 * the set.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<>();

	/**
	 * Created on the first getInstance call and reused until clearInstance drops it.
	 */
	private static VPosBluetooth2 instance = null;

	/**
	 * An empty string means no device is selected, and connect, isConnected and disconnectAll all
	 * test for that.
	 */
	private String connectedAddress = "";
	/**
	 * Static, so every object shares it; it holds the outcome of the last connection attempt and
	 * close clears it.
	 */
	private static boolean isOpen = false;
	private boolean isWriting = false;
	private Object lock = new Object();

	public static final String TAG = "VPosBluetooth";
	public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
	public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
	public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
	public static final String ALERT_MSG_ACTION = "ALERT_MSG";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";

	private boolean isAndroidMode = ModeHelper.isAndroid();
	public static final int MSG_CODE_1 = 1000000001;
	public static final int MSG_CODE_2 = 1000000002;
	public static final int MSG_CODE_3 = 1000000003;
	public static final int MSG_CODE_4 = 1000000004;
	public static final String TOAST_KEY = "toast";

	public static final int MSG_CODE_5 = 1000000005;
	public static final int MSG_CODE_6 = 1000000006;
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;

	private ConnectThread connectThread = null;

	/**
	 * Created by isConnected once the socket connects; writes go through it, and its listener
	 * feeds receiveBuffer.
	 */
	private DataThread dataThread;

	private void doTrade() {
		byte[] b = readFrame();

		// needLength is the full frame size that readFrame computed; while fewer bytes have
		// arrived, lastFrame may be stale and must not be handled.
		if (b != null && lastLength < needLength) {
			// frame not complete yet, wait for more data
			return;
		}
		if (b == null) {
			Tip.d("没有连接");
			resetState();
			return;
		} else if (b.length == 0) {
			Tip.d("b.length == 0");
			// An empty result with an 'M' header only means the frame is still partial, so the
			// bytes are kept; any other header is dropped.
			if (receiveBuffer[0] != 'M') {
				resetState();
			}
			return;
		} else if (b.length == 1) {
			Tip.d("b.length ==1");
			resetState();
			return;
		}
		// set this property false to disable the method
		// of receiving data
		setReceiver2(false);
		Tip.i("doTrade()setReceiver(false);");
		needLength = 0;
		lastLength = 0;
		// The frame is taken out of the buffer, so the next one starts at index 0.
		resetState();
		// Clearing lastFrame stops a later readFrame call, which sees an empty buffer, from
		// handing back this frame again.
		lastFrame = new byte[0];
		Response response = parseResponse(b);
		int mod = -1;
		int mess_len = 0;
		// Offsets are into the parsed response: byte 2 is the mode, byte 3 the message length n, n
		// message bytes start at 4, then an id length m at 4+n and m id bytes from 5+n. With n=3,
		// the id length sits at 7 and the id starts at 8.
		if (response != null && !response.isEmpty()) {
			byte[] bytes = response.getBytes(2, 1);
			mod = Util.byteArrayToInt(bytes);
			bytes = response.getBytes(3, 1);
			mess_len = Util.byteArrayToInt(bytes);
			bytes = response.getBytes(4, mess_len);
			String messageStr = new String(bytes);
			bytes = response.getBytes(4 + mess_len, 1);
			int posid_len = Util.byteArrayToInt(bytes);
			bytes = response.getBytes(4 + mess_len + 1, posid_len);
			String posid = Util.byteArray2Hex(bytes);

			Tip.d("mod:" + mod + "");

			if (posListener != null) {
				posListener.onGetPosComm(mod, messageStr, posid);
			}
			Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));
			setReceiver2(true);
		} else {
			// Even an unparseable frame turns the receiver back on, so later frames are still
			// dispatched.
			setReceiver2(true);
			return;
		}
	}

	protected void clearInstance() {
		instance = null;
	}

	@Override
	protected boolean isOpen() {
		return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
	}

	@Override
	protected String getName() {
		return connectedAddress;
	}

	/**
	 * 断开已建立的连接
	 */
	private boolean isDisconnecting = false;

	/**
	 * Acts only when an address is set and a data thread exists. It pauses 150 ms, stops the
	 * thread, marks the link DISCONNECTED, closes every socket, clears the address, then pauses
	 * 200 ms.
	 */
	private void disconnectAll() {
		isDisconnecting = true;
		if (connectedAddress != null && !"".equals(connectedAddress)) {
			if (connectedAddress != null && !"".equals(connectedAddress)) {

				if (dataThread != null) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dataThread.isRunning = false;
					dataThread.close();
					BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
					dataThread = null;
					for (BluetoothSocket s : connectedSockets) {
						if (s != null) {
							try {
								s.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// This only clears the loop variable; the set itself is emptied after
							// the loop.
							s = null;
						}
					}
					connectedSockets.clear();
					connectedAddress = "";
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
		isDisconnecting = false;
	}

	@Override
	protected void setAddress(String address) {
		if (dataThread != null) {
			dataThread.isRunning = false;
			dataThread.close();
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
			connectedAddress = "";
			BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
			if (connectedAddress != null && !"".equals(connectedAddress) && connectedAddress.equals(address)) {
				connectedAddress = "";
			}
		}
	}

	private boolean addressCleared = false;

	@Override
	protected void connect(String blueToothAddress) {
		Tip.d("[VPosBluetooth_2mode--]" + blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressCleared = true;
			Tip.w("[VPosBluetooth_2mode--]------address is null");
			close();
			isOpen = false;
			disconnectAll();
			connectedAddress = "";

		} else {
			Tip.w("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
			connectedAddress = blueToothAddress;
		}
	}

	/**
	 * Field initializers, including dataListener = null below, run before this body, so this
	 * assignment is the value that stays.
	 */
	private VPosBluetooth2() {
		dataListener = new DataHandler();
	}

	private DataThread.DataListener dataListener = null;

	private class DataHandler implements DataThread.DataListener {

		@Override
		public void onData(final byte[] buf, int len) {
			// A chunk that would overflow the 10240-byte buffer is dropped whole: with 10200 bytes
			// held, a 100-byte chunk is discarded.
			if (receiveLength + len <= BUFFER_SIZE) {
				System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
				receiveLength += len;
				byte[] temp = new byte[len];
				System.arraycopy(buf, 0, temp, 0, len);
				// While the receiver flag is off, the bytes just collect in the buffer for read3
				// to poll.
				if (isReceiver()) {
					setNeedQuit(false);
					doTrade();
				}
			}
		}

		@Override
		public void onStateChanged(BluetoothTools.BluetoothConnectState state) {
			// Only a failed connection reaches the listener; other states are ignored here.
			if (state == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL) {
				if (posListener != null) {
					posListener.onRequestQposDisconnected();
				}
			}
		}
	}

	public static VPosBluetooth2 getInstance() {
		if (instance == null) {
			instance = new VPosBluetooth2();
		}
		return instance;
	}

	/**
	 * Polls the bond state at most 120 times and sleeps 500 ms while bonding or after requesting a
	 * bond, so the sleeps add up to about a minute at most. Returns true once bonded. Returns
	 * false if the state falls back to none after a request, or when the passes run out. Any
	 * exception returns true.
	 */
	private boolean bondDevice(BluetoothDevice device) {
		boolean bonding = false;
		boolean isPaired = false;
		try {
			// The two device models listed here skip bonding and count as paired.
			if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
				// these models skip bonding
				return true;
			}
			int during = 0;
			Tip.d("VPosBluetoothbondtime====" + getBondTime());
			while (during < 120 && !isPaired) {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					Tip.d("VPosBluetoothdevice bonded.");
					isPaired = true;
					bonding = false;
					break;
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					try {
						Tip.d("VPosBluetoothbonding ...");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					try {
						if (bonding) {
							Tip.d("VPosBluetoothbond failed");
							break;
						} else {
							Tip.d("VPosBluetoothstart bond device");
							BondHelper.createBond(device);
							bonding = true;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				during += 1;
			}
			if (isPaired) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			return true;
		}
	}

	private boolean isConnecting = false;
	private static final int BUFFER_SIZE = 1024 * 10;

	@Override
	public boolean isConnected() {
		isConnecting = true;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			isConnecting = false;
			return false;
		}
		if (connectedAddress != null && !"".equals(connectedAddress)) {
			if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
				isConnecting = false;
				isOpen = true;
				return true;
			}
			connectedSockets.clear();
			setNeedQuit(false);
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectedAddress);
			if (isAutoBond()) {
				// The bonding result is not checked; the connection is attempted either way.
				bondDevice(device);
			}
			// Setting CONNECTING before the thread starts keeps an old CONNECTED_FAIL from ending
			// the wait below at once.
			BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTING);
			connectThread = new ConnectThread(device);
			connectThread.start();

			int waittime = 0;
			while (true) {
				// Only CONNECTED and CONNECTED_FAIL end the wait; any other state keeps the loop
				// polling.
				if (BluetoothTools.getConnectState() != BluetoothTools.BluetoothConnectState.NOCONNECT) {
					Tip.w("!!!!!!!!BluetoothConnectState.NOCONNECT");
					if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The socket is read from the static ConnectThread.socket field, and the
						// thread reports to this object's listener.
						dataThread = new DataThread(ConnectThread.socket, dataListener);
						dataThread.isRunning = true;
						dataThread.start();
						isOpen = true;
						connectedSockets.add(ConnectThread.socket);
						break;
					} else if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL) {
						Tip.d("open false");
						isOpen = false;
						break;
					}
				}
				if (isNeedQuit()) {
					// isNeedQuit set by close() method.
					isOpen = false;
					break;
				}

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each pass sleeps at least 1 ms, so 20000 passes wait at least about 20 seconds.
				if (waittime++ >= 20000) {
					isOpen = false;
					break;
				}
			}

			// Failure, quit and timeout all run the same teardown.
			if (!isOpen) {
				if (device != null)
					device = null;
				disconnectAll();
				connectThread = null;
			}

			if (!isOpen)
				isConnecting = false;
			return isOpen;
		}
		isConnecting = false;
		return false;
	}

	protected boolean isSocketConnected() {
		return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
	}

	protected boolean isAndroid() {
		return isAndroidMode;
	}

	protected void setAndroid(boolean isAndroid) {
		isAndroidMode = isAndroid;
	}

	@Override
	public void close() {
		Tip.w("[VPosBluetooth_2mode] close()");
		setNeedQuit(true);
		if (isOpen) {
			synchronized (lock) {
				isOpen = false;
			}
		}
	}

	/**
	 * onData on the data thread appends to this buffer while read3 and doTrade read it.
	 * receiveLength counts the valid bytes and is volatile so polling loops see new values.
	 */
	private byte[] receiveBuffer = new byte[1024 * 10];
	private volatile int receiveLength = 0;

	@Override
	protected void resetState() {
		receiveLength = 0;
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0x00;
		}
	}

	@Override
	public byte[] read3() {
		try {
			if (isUpdate()) {// device update model.
				Tip.d("Read:readUpdateResponse");
				return readUpdateResponse();
			}
			return readNormalResponse();
		} catch (Exception e) {
			return new byte[0];
		}
	}
	/**
	 * Waits for an update reply: 'D','P' at bytes 0 and 1, a payload length read from bytes 4 and
	 * 5, a total of length plus 12 bytes, and a check byte at index 11. It returns empty if no
	 * write succeeded, and on disconnect, quit, a wrong header or a failed check.
	 */
	private byte[] readUpdateResponse(){
		byte[] result = new byte[0];
		int len = 0;
		try {
			if (!isWriting) {
				Tip.d("Read:!isWrite");
				return result;
			}
			byte[] lens = new byte[2];
			while (true) {
				if (!isSocketConnected()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					return result;
				}
				if (isNeedQuit()) {
					return new byte[0];
				}
				// Nothing has arrived yet; the loop keeps spinning, and the link and quit checks
				// above still run.
				if (receiveBuffer[0] == 0) {
					continue;
				}
				if (receiveLength >= 6) {
					if (receiveBuffer[0] != 'D') {
						Tip.d("head[0] != 'D'" + receiveBuffer[0]);
						return new byte[0];
					}
					if (receiveBuffer[1] != 'P') {
						Tip.d("head[1] != 'P'" + receiveBuffer[1]);
						return new byte[0];
					}
					int position = 4;
					for (int i = 0; i < lens.length; i++) {
						if (isNeedQuit()) {
							Tip.d("超时超时超时超时超时6");
							return new byte[0];
						}
						lens[i] = receiveBuffer[position++];
					}
					len = Util.byteArrayToInt(lens);
				}
				if (receiveLength < 13 && len != 0) {
					//waite
				}else if (receiveLength >= len + 12) {
					break;
				}
			}
			byte[] outData = new byte[len + 12];
			System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
			Tip.d("Read: " + Util.byteArray2Hex(outData));
			byte crc = 0;
			// The check byte equals the XOR of all other bytes, so index 11 is left out of the
			// sum.
			for (int i = 0; i < outData.length; i++) {
				if (i != 11)
					crc ^= (byte) outData[i];
			}
			Tip.d("crc: " + crc + ", check: " + outData[11]);
			if (crc != (byte) outData[11]) {
				Tip.d("-------crc error------------- " + crc);
				return new byte[0];
			}
			result = outData;
			return result;
		} catch (Exception e) {
			Tip.e("Read2:" + e.toString());
			result = new byte[0];
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Busy-waits until the buffer holds exactly one 'M' frame and returns a copy of it. A wrong
	 * header or more bytes than announced ends the wait with an empty array, and so do disconnect
	 * and quit.
	 */
	private byte[] readNormalResponse(){
		byte[] result = new byte[0];
		int len = 0, need_read_len = 0;
		int p = 0;
		byte[] prbuf;
		try {
			if (!isReceiver() && !isWriting) {
				return result;
			}
			while (true) {
				if (!isSocketConnected()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					result = new byte[0];
					return result;
				}
				p = receiveLength;
				if (p > 0 && p != len) {
					prbuf = new byte[p];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, p);
				}
				len = p;
				if (len > 3) {
					if (receiveBuffer[0] != 'M') {
						break;
					}
					// The frame length is bytes 1 and 2 read big-endian, plus 4; byte 2 is made
					// unsigned first. Bytes 0x01 0x80 give 256 + 128 + 4 = 388.
					need_read_len = receiveBuffer[2];
					if (need_read_len < 0)
						need_read_len += 256;
					need_read_len += (receiveBuffer[1] * 256);
					need_read_len += 4;
					if (need_read_len == len) {
						result = new byte[len];
						System.arraycopy(receiveBuffer, 0, result, 0, len);
						break;
					} else if (need_read_len < len) {
						break;
					}
				}
				if (isNeedQuit()) {
					Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
					result = new byte[0];
					return result;
				}
			}
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
		}
		Tip.w("Read1:" + (Util.byteArray2Hex(result)));
		return result;
	}

	/**
	 * Shared by readFrame and doTrade: the announced size of the incoming frame, the byte count at
	 * the last check, and the last complete frame (or empty).
	 */
	private int needLength = 0;
	private int lastLength = 0;
	private byte[] lastFrame = new byte[0];

	/**
	 * Non-blocking form of the normal read. It returns null when there is no link, a copy of the
	 * frame when exactly the announced length is buffered, and a one-byte array when more is
	 * buffered. Otherwise it returns lastFrame.
	 */
	private byte[] readFrame() {
		int len = 0;
		int p = 0;
		byte[] prbuf;
		try {
			if (!isSocketConnected()) {
				Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			p = receiveLength;
			if (p > 0 && p != lastLength) {
				prbuf = new byte[p];
				System.arraycopy(receiveBuffer, 0, prbuf, 0, p);
			}
			len = p;
			lastLength = len;
			if (len > 3) {
				if (receiveBuffer[0] != 'M') {
					return lastFrame;
				}
				needLength = receiveBuffer[2];
				if (needLength < 0)
					needLength += 256;
				needLength += (receiveBuffer[1] * 256);
				needLength += 4;
				if (needLength == len) {
					lastFrame = new byte[len];
					System.arraycopy(receiveBuffer, 0, lastFrame, 0, len);
				} else if (needLength < len) {
					return new byte[1];
				}
			}
			if (isNeedQuit()) {
				Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
				lastFrame = new byte[0];
			}
		} catch (Exception e) {
			lastFrame = new byte[0];
			e.printStackTrace();
		}
		return lastFrame;
	}

	private boolean chunkedWrite = true;
	private static final int CHUNK_SIZE = 128;

	@Override
	public void write(byte[] msgArr) {
		boolean d = false;
		resetState();
		setReceiver2(false);
		setWriting(false);
		Tip.d("Write:" + Util.byteArray2Hex(msgArr));
		if (!chunkedWrite) {
			d = writeHexString(Util.byteArray2Hex(msgArr));
		} else {
			int len = msgArr.length;
			int start;
			byte[] data;
			if (len == 0 || len > 1024) {
				return;
			} else {
				start = 0;
				for (int i = len / CHUNK_SIZE; i-- != 0;) {
					data = new byte[CHUNK_SIZE];
					System.arraycopy(msgArr, start, data, 0, CHUNK_SIZE);
					d = writeHexString(Util.byteArray2Hex(data));
					if (!d) {
						setWriting(false);
						return;
					}
					len -= CHUNK_SIZE;
					start += CHUNK_SIZE;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (len != 0) {
					data = new byte[len];
					System.arraycopy(msgArr, start, data, 0, len);
					d = writeHexString(Util.byteArray2Hex(data));
				}

			}
		}
		setWriting(d);
	}

	/**
	 * Returns true for any non-empty string whether or not a data thread exists. The isWriting
	 * field it sets is what lets both read paths wait for a reply.
	 */
	private boolean writeHexString(String out) {
		isWriting = false;
		String message = out;
		if (message.length() > 0) {
			if (dataThread != null) {
				dataThread.write(message);
			}
			isWriting = true;
		}
		return isWriting;
	}

	@Override
	protected void destroy() {
		// close runs first so any blocked polling loop quits, then the thread and sockets are torn
		// down.
		close();
		disconnectAll();
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean flag) {
		openReceiver = flag;
	}

	private boolean openReceiver = false;
	public boolean enableReceiver = false;

	protected void onStart() {
	}

	/**
	 * Only clears the thread's running flag; the socket and the dataThread reference stay.
	 */
	protected void onStop() {
		if (dataThread != null)
			dataThread.isRunning = false;

	}

	/**
	 * Turns a connect-success broadcast into the shared CONNECTED state; the other action is only
	 * logged.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ACTION_CONNECT_SUCCESS".equals(action)) {
				BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTED);
			} else if ("ACTION_DATA_TO_GAME".equals(action)) {
				Tip.w("ACTION_DATA_TO_GAME");
			}
		}
	};

}
