package com.gardazo.xpos;
import java.util.Hashtable;

import com.gardazo.xpos.utils.EnvelopeUtil;

public final class MPOSService extends QPOSService {

    private int commandTimeout = 5;
    private String pendingData2 = "";
    private CommandPacket currentPacket = null;
    private TradeHelper tradeHelper;
    private EmvHelper emvHelper;
    private boolean stopFlag = false;
    private boolean resetFlag = false;
    private String bluetoothAddress = "";
    private boolean resultFlag;
    private QPOSService.DoTradeResult doTradeResult;
    protected boolean runFlag = false;
    private DataKeyType dataKeyType;
    public Vpos pos = null;
    private int statusCode = 0;
    private Hashtable<String, String> tagTable;
    private boolean closeFlag = false;
    private String bleMac = "";
    protected DeviceOperator deviceOperator;
    private DeviceHelper deviceHelper;
    private KeyHelper keyHelper;
    private String lastMessage;
    private String extraData = "";
    private boolean bluetoothReady = false;
    private int emvStatus = 0;
    private int emvErrorCode = 0;
    private String emvAid = "";
    private String emvAppLabel = "";
    private int emvIndex = 0;
    private String envelopeData;
    private String keyExponent;
    private String firmwareData;
    private boolean forceUpdate;

    private void upgradeCpu() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        pos.setDeviceAddress(bleMac);
        // Auto reconnect is off only for the update itself. It is turned back on before the
        // disconnect below, so later connections reconnect again.
        if (pos instanceof VPosBluetoothClassic) {
            ((VPosBluetoothClassic) pos).setAutoReconnect(false);
        }
        if (pos instanceof VPosBluetoothBLE) {
            ((VPosBluetoothBLE) pos).setWriteMode(2);
        }
        Vpos.UPDATE_STATE rs = pos.updateFirmware(bleMac, forceUpdate);
        if (pos instanceof VPosBluetoothClassic) {
            ((VPosBluetoothClassic) pos).setAutoReconnect(true);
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
    private void requestPinEntry(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.requestPinEntry(pos, getUpdateFirmwareStr(), timeout);
    }

    private void requestTrackData(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.requestTrackData(pos, getUpdateFirmwareStr(), timeout);
    }

    private void requestOnlineAuth(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.requestOnlineAuth(pos, envelopeData, keyExponent, timeout);
    }

    private void upgradeCpuMp() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        pos.setDeviceAddress(bleMac);
        // Same order as upgradeCpu: reconnect off, update, reconnect on, then disconnect, then
        // report.
        if (pos instanceof VPosBluetoothClassic) {
            ((VPosBluetoothClassic) pos).setAutoReconnect(false);
        }
        if (pos instanceof VPosBluetoothBLE) {
            ((VPosBluetoothBLE) pos).setWriteMode(2);
        }
        // A state not listed in the branches below sends no notification.
        Vpos.UPDATE_STATE_MP rs = pos.updateFirmwareMp(bleMac, forceUpdate);
        if (pos instanceof VPosBluetoothClassic) {
            ((VPosBluetoothClassic) pos).setAutoReconnect(true);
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


    private void sendFirmwareVersion(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.sendFirmwareVersion(pos, firmwareData, timeout);
    }

    private void sendCardInfo(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.sendCardInfo(pos, getUpdateFirmwareStr(), timeout);
    }


    private void sendDataCommand(int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceHelper.sendDataCommand(pos, getUpdateFirmwareStr(), timeout);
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


    private void resetDevice2() {
        bluetoothReady = false;
        pos.setLinkMode(1);
        pos.setLinkState(0);
    }

    private boolean connectBluetoothDevice2(boolean auto, int bondtime, String blueToothAddress) {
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
        pos.setAutoConnect(auto);

        pos.setBondTime(bondtime);

        if (!(pos instanceof VPosBluetoothDevice) && !(pos instanceof VPosBluetooth_4mode) && !(pos instanceof VPosBluetoothClassic)) {
            Tip.i("connectBT: is not VPosBluetooth");
            onError(Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }
        // A null or empty address is still stored on the device and reported as a disconnect.
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            pos.setDeviceAddress(blueToothAddress);
            onQposDisconnected();
            return false;
        }
        bluetoothAddress = blueToothAddress;
        if (pos.getDeviceAddress() == null || pos.getDeviceAddress().equals("")) {
            Tip.w("++++++++++++++++++++++++++");
            pos.setDeviceAddress(blueToothAddress);
        } else {
            // The stored address is replaced only when it differs from the new one.
            if (!blueToothAddress.equals(pos.getDeviceAddress())) {
                Tip.w(">>>>>>>>>>>>>two buletooth");
                pos.setDeviceAddress(blueToothAddress);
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
        emvStatus = isoformat;
        emvErrorCode = pinlength;
        emvAid = pan;
        emvAppLabel = message;
        emvIndex = keyIndex;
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


    private void sendEmvResponse() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        deviceOperator.startProcess(pos);
    }

    // Sends the work keys wrapped in a digital envelope; 1 on success, 0 on no response, -1 on device error.
    private int sendDigitalEnvelope(String pinKey, String trackKey, String macKey, String pubModel) {
        Tip.d("pubModel: " + pubModel);
        String digEnvelopStr = EnvelopeUtil.buildDigitalEnvelope(pinKey, trackKey, macKey, pubModel);
        Tip.d("digEnvelopStr: " + digEnvelopStr);
        // A failed send and an unreadable result both return 0, so 0 cannot tell them apart.
        if (!deviceHelper.sendData(pos, Util.HexStringToByteArray(digEnvelopStr), false)) {
            return 0;
        }
        CommandResult uc;
        if (!checkResult(uc = deviceHelper.readResult(pos))) {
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
        CommandPacket packet = new CommandPacket(32, 64, 5);
        pos.sendCommand(packet);
        CommandResult uc;
        boolean isValid = checkResult(uc = pos.receiveResult(5));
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


}
