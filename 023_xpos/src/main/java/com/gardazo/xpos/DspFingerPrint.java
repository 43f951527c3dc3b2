/*
 * Drives a fingerprint module attached through a Bluetooth or USB port, using one shared instance.
 * Public calls first make sure the device is ready and open the port. Some calls then run a
 * request/reply exchange on the caller's thread (FingerTrasmission, FingerPenetrate,
 * getModuleAndSerial). Others hand a numeric business code to startBusiness, which starts a worker
 * thread running runBusiness. Outgoing hex is split by sendChunkedPackets, framed by escapeData
 * and cut again by sendPackets; replies are unescaped by getOriData and reassembled. Results and
 * errors reach the app's DspFingerPrintListener through Runnables posted to the stored Handler.
 * Shared fields (tradeFlag, posExistFlag, connectionState, resetState, serialIndex) coordinate
 * these paths, and most operations end in disConnect2.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state lives in instance fields of the single instance, except communicationMode, connectMode
 * and defaultTradeFlow, which are static.
 */
public class DspFingerPrint {
	/**
	 * Assigned only in getInstance, on its first call.
	 */
	private static DspFingerPrint instance;
	private static final String sdkVersion = "1.1.2";

	public static String getSDKVersion() {
		return sdkVersion;
	}

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private DspFingerPrint() {
	}

	/**
	 * Every callback is invoked from a Runnable posted to the stored Handler, so it runs on that
	 * handler's thread, not on the worker or caller thread.
	 */
	public interface DspFingerPrintListener {

		void onRequestSetAmount();

		void onRequestNoQposDetected();

		void onError2(ErrorState errorState);

		void onLcdShowCustomDisplay(boolean arg0);

		void onFingerPrintTransmit(Hashtable<String, String> fingerData);

		void onQposInfoResult(Hashtable<String, String> arg0);

	}

	/**
	 * Creates the instance on the first call and then always routes the mode through setPosMode.
	 * It returns null when setPosMode rejects the mode, but the instance stays stored. A second
	 * call with UNKNOW returns the instance, because the stored mode already matches. A first call
	 * with null matches the initial null mode and returns an instance that has no port yet.
	 */
	public static DspFingerPrint getInstance(CommunicationMode mPosMode) {
		if (instance == null) {
			instance = new DspFingerPrint();
		}
		boolean state = instance.setPosMode(mPosMode);
		Logger.logInfo("DspFingerPrint------:" + instance);
		if (!state) {
			return null;
		}
		return instance;
	}

	/**
	 * Port object created by initBluetoothDevice or initUsbDevice; almost every operation
	 * dereferences it, so a supported mode must be set first.
	 */
	protected PosPort posDevice = null;
	private TradeProcessor trade;
	/**
	 * True while an operation owns the device. checkPosReady and startBusiness read it to detect a
	 * busy device. disConnect2 clears it, and checkCmdId sets it to whether the last reply was
	 * accepted.
	 */
	private boolean tradeFlag = false;
	/**
	 * Set by checkTradeAmount for the amount "FFFFFFFF" and cleared by every disConnect2.
	 */
	private boolean amountFlag = false;

	/**
	 * Used for volume, headset receiver and file output, and passed to posDevice.initContext.
	 * appContext only records the value last given to setConext.
	 */
	private Context context;
	private Context appContext;

	public static enum CommunicationMode {
		BLUETOOTH, UNKNOW ,USB_OTG_CDC_ACM;
	}

	/**
	 * Returns early when the mode is unchanged, so repeated getInstance calls keep the existing
	 * port object instead of building a new one.
	 */
	public boolean setPosMode(CommunicationMode mPosMode) {
		Logger.logDebug("[DspFingerPrint]->setPosMode");

		if (getCommunicationMode() == mPosMode)
			return true;

		// The mode is stored before the branch. An unsupported mode is therefore recorded even
		// though false is returned, and a repeat call with it takes the early true return.
		instance.setCommunicationMode(mPosMode);
		boolean flag = true;
		if (CommunicationMode.BLUETOOTH == mPosMode) {
			instance.initBluetoothDevice();
		} else if (CommunicationMode.USB_OTG_CDC_ACM == mPosMode) {
			instance.initUsbDevice();
		} else {
			return false;
		}
		Logger.logDebug("setPosMode: this.context: "+ context);
		return flag;
	}


	public static enum ConnectMode {
		AUTO, OLDAPI, NEWAPI
	}

	/**
	 * Command hex string stored by getFingerTrasmission and getModuleAndSerial and read later by
	 * runBusiness on the worker thread.
	 */
	private String data = "";
    /**
     * Whether a device is believed to be attached. checkPosReady skips opening the port when it is
     * true, and the connect, disconnect and headset paths update it.
     */
    private boolean posExistFlag = false;
	private HeadsetPlugReceiver headsetReceiver = null;
	private BluetoothScanner bluetoothScanner = null;
	private static ConnectMode connectMode = ConnectMode.AUTO;
	/**
	 * Static and initially null, so it is shared across all callers and compared by setPosMode.
	 */
	private static CommunicationMode communicationMode;
	private List<BluetoothDevice> deviceList;
	private UsbDevice usbDevice;

	protected static CommunicationMode getCommunicationMode() {
		return communicationMode;
	}

	public void setCommunicationMode(CommunicationMode communicationMode) {
		DspFingerPrint.communicationMode = communicationMode;
        SdkUtil.log(""+communicationMode);
	}

	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * With a null argument it falls back to the device stored by setUsbDevice, and with neither it
	 * reports that no device was detected. A successful open reports connected. A failed open, or
	 * a missing port object, reports disconnected. The cast assumes setPosMode chose
	 * USB_OTG_CDC_ACM.
	 */
	public void openUsb(UsbDevice device) {
		Logger.logInfo("openUsb begin--");
		if (posDevice != null) {
			if (device == null) {
				device = getUsbDevice();
				if (device == null) {
					setPosExistFlag(false);
					onRequestNoQposDetected();
					return;
				}
			}
			((UsbPosDevice) posDevice).setUsbDevice(device);
			boolean f = posDevice.open();
			Logger.logErrorTagged("UsbSerialPort open f: " +f);
			setPosExistFlag(f);
			if (f) {
				// onRequestQposConnected calls disConnect2, which closes the port again when
				// autoDisconnect is true; later operations reopen it through openDevice.
				onRequestQposConnected();
				return;
			}
		}

		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	/**
	 * Presence is cleared and the disconnect callback runs even when no port object exists.
	 */
	public void closeUsb() {
		if (posDevice != null)
			posDevice.close();

		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	private String bluetoothAddress = "";

	/**
	 * Presence starts false and becomes true only after a successful open.
	 */
	private void initUsbDevice() {
		posDevice = UsbPosDevice.create();
		setPosExistFlag(false);
	}

	/**
	 * Both branches create a fresh BluetoothPosDevice. The presence flag is cleared only when
	 * there was no port or the adapter reports disabled, so with an enabled adapter the previous
	 * presence value carries over to the new port.
	 */
	private void initBluetoothDevice() {
		if (posDevice != null
				&& getBluetoothState()) {
			posDevice = null;
			posDevice = BluetoothPosDevice.create();
		} else {
			posDevice = BluetoothPosDevice.create();
			setPosExistFlag(false);
		}
	}

	/**
	 * Asynchronous: business code 30006 runs doGetPosInfo on a worker thread, and the parsed table
	 * arrives through onQposInfoResult.
	 */
	public void getQposInfo() {
		if (!checkPosReady())
			return;
		startBusiness(BusinessMode.BusinessMode_GET_POS_INFO);
	}
	
	/**
	 * Synchronous, on the caller's thread. It sends the same fixed command as getFingerInfo with
	 * timeout value 20. Type 1 selects the serial text and type 2 the module text; null comes back
	 * when the port cannot be opened or the reply is rejected.
	 */
	public String getSerialNumber() {
		return getModuleAndSerial("0501002F", 20, 1);
	}
	
	public String getModuleNumber() {
		return getModuleAndSerial("0501002F", 20, 2);
	}

	/**
	 * All listener callbacks are posted here. checkPosReady creates a default Handler when none
	 * was given, but the on... methods must not run before one exists.
	 */
	protected Handler handler;

	protected DspFingerPrintListener listener;

	/**
	 * Gates setVolume; only meaningful for audio ports.
	 */
	private boolean volumeFlag = true;

	/**
	 * Must run after setPosMode has created posDevice, because it registers the singleton as the
	 * port's listener. For an audio port it also reads the context, so the context must be set
	 * before this call.
	 */
	public void initListener(Handler handler, DspFingerPrintListener listener) {
		this.listener = listener;
		this.handler = handler;
		if (this.posDevice instanceof AudioPosDevice) {
			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			boolean pluggedIn = audio.isWiredHeadsetOn();
			if (pluggedIn) {
				setVolume(context);
			}

		}
		posDevice.setListener(instance);
	}




	/**
	 * False when no port exists; otherwise whatever the port reports.
	 */
	public boolean getBluetoothState() {
		Logger.logDebug("DspFingerPrint getBluetoothState");
		if (posDevice != null) {
			boolean value = posDevice.isBluetoothEnabled();
			Logger.logDebug("getBluetoothState ======== " + value);
			return value;
		}
		return false;
	}

	/**
	 * check volume for audio device
	 */
	public boolean isSetVolumeFlag() {
		return volumeFlag;
	}

	/**
	 * set the volume,only for audio device;default is true.
	 */
	public void setVolumeFlag(boolean isSetVolume) {
		volumeFlag = isSetVolume;
	}

	protected void onRequestDeviceScanFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}

	protected void onDeviceFound(final BluetoothDevice bluetoothDevice) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}

	/**
	 * Creates the scanner lazily, bound to the singleton, and stops any running scan before
	 * starting a new one, so only one scan runs at a time. The given context replaces the stored
	 * one, and the method returns true in every path that completes.
	 */
	public boolean scanQPos2Mode(Context mContext, long scanTime) {
		context = mContext;
		if (bluetoothScanner == null && instance != null) {
			bluetoothScanner = BluetoothScanner.create(instance);
		}

		bluetoothScanner.stopScan();
		bluetoothScanner.startScan(mContext, scanTime);
		return true;
	}

	/**
	 * False before any scan has created a scanner.
	 */
	public boolean getScanStatus(){
		return bluetoothScanner != null && bluetoothScanner.isScanning();
	}


	/**
	 * The result says whether a scanner exists, not whether a scan was actually running.
	 */
	private boolean stopScan() {
		if (bluetoothScanner != null) {
			bluetoothScanner.stopScan();
			return true;
		}
		return false;
	}

	public boolean stopScanQPos2Mode() {
		return stopScan();
	}

