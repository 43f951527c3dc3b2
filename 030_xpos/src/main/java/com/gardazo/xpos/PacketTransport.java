/*
 * Base class for packet links: subclasses provide raw open, close, read and write, and this class
 * builds the request and response protocol on top. Responses are received by running the blocking
 * read on a helper thread while the caller polls a volatile flag once per millisecond until data,
 * a timeout or needQuit. receiveCommandWaitResult adds follow-up exchanges driven by result codes
 * 35 and 54, joining the parts of a multi-part reply into one rebuilt packet. A firmware upgrade
 * path loads a tag-length-value script and carries out its frames in order, opening, closing,
 * sending and waiting as each tag directs. needQuit, packetReceived and packet are shared between
 * the polling caller and the reader thread.
 */
package com.gardazo.xpos;

import android.content.Context;

public abstract class PacketTransport {

    protected enum UpgradeResult {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR
    }

    /**
     * Written by the PacketReceiver thread and polled by receiveCommand and receiveUpgradeData,
     * hence volatile.
     */
    private volatile boolean packetReceived = false;
    private boolean crcError = false;
    /**
     * Set on a receive timeout or by a subclass's close, and checked by subclass read loops so
     * that a blocked read returns; clear resets it at the start of each receive.
     */
    private volatile boolean needQuit = false;
    private int timeout = 10;
    private volatile MacUtils packet = null;
    private boolean updating = false;
    /**
     * Forced back to true at the end of every receiveCommandWaitResult call.
     */
    private boolean receiver = true;

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver(boolean isReceiver) {
        this.receiver = isReceiver;
    }

    protected boolean isUpdating() {
        return updating;
    }

    protected void setUpdating(boolean isUpdating) {
        updating = isUpdating;
    }

