/*
 * Drives a USB-to-serial adapter through Android's USB host API. It finds an attached device whose
 * vendor:product pair is in a fixed list, gets permission, claims a vendor-class interface and
 * picks that interface's 32-byte bulk endpoints. Setup and line settings go out as vendor control
 * transfers on endpoint 0, and outgoing data is split into packet-sized bulk transfers. Incoming
 * data is gathered by ReadThread, which keeps 20 asynchronous requests queued and copies each
 * completed packet into a 640 KiB ring buffer that read drains; both sides guard the indices and
 * byte count with a one-permit semaphore. Callers run one of the find or check methods, which
 * fetch UsbManager and may register the broadcast receiver, then connect directly or through the
 * permission broadcast, then initialize and setLineParams before reading or writing; a detach
 * broadcast for a listed device calls disconnect.
 */
package com.gardazo.xpos.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class Ch34xDriver {
    private static final String TAG = "CH34xAndroidDriver";
    /**
     * 静态类，用于处理控制线的不同状态
     */
    private final static class ControlBits {
        /**
         * Bits of the mask that updateControlLines builds; setControlLines sends the complement of
         * that mask.
         */
        public final static int BIT_RTS = 0x40;
        public final static int BIT_DTR = 0x20;
    }

    private final static class LineConfig {
        /**
         * Codes compared against setLineParams arguments: a flowControl equal to FLOW_HW asserts
         * RTS and DTR, and a stopBit equal to STOP_BITS_2 sets the two-stop-bit flag in the
         * settings byte.
         */
        public final static int FLOW_NONE = 0x00;
        public final static int FLOW_HW   = 0x01;

        public final static int STOP_BITS_2 = 0x02;
        public final static int PARITY_EVEN = 0x02;

		public final static int DATA_BITS_6 = 0x06;
        public final static int DATA_BITS_7 = 0x07;
    }

    /**
     * 静态类，用于处理USB请求的类型
     */
    private final static class VendorRequests {
        /**
         * bmRequestType values in the USB standard layout: 0xc0 is device-to-host, vendor type,
         * device recipient, and 0x40 is the host-to-device counterpart; the REQ_ codes below are
         * the bRequest values sent with them.
         */
        public final static int VENDOR_READ_TYPE = 0xc0; 
        public final static int VENDOR_WRITE_TYPE = 0x40;
        public final static int REQ_WRITE_REG = 0x9a;
        public final static int REQ_READ_VERSION = 0x5f;
        public final static int REQ_SET_CONTROL = 0xa4; 
        public final static int REQ_READ_CONFIG = 0x95; 
        public final static int REQ_SET_BAUD = 0xa1; 
    }

    /**
     * 静态类，用于处理USB的类型
     */
    private final static class UsbRequestType {
        /**
         * The type field occupies bits 5 and 6 of bmRequestType, so the vendor type shifts to
         * 0x40, the same value as VENDOR_WRITE_TYPE.
         */
        public final static int USB_TYPE_STANDARD = 0x00 << 5;
        public final static int USB_TYPE_VENDOR = 0x02 << 5;
        public final static int USB_DIR_OUT = 0;
        public final static int USB_DIR_IN = 0x80;
    }

    /**
     * Modem-line flags accepted by updateControlLines, which translates DTR and RTS from them into
     * ControlBits.
     */
    private final static class ModemFlags {
        public final static int LE = 0x01;
        public final static int DTR = 0x02;
        public final static int RTS = 0x04;
        public final static int ST = 0x08;
        public final static int SR = 0x10;
        public final static int CTS = 0x20;
        public final static int CAR = 0x40;
        public final static int RNG = 0x80;
        public final static int DSR = 0x100;

        public final static int CD = 0x40;
        public final static int RI = 0x80;

        public final static int OUT1 = 0x2000;
        public final static int OUT2 = 0x4000;
        public final static int LOOP = 0x8000;
    }

    /**
     * Ring buffer of BUFFER_SIZE bytes. ReadThread fills it at writeIndex and read drains it at
     * readIndex; both indices wrap modulo BUFFER_SIZE and, together with bytesAvailable, are
     * updated under bufferLock.
     */
    private byte[] readBuffer;
    /**
     * Replaced in ReadThread by the backing array of whichever request buffer just completed.
     */
    private byte[] packetBuffer;
    private int writeIndex;
    private int readIndex;
    private int packetLength;
    private int bytesAvailable;
    /**
     * Accepted devices, written as lowercase four-digit hex vendor and product IDs joined by a
     * colon; deviceIdCount mirrors the list's size and bounds every matching loop.
     */
    private ArrayList<String> deviceIdList = new ArrayList<String>();
    private int deviceIdCount;
    private int maxPacketSize;
    /**
     * 64 * 10240 = 655360 bytes.
     */
    private final int BUFFER_SIZE = 64 * 10240;
    private int writeTimeout;
    private int readTimeout;
    /**
     * Timeout in milliseconds for every control transfer on endpoint 0.
     */
    private int controlTimeout = 500;

    private UsbManager usbManager;
    private PendingIntent pendingIntent;
    private UsbDeviceConnection connection;
    private UsbDevice usbDevice;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint controlEndpoint;
    private UsbInterface usbInterface;
    private Context context;
    private String actionName;

    private ReadThread readThread;
    private boolean receiverRegistered = false;
    private boolean running = false;

    private Object readLock = new Object();
    private Object writeLock = new Object();

    /**
     * ReadThread keeps this many bulk IN requests queued, each with its own PACKET_SIZE buffer;
     * these arrays belong to the driver, so each new ReadThread overwrites them.
     */
    final int REQUEST_COUNT = 20; // 20
    final int PACKET_SIZE = 32; // 32
    UsbRequest[] requests = new UsbRequest[REQUEST_COUNT];
    ByteBuffer[] requestBuffers = new ByteBuffer[REQUEST_COUNT];
    /**
     * One permit: held by read and by ReadThread while either touches the ring buffer indices and
     * bytesAvailable.
     */
    private Semaphore bufferLock = new Semaphore(1);

    public Ch34xDriver(UsbManager manager, Context context, String AppName) {
        // Only allocates buffers and stores arguments; no USB access happens until a find or check
        // method and connect are called. Both timeouts default to 10000 ms.
        readBuffer = new byte[BUFFER_SIZE];
        packetBuffer = new byte[8092];
        writeIndex = 0;
        readIndex = 0;
        bytesAvailable = 0;

        usbManager = manager;
        this.context = context;
        actionName = AppName;
        writeTimeout = 10000;
        readTimeout = 10000;
        // The matching loops compare formatted device IDs against these strings exactly, so
        // entries must use lowercase hex.
        addDeviceId("1a86:7523");
        addDeviceId("1a86:5523");
        addDeviceId("1a86:5512");
        addDeviceId("1a86:e010");
    }

    /**
     * 将产品信息（VID: PID）添加到设备列表中。
     * @param str 产品信息，如  "VID: PID"。
     */
	private void addDeviceId(String str) {
		// The count is refreshed on each add so that the loops bounded by deviceIdCount see every
		// entry.
		deviceIdList.add(str);
		deviceIdCount = deviceIdList.size();
	}
	/** 
	 * 设置写操作和读操作的超时时间（毫秒）。
	 * @param <code>int</code> WriteTimeOut - 写操作的超时时间。
	 * @param <code>int</code> ReadTimeOut - 读操作的超时时间。
	 */
	public boolean setTimeouts(int WriteTimeOut, int ReadTimeOut)  {
        // Values are stored as given with no range check, and the method always returns true;
        // writeTimeout is what write passes to each bulk transfer.
        writeTimeout = WriteTimeOut;
        readTimeout = ReadTimeOut;
        return true;
	}

    /**
     * 根据设备信息获取，接口、连接
     * 设置读写的端点，启动读写的线程
     * @param UsbDevice mDevice 设备信息。
     */
    public void connect(UsbDevice mDevice) {
        // Order matters here. findInterface first closes any earlier connection, then the device
        // is opened and the interface is claimed with force, and only after both succeed are
        // usbDevice, connection and usbInterface replaced. Any failure returns silently, so
        // callers check isConnected. This needs usbManager, which disconnect clears.
        if (mDevice == null) {
            return;
        }
        UsbInterface intf = findInterface(mDevice);
        if (mDevice == null || intf == null) {
            return;
        }
        UsbDeviceConnection newConnection = usbManager.openDevice(mDevice);
        if (newConnection == null || !newConnection.claimInterface(intf, true)) {
            return;
        }
        usbDevice = mDevice;
        connection = newConnection;
        usbInterface = intf;
        // Endpoints are chosen from the claimed interface; readEndpoint must be set before
        // ReadThread is built, because each queued request is bound to it.
        if (!setupEndpoints(intf)) {
            return;
        }
        //启动读写的线程
        if (!running || readThread.connection != connection) {
            // A new thread starts when none is running or the running one holds an older
            // connection; the older thread then sees readThread != this and leaves its loop at its
            // next check.
            running = true;
            readThread = new ReadThread(readEndpoint, connection);
            readThread.start();
        }

    }
    /** 
     * Shuts down the readThread.
     */
    public void disconnect() {
        // Clearing running stops ReadThread's outer loop at its next check; the thread is not
        // joined here. The interface is released before the connection closes.
        if (running) {
            running = false;
        }

        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            connection.close();
        }
        if (usbDevice != null) {
            usbDevice = null;
        }


        // usbManager becomes null, so connect cannot run again until findAndRequestPermission,
        // checkPermission or findMatchingDevice fetches the service anew.
        if (usbManager != null) {
            usbManager = null;
        }
        // The flag limits unregistering to a receiver that a find method actually registered;
        // unregisterReceiver throws for a receiver that is not registered.
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Used to determine if your Android device supports USB Host mode.
     *
     * @return <code>true</code> is USB Host mode is supported, <code>false</code> if not.
     */
    public boolean isUsbHostSupported() {
        // Asks the package manager for the standard USB host feature string.
        return context.getPackageManager().hasSystemFeature("android.hardware.usb.host");
    }

    /**
     * 查找设备并请求权限,连接
     * 寻找下面产品信息（VID: PID）在手机上是否已连接或是添加到设备列表中的产品信息，在一个时刻只能有一个
     * <p>注意：需要用户权限。
     * @result <code>0</code> 如果找到，请求用户权限；<code>-1</code> 如果未找到，不显示
     */
    public int findAndRequestPermission() {
        // Devices are visited in the map's iteration order, and the first one whose formatted ID
        // is in deviceIdList wins; for vendor 0x1a86 and product 0x7523 the format gives
        // "1a86:7523". A match registers usbReceiver for the app action and for detach, then
        // either connects at once or asks for permission, whose answer arrives later in
        // usbReceiver. In both cases the method returns 0 at the first match.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // This broadcast carries actionName, and usbReceiver compares incoming actions with the
        // same name to recognise the permission result.
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(actionName), 0);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // A toast appears only for an empty device list; a list with no listed device returns -1
        // without one.
        if (deviceList.isEmpty()) {
            Toast.makeText(context, "No matching device found", Toast.LENGTH_SHORT).show();
            return -1;
        }
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        do {
            if (!iterator.hasNext()) {
                return -1;
            }
            UsbDevice device = iterator.next();
            for (int i = 0; i < deviceIdCount; i++) {
                // The ID string depends only on the device, so it is the same on each inner pass.
                String str = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
                if (str.equals(deviceIdList.get(i))) {
                    IntentFilter filter = new IntentFilter(actionName);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    context.registerReceiver(usbReceiver, filter);
                    receiverRegistered = true;
                    if (usbManager.hasPermission(device)) {
                        // 设备被连接，并且从设备中读接口和线程
                        connect(device);
                    } else {
                        synchronized (usbReceiver) {
                            usbManager.requestPermission(device, pendingIntent);
                        }
                    }
                    return 0;
                } else {
                    Log.d(TAG,"String.format not match");
                }
            }
        } while (true);
    }
    /**
     * 检查权限。
     * <p>注意：需要用户权限。
     * @result <code>0</code> 如果找到，并且用户有权限；<code>-1</code> 如果未找到，不显示； <code>-2</code> 如果没有权限（此时请求用户权限）
     */
    public int checkPermission() {
        // Runs the same search as findAndRequestPermission, but it never connects and never
        // registers usbReceiver, so a granted permission reaches connect only if an earlier find
        // call registered the receiver. Returns 0 for a listed device that already has permission,
        // -2 after asking for permission, and -1 when no listed device is attached.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(actionName), 0);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Toast.makeText(context, "No matching device found", Toast.LENGTH_SHORT).show();
            return -1;
        }
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        do {
            if (!iterator.hasNext()) {
                return -1;
            }
            UsbDevice device = iterator.next();
            for (int i = 0; i < deviceIdCount; i++) {
                String str  = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
                if (str.equals(deviceIdList.get(i))) {
                    if (usbManager.hasPermission(device)) { 
                        return 0;
                    } else {
                        synchronized (usbReceiver) {
                            // 如未拿到权限也请求用户权限
                            usbManager.requestPermission(device, pendingIntent);
                            return -2;
                        }
                    }
                } else {
                    Log.d(TAG,"String.format not match");
                }
            }
        } while (true);
    }

    /**
     * 寻找下面产品信息（VID: PID）在手机上是否已连接或是添加到设备列表中的产品信息，在一个时刻只能有一个
     * @return <code>device</code> 如果找到，。
     */
    public UsbDevice findMatchingDevice() {
        // Runs the same search again. On a match it registers usbReceiver and returns the device
        // without connecting or checking permission, leaving both to the caller. Returns null when
        // nothing listed is attached.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(actionName), 0);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Toast.makeText(context, "No matching device found", Toast.LENGTH_SHORT).show();
            return null;
        }
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            UsbDevice device = iterator.next();
            for (int i = 0; i < deviceIdCount; i++) {
                String str  = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
                if (str.equals(deviceIdList.get(i))) {
                    IntentFilter filter = new IntentFilter(actionName);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    context.registerReceiver(usbReceiver, filter);
                    receiverRegistered = true;
                    return device;
                } else {
                    Log.d(TAG,"String.format not match");
                }
            }
        } while (true);
    }

    public boolean isConnected() {
        // True once connect has stored the device, interface and connection; the endpoints are not
        // checked.
        if ((usbDevice != null) && (usbInterface != null) && (connection != null))
            return true;
        else
            return false;
    }

    protected UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Sends a control OUT transfer on endpoint 0.
     * 将控制OUT传输发送到端点0。
     *
     * @param int requestValue 控制请求的具体要求
     * @param int valueValue 编码传输中发送的1或2个字节
     * @param int indexValue 编码传输中发送的0到2个字节
     * @return <code>int</code> 端点0传输的缓冲区长度; <code>-1</code>失败时。
     */
    private int sendControl(int request, int value, int index) {
        // Request type 0 is a standard, host-to-device request with no data stage;
        // controlTransfer's result comes back as is and is negative on failure.
        int retval = 0;
        retval = connection.controlTransfer(UsbRequestType.USB_TYPE_STANDARD, request, value, index, null, 0, controlTimeout);
        return retval;
    }

    /**
     * @param int requestValue 控制请求的具体要求
     * @param int valueValue 编码传输中发送的1或2个字节
     * @param int indexValue 编码传输中发送的0到2个字节
     * @return <code>int</code> 端点0传输的缓冲区长度； <code>-1</code>失败时。
     */
    private int sendVendorCommand(int request, int value, int index) {
        // Vendor OUT request with no data stage, so request, value and index carry the whole
        // command.
        int retval = 0;
        retval = connection.controlTransfer(VendorRequests.VENDOR_WRITE_TYPE, request, value, index, null, 0, controlTimeout);
        return retval;
    }
    /**
     *
     * @param int requestValue 控制请求的具体要求
     * @param int valueValue 编码传输中发送的1或2个字节
     * @param int indexValue 编码传输中发送的0到2个字节
     * @param byte[] buffer  交易数据接收/发送
     * @param int len  交易数据的长度
     * @return <code>int</code> 端点0传输的缓冲区长度； <code>-1</code>失败时。  
     */	
    private int readVendorCommand(int request, int value, int index, byte[] buffer, int len) {
        // Vendor IN request that reads up to len bytes into buffer; the byte count, or a negative
        // error, comes back.
        int retval = 0;
        retval = connection.controlTransfer(VendorRequests.VENDOR_READ_TYPE, request, value, index, buffer, len, controlTimeout);
        return retval;
    }
                                                                                         
    /**
     * Sends the bitwise complement of the mask as the value, so when DTR and RTS are both
     * requested the mask 0x60 goes out as ~0x60.
     */
    private int setControlLines(int control) {
        return sendVendorCommand(VendorRequests.REQ_SET_CONTROL, ~control, 0);
    }

    /**
     * Starts from an empty mask, so any line not named in set ends up with its bit clear. For set
     * = RTS | DTR (0x06), the mask becomes BIT_RTS | BIT_DTR = 0x60.
     */
    private int updateControlLines (int set, int clear) {
        int control = 0;
        if ((set & ModemFlags.DTR) == ModemFlags.DTR) {
            control |= ControlBits.BIT_DTR;
        }
        if ((set & ModemFlags.RTS) == ModemFlags.RTS) {
            control |= ControlBits.BIT_RTS;
        }

        if ((clear & ModemFlags.DTR) == ModemFlags.DTR) {
            control &= ~ControlBits.BIT_DTR;
        }
        if ((clear & ModemFlags.RTS) == ModemFlags.RTS) {
            control &= ~ControlBits.BIT_RTS;
        }
        return setControlLines(control);
    }
