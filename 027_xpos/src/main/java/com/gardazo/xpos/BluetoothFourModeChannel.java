/*
 * Provides a single shared byte channel to a device through a BluetoothBridge connection, and
 * receives the bridge's connection and data callbacks itself. attachContext must run before open,
 * read or write, because it creates the bridge and registers this object as a listener. connect
 * must run before open, because it creates the BridgeConnection. open starts the bridge connection
 * and polls connectState, which onConnected and onConnectFailed set. Incoming bytes pile up in
 * readBuffer through onDataRead; write clears that buffer before sending, and read then polls it
 * until one whole 'M'-headed packet has arrived.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BridgeConnection;

public class BluetoothFourModeChannel extends BluetoothChannelBase implements BluetoothBridge.ConnectionListener, BluetoothBridge.DataListener{
	private enum ConnectState {
		noconnect, connecting, fail, success
	}


	/**
	 * Created lazily by getInstance; clearInstance drops it so the next getInstance call builds a
	 * fresh channel.
	 */
	private static BluetoothFourModeChannel instance = null;
	private BridgeConnection bridgeConnection;
	private BluetoothBridge bridge;
	private String deviceAddress = "";
	/**
	 * Static, so this flag is shared by every instance of the class, including one created after
	 * clearInstance.
	 */
	private static boolean connected = false;
	/**
	 * Set by write only when both the bridge and the connection exist; while it is false,
	 * readResponse returns an empty array without waiting.
	 */
	private boolean written = false;
	private Object obj = new Object();
	/**
	 * Volatile because the bridge callbacks write it while open polls it from another thread.
	 */
	private volatile ConnectState connectState = ConnectState.connecting;
	public static final String TAG = "VPosBluetooth_4mod";

	protected void clearInstance() {
		instance = null;
	}


	@Override
	protected boolean isConnected() {

		return connected;
	}


	@Override
	protected String getDeviceAddress() {
		return deviceAddress;
	}



	/**
	 * Returns at once when no bridge is attached. Otherwise it pauses 100 ms and disconnects. It
	 * then clears bridgeConnection so that connect will build a new one, and pauses another 300
	 * ms.
	 */
	private void disconnectBluetooth(){
		AppLogger.debug(">>>>>>>>>>>>disconnectbt");
		if(bridge == null){
			return;
		}
		if (bridgeConnection != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			bridge.disconnect(bridgeConnection);
			AppLogger.debug("disconnect bt success ");

			bridgeConnection = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void connect(String blueToothAddress) {
		// A connection to another address is dropped before the new one is built.
		if(bridgeConnection != null && !blueToothAddress.equals(deviceAddress)) {
			disconnectBluetooth();
		}
		// For the same address, the existing connection object is kept and reused.
		if(bridgeConnection == null) {
			bridgeConnection = BridgeConnection.forAddress(blueToothAddress);
		}
		deviceAddress = blueToothAddress;
	}

	private BluetoothFourModeChannel() {
	}

	public static BluetoothFourModeChannel getInstance() {
		if (instance == null) {
			instance = new BluetoothFourModeChannel();
		}

		return instance;
	}

	@Override
	public boolean open() {
		setNeedQuit(false);
		AppLogger.verbose("open +++++++++++++++++++++++++++=");
		// Needs connect to have set bridgeConnection and attachContext to have set bridge. An
		// already connected link returns true without reconnecting.
		if(bridgeConnection.isConnected()){
			AppLogger.verbose("true+++++++++++++++++++++++++++=");
			connected = true;
			return true;
		}

		// Reset before connecting so that a success or fail left over from an earlier attempt is
		// not read as this attempt's outcome.
		connectState = ConnectState.connecting;
		boolean isValid = bridge.connect(bridgeConnection);
		if (isValid == true) {
			int i = 0;
			// Polls every millisecond until a callback reports the result, close sets the quit
			// flag, or 30,000 iterations pass, which takes at least about 30 seconds.
			while (true) {
				if (connectState == ConnectState.success) {
					connected = true;
					AppLogger.verbose("success :connectstate+++++++++++++++++++++++++++=");
					break;
				} else if (connectState == ConnectState.fail) {
					AppLogger.verbose("fail :connectstate+++++++++++++++++++++++++++=");
					connected = false;
					break;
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
				if (i > 1000 * 30) {
					connected = false;
					break;
				}
			}
		} else {
			AppLogger.debug("Please Enable Bluetooth or InValid Bluetooth address");
			connected = false;
		}
		return connected;
	}

	@Override
	public void close() {
		setNeedQuit(true);

		if (connected) {
			synchronized (obj) {
				connected = false;
			}
		}
	}

	private final static int BUFFER_SIZE = 1024*10; //10k

	private byte[] readBuffer = new byte[BUFFER_SIZE];
	private volatile int readLength = 0;

	@Override
	public void onDataRead(BridgeConnection conn, byte[] readBuf, int len) {
		AppLogger.verbose("VPosBluetooth_4mod: read_buf(" + BUFFER_SIZE + ") index out size: " + (readLength + len));

		if((readLength + len) <= BUFFER_SIZE) {
			System.arraycopy(readBuf, 0, readBuffer, readLength, len);
			readLength += len;
			AppLogger.debug("MESSAGE_READ" + readLength);
		}

	}

	@Override
	protected void onReceiveEnd() {
		readLength = 0;
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0x00;
		}
	}

	@Override
	public byte[] read() {
		return readResponse();
	}

	/**
	 * Busy-waits while readLength grows. The packet length is header byte 1 times 256, plus byte 2
	 * made unsigned, plus 4 header bytes: bytes 0x01, 0xC8 give 256 + 200 + 4 = 460. An exact
	 * match returns a copy of the packet. A non-'M' head, more bytes than announced, a quit
	 * request or any exception returns an empty array.
	 */
	private byte[] readResponse() {

		byte[] b = new byte[0];

		try {
			if (written) {
				int old_len = 0;
				int len = 0;
				int need_read_len = 0;

				while (true) {
					if (bridge == null) {
						AppLogger.debug("[VPosBluetooth_4mode--]read >> is not connected");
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
						AppLogger.info("[VPosBluetooth_4mode--]read >> isNeedQuit");
						b = new byte[0];
						break;
					}

					Thread.sleep(1);
				}

			}


		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}
		return b;
	}





	@Override
	public void write(byte[] msgArr) {
		AppLogger.debug("Write:" + ByteUtil.toHexString(msgArr));

		AppLogger.verbose("VPosBluetooth_4mod: read_buf(Write:" + ByteUtil.toHexString(msgArr));

		// Clears the buffer first so the reply to this message is collected from offset 0.
		this.onReceiveEnd();

		written = false;
		if (bridge != null && bridgeConnection != null) {
			written = true;
			bridge.write(bridgeConnection, msgArr, msgArr.length);
		}
	}

	@Override
	protected boolean attachContext(Context context) {
		if(bridge == null) {
			bridge = new BluetoothBridge(context);
		}

		// Registers this object for both data and connection callbacks; destroy removes the same
		// two.
		bridge.addDataListener((BluetoothBridge.DataListener) this);
		bridge.addConnectionListener((BluetoothBridge.ConnectionListener) this);
		return true;
	}



	@Override
	protected void destroy() {
		// Disconnects before the listeners are removed and the bridge is destroyed. Any exception
		// from that teardown is ignored, and bridge is set to null either way.
		disconnectBluetooth();

		if(bridge != null ){
			try {
				bridge.removeConnectionListener((BluetoothBridge.ConnectionListener) this);
				bridge.removeDataListener((BluetoothBridge.DataListener) this);

				bridge.destroy();
			}catch (Exception e){}

		}
		bridge = null;
	}

	@Override
	public void onBridgeError(BridgeConnection conn, String message) {

	}

	@Override
	public void onConnectFailed(BridgeConnection conn, String message) {
		connectState = ConnectState.fail;
	}

	@Override
	public void onConnected(BridgeConnection conn) {
		connectState = ConnectState.success;
	}

	@Override
	public void onDisconnected(BridgeConnection conn) {

	}

	@Override
	public void onBridgeEvent() {

	}

	@Override
	public void onWriteFailed(BridgeConnection conn, String message) {
		AppLogger.verbose("VPosBluetooth_4mod: onWriteFailed");
	}

}
