package com.gardazo.xpos;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.PowerManager;
import android.text.TextUtils;
import com.gardazo.xpos.bean.SessionBean;
import com.gardazo.xpos.utils.BackgroundExecutor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {

    private boolean selfTestRunning;

    private int statusFlag = 0;

    private static boolean bluetoothReceiverRegistered;
    private boolean forceUpdate;
    private int commandTimeout = 5;

    private String cardInfo;

    private String pendingData = "";
    public Vpos pos = null;
    protected DoEmvApp emvApp;
    private String bleMac = "";
    private boolean autoConnect = true;

    private Hashtable<String, String> resultTable;

    private Context context;
    private PosSelfTestCommand selfTestCommand;
    private String cardInfo2 = "";
    protected DeviceOperator buzzerController;
    private PosCardHandler bluetoothHandler;

    protected TransactionResult transactionResult = null;

    private GetMifareCard mifareCard;

    protected PowerManager.WakeLock wakeLock;
    private boolean forceOpenFlag = false;
    private UsbDevice usbDevice;

    private String bluetoothName;
    private VPosBluetoothBLE bleDevice;
    private DeviceHelper commandExecutor;
    private String firmwareType;
    private String bluetoothAddress = "";
    private String amountPointStr;
    private int buzzerDuration = 500;
    private boolean bluetoothReady = false;
    private String lastResponse = "";
    private int buzzerValue = 0;
    protected CommandHelper commandHelper;
    private int doTradeTimeout = 60;
    private String panValue;
    private static CommunicationMode communicationMode;
    private boolean busy;
    private String terminalTime = "";
    private String currencyCode = "";
    private int keyIndex = 0;
    private String blockAddress = "";
    private boolean bluetoothConnecting = false;
    private int commandIndex = 0;
    private int amountKeyIndex;
    private boolean bootMode = false;

    /**
     * This is static and volatile, so all instances and threads share it.
     */
    private static volatile DisconnectState disconnectState;

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private static IntentFilter bluetoothIntentFilter = new IntentFilter("com.bluetooth");


    static {
        bluetoothReceiverRegistered = false;
        communicationMode = CommunicationMode.UNKNOW;
        disconnectState = DisconnectState.UNKNOW;
    }

    private static final int DEFAULT_PACKET_LENGTH = 80;

    private static class DeviceOpenTask implements Runnable {
        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            force = isForce;
        }

        @Override
        public void run() {
            // This runs on the background executor and does nothing when there is no service
            // instance or no pos.
            if (instance == null) return;
            if (instance.pos != null) {
                // When force is set, pos must be a VPosServiceUart, since it is cast to one.
                if (force) {
                    ((VPosServiceUart) instance.pos).setForceOpen(true);
                }
                boolean f = (instance.pos).open();
                Tip.d("thread open :" + f);
                if (f) {
                    // buzzerDuration defaults to 500 and is lowered only by forceOpenUart.
                    instance.onQposConnected(instance.buzzerDuration);
                } else {
                    instance.onQposDisconnected();
                }
            }
        }
    }

    /**
     * Forces the serial port open.
     *
     * @param connectTime used instead of the default when it is less than 500
     */

    public void forceOpenUart(int connectTime) {
        // Only values below 500 replace buzzerDuration. Larger values keep the current duration
        // but still force the open.
        if (connectTime < 500) {
            this.buzzerDuration = connectTime;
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
        BackgroundExecutor.getInstance().execute(new DeviceOpenTask(forceOpenFlag));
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
            isOpen = pos.open();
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
            pos.setDeviceAddress(null);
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
            boolean bluetoothState = pos.getBluetoothState();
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
                state = pos.getBluetoothState();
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
        pos.setUpdateData(data);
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
        pos.setMpUpdateData(data);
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
        return pos.getOccupyPackName();
    }

    /**
     * Get update progress
     */
    @Override
    public int getUpdateProgress() {
        if (pos == null) {
            return -1;
        }
        return pos.getUpdateProgress();
    }

    @Override
    public void setDeviceAddress(String address) {
        this.bleMac = address;
        // bleMac is stored first, and pos must not be null here.
        pos.setDeviceAddress(address);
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
        pos.open();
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
        return buzzerController.isCardExistInOnlineProcess(pos, timeout);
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
            openFlag = pos.open();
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
        boolean result = this.commandHelper.setPosRSAPubKey(pos, posPublicKey);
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
            result = this.buzzerController.writeFlash(pos, addr, value, this.commandTimeout);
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
                String result = this.buzzerController.readFlash(pos, add, onceLen, this.commandTimeout);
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
            this.buzzerController.prepareBootUpdate(pos);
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
                    List<String> commands = sessionBean.getCommands();
                    List<String> responses = sessionBean.getResponses();
                    Tip.d("sessionbean" + sessionBean.toString());
                    for (int j = 0; j < commands.size(); j++) {
                        String command = commands.get(j);
                        if (!TextUtils.isEmpty(command)) {
                            byte[] commmand_bytes = Util.HexStringToByteArray(command);
                            Tip.d("command:" + commands.get(j));
                            pos.sendRawCommand(commmand_bytes);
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
            pos.write(bytes);
        } catch (Exception ex) {
            onError(Error.UNKNOWN);
        } finally {
            disconnect("REBOOT_DEVICE");
        }
    }


}
