/*
 * Runs an EMV card trade between the app-facing QPOSService and the card, either through a kernel
 * reached via A01Kernel or through command frames sent over a BaseChannel. On the kernel path
 * (console devices, kernel types 1 and 2), startEmvTrade and sendCardRead configure the kernel and
 * start an EmvStatusLoop thread. That thread answers the kernel's status requests (card power,
 * APDU exchange, PIN, app choice, going online) while the kernel runs on the calling thread. On
 * the frame path, the code waits in busy loops on tradeState, which another thread moves off
 * WAITING, whenever the user must pick an app or enter a PIN. runEmvTrade, afterSelectApp,
 * afterSetPin and syncGoOnline split the same frame path into steps that return result tables.
 * Result records are decoded by analysisEmvResult, which also stores encMode, the mode that later
 * TLV parsing selects its layout by.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import com.gardazo.xpos.utils.AESUtil;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One instance serves one QPOSService, and its mutable fields (tradeState, onlineData,
 * issScriptResult, encMode, posId, running) carry state from one step of a trade to the next, so
 * two trades running through the same instance would overwrite each other's state.
 */
public class EmvTradeProcessor {

    private QPOSService posService;

    /**
     * Handshake with the UI side: a wait sets WAITING, raises a callback, then polls until another
     * thread sets SET or CANCEL, and the waiting code puts it back to WAITING afterwards so the
     * next wait starts from a known state.
     */
    protected TradeState tradeState = TradeState.WAITING;

    /**
     * SET means the user supplied the requested value and CANCEL means they backed out; the PIN
     * steps map these to pin modes 01 and 00, and any other state also gives 00.
     */
    protected enum TradeState {
        CANCEL,
        SET,
        WAITING
    }

    /**
     * Hex reply from the host, stored through setOnlineData and read back by goOnlineData,
     * onlineProcess and syncGoOnline, which uppercase it before turning it into bytes or a frame
     * body.
     */
    private String onlineData = "";

    /**
     * Poll period in milliseconds for the tradeState wait loops; it is static, so a change affects
     * every instance. The app-selection wait in startEmvTrade allows 2051 polls, about 61.5 s at
     * the default of 30.
     */
    protected static int waitInterval = 30;
    /**
     * Hex of the issuer script result from the latest decoded record; decodeEmvResult fills it,
     * the online handlers clear it when the icc data does not start with DF31, and isIssScriptRes
     * tests it.
     */
    private String issScriptResult = "";

    /**
     * PIN helper built on the same service; startEmvTrade uses it for the key exchange in the
     * 0x31/0x32 PIN branch and hands it the parameter table.
     */
    private EmvPinHandler transmitter;

    /*
     * pack types
     */
    private final static String PACK_01     = "01";
    /**
     * In the result handlers, pack 03 or 04 with result 01 means approved with batch data, 05 or
     * 06 with result 02 means declined with batch data, and 07 under result 01 or 02 means
     * reversal data and a decline.
     */
    private final static String PACK_02     = "02";
    private final static String PACK_03     = "03";
    private final static String PACK_04     = "04";
    private final static String PACK_05     = "05";
    private final static String PACK_06     = "06";
    private final static String PACK_07     = "07";
    private final static String PACK_08     = "08";
    private final static String PACK_22     = "22";
    private final static String PACK_21     = "21";

    /*
     * emv process result
     */
    private final static String RESULT_01   = "01";
    /**
     * transResult codes: with 01 and 02 the pack type picks the outcome, and 03 sends the trade to
     * online processing; a record whose pair matches nothing ends in cancelTrade and
     * Error.UNKNOWN.
     */
    private final static String RESULT_02   = "02";
    private final static String RESULT_03   = "03";
    private final static String RESULT_04   = "04";
    private final static String RESULT_05   = "05";
    private final static String RESULT_06   = "06";

    /*
     * emv operation status
     */
    private static final byte STATUS_IDLE               = (byte) 0;
    /**
     * Values passed through java_get_emv_status and java_set_emv_status; EmvStatusLoop dispatches
     * on them, using the literals 7 to 10 for STATUS_SAVE_WATER to STATUS_ICC_EXCEPTION.
     */
    private static final byte STATUS_POWER_ON           = (byte) 1;
    private static final byte STATUS_POWER_OFF          = (byte) 2;
    private static final byte STATUS_ICC_TRANSMIT       = (byte) 3;
    private static final byte STATUS_GET_PIN            = (byte) 4;
    private static final byte STATUS_SELECT_APP         = (byte) 5;
    private static final byte STATUS_GET_CARD_NO        = (byte) 6;
    private static final byte STATUS_SAVE_WATER         = (byte) 7;
    private static final byte STATUS_GO_ONLINE          = (byte) 8;
    private static final byte STATUS_GO_ONLINE_RESULT   = (byte) 9;
    private static final byte STATUS_ICC_EXCEPTION      = (byte) 10;
    private static final byte STATUS_NODATA_PACKET      = (byte) 11;
    private static final byte STATUS_ONLINE_ENCRYPT     = (byte) 12;
    private static final byte STATUS_DONE               = (byte) 13;

    protected String getOnlineData() {
        return onlineData;
    }

    protected void setOnlineData(String emvGoOnLineData) {
        this.onlineData = emvGoOnLineData;
    }

    protected TradeState getTradeState() {
        return tradeState;
    }

    protected void setTradeState(TradeState emvTradeState) {
        this.tradeState = emvTradeState;
    }

    /**
     * The PIN helper is built against the same service, so both sides share posService for frames
     * and callbacks.
     */
    protected EmvTradeProcessor(QPOSService service) {
        posService = service;
        transmitter = new EmvPinHandler(service);
    }

    private QPOSService getPosService() {
        return posService;
    }

