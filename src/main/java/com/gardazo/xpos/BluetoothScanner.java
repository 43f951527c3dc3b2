/*
 * Runs classic Bluetooth discovery and reports each newly seen device, and the end of the scan, to
 * either a DspFingerPrint or the QPOSService listener. One shared instance exists per owner, and
 * getInstance replaces it when another owner asks. registerBroadcast must be called before
 * startScan, because the receiver that collects devices is only registered inside startScan. A
 * scan ends through the timeout runnable, the adapter's discovery-finished broadcast or stopScan,
 * and the scanning flag limits the finish callback to one call.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Classic Bluetooth discovery for the service: found devices are collected and passed to the
 * service's listener, and the listener hears when the scan ends (after scanTime seconds or when
 * the adapter stops discovering).
 */
public class BluetoothScanner {
    /**
     * Replaced rather than reused when getInstance gets a different owner, so the new instance
     * starts with an empty device list.
     */
    private static BluetoothScanner scanner;

    private final QPOSService service;
    /** Set instead of service when DspFingerPrint scans. */
    private DspFingerPrint fingerPrint;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Bound to the main looper, so the timeout's stopScan runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * receiverWanted holds the request from registerBroadcast, and receiverRegistered tracks the
     * actual registration. Together they mean the receiver is registered at most once and
     * unregistered only after it was registered.
     */
    private boolean receiverWanted = false;
    private boolean receiverRegistered = false;
    private boolean scanning = false;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Duplicates within one scan are dropped, so each device is reported once per
                // scan.
                if (device != null && !devices.contains(device)) {
                    devices.add(device);
                    // The fingerprint owner takes priority; for that owner service is null, so the
                    // service branch must not be reached.
                    if (fingerPrint != null) {
                        fingerPrint.onDeviceFound(device);
                    } else if (service.listener != null) {
                        service.listener.onDeviceFound(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && scanning) {
                finishScan();
            }
        }
    };

    private BluetoothScanner(QPOSService service) {
        this.service = service;
    }

    public static synchronized BluetoothScanner getInstance(QPOSService service) {
        if (scanner == null || scanner.service != service) {
            scanner = new BluetoothScanner(service);
        }
        return scanner;
    }

    public static synchronized BluetoothScanner getInstance(DspFingerPrint fingerPrint) {
        if (scanner == null || scanner.fingerPrint != fingerPrint) {
            // The cast selects the QPOSService constructor with a null service; fingerPrint is set
            // right after.
            scanner = new BluetoothScanner((QPOSService) null);
            scanner.fingerPrint = fingerPrint;
        }
        return scanner;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** The receiver is registered on the context of the next startScan. */
    public void registerBroadcast() {
        receiverWanted = true;
    }

    public void unregisterBroadcast() {
        receiverWanted = false;
        if (receiverRegistered && context != null) {
            context.unregisterReceiver(receiver);
        }
        receiverRegistered = false;
    }

    public void startScan(Context ctx, long scanTime) {
        context = ctx;
        if (receiverWanted && !receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            ctx.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        // Cleared even when there is no adapter, so getDeviceList then returns an empty list.
        devices.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        // If discovery fails to start, scanning stays false, so the later timeout runs stopScan
        // without a finish callback.
        scanning = adapter.startDiscovery();
        handler.removeCallbacks(scanTimeout);
        // scanTime is in seconds: 12 gives 12000 ms. Any earlier pending timeout was removed on
        // the line above.
        handler.postDelayed(scanTimeout, scanTime * 1000);
    }

    /** Ends discovery; the listener hears the scan finished once. */
    public void stopScan() {
        // Removing the pending timeout keeps a manual stop from being followed by a second stop
        // later.
        handler.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (scanning) {
            finishScan();
        }
    }

    private void finishScan() {
        scanning = false;
        if (fingerPrint != null) {
            fingerPrint.onRequestDeviceScanFinished();
        } else if (service.listener != null) {
            service.listener.onRequestDeviceScanFinished();
        }
    }

    /** Stops the scan and releases the receiver. */
    public void stop() {
        stopScan();
        unregisterBroadcast();
    }

    /**
     * Returns a copy, so later scans and clearBuffer do not change a list the caller already
     * holds.
     */
    public List<BluetoothDevice> getDeviceList() {
        return new ArrayList<>(devices);
    }

    public void clearBuffer() {
        devices.clear();
    }
}
