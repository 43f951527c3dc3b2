/*
 * Drives a fingerprint module through a POS device reached over Bluetooth or USB, using one shared
 * instance that owns the link, a busy flag and a frame sequence counter. Most public calls pass
 * isPosReady, then run either synchronously on the caller's thread or through runBusinessMode.
 * runBusinessMode claims the busy flag and starts a worker thread that sends the command and
 * parses the reply. Outgoing data is framed by buildFingerCommand and sent in chunks by
 * sendPacketAndWait. Results and errors are posted to the listener through the handler, and almost
 * every result path first calls disconnectWithReason, which clears the busy flag.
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
 * Singleton: the constructor is private and getInstance hands out the one static instance, so
 * every field below is shared by all callers and by the worker threads started in
 * startDoTradeThread.
 */
public class DspFingerPrint {

	/**
	 * Transport picked by setPosMode. It is null until a supported mode is set, and several
	 * methods return early while it is null.
	 */
	protected PosDevice pos = null;
	protected DspFingerPrintListener listener;
	/**
	 * Busy flag. runBusinessMode and connectBluetoothInternal set it while a command runs,
	 * checkResponseCmd sets it to whether a reply was accepted, and every disconnectWithReason
	 * clears it. A new request that finds it set cancels the running one through MSG_EXIT_TRADE
	 * instead of waiting.
	 */
	private boolean tradeFlag =false;
	/**
	 * Set by checkAmount when the amount is FFFFFFFF; cleared by checkAmount and by every
	 * disconnect.
	 */
	private boolean anyAmount=false;
	private boolean volumeFlag = true;
	private Context context;
	
	/**
	 * Frame built on the caller thread by getFingerTrasmission or getModuleAndSerial, then read
	 * together with timeout by the worker thread in runDoTradeStatus.
	 */
	private String data="";

	/**
	 * Whether a device is believed present. isPosReady opens the link when it is false, and
	 * checkResponseCmd reports TIMEOUT for a missing reply only when it is true.
	 */
	private boolean posExistFlag = false;
	private TradeProcessor tradeProcessor;
	private String bluetoothAddress = "";
	protected Handler handler;
	private HeadsetPlugReceiver headsetReceiver = null;
	private BluetoothScanner bluetoothScanner = null;
	private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
	private List<BluetoothDevice> deviceList;

	private static final boolean debugEnabled = false;
	
	private String lcdShowCustomDisplayStr = "";
	/**
	 * Passed to trade calls as their timeout. For the LCD command it is also the number of seconds
	 * the worker thread sleeps after the display is shown.
	 */
	private int tradeTimeout = 60;
	private boolean byGood = false;
	private boolean posDisplayAmountFlag = true;
	private int timeout;
	private int tradeCounter = 0;
	/**
	 * Static, and never reassigned in this class, so doTradeInternal always takes the
	 * keyboardAmountTrade path.
	 */
	private static boolean keyboardTradeEnabled = true;
	private String tradeOptionA = "";
	private String tradeAmount = "";
	private String cashbackAmount = "";
	private String tradeTypeCode;
	private String tradeOptionB = "";
	private String currencyCode = "";
	private String tradeOptionC = "";
	private String tradeOptionD = "";
	private UsbDevice usbDevice;
	private Context appContext;
	private static DspFingerPrint instance;
	/**
	 * Each disconnectWithReason moves this to DISCONNECTING and then DISCONNECTED, and
	 * resetPosStatus sets it to UNKNOW. isPosReady and runBusinessMode poll it while a disconnect
	 * is in progress and give up with UNKNOWN if it turns to UNKNOW.
	 */
	private ConnectState connectState = ConnectState.UNKNOW;
	/**
	 * When false, disconnectWithReason keeps the link open and only resets the busy state.
	 * closeDevice and a headset unplug set it back to true.
	 */
	private boolean autoDisconnect = true;
	private String fingerResult;
	private String sendData;
	/**
	 * Sequence number that buildFingerCommand places in each frame; that method increments it and
	 * wraps 256 to 0. Paths that report a timeout or an unknown reply decrement it so a retried
	 * frame reuses the number, and a reset or a disconnect report sets it back to 0.
	 */
	private int commandSeq = 0;
	private int dataProgress = 0;
	/**
	 * Set when a reply converts to an empty hex string. The synchronous calls reset it first and
	 * return null when it is set.
	 */
	private boolean timedOutFlag = false;
	static final String HEX_CHARS = "0123456789ABCDEF";
	/**
	 * RESETING while an exit is pending or running. runBusinessMode refuses new work with
	 * DEVICE_BUSY in that state and otherwise puts it back to INIT.
	 */
	private ResetState resetState=ResetState.INIT;
	private int doTradeStatus = 0;
	private String keyInfo = "";
	private String extraData = "";
	private AmountLock amountHandler;
	public TradeConsole console;
	private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;
	private boolean judgeDebitOrCredit=false;
	/**
	 * Written only through setDoTradeMode, which substitutes IS_DEBIT_OR_CREDIT whenever
	 * judgeDebitOrCredit is on.
	 */
	protected DoTradeMode doTradeMode = DoTradeMode.COMMON;
	
	
	public static String getSDKVersion() {
		return SDK_VERSION;
	}
	
	public enum BTCONNTYPE{AUTO,OLDAPI,NEWAPI};
	public enum CommunicationMode {BLUETOOTH, UNKNOW, USB_OTG_CDC_ACM}
	/**
	 * Passed to the listener's onError. onError disconnects before reporting every value except
	 * DEVICE_BUSY.
	 */
	public enum Error{TIMEOUT,MAC_ERROR,CMD_TIMEOUT,CMD_NOT_AVAILABLE,DEVICE_RESET,UNKNOWN,DEVICE_BUSY,INPUT_OUT_OF_RANGE,
		INPUT_INVALID_FORMAT,INPUT_ZERO_VALUES,INPUT_INVALID,CASHBACK_NOT_SUPPORTED,CRC_ERROR,COMM_ERROR,WR_DATA_ERROR,EMV_APP_CFG_ERROR,EMV_CAPK_CFG_ERROR,
		APDU_ERROR,ICC_ONLINE_TIMEOUT,AMOUNT_OUT_OF_LIMIT}
	/**
	 * runBusinessMode maps each value to one MSG_ code, and that code selects the worker step in
	 * runDoTradeStatus.
	 */
	private enum BusinessMode{Business_DspFingerPrint_Capture,BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
		BusinessMode_DO_TRADE,
		Business_GetDspFingerPrint_Info,Business_DspFingerPrint_Penetrate,BusinessMode_GET_POS_INFO}
	public enum LcdModeAlign{
		LCD_MODE_ALIGNLEFT,LCD_MODE_ALIGNRIGHT,LCD_MODE_ALIGNCENTER;
	}

	public enum DspCardTradeMode {
		ONLY_INSERT_CARD,
		ONLY_SWIPE_CARD,
		SWIPE_INSERT_CARD,
		UNALLOWED_LOW_TRADE,
		SWIPE_TAP_INSERT_CARD,
		SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,

		ONLY_TAP_CARD
	}
	private enum ConnectState{UNKNOW,DISCONNECTING,DISCONNECTED}
	private enum ResetState{INIT,RESETING,RESETED}
	protected enum DoTradeMode{COMMON, IS_DEBIT_OR_CREDIT}
	private static final String SDK_VERSION = "1.1.2";
		 /**
		  * Static, so the value is shared process-wide. setPosMode compares against it to skip
		  * rebuilding the transport when the mode is unchanged.
		  */
		 private static CommunicationMode communicationMode;
	
	/**
	 * Callbacks for connection state and command results.
	 */
	public interface DspFingerPrintListener {
		/**
		 * Every callback is posted to the handler, so it runs on that handler's Looper thread
		 * rather than on the worker thread that produced the result.
		 */
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onRequestNoQposDetected();
		void onError(Error errorState);
		void onLcdShowCustomDisplay(boolean isSuccess);
		void onFingerPrintTranmis(Hashtable<String, String> dataResult);
		void onQposInfoResult(Hashtable<String, String> posInfoData);
		void onRequestSetAmount();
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
	 * pos must already be a UsbPos, so USB mode has to be chosen through getInstance first. A null
	 * argument falls back to the device stored by setUsbDevice; if that is also null, the caller
	 * gets onRequestNoQposDetected. Any other failure, including a null pos, ends in
	 * onRequestQposDisconnected.
	 */
	public void openUsb(UsbDevice usbDevice) {
		LogUtil.logTrace("openUsb begin--");
		if (pos != null) {
			if (usbDevice == null) {
				usbDevice = getUsbDevice();
				if (usbDevice == null) {
					setPosExistFlag(false);
					onRequestNoQposDetected();
					return;
				}
			}
			((UsbPos) pos).setUsbDevice(usbDevice);
			boolean isOpen = pos.open();
			LogUtil.logInfo("UsbSerialPort open f: " + isOpen);
			setPosExistFlag(isOpen);
			if (isOpen) {
				// onRequestQposConnected also runs disconnectWithReason, so with autoDisconnect
				// on, the port opened here is closed again. Later commands reopen it through
				// openPosWithRetry.
				onRequestQposConnected();
				return;
			}
		}
		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	/**
	 * Reports disconnected even when there was no pos to close.
	 */
	public void closeUsb() {
		if (pos != null) {
			pos.close();
		}
		setPosExistFlag(false);
		onRequestQposDisconnected();
	}

	/**
	 * Returns the shared instance set to the given mode, or null if the mode is not supported.
	 */
	public static DspFingerPrint getInstance(CommunicationMode mode) {
		// Created lazily on the first call. A later call with another mode reuses the same object
		// and switches its transport.
		if(instance == null) {
			instance = new DspFingerPrint();
		}
		boolean isSuccess = instance.setPosMode(mode);
		LogUtil.logTrace("DspFingerPrint------:"+instance);
		// setPosMode stores the mode before checking it, so an unsupported mode such as UNKNOW is
		// still recorded even though null is returned. A second call with UNKNOW then matches the
		// stored mode and returns the instance.
		if(!isSuccess) {
			return null;
		}
		
		return instance;
	}

	/**
	 * DeviceUtil.init runs before the null check, so it is called even for a null context. Passing
	 * the context already held returns true without reinitialising, and a null pos returns false.
	 * A different context first closes the audio link when pos is an AudioPos, then goes to
	 * pos.initContext, whose result is returned.
	 */
	public boolean setConext(Context context) {
		this.appContext = context;
	    DeviceUtil.init(context, QPOSService.getSdkVersion());
		if(appContext==null){
			return false;
		}
		if(this.context != null && this.context.equals(context)){
			return true;
		}
		if(pos == null){
			LogUtil.logDebug("audio---pos null--------------");
			return false;
		}
		if(this.context != null && !this.context.equals(context)){
			if (pos instanceof AudioPos) {
				closeAudio();
			} else {
				LogUtil.logDebug("setConext nnnnnnnn----------------- ");
			}
		}

		this.context = context;
		boolean isSuccess = pos.initContext(context);
		return isSuccess;
	}

	/**
	 * Disconnects first, then unregisters the headset receiver if one is held. With no context
	 * set, only the disconnect happens.
	 */
	public void closeAudio(){
		disconnectWithReason("closeAudio");
		if(context == null){
			return;
		}
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		} 
	}
	
