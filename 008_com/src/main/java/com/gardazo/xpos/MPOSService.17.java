package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import com.gardazo.xpos.utils.DeviceModelUtils;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Front end that validates input, stores it in fields and dispatches a business mode or runs a
 * synchronous call on the connected pos.
 */
public final class MPOSService extends QPOSService {

    public enum FirmwareStatus {
        DEBUG,
        RELEASE
    }

    /**
     * Each constant carries the command code sent for it.
     */
    public enum PosSelfTestCommand {
        GET_VERSION(0x10),
        POS_SELF_TEST(0x11);
        int command;

        PosSelfTestCommand(int command) {
            this.command = command;
        }
    }

    public enum TestCommand {
        LED_TEST_START(0xa0),
        LED_TEST_STOP(0xa1),
        BUZZER_TEST_START(0xa2),
        PSAM(0x0F),
        PIN_TEST(0x10),
        BUZZER_TEST_STOP(0xa3),
        ICC_TEST(0x8),
        NFC_TEST(0xa),
        MCR_TEST(0x9);
        int command;

        TestCommand(int command) {
            this.command = command;
        }
    }

    public enum PanStatus {
        DEFAULT,
        PLAINTEXT,
        ENCRYPTED
    }

    public enum BLuConfigMode {
        BLU_PIN_CODE,
        BLU_MAC_ADDRESS,
        BLU_NAME
    }

