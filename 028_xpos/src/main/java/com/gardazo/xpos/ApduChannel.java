/*
 * Abstract transport base that sends command frames and waits for the device's replies. Subclasses
 * supply the raw byte I/O, open and close, and connect. Each receive clears the shared receive
 * fields, starts a PacketReceiveTask thread on this instance, and polls packetReady once per
 * millisecond until it is set or a countdown or the timedOut flag ends the wait.
 * receiveCommandWaitResult2 builds multi-step exchanges on top of that: it re-polls while the
 * device reports a pending status, and it joins chunked replies into one frame. setFirmwareData
 * must run before upgradeFirmware, which walks the stored image as tagged records.
 */
package com.gardazo.xpos;

import android.content.Context;

import java.util.Set;

public abstract class ApduChannel {
    /**
     * Volatile because another thread writes it and the receive loops poll it. Nothing in this
     * class sets it to true, so the wait ends early only when the receive task sets it.
     */
    volatile boolean packetReady = false;
    private boolean crcError = false;
    /**
     * Shared stop flag. The wait loops set it on timeout and also break when it is already set,
     * and AudioPosDevice.read polls it to abandon a read.
     */
    private volatile boolean timedOut = false;
    private int timeout = 10;
    /**
     * Packet from the last read. receiveCommandWaitResult2 also replaces it with the frame it
     * assembles from chunks.
     */
    volatile MacCalculator receivedPacket = null;
    private boolean sendingData = false;
    private boolean receiverEnabled = true;
    private boolean waitingReply = true;
    private int waitTime = 20;
    private Context mContext;
    private boolean connected = false;
    /**
     * Added to every caller timeout in receiveCommandWaitResult2. For example, timeSec 10 becomes
     * a 15-second wait for the first reply.
     */
    private int extraTimeoutSec = 5;
    private CommandFrame pendingCommand = null;
    protected boolean audioControl = true;
    /**
     * Raw bytes of the last packet read through readPacket. receiveUpgradeData returns them
     * without a CRC check.
     */
    private byte[] receivedBytes = new byte[0];
    /**
     * Bytes of upgrade data not yet consumed. It moves in step with upgradeOffset, so it always
     * equals the data length minus the offset.
     */
    private int remainingLen = 0;
    private byte[] upgradeData = new byte[0];
    private int upgradeOffset = 0;
    /**
     * Total record bytes after the 32-byte header. It is the divisor for getUpgradeProgress.
     */
    private int upgradeLength;
    protected QPOSService posService;
    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

    protected boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    protected Context getContext() {
        return this.mContext;
    }

    protected boolean setContext(Context context) {
        this.mContext = context;
        return true;
    }

    protected int getWaitTime() {
        return waitTime;
    }

    protected void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    protected boolean isWaitingReply() {
        return waitingReply;
    }

    protected void setWaitingReply(boolean waitingReply) {
        this.waitingReply = waitingReply;
    }

    public boolean isReceiverEnabled() {
        return receiverEnabled;
    }

    public void setReceiverEnabled(boolean receiverEnabled) {
        this.receiverEnabled = receiverEnabled;
    }

    protected boolean isSendingData() {
        return sendingData;
    }

    protected void setSendingData(boolean sendingData) {
        this.sendingData = sendingData;
    }