//CH341初始化
    /**
     * 初始化CH340。
     * @result <code>true</code> 如果完成了 ；<code>false</code> 如果失败。
     */
    public boolean initialize() {
        // Needs the connection stored by connect. Runs a fixed sequence of vendor commands in
        // which only the two reads are checked, so false means one of them failed; the results of
        // the writes are ignored, and the two bytes read into buffer are not inspected.
        int val = 0;
        byte[] buffer = new byte[8];
        sendVendorCommand(VendorRequests.REQ_SET_BAUD, 0, 0);

        val = readVendorCommand(VendorRequests.REQ_READ_VERSION, 0, 0, buffer, 2);
        if (val < 0) {
            return false;
        }
        sendVendorCommand(VendorRequests.REQ_WRITE_REG, 0x1312, 0xd982);
        sendVendorCommand(VendorRequests.REQ_WRITE_REG, 0x0f2c, 0x0004);

        val = readVendorCommand(VendorRequests.REQ_READ_CONFIG, 0x2518, 0, buffer, 2);
        if (val < 0) {
            return false;
        }
        sendVendorCommand(VendorRequests.REQ_WRITE_REG, 0x2727, 0x0);
        sendVendorCommand(VendorRequests.REQ_SET_CONTROL, 0xff, 0x0);

        return true;
    }
