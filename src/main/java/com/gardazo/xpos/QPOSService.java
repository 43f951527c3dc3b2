/*
 * Defines the shared vocabulary and callback surface of a card-reader service: enums for errors,
 * trade outcomes, screen prompts, card modes, key types and link types, plus a listener interface
 * whose callbacks all default to doing nothing. The abstract class keeps one listener, and its
 * protected notify helpers and public forwarders pass events to that listener only when it is
 * non-null, so events raised before initListener, or after a null listener is set, are dropped and
 * not queued. Static entry points, getInstance among them, hand their work to MPOSService. Most
 * public operations here have empty bodies or return false, null or 0, so a caller gets real
 * behaviour only from a subclass that overrides them. setContext is the one operation that checks
 * its input, throwing on a null context before storing it in mContext.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the reader services: MPOSService (external reader over UART, USB, Bluetooth or
 * audio) and xcSmartPOSServiceWrapper.D70POSService (smart POS) extend it. It holds the types the
 * callers name as QPOSService.X, the listener the results go to, and the public API with neutral
 * bodies that each implementation overrides.
 */
public abstract class QPOSService {

    /** Errors reported through QPOSServiceListener.onError. */
    public enum Error {
        /**
         * Delivered only through onError; the service's onError passes the constant on unchanged,
         * so a new constant needs no wiring in this class, but any listener switching over this
         * enum must be extended to handle it.
         */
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
        AID_NOT_FOUND,
        APP_SELECT_TIMEOUT,
        DECRYPT_FAIL_IN_ENCRYPTION_MODE,
        DEVICE_IN_BOOT_STATE,
        EXPIRED_CERT,
        ICC_EXISTS_ERROR,
        INVALID_TRUSTED_CERT,
        RECEIVE_CIPHER_IN_NONENCRYPTION_MODE,
        RECEIVE_PLAINT_IN_ENCRYPTION_MODE,
        REMOTE_SERVICE_EXCEPTION
    }

    /** Outcome of doTrade / doCheckCard, reported through onDoTradeResult. */
    public enum DoTradeResult {
        /**
         * First argument of onDoTradeResult, paired with a table of trade data; nothing in this
         * class fills that table, so which keys appear for each outcome is decided by whichever
         * code raises the callback.
         */
        NONE,
        MCR,
        ICC,
        BAD_SWIPE,
        NO_RESPONSE,
        NOT_ICC,
        NO_UPDATE_WORK_KEY,
        NFC_ONLINE,
        NFC_OFFLINE,
        NFC_DECLINED,
        TRY_ANOTHER_INTERFACE,
        CARD_NOT_SUPPORT,
        PLS_SEE_PHONE,
        REQUEST_ONLINE
    }

