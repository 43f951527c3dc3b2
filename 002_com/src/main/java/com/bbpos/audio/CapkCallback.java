/*
 * A single shared front object for a card-reader device: `getInstance` builds one instance that
 * owns a `DeviceController`, and nearly every public method writes a tagged line through `Tracer`
 * and then passes its arguments unchanged to that controller. The first `getInstance` call needs a
 * non-null context and listener, and constructs the controller from them. Later calls return the
 * same object and only replace the static `DeviceController.listener`. `deleteEmvSwipeController`
 * releases the controller and clears the static instance, so the next `getInstance` builds a new
 * one. The nested enums and the listener interface are the types that travel between callers, this
 * class and the listener.
 */
package com.bbpos.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The only way to get an object is through `getInstance`, which stores it in the static field
 * `instance` below, so every caller in the process shares one controller until
 * `deleteEmvSwipeController` runs.
 */
public class CapkCallback {

    /**
     * Card Detection State
     */
    public enum CardDetectionState {
        /**
         * These states reach the listener through `onCardDetectionState`, paired with a table
         * whose values are `Object` rather than `String`.
         */
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    /**
     * Events of emv swipe controller
     */
    public interface EmvSwipeControllerListener {
        /**
         * Every listener must implement all of these methods because the interface has no default
         * bodies; `getInstance` rejects a null listener, so the controller is always built with
         * one.
         */
        void onDeviceReady();

        void onDeviceDisconnected();

        /**
         * This is overloaded with `onCapkUpdated(CapkRecord)` below, so an implementation tells
         * the two apart only by the argument type, a `CardInputMode` here.
         */
        void onCapkUpdated(CardInputMode cardInputMode);

        /**
         * The card event comes with a table of track data keyed by strings.
         */
        void onCardReadResult(CardEvent cardEvent, Hashtable<String, String> maskedTracks);

        void onWaitingForCard();

        void onConfirmRequired(boolean isOnlineRequired);

        void onConfirmRequiredWithData(boolean isOnlineRequired, Hashtable<String, String> data);

        void onServerConnectivityChecked(boolean isSigned, Hashtable<String, String> data);

        void onCapkLocationFound(Hashtable<String, String> capkLocation);

        void onCapkListReceived(List<CapkRecord> capkList);

        /**
         * This overload takes a `CapkRecord`, the same type that `updateCapk` sends to the
         * controller.
         */
        void onCapkUpdated(CapkRecord capkRecord);

        void onTerminalTimeRequested(String encryptedBatchData);

        void onDeviceChangeDetected(boolean isDeviceChanged);

        void onEmvReportReceived(Hashtable<String, String> emvReportList);

        void onEmvDataReceived(String capkDownloadDataTLV);

        void onTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);

        void onApduResponse(String apduResponse);

        void onPinEntryRequested(String pinOption);

        /**
         * This callback carries four values at once: a playing flag, a name, a MAC address string
         * and an int power status.
         */
        void onAudioStatus(boolean isPlaying, String name,
                            String macAddress, int powerStatus);

        void onPowerStatusChanged(boolean isLeadingEdge);

        void onPinKeyStatus(boolean success, String encryptedKSN, int groupNumber);

        void onNfcStatus(boolean success, String response);

        void onTlvUpdated(String tlv);

        /**
         * The table is keyed by `Integer`, the same key type that `viposBatchExchangeApdu` uses
         * for its request table.
         */
        void onBatchApduResult(Hashtable<Integer, String> response);

        void onCardDataReceived(boolean success, String encryptedEMVData);

        void onSessionStatus(boolean success, String sessionId);

        void onVendorStatus(boolean success, String response);

        void onCardNumbersReceived(String[] cardNumbers);

        void onApplicationsListed(String[] applications);

        void onDeviceSettingsChanged(boolean isChanged, Hashtable<String, String> data);

        /**
         * Unlike most callbacks here, the table values are `Object`, so a listener must cast each
         * value to the type it expects.
         */
        void onCardDetectionState(CardDetectionState cardState, Hashtable<String, Object> data);

        void onNfcDataReceived(Hashtable<String, String> response);

        void onTlvStatus(TlvStatus status);

        void onTlvStatusWithData(TlvStatus status, String data);

        void onTagListReceived(ArrayList<String> tagList);

        void onAutoConfigStarted();

