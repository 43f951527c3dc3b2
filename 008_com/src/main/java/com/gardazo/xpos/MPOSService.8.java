package com.gardazo.xpos;
import com.gardazo.xpos.bean.BTEntity;
import com.gardazo.xpos.bean.COMMONEntity;
import com.gardazo.xpos.bean.CUSTOMEEntity;
import com.gardazo.xpos.bean.RTCPARAMEntity;
import com.gardazo.xpos.bean.SYSEntity;
import com.gardazo.xpos.bean.SessionBean;
import com.gardazo.xpos.bean.USEREntity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.PowerManager;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.util.ASN1Dump;

public final class MPOSService extends QPOSService {
    private static IntentFilter bluetoothIntentFilter = new IntentFilter("com.bluetooth");
    /**
     * Static and volatile, so every instance shares it and ensureReady sees changes made by other
     * threads while polling.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private int commandTimeout = 5;
    protected boolean audioOpened;
    private boolean disconnFlag;
    private HeadsetReceiver headsetReceiver = null;
    private EmvHandler mHandler;
    protected PosCommandHelper commandHelper;
    private String customDisplay;
    private Context context;
    private GetMifareCard mifareCard;
    private String deviceAddress = "";
    private CardReaderPower bleHelper;
    private String qrLinkText;
    private String certificatesChain;
    private String cardData;
    private int scanCount = 0;
    private boolean requestCheckPosFlag;
    private QPOSService.DoTradeResult doTradeResult;
    protected boolean connected = false;
    private boolean isGetCardInfoFlag;
    private boolean isCheckValueRequested;
    private int checkValueLength = 3;
    public Vpos pos = null;
    private String bluetoothAddress = "";
    private Hashtable<String, String> resultTable;
    private String header;
    private String dhPublicKey = "";
    private String pendingData = "";
    private boolean notify_callFlag = false;
    private String amountIconHex = "";
    protected DoEmvApp emvApp;
    protected DeviceOperator buzzerController;
    private MacProcessor commandExecutor;
    private GetMacHelp mac_help;
    private VPosBluetoothBLE bleDevice;
    private int matchIndex = 0;
    private String eg_bleMac = "";
    protected PowerManager.WakeLock wakeLock;
    private SecureChannelMode secureChannelMode;
    protected boolean connected1;
    private String qrLinkText1 = "";
    private boolean mtkIsConnect = false;
    private boolean egAudioSyncFlag = false;
    private String apduTag = "";
    protected ResetState resetState = ResetState.INIT;
    private boolean connectedFlag = false;

    protected enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Works on the static instance and does nothing while it or its pos is null. The force path
     * requires pos to be a VPosServiceUart, or the cast fails.
     */
    private static class DeviceOpenTask implements Runnable {
        private boolean force;

        public DeviceOpenTask(boolean force) {
            this.force = force;
        }

        @Override
        public void run() {
            if (null == MPOSService.instance || null == MPOSService.instance.pos) {
                return;
            } else {
                if (this.force) {
                    ((VPosServiceUart) MPOSService.instance.pos).p(true);
                }
                boolean isSucc = MPOSService.instance.pos.A();
                Tip.d("thread open :" + isSucc);
                if (isSucc) {
                    // The open result is reported only through the connected and disconnected
                    // callbacks.
                    MPOSService.instance.onQposConnected(MPOSService.instance.buzzerDuration);
                } else {
                    MPOSService.instance.onQposDisconnected();
                }
            }
        }
    }

