package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice001.BBDevice001;
import com.bbpos.bbdevice001.BarcodeReader;
import java.util.Hashtable;

/**
 * Nearly all connection and transaction state below is static, so every instance of this class
 * reads and writes one shared copy.
 */
public class BBDeviceController {
    /**
     * Only the reference is final. Writing to any of the four elements changes the header for
     * every user of the class.
     */
    protected static final byte[] headerBytes = new byte[] {(byte)0xcc, (byte)0x6d, (byte)0x61, (byte)0x1d};

	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}

	/**
	 * Constants are never removed, even deprecated ones. Dropping BTV4_NOT_SUPPORTED would shift
	 * the ordinal of every later constant.
	 */
	public enum Error {
		UNKNOWN,
                /** Command not available **/
		CMD_NOT_AVAILABLE,
                /** Timeout error **/
		TIMEOUT,
                /** Device is busy **/
		DEVICE_BUSY,
                /** Input out of range **/
		INPUT_OUT_OF_RANGE,
                /** Input invalid format **/
		INPUT_INVALID_FORMAT,
                /** Input invalid **/
		INPUT_INVALID,
                /** Cashback not supported **/
        CASHBACK_NOT_SUPPORTED,
                /** CRC error **/
		CRC_ERROR,
                /** Communication error **/
		COMM_ERROR,
                /** Failed to start Bluetooth **/
		FAIL_TO_START_BT,
                /** Volume warning not accepted **/
		VOLUME_WARNING_NOT_ACCEPTED,
                /** Failed to start audio **/
                FAIL_TO_START_AUDIO,
                /** Invalid function in current connection mode **/
		INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
                /** Communication has not been initialized **/
		COMM_LINK_UNINITIALIZED,
                /** BBDevice Reader type of BTV4 not supported **/
		@Deprecated
        BTV4_NOT_SUPPORTED,
                /** Failed to start serial **/
                FAIL_TO_START_SERIAL,
                /** USB device not found **/
                USB_DEVICE_NOT_FOUND,
                /** USB device permission denied **/
                USB_DEVICE_PERMISSION_DENIED,
                /** USB not supported **/
		USB_NOT_SUPPORTED,
                /** Channel buffer is full **/
                CHANNEL_BUFFER_FULL,

				BLUETOOTH_PERMISSION_DENIED,
                /** Hardware not supported **/
                HARDWARE_NOT_SUPPORTED,
                /** Device tampered **/
                TAMPER,
                /** PCI error **/
                PCI_ERROR,
                /** Audio permission denied **/
                AUDIO_PERMISSION_DENIED,
                /** Bluetooth location permission denied **/
                BLUETOOTH_LOCATION_PERMISSION_DENIED, 
                /** Serial permission denied **/
                SERIAL_PERMISSION_DENIED
	}
	
	public enum CheckCardResult {
		NO_CARD,
		INSERTED_CARD,
                /** card is not IC card **/
		NOT_ICC,
                /** card swipe received but the data is corrupted **/
		BAD_SWIPE,
                /** magnetic stripe read **/
		MSR,
                /** magnetic head failure **/
		MAG_HEAD_FAIL,
                /** use ICC card if possible **/
		USE_ICC_CARD,
                /** contactless card detected **/
		TAP_CARD_DETECTED,
                /** card number is entered manually **/
		MANUAL_PAN_ENTRY
	}

	public enum CheckCardMode {
		/** wait for either swipe or insert **/
		SWIPE_OR_INSERT,
                /** wait for only swipe **/
		SWIPE,
                /** wait for only insert **/
		INSERT,
		TAP,
                /** wait for either swipe or tap **/
		SWIPE_OR_TAP,
                /** wait for either insert or tap **/
		INSERT_OR_TAP,
                /** wait for either swipe or insert or tap **/
		SWIPE_OR_INSERT_OR_TAP,
                /** wait for manual pan entry **/
		MANUAL_PAN_ENTRY
	}
	
	public enum TransactionType {
                /** payment for goods **/
		GOODS,
                /** payment for services **/
		SERVICES,
                /** cash withdrawal **/
		CASHBACK,
                /** inquire information from card **/
		INQUIRY,
                /** transfer between accounts **/
		TRANSFER,
                /** payment transaction **/
		PAYMENT,
                /** refund transaction **/
		REFUND,
                /** void transaction **/
		VOID,
                /** reversal transaction **/
		REVERSAL
	}

	public enum TransactionResult {
		APPROVED,
		TERMINATED,
		DECLINED,
		/** canceled or timed out **/
		CANCELED_OR_TIMEOUT,
                /** fail to verify Certificate Authority Public Key **/
		CAPK_FAIL,
		/** Not ICC card **/
                NOT_ICC,
                /** Select application fail **/
		SELECT_APP_FAIL,
		DEVICE_ERROR,
		/** application is blocked **/
		APPLICATION_BLOCKED,
                /** ICC card removed when processing the transaction **/
		ICC_CARD_REMOVED,
                /** the card is blocked **/
		CARD_BLOCKED,
                /** card not supported **/
		CARD_NOT_SUPPORTED,
                /** required condition not satisfied **/
		CONDITION_NOT_SATISFIED,
                /** ICC card returned invalid data **/
		INVALID_ICC_DATA,
                /** missing mandatory data **/
		MISSING_MANDATORY_DATA,
                /** no EMV applications **/
                NO_EMV_APPS,
                /** card scheme not matched **/
                CARD_SCHEME_NOT_MATCHED,
                /** cancelled by user **/
		CANCELED,
                /** timeout **/
		TIMEOUT
	}

	public enum DisplayText {
		APPROVED,
		CALL_YOUR_BANK,
		DECLINED,
		ENTER_AMOUNT,
		ENTER_PIN,
		INCORRECT_PIN,
		INSERT_CARD,
		NOT_ACCEPTED,
		PIN_OK,
		PLEASE_WAIT,
		REMOVE_CARD,
		USE_MAG_STRIPE,
		TRY_AGAIN,
		REFER_TO_YOUR_PAYMENT_DEVICE,
		TRANSACTION_TERMINATED,
		PROCESSING,
		LAST_PIN_TRY,
		PRESENT_CARD,
		SELECT_ACCOUNT,
		APPROVED_PLEASE_SIGN,
		PRESENT_CARD_AGAIN,
		AUTHORISING,
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
		INSERT_OR_SWIPE_CARD,
		MULTIPLE_CARDS_DETECTED,
		TIMEOUT,
		APPLICATION_EXPIRED,
		FINAL_CONFIRM,
		SHOW_THANK_YOU,
		/** PIN Try limit exceeded **/
		PIN_TRY_LIMIT_EXCEEDED,
                /** Not ICC card **/
		NOT_ICC_CARD,
                /** Card inserted **/
                CARD_INSERTED,
                /** Card removed **/
                CARD_REMOVED,
                /** No EMV apps **/
                NO_EMV_APPS
	}
	
	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW
	}

	public enum PinEntryResult {
                /** PIN entered **/
		ENTERED,
                /** bypassed **/
		BYPASS,
                /** cancel button pressed **/
		CANCEL,
                /** idle time exceeded **/
		TIMEOUT,
                /** min or max PIN length rule violation **/
		WRONG_PIN_LENGTH,
                /** PIN incorrect **/
		INCORRECT_PIN
	}

	public enum PhoneEntryResult {
                /** Phone number entered **/
		ENTERED,
                /** idle time exceeded **/
		TIMEOUT,
                /** cancel button pressed **/
		CANCEL,
                /** wrong phone number length **/
		WRONG_LENGTH,
                /** bypassed the entry **/
		BYPASS
	}
	
	public enum PrintResult {
		/** Success **/
		SUCCESS, 
		/** Paper feed empty or printer cover opened **/
		NO_PAPER_OR_COVER_OPENED, 
		/** Wrong printer command **/
		WRONG_PRINTER_COMMAND, 
		/** Overheating on thermal line **/
		OVERHEAT, 
		/** Other error in printer **/
		PRINTER_ERROR
	}

	/**
	 * <p>
	 * Characters for the currency unit shown on the device.
	 */
	public enum CurrencyCharacter
	{
		/**
		 * The 26 letters take ordinals 0 to 25, so symbol values start at 26 with RUPEE. New
		 * constants go at the end to keep existing ordinals fixed.
		 */
		A,
		B,
		C,
		D,
		E,
		F,
		G,
		H,
		I,
		J,
		K,
		L,
		M,
		N,
		O,
		P,
		Q,
		R,
		S,
		T,
		U,
		V,
		W,
		X,
		Y,
		Z,
        RUPEE,
        YEN,
        POUND,
        EURO,
        WON,
        DIRHAM,
        RIYAL,
        RIYAL_2,
        DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
        YUAN,
        NEW_SHEKEL
	}

	public enum TerminalSettingStatus {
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
	
	public enum AmountInputType {
                /** Amount input type: amount only **/
		AMOUNT_ONLY,
                /** Amount input type: amount and cashback **/
		AMOUNT_AND_CASHBACK,
                /** Amount input type: cashback only **/
		CASHBACK_ONLY
	}
	
	/**
	 * Unlike the public ConnectionMode, this keeps Bluetooth split into two values, so the two
	 * enums' ordinals differ. SERIAL is ordinal 4 here but 3 in ConnectionMode, so map between
	 * them by name or by switch, never by ordinal().
	 */
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
                /** Bluetooth Low Energy (4.x) **/
		BLUETOOTH_4,
		SERIAL,
		USB
	}
	
	/**
	 * <p>
	 * To specify the type of channel between the Android phone/tablet and the peripheral device.
	 */
	public enum ConnectionMode {
		/** no connection **/
		NONE,
		/** Audio **/
		AUDIO, 
		/** Bluetooth **/
		BLUETOOTH, 
		/** Serial **/
		SERIAL, 
		/** USB **/
		USB
	}

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}

	public enum AudioAutoConfigError {
		PHONE_NOT_SUPPORTED,
		INTERRUPTED
	}
	
	/**
	 * Encryption key sources.
	 *
	 */
	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
                BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
                BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY,
	}

	/**
	 * Encryption key usages.
	 *
	 */
	public enum EncryptionKeyUsage {
		TEK,		// terminal encryption key
		TAK,		// terminal authentication key
		TPK		// terminal PIN key
	}

	/**
	 * Encryption method.
	 */
	public enum EncryptionMethod {
		/** TDES ECB mode **/
		TDES_ECB,
		/** TDES CBC mode **/
		TDES_CBC,
		/** AES ECB mode **/
		AES_ECB,
		/** AES CBC mode **/
		AES_CBC,
		/** ANSI X9.9 MAC **/
		MAC_ANSI_X9_9,
		/** ANSI X9.19 MAC **/
		MAC_ANSI_X9_19,
		/** MAC method 1 **/
		MAC_METHOD_1,
		/** MAC method 2 **/
		MAC_METHOD_2
	}

	/**
	 * Supported data padding methods for TDES and AES.
	 *
	 */
	public enum EncryptionPaddingMethod
	{
		/** Zero padding **/
		ZERO_PADDING,
                /** RFC 5652 **/
		PKCS7
	}

	/**
	 * Source of the PIN entry.
	 *
	 */
	public enum PinEntrySource
	{
		PHONE,
		KEYPAD,
	}
	
	/**
	 * Card schemes.
	 */
	public enum CardScheme
	{
		VISA,
		MASTER,
		UNIONPAY, 
	}
	
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED
	}
	
	public enum NfcDetectCardResult {
		WAITING_FOR_CARD,
		CARD_DETECTED,
		WAITING_CARD_REMOVAL,
		CARD_REMOVED,
		TIMEOUT,
		CARD_NOT_SUPPORTED,
		MULTIPLE_CARD_DETECTED
	}

	public enum ReadNdefRecord {
		READ_1ST,
		READ_NEXT
	}

	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	public enum ContactlessStatusTone {
		SUCCESS,
		ALERT
	}

	public enum AccountSelectionResult {
		SUCCESS,
		CANCEL,
		TIMEOUT,
		INVALID_SELECTION
	}

	public enum LEDMode {
		DEFAULT,
		ON,
		OFF,
		FLASH
	}

	public enum VASTerminalMode {
		VAS,
		DUAL,
		SINGLE,
		PAYMENT
	}

	public enum VASResult {
                /** Success **/
		SUCCESS,
                /** VAS data not found **/
		VAS_DATA_NOT_FOUND,
                /** VAS data not activated **/
		VAS_DATA_NOT_ACTIVATED,
                /** Waiting for user intervention **/
		USER_INTERVENTION_REQUIRED,
                /** Incorrect command data **/
		INCORRECT_COMMAND_DATA,
                /** Unsupported application version **/
		UNSUPPORTED_APP_VERSION,
                /** Non-VAS card detected **/
		NON_VAS_CARD_DETECTED
	}

	public enum VASProtocolMode {
		URL,
		FULL
	}

	protected enum SerialDriverStatus {
		OK,
		POS_LIB_ERROR,
		POS_LIB_NOT_FOUND,
		SERIAL_PORT_LIB_ERROR,
		SERIAL_PORT_LIB_NOT_FOUND
	}

	protected enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnError
	}

	/**
	 * Seven single-byte ASCII characters. This field is neither final nor private, so any class in
	 * the package or any subclass can replace it.
	 */
	protected static byte[] encodedPrefix = new byte[] {(byte)'C', (byte)'B', (byte)'/', (byte)'N', (byte)'o', (byte)'P', (byte)'a'};

	/**
	 * Starts empty and is shared by the whole class. Hashtable locks each call on its own but
	 * rejects null keys and null values with a NullPointerException.
	 */
	protected static final Hashtable<String, Integer> currencyDecimalPlaces = new Hashtable<String, Integer>();

	protected static byte commandPrefix = 0;
	protected static int deviceSpeed;
	protected static boolean initialized = false;

	private static Context appContext;
	/**
	 * Built on the main looper when the class loads, so anything posted through it runs on the UI
	 * thread whichever thread loaded the class.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single static slot, so assigning it again replaces the shared reference for all callers.
	 */
	protected static BBDeviceController instance;
	private static DataHandler bluetoothController;
    private static AudioSignalSender audioController;
    private static AudioLinkMonitor audioDriver;
	protected static BBDeviceControllerListener listener;
    private static ResponseHandler audioWorker;
	protected static BBDevice001 bbdevice001 = null;
	protected static EmvSwipeController2 audioReader = null;
	protected static CommLink adapter = null;
	protected static BarcodeReader barcodeReader = null;
        protected static TransportLayer channelHolder = null;
	protected static byte[] pendingData = null;
	protected static boolean abortPending = false;

	// current connection states
	private static ConnectionModeInternal connectionMode;
	/**
	 * Starts as IDLE, while connectionMode above starts as null rather than NONE. A switch on
	 * connectionMode before it is set throws a NullPointerException.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int errorCount = 0;

	private static boolean detectingAudio = false;
	/**
	 * Starts at -1 rather than 0, so a test for zero does not match the initial value.
	 */
	private static int applicationCount = -1;
	private static boolean amountRequested = false;
	/**
	 * Amount and cashback start as the text "0", not as empty strings.
	 */
	private static String amount = "0";
	private static String cashbackText = "0";
	private static String currencyCodeValue = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
    protected static boolean bbdevice001Active = false;
	/**
	 * This is an instance field, unlike the static state around it, so each controller object
	 * keeps its own check-card mode.
	 */
	protected CheckCardMode checkCardMode = null;
	protected static byte[] responseData = null;
	/**
	 * Both start at -1, so a test for 0 does not match before the first update.
	 */
	protected static int lastStatus = -1;
	protected static int lastResult = -1;
    protected static boolean amountInputEnabled;
	private static byte[] encryptedData;

	private static int chunkIndex = 0;

	protected static boolean autoConfigRunning = false;
	private static boolean sessionReady;
	private static boolean cardDataReady = false;
	protected static boolean isUpdating = false;
    /**
     * Instance fields, unlike the shared statics, so a second controller object starts with its
     * own empty values here.
     */
    private String deviceAddress = "";
	private String sessionToken = "";

	private static byte[] cachedData;

	private boolean sessionActive = false;

	protected static boolean otaEnabled = false;

	/**
	 * Holds the full package-qualified class name, not just the short class name.
	 */
	private static final String TAG = BBDeviceController.class.getName();
}
