package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import java.util.Hashtable;
import java.util.List;

/**
 * Final service for one device session. After onDestroy clears pos and context, the instance holds
 * no device or context.
 */
public final class MPOSService extends QPOSService {
    /**
     * The state is static and volatile. It is shared by every instance and read across threads by
     * the polling loop in onDestroy.
     */
    private static volatile DisconnectState disconnectstate = DisconnectState.UNKNOW;
    private String deviceName;
    private DataFormat dataFormat = DataFormat.OLD;
    private HeadsetReceiver headsetReceiver = null;
    private TradeController amountChecker;
    private EmvHandler emvHandler;
    private boolean bluetoothReady = false;
    protected CommandHelper commandHelper;
    private boolean posExistFlag = false;
    private boolean busy3 = false;
    private boolean busyFlag = false;
    private boolean isRetryPending = false;
    private List<BluetoothDevice> bluetoothDevices;
    private BroadcastReceiver broadcastReceiver = null;
    private Context context;
    private int waitTime = 200;
    private int retryCount = 0;
    private String extraData = "";
    private CardReaderPower bleHelper;
    private String uuid;
    private String responseData = "";
    private int errorCount = 0;
    private boolean busy;
    private QPOSService.DoTradeResult doTradeResult;
    public Vpos pos = null;
    private String amount = "";
    private String cashbackAmount = "";
    private String cardInfo;
    private String terminalTime = "";
    private String currencyCode = "";
    private boolean clsSelectEmvAppSupported;
    private String apduValue = "";
    private String amountIcon = "";
    private String pendingData = "";
    private Hashtable<String, String> pinKeyTable;
    private boolean cvmPinFlag = false;
    private String pinStr = "";
    protected DoEmvApp emvApp;
    private EmvTradeHandler emvTradeHandler;
    protected DeviceOperator buzzerController;
    private ApduHandler apduHandler;
    private String encryptData = "";
    private boolean isWaitingForDecryptData = false;
    protected ResetState resetstate = ResetState.INIT;
    private ToneGenerator toneGenerator;
    /**
     * This object guards the creation and use of toneGenerator in playTone.
     */
    private final Object lock = new Object();
    private boolean isBuzzerOn;
    protected boolean isUsbConnected;

    private enum DisconnectState {
        //定义状态
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    @Override
    public void setAmountIcon(String amountIcon) {
        setAmountIcon(AmountType.MONEY_TYPE_CUSTOM_STR, amountIcon);
    }

    public void setAmountIcon(AmountType amountType, String amountIcon) {
        String target = "";
        if (amountType == AmountType.MONEY_TYPE_NONE) {
            target = "01";
        } else if (amountType == AmountType.MONEY_TYPE_RMB) {
            target = "02";
        } else if (amountType == AmountType.MONEY_TYPE_DOLLAR) {
            target = "03";
        } else if (amountType == AmountType.MONEY_TYPE_CUSTOM_STR) {
            this.amountIcon = amountIcon;
            // A null or empty custom icon is stored exactly as given, null or "", without hex
            // encoding.
            if (amountIcon == null || "".equals(amountIcon)) {
                return;
            }
            amountIcon = amountIcon.trim();
            // A custom icon is trimmed and then stored as the hex of its bytes in the platform
            // charset. For example, "EUR" becomes "455552".
            amountIcon = Util.byteArray2Hex(amountIcon.getBytes());
            this.amountIcon = amountIcon;
            return;
        }
        // Fixed types map to the codes "01" to "03". A null amountType leaves "" here.
        this.amountIcon = target;
    }

    @Override
    public void setIsSupportClsSelectEmvAPP(boolean b) {
        clsSelectEmvAppSupported = b;
    }

    protected boolean isSupportClsSelectEmvApp() {
        return clsSelectEmvAppSupported;
    }

    @Override
    public void cancelSetAmount() {
        Tip.d("cancelSetAmount");
        amountChecker.cancelAmount();
    }

