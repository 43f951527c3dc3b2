package com.gardazo.xpos;
import android.content.Context;
import android.os.PowerManager;

import com.gardazo.xpos.utils.AESUtil;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    //后台连接状态
	protected enum ResetState {
        INIT, RESETING, RESETED,
    }

    private static final int DEFAULT_DATA_LENGTH = 80;

    private String deviceName;
    private static volatile MPOSService instance = null;
    //Timeout used when waiting for a command response
    private int commandTimeout = 5;
    protected boolean connected;
    private String pendingData = "";
    private TradeController amountChecker;
    private boolean posExistFlag = false;
    //Self test result
    private boolean busy;
    //Set once the terminal time has been supplied after onRequestTime()
    private boolean timeReceived = false;
    private String keyValue;
    private String customDisplay;
    private Context context;
    private String bluetoothAddress;
    private QPOSService.DoTradeResult doTradeResult;

    private String blockAddress = "";
    private boolean bluetoothReady = false;
    private String lastResponse = "";
    private String cardType;
    protected QPOSService.Error lastError = null;
    private String certificatesChain;

    private String terminalTime = "";
    private String cardsTypeCode = "";
    private int checkValueLength = 3;
    public Vpos pos = null;
    private String amount = "";
    private String cashbackAmount = "";
    private String cardOperation;

    //Transaction type
    private String cardInfo;

    private String randomNumber = "";
    private String amountIcon = "";
    private String extraData = "";
    private int amountKeyIndex = 0;
    private String updateFirmwareStr = "";
    private String amountIconHex = "";
    private String lcdShowCustomDisplayStr = "";
    private String customLogoDisplayStr = "";
    private int retryCount = 0;
    private int statusCode = 0;
    private int doTradeTimeout = 60;
    private String pinStr = "";
    private Hashtable<String, String> tradeResultTable;
    private String resultText;
    private int dataIndex = 0;
    private int keyIndex = 0;
    private String encryptedData = "";
    private String responseData = "";
    private boolean firstConnect = true;
    private boolean connectedFlag = false;

    private int errorCount = 0;
    protected DoEmvApp emvApp;
    private String currencyCode = "";

    private NfcTransactionHandler emvTradeHandler;
    protected DeviceOperator deviceOperator;

    private SecureChannelMode secureMode;
    private DeviceHelper deviceHelper;
    private ApduHandler apduHandler;
    private PosCardHandler bluetoothHandler;
    private String rsaModulus = "";
    private String rsaExponent = "";
    public ConsoleDisplay console;
    private String cardDataTag = "";
    private boolean forceCvmNotRequired = false;
    private String customDisplayString = "";
    private TestCommand testCommand;
    private PosSelfTestCommand selfTestCommand;
    protected boolean isUsbConnected;
    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    protected ResetState resetState = ResetState.INIT;

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private volatile static DisconnectState disconnectState = DisconnectState.UNKNOW;

    private int connectTimeout = 0;
    protected PowerManager.WakeLock wakeLock;
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private int connectMode;
    private boolean updating = false;

    //Key exchange values
    private String bluPairingCode;
    private long dhPublic;
    private long dhModulus;
    private long dhPrivate;

    private enum SecureChannelMode {
        ECDH, DH
    }

    //initUart
    private void initUartDevice() {
        Tip.d("[QPOSService] initUartGood:            ");
        setByGoodFlag(true);
        pos = VPosUartDevice2.getInstance();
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
        pos = VPosUartDevice.getInstance();
        setPosExistFlag(false);
    }

    //initBluetooth2Mode
    private void initBluetoothMode2() {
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
        this.isUsbConnected = true;
        if (QPOSService.listener == null) {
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
            resetPosState(30020);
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
        this.connectTimeout = resultCode;
    }

    //setUnusedCode
    private void setUnusedCode(int resultCode) {

    }

    //connectPos
    private boolean connectPosWithRetry(int numRetries) {
        boolean isConnected = false;

        if (pos != null) {
            numRetries = pos.getRetryCount();
        }

        for (int i = 0; i < numRetries; i++) {
            try {
                if (pos == null) {
                    break;
                }
                Tip.d("connect (i): " + i);
                pos.setConnectAttempt(i);
                isConnected = pos.open();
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
            if (pos instanceof VPosUartDevice && !((VPosUartDevice)pos).isConnected()
                    && pos.isConnecting()) {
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

                isConnected = vPosTmp.open();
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
            if (pos instanceof VPosUartDevice && !((VPosUartDevice)pos).isConnected()
                    && pos.isConnecting()) {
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
                    result = resetDevice(pos);
                } else {
                    Tip.d("1620 Inquiry canceled by user");
                    result = resetDeviceWithId(pos, 40);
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
                result = resetDevice(pos);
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

    private boolean isNfcReading = false;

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
            this.cancelTrade2();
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
                        this.emvTradeHandler.startTradeWithCashback(pos, amount, doTradeTimeout, amountIconHex, terminalTime, randomNumber, extraData, keyIndex, cardTradeMode, cardInfo, currencyCode, customDisplayString,cashbackAmount);
                    }
                }
            }
        } else {
            this.reportTransactionResult(TransactionResult.CANCEL);
        }
    }

    //cancelTrade2() Swipe or swipe cards insert
    private void cancelTrade2() {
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
               this.resetDevice(pos);
            }
        } else {
            this.resetDevice(pos);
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
                this.connectedFlag = true;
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

    //getPinBlock
    private void getPinBlock(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.requestPinBlock(this.pos, timeout, "");
    }

    //getPosId
    private void getPosId(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        Tip.i("ddd get posid ===");
        this.deviceOperator.getPosId(this.pos, timeout);
    }

    private String posId;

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
            isNfcReading = false;
            return false;
        }

        if (!checkCmdId(dataCheck)) {
            return false;
        }

        if (dataCheck.getResultCode() == 0) {
            usbSessionKey = null;
            isNfcReading = true;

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

    //static
    private static boolean isDefaultMode = true;

    private static byte[] usbSessionKey;
    private static byte[] cachedResponse;

    //getUsbSession
    public static byte[] getUsbSessionKey() {
        return usbSessionKey;
    }

    //getUsbSessionMACKey
    public static byte[] getUsbSessionMACKey() {
        return cachedResponse;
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
        this.deviceOperator.getPosInfo(pos, timeout);
    }

    //getPosStatus
    private void getPosStatus(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        this.deviceOperator.getPosStatus(this.pos, timeout);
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

    //getBootState
    private void getSelfTestResultAlt() {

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
}
