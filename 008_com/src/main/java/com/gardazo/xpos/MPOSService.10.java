package com.gardazo.xpos;

import com.gardazo.xpos.bean.emvCofig.EmvConfigParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MPOSService extends QPOSService {

    /**
     * Static and volatile, so every instance shares one disconnect state and a thread polling it
     * in setCardTradeMode sees each change made by disconnect.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private String deviceName;
    private DataFormat dataFormat = DataFormat.OLD;
    /**
     * Timeout handed to device operations. Display and gas-card calls overwrite it, and the new
     * value stays for every later operation.
     */
    private int cmdBusy = 5;
    private String posId = "";
    private QPOSService.EMVDataOperation emvoperation;
    private String emvdata = "";
    private String appTag = "";
    private TradeController tradeController;
    private boolean posExistFlag = false;
    private boolean isForceStop = false;
    private String blockaddr = "";
    private int dataLen = 0;
    private String keyValue;
    private int waitCount = 200;
    private String keyIndex;
    private String random;
    private String amount;
    private int error = 0;
    private boolean isNeedEncrypt;
    private QPOSService.DoTradeResult doTradeResult;
    private QPOSService.EmvOption emvOption;
    public Vpos pos = null;
    private boolean isTradeFlag = false;
    private String termTime = "";
    private String randomNumber = "";
    private String extraData = "";
    private int selectEmvAppIndex = 0;
    private String updateFirmwareStr = "";
    private int pinKeyIndex;
    private int currencyCode = 0;
    private int apduCmdCount = 0;
    private int every55domainCount = 0;
    private String imeiCanShu = "";
    private String testCmd = "";
    private boolean bt4mode = true;
    private boolean isReadImei = false;
    private String customDisplayString = "";
    private String qrLinkString = "";
    private int l2KernelStatus = 0;
    protected DoEmvApp emvApp;
    protected DeviceOperator deviceoperator;
    private EmvParamOperator emvParamOperator;
    private DoTradeOperator doTradeOperator;
    private SaveCustomParam saveCustomParam;
    private boolean automaticDisconnectFlag = false;
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    protected boolean chargeFlag;
    private boolean audioSyncFlag = false;
    private int retryCount;
    private boolean resetResult;
    private boolean Iso8583Retry = false;
    private String mifarCmd;
    protected boolean resetFlag;

    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    public enum MifareCardOperationType {
        ADD,
        REDUCE,
        RESTORE,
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
        tradeController.reset();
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
    public HashMap<Integer, Tlv> getTag(String data) {
        HashMap<Integer, Tlv> map = new HashMap<Integer, Tlv>();
        List<Tlv> datalist = TlvParser.parse(data);
        for (int i = 0; i < datalist.size(); i++) {
            Tlv tlv = datalist.get(i);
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
     * An id of -1 sends resetCommand(pos, 32, -2); any other id is sent with 5. Without isCheckCmd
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
            response = resetCommand(pos, 32, -2);
        } else {
            response = resetCommand(pos, id, 5);
        }
        boolean result = true;
        if (isCheckCmd) {
            checkCmdId(response);
            // Takes the result from resetResult after the response has been passed to checkCmdId.
            result = resetResult;
            Tip.i("reset 111 = " + result);
        }
        // The sending and receiving flags are cleared on every path that got a connection, whether
        // or not the check ran.
        setReceivingFlag(false);
        setSendingFlag(false);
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
        return deviceoperator.isCardExist(pos, timeout, "");
    }

    public boolean isCardExist(int timeout, String cardType) {
        if (!connectPosWithRetry(1)) {
            return false;
        }
        return deviceoperator.isCardExist(pos, timeout, cardType);
    }

    protected void executeDeviceOperation() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.execute(pos, cmdBusy);
    }

    protected void pollCard() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.pollCard(pos, getUpdateFirmwareStr(), cmdBusy);
    }

    protected void pollMifareCard() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.pollMifareCard(pos, cmdBusy, mifarCmd);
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
        pos.writeBytes(data);
        pos.setNeedBackResponse(needBackResponse);
        if (needBackResponse) {
            byte[] returnArr = pos.readBytes(20);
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
        // Without an explicit timeout, 20 is used and kept in cmdBusy for later operations.
        this.cmdBusy = 20;
        dispatchBusinessMode(BusinessMode.BusinessMode_DISPLAY_QR_CODE);
    }

    public void displayQRCode(String customDisplayString, String qrLinkString, int timeOut) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.customDisplayString = customDisplayString;
        this.qrLinkString = qrLinkString;
        this.cmdBusy = timeOut;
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
        return deviceoperator.getDeviceStatus(pos, "2003");
    }

    public void doSetManagementKey(String key) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.setManagementKey(pos, key);
    }

    @Override
    public void updateEmvAPPByTlv(QPOSService.EMVDataOperation operation, String data) {
        doUpdateEmvApp(operation, data);
    }

    public String syncUpdateEmvAPPByTlv(QPOSService.EMVDataOperation operation, String data) {
        return this.emvParamOperator.syncUpdateEmvApp(pos, operation, data);
    }

    @Override
    public void updateEmvCAPKByTlv(QPOSService.EMVDataOperation operation, String data) {
        doUpdateEmvCapk(operation, data);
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
            int terminalVendor = deviceoperator.getPlatform(pos);
            Tip.d("judgePlatform1: " + String.valueOf(terminalVendor));
            Tip.d("judgePlatform2: " + String.valueOf(EmvConfigParser.platform));
            // The device platform must equal the platform EmvConfigParser reports. A mismatch or a
            // failing init is reported with the exception message.
            if (terminalVendor != EmvConfigParser.platform) {
                throw new Exception("XML does not match device version");
            }
            saveCustomParam.init(pos, configList, terminalVendor);
        } catch (Exception e) {
            notifyCustomConfigResult(false, e.getMessage());
            Tip.d(e.toString());
            return;
        }

        // The upload runs on its own thread only after init has succeeded, so this method returns
        // before the upload finishes.
        EmvConfigUpdateTask task = new EmvConfigUpdateTask(configList);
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
        String appData = buildEmvAppData(data);
        this.emvoperation = operation;
        this.appTag = appData;
        Tip.i("updateEmvAPP;appTag data====" + appTag);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    @Override
    public void setSleepModeTime(int sleepModeTime) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.setSleepModeTime(pos, sleepModeTime);
    }

    public void getSleepModeTime() {
        if (!connectPosWithRetry(1)) {
            return;
        }

        deviceoperator.getSleepModeTime(pos);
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
        deviceoperator.getShutDownTime(pos);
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
        deviceoperator.tradeLogOperation(pos, operation, status);
    }

    public void doTradeLogOperation(QPOSService.DoTransactionType operation, String data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceoperator.tradeLogOperation(pos, operation, data);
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
        emvParamOperator.getQuickEmvStatus(pos, operation, data);
    }

    public void setQuickEmvStatus(boolean quickEmv) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        emvParamOperator.setQuickEmvStatus(pos, QPOSService.EMVDataOperation.update, quickEmv);
    }

    //更新CAPK参数
    @Deprecated
    public void updateEmvCAPK(QPOSService.EMVDataOperation operation, ArrayList<String> data) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        // Stores the operation and CAPK data in fields that the dispatched business mode reads.
        this.emvdata = buildEmvCapkData(data);
        this.emvoperation = operation;
        Tip.i("updateEmvCAPK;data====" + emvdata);
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EmvCAPK);
    }

    @Override
    public void doUpdateIPEKOperation(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,
            String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek,
            String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        emvParamOperator.updateIpek(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn, emvipek,
                emvipekCheckvalue, pinksn, pinipek, pinipekCheckvalue);
    }

    public void updateIPEKByTransportKey(String ipekgroup, String trackksn, String trackipek,
            String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn,
            String pinipek, String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        emvParamOperator.updateIpekByTransportKey(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn,
                emvipek, emvipekCheckvalue, pinksn, pinipek, pinipekCheckvalue);
    }

    public void updateIPEKOperationByKeyType(String ipekgroup, String trackksn, String trackipek,
            String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn,
            String pinipek, String pinipekCheckvalue) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        emvParamOperator.updateIpekByKeyType(pos, ipekgroup, trackksn, trackipek, trackipekCheckvalue, emvksn,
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
        this.dataLen = datalen;
    }

    protected int getMifareDataLen() {
        return this.dataLen;
    }

    protected String getKeyValue() {
        return this.keyValue;
    }

    @Override
    public void pollOnMifareCard(int timeout) {
        doMifareCard("01", timeout);
    }

    public void setLedColor(int timeOut, String redColor, String greenColor, String blueColor, String yellowColor, String whiterColor) {
        setLedColor2(timeOut, redColor, greenColor, blueColor, yellowColor, whiterColor);
    }

    public void getLedCoLor(int timeOut) {
        getLedColor(timeOut);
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
        this.cmdBusy = timeout;
        // The payload is dataBlock + startingAddr + the length encoded by Util.IntToHex2. It is
        // stored through setUpdateFirmwareStr, which pollCard passes to the device.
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
        this.cmdBusy = timeout;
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
            // NTAG213/215 writes with "0B" and NTAG216 with "04". All other card types use "03".
            case NTAG213Or215:
                doMifareCard("0B", timeout);
                break;
            case NTAG216:
                doMifareCard("04", timeout);
                break;
            default:
                doMifareCard("03", timeout);
                break;
        }
    }

    @Override
    public void setIsOperateMifare(boolean isOperateMifare) {
        // This is the flag returned by isOperateMifare.
        this.audioSyncFlag = isOperateMifare;
    }

    protected boolean isOperateMifare() {
        return audioSyncFlag;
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

}
