/*
 * Carries command packets between the POS service and a Bluetooth device through a
 * BluetoothAdapterBridge. initialize builds the adapter and setDeviceAddress stores the target.
 * open registers this object as data receiver and connects; it optionally waits out bonding,
 * reporting to the QPOSService from setService, then polls until the link is up. write empties the
 * receive buffer and sends, and onDataReceived appends incoming bytes. read polls the buffer until
 * one complete reply is present: a checksummed 'D''P' frame while isUpdating() is true, or an 'M'
 * length-prefixed packet otherwise. read yields data only after a write that actually sent.
 */
package com.gardazo.xpos;

import android.content.Context;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge.BridgeListener;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridgeDevice;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridgeDevice.BondStatus;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridgeDevice.ConnectStatus;

/**
 * One instance is shared through getInstance. onDataReceived and onReceiveEnd synchronize on it,
 * while the polling loops in read rely on the volatile length.
 */
public class VPosBluetooth_VER2 extends PacketTransport implements BridgeListener {
    /**
     * Capacity of the receive buffer; onDataReceived drops any chunk that would push the stored
     * length past it.
     */
    private static final int BUFFER_SIZE = 10240;
    /**
     * Singleton slot filled lazily by getInstance; clearInstance empties it so the next
     * getInstance builds a fresh transport with default fields.
     */
    private static VPosBluetooth_VER2 instance = null;
    /**
     * Set by open: true once bonding reaches STATE_BONDED, or at once when auto-bond is off; reset
     * to false at the start of each bonding attempt.
     */
    private boolean isBonded = false;
    /**
     * True only after open sees the device connected. It gates write and decides whether open
     * registers the data receiver, and whether close or setDeviceAddress unregisters it.
     */
    private boolean isOpen = false;
    /**
     * Cleared at the start of each write and set only after a send, so read returns an empty array
     * unless the last write went out.
     */
    private boolean isWriting = false;
    private BluetoothAdapterBridge mAdapter = null;
    /**
     * Passed to the adapter's setAutoBond before connecting; when true, open blocks on the bond
     * state before waiting for the connection.
     */
    private boolean mBond = true;
    /**
     * Passed to connectDevice and used as the wait limit in seconds (value times 100 polls of 10
     * ms). open sets it to 30 just before its wait loop, so later connectDevice calls receive 30.
     */
    private int mConnectTimeout = 20;
    private Context mContext;
    private String mDeviceName = "";
    private BluetoothBridgeDevice mSelectedDevice = null;
    /**
     * Marks a connect request in flight. It is cleared when the adapter is disabled or
     * connectDevice returns false, which makes open skip bonding and the wait and go straight to
     * cleanup.
     */
    private boolean openPending = false;
    /**
     * Lock for the isOpen and openPending updates done in open and close.
     */
    private Object obj = new Object();
    private QPOSService pos;
    private boolean ready = true;

    /**
     * open calls the bonding callbacks on this service whenever auto-bond is on, so it must be set
     * before such an open.
     */
    protected void setService(QPOSService mPos) {
        this.pos = mPos;
    }

