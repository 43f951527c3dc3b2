package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.constant.SDKDevConstant;
import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * QPOSService of the smart terminals whose card readers, EMV kernel and PIN pad sit behind the
 * device-SDK service (SDKDevConstant.SERVICE_PACKAGE_NAME). It binds to that service, runs trades
 * through TransactionHelper and installs SP firmware through ServiceInstaller; the results reach
 * the QPOSServiceListener.
 */
public class SmartQPOSService extends QPOSService {

    public enum EmvTradeState {
        WAITING,
        SET
    }

    private static SmartQPOSService instance;

    protected SDKDeviceService sdkService;
    protected SDKDeviceService deviceService;
    protected String encryptedTradeData;

    private final Context mContext;
    private TransactionHelper transactionHelper;
    private ServiceInstaller serviceInstaller;

    private volatile EmvTradeState emvTradeState = EmvTradeState.SET;
    private List<String> appList = new ArrayList<>();
    private volatile boolean tradeFinished = true;
    private boolean onlinePin;
    private int pinTryNum;
    private byte[] keyboardLayout;
    private int keyIndex;
    private int updateProgress;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sdkService = SDKDeviceService.Stub.asInterface(binder);
            deviceService = sdkService;
            transactionHelper = new TransactionHelper(SmartQPOSService.this);
            serviceInstaller = new ServiceInstaller(SmartQPOSService.this);
            if (listener != null) {
                listener.onRequestQposConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sdkService = null;
            deviceService = null;
            if (listener != null) {
                listener.onRequestNoQposDetected();
            }
        }
    };

    private SmartQPOSService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(SDKDevConstant.SERVICE_ACTION_NAME);
        intent.setPackage(SDKDevConstant.SERVICE_PACKAGE_NAME);
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Tip.w("SmartQPOSService: device service not found");
        }
    }

    /** The one instance; the first call binds to the device-SDK service. */
    public static synchronized SmartQPOSService getInstance(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if (instance == null) {
            instance = new SmartQPOSService(ctx);
        }
        return instance;
    }

    protected SDKEmv getEmv() throws RemoteException {
        return SDKEmv.Stub.asInterface(sdkService.getEmv());
    }

    protected SDKPed getPed() throws RemoteException {
        return SDKPed.Stub.asInterface(sdkService.getPed());
    }

    protected SDKTrans getTrans() throws RemoteException {
        return SDKTrans.Stub.asInterface(sdkService.getTrans());
    }

    // ---- trade ----

    @Override
    public void doTrade(int keyIndex, int delays) {
        this.keyIndex = keyIndex;
        this.tradeTimeout = delays;
        if (transactionHelper == null) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
            return;
        }
        if (listener != null) {
            listener.onRequestSetAmount();
        }
    }

    @Override
    public void doTrade(int delays) {
        doTrade(0, delays);
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType) {
        final long auth = amount == null || amount.isEmpty() ? 0 : Long.parseLong(amount);
        final long other = cashbackAmount == null || cashbackAmount.isEmpty() ? 0 : Long.parseLong(cashbackAmount);
        final int type = getTransactionTypeCode(transactionType);
        final String currency = cashbackCurrencyCode;
        final String dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        new Thread(() -> {
            try {
                transactionHelper.startTrade(keyIndex, auth, dateTime, type, currency, other, tradeTimeout);
            } catch (RemoteException e) {
                onError(Error.REMOTE_SERVICE_EXCEPTION);
            }
        }, "SmartQPOSService-trade").start();
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType, boolean boolIsPosDisp) {
        setAmount(amount, cashbackAmount, cashbackCurrencyCode, transactionType);
    }

    /** EMV transaction type (tag 9C) of the trade type. */
    private int getTransactionTypeCode(TransactionType tradeType) {
        if (tradeType == TransactionType.CASH) {
            return 0x01;
        } else if (tradeType == TransactionType.CASHBACK) {
            return 0x09;
        } else if (tradeType == TransactionType.REFUND) {
            return 0x20;
        } else if (tradeType == TransactionType.INQUIRY) {
            return 0x31;
        }
        return 0x00;
    }

    @Override
    public void selectEmvApp(int index) {
        try {
            transactionHelper.selectApp(appList.get(index));
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
        }
        setEmvTradeState(EmvTradeState.SET);
    }

    /** tlvResponseData: 8A02 and the authorisation response code, then the issuer's data. */
    @Override
    public void sendOnlineProcessResult(String tlvResponseData) {
        try {
            transactionHelper.sendOnlineResult(tlvResponseData.substring(0, 8), tlvResponseData.substring(8));
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    /** Online PIN on the PIN pad for the card of the trade; the block comes to onReturnGetPinResult. */
    @Override
    public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) {
        try {
            transactionHelper.startOnlinePin(typeFace, maxLen, keyIndex, cardNo, timeout, false);
        } catch (RemoteException e) {
            onError(Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    @Override
    public void cancelTrade() {
        if (transactionHelper != null) {
            transactionHelper.abortAndReset();
        }
    }

    @Override
    public boolean isOnlinePin() {
        return onlinePin;
    }

    @Override
    protected void setOnlinePin(boolean flag) {
        onlinePin = flag;
    }

    // ---- SP firmware ----

    @Override
    public int updatePosFirmware(byte[] data, String deviceAddress) {
        String path = Util.saveFileToDownloads(mContext, "sp.bin", data);
        if (path == null || serviceInstaller == null) {
            return -1;
        }
        updateProgress = 0;
        serviceInstaller.installFromPath(path);
        return 0;
    }

    @Override
    public int getUpdateProgress() {
        return updateProgress;
    }

    protected void notifyUpdateProgress(int percent) {
        updateProgress = percent;
        if (listener != null) {
            listener.onReturnPosFirmwareUpdateProgressResult(percent);
        }
    }

    protected void notifyUpdateResult(UpdateInformationResult result) {
        if (listener != null) {
            listener.onUpdatePosFirmwareResult(result);
        }
    }

    // ---- trade settings read by TransactionHelper ----

    /** Card readers to check: magnetic 1, contact 2, contactless 4. */
    protected int getReaderType() {
        return 7;
    }

    protected int getTransId() {
        return 0;
    }

    protected int getPanFrontLen() {
        return 6;
    }

    protected int getPanBackLen() {
        return 4;
    }

    protected int getKeyMode() {
        return SDKDevConstant.KeyMode.TDES2;
    }

    protected boolean isNoPinForMag() {
        return false;
    }

    protected boolean isRandomKeyboard() {
        return false;
    }

    protected byte[] getKeyboardLayout() {
        return keyboardLayout;
    }

    protected boolean needPinRequestCallback() {
        return true;
    }

    protected void setTradeFinished(boolean finished) {
        tradeFinished = finished;
    }

    protected void setPinTryNum(int tryNum) {
        pinTryNum = tryNum;
    }

    protected void setEmvTradeState(EmvTradeState state) {
        emvTradeState = state;
    }

    protected EmvTradeState getEmvTradeState() {
        return emvTradeState;
    }

    protected void setAppList(List<String> apps) {
        appList = apps == null ? new ArrayList<>() : apps;
    }

    // ---- results to the listener ----

    protected void notifyDisplay(Display display) {
        if (listener != null) {
            listener.onRequestDisplay(display);
        }
    }

    protected void notifyDoTradeResult(DoTradeResult result, Hashtable<String, String> data) {
        if (listener != null) {
            listener.onDoTradeResult(result, data);
        }
    }

    protected void notifyTransactionResult(TransactionResult result) {
        tradeFinished = true;
        if (listener != null) {
            listener.onRequestTransactionResult(result);
        }
    }

    protected void notifyConfirmCardNo(String cardNo) {
        if (listener != null) {
            listener.onGetCardNoResult(cardNo);
        }
    }

    protected void notifySelectApp(List<String> apps) {
        if (listener != null) {
            listener.onRequestSelectEmvApp(new ArrayList<>(apps));
        }
    }

    protected void notifyRequestPin(boolean isOfflinePin, int tryNum) {
        if (listener != null) {
            listener.onRequestSetPin(isOfflinePin, tryNum);
        }
    }

    protected void notifyPinInputLength(int len) {
        if (listener != null) {
            listener.onReturnGetPinInputResult(len);
        }
    }

    protected void notifyPinResult(Hashtable<String, String> pinData) {
        if (listener != null) {
            listener.onReturnGetPinResult(pinData);
        }
    }

    protected void notifyKeyButtons(List<String> keys, int tryNum) {
        if (listener != null) {
            listener.onQposRequestPinResult(keys, tryNum);
        }
    }

    protected void notifyRequestOnline(String tlv) {
        if (listener != null) {
            listener.onRequestOnlineProcess(tlv);
        }
    }

    protected void notifyBatchData(String tlv) {
        onRequestBatchData(tlv);
    }

    protected void notifyReversalData(String tlv) {
        if (listener != null) {
            listener.onReturnReversalData(tlv);
        }
    }

    protected void onTradeAborted() {
        tradeFinished = true;
        if (listener != null) {
            listener.onTradeCancelled();
        }
    }
}
