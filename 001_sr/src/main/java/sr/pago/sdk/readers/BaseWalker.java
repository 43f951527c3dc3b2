/*
 * Connects an EmvSwipeController card reader to the payment flow. A concrete subclass implements
 * the abstract callbacks, and the nested MyEmvSwipeControllerListener, an
 * EmvSwipeControllerListener implementation, passes controller events to whichever walker sits in
 * the static baseWalker field, dropping them while that field is null. Because the listener keeps
 * no reference of its own, that field is shared state: a walker must be stored there before reader
 * events start, and replacing it sends later events to the new one. Commands flow the other way
 * through emvSwipeController, which must be assigned before getDeviceInfo or startConfig runs.
 */
package sr.pago.sdk.readers;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.gardazo.xpos.QPOSService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import sr.pago.sdk.SrPagoActivity;

/**
 * getDeviceInfo overrides an inherited method and meets it by delegating to the BBPOS controller.
 */
public abstract class BaseWalker extends BaseReader {
    /**
     * The one slot the listener callbacks read, so only one walker receives reader events at a
     * time; while it is null the events are discarded without error.
     */
    public static BaseWalker baseWalker;
    /**
     * Never created in this class, so it must be assigned before getDeviceInfo or startConfig,
     * which use it directly and would throw NullPointerException on null.
     */
    public EmvSwipeController emvSwipeController;
    /**
     * This and the next two QPOS fields are only declared here; nothing in this class reads or
     * assigns them.
     */
    public QPOSReader qposReader;
    public QPOSReader qposAudioReader;
    public QPOSService.QPOSServiceListener qposController;

    /**
     * The same activity fills both BaseReader constructor arguments. Constructing a walker neither
     * stores it in baseWalker nor creates emvSwipeController, so both must be wired up separately.
     */
    public BaseWalker(SrPagoActivity srPagoActivity) {
        super(srPagoActivity, srPagoActivity);
    }

    @Override
    public void getDeviceInfo() {
        emvSwipeController.getDeviceInfo();
    }

    /**
     * Progress and outcome come back through the listener's onAutoConfigProgressUpdate,
     * onAutoConfigCompleted or onAutoConfigError, each passed on to baseWalker.
     */
    public void startConfig() {
        emvSwipeController.startAutoConfig();
    }

    /**
     * Empty in this class, so calling it releases nothing unless a subclass overrides it.
     */
    public void destroy() {

    }

