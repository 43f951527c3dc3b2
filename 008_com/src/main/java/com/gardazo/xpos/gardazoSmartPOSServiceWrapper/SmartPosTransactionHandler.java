/*
 * Runs one card payment through a remote device service and relays every step to the owning
 * SmartQPOSService. startTransaction packs the trade parameters into a Bundle and registers a
 * listener whose callbacks turn device events into display notices, trade results, online requests
 * and errors. Those callbacks share handler state: onStopCheckCard records the reader type and
 * creates resultData, the PIN listener stores the PIN block and KSN, and onRequestOnline remembers
 * the masked PAN. onRequestOnline and onTransFinish then read that state to build the hex strings
 * handed to the service. PIN entry starts from onRequestPin or from startPinEntryWithLength, and
 * both use one shared listener.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.sdkdevservice.aidl.constant.SDKDevConstant;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardLoadLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardTransLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Per-transaction state is kept in plain fields with no synchronization, and the listener
 * callbacks both read and overwrite it.
 */
public class SmartPosTransactionHandler {

    /**
     * Its getKeyStruct() value chooses everywhere between the C0/C2-tagged layout (0) and the
     * length-prefixed card block (any other value).
     */
    public SDKPed ped;
    private SmartQPOSService service;
    private SDKTrans trans;
    private SDKEmv emv;
    /**
     * Written only by onStopCheckCard and never reset by startTransaction, so until that callback
     * fires it holds the previous transaction's value, or 0 on the first one.
     */
    private int readerType;
    private String cardNo;
    /**
     * Set from onRequestPin and reused by startPinEntry and by notifyKeyButtons in the PIN
     * listener.
     */
    private int tryNum;
    /**
     * startPinEntryWithLength also reads this, so it gets whatever the last onRequestPin left,
     * which is false before any PIN request.
     */
    private boolean offlinePin;
    /**
     * Kept from onRequestOnline so onTransFinish can fall back to it when its own bundle has no
     * masked PAN.
     */
    private String maskedPan;
    private int keyIndex;
    /**
     * Hex copies of the PIN block and its KSN, set in the PIN listener's onSuccess and cleared by
     * each startTransaction; while non-null they are embedded in the card block and the EMV KSN
     * block.
     */
    private String pinBlockHex;
    private String pinKsnHex;
    /**
     * Set by startPinEntryWithLength so that the next successful entry is reported once through
     * notifyPinResult, after which onSuccess clears it.
     */
    private boolean awaitingPinResult;
    /**
     * Filled by buildCardDataBlock and handed out by parseTlv; null until the first card block is
     * built.
     */
    private Hashtable<String, String> cardData;
    /**
     * Recreated on every onStopCheckCard and passed to notifyDoTradeResult for reader types 4 and
     * 1; null before the first onStopCheckCard, which is why onSuccess checks it.
     */
    private Hashtable<String, String> resultData;
    /**
     * Whitelist and output order for buildArpcTags: tags not listed here are dropped from the
     * rebuilt string, and listed tags are written in this order whatever their order in the input.
     */
    private String[] tlvTags = {"5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D", "9F0E",
            "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24", "9A",
            "9F02", "9F03", "9F34", "5F30"};

    /**
     * Fetches the emv, ped and trans handles only when deviceService exists; otherwise they stay
     * null, and of the later methods only abortTransaction and selectApp test trans for null. Any
     * exception during the fetch is reported as REMOTE_SERVICE_EXCEPTION, and the handles not yet
     * fetched stay null.
     */
    protected SmartPosTransactionHandler(SmartQPOSService service) {
        this.service = service;
        try {
            if (service.deviceService != null) {
                this.emv = service.getEmv();
                this.ped = service.getPed();
                this.trans = service.getTrans();
            }
        } catch (Exception e) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    /**
     * onTransAborted is sent only after abortTrans returns, so a null trans aborts silently, and a
     * RemoteException is reported as an error instead.
     */
    protected void abortTransaction() {
        try {
            if (trans != null) {
                trans.abortTrans();
                service.onTransAborted();
            }
        } catch (RemoteException e) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        } catch (NullPointerException e) {
            service.onTransAborted();
        }
    }