    @Override
    protected boolean initialize(Context mContext) {
        if (this.mAdapter == null) {
            try {
                this.mAdapter = new BluetoothAdapterBridge(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.mContext = mContext;
        return true;
    }

    protected void setAutoBond(boolean mBond) {
        this.mBond = mBond;
    }

    protected boolean isBonded() {
        return this.isBonded;
    }

    protected boolean isAutoBond() {
        return this.mBond;
    }

    protected void setConnectTimeout(int timeout) {
        this.mConnectTimeout = timeout;
    }

    protected int getConnectTimeout() {
        return this.mConnectTimeout;
    }

    /**
     * Only the static slot is cleared; an instance already held elsewhere keeps its adapter and
     * connection.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isOpen() {
        if (this.mSelectedDevice != null) {
            if (this.mSelectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED || !this.mSelectedDevice.isConnected()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected String getDeviceName() {
        return this.mDeviceName;
    }

    /**
     * Waits 100 ms before and 300 ms after asking the adapter to disconnect. It drops
     * mSelectedDevice so the next open builds a new device from the stored address, and does
     * nothing when the adapter or device is null.
     */
    private void disconnectBt() {
        DebugLog.info(">>>>>>>>>>>>disconnectbt");
        if (this.mAdapter != null) {
            if (this.mSelectedDevice != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.mAdapter.disconnectDevice(this.mSelectedDevice);
                DebugLog.info("disconnect bt success ");
                this.mSelectedDevice = null;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private VPosBluetooth_VER2() {
    }

    public static VPosBluetooth_VER2 getInstance() {
        if (instance == null) {
            instance = new VPosBluetooth_VER2();
        }
        return instance;
    }

    @Override
    protected void setDeviceAddress(String address) {
        if (address != null && !"".equals(address)) {
            this.isOpen = false;
            disconnectBt();
            this.mDeviceName = address;
        } else {
            this.mDeviceName = "";
            try {
                if (this.mAdapter != null) {
                    if (this.isOpen) {
                        this.mAdapter.unregisterDataReceiver(this);
                    }
                    this.isOpen = false;
                    disconnectBt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both paths end with no selected device, so the next open creates one from the new
        // address.
        this.mSelectedDevice = null;
    }

    @Override
    public boolean open() {
        setReceiver2(false);
        DebugLog.debug("VPosBluetooth_IVT: open: " + this.isOpen);
        // Fails without touching the adapter when no address was set or initialize has not created
        // an adapter.
        if (getDeviceName() == null || "".equals(getDeviceName())) {
            DebugLog.info("VPosBluetooth_IVT: bluetooth address is null");
            return false;
        } else if (this.mAdapter == null) {
            DebugLog.info("VPosBluetooth_IVT: mAdapter is null");
            return false;
        } else {
            if (this.mSelectedDevice == null) {
                this.mSelectedDevice = BluetoothBridgeDevice.createDevice(this.mDeviceName);
            }
            DebugLog.info("VPosBluetooth_IVT: open state isOpen : " + this.isOpen + " ,mSelectedDevice.isConnected(): " + this.mSelectedDevice.isConnected());
            // Registration happens only when the isOpen field is false, so an already-open
            // transport is not registered twice.
            if (!this.isOpen) {
                DebugLog.info("VPosBluetooth_IVT: ___________registerDataReceiver");
                this.mAdapter.registerDataReceiver(this);
            }
            // A device already connected skips connecting entirely and jumps to the final return
            // true.
            if (this.mSelectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED || !this.mSelectedDevice.isConnected()) {
                synchronized (this.obj) {
                    this.isOpen = false;
                    this.openPending = true;
                }
                // With Bluetooth disabled no connect is attempted and openPending is cleared, so
                // the call falls through to cleanup and returns false.
                if (this.mAdapter.isEnabled()) {
                    this.mAdapter.setAutoBond(this.mBond);
                    boolean isValid = this.mAdapter.connectDevice(this.mSelectedDevice, this.mConnectTimeout);
                    if (!isValid) {
                        synchronized (this.obj) {
                            this.openPending = false;
                        }
                    }
                } else {
                    synchronized (this.obj) {
                        this.openPending = false;
                    }
                }
                if (this.openPending) {
                    boolean isBonding = false;
                    boolean neededQuit = false;
                    this.isBonded = false;
                    // The bond loop reads the bond status repeatedly with no pause. It reports
                    // bonding once and ends on bonded, failed, timed out or none, and none is
                    // reported as a failure.
                    if (this.mBond) {
                        // poll the bond state until it settles or the caller asks to quit
                        while (!neededQuit) {
                            if (this.mSelectedDevice.getBondStatus() == BondStatus.STATE_BONDING) {
                                if (!isBonding) {
                                    this.pos.onBluetoothBonding();
                                    isBonding = true;
                                }
                            } else if (this.mSelectedDevice.getBondStatus() == BondStatus.STATE_BONDED) {
                                this.isBonded = true;
                                neededQuit = true;
                                this.pos.onBluetoothBonded();
                            } else if (this.mSelectedDevice.getBondStatus() == BondStatus.STATE_BONDFAILED) {
                                neededQuit = true;
                                this.pos.onBluetoothBondFailed();
                            } else if (this.mSelectedDevice.getBondStatus() == BondStatus.STATE_BOND_OVERTIME) {
                                neededQuit = true;
                                this.pos.onBluetoothBondTimeout();
                            } else if (this.mSelectedDevice.getBondStatus() == BondStatus.STATE_BONDNONE) {
                                neededQuit = true;
                                this.pos.onBluetoothBondFailed();
                            }
                            // isNeedQuit() is consulted only while bonding is unresolved; a quit
                            // cancels the bond on the adapter, and the status check below then
                            // fails the open.
                            if (!neededQuit && isNeedQuit()) {
                                this.mAdapter.cancelBond();
                                break;
                            }
                        }
                        DebugLog.info("mSelectedDevice.getBondStatus(): " + this.mSelectedDevice.getBondStatus());
                        // Any final status other than STATE_BONDED, including after a quit,
                        // unregisters, disconnects and returns false without reaching the connect
                        // wait.
                        if (this.mSelectedDevice.getBondStatus() != BondStatus.STATE_BONDED) {
                            this.isOpen = false;
                            this.mAdapter.unregisterDataReceiver(this);
                            disconnectBt();
                            return false;
                        }
                    } else {
                        this.isBonded = true;
                    }
                    long connectStartTime = System.currentTimeMillis();
                    int nTimes = 0;
                    DebugLog.verbose("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + this.mSelectedDevice.getConnectStatus());
                    int conuntTime = 0;
                    setReceiver2(false);
                    // Fixes the wait limit at 30 for the loop below, whatever value
                    // setConnectTimeout stored.
                    this.mConnectTimeout = 30;
                    while (true) {
                        if (isNeedQuit()) {
                            this.isOpen = false;
                            break;
                        }
                        // one reconnect attempt after a failed connection
                        if (this.mSelectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTFAILED) {
                            DebugLog.verbose("connect status =  " + this.mSelectedDevice.getConnectStatus());
                            // The poll count restarts at each failure, so the full wait is
                            // available again after the single reconnect; a second CONNECTFAILED
                            // after that reconnect ends the wait as a failure.
                            conuntTime = 0;
                            if (nTimes == 1) {
                                this.isOpen = false;
                                break;
                            }
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            this.mAdapter.reconnectDevice(this.mSelectedDevice);
                            nTimes++;
                        }
                        // Success needs both the CONNECTED status and isConnected(); the loop then
                        // pauses 200 ms before leaving.
                        if (this.mSelectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED && this.mSelectedDevice.isConnected()) {
                            DebugLog.debug(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - connectStartTime));
                            this.isOpen = true;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e22) {
                                e22.printStackTrace();
                            }
                            break;
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e222) {
                                e222.printStackTrace();
                            }
                            // The count is compared before it advances: with a limit of 30 the
                            // loop breaks when the count reaches 3000, after 3001 pauses of 10 ms,
                            // about 30 s.
                            int i = conuntTime + 1;
                            if (conuntTime >= this.mConnectTimeout * 100) {
                                this.isOpen = false;
                                break;
                            }
                            conuntTime = i;
                        }
                    }
                    DebugLog.verbose(">>>>>connect end status =  " + this.mSelectedDevice.getConnectStatus());
                }
                // Every path that leaves isOpen false, including a quit or timeout, unregisters
                // the receiver and disconnects here.
                if (this.mAdapter != null && !this.isOpen) {
                    DebugLog.info("VPosBluetooth_IVT:  is not open");
                    this.mAdapter.unregisterDataReceiver(this);
                    disconnectBt();
                }
                return this.isOpen;
            }
            // Reached only when the device was already connected on entry.
            DebugLog.info("VPosBluetooth_IVT: is connet----------------------");
            this.isOpen = true;
            return true;
        }
    }

    @Override
    public void close() {
        DebugLog.debug("VPosBluetooth_IVT: close isOpen: " + this.isOpen);
        setReceiver2(true);
        if (this.mAdapter != null && this.isOpen) {
            this.mAdapter.unregisterDataReceiver(this);
            synchronized (this.obj) {
                this.isOpen = false;
            }
        }
        synchronized (this.obj) {
            this.isOpen = false;
        }
    }

    /**
     * Shared receive buffer: onDataReceived appends at bufferLength, write clears it through
     * onReceiveEnd, and both readers parse from index 0 without removing bytes.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * volatile so the read loops, which are not synchronized, see lengths stored by
     * onDataReceived.
     */
    private volatile int bufferLength = 0;

    @Override
    protected synchronized void onReceiveEnd() {
        this.bufferLength = 0;
        for (int i = 0; i < 4; i++) {
            this.buffer[i] = (byte) 0;
        }
    }

    /**
     * Polls the buffer for a whole 'M' packet and returns a copy of exactly that many bytes. It
     * returns an empty array if nothing was written, or if the device reports neither CONNECTED
     * status nor isConnected(). The same happens when the first byte is not 'M', more bytes arrive
     * than announced, a quit is requested or an exception occurs.
     */
    private byte[] readData() {
        byte[] b1 = new byte[0];
        try {
            if (!this.isWriting) {
                return b1;
            }
            int need_read_len = 0;
            int old_len = 0;
            do {
                if (this.mAdapter == null || this.mSelectedDevice == null
                        || this.mSelectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED && !this.mSelectedDevice.isConnected()) {
                    DebugLog.info("VPosBluetooth_IVT: read >> is not connected");
                    return b1;
                }
                int len = this.bufferLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(this.buffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // packet starts with 'M' and a two-byte length; total size is length + 4
                if (len > 3) {
                    if (this.buffer[0] != (byte) 77) {
                        return b1;
                    }
                    // The length is big-endian in bytes 1 and 2, and only the low byte is
                    // corrected for Java's signed bytes (0x90 reads as -112, becoming 144). For
                    // bytes 0x01 and 0x2C the total is 44 + 256 + 4 = 304 bytes.
                    need_read_len = this.buffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += this.buffer[1] * 256;
                    need_read_len += 4;
                    // An exact match returns the packet; fewer bytes keep the loop polling without
                    // a pause.
                    if (need_read_len == len) {
                        b1 = new byte[len];
                        System.arraycopy(this.buffer, 0, b1, 0, len);
                        return b1;
                    }
                    // More bytes than the header announces are treated as a bad reply.
                    if (need_read_len < len) {
                        return b1;
                    }
                }
            } while (!isNeedQuit());
            DebugLog.debug("VPosBluetooth_IVT: read >> isNeedQuit");
            b1 = new byte[0];
        } catch (Exception e) {
            b1 = new byte[0];
            e.printStackTrace();
        }
        return b1;
    }

    /**
     * Used while isUpdating() is true. Polls the buffer until a whole frame is present, checks its
     * header and XOR checksum, and returns the frame. Any mismatch, quit request, lost connection
     * or exception gives an empty array.
     */
    private byte[] readFramed() {
        byte[] b1 = new byte[0];
        try {
            if (!this.isWriting) {
                DebugLog.info("Read:!isWrite");
                return b1;
            }
            byte[] buf = new byte[2];
            int len = 0;
            // Unlike readData, this loop keeps going while either the CONNECTED status or
            // isConnected() holds.
            while (this.mAdapter != null && this.mSelectedDevice != null && (this.mSelectedDevice.getConnectStatus() == ConnectStatus.STATUS_CONNECTED || this.mSelectedDevice.isConnected())) {
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // frame: 'D' 'P' header, payload length at offset 4, XOR checksum at offset 11
                if (this.bufferLength >= 6) {
                    if (this.buffer[0] != (byte) 68) {
                        DebugLog.info("head[0] != 'D'");
                        return new byte[0];
                    } else if (this.buffer[1] != (byte) 80) {
                        DebugLog.info("head[1] != 'P'");
                        return new byte[0];
                    } else {
                        int position = 4;
                        int count = 0;
                        while (count < buf.length) {
                            if (isNeedQuit()) {
                                DebugLog.info("超时超时超时超时超时6");
                                return new byte[0];
                            }
                            buf[count] = this.buffer[position++];
                            count++;
                        }
                        // len keeps its value across passes, so once six bytes have arrived only
                        // the frame size is still awaited; ByteUtil.bytesToInt decodes it from the
                        // bytes at offsets 4 and 5.
                        len = ByteUtil.bytesToInt(buf);
                    }
                }
                // While fewer than six bytes are in, len is still 0, so this waits for at least 12
                // bytes; otherwise at least 13 must arrive before the size is compared.
                if (this.bufferLength >= 13 || len == 0) {
                    // A frame is payload length plus 12 bytes; a length of 20 needs 32 bytes.
                    if (this.bufferLength >= len + 12) {
                        byte[] pack = new byte[(len + 12)];
                        System.arraycopy(this.buffer, 0, pack, 0, len + 12);
                        DebugLog.info("Read: " + ByteUtil.toHexString(pack));
                        // For a frame whose other bytes XOR to 0x5A, byte 11 must be 0x5A to pass.
                        byte crc = 0;
                        for (int i3 = 0; i3 < pack.length; i3++) {
                            if (i3 != 11) {
                                crc ^= pack[i3];
                            }
                        }
                        DebugLog.info("crc: " + crc + ", check: " + pack[11]);
                        if (crc != pack[11]) {
                            DebugLog.info("-------crc error------------- " + crc);
                            return new byte[0];
                        }
                        return pack;
                    }
                } else {
                    continue;
                }
            }
            DebugLog.info("VPosBluetooth_IVT: read >> is not connected");
            return b1;
        } catch (Exception e) {
            DebugLog.error("Read:" + e.toString());
            b1 = new byte[0];
            e.printStackTrace();
            return b1;
        }
    }

    /**
     * Chooses the reply format by isUpdating() at the time of each call.
     */
    @Override
    public byte[] read() {
        if (isUpdating()) {
            return readFramed();
        }
        return readData();
    }

    @Override
    public void write(byte[] output) {
        DebugLog.info(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (this.mSelectedDevice != null && this.mSelectedDevice.isConnected()));
        this.isWriting = false;
        if (this.isOpen) {
            // The buffer is emptied before the status check, so even a skipped send discards
            // earlier received bytes.
            onReceiveEnd();
            if (this.mSelectedDevice == null || this.mAdapter == null || this.mSelectedDevice.getConnectStatus() != ConnectStatus.STATUS_CONNECTED) {
                DebugLog.debug("VPosBluetooth_IVT: write error");
                return;
            }
            this.mAdapter.send(this.mSelectedDevice, output, output.length);
            this.isWriting = true;
            DebugLog.info("[write:" + ByteUtil.toHexString(output) + "]");
            return;
        }
        DebugLog.debug("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
    }

    @Override
    public synchronized void onDataReceived(BluetoothBridgeDevice arg0, byte[] buffer, int len) {
        DebugLog.verbose("VPosBluetooth_IVT: onDataReceived>>len = " + len);
        if (this.bufferLength + len <= this.buffer.length) {
            System.arraycopy(buffer, 0, this.buffer, this.bufferLength, len);
            this.bufferLength += len;
        }
    }

    @Override
    protected void destroy() {
        if (this.mAdapter != null) {
            try {
                this.mAdapter.destroy();
            } catch (Exception e) {
            }
        }
        this.mAdapter = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }
}
