/*
 * Drives one Bluetooth link to a card reader through a BluetoothBridge, kept as one shared object
 * returned by getInstance. A caller prepares it with initContext, setDeviceAddress and
 * setCallback, then calls open(). open() registers this object for incoming data, connects,
 * optionally waits for bonding, and polls until the link is up. Each write() clears the shared
 * receive buffer and sends a command; onDataReceived appends reply bytes and read() polls that
 * buffer until one whole 'M' frame is present. close() raises the quit flag that ends the waiting
 * loops in open() and read().
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2;

public class Bluetooth2Mode extends BaseChannel implements BluetoothBridge.DataListener {

    /**
     * Receives the bond-progress callbacks made by open(); it must be set before open() runs with
     * auto-bond on, because those calls are made on it without a null check.
     */
    private QPOSService callback;
    private Context context;

    protected void setCallback(QPOSService callback) {
        this.callback = callback;
    }

    @Override
    protected void setAutoBond(boolean autoBondFlag) {
        autoBond = autoBondFlag;
    }

    protected boolean isAutoBond2() {
        return autoBond;
    }

    @Override
    protected void setBondTime(int bandTime) {
        // open() passes this value to connectDevice, but it also sets the field to 30 once a
        // connection attempt is under way, so a later getBondTime returns 30 rather than the value
        // set here.
        this.bandTime = bandTime;
    }

    @Override
    protected int getBondTime() {
        return bandTime;
    }



    private Bluetooth2Mode() {

    }

    private String address = "";
    /**
     * Drops the shared instance so the next getInstance builds a fresh object with default fields;
     * the old object's bridge is not destroyed here.
     */
    protected void clearInstance() {
        instance = null;
    }
    @Override
    protected String getDeviceAddress() {
        return address;
    }

    /**
     * Ends the link to the current device and forgets the device, so the next open() rebuilds it
     * from the stored address. The 150 ms pause before and the 300 ms pause after block the
     * calling thread; with no bridge or no device the method does nothing.
     */
    private void disconnect() {
        AppLog.debug(">>>>>>>>>>>>disconnectbt");
        if (adapter == null) {
            return;
        }
        if (selectedDevice != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            adapter.disconnectDevice(selectedDevice);
            AppLog.debug("disconnect bt success ");
            selectedDevice = null;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setDeviceAddress(String blueToothAddress) {
        // A new non-empty address first drops any link to the previous device, then becomes the
        // target for the next open().
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            disconnect();
            address = blueToothAddress;
        } else {
            // A null or empty address clears the target. The data listener is unregistered only
            // while marked open, since that is when open() left it registered, and then the link
            // is dropped.
            address = "";
            try {
                if (adapter != null) {
                    if (open) {
                        adapter.unregisterDataReceiver(this);
                    }
                    open = false;
                    disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the device in both branches makes open() create a new BluetoothDevice2 from
        // whatever address is stored.
        selectedDevice = null;
    }

    private static Bluetooth2Mode instance = null;

    /**
     * Lazily creates the single shared object; every caller sees the same address, buffer and open
     * flag.
     */
    public static Bluetooth2Mode getInstance() {
        if (instance == null) {
            instance = new Bluetooth2Mode();
        }
        return instance;
    }

    private boolean open = false;
    private boolean bonded = false;

    protected boolean isBonded() {
        return bonded;
    }

    @Override
    public boolean open() {
        // Clears a quit request left by an earlier close(); otherwise the bonding and connection
        // loops below would stop on their first pass.
        setNeedQuit(false);
        AppLog.info("VPosBluetooth_2mode: open: " + open);
        // Without an address, or without a bridge from initContext, there is nothing to connect,
        // so open fails before touching the bridge.
        if (getDeviceAddress() == null || "".equals(getDeviceAddress())) {
            AppLog.debug("VPosBluetooth_2mode: bluetooth address is null");
            return false;
        }
        if (adapter == null) {
            AppLog.debug("VPosBluetooth_2mode: mAdapter is null");

            return false;
        }
        if (selectedDevice == null) {
            selectedDevice = BluetoothDevice2.createDevice(address);
        }

        AppLog.debug("VPosBluetooth_2mode: open state isOpen : " + open + " ,mSelectedDevice.isConnected(): " + selectedDevice.isConnected());
        // When open is already true, the listener was registered by the earlier successful open(),
        // so it is not registered again.
        if (!open)
        {
            adapter.registerDataReceiver(this);
        }
        // Fast path: a device that reports both a connected status and a live connection is reused
        // without reconnecting.
        if (selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED
                && selectedDevice.isConnected()) {

            AppLog.debug("VPosBluetooth_2mode: is connet----------------------");
            open = true;
            return open;
        }

        // connecting records whether an attempt has started. It drops back to false when Bluetooth
        // is off or connectDevice rejects the request; the method then skips to the cleanup at the
        // end and returns false.
        synchronized (lock) {
            open = false;
            connecting = true;
        }

        if (adapter.isEnabled()) {
            adapter.setAutoBondEnabled(autoBond);
            boolean isValid = adapter.connectDevice(selectedDevice, bandTime);
            if(!isValid){
                synchronized (lock) {
                    connecting = false;
                }
            }

        } else {
            synchronized (lock) {
                connecting = false;
            }

        }

        if (connecting) {
            // 绑定
            boolean isBonding = false;
            boolean waitFlag = true;
            bonded = false;
            // With auto-bond on, the bond state is polled with no pause. The bonding callback
            // fires once, on the first STATE_BONDING; a bonded, failed, timed-out or no-bond state
            // ends the loop with its own callback. A close() from another thread cancels bonding
            // instead.
            if (autoBond) {
                while (waitFlag) {
                    if (selectedDevice.getBondStatus() == BluetoothDevice2.BondState.STATE_BONDING) {
                        if (!isBonding) {
                            this.callback.onBluetoothBonding();
                            isBonding = true;
                        }
                    } else {
                        if (selectedDevice.getBondStatus() == BluetoothDevice2.BondState.STATE_BONDED) {
                            bonded = true;
                            this.callback.onBluetoothBonded();
                            break;
                        } else if (selectedDevice.getBondStatus() == BluetoothDevice2.BondState.STATE_BONDFAILED) {
                            this.callback.onBluetoothBondFailed();
                            break;
                        } else if (selectedDevice.getBondStatus() == BluetoothDevice2.BondState.STATE_BOND_OVERTIME) {
                            this.callback.onBluetoothBondTimeout();
                            break;
                        } else if (selectedDevice.getBondStatus() == BluetoothDevice2.BondState.STATE_BONDNONE) {
                            this.callback.onBluetoothBondFailed();
                            break;
                        }
                    }
                    if(isNeedQuit()){
                        adapter.cancelBond();
                        break;
                    }
                }
                AppLog.debug("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
                // Any result other than bonded, including a cancelled bond, unregisters the
                // listener, drops the link and returns false.
                if (selectedDevice.getBondStatus() != BluetoothDevice2.BondState.STATE_BONDED) {
                    open = false;
                    adapter.unregisterDataReceiver(this);
                    disconnect();
                    return open;
                }
            }
            else
            {
                bonded = true;
            }

            long startTime = System.currentTimeMillis();
            int count = 0;
            int ci = 0;

            AppLog.verbose("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
            setNeedQuit(false);
            // The connection wait counts 10 ms sleeps against bandTime * 100. With 30 that is 3000
            // polls, about 30 seconds plus the time spent on the status checks.
            bandTime = 30;

            while (true) {
                if(isNeedQuit()){
                    open = false;
                    break;
                }
                // A failed connection is retried once. The first failure resets the poll count,
                // waits 1 s and calls reconnectDevice; a second failure ends the wait with open
                // false. A failure at poll 500, for example, restarts the full 3000-poll budget.
                if(this.selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTFAILED)
                {
                    AppLog.verbose("connect status =  " + selectedDevice.getConnectStatus());
                    count = 0;
                    if (ci == 1)
                    {
                        open = false;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    adapter.reconnectDevice(selectedDevice);
                    ci++;
                }
                if (this.selectedDevice.isConnected() && this.selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED)
                {
                    long endTime = System.currentTimeMillis();
                    AppLog.info(">>>>>>>>>>>>>>>>>connected time: " + (endTime - startTime));
                    open = true;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                try {
                    Thread.sleep(10); // open
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count++ >= bandTime * 100) {
                    open = false;
                    break;
                }
            }
        }

        // Any attempt that ends with open false unregisters the listener and drops the link before
        // returning.
        if (adapter != null && !open) {
            adapter.unregisterDataReceiver(this);
            disconnect();
        }
        return open;
    }

    @Override
    public void close() {
        AppLog.info("VPosBluetooth_IVT: close isOpen: " + this.open);
        // The quit flag ends any wait in open() or read() running on another thread. The listener
        // is unregistered only if open() had succeeded, matching where open() leaves it
        // registered.
        setNeedQuit(true);
        if (adapter != null && this.open) {
            adapter.unregisterDataReceiver(this);
            synchronized (lock) {
                this.open = false;
            }
        }
        synchronized (lock) {
            this.open = false;
        }

    }

    // reading
    private byte[] buffer = new byte[BUFFER_SIZE];
    private static final int BUFFER_SIZE = 10 * 1024;
    private int bufferLength = 0;

    @Override
    protected void onCommandEnd() {
        // Empties the reply buffer by resetting its length and zeroing the first four bytes, which
        // hold the frame header that read() inspects.
        bufferLength = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }

    // frame: 'M', 2-byte length, 1 more header byte, then the payload
    @Override
    public byte[] read() {
        // An empty array comes back at once unless the last write() actually sent a command, so a
        // read without a preceding send never waits.
        byte[] data = new byte[0];
        byte[] prbuf;
        int need_read_len = 0;
        try {
            if (!writing)
            {
                return data;
            }
            int old_len = 0;
            while (true)
            {
                // Waiting stops when there is no bridge or no device, or when the device reports
                // neither a connected status nor a live connection.
                if (adapter == null ||
                        (selectedDevice == null || (selectedDevice.getConnectStatus() != BluetoothDevice2.ConnectStatus.STATUS_CONNECTED) && !selectedDevice.isConnected()))
                {
                    AppLog.debug("VPosBluetooth_IVT: read >> is not connected");
                    return data;
                }
                int len = bufferLength;
                if (len > 0 && len != old_len)
                {
                    prbuf = new byte[len];
                    System.arraycopy(buffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // Once four bytes have arrived, the expected total is byte 1 times 256, plus byte
                // 2 read unsigned, plus 4. For example, bytes 0x01 and 0x90 give 256 + 144 + 4 =
                // 404. The frame is returned when exactly 404 bytes are buffered, the loop keeps
                // waiting while fewer are, and it returns empty if more have arrived.
                if (len > 3)
                {
                    // A first byte other than 'M' means the reply is not this kind of frame, and
                    // an empty array is returned at once.
                    if (buffer[0] != 'M')
                    {
                        return data;
                    }
                    need_read_len = buffer[2];
                    if (need_read_len < 0)
                    {
                        need_read_len += 256;
                    }
                    need_read_len += buffer[1] * 256;
                    need_read_len = need_read_len + 4;
                    if (need_read_len == len)
                    {
                        data = new byte[len];
                        System.arraycopy(buffer, 0, data, 0, len);
                        return data;
                    } else  if (need_read_len < len)
                    {
                        return data;
                    }
                }

                // Apart from the returns above, only a quit request ends this loop, which polls
                // without any pause.
                if(isNeedQuit()){
                    AppLog.info("VPosBluetooth_IVT: read >> isNeedQuit");
                    data = new byte[]{};
                    break;
                }
            }
        }catch (Exception e)
        {
            data = new byte[]{};
            e.printStackTrace();
        }
        return data;
    }

    // wirting
    private boolean writing = false;

    @Override
    public void write(byte[] msgArr) {

        AppLog.debug(">>>>>>>>>>>>>>>>.VPosBluetooth_2mode write: " + (selectedDevice != null && selectedDevice.isConnected()));
        // writing is cleared first, so a skipped or failed send leaves read() returning empty
        // instead of waiting for a reply.
        writing = false;
        if (!open) {
            return;
        }
        // The reply buffer is emptied before sending, so the answer's first byte lands at offset
        // 0, where read() expects the header.
        onCommandEnd();
        // The command is sent only when the device status is connected; otherwise it is dropped
        // with a log line and writing stays false.
        if (null != selectedDevice && adapter != null && selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED) {
            adapter.send(selectedDevice, msgArr, msgArr.length);
            writing = true;
        } else {
            AppLog.info("VPosBluetooth_IVT: write error");
        }
    }

    // --------------blutooth
    private BluetoothDevice2 selectedDevice = null;
    private BluetoothBridge adapter = null;
    private boolean connecting = false;
    private Object lock = new Object(); // used on open() close()
    private boolean autoRetry = true;
    /**
     * Timeout argument for connectDevice and the poll budget in open(). It starts at 20, but
     * open() sets it to 30 once a connection attempt begins.
     */
    private int bandTime = 20;

    private boolean autoBond = true;

    @Override
    public void onDataReceived(BluetoothDevice2 device, byte[] buffer, int len) {

        // A chunk is appended only if it fits whole in the 10240-byte buffer. A chunk that would
        // overflow is dropped entirely, and later smaller chunks can still be appended after the
        // existing bytes.
        if ((this.bufferLength + len <= BUFFER_SIZE)) {
            System.arraycopy(buffer, 0, this.buffer, this.bufferLength, len);
            this.bufferLength += len;
        }
    }

    @Override
    protected boolean initContext(Context context) {
        // The bridge is built only on the first call; later calls keep it and just replace the
        // stored context. If the bridge constructor throws, the method returns false and open()
        // keeps failing until a later call succeeds.
        if (adapter == null) {
            try {
                adapter = new BluetoothBridge(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.context = context;
        return true;
    }

    @Override
    protected boolean isReady() {
        // Ready only when the reported status and the live connection check both say connected;
        // with no device yet, the result is false.
        if (selectedDevice != null) {
            return selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected();
        }
        return false;
    }

    @Override
    protected void destroy() {
        // Releases the bridge, ignoring any error, and nulls it so open() fails until initContext
        // builds a new one. The caller is then blocked for 500 ms.
        if (adapter != null) {
            try {
                adapter.destroy();
            } catch (Exception e) {

            }
        }
        adapter = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