    /**
     * Any RemoteException from ped.getKeyStruct() or trans.startTrans() propagates to the caller,
     * and the outcome arrives later through the listener callbacks.
     */
    protected void startTransaction(int keyIndex, long tradeAmount, String subTime, int tradeType, String currencyCode, long otherAmount, int timeout) throws RemoteException {
        Bundle params = new Bundle();
        params.putInt("readerType", service.getReaderType());
        params.putInt("magType", 0);
        params.putInt("iccType", 0);
        params.putInt("rfcType", 1);
        params.putInt("transType", tradeType);
        params.putLong("authAmount", tradeAmount);
        params.putLong("otherAmount", otherAmount);
        params.putInt("traceNo", 0);
        params.putBoolean("isForceOnline", false);
        params.putBoolean("isSupportEC", true);
        params.putBoolean("isSupportSM", false);
        params.putString("dateTime", subTime);
        params.putString("transCurrencyCode", currencyCode);
        params.putInt("keyIndex", keyIndex);
        params.putInt("timeout", timeout);
        // The same key structure value is read again in the callbacks to choose the online and
        // batch data layouts.
        params.putInt("keyStruct", ped.getKeyStruct());
        if (ped.getKeyStruct() == 0) {
            params.putInt("encMode", 1);
        } else {
            params.putInt("encMode", 1);
        }
        params.putBoolean("autoIncKsn", true);
        params.putInt("keyMode", service.getKeyMode());
        params.putBoolean("isNoPinForMag", service.isNoPinForMag());
        // Stored so startPinEntry, which is launched later from onRequestPin, uses the same key
        // index as the transaction.
        this.keyIndex = keyIndex;
        // Clearing these keeps a PIN captured in an earlier transaction out of this transaction's
        // card block and EMV KSN block.
        pinBlockHex = null;
        pinKsnHex = null;
        service.setTradeFlag(false);
        // Each callback below forwards to the service, and the callbacks left empty have no effect
        // beyond the listener contract.
        trans.startTrans(params, new SDKEmvTransListener.Stub() {
            @Override
            public void onRequestAmount(int mode) throws RemoteException {

            }

            @Override
            public void onConfirmCardNo(String cardNo) throws RemoteException {
                Tip.i("onConfirmCardNo");
                service.confirmCardNo(cardNo);
            }

            @Override
            public void onDispMsg(int msgID, String msg) throws RemoteException {
                // Message ids map to display notices, except MULTIPLE_CARD, which becomes a
                // transaction result, and SEE_PHONE, which becomes a trade result; Enter_PIN and
                // any unlisted id are only logged.
                Tip.i("onDispMsg " + msgID + "  msg = " + msg);
                if (msgID == SDKDevConstant.EmvMessageType.TRY_ANOTHER_FACE.getCode()) {
                    service.notifyDisplay(QPOSService.Display.TRY_ANOTHER_INTERFACE);
                } else if (msgID == SDKDevConstant.EmvMessageType.REMOVE_CARD.getCode()) {
                    service.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                } else if (msgID == SDKDevConstant.EmvMessageType.CARD_READ_OK.getCode()) {
                    service.notifyDisplay(QPOSService.Display.CARD_REMOVED);
                } else if (msgID == SDKDevConstant.EmvMessageType.PROCESSING.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PROCESSING);
                } else if (msgID == SDKDevConstant.EmvMessageType.PIN_SUCCESS.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PIN_OK);
                }else if (msgID == SDKDevConstant.EmvMessageType.TERMINATE.getCode()) {
                    service.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                } else if (msgID == SDKDevConstant.EmvMessageType.Enter_PIN.getCode()) {
                    // no display message for PIN entry
                } else if (msgID == SDKDevConstant.EmvMessageType.CLEAR_DISPLAY.getCode()) {
                    service.notifyDisplay(QPOSService.Display.CLEAR_DISPLAY_MSG);
                } else if (msgID == SDKDevConstant.EmvMessageType.PRESENT_CARD_AGAIN.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
                } else if (msgID == SDKDevConstant.EmvMessageType.MULTIPLE_CARD.getCode()) {
                    service.notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                } else if (msgID == SDKDevConstant.EmvMessageType.SEE_PHONE.getCode()) {
                    service.notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, null);
                } else if (msgID == SDKDevConstant.EmvMessageType.LAST_TRY_TO_ENTER_PIN.getCode()) {
                    service.notifyDisplay(QPOSService.Display.INPUT_LAST_OFFLINE_PIN);
                }
            }