    /**
     * Clears every result of the previous exchange, so a stale packet, CRC error or timeout flag
     * is not taken as the new result.
     */
    private void resetState() {
        setTimedOut(false);
        receivedPacket = null;
        setCrcError(false);
        packetReady = false;
        receivedBytes = new byte[0];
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

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimedOut() {
        return this.timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * No-op hook that subclasses may override.
     */
    protected void onError(String errorMsg) {

    }

    public abstract boolean open();

    public abstract void close();

    public abstract byte[] read();

    public abstract void write(byte[] bytes);

    protected abstract void connect(String address);

    protected abstract String getAddress();

    protected abstract boolean isOpen();

    protected abstract void destroy();

    protected void setAudioControl(boolean audioControl) {
        this.audioControl = audioControl;
    }

    protected boolean getAudioControl() {
        return this.audioControl;
    }

    /**
     * No-op hook called each time receiveCommandWaitResult2 finishes.
     */
    protected void onReceiveFinished() {

    }

    protected Set getConnectedSocketList() {
        return null;
    }

    protected void setOpenReceiver(boolean isOpen) {

    }

    private MacCalculator readPacket() {
        byte[] data = read();
        receivedBytes = data;
        return new MacCalculator(data);
    }

    private void sendBytes(byte[] data) {
        write(data);
    }

    /**
     * Clears connected and sendingData before writing. AudioPosDevice.write sets connected back to
     * true only when the device acknowledges the send.
     */
    public void sendCommand(CommandFrame command) {
        setConnected(false);
        setSendingData(false);
        pendingCommand = command;
        sendBytes(command.getBytes());
    }

    protected void sendData(byte[] data) {
        setConnected(false);
        setSendingData(false);
        sendBytes(data);
    }

    /**
     * Returns null on a timeout, on an empty packet, or on a CRC failure. isCrcError and
     * isTimedOut tell these cases apart. The countdown counts milliseconds, for example 5 s gives
     * 5000 passes of sleepMs(1), and the real wait can be longer than that because each sleep may
     * overrun.
     */
    private FrameReader receiveCommand(int timeSec) {
        FrameReader response = null;
        resetState();
        Thread readThread = new Thread(new PacketReceiveTask(this));
        readThread.start();
        int countdown = timeSec * 1000;
        PosLog.logDebug("[Vpos] receiveCommand: " + countdown);
        while (true) {
            if (packetReady) {
                // A null or empty packet ends the wait with a null result and no CRC error
                // flagged.
                if (receivedPacket != null && receivedPacket.getBytes().length != 0) {
                    if (receivedPacket.isCrcValid()) {
                        response = new FrameReader(receivedPacket);
                        setCrcError(false);
                    } else {
                        PosLog.logDebug("Vpos: read packet crc error");
                        setCrcError(true);
                    }
                }
                break;
            }
            countdown--;
            sleepMs(1);
            // Also breaks when another thread has set timedOut, for example AudioPosDevice.close.
            // The read thread is interrupted and joined so that it has stopped before the next
            // receive resets the shared fields.
            if (countdown == 0 || isTimedOut()) {
                PosLog.logDebug("[Vpos] receiveCommand: timeout");
                setTimedOut(true);
                readThread.interrupt();
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readThread = null;
                PosLog.logDebug("--------------receiveCommand-----------");
                break;
            }
        }
        return response;
    }

    /**
     * Applies the same empty-packet and CRC checks as receiveCommand to a buffer the caller
     * supplies, with no thread and no wait.
     */
    protected FrameReader parseResponse(byte[] buffer) {
        FrameReader response = null;
        MacCalculator calculator = new MacCalculator(buffer);
        if (calculator != null && calculator.getBytes().length != 0) {
            if (calculator.isCrcValid()) {
                response = new FrameReader(calculator);
                setCrcError(false);
            } else {
                PosLog.logDebug("Vpos: read packet crc error");
                setCrcError(true);
            }
        }
        return response;
    }

    /**
     * Waits for a reply. While the status is 35, it polls again with frame (34,0,0,15). If the
     * status is 54, it collects chunks with frame (54,0,0,15) into a 20 KB buffer and returns them
     * as one frame with status 36. Every path ends with the receiver re-enabled and
     * onReceiveFinished called.
     */
    public FrameReader receiveCommandWaitResult2(int timeSec) {
        FrameReader response = null;
        try {
            response = receiveCommand(timeSec + extraTimeoutSec);
            // No first reply: the receiver is re-enabled and the caller is notified before null is
            // returned.
            if (response == null) {
                PosLog.logDebug("[Vpos] receiveCommandWaitResult time out");
                if (response == null) {
                    setReceiverEnabled(true);
                    onReceiveFinished();
                    PosLog.logFailure("receiveCommandWaitResult(1)setReceiver(true);");
                }
                return response;
            }
            // Cleared so that the polling loops below do not stop at once on a flag left over from
            // an earlier exchange.
            setTimedOut(false);
            int ScriptResultredLen;
            int ScriptResultIndex = 0;
            int ScriptResulttimeOutTime = (timeSec + extraTimeoutSec) * 1000;
            if (response.getStatus() == 35) {
                sleepMs(1000);
            }
            // The counter drops by one per pass, so it limits the number of passes,
            // (timeSec+5)*1000 of them, and not the elapsed time. Each pass may also wait up to
            // 13+5 s for a reply.
            while ((response.getStatus() == 35)) {
                --ScriptResulttimeOutTime;
                sleepMs(1);
                if (ScriptResulttimeOutTime == 0) {
                    response = null;
                    break;
                }
                if (isTimedOut()) {
                    response = null;
                    break;
                }
                CommandFrame command = new CommandFrame(34, 0, 0, 15);
                sendCommand(command);
                response = null;
                response = receiveCommand(13 + extraTimeoutSec);
                // No answer to the re-poll: frame (34,0,0,2) is sent once, and whatever arrives
                // within 2 s becomes the result.
                if (response == null) {
                    command = new CommandFrame(34, 0, 0, 2);
                    sendCommand(command);
                    response = null;
                    response = receiveCommand(2);
                    break;
                }
            }
            if (response != null && response.getStatus() == 54) {
                byte type = response.getType();
                byte subtype = response.getSubtype();

                byte[] scrIptdata = new byte[1024 * 20];

                // A first chunk larger than the 20480-byte buffer turns the whole result into
                // null.
                if (response.length() <= scrIptdata.length - ScriptResultIndex) {
                    System.arraycopy(response.copyRange(0, response.length()), 0, scrIptdata, ScriptResultIndex, response.length());
                    ScriptResultIndex += response.length();
                } else {
                    response = null;
                }
                // Allows up to 15000 follow-up chunk requests. ScriptResulttimeOutTime is not read
                // after this point.
                ScriptResultredLen = ScriptResulttimeOutTime = 15000;
                while (response != null && response.getStatus() == 54) {
                    --ScriptResultredLen;
                    sleepMs(1);
                    if (ScriptResultredLen == 0) {
                        response = null;
                        break;
                    }
                    if (isTimedOut()) {
                        response = null;
                        break;
                    }
                    // The chunk that ends the loop, the one whose status is no longer 54, is still
                    // appended below. So the result holds every chunk, including the last.
                    CommandFrame command = new CommandFrame(54, 0, 0, 15);
                    sendCommand(command);
                    response = null;
                    response = receiveCommand(15 + extraTimeoutSec);
                    if (response == null)
                        break;
                    // A chunk that would overrun the buffer discards everything collected so far.
                    if (response.length() > scrIptdata.length - ScriptResultIndex) {
                        response = null;
                        break;
                    }
                    System.arraycopy(response.copyRange(0, response.length()), 0, scrIptdata, ScriptResultIndex, response.length());
                    ScriptResultIndex += response.length();
                }
                // Wraps the joined data in a new packet: status 36, type and subtype from the
                // first chunk, and timeout 15. The CRC is recomputed so that FrameReader accepts
                // it. For example, chunks of 300 and 120 bytes give a 420-byte data field.
                if (response != null) {
                    byte[] scriptResult = new byte[ScriptResultIndex];
                    System.arraycopy(scrIptdata, 0, scriptResult, 0, ScriptResultIndex);
                    receivedPacket = new MacCalculator(ScriptResultIndex);
                    receivedPacket.setStatus((byte) 36);
                    receivedPacket.setType((byte) type);
                    receivedPacket.setSubtype((byte) subtype);
                    receivedPacket.setTimeout((byte) 15);
                    receivedPacket.setData(scriptResult);
                    receivedPacket.updateCrc();
                    response = new FrameReader(receivedPacket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PosLog.logDebug("Vpos: receiveCommandWaitResult Exception");
        }

        onReceiveFinished();
        setReceiverEnabled(true);
        PosLog.logFailure("receiveCommandWaitResult(2)setReceiver(true);");
        return response;
    }

    /**
     * Interrupts are swallowed, so interrupting a thread never shortens these waits.
     */
    private static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips a 32-byte header, so a 1056-byte image leaves 1024 bytes of records and resets the
     * offset to 0. An array shorter than 32 bytes gives a negative length, and new byte[] then
     * throws.
     */
    public void setFirmwareData(byte[] data) {
        int length = data.length - 32;
        upgradeData = new byte[length];
        System.arraycopy(data, 32, upgradeData, 0, length);
        upgradeLength = length;
        PosLog.logDebug("data len:" + remainingLen);
        remainingLen = length;
        upgradeOffset = 0;
    }

    /**
     * Uses the data stored by setFirmwareData. Whatever the result, it then closes the channel,
     * calls connect(""), and clears sendingData.
     */
    protected UpgradeResult upgradeFirmware(String address) {
        UpgradeResult result = UpgradeResult.FAIL;
        result = processUpgradeTlv(null, 0, address);
        close();
        connect("");
        setSendingData(false);
        return result;
    }

    /**
     * For example, offset 512 of 1024 gives 50. It returns 0 before any data is set, which avoids
     * dividing by zero.
     */
    protected int getUpgradeProgress() {
        if (this.upgradeLength == 0) {
            return 0;
        }
        return (int) (((float) this.upgradeOffset / (float) this.upgradeLength) * 100.0f);
    }

    /**
     * Same thread and countdown scheme as receiveCommand. It returns the raw bytes with no CRC
     * check, or an empty array on timeout.
     */
    private byte[] receiveUpgradeData(int timeSec) {
        byte[] response = new byte[0];
        resetState();
        Thread readThread = new Thread(new PacketReceiveTask(this));
        readThread.start();
        int countdown = timeSec * 1000;
        while (true) {
            if (packetReady) {
                response = receivedBytes;
                break;
            }
            countdown--;
            sleepMs(1);
            if (countdown == 0 || isTimedOut()) {
                PosLog.logDebug("[Vpos] receiveUpgradeData: timeout");
                setTimedOut(true);
                readThread.interrupt();
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readThread = null;
                PosLog.logDebug("[Vpos] receiveUpgradeData: timeout end");
                break;
            }
        }
        return response;
    }

    // Walks the upgrade data as a sequence of tag / 2-byte length / value records
    private UpgradeResult processUpgradeTlv(byte[] local_buf, int local_len, String address) {
        byte[] response = new byte[0];
        byte tag;
        int len;
        do {
            // A record needs at least its 3 header bytes. With 10 bytes of data, offset 8 fails
            // because 8 > 7. Empty data fails here on the first pass.
            if (this.upgradeOffset < 0 || this.upgradeOffset > this.upgradeData.length - 3) {
                PosLog.logError("upgrade data truncated");
                return UpgradeResult.FAIL;
            }
            tag = upgradeData[this.upgradeOffset];
            byte[] temp_buf1 = new byte[]{this.upgradeData[this.upgradeOffset + 1], this.upgradeData[this.upgradeOffset + 2]};
            len = HexUtil.bytesToInt(temp_buf1);
            // The value must fit in the bytes left after the header. With 100 bytes at offset 0,
            // len 97 fits and len 98 fails.
            if (len < 0 || len > this.upgradeData.length - this.upgradeOffset - 3) {
                PosLog.logError("upgrade data invalid length");
                return UpgradeResult.FAIL;
            }
            byte[] TLV_V = new byte[len];
            try {
                System.arraycopy(this.upgradeData, this.upgradeOffset + 3, TLV_V, 0, len);
            } catch (Exception e) {
                if ((e instanceof ArrayIndexOutOfBoundsException)) {
                }
            }
            // The offset and remainingLen move by the same amount, so the loop ends exactly when
            // the last record has been consumed.
            this.upgradeOffset += len + 3;
            this.remainingLen -= len + 3;
            PosLog.logDebug("T: " + tag + " ,L: " + len + " ,V: " + HexUtil.bytesToHex(TLV_V));
            // A tag not listed here is skipped after its bytes have been consumed.
            switch (tag) {
                case 1:
                    PosLog.logDebug("升级Waitting Connection ...");
                    try {
                        // Waits up to 5 s for any data and ignores what arrives.
                        receiveUpgradeData(5);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                case 17:
                    setSendingData(true);
                    this.write(TLV_V);
                    try {
                        byte[] readkey = receiveUpgradeData(5);
                        PosLog.logDebug("Read: " + HexUtil.bytesToHex(readkey));
                        // The reply must be non-empty with byte 6 equal to 0. A reply of 1 to 6
                        // bytes throws an index exception, which is caught here and gives FAIL.
                        if (readkey.length == 0 || readkey[6] != 0) {
                            PosLog.logError("0x11升级失败");
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        PosLog.logError("0x11升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 18:
                    PosLog.logDebug("开始升级");
                    setSendingData(false);
                    this.write(TLV_V);
                    try {
                        byte[] readpackedataTime = receiveUpgradeData(5);
                        PosLog.logDebug("Read: " + HexUtil.bytesToHex(readpackedataTime));
                        // An empty reply, or byte 3 equal to 0x24, lets the upgrade continue. Byte
                        // 3 equal to 0x27 gives PACKED_ERROR, and any other value gives LOWPOWER.
                        // A reply of 1 to 3 bytes throws and gives FAIL.
                        if (readpackedataTime.length == 0 || readpackedataTime[3] == 0x24) {

                        } else {
                            PosLog.logError("0x12电量低!");
                            if (readpackedataTime[3] == 0x27) {
                                return UpgradeResult.PACKED_ERROR;
                            }
                            return UpgradeResult.LOWPOWER;
                        }
                    } catch (Exception e) {
                        PosLog.logError("0x12升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 2:   //0x02
                    PosLog.logDebug("休眠Thread.sleep(" + HexUtil.bytesToInt(TLV_V) + ")");
                    try {
                        // The record value is a number of seconds, multiplied by 1000 for sleep.
                        Thread.sleep(HexUtil.bytesToInt(TLV_V) * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3: //0x03
                    PosLog.logDebug("打开连接open ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reconnects to the given address, then makes up to three open attempts 1 s
                    // apart before failing.
                    connect(address);
                    boolean f = open();
                    PosLog.logDebug("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        f = open();
                        PosLog.logDebug("+++++++++++++++111111111: open f = " + f);
                        if (!f) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            f = open();
                            PosLog.logDebug("+++++++++++++++111111111: open f = " + f);
                            if (!f) {
                                PosLog.logError("+++++++++++++++111111111: open f = " + f);
                                return UpgradeResult.FAIL;
                            }
                        }
                    }
                    break;
                case 4:   //0x04
                    PosLog.logDebug("关闭连接open ...");
                    // Drops the link and reconnects with an empty address, which is the same
                    // teardown upgradeFirmware runs at the end.
                    close();
                    connect("");
                    break;
            }
        } while (remainingLen != 0);

        if (remainingLen == 0) {
            PosLog.logDebug("升级Success!");
            return UpgradeResult.SUCCESS;
        }
        return UpgradeResult.FAIL;
    }

    public void setPosService(QPOSService posService) {
        this.posService = posService;
    }


    public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
        this.btConnType = btConnType;
    }
}
