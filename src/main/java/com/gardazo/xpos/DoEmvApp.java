/*
 * Runs an EMV chip-card transaction for an MPOSService in one of two ways: by sending command
 * packets to a connected Vpos device and branching on its result codes, or by running the
 * A01Kernel in this process and answering its callbacks from a background polling thread. Caller
 * threads block in sleep loops while the app answers each prompt through setEmvTradeState,
 * setEmvGoOnLineData and MPOSService state, so those setters must be called from another thread
 * after each notify. analysisEmvResult decodes each final result and stores encMode, which the
 * card-data parsers read afterward, so it must run before them. Outcomes reach the app through
 * MPOSService notify and report calls, or through a result Hashtable in the synchronous variants.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.EmvOption;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.TransactionResult;
import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class DoEmvApp{
    private MPOSService posService;
    /**
     * Handshake flag shared between a waiting thread and the app thread that answers. Waiters set
     * WAITING, notify the app, then sleep until SET or CANCEL arrives, and reset it to WAITING
     * afterward so the next prompt starts clean.
     */
    protected EmvTradeState emvTradeState = EmvTradeState.WAITING; //emv状态
    /**
     * Hex host data the app supplies. goOnlineBranch clears it before asking for online processing
     * and reads it once the state leaves WAITING; on the device path it is sent to the device, on
     * the kernel path buildGoOnlinePacket returns it to the kernel.
     */
    private String emvGoOnLineData = "";
    /**
     * Sleep step, in milliseconds, of most wait loops. It is static, so a change applies to every
     * instance, and the app-selection timeout in startEmvTrade counts these steps: 2051 steps at
     * 30 ms is about 61.5 s.
     */
    protected static int emvPollIntervalMs = 30;
    /**
     * Hex of the script-result field from the last analysed result. It is cleared at each trade
     * start, and by handleOnlineResult and syncGoOnline when the ICC data does not start with
     * DF31; isIssScriptRes tests it.
     */
    private String issScriptRes ="";
    /**
     * Used by the protected PIN exchange in startEmvTrade to send the RSA-wrapped key to the
     * device.
     */
    private ProtocolHandler emvHelper;
    /**
     * Only WAITING keeps a wait loop sleeping; SET and CANCEL are the two answers the app can
     * give.
     */
    protected enum EmvTradeState{
        CANCEL,
        SET,
        WAITING,
    }

    protected String getEmvGoOnLineData(){
        return emvGoOnLineData;
    }
    /**
     * Call this before setting the state to SET, because the waiting goOnlineBranch reads this
     * value as soon as the state leaves WAITING.
     */
    protected void setEmvGoOnLineData(String goOnLineData){
        this.emvGoOnLineData= goOnLineData;
    }
    protected EmvTradeState getEmvTradeState(){
        return this.emvTradeState;
    }
    /**
     * The app calls this with SET or CANCEL to release a waiting loop; waiters themselves write
     * WAITING before each prompt and after each answer.
     */
    protected void setEmvTradeState(EmvTradeState emvTradeState){
        this.emvTradeState = emvTradeState;
    }
    /**
     * The service and a ProtocolHandler bound to it are kept for the lifetime of this object.
     */
    protected DoEmvApp(MPOSService posService){
        this.posService = posService;
        emvHelper = new ProtocolHandler(posService);
    }

    private MPOSService getPosService(){
        return posService;
    }


            /**
             * Serves kernel status 12. It copies the first inBufSize bytes, sends them as hex
             * through encryptOnlineCommand and decodes the reply. A null or empty reply becomes an
             * empty array, which the loop then posts back with length 0.
             */
            private byte[] encryptOnlineData(
                    byte[] inBuf,
                    int inBufSize) {
                byte[] temp = new byte[inBufSize];
                System.arraycopy(inBuf, 0, temp, 0, inBufSize);

                String res = encryptOnlineCommand(Util.byteArray2Hex(temp));


        if(res == null||"".equals(res) || (res.length() == 0)){
                    return new byte[0];
                }

                return Util.HexStringToByteArray(res);
            }

            /**
             * Serves kernel status 1. The buffer arguments are not read; the ATR hex from
             * powerOnIccAtr is decoded to bytes, or an empty array comes back when power-on
             * failed.
             */
            private byte[] powerOnIcc(
                    byte[] outBuf,
                    int outBufSize) {
                Tip.logWarning("[DoEmvApp]__icc_card_power_on");


                String res = powerOnIccAtr("");


                if(res == null||"".equals(res) || (res.length() == 0)){
        return new byte[0];
                }

        return Util.HexStringToByteArray(res);
            }

            /**
             * Serves kernel status 2. powerOffIccCommand returns the fixed string "1122" on
             * success, so a successful power-off hands two bytes back to the kernel and a failed
             * one hands back none.
             */
            public byte[] powerOffIcc(
                    byte[] outBuf,
                    int outBufSize) {
                Tip.logWarning("[DoEmvApp] __icc_card_power_off");

                String res = powerOffIccCommand("");



                if(res == null||"".equals(res) || (res.length() == 0)){
        return new byte[0];
                }

        return Util.HexStringToByteArray(res);
            }

            /**
             * Serves kernel status 3. The whole apdu array is hex-encoded (inDataSize is only
             * logged), sent through transmitIccApdu, and the card's reply is decoded; an empty
             * array means the exchange failed or returned nothing.
             */
            private byte[] transmitIccData(
                    byte[] apdu,
                    int inDataSize) {
                Tip.logWarning("[DoEmvApp] __icc_data_transmit: "+ inDataSize + " bytes");

                String res = transmitIccApdu(Util.byteArray2Hex(apdu));


        if(res == null||"".equals(res) || (res.length() == 0)){
                    return new byte[0];
                }

        return Util.HexStringToByteArray(res);
            }

            /**
             * Serves kernel status 4 and returns a count or code that the loop reports to the
             * kernel. With L2 kernel status 1 the three parameters go to the device PIN command.
             * With status 2, or console mode with a card inserted, the app is asked for the PIN.
             * Any other status returns 6 without prompting.
             */
            private int requestEmvPin(
                    int inputPinType, int pinMaxLen, int inputPinLastErr){
                int ret = 0;
                A01Kernel a01 = A01Kernel.getInstance();
        MPOSService pos = getPosService();
                if(pos.getEmvL2KernelStatus() ==1){
                    // Packs the kernel's three parameters into single bytes, each cut to its low 8
                    // bits, in the order type, maximum length, last error.
                    byte[] temp = new byte[3];
                    temp[0] = (byte) inputPinType;
                    temp[1] = (byte) pinMaxLen;
                    temp[2] = (byte) inputPinLastErr;
                    ret = requestPinCommand(Util.byteArray2Hex(temp));
                }else if(pos.getEmvL2KernelStatus() ==2
                        ||(posService.isConsoleMode()&&posService.console.cardReader.isCardInserted())){
                    // Buffer layout handed to the kernel: byte 0 holds the PIN length and the PIN
                    // characters follow. For PIN "1234", ret is 4, the buffer starts 04 31 32 33
                    // 34 and java_set_emv_pin gets length 5. For "EMPTYPIN", ret is 0, so only the
                    // zero length byte is passed, with length 1.
                    byte[] pin = new byte[16];
                    for(int i = 0; i < pin.length; i++){
                        pin[i] = 0x00;
                    }
                    ret = requestEmvPinFromUser();



                    if(ret < 0){

                        // On -3 (cancel or a lowered trade flag) the kernel first receives the
                        // two-byte EE EE PIN value and then the negative code; -2 (an empty PIN)
                        // returns without setting any PIN.
                        if(ret == -3){
                            pin[0] = (byte) 0xEE;
                            pin[1] = (byte) 0xEE;
                            a01.java_set_emv_pin(pin, 2);
                        }
                        return ret;
                    }else{
                        // pins holds the PIN's bytes in the platform default charset, while ret is
                        // the character count, so the copy of ret bytes lines up for single-byte
                        // characters such as digits.
                        byte[] pins = pos.getEmvPin().getBytes();
                        pin[0] = (byte) ret;
                        System.arraycopy(pins, 0, pin, 1, ret);
                        a01.java_set_emv_pin(pin, ret + 1);
                        // The raw PIN bytes are also left in the kernel's temp buffer with length
                        // ret; the status loop keeps them there because it overwrites the buffer
                        // only for a negative result.
                        a01.java_set_jni_temp_buf(pins, ret);
                    }
                }else{
                    ret = 6;
                }
                return ret;

            }

    /**
     * Serves kernel status 5. The buffer is a count byte followed by one record per app: two
     * skipped bytes, a length byte and that many name bytes. For example 01 xx xx 04 41 50 50 31
     * yields the single name "APP1". The timeout argument is not read, and the wait for the app's
     * choice has no time limit.
     */
    private int selectEmvApp(
            byte[] inputBuf, int inputBufLen, int timeout) {

        Tip.logWarning("__get_select_emv_app_result: ");
        ArrayList<String> appList = new ArrayList<String>();
        int index = 0;
        int appCount = inputBuf[index++];
        for(int i = 0; i < appCount; i++){
            index++;
            index++;
            int app1Len = inputBuf[index++];
            byte[] appbb = new byte[app1Len];
            System.arraycopy(inputBuf, index, appbb, 0, app1Len);
            String app1 = new String(appbb);
            index+=app1Len;
            appList.add(i, app1);
        }
        MPOSService service =getPosService();
        // The state is reset before notifying, so an answer left over from an earlier prompt
        // cannot end this wait at once.
        setEmvTradeState(EmvTradeState.WAITING);
        service.notifySelectEmvApp(appList);
        while (getEmvTradeState() == EmvTradeState.WAITING) {
            try {
                Thread.sleep(emvPollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Resets the handshake for the next prompt. When the trade flag is down, the kernel's app
        // choice is left untouched and 0 is still returned.
        setEmvTradeState(EmvTradeState.WAITING);
        if(!service.isTradeFlag()){
            return 0;
        }
        A01Kernel a01 = A01Kernel.getInstance();
        // Hands the kernel the index the app chose, read back from the service.
        a01.java_set_emv_app(service.getSelectedEmvAppIndex());
        return 0;
    }

    /**
     * Serves kernel status 6. The first outBufSize bytes are decoded with the platform default
     * charset and reported as the card number; the return value 0 becomes the length posted back.
     */
    private int handleCardNo(byte[] outBuf, int outBufSize){
        byte[] cardNoa = new byte[outBufSize];
        System.arraycopy(outBuf, 0, cardNoa, 0, outBufSize);
        String cardNo = new String(cardNoa);
        posService.notifyCardNoResult(cardNo);
        return 0;
    }

            private void clearPinBuffer(){
            }

            private void clearTempBuffer(){
            }
            private void clearEmvState(){
            }


            /**
             * Serves kernel status 7. It copies len bytes and runs them through
             * handleOnlineResult, which reports the outcome to the app only if the result pair
             * matches a known one; it returns 0 in every case.
             */
            private int saveEmvLog(
                    byte[] buffer,
                    int len) {
        byte[] temp = new byte[len];
                System.arraycopy(buffer, 0, temp, 0, len);
                handleOnlineResult(temp);
                return 0;
            }
            /**
             * Serves kernel status 8. goOnline runs synchronously on the loop thread; for
             * transResult "03" outside quick EMV mode it reports the online request and waits for
             * the app's host data. That data is then read back here, hex-decoded and returned to
             * the kernel.
             */
            private byte[] buildGoOnlinePacket(
                    byte[] buff,
                    int len) {
                byte[] buf = new byte[len];
                System.arraycopy(buff, 0, buf, 0, len);
                goOnline(buf);
                return Util.HexStringToByteArray(getEmvGoOnLineData());
            }

            /**
             * Serves kernel status 9. It reports the result through handleOnlineResult and echoes
             * the same bytes back to the kernel unchanged.
             */
            private byte[] handleGoOnlineResult(
                    byte[] buff,
                    int len) {
                byte[] data = new byte[len];
                System.arraycopy(buff, 0, data, 0, len);
                handleOnlineResult(data);
                return data;
            }

            /**
             * 处理IC事务执行异常错误, 中止交易, 返回olen
             * @param type: 错误类型
             * @param buff: 错误信息
             * @param olen: 错误信息长度
             * @return olen
             */
            private int handleIccException(int type,
                                           byte[] buff,
                                           int olen) {

        // Shows TRANSACTION_TERMINATED, hands the error bytes to the app as hex, then reports
        // TERMINATED. The type argument is not read. Returning olen makes the loop post that value
        // as the length.
        MPOSService sc =getPosService();
                sc.notifyDisplay(Display.TRANSACTION_TERMINATED);
                byte[]data=new byte[olen];
                System.arraycopy(buff, 0, data, 0, olen);
                sc.notifyEmvIccExceptionData(Util.byteArray2Hex(data));
                sc.reportTransactionResult(TransactionResult.TERMINATED);

                return olen;
            }

            /**
             * 忽略IC事务执行异常错误, 返回olen
             * @param type: 错误类型
             * @param forceAccept: 是否强制接受
             * @param buff: 错误信息
             * @param olen: 错误信息长度
             * @return olen
             */
            private int ignoreIccException(int type,
                                           int forceAccept,
                                           byte[] buff,
                                           int olen) {
                return olen;
            }

    /**
     * Serves kernel status 11 with the first byte of the temp buffer. That byte is sign-extended,
     * so values from 0x80 up arrive negative and match no case. Each listed code maps to one
     * report, any other value reports nothing, and the code is returned unchanged to be posted
     * back as the length.
     */
    private int handleHostResult(
            int result) {

                MPOSService pos =getPosService();
        switch (result) {
            case 49:
                pos.notifyDoTradeResult(DoTradeResult.NOT_ICC, null);
                break;
            case 40:

                pos.notifyDisplay(Display.TRANSACTION_TERMINATED);
                pos.reportTransactionResult(TransactionResult.CANCEL);
                break;
            case 51:

                pos.notifyDisplay(Display.TRANSACTION_TERMINATED);
                pos.reportTransactionResult(TransactionResult.TERMINATED);
                break;
            case 70:
                pos.reportTransactionResult(TransactionResult.CAPK_FAIL);
                break;
            case 68:
                pos.reportTransactionResult(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 69:
                pos.reportTransactionResult(TransactionResult.SELECT_APP_FAIL);
                break;
        }

        if (result == 70) {
            pos.reportTransactionResult(TransactionResult.CAPK_FAIL);
        }

        return result;
    }

    /**
     * Keeps EmvStatusLoop running. It is set true before each loop thread starts and false after
     * java_a01kernel_release, and the loop's while test then ends the thread.
     */
    private boolean emvRunning = true;
    /**
     * Filled by the protected PIN exchange with RandomData, AESKey, PAN, isOnlinePin, ResetTimes
     * and pinTryLimit, then shared through ProtocolHandler.pinInfo and setEncryptData.
     */
    private Hashtable<String, String > pinResultTable;
    /**
     * AES key generated for one protected PIN exchange. The same value is RSA-wrapped for the
     * device and later decrypts the device's reply, so it must not change between those two steps.
     */
    private volatile  String randomR1Key;
    // Polls the A01 kernel status and serves its callback requests
    private class EmvStatusLoop implements Runnable
    {
        /**
         * Each pass reads the kernel status. For statuses 1 to 12 it writes 0, runs the matching
         * handler on the kernel's temp buffer, posts the result into the temp buffer and then
         * writes 13; other statuses are left as they are. Byte results go back with their own
         * length; int results go back as an empty array with the int as the length argument. The
         * loop sleeps 1 ms per pass and ends when emvRunning is false, or when an exception
         * escapes, after a log line.
         */
        @Override
        public void run()
        {
            try
            {
                A01Kernel a01 = A01Kernel.getInstance();
                while(emvRunning)
                {
                    int status = a01.java_get_emv_status();
                    switch (status) {
                        case 1:
                        {
                            // Every case below follows the same order: status 0, handler, temp
                            // buffer, then 13, so the result is already in the buffer when the
                            // status changes to 13.
                            a01.java_set_emv_status(0);
                            byte[] r = powerOnIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] power on: "+Util.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 2:
                        {
                            a01.java_set_emv_status(0);
                            byte[] r = powerOffIcc(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 3:
                        {
                            a01.java_set_emv_status(0);
                            byte[] r = transmitIccData(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] icc_transmit: "+r.length+" bytes");
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 4:
                        {
                            a01.java_set_emv_status(0);
                            byte[] arr = a01.java_get_jni_temp_buf();
                            // The kernel's buffer carries the PIN type, maximum length and last
                            // error in its first three bytes.
                            int ret = requestEmvPin(arr[0], arr[1], arr[2]);
                            Tip.logWarning("[doEmvApp] get_emv_pin: " + ret);
                            // Only a negative result is posted here; for a count, the temp buffer
                            // keeps whatever requestEmvPin left in it.
                            if(ret < 0){
                                a01.java_set_jni_temp_buf(new byte[0], ret);
                            }
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 5:
                        {
                            a01.java_set_emv_status(0);
                            int ret = selectEmvApp(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len(), 30);


                            Tip.logWarning("[doEmvApp] __get_select_emv_app_result: " + ret);


                            // The chosen app is handed to the kernel inside selectEmvApp; only the
                            // return code travels back through this buffer.
                            a01.java_set_jni_temp_buf(new byte[0], ret);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 6:
                        {
                            a01.java_set_emv_status(0);
                            int ret = handleCardNo(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0], ret);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 7:
                        {
                            a01.java_set_emv_status(0);
                            int ret = saveEmvLog(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] __save_emv_water: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0], ret);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 8:
                        {
                            a01.java_set_emv_status(0);
                            byte[] r = buildGoOnlinePacket(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] __go_online: " + Util.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 9:
                        {
                            a01.java_set_emv_status(0);
                            byte[] r = handleGoOnlineResult(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] __go_online_result: " + Util.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 10:
                        {

                            a01.java_set_emv_status(0);


                            // Byte 0 is the error type and the rest is the error information. A
                            // one-byte buffer gives an empty information array; an empty buffer
                            // throws on resp[0], which ends the loop through the outer catch.
                            byte[] resp = a01.java_get_jni_temp_buf();
                            int len = resp.length;
                            int type = resp[0];
                            byte[] buff = new byte[len - 1];
                            System.arraycopy(resp, 1, buff, 0, len - 1);
                            int ret = handleIccException(type, buff, len - 1);

                            Tip.logWarning("[doEmvApp] __emv_icc_exception: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0], ret);
                            a01.java_set_emv_status(13);


                        }
                        break;
                        case 11:
                        {
                            a01.java_set_emv_status(0);
                            // Only the first byte is passed; its value selects the report in
                            // handleHostResult.
                            int ret = handleHostResult(a01.java_get_jni_temp_buf()[0]);
                            Tip.logWarning("[doEmvApp] __host_make_nodata_packet: " + ret);
                            a01.java_set_jni_temp_buf(new byte[0], ret);
                            a01.java_set_emv_status(13);
                        }
                        break;
                        case 12:
                        {


                            a01.java_set_emv_status(0);
                            byte[] r = encryptOnlineData(a01.java_get_jni_temp_buf(), a01.java_get_jni_temp_buf_len());
                            Tip.logWarning("[doEmvApp] __emv_online_data_encrypt: " + Util.byteArray2Hex(r));
                            a01.java_set_jni_temp_buf(r, r.length);
                            a01.java_set_emv_status(13);


                        }
                        break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch(Exception e) {

                    }
                }
                Tip.logWarning("[doEmvApp] thread exit()");
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Tip.logDebug("Vpos: receivePacket Exception");

            }

        }
    }

    /**
     * emv start interface
     * @param tradeAmount
     * @param tradeType
     * @param terminalTime
     * @param currencyCode
     * @param pos
     * @param cashbackAmount
     */
    protected void startEmvTrade(String tradeAmount, String tradeType, String terminalTime, String currencyCode, Vpos pos, String cashbackAmount) {
        // When the trade flag is already down, the trade is reported as a TIMEOUT error and
        // nothing is sent.
        if(!posService.isTradeFlag()){
            posService.onError(Error.TIMEOUT);
            return;
        }

        try {
            String rf = "";

            // Console mode or L2 kernel status 1 or 2 runs the A01 kernel here; any other setup
            // drives the device with command packets further below.
            if (posService.isConsoleMode() || posService.getEmvL2KernelStatus() == 1|| posService.getEmvL2KernelStatus() == 2) {
                if(posService.isConsoleMode()){

                    // Console mode uses a fixed value instead of querying the device; otherwise
                    // sendEmvQuery asks the device, and an empty reply ends the trade as a TIMEOUT
                    // error.
                    rf = "0008";
                }else{
                    rf = sendEmvQuery(pos, "00");
                    if(rf ==null||"".equals(rf)){
                        posService.onError(Error.TIMEOUT);
                        return;
                    }
                }

                A01Kernel a01 = A01Kernel.getInstance();
                Tip.logWarning("a01 jni init ok");
                // The query reply is hex-decoded and passed to java_set_data_encryption_mode with
                // a fixed length of 2.
                byte[] bss = Util.HexStringToByteArray(rf);

                a01.java_set_data_encryption_mode(bss, 2);
                int ret = a01.java_initializeEMVFile();
                // A negative result from either initialisation step returns silently, without an
                // error report.
                if(ret < 0) return;
                ret = a01.java_initializeEMVOper();
                if(ret < 0) return;
                a01.java_initEMVSession();
                {
                    // Only START_WITH_FORCE_ONLINE sets the force-online flag to 1; START and
                    // every other option set 0.
                    if(posService.getEmvOption() == EmvOption.START)
                        a01.java_set_start_with_force_online(0);
                    else if(posService.getEmvOption() == EmvOption.START_WITH_FORCE_ONLINE)
                        a01.java_set_start_with_force_online(1);
                    else
                        a01.java_set_start_with_force_online(0);


                }
                // Only the first byte of the decoded trade type is used.
                int transType = Util.HexStringToByteArray(tradeType)[0];
                // "FF" is appended to the terminal time before decoding, as buildEmvStartPacket
                // does for amounts of up to 8 digits.
                byte[] adTime = Util.HexStringToByteArray(terminalTime+"FF");
                a01.java_set_trans_datatime(adTime, adTime.length);

                // The amount is left-padded with F digits to 8 hex digits, or to 12 when it is
                // longer than 8: "1000" becomes "FFFF1000" (4 bytes) and "1234567890" becomes
                // "FF1234567890" (6 bytes).
                String aStr = tradeAmount != null && tradeAmount.length() > 8 ? "FFFFFFFFFFFF" : "FFFFFFFF";
                int len = 0;
                if (tradeAmount != null&&!"".equals(tradeAmount)) {
                    len = tradeAmount.length();
                }

                String amountStr = aStr.substring(0, aStr.length()-len);//拼接


                byte[] adAmt = Util.HexStringToByteArray(amountStr+tradeAmount);
                a01.java_set_amount(adAmt, adAmt.length);
                String cur = "";
                // A 3-digit currency code gets a leading 0 so it decodes to exactly two bytes:
                // "840" becomes "0840", bytes 08 40.
                if(currencyCode.length()==3){
                    cur = "0"+currencyCode;
                }else{
                    cur = currencyCode;
                }

                a01.java_set_trans_currency_code(Util.HexStringToByteArray(cur), 2);

                Tip.logWarning("a01kernel inti start： " +posService);
                // The running flag and a zero status are set before the loop thread starts, so the
                // loop neither exits at once nor acts on a status left from an earlier run.
                emvRunning = true;
                a01.java_set_emv_status(0);

                // The loop must already be running before java_a01kernel_init and
                // java_startEmvApp, since the kernel's callbacks are answered by it.
                Thread  thread = new Thread(new EmvStatusLoop());
                thread.start();
                a01.java_a01kernel_init();

                Tip.logWarning("java_startEmvApp start>>>>>>>>>");
                // java_startEmvApp runs on this thread. Once it returns, the kernel is released
                // and emvRunning cleared, which stops the loop on its next pass.
                a01.java_startEmvApp(transType);
                Tip.logWarning("java_startEmvApp end");
                a01.java_a01kernel_release();
                emvRunning = false;
                Tip.logWarning("java_a01kernel_release end");
                if(posService.isConsoleMode()){
                    posService.console.endCardRead();;
                }
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            posService.onError(Error.UNKNOWN);
            return;
        }

        PosResponse packet = null;
        boolean ok=false;
        // Cleared so that isIssScriptRes reports nothing from an earlier trade until a new result
        // is analysed.
        issScriptRes="";
        // Device path. Each step below sends a command and branches on the response's result byte
        // or command code; a failed checkCmdId at any step ends the method with no further reports
        // here.
        packet = buildEmvStartPacket(pos, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        ok=posService.checkCmdId(packet);
        if(!ok){
            return;
        }

        Tip.logDebug("emv uc result=="+  Util.byteArray2Hex(packet.readBytes(0, packet.length())));
        Tip.logDebug("uc.result()"+ packet.getResult());
        // Result 2 carries the candidate app list in the same layout selectEmvApp decodes; the
        // loop repeats if the device asks again after a selection.
        while(packet.getResult() == 2){
            Tip.logDebug("select emv app");
            Tip.logDebug("1630:"+  Util.byteArray2Hex(packet.readBytes(0, packet.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = packet.length();
            Tip.logDebug("alllen = "+ allLen);
            int index = 0;
            int appCount = packet.getByte(index++);
            Tip.logDebug("appCount = "+ appCount);
            for(int i = 0; i < appCount; i++){
                index++;
                index++;
                int app1Len = packet.getByte(index++);
                String app1 = new String(packet.readBytes(index, app1Len));
                index+=app1Len;
                appList.add(i, app1);
            }


            setEmvTradeState(EmvTradeState.WAITING);
            posService.notifySelectEmvApp(appList);
            // The wait gives up after more than 2050 sleeps (about 61.5 s at the default 30 ms),
            // lowers the trade flag and later reports APP_SELECT_TIMEOUT. A quit request on the
            // Vpos returns at once with no report; needQuitCommand is cleared first so an old
            // request cannot end this wait.
            int count = 0;
            pos.setNeedQuitCommand(false);
            while (getEmvTradeState() == EmvTradeState.WAITING) {
                if (count>2050) {
                    posService.setTradeFlag(false);

                    break;
                }
                try {
                    Thread.sleep(emvPollIntervalMs);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(pos.isNeedQuitCommand()){
                    Tip.logInfo("------isNeedQuitCommand--------"+pos.isNeedQuitCommand());
                    return;
                }
            }
            // A trade flag lowered by the app ends the trade here silently; only the timeout case
            // reports an error.
            if(!posService.isTradeFlag()){
                if(count>2050){
                    posService.onError(Error.APP_SELECT_TIMEOUT);
                }
                return;
            }
            Tip.logDebug("select emv app getEmvTradeState()= " + getEmvTradeState());
            setEmvTradeState(EmvTradeState.WAITING);
            if(!posService.isTradeFlag()){
                return;
            }
            packet = sendEmvSelectApp(pos, posService.getSelectedEmvAppIndex());
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }

        Tip.logDebug("doemvapp: log");
        // Command code 0x43 reports the card number, then polls up to 3000 times, about 1 ms
        // apart, for the app's keep-run answer. Status 1 continues with sendKeepRun(1); any other
        // non-zero value sends sendKeepRun(0) and stops; a timeout also sends sendKeepRun(0) and
        // stops. Every exit resets the status to 0 so the next trade waits again.
        if(packet.getCommandCode()==0x43) {
            String cardNo = new String(packet.readBytes(0, packet.length()));
            posService.notifyCardNoResult(cardNo);
            int timeCou=0;
            while(timeCou < 3000) {
                if (posService.getKeepRunStatus() == 1) {
                    Tip.logDebug("getKeepRunStu:" + posService.getKeepRunStatus() + "继续运行");
                    packet = posService.sendKeepRun(pos, 1);
                    posService.setKeepRunStatus(0);

                    break;
                } else if (posService.getKeepRunStatus() == 0) {
                    Tip.logDebug("getKeepRunStu:等待");
                    timeCou++;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    packet = posService.sendKeepRun(pos, 0);
                    Tip.logDebug("getKeepRunStu:" + posService.getKeepRunStatus() + "退出");
                    posService.setKeepRunStatus(0);
                    return;
                }
            }
            if(timeCou>=3000){
                Tip.logDebug("getKeepRunStu:" + posService.getKeepRunStatus() + "超时退出");
                packet = posService.sendKeepRun(pos, 0);
                posService.setKeepRunStatus(0);
                return;
            }
            Tip.logInfo("====cardNo====" + Util.byteArray2Hex(packet.readBytes(0, packet.length())));

            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }
        // Command code 0x71 reports the card number, then asks for the next step with a status
        // command.
        if(packet.getCommandCode()==0x71){
            String cardNo = new String(packet.readBytes(0, packet.length()));
            posService.notifyCardNoResult(cardNo);
            packet = posService.sendStatusCommand(pos);
            Tip.logInfo("====cardNo====" + Util.byteArray2Hex(packet.readBytes(0, packet.length())));
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }
        boolean isPin = false;
        // Result 0x0A asks for a PIN entered in the app. CANCEL sends mode 00, SET sends 01, and
        // the special value "EMPTYPIN" sends FF with an empty PIN. The PIN is cleared from the
        // service before sending. isPin records that a PIN was entered, so PIN_OK and PROCESSING
        // are shown afterward.
        while(packet.getResult()== 0x0A){
            posService.setCvmPin(false);
            Tip.logDebug("<<<<<<<<<<<<excute start: doEmvApp");
            isPin = true;
            setEmvTradeState(EmvTradeState.WAITING);
            posService.notifyRequestSetPin();
            while (getEmvTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(emvPollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Tip.logDebug("set emv pin getEmvTradeState()= " + getEmvTradeState());
            String pinMode = "00";
            if(getEmvTradeState() == EmvTradeState.CANCEL){
                pinMode = "00";
            }else if(getEmvTradeState() == EmvTradeState.SET){
                pinMode = "01";
            }

            setEmvTradeState(EmvTradeState.WAITING);
            String pin = posService.getEmvPin();
            posService.clearEmvPin();
            if(pin!=null&&!"".equals(pin)&&pin.equals("EMPTYPIN")){
                pinMode = "FF";
                pin = "";
            }
            packet = sendEmvPinBlock(pos, pinMode, pin);

            Tip.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            ok=posService.checkCmdId(packet);
            pin ="";
            if(!ok){
                Tip.logDebug(">>>>>>>>>set emv pin failed");
                return;
            }
        }

        // Results 0x31 and 0x32 run the protected PIN exchange. The payload carries the device's
        // RSA modulus and exponent and a try limit. A fresh AES key is RSA-wrapped and sent; the
        // device's reply is AES-decrypted and published to the app; then the loop waits for the
        // app's PIN response. 0x31 marks the PIN as online, 0x32 as offline.
        while(packet.getResult()== 0x31 || packet.getResult()==0x32){

            posService.setCvmPin(true);
            Tip.logInfo("uc = " + Util.byteArray2Hex(packet.readBytes(0, packet.length())));

            // Layout: a 2-byte modulus length N, N modulus bytes, a byte that, when non-zero, is
            // followed by a try-limit byte, then a 2-byte exponent length and the exponent. With N
            // = 0x80 that byte sits at offset 130.
            int publicKeyLen = Util.byteArrayToInt(packet.readBytes(0, 2));
            String publicKey = Util.byteArray2Hex(packet.readBytes(2, publicKeyLen));
            int indexA = 0;
            indexA = indexA + 2 + publicKeyLen;
            int offlinePinLen = packet.getByte(indexA++);
            int pinTyrLimit = 0;
            if(offlinePinLen == 0){
                pinTyrLimit =0;
            }else {
                pinTyrLimit =packet.getByte(indexA++);
            }
            Tip.logDebug("pinlimit:"+pinTyrLimit);
            Tip.logInfo("publick =" + publicKey);
            int rsaELen = Util.byteArrayToInt(packet.readBytes(indexA, 2));
            indexA+=2;
            String rsaE = Util.byteArray2Hex(packet.readBytes(indexA, rsaELen));
            Tip.logInfo("rsaE =" + rsaE);
            boolean isOnline =false;
            if(packet.getResult()==0x31){
                isOnline =true;
                posService.setOnlinePin(true);
            }else{
                isOnline =false;
                posService.setOnlinePin(false);
            }

            setEmvTradeState(EmvTradeState.WAITING);
            String caKey=publicKey;
            // The AES key is padded on the right with a long run of '0' hex digits before RSA
            // encryption; the unpadded key kept in randomR1Key decrypts the reply.
            randomR1Key=AESUtil.generateKey();
            String randomR2 = randomR1Key+"0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

            Tip.logInfo("caKey: " + caKey + "rsaE: " + rsaE);
            RSAPublicKey key = Util.getPublicKey(caKey,rsaE);

            String encryptResult=null;
            try {
                Tip.logInfo("strart encrypted");
                encryptResult = Util.getEnDeRSA(key, randomR2);
                Tip.logInfo("encryptResult: "+ encryptResult);
            }catch (Exception e){
                Tip.logInfo("e: "+ e);
                e.printStackTrace();
            }

            Tip.logInfo("encryptResult " + encryptResult);
            // A failed encryption or a null reply from changePin ends the trade silently.
            if(encryptResult == null){
                return;
            }
            packet = emvHelper.changePin(pos,encryptResult);
            if(packet == null){
                return;
            }
            Tip.logInfo("EMVChangePin uc " + Util.byteArray2Hex(packet.getRawData()) + " ==" + packet.length());

            if(packet.length() > 0){
                // Only result 0 with command code 0x24 continues; any other reply returns.
                if(packet.getResult() == 0x00&&packet.getCommandCode() == 0x24){
                    String result = Util.byteArray2Hex(packet.readBytes(0,packet.length()));

                    Tip.logInfo("resut11  == "+result);

                    try{
                        result=AESUtil.decrypt(randomR1Key, result);
                    }catch(Exception e){
                        e.printStackTrace();
                        return;
                    }
                    if(result == null){
                        return;
                    }

                    // The decrypted hex string holds length-prefixed fields whose length byte
                    // counts bytes, hence the doubling to hex characters: "04AABBCCDD" gives
                    // RandomData "AABBCCDD" and moves the index to 10. The AES key and PAN token
                    // follow in the same form, and a key list is read only when characters remain.
                    pinResultTable = new Hashtable<String, String>();

                    int index =0;
                    int randomDataLen;
                    Tip.logErrorMessage("randomDataLen start");
                    randomDataLen = Integer.valueOf(result.substring(index, index+2),16);
                    randomDataLen *=2;
                    Tip.logErrorMessage("randomDataLen "+randomDataLen);
                    String randomData = result.substring(index+2, (index+2)+randomDataLen);
                    index =index+2+randomDataLen;
                    int aesKeyLen = Integer.valueOf(result.substring(index, index + 2),16);
                    aesKeyLen *= 2;
                    index += 2;
                    String aesKey = result.substring(index, index + aesKeyLen);
                    index += aesKeyLen;
                    int panTokenLen = Integer.valueOf(result.substring(index, index + 2),16);
                    panTokenLen *=2;
                    index += 2;
                    String panToken = result.substring(index, index + panTokenLen);
                    index += panTokenLen;
                    if(index < result.length()){
                        int keyListLen = Integer.valueOf(result.substring(index, index + 2),16);
                        keyListLen *=2;
                        index += 2;
                        String keyList = result.substring(index,index+keyListLen);
                        posService.setCvmKeyList(keyList);
                    }
                    Tip.logInfo("data =" + randomData);

                    pinResultTable.put("RandomData", randomData);
                    pinResultTable.put("AESKey", aesKey);
                    pinResultTable.put("PAN", Util.convertHexToString(panToken));
                    pinResultTable.put("isOnlinePin", "" + isOnline);
                    pinResultTable.put("ResetTimes", "");


                    pinResultTable.put("pinTryLimit", pinTyrLimit+"");
                    posService.setCvmPinTryLimit(pinTyrLimit);
                    // The change-PIN flag is reset through setChangePinFlag(false) before the app
                    // is notified. The thread then sleeps in 100 ms steps, with no time limit,
                    // until ProtocolHandler.changePinFlag is true, and takes the device response
                    // from ProtocolHandler.pinResponse.
                    emvHelper.setChangePinFlag(false);
                    ProtocolHandler.pinInfo=pinResultTable;
                    posService.setEncryptData(pinResultTable);
                    //notify set pin
                    posService.notifyRequestSetPin();
                    Tip.logDebug("set emv pin getEmvTradeState()= " + getEmvTradeState());
                    while (!ProtocolHandler.changePinFlag) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    packet= ProtocolHandler.pinResponse;
                    Tip.logInfo("f 11111= "+ok);
                    ok=posService.checkCmdId(packet);
                    Tip.logInfo("f 2222= "+ok);
                    if(!ok){
                        return;
                    }
                }else{
                    return;
                }
            }else{
                return;
            }
        }

        // Results 0x33 and 0x34 send the app a key layout for PIN entry: a length byte, a try-time
        // byte when that length is non-zero, a key-count byte, then one byte per key, each turned
        // into a two-digit hex string. 0x33 marks online PIN with try limit -1; 0x34 marks offline
        // PIN with the read try time. For example 01 03 0A followed by ten key bytes gives try
        // time 3 and a list of ten strings.
        while(packet.getResult() == 0x33||packet.getResult()==0x34){
            posService.setTradeFlag(false);
            Tip.logInfo("uc.resu ="+ packet.getResult());
            int mindex = 0;
            int offlineTimeLen = packet.getByte(mindex++);
            int offlineTime = 0;
            if(offlineTimeLen != 0){
                offlineTime = packet.getByte(mindex++);
            }
            int keyboardNum = packet.getByte(mindex++);
            List<String> list = new ArrayList<String>();
            Tip.logErrorMessage("len = "+keyboardNum);
            Tip.logErrorMessage("pintrytime = "+offlineTime);
            if(packet.getResult() == 0x33){
                posService.setOnlinePin(true);
                posService.setCvmPinTryLimit(-1);
            }else{
                posService.setOnlinePin(false);
                posService.setCvmPinTryLimit(offlineTime);
            }
            for(int i = mindex; i < (keyboardNum+mindex); i++){
                list.add(Util.byteArray2Hex(packet.readBytes(i, 1)));
            }
            // tradePinReady is cleared and waitingTradePin set before reportPinResult, so a ready
            // flag left from an earlier entry cannot end the wait; the response then comes from
            // DeviceOperator.tradePinResponse.
            DeviceOperator.tradePinReady = false;
            DeviceOperator.waitingTradePin = true;
            posService.reportPinResult(list, offlineTime);
            while (!DeviceOperator.tradePinReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            packet=DeviceOperator.tradePinResponse;
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
            Tip.logInfo("GetPosInfo.ispinMapSync finish");
        }
        // After PIN handling the trade state is copied from CvmPinState.tradeState.
        setEmvTradeState(CvmPinState.tradeState);
        if(isPin){
            posService.notifyDisplay(Display.PIN_OK);
            posService.notifyDisplay(Display.PROCESSING);
        }
        // Command code 0x41 is polled with status commands until a different code arrives.
        while(packet.getCommandCode()==0x41) {
            Tip.logDebug("input pining===");
            packet=posService.sendStatusCommand(pos);
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }
        // Result 0x30 ends the trade as TRADE_LOG_FULL before any online step.
        if(packet.getResult()==0x30){
            posService.reportTransactionResult(TransactionResult.TRADE_LOG_FULL);
            return;
        }
        Tip.logDebug("kaishi goOnline__" + Util.byteArray2Hex(new byte[]{packet.getResult()}));
        Tip.logDebug("---------" + Util.byteArray2Hex(packet.readBytes(0, packet.length())));
        // The whole payload goes to goOnline, which decodes it with analysisEmvResult.
        goOnline(packet.readBytes(0, packet.length()));

    }

    /**
     * Turns a final EMV result into a report. An empty array resets the device and reports
     * DEVICE_ERROR; a null one decodes to an empty table and falls through to UNKNOWN. transResult
     * "03" asks for online processing. "02" with packType 05, 06 or 07, and "01" with 07, report
     * DECLINED; "01" with 03 or 04 reports APPROVED. The 07 outcomes hand the ICC data to
     * notifyReversalData, the others to onRequestBatchData, and any other pair resets the device
     * and reports UNKNOWN.
     */
    protected void goOnline(byte[] data){
        Tip.logDebug("jinru goOnline__");
        if(data != null && data.length == 0){
            posService.resetPos(posService.pos);
            Util.parseExtraData(encMode, new  byte[0]);
            posService.reportTransactionResult(TransactionResult.DEVICE_ERROR);
            return;
        }
        Hashtable<String, String> hashtable = analysisEmvResult(data);
        Tip.logWarning("goOnline__ hashtable: "+ hashtable);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String iccData = hashtable.get("iccData");
        boolean ok=false;
        if ("03".equals(transResult)) {
            posService.notifyDisplay(Display.PROCESSING);
            // A false from goOnlineBranch means the online result matched no known pair, so the
            // device is reset and UNKNOWN is reported.
            ok=goOnlineBranch(iccData,posService.pos);
            if(!ok){
                posService.resetPos(posService.pos);
                posService.onError(Error.UNKNOWN);
            }
            return;
        }
        if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return;
            }
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return;
            }
        } else if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return;
            }
            if ("03".equals(packType) || "04".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.APPROVED);
                return;
            }
        }
        posService.resetPos(posService.pos);
        posService.onError(Error.UNKNOWN);
    }
    /**
     * Second step of the synchronous flow, after startEmvTradeWithResult returned emvAppType 2. It
     * sends the app's chosen index and finishes through buildResultTable. A lowered trade flag or
     * a failed check returns the table unchanged.
     */
    protected Hashtable<String,Object>selectAppAndContinue(Vpos pos,Hashtable<String,Object> resultTable){
        Tip.logDebug("select emv app getEmvTradeState()= " + getEmvTradeState());
        if(!posService.isTradeFlag()){
            return resultTable;
        }
        PosResponse packet = null;
        boolean ok=false;
        packet = sendEmvSelectApp(pos, posService.getSelectedEmvAppIndex());
        ok = posService.syncCheckCmdId(packet,resultTable);
        if(!ok){
            return resultTable;
        }
        return buildResultTable(resultTable, packet, pos);
    }


    /**
     * Second step of the synchronous flow, after emvAppType 0x0A. The app must set the state
     * before this call, because here the state is read, not waited for: CANCEL gives mode 00, SET
     * gives 01 and "EMPTYPIN" gives FF. The PIN block is then sent and the trade finishes through
     * buildResultTable. A failed send lowers the trade flag and disconnects.
     */
    protected Hashtable<String,Object>syncInputPinAndContinue(Vpos pos,Hashtable<String,Object> resultTable){
        String pinMode = "00";
        if(getEmvTradeState() == EmvTradeState.CANCEL){
            pinMode = "00";
        }else if(getEmvTradeState() == EmvTradeState.SET){
            pinMode = "01";
        }
        setEmvTradeState(EmvTradeState.WAITING);
        if(!posService.isTradeFlag()){
            return resultTable;
        }
        String pin = posService.getEmvPin();
        posService.clearEmvPin();
        if(pin!=null&&!"".equals(pin)&&pin.equals("EMPTYPIN")){
            pinMode = "FF";
            pin = "";
        }

        PosResponse packet=null;
        boolean ok=false;
        packet = sendEmvPinBlock(pos, pinMode, pin);
        Tip.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        ok = posService.syncCheckCmdId(packet,resultTable);
        pin ="";
        if(!ok){
            Tip.logDebug(">>>>>>>>>set emv pin failed");
            posService.setTradeFlag(false);
            posService.disconnect("syncInputPin");
            return resultTable;
        }

        return buildResultTable(resultTable, packet, pos);
    }


    /**
     * Synchronous form of the device path: rather than waiting for the app, it returns at the
     * first prompt. "code" starts false. Result 2 returns code true, emvAppType 2 and the app
     * names under "content"; result 0x0A returns code true and emvAppType 0x0A. A lowered trade
     * flag stores TIMEOUT in lastError. Other results go on to buildResultTable.
     */
    protected Hashtable<String,Object>startEmvTradeWithResult(String tradeAmount,String tradeType,String terminalTime,String currencyCode, Vpos pos,String cashbackAmount){
        Hashtable<String,Object> resultTable = new Hashtable<String,Object>();
        resultTable.put("code", false);
        if (!posService.isTradeFlag()) {
            posService.lastError = Error.TIMEOUT;
            return resultTable;
        }

        PosResponse packet = null;
        boolean ok=false;
        issScriptRes="";
        packet = buildEmvStartPacket(pos, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        ok=posService.syncCheckCmdId(packet,resultTable);
        if(!ok){
            return resultTable;
        }
        if(packet.getResult() == 0x02){
            Tip.logDebug("select emv app");
            Tip.logDebug("1630:"+ Util.byteArray2Hex(packet.readBytes(0, packet.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = packet.length();
            Tip.logDebug("alllen = "+ allLen);
            int index = 0;
            int appCount = packet.getByte(index++);
            Tip.logDebug("appCount = "+ appCount);
            // Same record layout as selectEmvApp: per app, two skipped bytes, a length byte and
            // the name bytes.
            for(int i = 0; i < appCount; i++){
                index++;
                index++;
                int app1Len = packet.getByte(index++);
                String app1 = new String(packet.readBytes(index, app1Len));
                index+=app1Len;
                appList.add(i, app1);
            }


            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x2);
            resultTable.put("content", appList);
            return  resultTable;

        }else if(packet.getResult()== 0x0A){
            Tip.logDebug("set pin");

            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x0A);
            return  resultTable;

        }


        boolean isPin = false;
        if(isPin){
            posService.notifyDisplay(Display.PIN_OK);
            posService.notifyDisplay(Display.PROCESSING);
        }
        return buildResultTable(resultTable, packet, pos);
    }


    /**
     * Reports a card number for command code 0x43, polls past 0x41, then decodes the result. For
     * transResult "03" it returns code true, emvAppType 0 and the ICC data, so the caller can go
     * online with syncGoOnline. Final outcomes are reported through the service callbacks as in
     * goOnline; unmatched ones reset the device and report UNKNOWN. In these cases the table comes
     * back without code being set here.
     */
    private Hashtable<String,Object> buildResultTable(Hashtable<String,Object>resultTable,PosResponse packet,Vpos pos){
        boolean ok=false;
        if(packet.getCommandCode()==0x43) {
            String cardNo = new String(packet.readBytes(0, packet.length()));
            posService.notifyCardNoResult(cardNo);
            packet = posService.sendStatusCommand(pos);
            ok = posService.syncCheckCmdId(packet,resultTable);
            if(!ok){
                return resultTable;
            }
        }
        while(packet.getCommandCode()==0x41) {
            packet=posService.sendStatusCommand(pos);
            ok=posService.syncCheckCmdId(packet,resultTable);
            if(!ok){
                return resultTable;
            }
        }
        Hashtable<String, String> hashtable = analysisEmvResult(packet.readBytes(0, packet.length()));

        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");

        String iccData = hashtable.get("iccData");
        if ("03".equals(transResult)) {
            if(!posService.isTradeFlag()){
                return resultTable;
            }
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x0);
            resultTable.put("iccData", iccData);
            return resultTable;

        }
        if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return resultTable;
            }
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return resultTable;
            }
        } else if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return resultTable;
            }
            if ("03".equals(packType) || "04".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.APPROVED);
                return resultTable;
            }
        }
        posService.resetPos(pos);
        posService.onError(Error.UNKNOWN);
        return resultTable;
    }

    /**
     * Parses the ICC data with parseCardDataWithGx(true), which updates posId, then asks the app
     * to go online. In quick EMV mode, on the device path it sends the fixed tag list "8A025A33"
     * and shows REMOVE_CARD; on the kernel path it only reports the request; both return true.
     * Otherwise it waits for the app's host data. The device path sends it and returns
     * handleOnlineResult's verdict; the kernel path returns true and leaves the data for
     * buildGoOnlinePacket.
     */
    private boolean goOnlineBranch(String iccData, Vpos pos){
        PosResponse packet = null;
        boolean ok=false;
        setEmvTradeState(EmvTradeState.WAITING);
        posId="";
        parseCardDataWithGx(true,iccData);
        Tip.logWarning("go_online  anlysData iccData: end");
        if(posService.isQuickEmv()){

            Tip.logWarning("111111111");
            String hexTags = "8A025A33";
            byte[] paras = Util.HexStringToByteArray(hexTags);
            int plen = paras.length;
            Tip.logInfo("plen"+plen);
            if(!posService.isConsoleMode()&&
                    (posService.getEmvL2KernelStatus() != 1&&posService.getEmvL2KernelStatus() != 2)){
                packet = sendEmvOnlinePacket(pos, hexTags);
                ok=posService.checkCmdId(packet);
                if(!ok){
                    return true;
                }
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.reportOnlineProcessRequest(iccData);

            }else{
                posService.reportOnlineProcessRequest(iccData);
            }
            return true;
        }else {

            Tip.logWarning("go_online  anlysData iccData: end 222 setEmvGoOnLineData: "+getEmvGoOnLineData());

            // Cleared before the request so a value from an earlier trade is not mistaken for the
            // new host data.
            setEmvGoOnLineData("");
            posService.reportOnlineProcessRequest(iccData);

            Tip.logWarning("onRequestOnlineProcess");

            // The wait counts 1 ms sleeps up to 1000 times the online timeout, so a timeout of 60
            // allows at least 60 s. It then reports ICC_ONLINE_TIMEOUT and returns true, so the
            // caller reports nothing more.
            int waitCount = 0;
            while (getEmvTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(waitCount++ >= 1000 * posService.getOnlineTimeout()){
                    posService.onError(Error.ICC_ONLINE_TIMEOUT);
                    return true;
                }
            }
            Tip.logDebug("go online getEmvTradeState() = " + getEmvTradeState());
            // Reset so the next prompt waits again.
            setEmvTradeState(EmvTradeState.WAITING); //reset state
            String onlineData = getEmvGoOnLineData();

            // Upper-cased before hex decoding; a null or empty value is passed on as it is.
            if(onlineData!=null&&!"".equals(onlineData)){
                onlineData=onlineData.toUpperCase();
            }

            Tip.logDebug("onlinedata: "+onlineData);
            byte[] paras = Util.HexStringToByteArray(onlineData);
            int plen = paras.length;
            Tip.logDebug("plen"+plen);
            // Only the device path sends the host data here; console mode and L2 kernel status 1
            // or 2 leave it for the kernel.
            if(!posService.isConsoleMode()&&
                    (posService.getEmvL2KernelStatus() != 1&&posService.getEmvL2KernelStatus() != 2)){
                packet = sendEmvOnlinePacket(pos, onlineData);
                ok=posService.checkCmdId(packet);
                if(!ok){
                    return true;
                }
                return handleOnlineResult(packet.readBytes(0, packet.length()));
            }
            return true;
        }

    }
    /**
     * Decodes the result and reports the same outcome pairs as goOnline, returning true when one
     * matched. transResult "03" and unknown pairs return false with no report, leaving the caller
     * to decide.
     */
    protected boolean handleOnlineResult(byte[] data){
        Hashtable<String, String> hashtable = analysisEmvResult(data);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");
        String iccData = hashtable.get("iccData");
        // The script-result field is kept only when the ICC data begins with DF31, in any letter
        // case; null or empty ICC data leaves it as decoded.
        if(iccData!=null&&!"".equals(iccData)){
            if(!iccData.toUpperCase().startsWith("DF31")){
                issScriptRes="";
            }
        }
        if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return true;
            }
            if ("03".equals(packType) || "04".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.APPROVED);
                return true;
            }
        } else if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return true;
            }
            if ("07".equals(packType)) {
                posService.notifyDisplay(Display.REMOVE_CARD);
                posService.notifyReversalData(iccData);
                posService.reportTransactionResult(TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }
    /**
     * Synchronous online step. It sends the host data stored with setEmvGoOnLineData and decodes
     * the device's answer. Matched pairs put code true, iccData and the TransactionResult
     * (APPROVED or DECLINED) into the table. "result" is true except when no pair matched. Every
     * exit disconnects, and each decoded outcome also lowers the trade flag.
     */
    public Hashtable<String, Object> syncGoOnline(String iccData, Vpos pos,Hashtable<String,Object>resultTable){
        resultTable.put("result", true);
        PosResponse packet = null;
        boolean ok=false;
        if(!posService.isTradeFlag()){
            posService.disconnect("sync_go_online 1");
            return resultTable;
        }
        String onlineData = getEmvGoOnLineData();
        if(onlineData!=null&&!"".equals(onlineData)){
            onlineData=onlineData.toUpperCase();
        }
        Tip.logDebug("onlinedata: "+onlineData);
        byte[] paras = Util.HexStringToByteArray(onlineData);
        int plen = paras.length;
        Tip.logDebug("plen"+plen);
        packet = sendEmvOnlinePacket(pos, onlineData);
        ok=posService.syncCheckCmdId(packet,resultTable);
        if(!ok){
            posService.disconnect("sync_go_online 2");
            return resultTable;
        }

        Hashtable<String, String> hashtable = analysisEmvResult(packet.readBytes(0, packet.length()));
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptRes = hashtable.get("issScriptRes");

        iccData = hashtable.get("iccData");
        if(iccData!=null&&!"".equals(iccData)){
            if(!iccData.toUpperCase().startsWith("DF31")){
                issScriptRes="";
            }
        }
        if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", TransactionResult.DECLINED);
                posService.setTradeFlag(false);

                posService.disconnect("sync_go_online 3");
                return resultTable;
            }
            if ("03".equals(packType) || "04".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", TransactionResult.APPROVED);
                posService.disconnect("sync_go_online 4");
                posService.setTradeFlag(false);
                return resultTable;
            }
        } else if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", TransactionResult.DECLINED);
                posService.disconnect("sync_go_online 5");
                posService.setTradeFlag(false);
                return resultTable;
            }
            if ("07".equals(packType)) {
                resultTable.put("code", true);
                resultTable.put("iccData", iccData);
                resultTable.put("TransactionResult", TransactionResult.DECLINED);
                posService.disconnect("sync_go_online 6");
                posService.setTradeFlag(false);
                return resultTable;
            }
        }
        resultTable.put("result", false);
        posService.disconnect("sync_go_online 7");
        posService.setTradeFlag(false);
        return resultTable;
    }

    /**
     * Mode byte from the second byte of the last analysed result. parseCardDataWithGx,
     * extractMiniTlv, the log in parseCardData and the parseExtraData calls all read it, so their
     * results follow the most recent analysis.
     */
    private int encMode = 0;
    /**
     * Layout: byte 0 is skipped, byte 1 is encMode, byte 2 transResult, byte 3 packType; then a
     * length byte and the script result, a length byte and the force-accept bytes, a 2-byte length
     * and the ICC data. For example 00 10 01 03 00 00 00 02 AB CD gives transResult "01", packType
     * "03", empty script and force-accept fields, and iccData "ABCD". Null or empty input returns
     * an empty table, so every lookup on it gives null.
     */
    protected Hashtable<String, String> analysisEmvResult(byte[] emvResult) {
        Tip.logInfo("analysisEmvResult: "+Util.byteArray2Hex(emvResult));
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if(emvResult == null || emvResult.length == 0){
            return hashtable;
        }
        int index = 0;
        index++;
        encMode = emvResult[index++];
        Tip.logErrorMessage("encMode ==="+encMode);
        String transResult = Util.byteArray2Hex(new  byte[]{emvResult[index++]});
        String packType = Util.byteArray2Hex(new  byte[]{emvResult[index++]});
        int issScriptResLen = Util.byteArrayToInt(new byte[]{emvResult[index++]});
        byte[] arrs = new byte[issScriptResLen];
        System.arraycopy(emvResult, index, arrs, 0, issScriptResLen);
        issScriptRes = Util.byteArray2Hex(arrs);
        index += issScriptResLen;
        int forceAcceptLen = emvResult[index++];
        arrs = new byte[forceAcceptLen];
        System.arraycopy(emvResult, index, arrs, 0, forceAcceptLen);
        String forceAccept = Util.byteArray2Hex(arrs);
        index += forceAcceptLen;
        int iccDataLen = Util.byteArrayToInt(new byte[]{emvResult[index], emvResult[index + 1]});
        index += 2;
        arrs = new byte[iccDataLen];
        System.arraycopy(emvResult, index, arrs, 0, iccDataLen);
        String iccData = Util.byteArray2Hex(arrs);
        index += iccDataLen;
        String qfData="";
        // When logs are not saved and bytes remain, iccData is prefixed with its own byte length
        // as four hex digits and the remaining bytes are appended. For 2 ICC bytes "ABCD" followed
        // by "EF" the result is "0002ABCDEF"; a two-digit length string is widened with "00".
        if(!posService.getIsSaveLog()){
            Tip.logWarning("+++++++++++no batch");
            if(index < emvResult.length){
                Tip.logInfo("index ======"+ index+"==="+emvResult.length);
                arrs =  Util.IntToHex(iccDataLen);
                String str =  Util.byteArray2Hex(arrs);
                if(str.length() == 2){
                    str = "00" + str;
                }
                iccData=str+iccData;
                int qfDataLen = emvResult.length-index;
                arrs = new byte[qfDataLen];
                System.arraycopy(emvResult, index, arrs, 0, qfDataLen);
                qfData = Util.byteArray2Hex(arrs);
                index += iccDataLen;
            }
        }
        iccData =iccData+qfData;
        String tagValue ="";
        // Remaining bytes start with a length byte; the tag value is stored under "tagC" only if
        // that many bytes remain after it.
        if(index < emvResult.length){
            int tagLen = Util.byteArrayToInt(new byte[]{emvResult[index++]});

            int interCeptLen = emvResult.length - index;
            if(tagLen <=interCeptLen){
                arrs = new byte[tagLen];
                System.arraycopy(emvResult, index, arrs, 0, tagLen);
                tagValue = Util.byteArray2Hex(arrs);
                index++;
                hashtable.put("tagC", tagValue);
                Tip.logWarning("=======icc90");
            }


        }

        hashtable.put("transResult", transResult);
        hashtable.put("packType", packType);
        hashtable.put("issScriptRes", issScriptRes);
        hashtable.put("forceAccept", forceAccept);
        hashtable.put("iccData", iccData);
        return hashtable;
    }



    private String getTrailingHex(PosResponse packet) {
        return Util.byteArray2Hex(packet.readBytes(1, packet.length() - 1));
    }

    /**
     * Field order in paras: option byte; trade type byte; terminal time with "FF" (amounts of up
     * to 8 digits) or "06" appended; the padded amount (4 or 6 bytes); the currency code, with
     * "0000" in front for short amounts; the amount length plus one; the amount as ASCII; a 0x00;
     * the cashback block; and the online timeout divided by 10. A pending cancel sends nothing,
     * reports DEVICE_RESET, clears the trade flags and returns null.
     */
    private PosResponse buildEmvStartPacket(Vpos pos, EmvOption emvOp,
                                        String tradeType, String terminalTime, String tradeAmount, String currencyCode,
                                        String cashbackAmount) {
        PosCommand cmd = null;
        PosResponse packet = null;
        Tip.logInfo("EMVStart>> tradeAmount: " + tradeAmount + "cashbackAmount: " + cashbackAmount);
        int byteLen = 19+tradeAmount.length()+1+cashbackAmount.length()+2+1;
        byte[] paras = new byte[byteLen];
        int index = 0;
        // Option bytes 00 to 03 cover the four force combinations; the RETURN_ICC_CARD_NUMBER
        // variants use the same values with the high bit set, 0x80 to 0x83.
        if (emvOp == EmvOption.START) {
            paras[index++] = 0x00;
        } else if (emvOp == EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = 0x01;
        } else if (emvOp == EmvOption.START_WITH_FORCE_PIN) {
            paras[index++] = 0x02;
        } else if (emvOp == EmvOption.START_WITH_FORCE_ONLINE_FORCE_PIN) {
            paras[index++] = 0x03;
        } else if (emvOp == EmvOption.START_WITH_RETURN_ICC_CARD_NUMBER) {
            paras[index++] = (byte) 0x80;
        } else if (emvOp == EmvOption.START_WITH_FORCE_ONLINE_RETURN_ICC_CARD_NUMBER) {
            paras[index++] = (byte) 0x81;
        } else if (emvOp == EmvOption.START_WITH_FORCE_PIN_RETURN_ICC_CARD_NUMBER) {
            paras[index++] = (byte) 0x82;
        } else if (emvOp == EmvOption.START_WITH_FORCE_ONLINE_FORCE_PIN_RETURN_ICC_CARD_NUMBER) {
            paras[index++] = (byte) 0x83;
        }
        // Only the first decoded byte of tradeType is sent.
        paras[index++] = Util.HexStringToByteArray(tradeType)[0];

        byte[]timearr = new byte[0];
        if(tradeAmount.length()<=8){
            timearr = Util.HexStringToByteArray(terminalTime + "FF");
        }else{
            timearr = Util.HexStringToByteArray(terminalTime + "06");
        }

        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;
        String str = "";
        if(tradeAmount.length()>8){
            str = "FFFFFFFFFFFF";
        }else{
            str = "FFFFFFFF";
        }
        int len = 0;
        if(tradeAmount != null&&!"".equals(tradeAmount)){
            len = tradeAmount.length();
        }
        Tip.logInfo("tradeamount:"+tradeAmount);

        // "1000" gives "FFFF1000"; a 10-digit amount gives "FF" followed by the amount.
        str = str.substring(0,str.length()-len)+tradeAmount;
        Tip.logInfo("EMVStart>> str: " + str);

        timearr = Util.HexStringToByteArray(str);
        Tip.logInfo("EMVStart>> timearr: " + timearr);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        // Without the "0000" prefix for long amounts, a 4-digit currency code keeps amount and
        // currency at 8 bytes together either way: 4 + 4 or 6 + 2.
        if(tradeAmount.length()>8){
            str = "";
        }else{
            str = "0000";
        }
        Tip.logInfo("EMVStart>> tradeAmount: " + tradeAmount);
        if(currencyCode.length()==3){
            currencyCode = "0"+currencyCode;
        }
        Tip.logInfo("EMVStart>> currencyCode: " + currencyCode);
        str =str+currencyCode;
        timearr = Util.HexStringToByteArray(str);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;
        // The length byte counts the 0x00 written after the ASCII amount: "1000" is sent as 05 31
        // 30 30 30 00.
        paras[index++] = (byte) (tradeAmount.length() +0x01);
        Tip.logInfo("EMVStart>> tradeAmount: " + tradeAmount);
        System.arraycopy(tradeAmount.getBytes(), 0, paras, index, tradeAmount.length());
        index += tradeAmount.length();
        paras[index++] = (byte) 0x00;
        Tip.logInfo("paras: " + Util.byteArray2Hex(paras));
        // No cashback is sent as 01 30, a one-character ASCII "0"; otherwise a length byte and the
        // ASCII cashback follow, with no terminator.
        if ("".equals(cashbackAmount) || cashbackAmount.length() <= 0) {
            paras[index++] = (byte) 0x01;
            paras[index++] = (byte) 0x30;
        } else {
            paras[index++] = (byte) cashbackAmount.length();
            Tip.logInfo("EMVStart>> cashbackAmount: " + cashbackAmount);
            System.arraycopy(cashbackAmount.getBytes(), 0, paras, index, cashbackAmount.length());
            index += cashbackAmount.length();
        }
        Tip.logInfo("paras: " + Util.byteArray2Hex(paras));
        // Only the first byte from IntToHex is copied, so the timeout travels as one byte: 60
        // becomes 6.
        byte[] timeBytes = Util.IntToHex(posService.getOnlineTimeout() / 10);
        Tip.logInfo("EMVStart>> getOnlineTime: " + posService.getOnlineTimeout());

        System.arraycopy(timeBytes, 0, paras, index++, 1);
        Tip.logInfo("paras: " + Util.byteArray2Hex(paras));
        // cancelFlag is consumed here: it is reset along with the trade-started, card-checking and
        // trade flags.
        if (!posService.cancelFlag) {
            cmd = new PosCommand(0x16, 0x30, 60, paras);
            pos.sendCommand(cmd);
            packet = pos.receiveResponse(60);

        }else{
            Tip.logErrorMessage("user cancel");
            posService.onError(Error.DEVICE_RESET);
            posService.cancelFlag = false;
            posService.setTradeStarted(false);
            posService.setCardChecking(false);
            posService.setTradeFlag(false);
            return null;
        }

        return packet;
    }

    private PosResponse sendEmvStartWithOption(Vpos pos) {
        PosCommand cmd = null;
        PosResponse packet = null;
        byte[] paras = new byte[1];
        if (posService.getEmvOption() == EmvOption.START) {
            paras[0] = 0x00;
        } else if (posService.getEmvOption() == EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = 0x01;
        }
        cmd = new PosCommand(0x16, 0x30, 60, paras);
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(60);
        return packet;
    }

    /**
     * Sends the hex host data with timeout value 30 and returns the reply; the caller runs
     * checkCmdId on it.
     */
    private PosResponse sendEmvOnlinePacket(Vpos pos, String paras) {
        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x40, 30, Util.HexStringToByteArray(paras));
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(30);
        return packet;
    }

    /**
     * Uses the same command pair as the trade start, but with the given short payload and timeout
     * 10. The whole response payload comes back as hex, or "" when the check fails, which
     * startEmvTrade treats as a timeout.
     */
    private String sendEmvQuery(Vpos pos, String paras) {
        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x30, 10, Util.HexStringToByteArray(paras));
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(10);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return "";
        }
        return Util.byteArray2Hex(packet.readBytes(0, packet.length()));
    }

    /**
     * The chosen index is sent as a single byte, so only indexes up to 255 survive unchanged.
     */
    private PosResponse sendEmvSelectApp(Vpos pos, int index) {
        PosCommand cmd = null;
        PosResponse packet = null;

        cmd = new PosCommand(0x16, 0x31, 60, new byte[]{(byte) index});
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(60);
        return packet;
    }

    /**
     * The payload begins with the PIN-mode byte. An empty PIN adds 00 and a plain PIN adds its
     * length and ASCII bytes, both under command 0x32. A PIN containing "//" is split into fields:
     * the first and second-to-last fields are hex-decoded, the ones between are sent as raw bytes,
     * each with a length prefix, and the last field is a decimal byte, all under 0x33.
     * "A1B2//ab//C3D4//5" gives 02 A1 B2 02 61 62 02 C3 D4 05 after the mode byte.
     */
    private PosResponse sendEmvPinBlock(Vpos pos, String pinMode, String pin) {
        PosCommand cmd = null;
        PosResponse packet = null;
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = Util.HexStringToByteArray(pinMode)[0];
        if (TextUtils.isEmpty(pin)) {
            temp[index++] = 0x00;
            byte paras[] = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            cmd = new PosCommand(0x16, 0x32, 60, paras);
            pos.sendCommand(cmd);
            packet = pos.receiveResponse(60);
        } else {
            if (pin.contains("//")) {
                String[] split = pin.split("//");
                byte[] bytes = null;
                for (int idx = 0; idx < split.length - 1; idx++) {
                    if (idx != 0 && idx != split.length - 2) {
                        bytes = split[idx].getBytes();
                    } else {
                        bytes = Util.HexStringToByteArray(split[idx]);
                    }
                    temp[index++] = (byte) bytes.length;
                    System.arraycopy(bytes, 0, temp, index, bytes.length);
                    index += bytes.length;
                }
                temp[index++] = Byte.parseByte(split[split.length - 1]);
                byte paras[] = new byte[index];
                System.arraycopy(temp, 0, paras, 0, index);
                cmd = new PosCommand(0x16, 0x33, 60, paras);
                pos.sendCommand(cmd);
                packet = pos.receiveResponse(60);
            } else {
                byte[] bytes = pin.getBytes();
                temp[index++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, temp, index, bytes.length);
                index += bytes.length;
                byte paras[] = new byte[index];
                System.arraycopy(temp, 0, paras, 0, index);
                cmd = new PosCommand(0x16, 0x32, 60, paras);
                pos.sendCommand(cmd);
                packet = pos.receiveResponse(60);
            }
        }

        return packet;
    }

    private PosResponse sendEmvInitSession(Vpos pos, String tradeAmount, String terminalTime) {
        PosCommand cmd = null;
        PosResponse packet = null;
        String str = "FFFFFFFF";
        byte[] paras = new byte[0];

        int len = tradeAmount.length();
        str = terminalTime + "FF" + str.substring(0,str.length()-len)+tradeAmount;
        Tip.logDebug("EMVInitSession================="+"arg : " + str);

        paras = Util.HexStringToByteArray(str);
        cmd = new PosCommand(0x16, 0, 10, paras);
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(10);
        return packet;
    }

    private PosResponse sendEmvTradeType(Vpos pos, String tradeType) {
        PosCommand cmd = null;
        PosResponse packet = null;
        byte[] paras = new byte[0];

        Tip.logDebug("tradeType : " + tradeType);
        paras = Util.HexStringToByteArray(tradeType);

        cmd = new PosCommand(0x16, 0x10, 10, paras);
        pos.sendCommand(cmd);
        packet = pos.receiveResponse(10);
        return packet;
    }

    /**
     * Reads the card without a full trade. The payload is funType, "05", the byte length of the
     * time, the time with "FF", the random string's bytes and the card trade mode ordinal. Command
     * code 0x49 or console mode runs the A01 kernel just long enough to fetch card data; otherwise
     * the device answers, possibly after app selection. funType "01" reports a card number, and
     * any value other than "02" reports batch data; "02" reports a service code, track block and
     * PIN block on the device path and nothing on the kernel path.
     */
    protected void startCardRead(Vpos pos, String funType, String transTime, String random) {
        posService.onRequestWaitingUser();

        String transType = "05";
        PosCommand cmd = null;
        PosResponse packet = null;

        transTime+="FF";
        // A 14-digit time plus "FF" is 16 characters, so the length byte is 08.
        String lenString = Util.byteArray2Hex(Util.IntToHex(transTime.length()/2));
        byte[] randomBytes = random.getBytes();
        QPOSService.CardTradeMode cardTradeMode = posService.getCardTradeMode();
        byte[] paras = Util.HexStringToByteArray(funType + transType + lenString
                + transTime + Util.byteArray2Hex(randomBytes) + Util.byteArray2Hex(new byte[]{(byte) cardTradeMode.ordinal()}));


        cmd = new PosCommand(0x16, 0xB0, 30, paras);
        pos.sendCommand(cmd);

        packet = pos.receiveResponse(30);

        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return;
        }
        int index = 0;
        if(packet.getCommandCode() == 0x49||posService.isConsoleMode()){
            posService.notifyDisplay(Display.PLEASE_WAIT);

            A01Kernel a01 = A01Kernel.getInstance();
            int ret = a01.java_initializeEMVFile();
            if(ret < 0) return;
            ret = a01.java_initializeEMVOper();
            if(ret < 0) return;
            a01.java_initEMVSession();

            byte[] adTime = Util.HexStringToByteArray(transTime);
            a01.java_set_trans_datatime(adTime, adTime.length);

            // Same order as in startEmvTrade: the loop runs before java_a01kernel_init. Here the
            // kernel is released right after java_get_icc_card_no and a power-off.
            emvRunning = true;
            Thread  thread = new Thread(new EmvStatusLoop());
            thread.start();
            a01.java_a01kernel_init();


            byte[] cardNoData = a01.java_get_icc_card_no(5,Util.HexStringToByteArray(funType)[0]);
            powerOffIccCommand("");
            a01.java_a01kernel_release();
            emvRunning = false;

            if (funType.equals("01")) {
                String  cardNoStr = new String(cardNoData);
                posService.notifyCardNoResult(cardNoStr);
            } else if (!funType.equals("02")) {
                String str = Util.byteArray2Hex(cardNoData);
                posService.onRequestBatchData(str);
            }
            return;
        }else{
            // An empty reply, or command code 0x41, triggers a follow-up 0x22 request for the
            // data.
            if(packet.length() == 0){
                posService.notifyDisplay(Display.PLEASE_WAIT);
                cmd = new PosCommand(0x22, 0x00, 0, 30);
                pos.sendCommand(cmd);
                packet = pos.receiveResponse(30);
                ok=posService.checkCmdId(packet);
                if(!ok){
                    return;
                }
            }
            if(packet.getCommandCode() == 0x41){
                cmd = new PosCommand(0x22, 0x00, 0, 30);
                pos.sendCommand(cmd);
                packet = pos.receiveResponse(30);
                ok=posService.checkCmdId(packet);
                if(!ok){
                    return;
                }
            }
        }

        while(packet.getResult()==0x02){
            Tip.logDebug("select emv app");
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = packet.length();
            Tip.logDebug("alllen = "+ allLen);
            index = 0;
            int appCount = packet.getByte(index++);
            Tip.logDebug("appCount = "+ appCount);
            for(int i = 0; i < appCount; i++){
                index++;
                index++;
                int app1Len = packet.getByte(index++);
                String app1 = new String(packet.readBytes(index, app1Len));
                index+=app1Len;
                appList.add(i, app1);
            }

            setEmvTradeState(EmvTradeState.WAITING);
            posService.notifySelectEmvApp(appList);

            // This wait has no time limit, unlike the one in startEmvTrade.
            while (getEmvTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(emvPollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Tip.logDebug("select emv app getEmvTradeState()= " + getEmvTradeState());
            setEmvTradeState(EmvTradeState.WAITING);
            if(!posService.isTradeFlag()){
                return;
            }
            packet = sendEmvSelectApp(pos, posService.getSelectedEmvAppIndex());
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }
        if(packet.getCommandCode() == 0x41){
            cmd = new PosCommand(0x22, 0x00, 0, 30);
            pos.sendCommand(cmd);
            packet = pos.receiveResponse(30);
            ok=posService.checkCmdId(packet);
            if(!ok){
                return;
            }
        }

        if (funType.equals("01")) {
            String cardNoStr = new String(packet.readBytes(0, packet.length()));
            Tip.logDebug("cardNoStr : " + cardNoStr);
            posService.notifyCardNoResult(cardNoStr);
        } else if (funType.equals("02")) {
            Tip.logDebug("ss: " + Util.byteArray2Hex(packet.readBytes(0, packet.length())));
            index = 0;
            String serviceCode = "";
            // Layout for "02": a length byte and an ASCII service code; then a track block read
            // together with its own length byte (length 8 gives 9 bytes, hex starting "08"); then
            // a length byte and the PIN block. Each field is skipped once the payload is used up.
            if (index < packet.length()) {
                int serviceCodeLen = packet.getByte(index++);
                serviceCode = new String(packet.readBytes(index, serviceCodeLen));
                index += serviceCodeLen;
            }

            String trackblock = "";
            if (index < packet.length()) {
                int trackblockLen = Util.byteArrayToInt(new byte[]{packet.getByte(index)});
                trackblock = Util.byteArray2Hex(packet.readBytes(index, trackblockLen + 1));
                index += trackblockLen + 1;
            }

            String pinblock = "";
            if (index < packet.length()) {
                int pinblockLen = Util.byteArrayToInt(new byte[]{packet.getByte(index++)});
                pinblock = Util.byteArray2Hex(packet.readBytes(index, pinblockLen));
                index += pinblockLen;
            }
            Hashtable<String, String> hashtable = new Hashtable<String, String>();
            hashtable.put("serviceCode", serviceCode);
            hashtable.put("trackblock", trackblock);
            hashtable.put("pinblock", pinblock);
            posService.notifyIccCashBack(hashtable);
        } else {
            String str = Util.byteArray2Hex(packet.readBytes(0, packet.length()));
            Tip.logInfo("05 result = " + Util.byteArray2Hex(packet.readBytes(0, packet.length())));
            posService.onRequestBatchData(str);
        }

    }

    /**
     * Parses without touching posId, so "posID" holds whatever the last goOnlineBranch parse
     * stored.
     */
    protected Hashtable<String, String> parseIccTlv(String tlv) {
        return parseCardDataWithGx(false, tlv);
    }

    /**
     * Uses the fixed layout whatever encMode is, together with the stored posId.
     */
    protected Hashtable<String, String> parseCardTlv(String tlv) {
        return parseCardData(false, tlv);
    }

    /**
     * Hex layout: a 2-byte ICC data length and the ICC data; if nothing follows, only "iccdata" is
     * returned. Otherwise two bytes are skipped and length-prefixed fields follow in order: three
     * encrypted tracks, format ID, masked PAN, expiry, service code, cardholder name, PIN block,
     * track KSN, PIN KSN. Then come optional fields, each read only while bytes remain. This
     * method has no exception guard, so a short buffer throws to the caller.
     */
    private Hashtable<String, String> parseCardData(boolean withPosId,
                                                    String tlv) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        Tip.logDebug("Hashtable-anlysData:" + encMode);
        byte[] uc = Util.HexStringToByteArray(tlv);
        int countLen = uc.length;
        int index = 0;
        int iccdataLen = Util.byteArrayToInt(new byte[]{uc[index], uc[index + 1]});
        index += 2;
        byte[] iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
        String iccdata = Util.byteArray2Hex(iccdataarrs);

        index += iccdataLen;
        if (index >= countLen) {
            hashtable.put("iccdata", iccdata);
            return hashtable;
        }
        index = index + 2;
        int encTrack1Len = uc[index++];
        byte[] arrs = new byte[encTrack1Len];
        System.arraycopy(uc, index, arrs, 0, encTrack1Len);
        String encTrack1 = Util.byteArray2Hex(arrs);

        index += encTrack1Len;
        int encTrack2Len = uc[index++];
        arrs = new byte[encTrack2Len];
        System.arraycopy(uc, index, arrs, 0, encTrack2Len);
        String encTrack2 = Util.byteArray2Hex(arrs);

        index += encTrack2Len;
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc, index, arrs, 0, encTrack3Len);
        String encTrack3 = Util.byteArray2Hex(arrs);

        index += encTrack3Len;
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc, index, arrs, 0, formatIDLen);
        String formatID = new String(arrs);
        index += formatIDLen;

        int maskedPANLen = uc[index++];
        arrs = new byte[maskedPANLen];
        System.arraycopy(uc, index, arrs, 0, maskedPANLen);
        String maskedPAN = new String(arrs);
        index += maskedPANLen;

        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc, index, arrs, 0, expiryDateLen);
        String expiryDate = new String(arrs);
        index += expiryDateLen;

        int serviceCodeLen = uc[index++];
        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
        String serviceCode = new String(arrs);
        index += serviceCodeLen;

        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
        String cardholderName = new String(arrs);
        index += cardHolderNameLen;

        int pinBlockLen = uc[index++];
        arrs = new byte[pinBlockLen];
        System.arraycopy(uc, index, arrs, 0, pinBlockLen);
        String pinBlock = Util.byteArray2Hex(arrs);
        index += pinBlockLen;

        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc, index, arrs, 0, trackksnLen);
        String trackksn = Util.byteArray2Hex(arrs);
        index += trackksnLen;

        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc, index, arrs, 0, pinKsnLen);
        String pinKsn = Util.byteArray2Hex(arrs);
        index += pinKsnLen;

        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (index < countLen) {
            int trackRandomNumberLen = uc[index++];
            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
            trackRandomNumber = Util.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }
        if (index < countLen) {
            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
            pinRandomNumber = Util.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }
        String psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc[index++];
            arrs = new byte[psamNoLen];
            System.arraycopy(uc, index, arrs, 0, psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;

        }
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        // The three track lengths are read together once any byte remains, and stored as decimal
        // strings.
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
            encPAN = Util.byteArray2Hex(arrs);
            index += encPANLen;

        }

        String cardSquNo = "";
        // A length byte of 1 is taken as the one-byte sequence number itself; any other value is
        // skipped as a block of that size, and a length-prefixed sequence number follows. 01 05
        // gives "05"; 10, then 16 bytes, then 01 05 also gives "05".
        if (index < countLen) {
            int md5Len = uc[index++];
            if (md5Len == 1) {
                if (index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0,
                            cardSquNoLen);
                    cardSquNo = Util.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            } else {
                index += md5Len;
                if (index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0,
                            cardSquNoLen);
                    cardSquNo = Util.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }
        }

        String iccCardAppexpiryDate = "";
        if (index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0,
                    iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = Util.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }
        // With withPosId set, the rest of the buffer goes to Util.parseExtraData under the current
        // encMode, and its "posID" replaces the stored posId; when nothing remains, posId is
        // cleared.
        if (withPosId) {
            if (index < countLen) {
                int obuflen = countLen - index;
                byte[] obuf = new byte[obuflen];
                System.arraycopy(uc, index, obuf, 0, obuflen);
                index += obuflen;
                Hashtable<String, String> resHash = Util.parseExtraData(encMode, obuf);
                posId = resHash.get("posID");
            } else {
                posId = "";
            }
        }

        String posID = posId;
        hashtable.put("posID", posID);
        // An application expiry of at least 12 hex digits is cut to characters 6 to 11, so
        // "AABBCC112233" becomes "112233". A shorter one is used as it is, so the track expiry
        // read earlier is always replaced.
        if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
            expiryDate = iccCardAppexpiryDate.substring(6, 12);
        }else{
            expiryDate = iccCardAppexpiryDate;
        }
        // encTracks joins tracks 2 and 3 only.
        String encTracks = encTrack2 + encTrack3;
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
        hashtable.put("cardSquNo", cardSquNo);
        hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        hashtable.put("trackksn", trackksn);
        hashtable.put("pinKsn", pinKsn);
        return hashtable;
    }

    /**
     * Last POS ID found by a parse with withPosId set; parses without it reuse this value.
     */
    private String posId = "";

    /**
     * Chooses the decoder by encMode. 0, 0x10, 0x26 and 0x30 return the input unparsed under
     * "tlv". 0x20, 0x11 and 0x17 go to the matching Util parser. Any other value uses the same
     * fixed layout as parseCardData, plus an optional C9 PIN-block field. Any exception during
     * that layout parse returns the input under "tlv".
     */
    private Hashtable<String, String> parseCardDataWithGx(boolean withPosId,
                                                          String tlv) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        Tip.logDebug("Hashtable-anlysData:" + encMode);
        Tip.logDebug("Hashtable-anlysData:" + tlv);
        if (encMode == 0 || encMode == 0x10||encMode == 0x26||encMode==0x30) {
            hashtable.put("tlv", tlv);
            return hashtable;
        } else if (encMode == 0x20) {
            return Util.parseTlvMode32(tlv);
        } else if (encMode == 0x11) {
            return Util.parseTlvMode17(tlv);
        }else if(encMode ==0x17){
            return Util.parseTlvMode23(tlv);
        }

        try {
            byte[] uc = Util.HexStringToByteArray(tlv);
            int countLen = uc.length;
            Tip.logDebug("uclength===" + countLen);
            int index = 0;
            int iccdataLen = Util.byteArrayToInt(new byte[]{uc[index], uc[index + 1]});
            index += 2;
            Tip.logInfo("iccdatalen==" + iccdataLen);
            byte[] iccdataarrs = new byte[iccdataLen];
            System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
            String iccdata = Util.byteArray2Hex(iccdataarrs);

            index += iccdataLen;
            if (index >= countLen) {
                hashtable.put("iccdata", iccdata);
                return hashtable;
            }
            index = index + 2;
            int encTrack1Len = uc[index++];
            byte[] arrs = new byte[encTrack1Len];
            System.arraycopy(uc, index, arrs, 0, encTrack1Len);
            String encTrack1 = Util.byteArray2Hex(arrs);

            index += encTrack1Len;
            int encTrack2Len = uc[index++];
            arrs = new byte[encTrack2Len];
            System.arraycopy(uc, index, arrs, 0, encTrack2Len);
            String encTrack2 = Util.byteArray2Hex(arrs);

            index += encTrack2Len;
            int encTrack3Len = uc[index++];
            arrs = new byte[encTrack3Len];
            System.arraycopy(uc, index, arrs, 0, encTrack3Len);
            String encTrack3 = Util.byteArray2Hex(arrs);

            index += encTrack3Len;
            int formatIDLen = uc[index++];
            arrs = new byte[formatIDLen];
            System.arraycopy(uc, index, arrs, 0, formatIDLen);
            String formatID = new String(arrs);
            index += formatIDLen;

            int maskedPANLen = uc[index++];
            arrs = new byte[maskedPANLen];
            System.arraycopy(uc, index, arrs, 0, maskedPANLen);
            String maskedPAN = new String(arrs);
            index += maskedPANLen;

            int expiryDateLen = uc[index++];
            arrs = new byte[expiryDateLen];
            System.arraycopy(uc, index, arrs, 0, expiryDateLen);
            String expiryDate = new String(arrs);
            index += expiryDateLen;

            int serviceCodeLen = uc[index++];
            arrs = new byte[serviceCodeLen];
            System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
            String serviceCode = new String(arrs);
            index += serviceCodeLen;

            int cardHolderNameLen = uc[index++];
            arrs = new byte[cardHolderNameLen];
            System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
            String cardholderName = new String(arrs);
            index += cardHolderNameLen;

            int pinBlockLen = uc[index++];
            arrs = new byte[pinBlockLen];
            System.arraycopy(uc, index, arrs, 0, pinBlockLen);
            String pinBlock = Util.byteArray2Hex(arrs);
            index += pinBlockLen;

            int trackksnLen = uc[index++];
            arrs = new byte[trackksnLen];
            System.arraycopy(uc, index, arrs, 0, trackksnLen);
            String trackksn = Util.byteArray2Hex(arrs);
            index += trackksnLen;

            int pinKsnLen = uc[index++];
            arrs = new byte[pinKsnLen];
            System.arraycopy(uc, index, arrs, 0, pinKsnLen);
            String pinKsn = Util.byteArray2Hex(arrs);
            index += pinKsnLen;

            String trackRandomNumber = "";
            String pinRandomNumber = "";
            if (index < countLen) {
                int trackRandomNumberLen = uc[index++];
                arrs = new byte[trackRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
                trackRandomNumber = Util.byteArray2Hex(arrs);
                index += trackRandomNumberLen;
            }
            if (index < countLen) {
                int pinRandomNumberLen = uc[index++];
                arrs = new byte[pinRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
                pinRandomNumber = Util.byteArray2Hex(arrs);
                index += pinRandomNumberLen;
            }
            String psamNo = "";
            if (index < countLen) {
                int psamNoLen = uc[index++];
                arrs = new byte[psamNoLen];
                System.arraycopy(uc, index, arrs, 0, psamNoLen);
                psamNo = new String(arrs);
                index += psamNoLen;

            }
            String track1Length = "";
            String track2Length = "";
            String track3Length = "";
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
                encPAN = Util.byteArray2Hex(arrs);
                index += encPANLen;

            }
            String newPinBlock ="";
            if(index < countLen){
                // -55 is 0xC9 as a signed Java byte. It starts a length-prefixed newPinBlock; any
                // other value is stepped back over so that the sequence-number field reads it.
                int C9Tag = uc[index++];
                if(C9Tag != -55){
                    index--;
                }else{
                    int C9Len = uc[index++];
                    arrs = new byte[C9Len];
                    System.arraycopy(uc, index, arrs, 0, C9Len);
                    newPinBlock = Util.byteArray2Hex(arrs);
                    index+=C9Len;

                }
            }
            String cardSquNo = "";
            if (index < countLen) {
                int md5Len = uc[index++];
                if (md5Len == 1) {
                    if (index < countLen) {
                        int cardSquNoLen = md5Len;
                        byte[] cardSquNoArrs = new byte[cardSquNoLen];
                        System.arraycopy(uc, index, cardSquNoArrs, 0,
                                cardSquNoLen);
                        cardSquNo = Util.byteArray2Hex(cardSquNoArrs);
                        // Here a one-byte sequence number of FF becomes an empty string.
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
                        System.arraycopy(uc, index, cardSquNoArrs, 0,
                                cardSquNoLen);
                        cardSquNo = Util.byteArray2Hex(cardSquNoArrs);
                        index += cardSquNoLen;
                    }
                }
            }

            String iccCardAppexpiryDate = "";
            if (index < countLen) {
                int iccCardAppexpiryDateLen = uc[index++];
                byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
                System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0,
                        iccCardAppexpiryDateLen);
                iccCardAppexpiryDate = Util.byteArray2Hex(iccCardAppexpiryDateArrs);
                index += iccCardAppexpiryDateLen;
            }
            if (withPosId) {
                if (index < countLen) {
                    int obuflen = countLen - index;
                    byte[] obuf = new byte[obuflen];
                    System.arraycopy(uc, index, obuf, 0, obuflen);
                    index += obuflen;
                    Hashtable<String, String> resHash = Util.parseExtraData(encMode, obuf);
                    posId = resHash.get("posID");
                } else {
                    posId = "";
                }
            }

            String posID = posId;
            hashtable.put("posID", posID);
            if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
                expiryDate = iccCardAppexpiryDate.substring(6, 12);
            }else{
                expiryDate = iccCardAppexpiryDate;
            }
            String encTracks = encTrack2 + encTrack3;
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
            hashtable.put("cardSquNo", cardSquNo);
            hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
            hashtable.put("trackksn", trackksn);
            hashtable.put("pinKsn", pinKsn);
            hashtable.put("newPinBlock",newPinBlock);
            return hashtable;

        } catch (Exception e) {
            hashtable.put("tlv", tlv);
            return hashtable;
        }
    }
    /**
     * Works only for encMode 0x10. The TLV is parsed, and each listed tag that is found is
     * appended as tag, length and value, in list order rather than input order; absent tags are
     * skipped. Any other encMode returns "".
     */
    public String extractMiniTlv(String tlv) {
        String tlvString = "";
        if(encMode == 0x10) {
            List<String> miniTlvList = new ArrayList<String>(Arrays.asList("5F20", "4F", "5F24", "9F16", "9F21",
                    "9A", "9F02", "9F03", "9f34", "9f12", "9F06" ,"5F30" ,"9F4E", "C1", "C7","C0", "C2"));
            List<TlvItem> list = TlvParser.parse(tlv);
            for (int i = 0; i < miniTlvList.size(); i++) {
                TlvItem tempTag = TlvParser.findByTag(list, miniTlvList.get(i));
                if (tempTag != null) {
                    String tempTLV = tempTag.tag + tempTag.length + tempTag.value;
                    tlvString = tlvString + tempTLV;
                }
            }
        }
        return tlvString;
    }


    /**
     * True when the last analysed result carried a non-empty script result that handleOnlineResult
     * or syncGoOnline did not clear.
     */
    protected boolean isIssScriptRes(){

        Tip.logDebug("issScriptRes: "+issScriptRes);
        if(issScriptRes!=null&&!"".equals(issScriptRes)){
            return true;
        }
        return false;
    }
    /**
     * In console mode with a card inserted, the APDU goes straight to the card reader and the
     * reply comes back as hex, or "" when there is none. Otherwise the device answers with a
     * status byte (0 gives ""), two length bytes and the reply. Status 0x11 adds 0xFF to both
     * lengths and 0x12 only to the second, and the second length sets how many bytes are returned:
     * 12 05 20 gives 0x20 + 0xFF = 287 bytes.
     */
    protected String transmitIccApdu(String paras){
        if(posService.isConsoleMode() && posService.console.cardReader.isCardInserted()){
            int[] cardApdu = posService.console.cardReader.transmitApdu(Util.byteArr2intArr(Util.HexStringToByteArray(paras)));

            if(cardApdu == null || cardApdu.length == 0){
                return "";
            }

            return Util.byteArray2Hex(Util.intArr2ByteArr(cardApdu));
        }

        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x70, 5, Util.HexStringToByteArray(paras));
        posService.pos.sendCommand(cmd);
        packet = posService.pos.receiveResponse(5);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return "";
        }
        Tip.logWarning("icc_transmit read: "+ packet.length()+" bytes");
        int index = 0;
        int re = Util.byteArrayToInt(new byte[]{packet.getByte(index++)});

        if(re == 0){
            return "";
        }
        int apduLen = Util.byteArrayToInt(new byte[]{packet.getByte(index++)});
        int apduMaskLen = Util.byteArrayToInt(new byte[]{packet.getByte(index++)});
        if(re == 0x11){
            apduLen+=0xFF;
            apduMaskLen+=0xFF;
        }else if(re == 0x12){
            apduMaskLen+=0xFF;
        }
        return Util.byteArray2Hex(packet.readBytes(index,apduMaskLen));
    }

    /**
     * Asks the kernel for the given tag's value and returns it as hex.
     */
    protected String getTagValue(byte[] aData){
        A01Kernel	a01 = A01Kernel.getInstance();
        byte[] ret = a01.java_get_tag(aData);
        return Util.byteArray2Hex(ret);
    }
    /**
     * Console mode with a card inserted ends the card read; otherwise the device receives a
     * power-off command. Success returns the fixed "1122", a failed check returns "".
     */
    protected String powerOffIccCommand(String paras){
        if(posService.isConsoleMode() && posService.console.cardReader.isCardInserted()){
            posService.console.endCardRead();
            return "1122";
        }
        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x80, 10, Util.HexStringToByteArray(paras));
        posService.pos.sendCommand(cmd);
        packet = posService.pos.receiveResponse(10);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return "";
        }


        return "1122";

    }
    /**
     * Console mode resets the card, retrying once when the first reset gives no ATR. The device
     * reply is a status byte (0 gives ""), 10 UID bytes that are skipped, two length bytes and the
     * ATR; the second length sets how many ATR bytes are returned.
     */
    protected String powerOnIccAtr(String paras){

        if(posService.isConsoleMode()&& posService.console.cardReader.isCardInserted()){
            int[] cardATR = posService.console.cardReader.resetCard();
            if(cardATR.length == 0){
                Tip.logWarning("reset fail ");
                cardATR = posService.console.cardReader.resetCard();
            }

            if(cardATR.length !=0){
                return Util.byteArray2Hex(Util.intArr2ByteArr(cardATR));

            }
            return "";
        }
        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x60, 10, Util.HexStringToByteArray(paras));
        posService.pos.sendCommand(cmd);
        packet = posService.pos.receiveResponse(10);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return "";
        }
        int index = 0;
        int re = packet.getByte(index++);
        if(re == 0){
            return "";
        }

        String cardUid = Util.byteArray2Hex(packet.readBytes(index,10));
        index+=10;
        int atrLen = packet.getByte(index++);
        int atrMaskLen = packet.getByte(index++);
        String atr = Util.byteArray2Hex(packet.readBytes(index,atrMaskLen));

        return atr;
    }
    /**
     * Console mode with a card inserted lets the kernel build the online data; otherwise the
     * device returns it, and a failed check or an empty reply gives "".
     */
    protected String encryptOnlineCommand(String paras){

        if(posService.isConsoleMode()&& posService.console.cardReader.isCardInserted()){
            Tip.logWarning("emv_online_data_encrypt: "+paras);
            return Util.byteArray2Hex(A01Kernel.getInstance().java_get_packet_emv_online_data(Util.HexStringToByteArray(paras)));
        }

        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x16, 0x33, 10, Util.HexStringToByteArray(paras));
        posService.pos.sendCommand(cmd);
        packet = posService.pos.receiveResponse(10);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return "";
        }

        if(packet.length() == 0){
            return "";
        }
        return Util.byteArray2Hex(packet.readBytes(0, packet.length()));
    }
    /**
     * Asks the device for a PIN with the three packed parameters. A failed check returns -3. A
     * reply byte of FF or EE is also handed to the kernel as a two-byte PIN of that value and
     * returns -3; FE returns -2; any other reply byte is returned as it is.
     */
    protected int requestPinCommand(String paras){


        PosCommand cmd = null;
        PosResponse packet = null;
        cmd = new PosCommand(0x10, 0x72, 30, Util.HexStringToByteArray(paras));
        posService.pos.sendCommand(cmd);
        packet = posService.pos.receiveResponse(30);
        boolean ok=posService.checkCmdId(packet);
        if(!ok){
            return -3;
        }
        int ret = Util.byteArrayToInt(packet.readBytes(0,1));
        if(ret == 0xFF||ret == 0xEE){
            byte[] ob = new byte[2];
            ob[0] = (byte) ret;
            ob[1] = (byte) ret;
            A01Kernel.getInstance().java_set_emv_pin(ob,2);
            ret = -3;
        }else if (ret == 0xFE){
            ret = -2;
        }
        return ret;
    }
    /**
     * Blocks until the app answers the PIN prompt, then returns -3 for CANCEL, -2 for SET with an
     * empty PIN, 0 for "EMPTYPIN", and otherwise the PIN's length. A lowered trade flag overrides
     * all of these with -3 and skips the PIN_OK and PROCESSING displays.
     */
    protected int requestEmvPinFromUser(){
        Tip.logDebug("<<<<<<<<<<<<excute start: get_app_emv_l2_pin");

        // Reset before the notify so an earlier answer cannot end this wait at once.
        emvTradeState = EmvTradeState.WAITING;
        posService.notifyRequestSetPin();


        while(emvTradeState == EmvTradeState.WAITING){
            try {
                Thread.sleep(emvPollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int ret = 0;
        String emvPin = posService.getEmvPin();
        if(emvTradeState == EmvTradeState.CANCEL ){
            ret = -3;
        }else if(emvTradeState == EmvTradeState.SET ){
            if(emvPin == null||"".equals(emvPin)){
                ret = -2;
            }else{
                if("EMPTYPIN".equals(emvPin)){
                    ret =0;
                }else{
                    ret = emvPin.length();
                }

            }
        }else{
            ret = -3;
        }

        // Reset so the next prompt waits again.
        emvTradeState = EmvTradeState.WAITING;
        if(!posService.isTradeFlag()){
            return -3;
        }
        posService.notifyDisplay(Display.PIN_OK);
        posService.notifyDisplay(Display.PROCESSING);
        return ret;
    }
}
