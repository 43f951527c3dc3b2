/*
 * Front end that lets an Android app drive a card reader over audio, classic Bluetooth, Bluetooth
 * low energy, serial or USB. One instance from getInstance keeps the link and transaction state in
 * static fields, and the static block picks a command prefix from the phone model. Each public
 * request goes to the audio codec in audioChannel when the mode is AUDIO, or to bleDriver once
 * bbdevice001Active is set; otherwise it is framed as a CommandResponse and sent through
 * sendCommand. Replies come back through handleResponse, dispatchCommand and the notify and
 * onReturn methods, which post listener callbacks to the main thread. A link can only be opened
 * from mode NONE.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.TlvParser;
import com.bbpos.bbdevice001.TreeNode;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.codec.EmvSwipeController2;
import java.util.Hashtable;
import android.annotation.SuppressLint;
import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.ChannelController;
import java.io.PipedInputStream;
import java.util.Locale;
import android.bluetooth.BluetoothDevice;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.ArrayList;
import com.bbpos.codec.EmvDefinitions;
import java.util.regex.Pattern;
import java.util.Arrays;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;


/**
 * Most state is held in static fields: the connection mode, the stored amount, the chunk buffers,
 * the drivers and the listener. A later getInstance call therefore reuses them and only replaces
 * the listener. Instance fields such as the session token, deviceAddress and checkCardMode belong
 * to the single object that getInstance creates.
 */
public class BBDeviceController {
    protected static final byte[] headerBytes = new byte[] {(byte)0xcc, (byte)0x6d, (byte)0x61, (byte)0x1d};

