/*
 * Drives a card reader over either Bluetooth or USB, chosen once at construction and used both for
 * the reader service's communication mode and for the connect and disconnect paths. In Bluetooth
 * mode those calls defer to the parent class. In USB mode, connect scans attached devices through
 * the nested helper and opens the first match on the service. If nothing matches, it reports a
 * lost connection to the listener after a short pause. The helper keeps its name-to-device map in
 * static fields, so the lookup in connect depends on the scan that runs just before it.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardazo.xpos.QPOSService;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class QPOSMiniHandler extends QPOSHandler {
    private final boolean usbMode;

    @Override
    protected QPOSService getService() {
        return QPOSService.getInstance(usbMode ? QPOSService.CommunicationMode.USB_OTG_CDC_ACM : QPOSService.CommunicationMode.BLUETOOTH_2Mode);
    }

    public QPOSMiniHandler(Context context, String deviceAddr, ReaderListener listener, boolean usbMode) {
        this.usbMode = usbMode;

        // This must follow the usbMode assignment, since getService reads that field to pick the
        // mode.
        pos = getService();
        pos.setContext(context);
        this.btAddress = deviceAddr;
        mContext = context;
        // Callbacks through this handler run on the looper of the thread that builds the handler.
        this.handler = new Handler(Looper.myLooper());
        setListener(listener);
    }


    @Override
    public boolean isNFCSupported() {
        return true;
    }
    @Override
    public boolean requestSignForEMV() {return true;}
    @Override
    public boolean isPinInputSupported() {
        return true;
    }
    @Override
    public boolean isMultiInputSupported() {return true;}
    @Override
    public boolean isUSBSupported() {return true;}

    @Override
    protected void connect() {
        if (!this.usbMode) {
            super.connect();
            return;
        }

        USBClass usb = new USBClass();
        // The scan returns null right after asking for permission on any attached device that
        // lacks it. It returns an empty list when no device matches, and either result leads to
        // the failure branch.
        ArrayList<String> devices = usb.GetUSBDevices(getContext());
        String deviceName = null;
        if (devices != null && devices.size() != 0) {
            // Only the first match is used; the order follows the iteration of the system's device
            // list.
            deviceName = devices.get(0);
        }
        if (deviceName != null) {
            // The name is the key that the scan has just written into the static map.
            UsbDevice selected = USBClass.getMdevices().get(deviceName);
            pos.openUsb(selected);
        } else {
            try {
                // An interruption is ignored, and the disconnected report still follows.
                Thread.sleep(500);
            } catch (InterruptedException ex) {

            }
            if( readerListener != null ) {
                readerListener.onConnectionChanged(false);
            }
        }
    }

    @Override
    protected void disconnect() {
        if (!this.usbMode) {
            super.disconnect();
            return;
        }

        // USB mode closes through the service instead of the parent's disconnect.
        pos.closeUsb();
    }

    /**
     * Finds attached devices by vendor id and product name; its state is static and shared by
     * every instance.
     */
    private static class USBClass {
        private static UsbManager mManager = null;
        private static HashMap<String, UsbDevice> mdevices;

        protected static HashMap<String, UsbDevice> getMdevices() {
            return mdevices;
        }

        private static PendingIntent mPermissionIntent;
        private static final String ACTION_USB_PERMISSION = "com.devreactor.ibox.pro.USB_PERMISSION";

        /**
         * This receiver only logs the answer and does not start a connection itself.
         */
        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = (UsbDevice) intent
                                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.i("QPOS",
                                        "usbpermission granted for device "
                                                + device);
                            }
                        } else {
                            Log.i("QPOS", "usbpermission denied for device "
                                    + device);
                        }
                    }
                }
            }
        };

        @SuppressLint("NewApi")
        public ArrayList<String> GetUSBDevices(Context mContext) {
            mManager = (UsbManager) mContext
                    .getSystemService(Context.USB_SERVICE);
            mdevices = new HashMap<String, UsbDevice>();
            ArrayList<String> deviceList = new ArrayList<String>();
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter);

            for (UsbDevice device : mManager.getDeviceList().values()) {
                if (!mManager.hasPermission(device)) {
                    mManager.requestPermission(device, mPermissionIntent);
                    return null;
                }
                // only gardazo vendor ids are considered
                if (device.getVendorId() == 2965 || device.getVendorId() == 1003) {
                    String deviceName = null;
                    // Permission is requested again even though hasPermission has already passed
                    // for this device.
                    mManager.requestPermission(device, mPermissionIntent);
                    UsbDeviceConnection conn = null;
                    conn = mManager.openDevice(device);
                    byte[] rawbbuf = new byte[255];
                    // GET_DESCRIPTOR request for string descriptor 2 (product name), language en-US
                    int len = conn.controlTransfer(0x80, 0x06, (0x03 << 8) + 2,
                            0x0409, rawbbuf, 255, 60);
                    conn.close();
                    // Drops the two-byte descriptor header; with len 18, bytes 2 to 17 remain,
                    // giving 8 UTF-16 characters. When len is below 2, Math.max turns the range
                    // into 2 to 2, an empty array.
                    rawbbuf = Arrays.copyOfRange(rawbbuf, 2, Math.max(2, len));

                    try {
                        deviceName = new String(rawbbuf, "UTF-16LE");
                    } catch (Exception ex) {
                        // The fallback name never contains the match text, so that device is
                        // skipped.
                        deviceName = "unknown";
                    }
                    // The match ignores case. Two devices with the same name both enter the list,
                    // but the later one replaces the earlier in the map.
                    if (deviceName != null
                            && deviceName.toLowerCase().contains(
                            "gardazo")) {
                        mdevices.put(deviceName, device);
                        deviceList.add(deviceName);
                    }
                }
            }
            // Once unregistered, the receiver logs nothing for permission answers that arrive
            // after this call.
            mContext.unregisterReceiver(mUsbReceiver);
            return deviceList;
        }
    }
}
