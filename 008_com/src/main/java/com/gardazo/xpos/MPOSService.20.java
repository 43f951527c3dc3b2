package com.gardazo.xpos;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.PowerManager;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Almost every report method first calls disconnect with a tag naming the callback, then forwards
 * to the listener, or logs through Tip.e when no listener is set.
 */
public final class MPOSService extends QPOSService {

    /**
     * Communication mode
     */
    private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;
    /**
     * Static and volatile: the cancel request is shared by all instances and may be set from
     * another thread than the one running the trade.
     */
    private static volatile boolean cancelTradeFlag = false;
    /**
     * Static, so it outlives one instance. It is cleared on disconnect and on no-device, but not
     * on a requested Bluetooth disconnect.
     */
    private static byte[] usbSessionKey;
    private String cardInfo;
    private DataFormat dataFormat = DataFormat.OLD;
    protected boolean isUpdate;
    private boolean isWaiting;
    private String resultText = "";
    private PosCommandHelper posCommandHelper;
    private boolean isProcessing = false;
    protected EmvHandler emvHandler;
    private boolean isReading = false;
    private String tempData = "";
    private String extraData = "";
    private String cardNumber;
    private List<BluetoothDevice> bluetoothDevices;
    private Context context;
    private int counter = 0;
    /**
     * NFC processing class
     */
    private GetMifareCard mifareCard;
    private CardReaderPower cardReaderPower;
    private DoTradeResult doTradeResult;
    private String deviceName;
    private String deviceAddress;
    protected boolean isBatchMode;
    protected boolean isRunning;
    /**
     * Vpos definition
     */
    public Vpos pos = null;
    private String tradeInfo;
    private int currentIndex = 0;
    private ApduHandler apduHandler;
    private PosCardHandler posCardHandler;
    private String lastData;
    /**
     * Wake Lock Definition
     */
    protected PowerManager.WakeLock wakeLock;
    private String versionInfo;
    private String extraInfo = "";
    private boolean isBusy = false;
    private boolean isNfcReading = false;
    private boolean isMifareReading = false;
    private SecureChannelMode secureChannelMode;
    private boolean bluetoothReady = false;
    private boolean btDisconnectRequested = false;
    private boolean forceUpdate;
    /**
     * Delay in milliseconds handed by DeviceOpenTask to onQposConnected; reset to 500 after each
     * connect.
     */
    private int buzzerDuration = 500;

    public enum FirmwareStatus {
        DEBUG,
        RELEASE
    }

    private enum SecureChannelMode {
        ECDH,
        DH
    }

    public enum QposStatus {
        SELF_DESTRUCTION_MODE,
        ENGINEERING_MODE,
        NORMAL_MODE,
        UNKOWN
    }

    /**
     * Device connection handler
     */
    private static class DeviceOpenTask implements Runnable {
        // Whether the UART service device is forced open before connecting
        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            force = isForce;
        }

