package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;
import java.util.List;

/**
 * Holds the state of one device session. Most fields are per-command arguments that
 * handleTradeStatus reads when it runs the matching command.
 */
public final class MPOSService extends QPOSService
{

    private String deviceName;
    private DataFormat dataFormat=DataFormat.OLD;
    /**
     * Passed as the timeout argument to most commands in handleTradeStatus. It starts at 5.
     */
    private int commandTimeout =5;
    protected boolean connected;
    private boolean busyFlag;
    private String encryptKeyIndex="";
    /**
     * The same operation value is used for CAPK updates and for app updates.
     */
    private QPOSService.EMVDataOperation emvOperation;
    private String emvCapkData="";
    private String appTlv="";
    private HeadsetReceiver headsetReceiver=null;
    private TradeController amountChecker;
    private EmvHandler emvHandler;
    private boolean byGoodFlag=false;
    protected CommandHelper commandHelper;
    private boolean tradeBusy = false;
    private boolean cvmResultFlag = false;
    private String amountValue = "";
    private String mResultTlv="";
    private int pollCount = 0;
    private String limitAmount;
    private List<BluetoothDevice> mDevices;
    private BroadcastReceiver broadcastReceiver=null;
    private Context context;
    private BluetoothScanner bluetoothScanner=null;
    private int pollIntervalMs = 200;
    private int commandDelay = 0;
    private GetMifareCard mifareCard;
    private String bluetoothAddress="";
    private BleHelper bleHelper;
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
    private String cardData;
    private boolean isKeyLoaded;
    private QPOSService.DoTradeResult doTradeResult;
    protected boolean connectedFlag=false;
    private String cardNumber;
    private String greenLedColor;
    private String blueLedColor;
    private String signatureData;
    private String randomNumber2;
    private String maxAmount = "";
    private String minAmount = "";
    private QPOSService.TR31KeyType tr31KeyType;
    private String keyData;
    private boolean scanning;
    private MacKeyType macKeyType;
    private DataKeyType dataKeyType;
    private MacDataInputType macDataInputType;
    private DataInputType dataInputType;
    private boolean autoConnect;
    private QPOSService.CHECKVALUE_KEYTYPE checkValueKeyType;
    private int checkValueLength=3;
    private String firmwarePath;
    public Vpos pos = null;
    private String resultData = "";
    private int commandIndex = 0;
    private String cardDataTag = "";
    private int retryCount = 0;
    /**
     * Shared by the check-value, block-format conversion, TR-31 and data-with-key commands, so it
     * must be set before each of them is posted.
     */
    private int keyIndex=0;
    private int rsaKeyIndex;
    private String encryptADPUString = "";
    private boolean emvFlag = false;
    private String customDisplayString = "";
    private String qrLinkText = "";
    protected DoEmvApp emvApp;
    protected ProtocolHandler protocolHandler;
    protected DeviceOperator buzzerController;
    private DeviceHelper commandExecutor;
    private SaveCustomParam customParamSaver;
    private String encryptSourceData;
    /**
     * Passed as the value of the set-shutdown-time command.
     */
    private int scanCount=0;
    private String ecdhPublicKey = "";
    private String dhPublicKey = "";
    private String pinOperand3 = "";
    /**
     * Read as hex by the RSA update command: the byte count is length / 2. Also used by the
     * session-key and RSA transport-key commands.
     */
    private String rsaModulus = "";
    private String rsaExponent = "";
    /**
     * One value feeds both the buzzer-time and buzzer-status commands.
     */
    private int buzzerValue;
    private int emvStatus = 0;
    private int emvErrorCode = 0;
    private String emvAid = "";
    private String emvAppLabel = "";
    private int emvIndex = 0;
    private String mPublicKey="";
    private String digestData;
    private String keyChecksum;
    private String keyLabel;
    private KeyCryptMode cryptMode = KeyCryptMode.AES;
    private KeyUsage keyUsage = KeyUsage.AES_CMAC;
    private boolean encryptFlag = true;
    private boolean isAesEnabled = true;
    private String analyseData;
    private AnalyseDigEnvelopMode analyseMode;
    /**
     * Starts at INIT and is protected, so subclasses in the package can read and change it.
     */
    protected ResetState resetState=ResetState.INIT;
    private boolean addKsnEnabled;
    /**
     * The same string is passed to both the set-AES-key and get-AES-key commands.
     */
    private String aesEncryptString;
    private FirmwareStatus firmwareStatus = FirmwareStatus.DEBUG;
    private String firmwareChecksum;
    /**
     * Passed as the argument of the log query command.
     */
    private int firmwareChunk;
    protected BLuConfigMode bluConfigMode;
    private String bluParams;
    private boolean isBuzzerOn;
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

