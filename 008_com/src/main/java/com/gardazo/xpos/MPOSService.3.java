package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Each do method first calls connectPosWithRetry(1) and returns without sending when that fails.
 * The request methods keep their parameters in fields that the do methods read. A later request
 * therefore overwrites values an earlier one left there, for example commandTimeout, apduData or
 * cardholderName.
 */
public final class MPOSService extends QPOSService {
    private String deviceName;
    private DataFormat dataFormat = DataFormat.OLD;
    /**
     * Shared timeout for most device commands. The LED request methods overwrite it, and
     * doCalculateMac puts 5 back when it is 0.
     */
    private int commandTimeout = 5;
    protected boolean isRunning;
    private boolean busy2;
    private QPOSService.EMVDataOperation emvOperation;
    private String emvCapkData = "";
    private String appTlv = "";
    private PosCommand posCommand = null;
    private EmvHandler emvHandler;
    private boolean isKeyLoaded = false;
    protected CommandHelper commandHelper;
    private boolean isKeyUpdating = false;
    private String lastResponse = "";
    private String lastApdu = "";
    private int pollCount = 0;
    private String bluetoothAddress;
    private List<BluetoothDevice> bluetoothDevices;
    private BroadcastReceiver broadcastReceiver = null;
    private Context context;
    private BluetoothScanner bluetoothScanner = null;
    private int commandIndex = 0;
    private GetMifareCard mifareCard;
    private String deviceAddress = "";
    private CardReaderPower bleHelper;
    private String ksn;
    private String cardData;
    private String certificatesChain;
    private String panValue;
    private String amountPrompt;
    private String customDisplay;
    private boolean busy;
    private QPOSService.DoTradeResult doTradeResult;
    protected boolean connected = false;
    private String redLedColor;
    private String greenLedColor;
    private String blueLedColor;
    private String yellowLedColor;
    private String whiteLedColor;
    private int lastErrorCode = -1000;
    private String amount2 = "";
    private String cardsTypeCode = "";
    private String amountValue = "";
    private QPOSService.TR31KeyType tr31KeyType;
    private String exchangeKeyValue;
    private boolean byGoodFlag;
    protected boolean connected2;
    private DataInputType dataInputType;
    private boolean pinPadMode;
    public Vpos pos = null;
    private String cardOperation;
    private String randomNumber = "";
    private String lcdCommandHex = "";
    private String apduHeader = "";
    /**
     * 0 selects the default "06" in doNfcTransaction, which clears it after each use.
     */
    private int batchNumber;
    private String apduData = "";
    private int cardSlot;
    private String cardholderName = "";
    private int customParamSize = 0;
    private int balanceAmount = 0;
    /**
     * Used as the timeout for custom display and logo commands, and as the waiting window in
     * seconds in sendAndWaitResponse.
     */
    private int doTradeTimeout = 60;
    private int buzzerValue = 0;
    private String signatureData = "";
    protected DoEmvApp emvApp;
    private NfcTransactionHandler emvTradeHandler;
    protected DeviceOperator buzzerController;
    private MacProcessor commandExecutor;
    private PosLogHelper emvTradeHandler2;
    private DataHandler apduHandler;
    private PosCardHandler bluetoothHandler;
    private FelicaHandler felicaHandler;
    private FileHandler fileHandler;
    private SaveCustomParam customParamSaver;
    private String apduTag = "";
    private String apduValue = "";
    private String appVersion;
    private String eccPublicKeyData;
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private String ecdhPublicKey = "";
    private String dhPublicKey = "";
    private String pinOperand3 = "";
    private String rsaModulus = "";
    private String rsaExponent = "";
    private int commandDelay;
    private boolean tradeStopped = false;
    private String keyBlock;
    private boolean isPinRequired = false;
    private boolean isSignatureCaptured = false;
    private String algorithmParams = "";
    private macType macMode;
    private boolean isFelicaEnabled;
    protected FelicaOpMode felicaOpMode;
    private String felicaParams;
    private int blockNumber;
    private int algorithmType;
    private int endIndex;
    private LinkedHashMap<Integer, String[]> apduResultMap = null;
    private PosSelfTestCommand selfTestCommand;

    private void doSendRsaPublicKey() {
        if (!connectPosWithRetry(1)) return;
        getSelfTestResult();
        // Boot state is checked only when the service is not busy. The self-test result is fetched
        // either way before the fixed key data is sent.
        if (!busy) {
            checkBootState();
        }
        buzzerController.sendRsaPublicKey(pos, "0080E8A1BC1083375CE8233E115055A19C0D11E9B8FC8DE3F96F243EA3A041DDECFCA0C2DE6E462443750516C8FBD1AC61F35D855A28CE535A3FFF27D2452E19E11A063D1AF5BB0CCBEDCC593B842AA94D942E0198BD2503C6D15F1EF45A4D2D3B18B09B1421CEC7907CCBC9C42ED7309F52600F89A5204C0BD01D23F692D10D592B0003010001");
    }

