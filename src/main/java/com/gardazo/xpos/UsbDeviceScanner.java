/*
 * Lists attached USB devices with vendor ID 0xB95 or 0x3eb by the string each returns for
 * descriptor 2, and records which device each string came from in a static map that getDeviceMap
 * exposes. listDeviceNames registers a receiver for the USB permission answer, then walks the
 * devices. At the first device this app lacks permission for, it asks for permission and returns
 * null; the receiver only logs the answer, so the caller has to scan again once permission is
 * given. Devices with other vendor IDs are skipped.
 */
package com.gardazo.xpos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UsbDeviceScanner {
    /**
     * The same action is used for the PendingIntent and the IntentFilter, which is how the
     * permission answer reaches permissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static UsbManager usbManager = null;
    private static HashMap<String, UsbDevice> deviceMap;
    private static PendingIntent permissionIntent;

    protected static HashMap<String, UsbDevice> getDeviceMap() {
        return deviceMap;
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {

                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The grant or denial is only logged; no list or map changes here.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Tip.logInfo("usbpermission granted for device " + device);
                        }
                    } else {
                        Tip.logInfo("usbpermission denied for device " + device);
                    }
                }
            }
        }
    };

    public ArrayList<String> listDeviceNames(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Replaced on every call, so getDeviceMap reflects only the latest scan, and after an
        // early null return it holds just the devices added before that point.
        deviceMap = new HashMap<String, UsbDevice>();
        ArrayList<String> deviceList = new ArrayList<String>();
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter);


        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // This check comes before the vendor test, so any device without permission, whatever
            // its vendor, makes the whole scan return null. The receiver is not unregistered on
            // this path.
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, permissionIntent);
                return null;
            }
            String deviceInfo=null;
            UsbDeviceConnection mConnection=null;
            if (device.getVendorId() == 0xB95 || device.getVendorId() == 0x3eb) {
                usbManager.requestPermission(device, permissionIntent);
                mConnection = usbManager.openDevice(device);

                // GET_DESCRIPTOR for string descriptor 2 (language 1033); the 2 header bytes are skipped,
                // the string is UTF-16LE
                byte[] data = new byte[255];
                // 0x80 is a standard device-to-host request and 6 is GET_DESCRIPTOR; rs is the
                // number of bytes received, or negative on failure, with a 60 ms timeout.
                int rs = mConnection.controlTransfer(0x80, 6, (3 << 8) | 2, 1033, data, 255, 60);
                mConnection.close();
                // Skips failed transfers and replies that hold only the two header bytes.
                if (rs < 2) {
                    continue;
                }
                // For example, rs of 14 leaves 12 bytes, which decode as 6 UTF-16 characters.
                data = Arrays.copyOfRange(data, 2, rs);
                deviceInfo =new String(data, StandardCharsets.UTF_16LE);
                deviceList.add(deviceInfo);
                // Two devices reporting the same string both appear in the list, but the map keeps
                // only the later device.
                deviceMap.put(deviceInfo, device);
            } else {
                continue;
            }
        }
        context.unregisterReceiver(permissionReceiver);
        return deviceList;
    }
}
