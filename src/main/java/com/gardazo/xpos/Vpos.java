/*
 * Vpos is the transport-independent core of a card-reader link: subclasses supply connect,
 * openConnection, sendBytes and readRawBytes, and this class frames, optionally encrypts and
 * writes commands, then waits for and decodes replies. Each wait clears the shared reply state
 * (receivedPacket, packetReady, receivedBytes, needQuit), starts a PacketReceiver thread that
 * fills it, and polls it in 1 ms steps until a packet, a quit request or the count runs out.
 * receiveResponse builds on that wait to answer interim replies with further commands and to merge
 * segmented 0x36 replies into one packet. The choice to encrypt is made per command in
 * writeCommand and reused by receivePacket, so a reply must be read after the command it answers
 * is written and before the next one. The upgrade half walks an image set by setUpgradeData or
 * setUpgradeDataSkipHeader, either as type-length-value records or as the MP command sequence, and
 * needs mposListener set beforehand.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.SystemClock;

import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.TaskExecutor;

import java.util.Arrays;
import java.util.Set;

public abstract class Vpos {
    /**
     * Starting value of the timeout field, in seconds; receiveResponse does not read that field
     * but takes its own timeout argument.
     */
    private static final int DEFAULT_WAIT_SECONDS = 10;
    private static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * Static, so a cancel on any instance makes every instance's writeCommand drop commands and
     * ends the loops in receiveResponse and the light show.
     */
    protected static volatile boolean cancelTrade = false; // user request termination.
    /**
     * Second cancel flag: set with every cancel request, cleared only by the service's resetState.
     */
    protected static volatile boolean stopFlag = false;
    /**
     * Written by this link's PacketReceiver thread (per link, so a second link's reader cannot end
     * this one's wait). packetReady is set only after receivedPacket is assigned, so a reader that
     * sees it true also sees the packet.
     */
    private volatile Packet receivedPacket = null;
    private volatile boolean packetReady = false; // either packet ready or timeout.
    /**
     * Set by parseResponse and receiveCommand from the CRC check of the last decoded packet, and
     * cleared by reset before each wait.
     */
    private boolean crcError = false;
    /**
     * Set true by a wait that gives up, or from another thread to end a wait early; reset clears
     * it at the start of each wait, so a true value lasts only until the next wait begins.
     */
    private volatile boolean needQuit = false;
    private int timeout = DEFAULT_WAIT_SECONDS;
    /**
     * Cleared by every setCommand and sendCommand call and set by the 0x03 and 0x11 upgrade
     * records.
     */
    private boolean updating = false;
    /**
     * Put back to true when receiveResponse finishes, except on paths that return because of a
     * cancel.
     */
    private boolean receiver = true;
    private boolean autoBond = true;
    private int bondTime = 20;
    private Context context;
    private boolean writing = false;
    /**
     * Seconds added to each receiveResponse timeout; setSleepSeconds writes upgradeDelay, not this
     * field.
     */
    private int sleepSeconds = 5;
    /**
     * The last command passed to setCommand; sendCommand(byte[]) leaves it unchanged.
     */
    private PosCommand pendingCommand = null;
    private boolean usb = false;
    private boolean needQuitCommand = false;
    private int connectKind = 0;
    private int connectCount = 1;
    private boolean removeBond = true;
    protected boolean enabled = true;
    /**
     * Raw reply bytes from the last read, already decrypted when encryption was on, or empty when
     * decryption failed; the upgrade reads return this array.
     */
    private byte[] receivedBytes = new byte[0];
    public boolean queryBootStatus;
    /**
     * Chosen by writeCommand for each outgoing command and read by receivePacket, so the reply is
     * decoded the same way its command was sent; both upgrade record loops force it false before
     * each record.
     */
    private boolean encryptEnabled;
    /**
     * Hex SHA-1 digest of the body of the last encrypted command; written in writeCommand only.
     */
    private String sessionCrc;

    protected abstract void connect(String bluetoothAddr);

    public abstract void close();

    public abstract byte[] readRawBytes();

    public abstract void sendBytes(byte[] command);

    public abstract boolean openConnection();

    protected abstract String getBluetoothAddress();

    protected abstract boolean isConnected();

    protected abstract void disconnectDevice();

    protected void setEnabled(boolean b) {
        this.enabled = b;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Hook called by receiveResponse when it ends without a cancel, and for some 0x54 replies in
     * its loop; does nothing here.
     */
    protected void onReceiveTimeout() {
    }

    protected Set<BluetoothSocket> getSockets() {
        return null;
    }

    protected void setSocketEnabled(boolean b) {

    }

    public String getDeviceAddress() {
        return null;
    }

    public void setDeviceAddress(String address) {
    }

    public boolean isDeviceReady(String address) {
        return false;
    }

    public void setOptionEnabled(boolean enabled) {
    }


    protected void setQueryBootStatus(boolean b) {
        this.queryBootStatus = b;

    }

    /**
     * Results of upgradeDevice; USBRECONNECT comes only from a 0x03 record whose three open
     * attempts fail over USB.
     */
    protected enum UPDATE_STATE {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,    //再次尝试
        USBRECONNECT;

    }

    /**
     * parseMpCode maps device codes 0 to 6 onto the first seven values in declaration order; FAIL
     * covers any other code, a missing reply and a failed reconnect.
     */
    protected enum UPDATE_STATE_MP {
        OK,
        CMD_ERROR,
        SIGNATURE_ERROR,
        FRAME_LENGTH_ERROR,
        DATA_FORMAT_ERROR,
        WRITE_VALUE_ERROR,
        UPGRADE_NOT_FINISH,
        FAIL;

    }

    /**
     * Clears the writing and updating flags, records the command, serializes it with toBytes and
     * hands the bytes to writeCommand, which may encrypt them or drop them while a cancel is set.
     */
    public void setCommand(PosCommand command) {
        setWrite(false);
        updating = false;
        pendingCommand = command;
        byte[] bCommand = command.toBytes();
        writeCommand(bCommand);
    }

    public void sendCommand(PosCommand command) {
        setCommand(command);
    }

    /**
     * Same path as setCommand for an already built frame, but pendingCommand keeps its previous
     * value.
     */
    protected void sendCommand(byte[] bCommand) {
        setWrite(false);
        updating = false;
        writeCommand(bCommand);
    }

    /**
     * An empty packet gives null and leaves crcError as it was; a packet whose CRC fails gives
     * null with crcError set; only a valid one is wrapped in a PosResponse.
     */
    protected PosResponse parseResponse(byte[] data) {
        Packet p = new Packet(data);
        PosResponse r = null;
        if (p.getRawData().length != 0) {
            if (p.isCrcValid()) {
                r = new PosResponse(p);
                setCrcError(false);
            } else {
                Tip.d("Vpos: read packet crc error");
                setCrcError(true);
            }
        }
        return r;
    }

    protected boolean isWrite() {
        return writing;
    }

    protected void setWrite(boolean writing) {
        this.writing = writing;
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isUsb() {
        return usb;
    }

    protected void setUsb(boolean usb) {
        this.usb = usb;
    }

    protected boolean setContext(Context context) {
        this.context = context;
        return true;
    }

    protected int getBondTime() {
        return bondTime;
    }

    protected void setBondTime(int bondTime) {
        this.bondTime = bondTime;
    }

    protected boolean isAutoBond() {
        return this.autoBond;
    }

    protected void setAutoBond(boolean need) {
        this.autoBond = need;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver(boolean receiver) {
        Tip.d("setReceiver;;;;;;;;;;;;;;;;;; " + receiver);
        this.receiver = receiver;
    }

    public boolean isNeedQuitCommand() {
        return needQuitCommand;
    }

    public void setNeedQuitCommand(boolean needQuitCommand) {
        this.needQuitCommand = needQuitCommand;
    }

    /**
     * cancelTrade is static, so this call affects the writes and waits of every instance, not only
     * this one.
     */
    public void setCancelTrade(boolean b) {
        Tip.d("setCancelWait;;;;;;;;;;;;;;;;;; " + b);
        cancelTrade = b;
        // Clearing the cancel does not reset stopFlag; only setting it does.
        if (b) {
            stopFlag = true;
        }
    }

    protected boolean isUpdating() {
        return updating;
    }

    protected void setUpdating(boolean updating) {
        this.updating = updating;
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
        Tip.d("setNeedQuit;;;;;;;;;;;;;;;;;; " + needQuit);
    }

    protected void onConnect(String bluetoothAddr) {

    }

    /**
     * Must run before each PacketReceiver starts: a packetReady left true by the previous wait
     * would otherwise end the new wait at once with the old packet.
     */
    private void reset() {
        setNeedQuit(false);
        receivedPacket = null;
        setCrcError(false);
        packetReady = false;
        receivedBytes = new byte[0];
    }

    /**
     * Reads one buffer with readRawBytes, decrypts it when the preceding command was encrypted,
     * stores it in receivedBytes and wraps it in a one-element Packet array; an empty buffer or
     * one shorter than 4 bytes gives null.
     */
    private Packet[] receivePacket() {
        byte[] b = readRawBytes();
        try {
            if (encryptEnabled) {
                // session-encrypted frame: decrypt the payload, check its sha1 digest and rebuild a plain frame with its LRC
                String command = Util.byteArray2Hex(b);
                Tip.w("receivePacket result = " + command);
                // The two bytes after the start byte hold the frame length, doubled here to count
                // hex characters. That length covers the byte at index 3 plus the ciphertext, so
                // the ciphertext spans from character 8 to len + 6. With a length of 33 the
                // payload is 64 hex characters, 32 bytes.
                int len = Integer.valueOf(command.substring(2, 6), 16) * 2;
                String payload = command.substring(8, len + 8 - 2);
                String decrypted = AESUtil.decryptCBC(Util.byteArray2Hex(QPOSService.getUsbSessionKey()), payload);
                // Decrypted layout in hex characters: 4 for the plain data length, 40 for a
                // 20-byte SHA-1 digest of that data, then the data followed by zero padding. A
                // digest that differs from the SHA-1 of the first dataLen characters of the body
                // throws, which the catch below turns into an empty read.
                String body = decrypted.substring(44);
                int dataLen = Integer.valueOf(decrypted.substring(0, 4), 16) * 2;
                String digest = decrypted.substring(4, 44);
                String expectedDigest = Util.sha1(Util.HexStringToByteArray(body.substring(0, dataLen)));
                if (expectedDigest == null || !digest.equalsIgnoreCase(expectedDigest)) {
                    throw new IllegalStateException("frame digest mismatch");
                }
                // Rebuilds a plain frame as 4D, the plain length, the body including its padding,
                // and an LRC that XORs every byte of that text. Zero padding leaves the LRC
                // unchanged; for 4D 00 01 24 the LRC is 4D ^ 00 ^ 01 ^ 24 = 68.
                String temp = "4D" + decrypted.substring(0, 4) + body;
                byte lrc = Util.HexStringToByteArray(temp)[0];
                for (int j = 1; j < Util.HexStringToByteArray(temp).length; j++) {
                    lrc ^= Util.HexStringToByteArray(temp)[j];
                }
                String sLRC = Util.byteArray2Hex(new byte[]{lrc});
                b = Util.HexStringToByteArray(temp + sLRC);
            }
        } catch (Exception e) {
            // Any failure while decoding, such as short text, bad hex or a digest mismatch, leaves
            // an empty buffer, which the code below reports as null.
            b = new byte[0];
        }

        receivedBytes = b;

        if (b != null && b.length != 0) {
            if (b.length < 4) {
                Tip.e("receivePacket b < 4");
                return null;
            } else {
                // A whole frame is the length field plus 4 bytes: the start byte, two length bytes
                // and the trailing LRC. A length field worth 5 gives a 9-byte frame.
                int len = (Util.twoBytesToInt(Arrays.copyOfRange(b, 1, 3)) + 4);
                Packet[] ps = null;
                // Only in multiPacketMode is a buffer longer than its first frame split; otherwise
                // every byte read, extra ones included, goes into a single Packet.
                boolean multipleData = multiPacketMode && (b.length > len);
                if (!multipleData) {
                    ps = new Packet[1];
                    ps[0] = new Packet(b);
                } else {
                    //1.get packet1
                    ps = new Packet[1];
                    byte[] bytePacket1 = Arrays.copyOfRange(b, 0, len);
                    Tip.w("receivePacket multipleData bytePacket1=" + Util.byteArray2Hex(bytePacket1) + "\n" + bytePacket1.length);
                    Tip.d("packet1:" + String.format("%02X", bytePacket1[3]) + " |||  " + String.format("%02X", bytePacket1[bytePacket1.length - 2]));
                    //2.get packet2
                    byte[] bytePacket2 = Arrays.copyOfRange(b, len, b.length);
                    Tip.w("receivePacket multipleData bytePacket2=" + Util.byteArray2Hex(bytePacket2));
                    //2.1  Check whether packet 2 is complete
                    boolean packet2Complete = false;
                    // A remainder of 4 bytes or fewer cannot hold a length field and a body, so it
                    // is treated as incomplete.
                    if (bytePacket2.length > 4) {
                        int packet2DataLen = Util.twoBytesToInt(Arrays.copyOfRange(bytePacket2, 1, 3));
                        packet2Complete = (bytePacket2.length == (packet2DataLen + 4));
                    } else {
                        packet2Complete = false;
                    }

                    //2.2 If packet 2 incomplete
                    if (!packet2Complete) {
                        ps = new Packet[1];
                        ps[0] = new Packet(bytePacket1);
                        Tip.w("packet 2 data incomplete, packet 1 length=" + ps[0].getRawData().length);
                    } else {
                        //2.3  If packet 2 is complete
                        if (bytePacket1[3] == 0x53 && bytePacket2[3] == 0x23) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket1);
                        } else if (bytePacket1[3] == 0x23 && bytePacket2[3] == 0x53) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket2);
                        } else if (bytePacket1[3] == 0x53 && String.format("%02X", bytePacket1[bytePacket1.length - 2]).equals("FF")) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket2);
                        } else if (bytePacket1[3] == 0x54 && bytePacket2[3] == 0x24) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket2);
                        } else if (bytePacket1[3] == 0x33 && bytePacket2[3] == 0x20) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket1);
                        } else if (bytePacket1[3] == 0x20 && bytePacket2[3] == 0x33) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket1);
                        } else if (bytePacket1[3] == 0x20 && bytePacket2[3] == 0x23) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket1);
                        } else if (bytePacket1[3] == 0x23 && bytePacket2[3] == 0x20) {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket2);
                        } else {
                            ps = new Packet[1];
                            ps[0] = new Packet(bytePacket1);
                        }
                    }
                }
                return ps;
            }
        } else {
            Tip.d("receivePacket b == null");
            return null;
        }
    }

    /**
     * write command to device
     */
    private void writeCommand(byte[] command) {
        // A null command skips the cancel check and encryption, leaves the writing flag unchanged
        // and is still handed to sendBytes.
        if (command != null) {
            Tip.i("cancelTradeFlag in  write = " + cancelTrade);
            // While a cancel is set, a command of 4 or more bytes is dropped unless its byte 3 is
            // 0x20 or 0x28, so only those two ids still reach the device.
            if (cancelTrade) {
                if (command.length >= 4 && command[3] != 0x20 && command[3] != 0x28) {
                    Tip.i("cance here");
                    return;
                }
            }

            String string = Util.byteArray2Hex(command);
            // Hex characters 8 to 12 are frame bytes 4 and 5. Frames with 41 1E or 21 90 there,
            // and every frame while no session key exists, are sent plain, and the reply read next
            // is then not decrypted.
            String commandStr = string.substring(8, 12);
            String commandStr1 = string.substring(8, 12);
            if (commandStr.equals("411E") || commandStr1.equals("2190") || QPOSService.getUsbSessionKey() == null) {
                encryptEnabled = false;
                Tip.d("ddd false");
            } else {
                // wrap the frame with the session key: sha1 of the frame, zero padding, AES-CBC, then LRC
                encryptEnabled = true;
                Tip.d("ddd true");
                // The length field in hex characters selects the body from byte 3 onward, without
                // the start byte, the length bytes and the LRC. Its SHA-1 digest and the original
                // length are put in front of it, matching the layout receivePacket checks.
                int commandLen = Integer.valueOf(string.substring(2, 6), 16) * 2;
                String commandNoCrc = string.substring(6, 6 + commandLen);
                sessionCrc = Util.sha1(Util.HexStringToByteArray(commandNoCrc));
                Tip.w("crc = " + sessionCrc);
                String useCommand = string.substring(2, 6) + sessionCrc + commandNoCrc;
                // Pads with hex zeros to a multiple of 32 characters, one 16-byte AES block. A
                // 5-byte body gives 4 + 40 + 10 = 54 characters; 54 % 32 = 22, so 10 zeros are
                // added, reaching 64 characters, two blocks.
                if (useCommand.length() % 32 != 0) {
                    int len = useCommand.length();
                    int a = len % 32;
                    int count = 32 - a;
                    for (int i = 0; i < count; i++) {
                        useCommand = useCommand + "0";
                    }
                }
                String encryption = AESUtil.encryptCBC(Util.byteArray2Hex(QPOSService.getUsbSessionKey()), useCommand);
                // New frame: 4D, a length of ciphertext bytes plus one for the byte 53 that
                // follows, the ciphertext, then an LRC that XORs every byte before it. A 32-byte
                // ciphertext gets a length of 33.
                String divNew = "4D" + Util.intToHexStr2(encryption.length() / 2 + 1) + "53" + encryption;
                byte lrc = 0;
                lrc = Util.HexStringToByteArray(divNew)[0];
                for (int j = 1; j < Util.HexStringToByteArray(divNew).length; j++) {
                    lrc ^= Util.HexStringToByteArray(divNew)[j];
                }
                String sLRC = Util.byteArray2Hex(new byte[]{lrc});
                command = Util.HexStringToByteArray(divNew + sLRC);
            }

            // Reached only for a non-null command that was not dropped; setCommand and sendCommand
            // cleared the flag before writing.
            setWrite(true);
        }
        Tip.i("test write = " + Util.byteArray2Hex(command));
        sendBytes(command);
    }


    /**
     * Synchronized, so two threads calling it on one instance take turns instead of sharing
     * receivedPacket and packetReady. The count is in 1 ms sleeps, so the real wait is at least
     * the given seconds. An argument of 0 starts the count at -1, which never reaches 0, so such a
     * wait ends only on a packet or a quit.
     */
    private synchronized PosResponse receiveCommand(int timeout) {
        PosResponse response = null;
        reset();
        PacketReceiver packetReceiver = new PacketReceiver();
        packetReceiver.start();
        timeout *= 1000;
        // Cleared at the start of each wait; setting it from elsewhere during the wait ends the
        // wait the same way a timeout does.
        gotResponse = false;
        Tip.i("the current thread = " + Thread.currentThread().getId() + " = " + Thread.currentThread().getName());
        while (!packetReady) {
            timeout--;
            sleepMs(1);
            if (!gotResponse && !isNeedQuit() && timeout != 0) {
                continue;
            }
            Tip.d("[Vpos] receiveCommand: isNeedQuit: " + isNeedQuit() + ", tie: " + timeout);
            // Giving up sets needQuit, which stays true until the next reset, so a caller that
            // sees null with isNeedQuit true knows the wait timed out or was stopped. The
            // cancelled flag keeps a late reader from marking packetReady during a later wait;
            // join waits at most 100 ms for it.
            setNeedQuit(true);
            packetReceiver.cancelled = true;
            packetReceiver.interrupt();
            try {
                packetReceiver.join(100);
            } catch (InterruptedException ex) {
                Tip.w("receiveCommand interrupt");
            }

            Tip.d("--------------receiveCommand-----------");
            return response;
        }

        // The reader marks packetReady even when receivePacket returned null, so the wait can end
        // with no packet; it is checked again after 50 ms, and if still missing or empty the
        // result is null with needQuit left false.
        if (receivedPacket == null || receivedPacket.getRawData().length == 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            if (receivedPacket == null || receivedPacket.getRawData().length == 0) {
                return response;
            }
        }
        // In multiPacketMode a packet is accepted even when its CRC fails, and crcError is cleared
        // either way.
        if (receivedPacket.isCrcValid() || multiPacketMode) {
            response = new PosResponse(receivedPacket);
            setCrcError(false);
        } else {
            Tip.d("Vpos: read packet crc error");
            setCrcError(true);
        }
        return response;
    }

    /**
     * show indicator when a contactless card has been read.
     */
    private Thread ledThread;

    /**
     * Plays a beep and then runs five steps: step 0 turns all lights off and steps 1 to 4 light
     * blue, yellow, green and red, each step followed by its delay, 50 + 50 + 50 + 50 + 850 ms,
     * about 1.05 s in all. A cancel, an interrupt or a missing listener stops it before the next
     * step; the finally block always turns every light off and clears ledThread.
     */
    private void startLedShow() {
        TaskExecutor.getInstance().execute(ledThread = new Thread() {
            @Override
            public void run() {
                try {
                    int[] delays = new int[]{50, 50, 50, 50, 850};
                    if (mposListener == null) {
                        Tip.e("show led no listener");
                        return;
                    }
                    mposListener.playTone(ToneGenerator.TONE_PROP_BEEP, 150);

                    for (int i = 0; i < delays.length; i++) {
                        if ((cancelTrade || Thread.interrupted())
                                || (mposListener == null)) {
                            break;
                        }
                        if (i == 1) {
                            mposListener.getLedController().showBlue(true);
                        } else if (i == 2) {
                            mposListener.getLedController().showYellow(true);
                        } else if (i == 3) {
                            mposListener.getLedController().showGreen(true);
                        } else if (i == 4) {
                            mposListener.getLedController().showRed(true);
                        } else {
                            mposListener.getLedController().isShowAllLed(false);
                        }
                        Thread.sleep(delays[i]);
                    }
                } catch (InterruptedException ie) {
                    Tip.e("show led thread interrupted.");
                } finally {
                    if (mposListener != null) {
                        mposListener.getLedController().isShowAllLed(false); // make sure we'll turn off the led
                    }
                    ledThread = null;
                }
            }
        });
    }

    /**
     * Interrupts the stored light thread only when it reports itself alive; otherwise it does
     * nothing.
     */
    private void stopLedShow() {
        Tip.d("stopLedShow; cancelTradeFlag is true, will stop led");
        if (ledThread != null && ledThread.isAlive()) {
            Tip.w("interrupt led thread");
            ledThread.interrupt();
        }
    }


    /**
     * This inner class reads a packet from the device in a separate thread. The reading
     * process will finish either timeout or packet is successfully read.
     */
    private class PacketReceiver extends Thread {
        /**
         * Set by receiveCommand when it gives up so that a packet read afterwards is thrown away;
         * the upgrade reads only interrupt the thread and never set it.
         */
        private volatile boolean cancelled = false;

        private PacketReceiver() {
        }

        @Override
        public void run() {
            // A null result from receivePacket still ends the wait, with receivedPacket null. An
            // exception here leaves packetReady false, so the waiting thread runs on until its own
            // timeout or quit.
            try {
                Packet[] ps = receivePacket();
                if (cancelled) {
                    return;
                }
                receivedPacket = null;
                if (ps != null) {
                    receivedPacket = ps[0];
                }
                packetReady = true;
            } catch (Exception e) {
                Tip.e("Vpos: receivePacket Exception e=" + e.toString());
            }
        }
    }

    boolean gotResponse = false;

    protected int getConnectCount() {
        return connectCount;
    }

    protected void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    protected void setNeedRemoveBond(boolean needRemoveBond) {
        this.removeBond = needRemoveBond;
    }

    protected boolean isNeedRemoveBond() {
        return removeBond;
    }

    protected int getConnectKind() {
        return connectKind;
    }

    protected void setConnectKind(int connectKind) {
        this.connectKind = connectKind;
    }

    /**
     * Turns on splitting of two frames from one read in receivePacket and CRC leniency in
     * receiveCommand.
     */
    protected boolean multiPacketMode = false;

    /**
     * Returns the final reply to the last written command, or null. The budget is (timeout +
     * sleepSeconds) seconds: with timeout 10 and sleepSeconds 5 the first wait lasts 15 s and the
     * deadline is 15000 ms from the start. Replies 0x23 and 0x54 are interim: each is answered
     * with a further command and another wait. A 0x36 reply starts the segmented transfer that is
     * merged below.
     */
    public PosResponse receiveResponse(int timeout) {
        Tip.i("-----this is read----");
        long waitStartCurrentTime = SystemClock.elapsedRealtime();
        int delayWaitTimes = (timeout + sleepSeconds) * 1000;
        PosResponse revb = null;
        try {
            revb = receiveCommand(timeout + sleepSeconds);
            // A timed-out or empty first reply marks the receiver ready again unless a cancel is
            // set, calls the timeout hook and returns null.
            if (revb == null) {
                Tip.d("[Vpos] receiveCommandWaitResult time out");
                if (!cancelTrade) {
                    setReceiver(true);
                }
                onReceiveTimeout();
                Tip.i("receiveCommandWaitResult(1)setReceiver(true);");
                return revb;
            }
            Tip.d("uc_test: " + Util.byteArray2Hex(revb.getRawData()));
            int timeoutRemain = remainingTime(waitStartCurrentTime, delayWaitTimes);
            setNeedQuit(false);
            boolean showCardLedFlag = true;
            // Only 0x23 and 0x54 replies keep this loop running; any other id leaves it with that
            // reply. mposListener is used here without a null check, so it must be set before this
            // point.
            while (revb != null) {
                if (revb.getCommandId() != 0x23 && revb.getCommandId() != 0x54) {
                    break;
                }
                if (cancelTrade)
                    break;

                // The listener's own cancel flag becomes needQuit, which ends the loop at the
                // deadline check a few lines below.
                if (mposListener.isCancelTradeFlag()) {
                    setNeedQuit(true);
                }
                // The light show starts on the first 0x54 reply of each call only.
                if (showCardLedFlag && revb.getCommandId() == 0x54) {
                    Tip.i("showLEDForNFCSuccess");
                    startLedShow();
                    showCardLedFlag = false;
                }
                if (mposListener.isWaitingForCard()) {
                    mposListener.setWaitingForCard(true);
                } else {
                    mposListener.setWaitingForCard(false);
                }
                // Remaining time is measured against the clock only after a 0x23 reply; after a
                // 0x54 it just drops by one per round. With a 15000 ms budget, a 0x23 arriving 4 s
                // in leaves about 11000 ms.
                if (revb.getCommandId() == 0x23) {
                    timeoutRemain = remainingTime(waitStartCurrentTime, delayWaitTimes);
                }
                if (timeoutRemain <= 0 || isNeedQuit()) {
                    revb = null;
                    break;
                }
                timeoutRemain--;
                sleepMs(1);
                // After the light show has started, a 0x54 reply while the remaining time is still
                // at least the budget less 3000 ms calls the timeout hook instead of sending a
                // command. With a 15000 ms budget the line is 12000: 12500 remaining calls the
                // hook, 11000 sends 0x22.
                if (!showCardLedFlag && revb.getCommandId() == 0x54 && timeoutRemain >= ((timeout + sleepSeconds) * 1000 - 3000)) {
                    onReceiveTimeout();
                } else {
                    Tip.d("receiveCommandWaitResult while CMDID_QUERY");
                    setCommand(new PosCommand(0x22, 0, 0, 0x0F));
                }
                revb = null;
                // Each follow-up wait is timeout + 13 + sleepSeconds seconds, for example 10 + 13
                // + 5 = 28 s.
                int waitSeconds = (timeout + 13 + sleepSeconds);
                revb = receiveCommand(waitSeconds);
                // A null reply with the listener's cancel flag set returns at once, skipping the
                // timeout hook and the receiver reset at the end.
                if (revb == null && mposListener.isCancelTradeFlag()) {
                    return null;
                }

                // receiveCommand leaves needQuit false only when a reply arrived but was empty or
                // failed its CRC check, so this branch handles those replies: it sends 0x22 once
                // more and returns whatever a 2-second wait brings, without further looping.
                if (revb == null && !cancelTrade && !isNeedQuit()) {
                    setCommand(new PosCommand(0x22, 0, 0, 12));
                    revb = null;
                    return receiveCommand(2);
                }
            }
            // A cancel stops the light show and returns at once, skipping the timeout hook and the
            // receiver reset.
            if (cancelTrade) {
                stopLedShow();
                return revb;
            }
            // A 0x36 reply starts a segmented transfer. Each segment's data is appended to a
            // buffer of 20480 bytes that grows as needed, and the next segment is requested with another 0x36 command until
            // a reply with a different id arrives.
            if (revb != null && revb.getCommandId() == 0x36) {
                // The tag and high length byte of the first segment are reused for the merged
                // packet built below.
                byte dataTag = revb.getDataTag();
                byte lenHigh = revb.getLenHigh();

                byte[] dataToRec = new byte[20480];
                int dataRecOffset = 0;
                System.arraycopy(revb.getData(0, revb.getDataLength()), 0, dataToRec, dataRecOffset,
                        revb.getDataLength());
                dataRecOffset += revb.getDataLength();

                int count = 15000;
                // The data of the reply that ends this loop is appended too. The loop runs up to
                // 15000 rounds 10 ms apart, each waiting sleepSeconds + 15 seconds for a reply.
                while ((revb != null && revb.getCommandId() == 0x36) && !cancelTrade) {
                    count--;
                    sleepMs(10);
                    // Running out of rounds or a quit request drops the transfer with a null
                    // result, so no merged packet is built.
                    if (count == 0 || isNeedQuit()) {
                        revb = null;
                        break;
                    }
                    setCommand(new PosCommand(0x36, 0, 0, 0x0F));
                    revb = null;
                    revb = receiveCommand(sleepSeconds + 15);
                    // A timeout in mid-transfer ends the loop with null and discards the collected
                    // data.
                    if (revb == null) {
                        break;
                    }
                    // The buffer grows to the larger of the exact need and double its size: with
                    // 20480 bytes, 20000 used and a 1000-byte segment, max(21000, 40960) gives
                    // 40960.
                    if (dataRecOffset + revb.getDataLength() > dataToRec.length)
                        dataToRec = Arrays.copyOf(dataToRec, Math.max(dataRecOffset + revb.getDataLength(), dataToRec.length * 2));
                    System.arraycopy(revb.getData(0, revb.getDataLength()), 0, dataToRec,
                            dataRecOffset, revb.getDataLength());
                    dataRecOffset += revb.getDataLength();
                }

                // The merged reply is a new packet of the collected length with id 0x24, the first
                // segment's tag and high length byte, timeout byte 0x0F and a fresh LRC. It is
                // stored in receivedPacket, which the next wait's reset clears.
                if (revb != null) {
                    byte dataToRec2[] = new byte[dataRecOffset];
                    System.arraycopy(dataToRec, 0, dataToRec2, 0, dataRecOffset);
                    receivedPacket = new Packet(dataRecOffset);
                    receivedPacket.setCommandId((byte) 0x24);
                    receivedPacket.setDataTag(dataTag);
                    receivedPacket.setLenHigh(lenHigh);
                    receivedPacket.setTimeout((byte) 0x0F);
                    receivedPacket.setData(dataToRec2);
                    receivedPacket.computeLrc();
                    revb = null;
                    revb = new PosResponse(receivedPacket);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing listener, is logged and the method goes on to its
            // normal ending with whatever reply it last held.
            Tip.e("Vpos: receiveCommandWaitResult Exception");
        }
        if (cancelTrade) {
            stopLedShow();
            return revb;
        }
        // The normal ending calls the timeout hook and marks the receiver ready again, whether or
        // not a reply was found.
        onReceiveTimeout();
        setReceiver(true);
        Tip.i("receiveCommandWaitResult(2)");
        return revb;
    }

    /**
     * Returns the budget in milliseconds less the time elapsed since the start, negative once the
     * deadline has passed: a start at 1000, a current time of 5000 and a 15000 budget give 11000.
     */
    private int remainingTime(long waitStartCurrentTime, int waitDelay) {
        long elapsed = SystemClock.elapsedRealtime() - waitStartCurrentTime;
        Tip.d("waitEndCurrentTime - waitStartCurrentTime" + elapsed + "waitDelay" + waitDelay);
        return (int) (waitDelay - elapsed);
    }

    /**
     * An interrupt during the sleep is logged and swallowed; Thread.sleep clears the interrupt
     * flag when it throws, so the calling loops keep polling.
     */
    private static void sleepMs(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Tip.d("Vpos sleepMs: " + e.toString());
        }
    }

    /**
     * Only read and written through getUpdateTimeout and setUpdateTimeout.
     */
    private int updateTimeout = 10;
    /**
     * Set by sendMpCommand from four reply bytes starting at data offset 3, and read once by
     * upgradeMp, after the handshake, as the download segment size.
     */
    private int maxSegmentSize;

    /*****************************************upgradeFirmware************************************************/

    private byte[] upgradeData = new byte[0];
    /**
     * Index into upgradeData of the next unread byte; every step advances it by the same amount it
     * takes from remainingLength, so while the image length equals upgradeLength their sum stays
     * equal to upgradeLength.
     */
    private int upgradeIndex = 0;
    private int upgradeLength;
    private int remainingLength = 0;
    /**
     * Dereferenced without null checks in receiveResponse and in all the upgrade code, so
     * setMposListener must be called before either runs.
     */
    protected MPOSService mposListener;
    protected DspFingerPrint fingerPrintListener;
    private String mpResponseCode;
    /**
     * Defaults to AUTO until setBtConnType is called.
     */
    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

    /**
     * Stores the upgrade image, skipping its 32-byte header.
     */
    public void setUpgradeDataSkipHeader(byte[] data) {
        // Data shorter than 32 bytes gives a negative length and the array allocation throws. A
        // 1056-byte file stores 1024 bytes, with the index at 0 and 1024 bytes remaining.
        int length = data.length - 32;
        upgradeData = new byte[length];
        System.arraycopy(data, 32, upgradeData, 0, length);
        upgradeLength = length;
        this.remainingLength = length;
        Tip.d("data len:" + remainingLength);
        upgradeIndex = 0;
    }

    /**
     * Keeps the caller's array itself, so later changes to it by the caller show up in the
     * upgrade.
     */
    public void setUpgradeData(byte[] upgradeData) {
        upgradeLength = upgradeData.length;
        this.upgradeData = upgradeData;
        this.remainingLength = upgradeLength;
        Tip.d("data len:" + remainingLength);
        upgradeIndex = 0;
    }

    /**
     * upgradeDelayDone is cleared so the non-USB delay before the first 0x11 record runs once per
     * upgrade. The listener's re-update flag picks the tolerant record loop and is then cleared.
     * The link is always closed, reopened with an empty address only on SUCCESS, and updating is
     * cleared at the end.
     */
    protected UPDATE_STATE upgradeDevice(String address, boolean isusb) {
        UPDATE_STATE state = UPDATE_STATE.FAIL;
        upgradeDelayDone = false;
        if (mposListener.isReUpdateFirmwareFlag()) {
            Tip.i("is update with again");
            state = upgradeFirmwareAgain(null, 0, address, isusb, true);
            mposListener.setReUpdateFirmwareFlag(false);
        } else {
            Tip.i("is update with just one time");
            state = upgradeFirmware(null, 0, address, isusb);
        }
        close();
        if (state == UPDATE_STATE.SUCCESS)
            connect("");
        setUpdating(false);
        return state;
    }

    /**
     * Runs the MP sequence, then always closes the link, reopens it with an empty address only on
     * OK, and clears updating.
     */
    protected UPDATE_STATE_MP upgradeMpDevice(String address, boolean isusb) {
        UPDATE_STATE_MP state = upgradeMp(address, isusb);
        close();
        if (state == UPDATE_STATE_MP.OK) {
            connect("");
        }
        setUpdating(false);
        return state;
    }

    /**
     * Walks records of one type byte, a two-byte length and that many value bytes; a record of
     * type 0x11 whose length field is worth 4 takes 7 bytes, so upgradeIndex moves by 7 and
     * remainingLength drops by 7. Compared with upgradeFirmware, its 0x11 reply wait is 0.2 s and
     * tolerant, the 0x02 pause counts in tenths of a second, and the loop also stops when the
     * listener's updateRunning flag goes false.
     */
    private UPDATE_STATE upgradeFirmwareAgain(byte[] data, int len, String address,
                                              boolean isusb, boolean isNew) {
        Tip.w("Vpos UpgradeProcess address: " + address);
        do {
            // Fewer than 3 bytes left, or a length that runs past the image, gives FAIL, so the
            // copy below stays inside the array.
            if (remainingLength < 3)
                return UPDATE_STATE.FAIL;
            int type = upgradeData[upgradeIndex];
            byte[] valueBytes = new byte[2];
            valueBytes[0] = upgradeData[upgradeIndex + 1];
            valueBytes[1] = upgradeData[upgradeIndex + 2];
            int length = Util.byteArrayToInt(valueBytes);
            if (length < 0 || length > remainingLength - 3)
                return UPDATE_STATE.FAIL;
            byte[] value = new byte[length];
            try {
                System.arraycopy(upgradeData, upgradeIndex + 3, value, 0,
                        length);
            } catch (Exception ex) {
                if (ex instanceof ArrayIndexOutOfBoundsException) {
                }
            }
            Tip.d("g_UpgPackDataIndex: " + upgradeIndex + "T: "
                    + type + " ,L: " + length + " ,V: "
                    + Util.byteArray2Hex(value));
            upgradeIndex += length + 3;
            remainingLength -= (length + 3);

            Tip.d("开始升级-----------");
            encryptEnabled = false;
            // Progress is reported before the record is handled, using the index already moved
            // past it.
            mposListener.notifyPosFirmwareProgress(getUpgradeProgress());
            switch (type) {
                case 0x01:
                    Tip.d("升级Waitting Connection ...");
                    try {
                        // The reply to a 0x01 record is read for up to 5 s and otherwise ignored;
                        // only an exception from the read fails the upgrade.
                        receiveUpgradeBytes(5);
                    } catch (Exception ex) {
                        return UPDATE_STATE.FAIL;
                    }
                    break;
                case 0x03:
                    Tip.d("打开连接open ...");
                    // Pauses 3000 ms over Bluetooth or 200 ms over USB, connects to the given
                    // address and tries openConnection up to three times 500 ms apart, reopening
                    // USB before each try. Three failures give USBRECONNECT over USB and FAIL
                    // otherwise.
                    setUpdating(true);
                    if (!isusb) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    connect(address);
                    if (isusb)
                        mposListener.openUsb();
                    boolean f = openConnection();
                    Tip.d("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        if (isusb)
                            mposListener.openUsb();
                        f = openConnection();
                        Tip.d("+++++++++++++++222222222: open f = " + f);
                        if (!f) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (isusb)
                                mposListener.openUsb();
                            f = openConnection();
                            Tip.d("+++++++++++++++33333333: open f = " + f);
                            if (!f) {
                                Tip.w("+++++++++++++++4444444: open f = " + f);
                                if (isusb)
                                    return UPDATE_STATE.USBRECONNECT;
                                else
                                    return UPDATE_STATE.FAIL;
                            }
                        }
                    }
                    break;
                case 0x04:
                    Tip.d("关闭连接open ...");
                    close();
                    connect("");
                    break;
                case 0x11:
                    // The value is written raw with sendBytes, skipping framing, encryption and
                    // the cancel check in writeCommand. Over a non-USB link the first 0x11 record
                    // of an upgrade is preceded by upgradeDelay seconds.
                    setUpdating(true);
                    if (isusb) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                        if (!upgradeDelayDone) {
                            try {
                                upgradeDelayDone = true;
                                Thread.sleep(upgradeDelay * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    sendBytes(value);
                    try {
                        byte[] revb = receiveUpgradeData(0.2);
                        // Only byte 6 values 2, giving PACKED_ERROR, and 6, giving FAIL, stop the
                        // upgrade. Every other value, an empty reply and a value of 1 all go on to
                        // the next record. A reply of 1 to 6 bytes throws when byte 6 is read, and
                        // the catch turns that into FAIL.
                        if (revb.length != 0 && revb[6] != 1) {
                            if (revb.length > 6 && revb[6] == 2) {
                                Tip.d(" 0x11 error verify: "
                                        + Util.byteArray2Hex(revb));
                                return UPDATE_STATE.PACKED_ERROR;
                            }
                            if (revb.length > 6 && revb[6] == 6) {
                                Tip.d(" 0x11 not finish: "
                                        + Util.byteArray2Hex(revb));
                                return UPDATE_STATE.FAIL;
                            }
                            continue;
                        }
                        Tip.w("0x11 null 升级失败");
                    } catch (Exception ex) {
                        Tip.e("new 0x11Read ex: " + ex.toString());
                        return UPDATE_STATE.FAIL;
                    }
                    break;

                case 0x12:
                    Tip.d("device will enter boot state");
                    setUpdating(false);
                    sendBytes(value);
                    try {
                        byte[] reb = receiveUpgradeBytes(5);
                        Tip.d(" 12Read: " + Util.byteArray2Hex(reb));
                        // An empty reply or one with id 0x24 at byte 3 goes on to the next record,
                        // id 0x27 gives PACKED_ERROR and any other id gives LOWPOWER. Every path
                        // returns or continues, so control never falls into the 0x02 case.
                        if (reb.length == 0) {
                            continue;
                        }

                        if (reb[3] == 0x24) {
                            continue;
                        } else if (reb[3] == 0x27) {
                            return UPDATE_STATE.PACKED_ERROR;

                        } else {
                            Tip.w("0x12电量低!");
                            return UPDATE_STATE.LOWPOWER;
                        }

                    } catch (Exception ex) {
                        Tip.w("0x12升级失败 ...");
                        return UPDATE_STATE.FAIL;
                    }
                case 0x02:
                    Tip.d("休眠Thread.sleep(" + Util.byteArrayToInt(value) + ")");
                    try {
                        // Pauses for the value times 100 ms here, so a value worth 3 waits 300 ms;
                        // upgradeFirmware multiplies by 1000 instead.
                        Thread.sleep(Util.byteArrayToInt(value) * 100);
                    } catch (InterruptedException e1) {
                    }
                    Tip.d("----------->升级后");
                    break;
                default:
                    break;
            }
        } while (remainingLength != 0 && mposListener.updateRunning);

        // Reached with bytes left only when updateRunning went false, which gives FAIL.
        if (remainingLength == 0) {
            Tip.d("升级Success!");
            return UPDATE_STATE.SUCCESS;
        }
        return UPDATE_STATE.FAIL;
    }

    /**
     * Set by the first 0x11 record over a non-USB link so the upgradeDelay pause runs once;
     * cleared by upgradeDevice.
     */
    private boolean upgradeDelayDone = false;

    /**
     * Same record walk as upgradeFirmwareAgain, except that a 0x11 record waits up to 50 s and
     * needs byte 6 of its reply to be 0, the 0x02 pause counts in seconds, and only the end of the
     * image stops the loop.
     */
    private UPDATE_STATE upgradeFirmware(byte[] data, int len, String address,
                                         boolean isusb) {
        Tip.w("Vpos UpgradeProcess address: " + address);
        do {
            if (remainingLength < 3)
                return UPDATE_STATE.FAIL;
            int type = upgradeData[upgradeIndex];
            byte[] valueBytes = new byte[2];
            valueBytes[0] = upgradeData[upgradeIndex + 1];
            valueBytes[1] = upgradeData[upgradeIndex + 2];
            int length = Util.byteArrayToInt(valueBytes);
            if (length < 0 || length > remainingLength - 3)
                return UPDATE_STATE.FAIL;
            byte[] value = new byte[length];
            // A record that runs past the image, or a part too short for a record, gives FAIL.
            try {
                System.arraycopy(upgradeData, upgradeIndex + 3, value, 0,
                        length);
            } catch (Exception ex) {
                if (ex instanceof ArrayIndexOutOfBoundsException) {

                }
            }
            Tip.d("g_UpgPackDataIndex: " + upgradeIndex + "T: "
                    + type + " ,L: " + length + " ,V: "
                    + Util.byteArray2Hex(value));
            upgradeIndex += length + 3;
            remainingLength -= (length + 3);

            Tip.d("开始升级-----------");
            encryptEnabled = false;
            mposListener.notifyPosFirmwareProgress(getUpgradeProgress());
            switch (type) {
                case 0x01:
                    Tip.d("升级Waitting Connection ...");
                    try {
                        receiveUpgradeBytes(5);
                    } catch (Exception ex) {
                        return UPDATE_STATE.FAIL;
                    }
                    break;
                case 0x03:
                    Tip.d("打开连接open ...");
                    setUpdating(true);
                    if (!isusb) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    connect(address);
                    if (isusb)
                        mposListener.openUsb();
                    boolean f = openConnection();
                    Tip.d("+++++++++++++++111111111: open f = " + f);
                    if (!f) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        if (isusb)
                            mposListener.openUsb();
                        f = openConnection();
                        Tip.d("+++++++++++++++222222222: open f = " + f);
                        if (!f) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (isusb)
                                mposListener.openUsb();
                            f = openConnection();
                            Tip.d("+++++++++++++++33333333: open f = " + f);
                            if (!f) {
                                Tip.w("+++++++++++++++4444444: open f = " + f);
                                if (isusb)
                                    return UPDATE_STATE.USBRECONNECT;
                                else
                                    return UPDATE_STATE.FAIL;
                            }
                        }
                    }
                    break;
                case 0x04:
                    Tip.d("关闭连接open ...");
                    close();
                    connect("");
                    break;
                case 0x11:
                    setUpdating(true);
                    if (isusb) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                        }
                        if (!upgradeDelayDone) {
                            try {
                                upgradeDelayDone = true;
                                Thread.sleep(upgradeDelay * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    sendBytes(value);
                    try {
                        byte[] revb = receiveUpgradeBytes(50);
                        Tip.d(" 0x11Read: " + Util.byteArray2Hex(revb));
                        // An empty reply or any byte 6 value other than 0 gives FAIL; a reply too
                        // short to have byte 6 throws and also gives FAIL. Both branches return or
                        // continue, so control never falls into the 0x12 case.
                        if (revb.length == 0
                                || (revb[6] != 0)) {
                            Tip.w("0x11升级失败");
                            Tip.w("data legth:" + revb.length);
                            return UPDATE_STATE.FAIL;
                        } else {
                            continue;
                        }
                    } catch (Exception ex) {
                        Tip.e("previous 0x11Read ex: " + ex.toString());
                        return UPDATE_STATE.FAIL;
                    }
                case 0x12:
                    Tip.d("device will enter boot state");
                    setUpdating(false);
                    sendBytes(value);
                    try {
                        byte[] reb = receiveUpgradeBytes(5);
                        Tip.d(" 12Read: " + Util.byteArray2Hex(reb));
                        if (reb.length == 0) {
                            continue;
                        }

                        if (reb[3] == 0x24) {
                            continue;
                        } else if (reb[3] == 0x27) {
                            return UPDATE_STATE.PACKED_ERROR;

                        } else {
                            Tip.w("0x12电量低!");
                            return UPDATE_STATE.LOWPOWER;
                        }

                    } catch (Exception ex) {
                        Tip.w("0x12升级失败 ...");
                        return UPDATE_STATE.FAIL;
                    }

                case 0x02:
                    Tip.d("休眠Thread.sleep(" + Util.byteArrayToInt(value) + ")");
                    try {
                        // A value worth 3 pauses for 3 s here.
                        Thread.sleep(Util.byteArrayToInt(value) * 1000);
                    } catch (InterruptedException e1) {
                    }
                    Tip.d("----------->升级后");
                    break;
                default:
                    break;
            }
        } while (remainingLength != 0);

        if (remainingLength == 0) {
            Tip.d("升级Success!");
            return UPDATE_STATE.SUCCESS;
        }
        return UPDATE_STATE.FAIL;
    }

    /**
     * Sends the first 16 image bytes as a framed 0x21/0x90 command, reconnects, then exchanges
     * framed 0x21/0x92 commands through sendMpCommand in a fixed order: handshake 0001, 0002 with
     * the next 256 bytes, 0005 with the next 32, 0121, the data segments as 0003, then 0122 and
     * 0004. The first non-OK result is returned at once.
     */
    private UPDATE_STATE_MP upgradeMp(String address, boolean isusb) {
        Tip.w("Vpos UpgradeProcess address:" + address);
        int length = 16;
        byte[] value = new byte[length];
        // With fewer than 16 bytes left the copy throws and is ignored, so a zero-filled value is
        // sent while the counters still move by 16.
        try {
            System.arraycopy(upgradeData, upgradeIndex, value, 0,
                    length);
        } catch (Exception ex) {
            if (ex instanceof ArrayIndexOutOfBoundsException) {

            }
        }
        Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: "
                + length + " ,V: " + Util.byteArray2Hex(value));
        upgradeIndex += length;
        remainingLength -= length;
        Tip.d("MP进入升级模式");
        setUpdating(false);
        PosCommand command;
        command = new PosCommand(0x21, 0x90, 10, value);
        Tip.i("write:" + Util.byteArray2Hex(command.toBytes()));
        setCommand(command);
        PosResponse validResponse = receiveResponse(10);
        if (validResponse == null)
            return UPDATE_STATE_MP.FAIL;
        // Data bytes 0 and 1 of the reply are kept for logging, and byte 2 is the status code that
        // parseMpCode maps.
        mpResponseCode = Util.byteArray2Hex(validResponse.getData(0, 2));
        UPDATE_STATE_MP ret = parseMpCode(Util.byteArrayToInt(validResponse.getData(2, 1)));
        if (UPDATE_STATE_MP.OK != ret) {
            return ret;
        }
        Tip.d("关闭连接open ...");
        // After the first command succeeds the link is closed and reopened, pausing 5000 ms over
        // Bluetooth or 500 ms over USB, with the same three open attempts as the record loop;
        // three failures give FAIL.
        close();
        connect("");

        if (!isusb) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        connect(address);
        if (isusb)
            mposListener.openUsb();
        boolean f = openConnection();
        Tip.d("+++++++++++++++111111111: open f = " + f);
        if (!f) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (isusb)
                mposListener.openUsb();
            f = openConnection();
            Tip.d("+++++++++++++++222222222: open f = " + f);
            if (!f) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                if (isusb)
                    mposListener.openUsb();
                f = openConnection();
                Tip.d("+++++++++++++++33333333: open f = " + f);
                if (!f) {
                    Tip.w("+++++++++++++++4444444: open f = " + f);
                    return UPDATE_STATE_MP.FAIL;
                }
            }
        }
        Tip.d("MP握手");
        ret = sendMpCommand(5, "0001");
        // Holds the value set by the handshake reply when that reply had more than 3 data bytes,
        // otherwise the previous value. The segment loop divides by it, so it must not be 0.
        int serverNewCmdDataLen = maxSegmentSize;
        Tip.d("可接收数据段大小为：" + serverNewCmdDataLen + "字节");
        if (UPDATE_STATE_MP.OK == ret) {
            Tip.d("MP  校验");
            length = 256;
            byte[] value2 = new byte[length];
            try {
                System.arraycopy(upgradeData, upgradeIndex, value2, 0,
                        length);
            } catch (Exception ex) {
                if (ex instanceof ArrayIndexOutOfBoundsException) {

                }
            }
            Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: "
                    + length + " ,V: " + Util.byteArray2Hex(value2));
            upgradeIndex += length;
            remainingLength -= length;
            ret = sendMpCommand(5, "0002" + Util.byteArray2Hex(value2));
            if (UPDATE_STATE_MP.OK == ret) {
                Tip.d("MP  获取地址长度");
                length = 32;
                value2 = new byte[length];
                try {
                    System.arraycopy(upgradeData, upgradeIndex, value2, 0,
                            length);
                } catch (Exception ex) {
                    if (ex instanceof ArrayIndexOutOfBoundsException) {

                    }
                }
                Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: "
                        + length + " ,V: " + Util.byteArray2Hex(value2));
                upgradeIndex += length;
                remainingLength -= length;
                ret = sendMpCommand(5, "0005" + Util.byteArray2Hex(value2));
                if (UPDATE_STATE_MP.OK == ret) {
                    Tip.d("MP 开始下载数据");
                    ret = sendMpCommand(5, "0121");
                    if (UPDATE_STATE_MP.OK == ret) {
                        Tip.d("MP 下载");
                        // The segment size is written as four hex characters: 512 becomes 200 and
                        // is padded to 0200.
                        String maxByteLength = Integer.toHexString(serverNewCmdDataLen);
                        while (maxByteLength.length() < 4) {
                            maxByteLength = "0" + maxByteLength;
                        }
                        // Sends at least one full segment and repeats while a full segment
                        // remains. With 1000 bytes left and 256-byte segments, three are sent,
                        // leaving 744, 488 and then 232, and the 232 bytes go out as a tail with
                        // length 00E8.
                        do {
                            value2 = new byte[serverNewCmdDataLen];
                            try {
                                System.arraycopy(upgradeData, upgradeIndex, value2, 0,
                                        serverNewCmdDataLen);
                            } catch (Exception ex) {
                                if (ex instanceof ArrayIndexOutOfBoundsException) {

                                }
                            }
                            upgradeIndex += serverNewCmdDataLen;
                            remainingLength -= serverNewCmdDataLen;
                            ret = sendMpCommand(5, "0003" + maxByteLength + Util.byteArray2Hex(value2));
                            if (UPDATE_STATE_MP.OK == ret) {

                            } else {
                                return ret;
                            }
                        } while (remainingLength / serverNewCmdDataLen >= 1);
                        // Sends the bytes short of a full segment, if any, with their own
                        // four-character length.
                        if (upgradeIndex < upgradeLength) {
                            int lastDataLen = upgradeLength - upgradeIndex;
                            maxByteLength = Integer.toHexString(lastDataLen);
                            while (maxByteLength.length() < 4) {
                                maxByteLength = "0" + maxByteLength;
                            }
                            value2 = new byte[lastDataLen];
                            try {
                                System.arraycopy(upgradeData, upgradeIndex, value2, 0,
                                        lastDataLen);
                            } catch (Exception ex) {
                                if (ex instanceof ArrayIndexOutOfBoundsException) {

                                }
                            }
                            upgradeIndex += lastDataLen;
                            remainingLength -= lastDataLen;
                            ret = sendMpCommand(5, "0003" + maxByteLength + Util.byteArray2Hex(value2));
                            if (UPDATE_STATE_MP.OK == ret) {

                            } else {
                                return ret;
                            }
                        }
                        Tip.d("MP 下载完成：" + remainingLength);
                        // The end commands run only when remainingLength is exactly 0; any other
                        // count, such as a negative one after a first segment larger than the data
                        // left, reaches the FAIL at the bottom.
                        if (remainingLength == 0) {
                            Tip.d("下载MCU数据完毕");
                            ret = sendMpCommand(5, "0122");
                            if (UPDATE_STATE_MP.OK == ret) {
                                Tip.d("下载完成");
                                return sendMpCommand(5, "0004");
                            }
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                } else {
                    return ret;
                }
            } else {
                return ret;
            }
        } else {
            return ret;
        }
        Tip.d("The length is not correct, please check");
        return UPDATE_STATE_MP.FAIL;
    }

    /**
     * Frames the hex payload as a 0x21/0x92 command, waits through receiveResponse(20), which
     * allows 20 + sleepSeconds seconds, and maps data byte 2 of the reply. A reply with more than
     * 3 data bytes also updates maxSegmentSize.
     */
    private UPDATE_STATE_MP sendMpCommand(int timeout, String hexStr) {
        PosCommand command;
        command = new PosCommand(0x21, 0x92, 5, Util.HexStringToByteArray(hexStr));
        Tip.i("write:" + Util.byteArray2Hex(command.toBytes()));
        setCommand(command);
        PosResponse validResponse = receiveResponse(20);
        if (validResponse == null)
            return UPDATE_STATE_MP.FAIL;
        mpResponseCode = Util.byteArray2Hex(validResponse.getData(0, 2));
        UPDATE_STATE_MP ret = parseMpCode(Util.byteArrayToInt(validResponse.getData(2, 1)));
        if (3 < validResponse.getDataLength()) {
            maxSegmentSize = Util.byteArrayToInt(validResponse.getData(3, 4));
        }
        return ret;
    }

    /**
     * Codes 0 to 6 give OK through UPGRADE_NOT_FINISH in order; any other code is logged and gives
     * FAIL.
     */
    private UPDATE_STATE_MP parseMpCode(int code) {
        switch (code) {
            case 0:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.OK);
                return UPDATE_STATE_MP.OK;
            case 1:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.CMD_ERROR);
                return UPDATE_STATE_MP.CMD_ERROR;
            case 2:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.SIGNATURE_ERROR);
                return UPDATE_STATE_MP.SIGNATURE_ERROR;
            case 3:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.FRAME_LENGTH_ERROR);
                return UPDATE_STATE_MP.FRAME_LENGTH_ERROR;
            case 4:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.DATA_FORMAT_ERROR);
                return UPDATE_STATE_MP.DATA_FORMAT_ERROR;
            case 5:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.WRITE_VALUE_ERROR);
                return UPDATE_STATE_MP.WRITE_VALUE_ERROR;
            case 6:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + UPDATE_STATE_MP.UPGRADE_NOT_FINISH);
                return UPDATE_STATE_MP.UPGRADE_NOT_FINISH;
            default:
                Tip.d("MP Upgrade:" + mpResponseCode + " " + code);
                return UPDATE_STATE_MP.FAIL;
        }
    }

    /**
     * Truncated percentage from float division: an index of 512 in a 2048-byte image gives 25. An
     * empty image gives 0 rather than dividing by zero.
     */
    protected int getUpgradeProgress() {
        if (upgradeLength == 0)
            return 0;
        return (int) (((float) upgradeIndex / upgradeLength) * 100);
    }

    /*****************************************upgradeFirmware***********************************************************/

    public int getUpdateTimeout() {
        return updateTimeout;
    }

    public void setUpdateTimeout(int updateTimeout) {
        this.updateTimeout = updateTimeout;
    }

    /**
     * Same wait as receiveCommand, but unsynchronized and without the cancelled flag. On a timeout
     * or quit it returns an empty array after join, which has no limit and so lasts until the
     * reader's readRawBytes returns. Otherwise it returns receivedBytes, which is empty when the
     * read found nothing or decryption failed. An argument of 0 never times out.
     */
    public byte[] receiveUpgradeBytes(int timeout) {
        byte[] cmd = new byte[0];
        reset();
        PacketReceiver task = new PacketReceiver();
        task.start();
        timeout *= 1000;
        while (!packetReady) {
            timeout--;
            sleepMs(1);
            if (timeout != 0 && !isNeedQuit()) {
                continue;
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout");
            setNeedQuit(true);
            task.interrupt();
            try {
                task.join();
            } catch (InterruptedException ex) {
            }

            Tip.d("[Vpos] receiveUpgradeData: timeout end");
            return cmd;

        }
        return receivedBytes;
    }

    /**
     * The timeout is in seconds and may be fractional: 0.2 gives 200 polling steps of at least 1
     * ms each.
     */
    public synchronized byte[] receiveUpgradeData(double timeout) {
        byte[] cmd = new byte[0];
        reset();
        PacketReceiver task = new PacketReceiver();
        task.start();
        int time = (int) (timeout * 1000);
        while (!packetReady) {
            time--;
            sleepMs(1);
            if (time != 0 && !isNeedQuit()) {
                continue;
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout");
            setNeedQuit(true);
            task.interrupt();
            try {
                task.join();
            } catch (InterruptedException ex) {
            }

            Tip.d("[Vpos] receiveUpgradeData: timeout end");
            return cmd;

        }
        return receivedBytes;
    }

    public void setMposListener(MPOSService mposListener) {
        this.mposListener = mposListener;
    }

    public void setFingerPrintListener(DspFingerPrint fingerPrintListener) {
        this.fingerPrintListener = fingerPrintListener;
    }

    public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
        this.btConnType = btConnType;
    }

    /**
     * Returns length bytes from offset of the raw reply, clamped to what arrived. With 10 bytes
     * received, offset 4 and length 10 give 6 bytes. A reply that ends before offset, like a
     * timeout, gives an empty array.
     */
    protected byte[] receiveUpgradeSlice(int timeout, int offset, int length) {
        byte[] cmd = new byte[0];
        reset();
        PacketReceiver task = new PacketReceiver();
        task.start();
        timeout *= 1000;
        while (!packetReady) {
            timeout--;
            sleepMs(1);
            if (timeout != 0 && !isNeedQuit()) {
                continue;
            }
            Tip.d("[Vpos] receiveUpgradeData: timeout");
            setNeedQuit(true);
            task.interrupt();
            try {
                task.join();
            } catch (InterruptedException ex) {
            }

            Tip.d("[Vpos] receiveUpgradeData: timeout end");
            return cmd;

        }
        // An offset equal to the reply length passes this test and produces a zero-length copy
        // below.
        if (offset > receivedBytes.length) {
            return cmd;
        }
        if ((offset + length) > receivedBytes.length) {
            length = receivedBytes.length - offset;
        }
        byte[] temp = new byte[length];
        System.arraycopy(receivedBytes, offset, temp, 0, length);
        return temp;
    }

    /**
     * Seconds paused once before the first 0x11 record over a non-USB link; written only by
     * setSleepSeconds.
     */
    private int upgradeDelay = 0;

    /**
     * Sets the upgrade delay in seconds, not the sleepSeconds margin that receiveResponse adds.
     */
    void setSleepSeconds(int i) {
        upgradeDelay = i;
    }

    /**
     * Whether the audio transport adjusts the phone's volume while it plays.
     */
    protected boolean audioControl = true;

    protected void setAudioControl(boolean flag) {
        audioControl = flag;
    }

    protected boolean getAudioControl() {
        return audioControl;
    }

}
