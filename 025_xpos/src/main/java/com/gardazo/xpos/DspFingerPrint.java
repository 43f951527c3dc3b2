/*
 * Controls a fingerprint and card device over a Bluetooth or USB OTG channel through one shared
 * instance: getInstance picks the channel, initListener sets the callback target and handler, and
 * connectBT or openUsb opens the link. Asynchronous requests pass through checkPosReady and
 * startBusiness, which marks the device busy and runs runStatus on a new thread for a numeric
 * status; results and errors reach the listener only through handler.post, and the LCD,
 * fingerprint and device-info callbacks close the link first. Outgoing payloads are framed by
 * buildFrame (serial byte, escaped data, CRC16, 1B03), split by sendPacket into 2048-character
 * slices and by sendLongData into 512-character commands; replies are unescaped by getOriData and
 * reassembled until a last-frame marker arrives. The trade flag, connectState, resetState and
 * serialCounter are shared by the caller's thread and the worker threads, so a request that
 * arrives while another runs is turned into an exit command and refused.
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
    public void openLog(boolean flag_log) {
        AppLog.logEnabled = flag_log;
    }

    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    /**
     * Only BLUETOOTH and USB_OTG_CDC_ACM select a channel in setPosMode; UNKNOW makes setPosMode
     * return false, so getInstance returns null for it.
     */
    public enum CommunicationMode {
        BLUETOOTH, UNKNOW,
        USB_OTG_CDC_ACM
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }
    private static final String sdkVersion = "1.1.2";

    /**
     * The active channel, replaced only through setPosMode by useBluetoothMode or useUsbMode.
     * Every exchange with the device goes through it, and initListener, onRequestNoQposDetected
     * and the send paths dereference it directly, so a mode must be selected before any of them
     * runs.
     */
    protected BaseChannel posDevice = null;
    /**
     * True while a request owns the device. disconnect clears it, connectBT2 and startBusiness set
     * it, and checkCmdResult overwrites it with each reply's verdict. checkPosReady and
     * startBusiness treat a set flag as a busy device.
     */
    private boolean tradeInProgress = false;
    /**
     * Set by checkAmount when the amount is FFFFFFFF; disconnect and every checkAmount call clear
     * it again.
     */
    private boolean cancelAmountFlag = false;

    /**
     * Receives every callback. Each callback is posted on handler rather than called directly, so
     * listener methods run on the handler's thread.
     */
    protected DspFingerPrintListener listener;
    /**
     * Created on the first getInstance call and shared by every later caller; the private
     * constructor leaves no other way to build one.
     */
    private static DspFingerPrint instance;
    /**
     * Gates setVolume: when false, neither the headset receiver nor initListener changes the media
     * volume.
     */
    private boolean volumeEnabled = true;
    private Context context;
    /**
     * Hex payload for the next worker status. getFingerTrasmission and getModuleAndSerial store
     * it, and runStatus hands it to receiveData, parseFingerInfo or receivePenetrate for statuses
     * 30062, 30064 and 30065.
     */
    private String data = "";
    /**
     * Whether the device is taken to be present. When it is false, checkPosReady opens the
     * channel. checkCmdResult reports TIMEOUT for a missing reply only when it is true.
     */
    private boolean posExistFlag = false;
    private TradeResultHandler tradeProcessor;
    /**
     * Last non-empty address passed to connectBT2.
     */
    private String bluetoothAddress = "";
    /**
     * Callbacks are posted here. checkPosReady creates one on the calling thread when it is
     * missing, and that Android Handler constructor needs a Looper on that thread.
     */
    protected Handler handler;
    /**
     * Unregistered and cleared by closeAudio.
     */
    private HeadsetReceiver headsetReceiver = null;
    /**
     * Created on the first scanQPos2Mode call and kept afterwards; getScanStatus,
     * stopScanInternal, getDeviceList and clearBluetoothBuffer all check it for null.
     */
    private FingerScanner fingerScanner = null;
    private static BTCONNTYPE connType = BTCONNTYPE.AUTO;
    /**
     * Static, so the selected mode outlives the caller that set it. setPosMode compares against it
     * to skip reselecting the channel.
     */
    private static CommunicationMode commMode;
    private List<BluetoothDevice> deviceList;
    private static final boolean debugEnabled = false;

    private String lcdDisplayStr = "";
    /**
     * In seconds: it is the LCD command timeout, and showLcdWithTimer sleeps for it times 1000 ms.
     * doTrade and lcdShowCustomDisplay both overwrite it, so the last of the two wins.
     */
    private int displayTimeout = 60;
    private boolean byGoodFlag = false;

    private boolean posDisplayAmountFlag = true;
    /**
     * Timeout for the worker statuses 30062, 30064 and 30065, and for FingerTrasmission; it is set
     * together with data.
     */
    private int timeout;
    /**
     * Reset to 0 by doTrade and passed unchanged to startTrade.
     */
    private int tradeCount = 0;
    /**
     * Starts true and nothing here changes it, so doTradeFlow takes doAmountTrade.
     */
    private static boolean useAmountFlow = true;

    /**
     * amount, cashbackAmount and currencyCode are filled by setAmount and validated by checkAmount
     * and checkCashback before a trade starts; a 00000000 amount is rewritten to empty.
     */
    private String amount = "";
    private String cashbackAmount = "";
    private String transactionCode;
    private String tradeParamB = "";
    private String currencyCode = "";
    private String tradeParamD = "";
    private String tradeParamE = "";
    private UsbDevice usbDevice;
    private Context sdkContext;

    /**
     * Stores the device that openUsb falls back on when it is passed null.
     */
    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Without a channel it only reports a disconnection. A null argument falls back to the stored
     * device, and if that is also null it reports no device and returns. posDevice is cast to
     * OtgPosComm, so USB mode must be selected or the cast throws ClassCastException. A successful
     * open reports connected and returns; a failed open falls through to the disconnected report
     * below.
     */
    public void openUsb(UsbDevice usbDevice) {
        AppLog.v("openUsb begin--");
        if (posDevice == null) {
        } else {
            if (usbDevice == null) {
                usbDevice = this.getUsbDevice();
                if (usbDevice == null) {
                    setPosExistFlag(false);
                    onRequestNoQposDetected();
                    return;
                }
            }
            ((OtgPosComm) posDevice).setUsbDevice(usbDevice);
            boolean f = posDevice.open();
            AppLog.i("UsbSerialPort open f: " + f);
            setPosExistFlag(f);
            if (f) {
                onRequestQposConnected();
                return;
            }
        }

        // Reached when there is no channel or the open failed.
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Closes the channel when one exists, then always clears presence and reports the
     * disconnection, so the listener is told even when nothing was open.
     */
    public void closeUsb() {
        if (posDevice == null) {
        } else {
            posDevice.close();
        }

        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Applies the mode on every call, not only the first. setPosMode returns true at once when the
     * mode equals the current static one, so repeated calls with the same mode keep the existing
     * channel. Returns null when setPosMode rejects the mode; the rejected mode has already been
     * stored by setCommunicationMode by then.
     */
    public static DspFingerPrint getInstance(CommunicationMode mode) {
        if (instance == null) {
            instance = new DspFingerPrint();
        }
        boolean f = instance.setPosMode(mode);
        AppLog.v("DspFingerPrint------:" + instance);
        if (!f) return null;
        return instance;
    }


    private DspFingerPrint() {
    }

    /**
     * sdkContext and PhoneInfo.init are set before the null check, so a null context still reaches
     * them. The method returns true without touching the channel when the same context is already
     * set, and false when there is no channel. A different context first closes an audio channel;
     * then the context is stored and handed to posDevice.initContext, whose result is returned.
     */
    public boolean setConext(Context context) {
        sdkContext = context;
        PhoneInfo.init(context, QPOSService.getSdkVersion());
        if (context == null) {
            return false;
        }

        if (this.context != null && this.context.equals(context)) {
            return true;
        } else if (posDevice == null) {
            AppLog.d("audio---pos null--------------");
            return false;
        } else {
            if (this.context != null && !this.context.equals(context)) {
                if (posDevice instanceof VposAudio) {
                    closeAudio();
                } else {
                    AppLog.d("setConext nnnnnnnn----------------- ");
                }
            }

            this.context = context;
            boolean f = posDevice.initContext(context);
            return f;
        }
    }

    /**
     * disconnect closes the channel only when autoDisconnect is set. The receiver is unregistered
     * only when context is non-null, and the field is cleared so a second call skips the
     * unregister.
     */
    public void closeAudio() {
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
     * Maps the broadcast's state extra to presence: 0 is unplugged and 1 is plugged, and an intent
     * without the extra only logs. The HEADSET_PLUG action check only logs, so the state is read
     * for any action this receiver gets.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.d("onReceive action : " + action);
            AppLog.d("--- : android.intent.action.HEADSET_PLUG");
            if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                AppLog.d("ok ok ok ok " + action);
            }
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    AppLog.d("state no no: " + 0);
                    // An unplug while no device was known only reports that no device is present.
                    if (!posExistFlag) {
                        onRequestNoQposDetected();
                        return;
                    }

                    // autoDisconnect is forced on so that the disconnect below really closes the
                    // channel.
                    autoDisconnect = true;
                    if (isTradeInProgress()) {
                        disconnect("MyBroadcastReceiver");
                        setTradeFlag(false);
                    }

                    setPosExistFlag(false);
                    onRequestQposDisconnected();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    AppLog.d("state ok ok: " + 1);
                    // On plug-in the volume is adjusted when enabled, before presence is reported.
                    setVolume(getContext());
                    setPosExistFlag(true);
                    onRequestQposConnected();
                }
            }
        }
    }

    /**
     * Call after a mode is selected: posDevice is dereferenced unconditionally at the end, and for
     * an audio channel context must already be set. The channel is given the singleton as its
     * callback target.
     */
    public void initListener(Handler handler, DspFingerPrintListener listener) {
        this.listener = listener;
        this.handler = handler;
        // For an audio channel, the volume is adjusted only when a wired headset is already
        // plugged in.
        if (posDevice instanceof VposAudio) {
            AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean f;
            f = localAudioManager.isWiredHeadsetOn();
            if (f) {
                setVolume(context);
            }
        }
        posDevice.setFingerPrint(instance);
    }

    protected static CommunicationMode getCommunicationMode() {
        return commMode;
    }

    /**
     * PhoneInfo receives the enum name, for example "BLUETOOTH".
     */
    public void setCommunicationMode(CommunicationMode communicationMode) {
        commMode = communicationMode;
        PhoneInfo.setCommunicationMode(String.valueOf(commMode));
    }

    /**
     * Does no work when the mode equals the static commMode. commMode starts as null, so the first
     * call always selects a channel. Otherwise the mode is recorded first and the channel swapped
     * second, so a rejected mode is still stored when false is returned.
     */
    public boolean setPosMode(CommunicationMode mode) {
        AppLog.d("[DspFingerPrint]->setPosMode");
        if (getCommunicationMode() == mode)
            return true;

        instance.setCommunicationMode(mode);
        if (CommunicationMode.BLUETOOTH == mode) {
            instance.useBluetoothMode();
        } else if (CommunicationMode.USB_OTG_CDC_ACM == mode) {
            instance.useUsbMode();
        } else {
            return false;
        }
        boolean f = true;
        AppLog.d("setPosMode: this.context: " + this.context);
        return f;
    }


    /**
     * Clearing presence makes the next checkPosReady open the device.
     */
    private void useUsbMode() {
        posDevice = OtgPosComm.getInstance();
        setPosExistFlag(false);
    }

    /**
     * getBluetoothState asks the old channel. When it exists and reports ready, the transport is
     * swapped without clearing presence, so posExistFlag keeps its value; otherwise presence is
     * cleared so the next request opens the link.
     */
    private void useBluetoothMode() {
        if (posDevice != null && this.getBluetoothState()) {
            posDevice = null;
            posDevice = BluetoothTransport.getInstance();
            return;
        }
        posDevice = BluetoothTransport.getInstance();
        setPosExistFlag(false);
    }


    /**
     * Asynchronous: startBusiness maps the request to status 30006, which runs queryPosInfo on a
     * worker thread, and the parsed table arrives through onQposInfoResult.
     */
    public void getQposInfo() {
        if (!checkPosReady()) {
            return;
        }
        startBusiness(BusinessMode.BusinessMode_GET_POS_INFO);
    }


    /**
     * Synchronous, on the calling thread, with timeout 20. Selector 1 makes getSerialOrModule
     * return the text from the "OEM S/N:" label, label included, up to "OEM P/N:". For example
     * "OEM S/N:123 OEM P/N:9" gives "OEM S/N:123 ".
     */
    public String getSerialNumber(){
        return getModuleAndSerial("0501002F",20,1);
    }



    /**
     * Same exchange with selector 2, which returns the product text from "Product Name:", label
     * included, up to "Board".
     */
    public String getModuleNumber(){
        return getModuleAndSerial("0501002F",20,2);
    }

    /**
     * Reports the channel's isReady, so it also answers for a USB channel; false when no channel
     * exists.
     */
    public boolean getBluetoothState() {
        AppLog.d("DspFingerPrint getBluetoothState");
        if (posDevice != null) {
            boolean f = posDevice.isReady();
            AppLog.d("getBluetoothState ======== " + f);
            return f;
        } else {
            return false;
        }
    }

    protected void onRequestDeviceScanFinished() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    protected void onDeviceFound(final BluetoothDevice device) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    /**
     * Stores the context, creates the scanner on first use, and calls stopScan before startScan so
     * a scan already running is replaced. Returns true unconditionally.
     */
    public boolean scanQPos2Mode(Context context, long scanTimeout) {
        this.context = context;
        if (fingerScanner == null && instance != null) {
            fingerScanner = FingerScanner.getInstance(instance);
        }
        fingerScanner.stopScan();
        fingerScanner.startScan(context, scanTimeout);
        return true;
    }

    public boolean getScanStatus() {
        // fingerScanner exists only after a scanQPos2Mode.
        return fingerScanner != null && fingerScanner.isScanning();
    }

    /**
     * Returns false only when no scan has ever been started, since the scanner is never cleared
     * once created.
     */
    private boolean stopScanInternal() {
        if (fingerScanner != null) {
            fingerScanner.stopScan();
        } else {
            return false;
        }
        return true;
    }

    public boolean stopScanQPos2Mode() {
        return stopScanInternal();
    }

    /**
     * Stores the scanner's list in deviceList before returning it; before the first scan it
     * returns the field's current value, initially null.
     */
    public List<BluetoothDevice> getDeviceList() {
        // fingerScanner exists only after a scanQPos2Mode.
        if (fingerScanner != null) {
            deviceList = fingerScanner.getDeviceList();
        }
        return deviceList;
    }

    /**
     * Does nothing when volumeEnabled is false; otherwise PhoneInfo adjusts the media volume. The
     * context argument is not read.
     */
    public void setVolume(Context context) {
        if (!isSetVolumeFlag()) {
            return;
        }
        PhoneInfo.adjustMediaVolume();
    }

    public boolean isSetVolumeFlag() {
        return volumeEnabled;
    }

    public void setVolumeFlag(boolean isSetVolume) {
        volumeEnabled = isSetVolume;
    }


    /**
     * Values passed to listener.onError. checkCmdResult picks them from a reply's getDelay value,
     * and receiveData, receivePenetrate and sendPacket pick them from a nonzero sub-code.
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

    protected boolean isTradeInProgress() {
        return tradeInProgress;
    }

    protected void setTradeFlag(boolean tradeFlag) {
        AppLog.d("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
        this.tradeInProgress = tradeFlag;
    }

    /**
     * Every error except DEVICE_BUSY closes the link and clears the trade flag first, so a busy
     * report leaves the running request's link alone. handler must already exist, because the post
     * is not guarded.
     */
    protected void onError(final Error errorState) {
        if (errorState != Error.DEVICE_BUSY) {
            disconnect("onError");
        }
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(errorState);
                }
            }
        });
    }

    /**
     * Written only by disconnect (DISCONNECTING, then DISCONNECTED) and by resetPosStatus
     * (UNKNOW). checkPosReady and startBusiness poll it while it reads DISCONNECTING and give up
     * with UNKNOWN when it turns UNKNOW.
     */
    private ConnectState connectState = ConnectState.UNKNOW;

    private enum ConnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED;
    }

    /**
     * When false, disconnect still resets the flags but leaves the channel open; closeDevice and
     * an unplug set it back to true.
     */
    private boolean autoDisconnect = true;
    /**
     * Result of the last synchronous FingerTrasmission or FingerPenetrate call; both reset it to
     * empty first.
     */
    private String response;
    private String extraResponse;

    public void setAutomaticDisconnect(boolean flag) {
        autoDisconnect = flag;
    }

    /**
     * Forces autoDisconnect on first, so the channel is closed even after
     * setAutomaticDisconnect(false).
     */
    public void closeDevice() {
        autoDisconnect = true;
        disconnect("closeDevice");
    }


    public void setPosExistFlag(boolean posExistFlag) {
        this.posExistFlag = posExistFlag;
    }

    /**
     * The try only covers the close, so a failing close still clears cancelAmountFlag and the
     * trade flag and leaves the state DISCONNECTED. The name argument only labels the log.
     */
    protected void disconnect(String functionname) {
        AppLog.d("<<<<<<<<<<<<disConnect start: " + functionname);
        connectState = ConnectState.DISCONNECTING;
        try {
            if (posDevice != null && autoDisconnect) {
                posDevice.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelAmountFlag = false;
        setTradeFlag(false);
        AppLog.d("disConnect end>>>>>>>>>>>");
        connectState = ConnectState.DISCONNECTED;
    }

    /**
     * Lets the caller choose auto-bond and bond time; connectBT fixes them to true and 30.
     */
    public boolean connectBluetoothDevice(boolean auto, int bondTime, String blueToothAddress) {
        return connectBT2(auto, bondTime, blueToothAddress);
    }



    /**
     * Unlike the result callbacks, this one does not disconnect before posting.
     */
    protected void onRequestSetAmount() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onRequestSetAmount();
                }
            }
        });
    }

    /**
     * Clears presence and, while a request is running, closes the link. It returns before posting
     * when no handler exists, so it can run before initListener without a post.
     */
    protected void onRequestQposDisconnected() {

        AppLog.d("onRequestQposDisconnected");
        if (isTradeInProgress()) {
            disconnect("onRequestQposDisconnected");
            setTradeFlag(false);
        }
        setPosExistFlag(false);
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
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
     * Refuses with DEVICE_BUSY while a request runs. Only the three Bluetooth channel classes go
     * on; any other channel reports UNKNOWN and returns false.
     */
    private boolean connectBT2(boolean auto, int bondTime, String blueToothAddress) {
        AppLog.d("DspFingerPrint connectBT blueToothAddress: " + blueToothAddress);
        if (posDevice == null) {
            return false;
        }
        if (isTradeInProgress()) {
            onError(Error.DEVICE_BUSY);
            return false;
        }

        posDevice.setAutoBond(auto);
        posDevice.setBondTime(bondTime);
        if (posDevice instanceof Bluetooth2ModeChannel || posDevice instanceof Bluetooth4ModeChannel || posDevice instanceof BluetoothTransport) {
            // A null or empty address is written to the channel and no connection is made;
            // disconnectBT relies on this path by passing null.
            if (blueToothAddress == null || "".equals(blueToothAddress)) {
                posDevice.setDeviceAddress(blueToothAddress);
                return false;
            }
            bluetoothAddress = blueToothAddress;

            // The address is written only when the channel has none or a different one; both
            // branches write the same value and differ only in the log.
            if (posDevice.getDeviceAddress() == null || posDevice.getDeviceAddress().equals("")) {
                AppLog.i("++++++++++++++++++++++++++");
                posDevice.setDeviceAddress(blueToothAddress);
            } else if (!blueToothAddress.equals(posDevice.getDeviceAddress())) {
                AppLog.i(">>>>>>>>>>>>>two buletooth");
                posDevice.setDeviceAddress(blueToothAddress);
            }
            // Holding the trade flag during the open makes requests that arrive meanwhile see a
            // busy device; connectAndVerify clears it again.
            setTradeFlag(true);
            boolean isConnect = connectAndVerify();

            return isConnect;

        }
        AppLog.v("connectBT: is not VPosBluetooth");
        onError(Error.UNKNOWN);
        setTradeFlag(false);
        return false;
    }

    /**
     * Opens once and clears the trade flag whether or not the open worked. A successful open marks
     * the device present. openDevice has already reported a failure, so a false return here adds
     * no callback.
     */
    private boolean connectAndVerify() {
        try {
            boolean f = openDevice(1);
            AppLog.d("connect bluetooth end");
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
     * Closes the link before posting, so the listener sees the device free when the callback runs.
     */
    protected void onLcdShowCustomDisplay(final boolean isSuccess) {
        disconnect("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLcdShowCustomDisplay(isSuccess);
                }
            }
        });
    }

    /**
     * daString is null when parseFingerInfo got a nonzero sub-code.
     */
    protected void onFingerPrintTranmis(final Hashtable<String, String> daString) {
        disconnect("onFingerPrintTranmis");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFingerPrintTranmis(daString);
                }
            }
        });
    }

    protected void onFingerErollPrintTranmis(final String daString) {
        disconnect("onFingerErollPrintTranmis");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        });
    }


    protected void onFingerPenetrate(final String daString) {
        disconnect("onFingerPenetrate");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                }
            }
        });
    }

    /**
     * Closes the link before posting the parsed device table built by reportDeviceInfo.
     */
    protected void onQposInfoResult(final Hashtable<String, String> deviceInfoData) {
        disconnect("onQposInfoResult");
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onQposInfoResult(deviceInfoData);
                }
            }
        });
    }




    /**
     * Marks the device present, then calls disconnect, which closes the channel only when
     * autoDisconnect is set and clears the trade flag. It then sleeps 500 ms on the calling thread
     * before posting, and returns without posting when no handler exists.
     */
    protected void onRequestQposConnected() {

        AppLog.d("onRequestQposConnected");
        setPosExistFlag(true);
        disconnect("onRequestQposConnected");
        try{
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                } else {
                    Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
                }
            }
        });
    }


    /**
     * Clears the channel's address, so the next Bluetooth connect must supply one; posDevice must
     * be non-null here.
     */
    protected void onRequestNoQposDetected() {
        AppLog.d("onRequestNoQposDetected");
        if (instance == null)
            return;
        if (isTradeInProgress()) {
            disconnect("onRequestNoQposDetected");
            setTradeFlag(false);
        }
        posDevice.setDeviceAddress("");

        setPosExistFlag(false);
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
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
     * The argument is overwritten with 1, so each call makes one open attempt whatever the caller
     * passes. An exception from open counts as a failed open.
     */
    private boolean openDevice(int retryNum) {
        boolean f = false;
        retryNum = 1;
        try {
            for (int i = 0; i < retryNum; i++) {
                if (posDevice == null) {
                    break;
                }
                f = posDevice.open();
                if (f) {
                    break;
                }
                if (retryNum > 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.d("open exception");
            f = false;
            e.printStackTrace();
        }
        if (!f) {

            // An unbonded BluetoothIvt channel with auto-bond on returns false without a callback.
            // Any other failure reports no device and clears the trade flag.
            if (posDevice instanceof BluetoothIvt && !((BluetoothIvt) posDevice).isBonded() && posDevice.isAutoBond()) {
                return f;
            }
            onRequestNoQposDetected();
            AppLog.d("bollean open false");
            setTradeFlag(f);
        }
        return f;
    }

    private String getLcdDisplayStr() {
        return lcdDisplayStr;
    }

    private void setLcdDisplayStr(String lcdShowCustomDisplayStr) {

        this.lcdDisplayStr = lcdShowCustomDisplayStr;
    }

    /**
     * Worker for status 30017: opens the channel, and only on success sends the stored display
     * string.
     */
    private void showLcdCustom() {
        if (!openDevice(1)) {
            return;
        }
        showLcdWithTimer(posDevice);
    }

    public void clearBluetoothBuffer() {
        if (fingerScanner != null) {
            fingerScanner.clearBuffer();
        }
    }

    /**
     * Asynchronous, as status 30064; the parsed table arrives through onFingerPrintTranmis.
     */
    public void getFingerInfo(int timeout) {
        getFingerTrasmission("0501002F", timeout);
    }

    /**
     * Sequence number for the next frame. buildFrame uses it and then increments it. Failed
     * synchronous calls decrement it so the serial is reused. It is reset to 0 on wrap at 256, by
     * resetPosStatus and when disconnectBT succeeds.
     */
    private int serialCounter = 0;

    // Frame serial as hex; values that collide with control bytes are escaped
    private String serialToHex(int aSerial) {
        // Produces the serial byte of a frame as hex text. At 256 the serial wraps: it encodes as
        // "00" and serialCounter restarts at 0.
        String b = "";
        if (aSerial == 256) {
            aSerial = 0;
            serialCounter = 0;
        }
        // Worked values: 5 gives "05", 10 gives "0a", 16 gives "10", 17 gives "1B12" and 200 gives
        // "c8". Values of 16 or more come from toHexString, so their letters are lower case.
        if (aSerial >= 0 && aSerial < 16) {
            b = "0" + Integer.toHexString(aSerial);
        } else if (aSerial == 17) {
            b = "1B12";
        } else if (aSerial == 27) {
            b = "1B1B";
        } else if (aSerial == 19) {
            b = "1B14";
        } else {
            b = Integer.toHexString(aSerial);
        }
        return b;
    }

    // Reverses the escaping: 1B1B -> 1B, 1B12 -> 11, 1B14 -> 13
    public static String getOriData(String data) {
        int len = data.length();
        StringBuilder s1 = new StringBuilder();
        String s = "";
        s1.append(data);
        // Walks byte-aligned pairs only. After a match, the pair at i becomes the plain byte and
        // the next pair is removed, so the following pair is the next escape candidate. Example:
        // "1B1B1B12" becomes "1B1B12" at i=0 and "1B11" at i=2.
        for (int i = 0; i < len; i = i + 2) {
            s = s1.substring(i, i + 2);
            if (s.equals("1B")) {
                // A 1B in the last pair, or one followed by any other pair, is kept unchanged.
                if (i + 2 != len) {
                    if (s1.substring(i + 2, i + 4).equals("1B")) {
                        s1.replace(i, i + 2, "1B");
                        s1.replace(i + 2, i + 4, "");
                        len = len - 2;
                        AppLog.v("1B1B->1B======" + i);
                    } else if (s1.substring(i + 2, i + 4).equals("12")) {
                        s1.replace(i, i + 2, "11");
                        s1.replace(i + 2, i + 4, "");
                        len = len - 2;
                        AppLog.v("1B12->11======" + i);
                    } else if (s1.substring(i + 2, i + 4).equals("14")) {
                        s1.replace(i, i + 2, "13");
                        s1.replace(i + 2, i + 4, "");
                        len = len - 2;
                        AppLog.v("1B14->13======" + i);
                    }
                }
            }
        }
        return s1.toString();
    }

    /**
     * Counts escapes over all frames and is only written to the log.
     */
    private int bufChangeCount = 0;

    // Builds serial + escaped payload + byte-swapped CRC16 + 1B03 terminator
    private String buildFrame(String data) {
        String b = "";
        int dataC = 0;
        b = serialToHex(serialCounter);
        data = data.toUpperCase();
        AppLog.d("data====" + data);
        // The CRC covers the unescaped, upper-cased payload bytes; data.length()/2 is the byte
        // count.
        dataC = crc16(HexUtil.hexToBytes(data), data.length() / 2);
        AppLog.d("crc===:" + dataC);


        // Swaps the CRC's two bytes, for example 0x1234 becomes 0x3412; dataC never exceeds
        // 0xFFFF, so >> 8 yields the high byte.
        dataC = (dataC & 0xff) << 8 | dataC >> 8;
        String crc = Integer.toHexString(dataC);
        // A swapped value under four digits gets leading zeros, e.g. 0xabc gives "abc" and then
        // "0abc". toHexString output is lower case.
        while (crc.length() < 4) {
            crc = "0" + crc;
        }
        AppLog.v("dataC: " + crc);
        StringBuilder s = new StringBuilder();
        s = s.append(data);
        int len = s.length();
        AppLog.v("len==" + len);
        // Escapes 11, 13 and 1B in place. Each escape adds two characters, so len grows by 2 and j
        // skips the inserted pair instead of escaping it again. Example: "AA11" becomes "AA1B12".
        // The serial is escaped separately by serialToHex, and the CRC is appended without
        // escaping.
        for (int j = 0; j < len; j = j + 2) {
            String str = s.substring(j, j + 2);
            if (str.equals("11")) {
                len = len + 2;
                s.replace(j, j + 2, "1B");
                s.insert(j + 2, "12");
                j = j + 2;
                bufChangeCount = bufChangeCount + 1;
                AppLog.i("11->1B12===" + bufChangeCount);
            } else if (str.equals("13")) {
                len = len + 2;
                s.replace(j, j + 2, "1B");
                s.insert(j + 2, "14");
                j = j + 2;
                bufChangeCount = bufChangeCount + 1;
                AppLog.i("13->1B14======" + bufChangeCount);
            } else if (str.toUpperCase().equals("1B")) {
                len = len + 2;
                s.replace(j, j + 2, "1B");
                s.insert(j + 2, "1B");
                j = j + 2;
                bufChangeCount = bufChangeCount + 1;
                AppLog.i("1B->1B1B======" + bufChangeCount);
            }
        }
        AppLog.i("bufChange+++" + bufChangeCount);
        data = s.toString();
        AppLog.v("data s: " + data);
        // Final layout: serial, escaped payload, four-digit CRC, then 1B03. The serial is the
        // counter value before the increment below.
        data = b + data + crc + "1B03";



        serialCounter++;
        AppLog.v("data e: " + data + " ===aSerial: " + serialCounter);
        return data;
    }

    /**
     * Synchronous and holds the object lock; it runs on the caller's thread, not on a status
     * thread. It returns null when checkPosReady fails, when the open fails, or when receiveData
     * flags a failure, and in that last case the serial is given back. On success it disconnects
     * and returns the reassembled payload hex.
     */
    public synchronized String FingerTrasmission(String data, int timeout)
    {
        response = "";
        responseFailed = false;
        if (!checkPosReady()) {
            return null;
        }
        if (!openDevice(1)) {
            return null;
        }
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        response = receiveData(data, timeout);
        // receiveData returns null only together with responseFailed set, so the loop ends on its
        // first pass.
        do {
            if (responseFailed) {
                serialCounter--;
                return null;
            }
        } while (response == null);
        AppLog.v("return per====" + response);
        disconnect("FingerTrasmission");
        return response;
    }

    /**
     * Same flow as FingerTrasmission through receivePenetrate, except that this.timeout is left
     * unchanged.
     */
    public synchronized String FingerPenetrate(String data, int timeout) {
        response = "";
        responseFailed = false;
        AppLog.v("触发透传");
        if (!checkPosReady()) {
            return null;
        }
        if (!openDevice(1)) {
            return null;
        }
        setDoTradeMode(DoTradeMode.COMMON);
        response = receivePenetrate(data, timeout);

        do {
            if (responseFailed) {
                serialCounter--;
                return null;
            }
        } while (response == null);
        AppLog.v("return per====" + response);
        disconnect("onFingerPenetrate");
        return response;
    }

    /**
     * Opens the device without the readiness checks in checkPosReady, then stores payload and
     * timeout for the worker. startBusiness may still refuse the request when a reset or another
     * request is running.
     */
    public void getFingerTrasmission(String data, int timeout) {
        if (!openDevice(1)) {
            return;
        }
        this.data = data;
        AppLog.i("-----1----" + data);
        this.timeout = timeout;
        startBusiness(BusinessMode.Business_GetDspFingerPrint_Info);
    }

    /**
     * Synchronous: getSerialOrModule runs on the caller's thread. Returns null when the open
     * fails.
     */
    public String getModuleAndSerial(String data, int timeout,int i) {
        if (!openDevice(1)) {
            return null;
        }
        this.data = data;
        this.timeout = timeout;
        String info = getSerialOrModule(this.data, timeout,i);
        return info;
    }


    /**
     * Chunk cursors of sendLongData; each call resets both.
     */
    private int frameOffset = 0;
    private int packetIndex = 0;

    // Sends the frame in 512-char chunks; the last chunk is marked with FF
    private ParsedFrame sendLongData(String paras, int timeout) {
        CommandFrame dc = null;
        ParsedFrame uc = null;
        frameOffset = 0;
        packetIndex = 0;

        String bugParas = paras;
        if (paras.length() >= 512) {
            while (frameOffset <= bugParas.length() && bugParas.length() - frameOffset > 512) {
                AppLog.v("begin sc");
                paras = bugParas.substring(frameOffset, frameOffset + 512);
                String index = Integer.toHexString(packetIndex);
                // Only a one-digit index is padded and, after the first chunk, given 0000: chunk
                // 01 becomes "01" + "0000" + data, while chunks from 10 upward carry only their
                // index.
                if (index.length() < 2) {
                    index = "0" + index;
                    if (!index.equals("00")) {
                        paras = "0000" + paras;
                    }
                }
                dc = new CommandFrame(0x41, 0xA0, 10 + timeout, HexUtil.hexToBytes(index + paras));
                AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
                posDevice.sendCommand(dc);
                // Replies to intermediate chunks are only logged, and a null one does not stop the
                // loop; the wait is 15 plus the timeout here and 5 plus the timeout for the final
                // chunk.
                uc = posDevice.receiveCommandResult(15 + timeout);
                if (uc != null) {
                    AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
                } else {
                    AppLog.comm("r: null");
                }
                frameOffset = frameOffset + 512;
                packetIndex = packetIndex + 1;
                AppLog.v("next sc");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            paras = bugParas.substring(frameOffset, bugParas.length());
            dc = new CommandFrame(0x41, 0xA0, 10 + timeout, HexUtil.hexToBytes("FF" + "0000" + paras));
            AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
            posDevice.sendCommand(dc);
            uc = posDevice.receiveCommandResult(5 + timeout);
            if (uc != null) {
                AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
            } else {
                AppLog.comm("r: null");
            }
        } else {
            dc = new CommandFrame(0x41, 0xA0, 10 + timeout, HexUtil.hexToBytes("FF" + paras));
            AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
            posDevice.sendCommand(dc);
            uc = posDevice.receiveCommandResult(5 + timeout);
            if (uc != null) {
                AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
            } else {
                AppLog.comm("r: null");
            }
        }
        return uc;
    }

    // Splits the payload into 2048-char packets, each wrapped as its own frame
    private ParsedFrame sendPacket(BaseChannel pos, String paras, int timeout) {
        ParsedFrame uc = null;
        String firParas = paras;
        int bufCPacket = 0;
        if (firParas.length() > 2048) {
            while (bufCPacket <= firParas.length() && firParas.length() - bufCPacket > 2048) {
                paras = firParas.substring(bufCPacket, bufCPacket + 2048);
                if (bufCPacket == 0) {
                    paras = "00000241" + buildFrame(paras);
                } else {
                    paras = "00000201" + buildFrame(paras);
                }

                uc = sendLongData(paras, timeout);
                // A missing reply to a slice reports TIMEOUT and returns null; sub-code 0xb5
                // reports RC_DIFFERENT and stops. 0xad and any other sub-code go on to the next
                // slice.
                if (uc == null) {
                    onError(Error.TIMEOUT);
                    return null;
                }
                bufCPacket = bufCPacket + 2048;
                if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb5) {
                    onError(Error.RC_DIFFERENT);
                    return null;
                } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xad) {
                    continue;
                }
                AppLog.i("bufPac+++" + bufCPacket);
            }
            paras = firParas.substring(bufCPacket, firParas.length());
            paras = "00000221" + buildFrame(paras);
            uc = sendLongData(paras, timeout);
        } else {
            paras = "00000261" + buildFrame(firParas);
            uc = sendLongData(paras, timeout);
        }
        return uc;
    }

    /**
     * Worker for status 30064. The reply is searched for tag 29, then 2B, then 2A, each search
     * starting after the previous field. The four hex digits after a tag go through
     * HexUtil.swapBytes and are parsed as a byte count. That many bytes, doubled to hex
     * characters, are decoded as ASCII; for example a count of 5 reads the next 10 characters.
     */
    private void parseFingerInfo(String paras, int timeout) {
        boolean f;
        ParsedFrame uc = sendPacket(posDevice, paras, timeout);
        AppLog.v("uc: " + uc.length());
        f = checkCmdResult(uc);
        if (!f)
            return;
        Hashtable<String, String> diviceId = new Hashtable<String, String>();
        String a = HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length()));
        // Tags 29, 2B and 2A carry product, sensor and software descriptions
        if (a.contains("29") || a.contains("2B") || a.contains("2A")) {
            int edColor = a.indexOf("29");
            int flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            String productInstro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            productInstro = HexUtil.hexToAscii(productInstro);

            a = a.substring(edColor + 6 + flagLen * 2);
            edColor = a.indexOf("2B");
            flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            String sensorPro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            sensorPro = HexUtil.hexToAscii(sensorPro);

            a = a.substring(edColor + 6 + flagLen * 2);
            edColor = a.indexOf("2A");
            flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            String softPro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            softPro = HexUtil.hexToAscii(softPro);

            diviceId.put("productPro", productInstro);
            diviceId.put("sensorPro", sensorPro);
            diviceId.put("softwarePro", softPro);
        }
        // diviceId is created just above and is never null, so the outcome depends on the sub-code
        // alone: 0 posts the table, empty when no tag matched, and anything else posts null.
        if (uc.getCmdSubCode() == 0 && diviceId != null) {
            onFingerPrintTranmis(diviceId);
        } else {
            onFingerPrintTranmis(null);
        }
    }


    /**
     * Uses the same tag walk as parseFingerInfo and then cuts fields out of the product text by
     * their labels. Selector 1 returns the serial text and 2 the module text. When no tag matched,
     * sub-code 0 with selector 1 returns an empty string. Other selectors and nonzero sub-codes
     * give the serial back and return null.
     */
    private String getSerialOrModule(String paras, int timeout,int i)
    {
        boolean f;
        String serialNumber = "";
        String moduleNumber = "";
        String productInstro = "";
        ParsedFrame uc = sendPacket(posDevice, paras, timeout);
        AppLog.v("uc: " + uc);
        f = checkCmdResult(uc);
        if (!f)
            return null;
        Hashtable<String, String> diviceId = new Hashtable<String, String>();
        String a = HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length()));
        if (a.contains("29") || a.contains("2B") || a.contains("2A")) {
            int edColor = a.indexOf("29");
            int flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            productInstro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            productInstro = HexUtil.hexToAscii(productInstro);

            a = a.substring(edColor + 6 + flagLen * 2);
            edColor = a.indexOf("2B");
            flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            String sensorPro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            sensorPro = HexUtil.hexToAscii(sensorPro);

            a = a.substring(edColor + 6 + flagLen * 2);
            edColor = a.indexOf("2A");
            flagLen = Integer.parseInt(HexUtil.swapBytes(a.substring(edColor + 2, edColor + 6)), 16);
            String softPro = a.substring(edColor + 6, edColor + 6 + flagLen * 2);
            softPro = HexUtil.hexToAscii(softPro);
            AppLog.d("sensorPro:" + sensorPro);

            // The label positions come from indexOf, and each substring keeps its starting label,
            // for example "Product Name:X " up to "Board".
            int moduleIdfir = productInstro.indexOf("Product Name:");
            int moduleEnd = productInstro.indexOf("Board");
            int serialIdfir = productInstro.indexOf("OEM S/N:");
            int serialEnd = productInstro.indexOf("OEM P/N:");
            moduleNumber = productInstro.substring(moduleIdfir, moduleEnd);
            serialNumber = productInstro.substring(serialIdfir, serialEnd);
        }
        if (uc.getCmdSubCode() == 0 && productInstro != null) {
            if(i ==1){
                disconnect("doGetSerialAndModuleInfo");
                return serialNumber;
            }else if(i ==2){
                disconnect("doGetSerialAndModuleInfo");
                return moduleNumber;
            }

        } else {
            disconnect("doGetSerialAndModuleInfo");
        }
        serialCounter--;
        return null;
    }


    private int dataProgress = 0;

    public int getDataProgress() {
        return dataProgress;
    }

    /**
     * Set by receiveData and receivePenetrate when a reply is missing, is rejected by
     * checkCmdResult, or carries a nonzero sub-code; the synchronous callers read it right after
     * the call.
     */
    private boolean responseFailed = false;
    /**
     * Upper-case digits used by byteArray2Hex.
     */
    final static String HEX_CHARS = "0123456789ABCDEF";


    /**
     * Used synchronously by FingerTrasmission and on the status thread for 30062. After
     * unescaping, characters 6 to 8 mark the frame: E1 is a single frame, and anything else starts
     * a loop that sends command 0x22 and appends bodies until an A1 frame arrives. A body is
     * characters 10 to length-8, for example the 12 characters from 10 to 22 of a 30-character
     * reply.
     */
    private String receiveData(String paras, int timeout) {
        boolean f;
        String a;
        StringBuilder buffer = new StringBuilder();
        ParsedFrame uc = sendPacket(posDevice, paras, timeout);
        AppLog.v("uc: " + uc);
        if (uc == null) {
            responseFailed = true;
            return null;
        }
        f = checkCmdResult(uc);
        if (!f) {
            responseFailed = true;
            return null;
        }
        a = HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length()));
        a = getOriData(a);
        if (uc.getCmdSubCode() == 0) {
            // E1 marks a single frame; otherwise keep requesting until A1 (last frame)
            if (a.substring(6, 8).equals("E1")) {
                a = a.substring(10, a.length() - 8);
            } else {
                while (!a.substring(6, 8).equals("A1")) {
                    AppLog.v("receive=====:");
                    buffer.append(a.substring(10, a.length() - 8));
                    CommandFrame dc = new CommandFrame(0x22, 0x00, 0x00, 15);
                    posDevice.sendCommand(dc);
                    uc = posDevice.receiveCommandResult(10);
                    if (uc == null) {
                        // checkCmdResult on null disconnects and may report TIMEOUT before the
                        // failure is returned.
                        checkCmdResult(uc);
                        responseFailed = true;
                        return null;
                    }
                    a = getOriData(HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length())));
                    // The A1 body is appended here, because the loop condition ends the loop
                    // before the next pass would append it.
                    if (a.substring(6, 8).equals("A1")) {
                        buffer.append(a.substring(10, a.length() - 8));
                    }
                    AppLog.d("second:===" + a);
                }
                a = buffer.toString();
            }
            AppLog.d("build====" + buffer.length());
            AppLog.v("a:" + a);
            return a;
        } else {
            // Nonzero sub-codes map to errors: b5 RC_DIFFERENT, fa TIMEOUT, b6 TRANSMISSION_ERROR,
            // b4 RC_SAME and ff ILVERR_ERROR. Any other code only sets responseFailed.
            if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb5) {
                onError(Error.RC_DIFFERENT);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xfa) {
                AppLog.i("========fa");
                onError(Error.TIMEOUT);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb6) {
                onError(Error.TRANSMISSION_ERROR);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb4) {
                onError(Error.RC_SAME);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xff) {
                onError(Error.ILVERR_ERROR);
            }
            responseFailed = true;
            return null;
        }


    }

    public static byte[] encrypt(String content, String strKey) throws Exception {
        return null;
    }

    public static String decrypt(byte[] content, String strKey) throws Exception {
        return null;
    }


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
     * Upper-case hex, two characters per byte; {0x0A, (byte) 0xFF} gives "0AFF". Masking with 0xF0
     * before the shift keeps a negative byte's index between 0 and 15. A null array returns null.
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

    private void write(String msg) {
        if (msg == null) {
            return;
        }

        BufferedWriter writer = null;
        try {
            FileOutputStream fos = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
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
     * Same send, unescape and reassembly as receiveData, with the same sub-code errors. It clears
     * responseFailed itself and serves FingerPenetrate and status 30065.
     */
    private String receivePenetrate(String paras, int timeout) {
        boolean f;
        responseFailed = false;
        StringBuilder buffer = new StringBuilder();
        ParsedFrame uc = sendPacket(posDevice, paras, timeout);
        if (uc == null) {
            responseFailed = true;
            return null;
        }
        f = checkCmdResult(uc);
        if (!f) {
            responseFailed = true;
            return null;
        }



        String a = HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length()));
        a = getOriData(a);
        AppLog.v("a===" + a);
        if (uc.getCmdSubCode() == 0) {
            if (a.substring(6, 8).equals("E1")) {
                a = a.substring(10, a.length() - 8);
            } else {
                while (!a.substring(6, 8).equals("A1")) {
                    buffer.append(a.substring(10, a.length() - 8));
                    CommandFrame dc = new CommandFrame(0x22, 0x00, 0x00, 15);
                    posDevice.sendCommand(dc);
                    uc = posDevice.receiveCommandResult(10);
                    if (uc == null) {
                        checkCmdResult(uc);
                        responseFailed = true;
                        return null;
                    }
                    a = getOriData(HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length())));
                    if (a.substring(6, 8).equals("A1")) {
                        buffer.append(a.substring(10, a.length() - 8));
                    }
                    AppLog.d("second:===" + a);
                }
                a = buffer.toString();
                AppLog.i("all++++++" + a);
            }

            AppLog.d("build====" + a.length());
            return a;

        } else {
            if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb5) {
                onError(Error.RC_DIFFERENT);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xfa) {
                onError(Error.TIMEOUT);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb6) {
                onError(Error.TRANSMISSION_ERROR);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xb4) {
                onError(Error.RC_SAME);
            } else if (HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}) == 0xff) {
                onError(Error.ILVERR_ERROR);
            }
            responseFailed = true;
            return null;
        }


    }

    /**
     * The display string is decoded from hex and sent with displayTimeout as the command timeout.
     * Nothing is slept or reported when checkCmdResult rejects the reply, and it has already
     * reported any error.
     */
    private void showLcdWithTimer(BaseChannel apos) {
        byte[] paras = HexUtil.hexToBytes(getLcdDisplayStr());
        CommandFrame dc = new CommandFrame(0x41, 0x10, displayTimeout, paras);
        apos.sendCommand(dc);
        ParsedFrame uc = apos.receiveCommandResult(5);
        boolean f = checkCmdResult(uc);
        if (f) {
            onLcdShowCustomDisplay(f);
            try {
                // Blocks the status thread for displayTimeout seconds, e.g. 60 gives 60 000 ms.
                // The callback has already disconnected, which cleared the trade flag.
                Thread.sleep(displayTimeout * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT,
        LCD_MODE_ALIGNRIGHT,
        LCD_MODE_ALIGNCENTER;
    }

    /**
     * Builds alignment + text + "00": centre alignment with text "4142" gives "40414200". lcdFont
     * must already be hex. A null or empty lcdFont leaves the string empty, and the command is
     * still queued with no data. The timeout replaces displayTimeout, which doTrade also uses.
     */
    public void lcdShowCustomDisplay(final LcdModeAlign lcdModeAlign, final String lcdFont, int timeout) {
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
        } else
            align = "00";

        String str = "";
        if (lcdFont != null && !"".equals(lcdFont))
            str = align + lcdFont + "00";

        setLcdDisplayStr(str);
        displayTimeout = timeout;
        startBusiness(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }




    /**
     * Judges a reply by getDelay. 0x24, 0x88, 0x41, 0x42, 0x43, 0x49, 0x89 and 0x52 pass. Every
     * other value disconnects and maps to an error; 0x26 posts no callback, and 0x20 reports
     * DEVICE_RESET yet returns true. The verdict is written to the trade flag, so a passing reply
     * leaves the device marked busy until the next disconnect.
     */
    protected boolean checkCmdResult(ParsedFrame uc) {
        boolean rf = false;
        AppLog.d("============== checkCmdID: " + uc);
        // A missing reply disconnects, and reports TIMEOUT only outside a reset and while the
        // device is marked present.
        if (uc == null) {
            AppLog.i("QPOSService checkCmdId disConnect() uc == null");
            disconnect("checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING && posExistFlag) {
                AppLog.d("============== onError(Error.TIMEOUT);");
                onError(Error.TIMEOUT);
            }
        } else {
            AppLog.i("uc+++++++result==" + HexUtil.bytesToInt(new byte[]{uc.getCmdSubCode()}));
            if (uc.getDelay() == 0x24 || uc.getDelay() == 0x88) {
                rf = true;
            } else if (uc.getDelay() == 0x41) {
                rf = true;
                if (uc.length() > 0 && uc.getByte(0) == 0) {
                }
            } else if (uc.getDelay() == 0x42) {
                rf = true;
            } else if (uc.getDelay() == 0x43) {
                rf = true;
            } else if (uc.getDelay() == 0x49) {
                rf = true;
            } else if (uc.getDelay() == 0x89) {
                rf = true;
            } else if (uc.getDelay() == 0x52) {
                rf = true;
            } else {
                rf = false;
                AppLog.i("QPOSService checkCmdId disConnect() 22");
                disconnect("checkCmdId disConnect()222");
                if (uc.getDelay() == 0x26) {
                } else if (uc.getDelay() == 0x25) {
                    onError(Error.CMD_TIMEOUT);
                } else if (uc.getDelay() == 0x29) {
                    onError(Error.MAC_ERROR);
                } else if (uc.getDelay() == 0x35) {
                    onError(Error.CMD_NOT_AVAILABLE);
                }else if(uc.getDelay() == 0x00){
                    onError(Error.CMD_NOT_AVAILABLE);
                } else if (uc.getDelay() == 0x20) {
                    rf = true;
                    onError(Error.DEVICE_RESET);
                } else if (uc.getDelay() == 0x39) {
                    onError(Error.WR_DATA_ERROR);
                } else if (uc.getDelay() == 0x37) {
                    onError(Error.EMV_APP_CFG_ERROR);
                } else if (uc.getDelay() == 0x38) {
                    onError(Error.EMV_CAPK_CFG_ERROR);
                } else {
                    if (uc.getDelay() == 0x30) {
                        Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
                    } else if (uc.getDelay() == 0x32) {
                        Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
                    } else {
                        Log.i("POS_SDK", "uc command id = " + uc.getDelay());
                    }
                    onError(Error.UNKNOWN);
                }
            }
        }
        AppLog.d("checkCmdId rf = " + rf);
        setTradeFlag(rf);
        return rf;
    }

    /**
     * RESETING while an exit is under way. startBusiness refuses requests with DEVICE_BUSY then,
     * and checkCmdResult suppresses its TIMEOUT report. runStatus sets RESETED when the exit ends.
     */
    private ResetState resetState = ResetState.INIT;

    private enum ResetState {
        INIT,
        RESETING,
        RESETED;
    }

    /**
     * Checks, in order, the singleton, the handler (created when missing) and the listener. It
     * then waits for a running disconnect: 201 polls of 10 ms, about 2 s, stopping with UNKNOWN if
     * resetPosStatus sets UNKNOW meanwhile. A request still in progress is not queued: the link is
     * closed, status 30020 sends an exit, and false is returned.
     */
    private boolean checkPosReady() {
        AppLog.i("QPOSService isPosExistFlag");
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
        int i = 0;
        if (connectState == ConnectState.DISCONNECTING) {
            do {
                if (connectState == ConnectState.DISCONNECTED) {
                    break;
                } else if (connectState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while ((i++) != 200);
        }

        if (isTradeInProgress()) {
            resetState = ResetState.RESETING;
            disconnect("isPosExistFlag");
            startStatusThread(30020);
            return false;
        }
        // Reached only with the flag clear, so the loop runs only if another thread sets it in
        // between. Each pass disconnects, and after 200 polls DEVICE_BUSY is reported.
        i = 0;
        AppLog.i("isTradeFlag: " + isTradeInProgress());
        while (isTradeInProgress()) {

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((i++) == 200) {
                onError(Error.DEVICE_BUSY);
                return false;
            }
            AppLog.i("QPOSService isPosExistFlag disConnect()");
            disconnect("isPosExistFlag");
        }
        AppLog.i("posExistFlag: " + posExistFlag);
        // A device not marked present but whose channel reports ready counts as ready without
        // reopening. Otherwise one open is tried, and a failure reports no device.
        if (!posExistFlag) {
            boolean f = false;


            if (!getBluetoothState()) {
                AppLog.i("posExistFlag getBluetoothState(): " + getBluetoothState());
                f = openDevice(1);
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
     * Closes the link, waits 50 ms, reopens, and sends command 0x20 once, since the loop makes a
     * single pass. It closes again whatever happened and returns whether checkCmdResult accepted
     * the reply.
     */
    private boolean exit() {
        boolean f = false;
        try {
            disconnect("exit disConnect() 1");
            Thread.sleep(50);
            f = openDevice(1);
            if (f) {
                for (int i = 0; i < 1; i++) {
                    f = sendCommand(posDevice);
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
     * Opens the channel again before sending. A missing reply returns false without the disconnect
     * and TIMEOUT report that checkCmdResult would add.
     */
    protected boolean sendCommand(BaseChannel pos) {
        if (!openDevice(1)) {
            return false;
        }
        CommandFrame dc = new CommandFrame(0x20, 0x00, 0, 5);
        AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
        pos.sendCommand(dc);

        ParsedFrame uc = pos.receiveCommandResult(5);
        if (uc == null) {
            AppLog.comm("r: null");
            return false;
        }
        AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
        boolean f = checkCmdResult(uc);

        return f;
    }

    /**
     * Same exchange as sendCommand. With isCheckCmdID false any reply counts as success and the
     * trade flag is left unchanged.
     */
    protected boolean sendAndCheck(BaseChannel pos, boolean isCheckCmdID) {
        if (!openDevice(1)) {
            return false;
        }
        CommandFrame dc = new CommandFrame(0x20, 0x00, 0, 5);
        AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
        pos.sendCommand(dc);

        ParsedFrame uc = pos.receiveCommandResult(5);

        if (uc == null) {
            AppLog.comm("r: null");
            return false;
        }
        AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
        boolean f = true;
        if (isCheckCmdID) {
            f = checkCmdResult(uc);
        }
        return f;
    }

    /**
     * The timeout becomes displayTimeout, also used by the LCD request, and tradeCount restarts at
     * 0. The request runs as status 30001, which reaches doTradeFlow.
     */
    public void doTrade(int timeout) {
        AppLog.d("QPOSService doTrade: " + timeout);
        if (!checkPosReady()) {
            return;
        }

        tradeCount = 0;
        displayTimeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        startBusiness(BusinessMode.BusinessMode_DO_TRADE);
    }

    /**
     * Disconnects by calling connectBT with a null address, which makes connectBT2 clear the
     * channel's address and return false. It returns true, and zeroes serialCounter, whenever
     * connectBT2 returns false, including when there is no channel.
     */
    public boolean disconnectBT() {
        AppLog.d("DspFingerPrint disconnect buletooth");
        if (instance == null)
            return false;
        if (isTradeInProgress()) {
            disconnect("disconnectBT");
            setTradeFlag(false);
        }
        boolean isDisConnect = connectBT(null);
        setPosExistFlag(false);
        if (!isDisConnect) {
            serialCounter = 0;
        }
        return !isDisConnect;
    }

    public boolean connectBT(String blueToothAddress) {
        return connectBT2(true, 30, blueToothAddress);

    }


    /**
     * byGoodFlag makes doAmountTrade use console instead of tradeProcessor, and makes
     * resetPosStatus skip the exit command.
     */
    protected boolean isByGoodFlag() {
        return byGoodFlag;
    }

    protected void setByGoodFlag(boolean isByGood) {
        this.byGoodFlag = isByGood;
    }

    /**
     * Forces connectState to UNKNOW, which makes a checkPosReady or startBusiness that is waiting
     * on a disconnect stop with UNKNOWN. With the device absent it returns true without touching
     * the link. Otherwise, unless byGoodFlag is set, it sends an exit while RESETING, then
     * disconnects. Exceptions are ignored; the trade flag and serialCounter are cleared
     * regardless, and the exit's result is returned, false when byGoodFlag skipped it.
     */
    public boolean resetPosStatus() {
        AppLog.d("dpsFingerPrint resetPosStatus");
        if (instance == null)
            return false;

        boolean f = false;
        connectState = ConnectState.UNKNOW;
        resetState = ResetState.INIT;
        if (!posExistFlag) {
            return true;
        }
        try {
            if (!isByGoodFlag()) {
                resetState = ResetState.RESETING;
                f = exit();
                if (f) {
                    serialCounter = 0;
                }

                resetState = ResetState.RESETED;
            }

            disconnect("resetPosStatus");
        } catch (Exception e) {
        }
        setTradeFlag(false);
        serialCounter = 0;
        return f;
    }

    // CRC-16/CCITT with polynomial 0x1021 and initial value 0
    private int crc16(byte[] data, int dataLen) {
        int wCPoly = 0x1021;
        int wCRCin = 0x0000;
        byte wChar = 0x00;
        int index = 0;
        while (dataLen-- > 0) {
            wChar = data[index];
            // wChar is a signed byte, so a negative byte sets bits above bit 15. Left shifts never
            // carry those bits down, the loop tests only bit 15, and the final mask drops them.
            // Example: the single byte 0x01 gives 0x1021, which buildFrame swaps to "2110".
            wCRCin ^= (wChar << 8);
            for (int i = 0; i < 8; i++) {
                if ((wCRCin & 0x8000) != 0)
                    wCRCin = (wCRCin << 1) ^ wCPoly;
                else
                    wCRCin = wCRCin << 1;
            }
            index++;
        }
        return (wCRCin & 0xFFFF);
    }

    /**
     * Asynchronous entry for every queued request. It waits for a running disconnect as
     * checkPosReady does, giving back the serial if it stops with UNKNOWN, and refuses with
     * DEVICE_BUSY while a reset runs. The mode selects the status run on a new thread: capture
     * 30062, info 30064, LCD 30017, trade 30001, penetrate 30065 and device info 30006.
     */
    private void startBusiness(BusinessMode mode) {
        AppLog.d("BusinessMode: " + mode);
        int i = 0;
        if (connectState == ConnectState.DISCONNECTING) {
            do {
                if (connectState == ConnectState.DISCONNECTED) {
                    break;
                } else if (connectState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    serialCounter--;
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while ((i++) != 200);
        }
        if (resetState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }
        resetState = ResetState.INIT;
        // A busy device is closed and the exit status 30020 is run, which ends the reset; this
        // request is dropped.
        if (isTradeInProgress()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            prepareStatus(30020);
            setPendingStatus(30020);
            startStatusThread(30020);
            return;
        }

        // Set before the worker starts, so a second request arriving meanwhile takes the busy
        // branch above.
        setTradeFlag(true);

        switch (mode) {
            case Business_DspFingerPrint_Capture:
                prepareStatus(30062);
                setPendingStatus(30062);
                break;
            case Business_GetDspFingerPrint_Info:

                prepareStatus(30064);
                setPendingStatus(30064);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:

                prepareStatus(30017);
                setPendingStatus(30017);
                break;
            case BusinessMode_DO_TRADE:

                prepareStatus(30001);
                setPendingStatus(30001);
                break;
            case Business_DspFingerPrint_Penetrate:

                prepareStatus(30065);
                setPendingStatus(30065);
                break;
            case BusinessMode_GET_POS_INFO:

                prepareStatus(30006);
                setPendingStatus(30006);
                break;
            default:
                break;
        }
        startStatusThread(pendingStatus);
    }

    private enum BusinessMode {
        Business_DspFingerPrint_Capture,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_DO_TRADE,
        Business_GetDspFingerPrint_Info,
        Business_DspFingerPrint_Penetrate,
        BusinessMode_GET_POS_INFO
    }

    private void prepareStatus(int what) {

    }


    /**
     * Status code last handed to a worker; startBusiness reads it when starting the thread.
     */
    private int pendingStatus = 0;

    private void setPendingStatus(int what) {
        pendingStatus = what;
    }

    private Context getContext() {
        return context;
    }


    /**
     * Each call starts a new thread that nothing joins; the worker reports back only through the
     * handler callbacks.
     */
    private void startStatusThread(final int doTradeStatus) {
        prepareStatus(doTradeStatus);
        setPendingStatus(doTradeStatus);
        Thread thread = new Thread() {
            public void run() {
                runStatus(doTradeStatus);
            }
        };
        thread.start();
    }


    /**
     * Each case catches exceptions from its worker, closes the link and reports UNKNOWN, so a
     * parse failure or a null dereference inside a worker reaches the listener as UNKNOWN.
     */
    private void runStatus(int doTradeStatus) {
        switch (doTradeStatus) {

            case 30001: // do trade
                AppLog.d("TradeMsg.MSG_DO_TRADE");
                try {
                    doTradeFlow();
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;

            case 30006: // get pos info
                try {
                    queryPosInfo();
                } catch (Exception e) {
                    disconnect("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);
                }
                break;

            case 30017: // lcd custom display
                try {
                    showLcdCustom();
                } catch (Exception e) {
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);
                }
                break;

            // Reports DEVICE_BUSY, which does not disconnect, before sending the exit. It sets
            // RESETED even when the exit throws, which lets startBusiness accept requests again.
            case 30020: // exit trade
                try {
                    onError(Error.DEVICE_BUSY);
                    exit();
                    disconnect("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disconnect("MSG_EXIT_TRADE222");
                    onError(Error.UNKNOWN);
                }
                resetState = ResetState.RESETED;
                break;
            case 30062: // finger capture
                try {
                    receiveData(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30064: // finger info
                try {
                    AppLog.i("-----2----" + data);
                    parseFingerInfo(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30065: // finger penetrate
                AppLog.d("TradeMsg.MSG_FINGER_Penetrate");
                try {
                    receivePenetrate(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    private String tradeParamU = "";
    private String tradeParamV = "";
    private AmountRequest amountInput;
    public CardSwipeHandler console;
    /**
     * Passed unchanged to startTrade.
     */
    private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;

    public enum DspCardTradeMode {
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        SWIPE_INSERT_CARD,
        UNALLOWED_LOW_TRADE,
        SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,
        ONLY_TAP_CARD;
    }



    /**
     * Worker for status 30006: opens the channel and, only on success, queries and reports the
     * device info.
     */
    private void queryPosInfo() {
        if (!openDevice(1)) {
            return;
        }
        reportDeviceInfo(posDevice);
    }


    /**
     * Walks a length-prefixed reply in which each field is a one-byte length followed by that many
     * bytes. The first nine fields (bootloader, firmware, hardware, battery, charging, USB and
     * tracks 1 to 3) are read unconditionally. The last four are read only while index is below
     * the reply length, so a shorter reply leaves them empty. For the flag fields, 00 becomes
     * "false" and any other value "true".
     */
    protected void reportDeviceInfo(BaseChannel pos) {
        ParsedFrame uc = requestDeviceInfo(pos);
        boolean f = checkCmdResult(uc);
        if (!f) {
            return;
        }
        AppLog.d("device info : " + HexUtil.byteArray2Hex(uc.copyBytes(0, uc.length())));
        int countLen = uc.length();
        int index = 0;
        int bootloaderVersionLen = uc.getByte(index++);
        String bootloaderVersion = new String(uc.copyBytes(index, bootloaderVersionLen));
        index += bootloaderVersionLen;

        int firmwareVersionLen = uc.getByte(index++);
        String firmwareVersion = new String(uc.copyBytes(index, firmwareVersionLen));
        index += firmwareVersionLen;

        int hardwareVersionLen = uc.getByte(index++);
        String hardwareVersion = new String(uc.copyBytes(index, hardwareVersionLen));
        String SUB = "";
        // Hardware text longer than three characters is split: the first three stay as the version
        // and the rest goes to SUB, so "ABC12" gives "ABC" and "12".
        if (hardwareVersion.length() > 3) {
            SUB = hardwareVersion.substring(3, hardwareVersionLen);
            hardwareVersion = hardwareVersion.substring(0, 3);
        }

        index += hardwareVersionLen;

        int batteryLevelLen = uc.getByte(index++);
        AppLog.d("batteryLevelLen:" + batteryLevelLen);

        // The battery bytes are read as one integer and given a mV suffix.
        String batteryLevel = HexUtil.bytesToInt(uc.copyBytes(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;

        int isChargingLen = uc.getByte(index++);
        String isCharging = HexUtil.byteArray2Hex(uc.copyBytes(index, isChargingLen));

        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;

        int isUsbConnectedLen = uc.getByte(index++);
        String isUsbConnected = HexUtil.byteArray2Hex(uc.copyBytes(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;

        int isSupportedTrack1Len = uc.getByte(index++);
        String isSupportedTrack1 = HexUtil.byteArray2Hex(uc.copyBytes(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }

        index += isSupportedTrack1Len;

        int isSupportedTrack2Len = uc.getByte(index++);
        String isSupportedTrack2 = HexUtil.byteArray2Hex(uc.copyBytes(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }

        index += isSupportedTrack2Len;

        int isSupportedTrack3Len = uc.getByte(index++);
        String isSupportedTrack3 = HexUtil.byteArray2Hex(uc.copyBytes(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }

        index += isSupportedTrack3Len;
        String dataEncryptionMode = "";
        if (index < countLen) {
            int dataEncryptionModeLen = uc.getByte(index++);
            dataEncryptionMode = HexUtil.byteArray2Hex(uc.copyBytes(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }
        AppLog.i("dataEncryptionMode: " + dataEncryptionMode);
        String updateWorkKeyFlag = "";
        if (index < countLen) {
            int updateWorkKeyFlagLen = uc.getByte(index++);
            updateWorkKeyFlag = HexUtil.byteArray2Hex(uc.copyBytes(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = uc.getByte(index++);
            keyboardflag = HexUtil.byteArray2Hex(uc.copyBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }

        String batteryPercentage = "";
        if (index < countLen) {
            int batteryPercentagelen = uc.getByte(index++);
            // Only the first byte is used, read as signed and clamped to 0..100: 0x65 (101) gives
            // "100%", and 0xC8 reads as -56 and gives "0%".
            int al = uc.copyBytes(index, batteryPercentagelen)[0];
            if (al > 100) {
                al = 100;
            } else if (al < 0) {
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
        deviceInfoData.put("SUB", SUB);
        deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        deviceInfoData.put("isKeyboard", keyboardflag);
        deviceInfoData.put("batteryPercentage", batteryPercentage);
        onQposInfoResult(deviceInfoData);
    }

    /**
     * Sends command 0x11/0x30 and returns the raw reply, or null on no reply, for checkCmdResult
     * to judge.
     */
    private ParsedFrame requestDeviceInfo(BaseChannel pos) {
        CommandFrame dc = null;
        ParsedFrame uc = null;
        dc = new CommandFrame(0x11, 0x30, 5);
        AppLog.comm("w: " + HexUtil.byteArray2Hex(dc.getBytes()));
        pos.sendCommand(dc);
        uc = pos.receiveCommandResult(5);
        if (uc == null) {
            AppLog.comm("r: null");
            return uc;
        }
        AppLog.comm("r: " + HexUtil.byteArray2Hex(uc.getBytes()));
        return uc;
    }


    /**
     * Worker for status 30001: opens the channel, then starts the amount path; nothing else runs
     * when the open fails.
     */
    private void doTradeFlow() {
        if (!openDevice(1)) {
            return;
        }
        if (useAmountFlow) {
            doAmountTrade();
        } else {
            tradeParamU = "";
            boolean f = tradeProcessor.startTrade(posDevice, amount, displayTimeout, tradeParamU,
                    tradeParamB, tradeParamD, tradeParamE, tradeCount, cardTradeMode, transactionCode, currencyCode, tradeParamV);
            if (!f) {
                return;
            }
        }


    }

    /**
     * Confirms the amount first, then checks it with checkAmount, and for transaction code 04 also
     * checks the cashback. byGoodFlag picks the handler that starts the trade. A refused
     * confirmation closes the link.
     */
    private void doAmountTrade() {
        boolean f = amountInput.confirmSetAmount();
        AppLog.d("set amount f = " + f);
        if (f) {
            AppLog.d("set amount ");
            f = checkAmount(amount);
            if (f) {
                if (transactionCode.equals("04")) {
                    f = checkCashback(cashbackAmount);
                }

                if (f) {
                    if (isByGoodFlag()) {
                        f = console.startTrade(posDevice, amount, displayTimeout, tradeParamU,
                                tradeParamB, tradeParamD, tradeParamE, tradeCount, cardTradeMode, transactionCode, currencyCode, tradeParamV);
                    } else {
                        f = tradeProcessor.startTrade(posDevice, amount, displayTimeout, tradeParamU,
                                tradeParamB, tradeParamD, tradeParamE, tradeCount, cardTradeMode, transactionCode, currencyCode, tradeParamV);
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
     * FFFFFFFF and 00000000 are tested before the currency rules, so both bypass the length
     * limits. Currency 704 allows up to 10 characters and at most 2000000000, 360 allows up to 10
     * characters and at most 200000000000, and any other currency allows 8 characters with only a
     * parse check. A leading zero is always refused. Example: 704 with "2500000000" reports
     * AMOUNT_OUT_OF_LIMIT.
     */
    private boolean checkAmount(String tradeAmount) {
        boolean f = true;
        cancelAmountFlag = false;
        // An empty amount is accepted only for transaction code 05.
        if (tradeAmount == null || "".equals(tradeAmount)) {
            if (!transactionCode.equals("05")) {
                onError(Error.INPUT_INVALID);
                f = false;
            }
        } else if ("FFFFFFFF".equals(tradeAmount)) {
            cancelAmountFlag = true;
        } else if ("00000000".equals(tradeAmount)) {
            amount = "";
        } else {
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
                    f = false;
                    onError(Error.INPUT_INVALID);
                    return f;
                } else {
                    try {
                        long l = Long.parseLong(tradeAmount);
                        if (l < 0 || l > 2000000000) {
                            f = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLog.d("amount out of limit");
                        } else {
                            f = true;
                        }
                    } catch (NumberFormatException ex) {
                        AppLog.d("amount format error");
                        f = false;
                        onError(Error.INPUT_INVALID_FORMAT);
                    }
                }
            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
                    f = false;
                    onError(Error.INPUT_INVALID);
                } else {
                    try {
                        long l = Long.parseLong(tradeAmount);
                        if (l < 0 || l > 200000000000l) {
                            f = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLog.d("amount out of limit");
                        } else {
                            f = true;
                        }
                    } catch (NumberFormatException ex) {
                        AppLog.d("amount format error");
                        f = false;
                        onError(Error.INPUT_INVALID_FORMAT);
                    }
                }
            } else {
                if (tradeAmount.length() > 8 || tradeAmount.startsWith("0")) {
                    f = false;
                    onError(Error.INPUT_INVALID);
                } else {
                    try {
                        Long.parseLong(tradeAmount);
                    } catch (NumberFormatException ex) {
                        AppLog.d("amount format error");
                        f = false;
                        onError(Error.INPUT_INVALID_FORMAT);
                    }
                }
            }
        }
        return f;
    }

    /**
     * Cashback is required: empty gives INPUT_INVALID_FORMAT, more than 8 characters or a leading
     * zero gives INPUT_INVALID, and the rest must parse as an int.
     */
    private boolean checkCashback(String cashbackAmount) {
        boolean f = true;
        if (cashbackAmount == null || "".equals(cashbackAmount)) {
            AppLog.d("amount format error");
            f = false;
            onError(Error.INPUT_INVALID_FORMAT);
        } else {
            if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
                f = false;
                onError(Error.INPUT_INVALID);
            } else {
                try {
                    Integer.parseInt(cashbackAmount);
                } catch (NumberFormatException ex) {
                    AppLog.d("amount format error");
                    f = false;
                    onError(Error.INPUT_INVALID_FORMAT);
                }
            }
        }
        return f;
    }

    protected boolean isPosDisplayAmountFlag() {
        return posDisplayAmountFlag;
    }

    protected void setPosDisplayAmountFlag(boolean posFlag) {
        this.posDisplayAmountFlag = posFlag;
    }

    /**
     * Stores the inputs and turns the transaction type into the hex text that doAmountTrade and
     * checkAmount compare against, for example CASHBACK becomes 0x04, which gives "04". It then
     * calls amountInput.notifyAmountSet.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, QPOSService.TransactionType transactionType) {
        AppLog.d("setAmount");
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        AppLog.d("transactionType :" + transactionTypeCode(transactionType));
        transactionCode = HexUtil.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
        setPosDisplayAmountFlag(true);
        AppLog.d("setAmount tradeType: " + transactionCode);
        amountInput.notifyAmountSet();
    }

    /**
     * UPDATE_PIN needs a cast because 0xF0 is beyond byte's signed range. PBOCLOG and
     * ECQ_INQUIRE_LOG share 0x0A.
     */
    private byte transactionTypeCode(QPOSService.TransactionType tradeType) {
        // unknown types fall back to goods
        byte transactionCode = 0x01;
        if (tradeType == QPOSService.TransactionType.GOODS) {
            transactionCode = 0x01;
        } else if (tradeType == QPOSService.TransactionType.SERVICES) {
            transactionCode = 0x02;
        } else if (tradeType == QPOSService.TransactionType.CASH) {
            transactionCode = 0x03;
        } else if (tradeType == QPOSService.TransactionType.CASHBACK) {
            transactionCode = 0x04;
        } else if (tradeType == QPOSService.TransactionType.INQUIRY) {
            transactionCode = 0x05;
        } else if (tradeType == QPOSService.TransactionType.TRANSFER) {
            transactionCode = 0x06;
        } else if (tradeType == QPOSService.TransactionType.ADMIN) {
            transactionCode = 0x07;
        } else if (tradeType == QPOSService.TransactionType.CASHDEPOSIT) {
            transactionCode = 0x08;
        }
        else if (tradeType == QPOSService.TransactionType.PAYMENT) {
            transactionCode = 0x09;
        } else if (tradeType == QPOSService.TransactionType.PBOCLOG || tradeType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
            transactionCode = 0x0A;
        } else if (tradeType == QPOSService.TransactionType.SALE) {
            transactionCode = 0x0b;
        } else if (tradeType == QPOSService.TransactionType.PREAUTH) {
            transactionCode = 0x0c;
        } else if (tradeType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            transactionCode = 0x10;
        } else if (tradeType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            transactionCode = 0x11;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            transactionCode = 0x12;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            transactionCode = 0x13;
        } else if (tradeType == QPOSService.TransactionType.REFUND) {
            transactionCode = 0x14;
        } else if (tradeType == QPOSService.TransactionType.UPDATE_PIN) {
            transactionCode = (byte) 0xF0;
        }
        return transactionCode;
    }

    protected enum DoTradeMode {
        COMMON, IS_DEBIT_OR_CREDIT;
    }

    private boolean judgeDebitOrCredit = false;
    protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

    public void setJudgeDebitOrCreditFlag(boolean doTradeFlag) {
        this.judgeDebitOrCredit = doTradeFlag;
    }

    /**
     * judgeDebitOrCredit overrides the argument: while it is set, every call stores
     * IS_DEBIT_OR_CREDIT.
     */
    private void setDoTradeMode(DoTradeMode doTradeMode) {
        if (judgeDebitOrCredit) {
            this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = doTradeMode;
        }
    }


    /**
     * Every method is invoked on the handler's thread. onFingerPrintTranmis receives null when the
     * info reply carries a nonzero sub-code.
     */
    public interface DspFingerPrintListener {

        void onRequestSetAmount();

        void onRequestNoQposDetected();

        void onError(Error error);

        void onLcdShowCustomDisplay(boolean isSuccess);


        void onFingerPrintTranmis(Hashtable<String, String> daString);


        void onQposInfoResult(Hashtable<String, String> deviceInfoData);
    }
}