        /**
         * Returns silently if the singleton or its pos is missing, so no connected or disconnected
         * callback is sent.
         */
        @Override
        public void run() {
            if (instance == null || instance.pos == null) {
                return;
            }
            // A forced open requires pos to be a VPosServiceUart; any other type makes this cast
            // throw.
            if (force) {
                //Force turn on the device
                ((VPosServiceUart) instance.pos).setForceOpen(true);
            }
            // open() runs on whatever thread executes this task; its outcome is turned into the
            // connected or disconnected callback.
            boolean isSuccess = instance.pos.open();
            Tip.d("thread open :" + isSuccess);
            if (isSuccess) {
                instance.onQposConnected(instance.buzzerDuration);
            } else {
                instance.onQposDisconnected();
            }

        }
    }

    /**
     * Abnormal Report Processing
     *
     * @param errorState
     */
    @Override
    public void onError(Error errorState) {

        // DEVICE_BUSY keeps the current link. Every other error disconnects first, tagged with the
        // error name, before the listener hears of it.
        if (errorState != Error.DEVICE_BUSY) {
            disconnect("onError"+errorState.toString());
        }
        if (listener == null) {
            Tip.e("onError; listener is null");
            return;
        }
        listener.onError(errorState);
    }

    protected void onQposConnected(int executeTime) {
        Tip.d("onRequestQposConnected:" + executeTime);
        this.isRunning = true;
        this.isBatchMode = true;
        resetState();
        setPosExistFlag(true);
        resetCancelTradeFlag();
        disconnect("onRequestQposConnected");
        Tip.d("communicationMode:" + communicationMode);
        // For every UART mode the secure-channel switch (logged below as isSupportSecureChannel)
        // is forced off, so no key exchange runs. Other modes call cancelSafeMode() first and keep
        // the switch as it was.
        if (communicationMode == CommunicationMode.UART || communicationMode == CommunicationMode.UART_SERVICE || communicationMode == CommunicationMode.UART_DIRECT ||communicationMode == CommunicationMode.UART_GOOD ||communicationMode == CommunicationMode.UART_K7) {
            //UART connections do not use the secure channel
            isNfcReading = false;
        } else {
            cancelSafeMode();
        }
        // When the secure channel stays enabled, the key exchange matching secureChannelMode runs
        // and its result lands in isMifareReading. An exception is swallowed and a null mode runs
        // neither branch, so in both cases isMifareReading keeps whatever value it held before.
        if (isNfcReading) {
            try {
                if (secureChannelMode == SecureChannelMode.ECDH) {
                    isMifareReading = performSafeModeKeyExchange();
                } else if (secureChannelMode == SecureChannelMode.DH) {
                    isMifareReading = buildSafeMode();
                }
            } catch (Exception ex) {
            }
        }
        // This blocks the calling thread for executeTime milliseconds before the listener is told.
        // DeviceOpenTask passes buzzerDuration and openQpos passes 500. An interrupt is rethrown
        // unchecked, so the connected callback is then skipped.
        try {
            Thread.sleep(executeTime);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            Tip.i("isSupportSecureChannel = " + isNfcReading);
            // With the secure channel on, onRequestQposConnected fires only if the key exchange
            // succeeded. A failed exchange produces no connected callback at all, and nothing else
            // is reported instead.
            if (isNfcReading) {
                if (isMifareReading) {
                    listener.onRequestQposConnected();
                }
            } else {
                listener.onRequestQposConnected();
            }
        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
        // The duration goes back to 500 after every connect, so a changed buzzerDuration affects
        // only the next connection.
        buzzerDuration = 500;
    }

    /**
     * Clears both cancel flags and drops any pending TradeState.data. Connect, disconnect and
     * no-device paths all call this, so a cancel never carries over to the next session.
     */
    protected void resetState() {
        cancelTradeFlag = false;
        Vpos.stopFlag = false;
        TradeState.running = true;
        TradeState.data = null;
    }

    protected void onQposDisconnected() {
        resetState();
        // A requested Bluetooth disconnect is a one-shot flag. It is consumed here and the method
        // returns after resetState only. No callback fires, the exist flag is left alone and
        // usbSessionKey is kept.
        if (btDisconnectRequested) {
            btDisconnectRequested = false;
            return;
        }
        this.isNfcReading = false;
        usbSessionKey = null;
        Tip.d("onRequestQposDisconnected");
        if (isTradeFlag()) {
            disconnect("onRequestQposDisconnected");
        }
        setPosExistFlag(false);
        if (listener != null) {
            // onRequestQposDisconnected is reported once per connection, since isRunning is set in
            // onQposConnected and cleared here.
            if (this.isRunning) {
                listener.onRequestQposDisconnected();
                this.isRunning = false;
            }
        } else {
            Tip.e("onRequestQposDisconnected; listener is null");
        }
        // Check if the disconnected device is busy
        if (pos instanceof VPosServiceUart) {
            if (((VPosServiceUart) pos).getState() == VPosServiceUart.UartServiceState.BUSY) {
                if (pos instanceof VPosServiceUart) {
                    onError(Error.DEVICE_BUSY);
                }
            }
        }
        isShowAllLed(false);
    }

    protected void onNoQposDetected() {
        Tip.d("onRequestNoQposDetected");
        resetState();
        if (isTradeFlag()) {
            disconnect("onRequestNoQposDetected");
            setTradeFlag(false);
        }
        this.isNfcReading = false;
        usbSessionKey = null;
        // pos must be non-null here, unlike in the open and close methods, which check it.
        pos.setDeviceAddress("");
        setPosExistFlag(false);
        // The no-device callback is gated on isBatchMode, which only onQposConnected sets and
        // which is cleared right after. That makes at most one report per connect, and none before
        // the first connect. bluetoothReady selects the unbond variant.
        if (listener != null && this.isBatchMode) {
            if (bluetoothReady) {
                listener.onRequestNoQposDetectedUnbond();
            } else {
                listener.onRequestNoQposDetected();
            }
            this.isBatchMode = false;
        } else {
            Tip.e("onRequestNoQposDetected; listener is null");
        }
    }

    protected void reportMifareReadData(Hashtable<String, String> mifareCardData) {

        disconnect("getMifareReadData");
        if (listener != null) {
            listener.getMifareReadData(mifareCardData);
        } else {
            Tip.e("getMifareReadData; listener is null");
        }

    }

    protected void reportMifareFastReadData(Hashtable<String, String> mifareCardData) {
        disconnect("getMifareFastReadData");
        if (listener != null) {
            listener.getMifareFastReadData(mifareCardData);
        } else {
            Tip.e("getMifareFastReadData; listener is null");
        }
    }

    protected void reportMifareULWriteData(String result) {

        disconnect("writeMifareULData");
        if (listener != null) {
            listener.writeMifareULData(result);
        } else {
            Tip.e("writeMifareULData; listener is null");
        }

    }

    protected void reportMifareULVerifyData(Hashtable<String, String> verifyData) {

        disconnect("verifyMifareULData");
        if (listener != null) {
            listener.verifyMifareULData(verifyData);
        } else {
            Tip.e("verifyMifareULData; listener is null");
        }

    }

    protected void reportMifareTransferData(String result) {

        disconnect("transferMifareData");
        if (listener != null) {
            listener.transferMifareData(result);
        } else {
            Tip.e("transferMifareData; listener is null");
        }

    }

    /**
     * Report an online process request
     *
     * @param tlv
     */
    protected void reportOnlineProcessRequest(String tlv) {
        // Unlike most report methods, this one does not disconnect, because the device is still
        // waiting for the online result.
        if (listener != null) {
            listener.onRequestOnlineProcess(tlv);
        } else {
            Tip.e("onRequestOnlineProcess; listener is null");
        }
    }

    /**
     * No disconnect here; the transaction continues after the server check.
     */
    protected void reportServerConnectionCheck() {
        if (listener != null) {
            listener.onRequestIsServerConnected();
        } else {
            Tip.e("onRequestIsServerConnected; listener is null");
        }
    }

    /**
     * Report Transaction Result
     *
     * @param transactionResult
     */
    protected void reportTransactionResult(TransactionResult transactionResult) {
        disconnect("onRequestTransactionResult");
        if (listener != null) {
            listener.onRequestTransactionResult(transactionResult);
        } else {
            Tip.e("onRequestTransactionResult; listener is null");
        }
    }

    /**
     * Report Transaction Log
     *
     * @param tlv
     */
    protected void reportTransactionLog(String tlv) {
        disconnect("onRequestTransactionLog");
        if (listener != null) {
            listener.onRequestTransactionLog(tlv);
        } else {
            Tip.e("onRequestTransactionLog; listener is null");
        }
    }

    /**
     * Report NFC batch data
     *
     * @param transactionResult
     * @param tlv
     */
    public void onRequestNFCBatchData(TransactionResult transactionResult, String tlv) {
        disconnect("onRequestNFCBatchData");
        if (listener != null) {
            listener.onRequestNFCBatchData(transactionResult, tlv);
        } else {
            Tip.e("onRequestNFCBatchData; listener is null");
        }
    }

    /**
     * The fixed 500 ms here is independent of buzzerDuration.
     */
    protected void openQpos() {
        onQposConnected(500);
    }

    /**
     * No disconnect here, unlike the other report methods.
     */
    protected void reportTradeCancelled() {
        if (listener != null) {
            listener.onTradeCancelled();
        } else {
            Tip.e("onTradeCancelled; listener is null");
        }
    }

    protected void reportSyncVersionInfo(FirmwareStatus fmStatus, String firmwareVersion, QposStatus qposStatus) {
        disconnect("onReturnSyncVersionInfo");
        if (listener != null) {
            listener.onReturnSyncVersionInfo(fmStatus, firmwareVersion, qposStatus);
        } else {
            Tip.e("onReturnSyncVersionInfo; listener is null");
        }
    }

    protected void reportSpLogResult(String log) {
        disconnect("onReturnSpLogResult");
        if (listener != null) {
            listener.onReturnSpLogResult(log);
        } else {
            Tip.e("onReturnSpLogResult; listener is null");
        }
    }

    /**
     * Report whether a card is present
     *
     * @param cardState
     */
    protected void reportCardExist(boolean cardState) {
        disconnect("onQposIsCardExist");
        if (listener != null) {
            listener.onQposIsCardExist(cardState);
        } else {
            Tip.e("onQposIsCardExist; listener is null");
        }
    }

    /**
     * Report the transaction log operation result
     *
     * @param log
     */
    protected void reportDoTradeLog(boolean log) {
        disconnect("onQposDoTradeLog");
        if (listener != null) {
            listener.onQposDoTradeLog(log);
        } else {
            Tip.e("onQposDoTradeLog; listener is null");
        }
    }

    protected void reportTradeLogNum(String arg0) {
        disconnect("onQposDoGetTradeLogNum");
        if (listener != null) {
            listener.onQposDoGetTradeLogNum(arg0);
        } else {
            Tip.e("onQposDoGetTradeLogNum; listener is null");
        }
    }

    /**
     * Report a transaction log entry
     *
     * @param data    TradeData
     * @param showCard order id
     */
    protected void reportTradeLog(String data, String showCard) {
        disconnect("onQposDoGetTradeLog");
        if (listener != null) {
            listener.onQposDoGetTradeLog(data, showCard);
        } else {
            Tip.e("onQposDoGetTradeLog; listener is null");
        }
    }

    /**
     * Report the device ID
     * @param deviceId
     */

    protected void reportIdResult(Hashtable<String, String> deviceId) {
        disconnect("onQposIdResult");
        if (listener != null) {
            listener.onQposIdResult(deviceId);
        } else {
            Tip.e("onQposIdResult; listener is null");
        }
    }

    /**
     * Report the PIN start result
     *
     * @param arg0
     */
    protected void reportPinStartResult(List<String> arg0) {
        disconnect("onQposRequestPinStartResult");
        if (listener != null) {
            listener.onQposRequestPinStartResult(arg0);
        } else {
            Tip.e("onQposRequestPinStartResult; listener is null");
        }
    }

    /**
     * Report the PIN results
     *
     * @param arg0
     */
    protected void reportPinResult(List<String> arg0, int autoStatus) {
        disconnect("onQposRequestPinResult");
        if (listener != null) {
            listener.onQposRequestPinResult(arg0, autoStatus);
        } else {
            Tip.e("onQposRequestPinResult; listener is null");
        }
    }

    /**
     * PIN map sync callback
     *
     * @param arg0
     */
    protected void reportPinMapSyncResult(boolean arg0, boolean arg1) {
        disconnect("onQposPinMapSyncResult");
        if (listener != null) {
            listener.onQposPinMapSyncResult(arg0, arg1);
        } else {
            Tip.e("onQposPinMapSyncResult; listener is null");
        }
    }

    /**
     * Report test command results
     *
     * @param arg0
     * @param arg1
     */
    protected void reportTestCommandResult(boolean arg0, String arg1) {
        disconnect("onQposTestCommandResult");
        if (listener != null) {
            listener.onQposTestCommandResult(arg0, arg1);
        } else {
            Tip.e("onQposTestCommandResult; listener is null");
        }
    }

    /**
     * Report the real-time self-destruct status
     *
     * @param arg0
     * @param arg1
     */
    protected void reportRealTimeSelfDestructStatus(boolean arg0, String arg1) {
        disconnect("onQposReturnRealTimeSelfDestructStatus");
        if (listener != null) {
            listener.onQposGetRealTimeSelfDestructStatus(arg0, arg1);
        } else {
            Tip.e("onQposReturnRealTimeSelfDestructStatus; listener is null");
        }
    }

    /**
     * Report the self-destruct records
     *
     * @param arg0
     * @param arg1
     */
    protected void reportSelfDestructRecords(boolean arg0, String arg1) {
        disconnect("onQposReturnSelfDestructRecords");
        if (listener != null) {
            listener.onReturPosSelfDestructRecords(arg0, arg1);
        } else {
            Tip.e("onQposReturnSelfDestructRecords; listener is null");
        }
    }

    /**
     * LED color set results
     *
     * @param flag
     */
    protected void reportLedColorSetResult(boolean flag) {
        disconnect("onQposSetLEDColorResult");
        if (listener != null) {
            listener.onQposSetLEDColorResult(flag);
        } else {
            Tip.e("onQposSetLEDColorResult; listener is null");
        }
    }

    protected void reportLedColorGetResult(String result) {
        disconnect("onQposGetLEDColorResult");
        if (listener != null) {
            listener.onQposGetLEDColorResult(result);
        } else {
            Tip.e("onQposGetLEDColorResult; listener is null");
        }
    }

    /**
     * Report self test command result
     */
    protected void reportTestSelfCommandResult(boolean flag, String result) {
        disconnect("onQposTestSelfCommandResult");
        if (listener != null) {
            listener.onQposTestSelfCommandResult(flag, result);
        } else {
            Tip.e("onQposTestSelfCommandResult; listener is null");
        }
    }

    /**
     * Report init mode results
     */
    protected void reportInitModeResult(boolean flag) {
        disconnect("onQposInitModeResult");
        if (listener != null) {
            listener.onQposInitModeResult(flag);
        } else {
            Tip.e("onQposInitModeResult; listener is null");
        }
    }

    /**
     * Report D20 status results
     */
    protected void reportD20Status(String status) {
        disconnect("onD20StatusResult");
        if (listener != null) {
            listener.onD20StatusResult(status);
        } else {
            Tip.e("onD20StatusResult; listener is null");
        }
    }

    /**
     * Report D20 sleep time result
     */
    protected void reportD20SleepTimeResult(boolean result) {
        disconnect("onReturnD20SleepTimeResult");
        if (listener != null) {
            listener.onReturnD20SleepTimeResult(result);
        } else {
            Tip.e("onReturnD20SleepTimeResult; listener is null");
        }
    }

    /**
     * Report QR code display callback
     *
     * @param result
     */
    protected void reportDisplayQrCodeResult(boolean result) {
        disconnect("onReturnDisplayQRCodeResult");
        if (listener != null) {
            listener.onReturnDisplayQRCodeResult(result);
        } else {
            Tip.e("onReturnDisplayQRCodeResult; listener is null");
        }
    }

    /**
     * Report the KSN result
     *
     * @param result
     */
    protected void reportKsn(Hashtable<String, String> result) {
        disconnect("onQposKsnResult");
        if (listener != null) {
            listener.onQposKsnResult(result);
        } else {
            Tip.e("onQposKsnResult; listener is null");
        }
    }

    /**
     * Download RSA PublicKey
     */
    protected void reportRsaPublicKeyDownload(HashMap<String, String> result) {
        disconnect("onReturnDownloadRsaPublicKey");
        if (listener != null) {
            listener.onReturnDownloadRsaPublicKey(result);
        } else {
            Tip.e("onReturnDownloadRsaPublicKey; listener is null");
        }
    }
 

    protected void reportPosComm(int mod, String amount, String posid) {
        disconnect("onGetPosComm");
        // TradeState.running is set back to true after the disconnect, so the trade state counts
        // as running when the listener gets the request.
        TradeState.running=true;
        if (listener != null) {
            listener.onGetPosComm(mod, amount, posid);
        } else {
            Tip.e("onGetPosComm; listener is null");
        }
    }

    /**
     * Return the master key update results
     *
     * @param result
     */
    protected void reportMasterKeyUpdateResult(boolean result, Hashtable<String, String> map) {
        disconnect("onUpdateMasterKeyResult");
        if (listener != null) {
            listener.onUpdateMasterKeyResult(result, map);
        } else {
            Tip.e("onUpdateMasterKeyResult; listener is null");
        }
    }

    /**
     * Return set AES result
     *
     * @param result
     */
    protected void reportAesSetResult(boolean result, String publicKey) {
        disconnect("onReturnSetAESResult");
        if (listener != null) {
            listener.onReturnSetAESResult(result, publicKey);
        } else {
            Tip.e("onReturnSetAESResult; listener is null");
        }
    }

    /**
     * Return the AES transmission key result
     *
     * @param result
     * @param publicKey
     */
    protected void reportAesTransmissionKeyResult(boolean result, String publicKey) {
        disconnect("onReturnAESTransmissonKeyResult");
        if (listener != null) {
            listener.onReturnAESTransmissonKeyResult(result, publicKey);
        } else {
            Tip.e("onReturnAESTransmissonKeyResult; listener is null");
        }
    }

    /**
     * Return digital envelope analysis results
     *
     * @param result
     */
    protected void reportDigitalEnvelopeAnalysis(String result) {
        disconnect("onReturnAnalyseDigEnvelop");
        if (listener != null) {
            listener.onReturnAnalyseDigEnvelop(result);
        } else {
            Tip.e("onReturnAnalyseDigEnvelop; listener is null");
        }
    }

    /**
     * Return Device Certificate Request Results
     *
     * @param result
     */
    protected void reportCsrResult(String result) {
        disconnect("onReturnRequestCSRResult");
        if (listener != null) {
            listener.onReturnDeviceCSRResult(result);
        } else {
            Tip.e("onReturnDeviceCSRResult; listener is null");
        }
    }

    /**
     * Return device store certificates results
     *
     * @param result
     */
    protected void reportCertificatesStoreResult(boolean result) {
        disconnect("onReturnStoreCertificatesResult");
        if (listener != null) {
            listener.onReturnStoreCertificatesResult(result);
        } else {
            Tip.e("onReturnStoreCertificatesResult; listener is null");
        }
    }

    /**
     * Return the device signature and certificate result
     *
     * @param signature
     * @param signedData certificates
     * @param certChain
     */
    protected void reportSignatureAndCertificates(String signature, String signedData, String certChain) {
        disconnect("onReturnSignatureAndCertificatesResult");
        if (listener != null) {
            listener.onReturnSignatureAndCertificatesResult(signature, signedData, certChain);
        } else {
            Tip.e("onReturnSignatureAndCertificatesResult; listener is null");
        }
    }

    /**
     * Report the device certificate and signature
     *
     * @param signedData certificates
     */
    protected void reportDeviceCertAndSignature(String signedData, String signature) {
        disconnect("onReturnDeviceCertAndSignatureResult");
        if (listener != null) {
            listener.onReturnDeviceCertAndSignatureResult(signedData, signature);
        }
    }

    /**
     * Report the device signing certificate
     *
     * @param signedData certificates
     */
    protected void reportDeviceSigningCert(String signedData, String signature) {
        disconnect("onReturnDeviceSigningCertResult");
        if (listener != null) {
            listener.onReturnDeviceSigningCertResult(signedData, signature);
        } else {
            Tip.e("onReturnDeviceSigningCertResult; listener is null");
        }
    }

    /**
     * Report the server certificates
     *
     * @param signedData server signing certificate
     */

    protected void reportServerCert(String signedData, String signature) {
        disconnect("onReturnServerCertResult");
        if (listener != null) {
            listener.onReturnServerCertResult(signedData, signature);
        } else {
            Tip.e("onReturnServerCertResult; listener is null");
        }
    }

    /**
     * Set Context
     *
     * @param context
     */

    public void setMainContext(Context context) {

        // An AppContextHolder is kept as given; any other context is swapped for its application
        // context, so an Activity passed in is not retained. Null throws IllegalArgumentException.
        if (context != null) {

            if (context instanceof AppContextHolder) {
                this.context = context;
            } else {
                this.context = context.getApplicationContext();
            }
        } else {
            Tip.w("setMainContext; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
    }

    protected void showAlertDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle("Title")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Store qpos ID locally
     *
     * @param qposid
     */
    protected boolean saveQposId(String qposid) {
        if (context != null) {
            try {
                // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously on the calling
                // thread.
                SharedPreferences settings = context.getSharedPreferences("dsp_data_x", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("dsp_qposId_x", qposid);
                editor.commit();
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns "" when nothing is stored, when context is null or when reading throws, so callers
     * cannot tell these cases apart.
     */
    protected String loadQposId() {
        if (context != null) {
            try {
                SharedPreferences settings = context.getSharedPreferences("dsp_data_x", 0);
                String qposIds = settings.getString("dsp_qposId_x", "");
                return qposIds;
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }


    protected String transmitBytes(byte[] sendData) {
        pos.sendBytes(sendData);
        // Waits for one response using receive(5); no response yields "", otherwise the payload as
        // hex.
        PosResponse response = pos.receive(5);
        if (response == null) {
            return "";
        }
        return Util.byteArray2Hex(response.getData());
    }

    public void openUartK7() {
        if (pos != null) {
            // Only a PinpadVpos is opened; for any other pos, or a null one, nothing happens and
            // no callback fires.
            if (pos instanceof PinpadVpos) {
                ((PinpadVpos) pos).openPort();
                setPosExistFlag(true);
                openQpos();
            }
        }

    }

    /**
     * The disconnect callback fires even when pos is not a PinpadVpos or is null.
     */
    public void closeUartK7() {
        if (pos != null) {
            if (pos instanceof PinpadVpos) {
                ((PinpadVpos) pos).closePort();
            }
        }
        setPosExistFlag(false);
        onQposDisconnected();
    }

    /**
     * A null pos or a failed open both end in the disconnected path, not the no-device path.
     */
    public void openUsb() {
        if (pos != null) {
            Tip.w("open usb");
            boolean isSuccess = pos.open();
            setPosExistFlag(isSuccess);
            if (isSuccess) {
                openQpos();
                return;
            }

        }
        setPosExistFlag(false);
        onQposDisconnected();
    }

    /**
     * Requires pos to be a UsbSerialVpos, otherwise the cast throws; the same holds for
     * setUpdateTime.
     */
    public  int getUpdateTime(){
        return ((UsbSerialVpos) pos).getUpdateTime();
    }

    public  void setUpdateTime(int updatetime){
        ((UsbSerialVpos) pos).setUpdateTime(updatetime);
    }
    public void isUsbUpdat(boolean flag){
        forceUpdate = flag;
    }

    @Override
    public void openUsb(UsbDevice usbDevice) {
        // Always sets forceUpdate, overriding any value from isUsbUpdat.
        forceUpdate = true;
        if (pos != null) {
            // A null argument falls back to getUsbDevice(). If no device is found the no-device
            // path runs, whereas a null pos or a failed open runs the disconnected path.
            UsbDevice usbDev = usbDevice == null ? getUsbDevice() : usbDevice;
            if (usbDev == null) {
                setPosExistFlag(false);
                onNoQposDetected();
                return;
            }
            ((UsbSerialVpos) pos).setUsbDevice(usbDev);
            boolean isOpen = pos.open();
            Tip.w("UsbSerialPort open f: " + isOpen);
            setPosExistFlag(isOpen);
            if (isOpen) {
                openQpos();
                return;
            }
        }
        setPosExistFlag(false);
        onQposDisconnected();
    }

    @Override
    public void closeUsb() {
        // The disconnected path is reported whether or not pos existed.
        if (pos != null) {
            pos.close();
        }
        setPosExistFlag(false);
        onQposDisconnected();

    }

}