    /**
     * Taken by both setAmount overloads. GOODS has ordinal 0 and CUSTOMIZE the last ordinal;
     * inserting a constant anywhere but the end shifts the ordinal of every later constant, which
     * matters to any code that encodes these by position.
     */
    public enum TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE
        , PREAUTH
        //for ECQ
        , ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID, ECQ_INQUIRE_LOG
        , REFUND, UPDATE_PIN
        , SALES_NEW, NON_LEGACY_MONEY_ADD, LEGACY_MONEY_ADD, BALANCE_UPDATE, PURCHASE_REFUND, CUSTOMIZE
    }

    /** Final result of an EMV transaction, reported through onRequestTransactionResult. */
    public enum TransactionResult {
        /**
         * Delivered through onRequestTransactionResult and also as the first argument of
         * onRequestNFCBatchData, so both callbacks must be kept in step when constants change.
         */
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCEL,
        CAPK_FAIL,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA,
        CARD_BLOCKED_OR_NO_EMV_APPS,
        INVALID_ICC_DATA,
        FALLBACK,
        NFC_TERMINATED,
        CARD_REMOVED,
        TRADE_LOG_FULL,
        TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED,
        CONTACTLESS_TRANSACTION_NOT_ALLOW,
        CARD_BLOCKED,
        APP_BLOCKED,
        MULTIPLE_CARDS,
        TRANS_TOKEN_INVALID,
        EMV_NOT_ALLOWED,
        ZERO_TRAN_EMV,
        ERROR
    }

    /** Messages for the terminal's screen, reported through onRequestDisplay. */
    public enum Display {
        /**
         * TRY_ANOTHER_INTERFACE here and TRY_ANOTHER_INTERFACE in DoTradeResult are constants of
         * different enums, so comparing one with the other through equals is always false.
         */
        TRY_ANOTHER_INTERFACE,
        PLEASE_WAIT,
        REMOVE_CARD,
        CLEAR_DISPLAY_MSG,
        PROCESSING,
        PIN_OK,
        TRANSACTION_TERMINATED,
        INPUT_PIN_ING,
        MAG_TO_ICC_TRADE,
        INPUT_OFFLINE_PIN_ONLY,
        CARD_REMOVED,
        MSR_DATA_READY,
        INPUT_LAST_OFFLINE_PIN,
        INPUT_NEW_PIN,
        NFC_CLOSRD,
        NOT_ALLOWED_LOW_TRADE,
        PLEASE_SECOND_TAP,
        PlEASE_TAP_CARD_AGAIN
    }

    /** Which card interfaces a trade accepts. */
    public enum CardTradeMode {
        /**
         * Passed to setCardTradeMode, whose body in this class ignores it, so a chosen mode takes
         * effect only where a subclass overrides that method.
         */
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        ONLY_TAP_CARD,
        ONLY_TAP_CARD_QF,
        TAP_INSERT_CARD,
        TAP_INSERT_CARD_NOTUP,
        SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_NOTUP,
        SWIPE_TAP_INSERT_CARD_DOWN,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,
        SWIPE_TAP_INSERT_CARD_NOTUP_UNALLOWED_LOW_TRADE,
        UNALLOWED_LOW_TRADE
    }

    /** The link to the reader. */
    public enum CommunicationMode {
        /**
         * getInstance hands the chosen constant straight to MPOSService.getInstance; this class
         * maps no constant to behaviour itself.
         */
        BLUETOOTH,
        UNKNOW,
        USB_OTG_CDC_ACM,
        AUDIO,
        BLUETOOTH_2Mode,
        BLUETOOTH_4Mode,
        BLUETOOTH_BLE,
        BLUETOOTH_VER2,
        UART,
        UART_DIRECT,
        UART_GOOD,
        UART_K7,
        UART_SERVICE,
        USB,
        USB_OTG
    }

    /** Operations on the EMV application and CAPK lists. */
    public enum EMVDataOperation {
        /**
         * Constant names mix case, for example Add beside update and getEmv, and Enum.valueOf
         * matches names exactly, so text parsed into this enum must use these spellings letter for
         * letter.
         */
        Clear, Add, Delete, update, AttainList, getEmv, getCustomEmv
    }

    /**
     * Used by onUpdatePosFirmwareResult and by both onRequestUpdateWorkKeyResult overloads, so the
     * same constants describe firmware updates and work-key updates alike.
     */
    public enum UpdateInformationResult {
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        UPDATE_PACKET_VEFIRY_ERROR,
        UPDATE_PACKET_LEN_ERROR,
        UPDATE_LOWPOWER,
        UPDATE_CMD_ERROR,
        UPDATE_DATA_FORMAT_ERROR,
        UPDATE_FRAME_LENGTH_ERROR,
        UPDATE_SIGNATURE_ERROR,
        UPDATE_WRITE_VALUE_ERROR,
        UPGRADE_NOT_FINISH,
        USB_RECONNECTING
    }

    /**
     * Result type of the protected getDoTradeMode, which returns null in this class; code calling
     * it needs a null check unless a subclass overrides it.
     */
    public enum DoTradeMode {
        COMMON, IS_DEBIT_OR_CREDIT, CHECK_CARD_NO_IPNUT_PIN
    }

    /** Trade log operations (doTradeLogOperation). */
    public enum DoTransactionType {
        /**
         * First argument of doTradeLogOperation; the int status passed beside it is not read in
         * this class.
         */
        GetAll, GetOne, GetOneByBatchID, Clear, ClearOne, ClearOneByBatchID, ClearLast
    }

    /** Driver for the USB OTG serial link. */
    public enum UsbOTGDriver {
        /**
         * Chosen through setUsbSerialDriver, which has an empty body here, so the driver choice
         * takes effect only in an override.
         */
        CDCACM, FTDI, PROLIFIC, CP21XX, CH340, CH34XU
    }

    /**
     * Argument of doEmvApp and result type of the protected getEmvOption, which returns null in
     * this class, so a caller reading the option back must handle null.
     */
    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE,
        START_WITH_FORCE_PIN,
        START_WITH_FORCE_ONLINE_FORCE_PIN,
        START_WITH_RETURN_ICC_CARD_NUMBER,
        START_WITH_FORCE_ONLINE_RETURN_ICC_CARD_NUMBER,
        START_WITH_FORCE_PIN_RETURN_ICC_CARD_NUMBER,
        START_WITH_FORCE_ONLINE_FORCE_PIN_RETURN_ICC_CARD_NUMBER
    }

    /**
     * Only the four-argument getICCTag overload takes this enum; the two- and three-argument forms
     * leave the choice to their overrides.
     */
    public enum EncryptType {
        PLAINTEXT, ENCRYPTED
    }

    /**
     * Taken by authenticateMifareCard, readMifareCard and writeMifareCard, while doMifareCard and
     * writeGasCard take their card type as a String, so moving between the two styles needs an
     * explicit mapping.
     */
    public enum MifareCardType {
        CLASSIC, UlTRALIGHT, NTAG213Or215, NTAG216
    }

    /**
     * Key whose check value getKeyCheckValue asks for. The ordinal is the key type byte sent to
     * the reader (DUKPT_MKSK_ALLTYPE asks for all of them), and the name keys the result table.
     */
    public enum CHECKVALUE_KEYTYPE {
        /**
         * Ordinals run from 0 for MKSK_TMK up to 10 for DUKPT_MKSK_ALLTYPE; inserting or moving a
         * constant changes the ordinal of every one after it.
         */
        MKSK_TMK,
        MKSK_PIK,
        MKSK_TDK,
        MKSK_MCK,
        DUKPT_TRK_IPEK,
        DUKPT_PIN_IPEK,
        DUKPT_EMV_IPEK,
        DUKPT_TRK_KSN,
        DUKPT_PIN_KSN,
        DUKPT_EMV_KSN,
        DUKPT_MKSK_ALLTYPE
    }

    /**
     * Key type of a TR-31 key block; the number is the digit appended to the key index. The reader
     * takes types 1 to 3; a KSN loaded with the key goes to KSN set 07,
     * 04 and 03 respectively.
     */
    public enum TR31KeyType {
        /**
         * Each constant stores its own number, not its ordinal, so TYPE_1 yields 1 from
         * getmTR31KeyType where ordinal() would give 0.
         */
        TYPE_1(1), TYPE_2(2), TYPE_3(3);
        /**
         * Final and assigned only in the constructor, so a constant's number cannot change at run
         * time.
         */
        private final int mTR31KeyType;

        TR31KeyType(int mTR31KeyType) {
            this.mTR31KeyType = mTR31KeyType;
        }

        /**
         * Returns the stored number, for example 2 for TYPE_2 and 3 for TYPE_3.
         */
        public int getmTR31KeyType() {
            return mTR31KeyType;
        }
    }

    /** ISO message kinds exchanged with the reader. */
    public enum ISOMessageType {
        SALE, REVERSAL, SETTLEMENT
    }

    // Types the callers write as QPOSService.X

    /***
     * android设备连接pos的方式
     */
    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    public enum CardsType {

        /**
         * nfc read card
         **/
        CARD_NFC,

        /**
         * ic read card
         **/
        CARD_IC,

        /**
         * mag read card
         **/
        CARD_MAG,

        /**
         * mifare read card
         **/
        CARD_MIFARE,

        /**
         * psam1/psam2 read card
         **/
        CARD_PSAM,

        /**
         * sim read card
         **/
        CARD_SIM,

        /**
         * felica read card
         **/
        CARD_FELICA,

        /**
         * nfc A read card
         **/
        CARD_NFC_A,

        /**
         * nfc B read card
         **/
        CARD_NFC_B,

        /**
         * specify ic read card
         **/
        CARD_IC_CARD_MAG,
    }

    public enum FelicaOpMode {
        POWER_ON,
        SEND_APDU,
        POWER_OFF
    }

    public enum KeyUsage {
        /***
         * 加解密数据
         */
        ENCRYPT_DECRYPT,
        /***
         * MAC计算 -使用aes cmac 算法
         */
        AES_CMAC,
        /***
         * 计算MAC -des cmac 算法
         */
        DES_CMAC
    }

    /***
     *  使用aes算法计算mac的mac密钥类型
     *
     *
     * */
    public enum MacKeyType {

        /***
         * mac密钥 -- 生成mac
         */
        GENERATE_KEY,

        /***
         * mac密钥  验证 mac
         */
        VERIFICATION_KEY
    }

    /***
     * 计算mac的数据输入类型
     */
    public enum MacDataInputType {
        /***
         * 计算数据类型是ascii码
         */
        ASCII,

        /**
         * 计算数据类型是Hex
         */
        HEX
    }

    public enum KeyCryptMode {
        /**
         * 使用des加密工作密钥.
         */
        DES,
        /***
         * 使用aes加密工作密钥.
         */
        AES
    }

    /***
     * 数据加密密钥
     *
     **/
    public enum DataKeyType {

        /***
         * 数据解密密钥
         */
        DECRYPT_KEY,

        /***
         * 数据加密密钥
         */
        ENCRYPT_KEY
    }

    /**
     * Has the same two constant names as MacDataInputType, yet is a separate type; a value of one
     * cannot be passed where the other is expected without mapping it by name.
     */
    public enum DataInputType {
        /***
         * Calculate the data type as ASCII
         */
        ASCII,

        /**
         * Calculate the data type as HEX
         */
        HEX

    }

    /**
     * Taken by getEncryptedDataWithTag and calculateMacWithKey, both of which return null in this
     * class.
     */
    public enum CryptMode {
        DES_ECB_ENCRYPT, DES_ECB_DECRYPT, DES_CBC_ENCRYPT, DES_CBC_DECRYPT, AES_CBC_ENCRYPT, AES_CBC_DECRYPT, AES_ECB_ENCRYPT, AES_ECB_DECRYPT
    }

    /**
     * 密钥部分.
     */
    public enum KeyPart {

        /**
         * In this class only calculateMacWithKey takes a KeyPart, together with KeyManager and
         * KeyType.
         */
        KEY_LEFT,
        KEY_RIGHT,
        KEY_ALL
    }

    /***
     * 密钥管理方案.
     */
    public enum KeyManager {

        /**
         * default key
         **/
        DEFAULT_KEY,

        /**
         * MKSK KEY
         **/
        MKSK_KEY,

        /**
         * DUKT KEY
         **/
        DUKPT_KEY
    }

    /**
     * TMK is the one constant here without its own doc comment; calculateMacWithKey takes this
     * enum alongside KeyManager.
     */
    public enum KeyType {
        /**
         * track key
         **/
        TRACK_KEY,
        /**
         * pin key
         **/
        PIN_KEY,
        /**
         * emv key
         **/
        EMV_KEY,

        /**
         * mac key
         **/
        MAC_KEY,

        TMK
    }

    /**
     * Status passed to onReturnPowerOnFelicaResult (both forms), onReturnPowerOffFelicaResult and
     * onReturnSendApduFelicaResult.
     */
    public enum FelicaStatusCode {

        NFC_FELICA_SUCCESS,

        NFC_FELICA_PARAM_ERROR,

        NFC_FELICA_POLL_ERROR,

        NFC_FELICA_OPERATION_ERROR,

        NFC_FELICA_RAW_TRANS_ERROR,

        NFC_FELICA_TIMEOUT,

        NFC_FELICA_ERROR_END
    }

    /**
     * Delivered together with a version string and a QposStatus through onReturnSyncVersionInfo.
     */
    public enum FirmwareStatus {
        DEBUG, RELEASE
    }

    /**
     * UNKOWN is spelled as it stands; Enum.valueOf matches exactly, so the text UNKNOWN would not
     * map to this constant.
     */
    public enum QposStatus {
        /**
         * device self destruction mode
         **/
        SELF_DESTRUCTION_MODE,
        /**
         * device engineering mode
         **/
        ENGINEERING_MODE,
        /**
         * device normal mode
         **/
        NORMAL_MODE,
        /**
         * device unkown mode
         **/
        UNKOWN

    }

    /**
     * Results of the reader service. Each callback has an empty default body, so an implementer
     * overrides only the ones it needs.
     */
    public interface QPOSServiceListener {
        default void onAddKey(boolean arg0) {
        }

        default void onBatchReadMifareCardResult(String result1, Hashtable<String, List<String>> result2) {
        }

        default void onBatchWriteMifareCardResult(String result1, Hashtable<String, List<String>> result2) {
        }

        default void onBluetoothBoardStateResult(boolean isBoardState) {
        }

        default void onBluetoothBondFailed() {
        }

        default void onBluetoothBondTimeout() {
        }

        default void onBluetoothBonded() {
        }

        default void onBluetoothBonding() {
        }

        default void onCbcMacResult(String result) {
        }

        default void onConfirmAmountResult(boolean isSuccess) {
        }

        default void onD20StatusResult(String result) {
        }

        default void onDeviceFound(BluetoothDevice device) {
        }

        /**
         * Several names in this interface are overloaded with different parameters; Java picks the
         * overload at compile time from the argument types, so overriding one form of a name never
         * receives calls aimed at another form.
         */
        default void onDoTradeResult(DoTradeResult result, Hashtable<String, String> tradeData) {
        }

        default void onGet8583Message(boolean isSuccess, String message) {
        }

        default void onEmvICCExceptionData(String tlv) {
        }

        /**
         * onEncryptData has a String form and a Hashtable form; a call with a bare null literal is
         * ambiguous and does not compile, so the caller must cast the null to one type.
         */
        default void onEncryptData(String arg0) {
        }

        default void onEncryptData(Hashtable<String, String> result) {
        }

        /**
         * Reached from the service's public onError, which forwards only while a listener is set.
         */
        default void onError(Error errorState) {
        }

        default void onFinishMifareCardResult(boolean isSuccess) {
        }

        default void onGetBuzzerStatusResult(String result) {
        }

        default void onGetCardInfoResult(Hashtable<String, String> result) {
        }

        default void onGetCardNoResult(String cardNo) {
        }

        default void onGetDevicePubKey(Hashtable<String, String> result) {
        }

        default void onGetDeviceTestResult(boolean isSuccess) {
        }

        default void onGetInputAmountResult(boolean success, String amountValue) {
        }

        default void getMifareCardVersion(Hashtable<String, String> cardVersion) {
        }

        default void getMifareReadData(Hashtable<String, String> readData) {
        }

        default void getMifareFastReadData(Hashtable<String, String> readData) {
        }

        default void writeMifareULData(String result) {
        }

        default void verifyMifareULData(Hashtable<String, String> verifyData) {
        }

        default void transferMifareData(String result) {
        }

        /**
         * Like onEncryptData, this name has a List form and a Hashtable form, so a bare null
         * argument needs a cast; the same holds for the String and Hashtable forms of
         * onGetDevicePubKey below.
         */
        default void onGetKeyCheckValue(List<String> checkValues) {
        }

        default void onGetDevicePubKey(String publicKey) {
        }

        default void onGetKeyCheckValue(Hashtable<String, String> result) {
        }

        default void onGetPosComm(int amount, String orderID, String maxPINLength) {
        }

        default void onGetShutDownTime(String result) {
        }

        default void onGetSleepModeTime(String result) {
        }

        default void onLcdShowCustomDisplay(boolean isSuccess) {
        }

        default void onOperateMifareCardResult(Hashtable<String, String> result) {
        }

        default void onPinKey_TDES_Result(String pinKey) {
        }

        default void onQposCertificateInfoResult(List<String> dataList) {
        }

        default void onQposDoGetTradeLog(String arg0) {
        }

        default void onQposDoGetTradeLog(String result1, String result2) {
        }

        default void onQposDoGetTradeLogNum(String arg0) {
        }

        default void onQposDoSetRsaPublicKey(boolean isSuccess) {
        }

        default void onQposDoTradeLog(boolean isSuccess) {
        }

        default void onQposGenerateSessionKeysResult(Hashtable<String, String> result) {
        }

        default void onQposGetDeviceECCPublicKeyResult(String result) {
        }

        default void onQposGetLEDColorResult(String result) {
        }

        default void onQposGetRealTimeSelfDestructStatus(boolean isSuccess, String result) {
        }

        default void onQposIdResult(Hashtable<String, String> posIdTable) {
        }

        default void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        default void onQposInitModeResult(boolean isSuccess) {
        }

        default void onQposIsCardExist(boolean isExist) {
        }

        default void onQposIsCardExistInOnlineProcess(boolean isSuccess) {
        }

        default void onQposKsnResult(Hashtable<String, String> arg0) {
        }

        default void onQposPinMapSyncResult(boolean isSuccess1, boolean isSuccess2) {
        }

        default void onQposRequestPinResult(List<String> dataList, int offset) {
        }

        default void onQposRequestPinStartResult(List<String> dataList) {
        }

        default void onQposSetLEDColorResult(boolean isSuccess) {
        }

        default void onQposTestCommandResult(boolean isSuccess, String result) {
        }

        default void onQposTestResult(Hashtable<String, String> result) {
        }

        default void onQposTestSelfCommandResult(boolean isSuccess, String result) {
        }

        default void onQposUpdateDataWithKeyResult(boolean isSuccess) {
        }

        default void onQposUpdateServerECCPublicKeyResult(boolean isSuccess) {
        }

        default void onReadBusinessCardResult(boolean isSuccess, String tlv) {
        }

        default void onReadGasCardResult(boolean isSuccess, String result) {
        }

        default void onReadMifareCardResult(Hashtable<String, String> result) {
        }

        /**
         * Raised by the service's public onRequestBatchData, which skips the call while listener
         * is null.
         */
        default void onRequestBatchData(String tlv) {
        }

        default void onRequestCalculateMac(String calMac) {
        }

        default void onRequestDevice() {
        }

        default void onRequestDeviceScanFinished() {
        }

        default void onRequestDisplay(Display displayMsg) {
        }

        default void onRequestFinalConfirm() {
        }

        default void onRequestGenerateTransportKey(Hashtable<String, String> result) {
        }

        default void onRequestIsServerConnected() {
        }

        default void onRequestNFCBatchData(TransactionResult transactionResult, String result) {
        }

        default void onRequestNoQposDetected() {
        }

        default void onRequestNoQposDetectedUnbond() {
        }

        default void onRequestOnlineProcess(String tlv) {
        }

        default void onRequestQposConnected() {
        }

        default void onRequestQposDisconnected() {
        }

        default void onRequestSelectEmvApp(ArrayList<String> appList) {
        }

        default void onRequestSendTR31KeyResult(boolean isSuccess) {
        }

        /**
         * Raised by the service's protected onRequestSetAmount, again only while a listener is
         * set.
         */
        default void onRequestSetAmount() {
        }

        /**
         * The two-argument onRequestSetPin at the end of this interface is a different method; a
         * listener that overrides only this form never sees calls made with the offline-PIN flag
         * and try count.
         */
        default void onRequestSetPin() {
        }

        default void onRequestSignatureResult(byte[] signature) {
        }

        default void onQposReturnPrintResult(boolean isSuccess, String result) {
        }

        default void onQposReturnPrintStateResult(boolean isSuccess, String result) {
        }

        default void onQposReturnPrintDensityResult(boolean isSuccess, String result) {
        }

        default void onQposReturnPrintSpeedResult(boolean isSuccess, String result) {
        }

        default void onQposReturnPrintTemperatureResult(boolean isSuccess, String result) {
        }

        default void onQposReturnPrintVoltageResult(boolean isSuccess, String result) {
        }

        default void onRequestTime() {
        }

        default void onRequestTransactionLog(String tlv) {
        }

        default void onRequestTransactionResult(TransactionResult transactionResult) {
        }

        default void onRequestUpdateKey(String arg0) {
        }

        default void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {
        }

        default void onRequestUpdateWorkKeyResult(UpdateInformationResult result1, Hashtable<String, String> result2) {
        }

        /**
         * Raised by the service's public onRequestWaitingUser under the same non-null listener
         * check.
         */
        default void onRequestWaitingUser() {
        }

        default void onRetuenGetTR31Token(String result) {
        }

        default void onReturPosSelfDestructRecords(boolean isSuccess, String result) {
        }

        default void onReturnAESTransmissonKeyResult(boolean isSuccess, String result) {
        }

        default void onReturnAnalyseDigEnvelop(String result) {
        }

        default void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLen) {
        }

        /**
         * A LinkedHashMap keeps insertion order, so iterating it gives the Integer-keyed results
         * in the order the sender put them in.
         */
        default void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
        }

        default void onReturnCheckCardResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnConverEncryptedBlockFormat(String result) {
        }

        /**
         * Both notifyEmvConfigResult and notifyCustomConfigResult end in this callback, so the
         * listener receives the same call from either helper and cannot tell which one raised it.
         */
        default void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }

        default void onReturnD20SleepTimeResult(boolean isSuccess) {
        }

        default void onReturnDeviceCSRResult(String result) {
        }

        default void onReturnDeviceCertAndSignatureResult(String result1, String result2) {
        }

        default void onReturnDeviceSigningCertResult(String result1, String result2) {
        }

        default void onReturnDisplayQRCodeResult(boolean isSuccess) {
        }

        default void onReturnDoInputCustomStr(boolean isSuccess, String result1, String result2) {
        }

        default void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
        }

        default void onReturnGetConnectedShutDownTimeResult(String result) {
        }

        default void onReturnGetCustomEMVListResult(Map<String, String> result) {
        }

        default void onReturnGetEMVListResult(String arg0) {
        }

        default void onReturnGetKeyBoardInputResult(String result) {
        }

        default void onReturnGetPinInputResult(int num) {
        }

        default void onReturnGetPinResult(Hashtable<String, String> result) {
        }

        default void onReturnGetQuickEmvResult(boolean arg0) {
        }

        /**
         * Raised by the service's protected onReturnMPUCardInfo when a listener is set.
         */
        default void onReturnMPUCardInfo(Hashtable<String, String> result) {
        }

        default void onReturnNFCApduResult(boolean isSuccess, String apduResult, int apduResultLen) {
        }

        default void onReturnOperateLEDByTypeResult(boolean isSuccess) {
        }

        default void onReturnPlayBuzzerByTypeResult(boolean isSuccess) {
        }

        default void onReturnPosFirmwareUpdateProgressResult(int progress) {
        }

        default void onReturnPowerOffCardResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnPowerOffFelicaResult(FelicaStatusCode status) {
        }

        default void onReturnPowerOffIccResult(boolean isSuccess) {
        }

        default void onReturnPowerOffNFCResult(boolean isSuccess) {
        }

        default void onReturnPowerOnCardResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnPowerOnFelicaResult(FelicaStatusCode status) {
        }

        /**
         * The default forwards to the one-argument form and drops the result table, so a listener
         * that overrides only the one-argument form still learns the status; overriding this form
         * replaces that forwarding.
         */
        default void onReturnPowerOnFelicaResult(FelicaStatusCode status, Hashtable<String, String> result) {
            onReturnPowerOnFelicaResult(status);
        }

        /**
         * Raised by notifyPowerOnIccResult with its four arguments passed through unchanged.
         */
        default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        }

        default void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        }

        /**
         * Differs from onReturnRsaResult only in letter case: notifyRsaResult calls this one and
         * notifyRsaResultData calls onReturnRsaResult, so overriding the other spelling misses
         * this event.
         */
        default void onReturnRSAResult(String result) {
        }

        default void onReturnReadCardResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnReversalData(String tlv) {
        }

        default void onReturnRsaResult(String result) {
        }

        default void onReturnSearchCardResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnSendApduFelicaResult(FelicaStatusCode status, String result1, String result2) {
        }

        default void onReturnServerCertResult(String result1, String result2) {
        }

        default void onReturnSetAESResult(boolean isSuccess, String result) {
        }

        default void onReturnSetConnectedShutDownTimeResult(boolean isSuccess) {
        }

        default void onReturnSetMasterKeyResult(boolean isSuccess) {
        }

        default void onReturnSetMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onReturnSetSleepTimeResult(boolean isSuccess) {
        }

        default void onReturnSignature(boolean isSuccess, String result) {
        }

        default void onReturnSignatureAndCertificatesResult(String result1, String result2, String result3) {
        }

        default void onReturnSpLogResult(String result) {
        }

        default void onReturnStoreCertificatesResult(boolean isSuccess) {
        }

        default void onReturnSyncVersionInfo(FirmwareStatus firmwareStatus, String result, QposStatus qposStatus) {
        }

        default void onReturnUpdateEMVRIDResult(boolean isSuccess) {
        }

        default void onReturnUpdateEMVResult(boolean isSuccess) {
        }

        default void onReturnUpdateIPEKResult(boolean isSuccess) {
        }

        /**
         * With its lowercase u and extra keyData argument, this is a separate method from
         * onReturnUpdateKeyByTR_31Result(boolean) below; each must be overridden on its own.
         */
        default void onReturnupdateKeyByTR_31Result(boolean isSuccess, String keyData) {
        }

        default void onSetPosBlePinCode(boolean isSuccess) {
        }

        default void onUpdateRsaKeysResult(boolean isSuccess) {
        }

        default void onReturnUpdateKeyByTR_31Result(boolean isSuccess) {
        }

        default void onReturniccCashBack(Hashtable<String, String> result) {
        }

        default void onSearchMifareCardResult(Hashtable<String, String> result) {
        }

        default void onSetBuzzerResult(boolean isSuccess) {
        }

        default void onSetBuzzerStatusResult(boolean isSuccess) {
        }

        default void onSetBuzzerTimeResult(boolean isSuccess) {
        }

        default void onSetCustomLogoDisplay(boolean isSuccess) {
        }

        default void onSetManagementKey(boolean isSuccess) {
        }

        default void onSetParamsResult(boolean success, Hashtable<String, Object> returnValue) {
        }

        default void onSetPosBluConfig(boolean isSuccess) {
        }

        default void onSetSleepModeTime(boolean isSuccess) {
        }

        default void onSetVendorIDResult(boolean isSuccess, Hashtable<String, Object> result) {
        }

        default void onTradeCancelled() {
        }

        default void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
        }

        default void onUpdatePosFirmwareResult(UpdateInformationResult result) {
        }

        default void onVerifyMifareCardResult(boolean isSuccess) {
        }

        default void onWaitingforData(String c) {
        }

        default void onWriteBusinessCardResult(boolean isSuccess) {
        }

        default void onWriteGasCardResult(boolean isSuccess) {
        }

        default void onWriteMifareCardResult(boolean isSuccess) {
        }

        default void onRequestSetPin(boolean isOfflinePin, int tryNum) {
        }
    }

    /** Receives the results; set by initListener. */
    protected QPOSServiceListener listener;
    /** Time-out in seconds of the trade in progress. */
    protected int tradeTimeout;
    /** Status code of the last requested operation. */
    protected int tradeStatus;
    /** Context handed in by setContext. */
    protected Context mContext;
    /** Holds a trade until the amount is set or cancelled. */
    protected TradeController tradeController;

    /** Version of this SDK. */
    public static String getSdkVersion() {
        // A fixed literal, the same for every instance and independent of any connected reader.
        return "6.0.5";
    }

    /** Session key of the USB link, held by MPOSService. */
    public static byte[] getUsbSessionKey() {
        // Static, so it reads whatever MPOSService holds rather than the state of a particular
        // QPOSService instance.
        return MPOSService.getUsbSessionKey();
    }

    /**
     * This and the next two static methods each forward directly to the MPOSService method of the
     * same name and add nothing of their own.
     */
    public static String d20CtsStateRead() {
        return MPOSService.d20CtsStateRead();
    }

    public static String d20RstRead() {
        return MPOSService.d20RstRead();
    }

    public static void d20Rst(int value) {
        MPOSService.d20Rst(value);
    }

    /** The reader service of a communication mode; its implementation, MPOSService, answers. */
    public static QPOSService getInstance(CommunicationMode mode) {
        // Every mode goes straight to MPOSService.getInstance; this class does not choose a
        // subclass by mode itself.
        return MPOSService.getInstance(mode);
    }

    /**
     * The handler is neither stored nor used here; the call behaves exactly like the one-argument
     * initListener.
     */
    public void initListener(android.os.Handler handler, QPOSServiceListener callback) {
        initListener(callback);
    }

    public void initListener(QPOSServiceListener callback) {
        // Replaces any earlier listener; passing null turns every forwarder and notify helper in
        // this class into a no-op.
        this.listener = callback;
    }

    /** Checks a reader reply and reports what it says; true while the operation goes on. */
    protected boolean checkCmdId(PosResponse uc) {
        // The base rule only checks whether a reply exists: null gives false, and any non-null
        // reply gives true without its contents being read.
        return uc != null;
    }

    protected void onRequestSetAmount() {
        // Guard shared by every forwarder in this class: with no listener the event is discarded,
        // not buffered, so events fired before initListener are lost.
        if (listener != null) {
            listener.onRequestSetAmount();
        }
    }

    /**
     * Public, so any code holding the service can push an error to the listener; like the other
     * forwarders it does nothing while listener is null.
     */
    public void onError(Error errorState) {
        if (listener != null) {
            listener.onError(errorState);
        }
    }

    /**
     * Same effect as notifyCustomConfigResult further down; both call onReturnCustomConfigResult
     * with the same arguments.
     */
    protected void notifyEmvConfigResult(boolean isSuccess, String result) {
        if (listener != null) {
            listener.onReturnCustomConfigResult(isSuccess, result);
        }
    }

    public void onRequestBatchData(String tlv) {
        if (listener != null) {
            listener.onRequestBatchData(tlv);
        }
    }

    public void onRequestWaitingUser() {
        if (listener != null) {
            listener.onRequestWaitingUser();
        }
    }

    /**
     * Protected hook with an empty base body; functionname is not read here.
     */
    protected void disconnect(String functionname) {
    }

    public void setCardTradeMode(CardTradeMode cardTradeMode) {
    }

    /**
     * A false from the base body says nothing about the card; no reader is queried here, so only
     * an override gives a real answer.
     */
    public boolean isCardExist(int timeout) {
        return false;
    }

    public void updateEmvAPPByTlv(EMVDataOperation operation, String data) {
    }

    public void updateEmvCAPKByTlv(EMVDataOperation operation, String data) {
    }

    public void updateEMVConfigByXml(String xmlStr) {
    }

    public void setSleepModeTime(int sleepModeTime) {
    }

    public void getShutDownTime() {
    }

    public void doTradeLogOperation(DoTransactionType operation, int status) {
    }

    public void setShutDownTime(int shutdownTime) {
    }

    public void doUpdateIPEKOperation(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek, String pinipekCheckvalue) {
    }

    public void setBlockaddr(String blockaddr) {
    }

    public void setKeyValue(String keyValue) {
    }

    public void setMafireLen(int datalen) {
    }

    public void pollOnMifareCard(int timeout) {
    }

    public void authenticateMifareCard(MifareCardType cardType, String keyType, String blockAddr, String keyValue, int timeout) {
    }

    public void finishMifareCard(int timeout) {
    }

    public void readMifareCard(MifareCardType cardType, String blockAddr, int timeout) {
    }

    public void writeGasCard(String cardType, String pin, String startingAddr, int len, String data, int timeout) {
    }

    public void writeMifareCard(MifareCardType cardType, String blockAddr, String data, int timeout) {
    }

    public void setIsOperateMifare(boolean isOperateMifare) {
    }

    public void getMifareCardInfo(int timeout) {
    }

    public void fastReadMifareCardData(String startBlockAddr, String endBlockAddr, int timeout) {
    }

    public void doMifareCard(String cardType, int timeout) {
    }

    public void doSetBuzzerOperation(int paras) {
    }

    public void setBuzzerTime(int time) {
    }

    public void setBuzzerStatus(int status) {
    }

    public void getBuzzerStatus() {
    }

    /**
     * None of the three connectBluetoothDevice overloads calls another in this class, so a
     * subclass must override each form its callers use.
     */
    public boolean connectBluetoothDevice(int timeout, String blueTFAddress) {
        return false;
    }

    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout, String blueTFAddress) {
        return false;
    }

    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout, int connectCount, String blueTFAddress) {
        return false;
    }

    public void disconnectBT() {
    }

    public boolean resetPosStatus() {
        return false;
    }

    public void updateWorkKey(String data) {
    }

    public void sendTR31Key(String keyBlock) {
    }

    public void lcdShowCloseDisplay() {
    }

    public void updateWorkKey(String pik, String pikCk) {
    }

    public void calcMacSingleAll(String data, int timeout) {
    }

    public void calcMacSingle(String data) {
    }

    public void calcMacDoubleAll(String randomData, int checkValueLength, int timeout) {
    }

    public void calcMacDouble(String data) {
    }

    public void calcMacDouble(String randomData, int mkskIndex) {
    }

    /**
     * Returns null, not an empty table, in this class; callers must check for null before reading
     * keys, and the same applies to calculateMacWithKey.
     */
    public Hashtable<String, String> getEncryptedDataWithTag(String TagName, int keyIndex, CryptMode cryptMode, Character paddingChar) {
        return null;
    }

    public Hashtable<String, String> calculateMacWithKey(KeyPart keyPart, CryptMode cryptMode, KeyManager keyManager, KeyType keyType, String data, boolean isIncludeKsn) {
        return null;
    }

    public void setMasterKey(String key, String checkValue) {
    }

    public void getKsn() {
    }

    public void setMasterKey(String key, String checkValue, int keyIndex) {
    }

    public void powerOnNFC(boolean isEncrypt, int time_out) {
    }

    public void sendApduByNFC(String apduData, int time_out) {
    }

    public void powerOffNFC(int time_out) {
    }

    public void powerOnIcc() {
    }

    public void powerOffIcc() {
    }

    public void sendApdu(String apduString) {
    }

    public void getShutDownTimeOnConnected() {
    }

    /**
     * All three getICCTag overloads return null here and none delegates to another, so each needs
     * its own override and callers need a null check.
     */
    public Hashtable<String, String> getICCTag(int tagCount, String tags) {
        return null;
    }

    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
        return null;
    }

    public Hashtable<String, String> getICCTag(EncryptType encryType, int cardType, int tagCount, String tags) {
        return null;
    }

    public Hashtable<String, String> getNFCBatchData() {
        return null;
    }

    /**
     * One of many doTrade overloads; none delegates to another in this class, so each one does
     * nothing until a subclass overrides that exact signature.
     */
    public void doTrade(int keyIndex, int delays) {
    }

    public void doCheckCard(int delays) {
    }

    public void doCheckCard(int delays, int keyIndex) {
    }

    public void setDelayCheckingCardTime(int time) {
    }

    public void doTrade(int delays) {
    }

    public void doTrade(int delayed, boolean isAddKsn) {
    }

    public void getQposInfo() {
    }

    public void getQposCertificateInfo() {
    }

    public void pinMapSync(String datas, int time) {
    }

    public void getPinInput(int encryType, int pinKeyIndex, int pinMaxLen, String amount2, String cardNo, String amount, int time) {
    }

    public void getEncryptData(byte[] dataBytes, String keyType, String keyIndex, int time) {
    }

    public void getQposId() {
    }

    public void addKsn(String ksn) {
    }

    public String getUpdateCheckValue() {
        return null;
    }

    @Deprecated
    public void setD20Trade(boolean flag) {
    }

    public void doEmvApp(EmvOption option) {
    }

    public void setAmountIcon(String amountIcon) {
    }

    public void setIsSupportClsSelectEmvAPP(boolean b) {
    }

    public void cancelSetAmount() {
    }

    /**
     * The five-argument form adds boolIsPosDisp; neither form calls the other here, so a subclass
     * must override whichever forms its callers use.
     */
    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType) {
    }

    public void setAmount(String amount, String cashbackAmount, String cashbackCurrencyCode, TransactionType transactionType, boolean boolIsPosDisp) {
    }

    public void selectEmvApp(int index) {
    }

    public void cancelSelectEmvApp() {
    }

    public void finalConfirm(boolean isConfirmed) {
    }

    public void sendOnlineProcessResult(String tlvResponseData) {
    }

    public void isServerConnected(boolean connected) {
    }

    public void sendTime(String terminalTime) {
    }

    public void sendPin(byte[] pinBytes, boolean isEncrypted) {
    }

    public void sendPin(byte[] pinBytes) {
    }

    public void sendCvmPin(String cvmPin, boolean isEncrypted) {
    }

    public void bypassPin() {
    }

    public void cancelPin() {
    }

    /**
     * Returns null in this class, so parsing a TLV string through the base class yields no table
     * at all.
     */
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        return null;
    }

    protected void onReturnMPUCardInfo(Hashtable<String, String> data) {
        if (listener != null) {
            listener.onReturnMPUCardInfo(data);
        }
    }

    /**
     * Passes the same LinkedHashMap instance to the listener, so the listener sees it in the
     * caller's insertion order.
     */
    protected void notifyBatchApduResult(LinkedHashMap<Integer, String> batchApduResult) {
        if (listener != null) {
            listener.onReturnBatchSendAPDUResult(batchApduResult);
        }
    }

    /**
     * Calls onReturnRSAResult in capitals; notifyRsaResultData below reaches the separate
     * onReturnRsaResult.
     */
    protected void notifyRsaResult(String result) {
        if (listener != null) {
            listener.onReturnRSAResult(result);
        }
    }

    protected void notifyCustomConfigResult(boolean isSuccess, String result) {
        if (listener != null) {
            listener.onReturnCustomConfigResult(isSuccess, result);
        }
    }

    protected void notifyRsaResultData(String data) {
        if (listener != null) {
            listener.onReturnRsaResult(data);
        }
    }

    /**
     * The four values go to the listener unchanged, with atrLen passed as given by the caller.
     */
    protected void notifyPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        if (listener != null) {
            listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLen);
        }
    }

    public void openUsb(UsbDevice usbDevice) {
    }

    public void closeUsb() {
    }

    public void openUart() {
    }

    public void closeUart() {
    }

    public boolean getBluetoothState() {
        return false;
    }

    /**
     * Both updatePosFirmware and getUpdateProgress return 0 in this class, so neither reports any
     * update activity unless overridden.
     */
    public int updatePosFirmware(byte[] data, String deviceAddress) {
        return 0;
    }

    public int getUpdateProgress() {
        return 0;
    }

    public void setDeviceAddress(String address) {
    }

    /**
     * syncGetQposInfo and syncGetQposId return null here; a caller must treat null as no result.
     */
    public Hashtable<String, Object> syncGetQposInfo(int timeout) {
        return null;
    }

    public Hashtable<String, Object> syncGetQposId(int timeout) {
        return null;
    }

    /**
     * A false from the base body is not a verdict on the signature, since nothing is checked here.
     */
    public boolean authenticServerResponse(byte[] sign, String original) {
        return false;
    }

    public void setPermissionDevice(UsbDevice usbDevice) {
    }

    public void getKeyCheckValue(int keyIndex, CHECKVALUE_KEYTYPE checkValueKeyTypeEnum) {
    }

    public void getDevicePublicKey(int timeout) {
    }

    public void cancelTrade() {
    }

    public void updateKeyByTR_31(int index, String keyValue) {
    }

    public void setUsbSerialDriver(UsbOTGDriver type) {
    }

    public boolean scanQPos2Mode(Context context, long scanTime) {
        return false;
    }

    public void clearBluetoothBuffer() {
    }

    public void startScanQposBLE(int timeout) {
    }

    public void stopScanQposBLE() {
    }

    /**
     * getBLElist and getDeviceList return null, not an empty list, so iterate only after a null
     * check.
     */
    public List<BluetoothDevice> getBLElist() {
        return null;
    }

    public boolean connectBLE(String ble) {
        return false;
    }

    public void disconnectBLE() {
    }

    public List<BluetoothDevice> getDeviceList() {
        return null;
    }

    public void stopScanQPos2Mode() {
    }

    public boolean setContext(Context context) {
        // Rejects null with IllegalArgumentException before any assignment, so mContext is never
        // set to null through this method.
        if (context == null) {
            throw new IllegalArgumentException("Exception: context cont null");
        }
        // Any non-null context replaces the previous one, and the method then returns true; no
        // path here returns false.
        this.mContext = context;
        return true;
    }

    public void setFormatId(String formatId) {
    }

    public boolean isOnlinePin() {
        return false;
    }

    public int getCvmPinTryLimit() {
        return 0;
    }

    public String getCvmKeyList() {
        return null;
    }

    public Hashtable<String, String> getEncryptData() {
        return null;
    }

    public void updateWorkKey(int keyIndex, String pik, String pikCheck, String trk, String trkCheck, String mak, String makCheck) {
    }

    protected void handleFunction(String functionname) {
    }

    public void setPosExistFlag(boolean status) {
    }

    /**
     * Returns null regardless of needBackResponse, so callers must handle null even when they
     * asked for a reply.
     */
    public String sendCommand(byte[] data, boolean needBackResponse) {
        return null;
    }

    public void updateEmvConfig(String xmlStr) {
    }

    public void transferMifareData(String data, int timeout) {
    }

    public void openAudio() {
    }

    public void closeAudio() {
    }

    public void disconnectBT(String address) {
    }

    public boolean resetQPOS() {
        return false;
    }

    public boolean resetPosStatus(boolean quick) {
        return false;
    }

    /**
     * Unlike the no-argument cancelTrade, this overload reports a boolean, which is false in the
     * base body.
     */
    public boolean cancelTrade(boolean isReboot) {
        return false;
    }

    public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int waitPinTime, int timeout) {
    }

    public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) {
    }

    public void getPin(String transactionData) {
    }

    public void getPin(String transactionData, int len) {
    }

    /**
     * Protected accessor returning null here, like getFormatId and getEmvOption below, so subclass
     * code reading it must handle null.
     */
    protected DoTradeMode getDoTradeMode() {
        return null;
    }

    public void updateEmvConfig(String emvAppCfg, String emvCapkCfg) {
    }

    public void doTrade() {
    }

    public void doTrade(Hashtable<String, Object> config) {
    }

    public void doTrade(String randomNumber, String data, int delays) {
    }

    public void doTrade(String terminalTime, int delays) {
    }

    public void doTrade(String terminalTime, String randomNumber, String extraData, int keyIndex, int delays) {
    }

    public boolean getIsSaveLog() {
        return false;
    }

    public void doTrade(String terminalTime, int delayed, boolean isCheckCardNO) {
    }

    public void doTrade(int delays, String tradeNum) {
    }

    public void doCheckCard() {
    }

    public void generateSessionKeys() {
    }

    public void getQposId(int delays) {
    }

    public boolean isQposPresent() {
        return false;
    }

    public void onDestroy() {
    }

    public void openUsb() {
    }

    public void doTrade(String subTime, int keyIndex, int timeout) {
    }

    public boolean isSupportCashBack() {
        return false;
    }

    /**
     * Forwards to setContext, so it throws on null and otherwise stores the context and returns
     * true in the same way.
     */
    public boolean setConext(Context context) {
        return setContext(context);
    }

    public boolean isQuickEmv() {
        return false;
    }

    protected String getFormatId() {
        return null;
    }

    public void setPosInputAmountFlag(boolean flag) {
    }

    public void setPosDisplayAmountFlag(boolean flag) {
    }

    public void setVolume(Context context) {
    }

    public void setVolumeFlag(boolean flag) {
    }

    protected void setOnlinePin(boolean flag) {
    }

    protected void setCvmPin(boolean flag) {
    }

    /**
     * Null in this class, so code that calls doEmvApp and later reads the option back gets nothing
     * unless a subclass stores and returns it.
     */
    protected EmvOption getEmvOption() {
        return null;
    }
}
