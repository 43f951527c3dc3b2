package com.gardazo.xpos;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Process-wide singleton that keeps transport, trade and key state in fields. Public calls store
 * their arguments in these fields and then dispatch a business mode.
 */
public final class MPOSService extends QPOSService{
	private static final String sdkVersion = "6.0.5";
	// debugMode
	private static final boolean isDebugBuild = false;

	public static final String TAG = "QPOSService";
	static volatile SoftReference<Handler> handlerRef;

	protected enum ResetState{
		INIT,
		RESETING,
		RESETED
	}

	protected enum DataFormat {
		OLD,
	}

	public enum PaddingPosition {
		PADDING_LEFT, PADDING_RIGHT
	}
	public enum KeyCryptMode {
		DES, AES
	}
	public enum KeyUsage {
		ENCRYPT_DECRYPT, AES_CMAC, DES_CMAC
	}
	public enum FirmwareStatus {
		DEBUG,
		RELEASE
	}

	public enum BTCONNTYPE{
		AUTO,
		OLDAPI,
		NEWAPI,
	}

	private enum DisconnectState{
		UNKNOW,
		DISCONNECTING,
		DISCONNECTED
	}
	private enum SecureChannelMode{
		ECDH,
		DH
	}

	public enum TestCommand {
		LED_TEST_START (0xA0),
		LED_TEST_STOP (0xA1),
		BUZZER_TEST_START (0xA2),
		PSAM (0x0F),
		PIN_TEST (0x10),
		BUZZER_TEST_STOP (0xA3),
		ICC_TEST (0x08),
		NFC_TEST (0x0A),
		MCR_TEST (0x09);

		TestCommand(int commandValue) {
			this.command = commandValue;
		}

		int command;
	}
	public enum PosSelfTestCommand {
		/**
		 * 16 0x10
		 * */
		GET_VERSION (0x10),
		/**
		 * 17 0x11
		 * */
		POS_SELF_TEST (0x11);

		PosSelfTestCommand(int commandValue) {
			this.command = commandValue;
		}

		int command;
	}
	public enum FelicaOpMode{
		POWER_ON,
		SEND_APDU,
		POWER_OFF
	}
	private enum macType {
		MAC_KEY_ENCRYPT,
		MAC_UNIONPAY_DOUBLE,
		MAC_UNIONPAY_SINGLE
	}
	public enum MacKeyType {
		GENERATE_KEY,
		VERIFICATION_KEY
	}
	public enum DataKeyType {
			/**
			 解密密钥
			 */
			DECRYPT_KEY,
			/**
			 加密密钥
			 */
			ENCRYPT_KEY
	}
	public enum MacDataInputType {
		ASCII,
		HEX
	}
	public enum DataInputType {
		ASCII,
		HEX
	}

	public enum AnalyseDigEnvelopMode {
		/**digital envelope： encode，decode*/
		ENCRYPT_ENV,
		/**digital signature： encode，decode*/
		SIGNATURE_ENV
	}


	public enum BLuConfigMode{
		/**
		 Set the pairing password
		 * */
		BLU_PIN_CODE,
		/**
		 Set the ble address connection
		 * */
		BLU_MAC_ADDRESS,
		/**
		 byte[] name(set ble name)
		 * */
		BLU_NAME,


	}

	public enum LEDType {
		FIXED_COLOR,
		RGB_COLOR,
	}

	public enum LEDDirection {
		ALL,
		LEFT,
		RIGHT,
		UP,
		DOWN
	}

	public enum LEDStatus {
		ON,
		OFF,
		BLINKS,
	}

	public enum BuzzerType {
		COMMON,
		PAYMENT_SUCCESS,
		PAYMENT_ERROR,
		PAIRING_SUCCESS
	}