	/**
	 * RegisterListen
	 * @param handler
	 * @param listener
	 */
	public void initListener(Handler handler, DspFingerPrintListener listener){
		// When pos is an AudioPos, context must already be set, because the audio manager is
		// looked up from it. Both branches attach the shared instance to pos.
		this.listener = listener;
		this.handler = handler;
		if(pos instanceof AudioPos){
			AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			boolean isWiredHeadsetOn = localAudioManager.isWiredHeadsetOn();
			if(isWiredHeadsetOn){
					setVolume(context);
				}
			pos.attach(instance);
		} else {
			pos.attach(instance);
		}

	}
	private DspFingerPrint(){
	}
	
	protected static CommunicationMode getCommunicationMode(){
		return communicationMode;
	}
	/**
	 * Writes the static field through this, so the value is shared by all users, and passes its
	 * string form to DeviceUtil.saveCommunicationMode.
	 */
	public void setCommunicationMode(CommunicationMode communicationMode) {
		this.communicationMode = communicationMode;
		DeviceUtil.saveCommunicationMode(String.valueOf(this.communicationMode));
	}

	public boolean setPosMode(CommunicationMode posMode) {
		LogUtil.logDebug("[DspFingerPrint]->setPosMode");
		// Returns true at once when the mode is unchanged, so the transport is not rebuilt. Only
		// BLUETOOTH and USB_OTG_CDC_ACM build a transport.
		if(getCommunicationMode() == posMode){
			return true;
		}

		instance.setCommunicationMode(posMode);
		if (CommunicationMode.BLUETOOTH == posMode) {
			instance.initBluetoothPos();
		}else if (CommunicationMode.USB_OTG_CDC_ACM == posMode) {
			instance.initUsbPos();
		}else {
			return false;
		}
		boolean isSuccess = true;
		LogUtil.logDebug("setPosMode: this.context: "+context);

		return isSuccess;
	}
	
	
	/**
	 * Presence is cleared; the port is opened later by openUsb or openPosWithRetry.
	 */
	private void initUsbPos() {
		pos = UsbPos.getInstance();
		setPosExistFlag(false);
	}
	private void initBluetoothPos() {
		// When the current transport reports Bluetooth as connected, the Bluetooth singleton is
		// taken without clearing posExistFlag, so an existing connection still counts as present.
		if(pos != null && getBluetoothState()) {
			pos = null;
			pos = BluetoothPos.getInstance();
			return;
		}
		pos = BluetoothPos.getInstance();
		setPosExistFlag(false);
	}
	/**
	 * Get POS info.<br>
	 * <p>返回<p>
	 * @return <br>
	 *		 1. listener.onQposInfoResult(Hashtable<String, String> posInfoData)<br>
	 *		 2. posInfoData.put("isSupportedTrack1", isSupportedTrack1);
		posInfoData.put("isSupportedTrack2", isSupportedTrack2);
		posInfoData.put("isSupportedTrack3", isSupportedTrack3);
		posInfoData.put("bootloaderVersion", bootloaderVersion);
		posInfoData.put("firmwareVersion", firmwareVersion);
		posInfoData.put("isUsbConnected", isUsbConnected);
		posInfoData.put("isCharging", isCharging);
		posInfoData.put("batteryLevel", batteryLevel);

		posInfoData.put("hardwareVersion", hardwareVersion);
		posInfoData.put("SUB", SUB);
		posInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
		posInfoData.put("isKeyboard", keyboardflag);
		posInfoData.put("batteryPercentage", batteryPercentage);
		 
	 */
	public void getQposInfo() {
		// Nothing is returned here. The worker thread's readPosInfo delivers the table through
		// onQposInfoResult.
		if (!isPosReady()) {
	   		return;
	   	}
		runBusinessMode(BusinessMode.BusinessMode_GET_POS_INFO);
	}
	/**
	 * Serial and module numbers are read with the same command string and a timeout of 20. The
	 * last argument tells queryModuleOrSerial to return the serial text (1) or the module text
	 * (2).
	 */
	public String getSerialNumber() {
		return getModuleAndSerial("0501002F", 20, 1);
	}
	
	public String getModuleNumber() {
		return getModuleAndSerial("0501002F", 20, 2);
	}
	
	public boolean getBluetoothState() {
		LogUtil.logDebug("DspFingerPrint getBluetoothState");
		boolean bluetoothState =false;
		if(pos != null){
			bluetoothState = pos.getBluetoothState();
			LogUtil.logDebug("getBluetoothState ======== " + bluetoothState);
			return bluetoothState;
		}
		return bluetoothState;
	}


	public boolean isSetVolumeFlag() {
		return volumeFlag;
	}

	public void setVolumeFlag(boolean isSetVolume) {
		this.volumeFlag = isSetVolume;
	}