    public void release() {
        this.pos.close();
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType) {
        Tip.d("setAmount:" + amount + "setAcashbackAmount:" + cashbackAmount);
        this.amount = amount;
        // A null cashback amount is stored as "" so later string use does not see null.
        if (cashbackAmount == null) {
            cashbackAmount = "";
        }
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = cashbackCurrencyCode;
        Tip.d("transactionType :" + getTradeTypeCode(transactionType));
        // The trade type code becomes one byte in hex, so code 1 is stored as "01".
        cardInfo = Util.byteArray2Hex(new byte[]{getTradeTypeCode(transactionType)});
        Tip.d("setAmount tradeType: " + cardInfo);
        // amountReady() comes last so that amount, cashback, currency and trade type are all set
        // before the waiting side is released.
        amountChecker.amountReady();
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType, boolean boolIsPosDisp) {
        Tip.d("setAmount");
        this.amount = amount;
        if (cashbackAmount == null) {
            cashbackAmount = "";
        }
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = cashbackCurrencyCode;
        Tip.d("transactionType :" + getTradeTypeCode(transactionType));
        cardInfo = Util.byteArray2Hex(new byte[]{getTradeTypeCode(transactionType)});
        Tip.d("setAmount tradeType: " + cardInfo);
        setPosDisplayAmountFlag(boolIsPosDisp);
        // As in the shorter overload, the display flag and all fields are set before amountReady()
        // releases the waiting side.
        amountChecker.amountReady();
    }

    public void getDigitalEnlop(String tmkKey, int keyIndex) {
        errorCount = keyIndex;
        responseData = tmkKey;
        // The TMK key and key index are stored in responseData and errorCount before the
        // public-key request is issued.
        getDevicePublicKey(60);
        Tip.d("TMKKEY=" + tmkKey);
    }

    @Override
    public void selectEmvApp(int index) {
        setSelectEmvAppIndex(index);
        DoEmvApp.EmvTradeState state = DoEmvApp.EmvTradeState.SET;
        this.emvApp.setTradeState(state);
        // The selection state goes to both emvApp and emvTradeHandler so that both trade paths see
        // the same result.
        this.emvTradeHandler.setTradeState(state);
    }

    public Hashtable<String, Object> syncSelectEmvApp(int index) {
        setSelectEmvAppIndex(index);
        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        // This call returns the result of syncSelectAppResult on the current pos instead of
        // reporting it through the listener.
        return this.emvApp.syncSelectAppResult(this.pos, res);
    }

    @Override
    public void cancelSelectEmvApp() {
        setSelectEmvAppIndex(9);
        DoEmvApp.EmvTradeState state = DoEmvApp.EmvTradeState.CANCEL;
        this.emvApp.setTradeState(state);
        // Cancelling also updates both handlers, after storing index 9 as the selection.
        this.emvTradeHandler.setTradeState(state);
    }

    @Override
    public void finalConfirm(boolean isConfirmed) {
        if (isConfirmed) {
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }
    }