    /**
     * Copies only the first in_buf_size bytes, the length the kernel reported, and sends them as
     * hex; a null or empty reply becomes an empty array, so the status loop can always write
     * r.length back to the kernel.
     */
    private byte[] encryptOnlineData(byte[] in_buf,int in_buf_size) {
        byte []copy = new byte[in_buf_size];
        System.arraycopy(in_buf,0,copy,0,in_buf_size);
        String res = encryptOnlineDataHex(HexUtil.byteArray2Hex(copy));
        // Null or empty means the reader check failed or gave no data; the empty array then goes
        // to the kernel as a zero-length reply.
        if(res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        byte []bytes = HexUtil.hexToBytes(res);
        return bytes;
    }

    /**
     * Both arguments are ignored; resetIcc is called with empty parameters and the ATR hex it
     * returns becomes the reply bytes, or an empty array when the reset fails.
     */
    private byte[] powerOnIcc(byte[] pout_buf,int out_buf_size) {
        AppLog.debug("[DoEmvApp]__icc_card_power_on");
        String res = resetIcc("");
        if(res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        byte []bytes = HexUtil.hexToBytes(res);
        return bytes;
    }

    /**
     * Also ignores its buffers; powerOffCard returns a fixed non-empty hex string on success, so
     * the kernel gets a short non-empty reply, or an empty one when the reader check fails.
     */
    public byte[] powerOffIcc(byte[] pout_buf,int out_buf_size) {
        AppLog.debug("[DoEmvApp] __icc_card_power_off");
        String res = powerOffCard("");
        if(res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        byte []bytes = HexUtil.hexToBytes(res);
        return bytes;
    }

    /**
     * The whole pin_data array is hex-encoded and sent as the APDU; in_data_size only appears in
     * the log line, and the response hex is converted back to bytes for the kernel.
     */
    private byte[] iccDataTransmit(byte[] pin_data,int in_data_size) {
        AppLog.debug("[DoEmvApp] __icc_data_transmit: " + in_data_size + " bytes");
        String res = transmitIccApdu(HexUtil.byteArray2Hex(pin_data));
        if(res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        byte []bytes = HexUtil.hexToBytes(res);
        return bytes;
    }

    /**
     * Kernel type 1 lets the reader verify the PIN from a three-byte request (type, maximum
     * length, last error) and returns its code. Kernel type 2, or a console device whose card is
     * ready, asks the user through requestEmvL2Pin and loads the digits into the kernel. Any other
     * setup returns 0x06 without asking.
     */
    private int getEmvPin(int input_pin_type, int pin_max_len, int input_pin_last_err) {

        A01Kernel a01 = A01Kernel.getInstance();
        QPOSService pos = getPosService();
        if(pos.getKernelType() == 1) {
            byte []temp = new byte[3];
            temp[0] = (byte)input_pin_type;
            temp[1] = (byte)pin_max_len;
            temp[2] = (byte)input_pin_last_err;
            int r = verifyEmvPin(HexUtil.byteArray2Hex(temp));
            return r;
        }else if(pos.getKernelType() == 2 || (posService.isConsoleDevice() && posService.console.cardHandler.isCardReady())) {

            // Layout handed to java_set_emv_pin: byte 0 is the digit count and the following bytes
            // are the digits as text, e.g. PIN "1234" gives 04 31 32 33 34 with length 5.
            byte[] pin = new byte[16];

            for (int i = 0; i < pin.length; i++) {
                pin[i] = 0;
            }

            int ret = requestEmvL2Pin();
            // Negative codes come from requestEmvL2Pin: -3 for cancel or a dead session and -2 for
            // an empty PIN; only -3 also writes the two-byte EE EE value into the kernel before
            // the code is returned.
            if (ret < 0) {
                if (ret == -3) {
                    pin[0] = (byte) 0xee;
                    pin[1] = (byte) 0xee;
                    a01.java_set_emv_pin(pin, 2);
                }
                return ret;
            }
            // ret is the PIN length here; for the EMPTYPIN sentinel it is 0, so nothing is copied
            // and the kernel receives the single byte 00.
            byte[] pins = pos.getPinValue().getBytes();

            pin[0] = (byte) ret;

            System.arraycopy(pins, 0, pin, 1, ret);

            a01.java_set_emv_pin(pin, ret + 1);
            // The digits also go into the shared temp buffer with length ret; the status loop's
            // GET_PIN case only overwrites that buffer when ret is negative, so this content stays
            // in place on success.
            a01.java_set_jni_temp_buf(pins, ret);

            return ret;
        }
        else {
            // This code goes back to the status loop, which only logs it because it is not
            // negative.
            return 0x06;
        }
    }

    /**
     * Parses the kernel's candidate list, hands it to the UI, blocks until tradeState leaves
     * WAITING and passes the chosen index to the kernel. It returns 0 on every path, including a
     * lost session, and reads neither ibuf_len nor timeout.
     */
    private int selectEmvApp(byte []ibuf, int ibuf_len, int timeout) {

        AppLog.debug("__get_select_emv_app_result: ");
        ArrayList<String> appList = new ArrayList<>();
        int index = 0;
        {
            // Layout: a count byte, then for each app an index byte, one more skipped byte, a
            // length byte and that many name bytes; e.g. 01 00 00 03 41 42 43 yields the single
            // entry "ABC". The loop condition ensures the three header bytes of an entry are
            // present before reading them.
            int appCount = ibuf.length > 0 ? ibuf[index++] : 0;
            for (int i = 0; i < appCount && index + 3 <= ibuf.length; i++) {
                index++; //appIndex
                index++; //appNameTlvList
                int app1Len = ibuf[index++];
                // A length byte of 0x80 or more reads as negative in Java, and a length running
                // past the end is also rejected; either one stops parsing, so only complete
                // entries reach the list.
                if (app1Len < 0 || app1Len > ibuf.length - index) {
                    break;
                }
                byte []appbb = new byte[app1Len];
                System.arraycopy(ibuf,index,appbb,0,app1Len);
                String app1 = new String(appbb);
                index += app1Len;
                appList.add(i, app1);

            }

            QPOSService esc = getPosService();
            setTradeState(TradeState.WAITING);
            esc.onRequestSelectEmvApp(appList);

            // No timeout here: the wait ends only when another thread sets SET or CANCEL.
            while (getTradeState() == TradeState.WAITING) {
                try {
                    EmvTradeProcessor jb = esc.emvTradeProcessor;
                    Thread.sleep(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reset before any return so the next wait on tradeState starts from WAITING.
            setTradeState(TradeState.WAITING);

            // With a dead session the kernel is not told any selection and 0 is still returned.
            if (!esc.isSessionAlive()) {
                return 0;
            }
            A01Kernel a01 = A01Kernel.getInstance();
            a01.java_set_emv_app(esc.getSelectedAppIndex());

            return 0;
        }
    }

    /**
     * Takes the first out_buf_size bytes as the card number text and returns 0, which the status
     * loop writes back as the length of an empty reply.
     */
    private int notifyCardNo(byte[] pout_buf,int out_buf_size) {

            byte []cardNoa = new byte[out_buf_size];
            System.arraycopy(pout_buf,0,cardNoa,0,out_buf_size);
            String cardNo = new String(cardNoa);
            posService.onGetCardNoResult(cardNo);
            return 0;
    }
    private void noOp(){
    }
    private void emptyStep() {
    }
    private void emptyHook() {
    }

    /**
     * Treats the kernel's record as a final result and passes it to handleOnlineResult, so the
     * approve, decline or reversal callbacks fire from here; the boolean outcome is dropped and 0
     * is returned.
     */
    private int saveEmvWater(byte[] buffer, int len) {

            byte[] temp = new byte[len];
            System.arraycopy(buffer, 0, temp, 0, len);
            handleOnlineResult(temp);
            return 0;
    }
    /**
     * Runs goOnline on the kernel's data, which for result 03 goes through onlineProcess and may
     * wait there for the host reply, then returns the stored onlineData as bytes for the kernel to
     * use.
     */
    private byte[] goOnlineData(byte []buff,int len) {
            byte []aD = new byte[len];
            System.arraycopy(buff, 0, aD, 0, len);
            goOnline(aD);
            byte[] aData = HexUtil.hexToBytes(getOnlineData());
            return aData;
    }
    /**
     * Reports the kernel's post-online record through handleOnlineResult and echoes the same bytes
     * back to the kernel as the reply.
     */
    private byte[] goOnlineResult(byte[] buff,int len) {
            byte[] data = new byte[len];
            System.arraycopy(buff, 0, data, 0, len);
            handleOnlineResult(data);
            return data;
    }
    /**
     * Announces a terminated trade with the raw exception bytes as hex; the returned olen becomes
     * the reply length the status loop writes back.
     */
    private int emvIccException(int type,byte[] buff,int olen) {
            QPOSService sc = getPosService();
            sc.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
            byte[] data = new byte[olen];
            System.arraycopy(buff, 0, data, 0, olen);
            sc.onEmvICCExceptionData(HexUtil.byteArray2Hex(data));
            sc.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
            return olen;
    }

    private int emvPassThrough(int type, int force_accept,byte []buff,int olen) {
        return olen;
    }
    /**
     * Maps a kernel result code to UI callbacks and returns the code itself, which the status loop
     * uses as the length of an empty reply; codes not listed produce no callback. For example,
     * 0x44 reports CARD_BLOCKED_OR_NO_EMV_APPS, and 0x28 shows TRANSACTION_TERMINATED and reports
     * CANCEL.
     */
    private int makeNoDataPacket(int result) {

        QPOSService pos = getPosService();
        switch (result) {
            case 0x31:
                pos.onDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                break;
            case 0x33:
                pos.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case 0x44:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 0x45:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;
            case 0x46:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;
            case 0x28:
                pos.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            default:
                break;
        }
        if (result == 0x46) {
            pos.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
        }

        return result;
    }

    /**
     * Stop flag for EmvStatusLoop: set true just before a loop thread starts and false after the
     * kernel is released, and checked by the loop at the start of each pass.
     */
    private boolean running = true;
    /**
     * Parameter table built in startEmvTrade's 0x31/0x32 branch from the decrypted reader reply,
     * then shared with the PIN helper and the service.
     */
    private Hashtable<String,String> pinResultTable;

    /**
     * Service thread for the kernel: it polls java_get_emv_status about every millisecond, and for
     * each request reads the shared temp buffer, does the work on this thread, writes the reply
     * into the same buffer and sets STATUS_DONE. One request is handled at a time, so a slow case
     * such as going online holds up any later request.
     */
    private class EmvStatusLoop implements Runnable {

        @Override
        public void run() {
            try {

                A01Kernel a01 = A01Kernel.getInstance();

                while(running){

                    int status = a01.java_get_emv_status();

                    // Each case keeps the same order: mark IDLE, do the work, store the reply
                    // buffer, then mark DONE, so the reply is already in place when DONE is
                    // published.
                    switch (status) {
                        case STATUS_POWER_ON:   //power on icc
                            a01.java_set_emv_status(STATUS_IDLE);
                            byte[] r = powerOnIcc(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] power on: " + HexUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        case STATUS_POWER_OFF: //icc power off

                            a01.java_set_emv_status(STATUS_IDLE);
                            r = powerOffIcc(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);

                            break;

                        case STATUS_ICC_TRANSMIT://icc data transmit
                            a01.java_set_emv_status(STATUS_IDLE);
                            r = iccDataTransmit(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] icc_transmit: " + r.length + " bytes");
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);

                            break;

                        case STATUS_GET_PIN: //get emv pin
                            a01.java_set_emv_status(STATUS_IDLE);
                            // Bytes 0 to 2 of the request are pin type, maximum length and last
                            // error; they are signed, so values above 0x7F arrive negative in
                            // getEmvPin.
                            byte []arr = a01.java_get_jni_temp_buf();
                            int ret = getEmvPin(arr[0],arr[1],arr[2]);
                            AppLog.debug("[doEmvApp] get_emv_pin: " + ret);
                            // Only failures replace the buffer, with an empty array and the
                            // negative code as its length; on success the buffer stays as
                            // getEmvPin left it.
                            if(ret < 0) {
                                a01.java_set_jni_temp_buf(new byte[0],ret);
                            }
                            a01.java_set_emv_status(STATUS_DONE);

                            break;

                        case STATUS_NODATA_PACKET:
                            a01.java_set_emv_status(STATUS_IDLE);
                            // Only the first byte of the buffer is read, as the result code; the
                            // returned code goes back as the length of an empty reply.
                            ret = makeNoDataPacket(a01.java_get_jni_temp_buf()[0]);
                            AppLog.debug("[doEmvApp] __host_make_nodata_packet: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0],ret);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        case STATUS_ONLINE_ENCRYPT: //encrypt online data
                            a01.java_set_emv_status(STATUS_IDLE);
                            r = encryptOnlineData(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __emv_online_data_encrypt: " + HexUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);

                            break;

                        case STATUS_SELECT_APP:
                            a01.java_set_emv_status(STATUS_IDLE);
                             // selectEmvApp ignores the 30 passed here and waits until tradeState
                             // changes, so this case can block the loop indefinitely.
                             ret = selectEmvApp(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len(),30);
                             AppLog.debug("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0],ret);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        case STATUS_GET_CARD_NO:
                            a01.java_set_emv_status(STATUS_IDLE);
                            ret = notifyCardNo(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0],ret);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        // The literals 7 to 10 correspond to STATUS_SAVE_WATER through
                        // STATUS_ICC_EXCEPTION.
                        case 7:
                            a01.java_set_emv_status(STATUS_IDLE);
                            ret = saveEmvWater(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __save_emv_water: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0],ret);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        case 8:
                            a01.java_set_emv_status(STATUS_IDLE);
                            // Runs the whole online step on this thread, so no other kernel
                            // request is answered until goOnline returns.
                            r = goOnlineData(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __go_online: " + HexUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);

                            break;

                        case 9:
                            a01.java_set_emv_status(STATUS_IDLE);
                            r = goOnlineResult(a01.java_get_jni_temp_buf(),a01.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __go_online_result: " + HexUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r,r.length);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        case 10:
                            a01.java_set_emv_status(STATUS_IDLE);
                            // Byte 0 is the exception type and the rest is the payload; an empty
                            // buffer makes len-1 negative, the array allocation throws, and the
                            // outer catch then ends the loop.
                            arr = a01.java_get_jni_temp_buf();
                            int len = arr.length;
                            int type = arr[0];
                            byte []buff = new byte[len-1];
                            System.arraycopy(arr,1,buff,0,len-1);
                            ret = emvIccException(type,buff,len - 1);
                            AppLog.debug("[doEmvApp] __emv_icc_exception: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0],ret);
                            a01.java_set_emv_status(STATUS_DONE);
                            break;

                        default:
                            break;
                    }
                    // The 1 ms pause keeps the poll from spinning; interruptions are ignored, so
                    // only the running flag or an exception stops the loop.
                    try {
                        Thread.sleep(1);
                    }catch (Exception e){ }
                }
                AppLog.debug("[doEmvApp] thread exit()");
            }catch (Exception e) {
                e.printStackTrace();
                AppLog.info("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * Runs a whole trade on the calling thread and reports only through posService callbacks.
     * Console devices and kernel types 1 and 2 use the kernel path and return once
     * java_startEmvApp returns. Other setups exchange frames with the reader, looping while it
     * asks for app selection (sub code 2), an entered PIN (10), a PIN key exchange (0x31/0x32) or
     * a PIN list reply (0x33/0x34), and finally pass the result record to goOnline.
     */
    protected void startEmvTrade(String tradeAmount, String tradeType, String terminalTime, String currencyCode, BaseChannel pos, String cashbackAmount) {
        if(!posService.isSessionAlive()) {
            posService.onError(QPOSService.Error.TIMEOUT);
            return ;
        }
        try {
            String rf = "";
            // Kernel path; when the condition is false, execution leaves the try block and
            // continues with the frame exchange below.
            if(posService.isConsoleDevice() || posService.getKernelType() == 1 || posService.getKernelType() == 2) {

                // Non-console devices fetch the data encryption mode from the reader, and an empty
                // reply ends the trade with TIMEOUT; console devices use the fixed hex 0008
                // instead.
                if(!posService.isConsoleDevice()) {
                    rf = sendCommandAndRead(pos, "00");
                    if (rf == null || "".equals(rf)) {
                        posService.onError(QPOSService.Error.TIMEOUT);
                        return;
                    }
                }else {

                    rf = "0008";
                }

                A01Kernel a01 = A01Kernel.getInstance();
                AppLog.debug("a01 jni init ok");
                byte []bss = HexUtil.hexToBytes(rf);
                // The mode bytes are handed to the kernel with length 2.
                a01.java_set_data_encryption_mode(bss,2);

                // A negative code from either init call ends the trade without any callback,
                // before the status thread is started.
                int ret = a01.java_initializeEMVFile();

                if(ret < 0)return;

                ret = a01.java_initializeEMVOper();
                if(ret < 0)return;

                a01.java_initEMVSession();

                // Only START_WITH_FORCE_ONLINE turns force-online on; START and any other option
                // leave it off.
                if(posService.getEmvOption() == QPOSService.EmvOption.START) {
                    a01.java_set_start_with_force_online(0);
                }
                else if(posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                    a01.java_set_start_with_force_online(1);
                }else {
                    a01.java_set_start_with_force_online(0);
                }

                // Only the first byte of tradeType's hex is used as the transaction type, e.g.
                // "00" gives 0.
                int trans_type = HexUtil.hexToBytes(tradeType)[0];
                // An FF byte is appended to the terminal time before it goes to the kernel,
                // matching the time field in sendEmvStart for short amounts.
                byte []adTime = HexUtil.hexToBytes(terminalTime+"FF");
                a01.java_set_trans_datatime(adTime,adTime.length);

                // The amount is left-padded with F digits to 8 hex digits, or to 12 when it is
                // longer than 8: "1000" becomes FFFF1000, four bytes. An amount longer than 12
                // digits makes the substring throw, and the catch below then ends the trade
                // without a callback.
                String aStr = tradeAmount != null && tradeAmount.length() > 8 ? "FFFFFFFFFFFF" : "FFFFFFFF";

                int len = 0;
                if (tradeAmount != null && !"".equals(tradeAmount)) {
                    len = tradeAmount.length();
                }
                String amountStr = aStr.substring(0,aStr.length()-len);
                byte []adAmt = HexUtil.hexToBytes(amountStr+ tradeAmount);
                a01.java_set_amount(adAmt,adAmt.length);

                String cur = "";
                // Three-digit codes get a leading 0 so they fill exactly two bytes, e.g. "840"
                // becomes "0840".
                if(currencyCode.length() == 3) {
                    cur = "0" + currencyCode;
                }else {
                    cur = currencyCode;
                }

                a01.java_set_trans_currency_code(HexUtil.hexToBytes(cur),2);

                AppLog.debug("a01kernel inti start： "+ posService);
                // running is set before the thread starts so the loop does not exit on its first
                // check.
                running = true;
                a01.java_set_emv_status(STATUS_IDLE);

                // The status thread is started before the kernel is initialised and run on this
                // thread, so it is already polling when the kernel raises its first request.
                Thread thread = new Thread(new EmvStatusLoop());
                thread.start();
                a01.java_a01kernel_init();

                AppLog.debug("java_startEmvApp start>>>>>>>>>");
                a01.java_startEmvApp(trans_type);
                AppLog.debug("java_startEmvApp end");
                // The kernel is released before running is cleared, so the loop keeps answering
                // until release has finished.
                a01.java_a01kernel_release();
                running = false;

                AppLog.debug("java_a01kernel_release end");

                // Console devices also close the card here once the kernel has finished.
                if(posService.isConsoleDevice()) {
                    posService.console.closeCard();
                }

                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return ;
        }

        // Frame path: clear the previous script result so isIssScriptRes does not report one from
        // an earlier trade.
        issScriptResult = "";
        ParsedFrame resp = null;
        boolean ok = false;

        resp = sendEmvStart(pos,posService.getEmvOption(),tradeType,terminalTime,tradeAmount,currencyCode,cashbackAmount);
        ok = posService.checkResponse(resp);
        if(!ok){
            return;
        }
        AppLog.info("emv uc result==" + HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));
        AppLog.info("uc.result()" + resp.getCmdSubCode());
        // Sub code 2 asks for app selection; the loop repeats because the reply to sendAppIndex
        // can ask again.
        while(resp.getCmdSubCode() == 2)
        {
            AppLog.info("select emv app");
            AppLog.info("1630:" + HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = resp.length();
            AppLog.info("alllen = " + allLen);
            int index = 0;
            {
                // Same count, index, skipped byte, length and name layout as in selectEmvApp.
                int appCount = resp.getByte(index++);
                AppLog.info("appCount = " + appCount);
                for(int i = 0;i < appCount;i++){

                    index++; //appIndex
                    index++; //appNameTlvList
                    int app1Len = resp.getByte(index++);
                    String app1 = new String(resp.copyBytes(index,app1Len));
                    index += app1Len;
                    appList.add(i,app1);
                }
            }

            setTradeState(TradeState.WAITING);
            posService.onRequestSelectEmvApp(appList);

            // count caps the wait at 2051 polls, about 61.5 s with waitInterval 30; on timeout
            // setTradeRunning(false) is called, and if the session is then reported dead,
            // APP_SELECT_TIMEOUT is raised below.
            int count = 0;
            while (getTradeState() == TradeState.WAITING) {
                if(count <= (2050)) {
                    try {
                        Thread.sleep(waitInterval);
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    posService.setTradeRunning(false);
                    break;
                }
            }
            /*after select emv app check the session*/
            if(!posService.isSessionAlive()){
                if(count > (2050)) {
                    posService.onError(QPOSService.Error.APP_SELECT_TIMEOUT);
                }
                return;
            }
            AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
            // Reset so the PIN wait that may follow starts from WAITING.
            setTradeState(TradeState.WAITING);
            if(!posService.isSessionAlive()){
                return;
            }
            // Sends the index the UI stored in the service; the checked reply becomes the next
            // resp and is tested again by the loop.
            resp = sendAppIndex(pos,posService.getSelectedAppIndex());
            ok = posService.checkResponse(resp);
            if(!ok){
                return;
            }
        }

        AppLog.info("doemvapp: log");
        int timeCou = 0;
        // Delay 67 marks a card-number reply: the text is reported, then up to 3000 polls of 1 ms
        // wait for the keep-run status. A status of 1 sends sendKeepRun(pos,1) and carries on; any
        // other non-zero value sends sendKeepRun(pos,0) and ends the trade.
        if(resp.getDelay() == 67) {
            String cardNo = new String(resp.copyBytes(0,resp.length()));
            posService.onGetCardNoResult(cardNo);
            while (timeCou < 3000) {
                if(posService.getKeepRunStatus() == 1) {
                    AppLog.info("getKeepRunStu:" +  posService.getKeepRunStatus() + "继续运行");
                    resp = posService.sendKeepRun(pos,1);
                    posService.setKeepRunStatus(0);
                    break;
                }else if(posService.getKeepRunStatus() == 0) {
                    AppLog.info("getKeepRunStu:等待");
                    timeCou++;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    resp = posService.sendKeepRun(pos,0);
                    AppLog.info("getKeepRunStu:" +  posService.getKeepRunStatus() + "退出");
                    posService.setKeepRunStatus(0);
                    return;
                }
            }
            // Running out of polls is handled like a refusal: the reader gets 0, the status is
            // reset and the trade ends.
            if(timeCou >= 3000) {
                AppLog.info("getKeepRunStu:" +  posService.getKeepRunStatus() + "超时退出");
                resp = posService.sendKeepRun(pos,0);
                posService.setKeepRunStatus(0);
                return;
            }
            AppLog.verbose("====cardNo====" + HexUtil.byteArray2Hex(resp.copyBytes(0, resp.length())));
            // The reply to sendKeepRun(pos,1) must pass the check before the PIN and result stages
            // go on.
            ok = posService.checkResponse(resp);
            if(!ok){
                return;
            }
        }
        boolean isPin = false;
        // Sub code 10 asks for an entered PIN: CANCEL gives mode 00, SET gives 01, and the
        // EMPTYPIN sentinel gives mode FF with an empty PIN. The loop repeats while the reader
        // keeps asking.
        while(resp.getCmdSubCode() == 10){

            posService.setPinOnPhone(false);
            AppLog.info("<<<<<<<<<<<<excute start: doEmvApp");
            isPin = true;
            setTradeState(TradeState.WAITING);
            posService.onRequestSetPin();
            // Unbounded wait for the UI to answer onRequestSetPin.
            while (getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLog.info("set emv pin getEmvTradeState()= " + getTradeState());
            String pinMode = "00";
            if(getTradeState() == TradeState.CANCEL)
            {
                pinMode = "00";
            }
            else if(getTradeState() == TradeState.SET)
            {
                pinMode = "01";
            }
            setTradeState(TradeState.WAITING);
            String pin = posService.getPinValue();
            // The service's copy of the PIN is cleared straight after it is read, and the local
            // copy is blanked once the frame has been sent.
            posService.clearPin();
            if(pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                pinMode = "FF";
                pin = "";
            }
            resp = sendPinBlock(pos,pinMode,pin);
            AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            ok = posService.checkResponse(resp);
            pin = "";
            if(!ok){
                AppLog.info(">>>>>>>>>set emv pin failed");
                return;
            }
        }

        // Sub codes 0x31 and 0x32 start a key exchange; 0x31 marks the PIN as online for the
        // service, and 0x32 marks it as not online. The reply holds a two-byte key length, that
        // many modulus bytes, a flag byte and, when the flag is non-zero, a try-limit byte.
        while(resp.getCmdSubCode()== 0x31 || resp.getCmdSubCode()== 0x32)
        {
            posService.setPinOnPhone(true);
            // E.g. a key length of 128 followed by 128 modulus bytes, then 01 03, gives
            // pinTryLimit 3; a flag of 00 leaves the limit at 0 and the following byte unread.
            int publicKeyLen=HexUtil.bytesToInt(resp.copyBytes(0, 2));
            String publicKey=HexUtil.byteArray2Hex((resp.copyBytes(2, publicKeyLen)));
            int indexA =0;
            indexA+=2+publicKeyLen;
            int modulaLen=resp.getByte(indexA++);
            int pinTyrLimit  =0;
            if (modulaLen==0){
                pinTyrLimit=0;
            }else {
                pinTyrLimit = resp.getByte(indexA);
            }
            AppLog.verbose("publick ="+publicKey);

            boolean isOnline =false;
            if(resp.getCmdSubCode()== 0x31){
                isOnline =true;
                posService.setOnlinePin(true);
            }else{
                isOnline =false;
                posService.setOnlinePin(false);
            }

            setTradeState(TradeState.WAITING);
            String caKey=publicKey;
            // A fresh key R1 is followed by 224 zero hex digits and RSA-encrypted under the
            // reader's modulus with exponent 10001; the reader's reply is then AES-decrypted with
            // R1.
            String randomR1 =AESUtil.generateKey();
            String randomR2= randomR1+"00000000000000000000000000000000"+"00000000000000000000000000000000"+"00000000000000000000000000000000"+"00000000000000000000000000000000"+"00000000000000000000000000000000"+"00000000000000000000000000000000"+"00000000000000000000000000000000";
            AppLog.verbose("randomR1 generated");

            RSAPublicKey key= HexUtil.buildRsaPublicKey(caKey,"10001");
            String encryptResult=null;
            try {
                encryptResult=HexUtil.rsaEncrypt(key,randomR2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.verbose("encryptResult "+encryptResult);
            resp = transmitter.sendEmvChangePin(pos,encryptResult);

            // Only a reply with sub code 0 is decrypted; the plaintext holds three fields, random
            // data, AES key and PAN, each preceded by a byte length that is doubled to count hex
            // digits.
            if(resp!=null && resp.getCmdSubCode()==0x00){

                String resut=  HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length()));
                AppLog.verbose("resut  == "+resut);
                try {
                    resut =AESUtil.decrypt(randomR1,resut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pinResultTable = new Hashtable<String,String>();
                int index =0;
                AppLog.trace("randomDataLen start");
                // E.g. a leading "08" means 8 bytes, so the next 16 hex digits are the random data
                // and the AES key length starts at index 18.
                int randomDataLen=Integer.valueOf(resut.substring(index,2),16).intValue()*2;
                AppLog.trace("randomDataLen "+randomDataLen);
                String randomData =resut.substring(2,2+randomDataLen);
                index=randomDataLen+2;

                int aesKeyLen=Integer.valueOf(resut.substring(index,index+2),16).intValue()*2;
                index+=2;
                String aesKey=resut.substring(index,index+aesKeyLen);
                index+=aesKeyLen;

                int panLen =Integer.valueOf(resut.substring(index,index+2),16).intValue()*2;
                index+=2;

                String pan =resut.substring(index,index+panLen);

                AppLog.verbose("data ="+randomData);

                pinResultTable.put("RandomData",randomData);
                pinResultTable.put("AESKey",aesKey);
                // The PAN is stored as text converted by hexPanToString; ResetTimes is always an
                // empty string here.
                pinResultTable.put("PAN",HexUtil.hexPanToString(pan));
                pinResultTable.put("isOnlinePin",isOnline+"");
                pinResultTable.put("ResetTimes","");
                pinResultTable.put("pinTryLimit",pinTyrLimit+"");
                posService.setPinTryLimit(pinTyrLimit);
                // The helper is prepared with setChangePin(false) and the shared table before
                // onRequestSetPin lets the UI collect the PIN.
                transmitter.setChangePin(false);
                transmitter.parameters=pinResultTable;
                posService.setPinParameters(pinResultTable);
                posService.onRequestSetPin();

                AppLog.info("set emv pin getEmvTradeState()= " + getTradeState());
            }
            // Polls every 100 ms, without a limit, for the helper's static changePinFlag;
            // changePinResponse then becomes resp and may start another round of this loop.
            while (!EmvPinHandler.changePinFlag){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            resp = EmvPinHandler.changePinResponse;
        }
        // Sub codes 0x33 and 0x34: the reply holds a flag byte, an optional try-limit byte, a
        // count and that many single bytes, each passed on as two hex digits. E.g. 01 02 03 0A 0B
        // 0C gives limit 2 and the list [0A, 0B, 0C].
        while(resp.getCmdSubCode() == 0x33 || resp.getCmdSubCode()== 0x34)
        {
            AppLog.verbose("uc.resu ="+resp.getCmdSubCode());
            int index =0;
            int modulaLen=resp.getByte(index++);
            int tryPinLimit  =0;
            if (modulaLen==0){
                tryPinLimit=0;
            }else {
                tryPinLimit =resp.getByte(index++);
            }
            int  len=resp.getByte(index++);
            List<String> list = new ArrayList<String>();
            AppLog.trace("len = "+len);
            for (int i = index; i <index+len; i++) {
                list.add(HexUtil.byteArray2Hex(resp.copyBytes(i,1)));
            }
            // The ready flag is cleared before the callback, so a true value left from an earlier
            // round cannot end this wait early.
            QposCommandSender.tradePinReady =false;
            QposCommandSender.waitingTradePin=true;
            posService.onQposRequestPinResult(list,tryPinLimit);
            while (!QposCommandSender.tradePinReady){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppLog.debug("ispinMapSync "+ QposCommandSender.tradePinReady);
            }

            resp= QposCommandSender.tradePinResponse;
            AppLog.verbose("GetPosInfo.ispinMapSync finish");
        }

        setTradeState(TradeConstants.currentState);

        // PIN_OK and PROCESSING are shown once, after every PIN round of sub code 10 is finished.
        if(isPin){
            posService.onRequestDisplay(QPOSService.Display.PIN_OK);
            posService.onRequestDisplay(QPOSService.Display.PROCESSING);
        }

        // Delay 65 means the reader is still busy; readEmvResult is called until a different reply
        // arrives, and each reply must pass the check.
        while(resp.getDelay() == 65){
            AppLog.info("input pining===");
            resp = posService.readEmvResult(pos);
            ok = posService.checkResponse(resp);
            if(!ok){
                return;
            }
        }

        // Sub code 48 reports TRADE_LOG_FULL and ends the trade before going online.
        if(resp.getCmdSubCode() == 48){
            posService.onRequestTransactionResult(QPOSService.TransactionResult.TRADE_LOG_FULL);
            return;
        }
        AppLog.info("kaishi goOnline__"+HexUtil.byteArray2Hex(new byte[]{resp.getCmdSubCode()}));

        AppLog.info("---------"+HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));
        // The final reply body is a result record, which goOnline decodes.
        goOnline(resp.copyBytes(0, resp.length()));
    }

    /**
     * Decodes a result record and dispatches on it: result 03 goes to onlineProcess, while 01 and
     * 02 with a known pack type end the trade with batch or reversal data. Anything else cancels
     * with Error.UNKNOWN, including a record that fails to decode, since the empty table gives a
     * null transResult.
     */
    protected void goOnline(byte[] data) {
        AppLog.info("jinru goOnline__");
        // A zero-length record cancels the trade with DEVICE_ERROR; parseExtraData is also called
        // with the current encMode and no bytes.
        if(data !=null && data.length == 0){
            posService.cancelTrade(posService.channel);
            HexUtil.parseExtraData(encMode,new byte[0]);
            posService.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
            return;
        }
        boolean ok = false;
        Hashtable<String,String> hashtable = analysisEmvResult(data);
        AppLog.debug("goOnline__ hashtable: " + hashtable);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        if(RESULT_03.equals(transResult)){
            //ic online process

            posService.onRequestDisplay(QPOSService.Display.PROCESSING);
            // onlineProcess returns false only when the reader's answer to the host data matches
            // no outcome in handleOnlineResult, and that case is reported here as UNKNOWN.
            ok = onlineProcess(iccData,posService.channel);
            if(!ok){
                posService.cancelTrade(posService.channel);
                posService.onError(QPOSService.Error.UNKNOWN);
            }
            return;
        }else if(RESULT_02.equals(transResult)){
            if(PACK_06.equals(packType) || PACK_05.equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            }else if(PACK_07.equals(packType) ) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            }
        }else if(RESULT_01.equals(transResult)){
            if(PACK_07.equals(packType)) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            }else if(PACK_03.equals(packType) || PACK_04.equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return;
            }
        }
        //packType error
        posService.cancelTrade(posService.channel);
        posService.onError(QPOSService.Error.UNKNOWN);
    }

    /**
     * Resumes the step-by-step flow after runEmvTrade returned emvAppType 2 and the UI has chosen
     * an app. It sends the index and continues in processEmvResult, or returns the table unchanged
     * on a dead session or a failed check.
     */
    protected Hashtable<String,Object> afterSelectApp(BaseChannel pos, Hashtable<String, Object> resultTable) {

        AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
        if(!posService.isSessionAlive()){
            return resultTable;
        }
        ParsedFrame resp = null;
        boolean ok = false;
        resp = sendAppIndex(pos,posService.getSelectedAppIndex());
        ok = posService.checkResponseSync(resp,resultTable);
        if(!ok){
            return resultTable;
        }
        return processEmvResult(resultTable,resp,pos);
    }

    /**
     * Resumes the step-by-step flow after runEmvTrade returned emvAppType 10. It reads the pin
     * mode from tradeState before resetting it, so the UI must already have set SET or CANCEL; a
     * state still at WAITING sends mode 00.
     */
    protected Hashtable<String,Object> afterSetPin(BaseChannel pos, Hashtable<String,Object> resultTable) {

        String pinMode = "00";
        if(getTradeState() == TradeState.CANCEL)
        {
            pinMode = "00";
        }
        else if(getTradeState() == TradeState.SET)
        {
            pinMode = "01";
        }
        setTradeState(TradeState.WAITING);
        if(!posService.isSessionAlive()){
            return resultTable;
        }
        String pin = posService.getPinValue();
        posService.clearPin();
        if(pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
            pinMode = "FF";
            pin = "";
        }
        ParsedFrame resp = null;
        boolean ok = false;
        resp = sendPinBlock(pos,pinMode,pin);
        AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        ok = posService.checkResponseSync(resp,resultTable);
        pin = "";
        if(!ok){
            AppLog.info(">>>>>>>>>set emv pin failed");
            // A failed PIN send also marks the trade as stopped and closes the "syncInputPin" sync
            // step.
            posService.setTradeRunning(false);
            posService.finishSync("syncInputPin");
            return resultTable;
        }

        return processEmvResult(resultTable,resp,pos);
    }

    /**
     * Step-by-step start: sends the start frame and, instead of waiting, returns early with code
     * true and emvAppType 2 plus the app names, or emvAppType 10 for a PIN request. Otherwise it
     * continues straight into processEmvResult. code stays false on a dead session, where
     * syncError becomes TIMEOUT, or when the check fails.
     */
    protected Hashtable<String,Object> runEmvTrade(String tradeAmount, String tradeType, String terminalTime, String currencyCode, BaseChannel pos, String cashbackAmount) {

        Hashtable<String,Object> resultTable = new Hashtable<String,Object>();
        resultTable.put("code",false);
        if(!posService.isSessionAlive()){
            posService.syncError = QPOSService.Error.TIMEOUT;
            return resultTable;
        }
        issScriptResult = "";
        ParsedFrame resp = null;
        boolean ok = false;

        resp = sendEmvStart(pos,posService.getEmvOption(),tradeType,terminalTime,tradeAmount,currencyCode,cashbackAmount);
        ok = posService.checkResponseSync(resp,resultTable);
        if(!ok){
            return resultTable;
        }
        // Same app-list layout as in selectEmvApp; the names go to the caller, who picks one and
        // continues with afterSelectApp.
        if(resp.getCmdSubCode() == 2)
        {
            AppLog.info("select emv app");
            AppLog.info("1630:" + HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = resp.length();
            AppLog.info("alllen = " + allLen);
            int index = 0;
            {
                int appCount = resp.getByte(index++);
                AppLog.info("appCount = " + appCount);
                for(int i = 0;i < appCount;i++){

                    index++; //appIndex
                    index++; //appNameTlvList
                    int app1Len = resp.getByte(index++);
                    String app1 = new String(resp.copyBytes(index,app1Len));
                    index += app1Len;
                    appList.add(i,app1);
                }
            }

            resultTable.put("code",true);
            resultTable.put("emvAppType",2);
            resultTable.put("content",appList);

            return resultTable;
        }
        boolean isPin = false;
        if(resp.getCmdSubCode() == 10)
        {
            AppLog.info("set pin");
            isPin = true;

            resultTable.put("code",true);
            resultTable.put("emvAppType",10);
            return resultTable;
        }

        if(isPin){
            posService.onRequestDisplay(QPOSService.Display.PIN_OK);
            posService.onRequestDisplay(QPOSService.Display.PROCESSING);
        }

        return processEmvResult(resultTable,resp,pos);
    }

    /**
     * Common tail of the step-by-step flow. It reads again after a card-number reply (delay 67)
     * and while the reader is busy (65), then decodes the record. Result 03 returns code true,
     * emvAppType 0 and iccData so the caller can go online. Final outcomes are reported through
     * callbacks and leave code as it was.
     */
    private Hashtable<String,Object> processEmvResult(Hashtable<String,Object> resultTable,ParsedFrame resp,BaseChannel pos) {

        boolean ok = false;
        // Unlike startEmvTrade there is no keep-run handshake here; the card number is reported
        // and the reader is simply read again.
        if(resp.getDelay() == 67) {
            String cardNo = new String(resp.copyBytes(0,resp.length()));
            posService.onGetCardNoResult(cardNo);

            resp = posService.readEmvResult(pos);
            ok = posService.checkResponseSync(resp,resultTable);
            if(!ok){
               return resultTable;
            }
        }
        while(resp.getDelay() == 65){
            resp = posService.readEmvResult(pos);
            ok = posService.checkResponseSync(resp,resultTable);
            if(!ok){
                return resultTable;
            }

        }

        Hashtable<String,String> hashtable = analysisEmvResult(resp.copyBytes(0,resp.length()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");

        // Result 03 does not call onlineProcess here; syncGoOnline later sends whatever onlineData
        // holds at that time.
        if(RESULT_03.equals(transResult)){
            if(!posService.isSessionAlive()) {
                return resultTable;
            }

            //no batch data notify ic online
            resultTable.put("code",true);
            resultTable.put("emvAppType",0x0000);
            resultTable.put("iccData",iccData);
            return resultTable;
        }else if(RESULT_02.equals(transResult)){
            if(PACK_06.equals(packType) || PACK_05.equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;
            }else if(PACK_07.equals(packType) ) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;
            }
        }else if(RESULT_01.equals(transResult)){
            if(PACK_07.equals(packType)) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;
            }else if(PACK_03.equals(packType) || PACK_04.equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return resultTable;
            }
        }
        //packType error
        posService.cancelTrade(pos);
        posService.onError(QPOSService.Error.UNKNOWN);

        return resultTable;
    }

    /**
     * Parses the icc data, which also refreshes posId, and hands the data to the UI through
     * onRequestOnlineProcess. Outside quick mode it then waits for the host reply in onlineData
     * before forwarding it to the reader. It returns true on every path except when
     * handleOnlineResult rejects the reader's final record.
     */
    private boolean onlineProcess(String iccData,  BaseChannel pos) {

        ParsedFrame resp = null;
        boolean ok = false;
        setTradeState(TradeState.WAITING);
        // posId is cleared first; only the layouts decoded field by field refresh it, so for
        // encMode 0x00, 0x10, 0x26, 0x30, 0x20, 0x11 and 0x17 it stays empty.
        posId = "";
        parseTlvDataWithNewPin(true,iccData);
        AppLog.debug("go_online  anlysData iccData: end");

        // Quick mode does not wait for the host: plain readers get the fixed reply 8A025A33 at
        // once, followed by REMOVE_CARD, and the online callback is raised in both branches.
        if(posService.isQuickEmv()) {
            AppLog.debug("111111111");

            String s = "8A025A33";
            byte[] paras = HexUtil.hexToBytes(s);
            int plen = paras.length;
            AppLog.verbose("plen" + plen);

            if(!posService.isConsoleDevice() && posService.getKernelType() != 1 && posService.getKernelType() != 2) {
                resp = sendOnlineData(pos, s);
                ok = posService.checkResponse(resp);
                if (!ok) {
                    // A failed reader check still returns true, so goOnline does not add
                    // Error.UNKNOWN on top of what the check reported.
                    return true;
                }

                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestOnlineProcess(iccData);
            }else {
                posService.onRequestOnlineProcess(iccData);
            }
            return true;
        }
        AppLog.debug("go_online  anlysData iccData: end 222");
        posService.onRequestOnlineProcess(iccData);
        AppLog.debug("onRequestOnlineProcess");
        // ci counts 1 ms polls up to 1000 × getTradeTimeout(); e.g. a value of 60 allows 60000
        // polls, at least 60 s, before ICC_ONLINE_TIMEOUT.
        int ci = 0;
        while (getTradeState() == TradeState.WAITING) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(ci++ >= (1000*posService.getTradeTimeout())) {
                posService.onError(QPOSService.Error.ICC_ONLINE_TIMEOUT);
                return true;
            }
        }

        AppLog.info("go online getEmvTradeState() = " + getTradeState());
        setTradeState(TradeState.WAITING);
        String onlineHex = getOnlineData();
        if (onlineHex != null && !"".equals(onlineHex)) {
            onlineHex = onlineHex.toUpperCase();
        }
        AppLog.info("onlinedata: " + onlineHex);

        byte[] paras = HexUtil.hexToBytes(onlineHex);
        int plen = paras.length;
        AppLog.info("plen" + plen);

        // Only plain readers receive the host reply here; for console devices and kernel types 1
        // and 2, goOnlineData hands onlineData to the kernel after this method returns.
        if(!posService.isConsoleDevice() && posService.getKernelType() != 1 && posService.getKernelType() != 2)
        {
            resp = sendOnlineData(pos, onlineHex);
            ok = posService.checkResponse(resp);
            if (!ok) {
                return true;
            }
            // The reader's answer to the host data is the final result record.
            return handleOnlineResult(resp.copyBytes(0, resp.length()));
        }
        return true;
    }

    /**
     * Decodes a post-online record and reports approve, decline or reversal; it returns false,
     * with no callback, when the result and pack type match none of these. Unlike goOnline, it has
     * no branch for result 03.
     */
    protected boolean handleOnlineResult(byte[] data) {

        Hashtable<String,String> hashtable = analysisEmvResult(data);

        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        // Script results are kept only when the icc data starts with DF31; otherwise
        // issScriptResult is cleared so isIssScriptRes reports false. Null or empty icc data
        // leaves the value as decoded.
        if(iccData != null && !"".equals(iccData) && !iccData.toUpperCase().startsWith("DF31")) {
            issScriptResult = "";
        }
        if(RESULT_01.equals(transResult)){
            if(PACK_07.equals(packType)) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }
            else if(PACK_03.equals(packType) || PACK_04.equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return true;
            }
        }else if(RESULT_02.equals(transResult)){
            if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                //icc decline
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }else if( PACK_07.equals(packType)) {
                //reversal
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Step-by-step online step: sends onlineData to the reader and writes the outcome into
     * resultTable (code, iccData, TransactionResult) instead of raising callbacks. result is set
     * true first and becomes false only for a result and pack type pair that matches no branch.
     * Every exit calls finishSync with its own label, and only decoded outcomes call
     * setTradeRunning(false).
     */
    public Hashtable<String,Object> syncGoOnline(String iccData, BaseChannel pos, Hashtable<String,Object> resultTable)
    {
        resultTable.put("result", true);
        ParsedFrame resp = null;
        boolean ok = false;

        if(!posService.isSessionAlive()){
            posService.finishSync("sync_go_online 1");
            return resultTable;
        }

        String onlineHex = getOnlineData();
        if (onlineHex != null && !"".equals(onlineHex)) {
            onlineHex = onlineHex.toUpperCase();
        }
        AppLog.info("onlinedata: " + onlineHex);
        byte[] paras = HexUtil.hexToBytes(onlineHex);
        int plen = paras.length;
        AppLog.info("plen" + plen);
        resp = sendOnlineData(pos, onlineHex);
        ok = posService.checkResponseSync(resp,resultTable);
        if(!ok){
            posService.finishSync("sync_go_online 2");
            return resultTable;
        }

        Hashtable<String,String> hashtable = analysisEmvResult(resp.copyBytes(0,resp.length()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        iccData = hashtable.get("iccData");

        if(iccData != null && !"".equals(iccData) && !iccData.toUpperCase().startsWith("DF31")) {
            issScriptResult = "";
        }

        if(RESULT_01.equals(transResult)){
            if(PACK_07.equals(packType)) {
                resultTable.put("code",true);
                resultTable.put("iccData",iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.setTradeRunning(false);
                posService.finishSync("sync_go_online 3");
                return resultTable;
            }
            else if(PACK_03.equals(packType) || PACK_04.equals(packType)) {

                resultTable.put("code",true);
                resultTable.put("iccData",iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                posService.finishSync("sync_go_online 4");
                posService.setTradeRunning(false);
                return resultTable;
            }
        }else if(RESULT_02.equals(transResult)){
            if (PACK_06.equals(packType) || PACK_05.equals(packType)) {
                //icc decline

                resultTable.put("code",true);
                resultTable.put("iccData",iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.finishSync("sync_go_online 5");
                posService.setTradeRunning(false);
                return resultTable;
            }else if( PACK_07.equals(packType)) {
                //reversal

                resultTable.put("code",true);
                resultTable.put("iccData",iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.finishSync("sync_go_online 6");
                posService.setTradeRunning(false);
                return resultTable;
            }
        }
        resultTable.put("result", false);
        posService.finishSync("sync_go_online 7");
        posService.setTradeRunning(false);
        return resultTable;
    }

    /**
     * Mode byte from the latest decoded result record. decodeTlvDataWithNewPin picks its layout by
     * it, and goOnline, decodeTlvData and the new-PIN parse pass it to parseExtraData. It keeps
     * its value until the next record is decoded.
     */
    private int encMode = 0x0000;
    /**
     * Wraps decodeEmvResult so that a truncated record or a negative length gives an empty table;
     * callers then see a null transResult and take their error path. encMode and issScriptResult
     * may already have been updated when the failure happens.
     */
    protected Hashtable<String,String> analysisEmvResult(byte[] emvResult) {
        try {
            return decodeEmvResult(emvResult);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            AppLog.info("analysisEmvResult: malformed result data");
            return new Hashtable<String,String>();
        }
    }

    /**
     * Record layout: byte 0 is skipped, then come encMode, transResult and packType bytes, a
     * length-prefixed script result, a length-prefixed forceAccept, a two-byte length with the icc
     * data, and optional trailing data. E.g. 00 10 01 03 01 7F 00 00 00 gives encMode 0x10, result
     * "01", pack "03", issScriptRes "7F", an empty forceAccept and empty iccData.
     */
    private Hashtable<String,String> decodeEmvResult(byte[] emvResult) {
        AppLog.verbose("analysisEmvResult: " + HexUtil.byteArray2Hex(emvResult));
        Hashtable<String,String> hashtable = new Hashtable<String,String>();
        if(emvResult == null || emvResult.length == 0) {
            return hashtable;
        }
        int index = 0;
        index++;

        //encMode
        encMode = emvResult[index++];
        AppLog.trace("encMode ===" + encMode);
        String transResult = HexUtil.byteArray2Hex(new byte[]{emvResult[index++]});
        String packType = HexUtil.byteArray2Hex(new byte[]{emvResult[index++]});
        int issScriptResLen = HexUtil.bytesToInt(new byte[]{emvResult[index++]});
        byte []arrs = new byte[issScriptResLen];
        System.arraycopy(emvResult,index,arrs,0,issScriptResLen);
        issScriptResult = HexUtil.byteArray2Hex(arrs);
        index += issScriptResLen;
        // forceAcceptLen comes straight from a signed byte, so a value of 0x80 or more is negative
        // and fails the decode through the wrapper.
        int forceAcceptLen = emvResult[index++];
        arrs = new byte[forceAcceptLen];
        System.arraycopy(emvResult,index,arrs,0,forceAcceptLen);
        String forceAccept = HexUtil.byteArray2Hex(arrs);
        index += forceAcceptLen;
        int iccDataLen = HexUtil.bytesToInt(new byte[]{emvResult[index],emvResult[index+1]});
        index += 2;
        arrs = new byte[iccDataLen];
        System.arraycopy(emvResult,index,arrs,0,iccDataLen);
        String iccData = HexUtil.byteArray2Hex(arrs);
        index += iccDataLen;
        String qfData = "";

        // When logs are not being saved, trailing bytes after the icc data are appended to
        // iccData, which is then prefixed with its own length in hex; a two-digit length is
        // widened to four digits with leading zeros.
        if(!posService.getIsSaveLog()){
            AppLog.debug("+++++++++++no batch");
            if(index < emvResult.length) {
                AppLog.verbose("index ======"+index+"==="+emvResult.length);
                arrs = HexUtil.intToBytes(iccDataLen);
                String str = HexUtil.byteArray2Hex(arrs);
                if(str.length() == 2){
                    str = "00" + str;
                }
                iccData = str + iccData;

                int qfDataLen = emvResult.length - index;
                arrs = new byte[qfDataLen];
                System.arraycopy(emvResult,index,arrs,0,qfDataLen);
                qfData = HexUtil.byteArray2Hex(arrs);

                index += iccDataLen;
            }
        }
        // With logs saved, or with no trailing bytes, qfData stays empty and iccData is just the
        // icc bytes.
        iccData = iccData + qfData;
        String tagValue = "";
        // A remaining byte is read as a tag length, and when that many bytes are left, they are
        // stored under tagC.
        if(index < emvResult.length){
            int tagLen = HexUtil.bytesToInt(new byte[]{emvResult[index++]});
            int interCeptLen = emvResult.length - index;
            if(tagLen <= interCeptLen){
                arrs = new byte[tagLen];
                System.arraycopy(emvResult,index,arrs,0,tagLen);
                tagValue = HexUtil.byteArray2Hex(arrs);
                index++;
                hashtable.put("tagC",tagValue);
                AppLog.debug("=======icc90");
            }
        }

        hashtable.put("transResult",transResult);
        hashtable.put("packType",packType);
        hashtable.put("issScriptRes",issScriptResult);
        hashtable.put("forceAccept",forceAccept);
        hashtable.put("iccData",iccData);

        return hashtable;
    }

    /**
     * Returns the frame body as hex without its first byte.
     */
    private String extractResultHex(ParsedFrame resp) {
        String string = HexUtil.byteArray2Hex(resp.copyBytes(1, resp.length() - 1));
        return string;
    }

    /**
     * Builds the start frame: option byte, trade type byte, then the time followed by FF (amounts
     * of up to 8 digits) or 06 (longer amounts), and the padded amount. Next come 0000 plus the
     * currency (short amounts) or the currency alone, then amount and cashback as length-prefixed
     * text each ending in a 00 byte, and finally a timeout byte.
     */
    private ParsedFrame sendEmvStart(BaseChannel pos, QPOSService.EmvOption emvOp, String tradeType, String terminalTime, String tradeAmount,String currencyCode, String cashbackAmount) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        AppLog.verbose("EMVStart>> tradeAmount: " + tradeAmount);
        // The fixed 23 bytes hold when terminalTime has 14 hex digits; e.g. amount "100" with an
        // empty cashback gives 26 bytes. An option other than the two below writes no option byte,
        // which moves every field forward by one and leaves the last byte 0.
        int byteLen =19+tradeAmount.length()+1+cashbackAmount.length()+2+1;
        byte[] paras = new byte[byteLen];
        int index = 0;
        if(emvOp == QPOSService.EmvOption.START){
            paras[index++] = (byte)0x00;
        }
        else if(emvOp == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = (byte)0x01;
        }

        paras[index++] = HexUtil.hexToBytes(tradeType)[0];

        byte[] timearr = new byte[0];
        if(tradeAmount.length() <= 8) {
            timearr = HexUtil.hexToBytes(terminalTime + "FF");
        }else {
            timearr = HexUtil.hexToBytes(terminalTime + "06");
        }

        System.arraycopy(timearr,0,paras,index,timearr.length);
        index += timearr.length;

        String str = "";
        if(tradeAmount.length() > 8) {
            str = "FFFFFFFFFFFF";
        }else {
            str = "FFFFFFFF";
        }

        int len = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            len = tradeAmount.length();
        }
        AppLog.verbose("tradeamount:" + tradeAmount);
        str = str.substring(0,str.length()-len) + tradeAmount;
        AppLog.verbose("EMVStart>> str: " + str);
        timearr = HexUtil.hexToBytes(str);

        System.arraycopy(timearr,0,paras,index,timearr.length);
        index += timearr.length;

        if(tradeAmount.length() > 8) {
            str = "";
        }else {
            str = "0000";
        }

        if(currencyCode.length() == 3) {
            currencyCode = "0"+currencyCode;
        }

        str = str+currencyCode;
        timearr = HexUtil.hexToBytes(str);
        System.arraycopy(timearr,0,paras,index,timearr.length);
        index += timearr.length;
        // The length byte counts the closing 00, e.g. "100" is sent as 04 31 30 30 00.
        paras[index++]  = (byte)(tradeAmount.length()+1);
        System.arraycopy(tradeAmount.getBytes(),0,paras,index,tradeAmount.length());
        index += tradeAmount.length();
        paras[index++] = (byte)0;
        paras[index++] = (byte)(cashbackAmount.length()+1);
        System.arraycopy(cashbackAmount.getBytes(),0,paras,index,cashbackAmount.length());
        index += cashbackAmount.length();
        paras[index++] = (byte)0;
        // The first byte that intToBytes produces for getTradeTimeout()/10 becomes the last byte
        // of the frame.
        byte []timeBytes = HexUtil.intToBytes(posService.getTradeTimeout()/10);
        System.arraycopy(timeBytes,0,paras,index++,1);

        cmd = new CommandFrame(
                22,
                48,
                60,
                paras);

        pos.sendCommand(cmd);
        // The reply is read with the same 60 that the frame carries.
        resp = pos.receiveCommandResult(60);
        return resp;
    }

    /**
     * Sends only the option byte, using the same command numbers as sendEmvStart; an option other
     * than START or START_WITH_FORCE_ONLINE leaves the byte at 0.
     */
    private ParsedFrame sendStartOption(BaseChannel pos) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        byte[] paras = new byte[1];
        if(posService.getEmvOption() == QPOSService.EmvOption.START){
            paras[0] = (byte)0x00;
        }else if(posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = (byte)0x01;
        }
        cmd = new CommandFrame(
                22,
                48,
                60,
                paras);
        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(60);
        return resp;
    }

    /**
     * Forwards the host reply hex unchanged as the frame body and reads the answer with the same
     * 30.
     */
    private ParsedFrame sendOnlineData(BaseChannel pos, String paras) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                64,
                30,
                HexUtil.hexToBytes(paras));
        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(30);
        return resp;
    }
    /**
     * Returns the whole reply body as hex, or "" when the check fails; startEmvTrade treats "" as
     * a TIMEOUT.
     */
    private String sendCommandAndRead(BaseChannel pos,String paras) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                48,
                10,
                HexUtil.hexToBytes(paras));
        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(10);
        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return "";
        }
        String str = HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length()));
        return str;
    }

    /**
     * The index is cut to a single byte before it is sent.
     */
    private ParsedFrame sendAppIndex(BaseChannel pos,int index) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                49,
                60,
                new byte[] {
                        (byte)index
                });
        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(60);
        return resp;
    }



    /**
     * Encodes the PIN request as a mode byte followed by fields. An empty PIN gives [mode, 00],
     * and a plain PIN gives [mode, length, digits as text], both with sub command 50. A PIN
     * containing "//" is split, the first and last parts are sent as hex bytes and the middle
     * parts as text, each with a length byte, using sub command 51.
     */
    private ParsedFrame sendPinBlock(BaseChannel pos,String pinMode,String pin) {
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        int index = 0;
        byte []temp = new byte[512];
        temp[index++] = HexUtil.hexToBytes(pinMode)[0];
        if(TextUtils.isEmpty(pin)) {
            temp[index++] = (byte)0;
            byte[] paras = new byte[index];
            System.arraycopy(temp,0,paras,0,index);
            cmd = new CommandFrame(
                    22,
                    50,
                    60,
                    paras);
            pos.sendCommand(cmd);
            resp = pos.receiveCommandResult(60);
        }else if(pin.contains("//")) {
            String[] split = pin.split("//");
            byte []bytes = null;
            for(int i1 = 0;i1 < split.length;i1++){
                if((i1 != 0) &&(i1 != split.length - 1)) {
                    bytes = (split[i1]).getBytes();
                }else {
                    bytes = HexUtil.hexToBytes(split[i1]);
                }
                temp[index++] = (byte)bytes.length;
                System.arraycopy(bytes,0,temp,index,bytes.length);
                index += bytes.length;
            }

            byte[] paras = new byte[index];

            System.arraycopy(temp,0,paras,0,index);

            cmd = new CommandFrame(
                    22,
                    51,
                    60,
                    paras);
            pos.sendCommand(cmd);
            resp = pos.receiveCommandResult(60);
        }else {
            byte[] bytes = pin.getBytes();
            temp[index++] = (byte)bytes.length;
            System.arraycopy(bytes,0,temp,index,bytes.length);
            index += bytes.length;
            byte[] paras = new byte[index];

            System.arraycopy(temp,0,paras,0,index);

            cmd = new CommandFrame(
                    22,
                    50,
                    60,
                    paras);
            pos.sendCommand(cmd);
            resp = pos.receiveCommandResult(60);
        }


        return resp;
    }

    private ParsedFrame sendInitSession(BaseChannel pos,String tradeAmount,String terminalTime) {

        CommandFrame cmd = null;
        ParsedFrame resp = null;
        String str = "FFFFFFFF";
        byte[] paras = new byte[0];

        int  len = tradeAmount.length();
        str = terminalTime+"FF" + str.substring(0,str.length()-len) + tradeAmount;
        AppLog.info("EMVInitSession=================arg : " + str);
        paras = HexUtil.hexToBytes(str);

        cmd = new CommandFrame(22,0,10,paras);

        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(10);

        return resp;
    }

    private ParsedFrame sendTradeType(BaseChannel pos,String tradeType) {

        CommandFrame cmd = null;
        ParsedFrame resp = null;
        String str = "";
        byte[] paras = new byte[0];

        AppLog.info("tradeType : " + tradeType);
        paras = HexUtil.hexToBytes(tradeType);

        cmd = new CommandFrame(22,16,10,paras);

        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(10);

        return resp;
    }

    /**
     * Reads card data without a full trade. FunType 01 reports the card number as text, 02 reports
     * a service code and track block through onReturniccCashBack, and any other value reports
     * batch hex. Console devices, or a reply with delay 73, take the data from the kernel with its
     * own status thread; other readers go through the frame exchange, including app selection.
     */
    protected void sendCardRead(BaseChannel pos,String FunType, String transTime, String random) {

        posService.onRequestWaitingUser();
        String  transType = "05";
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        transTime = transTime + "FF";
        // lenString is the hex form of the digit count of the time string after FF has been added.
        String lenString = HexUtil.byteArray2Hex(HexUtil.intToBytes(transTime.length()));
        byte[] r = random.getBytes();
        byte[] paras = HexUtil.hexToBytes(FunType + transType + lenString + transTime + HexUtil.byteArray2Hex(r));

        cmd = new CommandFrame(22,176,30,paras);
        pos.sendCommand(cmd);
        resp = pos.receiveCommandResult(30);
        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return;
        }

        // Kernel path, set up like the one in startEmvTrade; a negative init code ends the call
        // without any callback.
        if(resp.getDelay() == 73 || posService.isConsoleDevice()){

            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            A01Kernel a01 = A01Kernel.getInstance();
            int ret = a01.java_initializeEMVFile();
            if(ret < 0)return;
            ret = a01.java_initializeEMVOper();
            if(ret < 0)return;
            a01.java_initEMVSession();
            byte []adTime = HexUtil.hexToBytes(transTime);
            a01.java_set_trans_datatime(adTime,adTime.length);
            running = true;
            Thread thread = new Thread(new EmvStatusLoop());
            thread.start();
            a01.java_a01kernel_init();
            // Here the card is powered off directly, before the kernel is released and the status
            // loop is stopped.
            byte[] cardNoData = a01.java_get_icc_card_no(5,HexUtil.hexToBytes(FunType)[0]);
            powerOffCard("");
            a01.java_a01kernel_release();
            running = false;

            // On this path FunType 02 reports nothing.
            if(FunType.equals("01")) {
                String cardNoStr = new String(cardNoData);
                posService.onGetCardNoResult(cardNoStr);
            }else if(FunType.equals("02")) {
            }else {
               String str = HexUtil.byteArray2Hex(cardNoData);
                posService.onRequestBatchData(str);
            }
            return;
        }

        // An empty reply is followed by a second frame with a 30 wait, and its checked reply
        // replaces the first.
        if(resp.length() == 0) {
            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            cmd = new CommandFrame(34,0,0,30);
            pos.sendCommand(cmd);
            resp = pos.receiveCommandResult(30);
            ok = posService.checkResponse(resp);
            if(!ok){
                return;
            }
        }

        // Same app-selection loop as in startEmvTrade, but the wait for the UI here has no
        // timeout.
        while(resp.getCmdSubCode() == 2)
        {
            AppLog.info("select emv app");
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = resp.length();
            AppLog.info("alllen = " + allLen);
            int index = 0;

            {
                int appCount = resp.getByte(index++);
                AppLog.info("appCount = " + appCount);
                for(int i = 0;i < appCount;i++){

                    index++; //appIndex
                    index++; //appNameTlvList
                    int app1Len = resp.getByte(index++);
                    String app1 = new String(resp.copyBytes(index,app1Len));
                    index += app1Len;
                    appList.add(i,app1);
                }
            }

            setTradeState(TradeState.WAITING);
            posService.onRequestSelectEmvApp(appList);

            while (getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(waitInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
            setTradeState(TradeState.WAITING);
            /*after select emv app check the session*/
            if(!posService.isSessionAlive()){
                return;
            }

            resp = sendAppIndex(pos,posService.getSelectedAppIndex());
            ok = posService.checkResponse(resp);
            if(!ok){
                return;
            }
        }

        if(FunType.equals("01")) {
            String cardNoStr = new String(resp.copyBytes(0,resp.length()));
            AppLog.info("cardNoStr : " + cardNoStr);
            posService.onGetCardNoResult(cardNoStr);
        }else if(FunType.equals("02")) {
            AppLog.info("ss: " + HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));

            int index = 0;
            // Layout for FunType 02: service code length and text, then a track block length.
            // trackblock keeps that length byte in front, e.g. 03 32 30 31 02 AA BB gives
            // serviceCode "201" and trackblock "02AABB".
            int serviceCodeLen = resp.getByte(index++);
            String serviceCode = new String(resp.copyBytes(index,serviceCodeLen));
            index += serviceCodeLen;

            int trackblockLen = HexUtil.bytesToInt(new byte[]{resp.getByte(index++)});

            String trackblock = HexUtil.byteArray2Hex(resp.copyBytes(index-1,trackblockLen+1));

            index += trackblockLen;

            Hashtable<String,String> hashtable = new Hashtable<String,String>();
            hashtable.put("serviceCode",serviceCode);
            hashtable.put("trackblock",trackblock);
            posService.onReturniccCashBack(hashtable);
        }else {
            String str = HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length()));
            AppLog.verbose("05 result = "+HexUtil.byteArray2Hex(resp.copyBytes(0,resp.length())));
            posService.onRequestBatchData(str);
        }
    }

    /**
     * Decodes with the layout that has the C9 new-PIN field and the encMode dispatch. Because flag
     * is false, posId is not refreshed and the table reports the posId from the last flagged
     * parse.
     */
    protected Hashtable<String,String> analysisTlv(String tlv) {
        return parseTlvDataWithNewPin(false,tlv);
    }

    /**
     * Decodes with the layout that has neither the encMode dispatch nor the C9 field.
     */
    protected Hashtable<String,String> analysisTlvNoFlag(String tlv) {
        return parseTlvData(false,tlv);
    }

    /**
     * Turns a truncated record or a negative length into an empty table instead of an exception.
     */
    private Hashtable<String,String> parseTlvData(boolean flag,String tlv) {
        try {
            return decodeTlvData(flag, tlv);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            AppLog.info("parseTlvData: malformed tlv data");
            return new Hashtable<String,String>();
        }
    }

    /**
     * Walks a fixed sequence of byte-length-prefixed fields: a two-byte icc length with the icc
     * data, two skipped bytes, three encrypted tracks, format ID, masked PAN, expiry, service
     * code, cardholder name, PIN block, and the track and PIN KSNs. Later fields are read only
     * while bytes remain. Lengths are signed bytes, so a value of 0x80 or more throws and the
     * wrapper returns an empty table.
     */
    private Hashtable<String,String> decodeTlvData(boolean flag,String tlv) {
        String trackksn="";
        String pinKsn="";
        String formatID ="";
        String maskedPAN="";
        String expiryDate = "";
        String cardholderName="";
        String serviceCode ="";
        String track1Length ="";
        String track2Length ="";
        String track3Length ="";
        String encTracks ="";
        String encTrack1="";
        String encTrack2="";
        String encTrack3="";
        String pinBlock="";
        String trackRandomNumber="";
        String pinRandomNumber="";
        String psamNo ="";
        String encPAN="";
        Hashtable<String,String> hashtable = new Hashtable<String,String>();
        AppLog.info("Hashtable-anlysData:"+encMode);

        byte []uc = HexUtil.hexToBytes(tlv);
        int countLen = uc.length;
        int index = 0;

        //iccdata[]
        int iccdataLen = HexUtil.bytesToInt(new byte[]{uc[index],uc[index+1]});
        index += 2;
        byte []iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc,index,iccdataarrs,0,iccdataLen);
        String iccdata = HexUtil.byteArray2Hex(iccdataarrs);
        index += iccdataLen;

        // A record holding only icc data returns a table with just iccdata.
        if(index >= countLen){
            hashtable.put("iccdata",iccdata);
            return hashtable;
        }

        //encTrack1 encTrack2 encTrack3
        byte[] arrs = null;
        //encTrack1[]
        index+=2;
        // The two bytes before the first track length are skipped.
        int encTrack1Len = uc[index++];
        arrs = new byte[encTrack1Len];
        System.arraycopy(uc,index,arrs,0,encTrack1Len);
        encTrack1 = HexUtil.byteArray2Hex(arrs);
        index += encTrack1Len;
        //encTrack2[]
        int encTrack2Len = uc[index++];
        arrs = new byte[encTrack2Len];
        System.arraycopy(uc,index,arrs,0,encTrack2Len);
        encTrack2 = HexUtil.byteArray2Hex(arrs);
        index += encTrack2Len;
        //encTrack3[]
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc,index,arrs,0,encTrack3Len);
        encTrack3 = HexUtil.byteArray2Hex(arrs);
        index += encTrack3Len;
        //FormatID String
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc,index,arrs,0,formatIDLen);
        formatID = new String(arrs);
        index += formatIDLen;
        //maskedPAN String
        int maskedPANLen = uc[index++];
        arrs = new byte[maskedPANLen];
        System.arraycopy(uc,index,arrs,0,maskedPANLen);
        maskedPAN = new String(arrs);
        index += maskedPANLen;
        //expiryDate String
        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc,index,arrs,0,expiryDateLen);
        expiryDate = new String(arrs);
        index += expiryDateLen;
        //serviceCode String
        int serviceCodeLen = uc[index++];
        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc,index,arrs,0,serviceCodeLen);
        serviceCode = new String(arrs);
        index += serviceCodeLen;
        //cardholderName String
        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc,index,arrs,0,cardHolderNameLen);
        cardholderName = new String(arrs);
        index += cardHolderNameLen;
        //pinBlock[]
        int pinBlockLen = uc[index++];
        arrs = new byte[pinBlockLen];
        System.arraycopy(uc,index,arrs,0,pinBlockLen);
        pinBlock = HexUtil.byteArray2Hex(arrs);
        index += pinBlockLen;
        //trackksn[]
        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc,index,arrs,0,trackksnLen);
        trackksn = HexUtil.byteArray2Hex(arrs);
        index += trackksnLen;
        //pinKsn[]
        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc,index,arrs,0,pinKsnLen);
        pinKsn = HexUtil.byteArray2Hex(arrs);
        index += pinKsnLen;
        //trackRandomNumber[]
        if(index < countLen) {
            int trackRandomNumberLen = uc[index++];
            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc,index,arrs,0,trackRandomNumberLen);
            trackRandomNumber = HexUtil.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }
        //pinRandomNumber[]
        if(index < countLen) {
            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc,index,arrs,0,pinRandomNumberLen);
            pinRandomNumber = HexUtil.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }

        //psamNo
        if(index < countLen) {
            int psamNoLen = uc[index++];
            arrs = new byte[psamNoLen];
            System.arraycopy(uc,index,arrs,0,psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;
        }
        // The three track lengths are read together and stored as decimal strings.
        if(index < countLen) {
            int t1Len = uc[index++];
            int t2Len = uc[index++];
            int t3Len = uc[index++];
            track1Length = t1Len + "";
            track2Length = t2Len + "";
            track3Length = t3Len + "";
        }
        //encPAN
        if(index < countLen) {
            int encPANLen = uc[index++];
            arrs = new byte[encPANLen];
            System.arraycopy(uc,index,arrs,0,encPANLen);
            encPAN = HexUtil.byteArray2Hex(arrs);
            index += encPANLen;
        }
        String cardSquNo = "";
        //cardSequence[]
        if(index < countLen) {
            // A leading byte of 1 means the one-byte sequence number follows directly; any other
            // value is the length of data to skip before a length-prefixed sequence number. E.g.
            // 01 05 and 02 AA BB 01 05 both give cardSquNo "05".
            int md5Len = uc[index++];
            if(md5Len == 1) {
                if(index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte []cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc,index,cardSquNoArrs,0,cardSquNoLen);
                    cardSquNo = HexUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }else {
                index += md5Len;
                if(index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte []cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc,index,cardSquNoArrs,0,cardSquNoLen);
                    cardSquNo = HexUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }
        }
        String iccCardAppexpiryDate = "";
        if(index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte []iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc,index,iccCardAppexpiryDateArrs,0,iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = HexUtil.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }
        // Only with flag set do the remaining bytes go to parseExtraData for posID, and posId is
        // cleared when nothing remains; without flag, posId keeps its last value.
        if(flag) {
            if(index < countLen) {
                int obuflen = countLen - index;
                byte [] obuf = new byte[obuflen];
                System.arraycopy(uc,index,obuf,0,obuflen);
                index += obuflen;

                Hashtable<String,String> resHash = HexUtil.parseExtraData(encMode,obuf);
                posId = resHash.get("posID");
            }else {
                posId = "";
            }
        }
        hashtable.put("posID",posId);
        // The expiry field read earlier is always replaced: an application expiry of 12 or more
        // hex digits gives characters 6 to 11, e.g. "A1B2C3D4E5F6" gives "D4E5F6", and anything
        // shorter is copied as it is, including "".
        if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
            expiryDate = iccCardAppexpiryDate.substring(6, 12);
        } else {
            expiryDate = iccCardAppexpiryDate;
        }
        // encTracks joins tracks 2 and 3 only.
        encTracks = encTrack2 + encTrack3;

        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", track1Length.trim());
        hashtable.put("track2Length", track2Length.trim());
        hashtable.put("track3Length", track3Length.trim());
        hashtable.put("encTracks", encTracks.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinBlock);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", encPAN);
        hashtable.put("iccdata", iccdata);
        hashtable.put("cardSquNo",cardSquNo);
        hashtable.put("iccCardAppexpiryDate",iccCardAppexpiryDate);
        hashtable.put("trackksn",trackksn);
        hashtable.put("pinKsn",pinKsn);


        return hashtable;
    }
    /**
     * POS identifier taken from the extra data of the last flagged TLV parse; onlineProcess clears
     * it before its own parse.
     */
    private String posId = "";
    /**
     * Turns a truncated record or a negative length into an empty table instead of an exception.
     */
    private Hashtable<String,String> parseTlvDataWithNewPin(boolean flag, String tlv){
        try {
            return decodeTlvDataWithNewPin(flag, tlv);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            AppLog.info("parseTlvDataWithNewPin: malformed tlv data");
            return new Hashtable<String,String>();
        }
    }

