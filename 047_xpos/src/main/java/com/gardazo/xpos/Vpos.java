/*
 * Abstract base for a device link whose subclasses supply open, close, read, write and connect, on
 * top of which it runs a blocking request-and-reply exchange and an upgrade sequence. Each receive
 * clears shared state, starts a ReceiveTask thread that blocks in read(), and polls the volatile
 * packetReceived flag in 1 ms steps until data arrives, needQuit is set, or a countdown runs out.
 * waitCommandResult follows the first reply with further exchanges chosen by its command id,
 * drives the QPOSService LED controller, and joins multi-part 0x36 replies into one Response.
 * loadUpgradeData must run before startUpgrade, which walks the loaded TLV records and reports an
 * UPDATE_STATE.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Arrays;
import java.util.Set;

public abstract class
        Vpos {

    public abstract boolean open();

    public abstract void close();

    public abstract byte[] read();

    public abstract void write(byte[] bytes);

    protected abstract void connect(String address);

    protected abstract String getAddress();

    protected abstract boolean isConnected();

    protected abstract void destroy();
    /**
     * Written by the reader thread after receivedPacket is stored and polled by the waiting
     * thread; volatile makes the packet visible once the flag is seen.
     */
    private volatile boolean packetReceived = false;
    private boolean crcError = false;
    /**
     * Set by a timeout or by a caller to stop any receive wait; it stays true after a timeout
     * until clear() or waitCommandResult resets it.
     */
    private volatile boolean needQuit = false;
    /**
     * Default seconds for callers that read getTimeout(); the receive loops in this class take
     * their wait from their arguments instead.
     */
    private int timeout = 10;
    private volatile Packet receivedPacket = null;
    /**
     * Seconds added to every wait in waitCommandResult, so a caller's timeout of 10 becomes a 15 s
     * first wait.
     */
    private int extraDelay = 5;
    protected void setAudioControl(boolean flag) {
        this.audioControl = flag;
    }
    public void setDebugMode(boolean debugMode){

    }
    protected boolean isUpdate() {
        return isUpgrading;
    }

    protected void setUpgrading(boolean e) {
        isUpgrading = e;
    }

    /**
     * Percentage of the loaded upgrade data consumed so far, e.g. index 512 of 2048 bytes gives
     * 25; returns 0 before any data is loaded so the division is never by zero.
     */
    protected int	getUpdateProgress(){
        if(g_UpgPackDataLen==0)
            return 0;
        int progress= (int) (((float)g_UpgPackDataIndex/(float)g_UpgPackDataLen)*100);
        return progress;
    }
    protected Set<BluetoothSocket> getConnectedSocketList(){return null;}
    /**
     * Resets the per-receive state; it must run before the reader thread starts, or a stale
     * packetReceived or needQuit would end the new wait at once.
     */
    private void clear() {
        setNeedQuit(false);
        receivedPacket = null;
        setCrcError(false);
        packetReceived = false;
        receivedData = new byte[0];
    }
    private boolean isUpgrading = false;

    protected enum UPDATE_STATE {
        SUCCESS, FAIL, LOWPOWER,PACKED_ERROR,AGAIN,USBRECONNECT
    }

    public boolean getCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected int getConnectCount() {
        return connectCount;
    }

    protected void setOpenReceiver(boolean openReceiver) {}

    protected void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    private int connectCount = 1;

    protected void setNeedRemoveBond(boolean isNeedRemoveBond) {
        needRemoveBond = isNeedRemoveBond;
    }

    protected boolean isNeedRemoveBond() {
        return needRemoveBond;
    }

    private boolean needRemoveBond = true;

    protected int getWhatConnectCount() {
        return whatConnectCount;
    }

    protected void setWhatConnectCount(int whatConnectCount) {
        this.whatConnectCount = whatConnectCount;
    }

    private int whatConnectCount = 0;

    protected boolean isWriting() {
        return isWriting;
    }

    protected void setWriting(boolean isWriting) {
        this.isWriting = isWriting;
    }

    private boolean isWriting = false;

    private Context context;

    protected Context getContext() {
        return context;
    }

    protected boolean isUsb() {
        return isUsb;
    }

    protected void setUsb(boolean isUsb) {
        this.isUsb = isUsb;
    }

    protected boolean setContext(Context context) {
        this.context = context;
        return true;
    }

    private boolean isUsb = false;
    public boolean checkDevice(String address){

        return false;
    }

    public boolean isReceiver() {
        return receiver;
    }
    public void setCancelWait(boolean cancelWait) {
        LogUtil.info("setCancelWait" + ";;;;;;;;;;;;;;;;;; " + cancelWait);
        this.cancelWait = cancelWait;
    }

    public void setReceiver2(boolean receiver) {
        LogUtil.info("setReceiver" + ";;;;;;;;;;;;;;;;;; " + receiver);
        this.receiver = receiver;
    }

    protected void setAddress(String address) {
    }
    protected int getBondTime(){
        return bondTime;
    }
    protected void setBondTime(int bondTime){
        this.bondTime = bondTime;
    }
    protected boolean isAutoBondBeforeConnect(){
        return autoBondBeforeConnect;
    }
    protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect){
        this.autoBondBeforeConnect = autoBondBeforeConnect;
    }

    protected boolean getAudioControl(){
        return audioControl;
    }
    protected boolean audioControl = true;
    private boolean receiver = true;
    private boolean cancelWait;
    private boolean autoBondBeforeConnect = true;
    private int bondTime = 20;

    public boolean isNeedQuit() {
        return needQuit;
    }

    public void setNeedQuit(boolean quit) {
        needQuit = quit;
        LogUtil.info("setNeedQuit" + ";;;;;;;;;;;;;;;;;; " + quit);
    }
    protected void onAck() {
    }

    /**
     * Raw bytes of the last read(), kept apart from the Packet so ReceiveData and
     * ReceiveUpgradeData can return unparsed data.
     */
    private byte[] receivedData = new byte[0];
    /**
     * Body of the reader thread: one blocking read per receive. If reading throws, packetReceived
     * stays false and the waiting loop ends through its countdown.
     */
    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            try {
                LogUtil.debug("is stop t " + Thread.interrupted());
                receivedPacket = receivePacket();
                // Set after receivedPacket so the poller never sees the flag before the packet.
                packetReceived = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.info("Vpos: receivePacket Exception");
            }
        }
    }
    long sendTime,recvTime;
    int index;
	/**
	 * Wraps whatever read() returned, empty or not, in a Packet; callers reject empty packets
	 * themselves.
	 */
	private Packet receivePacket() {
		LogUtil.info( "receivePacket====");
        byte[] b=read();
        receivedData=b;
        if(b==null||b.length==0){
            LogUtil.info( "receivePacket====b == null");
        }
        Packet p = new Packet(b);

		return p;
	}

	private void sendBytes(byte[] data) {
		write(data);
	}

    /**
     * Each outgoing command clears the writing and upgrading flags and records the command before
     * the bytes go out through the subclass write().
     */
    public void sendCommand(Command dc) {

        isWriting = false;
        setUpgrading(false);
        pendingCommand = dc;
        sendBytes(dc.getBytes());
    }

    protected void sendCommandData(byte[] parm) {
        isWriting = false;
        setUpgrading(false);
        sendBytes(parm);
    }

    /**
     * Waits about timeout seconds: the countdown starts at timeout*1000 and drops by one per 1 ms
     * sleep, so 15 gives 15000 steps. On timeout or quit it sets needQuit, interrupts the reader
     * and joins it, so this returns only once read() has come back, and yields null. A reply is
     * turned into a Response only when non-empty and its CRC checks; otherwise it returns null
     * with crcError recording a CRC failure.
     */
    private Response receiveCommand(int timeout) {
        Response r = null;
        clear();
        Thread t = new Thread(new ReceiveTask());
        t.start();

        int tie = timeout * 1000;
        while (!packetReceived) {
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit()) {
                LogUtil.info("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
                setNeedQuit(true);
                try {
                    t.interrupt();
                    t.join();
                } catch (Exception e) {
                    e.printStackTrace();
                    return r;
                }
                t = null;
                LogUtil.info("--------------receiveCommand-----------");
                return r;
            }
        }

        if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
            LogUtil.info("[Vpos] receiveCommand: Packet no content");
            return r;
        }

        if (receivedPacket.checkCrc()) {
            r = new Response(receivedPacket);
            setCrcError(false);
        } else {
            LogUtil.info("Vpos: read packet crc error");
            setCrcError(true);
        }
        return r;
    }

    /**
     * Same CRC handling as receiveCommand but for bytes the caller already has, without starting a
     * reader thread; it also logs the reply data as hex.
     */
    protected Response parseResponse(byte[] data) {
        Packet p = new Packet(data);
        Response r = null;


        if (p == null || p.getBytes().length == 0) {
            return r;
        }
        if (p.checkCrc()) {
            r = new Response(p);
            String d = ByteUtil.byteArray2Hex(r.getData());
            LogUtil.info("[READ:" + d + "]");
            setCrcError(false);
        } else {
            LogUtil.info("Vpos: read packet crc error");
            setCrcError(true);
        }
        return r;
    }

    private Command pendingCommand = null;
    private boolean commandPending = false;

    /**
     * Switches all four LEDs on or off together; does nothing when the service has no LED
     * controller.
     */
    private void showLights(boolean juice){
        if(posService.getLedController()==null)
            return;
        if(juice) {
            posService.getLedController().showBlue(true);
            posService.getLedController().showYellow(true);
            posService.getLedController().showGreen(true);
            posService.getLedController().showRed(true);
        } else {
            posService.getLedController().showBlue(false);
            posService.getLedController().showYellow(false);
            posService.getLedController().showGreen(false);
            posService.getLedController().showRed(false);
        }
    }
    /**
     * Reads the first reply, then handles it by command id in fixed order: the 0x23 wait loop,
     * then 0x55 replies, then 0x54 LED updates, then joining 0x36 parts. Each stage reads new
     * replies in turn, so a later stage sees what the earlier one last received. Apart from the
     * early returns, the method ends with onAck and setReceiver2(true) whether it succeeded, timed
     * out or threw.
     */
    public Response waitCommandResult(int timeout) {

        Response r = null;

        try {
            r = receiveCommand(timeout + extraDelay);
            // With no first reply the method returns null, after marking the receiver ready and
            // calling onAck.
            if (r == null) {
                LogUtil.info("[Vpos] receiveCommandWaitResult time out");
                if(r == null){
                    setReceiver2(true);
                    onAck();
                    LogUtil.trace("receiveCommandWaitResult(1)setReceiver(true);");
                    return r;
                }
            }

            // Clears the quit flag left by the first receive so the loops below do not stop at
            // once.
            setNeedQuit(false);

            // Counts loop rounds rather than time, since each round also includes a full receive
            // wait.
            int tie = (timeout + extraDelay) * 1000;

            // While the device answers 0x23 and the wait is not cancelled, it sends Command(0x22,
            // 0, 0, 0x0F) and waits up to timeout+18 s for the next reply.
            while (r.getCommandId() == 0x23 && !cancelWait) {
                if(posService.isWaitingFlag()){
                    posService.setWaitingFlag(true);
                }else{
                    posService.setWaitingFlag(false);
                }
                tie--;
                sleepMs(1);

                if (tie == 0 || isNeedQuit()) {
                    r = null;
                    break;
                }
                LogUtil.debug("11111111");

                Command dc = new Command(0x22, 0, 0, 0x0F);

                sendCommand(dc);

                commandPending = true;
                sendTime = System.currentTimeMillis();
                r = null;
                r = receiveCommand(timeout + 13 + extraDelay);

                // Returns straight away, without the closing onAck and setReceiver2 calls, when no
                // reply came and the service asks to stop waiting.
                if(r==null && posService.shouldStopWaiting()){
                    return null;
                }
                // A reply goes back to the loop test so a new 0x23 repeats the round; with no
                // reply, Command(0x22, 0, 0, 0x0C) is sent and the 2 s answer to it ends the loop.
                if (r != null||cancelWait) continue;

                dc = new Command(0x22, 0, 0, 0xC);

                sendCommand(dc);
                r = null;
                r = receiveCommand(2);
                break;
            }

            // If r is null here, getCommandId throws and the outer catch handles it, so the method
            // still runs onAck and returns null.
            while (r.getCommandId() == 0x55) {

                LogUtil.debug("this is 0x55");
                onAck();
                r = receiveCommand(timeout + 13 + extraDelay);
            }

            // Each 0x54 reply carries an LED color byte and a status byte; status 00 turns that
            // LED off, any other value turns it on. Color 01 is blue, 02 red, 04 yellow, 08 green
            // and 0F all four; turning blue on also calls onBlueLedOn.
            while (r.getCommandId() == 0x54) {
                LogUtil.debug("led uc.commandID() = " + r.getCommandId() + "result = " + ByteUtil
                        .byteArray2Hex(r.slice(0, r.length())));
                String ledColor = ByteUtil.byteArray2Hex(r.slice(0, 1));
                String ledStatus = ByteUtil.byteArray2Hex(r.slice(1, 1));
                LogUtil.debug("ledColor = " + ledColor + "ledStatus = " + ledStatus);
                if (ledStatus.equals("00")) {
                    switch (ledColor) {
                    case "01":
                        posService.getLedController().showBlue(false);

                        break;
                    case "02":
                        posService.getLedController().showRed(false);

                        break;
                    case "04":
                        posService.getLedController().showYellow(false);

                        break;
                    case "08":
                        posService.getLedController().showGreen(false);

                        break;
                    case "0F":
                        showLights(false);
                        break;

                    }

                } else {
                    switch (ledColor) {
                    case "01":
                        posService.onBlueLedOn();
                        posService.getLedController().showBlue(true);
                        break;
                    case "02":
                        posService.getLedController().showRed(true);
                        break;
                    case "04":
                        posService.getLedController().showYellow(true);
                        break;
                    case "08":
                        posService.getLedController().showGreen(true);
                        break;
                    case "0F":
                        showLights(true);
                        break;

                    }
                }

                // After each LED change it sends Command(0x22, 0, 0, 0x0F) and waits 20 s for the
                // next reply; a 0x55 reply gets onAck and one more read before the loop test.
                Command dc = new Command(0x22, 0, 0, 0x0F);
                sendCommand(dc);
                r = receiveCommand(15 + extraDelay);
                if(r.getCommandId()==0x55){
                    onAck();
                    r = receiveCommand(15 + extraDelay);
                }
            }

            // A 0x36 reply starts a multi-part answer: its command and subcommand codes are kept
            // and its data opens the buffer.
            if (r != null && r.getCommandId() == 0x36) {
                int comdCode = r.getCommandCode();
                int comdSubCode = r.getSubCommandCode();

                // Starts with room for 20480 bytes and grows as needed.
                byte[] totalList = new byte[1024 * 20];
                int i = 0;
                System.arraycopy(r.slice(0, r.length()), 0, totalList, i, r.length());
                i += r.length();

                // Caps the loop at 15000 rounds, each with a 10 ms sleep plus one receive.
                tie = 15000;

                // Requests each next part with Command(0x36, 0, 0, 0x0F). Every received reply is
                // appended before the loop test, so the first reply that is not 0x36 also ends up
                // in the joined data.
                while (r.getCommandId() == 0x36) {
                    tie--;
                    sleepMs(10);

                    if (tie == 0 || isNeedQuit()) {
                        r = null;
                        break;
                    }
                    Command dc = new Command(0x36, 0, 0,
                            0x0F);
                    sendCommand(dc);
                    r = null;
                    r = receiveCommand(15 + extraDelay);
                    if (r == null) {
                        break;
                    }
                    // Grows to at least double, e.g. with 20000 bytes held and a 1000-byte part,
                    // 21000 exceeds 20480 and the buffer becomes 40960.
                    if (i + r.length() > totalList.length)
                        totalList = Arrays.copyOf(totalList, Math.max(i + r.length(), totalList.length * 2));
                    System.arraycopy(r.slice(0, r.length()), 0, totalList, i, r.length());
                    i += r.length();
                }
                // Only a complete sequence is rebuilt; a missed part or a quit leaves r null and
                // the method returns null.
                if (r != null) {
                    byte[] totallist = new byte[i];
                    System.arraycopy(totalList, 0, totallist, 0, i);

                    // Rebuilds one packet holding all parts, with header 0x24, the first reply's
                    // codes and flag 0x0F, so callers get a single Response as if one reply had
                    // arrived.
                    receivedPacket = new Packet(i);
                    receivedPacket.setHeader((byte) 0x24);
                    receivedPacket.setCommand((byte) comdCode);
                    receivedPacket.setSubCommand((byte) comdSubCode);
                    receivedPacket.setCommandFlag((byte) 0x0F);

                    receivedPacket.setData(totallist);
                    receivedPacket.finish();

                    r = new Response(receivedPacket);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info("Vpos: receiveCommandWaitResult Exception");
        }

        onAck();
        setReceiver2(true);
        LogUtil.trace("receiveCommandWaitResult(2)");
        return r;
    }


	/**
	 * Swallows interruption; Thread.sleep clears the interrupt flag when it throws, so polling
	 * loops go on counting after an interrupt.
	 */
	private static void sleepMs(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LogUtil.info("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
		} 
	}

    /**
     * Bytes of TLV data not yet consumed by upgradeProcess; the loop ends when it reaches 0.
     */
    private int remainingLength = 0;// 剩余长度

    /**
     * Upgrade payload with the first 32 input bytes removed; g_UpgPackDataIndex points to the next
     * TLV record in it.
     */
    private byte[] tempData = new byte[0];

    /**
     * 设置升级数据，包括报文内容（标准TLV格，可以重复）
     *
     * @param data
     *            升级数据
     */
    public void loadUpgradeData(byte[] data) {
        // Skips the first 32 bytes, so a 100-byte input leaves 68 bytes of TLV records; an input
        // shorter than 32 bytes gives a negative length and the array allocation throws.
        int lenTempData = data.length - 32;
        tempData = new byte[lenTempData];
        System.arraycopy(data, 32, tempData, 0, lenTempData);
        g_UpgPackDataLen = lenTempData;
        remainingLength = lenTempData;
        LogUtil.info("data len:" + remainingLength);
        g_UpgPackDataIndex = 0;
    }
    /**
     * Resets delayed so the 0x11 extra delay happens once per upgrade. Whatever the result, it
     * closes the link, calls connect with an empty address and clears the upgrading flag.
     */
    protected UPDATE_STATE startUpgrade(String address, boolean isKeepKey) {
        UPDATE_STATE f = UPDATE_STATE.FAIL;
        delayed = false;
        f =upgradeProcess(null, 0, address, isKeepKey);
        close();
        connect("");
        setUpgrading(false);
        return f;
    }
    private int g_UpgPackDataLen;// 升级的长度
    private int g_UpgPackDataIndex = 0;

    protected QPOSService posService;
    protected DspFingerPrint fingerPrint;

    public void setPosService(QPOSService listener) {
        this.posService = listener;
    }
    public void setFingerPrint(DspFingerPrint listener) {
        this.fingerPrint = listener;
    }
    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    public void setBtConnType(QPOSService.BTCONNTYPE type){
        this.btConnType = type;
    }

    /**
     * Same wait as receiveCommand, but returns raw bytes: up to requireLength of them from
     * startIndex, cut short at the end of the data. For 10 bytes received, startIndex 4 and
     * requireLength 8 it returns 6 bytes; a timeout returns an empty array.
     */
    protected byte[] ReceiveData(int time_ms, int startIndex, int requireLength) {

        byte[] r = new byte[0];
        clear();
        Thread t = new Thread(new ReceiveTask());
        t.start();
        int tie = time_ms * 1000;

        while (!packetReceived) {

            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit()) {

                LogUtil.info("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t = null;
                LogUtil.info("[Vpos] receiveUpgradeData: timeout end");
                return r;
            }

        }

        int length = requireLength;
        if (startIndex + requireLength > receivedData.length) {
            length = (receivedData.length - startIndex);
        }

        byte[] temp = new byte[length];
        System.arraycopy(receivedData, startIndex, temp, 0, length);

        return temp;
    }

    /**
     * True once the 0x11 extra delay has been taken during the current upgrade.
     */
    private boolean delayed = false;
    private int delaySeconds = 0;
    void setDelaySeconds(int i){
        this.delaySeconds = i;
    }
    /**
     * Returns the raw bytes of one read, or an empty array when the wait of time_ms seconds ends
     * or needQuit is set.
     */
    public byte[] ReceiveUpgradeData(int time_ms) {

        byte[] r = new byte[0];
        clear();
        Thread t = new Thread(new ReceiveTask());
        t.start();
        int tie = time_ms * 1000;

        while (!packetReceived) {

            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit()) {
                LogUtil.info("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                }
                t = null;
                LogUtil.info("[Vpos] receiveUpgradeData: timeout end");
                return r;
            }
        }

        return receivedData;
    }
    private int updateTime = 10;
    public int getUpdateTime(){
        return updateTime;
    }
    public void setUpdateTime(int updateTime){
        this.updateTime = updateTime;
    }
    /**
     * Reads TLV records from tempData, each a 1-byte tag, a 2-byte length and the value, and acts
     * on each tag in order. Any failing step returns its state at once, leaving the index partway
     * through. Success means every byte was consumed.
     */
    private UPDATE_STATE upgradeProcess(byte[] p_in_ackFrame, int in_FrameLen,
                                        String p_devName, boolean KeepType) {
        int T;
        int LLLL;

        byte[] value = new byte[0];
        LogUtil.warn("Vpos UpgradeProcess address: " + p_devName);
        do {
            // At least the 3 header bytes must remain, and the length must fit in what is left
            // after them.
            if (remainingLength < 3)
                return UPDATE_STATE.FAIL;
            // TLV
            T = tempData[g_UpgPackDataIndex];
            byte[] lenData = new byte[2];
            lenData[0] = tempData[g_UpgPackDataIndex + 1];
            lenData[1] = tempData[g_UpgPackDataIndex + 2];
            LLLL = ByteUtil.bytesToInt(lenData);
            if (LLLL < 0 || LLLL > remainingLength - 3)
                return UPDATE_STATE.FAIL;

            value = new byte[LLLL];
            try {
                // System.arraycopy checks bounds before copying, so a length running past the data
                // leaves value all zeros and the upgrade ends as FAIL.
                System.arraycopy(tempData, g_UpgPackDataIndex + 3, value, 0, LLLL);
            } catch (Exception e) {
                if(e instanceof ArrayIndexOutOfBoundsException){
                    return UPDATE_STATE.FAIL;
                }
            }

            LogUtil.info("g_UpgPackDataIndex: " + g_UpgPackDataIndex + "T: " + T
                    + " ,L: " + LLLL + " ,V: " + ByteUtil.byteArray2Hex(value));
            // Advances past header and value, e.g. a record with length 16 moves the index 19
            // bytes.
            g_UpgPackDataIndex += LLLL + 3;
            remainingLength -= LLLL + 3;
            LogUtil.info("开始升级-----------");
            switch (T) {
                case 0x01:

                    LogUtil.info("升级Waitting Connection ...");

                    try {
                        // Waits up to 5 s for one read; a timeout just returns empty data, so this
                        // step does not fail on silence.
                        ReceiveUpgradeData(5);

                    } catch (Exception ee) {
                        return UPDATE_STATE.FAIL;
                    }
                    break;
                case 0x02:


                    LogUtil.info("休眠Thread.sleep(" + ByteUtil.bytesToInt(value) + ")");
                    try {
                        // The value is taken as a number of seconds to sleep.
                        Thread.sleep(ByteUtil.bytesToInt(value) * 1000);

                    } catch (InterruptedException e) {

                    }
                    LogUtil.info("----------->升级后");
                    break;
                case 0x03:

                    LogUtil.info("打开连接open ...");


                    // The pause before reconnecting is 3 s normally and 200 ms when KeepType is
                    // set.
                    try {
                        if(!KeepType)
                        Thread.sleep(3000);
                        else
                            Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connect(p_devName);

                    if (KeepType) {
                        posService.prepareUsb();
                    }

                    // Tries open up to three times, 500 ms apart, calling prepareUsb before each
                    // when KeepType is set. If all fail it returns USBRECONNECT with KeepType and
                    // FAIL otherwise.
                    boolean f = open();
                    LogUtil.info("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(500);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (KeepType) {
                            posService.prepareUsb();
                        }
                        f = open();
                        LogUtil.info("+++++++++++++++222222222: open f = " + f);
                        if (!f) {
                            try {
                                Thread.sleep(500);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (KeepType) {
                                posService.prepareUsb();
                            }
                            f = open();
                            LogUtil.info("+++++++++++++++33333333: open f = " + f);
                            if(!f) {
                                LogUtil.warn("+++++++++++++++4444444: open f = " + f);
                                if (KeepType )
                                    return UPDATE_STATE.USBRECONNECT;
                                else
                                    return UPDATE_STATE.FAIL;
                            }
                        }
                    }


                    break;
                case 0x04:
                    LogUtil.info("关闭连接open ...");
                    // Closes the link and calls connect with an empty address.
                    close();
                    connect("");
                    break;
                case 0x11:

                    // Marks the upgrade as running, which isUpdate reports, until a 0x12 record or
                    // startUpgrade clears it.
                    setUpgrading(true);

                    if (KeepType) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // Without KeepType, the first 0x11 record of an upgrade also waits
                        // delaySeconds seconds.
                        if (!delayed) {
                            try {
                                delayed = true;
                                Thread.sleep(delaySeconds * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    write(value);

                    try {
                        // Writes the value and waits up to 50 s; the record passes only when the
                        // reply is non-empty and byte 6 is zero. Any other reply, including an
                        // empty or shorter one, returns FAIL.
                        byte[] byWorkKey = ReceiveUpgradeData(50);
                        LogUtil.info("Read: " + ByteUtil.byteArray2Hex(byWorkKey));
                        if(byWorkKey.length!=0&&byWorkKey[6]==0){
                            break;
                        }
                        LogUtil.warn("0x11升级失败");
                        LogUtil.warn("data legth:"+byWorkKey.length);
                        LogUtil.warn("data [6]:"+byWorkKey[6]);
                        return UPDATE_STATE.FAIL;

                    } catch (Exception e2) {

                        LogUtil.trace("Read:" + e2.toString());
                        return UPDATE_STATE.FAIL;
                    }
                case 0x12:

                    LogUtil.info("开始升级");
                    setUpgrading(false);
                    // Writes the value and waits up to 5 s. No reply, or byte 3 equal to 0x24,
                    // continues; 0x27 returns PACKED_ERROR, any other byte LOWPOWER, and a reply
                    // too short to index returns FAIL through the catch.
                    write(value);
                    try {


                        byte[] byWorkKey = ReceiveUpgradeData(5);
                        LogUtil.info("Read: " + ByteUtil.byteArray2Hex(byWorkKey));
                        if(byWorkKey.length==0||byWorkKey[3]==0x24) {
                            break;
                        }
                        if (byWorkKey[3] == 0x27) {
                            return UPDATE_STATE.PACKED_ERROR;
                        }
                        LogUtil.warn("0x12电量低!");
                        return UPDATE_STATE.LOWPOWER;

                    } catch (Exception e) {

                        LogUtil.warn("0x12升级失败 ...");
                        return UPDATE_STATE.FAIL;
                    }
                default:

                    break;

            }

        } while (remainingLength != 0);



        if (remainingLength == 0) {

            LogUtil.info("升级Success!");
            return UPDATE_STATE.SUCCESS;

        } else {

            return UPDATE_STATE.FAIL;

        }
    }

}
