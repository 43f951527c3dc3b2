/*
 * Runs a chip-card EMV transaction for a QPOSService host. It works either through the native
 * A01Kernel or by exchanging ApduCommand packets with a reader over a PosChannel. In kernel mode,
 * startEmvTransaction runs the kernel on the calling thread while an EmvStatusWorker thread polls
 * the kernel status byte, serves each request and writes replies into the kernel's shared temp
 * buffer. In device mode it walks the reader's replies in order: app choice, card number, PIN, RSA
 * PIN exchange, pinpad, events, then the outcome record from analysisEmvResult. Host input arrives
 * through tradeState and emvOnlineData, which the wait loops poll.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import com.gardazo.xpos.utils.CryptoUtils;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvProcessor {

    /**
     * The host service that receives most callbacks; its inner pos field is the PosChannel that
     * the transmit, reset, power-off, encrypt and PIN-check commands are sent on.
     */
    private QPOSService pos;
    /**
     * Hand-off flag with the host. Wait loops set WAITING, fire a request callback, then sleep
     * until the host calls setState with SET or CANCEL. Each loop resets it to WAITING afterwards
     * so the next wait starts clean.
     */
    protected EmvTradeState tradeState = EmvTradeState.WAITING;
    /**
     * Hex string the host supplies after an online request. runOnlineFlow, goOnlineRequest and
     * syncGoOnline read it. The non-quick path of runOnlineFlow clears it before asking the host,
     * so an earlier reply is not sent again there.
     */
    private String emvOnlineData = "";

    /**
     * Sleep step in milliseconds for the host wait loops. It is static, so changing it affects
     * every instance. At 30 ms, the 2050-iteration cap on app choice in startEmvTransaction allows
     * at least about 61.5 seconds.
     */
    protected static int waitIntervalMs = 30;
    /**
     * Hex of the issuer script result from the last parsed outcome record. analysisEmvResult
     * writes it. handleOnlineResultCode and syncGoOnline blank it unless iccData starts with DF31.
     * isIssScriptRes reports whether it is non-empty.
     */
    private String issScriptRes = "";
    /**
     * Helper that runs the RSA-protected PIN exchange through changePin in the 0x31/0x32 branch of
     * startEmvTransaction.
     */
    private EmvPinHandler onlineSession;


    /**
     * Compared by string equality with the hex renderings of the transResult and packType bytes
     * from analysisEmvResult, so a byte 0x03 matches TAG_03.
     */
    private static final String TAG_01 = "01";
    private static final String TAG_02 = "02";
    private static final String TAG_03 = "03";
    private static final String TAG_04 = "04";
    private static final String TAG_05 = "05";
    private static final String TAG_06 = "06";
    private static final String TAG_07 = "07";
    private static final String TAG_08 = "08";

    private static final String COMMAND_22 = "22";
    private static final String COMMAND_21 = "21";

    private static final String RESULT_01 = "01";
    private static final String RESULT_02 = "02";
    private static final String RESULT_03 = "03";
    private static final String RESULT_04 = "04";
    private static final String RESULT_05 = "05";
    private static final String RESULT_06 = "06";

    /**
     * Request codes carried in the native kernel's status byte. The kernel sets one of POWER_ON
     * through ENCRYPT_ONLINE, and EmvStatusWorker serves it and then sets STATE_DONE. STATE_IDLE
     * is written first so each request is served once.
     */
    private static final byte STATE_IDLE = (byte) 0x00;
    private static final byte STATE_POWER_ON = (byte) 0x01;
    private static final byte STATE_POWER_OFF = (byte) 0x02;
    private static final byte STATE_ICC_TRANSMIT = (byte) 0x03; /** transmit apdu */
    private static final byte STATE_GET_PIN = (byte) 0x04;
    /** get select app from L2 */
    private static final byte STATE_SELECT_APP = (byte) 0x05;
    /** get card number from L2 */
    private static final byte STATE_CARD_NO = (byte) 0x06;
    private static final byte STATE_SAVE_WATER = (byte) 0x07;
    private static final byte STATE_GO_ONLINE = (byte) 0x08;
    private static final byte STATE_GO_ONLINE_RESULT = (byte) 0x09;
    private static final byte STATE_ICC_EXCEPTION = (byte) 0x0A;
    private static final byte STATE_NODATA_PACKET = (byte) 0x0B;
    private static final byte STATE_ENCRYPT_ONLINE = (byte) 0x0C;

    private static final byte STATE_DONE = (byte) 0x0D;


    protected String getEmvOnlineData() {
        return emvOnlineData;
    }

    /**
     * The host sets the online reply here before moving tradeState out of WAITING; runOnlineFlow
     * and syncGoOnline read it after that.
     */
    protected void setEmvOnlineData(String emvOnlineData) {
        this.emvOnlineData = emvOnlineData;
    }

    protected EmvTradeState getState() {
        return tradeState;
    }

    /**
     * Called by the host to answer a pending request; any state other than WAITING releases the
     * wait loops below.
     */
    protected void setState(EmvTradeState emvTradeState) {
        tradeState = emvTradeState;
    }


    /**
     * WAITING means the host has not answered yet; SET and CANCEL are the two answers. The PIN
     * paths map SET to pin mode 01 and CANCEL to 00.
     */
    protected enum EmvTradeState {
        CANCEL, SET,
        //default
        WAITING,
    }

    /**
     * Wraps the host service and builds the PIN-exchange helper over the same service; no thread
     * starts until a transaction begins.
     */
    protected EmvProcessor(QPOSService service) {
        pos = service;
        onlineSession = new EmvPinHandler(service);
    }

    private QPOSService getQposService() {
        return pos;
    }


    /**
     * Copies the first inBufSize bytes of the kernel buffer, sends them as hex to
     * encryptOnlineCommand and returns the decoded reply. A null or empty reply gives an empty
     * array, so the worker writes a zero-length buffer back.
     */
    private byte[] encryptOnlineData(byte[] inBuf, int inBufSize) {
        byte[] copy = new byte[inBufSize];
        System.arraycopy(inBuf, 0, copy, 0, inBufSize);
        String res = encryptOnlineCommand(ByteUtil.byteArray2Hex(copy));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            byte[] data = ByteUtil.hexStringToBytes(res);
            return data;
        }
    }


    /**
     * Resets the card through resetCard and returns the answer-to-reset bytes decoded from hex, or
     * an empty array when no answer came back.
     */
    private byte[] powerOnIcc(byte[] outBuf, int outBufSize) {
        PosLogger.logWarning("[DoEmvApp]__icc_card_power_on");
        String res = resetCard("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            byte[] data = ByteUtil.hexStringToBytes(res);
            return data;
        }
    }


    /**
     * Powers the card off. powerOffCard returns a fixed non-empty hex marker on success and an
     * empty string on failure, so the result is either a short non-empty array or an empty one.
     */
    public byte[] powerOffIcc(byte[] outBuf, int outBufSize) {
        PosLogger.logWarning("[DoEmvApp] __icc_card_power_off");
        String res = powerOffCard("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            byte[] data = ByteUtil.hexStringToBytes(res);
            return data;
        }
    }


    /**
     * Sends the whole pinData array as one APDU through transmitApdu, whatever inDataSize says,
     * and returns the card's reply bytes or an empty array on failure.
     */
    private byte[] transmitIcc(byte[] pinData, int inDataSize) {
        PosLogger.logWarning("[DoEmvApp] __icc_data_transmit: " + inDataSize + " bytes");
        String res = transmitApdu(ByteUtil.byteArray2Hex(pinData));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[]{};
        } else {
            byte[] data = ByteUtil.hexStringToBytes(res);
            return data;
        }
    }


    /**
     * Gets the cardholder PIN for the kernel. Communication mode 1 asks the reader through
     * checkEmvPin. Mode 2, or console mode with a card present, asks the host through
     * waitForPinEntry and loads the result into the kernel. Any other mode returns 6 without
     * prompting anyone.
     */
    private int getEmvPin(int inputPinType, int pinMaxLen, int inputPinLastErr) {
        A01Kernel a01 = A01Kernel.getInstance();
        QPOSService service = getQposService();
        if (service.getCommunicationMode() == 1) {
            // Each int is narrowed to one byte. For example, type 1, max length 12 and last error
            // 0 become hex 010C00 for checkEmvPin.
            byte[] temp = new byte[3];
            temp[0] = (byte) inputPinType;
            temp[1] = (byte) pinMaxLen;
            temp[2] = (byte) inputPinLastErr;
            int r = checkEmvPin(ByteUtil.byteArray2Hex(temp));
            return r;
        } else if (service.getCommunicationMode() == 2 || (pos.isConsoleMode() && pos.console.iccReader.isCardPresent())) {
            // Kernel PIN record: byte 0 holds the digit count and the ASCII digits follow. The
            // loop zeroes all 16 bytes before use.
            byte[] pin = new byte[16];
            for (int i = 0; i < pin.length; i++) {
                pin[i] = 0;
            }
            int ret = waitForPinEntry();
            if (ret < 0) {
                // Cancel (-3) is also written to the kernel as EE EE with length 2. Other negative
                // results, such as -2 for an empty entry, return without touching the kernel PIN.
                if (ret == -3) {
                    pin[0] = (byte) 0xee;
                    pin[1] = (byte) 0xee;
                    a01.java_set_emv_pin(pin, 2);
                }
                return ret;
            }
            byte[] pins = service.getInputPin().getBytes();

            // For PIN 1234 the record becomes 04 31 32 33 34 with length 5, and the raw digits
            // also go into the shared temp buffer. With EMPTYPIN, ret is 0, so only the single
            // zero length byte is sent.
            pin[0] = (byte) ret;
            System.arraycopy(pins, 0, pin, 1, ret);

            a01.java_set_emv_pin(pin, ret + 1);
            a01.java_set_jni_temp_buf(pins, ret);
            return ret;

        }

        return (int) 0x6;

    }


    /**
     * Parses the kernel's app list, asks the host to choose and waits with no iteration cap,
     * unlike the 2050 cap in startEmvTransaction. The chosen index goes to the kernel only while
     * the trade is still active; 0 is returned either way.
     */
    private int selectEmvApp(byte[] ibuf, int ibufLen, int timeout) {

        PosLogger.logWarning("__get_select_emv_app_result: ");


        // List layout: a count byte, then for each app two skipped bytes, a length byte and that
        // many name bytes. For example, 01 xx xx 03 41 42 43 yields one entry, ABC.
        ArrayList<String> appList = new ArrayList<String>();
        int index = 0;
        int appCount = ibuf[index++];
        for (int i = 0; i < appCount; i++) {
            index++;
            index++;
            int app1Len = ibuf[index++];
            byte[] appbb = new byte[app1Len];
            System.arraycopy(ibuf, index, appbb, 0, app1Len);
            String app1 = new String(appbb);
            index += app1Len;
            appList.add(i, app1);
        }

        QPOSService service = getQposService();
        setState(EmvTradeState.WAITING);
        service.onRequestSelectEmvApp(appList);
        // Spins until the host answers through setState; the waitIntervalMs sleep keeps this from
        // busy-waiting.
        while (getState() == EmvTradeState.WAITING) {
            try {
                EmvProcessor emvProcessor = service.emvProcessor;
                Thread.sleep(waitIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // Reset so the next wait starts from WAITING. The trade-active check then catches a trade
        // that was stopped while this loop waited.
        setState(EmvTradeState.WAITING);
        if (!service.isTradeActive()) {
            return 0;
        }

        A01Kernel a01 = A01Kernel.getInstance();
        a01.java_set_emv_app(service.getSelectedAppIndex());
        return 0;

    }


    /**
     * Turns the kernel's card-number bytes into a string with the platform charset and hands it to
     * onGetCardNoResult.
     */
    private int getCardNo(byte[] outBuf, int outBufSize) {
        byte[] cardNoa = new byte[outBufSize];
        System.arraycopy(outBuf, 0, cardNoa, 0, outBufSize);
        String cardNo = new String(cardNoa);
        pos.onGetCardNoResult(cardNo);
        return 0;

    }

    private void emptyHandler() {
    }

    private void emptyReservedHandler() {
    }


    private void emptySpareHandler() {
    }

    /**
     * Passes the kernel's record to handleOnlineResultCode, which parses it with analysisEmvResult
     * and fires the matching outcome callbacks; always returns 0.
     */
    private int saveEmvWater(byte[] buffer, int len) {

        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        handleOnlineResultCode(temp);
        return 0;
    }

    /**
     * Runs handleGoOnline on the kernel's outcome record. For an online outcome that ends in
     * runOnlineFlow, which waits for the host's reply in emvOnlineData. That hex is then decoded
     * and returned, so the worker can hand it to the kernel.
     */
    private byte[] goOnlineRequest(byte[] buff, int len) {

        byte[] aD = new byte[len];
        System.arraycopy(buff, 0, aD, 0, len);
        handleGoOnline(aD);
        byte[] aData = ByteUtil.hexStringToBytes(getEmvOnlineData());
        return aData;

    }

    /**
     * Handles the kernel's post-online record and returns the same bytes, so the worker writes an
     * unchanged copy back into the temp buffer.
     */
    private byte[] goOnlineResult(byte[] buff, int len) {

        byte[] data = new byte[len];
        System.arraycopy(buff, 0, data, 0, len);
        handleOnlineResultCode(data);
        return data;
    }

    /**
     * Reports a card exception in a fixed order: display TRANSACTION_TERMINATED, pass the data as
     * hex, then result TERMINATED. It returns olen, which the worker uses as the reply length.
     */
    private int reportIccException(int type, byte[] buff, int olen) {
        QPOSService service = getQposService();
        service.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
        byte[] data = new byte[olen];
        System.arraycopy(buff, 0, data, 0, olen);
        service.onEmvICCExceptionData(ByteUtil.byteArray2Hex(data));
        service.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
        return olen;
    }

    private int passThroughIccData(int type, int forceAccept, byte[] buff, int olen) {
        return olen;
    }

    /**
     * Maps a kernel end code to host callbacks; 0x33 shows the terminated display and reports
     * TERMINATED, and codes not listed fire nothing. The code itself is returned as the buffer
     * length the worker writes back.
     */
    private int makeNoDataPacket(int result) {
        QPOSService service = getQposService();
        switch (result) {
            case 0x28: //user cancel
                service.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                service.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            case 0x31: //not emv card
            {
                service.onDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
            }
            break;


            case 0x33:
            {
                service.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                service.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
            }
            break;


            case 0x44: // no emv app
            {
                service.onRequestTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
            }
            break;

            case 0x45: // app select error
                service.onRequestTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;

            case 0x46://capk data error
                service.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;

            default:
                break;
        }
        if (result == 0x46) {
            service.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);

        }
        return result;
    }


    /**
     * Loop condition for EmvStatusWorker. It is set true before the worker starts and false after
     * java_a01kernel_release, so the worker exits within about one poll interval once the kernel
     * is done.
     */
    private boolean running = true;
    /**
     * Last decrypted PIN-exchange fields: RandomData, AESKey, PAN, isOnlinePin, ResetTimes and
     * pinTryLimit. The same table is published to EmvPinHandler.pinInfo and the host.
     */
    private Hashtable<String, String> resultTable;


    /**
     * Polls the kernel status about every millisecond. For each request it writes STATE_IDLE
     * first, runs the handler on the temp buffer, and writes the reply or a length into the temp
     * buffer. Only then does it set STATE_DONE, so the reply is in place before the status
     * changes. Any exception ends the loop and the thread.
     */
    private class EmvStatusWorker implements Runnable {
        @Override

        public void run() {
            try {

                A01Kernel a01 = A01Kernel.getInstance();
                while (running) {
                    int status = a01.java_get_emv_status();
                    switch (status) {
                        case STATE_POWER_ON:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            // The reply is the raw answer-to-reset; an empty array means the reset
                            // failed.
                            byte[] r = powerOnIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] power on: " + ByteUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(STATE_DONE);
                            break;

                        }

                        case STATE_POWER_OFF:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            byte[] r = powerOffIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            a01.java_set_jni_temp_buf(r, r.length);

                            a01.java_set_emv_status(STATE_DONE);
                            break;
                        }

                        case STATE_ICC_TRANSMIT:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            byte[] r = transmitIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            // The card's reply replaces the command in the temp buffer;
                            // transmitApdu failures come back as an empty array.
                            PosLogger.logWarning("[doEmvApp] icc_transmit: " + r.length + " bytes");
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;
                        case STATE_GET_PIN:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            final byte[] arr = a01.java_get_jni_temp_buf();
                            // Temp buffer bytes 0 to 2 are PIN type, max length and last error,
                            // the same three bytes getEmvPin forwards in mode 1.
                            int ret = getEmvPin(arr[0], arr[1], arr[2]);
                            PosLogger.logWarning("[doEmvApp] get_emv_pin: " + ret);
                            // Only failures are written back, as an empty buffer with the negative
                            // code as its length. On success the buffer stays as getEmvPin left
                            // it, which in mode 2 holds the ASCII digits.
                            if (ret < 0) {
                                a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            }
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;
                        case STATE_SELECT_APP:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            // The return value, always 0, goes back as the buffer length with no
                            // data.
                            int ret = selectEmvApp(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len(), 30);
                            PosLogger.logWarning("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;


                        case STATE_CARD_NO:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            int ret = getCardNo(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;

                        case STATE_SAVE_WATER:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            int ret = saveEmvWater(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] __save_emv_water: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;

                        case STATE_GO_ONLINE: {

                            a01.java_set_emv_status(STATE_IDLE);
                            // The decoded host reply from emvOnlineData becomes the buffer, so the
                            // kernel receives what the host set while runOnlineFlow waited.
                            byte[] r = goOnlineRequest(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] __go_online: " + ByteUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;

                        case STATE_GO_ONLINE_RESULT:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            byte[] r = goOnlineResult(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] __go_online_result: " + ByteUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);

                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;

                        case STATE_ICC_EXCEPTION:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            // Byte 0 is the exception type and the rest is data. For example, 02
                            // 6A 82 gives type 2 and two data bytes.
                            final byte[] resp = a01.java_get_jni_temp_buf();
                            final int len = resp.length;
                            int type = resp[0];
                            byte[] buff = new byte[len - 1];
                            System.arraycopy(resp, 1, buff, 0, len - 1);
                            int ret = reportIccException(type, buff, len - 1);
                            PosLogger.logWarning("[doEmvApp] __emv_icc_exception: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);

                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;


                        case STATE_NODATA_PACKET:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            // Only byte 0 of the temp buffer is read; it is the end code that
                            // makeNoDataPacket maps.
                            int ret = makeNoDataPacket(a01.java_get_jni_temp_buf()[0]);
                            PosLogger.logWarning("[doEmvApp] __host_make_nodata_packet: " + ret);
                            a01.java_set_jni_temp_buf(new byte[]{}, ret);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;


                        case STATE_ENCRYPT_ONLINE:
                        {
                            a01.java_set_emv_status(STATE_IDLE);
                            // The packed online data replaces the buffer; it is empty when the
                            // reader or kernel gave nothing back.
                            byte[] r = encryptOnlineData(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            PosLogger.logWarning("[doEmvApp] __emv_online_data_encrypt: " + ByteUtil.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(STATE_DONE);
                        }
                        break;

                        default:
                            break;
                    }

                    try {
                        // One-millisecond pause between polls. Interruptions are ignored, and the
                        // loop goes on while running is true.
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }

                }
                PosLogger.logWarning("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                PosLogger.logDebug("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * Runs one chip transaction to completion on the calling thread. Console mode or communication
     * mode 1 or 2 takes the native kernel path and returns when the kernel finishes. Any other
     * mode drives the reader command by command. Nothing is returned: results reach the host only
     * through callbacks.
     */
    protected void startEmvTransaction(String tradeAmount, String tradeType, String terminalTime, String currencyCode, PosChannel pos, String cashbackAmount) {
        if (!this.pos.isTradeActive()) {
            this.pos.onError(QPOSService.Error.TIMEOUT);
            return;
        }
        try {
            String rf = "";
            // Kernel path. An empty reply from the reader aborts with TIMEOUT. Console mode has no
            // reader to ask and uses the fixed value 0008.
            if (this.pos.isConsoleMode() || this.pos.getCommunicationMode() == 1 || this.pos.getCommunicationMode() == 2) {
                if (!this.pos.isConsoleMode()) {
                    /* get info: data encryption mode config */
                    rf = sendCommandForHex(pos, "00");
                    if (rf == null || "".equals(rf)) {
                        this.pos.onError(QPOSService.Error.TIMEOUT);
                        return;
                    }
                } else {
                    rf = "0008";
                }
                A01Kernel a01 = A01Kernel.getInstance();
                PosLogger.logWarning("a01 jni init ok");
                byte[] bss = ByteUtil.hexStringToBytes(rf);
                // Only the first two bytes of the config reach the kernel.
                a01.java_set_data_encryption_mode(bss, 2);


                int ret = 0;
                // A negative result from either init call ends the trade silently, with no
                // callback.
                ret = a01.java_initializeEMVFile();
                if (ret < 0) {
                    return;
                }
                ret = a01.java_initializeEMVOper();
                if (ret < 0) {
                    return;
                }

                a01.java_initEMVSession();

                // Only START_WITH_FORCE_ONLINE sets the flag; every other option, force-PIN ones
                // included, runs as a plain start.
                if (this.pos.getEmvOption() == QPOSService.EmvOption.START) {
                    a01.java_set_start_with_force_online(0);
                } else if (this.pos.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                    a01.java_set_start_with_force_online(1);
                } else {
                    a01.java_set_start_with_force_online(0);
                }

                // The first byte of the tradeType hex becomes the kernel transaction type; for
                // example, "00" gives 0.
                int transType = ByteUtil.hexStringToBytes(tradeType)[0];

                // FF is appended to the terminal time, as sendStartPacket does for amounts of up
                // to 8 digits.
                byte[] adTime = ByteUtil.hexStringToBytes(terminalTime + "FF");
                a01.java_set_trans_datatime(adTime, adTime.length);

                // The amount is left-padded with F to 8 hex digits, or to 12 when it is longer
                // than 8. For example, "1000" becomes FFFF1000 (4 bytes), and a 10-digit amount
                // gets two F digits for 6 bytes. An empty amount gives FFFFFFFF.
                String aStr = tradeAmount != null && tradeAmount.length() > 8 ? "FFFFFFFFFFFF" : "FFFFFFFF";
                int len = 0;
                if (tradeAmount != null && !"".equals(tradeAmount)) {
                    len = tradeAmount.length();
                }
                String amountStr = aStr.substring(0, aStr.length() - len);

                byte[] adAmt = ByteUtil.hexStringToBytes(amountStr + tradeAmount);
                a01.java_set_amount(adAmt, adAmt.length);

                String cur = "";
                // A three-digit currency code gets a leading 0 so it packs into two bytes; for
                // example, 123 becomes 0123.
                if (currencyCode.length() == 3) {
                    cur = "0" + currencyCode;
                } else {
                    cur = currencyCode;
                }
                a01.java_set_trans_currency_code(ByteUtil.hexStringToBytes(cur), 2);


                PosLogger.logWarning("a01kernel inti start： " + this.pos);
                // Status is set to IDLE first so a leftover code is not served. The worker is
                // started before java_a01kernel_init and java_startEmvApp, which runs on this
                // thread and is served through the status byte.
                running = true;
                a01.java_set_emv_status(STATE_IDLE);
                Thread thread = new Thread(new EmvStatusWorker());
                thread.start();
                a01.java_a01kernel_init();
                PosLogger.logWarning("java_startEmvApp start>>>>>>>>>");
                a01.java_startEmvApp(transType);
                PosLogger.logWarning("java_startEmvApp end");
                // Release happens only after java_startEmvApp returns. running is cleared
                // afterwards so the worker stops polling, and console mode closes the card reader.
                a01.java_a01kernel_release();
                running = false;
                PosLogger.logWarning("java_a01kernel_release end");
                if (this.pos.isConsoleMode()) {
                    this.pos.console.closeIcc();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;

        }


        // Device path: clears the script result from any earlier trade before sending the start
        // packet.
        issScriptRes = "";
        PosResponse response = null;
        boolean f = false;
        response = sendStartPacket(pos, this.pos.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        f = this.pos.checkResponse(response);
        if (!f) {
            return;
        }

        PosLogger.logDebug("emv uc result==" + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
        PosLogger.logDebug("uc.result()" + response.result());

        // Result 0x02 asks for an app choice. The loop repeats while the reply to the chosen index
        // is again 0x02.
        while (response.result() == 0x02) {
            PosLogger.logDebug("select emv app");
            PosLogger.logDebug("1630:" + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = response.length();
            PosLogger.logDebug("alllen = " + allLen);
            int index = 0;
            int appCount = response.getByte(index++);
            PosLogger.logDebug("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index++;
                index++;
                int app1Len = response.getByte(index++);
                String app1 = new String(response.getBytes(index, app1Len));
                index += app1Len;
                appList.add(i, app1);
            }
            setState(EmvTradeState.WAITING);
            this.pos.onRequestSelectEmvApp(appList);
            int count = 0;
            // Gives up after more than 2050 sleeps of waitIntervalMs, about 61.5 seconds at 30 ms,
            // by stopping the trade. The check below then reports APP_SELECT_TIMEOUT.
            while (getState() == EmvTradeState.WAITING) {
                if (count > 2050) {
                    this.pos.setTradeRunning(false);
                    break;
                }
                try {
                    Thread.sleep(waitIntervalMs);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // An inactive trade ends the flow; APP_SELECT_TIMEOUT is raised only when the loop hit
            // its cap.
            if (!this.pos.isTradeActive()) {
                if (count > 2050) {
                    this.pos.onError(QPOSService.Error.APP_SELECT_TIMEOUT);
                }
                return;
            }

            PosLogger.logDebug("select emv app getEmvTradeState()= " + getState());
            setState(EmvTradeState.WAITING);
            if (!this.pos.isTradeActive()) {
                return;
            }

            // The chosen index comes from the host through getSelectedAppIndex.
            response = sendSelectedAppIndex(pos, this.pos.getSelectedAppIndex());
            f = this.pos.checkResponse(response);
            if (!f) {
                return;
            }
        }

        PosLogger.logDebug("doemvapp: log");
        // Command code 0x43 carries the card number; the reader then waits for a keep-run decision
        // from the host.
        if (response.commandCode() == 0x43) {
            String cardNo = new String(response.getBytes(0, response.length()));
            this.pos.onGetCardNoResult(cardNo);

            int timeCou = 0;

            // Polls getKeepRunStu up to 3000 times with 1 ms sleeps, so at least about 3 seconds.
            // A status of 1 continues and sends the reader 1. A status of 0 keeps waiting. Any
            // other value sends the reader 0 and stops. The status is reset to 0 on each exit, so
            // the next card starts from waiting.
            while (timeCou < 3000) {
                if (this.pos.getKeepRunStu() == 1) {
                    PosLogger.logDebug("getKeepRunStu:" + this.pos.getKeepRunStu() + "继续运行");
                    response = this.pos.sendKeepRunResult(pos, 1);
                    this.pos.setKeepRunStu(0);
                    break;
                } else if (this.pos.getKeepRunStu() == 0) {//loop
                    PosLogger.logDebug("getKeepRunStu:等待");
                } else {
                    response = this.pos.sendKeepRunResult(pos, 0);
                    PosLogger.logDebug("getKeepRunStu:" + this.pos.getKeepRunStu() + "退出");
                    this.pos.setKeepRunStu(0);
                    return;
                }
                timeCou++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Timed out: the reader is told not to continue, and the trade ends with no host
            // callback here.
            if (timeCou >= 3000) {
                PosLogger.logDebug("getKeepRunStu:" + this.pos.getKeepRunStu() + "超时退出");
                response = this.pos.sendKeepRunResult(pos, 0);
                this.pos.setKeepRunStu(0);
                return;
            }
            PosLogger.logInfo("====cardNo====" + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
            f = this.pos.checkResponse(response);
            if (!f) {
                return;
            }
        }

        boolean isPin = false;
        // Result 0x0a asks for a PIN typed on the host. RSA PIN mode is turned off, and the PIN
        // goes to the reader through sendPinBlock. The loop repeats while the reader asks again.
        while (response.result() == 0x0a) {
            /** Waiting for password input */
            this.pos.setRsaPinMode(false);
            PosLogger.logDebug("<<<<<<<<<<<<excute start: doEmvApp");
            isPin = true;
            setState(EmvTradeState.WAITING);
            this.pos.onRequestSetPin(); /** 请求密码 */
            while (getState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(waitIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            PosLogger.logDebug("set emv pin getEmvTradeState()= " + getState());
            // CANCEL maps to pin mode 00 and SET to 01. The EMPTYPIN sentinel below overrides both
            // with FF and an empty PIN.
            String pinMode = "00";
            if (getState() == EmvTradeState.CANCEL) {
                pinMode = "00";
            } else if (getState() == EmvTradeState.SET) {
                pinMode = "01";
            }
            setState(EmvTradeState.WAITING);

            String pin = this.pos.getInputPin(); /** get set content */

            // The host's copy is cleared right after reading, and the local reference is blanked
            // once the block is sent.
            this.pos.clearInputPin();

            if (pin != null && (!"".equals(pin)) && pin.equals("EMPTYPIN")) {
                pinMode = "FF";
                pin = "";
            }

            response = sendPinBlock(pos, pinMode, pin);
            pin = "";
            PosLogger.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            f = this.pos.checkResponse(response);
            if (!f) {
                PosLogger.logDebug(">>>>>>>>>set emv pin failed");
                return;
            }
        }

        // Results 0x31 (online PIN) and 0x32 start an RSA-protected PIN exchange. The loop repeats
        // while the reader keeps returning either code and breaks on anything else.
        while (true) {
            if (response.result() == 0x31 || response.result() == 0x32) {
                this.pos.setRsaPinMode(true);
                PosLogger.logInfo("uc = " + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));

                // Reply layout: a 2-byte key length, the key bytes, a 1-byte offline-PIN length, a
                // try-limit byte only when that length is non-zero, a 2-byte exponent length, then
                // the exponent. For example, a key length of 0x0100 means 256 key bytes, so the
                // next field starts at offset 258.
                int publicKeyLen = ByteUtil.bytesToInt(response.getBytes(0, 2));
                String publicKey = ByteUtil.byteArray2Hex(response.getBytes(2, publicKeyLen));
                int indexA = 0;

                indexA += (publicKeyLen + 2);

                int offlinePinLen = response.getByte(indexA++);

                int pinTyrLimit = 0;
                if (offlinePinLen == 0) {
                    pinTyrLimit = 0;
                } else {
                    pinTyrLimit = response.getByte(indexA++);
                }

                PosLogger.logInfo("publick =" + publicKey);

                int rsaELen = ByteUtil.bytesToInt(response.getBytes(indexA, 2));
                indexA += 2;
                String rsaE = ByteUtil.byteArray2Hex(response.getBytes(indexA, rsaELen));
                PosLogger.logInfo("rsaE =" + rsaE);

                boolean isOnline = false;
                if (response.result() == 0x31) { //online pin
                    isOnline = true;
                    this.pos.setOnlinePin(true);

                } else {
                    isOnline = false;
                    this.pos.setOnlinePin(false);
                }

                setState(EmvTradeState.WAITING);


                String caKey = publicKey;
                // A random hex value is right-padded with zeros, RSA-encrypted under the reader's
                // key and sent through changePin. The reply is later decrypted with
                // CryptoUtils.decrypt using the unpadded random value.
                String randomR1 = CryptoUtils.getRandomHex();
                String randomR2 = randomR1 + "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                PosLogger.logInfo("caKey: " + caKey + "rsaE: " + rsaE);
                RSAPublicKey key = ByteUtil.getRsaPublicKey(caKey, rsaE);
                String encryptResult = null;
                try {
                    PosLogger.logInfo("strart encrypted");
                    encryptResult = ByteUtil.rsaEncrypt(key, randomR2);
                    PosLogger.logInfo("encryptResult: " + encryptResult);
                } catch (Exception e) {
                    PosLogger.logInfo("e: " + e);
                    e.printStackTrace();
                }

                PosLogger.logInfo("encryptResult " + encryptResult);

                response = onlineSession.changePin(pos, encryptResult);

                // Only a zero result leads to decryption and the host PIN request. Otherwise the
                // code goes straight to waiting on EmvPinHandler.changePinFlag.
                if (response != null && response.result() == 0) {
                    String result = ByteUtil.byteArray2Hex(response.getBytes(0, response.length()));
                    PosLogger.logInfo("resut11  == " + result);
                    try {
                        result = CryptoUtils.decrypt(randomR1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.pos.resetChannel(pos);
                        this.pos.onError(QPOSService.Error.UNKNOWN);
                        return;
                    }
                    resultTable = new Hashtable<String, String>();


                    int index = 0;
                    PosLogger.logErrorMessage("randomDataLen start");
                    // The decrypted hex is a run of length-prefixed fields: random data, AES key,
                    // PAN token, then an optional key list. Each length byte counts bytes, so it
                    // is doubled to get hex digits; prefix 08 means 16 hex characters follow.
                    int randomDataLen = Integer.valueOf(result.substring(index, 2), 16) * 2;
                    PosLogger.logErrorMessage("randomDataLen " + randomDataLen);
                    String randomData = result.substring(2, 2 + randomDataLen);

                    index += (randomDataLen + 2);

                    int aesKeyLen = Integer.valueOf(result.substring(index, index + 2), 16) * 2;
                    index = index + 2;
                    String aesKey = result.substring(index, index + aesKeyLen);

                    index += aesKeyLen;

                    int panTokenLen = Integer.valueOf(result.substring(index, index + 2), 16) * 2;
                    index = index + 2;
                    String panToken = result.substring(index, index + panTokenLen);

                    index += panTokenLen;

                    // The key list is present only when hex remains after the PAN token; it goes
                    // to the host through setKeyList.
                    if (index < result.length()) {
                        int keyListLen = Integer.valueOf(result.substring(index, index + 2), 16) * 2;
                        index = index + 2;
                        String keyList = result.substring(index, index + keyListLen);

                        this.pos.setKeyList(keyList);
                    }

                    PosLogger.logInfo("data =" + randomData);

                    resultTable.put("RandomData", randomData);
                    resultTable.put("AESKey", aesKey);
                    // The PAN token hex is decoded to text before publishing. isOnlinePin records
                    // whether the result was 0x31.
                    resultTable.put("PAN", ByteUtil.hexToAscii(panToken));
                    resultTable.put("isOnlinePin", isOnline + "");
                    resultTable.put("ResetTimes", "");
                    resultTable.put("pinTryLimit", pinTyrLimit + "");

                    this.pos.setPinTryLimit(pinTyrLimit);
                    // The flag is cleared before the host is asked, so the wait below blocks until
                    // it becomes true again.
                    onlineSession.setChangePinFlag(false);
                    EmvPinHandler.pinInfo = resultTable;
                    this.pos.setPinInfo(resultTable);

                    this.pos.onRequestSetPin(); /** 请求密码 */
                    PosLogger.logDebug("set emv pin getEmvTradeState()= " + getState());


                }


                // Polls every 100 ms with no limit until EmvPinHandler.changePinFlag is true, then
                // takes the reader's reply from EmvPinHandler.pinResponse.
                while (!EmvPinHandler.changePinFlag) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                response = EmvPinHandler.pinResponse;
                f = this.pos.checkResponse(response);
                if (!f) {
                    return;
                }


            } else {
                break;
            }

        }

        // Results 0x33 and 0x34 request PIN entry on the reader's own pad. The reply lists key
        // values for the host to show, and the flow waits on QposCommandHandler flags until the
        // entry is done.
        while (response.result() == 0x33 || response.result() == 0x34) {
            this.pos.prepareQposPinInput();
            PosLogger.logInfo("uc.resu =" + response.result());

            //pinpad
            int mindex = 0;
            // Layout: an offline-time length byte, a time byte only when that length is non-zero,
            // a key count, then one byte per key. For example, 01 3C 0A followed by ten bytes
            // gives time 60 and ten hex strings.
            int offlineTimeLen = response.getByte(mindex++);
            int offlineTime = 0;
            if (offlineTimeLen == 0) {
                offlineTime = 0;
            } else {
                offlineTime = response.getByte(mindex++);
            }

            int keyboardNum = response.getByte(mindex++);
            List<String> list = new ArrayList<>();
            PosLogger.logErrorMessage("len = " + keyboardNum);
            for (int i = mindex; i < keyboardNum + mindex; i++) {
                list.add(ByteUtil.byteArray2Hex(response.getBytes(i, 1)));

            }

            // Done is cleared before requested is set and before the host is told, so the wait
            // cannot see a done flag left from an earlier entry.
            QposCommandHandler.tradePinDone = false;
            QposCommandHandler.tradePinRequested = true;

            this.pos.onQposRequestPinResult(list, offlineTime);

            while (!QposCommandHandler.tradePinDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            response = QposCommandHandler.tradePinResponse;

            f = this.pos.checkResponse(response);
            if (!f) {
                return;
            }

            PosLogger.logInfo("GetPosInfo.ispinMapSync finish");
        }


        // Copies the state held in TradeStateHolder into this processor before the event phase.
        setState(TradeStateHolder.tradeState);

        if (isPin) {
            this.pos.onRequestDisplay(QPOSService.Display.PIN_OK);
            this.pos.onRequestDisplay(QPOSService.Display.PROCESSING);

        }

        // waitForEvent is repeated until the reply code is no longer 0x41; any failed reply ends
        // the trade.
        while (response.commandCode() == 0x41) /** wait for event */
        {

            PosLogger.logDebug("input pining===");

            response = this.pos.waitForEvent(pos);


            f = this.pos.checkResponse(response);
            if (!f) {
                return;
            }
        }



        // Result 0x30 reports TRADE_LOG_FULL and ends the trade before the outcome record is
        // parsed.
        if (response.result() == 0x30) {
            this.pos.onRequestTransactionResult(QPOSService.TransactionResult.TRADE_LOG_FULL);
            return;
        }

        PosLogger.logDebug("kaishi goOnline__" + ByteUtil.byteArray2Hex(new byte[]{response.result()}));

        PosLogger.logDebug("---------" + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
        handleGoOnline(response.getBytes(0, response.length()));
    }

    /**
     * Maps an outcome record to host callbacks. transResult 03 goes online through runOnlineFlow.
     * 02 declines, with batch data for packType 05 or 06 and reversal data for 07. 01 with 07
     * declines with reversal data, and 01 with 03 or 04 approves. Any other pair resets the
     * channel and reports UNKNOWN. That includes a null record, which analysisEmvResult turns into
     * an empty table.
     */
    protected void handleGoOnline(byte[] data) {
        PosLogger.logDebug("jinru goOnline__");
        // A zero-length record runs parsePosIdData on an empty buffer with the current encMode,
        // then reports DEVICE_ERROR.
        if (data != null && data.length == 0) {
            this.pos.resetChannel(pos.pos);
            ByteUtil.parsePosIdData(encMode, new byte[0]);
            this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
            return;
        }
        boolean f = false;
        Hashtable<String, String> hashtable = analysisEmvResult(data);
        PosLogger.logWarning("goOnline__ hashtable: " + hashtable);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");

        // runOnlineFlow returns false only when the reader's reply to the online data matched no
        // outcome, and that case is reported here as UNKNOWN.
        if (TAG_03.equals(transResult)) {
            /** online process */
            this.pos.onRequestDisplay(QPOSService.Display.PROCESSING);
            f = runOnlineFlow(iccData, pos.pos);
            if (!f) {
                this.pos.resetChannel(pos.pos);
                this.pos.onError(QPOSService.Error.UNKNOWN);
            }
            return;

        } else if (TAG_02.equals(transResult)) {
            if (TAG_06.equals(packType) || TAG_05.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;

            } else if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;
            }

        } else if (TAG_01.equals(transResult)) {
            if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return;

            } else if (TAG_03.equals(packType) || TAG_04.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return;
            }
        }
        this.pos.resetChannel(pos.pos);
        this.pos.onError(QPOSService.Error.UNKNOWN);
    }

    /**
     * Second step of the ForResult flow after the host chose an app: sends the index and continues
     * in handleTransResult. An inactive trade or a failed reply returns the table as it stands.
     */
    protected Hashtable<String, Object> resumeAfterAppSelect(PosChannel pos, Hashtable<String, Object> resultTable) {

        PosLogger.logDebug("select emv app getEmvTradeState()= " + getState());
        if (!this.pos.isTradeActive()) {
            return resultTable;
        }
        PosResponse response = null;
        boolean f = false;
        response = sendSelectedAppIndex(pos, this.pos.getSelectedAppIndex());
        f = this.pos.checkResponseForResult(response, resultTable);
        if (!f) {
            return resultTable;
        }
        return handleTransResult(resultTable, response, pos);
    }

    /**
     * Second step after the host entered a PIN. It maps tradeState to a pin mode (CANCEL 00, SET
     * 01, EMPTYPIN FF with an empty PIN), sends it and continues in handleTransResult. A failed
     * reply also stops the trade and finishes the syncInputPin call.
     */
    protected Hashtable<String, Object> resumePinEntry(PosChannel pos, Hashtable<String, Object> resultTable) {
        String pinMode = "00";
        if (this.getState() == EmvTradeState.CANCEL) {
            pinMode = "00";
        } else if (this.getState() == EmvTradeState.SET) {
            pinMode = "01";
        }
        this.setState(EmvTradeState.WAITING);
        if (!this.pos.isTradeActive()) {
            return resultTable;
        }
        String pin = this.pos.getInputPin(); /** get set content */

        this.pos.clearInputPin();

        if (pin != null && (!"".equals(pin)) && pin.equals("EMPTYPIN")) {
            pinMode = "FF";
            pin = "";
        }

        PosResponse response = null;
        boolean f = false;
        response = sendPinBlock(pos, pinMode, pin);
        pin = "";
        PosLogger.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        f = this.pos.checkResponseForResult(response, resultTable);
        if (!f) {
            PosLogger.logDebug(">>>>>>>>>set emv pin failed");
            this.pos.setTradeRunning(false);
            this.pos.finishSyncCall("syncInputPin");
            return resultTable;
        }
        return handleTransResult(resultTable, response, pos);
    }

    /**
     * Step-wise form of the device path. It returns early with code true and emvAppType 0x02 plus
     * the app list under content, or with 0x0a when a PIN is needed. The caller then continues
     * with resumeAfterAppSelect or resumePinEntry. code starts false, so an inactive trade, which
     * sets syncError to TIMEOUT, or a failed start reply leaves it false.
     */
    protected Hashtable<String, Object> startEmvTransactionForResult(String tradeAmount, String tradeType, String terminalTime, String currencyCode,
                                                                     PosChannel pos, String cashbackAmount) {
        Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
        resultTable.put("code", false);
        if (!this.pos.isTradeActive()) {
            this.pos.syncError = QPOSService.Error.TIMEOUT;
            return resultTable;
        }
        // Clears any script result from an earlier trade.
        issScriptRes = "";
        PosResponse response = null;
        boolean f = false;
        response = sendStartPacket(pos, this.pos.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        f = this.pos.checkResponseForResult(response, resultTable);
        if (!f) {
            return resultTable;
        }


        if (response.result() == 0x02) {
            PosLogger.logDebug("select emv app");
            PosLogger.logDebug("1630:" + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = response.length();
            PosLogger.logDebug("alllen = " + allLen);
            int index = 0;
            int appCount = response.getByte(index++);
            PosLogger.logDebug("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index++;
                index++;
                int app1Len = response.getByte(index++);
                String app1 = new String(response.getBytes(index, app1Len));
                index += app1Len;
                appList.add(i, app1);
            }
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x02);
            resultTable.put("content", appList);
            return resultTable;
        }

        boolean isPin = false;
        if (response.result() == 0x0a) {
            PosLogger.logDebug("set pin");
            isPin = true;
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x0a);
            return resultTable;
        }

        if (isPin) {
            this.pos.onRequestDisplay(QPOSService.Display.PIN_OK);
            this.pos.onRequestDisplay(QPOSService.Display.PROCESSING);

        }

        return handleTransResult(resultTable, response, pos);

    }

    /**
     * Finishes the ForResult flow. It passes a card number (0x43) to the host and waits for the
     * next event, repeats waitForEvent while the reply code is 0x41, then parses the outcome. Only
     * transResult 03 sets code true, with emvAppType 0 and iccData for the caller's online step
     * and later syncGoOnline. Offline outcomes fire the same callbacks as handleGoOnline and leave
     * code untouched.
     */
    private Hashtable<String, Object> handleTransResult(Hashtable<String, Object> resultTable, PosResponse response, PosChannel pos) {
        boolean f = false;
        if (response.commandCode() == 0x43) {

            String cardNo = new String(response.getBytes(0, response.length()));
            this.pos.onGetCardNoResult(cardNo);

            response = this.pos.waitForEvent(pos);


            f = this.pos.checkResponseForResult(response, resultTable);
            if (!f) {
                return resultTable;
            }

        }


        while (response.commandCode() == 0x41) /** wait for event */
        {
            response = this.pos.waitForEvent(pos);
            f = this.pos.checkResponseForResult(response, resultTable);
            if (!f) {
                return resultTable;
            }
        }

        // Same outcome mapping as handleGoOnline, except that 03 returns to the caller instead of
        // going online here.
        Hashtable<String, String> hashtable = analysisEmvResult(response.getBytes(0, response.length()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");

        // An inactive trade returns with code unchanged, so the caller gets no iccData to go
        // online with.
        if (TAG_03.equals(transResult)) {
            if (!this.pos.isTradeActive()) {
                return resultTable;
            }
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0);
            resultTable.put("iccData", iccData);

            return resultTable;

        } else if (TAG_02.equals(transResult)) {
            if (TAG_06.equals(packType) || TAG_05.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;

            } else if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;
            }

        } else if (TAG_01.equals(transResult)) {
            if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return resultTable;

            } else if (TAG_03.equals(packType) || TAG_04.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return resultTable;
            }

        }
        this.pos.resetChannel(pos);
        this.pos.onError(QPOSService.Error.UNKNOWN);
        return resultTable;
    }

    /**
     * Goes online with the card data. It resets posId and parses iccData by encMode to refresh it,
     * then asks the host. Quick EMV skips the host wait and, in reader mode, first sends a fixed
     * reply. Otherwise it clears emvOnlineData and waits for the host's answer; in reader mode it
     * sends that answer back and maps the reply through handleOnlineResultCode.
     */
    private boolean runOnlineFlow(String iccData, PosChannel pos) {
        PosResponse response = null;
        boolean f = false;
        setState(EmvTradeState.WAITING);
        posId = "";
        parseTlvByEncMode(true, iccData);


        PosLogger.logWarning("go_online  anlysData iccData: end");

        if (this.pos.isQuickEmv()) {

            PosLogger.logWarning("111111111");
            // Fixed hex reply sent to the reader in quick mode in place of host data.
            String s = "8A025A33";

            byte[] paras = ByteUtil.hexStringToBytes(s);
            int plen = paras.length;
            PosLogger.logInfo("plen" + plen);


            // Reader mode only; kernel modes get their online answer through goOnlineRequest
            // instead.
            if (!this.pos.isConsoleMode() && this.pos.getCommunicationMode() != 1 && this.pos.getCommunicationMode() != 2) {
                response = sendOnlineResponse(pos, s);
                f = this.pos.checkResponse(response);
                if (!f) {
                    // A failed reply returns true, so handleGoOnline does not report a second
                    // error.
                    return true;
                }
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestOnlineProcess(iccData);
            } else {
                this.pos.onRequestOnlineProcess(iccData);
                return true;
            }


        } else {
            PosLogger.logWarning("go_online  anlysData iccData: end 222 setEmvGoOnLineData: " + getEmvOnlineData());

            // Cleared before the host is asked, so the value read after the wait is the host's new
            // reply.
            setEmvOnlineData("");


            this.pos.onRequestOnlineProcess(iccData);
            PosLogger.logWarning("onRequestOnlineProcess");

            /** Wait for online result, with timeout */
            int ci = 0;
            // Waits in 1 ms steps with a cap of 1000 times getOnlineTime. An online time of 30
            // allows about 30000 steps, at least 30 seconds, before ICC_ONLINE_TIMEOUT.
            while (getState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (ci++ >= 1000 * this.pos.getOnlineTime()) {

                    /** Timeout no return so terminate */
                    this.pos.onError(QPOSService.Error.ICC_ONLINE_TIMEOUT);
                    return true;
                }
            }

            PosLogger.logDebug("go online getEmvTradeState() = " + getState());

            /** reset state */
            setState(EmvTradeState.WAITING);

            // The host hex is upper-cased before sending; a null or empty value is left as it is.
            String s = getEmvOnlineData();
            if (s != null && (!"".equals(s))) {
                s = s.toUpperCase();
            }

            PosLogger.logDebug("onlinedata: " + s);

            byte[] paras = ByteUtil.hexStringToBytes(s);
            int plen = paras.length;
            PosLogger.logDebug("plen" + plen);


            // Only reader mode sends the answer back here. In kernel modes, goOnlineRequest passes
            // emvOnlineData to the kernel after this returns.
            if (!this.pos.isConsoleMode() && this.pos.getCommunicationMode() != 1 && this.pos.getCommunicationMode() != 2) {
                /** send back to card, online package*/
                response = sendOnlineResponse(pos, s);
                f = this.pos.checkResponse(response);
                if (!f) {
                    return true;
                }
                return handleOnlineResultCode(response.getBytes(0, response.length()));
            }
        }
        return true;
    }



    /**
     * Maps a post-online record to callbacks. It returns true when an outcome matched and false
     * otherwise, so the caller can report the error. The transResult and packType rules match
     * handleGoOnline, minus the 03 online case.
     */
    protected boolean handleOnlineResultCode(byte[] data) {
        Hashtable<String, String> hashtable = analysisEmvResult(data);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");

        // The issuer script result is kept only when iccData begins with DF31, in either case.
        // Otherwise it is blanked, and isIssScriptRes then reports false.
        if (iccData != null && (!"".equals(iccData)) && (!iccData.toUpperCase().startsWith("DF31"))) {
            issScriptRes = "";
        }

        if (TAG_01.equals(transResult)) {
            if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;

            } else if (TAG_03.equals(packType) || TAG_04.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return true;
            }

        } else if (TAG_02.equals(transResult)) {
            if (TAG_06.equals(packType) || TAG_05.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onRequestBatchData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;

            } else if (TAG_07.equals(packType)) {
                this.pos.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                this.pos.onReturnReversalData(iccData);
                this.pos.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Final step of the ForResult flow: sends the host-set emvOnlineData to the reader and records
     * the outcome in the table instead of firing callbacks. result starts true and becomes false
     * only when no outcome matches. Matched outcomes set code true, iccData and TransactionResult.
     * Each exit calls finishSyncCall with its own tag, and the outcome and no-match exits also
     * stop the trade.
     */
    public Hashtable<String, Object> syncGoOnline(String iccData, PosChannel pos, Hashtable<String, Object> resultTable) {
        resultTable.put("result", true);
        PosResponse response = null;
        boolean f = false;


        if (!this.pos.isTradeActive()) {
            this.pos.finishSyncCall("sync_go_online 1");

            return resultTable;
        }

        String s = getEmvOnlineData();
        if (s != null && (!"".equals(s))) {
            s = s.toUpperCase();
        }

        PosLogger.logDebug("onlinedata: " + s);

        byte[] paras = ByteUtil.hexStringToBytes(s);
        int plen = paras.length;
        PosLogger.logDebug("plen" + plen);

        response = sendOnlineResponse(pos, s);
        f = this.pos.checkResponseForResult(response, resultTable);
        if (!f) {
            this.pos.finishSyncCall("sync_go_online 2");

            return resultTable;
        }


        Hashtable<String, String> hashtable = analysisEmvResult(response.getBytes(0, response.length()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String forceAccept = hashtable.get("forceAccept");
        // The iccData parameter is replaced by the iccData from the reader's reply.
        iccData = hashtable.get("iccData");
        if (iccData != null && (!"".equals(iccData)) && (!iccData.toUpperCase().startsWith("DF31"))) {
            issScriptRes = "";
        }

        if (TAG_01.equals(transResult)) {
            if (TAG_07.equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                this.pos.setTradeRunning(false);
                this.pos.finishSyncCall("sync_go_online 3");

                return resultTable;

            } else if (TAG_03.equals(packType) || TAG_04.equals(packType)) {

                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                this.pos.finishSyncCall("sync_go_online 4");

                this.pos.setTradeRunning(false);

                return resultTable;
            }

        } else if (TAG_02.equals(transResult)) {
            if (TAG_06.equals(packType) || TAG_05.equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                this.pos.finishSyncCall("sync_go_online 5");

                this.pos.setTradeRunning(false);

                return resultTable;

            } else if (TAG_07.equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                this.pos.finishSyncCall("sync_go_online 6");

                this.pos.setTradeRunning(false);

                return resultTable;
            }
        }
        resultTable.put("result", false);
        this.pos.finishSyncCall("sync_go_online 7");

        this.pos.setTradeRunning(false);
        return resultTable;
    }

    /**
     * Encryption mode from byte 1 of the last outcome record. parseTlvByEncMode chooses its layout
     * from it, so analysisEmvResult must run before runOnlineFlow parses iccData.
     */
    private int encMode = 0;

    /**
     * Parses an outcome record. Byte 0 is skipped, byte 1 is encMode, byte 2 transResult and byte
     * 3 packType. Then come a length-prefixed script result, a length-prefixed force-accept value,
     * and a 2-byte length with the iccData. For example, xx 00 01 03 00 00 00 05 plus five bytes
     * gives encMode 0, transResult 01, packType 03 and five iccData bytes. It also stores encMode
     * and issScriptRes in fields. Null or empty input gives an empty table.
     */
    protected Hashtable<String, String> analysisEmvResult(byte[] emvResult) {

        PosLogger.logInfo("analysisEmvResult: " + ByteUtil.byteArray2Hex(emvResult));

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (emvResult == null || emvResult.length == 0) {

            return hashtable;
        }

        int index = 0;
        index++;
        // encMode is kept in the field and steers later card-data parsing.
        encMode = emvResult[index++];
        PosLogger.logErrorMessage("encMode ===" + encMode);

        String transResult = ByteUtil.byteArray2Hex(new byte[]{emvResult[index++]});
        String packType = ByteUtil.byteArray2Hex(new byte[]{emvResult[index++]});


        int issScriptResLen = ByteUtil.bytesToInt(new byte[]{emvResult[index++]});
        byte[] arrs = new byte[issScriptResLen];
        System.arraycopy(emvResult, index, arrs, 0, issScriptResLen);
        issScriptRes = ByteUtil.byteArray2Hex(arrs);
        index += issScriptResLen;



        int forceAcceptLen = emvResult[index++];
        arrs = new byte[forceAcceptLen];
        System.arraycopy(emvResult, index, arrs, 0, forceAcceptLen);
        String forceAccept = ByteUtil.byteArray2Hex(arrs);
        index += forceAcceptLen;


        int iccDataLen = ByteUtil.bytesToInt(new byte[]{emvResult[index], emvResult[index + 1]});
        index += 2;
        arrs = new byte[iccDataLen];
        System.arraycopy(emvResult, index, arrs, 0, iccDataLen);
        String iccData = ByteUtil.byteArray2Hex(arrs);
        index += iccDataLen;
        String qfData="";
        // When logs are not saved and bytes remain, iccData becomes its own length as four hex
        // digits followed by itself, and the remaining bytes are appended as qfData. A length that
        // renders as two digits, such as 23, is padded to 0023.
        if(!pos.getIsSaveLog()){
            PosLogger.logWarning("+++++++++++no batch");
            if(index<emvResult.length){
                PosLogger.logInfo("index ======"+index+"==="+emvResult.length);
                arrs = ByteUtil.intToBytes(iccDataLen);
                String str = ByteUtil.byteArray2Hex(arrs);
                if (str.length()==2) str = "00" + str;
                iccData = str + iccData;
                int qfDataLen = emvResult.length - index;
                arrs = new byte[qfDataLen];
                System.arraycopy(emvResult, index, arrs, 0, qfDataLen);
                qfData = ByteUtil.byteArray2Hex(arrs);
                index+=iccDataLen;
            }
        }
        iccData = iccData + qfData;


        String tagValue="";

        // If bytes still remain, one more length-prefixed value is stored under tagC, but only
        // when that length fits in the rest of the record.
        if(index<emvResult.length){
            int tagLen = ByteUtil.bytesToInt(new byte[]{emvResult[index++]});
            int interCeptLen = emvResult.length-index;
            if (tagLen<=interCeptLen){
                arrs = new byte[tagLen];
                System.arraycopy(emvResult, index, arrs, 0, tagLen);
                tagValue = ByteUtil.byteArray2Hex(arrs);
                index++;
                hashtable.put("tagC", tagValue);
                PosLogger.logWarning("=======icc90");
            }
        }


        hashtable.put("transResult", transResult);
        hashtable.put("packType", packType);
        hashtable.put("issScriptRes", issScriptRes);
        hashtable.put("forceAccept", forceAccept);
        hashtable.put("iccData", iccData);

        return hashtable;
    }

    /**
     * Hex of the reply without its first byte.
     */
    private String stripFirstByte(PosResponse uc) {
        String string = ByteUtil.byteArray2Hex(uc.getBytes(1, uc.length() - 1));
        return string;
    }

    /*
      send startup processing information
     */
    private PosResponse sendStartPacket(PosChannel pos, QPOSService.EmvOption emvOp, String tradeType, String terminalTime, String tradeAmount,
                                        String currencyCode, String cashbackAmount) {
        // Builds the start packet and sends it as command (22, 48). The fields are: mode byte,
        // trade type byte, time, padded amount, currency, the ASCII amount with a length byte, a
        // zero tag, cashback, and an online-time byte. Amounts of up to 8 digits use time+FF, a
        // 4-byte amount and 0000 before the currency. Longer ones use time+06, a 6-byte amount and
        // no prefix. Either way, amount plus currency take 8 bytes.
        ApduCommand command = null;
        PosResponse response = null;
        PosLogger.logInfo("EMVStart>> tradeAmount: " + tradeAmount + "cashbackAmount: " + cashbackAmount);
        // The buffer is sized once from the two string lengths, and each field below is copied in
        // at index.
        int byteLen = 19 + tradeAmount.length() + 1 + cashbackAmount.length() + 2 + 1;
        byte[] paras = new byte[byteLen];
        int index = 0;
        //start mode
        if (emvOp == QPOSService.EmvOption.START) {
            // Only the four listed options write a mode byte.
            paras[index++] = (byte) 0x00;
        } else if (emvOp == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = (byte) 0x01;
        } else if (emvOp == QPOSService.EmvOption.START_WITH_FORCE_PIN) {
            paras[index++] = (byte) 0x02;
        } else if (emvOp == QPOSService.EmvOption.START_WITH_FORCE_ONLINE_FORCE_PIN) {
            paras[index++] = (byte) 0x03;
        }
        //tradetype
        paras[index++] = ByteUtil.hexStringToBytes(tradeType)[0];

        //datetime
        byte[] timearr = new byte[0];
        if (tradeAmount.length() <= 8) {
            timearr = ByteUtil.hexStringToBytes(terminalTime + "FF");

        } else {

            timearr = ByteUtil.hexStringToBytes(terminalTime + "06");

        }

        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        //amount
        String str = "";
        if (tradeAmount.length() > 8) {
            str = "FFFFFFFFFFFF";
        } else {
            str = "FFFFFFFF";
        }
        int len = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            len = tradeAmount.length();
        }
        PosLogger.logInfo("tradeamount:" + tradeAmount);

        str = str.substring(0, str.length() - len) + tradeAmount;

        PosLogger.logInfo("EMVStart>> str: " + str);
        timearr = ByteUtil.hexStringToBytes(str);
        PosLogger.logInfo("EMVStart>> timearr: " + timearr);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;


        //currency code
        if (tradeAmount.length() > 8) {
            str = "";
        } else {
            str = "0000";
        }
        PosLogger.logInfo("EMVStart>> tradeAmount: " + tradeAmount);
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }

        PosLogger.logInfo("EMVStart>> currencyCode: " + currencyCode);

        str = str + currencyCode;
        timearr = ByteUtil.hexStringToBytes(str);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        //set amount
        paras[index++] = (byte) (tradeAmount.length() + 1); /* tag T Len */


        // The length byte just written is one more than the amount's digit count, and the ASCII
        // amount follows; "1000" gives length 5, then 31 30 30 30.
        PosLogger.logInfo("EMVStart>> tradeAmount: " + tradeAmount);
        System.arraycopy(tradeAmount.getBytes(), 0, paras, index, tradeAmount.length()); /* tag T V */
        index += tradeAmount.length();

        //set cashbackAmount

        paras[index++] = 0; // tag
        PosLogger.logInfo("paras: " + ByteUtil.byteArray2Hex(paras));

        // Cashback, when given, is its ASCII length followed by its bytes. Otherwise it is length
        // 1 with the byte 0x30, the ASCII digit 0.
        if (!"".equals(cashbackAmount) && cashbackAmount.length() > 0) {
            paras[index++] = (byte) cashbackAmount.length(); /* tag Len */
            PosLogger.logInfo("EMVStart>> cashbackAmount: " + cashbackAmount);
            System.arraycopy(cashbackAmount.getBytes(), 0, paras, index, cashbackAmount.length()); /* tag V */
            index += cashbackAmount.length();

        } else {

            paras[index++] = 0x01; /* tag  Len */
            paras[index++] = 0x30;

        }

        PosLogger.logInfo("paras: " + ByteUtil.byteArray2Hex(paras));

        //set getOnlineTime
        byte[] timeBytes = ByteUtil.intToBytes(this.pos.getOnlineTime() / 10);
        // Only byte 0 of ByteUtil.intToBytes applied to the online time divided by ten is copied;
        // for example, 30 yields 3 before conversion.
        PosLogger.logInfo("EMVStart>> getOnlineTime: " + this.pos.getOnlineTime());
        System.arraycopy(timeBytes, 0, paras, index++, 1); /* Tag Len V */

        PosLogger.logInfo("paras: " + ByteUtil.byteArray2Hex(paras));

        // A pending user cancel skips sending. DEVICE_RESET is reported, the cancel and command
        // flags are cleared, the trade stops and null is returned to the caller.
        if (!this.pos.cancelFlag) {
            command = new ApduCommand(22, 48, 60, paras);
            pos.sendCommand(command);  /* send */
            response = pos.receiveCommandWaitResult2(60);
        } else {
            PosLogger.logErrorMessage("user cancel");
            this.pos.onError(QPOSService.Error.DEVICE_RESET);
            this.pos.cancelFlag = false;
            this.pos.setCommandWaiting(false);
            this.pos.setCommandSending(false);
            this.pos.setTradeRunning(false);
            return null;
        }
        return response;
    }

    /**
     * Sends the EMV option as one byte: 00 for START, 01 for START_WITH_FORCE_ONLINE, and the
     * array's initial 00 for any other option.
     */
    private PosResponse sendEmvOptionPacket(PosChannel pos) {
        ApduCommand command = null;
        PosResponse response = null;
        byte[] paras = new byte[1];
        if (this.pos.getEmvOption() == QPOSService.EmvOption.START) {
            paras[0] = (byte) 0x00;
        } else if (this.pos.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = (byte) 0x01;
        }
        command = new ApduCommand(22, 48, 60, paras);
        pos.sendCommand(command);  /* send */
        response = pos.receiveCommandWaitResult2(60);
        return response;
    }

    /**
     * Sends the host's online reply hex to the reader and waits for its outcome record.
     */
    private PosResponse sendOnlineResponse(PosChannel pos, String paras) {
        ApduCommand command = null;
        PosResponse response = null;
        command = new ApduCommand(22, 64, 30, ByteUtil.hexStringToBytes(paras));
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(30);
        return response;
    }

    /**
     * Sends one hex parameter and returns the reply as hex, or an empty string when checkResponse
     * rejects it. startEmvTransaction uses it to read the encryption-mode config.
     */
    private String sendCommandForHex(PosChannel pos, String paras) {
        ApduCommand command = null;
        PosResponse response = null;
        command = new ApduCommand(22, 48, 10, ByteUtil.hexStringToBytes(paras));
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(10);

        boolean f = this.pos.checkResponse(response);
        if (!f) {
            return "";
        }

        String str = ByteUtil.byteArray2Hex(response.getBytes(0, response.length()));

        return str;
    }

    /**
     * The index is narrowed to one byte before sending.
     */
    private PosResponse sendSelectedAppIndex(PosChannel pos, int index) {
        ApduCommand command = null;
        PosResponse response = null;
        command = new ApduCommand(22, 49,
                60, new byte[]{(byte) index});
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(60);
        return response;
    }


    /**pin pad*/
    private PosResponse sendPinBlock(PosChannel pos, String pinMode, String pin) {
        // Packs the pin mode, then the PIN. An empty PIN sends mode and a zero length with command
        // 50. A plain PIN sends mode, length and ASCII bytes with command 50. A PIN holding // is
        // split into length-prefixed parts and a trailing decimal byte, sent with command 51. For
        // example, AB12//xyz//CD//5 gives mode, 02 AB 12, 03 78 79 7A, 01 CD, 05.
        ApduCommand command = null;
        PosResponse response = null;
        int index = 0;
        // Fixed 512-byte scratch area; only the first index bytes are sent.
        byte[] temp = new byte[512];
        temp[index++] = ByteUtil.hexStringToBytes(pinMode)[0];
        if (TextUtils.isEmpty(pin)) {
            temp[index++] = (byte) 0x00;
            byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            command = new ApduCommand(22, 50, 60, paras);
            pos.sendCommand(command);
            response = pos.receiveCommandWaitResult2(60);

        } else if (pin.contains("//")) {
            String[] split = pin.split("//");

            byte[] bytes = null;


            for (int i1 = 0; i1 < split.length - 1; i1++) {
                // the first and the last length-prefixed parts are hex, the others are sent as text
                if (i1 == 0 || i1 == split.length - 2) {
                    bytes = ByteUtil.hexStringToBytes(split[i1]);
                } else {
                    bytes = split[i1].getBytes();
                }
                temp[index++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, temp, index, bytes.length);
                index += bytes.length;
            }
            // The last part is parsed as a decimal byte, so it must lie between -128 and 127 or
            // Byte.parseByte throws.
            temp[index++] = Byte.parseByte(split[split.length - 1]);

            byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            command = new ApduCommand(22, 51, 60, paras);
            pos.sendCommand(command);
            response = pos.receiveCommandWaitResult2(60);

        } else {

            byte[] bytes = pin.getBytes();
            temp[index++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, temp, index, bytes.length);
            index += bytes.length;
            byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            command = new ApduCommand(22, 50, 60, paras);
            pos.sendCommand(command);
            response = pos.receiveCommandWaitResult2(60);

        }

        return response;
    }

    /**
     * Sends time+FF and the amount padded with F to 8 hex digits; amount 100 gives FFFFF100. The
     * amount must be at most 8 digits here, since this padding has no 12-digit form.
     */
    private PosResponse sendEmvInitSession(PosChannel pos, String tradeAmount, String terminalTime) {
        ApduCommand command = null;
        PosResponse response = null;
        String str = "FFFFFFFF";
        byte[] paras = new byte[0];
        int len = tradeAmount.length();
        str = terminalTime + "FF" + str.substring(0, str.length() - len) + tradeAmount;
        PosLogger.logDebug("EMVInitSession=================arg : " + str);
        paras = ByteUtil.hexStringToBytes(str);
        command = new ApduCommand(22, 0, 10, paras);
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(10);
        return response;
    }

    /**
     * Sends the trade type hex unchanged.
     */
    private PosResponse sendTradeType(PosChannel pos, String tradeType) {
        ApduCommand command = null;
        PosResponse response = null;
        String str = "";
        byte[] paras = new byte[0];
        PosLogger.logDebug("tradeType : " + tradeType);

        paras = ByteUtil.hexStringToBytes(tradeType);
        command = new ApduCommand(22, 16, 10, paras);
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(10);
        return response;
    }


    /**
     * Reads card data outside a full payment. Command (22, 176) carries FunType, type 05, the time
     * length, time+FF, the random string's bytes and the card trade mode. Reply code 0x49 or
     * console mode reads through the kernel with the worker running; otherwise the reader is
     * stepped with (34, 0) fetches. FunType 01 returns the card number. 02 returns service code,
     * track block and PIN block on the reader path only. Any other value returns batch data.
     */
    protected void startCardRead(PosChannel pos, String FunType, String transTime, String random) {
        this.pos.onRequestWaitingUser();
        String transType = "05";
        ApduCommand command = null;
        PosResponse response = null;
        transTime = transTime + "FF";
        // Byte count of the time after FF is appended; for example, 16 hex digits gives 8,
        // rendered as hex through ByteUtil.intToBytes.
        String lenString = ByteUtil.byteArray2Hex(ByteUtil.intToBytes(transTime.length() / 2));
        byte[] r = random.getBytes();
        QPOSService.CardTradeMode cardTradeMode = this.pos.getCardTradeMode();

        byte[] paras = ByteUtil.hexStringToBytes(FunType + transType + lenString + transTime + ByteUtil.byteArray2Hex(r) + ByteUtil.byteArray2Hex(new byte[]{cardTradeMode.value}));
        command = new ApduCommand(22, 176, 30, paras);
        pos.sendCommand(command);
        response = pos.receiveCommandWaitResult2(30);
        boolean f = this.pos.checkResponse(response);
        if (!f) {
            return;
        }

        // Console mode takes the kernel path whatever the reply code is.
        if (response.commandCode() == 0x49 || this.pos.isConsoleMode()) {
            this.pos.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            A01Kernel a01 = A01Kernel.getInstance();
            int ret = a01.java_initializeEMVFile();
            if (ret < 0) {
                return;
            }
            ret = a01.java_initializeEMVOper();
            if (ret < 0) {
                return;
            }
            a01.java_initEMVSession();

            byte[] adTime = ByteUtil.hexStringToBytes(transTime);
            a01.java_set_trans_datatime(adTime, adTime.length);
            running = true;
            Thread thread = new Thread(new EmvStatusWorker());
            thread.start();
            a01.java_a01kernel_init();
            // The card number is read with the kernel running, then the card is powered off before
            // release. running is cleared after release so the worker stops.
            byte[] cardNoData = a01.java_get_icc_card_no(5, ByteUtil.hexStringToBytes(FunType)[0]);
            powerOffCard("");


            a01.java_a01kernel_release();
            running = false;
            // FunType 01 decodes the kernel bytes as a card-number string, 02 reports nothing on
            // this path, and any other value sends them as hex batch data.
            if (FunType.equals("01")) {
                String cardNoStr = new String(cardNoData);
                this.pos.onGetCardNoResult(cardNoStr);
            } else if (!FunType.equals("02")) {
                String str = ByteUtil.byteArray2Hex(cardNoData);
                this.pos.onRequestBatchData(str);
            }

        } else {

            // An empty reply is followed by a (34, 0) fetch, and a 0x41 reply by one more fetch,
            // each checked before going on.
            if (response.length() == 0) {

                this.pos.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
                command = new ApduCommand(34, 0, 0, 30);
                pos.sendCommand(command);
                response = pos.receiveCommandWaitResult2(30);
                f = this.pos.checkResponse(response);
                if (!f) {
                    return;
                }
            }

            if (response.commandCode() == 0x41) {
                command = new ApduCommand(34, 0, 0, 30);
                pos.sendCommand(command);
                response = pos.receiveCommandWaitResult2(30);
                f = this.pos.checkResponse(response);
                if (!f) {
                    return;
                }

            }

            // Select the application;
            while (response.result() == 0x02) {


                // Same list layout and host wait as the device path of startEmvTransaction, but
                // with no iteration cap.
                PosLogger.logDebug("select emv app");
                ArrayList<String> appList = new ArrayList<String>();
                int allLen = response.length();
                PosLogger.logDebug("alllen = " + allLen);
                int index = 0;
                int appCount = response.getByte(index++);
                PosLogger.logDebug("appCount = " + appCount);
                for (int i = 0; i < appCount; i++) {
                    index++;
                    index++;
                    int app1Len = response.getByte(index++);
                    String app1 = new String(response.getBytes(index, app1Len));
                    index += app1Len;
                    appList.add(i, app1);
                }

                setState(EmvTradeState.WAITING);
                this.pos.onRequestSelectEmvApp(appList);
                while (getState() == EmvTradeState.WAITING) {
                    try {
                        Thread.sleep(waitIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PosLogger.logDebug("select emv app getEmvTradeState()= " + getState());
                setState(EmvTradeState.WAITING);
                if (!this.pos.isTradeActive()) {
                    return;
                }

                response = sendSelectedAppIndex(pos, this.pos.getSelectedAppIndex());
                f = this.pos.checkResponse(response);
                if (!f) {
                    return;
                }
            }

            if (response.commandCode() == 0x41) {

                command = new ApduCommand(34, 0, 0, 30);
                pos.sendCommand(command);
                response = pos.receiveCommandWaitResult2(30);
                f = this.pos.checkResponse(response);
                if (!f) {
                    return;
                }
            }

            // The final reply is interpreted by FunType: text card number for 01, three optional
            // fields for 02, hex batch data otherwise.
            if (FunType.equals("01")) {
                String cardNoStr = new String(response.getBytes(0, response.length()));
                PosLogger.logDebug("cardNoStr : " + cardNoStr);
                this.pos.onGetCardNoResult(cardNoStr);
            } else if (FunType.equals("02")) {
                PosLogger.logDebug("ss: " + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
                int index = 0;
                String serviceCode = "";
                // Service code, track block and PIN block are optional and read in order, each
                // only while bytes remain. The track block keeps its own length byte, so a length
                // byte of 08 yields 9 bytes of hex.
                if (index < response.length()) {
                    int serviceCodeLen = response.getByte(index++);
                    serviceCode = new String(response.getBytes(index, serviceCodeLen));
                    index += serviceCodeLen;
                }
                String trackblock = "";
                if (index < response.length()) {
                    int trackblockLen = ByteUtil.bytesToInt(new byte[]{response.getByte(index)});
                    trackblock = ByteUtil.byteArray2Hex(response.getBytes(index, trackblockLen + 1));
                    index += trackblockLen + 1;
                }
                String pinblock = "";
                if (index < response.length()) {
                    int pinblockLen = ByteUtil.bytesToInt(new byte[]{response.getByte(index++)});
                    pinblock = ByteUtil.byteArray2Hex(response.getBytes(index, pinblockLen));
                    index += pinblockLen;
                }
                Hashtable<String, String> hashtable = new Hashtable<String, String>();
                hashtable.put("serviceCode", serviceCode);
                hashtable.put("trackblock", trackblock);
                hashtable.put("pinblock", pinblock);
                this.pos.onReturniccCashBack(hashtable);
            } else {
                String str = ByteUtil.byteArray2Hex(response.getBytes(0, response.length()));
                PosLogger.logInfo("05 result = " + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
                this.pos.onRequestBatchData(str);
            }
        }
    }

    /**
     * Parses card data with the layout chosen by encMode, leaving posId unchanged.
     */
    protected Hashtable<String, String> parseEmvTlv(String tlv) {
        return parseTlvByEncMode(false, tlv);
    }

    /**
     * Parses the binary card-data layout whatever encMode is, without updating posId.
     */
    protected Hashtable<String, String> parseEmvTlvNoMode(String tlv) {
        return parseTlvFields(false, tlv);
    }

    /**
     * Parses the binary card-data layout. It reads a 2-byte iccdata length and data, skips two
     * bytes, then reads length-prefixed fields in fixed order: three tracks, format id, masked
     * PAN, expiry, service code, name, PIN block and two KSNs. Optional fields follow, read only
     * while bytes remain. When f is true, trailing bytes go to ByteUtil.parsePosIdData and set
     * posId. Unlike parseTlvByEncMode, no C9 field is read and an FF sequence number is kept.
     */
    private Hashtable<String, String> parseTlvFields(boolean f, String tlv) {
        String serviceCode;
        String expiryDate;
        String maskedPAN;
        String formatID;
        String cardholderName;
        String encTrack1;
        String encTrack2;
        String encTrack3;
        String pinBlock;
        String track2Length;
        String psamNo;
        String track1Length;
        String track3Length;
        String encTrack;
        String trackRandomNumber;
        String pinRandomNumber;

        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        PosLogger.logDebug("Hashtable-anlysData:" + encMode);


        byte[] uc = ByteUtil.hexStringToBytes(tlv);
        int countLen = uc.length;

        int index = 0;

        int iccdataLen = ByteUtil.bytesToInt(new byte[]{uc[index], uc[index + 1]});
        index += 2;

        byte[] iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
        String iccdata = ByteUtil.byteArray2Hex(iccdataarrs);
        index += iccdataLen;

        // Input holding only iccdata yields a table with just iccdata.
        if (index >= countLen) {
            hashtable.put("iccdata", iccdata);
            return hashtable;
        }

        index += 2;

        // track1
        int encTrack1Len = uc[index++];
        // Tracks are kept as hex. The format id, PAN, expiry, service code and name below are
        // decoded as text with the platform charset.
        byte[] arrs = new byte[encTrack1Len];
        System.arraycopy(uc, index, arrs, 0, encTrack1Len);
        encTrack1 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack1Len;

        // track2
        int encTrack2Len = uc[index++];

        arrs = new byte[encTrack2Len];
        System.arraycopy(uc, index, arrs, 0, encTrack2Len);
        encTrack2 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack2Len;

        // track3
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc, index, arrs, 0, encTrack3Len);
        encTrack3 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack3Len;

        //format id
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc, index, arrs, 0, formatIDLen);
        formatID = new String(arrs);
        index += formatIDLen;

        //pan
        int maskedPANLen = uc[index++];

        arrs = new byte[maskedPANLen];
        System.arraycopy(uc, index, arrs, 0, maskedPANLen);
        maskedPAN = new String(arrs);
        index += maskedPANLen;
        //expiry
        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc, index, arrs, 0, expiryDateLen);
        expiryDate = new String(arrs);
        index += expiryDateLen;

        //service code
        int serviceCodeLen = uc[index++];

        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
        serviceCode = new String(arrs);
        index += serviceCodeLen;

        //card holdername
        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
        cardholderName = new String(arrs);
        index += cardHolderNameLen;


        int pinBlockLen = uc[index++];

        arrs = new byte[pinBlockLen];
        System.arraycopy(uc, index, arrs, 0, pinBlockLen);
        pinBlock = ByteUtil.byteArray2Hex(arrs);
        index += pinBlockLen;

        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc, index, arrs, 0, trackksnLen);
        String trackksn = ByteUtil.byteArray2Hex(arrs);
        index += trackksnLen;

        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc, index, arrs, 0, pinKsnLen);
        String pinKsn = ByteUtil.byteArray2Hex(arrs);
        index += pinKsnLen;


        trackRandomNumber = "";
        pinRandomNumber = "";

        if (index < countLen) {
            int trackRandomNumberLen = uc[index++];

            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
            trackRandomNumber = ByteUtil.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }

        if (index < countLen) {

            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
            pinRandomNumber = ByteUtil.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }

        psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc[index++];

            arrs = new byte[psamNoLen];
            System.arraycopy(uc, index, arrs, 0, psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;
        }

        track1Length = "";
        track2Length = "";
        track3Length = "";

        // Three single bytes are stored as decimal strings under track1Length to track3Length.
        if (index < countLen) {

            int t1Len = uc[index++];

            int t2Len = uc[index++];

            int t3Len = uc[index++];

            track1Length = t1Len + "";
            track2Length = t2Len + "";
            track3Length = t3Len + "";
        }

        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc[index++];

            arrs = new byte[encPANLen];
            System.arraycopy(uc, index, arrs, 0, encPANLen);
            encPAN = ByteUtil.byteArray2Hex(arrs);
            index += encPANLen;
        }

        String cardSquNo = "";
        if (index < countLen) {
            // A leading 1 is the sequence number's own length. Any other value is a block of that
            // many bytes to skip before a length-prefixed sequence number. For example, 01 05
            // gives 05, and 10 followed by 16 bytes then 01 05 also gives 05.
            int md5Len = uc[index++];


            if (md5Len == 1) {
                if (index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            } else {
                index += md5Len;

                if (index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }


        }


        String iccCardAppexpiryDate = "";
        if (index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = ByteUtil.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }
        // Trailing bytes, if any, go to ByteUtil.parsePosIdData with the current encMode; posId
        // becomes empty when nothing trails.
        if (f) {
            if (index < countLen) {
                int obuflen = countLen - index;
                byte[] obuf = new byte[obuflen];
                System.arraycopy(uc, index, obuf, 0, obuflen);
                index += obuflen;
                Hashtable<String, String> resHash = ByteUtil.parsePosIdData(encMode, obuf);
                posId = resHash.get("posID");
            } else {
                posId = "";
            }
        }
        hashtable.put("posID", posId);


        // With at least 12 hex digits, expiry is taken from digits 6 to 11 of the app expiry
        // field; AABBCC112233 gives 112233. Otherwise the app expiry field, possibly empty,
        // replaces the expiry read earlier.
        if (iccCardAppexpiryDate != null && (!"".equals(iccCardAppexpiryDate)) && iccCardAppexpiryDate.length() >= 12) {

            expiryDate = iccCardAppexpiryDate.substring(6, 12);

        } else {
            expiryDate = iccCardAppexpiryDate;
        }

        // encTracks joins tracks 2 and 3 only; track 1 is reported on its own.
        encTrack = encTrack2 + encTrack3;

        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", track1Length.trim());
        hashtable.put("track2Length", track2Length.trim());
        hashtable.put("track3Length", track3Length.trim());
        hashtable.put("encTracks", encTrack.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinBlock);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", encPAN);
        hashtable.put("iccdata", iccdata);
        hashtable.put("cardSquNo", cardSquNo);
        hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        hashtable.put("trackksn", trackksn);
        hashtable.put("pinKsn", pinKsn);
        return hashtable;
    }

    /**
     * posID from trailing card data. runOnlineFlow clears it and parses with f true, so it is
     * refreshed for each online request.
     */
    private String posId = "";


    /**
     * Chooses a card-data parser by encMode. Modes 0, 16, 18, 38 and 48 return the input whole
     * under tlv. 32, 17 and 23 go to ByteUtil parsers. Any other mode parses the binary layout as
     * parseTlvFields does, plus an optional C9 new PIN block after encPAN, and an FF sequence
     * number becomes empty.
     */
    private Hashtable<String, String> parseTlvByEncMode(boolean f, String tlv) {
        String serviceCode;
        String expiryDate;
        String maskedPAN;
        String formatID;
        String cardholderName;
        String encTrack1;
        String encTrack2;
        String encTrack3;
        String pinBlock;
        String track2Length;
        String psamNo;
        String track1Length;
        String track3Length;
        String encTrack;
        String trackRandomNumber;
        String pinRandomNumber;

        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        PosLogger.logDebug("Hashtable-anlysData:" + encMode);
        PosLogger.logDebug("Hashtable-anlysData:" + tlv);


        if (encMode == 0 || encMode == 16 || encMode == 38
                || encMode == 48 || encMode == 18) {

            hashtable.put("tlv", tlv);
            return hashtable;

        }
        else if (encMode == 32) {
            return ByteUtil.parseTlvForEncMode32(tlv);
        }
        else if (encMode == 17) {
            return ByteUtil.parseTlvForEncMode17(tlv);
        }
        else if (encMode == 23) {
            return ByteUtil.parseTlvForEncMode23(tlv);
        }

        // Binary layout, identical to parseTlvFields up to encPAN.
        byte[] uc = ByteUtil.hexStringToBytes(tlv);
        int countLen = uc.length;
        PosLogger.logDebug("uclength===" + countLen);
        int index = 0;
        //iccdata
        int iccdataLen = ByteUtil.bytesToInt(new byte[]{uc[index], uc[index + 1]});
        index += 2;
        PosLogger.logInfo("iccdatalen==" + iccdataLen);

        byte[] iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
        String iccdata = ByteUtil.byteArray2Hex(iccdataarrs);
        index += iccdataLen;

        if (index >= countLen) {
            hashtable.put("iccdata", iccdata);
            return hashtable;
        }

        index += 2;


        // track1
        int encTrack1Len = uc[index++];
        byte[] arrs = new byte[encTrack1Len];
        System.arraycopy(uc, index, arrs, 0, encTrack1Len);
        encTrack1 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack1Len;

        // track2
        int encTrack2Len = uc[index++];

        arrs = new byte[encTrack2Len];
        System.arraycopy(uc, index, arrs, 0, encTrack2Len);
        encTrack2 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack2Len;

        // track3
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc, index, arrs, 0, encTrack3Len);
        encTrack3 = ByteUtil.byteArray2Hex(arrs);
        index += encTrack3Len;

        //format id
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc, index, arrs, 0, formatIDLen);
        formatID = new String(arrs);
        index += formatIDLen;

        //pan
        int maskedPANLen = uc[index++];

        arrs = new byte[maskedPANLen];
        System.arraycopy(uc, index, arrs, 0, maskedPANLen);
        maskedPAN = new String(arrs);
        index += maskedPANLen;
        //expiry
        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc, index, arrs, 0, expiryDateLen);
        expiryDate = new String(arrs);
        index += expiryDateLen;

        //service code
        int serviceCodeLen = uc[index++];

        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
        serviceCode = new String(arrs);
        index += serviceCodeLen;

        //card holdername
        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
        cardholderName = new String(arrs);
        index += cardHolderNameLen;


        int pinBlockLen = uc[index++];

        arrs = new byte[pinBlockLen];
        System.arraycopy(uc, index, arrs, 0, pinBlockLen);
        pinBlock = ByteUtil.byteArray2Hex(arrs);
        index += pinBlockLen;

        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc, index, arrs, 0, trackksnLen);
        String trackksn = ByteUtil.byteArray2Hex(arrs);
        index += trackksnLen;

        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc, index, arrs, 0, pinKsnLen);
        String pinKsn = ByteUtil.byteArray2Hex(arrs);
        index += pinKsnLen;


        trackRandomNumber = "";
        pinRandomNumber = "";

        if (index < countLen) {
            int trackRandomNumberLen = uc[index++];

            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
            trackRandomNumber = ByteUtil.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }

        if (index < countLen) {

            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
            pinRandomNumber = ByteUtil.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }

        psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc[index++];

            arrs = new byte[psamNoLen];
            System.arraycopy(uc, index, arrs, 0, psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;
        }

        track1Length = "";
        track2Length = "";
        track3Length = "";

        if (index < countLen) {

            int t1Len = uc[index++];

            int t2Len = uc[index++];

            int t3Len = uc[index++];

            track1Length = t1Len + "";
            track2Length = t2Len + "";
            track3Length = t3Len + "";
        }

        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc[index++];

            arrs = new byte[encPANLen];
            System.arraycopy(uc, index, arrs, 0, encPANLen);
            encPAN = ByteUtil.byteArray2Hex(arrs);
            index += encPANLen;
        }

        // optional C9 tag carrying a new pin block
        String newPinBlock = "";
        if(index<countLen){

            // Compared against (byte) 0xc9 because uc holds signed bytes, so both sides
            // sign-extend to -55; a plain 0xc9 (201) could never match. Any other byte is put back
            // by stepping index back one.
            int C9Tag = uc[index++];
            if (C9Tag != (byte) 0xc9){
                index--;
            }else {
                int C9Len = uc[index++];
                arrs = new byte[C9Len];

                System.arraycopy(uc, index, arrs, 0, C9Len);
                newPinBlock = ByteUtil.byteArray2Hex(arrs);
                index += C9Len;
            }
        }

        String cardSquNo = "";
        if (index < countLen) {
            int md5Len = uc[index++];

            if (md5Len == 1) {
                if (index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtil.byteArray2Hex(cardSquNoArrs);
                    // FF is read as no sequence number.
                    if ("FF".equals(cardSquNo)) {
                        cardSquNo = "";
                    }
                    index += cardSquNoLen;
                }
            } else {
                index += md5Len;

                if (index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtil.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }


        }


        String iccCardAppexpiryDate = "";
        if (index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = ByteUtil.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }
        if (f) {
            if (index < countLen) {
                int obuflen = countLen - index;
                byte[] obuf = new byte[obuflen];
                System.arraycopy(uc, index, obuf, 0, obuflen);
                index += obuflen;
                Hashtable<String, String> resHash = ByteUtil.parsePosIdData(encMode, obuf);
                posId = resHash.get("posID");
            } else {
                posId = "";
            }
        }
        hashtable.put("posID", posId);


        if (iccCardAppexpiryDate != null && (!"".equals(iccCardAppexpiryDate)) && iccCardAppexpiryDate.length() >= 12) {

            expiryDate = iccCardAppexpiryDate.substring(6, 12);

        } else {
            expiryDate = iccCardAppexpiryDate;
        }

        encTrack = encTrack2 + encTrack3;

        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", track1Length.trim());
        hashtable.put("track2Length", track2Length.trim());
        hashtable.put("track3Length", track3Length.trim());
        hashtable.put("encTracks", encTrack.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinBlock);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", encPAN);
        hashtable.put("iccdata", iccdata);
        hashtable.put("cardSquNo", cardSquNo);
        hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        hashtable.put("trackksn", trackksn);
        hashtable.put("pinKsn", pinKsn);
        hashtable.put("newPinBlock", newPinBlock);
        return hashtable;
    }

    /**
     * True when the last parsed record carried a non-empty issuer script result that was not
     * blanked afterwards.
     */
    protected boolean isIssScriptRes() {
        PosLogger.logDebug("issScriptRes: " + issScriptRes);
        if (issScriptRes == null || "".equals(issScriptRes)) {
            return false;
        }
        return true;
    }

    /**
     * Sends an APDU hex string to the card. In console mode with a card present it goes straight
     * to the local reader. Otherwise it is wrapped in command (22, 112) and the reply is unpacked.
     * Returns the card reply as hex, or an empty string when sending fails or the status byte is
     * 0.
     */
    protected String transmitApdu(String paras) {

        if (pos.isConsoleMode() && pos.console.iccReader.isCardPresent()) {
            int[] cardApdu = pos.console.iccReader.transmit(ByteUtil.bytesToIntArray(ByteUtil.hexStringToBytes(paras)));
            if (cardApdu == null || cardApdu.length == 0) {
                return "";
            }
            return ByteUtil.byteArray2Hex(ByteUtil.intArrayToBytes(cardApdu));
        } else {
            ApduCommand command = null;
            PosResponse response = null;
            command = new ApduCommand(22, 112, 5, ByteUtil.hexStringToBytes(paras));
            pos.pos.sendCommand(command);
            response = pos.pos.receiveCommandWaitResult2(5);

            boolean f = pos.checkResponse(response);
            if (!f) {
                return "";
            }
            PosLogger.logWarning("icc_transmit read: " + response.length() + " bytes");

            // Reply layout: a status byte, a length byte, a masked-length byte, then data. Status
            // 17 adds 255 to both lengths and status 18 to the masked length only, so replies can
            // exceed 255 bytes. Only the masked length decides how many bytes are returned; status
            // 18 with masked length 0x10 returns 271 bytes.
            int index = 0;
            int re = ByteUtil.bytesToInt(new byte[]{response.getByte(index++)});

            if (re == 0) {
                return "";
            }
            int apduLen = ByteUtil.bytesToInt(new byte[]{response.getByte(index++)});
            int apduMaskLen = ByteUtil.bytesToInt(new byte[]{response.getByte(index++)});

            if (re == 17) {

                apduLen = apduLen + 255;
                apduMaskLen = apduMaskLen + 255;

            } else if (re == 18) {
                apduMaskLen = apduMaskLen+255;
            }
            String apdu = ByteUtil.byteArray2Hex(response.getBytes(index, apduMaskLen));
            return apdu;
        }

    }

    /**
     * Returns as hex whatever java_get_tag yields for the given bytes.
     */
    protected String getTagValue(byte[] aData) {
        byte[] ret = A01Kernel.getInstance().java_get_tag(aData);
        return ByteUtil.byteArray2Hex(ret);
    }

    /**
     * Powers the card off: console mode closes the local reader, and otherwise command (22, 128)
     * goes to the reader. Returns the fixed marker 1122 on success and an empty string on a failed
     * reply, so powerOffIcc yields a non-empty array only on success.
     */
    protected String powerOffCard(String paras) {
        if (pos.isConsoleMode() && pos.console.iccReader.isCardPresent()) {
            pos.console.closeIcc();
            return "1122";
        } else {
            ApduCommand command = null;
            PosResponse response = null;
            command = new ApduCommand(22, 128, 10, ByteUtil.hexStringToBytes(paras));
            pos.pos.sendCommand(command);
            response = pos.pos.receiveCommandWaitResult2(10);

            boolean f = pos.checkResponse(response);
            if (!f) {
                return "";
            }
            return "1122";
        }
    }

    /**
     * Resets the card and returns its answer-to-reset as hex, or an empty string on failure. The
     * local reader is reset a second time if the first try gives nothing. The reader reply has a
     * status byte (0 means failure), ten skipped bytes, one more skipped byte, then a length byte
     * and the answer bytes.
     */
    protected String resetCard(String paras) {
        if (pos.isConsoleMode() && pos.console.iccReader.isCardPresent()) {
            int[] cardATR = pos.console.iccReader.reset();
            if (cardATR.length == 0) {//try again
                PosLogger.logWarning("reset fail ");
                cardATR = pos.console.iccReader.reset();
            }
            if (cardATR.length == 0) {
                return "";
            }
            byte[] s = ByteUtil.intArrayToBytes(cardATR);
            return ByteUtil.byteArray2Hex(s);
        } else {
            ApduCommand command = null;
            PosResponse response = null;
            command = new ApduCommand(22, 96, 10, ByteUtil.hexStringToBytes(paras));
            pos.pos.sendCommand(command);
            response = pos.pos.receiveCommandWaitResult2(10);

            boolean f = pos.checkResponse(response);
            if (!f) {
                return "";
            }

            int index = 0;
            int re = response.getByte(index++);
            if (re == 0) {
                return "";
            }

            ByteUtil.byteArray2Hex(response.getBytes(index, 10));
            index += 10;
            response.getByte(index++);
            int atrMaskLen = response.getByte(index++);

            String atr = ByteUtil.byteArray2Hex(response.getBytes(index, atrMaskLen));
            return atr;
        }
    }

    /**
     * Packs online data for the kernel. Console mode asks the kernel itself through
     * java_get_packet_emv_online_data; otherwise command (22, 51) goes to the reader. An empty or
     * failed reply returns an empty string.
     */
    protected String encryptOnlineCommand(String paras) {
        if (pos.isConsoleMode() && pos.console.iccReader.isCardPresent()) {
            PosLogger.logWarning("emv_online_data_encrypt: " + paras);
            byte[] arrs = A01Kernel.getInstance().java_get_packet_emv_online_data(ByteUtil.hexStringToBytes(paras));
            return ByteUtil.byteArray2Hex(arrs);
        } else {
            ApduCommand command = null;
            PosResponse response = null;
            command = new ApduCommand(22, 51, 10, ByteUtil.hexStringToBytes(paras));
            pos.pos.sendCommand(command);
            response = pos.pos.receiveCommandWaitResult2(10);
            boolean f = pos.checkResponse(response);
            if (!f) {
                return "";
            }

            if (response.length() == 0) {
                return "";
            }
            String str = ByteUtil.byteArray2Hex(response.getBytes(0, response.length()));
            return str;
        }

    }

    /**
     * Asks the reader for PIN entry with command (16, 114); reply byte 0 is the result. FF or EE
     * is written to the kernel as a two-byte marker of that value and becomes -3. FE becomes -2.
     * Any other value is returned as it is. A failed reply is -3.
     */
    protected int checkEmvPin(String paras) {
        ApduCommand command = null;
        PosResponse response = null;
        command = new ApduCommand(16, 114, 30, ByteUtil.hexStringToBytes(paras));
        pos.pos.sendCommand(command);
        response = pos.pos.receiveCommandWaitResult2(30);
        boolean f = pos.checkResponse(response);
        if (!f) {
            return -3;
        }

        // For example, a reply starting with 04 returns 4.
        int ret = ByteUtil.bytesToInt(response.getBytes(0, 1));

        if ((ret == 0xff) || (ret == 0xee)) {

            byte[] ob = new byte[2];
            ob[0] = (byte) ret;
            ob[1] = (byte) ret;
            A01Kernel.getInstance().java_set_emv_pin(ob, 2);
            ret = -3;

        } else if (ret == (int) 0xfe) {
            ret = -2;
        }
        return ret;
    }

    /**
     * Asks the host for a PIN and waits with no limit. Returns -3 for cancel, -2 for SET with no
     * PIN, 0 for EMPTYPIN, and otherwise the PIN length, such as 4 for 1234. An inactive trade
     * after the wait returns -3 whatever was entered; otherwise PIN_OK and PROCESSING are shown.
     */
    protected int waitForPinEntry() {
        PosLogger.logDebug("<<<<<<<<<<<<excute start: get_app_emv_l2_pin");
        tradeState = EmvTradeState.WAITING;
        pos.onRequestSetPin(); /** 请求密码 */
        while (tradeState == EmvTradeState.WAITING) {
            try {
                Thread.sleep(waitIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int ret = 0;
        // Read before the state is reset; getEmvPin reads getInputPin again to copy the digits.
        String emvPin = pos.getInputPin(); /** get set content */
        if (tradeState == EmvTradeState.CANCEL) {
            ret = -3;
        } else if (tradeState == EmvTradeState.SET) {
            if (emvPin == null || "".equals(emvPin)) {
                ret = -2;
            } else {
                if ("EMPTYPIN".equals(emvPin)) {
                    ret = 0;
                } else {
                    ret = emvPin.length();
                }
            }
        } else {
            ret = -3;
        }
        tradeState = EmvTradeState.WAITING;
        if (!pos.isTradeActive()) {
            return -3;
        }
        pos.onRequestDisplay(QPOSService.Display.PIN_OK);
        pos.onRequestDisplay(QPOSService.Display.PROCESSING);

        return ret;
    }

}