    /**
     * Picks the layout by encMode from the last result record: modes 0x00, 0x10, 0x26 and 0x30
     * return the raw TLV under "tlv", and 0x20, 0x11 and 0x17 go to the matching HexUtil parsers.
     * Any other mode uses the field walk of decodeTlvData, plus an optional C9 new-PIN block and a
     * card sequence number in which FF means none.
     */
    private Hashtable<String,String> decodeTlvDataWithNewPin(boolean flag, String tlv){
        Hashtable<String,String> hashtable = new Hashtable<String,String>();
        AppLog.info("Hashtable-anlysData:"+encMode);
        if(encMode == 0x0000 || encMode == 0x0010 || encMode == 0x0026 || encMode == 0x0030) {

            hashtable.put("tlv",tlv);
            return hashtable;
        }
        else if(encMode == 0x0020) {

            return HexUtil.parseTlvEncMode32(tlv);
        }else if(encMode == 0x0011) {

            return HexUtil.parseTlvEncMode17(tlv);
        }else if(encMode == 0x0017) {

            return HexUtil.parseTlvEncMode23(tlv);
        }

        String trackksn="";
        String pinKsn="";
        String formatID ="";
        String maskedPAN="";
        String expiryDate = "";
        String cardholderName="";
        String serviceCode ="";
        String track1Length ="";
        String track2Length ="";
        String track3Length ="";
        String encTracks ="";
        String encTrack1="";
        String encTrack2="";
        String encTrack3="";
        String pinBlock="";
        String trackRandomNumber="";
        String pinRandomNumber="";
        String psamNo ="";
        String encPAN="";
        String newPinBlock = "";

        byte []uc = HexUtil.hexToBytes(tlv);
        int countLen = uc.length;
        int index = 0;

        //iccdata[]
        int iccdataLen = HexUtil.bytesToInt(new byte[]{uc[index],uc[index+1]});
        index += 2;
        byte []iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc,index,iccdataarrs,0,iccdataLen);
        String iccdata = HexUtil.byteArray2Hex(iccdataarrs);
        index += iccdataLen;

