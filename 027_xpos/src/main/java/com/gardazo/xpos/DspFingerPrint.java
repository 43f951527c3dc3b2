/*
 * Drives an attached device over a Bluetooth or USB CDC-ACM channel: it frames fingerprint
 * commands, queries device info, shows LCD text and starts amount-based trades, reporting each
 * result to a listener through a Handler. The single instance from getInstance owns the channel in
 * posDevice. A public request passes checkPosReady, opens the channel with openPos and stores its
 * frame in data and timeout; doBusinessMode then picks a status code that runTradeStatus hands to
 * a new thread. That thread sends the command, checkCmdId vets the reply, and a result callback
 * calls disconnect before posting to the listener; disconnect closes the channel when
 * automaticDisconnect is true and clears tradeFlag. tradeFlag marks the one operation in flight, a
 * second request while it is set cancels the first through the exit path, and commandSeq numbers
 * fingerprint frames 0 to 255, stepping back on timeouts and unknown replies.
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

import java.util.Hashtable;
import java.util.List;

public class DspFingerPrint {

    /**
     * Active channel, set by setPosMode through initBluetoothPos or initUsbPos; initListener and
     * the operations that reach openPos need it set first.
     */
    protected BluetoothChannelBase posDevice = null;

    /**
     * Busy flag for the single operation allowed at a time: set by doBusinessMode and
     * connectBluetooth, kept true by checkCmdId on an accepted reply, cleared by disconnect.
     */
    private boolean tradeFlag = false;
    /**
     * True after checkTradeAmount sees FFFFFFFF; checkTradeAmount clears it on entry and
     * disconnect clears it too.
     */
    private boolean amountUnset = false;
    protected DspFingerPrintListener listener;
    private static final String SDK_VERSION = "1.1.0";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    private Context context;
    /**
     * Built frame and wait time handed from the public fingerprint methods to the worker thread,
     * which reads them in handleTradeStatus; a later request overwrites both.
     */
    private String data = "";
    private int timeout;
    private boolean posExistFlag = false;
    private TradeResultHandler tradeProcessor;
    private AmountController amountController;
    private BluetoothScanner bluetoothScanner;
    /**
     * Created by getInstance; callbacks run on it and posDevice.setFingerPrint is given it.
     */
    private static DspFingerPrint instance;
    private String lastBluetoothAddress = "";
    /**
     * Static, so the mode survives across getInstance calls; setPosMode skips rebuilding the
     * channel when asked for the mode already stored.
     */
    private static CommunicationMode communicationMode;
    protected Handler handler;
    private static final boolean DEBUG_FLAG = false;
    private String lcdShowCustomDisplayStr = "";
    /**
     * Shared by lcdShowCustomDisplay and doTrade, which each overwrite it: the LCD command carries
     * it and showCustomDisplay sleeps that many seconds, while trades pass it to the trade
     * routine.
     */
    private int lcdTimeout = 60;
    /**
     * Chooses console.doTrade over tradeProcessor.doTradeDsp in doKeyboardTrade and skips the exit
     * command in resetPosStatus.
     */
    private boolean isByGood = false;
    private boolean displayAmountFlag = true;

    /**
     * While true, doTrade2 goes through doKeyboardTrade, which waits for setAmount before trading.
     */
    private static boolean useConsoleTrade = true;
    private String unusedStr = "";
    private String tradeAmount = "";
    private String cashbackAmount = "";
    private String tradeType;
    private Context appContext;
    private String currencyCode = "";
    private String tradeData = "";
    private String tradeExtraData = "";
    private String tradeAuxData = "";

    private UsbDevice usbDevice;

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
     * Binds a USB device to the USB channel and opens it. A null argument falls back to the device
     * stored by setUsbDevice, and if none is stored the listener hears onRequestNoQposDetected.
     * posDevice must be the UsbPosDevice set up for USB_OTG_CDC_ACM mode because of the cast. A
     * null posDevice or a failed open ends in onRequestQposDisconnected.
     */
    public void openUsb(UsbDevice usbDevice) {
        AppLogger.debug("openUsb begin--");
        if (posDevice != null) {
            if (usbDevice == null) {
                usbDevice = getUsbDevice();
                if (usbDevice == null) {
                    setPosExistFlag(false);
                    onRequestNoQposDetected();
                    return;
                }
            }
            ((UsbPosDevice) posDevice).setUsbDevice(usbDevice);

            boolean f = posDevice.open();
            AppLogger.info("UsbSerialPort open f: " + f);
            setPosExistFlag(f);
            if (f) {
                // onRequestQposConnected runs disconnect, so with automaticDisconnect true the
                // port closes again right after the connected report; later operations reopen it
                // through openPos.
                onRequestQposConnected();
                return;
            }
        }
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Closes the port directly, regardless of automaticDisconnect, and always reports a
     * disconnect, even when no channel exists.
     */
    public void closeUsb() {
        if (posDevice != null) {
            posDevice.close();
        }
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    private DspFingerPrint() {

    }

    /**
     * Creates the shared instance on first use and applies mode on every call. Returns null when
     * setPosMode rejects the mode; otherwise every caller gets the same instance and so shares its
     * channel, listener and flags.
     */
    public static DspFingerPrint getInstance(CommunicationMode mode) {
        if (instance == null) {
            instance = new DspFingerPrint();
        }
        boolean f = instance.setPosMode(mode);
        AppLogger.debug("DspFingerPrint------:" + instance);
        if (!f) return null;
        return instance;
    }

    /**
     * Records the context for SDK setup, then attaches it to the channel. SdkUtil.init runs before
     * the null check, so it is called even with a null context. Returns true at once when the same
     * context is already set, false for a null context or when no channel exists yet, and
     * otherwise what attachContext returns. Switching to a different context on an audio channel
     * first closes it through closeAudio.
     */
    public boolean setConext(Context context) {
        appContext = context;
        String v = QPOSService.getSdkVersion();
        SdkUtil.init(context, v);
        if (context == null) return false;
        if (this.context != null && this.context.equals(context)) return true;

        if (posDevice == null) {
            AppLogger.verbose("audio---pos null--------------");
            return false;
        }

        if (this.context != null && !this.context.equals(context)) {
            if (posDevice instanceof AudioPosDevice) {
                closeAudio();
            } else {
                AppLogger.verbose("setConext nnnnnnnn----------------- ");
            }
        }

        this.context = context;
        boolean f = posDevice.attachContext(context);
        return f;
    }

    /**
     * Disconnects, then unregisters the headset receiver if one is held, dropping the reference so
     * a repeated call does not unregister twice.
     */
    public void closeAudio() {
        disconnect("closeAudio");
        if (context == null) return;
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Call after getInstance and after a context is set: the audio branch reads context, and
     * posDevice.setFingerPrint needs the channel. The handler given here is where every listener
     * callback is posted, so callbacks run on its thread.
     */
    public void initListener(Handler handler, DspFingerPrintListener listener) {
        this.listener = listener;
        this.handler = handler;

        if (posDevice instanceof AudioPosDevice) {
            AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean f = localAudioManager.isWiredHeadsetOn();
            if (f) setVolume(context);
        }
        posDevice.setFingerPrint(instance);
    }

    protected static CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        DspFingerPrint.communicationMode = communicationMode;
        SdkUtil.setMode(String.valueOf(DspFingerPrint.communicationMode));
    }

    /**
     * Does nothing when mode matches the stored one, keeping the current channel. Otherwise it
     * stores the mode first and builds a channel for BLUETOOTH or USB_OTG_CDC_ACM; any other mode
     * returns false with posDevice left as it was.
     */
    public boolean setPosMode(CommunicationMode mode) {
        AppLogger.verbose("[DspFingerPrint]->setPosMode");
        if (getCommunicationMode() == mode) {
            return true;
        } else {
            instance.setCommunicationMode(mode);
            if (CommunicationMode.BLUETOOTH == mode) {
                instance.initBluetoothPos();
            } else if (CommunicationMode.USB_OTG_CDC_ACM == mode) {
                instance.initUsbPos();
            } else {
                return false;
            }
        }
        AppLogger.verbose("setPosMode: this.context: " + context);
        return true;
    }

    private void initUsbPos() {
        posDevice = UsbPosDevice.getInstance();
        setPosExistFlag(false);
    }

    /**
     * Both branches take BluetoothChannel.getInstance(); they differ only in that an already
     * connected channel keeps posExistFlag, while otherwise the flag is cleared so the next
     * operation opens the link.
     */
    private void initBluetoothPos() {
        if (posDevice != null && getBluetoothState()) {
            posDevice = null;
            posDevice = BluetoothChannel.getInstance();
        } else {
            posDevice = BluetoothChannel.getInstance();
            setPosExistFlag(false);
        }
    }

    /**
     * Runs on a worker thread after the readiness check; the parsed fields arrive through
     * onQposInfoResult.
     */
    public void getQposInfo() {
        if (!checkPosReady()) {
            return;
        }
        doBusinessMode(BusinessMode.BusinessMode_GET_POS_INFO);
    }

    /**
     * Blocking calls on the caller's thread that skip checkPosReady and return null on failure; 1
     * selects the serial number and 2 the module number in queryModuleSerial.
     */
    public String getSerialNumber() {
        return getModuleAndSerial("0501002F", 20, 1);
    }

    public String getModuleNumber() {
        return getModuleAndSerial("0501002F", 20, 2);
    }

    /**
     * Reports the channel's own connected state whatever the transport; false when no channel
     * exists.
     */
    public boolean getBluetoothState() {
        AppLogger.verbose("DspFingerPrint getBluetoothState");
        if (posDevice == null) return false;
        boolean connected = posDevice.isConnected();
        AppLogger.verbose("getBluetoothState ======== " + connected);
        return connected;
    }

    public boolean isSetVolumeFlag() {
        return setVolumeFlag;
    }

    public void setVolumeFlag(boolean isSetVolume) {
        setVolumeFlag = isSetVolume;
    }

    /**
     * Posts to handler without a null check, so handler must be set by initListener or
     * checkPosReady before a scan reports back.
     */
    protected void onRequestDeviceScanFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRequestDeviceScanFinished();
            }
        });
    }

    protected void onDeviceFound(final BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDeviceFound(device);
            }
        });
    }

    /**
     * Creates the scanner on first use, bound to the shared instance, and stops any scan still
     * running before starting one that lasts time. Found devices and the end of the scan come back
     * through onDeviceFound and onRequestDeviceScanFinished.
     */
    public void scanQPos2Mode(Context context, long time) {
        this.context = context;
        if (bluetoothScanner == null && instance != null)
            bluetoothScanner = BluetoothScanner.getInstance(instance);
        bluetoothScanner.stopScan();
        bluetoothScanner.scanQPos2Mode(context, time);
    }

    private void stopBluetoothScan() {
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
        }
    }

    public void stopScanQPos2Mode() {
        stopBluetoothScan();
    }

    private List<BluetoothDevice> deviceList;

    /**
     * Copies the scanner's current list into deviceList; before any scanner exists it returns
     * null, later the last list taken.
     */
    public List<BluetoothDevice> getDeviceList() {
        if (bluetoothScanner != null) deviceList = bluetoothScanner.getDeviceList();
        return deviceList;
    }

    private Context getContext() {
        return context;
    }

    private HeadsetPlugReceiver headsetReceiver = null;

    /**
     * Adjusts volume through SdkUtil only while setVolumeFlag is true, which it is by default;
     * initListener and the headset receiver call it.
     */
    public void setVolume(Context context) {
        if (!isSetVolumeFlag()) {
            return;
        }
        SdkUtil.adjustVolume();

    }

    private boolean setVolumeFlag = true;

    protected boolean isTradeFlag() {
        return tradeFlag;
    }

    protected void setTradeFlag(boolean tradeFlag) {
        AppLogger.verbose("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
        this.tradeFlag = tradeFlag;
    }

    /**
     * Every error except DEVICE_BUSY disconnects first, closing the channel and clearing
     * tradeFlag. DEVICE_BUSY leaves link and flag alone, since it is reported when another
     * operation holds or is releasing the device.
     */
    protected void onError(final Error errorState) {
        if (errorState != Error.DEVICE_BUSY) {
            disconnect("onError");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(errorState);
            }
        });
    }

    /**
     * When false, disconnect only resets flags and state and leaves the channel open between
     * operations; closeDevice and an unplugged headset set it back to true.
     */
    private boolean automaticDisconnect = true;

    public void setAutomaticDisconnect(boolean flag) {
        automaticDisconnect = flag;
    }

    /**
     * Forces automaticDisconnect to true so the channel really closes; it stays true afterwards.
     */
    public void closeDevice() {
        automaticDisconnect = true;
        disconnect("closeDevice");
    }

    /**
     * disconnect moves it to DISCONNECTING then DISCONNECTED; checkPosReady and doBusinessMode
     * wait while it reads DISCONNECTING and give up with UNKNOWN if resetPosStatus sets UNKNOW
     * meanwhile.
     */
    private ConnectState connectState = ConnectState.UNKNOW;
    /**
     * Sequence number of the next fingerprint frame, 0 to 255: buildFingerCommand wraps it at 256,
     * link loss and resets set it to 0, and timeouts step it back.
     */
    private int commandSeq = 0;
    private String fingerCmdData = "";

    public void setPosExistFlag(boolean posExistFlag) {
        this.posExistFlag = posExistFlag;
    }

    /**
     * RESETING while a busy operation is being cancelled or resetPosStatus runs; doBusinessMode
     * then answers DEVICE_BUSY, and checkCmdId stays quiet about missing replies. The exit handler
     * and resetPosStatus set RESETED.
     */
    private ResetState resetState = ResetState.INIT;
    /**
     * Status code last queued by doBusinessMode or runTradeStatus; handleTradeStatus maps it to
     * the work done on the worker thread.
     */
    private int tradeStatus = 0;
    private String cardInfo = "";
    private String extraInfo = "";

    /**
     * Common teardown for every result callback and error path; the name argument only goes to the
     * log. Exceptions from close are printed and swallowed so the flags below are always reset.
     */
    protected void disconnect(String functionname) {
        AppLogger.verbose("<<<<<<<<<<<<disConnect start: " + functionname);
        connectState = ConnectState.DISCONNECTING;
        try {
            if (posDevice != null) {
                if (automaticDisconnect) {
                    posDevice.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        amountUnset = false;
        setTradeFlag(false);
        AppLogger.verbose("disConnect end>>>>>>>>>>>");
        connectState = ConnectState.DISCONNECTED;
    }

    /**
     * Same as connectBluetooth with the caller choosing auto-bond and bond time; its result is
     * returned unchanged.
     */
    public boolean connectBluetoothDevice(boolean auto, int bondtime, String blueToothAddress) {
        boolean f = connectBluetooth(auto, bondtime, blueToothAddress);
        if (!f) {
            return f;
        }
        return true;
    }

    protected void onRequestSetAmount() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRequestSetAmount();
            }
        });
    }

    /**
     * Ends any busy operation, restarts frame numbering at 0 for the next link and marks the
     * device absent before notifying. Returns quietly when no handler is set yet.
     */
    protected void onRequestQposDisconnected() {
        AppLogger.verbose("onRequestQposDisconnected");
        if (isTradeFlag()) {
            disconnect("onRequestQposDisconnected");
            setTradeFlag(false);
        }
        commandSeq = 0;
        setPosExistFlag(false);
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    try {
                        // This 500 ms sleep runs on the handler's thread, delaying the callback
                        // and anything queued behind it.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    listener.onRequestQposDisconnected();
                } else {
                    Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
                }
            }
        });
    }

    /**
     * Rejects the call with DEVICE_BUSY while an operation runs, and with UNKNOWN unless the
     * channel is one of the three Bluetooth channel classes. A non-empty address is remembered and
     * connected to only when the channel holds no address or a different one, so repeating the
     * current address reuses the link. tradeFlag is then held for the span of
     * finishBluetoothConnect. A null or empty address still goes to connect and ends in
     * onRequestQposDisconnected with false; disconnectBT relies on this.
     */
    private boolean connectBluetooth(boolean auto, int bondtime, String blueToothAddress) {
        AppLogger.verbose("DspFingerPrint connectBT blueToothAddress: " + blueToothAddress);
        if (posDevice == null)
            return false;

        if (isTradeFlag()) {// 交易开始 避免多次重复连接
            onError(Error.DEVICE_BUSY);
            return false;
        }

        posDevice.setAutoBondBeforeConnect(auto);
        posDevice.setBondTime(bondtime);

        if (posDevice instanceof BluetoothTwoModeChannel || posDevice instanceof BluetoothFourModeChannel ||
                posDevice instanceof BluetoothChannel) {
        } else {
            AppLogger.debug("connectBT: is not VPosBluetooth");
            onError(Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }

        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            lastBluetoothAddress = blueToothAddress;
            if (posDevice.getDeviceAddress() != null && !posDevice.getDeviceAddress().equals("")) {
                if (!blueToothAddress.equals(posDevice.getDeviceAddress())) {
                    AppLogger.info(">>>>>>>>>>>>>two buletooth");
                    posDevice.connect(blueToothAddress);
                } else {

                }
            } else {
                AppLogger.info("++++++++++++++++++++++++++");
                posDevice.connect(blueToothAddress);
            }

            setTradeFlag(true);
            finishBluetoothConnect();
            return true;
        } else {
            //没有找到蓝牙
            posDevice.connect(blueToothAddress);
            onRequestQposDisconnected();
            return false;
        }
    }

    /**
     * Makes one open attempt; on success it marks the device present and reports connected, which
     * in turn disconnects when automaticDisconnect is true. A failed open is reported inside
     * openPos, and an exception becomes UNKNOWN.
     */
    private void finishBluetoothConnect() {
        try {
            boolean f = openPos(1);

            AppLogger.verbose("connect bluetooth end");
            setTradeFlag(false);
            if (f) {
                setPosExistFlag(true);
                onRequestQposConnected();
            }
        } catch (Exception e) {
            onError(Error.UNKNOWN);
        }
    }

    /**
     * Like the other result callbacks below, it disconnects before posting, so the listener sees
     * tradeFlag cleared and, with automaticDisconnect, the channel closed.
     */
    protected void onLcdShowCustomDisplay(final boolean isSuccess) {
        disconnect("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLcdShowCustomDisplay(isSuccess);
            }
        });
    }

    protected void onFingerPrintTranmis(final Hashtable<String, String> daString) {
        disconnect("onFingerPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFingerPrintTranmis(daString);
            }
        });
    }

    protected void onFingerErollPrintTranmis(final String daString) {
        disconnect("onFingerErollPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFingerErollPrintTranmis(daString);
            }
        });

    }

    protected void onFingerPenetrate(final String daString) {
        disconnect("onFingerErollPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFingerPenetrate(daString);
            }
        });
    }

    /**
     * Receives the map built by queryDeviceInfo.
     */
    protected void onQposInfoResult(final Hashtable<String, String> deviceInfoData) {
        disconnect("onQposInfoResult");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onQposInfoResult(deviceInfoData);
            }
        });
    }

    /**
     * Marks the device present, then disconnects, so a connect report leaves the channel closed
     * unless automaticDisconnect is false; each operation reopens it through openPos.
     */
    protected void onRequestQposConnected() {
        AppLogger.verbose("onRequestQposConnected");
        setPosExistFlag(true);
        disconnect("onRequestQposConnected");

        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRequestQposConnected();
                else Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
            }
        });
    }

    /**
     * Quietly ends any busy operation and hands the channel an empty address before marking the
     * device absent and notifying; posDevice must be set, since it is used without a null check.
     */
    protected void onRequestNoQposDetected() {
        AppLogger.verbose("onRequestNoQposDetected");
        if (instance == null)
            return;

        if (isTradeFlag()) {
            disconnect("onRequestNoQposDetected");
            setTradeFlag(false);
        }
        posDevice.connect("");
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
     * Opens the channel and returns whether it worked; a null channel or an exception counts as
     * failure. On failure the listener normally hears onRequestNoQposDetected and tradeFlag is
     * cleared. The exception is a CdcAcmPosDevice that is not ready while auto-bond is on: then
     * false comes back with no callback and the flag untouched.
     */
    private boolean openPos(int count) {
        boolean f = false;
        // only a single open attempt is made, whatever the caller asks for
        count = 1;
        try {
            int i = 0;
            while (i < count) {
                if (posDevice != null) {
                    f = posDevice.open();
                    if (f) {
                        break;
                    }
                } else {
                    break;
                }
                if (count > 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
        } catch (Exception e) {
            AppLogger.verbose("open exception");
            f = false;
            e.printStackTrace();
        }
        if (!f) {
            if (posDevice instanceof CdcAcmPosDevice) {
                if (((CdcAcmPosDevice) posDevice).isReady() == false) {
                    if (posDevice.isAutoBondBeforeConnect()) {
                        return f;
                    }
                }
            }
            onRequestNoQposDetected();
            AppLogger.verbose("bollean open false");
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

    /**
     * Runs on the worker thread for status 30017 and reopens the channel first, since an earlier
     * callback may have closed it.
     */
    private void doLcdShowCustomDisplay() {
        if (!openPos(1))
            return;

        showCustomDisplay(posDevice);
    }

    public void clearBluetoothBuffer() {
        if (bluetoothScanner != null) bluetoothScanner.clearBuffer();
    }

    /**
     * Goes through getFingerTrasmission, so the reply arrives via onFingerPrintTranmis parsed into
     * product, sensor and software text.
     */
    public void getFingerInfo(int timeout) {
        getFingerTrasmission("0501002F", timeout);
    }

    /**
     * Wraps a hex payload into a frame of 00000261, the sequence byte, the escaped payload, the
     * CRC and 1B03. The CRC covers the raw payload bytes before escaping. Each call uses
     * commandSeq and then increments it, so a frame built but never sent still consumes a number.
     * E.g. payload 0511 at sequence 3 gives 00000261 + 03 + 051B12 + crc + 1B03.
     */
    private String buildFingerCommand(String data) {
        String seqHex = "";
        // Sequence numbers run 0 to 255; 256 wraps to 0 before use.
        if (commandSeq == 256) commandSeq = 0;
        // Values below 16 get a leading zero, so 10 becomes "0a"; Integer.toHexString gives
        // lowercase digits.
        if (commandSeq >= 0 && commandSeq < 16) seqHex = "0" + Integer.toHexString(commandSeq);
        else {
            // 17, 19 and 27 are the bytes 11, 13 and 1B, so the sequence byte follows the same
            // 1B-prefix escape as the payload below: 17 gives 1B12, 19 gives 1B14, 27 gives 1B1B.
            if (commandSeq == 17) seqHex = "1B12";
            else if (commandSeq == 27) seqHex = "1B1B";
            else if (commandSeq == 19) seqHex = "1B14";
            else seqHex = Integer.toHexString(commandSeq);
        }

        // dataLen counts bytes at two hex digits each, so 0501002F gives 4.
        int dataC = calcCrc16(ByteUtil.hexToBytes(data), data.length() / 2);
        // Swaps the two CRC bytes so the low byte goes first, e.g. 0x1234 becomes 0x3412; the
        // value stays within 16 bits because calcCrc16 masked it.
        dataC = (dataC & 0xff) << 8 | dataC >> 8;
        String crc = Integer.toHexString(dataC);
        // Adds leading zeros up to four digits, e.g. 0xa12 becomes "0a12".
        while (crc.length() < 4) {
            crc = "0" + crc;
        }

        AppLogger.debug("dataC: " +
                Integer.toHexString(dataC));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            sb.append(data.charAt(i));
        }
        // escape the bytes 11, 13 and 1B in the payload
        int len = sb.length();
        // len grows by 2 with each insertion so the loop reaches the end of the lengthened buffer,
        // and pairs stay aligned because each insertion adds exactly two digits. Matching is
        // case-sensitive: only the uppercase pair 1B is escaped, not 1b.
        for (int j = 0; j < len; j += 2) {
            String pair = sb.substring(j, j + 2);
            // After 11 becomes 1B12 the next pair checked is 12, which is never escaped, so no
            // extra skip is needed; the same holds for 13 and 14.
            if (pair.equals("11")) {
                len += 2;
                sb.replace(j, j + 2, "1B");
                sb.insert(j + 2, "12");
            } else if (pair.equals("13")) {
                len += 2;
                sb.replace(j, j + 2, "1B");
                sb.insert(j + 2, "14");
            } else if (pair.equals("1B")) {
                len += 2;
                sb.replace(j, j + 2, "1B");
                sb.insert(j + 2, "1B");
                // Skips the inserted 1B; without this the loop would see it next and escape it
                // again without end.
                j += 2;
            }
        }
        data = sb.toString();
        AppLogger.debug("data s: " +
                data);
        // The CRC digits are appended unescaped.
        data = "00000261" + seqHex + data + crc + "1B03";
        commandSeq++;
        AppLogger.debug("data e: " +
                data + " ===a: " + commandSeq);
        return data;
    }

    /**
     * Builds the frame on the caller's thread and runs Business_DspFingerPrint_Capture, which
     * doBusinessMode maps to status 30062; the worker runs doFingerEnrollCapture, and the listener
     * gets onFingerErollPrintTranmis, not onFingerPrintTranmis.
     */
    public void FingerTrasmission(String data, int timeout) {
        if (!checkPosReady())
            return;

        if (!openPos(1))
            return;

        this.data = buildFingerCommand(data);
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        doBusinessMode(BusinessMode.Business_DspFingerPrint_Capture);
    }

    /**
     * Maps to status 30065; the reply reaches onFingerPenetrate with its first 5 and last 2 bytes
     * removed.
     */
    public void FingerPenetrate(String data, int timeout) {
        if (!checkPosReady())
            return;

        if (!openPos(1))
            return;

        this.data = buildFingerCommand(data);
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        doBusinessMode(BusinessMode.Business_DspFingerPrint_Penetrate);
    }

    /**
     * Maps to status 30064, whose worker parses product, sensor and software text and reports
     * through onFingerPrintTranmis.
     */
    public void getFingerTrasmission(String data, int timeout) {
        fingerCmdData = data;
        if (!checkPosReady())
            return;

        if (!openPos(1))
            return;

        this.data = buildFingerCommand(data);
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        doBusinessMode(BusinessMode.Business_GetDspFingerPrint_Info);
    }

    /**
     * Synchronous: opens the channel, builds the frame and waits on this thread for the reply,
     * returning the text chosen by i, or null. It bypasses checkPosReady and doBusinessMode, so it
     * neither waits for nor tests tradeFlag.
     */
    public String getModuleAndSerial(String data, int timeout, int i) {
        if (!openPos(1))
            return null;

        this.data = buildFingerCommand(data);
        this.timeout = timeout;
        return queryModuleSerial(this.data, timeout, i);
    }

    /**
     * Sends one finger frame and waits up to timeout for the reply. Returns null when no reply
     * came; callers run checkCmdId on what it returns.
     */
    private PosResponse sendFingerCommand(BluetoothChannelBase pos, String paras, int timeout) {
        PosCommand cmd = null;
        PosResponse response = null;
        // The command's timeout field is 10 more than the receive wait: for timeout 20 the command
        // carries 30 and this side waits 20.
        cmd = new PosCommand(0x41, 0xa0, 10 + timeout, ByteUtil.hexToBytes(paras));
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(timeout);
        if (response == null) return null;
        AppLogger.verbose("uc:result++++" + ByteUtil.bytesToInt(new byte[]{response.getResultCode()}));
        // Result code 181 triggers one liveness probe, a reset of commandSeq and a single resend
        // of the same frame, still carrying its original sequence byte; commandSeq is 1
        // afterwards. If the probe gets no reply, null is returned.
        if (ByteUtil.bytesToInt(new byte[]{response.getResultCode()}) == 181) {
            boolean fa = checkPosAlive(pos, false);
            if (!fa) return null;
            commandSeq = 0;
            AppLogger.info("this.data+++++++" + data);
            AppLogger.info("paras:+++" + paras);
            cmd = new PosCommand(0x41, 0xa0, 10 + timeout, ByteUtil.hexToBytes(paras));
            pos.sendCommand(cmd);
            response = pos.receiveCommandWaitResult2(timeout);
            commandSeq++;
            return response;
        } else
            return response;
    }

    /**
     * Worker step for status 30064. The reply hex is searched for tags 29, 2B and 2A in that
     * order, each followed by four hex digits that ByteUtil.reverseHex turns into the value's byte
     * count, then the value read as ASCII; a parsed count of 5 takes the next 10 hex digits. Each
     * later search starts after the previous value. With none of the tags the map stays empty and
     * is still delivered when the result code is 0; a non-zero code delivers null.
     */
    private void doFingerPrintCapture(String paras, int timeout) {
        PosResponse response = sendFingerCommand(posDevice, paras, timeout);
        AppLogger.debug("uc: " + response);
        boolean f = checkCmdId(response);
        if (!f) return;

        Hashtable<String, String> fingerId = new Hashtable<String, String>();
        String hex = ByteUtil.bytesToHex(response.readBytes(0, response.length()));
        if (hex.contains("29") || hex.contains("2B") || hex.contains("2A")) {
            int productIndex = hex.indexOf("29");
            int produceLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(productIndex + 2, productIndex + 6)), 16);
            String productInstro = hex.substring(productIndex + 6, productIndex + 6 + produceLen * 2);
            productInstro = ByteUtil.hexToAscii(productInstro);

            hex = hex.substring(productIndex + 6 + produceLen * 2);
            int sensorIndex = hex.indexOf("2B");
            int sensorLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(sensorIndex + 2, sensorIndex + 6)), 16);
            String sensorPro = hex.substring(sensorIndex + 6, sensorIndex + 6 + sensorLen * 2);
            sensorPro = ByteUtil.hexToAscii(sensorPro);

            hex = hex.substring(sensorIndex + 6 + sensorLen * 2);
            int softIndex = hex.indexOf("2A");
            int softLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(softIndex + 2, softIndex + 6)), 16);
            String softPro = hex.substring(softIndex + 6, softIndex + 6 + softLen * 2);
            softPro = ByteUtil.hexToAscii(softPro);

            fingerId.put("productPro", productInstro);
            fingerId.put("sensorPro", sensorPro);
            fingerId.put("softwarePro", softPro);
        }

        if (response.getResultCode() == 0x00 && fingerId != null) onFingerPrintTranmis(fingerId);
        else onFingerPrintTranmis(null);
    }

    /**
     * Parses the same three tagged values as doFingerPrintCapture, then cuts the module text from
     * "Product Name:" up to "Board" and the serial from "OEM S/N:" up to "OEM P/N:" in the product
     * value. Each result starts with its own label, e.g. "OEM S/N:" followed by the number, and
     * both labels of a pair must be present. With result code 0, i of 1 returns the serial and 2
     * the module, and a reply without the tags returns "". Otherwise null.
     */
    private String queryModuleSerial(String paras, int timeout, int i) {
        String serialNumber = "";
        String moduleNumber = "";
        String productInstro = "";
        PosResponse response = sendFingerCommand(posDevice, paras, timeout);
        AppLogger.debug("uc: " + response);
        boolean f = checkCmdId(response);
        if (!f) return null;
        Hashtable<String, String> fingerId = new Hashtable<String, String>();
        String hex = ByteUtil.bytesToHex(response.readBytes(0, response.length()));
        if (hex.contains("29") || hex.contains("2B") || hex.contains("2A")) {
            int productIndex = hex.indexOf("29");
            int produceLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(productIndex + 2, productIndex + 6)), 16);
            productInstro = hex.substring(productIndex + 6, productIndex + 6 + produceLen * 2);
            productInstro = ByteUtil.hexToAscii(productInstro);

            hex = hex.substring(productIndex + 6 + produceLen * 2);
            int sensorIndex = hex.indexOf("2B");
            int sensorLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(sensorIndex + 2, sensorIndex + 6)), 16);
            String sensorPro = hex.substring(sensorIndex + 6, sensorIndex + 6 + sensorLen * 2);
            sensorPro = ByteUtil.hexToAscii(sensorPro);

            hex = hex.substring(sensorIndex + 6 + sensorLen * 2);
            int softIndex = hex.indexOf("2A");
            int softLen = Integer.parseInt(ByteUtil.reverseHex(hex.substring(softIndex + 2, softIndex + 6)), 16);
            String softPro = hex.substring(softIndex + 6, softIndex + 6 + softLen * 2);
            softPro = ByteUtil.hexToAscii(softPro);
            AppLogger.verbose("sensorPro:" + sensorPro);

            int moduleIdfir = productInstro.indexOf("Product Name:");
            int moduleEnd = productInstro.indexOf("Board");

            int serialIdfir = productInstro.indexOf("OEM S/N:");
            int serialEnd = productInstro.indexOf("OEM P/N:");

            moduleNumber = productInstro.substring(moduleIdfir, moduleEnd);
            serialNumber = productInstro.substring(serialIdfir, serialEnd);
        }

        if (response.getResultCode() == 0x00 && productInstro != null) {
            if (i == 1) {
                disconnect("doGetSerialAndModuleInfo");
                return serialNumber;
            } else if (i == 2) {
                disconnect("doGetSerialAndModuleInfo");
                return moduleNumber;
            }
            return null;
        } else {
            disconnect("doGetSerialAndModuleInfo");
        }
        return null;
    }

    /**
     * Worker step for status 30062. Drops the first 10 and last 4 hex digits, i.e. 5 leading and 2
     * trailing bytes: a 12-byte reply of 24 digits keeps digits 10 to 19, five bytes. A reply
     * under 7 bytes makes substring throw, which handleTradeStatus turns into UNKNOWN.
     */
    private void doFingerEnrollCapture(String paras, int timeout) {
        PosResponse response = sendFingerCommand(posDevice, paras, timeout);
        AppLogger.debug("uc: " + response);
        boolean f = checkCmdId(response);
        if (!f) return;

        String hex = ByteUtil.bytesToHex(response.readBytes(0, response.length()));
        hex = hex.substring(10, hex.length() - 4);
        AppLogger.debug("a:" + hex);
        if (response.getResultCode() == 0x00) onFingerErollPrintTranmis(hex);
        else onFingerErollPrintTranmis(null);
    }

    /**
     * Same trimming as doFingerEnrollCapture, for status 30065.
     */
    private void doFingerPenetrate(String paras, int timeout) {
        PosResponse response = sendFingerCommand(posDevice, paras, timeout);
        AppLogger.debug("uc: " + response);
        boolean f = checkCmdId(response);
        if (!f) return;

        String hex = ByteUtil.bytesToHex(response.readBytes(0, response.length()));
        hex = hex.substring(10, hex.length() - 4);
        if (response.getResultCode() == 0x00) onFingerPenetrate(hex);
        else onFingerPenetrate(null);
    }

    /**
     * After a good reply this thread sleeps lcdTimeout seconds (60 by default). The callback has
     * already fired and disconnected, which cleared the trade flag.
     */
    private void showCustomDisplay(BluetoothChannelBase pos) {

        byte[] paras = ByteUtil.hexToBytes(getLcdShowCustomDisplayStr());
        PosCommand cmd = new PosCommand(0x41, 0x10, lcdTimeout, paras);
        pos.sendCommand(cmd);
        // Waits 5 seconds for the acknowledgement, independent of lcdTimeout.
        PosResponse response = pos.receiveCommandWaitResult2(5);
        boolean f = checkCmdId(response);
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
     * Builds the display payload as alignment byte, text and a trailing 00: centre alignment with
     * text 414243 gives 4041424300. lcdFont goes through hexToBytes, so it must be hex digits, and
     * an empty or null text leaves the payload empty. timeout overwrites lcdTimeout, which doTrade
     * also uses.
     */
    public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign, String lcdFont, int timeout) {
        if (!checkPosReady())
            return;
        String align = "00";
        if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) align = "00";
        else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) align = "20";
        else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) align = "40";
        else align = "00";

        String str = "";
        if (lcdFont == null || "".equals(lcdFont)) {
        } else str = align + lcdFont + "00";
        setLcdShowCustomDisplayStr(str);
        lcdTimeout = timeout;
        doBusinessMode(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }

    /**
     * Vets a reply by command id and returns true for the ids accepted here: 0x24, 0x88, 0x41,
     * 0x42, 0x43, 0x49, 0x89 and 0x52. A null reply disconnects and, unless a reset is under way
     * or no device is marked present, reports TIMEOUT and steps commandSeq back so the next frame
     * reuses the number. Any other id disconnects and maps to an error.
     */
    protected boolean checkCmdId(PosResponse response) {
        boolean rf = false;
        AppLogger.verbose("============== checkCmdID: " + response);
        if (response == null) {
            AppLogger.info("QPOSService checkCmdId disConnect() uc == null");
            disconnect("checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING) {
                if (posExistFlag) {
                    AppLogger.verbose("============== onError(Error.TIMEOUT);");
                    onError(Error.TIMEOUT);
                    commandSeq--;
                }
            }
        } else if (response.getCommandId() == 0x24 || response.getCommandId() == 0x88) {
            rf = true;
        } else if (response.getCommandId() == 0x41) {
            rf = true;
            if (response.length() > 0) {
                response.getByte(0);
            }
        } else if (response.getCommandId() == 0x42) {
            rf = true;
        } else if (response.getCommandId() == 0x43) {
            rf = true;
        } else if (response.getCommandId() == 0x49) {
            rf = true;
        } else if (response.getCommandId() == 0x89) {
            rf = true;
        } else if (response.getCommandId() == 0x52) {
            rf = true;
        } else {
            rf = false;
            AppLogger.info("QPOSService checkCmdId disConnect() 22");
            disconnect("checkCmdId disConnect()222");
            if (response.getCommandId() == 0x26) {
                // no error is reported for this command id
            } else if (response.getCommandId() == 0x25) {
                onError(Error.CMD_TIMEOUT);
                commandSeq--;
            } else if (response.getCommandId() == 0x29) {
                onError(Error.MAC_ERROR);
            } else if (response.getCommandId() == 0x35) {
                onError(Error.CMD_NOT_AVAILABLE);
            } else if (response.getCommandId() == 0x00) {
                onError(Error.CMD_NOT_AVAILABLE);
            } else if (response.getCommandId() == 0x20) {
                // 0x20 both reports DEVICE_RESET and returns true, leaving tradeFlag set.
                rf = true;
                onError(Error.DEVICE_RESET);
            } else if (response.getCommandId() == 0x39) {
                onError(Error.WR_DATA_ERROR);
            } else if (response.getCommandId() == 0x37) {
                onError(Error.EMV_APP_CFG_ERROR);
            } else if (response.getCommandId() == 0x38) {
                onError(Error.EMV_CAPK_CFG_ERROR);
            } else {
                if (response.getCommandId() == 0x30) {
                    Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
                } else if (response.getCommandId() == 0x32) {
                    Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
                } else {
                    Log.i("POS_SDK", "uc command id = " + response.getCommandId());
                }
                onError(Error.UNKNOWN);
                commandSeq--;
            }
        }
        AppLogger.verbose("checkCmdId rf = " + rf);
        // Runs after any disconnect above, so an accepted reply leaves tradeFlag true until the
        // result callback's disconnect clears it.
        setTradeFlag(rf);
        return rf;
    }

    /**
     * Gate for the public operations. Fails with UNKNOWN when there is no instance or listener,
     * waits out a disconnect in progress, cancels a running operation, and finally makes sure a
     * device is reachable, opening the channel when none is marked present and the channel reports
     * no connection.
     */
    private boolean checkPosReady() {
        AppLogger.info("QPOSService isPosExistFlag");

        if (instance == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
            onError(Error.UNKNOWN);
            return false;
        }

        if (handler == null) {
            // Handler() binds to the calling thread's Looper, so a first call made without
            // initListener must come from a thread that has one, such as the main thread.
            handler = new Handler();
        }

        if (listener == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
            onError(Error.UNKNOWN);
            return false;
        }

        int i = 0;
        // Polls every 10 ms for at most 201 checks, about 2 seconds, until another thread's
        // disconnect finishes; UNKNOW, set by resetPosStatus, aborts with UNKNOWN. When the wait
        // runs out the code carries on.
        if (connectState == ConnectState.DISCONNECTING) {
            do {
                if (connectState == ConnectState.DISCONNECTED)
                    break;
                else if (connectState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (i++ != 200);
        }

        // A request while busy is not queued: it marks a reset, disconnects and starts exit status
        // 30020 on a worker, which reports DEVICE_BUSY, sends the exit command and sets RESETED.
        // The caller gets false.
        if (isTradeFlag()) {// 交易开始 避免多次重复连接
            resetState = ResetState.RESETING;
            disconnect("isPosExistFlag");
            runTradeStatus(30020);
            return false;
        }

        i = 0;
        AppLogger.info("isTradeFlag: " + isTradeFlag());
        // Reached with the flag just cleared; if another thread sets it again, this loop
        // disconnects every 10 ms and gives up with DEVICE_BUSY after about 2 seconds.
        while (isTradeFlag()) {// 交易开始 避免多次重复连接
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i++ == 200) {
                onError(Error.DEVICE_BUSY);
                return false;
            }
            AppLogger.info("QPOSService isPosExistFlag disConnect()");
            disconnect("isPosExistFlag");
        }

        AppLogger.info("posExistFlag: " + posExistFlag);
        boolean f = false;
        // A device marked absent is accepted if the channel reports a connection; otherwise one
        // open is tried and a failure ends in onRequestNoQposDetected.
        if (!posExistFlag) {
            if (!getBluetoothState()) {
                AppLogger.info("posExistFlag getBluetoothState(): " + getBluetoothState());
                f = openPos(1);
                if (!f) {
                    onRequestNoQposDetected();
                    f = false;
                }
            } else {
                f = true;
            }
            return f;
        }
        return true;
    }

    /**
     * Drops the link, waits 50 ms, reopens it and sends the exit command once, then disconnects
     * again whatever happened. Returns whether the exit reply passed checkCmdId; exceptions are
     * printed and swallowed.
     */
    private boolean exit() {

        boolean f = false;
        try {
            disconnect("exit disConnect() 1");
            Thread.sleep(50);
            f = openPos(1);
            if (f) {
                for (int i = 0; i < 1; i++) {
                    f = sendExitCommand(posDevice);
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
     * Sends the same command as checkPosAlive, waits 5 for the reply and returns checkCmdId's
     * verdict; during a reset a missing reply is not reported as TIMEOUT.
     */
    protected boolean sendExitCommand(BluetoothChannelBase pos) {
        if (!openPos(1))
            return false;

        PosCommand cmd = new PosCommand(0x20, 0x00, 0x00, 5);
        pos.sendCommand(cmd);

        PosResponse response = pos.receiveCommandWaitResult2(5);
        boolean f = checkCmdId(response);
        return f;
    }

    /**
     * Treats any reply as alive and applies checkCmdId only when isCheckCmdID is true;
     * sendFingerCommand passes false, so the probe reply's id is not judged there.
     */
    protected boolean checkPosAlive(BluetoothChannelBase pos, boolean isCheckCmdID) {
        if (!openPos(1))
            return false;

        PosCommand cmd = new PosCommand(0x20, 0x00, 0x00, 5);
        pos.sendCommand(cmd);

        PosResponse response = pos.receiveCommandWaitResult2(5);
        if (response == null) return false;

        boolean f = true;
        if (isCheckCmdID) {
            f = checkCmdId(response);
        }
        return f;
    }

    private int tradeCount = 0;

    /**
     * Starts status 30001 on a worker after the readiness check; timeout is stored in lcdTimeout
     * and passed to the trade routine, which then waits for setAmount.
     */
    public void doTrade(int timeout) {
        AppLogger.verbose("QPOSService doTrade: " + timeout);

        if (!checkPosReady())
            return;
        tradeCount = 0;
        lcdTimeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);
        doBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    /**
     * Ends any busy operation, then calls connectBT with null, whose empty-address path reports
     * onRequestQposDisconnected.
     */
    public void disconnectBT() {
        AppLogger.verbose("DspFingerPrint disconnect buletooth");
        if (instance == null)
            return;
        if (isTradeFlag()) {
            disconnect("disconnectBT");
            setTradeFlag(false);
        }

        connectBT(null);
        setPosExistFlag(false);
    }

    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;

    /**
     * Auto-bond on and a bond time of 30.
     */
    public boolean connectBT(String blueToothAddress) {
        return connectBluetooth(true, 30, blueToothAddress);
    }

    protected boolean isByGood() {
        return isByGood;
    }

    protected void setByGood(boolean isByGood) {
        this.isByGood = isByGood;
    }

    /**
     * Sets connectState to UNKNOW first, which makes a thread waiting in checkPosReady or
     * doBusinessMode give up with UNKNOWN, and returns true at once when no device is marked
     * present. Otherwise, unless isByGood is set, it sends the exit command with resetState
     * RESETING so a missing reply is not reported, then disconnects and restarts numbering at 0.
     * Returns whether the exit succeeded, so false when isByGood is set; exceptions are swallowed.
     */
    public boolean resetPosStatus() {
        AppLogger.verbose("dpsFingerPrint resetPosStatus");
        if (instance == null)
            return false;
        boolean f = false;
        connectState = ConnectState.UNKNOW;
        resetState = ResetState.INIT;
        if (posExistFlag == false) return true;
        try {
            if (isByGood() == false) {
                resetState = ResetState.RESETING;
                f = exit();
                if (f) {
                    commandSeq = 0;
                }
                resetState = ResetState.RESETED;
            }
            disconnect("resetPosStatus");
        } catch (Exception e) {
        }

        setTradeFlag(false);
        commandSeq = 0;
        return f;
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0 and no reflection or final XOR, bits taken
     * most significant first, matching the CRC-16/XMODEM parameters. Bytes at or above 0x80 are
     * sign-extended by wChar << 8, but that only sets bits above 15, which never reach the bit-15
     * test or survive the final mask. dataLen counts bytes; 0 returns 0.
     */
    private int calcCrc16(byte[] data, int dataLen) {
        int wCPoly = 0x1021;
        byte wChar = 0;
        int wCRCin = 0;
        int idx = 0;
        while (dataLen-- > 0) {
            wChar = data[idx];
            wCRCin ^= (wChar << 8);
            for (int i = 0; i < 8; i++) {
                if ((wCRCin & 0x8000) != 0) {
                    wCRCin = (wCRCin << 1) ^ wCPoly;
                } else {
                    wCRCin = wCRCin << 1;
                }
            }
            idx++;
        }
        return (wCRCin & 0xFFFF);
    }

    /**
     * Queues one operation. After the same disconnect wait as checkPosReady it answers DEVICE_BUSY
     * while a reset runs, cancels through status 30020 if another operation is busy, and otherwise
     * sets tradeFlag and starts the status for mode on a worker thread.
     */
    private void doBusinessMode(BusinessMode mode) {
        AppLogger.verbose("BusinessMode: " + mode);
        int i = 0;
        if (connectState == ConnectState.DISCONNECTING) {

            do {
                if (connectState == ConnectState.DISCONNECTED)
                    break;
                else if (connectState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    // Steps back the sequence number that the caller's buildFingerCommand has
                    // already used.
                    commandSeq--;
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (i++ != 200);
        }

        if (resetState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }

        resetState = ResetState.INIT;
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            resetTradeStatus(30020);
            setTradeStatus(30020);
            runTradeStatus(30020);
            return;
        }
        setTradeFlag(true);
        // Every BusinessMode constant has a case, so tradeStatus is always set here. Capture maps
        // to 30062 and the info request to 30064, whose handlers are doFingerEnrollCapture and
        // doFingerPrintCapture respectively.
        switch (mode) {
            case Business_DspFingerPrint_Capture:
                resetTradeStatus(30062);
                setTradeStatus(30062);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                resetTradeStatus(30017);
                setTradeStatus(30017);
                break;
            case BusinessMode_DO_TRADE:
                resetTradeStatus(30001);
                setTradeStatus(30001);
                break;
            case Business_GetDspFingerPrint_Info:
                resetTradeStatus(30064);
                setTradeStatus(30064);
                break;
            case Business_DspFingerPrint_Penetrate:
                resetTradeStatus(30065);
                setTradeStatus(30065);
                break;
            case BusinessMode_GET_POS_INFO:
                resetTradeStatus(30006);
                setTradeStatus(30006);
                break;
            default:
                break;
        }
        runTradeStatus(tradeStatus);
    }

    private void resetTradeStatus(int what) {

    }

    private void setTradeStatus(int what) {
        this.tradeStatus = what;
    }


    /**
     * Starts a fresh thread per call rather than a queue, so device I/O never runs on the caller's
     * thread and two calls would run side by side; tradeFlag and resetState are what keep them
     * apart.
     */
    private void runTradeStatus(final int doTradeStatus) {
        resetTradeStatus(doTradeStatus);
        setTradeStatus(doTradeStatus);
        new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        }.start();
    }

    /**
     * Worker-thread dispatcher: an exception in any step disconnects and reports UNKNOWN, so
     * malformed replies surface as listener errors.
     */
    private void handleTradeStatus(int doTradeStatus) {
        switch (doTradeStatus) {
            case 30001: // do trade
                AppLogger.verbose("TradeMsg.MSG_DO_TRADE");
                try {
                    doTrade2();
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30006: // get pos info
                try {
                    doGetPosInfo();
                } catch (Exception e) {
                    disconnect("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30017: // lcd custom display
                try {
                    doLcdShowCustomDisplay();
                } catch (Exception e) {
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);
                }
                break;
            // Cancellation path: DEVICE_BUSY is reported without a disconnect, the device gets the
            // exit command, and RESETED below lets doBusinessMode accept work again.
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
                    doFingerEnrollCapture(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30064: // finger info
                try {
                    doFingerPrintCapture(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30065: // finger penetrate
                AppLogger.verbose("TradeMsg.MSG_FINGER_Penetrate");
                try {
                    doFingerPenetrate(data, timeout);
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    private void doGetPosInfo() {
        if (!openPos(1)) return;
        queryDeviceInfo(posDevice);
    }

    /**
     * Reads the reply as a run of fields, each a one-byte length followed by that many bytes:
     * bootloader, firmware and hardware version text, battery level, then one-byte flags for
     * charging, USB and tracks 1 to 3, where 00 means false and anything else true. Four trailing
     * fields are read only while bytes remain, so a shorter reply leaves them as "" in the map.
     */
    protected void queryDeviceInfo(BluetoothChannelBase pos) {
        PosResponse response = sendDeviceInfoCommand(pos);
        boolean f = checkCmdId(response);
        if (!f) return;

        AppLogger.verbose("device info : " + ByteUtil.bytesToHex(response.readBytes(0, response.length())));

        int countLen = response.length();
        int index = 0;
        int bootloaderVersionLen = response.getByte(index++);
        String bootloaderVersion = new String(response.readBytes(index, bootloaderVersionLen));
        index += bootloaderVersionLen;
        int firmwareVersionLen = response.getByte(index++);
        String firmwareVersion = new String(response.readBytes(index, firmwareVersionLen));
        index += firmwareVersionLen;
        int hardwareVersionLen = response.getByte(index++);
        String hardwareVersion = new String(response.readBytes(index, hardwareVersionLen));
        String SUB = "";
        // Text longer than three characters is split: the first three stay as hardwareVersion and
        // the rest goes to SUB, so ABCDE gives ABC and DE.
        if (hardwareVersion.length() > 3) {
            SUB = hardwareVersion.substring(3, hardwareVersionLen);
            hardwareVersion = hardwareVersion.substring(0, 3);
        }
        index += hardwareVersionLen;
        int batteryLevelLen = response.getByte(index++);
        AppLogger.verbose("batteryLevelLen:" + batteryLevelLen);
        // The level bytes become an integer with " mV" appended.
        String batteryLevel = ByteUtil.bytesToInt(response.readBytes(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;
        int isChargingLen = response.getByte(index++);
        String isCharging = ByteUtil.bytesToHex(response.readBytes(index, isChargingLen));
        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;
        int isUsbConnectedLen = response.getByte(index++);
        String isUsbConnected = ByteUtil.bytesToHex(response.readBytes(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;
        int isSupportedTrack1Len = response.getByte(index++);
        String isSupportedTrack1 = ByteUtil.bytesToHex(response.readBytes(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }
        index += isSupportedTrack1Len;
        int isSupportedTrack2Len = response.getByte(index++);
        String isSupportedTrack2 = ByteUtil.bytesToHex(response.readBytes(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }
        index += isSupportedTrack2Len;
        int isSupportedTrack3Len = response.getByte(index++);
        String isSupportedTrack3 = ByteUtil.bytesToHex(response.readBytes(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        index += isSupportedTrack3Len;
        String dataEncryptionMode = "";
        // Read so that index moves past it to the later fields; it is only logged.
        if (index < countLen) {
            int dataEncryptionModeLen = response.getByte(index++);
            dataEncryptionMode = ByteUtil.bytesToHex(response.readBytes(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }

        AppLogger.info("dataEncryptionMode: " + dataEncryptionMode);
        String updateWorkKeyFlag = "";
        if (index < countLen) {
            int updateWorkKeyFlagLen = response.getByte(index++);
            updateWorkKeyFlag = ByteUtil.bytesToHex(response.readBytes(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);
            keyboardflag = ByteUtil.bytesToHex(response.readBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag))
                keyboardflag = "false";
            else
                keyboardflag = "true";
            index += keyboardflaglen;
        }


        String batteryPercentage = "";
        if (index < countLen) {
            int batteryPercentagelen = response.getByte(index++);
            // Clamped to 0 to 100: a byte of 0x6E (110) reports 100%, 0x32 reports 50%.
            int pct = response.readBytes(index, batteryPercentagelen)[0];
            if (pct > 100)
                pct = 100;
            if (pct < 0)
                pct = 0;
            batteryPercentage = String.valueOf(pct);
            batteryPercentage += "%";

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
     * Waits 5 for the reply; null is passed on for checkCmdId to report.
     */
    private PosResponse sendDeviceInfoCommand(BluetoothChannelBase pos) {
        PosCommand cmd = null;
        PosResponse response = null;
        cmd = new PosCommand(0x11, 0x30, 5);
        pos.sendCommand(cmd);
        response = pos.receiveCommandWaitResult2(5);
        return response;
    }

    /**
     * Reopens the channel, then with useConsoleTrade true goes through doKeyboardTrade; otherwise
     * it trades at once with the stored fields.
     */
    private void doTrade2() {
        if (!openPos(1)) return;

        if (useConsoleTrade) {
            doKeyboardTrade();
        } else {
            cardInfo = "";
            boolean f = tradeProcessor.doTradeDsp(posDevice, tradeAmount, lcdTimeout, cardInfo, tradeData, tradeExtraData, tradeAuxData, tradeCount, cardTradeMode, tradeType, currencyCode, extraInfo);
            if (!f) return;
        }
    }

    /**
     * Asks amountController for the amount; setAmount fills tradeAmount, cashbackAmount,
     * currencyCode and tradeType and then notifies the same controller. When requestAmount
     * succeeds the amount is validated, and the cashback too for type 04, then the trade runs
     * through console if isByGood is set and through tradeProcessor otherwise. When it fails the
     * link is dropped.
     */
    private void doKeyboardTrade() {
        boolean f = amountController.requestAmount();
        AppLogger.verbose("set amount f = " + f);
        if (f) {
            AppLogger.verbose("set amount ");
            f = checkTradeAmount(tradeAmount);
            if (f) {
                // "04" is the cashback transaction type
                if (tradeType.equals("04"))
                    f = checkCashbackAmount(cashbackAmount);
                if (!f)
                    return;
            } else {
                return;
            }
            boolean g;
            if (isByGood()) {
                g = console.doTrade(posDevice, tradeAmount, lcdTimeout, cardInfo, tradeData, tradeExtraData, tradeAuxData, tradeCount, cardTradeMode, tradeType, currencyCode, extraInfo);
            } else {
                g = tradeProcessor.doTradeDsp(posDevice, tradeAmount, lcdTimeout, cardInfo, tradeData, tradeExtraData, tradeAuxData, tradeCount, cardTradeMode, tradeType, currencyCode, extraInfo);
            }
            if (!g)
                return;
        } else {
            disconnect("isKeyboardTrade");
        }
    }

    /**
     * Empty amounts are allowed only for type 05. FFFFFFFF marks the amount unset, and 00000000
     * clears it to "". Otherwise a leading zero gives INPUT_INVALID. Currency 360 allows 10 digits
     * up to 200,000,000,000; 704 allows 10 digits up to 2,000,000,000; other currencies allow 8
     * digits. E.g. "1200" passes, "0120" gives INPUT_INVALID, and "12a4" gives
     * INPUT_INVALID_FORMAT. tradeType must already be set by setAmount.
     */
    private boolean checkTradeAmount(String tradeAmount) {
        boolean f = true;
        amountUnset = false;
        if (tradeAmount == null || "".equals(tradeAmount)) {
            if (tradeType.equals("05")) {
                // amount equals '' when tradetype equals Inquiry
            } else {
                onError(Error.INPUT_INVALID);
                f = false;
                return f;
            }
        } else {
            if ("FFFFFFFF".equals(tradeAmount)) {
                amountUnset = true;
                return f;
            } else if ("00000000".equals(tradeAmount)) {
                // Writes the field, not the parameter, so the trade runs with an empty amount.
                this.tradeAmount = "";
                return f;
            }
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                // A 10-digit amount can still fail the range check below: 2000000001 gives
                // AMOUNT_OUT_OF_LIMIT.
                if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    f = false;
                    return f;
                } else {
                    try {
                        long amount = Long.parseLong(tradeAmount);
                        if (amount >= 0 && amount <= 2000000000)
                            f = true;
                        else {
                            f = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLogger.verbose("amount out of limit");
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        f = false;
                    }
                }
            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    f = false;
                    return f;
                } else {
                    try {
                        long amount = Long.parseLong(tradeAmount);
                        if (amount >= 0 && amount <= 200000000000L)
                            f = true;
                        else {
                            f = false;
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLogger.verbose("amount out of limit");
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        f = false;
                    }
                }
            } else {
                // No range check here beyond the 8-digit limit, so 99999999 is the largest amount
                // that passes.
                if (tradeAmount.length() > 8 || tradeAmount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    f = false;
                    return f;
                } else {
                    try {
                        long amount = Long.parseLong(tradeAmount);
                    } catch (NumberFormatException e) {
                        AppLogger.verbose("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        f = false;
                    }
                }
            }
        }
        return f;
    }

    /**
     * Same digit rules as the default trade-amount branch: at most 8 digits and no leading zero.
     * An empty value gives INPUT_INVALID_FORMAT, where an empty trade amount gives INPUT_INVALID.
     * Eight digits stay below Integer.MAX_VALUE, so parseInt fails only on text that is not a
     * decimal integer.
     */
    private boolean checkCashbackAmount(String cashbackAmount) {
        boolean f = true;
        if (cashbackAmount == null || "".equals(cashbackAmount)) {
            AppLogger.verbose("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            f = false;
        } else {
            if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
                onError(Error.INPUT_INVALID);
                f = false;
            } else {
                try {
                    int amount = Integer.parseInt(cashbackAmount);
                } catch (NumberFormatException e) {
                    AppLogger.verbose("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    f = false;
                }
            }
        }
        return f;
    }

    protected boolean isDisplayAmount() {
        return displayAmountFlag;
    }

    protected void setPosDisplayAmountFlag(boolean flag) {
        displayAmountFlag = flag;
    }

    /**
     * Answer to onRequestSetAmount during doTrade: stores the amounts, currency and type code,
     * then wakes the waiting trade through notifyAmountSet. The type is kept as hex text of its
     * byte code, the form that checkTradeAmount compares with 05 and doKeyboardTrade with 04.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode,
                          QPOSService.TransactionType transactionType) {
        AppLogger.verbose("setAmount");
        tradeAmount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        AppLogger.verbose("transactionType :" + String.valueOf(transactionTypeCode(transactionType)));
        tradeType = ByteUtil.bytesToHex(new byte[]{transactionTypeCode(transactionType)});
        setPosDisplayAmountFlag(true);
        AppLogger.verbose("setAmount tradeType: " + tradeType);
        amountController.notifyAmountSet();
    }

    /**
     * PBOCLOG and ECQ_INQUIRE_LOG share 0x0A, codes jump from 0x0C to 0x10, UPDATE_PIN is 0xF0,
     * and any other type falls back to 0x01, the GOODS code.
     */
    private byte transactionTypeCode(QPOSService.TransactionType tradeType) {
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
        } else {
            return 0x01;
        }
    }

    private boolean judgeDebitOrCredit = false;

    /**
     * When true, setDoTradeMode stores IS_DEBIT_OR_CREDIT whatever mode a caller asks for.
     */
    public void setJudgeDebitOrCreditFlag(boolean flag) {
        judgeDebitOrCredit = flag;
    }

    private void setDoTradeMode(DoTradeMode doTradeMode) {
        if (judgeDebitOrCredit)
            this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        else
            this.doTradeMode = doTradeMode;
    }

    protected DoTradeMode doTradeMode = DoTradeMode.COMMON;
    /**
     * Used by doKeyboardTrade when isByGood is true, so it must be assigned before such a trade.
     */
    public TradeConsole console;
    private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;

    /**
     * Only BLUETOOTH and USB_OTG_CDC_ACM build a channel in setPosMode.
     */
    public enum CommunicationMode {
        BLUETOOTH, UNKNOW, USB_OTG_CDC_ACM
    }

    protected enum DoTradeMode {
        COMMON, IS_DEBIT_OR_CREDIT
    }

    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER
    }

    public enum Error {
        /**
         * When sending a command to the pos, there is no data returned after the set time
         */
        TIMEOUT,
        /**
         * The MAC check of the command returned by the POS failed
         */
        MAC_ERROR,
        /**
         * The pos command timed out
         */
        CMD_TIMEOUT,
        /**
         * The command sent to pos is not supported
         */
        CMD_NOT_AVAILABLE,
        /**
         * The pos be reset
         */
        DEVICE_RESET,
        /**
         * Unknown failure
         */
        UNKNOWN,
        /**
         * The POS does not allow transactions
         */
        DEVICE_BUSY,
        /**
         * The length is not in the input range
         */
        INPUT_OUT_OF_RANGE,
        /**
         * Unsupported formats
         */
        INPUT_INVALID_FORMAT,
        /**
         * Entering zero values is not allowed
         */
        INPUT_ZERO_VALUES,
        /**
         * Input data format error
         */
        INPUT_INVALID,
        /**
         * The card does not support withdrawal
         */
        CASHBACK_NOT_SUPPORTED,
        /**
         * CRC verification of the command failed
         */
        CRC_ERROR,
        /**
         * Communication error
         */
        COMM_ERROR,
        /**
         * Data write failed
         */
        WR_DATA_ERROR,
        /**
         * AID configuration failed
         */
        EMV_APP_CFG_ERROR,
        /**
         * Key configuration failed
         */
        EMV_CAPK_CFG_ERROR,
        /**
         * APDU command failed
         */
        APDU_ERROR,
        /**
         * Authentication center time out
         */
        ICC_ONLINE_TIMEOUT,
        /**
         * Reported by checkTradeAmount when a 704 or 360 amount passes the digit checks but
         * exceeds that currency's ceiling.
         */
        AMOUNT_OUT_OF_LIMIT
    }

    /**
     * Card trade modes of the DspPos
     */
    public enum DspCardTradeMode {
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        SWIPE_INSERT_CARD,
        UNALLOWED_LOW_TRADE,//do not allow fallback
        /**
         * Default value of cardTradeMode passed to the trade routines.
         */
        SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,//do not allow fallback
        ONLY_TAP_CARD
    }

    /**
     * About DspPos Listener
     */
    public interface DspFingerPrintListener {
        /**
         * POS has found
         */
        void onRequestQposConnected();

        /**
         * POS has disconnect
         */
        void onRequestQposDisconnected();

        /**
         * POS is not found
         */
        void onRequestNoQposDetected();

        /**
         * Description Pos return exception
         *
         * @param errorState
         */
        void onError(final Error errorState);

        void onRequestDeviceScanFinished();

        void onDeviceFound(BluetoothDevice device);

        /**
         * showCustomDisplay calls it only after an accepted reply, so it arrives with true.
         */
        void onLcdShowCustomDisplay(final boolean isSuccess);

        /**
         * The data that returns the fingerprint
         *
         * @param response fingerPrint info
         */
        void onFingerPrintTranmis(Hashtable<String, String> response);

        /**
         * Result of FingerTrasmission: the reply hex minus 5 leading and 2 trailing bytes, or null
         * for a non-zero result code.
         */
        void onFingerErollPrintTranmis(String response);

        /**
         * Result of FingerPenetrate, trimmed the same way.
         */
        void onFingerPenetrate(String response);

        /**
         * Result of getQposInfo; fields the reply lacked hold "".
         */
        void onQposInfoResult(Hashtable<String, String> response);

        void onRequestSetAmount();
    }

    /**
     * disconnect moves through DISCONNECTING to DISCONNECTED; UNKNOW is the start value and what
     * resetPosStatus sets.
     */
    private enum ConnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private enum ResetState {
        INIT, RESETING, RESETED
    }

    /**
     * doBusinessMode maps each constant to one status code that handleTradeStatus runs.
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
     * Reacts to any broadcast carrying a state extra, not only headset-plug actions; the action
     * check only logs.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.verbose("onReceive action : " + action);
            AppLogger.verbose("--- : " + Intent.ACTION_HEADSET_PLUG);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                AppLogger.verbose("ok ok ok ok " + action);
            }
            if (intent.hasExtra("state")) {
                // State 0 is an unplug: with no device marked present it reports none detected;
                // otherwise it forces automaticDisconnect on so the channel really closes, ends
                // any busy operation and reports a disconnect.
                if (intent.getIntExtra("state", 0) == 0) {
                    AppLogger.verbose("state no no: " + intent.getIntExtra("state", 0));
                    if (posExistFlag == false) {
                        onRequestNoQposDetected();
                    } else {
                        automaticDisconnect = true;
                        if (isTradeFlag()) {// 当前设备是否还忙着交易
                            disconnect("MyBroadcastReceiver");
                            setTradeFlag(false);
                        }
                        setPosExistFlag(false);
                        onRequestQposDisconnected();
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    AppLogger.verbose("state ok ok: " + intent.getIntExtra("state", 0));
                    DspFingerPrint.this.setVolume(getContext());
                    setPosExistFlag(true);
                    onRequestQposConnected();
                }
            }
        }
    }

}