    /**
     * Must run before each reader thread starts, so that a packetReceived or packet left over from
     * the last exchange is not taken as the new reply.
     */
    private void clear() {
        setNeedQuit(false);
        packet = null;
        setCrcError(false);
        packetReceived = false;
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

    public boolean isNeedQuit() {
        return needQuit;
    }

    public void setNeedQuit(boolean needQuit) {
        this.needQuit = needQuit;
    }

    public abstract boolean open();

    public abstract void close();

    public abstract byte[] read();

    public abstract void write(byte[] msg);

    protected abstract boolean initialize(Context context);

    protected abstract void setDeviceAddress(String address);

    protected abstract String getDeviceName();

    protected abstract boolean isOpen();

    protected abstract void destroy();

    protected void onReceiveEnd() {
    }


    private byte[] receivedBytes = new byte[0];

    /**
     * Keeps the raw bytes for receiveUpgradeData, which needs them unparsed, and wraps them for
     * receiveCommand; an empty read yields a packet whose byte length the callers test for zero.
     */
    private MacUtils readPacket() {
        byte[] bytes = read();
        receivedBytes = bytes;

        MacUtils mac = new MacUtils(bytes);
        return mac;
    }

    private void writeBytes(byte[] msg) {
        write(msg);
    }

    /**
     * Every command send clears the updating flag first.
     */
    public void sendCommand(Command command) {
        setUpdating(false);
        writeBytes(command.getBytes());
    }


    private class PacketReceiver implements Runnable {
        @Override
        public void run() {
            try {
                // packet is assigned before packetReceived is set, so a poller that sees the flag
                // also sees the packet.
                packet = readPacket();
                packetReceived = true;
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("Vpos: receivePacket Exception");
            }
        }
    }


    /**
     * Counts timeout * 1000 one-millisecond sleeps, so 15 means 15000 polls and at least 15 s of
     * waiting. It returns null for an empty packet, a CRC failure (which also sets crcError) or a
     * timeout.
     */
    private PosResponse receiveCommand(int timeout) {
        PosResponse response = null;
        clear();
        Thread readThread = new Thread(new PacketReceiver());
        readThread.start();
        int i = timeout * 1000;
        DebugLog.debug("[Vpos] receiveCommand: " + i);
        do {
            if (packetReceived) {
                if (packet != null && packet.getBytes().length != 0) {
                    if (packet.isCrcValid()) {
                        response = new PosResponse(packet);
                        setCrcError(false);
                    } else {
                        DebugLog.debug("Vpos: read packet crc error");
                        setCrcError(true);
                    }
                }
                return response;
            }
            i--;
            sleepMillis(1);
        } while (i != 0 && !isNeedQuit());
        DebugLog.debug("[Vpos] receiveCommand: timeout");
        // needQuit makes the subclass's read return so that the join below can finish; the flag
        // stays set after this method returns.
        setNeedQuit(true);
        readThread.interrupt();
        try {
            readThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        readThread = null;
        DebugLog.debug("--------------receiveCommand-----------");

        return response;
    }


    /**
     * Same validation as receiveCommand, applied to bytes the caller already holds, with no I/O.
     */
    protected PosResponse parsePacket(byte[] data) {
        MacUtils mac = new MacUtils(data);
        PosResponse response = null;
        if (mac != null && mac.getBytes().length != 0) {
            if (mac.isCrcValid()) {
                response = new PosResponse(mac);
                setCrcError(false);
            } else {
                DebugLog.debug("Vpos: read packet crc error");
                setCrcError(true);
            }
        }
        return response;
    }


    public PosResponse receiveCommandWaitResult(int timeout) {
        PosResponse response = null;
        try {
            // The first reply gets five seconds more than the caller asked for.
            response = receiveCommand(timeout + 5);


            if (response == null) {
                DebugLog.debug("[Vpos] receiveCommandWaitResult time out");
                setReceiver(true);
                onReceiveEnd();
                DebugLog.info("receiveCommandWaitResult(1)setReceiver(true);");
                return response;
            }
            // receiveCommand may have left needQuit set; it is cleared so the follow-up rounds
            // below can run.
            setNeedQuit(false);


            // The count caps the number of rounds rather than the time: each round sleeps 1 ms and
            // then may wait up to 20 s for a reply. While the code stays 35, each round sends
            // Command(34, 0, 0, 15) and takes the new reply.
            int count = (timeout + 5) * 1000;
            while (response.getResultCode() == 35) {
                count--;
                sleepMillis(1);
                if (count == 0) {
                    response = null;
                    break;
                }
                if (isNeedQuit()) {
                    response = null;
                    break;
                }

                Command command = new Command(34, 0, 0, 15);
                sendCommand(command);

                response = null;
                response = receiveCommand(20);
                if (response == null) {
                    break;
                }
            }

            if (response != null && response.getResultCode() == 54) {//54 stands that the device need to fetch the left data.
                // The first part's command and subcommand codes are kept for the rebuilt packet.
                int cmd = response.getCommandCode();
                int type = response.getSubCommandCode();
                // Holds up to 20480 data bytes; a part that would not fit ends the exchange with
                // null.
                byte[] tempData = new byte[2048 * 10];
                int pos = 0;
                if (response.length() < 0 || response.length() > tempData.length) {
                    response = null;
                } else {
                    System.arraycopy(response.readBytes(0, response.length()), 0, tempData, pos, response.length());
                    pos += response.length();
                }
                // Allows at most 15000 request rounds for further parts.
                count = 1500 * 10;
                while (response != null && response.getResultCode() == 54) {
                    count--;
                    sleepMillis(1);
                    if (count == 0) {
                        response = null;
                        break;
                    }
                    if (isNeedQuit()) {
                        response = null;
                        break;
                    }

                    Command command = new Command(54, 0, 0, 15);
                    sendCommand(command);
                    response = null;
                    response = receiveCommand(20);
                    if (response == null) {
                        break;
                    }
                    if (response.length() < 0 || response.length() > tempData.length - pos) {
                        response = null;
                        break;
                    }
                    System.arraycopy(response.readBytes(0, response.length()), 0, tempData, pos, response.length());
                    pos += response.length();
                }
                // Every part is appended, including the last one, whose code ends the loop. For
                // example, parts of 100 and 40 bytes give one packet with 140 data bytes, start
                // byte 36, the saved codes, timeout 15 and a freshly computed CRC.
                if (response != null) {
                    byte[] temp = new byte[pos];
                    System.arraycopy(tempData, 0, temp, 0, pos);
                    packet = new MacUtils(pos);
                    packet.setStartByte((byte) 36);
                    packet.setCommandCode((byte) cmd);
                    packet.setSubCommandCode((byte) type);
                    packet.setTimeout((byte) 15);
                    packet.setData(temp);
                    packet.computeCrc();
                    response = new PosResponse(packet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("Vpos: receiveCommandWaitResult Exception");
        }
        // Runs on every path except the early timeout return, including after exceptions.
        onReceiveEnd();
        setReceiver(true);
        DebugLog.info("receiveCommandWaitResult(2)setReceiver(true);");
        return response;
    }


    /**
     * An interruption only ends the sleep early; it is logged and not passed on.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * upgradeOffset points at the next frame in upgradeData, remainingLen counts the script bytes
     * left, and upgradeTotal is the script size used for progress.
     */
    private int remainingLen = 0;
    private byte[] upgradeData = new byte[0];
    private int upgradeOffset = 0;
    private int upgradeTotal;
    protected QPOSService.QPOSServiceListener listener;

    /**
     * Drops the first 32 bytes of the image and keeps the rest as the frame script. For example,
     * 1056 bytes give a 1024-byte script. Input shorter than 32 bytes makes packlen negative, and
     * the array allocation throws.
     */
    public void loadUpgradeData(byte[] data) {
        int len = data.length;
        int pos = 32;
        int packlen = len - pos;
        upgradeData = new byte[packlen];
        System.arraycopy(data, pos, upgradeData, 0, packlen);
        upgradeTotal = packlen;
        DebugLog.debug("data len:" + remainingLen);
        remainingLen = packlen;
        upgradeOffset = 0;
    }

    /**
     * Runs the script, then always closes the link, clears the address and resets updating,
     * whatever the result.
     */
    protected UpgradeResult runUpgrade(String address) {
        UpgradeResult result = UpgradeResult.FAIL;
        result = processUpgradeFrames(null, 0, address);
        close();
        setDeviceAddress("");
        setUpdating(false);
        return result;
    }


    /**
     * Truncated percentage: 300 of 1024 bytes gives 29. It stays 0 until data is loaded.
     */
    protected int getUpgradeProgress() {
        if (upgradeTotal == 0) {
            return 0;
        }
        return (int) (((float) (upgradeOffset) / (float) (upgradeTotal)) * 100);
    }

    /**
     * Like receiveCommand, but returns the raw reply with no CRC check, and an empty array on
     * timeout.
     */
    private byte[] receiveUpgradeData(int timeout) {
        byte[] result = new byte[0];
        clear();
        Thread readThread = new Thread(new PacketReceiver());
        readThread.start();
        int i = timeout * 1000;
        do {
            if (packetReceived) {
                return receivedBytes;
            }
            i--;
            sleepMillis(1);
        } while (i != 0 && !isNeedQuit());
        DebugLog.debug("[Vpos] receiveUpgradeData: timeout");
        setNeedQuit(true);
        readThread.interrupt();
        try {
            readThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        readThread = null;
        DebugLog.debug("[Vpos] receiveUpgradeData: timeout end");
        return result;
    }


    /**
     * Each pass takes the frame at upgradeOffset, moves the offset and remainingLen on by the
     * value length plus 3, and then acts on the tag; unknown tags are skipped. Any failing step
     * returns at once, and success needs remainingLen to reach exactly zero.
     */
    private UpgradeResult processUpgradeFrames(byte[] pAckFrame, int FrameLen, String address) {
        byte[] value = new byte[0];
        while (true) {
            // each frame: 1-byte tag, 2-byte length, then the value
            int t = upgradeData[upgradeOffset];
            byte[] x = new byte[2];
            x[0] = upgradeData[upgradeOffset + 1];
            x[1] = upgradeData[upgradeOffset + 2];
            int l = ByteUtil.bytesToInt(x);
            value = new byte[l];
            // If the declared length runs past the end of the script, the copy error is swallowed
            // and value keeps its zero bytes.
            try {
                System.arraycopy(upgradeData, upgradeOffset + 3, value, 0, l);
            } catch (Exception e) {
                if (e instanceof ArrayIndexOutOfBoundsException) {
                }
            }
            upgradeOffset += l + 3;
            remainingLen -= l + 3;
            DebugLog.debug("T: " + t + " ,L: " + l + " ,V: " + ByteUtil.toHexString(value));
            switch (t) {
                // Sends the value with updating set; it fails on an empty reply within 5 s or a
                // nonzero byte 6.
                case 0x11: {
                    setUpdating(true);
                    write(value);
                    try {
                        byte[] response = receiveUpgradeData(5);
                        DebugLog.debug("Read: " + ByteUtil.toHexString(response));
                        if (response.length == 0 || response[6] != 0x00) {
                            DebugLog.error("0x11升级失败");
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        DebugLog.error("0x11升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                }
                // An empty reply passes. A reply whose byte 3 is not 0x24 fails: 0x27 gives
                // PACKED_ERROR and any other value gives LOWPOWER.
                case 0x12: {
                    DebugLog.debug("开始升级");
                    setUpdating(false);
                    write(value);
                    try {
                        byte[] response = receiveUpgradeData(5);
                        DebugLog.debug("Read: " + ByteUtil.toHexString(response));
                        if (response.length != 0 && response[3] != 0x24) {
                            DebugLog.error("0x12电量低!");
                            if (response[3] == 0x27) {
                                return UpgradeResult.PACKED_ERROR;
                            }
                            return UpgradeResult.LOWPOWER;
                        }
                    } catch (Exception e) {
                        DebugLog.error("0x12升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                }
                // Waits 1 s, then tries open up to three times, 1 s apart, before failing.
                case 0x03: {
                    DebugLog.debug("打开连接open ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setDeviceAddress(address);
                    boolean f = open();
                    DebugLog.debug("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        f = open();
                        DebugLog.debug("+++++++++++++++111111111: open f = " + f);
                        if (!f) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            f = open();
                            DebugLog.debug("+++++++++++++++111111111: open f = " + f);
                            if (!f) {
                                DebugLog.error("+++++++++++++++111111111: open f = " + f);
                                return UpgradeResult.FAIL;
                            }
                        }
                    }
                    break;
                }
                case 0x04: {
                    DebugLog.debug("关闭连接open ...");
                    close();
                    setDeviceAddress("");
                    break;
                }
                // Waits up to 5 s for any reply; a timeout or empty reply does not fail the
                // upgrade.
                case 0x01: {
                    DebugLog.debug("升级Waitting Connection ...");
                    try {
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                }
                // Pauses for the value, read as an integer, in seconds.
                case 0x02: {
                    DebugLog.debug("休眠Thread.sleep(" + ByteUtil.bytesToInt(value) + ")");
                    try {
                        Thread.sleep(1000 * ByteUtil.bytesToInt(value));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Only an exact zero ends the loop.
            if (remainingLen == 0) {
                break;
            }
        }
        if (remainingLen == 0) {
            DebugLog.debug("升级Success!");
            return UpgradeResult.SUCCESS;
        }
        return UpgradeResult.FAIL;
    }


    public void setListener(QPOSService.QPOSServiceListener l) {
        this.listener = l;
    }

}