        if(index >= countLen){
            hashtable.put("iccdata",iccdata);
            return hashtable;
        }

        //encTrack1 encTrack2 encTrack3
        byte[] arrs = null;
        //encTrack1[]
        index+=2;
        int encTrack1Len = uc[index++];
        arrs = new byte[encTrack1Len];
        System.arraycopy(uc,index,arrs,0,encTrack1Len);
        encTrack1 = HexUtil.byteArray2Hex(arrs);
        index += encTrack1Len;
        //encTrack2[]
        int encTrack2Len = uc[index++];
        arrs = new byte[encTrack2Len];
        System.arraycopy(uc,index,arrs,0,encTrack2Len);
        encTrack2 = HexUtil.byteArray2Hex(arrs);
        index += encTrack2Len;
        //encTrack3[]
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc,index,arrs,0,encTrack3Len);
        encTrack3 = HexUtil.byteArray2Hex(arrs);
        index += encTrack3Len;
        //FormatID String
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc,index,arrs,0,formatIDLen);
        formatID = new String(arrs);
        index += formatIDLen;
        //maskedPAN String
        int maskedPANLen = uc[index++];
        arrs = new byte[maskedPANLen];
        System.arraycopy(uc,index,arrs,0,maskedPANLen);
        maskedPAN = new String(arrs);
        index += maskedPANLen;
        //expiryDate String
        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc,index,arrs,0,expiryDateLen);
        expiryDate = new String(arrs);
        index += expiryDateLen;
        //serviceCode String
        int serviceCodeLen = uc[index++];
        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc,index,arrs,0,serviceCodeLen);
        serviceCode = new String(arrs);
        index += serviceCodeLen;
        //cardholderName String
        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc,index,arrs,0,cardHolderNameLen);
        cardholderName = new String(arrs);
        index += cardHolderNameLen;
        //pinBlock[]
        int pinBlockLen = uc[index++];
        arrs = new byte[pinBlockLen];
        System.arraycopy(uc,index,arrs,0,pinBlockLen);
        pinBlock = HexUtil.byteArray2Hex(arrs);
        index += pinBlockLen;
        //trackksn[]
        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc,index,arrs,0,trackksnLen);
        trackksn = HexUtil.byteArray2Hex(arrs);
        index += trackksnLen;
        //pinKsn[]
        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc,index,arrs,0,pinKsnLen);
        pinKsn = HexUtil.byteArray2Hex(arrs);
        index += pinKsnLen;
        //trackRandomNumber[]
        if(index < countLen) {
            int trackRandomNumberLen = uc[index++];
            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc,index,arrs,0,trackRandomNumberLen);
            trackRandomNumber = HexUtil.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }
        //pinRandomNumber[]
        if(index < countLen) {
            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc,index,arrs,0,pinRandomNumberLen);
            pinRandomNumber = HexUtil.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }

        //psamNo
        if(index < countLen) {
            int psamNoLen = uc[index++];
            arrs = new byte[psamNoLen];
            System.arraycopy(uc,index,arrs,0,psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;
        }
        if(index < countLen) {
            int t1Len = uc[index++];
            int t2Len = uc[index++];
            int t3Len = uc[index++];
            track1Length = t1Len + "";
            track2Length = t2Len + "";
            track3Length = t3Len + "";
        }
        //encPAN
        if(index < countLen) {
            int encPANLen = uc[index++];
            arrs = new byte[encPANLen];
            System.arraycopy(uc,index,arrs,0,encPANLen);
            encPAN = HexUtil.byteArray2Hex(arrs);
            index += encPANLen;
        }

        //optional C9 tag carrying a new pin block
        if(index < countLen) {
            // Both values are sign-extended, so 0xC9 matches as -55; any other byte is pushed back
            // so that it is read as the card-sequence field.
            int C9Tag = uc[index++];
            if(C9Tag != (byte)0xC9) {
                index--;
            }else {
                int C9Len = uc[index++];
                arrs = new byte[C9Len];
                System.arraycopy(uc,index,arrs,0,C9Len);
                newPinBlock = HexUtil.byteArray2Hex(arrs);
                index += C9Len;
            }
        }
        String cardSquNo = "";
        //cardSequence[]
        if(index < countLen) {
            int md5Len = uc[index++];
            if(md5Len == 1) {
                if(index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte []cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc,index,cardSquNoArrs,0,cardSquNoLen);
                    cardSquNo = HexUtil.byteArray2Hex(cardSquNoArrs);
                    // An FF sequence number means none and is stored as an empty string.
                    if("FF".equals(cardSquNo)) {
                        cardSquNo = "";
                    }
                    index += cardSquNoLen;
                }
            }else {
                index += md5Len;
                if(index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte []cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc,index,cardSquNoArrs,0,cardSquNoLen);
                    cardSquNo = HexUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }
        }
        String iccCardAppexpiryDate = "";
        if(index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte []iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc,index,iccCardAppexpiryDateArrs,0,iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = HexUtil.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }
        if(flag) {
            if(index < countLen) {
                int obuflen = countLen - index;
                byte [] obuf = new byte[obuflen];
                System.arraycopy(uc,index,obuf,0,obuflen);
                index += obuflen;

                Hashtable<String,String> resHash = HexUtil.parseExtraData(encMode,obuf);
                posId = resHash.get("posID");
            }else {
                posId = "";
            }
        }
        hashtable.put("posID",posId);
        if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
            expiryDate = iccCardAppexpiryDate.substring(6, 12);
        } else {
            expiryDate = iccCardAppexpiryDate;
        }
        encTracks = encTrack2 + encTrack3;

        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", track1Length.trim());
        hashtable.put("track2Length", track2Length.trim());
        hashtable.put("track3Length", track3Length.trim());
        hashtable.put("encTracks", encTracks.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinBlock);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", encPAN);
        hashtable.put("iccdata", iccdata);
        hashtable.put("cardSquNo",cardSquNo);
        hashtable.put("iccCardAppexpiryDate",iccCardAppexpiryDate);
        hashtable.put("trackksn",trackksn);
        hashtable.put("pinKsn",pinKsn);
        // newPinBlock is "" when the record has no C9 field.
        hashtable.put("newPinBlock",newPinBlock);

        return hashtable;
    }

    /**
     * True when the last decoded record carried a script result that the DF31 check did not clear.
     */
    protected boolean isIssScriptRes() {
        AppLog.info("issScriptRes: " +  issScriptResult);
        if(issScriptResult == null || "".equals(issScriptResult)) {
            return false;
        }
        return true;
    }

    /**
     * Console devices with a ready card exchange the APDU with the local card handler. Otherwise
     * the APDU goes to the reader with a 5 wait, and the reply holds a status byte (0 means no
     * data), an APDU length and a mask length. Status 0x11 adds 255 to both lengths and 0x12 to
     * the mask length only; the mask length decides how many bytes are returned, e.g. 12 05 03
     * gives 258.
     */
    protected String transmitIccApdu(String paras) {
        if(posService.isConsoleDevice() && posService.console.cardHandler.isCardReady()) {

            int [] cardApdu = posService.console.cardHandler.transmitApdu(HexUtil.prepareApdu(HexUtil.hexToBytes(paras)));
            if(cardApdu == null || cardApdu.length == 0) {
                return "";
            }
            return HexUtil.byteArray2Hex(HexUtil.intsToBytes(cardApdu));
        }
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                112,
                5,
                HexUtil.hexToBytes(paras));
        posService.channel.sendCommand(cmd);
        resp = posService.channel.receiveCommandResult(5);
        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return "";
        }

        AppLog.debug("icc_transmit read: " + resp.length() + " bytes");
        int index = 0;
        int re = HexUtil.bytesToInt(new byte[]{resp.getByte(index++)});
        if(re == 0){
            return "";
        }
        int apduLen = HexUtil.bytesToInt(new byte[]{resp.getByte(index++)});
        int apduMaskLen = HexUtil.bytesToInt(new byte[]{resp.getByte(index++)});
        if(re == 0x11) {
            apduLen = apduLen + 255;
            apduMaskLen = apduMaskLen + 255;
        }else if(re == 0x12) {
            apduMaskLen = apduMaskLen + 255;
        }
        String apdu = HexUtil.byteArray2Hex(resp.copyBytes(index,apduMaskLen));
        return apdu;
    }

    //icc_get_tag
    protected String getTagValue(byte []aData) {
        // Returns the kernel's value for the given tag bytes as hex.
        byte []ret = A01Kernel.getInstance().java_get_tag(aData);
        return HexUtil.byteArray2Hex(ret);
    }

    /**
     * Both paths return the same fixed hex on success, and "" is returned only when the reader
     * check fails.
     */
    protected String powerOffCard(String paras) {
        if(posService.isConsoleDevice() && posService.console.cardHandler.isCardReady()) {
            posService.console.closeCard();
            return "1122";
        }
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                128,
                10,
                HexUtil.hexToBytes(paras));
        posService.channel.sendCommand(cmd);
        resp = posService.channel.receiveCommandResult(10);
        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return "";
        }
        return "1122";
    }

    protected String resetIcc(String paras) {
        // On console devices a failed reset is tried once more before "" is returned. The reader
        // reply is a status byte (0 means failure), 10 bytes that are read but not returned, an
        // ATR length and a mask length; the mask length decides how many ATR bytes go back as hex.
        if(posService.isConsoleDevice() && posService.console.cardHandler.isCardReady()) {

            int []cardATR =  posService.console.cardHandler.resetCard();
            if (cardATR.length == 0) {
                AppLog.debug("reset fail ");
                cardATR = posService.console.cardHandler.resetCard();
            }
            if (cardATR.length != 0) {
                byte [] s = HexUtil.intsToBytes(cardATR);
                return HexUtil.byteArray2Hex(s);
            }
            return "";
        }
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(
                22,
                96,
                10,
                HexUtil.hexToBytes(paras));
        posService.channel.sendCommand(cmd);
        resp = posService.channel.receiveCommandResult(10);
        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return "";
        }else{
            int index = 0;

            int re = resp.getByte(index++);
            if(re == 0){
                return "";
            }else{
                String vr = HexUtil.byteArray2Hex(resp.copyBytes(index,10));
                index += 10;
                int atrlen = resp.getByte(index++);
                int atrMaskLen = resp.getByte(index++);
                String atr = HexUtil.byteArray2Hex(resp.copyBytes(index,atrMaskLen));
                return atr;
            }
        }
    }

    /**
     * Console devices with a ready card get the packet from the kernel's
     * java_get_packet_emv_online_data; other setups send a frame and return the whole reply as
     * hex, with a failed check or an empty reply giving "".
     */
    protected String encryptOnlineDataHex(String paras) {

        if(posService.isConsoleDevice() && posService.console.cardHandler.isCardReady()) {

            AppLog.debug("emv_online_data_encrypt: " + paras);
            byte []arrs = A01Kernel.getInstance().java_get_packet_emv_online_data(HexUtil.hexToBytes(paras));
            return HexUtil.byteArray2Hex(arrs);
        }
        CommandFrame cmd = null;
        ParsedFrame resp = null;
        cmd = new CommandFrame(22, 51, 10, HexUtil.hexToBytes(paras));
        posService.channel.sendCommand(cmd);
        resp = posService.channel.receiveCommandResult(10);
        boolean ok = posService.checkResponse(resp);
        if (!ok) {
            return "";
        }

        if(resp.length() == 0) {
            return "";
        }

        String str = HexUtil.byteArray2Hex(resp.copyBytes(0, resp.length()));

        return str;
    }

    /**
     * Asks the reader to check the PIN from the three-byte request. A failed check gives -3; a
     * reply of 255 or 238 (FF or EE) is written twice into the kernel as the PIN and also gives
     * -3; 254 gives -2; any other value is returned as the reader sent it.
     */
    protected int verifyEmvPin(String paras) {

        CommandFrame cmd = null;
        ParsedFrame resp = null;

        cmd = new CommandFrame(16,114,30,HexUtil.hexToBytes(paras));

        posService.channel.sendCommand(cmd);

        resp = posService.channel.receiveCommandResult(30);

        boolean ok = posService.checkResponse(resp);
        if(!ok){
            return -3;
        }

        int ret = HexUtil.bytesToInt(resp.copyBytes(0,1));
        if(ret == 255 || ret == 238) {

            byte []ob = new byte[2];
            ob[0] = (byte) ret;
            ob[1] = (byte) ret;
            A01Kernel.getInstance().java_set_emv_pin(ob,2);
            ret = -3;
        }else if(ret == 254) {

            ret = -2;
        }

        return ret;
    }

    /**
     * Blocks until the UI answers the PIN request, then returns the PIN length, 0 for the EMPTYPIN
     * sentinel, -2 for an empty PIN with SET, or -3 for CANCEL or any other state. A dead session
     * returns -3 before anything is shown; otherwise PIN_OK and PROCESSING are shown, even after a
     * cancel.
     */
    protected int requestEmvL2Pin() {
        AppLog.info("<<<<<<<<<<<<excute start: get_app_emv_l2_pin");
        // Writes the field directly and does not reset it on return; only the assignment after the
        // wait puts it back to WAITING.
        tradeState = TradeState.WAITING;
        posService.onRequestSetPin();
        // No timeout: the wait ends only when another thread sets SET or CANCEL.
        while (tradeState == TradeState.WAITING) {
            try {
                Thread.sleep(waitInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int ret = 0;

        String emvPin = posService.getPinValue();

        if(tradeState == TradeState.CANCEL) {
            ret = -3;
        }else if(tradeState == TradeState.SET) {

            if(emvPin != null && !"".equals(emvPin)) {

                if("EMPTYPIN".equals(emvPin)) {
                    ret = 0;
                }else {
                    ret = emvPin.length();
                }
            }else {
                ret = -2;
            }
        }else {
            ret = -3;
        }
        tradeState = TradeState.WAITING;

        if(!posService.isSessionAlive()){
            return -3;
        }
        posService.onRequestDisplay(QPOSService.Display.PIN_OK);
        posService.onRequestDisplay(QPOSService.Display.PROCESSING);

        return ret;
    }
}
