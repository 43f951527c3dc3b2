/*
 * Base class for a device link that turns raw bytes into checked responses and drives a scripted
 * firmware upgrade. Subclasses supply the transport through open, close, read, write and the
 * address methods. Each receive starts a worker thread that calls read() once, while the caller
 * polls a flag in 1 ms steps until a packet arrives, the timeout runs out or quit is set.
 * receiveCommandWaitResult2 builds on that to handle acknowledged and multi-part replies.
 * setUpgradeData must run before upgradeDevice, which walks the stored type-length-value script,
 * calling open, close, write and the receive loop.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class PosPort {
    /**
     * Written by the reader thread and polled by the waiting thread, which is why this flag, quit
     * and receivedPacket are volatile.
     */
    private volatile boolean packetReceived = false;
    private boolean crcError = false;
    /**
     * Set to stop a wait early; a receive loop that times out also sets it, and clear() resets it
     * before the next receive.
     */
    private volatile boolean quit = false;
    /**
     * In seconds; the receive loops turn it into a count of 1 ms polls.
     */
    private int timeout = 10;
    private volatile DataPacket receivedPacket = null;
    private boolean update = false;
    protected boolean audioControl =true;
    private boolean receiver = true;
    private boolean autoBondBeforeConnect = true;
    private int bondTime = 20;
    private Context mContext;
    private boolean write = false;
    /**
     * Seconds added to each caller-supplied timeout in receiveCommandWaitResult2, so a caller
     * timeout of 10 waits 15 s for the first reply.
     */
    private int extraTimeout = 5;
    private PosCommand lastCommand = null;
    private boolean usb = false;
    private boolean upgrading = false;
    private int retryCount = 0;
    private int connectCount = 1;

    protected int getConnectCount() {
        return connectCount;
    }

    protected void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void setRetryCount(int whatConnectCount) {
        this.retryCount = whatConnectCount;
    }

    protected boolean isWrite() {
        return write;
    }

    protected void setWrite(boolean isWrite) {
        this.write = isWrite;
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isUsb() {
        return usb;
    }

    protected void setUsb(boolean isUsb) {
        usb = isUsb;
    }

    protected boolean initContext(Context context) {
        mContext = context;
        return true;
    }

    protected int getBondTime() {
        return bondTime;
    }

    protected void setBondTime(int bondtime) {
        bondTime = bondtime;
    }

    protected boolean isAutoBondBeforeConnect() {
        return autoBondBeforeConnect;
    }

    protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect) {
        this.autoBondBeforeConnect = autoBondBeforeConnect;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver2(boolean isReceiver) {
        this.receiver = isReceiver;
    }

    protected enum UpgradeResult {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR, AGAIN, USBRECONNECT;
    }

    protected boolean isUpdate() {
        return update;
    }

    protected void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * Resets all per-receive state so that a previous timeout's quit flag or stale packet cannot
     * end or satisfy the next wait.
     */
    private void clear() {
        setQuit(false);
        receivedPacket = null;
        setCrcError(false);
        packetReceived = false;
        lastData = new byte[0];
    }

    public boolean isCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * 设置请求超时时间
     *
     * @param timeout 超时时间
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isQuit() {
        return quit;
    }

    public void setQuit(boolean needQuit) {
        this.quit = needQuit;
    }

    protected void onAddressSet(String address) {
    }

    /**
     * Transport hooks: subclasses define how the link is opened, read and written; read() is
     * expected to block until a frame is available.
     */
    public abstract boolean open();

    public abstract void close();

    public abstract byte[] read();

    public abstract void write(byte[] data);

    protected abstract void setAddress(String address);

    protected abstract String getAddress();

    protected abstract boolean isConnected();

    protected abstract void destroy();

    protected void setAudioControl(boolean flag){
        audioControl = flag;
    }

    protected boolean getAudioControl(){
        return audioControl;
    }
    protected void onReceiveFinish() {
    }

    protected Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    protected void setOpenReceiver(boolean flag) {
    }


    /**
     * Raw bytes from the most recent read(), returned as-is by receiveUpgradeData without a CRC
     * check.
     */
    private byte[] lastData = new byte[0];

    /**
     * Runs on the worker thread: one blocking read() becomes one DataPacket, with the raw bytes
     * kept in lastData.
     */
    private DataPacket receivePacket() {

        LogUtil.debug("receivePacket====");
        byte[] data = read();
        lastData = data;

        DataPacket packet = new DataPacket(data);
        return packet;
    }

    private void sendBytes(byte[] b) {
        write(b);
    }

    /**
     * Clears the write and update flags before sending and remembers the command as lastCommand.
     */
    public void sendCommand(PosCommand command) {
        setWrite(false);
        setUpdate(false);
        lastCommand = command;
        sendBytes(command.getBytes());
    }

    protected void sendData(byte[] paras) {
        setWrite(false);
        setUpdate(false);
        sendBytes(paras);
    }

    /**
     * Sets packetReceived only after receivedPacket is assigned, so the waiting thread never sees
     * the flag without the packet; on an exception the flag stays false and the caller ends by
     * timeout.
     */
    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            try {
                receivedPacket = receivePacket();
                packetReceived = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.debug("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * Returns a PosResponse only for a non-empty packet whose CRC checks; timeout, quit, an empty
     * packet or a CRC failure all give null, with crcError telling the last case apart.
     */
    private PosResponse receiveCommand(int timeout) {
        PosResponse response = null;
        clear();
        Thread receiveTask = new Thread(new ReceiveTask());
        receiveTask.start();

        // Counts polls, not elapsed time: timeout 10 gives 10000 polls of at least 1 ms each, so
        // the real wait can be longer.
        int tie = timeout * 1000;
        while (!packetReceived) {
            tie--;
            sleepMs(1);
            // On timeout or quit the reader is interrupted and joined, so this call does not
            // return until that thread's read() has ended.
            if (tie == 0 || isQuit()) {
                LogUtil.debug("[Vpos] receiveCommand: timeout: " + isQuit() + ", tie: " + tie);
                setQuit(true);
                receiveTask.interrupt();
                try {
                    receiveTask.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                receiveTask = null;

                return response;
            }
        }

        if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
            return response;
        }

        // check crc
        if (receivedPacket.checkCrc()) {
            response = new PosResponse(receivedPacket);
            setCrcError(false);
        } else {
            LogUtil.debug("Vpos: read packet crc error");
            setCrcError(true);
        }

        return response;
    }

    /**
     * Same CRC rule as receiveCommand, but for bytes already in hand, with no thread or wait.
     */
    protected PosResponse parseResponse(byte[] b) {

        DataPacket packet = new DataPacket(b);
        PosResponse response = null;
        if (packet == null || packet.getBytes().length == 0) {
            return response;
        }

        // check crc
        if (packet.checkCrc()) {
            response = new PosResponse(packet);
            setCrcError(false);
        } else {
            LogUtil.debug("Vpos: read packet crc error");
            setCrcError(true);
        }

        return response;
    }

    /**
     * Waits for a reply and resolves two multi-step cases: type 0x23 is answered with
     * acknowledgements until a different packet type arrives, and type 0x36 replies are gathered
     * into one combined response. Every return path calls onReceiveFinish and setReceiver2(true).
     */
    public PosResponse receiveCommandWaitResult2(int timeout) {
        PosResponse receivedResponse = null;
        try {
            // The first wait uses timeout plus extraTimeout; null here means timeout, quit, an
            // empty packet or a CRC failure.
            receivedResponse = receiveCommand(timeout + extraTimeout);
            if ((receivedResponse == null)) {
                LogUtil.debug("[Vpos] receiveCommandWaitResult time out");
                if (receivedResponse == null) {
                    setReceiver2(true);
                    onReceiveFinish();
                    LogUtil.trace("receiveCommandWaitResult(1)setReceiver(true);");
                    return null;
                }
            }

            // Cleared because a reply received in time leaves quit as clear() set it, but this
            // loop must start from a known state.
            setQuit(false);

            // Bounds the number of 0x23 rounds; each round also spends up to a full receive wait,
            // so this caps rounds, not seconds.
            int tie = (timeout + extraTimeout) * 1000;
            while (receivedResponse.getPacketType() == 0x23) {
                tie--;
                sleepMs(1);

                if (tie == 0 || isQuit()) {
                    receivedResponse = null;
                    break;
                }

                // Acknowledges a 0x23 packet with a 0x22 command (flag 15), then waits timeout +
                // 13 + extraTimeout seconds, for example 28 s when timeout is 10.
                PosCommand ackcmd = new PosCommand(0x22, 0, 0, 15);
                sendCommand(ackcmd);

                receivedResponse = receiveCommand(timeout + 13 + extraTimeout);
                if (receivedResponse == null) {
                    // When no reply follows, a final 0x22 command with flag 12 is sent and its
                    // reply is waited for only 2 s; that result, possibly null, ends the loop.
                    ackcmd = new PosCommand(0x22, 0, 0, 12);
                    sendCommand(ackcmd);
                    receivedResponse = receiveCommand(2);
                    break;
                }
            }

            // Type 0x36 marks data split over several packets; each part is acknowledged and
            // appended until a packet of another type arrives.
            if (receivedResponse != null && receivedResponse.getPacketType() == 0x36) {
                int comm = receivedResponse.getCommandCode();
                int command = receivedResponse.getSubCode();
                // Fixed 20 KB assembly area; pos is where the next part is written.
                byte[] tempSignature = new byte[20 * 1024];
                int pos = 0;

                byte[] buffer = receivedResponse.getData(0,
                        receivedResponse.length());
                if (!fitsInBuffer(tempSignature, pos, buffer, receivedResponse.length())) {
                    LogUtil.debug("Vpos: signature data exceeds buffer");
                    onReceiveFinish();
                    setReceiver2(true);
                    return null;
                }
                System.arraycopy(buffer, 0, tempSignature, pos,
                        receivedResponse.length());
                int contentLen = receivedResponse.length();
                pos += contentLen;

                // Caps the 0x36 loop at 15000 rounds, each sleeping 10 ms plus up to 15 +
                // extraTimeout seconds of receive wait.
                tie = 15 * 1000;
                while (receivedResponse.getPacketType() == 0x36) {
                    tie--;
                    sleepMs(10);

                    if (tie == 0 || isQuit()) {
                        receivedResponse = null;
                        break;
                    }

                    // Echoes 0x36 as the acknowledgement that asks for the next part; a missing
                    // part or one that would overflow the buffer makes the whole result null.
                    PosCommand ackcmd = new PosCommand(0x36, 0, 0, 15);
                    sendCommand(ackcmd);

                    receivedResponse = receiveCommand(15 + extraTimeout);
                    if (receivedResponse == null) {
                        break;
                    }

                    byte[] buf = receivedResponse.getData(0, receivedResponse.length());
                    if (!fitsInBuffer(tempSignature, pos, buf, receivedResponse.length())) {
                        LogUtil.debug("Vpos: signature data exceeds buffer");
                        receivedResponse = null;
                        break;
                    }
                    System.arraycopy(buf, 0, tempSignature, pos, receivedResponse.length());
                    contentLen = receivedResponse.length();
                    pos += contentLen;
                }

                // Repacks the assembled bytes as a single type 0x24 packet with the first part's
                // command and sub codes and flag 15, so callers see one ordinary response.
                if (receivedResponse != null) {
                    byte[] signature = new byte[pos];
                    System.arraycopy(tempSignature, 0, signature, 0, pos);

                    receivedPacket = new DataPacket((tempSignature.length));
                    receivedPacket.setPacketType((byte) 0x24);
                    receivedPacket.setCommandCode((byte) comm);
                    receivedPacket.setSubCode((byte) command);
                    receivedPacket.setFlag((byte) 15);
                    receivedPacket.setData(signature);
                    receivedPacket.pack();

                    receivedResponse = new PosResponse(receivedPacket);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug("Vpos: receiveCommandWaitResult Exception");
        }
        // Also reached after a caught exception, in which case the response may be partly built or
        // null.
        onReceiveFinish();

        setReceiver2(true);
        return receivedResponse;
    }

    /**
     * True only when len bytes from src fit at pos in dest; for example pos 20000 and len 500 in a
     * 20480-byte buffer fail, since only 480 bytes remain.
     */
    private static boolean fitsInBuffer(byte[] dest, int pos, byte[] src, int len) {
        return src != null && len >= 0 && len <= src.length
                && pos >= 0 && len <= dest.length - pos;
    }

    /**
     * An interrupt is logged and swallowed, so the thread's interrupt status is cleared and the
     * polling loop carries on.
     */
    private static void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            LogUtil.debug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    private int remainingLength = 0;
    private byte[] upgradeData = new byte[0];
    private int upgradeIndex = 0;
    private int upgradeTotalLength;

    /**
     * Drops the first 32 bytes and keeps the rest as the TLV script; for example 1056 input bytes
     * leave 1024 script bytes, and both progress and remainingLength start from that size.
     */
    public void setUpgradeData(byte[] data) {
        int len = data.length;
        int packlen = len - 32;
        upgradeData = new byte[packlen];
        System.arraycopy(data, 32, upgradeData, 0, packlen);
        upgradeTotalLength = packlen;
        LogUtil.debug("data len:" + remainingLength);
        remainingLength = packlen;
        upgradeIndex = 0;
    }

    /**
     * Runs the script, then always closes the link, clears the address and resets the update flag,
     * whatever the result.
     */
    protected UpgradeResult upgradeDevice(String address, boolean isusbCahr) {
        UpgradeResult result = UpgradeResult.FAIL;

        result = processUpgrade(null, 0, address, isusbCahr);

        close();
        setAddress("");
        setUpdate(false);

        return result;
    }

    /**
     * Integer percent of script bytes consumed; upgradeIndex 512 of 2048 gives 25, and 0 before
     * any data is set.
     */
    protected int getUpgradeProgress() {
        if (upgradeTotalLength == 0) {
            return 0;
        }
        return (int) ((float) upgradeIndex / (float) upgradeTotalLength * 100);
    }

    /**
     * Like receiveCommand but returns the raw bytes with no CRC check; timeout or quit gives an
     * empty array instead of null.
     */
    private byte[] receiveUpgradeData(int timeout) {
        byte[] b = new byte[0];
        clear();
        Thread receiveTask = new Thread(new ReceiveTask());
        receiveTask.start();

        int tie = timeout * 1000;
        while (!packetReceived) {
            tie--;
            sleepMs(1);
            if (tie == 0 || isQuit()) {
                LogUtil.debug("[Vpos] receiveUpgradeData: timeout");
                setQuit(true);
                receiveTask.interrupt();
                try {
                    receiveTask.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                receiveTask = null;

                LogUtil.debug("[Vpos] receiveUpgradeData: timeout end");
                return b;
            }
        }

        // Only a completed read reaches here, so lastData holds that read's bytes.
        return lastData;
    }

    protected boolean isUpgrading() {
        return upgrading;
    }

    private int updateTime = 10;

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updatetime) {
        this.updateTime = updatetime;
    }

    /**
     * Interprets the script one entry per pass: 0x11 and 0x12 write the value and check the device
     * reply, 0x03 opens the link, 0x04 closes it, 0x01 waits for incoming data, and 0x02 sleeps;
     * other types are consumed and skipped. The first failing step returns its result right away.
     */
    private UpgradeResult processUpgrade(byte[] pAckFrame, int FrameLen, String address, boolean isusbChar) {
        if (usb) {
            upgrading = true;
        }

        byte[] value = new byte[0];
        LogUtil.info("Vpos UpgradeProcess address: " + address);
        do {
            // TLV entry: 1 byte type, 2 bytes length, then the value
            if (upgradeIndex < 0 || upgradeIndex > upgradeData.length - 3) {
                LogUtil.info("Vpos UpgradeProcess: malformed upgrade data");
                return UpgradeResult.FAIL;
            }
            int t = upgradeData[upgradeIndex];

            byte[] blen = new byte[2];
            blen[0] = upgradeData[upgradeIndex + 1];
            blen[1] = upgradeData[upgradeIndex + 2];

            // l is the value length that follows the 3-byte header.
            int l = HexUtil.bytesToInt(blen);

            // Rejects a length that runs past the script end, so the copy below stays in bounds.
            if (l < 0 || l > upgradeData.length - upgradeIndex - 3) {
                LogUtil.info("Vpos UpgradeProcess: malformed upgrade data");
                return UpgradeResult.FAIL;
            }

            value = new byte[l];
            try {
                System.arraycopy(upgradeData, upgradeIndex + 3, value, 0, l);
            }catch (Exception e){
                if(e instanceof ArrayIndexOutOfBoundsException){
                }
            }

            LogUtil.debug("g_UpgPackDataIndex: " + upgradeIndex + "T: " + t + " ," + "L: " + l + " ," + "V: "
                    + HexUtil.byteArray2Hex(value));

            // Advances past header and value; remainingLength falls by the same amount, and the
            // loop ends when it reaches zero.
            upgradeIndex += 3 + l;
            remainingLength = remainingLength - (3 + l);

            LogUtil.debug("开始升级-----------");
            switch (t) {
                // Sets the update flag and requires a reply whose byte 6 is zero; a reply shorter
                // than 7 bytes throws inside the try and also yields FAIL.
                case 0x11:

                    setUpdate(true);
                    write(value);

                    try {
                        byte[] resp = receiveUpgradeData(5);
                        LogUtil.debug("Read: " + HexUtil.byteArray2Hex(resp));
                        // An empty reply means the receive timed out.
                        if (resp.length == 0 || resp[6] != 0) {
                            LogUtil.info("0x11升级失败");
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        LogUtil.info("0x11升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }

                    break;
                // The reply is optional here: an empty one passes, and otherwise byte 3 must be
                // 0x24.
                case 0x12:
                    LogUtil.debug("开始升级");
                    setUpdate(false);
                    write(value);
                    try {
                        byte[] resp = receiveUpgradeData(5);
                        LogUtil.debug("Read: " + HexUtil.byteArray2Hex(resp));
                        // Byte 3 equal to 0x27 maps to PACKED_ERROR, and any other value to
                        // LOWPOWER.
                        if (resp.length != 0 && resp[3] != 0x24) {
                            LogUtil.info("0x12电量低!");
                            if (resp[3] == 0x27) {
                                return UpgradeResult.PACKED_ERROR;
                            } else {
                                return UpgradeResult.LOWPOWER;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.info("0x12升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;

                // Waits 1 s, sets the saved address and tries open() up to three times with a 1 s
                // pause before each retry.
                case 0x03:
                    LogUtil.debug("打开连接open ...");
                    boolean f;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setAddress(address);
                    f = open();

                    LogUtil.debug("+++++++++++++++111111111: open f = " + f);
                    // After the third failure the result is USBRECONNECT when isusbChar is set and
                    // FAIL otherwise.
                    if (!f) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        f = open();
                        LogUtil.debug("+++++++++++++++222222222: open f = " + f);
                        if (!f) {//第三次连接
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            f = open();
                            LogUtil.debug("+++++++++++++++33333333: open f = " + f);
                            if (!f) {
                                LogUtil.info("+++++++++++++++4444444: open f = " + f);
                                if (isusbChar) {
                                    return UpgradeResult.USBRECONNECT;
                                } else {
                                    return UpgradeResult.FAIL;
                                }
                            }
                        }
                    }

                    break;
                // Drops the link and clears the address so that a later 0x03 entry reconnects from
                // scratch.
                case 0x04:
                    LogUtil.debug("关闭连接open ...");
                    close();
                    setAddress("");
                    break;
                // Waits up to 5 s for incoming data and ignores what arrives; only an exception
                // fails the step.
                case 0x01:
                    LogUtil.debug("升级Waitting Connection ...");
                    try {
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                // The value is read as a count of seconds to pause.
                case 0x02:
                    LogUtil.debug("休眠Thread.sleep(" + HexUtil.bytesToInt(value) + ")");
                    try {
                        Thread.sleep(HexUtil.bytesToInt(value) * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtil.debug("----------->升级后");
                    break;
            }
        } while (remainingLength != 0);
        // Always true once the loop exits, since the loop runs until remainingLength is zero.
        if (remainingLength == 0) {
            LogUtil.debug("升级Success!");
            return UpgradeResult.SUCCESS;
        } else {
            return UpgradeResult.FAIL;
        }
    }

    protected QPOSService qposListener;

    public void setQposListener(QPOSService qposListener) {
        this.qposListener = qposListener;
    }

    protected DspFingerPrint fingerPrintListener;

    public void setFingerPrintListener(DspFingerPrint fingerPrintListener) {
        this.fingerPrintListener = fingerPrintListener;
    }

    /**
     * Defaults to AUTO until setBtConnectType is called.
     */
    protected QPOSService.BTCONNTYPE btConnectType = QPOSService.BTCONNTYPE.AUTO;//蓝牙连接类型

    public void setBtConnectType(QPOSService.BTCONNTYPE btConnectType) {
        this.btConnectType = btConnectType;
    }
}