    /**
     * "00" default, "01" plaintext, "02" encrypted, "03" plus two hex digits for a mask format.
     */
    private String panStatusCode = "00";
    private FirmwareStatus firmwareStatus = FirmwareStatus.DEBUG;
    private Context context;
    private boolean busyFlag = false;
    private int commandTimeout = 5;
    private String amountIcon = "";
    private String amountIconHex = "";
    private TestCommand testCommand;
    private boolean baseStart = false;
    private boolean connected;
    protected boolean connected2;
    private PosSelfTestCommand selfTestCommand;
    private int doTradeTimeout = 60;
    private String firmwareChecksum;
    private boolean selfTestRunning = false;
    private String batchIdHex = "";
    private QPOSService.DoTradeResult doTradeResult;
    private DeviceHelper commandExecutor;
    private ApduHandler apduHandler;
    private BluetoothHandler bluetoothHandler;
    protected DeviceOperator HideAndBeep;
    private NfcTransactionHandler emvTradeHandler;
    private String amount = "";
    private String cardInfo;
    private String cashbackAmount = "";
    private TradeController amountChecker;
    private String terminalTime = "";
    private String currencyCode = "";
    private LinkedHashMap<Integer, String[]> apduResultMap = null;
    protected DoEmvApp emvApp;
    protected ProtocolHandler protocolHandler;
    private BroadcastReceiver broadcastReceiver = null;
    public Vpos pos = null;
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private String randomNumber = "";
    private String extraData = "";
    private String bluName;
    private boolean isAddKsn;
    private int keyIndex = 0;
    private int pollCount = 0;
    private boolean bluetoothInitiated = false;
    private String lastResponse = "";
    /**
     * -1000 marks that no custom trade sound was chosen.
     */
    private int lastErrorCode = -1000;
    private String amountPointStr = "";
    private String ecdhPublicKey = "";
    private String rsaModulus = "";
    private String rsaExponent = "";
    private boolean batchIdTrade = false;
    protected int delayCheckingCardTime;
    private String aesCommand;
    protected BLuConfigMode bluConfigMode;
    private String bluParams;
    private int lastStatus;
    private String pendingData = "";
    private String pinMapData;
    private boolean batchTradeReady = false;
    /**
     * Static, so the mode is shared by every instance.
     */
    private static boolean isDefaultMode = true;
    private boolean busy3 = false;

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
        if (set && pos instanceof AudioPos) {
            if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
                setVolume(context);
            }
        }
    }


    public void setIsSaveLog(boolean isSaveLog) {
        busyFlag = isSaveLog;
    }

    public boolean getIsSaveLog() {
        return busyFlag;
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
        return apduHandler.b(pos, batchAPDU);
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

        LinkedHashMap<Integer, String> reps = apduHandler.b(pos, batchAPDU);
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
        amountChecker.b();
    }


    public void setCustomTradeSound(TradeSoundType.Type type) {
        // The chosen sound type is kept in lastErrorCode, which playCustomSound reads.
        this.lastErrorCode = type.soundType;
        Tip.d("playSound set sound success");
    }

    /**
     * Plays only on models where DeviceModelUtils.b() is true. -1000 means no custom sound was
     * set, so tone 0 is used.
     */
    protected void playCustomSound(int paramInt) {
        if (DeviceModelUtils.b()) {
            if (lastErrorCode != -1000) {
                Tip.d("playSound  success");
                playTone(lastErrorCode, paramInt);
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
        this.pollCount = batchIdHex.length();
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
        return pollCount;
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
        pendingData = "";
        Hashtable<String, Object> emvSwiperController_reust = emvTradeHandler.a(pos, amount, doTradeTimeout,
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
        firmwareChecksum = sendvCR;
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
     * The timeout is kept in lastStatus.
     */
    public void getRSAText(int time) {
        if (!checkPosExistFlag())
            return;
        lastStatus = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_PUBLIC_RSA);
    }

    @Override
    @Deprecated
    public void setD20Trade(boolean flag) {
        connected2 = flag;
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
        if (!selfTestRunning) {
            String keyIndex = "0A";
            String keyLen = "03";
            generateSessionKeys2(keyLen, keyIndex, "", "", "");
        } else {
            String keyIndex = "0A";
            String keyLen = "04";
            generateSessionKeys2(keyLen, keyIndex, "", "", "");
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
                pinCommand = pinCommand + Util.byteArray2Hex(new byte[]{(byte) (amount2.getBytes().length + 1)})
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
        return selfTestRunning;
    }

    protected void setGenerateSessionFlag(boolean flag) {
        selfTestRunning = flag;
    }

    /**
     * Chooses between the two encrypt paths by the trade flag.
     */
    @Override
    public void getEncryptData(byte[] dataBytes, String keyType, String keyIndex, int time) {
        if (dataBytes == null || dataBytes.length == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
        }
        if (keyType == null || keyType.length() == 0 || keyIndex == null || keyIndex.length() == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
        }
        if (!isTradeFlag())
            prepareDataForEncrypt(dataBytes, keyType, keyIndex, time);
        else
            encryptDataWithKey(dataBytes, keyType, keyIndex, time);
    }

    public Hashtable<String, String> syncGetEncryptData(byte[] data, String keyType, String keyIndex, int time) {
        if (data == null || data.length == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
        }
        if (keyType == null || keyType.length() == 0 || keyIndex == null || keyIndex.length() == 0) {
            onError(QPOSService.Error.INPUT_INVALID);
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
                byte[] a2 = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    a2[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    a2[i] = 0;
                }
                str = Util.byteArray2Hex(a2);
                Tip.d("a2:" + Util.byteArray2Hex(a2));
                Tip.i("a len:" + a2.length);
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
        return HideAndBeep.b(pos, str, type, mKeyIndex, time);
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
        HideAndBeep.a(pos, ksn);
    }

    @Override
    public String getUpdateCheckValue() {
        if (!connectPosWithRetry(1))
            return null;
        return commandExecutor.d(pos);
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
            busy3 = true;
            while (busy3 == false) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            return emvApp.b(
                    amount, cardInfo, terminalTime, currencyCode, pos,
                    cashbackAmount);
        }
        cancelTrade2();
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
        Hashtable<String, Object> onLineOperation_reuslt = emvApp.a(str, pos,
                onLineOperation);
        return onLineOperation_reuslt;
    }


}