        void onAutoConfigCancelled();

        void onSessionTokenReceived(String sessionId);

        void onErrorMessage(String errorMessage);

        void onTransactionStarted();

        void onDisplayMessage(DisplayMessage displayMessage);

        void onPinEntryBypassed();

        void onPowerOff();

        void onPinEntryCancelled();

        void onAmountReceived(double amount);

        void onStatusWithTlv(boolean success, String hexResponse);

        /**
         * The parameter is named `errorMessage`, but it holds an `InterruptionType` value, not
         * text.
         */
        void onInitError(InterruptionType errorMessage);

        void onBatteryLevel(BatteryLevel batteryState);

        void onTimeout();

        void onReset();

        void onCancelled();

        void onBooleanStatus(boolean returned);

        /**
         * A `DeviceError` value comes together with a free-form string tag.
         */
        void onErrorWithDetail(DeviceError error, String tag);

        void onApprovedNotice();

        void onDeviceFound();

        void onSessionStarted();

        void onSessionEnded();

        /**
         * A `SessionError` value comes with a string tag, in the same shape as
         * `onErrorWithDetail`.
         */
        void onSessionError(SessionError error, String tag);

        void onAutoConfigDone();

        void onAutoConfigFailed();

        void onDataReceived(Hashtable<String, Object> hashmap);

        void onCardRemoved();

        /**
         * Each key maps to its own `TlvStatus`, so one callback can report success and failure for
         * several entries at once.
         */
        void onTlvMapReceived(Hashtable<String, TlvStatus> hashmap);

    }

    /**
     * These values reach the listener through `onErrorWithDetail`.
     */
    public enum DeviceError {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_RESET,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        VOLUME_WARNING_NOT_ACCEPTED,
        FAIL_TO_START_AUDIO,
        COMM_LINK_UNINITIALIZED,
        INVALID_FUNCTION_IN_CURRENT_MODE,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED
    }