    /**
     * 注册耳机插拔广播
     */
    private void registerHeadsetReceiver() {
        if (context == null) return;
        if (headsetReceiver == null) {

            // Registers the receiver whether or not a headset is present, and reports no device
            // when absent.
            boolean hasWiredHeadset = ((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();

            if (!hasWiredHeadset) {
                onNoQposDetected();
            }
            setPosExistFlag(hasWiredHeadset);

            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * 检查耳机口设备是否存在，存在时注册插拔广播
     */
    private boolean checkHeadsetAndRegister() {
        if (context == null) return false;
        // Unlike registerHeadsetReceiver, the receiver is registered only when a headset is
        // present. When one already exists, true is returned without rechecking.
        if (headsetReceiver == null) {

            boolean hasDevice = ((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
            if (!hasDevice) return hasDevice;
            setPosExistFlag(hasDevice);
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(headsetReceiver, filter);
        }
        return true;
    }

    private int sendPosCheck() {
        PosCommand cmd = new PosCommand(0x21, 0x80, 0x05, Util.HexStringToByteArray("0011"));
        pos.a(cmd);
        PosResponse uc = pos.d(60);
        // Only a null reply counts as failure. Any reply, whatever its content, gives 0.
        if (uc == null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * The list needs at least six entries, in this fixed order: RTCPARAM, COMMON, SYS, USER,
     * CUSTOME, BT.
     */
    private boolean setParameters(List<String> parameterList) {
        if (!checkPosExistFlag()) {
            return false;
        }
        if (!ensureReady())
            return false;
        if (!connectPosWithRetry(1))
            return false;

        RTCPARAMEntity rTCPARAMEntity;
        COMMONEntity cOMMONEntity;
        SYSEntity sYSEntity;
        USEREntity uSEREntity;
        CUSTOMEEntity cUSTOMEEntity;
        BTEntity bTEntity;
        List mList = new ArrayList();
        rTCPARAMEntity = new RTCPARAMEntity(parameterList.get(0));
        Tip.d("RTCPARAMEntity" + rTCPARAMEntity.toString());
        mList.add(rTCPARAMEntity);
        cOMMONEntity = new COMMONEntity(parameterList.get(1));
        Tip.d("COMMONEntity" + cOMMONEntity.toString());
        mList.add(cOMMONEntity);
        sYSEntity = new SYSEntity(parameterList.get(2));
        Tip.d("SYSEntity" + sYSEntity.toString());
        mList.add(sYSEntity);
        uSEREntity = new USEREntity(parameterList.get(3));
        Tip.d("USEREntity" + uSEREntity.toString());
        mList.add(uSEREntity);
        cUSTOMEEntity = new CUSTOMEEntity(parameterList.get(4));
        Tip.d("CUSTOMEEntity" + cUSTOMEEntity.toString());
        mList.add(cUSTOMEEntity);
        bTEntity = new BTEntity(parameterList.get(5));
        Tip.d("BTEntity" + bTEntity.toString());
        mList.add(bTEntity);
        boolean result = commandHelper.a(pos, mList);
        // Disconnects whatever the download result was.
        disconnect("downloadParameters");
        return result;
    }

    private boolean setPosId(String posId) {
        if (!checkPosExistFlag()) {
            return false;
        }
        if (!connectPosWithRetry(1))
            return false;

        boolean result = commandHelper.E(pos, posId);
        disconnect("setPosId");
        return result;
    }

    private String readPosSystemParam(String commandLenth) {
        if (!connectPosWithRetry(1))
            return null;
        PosCommand cmd = new PosCommand(0x33, 0x21, 0x14,
                Util.HexStringToByteArray(commandLenth));
        pos.a(cmd);
        PosResponse uc4 = pos.d(20);
        if (!checkCmdId(uc4))
            return null;
        Tip.i("result =" + Util.byteArray2Hex(uc4.a(0, uc4.e())));
        disconnect("readPosSystemParam");
        return Util.byteArray2Hex(uc4.a(0, uc4.e()));
    }

    /**
     * 私钥数据不足528位时在末尾补0
     */
    private boolean setPosRsaPriKey(String pridata) {
        if (!connectPosWithRetry(1))
            return false;
        if (pridata.length() < 528) {
            for (int i = 0, n = pridata.length(); i < 528 - n; i++) {
                pridata += "0";
            }
        }
        boolean result = commandHelper.B(pos, pridata);
        disconnect("setPosRSAPriKey");
        return result;
    }

    private boolean setPosSystemInfoParam(String systemInfoParam) {
        if (!connectPosWithRetry(1))
            return false;

        boolean result = commandHelper.D(pos, systemInfoParam);
        disconnect("setPosSystemInfoParam");
        return result;
    }

    /**
     * PCB ID 不足48位时在前面补0
     */
    private boolean setPCBId(String pcbId) {
        if (!checkPosExistFlag()) {
            return false;
        }
        if (!connectPosWithRetry(1))
            return false;
        if (pcbId.length() > 48) {
            return false;
        } else {
            if (pcbId.length() < 48) {
                String temp = "";
                for (int i = 0, n = pcbId.length(); i < 48 - n; i++) {
                    temp = temp + "0";
                }
                pcbId = temp + pcbId;
            }
        }

        boolean result = commandHelper.z(pos, pcbId);
        disconnect("setPCBId");
        return result;
    }


    private void rebootDevice() {
        if (!checkPosExistFlag()) {
            return;
        }
        if (!ensureReady())
            return;
        try {
            if (!connectPosWithRetry(1))
                return;

            buzzerController.k(pos);

        } catch (Exception e) {
            disconnect("MSG_REBOOT_DEVICE");
            onError(QPOSService.Error.UNKNOWN);
            return;

        }
        disconnect("MSG_REBOOT_DEVICE");
    }


    /**
     * 将 host 命令和 chip 应答分别收集到同一个分组中
     */
    private SessionBean buildCommandGroup(int index, int len, ArrayList<String> command) {
        SessionBean sessionBean = new SessionBean();
        List<String> trial_command = new ArrayList<String>();
        sessionBean.b(trial_command);
        List<String> response = new ArrayList<String>();
        sessionBean.a(response);
        for (int i = index; i < len - 1; ++i) {
            String commName1 = command.get(i);
            boolean isChipMode = commName1.contains("chip");
            boolean isHostMode = commName1.contains("host");
            if (isChipMode)
                response.add(command.get(i + 1));
            if (isHostMode)
                trial_command.add(command.get(i + 1));
        }

        return sessionBean;
    }

    /**
     * Needs at least two groups. Group 0 only handshakes: its first command is resent up to 500
     * times, 50 ms apart (about 25 s), until its first expected response is seen; if it never is,
     * -1 is returned. Group 1 then sends all of its commands before reading any response.
     */
    private int executeCommandGroups(List<SessionBean> command_list) throws Exception {
        int result = 0;
        int i = 0;
        List<String> command = command_list.get(0).b();
        List<String> response = command_list.get(0).a();
        byte[] comm1 = Util.HexStringToByteArray(command.get(0));
        boolean isCommunication = false;
        Tip.d("command:" + command.get(i) + System.getProperty("line.separator") + "command response:" + response.get(i));
        while (i++ < 500) {
            pos.f(comm1);
            Thread.sleep(50);
            boolean get_string_response = pos.a(response.get(0));
            if (get_string_response) {
                isCommunication = true;
                break;
            }
        }
        if (!isCommunication){
            return -1;
        }
        List<String> command2 = command_list.get(1).b();
        List<String> response2 = command_list.get(1).a();
        byte[] comm2;
        for (int k = 0; k < command2.size(); ++k) {
            comm2 = Util.HexStringToByteArray(command2.get(k));
            Tip.d("command:" + command2.get(k) + System.getProperty("line.separator") + "command response:" + response2.get(k));
            pos.f(comm2);
        }
        int icc_response_offset = 0;
        byte[] icc_result;
        String str_icc_result;
        for (int z = 0; z < response2.size(); ++z) {
            // The expected hex string fixes how many bytes to wait for, e.g. "6F1A" is 4 hex
            // characters, so 2 bytes.
            int icc_timeout = response2.get(z).length() / 2;


            // The offset for each read is the length of the previous expected response alone, not
            // a running total, so with lengths 2, 5, 3 the offsets are 0, 2, 5.
            icc_result = readResponse(icc_timeout, icc_response_offset, icc_timeout);
            // An empty read sets -1 but does not leave the loop, so a later mismatch in the same
            // pass replaces it with -2.
            if (icc_result == null || icc_result.length <= 0) {
                result = -1;
            }

            str_icc_result = Util.byteArray2Hex(icc_result);
            Tip.d("response:" + str_icc_result);

            // 第二条应答只比较前3个字节
            if (z == 1) {
                if (!response2.get(z).toUpperCase().substring(0, 6).equals(str_icc_result.toUpperCase().substring(0, 6))) {
                    result = -2;
                    break;
                }
            } else {
                if (!response2.get(z).toUpperCase().equals(str_icc_result.toUpperCase())) {
                    result = -2;
                    break;
                }
            }

            icc_response_offset = icc_timeout;
        }
        return result;
    }

    /**
     * Polls up to 500 times, 1 ms apart, until the returned array is exactly waitTime bytes long.
     * An interrupt stops early. The last array is returned even when it is shorter.
     */
    private byte[] readResponse(int waitTime, int offset, int length) {
        int j = 0;
        byte[] result = null;
        pos.b(true);

        while (j++ < 500) {
            result = pos.a(100, offset, length);
            if (result.length == waitTime) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        pos.b(false);
        return result;
    }

    /**
     * While a disconnect is in progress, the state is polled every 10 ms for up to 201 rounds
     * (about 2 s). Returning to UNKNOW during the wait is an error. Once the wait runs out, the
     * checks go on as if it had finished.
     */
    private boolean ensureReady() {
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int index = 0;
            do {
                if (disconnectState == DisconnectState.DISCONNECTED) break;
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(QPOSService.Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // do nothing
                }
            } while (index++ != 200);
        }

        if (resetState == ResetState.RESETING) {
            onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }

        // A trade already flagged is not joined. The state is marked RESETING, the session is
        // closed with result code 30020, and the next caller gets DEVICE_BUSY until the state
        // changes. On success the trade flag is left set.
        resetState = ResetState.INIT;
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            setResultCode(30020);
            return false;
        }

        setTradeFlag(true);
        return true;
    }

    private PosResponse getResponse(Vpos v, int second) {
        v.a(new PosCommand(0x10, 0x00, second));
        return v.d(second);
    }

    /**
     * 按标志下发命令并解析返回结果
     */
    private List<String> downCommandByFlag(int fn0, int fn1) {
        byte[] data = new byte[512];
        int len = 1;
        data[0] = (byte) fn0;
        if (fn1 > 0) {
            data[1] = (byte) fn1;
            len++;
        }

        byte[] data2 = new byte[len];
        System.arraycopy(data, 0, data2, 0, len);
        PosCommand cmd = new PosCommand(0x16, 0xF0, 0x05, data2);
        pos.a(cmd);
        PosResponse uc2 = pos.d(10);
        if (!checkCmdId(uc2)) {
            disconnect("downCommandByFlag");
            return null;
        }
        // A bad reply disconnects and returns null. A non-zero status returns an empty list, and
        // the session stays open.
        List<String> result = uc2.f() == 0 ? parseResponse(uc2, fn0) : Collections.<String>emptyList();
        return result;
    }

    private List<String> downCommand(int fn0) {
        return downCommandByFlag(fn0, 0x0);
    }

    private boolean repairDevice(List<String> requestDataList) {
        boolean result = true;
        commandTimeout = commandTimeout;
        if (!checkPosExistFlag())
            return false;
        if (!ensureReady())
            return false;
        if (!connectPosWithRetry(1))
            return false;
        // Stops at the first command whose reply fails the id check or has a non-zero status. Each
        // command waits commandTimeout.
        for (int i = 0; i < requestDataList.size(); i++) {
            pos.b(Util.HexStringToByteArray(requestDataList.get(i)));
            PosResponse uc = pos.d(commandTimeout);
            if (!checkCmdId(uc) || uc.f() != 0) {
                result = false;
                break;
            }
        }
        disconnect("repairdevice");
        return result;
    }

    /**
     * 断开POS后重新连接并复位设备。
     */
    private boolean disconnectAndReset() {
        boolean result = false;
        try {
            disconnect("exit disConnect() 1");
            // A 50 ms pause separates the disconnect from the reconnect.
            Thread.sleep(50);
            result = connectPosWithRetry(1);
            if (result) {
                // The reset is attempted once. Exceptions are swallowed, and the final disconnect
                // always runs.
                int count = 1;
                for (int i = 0; i < count; ++i) {
                    result = resetDevice(pos);
                    if (result) {
                        break;
                    }
                }
            }

        } catch (Exception e) {

        }
        disconnect("exit disConnect() 2" + result);
        return result;
    }

    private void requestCsr(String serverCsr, int timeout) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The CSR and timeout are stored in fields before dispatching, since the business mode
        // takes no arguments.
        this.cardData = serverCsr;
        this.commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_REQUEST_CSR);
    }

    /**
     * The issuer key comes from the first chain certificate whose subject name equals the
     * element's issuer name. With no match, the last certificate in the chain is used.
     */
    private boolean verifyCertChain(X509Certificate element, Collection<X509Certificate> array) {
        X509Certificate[] chain = new X509Certificate[array.size()];
        array.toArray(chain);
        ArrayList<Object> certChainList = new ArrayList<Object>();
        Principal stringTarget = element.getIssuerDN();
        System.out.println("stringTarget = " + stringTarget.getName());
        String targer = stringTarget.getName();
        X509Certificate x509 = null;
        for (int i = 0, n = chain.length; i < n; i++) {
            x509 = chain[i];
            x509.getIssuerDN();
            Principal mStringCertSubject = x509.getSubjectDN();
            certChainList.add(x509.getSerialNumber());
            if (targer.equals(mStringCertSubject.getName())) {
                break;
            }
        }

        try {
            element.verify(x509.getPublicKey());
        } catch (Exception e) {
            onError(QPOSService.Error.INVALID_TRUSTED_CERT);
            return false;
        }

        // Every chain certificate must be valid at the current time. The element itself is checked
        // only by the signature.
        Date date = new Date();
        for (int i = 0, n = chain.length; i < n; i++) {
            try {
                X509Certificate cer = chain[i];
                cer.checkValidity(date);
            } catch (Exception e) {
                onError(QPOSService.Error.EXPIRED_CERT);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text of the last third-level element whose string form contains "#", or null.
     * Parse errors end the scan silently and keep whatever was found so far.
     */
    private String extractHashElement(String element) {
        byte[] bytes = Util.HexStringToByteArray(element);
        String value = null;
        ASN1InputStream aIn = new ASN1InputStream(bytes);
        try {
            while (true) {
                ASN1Primitive object = aIn.readObject();
                if (object == null) break;
                System.out.println(("sequence->" + object));
                final boolean isSequence = object instanceof ASN1Sequence;
                if (isSequence) {
                    ASN1SequenceParser parser = ((ASN1Sequence) object).parser();
                    for (; ; ) {
                        ASN1Encodable encodable = parser.readObject();
                        if (encodable == null) {
                            break;
                        }
                        ASN1Primitive nextPrimitive = encodable.toASN1Primitive();
                        ASN1Dump.dumpAsString(nextPrimitive, true);

                        if (nextPrimitive instanceof ASN1Sequence) {
                            ASN1Sequence ns1 = (ASN1Sequence) nextPrimitive;
                            for (int i = 0, n = ns1.size(); i < n; i++) {
                                ASN1Encodable asn1Encodable1 = ns1.getObjectAt(i);
                                System.out.println("encodable = " + asn1Encodable1.toString());
                                ASN1Encodable encodable2 = asn1Encodable1.toASN1Primitive();
                                if (encodable2 instanceof ASN1Sequence) {
                                    ASN1Sequence ns2 = (ASN1Sequence) encodable2;
                                    for (int j = 0; j < ns2.size(); j++) {
                                        ASN1Encodable encodable3 = ns2.getObjectAt(j);
                                        if (encodable3.toString().contains("#")) {
                                            value = encodable3.toString();
                                        }
                                        System.out.println("encodable2 = " + encodable3.toString());
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }

                if (object instanceof DERSequence) {
                    DERSequence derSequence = (DERSequence) object;
                    System.out.println("DERSequence:" + derSequence.toString());
                } else if (object instanceof DLSequence) {
                    DLSequence dlSequence = (DLSequence) object;
                    System.out.println("dlSequence:" + dlSequence.toString());
                    String dl = dlSequence.toString();
                    dl.contains("#");
                }
            }
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                aIn.close();
            } catch (IOException ioException) {
                // ignored
            }
        }
        return value;
    }


    /**
     * 直接读取KSN和磁道2数据
     */
    private Hashtable<String, String> readKsnAndTrack2(String keyIndex) {
        Hashtable<String, String> ht = new Hashtable<String, String>();

        // During a trade the open session is reused and no connect is made. A failed connect or a
        // non-zero status returns an empty table.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return ht;
            }
            if (!connectPosWithRetry(1))
                return ht;
        }

        byte[] cmd = Util.HexStringToByteArray(keyIndex.trim());

        PosCommand command = new PosCommand(0x18, 0x00, 0x0A, cmd);
        pos.a(command);
        PosResponse response = pos.d(10);
        if (response != null && response.f() == 0x00) {

            int ksnLen = Util.byteArrayToInt(response.a(0, 1));
            Tip.d("ksnLen: " + ksnLen);
            String ksn_hex = Util.byteArray2Hex(response.a(1, ksnLen));
            Tip.d("ksn: " + ksn_hex);
            int track2Pos = ksnLen + 1;
            // The track 2 length is read as a signed byte.
            byte track2Len = response.a(track2Pos);
            Tip.d("track2DataLen: " + track2Len);
            track2Pos += 1;
            String track2Data_hex = Util
                    .byteArray2Hex(response.a(track2Pos, track2Len));
            Tip.d("track2Data: " + track2Data_hex);

            ht.put("ksn", ksn_hex);
            ht.put("track2Data", track2Data_hex);
        }

        return ht;

    }

    public void setCardInfoObtainFlag(boolean flag) {
        isGetCardInfoFlag = flag;
    }

    protected boolean isCardInfoObtainFlag() {
        return isGetCardInfoFlag;
    }

    public void setRecordFlag(boolean flag) {
        Tip.d("d20 record flag:" + flag);
        connected = flag;
    }

    protected CardReaderPower getLedController() {
        return bleHelper;
    }


    public void isShowAllLed(boolean isShowAllLed) {
        if (bleHelper != null)
            bleHelper.a(isShowAllLed);
    }


    public void unregisterBlue() {
        context.registerReceiver(connectionReceiver, bluetoothIntentFilter);
    }

    public String getMifareStatusMsg() {
        if (mifareCard == null) return null;
        return parseMifareStatus(mifareCard.a());
    }

    protected void releaseDevice() {
        mHandler.b();
    }

    protected void notifyRequestDevice() {
        if (listener != null) {
            listener.onRequestDevice();
        } else Tip.e("onRequestDevice; listener is null");
    }

    @Override
    public void setPermissionDevice(UsbDevice usbDevice) {
        Tip.w("QPOSService setPermissionDevice：" + usbDevice.toString());
        ((VPosUsb) pos).a(usbDevice);
        mHandler.a("PERMISSION_ALREADY");
    }

    protected void setReturnCardInfoTag(boolean flag) {
        isCheckValueRequested = flag;
    }

    public boolean isReturnCardInfoFlag() {
        return isCheckValueRequested;
    }

    @Override
    public void getKeyCheckValue(int keyIndex,
                                 CHECKVALUE_KEYTYPE checkValueKeyTypeEnum) {
        // DUKPT KSN types use a check value length of 10. It is set before keyIndex is validated.
        if (checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_EMV_KSN
                || checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_TRK_KSN
                || checkValueKeyTypeEnum == CHECKVALUE_KEYTYPE.DUKPT_PIN_KSN) {
            checkValueLength = 10;
        }

        // Only key indexes 0 to 9 are accepted.
        if (keyIndex > 9 || keyIndex < 0) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }

        getKeyCheckValue(keyIndex, checkValueKeyTypeEnum, 5, checkValueLength);
    }

}
