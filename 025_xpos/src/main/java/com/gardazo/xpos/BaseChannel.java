/*
 * Adds request and response handling and a firmware upgrade sequence on top of the open, close,
 * read and write that subclasses supply. A command goes out through sendCommand or sendData.
 * receiveCommandResult then starts a ReceiveTask thread that calls read(), while the caller polls
 * packetReady in 1 ms steps. On timeout it sets the quit flag, which read() implementations must
 * honour so that the join can return. Replies that pass the CRC check become ParsedFrame objects,
 * and the delay-byte values 0x23 and 0x36 trigger further requests. loadUpgradeData must run
 * before upgrade, which walks the loaded bytes as type-length-value steps.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class BaseChannel {

    /***
     * ready: 应用层可以用这个接口来判断通道是否准备好，已经打开等工作完成，具体参照各个通道方式的实现判断方式
     * 是否准备好
     *
     * @return boolean
     */
    protected abstract boolean isReady();

    /**
     * 设备地址
     */

    protected abstract void setDeviceAddress(String data);

    protected abstract String getDeviceAddress();

    protected abstract void destroy();

    protected boolean audioControl = true;

    protected void setAudioControl(boolean r) {
        audioControl = r;
    }

    protected boolean getAudioControl() {
        return audioControl;
    }


    protected void setOpenReceiver(boolean open) {
    }
    protected void onCommandEnd() {

    }

    protected Set<BluetoothSocket> getConnectedSocketList(){
        return null;
    }
    protected void initAddress(String data) {
    }
    public boolean isReceiver() {
        return receiverFlag;
    }

    /**
     * receiveCommandResult sets this back to true when it finishes, both on its early null exit
     * and at its normal end.
     */
    public void setReceiver2(boolean flag) {
        AppLog.d("setReceiver;;;;;;;;;;;;;;;;;; " + flag);
        receiverFlag = flag;
    }

    /**
     * While true, this keeps receiveCommandResult from entering its loop on replies whose delay
     * byte is 0x23.
     */
    public void setCancelWait(boolean receiverFlag) {
         AppLog.d("setCancelWait;;;;;;;;;;;;;;;;;; " + receiverFlag);
        this.cancelWaitFlag = receiverFlag;
    }


    /**
     * 连接前是否先绑定
     */

    private boolean autoBondFlag = true;


    /**
     * autoBondFlag, bondTime and removeBondFlag are only stored and returned in this class.
     */
    protected boolean isAutoBond() {
        return autoBondFlag;
    }

    protected void setAutoBond(boolean flag) {
        this.autoBondFlag = flag;
    }

    /**
     * 打开通道
     *
     * @return
     */
    public abstract boolean open();


    /***
     * 关闭通道，需要处理好各项资源，期间错误需要自己处理
     */
    public abstract void close();

    private int bondTime = 20;

    protected int getBondTime() {
        return bondTime;
    }

    protected void setBondTime(int v) {
        bondTime = v;
    }

    /**
     * Volatile because one thread sets it while it is read inside read() on the ReceiveTask
     * thread, and the reverse also happens.
     */
    private volatile boolean needQuitFlag = false;
    /***
     * 读取数据，实现时需要判断needQuitFlag的值
     *
     * @return
     */
    public abstract byte[] read();

    public abstract void write(byte[] b);



    private Context context;
    /**
     * Only stored and returned here; the waits in this class take their seconds from a delay
     * parameter instead.
     */
    private int timeout = 10;// 超时时间
    private boolean writeFlag = false; // 写入标志
    /**
     * Added to every wait in receiveCommandResult, so a delay of 10 waits 15 seconds for the first
     * reply.
     */
    private int extraTimeoutSec = 5; // 数据传送时，要额外加的响应时间
    private CommandFrame currentCommand = null;
    /**
     * Both are written by the ReceiveTask thread and polled by the caller. receivedPacket is
     * assigned before packetReady, so once the flag is seen the packet is in place.
     */
    private volatile Packet receivedPacket = null;
    private volatile boolean packetReady = false;
    private boolean crcErrorFlag = false;
    private boolean receiverFlag = true;
    private boolean cancelWaitFlag;
    private boolean updateFlag = false;
    /**
     * connectCount, usbFlag and whatConnectCount are only stored and returned in this class.
     */
    private int connectCount = 1;
    private boolean usbFlag = false; // 是否是usb通道
    private int whatConnectCount = 0; // 是哪种连接

    protected QPOSService posService;

    protected DspFingerPrint fingerPrint;

    private boolean removeBondFlag = true;

    public void setNeedQuit(boolean b) {
        needQuitFlag = b;
        AppLog.d("setNeedQuit;;;;;;;;;;;;;;;;;; " + b);
    }


    public boolean isNeedQuit() {
        return needQuitFlag;
    }

    protected void setConnectCount(int count) {
        this.connectCount = count;
    }

    protected int getConnectCount() {
        return connectCount;
    }

    protected int getWhatConnectCount() {
        return whatConnectCount;
    }

    protected void setWhatConnectCount(int whatConnectCount) {
        this.whatConnectCount = whatConnectCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected void setRemoveBond(boolean isRemoveBond) {
        this.removeBondFlag = isRemoveBond;
    }

    protected boolean isRemoveBond() {
        return removeBondFlag;
    }

    protected boolean isWriteFlag() {
        return writeFlag;
    }

    protected void setWriteFlag(boolean writeFlag) {
        this.writeFlag = writeFlag;
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isUsb() {
        return usbFlag;
    }

    protected void setUsb(boolean isUsb) {
        this.usbFlag = isUsb;
    }

    /***
     * 初始化操作，设置资源
     *
     * @param context
     * @return
     */
    protected boolean initContext(Context context) {
        // Only keeps the context; the method always returns true.
        this.context = context;

        return true;
    }


    /**
     * Raw bytes of the last read. receiveUpgradeData returns them and receiveUpgradeBlock slices
     * them, without any CRC check.
     */
    private byte[] receiveData = new byte[0];

    /**
     * Wraps whatever read() returns in a Packet, even when it is empty. receiveCommand rejects the
     * empty case afterwards by checking the length.
     */
    private Packet receivePacket() {
        AppLog.d("receivePacket====");

        byte[] b = read();
        receiveData = b;
        if (b == null || b.length == 0) {
            AppLog.d("receivePacket====b == null");
        }
        Packet p = new Packet(b);
        return p;
    }

    private void sendBytes(byte[] b) {
        write(b);
    }

    /**
     * Clears the write and update flags before writing. A subclass that sets its write flag only
     * on success, as UartChannel does, therefore starts from false, and the reply is read in
     * normal rather than bootloader framing.
     */
    public void sendCommand(CommandFrame command) {
        setWriteFlag(false);
        setUpdate(false);
        currentCommand = command;
        sendBytes(command.getBytes());
    }

    /**
     * Same flag reset as sendCommand, but the bytes are sent raw and currentCommand is left
     * unchanged.
     */
    protected void sendData(byte[] paras) {
        setWriteFlag(false);
        setUpdate(false);
        sendBytes(paras);
    }

    /**
     * If read() throws, packetReady stays false and the waiting loop runs on until its timeout.
     */
    private class ReceiveTask implements Runnable {

        @Override
        public void run() {
            try {
                receivedPacket = receivePacket();
                packetReady = true;
                AppLog.v("receivePacketOk====true");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.d("Vpos: receivePacket Exception");
            }

        }
    }

    /**
     * The delay is in seconds, counted as delay*1000 sleeps of 1 ms, so a delay of 15 allows at
     * least 15000 ms. The method returns null on timeout, quit, an empty packet or a CRC failure;
     * the CRC outcome is also kept in crcErrorFlag.
     */
    private ParsedFrame receiveCommand(int delay) {

        ParsedFrame response = null;

        // Without this reset, a packetReady left true by the previous read would end the wait at
        // once.
        clear();

        Thread thread = new Thread(new ReceiveTask());
        thread.start(); // 读线程

        int tie = delay * 1000;
        while (packetReady == false) {
            tie--;
            sleepMs(1);

            if (tie == 0 || isNeedQuit()) {
                AppLog.d("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
                // The quit flag must be set before the join. join only returns once read() does,
                // and read() ends only when the implementation sees this flag, as the loop in
                // UartChannel does.
                setNeedQuit(true);
                try {
                    thread.interrupt();
                    thread.join();
                } catch (Exception e) {

                }
                thread = null;
                AppLog.d("--------------receiveCommand-----------");
                return response;
            }
        }

        if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
            AppLog.d("[Vpos] receiveCommand: Packet no content");
            return response;
        }

        if (receivedPacket.isCrcValid()) {
            response = new ParsedFrame(receivedPacket);
            setCrcError(false);
        } else {
            AppLog.d("Vpos: read packet crc error");
            setCrcError(true);
        }

        return response;

    }

    /**
     * Applies the same CRC check and result as receiveCommand, but to bytes already in hand, with
     * no thread and no wait.
     */
    protected ParsedFrame parsePacket(byte[] bb) {

        Packet p = new Packet(bb);
        ParsedFrame response = null;

        if (p == null || p.getBytes().length == 0) {
            return response;
        }

        if (p.isCrcValid()) {
            response = new ParsedFrame(p);
            AppLog.d("[READ:" + HexUtil.byteArray2Hex(response.getRawBytes()) + "]");
            setCrcError(false);
        } else {
            AppLog.d("Vpos: read packet crc error");
            setCrcError(true);
        }
        return response;
    }

    /**
     * Waits delay+extraTimeoutSec seconds for the first reply. A reply with delay byte 0x23 enters
     * a resend loop. One with 0x36 enters a collection loop whose parts are merged into a single
     * frame. Null means no usable reply. Every path except the quit-requested return ends with
     * onCommandEnd and setReceiver2(true).
     */
    public ParsedFrame receiveCommandResult(int delay) {

        ParsedFrame response = null;
        try {

            response = receiveCommand(delay + extraTimeoutSec);
            if (response == null) {
                AppLog.d("[Vpos] receiveCommandWaitResult time out");
                if (response == null)	{
                    setReceiver2(true);
                    onCommandEnd();
                    AppLog.e("receiveCommandWaitResult(1)setReceiver(true);");
                    return response;
                }
            }

            setNeedQuit(false);
            int tie = (delay + extraTimeoutSec) * 1000;
            // tie falls once per pass, not once per millisecond, so it bounds the number of
            // resends rather than the elapsed time. Each pass sends CommandFrame(0x22,0,0,15) and
            // waits delay+13+extra seconds. A reply sends control back to the loop test.
            while ((response.getDelay() == 0x23) && (cancelWaitFlag == false)) {

                if (posService.getWaitFlag() == true) {
                    posService.setWaitFlag(true);
                } else {
                    posService.setWaitFlag(false);
                }

                tie--;
                sleepMs(1);

                if (tie == 0) {
                    response = null;
                    break;
                }

                if (isNeedQuit()) {
                    response = null;
                    break;
                }
                // send resend command
                AppLog.v("11111111");
                CommandFrame command = new CommandFrame(0x22, 0, 0, 15);

                sendCommand(command);
                response = null;
                response = receiveCommand(delay + 13 + extraTimeoutSec);
                if (response == null) {
                    // Returns at once, without the onCommandEnd and setReceiver2 calls made at the
                    // other exits.
                    if (posService.isQuitRequested() == true)
                        return null;
                }
                AppLog.v("22222222222");
                if (response != null) {
                    continue;
                }
                if (cancelWaitFlag)
                    continue;
                // When no reply came, one more request, CommandFrame(0x22,0,0,12), is sent and its
                // reply is awaited for 2 seconds; the loop then ends with whatever arrived.
                command = new CommandFrame(0x22, 0, 0, 12);
                sendCommand(command);
                response = null;
                response = receiveCommand(2);

                break;
            }

            // Each part is requested with CommandFrame(0x36,0,0,15), awaited for 15+extra seconds
            // and appended to a 20480-byte buffer. Collection stops when a reply's delay byte is
            // no longer 0x36. It also stops, giving null, on no reply, quit, the pass limit, or a
            // part that would overflow the buffer.
            if (response != null && response.getDelay() == 0x36) {

                int comdCode = response.getCmdID();
                int comdSubCode = response.getCmdCode();

                byte[] paras = new byte[10240 * 2];
                int index = 0;

                // Read All Results
                System.arraycopy(response.copyBytes(0, response.length()), 0, paras, index, response.length());
                index += response.length();

                // 15000 passes, each with a 10 ms sleep plus the time spent waiting for a reply.
                tie = 10 * 1500;
                while (response.getDelay() == 0x36) {
                    tie--;
                    sleepMs(10);
                    if (tie == 0) {
                        response = null;
                        break;
                    }
                    if (isNeedQuit()) {
                        response = null;
                        break;
                    }
                    CommandFrame command = new CommandFrame(0x36, 0, 0, 15);
                    sendCommand(command);
                    response = null;
                    response = receiveCommand(15 + extraTimeoutSec);
                    if (response == null) {
                        break;
                    }
                    if (response.length() < 0 || response.length() > paras.length - index) {
                        AppLog.d("Vpos: result data exceeds buffer");
                        response = null;
                        break;
                    }

                    System.arraycopy(response.copyBytes(0, response.length()), 0, paras, index, response.length());
                    index += response.length();
                }

                // The collected bytes are rebuilt as one Packet of type 0x24 with a fresh CRC. It
                // carries the first reply's command id and code, and delay byte 15. Parts of 100
                // and 40 bytes would give a 140-byte params field.
                if (response != null) {
                    byte[] ss = new byte[index];
                    System.arraycopy(paras, 0, ss, 0, index);

                    receivedPacket = new Packet(index);
                    receivedPacket.setType((byte) 0x24);
                    receivedPacket.setCmdId((byte) comdCode);
                    receivedPacket.setCmdCode((byte) comdSubCode);
                    receivedPacket.setDelay((byte) 15);
                    receivedPacket.setParams(ss);
                    receivedPacket.buildCrc();
                    response = new ParsedFrame(receivedPacket);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.d("Vpos: receiveCommandWaitResult Exception");
        }
        // These run after any outcome, including exceptions caught just above.
        onCommandEnd();

        setReceiver2(true);
        AppLog.e("receiveCommandWaitResult(2)");
        return response;
    }

    /**
     * The interrupt is consumed and logged here, so callers simply continue their loop.
     */
    private static void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            AppLog.d("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * upgradeOffset indexes the next record in upgradeData and upgradeRemaining counts the bytes
     * left. upgradeTotal is used only for progress.
     */
    private int upgradeRemaining = 0;
    private byte[] upgradeData = new byte[0];
    private int upgradeOffset = 0;
    private int upgradeTotal;

    /**
     * Drops the first 32 bytes, so data must be at least that long. Offset and remaining are
     * reset, so the next upgrade starts at the first record.
     */
    public void loadUpgradeData(byte[] data) {
        int len = data.length;
        int packlen = len - 32;
        upgradeData = new byte[packlen];
        System.arraycopy(data, 32, upgradeData, 0, packlen);
        upgradeTotal = packlen;
        upgradeRemaining = packlen;
        AppLog.d("data len:" + upgradeRemaining);
        upgradeOffset = 0;
    }

    protected enum UpgradeResult {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,
        USBRECONNECT
    }

    /**
     * UartChannel checks this flag to decide whether incoming bytes use bootloader framing.
     */
    protected boolean isUpdate() {
        return updateFlag;
    }

    protected void setUpdate(boolean data) {
        updateFlag = data;
    }

    /**
     * Every receive helper calls this before starting its reader thread. It resets the quit flag,
     * the packet, the CRC flag, the ready flag and the raw data.
     */
    private void clear() {
        setNeedQuit(false);
        receivedPacket = null;
        setCrcError(false);
        packetReady = false;
        receiveData = new byte[0];
    }

    public boolean isCrcError() {
        return crcErrorFlag;
    }

    public void setCrcError(boolean b) {
        crcErrorFlag = b;
    }

    /**
     * Runs the loaded records from the current offset. Whatever the result, it then closes the
     * channel, blanks the address and leaves update mode. isusbCahr selects the USB timings and
     * reconnects.
     */
    protected UpgradeResult upgrade(String address, boolean isusbCahr) {
        UpgradeResult f = UpgradeResult.FAIL;

        f = doUpgrade(null, 0, address, isusbCahr);

        close();
        setDeviceAddress("");
        setUpdate(false);
        return f;

    }

    /**
     * Percentage of record bytes consumed: an offset of 500 out of 2000 gives 25. It is 0 before
     * any data is loaded.
     */
    protected int getUpgradeProgress() {
        if (upgradeTotal == 0)
            return 0;

        return (int) (((float) upgradeOffset / (float) upgradeTotal) * 100);
    }

    /**
     * Uses the same thread-and-poll wait as receiveCommand, but returns the raw bytes from read()
     * with no Packet or CRC check. It returns an empty array on timeout or quit.
     */
    public byte[] receiveUpgradeData(int delay) {

        byte[] b = new byte[0];

        clear();

        Thread thread = new Thread(new ReceiveTask());
        thread.start(); // 读线程
        int tie = delay * 1000;
        while (packetReady == false) {
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit()) {
                AppLog.d("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {

                }
                thread = null;
                AppLog.d("[Vpos] receiveUpgradeData: timeout end");
                return b;
            }
        }

        return receiveData;

    }

    private int updateTime = 10;

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }


    /**
     * Each record is one type byte and two length bytes, converted by HexUtil.bytesToInt, followed
     * by that many value bytes. With 10 bytes remaining and a length of 4, a record uses 7 bytes
     * and leaves 3. SUCCESS comes only when remaining reaches exactly 0. Fewer than 3 bytes left,
     * or a length beyond the rest, gives FAIL.
     */
    private UpgradeResult doUpgrade(byte[] pAckFrame, int FrameLen, String address, boolean isusbChar) {
        int type = 0;
        int length = 0;
        byte[] LBytes = new byte[2];
        byte[] frameData = new byte[0];
        AppLog.i("Vpos UpgradeProcess address: " + address);

        do {
            if (upgradeRemaining < 3)
                return UpgradeResult.FAIL;
            // get TLV from data
            type = upgradeData[upgradeOffset];
            LBytes[0] = upgradeData[upgradeOffset + 1];
            LBytes[1] = upgradeData[upgradeOffset + 2];
            length = HexUtil.bytesToInt(LBytes);
            // This bound keeps the copy of the value bytes inside upgradeData.
            if (length < 0 || length > upgradeRemaining - 3)
                return UpgradeResult.FAIL;
            frameData = new byte[length];
            // extract data from frame
            try {
                System.arraycopy(upgradeData, upgradeOffset + 3, frameData, 0, length);
            } catch (Exception e) {
                if (e instanceof ArrayIndexOutOfBoundsException) {
                }
            }

            AppLog.d("g_UpgPackDataIndex: " + upgradeOffset + "T: " + type + " ,L: " + length + " ,V: " + HexUtil.byteArray2Hex(frameData));
            // The record is consumed before its step runs, so progress already counts it while the
            // step executes.
            upgradeOffset = upgradeOffset + length + 3;
            upgradeRemaining = upgradeRemaining - length - 3;
            AppLog.d("开始升级-----------");
            switch (type) {
                case 0x01:
                    AppLog.d("升级Waitting Connection ...");
                    try {
                        // Waits up to 5 seconds for any incoming data and discards it; a timeout
                        // here is not a failure.
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 0x02:
                    AppLog.d("休眠Thread.sleep(" + HexUtil.bytesToInt(frameData) + ")");
                    try {
                        // Sleeps for the record's value in seconds.
                        Thread.sleep(HexUtil.bytesToInt(frameData) * 1000);
                    } catch (InterruptedException e) {
                    }
                    AppLog.d("----------->升级后");
                    break;
                case 0x03: {
                    // Pauses 3 seconds, or 0.5 for USB. It then tries open() up to three times,
                    // 500 ms apart, calling reconnectUsb before each attempt on USB. After the
                    // third failure it returns USBRECONNECT for USB and FAIL otherwise.
                    AppLog.d("打开连接open ...");

                    try {
                        if(!isusbChar)
                            Thread.sleep(3000);
                        else
                            Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    setDeviceAddress(address);

                    if(isusbChar)
                        posService.reconnectUsb();
                    boolean f = open();
                    AppLog.d("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if(isusbChar)
                            posService.reconnectUsb();
                        f = open();
                        AppLog.d("+++++++++++++++222222222: open f = " + f);
                        if (!f) {

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            if(isusbChar)
                                posService.reconnectUsb();
                            f = open();
                            AppLog.d("+++++++++++++++33333333: open f = " + f);
                            if (f == false) {
                                AppLog.i("+++++++++++++++4444444: open f = " + f);
                                if(isusbChar)
                                    return UpgradeResult.USBRECONNECT;
                                else
                                    return UpgradeResult.FAIL;
                            }

                        }

                    }
                    break;
                }
                case 0x04:
                    AppLog.d("关闭连接open ...");
                    // Closes the link and clears the address, so a later 0x03 record sets it
                    // again.
                    close();
                    setDeviceAddress("");

                    break;

                case 0x11:
                    // Sets the update flag so UartChannel parses the reply as a bootloader frame.
                    // It writes directly because sendCommand would clear that flag. It waits up to
                    // 50 seconds, and an empty reply or a nonzero byte 6 gives FAIL.
                    setUpdate(true);

                    if(isusbChar)
                    {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else{
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    write(frameData);
                    try {
                        byte[] data = receiveUpgradeData(50);
                        AppLog.d("Read: " + HexUtil.byteArray2Hex(data));
                        if (data.length == 0 || data[6] != 0) {
                            AppLog.i("0x11升级失败");
                            AppLog.i("data legth:" + data.length);
                            AppLog.i("data [6]:" + data[6]);
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        AppLog.e("Read:" + e.toString());
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 0x12:
                    AppLog.d("开始升级");
                    // Leaves update mode, writes the value and waits 5 seconds. An empty reply
                    // passes. A reply whose byte 3 is not 0x24 gives PACKED_ERROR if that byte is
                    // 0x27, and LOWPOWER for any other value.
                    setUpdate(false);

                    write(frameData);
                    try {
                        byte[] data = receiveUpgradeData(5);

                        AppLog.d("Read: " + HexUtil.byteArray2Hex(data));
                        if (data.length != 0 && data[3] != 0x24) {
                            if (data[3] == 0x27) {
                                return UpgradeResult.PACKED_ERROR;
                            } else {
                                AppLog.i("0x12电量低!");
                                return UpgradeResult.LOWPOWER;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.i("0x12升级失败 ...");
                        return UpgradeResult.FAIL;
                    }
                    break;
                // Records of any other type are consumed and skipped.
                default:
                    break;

            }
        } while (upgradeRemaining != 0);
        if (upgradeRemaining == 0) {
            AppLog.d("升级Success!");
            return UpgradeResult.SUCCESS;
        } else {
            return UpgradeResult.FAIL;
        }
    }

    /**
     * Must be set before receiveCommandResult meets a 0x23 reply, and before a USB upgrade, since
     * both call posService.
     */
    public void setService(QPOSService service) {
        posService = service;
    }

    public void setFingerPrint(DspFingerPrint f) {
        fingerPrint = f;
    }

    public void setFlag(boolean flag){

    }
    /**
     * Always returns false in this class.
     */
    public boolean checkAddress(String address){
        return false;
    }

    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

    public void setBtConnType(QPOSService.BTCONNTYPE mBtType) {

        btConnType = mBtType;
    }

    /**
     * Uses the same wait as receiveUpgradeData and returns length bytes from start, trimmed to
     * what arrived. With 10 bytes received, start 4 and length 10, it returns 6 bytes. It returns
     * an empty array on timeout or quit.
     */
    protected byte[] receiveUpgradeBlock(int delay, int start, int length) {

        byte[] b = new byte[0];

        clear();

        Thread thread = new Thread(new ReceiveTask());
        thread.start(); // 读线程
        int tie = delay * 1000;
        while (packetReady == false) {
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit()) {
                AppLog.d("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                AppLog.d("[Vpos] receiveUpgradeData: timeout end");
                return b;
            }
        }
        if (start + length > receiveData.length)
            length = receiveData.length - start;
        byte[] temp = new byte[length];
        System.arraycopy(receiveData, start, temp, 0, length);
        return temp;
    }

}
