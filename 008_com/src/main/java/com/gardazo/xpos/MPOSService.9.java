package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import com.gardazo.xpos.utils.DeviceModelUtils;
import com.example.a94585.myapplication.R;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MPOSService extends QPOSService {

    // Current communication mode.
    private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;

    // Shared service instance.
    private volatile static MPOSService instance=null;

    // Flag indicating whether the trade has been canceled.
    private static volatile boolean cancelTradeFlag = false;

    // Format of data sent/received by the POS.
    private DataFormat dataFormat = DataFormat.OLD;

    /**
     * Timeout in seconds, shared by every command. The last call that sets it wins.
     */
    private int commandTimeout = 5;
    private boolean firmwareValue = false;
    private boolean byGoodFlag = false;
    private boolean isQuickEmvFlag = false;
    private String firmwareVersion;
    private List<BluetoothDevice> bluetoothDevices;
    private Context context;
    private BluetoothScanner bluetoothScanner = null;
    private int onlineTime = 200;
    private String bluetoothAddress = "";
    private String amount;
    private String cashbackAmount;
    private String currencyCode;
    private String terminalTime;
    private int tradeMode = 0;
    private boolean tradeStarted;
    private DoTradeResult doTradeResult;
    private TR31KeyType tr31KeyType;
    protected boolean isBatchMode;
    protected boolean isRunning;
    private boolean cashbackFlag;
    private boolean panSaltFlag;
    private CHECKVALUE_KEYTYPE checkValueKeyType;
    /**
     * Default KCV length, used until getKeyCheckValue sets another.
     */
    private int checkValueLength = 3;
    private boolean cancelSyncFlag;
    private boolean execCmdFlag;
    private boolean isNeedEnc;
    private String signatureHashData;
    private UsbOTGDriver usbDriverType = UsbOTGDriver.CDCACM;
    private EmvOption emvOption;
    public Vpos pos = null;
    private String posId = "";
    private String panData;
    private String displayString = "";
    private boolean displayFlag;
    private String extraTagList = "";
    private int extraDataLength;
    private String trackData1 = "";
    private String trackData2 = "";
    private String trackData3 = "";
    private String batchIdHex = "";
    private String auxData = "";
    private Hashtable<String, String> rsaExponentEncrypModList;
    private String posRandomNumber;
    private boolean onlinePinFlag = false;
    private boolean cvmFlag = false;
    private int maxTimesFlag = 0;
    private String cvmPublicKey;
    private int keyIndex = 0;
    private boolean setVolumeFlag = true;
    private boolean connectedFlag = false;
    private boolean amountFlag = true;
    private boolean forceCVMRequired = false;
    private boolean forceCVMNotRequired = false;
    private int emvL2KernelStatus = 0;
    protected DoEmvApp doEmvApp;
    private EmvTradeHandler emvTradeHandler;
    protected TradeCommand tradeCommand;
    private CommandExecutor commandExecutor;
    private KeyCommand keyCommand;
    private DeviceCommand deviceCommand;
    private VPosBluetoothBLE bleDevice;
    private String bluetoothName;
    private String amountPoint = "";
    private String posInfo = "";
    private String tradeInfo = "";
    protected ResetState resetState = ResetState.INIT;
    private PosSelfTestCommand selfTestCommand;

    /**
     * Reset progress of the POS.
     */
    protected  enum  ResetState{
        INIT,RESETING,RESETED
    }

    // Enum representing the backend data format type.
    protected  enum  DataFormat {
        OLD;
    }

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
        pos.setCancelFlag(true);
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
        pos.setCancelFlag(true);
        // While the reset runs, the pos cancel flag is raised. It is cleared afterwards so the
        // next command is not cancelled at once. The return value is the reset result.
        boolean status = resetQPosStatus();
        cancelSyncFlag = false;
        pos.setCancelFlag(false);
        getLedController().setEnabled(false);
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
        pos.setCancelFlag(cancelTradeFlag);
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
        String aidList = (String) getNFCBatchData().get("tlv");
        if(TextUtils.isEmpty(data)){
            onRequestNFCBatchData(TransactionResult.DECLINED, aidList);
            return;
        }
        // Upper-casing first means tag lookups such as "8A" and "9F06" match even when the data
        // arrives in lower case.
        Map<String, Tlv> map = TlvParser.parse(data.toUpperCase());
        System.out.println("pos:" + map.toString());
        Tlv _91 = map.get("91");
        Tlv _8A = map.get("8A");
        Tlv _9F06 = map.get("9F06");
        // The first 10 hex characters (5 bytes) of the AID in 9F06 are compared without regard to
        // case. A match always sends the data to the device, ahead of any tag 91 or 8A check, and
        // this branch skips checkPosExistFlag.
        if(_9F06 != null && "a000000658".equalsIgnoreCase(_9F06.getValue().substring(0,10))){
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
        if(_91 != null && _91.getLength() == 16){
            // Keeps hex characters 12 and 13 of the tag 91 value, which is its seventh byte. For a
            // value starting "00112233445566", this gives "66", parsed as 0x66 = 102.
            int value = Integer.parseInt(_91.getValue().substring(8, 16).substring(4, 6), 16);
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
            if(_8A != null && _8A.getValue().equalsIgnoreCase("3030")){
                onRequestNFCBatchData(TransactionResult.APPROVED, aidList);
            }else{
                onRequestNFCBatchData(TransactionResult.DECLINED, aidList);
            }
        }else{
            if(_8A != null && _8A.getValue().equalsIgnoreCase("3030")){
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
        commandExecutor.updateKeyByTr31(pos,ksn,keyValue,10,keyIndex);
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
        commandExecutor.updateKeyByTr31(pos,ksn,keyValue,10,keyIndex,keyType);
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
            pos.setBluetoothAddress(ble);
            onQposDisconnected();
            return false;
        }
        bluetoothAddress = ble;
        // The pos address is rewritten only when it is empty or differs from the requested one.
        if (pos.getBluetoothAddress() == null || pos.getBluetoothAddress().equals("")) {
            Tip.w("++++++++++++++++++++++++++");
            pos.setBluetoothAddress(ble);
        } else {
            if(!ble.equals(pos.getBluetoothAddress())){
                Tip.w(">>>>>>>>>>>>>two buletooth");
                pos.setBluetoothAddress(ble);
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
        return pos.getConnectedSockets();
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
        pos.attachService(instance);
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
        boolean result = pos.init(this.context);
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
        return pos.init(context);
    }


    protected void setCommunicationMode(CommunicationMode mode){
        // The mode is static, so it is shared by every instance. Its name is mirrored to
        // AudioControl.
        communicationMode = mode;
        AudioControl.setMode(String.valueOf(communicationMode));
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
        // The format id is stored in bluetoothName, which getFormatId returns.
        bluetoothName = formatId.id;
    }

    /**
     * set the formatId
     *
     * @param formatId
     */
    @Override
    public void setFormatId(String formatId){
        bluetoothName = formatId;
    }

    public String getFormatId(){
        return  bluetoothName;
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
        return connectedFlag;
    }

    /**
     * Set the muc input Amount
     *
     * @param flag
     */
    public void setPosInputAmountFlag(boolean flag){
        // The input-amount flag is kept in connectedFlag.
        connectedFlag = flag;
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
        return  amountFlag;
    }

    /**
     * Set POS whether to display amount
     *
     * @param flag
     */
    public void setPosDisplayAmountFlag(boolean flag){
        amountFlag = flag;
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
        AudioControl.setMaxVolume();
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
        cvmFlag = flag;
    }

    protected void setCvmPinTryLimit(int maxPinTimes) {
        maxTimesFlag = maxPinTimes;
    }

    @Override
    public int getCvmPinTryLimit() {
        return maxTimesFlag;
    }

    protected void setCvmKeyList(String cvmAppIdList) {
        cvmPublicKey = cvmAppIdList;
    }

    @Override
    public String getCvmKeyList() {
        return cvmPublicKey;
    }

    public  byte[] getCvmKeyListArr() {
        return Util.HexStringToByteArray(cvmPublicKey);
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

}
