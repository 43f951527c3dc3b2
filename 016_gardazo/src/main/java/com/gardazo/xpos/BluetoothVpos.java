/*
 * Drives a point-of-sale terminal over classic Bluetooth as a lazily created singleton built on
 * Vpos. isConnected() opens the link through a BluetoothConnService, bonding the device first when
 * auto-bond is on, and polls the service's static connection state; connect() stores the target
 * address. The DataReceiver callback appends incoming bytes to a shared 10 KB buffer. The read
 * methods and doTrade cut 'M' or 'DP' frames out of that buffer, while write() clears it and sends
 * hex chunks. The need-quit flag, set by close() and the broadcast receiver, ends the wait loops
 * in isConnected and the read methods, and isOpening and isDisconnectFlag let the receiver tell
 * expected link events from unexpected ones.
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

import com.gardazo.xpos.bluetooth2mode.BluetoothConnService;
import com.gardazo.xpos.bluetooth2mode.BluetoothSocketConfig;
import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetooth2mode.ModeHelper;

import java.util.Set;

public class BluetoothVpos extends Vpos {
    /**
     * Single shared instance; getInstance creates it on first call and releaseInstance drops it,
     * so the next call builds a fresh object with a new listener and an empty buffer.
     */
    private static BluetoothVpos instance = null;
    /**
     * Address of the terminal, empty when none; set by connect() and cleared by disconnectBt(),
     * setAddress() or an empty connect().
     */
    private String blueToothAddress = "";
    /**
     * Static, so its value survives releaseInstance(); set by isConnected() and cleared by close()
     * or a failed open.
     */
    private static boolean isOpen = false;
    /**
     * Result of the last sendHexString call; readUpdateResponse returns nothing unless it is true,
     * and readNormalResponse needs it or the receiver flag.
     */
    private boolean isWrite = false;
    /**
     * Lock object used only by close() when clearing isOpen.
     */
    private Object obj = new Object();

    public static final String TAG = "VPosBluetooth_2mode";
    /**
     * Connection mode handed to BluetoothConnService when it is created; changing it afterwards
     * does not reach a service that already exists.
     */
    private boolean isAndroid = ModeHelper.isAndroid();

    private BluetoothVpos() {
        // The field initializer setting connListener to null runs before this body, so the
        // DataReceiver assigned here is what initBluetooth hands to the service.
        connListener = new DataReceiver();
    }

    private BluetoothConnService connService = null;

    /*
      * Get instance of Vpos class
      * @ret	VPosBluetooth instance
      */
    public static BluetoothVpos getInstance() {
        if (instance == null) {
            instance = new BluetoothVpos();
        }
        return instance;
    }

    /*
     * release instance of Vpos
     */
    protected void releaseInstance() {
        instance = null;
    }

    /*
  * Determine whether the connection is established
  * @ret Does the device have access to a pos
  */
    @Override
    protected boolean isOpen() {
        // Reads the service's static connection state, so it reflects what the service or the ACL
        // broadcast handler last set rather than the isOpen flag.
        if (connService == null) {
            return false;
        } else {
            return BluetoothConnService.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED;
        }
    }

    /*
     * Get the bluetooth address of the pos device
     */
    @Override
    protected String getName() {
        return blueToothAddress;
    }

    private boolean isDisconnecting = false;

    private void disconnectBt() {
        Tip.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress + "isDisconnectFlag: " + isDisconnecting);
        // Re-entry guard: a call arriving while another is already tearing down returns at once.
        if (isDisconnecting) {
            return;
        }

        Tip.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress);

        isDisconnecting = true;

        // With no stored address or no service, nothing is torn down and the address is kept.
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {

            Tip.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + connService);
            if (connService != null) {
                try {
                    // The pauses of 150 ms before and 200 ms after make each teardown block the
                    // caller for at least 350 ms.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The service is dropped after disconnecting, so the next isConnected() must build
                // a new one through initBluetooth.
                connService.terminated();
                connService.disconnect(this.blueToothAddress.trim());
                connService = null;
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

    /*
      * Disconnect the given address and forget it if it is the current one
      */
    @Override
    protected void setAddress(String address) {
        // Does nothing while no service exists; address must not be null because it is trimmed.
        if (connService != null) {
            connService.terminated();
            connService.disconnect(address.trim());

            // The stored address is forgotten only on an exact, untrimmed match with the argument.
            if (blueToothAddress != null && !"".equals(blueToothAddress) && blueToothAddress.equals(address)) {
                blueToothAddress = "";
            }
        }
    }

    /**
     * Marks a disconnect this class asked for; the ACL_DISCONNECTED handler then skips the
     * disconnect callback and clears the flag.
     */
    private boolean isDisconnectFlag = false;

    /*
     * Store the address to connect to; an empty address closes the connection
     */
    @Override
    protected void connect(String bluetoothAddress) {
        Tip.d("[VPosBluetooth_2mode--]blueToothAddress： " + bluetoothAddress);
        if (bluetoothAddress != null && !"".equals(bluetoothAddress)) {
            Tip.w("[VPosBluetooth_2mode--]------address is" + bluetoothAddress);
            // Only the address is stored here; the link is opened later by isConnected().
            blueToothAddress = bluetoothAddress;
        } else {
            // Set before tearing down so the resulting ACL_DISCONNECTED broadcast is treated as
            // expected.
            isDisconnectFlag = true;
            Tip.w("[VPosBluetooth_2mode--]------address is null");
            isOpen = false;
            // close() raises need-quit so waiting loops stop before disconnectBt() blocks for its
            // pauses and drops the service.
            close();
            disconnectBt();
            blueToothAddress = "";
        }
    }

    /**
     * Callback handed to BluetoothConnService; it feeds the shared receive buffer.
     */
    private BluetoothConnService.OnDataListener connListener = null;

    private class DataReceiver implements BluetoothConnService.OnDataListener {


        @Override
        public void onDataReceived(byte[] inputBuffer, int len) {
            // A chunk that would overflow BUFFER_SIZE is dropped whole: with 10200 bytes buffered,
            // a 50-byte chunk (10250 > 10240) is discarded and recvLength stays 10200.
            if (recvLength + len <= BUFFER_SIZE) {
                System.arraycopy(inputBuffer, 0, recvBuffer, recvLength, len);
                recvLength += len;
                byte[] temp = new byte[len];
                System.arraycopy(inputBuffer, 0, temp, 0, len);
                // Frames are parsed on this callback only in receiver mode; otherwise the bytes
                // wait in the buffer for read3().
                if (isReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }
            }
        }
    }

    private void doTrade() {
        byte[] b = readPacket();
        // Null means no service or no link, so the buffer is discarded.
        if (b == null) {
            Tip.d("没有连接");
            resetState();
            return;
        } else if (b == PENDING_PACKET) {
            // a frame still being received stays in the buffer until more data arrives
            return;
        } else if (b.length == 0) {
            // PENDING_PACKET is empty too, so the identity check above must come first; any other
            // empty result means no complete frame is held and the buffer is discarded.
            Tip.d("b.length == 0");
            resetState();
            return;
        } else if (b.length == 1) {
            Tip.d("b.length ==1");
            resetState();
            return;
        } else {
            // Receiving is switched off while the frame is handled, and the framing state is
            // cleared so the next frame starts from an empty buffer and lastPacket is not
            // delivered twice.
            setReceiver2(false);
            Tip.i("doTrade()setReceiver(false);");
            needReadLen = 0;
            lastRecvLength = 0;
            lastPacket = new byte[0];
            resetState();

            int mod;
            String amount;
            String posid;
            Response response = parseResponse(b);
            // An unparsable frame is dropped and receiving is turned back on.
            if (response == null || response.isEmpty()) {
                setReceiver2(true);
                return;
            } else {
                // Byte 2 is the mode, byte 3 the amount length, then the amount text, a posid
                // length byte and the posid bytes. With an amount length of 3, the amount is bytes
                // 4 to 6, the posid length is byte 7 and the posid starts at byte 8.
                mod = Util.byteArrayToInt(response.getBytes(2, 1));
                int amountLen = Util.byteArrayToInt(response.getBytes(3, 1));
                // The amount bytes are decoded with the platform default charset.
                amount = new String(response.getBytes(4, amountLen));
                int posidLen = Util.byteArrayToInt(response.getBytes(4 + amountLen, 1));
                posid = Util.byteArray2Hex(response.getBytes(4 + amountLen + 1, posidLen));

                Tip.d("mod:" + mod + "");
                // Without a listener the parsed values are only logged.
                if (posListener != null) {
                    posListener.onGetPosComm(mod, amount, posid);
                }

                Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));
                setReceiver2(true);
            }

            return;
        }
    }

    static public final String ACTION_NOTIFY_UI = "NOTIFY_UI";
    static public final String ACTION_INCOMING_MSG = "INCOMING_MSG";
    static public final String ACTION_OUTGOING_MSG = "OUTGOING_MSG";
    static public final String ACTION_ALERT_MSG = "ALERT_MSG";

    static public final String KEY_DEVICE_ADDRESS = "device_address";
    static public final String KEY_DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";

    public static final int MESSAGE_STATE_CHANGE = 1000000001;
    public static final int MESSAGE_READ = 1000000002;
    public static final int MESSAGE_WRITE = 1000000003;
    public static final int MESSAGE_DEVICE_NAME = 1000000004;
    public static final String KEY_TOAST = "toast";
    public static final int MESSAGE_TOAST = 1000000005;
    public static final int MESSAGE_ALERT = 1000000006;
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    private boolean isOpening = false;

    @Override
    public boolean isConnected() {
        // isOpening stays true after a successful open; the ACL_CONNECTED handler clears it once
        // the state is CONNECTED, so that broadcast is not taken for an unsolicited connection.
        isOpening = true;
        boolean isSuccess = true;
        Tip.d("[" + TAG + "]" + " start getConnected_state(): " + BluetoothConnService.getConnectedState());
        if (connService == null) {
            // On first use the service is created and, when requested, the broadcast receiver
            // registered; a failure returns false here.
            isSuccess = initBluetooth(isAndroid);
            if (!isSuccess) {
                return isSuccess;
            }
        }
        // btConnType and getBondTime() come from Vpos and are pushed into the service before every
        // attempt.
        connService.setConnType(btConnType);
        // A disabled adapter fails at once.
        if (!connService.isEnabled()) {
            isOpening = false;
            return false;
        } else {
            // An existing link is reused without reconnecting.
            if (BluetoothConnService.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED) {
                isOpening = false;
                isOpen = true;
                return true;
            } else {
                if (blueToothAddress != null && !"".equals(blueToothAddress)) {
                    // Need-quit is cleared first, otherwise a flag left by an earlier close()
                    // would end the wait loop below at once.
                    setNeedQuit(false);
                    connService.setBondTime(getBondTime());

                    int countSleep = 0;
                    // getRemoteDevice throws IllegalArgumentException for an address that is not a
                    // valid MAC format, and that exception leaves this method.
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(blueToothAddress);
                    // connect is called whether bonding succeeded or not; isPaired is only logged.
                    if (isAutoBond() && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        boolean isPaired = bondDevice(device);
                        Tip.w("++++++++isPaired: " + isPaired);
                        if (isPaired) {
                            connService.connect(device);
                        } else {
                            connService.connect(device);
                        }
                    } else {
                        connService.connect(device);
                    }
                    // poll the connection state until connected, failed, cancelled or timed out
                    while (true) {
                        // NOCONNECT means no attempt has reported yet; any state other than
                        // CONNECTED or CONNECTED_FAIL keeps the loop waiting.
                        if (BluetoothConnService.getConnectedState() != BluetoothSocketConfig.BTConnectState.NOCONNECT) {
                            if (BluetoothConnService.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                isOpen = true;
                                break;
                            }
                            if (BluetoothConnService.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED_FAIL) {

                                Tip.d("open false");
                                isOpen = false;
                                break;
                            }
                        }
                        // close() or an ACL broadcast sets need-quit, which abandons the attempt.
                        if (isNeedQuit()) {
                            isOpen = false;
                            break;
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // countSleep is compared before it is incremented, so the loop ends after
                        // 20001 one-millisecond sleeps, at least about 20 seconds.
                        if (countSleep++ >= 20000) {
                            isOpen = false;
                            break;
                        }
                    }
                    Tip.w("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state() end : " + BluetoothConnService.getConnectedState());

                } else {
                    isOpening = false;
                    return false;
                }
            }
            // A failed or abandoned attempt tears the link down, dropping the service and
            // forgetting the address.
            if (!isOpen) {
                disconnectBt();
            }
        }
        if (!isOpen) {
            isOpening = false;
        }
        return isOpen;
    }


    /**
   * Wait for the device to be bonded, starting a bond if it has none.
   *
   * @param blueDevice device to bond
   * @return whether the device ended up bonded
   */
  private boolean bondDevice(BluetoothDevice blueDevice) {
      try {
          // Two specific Build.MODEL values skip bonding and report success.
          if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
              return true;
          }
          Tip.d("VPosBluetooth_2modebondtime====" + getBondTime());
          boolean isPaired = false;
          boolean bonding = false;
          int during = 0;
          // Each pass waits about 500 ms while bonding, so 120 passes cap the wait near one
          // minute.
          while (during < 120 && isPaired == false) {
              if (blueDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                  isPaired = true;
                  bonding = false;
                  Tip.d("VPosBluetooth_2modedevice bonded.");
              } else if (blueDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                  try {
                      Tip.d("VPosBluetooth_2modebonding ...");
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
              } else if (blueDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                  try {
                      // BOND_NONE after a bond was started means the pairing failed, so the loop
                      // stops.
                      if (bonding == true) {
                          Tip.d("VPosBluetooth_2modebond failed");
                          break;
                      } else {
                          Tip.d("VPosBluetooth_2modestart bond device");
                          // createBond is started once; later passes only watch the state.
                          BondHelper.createBond(blueDevice);
                          bonding = true;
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
              during++;
          }
          if (isPaired) {
              return true;
          }
          return false;
      } catch (Exception e) {
          // Any exception is reported as bonded, letting the caller go on to connect.
          return true;
      }
  }


      /**
       * Capacity of recvBuffer, 10240 bytes.
       */
      private static final int BUFFER_SIZE = 1024 * 10;

 /*
   * Whether the Android connection mode is used
  */
    protected boolean isAndroidMode() {
        return isAndroid;
    }

    /*
    * Set the Android connection mode
    */
    protected void setAndroidMode(boolean mode) {
        this.isAndroid = mode;
    }

    /*
    * Turn off the connection
    */
    @Override
    public void close() {
        Tip.w("[VPosBluetooth_2mode] close()");
        // Need-quit ends the waits in isConnected, readNormalResponse and readUpdateResponse; the
        // socket itself is not closed here.
        setNeedQuit(true);
        if (isOpen == true) {
            synchronized (obj) {
                isOpen = false;
            }
        }
    }

  private byte[] recvBuffer = new byte[BUFFER_SIZE];
  private int recvLength = 0;

    /*
    * Reset state of current pos communication
    */
    @Override
    protected void resetState() {
        // Clearing the first four bytes removes a stale 'M' header with its two length bytes and
        // the 'DP' marker, so later header checks cannot match old data.
        recvLength = 0;
        for (int i = 0; i < 4; i++) {
            recvBuffer[i] = 0;
        }
    }

    @Override
    public byte[] read3() {
        try {
            // isUpdate() from Vpos selects the 'DP' frame format; otherwise 'M' frames are
            // expected.
            if (isUpdate()) {
                Tip.d("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private byte[] readUpdateResponse() {
        byte[] result = new byte[0];
        try {
            // Only waits for a reply after a successful write.
            if (!isWrite) {
                Tip.d("Read:!isWrite");
                return result;
            }
            byte[] lens = new byte[2];
            byte[] head = new byte[4];
            int len = 0;
            // wait until the whole "DP" frame (12 bytes plus payload length) has arrived
            do {
                if (!connService.isConnected()) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return result;
                } else if (isNeedQuit()) {
                    return new byte[0];
                }
                // Once six bytes are in, the 'DP' marker at bytes 0 and 1 is checked and the
                // payload length is read from bytes 4 and 5 through Util.byteArrayToInt.
                if (recvLength >= head.length + 2) {
                    if (recvBuffer[0] != 'D') {
                        Tip.d("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (recvBuffer[1] != 'P') {
                        Tip.d("head[1] != 'P'");
                        return new byte[0];
                    }
                    int position = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            Tip.d("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = recvBuffer[position++];
                    }
                    len = Util.byteArrayToInt(lens);
                }
            } while (recvLength < 13 && len != 0 || recvLength < len + 12);
            // The loop ends once recvLength reaches len + 12; before the header is read len is 0,
            // so the wait is for 12 bytes. With a payload length of 20 it waits for 32 bytes and
            // copies exactly 32, leaving any extra bytes out.
            byte[] outData = new byte[len + 12];
            System.arraycopy(recvBuffer, 0, outData, 0, outData.length);
            Tip.d("Read: " + Util.byteArray2Hex(outData));
            // XOR of all bytes except the check byte at index 11
            byte crc = 0;
            for (int i = 0; i < outData.length; i++) {
                if (i != 11) {
                    crc ^= outData[i];
                }
            }
            Tip.d("crc: " + crc + ", check: " + outData[11]);
            // If the bytes other than index 11 XOR to 0x3C, byte 11 must be 0x3C; otherwise an
            // empty array is returned.
            if (crc != outData[11]) {
                Tip.d("-------crc error------------- " + crc);
                return new byte[0];
            } else {
                return outData;
            }
        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            result = new byte[0];
            e.printStackTrace();
        }
        return result;
    }

    private byte[] readNormalResponse() {
        byte[] result = new byte[0];
        try {
            // Reads only in receiver mode or after a successful write.
            if (!isReceiver() && !isWrite) {
                Tip.w("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + isWrite);
                return result;
            }
            int old_len = 0, len;
            byte[] prbuf;
            int need_read_len = 0;
            while (true) {
                if (!connService.isConnected()) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    result = new byte[0];
                    return result;
                }
                len = recvLength;
                if (len > 0 && len != old_len) {
                    prbuf = new byte[len];
                    System.arraycopy(recvBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // An 'M' frame declares its size in bytes 1 and 2: total = byte1 * 256 + unsigned
                // byte2 + 4. For 'M', 0x01, 0x90 that is 256 + 144 + 4 = 404 bytes.
                if (len > 3) {
                    // A buffer that does not start with 'M' ends the read with an empty result.
                    if (recvBuffer[0] != 'M') {
                        break;
                    }
                    need_read_len = recvBuffer[2];
                    // Java bytes are signed, so 256 is added to read byte 2 unsigned; 0x90 reads
                    // as -112 and becomes 144.
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += recvBuffer[1] * 256;
                    need_read_len += 4;
                    // Exactly the declared size returns a copy; more bytes than declared end with
                    // an empty result; fewer keep the loop polling without sleeping.
                    if (need_read_len == len) {
                        result = new byte[len];
                        System.arraycopy(recvBuffer, 0, result, 0, result.length);
                        break;
                    } else if (need_read_len < len) {
                        break;
                    }
                }
                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    result = new byte[0];
                    return result;
                }

            }
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }
        Tip.w("Read:" + Util.byteArray2Hex(result));
        return result;
    }

    /**
     * Frame size computed by readPacket from the 'M' header; cleared by doTrade after each frame.
     */
    private int needReadLen = 0;

    /**
     * Buffer length seen on the previous readPacket call.
     */
    private int lastRecvLength = 0;
    /**
     * Last complete frame found by readPacket; doTrade empties it after taking a frame.
     */
    private byte[] lastPacket = new byte[0];
    /**
     * Sentinel compared by reference in doTrade; it is empty like other results, so only identity
     * tells it apart.
     */
    private static final byte[] PENDING_PACKET = new byte[0];

    /*
     * Read the buffer input from pos
     */
    private byte[] readPacket() {
        try {
            if (connService == null) {
                Tip.d("mConnService is null");
                return null;
            }

            byte[] prbuf;
            if (!connService.isConnected()) {
                Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }

            int len = recvLength;
            if (len > 0 && len != lastRecvLength) {
                prbuf = new byte[len];
                System.arraycopy(recvBuffer, 0, prbuf, 0, len);
            }
            lastRecvLength = len;
            // Same 'M' frame rule as readNormalResponse, but it never blocks. It returns null when
            // there is no service or no connection. It returns new byte[1] when more bytes arrived
            // than declared, and PENDING_PACKET while a frame is still arriving. Otherwise it
            // returns lastPacket, which is set when the byte count matches exactly, emptied on
            // need-quit or error, and emptied once doTrade takes it. doTrade resets the buffer on
            // null, 0 or 1 bytes.
            if (len > 3) {
                // When lastPacket is empty, as doTrade leaves it, a non-'M' first byte makes
                // doTrade discard the buffer.
                if (recvBuffer[0] != 'M') {
                    return lastPacket;
                }
                // Same size rule as readNormalResponse: 'M', 0x00, 0x10 declares 16 + 4 = 20
                // bytes.
                needReadLen = recvBuffer[2];
                if (needReadLen < 0) {
                    needReadLen += 256;
                }
                needReadLen += recvBuffer[1] * 256;
                needReadLen += 4;
                if (needReadLen == len) {
                    lastPacket = new byte[len];
                    System.arraycopy(recvBuffer, 0, lastPacket, 0, lastPacket.length);
                } else if (needReadLen < len) {
                    return new byte[1];
                } else {
                    return PENDING_PACKET;
                }
            } else if (len > 0) {
                return PENDING_PACKET;
            }

            // Need-quit empties lastPacket, so a frame completed on this call is not delivered.
            if (isNeedQuit()) {
                Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastPacket = new byte[0];
            }
        } catch (Exception e) {
            lastPacket = new byte[0];

            e.printStackTrace();

        }

        return lastPacket;
    }

  /**
   * Selects between sending the whole message as one hex string and the chunked path.
   */
  private boolean useChunkedWrite = true;
      /**
       * Chunk size in bytes; each chunk becomes one writeHex call.
       */
      private static final int CHUNK_SIZE = 128;

 /*
   * Write the buffer to the pos, in chunks of CHUNK_SIZE bytes
   */
    @Override
    public void write(byte[] msgArr) {
        // Receiving is switched off and the writing flag cleared before sending; setWriting gets
        // the result only at the end.
        setReceiver2(false);
        setWriting(false);
        boolean isR = false;
        Tip.i("Write:" + Util.byteArray2Hex(msgArr));
        if (!useChunkedWrite) {
            isR = sendHexString(Util.byteArray2Hex(msgArr));
        } else {
            int len = msgArr.length;
            // Empty messages and those over 1024 bytes are not sent at all, and the writing flag
            // stays false.
            if (len == 0 || len > 1024) {
                return;
            }
            // Full chunks go first, then the remainder: 300 bytes go out as 128, 128 and 44, and
            // 256 bytes as exactly two chunks.
            int m = len / CHUNK_SIZE;
            int mBytes = 0;
            while (m-- != 0) {
                byte chunk[] = new byte[CHUNK_SIZE];
                System.arraycopy(msgArr, mBytes, chunk, 0, chunk.length);

                isR = sendHexString(Util.byteArray2Hex(chunk));
                // A failed chunk aborts the rest of the message.
                if (!isR) {
                    setWriting(false);
                    return;
                }
                len -= CHUNK_SIZE;
                mBytes += CHUNK_SIZE;
                // A 20 ms pause follows each full chunk.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len != 0) {
                byte chunk[] = new byte[len];
                System.arraycopy(msgArr, mBytes, chunk, 0, chunk.length);
                isR = sendHexString(Util.byteArray2Hex(chunk));
            }
        }
        // The flag reflects the last send, which is the remainder when there is one.
        setWriting(isR);
    }

    private boolean sendHexString(String out) {
        // Each send clears the receive buffer first, so bytes received before or between chunks
        // are discarded and a reply is collected only from the last chunk on.
        resetState();
        isWrite = false;
        try {
            // With no service or no link nothing is sent and false is returned.
            if (connService != null && connService.isConnected()) {
                isWrite = connService.writeHex(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isWrite = false;
        }
        return isWrite;
    }

    @Override
    protected void destroy() {
        Tip.i("vpos 2mode destroy");
        // close() runs first so waiting loops exit before disconnectBt() drops the service.
        close();
        disconnectBt();
        if (getContext() != null) {
            if (stateReceiver != null) {
                // Unregistered only when the flag is set; the receiver reference is dropped either
                // way.
                if (isReceiverRegistered) {
                    getContext().unregisterReceiver(stateReceiver);
                }
                stateReceiver = null;
            }
        }
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        // Must be set before the first isConnected() call for initBluetooth to register the
        // broadcast receiver.
        this.isReceiverRegistered = flag;
    }

    /**
     * Serves both as the request to register the receiver and as the sign that it was registered.
     */
    private boolean isReceiverRegistered = false;

    private boolean initBluetooth(boolean isAndroid) {
        try {
            this.isAndroid = isAndroid;

            // getDefaultAdapter returns null on a device without Bluetooth; the resulting
            // exception lands in the catch below and returns false.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!btAdapter.isEnabled()) {
                return false;
            }

            // Discovery is cancelled because an active scan slows down connecting.
            btAdapter.cancelDiscovery();
            // The service is built once and kept until disconnectBt, the adapter-off broadcast or
            // an exception drops it.
            if (connService == null) {
                connService = new BluetoothConnService(getContext(), connListener);
                connService.setAndroidMode(isAndroid);
            }

            if (!isReceiverRegistered) {
                return true;
            }
            if (getContext() != null) {
                // Any earlier receiver is unregistered first so broadcasts are not delivered
                // twice.
                if (stateReceiver != null) {
                    getContext().unregisterReceiver(stateReceiver);
                    stateReceiver = null;
                }
                stateReceiver = new BluetoothStateReceiver();
                // One receiver instance handles the ACL disconnect, adapter state and ACL connect
                // broadcasts.
                getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            // On any failure the service is dropped so the next call starts over.
            connService = null;
            return false;
        }

    }

    /*
  * Receives bluetooth adapter state and ACL connection broadcasts
  */
    private BluetoothStateReceiver stateReceiver;

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        // Needs an existing service; before initBluetooth has run, connService is null and this
        // throws.
        return connService.getConnectedSocketList();
    }


 private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                Tip.i(TAG + "** ON RECEIVE **" + action);

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Tip.i(TAG + "[onReceive] ACTION_STATE_CHANGED");
                    final int current_state =
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (current_state) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Tip.i(TAG + "[onReceive] current state = TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Tip.i(TAG + "[onReceive] current state = ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Tip.i(TAG + "[onReceive] current state = TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Tip.i(TAG + "[onReceive] current state = OFF");
                            // When the adapter turns off, the service is terminated and dropped so
                            // the next isConnected() builds a new one.
                            if (connService != null) {
                                connService.terminated();
                            }
                            connService = null;
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    final BluetoothDevice disconnDevice =
                            intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);

                    // A disconnect is reported only while isOpening is set and the disconnect was
                    // not requested through an empty connect(); a requested one just clears the
                    // flag.
                    if (!isDisconnectFlag && isOpening) {
                        // The static state is forced to DISCONNECTED so isOpen() and the wait loop
                        // in isConnected() see the loss.
                        BluetoothConnService.setConnectedState(BluetoothSocketConfig.BTConnectState.DISCONNECTED);
                        if (connService != null) {
                            connService.disconnect(disconnDevice.getAddress());
                        }
                        if (posListener == null) {
                            // Without a listener this returns before need-quit is set.
                            return;
                        }
                        Tip.w("onRequestQposDisconnected=======================================");
                        posListener.onRequestQposDisconnected();
                    } else {
                        isDisconnectFlag = false;
                    }
                    // Need-quit ends any wait or read loop tied to the lost link.
                    setNeedQuit(true);
                    Tip.i(TAG + "BT connection was disconnected!" + disconnDevice.getAddress());
                } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    final BluetoothDevice connectedDevice = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // A connection not started by isConnected(): with no listener it is
                    // disconnected and waits are cancelled; with a listener its address is stored
                    // as the target and the listener is told after 500 ms.
                    if (!isOpening) {
                        if (posListener == null) {
                            if (connService != null) {
                                connService.disconnect(connectedDevice.getAddress());
                            }
                            setNeedQuit(true);
                            return;
                        } else {


                            connect(connectedDevice.getAddress());
                            Thread.sleep(500);
                            posListener.onRequestQposConnected();


                        }

                    }
                    // Ends the open phase begun in isConnected() once the service reports
                    // CONNECTED.
                    if (BluetoothConnService.getConnectedState() == BluetoothSocketConfig.BTConnectState.CONNECTED) {
                        isOpening = false;
                    }
                    Tip.i(TAG + "BT connection was connected!" + connectedDevice.getAddress());
                } else {

                    Tip.e(TAG + "another action: " + action);
                }
            } catch (Exception e) {
                // Any failure while handling a broadcast drops the service.
                connService = null;
            }
        }
    }
}