    @Override
    public void sendOnlineProcessResult(String tlvResponseData) {
        Tip.w("sendOnlineProcessResult" + tlvResponseData);
        // While a retry is pending, the host response does not go back into the EMV flow. The
        // result is decided here and reported directly. A null or empty response returns without
        // reporting anything.
        if (isRetryPending) {
            if (tlvResponseData == null || tlvResponseData.equals("")) {
                return;
            }
            // The approval check reads the raw response as EMV TLV: tag 8A (authorisation response
            // code), length 02, value 3030, which is ASCII "00". Only a response that starts with
            // exactly that element counts as approved; any other non-empty response is reported as
            // declined.
            if (tlvResponseData.startsWith("8A023030")) {
                reportTransactionResult(QPOSService.TransactionResult.APPROVED);
            } else {
                reportTransactionResult(QPOSService.TransactionResult.DECLINED);
            }
            return;
        }
        // The online result is stored before the state changes to SET, so it is already in place
        // when the waiting EMV flow resumes.
        this.emvApp.setOnlineResult(tlvResponseData);
        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void isServerConnected(boolean connected) {
        if (connected) {
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }

    }

    protected String getTerminalTimeStr() {
        return this.terminalTime;
    }

    @Override
    public void sendTime(String terminalTime) {
        Tip.d("terminalTime = " + terminalTime);
        this.terminalTime = terminalTime;
        this.busy3 = true;
    }

    public void buildPinBLock(String workKey, String workKeyCheck, int isoformat, int keyIndex, int pinlength, String pan, String message) {
        this.setPinWorkKey(workKey, workKeyCheck, isoformat, keyIndex, pinlength, pan, message);
    }

    public boolean isQposPresent() {
        return posExistFlag;
    }

    @Override
    public String getSdkVersion() {
        String version = "6.0.5";
        return version;
    }

    @Override
    public void sendPin(byte[] pinBytes, boolean isEncrypted) {
        if (isEncrypted) {
            // A null or empty PIN is sent as an empty, unencrypted CVM PIN instead of being
            // encrypted.
            if (pinBytes != null && pinBytes.length != 0) {
                byte[] mapped = new byte[pinBytes.length];
                // If the CVM key list is null or empty, no mapping happens and the PIN bytes are
                // encrypted as they were given.
                if (getCvmKeyList() != null && !getCvmKeyList().equals("")) {
                    String keyList = Util.convertHexToString(getCvmKeyList());
                    // replace each PIN character by its position in the CVM key list
                    for (int i = 0; i < pinBytes.length; i++) {
                        for (int j = 0; j < keyList.length(); j++) {
                            if (Character.toString(keyList.charAt(j)).equals(Character.toString((char) pinBytes[i]))) {
                                // The break means the first matching position in the key list
                                // wins. A PIN character that is not in the list leaves 0 at its
                                // position in mapped. Example: with a key list of "7302", the PIN
                                // "30" becomes bytes 1 and 2.
                                mapped[i] = (byte) j;
                                break;
                            }
                        }
                    }
                    pinBytes = mapped;
                }
                sendCvmPin(encryptPin(pinKeyTable, pinBytes), true);
            } else {
                sendCvmPin("", false);
            }
        } else {
            sendCvmPin(new String(pinBytes), false);
        }
    }

    @Override
    public void sendPin(byte[] pinBytes) {
        if (cvmPinFlag) {
            if (pinBytes != null && pinBytes.length != 0) {
                byte[] mapped = new byte[pinBytes.length];
                // Same key-list mapping as the two-argument sendPin. A character missing from the
                // list becomes 0, and an empty list leaves the bytes unchanged.
                if (getCvmKeyList() != null && !getCvmKeyList().equals("")) {
                    String keyList = Util.convertHexToString(getCvmKeyList());
                    // replace each PIN character by its position in the CVM key list
                    for (int i = 0; i < pinBytes.length; i++) {
                        for (int j = 0; j < keyList.length(); j++) {
                            if (Character.toString(keyList.charAt(j)).equals(Character.toString((char) pinBytes[i]))) {
                                mapped[i] = (byte) j;
                                break;
                            }
                        }
                    }
                    pinBytes = mapped;
                }
                sendCvmPin(encryptPin(pinKeyTable, pinBytes), true);
            } else {
                sendCvmPin("", false);
            }
        } else {
            if (pinBytes == null || pinBytes.length == 0) {
                // An empty PIN is passed on as the literal "EMPTYPIN". Bypass passes "" instead,
                // so the two cases stay distinct.
                pinBytes = "EMPTYPIN".getBytes();
            }
            setPinStr(new String(pinBytes));
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    public void playTone(int toneType, int duration) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // The values 0, 1 and 2 are AudioManager's silent, vibrate and normal ringer modes. Silent
        // and vibrate suppress the tone; any other mode plays it.
        if (ringerMode != 2) {
            if (ringerMode == 0 || ringerMode == 1) {
                return;
            }
        }
        // The lock ensures that concurrent callers create only one ToneGenerator and do not race
        // on it.
        synchronized (this.lock) {
            if (this.toneGenerator == null) {
                try {
                    // Stream 8 is AudioManager.STREAM_DTMF, and 80 is the volume on
                    // ToneGenerator's 0 to 100 scale. If the constructor throws, the field stays
                    // null, no tone plays, and the next call tries again.
                    this.toneGenerator = new ToneGenerator(8, 80);
                } catch (RuntimeException e) {
                    this.toneGenerator = null;
                }
            }

            if (this.toneGenerator != null) {
                this.toneGenerator.startTone(toneType, duration);
            }
        }
    }

    @Override
    public void sendCvmPin(String cvmPin, boolean isEncrypted) {
        Tip.d("start send cvm pin = ");
        // The trade flag is cleared before the state change, so isIdle() already reports idle when
        // the EMV flow resumes.
        this.setTradeFlag(false);
        this.isBuzzerOn = isEncrypted;
        // "cancelPin" is a sentinel value that selects the CANCEL path. Any other value, including
        // "", is stored as the PIN and moves the flow to SET.
        if ("cancelPin".equals(cvmPin)) {
            setPinStr("");
            CvmPinState.tradeState = DoEmvApp.EmvTradeState.CANCEL;
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            setPinStr(cvmPin);
            CvmPinState.tradeState = DoEmvApp.EmvTradeState.SET;
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_REQUEST_CVM_PIN);
    }

    public void sendEncryptPinByAES(String pinBlock) {
        processPinBlock(pinBlock, "", "", 2);
    }

    public void sendEncryptPinByAES128(String pinBlock) {
        processPinBlock(pinBlock, "", "", 1);
    }

    public Hashtable<String, Object> syncSendPin(final String pin) {
        String pinLocal = pin;
        if (pinLocal == null || "".equals(pinLocal)) {
            // Same placeholder as sendPin: a null or empty PIN becomes "EMPTYPIN", which is
            // different from the "" used for bypass.
            pinLocal = "EMPTYPIN";
        }
        setPinStr(pinLocal);
        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        // The synchronous variants set the PIN and state first, then block on syncPinResult for
        // the outcome.
        return this.emvApp.syncPinResult(this.pos, res);
    }

    protected void bypassPinEntry() {
        setPinStr("");
        emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void bypassPin() {
        if (cvmPinFlag) {
            sendCvmPin("", false);
            // The CVM branch already passes "" through sendCvmPin, which sets SET, before the
            // state is set again here.
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            setPinStr("");
            emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    public Hashtable<String, Object> syncBypassPin() {
        setPinStr("");
        emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        return emvApp.syncPinResult(pos, res);
    }

    @Override
    public void cancelPin() {
        isUsbConnected = true;
        if (cvmPinFlag) {
            // On the CVM path, the sentinel makes sendCvmPin take its CANCEL branch.
            sendCvmPin("cancelPin", false);
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            setPinStr("");
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }
    }

    public void cancelCvmPin() {
        sendCvmPin("", false);
        // sendCvmPin("") first moves the flow to SET; the CANCEL that follows replaces that state.
        emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
    }

    public Hashtable<String, Object> syncCancelPin() {
        setPinStr("");
        emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        Hashtable<String, Object> res = new Hashtable<>();
        return emvApp.syncPinResult(pos, res);
    }

    public boolean isIdle() {
        return !isTradeFlag();
    }

    public void onDestroy() {
        int i = 0;
        while (isTradeFlag()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            // The check comes before the increment, so the loop sleeps at most 151 times, about
            // 1.5 s. After that, destruction goes ahead even if a trade is still flagged.
            if (i++ == 150) {
                break;
            }
        }
        if (disconnectstate == DisconnectState.DISCONNECTING) {
            // This loop has no iteration cap. It ends only when the state becomes DISCONNECTED, or
            // it returns with UNKNOWN if the state falls back to UNKNOW. In that case pos is left
            // open.
            while (disconnectstate != DisconnectState.DISCONNECTED) {
                if (disconnectstate == DisconnectState.UNKNOW) {
                    this.onError(Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        // During a reset, destruction is refused with DEVICE_BUSY and pos stays open.
        if (resetstate == ResetState.RESETING) {
            this.onError(Error.DEVICE_BUSY);
            return;
        }
        Tip.d(">>>>>>>>>>>>>>>>>>>>onDestroy");

        // Once pos and context are cleared, this instance holds neither any more.
        this.pos.close();
        this.context = null;
        this.pos = null;

        Tip.d(">>>>>>>>>>>>>>>>>>>>onDestroy end");
    }

    @Override
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        return this.emvApp.parseIccData(tlv);
    }

    public String anlysEmvTLVData(String tlv) {
        return this.emvApp.parseTlvData(tlv);
    }

    public Hashtable<String, String> anlysEmvIccDataFor18(String tlv) {
        return this.emvApp.parseIccDataFor18(tlv);
    }

    public boolean isIssScriptRes() {
        return this.emvApp.isIssScriptRes();
    }

    public Hashtable<String, String> anlysEmvIccData_qf(String tlv) {
        return Util.parseTlvQf(tlv);
    }

    public Hashtable<String, String> anlysEmvIccData_zl(String tlv) {
        return Util.parseTlvZl(tlv);
    }

    public Hashtable<String, String> anlysEmvIccData_lp(String tlv) {
        return Util.parseTlvLp(tlv);
    }

    public boolean initDevicePKI(String parameter) {
        // PKI initialisation runs only after a connection succeeds within one attempt. Otherwise
        // it returns false without contacting the device.
        if (!connectPosWithRetry(1)) {
            return false;
        } else {
            return this.buzzerController.initDevicePKI(pos, deviceName);
        }
    }

    protected void notifyDeviceScanFinished() {
        if (this.listener == null) {
            Tip.e("onRequestDeviceScanFinished; listener is null");
        } else {
            this.listener.onRequestDeviceScanFinished();
        }
    }

    protected void notifySetManagementKey(boolean success) {
        // These result callbacks disconnect first, using the callback name as the tag, and only
        // then notify the listener. With no listener, the result is only logged.
        this.disconnect("onSetManagementKey");
        if (this.listener != null) {
            this.listener.onSetManagementKey(success);
        } else {
            Tip.e("onSetManagementKey; listener is null");
        }
    }

    protected void notifySetSleepModeTime(boolean success) {
        this.disconnect("onSetSleepModeTime");
        if (this.listener != null) {
            this.listener.onSetSleepModeTime(success);
        } else {
            Tip.e("onSetSleepModeTime; listener is null");
        }
    }

    protected void notifyGetSleepModeTime(String sleepModeTime) {
        this.disconnect("onGetSleepModeTime");
        if (this.listener != null) {
            this.listener.onGetSleepModeTime(sleepModeTime);
        } else {
            Tip.e("onGetSleepModeTime; listener is null");
        }
    }

    protected void notifyGetShutDownTime(String result) {
        this.disconnect("onGetShutDownTime");
        if (this.listener != null) {
            this.listener.onGetShutDownTime(result);
        } else {
            Tip.e("onGetShutDownTime; listener is null");
        }
    }

    protected void notifySetConnectedShutDownTimeResult(boolean result) {
        this.disconnect("onReturnSetConnectedShutDownTimeResult");
        if (this.listener != null) {
            this.listener.onReturnSetConnectedShutDownTimeResult(result);
        } else {
            Tip.e("onReturnSetConnectedShutDownTimeResult; listener is null");
        }
    }

    protected void notifyGetConnectedShutDownTimeResult(String result) {
        this.disconnect("onReturnGetConnectedShutDownTimeResult");
        if (this.listener != null) {
            this.listener.onReturnGetConnectedShutDownTimeResult(result);
        } else {
            Tip.e("onReturnGetConnectedShutDownTimeResult; listener is null");
        }
    }

    protected void notifyEncryptData(Hashtable<String, String> EncryptData) {
        this.disconnect("onEncryptData");
        if (this.listener == null) {
            Tip.e("onEncryptData; listener is null");
        } else {
            this.listener.onEncryptData(EncryptData);
        }
    }

    protected void notifyAddKey(boolean result) {
        this.disconnect("onAddKey");
        if (this.listener != null) {
            this.listener.onAddKey(result);
        } else {
            Tip.e("onAddKey; listener is null");
        }
    }

    protected void notifySetBuzzerResult(boolean result) {
        this.disconnect("onSetBuzzerResult");
        if (this.listener != null) {
            this.listener.onSetBuzzerResult(result);
        } else {
            Tip.e("onSetBuzzerResult; listener is null");
        }
    }

    protected void notifySetBuzzerTimeResult(boolean result) {
        this.disconnect("onSetBuzzerTimeResult");
        if (this.listener != null) {
            this.listener.onSetBuzzerTimeResult(result);
        } else {
            Tip.e("onSetBuzzerTimeResult; listener is null");
        }
    }

    protected void notifySetBuzzerStatusResult(boolean result) {
        this.disconnect("onSetBuzzerStatusResult");
        if (this.listener != null) {
            this.listener.onSetBuzzerStatusResult(result);
        } else {
            Tip.e("onSetBuzzerStatusResult; listener is null");
        }
    }

    protected void notifyGetBuzzerStatusResult(String result) {
        this.disconnect("onGetBuzzerStatusResult");
        if (this.listener != null) {
            this.listener.onGetBuzzerStatusResult(result);
        } else {
            Tip.e("onGetBuzzerStatusResult; listener is null");
        }
    }

    protected void notifyPlayBuzzerByTypeResult(boolean result) {
        this.disconnect("onReturnPlayBuzzerByTypeResult");
        if (this.listener != null) {
            this.listener.onReturnPlayBuzzerByTypeResult(result);
        } else {
            Tip.e("onReturnPlayBuzzerByTypeResult; listener is null");
        }
    }

    protected void notifyOperateLedByTypeResult(boolean result) {
        this.disconnect("onReturnOperateLEDByTypeResult");
        if (this.listener != null) {
            this.listener.onReturnOperateLEDByTypeResult(result);
        } else {
            Tip.e("onReturnOperateLEDByTypeResult; listener is null");
        }
    }

    protected void notifyConfirmAmountResult(boolean result) {
        // Unlike most result callbacks, this one and the business-card and CBC-MAC ones notify
        // without disconnecting.
        if (this.listener != null) {
            this.listener.onConfirmAmountResult(result);
        } else {
            Tip.e("onConfirmAmountResult; listener is null");
        }
    }

    protected void notifyWriteBusinessCardResult(boolean result) {
        if (this.listener != null) {
            this.listener.onWriteBusinessCardResult(result);
        } else {
            Tip.e("onWriteBusinessCardResult; listener is null");
        }
    }

    protected void notifyReadBusinessCardResult(boolean result, String businessCardData) {
        if (this.listener != null) {
            this.listener.onReadBusinessCardResult(result, businessCardData);
        } else {
            Tip.e("onReadBusinessCardResult; listener is null");
        }
    }

    protected void notifyReadGasCardResult(boolean result, String dataAndTlv) {
        this.disconnect("onReadGasCardResult");
        if (this.listener != null) {
            this.listener.onReadGasCardResult(result, dataAndTlv);
        } else {
            Tip.e("onReadGasCardResult; listener is null");
        }
    }

    protected void notifyWriteGasCardResult(boolean result) {
        this.disconnect("onWriteGasCardResult");
        if (this.listener != null) {
            this.listener.onWriteGasCardResult(result);
        } else {
            Tip.e("onWriteGasCardResult; listener is null");
        }
    }

    protected void notifyCbcMacResult(String result) {
        if (this.listener != null) {
            this.listener.onCbcMacResult(result);
        } else {
            Tip.e("onCbcMacResult; listener is null");
        }
    }

    protected void notifyPowerOffNfcResult(boolean result) {
        this.disconnect("onReturnPowerOffNFCResult");
        if (this.listener != null) {
            this.listener.onReturnPowerOffNFCResult(result);
        } else {
            Tip.e("onReturnPowerOffNFCResult; listener is null");
        }
    }

    protected void notifyPowerOnNfcResult(boolean result, String ksn, String atr, int atrLen) {
        this.disconnect("onReturnPowerOnNFCResult");
        if (this.listener != null) {
            this.listener.onReturnPowerOnNFCResult(result, ksn, atr, atrLen);
        } else {
            Tip.e("onReturnPowerOnNFCResult; listener is null");
        }
    }

    protected void notifyPowerOnCardResult(boolean result, Hashtable<String, String> arr) {
        this.disconnect("onReturnPowerOnCardResult");
        if (this.listener != null) {
            this.listener.onReturnPowerOnCardResult(result, arr);
        } else {
            Tip.e("onReturnPowerOnCardResult; listener is null");
        }
    }

    protected void notifyPowerOffCardResult(boolean result, Hashtable<String, String> arr) {
        this.disconnect("onReturnPowerOffCardResult");
        if (this.listener != null) {
            this.listener.onReturnPowerOffCardResult(result, arr);
        } else {
            Tip.e("onReturnPowerOffCardResult; listener is null");
        }
    }

    protected void notifySearchCardResult(boolean result, Hashtable<String, String> data) {
        this.disconnect("onReturnSearchCardResult");
        if (this.listener != null) {
            this.listener.onReturnSearchCardResult(result, data);
        } else {
            Tip.e("onReturnSearchCardResult; listener is null");
        }
    }

    protected void notifyReadCardResult(boolean result, Hashtable<String, String> data) {
        this.disconnect("onReturnReadCardResult");
        if (this.listener != null) {
            this.listener.onReturnReadCardResult(result, data);
        } else {
            Tip.e("onReturnReadCardResult; listener is null");
        }
    }

    protected void notifyCheckCardResult(boolean result, Hashtable<String, String> data) {
        this.disconnect("onReturnCheckCardResult");
        if (this.listener != null) {
            this.listener.onReturnCheckCardResult(result, data);
        } else {
            Tip.e("onReturnCheckCardResult; listener is null");
        }
    }

    @Override
    protected void onReturnMPUCardInfo(Hashtable<String, String> data) {
        this.disconnect("onReturnMPUCardInfo");
        if (this.listener != null) {
            this.listener.onReturnMPUCardInfo(data);
        } else {
            Tip.e("onReturnMPUCardInfo; listener is null");
        }
    }

    /**
     * onDestroy refuses to close the device while the state is RESETING.
     */
    protected enum ResetState {
        //定义状态
        INIT, RESETING, RESETED
    }

    public enum AmountType {
        MONEY_TYPE_NONE,
        MONEY_TYPE_RMB,
        MONEY_TYPE_DOLLAR,
        MONEY_TYPE_CUSTOM_STR
    }
}
