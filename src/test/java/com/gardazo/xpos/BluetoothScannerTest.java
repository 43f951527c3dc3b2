package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    @Test
    public void scanReportsFoundDevicesAndFinishesAfterScanTime() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final List<BluetoothDevice> found = new ArrayList<>();
        final int[] finished = {0};
        QPOSService service = new QPOSService() { };
        service.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onRequestDeviceScanFinished() {
                finished[0]++;
            }
        });

        BluetoothScanner scanner = BluetoothScanner.getInstance(service);
        scanner.registerBroadcast();
        scanner.startScan(app, 5);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader);
        app.sendBroadcast(intent);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1, found.size());
        assertEquals(1, scanner.getDeviceList().size());
        assertEquals(0, finished[0]);

        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, finished[0]);
        scanner.stop();
        assertEquals(1, finished[0]);
    }
}
