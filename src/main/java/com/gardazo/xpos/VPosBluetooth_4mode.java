/*
 * Runs a singleton Bluetooth transport on top of BluetoothBridge. setContext creates the bridge
 * and registers this object for both connection and data callbacks. connect keeps the target
 * device, and openConnection must come after both, because it uses the bridge and the device
 * without null checks. openConnection starts a connection and polls connectState until onConnected
 * or onConnectFailed sets it. sendBytes clears the receive buffer and sends; onDataRead appends
 * incoming chunks to readBuffer, and readNormalResponse polls that buffer until it holds one
 * complete 'M' frame.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.text.TextUtils;

import com.gardazo.xpos.bt2mode.dbridge4.BluetoothBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BluetoothIBridgeDevice;

public class VPosBluetooth_4mode extends Vpos implements BluetoothBridge.ConnectionListener, BluetoothBridge.DataListener {
    /**
     * The single instance made lazily by getInstance; clearInstance drops it so the next
     * getInstance builds a new one.
     */
    private static VPosBluetooth_4mode instance = null;

    @Override
    protected boolean setContext(Context ctx) {
        super.setContext(ctx);
        // An existing bridge is reused, so calling setContext again only registers the listeners
        // again on the same bridge.
        if (bridge == null)
            bridge = new BluetoothBridge(ctx);
        bridge.registerListener((BluetoothBridge.DataListener) this);
        bridge.registerListener((BluetoothBridge.ConnectionListener) this);

        return true;
    }

    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected void disconnectDevice() {
        // disconnectBt needs the bridge, so it runs before teardown; the bridge is then nulled
        // even if unregistering or destroy throws, and the next setContext builds a new one.
        disconnectBt();
        if (bridge != null) {
            try {
                bridge.unregisterListener((BluetoothBridge.ConnectionListener) this);
                bridge.unregisterListener((BluetoothBridge.DataListener) this);
                bridge.destroy();
            } catch (Exception ignored) {
            }
        }
        bridge = null;

    }

    @Override
    protected boolean isConnected() {
        // isOpen is static and is set only by openConnection and close, so this does not query the
        // device itself.
        return isOpen;
    }

    @Override
    protected String getBluetoothAddress() {
        return bluetoothAddress;
    }

    private void disconnectBt() {
        Tip.d(">>>>>>>>>>>>disconnectbt");
        if (null == bridge) {
            return;
        }
        // The caller is blocked for about 100 ms before and 300 ms after the disconnect request;
        // the device is dropped so the next connect creates a fresh one.
        if (bluetoothDevice != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bridge.disconnectDevice(bluetoothDevice);
            Tip.d("disconnect bt success ");
            bluetoothDevice = null;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void connect(String blueToothAddress) {
        // Another address than the kept one disconnects the old device first.
        if (bluetoothDevice != null && !TextUtils.equals(blueToothAddress, bluetoothAddress))
            disconnectBt();
        // A device object is only created when none is held, so connecting again to the same
        // address reuses the existing device.
        if (bluetoothDevice == null)
            bluetoothDevice = BluetoothIBridgeDevice.fromAddress(blueToothAddress);
        bluetoothAddress = blueToothAddress;
    }

    private BluetoothBridge bridge;
    private String bluetoothAddress = "";
    private BluetoothIBridgeDevice bluetoothDevice;
    private static boolean isOpen = false;
    private boolean written = false;
    private Object obj = new Object();
    /**
     * The connection callbacks write this field and openConnection reads it in its poll loop;
     * volatile makes each write visible to the polling thread.
     */
    private volatile MOD4ConnectState connectState = MOD4ConnectState.connecting;

    public static final String TAG = "VPosBluetooth_4mod";

    private VPosBluetooth_4mode() {

    }

    /**
     * Lazy creation without locking; getInstance and clearInstance share the static field.
     */
    public static VPosBluetooth_4mode getInstance() {
        if (instance == null)
            instance = new VPosBluetooth_4mode();

        return instance;
    }

    @Override
    public boolean openConnection() {
        // The quit flag is cleared first so that a close from an earlier session does not end this
        // poll loop at once.
        setNeedQuit(false);
        {
            Tip.i("open +++++++++++++++++++++++++++=");
            // bluetoothDevice must already be set by connect; if it is null, this line throws
            // NullPointerException.
            if (bluetoothDevice.isConnected()) {
                Tip.i("true+++++++++++++++++++++++++++=");
                isOpen = true;
                return true;
            }
            // Reset to connecting before connectDevice so that a success or fail left over from an
            // earlier attempt cannot end the loop.
            connectState = MOD4ConnectState.connecting;
            boolean isValid = bridge.connectDevice(bluetoothDevice);
            if (isValid) {
                int i = 0;
                // wait for the connection callbacks to report the result
                do {
                    if (connectState == MOD4ConnectState.success) {
                        isOpen = true;
                        Tip.i("success :connectstate+++++++++++++++++++++++++++=");
                        return isOpen;
                    }
                    if (connectState == MOD4ConnectState.fail) {
                        Tip.i("fail :connectstate+++++++++++++++++++++++++++=");
                        isOpen = false;
                        return isOpen;
                    }
                    if (isNeedQuit()) {
                        isOpen = false;
                        return isOpen;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (i++ < MAX_SEND_TIME);
                isOpen = false;
            } else {
                Tip.d("Please Enable Bluetooth or InValid Bluetooth address");
                isOpen = false;
            }
        }
        return isOpen;
    }

    @Override
    public void close() {
        // Setting needQuit ends a poll still running in openConnection or readNormalResponse.
        setNeedQuit(true);
        if (isOpen) {
            synchronized (obj) {
                isOpen = false;
            }
        }
    }

    private byte[] readBuffer = new byte[BUFFER_SIZE];
    private volatile int readLength = 0;

    @Override
    protected void onReceiveTimeout() {
        // Clearing the first four bytes (header and length) means a stale 'M' header cannot be
        // mistaken for a new frame before data arrives; readLength 0 makes the next chunk land at
        // index 0.
        this.readLength = 0;
        for (int i = 0; i < 4; i++) {
            readBuffer[i] = 0;
        }
    }

    @Override
    public byte[] readRawBytes() {
        return readNormalResponse();
    }

    private byte[] readNormalResponse() {
        byte[] b = new byte[0];
        try {
            int need_read_len = 0;
            // written is false when the last sendBytes had no bridge or device, and then the read
            // returns an empty array at once.
            if (!written)
                return b;

            int len;
            int old_len = 0;
            do {
                if (bridge == null) {
                    Tip.d("[VPosBluetooth_4mode--]read >> is not connected");
                    return b;
                }
                len = readLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // At least 4 bytes are needed: the 'M' header and two length bytes. Example: 'M',
                // 0x00, 0x2C gives 0*256+44+4 = 48, so the frame is returned once exactly 48 bytes
                // are buffered.
                if (len > 3) {
                    if (readBuffer[0] != 'M')
                        return b;

                    // frame length: two header length bytes plus 4 bytes of framing
                    need_read_len = readBuffer[2];
                    // Bytes are signed in Java, so 0x80 to 0xFF read as negative and adding 256
                    // maps them to 128 to 255.
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len = readBuffer[1] * 256 + need_read_len;
                    need_read_len += 4;
                    if (need_read_len == len) {
                        b = new byte[len];
                        System.arraycopy(readBuffer, 0, b, 0, len);
                        return b;
                    } else if (need_read_len < len) {
                        return b;
                    }
                }
                // The loop has no timeout of its own and ends only on a complete frame, a bad
                // header, a lost bridge or the quit flag.
                Thread.sleep(1);
            } while (!isNeedQuit());
            Tip.w("[VPosBluetooth_4mode--]read >> isNeedQuit");
            b = new byte[0];
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public void sendBytes(byte[] msgArr) {
        Tip.d("Write:" + Util.byteArray2Hex(msgArr));
        Tip.i(TAG + ": read_buf" + "(Write:" + Util.byteArray2Hex(msgArr));
        // The buffer is cleared before sending so that the next read sees only bytes that arrive
        // after this write.
        onReceiveTimeout();
        // written becomes true only when the send is actually handed to the bridge.
        written = false;
        if (bridge != null && bluetoothDevice != null) {
            written = true;
            bridge.send(bluetoothDevice, msgArr, msgArr.length);
        }
    }

    @Override
    public void onConnected(BluetoothIBridgeDevice btDevice) {
        this.connectState = MOD4ConnectState.success;
    }

    @Override
    public void onDisconnected(BluetoothIBridgeDevice btiBridgeDevice) {

    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice btiBridgeDevice, String message) {
        Tip.i(TAG + ": onWriteFailed");
    }

    @Override
    public void onDataRead(BluetoothIBridgeDevice btiBridgeDevice, byte[] buffer, int length) {
        Tip.i(TAG + ": read_buf" + "(" + BUFFER_SIZE + ") index out size: " + (readLength + length));
        // A chunk that would overflow the 10 KB buffer is dropped whole, and readLength stays
        // unchanged.
        if ((readLength + length) <= BUFFER_SIZE) {
            System.arraycopy(buffer, 0, this.readBuffer, this.readLength, length);
            // readLength is updated after the copy, so a reader that sees the new volatile length
            // also sees the copied bytes.
            this.readLength = (readLength + length);
            Tip.d("MESSAGE_READ" + readLength);
        }

    }

    @Override
    public void onConnectFailed(BluetoothIBridgeDevice btiBridgeDevice, String message) {
        // Ends openConnection's poll loop with a failed result.
        this.connectState = MOD4ConnectState.fail;
    }

    @Override
    public void onDisconnectFailed(BluetoothIBridgeDevice btiBridgeDevice, String message) {

    }

    private enum MOD4ConnectState {
        noconnect, connecting, fail, success
    }

    /**
     * The number of 1 ms poll rounds in openConnection.
     */
    private static final int MAX_SEND_TIME = 30000;

    private static final int BUFFER_SIZE = 10 * 1024;
}