//CH341 配置串口
    /**
     * “lineParameters”中指示的设置串口
     * @parameter <code>「baudRate」</code>
     * @result <code>true</code> 如果完成了 ；<code>false</code> 如果失败。
     */
    public boolean setLineParams(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        // Builds the value word from a settings byte plus the constant low byte 0x9c, and the
        // index word from a baud byte pair, then sends both in one REQ_SET_BAUD command. For
        // parity 0, one stop bit and 8 data bits, valueHigh is 0x03 | 0xC0 = 0xC3, so value =
        // 0xC39C.
        int value = 0;
        int  index = 0;
        char valueHigh = 0;
        char valueLow = 0;
        char indexHigh = 0;
        char indexLow = 0;

        // Parity codes 0 to 4 set bits in valueHigh; any other code is treated as 0.
        switch (parity) {
            case 0: valueHigh = 0x00; break; 
            case 1: valueHigh |= 0x08; break; 
            case 2: valueHigh |= 0x18; break; 
            case 3: valueHigh |= 0x28; break; 
            case 4: valueHigh |= 0x38; break; 
            default:
                valueHigh = 0x00; 
                break;
        }

        if (stopBit==LineConfig.STOP_BITS_2) {
            valueHigh |= 0x04; 
        }

        // Data bits 5 to 8 map to 0 to 3 in the low two bits; any other count falls back to the
        // 8-bit setting.
        switch (dataBit) {
            case 5: valueHigh |= 0x00; break; 
            case 6: valueHigh |= 0x01; break; 
            case 7: valueHigh |= 0x02; break;
            case 8: valueHigh |= 0x03; break; 
            default: valueHigh |= 0x03; break; 
        }

        valueHigh |= 0xC0;
        valueLow = 0x9c;
        value |= valueLow;
        value |= (valueHigh << 8);

        // Each supported rate picks a fixed byte pair, and unlisted rates get the 9600 pair. For
        // 9600, index = (2 | 0x88) | (0xb2 << 8) = 0xb28a.
        switch (baudRate) {
            case 50: indexLow = 0 ; indexHigh = 0x16; break;
            case 75: indexLow = 0 ; indexHigh = 0x64; break;
            case 110: indexLow = 0 ; indexHigh = 0x96; break;
            case 135: indexLow = 0 ; indexHigh = 0xa9; break;
            case 150: indexLow = 0 ; indexHigh = 0xb2; break;
            case 300: indexLow = 0 ; indexHigh = 0xd9; break;
            case 600: indexLow = 1 ; indexHigh = 0x64; break;
            case 1200: indexLow = 1 ; indexHigh = 0xb2; break;
            case 1800: indexLow = 1 ; indexHigh = 0xcc; break;
            case 2400: indexLow = 1 ; indexHigh = 0xd9; break;
            case 4800: indexLow = 2 ; indexHigh = 0x64; break;
            case 9600: indexLow = 2 ; indexHigh = 0xb2; break;
            case 19200: indexLow = 2 ; indexHigh = 0xd9; break;
            case 38400: indexLow = 3 ; indexHigh = 0x64; break;
            case 57600: indexLow = 3 ; indexHigh = 0x98; break;
            case 115200: indexLow = 3 ; indexHigh = 0xcc; break;
            case 230400: indexLow = 3 ; indexHigh = 0xe6; break;
            case 460800: indexLow = 3 ; indexHigh = 0xf3; break;
            case 500000: indexLow = 3 ; indexHigh = 0xf4; break;
            case 921600: indexLow = 7 ; indexHigh = 0xf3; break;
            case 1000000: indexLow = 3 ; indexHigh = 0xfa; break;
            case 2000000: indexLow = 3 ; indexHigh = 0xfd; break;
            case 3000000: indexLow = 3 ; indexHigh = 0xfe; break;
            default: indexLow = 2 ; indexHigh = 0xb2; break;
        }

        // 0x88 is ORed into the low byte for every rate, alongside that rate's low byte.
        index |= (indexLow | 0x88);
        index |= indexHigh << 8;
        int retval = 0;
        retval = sendVendorCommand(VendorRequests.REQ_SET_BAUD, value, index);
        // Hardware flow control asserts RTS and DTR after the line command. That call's result
        // does not affect the return value, which reflects only the line command.
        if (flowControl == LineConfig.FLOW_HW) {
            updateControlLines(ModemFlags.RTS | ModemFlags.DTR, 0);
        }

        if (retval >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 从接收缓冲区读取数据。
     *
     * @param data byte array to 把数据读到
     * @return <code>int</code> 读取的字节数； <code>0</code>如果没有数据
     */
    public int read(byte[] data, int length) {
        // Copies at most length bytes, and never more than bytesAvailable, from readIndex onward
        // into data, wrapping at the buffer end, and returns the count. It returns 0 at once when
        // length is below 1 or the buffer is empty, and data must hold at least the returned
        // count. readLock serialises readers, while bufferLock keeps ReadThread out during the
        // copy. Example: with 10 bytes buffered, read(data, 64) returns 10 and leaves
        // bytesAvailable at 0.
        synchronized (readLock) {
            int mLen = 0;
		    try {
			    bufferLock.acquire();
		    } catch (InterruptedException e) {
			    e.printStackTrace();
		    }
          if (length < 1 || bytesAvailable == 0) {
			  bufferLock.release();
              return mLen;
		  }

          if (length > bytesAvailable) {
              length = bytesAvailable;
		  }
          // The count is reduced before the copy, but both happen under bufferLock, so ReadThread
          // never sees the intermediate state.
          bytesAvailable = bytesAvailable-length;
          mLen = length;
          for (int count = 0; count < length; count++) {
              data[count] = readBuffer[readIndex];
              readIndex++;
              readIndex %= BUFFER_SIZE;
		  }
          bufferLock.release();
          return mLen;
        }
	}

	/** Writes bytes to a bulk endpoint using the default write timeout.
     * @param byte[] buf 写缓冲区
     * @param int numBytes Number of bytes to write
	 * @return <code>int</code> 端点传输的缓冲区长度;
	 */
    public int write(byte[] buf, int length) {
        // Uses the timeout set by setTimeouts, which is 10000 ms unless changed.
        int mLen = 0;
        mLen = writeBytes(buf, length, writeTimeout);
        return mLen;
    }

    /**
     *
     * @param byte[] buf 写缓冲区
     * @param int numBytes Number of bytes to write
     */
    public int writeBytes(byte[] buf, int length, int timeoutMillis) {
        // Sends buf from offset 0 in bulk transfers of at most maxPacketSize bytes, advancing by
        // however many bytes each transfer reports, so a short transfer is followed by the rest.
        // With maxPacketSize 32, 70 bytes go out as 32, 32 and 6, and the method returns 70. It
        // returns -1 before any transfer when no write endpoint is set, and -2 as soon as one
        // transfer fails, even if earlier chunks went out. writeLock keeps concurrent writers from
        // interleaving chunks.
        synchronized (writeLock) {
        int mLen = 0;
        int offset = 0;
        int HasWritten = 0;
        int odd_len = length;
        if (writeEndpoint == null) {
            return -1;
        }

         while (offset < length) {
            mLen = Math.min(odd_len, maxPacketSize);
            // A fresh chunk array is needed because this bulkTransfer overload sends from the
            // start of the array it is given.
            byte[] chunk = new byte[mLen];
             if (offset == 0) {
                 System.arraycopy(buf, 0, chunk, 0, mLen);
             } else {
                 System.arraycopy(buf, offset, chunk, 0, mLen);
             }
            HasWritten = connection.bulkTransfer(writeEndpoint, chunk, mLen, timeoutMillis);
            if (HasWritten < 0) {
                return -2;
            }
             offset += HasWritten;
             odd_len -= HasWritten;
         }
        return offset;
    }
    }

    /**
     * 设置用于发送和接收的端点。
     *
     * @param <code>UsbInterface</code> Interface to pull 打开接口的端点的实例。
     * @result 如果接口为空， <code>false</code> ；否则 <code>true</code> 
     */
    private boolean setupEndpoints(UsbInterface sInterface) {
        // Keeps only bulk endpoints whose max packet size is exactly 32. The IN one (direction
        // 0x80, the standard IN bit) goes to readEndpoint and any other to writeEndpoint, and
        // maxPacketSize takes 32 from them, which sets the chunk size for writeBytes. Returns
        // false only for a null interface.
        if (sInterface == null) {
            return false;
        }
        for (int i = 0; i < sInterface.getEndpointCount(); i++) {
            UsbEndpoint endPoint = sInterface.getEndpoint(i);
            //配置读和写的端点
            if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endPoint.getMaxPacketSize() == 32) {
                if (endPoint.getDirection() == 0x80) {
                    readEndpoint = endPoint;
                } else {
                    writeEndpoint = endPoint;
                }
                maxPacketSize = endPoint.getMaxPacketSize();
            } else if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                controlEndpoint = endPoint;
            }
        }
        return true;
    }

    /**
     * 声明接口。
     *
     * @param <code>UsbDevice</code> 声明接口的设备实例。
     */
     
    private UsbInterface findInterface(UsbDevice device) {
        // Closing any current connection first means connect always starts from a released
        // interface; usbDevice and usbInterface are cleared here, while connection keeps the
        // closed object until connect replaces it.
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            connection.close();
            usbDevice = null;
            usbInterface = null;
        }
        if (device == null) {
            return null;
        }
        // The first interface with vendor-specific class 0xff, subclass 0x01 and protocol 0x02 is
        // used; a device with none returns null and connect stops.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 0xff && intf.getInterfaceSubclass() == 0x01 && intf.getInterfaceProtocol() == 0x02) {
                return intf;
            }
        }
        return null;
    }
    /**
     * 声明一个广播接口。
     */ 
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        // The permission branch connects when the user allowed access, and the detach branch
        // disconnects when the removed device's ID is in deviceIdList. The filter registered by
        // the find methods names only actionName and detach.
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                Log.e(TAG, "Step1!\n");
            } else if (actionName.equals(action)) { // 点击用户权限弹框的允许或者拒绝时的回调
            	Log.e(TAG, "Step2!\n");
                synchronized (Ch34xDriver.class)
                {
                    // The device comes from the permission result itself, so the device that gets
                    // connected is the one the user approved.
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    //允许USB通信
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) //user choose YES for your previously popup window asking for grant pemission for this usb device
                    {
                        connect(device);
                    } else { //user choose No for your previously popup window asking for grant pemission for this usb device
                        Toast.makeText(Ch34xDriver.this.context, "Deny USB Permission", Toast.LENGTH_SHORT).show();
                        Log.d(TAG,"permission denied");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))  {
            	Log.e(TAG, "Step3!\n");
                UsbDevice detached = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String device = detached.getDeviceName();
                Log.e(TAG,device);
                // Any listed device being removed triggers disconnect, whether or not it is the
                // connected one; the list holds distinct strings, so at most one entry matches.
                for (int i = 0; i < deviceIdCount; i++) {
                    String str  = String.format("%04x:%04x", detached.getVendorId(), detached.getProductId());
                    if (str.equals(deviceIdList.get(i))) {
                        Toast.makeText(Ch34xDriver.this.context, "Device disconnected", Toast.LENGTH_SHORT).show();
                        disconnect();
                    }
                }
			} else {
                Log.e(TAG,"......");
            }
        }
    };

    //开启读线程
    /**
     * 这个类实现了数据接收的读线程。
     */ 
    private class ReadThread extends Thread
    {
        /**
         * Endpoint and connection are captured at construction; connect compares this connection
         * with its own to tell whether the thread belongs to an older connection.
         */
        UsbEndpoint endpoint;
        UsbDeviceConnection connection;

        //初始化读端点的请求
        ReadThread (UsbEndpoint point, UsbDeviceConnection con)
        {
            // All REQUEST_COUNT requests are built on the captured connection and endpoint, each
            // with a 32-byte heap buffer, before the thread starts; run then queues them.
            endpoint = point;
            connection = con;
            //一次性准备20个请求
            for (int i = 0; i < REQUEST_COUNT; i++)
            {
                requests[i] = new UsbRequest();
                requests[i].initialize(connection, endpoint);
                requestBuffers[i] = ByteBuffer.allocate(PACKET_SIZE);
            }

            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Every request is queued up front, so up to 20 packets can arrive while one is being
         * copied. Each pass waits for any completed request, finds it by identity in requests,
         * appends its bytes to the ring buffer and queues it again with the same buffer. The loop
         * ends when running is cleared or another ReadThread has taken its place, checked between
         * completions.
         */
        @Override
        public void run()
        {
            // 将所有请求排队以接收数据
            for (int i = 0; i < REQUEST_COUNT; i++)
            {
                requests[i].queue(requestBuffers[i], PACKET_SIZE);
            }
            // 读线程轮询
            while (running && readThread == this)
            {
                // 缓冲区快满时等待读取
                while (bytesAvailable > BUFFER_SIZE-255) {
                    // Pauses 5 ms at a time while fewer than 255 bytes of room remain, leaving
                    // read to make space; 255 exceeds PACKET_SIZE, so one more packet always fits
                    // once the wait ends.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } 
                }
                if (endpoint != null) {
                    // Blocks until some queued request on this connection completes.
                    UsbRequest completed = connection.requestWait();
                    for (int i = 0; i < REQUEST_COUNT; i++) {
					    // requestWait returns whichever request has completed. Its buffer is
					    // copied for the index i where it is requests[i].
					    if (completed == requests[i]) {
						    //数据接收
						    packetBuffer = requestBuffers[i].array();
						    // After completion, the position is the number of bytes the transfer
						    // placed in the buffer.
						    packetLength = requestBuffers[i].position();
						    if (packetLength > 0) {
							    try {
								    bufferLock.acquire();
							    } catch (InterruptedException e) {
								    e.printStackTrace();
							    }
							    bytesAvailable += packetLength;
							    for (int count = 0; count < packetLength; count++) {
								    readBuffer[writeIndex] = packetBuffer[count];
								    writeIndex++;
								    writeIndex %= BUFFER_SIZE;
							    }
							    // bytesAvailable is recomputed from the two indices after the
							    // copy. For example, writeIndex 10 after a wrap with readIndex
							    // 655350 gives 655360 - 655350 + 10 = 20.
							    if (writeIndex >= readIndex) {
								    bytesAvailable = writeIndex-readIndex;
							    }
							    else {
								    bytesAvailable = BUFFER_SIZE - readIndex + writeIndex;
							    }
							    bufferLock.release();
						    }
						    else if(packetLength<0)
			  {
				// A negative length is only logged; the request is still queued again afterwards.
				Log.e(TAG,"read error "+packetLength);
			  }
						    //请用保存的数据再次排队
						    requests[i].queue(requestBuffers[i], PACKET_SIZE);
					    }
					}
                }
            }
        }
    }

}
