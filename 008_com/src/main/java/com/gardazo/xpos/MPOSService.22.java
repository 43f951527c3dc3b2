package com.gardazo.xpos;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {

    private static BTCONNTYPE btConnType = BTCONNTYPE.AUTO;
    /**
     * The default reply timeout. The sync queries overwrite it with their argument.
     */
    private int timeout = 5;
    private boolean posExistFlag = false;

    private static class DeviceOpenTask implements Runnable {

        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            this.force = isForce;
        }

        @Override
        public void run() {
            // Open POS
            if ((instance != null) && (instance.pos != null)) {
                // A forced open requires pos to be a VPosServiceUart; the cast throws otherwise.
                if (force) {
                    ((VPosServiceUart) instance.pos).setForceOpen(true);
                }
                // Nothing happens when instance or pos is null. Otherwise the open result decides
                // whether a connection, with buzzerDuration, or a disconnection is reported.
                boolean result = instance.pos.open();
                Tip.d("thread open :" + result);
                if (result) {
                    instance.onQposConnected(instance.buzzerDuration);
                } else {
                    instance.onQposDisconnected();
                }
            }
        }
    }


    private VPosBluetoothBLE bleDevice;
    private boolean bluetoothReady = false;

    private boolean btDisconnectRequested = false;

    /**
     * Static and volatile, so every thread sees the latest state. It is shared by all instances.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;

    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    protected enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    public Vpos pos = null;

    private DeviceHelper commandExecutor;

    private SaveCustomParam customParamSaver;
    private boolean isUpdatingFirmware = false;
    protected DoEmvApp emvApp;

    private String panValue;
    private String lastResponse = "";
    private QPOSService.DoTradeResult doTradeResult;

    protected ResetState resetState = ResetState.INIT;

    private String keyValue;
    private String aesCommand;
    private String customDisplay;
    private String cardType;
    private String certificatesChain;
    private String cachedResult;
    private String cachedParam;

    private boolean selfTestRunning = false;

    private boolean forceUpdate;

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
            pos.setUpgradeAddress(addrs);
            // Auto-reconnect on classic Bluetooth is off while the upgrade runs. It is turned back
            // on before the disconnect below.
            if (pos instanceof VPosBluetoothClassic) {
                ((VPosBluetoothClassic) pos).setReconnectEnabled(false);
            }
            Vpos.UPDATE_STATE result = pos.upgradeFirmware(addrs, forceUpdate);
            if (pos instanceof VPosBluetoothClassic) {
                ((VPosBluetoothClassic) pos).setReconnectEnabled(true);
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


    private boolean busy;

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
        pos.setResetFlag(true);
        if (!posExistFlag) {
            return true;
        }
        try {
            // The device is reset only when isByGoodFlag() is false. Otherwise the method returns
            // false, although the disconnect still runs.
            if (!isByGoodFlag()) {
                resetState = ResetState.RESETING;
                isReset = resetDevice();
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
            flag = verifyCertChain(caSubCert, ccc);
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
            String pubKeySub = customParamSaver.readPublicKeyData(pos);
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


    private LEDType ledType;
    private String ledColor;
    private LEDDirection ledDirection;
    private LEDStatus ledStatus;
    private int ledDuration;
    private int ledBlinkCount;
    private int ledBlinkInterval;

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

    public enum BuzzerType {
        COMMON,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
        PAIRING_SUCCESS
    }

    private BuzzerType buzzerType;
    private int buzzerCount;
    private int buzzerInterval;
    private int buzzerTimes;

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
}