            @Override
            public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {
                Tip.i("onConfirmCertInfo ==" + certType + "  " + certInfo);

            }

            @Override
            public void onRequestPin(boolean offlinePin, int tryNum, String cardNo) throws RemoteException {
                // The values are stored in fields first because startPinEntry reads offlinePin,
                // tryNum and cardNo from fields rather than from arguments.
                SmartPosTransactionHandler.this.offlinePin = offlinePin;
                // The service is told whether the PIN is online, which is the inverse of the
                // offline flag received here.
                service.setOnlinePin(!SmartPosTransactionHandler.this.offlinePin);
                SmartPosTransactionHandler.this.cardNo = cardNo;
                SmartPosTransactionHandler.this.tryNum = tryNum;
                service.setPinTryCount(SmartPosTransactionHandler.this.tryNum);
                service.notifyDisplay(QPOSService.Display.INPUT_PIN_ING);
                // Only launches entry; the PIN outcome arrives later through pinListener, whose
                // onSuccess imports the block back into trans.
                startPinEntry("Pls input pin", service.isPinBypass());
            }

            @Override
            public void onSelectApp(List<String> listApp) throws RemoteException {
                // The service presents the list, and its choice comes back through selectApp.
                service.requestSelectEmvApp(listApp);
            }

            @Override
            public void onReadEcBalance(String balance1, String balance2, String balance3, String balance4) throws RemoteException {

            }

            @Override
            public void onRequestOnline(Bundle bundle) throws RemoteException {
                Tip.i("onRequestOnline ");

                // Logs every bundle entry with its runtime class name so the keys the device
                // returned can be seen.
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String k : keys) {
                        Object value = bundle.get(k);
                        Tip.i(k + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }
                String arqcHex = bundle.getString("arqcData");
                String field55 = bundle.getString("encArqcData");
                String ksn = bundle.getString("emvKsn");
                // Remembered in the field so onTransFinish can reuse it when its own bundle lacks
                // the masked PAN.
                maskedPan = bundle.getString("maskedPAN");

                // Reader types 4 and 1 do not go online here: a fixed online result is imported at
                // once and the track fields are copied into resultData, which onTransFinish later
                // passes on with the trade result.
                if (readerType == 4 || readerType == 1) {
                    sendOnlineResult("8A023030", "");
                    fillTrackResult(bundle);
                   return;
                }
                String resultBlock;
                // With key structure 0 the online block is the whitelisted ARQC tags, then the C4
                // masked PAN, then the EMV KSN block with PIN tags, since addPinKsn is true. Any
                // other key structure sends the length-prefixed card block instead, which also
                // refills cardData.
                if (ped.getKeyStruct() == 0) {
                    resultBlock = buildArpcTags(arqcHex)
                            + buildMaskedPanField(maskedPan)
                            + buildEmvKsnBlock(field55, ksn, true);
                } else {
                    resultBlock = buildCardDataBlock(bundle);
                }
                service.requestOnlineProcess(resultBlock);
            }

            @Override
            public void onReadCardTransLog(List<SDKCardTransLog> list) throws RemoteException {
                // Only logs the entries; nothing is forwarded to the service.
                for (SDKCardTransLog log : list) {
                    Tip.i("onReadCardTransLog = " + log);
                }
            }

            @Override
            public void onReadCardLoadLog(List<SDKCardLoadLog> list) throws RemoteException {
                Tip.i("onReadCardLoadLog = ");

            }

            @Override
            public void onTransFallback() throws RemoteException {
                service.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
            }

