/*
 * Drives a Bluetooth link to a card reader through a BluetoothAdapterBridge and swaps
 * length-prefixed command frames over it. The caller first calls setContext, which builds the
 * adapter, then connect(address) to pick a device, then open. open registers this object as the
 * adapter's data receiver, waits for pairing when needBond is set, and polls until the link is up.
 * Each write clears the shared receive buffer and sends a command; the adapter calls
 * onDataReceived to append incoming bytes, and read polls that buffer until a whole frame is there
 * or the inherited timed-out flag is raised.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothAdapterBridge.DataReceiver;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothRemoteDevice;

public class BluetoothDevice2 extends ApduChannel implements DataReceiver {

    /**
     * open sends the pairing callbacks here and calls the service without a null check whenever
     * needBond is true, so it must be set before such an open.
     */
    protected void setService(QPOSService service) {
        this.service = service;
    }

    @Override
    protected void setWaitingReply(boolean waitingReply) {
        // The flag is stored as needBond. True makes open pass bonding to the adapter and wait for
        // pairing to finish; false skips that wait and marks the device bonded.
        this.needBond = waitingReply;
    }
    protected boolean isNeedBond() {
        return this.needBond;
    }


    @Override
    protected void setWaitTime(int waitingSeconds) {
        // open overwrites this with 30 once pairing is done, so every later open uses 30 whatever
        // was set here.
        this.timeoutSeconds = waitingSeconds;
    }

    @Override
    protected int getWaitTime() {
        return this.timeoutSeconds;
    }

    protected void clearInstance() {
        this.instance = null;
    }

    @Override
    protected String getAddress() {
        return this.address;
    }

    private static BluetoothDevice2 instance = null;

    private String address = "";

    /**
     * Set by open once the link is up and cleared by close or a failed open. It also decides
     * whether open calls registerReceiver and whether close unregisters.
     */
    private boolean isOpen = false;

    /**
     * True only after the last write reached the adapter. While it is false, read returns an empty
     * array at once instead of polling.
     */
    private boolean writeOk = false;

    private BluetoothRemoteDevice selectedDevice = null;

    private BluetoothAdapterBridge adapter = null;

    private boolean connecting = false;

    private Object lock = new Object();

    private boolean autoConnect = true;

    private QPOSService service;


    private int timeoutSeconds = 20;

    private boolean needBond = true;

    private boolean bonded = false;

    private Context mContext;

    /**
     * Does nothing without an adapter or a selected device. Otherwise it pauses 150 ms before the
     * disconnect call and 300 ms after it, and forgets the device.
     */
    private void resetState() {
        PosLog.logDebug(">>>>>>>>>>>>disconnectbt");
        if (this.adapter == null) {
            return;
        }
        if (this.selectedDevice != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.adapter.disconnect(this.selectedDevice);
            PosLog.logDebug("disconnect bt success ");
            this.selectedDevice = null;

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty address tears the link down: it unregisters if open, clears isOpen and
     * disconnects. Any other address disconnects the old device and stores the new one, and no
     * connection is made until open.
     */
    @Override
    protected void connect(String uuid) {
        if (uuid == null || "".equals(uuid)) {
            this.address = "";
            try {
                if (adapter != null) {
                    if (this.isOpen) {
                        adapter.unregisterReceiver(this);
                    }
                    isOpen = false;
                    resetState();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            selectedDevice = null;
            return;
        }

        resetState();

        this.address = uuid;
        selectedDevice = null;
    }

    private BluetoothDevice2() {
    }

    public static BluetoothDevice2 getInstance() {
        if (instance == null) {
            instance = new BluetoothDevice2();
        }
        return instance;
    }

    protected boolean isBonded() {
        return this.bonded;

    }

    /**
     * Returns true only when the link is confirmed within the wait. Every failure after
     * registration unregisters the receiver and disconnects before returning false.
     */
    @Override
    public boolean open() {
        setTimedOut(false);
        PosLog.logError("VPosBluetooth_2mode: open: " + this.isOpen);

        if (this.getAddress() == null || "".equals(this.getAddress())) {

            PosLog.logDebug("VPosBluetooth_2mode: bluetooth address is null");
            return false;
        }

        if (this.adapter == null) {
            PosLog.logDebug("VPosBluetooth_2mode: mAdapter is null");
            return false;
        }

        if (this.selectedDevice == null) {
            this.selectedDevice = BluetoothRemoteDevice.fromAddress(this.address);
        }


        PosLog.logDebug("VPosBluetooth_2mode: open state isOpen : " + this.isOpen + " ,mSelectedDevice.isConnected(): " + this.selectedDevice.isConnected());
        if (!this.isOpen) {
            adapter.registerReceiver(this);
        }

        // The bridge's connect status and the device's isConnected must both say connected; the
        // same pair is tested in the poll loop and in isOpen().
        if (this.selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectState.STATUS_CONNECTED && this.selectedDevice.isConnected()) {
            PosLog.logDebug("VPosBluetooth_2mode: is connet----------------------");
            this.isOpen = true;
            return true;
        }

        synchronized (this.lock) {
            this.isOpen = false;
            this.connecting = true;
        }


        if (adapter.isEnabled()) {
            this.adapter.setNeedBond(needBond);
            // A refused connectDevice, or a disabled adapter below, clears connecting. The whole
            // wait is then skipped and control falls to the cleanup at the end.
            if (!this.adapter.connectDevice(this.selectedDevice, timeoutSeconds)) {
                synchronized (this.lock) {
                    this.connecting = false;
                }
            }
        } else {
            synchronized (this.lock) {
                this.connecting = false;
            }
        }

        if (connecting) {

            bonded = false;
            int callBackTimes = 0;
            boolean flag = true;
            // Polls the bond status with no pause until it reaches a final state, which is
            // reported to the service once. onBluetoothBonding fires only on the first pass that
            // sees STATE_BONDING. If the timed-out flag is set meanwhile, for example by close,
            // pairing is cancelled.
            if (needBond) {
                while (flag) {
                    if (this.selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondState.STATE_BONDING) {
                        if (callBackTimes == 0) {
                            this.service.onBluetoothBonding();
                            callBackTimes = 1;
                        }
                    } else if (this.selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondState.STATE_BONDED) {
                        this.bonded = true;
                        this.service.onBluetoothBonded();
                        break;
                    } else if (this.selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondState.STATE_BONDFAILED) {

                        this.service.onBluetoothBondFailed();
                        break;
                    } else if (this.selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondState.STATE_BOND_OVERTIME) {

                        this.service.onBluetoothBondTimeout();
                        break;
                    } else if (this.selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondState.STATE_BONDNONE) {

                        this.service.onBluetoothBondFailed();
                        break;
                    }

                    if (this.isTimedOut()) {
                        this.adapter.cancelBond();
                        break;
                    }
                }

                PosLog.logDebug("mSelectedDevice.getBondStatus(): " + this.selectedDevice.getBondStatus());
                // Any result other than bonded, including a cancel by timeout, ends the open here.
                if (this.selectedDevice.getBondStatus() != BluetoothRemoteDevice.BondState.STATE_BONDED) {
                    this.isOpen = false;
                    adapter.unregisterReceiver(this);
                    resetState();
                    return false;
                }

            } else {

                this.bonded = true;

            }
            long startTime = System.currentTimeMillis();
            int connetcount = 0;
            int i = 0;
            PosLog.logInfo("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + this.selectedDevice.getConnectStatus());
            this.setTimedOut(false);

            // The loop runs up to timeoutSeconds*100 passes of about 10 ms each, so 30 gives
            // roughly 3000 passes, about 30 s. i is reset after a connect failure, so the retry
            // gets a full window.
            timeoutSeconds = 30;
            do {
                if (this.isTimedOut()) {
                    this.isOpen = false;
                    break;
                }
                // after a failed connect, retry once before giving up
                if (this.selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectState.STATUS_CONNECTFAILED) {

                    PosLog.logInfo("connect status =  " + this.selectedDevice.getConnectStatus());
                    i = 0;
                    // The first STATUS_CONNECTFAILED waits 1 s and calls reconnect; a second
                    // failure ends the loop with isOpen false.
                    if (connetcount == 1) {

                        isOpen = false;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    adapter.reconnect(this.selectedDevice);
                    connetcount += 1;
                }

                if (this.selectedDevice.isConnected() && this.selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectState.STATUS_CONNECTED) {
                    PosLog.logError(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - startTime));
                    this.isOpen = true;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (i++ < timeoutSeconds * 100);
            this.isOpen = false;
        }

        // Reached when the connect was refused, the adapter was off, the poll ran out or the retry
        // failed.
        if (this.adapter != null && isOpen == false) {
            adapter.unregisterReceiver(this);
            resetState();
        }

        return this.isOpen;
    }

    @Override
    public void close() {


        PosLog.logError("VPosBluetooth_IVT: close isOpen: " + this.isOpen);
        // Raising the timed-out flag first makes a read, bonding wait or connect poll running on
        // another thread stop at its next check. The device is not disconnected here.
        this.setTimedOut(true);
        if (adapter != null && this.isOpen) {
            adapter.unregisterReceiver(this);
            synchronized (lock) {
                this.isOpen = false;
            }
        }
        synchronized (lock) {
            this.isOpen = false;
        }
    }

    private static final int MAX_BUFFER = 10240;
    private byte[] buffer = new byte[MAX_BUFFER];
    private int bufferLen = 0;

    /**
     * Rewinds the buffer before each write. Zeroing the first 4 bytes removes an old 0x4D header,
     * so read cannot match the previous reply.
     */
    @Override
    protected void onReceiveFinished() {
        bufferLen = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * Busy-polls the buffer until it holds exactly one complete frame, the link drops or the
     * timed-out flag is set. A frame starts with 0x4D, bytes 1 and 2 give the payload length as
     * high and low byte, and 4 more bytes complete it. Every failure returns an empty array, never
     * null.
     */
    @Override
    public byte[] read() {
        try {

            byte[] result = new byte[0];

            if (!this.writeOk) {
                return result;
            }

            int len = 0;
            do {
                if (adapter == null
                        || this.selectedDevice == null
                        || !(this.selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectState.STATUS_CONNECTED || this.selectedDevice.isConnected())) {
                    PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
                    return result;
                }
                int lenBuffer = bufferLen;
                if (lenBuffer > 0 && lenBuffer != len) {
                    byte[] SUPPERbuffer = new byte[lenBuffer];
                    System.arraycopy(buffer, 0, SUPPERbuffer, 0, lenBuffer);
                }
                len = lenBuffer;
                if (len > 3) {
                    if (buffer[0] != 0x4D) {
                        return result;
                    }

                    // Byte 2 is signed, so adding 256 turns 0x80 from -128 into 128. Example: 4D
                    // 00 05 gives 5 + 4 = 9, so the frame is returned once exactly 9 bytes are
                    // buffered; fewer keeps polling, more returns empty.
                    int nLen = buffer[2];
                    if (nLen < 0)
                        nLen += 256;
                    nLen += buffer[1] * 256;
                    nLen += 4;

                    if (nLen == len) {
                        result = new byte[len];
                        System.arraycopy(buffer, 0, result, 0, len);
                        return result;
                    } else if (nLen > len) {
                        continue;
                    } else {
                        return result;
                    }
                }
            }
            while (!this.isTimedOut());

            PosLog.logError("VPosBluetooth_IVT: read >> isNeedQuit");
            result = new byte[0];
            return result;
        } catch (Exception e) {
            byte[] result = new byte[0];
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Clearing writeOk and the buffer before sending makes the next read parse only bytes that
     * arrive after this command. When the link is not open or not connected it returns with
     * writeOk false, so the following read returns empty.
     */
    @Override
    public void write(byte[] bytCmd) {
        PosLog.logDebug(">>>>>>>>>>>>>>>>.VPosBluetooth_2mode write: " + (selectedDevice != null && selectedDevice.isConnected()));
        this.writeOk = false;
        if (!this.isOpen) {
            return;
        }
        onReceiveFinished();
        if (selectedDevice == null || adapter == null || this.selectedDevice.getConnectStatus() != BluetoothRemoteDevice.ConnectState.STATUS_CONNECTED) {
            PosLog.logError("VPosBluetooth_IVT: write error");
            return;
        }

        adapter.write(this.selectedDevice, bytCmd, bytCmd.length);
        this.writeOk = true;
        return;
    }

    /**
     * Called by the adapter while this object is registered, appending at bufferLen. A chunk that
     * would push the total past 10240 bytes is dropped whole, not truncated.
     */
    @Override
    public void onDataReceived(BluetoothRemoteDevice device, byte[] buffer, int len) {
        if (this.bufferLen + len <= MAX_BUFFER) {
            System.arraycopy(buffer, 0, this.buffer, this.bufferLen, len);
            this.bufferLen += len;
        }
    }

    /**
     * Builds the adapter only when none exists, that is on the first call or the first after
     * destroy. It returns false if the bridge constructor throws.
     */
    @Override
    protected boolean setContext(Context context) {
        if (this.adapter == null) {
            try {
                this.adapter = new BluetoothAdapterBridge(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        this.mContext = context;
        return true;
    }

    /**
     * Reports the live device state rather than the isOpen field, so it is false whenever no
     * device is selected.
     */
    @Override
    protected boolean isOpen() {
        if (this.selectedDevice != null) {
            if (this.selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectState.STATUS_CONNECTED
                    && this.selectedDevice.isConnected()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Nulls the adapter, so open fails until setContext builds a new one. Exceptions from the
     * bridge's destroy are ignored, then it waits 500 ms.
     */
    @Override
    protected void destroy() {

        if (this.adapter != null) {
            try {
                this.adapter.destroy();
            } catch (Exception e) {
            }
        }
        this.adapter = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
