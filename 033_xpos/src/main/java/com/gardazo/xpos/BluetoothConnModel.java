/*
 * Keeps one Bluetooth link to a remote device and frames the bytes exchanged over it. connect only
 * records the target address; open creates the BluetoothConnService when needed, bonds if
 * required, asks the service to connect and polls the connection state that the service holds
 * statically. Incoming bytes reach DataReceiver and are appended to a fixed 10240-byte buffer.
 * read() scans that buffer for an 'M' frame or a 'DP' update frame, and doTrade parses frames the
 * device sends while receive mode is on. write sends the message as hex text in 128-byte pieces,
 * and each piece clears the buffer, so a read after a write sees only the reply. A broadcast
 * receiver, registered only when openReceiver is set, follows adapter power and link events, and
 * the base class's quit flag ends the polling loops in open and the readers.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gardazo.xpos.bluetooth2mode.BluetoothConnService;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnService.DataListener;
import com.gardazo.xpos.bluetooth2mode.BluetoothHelper;
import com.gardazo.xpos.bluetooth2mode.BluetoothPairing;
import com.gardazo.xpos.bluetooth2mode.BluetoothConstants.ConnState;

import java.util.Set;

public class BluetoothConnModel extends BaseConnModel {

	/**
	 * Holds the instance handed out by getInstance; resetInstance sets it back to null, so the
	 * next call builds a new model with an empty buffer and a new data listener.
	 */
	private static BluetoothConnModel instance = null;
	/**
	 * Target device address; an empty string means no device is selected, and open then returns
	 * false.
	 */
	private String blueToothAddress = "";
	/**
	 * Lock object used only by close around clearing connected.
	 */
	private Object obj = new Object();

	protected void resetInstance() {
		instance = null;
	}

	@Override
	protected boolean isConnected() {
		if (mConnService == null)
			return false;
		return BluetoothConnService.getConnectedState() == ConnState.CONNECTED;
	}

	@Override
	protected String getConnectedAddress() {
		return blueToothAddress;
	}

	/**
	 * Set while disconnectBt runs, so a nested or concurrent call returns at once; it is cleared
	 * at the end even when nothing was torn down.
	 */
	private boolean isDisconnectFlag = false;

	/**
	 * Full teardown: waits 150 ms, stops the service, disconnects the stored address, drops the
	 * service so the next open creates a new one, waits 200 ms and forgets the address. With no
	 * address or no service it does nothing beyond the guard.
	 */
	private void disconnectBt() {
		LogUtil.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress + "isDisconnectFlag: " + isDisconnectFlag);
		if (isDisconnectFlag) {
			return;
		}
		LogUtil.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress);
		isDisconnectFlag = true;
		if (blueToothAddress != null && !"".equals(blueToothAddress)) {
			LogUtil.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + mConnService);

			if (mConnService != null) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				mConnService.terminated();
				mConnService.disconnect(blueToothAddress.trim());
				mConnService = null;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				blueToothAddress = "";
			}
		}
		isDisconnectFlag = false;

	}

	/**
	 * Set when connect gets an empty address, so the ACL_DISCONNECTED broadcast that follows the
	 * deliberate teardown is not reported to the listener; the receiver resets it.
	 */
	private boolean addressCleared = false;

	@Override
	protected void disconnect(String address) {
		if (mConnService != null) {
			mConnService.terminated();
			mConnService.disconnect(address.trim());
			if (blueToothAddress != null && !"".equals(blueToothAddress) && blueToothAddress.equals(address)) {
				blueToothAddress = ""; 
			}
		}
	}
	
	@Override
	protected void connect(String blueToothAddress) {
		LogUtil.d("[VPosBluetooth_2mode--]blueToothAddress： " + blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressCleared = true;
			LogUtil.i("[VPosBluetooth_2mode--]------address is null");
			connected = false;
			close();
			disconnectBt();
			// disconnectBt clears the address only when a service exists, so it is cleared here in
			// every case.
			this.blueToothAddress = "";
			
		} else {
			LogUtil.i("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
			this.blueToothAddress = blueToothAddress;
		}
	}

	private DataListener dataListener = null;

	public static BluetoothConnModel getInstance() {
		if (instance == null) {
			instance = new BluetoothConnModel();
		}
		return instance;
	}

	private BluetoothConnModel() {
		super();
		dataListener = new DataReceiver();
	}

	/**
	 * Polls the bond state up to 120 times. A BONDING pass waits 500 ms, so the wait lasts about
	 * 60 s at most. The first NONE pass starts a bond, and a later NONE pass counts as failure.
	 * BONDED ends the loop with true. Two listed device models skip bonding and report true, and
	 * any exception also reports true.
	 */
	private boolean bondDevice(BluetoothDevice mBluetoothDevice) {
		boolean bondFlag = false;
		boolean bondFlag1 = false;
		try {
			if (android.os.Build.MODEL.equals("HUAWEI D2-6070")
					|| android.os.Build.MODEL.equals("Lenovo A798t")) {
				bondFlag1 = true;
				return true;
			} else {
				int bondtime = 0;
				LogUtil.d("VPosBluetooth_2modebondtime====" + getBondTime());
				while (bondtime < 120 && !bondFlag1) {
					if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						bondFlag1 = true;
						bondFlag = false;
						LogUtil.d("VPosBluetooth_2modedevice bonded.");
					} else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
						try {
							LogUtil.d("VPosBluetooth_2modebonding ...");
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						try {
							if (bondFlag) {
								LogUtil.d("VPosBluetooth_2modebond failed");
								break;
							}
							LogUtil.d("VPosBluetooth_2modestart bond device");
							BluetoothPairing.createBond(mBluetoothDevice);
							bondFlag = true;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					bondtime++;
				}
			}
		} catch (Exception e) {
			return true;
		}

		if (bondFlag1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static, unlike the other state fields, so its value outlives resetInstance and carries over
	 * to the next instance.
	 */
	private static boolean connected = false;
	public static final String TAG = "VPosBluetooth_2mode";
	public static final String NOTIFY_UI = "NOTIFY_UI";
	public static final String INCOMING_MSG = "INCOMING_MSG";
	public static final String OUTGOING_MSG = "OUTGOING_MSG";
	public static final String ALERT_MSG = "ALERT_MSG";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";

	public static final int MSG_ID_1 = 1000000001;
	public static final int MSG_ID_2 = 1000000002;
	public static final int MSG_ID_3 = 1000000003;
	public static final int MSG_ID_4 = 1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_ID_5 = 1000000005;
	public static final int MSG_ID_6 = 1000000006;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	private BluetoothConnService mConnService = null;
	/**
	 * True from the start of open until the link is settled. After a successful poll it stays true
	 * until the ACL_CONNECTED broadcast sees CONNECTED. While it is true, link events count as
	 * part of this attempt.
	 */
	private boolean isConnecting = false;
	/**
	 * Passed to a newly created service as its mode; initConnService overwrites it with the value
	 * it receives.
	 */
	private boolean isAndroidUp     = BluetoothHelper.isAndroidUp();

	@Override
	public boolean open() {
		
		isConnecting = true;
		ConnState s = BluetoothConnService.getConnectedState();
		LogUtil.d("[VPosBluetooth_2mode] start getConnected_state(): " + s);
		if(mConnService == null) {
			boolean init = initConnService(isAndroidUp);
			if(!init)
				return init;
		}
		
		mConnService.setHandler(handler);
		if(!mConnService.isEnabled()) {
			isConnecting = false;
			return false;
		}

		s = BluetoothConnService.getConnectedState();
		// An existing link is reused without bonding or connecting again.
		if(s == ConnState.CONNECTED) {
			isConnecting = false;
			connected = true;
			return true;
		}

		if ((blueToothAddress != null) && !"".equals(blueToothAddress)) {
			int count = 0;
			// Clears a quit request left by an earlier close, so the poll below is not cut short
			// at once.
			setNeedQuit(false);
			mConnService.setBondTime(getBondTime());
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice mBluetoothDevice = mBtAdapter.getRemoteDevice(blueToothAddress);
			// Bonding is tried only when the base class asks for it and the device is not yet
			// bonded.
			if (isNeedBond() && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				boolean isPaired = bondDevice(mBluetoothDevice);
				LogUtil.i("++++++++isPaired: " + isPaired);
				if (isPaired) {
					mConnService.connect(mBluetoothDevice);
				} else {
					mConnService.connect(mBluetoothDevice);
				}
			} else {
				mConnService.connect(mBluetoothDevice);
			}
			// Poll the connection state until it settles, the caller quits or the wait runs out
			while (true) {
				s = BluetoothConnService.getConnectedState();
				if(s != ConnState.NOCONNECT) {
					if(s == ConnState.CONNECTED) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connected = true;
						break;
					}
					if(s == ConnState.CONNECTED_FAIL) {
						LogUtil.d("open false");
						connected = false;
						break;
					}
				}

				if(isNeedQuit()) {
					connected = false;
					break;
				}

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// count rises once per 1 ms sleep, so the poll gives up after 20000 passes, which
				// is at least about 20 s. NOCONNECT and any state other than CONNECTED or
				// CONNECTED_FAIL keep it waiting.
				if(count++ >= 20000) {
					connected = false;
					break;
				}
			}
			LogUtil.i("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state() end : " + BluetoothConnService.getConnectedState());
			if(!connected) {
				// A failed, timed-out or cancelled attempt releases the service and forgets the
				// address, so connect must be called again before the next open.
				disconnectBt();
			}
		} else {
			isConnecting = false;
			return false;
		}
		if(!connected)
			isConnecting = false;

		return connected;
	}

	protected boolean getAndroidMode() {
		return isAndroidUp;
	}

	protected void setAndroidMode(boolean isAndroidMode) {
		this.isAndroidUp = isAndroidMode;
	}

	@Override
	public void close() {
		LogUtil.i("[VPosBluetooth_2mode] close()");
		setNeedQuit(true);
		if (connected) {
			synchronized (obj) {
				connected = false;
			}
		}
	}

	private static final int BUFFER_SIZE = 10240;
	/**
	 * Filled from the service's data callback, with bufferLen counting the valid bytes. Readers
	 * look only at index 0 onward, so a frame is recognised only when it starts the buffer.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLen = 0;

	@Override
	protected void clearBuffer() {
		bufferLen = 0;
		for (int i = 0; i < 4; i++) {
			buffer[i] = 0x0;
		}
	}

	private class DataReceiver implements DataListener {

		@Override
		public void onDataReceived(byte[] buf, int len) {
			if (bufferLen + len <= BUFFER_SIZE) {
				System.arraycopy(buf, 0, buffer, bufferLen, len);
				bufferLen = bufferLen + len;
				byte[] temp = new byte[len];
				System.arraycopy(buf, 0, temp, 0, len);

				if (isReceiver()) {
					setNeedQuit(false);
					doTrade();
				}

			}
		}

	}

	// Handles a frame the device sends on its own while receiving is enabled
	private void doTrade() {
		byte[] b = readFrame();
		// null means there is no service or no link; the partial data is discarded.
		if (b == null) {
			LogUtil.d("\u6ca1\u6709\u8fde\u63a5");
			clearBuffer();
			return;
		}
		// A frame still being received stays in the buffer until more data arrives.
		if (b == PENDING_FRAME) {
			return;
		}
		// An empty array means the buffer does not start with 'M', and a one-byte array means it
		// holds more bytes than the frame announces. Both clear the buffer so the next frame
		// starts at index 0.
		if (b.length == 0) {
			LogUtil.d("b.length == 0");
			clearBuffer();
			return;
		}
		if (b.length == 1) {
			LogUtil.d("b.length ==1");
			clearBuffer();
			return;
		}
		// Receive mode is off while the frame is parsed and turned back on after it.
		setReceiver(false);
		LogUtil.e("doTrade()setReceiver(false);");
		// Resets readFrame's saved state for the next frame; the frame has already been copied
		// out, so the buffer can be cleared before parsing.
		expectedLen = 0;
		lastLen = 0;
		result = new byte[]{};
		clearBuffer();
		ResponsePacket packet = parseResponse(b);
		if (packet != null && !packet.isEmpty()) {
			// Offsets are within the parsed packet: byte 2 is the mode and byte 3 the amount
			// length n. Then come n bytes of amount text, one byte giving the id length m, and m
			// id bytes passed on as hex. With n = 3 the id length sits at offset 7 and the id
			// starts at offset 8.
			int mod = ByteUtil.byteArray2Int(packet.subBytes(2, 1));
			int amountLen = ByteUtil.byteArray2Int(packet.subBytes(3, 1));
			String amount = new String(packet.subBytes(4, amountLen));
			int posidLen = ByteUtil.byteArray2Int(packet.subBytes(4 + amountLen, 1));
			String posid = ByteUtil.byteArray2Hex(packet.subBytes(4 + amountLen + 1, posidLen));
			LogUtil.d("mod:" + mod + "");
			if (listener != null) {
				listener.onGetPosComm(mod, amount, posid);
			}
			LogUtil.d("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
			setReceiver(true);
		} else {
			setReceiver(true);
		}
	}

	@Override
	public byte[] read() {
		try {
			if (isUpdate()) {
				LogUtil.d("Read:readUpdateResponse");
				return readUpdateResponse();
			}
			return readNormalResponse();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// Update frames start with "DP", carry the data length in bytes 4-5 and an XOR check in byte 11
	private byte[] readUpdateResponse() {
		byte[] result = new byte[]{};
		try {

			// An update reply is awaited only after the last write succeeded; otherwise an empty
			// array returns at once.
			if (!isWrite) {
				LogUtil.d("Read:!isWrite");
				return result;
			}

			byte[] lens = new byte[2];

			int getDataLen = 0;

			// Both loops poll without sleeping. A continue inside the do-while jumps to its
			// condition, which is false while the length is still 0, so the outer loop keeps
			// retrying until six bytes are present.
			while(true) {
				do {
					if(!mConnService.isConnected()) {
						LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
						return result;
					}

					if (isNeedQuit()) {
						return new byte[0];
					}

					int i = 0;
					if (bufferLen < 6)
						continue;
					if (buffer[i] != 'D') {
						LogUtil.d("head[0] != 'D'");
						result = new byte[0];
						return result;
					}
					if (buffer[i + 1] != 'P') {
						LogUtil.d("head[1] != 'P'");
						result = new byte[0];
						return result;
					}

					i = i + 4;
					for (int j = 0; j < lens.length; j++) {
						if (isNeedQuit()) {
							LogUtil.d("\u8d85\u65f6\u8d85\u65f6\u8d85\u65f6\u8d85\u65f6\u8d85\u65f66");
							return new byte[0];
						}
						lens[j] = buffer[i];
						i++;
					}
					// The inner loop repeats while fewer than 13 bytes are present and the length
					// is non-zero; with a length of 0 it leaves at once and then needs 12 bytes.
					getDataLen = ByteUtil.byteArray2Int(lens);

				} while (bufferLen < 13 && getDataLen != 0);

				if (bufferLen >= getDataLen + 12) {
					break;
				}

			}
			// An update frame is its data length (from bytes 4 and 5) plus 12 bytes. For example,
			// a data length of 16 means a 28-byte frame. The loop above only leaves once bufferLen
			// holds that size. Otherwise it returns early on quit, on disconnect or on a
			// header that is not "DP".
			byte[] bytes = new byte[getDataLen + 12];

			System.arraycopy(buffer, 0, bytes, 0, getDataLen + 12);
			LogUtil.d("Read: " + ByteUtil.byteArray2Hex(bytes));

			// XORs every byte except the check byte at index 11. Bytes are sign-extended to int,
			// but only the low 8 bits are compared, so the sign has no effect. If all other bytes
			// XOR to 0x5A, byte 11 must be 0x5A.
			int crc = 0;
			for (int i = 0; i < bytes.length; i++) {
				if (i == 11) {
					continue;
				}
				crc ^= bytes[i];
			}
			LogUtil.d("crc: " + crc + ", check: " + bytes[11]);
			if ((int) (crc & 0xff) != (int) (bytes[11] & 0xff)) {
				LogUtil.d("-------crc error------------- " + crc);
				result = new byte[0];
				return result;
			}

			result = bytes;
		} catch (Exception e) {
			LogUtil.e("Read:" + e.toString());
			result = new byte[]{};
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Waits, without sleeping, until the buffer holds exactly one 'M' frame. Bytes 1 and 2 give
	 * the payload length, high byte first, and the frame is that length plus 4; 0x00 0x90 gives
	 * 144 + 4 = 148 bytes. Byte 2 is read as signed, so 256 is added back when it is negative. A
	 * longer buffer or a first byte other than 'M' ends the wait with an empty array, as do a lost
	 * link and the quit flag.
	 */
	private byte[] readNormalResponse() {
		byte[] result = new byte[]{};

		try {
			// Waiting requires either receive mode or a successful last write.
			if (!isReceiver() && !isWrite) {
				LogUtil.e("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + isWrite);
				return result;
			}

			// These locals shadow the fields of the same names, which belong to readFrame.
			int lastLen = 0;
			int expectedLen = 0;
			while(true) {
				if(!mConnService.isConnected()) {
					LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
					result = new byte[0];
					return result;
				}

				int len = bufferLen;

				if (len > 0 && len != lastLen) {
					byte[] prbuf = new byte[len];
					System.arraycopy(buffer, 0, prbuf, 0, len);
				}
				lastLen = len;
				if (len > 3) {
					if (buffer[0] == 'M') {
						expectedLen = buffer[2];
						if (expectedLen < 0)
							expectedLen = expectedLen + 256;
						expectedLen += buffer[1] * 256;
						expectedLen = expectedLen + 4;
						if (expectedLen == len) {
							byte[] bytes = new byte[len];
							System.arraycopy(buffer, 0, bytes, 0, len);
							result = bytes;
							break;
						}
						if (expectedLen < len) { // 超长
							break;
						}
					} else {
						break;
					}
				}

				if (isNeedQuit()) {
					LogUtil.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
					result = new byte[0];
					return result;
				}
			}
		} catch (Exception e) {
			result = new byte[]{};
			e.printStackTrace();
		}
		LogUtil.i("Read:" + ByteUtil.byteArray2Hex(result));
		return result;
	}

	/**
	 * readFrame's state, kept between its calls; doTrade resets all three after each frame it
	 * handles.
	 */
	private int expectedLen = 0;
	private int lastLen = 0;
	private byte[] result = new byte[0];
	/**
	 * A dedicated empty array compared by identity, so "not complete yet" is told apart from a
	 * fresh empty array, which means "not a frame".
	 */
	private static final byte[] PENDING_FRAME = new byte[0];

	/**
	 * Used by doTrade in place of the waiting readers. It returns null without a service or link,
	 * a one-byte array when the buffer is longer than announced, and a copy of the frame when the
	 * length matches exactly.
	 */
	private byte[] readFrame() {
		try {
			if (null == mConnService) {
				LogUtil.d("mConnService is null");
				return null;
			}

			if (!mConnService.isConnected()) {
				LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int len = bufferLen;
			if (len > 0 && len != lastLen) {
				byte[] prbuf = new byte[len];
				System.arraycopy(buffer, 0, prbuf, 0, len);
			}
			lastLen = len;
			// This is a single pass with no waiting. If the frame is not complete yet, PENDING_FRAME
			// is returned, and an empty array if the buffer does not start a frame.
			if (len > 3) {
				if (buffer[0] == 'M') {
					expectedLen = buffer[2];
					if (expectedLen < 0)
						expectedLen = expectedLen + 256;
					expectedLen += buffer[1] * 256;
					expectedLen = expectedLen + 4;
					if (expectedLen == len) {
						byte[] bytes = new byte[len];
						System.arraycopy(buffer, 0, bytes, 0, len);
						result = bytes;
					} else if (expectedLen < len) // 超长
						return new byte[1];
					else
						return PENDING_FRAME;
				} else
					return new byte[0];

			} else if (len > 0) {
				return PENDING_FRAME;
			}

			// With an empty buffer nothing above returns, so the result field comes back as it
			// stands; doTrade empties it after each frame, and a quit request forces it empty.
			if (isNeedQuit()) {
				LogUtil.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
				result = new byte[0];
			}

		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * When false, write sends the whole message at once with no size limit.
	 */
	private boolean chunkedWrite = true;
	/**
	 * True only if the last writeHex reached a connected service and the service reported success.
	 */
	private boolean isWrite = false;
	private static final int CHUNK_SIZE = 128;

	@Override
	public void write(byte[] msgArr) {
		setReceiver(false);
		setWriteSuccess(false);

		boolean isSuccess = false;
		LogUtil.e("Write:" + ByteUtil.byteArray2Hex(msgArr));

		if (!chunkedWrite) {
			isSuccess = writeHex(ByteUtil.byteArray2Hex(msgArr));

		} else {
			int chubkSize = CHUNK_SIZE;
			int totalLen = msgArr.length;
			int LEN1K = 1024;
			if (totalLen == 0 || totalLen > LEN1K) {
				return;
			}
			int times = totalLen / chubkSize;
			int offset = 0;
			while (times-- != 0) {
				byte[] chunk = new byte[chubkSize];
				System.arraycopy(msgArr, offset, chunk, 0, chubkSize);
				// Each writeHex clears the buffer, so only bytes received after the last piece are
				// kept for read.
				isSuccess = writeHex(ByteUtil.byteArray2Hex(chunk));
				if (!isSuccess) {
					setWriteSuccess(false);
					return;
				}
				totalLen -= chubkSize;
				offset += chubkSize;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (totalLen != 0) {
				byte[] chunk = new byte[totalLen];
				System.arraycopy(msgArr, offset, chunk, 0, totalLen);
				isSuccess = writeHex(ByteUtil.byteArray2Hex(chunk));
			}
		}
		// The stored result is that of the last piece sent.
		setWriteSuccess(isSuccess);
	}

	private boolean writeHex(String cmd) {
		// Clearing here drops any leftover bytes, so the next read sees only the reply to this
		// command.
		clearBuffer();
		isWrite = (false);
		try {

			if (mConnService != null && mConnService.isConnected()) {
				isWrite = mConnService.write(cmd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isWrite = false;
		}
		return isWrite;
	}

	@Override
	protected void destroy() {
		LogUtil.e("vpos 2mode destroy");
		close();
		disconnectBt();

		if (getContext() != null && stateReceiver != null) {
			if (openReceiver) {
				getContext().unregisterReceiver(stateReceiver);
			}
			stateReceiver = null;
		}
	}

	@Override
	protected void setOpenReceiver(boolean flag) {
		// Must be set before open creates the service, since initConnService registers the
		// receiver only then and destroy reads the same flag.
		openReceiver = flag;
	}

	private boolean openReceiver = false;

	private BluetoothStateReceiver stateReceiver;

	private class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				LogUtil.e("VPosBluetooth_2mode** ON RECEIVE **" + action);
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					LogUtil.v("VPosBluetooth_2mode[onReceive] ACTION_STATE_CHANGED");
					final int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR);
					switch (state) {
						// The service is dropped when the adapter powers off, so the next open
						// builds a new one.
						case BluetoothAdapter.STATE_OFF:
							LogUtil.v("VPosBluetooth_2mode[onReceive] current state = OFF");
							if (mConnService != null)
								mConnService.terminated();
							mConnService = null;
							break;
						case BluetoothAdapter.STATE_TURNING_OFF:
							LogUtil.v("VPosBluetooth_2mode[onReceive] current state = TURNING_OFF");
							break;
						case BluetoothAdapter.STATE_ON:
							LogUtil.v("VPosBluetooth_2mode[onReceive] current state = ON");
							break;
						case BluetoothAdapter.STATE_TURNING_ON:
							LogUtil.v("VPosBluetooth_2mode[onReceive] current state = TURNING_ON");
							break;
					}

				} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					BluetoothDevice mBluetoothDevice = (BluetoothDevice) intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					// A drop during or after open is reported to the listener unless it follows
					// connect with an empty address; in that deliberate case addressCleared is
					// only reset.
					if (!addressCleared && isConnecting) {
						BluetoothConnService.setConnectedState(ConnState.DISCONNECTED);
						if (mConnService != null)
							mConnService.disconnect(mBluetoothDevice.getAddress());
						if (listener == null) {
							return; 
						}
						LogUtil.e("onRequestQposDisconnected=======================================");
						listener.onRequestQposDisconnected();
					} else {
						addressCleared = false;
					}
					// The quit flag ends any open or read poll still waiting on the lost link; the
					// branch that returns for a missing listener skips it.
					setNeedQuit(true);
					LogUtil.v("VPosBluetooth_2modeBT connection was disconnected!" + mBluetoothDevice.getAddress());
				} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
					BluetoothDevice mBluetoothDevice = (BluetoothDevice) intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					// A link not started by open is adopted: its address is recorded, and the
					// listener is told after 500 ms. Without a listener the link is dropped and
					// the quit flag raised.
					if (!isConnecting) {
						if (listener == null) {
							if (mConnService != null)
								mConnService.disconnect(mBluetoothDevice.getAddress());
							setNeedQuit(true);
							return; 
						}
						connect(mBluetoothDevice.getAddress());
						Thread.sleep(500);
						listener.onRequestQposConnected();
					}
					// Here isConnecting, left true by a successful open, is cleared.
					if (BluetoothConnService.getConnectedState() == ConnState.CONNECTED)
						isConnecting = false;
					LogUtil.v("VPosBluetooth_2modeBT connection was connected!" + mBluetoothDevice.getAddress());
				} else {
					LogUtil.e("VPosBluetooth_2modeanother action: " + action);
				}
			}catch (Exception e){
				// Any failure while handling a broadcast drops the service, so the next open
				// recreates it.
				mConnService = null;
			}

		}
	}

	/**
	 * Returns false when the adapter is off, when receivers are wanted but there is no context, or
	 * when anything throws; on an exception the service is also dropped. Discovery is cancelled
	 * before any connection is made.
	 */
	private boolean initConnService(boolean enabled) {

		try {
			this.isAndroidUp = enabled;
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if(((!mBtAdapter.isEnabled())))
				return false;

			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			if (mConnService == null) {
				mConnService = new BluetoothConnService(getContext(), dataListener);
				mConnService.setAndroidMode(enabled);

			}
			if (openReceiver == false) {
				return true;
			}
			if (getContext() != null) {
				// A receiver left from an earlier call is unregistered first, so events are not
				// delivered twice.
				if (stateReceiver != null) {
					getContext().unregisterReceiver(stateReceiver);
					stateReceiver = null;
				}
				stateReceiver = new BluetoothStateReceiver();
				// One receiver instance is registered three times, once for each action.
				getContext().registerReceiver(
						stateReceiver,
						new IntentFilter(
								BluetoothDevice.ACTION_ACL_DISCONNECTED));

				getContext().registerReceiver(
						stateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				getContext().registerReceiver(
						stateReceiver,
						new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			mConnService = null;
		}
		return false;
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {

		// Requires a service, so call this only after open has created it.
		return mConnService.getConnectedSocketList();
	}

}
