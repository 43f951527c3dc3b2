package com.gardazo.xpos;
import com.gardazo.xpos.utils.TlvUtils;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    /**
     * Static, so this state is shared by every instance. It is reset to UNKNOW at the start of
     * each reset or cancel.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private String cachedInfo;
    private int commandTimeout = 5;
    protected boolean activeFlag;
    private boolean busy2;
    private boolean posExistFlag = false;
    private BluetoothScanner bluetoothScanner = null;
    protected ResetState resetState = ResetState.INIT;
    private String storedText;
    private String pendingText;
    private boolean pendingFlag;
    private QPOSService.DoTradeResult doTradeResult;
    private int retryCount = 3;
    public Vpos pos = null;
    private String randomNumber = "";
    private String amountIcon = "";
    private String extraData = "";
    private int amountKeyIndex = 0;
    private String displayText = "";
    private int counter = 0;
    private int doTradeTimeout = 60;
    private boolean waitingFlag = false;
    private MacProcessor commandExecutor;
    private ApduHandler apduHandler;
    private VPosBluetoothBLE bluetoothBle;
    private String bufferText = "";
    private boolean btDisconnectRequested = false;
    private String keyBlock;
    private boolean isPinRequired = false;
    private boolean isSignatureCaptured = false;
    private String lastResponse = "";
    private macType macMode;
    private boolean isHexData;
    private Character paddingChar = '0';
    private boolean forceUpdate;

    protected enum ResetState {
        INIT, RESETING, RESETED
    }

    private static class DeviceOpenTask implements Runnable {
        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            this.force = isForce;
        }


        @Override
        public void run() {

            // When force is set, pos is cast to VPosServiceUart. Any other pos type throws
            // ClassCastException here. The open result decides whether the connected or the
            // disconnected callback fires.
            if (instance != null && instance.pos != null) {
                if (force) {
                    ((VPosServiceUart) instance.pos).setForceOpen(true);
                }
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
        pos.disconnect(address);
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
        pos.setCancel(true);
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
        DesKeyStore.setKey(Util.HexStringToByteArray(key));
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
        // Same firmware-string path as updateWorkKey(String), but busy2 is set first to mark this
        // request.
        busy2 = true;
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
        if(!isSignatureCaptured)return;
        setTradeFlag(false);
        if (!checkPosExistFlag()) return;
        disconnect("onLcdShowCustomDisplay");
        isPinRequired = true;
        isSignatureCaptured = false;
    }
    
    @Override
    public void lcdShowCloseDisplay() {
        // Closing only happens after lcdShowCustomDisplay has set the captured flag. Otherwise
        // this returns without touching the trade flag or the device.
        if(!isSignatureCaptured)return;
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
        isPinRequired = true;
        isSignatureCaptured = false;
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
        if(isSignatureCaptured){
            lcdShowCloseDisplay();
        }
        isSignatureCaptured = true;
        isPinRequired = false;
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
        lastResponse = lastResponse + tskStr;
        lastResponse = lastResponse + Util.byteArray2Hex(new byte[]{((byte) mksk)});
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
        String tlvData = (String) getICCTag(QPOSService.EncryptType.PLAINTEXT, keyIndex, 1, TagName).get("tlv");
        String valueData = TlvUtils.find(TlvUtils.parse(tlvData), TagName).value;
        isHexData = true;
        this.paddingChar = paddingChar;
        return calculateDataWithKey(KeyPart.KEY_ALL, cryptMode, KeyManager.DUKPT_KEY, KeyUsage.ENCRYPT_DECRYPT, KeyType.TRACK_KEY, valueData, false);
    }

    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER
    }

    public enum KeyPart {
        KEY_LEFT, KEY_RIGHT, KEY_ALL
    }

    public enum KeyManager {
        DEFAULT_KEY, MKSK_KEY, DUKPT_KEY
    }

    public enum KeyType {
        TRACK_KEY, PIN_KEY, EMV_KEY, MAC_KEY,TMK
    }

    public enum KeyUsage {
        ENCRYPT_DECRYPT, AES_CMAC, DES_CMAC
    }

    public enum CryptMode {
        DES_ECB_ENCRYPT,
        DES_ECB_DECRYPT,
        DES_CBC_ENCRYPT,
        DES_CBC_DECRYPT,
        AES_CBC_ENCRYPT,
        AES_CBC_DECRYPT,
        AES_ECB_ENCRYPT,
        AES_ECB_DECRYPT
    }

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE;
    }

}
