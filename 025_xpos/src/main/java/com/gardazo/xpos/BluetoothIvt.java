/*
 * Keeps one Bluetooth link to a card reader over a BluetoothBridge, as a single shared object
 * returned by getInstance. initContext, setDeviceAddress and setCallback prepare it. open()
 * registers for incoming data, connects, optionally waits for bonding and polls until linked;
 * close() sets the quit flag that ends those waits. Each write() empties the receive buffer and
 * sends a command, onDataReceived appends incoming bytes, and read() polls them. isUpdate()
 * decides which frame read() expects: a 'D' 'P' frame with a 12-byte header and XOR check, or an
 * 'M' frame with a 4-byte header.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2;

public class BluetoothIvt extends BaseChannel implements BluetoothBridge.DataListener {
    /**
     * Target of the bond-progress calls in open(); it has to be set before an auto-bond open(),
     * since those calls are made on it without a null check.
     */
    private QPOSService callback;
    private Context context;

    protected void setCallback(QPOSService callback) {
        this.callback = callback;
    }

    /**
     * The bridge is created only once, on the first call; later calls just swap the stored
     * context. A throwing constructor makes this return false, and open() then fails for lack of a
     * bridge.
     */
    @Override
    protected boolean initContext(Context context) {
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
    protected void setBondTime(int bandTime) {
        this.bandTime = bandTime;
    }

    @Override
    protected int getBondTime() {
        return bandTime;
    }



    private BluetoothIvt() {

    }

    private String address = "";
    /**
     * Forgets the shared instance so the next getInstance starts from default fields; the bridge
     * held by the old object is left as it is.
     */
    protected void clearInstance() {
        instance = null;
    }
    @Override
    protected String getDeviceAddress() {
        return address;
    }

    @Override
    protected boolean isReady() {
        // Both the reported status and the live connection check must say connected; with no
        // device created yet, the answer is false.
        if (selectedDevice != null) {
            return selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected();
        }
        return false;
    }

    /**
     * Ends the link to the current device and forgets the device, so the next open() recreates it
     * from the address. The calling thread is held for 100 ms before the disconnect and 300 ms
     * after; with no bridge or no device the method does nothing.
     */
    private void disconnect() {
        AppLog.debug(">>>>>>>>>>>>disconnectbt");
        if (adapter == null) {
            return;
        }
        if (selectedDevice != null) {
            try {
                Thread.sleep(100);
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
        // A new address first marks the channel closed and drops the old link, so the next open()
        // registers the data listener again and connects to the new target.
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            open = false;
            disconnect();
            address = blueToothAddress;
        } else {
            // A null or empty address clears the target. The listener is unregistered only while
            // marked open, then the link is dropped; an exception in this cleanup is logged and
            // ignored.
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
        // Both branches end with no device, so open() always builds a fresh BluetoothDevice2 from
        // the stored address.
        selectedDevice = null;
    }

    private static BluetoothIvt instance = null;

    /**
     * Lazily creates the single instance; all callers share its address, buffer and flags.
     */
    public static BluetoothIvt getInstance() {
        if (instance == null) {
            instance = new BluetoothIvt();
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
        // Resets a quit request from an earlier close(); otherwise the bonding and connection
        // loops would stop at once.
        setNeedQuit(false);
        AppLog.info("VPosBluetooth_IVT: open: " + open);
        // Without an address, or without a bridge from initContext, open() returns false without
        // touching the bridge.
        if (getDeviceAddress() == null || "".equals(getDeviceAddress())) {
            AppLog.debug("VPosBluetooth_IVT: bluetooth address is null");
            return false;
        }
        if (adapter == null) {
            AppLog.debug("VPosBluetooth_IVT: mAdapter is null");
            return false;
        }
        if (selectedDevice == null) {
            selectedDevice = BluetoothDevice2.createDevice(address);
        }
        
        AppLog.debug("VPosBluetooth_IVT: open state isOpen : " + open + " ,mSelectedDevice.isConnected(): " + selectedDevice.isConnected());
        // When already marked open, the earlier successful open() left the listener registered, so
        // it is not added again.
        if (!open)
        {
            AppLog.debug("VPosBluetooth_IVT: ___________registerDataReceiver");
            adapter.registerDataReceiver(this);
        }

        // An existing live connection is reused and reported as open with no new connection
        // attempt.
        if (selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {

            AppLog.debug("VPosBluetooth_IVT: is connet----------------------");
            open = true;
            return open;
        }
        // connecting turns false again if Bluetooth is disabled or connectDevice refuses the
        // device, and the method then goes straight to the cleanup at the end and returns false.
        synchronized (lock) {
            open = false;
            connecting = true;
        }

        if (adapter.isEnabled()) {
            adapter.setAutoBondEnabled(isAutoBond());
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
            // isAutoBond() comes from the base channel. When it is true, the bond state is polled
            // without pause. The bonding callback is made only on the first STATE_BONDING; bonded,
            // failed, timed-out and no-bond states each end the loop with their callback, and a
            // quit request cancels the bond.
            if (isAutoBond()) {
                while(waitFlag)
                {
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
                // Any result but bonded, including a cancel, unregisters the listener, drops the
                // link and returns false.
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
            // The wait allows bandTime * 100 polls of 10 ms each, so 30 gives 3000 polls, roughly
            // 30 seconds plus the cost of the status checks.
            bandTime = 30;

            while (true) {
                if(isNeedQuit()){
                    open = false;
                    break;
                }
                // A reported connect failure gets one retry. The poll count is reset, the thread
                // waits 1.5 s and reconnectDevice is called; a second failure ends the wait with
                // open false.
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
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    adapter.reconnectDevice(selectedDevice);
                    ci++;
                }
                if (this.selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED && this.selectedDevice.isConnected()){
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
            AppLog.verbose(">>>>>connect end status =  " + selectedDevice.getConnectStatus());
        }
        // Any attempt that ends not open removes the listener and drops the link before returning
        // false.
        if (adapter != null && !open) {
            AppLog.debug("VPosBluetooth_IVT:  is not open");
            adapter.unregisterDataReceiver(this);
            disconnect();
        }
        return open;
    }

    @Override
    public void close() {
        AppLog.info("VPosBluetooth_IVT: close isOpen: " + this.open);
        // Raising the quit flag ends waits in open() or read() on another thread. The listener is
        // removed only if open() had succeeded, which is when it stays registered.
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
    /**
     * Volatile so that lengths updated by onDataReceived are seen by the polling readers.
     */
    private volatile int bufferLength = 0;

    @Override
    protected synchronized void onCommandEnd() {
        // Synchronized with onDataReceived, so a reset cannot interleave with an append. Zeroing
        // the first four bytes clears the header bytes that both readers inspect.
        bufferLength = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }



    // frame: 'M', 2-byte length, 1 more header byte, then the payload
    private byte[] readData()
    {
        int need_read_len = 0;
        byte[] data = new byte[0];
        try {
            // An empty array is returned at once unless the last write() sent a command, so no
            // reply is waited for after a skipped send.
            if (!writing)
            {
                return data;
            }
            int old_len = 0;
            while (true)
            {
                // The loop gives up when there is no bridge or no device, or when the device shows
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
                    byte[] prbuf = new byte[len];
                    System.arraycopy(buffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // With four bytes present, the expected total is byte 1 times 256, plus byte 2
                // read unsigned, plus 4. Bytes 0x00 and 0x10, for example, give 16 + 4 = 20.
                // Exactly 20 buffered bytes are returned, fewer keep the loop waiting, and more
                // give an empty result.
                if (len > 3)
                {
                    // A first byte other than 'M' ends the read with an empty array.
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

                // Besides the returns above, only a quit request leaves this loop, which polls
                // without pausing.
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

    // frame: 'D', 'P', length at bytes 4-5, XOR checksum at byte 11, 12 header bytes in all
    private byte[] readFrame() {
        byte crc = 0;
        int commlen = 0;
        byte[] data;
        try {
            // Without a send by the last write() there is no reply to wait for, so the read
            // returns empty at once.
            if (!writing) {
                AppLog.debug("Read:!isWrite");
                return new byte[0];
            }
            byte[] lens;
            lens = new byte[2];


            while (true) {
                // Waiting stops with an empty array on disconnection or on a quit request; the
                // loop otherwise polls without pausing.
                if (adapter == null ||
                        (selectedDevice == null || (selectedDevice.getConnectStatus() != BluetoothDevice2.ConnectStatus.STATUS_CONNECTED) && !selectedDevice.isConnected()) ){
                    AppLog.debug("VPosBluetooth_IVT: read >> is not connected");
                    return new byte[0];
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // The header is checked once six bytes are present, and a wrong first or second
                // byte ends the read with an empty array. Until then commlen stays 0, and the
                // completeness test below still needs 12 bytes, so nothing is taken early.
                if (bufferLength >= 6) {
                    if (buffer[0] != ('D')) {
                        AppLog.debug("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (buffer[1] != ('P')) {
                        AppLog.debug("head[1] != 'P'");
                        return new byte[0];
                    }
                    int pos = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            AppLog.debug("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = buffer[pos++];
                    }
                    commlen = HexUtil.byteArrayToInt(lens);
                }

                // The frame is complete when the buffer holds payload + 12 bytes. For
                // example, a 20-byte payload needs 32. A bare 12-byte frame is accepted when the
                // length is 0.
                if ((bufferLength >= 13 || commlen == 0) && bufferLength >= commlen + 12) {
                    // Only the first commlen + 12 bytes are copied; any bytes buffered beyond that
                    // are ignored rather than rejected.
                    data = new byte[commlen + 12];
                    System.arraycopy(buffer, 0, data, 0, commlen + 12);
                    AppLog.debug("Read: " + HexUtil.byteArray2Hex(data));
                    break;
                }
            }

            // The checksum is the XOR of every frame byte except index 11, and it must equal the
            // byte at index 11. A frame whose other bytes XOR to 0x3C, for example, needs 0x3C
            // there; any mismatch returns an empty array.
            for (int i = 0; i < data.length; i++) {
                if (i == 11) {
                    continue;
                }
                crc ^= data[i];
            }
            AppLog.debug("crc: " + crc + ", check: " + data[11]);
            if (crc != data[11]) {
                AppLog.debug("-------crc error------------- " + crc);

                return new byte[0];
            }

            return data;
        } catch (Exception e) {

            AppLog.error("Read:" + e.toString());
            data = new byte[0];
            e.printStackTrace();
            return data;
        }
    }

    @Override
    public byte[] read() {
        // isUpdate(), from the base channel, selects the 'D' 'P' framed reader; otherwise the 'M'
        // frame reader is used.
        if (isUpdate()) {
            return readFrame();
        } else {
            return readData();
        }
    }

    // wirting
    private boolean writing = false;

    @Override
    public void write(byte[] msgArr) {

        AppLog.debug(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
        // writing is cleared first, so that after a skipped or failed send both readers return
        // empty instead of waiting.
        writing = false;
        if (!open) {
            AppLog.info("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
            return;
        }
        // Empties the buffer before sending, so the reply starts at offset 0, where both readers
        // look for the header.
        onCommandEnd();
        // Sends only while the device reports a connected status; otherwise the command is dropped
        // with a log line and writing stays false.
        if (null != selectedDevice && adapter != null && selectedDevice.getConnectStatus() == BluetoothDevice2.ConnectStatus.STATUS_CONNECTED) {
            adapter.send(selectedDevice, msgArr, msgArr.length);
            writing = true;
            AppLog.debug("[write:" + HexUtil.byteArray2Hex(msgArr) + "]");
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
     * Timeout passed to connectDevice and the base of the poll budget in open(); it starts at 20,
     * and open() replaces it with 30.
     */
    private int bandTime = 20;

    @Override
    public synchronized void onDataReceived(BluetoothDevice2 device, byte[] buffer, int len) {
        AppLog.verbose("VPosBluetooth_IVT: onDataReceived>>len = " + len);

        if (this.bufferLength + len <= BUFFER_SIZE) {
            System.arraycopy(buffer, 0, this.buffer, this.bufferLength, len);
            this.bufferLength += len;
        }
    }

    @Override
    protected void destroy() {
        // Releases the bridge, swallowing any error, and nulls it so open() fails until
        // initContext creates a new one; the caller is then held for 500 ms.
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