	protected void onRequestDeviceScanFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	protected void onDeviceFound(final BluetoothDevice device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * The scanner is created once and reused, and only when instance is already set, which holds
	 * after getInstance. Any running scan is stopped before the new one starts; the method always
	 * returns true.
	 */
	public boolean scanQPos2Mode(Context context, long timeout) {
		this.context = context;
		if (bluetoothScanner==null && instance != null) {
			bluetoothScanner = BluetoothScanner.getInstance(instance);
		}
		bluetoothScanner.stopScan();
		bluetoothScanner.startScan(context, timeout);
		return true;
	}

	/**
	 * true: scaning
	 * false: scan end
	 * @return
	 */
	public boolean getScanStatus(){
		return bluetoothScanner != null && bluetoothScanner.isScanning();
	}
	
	private boolean stopScanIfActive() {
		if (bluetoothScanner != null) {
			bluetoothScanner.stopScan();
			return true;
		}
		return false;
	}
	
	public boolean stopScanQPos2Mode() {
		return stopScanIfActive();
	}

	/**
	 * Returns the last list read from the scanner, which is null until a scanner exists.
	 */
	public List<BluetoothDevice> getDeviceList(){
		if (bluetoothScanner != null) {
			deviceList = bluetoothScanner.getDeviceList();
		}

		return deviceList;
	}

	/**
	 * Returns without action when the volume flag was turned off through setVolumeFlag.
	 */
	public void setVolume(Context context){
		if(!this.isSetVolumeFlag()){
			return;
		}
		DeviceUtil.setMaxVolume();
	}
	protected boolean getTradeFlag() {
		return tradeFlag;
	}
	protected void setTradeFlag(boolean tradeFlag) {
		LogUtil.logDebug("setTradeFlag;;;;;;;;;;;;;;;;;; "+tradeFlag);
		this.tradeFlag = tradeFlag;
	}
	
	/**
	 * DEVICE_BUSY is reported without disconnecting, so the operation that made the device busy
	 * keeps its link and busy flag; all other errors disconnect first. handler must be set before
	 * this runs.
	 */
	protected void onError(final Error errorState) {
		if(errorState != Error.DEVICE_BUSY) {
			disconnectWithReason("onError");
		}
        handler.post(new Runnable() {
            @Override
            public void run() {
            	if (listener == null)
                return;
            	listener.onError(errorState);
            }
        });
	}
	public void setAutomaticDisconnect(boolean b){
		this.autoDisconnect = b;
	}
	
	public void closeDevice(){
		this.autoDisconnect = true;
		disconnectWithReason("closeDevice");
	}
	public void setPosExistFlag(boolean posExistFlag) {
		this.posExistFlag = posExistFlag;
	}

	/**
	 * Central cleanup used after nearly every result or error. connectState passes through
	 * DISCONNECTING so that isPosReady and runBusinessMode on other threads can wait for it. Close
	 * failures are only printed, so the busy state below is cleared even when close throws.
	 */
	protected void disconnectWithReason(String functionname){
		LogUtil.logDebug("<<<<<<<<<<<<disConnect start: " + functionname);
		connectState = ConnectState.DISCONNECTING;
		try{
			if(pos != null && this.autoDisconnect){
				pos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reset trade state
		anyAmount=false;
		setTradeFlag(false);
		LogUtil.logDebug("disConnect end>>>>>>>>>>>");
		connectState = ConnectState.DISCONNECTED;
	}
	
	public boolean connectBluetoothDevice(boolean auto, int bondtime, String blueToothAddress) {
		return connectBluetoothInternal(auto, bondtime, blueToothAddress);
	}
	protected void onRequestSetAmount() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onRequestSetAmount();
			}
		});
	}
	/**
	 * commandSeq returns to 0, so frames on the next connection start from sequence 0. Without a
	 * handler the state is still reset, but no callback is delivered.
	 */
	protected void onRequestQposDisconnected() {
    	LogUtil.logDebug("onRequestQposDisconnected");
        if(getTradeFlag()){
        	disconnectWithReason("onRequestQposDisconnected");
			setTradeFlag(false);
        }
    	commandSeq = 0;
		setPosExistFlag(false);
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
            	if (listener != null) {
					listener.onRequestQposDisconnected();
            	} else {
            		Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
            	}
            }
        });
    }
	/**
	 * Refuses with DEVICE_BUSY while another operation holds the busy flag. A null or empty
	 * address is written to pos and reported as a disconnect, which is how disconnectBT drops the
	 * link. Otherwise the address is remembered and pushed to pos only when pos has none or a
	 * different one, and the busy flag is held while openBluetoothConnection runs.
	 */
	private boolean connectBluetoothInternal(boolean auto,int bondtime, String bluetoothAddress) {
		LogUtil.logDebug("DspFingerPrint connectBT blueToothAddress: " + bluetoothAddress);
		if(pos == null){
			return false;
		}
		if(getTradeFlag()){
			onError(Error.DEVICE_BUSY);
			return false;
		}
		pos.setAutoConnect(auto);
		pos.setBondTime(bondtime);
		if((pos instanceof BluetoothPosLegacy) || (pos instanceof BluetoothPosBle) || (pos instanceof BluetoothPos)){
			if(bluetoothAddress == null || "".equals(bluetoothAddress)){
				pos.setBluetoothAddress(bluetoothAddress);
				onRequestQposDisconnected();
				return false;
			}else{
				this.bluetoothAddress = bluetoothAddress;
				if(pos.getBluetoothAddress() == null||pos.getBluetoothAddress().equals("")){
					 LogUtil.logInfo("++++++++++++++++++++++++++");
					pos.setBluetoothAddress(bluetoothAddress);
				}else{
					if(!bluetoothAddress.equals(pos.getBluetoothAddress())){
						 LogUtil.logInfo(">>>>>>>>>>>>>two buletooth");
							pos.setBluetoothAddress(bluetoothAddress);
					}
				}
			}
		}else{
			LogUtil.logTrace("connectBT: is not VPosBluetooth");
			onError(Error.UNKNOWN);
			setTradeFlag(false);
			return false;
		}
		setTradeFlag(true);
		boolean isConnect = openBluetoothConnection();
		return isConnect;
	}
	/**
	 * Releases the busy flag as soon as the open attempt ends, whether or not it succeeded. Only a
	 * successful open marks the device present and reports connected; an exception becomes an
	 * UNKNOWN error and a false result.
	 */
	private boolean openBluetoothConnection() {
		try{
			boolean isOpen = openPosWithRetry(1);
			LogUtil.logDebug("connect bluetooth end");
			setTradeFlag(false);
			if(!isOpen){
				return false;
			}
			setPosExistFlag(true);
			onRequestQposConnected();
			return isOpen;
		}catch(Exception e){
			onError(Error.UNKNOWN);
		}
		return false;
	}
	/**
	 * This and the result callbacks below disconnect before posting, so the link and busy flag are
	 * released before the listener sees the result.
	 */
	protected void onLcdShowCustomDisplay(final boolean isSuccess) {
		disconnectWithReason("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            @Override
            public void run() {
            	if (listener == null)
    	            return;
                    listener.onLcdShowCustomDisplay(isSuccess);
            }
        });
	}
	protected void onFingerPrintTranmis(final Hashtable<String, String> daString) {
		disconnectWithReason("onFingerPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onFingerPrintTranmis(daString);
			}
		});
	}
	protected void notifyFingerEnroll(final String daString) {
		disconnectWithReason("onFingerErollPrintTranmis");
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	protected void notifyFingerPenetrate(final String daString) {
		disconnectWithReason("onFingerPenetrate");
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	protected void onQposInfoResult(final Hashtable<String, String> deviceInfoData) {
		disconnectWithReason("onQposInfoResult");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onQposInfoResult(deviceInfoData);
			}
		});
	}

	/**
	 * Presence is set before the disconnect, so the device stays counted as present while the link
	 * itself is closed whenever autoDisconnect is on.
	 */
	protected void onRequestQposConnected() {
		LogUtil.logDebug("onRequestQposConnected");
		setPosExistFlag(true);
		disconnectWithReason("onRequestQposConnected");
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRequestQposConnected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}
	/**
	 * Clears the Bluetooth address held by pos, so the next connect has to supply the address
	 * again. pos must not be null when this runs.
	 */
	protected void onRequestNoQposDetected() {
		LogUtil.logDebug("onRequestNoQposDetected");
		if(instance == null) {
			return;
		}
        if(getTradeFlag()) {
			disconnectWithReason("onRequestNoQposDetected");
			setTradeFlag(false);
		}
        pos.setBluetoothAddress("");
		setPosExistFlag(false);

		if(handler == null) {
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
	 *
	 * @param ttl number of attempts; always treated as 1
	 * @return
	 */
	private boolean openPosWithRetry(int ttl) {
		boolean isOpen = false;
		ttl = 1;
		for (int i = 0; i < ttl && pos != null; i++) {
			try {
				isOpen = pos.open();
			} catch (Exception e) {
				LogUtil.logDebug("open exception");
				isOpen = false;
				e.printStackTrace();
				break;
			} 
			if(isOpen) {
				break;
			}
			if(ttl>1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if(!isOpen) {
			// A ConnectablePos that has never opened and is set to auto-connect fails quietly: no
			// callback, and the busy flag is left as it was. Any other failure reports no device
			// and clears the busy flag.
			if (pos instanceof ConnectablePos && !((ConnectablePos) pos).hasOpened() && pos.isAutoConnect()){
               return isOpen;
            }
			
			onRequestNoQposDetected();
			LogUtil.logDebug("bollean open false");
			setTradeFlag(isOpen);
		} 
		return isOpen;
	}
	

	private String getLcdShowCustomDisplayStr() {
		return lcdShowCustomDisplayStr;
	}

	private void setLcdShowCustomDisplayStr(String lcdShowCustomDisplayStr) {
		this.lcdShowCustomDisplayStr = lcdShowCustomDisplayStr;
	}
	/**
	 * Worker step for MSG_LCD_SHOW_CUSTOM_DISPLAY; if the open fails, no command is sent.
	 */
	private void showCustomDisplayIfOpen(){
		if(!openPosWithRetry(1)){
			return;
		}
		showLcdCustomDisplay(pos);
	}
	public void clearBluetoothBuffer(){
		if(bluetoothScanner!=null){
			bluetoothScanner.clearBuffer();
		}
	}

	public void getFingerInfo(int timeout){
		getFingerTrasmission("0501002F", timeout);
	}

	/**
	 * Wraps hex payload data into one frame: a fixed prefix, a sequence field from commandSeq, the
	 * escaped payload, the byte-swapped CRC, and a closing 1B03. Each call consumes one sequence
	 * number, even if the frame is never sent. Example with commandSeq 5 and data AA11: sequence
	 * 05, payload AA1B12, then the swapped CRC of the raw bytes AA 11.
	 */
	private String buildFingerCommand(String data){

		String a = "";
		int dataC = 0;
		if (commandSeq == 256) {
			commandSeq = 0;
		}
		// Sequence values 17, 19 and 27 are written in their escaped two-byte form.
		// Integer.toHexString gives lowercase digits, so 10 becomes 0a; values 16 to 255 already
		// have two digits.
		if (commandSeq >= 0 && commandSeq < 16) {
			a = "0" + Integer.toHexString(commandSeq);//序号
		} else if (commandSeq == 17) {
			a = "1B" + "12";
		} else if (commandSeq == 27) {
			a = "1B1B";
		}else if(commandSeq == 19){
			a = "1B" + "14";
		}else {
			a = Integer.toHexString(commandSeq);
		}
		LogUtil.logDebug("data====" + data);
		dataC = crc16(HexUtil.hexToBytes(data), data.length() / 2);
		LogUtil.logDebug("crc===:" + dataC);
		// Swaps the two CRC bytes, so 0x1234 becomes 0x3412. The text is then padded to four hex
		// digits: 0x1200 swaps to 0x0012 and is written as 0012.
		dataC = (dataC & 0xff) << 8 | (dataC >> 8);
		String length = Integer.toHexString(dataC);
		while (length.length() < 4) {
			length = "0" + length;
		}
		LogUtil.logTrace("dataC: " + length);
		StringBuilder s = new StringBuilder();
		s = s.append(data);
		int len = s.length();

		LogUtil.logTrace("len==" + len);
		// Escapes payload bytes 11, 13 and 1B as 1B12, 1B14 and 1B1B, stepping two hex characters
		// per byte. len grows by two per escape so the scan still reaches the end of the
		// lengthened text. Example: AA13BB becomes AA1B14BB. The CRC above was computed over the
		// bytes before this step.
		for (int j = 0; j < len; j += 2) {
			String res = s.substring(j, j + 2);
			if (res.equals("11")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "12");
			} else if (res.equals("13")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "14");
			} else if (res.equals("1B")) {
				len = len + 2;
				s.replace(j, j + 2, "1B");
				s.insert(j + 2, "1B");
				// skip the inserted escape byte
				j += 2;
			}
		}
		data = s.toString();

		LogUtil.logTrace("data s: " + data);
		data = "00000261" + a + data + length + "1B03";
		commandSeq++;

		LogUtil.logTrace("data e: " + data + " ===a: " + commandSeq);
	
		return data;

	}

	/**
	 * Runs on the caller's thread and is synchronized, so concurrent calls queue on the instance
	 * lock. Returns the reassembled reply payload as hex, or null when the device is not ready,
	 * cannot be opened, times out or answers with an error. Every path that reaches the read
	 * disconnects. isPosReady cancels any operation still holding the busy flag, so calling this
	 * during worker activity aborts that activity and returns null.
	 */
	public synchronized String FingerTrasmission(String data, int timeout) {
		fingerResult = "";
		timedOutFlag = false;
		if (!isPosReady()) {
			return null;
		}

		boolean isOpen = openPosWithRetry(1);
		if (!isOpen) {
			return null;
		}
		sendData = buildFingerCommand(data);
		this.timeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		fingerResult = receiveFingerData(sendData, timeout);
		if (timedOutFlag || fingerResult == null || fingerResult.length() <= 0) {
			disconnectWithReason("FingerTrasmission");
			return null;
		}
		LogUtil.logTrace("return per====" + fingerResult);
		disconnectWithReason("FingerTrasmission");
		return fingerResult;
	}
	
	/**
	 * Same sequence as FingerTrasmission, but the reply is read with receivePenetrateData.
	 */
	public synchronized String FingerPenetrate(String data, int timeout) {
		fingerResult = "";
		timedOutFlag = false;
        LogUtil.logTrace("触发透传");
		if (!isPosReady()) {
			return null;
		}

		boolean isOpen = openPosWithRetry(1);
		if (!isOpen) {
			return null;
		}
		sendData = buildFingerCommand(data);
		this.timeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
		fingerResult = receivePenetrateData(sendData, timeout);
		if (timedOutFlag || fingerResult == null || fingerResult.length() <= 0) {
			disconnectWithReason("onFingerPenetrate");
			return null;
		}
		LogUtil.logTrace("return per====" + fingerResult);
		disconnectWithReason("onFingerPenetrate");
		return fingerResult;
	}
	/**
	 * Asynchronous counterpart. The frame and timeout are stored in fields for the worker thread,
	 * which parses the reply in queryFingerInfo and delivers it through onFingerPrintTranmis. It
	 * opens the link directly instead of going through isPosReady, but runBusinessMode still
	 * refuses or cancels when the device is busy.
	 */
	public void getFingerTrasmission(String data, int timeout){
  	   if(!openPosWithRetry(1)){
  		   return;
  	   }
		this.data = buildFingerCommand(data);
		LogUtil.logInfo("-----1----" + data);
		this.timeout=timeout;
		runBusinessMode(BusinessMode.Business_GetDspFingerPrint_Info);
	}
	/**
	 * Runs on the caller's thread. i selects the serial text (1) or the module text (2); any other
	 * value gives null.
	 */
	public String getModuleAndSerial(String data, int timeout, int i){
		if(!openPosWithRetry(1)){
			return null;
		}
			this.data = buildFingerCommand(data);
			this.timeout = timeout;
			return queryModuleOrSerial(this.data, timeout, i);
	}
	/**
	 * Payloads of 256 hex characters or more are split into chunks of 512 hex characters (256
	 * bytes), each prefixed with a one-byte chunk index 00, 01 and so on; the last chunk, like any
	 * shorter payload, is prefixed with FF. Example: 1100 characters go out as 00 with characters
	 * 0 to 511, 01 with 512 to 1023, and FF with the last 76. When exactly 512 characters remain,
	 * they form the last chunk. Each command carries timeout + 10, while the read waits timeout.
	 */
	private PosResponse sendPacketAndWait(PosDevice pos, String paras, int timeout){
		PosCommand cmd = null;
		PosResponse uc = null;
		String _data = paras;
		if (paras.length() >= 256) {
			int _pos = 0;
			int _index= 0;
			while (_pos <= _data.length()) {
				if ((_data.length() -_pos) > 512) {
					LogUtil.logTrace("begin sc");
					paras = _data.substring(_pos, _pos+512);
					String _sequence = Integer.toHexString(_index);
					if(_sequence.length() < 2) {
						_sequence = "0" + _sequence;
					}
					cmd = new PosCommand(65, 160, (timeout + 10), HexUtil.hexToBytes(_sequence+paras));
					pos.sendCommand(cmd);
					uc = pos.receiveResponse(timeout);
					_pos += 512;
					_index += 1;
					LogUtil.logTrace("next sc");
					// Intermediate chunk responses are overwritten by the next read; only the
					// final one is examined and returned.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					paras = _data.substring(_pos, _data.length());
					cmd = new PosCommand(65, 160, (timeout + 10), HexUtil.hexToBytes("FF"+paras));
					pos.sendCommand(cmd);
					uc = pos.receiveResponse(timeout);
					break;
				}
			}
		} else {
			cmd = new PosCommand(65, 160, (timeout + 10), HexUtil.hexToBytes("FF"+paras));
			pos.sendCommand(cmd);
			uc = pos.receiveResponse(timeout);
		}
		if(uc == null) {
			return null;
		} else {
			LogUtil.logDebug("uc:result++++" + HexUtil.bytesToInt(new byte[]{uc.getResultCode()}));
			// Result code 0xB5 triggers a reset command. If the reset gets a reply, the sequence
			// counter restarts at 0 and the original response is still returned; with no reset
			// reply, null is returned.
			if (HexUtil.bytesToInt(new byte[]{uc.getResultCode()}) == 0xb5){
                boolean isReset = sendAndCheck(pos, false);
                if(!isReset){
                    return null;
                }
                LogUtil.logTrace("reset===");
                commandSeq = 0;
				return uc;
            }
			return uc;
		}
	}
	/**
	 * Runs on the worker thread. The reply is scanned as hex for the tags 29, 2B and 2A in that
	 * order, each search starting after the previous value. Each tag is followed by a two-byte
	 * length, read through HexUtil.swapBytes as hex, and then that many bytes of ASCII text; if
	 * the length reads as 5, the value spans the next 10 hex characters. A zero result code
	 * delivers the table, otherwise null is delivered.
	 */
	private void queryFingerInfo(String paras, int timeout){
		PosResponse uc = sendPacketAndWait(pos,paras,timeout);
		LogUtil.logTrace("uc: " + uc.length());
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if(!isCheckCmdFlag) {
			return;
		}
		Hashtable<String, String> fingerId=new Hashtable<String, String>();
        String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
        if(a.contains("29")||a.contains("2B")||a.contains("2A")){
            int pos=a.indexOf("29");
            int poslength=Integer.parseInt(HexUtil.swapBytes(a.substring(pos+2,pos+6)),16);
            String productPro=a.substring(pos+6,pos+6+poslength*2);
                    productPro= HexUtil.hexToAscii(productPro);
            a=a.substring(pos+6+poslength*2);
            int pos1=a.indexOf("2B");
            int poslength1=Integer.parseInt(HexUtil.swapBytes(a.substring(pos1+2,pos1+6)),16);
            String sensoPro=a.substring(pos1+6,pos1+6+poslength1*2);
                    sensoPro= HexUtil.hexToAscii(sensoPro);
            a=a.substring(pos1+6+poslength1*2);
            int pos2=a.indexOf("2A");
                    int poslength2=Integer.parseInt(HexUtil.swapBytes(a.substring(pos2+2,pos2+6)),16);
            String softwarePro=a.substring(pos2+6,pos2+6+poslength2*2);
                    softwarePro= HexUtil.hexToAscii(softwarePro);
                     fingerId.put("productPro",productPro);
                    fingerId.put("sensorPro",sensoPro);
                    fingerId.put("softwarePro",softwarePro);
        }
		if (uc.getResultCode() == 0&&fingerId!=null) {
			onFingerPrintTranmis(fingerId);
		} else {
			onFingerPrintTranmis(null);
		}
	}
	/**
	 * Parses the same tagged reply as queryFingerInfo but keeps only the product text. The module
	 * text runs from Product Name: up to Board, and the serial text from OEM S/N: up to OEM P/N:,
	 * each including its leading label. A zero result code with i of 1 or 2 disconnects and
	 * returns that text; other i values return null without disconnecting.
	 */
	private String queryModuleOrSerial(String paras, int timeout,int i){
		String serialNumber="";
		String moduleNumber="";
					String productPro="";
		PosResponse uc = sendPacketAndWait(pos,paras,timeout);
		LogUtil.logTrace("uc: " +  uc);
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if(!isCheckCmdFlag) {
			return null;
		}
		Hashtable<String, String> fingerId=new Hashtable<String, String>();
        String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
        if(a.contains("29")||a.contains("2B")||a.contains("2A")){
            int pos=a.indexOf("29");
            int poslength=Integer.parseInt(HexUtil.swapBytes(a.substring(pos+2,pos+6)),16);
                        productPro=a.substring(pos+6,pos+6+poslength*2);
                    productPro= HexUtil.hexToAscii(productPro);
            a=a.substring(pos+6+poslength*2);
            int pos1=a.indexOf("2B");
            int poslength1=Integer.parseInt(HexUtil.swapBytes(a.substring(pos1+2,pos1+6)),16);
            String sensoPro=a.substring(pos1+6,pos1+6+poslength1*2);
                    sensoPro= HexUtil.hexToAscii(sensoPro);
            a=a.substring(pos1+6+poslength1*2);
            int pos2=a.indexOf("2A");
                    int poslength2=Integer.parseInt(HexUtil.swapBytes(a.substring(pos2+2,pos2+6)),16);
            String softwarePro=a.substring(pos2+6,pos2+6+poslength2*2);
                    softwarePro= HexUtil.hexToAscii(softwarePro);
						LogUtil.logDebug("sensorPro:" + sensoPro);
					int pos3 = productPro.indexOf("Product Name:");
					int pos4 = productPro.indexOf("Board");
					int pos5 = productPro.indexOf("OEM S/N:");
				    int pos6 = productPro.indexOf("OEM P/N:");
					moduleNumber = productPro.substring(pos3, pos4);
					serialNumber = productPro.substring(pos5, pos6);
        }
		if (uc.getResultCode() == 0&&productPro!=null) {
			if(i==1){
				disconnectWithReason("doGetSerialAndModuleInfo");
				return serialNumber;
			}else if(i==2){
				disconnectWithReason("doGetSerialAndModuleInfo");
				return moduleNumber;
			}
			else{
				return null;
			}
		} else {
			disconnectWithReason("doGetSerialAndModuleInfo");
			return null;
		}
	}




	public int getDataProgress(){
		return dataProgress;
	}
	/**
	 * Reassembles a reply that may arrive in several frames. In the hex text, characters 6 and 7
	 * hold a frame-type byte: E1 marks a reply carried whole in one frame, and A1 ends a series. A
	 * frame's payload is its text minus the first 10 hex characters (5 bytes) and the last 8 (4
	 * bytes), so a 30-character E1 frame yields characters 10 to 21, six bytes. For a series,
	 * command 34 fetches each further frame with a read timeout of 10.
	 */
	private String receiveFingerData(String paras, int timeout){
		StringBuilder s = new StringBuilder();
		PosResponse uc = sendPacketAndWait(pos,paras,timeout);
		LogUtil.logTrace("uc: " + uc);
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if(!isCheckCmdFlag) {
			return null;
		}


		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		if(a.length()==0||a==null||"".equals(a)){
			timedOutFlag=true;
			return null;
		}
		if(a.substring(6,8).equals("E1")){
			a=a.substring(10,a.length()-8);
		}else{
				while (!a.substring(6, 8).equals("A1")) {
					LogUtil.logTrace("receive=====:");
					s.append(a.substring(10, a.length() - 8));
					PosCommand cmd = new PosCommand(34, 0, 0, 15);
					pos.sendCommand(cmd);
					uc = pos.receiveResponse(10);
					// A missing follow-up frame goes through checkResponseCmd, which disconnects
					// and may report TIMEOUT, before null is returned.
					if (uc == null) {
						checkResponseCmd(uc);
						return null;
					}
					a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
					if(a.substring(6,8).equals("A1")){
						s.append(a.substring(10, a.length() - 8));
					}
					LogUtil.logDebug("second:===" + a);
				}
			a=s.toString();
		}

		LogUtil.logDebug("build====" + s.length());
		LogUtil.logTrace("a:" + a);
		// The result code of the last frame read decides between returning the payload and
		// returning null.
		if (uc.getResultCode() == 0) {
			LogUtil.logTrace("a:" + "======");
			return a;
		} else {
			return null;
		}
	}
	/**
	 * AES in ECB mode without padding, so the hex-decoded content must be a whole number of
	 * 16-byte blocks or doFinal throws. Returns raw bytes; decrypt takes such bytes and returns
	 * uppercase hex.
	 */
	public static  byte[] encrypt(String content, String strKey) throws Exception {
		SecretKeySpec skeySpec = buildAesKey(strKey);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(HexUtil.hexToBytes(content));
		return encrypted;
	}
	public static  String decrypt(byte[] content, String strKey) throws Exception {
		SecretKeySpec skeySpec = buildAesKey(strKey);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		byte[] original = cipher.doFinal(content);
		String originalString = HexUtil.byteArray2Hex(original);

		return originalString;
	}

	/**
	 * The hex key is decoded and copied into a 16-byte array, giving an AES-128 key. Bytes beyond
	 * 16 are dropped and a shorter key is filled with zero bytes, so a 10-byte key gets six zeros
	 * appended.
	 */
	private static SecretKeySpec buildAesKey(String strKey) throws Exception {
		byte[] arrBTmp = HexUtil.hexToBytes(strKey);
		byte[] arrB = new byte[16]; // create a new byte array of length 16

		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}

		SecretKeySpec skeySpec = new SecretKeySpec(arrB, "AES");
		return skeySpec;
	}
	/**
	 * Produces uppercase hex, two characters per byte, so bytes 0x0F and 0xA0 give 0FA0. Masking
	 * before the shift keeps negative bytes from carrying sign bits into the index. Null input
	 * returns null.
	 */
	public static String byteArray2Hex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt((b & 0x0F)));
		}
		return hex.toString();

	}
	/**
	 * Appends msg to the app-private file fingerMsg.txt and shows a toast, so it needs context and
	 * must run on a thread with a Looper.
	 */
	private void write(String msg){
		FileOutputStream out = null;
		BufferedWriter writer = null;
		if(msg==null){
			return;
		}
		try
		{
			out = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
			writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(msg);
			Toast.makeText(context,"success",Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same multi-frame reassembly as receiveFingerData, used by FingerPenetrate and by the
	 * MSG_FINGER_PENETRATE worker step.
	 */
	private String receivePenetrateData(String paras, int timeout){
		StringBuilder s = new StringBuilder();
		PosResponse uc = sendPacketAndWait(pos,paras,timeout);
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if(!isCheckCmdFlag) {
			return null;
		}


		String a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
		if(a.length()==0||a==null||"".equals(a)){
			timedOutFlag=true;
			return null;
		}
		if(a.substring(6,8).equals("E1")){
			a=a.substring(10,a.length()-8);
		}else{
			while (!a.substring(6, 8).equals("A1")) {
				LogUtil.logTrace("receive=====:");
				s.append(a.substring(10, a.length() - 8));
				PosCommand cmd = new PosCommand(34, 0, 0, 15);
				pos.sendCommand(cmd);
				uc = pos.receiveResponse(10);
				if (uc == null) {
					checkResponseCmd(uc);
					return null;
				}
				a = HexUtil.byteArray2Hex(uc.getBytes(0, uc.length()));
				if(a.substring(6,8).equals("A1")){
					s.append(a.substring(10, a.length() - 8));
				}
				LogUtil.logDebug("second:===" + a);
			}
			a=s.toString();
		}

		LogUtil.logDebug("build====" + s.length());
		LogUtil.logTrace("a:" + a);
		if (uc.getResultCode() == 0) {
			LogUtil.logTrace("a:" + "======");
			return a;
		} else {
			return null;
		}
	}
	
	/**
	 * Sends the stored display bytes as command 65/16 and waits 5 for the reply. An accepted reply
	 * fires the success callback, which also disconnects, and the worker thread then sleeps
	 * tradeTimeout seconds. A rejected reply is reported only through checkResponseCmd.
	 */
	private void showLcdCustomDisplay(PosDevice pos) {
		byte[] a = HexUtil.hexToBytes(getLcdShowCustomDisplayStr());
		PosCommand cmd = new PosCommand(65, 16, tradeTimeout, a);
		pos.sendCommand(cmd);
		// 等待应答
		PosResponse uc = pos.receiveResponse(5);
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if(isCheckCmdFlag){
			onLcdShowCustomDisplay(isCheckCmdFlag);
			try {
				Thread.sleep(tradeTimeout*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores the display payload as an alignment code, the caller's text and a trailing 00: left
	 * is 00, right 20, center 40. lcdFont must be hex text, since the stored string is later
	 * decoded with hexToBytes; center with 4142 stores 40414200. timeout becomes tradeTimeout,
	 * which also sets how long the worker holds after showing the text.
	 */
	public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign, String lcdFont, int timeout){
		if(!isPosReady()){
			return;
		}
		String way = "00";
		if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
			way = "00";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
			way = "20";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
			way = "40";
		} else {
			way = "00";
		}
		String lcdShowCustomDisplayStr1 = "";
		if (lcdFont != null && !"".equals(lcdFont)) {
			lcdShowCustomDisplayStr1 = way + lcdFont + "00";
		}
		setLcdShowCustomDisplayStr(lcdShowCustomDisplayStr1);
		this.tradeTimeout = timeout;
		runBusinessMode(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);

	}
	/**
	 * Classifies a reply by command id and stores the outcome in the busy flag. Ids 36, 65, 66,
	 * 67, 73, 82, 136 and 137 are accepted. A null reply disconnects and, unless a reset is
	 * running or no device is present, reports TIMEOUT and steps commandSeq back. Any other id
	 * disconnects and maps to a specific error; 32 reports DEVICE_RESET but still returns true.
	 */
	protected boolean checkResponseCmd(PosResponse cmd) {
		boolean rf = false;
		LogUtil.logDebug("============== checkCmdID: " + cmd);
		if(cmd == null) {
        	LogUtil.logInfo("QPOSService checkCmdId disConnect() uc == null");
            disconnectWithReason("checkCmdId disConnect() uc == null");
            if(resetState != ResetState.RESETING && posExistFlag){
                LogUtil.logDebug("============== onError(Error.TIMEOUT);");
                onError(Error.TIMEOUT);
                commandSeq = commandSeq - 1;
            }
        } else {
        	if(cmd.getCommandId() == 36 || cmd.getCommandId() == 136) {
        		rf = true;
        	} else if (cmd.getCommandId() == 65){
        		rf = true;
        		if(cmd.length() > 0){
        			cmd.getByte(0);
        		}
        	} else if (cmd.getCommandId() == 66) {
        		rf = true;
			} else if (cmd.getCommandId() == 67) {
        		rf = true;
        	} else if (cmd.getCommandId() == 73) {
        		rf = true;
        	} else if (cmd.getCommandId() == 137) {
        		rf = true;
        	} else if (cmd.getCommandId() == 82) {
        		rf = true;
        	} else {
        		rf = false;
        		LogUtil.logInfo("QPOSService checkCmdId disConnect() 22");
    			disconnectWithReason("checkCmdId disConnect()222");
    			// id 38 ends here without an error callback
    			if (cmd.getCommandId() != 38) {
    				if (cmd.getCommandId() == 37) {
    					onError(Error.CMD_TIMEOUT);
    				    commandSeq = commandSeq - 1;
    				} else if(cmd.getCommandId() == 41) {
    					onError(Error.MAC_ERROR);
    				}else if (cmd.getCommandId() == 53){
    					onError(Error.CMD_NOT_AVAILABLE);
    				}else if (cmd.getCommandId() == 0) {
    					onError(Error.CMD_NOT_AVAILABLE);
    				} else if (cmd.getCommandId() == 32) {
    					rf = true;
    					onError(Error.DEVICE_RESET);
    				} else if (cmd.getCommandId() == 57) {
						onError(Error.WR_DATA_ERROR);
					} else if (cmd.getCommandId() == 55){
						onError(Error.EMV_APP_CFG_ERROR);
					} else if (cmd.getCommandId() == 56) {
						onError(Error.EMV_CAPK_CFG_ERROR);
					} else {
    					if (cmd.getCommandId() == 48) {
						    Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
					    } else if (cmd.getCommandId() == 50) {
						    Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
					    } else {
					    	Log.i("POS_SDK", "uc command id = " + cmd.getCommandId());
				    	}
    					onError(Error.UNKNOWN);
                        commandSeq = commandSeq - 1;
                    }
    			}
        	}
        }
		LogUtil.logDebug("checkCmdId rf = " + rf);
		// Because the flag mirrors acceptance, a successful check leaves the busy flag set until a
		// later disconnect clears it.
		setTradeFlag(rf);
		return rf;
	}
	
	/**
	 * Gatekeeper for the public operations. It creates a Handler on the calling thread's Looper
	 * when none was set, requires a listener, and waits up to about 2 seconds (200 polls of 10 ms)
	 * for a running disconnect to finish. If another operation holds the busy flag, it starts an
	 * exit on a worker thread and returns false rather than waiting. When no device is known to be
	 * present, it tries one open unless pos reports Bluetooth as connected.
	 */
	private boolean isPosReady() {
		LogUtil.logInfo("QPOSService isPosExistFlag");
		if (instance == null) {
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
			onError(Error.UNKNOWN);
			return false;
		} else {
			if (handler == null) {
				handler = new Handler();
			}
		}
		if (listener == null) {
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
			onError(Error.UNKNOWN);
			return false;
		}
		if (connectState == ConnectState.DISCONNECTING) {
			int i = 0;
			do {
				if (connectState == ConnectState.DISCONNECTED) {
					break;
				}
				if (connectState == ConnectState.UNKNOW) {
					onError(Error.UNKNOWN);
					return false;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (i++ != 200);
		}
		if(getTradeFlag()){
	    		resetState=ResetState.RESETING;
	    		disconnectWithReason("isPosExistFlag");
				startDoTradeThread(MSG_EXIT_TRADE);
				return false;
			}
		int i = 0;
		LogUtil.logInfo("isTradeFlag: " + getTradeFlag());
		// Waits up to 200 polls of 10 ms for the busy flag to clear, disconnecting on each poll,
		// then gives up with DEVICE_BUSY. The check above already returns when the flag is set, so
		// this loop runs only if another thread sets the flag in between.
		while (getTradeFlag()){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (i++ == 200){
				onError(Error.DEVICE_BUSY);
				return false;
			}
			LogUtil.logInfo("QPOSService isPosExistFlag disConnect()");
			disconnectWithReason("isPosExistFlag");
		}
		LogUtil.logInfo("posExistFlag: " + posExistFlag );
		if (!posExistFlag) {
			boolean isOpen = false;
			if (!getBluetoothState()) {
				LogUtil.logInfo("posExistFlag getBluetoothState(): " + getBluetoothState());
				isOpen = openPosWithRetry(1);
				if (!isOpen) {
					onRequestNoQposDetected();
				}
			} else {
				isOpen = true;
			}
			return isOpen;
		}
		return true;
	}
	/**
	 * Disconnects, pauses 50 ms, reopens and sends the exit command once, then disconnects again
	 * whatever the outcome. Returns whether the exit reply was accepted; an exception is printed
	 * and gives false.
	 */
	private boolean exit() {
		boolean isCheckCmdFlag = false;
		try {
			disconnectWithReason("exit disConnect() 1");
			Thread.sleep(50);

			boolean isOpen = openPosWithRetry(1);
			if (isOpen) {
				for (int i = 0; i < 1; i++) {

					isCheckCmdFlag = sendExitCommand(pos);
					if(isCheckCmdFlag){
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		disconnectWithReason("exit disConnect() 2");
		return isCheckCmdFlag;
	}
	/**
	 * Sends command 32/0 with a read timeout of 5 and judges the reply through checkResponseCmd,
	 * which also updates the busy flag.
	 */
	protected boolean sendExitCommand(PosDevice pos){
		if(!openPosWithRetry(1)){
			return false;
		}
		// 发送命令
		PosCommand cmd = new PosCommand(32, 0, 0, 5);
		pos.sendCommand(cmd);
		// 等待应答
		PosResponse uc = pos.receiveResponse(5);
		boolean isCheckCmdFlag = checkResponseCmd(uc);
		return isCheckCmdFlag;
	}
	/**
	 * Sends the reset command and, if asked, checks the response id.
	 * 
	 * @param pos
	 * @param isCheckCmdID
	 * @return
	 */
	protected boolean sendAndCheck(PosDevice pos, boolean isCheckCmdID){
		if(!openPosWithRetry(1)){
			return false;
		}
		// 发送命令
		PosCommand cmd = new PosCommand(32, 0, 0, 5);
		pos.sendCommand(cmd);
		// 等待应答
		PosResponse uc = pos.receiveResponse(5);
		if(uc == null){
			return false;
		}
		// Without the id check, any reply counts as success and only a missing reply gives false;
		// sendPacketAndWait uses it this way after a 0xB5 result.
		boolean isCheckCmdFlag = true;
		if(isCheckCmdID){
			isCheckCmdFlag = checkResponseCmd(uc);
		}
		return isCheckCmdFlag;
	}

	/**
	 * No amount is passed here. The worker thread calls amountHandler.waitForAmount, and setAmount
	 * signals it through notifyAmountSet.
	 */
	public void doTrade(int timeout) {
		LogUtil.logDebug("QPOSService doTrade: "+timeout);
		if (!isPosReady()) {
	   		return;
	   	}
		tradeCounter = 0;
		tradeTimeout = timeout;
		setDoTradeMode(DoTradeMode.COMMON);
			runBusinessMode(BusinessMode.BusinessMode_DO_TRADE);

	}

	/**
	 * Disconnects by passing a null address to connectBT, which takes the empty-address branch,
	 * reports disconnected and returns false. This method then returns true and resets commandSeq;
	 * it returns false only when connectBT returned true.
	 */
	public boolean disconnectBT(){
		LogUtil.logDebug("DspFingerPrint disconnect buletooth");
		if(instance==null){
			return false;
		}
		if(getTradeFlag()){
			disconnectWithReason("disconnectBT");
			setTradeFlag(false);
		}
		boolean isDisConnect=connectBT(null);
		setPosExistFlag(false);
		if(!isDisConnect){
			commandSeq =0;
		}
		return !isDisConnect;
	}
	public boolean connectBT(final String bluetoothAddress){
		return connectBluetoothInternal(true, 30, bluetoothAddress);
	}
	protected boolean isByGood() {
		return byGood;
	}
	
	protected void setByGood(boolean byGood){
		this.byGood = byGood;
	}
	
	/**
	 * Returns true at once when no device is present. Otherwise, unless byGood is set, it sends
	 * the exit command under RESETING so that runBusinessMode refuses new work meanwhile. The link
	 * is always disconnected and the busy flag and sequence are cleared. The result is whether the
	 * exit was accepted, and false when byGood skipped it.
	 */
	public boolean resetPosStatus() {
		LogUtil.logDebug("dpsFingerPrint resetPosStatus");
		if (instance == null) {
			return false;
		}
		boolean isExist = false;
		// Setting UNKNOW here makes any thread still polling for a disconnect in isPosReady or
		// runBusinessMode give up with UNKNOWN.
		connectState = ConnectState.UNKNOW;
        resetState = ResetState.INIT;
		if (posExistFlag == false) {
			return true;
		}
		try {
			if (!this.isByGood()) {
                resetState = ResetState.RESETING;
                isExist = exit();
                if (isExist) {
                    commandSeq = 0;
                }
                resetState = ResetState.RESETED;
			}
			disconnectWithReason("resetPosStatus");
		} catch (Exception e) {
			// failures while resetting are ignored
		}	
		setTradeFlag(false);
		commandSeq = 0;

		return isExist;
	}

	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and a start value of 0, most significant bit first,
	 * over the first dataLen bytes; the result is masked to 16 bits. buildFingerCommand passes
	 * half the hex length, which is the byte count.
	 */
	private int crc16(byte[] data, int dataLen) {
		int wCPoly = 0x1021;
		int wChar = 0;
		int j = 0;
		int k = 0;

		int datacrc = 0;
		while (dataLen-- > 0) {
			wChar = data[j++];
			datacrc = datacrc ^ (wChar << 8);
			for (k = 0; k < 8; k++) {
				datacrc =
						((datacrc) & 0x8000) != 0 ? ((datacrc) << 1) ^ wCPoly
								: (datacrc) << 1;
			}
		}
		return (datacrc & 0xffff);
	}
	/**
	 * Common entry for worker operations. After waiting out a running disconnect the same way
	 * isPosReady does, it refuses with DEVICE_BUSY while a reset is running and cancels the
	 * current operation when the busy flag is set. Otherwise it claims the flag and starts a
	 * worker thread for the message code that matches businessMode.
	 */
	private void runBusinessMode(final BusinessMode businessMode){
		LogUtil.logDebug("BusinessMode: " + businessMode);
		if(connectState == ConnectState.DISCONNECTING){
			int i=0;
			do {
				if(connectState == ConnectState.DISCONNECTED){
					break;
				}
				if(connectState == ConnectState.UNKNOW){
					onError(Error.UNKNOWN);
					commandSeq =commandSeq-1;
					return;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while (i++ != 200);

		}
        if(resetState == ResetState.RESETING)
        {
            onError(Error.DEVICE_BUSY);
            return;
        }else{
            resetState=ResetState.INIT;
        }
		if(getTradeFlag()){
				resetState=ResetState.RESETING;
				disconnectWithReason("onDoTrade(DDDD)");
				startDoTradeThread(MSG_EXIT_TRADE);
				return;
		}else {
			setTradeFlag(true);
		}
		switch (businessMode){

			case Business_DspFingerPrint_Capture:
				onStatusUpdate(MSG_FINGER_CAPTURE);
				setDoTradeStatus(MSG_FINGER_CAPTURE);
				break;
			case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
				onStatusUpdate(MSG_LCD_SHOW_CUSTOM_DISPLAY);
				setDoTradeStatus(MSG_LCD_SHOW_CUSTOM_DISPLAY);
				break;
			case BusinessMode_DO_TRADE:
				onStatusUpdate(MSG_DO_TRADE);
				setDoTradeStatus(MSG_DO_TRADE);
				break;
			case Business_GetDspFingerPrint_Info:
				onStatusUpdate(MSG_FINGER_INFO);
				setDoTradeStatus(MSG_FINGER_INFO);
				break;
			case Business_DspFingerPrint_Penetrate:
				onStatusUpdate(MSG_FINGER_PENETRATE);
				setDoTradeStatus(MSG_FINGER_PENETRATE);
				break;
			case BusinessMode_GET_POS_INFO:
				onStatusUpdate(MSG_GET_POS_INFO);
				setDoTradeStatus(MSG_GET_POS_INFO);
				break;
			default:
				break;
		}
		startDoTradeThread(doTradeStatus);
	}
	private void onStatusUpdate(int msgStatus){

	}
	private void setDoTradeStatus(int status){
		this.doTradeStatus = status;
	}
	private android.content.Context getContext() {
		return this.context;
	}
	private static final int MSG_DO_TRADE = 30001;
	private static final int MSG_GET_POS_INFO = 30006;
	private static final int MSG_LCD_SHOW_CUSTOM_DISPLAY = 30017;
	private static final int MSG_EXIT_TRADE = 30020;
	private static final int MSG_FINGER_CAPTURE = 30062;
	private static final int MSG_FINGER_INFO = 30064;
	private static final int MSG_FINGER_PENETRATE = 30065;
	/**
	 * Each call starts a new thread, and nothing queues or joins them, so ordering between
	 * operations rests on the busy flag and resetState.
	 */
	private  void startDoTradeThread(final int msgStatus){
		onStatusUpdate(msgStatus);
		setDoTradeStatus(msgStatus);
		final int status = msgStatus;
		new Thread() {
			@Override
			public void run() {
				runDoTradeStatus(status);

			}
		}.start();
	}
	/**
	 * Runs on the worker thread. An exception from any step becomes a disconnect and an UNKNOWN
	 * error.
	 */
	private void runDoTradeStatus(int msgStatus) {

			switch (msgStatus) {
				case MSG_DO_TRADE:
					LogUtil.logDebug("TradeMsg.MSG_DO_TRADE");
					try {
						doTradeInternal();
					} catch (Exception e) {
						disconnectWithReason("MSG_DO_TRADE");
						onError(Error.UNKNOWN);
					}
					break;
				case MSG_GET_POS_INFO:
					try {
						queryPosInfo();
					} catch (Exception e) {
						disconnectWithReason("MSG_GET_POS_INFO");
						onError(Error.UNKNOWN);
					}
					break;
				case MSG_LCD_SHOW_CUSTOM_DISPLAY:
					try {
						showCustomDisplayIfOpen();
					} catch (Exception e) {
						disconnectWithReason("MSG_LCD_SHOW_CUSTOM_DISPLAY");
						onError(Error.UNKNOWN);
					}
					break;
					// Tells the listener the device was busy, sends the exit, and then marks the
					// reset finished so runBusinessMode accepts work again.
					case MSG_EXIT_TRADE:
						try {
							onError(Error.DEVICE_BUSY);
							exit();
							disconnectWithReason("MSG_EXIT_TRADE");
				} catch (Exception e) {
					disconnectWithReason("MSG_EXIT_TRADE222");
					onError(Error.UNKNOWN);
				}
				resetState = ResetState.RESETED;
					break;
				case MSG_FINGER_CAPTURE:
					try {
						receiveFingerData(data, timeout);
					} catch (Exception e) {
						disconnectWithReason("MSG_FINGER_CAPTURE");
						onError(Error.UNKNOWN);
					}
					break;
			case MSG_FINGER_INFO:
				try{
					LogUtil.logInfo("-----2----" + data);
					queryFingerInfo(data, timeout);

				}catch(Exception e){
					disconnectWithReason("MSG_FINGER_CAPTURE");
					onError(Error.UNKNOWN);
				}
				break;
				case MSG_FINGER_PENETRATE:
					LogUtil.logDebug("TradeMsg.MSG_FINGER_Penetrate");
					try {
						receivePenetrateData(data, timeout);
					} catch (Exception e) {
						disconnectWithReason("MSG_DO_TRADE");
						onError(Error.UNKNOWN);
					}
					break;
				default:
					break;
			}

	}
	private void queryPosInfo() {
		if (!openPosWithRetry(1)) {
			return;
		}
		readPosInfo(pos);
	}
	/**
	 * Walks a series of length-prefixed fields: one length byte, then that many value bytes, with
	 * index moving past both. The first eight fields are required; the four after them are read
	 * only while bytes remain. dataEncryptionMode is logged but not put in the table. Flag fields
	 * read 00 as false and any other value as true. The table goes to onQposInfoResult, which also
	 * disconnects.
	 */
	protected void readPosInfo(PosDevice pos) {
		PosResponse uc = null;
		uc = this.buildInfoCommand(pos);

		boolean isCheckCmdFlag = checkResponseCmd(uc);
		if (!isCheckCmdFlag) {
			return;
		}
		LogUtil.logDebug("device info : " + HexUtil.byteArray2Hex(uc.getBytes(0, uc.length())));

		int countLen = uc.length();
		int index = 0;
		int bootloaderVersionLen = uc.getByte(index++);
		String bootloaderVersion = new String(uc.getBytes(index, bootloaderVersionLen));
		index += bootloaderVersionLen;
		int firmwareVersionLen = uc.getByte(index++);
		String firmwareVersion = new String(uc.getBytes(index, firmwareVersionLen));
		index += firmwareVersionLen;
		int hardwareVersionLen = uc.getByte(index++);
		String hardwareVersion = new String(uc.getBytes(index, hardwareVersionLen));
		String SUB = "";
		// Hardware text ABCDE becomes version ABC with SUB set to DE.
		if (hardwareVersion.length() > 3) {// 有小版本号
			SUB = hardwareVersion.substring(3, hardwareVersionLen);
			hardwareVersion = hardwareVersion.substring(0, 3);
		}
		index += hardwareVersionLen;
		int batteryLevelLen = uc.getByte(index++);
		LogUtil.logDebug("batteryLevelLen:" + batteryLevelLen);
		// The battery field's bytes are read as one integer and labelled in millivolts.
		String batteryLevel = HexUtil.bytesToInt(uc.getBytes(index, batteryLevelLen)) + " mV";
		index += batteryLevelLen;
		int isChargingLen = uc.getByte(index++);
		String isCharging = HexUtil.byteArray2Hex(uc.getBytes(index, isChargingLen));
		if ("00".equals(isCharging)) {
			isCharging = "false";
		} else {
			isCharging = "true";
		}
		index += isChargingLen;
		int isUsbConnectedLen = uc.getByte(index++);
		String isUsbConnected = HexUtil.byteArray2Hex(uc.getBytes(index, isUsbConnectedLen));
		if ("00".equals(isUsbConnected)) {
			isUsbConnected = "false";
		} else {
			isUsbConnected = "true";
		}
		index += isUsbConnectedLen;
		int isSupportedTrack1Len = uc.getByte(index++);
		String isSupportedTrack1 = HexUtil.byteArray2Hex(uc.getBytes(index, isSupportedTrack1Len));
		if ("00".equals(isSupportedTrack1)) {
			isSupportedTrack1 = "false";
		} else {
			isSupportedTrack1 = "true";
		}
		index += isSupportedTrack1Len;
		int isSupportedTrack2Len = uc.getByte(index++);
		String isSupportedTrack2 = HexUtil.byteArray2Hex(uc.getBytes(index, isSupportedTrack2Len));
		if ("00".equals(isSupportedTrack2)) {
			isSupportedTrack2 = "false";
		} else {
			isSupportedTrack2 = "true";
		}
		index += isSupportedTrack2Len;
		int isSupportedTrack3Len = uc.getByte(index++);
		String isSupportedTrack3 = HexUtil.byteArray2Hex(uc.getBytes(index, isSupportedTrack3Len));
		if ("00".equals(isSupportedTrack3)) {
			isSupportedTrack3 = "false";
		} else {
			isSupportedTrack3 = "true";
		}
		index += isSupportedTrack3Len;
		String dataEncryptionMode = "";
		if (index < countLen) {
			int dataEncryptionModeLen = uc.getByte(index++);
			dataEncryptionMode = HexUtil.byteArray2Hex(uc.getBytes(index, dataEncryptionModeLen));
			index += dataEncryptionModeLen;
		}
		LogUtil.logInfo("dataEncryptionMode: " + dataEncryptionMode);
		String updateWorkKeyFlag = "";
		if (index < countLen) {
			int updateWorkKeyFlagLen = uc.getByte(index++);
			updateWorkKeyFlag = HexUtil.byteArray2Hex(uc.getBytes(index, updateWorkKeyFlagLen));
			if ("00".equals(updateWorkKeyFlag)) {
				updateWorkKeyFlag = "false";
			} else {
				updateWorkKeyFlag = "true";
			}
			index += updateWorkKeyFlagLen;
		}
		String keyboardflag = "";
		if (index < countLen) {//keyboardflag
			int keyboardflaglen = uc.getByte(index++);
			keyboardflag = HexUtil.byteArray2Hex(uc.getBytes(index, keyboardflaglen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}

			index += keyboardflaglen;
		}
		String batteryPercentage = "";
		if (index < countLen) {//batterypercentage
			int batteryPercentagelen = uc.getByte(index++);
			// Only the first byte counts, and it is signed: 0x64 gives 100%, while 0x96 reads as
			// -106 and is clamped to 0%.
			int batteryValue = uc.getBytes(index, batteryPercentagelen)[0];
			if(batteryValue>100){
				batteryValue = 100;
			} else if (batteryValue<0) {
				batteryValue = 0;
			}
			batteryPercentage = String.valueOf(batteryValue);
			batteryPercentage = batteryPercentage + "%";
			index += batteryPercentagelen;
		}

		Hashtable<String, String> posInfoData = new Hashtable<String, String>();
		posInfoData.put("isSupportedTrack1", isSupportedTrack1);
		posInfoData.put("isSupportedTrack2", isSupportedTrack2);
		posInfoData.put("isSupportedTrack3", isSupportedTrack3);
		posInfoData.put("bootloaderVersion", bootloaderVersion);
		posInfoData.put("firmwareVersion", firmwareVersion);
		posInfoData.put("isUsbConnected", isUsbConnected);
		posInfoData.put("isCharging", isCharging);
		posInfoData.put("batteryLevel", batteryLevel);

		posInfoData.put("hardwareVersion", hardwareVersion);
		posInfoData.put("SUB", SUB);
		posInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
		posInfoData.put("isKeyboard", keyboardflag);
		posInfoData.put("batteryPercentage", batteryPercentage);

		onQposInfoResult(posInfoData);
	}
	/**
	 * Sends command 0x11/0x30 and waits 5 for a reply, which may be null; readPosInfo passes it to
	 * checkResponseCmd, which handles null.
	 */
	private PosResponse buildInfoCommand(PosDevice pos) {
		PosCommand cmd = null;
		PosResponse uc = null;
		cmd = new PosCommand(0x11, 0x30, 5);
		pos.sendCommand(cmd);
		uc = pos.receiveResponse(5);
		return uc;
	}


	/**
	 * Runs on the worker thread once the link opens; the trade itself is carried out by
	 * tradeProcessor or console.
	 */
	private void doTradeInternal(){
		if (!openPosWithRetry(1)) {
			return;
		}
		if (keyboardTradeEnabled) {
			keyboardAmountTrade();
		} else {
			keyInfo = "";

			boolean isAConEMV_Step1 = tradeProcessor.startTrade(pos, tradeAmount, tradeTimeout, keyInfo, tradeOptionB, tradeOptionC, tradeOptionD
					, tradeCounter, cardTradeMode, tradeTypeCode, currencyCode, extraData);
			if (!isAConEMV_Step1) {
				return;
			}
		}
	}
	/**
	 * Waits in amountHandler.waitForAmount, which setAmount signals. The amount is then validated,
	 * and for transaction type 04 the cashback is validated too. isByGood picks console over
	 * tradeProcessor to run the trade. A failed wait disconnects, while validation failures have
	 * already reported their own error.
	 */
	private void keyboardAmountTrade() {
		boolean isSetAmount = amountHandler.waitForAmount();
		LogUtil.logDebug("set amount f = " + isSetAmount);
		if (isSetAmount) {
			LogUtil.logDebug("set amount ");
			isSetAmount = checkAmount(tradeAmount);
			if (isSetAmount) {
				if(tradeTypeCode.equals("04")){
					isSetAmount = checkCashback(cashbackAmount);
				}
				if(isSetAmount){
					if (isByGood()) {
						isSetAmount = console.startTrade(pos, tradeAmount, tradeTimeout, keyInfo,  tradeOptionB, tradeOptionC, tradeOptionD
								,tradeCounter,cardTradeMode, tradeTypeCode, currencyCode, extraData);
					} else {
						isSetAmount = tradeProcessor.startTrade(pos, tradeAmount, tradeTimeout, keyInfo,  tradeOptionB, tradeOptionC, tradeOptionD
								,tradeCounter, cardTradeMode, tradeTypeCode, currencyCode, extraData);
					}
					if (!isSetAmount) {
						return;
					}
				}
			}
		} else {
			disconnectWithReason("isKeyboardTrade");
		}
	}
	/**
	 * Amounts are decimal digit strings without a leading zero. Empty is accepted only for
	 * transaction type 05. FFFFFFFF sets anyAmount and 00000000 clears tradeAmount, both accepted
	 * without further checks. Currency 704 allows up to 10 digits and at most 2,000,000,000,
	 * currency 360 up to 10 digits, and any other currency up to 8 digits. For currency 840, 1500
	 * passes, 0150 gives INPUT_INVALID and 12A4 gives INPUT_INVALID_FORMAT.
	 */
	private boolean checkAmount(String amt){
		boolean rf = true;
		anyAmount = false;
		if(amt == null || "".equals(amt)){
			if (tradeTypeCode.equals("05")) {
				rf = true;
			} else {
				onError(Error.INPUT_INVALID);
				rf = false;
			}
			return rf;
		}else if("FFFFFFFF".equals(amt)){
			anyAmount = true;
			return rf;
		}else if ("00000000".equals(amt)) {
			tradeAmount = "";
			return rf;
		}
		if(currencyCode.equals("0704")|| currencyCode.equals("704")) {
			if(amt.length()>10 || amt.startsWith("0")){
				onError(Error.INPUT_INVALID);
				rf = false;
				return rf;
			}
			try{
				long longAmt = Long.parseLong(amt);
				if (longAmt >= 0 && longAmt <= 2000000000) {
					rf = true;
				} else {
					rf = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					LogUtil.logDebug("amount out of limit");
				}
			}catch(NumberFormatException e){
				LogUtil.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				rf = false;
			}
		} else if(currencyCode.equals("0360")||currencyCode.equals("360")) {
			if (amt.length() > 10 || amt.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				rf = false;
				return rf;
			}
			try {
				long longAmt = Long.parseLong(amt);
				if (longAmt >= 0 && longAmt <= 200000000000L) {
					rf = true;
				} else {
					rf = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					LogUtil.logDebug("amount out of limit");
				}
			} catch (NumberFormatException e) {
				LogUtil.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				rf = false;
			}
		}else{
			if (amt.length() > 8 || amt.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				rf = false;
				return rf;
			}
			try {
				long longAmt = Long.parseLong(amt);
			} catch (NumberFormatException e) {
				LogUtil.logDebug("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				rf = false;
			}
		}
		return rf;
	}
	/**
	 * Cashback must be non-empty, at most 8 characters, free of a leading zero and parseable as an
	 * int. The first failing check reports its error and returns false.
	 */
	private boolean checkCashback(String cashback){
		boolean rf = true;
		if(cashback == null || "".equals(cashback)){
			LogUtil.logDebug("amount format error");
			onError(Error.INPUT_INVALID_FORMAT);
			rf = false;
			return rf;
		}
		if(cashback.length() > 8 || cashback.startsWith("0")){
			onError(Error.INPUT_INVALID);
			rf = false;
			return rf;
		}
		try{
			int intCashback = Integer.parseInt(cashback);
		}catch(NumberFormatException e){
			LogUtil.logDebug("amount format error");
			onError(Error.INPUT_INVALID_FORMAT);
			rf = false;
		}
		return rf;
	}

	protected boolean isPosDisplayAmount() {
		return posDisplayAmountFlag;
	}

	protected void setPosDisplayAmountFlag(boolean posDisplayAmountFlag) {
		this.posDisplayAmountFlag = posDisplayAmountFlag;
	}
	/**
	 * Stores the amount data and a two-digit uppercase type code, so CASHBACK becomes 04, then
	 * signals the worker waiting in keyboardAmountTrade, which reads these fields once signalled.
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			QPOSService.TransactionType transactionType){
		LogUtil.logDebug("setAmount");
		this.tradeAmount = amount;
		this.cashbackAmount = cashbackAmount;
		this.currencyCode = currencyCode;
		LogUtil.logDebug("transactionType :"+transactionTypeCode(transactionType));
		this.tradeTypeCode = HexUtil.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
		setPosDisplayAmountFlag(true);
		LogUtil.logDebug("setAmount tradeType: "+tradeTypeCode);
		this.amountHandler.notifyAmountSet();

	}
	/**
	 * Unmatched types, including null, fall back to 0x01, the same code as GOODS. PBOCLOG and
	 * ECQ_INQUIRE_LOG share 0x0A.
	 */
	private byte transactionTypeCode(QPOSService.TransactionType tradeType)
	{
		if (tradeType == QPOSService.TransactionType.GOODS) {
			return (byte) 0x01;
		} else if (tradeType == QPOSService.TransactionType.SERVICES) {
			return (byte) 0x2;
		} else if (tradeType == QPOSService.TransactionType.CASH) {
			return (byte) 0x3;
		} else if (tradeType == QPOSService.TransactionType.CASHBACK) {
			return (byte) 0x4;
		} else if (tradeType == QPOSService.TransactionType.INQUIRY) {
			return (byte) 0x5;
		} else if (tradeType == QPOSService.TransactionType.TRANSFER) {
			return (byte) 0x6;
		} else if (tradeType == QPOSService.TransactionType.ADMIN) {
			return (byte) 0x7;
		} else if (tradeType == QPOSService.TransactionType.CASHDEPOSIT) {
			return (byte) 0x8;
		} else if (tradeType == QPOSService.TransactionType.PAYMENT) {
			return (byte) 0x9;
		} else if (tradeType == QPOSService.TransactionType.PBOCLOG || tradeType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
			return (byte) 0xA;
		} else if (tradeType == QPOSService.TransactionType.SALE) {
			return (byte) 0xB;
		} else if (tradeType == QPOSService.TransactionType.PREAUTH) {
			return (byte) 0xC;
		} else if (tradeType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {//指定账户圈存
			return (byte) 0x10;
		} else if (tradeType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {//非指定账户圈存
			return (byte) 0x11;
		} else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD) {//现金圈存
			return (byte) 0x12;
		} else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {//现金圈存撤销
			return (byte) 0x13;
		} else if (tradeType == QPOSService.TransactionType.REFUND){
			return (byte) 0x14;
		} else if (tradeType == QPOSService.TransactionType.UPDATE_PIN){
			return (byte) 0xF0;
		} else {
			return (byte) 0x1;
		}
	}
	
	public void setJudgeDebitOrCreditFlag(boolean judgeDebitOrCredit) {
		this.judgeDebitOrCredit = judgeDebitOrCredit;
	}
	
	private void setDoTradeMode(DoTradeMode newDoTradeMode){
			if(judgeDebitOrCredit){
				this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
			}else{
				this.doTradeMode = newDoTradeMode;
			}
	}

	/**
	 * Reacts to the state extra of a headset plug broadcast, where 0 means unplugged and 1
	 * plugged; a broadcast without that extra is ignored. closeAudio unregisters it.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logDebug("onReceive action : " + action);
			LogUtil.logDebug("--- : android.intent.action.HEADSET_PLUG");
			if ("android.intent.action.HEADSET_PLUG".equals(action)) {
				LogUtil.logDebug("ok ok ok ok " + action);
			}
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					LogUtil.logDebug("state no no: 0");
					// Unplugging with no device present only reports no device. Otherwise
					// autoDisconnect is forced on so the link closes, any running operation is
					// dropped, and a disconnect is reported.
					if (!posExistFlag) {
						onRequestNoQposDetected();
						return;
					}
					autoDisconnect = true;
					if (getTradeFlag()) {
						disconnectWithReason("MyBroadcastReceiver");
						setTradeFlag(false);
					}
					setPosExistFlag(false);
					onRequestQposDisconnected();
				} else if (intent.getIntExtra("state", 0) == 1) {
					LogUtil.logDebug("state ok ok: 1");
					// Plugging in raises the volume when the flag allows it and reports connected;
					// with autoDisconnect on, that report also closes the link until the next
					// operation opens it.
					setVolume(getContext());
					setPosExistFlag(true);
					onRequestQposConnected();
				}
			}
		}
	}
}
