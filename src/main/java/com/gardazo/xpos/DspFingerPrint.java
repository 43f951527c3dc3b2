/*
 * Drives a fingerprint-capable reader over Bluetooth or USB through one shared instance whose
 * transport, a Vpos held in pos, is picked by getInstance. Public requests first pass
 * checkPosReady. They then either run on the caller's thread or queue a status code that a fresh
 * worker thread dispatches in runTradeStatus. Outgoing fingerprint data is cut into escaped,
 * CRC-tagged frames and 512-character command segments; replies are unescaped, reassembled and
 * parsed into tables that reach the app's DspFingerPrintListener through handler. The shared flags
 * tradeInProgress, posExist, disconnectState, resetState and frameSeq coordinate these paths, and
 * the call order is getInstance, then setConext where audio is used, then initListener before any
 * request.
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
 * One object is kept in the static field instance; with the constructor private, getInstance is
 * the only way to obtain it, so every caller shares the same state and transport.
 */
public class DspFingerPrint {
	public void openLog(boolean flag_log){
		Tip.errorEnabled = flag_log;
	}
	public enum BTCONNTYPE {
		AUTO, OLDAPI, NEWAPI;
	}

	/**
	 * Every callback here is posted through handler, so it runs on the thread whose Looper that
	 * Handler belongs to; checkPosReady builds one on the calling thread when initListener was
	 * given none.
	 */
	public interface DspFingerPrintListener {
		public void onRequestSetAmount();
		public void onRequestNoQposDetected();
		public void onError(Error errorState);
		public void onLcdShowCustomDisplay(boolean arg0);
		public void onFingerPrintTranmis(Hashtable<String, String> guardFingerPrintData);
		public void onQposInfoResult(Hashtable<String, String> posInfoData);
	}

	/**
	 * SDKVersion
	 */
	private static final String sdkVersion ="1.1.2";

	/**
	 * Get current sdk version number
	 * 
	 */
	public static String getSDKVersion() {
		return sdkVersion;
	}

	/**
	 * Transport for all commands, built by setPosMode through initUsbPos or initBluetoothPos; it
	 * stays null until getInstance has succeeded once, and its concrete type decides whether the
	 * casts in openUsb and the type check in connectBluetoothInternal pass.
	 */
	protected Vpos pos = null;

	private DspFingerPrint() {
		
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
	 * Needs USB mode, because pos is cast to UsbSerialVpos. A null argument falls back to the
	 * device given to setUsbDevice, and with neither, no device is reported. A null pos or a
	 * failed open both clear posExist and take the disconnected path.
	 */
	public void openUsb(UsbDevice usbDevice) {
		Tip.logInfo("openUsb begin--");
		if (pos != null) {
			if (usbDevice == null) {
				usbDevice = getUsbDevice();
				if (usbDevice == null) {
					setPosExistFlag(false);
					onRequestNoQposDetected();
					return;
				}
			}
			((UsbSerialVpos) pos).setUsbDevice(usbDevice);
			boolean f = pos.openConnection();
			Tip.logWarning("UsbSerialPort open f: " + f);
			setPosExistFlag(f);
			if (f) {
				onRequestQposConnected();
				return;
			}
		}

		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	public void closeUsb() {
		if (pos != null) {
			pos.close();
		}
		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	/** Returns the shared instance switched to the given communication mode,
	 * or null if the mode is not supported.
	 * */
	public static DspFingerPrint getInstance(CommunicationMode aMode) {
		// Creating the object and switching its mode happen together, so a later call with another
		// mode reconfigures the same object that earlier callers already hold.
		if (instance == null) {
			instance = new DspFingerPrint();
		}
		
		boolean f=instance.setPosMode(aMode);
		Tip.logInfo("DspFingerPrint------:" + instance);
		if (!f) {
			return null;
		}
		return instance;
	}

	
	/* Sets the context of the Activity and passes it to the device connection. */
	public boolean setConext(Context context) {
		// appContext and AudioControl are set before the null check, so they change even when the
		// call returns false. An unchanged context returns true without touching pos; a different
		// one first closes the audio channel when pos is an AudioVpos, then is handed to pos.
		appContext=context;
		AudioControl.init(context, QPOSService.getSdkVersion());
		if (context == null) {
			return false;
		}
		if (this.context != null && this.context.equals(context)) {
			return true;
		}
		if (pos == null) {
			Tip.logDebug("audio---pos null--------------");
			return false;
		}
		if (this.context != null && !this.context.equals(context)) {
			if (pos instanceof AudioVpos) {
				closeAudio();
			} else {
				Tip.logDebug("setConext nnnnnnnn----------------- ");
			}
		}
		this.context = context;
		return pos.setContext(context);
	}

	/*Call this interface to close the audio channel. */
	public void closeAudio() {
		// disconnect runs first and closes the link only while autoDisconnect is set; the receiver
		// field is cleared after unregistering so a repeat call does not unregister it twice.
		disconnect("closeAudio");
		if (context == null) {
			return;
		}

		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		
	}

	/**
	 * Acts on the integer extra "state": 0 is handled as unplugged and 1 as plugged, whatever the
	 * intent's action; intents without that extra are only logged.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Tip.logDebug("onReceive action : " + action);
			Tip.logDebug("--- : android.intent.action.HEADSET_PLUG");
			if ("android.intent.action.HEADSET_PLUG".equals(action)) {
				Tip.logDebug("ok ok ok ok " + action);
			}
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					Tip.logDebug("state no no: 0");
					// With no device known, unplugging is reported as no device; otherwise
					// autoDisconnect is forced on so the disconnect below really closes the link
					// before the disconnected callback.
					if (!posExist) {
						onRequestNoQposDetected();
						return;
					}
					autoDisconnect = true;
					if(isTradeInProgress()) {
						disconnect("MyBroadcastReceiver");
						setTradeInProgress(false);
					}
					setPosExistFlag(false);
					onRequestQposDisconnected();
				} else if (intent.getIntExtra("state", 0) == 1) {
					Tip.logDebug("state ok ok: 1");
					setVolume(getContext());
					setPosExistFlag(true);
					onRequestQposConnected();
				}
			}
		}
	}

	/**
	 * pos must already be set through getInstance. When pos is an AudioVpos, context must also be
	 * set before this call.
	 */
	public void initListener(Handler handler, DspFingerPrintListener aListener) {
		// Listener and handler are stored before pos is used. For an AudioVpos the headset check
		// needs the context from setConext, and the volume changes only while volumeEnabled is
		// set. pos then receives the shared instance through setFingerPrintListener.
		this.listener = aListener;
		this.handler = handler;
		if (pos instanceof AudioVpos) {
			AudioManager audioManager = (AudioManager) this.context.getSystemService("audio");
			if(audioManager.isWiredHeadsetOn()){
				setVolume(context);
			} 
		}
		pos.setFingerPrintListener(instance);
	}

	protected static CommunicationMode getCommunicationMode() {
		return communicationMode;
	}

	public void setCommunicationMode(CommunicationMode communicationMode) {
		this.communicationMode = communicationMode;
		AudioControl.setCommunicationMode(String.valueOf(this.communicationMode));

	}

	/**
	 * Returns true at once when the stored static mode already matches, so transport and helpers
	 * are rebuilt only on a real change. Only BLUETOOTH and USB_OTG_CDC_ACM build a transport; any
	 * other mode returns false after the mode has been stored.
	 */
	public boolean setPosMode(CommunicationMode aMode) {
		Tip.logDebug("[DspFingerPrint]->setPosMode");
		
		if (getCommunicationMode() == aMode) {
			return true;
		}
		instance.setCommunicationMode(aMode);
		if (CommunicationMode.BLUETOOTH == aMode) {
			instance.initBluetoothPos();
		} else if (CommunicationMode.USB_OTG_CDC_ACM == aMode) {
			instance.initUsbPos();
		} else {
			return false;
		}
		// setConext hands on only a context it has not seen, so the new transport gets the one held.
		if (context != null) {
			pos.setContext(context);
		}
		// The trade helpers report through the reader service on the same link; the amount
		// request goes to this facade's listener.
		service = MPOSService.getInstance(QPOSService.CommunicationMode.valueOf(aMode.name()));
		// All three helpers are rebuilt on every mode change; tradeChecker wraps this object, and
		// setAmount and doAmountTrade meet through it, so both need setPosMode to have run.
		tradeHandler = new TradeExecutor(service);
		console = new ConsoleDisplay(service);
		tradeChecker = new TradeController(this);
		
		Tip.logDebug("setPosMode: this.context: " + this.context);

		return true;
	}

	/**
	 * posExist starts false so the first request goes through the open attempt in checkPosReady.
	 */
	private void initUsbPos() {
		pos = UsbSerialVpos.obtain();

		setPosExistFlag(false);
	}

	/**
	 * Both branches take the same VPosBluetoothClassic instance; they differ only in that posExist
	 * is kept when the current pos reports a live connection and cleared otherwise.
	 */
	private void initBluetoothPos() {
		if (pos != null && getBluetoothState()) {
			pos = null;
			pos=VPosBluetoothClassic.getInstance();
		} else {
			pos=VPosBluetoothClassic.getInstance();
			setPosExistFlag(false);
		}
	}

	public void getQposInfo() {

		if (!checkPosReady()) {
			return;
		}
		sendBusinessMode(BusinessMode.BusinessMode_GET_POS_INFO);
	}

	/**
	 * Runs on the caller's thread: getModuleAndSerial opens the link, sends the fixed request with
	 * timeout value 20 and returns the serial text, or null when the open or the reply fails.
	 */
	public String getSerialNumber() {
		return getModuleAndSerial("0501002F",20,1);
	}
	public String getModuleNumber(){
		return getModuleAndSerial("0501002F",20,2);
	}

	/**
	 * Reports pos.isConnected for whichever transport is set, Bluetooth or USB, and false while
	 * pos is null.
	 */
	public boolean getBluetoothState() {
		Tip.logDebug("DspFingerPrint getBluetoothState");
		if (pos != null) {
			boolean f = pos.isConnected();
			Tip.logDebug("getBluetoothState ======== " + f);
			return f;
		}
		return false;
	}

	public boolean isSetVolumeFlag() {
		return volumeEnabled;
	}

	public void setVolumeFlag(boolean isSetVolume) {
		volumeEnabled = isSetVolume;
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

	/**
	 * Called when a bluetooth device has been found.
	 */
	protected void onDeviceFound(final BluetoothDevice deviceAddress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}

	/**
	 * Starts scanning for bluetooth devices.
	 */
	public boolean scanQPos2Mode(Context context, long scanTime) {
		// The scan context also replaces this.context. The scanner is created once from the shared
		// instance, and a running scan is stopped before a new one starts, so a repeat call
		// restarts the scan instead of adding a second one.
		this.context = context;
		if (scanner == null && instance != null) {
			scanner = BluetoothScanner.getInstance(instance);
		}
		scanner.stopScan();
		scanner.startScan(context, scanTime);
		return true;
	}

	/**Returns if the equipment is scanning
	 */
	public boolean getScanStatus() {
		return scanner != null && scanner.isScanning();
	}

	/**
	 *  stop scanning bluetooth devices
	 */
	private boolean stopScan() {
		if (scanner != null) {
			scanner.stopScan();
			return true;
		}
		return false;
	}

	/**
	 * Invoke this method to stop scanning devices
	 */
	public boolean stopScanQPos2Mode() {
		return stopScan();
	}

	/**
	 * Returns the list of bluetooth devices found by the scan.
	 */
	public List<BluetoothDevice> getDeviceList() {
		// The scanner's list is copied into deviceList, so the last list keeps being returned;
		// before any scanner exists the result is null.
		if (scanner != null) {
			deviceList = scanner.getDeviceList();
		}
		return deviceList;
	}

	/**
	 * AudioControl.adjustVolume runs only while volumeEnabled is true, its default, as changed
	 * through setVolumeFlag.
	 */
	public void setVolume(Context context) {
		if (!isSetVolumeFlag()) {
			return;
		}
		AudioControl.adjustVolume();
	}

	/**
	 * Definition of the error message
	 */
	public enum Error {
		TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, 
		DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, 
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, 
		CRC_ERROR, COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, 
		EMV_CAPK_CFG_ERROR, APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT,
		ILVERR_ERROR, INVALID_ID_PROTOCOL,ALREADY_ENROLLED, TRANSMISSION_ERROR, RC_DIFFERENT, RC_SAME, POWER_FAIL, AES_KEY_INVALID, AES_KEY_ERROR
	}

	/**
	 * setPosMode accepts only BLUETOOTH and USB_OTG_CDC_ACM and converts the name with
	 * QPOSService.CommunicationMode.valueOf, so each constant used must exist there under the same
	 * name or valueOf throws IllegalArgumentException.
	 */
	public enum CommunicationMode {
		BLUETOOTH, UNKNOW, USB_OTG_CDC_ACM;
	}
	protected boolean isTradeInProgress() {
		return this.tradeInProgress;
	}

	protected void setTradeInProgress(boolean tradeFlag) {
		Tip.logDebug("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
		this.tradeInProgress = tradeFlag;
	}

	/**
	 * DEVICE_BUSY leaves the link open, because it is raised while another operation owns it (a
	 * running trade or reset); every other error disconnects first, which also clears the trade
	 * flag. handler must be set, since the post has no null check.
	 */
	protected void onError(final Error errorState) {
		if (errorState != Error.DEVICE_BUSY) {
			disconnect("onError");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(errorState);
				}
			}
		});
	}

	/**
	 * UNKNOW is both the start value and the value resetPosStatus sets; the waiting loops in
	 * checkPosReady and sendBusinessMode wait only while DISCONNECTING and give up with UNKNOWN
	 * when they see UNKNOW.
	 */
	private enum DisconnectState {
		UNKNOW, DISCONNECTING, DISCONNECTED
	}
	public void setAutomaticDisconnect(boolean flag){
		autoDisconnect = flag;
	}
	/*Call this interface, if there is a connection with the device,
	 * you can disconnect the connection with the device*/
	public void closeDevice() {
		// Forcing autoDisconnect on makes disconnect close pos even after
		// setAutomaticDisconnect(false), and the flag stays on afterwards.
		autoDisconnect = true;
		disconnect("closeDevice");
	}

	public void setPosExistFlag(boolean isExist) {
		this.posExist = isExist;
	}

	/**
	 * Marks DISCONNECTING while running so checkPosReady and sendBusinessMode on other threads
	 * wait for it. pos is closed only when autoDisconnect is set, and an exception from close is
	 * printed and ignored, so the state ends DISCONNECTED and the trade and max-amount flags end
	 * cleared.
	 */
	protected void disconnect(String functionname) {
		Tip.logDebug("<<<<<<<<<<<<disConnect start: " + functionname);
		disconnectState = DisconnectState.DISCONNECTING;
		try {
			if (pos != null) {
				if (autoDisconnect) {
					pos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		maxAmountFlag = false;
		setTradeInProgress(false);
		Tip.logDebug("disConnect end>>>>>>>>>>>");
		disconnectState = DisconnectState.DISCONNECTED;

	}
	
	public boolean connectBluetoothDevice(boolean isAutoConnect, int timeout, String address){
		return connectBluetoothInternal(isAutoConnect,timeout,address);
	}



	
	protected void onRequestSetAmount() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onRequestSetAmount();
				}
			}
		});
	}

