/*
 * Controls an external device over a Bluetooth or USB OTG transport through one shared instance.
 * It opens the transport for each operation, sends framed hex commands, parses the replies, and
 * reports results, errors and connection changes to a listener by posting to a Handler.
 * Asynchronous requests pass through isPosReady and startBusiness, which set the trade flag and
 * hand a status code to a new thread, where handleTradeStatus runs the matching routine;
 * synchronous calls such as FingerTrasmission and getModuleAndSerial run on the caller's thread.
 * buildFrame wraps payloads, sendFrames and sendSegmentedCommand split them into 2048- and
 * 512-hex-character pieces, and getOriData unescapes the replies. tradeFlag, disconnectState,
 * resetState and commandSerial are shared across these threads, and disConnect2 closes the
 * transport while automaticDisconnect is true and always clears the trade flag.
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

import javax.crypto.spec.SecretKeySpec;

public class DspFingerPrint {
    /**
     * Current transport, replaced by setPosMode. Every open, send, receive and close in this class
     * goes through it, so it must exist before any operation.
     */
    protected Vpos pos = null;
    /**
     * Receives all results. Callbacks that find it null skip delivery, and isPosReady refuses work
     * with UNKNOWN until it is set.
     */
    protected DspFingerPrintListener listener;
    /**
     * Gates setVolume. While false, headset plug events and initListener leave the volume
     * unchanged.
     */
    private boolean isSetVolume = true;
    private HeadsetPlugReceiver headsetReceiver = null;
    private BluetoothScanner scanner = null;
    /**
     * Lazily created by getInstance. isPosReady and onRequestNoQposDetected bail out while it is
     * null.
     */
    private static DspFingerPrint instance = null;
    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    /**
     * Static, so every caller sees the mode chosen last. setPosMode compares against it to skip
     * rebuilding the transport, and because it starts null the first call with a real mode always
     * builds one.
     */
    private static CommunicationMode communicationMode;
    private static final boolean debug = false;
    /**
     * Only assigned here, so doTradeInternal takes the doTradeWithAmount path.
     */
    private static boolean useDefaultTrade = true;
    private UsbDevice usbDevice;
    /**
     * Used for the transport, the audio service lookup and unregistering the headset receiver.
     * setContext, setConext and scanQPos2Mode assign it.
     */
    private Context context;
    /**
     * Thread that every listener callback is posted to. isPosReady creates one on the calling
     * thread if none was given.
     */
    protected Handler handler;
    private Context sdkContext;
    private AmountHandler amountHandler;

    public void openLog(boolean flag_log) {
        Tip.logEnabled = flag_log;
    }

    /**
     * bluetotoh connection mode
     */
    public enum BTCONNTYPE {
        AUTO,
        OLDAPI,
        NEWAPI
    }

    public enum CommunicationMode {
        BLUETOOTH,
        UNKNOW,
        USB_OTG_CDC_ACM
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }

    private static final String sdkVersion = "1.1.2";

    /**
     * Last non-empty address passed to connectBluetooth.
     */
    private String bluetoothAddress = "";

    /**
     * Private, so the only instance comes from getInstance.
     */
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
     * Opens the USB transport with the given device, falling back to the one stored by
     * setUsbDevice; when both are null it reports no device instead of opening. The cast needs pos
     * to be the OTG transport, so setPosMode(USB_OTG_CDC_ACM) must have run first. A failed open,
     * or a missing transport, reports disconnected.
     */
    public void openUsb(UsbDevice device) {
        Tip.i("openUsb begin--");
        if (pos != null) {
            if (device == null) {
                device = getUsbDevice();
                if (device == null) {
                    setPosExistFlag(false);
                    onRequestNoQposDetected();
                    return;
                }
            }
            ((OtgVpos) pos).setUsbDevice(device);
            boolean f = pos.open();
            Tip.w("UsbSerialPort open f: " + f);
            setPosExistFlag(f);
            if (f == true) {
                // onRequestQposConnected runs disConnect2, which closes the port again while
                // automaticDisconnect is true. Later operations reopen it through tryOpenPos.
                onRequestQposConnected();
                return;
            }
        }
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Closes the transport directly, whatever automaticDisconnect says, then reports disconnected.
     */
    public void closeUsb() {
        if (pos != null) {
            pos.close();
        }
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Creates the singleton on first use and switches it to the requested mode on every call. It
     * returns null when setPosMode rejects the mode, but the instance stays created.
     */
    public static DspFingerPrint getInstance(CommunicationMode flag) {
        if (instance == null) {
            instance = new DspFingerPrint();
        }
        boolean f = instance.setPosMode(flag);
        Tip.i("DspFingerPrint------:" + instance);
        if (!f) {
            return null;
        }
        return instance;
    }

    /**
     * Initialises SdkHelper before the null check, so even a null context reaches it. An unchanged
     * context returns true without reinitialising the transport. When the context changes while
     * the audio transport is active, closeAudio runs first, still using the old context to
     * unregister the headset receiver. Only then is the new context stored and handed to
     * pos.initContext, whose result is returned.
     */
    public boolean setConext(Context context) {
        this.sdkContext = context;
        SdkHelper.init(context, QPOSService.getSdkVersion());
        if (context == null)
            return false;
        if (this.context != null && this.context.equals(context)) {
            return true;
        }
        if (pos == null) {
            Tip.d("audio---pos null--------------");
            return false;
        }
        if (this.context != null && !this.context.equals(context)) {
            if (pos instanceof VPosAudio) {
                closeAudio();

            } else {
                Tip.d("setConext nnnnnnnn----------------- ");
            }
        }
        // Must stay after closeAudio, which unregisters through this.context.
        this.context = context;
        boolean f = pos.initContext(context);
        return f;
    }

    /**
     * Disconnects before removing the receiver. With no context set, the receiver cannot be
     * unregistered and stays registered.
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
     * Reacts to an int extra "state": 0 is handled as unplug and 1 as plug, and other values or
     * intents without the extra are ignored. The action is only logged, so any intent carrying
     * "state" is acted on.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Tip.d("onReceive action : " + action);
            Tip.d("--- : " + Intent.ACTION_HEADSET_PLUG);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                Tip.d("ok ok ok ok " + action);
            }
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    Tip.d("state no no: 0");
                    // Unplugging while no device is flagged present only reports that none was
                    // detected.
                    if (!posExistFlag) {
                        onRequestNoQposDetected();
                        return;
                    }
                    // Forced true so the disConnect2 below really closes the transport, even if
                    // the caller had turned automatic closing off.
                    automaticDisconnect = true;
                    if (isTradeFlag()) {
                        disConnect2("MyBroadcastReceiver");
                        setTradeFlag(false);
                    }
                    setPosExistFlag(false);
                    onRequestQposDisconnected();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Tip.d("state ok ok: 1");
                    // Volume is adjusted before the device is reported connected.
                    setVolume(getContext());
                    setPosExistFlag(true);
                    onRequestQposConnected();
                }
            }
        }
    }

    /**
     * Stores the callback target and thread, then links the transport back to this instance. For
     * the audio transport it reads the wired-headset state through context, so setConext or
     * setContext must have run first. pos must already exist, which getInstance ensures for the
     * two supported modes.
     */
    public void initListener(Handler handler, DspFingerPrintListener listener) {
        this.listener = listener;
        this.handler = handler;
        if (pos instanceof VPosAudio) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isHeadSetOn = audioManager.isWiredHeadsetOn();
            if (isHeadSetOn) {
                setVolume(context);
            }
        }
        pos.setDspFingerPrint(instance);
    }

    protected static CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    /**
     * Updates the static mode and persists its enum name through SdkHelper, so the saved text is,
     * for example, BLUETOOTH.
     */
    public void setCommunicationMode(CommunicationMode communicationMode) {
        DspFingerPrint.communicationMode = communicationMode;
        SdkHelper.saveCommunicationMode(String.valueOf(DspFingerPrint.communicationMode));
    }

    /**
     * Rebuilds the transport only when the mode differs from the stored one; an unchanged mode
     * returns true at once. For UNKNOW the mode is still recorded and saved, but no transport is
     * built and false is returned.
     */
    public boolean setPosMode(CommunicationMode mode) {
        Tip.d("[DspFingerPrint]->setPosMode");

        if (getCommunicationMode() == mode) {
            return true;
        }

        // Recorded before the transport is built, so a later call with the same mode takes the
        // early return above.
        instance.setCommunicationMode(mode);

        if (CommunicationMode.BLUETOOTH == mode) {
            instance.initBluetoothPos();
        } else if (CommunicationMode.USB_OTG_CDC_ACM == mode) {
            instance.initUsbPos();
        } else {
            return false;
        }
        boolean f = true;
        Tip.d("setPosMode: this.context: " + this.context);
        if (f) {
            return true;
        } else {
            return false;
        }
    }

    // init the USB OTG transport
    private void initUsbPos() {
        pos = OtgVpos.getInstance();
        // The device counts as absent until openUsb succeeds.
        setPosExistFlag(false);
    }

    /**
     * Both branches leave the Bluetooth singleton in pos. When a transport already exists and
     * reports a live Bluetooth link, posExistFlag keeps its value, so an existing connection stays
     * marked present. Otherwise the flag is cleared until a connect succeeds.
     */
    private void initBluetoothPos() {

        if (pos != null && getBluetoothState()) {
            pos = null;
            pos = VPosBluetooth.getInstance();
            return;
        }else {
            pos = VPosBluetooth.getInstance();
            setPosExistFlag(false);
        }
    }

    /**
     * Get QPOS device information. Stored in hashtable.
     */
    public void getQposInfo() {
        if (!isPosReady()) {
            return;
        }
        // Runs asynchronously: startBusiness hands status 30006 to a new thread, which opens the
        // transport and calls fetchDeviceInfo. The table arrives through onQposInfoResult.
        startBusiness(BusinessMode.BusinessMode_GET_POS_INFO);
    }

    /**
     * Get the serial number corresponding to the device.
     * @return String
     */
    public String getSerialNumber() {
            // Blocks the calling thread for the whole exchange. Mode 1 selects the serial text in
            // getSerialOrModuleInfo.
            return getModuleAndSerial("0501002F", 20,1);
    }

    /**
     * Get the module name corresponding to the device.
     * @return String
     */
    public String getModuleNumber() {
       // Same exchange as getSerialNumber, but mode 2 selects the module text.
       return getModuleAndSerial("0501002F", 20,2);
    }

    /**
     * detect bluetooth state
     *
     * @return state bluetooth state
     */
    public boolean getBluetoothState() {
        Tip.d("DspFingerPrint getBluetoothState");
        // With no transport this is false. isPosReady uses a true result to skip reopening a live
        // link.
        if (pos != null) {
            boolean f = pos.isBluetoothConnected();
            Tip.d("getBluetoothState ======== " + f);
            return f;
        }
        return false;
    }

    public boolean isSetVolumeFlag() {
        return isSetVolume;
    }

    public void setVolumeFlag(boolean isSetVolume) {
        this.isSetVolume = isSetVolume;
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

    protected void onDeviceFound(BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                }
            }
        });

    }

    /**
     * Stores the context, creates the scanner on the first call, and stops any running scan before
     * starting again, so repeated calls restart the scan rather than stacking scans. Every path
     * that returns gives true.
     */
    public boolean scanQPos2Mode(Context context, long delayMillis) {
        this.context = context;
        if (scanner == null && instance != null) {
            scanner = BluetoothScanner.getInstance(instance);
        }
        scanner.stopScan();
        scanner.startScan(context, delayMillis);
        return true;
    }

    public boolean getScanStatus() {
        return scanner != null && scanner.isScanning();
    }

    /**
     * False means no scanner has been created yet, so nothing was stopped.
     */
    private boolean stopScanInternal() {
        if (scanner != null) {
            scanner.stopScan();
            return true;
        }
        return false;
    }

    public boolean stopScanQPos2Mode() {
        return stopScanInternal();
    }

    private List<BluetoothDevice> deviceList;

    /**
     * Refreshes the cached list when a scanner exists. Before any scan it returns the cached
     * field, which starts null.
     */
    public List<BluetoothDevice> getDeviceList() {
        if (scanner != null) {
            deviceList = scanner.getDeviceList();
        }
        return deviceList;
    }

    /**
     * Delegates to SdkHelper.adjustVolume only while the volume flag is set.
     */
    public void setVolume(Context context) {
        if (!isSetVolumeFlag()) {
            return;
        }
        SdkHelper.adjustVolume();
    }

    /**
     * Reported through onError. checkCmdResult, sendFrames and receiveTransmission pick values
     * from reply command ids and result bytes.
     */
    public enum Error {
        TIMEOUT,
        MAC_ERROR,
        CMD_TIMEOUT,
        CMD_NOT_AVAILABLE,
        DEVICE_RESET,
        UNKNOWN,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        WR_DATA_ERROR,
        EMV_APP_CFG_ERROR,
        EMV_CAPK_CFG_ERROR,
        APDU_ERROR,
        ICC_ONLINE_TIMEOUT,
        AMOUNT_OUT_OF_LIMIT,
        ILVERR_ERROR,
        INVALID_ID_PROTOCOL,
        ALREADY_ENROLLED,
        TRANSMISSION_ERROR,
        RC_DIFFERENT,
        RC_SAME,
        POWER_FAIL,
        AES_KEY_INVALID,
        AES_KEY_ERROR
    }

    /**
     * Marks an operation in progress. startBusiness and connectBluetooth set it, checkCmdResult
     * sets it to a reply's outcome, and disConnect2 clears it. startBusiness and isPosReady treat
     * a set flag as busy.
     */
    private boolean tradeFlag = false;
    /**
     * Set by checkAmount for the FFFFFFFF amount and cleared by every disConnect2.
     */
    private boolean maxAmountFlag = false;

    protected boolean isTradeFlag() {
        return tradeFlag;
    }

    protected void setTradeFlag(boolean flag) {
        Tip.d("setTradeFlag;;;;;;;;;;;;;;;;;; " + flag);
        tradeFlag = flag;
    }

    /**
     * Every error except DEVICE_BUSY first runs disConnect2, which closes the transport and clears
     * the trade flag; a busy error leaves the running operation alone. The listener is called on
     * the handler thread, so worker threads can call this.
     */
    protected void onError(final Error errorState) {
        if (errorState != Error.DEVICE_BUSY) {
            disConnect2("onError");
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
     * Lets isPosReady and startBusiness wait for a disConnect2 running on another thread. UNKNOW
     * is the starting value, and resetPosStatus restores it.
     */
    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    private DisconnectState disconnectState = DisconnectState.UNKNOW;

    /**
     * When false, disConnect2 still clears the flags but leaves the transport open. closeDevice
     * and an unplug event force it back to true.
     */
    private boolean automaticDisconnect = true;
    private String lastResponse;

    public void setAutomaticDisconnect(boolean automaticDisconnect) {
        this.automaticDisconnect = automaticDisconnect;
    }

    /**
     * Disconnect connection with device
     */
    public void closeDevice() {
        // Forces automatic closing on before disconnecting, and it stays on afterwards, so a
        // caller that had turned it off must turn it off again.
        automaticDisconnect = true;
        disConnect2("closeDevice");
    }

    /**
     * Whether a device is believed present. isPosReady tries an open when it is false, and
     * checkCmdResult reports a timeout for a missing reply only while it is true.
     */
    private boolean posExistFlag = false;

    public void setPosExistFlag(boolean posExistFlag) {
        this.posExistFlag = posExistFlag;
    }

    /**
     * Other threads polling in isPosReady and startBusiness see DISCONNECTING while the close
     * runs. Exceptions from close are swallowed, so the state always reaches DISCONNECTED and the
     * flags are always cleared. The argument only labels the log line.
     */
    protected void disConnect2(String functionname) {
        Tip.d("<<<<<<<<<<<<disConnect start: " + functionname);
        disconnectState = DisconnectState.DISCONNECTING;
        try {
            if (pos != null && automaticDisconnect) {
                pos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        maxAmountFlag = false;
        setTradeFlag(false);
        Tip.d("disConnect end>>>>>>>>>>>");
        disconnectState = DisconnectState.DISCONNECTED;
    }

    /**
     * Passes the timeout straight to connectBluetooth, which hands it unchanged to
     * pos.setBondTime.
     */
    public boolean connectBluetoothDevice(boolean isNeedScan, int timeoutMinutes, String blueTootchAddress) {
        return connectBluetooth(isNeedScan, timeoutMinutes, blueTootchAddress);
    }

    /**
     * Posts the listener's amount request to the handler thread.
     */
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
     * Ends any running operation before marking the device absent. With no handler, it returns
     * after clearing that state.
     */
    protected void onRequestQposDisconnected() {
        Tip.d("onRequestQposDisconnected");
        if (isTradeFlag()) {
            disConnect2("onRequestQposDisconnected");
            setTradeFlag(false);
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
                        Thread.sleep(500);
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
     * Refuses with DEVICE_BUSY while an operation holds the trade flag, and with UNKNOWN when the
     * transport is not one of the three Bluetooth classes. A null or empty address is still
     * written to the transport and returns false; disconnectBT relies on this. A non-empty address
     * replaces the transport's address only when it differs. The trade flag is then held during a
     * single open attempt, and waitBluetoothConnect's result is returned.
     */
    private boolean connectBluetooth(boolean isNeedScan, int timeoutSeconds, String blueTootchAddress) {
        Tip.d("DspFingerPrint connectBT blueToothAddress: " + blueTootchAddress);
        if (pos == null) {
            return false;
        }
        if (isTradeFlag()) {
            onError(Error.DEVICE_BUSY);
            return false;
        }

        pos.setAutoConnect(isNeedScan);
        pos.setBondTime(timeoutSeconds);
        if (pos instanceof VPosBluetoothNew
                || pos instanceof VPosBluetooth_4mode
                || pos instanceof VPosBluetooth) {

        } else {
            Tip.i("connectBT: is not VPosBluetooth");
            onError(Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }
        if (blueTootchAddress == null || "".equals(blueTootchAddress)) {
            pos.setBluetoothAddress(blueTootchAddress);
            return false;
        } else {
            bluetoothAddress = blueTootchAddress;
            if (pos.getBluetoothAddress() == null || pos.getBluetoothAddress().equals("")) {
                Tip.w("++++++++++++++++++++++++++");
                pos.setBluetoothAddress(blueTootchAddress);
            } else if (blueTootchAddress.equals(pos.getBluetoothAddress())) {
            } else {
                Tip.w(">>>>>>>>>>>>>two buletooth");
                pos.setBluetoothAddress(blueTootchAddress);
            }
            // Held while connecting, so startBusiness and isPosReady treat the device as busy.
            // waitBluetoothConnect clears it.
            setTradeFlag(true);
        }

        boolean isConnect = waitBluetoothConnect();

        return isConnect;
    }

    /**
     * Makes one open attempt and clears the trade flag either way; only success marks the device
     * present. A failed open has already reported no device inside tryOpenPos, and an exception is
     * reported as UNKNOWN.
     */
    private boolean waitBluetoothConnect() {
        try {
            boolean f = tryOpenPos(1);
            Tip.d("connect bluetooth end");
            setTradeFlag(false);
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
     * Like the other result callbacks, it runs disConnect2 first, so the transport is closed and
     * the trade flag cleared before the listener is called on the handler thread.
     */
    protected void onLcdShowCustomDisplay(final boolean isSuccess) {
        disConnect2("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLcdShowCustomDisplay(isSuccess);
                }
            }
        });
    }

    /**
     * The table is null when doFingerCapture saw a non-zero result byte, and it is passed on as it
     * is.
     */
    protected void onFingerPrintTranmis(final Hashtable<String, String> fingerInfo) {
        disConnect2("onFingerPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFingerPrintTranmis(fingerInfo);
                }
            }
        });
    }

    protected void onFingerErollTranmis(final String fingerInfo) {
        disConnect2("onFingerErollPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    protected void onFingerPenetrate(final String fingerInfo) {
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
     * Result of fetchDeviceInfo. The transport is released before the table reaches the listener.
     */
    protected void onQposInfoResult(final Hashtable<String, String> deviceInfoData) {
        disConnect2("onQposInfoResult");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQposInfoResult(deviceInfoData);
                }
            }
        });
    }

    /**
     * Marks the device present and then runs disConnect2, so a freshly opened transport is closed
     * again while automaticDisconnect is true. The 500 ms sleep blocks the calling thread, not the
     * handler.
     */
    protected void onRequestQposConnected() {
        Tip.d("onRequestQposConnected");
        setPosExistFlag(true);
        disConnect2("onRequestQposConnected");
        try {
            Thread.sleep(500);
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
     * Clears the transport's stored Bluetooth address, so the next connectBluetooth writes it
     * again, and marks the device absent. It dereferences pos, so a transport must exist whenever
     * tryOpenPos or the headset receiver get here.
     */
    protected void onRequestNoQposDetected() {
        Tip.d("onRequestNoQposDetected");
        if (instance == null) {
            return;
        }
        if (isTradeFlag()) {
            disConnect2("onRequestNoQposDetected");
            setTradeFlag(false);
        }
        pos.setBluetoothAddress("");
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
     * Tries up to maxTryCount opens and sleeps 1 s between attempts only when more than one is
     * allowed; every caller in this class passes 1. An exception counts as a failure. On failure
     * it reports no device and clears the trade flag. The exception is a USB transport that lacks
     * permission and is still requesting it: then it returns false without reporting.
     */
    private boolean tryOpenPos(int maxTryCount) {
        boolean f = false;
        try {
            for (int i = 0; i < maxTryCount && pos != null; i++) {
                f = pos.open();
                if (f) {
                    break;
                }
                if (maxTryCount > 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Tip.d("open exception");
            f = false;
            e.printStackTrace();
        }
        if (!f) {
            if ((pos instanceof VPosUsb) == true && !((VPosUsb) pos).hasPermission() && pos.isRequestingPermission() == true) {
                return f;
            }
            onRequestNoQposDetected();
            Tip.d("bollean open false");
            setTradeFlag(f);
        }
        return f;
    }

    private String getLcdShowCustomDisplayStr() {
        return lcdShowCustomDisplayStr;
    }

    private void setLcdShowCustomDisplayStr(String lcdShowCustomDisplayStr) {
        this.lcdShowCustomDisplayStr = lcdShowCustomDisplayStr;
    }

    private String lcdShowCustomDisplayStr = "";
    private int lcdTimeout = 60;
    private boolean byGood = false;
    private boolean posDisplayAmountFlag = true;

    /**
     * Worker body for status 30017. A failed open has already reported no device.
     */
    private void showLcdCustomDisplayInternal() {
        if (!tryOpenPos(1)) {
            return;
        }
        sendLcdDisplayCommand(pos);
    }

    public void clearBluetoothBuffer() {
        if (scanner != null) {
            scanner.clearBuffer();
        }
    }

    /**
     * Starts the same asynchronous exchange as getFingerTrasmission with a fixed command string.
     * Results come through onFingerPrintTranmis.
     */
    public void getFingerInfo(int timeout) {
        getFingerTrasmission("0501002F", timeout);
    }
    /**
     * Serial that buildFrame places at the head of each frame and increments after every frame.
     * Failure paths step it back by one, and resets set it to 0.
     */
    private int commandSerial=0;
    /**
     * Turns the command serial into hex. Values 0 to 15 are padded to two digits, and 17, 19 and
     * 27 come out already escaped the way buildFrame escapes payload bytes. At 256 the serial
     * wraps to 0 and the result is 00.
     */
    private String toHexSerial(int aSerial) {
        String aCmd = "";
        // The serial wraps here: aCmd and commandSerial both restart at 0.
        if (aSerial == 256) {
            aSerial = 0;
            commandSerial = 0;
            aCmd = "00";
        } else if (aSerial >= 0 && aSerial < 16) {
            aCmd = "0" + Integer.toHexString(aSerial);
        } else if (aSerial == 17) {
            aCmd = "1B12";
        } else if (aSerial == 27) {
            aCmd = "1B1B";
        } else if (aSerial == 19) {
            aCmd = "1B14";
        } else {
           aCmd = Integer.toHexString(aSerial);
        }
        return aCmd;
    }

    /**
     * Reverses buildFrame's escaping on a hex string, two characters at a time: 1B1B becomes 1B,
     * 1B12 becomes 11 and 1B14 becomes 13, and srcLen shrinks by two for each. A 1B followed by
     * any other pair, such as the 03 of the terminator, stays unchanged, as does a 1B in the last
     * position. Example: 011B14021B1B becomes 0113021B.
     */
    public static String getOriData(String srcSrt) {
        int srcLen = srcSrt.length();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(srcSrt);
        String tempStr = "";
        for (int i = 0; i < srcLen; i = i + 2) {
            tempStr = sBuilder.substring(i, i + 2);
            if (tempStr.equals("1B")) {
                if (i + 2 == srcLen) {

                } else if (sBuilder.substring(i + 2, (i + 2) + 2).equals("1B")) {
                    // The loop's step of two moves past the decoded 1B, so it is never paired
                    // again with what follows.
                    sBuilder.replace(i, i + 2, "1B");
                    sBuilder.replace(i + 2, i + 4, "");
                    srcLen = srcLen - 2;
                    Tip.i("1B1B->1B======" + i);

                } else if (sBuilder.substring(i + 2, (i + 2) + 2).equals("12")) {
                    sBuilder.replace(i, i + 2, "11");
                    sBuilder.replace(i + 2, i + 4, "");
                    srcLen = srcLen - 2;
                    Tip.i("1B12->11======" + i);

                } else if (sBuilder.substring(i + 2, (i + 2) + 2).equals("14")) {
                    sBuilder.replace(i, i + 2, "13");
                    sBuilder.replace(i + 2, i + 4, "");
                    srcLen = srcLen - 2;
                    Tip.i("1B14->13======" + i);
                }
            }

        }
        return sBuilder.toString();
    }
    /**
     * Counts escapes across all frames for logging only and is never reset.
     */
    private int bufChangeCount = 0;
    // 数据封装
    private String buildFrame(String srcStr) {

        String data = "";
        String babu = "";
        int dataC;
        babu = toHexSerial(commandSerial);
        // Upper-casing lets the escape checks also match pairs given in lower case, such as 1b.
        srcStr = srcStr.toUpperCase();
        Tip.d("data===="+srcStr);
        // The CRC covers the raw bytes before escaping. The length argument is the byte count,
        // half the hex length.
        dataC = crc16(Util.HexStringToByteArray(srcStr), (srcStr.length()) / 2);
        Tip.d("crc===:" + dataC);
        // Swaps the two CRC bytes, so 0x1234 becomes 0x3412. Integer.toHexString gives lowercase
        // digits without leading zeros, which is why 0x0012 is padded to 0012 below.
        dataC = ((dataC & 0x00ff) << 8) | (dataC >> 8);
        String crc_str = Integer.toHexString(dataC);
        while (crc_str.length() < 4) {
            crc_str = "0" + crc_str;
        }
        Tip.i("dataC: " + crc_str);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder = sBuilder.append(srcStr);
        int sLen = sBuilder.length();
        Tip.i("len==" + sLen);
        String tempStr = "";

        // sLen grows by two on each escape and i skips the inserted pair, so an inserted 12, 14 or
        // 1B is never examined again.
        for (int i = 0; i < sLen; i = i + 2) {
            tempStr = sBuilder.substring(i, i + 2);
            if (tempStr.equals("11")) {
                sLen = sLen + 2;
                sBuilder.replace(i, i + 2, "1B");
                sBuilder.insert(i + 2, "12");
                i = i + 2;
                bufChangeCount++;
                Tip.w("11->1B12===" + bufChangeCount);
            } else if (tempStr.equals("13")) {
                sLen = sLen + 2;
                sBuilder.replace(i, i + 2, "1B");
                sBuilder.insert(i + 2, "14");
                i = i + 2;
                bufChangeCount++;
                Tip.w("13->1B14======" + bufChangeCount);

            } else if (tempStr.toUpperCase().equals("1B")) {
                sLen = sLen + 2;
                sBuilder.replace(i, i + 2, "1B");
                sBuilder.insert(i + 2, "1B");
                i = i + 2;
                bufChangeCount++;
                Tip.w("1B->1B1B======" + bufChangeCount);
            }
        }
        Tip.w("bufChange+++" + bufChangeCount);
        String tmp = sBuilder.toString();
        Tip.i("data s: " + tmp);
        data = babu + tmp + crc_str + "1B03";
        commandSerial++;
        Tip.i("data e: " + data + " ===aSerial: " + commandSerial);
        return data;
    }

    /**
     * Synchronous exchange on the calling thread, serialised by synchronized. It checks readiness,
     * opens the transport once, and sends through receiveTransmission; on success it disconnects
     * and returns the unescaped payload. Null means the device was not ready, the open failed, or
     * the exchange failed.
     */
    public synchronized String FingerTrasmission(String dataa, int timeout) {
        fingerResponse = "";
        transmitFailed = false;
        if (!isPosReady()) {
            return null;
        }
        if (!tryOpenPos(1)) {
            return null;
        }
        // Stored in the shared field, which the worker branches of handleTradeStatus also read.
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        fingerResponse = receiveTransmission(dataa, timeout);

        // Returns whatever receiveTransmission gave back, an empty body included, unless it set
        // transmitFailed.
        while (!transmitFailed) {
            if (fingerResponse != null) {
                Tip.i("return per====" + fingerResponse);
                disConnect2("FingerTrasmission");
                return fingerResponse;
            }
        }
        // Reached only once transmitFailed is set. Stepping the counter back one makes the next
        // frame carry the serial of the last frame built.
        commandSerial--;
        return null;
    }

    /**
     * Same flow as FingerTrasmission but through receivePenetrate. The timeout is only passed
     * along, not stored in the shared field.
     */
    public synchronized String FingerPenetrate(String data, int timeout) {
        fingerResponse = "";
        transmitFailed = false;
        Tip.i("触发透传");
        if (!isPosReady()) {
            return null;
        }
        if (!tryOpenPos(1)) {
            return null;
        }
        setDoTradeMode(DoTradeMode.COMMON);
        fingerResponse = receivePenetrate(data, timeout);
        while (!transmitFailed) {
            if (fingerResponse != null) {
                Tip.i("return per====" + fingerResponse);
                disConnect2("onFingerPenetrate");
                return fingerResponse;
            }
        }
        commandSerial--;
        return null;
    }

    /**
     * Command data handed from getFingerTrasmission and getModuleAndSerial to the worker thread or
     * to the parser.
     */
    private String fingerData = "";

    /**
     * Opens the transport on the calling thread, stores the data and timeout for the worker, then
     * starts status 30064, which runs doFingerCapture on a new thread. It does not pass through
     * isPosReady, so only startBusiness's busy and reset tests guard it.
     */
    public void getFingerTrasmission(String fingerdataa, int timeout) {
        if (!tryOpenPos(1)) {
            return;
        }
        this.fingerData = fingerdataa;
        Tip.w("-----1----" + fingerdataa);
        this.timeout = timeout;
        startBusiness(BusinessMode.Business_GetDspFingerPrint_Info);
    }

    /**
     * 0501002f
     * @param fingerdataa
     * @param timeout
     * @param modeltype
     */
    public String getModuleAndSerial(String fingerdataa, int timeout, int modeltype) {
        // Runs on the calling thread without startBusiness: it opens once, then
        // getSerialOrModuleInfo sends, parses and returns the selected text or null.
        if (!tryOpenPos(1)) {
            return null;
        }
        this.fingerData = fingerdataa;
        this.timeout = timeout;
       return getSerialOrModuleInfo(this.fingerData, timeout, modeltype);
    }

    /**
     * Position and piece number inside the command being split by sendSegmentedCommand. Both are
     * reset at the start of each call.
     */
    private int bufferOffset = 0;
    private int packetIndex = 0;

    /**
     * Sends a framed command as one or more 0x41/0xA0 commands. Under 512 hex characters it goes
     * as a single piece prefixed FF. Longer commands go out in 512-character pieces, each with a
     * one-byte index, and the remainder goes last as FF0000 plus the data. Only the last reply is
     * returned; earlier replies are only logged.
     */
    private Response sendSegmentedCommand(String sendcommand, int timeout) {
        Command cmd = null;
        Response response = null;
        bufferOffset = 0;
        packetIndex = 0;
        String bugParas = sendcommand;
        // Example: 1100 characters send 0..512 as index 00, then 512..1024 as 01 with 0000, then
        // the last 76 as FF0000 plus data. Exactly 512 characters skip the loop and go as FF0000
        // plus all of them, while 511 go as FF plus data.
        if (sendcommand.length() >= 512) {
            while (bufferOffset <= bugParas.length()) {
                if (bugParas.length() - bufferOffset <= 512) {
                    break;
                }
                Tip.i("begin sc");
                sendcommand = bugParas.substring(bufferOffset, bufferOffset + 512);
                String index = Integer.toHexString(packetIndex);
                // From index 16 on, the hex form already has two digits, so neither the padding
                // nor the 0000 prefix is added.
                if (index.length() < 2) {
                    index = "0" + index;
                    if (!index.equals("00")) {
                        sendcommand = "0000" + sendcommand;
                    }
                }
                cmd = new Command(0x41, 0xA0, timeout + 10, Util.HexStringToByteArray(index + sendcommand));
                Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
                pos.sendCommand(cmd);
                // Intermediate pieces wait timeout + 15 and the final piece timeout + 5, while the
                // command itself carries timeout + 10.
                response = pos.receiveResponse(timeout + 15);
                if (response != null) {
                    Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
                } else {
                    Tip.logData("r: null");
                }
                bufferOffset = bufferOffset + 512;
                packetIndex++;
                Tip.i("next sc");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            sendcommand = bugParas.substring(bufferOffset, bugParas.length());
            cmd = new Command(0x41, 0xA0, timeout + 10, Util.HexStringToByteArray("FF" + "0000" + sendcommand));
            Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
            pos.sendCommand(cmd);
            response = pos.receiveResponse(timeout + 5);
            if (response != null) {
                Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
            } else {
                Tip.logData("r: null");
            }
        } else {
            cmd = new Command(0x41, 0xA0, timeout + 10, Util.HexStringToByteArray("FF" + sendcommand));
            Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
            pos.sendCommand(cmd);
            response = pos.receiveResponse(timeout + 5);
            if (response != null) {
                Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
            } else {
                Tip.logData("r: null");
            }
        }
        return response;
    }

    /**
     * Splits a hex payload into 2048-character chunks and frames each with buildFrame under a
     * position prefix: 00000241 first, 00000201 middle, 00000221 last, and 00000261 when the
     * payload fits in one. A missing reply to a non-final chunk reports TIMEOUT and a 0xB5 result
     * reports RC_DIFFERENT, both returning null. The final reply is returned unchecked. Example:
     * 5000 characters go as first 0..2048, middle 2048..4096, then the last 904; exactly 2048 go
     * as one frame.
     */
    private Response sendFrames(Vpos pos, String sendcommand, int timeout) {
        Response response = null;
        int bufPac = 0;
        String firParas = sendcommand;
        if (firParas.length() > 2048) {
            while (bufPac <= firParas.length()) {
                if (firParas.length() - bufPac <= 2048) {
                    break;
                }
                sendcommand = firParas.substring(bufPac, bufPac + 2048);
                if (bufPac == 0) {
                    // Each buildFrame call advances commandSerial, so a multi-chunk send uses
                    // consecutive serials.
                    sendcommand = "00000241" + buildFrame(sendcommand);
                } else {
                    sendcommand = "00000201" + buildFrame(sendcommand);
                }
                response = sendSegmentedCommand(sendcommand, timeout);
                if (response == null) {
                    onError(Error.TIMEOUT);
                    return null;
                }
                bufPac = bufPac + 2048;
                if (Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB5) {
                    onError(Error.RC_DIFFERENT);
                    return null;
                } else if(Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xAD){
                    // 0xAD only skips the log line; the loop moves to the next chunk as it does
                    // for any other result.
                    continue;
                }
                Tip.w("bufPac+++" + bufPac);
            }
            sendcommand = firParas.substring(bufPac, firParas.length());
            sendcommand = "00000221" + buildFrame(sendcommand);
            response = sendSegmentedCommand(sendcommand, timeout);
        } else {
            sendcommand = "00000261" + buildFrame(firParas);
            response = sendSegmentedCommand(sendcommand, timeout);
        }
        return response;
    }

    /**
     * Worker body for status 30064. It sends the data, validates the reply with checkCmdResult,
     * then reads three text fields from the reply hex. After tags 29, 2B and 2A in turn, four hex
     * digits are passed through Util.getReverseData and parsed as a byte count, and that many
     * bytes are converted to text. Each search starts after the previous field. If none of the tag
     * pairs appears, the table stays empty. Only the result byte decides between sending the table
     * and sending null.
     */
    private void doFingerCapture(String sendcommand, int timeout) {
        Response response;
        response = sendFrames(pos, sendcommand, timeout);
        Tip.i("uc: " + response.length());
        boolean f = checkCmdResult(response);
        if (!f) {
            return;
        }
        Hashtable<String, String> fingerId = new Hashtable<String, String>();
        String tmp = Util.byteArray2Hex(response.getData(0, response.length()));
        if (tmp.contains("29") || tmp.contains("2B") || tmp.contains("2A")) {
            int index1 = tmp.indexOf("29");
            // Example: if getReverseData returns 0005 for the four digits, the field is the next
            // 10 hex characters, that is 5 bytes.
            int index2 = Integer.parseInt(Util.getReverseData(tmp.substring(index1 + 2, index1 + 6)), 16);
            String productipro = tmp.substring(index1 + 6, index1 + 6 + index2 * 2);
            productipro = Util.convertHexToString(productipro);
            tmp = tmp.substring(index1 + 6 + index2 * 2);

            int index11 = tmp.indexOf("2B");
            int index22 = Integer.parseInt(Util.getReverseData(tmp.substring(index11 + 2, index11 + 6)), 16);
            String sensorPro = tmp.substring(index11 + 6, index11 + 6 + index22 * 2);
            sensorPro = Util.convertHexToString(sensorPro);
            tmp = tmp.substring(index11 + 6 + index22 * 2);

            int index111 = tmp.indexOf("2A");
            index22 = Integer.parseInt(Util.getReverseData(tmp.substring(index111 + 2, index111 + 6)), 16);
            String softWare = tmp.substring(index111 + 6, index111 + 6 + index22 * 2);
            softWare = Util.convertHexToString(softWare);
            fingerId.put("productPro", productipro);
            fingerId.put("sensorPro", sensorPro);
            fingerId.put("softwarePro", softWare);
        }
        if (response.getResult() == 0 && fingerId != null) {
            onFingerPrintTranmis(fingerId);
        } else {
            onFingerPrintTranmis(null);
        }
    }

    /**
     * Parses the reply as doFingerCapture does, then cuts two pieces from the product text. The
     * module text runs from "Product Name:" up to "Board" and the serial text from "OEM S/N:" up
     * to "OEM P/N:", each including its label. With result 0, mode 1 returns the serial and mode 2
     * the module, disconnecting first. Any other mode, or a non-zero result, returns null and
     * steps commandSerial back. With no tag pair present, the selected text is empty.
     */
    private String getSerialOrModuleInfo(String sendcommand, int timeout,int modeltype) {
        Response response;
        String modulemsg = "";
        String serialmsg ="";
        String productipro = "";
        response = sendFrames(pos, sendcommand, timeout);
        Tip.i("uc: " + response);
        boolean f = checkCmdResult(response);
        if (!f) {
            return null;
        }
        Hashtable<String, String> fingerId = new Hashtable<String, String>();
        String tmp = Util.byteArray2Hex(response.getData(0, response.length()));
        if (tmp.contains("29") || tmp.contains("2B") || tmp.contains("2A")) {
            int index1 = tmp.indexOf("29");
            int index2 = Integer.parseInt(Util.getReverseData(tmp.substring(index1 + 2, index1 + 6)), 16);
            productipro = tmp.substring(index1 + 6, index1 + 6 + index2 * 2);
            productipro = Util.convertHexToString(productipro);
            tmp = tmp.substring(index1 + 6 + index2 * 2);

            int index11 = tmp.indexOf("2B");
            int index22 = Integer.parseInt(Util.getReverseData(tmp.substring(index11 + 2, index11 + 6)), 16);
            String sensorPro = tmp.substring(index11 + 6, index11 + 6 + index22 * 2);
            sensorPro = Util.convertHexToString(sensorPro);
            tmp = tmp.substring(index11 + 6 + index22 * 2);

            int index111 = tmp.indexOf("2A");
            index22 = Integer.parseInt(Util.getReverseData(tmp.substring(index111 + 2, index111 + 6)), 16);
            String softWare = tmp.substring(index111 + 6, index111 + 6 + index22 * 2);
            softWare = Util.convertHexToString(softWare);
            Tip.d("sensorPro:"+sensorPro);
            int moduleIndex =productipro.indexOf("Product Name:");
            int moduleEnd = productipro.indexOf("Board");
            int serInd = productipro.indexOf("OEM S/N:");
            int serEnd =productipro.indexOf("OEM P/N:");
              // Example: "Product Name: A1 Board X" yields "Product Name: A1 ", with the label and
              // the trailing space kept.
              modulemsg = productipro.substring(moduleIndex,moduleEnd);
              serialmsg = productipro.substring(serInd,serEnd);
        }
        if (response.getResult() == 0 && productipro != null) {
            if(modeltype==1){
                disConnect2("doGetSerialAndModuleInfo");
                return serialmsg;
            }else if(modeltype ==2){
                disConnect2("doGetSerialAndModuleInfo");
                return modulemsg;
            }else{
                commandSerial--;
                return null;
            }

        }else{
            disConnect2("doGetSerialAndModuleInfo");
            commandSerial--;
            return null;
        }
    }

    private int dataProgress = 0;
    public int getDataProgress() {
        return dataProgress;
    }
    /**
     * Result slot shared by FingerTrasmission and FingerPenetrate, reset to empty at the start of
     * each.
     */
    private String fingerResponse;
    /**
     * receiveTransmission and receivePenetrate set it on every null return. The synchronous
     * callers read it to tell a failure from a result.
     */
    private boolean transmitFailed = false;
    /**
     * Uppercase digits used by byteArray2Hex.
     */
    static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Sends through sendFrames, checks the reply, and unescapes its hex with getOriData.
     * Characters 6 to 8 select the case: E1 carries the whole answer; otherwise more replies are
     * requested with a 0x22 command until one marked A1 arrives. Each reply's payload runs from
     * character 10 to 8 characters before the end. A non-zero result maps 0xB5, 0xFA, 0xB6, 0xB4
     * and 0xFF to errors, and other values report nothing. Every null return sets transmitFailed.
     */
    private String receiveTransmission(String fingerData, int timeout) {
        String tmp;
        StringBuilder sBuilder = new StringBuilder();
        Response response = null;
        response = sendFrames(pos, fingerData, timeout);
        Tip.i("uc: " + response);
        if (response == null){
            transmitFailed = true;
            return null;
        }
        boolean f = checkCmdResult(response);
        if (!f){
            transmitFailed = true;
            return null;
        }
        tmp = Util.byteArray2Hex(response.getData(0, response.length()));
        tmp = getOriData(tmp);
        if (response.getResult() == 0) {
            if (tmp.substring(6, 8).equals("E1")) {
                // Example: a 30-character reply yields characters 10 to 22, six bytes.
                tmp = tmp.substring(10, tmp.length() - 8);
            } else {
                // Each reply's payload is appended once: non-A1 replies at the top of a pass, and
                // the closing A1 reply inside the check below, after which the loop test ends the
                // loop.
                while (!tmp.substring(6, 8).equals("A1")) {
                    Tip.i("receive=====:");
                    sBuilder.append(tmp.substring(10, tmp.length() - 8));
                    Command cmd = new Command(0x22, 0x00, 0x00, 15);
                    pos.sendCommand(cmd);
                    // Follow-up replies are unescaped like the first; a missing reply ends the
                    // exchange as failed.
                    response = pos.receiveResponse(10);
                    if (response == null) {
                        // Called with null for its side effects: it disconnects and, while the
                        // device is present and no reset is running, reports TIMEOUT.
                        checkCmdResult(response);
                        transmitFailed = true;
                        return null;
                    }
                    tmp = getOriData(Util.byteArray2Hex(response.getData(0, response.length())));
                    if (tmp.substring(6, 8).equals("A1")) {
                        sBuilder.append(tmp.substring(10, tmp.length() - 8));
                    }
                    Tip.d("second:===" + tmp);
                }
                tmp = sBuilder.toString();
            }
            Tip.d("build====" + sBuilder.length());
            Tip.i("a:" + tmp);
            return tmp;

        } else {
            if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB5){
                onError(Error.RC_DIFFERENT);
            } else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xFA){
                Tip.w("========fa");
                onError(Error.TIMEOUT);
            }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB6){
                onError(Error.TRANSMISSION_ERROR);
            }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB4){
                onError(Error.RC_SAME);
            }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xFF){
                onError(Error.ILVERR_ERROR);
            }
        }
        transmitFailed = true;
        return null;
    }
	public static byte[] encrypt(String content, String strKey) throws Exception {
        return null;
    }
    public static String decrypt(byte[] bs, String strKey) throws Exception {
        return null;
    }

    private static SecretKeySpec buildAesKey(String strKey) throws Exception {
	  byte[] arrBTmp = Util.HexStringToByteArray(strKey);
        byte[] arrB = new byte[16];

        for (int i = 0; i < arrBTmp.length && i < arrB.length; ++i) {
            arrB[i] = arrBTmp[i];
        }
	    SecretKeySpec skeySpec = new SecretKeySpec(arrB,"AES");
        return skeySpec;
    }

    /**
     * Masks each byte before shifting, so negative bytes still give two digits: (byte) 0xA5 gives
     * A5. A null array returns null.
     */
    public static String byteArray2Hex(byte[] bytes) {
        if(bytes==null){
            return null;
        }else {
            StringBuilder hex = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                hex.append(HEX_DIGITS.charAt((b & 0xF0) >> 4))
                        .append(HEX_DIGITS.charAt((b & 0x0F)));
            }
            return hex.toString();
        }
    }

    private void write(String data) {
        if(data == null)
            return;
        BufferedWriter bufferedWriter = null;
        try {
            FileOutputStream fos = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(data);
            Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

 /**
  * Same exchange and error mapping as receiveTransmission, but it clears transmitFailed itself at
  * the start. This matters when it runs on the worker thread for status 30065, where no
  * synchronous caller has reset the flag.
  */
 private String receivePenetrate(String data, int timeout) {
     String tmp;
     transmitFailed = false;
     StringBuilder sBuilder = new StringBuilder();
     Response response = null;
     response = sendFrames(pos, data, timeout);
     if (response == null){
         transmitFailed = true;
         return null;
     }
     boolean f = checkCmdResult(response);
     if (!f){
         transmitFailed = true;
         return null;
     }
     tmp = Util.byteArray2Hex(response.getData(0, response.length()));
     tmp = getOriData(tmp);
     Tip.i("a===" + tmp);
     if (response.getResult() == 0) {
         if (tmp.substring(6, 8).equals("E1")) {
             tmp = tmp.substring(10, tmp.length() - 8);
         } else {
             while (!tmp.substring(6, 8).equals("A1")) {
                 sBuilder.append(tmp.substring(10, tmp.length() - 8));
                 Command cmd = new Command(0x22, 0x00, 0x00, 15);
                 pos.sendCommand(cmd);
                 response = pos.receiveResponse(10);
                 if (response == null) {
                     checkCmdResult(response);
                     transmitFailed = true;
                     return null;
                 }
                 tmp = getOriData(Util.byteArray2Hex(response.getData(0, response.length())));
                 if (tmp.substring(6, 8).equals("A1")) {
                     sBuilder.append(tmp.substring(10, tmp.length() - 8));
                 }
                 Tip.d("second:===" + tmp);
             }
             tmp = sBuilder.toString();
             Tip.w("all++++++"+tmp);
         }
         Tip.d("build====" + tmp.length());
         return tmp;

     } else {if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB5){
         onError(Error.RC_DIFFERENT);

     } else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xFA){
         onError(Error.TIMEOUT);
     }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB6){
         onError(Error.TRANSMISSION_ERROR);

     }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xB4){
         onError(Error.RC_SAME);

     }else if( Util.byteArrayToInt(new byte[]{response.getResult()}) == 0xFF){
         onError(Error.ILVERR_ERROR);

     }
     }
     transmitFailed = true;
     return null;
 }

	/**
	 * After a success, the worker thread sleeps for the whole display timeout in seconds. The
	 * callback has already disconnected, which cleared the trade flag.
	 */
	private void sendLcdDisplayCommand(Vpos pos) {
        // The stored text is decoded as hex here, so an empty display string becomes an empty
        // payload.
        byte[] bPara = Util.HexStringToByteArray(getLcdShowCustomDisplayStr());
        Command cmd = new Command(0x41, 0X10, lcdTimeout, bPara);
        pos.sendCommand(cmd);
        // The reply wait is fixed at 5, whatever lcdTimeout is; lcdTimeout only sets the command's
        // own timeout and the wait below.
        Response response = pos.receiveResponse(5);
        boolean f = checkCmdResult(response);
        if (!f) {
            return;
        }
        onLcdShowCustomDisplay(f);
        try {
            Thread.sleep(lcdTimeout * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER,
    }

    /**
     * Builds the display payload from an alignment byte (00 left, 20 right, 40 centre), the
     * caller's text as given, and a closing 00; null or empty text gives an empty payload.
     * Example: centre with 414243 gives 4041424300. The timeout is stored, then status 30017 is
     * handed to a worker thread.
     */
    public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign, String lcdFont, int timeout) {
        if (!isPosReady()) {
            return;
        }
        String lcdModeAlignStr = "00";
        if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            lcdModeAlignStr = "00";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            lcdModeAlignStr = "20";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            lcdModeAlignStr = "40";
        } else {
            lcdModeAlignStr = "00";
        }
        String lcdCustomStr = "";
        if (lcdFont == null || "".equals(lcdFont)) {
            lcdCustomStr = "";
        } else {
            lcdCustomStr = lcdModeAlignStr + lcdFont + "00";
        }

        setLcdShowCustomDisplayStr(lcdCustomStr);
        this.lcdTimeout = timeout;
        startBusiness(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }

    /**
     * A null reply disconnects and reports TIMEOUT only while the device is present and no reset
     * is running. Command ids 0x24, 0x88, 0x41, 'B', 'C', 'I', 137 and 'R' pass; any other id
     * disconnects and maps to an error, with 0x26 reporting none. 0x20 reports DEVICE_RESET yet
     * still returns true. The result is also written to the trade flag, so a passing reply keeps
     * the operation marked busy until its callback disconnects.
     */
    protected boolean checkCmdResult(Response uc) {
        boolean rf = false;
        Tip.d("============== checkCmdID: " + uc);
        if (uc == null) {
            Tip.w("QPOSService checkCmdId disConnect() uc == null");
            disConnect2("checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING && posExistFlag) {
                Tip.d("============== onError(Error.TIMEOUT);");
                onError(Error.TIMEOUT);
            }
        } else {
            Tip.w("uc+++++++result==" + Util.byteArrayToInt(new byte[]{uc.getResult()}));
            if (uc.getCommandId() == 0x24 || uc.getCommandId() == 0x88) {
                rf = true;
            } else if (uc.getCommandId() == 0x41) {
                rf = true;
                if (uc.length() > 0) {
                    if (uc.getByte(0) == 0) {
                    } else {
                    }
                }
            } else if (uc.getCommandId() == 'B') {
                rf = true;
            } else if (uc.getCommandId() == 'C') {
                rf = true;
            } else if (uc.getCommandId() == 'I') {
                rf = true;
            } else if (uc.getCommandId() == 137) {
                rf = true;
            } else if (uc.getCommandId() == 'R') {
                rf = true;
            } else {
                rf = false;
                Tip.w("QPOSService checkCmdId disConnect() 22");
                disConnect2("checkCmdId disConnect()222");
                if (uc.getCommandId() == 0x26) {
                    // no error is reported for 0x26
                } else if (uc.getCommandId() == 0x25) {
                    onError(Error.CMD_TIMEOUT);
                } else if (uc.getCommandId() == 0x29) {
                    onError(Error.MAC_ERROR);
                } else if (uc.getCommandId() == 0x35) {
                    onError(Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCommandId() == 0x00) {
                    onError(Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCommandId() == 0x20) {
                    rf = true;
                    onError(Error.DEVICE_RESET);
                } else if (uc.getCommandId() == 0x39) {
                    onError(Error.WR_DATA_ERROR);
                } else if (uc.getCommandId() == 0x37) {
                    onError(Error.EMV_APP_CFG_ERROR);
                } else if (uc.getCommandId() == 0x38) {
                    onError(Error.EMV_CAPK_CFG_ERROR);
                } else if (uc.getCommandId() == 0x30) {
                    Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
                    onError(Error.UNKNOWN);
                } else if (uc.getCommandId() == 0x32) {
                    Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
                    onError(Error.UNKNOWN);
                } else {
                    Log.i("POS_SDK", "uc command id = " + uc.getCommandId());
                    onError(Error.UNKNOWN);
                }
            }
        }
        Tip.d("checkCmdId rf = " + rf);
        setTradeFlag(rf);
        return rf;
    }

    /**
     * While RESETING, startBusiness refuses work with DEVICE_BUSY. It returns to RESETED when the
     * exit branch of handleTradeStatus or resetPosStatus finishes.
     */
    private ResetState resetState = ResetState.INIT;

    private enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    /**
     * Gate run before most public operations. It fails with UNKNOWN when there is no instance or
     * listener. It creates a Handler on the calling thread if none is set, which needs a Looper
     * there. It waits up to about 2 s (200 polls of 10 ms) for a disconnect in progress. A running
     * operation is cancelled through status 30020 rather than awaited. Last, if no device is
     * flagged present and no Bluetooth link is live, one open is tried.
     */
    private boolean isPosReady() {
        Tip.w("QPOSService isPosExistFlag");
        if (instance == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
            onError(Error.UNKNOWN);
            return false;
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (listener == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
            onError(Error.UNKNOWN);
            return false;
        }


        int k = 0;
        if (disconnectState == DisconnectState.DISCONNECTING) {
            while (true) {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                } else if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (k++ == 200) {
                    break;
                }
            }
        }

        // Marked RESETING before the exit is posted, so startBusiness refuses new work until
        // handleTradeStatus finishes the exit.
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disConnect2("isPosExistFlag");
            // exit the running trade
            postTradeStatus(30020);

            return false;
        }


        k = 0;
        Tip.w("isTradeFlag: " + isTradeFlag());
        // Reached only when the flag was clear at the check above, so this loop runs only if
        // another thread sets it in between. Each pass clears it through disConnect2, and after
        // 200 passes DEVICE_BUSY is reported.
        while (isTradeFlag()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (k++ == 200) {
                onError(Error.DEVICE_BUSY);
                return false;
            }
            Tip.w("QPOSService isPosExistFlag disConnect()");
            disConnect2("isPosExistFlag");
        }

        Tip.w("posExistFlag: " + posExistFlag);
        if (!posExistFlag) {
            boolean f = false;
            if (this.getBluetoothState() == false) {
                Tip.w("posExistFlag getBluetoothState(): " + this.getBluetoothState());
                f = tryOpenPos(1);
                if (!f) {
                    onRequestNoQposDetected();
                }
            } else {
                f = true;
            }
            return f;
        }

        return true;
    }

    /**
     * Closes the transport, pauses 50 ms, reopens it and sends a single ping, then closes again
     * whatever the outcome. It returns whether the ping passed checkCmdResult, and an exception
     * counts as failure.
     */
    private boolean exitTradeSession() {
        boolean f = false;
        try {
            disConnect2("exit disConnect() 1");

            Thread.sleep(50);
            f = tryOpenPos(1);
            if (f) {
                for (int i = 0; i < 1; i++) {
                    f = sendPingCommand(pos);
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
     * Opens the transport, sends command 0x20 and waits 5 for the reply. A missing reply returns
     * false without calling checkCmdResult, so no TIMEOUT is reported from here.
     */
    protected boolean sendPingCommand(Vpos pos) {
        if (!tryOpenPos(1)) {
            return false;
        }

        Command cmd = new Command(0x20, 0x00, 0x00, 5);
        Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
        pos.sendCommand(cmd);
        Response response = pos.receiveResponse(5);
        if (response == null) {
            Tip.logData("r: null");
            return false;
        }
        Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
        boolean f = checkCmdResult(response);
        return f;
    }

    /**
     * Same ping as sendPingCommand, but the reply goes through checkCmdResult only when frist is
     * true. Otherwise any reply counts as success and the trade flag is left alone.
     */
    protected boolean sendPing(Vpos pos, boolean frist) {
        if (!tryOpenPos(1)) {
            return false;
        }
        Command cmd = new Command(0x20, 0x00, 0x00, 5);
        Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
        pos.sendCommand(cmd);
        Response response = pos.receiveResponse(5);
        if (response == null) {
            Tip.logData("r: null");
            return false;
        }
        Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
        boolean f = true;

        if (frist) {
            f = checkCmdResult(response);
        }
        return f;
    }

    /**
     * Reset by doTrade and passed unchanged to the trade routines.
     */
    private int tradeCount = 0;
    /**
     * Written by FingerTrasmission, getFingerTrasmission and getModuleAndSerial, and read by the
     * worker branches of handleTradeStatus.
     */
    private int timeout;

    /**
     * The timeout goes into lcdTimeout, which the trade routines receive as their timeout. After
     * the readiness check, the trade runs on a worker thread through status 30001 and blocks there
     * until setAmount supplies the amount.
     */
    public void doTrade(int timeout) {
        Tip.d("QPOSService doTrade: " + timeout);
        if (!isPosReady()) {
            return;
        }
        tradeCount = 0;
        lcdTimeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        startBusiness(BusinessMode.BusinessMode_DO_TRADE);
    }

    /**
     * Ends any running operation, then calls connectBT(null). With a null address,
     * connectBluetooth writes it to the transport and returns false on each of its paths, so
     * commandSerial is reset and true is returned. The device is marked absent either way.
     */
    public boolean disconnectBT() {
        Tip.d("DspFingerPrint disconnect buletooth");
        if (instance == null) {
            return false;
        }
        if (isTradeFlag()) {
            disConnect2("disconnectBT");
            setTradeFlag(false);
        }
        boolean f = connectBT(null);
        setPosExistFlag(false);
        if (!f) {
            commandSerial = 0;
        }
        if (f) {
            return false;
        }
        return true;
    }

    /**
     * Connects with scanning enabled and passes 30 to the bond time.
     */
    public boolean connectBT(String bluetoothName) {
        return connectBluetooth(true, 30, bluetoothName);
    }

    /**
     * When true, doTradeWithAmount uses console instead of cardTrade, and resetPosStatus skips the
     * exit session.
     */
    protected boolean isByGood() {
        return byGood;
    }

    protected void setByGood(boolean isByGood) {
        this.byGood = isByGood;
    }

    /**
     * Forces the disconnect and reset states back to their start values. With no device flagged
     * present it returns true at once, and commandSerial keeps its value. Otherwise, unless byGood
     * is set, it runs exitTradeSession under RESETING, then disconnects, clears the trade flag and
     * zeroes commandSerial. The result is the exit session's outcome, or false when the session
     * was skipped.
     */
    public boolean resetPosStatus() {
        boolean f = false;
        Tip.d("dpsFingerPrint resetPosStatus");
        if (instance == null) {
            return false;
        }

        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;

        if (posExistFlag == false) {
            return true;
        }
        try {
            if (!isByGood()) {
                resetState = ResetState.RESETING;
                f = exitTradeSession();
                if (f) {
                    commandSerial = 0;
                }
                resetState = ResetState.RESETED;
            }
            disConnect2("resetPosStatus");
        } catch (Exception ex) {

        }
        setTradeFlag(false);
        commandSerial = 0;
        return f;
    }
    /**
     * Bitwise CRC-16 with polynomial 0x1021, initial value 0, most significant bit first and no
     * final XOR. Bytes are sign-extended when read, but the register only shifts left and the
     * polynomial fits in 16 bits. The extra high bits therefore never reach the low 16, and the
     * final mask removes them.
     */
    private int crc16(byte[] datas, int lenth) {
        int wCPoly = 0x1021;
        int wCRCin = 0x00;
        int wChar = 0;
        int startIndex = 0;
        while (lenth-- > 0) {
            wChar = datas[startIndex++];
            wCRCin ^= (wChar << 8);
            for (int i = 0; i < 8; i++) {
                if ((wCRCin & 0x8000) != 0) {
                    wCRCin = (wCRCin << 1) ^ wCPoly;
                } else {
                    wCRCin = wCRCin << 1;
                }
            }

        }
        return (wCRCin & 0xffff);
    }

    /**
     * startBusiness maps each mode to a status code and handleTradeStatus maps that code to a
     * routine. Capture is 30062 and runs receiveTransmission; info is 30064 and runs
     * doFingerCapture. Display is 30017, trade 30001, penetrate 30065 (receivePenetrate), and
     * device info 30006.
     */
    private enum BusinessMode {
        Business_DspFingerPrint_Capture,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_DO_TRADE,
        Business_GetDspFingerPrint_Info,
        Business_DspFingerPrint_Penetrate,
        BusinessMode_GET_POS_INFO,
    }

    /**
     * Waits up to about 2 s for a disconnect in progress; seeing UNKNOW there reports UNKNOWN and
     * steps commandSerial back. It refuses with DEVICE_BUSY while a reset runs, and a set trade
     * flag turns the call into an exit through status 30020 instead of a start. Otherwise it sets
     * the trade flag, records the mode's status code and starts a new thread to run it.
     */
    private void startBusiness(BusinessMode businessMode) {
        Tip.d("BusinessMode: " + businessMode);
        int k = 0;
        if (disconnectState == DisconnectState.DISCONNECTING) {
            while (true) {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                } else if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    commandSerial--;
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (k++ == 200) {
                    break;
                }
            }
        }
        if (resetState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }
        // Resetting to INIT here lets work start again once a reset has reached RESETED.
        resetState = ResetState.INIT;
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disConnect2("onDoTrade(DDDD)");
            recordTradeStatus(30020);
            setPendingTradeStatus(30020);
            postTradeStatus(30020);
            return;
        }

        setTradeFlag(true);
        switch (businessMode) {
            case Business_DspFingerPrint_Capture:
                recordTradeStatus(30062);
                setPendingTradeStatus(30062);
                break;
            case Business_GetDspFingerPrint_Info:
                recordTradeStatus(30064);
                setPendingTradeStatus(30064);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                recordTradeStatus(30017);
                setPendingTradeStatus(30017);
                break;
            case BusinessMode_DO_TRADE:
                recordTradeStatus(30001);
                setPendingTradeStatus(30001);
                break;
            case Business_DspFingerPrint_Penetrate:
                recordTradeStatus(30065);
                setPendingTradeStatus(30065);
                break;
            case BusinessMode_GET_POS_INFO:
                recordTradeStatus(30006);
                setPendingTradeStatus(30006);
                break;
        }

        // The switch covers all six modes, so the code posted is always the one chosen for this
        // mode.
        postTradeStatus(doTradeStatus);
    }

    private void recordTradeStatus(int msgID) {
    }

    private int doTradeStatus = 0;

    private void setPendingTradeStatus(int tradeStatus) {
        doTradeStatus = tradeStatus;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Each call starts a new thread, so every routine and the exit path run off the caller's
     * thread and report back through handler posts.
     */
    private void postTradeStatus(final int doTradeStatus) {
        recordTradeStatus(doTradeStatus);
        setPendingTradeStatus(doTradeStatus);
        new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        }.start();
    }

    /**
     * Runs on the worker thread. An exception from a routine disconnects and reports UNKNOWN. The
     * exit case reports DEVICE_BUSY first, then closes, pings and closes the transport, and
     * finally sets RESETED, which lets startBusiness accept work again. Codes not listed do
     * nothing.
     */
    private void handleTradeStatus(int doTradeStatus) {
        switch (doTradeStatus) {
            case 30001:
                Tip.d("TradeMsg.MSG_DO_TRADE");
                try {
                    doTradeInternal();
                } catch (Exception e) {
                    disConnect2("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30006:
                try {
                    getPosInfoInternal();
                } catch (Exception e) {
                    disConnect2("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30017:
                try {
                    showLcdCustomDisplayInternal();
                } catch (Exception e) {
                    disConnect2("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30062:
                try {
                    receiveTransmission(fingerData, this.timeout);
                } catch (Exception e) {
                    disConnect2("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30065:
                Tip.d("TradeMsg.MSG_FINGER_Penetrate");
                try {
                    receivePenetrate(fingerData, timeout);
                } catch (Exception e) {
                    disConnect2("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
                case 30064:
                try {
                    Tip.w("-----2----"+fingerData);
                    doFingerCapture(fingerData, timeout);
                } catch (Exception e) {
                    disConnect2("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30020:
                try {
                    onError(Error.DEVICE_BUSY);
                    exitTradeSession();
                    disConnect2("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disConnect2("MSG_EXIT_TRADE222");
                    onError(Error.UNKNOWN);
                }
                resetState = ResetState.RESETED;
                break;
        }
    }

    public static enum DspCardTradeMode {
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        SWIPE_INSERT_CARD,
        UNALLOWED_LOW_TRADE,
        SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,
        ONLY_TAP_CARD,
    }
    private String pinData = "";
    /**
     * Set by setAmount and validated by checkAmount, which blanks it for 00000000, before it goes
     * to the trade routines.
     */
    private String amount = "";
    private String cashbackAmount = "";
    private String tradeType;
    private String tradeExtraIp = "";
    private String tradeExtraS = "";
    private String currencyCode = "";
    private String tradeExtraU = "";
    private String tradeExtraV = "";
    private CardTrade cardTrade;
    public TradeConsole console;
    /**
     * Card mode passed to the trade routines; it keeps this default unless changed elsewhere.
     */
    private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;

    /**
     * Worker body for status 30006. A failed open has already reported no device.
     */
    private void getPosInfoInternal() {
        if (!tryOpenPos(1)) {
            return;
        }
        fetchDeviceInfo(pos);
    }

    /**
     * Reads the reply as a chain of fields, each a length byte followed by that many bytes. The
     * fixed order is bootloader, firmware and hardware version text, battery level, then charging,
     * USB and three track flags. Later fields are read only while index is still below the reply
     * length, so a shorter reply leaves them empty. A flag that reads 00 becomes false, and any
     * other value, including an empty field, becomes true.
     */
    protected void fetchDeviceInfo(Vpos pos) {
        Response response = sendDeviceInfoCommand(pos);
        boolean f = checkCmdResult(response);
        if (!f) {
            return;
        }
        Tip.d("device info : " + Util.byteArray2Hex(response.getData(0, response.length())));

        int indexTmp = 0;
        int countLen = response.length();
        int index = 0;
        int bootloaderVersionLen = response.getByte(index);
        index++;
        String bootloaderVersion = new String(response.getData(index, bootloaderVersionLen));
        index += bootloaderVersionLen;

        int firmwareVersionLen = response.getByte(index);
        index++;
        String firmwareVersion = new String(response.getData(index, firmwareVersionLen));
        index += firmwareVersionLen;

        int hardwareVersionLen = response.getByte(index);
        index++;
        String hardwareVersion = new String(response.getData(index, hardwareVersionLen));

        String SUB="";
        // Example: hardware text A12XYZ becomes hardwareVersion A12 and SUB XYZ.
        if (hardwareVersion.length() > 3){
            SUB = hardwareVersion.substring(3,hardwareVersionLen);
            hardwareVersion = hardwareVersion.substring(0,3);
        }
        index += hardwareVersionLen;

        int batteryLevelLen = response.getByte(index);
        index++;
        Tip.d("batteryLevelLen:" + batteryLevelLen);
        // Util.byteArrayToInt reads the field's bytes as one number, which is then labelled mV.
        String batteryLevel = Util.byteArrayToInt(response.getData(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;

        int isChargingLen = response.getByte(index);
        index++;
        String isCharging = Util.byteArray2Hex(response.getData(index, isChargingLen));
        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;

        int isUsbConnectedLen = response.getByte(index);
        index++;
        String isUsbConnected = Util.byteArray2Hex(response.getData(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;

        int isSupportedTrack1Len = response.getByte(index);
        index++;
        String isSupportedTrack1 = Util.byteArray2Hex(response.getData(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }
        index += isSupportedTrack1Len;

        int isSupportedTrack2Len = response.getByte(index);
        index++;
        String isSupportedTrack2 = Util.byteArray2Hex(response.getData(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }
        index += isSupportedTrack2Len;

        int isSupportedTrack3Len = response.getByte(index);
        index++;
        String isSupportedTrack3 = Util.byteArray2Hex(response.getData(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        index += isSupportedTrack3Len;

        String dataEncryptionMode = "";
        if (index < countLen) {
            int dataEncryptionModeLen = response.getByte(index);
            index++;
            dataEncryptionMode = Util.byteArray2Hex(response.getData(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }
        Tip.w("dataEncryptionMode: " + dataEncryptionMode);
        String updateWorkKeyFlag = "";
        if (index < countLen) {
            int updateWorkKeyFlagLen = response.getByte(index);
            index++;
            updateWorkKeyFlag = Util.byteArray2Hex(response.getData(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }
        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index);
            index++;
            keyboardflag = Util.byteArray2Hex(response.getData(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }
        String batteryPercentage = "";
        if (index < countLen) {
            int batteryPercentagelen = response.getByte(index);
            index++;
                // indexTmp stays 0, so only the field's first byte counts. It is read as a signed
                // Java byte and clamped to 0..100, so 0x64 gives 100% and 0xC8 (-56) gives 0%.
                int al = response.getData(index,batteryPercentagelen)[indexTmp];
                if(al>100){
                    al = 100;
                }else if(al<0){
                    al = 0;
                }
            batteryPercentage = String.valueOf(al);
            batteryPercentage = batteryPercentage + "%";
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
        deviceInfoData.put("SUB",SUB);
        deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        deviceInfoData.put("isKeyboard", keyboardflag);
        deviceInfoData.put("batteryPercentage", batteryPercentage);
        onQposInfoResult(deviceInfoData);
    }

    private Response sendDeviceInfoCommand(Vpos pos) {
        Command cmd = null;
        Response response = null;
        cmd = new Command(0x11, 0x30, 5);
        Tip.logData("w: " + Util.byteArray2Hex(cmd.getBytes()));
        pos.sendCommand(cmd);
        response = pos.receiveResponse(5);
        if (response == null) {
            Tip.logData("r: null");
        } else {
            Tip.logData("r: " + Util.byteArray2Hex(response.getRawBytes()));
        }
        return response;
    }


    /**
     * Worker body for status 30001. Because useDefaultTrade is never reassigned, doTradeWithAmount
     * runs.
     */
    private void doTradeInternal() {
        if (!tryOpenPos(1)) {
            return;
        }
        if (useDefaultTrade) {
            doTradeWithAmount();
        } else {
            pinData = "";
            boolean f = cardTrade.doTrade(pos, amount, this.lcdTimeout, pinData, tradeExtraS, tradeExtraU, tradeExtraV, this.tradeCount, this.cardTradeMode, tradeType, currencyCode, tradeExtraIp);
            if (!f) {
                return;
            }
        }
    }

    /**
     * Blocks the worker on amountHandler until setAmount notifies it, and disconnects when the
     * wait returns false. The amount is checked first, and for type 04 (CASHBACK in
     * transactionTypeToCode) the cashback amount too. The trade then goes to console when byGood
     * is set, otherwise to cardTrade.
     */
    private void doTradeWithAmount() {
        boolean f = amountHandler.waitForAmount();
        Tip.d("set amount f = " + f);
        if (f) {
            Tip.d("set amount ");
            f = checkAmount(amount);
            if (f) {
                if (tradeType.equals("04")) {
                    f = checkCashbackAmount(cashbackAmount);
                }
                if (f) {
                    if (isByGood()) {
                        f = console.doTrade(pos, amount, this.lcdTimeout, pinData, tradeExtraS, tradeExtraU, tradeExtraV, this.tradeCount, this.cardTradeMode, tradeType, currencyCode, tradeExtraIp);
                    } else {
                        f = cardTrade.doTrade(pos, amount, this.lcdTimeout, pinData, tradeExtraS, tradeExtraU, tradeExtraV, this.tradeCount, this.cardTradeMode, tradeType, currencyCode, tradeExtraIp);
                    }
                    if (!f) {
                        return;
                    }
                }
            }
        } else {
            disConnect2("isKeyboardTrade");
        }
    }

    /**
     * FFFFFFFF is accepted and sets maxAmountFlag, and 00000000 is accepted and blanks the stored
     * amount. Other amounts must not start with 0 and must parse as a long. For currency 704 or
     * 0704 the limit is 10 characters and 2000000000, for 360 or 0360 it is 10 characters and
     * 200000000000, and any other currency allows at most 8 characters. An empty or null amount is
     * valid only for type 05. Each rejection reports its own error.
     */
    private boolean checkAmount(String amount) {
        boolean isVaild = true;
        maxAmountFlag = false;
        if (amount != null && !"".equals(amount)) {
            if ("FFFFFFFF".equals(amount)) {
                isVaild = true;
                maxAmountFlag = true;
                return isVaild;
            } else if ("00000000".equals(amount)) {
                this.amount = "";
                isVaild = true;
                return isVaild;
            }

            // 704 is checked here and skips the 360 and default branches below.
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                // Example: 2000000001 passes the length and leading-zero tests but exceeds the
                // limit, giving AMOUNT_OUT_OF_LIMIT.
                if (amount.length() > 10 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    isVaild = false;
                    return isVaild;
                }
                try {
                    long am = Long.parseLong(amount);
                    if (am < 0 || am > 2000000000) {
                        isVaild = false;
                        onError(Error.AMOUNT_OUT_OF_LIMIT);
                        Tip.d("amount out of limit");
                    } else {
                        isVaild = true;
                    }
                } catch (NumberFormatException ex) {
                    Tip.d("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    isVaild = false;
                }
            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                if (amount.length() > 10 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    isVaild = false;
                    return isVaild;
                }
                try {
                    long am = Long.parseLong(amount);
                    if (am < 0 || am > 200000000000L) {
                        isVaild = false;
                        onError(Error.AMOUNT_OUT_OF_LIMIT);
                        Tip.d("amount out of limit");
                    } else {
                        isVaild = true;
                    }
                } catch (NumberFormatException ex) {
                    Tip.d("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    isVaild = false;
                }
            } else {
                // Example: 123456789 has nine characters and fails here with INPUT_INVALID.
                if (amount.length() > 8 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    isVaild = false;
                    return isVaild;
                }
                try {
                    Long.parseLong(amount);
                } catch (NumberFormatException ex) {
                    Tip.d("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    isVaild = false;
                }
            }
        } else {
            if (!tradeType.equals("05")) {
                onError(Error.INPUT_INVALID);
                isVaild = false;
            }
        }
        return isVaild;
    }

    /**
     * Unlike the amount, a cashback amount is required, and empty or null reports
     * INPUT_INVALID_FORMAT. It must have at most 8 characters, no leading 0, and parse as an int,
     * which any 8 digits fit.
     */
    private boolean checkCashbackAmount(String amount) {
        boolean isVaild = true;
        if (amount != null && !"".equals(amount)) {
            if (amount.length() > 8 || amount.startsWith("0")) {
                onError(Error.INPUT_INVALID);
                isVaild = false;
            } else {
                try {
                    Integer.parseInt(amount);
                } catch (NumberFormatException ex) {
                    Tip.d("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    isVaild = false;
                }
            }

        } else {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            isVaild = false;
        }
        return isVaild;
    }

    protected boolean isPosDisplayAmountFlag() {
        return posDisplayAmountFlag;
    }

    protected void setPosDisplayAmountFlag(boolean posDisplayAmountFlag) {
        this.posDisplayAmountFlag = posDisplayAmountFlag;
    }

    /**
     * Stores the values and encodes the type as two hex digits: REFUND 0x14 gives 14 and
     * UPDATE_PIN gives F0. amountHandler is notified only after all fields are set, so the trade
     * thread it wakes reads the new values.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode,
                          QPOSService.TransactionType transactionType) {
        Tip.d("setAmount");
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        Tip.d("transactionType :" + transactionTypeToCode(transactionType));
        this.tradeType = Util.byteArray2Hex(new byte[]{transactionTypeToCode(transactionType)});
        setPosDisplayAmountFlag(true);
        Tip.d("setAmount tradeType: " + tradeType);
        amountHandler.notifyAmountSet();
    }

    /**
     * Any type not listed falls back to 0x01, the same code as GOODS. PBOCLOG and ECQ_INQUIRE_LOG
     * share 0x0A.
     */
    private byte transactionTypeToCode(QPOSService.TransactionType tradeType) {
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
        } else if (tradeType == QPOSService.TransactionType.PBOCLOG || tradeType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
            return 0x0A;
        } else if (tradeType == QPOSService.TransactionType.SALE) {
            return 0x0B;
        } else if (tradeType == QPOSService.TransactionType.PREAUTH) {
            return 0x0C;
        } else if (tradeType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            return 0x10;
        } else if (tradeType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            return 0x11;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            return 0x12;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            return 0x13;
        } else if (tradeType == QPOSService.TransactionType.REFUND) {
            return 0x14;
        } else if (tradeType == QPOSService.TransactionType.UPDATE_PIN) {
            return (byte) 0xF0;
        }
        return 0x01;
    }

    protected static enum DoTradeMode {
        COMMON,
        IS_DEBIT_OR_CREDIT,
    }

    /**
     * When set, setDoTradeMode ignores its argument and selects IS_DEBIT_OR_CREDIT.
     */
    private boolean debitOrCreditFlag = false;

    public void setJudgeDebitOrCreditFlag(boolean debitOrCreditFlag) {
        this.debitOrCreditFlag = debitOrCreditFlag;
    }

    /**
     * Set only through setDoTradeMode, which FingerTrasmission, FingerPenetrate and doTrade call
     * with COMMON.
     */
    protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

    private void setDoTradeMode(DoTradeMode tradeMode) {
        if (debitOrCreditFlag) {
            this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = tradeMode;
        }

    }

    /**
     * The matching on* methods of this class post these callbacks to the handler thread. Most of
     * them run disConnect2 first.
     */
    public interface DspFingerPrintListener {
        void onRequestSetAmount();

        void onRequestNoQposDetected();

        void onError(Error errorState);

        void onLcdShowCustomDisplay(boolean isSuccess);

        void onFingerPrintTranmis(Hashtable<String, String> result);

        void onQposInfoResult(Hashtable<String, String> deviceInfo);
    }
}