            @Override
            public void onTransFinish(Bundle bundle) throws RemoteException {
                Tip.i("onTransFinish  ===");

                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String k : keys) {
                        Object value = bundle.get(k);
                        Tip.i(k + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }
                // errorCode defaults to -1 when absent, which handleErrorCode maps to TERMINATED;
                // authRet defaults to 0, which mapAuthResult treats as declined.
                int errCode = bundle.getInt("errorCode", -1);
                String errMsg = bundle.getString("errorMsg");
                int authRet = bundle.getInt("authRet");
                String arqcHex = bundle.getString("arqcData");
                String tcHex = bundle.getString("tcData");
                String field55 = bundle.getString("encArqcData");
                String ksn = bundle.getString("emvKsn");
                String finalMaskedPan = bundle.getString("maskedPAN");
                // Falls back to the masked PAN seen in onRequestOnline when this bundle's value is
                // null or empty.
                if (finalMaskedPan == null || "".equals(finalMaskedPan)) {
                    finalMaskedPan = maskedPan;
                }
                // Set for every reader type and never with PIN tags. It is null when either
                // encArqcData or emvKsn is missing, and it is the raw field when the key structure
                // is not 0.
                service.encryptedEmvData = buildEmvKsnBlock(field55, ksn, false);
                // For reader type 4 a non-zero error code wins; otherwise authRet 0 or 3 declines,
                // 4 reports NFC_ONLINE, 1 NFC_OFFLINE and 2 REQUEST_ONLINE, and any other authRet
                // reports nothing.
                if (readerType == 4) {
                    if (errCode != 0) {
                        handleErrorCode(errCode);
                    } else if (authRet == 0 || authRet == 3) {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_DECLINED, resultData);
                    } else if (authRet == 4) {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, resultData);
                    } else if (authRet == 1) {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_OFFLINE, resultData);
                    } else if (authRet == 2) {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.REQUEST_ONLINE, resultData);
                    }
                } else if (readerType == 1) {
                    // For reader type 1 every success is reported as MCR with the track data
                    // gathered in resultData.
                    if (errCode != 0) {
                        handleErrorCode(errCode);
                    } else {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, resultData);
                    }
                } else {
                    // For the other readers an approved result sends batch data built from the TC
                    // tags, masked PAN and EMV KSN block without PIN tags. Otherwise the error
                    // code decides: authRet 3 with errorCode 0 maps to DECLINED, but
                    // handleErrorCode(0) reports nothing.
                    QPOSService.TransactionResult result = mapAuthResult(authRet);
                    if (result == QPOSService.TransactionResult.APPROVED) {
                        service.onRequestBatchData(
                                buildArpcTags(tcHex)
                                        + buildMaskedPanField(finalMaskedPan)
                                        + buildEmvKsnBlock(field55, ksn, false)
                        );
                    } else {
                        handleErrorCode(errCode);
                    }
                }
            }

            @Override
            public void onStartCheckCard(int readerType, int timeout) throws RemoteException {

            }

            @Override
            public void onStopCheckCard(int readType) throws RemoteException {
                // Records which reader took the card; reader type 2 immediately reports ICC and a
                // please-wait notice. Every reader type gets a fresh resultData, which drops
                // entries from any earlier card read.
                readerType = readType;
                if (readerType == 2) {
                    service.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                    service.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
                }
                resultData = new Hashtable<String, String>();
            }


        });
    }

    /**
     * Returns the table filled by the last buildCardDataBlock call, or null if none has run yet.
     */
    protected Hashtable<String, String> parseTlv(String tlv) {
        return cardData;
    }

    /**
     * Imports the chosen application by name with index 0; does nothing when trans was never
     * obtained.
     */
    protected void selectApp(String appName) throws RemoteException {
        if (trans != null) {
            trans.importAppSelection(0, appName);
        }
    }

    /**
     * Shared by startPinEntry and startPinEntryWithLength; onSuccess tells the two apart only by
     * awaitingPinResult.
     */
    private SDKEnterPinListener pinListener = new SDKEnterPinListener.Stub() {

        @Override
        public void onKeyDown(int len, int key) {
            Tip.i("onKeyDown == " + len);
            // Reports the current digit count after each key press; -1 is sent separately on
            // cancel and on success to end the count.
            service.updatePinLength(len);
        }

        @Override
        public void onCancel() throws RemoteException {
            // The same -3 status with no block is imported on cancel, timeout and error, so trans
            // continues without a PIN in all three cases.
            trans.importPin(-3, null);
            service.updatePinLength(-1);
        }

        @Override
        public void onTimeout() throws RemoteException {
            trans.importPin(-3, null);
            // A timeout is also reported to the service as an error, whereas a cancel only resets
            // the displayed length.
            service.onError(QPOSService.Error.TIMEOUT);
        }

        @Override
        public void onSuccess(byte[] pinBlock, byte[] pinBlockKsn) throws RemoteException {
            service.updatePinLength(-1);
            service.notifyDisplay(QPOSService.Display.PROCESSING);
            Tip.i("inpout pin success");
            // Hex copies are kept before the raw block is imported so that later online, batch and
            // card blocks can embed them.
            pinBlockHex = Util.byteArray2Hex(pinBlock);
            pinKsnHex = Util.byteArray2Hex(pinBlockKsn);
            trans.importPin(0, pinBlock);
            if (resultData != null) {
                // The PIN block is added to resultData always, but its KSN only for key structure
                // 0; both are skipped before the first onStopCheckCard has created the table.
                resultData.put("pinBlock", Util.byteArray2Hex(pinBlock));

                if (ped.getKeyStruct() == 0) {
                    resultData.put("pinKsn", pinKsnHex);
                }
            }

            // For entry started by startPinEntryWithLength the block and KSN are delivered once,
            // and clearing the flag stops later entries from onRequestPin from reporting again.
            if (awaitingPinResult) {
                Hashtable<String, String> tags = new Hashtable<String, String>();
                tags.put("pinKsn", pinKsnHex);
                tags.put("pinBlock", pinBlockHex);
                service.notifyPinResult(tags);
                awaitingPinResult = false;
            }

        }

        @Override
        public void onError(int errorCode, String errorMsg) throws RemoteException {
            Tip.i("inpout pin onError" + errorMsg);
            trans.importPin(-3, null);
            service.onError(QPOSService.Error.COMM_ERROR);
        }

        @Override
        public byte[] onInitKeyboardLayout() throws RemoteException {
            Tip.i("== onInitKeyboardLayout =");
            // Blocks the calling thread by polling every 20 ms, with no time limit, until another
            // thread moves the service out of WAITING. An interrupt is rethrown as an unchecked
            // exception, and the layout returned may be null.
            service.setEmvTradeState(SmartQPOSService.EmvTradeState.WAITING);
            while (service.getEmvTradeState() == SmartQPOSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            Tip.i("== onInitKeyboardLayout = 111");
            if (service.getKeyboardLayout() != null) {
                return service.getKeyboardLayout();
            }
            return null;
        }

        @Override
        public void onUpdateKeyButton(byte[] keyBytesArr) throws RemoteException {
            Tip.i("== onUpdateKeyButton =");
            // Each byte becomes a signed decimal string, so 0x0A gives "10" and 0xFF gives "-1";
            // the list goes to the service with the current try count.
            List<String> arr = new ArrayList<>();
            for (byte i : keyBytesArr) {
                arr.add(String.valueOf(i));
                Tip.d("== onUpdateKeyButton i =" + i);
            }
            service.notifyKeyButtons(arr, tryNum);
        }

        @Override
        public void onUpdateMessage(String title, String message, String information) throws RemoteException {
            Tip.i("title= " + title + " message= " + message + " information= " + information);

        }
    };

    /**
     * Reads offlinePin, tryNum and cardNo set by onRequestPin and keyIndex set by
     * startTransaction, so it must run after both. It asks for 4 to 12 digits with a 60-second
     * timeout and a random keyboard when the service enables it.
     */
    protected void startPinEntry(String title, boolean isBypass) throws RemoteException {
        Bundle params = new Bundle();
        params.putInt("minLen", 4);
        params.putInt("maxLen", 12);
        params.putBoolean("bypass", isBypass);
        params.putBoolean("isOffline", offlinePin);
        params.putInt("keyStruct", ped.getKeyStruct());
        params.putInt("tryNum", tryNum);
        params.putInt("keyIndex", keyIndex);
        Tip.i("cardno set");
        params.putString("cardNo", cardNo);
        params.putString("title", title);
        params.putInt("keyMode", service.getKeyMode());
        params.putInt("keyType", 0);
        params.putBoolean("autoIncKsn", true);
        params.putInt("timeout", 60);
        params.putInt("format", 0);
        params.putInt("enterType", 1);
        params.putBoolean("randomKey", service.isRandomKeyboard());
        ped.startEnterPin(params, pinListener);
    }

    /**
     * Sets awaitingPinResult before starting, so the result goes to notifyPinResult. Unlike
     * startPinEntry, the caller supplies the length, key index, card number and timeout, and no
     * try count or random keyboard flag is sent.
     */
    protected void startPinEntryWithLength(String title, int maxLen, int keyIndex, String cardNo, int timeout, boolean isBypass) throws RemoteException {
        awaitingPinResult = true;
        Bundle params = new Bundle();
        params.putString("cardNo", cardNo);
        params.putInt("minLen", 4);
        params.putInt("maxLen", maxLen);
        params.putBoolean("bypass", isBypass);
        params.putBoolean("isOffline", offlinePin);
        params.putBoolean("autoIncKsn", true);
        params.putInt("keyStruct", ped.getKeyStruct());
        params.putInt("keyType", 0);
        params.putInt("keyIndex", keyIndex);
        params.putString("message", title);
        params.putInt("keyMode", service.getKeyMode());
        params.putBoolean("autoIncKsn", true);
        params.putInt("format", 0);
        params.putInt("timeout", timeout);
        params.putInt("enterType", 1);
        ped.startEnterPin(params, pinListener);
    }

    /**
     * The response code and message are always the fixed success values; only authCode and field55
     * vary per call.
     */
    protected void sendOnlineResult(String authCode, String onlineData) throws RemoteException {
        Bundle params = new Bundle();
        params.putString("respCode", "00");
        params.putString("respMsg", "Success");
        params.putString("authCode", authCode);
        params.putString("field55", onlineData);
        trans.importOnlineResult(params);
    }

    /**
     * Concatenates hex fields, each prefixed by its byte count (hex length / 2) from
     * Util.intToHexStr2; for example, a 10-character iccData is written as that count of 5
     * followed by the data. The three track lengths and the literal 0132 are always present, while
     * the other fields are left out entirely when absent, so later fields shift position. It also
     * refills cardData.
     */
    private String buildCardDataBlock(Bundle bundle) {
        cardData = new Hashtable<String, String>();
        StringBuilder sbCardData = new StringBuilder();

        String iccData = bundle.getString("arqcData");
        if (iccData != null) {
            sbCardData.append(Util.intToHexStr2(iccData.length() / 2)).append(iccData);

        }
        String encTrack1 = bundle.getString("encTrack1");
        // getInt yields 0 when the key is absent, so a missing track still writes its length with
        // no data following.
        int track1Len = bundle.getInt("track1Length");

        sbCardData.append(Util.intToHexStr2(track1Len));
        if (encTrack1 != null) {
            sbCardData.append(encTrack1);
        }

        String encTrack2 = bundle.getString("encTrack2");
        int track2Len = bundle.getInt("track2Length");

        sbCardData.append(Util.intToHexStr2(track2Len));
        if (encTrack2 != null) {
            sbCardData.append(encTrack2);
        }

        String encTrack3 = bundle.getString("encTrack3");
        int track3Len = bundle.getInt("track3Length");

        sbCardData.append(Util.intToHexStr2(track3Len));
        if (encTrack3 != null) {
            sbCardData.append(encTrack3);
        }

        sbCardData.append("0132");

        String maskedPAN = bundle.getString("maskedPAN");
        if (maskedPAN != null) {
            // Replacing '*' with 'F' keeps the masked PAN valid hex: "1234**5678" becomes
            // "1234FF5678", written with a count of 5.
            maskedPAN = maskedPAN.replace('*', 'F');
            sbCardData.append(Util.intToHexStr2(maskedPAN.length() / 2)).append(maskedPAN);
        }

        String expiryDate = bundle.getString("expiryDate");
        if (expiryDate != null) {
            sbCardData.append(Util.intToHexStr2(expiryDate.length() / 2)).append(expiryDate);
        }

        String serviceCode = bundle.getString("serviceCode");
        if (serviceCode != null && !TextUtils.isEmpty(serviceCode)) {
            sbCardData.append(Util.intToHexStr2(serviceCode.length() / 2)).append(serviceCode);
        }

        //cardholderName
        String cardholderName = bundle.getString("cardholderName");
        if (cardholderName != null && !cardholderName.isEmpty()) {
            sbCardData.append(Util.intToHexStr2(cardholderName.length() / 2)).append(cardholderName);
        }

        //pinblock
        if (pinBlockHex != null) {
            sbCardData.append(Util.intToHexStr2(pinBlockHex.length() / 2)).append(pinBlockHex);
        }

        String trackksn = bundle.getString("trackksn");
        if (trackksn != null && !TextUtils.isEmpty(trackksn)) {
            sbCardData.append(Util.intToHexStr2(trackksn.length() / 2)).append(trackksn);
        }

        //pinKsn
        if (pinKsnHex != null) {
            sbCardData.append(Util.intToHexStr2(pinKsnHex.length() / 2)).append(pinKsnHex);
        }

        String iccCardAppexpiryDate = bundle.getString("iccCardAppexpiryDate");
        // TextUtils.isEmpty covers null as well, so only a non-empty value is written.
        if (!TextUtils.isEmpty(iccCardAppexpiryDate)) {
            sbCardData.append(Util.intToHexStr2(iccCardAppexpiryDate.length() / 2)).append(iccCardAppexpiryDate);
        }
        //header
        cardData.put("formatID", "32");
        cardData.put("maskedPAN", maskedPAN);
        cardData.put("expiryDate", expiryDate);
        cardData.put("cardholderName", cardholderName == null ? "" : cardholderName);
        cardData.put("serviceCode", serviceCode == null ? "" : serviceCode);
        cardData.put("track1Length", String.valueOf(track1Len));
        cardData.put("track2Length", String.valueOf(track2Len));
        cardData.put("track3Length", String.valueOf(track3Len));
        // body
        cardData.put("encTracks", encTrack2==null?"":encTrack2);
        cardData.put("encTrack1", encTrack1==null?"":encTrack1);
        cardData.put("encTrack2", encTrack2==null?"":encTrack2);
        cardData.put("encTrack3", encTrack3==null?"":encTrack3);

        cardData.put("pinBlock", pinBlockHex == null ? "" : pinBlockHex);
        // ICC data
        cardData.put("iccdata", iccData);
        cardData.put("iccCardAppexpiryDate", iccCardAppexpiryDate == null ? "" : iccCardAppexpiryDate);
        cardData.put("trackksn", trackksn == null ? "" : trackksn);
        cardData.put("pinKsn", pinKsnHex == null ? "" : pinKsnHex);
        return sbCardData.toString();
    }

    private String buildMaskedPanField(String maskedPAN) {
        // Returns C4, then the byte count, then the PAN with '*' replaced by 'F'; for "12**34"
        // that is C4, the count 3, then "12FF34". Null or empty input yields an empty string, so
        // the field simply drops out of the concatenation.
        if (TextUtils.isEmpty(maskedPAN)) return "";
        return "C4" + Util.intToHexStr2(maskedPAN.length() / 2) + maskedPAN.replace('*', 'F');
    }

    // Wraps the data as C0 (EMV KSN) + C2 (encrypted data), optionally prefixed by C1 (PIN KSN) + C7 (PIN block)
    private String buildEmvKsnBlock(String field55, String ksn, boolean addPinKsn) {
        // When either part is missing, field55 is returned unchanged, which may be null.
        if (field55 == null || ksn == null) return field55;

        try {
            // Only key structure 0 wraps the data; for any other value field55 is returned exactly
            // as given.
            if (ped.getKeyStruct() == 0) {
                // A 20-character KSN is 10 bytes, so C0 is followed by that count in upper case
                // and then the KSN.
                ksn = "C0" + Util.intToHexStr2(ksn.length() / 2).toUpperCase() + ksn;

                String lenField55 = Util.intToHexStr2(field55.length() / 2);
                // When the encoded length is two characters it gets the 81 prefix, and any longer
                // result gets 82; C2, this length and the data then follow C0.
                if (lenField55.length() == 2) {
                    lenField55 = "81" + lenField55;
                } else {
                    lenField55 = "82" + lenField55;
                }

                field55 = "C2" + lenField55 + field55;
                field55 = ksn + field55;

                // PIN tags are added only when a PIN was captured and the caller asked for them,
                // and they are placed before C0 in the order C1 (PIN KSN) then C7 (PIN block).
                if (pinBlockHex != null && addPinKsn) {
                    String pinKsnTag = "C1" + Util.intToHexStr2(pinKsnHex.length() / 2).toUpperCase()
                            + pinKsnHex;
                    String pinBlockTag = "C7" + Util.intToHexStr2(pinBlockHex.length() / 2).toUpperCase()
                            + pinBlockHex;

                    field55 = pinKsnTag + pinBlockTag + field55;
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from getKeyStruct turns the whole block into an empty string.
            field55 = "";
        }

        return field55;
    }

    /**
     * Parses the TLV hex and re-emits tag, length and value for each tlvTags entry found, in
     * tlvTags order, with the result upper-cased. An empty string is returned when parsing yields
     * null or no items.
     */
    private String buildArpcTags(String arpcHex) {
        StringBuilder sb = new StringBuilder();

        List<TlvItem> tlvItemList = TlvUtils.parseTlvList(arpcHex);

        if (tlvItemList == null || tlvItemList.isEmpty()) return "";

        for (int i = 0; i < tlvTags.length; i++) {
            TlvItem tlvItem = TlvUtils.findTlv(tlvItemList, tlvTags[i]);
            if (tlvItem != null) {
                sb.append(tlvTags[i])
                        .append(tlvItem.length.toUpperCase())
                        .append(tlvItem.value);
            }
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Writes into resultData, so it depends on onStopCheckCard having created the table first;
     * absent strings become empty and absent lengths become "0".
     */
    private void fillTrackResult(Bundle bundle) {
        String encTrack1 = bundle.getString("encTrack1");
        int track1Len = bundle.getInt("track1Length");

        String encTrack2 = bundle.getString("encTrack2");
        int track2Len = bundle.getInt("track2Length");

        String encTrack3 = bundle.getString("encTrack3");
        int track3Len = bundle.getInt("track3Length");

        String maskedPAN = bundle.getString("maskedPAN");
        String ksn = bundle.getString("trackKsn");
        String expiryDate = bundle.getString("expiryDate");
        String cardholderName = bundle.getString("cardholderName");
        String serviceCode = bundle.getString("serviceCode");
        try {
            // formatID is 30 for key structure 0 and 32 otherwise; a RemoteException leaves it
            // unset while the remaining fields are still written.
            if (ped.getKeyStruct() == 0) {
                resultData.put("formatID", "30");
            } else {
                resultData.put("formatID", "32");
            }
        } catch (RemoteException e) {

        }
        resultData.put("maskedPAN", maskedPAN == null ? "" : maskedPAN);
        resultData.put("expiryDate", expiryDate == null ? "" : expiryDate);
        resultData.put("cardholderName", cardholderName == null ? "" : cardholderName);
        resultData.put("serviceCode", serviceCode == null ? "" : serviceCode);
        resultData.put("track1Length", String.valueOf(track1Len));
        resultData.put("track2Length", String.valueOf(track2Len));
        resultData.put("track3Length", String.valueOf(track3Len));
        resultData.put("encTrack1", encTrack1 == null ? "" : encTrack1);
        resultData.put("encTrack2", encTrack2 == null ? "" : encTrack2);
        resultData.put("encTrack3", encTrack3 == null ? "" : encTrack3);
        resultData.put("trackksn", ksn == null ? "" : ksn);
    }

    /**
     * Only 0 and 3 decline; 1, 2, 4 and every other value count as approved, so authRet 7 maps to
     * APPROVED.
     */
    private QPOSService.TransactionResult mapAuthResult(int authRet) {
        switch (authRet) {
            case 0:
                return QPOSService.TransactionResult.DECLINED;
            case 1:
            case 2:
            case 4:
            default:
                return QPOSService.TransactionResult.APPROVED;
            case 3:
                return QPOSService.TransactionResult.DECLINED;
        }
    }

    /**
     * Codes -20, -5 and 0 report nothing. Codes -6, -4 and any unlisted code go to onError, while
     * all others become transaction results; for example, -22 gives FALLBACK and -2 gives an
     * UNKNOWN error.
     */
    private void handleErrorCode(int errCode) {
        switch (errCode) {
            case -22:
                service.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                break;
            case -21:
            case -19:
            case -18:
            case -16:
            case -14:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case -20:
            case -5:
            case 0:
                break;
            case -15:
                service.notifyTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;
            case -13:
                service.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                break;
            case -12:
                service.notifyTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;
            case -11:
                service.notifyTransactionResult(QPOSService.TransactionResult.INVALID_ICC_DATA);
                break;
            case -10:
            case -8:
                service.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case -9:
                service.notifyTransactionResult(QPOSService.TransactionResult.APP_BLOCKED);
                break;
            case -7:
                service.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED);
                break;
            case -6:
                service.onError(QPOSService.Error.COMM_ERROR);
                break;
            case -4:
                service.onError(QPOSService.Error.TIMEOUT);
                break;
            case -3:
                service.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            case -1:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            default:
                service.onError(QPOSService.Error.UNKNOWN);
                break;
        }
    }
}