    public enum PinKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BOTH,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY
    }

    public enum KeyType {
        TEK,
        TAK,
        TPK
    }

    public enum EncryptionMode {
        TDES_ECB,
        TDES_CBC,
        AES_ECB,
        AES_CBC,
        MAC_ANSI_X9_9,
        MAC_ANSI_X9_19,
        MAC_METHOD_1,
        MAC_METHOD_2
    }

    public enum ResultStatus {
        SUCCESS,
        NOT_YET_POWER_ON,
        NO_RESPONSE
    }

    public enum StartMode {
        START,
        START_WITH_FORCE_ONLINE
    }

    /**
     * This is the argument type of `onInitError`.
     */
    public enum InterruptionType {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    /**
     * This is the argument type of `onBatteryLevel`; it has no value for a normal level.
     */
    public enum BatteryLevel {
        LOW,
        CRITICALLY_LOW
    }

    public enum ReadMode {
        READ_1ST,
        READ_NEXT
    }

    /**
     * This is passed to `sendReferralResult`, which forwards it to the controller unchanged.
     */
    public enum ReferralResult {
        APPROVED,
        DECLINED
    }

    /**
     * This is the last argument of `setAmount`.
     */
    public enum TransactionType {
        /**
         * Goods
         */
        GOODS,
        /**
         * Services
         */
        SERVICES,
        /**
         * Cashback
         */
        CASHBACK,
        /**
         * Inquiry
         */
        INQUIRY,
        /**
         * Transfer
         */
        TRANSFER,
        /**
         * Payment
         */
        PAYMENT,
        /**
         * Refund
         */
        REFUND
    }

    /**
     * Card event type
     *
     */
    public enum CardEvent {
        /**
         * These values are delivered to `onCardReadResult` with the track table.
         */
        NONE,

        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MCR,
        MAG_HEAD_FAIL,

        NO_RESPONSE,
        TRACK2_ONLY,
        NFC_TRACK2,
        USE_ICC_CARD,
        TAP_CARD_DETECTED,
        MANUAL_PAN_ENTRY
    }

    public enum ConnectionMode {
        NONE,
        AUDIO,
        USB
    }

    /**
     * These values reach the listener through `onSessionError`.
     */
    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    /**
     * This is the argument type of the `onCapkUpdated(CardInputMode)` overload.
     */
    public enum CardInputMode {
        /**
         * Swipe
         */
        SWIPE,
        /**
         * Insert
         */
        INSERT,
        /**
         * Tap
         */
        TAP,
        /**
         * Swipe or insert
         */
        SWIPE_OR_INSERT,
        /**
         * Swipe or tap
         */
        SWIPE_OR_TAP,
        /**
         * Insert or tap
         */
        INSERT_OR_TAP,
        /**
         * Swipe or insert or tap
         */
        SWIPE_OR_INSERT_OR_TAP,
        /**
         * Manual PAN Entry
         */
        MANUAL_PAN_ENTRY
    }

    public enum PaddingType {
        ZERO_PADDING,
        PKCS7
    }

    public enum OperationStatus {
        SUCCESS,
        FAIL
    }

    /**
     * This is shared by `onTlvStatus`, `onTlvStatusWithData` and `onTlvMapReceived`.
     */
    public enum TlvStatus {
        SUCCESS,
        TAG_NOT_FOUND,
        LENGTH_INCORRECT,
        TLV_INCORRECT,
        BOOTLOADER_NOT_SUPPORT,
        TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED,
        TAG_NOT_WRITTEN_CORRECTLY,
        INVALID_VALUE
    }

    /**
     * Result of the transaction performed.
     *
     */
    public enum TransactionResult {
        /**
         * Transaction is approved
         */
        APPROVED,
        /**
         * Transaction is terminated
         */
        TERMINATED,
        /**
         * Transaction is declined
         */
        DECLINED,
        /**
         * Transaction is cancelled or times out
         */
        CANCELED_OR_TIMEOUT,

        /**
         * The values from here on have no doc comments, unlike the four above.
         */
        CAPK_FAIL,
        NOT_ICC,
        CARD_BLOCKED,
        DEVICE_ERROR,
        CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA,
        NO_EMV_APPS,
        INVALID_ICC_DATA,
        CONDITION_NOT_SATISFIED,
        APPLICATION_BLOCKED,
        ICC_CARD_REMOVED,
        CANCELED,
        TIMEOUT
    }

    /**
     * These values reach the listener through `onDisplayMessage`.
     */
    public enum DisplayMessage {
        AMOUNT,
        AMOUNT_OK_OR_NOT,
        APPROVED,
        CALL_YOUR_BANK,
        CANCEL_OR_ENTER,
        CARD_ERROR,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        PROCESSING_ERROR,
        REMOVE_CARD,
        USE_CHIP_READER,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        TRY_ANOTHER_INTERFACE,
        ONLINE_REQUIRED,

        PROCESSING,
        WELCOME,
        PRESENT_ONLY_ONE_CARD,
        CAPK_LOADING_FAILED,
        LAST_PIN_TRY,
        INSERT_OR_TAP_CARD,
        SELECT_ACCOUNT,
        APPROVED_PLEASE_SIGN,
        TAP_CARD_AGAIN,
        AUTHORISING,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        PIN_TRY_LIMIT_EXCEEDED,
        NOT_ICC_CARD,
        CARD_INSERTED,
        CARD_REMOVED
    }

    /**
     * This is static, so it outlives any single caller; it is null before the first `getInstance`
     * call and again after `deleteEmvSwipeController`.
     */
    protected static CapkCallback instance = null;
    /**
     * This is set once in the constructor, and every public method forwards to it, so a released
     * controller stays referenced by any old `CapkCallback` that a caller still holds.
     */
    private DeviceController controller = null;
    /**
     * This is static but recomputed on every construction, so its value comes from the most recent
     * `getInstance` call that built an instance.
     */
    protected static boolean otaAvailable = false;

    /**
     * The constructor is protected, so outside code goes through `getInstance`; it does not itself
     * guard against null arguments.
     */
    protected CapkCallback(Context context, EmvSwipeControllerListener listener) {
        this.controller = new DeviceController(context, listener);
        // whether the OTA controller classes are on the classpath
        otaAvailable = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
    }

    /**
     * `Class.forName` also initialises the class it finds. Only `ClassNotFoundException` is turned
     * into false, so other failures while loading or initialising propagate to the constructor.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Get the singleton instance of emv swipe controller
     * @param context app context
     * @param listener EmvSwipeControllerListener
     * @return instance emv swipe controller instance
     * @see <code>EmvSwipeControllerListener</code>
     */
    public static CapkCallback getInstance(Context context,
                                                       EmvSwipeControllerListener listener) {
        Tracer.log("[EmvSwipeController] [getInstance]");

        // The listener is checked before anything else, so a null listener throws even when an
        // instance already exists.
        if (null == listener) {
            throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
        }

        if (null == instance) {
            // The context is checked only on first construction; later calls may pass null and it
            // is ignored. For example, `(ctx, A)` builds the instance with listener A, and then
            // `(null, B)` returns that same object with B as the listener.
            if (null == context) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new CapkCallback(context, listener);
        } else {
            // an existing instance only takes over the new listener
            DeviceController.listener = listener;
        }

        // The same object is returned on every call until it is deleted.
        return instance;
    }

    /**
     * Every forwarding method below follows this pattern: log a bracketed tag, then call the
     * matching controller method with the same arguments.
     */
    public final void getDeviceInfo() {
        Tracer.log("[EmvSwipeController] [getDeviceInfo]");
        controller.getDeviceInfo();
    }

    public final void getCapkList() {
        Tracer.log("[EmvSwipeController] [getCAPKList]");
        controller.getCapkList();
    }

    /**
     * The location string is passed through as it is, with no check here.
     */
    public final void getCapkDetail(String location) {
        Tracer.log("[EmvSwipeController] [getCAPKDetail] location : " + location);
        controller.getCapkDetail(location);
    }

    public final void findCapkLocation(Hashtable<String, String> capk) {
        Tracer.log("[EmvSwipeController] [findCAPKLocation] data : " + capk);
        controller.findCapkLocation(capk);
    }

    public final void updateCapk(final CapkRecord capk) {
        Tracer.log("[EmvSwipeController] [updateCAPK] capk : " + capk);
        controller.updateCapk(capk);
    }

    public final void getEmvReportList() {
        Tracer.log("[EmvSwipeController] [getEmvReportList]");
        controller.getEmvReportList();
    }

    public final void getEmvReport(String applicationIndex) {
        Tracer.log("[EmvSwipeController] [getEmvReport] applicationIndex : " + applicationIndex);
        controller.getEmvReport(applicationIndex);
    }

    /**
     * This is one of the few forwarders with a result; the boolean comes straight from
     * `controller.setAmount`, and the amount strings are not parsed or validated here.
     */
    public final boolean setAmount(String amount, String cashbackAmount,
                                 String currencyCode, TransactionType transactionType) {
        Tracer.log("[EmvSwipeController] [setAmount] amount : " + amount
                + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode
                + ", transactionType : " + transactionType);
        return controller.setAmount(amount, cashbackAmount, currencyCode, transactionType);
    }

    public final void cancelSetAmount() {
        Tracer.log("[EmvSwipeController] [cancelSetAmount]");
        controller.cancelSetAmount();
    }

    public final void checkCard() {
        Tracer.log("[EmvSwipeController] [checkCard]");
        controller.checkCard();
    }

    /**
     * This logs under the same `checkCard` tag as the no-argument version and adds the settings
     * table, so log readers tell the two apart by the extra data.
     */
    public final void checkCardWithData(Hashtable<String, Object> settings) {
        Tracer.log("[EmvSwipeController] [checkCard] data : " + settings);
        controller.checkCardWithData(settings);
    }

    public final void cancelCheckCard() {
        Tracer.log("[EmvSwipeController] [cancelCheckCard]");
        controller.cancelCheckCard();
    }

    public final void encryptPin(Hashtable<String, Object> data) {
        Tracer.log("[EmvSwipeController] [encryptPin] data : " + data);
        controller.encryptPin(data);
    }

    public final void encryptData(String data) {
        Tracer.log("[EmvSwipeController] [encryptData] data : " + data);
        controller.encryptData(data);
    }

    public final void encryptDataWithSettings(Hashtable<String, Object> data) {
        Tracer.log("[EmvSwipeController] [encryptDataWithSettings] data : " + data);
        controller.encryptDataWithSettings(data);
    }

    public final void startEmv(Hashtable<String, Object> startEmv) {
        Tracer.log("[EmvSwipeController] [startEmv] data : " + startEmv);
        controller.startEmv(startEmv);
    }

    /**
     * The index is forwarded without a range check.
     */
    public final void selectApplication(int index) {
        Tracer.log("[EmvSwipeController] [selectApplication] index : " + index);
        controller.selectApplication(index);
    }

    public final void cancelSelectApplication() {
        Tracer.log("[EmvSwipeController] [cancelSelectApplication]");
        controller.cancelSelectApplication();
    }

    /**
     * The log line records only the method tag, not the pin argument.
     */
    public final void sendPinEntryResult(String pin) {
        Tracer.log("[EmvSwipeController] [sendPinEntryResult]");
        controller.sendPinEntryResult(pin);
    }

    public final void bypassPinEntry() {
        Tracer.log("[EmvSwipeController] [bypassPinEntry]");
        controller.bypassPinEntry();
    }

    public final void cancelPinEntry() {
        Tracer.log("[EmvSwipeController] [cancelPinEntry]");
        controller.cancelPinEntry();
    }

    public final void sendServerConnectivity(boolean isConnected) {
        // the device is told whether the server is connected
        Tracer.log("[EmvSwipeController] [sendServerConnectivity] isConnected : " + isConnected);
        controller.sendServerConnectivity(isConnected);
    }

    /**
     * The response string is logged under the label "tlv".
     */
    public final void sendOnlineProcessResult(String onlineResponse) {
        Tracer.log("[EmvSwipeController] [sendOnlineProcessResult] tlv : " + onlineResponse);
        controller.sendOnlineProcessResult(onlineResponse);
    }

    /**
     * The log tag reads `sendReferProcessResult`, not the method name, so log searches must use
     * that tag.
     */
    public final void sendReferralResult(ReferralResult referralResult) {
        Tracer.log("[EmvSwipeController] [sendReferProcessResult] referralResult : "
                + referralResult);
        controller.sendReferralResult(referralResult);
    }

    public final void sendTerminalTime(String terminalTime) {
        Tracer.log("[EmvSwipeController] [sendTerminalTime] terminalTime : "
                + terminalTime);
        controller.sendTerminalTime(terminalTime);
    }

    public final void sendFinalConfirmResult(boolean isConfirmed) {
        Tracer.log("[EmvSwipeController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
        controller.sendFinalConfirmResult(isConfirmed);
    }

    /**
     * This shares the `sendFinalConfirmResult` log tag and adds the tlv string.
     */
    public final void sendFinalConfirmResultWithTlv(boolean isConfirmed, String tlv) {
        Tracer.log("[EmvSwipeController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed
            + ", tlv : " + tlv);
        controller.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
    }

    public final void powerOnIcc() {
        Tracer.log("[EmvSwipeController] [powerOnIcc]");
        controller.powerOnIcc();
    }

    public final void powerOffIcc() {
        Tracer.log("[EmvSwipeController] [powerOffIcc]");
        controller.powerOffIcc();
    }

    /**
     * The log labels `modeType` as "apduLength"; the value forwarded to the controller is
     * `modeType` as it is.
     */
    public final void sendApdu(String apduString, int modeType) {
        Tracer.log("[EmvSwipeController] [sendApdu] apdu : " + apduString
            + ", apduLength " + modeType);
        controller.sendApdu(apduString, modeType);
    }

    public final void sendApduWithPkcs7Padding(String apdu) {
        Tracer.log("[EmvSwipeController] [sendApduWithPkcs7Padding] apdu : " + apdu);
        controller.sendApduWithPkcs7Padding(apdu);
    }

    /**
     * Each `Integer` key maps to an array of strings; the table is forwarded unchanged.
     */
    public final void viposBatchExchangeApdu(Hashtable<Integer, String[]> apduRequests) {
        Tracer.log("[EmvSwipeController] [viposBatchExchangeApdu] apduCommands : " + apduRequests);
        controller.viposBatchExchangeApdu(apduRequests);
    }

    public final void getEmvCardData() {
        Tracer.log("[EmvSwipeController] [getEmvCardData]");
        controller.getEmvCardData();
    }

    public final void getEmvCardNumber() {
        Tracer.log("[EmvSwipeController] [getEmvCardNumber]");
        controller.getEmvCardNumber();
    }

    public final void startNfcDetection(Hashtable<String, Object> data) {
        Tracer.log("[EmvSwipeController] [startNfcDetection] data : " + data);
        controller.startNfcDetection(data);
    }

    public final void stopNfcDetection(Hashtable<String, Object> data) {
        Tracer.log("[EmvSwipeController] [stopNfcDetection] data : " + data);
        controller.stopNfcDetection(data);
    }

    public final void nfcDataExchange(Hashtable<String, Object> data) {
        Tracer.log("[EmvSwipeController] [nfcDataExchange] data : " + data);
        controller.nfcDataExchange(data);
    }

    public final void updateTerminalSetting(String tlv) {
        Tracer.log("[EmvSwipeController] [updateTerminalSetting] tlv : " + tlv);
        controller.updateTerminalSetting(tlv);
    }

    public final void readTerminalSetting(String tag) {
        Tracer.log("[EmvSwipeController] [readTerminalSetting] tag : " + tag);
        controller.readTerminalSetting(tag);
    }

    /**
     * This returns the controller's answer directly, while `isDeviceHere` below returns nothing.
     */
    public final boolean isDevicePresent() {
        Tracer.log("[EmvSwipeController] [isDevicePresent]");
        return controller.isDevicePresent();
    }

    public final void isDeviceHere() {
        Tracer.log("[EmvSwipeController] [isDeviceHere]");
        controller.isDeviceHere();
    }

    public final void startAutoConfig() {
        Tracer.log("[EmvSwipeController] [startAutoConfig]");
        controller.startAutoConfig();
    }

    public final void cancelAutoConfig() {
        Tracer.log("[EmvSwipeController] [cancelAutoConfig]");
        controller.cancelAutoConfig();
    }

    public final void setAutoConfig(String data) {
        Tracer.log("[EmvSwipeController] [setAutoConfig] settings : " + data);
        controller.setAutoConfig(data);
    }

    public final void resetConfig() {
        Tracer.log("[EmvSwipeController] [resetConfig]");
        controller.resetConfig();
    }

    public final void stopAudio() {
        Tracer.log("[EmvSwipeController] [stopAudio]");
        controller.stopAudio();
    }

    public final void startAudio() {
        Tracer.log("[EmvSwipeController] [startAudio]");
        controller.startAudio();
    }

    /**
     * The log line leaves out the flag value; only the tag is recorded.
     */
    public final void setDetectDeviceChange(boolean detect) {
        Tracer.log("[EmvSwipeController] [setDetectDeviceChange]");
        controller.setDetectDeviceChange(detect);
    }

    /**
     * This returns the controller's boolean unchanged.
     */
    public final boolean detectDeviceChange() {
        Tracer.log("[EmvSwipeController] [detectDeviceChange]");
        return controller.detectDeviceChange();
    }

    /**
     * The controller is released before the static field is cleared. Any caller still holding this
     * object keeps a reference to the released controller, while the next `getInstance` creates a
     * fresh one.
     */
    public final void deleteEmvSwipeController() {
        Tracer.log("[EmvSwipeController] [deleteEmvSwipeController]");
        controller.release();
        instance = null;
    }
    /**
     * The bytes are logged as hex via `TypeConverter.toHexString` under the tag
     * `internalFunction1`.
     */
    public final void sendRawBytes(byte[] data) {
        Tracer.log("[EmvSwipeController] [internalFunction1] arg0 : " + TypeConverter.toHexString(data));
        controller.sendRawBytes(data);
    }

    /**
     * This logs under the tag `internalFunction2`.
     */
    public final void sendRawText(String data) {
        Tracer.log("[EmvSwipeController] [internalFunction2] arg0 : " + data);
        controller.sendRawText(data);
    }

    /**
     * This logs under the tag `internalFunction3`.
     */
    public final void resetInternal() {
        Tracer.log("[EmvSwipeController] [internalFunction3]");
        controller.resetInternal();
    }

    /**
     * The vendor token is written to the log in full before being forwarded.
     */
    public final void initSession(String vendorToken) {
        Tracer.log("[EmvSwipeController] [initSession] vendorToken : " + vendorToken);
        controller.initSession(vendorToken);
    }

    /**
     * This returns the controller's session flag unchanged.
     */
    public final boolean isSessionInitialized() {
        Tracer.log("[EmvSwipeController] [isSessionInitialized]");
        return controller.isSessionInitialized();
    }

    /**
     * This forwards to `controller.resetSession`; any change to session state happens there.
     */
    public final void resetSession() {
        Tracer.log("[EmvSwipeController] [resetSession]");
        controller.resetSession();
    }
}