	/**
	 * On the plain path startEmv turns START into the option byte 0x00 and START_WITH_FORCE_ONLINE
	 * into 0x01. That byte follows the command prefix in command 0x86. The audio path converts the
	 * option with EnumConverter, and the driver path maps it to
	 * CalibrationListener.EmvStartOption.
	 */
	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}

	/**
	 * Every value reaches the app through notifyError, which posts onError on the main thread.
	 * When the OTA controller class is present, some values are also passed to it as text:
	 * communication, CRC, busy, invalid input, unknown, not available and timeout. The USB,
	 * Bluetooth permission, BTV4 and start failures also set the connection state back to IDLE.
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

				/**
				 * Reported before a scan, connect or disconnect when the Bluetooth or Bluetooth
				 * admin permission is not granted. notifyError then resets the connection state to
				 * IDLE, as it does for the start failures.
				 */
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
	
	/**
	 * Delivered through onReturnCheckCardResultData. For INSERTED_CARD and MSR that method sleeps
	 * 100 ms on the main thread before it calls the listener; the other results go straight
	 * through.
	 */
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

	/**
	 * The plain command path encodes only three of these modes. SWIPE_OR_INSERT sends the prefix
	 * alone, SWIPE appends 0x02 and INSERT appends 0x01. Every other mode reaches the default case
	 * and is sent like SWIPE_OR_INSERT. The audio and driver paths convert the mode to their own
	 * enum, and a mode they cannot map is reported as INPUT_INVALID.
	 */
	public enum CheckCardMode {
		/** wait for either swipe or insert **/
		SWIPE_OR_INSERT,
                /** wait for only swipe **/
		SWIPE,
                /** wait for only insert **/
		INSERT,
		/**
		 * Wait for a tap only. On the plain path this mode gets no mode byte, so its payload is
		 * the same as SWIPE_OR_INSERT.
		 */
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
	
	/**
	 * sendTransaction ends the amount payload with one type byte per value: GOODS 0x04, SERVICES
	 * 0x08, CASHBACK 0x02, INQUIRY 0x06, TRANSFER 0x10, PAYMENT 0x12, REFUND 0x14, VOID 0x5A and
	 * REVERSAL 0x5B. setAmount checks GOODS, SERVICES, TRANSFER, PAYMENT and REFUND for a positive
	 * amount and zero cashback, and checks CASHBACK for positive cashback.
	 */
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

	/**
	 * Passed to the listener by onReturnTransactionResult2, which logs the data table that arrives
	 * with the result but does not forward it.
	 */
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

	/**
	 * notifyRequestDisplayText forwards these unchanged to onRequestDisplayText. The controller
	 * shows nothing itself; the app decides how to present each message.
	 */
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
	
	/**
	 * handleResponse raises LOW for reply status -11. In that case a pending cancel, 0x5C or CAPK
	 * chunk still completes as if the reply had succeeded. It raises CRITICALLY_LOW for status
	 * -10, which brings only the warning and the acknowledgement and no result callback.
	 */
	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW
	}

	/**
	 * Passed to the listener by onReturnPinEntryResult2 together with its data table, on the main
	 * thread.
	 */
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

	/**
	 * Passed to the listener with the entered number by onReturnPhoneNumber2.
	 */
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
	
	/**
	 * Forwarded to onReturnPrintResult by notifyPrintResult; printing itself is only available
	 * through a driver.
	 */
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
		 * setAmount and enableInputAmount accept arrays of one to three of these.
		 * enableInputAmount sends a single DOLLAR when none are given. sendTransaction writes the
		 * characters only while autoConfigRunning is set.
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

	/**
	 * updateTerminalSetting and readTerminalSetting report TLV_INCORRECT themselves when no tag
	 * decodes. They report TAG_NOT_ALLOWED_TO_ACCESS for a tag that is neither in their fixed list
	 * nor in the DF8400 to DF847F range. Other values arrive through
	 * notifyUpdateTerminalSettingResult and notifyReadTerminalSettingResult.
	 */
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
	
	/**
	 * enableInputAmount appends 0x00, 0x01 or 0x02 for these three values, in declaration order.
	 * It does so only when a type is given and readerVersion compares at or above the bytes of
	 * "0321"; otherwise the payload carries no type byte.
	 */
	public enum AmountInputType {
                /** Amount input type: amount only **/
		AMOUNT_ONLY,
                /** Amount input type: amount and cashback **/
		AMOUNT_AND_CASHBACK,
                /** Amount input type: cashback only **/
		CASHBACK_ONLY
	}
	
	/**
	 * Keeps the two Bluetooth kinds apart, because sending, resending and disconnecting differ
	 * between them. getConnectionMode folds BLUETOOTH_2 and BLUETOOTH_4 into the public BLUETOOTH.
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

	/**
	 * In the shown flow only USB passes through CONNECTING and CONNECTED: startUsb sets CONNECTING
	 * and onUsbConnected2 sets CONNECTED. onUsbDisconnected2 and the start failures in notifyError
	 * set IDLE again. stopUsb refuses to stop while the state reads CONNECTING.
	 */
	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}

	/**
	 * Passed unchanged to onAudioAutoConfigError by notifyAudioAutoConfigError.
	 */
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
		/**
		 * The no-argument notifyRequestPinEntry always reports PHONE; the overload with a source
		 * passes the one it is given.
		 */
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
	
	/**
	 * notifySessionError gives each value to the listener. When the OTA controller class is
	 * present, it first passes the value there as a text message. handleResponse raises
	 * INVALID_SESSION for reply statuses -8 and -7.
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED
	}
	
	/**
	 * Forwarded with its data table by notifyReturnNfcDetectCardResult on the main thread.
	 */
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

	/**
	 * handleDisplayState maps a state name to one of these with valueOf, so the name must match a
	 * constant exactly, including case.
	 */
	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	/**
	 * handleKeypadEvent maps an event name to one of these with valueOf, so an unknown name throws
	 * instead of being ignored.
	 */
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

	/**
	 * controlLED converts each ledIndex entry's mode from this enum to CalibrationListener.LedMode
	 * through HexUtil.toLedMode. A mode that does not convert stops the whole call with
	 * INPUT_INVALID.
	 */
	public enum LEDMode {
		DEFAULT,
		ON,
		OFF,
		FLASH
	}

	/**
	 * startNfcDetection converts this to the codec's or the driver's own type before forwarding.
	 * The conversion replaces the value in the caller's table.
	 */
	public enum VASTerminalMode {
		VAS,
		DUAL,
		SINGLE,
		PAYMENT
	}

	/**
	 * Forwarded with its flags table by onReturnVasResult on the main thread.
	 */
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

	/**
	 * disconnectBTv2 passes NotifyOnBTv2Disconnected to the classic Bluetooth controller's
	 * disconnect call.
	 */
	protected enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnError
	}

	protected static byte[] encodedPrefix = new byte[] {(byte)'C', (byte)'B', (byte)'/', (byte)'N', (byte)'o', (byte)'P', (byte)'a'};

	/**
	 * Keyed by the four-digit ISO 4217 numeric code with leading zero, such as "0840". setAmount
	 * and enableInputAmount pad the caller's code to four digits before looking it up, and reject
	 * a code missing from the table as INPUT_INVALID. sendTransaction falls back to two places for
	 * a missing code.
	 */
	protected static final Hashtable<String, Integer> currencyDecimalPlaces = new Hashtable<String, Integer>();

	/**
	 * First byte of most plain-path payloads. The static block sets it once from the phone model
	 * and the chosen device speed, so it stays the same for the life of the process.
	 */
	protected static byte commandPrefix = 0;
	/**
	 * 2000, 4000 or 7350, picked from the phone model in the static block. In the shown code it is
	 * used only to choose commandPrefix.
	 */
	protected static int deviceSpeed;
	protected static boolean initialized = false;

	private static Context appContext;
	/**
	 * Bound to the main looper, so each listener callback posted through it runs on the app's main
	 * thread. It shares that looper's queue with the handler field below, so posts through the two
	 * run in the order they were made.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by getInstance after construction. startConnection hands it to each driver's
	 * ControllerCallbackRelay, so driver events come back to this controller.
	 */
	protected static BBDeviceController instance;
	/**
	 * Owns the Bluetooth links. It scans, connects and disconnects classic and low-energy devices,
	 * and for the plain path it sends packets, resends them and takes acknowledgements.
	 */
	private static DataHandler bluetoothController;
    /**
     * Sends plain-path packets, resends the last one by command code and takes acknowledgements
     * when the mode is AUDIO.
     */
    private static AudioSignalSender audioController;
    private static AudioLinkMonitor audioDriver;
	protected static BBDeviceControllerListener listener;
    /**
     * Reply handler of the plain path. dispatchCommand hands it each CommandResponse reply, and
     * most plain-path senders reset it before a new command goes out.
     */
    private static ResponseHandler audioWorker;
	/**
	 * Packet processor handed to the audio codec. releaseBBDeviceController clears it; getInstance
	 * and startAudio rebuild it when it is null.
	 */
	protected static PacketProcessor adapter = null;
	/**
	 * Barcode reader built in the constructor with channelHolder as its transport.
	 * startBarcodeReader, stopBarcodeReader and getBarcode use it whatever the connection mode.
	 */
	protected static ChannelController barcodeReader = null;
        protected static TransportLayer channelHolder = null;
	/**
	 * Reader version compared byte by byte by compareBytes to pick payload formats in startEmv and
	 * enableInputAmount. A null value compares lower than any version. The empty array that
	 * startUsb stores compares equal to any target, so it passes those version checks.
	 */
	protected static byte[] readerVersion = null;
	/**
	 * Cleared when a reply reaches handleResponse and when a CommandResponse is sent. Set when a
	 * reply with status -16 or -14 makes the link resend.
	 */
	protected static boolean abortPending = false;

	// current connection states
	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	/**
	 * Counter with no reads or writes in the methods shown here.
	 */
	private static int errorCount = 0;

	/**
	 * While set, handleResponse and dispatchCommand drop every reply. Sending any CommandResponse
	 * through sendCommand clears it.
	 */
	private static boolean detectingAudio = false;
	/**
	 * -1 until notifyRequestSelectApplication records the size of the offered list, so
	 * selectApplication rejects every index before a list has arrived.
	 */
	private static int applicationCount = -1;
	/**
	 * Set when the reader asks for an amount and no transaction type is stored. The next valid
	 * setAmount then sends the amount at once with sendTransaction instead of command 0x7C.
	 * sendTransaction and cancelSetAmount clear it.
	 */
	private static boolean amountRequested = false;
	/**
	 * Amount, cashback, currency code and type stored by setAmount for sendTransaction.
	 * resetTransactionState and cancelSetAmount set them back to "0", "0", "" and null, and the
	 * disconnect handlers do the same through resetTransactionState.
	 */
	private static String amount = "0";
	private static String cashbackText = "0";
	private static String currencyCodeValue = "";
	private static TransactionType transactionType = null;
	/**
	 * Stored by setAmount and written by sendTransaction only while autoConfigRunning is set.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
    /**
     * Set when startConnection has started a driver for the current mode; from then on public
     * requests go to bleDriver instead of the plain path. Each of the four disconnect handlers
     * clears it.
     */
    protected static boolean bbdevice001Active = false;
	/**
	 * Set by the plain-path checkCard to the mode actually encoded in the payload, or left null
	 * for modes that have no byte there.
	 */
	protected CheckCardMode checkCardMode = null;
	protected static byte[] responseData = null;
	protected static int lastStatus = -1;
	protected static int lastResult = -1;
    /**
     * Set by enableInputAmount and cleared by disableInputAmount before their 0x5C commands are
     * sent. handleResponse reads it to choose between the input-amount and the account-selection
     * callbacks for 0x5C replies.
     */
    protected static boolean amountInputEnabled;
	/**
	 * Bytes staged by the plain-path encryptDataWithSettings, then sent in chunks of 80 or 240
	 * bytes by sendFirmwareChunk.
	 */
	private static byte[] encryptedData;

	/**
	 * Number of chunks already sent from encryptedData or cachedData. Both chunk senders share it;
	 * encryptDataWithSettings and updateCAPK reset it to 0 before the first chunk, and the send
	 * threads increment it.
	 */
	private static int chunkIndex = 0;

	/**
	 * When set, sendTransaction appends the decimal places and the currency character codes after
	 * the transaction type byte.
	 */
	protected static boolean autoConfigRunning = false;
	private static boolean sessionReady;
	/**
	 * Set by internalFunction4 and cleared by getDeviceInfo. While it is set, onReturnDeviceInfo2
	 * hands the device info to the OTA controller instead of the listener.
	 */
	private static boolean otaInfoRequested = false;
	/**
	 * Set once a session-key injection command has been handed to the link without a busy result.
	 */
	protected static boolean isUpdating = false;
    /**
     * Cleared by reset. initSession stores the vendor token here through setDeviceAddress.
     */
    private String deviceAddress = "";
	/**
	 * Hex key string set by setKeyString and cleared by clearKeyState. On the plain path
	 * isSessionInitialized reports true only while it is non-empty.
	 */
	private String sessionToken = "";

	/**
	 * CAPK TLV bytes staged by updateCAPK and sent 240 bytes at a time by sendPayloadChunk.
	 */
	private static byte[] cachedData;

	/**
	 * Passed to the audio driver by startConnection right after that driver starts.
	 */
	private boolean sessionActive = false;

	/**
	 * True when the OTA controller class can be loaded. Every call into that class is guarded by
	 * this flag and wrapped in a catch of Throwable, so a failure there never reaches the caller.
	 */
	protected static boolean otaEnabled = false;

	private static final String TAG = BBDeviceController.class.getName();

    /**
     * Driver built by startConnection for the current mode. It is null before the posted start
     * task runs and again after stopConnection.
     */
    protected static CalibrationListener bleDriver = null;
    /**
     * Audio codec object. Requests made while the mode is AUDIO go straight to it, and
     * releaseBBDeviceController releases it and sets it to null.
     */
    protected static EmvSwipeController2 audioChannel = null;

    static {
        // Device speed and command prefix are chosen by phone model
        boolean is002device
                =  (android.os.Build.MODEL.equalsIgnoreCase("mb860") ||
                android.os.Build.MODEL.equalsIgnoreCase("droid2") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-P920") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROIDX") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB525") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME722") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT870") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT800") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT882") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME600") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC T528w") ||
                android.os.Build.MODEL.equalsIgnoreCase("milestone") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB855") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT680") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-P3110") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT702") ||
                android.os.Build.MODEL.equalsIgnoreCase("ST25i") ||
                android.os.Build.MODEL.equalsIgnoreCase("Q10") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME525+") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB612") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT1058") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID Pro") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID X2") ||
                android.os.Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT620")
        ) ? true : false;
        // Matched with equalsIgnoreCase against the exact model string, like the list above; a
        // model may appear in more than one list.
        boolean is004device
                =  (android.os.Build.MODEL.equalsIgnoreCase("L39H") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6902") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6903") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6906") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I8268") ||
                android.os.Build.MODEL.equalsIgnoreCase("vivo S3") ||
                android.os.Build.MODEL.equalsIgnoreCase("G17") ||
                android.os.Build.MODEL.equalsIgnoreCase("GHONG W100") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT390") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS930 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-S6102") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-R680") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT620") ||
                android.os.Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS840 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-LS840") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-P999") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-I200") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-T769") ||
                android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
                android.os.Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
                android.os.Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
                android.os.Build.MODEL.equalsIgnoreCase("IM-A850K")
        ) ? true : false;
        // The first entries match the exact model. The later ones upper-case the model in the
        // English locale and match by substring, so a longer model name that contains one of them
        // also counts.
        boolean is33bdevice
                =  (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
                android.os.Build.MODEL.equalsIgnoreCase("Nexus One") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC One X") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC X920e") ||
                android.os.Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
                android.os.Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
                android.os.Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
                android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
                android.os.Build.MODEL.equalsIgnoreCase("R801") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT800") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 1SC") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 2") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 2S") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-LS970") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-E975") ||
                android.os.Build.MODEL.equalsIgnoreCase("ST25i") ||
                android.os.Build.MODEL.equalsIgnoreCase("LT22i") ||
                android.os.Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
                android.os.Build.MODEL.equalsIgnoreCase("U705T") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC One X+") ||
                android.os.Build.MODEL.equalsIgnoreCase("C771") ||
                android.os.Build.MODEL.equalsIgnoreCase("ADR6400L") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS920 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-E739") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-MS840") ||
                android.os.Build.MODEL.equalsIgnoreCase("7260A") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
                android.os.Build.MODEL.equalsIgnoreCase("R811") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
                android.os.Build.MODEL.equalsIgnoreCase("R821T") ||
                android.os.Build.MODEL.equalsIgnoreCase("2013022") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
                android.os.Build.MODEL.equalsIgnoreCase("H30-T00") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC S720t") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9082") ||
                android.os.Build.MODEL.equalsIgnoreCase("S36h") ||
                android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
                android.os.Build.MODEL.equalsIgnoreCase("SM-N9009") ||
                android.os.Build.MODEL.equalsIgnoreCase("SM-N9005") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")
        ) ? true : false;

        // is004device is tested first, so a model in both the is004device and the is33bdevice
        // lists gets 2000. A model in neither list gets 7350.
        if (is004device) {
            deviceSpeed = 2000;
        } else {
            if (is33bdevice) {
                deviceSpeed = 4000;
            } else {
                deviceSpeed = 7350;
            }
        }

        // The prefix depends on the speed and on is002device. A model in the is002device and
        // is33bdevice lists gets speed 4000 and prefix 0x01, while the same speed without
        // is002device gives 0x00. The two sets 0x03, 0x01, 0x11 and 0x02, 0x00, 0x10 differ only
        // in the low bit.
        if (is002device) {
            if (deviceSpeed == 2000) {
                commandPrefix = (byte) 0x03;
            } else if (deviceSpeed == 4000) {
                commandPrefix = (byte) 0x01;
            } else {
                commandPrefix = (byte) 0x11;
            }
        } else {
            if (deviceSpeed == 2000) {
                commandPrefix = (byte) 0x02;
            } else if (deviceSpeed == 4000) {
                commandPrefix = (byte) 0x00;
            } else {
                commandPrefix = (byte) 0x10;
            }
        }

        // Decimal places per ISO 4217 numeric currency code
        currencyDecimalPlaces.put("0108", 0); //BIF
        // This group takes whole amounts only. setAmount then accepts 1 to 12 digits with no
        // decimal point, and sendTransaction writes all twelve digits as the integer part.
        currencyDecimalPlaces.put("0152", 0); //CLP
        currencyDecimalPlaces.put("0174", 0); //KMF
        currencyDecimalPlaces.put("0218", 0); //ECS
        currencyDecimalPlaces.put("0262", 0); //DJF
        currencyDecimalPlaces.put("0324", 0); //GNF
        currencyDecimalPlaces.put("0352", 0); //ISK
        currencyDecimalPlaces.put("0392", 0); //JPY
        currencyDecimalPlaces.put("0410", 0); //KRW
        currencyDecimalPlaces.put("0548", 0); //VUV
        currencyDecimalPlaces.put("0600", 0); //PYG
        currencyDecimalPlaces.put("0646", 0); //RWF
        currencyDecimalPlaces.put("0704", 0); //VND
        currencyDecimalPlaces.put("0800", 0); //UGX
        currencyDecimalPlaces.put("0940", 0); //UYI
        currencyDecimalPlaces.put("0950", 0); //XAF
        currencyDecimalPlaces.put("0952", 0); //XOF
        currencyDecimalPlaces.put("0953", 0); //XPF
        currencyDecimalPlaces.put("0974", 0); //BYR
        currencyDecimalPlaces.put("0990", 0); //CLF

        // Two decimal places. setAmount accepts up to 10 integer and 2 decimal digits, and
        // sendTransaction turns 12.5 into the digits 000000001250.
        currencyDecimalPlaces.put("0008", 2); //ALL
        currencyDecimalPlaces.put("0012", 2); //DZD
        currencyDecimalPlaces.put("0032", 2); //ARS
        currencyDecimalPlaces.put("0036", 2); //AUD
        currencyDecimalPlaces.put("0044", 2); //BSD
        currencyDecimalPlaces.put("0050", 2); //BDT
        currencyDecimalPlaces.put("0051", 2); //AMD
        currencyDecimalPlaces.put("0052", 2); //BBD
        currencyDecimalPlaces.put("0060", 2); //BMD
        currencyDecimalPlaces.put("0064", 2); //BTN
        currencyDecimalPlaces.put("0068", 2); //BOB
        currencyDecimalPlaces.put("0072", 2); //BWP
        currencyDecimalPlaces.put("0084", 2); //BZD
        currencyDecimalPlaces.put("0090", 2); //SBD
        currencyDecimalPlaces.put("0096", 2); //BND
        currencyDecimalPlaces.put("0104", 2); //MMK
        currencyDecimalPlaces.put("0116", 2); //KHR
        currencyDecimalPlaces.put("0124", 2); //CAD
        currencyDecimalPlaces.put("0132", 2); //CVE
        currencyDecimalPlaces.put("0136", 2); //KYD
        currencyDecimalPlaces.put("0144", 2); //LKR
        currencyDecimalPlaces.put("0156", 2); //CNY
        currencyDecimalPlaces.put("0170", 2); //COP
        currencyDecimalPlaces.put("0188", 2); //CRC
        currencyDecimalPlaces.put("0191", 2); //HRK
        currencyDecimalPlaces.put("0192", 2); //CUP
        currencyDecimalPlaces.put("0203", 2); //CZK
        currencyDecimalPlaces.put("0208", 2); //DKK
        currencyDecimalPlaces.put("0214", 2); //DOP
        currencyDecimalPlaces.put("0222", 2); //SVC
        currencyDecimalPlaces.put("0230", 2); //ETB
        currencyDecimalPlaces.put("0232", 2); //ERN
        currencyDecimalPlaces.put("0238", 2); //FKP
        currencyDecimalPlaces.put("0242", 2); //FJD
        currencyDecimalPlaces.put("0270", 2); //GMD
        currencyDecimalPlaces.put("0292", 2); //GIP
        currencyDecimalPlaces.put("0320", 2); //GTQ
        currencyDecimalPlaces.put("0328", 2); //GYD
        currencyDecimalPlaces.put("0332", 2); //HTG
        currencyDecimalPlaces.put("0340", 2); //HNL
        currencyDecimalPlaces.put("0344", 2); //HKD
        currencyDecimalPlaces.put("0348", 2); //HUF
        currencyDecimalPlaces.put("0356", 2); //INR
        currencyDecimalPlaces.put("0360", 2); //IDR
        currencyDecimalPlaces.put("0364", 2); //IRR
        currencyDecimalPlaces.put("0376", 2); //ILS
        currencyDecimalPlaces.put("0388", 2); //JMD
        currencyDecimalPlaces.put("0398", 2); //KZT
        currencyDecimalPlaces.put("0404", 2); //KES
        currencyDecimalPlaces.put("0408", 2); //KPW
        currencyDecimalPlaces.put("0417", 2); //KGS
        currencyDecimalPlaces.put("0418", 2); //LAK
        currencyDecimalPlaces.put("0422", 2); //LBP
        currencyDecimalPlaces.put("0426", 2); //LSL
        currencyDecimalPlaces.put("0428", 2); //LVL
        currencyDecimalPlaces.put("0430", 2); //LRD
        currencyDecimalPlaces.put("0440", 2); //LTL
        currencyDecimalPlaces.put("0446", 2); //MOP
        currencyDecimalPlaces.put("0454", 2); //MWK
        currencyDecimalPlaces.put("0458", 2); //MYR
        currencyDecimalPlaces.put("0462", 2); //MVR
        currencyDecimalPlaces.put("0478", 2); //MRO
        currencyDecimalPlaces.put("0480", 2); //MUR
        currencyDecimalPlaces.put("0484", 2); //MXN
        currencyDecimalPlaces.put("0496", 2); //MNT
        currencyDecimalPlaces.put("0498", 2); //MDL
        currencyDecimalPlaces.put("0504", 2); //MAD
        currencyDecimalPlaces.put("0516", 2); //NAD
        currencyDecimalPlaces.put("0524", 2); //NPR
        currencyDecimalPlaces.put("0532", 2); //ANG
        currencyDecimalPlaces.put("0533", 2); //AWG
        currencyDecimalPlaces.put("0554", 2); //NZD
        currencyDecimalPlaces.put("0558", 2); //NIO
        currencyDecimalPlaces.put("0566", 2); //NGN
        currencyDecimalPlaces.put("0578", 2); //NOK
        currencyDecimalPlaces.put("0586", 2); //PKR
        currencyDecimalPlaces.put("0590", 2); //PAB
        currencyDecimalPlaces.put("0598", 2); //PGK
        currencyDecimalPlaces.put("0604", 2); //PEN
        currencyDecimalPlaces.put("0608", 2); //PHP
        currencyDecimalPlaces.put("0634", 2); //QAR
        currencyDecimalPlaces.put("0643", 2); //RUB
        currencyDecimalPlaces.put("0654", 2); //SHP
        currencyDecimalPlaces.put("0678", 2); //STD
        currencyDecimalPlaces.put("0682", 2); //SAR
        currencyDecimalPlaces.put("0690", 2); //SCR
        currencyDecimalPlaces.put("0694", 2); //SLL
        currencyDecimalPlaces.put("0702", 2); //SGD
        currencyDecimalPlaces.put("0706", 2); //SOS
        currencyDecimalPlaces.put("0710", 2); //ZAR
        currencyDecimalPlaces.put("0728", 2); //SSP
        currencyDecimalPlaces.put("0748", 2); //SZL
        currencyDecimalPlaces.put("0752", 2); //SEK
        currencyDecimalPlaces.put("0756", 2); //CHF
        currencyDecimalPlaces.put("0760", 2); //SYP
        currencyDecimalPlaces.put("0764", 2); //THB
        currencyDecimalPlaces.put("0776", 2); //TOP
        currencyDecimalPlaces.put("0780", 2); //TTD
        currencyDecimalPlaces.put("0784", 2); //AED
        currencyDecimalPlaces.put("0807", 2); //MKD
        currencyDecimalPlaces.put("0818", 2); //EGP
        currencyDecimalPlaces.put("0826", 2); //GBP
        currencyDecimalPlaces.put("0834", 2); //TZS
        currencyDecimalPlaces.put("0840", 2); //USD
        currencyDecimalPlaces.put("0858", 2); //UYU
        currencyDecimalPlaces.put("0860", 2); //UZS
        currencyDecimalPlaces.put("0882", 2); //WST
        currencyDecimalPlaces.put("0886", 2); //YER
        currencyDecimalPlaces.put("0901", 2); //TWD
        currencyDecimalPlaces.put("0931", 2); //CUC
        currencyDecimalPlaces.put("0932", 2); //ZWL
        currencyDecimalPlaces.put("0934", 2); //TMT
        currencyDecimalPlaces.put("0936", 2); //GHS
        currencyDecimalPlaces.put("0937", 2); //VEF
        currencyDecimalPlaces.put("0938", 2); //SDG
        currencyDecimalPlaces.put("0941", 2); //RSD
        currencyDecimalPlaces.put("0943", 2); //MZN
        currencyDecimalPlaces.put("0944", 2); //AZN
        currencyDecimalPlaces.put("0946", 2); //RON
        currencyDecimalPlaces.put("0947", 2); //CHE
        currencyDecimalPlaces.put("0948", 2); //CHW
        currencyDecimalPlaces.put("0949", 2); //TRY
        currencyDecimalPlaces.put("0951", 2); //XCD
        currencyDecimalPlaces.put("0967", 2); //ZMW
        currencyDecimalPlaces.put("0968", 2); //SRD
        currencyDecimalPlaces.put("0969", 2); //MGA
        currencyDecimalPlaces.put("0970", 2); //COU
        currencyDecimalPlaces.put("0971", 2); //AFN
        currencyDecimalPlaces.put("0972", 2); //TJS
        currencyDecimalPlaces.put("0973", 2); //AOA
        currencyDecimalPlaces.put("0975", 2); //BGN
        currencyDecimalPlaces.put("0976", 2); //CDF
        currencyDecimalPlaces.put("0977", 2); //BAM
        currencyDecimalPlaces.put("0978", 2); //EUR
        currencyDecimalPlaces.put("0979", 2); //MXV
        currencyDecimalPlaces.put("0980", 2); //UAH
        currencyDecimalPlaces.put("0981", 2); //GEL
        currencyDecimalPlaces.put("0984", 2); //BOV
        currencyDecimalPlaces.put("0985", 2); //PLN
        currencyDecimalPlaces.put("0986", 2); //BRL
        currencyDecimalPlaces.put("0997", 2); //USN
        currencyDecimalPlaces.put("0998", 2); //USS
        // The leading zero in each key matters. Lookups pad the caller's code to four characters,
        // so "933" becomes "0933" and finds this entry.
        currencyDecimalPlaces.put("0933", 2); // BYN

        // Three decimal places. setAmount accepts up to 9 integer and 3 decimal digits, and
        // sendTransaction turns 1.5 into 000000001500.
        currencyDecimalPlaces.put("0048", 3); //BHD
        currencyDecimalPlaces.put("0368", 3); //IQD
        currencyDecimalPlaces.put("0400", 3); //JOD
        currencyDecimalPlaces.put("0414", 3); //KWD
        currencyDecimalPlaces.put("0434", 3); //LYD
        currencyDecimalPlaces.put("0512", 3); //OMR
        currencyDecimalPlaces.put("0788", 3); //TND
    }

    private void ignoreMessage(String message) {
    }

    /**
     * Protected, so callers get the object through getInstance, which also stores it in instance.
     * The static context and listener are stored first and key state is cleared, then the helper
     * objects are built and given this controller. Objects that take another helper are built
     * after it. The mode starts at NONE so the first connect or start call is accepted.
     */
    protected BBDeviceController(Context context, BBDeviceControllerListener controllerListener) {
        Logger.debug("[BBDeviceController] [BBDeviceController]");

        appContext = context;
        listener = controllerListener;

        Logger.init();

        // HexUtil keeps a static reference to this controller.
        HexUtil.controller = this;

        // Clears deviceAddress, the session token and CommandResponse's key fields before any link
        // object exists.
        reset();
        audioWorker = new ResponseHandler(this);
        bluetoothController = new DataHandler(context, this);
        adapter = new PacketProcessor(this);
        // Built after adapter, since the codec is handed that packet processor.
        audioChannel = EmvSwipeController2.getInstance(context, adapter);
        channelHolder = new TransportLayer(this);
        // Built after channelHolder, which it is given as its transport.
        barcodeReader = new ChannelController(context, channelHolder);
        // Timer of the commands sent on the plain path; waits as long as the audio codec's.
        commandTimer = new CommandTimer(this, 3000);

        setConnectionMode(ConnectionModeInternal.NONE);

        // Looked up by name, so the OTA calls elsewhere are made only when that class is part of
        // the app.
        otaEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
    }

    /**
     * Class.forName also runs the class's static initializer when the class is found. Only
     * ClassNotFoundException counts as absent; other errors from loading propagate to the caller.
     */
    protected static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        }
        catch(ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds and starts a new CalibrationListener driver for the current mode on the main thread.
     * bleDriver is set to null at once and stays null until the posted task runs, so a request
     * made in between goes down the plain path. For classic Bluetooth the controller's
     * abortPending is cleared before the task is posted.
     */
    protected void startConnection() {
        bleDriver = null;
        if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
            bluetoothController.abortPending = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // Classic Bluetooth: the controller starts listening before the driver gets the
                // device and socket kept in DataHandler, and bbdevice001Active is set only after
                // both calls.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bluetoothController.startListening();
                    bleDriver.startBluetooth2(DataHandler.classicDevice, DataHandler.classicSocket);
                    bbdevice001Active = true;
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    // When no piped stream can be made, the task stops here. bleDriver is then
                    // built but bbdevice001Active stays false, so requests keep using the plain
                    // path.
                    PipedInputStream out = bluetoothController.createStream();
                    if (out == null) { return; }
                    bleDriver.startBluetooth4(bluetoothController.bleGatt, bluetoothController.bleCharacteristic, out, DataHandler.secureLink, bluetoothController.lock);
                    bbdevice001Active = true;
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    // For serial, USB and audio the flag is set before the driver starts, unlike
                    // in the Bluetooth branches.
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startUsb();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startAudio();
                    // The audio driver also receives this instance's sessionActive value right
                    // after it starts.
                    bleDriver.setSessionActive(sessionActive);
                }
            }
        });
    }

    /**
     * Stops the driver in the way that matches the link type it reports, then releases it and
     * drops the reference. With no driver it does nothing.
     */
    protected void stopConnection() {
        if (bleDriver != null) {
            if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.AUDIO) {
                bleDriver.stopAudio();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.USB) {
                bleDriver.stopUsb();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.BLUETOOTH_2) {
                bleDriver.stopBluetooth(null);
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.BLUETOOTH_4) {
                bleDriver.stopBluetooth(null);
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.SERIAL) {
                bleDriver.stopSerial();
            }
            bleDriver.release();
            bleDriver = null;
        }
    }

    /**
     * Each connect and disconnect handler calls this, and the plain-path resetSession does too, so
     * a new link never starts with an old vendor token or key.
     */
    protected void reset() {
        deviceAddress = "";
        clearKeyState();
    }

    protected String getDeviceAddress() {
        return deviceAddress;
    }

    protected void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * Clears the session token together with the key fields on CommandResponse, which setKeyString
     * fills.
     */
    protected void clearKeyState() {
        sessionToken = "";
        CommandResponse.keyEnabled = false;
        CommandResponse.keyData = null;
    }

    protected String getKeyString() {
        return sessionToken;
    }

    /**
     * Stores the token, decodes it with HexUtil.hexToBytes into CommandResponse.keyData and turns
     * CommandResponse.keyEnabled on, so later packets can use the key.
     */
    protected void setKeyString(String keyString) {
        sessionToken = keyString;
        CommandResponse.keyEnabled = true;
        CommandResponse.keyData = HexUtil.hexToBytes(sessionToken);
    }

    protected void setConnectionMode(ConnectionModeInternal connectionMode_) {
        connectionMode = connectionMode_;
    }

    protected ConnectionModeInternal getConnectionMode2() {
        return connectionMode;
    }

    protected void setConnectionState(ConnectionState connectionState_) {
        connectionState = connectionState_;
    }

    protected ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Routes a packet to the link for the current mode and returns that link's result; callers
     * report a false return as DEVICE_BUSY. A CommandResponse first clears detectingAudio and
     * abortPending. With no audio or Bluetooth mode it reports COMM_LINK_UNINITIALIZED and returns
     * true, so the caller does not add a busy error as well.
     */
    protected boolean sendCommand(PacketData packet) {
        if (packet instanceof CommandResponse) {
            detectingAudio = false;
            abortPending = false;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            return audioController.sendPacket(packet);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 ||
                connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            return bluetoothController.sendPacket(packet);
        } else {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return true;
        }
    }

    /**
     * One-byte CommandRequest with 0x00 as its second byte. handleResponse uses it on classic
     * Bluetooth; sendAltByteCommand sends the same byte with 0xF2 for low energy.
     */
    protected void sendByteCommand(byte command) {
        sendCommand(new CommandRequest(command, (byte) 0x00));
    }

    protected void sendAltByteCommand(byte command) {
        sendCommand(new CommandRequest(command, (byte) 0xF2));
    }
    
    protected static int pendingCommandId = -1;
    
     /**
      * Acts on the status of a plain-path reply. Statuses -16 and -14 resend, -15 fails the
      * command and -12 is ignored. -9 is busy, -13 timeout, -11 and -10 battery warnings, and -8
      * and -7 session errors. Any other status is a normal acknowledgement. The link's handleAck
      * runs in every case except resends, ignored replies and -15 replies for a command other than
      * the last one sent.
      */
     protected void handleResponse(CommandRequest r) {
        abortPending = false;
        
        // Replies are dropped while detectingAudio is set, but abortPending has already been
        // cleared above.
        if (detectingAudio) {
        	return;
        }
        
        switch (r.getStatus()) {
        	case -16:
        	// Sets abortPending and asks the link to send again. Audio resends by the reply's
        	// command code, while Bluetooth resends whatever it sent last. No callback and no
        	// acknowledgement follow.
        	case -14: {  // command is resent
        		abortPending = true;
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.resendLast(r.getCommandCode());
                } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.resendLast();
                }
        		break;
        	}
        	// Only a failure for the command the link sent last is acted on; a late failure for an
        	// earlier command is dropped. A failed 0x7E, the cancel-check-card command, or 0x5C
        	// gives the listener a false result. Other codes on audio become CMD_NOT_AVAILABLE.
        	case -15: {  // command failed
        		if (connectionMode == ConnectionModeInternal.AUDIO) {
        			if (audioController.getLastCommandCode() == r.getCommandCode()) {
        				if (r.getCommandCode() == 0x7E) {
        					onReturnCancelCheckCardResult2(false);
        				} else if (r.getCommandCode() == 0x5C) {
        					if (amountInputEnabled) {
        						notifyDisableInputAmountResult(false);
        					} else {
        						notifyDisableAccountSelectionResult(false);
        					}
        				} else {
        					notifyError(Error.CMD_NOT_AVAILABLE, "");
        				}

        				audioController.handleAck(r);
        			}
        		} else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
        			if (bluetoothController.getLastCommandCode() == r.getCommandCode()) {
        				if (r.getCommandCode() == 0x7E) {
        					onReturnCancelCheckCardResult2(false);
        				} else if (r.getCommandCode() == 0x5C) {
        					if (amountInputEnabled) {
        						notifyDisableInputAmountResult(false);
        					} else {
        						notifyDisableAccountSelectionResult(false);
        					}
        				} else if (r.getCommandCode() == 0x50) {
    						if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
    							sendByteCommand(DataHandler.resendByte);
    						} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
    							sendAltByteCommand(DataHandler.resendByte);
    						}
        				} else {
        					notifyError(Error.CMD_NOT_AVAILABLE, "");
        				}

        				bluetoothController.handleAck(r);
        			}
        		}
        		break;
        	}
        	case -12: {  // ignored
        		break;
        	}
        	// Reported as DEVICE_BUSY and then passed to handleAck like any finished command.
        	case -9: {  // device busy
        		notifyError(Error.DEVICE_BUSY, "");
        		
        		if (connectionMode == ConnectionModeInternal.AUDIO) {
        			audioController.handleAck(r);
        		} else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
        			bluetoothController.handleAck(r);
        		}
        		break;
        	}
        	// Reported as TIMEOUT, which also reaches the OTA controller when present, and then
        	// acknowledged.
        	case -13: {  // timeout
        		notifyError(Error.TIMEOUT, "");
            	
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	// Low battery still counts as success. Cancel check card and 0x5C report true, and a
        	// CAPK update goes on with its next chunk. After that the LOW warning is posted and
        	// the reply is acknowledged.
        	case -11: {  // low battery
        		if (r.getCommandCode() == 0x7E) {
        			onReturnCancelCheckCardResult2(true);
            	} else if (r.getCommandCode() == 0x5C) {
            		if (amountInputEnabled) {
            			notifyDisableInputAmountResult(true);
            		} else {
            			notifyDisableAccountSelectionResult(true);
            		}
            	} else if (r.getCommandCode() == 0x68) {
            		sendPayloadChunk();
            	}
            	
            	notifyBatteryLow(BatteryStatus.LOW);
                
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	// Critically low: only the warning and the acknowledgement. No result callback is made
        	// and no further chunk is sent.
        	case -10: {  // critically low battery
        		notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
            	
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	// An invalid session is reported as a session error, not through onError, and the
        	// reply is still acknowledged.
        	case -8: {  // invalid session
        		notifySessionError(SessionError.INVALID_SESSION, "");
        		
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
        		break;
        	}
        	// Handled exactly like -8.
        	case -7: {  // invalid session
        		notifySessionError(SessionError.INVALID_SESSION, "");
        		
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
        		break;
        	}
        	// A normal reply. The link acknowledges it first; then cancel check card and 0x5C
        	// report success. Each 0x68 reply makes sendPayloadChunk send the next CAPK chunk
        	// until the data runs out.
        	default: {
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
            	if (r.getCommandCode() == 0x7E) {
            		onReturnCancelCheckCardResult2(true);
            	} else if (r.getCommandCode() == 0x5C) {
            		if (amountInputEnabled) {
            			notifyDisableInputAmountResult(true);
            		} else {
            			notifyDisableAccountSelectionResult(true);
            		}
            	} else if (r.getCommandCode() == 0x68) {
            		sendPayloadChunk();
            	}
        		break;
        	}
        }
    }

    /**
     * With transactionType back to null, the next amount request from the reader goes to the app
     * through onRequestSetAmount instead of being answered automatically.
     */
    protected void resetTransactionState() {
        amount = "0";
        cashbackText = "0";
        transactionType = null;
        currencyCodeValue = "";
    }
    
    /**
     * Builds the amount reply from the values setAmount stored and sends it as command 0x04. The
     * payload is amount, cashback, currency code and type byte. While autoConfigRunning is set,
     * the decimal places, the number of currency characters and their codes follow. Afterwards
     * amountRequested is cleared and the stored values are reset.
     */
    protected void sendTransaction() {
    	final String um = amount;
    	final String cb = cashbackText;
    	final String cc = currencyCodeValue;
    	final TransactionType tt = transactionType;
    	
    	// Two places unless the currency is in the table; setAmount only stores codes that are in
    	// it.
    	int decimalPlace = 2;
    	if (currencyDecimalPlaces.containsKey(cc)) {
    		decimalPlace = currencyDecimalPlaces.get(cc);
    	}
    	
    	String amountIntegerStr = um;
    	String amountDecimalStr = "";
    	// Splits at the first dot, for example "12.5" into "12" and "5". Without a dot the whole
    	// string is the integer part and the decimal part is empty.
    	int decimalIdx = amountIntegerStr.indexOf(".");
    	if (decimalIdx != -1) {
    		amountIntegerStr = um.substring(0, decimalIdx);
    		amountDecimalStr = um.substring(decimalIdx + 1);
    	}
    	
    	// The integer part is left-padded to 12 minus the decimal places and the decimals are
    	// right-padded to the decimal places. So 12.5 with two places becomes "0000000012" and
    	// "50", twelve digits in all. A part that is already longer is not cut, which is why
    	// setAmount limits the digit counts.
    	while (amountIntegerStr.length() < 12 - decimalPlace) {
    		amountIntegerStr = "0" + amountIntegerStr;
    	}
    	while (amountDecimalStr.length() < decimalPlace) {
    		amountDecimalStr = amountDecimalStr + "0";
    	}
    	
    	// HexUtil.hexToBytes converts the twelve digits. The INQUIRY branch writes six zero bytes
    	// in the same place, matching two digits per byte, so 000000001250 is sent as 00 00 00 00
    	// 12 50.
    	byte[] amountBytes = HexUtil.hexToBytes(amountIntegerStr + amountDecimalStr);
        
    	String cashbackIntegerStr = cb;
    	String cashbackDecimalStr = "";
    	decimalIdx = cashbackIntegerStr.indexOf(".");
    	if (decimalIdx != -1) {
    		cashbackIntegerStr = cb.substring(0, decimalIdx);
    		cashbackDecimalStr = cb.substring(decimalIdx + 1);
    	}

    	// Cashback is padded the same way, with the same decimal places as the amount.
    	while (cashbackIntegerStr.length() < 12 - decimalPlace) {
    		cashbackIntegerStr = "0" + cashbackIntegerStr;
    	}
    	while (cashbackDecimalStr.length() < decimalPlace) {
    		cashbackDecimalStr = cashbackDecimalStr + "0";
    	}
    	
    	byte[] cashbackBytes = HexUtil.hexToBytes(cashbackIntegerStr + cashbackDecimalStr);
    	
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	// The currency code is checked only here, after the amounts are built. An invalid string
    	// stops the send and leaves the stored values and amountRequested as they were.
    	if (!HexUtil.isHexString(cc)) {
    		notifyError(Error.INPUT_INVALID, "Invalid HEX string");
    		return;
    	}
    	byte[] cc0 = HexUtil.hexToBytes(cc);

    	// Every type except INQUIRY writes amount, cashback and currency in the same order, and
    	// only the last byte differs. A null type writes nothing before the optional fields.
    	if (tt == TransactionType.GOODS) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x04);
    	} else if (tt == TransactionType.SERVICES) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x08);
    	} else if (tt == TransactionType.CASHBACK) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x02);
    	} else if (tt == TransactionType.INQUIRY) {
    		// INQUIRY sends zeros for both amounts, whatever was stored.
    		byte[] zeros = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    		byteArrayOutputStream.write(zeros, 0, zeros.length);
    		byteArrayOutputStream.write(zeros, 0, zeros.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x06);
    	} else if (tt == TransactionType.TRANSFER) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x10);
    	} else if (tt == TransactionType.PAYMENT) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x12);
    	} else if (tt == TransactionType.REFUND) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x14);
    	} else if (tt == TransactionType.VOID) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x5A);
    	} else if (tt == TransactionType.REVERSAL) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x5B);
    	}
    	
    	// For example, two decimal places and two characters append 02 02, followed by the code
    	// bytes of each character from CodeTables.currencyCharacterCodes.
    	if (autoConfigRunning) {
	    	if (currencyCharacters != null) {
	    		byteArrayOutputStream.write((byte)decimalPlace);
	    		byteArrayOutputStream.write((byte)currencyCharacters.length);

	    		for (int i = 0; i < currencyCharacters.length; i++) {
	    			byte[] b = CodeTables.currencyCharacterCodes.get(currencyCharacters[i]);
	    			byteArrayOutputStream.write(b, 0, b.length);
	    		}
	    	}
    	}
    	
    	// The amount goes out as command 0x04; cancelSetAmount uses the same command with the
    	// single byte 0xF4.
    	sendCommand(new CommandResponse((byte) 0x04, byteArrayOutputStream.toByteArray()));
    
        // Cleared whatever sendCommand returned, so after a busy link the stored amount is gone
        // and setAmount must be called again.
        amountRequested = false;
        resetTransactionState();
    }
    
    /**
     * Sends one chunk of encryptedData as command 0x42: prefix, total chunk count, 1-based chunk
     * number, then the data. Chunks are 80 bytes on low energy and 240 otherwise. For 200 bytes
     * over low energy the count is 3 and the chunks are 80, 80 and 40.
     */
    protected void sendFirmwareChunk() {
    	int size;

		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
	    	size = 80;
		} else {
	    	size = 240;
		}

    	int length = size;
    	// For example, the third of three low-energy chunks of a 200-byte buffer carries 200 - 2 *
    	// 80 = 40 bytes.
    	if (chunkIndex * size + size > encryptedData.length) {  // fewer bytes remain than a full chunk
    		length = encryptedData.length - chunkIndex * size;
    	}
    	
    	// Zero or negative once every byte has gone, so a call after the last chunk sends nothing
    	// and reports nothing.
    	if (length <= 0) {
    		return;
    	}
    	
    	final byte[] outgoingData = new byte[length];
    	final int chunkSize = size;
        System.arraycopy(encryptedData, chunkIndex * size, outgoingData, 0, outgoingData.length);
        
		// The reply handler is reset on the calling thread before the send thread starts.
		audioWorker.reset();

		// The send runs on a new thread. chunkIndex is incremented there, and its new value is the
		// chunk number written into the header.
		new Thread(new Runnable() {
			public void run() {
		        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		        byteArrayOutputStream.write(commandPrefix);
		        // Total chunks, ceil(length / chunk size), written as a single byte; for 200 bytes
		        // in 80-byte chunks that is 3.
		        byteArrayOutputStream.write((int)(Math.ceil((double)encryptedData.length/(double)chunkSize)));
		        byteArrayOutputStream.write(++chunkIndex);
		        byteArrayOutputStream.write(outgoingData, 0, outgoingData.length);

		        if (!sendCommand(new CommandResponse((byte) 0x42, byteArrayOutputStream.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
		        }
			}
		}).start();
    }
    
    /**
     * Sends one 240-byte chunk of cachedData as command 0x68, with the same header layout as
     * sendFirmwareChunk. updateCAPK sends the first chunk. Each acknowledged or low-battery 0x68
     * reply in handleResponse sends the next, and once chunkIndex passes the end the call returns.
     * For 500 bytes the count is 3 and the chunks are 240, 240 and 20.
     */
    protected void sendPayloadChunk() {
    	int size = 240;
    	
    	int length = size;
    	// For example, the third chunk of 500 bytes carries 500 - 2 * 240 = 20 bytes.
    	if (chunkIndex * size + size > cachedData.length) {  
    		length = cachedData.length - chunkIndex * size;
    	}
    	
    	if (length <= 0) {
    		return;
    	}
    	
    	final byte[] outgoingData = new byte[length];
        System.arraycopy(cachedData, chunkIndex * size, outgoingData, 0, outgoingData.length);
        

		new Thread(new Runnable() {
			public void run() {
				// Checked on the send thread: with a driver active the chunk is not sent and
				// CMD_NOT_AVAILABLE is reported, though chunkIndex has not moved.
				if (bbdevice001Active) {
					notifyError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
		        
		        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		        byteArrayOutputStream.write(commandPrefix);
		        // Total chunks, ceil(length / 240), in one byte, followed by the 1-based number of
		        // this chunk.
		        byteArrayOutputStream.write((int)(Math.ceil((double)cachedData.length/(double)240)));
		        byteArrayOutputStream.write(++chunkIndex);
		        byteArrayOutputStream.write(outgoingData, 0, outgoingData.length);

				// Unlike sendFirmwareChunk, the reply handler is reset on the send thread, just
				// before the send.
				audioWorker.reset();

		        if (!sendCommand(new CommandResponse((byte) 0x68, byteArrayOutputStream.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
		        }
			}
		}).start();
    }
    
    /**
     * Passes a plain-path reply to the reply handler. If its command code differs from the
     * handler's last command, or its status is 0, the link for the current mode first clears its
     * pending command.
     */
    protected void dispatchCommand(final CommandResponse cmdResp) {
    	if (detectingAudio) {
    		return;
    	}
    	
    	if (audioWorker.getLastCommand() != cmdResp.getCommandCode() || cmdResp.getStatus() == 0) {
    		if (connectionMode == ConnectionModeInternal.AUDIO) {
    			audioController.clearPending();
    		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
    	        bluetoothController.clearPending();
    		}
    	}
    	
        audioWorker.handleMessage(cmdResp);
    }

    // returns -1 if source < target
    // returns 0 if source == target
    // returns 1 if source > target
    protected static int compareBytes(byte[] source, byte[] target) {
        // A null source counts as lower. The loop runs over source's length and compares bytes
        // unsigned, so target must be at least that long. For source 03 40 and target 03 38 the
        // second byte decides and the result is 1. An empty source never enters the loop and
        // returns 0.
        if (source == null) {
            return -1;
        } else {
            for (int i = 0; i < source.length; i++) {
                if ((source[i] & 0xFF) > (target[i] & 0xFF)) {
                    return 1;
                } else if ((source[i] & 0xFF) < (target[i] & 0xFF)) {
                    return -1;
                }
            }
            return 0;
        }
    }

	protected void onStartup() {
	}
	
	/**
	 * Logs the found devices, then posts them to the listener on the main thread.
	 */
	protected void onBTReturnScanResults2(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + HexUtil.listToString(foundDevices));
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	/**
	 * Clears the vendor token and session key before telling the listener, so the new classic link
	 * starts without the old key.
	 */
	protected void onBT2Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

		reset();
    	
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTConnected(bluetoothDevice);
            }
        });
	}
	
	/**
	 * Tells the OTA controller first when it is present. Then it clears the driver flag, the mode,
	 * the stored amount and the session, and last posts onBTDisconnected. With the mode back at
	 * NONE, a new connect or start is accepted.
	 */
	protected void onBT2Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");
		
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"Bluetooth disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}

		bbdevice001Active = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		reset();
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTDisconnected();
            }
        });
	}
	
	/**
	 * Posts the scan-stopped event; stopScanInternal calls this right after cancelling the scan.
	 */
	protected void onBT2ScanStopped() {
		Logger.debug("[BBDeviceController] [onBTScanStopped] (2)");
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTScanStopped();
            }
        });
	}
	
	protected void onBT2ScanTimeout() {
		Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTScanTimeout();
            }
        });
	}

	/**
	 * Low-energy connects are reported through the same onBTConnected callback as classic ones,
	 * after the same reset.
	 */
	protected void onBLEConnected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		reset();
    	
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTConnected(bluetoothDevice);
            }
        });
	}
	
	/**
	 * Same steps as the classic Bluetooth case, with its own message to the OTA controller.
	 */
	protected void onBLEDisconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");

		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"BLE disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}
		
		bbdevice001Active = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		reset();
		
        mainHandler.post(new Runnable() {
            public void run() {
                	listener.onBTDisconnected();
            }
        });
	}
	
	/**
	 * Nothing is forwarded; the posted task is empty.
	 */
	protected void onBLEEventIgnored() {
		// posts a no-op to the main thread
        mainHandler.post(new Runnable() {
            public void run() {
            }
        });
	}
	
	/**
	 * Clears the vendor token and session key, then posts onSerialConnected.
	 */
	protected void onSerialConnected2() {
		Logger.debug("[BBDeviceController] [onSerialConnected]");

		reset();

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onSerialConnected();
            }
        });
	}
	
	/**
	 * Clears the driver flag and the session but, unlike the Bluetooth handlers, leaves the mode
	 * as SERIAL; stopSerial is what sets it back to NONE.
	 */
	protected void onSerialDisconnected2() {
		Logger.debug("[BBDeviceController] [onSerialDisconnected]");

		bbdevice001Active = false;

		reset();

		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"Serial disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onSerialDisconnected();
            }
        });
	}
	
	/**
	 * Marks the USB link CONNECTED, which lets stopUsb proceed, then clears the session and tells
	 * the listener.
	 */
	protected void onUsbConnected2() {
		Logger.debug("[BBDeviceController] [onUsbConnected]");
		setConnectionState(ConnectionState.CONNECTED);
		reset();

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onUsbConnected();
            }
        });
	}
	
	/**
	 * Back to IDLE with the driver flag cleared, but the mode stays USB until stopUsb frees it.
	 */
	protected void onUsbDisconnected2() {
		Logger.debug("[BBDeviceController] [onUsbDisconnected]");
		bbdevice001Active = false;
		setConnectionState(ConnectionState.IDLE);

		reset();
		
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"USB disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onUsbDisconnected();
            }
        });
	}
	
	/**
	 * Same callback as onReturnCheckCardResultData, with no decoded data.
	 */
	protected void onReturnCheckCardResult2(final CheckCardResult cardStatus) {
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		onReturnCheckCardResultData(cardStatus, (Hashtable<String, String>)null);
	}
	
	protected void onReturnCheckCardResultData(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] decodeData : " + decodeData);

        mainHandler.post(new Runnable() {
            public void run() {
            	// For an inserted card or a swipe the callback waits 100 ms, and the sleep blocks
            	// the main thread for that time.
            	if (cardStatus == CheckCardResult.INSERTED_CARD) {
            		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
            	} else if (cardStatus == CheckCardResult.MSR) {
            		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
            	}

            	listener.onReturnCheckCardResult(cardStatus, decodeData);
            }
        });
	}
	
	/**
	 * Called by handleResponse for 0x7E replies and by notifyCheckCardStatus; the result goes to
	 * the listener on the main thread.
	 */
	protected void onReturnCancelCheckCardResult2(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnCancelCheckCardResult(isSuccess);
            }
        });
	}
	
	protected void onReturnDeviceInfo2(final Hashtable<String, String> deviceInfoTable) {
		Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
		
		// While otaInfoRequested is set, device info goes to the OTA controller instead of the
		// listener, on the calling thread. The passed table gains an isNewProtocol entry, and any
		// throwable is reported as Error.UNKNOWN.
		if (otaInfoRequested) {
			try {
				deviceInfoTable.put("isNewProtocol", "" + bbdevice001Active);
				BBDeviceOTAController.getInstance(null,null).internalFunction2(deviceInfoTable);
			} catch(Throwable t) {
				notifyError(Error.UNKNOWN, "");
			}
		} else {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	listener.onReturnDeviceInfo(deviceInfoTable);
	            }
	        });
		}
	}
	
	/**
	 * Only logged; the listener has no callback for transaction logs.
	 */
	protected void onReturnEmvTransactionLog(final String[] transactionLogs) {
		Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
	}
	
	/**
	 * Only logged; the listener has no callback for load logs.
	 */
	protected void onReturnEmvLoadLog(final String[] loadLogs) {
		Logger.debug("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
	}
	
	/**
	 * Only the result reaches the listener; the data table appears only in the log.
	 */
	protected void onReturnTransactionResult2(final TransactionResult transResult, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult + ", data : " + data);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnTransactionResult(transResult);
            }
        });
	}
	
	/**
	 * Posts the batch TLV string unchanged to the listener.
	 */
	protected void onReturnBatchData2(final String tlvTable) {
		Logger.debug("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnBatchData(tlvTable);
            }
        });
	}

	/**
	 * Posts the reversal TLV string unchanged to the listener.
	 */
	protected void onReturnReversalData2(final String tlvTable) {
		Logger.debug("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnReversalData(tlvTable);
            }
        });
	}
	
	/**
	 * Waits 100 ms on the main thread before calling the listener.
	 */
	protected void onReturnAmountConfirmResult2(final boolean isConfirmed) {
		Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	try {
					Thread.sleep(100);
				} catch (Exception e) {}
            	listener.onReturnAmountConfirmResult(isConfirmed);
            }
        });
	}
	
	/**
	 * Posts the PIN result with its data table, such as a KSN and encrypted PIN, to the listener.
	 */
	protected void onReturnPinEntryResult2(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult + ", data : " + data);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnPinEntryResult(pinEntryResult, data);
            }
        });
	}
	
	/**
	 * Posts the entry result and the number, which may be empty for a cancel or timeout, to the
	 * listener.
	 */
	protected void onReturnPhoneNumber2(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
		Logger.debug("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
            }
        });
	}
	
	/**
	 * Only logged; the listener has no callback for a card balance.
	 */
	protected void onReturnEmvCardBalance(final boolean isSuccess, String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ",  tlv : " + tlv);
	}

	protected static byte currentByte;
	/**
	 * A second handler on the main looper. It shares the main message queue with mainHandler, so
	 * posts through either one run in the order they were made.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	protected static com.bbpos.codec.EmvSwipeController2 emvSwipeController = null;

	private static boolean maskedPanMode;
	protected static boolean secondaryFlag = false;

	protected void notifyEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
		// After getEmvCardData, the raw TLV string goes to onReturnEmvCardDataResult. After
		// getEmvCardNumber, the app gets onReturnEmvCardNumber instead and never sees the TLV.
		if (cardNumberRequested == false) {
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			handler.post(new Runnable() {
				public void run() {
					if (isSuccess == false) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						// Decodes the TLV with decodeTlv and uses only its maskedPAN entry. A
						// missing entry is reported as failure with an empty number.
						Hashtable<String, String> h = decodeTlv(tlv);
						String maskedPAN = h.get("maskedPAN");
						if (maskedPAN == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// padding nibbles become X, trailing ones are trimmed
							maskedPAN = maskedPAN.replaceAll("f", "X").replaceAll("F", "X");
							// For example 4123FFFFFF6789F becomes 4123XXXXXX6789X and then
							// 4123XXXXXX6789.
							while (maskedPAN.endsWith("X")) {
								maskedPAN = maskedPAN.substring(0, maskedPAN.length()-1);
							}
							listener.onReturnEmvCardNumber(true, maskedPAN);
						}
					}
				}
			});
		}
	}

	/**
	 * Used when a path reports the card number directly rather than through the TLV that
	 * notifyEmvCardDataResult decodes.
	 */
	protected void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : " + cardNumber);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	/**
	 * Posts the CAPK list to the listener on the main thread.
	 */
	protected void notifyCapkList(final List<CAPK> capkList) {
		Logger.debug("[BBDeviceController] [onReturnCAPKList] capkList : " + capkList);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	protected void notifyCapkDetail(final CAPK capk) {
		Logger.debug("[BBDeviceController] [onReturnCAPKDetail] capk : " + capk);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	/**
	 * Posts the location found by findCAPKLocation to the listener.
	 */
	protected void notifyCapkLocation(final String location) {
		Logger.debug("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKLocation(location);
			}
		});
	}

	/**
	 * Reports whether the CAPK update finished.
	 */
	protected void notifyUpdateCapkResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateCAPKResult(isSuccess);
			}
		});
	}

	protected void notifyEmvReportList(final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEmvReportList] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

	protected void notifyEmvReport(final String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvReport] tlv : " + tlv);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReport(tlv);
			}
		});
	}

	/**
	 * Only logged; the listener has no callback for a magnetic stripe card number.
	 */
	protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, final String cardNumber) {
		Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult + ", cardNumber : " + cardNumber);
	}

	/**
	 * Public, unlike its neighbours, but like them it only logs and posts the result to the
	 * listener.
	 */
	public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	/**
	 * Used by onReturnEncryptedDataResult and by any path that already has the result table.
	 */
	protected void notifyEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected void notifyInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, data);
			}
		});
	}

	/**
	 * Only logged; there is no listener callback for batch APDU results.
	 */
	protected void notifyViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
		Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);
	}

	protected void notifyViposExchangeApduResult(final String apdu) {
		Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);
	}

	/**
	 * Posts the KSN, ATR and ATR length to the listener together.
	 */
	protected void notifyPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
		Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	protected void notifyPowerOffIccResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected void notifyApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	/**
	 * Forwards the printer outcome to the listener.
	 */
	protected void notifyPrintResult(final PrintResult printResult) {
		Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	protected void notifyAmount(final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnAmount] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

	/**
	 * Posts the per-AID status table to the listener.
	 */
	protected void notifyUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateAIDResult(data);
			}
		});
	}

	/**
	 * Also reached from handleUpdateSettingsResult when the driver is not in WiFi settings mode or
	 * is null.
	 */
	protected void notifyUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
		Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	protected void notifyUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyReadAidResult(final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadAIDResult(data);
			}
		});
	}

	/**
	 * Also reached from handleReadSettingsResult when the driver is not in WiFi settings mode or
	 * is null.
	 */
	protected void notifyReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {
		Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
			}
		});
	}

	protected void notifyReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	/**
	 * Reached through handleEnableResult as well as directly.
	 */
	protected void notifyEnableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	/**
	 * handleResponse sends 0x5C replies here while amountInputEnabled is clear.
	 */
	protected void notifyDisableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void notifyAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		Logger.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	protected void notifyEnableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	/**
	 * handleResponse sends 0x5C replies here while amountInputEnabled is set.
	 */
	protected void notifyDisableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	protected void notifyPrintDataCancelled() {
		Logger.debug("[BBDeviceController] [onPrintDataCancelled]");
		handler.post(new Runnable() {
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	protected void notifyPrintDataEnd() {
		Logger.debug("[BBDeviceController] [onPrintDataEnd]");
		handler.post(new Runnable() {
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	/**
	 * Reaches the app only when the listener also implements KeyExchange.KeyExchangeListener;
	 * otherwise the result is only logged.
	 */
	protected void notifyKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> errorMessage) {
		Logger.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				if (listener instanceof KeyExchange.KeyExchangeListener) {
					((KeyExchange.KeyExchangeListener) listener).onReturnKeyExchangeResult(isSuccess, errorMessage);
				}
			}
		});
	}

	protected void notifyRequestPanConfirm() {
		Logger.debug("[BBDeviceController] [onRequestPanConfirm]");
	}

	protected void notifyPanConfirmResult(boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnPanConfirmResult]");
	}

	/**
	 * Same rule as the key exchange result: only a KeyExchange.KeyExchangeListener receives it.
	 */
	protected void notifyInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> errorMessage) {
		Logger.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				if (listener instanceof KeyExchange.KeyExchangeListener) {
					((KeyExchange.KeyExchangeListener) listener).onReturnInjectMasterKeyResult(isSuccess, errorMessage);
				}
			}
		});
	}

	/**
	 * Same rule: a listener without the KeyExchange interface never sees this result.
	 */
	protected void notifyIntegrityCheckResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		handler.post(new Runnable()
		{
			public void run()
			{
				if (listener instanceof KeyExchange.KeyExchangeListener)
					((KeyExchange.KeyExchangeListener)listener).onReturnIntegrityCheckResult(isSuccess);
			}
		});
	}

	/**
	 * Only logged; the posted task is empty.
	 */
	protected void notifyDisableInjectMasterKey(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	protected void notifyRequestSetAmount() {
		Logger.debug("[BBDeviceController] [onRequestSetAmount]");
		// a transaction type set beforehand lets the transaction go on without asking the app
		if (transactionType != null) {
			sendTransaction();
		} else {
			// Otherwise the request is remembered, so that the next setAmount call answers it with
			// sendTransaction directly.
			amountRequested = true;
			handler.post(new Runnable() {
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	protected void notifyRequestSelectApplication(final ArrayList<String> appList) {
		Logger.debug("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
		// Remembers how many applications were offered; selectApplication accepts indexes from 0
		// to this count minus one.
		applicationCount = appList.size();
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}

	protected void notifyRequestPinEntry(final PinEntrySource pinEntrySource) {
		Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry(pinEntrySource);
			}
		});
	}

	/**
	 * Answered by the controller itself on the main thread, always reporting the server as
	 * reachable; the listener is not asked.
	 */
	protected void notifyRequestCheckServerConnectivity() {
		Logger.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceController.this.sendServerConnectivity(true);
			}
		});
	}

	/**
	 * Hands the online request TLV to the app, which answers through sendOnlineProcessResult.
	 */
	protected void notifyRequestOnlineProcess(final String tlv) {
		Logger.debug("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	/**
	 * The app answers through sendTerminalTime.
	 */
	protected void notifyRequestTerminalTime() {
		Logger.debug("[BBDeviceController] [onRequestTerminalTime]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	protected void notifyRequestDisplayText(final DisplayText displayText) {
		Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	/**
	 * Posts the number of asterisks for the app to show during PIN entry.
	 */
	protected void notifyRequestDisplayAsterisk(final int numofAsterisk) {
		Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayAsterisk(numofAsterisk);
			}
		});
	}

	protected void notifyRequestDisplayLedIndicator(final ContactlessStatus status) {
		Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayLEDIndicator(status);
			}
		});
	}

	protected void notifyRequestProduceAudioTone(final ContactlessStatusTone tone) {
		Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestProduceAudioTone(tone);
			}
		});
	}

	protected void notifyRequestClearDisplay() {
		Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	/**
	 * Only logged; the listener has no referral callback.
	 */
	protected void notifyRequestReferProcess(final String pan) {
		Logger.debug("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
	}

	protected void notifyRequestAdviceProcess(final String resultTable) {
		Logger.debug("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
	}

	/**
	 * The app answers through sendFinalConfirmResult.
	 */
	protected void notifyRequestFinalConfirm() {
		Logger.debug("[BBDeviceController] [onRequestFinalConfirm]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	protected void notifyRequestVerifyId(final String tlv) {
		Logger.debug("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
	}

	/**
	 * Posts the mode the reader is waiting with.
	 */
	protected void notifyWaitingForCard(final CheckCardMode checkCardMode) {
		Logger.debug("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
		handler.post(new Runnable() {
			public void run() {
				listener.onWaitingForCard(checkCardMode);
			}
		});
	}

	/**
	 * isReprint is passed to the listener's second parameter.
	 */
	protected void notifyRequestPrintData(final int index, final boolean isReprint) {
		Logger.debug("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestPrintData(index, isReprint);
			}
		});
	}

	/**
	 * Called by handleResponse for reply statuses -11 and -10.
	 */
	protected void notifyBatteryLow(final BatteryStatus batteryStatus) {
		Logger.debug("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
		handler.post(new Runnable() {
			public void run() {
				listener.onBatteryLow(batteryStatus);
			}
		});
	}

	/**
	 * Only logged; there is no listener callback for this event.
	 */
	protected void notifyBtv2DeviceNotFound() {
		Logger.debug("[BBDeviceController] [onBTv2DeviceNotFound]");
	}

	/**
	 * Also reached through handleWaitingForDevice.
	 */
	protected void notifyNoAudioDeviceDetected() {
		Logger.debug("[BBDeviceController] [onNoAudioDeviceDetected]");
		handler.post(new Runnable() {
			public void run() {
				listener.onNoAudioDeviceDetected();
			}
		});
	}

	protected void notifyDeviceHere(final boolean isHere) {
		Logger.debug("[BBDeviceController] [onDeviceHere]");
		handler.post(new Runnable() {
			public void run() {
				listener.onDeviceHere(isHere);
			}
		});
	}

	protected void notifyAudioDevicePlugged() {
		Logger.debug("[BBDeviceController] [onAudioDevicePlugged]");
		handler.post(new Runnable() {
			public void run() {
				listener.onAudioDevicePlugged();
			}
		});
	}

	protected void notifyAudioDeviceUnplugged() {
		Logger.debug("[BBDeviceController] [onAudioDeviceUnplugged]");
		handler.post(new Runnable() {
			public void run() {
				listener.onAudioDeviceUnplugged();
			}
		});
	}

	protected void notifySessionInitialized() {
		Logger.debug("[BBDeviceController] [onSessionInitialized]");
		handler.post(new Runnable() {
			public void run() {
				listener.onSessionInitialized();
			}
		});
	}

	/**
	 * When the OTA controller class is present, each session error is first given to it as a text
	 * message, then to the listener. Both posts go through the same main-looper handler, so the
	 * OTA call runs first.
	 */
	protected void notifySessionError(final SessionError sessionError, final String errorMessage) {
		Logger.debug("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		if(otaEnabled) {
			if(sessionError == SessionError.SESSION_NOT_INITIALIZED) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.INVALID_SESSION) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.INVALID_VENDOR_TOKEN) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
						} catch (Throwable t) {
						}
					}
				});
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onSessionError(sessionError, errorMessage);
			}
		});
	}
    private static boolean busy;

    /**
     * Logs the error and, when the OTA controller is present, forwards seven kinds to it as text.
     * The start and permission failures listed below also reset the connection state. Last,
     * onError is posted to the listener on the main thread.
     */
    protected void notifyError(Error error, String errorMessage) {
        Logger.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + errorMessage);

        if (otaEnabled == true) {
            if (error == Error.COMM_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.CRC_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.DEVICE_BUSY) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.INPUT_INVALID) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.UNKNOWN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.CMD_NOT_AVAILABLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.TIMEOUT) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable e) {}
                    }
                });
            }
        }

        // A failed start or a missing Bluetooth permission means no link is being opened any more,
        // so the state goes back to IDLE.
        if (error == Error.USB_DEVICE_NOT_FOUND
                || error == Error.USB_DEVICE_PERMISSION_DENIED
                || error == Error.USB_NOT_SUPPORTED
                || error == Error.BLUETOOTH_PERMISSION_DENIED
                || error == Error.BTV4_NOT_SUPPORTED
                || error == Error.FAIL_TO_START_AUDIO
                || error == Error.FAIL_TO_START_BT
                || error == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
        }

        final Error finalError = error;
        final String finalErrorMessage = errorMessage;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalError, finalErrorMessage);
            }
        });
    }

    /**
     * Posts the progress value unchanged to the listener.
     */
    protected void notifyAudioAutoConfigProgressUpdate(double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);

        final double finalPercentage = percentage;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(finalPercentage);
            }
        });
    }

    /**
     * Posts whether default settings were used, together with the settings string the app can
     * later pass to setAudioAutoConfig.
     */
    protected void notifyAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);

        final boolean finalIsDefaultSettings = isDefaultSettings;
        final String finalAutoConfigSettings = autoConfigSettings;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(finalIsDefaultSettings, finalAutoConfigSettings);
            }
        });
    }

    protected void notifyAudioAutoConfigError(AudioAutoConfigError autoConfigError) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);

        final AudioAutoConfigError finalAutoConfigError = autoConfigError;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(finalAutoConfigError);
            }
        });
    }

    /**
     * Only logged; there is no listener callback for this event.
     */
    protected void notifyBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
    }

    protected void notifyOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
    }

    /**
     * Posts the power-down notice to the listener.
     */
    protected void notifyPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected void notifyPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void notifyDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void notifyEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    /**
     * The reader asked to disconnect. The matching stop or disconnect method runs on the main
     * thread, with both Bluetooth kinds going through disconnectBT and its permission check. In
     * mode NONE nothing happens.
     */
    protected void notifyRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    /**
     * Posts the exchange result and its decoded table to the listener.
     */
    protected void notifyReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + decodeData);

        final boolean finalIsSuccess = isSuccess;
        final Hashtable<String, String> finalData = decodeData;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void notifyReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);

        final NfcDetectCardResult finalNfcDetectCardResult = nfcDetectCardResult;
        final Hashtable<String, Object> finalData = data;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(finalNfcDetectCardResult, finalData);
            }
        });
    }

    protected void notifyReturnControlLedResult(boolean isSuccess, String message) {
        Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + message);

        final boolean finalIsSuccess = isSuccess;
        final String finalMessage = message;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(finalIsSuccess, finalMessage);
            }
        });
    }

    /**
     * Public, unlike the other notify methods, but it does the same: log and post to the listener.
     */
    public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + data);

        final VASResult finalVasResult = vasResult;
        final Hashtable<String, Object> finalData = data;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(finalVasResult, finalData);
            }
        });
    }

    protected void notifyRequestStartEmv() {
        Logger.log("[BBDeviceController] [onRequestStartEmv]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void notifyReversalDataDetected() {
        Logger.log("[BBDeviceController] [onReversalDataDetected]");
    }

    /**
     * The reader asked for a PIN without naming the source, so PHONE is reported.
     */
    protected void notifyRequestPinEntry() {
        Logger.log("[BBDeviceController] [onRequestPinEntry]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    /**
     * The barcode reader events arrive here whatever the connection mode.
     */
    protected void notifyBarcodeReaderConnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void notifyBarcodeReaderDisconnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    protected void notifyReturnBarcode(String result) {
        Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + result);

        final String finalResult = result;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(finalResult);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Replies of the command layer and of the controller's own reply handler. Those the listener
    // has a callback for go to it; the others have no callback in the listener and are logged.
    //

    /** Set while a USB reader is attached; the core's USB link (UsbLink) does not set it, so it stays clear. */
    protected static boolean isDeviceConnected = false;
    /**
     * Cleared together with isDeviceConnected by releaseUsbSession.
     */
    protected static android.hardware.usb.UsbDevice connectedDevice = null;

    protected void releaseUsbSession() {
        isDeviceConnected = false;
        connectedDevice = null;
    }

    /**
     * Only Bluetooth is handled. A low-energy link is reported through the Bluetooth controller; a
     * classic one goes through onBT2Connected with the device kept in DataHandler. Other modes are
     * ignored.
     */
    protected void handleConnected(ConnectionMode mode) {
        if (mode == ConnectionMode.BLUETOOTH) {
            if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothController.reportBleConnected();
            } else {
                onBT2Connected(DataHandler.classicDevice);
            }
        }
    }

    /**
     * Only Bluetooth is handled, with the low-energy or classic disconnect handler chosen by the
     * current internal mode.
     */
    protected void handleDisconnected(ConnectionMode mode) {
        if (mode == ConnectionMode.BLUETOOTH) {
            if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                onBLEDisconnected();
            } else {
                onBT2Disconnected();
            }
        }
    }

    /**
     * The count is passed on as the number of asterisks the app shows.
     */
    protected void handleDisplayIndex(int count) {
        notifyRequestDisplayAsterisk(count);
    }

    /**
     * Waiting for the device is reported as no audio device detected.
     */
    protected void handleWaitingForDevice() {
        notifyNoAudioDeviceDetected();
    }

    /**
     * Passes the result on as a cancel-check-card result.
     */
    protected void notifyCheckCardStatus(boolean isSuccess) {
        onReturnCancelCheckCardResult2(isSuccess);
    }

    protected void onCheckCardFinished() {
        Logger.debug("[BBDeviceController] [onCheckCardFinished]");
    }

    /**
     * Builds the table the listener gets: ksn and encData on success, an empty table on failure.
     * The length argument is not put in the table.
     */
    protected void onReturnEncryptedDataResult(boolean isSuccess, String ksn, String encData, int length) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (isSuccess) {
            data.put("ksn", ksn);
            data.put("encData", encData);
        }
        notifyEncryptDataResult(isSuccess, data);
    }

    /**
     * Logs a reply that has no listener callback, under the given name.
     */
    private void logUnrelayed(String name, Object value) {
        Logger.debug("[BBDeviceController] [" + name + "] " + value);
    }

    protected void handleCardData(Hashtable<String, String> data) { logUnrelayed("onReturnCardData", data); }
    protected void handleKsnResult(String ksn) { logUnrelayed("onReturnKsn", ksn); }
    protected void handleSetAmountResult(boolean isSuccess) { logUnrelayed("onReturnSetAmountResult", isSuccess); }
    protected void handleSessionKeyResult(boolean isSuccess, String message) { logUnrelayed("onReturnSessionKeyResult", isSuccess + " " + message); }
    protected void handleKeyValueResult(boolean isSuccess, String message) { logUnrelayed("onReturnKeyValueResult", isSuccess + " " + message); }
    protected void handleKeyCheckResult(boolean isSuccess, String message) { logUnrelayed("onReturnKeyCheckResult", isSuccess + " " + message); }
    protected void handleApplicationList(String[] list) { logUnrelayed("onReturnApplicationList", list == null ? null : java.util.Arrays.toString(list)); }
    protected void handleTlvData(Hashtable<String, String> data) { logUnrelayed("onReturnTlvData", data); }
    protected void handleKeyList(String[] keys) { logUnrelayed("onReturnKeyList", keys == null ? null : java.util.Arrays.toString(keys)); }
    protected void handleControlResult(boolean isSuccess, Hashtable<String, String> data) { logUnrelayed("onReturnControlResult", isSuccess + " " + data); }
    protected void handleCancelTransactionResult(boolean isSuccess) { logUnrelayed("onReturnCancelTransactionResult", isSuccess); }
    /**
     * Enable results go to the account-selection callback.
     */
    protected void handleEnableResult(boolean isSuccess) { notifyEnableAccountSelectionResult(isSuccess); }
    protected void handleVersion(String version) { logUnrelayed("onReturnVersion", version); }
    protected void handleBuzzerResult(boolean isSuccess) { logUnrelayed("onReturnBuzzerResult", isSuccess); }
    protected void handleDisplayResult(boolean isSuccess) { logUnrelayed("onReturnDisplayResult", isSuccess); }
    protected void handleSetPinPadResult(boolean isSuccess) { logUnrelayed("onReturnSetPinPadResult", isSuccess); }
    /**
     * GPRS and WiFi settings results come back through one report; the request they answer tells
     * them apart.
     */
    protected void handleReadSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        // A null driver counts as GPRS, so without a driver the GPRS callback is used.
        if (bleDriver != null && bleDriver.getSettingsType() == CalibrationListener.ConnectionType.WIFI) {
            notifyReadWiFiSettingsResult(isSuccess, data);
        } else {
            notifyReadGprsSettingsResult(isSuccess, data);
        }
    }

    protected void handleUpdateSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data) {
        if (bleDriver != null && bleDriver.getSettingsType() == CalibrationListener.ConnectionType.WIFI) {
            notifyUpdateWiFiSettingsResult(isSuccess, data);
        } else {
            notifyUpdateGprsSettingsResult(isSuccess, data);
        }
    }

    protected void handlePromptResult(String result, String message) { logUnrelayed("onReturnPromptResult", result + " " + message); }
    protected void handlePrintDataStart() { logUnrelayed("onPrintDataStart", ""); }
    /**
     * valueOf throws IllegalArgumentException for a name that is not exactly a ContactlessStatus
     * constant.
     */
    protected void handleDisplayState(String state) { notifyRequestDisplayLedIndicator(ContactlessStatus.valueOf(state)); }
    /**
     * Same valueOf rule for ContactlessStatusTone names.
     */
    protected void handleKeypadEvent(String event) { notifyRequestProduceAudioTone(ContactlessStatusTone.valueOf(event)); }
    protected void handleReadConfigResult(Hashtable<String, String> data) { logUnrelayed("onReturnReadConfigResult", data); }
    protected void handleUpdateConfigResult(Hashtable<String, TerminalSettingStatus> data) { logUnrelayed("onReturnUpdateConfigResult", data); }
    protected void handleReaderReady() { logUnrelayed("onReaderReady", ""); }
    protected void handleReaderIdle() { logUnrelayed("onReaderIdle", ""); }
    protected void handleDeviceCommandResult(boolean isSuccess, String message) { logUnrelayed("onReturnDeviceCommandResult", isSuccess + " " + message); }
    protected void handleSessionCleared() { logUnrelayed("onSessionCleared", ""); }
    protected void onReturnCommandData(String dataHex) { logUnrelayed("onReturnCommandData", dataHex); }
    protected void onReturnUpdateResult(boolean isSuccess, Hashtable<String, String> data) { logUnrelayed("onReturnUpdateResult", isSuccess + " " + data); }
    protected void onReturnTlvCommandResult(boolean isSuccess, Hashtable<String, String> data) { logUnrelayed("onReturnTlvCommandResult", isSuccess + " " + data); }
    protected void onReturnLanguageSetting(int languageIndex, boolean automaticSelection) { logUnrelayed("onReturnLanguageSetting", languageIndex + " " + automaticSelection); }
    protected void onReturnConfigTable(Hashtable<String, String> configTable) { logUnrelayed("onReturnConfigTable", configTable); }
    protected void onReturnAidTlv(String aidTlv) { logUnrelayed("onReturnAidTlv", aidTlv); }
    protected void onReturnOperationResult(boolean isSuccess) { logUnrelayed("onReturnOperationResult", isSuccess); }

    protected void notifyNoOp(String hexData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Creates the controller on the first call, which needs a context; later calls only swap the
     * listener and do not use the context. A null listener is rejected on every call. The packet
     * processor and the audio codec are rebuilt here when releaseBBDeviceController has cleared
     * them, and the codec gets the new processor.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener ctrlListener) {
        Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + ctrlListener);
        if (ctrlListener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, ctrlListener);
        } else {
            BBDeviceController.listener = ctrlListener;
        }
        if (adapter == null) {
            adapter = new PacketProcessor(instance);
        }
        if (audioChannel == null) {
            audioChannel = EmvSwipeController2.getInstance(context, adapter);
        }

        return instance;
    }

    /**
     * Stops any driver, releases the audio codec, drops the packet processor and sets the mode to
     * NONE. The instance, listener and Bluetooth controller stay, so getInstance can hand the
     * object out again and rebuild the cleared parts.
     */
    public void releaseBBDeviceController() {
        Logger.log("[BBDeviceController] [releaseBBDeviceController]");
        if (bleDriver != null) {
            stopConnection();
        }

        if (audioChannel != null) {
            if (audioChannel instanceof EmvSwipeController2) {
                audioChannel.releaseController();
            } else {
                audioChannel.release();
            }
            audioChannel = null;
        }

        adapter = null;

        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * Audio goes to the codec, and an active driver gets the request directly. Otherwise command
     * 0x08 with the prefix is sent. Both non-audio paths clear otaInfoRequested, so the answer
     * reaches the listener rather than the OTA controller.
     */
    public void getDeviceInfo() {
        Logger.log("[BBDeviceController] [getDeviceInfo]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.getDeviceInfo();
            return;
        } else if (bbdevice001Active) {
            otaInfoRequested = false;
            bleDriver.getDeviceInfo();
            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        audioWorker.reset();

        otaInfoRequested = false;

        sendCommand(new CommandResponse((byte) 0x08, new byte[]{commandPrefix}));
    }

    /**
     * There is no plain-path command for the KSN; without audio or a driver CMD_NOT_AVAILABLE is
     * reported.
     */
    protected void getKsn() {
        Logger.log("[BBDeviceController] [getKsn]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.getKsn();
            return;
        } else if (bbdevice001Active) {
            bleDriver.getKsn();
            return;
        }
        notifyError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * The audio codec and an active driver get the values without the checks below; the driver
     * only gets them once the type converts. On the plain path the values are validated and
     * stored. sendTransaction sends them either at once, when the reader already asked, or later,
     * when notifyRequestSetAmount finds the stored type after command 0x7C. Bad input reports an
     * error and returns false.
     */
    public boolean setAmount(String amountText, String cashbackAmountText, String currencyCodeText, TransactionType type, CurrencyCharacter[] characters) {
        Logger.log("[BBDeviceController] [setAmount] amount : " + amountText + ", cashbackAmount : " + cashbackAmountText + ", currencyCode : " + currencyCodeText + ", transactionType : " + type + ", currencyCharacters : " + characters);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            return audioChannel.setAmount(amountText, cashbackAmountText, currencyCodeText, EnumConverter.toInternalTransactionType(type));
        } else if (bbdevice001Active) {
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("amount", amountText);
            params.put("cashbackAmount", cashbackAmountText);
            params.put("currencyCode", currencyCodeText);
            CalibrationListener.TransactionKind kind = HexUtil.toTransactionKind(type);
            // A type the driver cannot express stops the call with INPUT_INVALID.
            if (kind == null) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            params.put("transactionType", kind);
            if (characters != null) {
                params.put("currencyCharacters", HexUtil.toCurrencyCharacters(characters));
            }
            return bleDriver.setAmount(params);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return true;
        }
        // Null or empty amounts count as zero.
        if (amountText == null || amountText.equals("")) {
            amountText = "0";
        }
        if (cashbackAmountText == null || cashbackAmountText.equals("")) {
            cashbackAmountText = "0";
        }
        // A decimal comma is accepted, so "12,50" becomes "12.50".
        amountText = amountText.replaceAll(",", ".");
        cashbackAmountText = cashbackAmountText.replaceAll(",", ".");
        // Codes are padded to four digits, "840" to "0840", to match the table keys. The padded
        // code must then decode to exactly two bytes, and any decoding exception counts as
        // invalid.
        while (currencyCodeText.length() < 4) {
            currencyCodeText = "0" + currencyCodeText;
        }
        try {
            if (HexUtil.hexToBytes(currencyCodeText).length != 2) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }
        if (type == null) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }

        if (currencyDecimalPlaces.containsKey(currencyCodeText)) {
            int decimalPlaced = currencyDecimalPlaces.get(currencyCodeText);
            // One to three currency characters are allowed; null means none will be sent.
            if (characters != null && (characters.length < 1 || characters.length > 3)) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            // At most 12 digits in total, with up to the currency's number of decimal places
            String exp;
            // With two places the pattern is \d{1,10}(\.\d{1,2})?, so "1234.5" passes while
            // "1234.567" and ".5" fail. With no places only 1 to 12 digits and no point pass. The
            // cashback text must match the same pattern.
            if (decimalPlaced > 0) {
                exp = "\\d{1," + (12 - decimalPlaced) + "}(\\.\\d{1," + decimalPlaced + "})?";
            } else {
                exp = "\\d{1,12}";
            }

            if (!Pattern.matches(exp, amountText)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double amountFloat = Double.parseDouble(amountText);
            if (!Pattern.matches(exp, cashbackAmountText)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double cashbackAmountFloat = Double.parseDouble(cashbackAmountText);

            // GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need a positive amount and no
            // cashback. CASHBACK needs positive cashback. INQUIRY, VOID and REVERSAL are stored
            // without these checks.
            if (type == TransactionType.GOODS
                    || type == TransactionType.SERVICES
                    || type == TransactionType.TRANSFER
                    || type == TransactionType.PAYMENT
                    || type == TransactionType.REFUND) {
                if (amountFloat <= 0) {
                    notifyError(Error.INPUT_INVALID, "");
                    return false;
                }

                if (cashbackAmountFloat > 0) {
                    notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            } else if (type == TransactionType.CASHBACK) {
                if (cashbackAmountFloat <= 0) {
                    notifyError(Error.INPUT_INVALID, "");
                    return false;
                }
            }

            // Zero values are stored as "0", so "0.00" is sent the same as "0".
            amountText = amountFloat == 0 ? "0" : amountText;
            cashbackAmountText = cashbackAmountFloat == 0 ? "0" : cashbackAmountText;
            amount = amountText;
            cashbackText = cashbackAmountText;
            currencyCodeValue = currencyCodeText;
            transactionType = type;
            currencyCharacters = characters;
            // If the reader has already asked, the amount is sent now. Otherwise 0x7C with the
            // prefix is sent and the values wait for the reader's request.
            if (amountRequested) {
                sendTransaction();
            } else {
                audioWorker.reset();
                if (!sendCommand(new CommandResponse((byte) 0x7C, new byte[]{commandPrefix}))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        }
        // Reached only when the padded currency code is not in currencyDecimalPlaces.
        notifyError(Error.INPUT_INVALID, "");
        return false;
    }

    /**
     * On the plain path this drops the stored amount, so the reader's next request goes to the
     * app. It sends 0x04 with 0xF4, the same command code sendTransaction uses for the amount
     * itself.
     */
    public void cancelSetAmount() {
        Logger.log("[BBDeviceController] [cancelSetAmount]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.cancelSetAmount();
            return;
        } else if (bbdevice001Active) {
            bleDriver.cancelSetAmount();
            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        amountRequested = false;
        amount = "0";
        cashbackText = "0";
        currencyCodeValue = "";
        transactionType = null;
        if (!sendCommand(new CommandResponse((byte) 0x04, new byte[]{(byte) 0xF4}))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * There are three paths. The audio codec gets the caller's table with checkCardMode converted
     * in place, defaulting to SWIPE_OR_INSERT. A driver gets a new table that holds only the known
     * keys. The plain path sends command 0x7A with the prefix and an optional mode byte.
     */
    public void checkCard(Hashtable<String, Object> params) {
        Logger.log("[BBDeviceController] [checkCard] data : " + params);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Only the audio path accepts a null table; the other paths read from it directly.
            if (params == null) {
                params = new Hashtable<>();
            }
            // A value that is not a CheckCardMode fails the cast and is reported as INPUT_INVALID.
            if (params.containsKey("checkCardMode")) {
                CheckCardMode mode;
                try {
                    mode = (CheckCardMode) params.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                EmvDefinitions.CheckCardMode internalMode = EnumConverter.toInternalCheckCardMode(mode);
                if (internalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                params.put("checkCardMode", internalMode);
            } else {
                params.put("checkCardMode", EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT);
            }
            audioChannel.checkCard(params);

            return;
        } else if (bbdevice001Active) {
            // Copies only the listed keys, so other entries in params are not forwarded.
            Hashtable<String, Object> hashtable = new Hashtable<>();
            if (params.containsKey("checkCardMode")) {
                CheckCardMode mode;
                try {
                    mode = (CheckCardMode) params.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                CalibrationListener.CheckCardMode internalMode = HexUtil.toCardCheckMode(mode);
                if (internalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("checkCardMode", internalMode);
            } else {
                hashtable.put("checkCardMode", CalibrationListener.CheckCardMode.SWIPE_OR_INSERT);
            }

            if (params.containsKey("checkCardTimeout")) {
                hashtable.put("checkCardTimeout", params.get("checkCardTimeout"));
            }
            if (params.containsKey("orderID")) {
                hashtable.put("orderID", params.get("orderID"));
            }
            if (params.containsKey("randomNumber")) {
                hashtable.put("randomNumber", params.get("randomNumber"));
            }
            if (params.containsKey("encPinKey")) {
                hashtable.put("encPinKey", params.get("encPinKey"));
            }
            if (params.containsKey("encDataKey")) {
                hashtable.put("encDataKey", params.get("encDataKey"));
            }
            if (params.containsKey("encMacKey")) {
                hashtable.put("encMacKey", params.get("encMacKey"));
            }
            if (params.containsKey("amount")) {
                hashtable.put("amount", params.get("amount"));
            }
            if (params.containsKey("data")) {
                hashtable.put("data", params.get("data"));
            }
            bleDriver.checkCard(hashtable);

            return;
        }
        // Plain path: a wrong type is caught here, while a missing key reads as null and becomes
        // SWIPE_OR_INSERT below.
        CheckCardMode mode;
        try {
            mode = (CheckCardMode) params.get("checkCardMode");
        } catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        if (mode == null) {
            mode = CheckCardMode.SWIPE_OR_INSERT;
        }
        checkCardMode = null;
        byte[] data;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(commandPrefix);
        data = bos.toByteArray();
        // SWIPE adds 02 and INSERT adds 01 after the prefix, while SWIPE_OR_INSERT adds nothing.
        // Other modes reach the default case, leave checkCardMode null and send the prefix alone.
        switch (mode) {
            case SWIPE_OR_INSERT:
                checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                checkCardMode = CheckCardMode.SWIPE;
                bos.write(0x02);
                data = bos.toByteArray();
                break;
            case INSERT:
                checkCardMode = CheckCardMode.INSERT;
                bos.write(0x01);
                data = bos.toByteArray();
                break;
            default:
                break;
        }
        audioWorker.reset();
        if (!sendCommand(new CommandResponse((byte) 0x7A, data))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * A driver gets a check-card request in SWIPE mode, while the plain path sends 0xFA with the
     * prefix.
     */
    public void startSwipe() {
        Logger.log("[BBDeviceController] [startSwipe]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.startSwipe();
            return;
        } else if (bbdevice001Active) {
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("checkCardMode", CalibrationListener.CheckCardMode.SWIPE);
            bleDriver.checkCard(params);

            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        audioWorker.reset();
        if (!sendCommand(new CommandResponse((byte) 0xFA, new byte[]{commandPrefix}))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

	/**
	 * Cancels the check card process.
	 */
	public void cancelCheckCard() {
		Logger.debug("[BBDeviceController] [cancelCheckCard]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelCheckCard();
		} else if (bbdevice001Active) {
			bleDriver.cancelCheckCard();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				// Command 0x7E with no data. handleResponse turns its reply into
				// onReturnCancelCheckCardResult: true for an acknowledgement or low battery, false
				// for a failure.
				if (sendCommand(new CommandResponse((byte) 0x7E, null)) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Starts the PIN entry process. Not available in the audio channel.
	 *
	 * @param data parameters by key: randomNumber, pinEntryTimeout and pan
	 *             are passed on to bbdevice001 devices; otherwise only pan is
	 *             sent, wrapped as TLV.
	 */
	public void startPinEntry(final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startPinEntry] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
		} else if (bbdevice001Active) {
			// Copies only the three keys named above, so other entries are not forwarded.
			Hashtable<String, Object> bledata = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber"))
				bledata.put("randomNumber", data.get("randomNumber"));
			if (data.containsKey("pinEntryTimeout"))
				bledata.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			if (data.containsKey("pan"))
				bledata.put("pan", data.get("pan"));
			bleDriver.startPinEntry(bledata);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				boolean result = false;

				// With a pan the payload is the prefix followed by the DF03 TLV from
				// HexUtil.encodeTlv; a null result or any exception is INPUT_INVALID. Without a
				// pan key, only the prefix is sent as command 0x70.
				if (data.containsKey("pan")) {
					String tlv = "";
					try {
						// Wrap the pan into TLV.
						Object pan = data.get("pan");
						if (pan != null) {
							String tlv_pan = HexUtil.encodeTlv(pan, "DF03");
							if (tlv_pan == null) {
								notifyError(Error.INPUT_INVALID, "");
								return;
							} else {
								tlv += tlv_pan;
							}
						}
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}

					// prepend command prefix to hex data []
					byte[] tlvData = HexUtil.hexToBytes(tlv);
					// Shifts the TLV one byte to the right to make room for the prefix at index 0.
					byte[] tempData = new byte[tlvData.length + 1];
					System.arraycopy(tlvData, 0, tempData, 1, tlvData.length);
					tempData[0] = commandPrefix;

					result = sendCommand(new CommandResponse((byte) 0x70, tempData));
				} else {
					result = sendCommand(new CommandResponse((byte) 0x70, new byte[]{commandPrefix}));
				}
				if (result == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Cancels the PIN entry process. Not available in the audio channel.
	 */
	public void cancelPinEntry() {
		Logger.debug("[BBDeviceController] [cancelPinEntry]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
		} else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelPinEntry();
		} else if (bbdevice001Active) {
			bleDriver.cancelPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				// Command 0x0a with 0xfe cancels PIN entry; bypassPinEntry uses the same command
				// with 0xff.
				if (sendCommand(new CommandResponse((byte) 0x0a, new byte[]{(byte) 0xfe})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Bypass entering online PIN.
	 */
	public void bypassPinEntry() {
		Logger.debug("[BBDeviceController] [bypassPinEntry]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.bypassPinEntry();
		} else if (bbdevice001Active) {
			bleDriver.bypassPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				if (sendCommand(new CommandResponse((byte) 0x0a, new byte[]{(byte) 0xff})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Sends a PIN entry result. Only available in the audio channel or on
	 * bbdevice001 devices.
	 *
	 * @param pin : pin
	 */
	public void sendPinEntryResult(String pin) {
		Logger.debug("[BBDeviceController] [sendPinEntryResult]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.sendPinEntryResult(pin);
		} else if (bbdevice001Active) {
			bleDriver.sendPinEntryResult(pin);
		} else {
			// The plain path has no command that carries a PIN result.
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Starts the phone number entry process. Not available in the audio
	 * channel.
	 */
	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
		} else if (bbdevice001Active) {
			bleDriver.startGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				// 0x72 starts phone number entry and cancelGetPhoneNumber's 0x74 stops it, each
				// with only the prefix.
				if (sendCommand(new CommandResponse((byte) 0x72, new byte[]{commandPrefix})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Cancels the phone number entry process. Not available in the audio
	 * channel.
	 */
	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
		} else if (bbdevice001Active) {
			bleDriver.cancelGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				if (sendCommand(new CommandResponse((byte) 0x74, new byte[]{commandPrefix})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Starts the EMV transaction process.<br>
	 * The key emvOption takes an EmvOption or one of the strings "", "START"
	 * and "START_WITH_FORCE_ONLINE"; if absent, START is used. If no
	 * checkCardMode is given, INSERT is used.
	 *
	 * @param data : transaction parameters by key, such as amount,
	 *             cashbackAmount, currencyCode, currencyCharacters,
	 *             transactionType, checkCardMode and the timeouts.<br>
	 *             systemRef must have length 24, transactionDate length 4 and
	 *             authCode length 12.
	 */
	public void startEmv(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startEmv] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			EmvOption option = EmvOption.START;
			// emvOption is read as the enum or as one of three strings; anything else stops the
			// call before any data is sent.
			if (data.get("emvOption") != null) {
				if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			// The caller's table is changed in place: the option and the enums are replaced with
			// the codec's types, and currencyCharacters is removed.
			data.put("emvOption", EnumConverter.toInternalEmvOption(option));
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				EmvDefinitions.TransactionType internalTransactionType = EnumConverter.toInternalTransactionType(transactionType);
				if (internalTransactionType == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("transactionType", internalTransactionType);
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				EmvDefinitions.CheckCardMode internalCheckCardMode = EnumConverter.toInternalCheckCardMode(checkCardMode);
				if (internalCheckCardMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", internalCheckCardMode);
			} else {
				// With no mode given this path uses INSERT.
				data.put("checkCardMode", EmvDefinitions.CheckCardMode.INSERT);
			}

			audioChannel.startEmv(data);
		} else if (bbdevice001Active) {
			// A new table is built for the driver, so the caller's table is left as it was and
			// only the listed keys pass through.
			Hashtable<String, Object> bledata = new Hashtable<String, Object>();
			EmvOption option = EmvOption.START;
			if (data.get("emvOption") != null) {
				if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			switch (option) {
				case START:
					bledata.put("emvOption", CalibrationListener.EmvStartOption.START);
					break;
				case START_WITH_FORCE_ONLINE:
					bledata.put("emvOption", CalibrationListener.EmvStartOption.START_WITH_FORCE_ONLINE);
					break;
				default:
					notifyError(Error.INPUT_INVALID, "");
					return;
			}
			if (data.containsKey("orderID")) {
				bledata.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				bledata.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				bledata.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				bledata.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				bledata.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				bledata.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				bledata.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				bledata.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				bledata.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				bledata.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				bledata.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				bledata.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				if (!(obj instanceof CurrencyCharacter[])) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				// Currency characters must be a CurrencyCharacter array; they are converted for
				// the driver by HexUtil.toBleCurrencyCharacters.
				bledata.put("currencyCharacters", HexUtil.toBleCurrencyCharacters((CurrencyCharacter[]) obj));
			}
			if (data.containsKey("encPinKey")) {
				bledata.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				bledata.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				bledata.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				CalibrationListener.TransactionKind internalTransactionType = HexUtil.toTransactionKind(transactionType);
				if (internalTransactionType == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				bledata.put("transactionType", internalTransactionType);
			}

			if (data.containsKey("terminalTime")) {
				bledata.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				CalibrationListener.CheckCardMode internalCheckCardMode = HexUtil.toCardCheckMode(checkCardMode);
				if (internalCheckCardMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				bledata.put("checkCardMode", internalCheckCardMode);
			} else {
				bledata.put("checkCardMode", CalibrationListener.CheckCardMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				bledata.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				bledata.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				bledata.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				bledata.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				bledata.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				bledata.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				bledata.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				bledata.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				bledata.put("disableQuickChip", data.get("disableQuickChip"));
			}
			bleDriver.startEmv(bledata);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				audioWorker.reset();
				boolean result = false;

				EmvOption option = EmvOption.START;
				// Same parsing of emvOption as in the two paths above; a null table here fails at
				// this first read.
				if (data.get("emvOption") == null) {
					option = EmvOption.START;
				} else if (data.get("emvOption") instanceof EmvOption) {
					option = (EmvOption) data.get("emvOption");
				} else if (data.get("emvOption") instanceof String) {
					if (((String) data.get("emvOption")).equals("") || ((String) data.get("emvOption")).equals("START")) {
						option = EmvOption.START;
					} else if (((String) data.get("emvOption")).equals("START_WITH_FORCE_ONLINE")) {
						option = EmvOption.START_WITH_FORCE_ONLINE;
					} else {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				{
					// Only when compareBytes ranks readerVersion at or above the bytes from "0338"
					// are the transaction parameters sent as TLV. Otherwise the payload is just
					// the prefix and the option byte, and every other key in data is ignored.
					if (compareBytes(readerVersion, HexUtil.hexToBytes("0338")) >= 0) {
						String tlv = "";
						// The TLV starts with DF39 holding 100 whenever this branch runs. The
						// optional values follow in a fixed order, each skipped when absent. A
						// value that HexUtil.encodeTlv cannot encode ends the call with
						// INPUT_INVALID.
						tlv += HexUtil.encodeTlv(Integer.valueOf(100), "DF39");
						try {
							// Wrap all property data into TLV.

							{
								Object checkCardTimeout = data.get("checkCardTimeout");
								if (checkCardTimeout != null) {
									String tlv_checkCardTimeout = HexUtil.encodeTlv(checkCardTimeout, "DF60");
									if (tlv_checkCardTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_checkCardTimeout;
									}
								}
							}

							{
								Object pinEntryTimeout = data.get("pinEntryTimeout");
								if (pinEntryTimeout != null) {
									String tlv_pinEntryTimeout = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
									if (tlv_pinEntryTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_pinEntryTimeout;
									}
								}
							}

							{
								Object selectApplicationTimeout = data.get("selectApplicationTimeout");
								if (selectApplicationTimeout != null) {
									String tlv_selectApplicationTimeout = HexUtil.encodeTlv(selectApplicationTimeout, "DF64");
									if (tlv_selectApplicationTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_selectApplicationTimeout;
									}
								}
							}

							{
								Object setAmountTimeout = data.get("setAmountTimeout");
								if (setAmountTimeout != null) {
									String tlv_setAmountTimeout = HexUtil.encodeTlv(setAmountTimeout, "DF65");
									if (tlv_setAmountTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_setAmountTimeout;
									}
								}
							}

							{
								Object onlineProcessTimeout = data.get("onlineProcessTimeout");
								if (onlineProcessTimeout != null) {
									String tlv_onlineProcessTimeout = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
									if (tlv_onlineProcessTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_onlineProcessTimeout;
									}
								}
							}

							{
								Object finalConfirmTimeout = data.get("finalConfirmTimeout");
								if (finalConfirmTimeout != null) {
									String tlv_finalConfirmTimeout = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
									if (tlv_finalConfirmTimeout == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_finalConfirmTimeout;
									}
								}
							}

							{
								Object systemRef = data.get("systemRef");
								if (systemRef != null) {
									String tlv_systemRef = HexUtil.encodeTlv(systemRef, "DF8236");
									if (tlv_systemRef == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) systemRef).length() != 24) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_systemRef;
									}
								}
							}

							{
								Object transactionNo = data.get("transactionNo");
								if (transactionNo != null) {
									String tlv_transactionNo = HexUtil.encodeTlv(transactionNo, "DF826C");
									if (tlv_transactionNo == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_transactionNo;
									}
								}
							}

							{
								Object transactionDate = data.get("transactionDate");
								if (transactionDate != null) {
									String tlv_transactionDate = HexUtil.encodeTlv(transactionDate, "DF826D");
									if (tlv_transactionDate == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) transactionDate).length() != 4) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_transactionDate;
									}
								}
							}

							{
								Object voidType = data.get("voidType");
								if (voidType != null) {
									String tlv_voidType = HexUtil.encodeTlv(voidType, "DF8234");
									if (tlv_voidType == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_voidType;
									}
								}
							}

							{
								Object authCode = data.get("authCode");
								if (authCode != null) {
									String tlv_authCode = HexUtil.encodeTlv(authCode, "DF8235");
									if (tlv_authCode == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else if (((String) authCode).length() != 12) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_authCode;
									}
								}
							}

							{
								// Unlike the other two paths, checkCardMode is encoded only when
								// given, as the caller's object, with no default.
								Object checkCardMode = data.get("checkCardMode");
								if (checkCardMode != null) {
									String tlv_checkCardMode = HexUtil.encodeTlv(checkCardMode, "DF0E");
									if (tlv_checkCardMode == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_checkCardMode;
									}
								}
							}

							Object amount = data.get("amount");
							Object cashbackAmount = data.get("cashbackAmount");
							// Amount, cashback, currency code and type are encoded together by
							// HexUtil.encodeAmountTlv when either amount is present. A currency
							// code or type given alone adds nothing.
							if (amount != null || cashbackAmount != null) {
								String tlv_amounts = HexUtil.encodeAmountTlv(amount, cashbackAmount, data.get("currencyCode"), data.get("transactionType"));
								if (tlv_amounts == null) {
									notifyError(Error.INPUT_INVALID, "");
									return;
								} else {
									tlv += tlv_amounts;
								}
							}

							{
								Object currencyCharacters = data.get("currencyCharacters");
								if (currencyCharacters != null) {
									String tlv_currencyCharacters = HexUtil.encodeTlv(currencyCharacters, "DF32");
									if (tlv_currencyCharacters == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_currencyCharacters;
									}
								}
							}

							{
								Object cardScheme = data.get("cardScheme");
								if (cardScheme != null) {
									String tlv_cardScheme = HexUtil.encodeTlv(cardScheme, "DF8318");
									if (tlv_cardScheme == null) {
										notifyError(Error.INPUT_INVALID, "");
										return;
									} else {
										tlv += tlv_cardScheme;
									}
								}
							}
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}

						// prepend command prefix and EMV option byte to hex data []
						byte[] tlvData = HexUtil.hexToBytes(tlv);
						// Room for the prefix and the option byte: a 10-byte TLV gives a 12-byte
						// payload with the prefix first and the option second.
						byte[] tempData = new byte[2 + tlvData.length];
						System.arraycopy(tlvData, 0, tempData, 2, tlvData.length);
						tempData[0] = commandPrefix;
						if (option == EmvOption.START) {
							tempData[1] = 0x00;
							result = sendCommand(new CommandResponse((byte) 0x86, tempData));
						} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
							tempData[1] = 0x01;
							result = sendCommand(new CommandResponse((byte) 0x86, tempData));
						} else {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
					} else {
						// Below that version only the prefix and the option byte are sent, and
						// every other key in data is ignored.
						if (option == EmvOption.START) {
							result = sendCommand(new CommandResponse((byte) 0x86, new byte[]{commandPrefix, 0x00}));
						} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
							result = sendCommand(new CommandResponse((byte) 0x86, new byte[]{commandPrefix, 0x01}));
						} else {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
					}
				}

				if (result == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}

		}
	}

	/**
	 * Selects an application. An index out of range reports an error and
	 * cancels the application selection.
	 *
	 * @param index : index of the selected item in the candidate application
	 *              list.
	 */
	public void selectApplication(int index) {
		Logger.debug("[BBDeviceController] [selectApplication] index : " + index);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.selectApplication(index);
		} else if (bbdevice001Active) {
			bleDriver.selectApplication(index);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// Indexes run from 0 to the count from the last offered list. The reader gets
				// index + 1, so with three applications index 2 is sent as 3. An out-of-range
				// index is reported and the selection is cancelled.
				if (index < 0 || index >= applicationCount) {
					notifyError(Error.INPUT_OUT_OF_RANGE, "");
					cancelSelectApplication();
				} else {
					if (sendCommand(new CommandResponse((byte) 0x06, new byte[]{(byte) (index + 1)})) == false) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				}
			}
		}
	}

	/**
	 * Cancels the application selection.
	 */
	public void cancelSelectApplication() {
		Logger.debug("[BBDeviceController] [cancelSelectApplication]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.cancelSelectApplication();
		} else if (bbdevice001Active) {
			bleDriver.cancelSelectApplication();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceDetected()) {
				notifyNoAudioDeviceDetected();
			} else {
				// Byte 0 is the cancel value, and valid selections start at 1.
				if (sendCommand(new CommandResponse((byte) 0x06, new byte[]{(byte) 0x00})) == false) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}
    
    /**
     * Plain path: 0x0C with 0x00 for connected and 0x01 for not connected. With a driver active
     * nothing is sent at all.
     */
    protected void sendServerConnectivity(boolean isConnected) {
    	Logger.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendServerConnectivity(isConnected);
    		return;
    	}
    	else if (bbdevice001Active) {
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	if (!sendCommand(new CommandResponse((byte)0x0C, new byte[] {(byte)(isConnected ? 0x00 : 0x01)}))){
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * A null TLV sends 0x12 with no data; otherwise the TLV must be a hex string and is sent as
     * its bytes.
     */
    public void sendOnlineProcessResult(String tlv) {
    	Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendOnlineProcessResult(tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendOnlineProcessResult(tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	if (tlv != null) {
    		if(!HexUtil.isHexString(tlv)){
    			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
    			return;
    		}
    		status = sendCommand(new CommandResponse((byte)0x12, HexUtil.hexToBytes(tlv)));
    	}
    	else
    		status = sendCommand(new CommandResponse((byte)0x12, null));
    	if (!status ){
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * The plain path needs 12 characters. Each pair is parsed as a decimal number and stored as
     * that byte value, so "010203040506" gives 01 02 03 04 05 06 and the pair "12" becomes 0x0C. A
     * pair such as "0A" fails with INPUT_INVALID_FORMAT. The bytes go out as 0x80.
     */
    public void sendTerminalTime(String terminalTime) {
    	Logger.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendTerminalTime(terminalTime);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendTerminalTime(terminalTime);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	byte[] data = null;
    	if (terminalTime.length() != 12) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	try {
        	data = new byte[terminalTime.length()/2];
        	for(int i = 0; i < terminalTime.length()-1; i+=2) {
        		data[i/2] = (byte) (0xFF & Integer.parseInt(terminalTime.substring(i, i+2)));
        	}
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	
    	if (!sendCommand(new CommandResponse((byte)0x80, data))) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * Plain path: 0x24 with 0x00 confirms and 0x01 declines.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
    	Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	if (isConfirmed)
    		status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x00}));
    	else
        	status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x01}));
    	if (!status) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * On the plain path the tlv is not sent; the bytes are the same as in the one-argument form.
     */
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
    	Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	if (isConfirmed)
    		status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x00}));
    	else
        	status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x01}));
    	if (!status) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * Printing exists only through a driver; the timeout goes to it under the key reprintTimeout.
     */
    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
    	Logger.debug("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		Hashtable<String, Object> data = new Hashtable<String, Object>();
    		data.put("numOfReceipt", numOfReceipt);
    		data.put("reprintTimeout", reprintOrPrintNextTimeout);
    		bleDriver.startPrint(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void sendPrintData(byte[] data){
    	Logger.debug("[BBDeviceController] [sendPrintData] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendPrintData(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * The caller's table goes to the driver unchanged.
     */
    public void enableAccountSelection(Hashtable<String, Object> data){
    	Logger.debug("[BBDeviceController] [enableAccountSelection] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.enableAccountSelection(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void disableAccountSelection(){
    	Logger.debug("[BBDeviceController] [disableAccountSelection]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.disableAccountSelection();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * Reads currencyCode, currencyCharacters and amountInputType before branching, so a value of
     * the wrong type fails for both the driver and the plain path. A driver gets only the currency
     * code and the converted characters. The plain path sends 0x5C with the prefix, 00, the
     * currency code, the decimal places, the character count, the character codes and an optional
     * input-type byte.
     */
    public void enableInputAmount(Hashtable<String, Object> data) {
    	Logger.debug("[BBDeviceController] [enableInputAmount] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
    		return;
    	}
    	
    	String currencyCode;
    	try {
    		currencyCode = (String)data.get("currencyCode");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	CurrencyCharacter[] currencyCharacters;
    	try {
    		currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	AmountInputType amountInputType;
    	try {
    		amountInputType = (AmountInputType)data.get("amountInputType");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	
    	// amountInputType is not passed to the driver.
    	if (bbdevice001Active) {
    		Hashtable<String, Object> data2 = new Hashtable<String, Object>();
    		if (currencyCode != null)
    			data2.put("currencyCode", currencyCode);
    		if (currencyCharacters != null)
    			data2.put("currencyCharacters", HexUtil.encodeCurrencyCharacters(currencyCharacters));
    		bleDriver.enableInputAmount(data2);
    		return;
    	}
    	
    	if (connectionMode == ConnectionModeInternal.AUDIO) {
    		if (!audioDriver.isDevicePresent()){
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// Padded like in setAmount, so "36" becomes "0036". The code must decode to two bytes and
    	// be in the table.
    	while (currencyCode.length() < 4) {
    		currencyCode = "0" + currencyCode;
    	}
    	byte[] currencyCodeInBytes;
		try {
			currencyCodeInBytes = HexUtil.hexToBytes(currencyCode);
    		if (currencyCodeInBytes.length != 2) {
    			notifyError(Error.INPUT_INVALID, "");
    			return;
    		}
		} catch (Exception e) {
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		
    	if(currencyDecimalPlaces.containsKey(currencyCode)) {
    		int currencyDecimalPlace = currencyDecimalPlaces.get(currencyCode);
    		
    		if (currencyCharacters != null && (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
    			notifyError(Error.INPUT_INVALID, "");
    			return;
    		}
    		else if (currencyCharacters == null) {
    			// Without characters a single DOLLAR is sent.
    			currencyCharacters = new CurrencyCharacter[] { CurrencyCharacter.DOLLAR };
    		}
    		
    		// Set before the send; handleResponse reads it when the 0x5C reply arrives.
    		amountInputEnabled = true;
    		// For currency 0840 with the default character, a new enough reader and AMOUNT_ONLY,
    		// the payload is the prefix, 00, the two bytes of 0840, 02, 01, the DOLLAR code bytes
    		// and 00.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	baos.write(commandPrefix); // command prefix
        	
        	baos.write(0x00); // 00: enabled
        	baos.write(currencyCodeInBytes, 0, currencyCodeInBytes.length); // 2 bytes currency code
        	baos.write(currencyDecimalPlace); // 1 byte decimal places
        	baos.write(currencyCharacters.length); // 1 byte number of currency character
        	for (int i=0; i<currencyCharacters.length; i++) {
        		CurrencyCharacter currencyCharacter = currencyCharacters[i];
        		// Every CurrencyCharacter constant needs an entry in
        		// CodeTables.currencyCharacterCodes; a missing entry fails at write.
        		byte[] currencyCharacterInBytes = CodeTables.currencyCharacterCodes.get(currencyCharacter);
        		baos.write(currencyCharacterInBytes, 0, currencyCharacterInBytes.length);
        	}
        	// The input-type byte is appended only when readerVersion compares at or above the bytes
        	// 03 21 and a type was given. Otherwise the payload ends after the currency
        	// characters.
        	if (compareBytes(readerVersion, HexUtil.hexToBytes("0321")) >= 0 && amountInputType != null) {
        		if (amountInputType == AmountInputType.AMOUNT_ONLY) {
        			baos.write(0x00);
        		}
        		else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
        			baos.write(0x01);
        		}
        		else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
        			baos.write(0x02);
        		}
        	}
        	
        	if (!sendCommand(new CommandResponse((byte)0x5C, baos.toByteArray()))) {
        		notifyError(Error.DEVICE_BUSY, "");
        	}
    	}
    	else {
    		notifyError(Error.INPUT_INVALID, "");
    	}
    }
    /**
     * With no driver, this clears amountInputEnabled and sends 0x5C with the prefix and 01.
     */
    public void disableInputAmount() {
    	Logger.debug("[BBDeviceController] [disableInputAmount]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.disableInputAmount();
    		return;
    	}
    	
    	if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	amountInputEnabled = false;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	baos.write(0x01); // 01: disabled
    	if (!sendCommand(new CommandResponse((byte)0x5C, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    /**
     * AID updates exist only through a driver.
     */
    public void updateAID(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateAID] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateAID is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateAID(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void updateGprsSettings(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateGprsSettings] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateGprsSettings(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * Plain path: checks that the input is a single TLV, limits which tags may be written, then
     * sends 0x46 with the prefix and the TLV bytes.
     */
    public void updateTerminalSetting(String tlv) {
    	Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.updateTerminalSetting(tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateTerminalSetting(tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// 480 hex characters, 240 bytes, is the longest TLV accepted. The string must also have
    	// even length and be hex.
    	if (tlv.length() > 480) {
    		notifyError(Error.INPUT_OUT_OF_RANGE, "");
    		return;
    	}
    	else if (tlv.length()%2 != 0) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	else if (!HexUtil.isHexString(tlv)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
    	
    	// Exactly one decoded tag is allowed: more is INPUT_INVALID, and none is reported as
    	// TLV_INCORRECT.
    	Hashtable<String, String> dataInHashtable = TlvParser.decode(tlv);
    	if (dataInHashtable.size() > 1) {
    		notifyError(Error.INPUT_INVALID, "Multiple TLV");
    		return;
    	}
    	else if (dataInHashtable.size() == 0) {
    		notifyUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
    		return;
    	}
    	
    	Object[] temp = dataInHashtable.keySet().toArray();
    	Arrays.sort(temp);
    	for (Object obj : temp) {
    		String tag = ((String)obj).toString();
    		int val = 0;
			try {
				// The tag as a number, used for the range check below.
				val = Integer.parseInt(tag, 16);
			} catch (Exception e) {
	    		notifyError(Error.INPUT_INVALID, "");
			}
    		if (tag.equalsIgnoreCase("9F01")
    		        ||tag.equalsIgnoreCase("9F1A") 
    		        ||tag.equalsIgnoreCase("5F2A")
    		        ||tag.equalsIgnoreCase("5F36")
    		        ||tag.equalsIgnoreCase("9F4E")
    		        ||tag.equalsIgnoreCase("9F16") 
    		        ||tag.equalsIgnoreCase("9F1C")
    		        ||tag.equalsIgnoreCase("DF8238") 
    		        ||tag.equalsIgnoreCase("DF8272")
    		        ||tag.equalsIgnoreCase("DF8273") 
    		        ||tag.equalsIgnoreCase("DF8274")
    		        ||tag.equalsIgnoreCase("DF8275") 
    		        ||tag.equalsIgnoreCase("DF8276")
    		        ||tag.equalsIgnoreCase("DF8277") 
    		        ||tag.equalsIgnoreCase("DF8367")
    		        ||tag.equalsIgnoreCase("DF8370")
    		        ||tag.equalsIgnoreCase("DF837B")
					||tag.equalsIgnoreCase("DFDF02")
					||tag.equalsIgnoreCase("DFDF05")
					||tag.equalsIgnoreCase("DFDF45")
					||tag.equalsIgnoreCase("DFDF46"))
			{
				String tagData = dataInHashtable.get(tag);
				// Lengths count hex characters, two per byte, so 9F01 needs 12 characters for its
				// 6 bytes, as the messages say. Listed tags without a check here are accepted at
				// any length.
				if (tag.equalsIgnoreCase("9F01")) { 
					// Acquirer Identifier
					if (tagData.length() != 12) {
						notifyError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");	
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1A")) { 
					// Terminal Country Code
					if (tagData.length() != 4) {
						notifyError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F2A")) { 
					// Transaction Currency Code
					if (tagData.length() != 4) {
						notifyError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F36")) { 
					// Transaction Currency Exponent
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F16")) { 
					// Merchant Identifier
					if (tagData.length() != 30) {
						notifyError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1C")) { 
					// Terminal Identification
					if (tagData.length() != 16) {
						notifyError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8367")) { 
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8370")) { 
					// DF8370 takes one byte or four.
					if (tagData.length() != 2 && tagData.length() != 8) {
						notifyError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF837B")) { 
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			}
			else {
				// any other tag must lie within DF8400 to DF847F
				if (!(val >= 0xDF8400 && val <= 0xDF847F)) {
					// For example DF8401 is in range and may be written, while DF8500 is refused
					// with TAG_NOT_ALLOWED_TO_ACCESS.
					notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}
    	}
    	if( !HexUtil.isHexString( tlv ) ) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexUtil.hexToBytes( tlv );
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	baos.write(data, 0, data.length);
    	
    	audioWorker.reset();
    	if (!sendCommand(new CommandResponse((byte)0x46, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    public void updateWiFiSettings(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateWiFiSettings(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * AID reads exist only through a driver.
     */
    public void readAID(String appIndex) {
    	Logger.debug("[BBDeviceController] [readAID] appIndex : " + appIndex);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readAID is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readAID(appIndex);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void readGprsSettings() {
    	Logger.debug("[BBDeviceController] [readGprsSettings]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readGprsSettings();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * Plain path: one even-length hex tag, allowed when it is in the same list as
     * updateTerminalSetting plus 9F33 and 9F35, or in the DF8400 to DF847F range. It is then sent
     * as 0x48 with the prefix.
     */
    public void readTerminalSetting(String tag) {
    	Logger.debug("[BBDeviceController] [readTerminalSetting] tag : " + tag);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.readTerminalSetting(tag);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readTerminalSetting(tag);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	if ((tag.length() == 0 || tag.length() % 2 != 0)) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	else if (!HexUtil.isHexString(tag)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
    	
    	// HexUtil.splitTags must find exactly one tag; more is INPUT_INVALID and none is
    	// TLV_INCORRECT.
    	List<String> tagList = HexUtil.splitTags(tag);
    	if (tagList.size() > 1) {
    		notifyError(Error.INPUT_INVALID, "Multiple Tags");
    		return;
    	}
    	else if (tagList.size() == 0) {
    		notifyReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
    		return;
    	}
    	
    	int val = 0;
		try {
			val = Integer.parseInt(tag, 16);
		} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
		}
	
	
		if (	tag.equalsIgnoreCase("9F01") 
				||tag.equalsIgnoreCase("9F1A")
				||tag.equalsIgnoreCase("5F2A")
				||tag.equalsIgnoreCase("5F36")
				||tag.equalsIgnoreCase("9F4E")
				||tag.equalsIgnoreCase("9F16")
				||tag.equalsIgnoreCase("9F1C")
				||tag.equalsIgnoreCase("DF8238")
				||tag.equalsIgnoreCase("DF8272")
				||tag.equalsIgnoreCase("DF8273")
				||tag.equalsIgnoreCase("DF8274")
				||tag.equalsIgnoreCase("DF8275")
				||tag.equalsIgnoreCase("DF8276")
				||tag.equalsIgnoreCase("DF8277")
				||tag.equalsIgnoreCase("9F33")
				||tag.equalsIgnoreCase("9F35")
				||tag.equalsIgnoreCase("DF8367")
				||tag.equalsIgnoreCase("DF8370")
				||tag.equalsIgnoreCase("DF837B")
				||tag.equalsIgnoreCase("DFDF02")
				||tag.equalsIgnoreCase("DFDF05")
				||tag.equalsIgnoreCase("DFDF45")
				||tag.equalsIgnoreCase("DFDF46"))
		{
		}	
	else {
		// any other tag must lie within DF8400 to DF847F
		if (val >= 0xDF8400 && val <= 0xDF847F) {
		}
		else {
			notifyReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
			return;
		}
	}
    	
		if( !HexUtil.isHexString( tag ) ) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexUtil.hexToBytes( tag );
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	baos.write(data, 0, data.length);
    	
    	audioWorker.reset();
		if (!sendCommand(new CommandResponse((byte)0x48, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    public void readWiFiSettings() {
    	Logger.debug("[BBDeviceController] [readWiFiSettings]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readWiFiSettings();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
	/**
	 * Built in the constructor with 3000. Several plain-path commands start it just before
	 * sending, among them 0x2C, 0x6E, 0x64, 0x26 and 0x78.
	 */
	private static CommandTimer commandTimer = null;

	/**
	 * Both this and getEmvCardNumber send 0x2C. cardNumberRequested is set first on every path and
	 * tells notifyEmvCardDataResult whether to pass on the raw TLV or the masked number.
	 */
	public void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");
		cardNumberRequested = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvCardData();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvCardData();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x2C, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");
		cardNumberRequested = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvCardNumber();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvCardNumber();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x2C, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Plain path: command 0x6E with the prefix.
	 */
	public void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getCAPKList();
		}
		else if (bbdevice001Active) {
			bleDriver.getCAPKList();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x6E, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Sends 0x64 with the prefix and one DF824A TLV holding the location. An odd-length location
	 * gets a leading zero, so "3" is sent as the byte 03. HexUtil.isValidCapkInput must accept the
	 * location first.
	 */
	public void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getCAPKDetail(location);
		}
		else if (bbdevice001Active) {
			bleDriver.getCAPKDetail(location);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			if (!HexUtil.isHexString(location)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("location", location);
			if (!HexUtil.isValidCapkInput(data)) {
				notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			tempString = location;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824A" + HexUtil.encodeLength(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!HexUtil.isHexString(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = HexUtil.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			// Writes inputString.length()/2 bytes, the whole decoded TLV.
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x64, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Finds the CAPK location for the given RID and index.
	 * 
	 * @param data <br />
	 * Format: <br />
	 * Key: rid <br /> Value: RID (hex string) <br /><br />
	 * Key: index <br /> Value: Index <br /><br />
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.findCAPKLocation(data);
		}
		else if (bbdevice001Active) {
			bleDriver.findCAPKLocation(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String inputString = "";
			String tlvString	= "";
			String tempString = "";

			String rid = data.get("rid");
			String index = data.get("index");
			if ((rid == null) || (index == null)) {
				notifyError(Error.INPUT_INVALID,"");
				return;
			}
			if (!HexUtil.isValidCapkInput(data)) {
				notifyError(Error.INPUT_INVALID, "Invalid input");
				return;
			}
			tempString = index;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "9F22" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = rid;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824B" + HexUtil.encodeLength(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!HexUtil.isHexString(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = HexUtil.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x66, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The plain path checks the format and compares the checksum from HexUtil.calculateChecksum
	 * with capk.checksum. It builds seven TLVs in a fixed order and sends them in 240-byte chunks
	 * through sendPayloadChunk, starting with chunk 0.
	 */
	public void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + HexUtil.capkToString(capk));
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.updateCAPK(EnumConverter.toInternalCapk(capk));
		}
		else if (bbdevice001Active) {
			bleDriver.updateCAPK(HexUtil.convertCapk(capk));
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			if (!HexUtil.isValidCapk(capk)) {
				notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			}
			else if (!HexUtil.calculateChecksum(capk).equalsIgnoreCase(capk.checksum)) {
				notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}

			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			// Each field is padded to even length and written as tag, HexUtil.encodeLength of its
			// byte count, and value.
			tempString = capk.location;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824A" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.rid;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824B" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.index;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "9F22" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.exponent;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824D" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.size;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF8250" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.modulus;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824E" + HexUtil.encodeLength(tempString.length()/2) + tempString;
			tempString = capk.checksum;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF824F" + HexUtil.encodeLength(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!HexUtil.isHexString(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// The bytes wait in cachedData. handleResponse sends each following chunk when a 0x68
			// reply arrives, and the update ends when sendPayloadChunk finds nothing left.
			cachedData = HexUtil.hexToBytes(inputString);
			chunkIndex = 0;
			sendPayloadChunk();
		}
	}

	/**
	 * Plain path: command 0x6A with the prefix.
	 */
	public void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvReportList();
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvReportList();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x6A, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Plain path: one DF24 TLV with the index, padded to even length, sent as 0x6C.
	 */
	public void getEmvReport(String applicationIndex) {
		Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.getEmvReport(applicationIndex);
		}
		else if (bbdevice001Active) {
			bleDriver.getEmvReport(applicationIndex);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String inputString = "";
			String tlvString	= "";

			String tempString = "";
			tempString = applicationIndex;
			if (tempString.length()%2 != 0)
				tempString = "0" + tempString;
			tlvString += "DF24" + HexUtil.encodeLength(tempString.length()/2) + tempString;

			inputString = tlvString;
			if (!HexUtil.isHexString(inputString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] commandData = HexUtil.hexToBytes(inputString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandPrefix);
			baos.write(commandData, 0, inputString.length()/2);
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x6C, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * There is no plain-path PIN encryption; without audio or a driver CMD_NOT_AVAILABLE is
	 * reported.
	 */
	public void encryptPin(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptPin]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.encryptPin(data);
		}
		else if (bbdevice001Active) {
			bleDriver.encryptPin(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * The audio and driver paths convert the enum values in the caller's table in place, and a
	 * value of the wrong type fails the cast and is reported as INPUT_INVALID. The plain path
	 * reads only the data entry.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptDataWithSettings]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", EnumConverter.toInternalEncryptionMethod((EncryptionMethod)data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", EnumConverter.toInternalKeySource((EncryptionKeySource)data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", EnumConverter.toInternalPaddingMethod((EncryptionPaddingMethod)data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", EnumConverter.toInternalKeyUsage((EncryptionKeyUsage)data.get("keyUsage")));
				}
				audioChannel.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
			return;
		}
		else if (bbdevice001Active) {
			try {
				// Same in-place conversion as the audio branch, but through the HexUtil
				// converters for the bbdevice001 driver.
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", HexUtil.toEncryptionAlgorithm((EncryptionMethod)data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", HexUtil.toKeySourceType((EncryptionKeySource)data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", HexUtil.toPaddingScheme((EncryptionPaddingMethod)data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", HexUtil.toKeyType((EncryptionKeyUsage)data.get("keyUsage")));
				}
				bleDriver.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
			return;
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
			return;
		}
		else {
			commandTimer.start();

			if (!data.containsKey("data")) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			String dataString = "";
			try {
				dataString = (String)data.get("data");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			// The data must be a multiple of 16 hex characters, eight bytes. For example 32
			// characters make 16 bytes, which fit in one chunk of either size.
			if (dataString.length()%16 != 0) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			else if (!HexUtil.isHexString(dataString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// encrypt
			encryptedData = HexUtil.hexToBytes(dataString);
			// Starts from the first chunk; sendFirmwareChunk sends it as command 0x42.
			chunkIndex = 0;
			sendFirmwareChunk();
		}
	}

	/**
	 * The plain path takes either a data string, sent as a DF827D TLV under 0xA2, or an index,
	 * encrypted key and check value sent under 0x90. The data form wins when both are given.
	 * isUpdating is set once either command is sent without a busy result.
	 */
	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [injectSessionKey]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
		}
		else if (bbdevice001Active) {
			bleDriver.injectSessionKey(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			String dataString = data.get("data");
			String keyIndex = data.get("index");
			String encryptedSK = data.get("encSK");
			String kcv = data.get("kcv");

			if ((dataString != null) && !dataString.equals("")) {
				commandTimer.start();
				String inputString = "";
				String tlvString	= "";
				String tempString = "";

				Object dataObject = data.get("data");
				if (dataObject != null) {
					tempString = HexUtil.encodeTlv(dataObject, "DF827D");
					if (tempString == null) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
					tlvString += tempString;
				}

				inputString = tlvString;
				if (!HexUtil.isHexString(inputString)) {
					notifyError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] commandData = HexUtil.hexToBytes(inputString);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandPrefix);
				baos.write(commandData, 0, commandData.length);
				if (!sendCommand(new CommandResponse((byte)0xA2, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
				else {
					isUpdating = true;
				}
			}
			else if ((keyIndex != null) && (encryptedSK != null) && (kcv != null) &&
					 !keyIndex.equals("") && !encryptedSK.equals("") && !kcv.equals("")) {

				int numKeyIndex;
				try {
					numKeyIndex = Integer.parseInt(keyIndex);
					// Index must be 0 to 4 and parse as a decimal number.
					if ((numKeyIndex < 0) || (numKeyIndex > 4)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] bSK;
				try {
					bSK = HexUtil.hexToBytes(encryptedSK);
					// The key must be 8 or 16 bytes and the check value 3 bytes.
					if ((bSK.length != 16) && (bSK.length != 8)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] bKcv;
				try {
					bKcv = HexUtil.hexToBytes(kcv);
					if (bKcv.length != 3) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				commandTimer.start();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The fixed header ends with one length byte covering the index, key and check
				// value: 16 + 3 + 1 = 20, 0x14, for a 16-byte key.
				byte[] tlvLengthHeader = HexUtil.hexToBytes("A8000101" + HexUtil.byteToHex((byte)(bSK.length + bKcv.length + 1)));
				baos.write(commandPrefix);
				baos.write(tlvLengthHeader, 0, tlvLengthHeader.length);
				baos.write(numKeyIndex);
				baos.write(bSK, 0, bSK.length);
				baos.write(bKcv, 0, bKcv.length);

				if (!sendCommand(new CommandResponse((byte)0x90, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
				else {
					isUpdating = true;
				}
			}
			else {
				notifyError(Error.INPUT_INVALID, "");
			}
		}
	}

	/**
	 * The audio codec gets no parameters; the plain path sends 0x26 with the prefix.
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [powerOnIcc]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.powerOnIcc();
		}
		else if (bbdevice001Active) {
			bleDriver.powerOnIcc(data);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x26, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Plain path: 0x28 with the prefix.
	 */
	public void powerOffIcc() {
		Logger.debug("[BBDeviceController] [powerOffIcc]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.powerOffIcc();
		}
		else if (bbdevice001Active) {
			bleDriver.powerOffIcc();
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
		}
		else {
			commandTimer.start();
			if (!sendCommand(new CommandResponse((byte)0x28, new byte[]{commandPrefix}))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * apduLength may be a String or an Integer; any other type is INPUT_INVALID. On the audio path
	 * a missing length selects the one-argument codec call.
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [sendApdu] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data.containsKey("apdu")) {
				if (data.get("apdu") instanceof String) {
					String indata = (String)data.get("apdu");
					if (data.containsKey("apduLength")) {
						if (data.get("apduLength") instanceof String) {
							try {
								audioChannel.sendApdu(indata, Integer.parseInt((String)data.get("apduLength")));
							} catch (Exception e) {
								notifyError(Error.INPUT_INVALID, "");
							}
						}
						else if (data.get("apduLength") instanceof Integer) {
							audioChannel.sendApdu(indata, (Integer)data.get("apduLength"));
						}
						else {
							notifyError(Error.INPUT_INVALID, "");
						}
					}
					else {
						audioChannel.sendApdu(indata);
					}
				}
				else {
					notifyError(Error.INPUT_INVALID, "");
				}
			}
			else {
				notifyError(Error.INPUT_INVALID, "");
			}
		}
		else if (bbdevice001Active) {
			bleDriver.sendApdu(data);
		}
		else {
			String apduString = "";
			if (!data.containsKey("apdu") || !(data.get("apdu") instanceof String)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			apduString = (String)data.get("apdu");
			int apduLength = 0;
			if (data.containsKey("apduLength")) {
				if (data.get("apduLength") instanceof String) {
					try {
						apduLength = Integer.parseInt((String)data.get("apduLength"));
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				}
				else if (data.get("apduLength") instanceof Integer) {
					apduLength = (Integer)data.get("apduLength");
				}
				else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if ((apduString.length() == 0) || !HexUtil.isHexString(apduString)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			// send APDU
			if (data.containsKey("apduLength")) {
				// Records whether the caller gave a length.
				apduLengthMissing = false;
			}
			else {
				apduLengthMissing = true;
			}
			commandTimer.start();
			if (!HexUtil.isHexString(apduString)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// two-byte big-endian APDU length before the APDU bytes
			baos.write((byte)(apduLength>>8 & 0xFF));
			// For a length of 261 the two bytes are 01 and 05; with no length given both are 00.
			baos.write((byte)((apduLength) & 0xFF));
			byte[] commandData = HexUtil.hexToBytes(apduString);
			baos.write(commandData, 0, commandData.length);
			// No command prefix is written; the payload starts with the length and the command is
			// 0x78.
			if (!sendCommand(new CommandResponse((byte)0x78, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Plain path: the payload is the prefix, 00, FA and, when a vendor token is given, a DF8303
	 * TLV holding 00. The token itself is stored with setDeviceAddress and is not sent. A failed
	 * 0x50 reply on Bluetooth makes handleResponse send the resend byte.
	 */
	public void initSession(String vendorToken) {
		Logger.debug("[BBDeviceController] [initSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.initSession(vendorToken);
		}
		else if (bbdevice001Active) {
			bleDriver.initSession(vendorToken);
		}
		else if ((connectionMode == ConnectionModeInternal.AUDIO) && (audioDriver.isDeviceDetected() == false)) {
			notifyNoAudioDeviceDetected();
			return;
		}
		else {
			commandTimer.start();
			String inputString = "";
			String tlvString	= "";
			String tempString = "";

			byte[] commandData = null;

			try {
				if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
					tempString = "00";
					tempString = HexUtil.encodeTlv(tempString, "DF8303");
					if (tempString == null) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
					tlvString += tempString;
				}
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			setDeviceAddress(vendorToken);
			commandData = HexUtil.hexToBytes(tlvString);
			// command prefix and two header bytes, then the TLV data
			byte[] newBurstBytes = new byte[3+commandData.length];
			System.arraycopy(commandData, 0, newBurstBytes, 3, commandData.length);
			newBurstBytes[0] = commandPrefix;
			newBurstBytes[1] = (byte)0x00;
			newBurstBytes[2] = (byte)0xFA;
			sendCommand(new CommandResponse((byte)0x50, newBurstBytes));
		}
	}

	private static boolean cardNumberRequested = false;
	protected static boolean apduLengthMissing = false;

	/**
	 * On the plain path this checks only the stored session token, not the reader.
	 */
	public boolean isSessionInitialized() {
		Logger.debug("[BBDeviceController] [isSessionInitialized]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioChannel.isSessionInitialized();
		}
		else if (bbdevice001Active) {
			return bleDriver.isSessionInitialized();
		}

		if ((sessionToken == null) || sessionToken.equalsIgnoreCase("")) {
			return false;
		}
		return true;
	}

	/**
	 * The plain path calls reset, which clears deviceAddress, the token and CommandResponse's key.
	 */
	public void resetSession() {
		Logger.debug("[BBDeviceController] [resetSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.resetSession();
		}
		else if (bbdevice001Active) {
			bleDriver.resetSession();
		}
		else {
			reset();
		}
	}

	/**
	 * Always goes to the audio codec, whatever the mode.
	 */
	public void startAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
		audioChannel.startAudioAutoConfig();
	}

	public void cancelAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
		audioChannel.cancelAudioAutoConfig();
	}

	public void setAudioAutoConfig(String settings) {
		Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
		audioChannel.setAudioAutoConfig(settings);
	}

	public void resetAudioConfig() {
		Logger.debug("[BBDeviceController] [resetConfig]");
		audioChannel.resetAudioConfig();
	}

	/**
	 * Starts the process for detecting NFC tag.
	 * 
	 * @param data
	 *            settings for NFC detection. The key vasTerminalMode may hold a {@link VASTerminalMode}.
	 */
	@SuppressWarnings("unchecked")
	public void startNfcDetection(Hashtable<String, Object> data) {
		// Converts vasTerminalMode in the caller's own table before forwarding; nfcDataExchange
		// works on a copy instead.
		Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				EmvDefinitions.VasTerminalMode bbmode = EnumConverter.toInternalVasTerminalMode(mode);
				if (bbmode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", bbmode);
			}
			audioChannel.startNfcDetection(data);
		} else if (bbdevice001Active) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				CalibrationListener.VasTerminalMode bbmode = HexUtil.toVasTerminalMode(mode);
				if (bbmode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", bbmode);
			}
			bleDriver.startNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Starts barcode reader.
	 */
	public void startBarcodeReader() {
		Logger.log("[BBDeviceController] [startBarcodeReader]");
		// The barcode reader is used whatever the connection mode.
		barcodeReader.start();
	}

	/**
	 * Stops barcode reader.
	 */
	public void stopBarcodeReader() {
		Logger.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stop();
	}

	/**
	 * Gets the barcode from internal barcode reader.
	 * 
	 * @return the result reported by the barcode reader.
	 */
	public boolean getBarcode() {
		Logger.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stops detecting NFC tag.
	 * 
	 * @param data
	 *            settings passed on to the device.
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.stopNfcDetection(data);
		} else if (bbdevice001Active) {
			bleDriver.stopNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Exchanges data between application and NFC tag.
	 * 
	 * @param data
	 *            data for the exchange. The key readNdefRecord may hold a {@link ReadNdefRecord}.
	 */
	@SuppressWarnings("unchecked")
	public void nfcDataExchange(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// A shallow clone, so only readNdefRecord is replaced and the caller's table keeps its
			// enum value.
			Hashtable<String, Object> dataClone = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataClone.put("readNdefRecord", EnumConverter.toInternalNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
			}
			audioChannel.nfcDataExchange(dataClone);
		} else if (bbdevice001Active) {
			Hashtable<String, Object> dataClone = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataClone.put("readNdefRecord", HexUtil.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
			}
			bleDriver.nfcDataExchange(dataClone);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Powers down the device.
	 */
	public void powerDown() {
		Logger.log("[BBDeviceController] [powerDown]");
		// Power down exists only through a driver.
		if (bbdevice001Active) {
			bleDriver.powerDown();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Puts the device on standby.
	 */
	public void enterStandbyMode() {
		Logger.log("[BBDeviceController] [enterStandbyMode]");
		if (bbdevice001Active) {
			bleDriver.enterStandbyMode();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Updates the LED status on the device.
	 * 
	 * @param data
	 *            entries whose keys start with ledIndex, each a Hashtable whose key mode may hold a {@link LEDMode}.
	 */
	@SuppressWarnings("unchecked")
	public void controlLED(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [controlLED] data : " + data);
		if (bbdevice001Active) {
			Object[] input = data.keySet().toArray();
			Arrays.sort(input); // ensure index order
			for (Object key : input) {
				// Keys sort as strings, so ledIndex10 comes before ledIndex2.
				if (((String) key).startsWith("ledIndex")) {
					// The nested table is changed in place, so the caller's entries end up holding
					// the driver's mode type.
					Hashtable<String, Object> ledIndex = (Hashtable<String, Object>) data.get((String) key);
					if (ledIndex.containsKey("mode")) {
						LEDMode mode;
						try {
							mode = (LEDMode) ledIndex.get("mode");
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						CalibrationListener.LedMode bbmode = HexUtil.toLedMode(mode);
						if (bbmode == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						ledIndex.put("mode", bbmode);
						data.put((String) key, ledIndex);
					}
				}
			}
			bleDriver.controlLED(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether a device is connected.
	 */
	public void isDeviceHere() {
		Logger.log("[BBDeviceController] [isDeviceHere]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.isDeviceHere();
		} else if (bbdevice001Active) {
			bleDriver.isDeviceHere();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether the audio device is plugged.
	 * 
	 * @return boolean value that indicates whether the audio device is plugged.
	 */
	public boolean isAudioDevicePlugged() {
		Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
		// Returns false once releaseBBDeviceController has cleared the codec.
		if (audioChannel != null) {
			return audioChannel.isDevicePlugged();
		} else {
			return false;
		}
	}

	/**
	 * Gets the current API version.
	 * 
	 * @return current API version String.
	 */
	public static String getApiVersion() {
		String retValue = "3.2.4";
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + retValue);
		return retValue;
	}

	/**
	 * Gets the connection mode of the connector class in current session.
	 * 
	 * @return connection mode of the connector class in current session.
	 */
	public ConnectionMode getConnectionMode() {
		// Both Bluetooth kinds report BLUETOOTH, so callers cannot tell classic from low energy
		// here.
		ConnectionMode retValue = ConnectionMode.NONE;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			retValue = ConnectionMode.AUDIO;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			retValue = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			retValue = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			retValue = ConnectionMode.NONE;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
			retValue = ConnectionMode.SERIAL;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			retValue = ConnectionMode.USB;
		} else {
			retValue = ConnectionMode.NONE;
		}
		Logger.log("[BBDeviceController] [getConnectionMode] result : " + retValue);
		return retValue;
	}

	protected ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}

	/**
	 * Converts a bitmap into printer graphic commands.
	 * A bitmap wider than 384 pixels is rejected. A pixel with alpha value lesser than 50 is printed as white.
	 * Of the run-length and the column-packed encodings, the shorter one is returned.
	 * 
	 * @param bitmap
	 *            the bitmap to be converted.
	 * @param threshold
	 *            pixels whose average of red, green and blue is below this value are printed black.
	 * @return the byte array of bitmap graphic printing commands, or null if the bitmap is too wide.
	 */
	public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

		byte[] invalidRetValue = null;
		// 384 pixels wide at most. The width is still written as two bytes, low byte first.
		if (bitmap.getWidth() > 384) {
			return invalidRetValue;
		}

		// First encoding: for each row, the header 1B 2A 43, the width low then high, the run
		// lengths, then a newline.
		ByteArrayOutputStream outputStreamV2 = new ByteArrayOutputStream();
		// One byte per pixel, 1 for dark and 0 otherwise, kept to build the column-packed form
		// below.
		byte[] bitonalLine = new byte[bitmap.getWidth() * bitmap.getHeight()];
		int count = 0;
		boolean isWhite = false;

		for (int y = 0; y < bitmap.getHeight(); y++) {
			// Each row starts counting light pixels, so its first run byte is the length of the
			// leading light run, 0 when the row starts dark.
			isWhite = false;
			outputStreamV2.write(HexUtil.hexToBytes("1B2A43"), 0, HexUtil.hexToBytes("1B2A43").length);
			outputStreamV2.write((byte) bitmap.getWidth());
			outputStreamV2.write((byte) (bitmap.getWidth() >> 8));

			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);

				if ((pixel >> 24 & 0xff) >= 50) {
					// Dark means the average of red, green and blue is below threshold; for
					// example (10 + 20 + 30) / 3 = 20 is dark against a threshold of 128.
					if (((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3 < threshold) {
						bitonalLine[x + (y * bitmap.getWidth())] = 1;
						// isWhite is set while counting dark pixels. A run longer than 255 is
						// written as 255 followed by a zero-length run of the other kind, and
						// counting goes on.
						if (isWhite == true) {
							count++;
							if (count > 255) {
								outputStreamV2.write(255);
								outputStreamV2.write(0);
								count -= 255;
							}
						} else {
							// A change of kind writes the finished run and starts the new one at
							// 1.
							isWhite = true;
							outputStreamV2.write((byte) count);
							count = 0;
							count++;
						}
					} else {
						bitonalLine[x + (y * bitmap.getWidth())] = 0;
						if (isWhite == false) {
							count++;
							if (count > 255) {
								outputStreamV2.write(255);
								outputStreamV2.write(0);
								count -= 255;
							}
						} else {
							isWhite = false;
							outputStreamV2.write((byte) count);
							count = 0;
							count++;
						}
					}
				} else {
					bitonalLine[x + (y * bitmap.getWidth())] = 0;
					if (isWhite == false) {
						count++;
						if (count > 255) {
							outputStreamV2.write(255);
							outputStreamV2.write(0);
							count -= 255;
						}
					} else {
						isWhite = false;
						outputStreamV2.write((byte) count);
						count = 0;
						count++;
					}
				}
			}
			// The last run of the row is written unless it is empty. A row of 300 light pixels
			// gives 255, 0, 45.
			if (count > 0) {
				outputStreamV2.write((byte) count);
				count = 0;
			}
			outputStreamV2.write('\n');
		}

		byte[] v2bytes = outputStreamV2.toByteArray();

		// Second encoding: each byte holds eight rows of one column, with the top row in the high
		// bit. Rows past the bitmap height stay 0.
		byte[] bitonal = new byte[bitmap.getWidth() * (int) Math.ceil(bitmap.getHeight() / 8.0)];
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < (int) Math.ceil(bitmap.getHeight() / 8.0); y++) {
				for (int i = 0; i < 8; i++) {
					if (y * 8 + i < bitmap.getHeight()) // skip the padding rows past the bitmap's height
					{
						bitonal[x + (bitmap.getWidth() * y)] |= ((bitonalLine[x + (bitmap.getWidth() * (y * 8 + i))]) << (7 - i));
					}
				}
			}
		}
		
		outputStreamV2.reset();
		// One command per band of 8 rows: the header 1B 2A 00, the width low and high, the width
		// bytes and a newline. A 10 by 20 bitmap takes 3 bands of 16 bytes, 48 in all.
		for (int i = 0; i < bitonal.length / bitmap.getWidth(); i++) {
			outputStreamV2.write(HexUtil.hexToBytes("1B2A00"), 0, HexUtil.hexToBytes("1B2A00").length);
			outputStreamV2.write((byte) bitmap.getWidth());
			outputStreamV2.write((byte) (bitmap.getWidth() >> 8));
			byte[] bitonalSlice = new byte[bitmap.getWidth()];
			System.arraycopy(bitonal, i * bitmap.getWidth(), bitonalSlice, 0, bitonalSlice.length);
			outputStreamV2.write(bitonalSlice, 0, bitonalSlice.length);
			outputStreamV2.write('\n');
		}
		byte[] v1bytes = outputStreamV2.toByteArray();
		
		// The shorter output wins, and on a tie the column-packed bytes are returned.
		if (v2bytes.length < v1bytes.length) {
			return v2bytes;
		} else {
			return v1bytes;
		}
	}

	/**
	 * Converts barcode data into printer commands.
	 * 
	 * @param barcodeData
	 *            data that includes the barcode information.
	 * 
	 * Key:    <i>Name</i> - Description - Input type <ul>
	 * <li>barcodeDataString - barcode data - String
	 * <li>barcodeHeight - The height of the barcode - String
	 * <li>barcodeType - type of barcode - String: ('39', '128')
	 * </ul>
	 * 
	 * @return the byte array of barcode printing commands, or null if the input is invalid.
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);

		byte[] invalidRetValue = null;

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeightString = barcodeData.get("barcodeHeight");
		String barcodeTypeString = barcodeData.get("barcodeType");

		// Data, height and type must all be present and the data non-empty. A height that is not
		// an integer also gives null.
		if (barcodeDataString == null) {
			return invalidRetValue;
		}
		if (barcodeHeightString == null) {
			return invalidRetValue;
		}
		if (barcodeTypeString == null) {
			return invalidRetValue;
		}
		if (barcodeDataString.equals("")) {
			return invalidRetValue;
		}

		int barcodeHeight;
		try {
			barcodeHeight = Integer.parseInt(barcodeHeightString);
		} catch (Exception e) {
			return invalidRetValue;
		}

		String bitstring = "";

		if (barcodeTypeString.equals("39")) {
			// Code 39: a start pattern, then each character's pattern from AudioChannel followed
			// by one 0 gap, then the end pattern. A character outside code39Map gives null.
			bitstring += "1001011011010";

			for (int i = 0; i < barcodeDataString.length(); i++) {
				char c = barcodeDataString.charAt(i);

				if (AudioChannel.code39Map.containsKey(c)) {
					int index = AudioChannel.code39Map.get(c);
					String code = AudioChannel.code39Patterns[index];
					bitstring += code;
					bitstring += "0";
				} else {
					return invalidRetValue;
				}
			}
			bitstring += "100101101101"; // end

			// 384 bits is the widest pattern accepted, the same limit as the image width.
			if (bitstring.length() > 384) {
				return invalidRetValue;
			}

			return HexUtil.toBarcodeCommand(bitstring, barcodeHeight);
		} else if (barcodeTypeString.equals("128")) {
			// Code 128: the start pattern, the character patterns without gaps, a check pattern
			// and the end pattern.
			bitstring += "11010010000";

			int check = 104; // start code is 104
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char c = barcodeDataString.charAt(i);

				if (AudioChannel.code128Map.containsKey(c)) {
					int index = AudioChannel.code128Map.get(c);
					String code = AudioChannel.code128Patterns[index];
					bitstring += code;

					// Each character's map index is weighted by its 1-based position. With indexes
					// 33 and 34 the sum is 104 + 33 + 68 = 205, and 205 % 103 = 102 picks the
					// check pattern.
					check += index * (i + 1);
				} else {
					return invalidRetValue;
				}
			}

			int index = check % 103;
			String code = AudioChannel.code128Patterns[index];
			bitstring += code;

			bitstring += "1100011101011"; // end
			// Same 384-bit limit as Code 39.
			if (bitstring.length() > 384) {
				return invalidRetValue;
			}

			return HexUtil.toBarcodeCommand(bitstring, barcodeHeight);
		} else {
			return invalidRetValue;
		}
	}

	/**
	 * Encodes the string as big-endian UTF-16 bytes behind a 1C 55 header and a little-endian length.
	 * 
	 * @param s
	 *            the String to be sent.
	 * @return the command bytes, or an empty array if s is null.
	 */
	public static byte[] getUnicodeCommand(String s) {
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + s);
		if (s == null) {
			return new byte[0];
		}

		// Two bytes per UTF-16 unit, high byte first; a character outside the basic plane counts
		// as two units.
		byte[] bytes = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			bytes[i * 2] = (byte) ((c >> 8) & 0xFF);
			bytes[i * 2 + 1] = (byte) (c & 0xFF);
		}

		byte[] retValue = new byte[4 + bytes.length];
		retValue[0] = (byte) 0x1C;
		retValue[1] = (byte) 0x55;
		// The length is the byte count, low byte first, so "AB" gives 1C 55 04 00 00 41 00 42.
		retValue[2] = (byte) (bytes.length & 0xFF);
		retValue[3] = (byte) ((bytes.length >> 8) & 0xFF);
		System.arraycopy(bytes, 0, retValue, 4, bytes.length);
		return retValue;
	}

	/**
	 * Starts serial communication.
	 */
	public void startSerial() {
		Logger.log("[BBDeviceController] [startSerial]");
		Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// The permission is checked before the mode, so a missing permission is reported even
		// while another link is open. Before API 21 the check always passes.
		if (!hasBbposPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Only from NONE. The mode is set at once, so a second start is refused, and
		// startConnection builds the serial driver on the main thread.
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.SERIAL);
			startConnection();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		}
	}

	/**
	 * Stops serial communication.
	 */
	public void stopSerial() {
		Logger.log("[BBDeviceController] [stopSerial]");

		if (!hasBbposPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Stops the serial driver if one exists and sets the mode back to NONE.
		if (connectionMode == ConnectionModeInternal.SERIAL) {
			if (bleDriver != null) {
				bleDriver.stopSerial();
			}
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		}
	}

	/**
	 * Starts audio communication.
	 */
	public void startAudio() {
		Logger.log("[BBDeviceController] [startAudio]");
		Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		// Checked before the mode, like the serial permission.
		if (!hasRecordAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.AUDIO);

			// Rebuilds the packet processor and the codec if release cleared them; audio is
			// started through the codec, not through startConnection.
			if (adapter == null) {
				adapter = new PacketProcessor(instance);
			}

			if (audioChannel == null) {
				audioChannel = EmvSwipeController2.getInstance(appContext, adapter);
			}
			audioChannel.startAudio();

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Stops audio communication and resets the session.
	 */
	public void stopAudio() {
		Logger.log("[BBDeviceController] [stopAudio]");
		if (!hasRecordAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// Resets the session through the codec before stopping audio, then sets the mode back
			// to NONE.
			resetSession();

			audioChannel.stopAudio();

			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Starts a USB connection to the device.
	 */
	public void startUsb() {
		Logger.log("[BBDeviceController] [startUsb]");
		Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// USB host needs API level 15 and the USB host system feature.
		if (Build.VERSION.SDK_INT < 15 || !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}

		if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.USB);
			// CONNECTING until onUsbConnected2 marks it CONNECTED; stopUsb refuses in between.
			setConnectionState(ConnectionState.CONNECTING);
			// Forgets the version an earlier reader reported.
			readerVersion = new byte[0];
			// Any old driver is stopped and released before the USB driver is built.
			stopConnection();
			startConnection();

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
		}
	}
	
	public void stopUsb() {
		Logger.log("[BBDeviceController] [stopUsb]");
		
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			
			// only if the connection is in USB mode.
			if (getConnectionModeInternal() == ConnectionModeInternal.USB) { 
				if (getConnectionState() == ConnectionState.CONNECTING) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					// Stops and releases the driver, then sets the mode back to NONE.
					stopConnection();
					setConnectionMode(ConnectionModeInternal.NONE);
				}
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO) {
					// audio is started
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
					// bluetooth 2 is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					// bluetooth 4 is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
				} else if (connectionMode == ConnectionModeInternal.SERIAL) {
					// serial is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
				} else if (connectionMode == ConnectionModeInternal.NONE) {
					// no connection
					notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
				}
			}
			
		} else {
			notifyError(Error.USB_NOT_SUPPORTED, "");
		}
	}
	
	/**
	 * Start BLE/BTv2 scanning.
	 * 
	 * @param deviceNamePrefix
	 * 				An array of device names to be scanned.
	 * @param scanTimeout
	 * 				The scan timeout; negative values are treated as 0.
	 */
	public void startBTScan(String[] deviceNamePrefix, int scanTimeout) {
		Logger.log("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);
		
		// The Bluetooth permission and then the location permission are checked, both before the
		// mode.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			
			// for all android versions
			scanBTv2(deviceNamePrefix, scanTimeout);
			
			// if android version is above 4.3
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Low-energy scanning also starts on API 18 and above when the phone has the
				// feature. It uses the same timeout, but the name prefixes are not passed to it.
				bluetoothController.scanLowEnergy(scanTimeout);
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}
	
	/**
	 * Starts the classic scan with the caller's name prefixes; startBTScan only calls it from
	 * NONE.
	 */
	private void scanBTv2(String[] deviceNamePrefix, int scanTimeout) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothController.scanClassic(deviceNamePrefix, scanTimeout);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}
	}
	
	
	
	/**
	 * Stop Bluetooth scanning started by {@link #startBTScan startBTScan}.
	 */
	public void stopBTScan() {
		Logger.log("[BBDeviceController] [stopScan]");

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// Cancels scanning through the Bluetooth controller and then posts onBTScanStopped to
			// the listener.
			stopScanInternal();
			
			// if android version is above 4.3, BLE is supported
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}
	
	/**
	 * Reports the stop to the listener whether or not a scan was running.
	 */
	private void stopScanInternal() {
		bluetoothController.cancelScan();
		onBT2ScanStopped();
	}

	/**
	 * Connect the device with the Bluetooth or Bluetooth low energy device.
	 * 
	 * @param bluetoothDevice
	 * 				The Bluetooth or Bluetooth low energy device to connect to.
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + HexUtil.describeDevice(bluetoothDevice));
		Logger.log("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// Scanning is cancelled before the connect starts.
			bluetoothController.cancelScan();
			
			// if android version is above 4.3
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				
			}
			
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// check the scanned device type
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					// if the device type is classic, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// if the device type is low energy, connect as bluetooth 2.0 when the controller returns a device for it
					BluetoothDevice deviceBtv2 = bluetoothController.findPairedClassicDevice(bluetoothDevice);
					if (deviceBtv2 == null) {
						// otherwise connect as bluetooth low energy
						connectBLE(bluetoothDevice);
					} else {
						connectBTv2(deviceBtv2);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					// if the device type is dual, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				} else {
					// if the device type is unknown, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				}
			} else {
				// else, connect as bluetooth 2.0
				connectBTv2(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}
	
	/**
	 * BLUETOOTH_2 is set before the controller connects, so a second connect while this one is
	 * running is refused.
	 */
	private void connectBTv2(BluetoothDevice device) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothController.connectClassic(device);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}
	
	/**
	 * Internal function, for development purposes.
	 * 
	 * @param bluetoothDevice
	 * 				The Bluetooth device to connect to.
	 * @param bluetoothSocket
	 * 				The Bluetooth socket to connect to.
	 */
	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		// Works like connectBTv2 but uses a device and socket the caller already holds.
		Logger.debug("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothController.startOnSocket(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}
	
	/**
	 * Disconnect bluetooth or Bluetooth low energy device.
	 */
	public void disconnectBT() {
		Logger.log("[BBDeviceController] [disconnectBT]");

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		// The classic case goes through disconnectBTv2 and the low-energy case through
		// disconnectBluetoothLe, each with its own mode checks.
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			disconnectBTv2();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				disconnectBluetoothLe();
			}
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}
	
	/**
	 * Sets the mode back to NONE right after asking the controller to disconnect.
	 */
	private void disconnectBTv2() {
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// When bbdevice001 is active, bleDriver.stopBluetooth and then bleDriver.release run while the mode
			// still reads BLUETOOTH_2, before the disconnect notification.
			if (bbdevice001Active == true) {
				bleDriver.stopBluetooth(null);
				bleDriver.release();
			}
			
			bluetoothController.disconnectClassic(NotifyID.NotifyOnBTv2Disconnected);
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
		}
	}
	
	@Deprecated
	private void connectBLE(BluetoothDevice device) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// As on the Bluetooth 2.0 path, the mode is set before the controller calls, so
				// overlapping connect requests are rejected. bluetoothController.stopScansForConnect runs before
				// connectLowEnergy(device).
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothController.stopScansForConnect();
				bluetoothController.connectLowEnergy(device);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}
	
	/**
	 * Internal function, for development purposes.
	 * 
	 * @param bluetoothGatt
	 * 				The Bluetooth gatt.
	 * @param bluetoothGattCharacteristic
	 * 				The Bluetooth gatt characteristic.
	 * @param myPipedInputStream
	 * 				The piped input stream.
	 * @param mSignalBackChannelRead
	 * 				The lock object.
	 */
	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object mSignalBackChannelRead) {
		Logger.debug("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + mSignalBackChannelRead);
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				// This works like connectBLE but uses the caller's GATT, characteristic, stream
				// and lock, and makes no stopScansForConnect() call first.
				bluetoothController.startOnGatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, mSignalBackChannelRead);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Internal function, for development purposes.
	 * 
	 * @param commands
	 * 				The command as a hex string.
	 */
	public void internalFunction3(String commands) {
		Logger.debug("[BBDeviceController] [internalFunction3] command : " + commands);
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// Raw commands go to the audio codec or the driver unchanged, as strings; only the
			// plain path checks them as hex.
			audioChannel.sendRawCommand(commands);
			return;
		}
		if (bbdevice001Active == true) {
			bleDriver.sendRawCommand(commands);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (!audioDriver.isReadyToSend()) {
				notifyNoAudioDeviceDetected();
				return;
			}
		}
		
		if (commands != null && !commands.equals("")) {
			if (!HexUtil.isHexString(commands)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// The payload is commandPrefix followed by the bytes HexUtil.hexToBytes returns, so two
			// returned bytes give a 3-byte payload inside a frame of type 0x90.
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the prefix is always
			// one byte.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(commandPrefix);
			byte[] commandBytes = HexUtil.hexToBytes(commands);
			out.write(commandBytes, 0, commandBytes.length);
			
			if (!sendCommand(new CommandResponse((byte) 0x90, out.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		} else {
			notifyError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Internal function, for development purposes.
	 */
	public void internalFunction4() {
		Logger.debug("[BBDeviceController] [internalFunction4]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// For audio this calls the codec's resetDevice instead of asking for info.
			audioChannel.resetDevice();
			return;
		}
		if (bbdevice001Active == true) {
			// Sets otaInfoRequested so the info reply goes to the OTA controller; getDeviceInfo
			// clears it again.
			otaInfoRequested = true;
			bleDriver.getDeviceInfo();
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (!audioDriver.isReadyToSend()) {
				notifyNoAudioDeviceDetected();
				return;
			}
		}
		
		audioWorker.reset();
		otaInfoRequested = true;
		
		// Same command as getDeviceInfo, 0x08 with the prefix; only the flag set above differs.
		sendCommand(new CommandResponse((byte) 0x08, new byte[]{commandPrefix}));
	}

	/**
	 * The controller posts every call it makes to these methods through a main-looper handler, so
	 * they run on the app's main thread.
	 */
	public interface BBDeviceControllerListener {
		public void onWaitingForCard(CheckCardMode checkCardMode);

		public void onWaitingReprintOrPrintNext();

		public void onBTReturnScanResults(List<BluetoothDevice> deviceList);

		public void onBTScanTimeout();

		public void onBTScanStopped();

		public void onBTConnected(BluetoothDevice bluetoothDevice);

		public void onBTDisconnected();

		public void onUsbConnected();

		public void onUsbDisconnected();

		public void onSerialConnected();

		public void onSerialDisconnected();

		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		public void onReturnCancelCheckCardResult(boolean isSuccess);

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		public void onReturnTransactionResult(TransactionResult transactionResult);

		public void onReturnBatchData(String tlv);

		public void onReturnReversalData(String tlvReversalDataFromVPOS);

		public void onReturnAmountConfirmResult(boolean isSuccess);

		public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> ksnAndEncryptedPIN);

		public void onReturnPrintResult(PrintResult printResult);

		/**
		 * The int is the selected account type passed by notifyAccountSelectionResult.
		 */
		public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int ksnAndEncryptedPIN);

		public void onReturnAmount(Hashtable<String, String> result);

		public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus resultHashtable);

		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnReadAIDResult(Hashtable<String, Object> resultHashtable);

		public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> resultHashtable);

		public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String result);

		public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> resultHashtable);

		public void onReturnEnableAccountSelectionResult(boolean isSuccess);

		public void onReturnEnableInputAmountResult(boolean isSuccess);

		public void onReturnCAPKList(List<CAPK> capkList);

		public void onReturnCAPKDetail(CAPK certificationAuthorityPublicKey);

		public void onReturnCAPKLocation(String tlv);

		public void onReturnUpdateCAPKResult(boolean isSuccess);

		public void onReturnEmvReportList(Hashtable<String, String> reportList);

		public void onReturnEmvReport(String tlvReport);

		public void onReturnDisableAccountSelectionResult(boolean isSuccess);

		public void onReturnDisableInputAmountResult(boolean isSuccess);

		public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phone);

		public void onReturnEmvCardDataResult(boolean isSuccess, String result);

		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		public void onReturnPowerOffIccResult(boolean isSuccess);

		public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

		public void onRequestSelectApplication(ArrayList<String> applicationList);

		public void onRequestSetAmount();

		public void onRequestPinEntry(PinEntrySource pinEntrySource);

		public void onRequestOnlineProcess(String tlvOnlineRequest);

		public void onRequestTerminalTime();

		public void onRequestDisplayText(DisplayText displayText);

		public void onRequestDisplayAsterisk(int asterisk);

		public void onRequestDisplayLEDIndicator(ContactlessStatus status);

        public void onRequestProduceAudioTone(ContactlessStatusTone statusTone);

		public void onRequestClearDisplay();

		public void onRequestFinalConfirm();

		/**
		 * The second parameter receives isReprint from notifyRequestPrintData.
		 */
		public void onRequestPrintData(int index, boolean isUserInterfaceRequired);

		public void onPrintDataCancelled();

		public void onPrintDataEnd();

		public void onBatteryLow(BatteryStatus batteryStatus);

		public void onAudioDevicePlugged();

		public void onAudioDeviceUnplugged();

		public void onError(Error errorState, String errorMessage);

		public void onSessionInitialized();

		public void onSessionError(SessionError sessionError, String errorMessage);

		public void onAudioAutoConfigProgressUpdate(double percentage);

		public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String mode);

		public void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);

		public void onNoAudioDeviceDetected();

		public void onDeviceHere(boolean isDeviceHere);

		public void onPowerDown();

		public void onPowerButtonPressed();

		public void onDeviceReset();

		public void onEnterStandbyMode();
		
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataExchangeResult);

		public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> nfcDetectCardInfo);
		
		public void onReturnControlLEDResult(boolean isSuccess, String str);
		
		public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> vasFlags);

		public void onRequestStartEmv();

		/**
		 * Barcode reader is connected
		 */
		public void onBarcodeReaderConnected();

		/**
		 * Barcode reader is disconnected
		 */
		public void onBarcodeReaderDisconnected();

		/**
		 * Barcode is returned by barcode reader.
		 */
		public void onReturnBarcode(String result);
	}

	/**
	 * Reacts to headset plug broadcasts. A plug with a microphone is reported as the audio device
	 * plugged, and the music volume is set to its maximum less a per-model offset. Anything else
	 * is reported as unplugged, and the music volume is set to 0.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {

		private boolean micConnected;
		BBDeviceController loggingController = BBDeviceController.this;
		private BBDeviceController controller = BBDeviceController.this;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// Counts as plugged only when both the state and the microphone extras are
				// non-zero, so a headset without a microphone is reported as unplugged.
				micConnected = (state!=0 && microphone!=0);

				final int deviceVolumeOffset;
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (micConnected) {
					controller.notifyAudioDevicePlugged();
					// Per-model amount subtracted from the maximum music volume
					int volumeOffset = 0;
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						volumeOffset = 4;
					} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
						volumeOffset = 3;
					} else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860")
							|| Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2")
							|| Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110")
							|| Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250")
							|| Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
						volumeOffset = 2;
					} else if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
							|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
							|| Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500")
							|| Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870")
							|| Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500")
							|| Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568")
							|| Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058")
							|| Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
						volumeOffset = 1;
					}
					deviceVolumeOffset = volumeOffset;
					// The wait before setting the volume differs. One model posts a task to the
					// main thread that sleeps 50 ms, three others wait 300 ms on a new thread, and
					// the rest sleep 50 ms on the thread running onReceive.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
						mainHandler.post(new Runnable() {
							public void run() {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)");
							}
						});
					} else if (Build.MODEL.equalsIgnoreCase("SPH-D600")
							|| Build.MODEL.equalsIgnoreCase("SPH-M830")
							|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)");
							}
						}).start();
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
					}
				} else {
					controller.notifyAudioDeviceUnplugged();
					// On unplug the same three models set volume 0 after 300 ms on a new thread,
					// while the others set it at once.
					if (Build.MODEL.equalsIgnoreCase("SPH-D600")
							|| Build.MODEL.equalsIgnoreCase("SPH-M830")
							|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
							}
						}).start();
					} else {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					}
				}
			}
		}

		private boolean isMicConnected() {
			return micConnected;
		}

	}

	/**
	 * With a driver active, the driver stops its scan and disconnects before the Bluetooth
	 * controller does; the mode is then set back to NONE.
	 */
	@Deprecated
	private void disconnectBluetoothLe() {
		if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT>=18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bbdevice001Active) {
					bleDriver.stopScanInternal();
					bleDriver.disconnect();
				}
				bluetoothController.disconnect();
				setConnectionMode(ConnectionModeInternal.NONE);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode==ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * Set the audio-device plugged detecting function to be enabled or
	 * disabled.
	 *
	 * @param detectDeviceChange
	 *            if
	 *            <ul>
	 *            <li>true - the audio-device plugged detecting function will be enabled.</li>
	 *            <li>false - the audio-device plugged detecting function will be disabled.</li>
	 *            </ul>
	 */
	public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
		// Passed straight to the audio codec, whatever the mode.
		audioChannel.setDetectDeviceChange(detectDeviceChange);
	}

	/**
	 * Get the audio-device plugged detecting function is enabled or disabled or
	 * not.
	 *
	 * @return
	 *         <ul>
	 *         <li>true - the audio-device plugged detecting function is
	 *         enabled.</li>
	 *         <li>false - the audio-device plugged detecting function is
	 *         disabled.</li>
	 *         </ul>
	 */
	public boolean getDetectAudioDevicePlugged() {
		boolean result = audioChannel.isDetectDeviceChange();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
		return result;
	}

	/**
	 * Helper function for decoding the hexadecimal TLV string into a hashtable
	 * for viewing its content.
	 *
	 * @param tlv
	 *            the hexadecimal TLV string (without spaces and new lines)
	 * @return a hashtable representing the content of the TLV string: (T,
	 *         [L][V])
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		// notifyEmvCardDataResult uses this to pull out maskedPAN.
		Logger.log("[BBDeviceController] [decodeTlv] tlv : " + tlv);
		return TlvParser.decode(tlv);
	}

	/**
	 * Helper function for encoding hashtable entries to hexadecimal TLV string.
	 *
	 * @param data
	 *            hashtable data for TLV encoding: (T, [L][V])
	 * @return a hexadecimal TLV string (without spaces and new lines)
	 */
	public static String encodeTlv(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [encodeTlv] data : " + data);
		// Encoding is done by CalibrationListener and decoding by TlvParser.
		return CalibrationListener.encodeTlv(data);
	}

	/**
	 * Enable or disable debug log output
	 *
	 * @param isEnabled
	 *            disable or enable the debug log output
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.log("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		// Also passes the current instance, which is null before the first getInstance call.
		Logger.setEnabled(isEnabled, instance);
	}

	/**
	 * Get the flag indicating whether debug log output is enabled or not
	 *
	 * @return
	 *         <ul>
	 *         <li>true - the debug log output is enabled</li>
	 *         <li>false - the debug log output is disabled</li>
	 *         </ul>
	 */
	public static boolean isDebugLogEnabled() {
		boolean result = Logger.isEnabled();
		Logger.log("[BBDeviceController] [isDebugLogEnabled] result : " + result);
		return result;
	}


	protected boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			// From API 23, either coarse or fine location is enough; a result of 0 is
			// PackageManager.PERMISSION_GRANTED.
			if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0 && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
				return false;
			}
		}
		return true;
	}

    /**
     * Whether both the Bluetooth and Bluetooth admin permissions are granted.
	 */
    protected boolean hasBluetoothPermission() {
        // Both checks must return 0, PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH) == 0 && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH_ADMIN) == 0) {
           return true;
        }
        return false;
    }

    /**
     * Whether the record audio permission is granted.
     */
    protected boolean hasRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether the BBPOS permission is granted; always true before API 21.
     */
    protected boolean hasBbposPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        // Checks a custom permission by its name string; 0 means granted.
        if (ContextCompat.checkSelfPermission(appContext,
                "android.permission.BBPOS") == 0) {
            return true;
        }
        return false;
    }
}