    /**
     * Progress of a device reset. handleTradeStatus sets only RESETED, after the exit-trade
     * command.
     */
    protected enum ResetState{
        INIT,
        RESETING,
        RESETED
    }

    /**
     * Opens the device link off the caller's thread and reports the result through the connect or
     * disconnect callback.
     */
    private static class DeviceOpenTask implements Runnable {
        private boolean force;
        public DeviceOpenTask(boolean isForce) {
            force = isForce;
        }

        @Override
        public void run() {
            // If there is no instance or no pos, nothing is opened and neither callback fires.
            if (instance != null && instance.pos != null) {
                // The forced open requires pos to be a VPosServiceUart. Any other type throws
                // ClassCastException inside run.
                if (force) {
                    ((VPosServiceUart)instance.pos).setForceOpen(true);
                }
                // The result of open alone decides the callback: true leads to onQposConnected,
                // false to onQposDisconnected.
                boolean openFlag = instance.pos.open();
                Tip.d("thread open :" + openFlag);
                if (openFlag) {
                    instance.onQposConnected(instance.buzzerDuration);
                } else {
                    instance.onQposDisconnected();
                }
            }
        }
    }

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
                    // When addKsnEnabled is set, the trade starts only if prepareTrade returns
                    // true. A false result reports UNKNOWN but, unlike the catch below, does not
                    // disconnect.
                    if (addKsnEnabled) {
                        if (buzzerController.prepareTrade(pos, "0000")) {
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
                    getPinBlock(commandTimeout);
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
                    stopCurrentOperation();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30007:
                try {
                    injectKeyWithFlag();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30008:
                try {
                    startMifareRead();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SIGNATURE e=" + e.toString());
                    disconnect("MSG_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30009:
                try {
                    sendStatusByte();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN e=" + e.toString());
                    disconnect("MSG_GET_PIN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30011:
                // Not wrapped in try, unlike its neighbours, so an exception from
                // processTradeResult leaves this method with no disconnect and no onError.
                processTradeResult();
                break;
            case 30012:
                try {
                    sendApduTag();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_ICC e=" + e.toString());
                    disconnect("MSG_POWER_ON_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30013:
                try {
                    resetApduChannel();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_ICC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_ICC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30014:
                try {
                    sendApduWithData();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30015:
                try {
                    setCardSlot();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SLEEP_TIME e=" + e.toString());
                    disconnect("MSG_SET_SLEEP_TIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30016:
                try {
                    startPinEntry();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_CARDNO e=" + e.toString());
                    disconnect("MSG_GET_CARDNO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30017:
                try {
                    sendTradeCommand();
                } catch (Exception e) {
                    Tip.e("doTrade__M; LCD_SHOW_CUSTOM_DISPLAY e=" + e.toString());
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30018:
                try {
                    injectWorkKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TMK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TMK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30019:
                try {
                    calculateMac(commandTimeout);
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
                    saveEmvAppParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30022:
                try {
                    saveEmvCapkParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30023:
                try {
                    saveCustomParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CONFIG e=" + e.toString());
                    disconnect("MSG_UPDATE_EMV_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30024:
                try {
                    saveAppParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_APP_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_APP_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30025:
                try {
                    saveCapkParams();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_EMV_CAPK_CONFIG e=" + e.toString());
                    disconnect("MSG_READ_EMV_CAPK_CONFIG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30026:
                try {
                    sendEmvCommand();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_ICC_EMV_DATA e=" + e.toString());
                    disconnect("MSG_GET_ICC_EMV_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30027:
                try {
                    setMasterKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_SET_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30028:
                try {
                    batchSendApdu();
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
                    saveCustomParam1();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SAVE_USER_DATA e=" + e.toString());
                    disconnect("MSG_SAVE_USER_DATA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30031:
                try {
                    saveCustomParamValue();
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
                    queryPinStatus(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DOWNLOAD_RSA_PUBLICKEY e=" + e.toString());
                    disconnect("MSG_DOWNLOAD_RSA_PUBLICKEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30035:
                try {
                    sendPinBlock(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_INTO_MENU e=" + e.toString());
                    disconnect("MSG_DO_INTO_MENU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30036:
                try {
                    setMasterKey2(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30037:
                try {
                    sendPinCheck(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_2 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_2");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30038:
                try {
                    readKeyValue(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_KEY_3 e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_KEY_3");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30039:
                try {
                    loadPinKey(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_PINKEY_TDES e=" + e.toString());
                    disconnect("MSG_DO_PINKEY_TDES");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30040:
                try {
                    updateKeyTransfer(this.mPublicKey, commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_FIRMWARE_TSK_ZZ e=" + e.toString());
                    disconnect("MSG_UPDATE_FIRMWARE_TSK_ZZ");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30042:
                try {
                    resetKeyTable(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_UPDATE_MASTER_BY_RANDOM e=" + e.toString());
                    disconnect("MSG_DO_UPDATE_MASTER_BY_RANDOM");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30043:
                try {
                    requestPinEntry(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_MerchantID e=" + e.toString());
                    disconnect("MSG_SET_MerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30044:
                try {
                    requestTrackData(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalID e=" + e.toString());
                    disconnect("MSG_SET_TerminalID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30045:
                try {
                    sendCardInfo(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; Get_Input_Amount e=" + e.toString());
                    disconnect("MSG_Get_Input_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30046:
                try {
                    sendDataCommand(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_SystemDateTime e=" + e.toString());
                    disconnect("MSG_SET_SystemDateTime");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30047:
                try {
                    setFelicaEnabled();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_ON_NFC e=" + e.toString());
                    disconnect("MSG_POWER_ON_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30048:
                try {
                    sendFelicaApdu();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_APDU_NFC e=" + e.toString());
                    disconnect("MSG_SEND_APDU_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30049:
                try {
                    startFelicaPolling();
                } catch (Exception e) {
                    Tip.e("doTrade__M; POWER_OFF_NFC e=" + e.toString());
                    disconnect("MSG_POWER_OFF_NFC");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30050:
                try {
                    setTerminalMerchantId(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_TerminalMerchantID e=" + e.toString());
                    disconnect("MSG_SET_TerminalMerchantID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30051:
                try {
                    startKeyInjection();
                } catch (Exception e) {
                    Tip.e("doTrade__M; getMagneticTrackPlaintext e=" + e.toString());
                    disconnect("MSG_getMagneticTrackPlaintext");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30052:
                try {
                    updateKeyBlock();
                } catch (Exception e) {
                    Tip.e("doTrade__M; 4011 e=" + e.toString());
                    disconnect("MSG_4011");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30053:
                try {
                    injectPinKey();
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
                    sendKeyCheck();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_READ_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30055:
                try {
                    queryKeyVersion();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_BUSINESS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_BUSINESS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30056:
                try {
                    sendInjectKey();
                } catch (Exception e) {
                    Tip.e("doTrade__M; Confirm_Amount e=" + e.toString());
                    disconnect("MSG_Confirm_Amount");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30057:
                try {
                    deleteKey();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN1071 e=" + e.toString());
                    disconnect("MSG_GET_PIN1071");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30058:
                try {
                    requestKeyStatus();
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
                    encryptDataWithKey(encryptSourceData, encryptKeyIndex, encryptADPUString, commandTimeout);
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
                    sendPinOffset(commandTimeout, emvStatus, emvIndex, emvErrorCode, emvAid, emvAppLabel);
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
                    mifareCard.doMifareCard(pos, deviceName, commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; DO_MAFIRE e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30067:
                try {
                    commandExecutor.updateEmvCapk(pos, emvOperation, emvCapkData);
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_EMV_CAPK e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30068:
                try {
                    commandExecutor.updateEmvApp(pos, emvOperation, appTlv);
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
                    sendPinTransaction(modulusLen + rsaModulus + "0003010001");
                } catch (Exception e) {
                    Tip.e("doTrade__M; UPDATE_RSA e=" + e.toString());
                    disconnect("MSG_UPDATE_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30070:
                try {
                    generateSessionKeys(ecdhPublicKey, dhPublicKey, pinOperand3, rsaModulus, rsaExponent);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GENERATE_SESSIOIN_KEYS e=" + e.toString());
                    disconnect("MSG_GENERATE_SESSIOIN_KEYS");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30071:
                try {
                    commandExecutor.getPublicRsa(pos, rsaKeyIndex);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PUBLIC_RSA e=" + e.toString());
                    disconnect("MSG_GET_PUBLIC_RSA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30072:
                try {
                    buzzerController.setBuzzerTime(pos, buzzerValue);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_TIME e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30073:
                try {
                    buzzerController.setBuzzerStatus(pos, buzzerValue);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_BUZZER_STATUS e=" + e.toString());
                    disconnect("MSG_DO_MAFIRE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 30074:
                try {
                    buzzerController.getBuzzerStatus(pos);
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
                        buzzerController.getCheckValue(pos, keyIndex, checkValueKeyType, commandTimeout, checkValueLength);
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
                        buzzerController.getDevicePublicKey(pos, commandTimeout);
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
                        buzzerController.setBluetoothConfig(pos, bluParams, bluConfigMode, commandTimeout);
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
                        commandExecutor.setAesKey(pos, aesEncryptString, commandTimeout);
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
                        commandExecutor.getAesKey(pos, aesEncryptString, commandTimeout);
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
                        buzzerController.makeDataSignature(pos, firmwarePath);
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
                        buzzerController.convertEncryptedBlockFormat(pos, keyIndex, getAuxData());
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
                    runSelfTest(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; TEST_POS_SELF e=" + e.toString());
                    disconnect("MSG_TEST_POS_SELF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300085:
                try {
                    sendApduWithTimeout();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_RSA e=" + e.toString());
                    disconnect("MSG_SEND_APDU");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300086:
                try {
                    sendRsaPublicKey();
                } catch (Exception e) {
                    Tip.e("doTrade__M; INIT_PKI e=" + e.toString());
                    disconnect("MSG_INIT_PKI");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300087:
                Tip.d("TradeMsg.MSG_REQUEST_PIN_START");
                try {
                    requestPinStart();
                } catch (Exception e) {
                    Tip.e("doTrade__M; REQUEST_PIN_START e=" + e.toString());
                    disconnect("MSG_REQUEST_PIN_START");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300088:
                Tip.d("TradeMsg.MSG_PIN_MAP_SYNC");
                try {
                    pollMifareCard();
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
                    pollCard();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_PIN_INPUT e=" + e.toString());
                    disconnect("MSG_GET_PIN_INPUT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300090:
                Tip.d("TradeMsg.MSG_CVM_REQUEST_PIN");
                try {
                    protocolHandler.requestPin(pos, cardDataTag, isBuzzerOn);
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
                        buzzerController.setShutdownTimeOnConnected(pos, scanCount);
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
                        buzzerController.getShutdownTimeOnConnected(pos);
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
                    cancelKeyOperation();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_TOKEN e=" + e.toString());
                    disconnect("MSG_GET_POS_TOKEN");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300094:
                try {
                    loadKeyBlock();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SEND_TR_31_KEY e=" + e.toString());
                    disconnect("MSG_SEND_TR_31_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300095:
                try {
                    setHeartbeatInterval();
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_SET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300096:
                try {
                    setDeviceName();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_SLEEPTIME e=" + e.toString());
                    disconnect("MSG_GET_D20_SLEEPTIME");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300097:
                try {
                    resetDevice();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_CERTIFICATE_INFO e=" + e.toString());
                    disconnect("MSG_GET_POS_CERTIFICATE_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300098:
                try {
                    sendFirmwareVersion(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; SET_VENDORID e=" + e.toString());
                    disconnect("MSG_SET_VENDORID");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300099:
                try {
                    verifyKeyChecksum(commandTimeout);
                } catch (Exception e) {
                    Tip.e("doTrade__M; CALCULATE_MAC_SHA e=" + e.toString());
                    disconnect("MSG_CALCULATE_MAC_SHA");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300100:
                try {
                    if (connectPosWithRetry(1) == true) {
                        buzzerController.getDeviceStatus(pos, "2003");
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
                    sendKeyVerify();
                } catch (Exception e) {
                    Tip.e("doTrade__M; READ_GAS_CARD e=" + e.toString());
                    disconnect("MSG_READ_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300102:
                try {
                    updateKeyTmk();
                } catch (Exception e) {
                    Tip.e("doTrade__M; WRITE_GAS_CARD e=" + e.toString());
                    disconnect("MSG_WRITE_GAS_CARD");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300103:
                try {
                    if (connectPosWithRetry(1) == true) {
                        commandExecutor.updateKeyTr31(pos, getUpdateFirmwareStr(), commandTimeout, keyIndex, tr31KeyType);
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
                    queryRsaKeyStatus();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_MPU_CARD_INFO e=" + e.toString());
                    disconnect("MSG_GET_MPU_CARD_INFO");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300105:
                try {
                    if (connectPosWithRetry(1) == true) {
                        commandExecutor.generateTransportKey(pos, commandTimeout);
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
                    sendFelicaCommand();
                } catch (Exception e) {
                    disconnect("MSG_DO_FELICA_OP");
                    Tip.e("doTrade__M; DO_FELICA_OP e=" + e.toString());
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300107:
                try {
                    if (connectPosWithRetry(1) == true) {
                        commandExecutor.updateWorkKeyByTransportKey(pos, getUpdateFirmwareStr(), commandTimeout);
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
                        buzzerController.analyseDigEnvelop(pos, analyseMode, analyseData, commandTimeout);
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
                        buzzerController.displayQrCode(pos, customDisplayString, qrLinkText, commandTimeout);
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
                    getPosKsn();
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_POS_KSN e=" + e.toString());
                    // Disconnects without calling onError, so the listener gets no error callback
                    // for a failed KSN read.
                    disconnect("MSG_GET_POS_KSN");
                }
                break;
            case 300112:
                try {
                    queryDeviceInfo();
                } catch (Exception e) {
                    Tip.e("doTrade__M; CHECK_DEVICE_TEST_RESULT e=" + e.toString());
                    disconnect("MSG_CHECK_DEVICE_TEST_RESULT");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300113:
                try {
                    queryLogs(firmwareChunk);
                } catch (Exception e) {
                    Tip.e("doTrade__M; GET_D20_SP_LOG e=" + e.toString());
                    disconnect("MSG_GET_D20_SP_LOG");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300114:
                try {
                    if (connectPosWithRetry(1) == true) {
                        customParamSaver.requestCsr(pos, cardData, commandTimeout);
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
                    updateFirmware(firmwareStatus, firmwareChecksum, commandTimeout);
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
                        customParamSaver.getDataSignature(pos, panValue);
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
                        customParamSaver.getServerCert(pos);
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
                        buzzerController.operateLedByType(pos, ledType, ledColor, ledDirection, ledStatus, ledDuration, ledBlinkCount, ledBlinkInterval);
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
                        buzzerController.playBuzzerByType(pos, buzzerType, buzzerCount, buzzerInterval, buzzerTimes);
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
                        buzzerController.setDeviceLedColor(pos, commandTimeout, cardNumber, greenLedColor, blueLedColor, signatureData, randomNumber2);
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
                        buzzerController.getDeviceLedColor(pos, commandTimeout);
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
                    getPosStatus(commandTimeout);
                } catch (Exception e) {
                    disconnect("MSG_GET_SELF_DESTRUCT_RECORDS");
                    onError(QPOSService.Error.UNKNOWN);
                    Tip.e("doTrade__M; GET_SELF_DESTRUCT_RECORDS e=" + e.toString());
                }
                break;
            case 300128:
                try {
                    startTransactionWithAmount();
                } catch (Exception e) {
                    Tip.e("doTrade__M; OPERATE_ALL_CARDS_WITH_POWER_ON_OFF e=" + e.toString());
                    disconnect("MSG_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300129:
                try {
                    sendSessionCommand();
                } catch (Exception e) {
                    // This case and the ones up to UPDATE_DATA_WITH_KEY do not log the exception,
                    // so only the disconnect tag records the failure.
                    disconnect("MSG_SET_LOGO_CUSTOM_DISPLAY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300130:
                try {
                    customParamSaver.getDeviceCertAndSignature(pos, panValue);
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_CERT_AND_SIGNATURE");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300131:
                try {
                    if (connectPosWithRetry(1) == true) {
                        buzzerController.generateTransportKeyByRsa(pos, rsaModulus, rsaExponent, 16, commandTimeout);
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
                    getDeviceEccPublicKey();
                } catch (Exception e) {
                    disconnect("MSG_GET_DEVICE_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300133:
                try {
                    queryRsaKeyInfo();
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_SERVER_ECC_PUBLIC_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
            case 300135:
                try {
                    setPinKey(commandTimeout);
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
                    commandExecutor.updateDataWithKey(pos, encryptFlag, cryptMode, keyUsage, isAesEnabled, digestData, keyIndex, keyLabel, keyChecksum, macKeyType, dataKeyType, macDataInputType, dataInputType);
                } catch (Exception e) {
                    disconnect("MSG_UPDATE_DATA_WITH_KEY");
                    onError(QPOSService.Error.UNKNOWN);
                }
                break;
        }
    }
}
