/*
 * Connects an Android device to a POS terminal over Bluetooth and frames the bytes exchanged with
 * it, as one lazily created shared instance. Incoming chunks from BluetoothConnModel go through
 * BufferDataReceiver into receiveBuffer. In receive mode doTrade parses each complete 'M' frame at
 * once through readPacket3; otherwise readPacket polls the same buffer in a blocking loop.
 * isConnected builds the model, optionally bonds, connects and polls the shared connected state,
 * while close only raises the quit flag that ends those loops. write clears the buffer before each
 * send, so a reply is always measured from offset 0, and a broadcast receiver follows adapter and
 * link events.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BluetoothBondHelper;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnModel;
import com.gardazo.xpos.bluetooth2mode.BluetoothMode;
import com.gardazo.xpos.bluetooth2mode.BluetoothSocketConfig;

import java.util.Set;

public class BluetoothVpos extends Vpos 
{

	
    /**
     * Held between getInstance calls; resetInstance clears it so the next call builds a fresh
     * object.
     */
    private static BluetoothVpos instance = null;
    /**
     * An empty string means no device is chosen; openDevice sets it, disconnectBt clears it only
     * when a model existed, and setAddress clears it only when the given address matches.
     */
    private String blueToothAddress = "";

    /**
     * Static, so it is shared by every instance; isConnected sets it, and close or openDevice with
     * an empty address clears it.
     */
    private static boolean isOpen = false;
    /**
     * Result of the last sendHex call; readUpdateResponse returns at once while it is false, and
     * readNormalResponse does too unless receive mode is on.
     */
    private boolean isWritten = false;
    private Object lock = new Object();


    public static final String TAG = "VPosBluetooth_2mode";
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
    /**
     * Starts from BluetoothMode.isAndroidDevice() and is overwritten by initConnection's argument
     * or setAndroidMode.
     */
    private boolean isAndroid = BluetoothMode.isAndroidDevice();
    public static final int MSG_CONNECT_STATE = 1000000001;
    public static final int MSG_RECEIVE_DATA = 1000000002;
    public static final int MSG_SEND_DATA = 1000000003;
    public static final int MSG_ALERT = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_TOAST = 1000000005;
    public static final int MSG_DEVICE_NAME = 1000000006;
    public static final int MSG_TYPE_1 = 1;
    public static final int MSG_TYPE_2 = 2;

    /**
     * Created lazily by initConnection and set to null by disconnectBt, by adapter STATE_OFF, or
     * by any exception in the state receiver, so most users check it for null first.
     */
    private BluetoothConnModel mConnService = null;


    /**
     * Handles one frame in receive mode. readPacket3 returns null without a link, an empty array
     * when no complete frame is stored, and a one-byte array when more bytes arrived than the
     * header declares. All three cases discard the buffer, except that an empty result keeps a
     * buffer starting with 'M' for the next chunk.
     */
    private void doTrade() {
        byte[] b;
        b = readPacket3();
        if (b == null) {
            PosLog.logDebug("没有连接");
            clearBuffer();
            return;
        }
        if (b.length == 0) {
            PosLog.logDebug("b.length == 0") ;
            if (receiveBuffer[0] != 'M') {
                clearBuffer();
            }
            return;
        }

        if (b.length == 1) {
            PosLog.logDebug("b.length ==1");
            clearBuffer();
            return;
        }
        // The finally block turns receive mode back on, so it is restored even when parsing throws
        // or the packet is empty.
        setReceiver2(false);
        PosLog.logErrorMessage("doTrade()setReceiver(false);");
        // Resets readPacket3's length tracking and the buffer so the next frame is measured from
        // scratch.
        expectedLength = 0;
        lastLength = 0;
        clearBuffer();
        Packet2 packet = null;
        try {
            packet = parseResponse(b);
            if (packet == null || packet.isEmpty()) {
                return;
            }
            // Offsets are into the parsed packet: byte 2 is the mode, byte 3 the amount length N,
            // then N amount bytes, one posid length byte P and P posid bytes shown as hex. With N
            // = 3, the posid length sits at index 7 and the posid starts at index 8.
            int mod = 0, amountLen = 0;
            String amount = "";
            mod = Util.byteArrayToInt(packet.getBytes(2, 1));
            amountLen = Util.byteArrayToInt(packet.getBytes(3, 1));
            // Decoded with the platform default charset.
            amount = new String(packet.getBytes(4, amountLen));
            int posidLen = Util.byteArrayToInt(packet.getBytes(4 + amountLen, 1));
            String posid = Util.byteArray2Hex(packet.getBytes(4 + amountLen + 1, posidLen));
            PosLog.logDebug("mod:" + mod + "");
            if(posService!=null){
                posService.onGetPosComm(mod, amount, posid);
            }

            PosLog.logDebug("MESSAGE_READ:" + Util.byteArray2Hex(b));
        } finally {
            setReceiver2(true);
        }
    }

    protected void resetInstance() {
        instance = null;
    }

    /**
     * check connection status
     *
     * @return true connection successful
     * false connection failed, no,
     * discoonected
     */
    @Override
    protected boolean checkConnection() {
        // Needs both a model object and the static connection state of BluetoothConnModel at
        // CONNECTED.
        return mConnService != null &&
                BluetoothConnModel.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED;
    }

    /**
     * get connected device address.
     */
    @Override
    protected String getConnectedAddress() {

        return blueToothAddress;
    }

    /**
     * Makes a second disconnectBt call return at once while a first one is still running,
     * including its sleeps.
     */
    private  boolean isDisconnecting = false;

    /**
     * Does nothing when the address is empty or no model exists. Otherwise it waits 150 ms,
     * terminates and disconnects the model, drops it, waits 200 ms and then clears the address.
     */
    private void disconnectBt() {
        PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress+"isDisconnectFlag: " +isDisconnecting);
        if(isDisconnecting)return;
        PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress);
        isDisconnecting = true;
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + mConnService);
            if (mConnService != null) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mConnService.terminated();
                mConnService.disconnect(blueToothAddress.trim());
                mConnService = null;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                blueToothAddress = "";
            }
        }
        isDisconnecting = false;
    }

    @Override
    protected void setAddress(String ad) {
        // Disconnects the given address on the current model; without a model nothing happens.
        if (mConnService != null) {
            mConnService.terminated();
            // The address is trimmed for the disconnect, but the comparison below uses it
            // untrimmed.
            mConnService.disconnect(ad.trim());
            if (blueToothAddress != null && !"".equals(blueToothAddress)
                    && blueToothAddress.equals(ad)) {
                blueToothAddress = "";
            }
        }
    }

    /**
     * Set when openDevice receives an empty address. The ACL_DISCONNECTED handler clears it again
     * instead of reporting the loss through onRequestQposDisconnected.
     */
    private boolean isManualDisconnect = false;

    @Override
    protected void openDevice(String address) {
        PosLog.logDebug("[VPosBluetooth_2mode--]blueToothAddress： " + address);
        if (address != null && !"".equals(address)) {
            PosLog.logWarning("[VPosBluetooth_2mode--]------address is" + address);
            blueToothAddress = address;
        } else {
            isManualDisconnect = true;
            PosLog.logWarning("[VPosBluetooth_2mode--]------address is null");
            /**
             * close Connection for 2 Mode
             */
            isOpen = false;
            close();
            disconnectBt();
            blueToothAddress = "";
        }
    }

    private BluetoothConnModel.BluetoothDataListener dataListener = null;


    /**
     * Appends each chunk to receiveBuffer. A chunk that would go past BUFFER_SIZE is dropped
     * whole: with 10200 bytes buffered, a 100-byte chunk (10300 > 10240) is discarded.
     */
    private class BufferDataReceiver implements BluetoothConnModel.BluetoothDataListener {
        @Override
        public void onDataReceived(byte[] msg, int length) {

            // buffer data
            if ((receiveLength + length) <= BUFFER_SIZE) {
                System.arraycopy(msg, 0, receiveBuffer, receiveLength, length);
                receiveLength += length;
                byte[] b = new byte[length];
                System.arraycopy(msg, 0, b, 0, length);
                // Only in receive mode is the frame handled here, on the listener's thread;
                // otherwise the blocking read loops pick the data up from the buffer.
                if (isReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }
            }
        }
    }

    /**
     * The single listener is handed to every BluetoothConnModel that initConnection creates, so
     * buffered data always lands in this instance.
     */
    private BluetoothVpos() {


        // Init data listener
        dataListener = new BufferDataReceiver();

    }

    public static BluetoothVpos getInstance() {
        if (instance == null) {
            instance = new BluetoothVpos();
        }
        return instance;
    }


    /**
     * Polls the bond state up to 120 times, sleeping 500 ms while bonding or after starting a
     * bond, so it can take about 60 s. It returns true once bonded and false when the state falls
     * back to NONE after createBond or the loop ends. Any exception escaping the loop returns
     * true.
     */
    private boolean waitForBond(BluetoothDevice device) {

        boolean isPaired = false;
        boolean started = false;

        try {
            // For two specific device models it returns true without polling.
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t"))
                return true;

            PosLog.logDebug("VPosBluetooth_2modebondtime====" + getBondTime());
            for (int i = 0; i < 120 && !isPaired; i++) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    isPaired = true;
                    started = false;
                    PosLog.logDebug("VPosBluetooth_2modedevice bonded.");
                    break;
                }

                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        PosLog.logDebug("VPosBluetooth_2modebonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // The first NONE state starts a bond, and a NONE state after that counts
                        // as a failed bond.
                        if (started == true) {
                            PosLog.logDebug("VPosBluetooth_2modebond failed");
                            break;
                        } else {

                            PosLog.logDebug("VPosBluetooth_2modestart bond device");

                            BluetoothBondHelper.createBond(device);
                            started = true;
                        }


                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (isPaired) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Set at the start of isConnected. It is cleared when isConnected fails, or when an
     * ACL_CONNECTED broadcast arrives with the state already CONNECTED. The state receiver uses it
     * to tell an app-started link from an external one.
     */
    private boolean isConnecting = false;

    // Receiver buffer
    private static final int BUFFER_SIZE = 10240;

    /**
     * Returns true at once if already connected. Without a stored address it returns false.
     * Otherwise it connects and polls until connected, failed, quit or timed out, and disconnects
     * on any failure.
     */
    @Override
    public boolean isConnected() {
        // Set before connecting, so an ACL_CONNECTED broadcast during this call is treated as one
        // the app started.
        isConnecting = true;
        PosLog.logDebug("[VPosBluetooth_2mode] start getConnected_state(): " + BluetoothConnModel.getConnectedState());
        boolean ret = true;
        if(mConnService ==  null) {
            // Builds the model only on first use or after it was dropped; a false result ends the
            // call.
            ret = initConnection(isAndroid);
            if(!ret) return ret;
        }
        mConnService.setConnType(connType);

        if (!mConnService.isEnabled()) {
            isConnecting = false;
            return false;
        }

        //device is connected.
        if (BluetoothConnModel.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED) {
            isConnecting = false;
            isOpen = true;
            return true;
        }

        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            setNeedQuit(false);
            BluetoothDevice device;

            // Get a BluetoothDevice object
            mConnService.setBondTime(getBondTime());
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(blueToothAddress);
            // Bonding is tried only when auto-bond is on and the device is not bonded yet, and a
            // connection is attempted whatever the bonding result.
            if (isAutoBondBeforeConnect() && device.getBondState() != BluetoothDevice.BOND_BONDED) {

                boolean isPaired = waitForBond(device);


                PosLog.logWarning("++++++++isPaired: " + isPaired);
                // Attempt to connect to the device
                if (isPaired) {
                    mConnService.connect(device);
                } else {
                    mConnService.connect(device);
                }
            } else {
                mConnService.connect(device);
            }

            int i = 0;
            // Poll the connection state until connected, failed, cancelled or timed out
            while (true) {
                if (BluetoothConnModel.getConnectedState() != BluetoothSocketConfig.BTConnectState.NOCONNECT) {

                    if (BluetoothConnModel.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                            isOpen = true;

                        break;
                    } else if (BluetoothConnModel.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED_FAIL) {
                        PosLog.logDebug("open false");
                        isOpen = false;
                        break;
                    }
                }
                if (isNeedQuit()) {
                    isOpen = false;
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i++ >= 20 * 1000) {
                    isOpen = false;
                    break;
                }
            }
            PosLog.logWarning("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state() end : " + BluetoothConnModel.getConnectedState());

            // Exit connection state
            if (!isOpen) {
                disconnectBt();
            }

            if (!isOpen) {
                isConnecting = false;
            }
            return isOpen;
        }
        isConnecting = false;
        return false;
    }

    protected boolean isAndroidMode() {
        return isAndroid;
    }

    protected void setAndroidMode(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    /**
     * Only raises the quit flag, which ends the polling loops in isConnected and the read methods,
     * and clears isOpen; the Bluetooth link itself stays up.
     */
    @Override
    public void close() {
        PosLog.logWarning("[VPosBluetooth_2mode] close()");
        setNeedQuit(true);
        if (isOpen) {
            synchronized (lock) {
                isOpen = false;
            }
        }
    }

    // Receiver buffer
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    // Total data length received
    private int receiveLength = 0;

    /**
     * Resets the length and zeroes the first four bytes. Clearing byte 0 removes an old 'M' or 'D'
     * header, so stale bytes are not taken for a new frame; later bytes are overwritten as new
     * data arrives at offset 0.
     */
    @Override
    protected void clearBuffer() {

        // Clear data buffer
        receiveLength = 0;
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = 0;
        }
    }

    /**
     * Reads a response packet, in the update format while an update is running.
     */
    @Override
    public byte[] readPacket() {
        // Any exception from either reader yields an empty array.
        byte[] b;
        try {
            if(isUpdate()){
                PosLog.logDebug("Read:readUpdateResponse");
                b = readUpdateResponse();
            }else{
                b = readNormalResponse();
            }
        }catch (Exception e){
            b=new byte[0];
        }
        return b;
    }

    /**
     * read data packet is not cut, pass App.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[0];
        try {
            if (!isWritten) {
                PosLog.logDebug("Read:!isWrite");
                return b;
            }
            int i = 0;
            int comm_len = 0;
            byte[] temp_len = new byte[2];
            while (true) {
                if (!mConnService.isConnected()) {
                    PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    return b;
                }
                if(isNeedQuit()) return new  byte[0];

                if (receiveLength >= 6) {
                    if(receiveBuffer[0] != 'D'){
                        PosLog.logDebug("head[0] != 'D'");
                        return new byte[0];
                    }
                    if(receiveBuffer[1] != 'P'){
                        PosLog.logDebug("head[1] != 'P'");
                        return new byte[0];
                    }
                    int n = 4;
                    for (i = 0; i < temp_len.length; ++i) {
                        if(isNeedQuit()){
                            PosLog.logDebug("超时超时超时超时超时66");
                            return new  byte[0];
                        }
                        temp_len[i] = receiveBuffer[n];
                        ++n;
                    }
                    comm_len = Util.byteArrayToInt(temp_len);
                }
                // Before six bytes arrive, comm_len stays 0, so the loop cannot end before at
                // least 12 bytes are buffered.
                if (receiveLength >= 13 || comm_len == 0) {
                    if (receiveLength >= comm_len + 12) {
                        break;
                    }
                }
            }
            byte[] temp5 = new byte[comm_len + 12];

            //copy buffer
            System.arraycopy(receiveBuffer, 0, temp5, 0, comm_len + 12);


            PosLog.logDebug("Read: "+Util.byteArray2Hex(temp5));
            // check CRC
            byte checkCrc = 0;
            for (i = 0; i < temp5.length; ++i) {
                if (i != 11) {
                    checkCrc = (byte) (checkCrc ^ temp5[i]);
                }
            }
            PosLog.logDebug("crc: " + checkCrc + ", check: " + temp5[11]);
            if (checkCrc != temp5[11]) {
                PosLog.logDebug("-------crc error------------- " + checkCrc);
                return new byte[]{};
            }
            return temp5;
        } catch (Exception e) {
            PosLog.logErrorMessage("Read:" + e.toString());
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    /**
     * read data pack.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];
        try {
            if (!isReceiver() && !isWritten) {
                PosLog.logErrorMessage("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + isWritten);
                return b;
            }

            int l_ = 0, need_read_len = 0, old_len = 0;
            while (true) {
                if (!mConnService.isConnected()) {
                    PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }
                l_ = receiveLength;
                if (l_ > 0 && l_ != old_len) {
                    byte[] prbuf = new byte[l_];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, l_);
                }
                old_len = l_;
                if (l_ > 3) {
                    if (receiveBuffer[0] != 'M') {
                        break;
                    } else {
                        // Adding 256 turns a negative signed byte into its unsigned value, so 0xF0
                        // reads as 240.
                        need_read_len = receiveBuffer[2];
                        if (need_read_len < 0) {
                            need_read_len += 256;
                        }
                        need_read_len += receiveBuffer[1] * 256;
                        need_read_len += 4;
                        if (need_read_len == l_) {
                            b = new byte[l_];
                            System.arraycopy(receiveBuffer, 0, b, 0, l_);
                            break;
                        }
                        if (need_read_len < l_) {
                            break;
                        }
                    }
                }
                if(isNeedQuit()) {
                    PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        PosLog.logWarning("Read:" + Util.byteArray2Hex(b));
        return b;
    }


    /**
     * Carried between readPacket3 calls and reset by doTrade after a complete frame has been
     * taken.
     */
    private int expectedLength = 0, lastLength = 0;
    /**
     * Reset to an empty array at the start of each readPacket3 call, so a stale frame is never
     * returned twice.
     */
    private byte[] packetBuffer = new byte[0];
    /**
     * Non-blocking read for doTrade. Returns null without a model or link, and a one-byte array
     * when more bytes arrived than declared. Otherwise returns packetBuffer, which becomes empty
     * when the quit flag is set or an exception occurs. An incomplete or non-'M' buffer returns
     * an empty array.
     */
    private byte[] readPacket3() {
        try {
            packetBuffer = new byte[0];
            if(mConnService == null){
                PosLog.logDebug("mConnService is null");
                return null;
            }
            if (!mConnService.isConnected()) {
                PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int l_ = receiveLength;
            if (l_ > 0 && l_ != lastLength) {
                byte[] prbuf = new byte[l_];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, l_);
            }
            lastLength = l_;
            // Uses the same length rule as readNormalResponse, but checks once instead of looping.
            // With 10 of 276 declared bytes buffered it returns an empty array, and doTrade keeps
            // the buffer for the next chunk.
            if (l_ > 3) {
                if (receiveBuffer[0] != 'M') {
                    return packetBuffer;
                } else {
                    expectedLength = receiveBuffer[2];
                    if (expectedLength < 0) {
                        expectedLength += 256;
                    }
                    expectedLength += receiveBuffer[1] * 256;
                    expectedLength += 4;
                    if (expectedLength == l_) {
                        packetBuffer = new byte[l_];
                        System.arraycopy(receiveBuffer, 0, packetBuffer, 0, l_);
                    }else if (expectedLength < l_) {
                        return new byte[1];
                    }
                }
            }
            if(isNeedQuit()) {
                PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                packetBuffer = new byte[0];
            }
        } catch (Exception e) {
            packetBuffer = new byte[0];
            e.printStackTrace();
        }
        return packetBuffer;
    }

    /**
     * Switch between chunked write and normal write
     */
    private boolean useChunkedWrite = true;

    // Single chunk size for chunked write
    private static final int CHUNK_SIZE = 128;


    /**
     * Write to POS device
     */
    @Override
    public void write(byte[] b) {
        setReceiver2(false);
        setWriteFlag(false);
        boolean ret = false;
        PosLog.logErrorMessage("Write:"+Util.byteArray2Hex(b));
        if (!useChunkedWrite) {
            ret = sendHex(Util.byteArray2Hex(b));
        } else {
            byte[] tempbuf = new byte[CHUNK_SIZE];
            int total = b.length;
            if (total == 0) return;
            if (total > 1024) return;
            int count = total / CHUNK_SIZE;
            int left = total;
            int i = 0;
            do {
                // The post-decrement makes the loop send exactly total / CHUNK_SIZE full chunks,
                // and none when the input is shorter than one chunk.
                if (count-- == 0) {
                    break;
                }
                System.arraycopy(b, i * tempbuf.length, tempbuf,
                        0, tempbuf.length);
                ret = sendHex(Util.byteArray2Hex(tempbuf));
                // A failed chunk stops the write, so no later chunk or remainder is sent.
                if(!ret){
                    setWriteFlag(false);
                    return;
                }
                left -= tempbuf.length;
                i++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (true);
            if (left != 0) {
                byte[] lefbuf = new byte[left];
                System.arraycopy(b, i * tempbuf.length, lefbuf,
                        0, lefbuf.length);
                // For an exact multiple such as 256 bytes there is no remainder, and the write
                // flag takes the result of the last full chunk.
                ret = sendHex(Util.byteArray2Hex(lefbuf));
            }
        }
        setWriteFlag(ret);
    }

    /**
     * Clears the receive buffer before every send, including each chunk, so a reply is framed from
     * offset 0. Returns false without a model or a connected link, and also when writeHex throws.
     */
    private boolean sendHex(String msg)
    {
        clearBuffer();
        isWritten = false;
        try
        {
            if ((mConnService != null) && (mConnService.isConnected()))
            {
                isWritten = mConnService.writeHex(msg);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            isWritten = false;
        }
        return isWritten;
    }

    /**
     * Closes the connection and releases the state receiver.
     */
    @Override
    protected void destroy() {
        PosLog.logErrorMessage("vpos 2mode destroy");
        close();
        disconnectBt();
        if (getContext() != null && stateReceiver != null) {
            // Unregisters only when the flag says registration took place, since Android throws
            // when unregistering a receiver that was never registered.
            if(isReceiverRegistered) {
                getContext().unregisterReceiver(stateReceiver);
            }
            stateReceiver = null;
        }
    }


    /**
     * While true, initConnection (re)registers the state receiver and destroy unregisters it;
     * setOpenReceiver sets it.
     */
    private boolean isReceiverRegistered = false;
    @Override
    protected void setOpenReceiver(boolean ret) {
        isReceiverRegistered = ret;
    }

    private BluetoothStateReceiver stateReceiver;
    /**
     * Stores the flag into isAndroid, then returns false when the adapter is off. It cancels
     * discovery before any connect and keeps an existing model. It returns false when registration
     * is wanted but there is no context, or when any exception occurs, which also drops the model.
     */
    private boolean initConnection(boolean isAudio) {
        try {
            isAndroid = isAudio;
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                return false;
            }
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            if (mConnService == null) {
                mConnService = new BluetoothConnModel(getContext(), dataListener);
                mConnService.setAndroid(isAudio);
            }
            if (isReceiverRegistered) {
                if (getContext() != null) {
                    if (stateReceiver != null) {
                        // The old receiver is removed before the new one is added, so each
                        // broadcast reaches only one receiver.
                        getContext().unregisterReceiver(stateReceiver);
                        stateReceiver = null;
                    }
                    stateReceiver = new BluetoothStateReceiver();
                    // The same receiver is registered three times, once for each action.
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                }else{
                    return false;
                }
            }
        } catch (Exception e) {
            mConnService = null;
            return false;
        }
        return true;
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        // Requires the model to exist; this is not checked here.
        return mConnService.getConnectedSocketList();
    }

    /**
     * When the adapter turns off, the model is dropped for isConnected to rebuild. A link loss
     * sets the quit flag and, for an app-started link that was not dropped through openDevice,
     * reports it through onRequestQposDisconnected. Any exception while handling a broadcast drops
     * the model.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                PosLog.logErrorMessage("VPosBluetooth_2mode** ON RECEIVE **" + action);

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    PosLog.logInfo(TAG + "[onReceive] ACTION_STATE_CHANGED");
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            PosLog.logInfo(TAG + "[onReceive] current state = OFF");
                            if (mConnService != null) {
                                mConnService.terminated();
                            }
                            mConnService = null;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            PosLog.logInfo(TAG + "[onReceive] current state = TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            PosLog.logInfo(TAG + "[onReceive] current state = ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            PosLog.logInfo(TAG + "[onReceive] current state = TURNING_ON");
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                    BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // Reports the loss only when isConnecting is still set and the disconnect was
                    // not requested through openDevice. A requested disconnect just clears
                    // isManualDisconnect.
                    if (!isManualDisconnect && isConnecting) {
                        BluetoothConnModel.setConnectedState(BluetoothSocketConfig.BTConnectState.DISCONNECTED);
                        if(mConnService != null)
                            mConnService.disconnect(device.getAddress());
                        if (posService == null) {
                            return;
                        }
                        PosLog.logErrorMessage("onRequestQposDisconnected=======================================");
                        posService.onRequestQposDisconnected();
                    } else {
                        isManualDisconnect = false;
                    }
                    // Runs for every link loss, ending any read or connect loop that is waiting.
                    setNeedQuit(true);
                    PosLog.logInfo(TAG + "BT connection was disconnected!" + device.getAddress());
                } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);

                    // connection was not started by the app
                    if(!isConnecting){
                        if (posService == null) {
                            if(mConnService != null)
                                mConnService.disconnect(device.getAddress());
                            setNeedQuit(true);
                            return;
                        }
                        openDevice(device.getAddress());
                        Thread.sleep(500);
                        posService.onRequestQposConnected();
                    }
                    // Clears isConnecting only once the shared state already reads CONNECTED.
                    if(BluetoothConnModel.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED){
                        isConnecting = false;
                    }
                    PosLog.logInfo(TAG + "BT connection was connected!" + device.getAddress());
                } else {
                    PosLog.logErrorMessage("VPosBluetooth_2modeanother action: " + action);
                }
            }catch (Exception e){
                mConnService = null;
            }
        }
    }
}
