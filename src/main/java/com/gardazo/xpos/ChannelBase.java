/*
 * Exchanges requests and replies over a byte channel whose transport a subclass supplies through
 * the abstract methods. sendCommand writes a PosCommand's bytes. receiveResponse waits for each
 * reply packet by running one blocking read on a helper thread while polling in 1 ms steps. It
 * then follows the device's continuation protocol: while replies ask for more time it sends
 * continue-read requests, and while replies carry command id 0x36 it fetches further chunks and
 * joins them into one result packet. The packet, the received, quit and CRC flags are fields
 * shared by the caller and the reader thread, and they are reset at the start of each receive.
 */
package com.gardazo.xpos;

import java.util.Arrays;

public abstract class ChannelBase {
    public abstract boolean open();                  // open channel

    public abstract void close();                    // close channel

    public abstract byte[] read();                   // channel read

    public abstract void write(byte[] data);         // channel write

    protected abstract boolean isFrameMode();

    protected abstract void setFrameMode(boolean update);

    protected abstract void setAddress(String address);

    protected abstract String getAddress();

    protected abstract boolean isOpen();

    protected abstract void destroy();

    protected abstract void setWriteState(boolean isWrite);

    private static final int DEFAULT = 0x00;
    private static final int CMD_ACK = 0x01;

    // 0x20~0x2F Packet types
    private static final int RESET = 0x20;
    private static final int CMD_WAIT_RESPONSE = 0x21;
    private static final int CMD_CONTINUE_READ = 0x22;
    /**
     * Command id of a reply that means the device needs more time; receiveResponse answers it with
     * CMD_CONTINUE_READ.
     */
    private static final int CMD_WAIT_MORE = 0x23;
    /**
     * Command id given to the packet that receiveResponse assembles from 0x36 chunks.
     */
    private static final int RETURN_RESULT = 0x24;
    private static final int TIME_OUT = 0x25;
    private static final int CMD_ABORT = 0x26;
    private static final int CMD_STATUS = 0x27;
    private static final int CMD_LOAD = 0x28;
    private static final int CMD_END = 0x29;

    /**
     * Set by the reader thread once readPacket returns; volatile so the polling loop in
     * receiveCommand sees the change.
     */
    private volatile boolean packetReceived = false;

    private boolean crcError = false;
    /**
     * Stops the polling loops when set from another thread; receiveCommand also sets it on timeout
     * to end its reader.
     */
    private volatile boolean needQuit = false;
    /**
     * Added to the caller's delay, e.g. receiveResponse(30) waits up to 35 seconds for the first
     * packet.
     */
    private int extraWaitSeconds = 5;
    /**
     * Resets the per-receive state before a new reader thread starts, so a leftover packet or quit
     * request cannot end the new wait.
     */
    private void clear() {
        setNeedQuit(false);
        packet = null;
        setCrcError(false);
        packetReceived = false;
    }