    private void doRequestDeviceState() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.requestDeviceState(pos);
    }

    private void doPosSelfTest(int timeout) {
        if (!connectPosWithRetry(1)) return;
        buzzerController.posSelfTest(pos, timeout, selfTestCommand.command);
    }

    private void doPinTransaction(String pinTransactionData) {
        if (!connectPosWithRetry(1)) return;
        buzzerController.sendPinTransactionData(pos, ecdhPublicKey, dhPublicKey, pinOperand3, rsaModulus, rsaExponent);
    }

    private void doReadDeviceKeyInfo() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.readDeviceKeyInfo(pos);
    }

    private void doGetDeviceEccPublicKey() {
        if (!connectPosWithRetry(1)) return;
        Tip.i("stratr doGetDeviceECCPublicKey");
        buzzerController.getDeviceEccPublicKey(pos, appVersion, commandTimeout);
    }

    private void doUpdateEccPublicKey() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.sendEccPublicKeyData(pos, eccPublicKeyData, commandTimeout);
    }

    private void doSetEccPublicKey() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.sendEccPublicKeyData(pos, eccPublicKeyData, commandTimeout);
    }

    private void doSetFirmwareStatus(FirmwareStatus fmStatus, String apVersion, int timeout) {
        if (!connectPosWithRetry(1)) return;
        buzzerController.setFirmwareStatus(pos, fmStatus, apVersion, timeout);
    }

    private void doGetDeviceLog(int logGroup) {
        if (!connectPosWithRetry(1)) return;
        buzzerController.getDeviceLog(pos, logGroup);
    }

    private void doReadDeviceStatus() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.readDeviceStatus(pos);
    }

    private void doSendTimeoutCommand() {
        if (!connectPosWithRetry(1)) return;
        String timeout = Util.byteArray2Hex(Util.IntToHex4(commandTimeout));
        // The command is "2000" followed by the hex form of commandTimeout as produced by
        // Util.IntToHex4.
        buzzerController.sendCommandData(pos, "2000" + timeout);
    }

    private void doSetDeviceName() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.setDeviceName(pos, deviceName);
    }

    private void doGenerateSessionKey(String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) {
        if (!connectPosWithRetry(1)) return;
        Tip.d("generate session key");
        try {
            buzzerController.generateSessionKey(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
        } catch (Exception e) {
        }
    }

    private void doEncryptWithKey(String data, String keyType, String keyIndex, int timeout) {
        if (!connectPosWithRetry(1)) return;
        buzzerController.encryptWithKey(pos, data, keyType, keyIndex, timeout);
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

    private void doNfcTransaction() {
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

    private void doSetTagValue() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.setTagValue(pos, apduTag, apduValue);
    }

    private void doSetAmountData() {
        if (!connectPosWithRetry(1)) return;
        bluetoothHandler.setAmountData(pos, amount2, cardsTypeCode, amountValue, commandTimeout);
    }

    private void doSetFelicaEnabled() {
        if (!connectPosWithRetry(1)) return;
        bluetoothHandler.setFelicaEnabled(pos, isFelicaEnabled, commandTimeout);
    }

    private void doFelicaOperation() {
        if (!connectPosWithRetry(1)) return;
        Tip.d("pos==" + pos + " felicaOpMode" + felicaOpMode + " felicaParas" + felicaParams);
        felicaHandler.operate(pos, felicaOpMode, felicaParams, commandTimeout);
    }

    private void doQueryKeyStatus() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.queryKeyStatus(pos, commandTimeout);
    }

    private void doSendFirmwareData() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.sendFirmwareData(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doWriteBlockData() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.writeBlockData(pos, blockNumber, algorithmType, endIndex, getUpdateFirmwareStr(), commandTimeout);
    }

    private String doReadBlockData() {
        // Returns null when no connection could be made, the same as a failed read may look to the
        // caller.
        if (!connectPosWithRetry(1)) return null;
        return commandExecutor.readBlockData(pos, blockNumber, algorithmType, endIndex, getUpdateFirmwareStr(), commandTimeout);

    }

    private void doUpdateIpekKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updateIpekKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdateEmvKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updateEmvKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdateTrackKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updateTrackKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdatePinKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updatePinKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdateMacKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updateMacKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdateDataKey() {
        if (!connectPosWithRetry(1)) return;
        try {
            // Waits 500 ms before the data key update. An interrupt is only logged and the update
            // still goes out.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            Tip.e(e);
        }
        commandExecutor.updateDataKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doUpdateTransportKey() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.updateTransportKey(pos, getUpdateFirmwareStr(), commandTimeout);
    }

    private void doIccPowerOff() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.powerOffCard(pos);
    }

    private void doPollCard() {
        if (!connectPosWithRetry(1)) return;
        bluetoothHandler.pollCard(pos, commandTimeout);
    }

    private void doIccPowerOn() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.powerOnCard(pos);
    }

    private void doSendApduData() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.sendApduData(pos, apduData);

    }

    private void doSendApdu() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.sendApdu(pos, apduData, commandTimeout);
    }

    private String sendApduSync(String apduString, int timeout) {
        // Returns null when no connection could be made.
        if (!connectPosWithRetry(1)) return null;
        String ret = apduHandler.sendApduAndReceive(pos, apduString, timeout);
        Tip.i("sendApdu  -----2" + ret);
        return ret;
    }

    private void doSendCardData() {
        if (!connectPosWithRetry(1)) return;
        bluetoothHandler.sendCardData(pos, apduData, commandTimeout);
    }

    private void doSelectCardSlot() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.selectCardSlot(pos, cardSlot);
    }

    private void doReadFile() {
        if (!connectPosWithRetry(1)) return;
        fileHandler.readFile(pos);
    }

    private void doLcdShowCustomDisplay() {
        if (!connectPosWithRetry(1)) return;
        sendAndWaitResponse(pos);
    }

    private void doCustomLogoDisplay() {
        if (!connectPosWithRetry(1)) return;
        buzzerController.displayCustomLogo(pos, getCustomLogoDisplayStr(), doTradeTimeout);
    }

    private void doUpdateWorkKey(int udpateWorkKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        // The hex string from getUpdateFirmwareStr is turned into bytes here. The work key request
        // is bounded by the passed timeout, not commandTimeout.
        commandExecutor.updateWorkKey(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), udpateWorkKey_timeout);
    }

    private void doGetPinBlock(int udpateWorkKey_timeout, int isoFormat, int keyIndex, int pinLength, String pan, String message) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.getPinBlock(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), udpateWorkKey_timeout, isoFormat, keyIndex, pinLength, pan, message);
    }

    private void doTransferWorkKey(String transferStr, int udpateWorkKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.transferWorkKey(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), Util.HexStringToByteArray(transferStr), udpateWorkKey_timeout);
    }

    private void doCalculateMac(int calcMacDouble_timeout) {
        if (!connectPosWithRetry(1)) return;
        // A zero shared commandTimeout is restored to its default of 5 here. The MAC requests
        // below are bounded by calcMacDouble_timeout.
        if (commandTimeout == 0) {
            commandTimeout = 5;
        }
        if (macMode == macType.MAC_KEY_ENCRYPT) {
            commandExecutor.calculateMacKeyEncrypt(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else if (macMode == macType.MAC_UNIONPAY_DOUBLE) {
            commandExecutor.calculateMacUnionPayDouble(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else if (macMode == macType.MAC_UNIONPAY_SINGLE) {
            commandExecutor.calculateMacUnionPaySingle(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), calcMacDouble_timeout);
        } else {
            Tip.w("QPOSService doCalculateMac disConnect()");
            disconnect("doCalculateMac");
            onError(QPOSService.Error.CMD_NOT_AVAILABLE);
        }
    }

    private void doEncryptData(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.encryptData(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
    }

    private void doProcessEncryptedData() {
        if (!connectPosWithRetry(1)) return;
        // busy2 is passed through as the last argument of processEncryptedData.
        commandExecutor.processEncryptedData(pos, Util.HexStringToByteArray(getUpdateFirmwareStr()), busy2);
    }

    private void doClearKeys() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.clearKeys(pos);
    }

    private void doLoadKeyBlock() {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.loadKeyBlock(pos, keyBlock);
    }

    private void doReadLog() {
        if (!connectPosWithRetry(1)) return;
        emvTradeHandler2.readLog(pos);
    }

    /**
     * 发送自定义显示指令并等待设备回应，超时仍未收到时回调结果
     */
    private void sendAndWaitResponse(Vpos posInstance) {
        byte[] data = Util.HexStringToByteArray(getLcdShowCustomDisplayStr());
        // The custom display payload is sent and its first response must pass checkResponse before
        // the wait below starts.
        posInstance.sendCommand(new PosCommand(65, 16, doTradeTimeout, data));
        ResponseData receiveData = posInstance.receiveResponse(doTradeTimeout);
        boolean ret = checkResponse(receiveData);
        if (ret) {
            try {
                int i = 0;
                boolean responded = isPinRequired;
                // Each pass sleeps about 1 ms, so the wait lasts at least doTradeTimeout seconds:
                // 60 gives up to 60000 passes. It ends early as soon as isPinRequired turns true.
                while (!responded && i < doTradeTimeout * 1000) {
                    Thread.sleep(1);
                    i++;
                    responded = isPinRequired;
                }
                // Cleared whether or not the wait ended early.
                isSignatureCaptured = false;
                // The result is reported only when isPinRequired never turned true within the
                // window; ret is always true at this point. A failed first response or an
                // interrupt ends the method without any callback.
                if (!responded) {
                    onReturnCustomDisplayResult(ret);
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
        boolean ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, aidData[0]);
        if (ret) {
            balanceAmount = 0;
            // The CAPK segment is written only when the app segment was saved, and one callback
            // reports the combined outcome.
            ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, aidData[1]);
        }
        onSaveCustomParamResult(ret ? true : false, "");
    }

    private void doSaveEmvApp() {
        if (!connectPosWithRetry(1)) return;
        balanceAmount = 0;
        boolean ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, cardholderName);
        if (ret) {
        } else {
            onSaveCustomParamResult(ret ? true : false, "");
        }
    }

    private void doSaveEmvCapk() {
        if (!connectPosWithRetry(1)) return;
        balanceAmount = 0;
        boolean ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, cardholderName);
        if (ret) {
        } else {
            onSaveCustomParamResult(ret ? true : false, "");
        }
    }

    private void doResetEmvCapk() {
        if (!connectPosWithRetry(1)) return;
        // A size of 0 empties the CAPK segment; only a failure is reported from here.
        boolean ret = customParamSaver.saveParamSize(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, 0);
        if (ret) {
        } else {
            onSaveCustomParamResult(ret ? true : false, "");
        }
    }

    private void doResetEmvApp() {
        if (!connectPosWithRetry(1)) return;
        // A size of 0 empties the app segment; only a failure is reported from here.
        boolean ret = customParamSaver.saveParamSize(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, 0);
        if (ret) {
        } else {
            onSaveCustomParamResult(ret ? true : false, "");
        }
    }

    private void doSaveCustomParam() {
        if (!connectPosWithRetry(1)) return;
        // balanceAmount is passed as the third argument here, while the EMV save methods pass 0
        // and first reset balanceAmount to 0.
        boolean ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, balanceAmount, cardholderName);
        onSaveCustomParamResult(ret ? true : false, "");
    }

    private void doSaveCustomParamSize() {
        if (!connectPosWithRetry(1)) return;
        boolean ret = customParamSaver.saveParamSize(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_CUSTOM1, balanceAmount, customParamSize);
        if (ret) {
        } else {
            onSaveCustomParamResult(ret ? true : false, "");
        }
    }

    private void doExecuteEmvApp() {
        if (!connectPosWithRetry(1)) return;
        emvApp.execute(pos, cardOperation, apduHeader, randomNumber);
    }

    private void doSendCustomData(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.sendCustomData(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doSignData(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.signData(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doRsaEncrypt(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.rsaEncrypt(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doRsaDecrypt(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.rsaDecrypt(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doSetPaddingMode(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.setPaddingMode(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doDesEncrypt(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.desEncrypt(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doDesDecrypt(int timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.desDecrypt(pos, getUpdateFirmwareStr(), timeout);
    }

    private void doSetMasterKey(int setMasterKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.setMasterKey(pos, getUpdateFirmwareStr(), setMasterKey_timeout);
    }

    private void doSetMasterKeyWithCheck(int setMasterKey_timeout) {
        if (!connectPosWithRetry(1)) return;
        commandExecutor.setMasterKeyWithCheck(pos, getUpdateFirmwareStr(), setMasterKey_timeout);
    }

    private void doSendApduBatch() {
        if (!connectPosWithRetry(1)) return;
        apduHandler.sendApduBatch(pos, apduResultMap);
    }

    public enum FirmwareStatus {
        DEBUG, RELEASE
    }

    private enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE
    }

    private static class DeviceOpenTask implements Runnable {
        private boolean isForce;

        public DeviceOpenTask(boolean isForce) {
            this.isForce = isForce;
        }

        @Override
        public void run() {
            if (null != instance && null != instance.pos) {
                // Forcing requires pos to be a VPosServiceUart; any other Vpos type fails this
                // cast.
                if (isForce) {
                    ((VPosServiceUart) instance.pos).setForce(true);
                }
                // The result of open decides the callback: success reports a connection with the
                // current buzzer duration, failure reports a disconnect. Nothing happens when
                // instance or its pos is null.
                boolean ret = instance.pos.open();
                Tip.d("thread open :" + ret);
                if (ret) {
                    instance.onQposConnected(instance.buzzerDuration);
                } else {
                    instance.onQposDisconnected();
                }
            }
        }
    }
}
