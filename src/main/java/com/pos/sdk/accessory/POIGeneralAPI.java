/*
 * Exposes a process-wide facade over the remote accessory service, looked up by name on each call.
 * Almost every public method forwards its arguments to that service. When the service throws
 * RemoteException, methods return -1, null or nothing, and the exception is swallowed. A few
 * methods add local work: building and walking TLV byte streams, packing register values,
 * combining sensor ids into a bit mask, or formatting a readable log report. Service callbacks
 * arrive on a binder thread through AccessoryListener. They are reposted as Messages to
 * EventHandler, which fans them out to every EventListener registered with registerListener.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.POIServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.sdk.utils.PosUtils;
import com.pos.sdk.utils.attack.AttackLog;
import com.pos.sdk.utils.attack.AttackUtil;
import com.pos.sdk.utils.attack.AttackValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class POIGeneralAPI {

    private static final String TAG = "POIGeneralAPI";

    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * LED identifiers passed as the ledid argument of setLed and setLedFlash; each is a single-bit
     * value.
     */
    public static final int LED_BLUE = 0x10;
    public static final int LED_GREEN = 0x20;
    public static final int LED_YELLOW = 0x40;
    public static final int LED_RED = 0x80;

    /**
     * Selectors for getVersion; the service interprets the number and returns the matching version
     * or identifier string.
     */
    public static final int VERSION_TYPE_SP = 1;
    public static final int VERSION_TYPE_MP = 2;
    public static final int VERSION_TYPE_AP = 3;
    public static final int VERSION_TYPE_HW = 4;
    public static final int VERSION_TYPE_SDK = 5;
    public static final int VERSION_TYPE_PSN = 6;
    public static final int VERSION_TYPE_DSN = 7;
    public static final int VERSION_TYPE_DSN2 = 8;
    public static final int VERSION_TYPE_KERNEL = 9;
    public static final int VERSION_TYPE_FLASHID = 10;
    public static final int VERSION_TYPE_CUSTOMER_NAME = 11;
    public static final int VERSION_TYPE_CUSTOMER_SUBNAME = 12;
    public static final int VERSION_TYPE_EXTERNAL_BASE = 0x0000FF00;
    public static final int VERSION_UART_LIBRARY = 13;
    public static final int VERSION_TYPE_IMEI1 = 14;
    public static final int VERSION_TYPE_IMEI2 = 15;
    public static final int VERSION_TYPE_SP_BOOTLOADER = 16;
    public static final int VERSION_TYPE_SP_INFO = 17;

    /**
     * Values accepted by setApplicationScene and reported by getCurrentApplicationScene.
     */
    public static final int PAYMENT_APPLICATION_SCENE_UNENCRYPTED = 0;
    public static final int PAYMENT_APPLICATION_SCENE_MAG_ENCRYPTED  =1;
    public static final int PAYMENT_APPLICATION_SCENE_ENCRYPTED      =2;

    /**
     * Register type tags used as TLV tags by setRFTempRegister and matched by
     * getRFTempRegisterValue; types A and B carry (address, value) pairs, the others carry a
     * single value.
     */
    public static final int RF_REGISTER_TYPE_A_OCCV                 = 0x31;
    public static final int RF_REGISTER_TYPE_M1_OCCV                = 0x32;
    public static final int RF_REGISTER_TYPE_A_MICV                 = 0x33;
    public static final int RF_REGISTER_TYPE_B_MICV                 = 0x34;
    public static final int RF_REGISTER_TYPE_F_MICV                 = 0x35;
    public static final int RF_REGISTER_CACHE_BUF_SIZE              = 0x36;
    public static final int RF_REGISTER_TYPE_A_SENSITIVITY          = 0x37;
    public static final int RF_REGISTER_TYPE_B_SENSITIVITY          = 0x38;
    public static final int RF_REGISTER_TYPE_F_SENSITIVITY          = 0x39;
    public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN         = 0x3A;
    public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN         = 0x3B;
    public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN         = 0x3C;
    public static final int RF_REGISTER_TYPE_A                      = 0x3D;
    public static final int RF_REGISTER_TYPE_B                      = 0x3E;
    public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT      = 0x3F;

    public static final int RF_REGISTER_TYPE_F                      = 0x40;
    public static final int RF_REGISTER_TYPE_ISO15693               = 0x41;

    public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE    = 0x4A;
    public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE    = 0x4B;
    public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE    = 0x4C;
    public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE     = 0x4D;
    public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE     = 0x4E;
    public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE     = 0x4F;

    public static final int RF_REGISTER_DIGITAL_TEST                = 0x50;


    public static final int RF_REGISTER_CARRIER_ON                  = 0x51;

    public static final int RF_REGISTER_CARRIER_OFF                 = 0x52;

    public static final int RF_REGISTER_CARRIER_RESET               = 0x53;

    public static final int RF_REGISTER_WUPA                        = 0x54;
    public static final int RF_REGISTER_WUPB                        = 0x55;

    public static final int RF_REGISTER_POLLING                     = 0x56;

    public static final int RF_REGISTER_ACTIVE                      = 0x57;

    public static final int RF_REGISTER_TRANSAC_A                   = 0x58;

    public static final int RF_REGISTER_TRANSAC_B                   = 0x59;
    public static final int RF_REGISTER_ADDR = 0x27;


    /**
     * TLV tag that can be passed to getSystemInfo(int, PosByteArray) to pick one entry out of the
     * full system-info response.
     */
    public static final int SYSTEM_INFO_TAG_BATTERY_VOLTAGE = 0xA1;

    /**
     * Message codes EventHandler switches on; AccessoryListener uses one per callback kind, so the
     * two sides must stay in step.
     */
    private static final int ACCESSORY_MSG_ONINFO                   = 1;
    private static final int ACCESSORY_MSG_ONERROR                  = 2;
    private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET   = 3;

    /**
     * Registered listeners; also the lock object for registration and dispatch, so adds, removes
     * and the snapshot taken before each dispatch never interleave.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * Single binder stub shared by all registrations; it is registered with the service when the
     * first listener arrives and unregistered when the last one leaves.
     */
    private AccessoryListener mAccessoryListener;

    /**
     * Handler that moves callbacks off the binder thread; stays null if no Looper was found, and
     * callbacks are then dropped.
     */
    private EventHandler mEventHandler;

    /**
     * Created eagerly when the class is initialised, so the constructor runs on whichever thread
     * first touches the class.
     */
    private static POIGeneralAPI mInstance = new POIGeneralAPI();

    /**
     * Binds event delivery to the Looper of the thread that initialises the class, falling back to
     * the main Looper when that thread has none.
     */
    private POIGeneralAPI() {
        Looper looper;
        // Looper.myLooper() is null on plain worker threads, which is why the main Looper is tried
        // next.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mAccessoryListener = new AccessoryListener();
    }

    /**
     * Returns the one shared instance; all callers share its listener list and handler.
     */
    public static POIGeneralAPI getDefault() {
        return mInstance;
    }

    /**
     * Fetches the service binder by name on every call rather than caching it, so a restarted
     * service is picked up on the next method call.
     */
    private IPosAccessory getService() {
        return IPosAccessory.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
    }

    /**
     * Forwards the raw date-time bytes unchanged; the byte layout is defined by the service, and
     * remote failures are silently ignored.
     */
    public void setDateTime(byte[] datetime) {
        try {
            getService().setDateTime(datetime);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns null when the remote call fails, so callers must null-check the result.
     */
    public byte[] getDateTime() {
        byte[] ret = null;

        try {
            ret = getService().getDateTime();
        } catch (RemoteException e) {
        }

        return ret;
    }

    public String getSpVersion() {
        String version = null;
        try {
            // Runs the SDK version check before querying the service; callers of
            // getAttackedLogsList reach this too, through its final line.
            PosUtils.checkVersion("POIGeneralAPI");
            version = getService().getSpVersion();
        } catch (RemoteException e) {
        }
        return version;
    }

    public String getApVersion() {
        String version = null;
        try {
            version = getService().getApVersion();
        } catch (RemoteException e) {
        }
        return version;
    }

    public String getSdkVersion() {
        String version = null;
        try {
            version = getService().getSdkVersion();
        } catch (RemoteException e) {
        }
        return version;
    }

    public String getLibVersion() {
        return String.format("", "2.3.74", 20250612);
    }

    /**
     * Remote failures yield null rather than an empty string, so null means the query did not
     * complete.
     */
    public String getVersion(int type) {
        String version = null;
        try {
            version = getService().getVersion(type);
        } catch (RemoteException e) {
        }
        return version;
    }

    public void setLed(int ledid, boolean onOff) {
        try {
            getService().setLed(ledid, onOff);
        } catch (RemoteException e) {
        }
    }

    public void setLedFlash(int ledid, int onMs, int offMs) {
        try {
            getService().setLedFlash(ledid, onMs, offMs);
        } catch (RemoteException e) {
        }
    }

    public void setBeep(boolean onOff, int freq, int count) {
        try {
            getService().setBeep(onOff, freq, count);
        } catch (RemoteException e) {
        }
    }

    public void setRFRegister(int type, int addr, int value) {
        try {
            getService().setRFRegister(type, addr, value);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns -1 on remote failure; otherwise the service status, with any response bytes written
     * into rsp.
     */
    public int getRFRegister(byte[] req, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getRFRegister(req, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * A null req asks the service for the default log set, as getAttackedLogsList does; result
     * bytes land in rsp.buffer.
     */
    public int getAttackedLogs(byte[] req, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getAttackedLogs(req, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Builds a human-readable report of the stored attacked logs. On success it holds a hex dump
     * of the raw bytes, then one block per parsed AttackLog: source, date, type name and the value
     * names joined by " | ". On failure it holds the error code. Both paths end with the SP
     * version line, which may read "null" if that query fails.
     */
    public String getAttackedLogsList() {
        StringBuilder stringBuilder = new StringBuilder();
        PosByteArray posByteArray = new PosByteArray();
        // Status 0 is the only value treated as success; any other value, including -1 from a
        // remote failure, takes the failure branch.
        int ret = getAttackedLogs(null, posByteArray);
        if (ret == 0) {
            stringBuilder.append("Read attack log success");
            stringBuilder.append("\n");
            stringBuilder.append("AttackedLogs ").append(PosUtils.bytesToHexString(posByteArray.buffer));
            stringBuilder.append("\n");
            stringBuilder.append("\n");
            // Parses the raw buffer into individual log records; an empty list leaves only the hex
            // dump in the report.
            List<AttackLog> attackLog = AttackUtil.handleCommand(posByteArray.buffer);
            for (AttackLog log : attackLog) {
                stringBuilder.append(log.getSrc()).append("\n");
                stringBuilder.append("Date : ").append(log.getDate()).append("\n");
                stringBuilder.append("Attack Type : ").append(log.getAttackType().name).append("\n");
                stringBuilder.append("Attack Value : ");
                // A log without values still gets its "Attack Value : " label, followed by an
                // empty line.
                if (log.getAttackValue() != null) {
                    List<AttackValue> attackValues = log.getAttackValue();
                    for (int i = 0; i < attackValues.size(); i++) {
                        AttackValue attackValue = attackValues.get(i);
                        stringBuilder.append(attackValue.name);
                        // The separator goes only between items, so values [X, Y, Z] render as "X
                        // | Y | Z" with no trailing bar.
                        if (i < attackValues.size() - 1) {
                            stringBuilder.append(" | ");
                        }
                    }
                }
                stringBuilder.append("\n");
                stringBuilder.append("\n");
            }
            // The finished success report is also written to the error log under a fixed tag; the
            // failure text is not logged.
            PosLog.e("com.xc.attacked", "AttackedLogs " + stringBuilder.toString());
        } else {
            stringBuilder.append("Read attack log failure").append("\n");
            stringBuilder.append("error code ").append(ret).append("\n");
        }
        stringBuilder.append("SP version ").append(getSpVersion());
        return stringBuilder.toString();
    }

    /**
     * Returns -1 on remote failure, otherwise the service status for the given control value.
     */
    public int setDisableFunction(int control) {
        int ret = -1;
        try {
            ret = getService().setDisableFunction(control);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int switchI2CInteractive(byte[] req, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().switchI2CInteractive(req, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * When feedback is set, rsp is the buffer the service can fill; replies may also arrive later
     * through onTransmitRawCmdRet on registered listeners.
     */
    public int transmitRawCmd(boolean feedback, byte[] command, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().transmitRawCmd(feedback, command, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getRFRegisterValue(int type, int tag) {
        int ret = -1;
        try {
            ret = getService().getRFRegisterValue(type, tag);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * The set, get and clear factory-flag calls share the same type selector and the same
     * -1-on-failure rule.
     */
    public int setFactoryFlag(int type) {
        int ret = -1;
        try {
            ret = getService().setFactoryFlag(type);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getFactoryFlag(int type) {
        int ret = -1;
        try {
            ret = getService().getFactoryFlag(type);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int clearFactoryFlag(int type) {
        int ret = -1;
        try {
            ret = getService().clearFactoryFlag(type);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Takes an already-built TLV stream; setRFTempRegister builds one with setRFTempRegisterRaw,
     * the temporary counterpart of this call.
     */
    public int setRFRegisterRaw(byte[] tlvdata) {
        int ret = -1;
        try {
            ret = getService().setRFRegisterRaw(tlvdata);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setRFTempRegisterRaw(byte[] tlvdate) {
        int ret = -1;
        try {
            ret = getService().setRFTempRegisterRaw(tlvdate);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getRFTempRegisterValueRaw(byte[] req, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getRFTempRegisterValueRaw(req, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * rspTlv receives the service's TLV response; it may be null when no response is needed, as
     * setParametersEx callers in this class show.
     */
    public int setParameters(byte[] tlvdata, PosByteArray rspTlv) {
        int ret = -1;
        try {
            ret = getService().setParameters(tlvdata, rspTlv);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setProperty(String deviceNode, String keyValue) {
        int ret = -1;
        try {
            ret = getService().setProperty(deviceNode, keyValue);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getSystemInfo(byte[] req, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getSystemInfo(req, rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Fetches the full system-info TLV stream with an empty request, then walks it for the first
     * object whose tag equals the requested one. Its data is copied into value. The return value
     * is the status of the fetch, so 0 can come back with value untouched when the tag is absent.
     */
    public int getSystemInfo(int tag, PosByteArray value) {
        int ret = -1;

        // Rejects a missing output holder before any remote call, returning -1.
        if (value == null) {
            PosLog.e(TAG, "getSystemInfo:: invalid parameters!");
            return ret;
        }

        PosByteArray tempRsp = new PosByteArray();
        // An empty request array means "send everything"; filtering is done locally below.
        ret = getSystemInfo(new byte[]{}, tempRsp);
        if (ret == 0 && tempRsp.buffer != null) {

            PosTlv posTlv = new PosTlv(tempRsp.buffer);

            // Walks objects until the stream ends or a match breaks out; nextObject advances only
            // on a mismatch, so a match stops the loop at once.
            while (posTlv.isValidObject()) {

                if (posTlv.getTag() == tag) {
                    byte[] datas = posTlv.getData();
                    // Copies the data so the caller's buffer does not share the parser's array,
                    // and sets len to the same count.
                    value.buffer = Arrays.copyOf(datas, datas.length);
                    value.len = datas.length;
                    break;
                } else {
                    posTlv.nextObject();
                }
            }
        }
        return ret;
    }

    public int setScannerLed(boolean lighton) {
        int ret = -1;
        try {
            ret = getService().setScannerLed(lighton);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int openCashbox() {
        int ret = -1;
        try {
            ret = getService().openCashbox();
        } catch (RemoteException e) {
        }
        return ret;
    }


    /**
     * Per-SP variant of getSpVersion; spIdx selects the secure processor, and unlike getSpVersion
     * no version check is run first.
     */
    public String getSpVersionEx(int spIdx) {
        String version = null;
        try {
            version = getService().getSpVersionEx(spIdx);
        } catch (RemoteException e) {
        }
        return version;
    }

    /**
     * Addresses one SP by index; ackBuf may be null when no acknowledgement is wanted.
     */
    public int setParametersEx(int spIdx, byte[] datetime, PosByteArray ackBuf) {
        int ret = -1;
        try {
            ret = getService().setParametersEx(spIdx, datetime, ackBuf);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Sends a TLV with tag 143 and an empty value to the chosen SP, without an acknowledgement
     * buffer.
     */
    public int setScannerLed(int spIdx, boolean lighton) {
        return setParametersEx(spIdx, PosTlv.constructTlvObject(143, new byte[]{}), null);
    }

    public int openCashbox(int spIdx) {
        // two-step cashbox command with a 500 ms pause in between
        int ret = setParametersEx(spIdx, PosTlv.constructTlvObject(143, new byte[]{0, 0}), null);
        // The second step runs only if the first one returned 0; otherwise the first step's status
        // is returned and the delay is skipped.
        if (ret == 0) {
            PosUtils.delayms(500);
            ret = setParametersEx(spIdx, PosTlv.constructTlvObject(143, new byte[]{0, 1}), null);
        }
        return ret;
    }

    /**
     * Per-SP raw command; the TLV holder tlv receives the response, and -1 signals a remote
     * failure.
     */
    public int transmitRawCmdEx(int spIdx, boolean enforce, byte[] ti, PosByteArray tlv) {
        int ret = -1;
        try {
            ret = getService().transmitRawCmdEx(spIdx, enforce, ti, tlv);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Encodes one temporary RF register write as a TLV and sends it through setRFTempRegisterRaw.
     * The width of the value depends on the type. Returns the service status, or -1 if the remote
     * call fails or building the TLV throws, since any Exception is swallowed here.
     */
    public int setRFTempRegister(int type, int addr, int value) {
        int ret = -1;
        try {
            byte[] tlvData;
            if (type == RF_REGISTER_TYPE_A || type == RF_REGISTER_TYPE_B) {
                // register address in the high byte, value in the low byte
                tlvData = PosTlv.constructTlvObject(type, (short) (addr << 8 | value));
            } else if (type != RF_REGISTER_CACHE_BUF_SIZE
                    && type >= RF_REGISTER_TYPE_A_OCCV && type <= RF_REGISTER_TYPE_F_ANTENNA_GAIN) {
                // The gain, sensitivity and modulation-index types 0x31 to 0x3C, except the cache
                // size 0x36, take one byte; value 300 would be truncated to 300 & 0xFF = 44.
                tlvData = PosTlv.constructTlvObject(type, (byte) value);
            } else {
                // Everything else, including the cache buffer size and the types above 0x3C, is
                // passed as a full int.
                tlvData = PosTlv.constructTlvObject(type, value);
            }
            // A non-zero status is logged, but its log text names setRFRegister rather than this
            // method.
            ret = setRFTempRegisterRaw(tlvData);
            if (ret != 0) {
                PosLog.e(TAG, "setRFRegister:: failed!");
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads every temporary RF register as one TLV stream and returns the value for the requested
     * type. Types A and B hold several registers, so addr picks the entry within them. The value
     * is returned as soon as a match is decoded; if no tag matches, the status of the fetch is
     * returned instead.
     */
    public int getRFTempRegisterValue(int type, int addr) {
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        try {
            // A null request asks for all temporary registers; filtering by type happens locally.
            ret = getService().getRFTempRegisterValueRaw(null, rsp);
            if (ret == 0) {
                PosTlv posTlv = new PosTlv(rsp.buffer);
                while (posTlv.isValidObject()) {
                    if (posTlv.getTag() == type) {
                        byte[] datas = posTlv.getData();
                        if (type == RF_REGISTER_TYPE_A || type == RF_REGISTER_TYPE_B) {
                            // data holds (address, value) byte pairs
                            for (int i = 0; i < datas.length; i += 2) {
                                // The address byte is compared unsigned; for example, data {0x10,
                                // 0x05, 0x11, 0x07} with addr 0x11 returns 7.
                                if ((datas[i] & 0xff) == addr) {
                                    return datas[i + 1] & 0xff;
                                }
                            }
                        } else if (datas.length == 1) {
                            // Single-byte values come back unsigned, so 0xFF gives 255, not -1.
                            return datas[0] & 0xff;
                        } else if (datas.length == 2) {
                            // Two bytes are read big-endian: {0x01, 0x02} gives 258.
                            return PosUtils.bytesToShortBe(datas);
                        } else if (datas.length == 4) {
                            // Four bytes are read big-endian as an int, so a value of 0xFFFFFFFF
                            // would be indistinguishable from the -1 failure code.
                            return PosUtils.bytesToIntBe(datas);
                        } else {
                            // Other lengths are logged and skipped, and the walk continues to the
                            // next object.
                            PosLog.e(TAG, "getRFTempRegisterValue:: Parse value length error, len= " + datas.length);
                        }
                    }
                    // Also reached after a type A or B match with no matching address, so a later
                    // object with the same tag is still examined.
                    posTlv.nextObject();
                }
            }
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * The service fills rsp with the antenna measurement bytes; the return value is the status or
     * -1.
     */
    public int getAntennaPerformance(PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getAntennaPerformance(rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setSpCmdTimeout(long timeoutMs) {
        // With no index given, the timeout goes to the last SP: with 2 SPs reported, index 1 is
        // used.
        return setSpCmdTimeout(POIServiceManager.getDefault().getNumberOfSp() - 1, timeoutMs);
    }

    public int setSpCmdTimeout(int spIdx, long timeoutMs) {
        int ret = -1;
        try {
            ret = getService().setSpCmdTimeout(spIdx, timeoutMs);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Expects one of the PAYMENT_APPLICATION_SCENE values; the service decides how to handle
     * others.
     */
    public int setApplicationScene(int appScene) {
        int ret = -1;
        try {
            ret = getService().setApplicationScene(appScene);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getCurrentApplicationScene() {
        int ret = -1;
        try {
            ret = getService().getCurrentApplicationScene();
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Returns null both on remote failure and when the service has no certificate to return.
     */
    public byte[] getCertificate() {
        byte[] ret = null;
        try {
            ret = getService().getCertificate();
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setCertificate(byte[] data) {
        int ret = -1;
        try {
            ret = getService().setCertificate(data);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Puts the SP to sleep; wakeupMcu and setSpSleepTime are the related controls.
     */
    public int setSpSleep() {
        int ret = -1;
        try {
            ret = getService().setSpSleep();
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int deleteCertificate() {
        int ret = -1;
        try {
            ret = getService().deleteCertificate();
        } catch (RemoteException e) {
        }
        return ret;
    }

    public void setSlotLight(boolean onOff) {
        try {
            getService().setSlotLight(onOff);
        } catch (RemoteException e) {
        }
    }

    public void wakeupMcu(boolean wakeup) {
        try {
            getService().wakeupMcu(wakeup);
        } catch (RemoteException e) {
        }
    }

    public int setSpSleepTime(int time) {
        int ret = -1;
        try {
            ret = getService().setSpSleepTime(time);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public void setKeyboardLight(boolean onOff) {
        try {
            getService().setKeyboardLight(onOff);
        } catch (RemoteException e) {
        }
    }

    public int setPrintMode(int mode) {
        int ret = -1;
        try {
            ret = getService().setPrintMode(mode);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setPrintKeepHighConcentration(boolean onOff) {
        int ret = -1;
        try {
            ret = getService().setPrintKeepHighConcentration(onOff);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getPrintKeepHighConcentration(PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getPrintKeepHighConcentration(rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Passes the result type through unchanged; accepted values are defined by the service.
     */
    public int PedSetPinResultType(int resultType) {
        int ret = -1;
        try {
            ret = getService().PedSetPinResultType(resultType);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Turns sensor ids into a bit mask, with bit n set for sensor n, and sends the mask in one
     * call. For example, ids 2 and 5 give 0x04 | 0x20 = 0x24. With no ids, a mask of 0 is sent.
     */
    public int PedSetAnalogAlarm(int... sensorId) {
        int ret = -1;
        byte sensorBits = 0;
        try {
            for (int i : sensorId) {
                // Any id outside 1..7 aborts the whole call with -1 before anything is sent, even
                // if earlier ids were valid.
                if ((i < 1) || (i > 7)) return ret;
                // Bit 7 for sensor 7 is 0x80, which still fits the byte through the compound
                // assignment's narrowing cast.
                sensorBits |= (1 << i);
            }
            ret = getService().setAnalogAlarm(sensorBits);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * The tamper sensitivity level is passed through unchanged; PedGetTamperSensitivity reads the
     * current setting back into rsp.
     */
    public int PedSetTamperSensitivity(int level) {
        int ret = -1;
        try {
            ret = getService().PedSetTamperSensitivity(level);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int PedGetTamperSensitivity(PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().PedGetTamperSensitivity(rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * getAbnormalLogs and clearAbnormalLogs act on the same service-side store; clearing makes
     * later reads return the emptied log.
     */
    public int getAbnormalLogs(PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getAbnormalLogs(rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int clearAbnormalLogs() {
        int ret = -1;
        try {
            ret = getService().clearAbnormalLogs();
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getIccSlotStatus(PosByteArray status) {
        int ret = -1;
        try {
            ret = getService().getIccSlotStatus(status);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getPiccStatus(PosByteArray status) {
        int ret = -1;
        try {
            ret = getService().getPiccStatus(status);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Enables or disables the buzzer the service sounds when a contactless card is read.
     */
    public int setPiccReadCardBuzzer(boolean isOpen) {
        int ret = -1;
        try {
            ret = getService().setPiccReadCardBuzzer(isOpen);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int setSpReboot() {
        int ret = -1;
        try {
            ret = getService().setSpReboot();
        } catch (RemoteException e) {
        }
        return ret;
    }


    public int PedSetLpcdMode(int level) {
        int ret = -1;
        try {
            ret = getService().PedSetLpcdMode(level);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public int getPrintMode(PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().getPrintMode(rsp);
        } catch (RemoteException e) {
        }
        return ret;
    }

    /**
     * Adds a listener and, when the list goes from empty to one entry, registers the shared binder
     * stub with the service. Null and duplicate listeners are ignored.
     */
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG) PosLog.d(TAG, "registerListener listener= " + listener);
            if (listener != null && (!mListeners.contains(listener)) ) {
                // Without multi-user callback support, only one listener is kept: a new one
                // replaces the old.
                if( !POIServiceManager.getDefault().isSupportMultiUsersCallback() )
                {
                    mListeners.clear();
                }

                mListeners.add(listener);

                // In single-listener mode the list is cleared first, so the size is 1 after every
                // add, and the stub is registered with the service again on each new listener.
                if (mListeners.size() == 1) {
                    try {
                        getService().registerListener(mAccessoryListener);
                    } catch (RemoteException e) {
                    }
                }

            }
        }
    }

    /**
     * Removing a listener that was never added still runs the empty check below, so with an empty
     * list the stub is unregistered again.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG) PosLog.d(TAG, "unregisterListener listener= " + listener);
        synchronized (mListeners) {
            mListeners.remove(listener);
            // The service-side registration is dropped only when no local listeners remain;
            // earlier removals change only the local list.
            if (mListeners.size() == 0) {
                try {
                    getService().unregisterListener(mAccessoryListener);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Callbacks run on the Looper thread chosen in the constructor, never on the binder thread.
     */
    public interface EventListener {
        public void onInfo(POIGeneralAPI accessoryManager, int what, int extra);

        public void onError(POIGeneralAPI accessoryManager, int what, int extra);

        public void onTransmitRawCmdRet(POIGeneralAPI accessoryManager, byte[] value);
    }

    /**
     * Runs on the chosen Looper thread and forwards each message to every listener registered at
     * the moment of dispatch.
     */
    private class EventHandler extends Handler {
        private POIGeneralAPI mAccessoryManager;

        public EventHandler(POIGeneralAPI accessoryManager, Looper looper) {
            super(looper);
            mAccessoryManager = accessoryManager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes fall through the switch and are ignored.
            switch (msg.what) {
                case ACCESSORY_MSG_ONINFO:
                    synchronized (mListeners) {
                        // Iterates over a copy so a listener may register or unregister during its
                        // own callback; the lock is reentrant on this thread, and the loop is not
                        // disturbed.
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG,
                                            "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2="
                                                    + msg.arg2);
                                }
                                // Each listener is wrapped in its own try block, so one throwing
                                // listener is logged and the rest still receive the event.
                                listener.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;

                case ACCESSORY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG,
                                            "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2="
                                                    + msg.arg2);
                                }
                                listener.onError(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;

                case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) PosLog.d(TAG, "onTransmitRawCmdRet listener= " + listener);
                                // msg.obj carries the byte array exactly as the binder callback
                                // delivered it; every listener receives the same array instance.
                                listener.onTransmitRawCmdRet(mAccessoryManager, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Binder stub the service calls on a binder thread. Each method only packages its arguments
     * into a Message for EventHandler, so no listener code runs on the binder thread.
     */
    private class AccessoryListener extends IPosAccessoryListener.Stub {

        @Override
        public void onInfo(int what, int extra) {
            // Events are dropped rather than queued when no Looper was available at construction.
            if (mEventHandler != null) {
                Message m = mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, what, extra);
                mEventHandler.sendMessage(m);
            }
        }

        @Override
        public void onError(int what, int extra) {
            if (mEventHandler != null) {
                Message m = mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, what, extra);
                mEventHandler.sendMessage(m);
            }
        }

        @Override
        public void onTransmitRawCmdRet(byte[] value) {
            if (mEventHandler != null) {
                // The byte array travels as the Message object, since it cannot fit into the int
                // arguments used by the other two callbacks.
                Message m = mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, value);
                mEventHandler.sendMessage(m);
            }
        }

    }
}