	private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;
	private static volatile MPOSService instance = null;
	private static BluetoothAdapter bluetoothAdapter = null;
	private static boolean bluetoothReceiverRegistered = false;
	protected static BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The "connStatus" extra defaults to false when absent. Both the "com.disbluetooth"
			// action and an ACL disconnect clear the flag.
			if ("com.bluetooth".equals(action)) {
				bluetoothReceiverRegistered = intent.getBooleanExtra("connStatus", false);
			} else if ("com.disbluetooth".equals(action)) {
				bluetoothReceiverRegistered = false;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				bluetoothReceiverRegistered = false;
			}
		}
	};
	private static IntentFilter bluetoothIntentFilter = new IntentFilter("com.bluetooth");
	private static volatile boolean bluetoothConnected = false;
	private static boolean isDefaultMode = true;
	private static boolean isServiceBound = false;
	private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
	private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
	private static byte[] usbSessionKey;
	private static byte[] cachedResponse;
	protected static final int commandDelayMs = 150;
	/**
	 * That is 350 ms in total.
	 */
	protected static final int responseDelayMs = 100 + 250;
	private static final int noValue = -1;

	private static final int DEFAULT_PACKET_LENGTH = 0x50;
	private static final int keyBlockLength = 0x08;


	private String deviceName;
	private DataFormat dataFormat = DataFormat.OLD;
	private int commandTimeout = 5;
	protected boolean connected2;
	private boolean busy2;
	private String pendingData2 = "";

	private EMVDataOperation emvOperation;
	private String emvCapkData = "";
	private String appTlv = "";
	private HeadsetReceiver headsetReceiver = null;
	private TradeController amountChecker;
	private EmvHandler emvHandler;
	private boolean busyFlag = false;
	private String panStatusCode = "00";
	protected CommandHelper commandHelper;
	private boolean posExistFlag = false;

	private boolean busy3 = false;
	private boolean byGoodFlag = false;
	private boolean isRetryPending = false;
	private String lastApdu = "";
	private String blockAddress="";
	private int retryCount = 0;

	private String deviceAddress;
	private List<BluetoothDevice> bluetoothDevices;
	private BroadcastReceiver broadcastReceiver = null;
	private Context context;
	private BluetoothScanner bluetoothScanner = null;
	private int pollIntervalMs = 200;
	private int pollCount = 0;
	private GetMifareCard mifareCard;
	private String bluetoothAddress = "";

	private CardReaderPower bleHelper;
	private String cardType;
	private String keyValue;
	private String customDisplay;
	private String certificatesChain;
	private String panValue;
	private String cardData;
	private String responseData = "";
	private int  errorCount=0;
	private boolean busy;
	private DoTradeResult doTradeResult;
	protected boolean connected = false;
	private String cardNumber;
	private String greenLedColor;
	private String blueLedColor;
	private String signatureData;
	private String randomNumber2;
	private int lastErrorCode=-1000;
	private String amount2 = "";
	private String cardsTypeCode = "";
	private String amountValue = "";
	private TR31KeyType tr31KeyType;
	private String exchangeKeyValue;
	private boolean isKeyLoaded;
	protected boolean isBatchMode;
	protected boolean isRunning;
	private MacKeyType macKeyType;
	private DataKeyType dataKeyType;
	private MacDataInputType macDataInputType;
	private DataInputType dataInputType;
	private boolean isKeyUpdating;
	private boolean isCryptoBusy;
	private boolean isCheckValueRequested;
	private CHECKVALUE_KEYTYPE checkValueKeyType;
	private int checkValueLength = 3;
	private boolean cancelSyncFlag;
	private boolean executed1620Flag;
	private boolean isWaitingResponse;
	private String firmwarePath;
	private UsbOTGDriver usbDriverType = UsbOTGDriver.CDCACM;
	private EmvOption emvOption;

	public Vpos pos = null;
	private boolean isCardDetected = false;
	private String amount = "";
	private String cashbackAmount = "";
	private String cardOperation;
	private String cardInfo;
	private String terminalTime = "";
	private String currencyCode = "";
	private boolean clsSelectEmvAppSupported;
	private String randomNumber = "";
	private String amountIcon = "";
	private String extraData = "";
	private int amountKeyIndex = 0;
	private int cardType2 = 0;
	private String lcdCommandHex = "";
	private String amountIconHex = "";
	private String apduHeader = "";
	private int batchNumber;
	private String lcdShowCustomDisplayStr = "";
	private String auxData = "";
	private String apduData = "";
	private int cardSlot;
	private String cardholderName = "";
	private int commandDelay = 0;
	private int balanceAmount = 0;
	private int doTradeTimeout = 60;
	private String batchIdHex = "";
	private String cardDataTag = "";
	private Hashtable<String, String> resultTable;
	private String cardInfo2;

	private boolean bluetoothConnecting = false;

	private boolean cvmPinFlag = false;

	private int commandIndex = 0;

	private String cvmKeyListStr;
	private int keyIndex = 0;
	private int lastStatus;
	private String pendingData = "";

	private String bleMac = "";

	private boolean autoConnect = true;
	private boolean connectedFlag = false;

	private boolean isEnabled = true;
	private boolean asyncMode = false;

	private boolean fastMode = false;

	private String customDisplayString = "";

	private String qrLinkText = "";

	private int emvL2KernelStatus = 0;

	protected DoEmvApp emvApp;
	protected ProtocolHandler protocolHandler;
	private TradeExecutor emvTradeHandler;
	protected DeviceOperator deviceOperator;
	private DeviceHelper deviceHelper;
	private PosLogHelper posLogHelper;
	private ApduHandler apduHandler;
	private PosCardHandler posCardHandler;
	private ReaderStateHandler readerStateHandler;
	private CardInfoHandler cardInfoHandler;
	private SaveCustomParam customParamSaver;

	public ConsoleDisplay console;
	private String bleAddressFilter;
	private VPosBluetoothBLE bleDevice;

	private int scanCount = 0;

	private String apduTag = "";
	private String apduValue = "";

	private String appVersion;
	private String eccPublicKeyData;

	protected PowerManager.WakeLock wakeLock;
	private String bluetoothName;
	private String amountPointStr = "";

	private int connectTimeout = 0;
	private boolean automaticDisconnectFlag = false;

	private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;

	private boolean isNfcReading = false;
	private boolean isMifareReading = false;
	private SecureChannelMode secureChannelMode;
	protected boolean audioOpened;
	private String ecdhPublicKey = "";

	private String dhPublicKey = "";

	private String pinOperand3 = "";

	private String rsaModulus = "";

	private String rsaExponent = "";

	private boolean audioSyncFlag = false;

	private int buzzerValue;

	private boolean bootMode;
	protected String firmwareVersion;

	private boolean cancelFlag;

	protected Error lastError = null;

	protected Display displayCallback = null;

	protected TransactionResult transactionResult = null;

	protected DoTradeResult doTradeResultState = null;
	private boolean bluetoothReady = false;
	private boolean btDisconnectRequested = false;
	private String keyBlock;
	private boolean isPinRequired = false;
	private boolean isSignatureCaptured = false;
	private int emvStatus = 0;
	private int emvErrorCode = 0;
	private String emvAid = "";
	private String emvAppLabel = "";
	private int emvIndex = 0;
	private String lastResponse = "";
	private macType macMode;
	private boolean isHexData;
	private PaddingPosition paddingPosition= PaddingPosition.PADDING_RIGHT;
	private Character paddingChar = '0';
	private int blockSize = 16;
	private int blockOffset = 0;
	private String digestData;
	private String pinKeyData;
	private String keyBlockValue;
	private String keyVersion;
	private String keyLabel;
	private KeyCryptMode cryptMode = KeyCryptMode.AES;
	private KeyUsage keyUsage = KeyUsage.AES_CMAC;
	private boolean encryptFlag = true;
	private boolean isAesEnabled = true;
	private String analyseData;
	private AnalyseDigEnvelopMode analyseMode;
	private String envelopeData;
	private String keyExponent;
	private String encryptedSignature;
	private boolean isFelicaEnabled;
	protected FelicaOpMode felicaOpMode;
	private String felicaParams;
	private int blockNumber;


	private int algorithmType;
	private int endIndex;

	public String initiator;


	protected ResetState resetState = ResetState.INIT;

	protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

	private boolean fastOnlineConnected = false;
	private LinkedHashMap<Integer, String[]> apduResultMap = null;
	private boolean batchTradeReady = false;
	private boolean isHttpRequestDone = false;
	private boolean batchIdTrade;
	protected int baudRate;
	private String aesCommand;
	private FirmwareStatus firmwareStatus = FirmwareStatus.DEBUG;
	private String firmwareChecksum;
	private int firmwareChunk;
	protected BLuConfigMode bluConfigMode;
	private String bluParams;
	private String bluMacAddress;

	private boolean selfTestRunning = false;
	private String bluName;
	private String bluPairingCode;

	private boolean isBluConfigured;
	private String bluResponse;
	private long dhPublic;
	private long dhModulus;
	private long dhPrivate;
	private String posId;
	private TestCommand testCommand;

	private PosSelfTestCommand selfTestCommand;
	private ToneGenerator toneGenerator;
	private final Object lock = new Object();
	private boolean isBuzzerOn;


	private boolean forceUpdate;
	private boolean forceOpenFlag = false;
	private int buzzerDuration = 500;
	protected boolean isLogEnabled = true;

	private UsbDevice usbDevice;

	private int statusFlag = 0;
	private String firmwareType;
	protected boolean isUsbConnected;

	private LEDType ledType;
	private String ledColor;
	private LEDDirection ledDirection;
	private LEDStatus ledStatus;
	private int ledDuration;
	private int ledBlinkCount;
	private int ledBlinkInterval;

	private BuzzerType buzzerType;
	private int buzzerCount;
	private int buzzerInterval;
	private int buzzerTimes;

	private void initSound() {
		Tip.i("initSound");
		bleHelper = CardReaderPower.create(context);
		bleHelper.start();
	}

	private String parseMifareStatus(String mifare) {
		String status = null;
		// A null code throws NullPointerException, as a Java string switch does. Matching is
		// exact, so lowercase hex such as "0e" and any unlisted code return null.
		switch(mifare) {
			case "00":
				status = "SUCCESS";
				break;
			case "01":
				status = "NFC_MIFARE_PARAM_ERROR";
				break;
			case "02":
				status = "NFC_MIFARE_TIMEOUT_ERROR";
				break;
			case "03":
				status = "NFC_MIFARE_CRC_ERROR";
				break;
			case "04":
				status = "NFC_MIFARE_NACK_ERROR";
				break;
			case "05":
				status = "NFC_MIFARE_POLL_ERROR";
				break;
			case "06":
				status = "NFC_MIFARE_OPERATION_ERROR";
				break;
			case "07":
				status = "NFC_MIFARE_ERROR_END";
				break;
			case "0E":
				status = "NFC_ERR_ERROR";
				break;
			case "0F":
				status = "NFC_ERR_BLOCK_ADDR";
				break;
			case "10":
				status = "NFC_ERR_READ_FAIL";
				break;
			case "FF":
				status = "NFC_ERR_WRITE_FAIL";
				break;
		}
		return status;
	}

	private List<String> parseResponse(PosResponse posResponse, int id) {
		List<String> list = new ArrayList<>();
		byte[] cutArray = posResponse.slice(0, posResponse.length());
		int pos = 1;
		if (cutArray == null || cutArray.length == 0) {
			return list;
		}
		// The length byte is a signed Java byte, so a prefix of 0x80 or more reads as negative,
		// fieldFits rejects it and the list ends early instead of slicing out of range.
		byte length = cutArray[0];
		Tip.d("allbytes:" + Util.byteArray2Hex(cutArray));
		// each field is prefixed by its length byte; ids 1 and 3 carry three fields, 2, 4 and 0xFF one
		switch (id) {
			case 0xFF:
			case 2:
			case 4:
				if (!fieldFits(cutArray, pos, length)) break;
				list.add(Util.byteArray2Hex(posResponse.slice(pos,length)));
				break;
			case 1:
			case 3:
				if (!fieldFits(cutArray, pos, length)) break;
				// After a field, pos moves past its data and then past the next length byte, so
				// the next field's length always sits at cutArray[pos-1]. For bytes 02 AA BB 01 CC
				// 03 11 22 33 the first field is AABB, pos goes 1+2+1=4, cutArray[3]=01 gives CC,
				// pos goes 4+1+1=6, and cutArray[5]=03 gives 112233.
				list.add(Util.byteArray2Hex(posResponse.slice(pos,length)));pos+=length; pos+=1;
				// The pos bound is checked first because cutArray[pos-1] would throw once pos runs
				// past the array; any field that doesn't fit stops parsing and keeps the fields
				// already added.
				if (pos > cutArray.length || !fieldFits(cutArray, pos, cutArray[pos-1])) break;
				String data = Util.byteArray2Hex(posResponse.slice(pos,cutArray[pos-1])); pos+=cutArray[pos-1]; pos+=1;
				list.add(data);
				if (pos > cutArray.length || !fieldFits(cutArray, pos, cutArray[pos-1])) break;
				String ksn = Util.byteArray2Hex(posResponse.slice(pos,cutArray[pos-1]));
				list.add(ksn);
			break;
		}
		Tip.i("dats: " + list);
		return list ;
	}

	/**
	 * A field fits when it starts at a non-negative offset and ends at or before the array end; a
	 * zero length at the very end still passes.
	 */
	private static boolean fieldFits(byte[] data, int offset, int len) {
		return offset >= 0 && len >= 0 && offset + len <= data.length;
	}

	/**
	 * Stores the PIN result (or "EMPTYPIN") and marks the EMV trade state as set.
	 * */
	private void processPinBlock(String pinBlockHex, String ksn, String cardNumber, int encryptType) {
		// Null and empty PIN blocks both map to "EMPTYPIN". Otherwise ksn must be non-null, since
		// concat is called on it. The result has the form
		// ksn//cardNumber//pinBlock//encryptType//.
		if (TextUtils.isEmpty(pinBlockHex))
			setPinStr("EMPTYPIN");
		else
			setPinStr(ksn.concat("//").concat(cardNumber).concat("//").concat(pinBlockHex).concat("//")
					.concat(String.valueOf(encryptType)).concat("//"));
		// Both the EMV app and the trade executor are set to SET, so neither keeps waiting for the
		// PIN.
		emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
		emvTradeHandler.setTradeState(DoEmvApp.EmvTradeState.SET);
	}

	private void updateKeyTr31(int keySlot, String tr31Key, int timeout) {
		// Slots 0 to 9 are accepted. Input is checked before the device check, so bad input
		// reports INPUT_INVALID even when no device is present.
		if (TextUtils.isEmpty(tr31Key) || keySlot > 9 || keySlot < 0) {
			onError(Error.INPUT_INVALID);
			return;
		}
		if (!checkPosExistFlag()) {
			return;
		}
		// dispatchBusinessMode takes only the mode, so slot, timeout and key block must be stored
		// in fields before dispatch.
		keyIndex = keySlot;
		commandTimeout = timeout;
		setUpdateFirmwareStr(tr31Key);
		dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);
	}

	private void updateDefaultKeyTr31(String tr31Key, int timeout) {
		if (TextUtils.isEmpty(tr31Key)) {
			onError(Error.INPUT_INVALID);
			return;
		}
		if (!checkPosExistFlag()) {
			return;
		}
		// 240 lies outside the 0 to 9 range that updateKeyTr31 allows, so the default-key path
		// never overlaps a caller-chosen slot.
		this.keyIndex = 240;
		commandTimeout = timeout;
		setUpdateFirmwareStr(tr31Key);
		dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);
	}


	private void setBleScanEnabled(boolean enable, int scanTime) {
		// The BLE handle is fetched again when missing; obtain may still give null, so the scan is
		// skipped in that case.
		if (instance == null || bleDevice == null) {
			bleDevice = VPosBluetoothBLE.obtain();

		}
		if (bleDevice != null) {
			bleDevice.scan(enable, scanTime);
			Tip.i("scanQposBLE");
		}
	}

	private void releaseDeviceSession() {
		if (bluetoothScanner != null) {
			bluetoothScanner.stopScan();
		}
	}

	private MPOSService() {
		initComponents();
	}

	public static MPOSService getQposService() {
		return instance;
	}

	/**
	 * Get SDK implementation instance
	 * @param mode communication moode
	 * @param context context
	 * @return
	 */
	@Deprecated
	public static MPOSService syncGetInstance(final CommunicationMode mode, Context context) {
		if (context == null) {
			Tip.w("syncGetInstance; context null");
			throw new IllegalArgumentException("Exception: context cont null");
		}

		if (instance != null) {
		}
		else {
			synchronized (MPOSService.class) {
				if (instance != null) {
				}
				else {
					Tip.d("[QPOSService] qposService getInstance() == null");
					instance = new MPOSService();
				}
			}
		}

		// Same context rule as getInstance(Context, CommunicationMode). Here the mode is not
		// remapped, and null is returned if either mode setup or syncSetConext fails.
		if (context instanceof AppContextHolder) {
			instance.context = context;
		} else {
			instance.context = context.getApplicationContext();
		}

		if (!instance.initPosMode(mode)) return null;

		if (!instance.syncSetConext(instance.context)){
			return null;
		}

		return instance;
	}

	protected static CommunicationMode getCommunicationMode() {
		return communicationMode;
	}

	/**
	 * Get SDK implementation instance,default mode audio
	 * @return
	 */
	@Deprecated
	public static MPOSService getInstance() {
		MPOSService service = getInstance(CommunicationMode.AUDIO);
		// isDefaultMode is cleared only on this path. The constructor sets it back to true only
		// when a new instance is created.
		isDefaultMode = false;
		return service;
	}

	private boolean initPosMode(final CommunicationMode mode) {
		Tip.d("[QPOSService]->setPosMode");
		// The mode is recorded before the switch, so it stays set even when setup fails and the
		// caller gets null.
		setCommunicationMode(mode);
		setByGoodFlag(false);

		Tip.d( "setPosMode; mode" + mode);
		boolean b = true;
		switch (mode) {
			case UART:
			case UART_SERVICE:
				initServiceUart();
				break;
			case UART_K7:
				initSerialDevice();
				break;
			case UART_GOOD:
				initUartDevice();
				break;
			case UART_DIRECT:
				initUartDirect();
				break;
			case AUDIO:
				initAudioDevice();
				break;
			// BLUETOOTH_VER2 is rejected, and callers return null for it.
			case BLUETOOTH_VER2:
				b = false;
				Tip.e("error: This version has been abandoned");
				break;
			case BLUETOOTH_2Mode:
				initBluetoothMode2();
				break;
			case BLUETOOTH_4Mode:
				initBluetooth4Mode();
				break;
			case BLUETOOTH:
				initBluetoothDevice();
				break;
			case BLUETOOTH_BLE:
				initBluetoothLe();
				break;
			case USB:
				initUsbDevice();
				break;
			// USB_OTG falls through to the CDC-ACM setup.
			case USB_OTG: ;
			case USB_OTG_CDC_ACM:
				initUsbOtgCdcAcm();
				break;
			default:
				b =false;
				Tip.e("error: Unprocessed POS mode=" + mode);
				break;
		}
		return b;
	}

	/**
	 * Get SDK implementation instance，
	 * @param mode, communication mode
	 * @return
	 */
	@Deprecated
	public static MPOSService getInstance(CommunicationMode mode) {
		// Every call without a BTCONNTYPE resets the connection type to AUTO, overriding an
		// earlier explicit choice.
		btConnType = BTCONNTYPE.AUTO;
		// Double-checked creation. instance is volatile, so another thread never sees a partly
		// built object.
		if (instance != null) {
		}
		else {
			synchronized (QPOSService.class) {
				if (instance != null) {
				}
				else {
					Tip.d("[QPOSService] qposService getInstance() == null");
					instance = new MPOSService();
				}
			}
		}
		Tip.d("getInstance: " + mode);
		Tip.d("qposService: " + instance);
		if (!instance.initPosMode(mode)) return null;

		return instance;
	}

	public static MPOSService getInstance(CommunicationMode mode,BTCONNTYPE btConntype) {
		// The chosen Bluetooth connection type is stored statically before the transport is set
		// up, so it applies to the shared instance.
		btConnType = btConntype;
		if (instance != null) {
		}
		else {

			synchronized (QPOSService.class) {
				if (instance != null) {
				}
				else {
					Tip.d("[QPOSService] qposService getInstance() == null");
					instance = new MPOSService();
				}
			}
		}
		Tip.d("getInstance: " + mode);
		Tip.d("qposService: " + instance);
		if (instance.initPosMode(mode))
			return instance;
		else
			return null;
	}

	/**
	 * Get SDK implementation instance. If the current mode is UART，，examine the
	 * com.gardazo.spdaemon is installed ，If it is not installed，use
	 * UART_DIRECT mode
	 *
	 * @param ctx
	 *            The context in which the implementation instance is desired to
	 *            operate (required).
	 * @param mode
	 *            communication Mode
	 * @return return QPOSService implementation instance
	 */
	public static MPOSService getInstance(Context ctx, CommunicationMode mode) {
		if (ctx == null) {
			Tip.w("getInstance; context null");
			throw new IllegalArgumentException("Exception: context cont null");
		}

		btConnType = BTCONNTYPE.AUTO;

		if (instance != null) {
		}
		else {
			synchronized (QPOSService.class) {
				if (instance != null) {
				}
				else {
					Tip.d("[QPOSService] qposService getInstance() == null");
					instance = new MPOSService();
				}
			}
		}
		Tip.d("getInstance: " + mode);
		Tip.d("qposService: " + instance);

		// The application context is kept unless the caller passes an AppContextHolder, so the
		// long-lived singleton does not hold on to an Activity.
		if (ctx instanceof AppContextHolder) {
			instance.context = ctx;
		} else {
			instance.context = ctx.getApplicationContext();
		}

		// Any mode whose name starts with "UART" is switched to UART_DIRECT when
		// com.gardazo.spdaemon is missing. The context must already be set here because the
		// install check reads it through getQposService().
		if (mode.name().toUpperCase().startsWith("UART") && !Util.isAppInstalled(getQposService().context, "com.gardazo.spdaemon")) {
			Tip.i("test insnt ====");
			mode = CommunicationMode.UART_DIRECT;
		}

		if (!instance.initPosMode(mode)) return null;

		// setContext runs after initPosMode, so the chosen transport exists when the context is
		// applied.
		instance.setContext(instance.context);

		return instance;
	}

	/**
	 * Each helper receives this while the constructor is still running, so helpers must not call
	 * back into state set later in this method.
	 */
	private void initComponents() {
		this.commandHelper = new CommandHelper(this);
		this.emvApp = new DoEmvApp(this);
		this.protocolHandler = new ProtocolHandler(this);
		this.emvTradeHandler = new TradeExecutor(this);
		this.deviceOperator = new DeviceOperator(this);
		this.mifareCard=new GetMifareCard(this);
		this.amountChecker = new TradeController(this);
		this.emvHandler = new EmvHandler(this);
		this.deviceHelper = new DeviceHelper(this);
		this.posLogHelper = new PosLogHelper(this);
		this.apduHandler = new ApduHandler(this);
		this.posCardHandler = new PosCardHandler(this);
		this.readerStateHandler = new ReaderStateHandler(this);
		this.cardInfoHandler = new CardInfoHandler(this);
		this.customParamSaver = new SaveCustomParam(this);
		console = new ConsoleDisplay(this);
		doTradeTimeout = 60;
		keyIndex = 0x00;
		isDefaultMode = true;
		setVolumeFlag(true);
		setByGoodFlag(false);
	}

	private void initUartDirect() {
		Tip.d("[QPOSService] initUart:            ");

		pos = DirectUartVpos.create();

		Tip.d("[QPOSService] initUart:            " + pos);
		// Each transport setup clears the device-present flag, so a new connection has to set it
		// again.
		setPosExistFlag(false);
	}

	private void initServiceUart() {
		Tip.d("[QPOSService] initServiceUart:            ");

		pos = VPosServiceUart.create(context);

		Tip.d("[QPOSService] initServiceUart:            " + pos);
		setPosExistFlag(false);
	}
	
	private void initUsbOtgCdcAcm() {
			Tip.d("initUSBOTGCDCACM;");

		// obtain may return null. pos is assigned either way, and the close listener is attached
		// only to a real device so that its closure runs closeUsb.
		UsbSerialVpos usbCheck = UsbSerialVpos.obtain();
		pos = usbCheck;
		if (usbCheck != null) {
			usbCheck.setCloseListener(new UsbSerialVpos.OnCloseListener() {
				@Override
				public void onClose() {
					closeUsb();
				}
			});
		}

		setPosExistFlag(false);
	}

}
