/*
 * Connects to a device through a BtBridge and exchanges 'M' length-prefixed frames with it. The
 * calls must come in order: initBridge(context) creates the bridge and registers this object for
 * connect and data callbacks, then connectToAddress builds the BtConnection. Only after that can
 * open() run, since it uses both without null checks. open() asks the bridge to connect and polls
 * connectState, which onConnected and onConnectFailed set. Bytes from onDataRead collect in one
 * 10240-byte buffer that write() clears and readResponse() polls for a complete frame.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge4.BtBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BtConnection;

public class Bluetooth4ModeChannel extends BaseChannel implements BtBridge.BtConnectListener, BtBridge.BtDataListener {

    /**
     * Created lazily by getInstance(). After clearInstance() the next call builds a new object,
     * while the static connected flag keeps its value.
     */
    private static Bluetooth4ModeChannel instance = null;

    /**
     * A Bluetooth connection, which is essential to transfer data between two devices
     */
    private BtConnection btConnection;
    private BtBridge bridge;
    private String address = "";
    private static boolean connected = false;

    private boolean written = false;
    private Object lock = new Object();
    /**
     * Written by the bridge callbacks and polled by open(). volatile makes a change made on
     * another thread visible to the poll.
     */
    private volatile ConnectState connectState = ConnectState.connecting;


    private static enum ConnectState {
        noconnect, connecting, fail, success
    }

    public static final String TAG = "VPosBluetooth_4mod";

    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        return connected;
    }

    @Override
    protected String getAddress() {
        return address;
    }

    private void disconnectBt() {
        AppLog.d(">>>>>>>>>>>>disconnectbt");
        // Without a bridge there is nothing to disconnect. The pauses before and after disconnect
        // space out back-to-back disconnect and connect calls.
        if (bridge == null) return;
        if (btConnection != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bridge.disconnect(btConnection);
            AppLog.d("disconnect bt success ");
            btConnection = null;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void connectToAddress(String blueToothAddress) {
        // The argument must not be null. A different address drops the old connection first, while
        // the same address keeps the existing BtConnection.
        if (btConnection != null && !blueToothAddress.equals(address)) {
            disconnectBt();
        }
        if (btConnection == null) {
            btConnection = BtConnection.fromAddress(blueToothAddress);
        }
        address = blueToothAddress;
    }

    private Bluetooth4ModeChannel() {
    }

    public static Bluetooth4ModeChannel getInstance() {
        if (instance == null) {
            instance = new Bluetooth4ModeChannel();
        }
        return instance;
    }

    @Override
    public boolean open() {
        setNeedQuit(false);
        AppLog.v("open +++++++++++++++++++++++++++=");
        // An already connected BtConnection is reused without a new connect.
        if (btConnection.isConnected()) {
            AppLog.v("true+++++++++++++++++++++++++++=");
            connected = true;
            return true;
        }
        // connectState is reset so a success or failure left from an earlier attempt is not read
        // as this attempt's result.
        connectState = ConnectState.connecting;
        boolean isValid = bridge.connect(btConnection);
        // A false return means the bridge did not start connecting, for example when Bluetooth is
        // off or the address is invalid.
        if (isValid) {
            int i = 0;
            // Polls every 1 ms for up to 30000 passes, so at least about 30 seconds, before giving
            // up.
            do {
                if (connectState == ConnectState.success) {
                    connected = true;
                    AppLog.v("success :connectstate+++++++++++++++++++++++++++=");
                    return connected;
                } else if (connectState == ConnectState.fail) {
                    AppLog.v("fail :connectstate+++++++++++++++++++++++++++=");
                    connected = false;
                    return connected;
                }
                // A quit request stops the wait and reports no connection.
                if (isNeedQuit()) {
                    connected = false;
                    return connected;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (i++ < 30000);
            connected = false;
        } else {
            AppLog.d("Please Enable Bluetooth or InValid Bluetooth address");
            connected = false;
            return connected;
        }
        return connected;
    }

    @Override
    public void close() {
        // The quit flag stops open()'s wait and readResponse()'s poll.
        setNeedQuit(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }

    }

    private static final int bufferSize = 10240;
    private byte[] buffer = new byte[bufferSize];
    /**
     * volatile because onDataRead() grows it while readResponse() polls it.
     */
    private volatile int bufferLen = 0;

    @Override
    protected void resetBuffer() {
        bufferLen = 0;
        // Only the first four bytes are zeroed, which clears the 'M' marker and the two length
        // bytes. bufferLen bounds everything after them.
        for (int i = 0; i < bufferSize; i++) {
            if (i < 4) {
                buffer[i] = 0;
            } else {
                break;
            }
        }

    }

    @Override
    public byte[] read() {
        return readResponse();

    }

    /**
     * Uses the same 0x4d frame rule as the classic channel: the length in bytes 1 and 2 plus 4
     * gives the total. It polls every 1 ms until the frame is complete, the bridge is
     * gone, or a quit is requested.
     */
    private byte[] readResponse() {
        byte[] result = new byte[0];
        try {
            // With no write made, no reply is awaited.
            if (!written) {
                return result;
            }
            int size = 0;
            int len = 0;
            int need_read_len = 0;
            int old_len = 0;
            while (true) {
                if (bridge == null) {
                    AppLog.d("[VPosBluetooth_4mode--]read >> is not connected");
                    return new byte[0];
                }
                len = bufferLen;
                byte[] prbuf;
                if (len > 0 && len != old_len) {
                    prbuf = new byte[len];
                    System.arraycopy(buffer, 0, prbuf, 0, len);
                }
                old_len = len;
                size = len;
                if (size > 3) {
                    if (buffer[0] != 0x4d) {
                        break;
                    }
                    // Example: 4D 01 02 gives 2 + 1 * 256 = 258, and adding 4 means 262 bytes are
                    // awaited.
                    need_read_len = buffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += buffer[1] * 256;
                    need_read_len += 4;
                    if (need_read_len == size) {
                        result = new byte[len];
                        System.arraycopy(buffer, 0, result, 0, len);

                        break;
                    } else if (need_read_len < size) {
                        break;
                    }
                }
                if (isNeedQuit()) {
                    AppLog.i("[VPosBluetooth_4mode--]read >> isNeedQuit");
                    return new byte[0];
                }
                Thread.sleep(1);
            }

        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void write(byte msgArr[]) {
        AppLog.d("Write:" + HexUtil.byteArray2Hex(msgArr));
        AppLog.v(TAG + ": read_buf(" + "Write:" + HexUtil.byteArray2Hex(msgArr));
        resetBuffer();
        // written becomes true only when both the bridge and the connection exist, so a write that
        // cannot be sent makes readResponse() return empty at once.
        written = false;
        if (bridge != null) {
            if (btConnection != null) {
                written = true;
                bridge.write(btConnection, msgArr, msgArr.length);
            }
        }
    }

    @Override
    protected boolean initBridge(Context context) {
        // An existing bridge is reused; the listeners are registered on each call.
        if (bridge == null) bridge = new BtBridge(context);
        bridge.addDataListener((BtBridge.BtDataListener) this);
        bridge.addConnectListener((BtBridge.BtConnectListener) this);
        return true;
    }

    @Override
    protected void destroy() {
        // Disconnects before the listeners are removed and the bridge is destroyed. Exceptions
        // from the bridge are ignored, and the bridge is always dropped so a later initBridge()
        // creates a new one.
        disconnectBt();
        if (bridge != null) {
            try {
                bridge.removeConnectListener((BtBridge.BtConnectListener) this);
                bridge.removeDataListener((BtBridge.BtDataListener) this);
                bridge.destroy();
            } catch (Exception e) {

            }

        }
        bridge = null;
    }

    @Override
    public void onConnectFailed(BtConnection cmt, String reason) {
        // These two callbacks are the only places that end open()'s wait with a result.
        connectState = ConnectState.fail;
    }

    @Override
    public void onConnected(BtConnection cmt) {
        connectState = ConnectState.success;
    }

    @Override
    public void onDisconnectFailed(BtConnection cmt, String reason) {

    }

    @Override
    public void onDisconnected(BtConnection cmt) {
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onWriteFailed(BtConnection cmt, String message) {
        AppLog.v("VPosBluetooth_4mod: onWriteFailed");
    }

    @Override
    public void onDataRead(BtConnection cmt, byte buff[], int size) {
        AppLog.v("VPosBluetooth_4mod: read_buf(" + bufferSize + ") index out size: " + (bufferLen + size));
        // A chunk that would push the buffer past 10240 bytes is dropped whole. For example, 10240
        // bytes already buffered plus any chunk is refused.
        if (bufferLen + size <= bufferSize) {
            System.arraycopy(buff, 0, buffer, bufferLen, size);
            bufferLen += size;
            AppLog.d("MESSAGE_READ" + bufferLen);
        }
    }

}