    /**
     * The abstract callbacks from here on largely match the listener interface by name and
     * argument list, which lets each listener method hand its arguments over unchanged.
     */
    public abstract void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode);

    public abstract void onReturnEncryptPinResult(Hashtable<String, String> data);

    public abstract void onReturnCAPKList(List<CAPK> capkList);

    public abstract void onReturnCAPKDetail(CAPK capk);

    public abstract void onReturnCAPKLocation(String s);

    /**
     * b carries the value the listener names isSuccess.
     */
    public abstract void onReturnUpdateCAPKResult(boolean b);

    public abstract void onReturnEmvReportList(Hashtable<String, String> data);

    public abstract void onReturnEmvReport(String s);

    /**
     * b is the listener's success flag and s the accompanying string, passed through as is.
     */
    public abstract void onReturnEmvCardBalance(boolean b, String s);

    public abstract void onReturnEmvLoadLog(String[] s);

    public abstract void onReturnEmvTransactionLog(String[] s);

    public abstract void onOnlineProcessDataDetected();

    public abstract void onBatchDataDetected();

    public abstract void onReversalDataDetected();

    public abstract void onReturnEncryptPinResult(String pinBlockString, String ksn);

    public abstract void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> data);

    public abstract void onReturnCancelCheckCardResult(boolean b);

    public abstract void onReturnEncryptDataResult(String encryptedBlockHexString, String ksn);

    public abstract void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn);

    public abstract void onReturnDeviceInfo(Hashtable<String, String> data);

    /**
     * Both transaction-result overloads are forwarded by the listener, so a subclass has to handle
     * this one-argument form as well as the one carrying the data table.
     */
    @Deprecated
    public abstract void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult);

    public abstract void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> data);

    public abstract void onReturnBatchData(String s);

    public abstract void onReturnTransactionLog(String s);

    public abstract void onReturnReversalData(String s);

    /**
     * The listener passes what it names atr as s1 and atrLength as arg2, in that order.
     */
    public abstract void onReturnPowerOnIccResult(boolean b, String ksn, String s1, int arg2);

    public abstract void onReturnPowerOffIccResult(boolean b);

    /**
     * apduResultLength arrives as given by the listener, without being checked against apduResult.
     */
    public abstract void onReturnApduResult(boolean b, String apduResult, int apduResultLength);

    public abstract void onReturnApduResultWithPkcs7Padding(boolean b, String apduResult);

    public abstract void onReturnExchangeApduResult(String apdu);

    public abstract void onReturnBatchExchangeApduResult(Hashtable<Integer, String> data);

    public abstract void onReturnEmvCardDataResult(boolean b, String s);

    public abstract void onReturnEmvCardNumber(String s);

    /**
     * s1 receives what the listener names tlv and arg2 its status value.
     */
    public abstract void onReturnPowerOnNfcResult(boolean b, String s1, int arg2);

    public abstract void onReturnPowerOffNfcResult(boolean b);

    /**
     * s1 receives the listener's response string and arg2 its status value.
     */
    public abstract void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String s1, int arg2);

    public abstract void onReturnKsn(Hashtable<String, String> data);

    public abstract void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus);

    public abstract void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String s);

    /**
     * appList is the same list object the listener received, not a copy.
     */
    public abstract void onRequestSelectApplication(ArrayList<String> appList);

    public abstract void onRequestSetAmount();

    public abstract void onRequestPinEntry();

    public abstract void onRequestVerifyID(String s);

    public abstract void onRequestCheckServerConnectivity();

    public abstract void onRequestOnlineProcess(String tlv);

    public abstract void onRequestTerminalTime();

    public abstract void onRequestDisplayText(EmvSwipeController.DisplayText displayText);

    public abstract void onRequestClearDisplay();

    public abstract void onRequestReferProcess(String s);

    public abstract void onRequestAdviceProcess(String tlv);

    public abstract void onRequestFinalConfirm();

    /**
     * percentage is forwarded unchanged; no range is enforced here.
     */
    public abstract void onAutoConfigProgressUpdate(double percentage);

    /**
     * b carries what the listener names isDefaultSettings and s the autoConfigSettings string.
     */
    public abstract void onAutoConfigCompleted(boolean b, String s);

    public abstract void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError);

    public abstract void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus);

    public abstract void onNoDeviceDetected();

    public abstract void onDevicePlugged();

    public abstract void onDeviceUnplugged();

    public abstract void onDeviceHere(boolean b);

    public abstract void onUsbConnected();

    public abstract void onUsbDisconnected();

    public abstract void onReturnViposExchangeApduResult(String apdu);

    public abstract void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

    /**
     * s is the listener's message argument, passed through with the error value.
     */
    public abstract void onError(EmvSwipeController.Error error, String s);

    public abstract void onPowerDown();

    /**
     * Being a static nested class, it holds no walker reference and reaches one only through
     * BaseWalker.baseWalker. Each forwarding method checks that field first, so events that arrive
     * before a walker is stored, or after it is cleared, are dropped instead of throwing
     * NullPointerException.
     */
    static class MyEmvSwipeControllerListener implements EmvSwipeController.EmvSwipeControllerListener {
        public MyEmvSwipeControllerListener() {
        }

        @Override
        public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
            // Without this check the first reader event after construction, before baseWalker is
            // set, would throw.
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onWaitingForCard(checkCardMode);
            }
        }

        @Override
        public void onUsbConnected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onUsbConnected();
            }
        }

        @Override
        public void onUsbDisconnected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onUsbDisconnected();
            }
        }

        @Override
        public void onReturnEncryptPinResult(Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEncryptPinResult(data);
            }
        }

        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnCAPKList(capkList);
            }
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnCAPKDetail(capk);
            }
        }

        @Override
        public void onReturnCAPKLocation(String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnCAPKLocation(s);
            }
        }

        @Override
        public void onReturnUpdateCAPKResult(boolean isSuccess) {
            // The listener's isSuccess is handed over as the walker's b argument.
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnUpdateCAPKResult(isSuccess);
            }
        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvReportList(data);
            }
        }

        @Override
        public void onReturnEmvReport(String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvReport(s);
            }
        }

        @Override
        public void onReturnEmvCardBalance(boolean isSuccess, String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvCardBalance(isSuccess, s);
            }
        }

        @Override
        public void onReturnEmvLoadLog(String[] s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvLoadLog(s);
            }
        }

        @Override
        public void onReturnEmvTransactionLog(String[] s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvTransactionLog(s);
            }
        }

        @Override
        public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                // The result value and its data table are passed together, in the same call, so a
                // subclass sees both at once.
                BaseWalker.baseWalker.onReturnCheckCardResult(checkCardResult, data);
            }
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnCancelCheckCardResult(isSuccess);
            }
        }

        @Override
        public void onOnlineProcessDataDetected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onOnlineProcessDataDetected();
            }
        }

        @Override
        public void onBatchDataDetected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onBatchDataDetected();
            }
        }

        @Override
        public void onReversalDataDetected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReversalDataDetected();
            }
        }

        @Override
        public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> data) {

        }

        @Override
        public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnStartEmvResult(startEmvResult, ksn);
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnDeviceInfo(data);
            }
        }

        @Override
        @Deprecated
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnTransactionResult(transactionResult);
            }
        }

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnTransactionResult(transactionResult, data);
            }
        }

        @Override
        public void onReturnBatchData(String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnBatchData(tlv);
            }
        }

        @Override
        public void onReturnTransactionLog(String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnTransactionLog(tlv);
            }
        }

        @Override
        public void onReturnReversalData(String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnReversalData(tlv);
            }
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
            if (BaseWalker.baseWalker != null) {
                // Argument order matters here: atr lands in the walker's s1 and atrLength in arg2.
                BaseWalker.baseWalker.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
            }
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnPowerOffIccResult(isSuccess);
            }
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLength) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnApduResult(isSuccess, apduResult, apduResultLength);
            }
        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResult) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnApduResultWithPkcs7Padding(isSuccess, apduResult);
            }
        }

        @Override
        public void onReturnViposExchangeApduResult(String apdu) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnViposExchangeApduResult(apdu);
            }
        }

        @Override
        public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnViposBatchExchangeApduResult(data);
            }
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvCardDataResult(isSuccess, tlv);
            }
        }

        @Override
        public void onReturnEmvCardNumber(String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnEmvCardNumber(s);
            }
        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String tlv, int status) {
            if (BaseWalker.baseWalker != null) {
                // tlv and status map onto the walker's s1 and arg2 by position.
                BaseWalker.baseWalker.onReturnPowerOnNfcResult(isSuccess, tlv, status);
            }
        }

        @Override
        public void onReturnPowerOffNfcResult(boolean isSuccess) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnPowerOffNfcResult(isSuccess);
            }
        }

        @Override
        public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String response, int status) {
            if (BaseWalker.baseWalker != null) {
                // response and status map onto the walker's s1 and arg2 by position.
                BaseWalker.baseWalker.onReturnNfcDataResult(nfcDataExchangeStatus, response, status);
            }
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> data) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnKsn(data);
            }
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
            }
        }

        @Override
        public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onReturnReadTerminalSettingResult(terminalSettingStatus, s);
            }
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestSelectApplication(appList);
            }
        }

        @Override
        public void onRequestSetAmount() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestSetAmount();
            }
        }

        @Override
        public void onRequestPinEntry() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestPinEntry();
            }
        }

        @Override
        public void onRequestVerifyID(String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestVerifyID(s);
            }
        }

        @Override
        public void onRequestCheckServerConnectivity() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestCheckServerConnectivity();
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestOnlineProcess(tlv);
            }
        }

        @Override
        public void onRequestTerminalTime() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestTerminalTime();
            }
        }

        @Override
        public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestDisplayText(displayText);
            }
        }

        @Override
        public void onRequestClearDisplay() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestClearDisplay();
            }
        }

        @Override
        public void onRequestReferProcess(String s) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestReferProcess(s);
            }
        }

        @Override
        public void onRequestAdviceProcess(String tlv) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestAdviceProcess(tlv);
            }
        }

        @Override
        public void onRequestFinalConfirm() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onRequestFinalConfirm();
            }
        }

        @Override
        public void onAutoConfigProgressUpdate(double percentage) {
            // The percentage value goes through untouched; any rounding or clamping is left to the
            // walker.
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onAutoConfigProgressUpdate(percentage);
            }
        }

        @Override
        public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
            if (BaseWalker.baseWalker != null) {
                // isDefaultSettings and autoConfigSettings reach the walker as b and s.
                BaseWalker.baseWalker.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }
        }

        @Override
        public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onAutoConfigError(autoConfigError);
            }
        }

        @Override
        public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onBatteryLow(batteryStatus);
            }
        }

        @Override
        public void onNoDeviceDetected() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onNoDeviceDetected();
            }
        }

        @Override
        public void onDevicePlugged() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onDevicePlugged();
            }
        }

        @Override
        public void onDeviceUnplugged() {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onDeviceUnplugged();
            }
        }

        @Override
        public void onDeviceHere(boolean b) {
            if (BaseWalker.baseWalker != null) {
                BaseWalker.baseWalker.onDeviceHere(b);
            }
        }

        @Override
        public void onError(EmvSwipeController.Error error, String message) {
            if (BaseWalker.baseWalker != null) {
                // The error value and its message are forwarded together; with no walker set, both
                // are lost.
                BaseWalker.baseWalker.onError(error, message);
            }
        }

        @Override
        public void onPowerDown() {
            if (BaseWalker.baseWalker != null) {
                // Like the other callbacks, a power-down event reaches the walker only when
                // baseWalker is set at that moment.
                BaseWalker.baseWalker.onPowerDown();
            }
        }
    }
}
