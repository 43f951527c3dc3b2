/*
 * Connects to a POS device through a BtBridge and BtSocket pair, as a lazily created singleton
 * PosChannel that also receives the bridge's connect and data callbacks. init builds the bridge
 * and registers this object as listener, and setAddress creates the socket. open starts a connect
 * and polls the state that the callbacks set. Received chunks are appended to a shared buffer;
 * write clears it, sends the raw bytes and marks a reply as pending, and read polls until one 'M'
 * frame of the announced length is present.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.bt2mode.dbridge4.BtBridge;
import com.gardazo.xpos.bt2mode.dbridge4.BtSocket;

public class Bluetooth4ModeChannel extends PosChannel implements BtBridge.BtConnectListener, BtBridge.BtDataListener {

    public final static String TAG = "VPosBluetooth_4mod";
    /**
     * Static and shared by every instance, this is the only thing isConnected reports. open sets
     * it and close clears it; the empty onDisconnected callback leaves it unchanged.
     */
    private static boolean connected = false;
    private boolean writePending = false;
    private String address = "";
    private Object obj = new Object();
    private static Bluetooth4ModeChannel instance = null;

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


    /**
     * Does nothing without a bridge or a socket. Otherwise it disconnects with 100 ms of pause
     * before and 300 ms after, then drops the socket so the next setAddress creates a new one.
     */
    private void disconnectBt() {
        LogUtil.debug(">>>>>>>>>>>>disconnectbt");
        if (btBridge == null) {
            return;
        }

        if (btSocket != null) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            btBridge.disconnect(btSocket);

            LogUtil.debug("disconnect bt success ");

            btSocket = null;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void setAddress(String blueToothAddress) {
        // A socket for a different address is dropped before the new one is created.
        if (null != btSocket && !blueToothAddress.equals(address)) {
            disconnectBt();
        }
        // A socket that already exists for the same address is reused rather than created again.
        if (null == btSocket) {
            btSocket = BtSocket.create(blueToothAddress);
        }
        address = blueToothAddress;
    }

    // Constant that indicates the current connection state
    private enum ConnectState {
        noconnect,
        connecting,
        fail,
        success;
    }

    // Member fields

    private volatile ConnectState connectState = ConnectState.connecting;// Pending connection status


    // -------------This code receives
    private static final int BUFFER_SIZE = 10240;
    private byte[] readBuffer = new byte[BUFFER_SIZE];//Receive Buffer
    /**
     * onDataReceived writes this length and readResponse polls it; volatile makes each poll see
     * the latest value.
     */
    private volatile int readLength = 0;// Receive Length

    /**
     * Rewinds the buffer so the reply to the next write starts at offset 0, and zeroes the first
     * four bytes so old header bytes are not read as a new frame.
     */
    private void resetReadBuffer() {
        int i = 0;
        readLength = 0;
        for (i = 0; i < 4; i++) {
            readBuffer[i] = 0;
        }
        return;
    }

    private BtSocket btSocket;
    private BtBridge btBridge;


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
        boolean isValdBluetoothAddress = false;
        int counter = 0;
        // btSocket must exist from setAddress and btBridge from init, since both are dereferenced
        // here without a null check.
        setClosed(false);

        if (btSocket.isConnected()) {
            LogUtil.warn("true+++++++++++++++++++++++++++=");
            connected = true;
            return true;
        }


        // The state is reset before connecting so a success or failure left from an earlier
        // attempt is not read as the result of this one.
        connectState = ConnectState.connecting;

        // A false return from connect ends the loop on its first pass and returns false without
        // waiting for a callback.
        isValdBluetoothAddress = btBridge.connect(btSocket);

        // Wait for the connect callback
        do {
            if (isValdBluetoothAddress) {
                if (connectState == ConnectState.success) {
                    connected = true;
                    return connected;
                } else if (connectState == ConnectState.fail) {
                    connected = false;
                    return connected;
                }

                if (isNeedQuit()) {
                    connected = false;
                    return connected;
                }

            } else {
                LogUtil.debug("Please Enable Bluetooth or InValid Bluetooth address");
                isValdBluetoothAddress = false;
                connected = false;
                break;
            }
            // The loop makes up to 30001 polls of 1 ms each, so open waits at least about 30 s
            // before timing out with false.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (counter++ < 30000);

        connected = false;

        return connected;
    }

    @Override
    public void close() {
        setClosed(true);
        // close only marks the channel closed and clears the flag; the socket stays connected.
        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
    }

    /**
     * Reads a response through bluetooth
     */
    @Override
    public byte[] read() {

        return readResponse();

    }


    /**
     * Uses the same 'M' frame rule as the two-mode channel but sleeps 1 ms between polls. It
     * returns empty if no write is pending, the bridge is gone, the first byte is wrong, more
     * bytes than announced arrive, or the wait is cancelled.
     */
    private byte[] readResponse() {
        int oldLen = 0;
        int len = 0;
        byte[] b = new byte[0];
        try {
            if (!writePending) {
                return b;
            }
            do {
                if (null == btBridge) {
                    LogUtil.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return b;
                }

                {
                    len = readLength;
                    if (len > 0 && len != oldLen) {
                        byte[] prbuf = new byte[len];
                        System.arraycopy(readBuffer, 0, prbuf, 0, len);

                    }
                    oldLen = len;
                    if (len > 3) {
                        // no-spec check..
                        if (readBuffer[0] != 'M') {
                            break;
                        }
                        int needRecvLen = 0;
                        if (readBuffer[2] < 0) {
                            needRecvLen = (256 + readBuffer[2]);
                        } else {
                            needRecvLen = readBuffer[2];
                        }
                        // Example: header bytes 'M', 0x01, 0x02 give 2 + 256 + 4 = 262 bytes in
                        // all.
                        needRecvLen += (256 * readBuffer[1]);
                        needRecvLen += 4;
                        if (needRecvLen == len) {
                            b = new byte[len];
                            System.arraycopy(readBuffer, 0, b, 0, len);
                            break;

                        }
                        // overflow
                        if (needRecvLen < len) {
                            break;
                        }
                    }

                }

                // user-cancel
                if (isNeedQuit()) {
                    LogUtil.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    break;
                }
                Thread.sleep(1);

            } while (true);
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Writes the information to the POS machine
     */
    @Override
    public void write(byte[] msgArr) {
        LogUtil.debug("Write:" + ByteUtils.bytesToHex(msgArr));
        LogUtil.warn("VPosBluetooth_4mod: read_buf(Write:" + ByteUtils.bytesToHex(msgArr));

        // The buffer is cleared and writePending is reset before sending, so the next read waits
        // only for the reply to this request.
        resetReadBuffer();
        writePending = false;

        // Without a bridge or a socket nothing is sent and writePending stays false, so read
        // returns empty.
        if (null == btBridge || null == btSocket) {
            return;
        } else {
            writePending = true;
            btBridge.write(btSocket, msgArr, msgArr.length);
        }

    }


    @Override
    protected boolean init(android.content.Context context) {
        // An existing bridge is reused; the listeners are added on every init call.
        if (null == btBridge) {
            btBridge = new BtBridge(context);
        }
        btBridge.addDataListener(this);
        btBridge.addConnectListener(this);
        return true;
    }

    @Override
    protected void destroy() {
        disconnectBt();
        if (null != btBridge) {
            // Exceptions during teardown are ignored. The bridge is nulled afterwards so the next
            // init builds a new one.
            try {
                btBridge.removeConnectListener(this);
                btBridge.removeDataListener(this);
                btBridge.destroy();
            } catch (Exception e) {
            }
        }
        btBridge = null;

    }


    @Override
    public void onConnectFailed(BtSocket btSocket, String reason) {

        // The connect callbacks only set connectState; open polls it to finish.
        connectState = ConnectState.fail;

    }

    @Override
    public void onConnected(BtSocket btSocket) {

        connectState = ConnectState.success;

    }

    @Override
    public void onDisconnectFailed(BtSocket btSocket, String reason) {


    }

    @Override
    public void onDisconnected(BtSocket btSocket) {


    }


    @Override
    public void onWriteReady() {

    }

    @Override
    public void onWriteFailed(BtSocket btSocket, String reason) {

        LogUtil.warn("VPosBluetooth_4mod: onWriteFailed");

    }


    @Override
    public void onDataReceived(BtSocket btSocket, byte[] data, int datalen) {

        LogUtil.warn("VPosBluetooth_4mod: read_buf(" + BUFFER_SIZE + ") index out size: " + (readLength + datalen));
        // A chunk is appended only if it fits within 10240 bytes; otherwise the whole chunk is
        // dropped and readLength is unchanged.
        if (readLength + datalen <= BUFFER_SIZE) {
            System.arraycopy(data, 0, readBuffer, readLength, datalen);
            readLength += datalen;
            LogUtil.debug("MESSAGE_READ" + readLength);
        }
    }
}
