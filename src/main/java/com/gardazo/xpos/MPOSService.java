package com.gardazo.xpos;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import com.example.a94585.myapplication.R;
import com.gardazo.xpos.bean.BluetoothEntity;
import com.gardazo.xpos.bean.CommonEntity;
import com.gardazo.xpos.bean.CustomEntity;
import com.gardazo.xpos.bean.RtcParamEntity;
import com.gardazo.xpos.bean.SysParamEntity;
import com.gardazo.xpos.bean.SessionBean;
import com.gardazo.xpos.bean.UserParamEntity;
import com.gardazo.xpos.bean.emvCofig.EmvApp;
import com.gardazo.xpos.bean.emvCofig.EmvCapk;
import com.gardazo.xpos.bean.emvCofig.EmvConfigParser;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;
import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.DeviceModelUtils;
import com.gardazo.xpos.utils.EnvelopeUtil;
import com.gardazo.xpos.utils.SignatureUtil;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.KeyAgreement;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Process-wide singleton that keeps transport, trade and key state in fields. Public calls store
 * their arguments in these fields and then dispatch a business mode.
 */
/**
 * Each do method first calls connectPosWithRetry(1) and returns without sending when that fails.
 * The request methods keep their parameters in fields that the do methods read. A later request
 * therefore overwrites values an earlier one left there, for example commandTimeout, apduData or
 * cardholderName.
 */
/**
 * Operations here keep their arguments in instance fields and then call dispatchBusinessMode. Each
 * call overwrites the values left by the previous one, and the trade flag allows only one
 * operation at a time.
 */
/**
 * Holds the state of one device session. Most fields are per-command arguments that
 * handleTradeStatus reads when it runs the matching command.
 */
/**
 * Device service that turns public calls into either a dispatched business mode or a direct
 * command and response exchange over pos. Dispatching methods store their inputs in shared fields
 * before calling dispatchBusinessMode, so one call's inputs are overwritten by the next. Sync
 * methods connect, send a PosCommand, parse the PosResponse and disconnect.
 */
/**
 * Front end that validates input, stores it in fields and dispatches a business mode or runs a
 * synchronous call on the connected pos.
 */
/**
 * Final service for one device session. After onDestroy clears pos and context, the instance holds
 * no device or context.
 */
/**
 * Adds the listener dispatch layer on top of QPOSService. Each notify method forwards one device
 * result to the matching listener callback and logs through Tip.e when no listener is set. The
 * result is dropped in that case, never queued. Most of them first call stopTimeout with the
 * callback's own name; the ones that don't are noted below.
 */
/**
 * Almost every report method first calls disconnect with a tag naming the callback, then forwards
 * to the listener, or logs through Tip.e when no listener is set.
 */
public final class MPOSService extends QPOSService{
	private static final String sdkVersion = "6.0.5";
	// debugMode
	private static final boolean isDebugBuild = false;

	public static final String TAG = "QPOSService";
	static volatile SoftReference<Handler> handlerRef;

    /**
     * Progress of a device reset. handleTradeStatus sets only RESETED, after the exit-trade
     * command.
     */
    protected enum ResetState{
        INIT,
        RESETING,
        RESETED
    }

    // Enum representing the backend data format type.
    protected  enum  DataFormat {
        OLD;
    }

	public enum PaddingPosition {
		PADDING_LEFT, PADDING_RIGHT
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

    /**
     * Each constant carries the one-byte command code sent for that device test.
     */
    public enum TestCommand {
        LED_TEST_START(0xa0),
        LED_TEST_STOP(0xa1),
        BUZZER_TEST_START(0xa2),
        PSAM(0x0f),
        PIN_TEST(0x10),
        BUZZER_TEST_STOP(0xa3),
        ICC_TEST(0x08),
        NFC_TEST(0x0a),
        MCR_TEST(0x09);
        int command;

        TestCommand(int command) {
            this.command = command;
        }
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
	private enum macType {
		MAC_KEY_ENCRYPT,
		MAC_UNIONPAY_DOUBLE,
		MAC_UNIONPAY_SINGLE
	}

    public enum AnalyseDigEnvelopMode {
        /**
         * call get encrypt  data
         */
        ENCRYPT_ENV,

        /**
         * call get data signature
         */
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
        RGB_COLOR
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
        BLINKS
    }

    public enum BuzzerType {

        COMMON,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
        PAIRING_SUCCESS
    }


    // Current communication mode.
    /**
     * Communication mode
     */
	private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;

    // Shared service instance.
    /**
     * Volatile, so a DeviceOpenTask running on another thread sees the latest singleton.
     */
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

    //static
    /**
     * Static, so the mode is shared by every instance.
     */
	private static boolean isDefaultMode = true;
	private static boolean isServiceBound = false;
	private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;


    /**
     * Static and volatile, so every instance shares one value, and the polling loop in
     * dispatchBusinessMode sees changes made on another thread.
     */
    /**
     * Static and volatile, so every instance shares it and ensureReady sees changes made by other
     * threads while polling.
     */
    /**
     * Static and volatile, so every instance shares one disconnect state and a thread polling it
     * in setCardTradeMode sees each change made by disconnect.
     */
    /**
     * Static, so this state is shared by every instance. It is reset to UNKNOW at the start of
     * each reset or cancel.
     */
    /**
     * This is static and volatile, so all instances and threads share it.
     */
    /**
     * Static and volatile, so every thread sees the latest state. It is shared by all instances.
     */
	private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    /**
     * Static, so it outlives one instance. It is cleared on disconnect and on no-device, but not
     * on a requested Bluetooth disconnect.
     */
	private static byte[] usbSessionKey;
	private static byte[] usbSessionMacKey;
	protected static final int commandDelayMs = 150;
	/**
	 * That is 350 ms in total.
	 */
	protected static final int responseDelayMs = 100 + 250;
	private static final int noValue = -1;

	private static final int DEFAULT_PACKET_LENGTH = 0x50;
	private static final int keyBlockLength = 0x08;

	private String deviceName;

    // Format of data sent/received by the POS.
	private DataFormat dataFormat = DataFormat.OLD;
    //Timeout used when waiting for a command response
    /**
     * Shared timeout for most device commands. The LED request methods overwrite it, and
     * doCalculateMac puts 5 back when it is 0.
     */
    /**
     * Passed as the timeout argument to most commands in handleTradeStatus. It starts at 5.
     */
    /**
     * Timeout in seconds, shared by every command. The last call that sets it wins.
     */
	private int commandTimeout = 5;
	protected boolean d20Trade;
	private boolean tr34KeyLoad;
	private String pendingKeyType = "";
    /**
     * The same operation value is used for CAPK updates and for app updates.
     */
	private EMVDataOperation emvOperation;
	private String emvCapkData = "";
	private String appTlv = "";
	private HeadsetReceiver headsetReceiver = null;
	private TradeController amountChecker;
	private EmvHandler emvHandler;
	private boolean saveLog = false;

    /**
     * "00" default, "01" plaintext, "02" encrypted, "03" plus two hex digits for a mask format.
     */
	private String panStatusCode = "00";
	private boolean posExistFlag = false;

	private boolean terminalTimeSent = false;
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
	private int batchIdLength = 0;
    /**
     * NFC processing class
     */
	private GetMifareCard mifareCard;
	private String bluetoothAddress = "";

	private CardReaderPower bleHelper;
	private String cardType;
	private String keyValue;
	private String customDisplay;
    /**
     * Shared by the certificate-store and server-certificate-store commands.
     */
	private String certificatesChain;
    /**
     * Sent by both the data-signature and device-cert-and-signature commands.
     */
	private String panValue;
	private String serverCsr;
	private String tmkKey = "";
	private int  tmkKeyIndex=0;
    //Self test result
	private boolean busy;
	private DoTradeResult doTradeResult;
	protected boolean recordFlag = false;
	private String cardNumber;
	private String greenLedColor;
	private String blueLedColor;
	private String signatureData;
	private String randomNumber2;
    /**
     * -1000 marks that no custom trade sound was chosen.
     */
	private int customSoundType=-1000;
	private String cardOperType = "";
	private String cardsTypeCode = "";
	private String cardApdu = "";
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
	private boolean returnCardInfoFlag;
	private CHECKVALUE_KEYTYPE checkValueKeyType;
    /**
     * Default KCV length, used until getKeyCheckValue sets another.
     */
	private int checkValueLength = 3;
	private boolean cancelSyncFlag;
	private boolean executed1620Flag;
	private boolean isWaitingResponse;
	private String firmwarePath;
	private UsbOTGDriver usbDriverType = UsbOTGDriver.CDCACM;
	private EmvOption emvOption;
    /**
     * Vpos definition
     */
	public Vpos pos = null;
	private String amount = "";
	private String cashbackAmount = "";
	private String cardOperation;

    //Transaction type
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
    /**
     * 0 selects the default "06" in doGetPin, which clears it after each use.
     */
	private int batchNumber;
	private String lcdShowCustomDisplayStr = "";
	private String auxData = "";
	private String apduData = "";
	private int sleepTime;
	private String cardholderName = "";
	private int commandDelay = 0;
	private int balanceAmount = 0;
    /**
     * Used as the timeout for custom display and logo commands, and as the waiting window in
     * seconds in sendAndWaitResponse.
     */
	private int doTradeTimeout = 60;
	private String batchIdHex = "";
	private String cardDataTag = "";
	private Hashtable<String, String> resultTable;
	private String cardInfo2;

	private boolean bluetoothConnecting = false;

	private boolean cvmPinFlag = false;

	private int commandIndex = 0;

	private String cvmKeyListStr;
    /**
     * Shared by the check-value, block-format conversion, TR-31 and data-with-key commands, so it
     * must be set before each of them is posted.
     */
	private int keyIndex = 0;
	private String pendingKeyIndex = "";

	private String bleMac = "";

	private boolean autoConnect = true;
	private boolean posInputAmountFlag = false;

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
	private ApduHandler apduHandler;
	private PosCardHandler posCardHandler;
	private CardInfoHandler cardInfoHandler;
	private SaveCustomParam customParamSaver;

	public ConsoleDisplay console;
	private String bleAddressFilter;
	private VPosBluetoothBLE bleDevice;
    /**
     * Passed as the value of the set-shutdown-time command.
     */
	private int shutdownTimeOnConnected = 0;

	private String iccPowerOnEncryptType = "";
	private String iccPowerOnCardType = "";

	private String appVersion;
	private String eccPublicKeyData;
    /**
     * Wake Lock Definition
     */
	protected PowerManager.WakeLock wakeLock;
	private String formatId;
	private String amountPointStr = "";

	private int resultCode = 0;
	private boolean automaticDisconnectFlag = false;

	private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;

	private boolean isSupportSecureChannel = false;
	private boolean secureChannelReady = false;
	private SecureChannelMode secureChannelMode;
	protected boolean audioOpened;
	private String ecdhPublicKey = "";

	private String dhPublicKey = "";

	private String pinOperand3 = "";
    /**
     * Read as hex by the RSA update command: the byte count is length / 2. Also used by the
     * session-key and RSA transport-key commands.
     */
	private String rsaModulus = "";

	private String rsaExponent = "";

	private boolean operateMifareFlag = false;
    /**
     * One value feeds both the buzzer-time and buzzer-status commands.
     */
	private int buzzerValue;

	private boolean bootMode;
	protected String transTypeValue;

	protected boolean cancelFlag;

	protected Error lastError = null;

	protected Display displayCallback = null;

	protected TransactionResult transactionResult = null;

	protected DoTradeResult doTradeResultState = null;
	private boolean bluetoothReady = false;
	private boolean btDisconnectRequested = false;
	private String keyBlock;
	private boolean customDisplayClosed = false;
	private boolean customDisplayShown = false;
	private int pinBlockIsoFormat = 0;
	private int pinBlockLength = 0;
	private String pinBlockPan = "";
	private String pinBlockMessage = "";
	private int pinBlockKeyIndex = 0;
	private String transferStr = "";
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
	private String terminalId;
	private String merchantId;
	private String vendorId;
	private boolean isFelicaEnabled;
	protected FelicaOpMode felicaOpMode;
	private String felicaParams;
	private int blockNumber;

	private int algorithmType;
	private int macOperatorType;

	public String initiator;
    /**
     * Starts at INIT and is protected, so subclasses in the package can read and change it.
     */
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
	private String syncAppVersion;
    /**
     * Passed as the argument of the log query command.
     */
	private int spLogNum;
	protected BLuConfigMode bluConfigMode;
	private String bluParams;
	private String bluMacAddress;

	private boolean generateSessionFlag = false;
	private String bluName;

    //Key exchange values
	private String bluPairingCode;

	private boolean safeModeResult;
	private String bluResponse;
	private long dhPublic;
	private long dhModulus;
	private long dhPrivate;
	private String posId;
	private TestCommand testCommand;

	private PosSelfTestCommand selfTestCommand;
	private ToneGenerator toneGenerator;
    /**
     * This object guards the creation and use of toneGenerator in playTone.
     */
	private final Object lock = new Object();
	private boolean isPinEncrypted;

	private boolean forceUpdate;
	private boolean forceOpenFlag = false;
    /**
     * Delay in milliseconds handed by DeviceOpenTask to onQposConnected; reset to 500 after each
     * connect.
     */
	private int connectDelay = 500;
	protected boolean isLogEnabled = true;

	private UsbDevice usbDevice;

	private int statusFlag = 0;
	private String firmwareType;
	protected boolean cancelResultPending;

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
		bleHelper = CardReaderPower.getInstance(context);
		bleHelper.initLeds();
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
		emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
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
		tr31KeyType = null;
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
				initBluetooth2Mode();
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
		this.emvApp = new DoEmvApp(this);
		this.protocolHandler = new ProtocolHandler(this);
		this.emvTradeHandler = new TradeExecutor(this);
		this.deviceOperator = new DeviceOperator(this);
		this.mifareCard=new GetMifareCard(this);
		this.amountChecker = new TradeController(this);
		this.emvHandler = new EmvHandler(this);
		this.deviceHelper = new DeviceHelper(this);
		this.apduHandler = new ApduHandler(this);
		this.felicaHandler = new FelicaHandler(this);
		this.posCardHandler = new PosCardHandler(this);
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

		pos = VPosUart.getInstance();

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

    private static final int DEFAULT_DATA_LENGTH = 80;
    //Set once the terminal time has been supplied after onRequestTime()
    private boolean timeReceived = false;
    private String updateFirmwareStr = "";
    private String customLogoDisplayStr = "";
    private int statusCode = 0;
    private String pinStr = "";
    private Hashtable<String, String> tradeResultTable;
    private String resultText = "";
    private int dataIndex = 0;
    private String encryptedData = "";
    private boolean firstConnect = true;

    private SecureChannelMode secureMode;
    private boolean forceCvmNotRequired = false;
    private int connectMode;
    private boolean updating = false;

    //initUart
    private void initUartDevice() {
        Tip.d("[QPOSService] initUartGood:            ");
        setByGoodFlag(true);
        pos = VPosUart.getInstance();
        Tip.d("[QPOSService] initUartGood:            " + pos);
        setPosExistFlag(false);
    }

    //initUsb
    private void initUsbDevice() {
        Tip.d("initUsb;");
        pos = VPosUsbDevice.getInstance();
        setPosExistFlag(false);
    }

    //initSerial
    private void initSerialDevice() {
        pos = PinpadVpos.getInstance();
        setPosExistFlag(false);
    }

    private void initUsbDeviceAlt() {
        pos = VPosUart.getInstance();
        setPosExistFlag(false);
    }

    private void initBluetooth2Mode() {
        Tip.d("initBluetooth2Mode;");
        if (pos == null || !getBluetoothState()) {
            pos = VPosBluetoothDevice.getInstance();
            setPosExistFlag(false);
            pos.setBtConnType(btConnType);
        } else {
            pos = null;
            pos = VPosBluetoothDevice.getInstance();
            pos.setBtConnType(btConnType);
        } 
    }

    //initBluetoothle
    private void initBluetoothLe() {

        if (pos == null) {
            pos = VPosBluetoothBLE.getInstance();
            Tip.i("initbluetoothble 2");
            setPosExistFlag(false);
            pos.setBtConnType(btConnType);
        } else {
            pos = null;
            pos = VPosBluetoothBLE.getInstance();
            Tip.i("initbluetoothble 1");
            pos.setBtConnType(btConnType);
        }

    }

    //initBluetoothclassic
    private void initBluetoothDevice() {
        Tip.d("initBluetooth;");
        if (pos == null || !getBluetoothState()) {
            pos = VPosBluetoothClassic.getInstance();
            Tip.i("initBluetooth2:" + pos);
            setPosExistFlag(false);
            pos.setBtConnType(btConnType);
        } else {
            pos = null;
            pos = VPosBluetoothClassic.getInstance();
            Tip.i("initBluetooth1:" + pos);
            pos.setBtConnType(btConnType);
        }
    }

    //initBluetooth4Mode
    private void initBluetooth4Mode() {
        Tip.d("initBluetooth4Mode;");
        pos = VPosBluetooth_4mode.getInstance();
        setPosExistFlag(false);
    }

    //initAudio
    private void initAudioDevice() {
        Tip.d("initAudio;");
        pos = AudioVpos.getInstance();
        setPosExistFlag(false);
    }

    //setPin
    private void setPinStr(String str) {
        this.pinStr = str;
    }

    //getLcdShowCustomDisplayStr
    private String getLcdShowCustomDisplayStr() {
        return lcdShowCustomDisplayStr;
    }

    //getCustomLogoDisplayStr
    private String getCustomLogoDisplayStr() {
        return customLogoDisplayStr;
    }

    //setLcdShowCustomDisplayStr
    private void setLcdShowCustomDisplayStr(String str) {
        this.lcdShowCustomDisplayStr = str;
    }

    //setCustomLogoDisplayStr
    private void setCustomLogoDisplayStr(String str) {
        this.customLogoDisplayStr = str;
    }

    //getUpdateFirmwareStr
    private String getUpdateFirmwareStr() {
        return updateFirmwareStr;
    }

    //setUpdateFirmwareStr
    private void setUpdateFirmwareStr(String str) {
        this.updateFirmwareStr = str;
    }

   /*
      Connection
   */

    //isPosExistFlag
    private boolean checkPosExistFlag() {
        Tip.w("QPOSService isPosExistFlag");
        this.cancelResultPending = true;
        if (listener == null) {
            Tip.e("[QPOSService] QPOSServiceListener is null");
            disconnect("isPosExistFlag listener is null");
            return false;
        }

        Tip.i("disconnectState = " + disconnectState);
        // Wait a limited time for a pending disconnect to finish.
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int i = 0;
            while (true) {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                }

                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(QPOSService.Error.UNKNOWN);
                    return false;
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }

                if (i++ == 200) {
                    break;
                }
            }
        }

        if (isTradeFlag()) {
            Tip.w("error = is trade");
            resetState = ResetState.RESETING;
            disconnect("isPosExistFlag");
            dispatchTradeStatus(30020);
            return false;
        }

        Tip.w("isTradeFlag: " + isTradeFlag());
        Tip.w("posExistFlag: " + posExistFlag);
        if (!posExistFlag) {
            boolean openPos = true;
            if (!getBluetoothState()) {
                Tip.w("posExistFlag getBluetoothState(): " + getBluetoothState());
                openPos = connectPosWithRetry(1);
                if (!openPos) {
                    onNoQposDetected();
                }
            }
            return openPos;
        }
        return true;
    }

    //isServiceReady
    private boolean isServiceReady() {
        if (instance == null) {
            Tip.e("[QPOSService] QPOSService is null");
            lastError = QPOSService.Error.UNKNOWN;
            return false;
        }
        return posExistFlag;
    }

    //setResultCode
    private void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    //setUnusedCode
    private void setUnusedCode(int resultCode) {

    }

    //connectPos
    private boolean connectPosWithRetry(int numRetries) {
        boolean isConnected = false;

        if (pos != null) {
            numRetries = pos.getConnectCount();
        }

        for (int i = 0; i < numRetries; i++) {
            try {
                if (pos == null) {
                    break;
                }
                Tip.d("connect (i): " + i);
                pos.setConnectKind(i);
                isConnected = pos.openConnection();
            } catch (Exception e) {
                Tip.d("open exception" + e.toString());
                isConnected = false;
                break;
            }

            if (isConnected) {
                break;
            }

            if (pos != null) {
                pos.close();
            }

            if (numRetries > 1) {
                try {
                    Thread.sleep(1000); // before next retry
                } catch (InterruptedException ie) {
                }
            }
        }

        if (!isConnected) {
            if (pos instanceof VPosUart && !((VPosUart)pos).isConnected()
                    && pos.isEnabled()) {
            } else {
                onNoQposDetected();
                Tip.d("bollean open false");
                setTradeFlag(isConnected);
            }
        }

        return isConnected;
    }

    //connectPos
    private boolean reconnectPos(int numRetries) {
        boolean isConnected = false;
        Vpos vPosTmp;

        for (int i = 0; i < 1; i++) {
            try {
                vPosTmp = pos;

                if (vPosTmp == null) {
                    break;
                }

                isConnected = vPosTmp.openConnection();
            } catch (Exception e) {
                Tip.d("open exception");
                isConnected = false;
                break;
            }

            if (isConnected) {
                break;
            }
        }

        if (!isConnected) {
            if (pos instanceof VPosUart && !((VPosUart)pos).isConnected()
                    && pos.isEnabled()) {
            } else {
                Tip.d("bollean open false");
                setTradeFlag(isConnected);
            }
        }

        return isConnected;
    }

    //Exception handling disconnection
    private boolean exitTradeFlow() {
        Tip.w("exit; will exit pos trade");
        boolean result = false;
        try {
            result = connectPosWithRetry(1);
            if (result) {
                if (!is1620Query()) {
                    Tip.d("!1620 inquiring reset");
                    result = resetPos(pos);
                } else {
                    Tip.d("1620 Inquiry canceled by user");
                    result = resetPos(pos, 40);
                }
            } else {
                onError(QPOSService.Error.DEVICE_BUSY);
            }
        } catch (Exception e) {

            Tip.e("exit; connect e: " + e.toString());
        }
        //Disconnect
        disconnect("exit disConnect() 2");
        return result;
    }

    //disconnect pos
    private boolean disconnectPos() {
        boolean result = false;
        try {
            disconnect("exit disConnect(");
            Thread.sleep(50);
            result = connectPosWithRetry(1);
            if (result){
                result = resetPos(pos);
            }
        } catch (Exception e) {
        }
        //Disconnect
        disconnect("exit disConnect() 2");
        return result;
    }

    /*
          Transaction operation请求交易类型的操作
       */

    //doKeyboardTrade() Swipe or swipe cards insert
    private void doKeyboardTrade() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        if (isDefaultMode) {
            Tip.d("iskeyboard==" + isDefaultMode);
           this.doTradeWithAmount();
        } else {
            timeReceived = false;

            onRequestTime();
            //When we get the data returned by the upper layer, we break out of buf.
            while (!timeReceived) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
            }
            amountIconHex = "";
            this.emvTradeHandler.startTrade(pos, amount, doTradeTimeout, "", terminalTime, randomNumber,
                    extraData, keyIndex, cardTradeMode, cardInfo, currencyCode,
                    customDisplayString);
        }
    }

    //waitSetAmount() Swipe or swipe cards insert
    private void waitSetAmount() {
        if (!connectPosWithRetry(1)) {
            return;
        }
       
           
        Tip.i("waitSetAmountState");
        boolean f = amountChecker.waitForAmount();

        if (f) {
            f = checkTradeAmount(amount);

            if (f) {
                if (cardInfo.equals("04")) {
                    f = checkCashbackAmount(cashbackAmount);
                }

                if (f) {
                    if (!amountIcon.equals("") && amountIcon.length() > 0 && amountIcon != null) {
                        emvTradeHandler.sendAmountWithIcon(amountKeyIndex, randomNumber, amount, extraData, doTradeTimeout, amountIcon, pos);
                    } else {
                        emvTradeHandler.sendAmount(amountKeyIndex, randomNumber, amount, extraData, doTradeTimeout, pos);
                    }
                }
            }
        } else {
            disconnect("doTrade_QF__");
            reportTransactionResult(QPOSService.TransactionResult.CANCEL);
        }
    }

    //doEmvTrade()
    private void doEmvTrade() {
        if (!connectPosWithRetry(1)) {

            return;
        }

        if (isDefaultMode)   {
            timeReceived = false;
            onRequestTime();
            //When we get the data returned by the upper layer, we break out of buf.
            while (!timeReceived) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            this.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
            this.emvApp.startEmvTrade(amount, cardInfo,
                    terminalTime, currencyCode, pos,cashbackAmount);


        } else {
            this.startEmvTradeAfterAmount();
        }
        disconnect("doEmvTrade__");
    }

    //syncKeyboardTrade() Swipe or swipe cards insert
    private Hashtable<String, Object> syncKeyboardTrade() {
        Hashtable<String, Object> decodeData = null;
        boolean f = this.amountChecker.waitForAmount();
        Tip.d("set amount f = " + f);
        if (f) {
            Tip.d("set amount ");
            f = checkTradeAmount(this.amount);

            if (f) {
                if (this.cardInfo.equals("04")) {
                    f = this.checkCashbackAmount(this.cashbackAmount);
                }

                if (f) {
                    decodeData = this.emvTradeHandler.syncTrade(this.pos,
                            this.amount, this.doTradeTimeout, amountIconHex,
                            this.terminalTime, this.randomNumber, this.extraData,
                            this.keyIndex, this.cardTradeMode);
                    if (!(Boolean) decodeData.get("result")) {
                        return decodeData;
                    }
                }
            }
        } else {
            this.reportTransactionResult(TransactionResult.CANCEL);
        }
        disconnect("syncKeyboardTrade");
        return decodeData;
    }

    //doTradeWithAmount()
    private void doTradeWithAmount() {
        boolean f = this.amountChecker.waitForAmount();
        Tip.d("set amount f = " + f);
        if (f) {
            Tip.d("set amount ");
            f = checkTradeAmount(this.amount);// Check the input amount
            Tip.i("check==========");
            if (f) {
                timeReceived = false;

                onRequestTime();
                //When we get the data returned by the upper layer, we break out of buf.
                while (!timeReceived) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                Tip.i("this is subtime =" + terminalTime);

                if (this.cardInfo.equals("04")) {
                    f = this.checkCashbackAmount(this.cashbackAmount);
                }

                if (f) {

                    if (isByGoodFlag()) {
                        Tip.d("pos:" + pos.toString() + "\ntradeAmount:" + amount + "\ndo_trade_timeout:" + doTradeTimeout + "\namountIcon:" + amountIconHex + "\nterminalTime:" + terminalTime + "\nrandomString:" + randomNumber+ "\nrandomString:" + randomNumber + "\nextraString:" + extraData + "\nkeyIndex:" + keyIndex + "\ncardTradeMode:" + cardTradeMode + "\ntradeType:" + cardInfo + "\ncurrencyCode:" + currencyCode + "\ncustomDisplayString:" + customDisplayString);
                        console.startTrade(pos, amount, doTradeTimeout, amountIconHex, terminalTime, randomNumber, extraData, keyIndex, cardTradeMode, cardInfo, currencyCode, customDisplayString);
                    } else {
                        Tip.d("pos:" + pos.toString() + "\ntradeAmount:" + amount + "\ndo_trade_timeout:" + doTradeTimeout + "\namountIcon:" + amountIconHex + "\nterminalTime:" + terminalTime + "\nrandomString:" + randomNumber + "\nextraString:" + extraData + "\nkeyIndex:" + keyIndex + "\ncardTradeMode:" + cardTradeMode + "\ntradeType:" + cardInfo + "\ncurrencyCode:" + currencyCode + "\ncustomDisplayString:" + customDisplayString + "\nother amount" + this.cashbackAmount);
                        this.emvTradeHandler.startTrade(pos, amount, doTradeTimeout, amountIconHex, terminalTime, randomNumber, extraData, keyIndex, cardTradeMode, cardInfo, currencyCode, customDisplayString);
                    }
                }
            }
        } else {
            this.reportTransactionResult(TransactionResult.CANCEL);
        }
    }

    //startEmvTradeAfterAmount() Swipe or swipe cards insert
    private void startEmvTradeAfterAmount() {
        if (this.amountChecker.waitForAmount()) {
            Tip.d("set amount ");
            boolean f = checkTradeAmount(amount);

            if (f) {
                if (this.cardInfo.equals("04")) {
                    f = this.checkCashbackAmount(this.cashbackAmount);
                }

                if (f) {
                    timeReceived = false;
                    onRequestTime();
                    //When we get the data returned by the upper layer, we break out of buf.
                    while (!timeReceived) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) { }
                    }

                    this.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
                    this.emvApp.startEmvTrade(this.amount, this.cardInfo,
                            this.terminalTime, this.currencyCode, pos,cashbackAmount);


                }
            } else {
               this.resetPos(pos);
            }
        } else {
            this.resetPos(pos);
            this.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
            this.notifyDisplay(QPOSService.Display.REMOVE_CARD);
            this.reportTransactionResult(QPOSService.TransactionResult.TERMINATED);
        }
    }

    /**
     * 此步骤用于验证交易金额是否符合规定
     **/
    private boolean checkTradeAmount(String tradeAmount) {
        boolean f = true;
        if (tradeAmount == null || "".equals(tradeAmount)) {
            if (this.cardInfo.equals("05") || this.cardInfo.equals("18")) {
            } else {
                onError(QPOSService.Error.INPUT_INVALID);
                f = false;
            }
        } else {
            if ("FFFFFFFF".equals(tradeAmount)) {
                this.posInputAmountFlag = true;
                Tip.i("===========tradeAmount:" + tradeAmount);
            } else if ("00000000".equals(tradeAmount)) {
                this.amount = "";
            } else {
                Tip.d("amount format" + this.cardInfo);
                if (Util.getIndexString(QPOSService.TransactionType.TRANSFER.ordinal())
                        .equals(this.cardInfo)
                        || Util.getIndexString(QPOSService.TransactionType.UPDATE_PIN.ordinal())
                        .equals(this.cardInfo)) {
                    if (tradeAmount.startsWith("0")
                            && tradeAmount.length() > 1) {
                        onError(QPOSService.Error.INPUT_INVALID);
                        f = false;
                        return f;
                    }
                } else {
                    if (tradeAmount.length() > 12
                            || tradeAmount.startsWith("0")) {
                        onError(QPOSService.Error.INPUT_INVALID);
                        f = false;
                        return f;
                    }
                }

                try {
                    long i = Long.parseLong(tradeAmount);
                    Tip.i("amount===" + i);
                } catch (NumberFormatException e) {
                    Tip.d("amount format error");
                    onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    f = false;
                }
            }
        }
        return f;
    }

    // checkCashbackAmount
    private boolean checkCashbackAmount(String cashbackAmount) {
        boolean f = true;
        if (cashbackAmount == null || "".equals(cashbackAmount)) {
            Tip.d("amount format error");
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            f = false;
        } else {
            if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
                onError(QPOSService.Error.INPUT_INVALID);
                f = false;
            } else {
                try {
                    int i = Integer.parseInt(cashbackAmount);
                } catch (NumberFormatException e) {
                    Tip.d("amount format error");
                    onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    f = false;
                }
            }
        }
        return f;
    }

    private void doIsCardExist(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.isCardExist(this.pos, timeout);
    }

    //getPosId
    private void getPosId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        Tip.i("ddd get posid ===");
        this.deviceOperator.getPosId(this.pos, timeout);
    }

    /*
      doSafetyMode
    */
    private boolean doSafetyMode() {
        if (!connectPosWithRetry(1)) {
            return false;
        }

        String paras = "02" + Util.intToHexStr(Util.convertAscIIStringToHex(dhPublic + "").length() / 2)
                + Util.convertAscIIStringToHex(dhPublic + "");
        Tip.i("paras " + paras);
        pos.sendCommand(new PosCommand(65, 30, 10, Util.HexStringToByteArray(paras)));
        PosResponse dataCheck = pos.receiveResponse(commandTimeout);
        if (!checkCmdId(dataCheck)) {
            return false;
        }
        Tip.d("safety mode: " + Util.byteArray2Hex(dataCheck.getBytes(0, dataCheck.getLength())));

        if (dataCheck.getResultCode() == 0 && isRangeInResponse(dataCheck, 0, 1)) {
            String data = Util.byteArray2Hex(dataCheck.getBytes(0, dataCheck.getLength()));
            // Response layout: len1 | sbHost | len2 | sbPos | len3 | rpm
            byte len1 = dataCheck.getByte(0);
            int len2Index = 1 + len1;
            if (!isRangeInResponse(dataCheck, 1, len1) || !isRangeInResponse(dataCheck, len2Index, 1)) {
                disconnect("doSafetyMode");
                return false;
            }
            String sbHost = Util.byteArray2Hex(dataCheck.getBytes(1, len1));
            int sbPosIndex = len2Index + 1;
            byte len2 = dataCheck.getByte(len2Index);
            int len3Index = sbPosIndex + len2;
            if (!isRangeInResponse(dataCheck, sbPosIndex, len2) || !isRangeInResponse(dataCheck, len3Index, 1)) {
                disconnect("doSafetyMode");
                return false;
            }
            String sbPos = Util.byteArray2Hex(dataCheck.getBytes(sbPosIndex, len2));
            byte len3 = dataCheck.getByte(len3Index);
            if (!isRangeInResponse(dataCheck, len3Index + 1, len3)) {
                disconnect("doSafetyMode");
                return false;
            }
            String rpm = Util.byteArray2Hex(dataCheck.getBytes(len3Index + 1, len3));
            if (!Util.check(sbHost, sbPos)) {
                return false;
            }
            long part = (long) AESUtil.largeMOD(Long.parseLong(Util.convertHexToString(sbHost)), dhPrivate, dhModulus);
            bluPairingCode = part + posId;
            if (bluPairingCode.length() < 32) {
                int bluPairingCodeLen = bluPairingCode.length();
                for (int i = 0; i < 32 - bluPairingCodeLen; i++) {
                    bluPairingCode += "0";
                }
            }
            bluPairingCode = Util.convertAscIIStringToHex(bluPairingCode);
            usbSessionKey = Util.hexStringToByteArray(AESUtil.decryptCBC(bluPairingCode, rpm));
            Tip.d("dH usbSessionKey set");
            disconnect("doSafetyMode");
            return true;
        }
        disconnect("doSafetyMode");
        return false;
    }

    //dataCheck
    private boolean checkSecureMode() {
        if (!connectPosWithRetry(1)) {
            return false;
        }

        pos.sendCommand(new PosCommand(65, 30, 10,
                Util.HexStringToByteArray("01")));
        PosResponse dataCheck = pos.receiveResponse(commandTimeout);
        if (dataCheck != null && dataCheck.getCommandId() == 53) {
            isSupportSecureChannel = false;
            return false;
        }

        if (!checkCmdId(dataCheck)) {
            return false;
        }

        if (dataCheck.getResultCode() == 0) {
            usbSessionKey = null;
            isSupportSecureChannel = true;

            String result = Util.byteArray2Hex(dataCheck.getBytes(0, dataCheck.getLength()));
            if (dataCheck.getLength() >= 2) {
                String ecOrDhKeyType = result.substring(2, 4);
                Tip.d("secureMode:" + ecOrDhKeyType);
                if ("01".equals(ecOrDhKeyType)) {
                    secureMode = SecureChannelMode.DH;
                } else if ("02".equals(ecOrDhKeyType)) {
                    secureMode = SecureChannelMode.ECDH;
                }
            } else {
                secureMode = SecureChannelMode.DH;
            }
            return true;
        }
        return false;
    }

    //getUsbSession
    public static byte[] getUsbSessionKey() {
        return usbSessionKey;
    }

    //getUsbSessionMACKey
    public static byte[] getUsbSessionMACKey() {
        return usbSessionMacKey;
    }

    // Mpos test commands
    private void sendTestCommand(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.sendTestCommand(this.pos,timeout,testCommand.command);
    }

    //getPosInfo
    private void getPosInfo(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.getPosInfo(pos);
    }

    private void doGetSelfDestructRecords(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.getSelfDestructRecords(this.pos, timeout);
    }

    private static boolean isRangeInResponse(PosResponse response, int offset, int length) {
        return offset >= 0 && length >= 0 && offset + length <= response.getLength();
    }

    private static boolean hasSelfTestData(PosResponse response) {
        if (!isRangeInResponse(response, 0, 1)) {
            return false;
        }
        byte len = response.getByte(0);
        return len >= 1 && isRangeInResponse(response, 1, len);
    }

    //getSelfTestResult
    private void getSelfTestResult() {

            pos.sendCommand(new PosCommand(32, 7, 15, Util.HexStringToByteArray("01")));
            PosResponse selfTestResult = pos.receiveResponse(5);
            if (!checkCmdId(selfTestResult)) {
                return;
            }
            if (!hasSelfTestData(selfTestResult)) {
                return;
            }
            String supportMsr = Util.byteArray2Hex(selfTestResult.getBytes(1, selfTestResult.getByte(0)));
            String result = supportMsr.substring(0, 2);
            Tip.i("result====" + result);
            if (selfTestResult.getResultCode() == 0) {
                if ("01".equals(result)) {
                    busy = true;
                } else {
                    busy = false;
                }
            }
    }

    //checkBootState
    private boolean checkBootState() {
        pos.sendCommand(new PosCommand(32, 7, 15, Util.HexStringToByteArray("020401000000")));
        PosResponse selfTestResult = pos.receiveResponse(15);
        if (checkCmdId(selfTestResult)) {
            if (selfTestResult.getResultCode() == 0) {
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    private void getBootState() {

        pos.sendCommand(new PosCommand(32, 6, 5, Util.HexStringToByteArray("01")));
        PosResponse selfTestResult = pos.receiveResponse(5);
        if (!checkCmdId(selfTestResult)) {
            return;
        }
        if (!hasSelfTestData(selfTestResult)) {
            return;
        }
        String supportMsr = Util.byteArray2Hex(selfTestResult.getBytes(1, selfTestResult.getByte(0)));
        String result = supportMsr.substring(0, 2);
        Tip.i("result====" + result);
        if (selfTestResult.getResultCode() == 0) {
            if ("01".equals(result)) {
                busy = true;
            } else {
                busy = false;
            }
        }
    }
    private PosCommand posCommand = null;
    private String ksn;
    private String amountPrompt;
    private String redLedColor;
    private String yellowLedColor;
    private String whiteLedColor;
    private boolean pinPadMode;
    private int customParamSize = 0;
    private FelicaHandler felicaHandler;
    private boolean tradeStopped = false;
    private String algorithmParams = "";

    private void doSendRsaPublicKey() {
        if (!connectPosWithRetry(1)) return;
        getSelfTestResult();
        // Boot state is checked only when the service is not busy. The self-test result is fetched
        // either way before the fixed key data is sent.
        if (!busy) {
            checkBootState();
        }
        deviceOperator.setManagementRsaPublicKey(pos, "0080E8A1BC1083375CE8233E115055A19C0D11E9B8FC8DE3F96F243EA3A041DDECFCA0C2DE6E462443750516C8FBD1AC61F35D855A28CE535A3FFF27D2452E19E11A063D1AF5BB0CCBEDCC593B842AA94D942E0198BD2503C6D15F1EF45A4D2D3B18B09B1421CEC7907CCBC9C42ED7309F52600F89A5204C0BD01D23F692D10D592B0003010001");
    }


    private void doPosSelfTest(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.posSelfTest(pos, timeout, selfTestCommand.command);
    }

    private void doUpdateRsa(String pinTransactionData) {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.updateRsaKeys(pos, ecdhPublicKey, dhPublicKey, pinOperand3, rsaModulus, rsaExponent);
    }


    private void doGetDeviceEccPublicKey() {
        if (!connectPosWithRetry(1)) return;
        Tip.i("stratr doGetDeviceECCPublicKey");
        deviceOperator.getDeviceEccPublicKey(pos, appVersion, commandTimeout);
    }

    private void doUpdateEccPublicKey() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.sendEccPublicKeyData(pos, eccPublicKeyData, commandTimeout);
    }


    private void doSetFirmwareStatus(FirmwareStatus fmStatus, String apVersion, int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.setFirmwareStatus(pos, fmStatus, apVersion, timeout);
    }

    private void doGetDeviceLog(int logGroup) {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.getDeviceLog(pos, logGroup);
    }


    private void doSendTimeoutCommand() {
        if (!connectPosWithRetry(1)) return;
        String timeout = Util.byteArray2Hex(Util.IntToHex4(commandTimeout));
        // The command is "2000" followed by the hex form of commandTimeout as produced by
        // Util.IntToHex4.
        deviceOperator.sendCommandData(pos, "2000" + timeout);
    }

    private void doGetD20SleepTime() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.getD20SleepTime(pos, deviceName);
    }

    private void doGenerateSessionKey(String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) {
        if (!connectPosWithRetry(1)) return;
        Tip.d("generate session key");
        try {
            deviceOperator.generateSessionKey(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
        } catch (Exception e) {
        }
    }

    private void doEncryptWithKey(String data, String keyType, String keyIndex, int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.encryptWithKey(pos, data, keyType, keyIndex, timeout);
    }

    @Deprecated
    private void requestUpdateEmvApp(QPOSService.EMVDataOperation operationType, String appTLV) {
        if (!connectPosWithRetry(1)) return;
        // Operation and data are stored in fields before the business mode is dispatched, which
        // receives only the mode.
        emvOperation = operationType;
        appTlv = appTLV;
        Tip.i("updateEmvAPP;data====" + appTlv);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    private void requestUpdateEmvCapk(QPOSService.EMVDataOperation operationType, String ridTLV) {
        if (!connectPosWithRetry(1)) return;
        // Operation and data are stored in fields before the business mode is dispatched, which
        // receives only the mode.
        emvCapkData = ridTLV;
        emvOperation = operationType;
        Tip.i("updateEmvCAPK;data====" + emvCapkData);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvCAPK);
    }

    /**
     * 将"标签+数据"字符串列表去重后组合为设备可以识别的TLV指令 eg:9F0605DF00000000
     */
    private String buildEmvAppTlv(ArrayList<String> appList) {
        // A null list yields an empty string. Duplicates are removed from the caller's list in
        // place. The first occurrence keeps its position and later equal entries are dropped.
        if (appList == null) {
            appList = new ArrayList<String>();
        }
        for (int i = 0; i < appList.size(); i++) {
            for (int j = appList.size() - 1; j > i; j--) {
                if (appList.get(i).equals(appList.get(j))) {
                    appList.remove(j);
                }
            }
        }
        String lenStr = "";
        String dataStr = "";
        int length;
        // Clears appTlv as a side effect even though the built string is only returned.
        appTlv = "";
        if (appList.size() > 0) {
            length = appList.size();
            String lenArray[] = new String[length];
            for (int i = 0; i < length; i++) {
                // Each entry must be at least 4 characters: the first 4 are the tag, the rest is
                // the hex value. An odd-length value gets a leading "0" so it fills whole bytes.
                String iTag = appList.get(i).substring(0, 4);
                String appData = appList.get(i).substring(4, appList.get(i).length());
                if (appData.length() % 2 == 1) {
                    appData = "0" + appData;
                }
                // For these two tags the value is converted from ASCII to hex first. It is then
                // left-padded with '0' to at least 30 hex digits (15 bytes). A 4-character name
                // becomes 8 hex digits plus 22 zeros.
                if (iTag.equals("9F16") || iTag.equals("9F4E")) {
                    appData = Util.convertAscIIStringToHex(appData);
                    if (appData.length() < 30) {
                        int temp = appData.length();
                        for (int k = 0; k < 30 - temp; k++) {
                            appData = "0" + appData;
                        }
                    }
                }
                // The length byte counts bytes in hex, padded to an even number of digits. For
                // example "9F1B0000C350" has value "0000C350", 4 bytes, so it becomes
                // "9F1B040000C350".
                int len = appData.length() / 2;
                lenArray[i] = Integer.toHexString(len);
                lenStr = lenArray[i].length() % 2 == 1 ? "0" + lenArray[i] : Integer.toHexString(len);
                dataStr = dataStr + iTag + lenStr + appData;
                Tip.i("app data:" + dataStr);
            }
        }
        return dataStr;
    }

    private void requestUpdateEmvAppTag(QPOSService.EMVDataOperation operationType, String tagName, String appTag) {
        if (!connectPosWithRetry(1)) return;
        String lenStr = "";
        // Length is appTag's hex length halved, written in hex with an even digit count. A 6-byte
        // value gives "06", so appTlv becomes tagName + "06" + appTag.
        lenStr = Integer.toHexString(appTag.length() / 2);
        lenStr = lenStr.length() % 2 == 0 ? lenStr : "0" + lenStr;

        emvOperation = operationType;
        appTlv = tagName + lenStr + appTag;
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    /**
     * 将"标签+数据"字符串列表去重后组合为设备可以识别的TLV指令，DF02 较长时使用 81/82 长度格式
     */
    private String buildEmvCapkTlv(ArrayList<String> appList) {
        if (appList == null) {
            appList = new ArrayList<String>();
        }
        for (int i = 0; i < appList.size(); i++) {
            for (int j = appList.size() - 1; j > i; j--) {
                if (appList.get(i).equals(appList.get(j))) {
                    appList.remove(j);
                }
            }
        }
        String lenStr = "";
        String dataStr = "";
        int length;
        // Clears emvCapkData as a side effect even though the built string is only returned.
        emvCapkData = "";
        if (appList.size() > 0) {
            length = appList.size();
            Tip.d("a=======" + length);
            String lenArray[] = new String[length];
            for (int i = 0; i < length; i++) {
                String iTag = appList.get(i).substring(0, 4);
                String iTlv = appList.get(i).substring(4, appList.get(i).length());
                if (iTlv.length() % 2 == 1) {
                    iTlv = "0" + iTlv;
                }
                int len = iTlv.length() / 2;
                lenArray[i] = Integer.toHexString(len);
                // Only DF02 switches to the long length form, and only from 128 bytes up. Two hex
                // digits become "81xx" (144 bytes gives "8190"). Three digits become "820" plus
                // the digits (256 bytes gives "820100"). Four digits become "82" plus the digits.
                // Other tags keep the plain even-padded length even above 127.
                if(iTag.equals("DF02") && Integer.parseInt(lenArray[i],16)>=128){
                    if(lenArray[i].length()==2){
                        lenArray[i] = "81" + lenArray[i];
                    }else{
                        if(lenArray[i].length()==3){
                            lenArray[i] = "820"+ lenArray[i];
                        }else if(lenArray[i].length()==4){
                            lenArray[i] = "82" + lenArray[i];
                        }
                    }
                }
                lenStr = lenArray[i].length() % 2 == 1 ? "0" + lenArray[i] : lenArray[i];
                dataStr = dataStr + iTag + lenStr + iTlv;
            }
        }
        return dataStr;
    }

    private void requestSetLedColor(int timeOut, String redColor, String greenColor, String blueColor, String yellowColor, String whiterColor) {
        // Unlike the do methods, this does not check the connection. It replaces the shared
        // commandTimeout used by later commands.
        commandTimeout = timeOut;
        redLedColor = redColor;
        greenLedColor = greenColor;
        blueLedColor = blueColor;
        yellowLedColor = yellowColor;
        whiteLedColor = whiterColor;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_SET_LED_COLOR);
    }

    private void requestGetLedColor(int timeOut) {
        // Replaces the shared commandTimeout used by later commands.
        commandTimeout = timeOut;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_GET_LED_COLOR);
    }

    private void doGetPin() {
        if (!connectPosWithRetry(1)) return;
        int i = batchNumber;
        // A batchNumber of 0 sends the default "06". Any other value is sent as hex with at least
        // two digits, so 10 goes out as "0a".
        if (i != 0) {
            String temp = Integer.toHexString(i);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            emvTradeHandler.sendTransactionData(pos, apduHeader, temp);
        } else {
            emvTradeHandler.sendTransactionData(pos, apduHeader, "06");
        }
        // Reset after every send so the next transaction falls back to "06" unless batchNumber is
        // set again.
        batchNumber = 0;
    }

    /** The link to the named Bluetooth device is opened and reported as connected. */
    private void doConnectDevice() {
        if (!connectPosWithRetry(1)) return;
        openQpos();
    }

    private void doReadCardNo() {
        if (!connectPosWithRetry(1)) return;
        cardInfoHandler.readCardNo(pos);
    }

    private void doUpdateMasterKeyByRandom(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.updateMasterKeyByType(pos, getUpdateFirmwareStr(), timeout);
    }

    /** The sleep time travels in commandTimeout (setD20SleepTime). */
    private void doSetD20SleepTime() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.setSleepModeTime(pos, commandTimeout);
    }

    /** The request body is fixed ("0000", set by updateBluetoothConfig). */
    private void doUpdateBluetoothConfig() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.setPosBlePinCode(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doRequestPinStart() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.requestPinStart(pos, commandTimeout);
    }

    /*
     * Bodies of dispatched requests; the command code is noted at each.
     */

    /** 0x41/0x63: the signature the cardholder draws on the reader. */
    private void doSignature() {
        if (!connectPosWithRetry(1)) return;
        new SignatureHelper(this).getSignature(pos);
    }

    /** 0x41/0x64: opens the reader's own menu. */
    private void doIntoMenu(int timeout) {
        if (!connectPosWithRetry(1)) return;
        pos.sendCommand(new PosCommand(0x41, 0x64, timeout));
        checkCmdId(pos.receiveResponse(timeout));
        disconnect("intoMenu");
    }

    /** 0x51/0x52: whether the factory test of the device passed. */
    private void doCheckDeviceTestResult() {
        if (!connectPosWithRetry(1)) return;
        pos.sendCommand(new PosCommand(0x51, 0x52, commandTimeout));
        PosResponse uc = pos.receiveResponse(commandTimeout);
        if (!checkCmdId(uc)) return;
        notifyDeviceTestResult(uc.getDataLength() > 0 && uc.getByte(0) == 0x00);
    }

    /**
     * The CBC MAC of syncCalculateMAC as one final frame of the MAC request (0x11/0x13, see
     * DeviceHelper.calculateMac): the MAC in hex, or null when the reader refuses.
     */
    private String readPinBlock() {
        if (!connectPosWithRetry(1)) return null;
        String data = getUpdateFirmwareStr();
        String frame = "0000" + Util.byteArray2Hex(new byte[]{(byte) macKeyLen, (byte) algType, (byte) 1})
                + Util.byteArray2Hex(Util.IntToHex2(data.length() / 2)) + data;
        pos.sendCommand(new PosCommand(0x11, 0x13, commandTimeout, Util.HexStringToByteArray(frame)));
        PosResponse uc = pos.receiveResponse(commandTimeout);
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        if (!syncCheckCmdId(uc, check) || uc.getResultCode() != 0x00) {
            disconnect("syncCalculateMAC");
            return null;
        }
        disconnect("syncCalculateMAC");
        return Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength()));
    }

    private void doReadMagneticTrack() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.readMagneticCard(pos, commandTimeout);
    }

    private void doCbcMac() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.calculateMac(pos, macKeyLen, algType, macOperatorType, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doGetTr31Token() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.getTr31Token(pos);
    }

    private void doCalculateMacSha(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.calculateDoubleMac(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
    }

    private void doGetMpuCardInfo() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.fetchMpuCardInfo(pos);
    }

    private void doGetPosKsn() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.getQposKsn(pos);
    }

    private void doPowerOnIcc() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.powerOnIcc(pos, iccPowerOnEncryptType, iccPowerOnCardType);
    }

    private void doOperateAllCards() {
        if (!connectPosWithRetry(1)) return;
        posCardHandler.operateAllCards(pos, cardOperType, cardsTypeCode, cardApdu, commandTimeout);
    }

    private void doPowerOnNfc() {
        if (!connectPosWithRetry(1)) return;
        posCardHandler.powerOnNfc(pos, isFelicaEnabled, commandTimeout);
    }

    private void doFelicaOperation() {
        if (!connectPosWithRetry(1)) return;
        Tip.d("pos==" + pos + " felicaOpMode" + felicaOpMode + " felicaParas" + felicaParams);
        felicaHandler.runFelicaOperation(pos, felicaOpMode, felicaParams, commandTimeout);
    }


    private void doWriteGasCard() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.writeGasCard(pos, getUpdateFirmwareStr(), cmdTimeout);
    }



    private void doReadBusinessCard() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.readBusinessCard(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doWriteBusinessCard() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.writeBusinessCard(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doConfirmAmount() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.confirmAmount(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doGetPin1071() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.processPinEntry(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doCustomInputDisplay() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.inputCustomString(pos, getUpdateFirmwareStr(), commandTimeout);
    }


    private void doReadGasCard() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.readGasCard(pos, getUpdateFirmwareStr(), cmdTimeout);
    }

    private void doIccPowerOff() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.powerOffIcc(pos);
    }

    private void doPowerOffNfc() {
        if (!connectPosWithRetry(1)) return;
        posCardHandler.powerOffNfc(pos, commandTimeout);
    }


    private void doSendApduData() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.sendApduForResult(pos, apduData);

    }

    private void doCalculateRsa() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.fetchRsaResult(pos, apduData, commandTimeout);
    }

    private String sendApduSync(String apduString, int timeout) {
        // Returns null when no connection could be made.
        if (!connectPosWithRetry(1)) return null;
        String ret = apduHandler.sendApduForString(pos, apduString, timeout);
        Tip.i("sendApdu  -----2" + ret);
        return ret;
    }

    private void doSendApduNfc() {
        if (!connectPosWithRetry(1)) return;
        posCardHandler.sendNfcApdu(pos, apduData, commandTimeout);
    }

    private void doSetSleepTime() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.setSleepTime(pos, sleepTime);
    }


    private void doLcdShowCustomDisplay() {
        if (!connectPosWithRetry(1)) return;
        sendAndWaitResponse(pos);
    }

    private void doCustomLogoDisplay() {
        if (!connectPosWithRetry(1)) return;
        deviceOperator.displayCustomLogo(pos, getCustomLogoDisplayStr(), doTradeTimeout);
    }

    private void doUpdateWorkKey(int udpateWorkKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        // The hex string from getUpdateFirmwareStr is turned into bytes here. The work key request
        // is bounded by the passed timeout, not commandTimeout.
        deviceHelper.updateWorkKey(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), udpateWorkKey_timeout);
    }

    private void doGetPinBlock(int udpateWorkKey_timeout, int isoFormat, int keyIndex, int pinLength, String pan, String message) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.getPinBlock(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), udpateWorkKey_timeout, isoFormat, keyIndex, pinLength, pan, message);
    }

    private void doTransferWorkKey(String transferStr, int udpateWorkKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.transferWorkKey(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), Util.HexStringToByteArray(transferStr), udpateWorkKey_timeout);
    }

    private void doCalculateMac(int calcMacDouble_timeout) {
        if (!connectPosWithRetry(1)) return;
        // A zero shared commandTimeout is restored to its default of 5 here. The MAC requests
        // below are bounded by calcMacDouble_timeout.
        if (commandTimeout == 0) {
            commandTimeout = 5;
        }
        if (macMode == macType.MAC_KEY_ENCRYPT) {
            deviceHelper.calculateMacSimple(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else if (macMode == macType.MAC_UNIONPAY_DOUBLE) {
            deviceHelper.calculateMacVariant(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else if (macMode == macType.MAC_UNIONPAY_SINGLE) {
            deviceHelper.calculateMac(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else {
            Tip.w("QPOSService doCalculateMac disConnect()");
            disconnect("doCalculateMac");
            onError(QPOSService.Error.CMD_NOT_AVAILABLE);
        }
    }


    private void doProcessEncryptedData() {
        if (!connectPosWithRetry(1)) return;
        // tr34KeyLoad is passed through as the last argument of updateWorkKeyWithBlocks.
        deviceHelper.updateWorkKeyWithBlocks(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), tr34KeyLoad);
    }


    private void doLoadKeyBlock() {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.loadKeyBlock(pos, keyBlock);
    }


    /**
     * 发送自定义显示指令并等待设备回应，超时仍未收到时回调结果
     */
    private void sendAndWaitResponse(Vpos posInstance) {
        byte[] data = Util.HexStringToByteArray(getLcdShowCustomDisplayStr());
        // The custom display payload is sent and its first response must pass checkResponse before
        // the wait below starts.
        posInstance.sendCommand(new PosCommand(65, 16, doTradeTimeout, data));
        PosResponse receiveData = posInstance.receiveResponse(doTradeTimeout);
        boolean ret = checkCmdId(receiveData);
        if (ret) {
            try {
                int i = 0;
                boolean responded = customDisplayClosed;
                // Each pass sleeps about 1 ms, so the wait lasts at least doTradeTimeout seconds:
                // 60 gives up to 60000 passes. It ends early as soon as customDisplayClosed turns true.
                while (!responded && i < doTradeTimeout * 1000) {
                    Thread.sleep(1);
                    i++;
                    responded = customDisplayClosed;
                }
                // Cleared whether or not the wait ended early.
                customDisplayShown = false;
                // The result is reported only when customDisplayClosed never turned true within the
                // window; ret is always true at this point. A failed first response or an
                // interrupt ends the method without any callback.
                if (!responded) {
                    notifyLcdCustomDisplay(ret);
                }
            } catch (InterruptedException e) {
            }
        }

        return;
    }

    private void doSaveEmvAppAndCapk() {
        if (!connectPosWithRetry(1)) return;
        // cardholderName must hold "appData,capkData". The CAPK half is read only after the app
        // save succeeds; without a comma that read throws.
        String aidData[] = cardholderName.split(",");
        balanceAmount = 0;
        boolean ret = customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, aidData[0]);
        if (ret) {
            balanceAmount = 0;
            // The CAPK segment is written only when the app segment was saved, and one callback
            // reports the combined outcome.
            ret = customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, aidData[1]);
        }
        notifyCustomConfigResult(ret ? true : false, "");
    }

    private void doSaveEmvApp() {
        if (!connectPosWithRetry(1)) return;
        balanceAmount = 0;
        boolean ret = customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, cardholderName);
        if (ret) {
        } else {
            notifyCustomConfigResult(ret ? true : false, "");
        }
    }

    private void doSaveEmvCapk() {
        if (!connectPosWithRetry(1)) return;
        balanceAmount = 0;
        boolean ret = customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, cardholderName);
        if (ret) {
        } else {
            notifyCustomConfigResult(ret ? true : false, "");
        }
    }

    private void doReadEmvCapkConfig() {
        if (!connectPosWithRetry(1)) return;
        // A size of 0 empties the CAPK segment; only a failure is reported from here.
        boolean ret = customParamSaver.readCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, 0);
        if (ret) {
        } else {
            notifyCustomConfigResult(ret ? true : false, "");
        }
    }

    private void doReadEmvAppConfig() {
        if (!connectPosWithRetry(1)) return;
        // A size of 0 empties the app segment; only a failure is reported from here.
        boolean ret = customParamSaver.readCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, 0);
        if (ret) {
        } else {
            notifyCustomConfigResult(ret ? true : false, "");
        }
    }

    private void doSaveCustomParam() {
        if (!connectPosWithRetry(1)) return;
        // balanceAmount is passed as the third argument here, while the EMV save methods pass 0
        // and first reset balanceAmount to 0.
        boolean ret = customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, balanceAmount, cardholderName);
        notifyCustomConfigResult(ret ? true : false, "");
    }

    private void doReadUserData() {
        if (!connectPosWithRetry(1)) return;
        boolean ret = customParamSaver.readCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, balanceAmount, customParamSize);
        if (ret) {
        } else {
            notifyCustomConfigResult(ret ? true : false, "");
        }
    }

    private void doGetIccEmvData() {
        if (!connectPosWithRetry(1)) return;
        emvApp.startCardRead(pos, cardOperation, apduHeader, randomNumber);
    }

    private void doUpdateMasterKeyStep1(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.updateMasterKeyStep1(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doUpdateMasterKeyStep2(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.updateMasterKeyStep2(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doUpdateMasterKeyStep3(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.updateMasterKeyStep3(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doPinKeyTdes(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.sendPinKeyTdes(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doDownloadRsaPublicKey(int timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.downloadRsaPublicKey(pos, getUpdateFirmwareStr(), timeout);
    }



    private void doSetMasterKey(int setMasterKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.setMasterKey(pos, getUpdateFirmwareStr(), setMasterKey_timeout);
    }

    private void doSetMasterKeyWithCheck(int setMasterKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        deviceHelper.updateMasterKeyByType(pos, getUpdateFirmwareStr(), setMasterKey_timeout);
    }

    private void doSendApduBatch() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.sendBatchApdu(pos, apduResultMap);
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
            boolean isSuccess = instance.pos.openConnection();
            Tip.d("thread open :" + isSuccess);
            if (isSuccess) {
                instance.onQposConnected(instance.connectDelay);
            } else {
                instance.onQposDisconnected();
            }

        }
    }
    private PosCommand currentPacket = null;
    private boolean stopFlag = false;
    private boolean resetFlag = false;
    private boolean resultFlag;
    protected boolean runFlag = false;
    private Hashtable<String, String> tagTable;
    private boolean closeFlag = false;
    private String lastMessage;
    private String firmwareData;

    private void upgradeCpu() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        pos.connect(bleMac);
        // Auto reconnect is off only for the update itself. It is turned back on before the
        // disconnect below, so later connections reconnect again.
        if (pos instanceof VPosBluetoothClassic) {
            pos.setEnabled(false);
        }
        if (pos instanceof VPosBluetoothBLE) {
            ((VPosBluetoothBLE) pos).setWriteMode(2);
        }
        Vpos.UPDATE_STATE rs = pos.upgradeDevice(bleMac, forceUpdate);
        if (pos instanceof VPosBluetoothClassic) {
            pos.setEnabled(true);
        }
        Tip.w("QPOSService doUpgradeCpu disConnect()");
        disconnect("doUpgradeCpu");
        Tip.d("doUpgradeCpu retuslt : " + rs);

        // A state not listed here sends no update notification.
        if (rs == Vpos.UPDATE_STATE.SUCCESS) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_SUCCESS);
        } else if (rs == Vpos.UPDATE_STATE.FAIL) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_FAIL);
        } else if (rs == Vpos.UPDATE_STATE.LOWPOWER) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_LOWPOWER);

        } else if (rs == Vpos.UPDATE_STATE.PACKED_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);

        } else if (rs == Vpos.UPDATE_STATE.USBRECONNECT) {

            notifyPosFirmwareUpdateResult(UpdateInformationResult.USB_RECONNECTING);


        }
    }

    /**
     * This and the request and send helpers below return silently when no connection can be made.
     */
    private void doSetMerchantId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.setMerchantId(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doSetTerminalId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.setTerminalId(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doSetTerminalMerchantId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.setTerminalMerchantId(pos, terminalId, merchantId, timeout);
    }

    private void upgradeCpuMp() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        pos.connect(bleMac);
        // Same order as upgradeCpu: reconnect off, update, reconnect on, then disconnect, then
        // report.
        if (pos instanceof VPosBluetoothClassic) {
            pos.setEnabled(false);
        }
        if (pos instanceof VPosBluetoothBLE) {
            ((VPosBluetoothBLE) pos).setWriteMode(2);
        }
        // A state not listed in the branches below sends no notification.
        Vpos.UPDATE_STATE_MP rs = pos.upgradeMpDevice(bleMac, forceUpdate);
        if (pos instanceof VPosBluetoothClassic) {
            pos.setEnabled(true);
        }
        Tip.w("QPOSService doUpgradeCpu disConnect()");
        disconnect("doUpgradeCpu");
        Tip.d("doUpgradeCpu retuslt : " + rs);
        if (rs == Vpos.UPDATE_STATE_MP.OK) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_SUCCESS);
        } else if (rs == Vpos.UPDATE_STATE_MP.CMD_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_CMD_ERROR);
        } else if (rs == Vpos.UPDATE_STATE_MP.SIGNATURE_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_SIGNATURE_ERROR);

        } else if (rs == Vpos.UPDATE_STATE_MP.FRAME_LENGTH_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_FRAME_LENGTH_ERROR);

        } else if (rs == Vpos.UPDATE_STATE_MP.DATA_FORMAT_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_DATA_FORMAT_ERROR);

        } else if (rs == Vpos.UPDATE_STATE_MP.WRITE_VALUE_ERROR) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_WRITE_VALUE_ERROR);
        } else if (rs == Vpos.UPDATE_STATE_MP.UPGRADE_NOT_FINISH) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPGRADE_NOT_FINISH);


        } else if (rs == Vpos.UPDATE_STATE_MP.FAIL) {
            notifyPosFirmwareUpdateResult(UpdateInformationResult.UPDATE_FAIL);
        }


    }


    private void doSetVendorId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.setVendorId(pos, vendorId, timeout);
    }

    private void doGetInputAmount(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.getInputAmount(pos, getUpdateFirmwareStr(), timeout);
    }


    private void doSetSystemDateTime(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.setSystemDateTime(pos, getUpdateFirmwareStr(), timeout);
    }

    // Maps a transaction type to the trade type byte the device expects.
    private byte getTradeTypeCode(TransactionType tradeType) {
        // TransactionType values are compared by identity, so null falls through to the default.
        if (tradeType == TransactionType.GOODS)
            return 0x01;
        if (tradeType == TransactionType.SERVICES)
            return 0x02;
        if (tradeType == TransactionType.CASH)
            return 0x03;
        if (tradeType == TransactionType.CASHBACK)
            return 0x04;
        if (tradeType == TransactionType.INQUIRY)
            return 0x05;
        if (tradeType == TransactionType.TRANSFER)
            return 0x06;
        if (tradeType == TransactionType.ADMIN)
            return 0x07;
        if (tradeType == TransactionType.CASHDEPOSIT)
            return 0x08;
        if (tradeType == TransactionType.PAYMENT)
            return 0x09;
        // Both log types share code 0x0A.
        if (tradeType == TransactionType.PBOCLOG || tradeType == TransactionType.ECQ_INQUIRE_LOG)
            return 0x0A;
        if (tradeType == TransactionType.SALE)
            return 0x0B;
        if (tradeType == TransactionType.PREAUTH)
            return 0x0C;
        if (tradeType == TransactionType.ECQ_DESIGNATED_LOAD)
            return 0x10;
        if (tradeType == TransactionType.ECQ_UNDESIGNATED_LOAD)
            return 0x11;
        if (tradeType == TransactionType.ECQ_CASH_LOAD)
            return 0x12;
        if (tradeType == TransactionType.ECQ_CASH_LOAD_VOID)
            return 0x13;
        if (tradeType == TransactionType.REFUND) {
            return 0x14;
        }
        if (tradeType == TransactionType.SALES_NEW) {
            return 0x15;
        }
        if (tradeType == TransactionType.NON_LEGACY_MONEY_ADD) {
            return 0x16;
        }
        if (tradeType == TransactionType.LEGACY_MONEY_ADD) {
            return 0x17;
        }
        if (tradeType == TransactionType.BALANCE_UPDATE) {
            return 0x18;
        }
        if (tradeType == TransactionType.PURCHASE_REFUND) {
            return 0x19;
        }
        if (tradeType == TransactionType.UPDATE_PIN)
            return (byte) 0xF0;
        if (tradeType == TransactionType.CUSTOMIZE)
            return (byte) 0xFF;
        // A null or unlisted type is sent as GOODS (0x01).
        return 0x01;

    }

    private boolean isSupportedBluetoothAddress(String blueToothAddress) {
        // The prefix match is case-sensitive, so lowercase hex such as "00:13:8a:" is rejected. A
        // null address throws.
        if (blueToothAddress.startsWith("00:15:83:") || blueToothAddress.startsWith("00:13:8A:")) {
            return true;
        } else {
            return false;
        }
    }

    private void connectBluetooth() {
        boolean isConnected;
        try {
            isConnected = connectPosWithRetry(1);
            Tip.d("connect bluetooth end");

            // The trade flag is cleared whether or not the connection succeeded.
            setTradeFlag(false);
            if (isConnected) {
                setPosExistFlag(true);
                openQpos();
            }
        } catch (Exception e) {
            // Any exception during connect or open is reported only as UNKNOWN.
            onError(Error.UNKNOWN);
        }
    }


    private void resetBluetoothState() {
        bluetoothReady = false;
        pos.setConnectCount(1);
        pos.setConnectKind(0);
    }

    private boolean doConnectBluetoothDevice(boolean auto, int bondtime, String blueToothAddress) {
        Tip.d("QPOSService connectBT blueToothAddress: " + blueToothAddress + "auto: " + auto + "bondtime" + bondtime);
        // With no device object this reports success without touching any state.
        if (pos == null) {
            return true;
        }
        // A running trade rejects the call before any device setting changes.
        if (isTradeFlag()) {
            Tip.d("connectBluetoothisTradeFlag");
            onError(Error.DEVICE_BUSY);
            return false;
        }

        // Auto connect and bond time are applied before the type check, so they stick even when
        // the call fails below.
        pos.setAutoBond(auto);

        pos.setBondTime(bondtime);

        if (!(pos instanceof VPosBluetoothDevice) && !(pos instanceof VPosBluetooth_4mode) && !(pos instanceof VPosBluetoothClassic)) {
            Tip.i("connectBT: is not VPosBluetooth");
            onError(Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }
        // A null or empty address is still stored on the device and reported as a disconnect.
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            pos.connect(blueToothAddress);
            onQposDisconnected();
            return false;
        }
        bluetoothAddress = blueToothAddress;
        if (pos.getDeviceAddress() == null || pos.getDeviceAddress().equals("")) {
            Tip.w("++++++++++++++++++++++++++");
            pos.connect(blueToothAddress);
        } else {
            // The stored address is replaced only when it differs from the new one.
            if (!blueToothAddress.equals(pos.getDeviceAddress())) {
                Tip.w(">>>>>>>>>>>>>two buletooth");
                pos.connect(blueToothAddress);
            }
        }
        // The trade flag stays set until a later step clears it.
        setTradeFlag(true);
        dispatchTradeStatus(30011);
        return true;
    }

    private void setPinWorkKey(String workKey, String pinChecksum, int isoformat, int keyIndex, int pinlength,
                               String pan, String message) {
        // A 6-char checksum is padded with ten zeros to 16 chars, e.g. "A1B2C3" becomes
        // "A1B2C30000000000". Any other length passes unchanged.
        if (pinChecksum.length() == 6) {
            pinChecksum = pinChecksum + "0000000000";
        }
        // Only the PIN key is sent. The MAC and data blocks go out empty, as "00".
        setPinWorkKeyFull(workKey, pinChecksum, "", "", "", "", isoformat, keyIndex, pinlength, pan, message);
    }

    private void setPinWorkKeyFull(String pinKey, String pinChecksum,
                                   String macKey, String macChecksum,
                                   String dataKey, String dataChecksum,
                                   int isoformat,
                                   int keyIndex, int pinlength, String pan, String message) {
        if (!checkPosExistFlag()) {
            return;
        }
        pinBlockIsoFormat = isoformat;
        pinBlockLength = pinlength;
        pinBlockPan = pan;
        pinBlockMessage = message;
        pinBlockKeyIndex = keyIndex;
        commandTimeout = 5;

        int maxLen = 0;
        // If either the key or the checksum is null or empty, both are dropped and the block is
        // just "00".
        if (pinKey == null || "".equals(pinKey) || pinChecksum == null || "".equals(pinChecksum)) {
            pinKey = "";
            pinChecksum = "";
        } else {
            maxLen = (pinKey.length() + pinChecksum.length()) / 2;
        }

        // Each key block is one length byte, then the key hex, then the checksum hex. The length
        // counts bytes of both together: a 32-char key plus a 16-char checksum gives 48 / 2 = 24,
        // written "18". Over 255 bytes the cast wraps.
        String str = "" + Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + pinKey + pinChecksum;

        maxLen = 0;
        if (macKey == null || "".equals(macKey) || macChecksum == null || "".equals(macChecksum)) {
            macKey = "";
            macChecksum = "";
        } else {
            maxLen = (macKey.length() + macChecksum.length()) / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + macKey + macChecksum;

        maxLen = 0;
        if (dataKey == null || "".equals(dataKey) || dataChecksum == null || "".equals(dataChecksum)) {

            dataKey = "";
            dataChecksum = "";
        } else {
            maxLen = (dataKey.length() + dataChecksum.length()) / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + dataKey + dataChecksum;

        if (keyIndex > 9) {
            onError(Error.INPUT_INVALID);
            return;
        }
        // The index is appended as "0" plus one hex digit, so 0..9 give "00".."09".
        String workKeys = str + "0" + Integer.toHexString(keyIndex);
        Tip.d("work keys built");
        setUpdateFirmwareStr(workKeys);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_WORKKEY);
    }

    private void buildWorkKeys(String pinKey, String pinChecksum, String macKey, String macChecksum, String dataKey,
                               String dataChecksum, int keyIndex) {
        String str = "";

        int maxLen = 0;
        if (pinKey == null || "".equals(pinKey)) {
            pinKey = "";
            pinChecksum = "";
        } else {
            if ("".equals(pinChecksum)) {
                // A present key with an empty checksum gets sixteen F's, so 32 key chars give (32
                // + 16) / 2 = 24, written "18". A null checksum with a present key is not
                // replaced.
                pinChecksum = "FFFFFFFFFFFFFFFF";
            }
            maxLen = (pinKey.length() + pinChecksum.length()) / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + pinKey + pinChecksum;

        maxLen = 0;
        if (macKey == null || "".equals(macKey)) {
            macKey = "";
            macChecksum = "";
        } else {
            if ("".equals(macChecksum)) {
                macChecksum = "FFFFFFFFFFFFFFFF";
            }
            maxLen = (macKey.length() + macChecksum.length()) / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + macKey + macChecksum;
        maxLen = 0;
        if (dataKey == null || "".equals(dataKey)) {
            dataKey = "";
            dataChecksum = "";
        } else {
            if ("".equals(dataChecksum)) {
                dataChecksum = "FFFFFFFFFFFFFFFF";
            }
            maxLen = (dataKey.length() + dataChecksum.length()) / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + dataKey + dataChecksum;
        Tip.d("work keys built");
        // The index is appended as a decimal after "0", so only 0..9 keep it one byte. 10 would
        // give "010".
        str = str + "0" + keyIndex;

        setUpdateFirmwareStr(str);

    }

    /**
     * Each block carries its own length byte for the key and another for the checksum. The key
     * index goes in front rather than at the end. A 32-char key with an 8-char checksum gives
     * "10", the key, "04", the checksum.
     */
    private void buildWorkKeysLengthPrefixed(String pinKey, String pinChecksum, String macKey, String macChecksum, String dataKey,
                                             String dataChecksum, int keyIndex) {
        String str = "";

        int maxLen = 0;
        int len = 0;
        if (pinKey == null || "".equals(pinKey) || pinChecksum == null || "".equals(pinChecksum)) {
            pinKey = "";
            pinChecksum = "";
        } else {
            maxLen = pinKey.length() / 2;
            len = pinChecksum.length() / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + pinKey + Util.byteArray2Hex(new byte[]{(byte) (len)}) + pinChecksum;

        maxLen = 0;
        len = 0;
        if (macKey == null || "".equals(macKey) || macChecksum == null || "".equals(macChecksum)) {
            macKey = "";
            macChecksum = "";
        } else {
            maxLen = macKey.length() / 2;
            len = macChecksum.length() / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + macKey + Util.byteArray2Hex(new byte[]{(byte) (len)}) + macChecksum;
        maxLen = 0;
        len = 0;
        if (dataKey == null || "".equals(dataKey) || dataChecksum == null || "".equals(dataChecksum)) {
            dataKey = "";
            dataChecksum = "";
        } else {
            maxLen = dataKey.length() / 2;
            len = dataChecksum.length() / 2;
        }

        str += Util.byteArray2Hex(new byte[]{(byte) (maxLen)}) + dataKey + Util.byteArray2Hex(new byte[]{(byte) (len)}) + dataChecksum;
        Tip.d("work keys built");
        str = "0" + keyIndex + str;

        setUpdateFirmwareStr(str);

    }

    /**
     * Only the first 8 bytes are combined. Either array shorter than 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] xor8(byte[] src1, byte[] src2) {
        byte[] c = new byte[8];
        for (int i = 0; i < 8; i++)
            c[i] = (byte) (src1[i] ^ src2[i]);
        return c;
    }



    // Sends the work keys wrapped in a digital envelope; 1 on success, 0 on no response, -1 on device error.
    private int sendDigitalEnvelope(String pinKey, String trackKey, String macKey, String pubModel) {
        Tip.d("pubModel: " + pubModel);
        String digEnvelopStr = EnvelopeUtil.buildDigitalEnvelope(pinKey, trackKey, macKey, pubModel);
        Tip.d("digEnvelopStr: " + digEnvelopStr);
        // A failed send and an unreadable result both return 0, so 0 cannot tell them apart.
        if (!deviceHelper.sendDataBlocks128(pos, Util.HexStringToByteArray(digEnvelopStr))) {
            return 0;
        }
        PosResponse uc;
        if (!checkCmdId(uc = pos.receiveResponse(commandTimeout))) {
            return 0;
        }
        Tip.d("=======uc.result()=" + uc.result());
        // Only result code 0 counts as success. Any other code is -1.
        if (uc.result() == 0) {
            return 1;
        }
        return -1;
    }

    private int closeEngineeringModel() {
        if (!checkPosExistFlag()) {
            return -1;
        }
        if (!connectPosWithRetry(1)) {
            return -1;
        }
        PosCommand packet = new PosCommand(32, 64, 5);
        pos.sendCommand(packet);
        PosResponse uc;
        boolean isValid = checkCmdId(uc = pos.receiveResponse(5));
        Tip.w("QPOSService CloseEngineeringModel() disConnect()");
        // The link is closed before the result is checked, so it closes on failure too.
        disconnect("CloseEngineeringModel");
        if (!isValid) {
            return -1;
        }
        // Returns 0 on success and -1 on every failure path.
        if (uc.result() == 0) {
            return 0;
        }
        return -1;
    }

    private String stripTrailingChecksum(String oString) {
        String stripped;
        try {
            // Drops the last four characters. Input shorter than four, or null, throws and gives
            // "".
            stripped = oString.substring(0, oString.length() - 4);
        } catch (Exception e) {
            stripped = "";
        }
        return stripped;
    }
    private int operationStep = 0;

    private String encryptPayload;
    private String resultData = "";

    /**
     * This is the single entry point that starts an operation. It waits out a pending disconnect,
     * refuses to run while a reset is in progress, and sets the trade flag. It then hands the
     * mode's status code to dispatchTradeStatus.
     */
    private void dispatchBusinessMode(BusinessMode businessMode) {
        Tip.d("BusinessMode: " + businessMode);
        if (disconnectState == DisconnectState.DISCONNECTING) {
            // Wait up to about 200 * 10 ms for the pending disconnect to finish
            int n = 0;
            // The do-while checks n from 0 through 200, so it makes up to 201 passes. If the state
            // is still DISCONNECTING after that, execution falls through and the operation
            // proceeds anyway.
            do {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                }
                // The state dropped back to UNKNOW during the wait, so the disconnect did not
                // finish. The call ends with Error.UNKNOWN and nothing is dispatched.
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } while (n++ != 200);
        }
        // A reset is already running. The requested mode is dropped and the trade flag is not
        // touched.
        if (resetState == ResetState.RESETING) {
            Tip.d("onDoTrade" + resetState.toString());
            onError(Error.DEVICE_BUSY);
            return;
        }
        // Any earlier RESETED or INIT state is cleared here, so only the trade-flag check below
        // can move the state to RESETING.
        resetState = ResetState.INIT;
        // An earlier operation still holds the trade flag. This call disconnects and runs the exit
        // trade (30020) instead of its own mode; later calls get DEVICE_BUSY until that exit has
        // reset the reader.
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            dispatchTradeStatus(30020);
            return;
        }
        // The flag is set before the switch, so a second call that arrives during this operation
        // takes the branch above.
        setTradeFlag(true);
        switch (businessMode) {
            case BusinessMode_GET_POS_INFO: {

                dispatchTradeStatus(30006);

                break;
            }
            case BusinessMode_UPDATE_FIRMWARE: {
                dispatchTradeStatus(30007);
                break;
            }
            case BusinessMode_INIT_PKI: {
                dispatchTradeStatus(300086);
                break;
            }
            case BusinessMode_CALCULATE_RSA: {
                dispatchTradeStatus(300085);
                break;
            }
            case BusinessMode_GET_PUBLIC_RSA: {
                dispatchTradeStatus(30071);
                break;
            }
            case BusinessMode_UPDATE_RSA: {
                dispatchTradeStatus(30069);
                break;
            }
            case BusinessMode_GET_D20_STATUS: {
                dispatchTradeStatus(300100);
                break;
            }
            case BusinessMode_GENERATE_SESSIOIN_KEYS: {
                dispatchTradeStatus(30070);
                break;
            }
            case BusinessMode_SET_POS_BLU_CONFIG: {
                dispatchTradeStatus(300077);
                break;
            }
            case BusinessMode_SYNC_VERSION_INFO: {
                dispatchTradeStatus(300115);
                break;
            }
            case BusinessMode_Get_SP_LOG: {
                dispatchTradeStatus(300113);
                break;
            }
            case BusinessMode_SET_D20_SLEEPTIME: {
                dispatchTradeStatus(300095);
                break;
            }
            case BusinessMode_GET_D20_SLEEPTIME: {
                dispatchTradeStatus(300096);
                break;
            }
            case BusinessMode_SET_VENDORID: {
                dispatchTradeStatus(300098);
                break;
            }
            case BusinessMode_GET_POS_CERTIFICATE_INFO: {
                dispatchTradeStatus(300097);
                break;
            }
            case BusinessMode_GET_POS_KSN: {
                dispatchTradeStatus(300111);
                break;
            }
            case BusinessMode_UPDATE_EmvCAPK: {
                dispatchTradeStatus(30067);
                break;
            }
            case BusinessMode_UPDATE_EmvAPP: {
                dispatchTradeStatus(30068);
                break;
            }
            case BusinessMode_DO_MAFIRE: {
                dispatchTradeStatus(30066);
                break;
            }
            case BusinessMode_DO_SETBUZZER_TIME: {
                dispatchTradeStatus(30072);
                break;
            }
            case BusinessMode_DO_ONSETBUZZER: {
                dispatchTradeStatus(30073);
                break;
            }

            case BusinessMode_DO_ONGETBUZZER: {
                dispatchTradeStatus(30074);
                break;
            }
            case BusinessMode_GET_CHECKVALUE_KEYTYPE: {
                dispatchTradeStatus(30075);
                break;
            }
            case BusinessMode_GET_DEVICE_PUBKEY: {
                dispatchTradeStatus(30076);
                break;
            }
            case BusinessMode_SET_AES_KEY: {
                dispatchTradeStatus(300078);
                break;
            }
            case BusinessMode_GET_AES_KEY: {
                dispatchTradeStatus(300079);
                break;
            }
            case BusinessMode_MAKE_DATA_SIGNATURE: {
                dispatchTradeStatus(300080);
                break;
            }
            case BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED: {
                dispatchTradeStatus(300091);
                break;
            }
            case BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED: {
                dispatchTradeStatus(300092);
                break;
            }
            case BusinessMode_GET_TOKEN: {
                dispatchTradeStatus(300093);
                break;
            }
            case BusinessMode_SEND_TR_31_KEY: {
                dispatchTradeStatus(300094);
                break;
            }
            case BusinessMode_POS_SELF_TEST: {
                dispatchTradeStatus(300084);
                break;
            }
            case BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT: {
                dispatchTradeStatus(300082);
                break;
            }
            case BusinessMode_TEST_POS_FUNCTION: {
                dispatchTradeStatus(300083);
                break;
            }
            case BusinessMode_PIN_MAP_Sync: {
                dispatchTradeStatus(300088);
                break;
            }
            case BusinessMode_CBC_MAC: {
                dispatchTradeStatus(30053);
                break;
            }
            case BusinessMode_DO_FELICA_OP: {
                dispatchTradeStatus(300106);
                break;
            }
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY: {
                dispatchTradeStatus(30017);
                break;
            }
            case BusinessMode_DOUBLE_MAC_SHA: {
                dispatchTradeStatus(300099);
                break;
            }
            case BusinessMode_Request_PIN_Start: {
                dispatchTradeStatus(300087);
                break;
            }
            case BusinessMode_REQUEST_CVM_PIN: {
                dispatchTradeStatus(300090);
                break;
            }
            case BusinessMode_DO_TRADE_BY_GOOD: {
                dispatchTradeStatus(30059);
                break;
            }
            case BusinessMode_DO_TRADE: {
                dispatchTradeStatus(30001);
                break;

            }
            case BusinessMode_DO_TRADE_QF: {

                dispatchTradeStatus(30002);
                break;
            }

            case BusinessMode_IS_CARD_EXIST: {
                dispatchTradeStatus(30004);
                break;
            }
            case BusinessMode_SET_LOGO_CUSTOM_DISPLAY: {
                dispatchTradeStatus(300129);
                break;
            }
            case BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF: {
                dispatchTradeStatus(300128);
                break;
            }
            case BusinessMode_SET_MerchantID: {
                dispatchTradeStatus(30043);
                break;
            }
            case BusinessMode_SET_TerminalID: {
                dispatchTradeStatus(30044);
                break;
            }


            case BusinessMode_SET_TerminalMerchantID: {
                dispatchTradeStatus(30050);
                break;
            }

            case BusinessMode_SIGNATURE: {
                dispatchTradeStatus(30008);
                break;
            }
            case BusinessMode_PRINT: {
                dispatchTradeStatus(30099);
                break;
            }
            case BusinessMode_ISO_MESSAGE: {
                dispatchTradeStatus(30098);
                break;
            }
            case BusinessMode_Get_Input_Amount: {
                dispatchTradeStatus(30045);
                break;
            }

            case BusinessMode_SET_SystemDateTime: {
                dispatchTradeStatus(30046);
                break;
            }
            case BusinessMode_GET_POS_CARDNO: {
                dispatchTradeStatus(30016);
                break;
            }
            case BusinessMode_POWER_ON_ICC: {
                dispatchTradeStatus(30012);
                break;
            }
            case BusinessMode_POWER_OFF_ICC: {
                dispatchTradeStatus(30013);
                break;
            }
            case BusinessMode_SEND_APDU: {
                dispatchTradeStatus(30014);
                break;
            }
            case BusinessMode_SEND_String_APDU: {
                dispatchTradeStatus(30063);
                break;
            }
            case BusinessMode_SET_SLEEP_TIME: {
                dispatchTradeStatus(30015);
                break;
            }
            case BusinessMode_GET_MPU_CARD_INFO: {
                dispatchTradeStatus(300104);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ: {
                dispatchTradeStatus(30040);
                break;

            }
            case BusinessMode_VIPOS_BATCH_SEND_APDU: {
                dispatchTradeStatus(30028);
                break;
            }
            case BusinessMode_READ_USER_DATA: {
                dispatchTradeStatus(30031);
                break;
            }
            case BusinessMode_SAVE_USER_DATA: {
                dispatchTradeStatus(30030);
                break;
            }
            case BusinessMode_UPGRADE_CPU: {
                dispatchTradeStatus(30032);
                break;
            }
            case BusinessMode_UPDATE_WORKKEY: {
                dispatchTradeStatus(30061);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ: {
                dispatchTradeStatus(30018);
                break;

            }
            case BusinessMode_PLAY_BUZZER_BY_TYPE:{
                dispatchTradeStatus(300122);
                break;
            }
            case BusinessMode_CALCULATE_MAC: {
                dispatchTradeStatus(30019);
                break;
            }
            case BusinessMode_UPDATE_EMV_APP_CONFIG: {
                dispatchTradeStatus(30021);
                break;
            }
            case BusinessMode_READ_EMV_APP_CONFIG: {
                dispatchTradeStatus(30024);
                break;
            }

            case BusinessMode_UPDATE_EMV_CAPK_CONFIG: {
                dispatchTradeStatus(30022);
                break;
            }
            case BusinessMode_READ_EMV_CAPK_CONFIG: {
                dispatchTradeStatus(30025);
                break;
            }
            case BusinessMode_UPDATE_EMV_CONFIG: {
                dispatchTradeStatus(30023);
                break;
            }
            case BusinessMode_GET_ICC_EMV_DATA:
                dispatchTradeStatus(30026);
                break;
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                dispatchTradeStatus(30034);
                break;
            case BusinessMode_DO_INTO_MENU:
                dispatchTradeStatus(30035);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY:
                dispatchTradeStatus(30036);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                dispatchTradeStatus(30037);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                dispatchTradeStatus(30038);
                break;
            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
                dispatchTradeStatus(30042);
                break;
            case BusinessMode_DO_PINKEY_TDES:
                dispatchTradeStatus(30039);
                break;
            case BusinessMode_SET_MASTER_KEY:
                dispatchTradeStatus(30027);
                break;
            case BusinessMode_SET_MASTER_KEY_BASEKLK:
                dispatchTradeStatus(300135);
                break;
            case BusinessMode_UPGRADE_CPU_MP:
                dispatchTradeStatus(300123);
                break;
            case BusinessMode_Get_Pin_Input:
                dispatchTradeStatus(300089);
                break;
            case BusinessMode_GET_POS_ID:
                dispatchTradeStatus(30005);
                break;
            case BusinessMode_GET_PIN:
                dispatchTradeStatus(30009);
                break;
            case BusinessMode_DO_EncryptData:
                dispatchTradeStatus(30060);
                break;
            case BusinessMode_Confirm_Amount:
                dispatchTradeStatus(30056);
                break;
            case BusinessMode_GET_PIN1071:
                dispatchTradeStatus(30057);
                break;
            case BusinessMode_CUSTOM_INPUT_DISPLAY:
                dispatchTradeStatus(30058);
                break;
            case BusinessMode_POWER_ON_NFC:
                dispatchTradeStatus(30047);
                break;
            case BusinessMode_POWER_OFF_NFC:
                dispatchTradeStatus(30049);
                break;
            case BusinessMode_SEND_APDU_NFC:
                dispatchTradeStatus(30048);
                break;
            case BusinessMode_getMagneticTrackPlaintext:
                dispatchTradeStatus(30051);
                break;
            case BusinessMode_4011:
                dispatchTradeStatus(30052);
                break;
            case BusinessMode_READ_BUSINESS_CARD:
                dispatchTradeStatus(30054);
                break;
            case BusinessMode_READ_GAS_CARD:
                dispatchTradeStatus(300101);
                break;
            case BusinessMode_WRITE_GAS_CARD:
                dispatchTradeStatus(300102);
                break;
            case BusinessMode_WRITE_BUSINESS_CARD:
                dispatchTradeStatus(30055);
                break;
            case BusinessMode_UPDATE_KEY_TR_31:
                dispatchTradeStatus(300103);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY:
                dispatchTradeStatus(300105);
                break;
            case BusinessMode_DISPLAY_QR_CODE:
                dispatchTradeStatus(300110);
                break;
            case BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY:
                dispatchTradeStatus(300107);
                break;
            case BusinessMode_ANALYSE_DIG_ENVELOP:
                dispatchTradeStatus(300109);
                break;
            case BusinessMode_CHECK_DEVICE_TEST_RESULT:
                dispatchTradeStatus(300112);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA:
                dispatchTradeStatus(300131);
                break;
            case BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE:
                dispatchTradeStatus(300130);
                break;
            case BusinessMode_REQUEST_CSR:
                dispatchTradeStatus(300114);
                break;
            case BusinessMode_STORE_CERTIFICATES:
                dispatchTradeStatus(300116);
                break;
            case BusinessMode_STORE_SERVER_CERTIFICATES:
                dispatchTradeStatus(300119);
                break;
            case BusinessMode_GET_DATA_SIGNATURE:
                dispatchTradeStatus(300117);
                break;
            case BusinessMode_GET_DEVICE_SIGNING_CERT:
                dispatchTradeStatus(300118);
                break;
            case BusinessMode_GET_SERVER_CERT:
                dispatchTradeStatus(300120);
                break;
            case BusinessMode_OPERATE_LED_BY_TYPE:
                dispatchTradeStatus(300121);
                break;
            case BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY:
                dispatchTradeStatus(300133);
                break;
            case BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY:
                dispatchTradeStatus(300132);
                break;
            case BusinessMode_DO_SET_LED_COLOR:
                dispatchTradeStatus(300124);
                break;
            case BusinessMode_DO_GET_LED_COLOR:
                dispatchTradeStatus(300125);
                break;
            case BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS:
                dispatchTradeStatus(300126);
                break;
            case BusinessMode_GET_SELF_DESTRUCT_RECORDS:
                dispatchTradeStatus(300127);
                break;
            case BusinessMode_UPDATE_DATA_WITH_KEY:
                dispatchTradeStatus(300136);
                break;
            // A mode without a case dispatches nothing, but the trade flag set above stays set.
            default:
                break;
        }
    }

    /**
     * The three arguments are stored in randomNumber, apduHeader and cardOperation, in that order,
     * before dispatch. If no device is present, the method returns without dispatching.
     */
    private void getIccEmvData(String str, String pin, String operation) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.randomNumber = pin;
        this.apduHeader = str;
        this.cardOperation = operation;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
    }

    private void setSleepTime(int sleepTime) {
        if (!checkPosExistFlag()) {
            return;
        }

        this.sleepTime = sleepTime;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_SLEEP_TIME);
    }

    /**
     * This sends one fixed command with a timeout of 10 and waits up to 10 for the reply. It
     * returns true only when the reply matches the command id and its result is 0.
     */
    private boolean checkEmvUc() {

        PosCommand command = new PosCommand(0x17, 0xa0, 10, Util.HexStringToByteArray("05DF13050040000000"));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(10);
        if (!checkCmdId(response)) {
            return false;
        }
        if (response.getResult() == 0) {
            Tip.d("emv uc");
            return true;
        } else {
            return false;
        }
    }

    private void getSpLog(int logNum) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The accepted range is 0 to 49 inclusive, which is 50 values. Anything else reports
        // INPUT_INVALID_FORMAT and dispatches nothing.
        if (logNum >= 0 && logNum <= 49) {
            this.spLogNum = logNum;
            dispatchBusinessMode(BusinessMode.BusinessMode_Get_SP_LOG);
        } else {
            onError(Error.INPUT_INVALID_FORMAT);
        }
    }

    private void setD20SleepTime(int sleepTime) {
        if (!checkPosExistFlag()) {
            return;
        }
        // No range check is made here. The value is carried in commandTimeout.
        this.commandTimeout = sleepTime;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_D20_SLEEPTIME);
    }


    private void downloadRsaPublicKey2(String filePath, String rsaPublicKeySeq, String rsaPublicKeyNumNonce) {

        // The exponent "00" and index 0x0A are fixed. updateRsaPublicKey turns the index into
        // "0a".
        updateRsaPublicKey("00", 0x0A, filePath, rsaPublicKeySeq, rsaPublicKeyNumNonce);
    }

    public static void powerOnAndOffD20(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_power_ctrl", value);
    }

    public static void d20Wake(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_wake", value);
    }

    public static String d20WakeRead() {
        return readSysFile("/sys/devices/platform/charger/sp_wake");
    }

    public static String d20CtsStateRead() {
        return readSysFile("/sys/devices/platform/charger/sp_uart_cts_state");
    }

    public static String d20PowerOnAndOffRead() {
        return readSysFile("/sys/devices/platform/charger/sp_power_ctrl");
    }

    public static String d20RstRead() {
        return readSysFile("/sys/devices/platform/charger/sp_rst");
    }

    public static void d20Rst(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_rst", value);
    }

    /**
     * The value is written as decimal text, for example 1 becomes "1". All exceptions are
     * swallowed, so a failed write does not reach the caller.
     */
    private static void writeSysFile(String path, int value) {
        String sw = "" + value;
        try {
            File file = new File(path);
            Writer writer = new FileWriter(file);
            char[] bytes = sw.toCharArray();
            writer.write(bytes);
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }
    }

    // Returns the first character of the file's content, or "0" when it cannot be read
    private static String readSysFile(String path) {
        String ch = "0";
        try {
            File file = new File(path);
            // A missing file, an empty file and a read error all leave the default "0".
            if (!file.exists()) {
                return ch;
            }
            Reader fr = new FileReader(file);
            char[] bytes = new char[5];
            int tag = 0;
            // Each pass replaces ch, so only the last chunk of up to 5 chars survives the loop.
            // For a file holding "1\n", that chunk is the whole file and the result is "1".
            while ((tag = fr.read(bytes)) != -1) {
                ch = new String(bytes, 0, tag);
            }

            fr.close();
        } catch (Exception e) {
        }
        Tip.d("ch111 = " + ch);
        ch = ch.substring(0, 1);
        return ch;
    }


    private void importPemFile(String pemFilePath) {
    }

    private void updateRsaPublicKey(String exponent, int index, String n, String initFactor, String gclearPull) {
        if (!checkPosExistFlag()) {
            return;

        }

        this.ecdhPublicKey = exponent;
        // Only indices 0 to 15 are written, as two lowercase hex digits, for example 10 becomes
        // "0a". A larger index leaves dhPublicKey holding its previous value.
        if (index < 16) {
            this.dhPublicKey = "0" + Integer.toHexString(index);
        }
        this.pinOperand3 = n;
        this.rsaModulus = initFactor;
        this.rsaExponent = gclearPull;
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_RSA);
    }

    private void dispatchGenerateSessionKeys(String exponent, String salt, String n, String initFactor, String gclearPull) {
        // The flag flips on every call: the first call passes true, the second false, and so on.
        // This method dispatches without the device-present check.
        this.generateSessionFlag = this.generateSessionFlag ? false : true;
        setGenerateSessionFlag(this.generateSessionFlag);
        this.ecdhPublicKey = exponent;
        this.dhPublicKey = "0A";
        this.pinOperand3 = n;
        this.rsaModulus = initFactor;
        this.rsaExponent = gclearPull;
        dispatchBusinessMode(BusinessMode.BusinessMode_GENERATE_SESSIOIN_KEYS);
    }

    /**
     * data and offset must be non-null, because both are dereferenced before any check. Offset "1"
     * zero-pads to a multiple of 8, offset "2" sends the data unpadded, and any other offset
     * leaves the payload empty. The payload goes straight to encryptDataWithKey rather than
     * through dispatchBusinessMode.
     */
    private void prepareDataForEncrypt(byte[] data, String offset, String result, int lineExtra) {
        String str = "";
        Tip.i("data:" + data.length);
        if (offset.equals("1")) {
            // Zero-pad to a multiple of 8 bytes
            if (data.length % 8 != 0) {
                // The new array starts zero-filled, so the bytes after the copied data are already
                // the zero padding. For example, 13 bytes give 13 + 8 - 5 = 16 bytes.
                byte[] padded = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    padded[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    padded[i] = 0;
                }
                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);

            } else {
                str = Util.byteArray2Hex(data);
            }
        } else if (offset.equals("2")) {
            str = Util.byteArray2Hex(data);
        }
        Tip.i("str:" + str);
        this.commandTimeout = lineExtra;
        this.encryptPayload = str;
        // A single leading "0" is added, so single-digit inputs become two hex digits: "1" becomes
        // "01" and "3" becomes "03".
        this.pendingKeyType = "0" + offset;
        this.pendingKeyIndex = "0" + result;
        doEncryptWithKey(this.encryptPayload, this.pendingKeyType, this.pendingKeyIndex, lineExtra);
    }

    /**
     * This takes the same padding rules as prepareDataForEncrypt, but only runs when a device is
     * present, and it goes through dispatchBusinessMode with a timeout of timeoutSeconds.
     */
    private void encryptData(byte[] data, String type, String key, int timeoutSeconds) {
        if (!checkPosExistFlag()) {
            return;

        }
        String str = "";
        Tip.i("data:" + data.length);
        if (type.equals("1")) {
            // Zero-pad to a multiple of 8 bytes
            if (data.length % 8 != 0) {
                // For example, 3 bytes of input become 3 + 8 - 3 = 8 bytes, and the five trailing
                // bytes are zero.
                byte[] padded = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    padded[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    padded[i] = 0;
                }
                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);

            } else {
                str = Util.byteArray2Hex(data);
            }
        } else if (type.equals("2")) {
            str = Util.byteArray2Hex(data);
        }
        Tip.i("str:" + str);
        this.commandTimeout = timeoutSeconds;
        this.encryptPayload = str;
        // The type and key are sent as two hex digits each by adding a leading "0", so they are
        // expected to be single digits.
        this.pendingKeyType = "0" + type;
        this.pendingKeyIndex = "0" + key;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_EncryptData);
    }

    /**
     * This relies on eccPublicKeyData holding hex after parseDerBitString. The data needs at least
     * 2 hex chars, or substring throws. It dispatches without the device-present check.
     */
    private void updateServerEccPublicKey(String publicKeyData, String id, String curveId) {
        parseDerBitString(publicKeyData);
        // The first byte, which is two hex chars, is split off and goes back in after curveId.
        String dataPrefix = eccPublicKeyData.substring(0, 2);
        eccPublicKeyData = eccPublicKeyData.substring(2);
        // The length is a byte count, not a character count: 130 hex chars give 65.
        String lenStr = Util.byteArray2Hex(Util.IntToHex2(eccPublicKeyData.length() / 2));
        Tip.i("len = " + lenStr);
        // The final layout is id, curveId, the split-off first byte, the length, then the
        // remaining key bytes.
        eccPublicKeyData = id + curveId + dataPrefix + lenStr + eccPublicKeyData;
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY);
    }

    private void getDeviceEccPublicKey(String str, String index) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The request is str, then index, then a fixed "04", and it is carried in appVersion.
        appVersion = str + index + "04";
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY);
    }
    private boolean scanning = false;
    private int poolingTimeout = 200;

    private void parseDerBitString(String derHex) {
        byte[] derBytes = Util.HexStringToByteArray(derHex);
        ASN1InputStream ais = new ASN1InputStream(derBytes);

        try {
            ASN1Primitive obj = null;
            while (true) {
                obj = ais.readObject();
                if (obj == null) {
                    break;
                }
                System.out.println("sequence->" + obj);
                if (obj instanceof ASN1Sequence) {
                    ASN1Sequence sequence = (ASN1Sequence) obj;
                    ASN1SequenceParser parser = sequence.parser();
                    ASN1Encodable encodable;
                    while ((encodable = parser.readObject()) != null) {
                        ASN1Primitive primitive = encodable.toASN1Primitive();
                        String dump = ASN1Dump.dumpAsString(primitive);
                        if (dump.toUpperCase().contains("DER BIT")) {
                            // The byte count is read from the dump text between '[' and ','. Any
                            // parse error is swallowed by the outer catch, and eccPublicKeyData
                            // keeps its previous value.
                            int length = Integer.parseInt(dump.substring(dump.indexOf("[") + 1, dump.indexOf(",")));
                            if (primitive instanceof ASN1BitString) {
                                ASN1BitString bit = (ASN1BitString) primitive;
                                bit.intValue();
                                String strBit = bit.getString();
                                String hexStr = strBit.substring(1);
                                // getString() gives "#" followed by the hex of the full encoding.
                                // Keeping the last 2*length hex chars leaves only the bit string's
                                // content bytes.
                                eccPublicKeyData = hexStr.substring(hexStr.length() - (2 * length));
                                Tip.d("bitString-==== " + eccPublicKeyData + "  exchangeKeyValue === " + exchangeKeyValue);
                            }
                        }
                        Tip.d("prop33->" + dump);
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            try {
                ais.close();
            } catch (IOException e) {
            }
        }

    }

    private boolean buildSafeMode() {
        Hashtable<String, Object> posInit = syncGetQposId(5);
        Tip.i("start build safe mode");
        if (posInit != null && posInit.size() > 0) {
            posId = (String) posInit.get("posId");
            bluResponse = AESUtil.generateRandom();
            dhModulus = 23232323;
            long dhBase = 5;
            byte[] ids = Util.HexStringToByteArray("03");
            PosCommand cmd = new PosCommand(65, 30, 10, ids);
            pos.sendCommand(cmd);
            PosResponse pResp = pos.receiveResponse(commandTimeout);
            String interval = Util.byteArray2Hex(pResp.getBytes(1, pResp.getByte(0)));
            // The bound comes from the device as hex bytes after a one-byte length. A zero private
            // value is raised to 1 so the public value is not just base^0 = 1.
            dhPrivate = new SecureRandom().nextInt(Integer.parseInt(interval, 16));
            if (dhPrivate == 0) {
                dhPrivate += 1;
            }
            dhPublic = (long) AESUtil.largeMOD(dhBase, dhPrivate, dhModulus);
            if (!checkPosExistFlag())
                return false;
            Thread rk = new Thread(new Runnable() {
                @Override
                public void run() {
                    safeModeResult = doSafetyMode();
                }
            });
            // The work runs on its own thread, but join makes the caller block until it ends. An
            // interrupt returns whatever safeModeResult holds at that moment.
            rk.start();
            try {
                rk.join();
            } catch (InterruptedException e) {
            }

            return safeModeResult;
        } else {
            // With no pos id, this returns the result of any earlier run unchanged.
            return safeModeResult;
        }
    }

    private boolean cancelSafeMode() {
        if (!checkPosExistFlag())
            return false;
        Thread rk = new Thread(new Runnable() {
            @Override
            public void run() {
                safeModeResult = checkSecureMode();
                // Runs on the same worker thread, after checkSecureMode has finished.
                disconnect("doCancelSafetyMode");
            }
        });
        rk.start();
        try {
            rk.join();
        } catch (InterruptedException e) {
        }
        return safeModeResult;
    }

    private boolean performSafeModeKeyExchange() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, InvalidParameterSpecException {
        Hashtable<String, Object> posInit = syncGetQposId(5);
        if (posInit.isEmpty())
            return false;
        posId = (String) posInit.get("posId");
        String scope = "00000000";
        String pubKeyLen = "03";
        //**************生成大字节密钥*************
        KeyPairGenerator keyGen;
        ECGenParameterSpec ecParamSpec = new ECGenParameterSpec("secp521r1");
        keyGen = KeyPairGenerator.getInstance("EC");
        keyGen.initialize(ecParamSpec);
        KeyPair keyPair = keyGen.generateKeyPair();//here we can get the key pair
        PublicKey pubKey = keyPair.getPublic();//and here we get the public key
        PrivateKey priKey = keyPair.getPrivate();
        byte[] pub = pubKey.getEncoded();
        Tip.d("sdkPubKey: " + Util.byteArray2Hex(pub));

        //****************提取公钥************
        parseDerBitString(Util.byteArray2Hex(pub));

        //****************下载公钥************
        String keyLen = eccPublicKeyData.substring(2);//不要压缩位
        int publicKeyDownloadLen = keyLen.length() / 2;
        String publickkeyLen = Util.intToHexStr(publicKeyDownloadLen);
        // Left-pads the key length to four hex digits, a two-byte field. The signature length
        // below gets the same width.
        publickkeyLen = Util.padStringWithStart(publickkeyLen, 4 - publickkeyLen.length(), '0');
        SignatureUtil rsa = new SignatureUtil();
        String data = scope + pubKeyLen + publickkeyLen + keyLen;
        Tip.d("sign orign:\n" + data);
        byte[] sign = rsa.sign(Util.HexStringToByteArray(data));
        String signLen = Util.intToHexStr(sign.length);
        while (signLen.length() < 4) {
            signLen = "0" + signLen;
        }
        Tip.d("char len: sign len" + publickkeyLen + " " + signLen);
        // The leading "04" goes only into the command. The signature was computed over the data
        // without it.
        data = "04" + scope + pubKeyLen + publickkeyLen + keyLen + signLen + Util.byteArray2Hex(sign);
        Tip.i("paras " + data);
        PosCommand go = new PosCommand(65
                , 30
                , 10
                , Util.HexStringToByteArray(data));
        pos.sendCommand(go);

        PosResponse response = pos.receiveResponse(commandTimeout);
        if (!checkCmdId(response))//返回错误
            return false;
        int returnCode = response.getResultCode();
        // Any nonzero result code ends the exchange.
        if (returnCode == 0x0c || returnCode != 0)
            return false;
        byte[] handledata = response.getBytes(0, response.getLength());

        // The response is read in order: 2-byte key length, key, 1-byte session key length,
        // session key, 2-byte signature length, signature. Each offset below builds on the lengths
        // read before it.
        int publicKeyLen = Util.byteArrayToInt(response.getBytes(0, 2));
        String publickeyKeyData = Util.byteArray2Hex(response.getBytes(2, publicKeyLen));
        Tip.d("pubkey from device:" + publicKeyLen + " " + publickeyKeyData);

        int sessionKeyLen = response.getByte(2 + publicKeyLen);
        String sessionKey = Util.byteArray2Hex(response.getBytes(2 + publicKeyLen + 1, sessionKeyLen));
        Tip.d("sessionKey from device:" + sessionKeyLen + " " + sessionKey);        //key wrap

        int sessionSignLen = Util.byteArrayToInt(response.getBytes(2 + publicKeyLen + 1 + sessionKeyLen, 2));
        // The extra 2 skips the signature length field read just above.
        String pubkeysignature = Util.byteArray2Hex(response.getBytes(2 + publicKeyLen + 1 + 2 + sessionKeyLen, sessionSignLen));
        Tip.d("pubkeysignature from device:" + sessionSignLen + " " + pubkeysignature);

        // Counts hex characters covered by the signature: 2-byte key length (4), key
        // (publicKeyLen*2), 1-byte session key length (2), session key (sessionKeyLen*2). For a
        // 132-byte key and 48-byte session key that is 4+264+2+96 = 366 chars, which stops right
        // before the 2-byte signature length.
        int len = 2 + 2 + publicKeyLen * 2 + 2 + sessionKeyLen * 2;

        String sub = Util.byteArray2Hex(handledata).substring(0, len);
        Tip.d("signatureConetent:" + sub);
        boolean isRight = rsa.verify(Util.HexStringToByteArray(sub), Util.HexStringToByteArray(pubkeysignature));

        if (!isRight)
            return false;

        // Registered before the KeyFactory and KeyAgreement lookups. Adding the provider again
        // when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
        String prefix = "30819" + "b301006072a8648ce3d020106052b810400230381860004";
        String ecdhPubkeyStr = prefix + publickeyKeyData;
        Tip.d("deviceECDHKey:" + ecdhPubkeyStr);
        X509EncodedKeySpec pubKS = new X509EncodedKeySpec(Util.HexStringToByteArray(ecdhPubkeyStr));
        KeyFactory kf = KeyFactory.getInstance("EC");
        PublicKey pubECK = kf.generatePublic(pubKS);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");

        ka.init(priKey);
        ka.doPhase(pubECK, true);
        byte[] sharedkey = ka.generateSecret();


        String posSN = posId;
        String posIdStr = Util.convertAscIIStringToHex(posSN);
        // Twelve bytes of 0xFF follow the hex pos id. For a 20-character id this gives 40+24 = 64
        // hex chars, or 32 bytes, the same length as protectKey.
        String modifiedStr = posIdStr + "FFFFFFFFFFFFFFFFFFFFFFFF";
        byte[] protectKey = new byte[32];
        // ECDH on secp521r1 yields a 66-byte secret, so copying its first 32 bytes stays in
        // bounds.
        System.arraycopy(sharedkey, 0, protectKey, 0, 32);

        byte[] resultBytes = Util.xorBytes(protectKey, Util.hexStringToByteArray(modifiedStr));

        byte[] sessionKeyBytes = AESUtil.decryptCBC(resultBytes, Util.hexStringToByteArray(sessionKey));

        Tip.d("posIdStr:" + modifiedStr);

        byte[] pinkey = com.gardazo.xpos.utils.KeyDerivation.derive(sessionKeyBytes, 32);
        // These copies are made before the wipe below, so clearing the local arrays leaves the
        // static keys intact. The static fields are shared by every instance.
        usbSessionKey = Arrays.copyOfRange(sessionKeyBytes, 0, 32);
        usbSessionMacKey = Arrays.copyOfRange(pinkey, 16, 32);

        disconnect("doSafetyMode");
        Arrays.fill(resultBytes, (byte) 0);
        Arrays.fill(sessionKeyBytes, (byte) 0);
        Arrays.fill(pinkey, (byte) 0);

        return true;
    }

    private void queryRealTimeSelfDestructStatus(int timeout) {
        commandTimeout = timeout;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS);

    }

    private void querySelfDestructRecords(int timeout) {
        commandTimeout = timeout;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_SELF_DESTRUCT_RECORDS);
    }

    private void dispatchTradeStatus(final int doTradeStatus) {
        // The result code is set synchronously, before the handler runs on the background
        // executor.
        setResultCode(doTradeStatus);
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        });
    }

    public static String getAudioVersion() {
        return String.valueOf(A01Kernel.getInstance().java_get_jni_version());
    }

    // Builds an ISO 9564 format 4 PIN block and encrypts it with the given AES key
    private String encryptPinBlock(Hashtable<String, String> resultMap, byte[] pinBytes) {
        String random = resultMap.get("RandomData") == null ? "" : resultMap.get("RandomData");
        String pannumberStr = resultMap.get("PAN") == null ? "" : resultMap.get("PAN");
        String userKey = resultMap.get("AESKey") == null ? "" : resultMap.get("AESKey");
        String isOnlinePin = resultMap.get("isOnlinePin") == null ? "" : resultMap.get("isOnlinePin");
        String pinTryLimit = resultMap.get("pinTryLimit") == null ? "" : resultMap.get("pinTryLimit");
        int byteNum = pinBytes.length;
        String pinRandomstr = "";
        for (byte b1 : pinBytes) {
            // Each byte is written without zero padding, so only single-digit values (0-9) keep
            // one hex char per digit.
            pinRandomstr += Integer.toHexString(b1).toUpperCase();
        }
        String first = "4";
        // A 4-digit PIN 1234 gives "441234" plus ten 'A' fill characters, 16 hex chars in all. The
        // PIN must be at most 14 digits.
        String check = first + Integer.toHexString(byteNum) + pinRandomstr;
        for (int i = 0; i < 14 - byteNum; i++) {
            check += "A";
        }

        // RandomData needs at least 16 hex chars. Its empty default makes substring throw.
        check += random.substring(0, 16);
        // A PAN under 12 digits gets a leading zero run to 13 characters and then 19 zeros, making
        // 32 hex chars.
        if (pannumberStr.length() < 12) {
            String prepan = "0";
            for (int i = 0; i < 12 - pannumberStr.length(); i++) {
                prepan += "0";
            }
            prepan += pannumberStr;
            pannumberStr = prepan + "0000000000000000000";
        } else {
            int lenght = pannumberStr.length();
            // The decimal count of digits beyond 12 leads the field. A 16-digit PAN gives "4" +
            // PAN + 15 zeros = 32 chars.
            pannumberStr = (lenght - 12) + pannumberStr;
            for (int i = 0; i < 31 - lenght; i++) {
                pannumberStr += "0";
            }
        }
        String encryptionStr2HexS = AESUtil.encrypt(userKey, check);
        // The first ciphertext is XORed with the PAN field and encrypted again with the same key.
        encryptionStr2HexS = AESUtil.encrypt(userKey, Util.xor16(Util.HexStringToByteArray(encryptionStr2HexS), Util.HexStringToByteArray(pannumberStr)));

        return encryptionStr2HexS;
    }
    private String encryptKeyIndex="";
    private boolean tradeBusy = false;
    private boolean cvmResultFlag = false;
    private String mResultTlv="";
    private String limitAmount;
    private List<BluetoothDevice> mDevices;
    private String maxAmount = "";
    private String minAmount = "";
    private String keyData;
    private int rsaKeyIndex;
    private String encryptADPUString = "";
    private boolean emvFlag = false;
    private String encryptSourceData;
    private String mPublicKey="";
    private String keyChecksum;
    private boolean addKsnEnabled;
    /**
     * The same string is passed to both the set-AES-key and get-AES-key commands.
     */
    private String aesEncryptString;

    /**
     * Runs the internal command for one message code. Each guarded case handles a failure the same
     * way: it logs, calls disconnect with a fixed tag, then reports Error.UNKNOWN. Codes with no
     * case are ignored. Several cases share a tag ("MSG_DO_MAFIRE", "MSG_SET_AES_KEY",
     * "MSG_SEND_APDU", "MSG_ANALYSE_DIG_ENVELOP", "MSG_GENERATE_TRANSPORT_KEY"), so a tag alone
     * does not identify which command failed.
     */
    private void handleTradeStatus(int doTradeStatus) {
        // 内部命令处理
        switch (doTradeStatus) {
            case 30001:
                Tip.d("TradeMsg.MSG_DO_TRADE");
                try {
                    // When isAddKsn is set, the trade starts only if syncAddKsn returns
                    // true. A false result reports UNKNOWN but, unlike the catch below, does not
                    // disconnect.
                    if (isAddKsn) {
                        if (deviceOperator.syncAddKsn(pos, "0000")) {
                            Tip.d("start do trade");
                            doKeyboardTrade();

                        } else {
                            onError(QPOSService.Error.UNKNOWN);
                        }
                    } else {
                        doKeyboardTrade();

                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE e=" + e.toString());
                    disconnect("MSG_DO_TRADE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30002:
                try {
                    waitSetAmount();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE_QF e=" + e.toString());
                    disconnect("MSG_DO_TRADE_QF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30003:
                try {
                    doEmvTrade();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_EMV_APP e=" + e.toString());
                    disconnect("MSG_DO_EMV_APP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30004:
                try {
                    doIsCardExist(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; IS_CARD_EXIST e=" + e.toString());
                    disconnect("MSG_IS_CARD_EXIST");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30005:
                try {
                    getPosId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_ID e=" + e.toString());
                    disconnect("MSG_GET_POS_ID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30006:
                try {
                    getPosInfo(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30007:
                try {
                    doProcessEncryptedData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30099:
                try {
                    doPrint();
                } catch (Exception e) {
                    Tip.e("doTrade__M; PRINT e=" + e.toString());
                    disconnect("MSG_PRINT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30098:
                try {
                    if (connectPosWithRetry(1)) isoMessageHandler.dispatchMessage(isoMessageType, pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; ISO_MESSAGE e=" + e.toString());
                    disconnect("MSG_ISO_MESSAGE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30008:
                try {
                    doSignature();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SIGNATURE e=" + e.toString());
                    disconnect("MSG_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30009:
                try {
                    doGetPin();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN e=" + e.toString());
                    disconnect("MSG_GET_PIN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30011:
                // Not wrapped in try, unlike its neighbours, so an exception from
                // processTradeResult leaves this method with no disconnect and no onError.
                doConnectDevice();
                break;
            case 30012:
                try {
                    doPowerOnIcc();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_ICC e=" + e.toString());
                    disconnect("MSG_POWER_ON_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30013:
                try {
                    doIccPowerOff();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_ICC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30014:
                try {
                    doSendApduData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30015:
                try {
                    doSetSleepTime();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SLEEP_TIME e=" + e.toString());
                    disconnect("MSG_SET_SLEEP_TIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30016:
                try {
                    doReadCardNo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_CARDNO e=" + e.toString());
                    disconnect("MSG_GET_CARDNO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30017:
                try {
                    doLcdShowCustomDisplay();
                } catch (Exception e) {
                    Tip.e("doTrade__M; LCD_SHOW_CUSTOM_DISPLAY e=" + e.toString());
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30018:
                try {
                    doUpdateWorkKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TMK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TMK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30019:
                try {
                    doCalculateMac(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_MAC e=" + e.toString());
                    disconnect("MSG_CALCULATE_MAC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30020:
                try {
                    exitTradeFlow();
                } catch (Exception e) {
                    Tip.e("doTrade__M; EXIT_TRADE e=" + e.toString());
                    disconnect("MSG_EXIT_TRADE222");
                    onError(QPOSService.Error.UNKNOWN);
                }
                // Set after the exit attempt whether it succeeded or threw, so a failed exit still
                // leaves the state at RESETED.
                resetState=ResetState.RESETED;
                break;
            case 30021:
                try {
                    doSaveEmvApp();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30022:
                try {
                    doSaveEmvCapk();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30023:
                try {
                    doSaveEmvAppAndCapk();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30024:
                try {
                    doReadEmvAppConfig();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30025:
                try {
                    doReadEmvCapkConfig();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30026:
                try {
                    doGetIccEmvData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_ICC_EMV_DATA e=" + e.toString());
                    disconnect("MSG_GET_ICC_EMV_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30027:
                try {
                    doSetMasterKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_SET_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30028:
                try {
                    doSendApduBatch();
                } catch (Exception e) {
                    Tip.e("doTrade__M; VIPOS_BATCH_SEND_APDU e=" + e.toString());
                    disconnect("MSG_VIPOS_BATCH_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30029:
                // Ends the message loop of the calling thread, so no later message is handled on
                // it. Looper.myLooper() returns null on a thread with no looper, so this code must
                // only be dispatched on a looper thread.
                Looper.myLooper().quit();
                break;
            case 30030:
                try {
                    doSaveCustomParam();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SAVE_USER_DATA e=" + e.toString());
                    disconnect("MSG_SAVE_USER_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30031:
                try {
                    doReadUserData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_USER_DATA e=" + e.toString());
                    disconnect("MSG_READ_USER_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30032:
                try {
                    upgradeCpu();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPGRADE_CPU e=" + e.toString());
                    disconnect("MSG_UPGRADE_CPU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30034:
                try {
                    doDownloadRsaPublicKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DOWNLOAD_RSA_PUBLICKEY e=" + e.toString());
                    disconnect("MSG_DOWNLOAD_RSA_PUBLICKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30035:
                try {
                    doIntoMenu(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_INTO_MENU e=" + e.toString());
                    disconnect("MSG_DO_INTO_MENU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30036:
                try {
                    doUpdateMasterKeyStep1(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30037:
                try {
                    doUpdateMasterKeyStep2(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_2 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_2");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30038:
                try {
                    doUpdateMasterKeyStep3(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_3 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_3");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30039:
                try {
                    doPinKeyTdes(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_PINKEY_TDES e=" + e.toString());
                    disconnect("MSG_DO_PINKEY_TDES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30040:
                try {
                    doTransferWorkKey(this.transferStr, commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TSK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TSK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30042:
                try {
                    doUpdateMasterKeyByRandom(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_BY_RANDOM e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_BY_RANDOM");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30043:
                try {
                    doSetMerchantId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MerchantID e=" + e.toString());
                    disconnect("MSG_SET_MerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30044:
                try {
                    doSetTerminalId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalID e=" + e.toString());
                    disconnect("MSG_SET_TerminalID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30045:
                try {
                    doGetInputAmount(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; Get_Input_Amount e=" + e.toString());
                    disconnect("MSG_Get_Input_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30046:
                try {
                    doSetSystemDateTime(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SystemDateTime e=" + e.toString());
                    disconnect("MSG_SET_SystemDateTime");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30047:
                try {
                    doPowerOnNfc();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_NFC e=" + e.toString());
                    disconnect("MSG_POWER_ON_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30048:
                try {
                    doSendApduNfc();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU_NFC e=" + e.toString());
                    disconnect("MSG_SEND_APDU_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30049:
                try {
                    doPowerOffNfc();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_NFC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30050:
                try {
                    doSetTerminalMerchantId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalMerchantID e=" + e.toString());
                    disconnect("MSG_SET_TerminalMerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30051:
                try {
                    doReadMagneticTrack();
                } catch (Exception e) {
                    Tip.e("doTrade__M; getMagneticTrackPlaintext e=" + e.toString());
                    disconnect("MSG_getMagneticTrackPlaintext");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30052:
                try {
                    doUpdateBluetoothConfig();
                } catch (Exception e) {
                    Tip.e("doTrade__M; 4011 e=" + e.toString());
                    disconnect("MSG_4011");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30053:
                try {
                    doCbcMac();
                    // The success path also disconnects, under a different tag than the failure
                    // path, so the link is closed after this command either way.
                    disconnect("MSG_CBC_MAC 22");
                } catch (Exception e) {
                    Tip.e("doTrade__M; CBC_MAC e=" + e.toString());
                    disconnect("MSG_CBC_MAC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30054:
                try {
                    doReadBusinessCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_READ_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30055:
                try {
                    doWriteBusinessCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30056:
                try {
                    doConfirmAmount();
                } catch (Exception e) {
                    Tip.e("doTrade__M; Confirm_Amount e=" + e.toString());
                    disconnect("MSG_Confirm_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30057:
                try {
                    doGetPin1071();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN1071 e=" + e.toString());
                    disconnect("MSG_GET_PIN1071");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30058:
                try {
                    doCustomInputDisplay();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CUSTOM_INPUT_DISPLAY e=" + e.toString());
                    disconnect("MSG_CUSTOM_INPUT_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30059:
                try {
                    doKeyboardTrade();
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_TRADE_BY_GOOD e=" + e.toString());
                    disconnect("MSG_DO_TRADE_BY_GOOD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30060:
                try {
                    doEncryptWithKey(encryptPayload, pendingKeyType, pendingKeyIndex, commandTimeout);
                    // Disconnects on success as well, with the same tag the failure path uses, so
                    // the tag does not show whether encryption succeeded.
                    disconnect("MSG_DO_ENCRYPT_DATA");
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_ENCRYPT_DATA e=" + e.toString());
                    disconnect("MSG_DO_ENCRYPT_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30061:
                try {
                    doGetPinBlock(commandTimeout, pinBlockIsoFormat, pinBlockKeyIndex, pinBlockLength, pinBlockPan, pinBlockMessage);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_WORKKEY e=" + e.toString());
                    disconnect("MSG_UPDATE_WORKKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30066:
                try {
                    // This case and the other direct helper calls below that lack a
                    // connectPosWithRetry check send on pos as it stands. If the helper field is
                    // null, the NullPointerException is caught here and ends as disconnect plus
                    // UNKNOWN.
                    mifareCard.processCommand(pos, deviceName, commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_MAFIRE e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30067:
                try {
                    deviceHelper.updateEmvRid(pos, emvOperation, emvCapkData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30068:
                try {
                    deviceHelper.handleEmvDataResult(pos, emvOperation, appTlv);
                } catch (Exception e) {
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; UPDATE_EMV_AP e=" + e.toString());
                }
                break;
            case 30069:
                try {
                    // 4-digit hex byte length of the modulus, then the modulus and the exponent 010001
                    String modulusLen = Integer.toHexString(rsaModulus.length() / 2);
                    // Left-pads the hex byte count to four digits. For example, a 256-character
                    // modulus is 128 bytes, hex "80", sent as "0080". A 512-character modulus is
                    // 256 bytes, hex "100", sent as "0100". An empty modulus gives "0000". From
                    // 65536 bytes up the count has five digits and is sent unpadded. An odd
                    // character count is rounded down by the integer division.
                    if (modulusLen.length() == 1)
                        modulusLen = "000" + modulusLen;
                    else if (modulusLen.length() == 2)
                        modulusLen = "00" + modulusLen;
                    else if (modulusLen.length() == 3)
                        modulusLen = "0" + modulusLen;
                    // The trailing "0003" uses the same four-digit byte-count form as the modulus
                    // prefix: three bytes for 010001.
                    doUpdateRsa(modulusLen + rsaModulus + "0003010001");
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_RSA e=" + e.toString());
                    disconnect("MSG_UPDATE_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30070:
                try {
                    doGenerateSessionKey(ecdhPublicKey, dhPublicKey, pinOperand3, rsaModulus, rsaExponent);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GENERATE_SESSIOIN_KEYS e=" + e.toString());
                    disconnect("MSG_GENERATE_SESSIOIN_KEYS");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30071:
                try {
                    deviceHelper.requestRsaEncryption(pos, rsaKeyIndex);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PUBLIC_RSA e=" + e.toString());
                    disconnect("MSG_GET_PUBLIC_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30072:
                try {
                    deviceOperator.setBuzzerTime(pos, buzzerValue);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_TIME e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30073:
                try {
                    deviceOperator.setBuzzerStatus(pos, buzzerValue);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_STATUS e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30074:
                try {
                    deviceOperator.getBuzzerStatus(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_BUZZER_STATUS e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30075:
                try {
                    // Makes one connection attempt before the command. If it returns false the
                    // method returns with no disconnect and no onError from here. The same pattern
                    // is used by every case that calls connectPosWithRetry. Nothing follows the
                    // switch, so this return has the same effect as break.
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.getCheckValue(pos, keyIndex, checkValueKeyType, commandTimeout, checkValueLength);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_CHECKVALUE_KEYTYPE e=" + e.toString());
                    disconnect("MSG_GET_CHECKVALUE_KEYTYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30076:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.getDevicePublicKey(pos, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_PUBKEY e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_PUBKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            // From here the case labels have six digits. A sender must post exactly these values,
            // since a five-digit code of the same ending matches no case.
            case 300077:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.setBluetoothConfig(pos, bluParams, bluConfigMode, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_POS_BLU_CONFIG e=" + e.toString());
                    disconnect("MSG_SET_POS_BLU_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300078:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceHelper.setAesKey(pos, aesCommand, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_AES_KEY e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300079:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceHelper.getAesKey(pos, aesCommand, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_AES_KEY e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300080:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.makeDataSignature(pos, signatureHashData);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; MAKE_DATA_SIGNATURE e=" + e.toString());
                    disconnect("MSG_SET_AES_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300082:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.convertEncryptedBlockFormat(pos, keyIndex, getEmvPin());
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; CONVER_ENCRYPTED_BLOCK_FORMAT e=" + e.toString());
                    disconnect("MSG_CONVER_ENCRYPTED_BLOCK_FORMAT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300083:
                try {
                    sendTestCommand(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; TEST_POS_FUNCTION e=" + e.toString());
                    disconnect("MSG_TEST_POS_FUNCTION");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300084:
                try {
                    doPosSelfTest(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; TEST_POS_SELF e=" + e.toString());
                    disconnect("MSG_TEST_POS_SELF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300085:
                try {
                    doCalculateRsa();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_RSA e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300086:
                try {
                    doSendRsaPublicKey();
                } catch (Exception e) {
                    Tip.e("doTrade__M; INIT_PKI e=" + e.toString());
                    disconnect("MSG_INIT_PKI");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300087:
                Tip.d("TradeMsg.MSG_REQUEST_PIN_START");
                try {
                    doRequestPinStart();
                } catch (Exception e) {
                    Tip.e("doTrade__M; REQUEST_PIN_START e=" + e.toString());
                    disconnect("MSG_REQUEST_PIN_START");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300088:
                Tip.d("TradeMsg.MSG_PIN_MAP_SYNC");
                try {
                    doPinMapSync();
                } catch (Exception e) {
                    Tip.e("doTrade__M; PIN_MAP_SYNC e=" + e.toString());
                    // A failure here only disconnects and does not report onError. The GET_POS_KSN
                    // case behaves the same way.
                    disconnect("MSG_PIN_MAP_SYNC");
                }
                break;
            case 300089:
                Tip.d("TradeMsg.MSG_GET_PIN_INPUT");
                try {
                    doGetPinInput();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN_INPUT e=" + e.toString());
                    disconnect("MSG_GET_PIN_INPUT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300090:
                Tip.d("TradeMsg.MSG_CVM_REQUEST_PIN");
                try {
                    protocolHandler.sendPin(pos, getEmvPin(), isPinEncrypted);
                } catch (Exception e) {
                    // Logged at warning level, unlike the other cases, before the usual disconnect
                    // and UNKNOWN report.
                    Tip.w("Request pin error" + e.toString());
                    disconnect("MSG_CVM_REQUEST_PIN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300091:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.setShutdownTimeOnConnected(pos, shutdownTimeOnConnected);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SHUTDOWN_TIME_ON_CONNECTED e=" + e.toString());
                    disconnect("MSG_SET_SHUTDOWN_TIME_ON_CONNECTED");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300092:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.getShutdownTimeOnConnected(pos);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_SHUTDOWN_TIME_ON_CONNECTED e=" + e.toString());
                    disconnect("MSG_GET_SHUTDOWN_TIME_ON_CONNECTED");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300093:
                try {
                    doGetTr31Token();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_TOKEN e=" + e.toString());
                    disconnect("MSG_GET_POS_TOKEN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300094:
                try {
                    doLoadKeyBlock();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_TR_31_KEY e=" + e.toString());
                    disconnect("MSG_SEND_TR_31_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300095:
                try {
                    doSetD20SleepTime();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_SET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300096:
                try {
                    doGetD20SleepTime();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_GET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300097:
                try {
                    resetPos(pos);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_CERTIFICATE_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_CERTIFICATE_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300098:
                try {
                    doSetVendorId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_VENDORID e=" + e.toString());
                    disconnect("MSG_SET_VENDORID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300099:
                try {
                    doCalculateMacSha(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_MAC_SHA e=" + e.toString());
                    disconnect("MSG_CALCULATE_MAC_SHA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300100:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.getDeviceStatus(pos, "2003");
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_STATUS e=" + e.toString());
                    disconnect("MSG_GET_D20_STATUS");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300101:
                try {
                    doReadGasCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_GAS_CARD e=" + e.toString());
                    disconnect("MSG_READ_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300102:
                try {
                    doWriteGasCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_GAS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300103:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceHelper.updateKeyTr31(pos, getUpdateFirmwareStr(), commandTimeout, keyIndex, tr31KeyType, null);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_KEY_TR_31 e=" + e.toString());
                    disconnect("MSG_UPDATE_KEY_TR_31");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300104:
                try {
                    doGetMpuCardInfo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_MPU_CARD_INFO e=" + e.toString());
                    disconnect("MSG_GET_MPU_CARD_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300105:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceHelper.generateTransportKey(pos, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GENERATE_TRANSPORT_KEY e=" + e.toString());
                    disconnect("MSG_GENERATE_TRANSPORT_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300106:
                try {
                    doFelicaOperation();
                } catch (Exception e) {
                    disconnect("MSG_DO_FELICA_OP");
                    Tip.e("doTrade__M; DO_FELICA_OP e=" + e.toString());
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300107:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceHelper.updateWorkKeyPlain(pos, getUpdateFirmwareStr(), commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_WORKKEY_BY_TRANSPORTKEY e=" + e.toString());
                    disconnect("MSG_GENERATE_TRANSPORT_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300109:
                try {
                    if (connectPosWithRetry(1) == true) {
                        if (customParamSaver.analyseDigEnvelope(pos, analyseData, commandTimeout)) {
                            reportDigitalEnvelopeAnalysis(customParamSaver.resultData);
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; ANALYSE_DIG_ENVELOP e=" + e.toString());
                    disconnect("MSG_ANALYSE_DIG_ENVELOP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300110:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.displayQrCode(pos, customDisplayString, qrLinkString, cmdTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; DISPLAY_QR_CODE e=" + e.toString());
                    disconnect("MSG_ANALYSE_DIG_ENVELOP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300111:
                try {
                    doGetPosKsn();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_KSN e=" + e.toString());
                    // Disconnects without calling onError, so the listener gets no error callback
                    // for a failed KSN read.
                    disconnect("MSG_GET_POS_KSN");
                }
                break;
            case 300112:
                try {
                    doCheckDeviceTestResult();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CHECK_DEVICE_TEST_RESULT e=" + e.toString());
                    disconnect("MSG_CHECK_DEVICE_TEST_RESULT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300113:
                try {
                    doGetDeviceLog(spLogNum);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_SP_LOG e=" + e.toString());
                    disconnect("MSG_GET_D20_SP_LOG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300114:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.requestDeviceCsr(pos, serverCsr, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; REQUEST_CSR e=" + e.toString());
                    disconnect("MSG_REQUEST_CSR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300115:
                try {
                    doSetFirmwareStatus(firmwareStatus, syncAppVersion, commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SYNC_VERSION_INFO e=" + e.toString());
                    disconnect("MSG_SYNC_VERSION_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300116:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.storeCertificates(pos, cardType, certificatesChain);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; STORE_CERTIFICATES e=" + e.toString());
                    disconnect("MSG_STORE_CERTIFICATES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300117:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.getSignatureAndCertificates(pos, panValue);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DATA_SIGNATURE e=" + e.toString());
                    disconnect("MSG_GET_DATA_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300118:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.getDeviceSigningCert(pos);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_SIGNING_CERT e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_SIGNING_CERT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300119:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.storeServerCertificates(pos, keyValue, customDisplay, certificatesChain);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; STORE_SERVER_CERTIFICATES e=" + e.toString());
                    disconnect("MSG_STORE_SERVER_CERTIFICATES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300120:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.getServerCertificates(pos);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_SERVER_CERT e=" + e.toString());
                    disconnect("MSG_GET_SERVER_CERT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300121:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.operateLedByType(pos, ledType, ledColor, ledDirection, ledStatus, ledDuration, ledBlinkCount, ledBlinkInterval);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; OPERATE_LED_BY_TYPE e=" + e.toString());
                    disconnect("MSG_OPERATE_LED_BY_TYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300122:
                try {
                    if (connectPosWithRetry(1) == true) {
                        Tip.d("MSG_PLAY_BUZZER_BY_TYPE\ntype:" + buzzerType + " ontime:" + buzzerCount + " offTime:" + buzzerInterval + " times:" + buzzerTimes);
                        deviceOperator.playBuzzerByType(pos, buzzerType, buzzerCount, buzzerInterval, buzzerTimes);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; PLAY_BUZZER_BY_TYPE e=" + e.toString());
                    disconnect("MSG_PLAY_BUZZER_BY_TYPE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300123:
                try {
                    upgradeCpuMp();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPGRADE_CPU_MP e=" + e.toString());
                    disconnect("MSG_UPGRADE_CPU_MP");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300124:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.setDeviceLedColor(pos, commandTimeout, redLedColor, greenLedColor, blueLedColor, yellowLedColor, whiteLedColor);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_DEVICE_LED_COLOR e=" + e.toString());
                    disconnect("MSG_SET_DEVICE_LED_COLOR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300125:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.getDeviceLedColor(pos, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_DEVICE_LED_COLOR e=" + e.toString());
                    disconnect("MSG_GET_DEVICE_LED_COLOR");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300126:
                try {
                    getPosInfo(commandTimeout);
                } catch (Exception e) {
                    disconnect("MSG_GET_REAL_TIME_SELF_DESTRUCT_STATUS");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; GET_REAL_TIME_SELF e=" + e.toString());
                }
                break;
            case 300127:
                try {
                    doGetSelfDestructRecords(commandTimeout);
                } catch (Exception e) {
                    disconnect("MSG_GET_SELF_DESTRUCT_RECORDS");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; GET_SELF_DESTRUCT_RECORDS e=" + e.toString());
                }
                break;
            case 300128:
                try {
                    doOperateAllCards();
                } catch (Exception e) {
                    Tip.e("doTrade__M; OPERATE_ALL_CARDS_WITH_POWER_ON_OFF e=" + e.toString());
                    disconnect("MSG_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300129:
                try {
                    doCustomLogoDisplay();
                } catch (Exception e) {
                    // This case and the ones up to UPDATE_DATA_WITH_KEY do not log the exception,
                    // so only the disconnect tag records the failure.
                    disconnect("MSG_SET_LOGO_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300130:
                try {
                    customParamSaver.getSignatureAndCertificates(pos, panValue);
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_CERT_AND_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300131:
                try {
                    if (connectPosWithRetry(1) == true) {
                        deviceOperator.generateTransportKeyByRsa(pos, rsaModulus, rsaExponent, 16, commandTimeout);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    disconnect("MSG_GENERATE_TRANSPORT_KEY_BY_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300132:
                try {
                    doGetDeviceEccPublicKey();
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300133:
                try {
                    doUpdateEccPublicKey();
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_SERVER_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300135:
                try {
                    doSetMasterKeyWithCheck(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; MSG_UPDATE_MASTER_KEY_BASEKLK e=" + e.toString());
                    disconnect("MSG_UPDATE_MASTER_KEY_BASEKLK");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300136:
                try {
                    // Every key argument is read from fields as they stand, with no check here. A
                    // field left unset is passed on as null.
                    deviceHelper.updateDataWithKey(pos, encryptFlag, cryptMode, keyUsage, isAesEnabled, digestData, keyIndex, keyLabel, keyChecksum, macKeyType, dataKeyType, macDataInputType, dataInputType);
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_DATA_WITH_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
        }
    }
    private boolean disconnFlag;
    private boolean requestCheckPosFlag;
    private boolean isGetCardInfoFlag;
    private String header;
    private boolean notify_callFlag = false;
    private int matchIndex = 0;
    private String eg_bleMac = "";
    protected boolean connected1;
    private String qrLinkText1 = "";
    private boolean mtkIsConnect = false;
    private boolean egAudioSyncFlag = false;

    /**
     * 注册耳机插拔广播
     */
    private void registerHeadsetReceiver() {
        if (context == null) return;
        if (headsetReceiver == null) {

            // Registers the receiver whether or not a headset is present, and reports no device
            // when absent.
            boolean hasWiredHeadset = ((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();

            if (!hasWiredHeadset) {
                onNoQposDetected();
            }
            setPosExistFlag(hasWiredHeadset);

            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * 检查耳机口设备是否存在，存在时注册插拔广播
     */
    private boolean checkHeadsetAndRegister() {
        if (context == null) return false;
        // Unlike registerHeadsetReceiver, the receiver is registered only when a headset is
        // present. When one already exists, true is returned without rechecking.
        if (headsetReceiver == null) {

            boolean hasDevice = ((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
            if (!hasDevice) return hasDevice;
            setPosExistFlag(hasDevice);
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(headsetReceiver, filter);
        }
        return true;
    }

    private int sendPosCheck() {
        PosCommand cmd = new PosCommand(0x21, 0x80, 0x05, Util.HexStringToByteArray("0011"));
        pos.sendCommand(cmd);
        PosResponse uc = pos.receiveResponse(60);
        // Only a null reply counts as failure. Any reply, whatever its content, gives 0.
        if (uc == null) {
            return -1;
        } else {
            return 0;
        }
    }



    private String readPosSystemParam(String commandLenth) {
        if (!connectPosWithRetry(1))
            return null;
        PosCommand cmd = new PosCommand(0x33, 0x21, 0x14,
                Util.HexStringToByteArray(commandLenth));
        pos.sendCommand(cmd);
        PosResponse response = pos.receiveResponse(20);
        if (!checkCmdId(response))
            return null;
        Tip.i("result =" + Util.byteArray2Hex(response.getBytes(0, response.getDataLength())));
        disconnect("readPosSystemParam");
        return Util.byteArray2Hex(response.getBytes(0, response.getDataLength()));
    }





    private void rebootDevice() {
        if (!checkPosExistFlag()) {
            return;
        }
        if (!ensureReady())
            return;
        try {
            if (!connectPosWithRetry(1))
                return;

            deviceOperator.rebootDevice(pos);

        } catch (Exception e) {
            disconnect("MSG_REBOOT_DEVICE");
            onError(QPOSService.Error.UNKNOWN);
            return;

        }
        disconnect("MSG_REBOOT_DEVICE");
    }


    /**
     * 将 host 命令和 chip 应答分别收集到同一个分组中
     */
    private SessionBean buildCommandGroup(int index, int len, ArrayList<String> command) {
        SessionBean sessionBean = new SessionBean();
        List<String> trial_command = new ArrayList<String>();
        sessionBean.setHost(trial_command);
        List<String> response = new ArrayList<String>();
        sessionBean.setChip(response);
        for (int i = index; i < len - 1; ++i) {
            String commName1 = command.get(i);
            boolean isChipMode = commName1.contains("chip");
            boolean isHostMode = commName1.contains("host");
            if (isChipMode)
                response.add(command.get(i + 1));
            if (isHostMode)
                trial_command.add(command.get(i + 1));
        }

        return sessionBean;
    }

    /**
     * Needs at least two groups. Group 0 only handshakes: its first command is resent up to 500
     * times, 50 ms apart (about 25 s), until its first expected response is seen; if it never is,
     * -1 is returned. Group 1 then sends all of its commands before reading any response.
     */
    private int executeCommandGroups(List<SessionBean> command_list) throws Exception {
        int result = 0;
        int i = 0;
        List<String> command = command_list.get(0).getHost();
        List<String> response = command_list.get(0).getChip();
        byte[] comm1 = Util.HexStringToByteArray(command.get(0));
        boolean isCommunication = false;
        Tip.d("command:" + command.get(i) + System.getProperty("line.separator") + "command response:" + response.get(i));
        while (i++ < 500) {
            pos.sendBytes(comm1);
            Thread.sleep(50);
            boolean get_string_response = pos.isDeviceReady(response.get(0));
            if (get_string_response) {
                isCommunication = true;
                break;
            }
        }
        if (!isCommunication){
            return -1;
        }
        List<String> command2 = command_list.get(1).getHost();
        List<String> response2 = command_list.get(1).getChip();
        byte[] comm2;
        for (int k = 0; k < command2.size(); ++k) {
            comm2 = Util.HexStringToByteArray(command2.get(k));
            Tip.d("command:" + command2.get(k) + System.getProperty("line.separator") + "command response:" + response2.get(k));
            pos.sendBytes(comm2);
        }
        int icc_response_offset = 0;
        byte[] icc_result;
        String str_icc_result;
        for (int z = 0; z < response2.size(); ++z) {
            // The expected hex string fixes how many bytes to wait for, e.g. "6F1A" is 4 hex
            // characters, so 2 bytes.
            int icc_timeout = response2.get(z).length() / 2;


            // The offset for each read is the length of the previous expected response alone, not
            // a running total, so with lengths 2, 5, 3 the offsets are 0, 2, 5.
            icc_result = readResponse(icc_timeout, icc_response_offset, icc_timeout);
            // An empty read sets -1 but does not leave the loop, so a later mismatch in the same
            // pass replaces it with -2.
            if (icc_result == null || icc_result.length <= 0) {
                result = -1;
            }

            str_icc_result = Util.byteArray2Hex(icc_result);
            Tip.d("response:" + str_icc_result);

            // 第二条应答只比较前3个字节
            if (z == 1) {
                if (!response2.get(z).toUpperCase().substring(0, 6).equals(str_icc_result.toUpperCase().substring(0, 6))) {
                    result = -2;
                    break;
                }
            } else {
                if (!response2.get(z).toUpperCase().equals(str_icc_result.toUpperCase())) {
                    result = -2;
                    break;
                }
            }

            icc_response_offset = icc_timeout;
        }
        return result;
    }

    /**
     * Polls up to 500 times, 1 ms apart, until the returned array is exactly waitTime bytes long.
     * An interrupt stops early. The last array is returned even when it is shorter.
     */
    private byte[] readResponse(int waitTime, int offset, int length) {
        int j = 0;
        byte[] result = null;
        pos.setUpdating(true);

        while (j++ < 500) {
            result = pos.receiveUpgradeSlice(100, offset, length);
            if (result.length == waitTime) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        pos.setUpdating(false);
        return result;
    }

    /**
     * While a disconnect is in progress, the state is polled every 10 ms for up to 201 rounds
     * (about 2 s). Returning to UNKNOW during the wait is an error. Once the wait runs out, the
     * checks go on as if it had finished.
     */
    private boolean ensureReady() {
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int index = 0;
            do {
                if (disconnectState == DisconnectState.DISCONNECTED) break;
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(QPOSService.Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // do nothing
                }
            } while (index++ != 200);
        }

        if (resetState == ResetState.RESETING) {
            onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }

        // A trade already flagged is not joined. The state is marked RESETING, the session is
        // closed and the exit trade (30020) runs; the next caller gets DEVICE_BUSY until that exit
        // has reset the reader. On success the trade flag is left set.
        resetState = ResetState.INIT;
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            dispatchTradeStatus(30020);
            return false;
        }

        setTradeFlag(true);
        return true;
    }

    private PosResponse getResponse(Vpos v, int second) {
        v.sendCommand(new PosCommand(0x10, 0x00, second));
        return v.receiveResponse(second);
    }

    /**
     * 按标志下发命令并解析返回结果
     */
    private List<String> downCommandByFlag(int id, int length) {
        byte[] data = new byte[512];
        int len = 1;
        data[0] = (byte) id;
        if (length > 0) {
            data[1] = (byte) length;
            len++;
        }

        byte[] data2 = new byte[len];
        System.arraycopy(data, 0, data2, 0, len);
        PosCommand cmd = new PosCommand(0x16, 0xF0, 0x05, data2);
        pos.sendCommand(cmd);
        PosResponse response = pos.receiveResponse(10);
        if (!checkCmdId(response)) {
            disconnect("downCommandByFlag");
            return null;
        }
        // A bad reply disconnects and returns null. A non-zero status returns an empty list, and
        // the session stays open.
        return response.getResultCode() == 0 ? parseResponse(response, id) : Collections.<String>emptyList();
    }

    private List<String> downCommand(int id) {
        return downCommandByFlag(id, 0x0);
    }

    private boolean repairDevice(List<String> requestDataList) {
        boolean result = true;
        commandTimeout = commandTimeout;
        if (!checkPosExistFlag())
            return false;
        if (!ensureReady())
            return false;
        if (!connectPosWithRetry(1))
            return false;
        // Stops at the first command whose reply fails the id check or has a non-zero status. Each
        // command waits commandTimeout.
        for (int i = 0; i < requestDataList.size(); i++) {
            pos.sendBytes(Util.HexStringToByteArray(requestDataList.get(i)));
            PosResponse uc = pos.receiveResponse(commandTimeout);
            if (!checkCmdId(uc) || uc.getResultCode() != 0) {
                result = false;
                break;
            }
        }
        disconnect("repairdevice");
        return result;
    }

    /**
     * 断开POS后重新连接并复位设备。
     */
    private boolean disconnectAndReset() {
        boolean result = false;
        try {
            disconnect("exit disConnect() 1");
            // A 50 ms pause separates the disconnect from the reconnect.
            Thread.sleep(50);
            result = connectPosWithRetry(1);
            if (result) {
                // The reset is attempted once. Exceptions are swallowed, and the final disconnect
                // always runs.
                int count = 1;
                for (int i = 0; i < count; ++i) {
                    result = resetPos(pos);
                    if (result) {
                        break;
                    }
                }
            }

        } catch (Exception e) {

        }
        disconnect("exit disConnect() 2" + result);
        return result;
    }

    private void requestCsr(String serverCsr, int timeout) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The CSR and timeout are stored in fields before dispatching, since the business mode
        // takes no arguments.
        this.serverCsr = serverCsr;
        this.commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_REQUEST_CSR);
    }

    /**
     * The issuer key comes from the first chain certificate whose subject name equals the
     * element's issuer name. With no match, the last certificate in the chain is used.
     */
    private boolean verifyCertChain(X509Certificate element, Collection<X509Certificate> array) {
        X509Certificate[] chain = new X509Certificate[array.size()];
        array.toArray(chain);
        ArrayList<Object> certChainList = new ArrayList<Object>();
        Principal stringTarget = element.getIssuerDN();
        System.out.println("stringTarget = " + stringTarget.getName());
        String targer = stringTarget.getName();
        X509Certificate x509 = null;
        for (int i = 0, n = chain.length; i < n; i++) {
            x509 = chain[i];
            x509.getIssuerDN();
            Principal mStringCertSubject = x509.getSubjectDN();
            certChainList.add(x509.getSerialNumber());
            if (targer.equals(mStringCertSubject.getName())) {
                break;
            }
        }

        try {
            element.verify(x509.getPublicKey());
        } catch (Exception e) {
            onError(QPOSService.Error.INVALID_TRUSTED_CERT);
            return false;
        }

        // Every chain certificate must be valid at the current time. The element itself is checked
        // only by the signature.
        Date date = new Date();
        for (int i = 0, n = chain.length; i < n; i++) {
            try {
                X509Certificate cer = chain[i];
                cer.checkValidity(date);
            } catch (Exception e) {
                onError(QPOSService.Error.EXPIRED_CERT);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text of the last third-level element whose string form contains "#", or null.
     * Parse errors end the scan silently and keep whatever was found so far.
     */
    private String extractHashElement(String element) {
        byte[] bytes = Util.HexStringToByteArray(element);
        String value = null;
        ASN1InputStream aIn = new ASN1InputStream(bytes);
        try {
            while (true) {
                ASN1Primitive object = aIn.readObject();
                if (object == null) break;
                System.out.println(("sequence->" + object));
                final boolean isSequence = object instanceof ASN1Sequence;
                if (isSequence) {
                    ASN1SequenceParser parser = ((ASN1Sequence) object).parser();
                    for (; ; ) {
                        ASN1Encodable encodable = parser.readObject();
                        if (encodable == null) {
                            break;
                        }
                        ASN1Primitive nextPrimitive = encodable.toASN1Primitive();
                        ASN1Dump.dumpAsString(nextPrimitive, true);

                        if (nextPrimitive instanceof ASN1Sequence) {
                            ASN1Sequence ns1 = (ASN1Sequence) nextPrimitive;
                            for (int i = 0, n = ns1.size(); i < n; i++) {
                                ASN1Encodable asn1Encodable1 = ns1.getObjectAt(i);
                                System.out.println("encodable = " + asn1Encodable1.toString());
                                ASN1Encodable encodable2 = asn1Encodable1.toASN1Primitive();
                                if (encodable2 instanceof ASN1Sequence) {
                                    ASN1Sequence ns2 = (ASN1Sequence) encodable2;
                                    for (int j = 0; j < ns2.size(); j++) {
                                        ASN1Encodable encodable3 = ns2.getObjectAt(j);
                                        if (encodable3.toString().contains("#")) {
                                            value = encodable3.toString();
                                        }
                                        System.out.println("encodable2 = " + encodable3.toString());
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }

                if (object instanceof DERSequence) {
                    DERSequence derSequence = (DERSequence) object;
                    System.out.println("DERSequence:" + derSequence.toString());
                } else if (object instanceof DLSequence) {
                    DLSequence dlSequence = (DLSequence) object;
                    System.out.println("dlSequence:" + dlSequence.toString());
                    String dl = dlSequence.toString();
                    dl.contains("#");
                }
            }
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                aIn.close();
            } catch (IOException ioException) {
                // ignored
            }
        }
        return value;
    }


    /**
     * 直接读取KSN和磁道2数据
     */
    private Hashtable<String, String> readKsnAndTrack2(String keyIndex) {
        Hashtable<String, String> ht = new Hashtable<String, String>();

        // During a trade the open session is reused and no connect is made. A failed connect or a
        // non-zero status returns an empty table.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return ht;
            }
            if (!connectPosWithRetry(1))
                return ht;
        }

        byte[] cmd = Util.HexStringToByteArray(keyIndex.trim());

        PosCommand command = new PosCommand(0x18, 0x00, 0x0A, cmd);
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(10);
        if (response != null && response.getResultCode() == 0x00) {

            int ksnLen = Util.byteArrayToInt(response.getBytes(0, 1));
            Tip.d("ksnLen: " + ksnLen);
            String ksn_hex = Util.byteArray2Hex(response.getBytes(1, ksnLen));
            Tip.d("ksn: " + ksn_hex);
            int track2Pos = ksnLen + 1;
            // The track 2 length is read as a signed byte.
            byte track2Len = response.getByte(track2Pos);
            Tip.d("track2DataLen: " + track2Len);
            track2Pos += 1;
            String track2Data_hex = Util
                    .byteArray2Hex(response.getBytes(track2Pos, track2Len));
            Tip.d("track2Data: " + track2Data_hex);

            ht.put("ksn", ksn_hex);
            ht.put("track2Data", track2Data_hex);
        }

        return ht;

    }

    public void setCardInfoObtainFlag(boolean flag) {
        isGetCardInfoFlag = flag;
    }

    protected boolean isCardInfoObtainFlag() {
        return isGetCardInfoFlag;
    }

    public void setRecordFlag(boolean flag) {
        Tip.d("d20 record flag:" + flag);
        recordFlag = flag;
    }

    protected CardReaderPower getLedController() {
        // Its LED calls do nothing on terminals without the LEDs, where initSound never ran.
        if (bleHelper == null) {
            bleHelper = CardReaderPower.getInstance(context);
        }
        return bleHelper;
    }


    public void isShowAllLed(boolean isShowAllLed) {
        if (bleHelper != null)
            bleHelper.isShowAllLed(isShowAllLed);
    }


    public void unregisterBlue() {
        context.registerReceiver(connectionReceiver, bluetoothIntentFilter);
    }

    public String getMifareStatusMsg() {
        if (mifareCard == null) return null;
        return parseMifareStatus(mifareCard.getStatus());
    }

    protected void releaseDevice() {
        emvHandler.requestPermission();
    }

    protected void notifyRequestDevice() {
        if (listener != null) {
            listener.onRequestDevice();
        } else Tip.e("onRequestDevice; listener is null");
    }

    @Override
    public void setPermissionDevice(UsbDevice usbDevice) {
        Tip.w("QPOSService setPermissionDevice：" + usbDevice.toString());
        ((UsbSerialVpos) pos).setUsbDevice(usbDevice);
        emvHandler.setWaitState("PERMISSION_ALREADY");
    }

    protected void setReturnCardInfoTag(boolean flag) {
        returnCardInfoFlag = flag;
    }

    public boolean isReturnCardInfoFlag() {
        return returnCardInfoFlag;
    }

    @Override
    public void getKeyCheckValue(int keyIndex,
                                 CHECKVALUE_KEYTYPE checkValueKeyTypeEnum) {
        // DUKPT KSN types use a check value length of 10. It is set before keyIndex is validated.
        if (checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_EMV_KSN
                || checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_TRK_KSN
                || checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_PIN_KSN) {
            checkValueLength = 10;
        }

        // Only key indexes 0 to 9 are accepted.
        if (keyIndex > 9 || keyIndex < 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }

        getKeyCheckValue(keyIndex, checkValueKeyTypeEnum, 5, checkValueLength);
    }

    // Flag indicating whether the trade has been canceled.
    /**
     * Static, so a cancel request is shared by every instance and stays set until
     * resetCancelTradeFlag runs.
     */
    /**
     * Static and volatile: the cancel request is shared by all instances and may be set from
     * another thread than the one running the trade.
     */
    private static volatile boolean cancelTradeFlag = false;
    private boolean firmwareValue = false;
    private boolean isQuickEmvFlag = false;
    private int onlineTime = 200;
    private int tradeMode = 0;
    private boolean tradeStarted;
    private boolean cashbackFlag;
    private boolean panSaltFlag;
    private boolean execCmdFlag;
    private boolean isNeedEnc;
    private String signatureHashData;
    private String panData;
    private String displayString = "";
    private boolean displayFlag;
    private String extraTagList = "";
    private int extraDataLength;
    private String trackData1 = "";
    private String trackData2 = "";
    private String trackData3 = "";
    private Hashtable<String, String> rsaExponentEncrypModList;
    private String posRandomNumber;
    private boolean onlinePinFlag = false;
    private boolean cvmFlag = false;
    private int cvmPinTryLimit = 0;
    private String cvmKeyList;
    private boolean setVolumeFlag = true;
    private boolean posDisplayAmountFlag = true;
    private boolean forceCVMRequired = false;
    private boolean forceCVMNotRequired = false;
    protected DoEmvApp doEmvApp;
    private String amountPoint = "";
    private String posInfo = "";
    private String tradeInfo = "";

    /**
     * Enumeration of different pin key format identifiers.
     * Each enum constant corresponds to a specific format identifier.
     */
    public enum  FORMATID{
        /**
         * Represents the MKSK pin key format with identifier "0002".
         */
        MKSK("0002"),

        /**
         * Represents the LP pin key format with identifier "0007".
         */
        LP("0007"),

        /**
         * Represents the MKSK_PLAIN pin key format with identifier "0008".
         */
        MKSK_PLAIN("0008"),

        /**
         * Represents the RENNETIX pin key format with identifier "0018".
         */
        RENNETIX("0018"),

        /**
         * Represents the SOFTPAY pin key format with identifier "0020".
         */
        SOFTPAY("0020"),

        /**
         * Represents the DUKPT pin key format with identifier "0000".
         */
        DUKPT("0000"),

        /**
         * Represents the DUKPT_MKSK pin key format with identifier "0020".
         */
        DUKPT_MKSK("0020"),
        ;

        private String id;

        /**
         * SOFTPAY and DUKPT_MKSK both carry "0020", so getFormatId returns the same value for
         * either.
         */
        FORMATID(String inputString) {
            id = inputString;
        }

    }

    /**
     * Retrieves the Key Check Value of the input master key.
     * The device returns the KCV result via the callback API onGetKeyCheckValue.
     *
     * @param mkeyIndex Master key subscript.
     * @param KEYTYPE The key type to check.
     * @param timeout Timeout time, in seconds.
     * @param length KeyCheckValue length.
     */
    public void getKeyCheckValue(int mkeyIndex, CHECKVALUE_KEYTYPE KEYTYPE, int timeout, int length) {
        if (!checkPosExistFlag()){
            return;
        }
        // These fields are read later by the dispatched business mode, so they must be set before
        // dispatchBusinessMode. Each new call overwrites the values from the previous one.
        commandTimeout = timeout;
        keyIndex = mkeyIndex;
        checkValueKeyType = KEYTYPE;
        checkValueLength = length;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_CHECKVALUE_KEYTYPE);
    }

    /**
     * Used for retrieving the panSaltFlag value.
     *
     * @return The current value of the panSaltFlag.
     */
    protected boolean isPanSalt(){
        return panSaltFlag;
    }

    /**
     * Sets the panSaltFlag value.
     *
     * @param panSaltFlag The new value to set for panSaltFlag.
     */
    public void setPanSalt(boolean panSaltFlag){
        this.panSaltFlag = panSaltFlag;
    }

    /**
     * Passes the key check values (KCV) to the listener.
     *
     * @param resultMap the result map containing the key check values (KCV), where keys represent
     *                  the KCV identifiers, and values represent the corresponding KCV values.
     */
    protected void notifyKeyCheckValues(Hashtable<String, String> resultMap){
        // The session is closed before the listener runs, so any command issued from inside the
        // callback starts on a disconnected pos.
        disconnect("onGetKeyCheckValue");
        if (listener != null){
            listener.onGetKeyCheckValue(resultMap);
        }else{
            Tip.e("onGetKeyCheckValue; listener is null");
        }
    }

    /**
     * Requests the device public key.
     *
     * @param timeout timeout time
     */
    @Override
    public void getDevicePublicKey(int timeout){
        // The timeout is stored before the pos check, so it persists even when the call returns
        // early.
        commandTimeout = timeout;
        if (!checkPosExistFlag()){
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_DEVICE_PUBKEY);
    }

    /**
     * Passes the device public key data to the listener.
     *
     * @param encResult public key data
     */
    public void onGetDevicePubKey(Hashtable<String, String> encResult){
        disconnect("onGetDevicePubKey");
        if (listener != null){
            listener.onGetDevicePubKey(encResult);
        }else{
            Tip.e("onGetDevicePubKey; listener is null");
        }
    }

    /**
     * Passes the result of the bluetooth configuration to the listener.
     *
     * @param isOpen the configuration result.
     */
    public void onSetPosBluConfig(boolean isOpen){
        disconnect("onSetPosBluConfig");
        if (listener != null){
            listener.onSetPosBluConfig(isOpen);
        }else{
            Tip.e("onSetPosBluConfig; listener is null");
        }
    }

    /**
     * Cancels the current trade and resets the POS status.
     */
    @Override
    public void cancelTrade() {
        Tip.d("<<<<<<<<<<<<cancelTradeFlag set: ");
        // This flag is static, so it is shared by every instance. It stays true until
        // resetCancelTradeFlag clears it.
        cancelTradeFlag = true;
        pos.setCancelTrade(true);
        // a card wait (the board's read loop) stops at its next poll
        setWaitingForCard(false);
        resetPosStatus();
        isShowAllLed(false);
        Tip.i("have reseted 2222");
    }

    /**
     * Attempt to cancel the transaction process synchronously.
     *
     * @return Whether the cancellation was successfully completed.
     */
    public boolean syncCancelTrade() {
        Tip.d("<<<<<<<<<<<<cancelTradeFlag set: ");
        cancelSyncFlag = true;
        pos.setCancelTrade(true);
        // While the reset runs, the pos cancel flag is raised. It is cleared afterwards so the
        // next command is not cancelled at once. The return value is the reset result.
        boolean status = resetQPosStatus();
        cancelSyncFlag = false;
        pos.setCancelTrade(false);
        getLedController().isShowAllLed(false);
        return status;
    }

    /**
     * Gets the pin transmission data from the device.
     *
     * @return list pin result
     */
    public List<String> getPinTransmissData() {
        return downCommand(255);
    }

    /**
     * send encryption pin
     *
     * @param pin pin block
     */
    public void sendEncryptPin(String pin,String ksn,String dumPan){
        // The short overload passes an empty KSN and an empty PAN.
        processPinBlock(pin, ksn,dumPan, 0);
    }


    /**
     * send encryption pin
     *
     * @param pin pin block
     */
    public void sendEncryptPin(String pin){
        sendEncryptPin(pin,"","");
    }

    /**
     * Checks whether the trade has been canceled.
     *
     * @return true if the trade is canceled, false otherwise.
     */
    protected boolean isCancelTradeFlag(){
        return cancelTradeFlag;
    }


    /**
     * Resets the trade cancellation state by setting the cancelTradeFlag to false.
     */
    protected void resetCancelTradeFlag(){
        Tip.d("initCancelTrade; cancelTradeFlag set false");
        cancelTradeFlag = false ;
        pos.setCancelTrade(cancelTradeFlag);
    }

    /**
     * Checks if the 1620-related operation has been executed.
     *
     * @return true if the 1620 operation has been executed, false otherwise.
     */
    boolean is1620Executed() {
        return execCmdFlag;
    }

    /**
     * Updates the state of the execCmdFlag, which indicates whether the 1620-related command
     * has been executed
     *
     * @param flag The new state of execution flag (true if executed, false otherwise)
     */
    void set1620Executed(boolean flag) {
        Tip.d("set1620ExcuStu   " + flag);
        execCmdFlag = flag;
    }

    /**
     * Updates the 1620 query flag.
     *
     * @param flag The new state of the 1620 query flag
     */
    void set1620Query(boolean flag){
        Tip.d("set1620Query   " + flag);
        isNeedEnc = flag;
    }

    /**
     * Retrieves the current state of the 1620 query flag
     *
     * @return The current state of the 1620 query flag.
     */
    boolean is1620Query(){
        return isNeedEnc;
    }

    /**
     * Returns whether the reset state is currently active
     *
     * @return true if the reset state is active (RESETING), false otherwise
     */
    boolean isResetting(){
        // Only RESETING counts. INIT and RESETED both give false.
        return resetState == ResetState.RESETING;
    }

    /**
     * Sets the cash back flag, which determines whether cash back feature is enabled or disabled.
     *
     * @param supportCashBack A boolean value indicating whether cash back should be supported or not.
     */
    public void setSupportCashBack(boolean supportCashBack) {
        cashbackFlag = supportCashBack;
    }

    /**
     * Checks whether the cash back feature is supported or not.
     *
     * @return {@code true} if cash back is supported, {@code false} otherwise.
     */
    public boolean isSupportCashBack(){
        return cashbackFlag;
    }

    /**
     * Performs a data signing operation with the POS device:
     *
     * @param signingData signature data
     */
    public void makeSignature(String signingData){
        // Null or empty data returns silently, with no callback and no error.
        if (TextUtils.isEmpty(signingData)){
            return;
        }
        if (!checkPosExistFlag()){
            return;
        }
        signatureHashData = signingData;
        dispatchBusinessMode(BusinessMode.BusinessMode_MAKE_DATA_SIGNATURE);
    }

    /**
     * Return  a string of signature data.
     */
    public void onReturnSignature(final boolean isSuccess, final String signatureStr) {
        disconnect("onReturnSignature");
        if (listener != null){
            listener.onReturnSignature(isSuccess,signatureStr);
        }else{
            Tip.e("onReturnSignature; listener is null");
        }
    }

    /**
     * Takes the online response as hex TLV. Every path either reports through
     * onRequestNFCBatchData with the stored "tlv" AID list or forwards the data to the device.
     * Null or empty data is reported as DECLINED.
     */
    public void sendNfcProcessResult(String data){
        String aidList = getNFCBatchData().get("tlv");
        if(TextUtils.isEmpty(data)){
            onRequestNFCBatchData(TransactionResult.DECLINED, aidList);
            return;
        }
        // Upper-casing first means tag lookups such as "8A" and "9F06" match even when the data
        // arrives in lower case.
        Map<String, TlvItem> map = new HashMap<String, TlvItem>();
        List<TlvItem> items = TlvParser.parse(data.toUpperCase());
        if (items != null) {
            for (TlvItem item : items) {
                map.put(item.tag.toUpperCase(), item);
            }
        }
        System.out.println("pos:" + map.toString());
        TlvItem _91 = map.get("91");
        TlvItem _8A = map.get("8A");
        TlvItem _9F06 = map.get("9F06");
        // The first 10 hex characters (5 bytes) of the AID in 9F06 are compared without regard to
        // case. A match always sends the data to the device, ahead of any tag 91 or 8A check, and
        // this branch skips checkPosExistFlag.
        if(_9F06 != null && "a000000658".equalsIgnoreCase(_9F06.value.substring(0,10))){
            try {
                // Only one connection attempt is made. If it fails, the method returns with no
                // callback and no error.
                if(!connectPosWithRetry(1)){
                    return;
                }
                emvTradeHandler.sendOnlineResult(pos, data);
            } catch (Exception e) {
                disconnect("sendNfcProcessResult");
                onError(Error.UNKNOWN);
            }
            return;

        }
        // A tag 91 that is absent or of any other length skips the device path and is decided only
        // on tag 8A.
        if(_91 != null && _91.value.length() / 2 == 16){
            // Keeps hex characters 12 and 13 of the tag 91 value, which is its seventh byte. For a
            // value starting "00112233445566", this gives "66", parsed as 0x66 = 102.
            int value = Integer.parseInt(_91.value.substring(8, 16).substring(4, 6), 16);
            // Bits are counted from zero, so bit6 is 64 and bit7 is 128. Together they test the
            // mask 0xC0. A byte of "40" (64) or "80" (128) sends the data back to the device, and
            // "3F" (63) does not.
            int bit6 = (int) Math.pow(2,6);
            int bit7 = (int) Math.pow(2,7);
            // Bit 6 or 7 of this byte of tag 91 means the result goes back to the device.
            if((value & bit6) != 0 ||(value & bit7) != 0){
                if (!checkPosExistFlag()){
                    return;
                }
                try {
                    if(!connectPosWithRetry(1)){
                        return;
                    }
                    emvTradeHandler.sendOnlineResult(pos, data);
                } catch (Exception e) {
                    disconnect("sendNfcProcessResult");
                    onError(Error.UNKNOWN);
                }
                return;
            }

            // "3030" is the ASCII text "00" in the authorisation response code. A missing 8A, or
            // any other code, gives DECLINED.
            if(_8A != null && _8A.value.equalsIgnoreCase("3030")){
                onRequestNFCBatchData(TransactionResult.APPROVED, aidList);
            }else{
                onRequestNFCBatchData(TransactionResult.DECLINED, aidList);
            }
        }else{
            if(_8A != null && _8A.value.equalsIgnoreCase("3030")){
                onRequestNFCBatchData(TransactionResult.APPROVED, aidList);
            }else{
                onRequestNFCBatchData(TransactionResult.DECLINED, aidList);
            }
        }
    }

    /**
     * Update the key of the pos
     *
     * @param index     key subscript
     * @param keyValue  TR-31 key block
     */
    @Override
    public void updateKeyByTR_31(int index, String keyValue) {
        // Uses whatever commandTimeout the last command stored, which is 5 by default.
        updateKeyTr31(index, keyValue, commandTimeout);
    }

    /**
     * Updates a pos key from a TR-31 key block.
     *
     * @param keyIndex   master key subscript
     * @param ksn        key serial number, 20 or 24 characters
     * @param keyValue   TR-31 key block
     */
    public void updateKeyByTR_31(int keyIndex, String ksn, String keyValue){
        if (!checkPosExistFlag()){
            return;
        }
        // Accepts key indexes 0 to 9 and a KSN of exactly 20 or 24 characters. Anything else
        // reports INPUT_INVALID and sends nothing. A null ksn throws NullPointerException.
        if (keyIndex < 0 || keyIndex > 9){
            onError(Error.INPUT_INVALID);
            return;
        }
        if (ksn.length() != 20 && ksn.length() != 24){
            onError(Error.INPUT_INVALID);
            return;
        }
        if (TextUtils.isEmpty(keyValue)){
            onError(Error.INPUT_INVALID);
            return;
        }
        // This overload uses a fixed timeout of 10 and ignores commandTimeout.
        deviceHelper.updateKeyTr31(pos, keyValue, 10, keyIndex, null, ksn);
    }

    /**
     * Update the pos key with TypeKey
     *
     * @param keyIndex   master key subscript
     * @param ksn        key serial number, 20 or 24 characters
     * @param keyValue   TR-31 key block
     * @param keyType  The type of the key
     */
    public void updateKeyByTR_31(int keyIndex, String ksn, String keyValue,TR31KeyType keyType){
        if (!checkPosExistFlag()){
            return;
        }
        if (keyIndex < 0 || keyIndex > 9){
            onError(Error.INPUT_INVALID);
            return;
        }
        if (ksn.length() != 20 && ksn.length() != 24){
            onError(Error.INPUT_INVALID);
            return;
        }
        if (TextUtils.isEmpty(keyValue)){
            onError(Error.INPUT_INVALID);
            return;
        }
        deviceHelper.updateKeyTr31(pos, keyValue, 10, keyIndex, keyType, ksn);
    }

    /**
     * Update pos terminal keys using the TR-31 standard with explicit key type and timeout settings.
     *
     * @param index      key subscript
     * @param keyValue   TR-31 key block
     * @param keyType   the Type of the key
     * @param timeout   timeout time, in seconds.
     */
    public void updateKeyByTR_31(int index, String keyValue, TR31KeyType keyType, int timeout){
        // Input is checked before the pos check, so invalid input is reported as INPUT_INVALID
        // even when no pos exists. The other overloads check the pos first.
        if (TextUtils.isEmpty(keyValue) || index > 9 || index < 0){
            onError(Error.INPUT_INVALID);
            return;
        }
        if (!checkPosExistFlag()){
            return;
        }
        keyIndex = index;
        commandTimeout = timeout;
        tr31KeyType = keyType;
        // The key block travels in the firmware string field, which the TR-31 business mode reads
        // when it runs.
        setUpdateFirmwareStr(keyValue);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);
    }
    /**
     * Passes the TR-31 key update result to the listener.
     *
     * @param success
     */
    public void onReturnUpdateKeyByTR_31Result(boolean success){
        disconnect("onReturnupdateKeyByTR_31Result");
        if (listener != null){
            listener.onReturnUpdateKeyByTR_31Result(success);
        }else{
            Tip.e("onReturnupdateKeyByTR_31Result; listener is null");
        }
    }

    /**
     * Passes the generated transport key data to the listener.
     *
     * @param keys the transport key data.
     */
    public void onRequestGenerateTransportKey(Hashtable keys){
        disconnect("onRequestGenerateTransportKey");
        if (listener != null){
            listener.onRequestGenerateTransportKey(keys);
        }else{
            Tip.e("onRequestGenerateTransportKey; listener is null");
        }
    }

    /**
     * Set the serial port driver
     *
     * @param type the USB OTG driver; null keeps the current one
     */
    @Override
    public void setUsbSerialDriver(UsbOTGDriver type){
        // A null type keeps the current driver, but the driver is still pushed to a UsbSerialVpos.
        if (type != null){
            usbDriverType = type;
        }
        if (pos instanceof UsbSerialVpos) {
            UsbSerialVpos vposA = ((UsbSerialVpos)pos);
            vposA.setDriver(usbDriverType);
            return;
        }
    }

    protected DataFormat getDataFormat(){
        return  dataFormat;
    }

    public void openLog(boolean isOpen) {
        Tip.logEnabled=isOpen;
    }

    /**
     * scan bluetooth 2.0 pos
     *
     * @param context
     * @param scanTime scan time
     * @return false if starting the scan failed.
     */
    @Override
    public boolean scanQPos2Mode(Context context, long scanTime) {
        if (context == null) {
            Tip.w("scanQPos2Mode; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        // An AppContextHolder is kept as given. Any other context is swapped for its application
        // context.
        if(context instanceof AppContextHolder) {
            this.context = context;
        }else {
            this.context = context.getApplicationContext();
        }
        try {
            // The scanner is created only once instance exists. If both are null,
            // registerBroadcast throws, and the catch returns false.
            if(bluetoothScanner == null && instance != null) {
                bluetoothScanner = BluetoothScanner.getInstance(instance);
            }
            bluetoothScanner.registerBroadcast();
            if(this.context != null)
                bluetoothScanner.startScan(this.context, scanTime);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public void clearBluetoothBuffer() {
        // Does nothing until a scan has created the scanner and instance is set.
        if(bluetoothScanner == null){
            return;
        }
        if(instance == null){
            return;
        }
        // A scanner is required even in BLE mode. In BLE mode pos must be a VPosBluetoothBLE for
        // the cast to succeed.
        if(communicationMode == CommunicationMode.BLUETOOTH_BLE){
            ((VPosBluetoothBLE)pos).clearBuffer();
        }else if(communicationMode == CommunicationMode.BLUETOOTH){
            bluetoothScanner.clearBuffer();
        }

    }

    /**
     * start scan BLE pos
     *
     * @param timeout
     */
    @Override
    public void startScanQposBLE(int timeout) {
        // Any running scan is stopped first, so a repeat call restarts the scan with the new
        // timeout.
        stopScanQposBLE();
        setBleScanEnabled(true, timeout);
    }

    /**
     * stop scanning for BLE pos
     *
     */
    @Override
    public void stopScanQposBLE() {
        setBleScanEnabled(false, 5);
    }

    protected String getDeviceNameTag(){
        return batchIdHex;
    }

    @Override
    public List<BluetoothDevice> getBLElist(){
        // Returns null when no BLE device exists.
        if(bleDevice != null){
            return bleDevice.getScannedDevices();
        }
        return null;
    }

    /**
     * connect bluetooth BLE pos
     *
     * @param ble bluetooth BLE device address
     */
    @Override
    public boolean connectBLE(String ble) {
        // With no pos, this returns true without connecting or reporting anything.
        if(pos == null){
            return true;
        }
        if(isTradeFlag()){
            Tip.d("connectBLE"+"isTradeFlag");
            onError(Error.DEVICE_BUSY);
            return false;
        }
        if(!(pos instanceof VPosBluetoothBLE)){
            Tip.i("connectBT: is not VPosBluetoothBLE");
            onError(Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }
        // A null or empty address is still stored on the pos, and the call is reported as a
        // disconnection.
        if (ble == null || "".equals(ble)) {
            pos.connect(ble);
            onQposDisconnected();
            return false;
        }
        bluetoothAddress = ble;
        // The pos address is rewritten only when it is empty or differs from the requested one.
        if (pos.getBluetoothAddress() == null || pos.getBluetoothAddress().equals("")) {
            Tip.w("++++++++++++++++++++++++++");
            pos.connect(ble);
        } else {
            if(!ble.equals(pos.getBluetoothAddress())){
                Tip.w(">>>>>>>>>>>>>two buletooth");
                pos.connect(ble);
            }
        }

        // The trade flag is set before dispatch, so a second connectBLE call gets DEVICE_BUSY
        // until the flag is cleared.
        setTradeFlag(true);
        dispatchTradeStatus(30011);
        return true;
    }

    /**
     * disconnect bluetooth BLE pos
     */
    @Override
    public void disconnectBLE() {
        // The BLE link is disconnected and then closed. bleDevice itself is kept.
        if(bleDevice != null){
            bleDevice.disconnect();
            bleDevice.close();
        }
    }

    /**
     * Set query time
     *
     * @param timeout
     */
    public void setOnlineTime(int timeout) {
        // Values above 2550 report INPUT_OUT_OF_RANGE and keep the previous value, which is 200 by
        // default.
        if (timeout > 2550) {
            onError(Error.INPUT_OUT_OF_RANGE);
            return;
        }
        onlineTime = timeout;
    }

    protected int getOnlineTimeout(){
        return onlineTime;
    }

    /**
     * get bluetoolth devices
     */
    @Override
    public List<BluetoothDevice> getDeviceList() {
        // Without a scanner, this returns the last cached list, which is null if no scan ever ran.
        if(bluetoothScanner != null){
            bluetoothDevices = bluetoothScanner.getDeviceList();
        }
        return bluetoothDevices;
    }

    @Override
    public void stopScanQPos2Mode() {
        releaseDeviceSession();
    }

    public void unregisterBoardCast() {
        bluetoothScanner.unregisterBroadcast();
    }

    public void get_encpin(String value, String pan) {
        // The PIN is formatted into a block and XORed with the PAN. The result goes to
        // onWaitingforData as plain hex.
        byte[] pinBlock = Util.pin2PinBlock(value);
        String hex = Util.byteArray2Hex(pinBlock);
        hex = Util.pinXorPan(hex, pan);
        if (listener != null) {
            listener.onWaitingforData(hex);
        } else {
            Tip.e("get_encpin; listener is null");
        }
    }

    /**
     * set mtk config parameters
     */
    public QPOSService setMTK() {
        ((PinpadVpos)pos).setMtk();
        // setMTK, setSamSung and setPinpad only work when pos is a PinpadVpos. Otherwise the cast
        // throws ClassCastException.
        return MPOSService.this;
    }
    /**
     * set samsung config parameters
     */
    public QPOSService setSamSung() {
       ((PinpadVpos)pos).setSamsung();
        return MPOSService.this;
    }

    public QPOSService setPinpad() {
        ((PinpadVpos)pos).setPinpad();
        return MPOSService.this;
    }

    public Set<BluetoothSocket> getConnectedSocketList() {
        return pos.getSockets();
    }

    /**
     * Initialize event callbacks and parameters
     *
     */
    @Override
    public void initListener(QPOSServiceListener callback) {
        // pos must be set, and for an AudioVpos the context must already be stored through
        // setContext. Otherwise this throws NullPointerException.
        listener = callback;
        isRunning = true;
        isBatchMode = true;
        if(pos instanceof AudioVpos){
            AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The volume is raised only while a wired headset is plugged in.
            if(manager.isWiredHeadsetOn()){
                setVolume(context);
            }
        }
        pos.setMposListener(instance);
    }


    @Override
    public boolean setContext(Context context){
        return setConext(context);
    }
    /**
     * Stores the context and initializes the pos with it.
     *
     */
    public boolean  setConext(Context context) {
        if (context == null) {
            Tip.w("setConext; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if(context instanceof  AppContextHolder) {
            this.context =context;
        }else {
            this.context = context.getApplicationContext();
        }
        // Audio control is initialised even when pos is null, in which case the method returns
        // false.
        AudioControl.init(this.context, getSdkVersion());
        if(pos == null){
            Tip.d("audio---pos null--------------");
            return false;
        }
        boolean result = pos.setContext(this.context);
        // Sound initialisation runs only on device models that DeviceModelUtils marks as needing
        // it.
        if(DeviceModelUtils.needsSoundInit()){
            initSound();
        }
        return result;
    }

    /**
     * Replaces the context, closing the pos first if the context changed.
     *
     */
    public boolean syncSetConext(Context context) {
        Tip.d("syncSetConext;;;;;;;;;;;;;;;;;;;;;;;;; " +context);
        if (context == null) {
            Tip.w("syncSetConext; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if(pos == null){
            Tip.d("audio---pos null--------------");
            return false;
        }

        // The old pos is closed only when the stored context differs from the new one. An
        // AudioVpos is closed through closeAudio instead.
        if(this.context != null && !this.context.equals(context)){
            if(pos instanceof AudioVpos){
                closeAudio();
            }else {
                pos.close();
            }
        }

        if(context instanceof  AppContextHolder) {
            this.context =context;
        }else {
            this.context = context.getApplicationContext();
        }

        // The pos is initialised with the context as passed, not the stored application context.
        return pos.setContext(context);
    }


    protected void setCommunicationMode(CommunicationMode mode){
        // The mode is static, so it is shared by every instance. Its name is mirrored to
        // AudioControl.
        communicationMode = mode;
        AudioControl.setCommunicationMode(String.valueOf(communicationMode));
    }
    /**
     * Returns whether quick EMV mode is enabled.
     * @return true if quick EMV mode is enabled
     */
    public boolean isQuickEmv() {
        return isQuickEmvFlag;
    }

    /**
     * Sets whether to enable or disable quick EMV mode.
     *
     * @param isQuickEmv True to enable quick EMV mode, false to disable it.
     */
    public void setQuickEmv(boolean isQuickEmv) {
        isQuickEmvFlag = isQuickEmv;
    }

    public void setFormatId(FORMATID formatId){
        this.formatId = formatId.id;
    }

    /**
     * set the formatId
     *
     * @param formatId
     */
    @Override
    public void setFormatId(String formatId){
        this.formatId = formatId;
    }

    public String getFormatId(){
        return  formatId;
    }

    protected Context getAppContext(){
        return context;
    }

    protected boolean isByGoodFlag(){
        return  byGoodFlag;
    }

    protected void setByGoodFlag(boolean flag){
        byGoodFlag = flag;
    }

    protected int getEmvL2KernelStatus(){
        return emvL2KernelStatus;
    }
    protected void setEmvL2KernelStatus(int status){
        emvL2KernelStatus = status;
    }

    protected boolean isPosInputAmountFlag(){
        return posInputAmountFlag;
    }

    /**
     * Set the muc input Amount
     *
     * @param flag
     */
    public void setPosInputAmountFlag(boolean flag){
        posInputAmountFlag = flag;
    }

    /**
     * Set the startEmv cvm required
     *
     * @param result
     */
    public void setForceCVMRequired(boolean result) {
        forceCVMRequired = result;
    }
    protected boolean isForceCVMRequired(){
        return forceCVMRequired;
    }

    public void setForceCVMNotRequired(boolean result){
        forceCVMNotRequired = result;
    }

    protected  boolean isForceCVMNotRequired(){
         return  forceCVMNotRequired;
    }

    protected boolean isPosDisplayAmountFlag(){
        return  posDisplayAmountFlag;
    }

    /**
     * Set POS whether to display amount
     *
     * @param flag
     */
    public void setPosDisplayAmountFlag(boolean flag){
        posDisplayAmountFlag = flag;
    }

    public void setAmountPoint(boolean flag){
        if(flag){
            // The amount point is sent as "01" or "00". It stays "" until this method is called.
            amountPoint = "01";
        }else {
            amountPoint = "00";
        }
    }

    protected String getAmountPoint(){
        return  amountPoint;
    }

    /**
     * Stores the context and, if the volume flag is set, adjusts the audio volume.
     *
     */
    public void setVolume(Context context) {
        if (context == null) {
            Tip.w("setVolume; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if(context instanceof  AppContextHolder) {
            this.context =context;
        }else {
            this.context = context.getApplicationContext();
        }
        if (!isSetVolumeFlag()) {
            return;
        }
        // Skipped when the volume flag is cleared, but the context is still stored.
        AudioControl.adjustVolume();
    }

    /**
     * Returns whether the volume is set automatically
     *
     */
    public boolean isSetVolumeFlag() {
        return setVolumeFlag;
    }

    /**
     * Set whether to automatically set the volume
     *
     */
    public void setVolumeFlag(boolean flag) {
        setVolumeFlag = flag;
    }

    protected String getAuxData(){
        return auxData;
    }

    @Override
    public boolean isOnlinePin(){
        return onlinePinFlag;
    }

    protected void setOnlinePin(boolean flag) {
        onlinePinFlag = flag;
    }

    protected void setCvmPin(boolean flag) {
        cvmPinFlag = flag;
    }

    protected void setCvmPinTryLimit(int maxPinTimes) {
        cvmPinTryLimit = maxPinTimes;
    }

    @Override
    public int getCvmPinTryLimit() {
        return cvmPinTryLimit;
    }

    protected void setCvmKeyList(String cvmAppIdList) {
        cvmKeyList = cvmAppIdList;
    }

    @Override
    public String getCvmKeyList() {
        return cvmKeyList;
    }

    public  byte[] getCvmKeyListArr() {
        return Util.HexStringToByteArray(cvmKeyList);
    }

    protected void setEncryptData(Hashtable<String, String> result) {
        rsaExponentEncrypModList = result;
        // result must not be null. The RandomData entry is also copied to posRandomNumber.
        posRandomNumber = result.get("RandomData");
    }

    @Override
    public Hashtable<String, String> getEncryptData() {
        if (rsaExponentEncrypModList != null){
            return rsaExponentEncrypModList;
        }
        // Returns null until setEncryptData has run.
        return null;
    }

    public Hashtable<String, byte[]> getEncryptDataArr() {
        Hashtable<String, byte[]> map = new Hashtable<String, byte[]>();
        if (rsaExponentEncrypModList != null){
            // Missing entries are converted from an empty string. The map keys come from string
            // resources, so a context must already be stored.
            String rd = rsaExponentEncrypModList.get("RandomData") == null ? "" : rsaExponentEncrypModList.get("RandomData");
            String pin = rsaExponentEncrypModList.get("PAN") == null ? "" : rsaExponentEncrypModList.get("PAN");
            String ePin = rsaExponentEncrypModList.get("AESKey") == null ? "" : rsaExponentEncrypModList.get("AESKey");
            map.put(context.getString(R.string.RandomData), Util.HexStringToByteArray(rd));
            map.put(context.getString(R.string.PAN), Util.HexStringToByteArray(pin));
            map.put(context.getString(R.string.aes_key), Util.HexStringToByteArray(ePin));
            return map;
        }
        return null;
    }

    public String getRandomNumber() {
        return posRandomNumber;
    }

    protected EmvOption getEmvOption(){
        return emvOption;
    }
    /**
     * Timeout handed to device operations. Display and gas-card calls overwrite it, and the new
     * value stays for every later operation.
     */
    private int cmdTimeout = 5;
    private QPOSService.EMVDataOperation emvoperation;
    private String emvdata = "";
    private String appTag = "";
    private boolean isForceStop = false;
    private String blockaddr = "";
    private int mifareDataLen = 0;
    private int waitCount = 200;
    private String random;
    private int error = 0;
    private boolean isNeedEncrypt;
    private boolean isTradeFlag = false;
    private String termTime = "";
    private int selectEmvAppIndex = 0;
    private int pinKeyIndex;
    private int apduCmdCount = 0;
    private int every55domainCount = 0;
    private String imeiCanShu = "";
    private String testCmd = "";
    private boolean bt4mode = true;
    private boolean isReadImei = false;
    private String qrLinkString = "";
    private int l2KernelStatus = 0;
    protected boolean chargeFlag;
    private boolean resetResult;
    private boolean Iso8583Retry = false;
    private String mifarCmd;

    public enum MifareCardOperationType {
        /*
        * Increase operating instructions
        * */
        ADD,
        /*
        * Debit operating instructions
        * */
        REDUCE,
        /*
        * Backup operating instructions
        * */
        RESTORE;
    }

    protected void setEmvOption(QPOSService.EmvOption emvOption) {
        this.emvOption = emvOption;
    }

    public void setPosExistFlag(boolean status) {
        this.posExistFlag = status;
    }

    protected boolean isTradeFlag() {
        return isTradeFlag;
    }

    protected void setTradeFlag(boolean tradeFlag) {
        Tip.d("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
        this.isTradeFlag = tradeFlag;
    }

    protected int getSelectedEmvAppIndex() {
        return selectEmvAppIndex;
    }

    protected void setSelectedEmvAppIndex(int selectEmvAppIndex) {
        this.selectEmvAppIndex = selectEmvAppIndex;
    }

    @Override
    protected void disconnect(final String functionname) {
        Tip.w("<<<<<<<<<<<<disConnect start: " + functionname);
        disconnectState = DisconnectState.DISCONNECTING;
        Tip.i("automaticDisconnectFlag: " + automaticDisconnectFlag);
        try {
            if (pos != null) {
                // The connection is closed only when automatic disconnect is enabled. Otherwise
                // only the session state below is cleared.
                if (automaticDisconnectFlag) {
                    pos.close();
                }
            }
        } catch (Exception e) {
            // A failing close is only logged, so the state reset below always runs.
            Tip.e("disConnect pos close exception: " + e.toString());
        }
        isReadImei = false;
        randomNumber = "";
        extraData = "";
        termTime = "";
        every55domainCount = 0;
        setTradeFlag(false);
        amountChecker.reset();
        isForceStop = true;
        emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        // This reset would overwrite a mode set by setCardTradeMode while disconnecting, which is
        // why that method waits.
        cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
        l2KernelStatus = 0;
        Tip.d("disConnect end>>>>>>>>>>>");
        disconnectState = DisconnectState.DISCONNECTED;
    }

    public void setAutomaticDisconnect(boolean automaticDisconnectFlag) {
        this.automaticDisconnectFlag = automaticDisconnectFlag;
    }

    public String getPlainData(String ksn, String encData) {
        return "";
    }

    /**
     * Keys the map by position in the parsed list, not by tag, so a repeated tag keeps every
     * occurrence.
     */
    public HashMap<Integer, TlvItem> getTag(String data) {
        HashMap<Integer, TlvItem> map = new HashMap<Integer, TlvItem>();
        List<TlvItem> datalist = TlvParser.parse(data);
        for (int i = 0; i < datalist.size(); i++) {
            TlvItem tlv = datalist.get(i);
            tlv.setTag(tlv.getTag());
            tlv.setValue(tlv.getValue());
            map.put(i, tlv);
            Tip.i("tag:" + tlv.getTag() + "value:" + tlv.getValue() + "\n");
        }
        return map;
    }

    public void closeDevice() {
        // Forces the connection to be closed. The flag stays true for later disconnects.
        automaticDisconnectFlag = true;
        disconnect("closeDevice");
    }

    protected QPOSService.CardTradeMode getCardTradeMode() {
        return cardTradeMode;
    }

    @Override
    public void setCardTradeMode(QPOSService.CardTradeMode cardTradeMode) {
        // If a disconnect is running, waits for it in 10 ms steps for about 201 steps (roughly 2
        // s) before storing the mode. This keeps disconnect from replacing the new mode with the
        // default.
        int i = 0;
        if (disconnectState == DisconnectState.DISCONNECTING) {
            while (disconnectState != DisconnectState.DISCONNECTED) {
                // Gives up without storing the mode if the state reads UNKNOW while waiting.
                if (disconnectState == DisconnectState.UNKNOW) {
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
                // After the wait limit the mode is stored even if the disconnect has not finished.
                if (i++ == 200) {
                    break;
                }
            }
        }
        this.cardTradeMode = cardTradeMode;
        Tip.d("<<<<<<<<<<<<disConnect start: " + cardTradeMode.toString());
    }

    protected boolean resetPos(Vpos pos) {
        return resetPos(pos, true, -1);
    }

    protected boolean resetPos(Vpos pos, int id) {
        return resetPos(pos, true, id);
    }

    /**
     * An id of -1 sends sendCommandAndWait(pos, 32, -2); any other id is sent with 5. Without isCheckCmd
     * the result is true whether or not the reset worked.
     */
    protected boolean resetPos(Vpos pos, boolean isCheckCmd, int id) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        resetFlag = true;
        PosResponse response;
        if (id == -1) {
            Tip.i("ddddd");
            response = sendCommandAndWait(pos, 32, -2);
        } else {
            response = sendCommandAndWait(pos, id, 5);
        }
        boolean result = true;
        if (isCheckCmd) {
            checkCmdId(response);
            // checkCmdId sets cancelFlag when the reader answers the reset (id 32, or 40 for the 1620 cancel).
            result = cancelFlag;
            Tip.i("reset 111 = " + result);
        }
        // The sending and receiving flags are cleared on every path that got a connection, whether
        // or not the check ran.
        pos.setReceiver(false);
        pos.setWrite(false);
        Tip.i("have reseted 1111");
        return result;
    }

    /**
     * merchantName is hex text, so its byte length is half its character count, padded to an even
     * number of hex digits. For example, 10 hex characters give 5, then "05". 9F16 is fixed at 0F
     * (15 bytes) and 9F01 at 06 (6 bytes), so merchantID and acquirerCode must supply exactly 30
     * and 12 hex characters.
     */
    public void setCustomerDeviceInfo(String merchantID, String merchantName, String acquirerCode) {
        String merchantNameLen = Integer.toHexString(merchantName.length() / 2);
        if (merchantNameLen.length() % 2 != 0) {
            merchantNameLen = "0" + merchantNameLen;
        }
        updateEmvAPPByTlv(QPOSService.EMVDataOperation.update, "9F160F" + merchantID + "9F4E" + merchantNameLen + merchantName + "9F0106" + acquirerCode);
    }

    public void getCustomerDeviceInfo() {
        // Queries the custom EMV data by sending tag 9F06 with 16 zero bytes.
        updateEmvAPPByTlv(QPOSService.EMVDataOperation.getCustomEmv, "9F061000000000000000000000000000000000");
    }

    @Override
    public boolean isCardExist(int timeout) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        return deviceOperator.isCardExist(pos, timeout);
    }

    public boolean isCardExist(int timeout, String cardType) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        return deviceOperator.isCardExist(pos, timeout);
    }


    protected void doGetPinInput() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.getPin(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    protected void doPinMapSync() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.pinMapSync(pos, commandTimeout, pinMapData);
    }

    public boolean clearD20Device() {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        // On a matching response the device is disconnected and given 100 ms before true is
        // returned. A failed check leaves the connection open.
        final PosCommand command = new PosCommand(0xff, 3, 5);
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(15);

        if (checkCmdId(response)) {
            disconnect("clearD20Device");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            return true;
        } else {
            return false;
        }
    }

    protected void notifyDeviceTestResult(boolean flag) {
        // Disconnects before notifying, so the listener callback runs with the session already
        // reset.
        disconnect("onGetDeviceTestResult");
        // Reads the listener once so the null check and the call use the same reference.
        QPOSService.QPOSServiceListener l = listener;
        if (l != null) {
            l.onGetDeviceTestResult(flag);
        } else {
            Tip.e("onGetDeviceTestResult; listener is null");
        }
    }

    public boolean writeDeviceD20PCBA() {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        return checkBootState();
    }

    /**
     * Returns "" when there is no connection or no parsed response. With needBackResponse the raw
     * bytes read within 20 are returned; otherwise the raw data of a parsed response is returned.
     */
    public String sendCommand(byte[] data, boolean needBackResponse) {
        if (!connectPosWithRetry(1)) {
            return "";
        }
        pos.sendCommand(data);
        pos.setOptionEnabled(needBackResponse);
        if (needBackResponse) {
            byte[] returnArr = pos.receiveUpgradeBytes(20);
            return Util.byteArray2Hex(returnArr);
        } else {
            PosResponse response = pos.receiveResponse(5);
            if (response == null) {
                return "";
            }
            byte[] bytes = response.getRawData();
            return Util.byteArray2Hex(bytes);
        }
    }

    protected boolean isChargeFlag() {
        return chargeFlag;
    }

    protected void setChargeFlag(boolean chargeFlag) {
        this.chargeFlag = chargeFlag;
    }

    public void getD20SleepTime(String moduleName) {
        if (!checkPosExistFlag())
            return;
        this.deviceName = moduleName;

        dispatchBusinessMode(BusinessMode.BusinessMode_GET_D20_SLEEPTIME);
    }

    public void displayQRCode(String customDisplayString, String qrLinkString) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.customDisplayString = customDisplayString;
        this.qrLinkString = qrLinkString;
        // Without an explicit timeout, 20 is used and kept in cmdTimeout for later operations.
        this.cmdTimeout = 20;
        dispatchBusinessMode(BusinessMode.BusinessMode_DISPLAY_QR_CODE);
    }

    public void displayQRCode(String customDisplayString, String qrLinkString, int timeOut) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.customDisplayString = customDisplayString;
        this.qrLinkString = qrLinkString;
        this.cmdTimeout = timeOut;
        dispatchBusinessMode(BusinessMode.BusinessMode_DISPLAY_QR_CODE);
    }

    public void getDeviceStatus() {
        if (!checkPosExistFlag())
            return;

        dispatchBusinessMode(BusinessMode.BusinessMode_GET_D20_STATUS);
    }

    public String syncGetDeviceStatus() {
        if (!checkPosExistFlag())
            return null;
        if (!connectPosWithRetry(1)) {
            return null;
        }
        // Returns null when the device flag check or the connection fails, so callers must handle
        // null.
        return deviceOperator.getDeviceStatus(pos, "2003");
    }

    public void doSetManagementKey(String key) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.setManagementKey(pos, key);
    }

    @Override
    public void updateEmvAPPByTlv(QPOSService.EMVDataOperation operation, String data) {
        requestUpdateEmvApp(operation, data);
    }

    public String syncUpdateEmvAPPByTlv(QPOSService.EMVDataOperation operation, String data) {
        return this.deviceHelper.emvDataOperationString(pos, operation, data);
    }

    @Override
    public void updateEmvCAPKByTlv(QPOSService.EMVDataOperation operation, String data) {
        requestUpdateEmvCapk(operation, data);
    }

    public void updateEmvConfig(String xmlStr) {
        InputStream inputStream;
        try {
            // Any exception, including during the upload below, is only logged here and is not
            // reported through notifyCustomConfigResult.
            inputStream = new ByteArrayInputStream(xmlStr.getBytes());
            updateEmvConfig(inputStream);
        } catch (Exception e) {
            Tip.e("updateEmvConfig " + e.toString());
        }
    }

    @Override
    public void updateEMVConfigByXml(String xmlStr) {
        updateEmvConfig(xmlStr);
    }

    public void updateEmvConfig(InputStream inputStream) {
        if (!connectPosWithRetry(1)) {
            return;
        }

        ArrayList configList;
        try {
            configList = EmvConfigParser.parse(inputStream);
            Tip.d("peizhi=====" + configList);
        } catch (IOException e) {
            notifyCustomConfigResult(false, "File parsing error");
            return;
        }

        // A null or empty parse result is reported as an empty file and nothing is sent.
        if (configList == null || configList.size() < 1) {
            notifyCustomConfigResult(false, "Empty file");
            return;
        }

        try {
            int terminalVendor = deviceOperator.checkBootloaderVersion(pos);
            Tip.d("judgePlatform1: " + String.valueOf(terminalVendor));
            Tip.d("judgePlatform2: " + String.valueOf(EmvConfigParser.capkFlag));
            // The device platform must equal the platform EmvConfigParser reports. A mismatch or a
            // failing init is reported with the exception message.
            if (terminalVendor != EmvConfigParser.capkFlag) {
                throw new Exception("XML does not match device version");
            }
            customParamSaver.initEmvParams(pos, configList, terminalVendor);
        } catch (Exception e) {
            notifyCustomConfigResult(false, e.getMessage());
            Tip.d(e.toString());
            return;
        }

        // The upload runs on its own thread only after init has succeeded, so this method returns
        // before the upload finishes.
        EmvConfigWriter task = new EmvConfigWriter(configList);
        new Thread(task).start();
    }

    //更新AID参数
    @Deprecated
    public void updateEmvAPP(QPOSService.EMVDataOperation operation, ArrayList<String> data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        // Stores the operation and data in fields that the dispatched business mode reads. A later
        // call before dispatch finishes replaces them.
        String appData = buildEmvAppTlv(data);
        this.emvOperation = operation;
        this.appTlv = appData;
        Tip.i("updateEmvAPP;appTag data====" + appTlv);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    @Override
    public void setSleepModeTime(int sleepModeTime) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.setSleepModeTime(pos, sleepModeTime);
    }

    public void getSleepModeTime() {
        if (!connectPosWithRetry(1)) {
            return;
        }

        deviceOperator.getSleepModeTime(pos);
    }

    public int syncGetSleepModeTime() {
        if (!connectPosWithRetry(1)) {
            return -1;
        }

        // Returns -1 when not connected, when the response id check fails, or when the status is
        // nonzero.
        int sleepModeTime = -1;
        final PosCommand command = new PosCommand(0x22, 0x80, 10);
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(5);
        if (!checkCmdId(response)) {
            return sleepModeTime;
        }
        if (response.getStatus() == 0) {
            // The first 4 bytes are read as a big-endian hex number. For example, 00 00 00 3C
            // gives "0000003C", which is 60.
            byte[] value = response.getBytes(0, 4);
            String str = Util.byteArray2Hex(value);
            sleepModeTime = Integer.parseInt(str, 16);
        }
        return sleepModeTime;
    }

    @Override
    public void getShutDownTime() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.getShutDownTime(pos);
    }

    public int syncGetShutDownTime() {
        if (!connectPosWithRetry(1)) {
            return -1;
        }

        int shutdownTime = -1;
        PosCommand command = new PosCommand(0x20, 0xE0, 10);
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(10);
        if (!checkCmdId(response)) {
            return shutdownTime;
        }
        if (response.getStatus() == 0) {
            Tip.d("timer:++++" + Util.byteArray2Hex(response.getRawData()));
            // Unlike the sleep time, the whole payload is parsed as one hex number. For example,
            // 01 2C gives 300.
            byte[] value = response.getBytes(0, response.getLength());
            String str = Util.byteArray2Hex(value);
            shutdownTime = Integer.parseInt(str, 16);
        }
        return shutdownTime;
    }

    @Override
    public void doTradeLogOperation(QPOSService.DoTransactionType operation, int status) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.tradeLogOperation(pos, operation, status);
    }

    public void doTradeLogOperation(QPOSService.DoTransactionType operation, String data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.tradeLogOperation(pos, operation, data);
    }

    @Override
    public void setShutDownTime(int shutdownTime) {
        // Shutdown time is set through setSleepTime.
        setSleepTime(shutdownTime);
    }

    public void getQuickEMVStatus(QPOSService.EMVDataOperation operation, String data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.checkQuickEmv(pos, operation, data);
    }

    public void setQuickEmvStatus(boolean quickEmv) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.updateQuickEmv(pos, QPOSService.EMVDataOperation.update, quickEmv);
    }

    //更新CAPK参数
    @Deprecated
    public void updateEmvCAPK(QPOSService.EMVDataOperation operation, ArrayList<String> data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        // Stores the operation and CAPK data in fields that the dispatched business mode reads.
        this.emvCapkData = buildEmvCapkTlv(data);
        this.emvOperation = operation;
        Tip.i("updateEmvCAPK;data====" + emvCapkData);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvCAPK);
    }

    @Override
    public void doUpdateIPEKOperation(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,
            String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek,
            String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.updateIpekKeys(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn, emvipek,
                emvipekCheckvalue, pinksn, pinipek, pinipekCheckvalue);
    }

    public void updateIPEKByTransportKey(String ipekgroup, String trackksn, String trackipek,
            String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn,
            String pinipek, String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.updateIpekKeysWithHeader(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn,
                emvipek, emvipekCheckvalue, pinksn, pinipek, pinipekCheckvalue);
    }

    public void updateIPEKOperationByKeyType(String ipekgroup, String trackksn, String trackipek,
            String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn,
            String pinipek, String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.updateIpekKeysCompact(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn,
                emvipek, emvipekCheckvalue, pinksn, pinipek, pinipekCheckvalue);
    }

    @Override
    public void setBlockaddr(String blockaddr) {
        this.blockaddr = blockaddr;
    }

    protected String getBlockAddress() {
        return this.blockaddr;
    }

    @Override
    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    @Override
    public void setMafireLen(int datalen) {
        this.mifareDataLen = datalen;
    }

    protected int getMifareDataLen() {
        return this.mifareDataLen;
    }

    protected String getKeyValue() {
        return this.keyValue;
    }

    @Override
    public void pollOnMifareCard(int timeout) {
        doMifareCard("01", timeout);
    }

    public void setLedColor(int timeOut, String redColor, String greenColor, String blueColor, String yellowColor, String whiterColor) {
        requestSetLedColor(timeOut, redColor, greenColor, blueColor, yellowColor, whiterColor);
    }

    public void getLedCoLor(int timeOut) {
        requestGetLedColor(timeOut);
    }

    @Override
    public void authenticateMifareCard(QPOSService.MifareCardType cardType, String keyType, String blockAddr, String keyValue, int timeout) {
        setBlockaddr(blockAddr);
        setKeyValue(keyValue);
        switch (cardType) {
            // NTAG213/215 authenticates with "0D" and ignores keyType. Other cards send "02"
            // followed by keyType.
            case NTAG213Or215:
                doMifareCard("0D", timeout);
                break;
            default:
                doMifareCard("02" + keyType, timeout);
                break;
        }
    }

    @Override
    public void finishMifareCard(int timeout) {
        doMifareCard("0E", timeout);
    }

    @Override
    public void readMifareCard(QPOSService.MifareCardType cardType, String blockAddr, int timeout) {
        setBlockaddr(blockAddr);
        switch (cardType) {
            case NTAG213Or215:
                doMifareCard("07", timeout);
                break;
            default:
                doMifareCard("03", timeout);
                break;
        }
    }

    public void readGasCard(String dataBlock, String startingAddr, int len, int timeout) {
        if (!checkPosExistFlag())
            return;
        this.cmdTimeout = timeout;
        // The payload is dataBlock + startingAddr + the length encoded by Util.IntToHex2. It is
        // stored through setUpdateFirmwareStr, which doReadGasCard passes to the device.
        String dataBlock2 = "", startingAddr2 = "", len2 = "", dataStr = "";
        dataBlock2 = dataBlock2 + dataBlock;
        Tip.d("cardtype==" + dataBlock);
        startingAddr2 = dataBlock2 + startingAddr;
        len2 = Util.byteArray2Hex(Util.IntToHex2(len));
        dataStr = startingAddr2 + len2;
        Tip.d("readlen=" + len);
        Tip.d("str111=" + dataStr);
        setUpdateFirmwareStr(dataStr);
        dispatchBusinessMode(BusinessMode.BusinessMode_READ_GAS_CARD);
    }

    @Override
    public void writeGasCard(String cardType, String pin, String startingAddr, int len, String data, int timeout) {
        if (!checkPosExistFlag())
            return;
        this.cmdTimeout = timeout;
        String strType = "" + cardType;
        Tip.d("cardtype==" + cardType);
        int pinLen;
        if (pin != null && !pin.equals("")) {
            // pin is hex, so its byte count is half its length. For example, "FFFFFF" gives 3.
            pinLen = pin.length() / 2;
        } else {
            pin = "";
            pinLen = 0;
        }
        if (pinLen != 2 && pinLen != 3) {
            onError(QPOSService.Error.INPUT_INVALID);
        } else if (cardType.equals("00") && pin.equals("FFFFFF")) {
            strType = strType + Util.byteArray2Hex(new byte[]{(byte) pinLen}) + pin;
        } else if (cardType.equals("01") && pin.equals("FFFF")) {
            strType = strType + Util.byteArray2Hex(new byte[]{(byte) pinLen}) + pin;
        }

        String strStartingAddr = strType + startingAddr;

        int dataLength;
        if (data != null && !data.equals("")) {
            // Data length is counted in bytes of hex. For example, "A1B2C3" gives 3. Null or empty
            // data is sent as length 0 with no data.
            dataLength = data.length() / 2;
        } else {
            dataLength = 0;
            data = "";
        }
        setUpdateFirmwareStr(strStartingAddr + Util.byteArray2Hex(Util.IntToHex2(dataLength)) + data);
        dispatchBusinessMode(BusinessMode.BusinessMode_WRITE_GAS_CARD);
    }

    @Override
    public void writeMifareCard(QPOSService.MifareCardType cardType, String blockAddr, String data, int timeout) {
        setBlockaddr(blockAddr);
        setKeyValue(data);
        switch (cardType) {
            // NTAG213/215 writes with "0B", all other card types with "04" (a 16-byte block).
            case NTAG213Or215:
                doMifareCard("0B", timeout);
                break;
            case NTAG216:
                doMifareCard("04", timeout);
                break;
            default:
                doMifareCard("04", timeout);
                break;
        }
    }

    @Override
    public void setIsOperateMifare(boolean isOperateMifare) {
        // This is the flag returned by isOperateMifare.
        this.operateMifareFlag = isOperateMifare;
    }

    protected boolean isOperateMifare() {
        return operateMifareFlag;
    }

    public void operateMifareCardData(MPOSService.MifareCardOperationType operationType, String dataBlock, String value, int timeout) {
        setBlockaddr(dataBlock);
        setKeyValue(value);
        // The operation name is lowercased and appended to "05". For example, ADD sends "05add".
        doMifareCard("05" + operationType.name().toLowerCase(), timeout);
    }

    @Override
    public void getMifareCardInfo(int timeout) {
        doMifareCard("06", timeout);
    }

    @Override
    public void fastReadMifareCardData(String startBlockAddr, String endBlockAddr, int timeout) {
        // The start address travels in the key value field and the end address in the block
        // address field.
        setBlockaddr(endBlockAddr);
        setKeyValue(startBlockAddr);
        doMifareCard("08", timeout);
    }

    public void transferMifareData(String data, int timeout) {
        setKeyValue(data);
        setMafireLen(Integer.valueOf(String.valueOf(data.length()), 16));
        doMifareCard("0F", timeout);
    }
    protected boolean initFlag;
    private QPOSService.DoTradeResult currentTradeResult;
    private String tradeData;
    private boolean connecting = false;
    private int connectRetryCount = 0;
    private String lastCommandData;
    private boolean syncMode = false;
    protected boolean keepConnection;

    @Override
    public void doMifareCard(String cardType, int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        commandTimeout = timeout;
        // The first two characters select the operation. For "02" the key name maps to a key code,
        // e.g. "02Key A" becomes "0260". Any other key name reuses the previous lastApdu.
        if (cardType.startsWith("02")) {
            String cmd = cardType.substring(2, cardType.length());
            if (cmd.equals("Key A")) {
                lastApdu = "60";
            } else if (cmd.equals("Key B")) {
                lastApdu = "61";
            }

            cardType = "02" + lastApdu;
            Tip.i("mif-->" + cardType + "====" + getBlockAddress() + "---"
                    + getKeyValue());
        } else if (cardType.startsWith("05")) {
            String cmd = cardType.substring(2, cardType.length());
            if (cmd.equals("add")) {
                cmd = "C1";
            } else if (cmd.equals("reduce")) {
                cmd = "C0";
            } else if (cmd.equals("restore")) {
                cmd = "C2";
            }
            Tip.i("05 cmd:" + cmd);
            cardType = "05" + cmd;
        }
        // The encoded command is handed to the business mode through deviceName.
        deviceName = cardType;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_MAFIRE);
    }

    @Override
    public void doSetBuzzerOperation(int paras) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.setBuzzer(pos, paras);
    }

    @Override
    public void setBuzzerTime(int time) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        buzzerValue = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_SETBUZZER_TIME);
    }

    @Override
    public void setBuzzerStatus(int status) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        buzzerValue = status;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_ONSETBUZZER);
    }

    @Override
    public void getBuzzerStatus() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_ONGETBUZZER);
    }

    /**
     * Returns a four-digit hex code per type. CARD_IC_CARD_MAG joins the IC and MAG codes into
     * "00020004" rather than combining them into one value. A null type makes the switch throw
     * NullPointerException.
     */
    public String getCardsType(CardsType type) {
        String typeStr = "";
        switch (type) {
            case CARD_NFC:
                typeStr = "0001";
                break;
            case CARD_IC:
                typeStr = "0002";
                break;
            case CARD_MAG:
                typeStr = "0004";
                break;
            case CARD_MIFARE:
                typeStr = "0008";
                break;
            case CARD_PSAM:
                typeStr = "0010";
                break;
            case CARD_SIM:
                typeStr = "0020";
                break;
            case CARD_FELICA:
                typeStr = "0040";
                break;
            case CARD_NFC_A:
                typeStr = "0080";
                break;
            case CARD_NFC_B:
                typeStr = "0100";
                break;
            case CARD_IC_CARD_MAG:
                typeStr = "00020004";
                break;
            // Unreachable for current constants; a new constant without a case returns "".
            default:
                break;
        }
        return typeStr;
    }

    public boolean isBootMode(){
        // The probe runs on its own thread, and join makes the caller wait for it. Raw mode stays
        // on until after the join, so the reply is read raw.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != pos) {
                    pos.sendBytes(Util.HexStringToByteArray("445000010000050000000010"));
                    pos.setUpdating(true);
                    // A non-empty reply without the expected prefix leaves bootMode at its
                    // previous value. Only an empty reply sets it to false.
                    byte[] recData = pos.receiveUpgradeBytes(1);
                    if (recData.length != 0) {
                        if (Util.byteArray2Hex(recData).startsWith("445000010000000000000015")) {
                            bootMode = true;
                        }
                    } else {
                        bootMode = false;
                    }

                }

            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
        pos.setUpdating(false);
        return bootMode;
    }

    public void setTransTypeValue(String typeValue) {
        transTypeValue = typeValue;
    }

    protected PosResponse pollCommandResult(Vpos communicationDevice) {
        // Id 32 with 0xB0. The reply wait of 30 matches the timeout sent in the command.
        communicationDevice.sendCommand(new PosCommand(32, 0xB0, 30));
        return communicationDevice.receiveResponse(30);
    }

    protected PosResponse sendStatusCommand(Vpos communicationDevice) {
        return sendCommandAndWait(communicationDevice, 34, 30);
    }

    /**
     * timeOut goes into the command itself. The wait for the reply is chosen separately: ids 32
     * and 40 wait 10, all others wait 30.
     */
    protected PosResponse sendCommandAndWait(Vpos pos, int cmdID, int timeOut) {
        pos.sendCommand(new PosCommand(cmdID, 0x00, 0x00, timeOut));
        PosResponse uc = null;
        if (cmdID == 32 || cmdID == 40) {
            uc = pos.receiveResponse(10);
        } else {
            uc = pos.receiveResponse(30);
        }
        // The pending flag is cleared even when no reply arrived (uc null), so the next command is
        // not blocked.
        pos.setWrite(false);
        return uc;
    }

    // Maps the response id to callbacks; returns true while the trade goes on.
    @Override
    protected boolean checkCmdId(PosResponse uc) {
        // Runs for every response during a trade. The return value is also written to the trade
        // flag at the end, so a false return both ends the trade and clears the busy state.
        boolean rf = false;
        Tip.i("checkCmdId;");
        // Cleared on every call; only ids 40 and 32 set it again, so it describes the latest
        // response only.
        cancelFlag = false;

        // A null response is reported as TIMEOUT only if no reset is running, the device was seen,
        // and a job (a trade) holds the reader, not cancelled. In every case the link is dropped.
        if (uc == null) {
            Tip.w("QPOSService checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING) {
                if (posExistFlag) {
                    if (!cancelTradeFlag && isTradeFlag) {
                        Tip.d("checkCmdId; onError(Error.TIMEOUT);");
                        onError(QPOSService.Error.TIMEOUT);
                    } else {
                        Tip.w("checkCmdId; resetState=" + resetState
                                + ", posExistFlag is true, trade interrupted!");
                    }
                }
            }
            disconnect("checkCmdId disConnect() uc == null");
        } else {
            Tip.d("============== checkCmdID: " + uc.getCmdId());

            Tip.d("============== cmd uc resut: "
                    + Util.byteArray2Hex(uc.getData()));

            if (uc.getCmdId() == 36 || uc.getCmdId() == 136) {
                rf = true;
            } else if (uc.getCmdId() == 65) {
                rf = true;
                if (uc.getDataLength() > 0) {
                    if (uc.getByte(0) == 0) {
                        notifyDisplay(QPOSService.Display.INPUT_PIN_ING);
                    } else if (uc.getByte(0) == 1) {
                        notifyDisplay(QPOSService.Display.INPUT_LAST_OFFLINE_PIN);
                    } else {
                        notifyDisplay(QPOSService.Display.INPUT_OFFLINE_PIN_ONLY);
                    }
                } else {
                    notifyDisplay(QPOSService.Display.INPUT_PIN_ING);
                }
            } else if (uc.getCmdId() == 66) {
                rf = true;
                notifyDisplay(QPOSService.Display.MAG_TO_ICC_TRADE);
            } else if (uc.getCmdId() == 67 || uc.getCmdId() == 83
                    || uc.getCmdId() == 73 || uc.getCmdId() == 137) {
                rf = true;
            } else if (uc.getCmdId() == 82) {
                rf = true;
                notifyDisplay(QPOSService.Display.MSR_DATA_READY);
            } else if (uc.getCmdId() == 102) {
                rf = true;
            } else if (uc.getCmdId() == 112) {
                rf = true;
                notifyDisplay(QPOSService.Display.NFC_CLOSRD);
            } else if (uc.getCmdId() == 105 || uc.getCmdId() == 113) {
                rf = true;
            } else {
                // Every id not listed above ends the trade. The link is dropped before the
                // matching callback is made.
                rf = false;
                Tip.w("QPOSService checkCmdId disConnect() 22");
                disconnect("checkCmdId disConnect()222");
                if (uc.getCmdId() == 38) {
                    reportTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                } else if (Util.byteToInt(uc.getCmdId()) == 240) {
                    onError(QPOSService.Error.RECEIVE_PLAINT_IN_ENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.getCmdId()) == 241) {
                    onError(QPOSService.Error.RECEIVE_CIPHER_IN_NONENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.getCmdId()) == 242) {
                    onError(QPOSService.Error.DECRYPT_FAIL_IN_ENCRYPTION_MODE);
                } else if (uc.getCmdId() == 37) {
                    onError(QPOSService.Error.CMD_TIMEOUT);
                } else if (uc.getCmdId() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.getCmdId() == 104) {
                    reportTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                } else if (uc.getCmdId() == 106) {
                    notifyDisplay(QPOSService.Display.NOT_ALLOWED_LOW_TRADE);
                } else if (uc.getCmdId() == 81) {
                    Tip.i("card_removed");
                    reportTransactionResult(QPOSService.TransactionResult.CARD_REMOVED);
                } else if (uc.getCmdId() == 40) {
                    DeviceOperator.tradeCancelled = true;
                    if (cancelResultPending) {
                        notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                        reportTransactionResult(QPOSService.TransactionResult.CANCEL);
                        if (cancelTradeFlag) {
                            this.resetCancelTradeFlag();
                        }
                    }
                    cancelResultPending = false;
                    cancelFlag = true;
                } else if (uc.getCmdId() == 97) {
                    reportTransactionResult(QPOSService.TransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW);
                } else if (uc.getCmdId() == 98) {
                    reportTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED);
                } else if (uc.getCmdId() == 99) {
                    reportTransactionResult(QPOSService.TransactionResult.APP_BLOCKED);
                } else if (uc.getCmdId() == 41 || uc.getCmdId() == 103) {
                    onError(QPOSService.Error.MAC_ERROR);
                } else if (uc.getCmdId() == 52) {
                    notifyEmvIccExceptionData(Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                    reportTransactionResult(QPOSService.TransactionResult.DECLINED);
                } else if (uc.getCmdId() == 51) {
                    notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                    notifyEmvIccExceptionData(Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                    reportTransactionResult(QPOSService.TransactionResult.TERMINATED);
                } else if (uc.getCmdId() == 72) {
                    reportTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                } else if (uc.getCmdId() == 87) {
                    reportTransactionResult(QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED);
                } else if (uc.getCmdId() == 53) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCmdId() == 0) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCmdId() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.getCmdId() == 32) {
                    rf = false;
                    cancelFlag = true;
                    Tip.i("getCancelTrade " + isCancelTradeFlag());
                    if (cancelResultPending && isCancelTradeFlag()) {
                        cancelResultPending = false;
                        reportTradeCancelled();

                    } else {
                        if (cancelSyncFlag) {
                            Tip.i("no callback");
                            cancelSyncFlag = false;
                        } else {
                            if (cancelResultPending) {
                                cancelResultPending = false;
                                onError(QPOSService.Error.DEVICE_RESET);
                            }
                        }
                    }

                    // The static cancel flag is shared by all instances, so it is cleared here so
                    // it does not carry into the next trade.
                    if (cancelTradeFlag) {
                        this.resetCancelTradeFlag();
                    }

                } else if (uc.getCmdId() == 49) {
                    Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
                    notifyDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                } else if (uc.getCmdId() == 57) {
                    onError(QPOSService.Error.WR_DATA_ERROR);
                } else if (uc.getCmdId() == 55) {
                    onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                } else if (uc.getCmdId() == 56) {
                    onError(QPOSService.Error.EMV_CAPK_CFG_ERROR);
                } else if (uc.getCmdId() == 64) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
                } else if (uc.getCmdId() == 68) {
                    reportTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                } else if (uc.getCmdId() == 69) {
                    reportTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                } else if (uc.getCmdId() == 70) {
                    reportTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                } else if (uc.getCmdId() == 71) {
                    reportTransactionResult(QPOSService.TransactionResult.FALLBACK);
                } else if (uc.getCmdId() == 96) {
                    reportTransactionResult(QPOSService.TransactionResult.TRANS_TOKEN_INVALID);
                } else if (uc.getCmdId() == 86) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                } else if (uc.getCmdId() == 100) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.CARD_NOT_SUPPORT, null);
                } else if (uc.getCmdId() == 101) {
                    // Unlike the other ids in this branch, 101 and 107 keep the trade running
                    // after the callback.
                    notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, null);
                    rf = true;
                } else if (uc.getCmdId() == 107) {
                    notifyDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
                    rf = true;
                } else if (uc.getCmdId() == 42) {
                    onError(QPOSService.Error.DEVICE_IN_BOOT_STATE);
                } else {
                    if (uc.getCmdId() == 48) {
                        Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
                    } else if (uc.getCmdId() == 50) {
                        Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
                    } else {
                        Tip.e("uc command id = " + uc.getCmdId());
                    }
                    onError(QPOSService.Error.UNKNOWN);
                }
            }
        }

        Tip.d("checkCmdId rf = " + rf);
        this.setTradeFlag(rf);
        return rf;
    }

    // Same mapping as checkCmdId, but stores the outcome in fields and rTable instead of calling back.
    protected boolean syncCheckCmdId(PosResponse uc, Hashtable<String, Object> rTable) {
        boolean rf = false;
        Tip.d("synccheckCmdId;");
        // A pending cancel raises DEVICE_RESET first, but the response is still mapped afterwards.
        if (cancelTradeFlag) {
            Tip.w("synccheckCmdId; cancel trade");
            onError(QPOSService.Error.DEVICE_RESET);
        }

        if (uc == null) {
            if (resetState != ResetState.RESETING) {
                if (posExistFlag) {
                    if (!cancelTradeFlag && isTradeFlag) {
                        Tip.d("synccheckCmdId; onError(Error.TIMEOUT);");
                        QPOSService.Error error = QPOSService.Error.TIMEOUT;
                        lastError = error;
                        rTable.put("errorInfo", error);
                    } else {
                        Tip.w("synccheckCmdId; resetState=" + resetState
                                + ", posExistFlag is true, trade interrupted!");
                    }
                }
            }
        } else if (uc.getCmdId() == 36) {
            rf = true;
        } else if (uc.getCmdId() == 65) {
            rf = true;
            // Only two prompts here: byte 0 equal to 0 means normal PIN entry, and any other value
            // means offline PIN only.
            if (uc.getDataLength() > 0) {
                if (uc.getByte(0) == 0) {
                    displayCallback = QPOSService.Display.INPUT_PIN_ING;
                } else {
                    displayCallback = QPOSService.Display.INPUT_OFFLINE_PIN_ONLY;
                }
            } else {
                displayCallback = QPOSService.Display.INPUT_PIN_ING;
            }
        } else if (uc.getCmdId() == 66) {
            rf = true;
            displayCallback = QPOSService.Display.MAG_TO_ICC_TRADE;
        } else if (uc.getCmdId() == 67) {
            rf = true;
        } else {
            rf = false;
            if (uc.getCmdId() == 38) {
                transactionResult = QPOSService.TransactionResult.DEVICE_ERROR;
            } else if (uc.getCmdId() == 37) {
                lastError = QPOSService.Error.CMD_TIMEOUT;
            } else if (uc.getCmdId() == 40) {
                DeviceOperator.tradeCancelled = true;
                displayCallback = QPOSService.Display.TRANSACTION_TERMINATED;
                QPOSService.TransactionResult result = QPOSService.TransactionResult.CANCEL;
                transactionResult = result;
                rTable.put("code", Boolean.FALSE);
                rTable.put("TransactionResult", result);
            } else if (uc.getCmdId() == 41) {
                lastError = QPOSService.Error.MAC_ERROR;
            } else if (uc.getCmdId() == 52) {
                rTable.put("code", Boolean.FALSE);
                rTable.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                transactionResult = QPOSService.TransactionResult.DECLINED;
            } else if (uc.getCmdId() == 51) {
                displayCallback = QPOSService.Display.TRANSACTION_TERMINATED;
                rTable.put("code", Boolean.FALSE);
                rTable.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                transactionResult = QPOSService.TransactionResult.TERMINATED;
            } else if (uc.getCmdId() == 53) {
                lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
            } else if (uc.getCmdId() == 0) {
                lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
            } else if (uc.getCmdId() == 32) {
                rf = true;
                lastError = QPOSService.Error.DEVICE_RESET;
            } else if (uc.getCmdId() == 49) {
                Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
                doTradeResultState = QPOSService.DoTradeResult.NOT_ICC;
            } else if (uc.getCmdId() == 57) {
                lastError = QPOSService.Error.WR_DATA_ERROR;
            } else if (uc.getCmdId() == 55) {
                lastError = QPOSService.Error.EMV_APP_CFG_ERROR;
            } else if (uc.getCmdId() == 56) {
                lastError = QPOSService.Error.EMV_CAPK_CFG_ERROR;
            } else if (uc.getCmdId() == 64) {
                notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
            } else if (uc.getCmdId() == 68) {
                transactionResult = QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS;
            } else if (uc.getCmdId() == 69) {
                QPOSService.TransactionResult result = QPOSService.TransactionResult.SELECT_APP_FAIL;
                transactionResult = result;
                rTable.put("errorInfo", result);
            } else if (uc.getCmdId() == 70) {
                transactionResult = QPOSService.TransactionResult.CAPK_FAIL;
            } else if (uc.getCmdId() == 71) {
                transactionResult = QPOSService.TransactionResult.FALLBACK;
            } else {
                if (uc.getCmdId() == 48) {
                    Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
                } else if (uc.getCmdId() == 50) {
                    Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
                } else {
                    Tip.e("uc command id = " + uc.getCmdId());
                }
                lastError = QPOSService.Error.UNKNOWN;
            }
        }

        Tip.d("checkCmdId rf = " + rf);
        this.setTradeFlag(rf);
        return rf;
    }

    public void openAudio() {
        registerHeadsetReceiver();
    }

    public boolean syncOpenAudio() {
        return checkHeadsetAndRegister();
    }

    /**
     * Disconnects even when there is no context.
     */
    public void closeAudio() {
        disconnect("closeAudio");
        if (context == null) {
            return;
        }

        if (headsetReceiver != null) {
            // The field is nulled after unregistering so a second closeAudio does not unregister
            // again; Android throws IllegalArgumentException for a receiver that is not
            // registered.
            context.unregisterReceiver(headsetReceiver);
            this.headsetReceiver = null;
        }
    }

    @Override
    public boolean connectBluetoothDevice(int timeout, String blueTFAddress) {

        // This overload always enables auto pairing.
        resetBluetoothState();
        return doConnectBluetoothDevice(true, timeout, blueTFAddress);
    }

    public boolean connectBT(String blueTFAddress) {
        resetBluetoothState();
        // Same as connectBluetoothDevice with auto pairing and a timeout of 30.
        return doConnectBluetoothDevice(true, 30, blueTFAddress);
    }

    @Override
    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout,
                                          String blueTFAddress) {
        if (pos == null) {
            return true;
        }
        resetBluetoothState();
        return doConnectBluetoothDevice(isAutoPairing, timeout, blueTFAddress);
    }

    @Override
    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout,
                                          int connectCount, String blueTFAddress) {
        if (pos == null) {
            return true;
        }
        resetBluetoothState();
        // Only this overload sets bluetoothReady and the connect count.
        bluetoothReady = true;

        pos.setConnectCount(connectCount);

        return doConnectBluetoothDevice(isAutoPairing, timeout, blueTFAddress);

    }

    public void createRfcommSocketToServiceRecord(boolean state) {
        // The setting goes to the VPosBluetoothDevice singleton, and only when pos is of that
        // type.
        if (pos != null && pos instanceof VPosBluetoothDevice) {
            VPosBluetoothDevice.getInstance().setSocketEnabled(state);
        }
    }

    public boolean syncConnectBluetooth(boolean isAutoPairing, int timeout, String blueTFAddress) {
        Tip.d("connectBT blueToothAddress: " + blueTFAddress);
        if (pos == null) {
            return true;
        }
        // Refused while a trade runs, so a connect cannot interleave with trade commands.
        if (this.isTradeFlag()) {
            onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }
        // The synchronous path always uses three connect attempts.
        pos.setConnectCount(3);
        pos.setAutoBond(isAutoPairing);
        pos.setBondTime(timeout);
        // Only the three Bluetooth device types can connect here; any other pos reports UNKNOWN.
        if (!(pos instanceof VPosBluetoothDevice) && !(pos instanceof VPosBluetooth_4mode)&& !(pos instanceof VPosBluetoothClassic)) {
            Tip.i("connectBT: is not VPosBluetooth");
            onError(QPOSService.Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }

        // A non-empty address replaces the stored one if it differs. A null or empty address is
        // stored as is and the call returns false without connecting.
        if (blueTFAddress != null && !"".equals(blueTFAddress)) {
            if (pos.getBluetoothAddress() != null
                    && !pos.getBluetoothAddress().equals("")) {
                if (!blueTFAddress.equals(pos.getBluetoothAddress())) {
                    Tip.w(">>>>>>>>>>>>>two buletooth");
                    pos.connect(blueTFAddress);
                }
            } else {
                Tip.w("++++++++++++++++++++++++++");
                pos.connect(blueTFAddress);
            }

            // The trade flag is held during the connect so other calls see the device as busy.
            this.setTradeFlag(true);
            boolean rf = true;
            try {
                Tip.d("connect bluetooth start");
                rf = connectPosWithRetry(1);
                Tip.d("connect bluetooth end");
                setTradeFlag(false);
                if (rf) {
                    setPosExistFlag(true);
                    openQpos();
                }
            } catch (Exception e) {
                onError(QPOSService.Error.UNKNOWN);
            }
            // The link is always closed afterwards, even after a successful openQpos, so the
            // result only says whether a connect worked.
            disconnect("syncConnectBluetooth");

            return rf;
        } else {
            pos.connect(blueTFAddress);
            return false;
        }
    }


    public void disConnectBtPos() {
        // Id 32 goes to the device before the Bluetooth link is dropped. Through sendCommandAndWait the
        // reply wait is 10.
        sendCommandAndWait(pos, 32, 5);
        disconnectBT();
    }
    private String cachedInfo;
    protected boolean activeFlag;
    private String storedText;
    private String pendingText;
    private boolean pendingFlag;
    private String displayText = "";
    private int counter = 0;
    private boolean waitingFlag = false;
    private String bufferText = "";

    @Override
    public void disconnectBT() {
        Tip.d("disconnect buletooth");
        forceUpdate = false;
        if (isTradeFlag()) {
            disconnect("disconnectBT");
            setTradeFlag(false);
        }

        // The scanner is stopped before connectBT(null), so no scan keeps running after the link
        // is dropped.
        if (null != bluetoothScanner) {
            bluetoothScanner.stop();
        }

        connectBT(null);

        setPosExistFlag(false);
    }

    /**
     * This method is set to completely disconnect the Bluetooth connection, it will always return true
     */
    public boolean syncDisconnectBT() {
        Tip.d("syncDisconnectBT buletooth");
        if (isTradeFlag()) {
            disconnect("syncDisconnectBT");
            setTradeFlag(false);
        }

        // Records that the disconnect was asked for explicitly, before the link is dropped.
        btDisconnectRequested = true;

        connectBT(null);

        setPosExistFlag(false);
        return true;
    }

    public void disconnectBT(final String address) {
        Tip.d("disconnect buletooth from address");
        if (isTradeFlag()) {
            Tip.w("QPOSService disconnectBT(...) disConnect()");
            disconnect("disconnectBT(...)");
            setTradeFlag(false);
        }
        // A null address still ends any trade, but leaves posExistFlag unchanged.
        if (address == null) {
            return;
        }
        pos.disconnectDevice();
        setPosExistFlag(false);
    }

    public boolean resetQPOS() {
        boolean isOR = false;
        // resetState moves INIT -> RESETING -> RESETED only around exitTradeFlow. Exceptions are
        // swallowed, so the trade flag is always cleared and false is returned if the exit failed.
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        try {
            if (isTradeFlag()) {
                resetState = ResetState.RESETING;
                isOR = exitTradeFlow();
                resetState = ResetState.RESETED;
            } else {
                disconnect("resetQPOS");
                // When no trade is running, a plain disconnect counts as a successful reset.
                isOR = true;
            }
        } catch (Exception e) {

        }
        setTradeFlag(false);
        Tip.d("reseting over");

        return isOR;
    }

    public boolean resetPosStatus(boolean quick) {
        Tip.d("QPOSService resetPosStatus(boolean quick)");
        if (!quick) {
            return resetPosStatus();
        }
        boolean isOR = false;
        // With no device marked present, this reports success without exiting the trade flow or
        // clearing the trade flag.
        if (!posExistFlag) {
            return true;
        }
        try {
            isOR = exitTradeFlow();
        } catch (Exception e) {

        }
        disconnect("resetPosStatus(...) ");
        setTradeFlag(false);
        return isOR;
    }

    public boolean cancelTrade(boolean isReboot) {
        Tip.d("QPOSService resetQposStatus");
        boolean isOR = false;
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        // The cancel flag is set on pos before the presence check, so it is raised even when no
        // device is marked present.
        pos.setCancelTrade(true);
        if (!posExistFlag) {
            return true;
        }

        try {
            if (!isByGoodFlag()) {
                resetState = ResetState.RESETING;
                // isReboot chooses between exiting the trade flow and disconnecting the device.
                // Either way, disconnect still runs afterwards.
                isOR=isReboot?exitTradeFlow() :disconnectPos();
                resetState = ResetState.RESETED;
            }
            disconnect("cancelTrade");
        } catch (Exception e) {

        }
        setTradeFlag(false);
        return isOR;
    }

    @Override
    public boolean resetPosStatus() {
        Tip.d("QPOSService resetPosStatus");
        boolean isOR = false;
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        // With no device marked present, this returns true without changing the trade flag.
        if (!posExistFlag) {
            return true;
        }

        try {
            if (!isByGoodFlag()) {
                resetState = ResetState.RESETING;
                isOR = exitTradeFlow();
                resetState = ResetState.RESETED;
            }
            disconnect("resetPosStatus");
        } catch (Exception e) {

        }
        setTradeFlag(false);
        Tip.d("reseting over fag");
        return isOR;
    }

    public void setDesKey(String key) {
        Packet.setKey(Util.HexStringToByteArray(key));
    }

    public void signature() {
        if (!checkPosExistFlag()) return;
        dispatchBusinessMode(BusinessMode.BusinessMode_SIGNATURE);
    }

    @Override
    public void updateWorkKey(String data) {
        if (!checkPosExistFlag()) return;
        commandTimeout = 5;
        setUpdateFirmwareStr(data);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE);

    }

    public void loadSessionKeyByTR_34(String data) {
        if (!checkPosExistFlag()) return;
        commandTimeout = 5;
        // Same firmware-string path as updateWorkKey(String), but tr34KeyLoad is set first to mark this
        // request.
        tr34KeyLoad = true;
        setUpdateFirmwareStr(data);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE);

    }

    public void getTR31Token() {
        if (!checkPosExistFlag()) return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_TOKEN);
    }

    @Override
    public void sendTR31Key(String keyBlock) {
        if (!checkPosExistFlag()) return;
        this.keyBlock = keyBlock;
        dispatchBusinessMode(BusinessMode.BusinessMode_SEND_TR_31_KEY);
    }

    public void doTrade_QF(int keyIndex, String msgContent, String validatetime, QPOSService.TransactionType transactionType) {
        doTrade_QF(keyIndex, msgContent, validatetime, transactionType, 60);
    }


    public void doTrade_QF(int keyIndex, String msgContent, String validatetime) {
        // The trade-type code is cleared here; the timeout-taking overload also clears it, and it
        // defaults to 60 seconds.
        amountIcon = "";
        doTrade_QF(keyIndex, msgContent, validatetime, 60);
    }

    public void doTrade_QF(int keyIndex, String msgContent, String validatetime, QPOSService.TransactionType transactionType, int timeout) {
        if (!checkPosExistFlag()) return;
        Tip.d("randomString: " + msgContent);
        doTradeTimeout = timeout;
        randomNumber = msgContent;
        extraData = validatetime;
        amountKeyIndex = keyIndex;
        // The transaction type is sent as one byte, written as two hex characters.
        this.amountIcon = Util.byteArray2Hex(new byte[]{getTradeTypeCode(transactionType)});
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE_QF);
    }

    public void doTrade_QF(int keyIndex, String msgContent, String validatetime, int timeout) {
        if (!checkPosExistFlag()) return;
        amountIcon = "";
        Tip.d("randomString: " + msgContent);
        doTradeTimeout = timeout;
        randomNumber = msgContent;
        extraData = validatetime;
        amountKeyIndex = keyIndex;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE_QF);
    }

    public void getCardNo() {
        if (!checkPosExistFlag()) return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_CARDNO);
    }

    public void lcdShowCustomDisplay(LcdModeAlign modeAlign, String lcdCustomDisplay) {
        lcdShowCustomDisplay(modeAlign, lcdCustomDisplay, 5);
    }


    public void lcdShowCloseDisplayWithoutCommand(){
        if(!customDisplayShown)return;
        setTradeFlag(false);
        if (!checkPosExistFlag()) return;
        disconnect("onLcdShowCustomDisplay");
        customDisplayClosed = true;
        customDisplayShown = false;
    }
    
    @Override
    public void lcdShowCloseDisplay() {
        // Closing only happens after lcdShowCustomDisplay has set the captured flag. Otherwise
        // this returns without touching the trade flag or the device.
        if(!customDisplayShown)return;
        setTradeFlag(false);
        if (!checkPosExistFlag()) return;
        // Sends the display command with an empty payload. The command timeout is copied into
        // doTradeTimeout, which replaces the value any earlier trade set.
        setLcdShowCustomDisplayStr("");
        doTradeTimeout = commandTimeout;
        if (!ensureReady())
            return;
        if (!connectPosWithRetry(1))
            return;
        String cmdLenStr = getLcdShowCustomDisplayStr();
        byte[] lenBuf = Util.HexStringToByteArray(cmdLenStr);
        PosCommand cmd = new PosCommand(0x41, 0x10, doTradeTimeout, lenBuf);
        pos.sendCommand(cmd);
        PosResponse response = pos.receiveResponse(doTradeTimeout);
        if (checkCmdId(response)) {
            disconnect("onLcdShowCustomDisplay");
        }
        customDisplayClosed = true;
        customDisplayShown = false;
    }

    public void lcdShowCustomDisplayNew(LcdModeAlign modeAlign, String lcdCustomDisplay, int timeout) {
        if (!connectPosWithRetry(1))
            return;
        // Same alignment mapping as lcdShowCustomDisplay. Unlike that method, this sends the
        // command directly and reports Error.UNKNOWN on a missing or non-zero response.
        String modeHexStr = "80";
        if (modeAlign == null) {
            modeHexStr = "80";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            modeHexStr = "00";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            modeHexStr = "20";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            modeHexStr = "40";
        }
        String lcdDisplayHexStr = "";
        if (lcdCustomDisplay == null || "".equals(lcdCustomDisplay)) {

        } else {
            lcdDisplayHexStr = modeHexStr + lcdCustomDisplay + "00";
        }
        byte[] lenBuf = Util.HexStringToByteArray(lcdDisplayHexStr);
        PosCommand cmd = new PosCommand(0x41, 0x10, timeout, lenBuf);
        pos.sendCommand(cmd);
        PosResponse response = pos.receiveResponse(timeout);
        if (response == null || response.getResultCode() != 0) {
            onError(Error.UNKNOWN);
        }
    }

    /**
     * If a custom display is already shown, it is closed first. The captured flag is then set
     * before the device check, so a later close call is allowed even if this call stops at that
     * check.
     */
    public void lcdShowCustomDisplay(LcdModeAlign modeAlign, String lcdCustomDisplay, int timeout) {
        if(customDisplayShown){
            lcdShowCloseDisplay();
        }
        customDisplayShown = true;
        customDisplayClosed = false;
        if (!checkPosExistFlag()) return;
        // Alignment prefix: null or any other value gives "80", left "00", right "20", centre
        // "40". The payload is prefix, then the text, then a trailing "00". Empty or null text
        // sends an empty payload with no prefix.
        String modeHexStr = "80";
        if (modeAlign == null) {
            modeHexStr = "80";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            modeHexStr = "00";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            modeHexStr = "20";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            modeHexStr = "40";
        }
        String lcdDisplayHexStr = "";
        if (lcdCustomDisplay == null || "".equals(lcdCustomDisplay)) {

        } else {
            lcdDisplayHexStr = modeHexStr + lcdCustomDisplay + "00";
        }
        setLcdShowCustomDisplayStr(lcdDisplayHexStr);
        doTradeTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }

    public void setCustomLogoDisplay(LcdModeAlign modeAlign, String logolist, int mScreenSeriestiemoutCount) {
        if (!checkPosExistFlag()) return;
        String modeHexStr = "80";
        if (modeAlign == null) {
            modeHexStr = "80";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            modeHexStr = "00";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            modeHexStr = "20";
        } else if (modeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            modeHexStr = "40";
        }
        String lcdLogoDisplayHexStr = "";
        // With no logo list, the prefix is "FF" instead of the alignment byte.
        if (logolist == null || "".equals(logolist)) {
            lcdLogoDisplayHexStr = "FF" + logolist;
        } else {
            lcdLogoDisplayHexStr = modeHexStr + logolist;
        }
        setCustomLogoDisplayStr(lcdLogoDisplayHexStr);
        doTradeTimeout = mScreenSeriestiemoutCount;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_LOGO_CUSTOM_DISPLAY);

    }

    @Override
    public void updateWorkKey(String pik, String pikCk) {
        // A 6-character check value is padded with ten '0' characters to 16 characters. For
        // example, "A1B2C3" becomes "A1B2C30000000000". Other lengths are passed through
        // unchanged.
        if(pikCk.length() == 6){
            pikCk = pikCk + "0000000000";
        }
        updateWorkKey(pik, pikCk, pik, pikCk, "", "");
    }

    public void updateWorkKey(String pik, String pikCk, int mksk, int timeout) {
        // Same padding as the two-key overload: a 6-character check value is extended to 16
        // characters before the key blocks are built.
        if(pikCk.length() == 6){
            pikCk = pikCk + "0000000000";
        }
        updateWorkKey(pik, pikCk, "", "", "", "", mksk, timeout);
    }

    public void updateWorkKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk) {
        if (!checkPosExistFlag()) return;
        commandTimeout = 5;

        String keyDataPikHexStr = "";
        String checkValuePikHexStr = "";
        int lenPik = 0;
        // The key and its check value are sent only as a pair. If either one is null or empty,
        // both are cleared and the length byte becomes 0.
        if ((pik != null && !"".equals(pik)) && (pikCk != null && !"".equals(pikCk))) {
            lenPik = (pik.length() + pikCk.length()) / 2;
        } else {
            pik = "";
            pikCk = "";
        }
        keyDataPikHexStr = pik;
        checkValuePikHexStr = pikCk;

        String keyDataTrkHexStr = "";
        String checkValueTrkHexStr = "";
        int lenTrk = 0;
        if ((trk != null && !"".equals(trk)) && (trkCk != null && !"".equals(trkCk))) {
            lenTrk = (trk.length() + trkCk.length()) / 2;
        } else {
            trk = "";
            trkCk = "";
        }
        keyDataTrkHexStr = trk;
        checkValueTrkHexStr = trkCk;

        String keyDataMakHexStr = "";
        String checkValueMakHexStr = "";
        int lenMak = 0;
        if ((mak != null && !"".equals(mak)) && (makCk != null && !"".equals(makCk))) {
            lenMak = (mak.length() + makCk.length()) / 2;
        } else {
            mak = "";
            makCk = "";
        }
        keyDataMakHexStr = mak;
        checkValueMakHexStr = makCk;

        String str = "";
        // Each key block is a one-byte length prefix followed by key data and check value, with
        // the length in bytes (hex characters / 2). For example, a 32-character key with a
        // 16-character check value gives (32 + 16) / 2 = 24, written as "18". An empty pair gives
        // "00". The cast to byte wraps lengths above 255, so 256 would also be written as "00".
        str = str + Util.byteArray2Hex(new byte[]{((byte) lenPik)}) + keyDataPikHexStr + checkValuePikHexStr;
        str = str + Util.byteArray2Hex(new byte[]{((byte) lenTrk)}) + keyDataTrkHexStr + checkValueTrkHexStr;
        str = str + Util.byteArray2Hex(new byte[]{((byte) lenMak)}) + keyDataMakHexStr + checkValueMakHexStr;
        Tip.d("work keys: " + str);
        setUpdateFirmwareStr(str);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TMK_ZZ);
    }

    public void updateWorkKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk, int mksk) {
        updateWorkKey(pik, pikCk, trk, trkCk, mak, makCk, mksk, 5);
    }

    @Override
    public void updateWorkKey(int keyIndex, String pik, String pikCheck, String trk, String trkCheck, String mak, String makCheck) {
        updateWorkKey(pik, pikCheck, trk, trkCheck, mak, makCheck, keyIndex);
    }

    public void updateWorkKeyByTransportKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk, int mksk, int timeout) {
        Tip.d("QPOSService updateWorkKeyByTransportKey");
        commandTimeout = timeout;
        if (!checkPosExistFlag()) return;
        buildWorkKeysLengthPrefixed(pik, pikCk, trk, trkCk, mak, makCk, mksk);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY);
    }


    public void updateWorkKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk, int mksk, int timeout) {
        Tip.d("QPOSService udpateWorkKey");
        commandTimeout = timeout;
        if (!checkPosExistFlag()) return;
        // At least one of the three keys must be non-empty, otherwise INPUT_INVALID is reported.
        if ("".equals(pik) && "".equals(trk) && "".equals(mak)) {
            onError(Error.INPUT_INVALID);
            return;
        }
        buildWorkKeys(pik, pikCk, trk, trkCk, mak, makCk, mksk);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TMK_ZZ);
    }

    public Hashtable<String, Object> syncUpdateWorkKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk, int mksk, int timeout) {
        // The result starts as failure with Error.UNKNOWN. Only a result code of 0 sets "code" to
        // true. Every return path disconnects first.
        Hashtable<String, Object> syncUpdateWorkKeyMap = new Hashtable<String, Object>();
        syncUpdateWorkKeyMap.put("code", false);
        syncUpdateWorkKeyMap.put("errorInfo", Error.UNKNOWN);
        commandTimeout = timeout;
        if (!isServiceReady()) {
            Tip.w("QPOSService syncUpdateWorkKey() disConnect()");
            disconnect("syncUpdateWorkKey");
            return syncUpdateWorkKeyMap;
        }
        // mksk values of 5 or more are rejected with INPUT_INVALID_FORMAT before any command is
        // sent.
        if (mksk >= 5) {
            syncUpdateWorkKeyMap.put("errorInfo", Error.INPUT_INVALID_FORMAT);
            Tip.w("QPOSService syncUpdateWorkKey() disConnect() 222");
            disconnect("syncUpdateWorkKey222");
            return syncUpdateWorkKeyMap;
        }
        buildWorkKeys(pik, pikCk, trk, trkCk, mak, makCk, mksk);
        PosCommand cmd = new PosCommand(0x10, 0xF0, timeout, Util.HexStringToByteArray(getUpdateFirmwareStr()));
        pos.sendCommand(cmd);
        PosResponse posResponse = pos.receiveResponse(timeout);
        if (syncCheckCmdId(posResponse, syncUpdateWorkKeyMap)) {
            if (posResponse.getResultCode() == 0) {
                syncUpdateWorkKeyMap.put("code", true);
                disconnect("syncUpdateWorkKey444");
                return syncUpdateWorkKeyMap;
            } else if (posResponse.getResultCode() == 8) {
                disconnect("syncUpdateWorkKey555");
                return syncUpdateWorkKeyMap;
            }
        } else {
            disconnect("syncUpdateWorkKey333");
            return syncUpdateWorkKeyMap;
        }
        disconnect("syncUpdateWorkKey666");
        return syncUpdateWorkKeyMap;
    }

    public void updateWorkKey(String pik, String pikCk, String trk, String trkCk, String mak, String makCk, String tsk, String tskCk, int mksk, int timeout) {
        commandTimeout = timeout;
        if (!checkPosExistFlag()) return;
        // mksk values of 5 or more are rejected before the key blocks are built.
        if (mksk >= 5) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        buildWorkKeys(pik, pikCk, trk, trkCk, mak, makCk, mksk);
        String tskStr = "";
        String keyDataTskHexStr = tsk + tskCk;
        int lenTsk = 0;
        if (keyDataTskHexStr != null && !"".equals(keyDataTskHexStr)) {
            lenTsk = (keyDataTskHexStr.length()) / 2;
        } else {
            keyDataTskHexStr = "";
        }
        // The TSK block uses the same one-byte length prefix, computed over key and check value
        // together. The mksk index byte is then appended after it.
        tskStr = tskStr + Util.byteArray2Hex(new byte[]{((byte) lenTsk)}) + keyDataTskHexStr;
        transferStr = tskStr;
        transferStr = transferStr + Util.byteArray2Hex(new byte[]{((byte) mksk)});
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_FIRMWARE_TSK_ZZ);
    }

    public void macKeyEncrypt(int index, String data) {
        if (!checkPosExistFlag()) return;
        // Data must be 16 or 24 characters and index below 10, so the index stays one digit. The
        // key-index field is six characters, e.g. index 3 gives "000003".
        if (data == null || data.equals("") || !(data.length() == 16 || data.length() == 24) || index >= 10) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        commandTimeout = 5;
        this.macMode = macType.MAC_KEY_ENCRYPT;
        String keyIndexStr = "";
        keyIndexStr = "0000" + "0" + index;
        String checkValue = "";
        checkValue = data;
        String str = "";
        str = str + keyIndexStr + checkValue;
        setUpdateFirmwareStr(str);
        dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    public void macKeyEncrypt(String data) {
        if (!checkPosExistFlag()) return;
        if (data == null || data.equals("") || !(data.length() == 16 || data.length() == 24)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        commandTimeout = 5;
        this.macMode = macType.MAC_KEY_ENCRYPT;
        String keyIndexStr = "";
        // With no index given, the key-index field is all zeros.
        keyIndexStr = "000000";
        String checkValue = data;
        String str = "";
        str = str + keyIndexStr + checkValue;
        setUpdateFirmwareStr(str);
        dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    @Override
    public void calcMacSingleAll(String data, int timeout) {
        // While a trade is in progress, the variant without the device-existence check is used.
        // Outside a trade, the checked variant runs.
        if (isTradeFlag()) {
            calcMacSingleNoCheck(data, timeout);
        } else {
            calcMacSingle(data);
        }
    }

    @Override
    public void calcMacSingle(String data) {
        if (!checkPosExistFlag()) return;
        // Input must be exactly 32 characters.
        if ((data == null) || (data.equals("")) || !(data.length() == 32)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        commandTimeout = 5;
        this.macMode = macType.MAC_UNIONPAY_SINGLE;
        setUpdateFirmwareStr(data);
        dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    @Override
    public void calcMacDoubleAll(String randomData, int checkValueLength, int timeout) {
        if (isTradeFlag()) {
            calcMacDoubleNoCheck(randomData, checkValueLength, timeout);
        } else {
            calcMacDouble(randomData, checkValueLength, timeout);
        }
    }

    @Override
    public void calcMacDouble(String data) {
        if (!checkPosExistFlag()) return;
        // Input must be exactly 32 characters.
        if ((data == null) || (data.equals("")) || !(data.length() == 32)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        commandTimeout = 5;
        this.macMode = macType.MAC_UNIONPAY_DOUBLE;
        setUpdateFirmwareStr(data);
        dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    @Override
    public void calcMacDouble(String randomData, int mkskIndex) {
        calcMacDouble(randomData, mkskIndex, 5);
    }

    @Override
    public Hashtable<String, String> getEncryptedDataWithTag(String TagName, int keyIndex, CryptMode cryptMode, Character paddingChar) {

        // Reads the tag as plaintext TLV, takes its value, and then encrypts that value with the
        // DUKPT track key. Hex input and the given padding character are recorded for the
        // encryption step.
        String tlvData = getICCTag(QPOSService.EncryptType.PLAINTEXT, keyIndex, 1, TagName).get("tlv");
        String valueData = TlvParser.findByTag(TlvParser.parse(tlvData), TagName).value;
        isHexData = true;
        this.paddingChar = paddingChar;
        return calculateDataWithKey(KeyPart.KEY_ALL, cryptMode, KeyManager.DUKPT_KEY, KeyUsage.ENCRYPT_DECRYPT, KeyType.TRACK_KEY, valueData, false);
    }

    public enum LcdModeAlign {

        LCD_MODE_ALIGNLEFT,
        LCD_MODE_ALIGNRIGHT,
        LCD_MODE_ALIGNCENTER
    }

    /**
     * 密钥部分.
     */

    /***
     * 密钥管理方案.
     */




	public Hashtable<String, String> calculateDataWithKey(KeyPart keyPart,
														  CryptMode cryptMode, KeyManager keyManager, KeyUsage keyUsage,
														  KeyType keyType, String data, boolean isIncludeKsn) {
		Tip.i("this usage  " + keyUsage);
		if (Util.isHexString(data)) {
			isHexData = true;
		}
		Hashtable<String, String> stringStringHashtable = calculateMacAndDataWithKey(
				keyPart, cryptMode, keyManager, keyUsage, keyType, data,
				isIncludeKsn);
		return stringStringHashtable;
	}

	@Override
	public Hashtable<String, String> calculateMacWithKey(KeyPart keyPart, CryptMode cryptMode, KeyManager keyManager, KeyType keyType, String data, boolean isIncludeKsn) {
		isHexData = false;
		return calculateMacAndDataWithKey(keyPart, cryptMode, keyManager, KeyUsage.AES_CMAC, keyType, data, isIncludeKsn);
	}

	public Hashtable<String, String> calculateMacAndDataWithKey(
			KeyPart keyPart, // 密钥部分
			CryptMode cryptMode, // 计算模式（ECB? CBC?）
			KeyManager keyManager, // 密钥管理（MKSK?DUKPT?）
			KeyUsage keyUsage, // 密钥用途（MAC?Encrypt/Decrypt?）
			KeyType keyType, // 密钥类型
			String data, // 要计算的数据
			boolean isAddKSN) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		if (!isTradeFlag()) {
			if (!checkPosExistFlag()) {
				return map;
			}
			if (!connectPosWithRetry(1)) {
				return map;
			}
		}
		if (isAddKSN) {
			if (!deviceOperator.syncAddKsn(pos, "0000")) {
				return map;
			}
		}

		String processedData;
		if(isHexData){
			processedData = data;
		}else{
			processedData = Util.byteArray2Hex(data.getBytes());
		}
		StringBuffer sb = new StringBuffer();
		int blocks;
		if (keyUsage != KeyUsage.AES_CMAC && cryptMode.name().contains("AES")) {
			blockSize = 32;
		}
		if (processedData.length() % blockSize != 0 && keyUsage != KeyUsage.AES_CMAC) {
			processedData = Util.padStringWithEnd(processedData, blockSize - (processedData.length() % blockSize), paddingChar);
		}
		Tip.i("data = " + processedData);
		Tip.i("this usage 22 =  " +keyUsage);

		if (!connectPosWithRetry(1)) {
			return null;
		}

		String keyPartCode = "";
		// 密钥部分
		if (keyPart == KeyPart.KEY_LEFT) {
			keyPartCode += "01";
		} else if (keyPart == KeyPart.KEY_RIGHT) {
			keyPartCode += "02";
		} else {
			keyPartCode += "03";
		}
		// 计算模式
		if (cryptMode == CryptMode.DES_ECB_ENCRYPT) {
			keyPartCode += "01";
		} else if (cryptMode == CryptMode.DES_CBC_ENCRYPT) {
			keyPartCode += "03";
		} else if (cryptMode == CryptMode.DES_CBC_DECRYPT) {
			keyPartCode += "04";
		} else if (cryptMode == CryptMode.AES_CBC_ENCRYPT) {
			keyPartCode += "07";
		} else if (cryptMode == CryptMode.AES_CBC_DECRYPT) {
			keyPartCode += "08";
		} else if (cryptMode == CryptMode.AES_ECB_ENCRYPT) {
			keyPartCode += "05";
		} else if (cryptMode == CryptMode.AES_ECB_DECRYPT) {
			keyPartCode += "06";
		} else {
			keyPartCode += "02";
		}

		keyPartCode += "00";

		// 密钥管理
		if (keyManager == KeyManager.DUKPT_KEY) {
			if (keyType == KeyType.TRACK_KEY) {
				keyPartCode += "12";
			} else if (keyType == KeyType.PIN_KEY) {
				keyPartCode += "22";
			} else if (keyType == KeyType.EMV_KEY) {
				keyPartCode += "32";

			} else if (keyType == KeyType.TMK) {
				keyPartCode += "52";
			}
		} else if (keyManager == KeyManager.MKSK_KEY) {
			if (keyType == KeyType.TRACK_KEY) {
				keyPartCode += "11";
			} else if (keyType == KeyType.PIN_KEY) {
				keyPartCode += "21";
			} else if (keyType == KeyType.MAC_KEY) {
				keyPartCode += "41";
			} else if (keyType == KeyType.TMK) {
				keyPartCode += "51";
			}
		} else {
			keyPartCode += "00";
		}

		// 密钥用途
		if (keyUsage == KeyUsage.AES_CMAC) {
			keyPartCode += "1x";
		} else {
			keyPartCode += "0x";
		}
		// 预留字段
		keyPartCode += "00";

		byte[] bytes = Util.HexStringToByteArray(processedData);
		Tip.d("bytes len = " + bytes.length);

		blocks = processedData.length() / 512 + 1;
		String nextFrame = null;
		boolean needPad = false;
		boolean isAes = false;
		for (int i = 0; i < blocks; i++)

		{
			String tempData;
			if (blocks == 1) {
				keyPartCode = keyPartCode.substring(0, 9) + "0" + keyPartCode.substring(10);
				tempData = processedData;
			} else {
				if (i == blocks - 1) {
					keyPartCode = keyPartCode.substring(0, 9) + "0" + keyPartCode.substring(10);
					tempData = processedData.substring(i * 512);
				} else {
					keyPartCode = keyPartCode.substring(0, 9) + "1" + keyPartCode.substring(10);
					tempData = processedData.substring(i * 512, (i + 1) * 512);
				}
				if (tempData.length() % blockSize != 0 && keyUsage != KeyUsage.AES_CMAC) {
					tempData = Util.padStringWithEnd(tempData, blockSize - (tempData.length() % blockSize), paddingChar);
				}
			}

			String command = keyPartCode + Util.byteArray2Hex(Util.IntToHex2(tempData.length() / 2)) + tempData;
			if (nextFrame != null) {
				command += Util.intToHexStr(nextFrame.length() / 2) + nextFrame;
			} else {

				if (cryptMode == CryptMode.DES_CBC_ENCRYPT || cryptMode == CryptMode.DES_CBC_DECRYPT) {
					command += "080000000000000000";
					needPad = true;
				}
				if (cryptMode == CryptMode.AES_CBC_ENCRYPT || cryptMode == CryptMode.AES_CBC_DECRYPT) {
					command += "1000000000000000000000000000000000";
					needPad = false;
					isAes = true;
				} else {
					isAes = false;
					command += "00";
				}
			}
			PosCommand cmd = new PosCommand(0x11, 0x15, 10, Util.HexStringToByteArray(command));
			pos.sendCommand(cmd);
			PosResponse response = pos.receiveResponse(10);
			if (!checkCmdId(response)) {
				if (!isTradeFlag()) {
					disconnect("calculateMacWithKey");
				}
		
				return map;
			} else if (response.getResultCode() != 0) {
				setTradeFlag(false);
				return map;

			} else {
				int len = Util.byteArrayToInt(response.getBytes(0, 2));
				String responseData = Util.byteArray2Hex(response.getBytes(2, len));
				sb.append(responseData);
				int idx = 2 + len;
				// the tail of this block's output is the chaining value for the next frame
				if(isAes){
					if(needPad){
						nextFrame = responseData.substring(responseData.length()-16);
					}else{
						nextFrame = responseData.substring(responseData.length()-32);
					}

				}
				if (idx < (response.getLength())) {
					byte deviceSnlen = response.getByte(idx);
					String ksn = Util.byteArray2Hex(response.getBytes(idx + 1, Util.byteToInt(deviceSnlen)));
					map.put("ksn", ksn);
				} else {
					map.remove("ksn");
				}

				if (i == blocks - 1) {
					if (keyUsage == KeyUsage.AES_CMAC) {
						map.put("result", responseData.toString());
					} else {
						map.put("result", sb.toString());
					}
					setTradeFlag(false);
					return map;
				}
			}

		}
		return map;
	}

	public void calcMacDoubleNoCheck(String mac, int macKey, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("") || mac.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		if (macKey > 5) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String finalMacStr = mac + "0" + macKey;
		setUpdateFirmwareStr(finalMacStr);
		deviceHelper.calculateMacVariant(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacDoubleSha(String mac, int macKey, int timeout) {
		this.commandTimeout = timeout;
		if (macKey > 9) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		String macLen = Util.byteArray2Hex(Util.IntToHex2(mac.length() / 2));
		String finalMacStr = "01" + "0" + macKey + macLen + mac;
		setUpdateFirmwareStr(finalMacStr);
		dispatchBusinessMode(BusinessMode.BusinessMode_DOUBLE_MAC_SHA);
	}

	public void MacKeyEncryptAll(String mac, int timeout) {
		if (isTradeFlag()) {
			MacKeyEncryptNoCheck(mac, timeout);
		} else {
			macKeyEncrypt(mac);
		}
	}

	public void MacKeyEncryptNoCheck(String mac, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("")
				|| !(mac.length() == 16 || mac.length() == 24)) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_KEY_ENCRYPT;
		String MAC_KCV = "000000";
		String finalMacStr = MAC_KCV + mac;
		setUpdateFirmwareStr(finalMacStr);
		deviceHelper.calculateMacSimple(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacSingleNoCheck(String mac, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("") || mac.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_SINGLE;
		String finalMacStr = mac;
		setUpdateFirmwareStr(finalMacStr);
		deviceHelper.calculateMac(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacDouble(String data, int keyIndex, int timeout) {
		this.commandTimeout = timeout;
		if (!checkPosExistFlag()) {
			return;
		}
		if (data == null || data.equals("") || data.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		if (keyIndex > 5) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String str = data + "0" + keyIndex;
		setUpdateFirmwareStr(str);
		dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
	}


	public Hashtable<String, Object> getCalcMac(String data) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		if (data != null && data.length() % 32 != 0) {
			int l = 32 - (data.length() % 32);
			for (int j = 0; j < l; j++) {
				data += 0;
			}
		}
		String[] dataArr = new String[data.length() / 32];
		for (int i = 0; i < dataArr.length; i++) {
			dataArr[i] = data.substring(i * 32, (i + 1) * 32);
		}
		String s = "";
		for (int i = 0; i < dataArr.length; i++) {
			if (i == 0) {
				s = dataArr[0];
			}
			Hashtable<String, Object> hashtable = syncCalcMacDouble(s, 0, false, 5);
			if (!(Boolean) hashtable.get("code")) {
				map.put("content", Error.UNKNOWN);
				return map;
			} else {
				if (i == dataArr.length - 1) {
					map.put("content", (String) hashtable.get("content"));
					return map;
				} else {
					String result = (String) hashtable.get("content");
					String leftHalf = dataArr[i + 1].substring(0, 16);
					String rightHalf = dataArr[i + 1].substring(16, 32);

					s = Util.byteArray2Hex(xor8(Util.HexStringToByteArray(result), Util.HexStringToByteArray(leftHalf)));
					Tip.i("s = " + s);
					if (!"0000000000000000".equals(rightHalf) || i != dataArr.length - 2) {
						s += rightHalf;
					}
				}

			}
		}
		map.put("content", Error.UNKNOWN);
		return map;
	}

	public Hashtable<String, Object> syncCalcMacDouble(String data, int keyIndex,
														  boolean connectFlag, int timeout) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("code", false);
		map.put("errorInfo", Error.UNKNOWN);
		this.commandTimeout = timeout;
		if (!connectFlag) {
			if (!isServiceReady()) {
				map.put("errorInfo", Error.DEVICE_BUSY);
				return map;
			}
		}
		if (data == null || data.equals("")
				|| !(data.length() == 32 || data.length() == 16)) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;
		}
		if (keyIndex > 5) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;
		}
		if (!connectPosWithRetry(1)) {
			return map;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String finalMacStr = data + "0" + keyIndex;
		setUpdateFirmwareStr(finalMacStr);
		map = deviceHelper.calculateMacWithKsn(pos, Util.HexStringToByteArray(
				getUpdateFirmwareStr()), timeout, map);
		if (!connectFlag) {
			Tip.w("QPOSService syncCalcMacDouble() disConnect()");
			disconnect("syncCalcMacDouble");
		}
		return map;
	}

	public Hashtable<String, Object> syncCalcMacSingle(String data, int keyIndex,
														  boolean connectFlag, int timeout) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("code", false);
		map.put("errorInfo", Error.UNKNOWN);
		this.commandTimeout = timeout;
		if (!connectFlag) {
			if (!isServiceReady()) {
				map.put("errorInfo", Error.DEVICE_BUSY);
				return map;
			}
		}
		if (data == null || data.equals("") || data.length() != 32) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;

		}
		commandTimeout = 5;
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		setUpdateFirmwareStr(data);
		map = deviceHelper.calculateMacWithResult(pos, Util.HexStringToByteArray(
				getUpdateFirmwareStr()), timeout, map);
		if (!connectFlag) {
			Tip.w("QPOSService syncCalcMacSingle() disConnect()");
			disconnect("syncCalcMacSingle");
		}
		return map;
	}

	public void intoMenu(int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		dispatchBusinessMode(BusinessMode.BusinessMode_DO_INTO_MENU);
	}

	public void downloadRsaPublicKey(String RID, String caPulickId,
										String Modulus, String Exponent, int timeout) {
		downloadRsaPublicKey(0, RID, caPulickId, Modulus, Exponent, timeout);
	}

	public void downloadRsaPublicKey(int RSAIndex, String RID, String caPulickId,
										String Modulus, String Exponent, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		String EMVTERMPARAMS = "";
		EMVTERMPARAMS += "00";
		EMVTERMPARAMS += "0" + RSAIndex;
		EMVTERMPARAMS += "00";

		if (RSAIndex != 1) {

			int lengthRid = 0x00;
			if (RID == null || "".equals(RID)) {
				RID = "";
			} else {
				lengthRid = RID.length() / 2;
			}
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{(byte) lengthRid}) + RID;
			int lengthId = 0x00;
			if (caPulickId == null || "".equals(caPulickId)) {
				caPulickId = "";
			} else {
				lengthId = caPulickId.length() / 2;
			}
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{(byte) lengthId}) + caPulickId;

			int lengthMod = 0x00;
			if (Modulus == null || "".equals(Modulus)) {
				Modulus = "";
			} else {
				lengthMod = Modulus.length() / 2;
			}
			String modulusField = Util.byteArray2Hex(new byte[]{0, (byte) lengthMod}) + Modulus;

			int lengthExp = 0x00;
			if (Exponent == null || "".equals(Exponent)) {
				Exponent = "";
			} else {
				lengthExp = Exponent.length() / 2;
			}
			String exponentField = Util.byteArray2Hex(new byte[]{0, (byte) lengthExp}) + Exponent;
			int all = (modulusField + exponentField).length() / 2;
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{0, (byte) all}) + modulusField + exponentField;
		}

		setUpdateFirmwareStr(EMVTERMPARAMS);
		dispatchBusinessMode(BusinessMode.BusinessMode_DOWNLOAD_RSA_PUBLICKEY);
	}

	public void updateMasterKey(int step, String RN1, String RN2, String mk,
								   String checkValue, int keyID, int timeout) {
		blockOffset = keyID;
		updateMasterKey(step, RN1, RN2, mk, checkValue, timeout);
		blockOffset = 0;

	}

	public void updateMasterKey(int step, String RN1, String RN2, String mk,
								   String checkValue, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		switch (step) {
			case 1:
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY);
				break;
			case 2:
				String stepTwo = "";
				int lengthRN1 = 0x00;
				int lengthRN2 = 0x00;
				if (RN1 == null || "".equals(RN1)) {
					RN1 = "";
				} else {
					lengthRN1 = RN1.length() / 2;
				}
				stepTwo += Util.byteArray2Hex(new byte[]{(byte) lengthRN1}) + RN1;
				if (RN2 == null || "".equals(RN2)) {
					RN2 = "";
				} else {
					lengthRN2 = RN2.length() / 2;
				}
				stepTwo += Util.byteArray2Hex(new byte[]{(byte) lengthRN2}) + RN2;
				setUpdateFirmwareStr(stepTwo);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_2);
				break;
			case 3:
				if (blockOffset >= 5) {
					onError(Error.INPUT_INVALID_FORMAT);
					return;
				}
				String stepThree = "";
				int lengthMk = 0x00;
				int lengthCk = 0x00;
				if (mk == null || "".equals(mk)) {
					mk = "";
				} else {
					lengthMk = mk.length() / 2;
				}
				stepThree += Util.byteArray2Hex(new byte[]{(byte) lengthMk}) + mk;
				if (checkValue == null || "".equals(checkValue)) {
					checkValue = "";
				} else {
					lengthCk = checkValue.length() / 2;
				}
				stepThree += Util.byteArray2Hex(new byte[]{(byte) lengthCk}) + checkValue;
				if (blockOffset != 0) { //为0表示没配置idx,idx图为0，所以用idx0
					stepThree += Util.byteArray2Hex(new byte[]{(byte) blockOffset});
				}
				setUpdateFirmwareStr(stepThree);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_3);
				break;
			default:
				break;
		}
	}

	public void updateMasterKeyRandom(int step, int keyID, String mk,
										 String checkValue, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		String sRandomMK = "";
		sRandomMK += "0000";
		sRandomMK += Util.byteArray2Hex(new byte[]{(byte) keyID}); //不同的主密钥区域索引
		sRandomMK += Util.byteArray2Hex(new byte[]{(byte) step});
		switch (step) {
			case 1:
				sRandomMK += Util.byteArray2Hex(new byte[]{16});
				setUpdateFirmwareStr(sRandomMK);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
				break;
			case 2:
				int outLength = 0x00;
				int nMpkeyLength = 0x00;
				if (mk == null || mk.equals("")) {
					mk = "";
				} else {
					outLength = mk.length() / 2;
				}
				if (checkValue == null || checkValue.equals("")) {
					checkValue = "";
				} else {
					nMpkeyLength = checkValue.length() / 2;
				}
				sRandomMK += Util.byteArray2Hex(new byte[]{(byte) outLength}) + mk;
				sRandomMK += Util.byteArray2Hex(new byte[]{(byte) nMpkeyLength}) + checkValue;
				setUpdateFirmwareStr(sRandomMK);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
				break;
			default:
				break;
		}
	}
    private Hashtable<String, String> resultTantable;
    private AnalyseDigEnvelopMode analyseDigEnvelopMode;
    public void pinKey_TDES_ALL(int key_index, String pin_key, int time_out) {
        Tip.d("QPOSSerivce pinKey_TDES_ALL");
        if (isTradeFlag()) {
            pinKey_TDES_NOCHECK(key_index, pin_key, time_out);
        }else{
            pinKey_TDES( key_index, pin_key, time_out);
        }
    }
    public void pinKey_TDES_ALL(int key_index, String pinKey, String pan,
                                int time_out) {
        pinKey_TDES_ALL(key_index, Util.pinXorPan(
                Util.byteArray2Hex(Util.pin2PinBlock(pinKey)), pan), time_out);
    }


    public void pinKey_TDES(int key_index, String pin_key, int time_out) {
        pinKey_TDES(key_index, pin_key, time_out, 0);
    }

    public void pinKey_TDES(int key_index, String pin_key, int time_out,
                            int format) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        if (pin_key == null || "".equals(pin_key) || pin_key.length() != 16) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        String temp = "";
        temp += Util.byteArray2Hex(new byte[]{(byte) key_index});
        temp += pin_key;
        temp += Util.byteArray2Hex(new byte[]{(byte) format});
        setUpdateFirmwareStr(temp);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_PINKEY_TDES);

    }

    public void pinKey_TDES_NOCHECK(int key_index, String pin_key, int time_out) {

        if (pin_key == null || "".equals(pin_key) || pin_key.length() != 16) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        String temp = "";
        temp += "0000";
        temp += Util.byteArray2Hex(new byte[]{(byte) key_index});
        temp += pin_key;
        setUpdateFirmwareStr(temp);

        deviceHelper.sendPinKeyTdes(pos, getUpdateFirmwareStr(), time_out);
    }
    @Override
    public void setMasterKey(String key, String checkValue) {
        if (!checkPosExistFlag())
            return;
        if (checkValue.length() == 6) {
            checkValue += "0000000000";
        }
        commandTimeout = 5;
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "00";
        setUpdateFirmwareStr(keys);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }
    @Override
    public void getKsn() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_KSN);

    }
    @Override
    public void setMasterKey(String key, String checkValue, int keyIndex) {
        setMasterKey(key, checkValue, keyIndex, 5);
    }


    public void updateMasterKey(String key, String checkValue, int keyIndex) {

        Hashtable kvc_sn_hashtable = deviceHelper.getKeyCheckValueInfo(pos);
        Hashtable<String, String> resultHashtable = new Hashtable<String, String>();
        resultHashtable
                .put("", (String) kvc_sn_hashtable.get(""));



        if (!connectPosWithRetry(1) || !checkPosExistFlag() || TextUtils.isEmpty(key) || TextUtils.isEmpty(checkValue)) {
            notifyMasterKeyResult(false, resultHashtable);
            return;
        }

        // every character of the check value must be '0'
        for (char item : checkValue.toCharArray()) {
            if (!("0".equalsIgnoreCase(String.valueOf(item)))) {
                notifyMasterKeyResult(false, resultHashtable);
                return;
            }
        }

        PosResponse uc;
        uc = deviceOperator.readKeyInfo(pos, commandTimeout);


        if (!checkCmdId(uc)) {
            notifyMasterKeyResult(false, resultHashtable);
            return;
        }
        String msg = Util.byteArray2Hex(uc.getBytes(0,
                uc.length()));
        // the first four digits give the data length in bytes
        String str = msg.substring(0, 4);
        int index = 0;
        for (int k = 0; k < 4; k++) {
            index = (int) (index + Integer.parseInt(str.substring(k, k + 1)) * Math
                    .pow(16, (3 - k)));

        }

        String data = msg.substring(4, 4 + 2 * index);
        String sendKey = com.gardazo.xpos.utils.TpkBuilder.buildKey(key, data, keyIndex);
        boolean isSendApduSuccess = deviceHelper.sendDataBlocks128(pos, Util.HexStringToByteArray(sendKey));
        if (!isSendApduSuccess) {
            return;
        }
        PosResponse posResponse = pos.receiveResponse(commandTimeout);
        if (!checkCmdId(posResponse)) {
            return;
        }
        Tip.d("=======uc.result()=" + posResponse.result());
        if (posResponse.result() == 0) {
            notifyMasterKeyResult(true, resultHashtable);
        } else {
            notifyMasterKeyResult(false, resultHashtable);
        }

    }


    public void updateDataWithKey(int keyindex, String data,
                                  String ksn) {
        updateDataWithKey(true, KeyCryptMode.AES, null, true, data,
                keyindex, ksn, "", MacKeyType.VERIFICATION_KEY,
                DataKeyType.DECRYPT_KEY, MacDataInputType.ASCII,
                DataInputType.HEX);

    }

    public void updateDataWithKey(int keyindex, String data,
                                  String ksn, String sign) {
        updateDataWithKey(true, KeyCryptMode.AES, KeyUsage.AES_CMAC, true,
                data, keyindex, ksn, sign,
                MacKeyType.VERIFICATION_KEY, DataKeyType.DECRYPT_KEY,
                MacDataInputType.ASCII, DataInputType.HEX);
    }

    public void updateDataWithKey(int keyindex, String data, String ksn,
                                  String sign, MacKeyType mackeyType,
                                  DataKeyType dateKeyType,
                                  MacDataInputType macDataInputType, DataInputType dataInputType) {
        updateDataWithKey(true, KeyCryptMode.AES, KeyUsage.AES_CMAC, true,
                data, keyindex, ksn, sign, mackeyType, dateKeyType, macDataInputType, dataInputType);
    }

    public void updateDataWithKey(boolean isEncrypt,
                                  KeyCryptMode cryptMode, KeyUsage usage, boolean saveKsn, String
                                          data, int keyindex, String ksn, String sign,
                                  MacKeyType mackeyType,
                                  DataKeyType dataKeyType,
                                  MacDataInputType macDataInputType, DataInputType dataInputType) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        if (!checkPosExistFlag()) {
            return;
        }
        if (keyindex < 0 || keyindex > 9) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        Log.w("sign.length()", "mac.len=" + sign.length());
        if (sign.length() <= 16) {
            this.cryptMode = cryptMode;
            this.encryptFlag = isEncrypt;
            this.keyUsage = usage;
            this.isAesEnabled = saveKsn;
            this.digestData = data;
            this.keyChecksum = sign;
            this.keyLabel = ksn;
            this.keyIndex = keyindex;
            this.macKeyType = mackeyType;
            this.dataKeyType = dataKeyType;
            this.macDataInputType = macDataInputType;
            this.dataInputType = dataInputType;
        } else {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_DATA_WITH_KEY);
    }

    public void updateWorkKeyExtended(String workingKey, String workingKeyKcv) {
        updateWorkKeyExtended(workingKey, workingKeyKcv, workingKey, workingKeyKcv, workingKey, workingKeyKcv);
    }

    public void updateWorkKeyExtended(String pikKey, String pikKcv, String tdKey, String tdKcvkey, String macKey, String macKcvKey) {

        Hashtable kvc_sn_hashtable = deviceHelper.getKeyCheckValueInfo(pos);
        Hashtable<String, String> resultHashtable = new Hashtable<String, String>();
        String dukpt = (String) kvc_sn_hashtable.get("");
        String ksn = (String) kvc_sn_hashtable.get("");
        String besn = (String) kvc_sn_hashtable.get("");
        String bsn = (String) kvc_sn_hashtable.get("");
        resultHashtable
                .put("", dukpt);
        resultHashtable
                .put("", ksn);
        resultHashtable
                .put("", besn);
        resultHashtable
                .put("", bsn);
        if (!connectPosWithRetry(1) || !checkPosExistFlag() || TextUtils.isEmpty(pikKey) || TextUtils.isEmpty(pikKcv) || TextUtils.isEmpty(tdKey) || TextUtils.isEmpty(tdKcvkey) || TextUtils.isEmpty(macKey) || TextUtils.isEmpty(macKcvKey)) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
            return;
        }
        pikKcv = pikKcv.concat(tdKcvkey).concat(macKcvKey);
        for (char item : pikKcv.toCharArray()) {
            if (!("0".equalsIgnoreCase(String.valueOf(item)))) {
                notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
                return;
            }
        }
        PosResponse uc;
        uc = deviceOperator.readKeyInfo(pos, commandTimeout);
        if (!checkCmdId(uc)) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
            return;
        }
        String msg = "";
        msg = Util.byteArray2Hex(uc.getBytes(0,
                uc.length()));
        String msgLenStr = msg.substring(0, 4);
        int index = 0;
        for (int k = 0; k < 4; k++) {
            index = (int) (index + Integer.parseInt(msgLenStr.substring(k, k + 1)) * Math
                    .pow(16, (3 - k)));
        }
        String dataValue = msg.substring(4, 4 + 2 * index);
        int re = sendDigitalEnvelope(pikKey, tdKey, macKey, dataValue);
        if (re == 1) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_SUCCESS, resultHashtable);
        } else {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
        }
    }

    /**
     * @param analyseDigEnvelopMode 解析加密报文的数据模式
     * @param dataInput             加密数据
     * @param timeoutSec            超时时间
     */
    public void analyseDigEnvelop(AnalyseDigEnvelopMode analyseDigEnvelopMode, String dataInput, int timeoutSec) {
        if (!checkPosExistFlag())
            return;
        this.commandTimeout = timeoutSec;
        this.analyseData = dataInput;
        this.analyseDigEnvelopMode = analyseDigEnvelopMode;
        dispatchBusinessMode(BusinessMode.BusinessMode_ANALYSE_DIG_ENVELOP);
    }

    public void setMasterKey(String key, String checkValue, int keyIndex, int time_out) {
        commandTimeout = time_out;
        if (!checkPosExistFlag())
            return;
        if (keyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (checkValue.length() == 6) {
            checkValue += "0000000000";
        }
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "0" + keyIndex;
        setUpdateFirmwareStr(keys);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }

    public void setMasterKey(int localMasterKeyIndex, int masterKeyIndex,
                             KeyCryptMode masterKeyEncryptionMode, KeyCryptMode checkValueEncryptionMode,
                             String encryptMasterKey, String masterCheckValue, int time_out) {
        commandTimeout = time_out;

        if (!checkPosExistFlag())
            return;
        if (this.keyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        int kt;
        int vt;
        if (masterKeyEncryptionMode == KeyCryptMode.DES) {
            kt = 1;
        } else {
            kt = 2;
        }
        if (checkValueEncryptionMode == KeyCryptMode.DES) {
            vt = 1;
        } else {
            vt = 2;
        }
        int ksLen = encryptMasterKey.length() / 2;
        int vsLen = masterCheckValue.length() / 2;
        String keys = "";
        keys += Util.byteArray2Hex(new byte[]{(byte) localMasterKeyIndex});
        keys += Util.byteArray2Hex(new byte[]{(byte) masterKeyIndex});
        keys += Util.byteArray2Hex(new byte[]{(byte) kt});
        keys += Util.byteArray2Hex(new byte[]{(byte) vt});
        keys += Util.byteArray2Hex(new byte[]{(byte) ksLen});
        keys += encryptMasterKey;
        keys += Util.byteArray2Hex(new byte[]{(byte) vsLen});
        keys += masterCheckValue;
        setUpdateFirmwareStr(keys);
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY_BASEKLK);
    }

    public Hashtable<String, Object> syncSetMasterKey(String key, String checkValue, int keyIndex, int time_out) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("code", false);
        result.put("errorInfo", QPOSService.Error.UNKNOWN);
        commandTimeout = time_out;
        if (!isServiceReady()) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()");
            disconnect("syncSetMasterKey");
            return result;
        }
        if (keyIndex >= 5) {
            result.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            Tip.w("QPOSService syncSetMasterKey() disConnect()222");
            disconnect("syncSetMasterKey222");
            return result;
        }
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "0" + keyIndex;
        setUpdateFirmwareStr(keys);
        PosCommand command = new PosCommand(16, 226, time_out, Util.HexStringToByteArray(getUpdateFirmwareStr()));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(time_out);
        if (!syncCheckCmdId(response, result)) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()333");
            disconnect("syncSetMasterKey333");
            return result;
        }
        if (response.result() == 0) {
            result.put("code", true);
            Tip.w("QPOSService syncSetMasterKey() disConnect()444");
            disconnect("syncSetMasterKey444");
        } else if (response.result() == 8) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()555");
            disconnect("syncSetMasterKey555");
        } else {
            Tip.w("QPOSService syncSetMasterKey() disConnect()666");
            disconnect("syncSetMasterKey666");
        }
        return result;
    }


    public void setMerchantID(String merchantId, int time_out) {
        commandTimeout = time_out;
        setUpdateFirmwareStr(merchantId);
        if (isTradeFlag()) {
            deviceHelper.setMerchantId(pos, getUpdateFirmwareStr(), time_out);
        } else {
            if (!checkPosExistFlag())
                return;
            dispatchBusinessMode(BusinessMode.BusinessMode_SET_MerchantID);
        }
    }
    public void setVendorID(String vendorID, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        this.vendorId = vendorID;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_VENDORID);
    }
    public void setTerminalID(String terminalId, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        setUpdateFirmwareStr(terminalId);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_TerminalID);
    }

    public void setTerminalMerchantID(String terminalId, String merchantId, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_TerminalMerchantID);
    }

    public void getInputAmount(String type, int limitLength, String DisplayStr, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        int typeLen = 0;
        if (type == null || "".equals(type)) {
            type = "";
        } else {
            int typeMsgLen = Util.byteArray2Hex(type.getBytes())
                    .length();
            typeLen = typeMsgLen / 2;
        }
        String typeLenStr = Util.byteArray2Hex(new byte[]{(byte) typeLen});
        String calrType = typeLenStr
                + Util.byteArray2Hex(type.getBytes());
        String limitLengthStr = Util
                .byteArray2Hex(new byte[]{(byte) limitLength});
        String newline = calrType + limitLengthStr;
        int length;
        try {
            length = DisplayStr.getBytes().length;
            String calrDisplay = Util.byteArray2Hex(new byte[]{(byte) length})
                    + Util.byteArray2Hex(DisplayStr.getBytes(""));

            newline += calrDisplay;
        } catch (UnsupportedEncodingException e) {

        }

        setUpdateFirmwareStr(newline);
        dispatchBusinessMode(BusinessMode.BusinessMode_Get_Input_Amount);
    }




    public void setSystemDateTime(String dataTime, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;

        String tempdt = Util.byteArray2Hex(dataTime.getBytes());
        setUpdateFirmwareStr(tempdt);
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_SystemDateTime);
    }

    @Override
    public void powerOnNFC(boolean isEncrypt, int time_out) {
        commandTimeout = time_out;
        isFelicaEnabled = isEncrypt;
        dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_NFC);
    }

    public void powerOnCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        cardApdu = "";
        cardOperType = "00";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void powerOffCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        cardApdu = "";
        cardOperType = "01";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void searchCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        cardApdu = "";
        cardOperType = "02";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void readCard(CardsType type, String apdu, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        cardApdu = apdu;
        cardOperType = "03";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void checkCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        cardApdu = "";
        cardOperType = "04";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }
    /**
     * send command to read NFC tag
     *
     * @param apduData      hexString format APDU query command
     * @param time_out time
     */
    @Override
    public void sendApduByNFC(String apduData, int time_out) {
        if (apduData == null || "".equals(apduData)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.commandTimeout = time_out;
        this.apduData = apduData;
        dispatchBusinessMode(BusinessMode.BusinessMode_SEND_APDU_NFC);
    }

    public String syncSendApduByNFC(String apduData, int time_out) {
        if (apduData == null || "".equals(apduData)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }
        commandTimeout = time_out;
        this.apduData = apduData;
        PosCommand command = new PosCommand(23, 16, time_out, Util.HexStringToByteArray(apduData));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(time_out);
        if (!checkCmdId(response)) {
            disconnect("syncSendApduByNFC");
            return null;
        }
        byte status = response.getByte(0);
        int dataLen = 0;
        if (status == 0) {
            disconnect("syncSendApduByNFC");
            return null;
        }
        Tip.w("Read: " + Util.byteArray2Hex(response.getRawBytes()));
        dataLen = Util
                .byteArrayToInt(new byte[]{response.getByte(1)});
        dataLen = Util
                .byteArrayToInt(new byte[]{response.getByte(2)});
        if (status == 0x11) {
            dataLen += 0xff;
        }
        byte[] data = response.getBytes(3, dataLen);
        String finalData = Util.byteArray2Hex(data);
        disconnect("syncSendApduByNFC");
        return finalData;
    }

    /**
     * power off NFC
     *
     * @param time_out time
     */
    @Override
    public void powerOffNFC(int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        dispatchBusinessMode(BusinessMode.BusinessMode_POWER_OFF_NFC);
    }

    public void powerOnFelica(int time_out) {
        doFelicaOp(FelicaOpMode.POWER_ON, null, time_out);
    }

    private static final int default_packet_length = 80;
    private int err = -1000;
    private String emvRandom = "";
    private String emvTransactionTime = "";
    private String extraParam = "";
    private boolean isH = false;
    private String receivedCmdStr = "";
    private String felicaDataStr;
    private int macKeyLen;
    private int algType;
    private boolean posSelfTestRuning = false;
    private PosSelfTestCommand posSelfTestCmd;

    public enum MACCryptMode{
        DES_CBC,
        DES_ECB
    }

    public void powerOffFelica(int timeOut){
        // Power-off carries no parameters, so the payload is null.
        doFelicaOp(FelicaOpMode.POWER_OFF,null,timeOut);
    }

    public void sendApduByFelica(String paras,int timeOut){
        doFelicaOp(FelicaOpMode.SEND_APDU,paras,timeOut);
    }

    public void doFelicaOp(FelicaOpMode mode, String paras, int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;

        this.felicaParams = paras;

        this.felicaOpMode = mode;

        dispatchBusinessMode(BusinessMode.BusinessMode_DO_FELICA_OP);
    }

    public void getMagneticTrackPlaintext(int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        dispatchBusinessMode(BusinessMode.BusinessMode_getMagneticTrackPlaintext);
    }

    /**
     * Bluetooth configuration. The paras argument is not sent; the request body is fixed.
     */
    public void updateBluetoothConfig(String paras, int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        setUpdateFirmwareStr("0000");
        dispatchBusinessMode(BusinessMode.BusinessMode_4011);
    }

    /**
     * Sends the data as hex, padded with zero bytes to a multiple of 8.
     */
    public void cbc_mac(
            int keyLen,
            int algorithmType,
            int operatorType,
            String data,
            int timeout) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.macOperatorType=operatorType;
        String str=data;
        // The pad count uses the character count of data, which equals the default-charset byte
        // count hex-encoded below only for single-byte text. "ABCDEFGHIJ" has 10 characters: 10 %
        // 8 = 2, padLen 6, six "00" follow, giving 16 bytes.
        int padLen= str.length()%8;
        padLen=8-padLen;
        StringBuilder sb=new StringBuilder();
        byte[] srcByte = str.getBytes();
        sb.append(Util.byteArray2Hex(srcByte));
        // padLen is 8 only when the length is already a multiple of 8, empty data included; then
        // nothing is appended, so a whole block of zeros is never added.
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        Tip.d("str==================================="+sb.toString());
        setUpdateFirmwareStr(sb.toString());

        dispatchBusinessMode(BusinessMode.BusinessMode_CBC_MAC);
    }
   public void cbc_macAll(
           int keyLen,
           int algorithmType,
           int operatorType,
           String data,
           int timeout)
   {
       // While the trade flag is set the MAC goes straight to the MAC processor, skipping the
       // device check and the business-mode dispatch; otherwise it is queued as
       // BusinessMode_CBC_MAC.
       if(isTradeFlag()){
           cbc_macNocheck(keyLen,algorithmType,operatorType,data,timeout);
       }else{
           cbc_mac(keyLen,algorithmType,operatorType,data,timeout);
       }
   }
    public void cbc_mac_cnAll( int keyLen,
                         int algorithmType,
                         int operatorType,
                         String data,
                         int timeout)
    {
        // Same choice as cbc_macAll, for data that is already hex.
        if(isTradeFlag()){
            cbc_macNocheck_cn(keyLen,algorithmType,operatorType,data,timeout);
        }else{
            cbc_mac_cn(keyLen,algorithmType,operatorType,data,timeout);
        }
    }

    /**
     * Same as cbc_mac, without the device check, sent directly through the MAC processor.
     */
    public void cbc_macNocheck(
           int keyLen,
           int algorithmType,
           int operatorType,
           String data,
           int timeout) {
        // These fields are set even though the direct path hands its arguments to calculateMac
        // itself, so they always hold the last MAC request.
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.macOperatorType=operatorType;
        String str=data;
        int padLen= str.length()%8;
        padLen=8-padLen;
        StringBuilder sb=new StringBuilder();
        byte[] srcByte = str.getBytes();
        sb.append(Util.byteArray2Hex(srcByte));
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        deviceHelper.calculateMac(pos,keyLen,algorithmType,operatorType,sb.toString(),timeout);

    }

    /**
     * The data is already hex; it is padded with zero bytes to a multiple of 8.
     */
    public void cbc_mac_cn(int keyLen, int algorithmType, int operatorType, String hexData, int timeout){
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.macOperatorType=operatorType;
        String str=hexData;
        // Length is counted in bytes, two hex characters each. "0102030405" is 5 bytes: 5 % 8 = 5,
        // padLen 3, "000000" appended for 8 bytes. An odd hex length is floored by the division.
        int padLen= str.length()/2%8;
        padLen=8-padLen;
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                str=str+"00";
            }}
        Tip.d("str==================================="+str);
        setUpdateFirmwareStr(str);

        dispatchBusinessMode(BusinessMode.BusinessMode_CBC_MAC);
    }

    /**
     * There is no device check here; the padded hex is staged with setUpdateFirmwareStr and the
     * result is whatever readPinBlock returns.
     */
    public String syncCalculateMAC(int keyLen,MACCryptMode macCryptMode,QPOSService.EncryptType encryptType,String hexData, int timeout){
        this.commandTimeout = timeout;

        this.macKeyLen=keyLen;
        // DES_CBC maps to 0 and any other mode to 1; PLAINTEXT maps to 0 for macOperatorType and any
        // other type to 1.
        this.algType=macCryptMode==MACCryptMode.DES_CBC?0x00:0x01;
        this.macOperatorType=encryptType==QPOSService.EncryptType.PLAINTEXT?0x00:0x01;
        String str=hexData;
        // For hex text the default-charset byte count equals the character count, so this pads the
        // same way as cbc_mac_cn.
        int padLen= str.getBytes().length/2%8;
        padLen=8-padLen;
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                str=str+"00";
            }}
        Tip.d("str==================================="+str);
        setUpdateFirmwareStr(str);
       return readPinBlock();
    }

    /**
     * Same as cbc_mac_cn, without the device check, sent directly through the MAC processor.
     */
    public void cbc_macNocheck_cn(int keyLen, int algorithmType, int operatorType,String hexData, int timeout) {
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.macOperatorType=operatorType;
        String str=hexData;
        // Same padding as cbc_mac_cn; the padded hex goes to calculateMac instead of being
        // dispatched.
        int padLen= str.length()/2%8;
        padLen=8-padLen;

        StringBuilder sb=new StringBuilder();
        sb.append(str);
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        deviceHelper.calculateMac(pos,keyLen,algorithmType,operatorType,sb.toString(),timeout);

    }

    public void readBusinessCard(
                                 String cardType,
                                 String addressBeg,
                                 int dataLen,
                                 String CLFBuzzparaString,
                                 int vender_id,
                                 int timeOut) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        // Request layout: "0000", card type, "02", vendor id, parameter length and bytes, "00",
        // start address, then the read length.
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");
        sb.append(Util.byteArray2Hex(Util.IntToHex2(vender_id)));
        int len;
        String b;
        if(CLFBuzzparaString!=null&&!CLFBuzzparaString.equals("")){
            len=CLFBuzzparaString.length()/2;
            b=CLFBuzzparaString;
        }else{
            len=0;
            b="";
        }
        // The length byte counts hex pairs of the optional parameter and must stay at most 255,
        // since the cast keeps only the low 8 bits: 300 bytes would be written as 44. A null or
        // empty parameter gives length 0 and no bytes.
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);
        sb.append("00");
        sb.append(addressBeg);
        sb.append(Util.byteArray2Hex(Util.IntToHex2(dataLen)));



        setUpdateFirmwareStr(sb.toString());

        dispatchBusinessMode(BusinessMode.BusinessMode_READ_BUSINESS_CARD);
    }

    public void writeBusinessCard(
                                  String cardType,
                                  String addressBeg,
                                  String data,
                                  String CLFBuzzparaString,
                                  boolean isUpdatePinFlag,
                                  int vender_id,
                                  int timeOut) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        // Same layout as readBusinessCard up to the parameter, then a PIN-update flag byte before
        // "00", the address, the data length and the data.
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");
        sb.append(Util.byteArray2Hex(Util.IntToHex2(vender_id)));
        int len;
        String b;
        if(CLFBuzzparaString!=null&&!CLFBuzzparaString.equals("")){
            len=CLFBuzzparaString.length()/2;
            b=CLFBuzzparaString;
        }else{
            len=0;
            b="";
        }
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);
        // 01 when the PIN is to be updated while writing
        if(isUpdatePinFlag){
            sb.append("01");
        }else{
            sb.append("00");
        }
        sb.append("00");
        sb.append(addressBeg);
        int datalen;
        String dataStr;
        if(data!=null&&!data.equals("")){
            // Data is hex, so its length is halved; null or empty data sends a zero length and no
            // bytes.
            datalen=data.length()/2;
            dataStr=data;
        }else{
            datalen=0;
            dataStr="";
        }
        sb.append(Util.byteArray2Hex(Util.IntToHex2(datalen)));
        sb.append(dataStr);

        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_WRITE_BUSINESS_CARD);
    }

    /**
     * @return the response data as hex, or "" on failure
     */
    public String syncReadBusinessCard(String cardType, String addressBeg,int dataLen, String CLFbuzzPara,int VENDERID, int timeOut){
        if (!checkPosExistFlag()) return "";
        this.commandTimeout = timeOut;
        String response = "";
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");

        sb.append(Util.byteArray2Hex(Util.IntToHex2(VENDERID)));

        int len;
        String b;
        if(CLFbuzzPara!=null&&!CLFbuzzPara.equals("")){
            len=CLFbuzzPara.length()/2;
            b=CLFbuzzPara;
        }else{
            len=0;
            b="";
        }

        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);

        sb.append("00");
        sb.append(addressBeg);
        sb.append(Util.byteArray2Hex(Util.IntToHex2(dataLen)));


        boolean flag = false;
        if (connectPosWithRetry(1)) {
            byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
            // Command 23/64 reads; the write variant uses 23/80.
            PosCommand req = new PosCommand(23, 64, timeOut, byt_Req);
            pos.sendCommand(req);
            PosResponse rsp = pos.receiveResponse(timeOut);
            flag = checkCmdId(rsp);
            Tip.w("QPOSService syncReadBusinessCard() disConnect()");
            // The link is closed before the status is examined, so every path after a successful
            // connect disconnects. Data is returned only when the response passes checkCmdId and
            // its status is 0.
            disconnect("syncReadBusinessCard");
            if (flag) {
                if (0 == rsp.getStatus()) {
                    response = Util.byteArray2Hex(rsp.getData(0, rsp.getDataLength()));
                }
            }
        }
        return response;
    }

    /**
     * @return 0 on success, -1 on failure
     */
    public int syncWriteBusinessCard(String cardType
            , String addressBeg
            ,String data
            ,String CLFbuzzPara
            , boolean isUpdatePinFlag
            ,int VENDERID
            , int timeOut){
        if (!checkPosExistFlag()) return -1;
        this.commandTimeout = timeOut;
        int response = -1;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");

        sb.append(Util.byteArray2Hex(Util.IntToHex2(VENDERID)));

        int len;
        String b;
        if(CLFbuzzPara!=null&&!CLFbuzzPara.equals("")){
            len=CLFbuzzPara.length()/2;
            b=CLFbuzzPara;
        }else{
            len=0;
            b="";
        }
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);

        if(isUpdatePinFlag){
            sb.append("01");
        }else{
            sb.append("00");
        }
        sb.append("00");
        sb.append(addressBeg);
        int datalen;
        String dataStr;
        if(data!=null&&!data.equals("")){
            datalen=data.length()/2;
            dataStr=data;
        }else{
            datalen=0;
            dataStr="";
        }
        sb.append(Util.byteArray2Hex(Util.IntToHex2(datalen)));
        sb.append(dataStr);
        boolean flag = false;
        if (connectPosWithRetry(1)) {
            byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
            PosCommand req = new PosCommand(23, 80, timeOut, byt_Req);
            pos.sendCommand(req);
            PosResponse rsp = pos.receiveResponse(timeOut);
            flag = checkCmdId(rsp);
            Tip.w("QPOSService syncWriteBusinessCard() disConnect()");
            disconnect("syncWriteBusinessCard");
            if (flag) {
                if (0 == rsp.getStatus()) {
                    response = 0;
                }
            }
        }

        return response;
    }

    /**
     * @return 0 on success, -1 if there was no valid response, -2 if the device reported a failure
     */
    public int syncPowerOnZRCard(int vender_id,int cardType,int timeOut) {
        if (!checkPosExistFlag()) return -1;
        this.commandTimeout = timeOut;
        int response = -1;
        boolean flag = false;
        // -1 covers a missing device, a failed connect and a response rejected by checkCmdId; -2
        // is kept for a device status other than 0.
        if (!connectPosWithRetry(1)) {
            return response;
        }
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(Util.IntToHex(vender_id)));
        sb.append(Util.byteArray2Hex(Util.IntToHex(cardType)));
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 99, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp=pos.receiveResponse(timeOut);
        flag = checkCmdId(rsp);
        Tip.w("QPOSService syncStartPowerWithVender() disConnect()");
        disconnect("syncStartPowerWithVender");
        if (!flag) {
            return response;
        }
        if (0 == rsp.getStatus()) {
            response = 0;
        } else {
            response = -2;
        }
        return response;
    }

    public int syncResetZRCard(int vender_id,int cardType,int timeOut) {
        return 0;
    }

    public void confirmAmount(String amount,
                              int timeOut
    ) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        if(amount!=null&&!amount.equals("")){
            int len=amount.length();
            try {
                // The length byte is the character count while the body is GBK-encoded; the two
                // agree for ASCII amounts such as digits. A trailing "00" ends the text in both
                // branches.
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(amount.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }

        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
            sb.append("00");
        }
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_Confirm_Amount);
    }

    public void getPin(int encryptType,
                       int keyIndex,
                       int maxLen,
                       String typeFace,
                       String cardNo,
                       String data,
                       int waitPinTime,
                       int timeout) {
        sendPinRequest(encryptType,keyIndex,maxLen,typeFace,cardNo, data, waitPinTime,timeout);
    }

    public void getPin(int encryptType,
                       int keyIndex,
                       int maxLen,
                       String typeFace,
                       String cardNo,
                       String data,
                       int timeout) {
        sendPinRequest(encryptType,keyIndex,maxLen,typeFace,cardNo, data, 0,timeout);
    }

    /**
     * Card number and data are only sent when a prompt text is given.
     */
    void sendPinRequest(int encryptType,
                        int keyIndex,
                        int maxLen,
                        String typeFace,
                        String cardNo,
                        String data,
                        int waitPinTime,
                        int timeout) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;

        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(new byte[]{(byte)encryptType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) keyIndex}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) maxLen}));

        if(typeFace!=null&&!typeFace.equals("")){
            try {
                // The +1 counts the trailing "00" terminator. "Enter PIN" is 9 bytes, so the
                // length byte is 0A, then the 9 bytes, then 00.
                int len=typeFace.getBytes("gbk").length+1;
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(typeFace.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }
        }else{
            // Setting a null prompt to "" lets the checks below skip card number and data without
            // a null test.
            typeFace="";
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append(typeFace);
        }

        // When a prompt is given, cardNo and data must be non-null: cardNo is sent as text with a
        // character-count length, data as hex with its length halved.
        if(!typeFace.equals("")){
            int datalen=cardNo.length();
            sb.append(Util.byteArray2Hex(new byte[]{(byte) datalen}));
            sb.append(Util.byteArray2Hex(cardNo.getBytes()));
        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
        }
        if(!typeFace.equals("")){
            int datalen=data.length()/2;
            sb.append(Util.byteArray2Hex(new byte[]{(byte) datalen}));
            sb.append(data);
        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
        }
        // The wait time is one byte, so values above 255 wrap; the getPin overload without it
        // sends 0.
        sb.append(Util.byteArray2Hex(new byte[]{(byte) waitPinTime}));
        Tip.w("BusinessMode_GET_PIN1071" + Util.byteArray2Hex(new byte[]{(byte) waitPinTime}));
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN1071);
    }

    public void customInputDisplay(int operationType,int displayType,int maxLen,String DisplayStr,String initiator,int timeOut) {
        // The initiator is stored before delegating and stays set even if the call below returns
        // early.
        this.initiator =initiator;
        customInputDisplay( operationType, displayType, maxLen, DisplayStr, timeOut);
    }

    /**
     * Reports INPUT_INVALID_FORMAT when the display text is empty.
     */
    public void customInputDisplay(int operationType,int displayType,int maxLen,String DisplayStr,int timeOut) {

        if (!checkPosExistFlag()) return;
        Tip.i("go to the custom display");
        this.commandTimeout = timeOut;

        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(new byte[]{(byte)operationType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) displayType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) maxLen}));

        if(DisplayStr!=null&&!DisplayStr.equals("")){
            try {
                int len=DisplayStr.getBytes("gbk").length+1;
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(DisplayStr.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }
        }else{
            // Empty display text is reported through onError and nothing is dispatched.
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_CUSTOM_INPUT_DISPLAY);
    }

    /**
     * Reads the card fields, each stored as a length byte followed by its data.
     * @return the fields by name, or null on failure
     */
    public Hashtable<String, String> syncReadZRCPUCardDelay( int timeOut){
        if (!checkPosExistFlag()) return null;
        boolean flag = false;
        if (!connectPosWithRetry(1)) {
            return null;
        }
        // This command carries no request body.
        PosCommand req = new PosCommand(23, 96, timeOut);
        pos.sendCommand(req);
        PosResponse rsp = pos.receiveResponse(timeOut);
        flag = checkCmdId(rsp);
        Tip.w("QPOSService syncReadZRCPUCardDelay() disConnect()");
        disconnect("syncReadZRCPUCardDelay");
        if (!flag) {
            return null;
        }
        if (0 == rsp.getStatus()) {
            int start=0;
            int offset;
            String userCardNO;
            String userCardType;
            String cardAreaAndcardDiv;
            String randomCode;
            String remainingBalance;
            String randomNum;
            String randomEncrypt;

            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            userCardNO=stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            userCardType= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            cardAreaAndcardDiv= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomCode= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            remainingBalance= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomNum= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomEncrypt= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));

            Hashtable<String , String> cus =new Hashtable<String, String>();


            cus.put("userCardNO", userCardNO);
            cus.put("userCardType", userCardType);
            cus.put("cardAreaAndcardDiv", cardAreaAndcardDiv);
            cus.put("randomCode", randomCode);
            cus.put("remainingBalance", remainingBalance);
            cus.put("randomNum", randomNum);
            cus.put("randomEncrypt", randomEncrypt);
            return cus;
        }
        return null;
    }

    /**
     * @return the response data as hex without its first byte, or "" on failure
     */
    public String syncBuyGasInitializeGasV(int gasV,String terminalNO,int timeOut){
        if (!checkPosExistFlag()) return "";
        boolean flag = false;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(Util.IntToHex4(gasV)));
        // terminalNO is appended as hex text as given, after the gas volume from IntToHex4.
        sb.append(terminalNO);
        if (!connectPosWithRetry(1)) {
            return "";
        }
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 97, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp = pos.receiveResponse(timeOut);
        flag = checkCmdId(rsp);
        disconnect("syncBuyGasInitializeGasV");
        if (!flag) {
            return "";
        }
        String payordersToCPU="";
        if (0 == rsp.getStatus()) {

            String aString= Util.byteArray2Hex(rsp.getData(0,rsp.getDataLength()));
            try {
                // Drops the first response byte (two hex characters). A response shorter than that
                // makes substring throw, which is caught and returns "".
                payordersToCPU=aString.substring(2,aString.length());
            }catch (Exception e){
                return "";
            }
            return payordersToCPU;
        }
        return payordersToCPU;
    }

    public boolean syncBuyGasDate(String toWriteOrdersCPUResult,String mackey,String randomCode,int timeOut){
        if (!checkPosExistFlag()) return false;
        boolean flag = false;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        // The three arguments are hex strings joined in this order with no length fields between
        // them.
        sb.append(toWriteOrdersCPUResult);
        sb.append(mackey);
        sb.append(randomCode);
        if (!connectPosWithRetry(1)) {
            return false;
        }
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 98, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp = pos.receiveResponse(timeOut);
        flag = checkCmdId(rsp);
        disconnect("syncBuyGasDate");
        if (!flag) {
            return false;
        }
        if (0 == rsp.getStatus()) {
            return true;
        }
        return false;
    }

    public void iccCashBack(String transactionTime,String random) {
        // Clears the trade flag before requesting cash-back data; the other ICC requests leave it
        // unchanged.
        setTradeFlag(false);
        getIccEmvData(transactionTime,random,"02");
    }

    public void getIccCardNo(String transactionTime) {
        // Without a caller-supplied random value these requests send the fixed "123"; the third
        // argument selects the operation.
        getIccEmvData(transactionTime,"123","01");
    }

    public void getIccCardNumber(String transactionTime) {
        getIccEmvData(transactionTime,"123","06");
    }

    public void getHolderNameAndServiceCode(String transactionTime) {
        getIccEmvData(transactionTime,"123","04");
    }

    public void getMIccCardData(String transactionTime) {
        getIccEmvData(transactionTime,"123","05");

    }

    public void getHolderNameAndServiceCode(String transactionTime,String random) {
        getIccEmvData(transactionTime,random,"04");
    }

    public void getTrack2Ciphertext(String transactionTime) {
        getIccEmvData(transactionTime,"123","03");
    }

    public void getTrack2Ciphertext(String transactionTime,String random) {
        getIccEmvData(transactionTime,random,"03");
    }

    public void getIccCardNo(String transactionTime,int timeOut) {
        // This one sets the request fields itself and dispatches only when resetPosStatus returns
        // true.
        if (resetPosStatus()) {
            this.randomNumber = "123";
            this.apduHeader = transactionTime;
            this.cardOperation = "01";
            dispatchBusinessMode(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
        }
    }
    private static final int DEFAULT_LENGTH = 80;

    public void inquireECQAmount(String transactionTime) {
        getIccEmvData(transactionTime, "123", "00");
    }

    public void getPin(String transactionData) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.apduHeader = transactionData;
        // Null or empty data still dispatches GET_PIN. Only non-empty data longer than 24
        // characters is rejected.
        if (transactionData != null && !"".equals(transactionData)) {
            if (this.apduHeader.length() > 24) {
                this.onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            } else {
                this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
            }
        } else {

            this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
        }

    }

    public void getPin(String transactionData, int len) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.apduHeader = transactionData;
        this.commandTimeout = this.commandTimeout;
        // len reaches the dispatched mode through batchNumber.
        this.batchNumber = len;
        if (transactionData != null && !"".equals(transactionData)) {
            if (this.apduHeader.length() > 24) {
                this.onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            } else {
                this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
            }
        } else {

            this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
        }

    }

    protected QPOSService.DoTradeMode getDoTradeMode() {
        return this.doTradeMode;
    }

    private boolean judgeDebitOrCreditFlag = false;

    public void setJudgeDebitOrCreditFlag(boolean flag) {
        this.judgeDebitOrCreditFlag = flag;
    }

    public void setDoTradeMode(QPOSService.DoTradeMode dotrademode) {
        // The debit-or-credit flag overrides whatever mode the caller asks for, until the flag is
        // cleared.
        if (judgeDebitOrCreditFlag) {
            this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = dotrademode;
        }
    }

    public void saveUserData(int offset, String userData) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (userData != null && !"".equals(userData)) {
            // Data must be non-empty and of even length. The offset and data reach the dispatched
            // mode through balanceAmount and cardholderName.
            if (userData.length() % 2 == 0) {
                this.cardholderName = userData;
                this.balanceAmount = offset;
                this.dispatchBusinessMode(BusinessMode.BusinessMode_SAVE_USER_DATA);
            } else {
                this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public void readUserData(int offset, int size) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Offset and size reach the dispatched mode through balanceAmount and customParamSize.
        this.balanceAmount = offset;
        this.customParamSize = size;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_USER_DATA);
    }

    public void updateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (emvAppCfg != null && !"".equals(emvAppCfg)) {
            if (emvAppCfg.length() % 2 == 0) {
                if (emvCapkCfg != null && !"".equals(emvCapkCfg)) {
                    if (emvCapkCfg.length() % 2 == 0) {
                        // Both configs reach the dispatched mode in one field, joined by ",". Each
                        // must be non-empty and of even length, or INPUT_INVALID_FORMAT is raised.
                        this.cardholderName = emvAppCfg + "," + emvCapkCfg;
                        this.dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EMV_CONFIG);
                    } else {
                        this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    }

                } else {
                    this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                }

                return;
            } else {
                this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public Hashtable<String, Object> syncUpdateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        Hashtable hashtable = new Hashtable<>();
        // These defaults are returned when a step fails without setting its own error. A failed
        // connect also returns code FALSE with errorInfo UNKNOWN.
        hashtable.put("code", Boolean.FALSE);
        hashtable.put("errorInfo", QPOSService.Error.UNKNOWN);
        if(!isServiceReady()){
            hashtable.put("errorInfo", QPOSService.Error.DEVICE_BUSY);
            return hashtable;
        }
        if (emvAppCfg != null && !"".equals(emvAppCfg)) {
            if (emvAppCfg.length() % 2 == 0) {
                if (emvCapkCfg != null && !"".equals(emvCapkCfg)) {
                    if (emvCapkCfg.length() % 2 == 0) {
                        this.cardholderName= emvAppCfg + "," + emvCapkCfg;

                        if(!connectPosWithRetry(1)){
                            return hashtable;
                        }

                        // A comma inside either input would split into more parts; only the first
                        // two are used.
                        String[] tmp = this.cardholderName.split(",");
                        this.balanceAmount = 0;
                        // The CAPK segment is saved only when the APP segment save succeeds. After
                        // that, code is set TRUE whatever either save returned.
                        if((customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, tmp[0]))){
                            this.balanceAmount = 0;
                            customParamSaver.writeCustomParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, tmp[1]);
                        }
                        hashtable.put("code", Boolean.TRUE);
                        hashtable.put("content", "");
                        disconnect("syncUpdateEmvConfig");
                    } else {
                        hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
                    }

                } else {
                    hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
                }

                return hashtable;
            } else {
                hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
        }

        return hashtable;
    }

    public boolean syncGenerateQRCode(String key, String value, int timeout) {
        if(!reconnectPos(1)){
            return false;
        }
        if (!isServiceReady()) {
            return false;
        }
        int keyLen = 0;
        String keyStr ="";
        if(key != null && !"".equals(key)){
            keyLen = key.length() ;
            keyStr = key;
        }
        // Payload is "0000", the key length, the key as UTF-8, the value length, then the value
        // bytes. Lengths come from String.length(), so they equal the byte counts only when each
        // character encodes to one byte. A null or empty key or value sends a zero length and no
        // bytes.
        String totalData = "0000";
        try {
            totalData += Util.byteArray2Hex(Util.IntToHex2(keyLen))+Util.byteArray2Hex(keyStr.getBytes("UTF-8"));
        }catch (UnsupportedEncodingException e){
        }

        int valueLen = 0;
        String valueStr ="";
        if(value != null && !"".equals(value)){
            valueLen = value.length() ;
            valueStr = value;
        }

        // The value bytes use the platform default charset, not UTF-8 as the key does.
        totalData = totalData+Util.byteArray2Hex(Util.IntToHex(valueLen))+Util.byteArray2Hex(valueStr.getBytes());

        PosCommand posCmd = new PosCommand(0x41,0x80,timeout,Util.HexStringToByteArray(totalData));
        pos.sendCommand(posCmd);
        PosResponse response = pos.receiveResponse(timeout);
        boolean res =  checkCmdId(response);
        disconnect("syncGenerateQRCode");
        return res;
    }


    public void readEmvAppConfig() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_EMV_APP_CONFIG);
    }

    public void readEmvCapkConfig() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_EMV_CAPK_CONFIG);
    }

    public void setOpenReceiver(boolean flag) {
        // Without a device object this call does nothing.
        if (pos == null) {
            return;
        }
        pos.setReceiver(flag);
    }

    public void getMPUCardInfo() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_MPU_CARD_INFO);
    }

    @Override
    public void powerOnIcc() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_ICC);
    }
    public void powerOnIcc(String encryptType, String cardType) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Both values are stored for the dispatched POWER_ON_ICC mode.
        this.iccPowerOnEncryptType = encryptType;
        this.iccPowerOnCardType = cardType;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_ICC);
    }

    @Override
    public void powerOffIcc() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_OFF_ICC);
    }

    @Override
    public void sendApdu(String apduString) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (apduString != null && !"".equals(apduString)) {
            this.apduData = apduString;
            this.dispatchBusinessMode(BusinessMode.BusinessMode_SEND_APDU);
        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public String syncSendApdu(String apduString){
        if (apduString == null || "".equals(apduString)) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }

        // Every send waits 200 ms first. An interrupt cuts the wait short and is ignored.
        try{
            Thread.sleep(200L);
        }catch (InterruptedException e){

        }
        PosCommand posCommand = new PosCommand(0x16,0x70,30,Util.HexStringToByteArray(apduString));
        pos.sendCommand(posCommand);
        PosResponse response = pos.receiveResponse(30);
        if (!checkCmdId(response)) {
            disconnect("syncSendApdu");
            return null;
        }
        // Response layout is [status][second byte][length][APDU response bytes]. Status 0 returns
        // null. After the command is sent, every exit closes the link.
        byte[] statusLen = new byte[1];
        statusLen[0] = response.getByte(0);
        int status = Util.byteArrayToInt(statusLen);
        if(status == 0){
            disconnect("syncSendApdu");
            return null;
        }

        // All three header bytes must be present before bytes 1 and 2 are read.
        if (response.getDataLength() < 3) {
            disconnect("syncSendApdu");
            return null;
        }
        statusLen = new byte[1];
        statusLen[0] = response.getByte(1);
        int apduLen1 = Util.byteArrayToInt(statusLen);

        statusLen = new byte[1];
        statusLen[0] = response.getByte(2);
        int apduLen2 = Util.byteArrayToInt(statusLen);

        // Status 0x11 or 0x12 extends the one-byte length by 0xff. A length byte of 0x10 then
        // gives 16 + 255 = 271 data bytes.
        if( status == 0x11 || status == 0x12){
            apduLen2 += 0xff;
        }
        int resLen = apduLen2;
        if (!isWithinResponse(3, resLen, response.getDataLength())) {
            disconnect("syncSendApdu");
            return null;
        }
        String resData = Util.byteArray2Hex(response.getBytes(3, resLen));
        disconnect("syncSendApdu");
        return resData;
    }

    public Boolean sendCVV(String cvvString) {
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return Boolean.FALSE;
            }
            if(!connectPosWithRetry(1)){
                return Boolean.FALSE;
            }
        }
        if(cvvString == null){
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return Boolean.FALSE;
        }
        cvvString = Util.convertAscIIStringToHex(cvvString);

        // Payload is "0000", "01", one byte with the CVV length in bytes, then the CVV as ASCII
        // hex. For "123" the hex is 313233 and the length is 3, so the payload is 00000103313233.
        // The byte cast keeps only the low 8 bits, so the CVV must stay under 256 characters.
        String str = "0000" + "01" + Util.byteArray2Hex(new byte[]{((byte) (cvvString.length() / 2))}) + cvvString;
        PosCommand posCommand = new PosCommand(0x16,0x3f,10,Util.HexStringToByteArray(str));

        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.receiveResponse(5);
        if (!checkCmdId(posResponse)) {
            return Boolean.FALSE;
        }

        // As in the other trade calls, the link stays open while the trade result is ICC.
        if (this.doTradeResult != QPOSService.DoTradeResult.ICC) {
            this.disconnect("sendCVV");
        }

        // The CVV counts as accepted only when the device result is 0.
        if (posResponse.getResult() == 0) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }



    public void getRsaResult(String apduString, int timeout) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (apduString != null && !"".equals(apduString)) {
            this.apduData = apduString;
            // The timeout stays in commandTimeout after this call.
            this.commandTimeout = timeout;
            this.dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_RSA);
        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public String sendApdu(String apduString, int timeout) {
        if (apduString == null || "".equals(apduString)) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }

        Tip.i("sendApdu  -----1");
        return this.sendApduSync(apduString, timeout);
    }








    public void setShutDownTimeOnConnected(int time) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.shutdownTimeOnConnected = time;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED);
    }

    @Override
    public void getShutDownTimeOnConnected() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED);
    }

    public void doTradeNoPinpad(int timeout){
        // isDefaultMode is static, so this choice applies to every instance until it is changed.
        isDefaultMode = false;
        doCheckCard(timeout);
    }
    public void setPinPadFlag(boolean isPinPad){
        isDefaultMode = isPinPad;
    }
    public void doTrade() {
        this.doTrade(60);
    }

    @Override
    public Hashtable<String, String> getICCTag(int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        String cardtag = null;
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        // The request is "00", two zero fields, the tag count, then the tags, or "00" when none
        // are given.
        String order = "00"  + Util.byteArray2Hex(Util.IntToHex(0));
        order = order + Util.byteArray2Hex(Util.IntToHex(0));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        // A missing or failed response leaves the table without "tlv".
        if (posResponse != null && posResponse.getResult() == 0) {
            cardtag = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            hashtable.put("tlv", cardtag);
        }
        return hashtable;
    }

    public Hashtable<String, String> doGetEncryptDataBlock(int keyIndex){
        Hashtable hashtable = new Hashtable<>();
        // During a trade the link is already up, so the existence check and connect run only
        // outside a trade.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }

        // Only key indexes 0 to 9 are sent; any other index returns an empty table.
        if(keyIndex < 0 || keyIndex > 9){
            return hashtable;
        }

        byte[] data = new byte[]{(byte)keyIndex};
        PosCommand posCommand = new PosCommand(0x16,0x52,10,data);
        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.receiveResponse(10);
        if (!this.checkCmdId(posResponse)) {
            return hashtable;
        }
        // The link stays open when the trade result is ICC and is closed otherwise. A failed
        // checkCmdId has already returned before this point.
        if(this.doTradeResult != QPOSService.DoTradeResult.ICC){
            disconnect("doGetEncryptDataBlock");
        }
        // Response: format byte, then length-prefixed fields
        if (posResponse.getResult() == 0) {
            // Format 0 layout is [0][2-byte data length][data][1-byte KCV length][KCV][1-byte KSN
            // length][KSN][1-byte CRC length][CRC]. Format 1 ends after the data with [1-byte CRC
            // length][CRC]. Any other leading byte, or any field running past the data length,
            // leaves the table empty.
            int lenOffset = posResponse.getDataLength();
            int valueOffset = 0;
            if (!isWithinResponse(valueOffset, 1, lenOffset)) {
                return hashtable;
            }
            byte errorCode = posResponse.getByte(valueOffset);
            int temp = 1;
            if (errorCode == (byte) 0) {
                if (!isWithinResponse(temp, 2, lenOffset)) {
                    return hashtable;
                }
                byte[] lengthArray = posResponse.getBytes(temp, 2);
                temp += 2;
                int cardEncryptedDataBlockLength = Util.byteArrayToInt(lengthArray);
                if (!isWithinResponse(temp, cardEncryptedDataBlockLength, lenOffset)) {
                    return hashtable;
                }
                String cardEncryptedDataBlock = Util.byteArray2Hex(posResponse.getBytes(temp, cardEncryptedDataBlockLength));
                temp += cardEncryptedDataBlockLength;
                Tip.d("cardEncryptedDataBlock: " + cardEncryptedDataBlock);
                if (!isWithinResponse(temp, 1, lenOffset)) {
                    return hashtable;
                }
                errorCode = posResponse.getByte(temp);
                temp += 1;
                // Three KCV bytes are read, but the cursor moves on by the declared KCV length, so
                // both counts must fit in the response.
                if (!isWithinResponse(temp, 3, lenOffset) || !isWithinResponse(temp, errorCode, lenOffset)) {
                    return hashtable;
                }
                byte[] encryptedKeyKCV = posResponse.getBytes(temp, 3);
                temp += errorCode;
                Tip.d("encryptedKeyKCV: " + Util.byteArray2Hex(encryptedKeyKCV));
                if (!isWithinResponse(temp, 1, lenOffset)) {
                    return hashtable;
                }
                errorCode = posResponse.getByte(temp);
                temp += 1;
                if (!isWithinResponse(temp, errorCode, lenOffset)) {
                    return hashtable;
                }
                byte[] ksn = posResponse.getBytes(temp, errorCode);
                temp += errorCode;
                Tip.d("ksn: " + Util.byteArray2Hex(ksn));
                // The CRC length byte sits at temp and its bytes start at temp + 1. CRC is the
                // last field, so temp is not advanced afterwards.
                if (!isWithinResponse(temp, 1, lenOffset)
                        || !isWithinResponse(temp + 1, posResponse.getByte(temp), lenOffset)) {
                    return hashtable;
                }
                String crc = Util.byteArray2Hex(posResponse.getBytes(temp+1, posResponse.getByte(temp)));
                Tip.d("crc32: " + crc);
                hashtable.put("CardSensitiveData",cardEncryptedDataBlock);
                hashtable.put("KCV",Util.byteArray2Hex(encryptedKeyKCV));
                hashtable.put("KSN",Util.byteArray2Hex(ksn));
                hashtable.put("CRC32",crc);
            } else if (errorCode == (byte) 1) {
                if (!isWithinResponse(temp, 2, lenOffset)) {
                    return hashtable;
                }
                byte[] lengthArray = posResponse.getBytes(temp, 2);
                temp += 2;
                int cardEncryptedDataBlockLength = Util.byteArrayToInt(lengthArray);
                if (!isWithinResponse(temp, cardEncryptedDataBlockLength, lenOffset)) {
                    return hashtable;
                }
                String cardEncryptedDataBlock = Util.byteArray2Hex(posResponse.getBytes(temp, cardEncryptedDataBlockLength));
                temp += cardEncryptedDataBlockLength;
                Tip.d("cardEncryptedDataBlock: " + cardEncryptedDataBlock);
                if (!isWithinResponse(temp, 1, lenOffset)
                        || !isWithinResponse(temp + 1, posResponse.getByte(temp), lenOffset)) {
                    return hashtable;
                }
                String crc = Util.byteArray2Hex(posResponse.getBytes(temp+1, posResponse.getByte(temp)));
                Tip.d("crc32: " + crc);
                hashtable.put("CardSensitiveData",cardEncryptedDataBlock);
                hashtable.put("CRC32",crc);
            }
        }
        return hashtable;
    }





    @Override
    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "00";
        // The first byte is 02 when the format id is "0002", else 00. cardType fills the next two
        // fields, followed by the tag count, then the tags, or "00" when tags are null or empty.
        if (getFormatId() != null && "0002".equals(getFormatId())){
            order = "02";
        }
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            // On command code 0x49 the TLV comes from emvApp.fetchTlv with the request bytes, not
            // from the response data.
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.getTagValue(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
        }else {
            // Its return value is not used here.
            checkCmdId(posResponse);
        }
        return hashtable;
    }

    @Override
    public Hashtable<String, String> getICCTag(QPOSService.EncryptType encryType, int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        Tip.i("is trade in mcr = " +isTradeFlag());
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "";
        // The leading byte is 01 for ENCRYPTED (02 under format id "0002") and FF for PLAINTEXT.
        // Any other encryType, null included, sends no leading byte, which shifts every later
        // field.
        if(encryType == QPOSService.EncryptType.ENCRYPTED){
            order = "01";
            if (getFormatId() != null && "0002".equals(getFormatId())){
                order = "02";
            }
        }else if(encryType == QPOSService.EncryptType.PLAINTEXT){
            order = "FF";
        }
        order +="00";
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.getTagValue(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        }else {
            checkCmdId(posResponse);
        }
        return hashtable;
    }


    public Hashtable<String, String> getICCTagNew(QPOSService.EncryptType encryType, int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "";
        // Unlike getICCTag with an EncryptType, ENCRYPTED always sends 01, whatever the format id.
        if(encryType == QPOSService.EncryptType.ENCRYPTED){
            order = "01";
        }else if(encryType == QPOSService.EncryptType.PLAINTEXT){
            order = "FF";
        }

        order +="00";
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.getTagValue(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        }else {
            checkCmdId(posResponse);
        }
        return hashtable;
    }


    @Override
    public Hashtable<String, String> getNFCBatchData() {
        // Asks for card type 1 with zero tags and no tag list.
        return this.getICCTag(1, 0, "");
    }

    public Hashtable<String, String> getEncryptedDataBlock(int keyIndex) {
        return this.doGetEncryptDataBlock(keyIndex);
    }

    /**
     * Bounds test for reading length bytes at offset from a response of total bytes. It compares
     * length with total - offset instead of offset + length with total, so large values cannot
     * overflow int. Negative lengths fail, which matters because getByte yields a signed byte: a
     * length byte of 0x80 or above arrives negative and is rejected. With total 10 and offset 3,
     * length 7 passes and length 8 fails.
     */
    private static boolean isWithinResponse(int offset, int length, int total) {
        return offset >= 0 && length >= 0 && offset <= total && length <= total - offset;
    }

    public void doTrade(Hashtable<String, Object> config) {
        if (!checkPosExistFlag()) {
            return;
        }
        // A missing "timeout" or "keyIndex" entry throws NullPointerException on unboxing, and a
        // value of the wrong type throws ClassCastException. These fields are stored before
        // keyIndex is checked, so a rejected call still leaves them set.
        String random = ((String) config.get("random"));
        String extraData = ((String) config.get("extraData"));
        int timeout = (Integer) config.get("timeout");
        QPOSService.TransactionType transType = (QPOSService.TransactionType) config.get("transactionType");
        String currencyCode = ((String) config.get("currencyCode"));
        String terminalTime = ((String) config.get("TransactionTime"));
        int keyIndex = (Integer) config.get("keyIndex");
        this.customDisplayString = ((String) config.get("customDisplayString"));
        this.cardTradeMode = ((QPOSService.CardTradeMode) config.get("cardTradeMode"));
        this.randomNumber = random;
        this.extraData = extraData;
        this.cardInfo = Util.byteArray2Hex(new byte[]{this.getTradeTypeCode(transType)});
        this.currencyCode = currencyCode;
        // "FF" is appended to the transaction time before it is stored.
        this.terminalTime = terminalTime + "FF";

        this.keyIndex = Integer.valueOf(keyIndex);
        this.doTradeTimeout = Integer.valueOf(timeout);
        // Only key indexes of 5 or more are rejected here.
        if (this.keyIndex >= 5) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        } else {
            // setDoTradeMode turns COMMON into IS_DEBIT_OR_CREDIT while the debit-or-credit flag
            // is set.
            this.setDoTradeMode(QPOSService.DoTradeMode.COMMON);
            this.dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
        }
    }
    private String pendingExtraData = "";

    public enum PanStatus {

        DEFAULT,
        PLAINTEXT,
        ENCRYPTED
    }
    private boolean baseStart = false;
    private boolean isAddKsn;
    private boolean bluetoothInitiated = false;
    protected int delayCheckingCardTime;
    private String pinMapData;

    public void doTrade(String randomNumber, String data, int delays) {
        if (!checkPosExistFlag())
            return;
        // The random number must be exactly 6 characters.
        if (randomNumber == null || "".equals(randomNumber) || randomNumber.length() != 6) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;

        }
        this.randomNumber = randomNumber;
        this.extraData = data;
        this.cardInfo = "";
        this.currencyCode = "";
        this.doTradeTimeout = delays;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }


    public void doTrade(String terminalTime, int delays) {
        if (!checkPosExistFlag())
            return;
        if (terminalTime == null || "".equals(terminalTime) || terminalTime.length() != 14) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;

        }
        // The 14-character time plus "FF" gives 16 characters, eight hex pairs.
        this.terminalTime = terminalTime + "FF";
        this.doTradeTimeout = delays;
        this.cardInfo = "";
        this.currencyCode = "";
        this.keyIndex = 0;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    @Override
    public void doTrade(int keyIndex, int delays) {
        if (!checkPosExistFlag())
            return;
        // Only an upper bound is checked. Up to 10 is accepted.
        if (keyIndex > 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.doTradeTimeout = delays;
        this.terminalTime = "";
        this.randomNumber = "";
        this.extraData = "";
        this.cardInfo = "";
        this.currencyCode = "";
        this.keyIndex = keyIndex;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }


    @Override
    public void doCheckCard(int delays) {
        doCheckCard(delays, 0);
    }

    @Override
    public void doCheckCard(int delays, int keyIndex) {
        if (!checkPosExistFlag())
            return;
        this.keyIndex = keyIndex;
        this.doTradeTimeout = delays;
        setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    public void doTrade(final String terminalTime, final String randomNumber, final String extraData, int keyIndex,
                        int delays) {
        if (!checkPosExistFlag())
            return;
        // terminalTime and randomNumber are optional here. Their lengths are only checked when
        // they are non-empty, and an empty time is stored as just "FF".
        if (terminalTime != null && !"".equals(terminalTime) && terminalTime.length() != 14) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (randomNumber != null && !"".equals(randomNumber) && randomNumber.length() != 6) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Only an upper bound is checked. It is 5 here, where doTrade(int, int) allows up to 10.
        if (keyIndex > 5) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;

        }
        Tip.d("--------------------------------");
        this.terminalTime = terminalTime + "FF";
        this.randomNumber = randomNumber;
        this.extraData = extraData;
        this.keyIndex = keyIndex;
        this.cardInfo = "";
        this.currencyCode = "";
        doTradeTimeout = delays;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }


    /**
     * On an audio connection, volume is set only when a wired headset is plugged in.
     */
    public void setPosPresent(boolean set) {
        setPosExistFlag(set);
        if (set && pos instanceof AudioVpos) {
            if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
                setVolume(context);
            }
        }
    }


    public void setIsSaveLog(boolean isSaveLog) {
        saveLog = isSaveLog;
    }

    public boolean getIsSaveLog() {
        return saveLog;
    }

    public void setPanStatus(PanStatus status) {
        switch (status) {
            case DEFAULT:
                panStatusCode = "00";
                break;
            case PLAINTEXT:
                panStatusCode = "01";
                break;
            case ENCRYPTED:
                panStatusCode = "02";
                break;
            default:
                break;

        }
    }

    /**
     * Masking applies only while the status is "00" or "02". Each length must fit one hex digit (0
     * to 15), or the call does nothing. Front 6 and back 4 give "0364". After that the status
     * starts with "03", so later calls are ignored until setPanStatus resets it.
     */
    public void setPanMaskFormat(int frontLength, int backLength) {
        String panStatus = getPanStatus();
        if (panStatus.equals("02") || panStatus.equals("00")) {
            String hex1 = Integer.toHexString(frontLength);
            String hex2 = Integer.toHexString(backLength);
            if (hex1.length() == 1 && hex2.length() == 1) {
                panStatusCode = "03" + hex1 + hex2;
                Tip.d("setPanMaskFormat_S1:" + hex1 + "setPanMaskFormat_S2:" + hex2);

            }

        }
    }

    protected String getPanStatus() {
        return panStatusCode;
    }


    /**
     * No presence check or connect; runs on the current pos as it is.
     */
    public LinkedHashMap<Integer, String> SynVIPOSBatchSendAPDU(LinkedHashMap<Integer, String[]> batchAPDU) {
        return apduHandler.runBatchApdu(pos, batchAPDU);
    }

    /**
     * IsOpen must not be null, because unboxing it throws. When false, this method checks
     * presence, connects with one attempt and disconnects afterwards. When true, the caller keeps
     * the connection open.
     */
    public LinkedHashMap<Integer, String> SynVIPOSBatchSendAPDU(Boolean IsOpen, LinkedHashMap<Integer, String[]> batchAPDU) {
        if (!IsOpen) {
            if (!checkPosExistFlag())
                return null;
            if (!connectPosWithRetry(1))
                return null;
        }

        LinkedHashMap<Integer, String> reps = apduHandler.runBatchApdu(pos, batchAPDU);
        if (!IsOpen)
            disconnect("SynVIPOSBatchSendAPDU");
        return reps;
    }

    public void VIPOSBatchSendAPDU(LinkedHashMap<Integer, String[]> batchAPDU) {
        if (!checkPosExistFlag())
            return;
        if (batchAPDU == null) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        // The map is kept in a field and read later when the business mode runs.
        this.apduResultMap = batchAPDU;
        dispatchBusinessMode(BusinessMode.BusinessMode_VIPOS_BATCH_SEND_APDU);
    }

    @Override
    public void setDelayCheckingCardTime(int time) {
        delayCheckingCardTime = time;
    }

    @Override
    public void doTrade(int delays) {
        Tip.d("QPOSService doTrade: " + delays);
        if (!checkPosExistFlag())
            return;
        this.keyIndex = 0;
        this.doTradeTimeout = delays;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
    }

    @Override
    public void doTrade(int delayed, boolean isAddKsn) {
        this.isAddKsn = isAddKsn;
        doTrade(delayed);
    }

    /**
     * delayed becomes commandTimeout on both paths. It is also the trade timeout when no
     * card-number check is asked for.
     */
    public void doTrade(String terminalTime, int delayed, boolean isCheckCardNO) {
        commandTimeout = delayed;
        if (isCheckCardNO) {
            getIccCardNo(terminalTime);
        } else {
            doTrade(delayed);
        }

    }

    public void updateAmount(String amount) {
        this.amount = amount;
        amountChecker.amountReady();
    }


    public void setCustomTradeSound(TradeSoundType.Type type) {
        // The chosen sound type is kept in customSoundType, which playCustomSound reads.
        this.customSoundType = type.soundType;
        Tip.d("playSound set sound success");
    }

    /**
     * Plays only on models where DeviceModelUtils.needsSoundInit() is true. -1000 means no custom sound was
     * set, so tone 0 is used.
     */
    protected void playCustomSound(int paramInt) {
        if (DeviceModelUtils.needsSoundInit()) {
            if (customSoundType != -1000) {
                Tip.d("playSound  success");
                playTone(customSoundType, paramInt);
            } else
                playTone(0, paramInt);

        }
    }

    /**
     * set AES KEY
     *
     * @param AESCiphertext Transmission Key cipher
     * @param CRC CRC
     * @param time delay times
     */
    public void setAESKey(String AESCiphertext, String CRC, int time) {
        Tip.d("QPOSService setAESKeyOperation: " + time);
        if (!checkPosExistFlag())
            return;
        // The set request is the fixed prefix "00" "20", the cipher, "04" and the CRC, all as hex
        // text. getAESTransmissionKey uses "01" in the same field.
        aesCommand = "00".concat("20").concat(AESCiphertext).concat("04").concat(CRC);
        commandTimeout = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_AES_KEY);

    }

    public void getAESTransmissionKey(int time) {
        Tip.d("QPOSService setAESKeyOperation: " + time);
        if (!checkPosExistFlag())
            return;
        aesCommand = "01";
        commandTimeout = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_AES_KEY);
    }

    public void generateTransportKey(int time) {
        Tip.d("QPOSService generateTransportKey: " + time);
        if (!checkPosExistFlag())
            return;
        commandTimeout = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY);
    }

    public void doTrade(int delays, String tradeNum) {

        Tip.d("QPOSService doTrade2: " + delays);
        // Set before the presence check, so it is already true when the call returns early.
        batchIdTrade = true;
        if (!checkPosExistFlag())
            return;
        this.keyIndex = 0;
        this.doTradeTimeout = delays;
        this.batchIdHex = Util.convertAscIIStringToHex(tradeNum);
        // Length of the hex form of tradeNum. getBachidLen returns it.
        this.batchIdLength = batchIdHex.length();
        setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);

        // checkEmvUc blocks, so it runs on its own thread. On success the trade flag is cleared
        // before the trade is dispatched; otherwise TIMEOUT is reported.
        Thread queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                batchTradeReady = checkEmvUc();
                if (batchTradeReady) {
                    setTradeFlag(false);
                    dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
                } else
                    onError(QPOSService.Error.TIMEOUT);

            }
        });
        queryThread.start();

    }

    protected boolean isBatchTrade() {
        return batchIdTrade;
    }

    public int getBachidLen() {
        return batchIdLength;
    }


    /**
     * Makes one connection attempt and returns null if the service is not ready or the connect
     * fails. The trade uses the stored doTradeTimeout, amount and time fields.
     */
    public Hashtable<String, Object> syncDoTrade(int delays) {
        if (isServiceReady() == false)
            return null;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        if (!connectPosWithRetry(1))
            return null;
        // In default mode the keyboard trade path is used and the EMV handler is not reached.
        if (isDefaultMode) {
            return syncKeyboardTrade();
        }
        pendingKeyIndex = "";
        Hashtable<String, Object> emvSwiperController_reust = emvTradeHandler.syncTrade(pos, amount, doTradeTimeout,
                "", terminalTime, randomNumber, extraData, keyIndex, cardTradeMode);
        // The result map must hold a Boolean under "result", since unboxing a missing entry
        // throws. The connection is closed only when it is true.
        if ((boolean) emvSwiperController_reust.get("result")) {
            disconnect("syncDoTrade");
        }
        return emvSwiperController_reust;
    }

    /**
     * Defaults to a 60 second check with key index 0.
     */
    public void doCheckCard() {
        doCheckCard(60);
    }


    @Override
    public void getQposInfo() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_INFO);
    }

    public void syncPosVersionInfo(FirmwareStatus status, String sendvCR, int delays) {
        if (!checkPosExistFlag())
            return;
        firmwareStatus = status;
        syncAppVersion = sendvCR;
        commandTimeout = delays;
        dispatchBusinessMode(BusinessMode.BusinessMode_SYNC_VERSION_INFO);
    }


    public void getD20DeviceSPLog() {
        getSpLog(0);
    }

    public void checkDeviceTestResult() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_CHECK_DEVICE_TEST_RESULT);
    }

    @Override
    public void getQposCertificateInfo() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_CERTIFICATE_INFO);
    }

    public void setQposBluConfig(String bluParas, BLuConfigMode configMode) {
        setQposBluConfig(bluParas, configMode, 10);
    }

    public void setQposBluConfig(String bluParas, BLuConfigMode configMode, int time) {

        // Any communication mode whose name starts with "BLUETOOTH" is refused and reported as
        // false, before the presence check.
        if (getCommunicationMode().toString().startsWith("BLUETOOTH")) {
            listener.onSetPosBluConfig(false);
            return;
        }
        if (!checkPosExistFlag())
            return;
        commandTimeout = time;
        bluParams = bluParas;
        bluConfigMode = configMode;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_POS_BLU_CONFIG);
    }

    /**
     * The value goes to the reader (GET_PUBLIC_RSA) in rsaKeyIndex.
     */
    public void getRSAText(int time) {
        if (!checkPosExistFlag())
            return;
        rsaKeyIndex = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_PUBLIC_RSA);
    }

    @Override
    @Deprecated
    public void setD20Trade(boolean flag) {
        d20Trade = flag;
    }

    public void updateRSA(PublicKey rsaPK, String AID) {
        if (!checkPosExistFlag())
            return;
        try {
            // A key that is not an RSAPublicKey throws ClassCastException here. The catch swallows
            // it and nothing is sent.
            RSAPublicKey rsaKey = (RSAPublicKey) rsaPK;
            String modulus = rsaKey.getModulus().toString(16);
            String exp = rsaKey.getPublicExponent().toString(16);
            String capkTV = "01";
            updateRsaPublicKey(capkTV, 10, Util.convertAscIIStringToHex(AID), modulus, "010001");
        } catch (Exception ex) {
        }
    }

    public void generateTransportKeyByRSA(PublicKey rsaPK, int delay) throws Exception {
        if (!checkPosExistFlag())
            return;
        // A non-RSA key throws ClassCastException to the caller. toString(16) gives lowercase hex
        // without leading zeros: 65537 becomes "10001".
        RSAPublicKey rsaKey = (RSAPublicKey) rsaPK;
        rsaModulus = rsaKey.getModulus().toString(16);
        rsaExponent = rsaKey.getPublicExponent().toString(16);
        commandTimeout = delay;
        dispatchBusinessMode(BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA);
    }

    public void generateSessionKeys() {
        if (!checkPosExistFlag())
            return;
        // The key length code is "03" or "04" depending on the flag set through
        // setGenerateSessionFlag. The key index is "0A" either way.
        if (!generateSessionFlag) {
            String keyIndex = "0A";
            String keyLen = "03";
            dispatchGenerateSessionKeys(keyLen, keyIndex, "", "", "");
        } else {
            String keyIndex = "0A";
            String keyLen = "04";
            dispatchGenerateSessionKeys(keyLen, keyIndex, "", "", "");
        }
    }

    public void requestPinStart(int timeout) {
        if (!checkPosExistFlag())
            return;
        this.commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_Request_PIN_Start);
    }

    @Override
    public void pinMapSync(String datas, int time) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time;
        pinMapData = datas;
        dispatchBusinessMode(BusinessMode.BusinessMode_PIN_MAP_Sync);

    }

    /**
     * Builds the PIN request as a hex string in a fixed order: "0000", then one byte each for
     * encryType, pinKeyIndex and pinMaxLen. Each cast keeps only the low 8 bits, so 256 is sent as
     * 00.
     */
    @Override
    public void getPinInput(int encryType, int pinKeyIndex, int pinMaxLen, String amount2, String cardNo, String amount,
                            int time) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time;
        String pinCommand = "0000";
        pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) encryType});
        pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) pinKeyIndex});
        pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) pinMaxLen});
        if (amount2 != null && !amount2.equals(""))
            try {
                // The prompt's length byte counts the trailing zero byte. A 5-byte prompt such as
                // "12.00" gives length 06, the five text bytes, then 00.
                pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) (amount2.getBytes("gbk").length + 1)})
                        + Util.byteArray2Hex(amount2.getBytes("gbk")) + "00";
            } catch (UnsupportedEncodingException e) {
            }
        else {
            amount2 = "";
            pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) 0});
        }

        // card number and data are only sent together with a prompt text
        if (!amount2.equals("")) {
            // Card number and amount are only read when a prompt is present. With an empty or null
            // prompt, cardNo and amount may be null and three zero length bytes are sent instead.
            pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) cardNo.length()})
                    + Util.byteArray2Hex(cardNo.getBytes());
        } else {
            pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        if (!amount2.equals("")) {
            // amount is expected as hex already, so its length byte is half its character count:
            // "000000001000" gives 06.
            pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) (amount.length() / 2)}) + amount;
        } else {
            pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) 0});
        }
        // A final zero byte closes the command before it is handed over through
        // setUpdateFirmwareStr.
        pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) 0});
        Tip.w("BusinessMode_GET_PIN1071" + Util.byteArray2Hex(new byte[]{(byte) 0}));
        setUpdateFirmwareStr(pinCommand);
        dispatchBusinessMode(BusinessMode.BusinessMode_Get_Pin_Input);

    }

    protected boolean getGenerateSessionFlag() {
        return generateSessionFlag;
    }

    protected void setGenerateSessionFlag(boolean flag) {
        generateSessionFlag = flag;
    }

    /**
     * Chooses between the two encrypt paths by the trade flag.
     */
    @Override
    public void getEncryptData(byte[] dataBytes, String keyType, String keyIndex, int time) {
        if (dataBytes == null || dataBytes.length == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }
        if (keyType == null || keyType.length() == 0 || keyIndex == null || keyIndex.length() == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }
        if (!isTradeFlag())
            prepareDataForEncrypt(dataBytes, keyType, keyIndex, time);
        else
            encryptData(dataBytes, keyType, keyIndex, time);
    }

    public Hashtable<String, String> syncGetEncryptData(byte[] data, String keyType, String keyIndex, int time) {
        if (data == null || data.length == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        if (keyType == null || keyType.length() == 0 || keyIndex == null || keyIndex.length() == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        String str = "";
        Tip.i("data:" + data.length);
        String type = "";
        String mKeyIndex = "";
        // For keyType "1" the data is padded up to a multiple of 8 bytes, e.g. 13 bytes become 16.
        // Java zero-fills new arrays, so the extra bytes are always 0.
        if (keyType.equals("1")) {
            // pad the data with zeros to a multiple of 8 bytes
            if (data.length % 8 != 0) {
                byte[] padded = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    padded[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    padded[i] = 0;
                }
                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);
            } else {
                str = Util.byteArray2Hex(data);
            }

        } else if (keyType.equals("2")) {
            // keyType "2" is sent unpadded. Any other keyType leaves str empty.
            str = Util.byteArray2Hex(data);
        }
        // Both values get a single leading "0", so one-character inputs become two hex digits: "1"
        // becomes "01".
        type = "0" + keyType;
        mKeyIndex = "0" + keyIndex;
        Tip.i("str:" + str);
        if (!connectPosWithRetry(1))
            return null;
        return deviceOperator.syncEncryptWithKey(pos, str, type, mKeyIndex, time);
    }

    @Override
    public void getQposId() {
        getQposId(5);
    }

    /**
     * Fixed TLV "01" and public key index "03". No presence check is done here.
     */
    public void getDeviceECCPublicKey(int delays) {
        this.commandTimeout = delays;
        String ksnTLV = "01";
        String publicKeyIndex = "03";
        getDeviceEccPublicKey(ksnTLV, publicKeyIndex);
    }

    /**
     * Same fixed TLV "01" and key index "03" as getDeviceECCPublicKey.
     */
    public void updateServerECCPublicKey(String str, int delays) {
        this.commandTimeout = delays;
        String ksnTLV = "01";
        String publicKeyIndex = "03";
        updateServerEccPublicKey(str, ksnTLV, publicKeyIndex);
    }

    /**
     * Only type 0 is handled, as a disconnect.
     */
    protected void handleCommandType(int type) {
        if (type == 0) {
            onQposDisconnected();
        }
    }

    /**
     * The timeout is stored before the presence check, so it is kept even when the call returns
     * early.
     */
    public void isAsyncCardExist(int time) {
        this.commandTimeout = time;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_IS_CARD_EXIST);
    }


    public void getQposId(int delays) {
        Tip.w("QPOSService getQposId");
        this.commandTimeout = delays;
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_ID);
    }


    /**
     * The timeout is stored before the presence check, so it is kept even when the call returns
     * early.
     */
    public void testPosFunctionCommand(int delays, TestCommand command) {
        this.commandTimeout = delays;
        if (!checkPosExistFlag())
            return;
        this.testCommand = command;
        dispatchBusinessMode(BusinessMode.BusinessMode_TEST_POS_FUNCTION);
    }


    public void initD20Mode() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_INIT_PKI);
    }

    public void doPosSelfTest(int timeout, PosSelfTestCommand command) {
        this.commandTimeout = timeout;
        if (!checkPosExistFlag())
            return;
        this.selfTestCommand = command;
        dispatchBusinessMode(BusinessMode.BusinessMode_POS_SELF_TEST);
    }

    @Override
    public void addKsn(String ksn) {
        // One connection attempt; on failure the KSN is silently not sent.
        if (!connectPosWithRetry(1))
            return;
        deviceOperator.addKsn(pos, ksn);
    }

    @Override
    public String getUpdateCheckValue() {
        if (!connectPosWithRetry(1))
            return null;
        return deviceHelper.updateKey(pos);
    }

    @Override
    public void doEmvApp(QPOSService.EmvOption option) {
        setEmvOption(option);
        dispatchTradeStatus(30003);
    }

    /**
     * Makes one connection attempt. Outside default mode the trade is cancelled, the device is
     * disconnected and null is returned.
     */
    public Hashtable<String, Object> syncDoEmvApp(QPOSService.EmvOption option) {
        setEmvOption(option);
        if (!connectPosWithRetry(1))
            return null;
        if (isDefaultMode) {
            terminalTimeSent = true;
            while (terminalTimeSent == false) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            return emvApp.startEmvTradeWithResult(
                    amount, cardInfo, terminalTime, currencyCode, pos,
                    cashbackAmount);
        }
        startEmvTradeAfterAmount();
        disconnect("syncDoEmvApp");
        return null;

    }

    /**
     * The result is sent first, then collected through emvApp.a. No presence check or connect is
     * done here.
     */
    public Hashtable<String, Object> syncOnlineProcessResult(String str) {

        Hashtable<String, Object> onLineOperation = new Hashtable<String, Object>();
        sendOnlineProcessResult(str);
        Hashtable<String, Object> onLineOperation_reuslt = emvApp.syncGoOnline(str, pos,
                onLineOperation);
        return onLineOperation_reuslt;
    }

    /**
     * The state is static and volatile. It is shared by every instance and read across threads by
     * the polling loop in onDestroy.
     */
    private static volatile DisconnectState disconnectstate = DisconnectState.UNKNOW;
    private int waitTime = 200;
    private String uuid;
    private Hashtable<String, String> pinKeyTable;
    private String encryptData = "";
    private boolean isWaitingForDecryptData = false;
    protected ResetState resetstate = ResetState.INIT;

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
            this.amountIconHex = amountIcon;
            // A null or empty custom icon is stored exactly as given, null or "", without hex
            // encoding.
            if (amountIcon == null || "".equals(amountIcon)) {
                return;
            }
            amountIcon = amountIcon.trim();
            // A custom icon is trimmed and then stored as the hex of its bytes in the platform
            // charset. For example, "EUR" becomes "455552".
            amountIcon = Util.byteArray2Hex(amountIcon.getBytes());
            this.amountIconHex = amountIcon;
            return;
        }
        // Fixed types map to the codes "01" to "03". A null amountType leaves "" here.
        this.amountIconHex = target;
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
        tmkKeyIndex = keyIndex;
        this.tmkKey = tmkKey;
        // The TMK key and key index are stored in tmkKey and tmkKeyIndex before the
        // public-key request is issued.
        getDevicePublicKey(60);
        Tip.d("TMKKEY=" + tmkKey);
    }

    @Override
    public void selectEmvApp(int index) {
        setSelectedEmvAppIndex(index);
        DoEmvApp.EmvTradeState state = DoEmvApp.EmvTradeState.SET;
        this.emvApp.setEmvTradeState(state);
        // The selection state goes to both emvApp and emvTradeHandler so that both trade paths see
        // the same result.
        this.emvTradeHandler.setTradeState(state);
    }

    public Hashtable<String, Object> syncSelectEmvApp(int index) {
        setSelectedEmvAppIndex(index);
        this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        // This call returns the result of syncSelectAppResult on the current pos instead of
        // reporting it through the listener.
        return this.emvApp.selectAppAndContinue(this.pos, res);
    }

    @Override
    public void cancelSelectEmvApp() {
        setSelectedEmvAppIndex(9);
        DoEmvApp.EmvTradeState state = DoEmvApp.EmvTradeState.CANCEL;
        this.emvApp.setEmvTradeState(state);
        // Cancelling also updates both handlers, after storing index 9 as the selection.
        this.emvTradeHandler.setTradeState(state);
    }

    @Override
    public void finalConfirm(boolean isConfirmed) {
        if (isConfirmed) {
            this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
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
        this.emvApp.setEmvGoOnLineData(tlvResponseData);
        this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void isServerConnected(boolean connected) {
        if (connected) {
            this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }

    }

    protected String getTerminalTimeStr() {
        return this.terminalTime;
    }

    @Override
    public void sendTime(String terminalTime) {
        Tip.d("terminalTime = " + terminalTime);
        this.terminalTime = terminalTime;
        this.terminalTimeSent = true;
        this.timeReceived = true;
    }

    public void buildPinBLock(String workKey, String workKeyCheck, int isoformat, int keyIndex, int pinlength, String pan, String message) {
        this.setPinWorkKey(workKey, workKeyCheck, isoformat, keyIndex, pinlength, pan, message);
    }

    public boolean isQposPresent() {
        return posExistFlag;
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
                sendCvmPin(encryptPinBlock(rsaExponentEncrypModList, pinBytes), true);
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
                sendCvmPin(encryptPinBlock(rsaExponentEncrypModList, pinBytes), true);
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
            this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    public void playTone(int toneType, int duration) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // The values 0, 1 and 2 are AudioManager's silent, vibrate and normal ringer modes. Silent
        // and vibrate suppress the tone; any other mode plays it.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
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
                    this.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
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
        this.isPinEncrypted = isEncrypted;
        // "cancelPin" is a sentinel value that selects the CANCEL path. Any other value, including
        // "", is stored as the PIN and moves the flow to SET.
        if ("cancelPin".equals(cvmPin)) {
            setPinStr("");
            CvmPinState.tradeState = DoEmvApp.EmvTradeState.CANCEL;
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            setPinStr(cvmPin);
            CvmPinState.tradeState = DoEmvApp.EmvTradeState.SET;
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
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
        this.emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        // The synchronous variants set the PIN and state first, then block on syncPinResult for
        // the outcome.
        return this.emvApp.syncInputPinAndContinue(this.pos, res);
    }

    protected void bypassPinEntry() {
        setPinStr("");
        emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void bypassPin() {
        if (cvmPinFlag) {
            sendCvmPin("", false);
            // The CVM branch already passes "" through sendCvmPin, which sets SET, before the
            // state is set again here.
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        } else {
            setPinStr("");
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        }
    }

    public Hashtable<String, Object> syncBypassPin() {
        setPinStr("");
        emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> res = new Hashtable<>();
        return emvApp.syncInputPinAndContinue(pos, res);
    }

    @Override
    public void cancelPin() {
        cancelResultPending = true;
        if (cvmPinFlag) {
            // On the CVM path, the sentinel makes sendCvmPin take its CANCEL branch.
            sendCvmPin("cancelPin", false);
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            setPinStr("");
            emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }
    }

    public void cancelCvmPin() {
        sendCvmPin("", false);
        // sendCvmPin("") first moves the flow to SET; the CANCEL that follows replaces that state.
        emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
    }

    public Hashtable<String, Object> syncCancelPin() {
        setPinStr("");
        emvApp.setEmvTradeState(DoEmvApp.EmvTradeState.CANCEL);
        Hashtable<String, Object> res = new Hashtable<>();
        return emvApp.syncInputPinAndContinue(pos, res);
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
        if (disconnectState == DisconnectState.DISCONNECTING) {
            // This loop has no iteration cap. It ends only when the state becomes DISCONNECTED, or
            // it returns with UNKNOWN if the state falls back to UNKNOW. In that case pos is left
            // open.
            while (disconnectState != DisconnectState.DISCONNECTED) {
                if (disconnectState == DisconnectState.UNKNOW) {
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
        if (resetState == ResetState.RESETING) {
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
        return this.emvApp.parseCardTlv(tlv);
    }

    public String anlysEmvTLVData(String tlv) {
        return this.emvApp.extractMiniTlv(tlv);
    }

    public Hashtable<String, String> anlysEmvIccDataFor18(String tlv) {
        return this.emvApp.parseIccTlv(tlv);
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
            boolean done = this.deviceOperator.initDevicePKI(pos, parameter);
            disconnect("initDevicePKI");
            return done;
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
        stopTimeout("onConfirmAmountResult");
        if (this.listener != null) {
            this.listener.onConfirmAmountResult(result);
        } else {
            Tip.e("onConfirmAmountResult; listener is null");
        }
    }

    protected void notifyWriteBusinessCardResult(boolean result) {
        stopTimeout("onWriteBusinessCardResult");
        if (this.listener != null) {
            this.listener.onWriteBusinessCardResult(result);
        } else {
            Tip.e("onWriteBusinessCardResult; listener is null");
        }
    }

    protected void notifyReadBusinessCardResult(boolean result, String businessCardData) {
        stopTimeout("onReadBusinessCardResult");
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

    public enum AmountType {
        /**
         * 不显示金额
         */
        MONEY_TYPE_NONE,
        /**
         * 显示人民币金额
         */
        MONEY_TYPE_RMB,

        /**
         * 显示美元金额
         */
        MONEY_TYPE_DOLLAR,

        /**
         * 自定义货币
         */
        MONEY_TYPE_CUSTOM_STR
    }
	protected boolean running;
	private String customText = "";
	private boolean cancelled = false;
	private int commandCount = 0;
	private int intervalMs = 200;
	private String customParamData;
	private String lastCommand;


	protected void notifyNfcApduResult(boolean result, String apdu, int apduLen)
	{
		// stopTimeout runs before the listener call, so a listener that throws or blocks cannot
		// keep the stop from happening.
		stopTimeout("onReturnNFCApduResult");
		if (listener != null)
			listener.onReturnNFCApduResult(result, apdu, apduLen);
		else
			Tip.e("onReturnNFCApduResult; listener is null");
	}


	protected void notifyInputAmountResult(boolean success, String amount)
	{
		stopTimeout("onGetInputAmountResult");
		if (listener != null)
			listener.onGetInputAmountResult(success, amount);
		else
			Tip.e("onGetInputAmountResult; listener is null");
	}

	protected void notifySetParamsResult(boolean success, Hashtable<String, Object> resultTable)
	{
		stopTimeout("onSetParamsResult");
		if (listener != null)
			listener.onSetParamsResult(success, resultTable);
		else
			Tip.e("onSetParamsResult; listener is null");
	}


	protected void notifySetVendorIdResult(boolean success, Hashtable<String, Object> resultTable)
	{
		stopTimeout("onSetVendorIDResult");
		if (listener != null)
			listener.onSetVendorIDResult(success, resultTable);
		else
			Tip.e("onSetVendorIDResult; listener is null");
	}

	protected void notifyPinKeyTdesResult(String result)
	{
		stopTimeout("onPinKey_TDES_Result");
		if (listener != null)
			listener.onPinKey_TDES_Result(result);
		else
			Tip.e("onPinKey_TDES_Result; listener is null");
	}

	/**
	 * No timeout is stopped here or in the progress method below; these only forward the event.
	 */
	protected void notifyPosFirmwareUpdateResult(UpdateInformationResult result)
	{
		if (listener != null)
			listener.onUpdatePosFirmwareResult(result);
		else
			Tip.e("onUpdatePosFirmwareResult; listener is null");
	}

	/**
	 * Can be called repeatedly with rising progress values; each call is forwarded as-is.
	 */
	protected void notifyPosFirmwareProgress(int progress)
	{
		if (listener != null)
			listener.onReturnPosFirmwareUpdateProgressResult(progress);
		else
			Tip.e("onReturnUpdatePosFirmwareProgressResult; listener is null");
	}

	/**
	 * Forwards without stopping any timeout.
	 */
	protected void notifyBluetoothBoardState(boolean result)
	{
		if (listener != null)
			listener.onBluetoothBoardStateResult(result);
		else
			Tip.e("onBluetoothBoardStateResult; listener is null");
	}

	protected void notifyLcdCustomDisplay(boolean isSuccess)
	{
		stopTimeout("onLcdShowCustomDisplay");
		if (listener != null)
			listener.onLcdShowCustomDisplay(isSuccess);
		else
			Tip.e("onLcdShowCustomDisplay; listener is null");
	}

	protected void notifyCustomLogoDisplay(boolean isSuccess)
	{
		stopTimeout("onSetCustomLogoDisplay");
		if (listener != null)
			listener.onSetCustomLogoDisplay(isSuccess);
		else
			Tip.e("onSetCustomLogoDisplay; listener is null");
	}

	//ICC Cash Back Result
	protected void notifyIccCashBack(Hashtable<String, String> result)
	{
		stopTimeout("onReturniccCashBack");
		if (listener != null)
			listener.onReturniccCashBack(result);
		else
			Tip.e("onReturniccCashBack; listener is null");
	}

	//Bluetooth Bond Result Callback
	protected void notifyBluetoothBondTimeout()
	{
		if (listener != null)
			listener.onBluetoothBondTimeout();
		else
			Tip.e("onBluetoothBondTimeout; listener is null");
	}

	protected void notifyBluetoothBondFailed()
	{
		if (listener != null)
			listener.onBluetoothBondFailed();
		else
			Tip.e("onBluetoothBondFailed; listener is null");
	}

	protected void notifyBluetoothBonded()
	{
		if (listener != null)
			listener.onBluetoothBonded();
		else
			Tip.e("onBluetoothBonded; listener is null");
    }

	protected void notifyBluetoothBonding()
	{
		if (listener != null)
			listener.onBluetoothBonding();
		else
			Tip.e("onBluetoothBonding; listener is null");
    }

	//Batch Send APDU Callback
	@Override
	protected void notifyBatchApduResult(LinkedHashMap<Integer, String> batchApduResult)
	{
		// The map's insertion order is handed to the listener unchanged.
		stopTimeout("onReturnBatchSendAPDUResult");
		if (listener != null)
			listener.onReturnBatchSendAPDUResult(batchApduResult);
		else
			Tip.e("onReturnBatchSendAPDUResult; listener is null");
	}

	protected void notifyMasterKeyResult(boolean isSuccess, Hashtable<String, String> result)
	{
		stopTimeout("onReturnSetMasterKeyResult");
		if (listener != null)
			listener.onReturnSetMasterKeyResult(isSuccess, result);
		else
			Tip.e("onReturnSetMasterKeyResult; listener is null");
	}

	protected void notifyRequestUpdateKey(String result)
    {
		stopTimeout("onRequestUpdateKey");
		if (listener != null)
			listener.onRequestUpdateKey(result);
		else
			Tip.e("onRequestUpdateKey; listener is null");
    }

	protected void notifyUpdateIpekResult(boolean isSuccess)
	{
		stopTimeout("onReturnUpdateIPEKResult");
		if (listener != null)
            listener.onReturnUpdateIPEKResult(isSuccess);
		else
			Tip.e("onReturnUpdateIPEKResult; listener is null");
	}

	@Override
	protected void notifyRsaResult(String result)
    {
		// The name differs from onReturnRsaResult only in case. They are separate callbacks with
		// separate stopTimeout names.
		stopTimeout("onReturnRSAResult");
		if (listener != null)
			listener.onReturnRSAResult(result);
		else
			Tip.e("onReturnRSAResult; listener is null");
    }

	protected void notifyUpdateEmvResult(boolean isSuccess)
    {
		stopTimeout("onReturnUpdateEMVResult");
		if (listener != null)
			listener.onReturnUpdateEMVResult(isSuccess);
        else
            Tip.e("onReturnUpdateEMVResult; listener is null");
    }

	protected void notifyGetQuickEmvResult(boolean isSuccess)
	{
		stopTimeout("onReturnGetQuickEmvResult");
		if (listener != null)
            listener.onReturnGetQuickEmvResult(isSuccess);
        else
            Tip.e("onReturnGetQuickEmvResult; listener is null");
    }

	protected void notifyGetEmvListResult(String data)
    {
		stopTimeout("onReturnGetEMVListResult");
		if (listener != null)
			listener.onReturnGetEMVListResult(data);
        else
            Tip.e("onReturnGetEMVListResult; listener is null");
    }

	protected void notifyGetCustomEmvListResult(Map<String, String> data)
	{
		stopTimeout("onReturnGetCustomEMVListResult");
		if (listener != null)
			listener.onReturnGetCustomEMVListResult(data);
		else
			Tip.e("onReturnGetCustomEMVListResult; listener is null");
	}

	protected void notifyUpdateEmvRidResult(boolean isSuccess)
    {
		stopTimeout("onReturnUpdateEMVRIDResult");
		if (listener != null)
            listener.onReturnUpdateEMVRIDResult(isSuccess);
        else
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
    }

	/**
	 * Forwards each found device without touching any timeout.
	 */
	protected void notifyDeviceFound(BluetoothDevice device)
    {
		if (listener != null)
			listener.onDeviceFound(device);
        else
            Tip.e("onDeviceFound; listener is null");
    }

	protected void notifyRequestSetPin()
    {
		// Logged before the listener check, so the entry shows even when no listener is set.
		Tip.d("<<<<<<<<<<<<excute start: onRequestSetPin");
		if (listener != null)
			listener.onRequestSetPin();
        else
            Tip.e("onRequestSetPin; listener is null");
    }

	protected void notifyGetTr31Token(String datas)
    {
		// The string matches the listener method exactly as spelled here. Keep both in step if
		// either is renamed.
		stopTimeout("onRetuenGetTR31Token");
		if (listener != null)
            listener.onRetuenGetTR31Token(datas);
        else
            Tip.e("onRetuenGetTR31Token; listener is null");
    }

	@Override
	protected void notifyCustomConfigResult(boolean isSuccess, String result)
    {
		stopTimeout("onReturnCustomConfigResult");
		if (listener != null)
            listener.onReturnCustomConfigResult(isSuccess, result);
        else
            Tip.e("onReturnCustomConfigResult; listener is null");
    }

	protected void notifyDoInputCustomStr(boolean result, String data, String resultCode)
	{
		stopTimeout("onReturnDoInputCustomStr");
		if (listener != null)
			listener.onReturnDoInputCustomStr(result, data, resultCode);
		else
			Tip.e("onReturnDoInputCustomStr; listener is null");
	}

	protected void notifyRequestCalculateMac(String calMac)
    {
		stopTimeout("onRequestCalculateMac");
		if (listener != null)
            listener.onRequestCalculateMac(calMac);
        else
            Tip.e("onRequestCalculateMac; listener is null");
    }
	
	/**
	 * Unlike notifyCardNoResult below, this forwards without calling stopTimeout.
	 */
	protected void notifyCardInfoResult(Hashtable<String, String> cardInfo)
	{
		if (listener != null)
			listener.onGetCardInfoResult(cardInfo);
		else
			Tip.e("onGetCardInfoResult; listener is null");
	}

	protected void notifyCardNoResult(String cardNo)
	{
		stopTimeout("onGetCardNoResult");
		if (listener != null)
			listener.onGetCardNoResult(cardNo);
		else
			Tip.e("onGetCardNoResult; listener is null");
	}

	protected void notifySleepTimeResult(boolean isSuccess)
	{
		stopTimeout("onReturnSetSleepTimeResult");
		if (listener != null)
			listener.onReturnSetSleepTimeResult(isSuccess);
		else
			Tip.e("onReturnSetSleepTimeResult; listener is null");
	}

	@Override
	protected void notifyRsaResultData(String data)
	{
		// See notifyRsaResult; this is the mixed-case variant with its own stopTimeout name.
		stopTimeout("onReturnRsaResult");
		if (listener != null)
			listener.onReturnRsaResult(data);
		else
			Tip.e("onReturnRsaResult; listener is null");
	}

	@Override
	protected void notifyPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen)
	{
		stopTimeout("onReturnPowerOnIccResult");
		if (listener != null)
			listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLen);
		else
			Tip.e("onReturnPowerOnIccResult; listener is null");
	}

	protected void notifyPowerOnFelicaResult(FelicaStatusCode statusCode, Hashtable<String, String> result)
	{
		stopTimeout("onReturnPowerOnFelicaResult");
		if (listener != null)
			listener.onReturnPowerOnFelicaResult(statusCode, result);
		else
			Tip.e("onReturnPowerOnFelicaResult; listener is null");
	}

	protected void notifyPowerOffFelicaResult(FelicaStatusCode statusCode)
	{
		stopTimeout("onReturnPowerOffFelicaResult");
		if (listener != null)
			listener.onReturnPowerOffFelicaResult(statusCode);
		else
			Tip.e("onReturnPowerOffFelicaResult; listener is null");
	}

	protected void notifySendApduFelicaResult(FelicaStatusCode statusCode, String responseLen, String responseData)
	{
		stopTimeout("onReturnSendApduFelicaResult");
		if (listener != null)
			listener.onReturnSendApduFelicaResult(statusCode, responseLen, responseData);
		else
			Tip.e("onReturnSendApduFelicaResult; listener is null");
	}

	protected void notifyGetPinResult(Hashtable<String, String> result)
	{
		stopTimeout("onReturnGetPinResult");
		if (listener != null)
			listener.onReturnGetPinResult(result);
		else
			Tip.e("onReturnGetPinResult; listener is null");
	}

	/**
	 * Forwards without stopping a timeout; keyboard input below does the same.
	 */
	protected void notifyGetPinInputResult(int result)
	{
		if (listener != null)
			listener.onReturnGetPinInputResult(result);
		else
			Tip.e("onReturnGetPinInputResult; listener is null");
	}

	protected void notifyKeyboardInputResult(String result)
	{
		if (listener != null)
			listener.onReturnGetKeyBoardInputResult(result);
		else
			Tip.e("onReturnGetKeyBoardInputResult; listener is null");
	}

	protected void notifyReversalData(String tlv)
	{
		stopTimeout("onReturnReversalData");
		if (listener != null)
			listener.onReturnReversalData(tlv);
		else
			Tip.e("onReturnReversalData; listener is null");
	}

	protected void notifyEmvIccExceptionData(String tlv)
	{
		stopTimeout("onEmvICCExceptionData");
		if (listener != null)
			listener.onEmvICCExceptionData(tlv);
		else
			Tip.e("onEmvICCExceptionData; listener is null");
	}

	protected void notifyWorkKeyUpdateResult(UpdateInformationResult result)
	{
		stopTimeout("onRequestUpdateWorkKeyResult");
		if (listener != null)
			listener.onRequestUpdateWorkKeyResult(result);
		else
			Tip.e("onRequestUpdateWorkKeyResult; listener is null");
	}

	protected void notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult result, Hashtable<String, String> data)
	{
		// Uses the same stopTimeout name as notifyWorkKeyUpdateResult, so either variant ends the
		// same timeout.
		stopTimeout("onRequestUpdateWorkKeyResult");
        if (listener != null)
            listener.onRequestUpdateWorkKeyResult(result, data);
        else
            Tip.e("onRequestUpdateWorkKeyResult; listener is null");
	}

	protected void notifyTr31KeySendResult(boolean result)
	{
		stopTimeout("onRequestSendTR31KeyResult");
		if (listener != null)
			listener.onRequestSendTR31KeyResult(result);
		else
			Tip.e("onRequestSendTR31KeyResult; listener is null");
	}

    private PrintCommandSender printCommandSender;
    private String[] printArgs;

    /**
     * Sends a job to the reader's printer: printState "0x01" prints imageData (hex, rows of width
     * bytes, height rows), "0x02" asks for the printer state, "0x03" sets the density, speed,
     * temperature, voltage and operation-status values whose marker and value are given. The
     * outcome arrives on the onQposReturnPrint* callbacks.
     */
    public void doPrintInfo(int timeout, String printState, String width, String height, String imageData,
                            String printDensity, String printDensityLevel, String printingSpeed, String printSpeedLevel,
                            String tempMarking, String tempValue, String voltageMarking, String voltageValue,
                            String printOperationStatus, String printOperationStatusValue) {
        if (!checkPosExistFlag()) return;
        commandTimeout = timeout;
        printArgs = new String[]{printState, width, height, imageData, printDensity, printDensityLevel,
                printingSpeed, printSpeedLevel, tempMarking, tempValue, voltageMarking, voltageValue,
                printOperationStatus, printOperationStatusValue};
        dispatchBusinessMode(BusinessMode.BusinessMode_PRINT);
    }

    private void doPrint() {
        if (!connectPosWithRetry(1)) return;
        if (printCommandSender == null) {
            printCommandSender = new PrintCommandSender(this);
        }
        String[] a = printArgs;
        printCommandSender.doPrintInfo(pos, commandTimeout, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7],
                a[8], a[9], a[10], a[11], a[12], a[13]);
    }

    private PosTransactionHandler isoMessageHandler;
    private ISOMessageType isoMessageType;

    /**
     * Has the reader build an ISO 8583 message: SALE from the fields in tagList ("P" + field
     * number to its value; a value "XXXGET VALUE n" is taken from the reader or the clock, step n;
     * "S1" the comma-separated field list), REVERSAL or SETTLEMENT of the fields listed in S1
     * (SETTLEMENT also P37, P38). The message arrives on onGet8583Message.
     */
    public void get8583Message(ISOMessageType type, Hashtable<String, String> tagList) {
        if (!checkPosExistFlag()) return;
        isoMessageHandler = new PosTransactionHandler(this);
        isoMessageHandler.setTagList(tagList);
        isoMessageType = type;
        dispatchBusinessMode(BusinessMode.BusinessMode_ISO_MESSAGE);
    }

    protected void onGet8583Message(boolean isSuccess, String message) {
        disconnect("onGet8583Message");
        if (listener != null) listener.onGet8583Message(isSuccess, message);
    }

    protected void onQposReturnPrintResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintResult");
        if (listener != null) listener.onQposReturnPrintResult(isSuccess, result);
    }

    protected void onQposReturnPrintStateResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintStateResult");
        if (listener != null) listener.onQposReturnPrintStateResult(isSuccess, result);
    }

    protected void onQposReturnPrintDensityResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintDensityResult");
        if (listener != null) listener.onQposReturnPrintDensityResult(isSuccess, result);
    }

    protected void onQposReturnPrintSpeedResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintSpeedResult");
        if (listener != null) listener.onQposReturnPrintSpeedResult(isSuccess, result);
    }

    protected void onQposReturnPrintTemperatureResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintTemperatureResult");
        if (listener != null) listener.onQposReturnPrintTemperatureResult(isSuccess, result);
    }

    protected void onQposReturnPrintVoltageResult(boolean isSuccess, String result) {
        disconnect("onQposReturnPrintVoltageResult");
        if (listener != null) listener.onQposReturnPrintVoltageResult(isSuccess, result);
    }

	protected void notifySignatureResult(byte[] paras)
	{
		stopTimeout("onRequestSignatureResult");
		disconnect("onRequestSignatureResult");
		if (listener != null)
			listener.onRequestSignatureResult(paras);
		else
			Tip.e("onRequestSignatureResult; listener is null");
	}

	protected void notifyDisplay(Display displayMsg)
	{
		// Logged before the listener check; no timeout is stopped for display requests.
		Tip.d("<<<<<<<<<<<<excut start: onRequestDisplay");
		if (listener != null)
		{
			listener.onRequestDisplay(displayMsg);
		}
		else
			Tip.e("onRequestDisplay; listener is null");
	}

	protected void notifyDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData)
	{
		// The result is stored before the listener check, so doTradeResult holds the latest value
		// even when no listener is set.
		this.doTradeResult = result;
		// ICC and BAD_SWIPE go on within the trade. Every other result ends the trade before the
		// listener is called, so the next request finds the reader free.
		if (this.doTradeResult != DoTradeResult.ICC && this.doTradeResult != DoTradeResult.BAD_SWIPE)
			disconnect("onDoTradeResult");
		if (listener != null)
			listener.onDoTradeResult(result, decodeData);
		else
			Tip.e("onDoTradeResult; listener is null");
	}

	protected void notifySelectEmvApp(ArrayList<String> appList)
	{
		// Forwards without stopping a timeout; notifyFinalConfirm below does the same.
		if (listener != null)
			listener.onRequestSelectEmvApp(appList);
		else
			Tip.e("onRequestSelectEmvApp; listener is null");
	}

	protected void notifyFinalConfirm()
	{
		if (listener != null)
			listener.onRequestFinalConfirm();
		else
			Tip.e("onRequestFinalConfirm; listener is null");
	}

	protected void notifyDeviceEccPublicKey(String publicKey)
	{
		// Here and in notifyServerEccPublicKeyUpdate there is no else branch, so a missing
		// listener drops the result without any log line.
		stopTimeout("onQposGetDeviceECCPublicKeyResult");
		if (listener != null) listener.onQposGetDeviceECCPublicKeyResult(publicKey);
	}

	protected void notifyServerEccPublicKeyUpdate(boolean result)
	{
		stopTimeout("onQposUpdateServerECCPublicKeyResult");
		if (listener != null) listener.onQposUpdateServerECCPublicKeyResult(result);
	}

	protected void notifyDeviceInfo(Hashtable<String, String> deviceInfoData)
	{
		disconnect("onQposInfoResult");
		if (listener != null)
			listener.onQposInfoResult(deviceInfoData);
		else
			Tip.e("onQposInfoResult; listener is null");
	}


	protected void notifyUpdateDataWithKey(boolean isSuccess)
	{
		stopTimeout("onQposUpdateDataWithKeyResult");
		if (listener != null)
			listener.onQposUpdateDataWithKeyResult(isSuccess);
		else
			Tip.e("onQposUpdateDataWithKeyResult; listener is null");
	}

	protected void notifyTestResult(Hashtable<String, String> testResult)
	{
		stopTimeout("onQposTestResult");
		if (listener != null)
			listener.onQposTestResult(testResult);
		else
			Tip.e("onQposTestResult; listener is null");
	}


	protected void notifyCertificateInfo(List<String> certificateInfo)
	{
		stopTimeout("onQposCertificateInfoResult");
		if (listener != null)
			listener.onQposCertificateInfoResult(certificateInfo);
		else
			Tip.e("onQposCertificateInfoResult; listener is null");
	}

	protected void notifySetRsaPublicKey(boolean result)
	{
		stopTimeout("onDoSetRsaPublicKey");
		if (listener != null)
			listener.onQposDoSetRsaPublicKey(result);
		else
			Tip.e("onDoSetRsaPublicKey; listener is null");
	}

	protected void notifySessionKeysResult(Hashtable<String, String> rsaData)
	{
		stopTimeout("onQposGenerateSessionKeysResult");
		if (listener != null)
			listener.onQposGenerateSessionKeysResult(rsaData);
		else
			Tip.e("onQposGenerateSessionKeysResult; listener is null");
	}

	protected void notifySearchMifareCardResult(Hashtable<String, String> cardData)
	{
		stopTimeout("onSearchMifareCardResult");
		if (listener != null)
		{
			listener.onSearchMifareCardResult(cardData);
		}
		else
			Tip.e("onSearchMifareCardResult; listener is null");
	}

	protected void notifyBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardData)
	{
		stopTimeout("onBatchReadMifareCardResult");
		if (listener != null)
			listener.onBatchReadMifareCardResult(msg, cardData);
		else
			Tip.e("onBatchReadMifareCardResult; listener is null");
	}

	protected void notifyBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardData)
	{
		stopTimeout("onBatchWriteMifareCardResult");
		if (listener != null)
			listener.onBatchWriteMifareCardResult(msg, cardData);
		else
			Tip.e("onBatchWriteMifareCardResult; listener is null");
	}

	protected void notifyFinishMifareCardResult(boolean result)
	{
		stopTimeout("onFinishMifareCardResult");
		if (listener != null)
			listener.onFinishMifareCardResult(result);
		else
			Tip.e("onFinishMifareCardResult; listener is null");
	}

	protected void notifyVerifyMifareCardResult(boolean result)
	{
		stopTimeout("onVerifyMifareCardResult");
		if (listener != null)
			listener.onVerifyMifareCardResult(result);
		else
			Tip.e("onVerifyMifareCardResult; listener is null");
	}

	protected void notifyReadMifareCardResult(Hashtable<String, String> cardData)
	{
		stopTimeout("onReadMifareCardResult");
		if (listener != null)
			listener.onReadMifareCardResult(cardData);
		else
			Tip.e("onReadMifareCardResult; listener is null");
	}

	protected void notifyWriteMifareCardResult(boolean result)
	{
		stopTimeout("onWriteMifareCardResult");
		if (listener != null)
			listener.onWriteMifareCardResult(result);
		else
			Tip.e("onWriteMifareCardResult; listener is null");
	}

	protected void notifyOperateMifareCardResult(Hashtable<String, String> result)
	{
		stopTimeout("onOperateMifareCardResult");
		if (listener != null)
			listener.onOperateMifareCardResult(result);
		else
			Tip.e("onOperateMifareCardResult; listener is null");
	}

	protected void notifyMifareCardVersion(Hashtable<String, String> versionData)
	{
		// The name lacks the "on" prefix used elsewhere but still equals the listener method name,
		// as in every other method here.
		stopTimeout("getMifareCardVersion");
		if (listener != null)
			listener.getMifareCardVersion(versionData);
		else
			Tip.e("getMifareCardVersion; listener is null");
	}
    protected boolean isUpdate;
    private boolean isWaiting;
    /** Vpos's firmware loop runs while this stays true. */
    protected volatile boolean updateRunning = true;
    private boolean reUpdateFirmwareFlag = false;

    protected boolean isWaitingForCard() {
        return isWaiting;
    }

    protected void setWaitingForCard(boolean waiting) {
        isWaiting = waiting;
    }

    protected boolean isReUpdateFirmwareFlag() {
        return reUpdateFirmwareFlag;
    }

    protected void setReUpdateFirmwareFlag(boolean flag) {
        reUpdateFirmwareFlag = flag;
    }

    private int keepRunStatus = 0;
    private boolean cardChecking;

    /** The "good" (integrated) link runs the card reader on the terminal itself. */
    protected boolean isConsoleMode() {
        return isByGoodFlag() && console != null && console.cardReader != null;
    }

    /** 1 goes on after the card number was shown, 0 keeps waiting, anything else stops. */
    protected int getKeepRunStatus() {
        return keepRunStatus;
    }

    protected void setKeepRunStatus(int status) {
        keepRunStatus = status;
    }

    /** Going on polls the reader (0x22); stopping sends the cancel command (0x20). */
    protected PosResponse sendKeepRun(Vpos pos, int goOn) {
        return sendCommandAndWait(pos, goOn == 1 ? 0x22 : 0x20, commandTimeout);
    }

    protected String getEmvPin() {
        return pinStr;
    }

    protected void clearEmvPin() {
        setPinStr("");
    }

    protected void setTradeStarted(boolean started) {
        tradeStarted = started;
    }

    protected void setCardChecking(boolean checking) {
        cardChecking = checking;
    }

    protected void onEncryptData(String data) {
        if (listener != null)
            listener.onEncryptData(data);
        else
            Tip.e("onEncryptData; listener is null");
    }

    protected void onGetKeyCheckValue(List<String> checkValues) {
        disconnect("onGetKeyCheckValue");
        if (listener != null)
            listener.onGetKeyCheckValue(checkValues);
        else
            Tip.e("onGetKeyCheckValue; listener is null");
    }

    protected void onGetDevicePubKey(String publicKey) {
        disconnect("onGetDevicePubKey");
        if (listener != null)
            listener.onGetDevicePubKey(publicKey);
        else
            Tip.e("onGetDevicePubKey; listener is null");
    }

    /** Whether the reader is taken for a firmware update now (the port daemon then holds off its own). */
    protected boolean isToUpdate() {
        return pos != null && pos.isUpdating();
    }

    protected void onRequestTime() {
        if (listener != null)
            listener.onRequestTime();
        else
            Tip.e("onRequestTime; listener is null");
    }



    protected void onReturnupdateKeyByTR_31Result(boolean isSuccess, String keyData) {
        disconnect("onReturnupdateKeyByTR_31Result");
        if (listener != null)
            listener.onReturnupdateKeyByTR_31Result(isSuccess, keyData);
        else
            Tip.e("onReturnupdateKeyByTR_31Result; listener is null");
    }

    protected void onReturnSetMasterKeyResult(boolean isSuccess) {
        stopTimeout("onReturnSetMasterKeyResult");
        if (listener != null)
            listener.onReturnSetMasterKeyResult(isSuccess);
        else
            Tip.e("onReturnSetMasterKeyResult; listener is null");
    }

    protected void onSetPosBlePinCode(boolean isSuccess) {
        disconnect("onSetPosBlePinCode");
        if (listener != null)
            listener.onSetPosBlePinCode(isSuccess);
        else
            Tip.e("onSetPosBlePinCode; listener is null");
    }

    protected void onUpdateRsaKeysResult(boolean isSuccess) {
        disconnect("onUpdateRsaKeysResult");
        if (listener != null)
            listener.onUpdateRsaKeysResult(isSuccess);
        else
            Tip.e("onUpdateRsaKeysResult; listener is null");
    }

    protected void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
        disconnect("onReturnApduResult");
        if (listener != null)
            listener.onReturnApduResult(isSuccess, apdu, apduLen);
        else
            Tip.e("onReturnApduResult; listener is null");
    }

    protected void onReturnPowerOffIccResult(boolean isSuccess) {
        disconnect("onReturnPowerOffIccResult");
        if (listener != null)
            listener.onReturnPowerOffIccResult(isSuccess);
        else
            Tip.e("onReturnPowerOffIccResult; listener is null");
    }

    protected void onBatchReadMifareCardResult(String result, Hashtable<String, List<String>> cardData) {
        if (listener != null)
            listener.onBatchReadMifareCardResult(result, cardData);
        else
            Tip.e("onBatchReadMifareCardResult; listener is null");
    }

    protected void onBatchWriteMifareCardResult(String result, Hashtable<String, List<String>> cardData) {
        if (listener != null)
            listener.onBatchWriteMifareCardResult(result, cardData);
        else
            Tip.e("onBatchWriteMifareCardResult; listener is null");
    }

    private String pendingCallback;
    private int iccCardType;

    /**
     * Names the callback the job's next request is expected to end in. The step that calls it is
     * done, so the reader is released and that request (sent through the API) is not dropped as busy.
     */
    protected void setPendingCallback(String callbackName) {
        pendingCallback = callbackName;
        disconnect(callbackName);
    }

    /**
     * Ends the wait for the named callback: the pending name is cleared when the awaited callback
     * arrives, and the job that ends in it releases the reader for the next one.
     */
    protected void stopTimeout(String callbackName) {
        Tip.d("stopTimeout: " + callbackName);
        if (callbackName.equals(pendingCallback)) {
            pendingCallback = null;
        }
        disconnect(callbackName);
    }

    /** 1 or 2: which kind of chip card the reader reported when it asked for the ICC flow. */
    protected void setIccCardType(int type) {
        iccCardType = type;
    }
    private boolean isProcessing = false;
    private boolean isReading = false;
    private String tempData = "";
    private CardReaderPower cardReaderPower;
    private int currentIndex = 0;
    private String lastData;
    private String versionInfo;
    private String extraInfo = "";
    private boolean isBusy = false;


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
            isSupportSecureChannel = false;
        } else {
            cancelSafeMode();
        }
        // When the secure channel stays enabled, the key exchange matching secureMode runs
        // and its result lands in secureChannelReady. An exception is swallowed and a null mode runs
        // neither branch, so in both cases secureChannelReady keeps whatever value it held before.
        if (isSupportSecureChannel) {
            try {
                if (secureMode == SecureChannelMode.ECDH) {
                    secureChannelReady = performSafeModeKeyExchange();
                } else if (secureMode == SecureChannelMode.DH) {
                    secureChannelReady = buildSafeMode();
                }
            } catch (Exception ex) {
            }
        }
        // This blocks the calling thread for executeTime milliseconds before the listener is told.
        // DeviceOpenTask passes connectDelay and openQpos passes 500. An interrupt is rethrown
        // unchecked, so the connected callback is then skipped.
        try {
            Thread.sleep(executeTime);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            Tip.i("isSupportSecureChannel = " + isSupportSecureChannel);
            // With the secure channel on, onRequestQposConnected fires only if the key exchange
            // succeeded. A failed exchange produces no connected callback at all, and nothing else
            // is reported instead.
            if (isSupportSecureChannel) {
                if (secureChannelReady) {
                    listener.onRequestQposConnected();
                }
            } else {
                listener.onRequestQposConnected();
            }
        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
        // The duration goes back to 500 after every connect, so a changed connectDelay affects
        // only the next connection.
        connectDelay = 500;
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
        this.isSupportSecureChannel = false;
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
        this.isSupportSecureChannel = false;
        usbSessionKey = null;
        // pos must be non-null here, unlike in the open and close methods, which check it.
        pos.connect("");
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
     * The fixed 500 ms here is independent of connectDelay.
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
                SharedPreferences settings = context.getSharedPreferences("dsp_data_x", Context.MODE_PRIVATE);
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
                SharedPreferences settings = context.getSharedPreferences("dsp_data_x", Context.MODE_PRIVATE);
                return settings.getString("dsp_qposId_x", "");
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
        PosResponse response = pos.receiveResponse(5);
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
            boolean isSuccess = pos.openConnection();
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
        return pos.getUpdateTimeout();
    }

    public  void setUpdateTime(int updatetime){
        pos.setUpdateTimeout(updatetime);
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
            boolean isOpen = pos.openConnection();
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


    static {
        bluetoothReceiverRegistered = false;
        communicationMode = CommunicationMode.UNKNOW;
        disconnectState = DisconnectState.UNKNOW;
    }

    /**
     * Forces the serial port open.
     *
     * @param connectTime used instead of the default when it is less than 500
     */

    public void forceOpenUart(int connectTime) {
        // Only values below 500 replace connectDelay. Larger values keep the current duration
        // but still force the open.
        if (connectTime < 500) {
            this.connectDelay = connectTime;
        }
        forceOpenFlag = true;
        openUart();
    }

    /**
     * Turn on the UART port; the port is opened on a background thread
     * unless the UART service already reports it as open or opening.
     */
    @Override
    public void openUart() {
        // In the UART modes the service state is checked first. If the port is OPENED, connection
        // is reported at once with duration 0. If it is OPENING, nothing is started, so no second
        // open runs. These early returns leave forceOpenFlag set for the next call.
        if (communicationMode == CommunicationMode.UART_SERVICE || communicationMode == CommunicationMode.UART) {
            if (pos == null) {
                initServiceUart();
            }
            VPosServiceUart.UartServiceState openState = ((VPosServiceUart) pos).getUartServiceState();
            if (openState == VPosServiceUart.UartServiceState.OPENED) {
                onQposConnected(0);
                return;
            } else if (openState == VPosServiceUart.UartServiceState.OPENING) {
                return;
            }
        }
        // The flag is copied into the task and then cleared, so only this open is forced.
        TaskExecutor.getInstance().execute(new DeviceOpenTask(forceOpenFlag));
        forceOpenFlag = false;
    }

    /**
     * Synchronously open serial port, this method will block the calling thread, please use it with caution
     */
    public boolean syncOpenUart() {
        // This blocks the caller. When pos is null or the open fails, disconnection is reported
        // and false is returned.
        boolean isOpen = false;
        if (pos != null) {
            isOpen = pos.openConnection();
            setPosExistFlag(isOpen);
            if (isOpen) {
                openQpos();
                return true;
            }
        }
        onQposDisconnected();
        return isOpen;
    }

    @Override
    public void closeUart() {
        if (pos != null) {
            // The device address is cleared before close. The static closed flag and DISCONNECTED
            // state are set before the callback, so listeners see the closed state.
            pos.connect(null);
            pos.close();
        }
        DeviceOperator.closed = true;
        setPosExistFlag(false);
        disconnectState = DisconnectState.DISCONNECTED;
        onQposDisconnected();
    }

    @Override
    public boolean getBluetoothState() {
        Tip.d("QPOSService getBluetoothState");
        if (pos != null) {
            boolean bluetoothState = pos.isConnected();
            Tip.d("getBluetoothState ======== " + bluetoothState);
            return bluetoothState;
        } else {
            return false;
        }
    }

    public boolean getBluetoothState2(CommunicationMode mode) {
        boolean state = false;
        if (pos != null) {
            if (mode == CommunicationMode.BLUETOOTH) {
                state = pos.isConnected();
            } else if (mode == CommunicationMode.BLUETOOTH_2Mode) {
                // For BLUETOOTH_2Mode the result is the bluetoothReceiverRegistered flag, not a
                // link query. This call registers connectionReceiver on the shared static filter.
                // Other modes return false.
                bluetoothIntentFilter.addAction("com.disbluetooth");
                bluetoothIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                context.registerReceiver(connectionReceiver, bluetoothIntentFilter);
                state = bluetoothReceiverRegistered;
            }
        }
        return state;
    }



    /**
     * Upgrade liquidation firmware
     */
    @Override
    public int updatePosFirmware(byte[] data, String deviceAddress) {
        if (!checkPosExistFlag()) {
            return -1;
        }
        if (!connectPosWithRetry(1)) {
            return -1;
        }
        pos.setUpgradeData(data);
        // bleMac is only replaced by a non-empty address, so a null or empty one keeps the
        // previous value.
        if (deviceAddress != null && !"".equals(deviceAddress)) {
            bleMac = deviceAddress;
        }
        // forceUpdate skips the info query and the battery check. syncOpenUsb sets it to true.
        if (!forceUpdate) {
            PosCommand mp11Command = new PosCommand(17, 48, 2);

            pos.sendCommand(mp11Command);
            PosResponse response = pos.receiveResponse(2);
            if (response != null) {
                if (checkCmdId(response)) {
                    // skip the four length-prefixed fields before the charging state
                    int i = 0;
                    // Each field is one length byte followed by that many bytes, so getByte(i)+1
                    // steps over a whole field. A length byte of 3 advances i by 4.
                    int length = response.getByte(i) + 1;
                    i += length;
                    length = response.getByte(i) + 1;
                    i += length;
                    length = response.getByte(i) + 1;
                    i += length;
                    length = response.getByte(i) + 1;
                    i += length;
                    int chargeLen = response.getByte(i);
                    i += 1;

                    String charge = Util.byteArray2Hex(response.getBytes(i, chargeLen));
                    String isCharge;
                    // 00 means not charging, anything else means charging
                    if ("00".equals(charge)) {
                        isCharge = "false";
                    } else {
                        isCharge = "true";
                    }
                    i += chargeLen;

                    int batteryLen = response.getByte(i);
                    i += 1;
                    String battery = Util.byteArray2Hex(response.getBytes(i, batteryLen));

                    String isLowPower;
                    if ("00".equals(battery)) {
                        isLowPower = "false";
                    } else {
                        isLowPower = "true";
                    }
                    // The info session is closed before the upgrade mode is dispatched.
                    disconnect("get qpos info==");
                    // A charging or low-power flag always starts the upgrade. Otherwise only the
                    // VPosUart and VPosServiceUart transports start it, and any other transport
                    // returns -1.
                    if (isCharge.equals("true") || isLowPower.equals("true")) {
                        Tip.d("<<<<<<<<<<<< start: is charging " + isCharge);
                        dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
                        Tip.i("begin updating===");
                    } else {
                        if (pos instanceof VPosUart) {
                            Tip.d("BusinessMode_UPGRADE_CPU  VPosUart");
                            dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
                        } else if (pos instanceof VPosServiceUart) {
                            Tip.d("BusinessMode_UPGRADE_CPU  VPosServiceUart");
                            dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
                        } else {
                            return -1;
                        }
                    }
                } else {
                    // When the response is for another command, VPosUart still starts the upgrade.
                    // In both branches the result is 0.
                    if (pos instanceof VPosUart) {
                        Tip.d("BusinessMode_UPGRADE_CPU  VPosUart");
                        dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
                    }
                    return 0;
                }
            } else {
                // With no response to the info query, the upgrade starts without checking the
                // battery.
                Tip.i("uc==0 begin updating===");
                dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
            }
        } else {
            Tip.d("upgrade sp BusinessMode_UPGRADE_CPU");
            dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU);
        }
        return 0;
    }

    /**
     * Upgrade MPS firmware
     */
    public int updateMPPosFirmware(byte[] data, String deviceAddress) {
        if (!checkPosExistFlag()) {
            return -1;
        }
        if (!connectPosWithRetry(1)) {
            return -1;
        }
        pos.setUpgradeDataSkipHeader(data);
        if (deviceAddress != null && !"".equals(deviceAddress)) {
            bleMac = deviceAddress;
        }
        if (!forceUpdate) {
            PosCommand mp11Command = new PosCommand(17, 48, 2);
            pos.sendCommand(mp11Command);
            PosResponse response = pos.receiveResponse(2);
            if (response != null) {
                // Result code 53 starts the MP upgrade without the battery check.
                if (response.getResultCode() == 53) {
                    Tip.d("get qpos info not available");
                    dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
                } else {
                    if (!checkCmdId(response)) {
                        return 0;
                    }
                    int offset = 0;
                    int dataLength = response.getDataLength();
                    int irn = response.getByte(offset) + 1;
                    offset += irn;

                    irn = response.getByte(offset) + 1;
                    offset += irn;
                    irn = response.getByte(offset) + 1;
                    offset += irn;
                    irn = response.getByte(offset) + 1;
                    offset += irn;
                    int chargeLen = response.getByte(offset);
                    offset += 1;

                    String charge = Util.byteArray2Hex(response.getBytes(offset, chargeLen));
                    String isCharge;
                    // 00 means not charging, anything else means charging
                    if ("00".equals(charge)) {
                        isCharge = "false";
                    } else {
                        isCharge = "true";
                    }
                    offset += chargeLen;

                    int batteryLen = response.getByte(offset);
                    offset += 1;
                    String battery = Util.byteArray2Hex(response.getBytes(offset, batteryLen));

                    String isLowPower;
                    if ("00".equals(battery)) {
                        isLowPower = "false";
                    } else {
                        isLowPower = "true";
                    }
                    offset += batteryLen;

                    // skip the three fields that always follow
                    irn = response.getByte(offset) + 1;
                    offset += irn;
                    irn = response.getByte(offset) + 1;
                    offset += irn;
                    irn = response.getByte(offset) + 1;
                    offset += irn;

                    // optional fields, present only while data remains
                    if (offset < dataLength) {
                        irn = response.getByte(offset) + 1;
                        offset += irn;
                    }
                    if (offset < dataLength) {
                        irn = response.getByte(offset) + 1;
                        offset += irn;
                    }
                    if (offset < dataLength) {
                        irn = response.getByte(offset) + 1;
                        offset += irn;
                    }
                    int batteryPercentage = 0;
                    // This is the battery percentage field, read as a signed Java byte. Values
                    // 0x00 to 0x64 give 0 to 100, and 0x80 to 0xFF read as negative and clamp to
                    // 0.
                    if (offset < dataLength) {
                        irn = response.getByte(offset) + 1;
                        byte[] resultBytes = response.getBytes(offset + 1, irn - 1);
                        batteryPercentage = resultBytes[0];
                        if (batteryPercentage > 100) {
                            batteryPercentage = 100;
                        } else if (batteryPercentage < 0) {
                            batteryPercentage = 0;
                        }
                        Tip.d("batteryPercentage:" + batteryPercentage);
                    }
                    // If the percentage field is absent, batteryPercentage stays 0, so the upgrade
                    // is refused with -1. Anything below 30 is refused the same way, before any
                    // disconnect.
                    if (batteryPercentage < 30) {
                        return -1;
                    }
                    disconnect("get qpos info==");
                    Tip.d("<<<<<<<<<<<< start: is charging " + isCharge);
                    dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
                    Tip.i("begin updating===");
                }

            } else {
                Tip.i("uc==0 begin updating===");
                dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
            }
        } else {
            dispatchBusinessMode(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
        }
        return 0;
    }

    /**
     * Get the package name that occupies the serial port
     */
    public String getOccupyPackName() {
        if (pos == null) {
            return null;
        }
        return pos.getDeviceAddress();
    }

    /**
     * Get update progress
     */
    @Override
    public int getUpdateProgress() {
        if (pos == null) {
            return -1;
        }
        return pos.getUpgradeProgress();
    }

    @Override
    public void setDeviceAddress(String address) {
        this.bleMac = address;
        // bleMac is stored first, and pos must not be null here.
        pos.connect(address);
    }

    public byte[] dataInterchange(byte[] data, int timeout) {
        PosCommand command = new PosCommand(16, 0, timeout, data);
        pos.sendCommand(command);
        PosResponse posResponse = pos.receiveResponse(timeout);
        // This never returns null. No response, or a response to another command, gives an empty
        // array.
        if (posResponse == null) {
            return new byte[]{};
        } else {
            if (posResponse.getCommand() == 16 && posResponse.getSubCommand() == 0) {
                return posResponse.getBytes(0, posResponse.getDataLength());
            } else {
                return new byte[]{};
            }
        }
    }

    public void open() {
        pos.openConnection();
    }

    public void close() {
        pos.close();
    }

    public int getAudioFirmwareVersion() {
        return 2;
    }

    /**
     * This sets both pos and the static AudioControl, and does nothing when pos is null.
     */
    public void setAudioControl(boolean flag) {
        if (pos != null) {
            pos.setAudioControl(flag);
            AudioControl.setAudioControl(flag);
        }
    }

    public boolean getAudioControl() {
        if (pos != null) {
            return pos.getAudioControl();
        }
        return false;
    }

    /**
     * Conduct transactions based on commodities
     */
    public void doTradeByGood(String subTime, int keyIndex, int timeout) {
        if (!checkPosExistFlag()) return;
        // subTime must be exactly 14 characters. "FF" is appended, making terminalTime 16
        // characters.
        if (subTime == null || "".equals(subTime) || subTime.length() != 14) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Only keyIndex values of 5 or more are rejected here.
        if (keyIndex >= 5) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.terminalTime = subTime + "FF";
        this.doTradeTimeout = timeout;
        this.cardInfo = "";
        this.currencyCode = "";
        this.keyIndex = keyIndex;
        setDoTradeMode(DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE_BY_GOOD);
    }

    /**
     * This has the same checks and dispatches the same business mode as doTradeByGood.
     */
    public void doTrade(String subTime, int keyIndex, int timeout) {
        if (!checkPosExistFlag()) return;
        if (subTime == null || "".equals(subTime) || subTime.length() != 14) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (keyIndex >= 5) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.terminalTime = subTime + "FF";
        this.doTradeTimeout = timeout;
        this.cardInfo = "";
        this.currencyCode = "";
        this.keyIndex = keyIndex;
        setDoTradeMode(DoTradeMode.COMMON);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE_BY_GOOD);
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    int getStatusFlag() {
        return statusFlag;
    }

    protected void setStatusFlag(int flag) {
        this.statusFlag = flag;
    }

    protected PosResponse sendIntCommand(Vpos pos, int command) {
        byte[] data = Util.intToByte(command);
        // The same timeout of 5 is used for sending and for the response.
        pos.sendCommand(new PosCommand(22, 80, 5, data));
        return pos.receiveResponse(5);
    }

    /**
     * Encrypted block conversion
     */

    public void converEncryptedBlockFormat(int keyIndex, String pinBlock) {
        // keyIndex must be 0 to 8 inclusive. Input is validated before the device check, so bad
        // input is reported even without a device.
        if (keyIndex < 0 || keyIndex > 0x08 || TextUtils.isEmpty(pinBlock)) {
            onError(Error.INPUT_INVALID);
            return;
        }
        if (!checkPosExistFlag()) {
            return;
        }
        this.keyIndex = keyIndex;
        setPinStr(pinBlock);
        dispatchBusinessMode(BusinessMode.BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT);
    }

    public void onReturnConverEncryptedBlockFormat(String result) {
        // The session is closed before the listener is told.
        disconnect("onReturnConverEncryptedBlockFormat");
        if (listener != null) {
            listener.onReturnConverEncryptedBlockFormat(result);
        } else {
            Tip.e("onReturnConverEncryptedBlockFormat; listener is null");
        }
    }

    public boolean isCardExistInOnlineProcess(int timeout) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        return deviceOperator.isCardExistInOnlineProcess(pos, timeout);
    }

    protected void notifyCardExistInOnlineProcess(boolean haveCard) {
        if (listener != null) {
            listener.onQposIsCardExistInOnlineProcess(haveCard);
        } else {
            Tip.e("onQposIsCardExistInOnlineProcess; listener is null");
        }
    }

    /**
     * Opens the given USB device, or the one set with setUsbDevice when it is null
     */
    public boolean syncOpenUsb(UsbDevice device) {
        // Opening over USB sets forceUpdate, so later firmware upgrades skip the battery check.
        forceUpdate = true;
        boolean openFlag = false;
        if (pos != null) {
            // A null device falls back to the one given to setUsbDevice. If both are null,
            // onNoQposDetected is reported.
            if (device == null) {
                device = getUsbDevice();
                if (device == null) {
                    setPosExistFlag(false);
                    onNoQposDetected();
                    return false;
                }
            }
            ((UsbSerialVpos) pos).setUsbDevice(device);
            openFlag = pos.openConnection();
            Tip.w("UsbSerialPort open f: " + openFlag);
            setPosExistFlag(openFlag);
            if (openFlag) {
                openQpos();
                return true;
            }
        }
        setPosExistFlag(openFlag);
        onQposDisconnected();
        return false;
    }

    public void saveFirwareType(String firware_type) {
        this.firmwareType = firware_type;
    }

    public String getFirwareType() {
        return firmwareType;
    }

    /**
     * Set public key for the device; the key is padded with "0" to 528 characters
     */
    public boolean setPosRSAPubKey(String posPublicKey) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        // Keys shorter than 528 characters are right-padded with '0', so 512 characters get 16
        // zeros. Longer keys are sent unchanged.
        int length = posPublicKey.length();
        if (length < 528) {
            for (int i = 0; i < 528 - length; i++) {
                posPublicKey += "0";
            }
        }
        boolean result = this.deviceOperator.setManagementRsaPublicKey(pos, posPublicKey);
        disconnect("setPosRSAPubKey");
        return result;
    }

    /**
     * Get the MAC address of the device's WiFi
     */
    public String getPosWifiMac() {
        return readPosSystemParam("301E");
    }

    /**
     * Get device BankID
     */
    public String getPosBankId() {
        return readPosSystemParam("2108");
    }

    /**
     *  Get device Chip ID
     */
    public String getPosChipId() {
        return readPosSystemParam("3000");
    }

    /**
     * Get PSAM card ID
     */
    public String getPosPsamId() {
        return readPosSystemParam("2100");
    }

    /**
     * Get device Bluetooth MAC
     */
    public String getPosBtMac() {
        return readPosSystemParam("300C");
    }

    /**
     * Get information from the device, returned as a string
     */
    public String getPosSystemInfo(String param) {
        return readPosSystemParam(param);
    }

    /**
     * Writes value to the given flash address
     */
    public boolean syncWriteFlash(String addr, String value) {
        if (!checkPosExistFlag()) {
            return false;
        }
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(value)) {
            return false;
        }
        if (!ensureReady()) {
            return false;
        }
        boolean result;
        try {
            if (!connectPosWithRetry(1)) {
                return false;
            }
            // Flash reads and writes use commandTimeout, which defaults to 5.
            result = this.deviceOperator.writeFlash(pos, addr, value, this.commandTimeout);
        } catch (Exception ex) {
            disconnect("MSG_GET_FLASH_PAM");
            onError(Error.UNKNOWN);
            return false;
        }
        disconnect("MSG_GET_FLASH_PAM");
        return result;
    }

    /**
     * Reads paramSize blocks of onceLen each, starting at fieldAddr
     */
    public String syncReadFlash(String fieldAddr, int paramSize, String onceLen) {
        // The address may be at most 8 characters. After each block it is advanced by onceLen, and
        // the blocks are concatenated.
        if (TextUtils.isEmpty(fieldAddr) || fieldAddr.length() > 8) {
            return null;
        }
        if (!checkPosExistFlag()) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (!ensureReady()) {
            return null;
        }
        try {
            if (!connectPosWithRetry(1)) {
                return null;
            }
            String add = fieldAddr;
            // When paramSize is 0 or less, an empty string is returned.
            for (int i = 0; i < paramSize; i++) {
                String result = this.deviceOperator.readFlash(pos, add, onceLen, this.commandTimeout);
                // One missing block makes the whole read return null.
                if (result == null) return null;
                stringBuffer.append(result);
                add = Util.hexStringSum(add, onceLen);
            }
        } catch (Exception ex) {
            disconnect("MSG_GET_FLASH_PAM");
            onError(Error.UNKNOWN);
            return null;
        }
        disconnect("MSG_GET_FLASH_PAM");
        Tip.d("syncReadFlash :" + fieldAddr + stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * Groups the command lines into sessions, each starting at a line containing "host";
     * a host section that is too short is merged into the following one.
     */
    protected List<SessionBean> parseSessions(ArrayList<String> sessions) {
        // Lines containing "host" start sections. A section of two or fewer lines is merged
        // forward: lastIndex keeps its start, and the next long section is built from there. For
        // example, host lines at 0, 2 and 5 in nine lines give groups [0,5) and [5,9). Because
        // lastIndex starts at 0, the first group also takes any lines before the first host. A
        // short final section is dropped.
        if (sessions == null) return null;
        int lastIndex = 0;
        List<SessionBean> sessionBeanList = new ArrayList<SessionBean>();
        SessionBean sessionBean = null;
        List<Integer> hostIndexList = new ArrayList<Integer>();
        int index = 0;
        for (index = 0; index < sessions.size(); index++) {
            if (!TextUtils.isEmpty(sessions.get(index)) && sessions.get(index).contains("host")) {
                hostIndexList.add(index);
            }
        }
        for (int i = 0; i < hostIndexList.size(); i++) {
            int hostEndIndex = i == hostIndexList.size() - 1 ? sessions.size() :
                    hostIndexList.get(i + 1);
            int hostIndex = hostIndexList.get(i);
            if ((hostEndIndex - hostIndex) > 2) {
                if (lastIndex != -1) {
                    sessionBean = buildCommandGroup(lastIndex, hostEndIndex, sessions);
                } else {
                    sessionBean = buildCommandGroup(hostIndex, hostEndIndex, sessions);
                }
                lastIndex = -1;
                Tip.d("\u5b9e\u4f53\u7c7b:" + sessionBean);
                sessionBeanList.add(sessionBean);
            } else {
                lastIndex = hostIndex;
            }
        }
        return sessionBeanList;
    }

    /**
     * Use sessions to distinguish executive commands and confirmation commands
     */
    public int updateBoot(ArrayList<String> sessions) {
        // Return codes: 0 when there is no device, it is not ready, or it cannot connect; 1 on
        // success; -1 when a response is missing; -2 when a response does not match; -3 on an
        // exception. Any other nonzero result from executeCommandGroups is returned as is.
        int returnCode = 0;
        if (!checkPosExistFlag()) {
            return returnCode;
        }
        if (!ensureReady()) {
            return returnCode;
        }
        try {
            if (!connectPosWithRetry(1)) {
                return returnCode;
            }
            this.deviceOperator.prepareBootUpdate(pos);
            List<SessionBean> sessionBeans = parseSessions(sessions);
            Tip.i("commands   size:" + sessionBeans.size());
            for (int i = 0; i < sessionBeans.size(); i++) {
                SessionBean sessionBean = sessionBeans.get(i);
                Tip.d("sessionbean" + sessionBean.toString());
            }
            int result = executeCommandGroups(sessionBeans);
            if (result == 0) {
                int breakIndex = -1;
                // Sessions 0 and 1 are not replayed here. From index 2 on, each session's commands
                // are sent raw and then each expected response is read and compared.
                for (int i = 2; i < sessionBeans.size(); i++) {
                    SessionBean sessionBean = sessionBeans.get(i);
                    List<String> commands = sessionBean.getHost();
                    List<String> responses = sessionBean.getChip();
                    Tip.d("sessionbean" + sessionBean.toString());
                    for (int j = 0; j < commands.size(); j++) {
                        String command = commands.get(j);
                        if (!TextUtils.isEmpty(command)) {
                            byte[] commmand_bytes = Util.HexStringToByteArray(command);
                            Tip.d("command:" + commands.get(j));
                            pos.sendBytes(commmand_bytes);
                        }
                    }
                    int pre_response_len = 0;
                    for (int j = 0; j < responses.size(); j++) {
                        boolean responseEmpty = TextUtils.isEmpty(responses.get(j));
                        if (!responseEmpty) {
                            String response = responses.get(j);
                            // The expected hex string gives the byte count, so "9000" is 2 bytes.
                            // The previous expected length is passed along to readResponse.
                            int response_len = response.length() / 2;
                            byte[] responseBytes = readResponse(response_len, pre_response_len, response_len);
                            if (responseBytes != null && responseBytes.length > 0) {
                                String hex_response = Util.byteArray2Hex(responseBytes);
                                Tip.d("response:" + hex_response);
                                // The comparison ignores case. A mismatch or an empty read stops
                                // the whole replay at this session.
                                if (!responses.get(j).toUpperCase().equals(hex_response.toUpperCase())) {
                                    result = -2;
                                    breakIndex = i;
                                    break;
                                }
                                pre_response_len = response_len;
                            } else {
                                result = -1;
                                breakIndex = i;
                                break;
                            }
                        }
                    }
                    if (breakIndex != -1) break;
                }
            }
            returnCode = result == 0 ? 1 : result;
        } catch (Exception ex) {
            Tip.d("<<<<<<<<<<<<Exception start: " + ex.toString());
            disconnect("MSG_BOOT_UPDATE");
            onError(Error.UNKNOWN);
            return -3;
        }
        disconnect("MSG_BOOT_UPDATE");
        return returnCode;
    }

    public void writeCommand(byte[] bytes) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (!ensureReady()) {
            return;
        }
        // The finally block also runs on the early return after a failed connect, so disconnect
        // always follows.
        try {
            if (!connectPosWithRetry(1)) {
                return;
            }
            pos.sendBytes(bytes);
        } catch (Exception ex) {
            onError(Error.UNKNOWN);
        } finally {
            disconnect("REBOOT_DEVICE");
        }
    }
    /**
     * The default reply timeout. The sync queries overwrite it with their argument.
     */
    private int timeout = 5;
    private boolean isUpdatingFirmware = false;
    private String cachedResult;
    private String cachedParam;

    /**
     * Returns 1 on success, -2 on low power, -3 on a packed error and -4 on a USB reconnect. It
     * returns -1 on failure, on any other state, or when a precondition check fails.
     */
    public int synUpdatePosFirmware(byte[] binFile, String addrs) {
        if (!checkPosExistFlag()) {
            return -1;
        }
        // The upgrade data is set before the readiness and connection checks, so it stays on pos
        // even when those checks fail.
        pos.setUpgradeData(binFile);
        if (!ensureReady()) {
            return -1;
        }
        if (!connectPosWithRetry(1)) {
            return -1;
        } else {
            pos.connect(addrs);
            // Auto-reconnect on classic Bluetooth is off while the upgrade runs. It is turned back
            // on before the disconnect below.
            if (pos instanceof VPosBluetoothClassic) {
                pos.setEnabled(false);
            }
            Vpos.UPDATE_STATE result = pos.upgradeDevice(addrs, forceUpdate);
            if (pos instanceof VPosBluetoothClassic) {
                pos.setEnabled(true);
            }
            Tip.w("QPOSService doUpgradeCpu disConnect()");
            disconnect("doUpgradeCpu");
            Tip.d("doUpgradeCpu retuslt : " + result);
            if (result == Vpos.UPDATE_STATE.SUCCESS) {
                return 1;
            } else if (result == Vpos.UPDATE_STATE.FAIL) {
                return -1;
            } else if (result == Vpos.UPDATE_STATE.LOWPOWER) {
                return -2;
            } else if (result == Vpos.UPDATE_STATE.PACKED_ERROR) {
                return -3;
            } else if (result == Vpos.UPDATE_STATE.USBRECONNECT) {
                return -4;
            }

        }
        return -1;
    }


    @Override
    public Hashtable<String, Object> syncGetQposInfo(int timeout) {
        // The result always has "code". "content" is added only on success, together with code
        // true.
        Hashtable<String, Object> qposInfo = new Hashtable<String, Object>();
        qposInfo.put("code", false);
        this.timeout = timeout;
        if (!checkPosExistFlag()) {
            return qposInfo;
        }
        if (!ensureReady()) {
            return qposInfo;
        }
        if (!connectPosWithRetry(1)) {
            return qposInfo;
        }
        PosCommand cmd = new PosCommand(0x11, 0x30, 5);
        pos.sendCommand(cmd);
        PosResponse rsp = pos.receiveResponse(timeout);
        if (!checkCmdId(rsp)) {
            return qposInfo;
        }
        Tip.d("pos info : " + Util.byteArray2Hex(rsp.getBytes(0, rsp.length())));
        int len = rsp.length();
        int offset = 0;
        byte[] data;
        int temp = 0;
        // The reply is a run of fields, each a one-byte length followed by that many bytes. The
        // pre-increment steps past the length byte before reading. The fields up to track3 are
        // read unconditionally.
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String bootloaderVersion = new String(data);
        offset += temp;
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String firmwareVersion = new String(data);
        offset += temp;
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String hardwareVersion = new String(data);

        // SUB is always reported as an empty string.
        String SUB = "";

        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        Tip.d("batteryLevelLen:" + temp);
        String batteryLevel = "";
        batteryLevel = Util.byteArrayToInt(data) + " mV";
        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        // Only data whose hex form is exactly "00" reads as false; any other value reads as true.
        String charging = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        String usb = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        String track1 = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        String track2 = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
        offset += temp;
        temp = rsp.getByte(offset);
        offset++;
        data = rsp.getBytes(offset, temp);
        String track3 = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
        String emv = "";
        offset += temp;
        // The remaining fields are optional and read only while bytes are left, so a shorter reply
        // leaves them as empty strings.
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            emv = Util.byteArray2Hex(data);
            offset += temp;
        }
        Tip.w("dataEncryptionMode: " + emv);
        String isSupportedKeyFlag = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            isSupportedKeyFlag = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
            offset += temp;
        }
        String keyboard = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            keyboard = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
            offset += temp;
        }
        // battery percentage
        String battery_percentage = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            // Java bytes are signed, so raw values 0x80 to 0xFF read as negative and clamp to 0,
            // while 101 to 127 clamp to 100. The field must hold at least one byte.
            byte battery_percentage_bytes = data[0];
            if (battery_percentage_bytes > 100) {
                battery_percentage_bytes = 100;
            } else if (battery_percentage_bytes < 0) {
                battery_percentage_bytes = 0;
            }
            battery_percentage = String.valueOf(battery_percentage_bytes);
            battery_percentage = battery_percentage + "%";
            offset += temp;
        }

        // PCI hardwareVersion
        String PCI_hardwareVersion = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            PCI_hardwareVersion = Util.byteArray2Hex(data);
            PCI_hardwareVersion = Util.convertHexToString(PCI_hardwareVersion);
            offset += temp;
        }

        // PCI firmwareVersion
        String PCI_firmwareVersion = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            PCI_firmwareVersion = Util.byteArray2Hex(data);
            PCI_firmwareVersion = Util.convertHexToString(PCI_firmwareVersion);
            offset += temp;
        }
		
		String compileTime = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            offset++;
            data = rsp.getBytes(offset, temp);
            // This is the last field, so offset is not advanced.
            compileTime = new String(data);
        }
	



        Hashtable<String, String> xResult = new Hashtable<String, String>();
        xResult.put("isSupportedTrack1", track1);
        xResult.put("isSupportedTrack2", track2);
        xResult.put("isSupportedTrack3", track3);
        xResult.put("bootloaderVersion", bootloaderVersion);
        xResult.put("firmwareVersion", firmwareVersion);
        xResult.put("isUsbConnected", usb);
        xResult.put("isCharging", charging);
        xResult.put("batteryLevel", batteryLevel);
        // The same millivolt string is published under both keys.
        xResult.put("Voltage", batteryLevel);
        xResult.put("hardwareVersion", hardwareVersion);
        xResult.put("SUB", SUB);
        xResult.put("updateWorkKeyFlag", isSupportedKeyFlag);
        xResult.put("isKeyboard", keyboard);
        xResult.put("batteryPercentage", battery_percentage);
        xResult.put("PCI_hardwareVersion", PCI_hardwareVersion);
        xResult.put("PCI_firmwareVersion", PCI_firmwareVersion);
		// An eight-character compile time gets an underscore after its sixth character, so
		// "12345678" becomes "123456_78". Other lengths pass through unchanged.
		if(compileTime.length()==8){
			StringBuffer compileTimeStrBuffer= new StringBuffer(compileTime);
			compileTimeStrBuffer.insert(6, "_");
			compileTime=compileTimeStrBuffer.toString();
		}
        xResult.put("compileTime", compileTime);
        xResult.put("Manufacturere", "Acme");
        if (hardwareVersion.startsWith("A27")) {
            xResult.put("ModelInfor", "QPOSMINI");
        }
        qposInfo.put("code", true);
        qposInfo.put("content", xResult);
        disconnect("syncQPOSinfo");
        return qposInfo;
    }

    @Override
    public Hashtable<String, Object> syncGetQposId(int timeout) {
        Hashtable<String, Object> qposId = new Hashtable<String, Object>();
        qposId.put("code", false);
        this.timeout = timeout;
        if (!checkPosExistFlag()) {
            return qposId;
        }
        if (!ensureReady()) {
            return qposId;
        }
        if (!connectPosWithRetry(1)) {
            return qposId;
        }
        PosCommand cmd = new PosCommand(0x10, 0x00, timeout);
        pos.sendCommand(cmd);
        PosResponse rsp = pos.receiveResponse(timeout);
        if (!checkCmdId(rsp)) {
            return qposId;
        }
        Tip.d("pos id : " + Util.byteArray2Hex(rsp.getBytes(0, rsp.length())));
        int len = rsp.length();
        int offset = 0;
        byte[] data;
        int temp = 0;
        // Same length-prefixed layout. psamId, posId and csn are hex. merchantId, vendorCode,
        // deviceNumber and psamNo are decoded with the platform default charset.
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String psamId = Util.byteArray2Hex(data);
        offset += temp;
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String posId = Util.byteArray2Hex(data);
        offset += temp;
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String merchantId = new String(data);
        offset += temp;
        temp = rsp.getByte(offset);
        data = rsp.getBytes(++offset, temp);
        String vendorCode = new String(data);
        offset += temp;
        String deviceNumber = "";
        String psamNo = "";
        // deviceNumber and psamNo are present or absent together.
        if (offset < len) {
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            deviceNumber = new String(data);
            offset += temp;
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            psamNo = new String(data);
            offset += temp;
        }
        //csn
        String csn = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            csn = Util.byteArray2Hex(data);
            offset += temp;
        }
        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        // The five key-status fields are read as one group once any bytes remain.
        if (offset < len) {
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            tmk0Status = Util.byteArray2Hex(data);
            offset += temp;
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            tmk1Status = Util.byteArray2Hex(data);
            offset += temp;
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            tmk2Status = Util.byteArray2Hex(data);
            offset += temp;
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            tmk3Status = Util.byteArray2Hex(data);
            offset += temp;
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            tmk4Status = Util.byteArray2Hex(data);
            offset += temp;
        }
        String keyboardFlag = "";
        if (offset < len) {
            temp = rsp.getByte(offset);
            data = rsp.getBytes(++offset, temp);
            keyboardFlag = "00".equals(Util.byteArray2Hex(data)) ? "false" : "true";
            offset += temp;
        }

        String macAddress = "";
        if (offset < len) {
            // Any exception here is swallowed, and macAddress keeps whatever it was last assigned,
            // either the plain hex or the empty string.
            try {
                temp = rsp.getByte(offset);
                data = rsp.getBytes(++offset, temp);
                macAddress = Util.byteArray2Hex(data);
                if (macAddress.length() != 0) {
                    byte[] strBytes = macAddress.getBytes();
                    int len1 = strBytes.length;
                    // Sized for a six-byte address: 12 hex digits plus 5 separators gives 17
                    // characters.
                    byte[] macBtye = new byte[len1 + 5];
                    int sum = 0;
                    // hex pairs are written in reverse order, separated by ':'
                    for (int i = len1 - 1; i >= 0; ) {
                        macBtye[sum + 1] = strBytes[i--];
                        macBtye[sum] = strBytes[i--];
                        sum = sum + 2;
                        if (i != -1) {
                            macBtye[sum++] = ':';
                        }
                    }
                    macAddress = new String(macBtye);
                }
            } catch (Exception e) {

            }
        }


        qposId.put("posId", posId);
        qposId.put("psamId", psamId);
        qposId.put("merchantId", merchantId);
        qposId.put("vendorCode", vendorCode);
        qposId.put("deviceNumber", deviceNumber);
        qposId.put("psamNo", psamNo);
        qposId.put("csn", csn);
        qposId.put("tmk0Status", tmk0Status);
        qposId.put("tmk1Status", tmk1Status);
        qposId.put("tmk2Status", tmk2Status);
        qposId.put("tmk3Status", tmk3Status);
        qposId.put("tmk4Status", tmk4Status);
        qposId.put("isKeyboard", keyboardFlag);
        qposId.put("macAddress", macAddress);
        qposId.put("code", true);
        disconnect("syncGetQposId");
        return qposId;
    }

    public List<String> getDummyPanAndEncryptKey() {
        return downCommand(1);
    }

    public List<String> getDummyPanPlainAndEncryptKey() {
        return downCommand(3);
    }

    public List<String> getRandomeNum() {
        return downCommand(2);
    }

    public List<String> getRandomeNumByLen(int length) {
        // Accepts lengths 1 to 128. Anything else returns an immutable empty list without
        // contacting the device.
        if (length <= 0 || length > 128) {
            return Collections.emptyList();
        }
        return downCommandByFlag(4, length);
    }


    public boolean resetQPosStatus() {
        Tip.d("QPOSService resetQPosStatus");
        boolean isReset = false;
        // These states and the reset flag on pos are cleared even when no device is present. In
        // that case the method returns true without resetting anything.
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        pos.setNeedQuit(true);
        if (!posExistFlag) {
            return true;
        }
        try {
            // The device is reset only when isByGoodFlag() is false. Otherwise the method returns
            // false, although the disconnect still runs.
            if (!isByGoodFlag()) {
                resetState = ResetState.RESETING;
                isReset = resetPos(pos);
                resetState = ResetState.RESETED;
            }
            disconnect("resetQPosStatus");
        } catch (Exception e) {
        }
        // Reached even when the reset or disconnect threw, because exceptions are swallowed above.
        setTradeFlag(false);
        Tip.w("reset is f " + isReset);
        return isReset;
    }


    public boolean clearPosSystemRecords(int timeout) {
        if (!checkPosExistFlag()) {
            return false;
        }
        if (!ensureReady()) {
            return false;
        }
        if (!connectPosWithRetry(1)) {
            return false;
        }
        boolean isClear = false;
        String records = "";
        PosCommand cmd = new PosCommand(0x52, 0x71, timeout);
        pos.sendCommand(cmd);
        PosResponse rsp = pos.receiveResponse(timeout);
        if (!checkCmdId(rsp)) {
            return false;
        }
        // After the first command succeeds, the device is polled up to three times. The records
        // count as cleared only once the first four reply bytes read FFFFFFFF. Three polls without
        // that return false.
        if (rsp.getResult() == 0) {
            for (int i = 0; i < 3; i++) {
                cmd = new PosCommand(0x52, 0x70, 10);
                pos.sendCommand(cmd);
                rsp = pos.receiveResponse(10);
                if (!checkCmdId(rsp)) {
                    disconnect("clearPosSystemRecords");
                    return false;
                }
                records = Util.byteArray2Hex(rsp.getBytes(0, 4));
                Tip.i("records" + "==" + records);
                if (records.equals("FFFFFFFF")) {
                    isClear = true;
                    break;
                }
            }
        }
        disconnect("clearPosSystemRecords");
        return isClear;

    }


    public void getDeviceCSR(String csrStr, int timeout) {
        // RequestCSR
        requestCsr(csrStr, timeout);
    }

    public void getDeviceCSR(int timeout) {
        String postscript = "O=Example Vendor,C=US,L=Austin,emailAddress=info@vendor.example";
        // RequestCSR
        requestCsr(postscript, timeout);
    }

    public void requestCSR(String csrStr, int timeout) {
        // RequestCSR
        requestCsr(csrStr, timeout);
    }

    public void requestCSR(int timeout) {
        String subject = "O=Example Merchant Limited,C=IN,L=Mumbai,emailAddress=123456789@merchant.example";
        // RequestCSR
        requestCsr(subject, timeout);
    }


    public void loadCertificates(String certificates, String certificatesChain) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Null arguments throw from length(). Empty ones return silently here, whereas the
        // three-argument overload reports INPUT_INVALID_FORMAT.
        if (certificates.length() == 0 || certificatesChain.length() == 0) {
            return;
        }
        // The inputs are kept in shared fields before dispatch, so a later call overwrites them.
        // The certificates go into cardType.
        cardType = certificates;
        this.certificatesChain = certificatesChain;
        dispatchBusinessMode(BusinessMode.BusinessMode_STORE_CERTIFICATES);
    }

    public void loadCertificates(String serverSignCert, String serverEncryptCert, String certificatesChain) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (serverSignCert.length() == 0 || serverEncryptCert.length() == 0 || certificatesChain.length() == 0) {
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        // The two server certificates are kept in keyValue and customDisplay.
        keyValue = serverSignCert;
        customDisplay = serverEncryptCert;
        this.certificatesChain = certificatesChain;
        dispatchBusinessMode(BusinessMode.BusinessMode_STORE_SERVER_CERTIFICATES);
    }

    public void getDataSignature(String data) {
        if (!checkPosExistFlag()) {
            return;
        }
        panValue = data;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_DATA_SIGNATURE);
    }


    public void getDeviceCertAndSignature(String data) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Unlike getDataSignature, empty data returns without dispatching.
        if (data.isEmpty()) {
            return;
        }
        panValue = data;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE);
    }

    public void getDeviceSigningCertificate() {
        if (!checkPosExistFlag()) {
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_DEVICE_SIGNING_CERT);
    }

    public void getServerCert() {
        if (!checkPosExistFlag()) {
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_SERVER_CERT);
    }

    public boolean getServerCertVerifyStatus(InputStream deviceCertificates, InputStream serverCertificate) {
        boolean flag = false;
        CertificateFactory caSubCertFactory = null;
        try {
            // If no X.509 factory is available, the factory stays null. The NullPointerException
            // below is then caught and reported as INVALID_TRUSTED_CERT.
            caSubCertFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
        }
        Collection<? extends Certificate> ccc = null;
        X509Certificate caSubCert = null;

        try {
            // deviceCertificates may hold several certificates, while serverCertificate is read as
            // a single one.
            ccc = caSubCertFactory.generateCertificates(deviceCertificates);
            Tip.i("ccc = " + ccc.size());
            caSubCert = (X509Certificate) caSubCertFactory.generateCertificate(serverCertificate);
            flag = verifyCertChain(caSubCert, (Collection<X509Certificate>) (Collection<?>) ccc);
        } catch (Exception e) {
            onError(Error.INVALID_TRUSTED_CERT);
        }
        return flag;
    }

    /**
     * Verify authenticated reply.
     */
    @Override
    public boolean authenticServerResponse(byte[] sign, String original) {
        // Any failure returns false rather than throwing. This includes a key string too short for
        // the substrings below, a key that cannot be built, or a bad signature.
        try {
            String pubKeySub = customParamSaver.getServerSignCert(pos);
            String tempPubKey = extractHashElement(pubKeySub);
            String publicKeyModulusString = tempPubKey.substring(tempPubKey.length() - 6);
            RSAPublicKey key = Util.getPublicKey(tempPubKey.substring(29),
                    publicKeyModulusString);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            // original is hex-decoded first, so it must be a hex string. The SHA256withRSA
            // signature is checked over the decoded bytes.
            byte[] input = Util.HexStringToByteArray(original);
            sig.update(input);
            return sig.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }

    public void operateLEDByType(LEDType ledType, String colorValue, LEDDirection ledDirection,
                                 LEDStatus status,
                                 int lightTime,
                                 int lightOffTime,
                                 int blinksTimes) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.ledType = ledType;
        ledColor = colorValue;
        this.ledDirection = ledDirection;
        ledStatus = status;
        ledDuration = lightTime;
        // The parameters land in fields with different names: lightOffTime goes to ledBlinkCount
        // and blinksTimes to ledBlinkInterval.
        ledBlinkCount = lightOffTime;
        ledBlinkInterval = blinksTimes;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_LED_BY_TYPE);
    }

    public void playBuzzerByType(BuzzerType buzzerType, int buzzerOnTime, int buzzerOffTime, int buzzerTimes) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.buzzerType = buzzerType;
        // buzzerOnTime is stored as buzzerCount and buzzerOffTime as buzzerInterval.
        buzzerCount = buzzerOnTime;
        buzzerInterval = buzzerOffTime;
        this.buzzerTimes = buzzerTimes;
        dispatchBusinessMode(BusinessMode.BusinessMode_PLAY_BUZZER_BY_TYPE);
    }

    /**
     * Writes a list of EMV application (AID) and CAPK (RID) entries to the device, then reports
     * one overall result through notifyCustomConfigResult.
     */
    class EmvConfigWriter implements Runnable {

        private ArrayList<EmvItem> entities;

        /***
         * aid and rid
         *
         * @param entities
         */
        public EmvConfigWriter(ArrayList<EmvItem> entities) {
            this.entities = entities;
        }

        @Override
        public void run() {
            boolean writeSuccess = true;
            boolean clearAidFlag = false;
            boolean clearRidFlag = false;
            StringBuffer result = new StringBuffer();
            // Each device table is cleared lazily, just before the first entry of its kind is
            // added. A kind absent from the list keeps its existing table. An empty list clears
            // nothing and reports success with an empty message. Entries of any other type are
            // skipped.
            for (EmvItem entity : entities) {

                if (entity instanceof EmvApp) {
                    // Table 0 holds AIDs. It is cleared only once per run, so later AID entries
                    // append to what earlier ones added.
                    if (!clearAidFlag) {
                        PosResponse response = deviceHelper.operateEmvData(pos, QPOSService.EMVDataOperation.Clear, null, 0);
                        // A failed clear stops the whole run. Tables already rewritten by earlier
                        // entries stay as they are, so the order of kinds in the list decides what
                        // has been changed when this happens.
                        if (!checkCmdId(response) || response.getResultCode() != 0) {
                            writeSuccess = false;
                            result.append("AID cleanup failed");
                            break;
                        }
                        clearAidFlag = true;
                    }

                    PosResponse response = deviceHelper.operateEmvData(pos, QPOSService.EMVDataOperation.Add, ((EmvApp) entity).getDatas(), 0);

                    // A failed add is recorded by its AID and does not stop the run. The remaining
                    // entries are still written and the final result is false.
                    if (!checkCmdId(response) || response.getResultCode() != 0) {
                        writeSuccess = false;
                        String aid = ((EmvApp) entity).getAid();
                        result.append("AID").append(":").append(aid);
                        continue;
                    }
                }

                if (entity instanceof EmvCapk) {

                    // Table 1 holds CAPKs and follows the same clear-once rule as the AID table.
                    if (!clearRidFlag) {
                        PosResponse response = deviceHelper.operateEmvData(pos, QPOSService.EMVDataOperation.Clear, null, 1);
                        if (!checkCmdId(response) || response.getResultCode() != 0) {
                            writeSuccess = false;
                            result.append("RID cleanup failed");
                            break;
                        }
                        clearRidFlag = true;
                    }

                    PosResponse response = deviceHelper.operateEmvData(pos, QPOSService.EMVDataOperation.Add, ((EmvCapk) entity).getDatas(), 1);
                    // As with AIDs, a failed CAPK add is recorded by its RID and the loop
                    // continues.
                    if (!checkCmdId(response) || response.getResultCode() != 0) {
                        writeSuccess = false;
                        String rid = ((EmvCapk) entity).getRid();
                        Tip.d("RID==" + rid + "0");
                        result.append("RID").append(":").append(rid);
                    }
                }
            }

            notifyCustomConfigResult(writeSuccess, result.toString());
        }
    }

    /**
     * Reads the KSN and the encrypted track 2 data from the device.
     *
     * @return table with the entries "ksn" and "track2Data", empty on failure
     */
    public Hashtable<String, String> getEncryptedTrack2Data() {
        // An empty table is the only failure signal. It is returned when the device is absent,
        // cannot be connected, gives no response or returns a non-zero result code.
        Hashtable<String, String> maps = new Hashtable<>();

        // During a trade the existing link is reused. Otherwise presence is checked and one
        // connection attempt is made first.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return maps;
            }
            if (!connectPosWithRetry(1)) {
                return maps;
            }
        }

        String str = "00";
        Tip.w("str: " + str);
        byte[] apdu = Util.HexStringToByteArray(str);
        // The payload is the single byte 0x00. The response is read with the same value 10 that is
        // passed to the command.
        PosCommand cmd = new PosCommand(24, 0, 10, apdu);
        pos.sendCommand(cmd);

        PosResponse response = pos.receiveResponse(10);

        if (response != null && response.getResultCode() == 0) {
            // Response layout: [KSN length, 1 byte][KSN][track 2 length, 1 byte][track 2 data].
            // Example: a KSN length of 10 puts the KSN at offsets 1 to 10, the track 2 length byte
            // at offset 11 and the data from offset 12.
            int index = 0;
            int ksnLen = Util.byteArrayToInt(response.getBytes(index, 1));
            Tip.d("ksnLen: " + ksnLen);
            index += 1;
            String ksn = Util.byteArray2Hex(response.getBytes(index, ksnLen));
            Tip.d("ksn: " + ksn);
            index += ksnLen;
            // The length is read as a signed Java byte, so values above 127 come out negative.
            byte track2DataLen = response.getByte(index);
            Tip.d("track2DataLen: " + track2DataLen);
            index += 1;
            String track2Data = Util.byteArray2Hex(response.getBytes(index, track2DataLen));
            Tip.d("track2Data: " + track2Data);

            // Both values are stored as hex strings.
            maps.put("ksn", ksn);
            maps.put("track2Data", track2Data);
        }
        return maps;
    }

    enum BusinessMode {
        BusinessMode_DO_TRADE,
        BusinessMode_PRINT,
        BusinessMode_ISO_MESSAGE,
        BusinessMode_IS_CARD_EXIST,
        BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
        BusinessMode_GET_POS_KSN,
        BusinessMode_DO_TRADE_QF,
        BusinessMode_UPDATE_FIRMWARE,
        BusinessMode_SIGNATURE,
        BusinessMode_GET_PIN,
        BusinessMode_POWER_ON_ICC,
        BusinessMode_POWER_OFF_ICC,
        BusinessMode_SEND_APDU,
        BusinessMode_SET_SLEEP_TIME,
        BusinessMode_GET_POS_CARDNO,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_SET_LOGO_CUSTOM_DISPLAY,
        BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
        BusinessMode_UPDATE_WORKKEY,
        BusinessMode_CALCULATE_MAC,
        BusinessMode_UPDATE_EMV_CONFIG,
        BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,
        BusinessMode_READ_EMV_APP_CONFIG,
        BusinessMode_READ_EMV_CAPK_CONFIG,
        BusinessMode_GET_MPU_CARD_INFO,
        BusinessMode_GET_ICC_EMV_DATA,
        BusinessMode_SET_MASTER_KEY,
        BusinessMode_DO_MAFIRE,
        BusinessMode_DO_SETBUZZER_TIME,
        BusinessMode_DO_ONSETBUZZER,
        BusinessMode_DO_ONGETBUZZER,
        BusinessMode_VIPOS_BATCH_SEND_APDU,
        BusinessMode_UPDATE_EmvCAPK,
        BusinessMode_UPDATE_EmvAPP,
        BusinessMode_SAVE_USER_DATA,
        BusinessMode_READ_USER_DATA,
        BusinessMode_UPGRADE_CPU,
        BusinessMode_UPGRADE_CPU_MP,
        BusinessMode_DOWNLOAD_RSA_PUBLICKEY,
        BusinessMode_DO_INTO_MENU,
        BusinessMode_UPDATE_RSA,
        BusinessMode_DO_UPDATE_MASTER_KEY,
        BusinessMode_DO_UPDATE_MASTER_KEY_2,
        BusinessMode_DO_UPDATE_MASTER_KEY_3,
        BusinessMode_DO_PINKEY_TDES,
        BusinessMode_UPDATE_FIRMWARE_TSK_ZZ,
        BusinessMode_DO_UPDATE_MASTER_BY_RANDOM,
        BusinessMode_SET_MerchantID,
        BusinessMode_SET_TerminalID,
        BusinessMode_SET_VENDORID,
        BusinessMode_Get_Input_Amount,
        BusinessMode_SET_SystemDateTime,
        BusinessMode_POWER_ON_NFC,
        BusinessMode_SEND_APDU_NFC,
        BusinessMode_POWER_OFF_NFC,
        BusinessMode_SET_TerminalMerchantID,
        BusinessMode_getMagneticTrackPlaintext,
        BusinessMode_4011,
        BusinessMode_CBC_MAC,
        BusinessMode_READ_BUSINESS_CARD,
        BusinessMode_WRITE_BUSINESS_CARD,
        BusinessMode_Confirm_Amount,
        BusinessMode_GET_PIN1071,
        BusinessMode_CUSTOM_INPUT_DISPLAY,
        BusinessMode_DO_TRADE_BY_GOOD,
        BusinessMode_DO_EncryptData,
        BusinessMode_SEND_String_APDU,
        BusinessMode_GENERATE_SESSIOIN_KEYS,
        BusinessMode_GET_PUBLIC_RSA,
        BusinessMode_GET_DEVICE_PUBKEY,
        BusinessMode_GET_CHECKVALUE_KEYTYPE,
        BusinessMode_SET_POS_BLU_CONFIG,
        BusinessMode_SET_AES_KEY,
        BusinessMode_GET_AES_KEY,
        BusinessMode_MAKE_DATA_SIGNATURE,
        BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT,
        BusinessMode_TEST_POS_FUNCTION,
        BusinessMode_POS_SELF_TEST,
        BusinessMode_CALCULATE_RSA,
        BusinessMode_INIT_PKI,
        BusinessMode_Request_PIN_Start,
        BusinessMode_PIN_MAP_Sync,
        BusinessMode_Get_Pin_Input,
        BusinessMode_REQUEST_CVM_PIN,
        BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_TOKEN,
        BusinessMode_SEND_TR_31_KEY,
        BusinessMode_SET_D20_SLEEPTIME,
        BusinessMode_GET_D20_SLEEPTIME,
        BusinessMode_GET_POS_CERTIFICATE_INFO,
        BusinessMode_Donwnload_Production_Param,
        BusinessMode_DOUBLE_MAC_SHA,
        BusinessMode_UPDATE_KEY_TR_31,
        BusinessMode_GET_D20_STATUS,
        BusinessMode_READ_GAS_CARD,
        BusinessMode_WRITE_GAS_CARD,
        BusinessMode_GENERATE_TRANSPORT_KEY,
        BusinessMode_DO_FELICA_OP,
        BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY,
        BusinessMode_ANALYSE_DIG_ENVELOP,
        BusinessMode_DISPLAY_QR_CODE,
        BusinessMode_CHECK_DEVICE_TEST_RESULT,
        BusinessMode_Get_SP_LOG,
        BusinessMode_REQUEST_CSR,
        BusinessMode_STORE_CERTIFICATES,
        BusinessMode_STORE_SERVER_CERTIFICATES,
        BusinessMode_GET_DATA_SIGNATURE,
        BusinessMode_GET_DEVICE_SIGNING_CERT,
        BusinessMode_SYNC_VERSION_INFO,
        BusinessMode_GET_SERVER_CERT,
        BusinessMode_OPERATE_LED_BY_TYPE,
        BusinessMode_PLAY_BUZZER_BY_TYPE,
        BusinessMode_DO_SET_LED_COLOR,
        BusinessMode_DO_GET_LED_COLOR,
        BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF,
        BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS,
        BusinessMode_GET_SELF_DESTRUCT_RECORDS,
        BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA,
        BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE,
        BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY,
        BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY,
        BusinessMode_SET_MASTER_KEY_BASEKLK,
        BusinessMode_UPDATE_DATA_WITH_KEY
    }

    /**
     * Reacts to headset plug broadcasts, which report the device's physical attach state in the
     * "state" extra. An intent without that extra is ignored apart from logging.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Tip.d("onReceive action : " + action);
            Tip.d("--- : " + Intent.ACTION_HEADSET_PLUG);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                Tip.d("ok ok ok ok " + action);
            }

            if (intent.hasExtra("state")) {
                // State 0 means unplugged. If no device was marked present, only the no-device
                // callback fires and no disconnect is reported.
                if (intent.getIntExtra("state", 0) == 0) {
                    Tip.d("state no no: " + intent.getIntExtra("state", 0));

                    if (!posExistFlag) {
                        onNoQposDetected();
                        return;
                    }

                    // Marks the disconnect as automatic, as opposed to one the caller requested.
                    automaticDisconnectFlag = true;

                    // A trade still running is torn down before presence is cleared.
                    if (isTradeFlag()) {
                        disconnect("MyBroadcastReceiver");
                        setTradeFlag(false);
                    }


                    // Presence is cleared before the callback, so code run from onQposDisconnected
                    // sees the device as absent.
                    setPosExistFlag(false);
                    onQposDisconnected();

                } else if (intent.getIntExtra("state", 0) == 1) {
                    Tip.d("state ok ok: " + intent.getIntExtra("state", 0));
                    setVolume(getAppContext());
                    setPosExistFlag(true);
                    openQpos();
                }
            }
        }

    }

    /***nfc 错误码*/
    public enum MifareCardErrorCode {
        NFC_MIFARE_OK,

        NFC_MIFARE_PARAM_ERROR,

        NFC_MIFARE_TIMEOUT_ERROR,

        NFC_MIFARE_CRC_ERROR,

        NFC_MIFARE_NACK_ERROR,

        NFC_MIFARE_POLL_ERROR,

        NFC_MIFARE_OPERATION_ERROR,

        NFC_MIFARE_ERROR_END;
    }

}