	/**
	 * Refreshes the cached list from the scanner when one exists; before the first scan this
	 * returns the cached field, which starts null.
	 */
	public List<BluetoothDevice> getDeviceList() {
		if (bluetoothScanner != null) {
			deviceList = bluetoothScanner.getDeviceList();
		}
		return deviceList;
	}

	/**
	 * The context argument is not read; the volume is raised through SdkUtil only while volumeFlag
	 * is true.
	 */
	public void setVolume(Context context) {
		if (!isSetVolumeFlag())
			return;
		SdkUtil.setVolumeMax();
	}

	/**
	 * Values reported through onError2. checkCmdId, sendChunkedPackets and the receive methods map
	 * device command ids and result bytes onto them.
	 */
	public static enum ErrorState {

		TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT,
		ILVERR_ERROR, INVALID_ID_PROTOCOL, ALREADY_ENROLLED, TRANSMISSION_ERROR, RC_DIFFERENT, RC_SAME,POWER_FAIL,

		AES_KEY_INVALID, AES_KEY_ERROR

	}

	protected boolean isTradeFlag() {
		return this.tradeFlag;
	}

	protected void setTradeFlag(boolean tradeFlag) {
		Logger.logDebug("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
		this.tradeFlag = tradeFlag;
	}

	/**
	 * Every error except DEVICE_BUSY first tears the link down through disConnect2, so a busy
	 * report leaves a running operation's port open. The handler must be non-null, since the
	 * report is posted.
	 */
	protected void onError2(final ErrorState errorState) {
		if (errorState != ErrorState.DEVICE_BUSY)
			disConnect2("onError");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onError2(errorState);
			}
		});
	}

	/**
	 * disConnect2 moves to DISCONNECTING and then DISCONNECTED, and resetPosStatus returns to
	 * UNKNOW. checkPosReady and startBusiness wait while another thread is in the DISCONNECTING
	 * phase.
	 */
	private static enum ConnectionState {
		UNKNOW, DISCONNECTING, DISCONNECTED
	}

	private ConnectionState connectionState = ConnectionState.UNKNOW;
	/**
	 * When false, disConnect2 leaves the port open but still clears the trade and amount flags.
	 */
	private boolean autoDisconnect = true;

	public void setAutomaticDisconnect(final boolean flag) {
		autoDisconnect = flag;
	}

	/**
	 * Forces autoDisconnect back on so the port really closes.
	 */
	public void closeDevice() {
		autoDisconnect = true;
		disConnect2("closeDevice");
	}

	public void setPosExistFlag(boolean flag) {
		posExistFlag = flag;
	}

	/**
	 * The argument is only logged. Exceptions from close are caught so the flags below are reset
	 * in every case. Because this runs synchronously, other threads see DISCONNECTING only while
	 * close is in progress.
	 */
	protected void disConnect2(String f) {
		Logger.logDebug("<<<<<<<<<<<<disConnect start: " + f);
		connectionState = ConnectionState.DISCONNECTING;
		try {
			if (posDevice != null && autoDisconnect) {
				posDevice.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		amountFlag = false;

		setTradeFlag(false);
		Logger.logDebug("disConnect end>>>>>>>>>>>");
		connectionState = ConnectionState.DISCONNECTED;
	}

	/**
	 * SdkUtil.init runs before the null check, so it is called even with a null context. The same
	 * context returns true at once, and no port returns false. Switching to a different context
	 * with an audio port first tears down the audio receiver. The port's initContext result is
	 * returned.
	 */
	public boolean setConext(Context context){
		this.appContext = context;
		SdkUtil.init(context, QPOSService.getSdkVersion());
		if(context==null){
			return false;
		}
		if(this.context != null && this.context.equals(context)){
			return true;
		}
		if(posDevice == null){
			Logger.logDebug("audio---pos null--------------");
			return false;
		}
		if(this.context != null && !this.context.equals(context)){
			if(posDevice instanceof AudioPosDevice){
				closeAudio();
			}else{
				Logger.logDebug("setConext nnnnnnnn----------------- ");

			}
		}
		this.context = context;
		boolean flag = posDevice.initContext(context);
		return flag;
	}

	/**
	 * Tears down the link first; the receiver is unregistered only when a context and a receiver
	 * both exist.
	 */
	public void closeAudio() {
		disConnect2("closeAudio");
		if (context == null) {
			return;
		}
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}

	}

	/**
	 * BroadcastReceiver when insert/remove the device of audio
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.logDebug("onReceive action : " + action);
			Logger.logDebug("--- : " + Intent.ACTION_HEADSET_PLUG);
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				Logger.logDebug("ok ok ok ok " + action);
			}
			// State 0 means unplugged. If nothing was known to be attached, it reports no device;
			// otherwise it forces autoDisconnect, ends any running trade and reports disconnected.
			// State 1 raises the volume (subject to volumeFlag), marks the device present and
			// reports connected.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					Logger.logDebug("state no no: 0");
					if (!posExistFlag) {
						onRequestNoQposDetected();
						return;
					}
					autoDisconnect = true;
					if (isTradeFlag()) {
						disConnect2("MyBroadcastReceiver");
						setTradeFlag(false);
					}
					setPosExistFlag(false);
					onRequestQposDisconnected();
				} else if (intent.getIntExtra("state", 0) == 1) {
					Logger.logDebug("state ok ok: 1");
					setVolume(getContext());
					setPosExistFlag(true);
					onRequestQposConnected();
				}
			}
		}

	}

	/**
	 * Opens the port, sends the fixed cancel command with timeout 5 and waits up to 5 for the
	 * reply. Success depends on checkCmdId. A reply with command id 32 counts as success but also
	 * raises DEVICE_RESET there.
	 */
	protected boolean sendCancelCommand(PosPort pos) {
		boolean err = openDevice(1);
		if (!err) {
			return false;
		}
		PosCommand dc = new PosCommand(32, 0, 0, 5);
		pos.send(dc);
		PosResponse uc = pos.receive(5);
		boolean f = checkCmdId(uc);
		return f;
	}

	/**
	 * Differs from sendCancelCommand in two ways. A missing reply returns false without calling
	 * checkCmdId, so no TIMEOUT is reported and no disconnect happens. With isCheckCmdID false,
	 * any reply counts as success.
	 */
	protected boolean trySendCancelCommand(PosPort pos, boolean isCheckCmdID) {
		boolean err = openDevice(1);
		if (!err) {
			return false;
		}
		PosCommand dc = new PosCommand(32, 0, 0, 5);
		pos.send(dc);
		PosResponse uc = pos.receive(5);
		if (uc == null) {
			return false;
		}
		boolean f = true;
		if (isCheckCmdID) {
			f = checkCmdId(uc);
		}
		return f;
	}

	public boolean connectBluetoothDevice(boolean isAutoConnect, int timeout,
			String addr) {
		return connectBluetoothInternal(isAutoConnect, timeout, addr);
	}

	/**
	 * Refuses while a trade runs and reports DEVICE_BUSY. For Bluetooth port types with a
	 * non-empty address, it replaces the port's address only when it differs from the stored one,
	 * then opens synchronously. A null or empty address is stored on the port and the call returns
	 * false. Any other port type reports UNKNOWN.
	 */
	private boolean connectBluetoothInternal(boolean autoConnect, int timeout, String address) {
		Logger.logDebug("DspFingerPrint connectBT blueToothAddress: " + address);
		if(posDevice == null){
			return false;
		}
		boolean flag = isTradeFlag();
		if (flag) {
			
			onError2(ErrorState.DEVICE_BUSY);
			return false;
		}

		posDevice.setAutoConnect(autoConnect);
		posDevice.setBondTime(timeout);


			// Only these port classes accept a Bluetooth address; a USB port falls through to the
			// UNKNOWN error.
			if (posDevice instanceof VPosBluetoothA ||posDevice instanceof VPosBluetoothB ||posDevice instanceof BluetoothPosDevice) {
				if (address != null && !"".equals(address)
					) {
					bluetoothAddress = address;
					if(posDevice.getBluetoothAddress() != null && !posDevice.getBluetoothAddress().equals("")){
						if(address.equals(posDevice.getBluetoothAddress())){
						}else{
							Logger.logErrorTagged(">>>>>>>>>>>>>two buletooth");
							posDevice.setBluetoothAddress(address);

						}
					}else{
						Logger.logErrorTagged("++++++++++++++++++++++++++");
						posDevice.setBluetoothAddress(address);
					}

					// Marks the device busy for the duration of the open, so a concurrent connect
					// gets DEVICE_BUSY; waitBluetoothConnect clears the flag again.
					setTradeFlag(true);
					boolean waitf = waitBluetoothConnect();
					return waitf;
				}
				else {
					posDevice.setBluetoothAddress(address);
					return false;
				}
			} else {
				Logger.logInfo("connectBT: is not VPosBluetooth");
				onError2(ErrorState.UNKNOWN);
				setTradeFlag(false);
				return false;
			}
	

	}

	/**
	 * One openDevice attempt. The trade flag is cleared whether or not it succeeds, and presence
	 * is set only on success. On failure openDevice has already reported the missing device, and
	 * an exception reports UNKNOWN instead.
	 */
	private boolean waitBluetoothConnect() {
		try {

			boolean err = openDevice(1);
			Logger.logDebug("connect bluetooth end");
			setTradeFlag(false);
			if (!err)
				return false;
			setPosExistFlag(true);
			return err;
		} catch (Exception ex) {
			onError2(ErrorState.UNKNOWN);
			return false;
		}

	}

	
	/**
	 * Ends any running trade, then calls connectBT(null). Every path of connectBluetoothInternal
	 * returns false for a null address, so once the instance exists this resets serialIndex to 0
	 * and returns true. The port's stored address is set to null along the way.
	 */
	public boolean disconnectBT() {
		Logger.logDebug("DspFingerPrint disconnect buletooth");
		if (instance == null)
			return false;
		if (isTradeFlag()) {
			disConnect2("disconnectBT");
			setTradeFlag(false);
		}
		boolean isDisConnect = connectBT(null);
		setPosExistFlag(false);
		if(!isDisConnect){
			serialIndex=0;
		}
		return !isDisConnect;


	}

	/**
	 * Always connects with auto-connect on and bond time 30.
	 */
	public boolean connectBT(String address) {
		boolean isAutoConnect = true;
		int timeout = 30;
		return connectBluetoothInternal(isAutoConnect, timeout, address);
	}

	protected void onRequestSetAmount() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRequestSetAmount();
			}
		});

	}

	/**
	 * Ends any running trade and clears presence before posting. The posted task sleeps half a
	 * second on the handler's thread when a listener is set, or logs when none is.
	 */
	protected void onRequestQposDisconnected() {
		Logger.logDebug("onRequestQposDisconnected");


		if (isTradeFlag()) {
			disConnect2("onRequestQposDisconnected");
			setTradeFlag(false);
		}
		setPosExistFlag(false);
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				else
					Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
			}
		});
	}

	private static final boolean debugEnabled = false;

	/**
	 * goodFlag selects console instead of trade in doKeyboardTrade and stops resetPosStatus from
	 * sending the cancel command.
	 */
	protected boolean isGoodFlag() {
		return this.goodFlag;
	}

	protected void setGoodFlag(boolean isByGood) {
		this.goodFlag = isByGood;
	}

	private boolean goodFlag = false;

	/**
	 * Returns true at once when no device is present. Otherwise it marks resetState RESETING while
	 * exit sends a cancel, so startBusiness refuses new work and checkCmdId stays quiet about
	 * timeouts. It returns the cancel result, which stays false when goodFlag is set. Exceptions
	 * are swallowed, and serialIndex is reset to 0 on every path past the presence check.
	 */
	public boolean resetPosStatus() {
		Logger.logDebug("dpsFingerPrint resetPosStatus");
		if (instance == null)
			return false;
		boolean f = false;
		connectionState = ConnectionState.UNKNOW;
		resetState = ResetState.INIT;
		if (!posExistFlag)
			return true;
		try {
			if (!isGoodFlag()) {
				resetState = ResetState.RESETING;
				f = exit();
				if (f)
					serialIndex = 0;
				resetState = ResetState.RESETED;
			}
			disConnect2("resetPosStatus");
		} catch (Exception e) {
		}
		setTradeFlag(false);
		serialIndex = 0;
		return f;
	}

	/**
	 * Releases the port before posting, so the listener finds the device free. The table may be
	 * null when the reply carried a non-zero result.
	 */
	protected void onFingerPrintTransmit(final Hashtable<String, String> fingerData) {
		disConnect2("onFingerPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFingerPrintTransmit(fingerData);
			}
		});
	}

	/**
	 * Releases the port through disConnect2 before posting to the handler.
	 */
	protected void onFingerEnrollTransmit(final String fingerData) {
		disConnect2("onFingerErollPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}

	/**
	 * Releases the port through disConnect2 before posting to the handler.
	 */
	protected void onFingerPenetrate(final String fingerData) {
		disConnect2("onFingerPenetrate");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}

	/**
	 * Called from parseDeviceInfo on the worker thread; the disconnect happens there, and the
	 * delivery happens on the handler's thread.
	 */
	protected void onQposInfoResult(final Hashtable<String, String> posInfoData) {
		disConnect2("onQposInfoResult");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onQposInfoResult(posInfoData);
			}
		});
	}

	/**
	 * Marks the device present and then closes the port through disConnect2 when autoDisconnect is
	 * on. It blocks the calling thread for 500 ms before posting, and returns after that sleep
	 * when no handler exists.
	 */
	protected void onRequestQposConnected() {
		Logger.logDebug("onRequestQposConnected");
		setPosExistFlag(true);
		disConnect2("onRequestQposConnected");
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
			}
		});
	}

	/**
	 * Clears the port's stored Bluetooth address to "", so the next connectBluetoothInternal call
	 * takes the branch that sets the address afresh. posDevice must exist here.
	 */
	protected void onRequestNoQposDetected() {
		Logger.logDebug("onRequestNoQposDetected");
		if (instance == null)
			return;


		if (isTradeFlag()) {
			disConnect2("onRequestNoQposDetected");
			setTradeFlag(false);
		}
		posDevice.setBluetoothAddress("");
		setPosExistFlag(false);
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRequestNoQposDetected();
				else
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
			}
		});
	}

	/**
	 * The parameter is overwritten with 1, so exactly one open attempt is made and the retry sleep
	 * is never reached. An exception counts as failure. On failure, a serial port whose link is
	 * not ready but whose port is available returns false with no callback. Every other failure
	 * reports no device detected and clears the trade flag. True means the port is open.
	 */
	private boolean openDevice(int tryCount) {
		boolean error = false;
		// only a single attempt is made
		tryCount = 1;

		try {
			for (int i = 0; i < tryCount && posDevice != null; i++) {
				error = posDevice.open();
				if (error) {
					break;
				}
				if (tryCount > 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Logger.logDebug("open exception");
			error = false;
			e.printStackTrace();
		}


		if (!error) {
			if (posDevice instanceof SerialPosDevice) {
				if (!((SerialPosDevice) posDevice).isSerialReady() && posDevice.isPortAvailable()){
					return error;
				}
			}
			onRequestNoQposDetected();
			Logger.logDebug("bollean open false");
			setTradeFlag(error);
		}
		return error;
	}

	/**
	 * Checks run in order: the instance exists; a handler is created if missing; a listener is
	 * required; and the method waits for an ongoing disconnect. A busy device is torn down and an
	 * exit-trade thread is started, returning false, so the caller must retry. If the device is
	 * not yet present, the port is opened only when Bluetooth is not reported enabled. With
	 * Bluetooth enabled the device counts as ready without opening.
	 */
	private boolean checkPosReady() {

		boolean isDeviceReady = false;
		Logger.logErrorTagged("QPOSService isPosExistFlag");
		if (instance == null) {
			isDeviceReady = false;
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
			onError2(ErrorState.UNKNOWN);
			return isDeviceReady;
		}

		if (handler == null)
			handler = new Handler();
		if (listener == null) {
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
			onError2(ErrorState.UNKNOWN);
			return isDeviceReady;
		}

		int i = 0;
		// Polls every 10 ms. Because the loop test is i++ != 200, the body runs 201 times (values
		// 0 to 200), giving about 2 seconds before it gives up waiting and carries on.
		if (connectionState == ConnectionState.DISCONNECTING) {

			do {
				if (connectionState == ConnectionState.DISCONNECTED)
					break;
				if (connectionState == ConnectionState.UNKNOW) {
					onError2(ErrorState.UNKNOWN);
					return isDeviceReady;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (i++ != 200);
		}
		// Business code 30020 runs exit on a new thread, which reports DEVICE_BUSY and sends the
		// cancel command; resetState stays RESETING until that thread finishes.
		if (isTradeFlag()) {
			resetState = ResetState.RESETING;
			disConnect2("isPosExistFlag");
			// exit trade
			startBusinessThread(30020);
			return isDeviceReady;
		}
		i = 0;
		Logger.logErrorTagged("isTradeFlag: " + isTradeFlag());

		// Reached only when the flag was false at the check above, so this runs only if another
		// thread sets it in between. Each pass calls disConnect2, which clears it, and DEVICE_BUSY
		// follows after 201 passes.
		while (isTradeFlag()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (i++ == 200) {
				onError2(ErrorState.DEVICE_BUSY);
				return isDeviceReady;
			}
			Logger.logErrorTagged("QPOSService isPosExistFlag disConnect()");
			disConnect2("isPosExistFlag");
		}
		Logger.logErrorTagged("posExistFlag: " + posExistFlag);
		if (!posExistFlag) {
			boolean f = false;
			if (!getBluetoothState()) {
				Logger.logErrorTagged("posExistFlag getBluetoothState(): "
						+ getBluetoothState());
				f = openDevice(1);
				if (!f)
					onRequestNoQposDetected();
			} else {
				f = true;
			}
			isDeviceReady = f;
			return isDeviceReady;
		} else {
			isDeviceReady = true;
		}
		return isDeviceReady;
	}

	/**
	 * Sequence number placed in front of each frame by escapeData and incremented after each
	 * frame. Failure paths decrement it so a retried exchange reuses the number. resetPosStatus
	 * and disconnectBT reset it to 0, and toHexSerial wraps it at 256.
	 */
	private int serialIndex = 0;

	private void setBusinessStatus(int businessStatus) {
		this.businessStatus = businessStatus;
	}

	/**
	 * Gives two hex digits for the frame's sequence byte. Value 256 wraps to "00" and also resets
	 * serialIndex. The values 0x11, 0x13 and 0x1B get the same escape pairs as data bytes.
	 * Examples: 5 gives "05", 16 gives "10", 0x11 gives "1B12", and 0x2A gives lowercase "2a"
	 * because Integer.toHexString is used.
	 */
	private String toHexSerial(int aSerial) {
		String b = "";
		if (aSerial == 256) {
			aSerial = 0;
			serialIndex = 0;
			b = "00";
		} else if (aSerial >= 0 && aSerial < 16) {
			b = "0" + Integer.toHexString(aSerial);
		} else if (aSerial == 0x11) {
			b = "1B12";
		} else if (aSerial == 0x1b) {
			b = "1B1B";
		} else if (aSerial == 0x13) {
			b = "1B14";

		} else {
			b = Integer.toHexString(aSerial);
		}
		return b;
	}

	/**
	 * Undoes the escaping in a hex string two characters at a time: 1B1B becomes 1B, 1B12 becomes
	 * 11 and 1B14 becomes 13, and l shrinks by 2 for each pair removed. After a collapse the scan
	 * moves past the restored byte, so "1B1B1B12" becomes "1B11". A 1B followed by any other byte,
	 * such as the "1B03" trailer, or a 1B that is last, stays unchanged. The input must have an
	 * even length.
	 */
	public static String getOriData(String buf) {
		int l = buf.length();
		StringBuilder sa = new StringBuilder();
		sa.append(buf);
		for (int b = 0; b < l; b = b + 2) {
			String per = sa.substring(b, b + 2);
			if (per.equals("1B") && b + 2 != l) {
				if (sa.substring(b + 2, b + 4).equals("1B")) {
					sa.replace(b, b + 2, "1B");
					sa.replace(b + 2, b + 4, "");
					l = l - 2;
					Logger.logInfo("1B1B->1B" + "======" + b);
				} else if (sa.substring(b + 2, b + 4).equals("12")) {
					sa.replace(b, b + 2, "11");
					sa.replace(b + 2, b + 4, "");
					l = l - 2;
					Logger.logInfo("1B12->11" + "======" + b);
				} else if (sa.substring(b + 2, b + 4).equals("14")) {
					sa.replace(b, b + 2, "13");
					sa.replace(b + 2, b + 4, "");
					l = l - 2;
					Logger.logInfo("1B14->13" + "======" + b);
				}

			}
		}
		return sa.toString();
	}

	/**
	 * Running total of escaped bytes across all frames; only logged and only ever increased.
	 */
	private int escapeCount = 0;

	/**
	 * no escape 1B->1B1B, 11->1B12,13->1B14; escape 1B1B->1B, 1B12->11,
	 * 1B14->13
	 */
	private String escapeData(String data) {
		String b = "";
		int dataC = 0;
		// Taken before anything else, because toHexSerial may wrap serialIndex to 0 at 256 before
		// the increment at the end.
		b = toHexSerial(serialIndex);
		data = data.toUpperCase();
		Logger.logDebug("data====" + data);
		dataC = calcCrc16(HexUtil.hexToBytes(data), data.length() / 2);

		Logger.logDebug("crc===:" + dataC);
		// Swaps the two CRC bytes: 0x1234 becomes 0x3412. A CRC of 0x1200 becomes 0x0012, which
		// the loop below pads to "0012".
		dataC = ((dataC & 0xff) << 8) | (dataC >> 8);
		String crc = Integer.toHexString(dataC);
		while (crc.length() < 4) {
			crc = "0" + crc;
		}
		Logger.logInfo("dataC: " + crc);

		StringBuilder s = new StringBuilder();
		s = s.append(data);
		int len = s.length();
		Logger.logInfo("len==" + len);
		// Each match replaces the byte with 1B, inserts the second byte of the pair and jumps past
		// it, so an inserted 1B is not escaped again. len grows by 2 each time so the scan still
		// reaches the end.
		for (int j = 0; j < len; j = j + 2) {
			String str = s.substring(j, j + 2);
			if (str.equals("11")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "12");
				j = j + 2;
				escapeCount++;
				Logger.logErrorTagged("11->1B12" + "===" + escapeCount);
			} else if (str.equals("13")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "14");
				j = j + 2;
				escapeCount++;
				Logger.logErrorTagged("13->1B14" + "======" + escapeCount);
			} else if (str.toUpperCase().equals("1B")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "1B");
				j = j + 2;
				escapeCount++;
				Logger.logErrorTagged("1B->1B1B" + "======" + escapeCount);

			}
		}
		Logger.logErrorTagged("bufChange+++" + escapeCount);
		data = s.toString();
		Logger.logInfo("data s: " + data);
		data = b + data + crc + "1B03";
		serialIndex++;

		Logger.logInfo("data e: " + data + " ===aSerial: " + serialIndex);

		return data;
	}

	/**
	 * Synchronized on the instance, so only one caller at a time runs a synchronous exchange.
	 * openDevice runs even if checkPosReady already opened the port. The exchange runs on the
	 * caller's thread, and exceptions from receiveData reach the caller. On success the port is
	 * released and the unescaped payload is returned.
	 */
	public synchronized String FingerTrasmission(String data, int timeout) {
		responseData = "";
		errorFlag = false;
		if (!checkPosReady()) {
			return null;
		}
		boolean err = openDevice(1);
		if (!err) {
			return null;
		}
		this.timeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		responseData = receiveData(data, timeout);

		// receiveData sets errorFlag on every null return, so this loop ends on its first pass. On
		// error it rolls serialIndex back so the failed frame number is reused and returns null;
		// otherwise it returns the data.
		do {
			if (errorFlag) {
				serialIndex--;
				return null;
			}

		} while (responseData == null);

		Logger.logInfo("return per====" + responseData);
		disConnect2("FingerTrasmission");
		return responseData;
	}

	/**
	 * Same sequence as FingerTrasmission but through receivePenetrateData, and the timeout field
	 * is not updated.
	 */
	public synchronized String FingerPenetrate(String data, int timeout) {
		responseData = "";
		errorFlag = false;
		Logger.logInfo("触发透传");
		if (!checkPosReady()) {
			return null;
		}
		boolean err = openDevice(1);
		if (!err) {
			return null;
		}
		setDoTradeMode(DoTradeMode.COMMON);
		responseData = receivePenetrateData(data, timeout);

		do {
			if (errorFlag) {
				serialIndex--;
				return null;
			}

		} while (responseData == null);

		Logger.logInfo("return per====" + responseData);
		disConnect2("onFingerPenetrate");
		return responseData;
	}

	public void clearBluetoothBuffer() {
		if (bluetoothScanner != null) {
			bluetoothScanner.clearBuffer();
		}
	}

	/**
	 * Sends the same fixed command as getSerialNumber, but asynchronously; the parsed fields
	 * arrive through onFingerPrintTransmit.
	 */
	public void getFingerInfo(int timeout) {
		getFingerTrasmission("0501002F", timeout);
	}

	/**
	 * Opens the port and stores the command and timeout in fields for the worker thread. It does
	 * not call checkPosReady, so handler and listener must already be set, and openDevice's
	 * failure callback needs posDevice.
	 */
	public void getFingerTrasmission(final String cmd, final int timeout) {
		boolean err = openDevice(1);
		if (!err) {
			return;
		}
		this.data = cmd;
		Logger.logErrorTagged("-----1----" + cmd);
		this.timeout = timeout;
		startBusiness(BusinessMode.Business_GetDspFingerPrint_Info);

	}

	/**
	 * Runs on the caller's thread and returns null when the port cannot be opened.
	 */
	public String getModuleAndSerial(final String cmd, final int timeout, final int type) {
		boolean err = openDevice(1);
		if (!err) {
			return null;
		}
		this.data = cmd;
		this.timeout = timeout;
		return getModuleAndSerialInternal(data, timeout, type);
	}

	/**
	 * Reset at the start of each sendPackets call; they track the position of the next
	 * 512-character piece.
	 */
	private int packetOffset = 0;
	private int packetIndex = 0;

	/**
	 * Input up to 511 hex characters goes as one command prefixed "FF". Longer input goes as
	 * 512-character (256-byte) pieces, each prefixed with a two-digit piece index, then a final
	 * piece prefixed "FF0000". Only the last reply is returned, because intermediate replies are
	 * overwritten. Example: 1200 characters go as piece 00 (512), piece 01 (512) and a final 176
	 * characters.
	 */
	private PosResponse sendPackets(String paras, int timeOutSec) {
		PosCommand dc = null;
		PosResponse uc = null;
		packetOffset = 0;
		packetIndex = 0;
		String bugParas = paras;
		if (paras.length() >= 512) {

			// The test uses "more than 512 left", so a remainder of exactly 512 characters goes in
			// the final "FF0000" piece. A 512-character input therefore goes as one final piece.
			while (packetOffset <= bugParas.length()
					&& bugParas.length() - packetOffset > 512) {
				Logger.logInfo("begin sc");

				paras = bugParas.substring(packetOffset, packetOffset
						+ 512);
				String index = Integer.toHexString(packetIndex);
				// Only indexes 1 to 15 get "0000" after the index. Index 0 gives "00", which is
				// skipped by the equals check, and indexes from 16 up are already two digits and
				// skip this block.
				if (index.length() < 2) {
					index = "0" + index;
					if (!index.equals("00")) {
						paras = "0000" + paras;
					}
				}
				dc = new PosCommand(65, 160, 10 + timeOutSec,
						HexUtil.hexToBytes(index + paras));
				posDevice.send(dc);
				// Intermediate pieces wait 15 plus the timeout for a reply; the final piece waits
				// 5 plus the timeout.
				uc = posDevice.receive(15 + timeOutSec);

				packetOffset += 512;
				packetIndex++;
				Logger.logInfo("next sc");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			paras = bugParas.substring(packetOffset, bugParas.length());
			dc = new PosCommand(65, 160, 10 + timeOutSec,
					HexUtil.hexToBytes("FF0000" + paras));

			posDevice.send(dc);
			uc = posDevice.receive(5 + timeOutSec);
		} else {
			dc = new PosCommand(65, 160, 10 + timeOutSec,
					HexUtil.hexToBytes("FF" + paras));
			posDevice.send(dc);
			uc = posDevice.receive(5 + timeOutSec);
		}
		return uc;
	}

	/**
	 * Splits the raw hex into 2048-character (1024-byte) pieces and frames each one separately
	 * with escapeData, so each piece gets its own sequence byte and CRC. The four-byte header
	 * depends on position: first of several, middle, last, or the only piece. Example: 5000
	 * characters give pieces at 0 (first), 2048 (middle) and a final 904. Exactly 2048 characters
	 * is sent as a single piece.
	 */
	private PosResponse sendChunkedPackets(PosPort pos, String paras, int timeOutSec) {
		PosResponse uc = null;
		int bufCPacket = 0;

		String firParas = paras;
		if (firParas.length() > 2048) {
			while (bufCPacket <= firParas.length()
					&& firParas.length() - bufCPacket > 2048) {
				paras = firParas.substring(bufCPacket, bufCPacket + 2048);
				if (bufCPacket == 0) {
					paras = "00000241" + escapeData(paras);
				} else {
					paras = "00000201" + escapeData(paras);
				}
				uc = sendPackets(paras, timeOutSec);
				// A missing reply to any non-final piece reports TIMEOUT and stops; the final
				// reply is returned unchecked for the caller to validate.
				if (uc == null) {
					onError2(ErrorState.TIMEOUT);
					return null;
				}
				bufCPacket += 2048;

				// Result 0xb5 stops with RC_DIFFERENT. Result 0xad goes straight to the next
				// piece, and any other result also moves on after logging.
				if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb5) {
					onError2(ErrorState.RC_DIFFERENT);
					return null;
				}

				if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xad) {
					continue;
				}

				Logger.logErrorTagged("bufPac+++" + bufCPacket);

			}
			paras = firParas.substring(bufCPacket, firParas.length());
			paras = "00000221" + escapeData(paras);

			uc = sendPackets(paras, timeOutSec);
		} else {
			paras = "00000261" + escapeData(firParas);
			uc = sendPackets(paras, timeOutSec);

		}

		return uc;

	}

	/**
	 * Runs on the worker thread. After checkCmdId accepts the reply, the whole reply is turned
	 * into hex and three tagged fields are read in order: tag "29", then "2B" searched after it,
	 * then "2A". For each tag, the four hex digits after it go through HexUtil.swapHexBytes and
	 * are parsed in base 16 to give a byte count. The field is twice that many hex digits, decoded
	 * by hexToAscii.
	 */
	private void doGetFingerInfo(String paras, int timeout) {
		PosResponse uc = null;

		uc = sendChunkedPackets(posDevice, paras, timeout);

		Logger.logInfo("uc: " + uc.length());
		boolean err = checkCmdId(uc);
		if (!err)
			return;
		Hashtable<String, String> fingerId = new Hashtable<String, String>();
		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		String productInstro = "";
		String sensorPro = "";
		String softPro = "";
		if (a.contains("29") || a.contains("2B") || a.contains("2A")) {
			int productIndex = a.indexOf("29");
			int produceLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(productIndex + 2,
							productIndex + 6)), 16);
			productInstro = a.substring(productIndex + 6, productIndex + 6
					+ produceLen * 2);
			productInstro = HexUtil.hexToAscii(productInstro);
			a = a.substring(productIndex + 6 + produceLen * 2);
			int sensorIndex = a.indexOf("2B");
			int sensorLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(sensorIndex + 2,
							sensorIndex + 6)), 16);
			sensorPro = a.substring(sensorIndex + 6, sensorIndex + 6
					+ sensorLen * 2);
			sensorPro = HexUtil.hexToAscii(sensorPro);

			a = a.substring(sensorIndex + 6 + sensorLen * 2);
			int softIndex = a.indexOf("2A");
			int softLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(softIndex + 2,
							softIndex + 6)), 16);
			softPro = a.substring(softIndex + 6, softIndex + 6 + softLen * 2);
			softPro = HexUtil.hexToAscii(softPro);
			fingerId.put("productPro", productInstro);
			fingerId.put("sensorPro", sensorPro);
			fingerId.put("softwarePro", softPro);
		}

		// A zero result delivers the table, which stays empty when none of the tags appear; any
		// other result delivers null. Both paths release the port through onFingerPrintTransmit.
		if (uc.getResult() == 0 && fingerId != null) {
			onFingerPrintTransmit(fingerId);

		} else {

			onFingerPrintTransmit(null);

		}
	}

	/**
	 * Parses the same tagged fields as doGetFingerInfo, then cuts two pieces out of the product
	 * text. moduleNumber runs from "Product Name:" up to "Board", and serialNumber from "OEM S/N:"
	 * up to "OEM P/N:". Each piece begins at the label itself, so "OEM S/N:123 OEM P/N:" yields
	 * "OEM S/N:123 ".
	 */
	private String getModuleAndSerialInternal(String paras, int timeout, int type) {
		String serialNumber = "";
		String moduleNumber = "";
		String productInstro = "";
		PosResponse uc = null;
		uc = sendChunkedPackets(posDevice, paras, timeout);
		Logger.logInfo("uc: " + uc);

		boolean err = checkCmdId(uc);
		if (!err)
			return null;
		Hashtable<String, String> fingerId = new Hashtable<String, String>();
		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		String sensorPro = "";
		String softPro = "";
		

		if (a.contains("29") || a.contains("2B") || a.contains("2A")) {
			int productIndex = a.indexOf("29");
			int produceLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(productIndex + 2,
							productIndex + 6)), 16);
			productInstro = a.substring(productIndex + 6, productIndex + 6
					+ produceLen * 2);
			productInstro = HexUtil.hexToAscii(productInstro);
			
			a = a.substring(productIndex + 6 + produceLen * 2);
			int sensorIndex = a.indexOf("2B");
			int sensorLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(sensorIndex + 2,
							sensorIndex + 6)), 16);
			sensorPro = a.substring(sensorIndex + 6, sensorIndex + 6
					+ sensorLen * 2);
			sensorPro = HexUtil.hexToAscii(sensorPro);

			a = a.substring(sensorIndex + 6 + sensorLen * 2);
			int softIndex = a.indexOf("2A");
			int softLen = Integer.parseInt(
					HexUtil.swapHexBytes(a.substring(softIndex + 2,
							softIndex + 6)), 16);
			softPro = a.substring(softIndex + 6, softIndex + 6 + softLen * 2);
			softPro = HexUtil.hexToAscii(softPro);
			
			Logger.logDebug("sensorPro:" + sensorPro);
			int moduleIdfir = (productInstro.indexOf("Product Name:"));
			int moduleEnd = (productInstro.indexOf("Board"));
			int serialIdfir = (productInstro.indexOf("OEM S/N:"));
			int serialEnd = (productInstro.indexOf("OEM P/N:"));
			
			moduleNumber = productInstro.substring(moduleIdfir, moduleEnd);
			serialNumber = productInstro.substring(serialIdfir, serialEnd);

		}

		// Types 1 and 2 release the port and return their piece. Any other type rolls serialIndex
		// back and returns null without disconnecting. A non-zero result releases the port, rolls
		// back and returns null.
		if (uc.getResult() == 0 && productInstro != null) {
			if(type == 1){
				disConnect2("doGetSerialAndModuleInfo");
				return serialNumber;
			}else if(type == 2){
				disConnect2("doGetSerialAndModuleInfo");
				return moduleNumber;
			}else {
				serialIndex--;
				return null;
			}

		} else {
			disConnect2("doGetSerialAndModuleInfo");
			serialIndex--;
			return null;
		}
		
	}

	private int dataProgress = 0;
	/**
	 * Result of the current synchronous exchange; reset to "" at its start.
	 */
	private String responseData;
	private String transmitData;

	public int getDataProgress() {
		return dataProgress;
	}

	/**
	 * Set by receiveData and receivePenetrateData whenever they return null, and read by the
	 * synchronous wrappers to tell failure from data.
	 */
	private boolean errorFlag = false;

	/**
	 * Uppercase digit table, indexed by nibble value, used by byteArray2Hex.
	 */
	static final String HEX_CHARS = "0123456789ABCDEF";

	/**
	 * Sends the request, validates the reply with checkCmdId and unescapes it. In the unescaped
	 * hex, characters 6 to 7 are a marker: "E1" means a single part, "A1" means the last part, and
	 * anything else means more parts follow. The payload runs from character 10 to 8 characters
	 * before the end. Example: "AABBCCE1DD" + "0102" + "11223344" yields "0102".
	 */
	private String receiveData(String paras, int timeout) {
		PosCommand dc = null;
		PosResponse uc = null;
		StringBuilder buffer = new StringBuilder();

		uc = sendChunkedPackets(posDevice, paras, timeout);

		Logger.logInfo("uc: " + uc);

		if (uc == null) {
			errorFlag = true;
			return null;
		}
		boolean err = checkCmdId(uc);
		if (!err) {
			errorFlag = true;
			return null;
		}

		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		a = getOriData(a);
		if (uc.getResult() == 0) {
			if (a.substring(6, 8).equals("E1")) {
				a = a.substring(10, a.length() - 8);
			} else {
				// Each part's payload is appended once: the first at the top of the loop, later
				// non-final ones at the next pass, and the A1 part inside the body. Each further
				// part is requested with the fixed next-part command and a receive timeout of 10.
				while (!(a.substring(6, 8).equals("A1"))) {
					Logger.logInfo("receive=====:");
					buffer.append(a.substring(10, a.length() - 8));
					dc = new PosCommand(34, 0, 0, 15);
					posDevice.send(dc);
					uc = posDevice.receive(10);
					if (uc == null) {
						// With a null reply, checkCmdId disconnects and reports TIMEOUT unless a
						// reset is running.
						checkCmdId(uc);
						errorFlag = true;
						return null;
					}
					a = getOriData(HexUtil.byteArray2Hex(uc.getBytes(0, uc.length())));
					if (a.substring(6, 8).equals("A1"))
						buffer.append(a.substring(10, a.length() - 8));
					Logger.logDebug("second:===" + a);
				}
				a = buffer.toString();
			}
			Logger.logDebug("build====" + buffer.length());
			Logger.logInfo("a:" + a);
			return a;
		} else {
			// Non-zero results map to errors: 0xb5 RC_DIFFERENT, 0xfa TIMEOUT, 0xb6
			// TRANSMISSION_ERROR, 0xb4 RC_SAME, 0xff ILVERR_ERROR. Other values set errorFlag with
			// no callback.
			if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb5) {
				onError2(ErrorState.RC_DIFFERENT);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xfa) {
				Logger.logErrorTagged("========fa");
				onError2(ErrorState.TIMEOUT);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb6) {
				onError2(ErrorState.TRANSMISSION_ERROR);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb4) {
				onError2(ErrorState.RC_SAME);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xff) {
				onError2(ErrorState.ILVERR_ERROR);
			}

			errorFlag = true;
			return null;
		}

	}

	/**
	 * AES in ECB mode without padding. The content hex must decode to a multiple of 16 bytes, or
	 * Cipher.doFinal throws. The cipher text is returned as raw bytes.
	 */
	public static byte[] encrypt(String content, String strKey) throws Exception {
		SecretKeySpec skeySpec = buildAesKey(strKey);

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(HexUtil.hexToBytes(content));

		return encrypted;
	}

	/**
	 * Mirror of encrypt with the same key derivation; the plain bytes come back as a hex string.
	 */
	public static String decrypt(byte[] content, String strKey) throws Exception {
		SecretKeySpec skeySpec = buildAesKey(strKey);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] original = cipher.doFinal(content);
		String originalString = HexUtil.byteArray2Hex(original);
		return originalString;
	}

	/**
	 * Copies at most the first 16 key bytes into a zeroed array, so a shorter key is zero-filled
	 * and a longer one is cut to 16 bytes. An 8-byte key hex therefore yields an AES-128 key whose
	 * last 8 bytes are zero.
	 */
	private static SecretKeySpec buildAesKey(String strKey) throws Exception {
		byte[] arrBTmp = HexUtil.hexToBytes(strKey);
		byte[] arrB = new byte[16];
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}
		SecretKeySpec skeySpec = new SecretKeySpec(arrB, "AES");
		return skeySpec;
	}

	/**
	 * Two uppercase digits per byte, high nibble first; null gives null. Masking before the shift
	 * avoids sign extension, so (byte) 0xF0 gives "F0" and 0x1B gives "1B".
	 */
	public static String byteArray2Hex(final byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(
					HEX_CHARS.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Appends the text to the app-private file "fingerMsg.txt" through Context.MODE_APPEND and
	 * shows a toast. Toast.makeText needs a thread with a Looper, and a null message returns
	 * before anything is opened.
	 */
	private void write(String msg) {
		BufferedWriter writer = null;
		if (msg == null) {
			return;
		}
		try {
			FileOutputStream fos = context.openFileOutput("fingerMsg.txt",
					Context.MODE_APPEND);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write(msg);
			Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same reply handling and error mapping as receiveData, except that it resets errorFlag itself
	 * at the start.
	 */
	private String receivePenetrateData(String paras, int timeout) {

		errorFlag = false;
		StringBuilder buffer = new StringBuilder();
		PosCommand dc = null;
		PosResponse uc = null;

		uc = sendChunkedPackets(posDevice, paras, timeout);
		if (uc == null) {
			errorFlag = true;
			return null;
		}
		boolean err = checkCmdId(uc);
		if (!err) {
			errorFlag = true;
			return null;
		}

		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		a = getOriData(a);
		Logger.logInfo("a===" + a);
		if (uc.getResult() == 0) {
			if (a.substring(6, 8).equals("E1")) {
				a = a.substring(10, a.length() - 8);
			} else {
				while (!(a.substring(6, 8).equals("A1"))) {
					buffer.append(a.substring(10, a.length() - 8));
					dc = new PosCommand(34, 0, 0, 15);
					posDevice.send(dc);
					uc = posDevice.receive(10);
					if (uc == null) {
						checkCmdId(uc);
						errorFlag = true;
						return null;
					}
					a = getOriData(HexUtil.byteArray2Hex(uc.getBytes(0, uc.length())));
					if (a.substring(6, 8).equals("A1"))
						buffer.append(a.substring(10, a.length() - 8));
					Logger.logDebug("second:===" + a);

				}
				a = buffer.toString();
				Logger.logErrorTagged("all++++++" + a);
			}

			Logger.logDebug("build====" + a.length());
			return a;
		} else {
			if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb5) {
				onError2(ErrorState.RC_DIFFERENT);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xfa) {
				onError2(ErrorState.TIMEOUT);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb6) {
				onError2(ErrorState.TRANSMISSION_ERROR);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xb4) {
				onError2(ErrorState.RC_SAME);
			} else if (HexUtil.toUnsignedValue(new byte[] { uc.getResult() }) == 0xff) {
				onError2(ErrorState.ILVERR_ERROR);
			}
			errorFlag = true;
			return null;
		}

	}

	/**
	 * Hex payload built by lcdShowCustomDisplay and read on the worker thread by
	 * doLcdShowCustomDisplayCmd.
	 */
	private String lcdShowCustomDisplayStr = "";

	private String getLcdShowCustomDisplayStr() {
		return lcdShowCustomDisplayStr;
	}

	private void setLcdShowCustomDisplayStr(String lcdShowCustomDisplayStr) {
		this.lcdShowCustomDisplayStr = lcdShowCustomDisplayStr;
	}

	private void doLcdShowCustomDisplay() {
		boolean err = openDevice(1);
		if (!err)
			return;
		doLcdShowCustomDisplayCmd(posDevice);
	}

	/**
	 * Sends the display text with lcdTimeout as the command timeout and waits up to 5 for a reply.
	 * On an accepted reply it reports success, which releases the port, and then blocks the worker
	 * thread for lcdTimeout seconds (60 gives a 60000 ms sleep). A rejected reply was already
	 * reported by checkCmdId.
	 */
	private void doLcdShowCustomDisplayCmd(PosPort apos) {
		byte[] paras = HexUtil.hexToBytes(getLcdShowCustomDisplayStr());
		PosCommand dc = new PosCommand(65, 16, lcdTimeout, paras);
		apos.send(dc);
		PosResponse uc = apos.receive(5);
		boolean f = checkCmdId(uc);
		if (f) {
			onLcdShowCustomDisplay(f);

			try {
				Thread.sleep(lcdTimeout * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared timeout: lcdShowCustomDisplay and doTrade both overwrite it, and the trade start
	 * calls read it too.
	 */
	private int lcdTimeout = 60;

	/**
	 * Releases the port before posting the result.
	 */
	protected void onLcdShowCustomDisplay(final boolean isSuccess) {
		disConnect2("onLcdShowCustomDisplay");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onLcdShowCustomDisplay(isSuccess);
			}
		});
	}

	public static enum LcdAlignMode {
		LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER;
	}

	/**
	 * Builds an alignment byte (00 left, 20 right, 40 center, default 00), then the caller's hex
	 * text, then a 00 terminator. Centered "4142" becomes "40414200". A null or empty text leaves
	 * the payload empty, which is still sent. The text must already be hex, since the payload goes
	 * through hexToBytes.
	 */
	public void lcdShowCustomDisplay(LcdAlignMode mode, String lcd, int timeout) {
		if (!checkPosReady())
			return;
		String b = "00";
		if (mode == LcdAlignMode.LCD_MODE_ALIGNLEFT) {
			b = "00";
		} else if (mode == LcdAlignMode.LCD_MODE_ALIGNRIGHT) {
			b = "20";
		} else if (mode == LcdAlignMode.LCD_MODE_ALIGNCENTER) {
			b = "40";
		} else {
			b = "00";
		}
		String str = "";
		if (lcd != null && !"".equals(lcd)) {
			str = b + lcd + "00";
		}

		setLcdShowCustomDisplayStr(str);
		lcdTimeout = timeout;
		startBusiness(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
	}

	/**
	 * A null reply disconnects, and reports TIMEOUT only when no reset is running and a device is
	 * present. Ids 36, 136, 65, 66, 73, 67, 137 and 82 are accepted. Any other id disconnects and
	 * is mapped to an error, except 38, which reports nothing. Id 32 returns true but also raises
	 * DEVICE_RESET.
	 */
	protected boolean checkCmdId(PosResponse uc) {
		boolean f = false;
		Logger.logDebug("============== checkCmdID: " + uc);
		if (uc == null) {
			Logger.logErrorTagged("QPOSService checkCmdId disConnect() uc == null");
			disConnect2("checkCmdId disConnect() uc == null");
			if (resetState != ResetState.RESETING && posExistFlag) {
				Logger.logDebug("============== onError(Error.TIMEOUT);");
				onError2(ErrorState.TIMEOUT);
			}
		} else {
			Logger.logErrorTagged("uc+++++++result=="
					+ HexUtil
							.toUnsignedValue(new byte[] { uc.getResult() }));
			if (uc.getCmdId() == 36) {
				f = true;
			} else if (uc.getCmdId() == 136) {
				f = true;
			} else if (uc.getCmdId() == 65) {
				f = true;
				if (uc.length() > 0) {
					if (uc.getByte(0) == (byte) 0) {

					}
				}
			} else if (uc.getCmdId() == 66) {
				f = true;
			} else if (uc.getCmdId() == 73) {
				f = true;
			} else if (uc.getCmdId() == 67) {
				f = true;
			} else if (uc.getCmdId() == 137) {
				f = true;
			} 
			else if(uc.getCmdId()==82){
				f=true;
			} else {
				f = false;
				Logger.logErrorTagged("QPOSService checkCmdId disConnect() 22");
				disConnect2("checkCmdId disConnect()222");
				if (uc.getCmdId() == 38) {
					// no error is reported for this response
				} else if (uc.getCmdId() == 37) {
					onError2(ErrorState.CMD_TIMEOUT);
				} else if (uc.getCmdId() == 41) {
					onError2(ErrorState.MAC_ERROR);
				} else if (uc.getCmdId() == 53) {
					onError2(ErrorState.CMD_NOT_AVAILABLE);
				} else if (uc.getCmdId() == 0) {
					onError2(ErrorState.CMD_NOT_AVAILABLE);
				} else if (uc.getCmdId() == 32) {
					f = true;
					onError2(ErrorState.DEVICE_RESET);
				} else if (uc.getCmdId() == 57) {
					onError2(ErrorState.WR_DATA_ERROR);
				} else if (uc.getCmdId() == 55) {
					onError2(ErrorState.EMV_APP_CFG_ERROR);
				} else if (uc.getCmdId() == 56) {
					onError2(ErrorState.EMV_CAPK_CFG_ERROR);
				} else if (uc.getCmdId() == 48) {
					Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
					onError2(ErrorState.UNKNOWN);
				} else if (uc.getCmdId() == 50) {
					Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
					onError2(ErrorState.UNKNOWN);
				} else {
					Log.i("POS_SDK", "uc command id = " + uc.getCmdId());
					onError2(ErrorState.UNKNOWN);
				}

			}
		}
		Logger.logDebug("checkCmdId rf = " + f);
		// An accepted reply leaves the device marked busy, so every caller that succeeds must
		// reach a disConnect2 to free it for the next operation.
		setTradeFlag(f);
		return f;
	}

	/**
	 * RESETING while a cancel is in flight: startBusiness refuses new work with DEVICE_BUSY, and
	 * checkCmdId suppresses timeout reports. runBusiness sets RESETED after the exit thread.
	 */
	private ResetState resetState = ResetState.INIT;

	private static enum ResetState {
		INIT, RESETING, RESETED
	}

	/**
	 * Closes the port, pauses 50 ms, reopens it and sends the cancel command once, since the loop
	 * runs a single pass. It closes the port again whatever the outcome and returns the cancel
	 * result. Exceptions are only logged.
	 */
	private boolean exit() {
		boolean f = false;
		try {
			disConnect2("exit disConnect() 1");
			Thread.sleep(50);
			f = openDevice(1);
			if (f) {
				for (int i = 0; i < 1; i++) {
					f = sendCancelCommand(posDevice);
					if (f) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		disConnect2("exit disConnect() 2");
		return f;
	}

	/**
	 * Fixed device-info request with timeout 5; the raw reply, possibly null, is handed to
	 * parseDeviceInfo for checking.
	 */
	private PosResponse sendGetDeviceInfoCmd(PosPort pos) {
		PosCommand dc = null;
		PosResponse uc = null;
		dc = new PosCommand(17, 48, 5);
		pos.send(dc);
		uc = pos.receive(5);
		return uc;
	}

	/**
	 * Resets tradeIndex and stores the timeout in lcdTimeout, which the trade start calls receive,
	 * before the worker thread runs business code 30001.
	 */
	public void doTrade(int timeout) {
		Logger.logDebug("QPOSService doTrade: " + timeout);
		if (!checkPosReady())
			return;
		tradeIndex = 0;
		lcdTimeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		startBusiness(BusinessMode.BusinessMode_DO_TRADE);
	}

	/**
	 * startBusiness maps each mode to a numeric business code that runBusiness dispatches on the
	 * worker thread.
	 */
	private static enum BusinessMode {
		Business_DspFingerPrint_Capture, 
		BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY, 
		BusinessMode_DO_TRADE, 
		Business_GetDspFingerPrint_Info,
		Business_DspFingerPrint_Penetrate,
		BusinessMode_GET_POS_INFO,
	}
	
	/**
	 * Waits up to about 2 seconds for another thread's disconnect, rolling serialIndex back if the
	 * state becomes UNKNOW. It refuses work while a reset runs. If a trade is still flagged, it
	 * launches the exit-trade code 30020, which reports DEVICE_BUSY, and returns, so the caller
	 * has to retry. Otherwise it marks the device busy and starts one thread for the mapped code.
	 */
	private void startBusiness(BusinessMode businessMode) {
		Logger.logDebug("BusinessMode: " + businessMode);
		int i = 0;
		if (connectionState == ConnectionState.DISCONNECTING) {

			do {
				if (connectionState == ConnectionState.DISCONNECTED)
					break;
				if (connectionState == ConnectionState.UNKNOW) {
					onError2(ErrorState.UNKNOWN);
					serialIndex--;
					return;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (i++ != 200);
		}
		if (resetState == ResetState.RESETING) {
			onError2(ErrorState.DEVICE_BUSY);
			return;
		}
		resetState = ResetState.INIT;
		if (isTradeFlag()) {
			resetState = ResetState.RESETING;
			disConnect2("onDoTrade(DDDD)");
			// exit trade
			postWhat(30020);			
			setBusinessStatus(30020);
			startBusinessThread(30020);
			return;
		}
		
		// Set before the worker starts, so a second request arriving meanwhile is turned into an
		// exit-trade instead of running concurrently.
		setTradeFlag(true);
		switch (businessMode) {

		case Business_DspFingerPrint_Capture:
			postWhat(30062);
			setBusinessStatus(30062);
			break;
		case Business_GetDspFingerPrint_Info:
			postWhat(30064);
			setBusinessStatus(30064);
			break;
		case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
			postWhat(30017);
			setBusinessStatus(30017);
			break;
		case BusinessMode_DO_TRADE:
			postWhat(30001);
			setBusinessStatus(30001);
			break;
		case Business_DspFingerPrint_Penetrate:
			postWhat(30065);
			setBusinessStatus(30065);
			break;
			
		case BusinessMode_GET_POS_INFO:
			postWhat(30006);
			setBusinessStatus(30006);
			break;
		default:
			break;
		}

		startBusinessThread(businessStatus);
	}

	private void postWhat(int i) {}

	/**
	 * Last business code chosen; passed to startBusinessThread once the switch has set it.
	 */
	private int businessStatus = 0;

	private Context getContext() {
		return this.context;
	}

	/**
	 * Starts a fresh thread per request with no queue; tradeFlag and resetState are the only
	 * guards against overlapping work.
	 */
	private void startBusinessThread(final int what) {
		postWhat(what);
		
		setBusinessStatus(what);
		new Thread() {
			@Override
			public void run() {
				runBusiness(what);
			}
		}.start();
	}

	/**
	 * Each case catches any exception and turns it into a disconnect plus an UNKNOWN report. The
	 * capture and penetrate cases read the data and timeout fields stored by the caller.
	 */
	private void runBusiness(int what) {

		switch (what) {
		case 30001: // do trade
			Logger.logDebug("TradeMsg.MSG_DO_TRADE");
			try {
				doDoTrade();
			} catch (Exception e) {
				disConnect2("MSG_DO_TRADE");
				onError2(ErrorState.UNKNOWN);
			}
			break;
			case 30062: // finger capture
				try {
					receiveData(data, timeout);
				} catch (Exception e) {
					disConnect2("MSG_FINGER_CAPTURE");
					onError2(ErrorState.UNKNOWN);
				}
				break;
					
			case 30064: // finger info
				try {
					Logger.logErrorTagged("-----2----" + data);
					doGetFingerInfo(data,timeout);
				} catch (Exception e) {
					disConnect2("MSG_FINGER_CAPTURE");
					onError2(ErrorState.UNKNOWN);
				}
				break;
			case 30065: // finger penetrate
				Logger.logDebug("TradeMsg.MSG_FINGER_Penetrate");
				try {
					receivePenetrateData(data, timeout);
				} catch (Exception e) {
					disConnect2("MSG_DO_TRADE");
					onError2(ErrorState.UNKNOWN);
				}
				break;
			case 30006: // pos info
				try {
					doGetPosInfo();
				} catch (Exception e) {
					disConnect2("MSG_GET_POS_INFO");
					onError2(ErrorState.UNKNOWN);
				}
				break;

		case 30017: // lcd custom display
			try {
				doLcdShowCustomDisplay();
			} catch (Exception e) {
				disConnect2("MSG_LCD_SHOW_CUSTOM_DISPLAY");
				onError2(ErrorState.UNKNOWN);
			}
			break;

		// DEVICE_BUSY is reported first, which does not disconnect. exit then cancels the running
		// operation, and RESETED lets startBusiness accept work again.
		case 30020: // exit trade
			try {
				onError2(ErrorState.DEVICE_BUSY);
				exit();
				disConnect2("MSG_EXIT_TRADE");
			} catch (Exception e) {
				disConnect2("MSG_EXIT_TRADE222");
				onError2(ErrorState.UNKNOWN);
			}
			resetState = ResetState.RESETED;
			break;

		default:
			break;
		}
	}

	/**
	 * The static defaultTradeFlow is true, so the keyboard path runs; the other branch clears
	 * keyboardAmount and starts the trade directly.
	 */
	private void doDoTrade() {
		boolean err = openDevice(1);
		if (!err)
			return;

		if (defaultTradeFlow)
			doKeyboardTrade();
		else {
			keyboardAmount = "";
			boolean f = trade.startTrade(posDevice, amount, lcdTimeout,
					keyboardAmount, transactionField, pinField, cardField,
					tradeIndex, cardInputMode, tradeTypeCode, currencyCode,
					keyboardCashback);
			if (!f)
				return;
		}

	}

	/**
	 * Needs amountHelper to report an amount, which setAmount prepares. The amount is validated,
	 * and the cashback too when the trade type is "04", the code getTradeTypeCode gives CASHBACK.
	 * goodFlag chooses console over trade. Validation failures have already reported their error,
	 * and a missing amount releases the port.
	 */
	private void doKeyboardTrade() {
		boolean f = amountHelper.isAmountSet();
		Logger.logDebug("set amount f = " + f);
		if (f) {
			Logger.logDebug("set amount ");
			f = checkTradeAmount(amount);
			if (f) {
				if (tradeTypeCode.equals("04")) {
					f = checkCashbackAmount(cashbackAmount);
				}
				if (f) {
					if (isGoodFlag()) {
						f = console.startTrade(posDevice, amount, lcdTimeout,
								keyboardAmount, transactionField, pinField,
								cardField, tradeIndex, cardInputMode,
								tradeTypeCode, currencyCode, keyboardCashback);
					} else {
						f = trade.startTrade(posDevice, amount, lcdTimeout,
								keyboardAmount, transactionField, pinField,
								cardField, tradeIndex, cardInputMode,
								tradeTypeCode, currencyCode, keyboardCashback);
					}

					if (!f)
						return;
				}
			}
		} else {
			disConnect2("isKeyboardTrade");
		}
	}

	/**
	 * Empty input is accepted only for type "05" (INQUIRY). "FFFFFFFF" sets amountFlag, and
	 * "00000000" clears amount to "". Currency 704: at most 10 characters, no leading zero, at
	 * most 2,000,000,000, so "2500000000" gives AMOUNT_OUT_OF_LIMIT. Currency 360 has a higher
	 * limit. Others: at most 8 characters and no leading zero. "0100" gives INPUT_INVALID, and
	 * "12.5" gives INPUT_INVALID_FORMAT.
	 */
	private boolean checkTradeAmount(String tradeAmount) {
		amountFlag = false;
		boolean f = true;
		if (tradeAmount == null || "".equals(tradeAmount)) {
			if (tradeTypeCode.equals("05")) {

			} else {
				f = false;
				onError2(ErrorState.INPUT_INVALID);
				return f;
			}
		} else if ("FFFFFFFF".equals(tradeAmount)) {
			amountFlag = true;
			return f;
		} else if ("00000000".equals(tradeAmount)) {
			amount = "";
			return f;
		} else {
			if (currencyCode.equals("0704") || currencyCode.equals("704")) {
				if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
					f = false;
					onError2(ErrorState.INPUT_INVALID);
					return f;
				}
				try {
					long amountValue = Long.parseLong(tradeAmount);
					if (amountValue >= 0 && amountValue <= 2000000000) {
						f = true;
					} else {
						f = false;
						onError2(ErrorState.AMOUNT_OUT_OF_LIMIT);
						Logger.logDebug("amount out of limit");
					}
				} catch (NumberFormatException e) {
					Logger.logDebug("amount format error");
					onError2(ErrorState.INPUT_INVALID_FORMAT);
					f = false;
				}
			} else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
				if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
					f = false;
					onError2(ErrorState.INPUT_INVALID);
					return f;
				}
				try {
					long amountValue = Long.parseLong(tradeAmount);
					if (amountValue >= 0 && amountValue <= 200000000000L) {
						f = true;
					} else {
						f = false;
						onError2(ErrorState.AMOUNT_OUT_OF_LIMIT);
						Logger.logDebug("amount out of limit");
					}
				} catch (NumberFormatException e) {
					Logger.logDebug("amount format error");
					onError2(ErrorState.INPUT_INVALID_FORMAT);
					f = false;
				}
			} else {
				if (tradeAmount.length() > 8 || tradeAmount.startsWith("0")) {
					f = false;
					onError2(ErrorState.INPUT_INVALID);
					return f;
				}
				try {
					Long.parseLong(tradeAmount);
				} catch (NumberFormatException e) {
					Logger.logDebug("amount format error");
					onError2(ErrorState.INPUT_INVALID_FORMAT);
					f = false;
				}
			}

		}
		return f;
	}

	/**
	 * The cashback must be non-empty, at most 8 characters, have no leading zero and parse as an
	 * int; "99999999" fits, because 8 digits stay below the int range.
	 */
	private boolean checkCashbackAmount(String cashbackAmount) {
		boolean f = true;
		if (cashbackAmount == null || "".equals(cashbackAmount)) {
			Logger.logDebug("amount format error");
			onError2(ErrorState.INPUT_INVALID_FORMAT);
			f = false;
			return f;
		} else {
			if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
				f = false;
				onError2(ErrorState.INPUT_INVALID);
				return f;
			}
			try {
				Integer.parseInt(cashbackAmount);
			} catch (NumberFormatException e) {
				Logger.logDebug("amount format error");
				onError2(ErrorState.INPUT_INVALID_FORMAT);
				f = false;
			}
		}
		return f;
	}

	/**
	 * Trade parameters set by setAmount or left at their defaults; they are passed unchanged to
	 * startTrade on the worker thread.
	 */
	private String amount = "";
	private String cashbackAmount = "";
	private String currencyCode = "";
	private String tradeTypeCode;
	private String keyboardAmount = "";
	private String keyboardCashback = "";
	private String transactionField = "";
	private String pinField = "";
	private String cardField = "";
	private int tradeIndex = 0;
	/**
	 * setAmount starts it and doKeyboardTrade asks it whether an amount is set.
	 */
	private AmountInputHelper amountHelper;
	private static boolean defaultTradeFlow = true;
	public PosConsole console;

	/**
	 * Set by FingerTrasmission, getFingerTrasmission and getModuleAndSerial, and read on the
	 * worker thread by runBusiness.
	 */
	private int timeout;

	/**
	 * The reply is a run of length-prefixed fields in a fixed order: bootloader, firmware and
	 * hardware version text; battery level as an unsigned value with " mV"; then four flags where
	 * "00" means false. Four optional fields follow, each read only while bytes remain. Length
	 * bytes are read as signed Java bytes.
	 */
	protected void parseDeviceInfo(PosPort pos) {
		PosResponse uc = sendGetDeviceInfoCmd(pos);
		boolean f = checkCmdId(uc);
		if (!f)
			return;
		Logger.logDebug("device info : "
				+ HexUtil.byteArray2Hex(uc.getBytes(0, uc.length())));
		int countLen = uc.length();
		int index = 0;
		// bootloader version
		int bootloaderVersionLen = uc.getByte(index++);
		String bootloaderVersion = new String(uc.getBytes(index,
				bootloaderVersionLen));
		index += bootloaderVersionLen;
		// firmware version
		int firmwareVersionLen = uc.getByte(index++);
		String firmwareVersion = new String(uc.getBytes(index,
				firmwareVersionLen));
		index += firmwareVersionLen;
		// hardware version
		int hardwareVersionLen = uc.getByte(index++);
		String hardwareVersion = new String(uc.getBytes(index,
				hardwareVersionLen));
		String SUB = "";
		// A hardware version longer than 3 characters is split: "ABC12" becomes "ABC" with SUB
		// "12".
		if (hardwareVersion.length() > 3) {
			SUB = hardwareVersion.substring(3, hardwareVersionLen);
			hardwareVersion = hardwareVersion.substring(0, 3);
		}
		index += hardwareVersionLen;
		// BatteryLevel
		int batteryLevelLen = uc.getByte(index++);
		Logger.logDebug("batteryLevelLen:" + batteryLevelLen);
		String batteryLevel = HexUtil.toUnsignedValue(uc.getBytes(index, batteryLevelLen))+" mV";

		index += batteryLevelLen;
		// isCharging
		int isChargingLen = uc.getByte(index++);
		String isCharging = HexUtil.byteArray2Hex(uc.getBytes(index,
				isChargingLen));
		if ("00".equals(isCharging)) {
			isCharging = "false";
		} else {
			isCharging = "true";
		}

		index += isChargingLen;
		// isUsbConnected
		int isUsbConnectedLen = uc.getByte(index++);
		String isUsbConnected = HexUtil.byteArray2Hex(uc.getBytes(index,
				isUsbConnectedLen));
		if ("00".equals(isUsbConnected)) {
			isUsbConnected = "false";
		} else {
			isUsbConnected = "true";
		}

		index += isUsbConnectedLen;
		// isSupportedTrack1
		int isSupportedTrack1Len = uc.getByte(index++);
		String isSupportedTrack1 = HexUtil.byteArray2Hex(uc.getBytes(index,
				isSupportedTrack1Len));
		if ("00".equals(isSupportedTrack1)) {
			isSupportedTrack1 = "false";
		} else {
			isSupportedTrack1 = "true";
		}

		index += isSupportedTrack1Len;
		// isSupportedTrack2
		int isSupportedTrack2Len = uc.getByte(index++);
		String isSupportedTrack2 = HexUtil.byteArray2Hex(uc.getBytes(index,
				isSupportedTrack2Len));
		if ("00".equals(isSupportedTrack2)) {
			isSupportedTrack2 = "false";
		} else {
			isSupportedTrack2 = "true";
		}

		index += isSupportedTrack2Len;
		// isSupportedTrack3
		int isSupportedTrack3Len = uc.getByte(index++);
		String isSupportedTrack3 = HexUtil.byteArray2Hex(uc.getBytes(index,
				isSupportedTrack3Len));
		if ("00".equals(isSupportedTrack3)) {
			isSupportedTrack3 = "false";
		} else {
			isSupportedTrack3 = "true";
		}
		index += isSupportedTrack3Len;
		// dataEncryptionMode
		String dataEncryptionMode = "";
		// Newer replies may append these fields; checking index against the reply length lets
		// shorter replies leave them empty.
		if (index < countLen) {
			int dataEncryptionModeLen = uc.getByte(index++);
			dataEncryptionMode = HexUtil.byteArray2Hex(uc.getBytes(index,
					dataEncryptionModeLen));
			index += dataEncryptionModeLen;
		}
		Logger.logErrorTagged("dataEncryptionMode: " + dataEncryptionMode);
		// update work key flag
		String updateWorkKeyFlag = "";
		if (index < countLen) {
			int updateWorkKeyFlagLen = uc.getByte(index++);
			updateWorkKeyFlag = HexUtil.byteArray2Hex(uc.getBytes(index,
					updateWorkKeyFlagLen));
			if ("00".equals(updateWorkKeyFlag)) {
				updateWorkKeyFlag = "false";
			} else {
				updateWorkKeyFlag = "true";
			}
			index += updateWorkKeyFlagLen;
		}
		// keyboard flag
		String keyboardflag = "";
		if (index < countLen) {
			int keyboardflaglen = uc.getByte(index++);
			keyboardflag = HexUtil.byteArray2Hex(uc.getBytes(index,
					keyboardflaglen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			index += keyboardflaglen;
		}
		String batteryPercentage="";
			if (index < countLen) {
				int batteryPercentagelen = uc.getByte(index++);
				// The first byte is read as signed and clamped to 0..100, so 0x64 gives "100%" and
				// 0xC8 (-56) gives "0%".
				int al=uc.getBytes(index, batteryPercentagelen)[0];
				if(al>100) {
					al=100;
				}else if(al<0) {
					al=0;
				}
				batteryPercentage =String.valueOf(al);
				
				
					batteryPercentage=batteryPercentage+"%";
			index += batteryPercentagelen;
		}
			
		Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
		deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
		deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
		deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
		deviceInfoData.put("bootloaderVersion", bootloaderVersion);
		deviceInfoData.put("firmwareVersion", firmwareVersion);
		deviceInfoData.put("isUsbConnected", isUsbConnected);
		deviceInfoData.put("isCharging", isCharging);
		deviceInfoData.put("batteryLevel", batteryLevel);
		deviceInfoData.put("hardwareVersion", hardwareVersion);
		deviceInfoData.put("SUB", SUB);
		deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
		deviceInfoData.put("isKeyboard", keyboardflag);
		deviceInfoData.put("batteryPercentage", batteryPercentage);
		onQposInfoResult(deviceInfoData);

	}

	private void doGetPosInfo() {
		boolean err = openDevice(1);
		if (!err)
			return;
		parseDeviceInfo(posDevice);
	}

	/**
	 * Stores the trade parameters; the type becomes the hex of getTradeTypeCode's byte, so
	 * CASHBACK gives "04". Must run before the doTrade worker checks amountHelper, since it is the
	 * call that starts the helper.
	 */
	public void setAmount(String amount, String cashbackAmount,
			String currencyCode, QPOSService.TransactionType transactionType) {
		Logger.logDebug("setAmount");
		this.amount = amount;
		this.cashbackAmount = cashbackAmount;
		this.currencyCode = currencyCode;
		Logger.logDebug("transactionType :"+getTradeTypeCode(transactionType));
		this.tradeTypeCode = HexUtil.byteArray2Hex(new byte[] { getTradeTypeCode(transactionType) });
		setPosDisplayAmountFlag(true);
		Logger.logDebug("setAmount tradeType: " + tradeTypeCode);
		amountHelper.start();
	}

	/**
	 * When true, setDoTradeMode forces IS_DEBIT_OR_CREDIT whatever mode is requested.
	 */
	public void setJudgeDebitOrCreditFlag(boolean flag) {
		this.judgeDebitOrCreditFlag = flag;
	}

	protected static enum DoTradeMode {
		COMMON, IS_DEBIT_OR_CREDIT;
	}

	private boolean judgeDebitOrCreditFlag = false;
	protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

	private void setDoTradeMode(DoTradeMode doTradeMode) {
		if (judgeDebitOrCreditFlag) {
			this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
		} else {
			this.doTradeMode = doTradeMode;
		}
	}

	/**
	 * Unlisted types, including null, fall back to 0x01, the same as GOODS. PBOCLOG and
	 * ECQ_INQUIRE_LOG share 0x0A, and UPDATE_PIN is cast to the byte 0xF0.
	 */
	private byte getTradeTypeCode(QPOSService.TransactionType tradeType) {
		if (tradeType == QPOSService.TransactionType.GOODS) {
			return 0x01;
		} else if (tradeType == QPOSService.TransactionType.SERVICES) {
			return 0x02;
		} else if (tradeType == QPOSService.TransactionType.CASH) {
			return 0x03;
		} else if (tradeType == QPOSService.TransactionType.CASHBACK) {
			return 0x04;
		} else if (tradeType == QPOSService.TransactionType.INQUIRY) {
			return 0x05;
		} else if (tradeType == QPOSService.TransactionType.TRANSFER) {
			return 0x06;
		} else if (tradeType == QPOSService.TransactionType.ADMIN) {
			return 0x07;
		} else if (tradeType == QPOSService.TransactionType.CASHDEPOSIT) {
			return 0x08;
		} else if (tradeType == QPOSService.TransactionType.PAYMENT) {
			return 0x09;
		} else if (tradeType == QPOSService.TransactionType.PBOCLOG || tradeType==QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
			return 0x0A;
		} else if (tradeType == QPOSService.TransactionType.SALE) {
			return 0x0B;
		} else if (tradeType == QPOSService.TransactionType.PREAUTH) {
			return 0x0C;
		}else if(tradeType==QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
			return 0x10;
		}else if(tradeType==QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
			return 0x11;
		}else if(tradeType==QPOSService.TransactionType.ECQ_CASH_LOAD) {
			return 0x12;
		}else if(tradeType==QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
			return 0x13;
		}else if(tradeType==QPOSService.TransactionType.REFUND) {
			return 0x14;
		}else if (tradeType== QPOSService.TransactionType.UPDATE_PIN){
			return (byte) 0xF0;
		}
		else {
			return 0x01;
		}

	}

	public enum CardInputMode {
		ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD;
	}

	/**
	 * Passed unchanged to the trade start calls.
	 */
	private CardInputMode cardInputMode = CardInputMode.SWIPE_TAP_INSERT_CARD;

	/**
	 * Set to true by setAmount and read back through isDisplayAmountFlag.
	 */
	private boolean displayAmountFlag = true;

	protected boolean isDisplayAmountFlag() {
		return this.displayAmountFlag;
	}

	protected void setPosDisplayAmountFlag(boolean flag) {
		this.displayAmountFlag = flag;
	}

	// CRC-16 with polynomial 0x1021 and initial value 0
	private int calcCrc16(byte[] data, int dataLen) {
		int wCPoly = 0x1021;
		byte wChar = 0;
		int index = 0;
		int wCRCin = 0;
		while (dataLen-- > 0) {
			wChar = data[index];
			wCRCin ^= (wChar << 8);
			for (int i = 0; i < 8; i++) {
				if ((wCRCin & 0x8000) != 0) {
					wCRCin = (wCRCin << 1) ^ wCPoly;
				} else {
					wCRCin = wCRCin << 1;
				}
			}
			index++;
		}
		return wCRCin & 0xffff;
	}

}