    public boolean getCrcError() {
        return this.crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    private int timeout = 10; // unit seconds

    public int getTimeout() {
        return this.timeout;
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

    /**
     * Does one blocking read on its own thread. If read or packet parsing throws, packetReceived
     * stays false and the caller waits out its full delay.
     */
    private class PacketReader implements Runnable {
        @Override
        public void run() {
            System.out.println("run========");
            try {
                packet = readPacket();
                packetReceived = true;
                System.out.println("p" + packet + " receivePacketOk:" + packetReceived);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Packet readPacket() {
        Packet packet = null;
        byte bytes[] = read();
        packet = new Packet(bytes);
        return packet;
    }

    /**
     * Written by the reader thread, and by receiveResponse when it builds the combined result.
     */
    private volatile Packet packet = null;

    private void sendBytes(byte[] b) {
        write(b);
    }

    /**
     * send PosCommand
     *
     * @param command
     */
    public void sendCommand(PosCommand command) {
        sendBytes(command.getBytes());
    }

    /**
     * Waits for delay*1000 sleeps of at least 1 ms each, so the real wait is at least delay
     * seconds. Returns null on timeout, on quit, on an empty packet, or on a bad CRC, in which
     * case crcError is set.
     */
    private PosResponse receiveCommand(int delay) {
        System.out.println("receiveCommand");
        PosResponse uc = null;
        clear();
        Thread t = new Thread(new PacketReader());
        t.start();
        int msLeft = delay * 1000;
        do {
            if (packetReceived) {
                if (this.packet != null && this.packet.getBytes().length != 0) {

                    if (this.packet.isCrcValid()) {
                        uc = new PosResponse(packet);
                        setCrcError(false);
                    } else {
                        setCrcError(true);
                    }

                    System.out.println("uc:" + uc);
                    return uc;
                }
                System.out.println("pppp");
                return uc;
            }
            msLeft--;
            sleepMillis(1);

        } while (msLeft != 0 && !isNeedQuit());
        System.out.println("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + msLeft);
        // needQuit is set before interrupting the reader. join then blocks until the reader thread
        // has returned, which depends on read() ending.
        setNeedQuit(true);
        t.interrupt();
        try {
            t.join(); // (Wait) the thread to terminate.
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        t = null;
        System.out.println("--------------receiveCommand-----------");
        return uc;
    }

    public PosResponse receiveResponse(int delay) {
        System.out.println("receiveCommandWaitResult" + delay);
        PosResponse uc = null;
        try {

            uc = receiveCommand(delay + this.extraWaitSeconds);
            if(null == uc && uc == null){
                return uc;
            }
            setNeedQuit(false);
            // Each pass counts down once and sleeps 1 ms, but each pass also includes a full
            // receiveCommand wait. This budget therefore limits the number of passes, not the
            // elapsed time.
            int msLeft = (delay + this.extraWaitSeconds) * 1000;

            while (uc.getCommandId() == CMD_WAIT_MORE) {
                msLeft--;
                sleepMillis(1);

                if (msLeft == 0) {
                    uc = null;
                    break;
                }
                if (isNeedQuit()) {
                    uc = null;
                    break;
                }
                PosCommand command = new PosCommand(CMD_CONTINUE_READ, 0, 0, 0x0F);

                sendCommand(command);

                uc = null;
                uc = receiveCommand(13 + this.extraWaitSeconds);
                if (uc == null) {
                    // no response data: ask once more with a short timeout
                    sendCommand(new PosCommand(CMD_CONTINUE_READ, 0, 0, 0x02));

                    uc = null;
                    uc = receiveCommand(2);
                    // The loop ends after this retry whether or not the short retry was answered.
                    break;
                }
            }
            // A 0x36 reply means more data follows. Every reply's payload, including the final one
            // with another command id, is appended until such a final reply arrives.
            if (uc != null && uc.getCommandId() == 0x36) {
                // The code and sub-code of the first chunk label the combined packet.
                int ic = uc.getCmdCode();
                int su = uc.getCmdSubCode();
                // Starts at 20480 bytes; ensureCapacity grows it as later chunks arrive.
                byte[] paras = new byte[1024 * 20];

                int offset = 0;
                System.arraycopy(uc.getBytes(0, uc.length()), 0, paras, offset, uc.length());
                offset += uc.length();
                System.out.println("Vpos: read>>: " + Util.byteArray2Hex(uc.getBytes(0, uc.length())));
                // 15000 passes, again a count of loop passes rather than milliseconds.
                msLeft = 1000 * 15;
                while (uc.getCommandId() == 0x36) {
                    msLeft--;
                    sleepMillis(1);

                    if (msLeft == 0) {
                        uc = null;
                        break;
                    }
                    if (isNeedQuit()) {
                        uc = null;
                        break;
                    }
                    PosCommand command = new PosCommand(0x36, 0x00, 0x00, 0x0F);
                    sendCommand(command);

                    uc = null;
                    uc = receiveCommand(15 + this.extraWaitSeconds);
                    if (uc != null) {
                        paras = ensureCapacity(paras, offset + uc.length());
                        System.arraycopy(uc.getBytes(0, uc.length()), 0, paras, offset, uc.length());
                        offset += uc.length();
                    } else {
                        break;
                    }
                }
                // A timeout or quit during the chunks leaves uc null, so null is returned instead
                // of a partial result.
                if (uc != null) {
                    byte[] out = new byte[offset];
                    System.arraycopy(paras, 0, out, 0, offset);

                    // The joined data is wrapped as a RETURN_RESULT packet with a recomputed CRC,
                    // so the caller receives one ordinary response.
                    packet = new Packet(offset);
                    packet.setCommandId((byte) RETURN_RESULT);
                    packet.setCmd((byte) ic);
                    packet.setSubCmd((byte) su);
                    packet.setTimeout((byte) 0x0F);
                    packet.setData(out);
                    packet.updateCrc();

                    uc = new PosResponse(packet);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uc;
    }

    /**
     * Grows to at least double the size, e.g. a 20480-byte buffer that needs 20500 bytes becomes
     * 40960, so repeated chunks cause few copies.
     */
    private static byte[] ensureCapacity(byte[] buf, int needed) {
        if (needed <= buf.length) {
            return buf;
        }
        return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
    }

    /**
     * An interruption is printed and swallowed, and sleep clears the interrupt flag, so the
     * polling loops keep running.
     */
    private static void sleepMillis(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