	/**
	 * An unfinished trade is ended first so its flag does not block the next request. Without a
	 * handler the method ends after clearing posExist; with one, the posted Runnable sleeps 500 ms
	 * on the handler's thread when a listener is set.
	 */
	protected void onRequestQposDisconnected() {

		Tip.logDebug("onRequestQposDisconnected");


		if (isTradeInProgress()) {
			disconnect("onRequestQposDisconnected");
			setTradeInProgress(false);
		}
		setPosExistFlag(false);
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();

					}
				} else {
					Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
				}
			}
		});

	}
	/**
	 * A running trade raises DEVICE_BUSY, which leaves the link open. Bond options reach pos
	 * before the type check. A null or empty address goes to pos.connect and returns false, which
	 * disconnectBT relies on. Otherwise pos.connect runs only when the address differs from the
	 * one pos holds or pos holds none, and the trade flag stays on while finishBluetoothConnect
	 * opens the link.
	 */
	private boolean connectBluetoothInternal( final boolean isAutoConnect, final int timeout, final String address) {
		Tip.logDebug("DspFingerPrint connectBT blueToothAddress: " + address);
		if (pos == null) {
			return false;
		}

		if (isTradeInProgress()) {
			onError(Error.DEVICE_BUSY);
			return false;
		}

		pos.setAutoBond(isAutoConnect);
		pos.setBondTime(timeout);
		
		if(pos instanceof VPosBluetoothDevice || pos instanceof VPosBluetooth_4mode || pos instanceof VPosBluetoothClassic) {
			
		}else {
			Tip.logInfo("connectBT: is not VPosBluetooth");
			onError(Error.UNKNOWN);
			setTradeInProgress(false);
			return false;
		}
		if (address == null || "".equals(address)) {
			pos.connect(address);
			return false;
		} 
			
		
		bluetoothAddress = address;
		if (pos.getBluetoothAddress() != null && !pos.getBluetoothAddress().equals("")) {
			if (!address.equals(pos.getBluetoothAddress())) {
				Tip.logWarning(">>>>>>>>>>>>>two buletooth");
				pos.connect(address);
			}
		} else {
			Tip.logWarning("++++++++++++++++++++++++++");
			pos.connect(address);
		}

		setTradeInProgress(true);
		
		return finishBluetoothConnect();
	}
		


	/**
	 * openPos makes one attempt; the trade flag is cleared either way and posExist is set only on
	 * success. An exception reports UNKNOWN, which also disconnects.
	 */
	private boolean finishBluetoothConnect() {
		try {
			boolean f = openPos(1);
			Tip.logDebug("connect bluetooth end");
			setTradeInProgress(false);
			if (!f) {
				return false;
			}
			setPosExistFlag(true);
			return f;
		} catch (Exception e) {
			onError(Error.UNKNOWN);
			return false;
		}
	}

	/**
	 * As in the other result callbacks, disconnect runs on the worker thread before the post, so
	 * the link is released and the trade flag cleared before the app sees the result.
	 */
	protected void onLcdShowCustomDisplay(final boolean isSuccess) {
		disconnect("onLcdShowCustomDisplay");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLcdShowCustomDisplay(isSuccess);
				}
			}
		});
	}

	protected void onFingerPrintTranmis(final Hashtable<String, String> daString) {
		disconnect("onFingerPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
			
				if (listener != null) {
					listener.onFingerPrintTranmis(daString);
				}
			}
		});
	}
	
	protected void onFingerEnrollTransmit(final String daString) {
		disconnect("onFingerErollPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if (listener != null) {
				}
			}
		});
	}
	protected void onFingerPenetrated(final String daString) {
		disconnect("onFingerPenetrate");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				}
			}
		});
	}


	protected void onQposInfoResult(final Hashtable<String, String> posInfoData) {
		disconnect("onQposInfoResult");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onQposInfoResult(posInfoData);
				}
			}
		});
	}

	/**
	 * The disconnect here closes the link again when autoDisconnect is set, so later requests
	 * reopen it through openPos; the 500 ms sleep blocks the calling thread before the post.
	 */
	protected void onRequestQposConnected() {
		Tip.logDebug("onRequestQposConnected");
		setPosExistFlag(true);


		disconnect("onRequestQposConnected");

		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();

		}
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}

	/**
	 * pos.connect gets an empty address, the same call connectBluetoothInternal makes for an empty
	 * address; pos must be set, since only instance is checked.
	 */
	protected void onRequestNoQposDetected() {
		Tip.logDebug("onRequestNoQposDetected");
		if (instance == null) {
			return;
		}
		if(isTradeInProgress()) {
			disconnect("onRequestNoQposDetected");
			setTradeInProgress(false);
		}
		pos.connect("");
		setPosExistFlag(false);


		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRequestNoQposDetected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}
	/**
	 * The argument is overwritten; an exception from openConnection is caught and counts as a
	 * failed open, and a null pos leaves the loop with false, so the failure handling below also
	 * covers it.
	 */
	private boolean openPos(int maxTime) {
		boolean f = false;
		// only a single attempt is made
		maxTime = 1;
		int i = 0;
		for (;;) 
		{
			if (i >= maxTime) {
				break;
			}
			if (pos == null) {
				break;
			}
			try {
				f = pos.openConnection();
			} catch (Exception e) {
				Tip.logDebug("open exception");
				f = false;
				e.printStackTrace();
			}
			if (f) {
				break;
			}
			if (maxTime > 1) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			i++;
		}
		// A bridge device that is not yet bonded while auto-bond is on returns false quietly.
		// Every other failure reports no device and clears the trade flag.
		if (!f) {
			if(pos instanceof VPosBluetoothDevice){
				if(!((VPosBluetoothDevice) pos).isBonded() && pos.isAutoBond()){
					return f;
				}
			}
			onRequestNoQposDetected();
			Tip.logDebug("bollean open false");
			setTradeInProgress(f);
		}
		return f;
	}
	private void showLcdCustomDisplay() {
		if (!openPos(1)) {
			return;
		}
		this.sendLcdCommand(pos);
	}

	/**
	 * Clear bluetooth's data cache
	 */
	public void clearBluetoothBuffer() {
		if (scanner != null) {
			scanner.clearBuffer();
		}
	}
	
	/**
	 * Asynchronous: the fixed request is stored and status 30064 is queued; the product, sensor
	 * and software texts arrive later through onFingerPrintTranmis.
	 */
	public void getFingerInfo(int timeout){
		getFingerTrasmission("0501002F",timeout);
	}
	
	
	/**
	 * Sequence number written as the first byte of each frame escapeData builds; it wraps from 255
	 * to 0, is stepped back by one after some failures, and resetPosStatus and disconnectBT set it
	 * to 0.
	 */
	private int frameSeq = 0;

	/**
	 * Values 0 to 15 get a leading zero, such as 5 -> "05". 17, 19 and 27 are 0x11, 0x13 and 0x1B,
	 * and return the same two-byte escapes escapeData uses for those bytes, so the sequence byte
	 * never appears raw as one of them. Other values use Integer.toHexString, which is lowercase,
	 * such as 200 -> "c8". escapeData wraps frameSeq before it could reach 256.
	 */
	private String toHexCode(int aSerial) {

		String result = "";


		if (aSerial == 256) {
			aSerial = 0;
		} else if (aSerial >= 0 && aSerial < 16) {
			result = "0" + Integer.toHexString(aSerial);
		}else if(aSerial == 17){
			result = "1B12";
		}else if(aSerial == 27){
			result = "1B1B";
		}else if(aSerial == 19){
			result = "1B14";
		}else {
			result = Integer.toHexString(aSerial);
		}
		return result;
	}
	
	// Reverses the escaping: 1B1B->1B, 1B12->11, 1B14->13
	public static String getOriData(String data){
		int len=data.length();
		StringBuilder sa=new StringBuilder();
		sa.append(data);
		String s="";
		for(int i=0;i<len;i=i+2){
			s=sa.substring(i, i+2);
			if(s.equals("1B")){
				if(i+2==len){
					break;
				}
				String next=sa.substring(i+2, i+4);
				if(next.equals("1B")){
					sa.replace(i, i+2, "1B");
					sa.replace(i+2, i+4, "");
					len=len-2;
					Tip.logInfo("1B1B->1B======"+i);
				}else if(next.equals("12")){
					sa.replace(i, i+2, "11");
					sa.replace(i+2, i+4, "");
					len=len-2;
					Tip.logInfo("1B12->11======"+i);
				}else if(next.equals("14")){
					sa.replace(i, i+2, "13");
					sa.replace(i+2, i+4, "");
					len=len-2;
					Tip.logInfo("1B14->13======"+i);
				}
			}
		}
		return sa.toString();
		
	}
	/**
	 * Running total of escapes over all calls, used only in log lines.
	 */
	private int escapeCount=0;

	/**
	 * Builds one frame: the sequence byte from toHexCode, the payload with each 11, 13 and 1B byte
	 * replaced by its two-byte escape, the byte-swapped CRC as four hex digits, then 1B03. The CRC
	 * covers the unescaped payload and is not itself escaped. Example with frameSeq 3 and data
	 * "0511": "03" + "051B12" + crc + "1B03", after which frameSeq is 4.
	 */
	private String escapeData(String data){
		String prefix="";
		int dataC=0;

		if(frameSeq>=256){
			frameSeq=0;
		}
		prefix=toHexCode(frameSeq);
		data=data.toUpperCase();
		Tip.logDebug("data===="+data);
		dataC=crc16(Util.HexStringToByteArray(data), data.length()/2);

		Tip.logDebug("crc===:"+dataC);
		// swap the two crc bytes
		dataC=(dataC & 0xFF) << 8 | (dataC >> 8) & 0xFF;
		// Example: 0x1234 becomes 0x3412 after the swap. toHexString is lowercase and drops
		// leading zeros, so 0x00AB is padded to "00ab".
		String crc=Integer.toHexString(dataC);
		while(crc.length()<4){
			crc="0"+crc;
		}
		Tip.logInfo("dataC: " + crc);
		StringBuilder s=new StringBuilder();
		s = s.append(data);
		int len=s.length();
		Tip.logInfo("len=="+len);
		// Bytes are walked as pairs of hex digits; after an escape the extra j+2 skips the
		// inserted pair and len grows by two so the walk still reaches the end.
		for(int j=0;j<len;j=j+2){
			String str=s.substring(j, j+2);
			if(str.equals("11")){
				len += 2;
				s.replace(j, j+2, "1B");
				s.insert(j+2, "12");
				j=j+2;
				escapeCount++;
				Tip.logWarning("11->1B12==="+escapeCount);
			}else if(str.equals("13")){
				len += 2;
				s.replace(j, j+2, "1B");
				s.insert(j+2, "14");
				j=j+2;
				escapeCount++;
				Tip.logWarning("13->1B14======"+escapeCount);
			}else if(str.toUpperCase().equals("1B")){
				len += 2;
				s.replace(j, j+2, "1B");
				s.insert(j+2, "1B");
				j=j+2;
				escapeCount++;
				Tip.logWarning("1B->1B1B======"+escapeCount);
			}
			
		}
		Tip.logWarning("bufChange+++"+escapeCount);

		data=s.toString();
		Tip.logInfo("data s: " + data);
		data=prefix+data+crc+"1B03";
		frameSeq++;
		Tip.logInfo("data e: " + data + " ===aSerial: " + frameSeq);
		
		return data;
	}

	private String fingerResult;

	/**
	 * Synchronized on the shared object, so it and FingerPenetrate never overlap, and it blocks
	 * the caller until fingerTransmit returns. That call leaves either a non-null result or
	 * transmitFailed set, so the loop below ends on its first pass. On failure frameSeq is stepped
	 * back by one and null returned; on success the link is released through disconnect.
	 */
	public synchronized String FingerTrasmission(String data,int timeout){
		fingerResult = "";
		transmitFailed = false;
		if (!checkPosReady()) {
			return null;
		}
		if (!openPos(1)) {
			return null;
		}
		this.timeout=timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		fingerResult = fingerTransmit(data,timeout);
		while(true){
			if(transmitFailed){
					frameSeq--;
				return null;
			}
			if (fingerResult != null)
				break;
		
		}
		Tip.logInfo("return per===="+fingerResult);
		disconnect("FingerTrasmission");
		return fingerResult;
	}
	
	private String pendingString;
	
	/**
	 * Same flow as FingerTrasmission, but through fingerPenetrateReceive, and the timeout field is
	 * left unchanged.
	 */
	public synchronized String FingerPenetrate(String data,int timeout){
		fingerResult = "";
		transmitFailed = false;
		Tip.logInfo("触发透传");
		if (!checkPosReady()) {
			return null;
		}
		if (!openPos(1)) {
			return null;
		}
		setDoTradeMode(DoTradeMode.COMMON);
		fingerResult = fingerPenetrateReceive(data,timeout);
		while(true){
			if(transmitFailed){
					frameSeq--;
				return null;
			}
			if (fingerResult != null)
				break;
		
		}
		Tip.logInfo("return per===="+fingerResult);
		disconnect("onFingerPenetrate");
		return fingerResult;	
	}
	
	/**
	 * Skips checkPosReady and opens the link itself; the request and timeout are stored for the
	 * worker, and status 30064 is queued, whose result comes through onFingerPrintTranmis.
	 */
	public void getFingerTrasmission(String data,int timeout) {
		if (!openPos(1)) {
			return;
		}
		fingerData = data;
		Tip.logWarning("-----1----"+fingerData);
		this.timeout=timeout;
		sendBusinessMode(BusinessMode.Business_GetDspFingerPrint_Info);
	}
	/**
	 * i selects the answer, 1 for the serial text and 2 for the module text; the exchange runs on
	 * the caller's thread without checkPosReady.
	 */
	public String getModuleAndSerial(String data,int timeout,int i) {
		if (!openPos(1)) {
			return null;
		}
		fingerData = data;
		this.timeout=timeout;
		return getModuleOrSerialInfo(fingerData, timeout,i);
	}
	
	/**
	 * Progress through the current sendBlocks call; both are reset at its start.
	 */
	private int dataOffset = 0;
	private int segmentIndex = 0;
	/**
	 * Sends one frame as command 65/160 in segments of at most 512 hex characters (256 bytes) and
	 * returns only the last reply; earlier replies are just logged. Under 512 characters it goes
	 * in one command prefixed FF. Otherwise, while more than 512 remain, a full segment is sent
	 * behind its index byte ("00" first; segments 1 to 15 also get 0000 after the index) with a
	 * 100 ms pause, and the rest goes behind FF0000. Example, 1200 characters: "00"+512,
	 * "01"+"0000"+512, then "FF0000"+176.
	 */
	private PosResponse sendBlocks(String paras,int timeout){
		PosCommand command=null;
		PosResponse packet=null;
		 dataOffset = 0;
		 segmentIndex = 0;
		String bugParas=paras;
		if(paras.length()>=512){
				while(true){
					if(dataOffset>bugParas.length()){
						break;
					}
					if(bugParas.length()-dataOffset<=512){
						break;
					}
					Tip.logInfo("begin sc");
					paras=bugParas.substring(dataOffset,dataOffset+512);
					String index=Integer.toHexString(segmentIndex);
					if(index.length()<2){
						index="0"+index;
						if(!index.equals("00")){
							paras="0000"+paras;
						}
					}
					command=new PosCommand(65, 160, 10+timeout,
								Util.HexStringToByteArray(index+paras));
					Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
					pos.sendCommand(command);
					// Intermediate segments wait 15+timeout for their reply, the final one
					// 5+timeout.
					packet = pos.receiveResponse(15+timeout);
					if (packet != null) {
						Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
					} else {
						Tip.logError("r: " + "null");
					}
					dataOffset=dataOffset+512;
					segmentIndex++;
					Tip.logInfo("next sc");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				paras=bugParas.substring(dataOffset,bugParas.length());
				command=new PosCommand(65, 160, 10+timeout,
						Util.HexStringToByteArray("FF0000"+paras));
				Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
				pos.sendCommand(command);
				
				 packet = pos.receiveResponse(5+timeout);
				if (packet != null) {
					Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
				} else {
					Tip.logError("r: " + "null");
				}
				
		}else {
			
			command=new PosCommand(65, 160, 10+timeout,
					Util.HexStringToByteArray("FF"+paras));
			Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
			pos.sendCommand(command);
			
			packet = pos.receiveResponse(5+timeout);
			if (packet != null) {
				Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
			} else {
				Tip.logError("r: " + "null");
			}
		}
		
		return packet;
	}
	
	/**
	 * Splits the payload into 2048-character (1024-byte) chunks, escapes each into its own frame
	 * with escapeData and sends it through sendBlocks. The eight-character header depends on the
	 * chunk's place: 00000241 first, 00000201 middle, 00000221 last, 00000261 for a payload of at
	 * most 2048. Example, 5000 characters: 2048 first, 2048 middle, 904 last. Only the last reply
	 * is returned.
	 */
	private PosResponse sendFrames(Vpos pos,String paras,int timeout){
		PosResponse packet=null;
		int bufCPacket=0;
		String firParas= paras;
		if(firParas.length()>2048){
			for(int i=bufCPacket;i<=firParas.length();i=bufCPacket){
				if(firParas.length()-bufCPacket<=2048){
					break;
				}
				paras=firParas.substring(bufCPacket,bufCPacket+2048);
				if(bufCPacket==0){
					paras="00000241"+escapeData(paras);
				}else{
					paras="00000201"+escapeData(paras);
				}
			
			packet=sendBlocks(paras,timeout);
			if (packet == null) {
				return null;
			}
			bufCPacket=bufCPacket+2048;
			// These checks read the reply of the chunk just sent: a null reply or result code 181
			// (reported as RC_DIFFERENT) stops with null, and 173 only skips the log line before
			// the next chunk.
			if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 181) {
				onError(Error.RC_DIFFERENT);
				return null;
			}
			if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 173){
				continue;
			}
			Tip.logWarning("bufPac+++"+bufCPacket);
			}
			paras=firParas.substring(bufCPacket,firParas.length());
			paras="00000221"+escapeData(paras);
			packet=sendBlocks(paras,timeout);
		}else{
			paras="00000261"+escapeData(paras);
			packet=sendBlocks(paras,timeout);
		}

		return packet;
	
	}
	
	/**
	 * Runs on the worker for status 30064 and reports through onFingerPrintTranmis.
	 */
	private void fingerCapture(String paras,int timeout){
		PosResponse packet = sendFrames(pos,paras,timeout);
		
		Tip.logInfo("uc: " + packet.length());
			if (!checkCmdId(packet)) {
				return;
			}
			 Hashtable<String, String> fingerId=new Hashtable<String, String>();
			 String hex=Util.byteArray2Hex(packet.getData(0, packet.length()));
			 // Tags 29, 2B and 2A are searched in that order; after each, the next four hex digits
			 // go through Util.getReverseData and are read as a hex byte count, that many bytes
			 // are turned into text, and the search goes on past them. Without any of the tags the
			 // table stays empty.
			 if(hex.contains("29")||hex.contains("2B")||hex.contains("2A")){
				 int productIndex=hex.indexOf("29");
				 int produceLen=Integer.parseInt(Util.getReverseData(hex.substring(productIndex+2, productIndex+6)),16);
				 String productInstro=hex.substring(productIndex+6,productIndex+6+produceLen*2);
				 productInstro=Util.convertHexToString(productInstro);
				 hex=hex.substring(productIndex+6+produceLen*2);
				 int sensorIndex=hex.indexOf("2B");
				 int sensorLen=Integer.parseInt(Util.getReverseData(hex.substring(sensorIndex+2, sensorIndex+6)),16);
				 String sensorPro=hex.substring(sensorIndex+6,sensorIndex+6+sensorLen*2);
				 sensorPro=Util.convertHexToString(sensorPro);
				 hex=hex.substring(sensorIndex+6+sensorLen*2);
				 int softIndex=hex.indexOf("2A");
				 int softLen=Integer.parseInt(Util.getReverseData(hex.substring(softIndex+2, softIndex+6)),16);
				 String softPro=hex.substring(softIndex+6,softIndex+6+softLen*2);
				 softPro=Util.convertHexToString(softPro);
				 fingerId.put("productPro", productInstro);
				 fingerId.put("sensorPro", sensorPro);
				 fingerId.put("softwarePro", softPro);
			 }
				// The table, possibly empty, is delivered only for result code 0; any other code
				// delivers null.
				if (packet.getResultCode() == 0 && fingerId != null) {
					onFingerPrintTranmis(fingerId);
				} else {
					onFingerPrintTranmis(null);
				}
	}
	
	/**
	 * Parses like fingerCapture, then cuts the product text: the module text runs from "Product
	 * Name:" to "Board", the serial text from "OEM S/N:" to "OEM P/N:", each keeping its label, so
	 * "Product Name:X1 Board" yields "Product Name:X1 ". A non-zero result code, or i other than 1
	 * or 2, returns null with frameSeq stepped back.
	 */
	private String getModuleOrSerialInfo(String paras, int timeout,int i) {
		String serialNumber="";
		String moduleNumber="";
		String productInstro="";
		PosResponse packet = sendFrames(pos,paras,timeout);
		Tip.logInfo("uc: " + packet);
			if (!checkCmdId(packet)) {
				return null;
			}
			 Hashtable<String, String> fingerId=new Hashtable<String, String>();

			 String hex=Util.byteArray2Hex(packet.getData(0, packet.length()));
			 if(hex.contains("29")||hex.contains("2B")||hex.contains("2A")){
				 int productIndex=hex.indexOf("29");
				 int produceLen=Integer.parseInt(Util.getReverseData(hex.substring(productIndex+2, productIndex+6)),16);
				 productInstro=hex.substring(productIndex+6,productIndex+6+produceLen*2);
				 productInstro=Util.convertHexToString(productInstro);
				 hex=hex.substring(productIndex+6+produceLen*2);
				 int sensorIndex=hex.indexOf("2B");
				 int sensorLen=Integer.parseInt(Util.getReverseData(hex.substring(sensorIndex+2, sensorIndex+6)),16);
				 String sensorPro=hex.substring(sensorIndex+6,sensorIndex+6+sensorLen*2);
				 sensorPro=Util.convertHexToString(sensorPro);
				 hex=hex.substring(sensorIndex+6+sensorLen*2);
				 int softIndex=hex.indexOf("2A");
				 int softLen=Integer.parseInt(Util.getReverseData(hex.substring(softIndex+2, softIndex+6)),16);
				 String softPro=hex.substring(softIndex+6,softIndex+6+softLen*2);
				 softPro=Util.convertHexToString(softPro);
				 Tip.logDebug("sensorPro:"+sensorPro);
				int moduleIdfir=productInstro.indexOf("Product Name:");
				int moduleEnd=productInstro.indexOf("Board");
				int serialIdfir=productInstro.indexOf("OEM S/N:");
				int serialEnd=productInstro.indexOf("OEM P/N:");
				moduleNumber=productInstro.substring(moduleIdfir,moduleEnd);
				serialNumber=productInstro.substring(serialIdfir,serialEnd);
			
			 }
				 if (packet.getResultCode() == 0 && productInstro != null) {
					 if(i==1){
						 disconnect("doGetSerialAndModuleInfo");
						 return serialNumber;
					 }else if(i==2){
						 disconnect("doGetSerialAndModuleInfo");
						 return moduleNumber;
					 }
					 frameSeq--;
					 return null;
				 }else {
					 disconnect("doGetSerialAndModuleInfo");
						frameSeq--;
					 return null;
				 }
	
	}

	/**
	 * Last non-empty address given to connectBluetoothInternal.
	 */
	private String bluetoothAddress = "";
	protected Handler handler;
	private HeadsetPlugReceiver headsetReceiver = null;
	private BluetoothScanner scanner = null;
	private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
	private static CommunicationMode communicationMode;
	private List<BluetoothDevice> deviceList;
	private static final boolean debugMode = false;
	private String lcdDisplayText = "";
	/**
	 * Shared by doTrade and lcdShowCustomDisplay; after a successful display the worker also
	 * sleeps this many seconds.
	 */
	private int tradeTimeout = 60;
	private boolean byGoodFlag = false;
	protected DspFingerPrintListener listener;
	private boolean displayAmountFlag = true;
	/**
	 * Timeout the worker uses for the fingerprint statuses; set by FingerTrasmission,
	 * getFingerTrasmission and getModuleAndSerial.
	 */
	private int timeout;


	private int dataProgress=0;
	public int getDataProgress(){
		return dataProgress;
	}
	/**
	 * Set by fingerTransmit and fingerPenetrateReceive on any failure, so FingerTrasmission and
	 * FingerPenetrate can tell a failure from a result.
	 */
	private boolean transmitFailed= false;
	/**
	 * Sends through sendFrames and unescapes the reply with getOriData before reading it. A null
	 * reply or one rejected by checkCmdId sets transmitFailed and returns null; checkCmdId has
	 * already reported the error.
	 */
	private String fingerTransmit(String paras,int timeout) {
		StringBuilder buffer=new StringBuilder();
		PosResponse packet = sendFrames(pos,paras,timeout);
		Tip.logInfo("uc: " + packet);
		if (packet == null)
		{
			transmitFailed=true;
			return null;
		}
		
			if (!checkCmdId(packet)) {
				transmitFailed=true;
				return null;
			}
			String hex=Util.byteArray2Hex(packet.getData(0, packet.length()));
			hex=getOriData(hex);
			if(packet.getResultCode() == 0){
				// The fourth byte (characters 6 to 8) gives the frame kind: E1 is a complete
				// reply, whose text lies between its first 5 bytes and its last 4.
				if(hex.substring(6, 8).equals("E1")){
					hex=hex.substring(10,hex.length()-8);
				}else{
					// keep requesting frames until the last one (A1) arrives
					while(true){
						// Each pass keeps the current frame's text, asks for the next frame with
						// command 34 and waits 10; the A1 frame's text is appended when it arrives
						// and the buffer becomes the result. If the first frame is itself A1 the
						// loop ends at once with an empty buffer.
						if(hex.substring(6, 8).equals("A1")){
							break;
						}else{
							Tip.logInfo("receive=====:");
							buffer.append(hex.substring(10,hex.length()-8));
							PosCommand command=new PosCommand(34,0,0,15);
							pos.sendCommand(command);
							packet=pos.receiveResponse(10);
							hex=getOriData(Util.byteArray2Hex(packet.getData(0, packet.length())));
						if(hex.substring(6, 8).equals("A1")){
							buffer.append(hex.substring(10,hex.length()-8));
							
						}
						Tip.logDebug("second:==="+hex);
						}
					}
					hex=buffer.toString();
				}
				Tip.logDebug("build===="+buffer.length());
				Tip.logInfo("a:"+hex);
				return hex;
			}else{
				
				
				// Result codes 181, 250, 182, 180 and 255 map to RC_DIFFERENT, TIMEOUT,
				// TRANSMISSION_ERROR, RC_SAME and ILVERR_ERROR; any other non-zero code fails
				// without an onError call.
				if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 181) {
					onError(Error.RC_DIFFERENT);
				} else	if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 250) {
						Tip.logWarning("========fa");
						onError(Error.TIMEOUT);
				} else if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 182) {
						onError(Error.TRANSMISSION_ERROR);
					}else if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 180) {
						onError(Error.RC_SAME);
					}else if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 255) {
						onError(Error.ILVERR_ERROR);
					}	
				transmitFailed=true;
				return null;
			}		
		
	}
	

	static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * AES in ECB mode without padding over the bytes of a hex string, so the content must be a
	 * whole number of 16-byte blocks (32, 64, ... hex characters) or doFinal throws
	 * IllegalBlockSizeException.
	 */
	public static  byte[] encrypt(String content, String strKey) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, buildAesKey(strKey));
		return cipher.doFinal(Util.HexStringToByteArray(content));
	}

	/**
	 * Inverse of encrypt with the same key handling; the plain bytes come back as hex through
	 * Util.byteArray2Hex.
	 */
	public static String decrypt(byte[] content, String strKey) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, buildAesKey(strKey));
		return Util.byteArray2Hex(cipher.doFinal(content));
	}

	/**
	 * The key is always 16 bytes (AES-128): a shorter hex key is zero-filled at the end and a
	 * longer one is cut after 16 bytes, so an 8-byte key gives its 8 bytes followed by 8 zero
	 * bytes.
	 */
	private static SecretKeySpec buildAesKey(String strKey) throws Exception {
		byte[] arrBTmp = Util.HexStringToByteArray(strKey);

		byte[] arrB = new byte[16];

		// create a 16-bytes key
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(arrB, "AES");

		return skeySpec;
	}

	/**
	 * Each byte becomes two uppercase digits, high nibble first, so {0x0A, 0xF3} gives "0AF3"; the
	 * masks keep negative bytes in range.
	 */
	public static String byteArray2Hex(byte[] raw) {
		if (raw == null)
			return null;
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(
					HEX_DIGITS.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	
	/**
	 * Appends msg to the app-private file fingerMsg.txt, where MODE_APPEND keeps earlier text, and
	 * shows a toast; it needs context set, and errors are only printed.
	 */
	private void write(String msg){
	      if (msg == null) {
	          return;
	      }
	      FileOutputStream fos;
	      BufferedWriter writer = null;
	      try {
	          fos = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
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
	 * Same reply handling as fingerTransmit, including the E1 and A1 frame kinds and the
	 * result-code mapping, but transmitFailed is also cleared here at the start.
	 */
	private String fingerPenetrateReceive(String paras,int timeout){
		transmitFailed=false;
		 StringBuilder buffer=new StringBuilder();
			PosResponse packet=sendFrames(pos,paras,timeout);
			if (packet == null)
			{
				transmitFailed=true;
				return null;
			}
				if (!checkCmdId(packet)) {
					transmitFailed=true;
					return null;
				}
			String hex=Util.byteArray2Hex(packet.getData(0, packet.length()));
			hex=getOriData(hex);
			Tip.logInfo("a==="+hex);
			if(packet.getResultCode() == 0){
				if(hex.substring(6, 8).equals("E1")){
					hex=hex.substring(10,hex.length()-8);
				}else{
					while(true){
						if(hex.substring(6, 8).equals("A1")){
							break;
						}else{
							buffer.append(hex.substring(10,hex.length()-8));
							PosCommand command=new PosCommand(34,0,0,15);
							pos.sendCommand(command);
							packet=pos.receiveResponse(10);
							hex=getOriData(Util.byteArray2Hex(packet.getData(0, packet.length())));
							if(hex.substring(6, 8).equals("A1")){
								buffer.append(hex.substring(10,hex.length()-8));
								
							}
							Tip.logDebug("second:==="+hex);
						}
					}
					hex=buffer.toString();
					Tip.logWarning("all++++++"+hex);
				}
				Tip.logDebug("build===="+hex.length());
				return hex;
			}else{
				
				if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 181) {
					onError(Error.RC_DIFFERENT);
				} else	if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 250) {
					onError(Error.TIMEOUT);
			} else if (Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 182) {
					onError(Error.TRANSMISSION_ERROR);
				}else if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 180) {
					onError(Error.RC_SAME);
				}else if(Util.byteArrayToInt(new byte[] { packet.getResultCode() }) == 255) {
					onError(Error.ILVERR_ERROR);
				}		
				transmitFailed=true;
				return null;
			}		
	}
	
	/**
	 * After a successful display, the worker thread sleeps tradeTimeout seconds. The callback has
	 * already disconnected, which cleared the trade flag.
	 */
	private void sendLcdCommand(Vpos pos) {
		// The display text is turned from hex into raw bytes and sent as command 65/0x10 carrying
		// tradeTimeout; a missing or rejected reply is handled in checkCmdId and skips the sleep.
		byte[] paras = Util.HexStringToByteArray(getLcdDisplayText());
		PosCommand command=new PosCommand(65,0x10,tradeTimeout,paras);
		pos.sendCommand(command);
		
		PosResponse packet = pos.receiveResponse(5);
		boolean f = checkCmdId(packet);
		if (f) {
			onLcdShowCustomDisplay(f);
			try {
				Thread.sleep(tradeTimeout * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Alignment of the custom LCD text
	 */
	public enum LcdModeAlign {
		LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER
	}

	/**
	 * lcdFont must already be hex, since sendLcdCommand converts the text with
	 * HexStringToByteArray. Alignment 00, 20 or 40 comes first and 00 follows the text; a null or
	 * empty font gives an empty text. m_timeout replaces the shared tradeTimeout, and the send
	 * runs on the worker for status 30017.
	 */
	public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign, String lcdFont,
			int m_timeout) {
		if (!checkPosReady()) {
			return;
		}
		String align = "00";
		if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
			align = "00";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
			align = "20";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
			align = "40";
		} else {
			align = "00";
		}
		String str = "";
		if (lcdFont != null && !"".equals(lcdFont)) {
			str = align + lcdFont + "00";
		}
		setLcdDisplayText(str);
		tradeTimeout = m_timeout;
		sendBusinessMode(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);

	}

	private String getLcdDisplayText() {
		return lcdDisplayText;
	}

	private void setLcdDisplayText(String text) {
		lcdDisplayText = text;
	}

	/**
	 * Returns whether the reply's command id is accepted and stores that as the trade flag, so
	 * success leaves a trade marked until the next disconnect. A null reply disconnects and
	 * reports TIMEOUT unless a reset runs or no device is known. Ids 0x24, 136, 65, 66, 67, 73,
	 * 137 and 82 pass. Any other disconnects first: 0x26 stays silent, 32 passes while still
	 * reporting DEVICE_RESET, and the rest map to the errors below, defaulting to UNKNOWN.
	 */
	protected boolean checkCmdId(PosResponse packet) {
		boolean rf = false;
		Tip.logDebug("============== checkCmdID: " + packet);
		if (packet == null) {
			Tip.logWarning("QPOSService checkCmdId disConnect() uc == null");
			disconnect("checkCmdId disConnect() uc == null");
			
			if(resetState != ResetState.RESETING && posExist) {
				Tip.logDebug("============== onError(Error.TIMEOUT);");
				onError(Error.TIMEOUT);
			}
		} else {
			Tip.logWarning("uc+++++++result==" + Util.byteArrayToInt(new byte[] { packet.getResultCode() }));
			if (packet.getCommandId() != 0x24
					&& packet.getCommandId() != 136) {
				if (packet.getCommandId() == 65) {
					rf = true;
					if (packet.length() > 0 && packet.getByte(0) == 0x00) {
					}
				} else if (packet.getCommandId() == 66) {
					rf = true;
				} else if (packet.getCommandId() == 67) {
					rf = true;
				} else if (packet.getCommandId() == 73) {
					rf = true;
				} else if (packet.getCommandId() == 137) {
					rf = true;
				} else if (packet.getCommandId() == 82) {	
					rf = true;
				} else {
					rf=false;
					Tip.logWarning("QPOSService checkCmdId disConnect() 22");
					disconnect("checkCmdId disConnect()222");
	
					if (packet.getCommandId() != 0x26
						) {
						if (packet.getCommandId() == 37) {
							onError(Error.CMD_TIMEOUT);
						} else if (packet.getCommandId() == 41) {
							onError(Error.MAC_ERROR);
						} else if (packet.getCommandId() == 53) {
							onError(Error.CMD_NOT_AVAILABLE);
						} else if (packet.getCommandId() == 0) {
							onError(Error.CMD_NOT_AVAILABLE);
						} else if (packet.getCommandId() == 32) {
							rf = true;
							onError(Error.DEVICE_RESET);
						} else if (packet.getCommandId() == 57) {
							onError(Error.WR_DATA_ERROR);
						} else if (packet.getCommandId() == 55) {
							onError(Error.EMV_APP_CFG_ERROR);
						} else if (packet.getCommandId() == 56) {
							onError(Error.EMV_CAPK_CFG_ERROR);
						} else {
							if (packet.getCommandId() == 48) {
								Log.i(TAG, "CmdId.CMDID_ICC_INIT_ERROR,48");
							} else if (packet.getCommandId() == 50) {
								Log.i(TAG, "CmdId.CMDID_ICC_TRADE_ERROR,50");
							} else {
								Log.i(TAG, "uc command id = " + packet.getCommandId());
							}
							onError(Error.UNKNOWN);
						}
					} 
					
				}
			} else {				
				rf = true;
			}
		}
		Tip.logDebug("checkCmdId rf = " + rf);
		setTradeInProgress(rf);
		return rf;
	}
	private enum ResetState {
		INIT, RESETING, RESETED
	}
	/**
	 * RESETING makes sendBusinessMode refuse with DEVICE_BUSY and silences the timeout error in
	 * checkCmdId; the 30020 worker sets RESETED when done.
	 */
	private ResetState resetState = ResetState.INIT;
	
	/**
	 * Gate for public requests, checked in order. handler is created before the listener check;
	 * new Handler() binds to the calling thread's Looper, so without a handler from initListener
	 * the first request must come from a thread that has one. A running disconnect is waited for
	 * in 10 ms polls, at most 200 of them (about 2 s).
	 */
	private boolean checkPosReady() {
		Tip.logWarning("QPOSService isPosExistFlag");
		if (instance == null) {
			Log.i(TAG, "[DspFingerPrint] DspFingerPrint is null");
			onError(Error.UNKNOWN);
			return false;
		}
		
		if (handler == null) {
			handler = new Handler();
		}
		
		if (listener == null) {
			Log.i(TAG, "[DspFingerPrint] DspFingerPrintListener is null");
			onError(Error.UNKNOWN);
			return false;
		}
		// wait until a running disconnect has finished
		int i = 0;
		if (disconnectState == DisconnectState.DISCONNECTING) {
			for (;;) {
				if (disconnectState == DisconnectState.DISCONNECTED) {
					break;
				} else if (disconnectState == DisconnectState.UNKNOW) {
					this.onError(Error.UNKNOWN);
					return false;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (i++ == 200) {
					break;
				}
			}
		}
		
		// A request arriving during a trade does not wait for it: the trade is cut off, resetState
		// becomes RESETING, the 30020 worker resets the device, and the caller gets false.
		if (isTradeInProgress()) {
			resetState = ResetState.RESETING;
			disconnect("isPosExistFlag");
			startTradeThread(30020);
			return false;
		}
		i = 0;
		Tip.logWarning("isTradeFlag: " + isTradeInProgress());
		while (isTradeInProgress()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (i++ == 200) {
				this.onError(Error.DEVICE_BUSY);
				return false;
			} else {
				Tip.logWarning("QPOSService isPosExistFlag disConnect()");
				disconnect("isPosExistFlag");
			}
		}
		Tip.logWarning("posExistFlag: " + posExist);
		// With no device known, a live link counts as ready; otherwise one open is tried, and a
		// failure reports no device.
		if (!posExist) {
			boolean f=false;
			if (!getBluetoothState()) {
				Tip.logWarning("posExistFlag getBluetoothState(): " + getBluetoothState());
				f=openPos(1);
				if (!f) {
					onRequestNoQposDetected();
				} 
			}else {
				f=true;
			}
			return f;
		}
		return true;
	}
	/**
	 * exit interaction and disconnection
	 */
	private boolean exitTrade() {
		boolean f = false;
		try {
			disconnect("exit disConnect() 1");
			Thread.sleep(50L);
			f = openPos(1);
			if (f) {

				for (int i = 0; i < 1; i++) {
					f = sendPing(pos);
					if (f) {
						break;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		disconnect("exit disConnect() 2");
		return f;
	}

	/**
	 * Command 32 with a wait of 5; the reply goes through checkCmdId, so a reply carrying id 32
	 * returns true but also reports DEVICE_RESET.
	 */
	protected boolean sendPing(Vpos pos) {
		if(!openPos(1)) {
			return false;
		}
		PosCommand command=new PosCommand(32,0,0,5);
		Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
		pos.sendCommand(command);
		PosResponse packet = pos.receiveResponse(5);
		if(packet ==null) {
			Tip.logError("r: " + "null");
			return false;
		}
		Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
		return checkCmdId(packet);
	}
	
	/**
	 * Same as sendPing, except that checkCmdId runs only when isCheckCmdID is true; otherwise any
	 * non-null reply counts as success and the trade flag is left alone.
	 */
	protected boolean sendCheckedPing(Vpos pos, boolean isCheckCmdID) {
		if(!openPos(1)) {
			return false;
		}
		PosCommand command=new PosCommand(32,0,0,5);
		Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
		pos.sendCommand(command);
		PosResponse packet = pos.receiveResponse(5);
		if(packet ==null) {
			Tip.logError("r: " + "null");
		return false;
	}
	Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
	boolean f = true;
	if (isCheckCmdID) {
		f = checkCmdId(packet);
	}
	return f;
}

	private boolean judgeDebitOrCredit = false;

	// Determine the payment mode (debit or credit card payment) flag
	public void setJudgeDebitOrCreditFlag(boolean flag) {
		judgeDebitOrCredit = flag;
	}

	protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

	/**
	 * tradeCount restarts at 0 for each trade; the trade runs on the worker for status 30001
	 * through doTradeFlow.
	 */
	public void doTrade(int timeout) {
		Tip.logDebug("QPOSService doTrade: " + timeout);

		if (!checkPosReady()) {
			return;
		}

		tradeCount = 0;
		tradeTimeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		sendBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
	}

	/**
	 * Disconnect bluetooth
	 */
	public boolean disconnectBT() {
		Tip.logDebug("DspFingerPrint disconnect buletooth");
		if (instance == null) {
			return false;
		}

		if (isTradeInProgress()) {
			disconnect("disconnectBT");
			setTradeInProgress(false);
		}
		boolean isDisConnect = connectBT(null);
		setPosExistFlag(false);
		if(!isDisConnect) {
			frameSeq = 0;
		}
		return !isDisConnect;
	}

	
	public boolean connectBT(String address) {
		return connectBluetoothInternal( true, 30,  address);
	}
	
	protected boolean isByGood() {
		return byGoodFlag;
	}

	protected void setByGood(boolean byGoodFlag) {
		this.byGoodFlag = byGoodFlag;
	}

	/**
	 * Setting disconnectState to UNKNOW makes any request waiting in checkPosReady or
	 * sendBusinessMode stop with UNKNOWN; the later disconnect calls set it back to DISCONNECTED.
	 * With no device known it returns true at once. Otherwise exitTrade runs unless byGood is set,
	 * its ping result is returned, exceptions are swallowed, and frameSeq ends at 0.
	 */
	public boolean resetPosStatus() {
		Tip.logDebug("dpsFingerPrint resetPosStatus");
		if (instance == null) {
			return false;
		}

		boolean f = false;
		disconnectState = DisconnectState.UNKNOW;
		resetState = ResetState.INIT;
		
		if (!posExist) {
			return true;
		}
		
		try {
			if (!isByGood()) {
				resetState = ResetState.RESETING;
				f = exitTrade();
				if (f) {
					frameSeq = 0;
				}
				resetState = ResetState.RESETED;
			}
			
			disconnect("resetPosStatus");

		} catch (Exception e) {
		}
		
		setTradeInProgress(false);
		frameSeq = 0;
		
		return f;
	}

	// CRC-16 with polynomial 0x1021
	private int crc16(byte[] data, int dataLen) {
		int wCPoly = 4129;
		byte wChar = 0;
		int index = 0;
		int wCRCin = 0;
		while (dataLen-- > 0) {
			wChar = data[index];
			wCRCin ^= wChar << 8;
			for (int i = 0; i < 8; i++) {
				if ((wCRCin & 0x8000) != 0) {
					wCRCin = wCRCin << 1 ^ wCPoly;
				} else {
					wCRCin <<= 1;
				}
			}
			index++;
		}
		return wCRCin & 0xffff;
	}

	private enum BusinessMode {
		Business_DspFingerPrint_Capture,BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY, 
		BusinessMode_DO_TRADE,Business_GetDspFingerPrint_Info,Business_DspFingerPrint_Penetrate,BusinessMode_GET_POS_INFO
		
		}
	/**
	 * Queues one request on a new worker thread. It first waits up to about 2 s for a running
	 * disconnect, refuses with DEVICE_BUSY while a reset runs, and when a trade is still flagged
	 * cuts it off and starts the 30020 reset worker instead. Otherwise it flags a trade and maps
	 * the mode to its status (capture 30062, LCD 30017, trade 30001, info 30064, penetrate 30065,
	 * device info 30006); each enum value has a case.
	 */
	private void sendBusinessMode(BusinessMode mode) {
		Tip.logDebug("BusinessMode: " + mode);
		int r = 0;
		int tradeStatus = 0;
		
		if (disconnectState == DisconnectState.DISCONNECTING) {
			for (;;) {
				if (disconnectState == DisconnectState.DISCONNECTED) {
					break;
				} else if (disconnectState == DisconnectState.UNKNOW) {
					this.onError(Error.UNKNOWN);
					frameSeq--;
					return;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (r++ == 200) {
					break;
				}
			}
		}
		if (resetState == ResetState.RESETING) {
			this.onError(Error.DEVICE_BUSY);
			return;
		} else {
			resetState = ResetState.INIT;
			if (isTradeInProgress()) {
				resetState = ResetState.RESETING;
				disconnect("onDoTrade(DDDD)");
				tradeStatus = 30020;
				notifyStatus(tradeStatus);
				setTradeStatus(tradeStatus);
				startTradeThread(tradeStatus);
				return;
			}
		}
		
		setTradeInProgress(true);
		
		switch(mode) {
		case Business_DspFingerPrint_Capture:
			tradeStatus = 30062;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
			tradeStatus = 30017;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		case BusinessMode_DO_TRADE:
			tradeStatus = 30001;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		case Business_GetDspFingerPrint_Info:
			tradeStatus = 30064;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		case Business_DspFingerPrint_Penetrate:
			tradeStatus = 30065;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		case BusinessMode_GET_POS_INFO:
			tradeStatus = 30006;
			notifyStatus(tradeStatus);
			setTradeStatus(tradeStatus);
			break;
		}
		startTradeThread(pendingStatus);
	}	
	private void notifyStatus(int tradeStatus) {
	}
	/**
	 * Last status stored by setTradeStatus; sendBusinessMode reads it to start the worker.
	 */
	private int pendingStatus = 0;
	
	
	
	private void setTradeStatus(int msgId) {
		this.pendingStatus = msgId;
	}
	private DisconnectState disconnectState = DisconnectState.UNKNOW;
	private Context getContext() {
		return this.context;
	}
	private Context context;
	/**
	 * Each call starts a fresh thread that runs runTradeStatus once with the given status.
	 */
	private void startTradeThread(final int doTradeStatus) {
		notifyStatus(doTradeStatus);
		setTradeStatus(doTradeStatus);
		Thread worThread = new Thread() {
			@Override
			public void run() {
				runTradeStatus(doTradeStatus);
			}
		};
		worThread.start();
	}
	/**
	 * Runs on the worker thread. Each branch except 30020 turns an exception into a disconnect
	 * plus UNKNOWN. The 30020 branch reports DEVICE_BUSY to the app, resets the device with
	 * exitTrade and ends with resetState RESETED, so sendBusinessMode accepts requests again.
	 */
	private void runTradeStatus(int runStatus) {
		switch (runStatus) {
		case 30062: // finger capture
			try {
				fingerTransmit(fingerData,timeout);
			} catch (Exception e) {
				disconnect("MSG_FINGER_CAPTURE");
				this.onError(Error.UNKNOWN);
			}
			break;
		case 30065: // finger penetrate
			Tip.logDebug("TradeMsg.MSG_FINGER_Penetrate");
			try {
				fingerPenetrateReceive(fingerData,timeout);
			} catch (Exception e) {
				disconnect("MSG_DO_TRADE");
				this.onError(Error.UNKNOWN);
			}
			break;
		case 30006: // pos info
			try {
				queryPosInfo();
			} catch (Exception e) {
				disconnect("MSG_GET_POS_INFO");
				this.onError(Error.UNKNOWN);
			}
			break;

		case 30064: // finger info
			
			try {
				Tip.logWarning("-----2----"+fingerData);
				fingerCapture(fingerData, timeout);
			} catch (Exception e) {
				disconnect("MSG_FINGER_CAPTURE");
				this.onError(Error.UNKNOWN);
			}
			break;	
		case 30017: // custom lcd display
			try {
				showLcdCustomDisplay();
			} catch (Exception e) {
				disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
				this.onError(Error.UNKNOWN);
			}
			break;
		case 30001: // trade
			Tip.logDebug("TradeMsg.MSG_DO_TRADE");
			try {
				doTradeFlow();
			} catch (Exception e) {
				disconnect("MSG_DO_TRADE");
				this.onError(Error.UNKNOWN);
			}
			break;
		case 30020: // exit trade
			try {
				onError(Error.DEVICE_BUSY);
				exitTrade();
				disconnect("MSG_EXIT_TRADE");
			} catch (Exception e) {
				disconnect("MSG_EXIT_TRADE222");
				this.onError(Error.UNKNOWN);
			}
			resetState = ResetState.RESETED; 
			break;
			
		}
	}
	/**
	 * Request payload handed to the worker; set by getFingerTrasmission and getModuleAndSerial.
	 */
	private String fingerData = "";
	private TradeExecutor tradeHandler;
	private MPOSService service;
	private boolean maxAmountFlag = false;
	private TradeController tradeChecker;
	public ConsoleDisplay console;
	private boolean volumeEnabled = true;
	/**
	 * Marks that a device operation owns the link; set by sendBusinessMode and
	 * connectBluetoothInternal, set to checkCmdId's result, and cleared by disconnect.
	 */
	private boolean tradeInProgress = false;

	
	private void queryPosInfo() {
		if (!openPos(1)) {
			return;
		}
		queryDeviceInfo(pos);
	}
	
	/**
	 * Reads length-prefixed fields, each a length byte followed by that many bytes: bootloader,
	 * firmware and hardware version text, battery level, then the charging, USB and three track
	 * flags. Flags read "00" as "false" and anything else as "true". Four more fields are read
	 * only while bytes remain, so a shorter reply leaves them empty.
	 */
	protected void queryDeviceInfo(Vpos pos) {
		PosResponse packet = sendDeviceInfoCmd(pos);
		if (!checkCmdId(packet)) {
			return;
		}
		Tip.logDebug("device info : " + Util.byteArray2Hex(packet.getData(0, packet.length())));
		int countLen = packet.length();
		int i = 0;
		
		int bootloaderVersionLen = packet.getByte(i++);
		String bootloaderVersion = new String(packet.getData(i,bootloaderVersionLen));
		i += bootloaderVersionLen;
		
		int firmwareVersionLen = packet.getByte(i++);
		String firmwareVersion = new String(packet.getData(i, firmwareVersionLen));
		i += firmwareVersionLen;
		
		int hardwareVersionLen = packet.getByte(i++);
		String hardwareVersion = new String(packet.getData(i, hardwareVersionLen));
		String SUB = "";
		// Hardware text longer than three characters is split: the first three stay the version
		// and the rest goes to SUB, so "ABC12" gives "ABC" and "12".
		if (hardwareVersion.length() >3) {
			SUB = hardwareVersion.substring(3, hardwareVersionLen);
		   
			hardwareVersion = hardwareVersion.substring(0, 3);
		  
		}
		i += hardwareVersionLen;
		
		int batteryLevelLen = packet.getByte(i++);
		Tip.logDebug("batteryLevelLen:" + batteryLevelLen);
		String batteryLevel = Util.byteArrayToInt(packet.getData(i, batteryLevelLen)) + " mV";

		i += batteryLevelLen;
		
		int isChargingLen = packet.getByte(i++);
		String isCharging = Util.byteArray2Hex(packet.getData(i, isChargingLen));
		if ("00".equals(isCharging)) {
			isCharging = "false";
		} else {
			isCharging = "true";
		}
		i += isChargingLen;
		
		int isUsbConnectedLen = packet.getByte(i++);
		String isUsbConnected = Util.byteArray2Hex(packet.getData(i, isUsbConnectedLen));
		if ("00".equals(isUsbConnected)) {
			isUsbConnected = "false";
		} else {
			isUsbConnected = "true";
		}
		i += isUsbConnectedLen;
		
		int isSupportedTrack1Len = packet.getByte(i++);

		String isSupportedTrack1 = Util.byteArray2Hex(packet.getData(i, isSupportedTrack1Len));

		if ("00".equals(isSupportedTrack1)) {
			isSupportedTrack1 = "false";
		} else {
			isSupportedTrack1 = "true";
		}
		i += isSupportedTrack1Len;							
		
		int isSupportedTrack2Len = packet.getByte(i++);
		String isSupportedTrack2 = Util.byteArray2Hex(packet.getData(i, isSupportedTrack2Len));
		if ("00".equals(isSupportedTrack2)) {
			isSupportedTrack2 = "false";
		} else {
			isSupportedTrack2 = "true";
		}
		i += isSupportedTrack2Len;
		
		int isSupportedTrack3Len = packet.getByte(i++);

		String isSupportedTrack3 = Util.byteArray2Hex(packet.getData(i, isSupportedTrack3Len));

		if ("00".equals(isSupportedTrack3)) {
			isSupportedTrack3 = "false";
		} else {
			isSupportedTrack3 = "true";
		}
		i += isSupportedTrack3Len;
		
		String dataEncryptionMode = "";
		if (i < countLen) {
			int dataEncryptionModeLen = packet.getByte(i++);
			dataEncryptionMode = Util.byteArray2Hex(packet.getData(i, dataEncryptionModeLen));
			i += dataEncryptionModeLen;					
		
		}
		
		Tip.logWarning("dataEncryptionMode: " + dataEncryptionMode);
		String updateWorkKeyFlag = "";
		if (i < countLen) {
			int updateWorkKeyFlagLen = packet.getByte(i++);
			updateWorkKeyFlag = Util.byteArray2Hex(packet.getData(i, updateWorkKeyFlagLen));
			if ("00".equals(updateWorkKeyFlag)) {
				updateWorkKeyFlag = "false";
			} else {
				updateWorkKeyFlag = "true";
			}
			i += updateWorkKeyFlagLen;				
		
		}

		String keyboardflag = "";
		if (i < countLen) {
			int keyboardflaglen = packet.getByte(i++);
			keyboardflag = Util.byteArray2Hex(packet.getData(i, keyboardflaglen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			i += keyboardflaglen;			
		
		}
		String batteryPercentage = "";
		if (i < countLen) {
			int batteryPercentagelen = packet.getByte(i++);
			// The first byte is a signed Java byte, so 0x80 and up read as negative and clamp to
			// 0; 0x64 gives "100%", and 0x6E (110) also gives "100%".
			int al = packet.getData(i, batteryPercentagelen)[0];
			if (al > 100) {
				al = 100;
			} else if (al < 0) {
				al = 0;
			}
			batteryPercentage = String.valueOf(al);

			batteryPercentage += '%';
			i += batteryPercentagelen;	
		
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

	/**
	 * Command 17/48 with a wait of 5; a null reply is returned as is for checkCmdId to report.
	 */
	private PosResponse sendDeviceInfoCmd(Vpos pos) {
		PosCommand command=null;
		PosResponse packet=null;
		command = new PosCommand(17, 48, 5);
		Tip.logError("w: " + Util.byteArray2Hex(command.getBytes()));
		pos.sendCommand(command);
	
		packet = pos.receiveResponse(5);
		if (packet != null) {
			Tip.logError("r: " + Util.byteArray2Hex(packet.getRawBytes()));
		} else {
			Tip.logError("r: " + "null");
			return packet;
		}
		return packet;

	}

	/**
	 * Worker for status 30001. With useLocalTrade the amount is collected and checked first;
	 * otherwise tradeHandler runs the trade at once with an empty track.
	 */
	private void doTradeFlow() {
		if (!openPos(1)) {
			return;
		}
		if (useLocalTrade) {
		doAmountTrade();
		} else {
		tradeTrack = "";
        boolean f = tradeHandler.doTradeDsp(pos, amount, tradeTimeout, tradeTrack, cardData,
				pinData, extraData, tradeCount, cardTradeMode, tradeType,
				currencyCode, tradeReference);
		
			if (!f) {
				return;
			}
		}
	}
	
	/**
	 * Blocks in tradeChecker.waitForAmount until setAmount calls amountReady; a false result ends
	 * with a disconnect. Cashback trades (tradeType "04") also need a valid cashbackAmount, and
	 * byGood sends the trade through console instead of tradeHandler.
	 */
	private void doAmountTrade() {
		boolean f = tradeChecker.waitForAmount();
		Tip.logDebug("set amount f = " + f);
		if (f) {
			Tip.logDebug("set amount ");
			f = checkAmount(amount);
			if (f) {
				if (tradeType.equals("04")) {
					f = checkCashbackAmount(cashbackAmount);
				}
				if (f) {
					if (isByGood()) {
						f = console.startTrade(pos, amount, tradeTimeout,  tradeTrack, cardData,
								pinData, extraData, tradeCount, cardTradeMode,
								tradeType, currencyCode, tradeReference);
					} else {
						f = tradeHandler.doTradeDsp(pos, amount, tradeTimeout,  tradeTrack, cardData,
								pinData, extraData, tradeCount, cardTradeMode,
								tradeType, currencyCode, tradeReference);
					}

					if (!f) {
						return;
					}
				}
			}
		} else {
			disconnect("isKeyboardTrade");
		}
	}
	/**
	 * Amounts are digit strings without a leading zero. An empty amount passes only for tradeType
	 * "05"; "FFFFFFFF" passes and sets maxAmountFlag; "00000000" passes and clears the stored
	 * amount. Currency 704 allows up to 10 digits and at most 2000000000, 360 up to 10 digits,
	 * others up to 8. Example: "1500" passes, "0150" gives INPUT_INVALID, "15a0" gives
	 * INPUT_INVALID_FORMAT.
	 */
	private boolean checkAmount(String amount) {
		boolean f = true;
		maxAmountFlag = false;
		if (amount == null || "".equals(amount)) {
			if (tradeType.equals("05")) {
				f = true;
				return f;
			}
			onError(Error.INPUT_INVALID);
			f = false;
			return f;
		} else if ("FFFFFFFF".equals(amount)) {
			maxAmountFlag = true;
			f = true;
			return f;
		} else if ("00000000".equals(amount)) {
			this.amount = "";
			f = true;
			return f;
		}
		if (currencyCode.equals("0704") || currencyCode.equals("704")) {
			if (amount.length() > 10 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
			try {
				long l = Long.parseLong(amount);
				if ((l >= 0L) && (l <= 2000000000L)) {
					f = true;
				} else {
					f = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					Tip.logDebug("amount out of limit");
				}
			} catch (NumberFormatException e) {
				Tip.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		}

		// A 704 amount is checked only by the branch above and skips the branches below.
		else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
			if (amount.length() > 10 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
			try {
				long m = Long.parseLong(amount);
				if ((m >= 0L) && (m <= 200000000000L)) {
					f = true;
				} else {
					f = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					Tip.logDebug("amount out of limit");
				}
			} catch (NumberFormatException e) {
				Tip.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		} else {
			if (amount.length() > 8 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
			try {
				Long.parseLong(amount);
			} catch (NumberFormatException e) {
				Tip.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		}
		return f;
	}
	
	/**
	 * The cashback is required: null or empty gives INPUT_INVALID_FORMAT, more than 8 characters
	 * or a leading zero gives INPUT_INVALID, and the rest must parse as an int.
	 */
	private boolean checkCashbackAmount(String amount) {
		boolean f = false;
		if (amount == null || "".equals(amount)) {
			Tip.logDebug("amount format error");
			onError(Error.INPUT_INVALID_FORMAT);
			f = false;

		} else {
			if (amount.length() > 8 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
			try {
				Integer.parseInt(amount);
				f = true;
			} catch (NumberFormatException e) {
				Tip.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		}

		return f;
	}

	/**
	 * Returns whether the amount is shown on the device
	 */
	protected boolean isDisplayAmount() {
		return displayAmountFlag;
	}

	/**
	 * Setting how to show the amount
	 */
	protected void setPosDisplayAmountFlag(boolean flag) {
		displayAmountFlag = flag;
	}
	
	private String amount = "";
	private String cashbackAmount = "";
	private String currencyCode = "";
	private int tradeCount = 0;
	private String tradeType;
	private String cardData = "";
	/**
	 * setDoTradeMode converts by name with QPOSService.DoTradeMode.valueOf, so each name here must
	 * exist there.
	 */
	protected enum DoTradeMode {
		COMMON, IS_DEBIT_OR_CREDIT;
		
	}
	/**
	 * judgeDebitOrCredit overrides the requested mode; service must already exist, so setPosMode
	 * has to have run.
	 */
	private void setDoTradeMode(DoTradeMode mode) {
		if (judgeDebitOrCredit) {
			this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
		} else {
			this.doTradeMode = mode;
		}
		// the trade command is built from the reader service's mode
		service.setDoTradeMode(QPOSService.DoTradeMode.valueOf(doTradeMode.name()));
	}

	/**
	 * Stores the trade inputs and releases doAmountTrade through tradeChecker.amountReady, so
	 * setPosMode must have run first. The type becomes two hex digits, so CASHBACK -> 4 -> "04".
	 */
	public void setAmount(String aAmount, String aCashbackAmount, String aCurrencyCode, QPOSService.TransactionType aTransactionType) {
		Tip.logDebug("setAmount");
		
		this.amount = aAmount;
		this.cashbackAmount = aCashbackAmount;
		this.currencyCode = aCurrencyCode;
		Tip.logDebug("transactionType :" + toTransactionCode(aTransactionType));
		tradeType = Util.byteArray2Hex(new byte[] { toTransactionCode(aTransactionType) });
		
		setPosDisplayAmountFlag(true);
		
		Tip.logDebug("setAmount tradeType: " + tradeType);
		tradeChecker.amountReady();
		
	}

	private static boolean useLocalTrade = true;
	private String pinData = "";
	private String extraData = "";
	private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;
	private String tradeTrack = "";
	private String tradeReference = "";
	/**
	 * PBOCLOG and ECQ_INQUIRE_LOG share 10, UPDATE_PIN gives 0xF0 ("F0" in setAmount), and any
	 * type not listed, null included, falls back to 1, the same as GOODS.
	 */
	private byte toTransactionCode(QPOSService.TransactionType transactionType) {
		if (transactionType == QPOSService.TransactionType.GOODS) {
			return 1;
		} else if (transactionType == QPOSService.TransactionType.SERVICES) {
			return 2;
		} else if (transactionType == QPOSService.TransactionType.CASH) {
			return 3;
		} else if (transactionType == QPOSService.TransactionType.CASHBACK) {
			return 4;
		} else if (transactionType == QPOSService.TransactionType.INQUIRY) {
			return 5;
		} else if (transactionType == QPOSService.TransactionType.TRANSFER) {
			return 6;
		} else if (transactionType == QPOSService.TransactionType.ADMIN) {
			return 7;
		} else if (transactionType == QPOSService.TransactionType.CASHDEPOSIT) {
			return 8;
		} else if (transactionType == QPOSService.TransactionType.PAYMENT) {
			return 9;
		} else if (transactionType == QPOSService.TransactionType.PBOCLOG || transactionType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
			return 10;
		}else if (transactionType == QPOSService.TransactionType.SALE) {
			return 11;
		}else if (transactionType == QPOSService.TransactionType.PREAUTH) {
			return 12;
		}else if (transactionType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
			return 16;
		}else if (transactionType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
			return 17;
		}else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
			return 18;
		}else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
			return 19;
		}else if (transactionType == QPOSService.TransactionType.REFUND) {
			return 20;
		}else if (transactionType == QPOSService.TransactionType.UPDATE_PIN) {
			return (byte) 0xf0;
		}
		return 1;
	}
	
	
	public enum DspCardTradeMode {
		ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_INSERT_CARD,
		UNALLOWED_LOW_TRADE, SWIPE_TAP_INSERT_CARD,	
		SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
		;
	}

	private static  final String TAG = "POS_SDK";

	/**
	 * Fallback for openUsb when it is called with null.
	 */
	private UsbDevice usbDevice;
	/**
	 * The one shared object; getInstance creates it, and checkPosReady and several callbacks test
	 * it before use.
	 */
	private static DspFingerPrint instance;
	private Context appContext;
	/**
	 * Whether a device is known to be present; set after a successful open, cleared on the
	 * disconnect and no-device paths, and read by checkPosReady, checkCmdId and resetPosStatus.
	 */
	private boolean posExist=false;
	/**
	 * When false, disconnect keeps pos open while still clearing the flags; closeDevice and a
	 * headset unplug force it back to true.
	 */
	private boolean autoDisconnect=true;
	
	
}
