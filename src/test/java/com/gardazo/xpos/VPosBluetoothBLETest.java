/*
 * Drives the BLE transport against a simulated peripheral. Each test creates a peer thread that
 * waits until the host has a GATT client for the device, adds the reader's service to that
 * client's shadow, and reports the link connected. The peer then turns each 20-byte read from
 * ReaderLink into a notification of the notify characteristic. In the other direction, the host's
 * characteristic writes reach the reader through ShadowReaderGatt. Peers are daemon threads that
 * end when interrupted. The link is taken down by calling disconnectBLE, then having the shadow
 * device report the disconnected state.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * BLE: the reader stand-in behind the reader's GATT service on the host's GATT shadow; its
 * replies come back as notifications of the notify characteristic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderGatt.class)
public class VPosBluetoothBLETest {
    private static final String READER = "00:11:22:33:44:66";

    /**
     * Builds a new service object on each call, so a descriptor added by one peer does not appear
     * on another's service.
     */
    private static BluetoothGattService readerService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // read + write properties (10): the older firmware, notifications straight away
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("49535343-6daa-4d02-abf6-19569aca69fe"),
                10, BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    /**
     * Records the last error reported, so the test can check the device reset report.
     */
    static class ErrorCallbacks extends ReaderLink.Callbacks {
        volatile QPOSService.Error error;

        @Override
        public void onError(QPOSService.Error e) {
            error = e;
        }
    }

    @Test
    public void swipeTradeOverGatt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER);
        try (final ReaderLink link = new ReaderLink()) {
            ShadowReaderGatt.link = link;
            // the reader's side: accept the link once the host asks for it, then notify each reply
            Thread peer = new Thread(() -> {
                try {
                    while (shadowOf(device).getBluetoothGatts().isEmpty()) Thread.sleep(5);
                    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
                    ShadowReaderGatt g = Shadow.extract(gatt);
                    // The service is added to the client's shadow before the connection is
                    // reported, so service discovery after connecting finds it.
                    g.addDiscoverableService(readerService());
                    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    BluetoothGattCallback callback = g.getGattCallback();
                    BluetoothGattCharacteristic notify = gatt.getService(readerService().getUuid())
                            .getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
                    byte[] buf = new byte[20];
                    int n;
                    // Reads at most 20 bytes, waiting up to 100 ms. A negative count ends the
                    // pump, and a zero count carries no bytes and is skipped.
                    while ((n = link.read(buf, 0, buf.length, 100)) >= 0) {
                        if (n == 0) continue;
                        notify.setValue(java.util.Arrays.copyOf(buf, n));
                        callback.onCharacteristicChanged(gatt, notify);
                    }
                } catch (InterruptedException e) {
                    // test over
                }
            });
            peer.setDaemon(true);
            peer.start();

            ErrorCallbacks callbacks = new ErrorCallbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.BLUETOOTH_BLE, callbacks);
            assertTrue(service.pos instanceof VPosBluetoothBLE);
            // Scans for 5, then stops straight away. connectBLE is then given the address
            // directly.
            service.startScanQposBLE(5);
            service.stopScanQposBLE();
            assertTrue(service.connectBLE(READER));
            ReaderLink.await(callbacks.connected, "connected");
            ReaderLink.swipeTrade(service, callbacks);
            // This is the same client and notify characteristic the peer thread uses. The reports
            // below go in directly, without passing through the reader.
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
            BluetoothGattCallback callback = ((ShadowReaderGatt) Shadow.extract(gatt)).getGattCallback();
            BluetoothGattCharacteristic notify = gatt.getService(readerService().getUuid())
                    .getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
            // a garbled report (bad check byte) is dropped, and reports are still heard after it
            notify.setValue(new byte[]{'M', 0, 7, 0x20, 0, 0, 0, 0, 1, 0, 0x55});
            callback.onCharacteristicChanged(gatt, notify);
            // a report the reader sends of its own, longer than one notification: its first
            // chunk waits in the buffer for the rest
            byte[] reset = new byte[26];
            reset[0] = 'M';
            reset[2] = 22;
            reset[3] = 0x20;
            reset[8] = 16;
            // The last byte becomes the XOR of bytes 0 to 24. Here that is 'M', 22, 0x20 and 16
            // combined, since all other bytes are 0.
            for (int i = 0; i < 25; i++) reset[25] ^= reset[i];
            notify.setValue(java.util.Arrays.copyOfRange(reset, 0, 20));
            callback.onCharacteristicChanged(gatt, notify);
            notify.setValue(java.util.Arrays.copyOfRange(reset, 20, 26));
            callback.onCharacteristicChanged(gatt, notify);
            // DEVICE_RESET arrives only after both chunks, which shows the dropped garbled report
            // did not block later ones.
            assertEquals(QPOSService.Error.DEVICE_RESET, callbacks.error);
            service.disconnectBLE();
            // the stack confirms the link is down
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            ReaderLink.await(callbacks.disconnected, "disconnected");
            peer.interrupt();
        }
    }

    /**
     * An ordinary peripheral: its notify characteristic has a client configuration descriptor,
     * and it notifies the stand-in's replies only once the host has set that descriptor.
     */
    private static Thread reader(final BluetoothDevice device, final ReaderLink link) {
        // Points the shadow at this test's link, so host writes reach the reader.
        ShadowReaderGatt.link = link;
        // Cleared so that a value written in an earlier test cannot turn notifications on.
        ShadowReaderGatt.notifyConfig = null;
        Thread peer = new Thread(() -> {
            try {
                while (shadowOf(device).getBluetoothGatts().isEmpty()) Thread.sleep(5);
                BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
                ShadowReaderGatt g = Shadow.extract(gatt);
                BluetoothGattService service = readerService();
                BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
                // The standard client configuration descriptor on the notify characteristic. Host
                // writes to it end up in ShadowReaderGatt.notifyConfig.
                notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                g.addDiscoverableService(service);
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                BluetoothGattCallback callback = g.getGattCallback();
                byte[] buf = new byte[20];
                int n;
                while ((n = link.read(buf, 0, buf.length, 100)) >= 0) {
                    // Replies read before the host enables notifications are dropped, not kept.
                    // The reader's answers are only heard once the descriptor holds
                    // ENABLE_NOTIFICATION_VALUE.
                    if (n == 0 || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ShadowReaderGatt.notifyConfig)) continue;
                    notify.setValue(Arrays.copyOf(buf, n));
                    callback.onCharacteristicChanged(gatt, notify);
                }
            } catch (InterruptedException e) {
                // test over
            }
        });
        peer.setDaemon(true);
        peer.start();
        return peer;
    }

    @Test
    public void readerThatWaitsForItsNotificationSetting() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER);
        try (final ReaderLink link = new ReaderLink()) {
            // The peer must be running before connectBLE, because it waits for the client that
            // connectBLE creates.
            Thread peer = reader(device, link);
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.BLUETOOTH_BLE, callbacks);
            assertTrue(service.connectBLE(READER));
            ReaderLink.await(callbacks.connected, "connected");
            ReaderLink.swipeTrade(service, callbacks);
            service.disconnectBLE();
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            ReaderLink.await(callbacks.disconnected, "disconnected");
            peer.interrupt();
        }
    }

    @Test
    public void refusedLinkFailsAtOnce() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER);
        final CountDownLatch noReader = new CountDownLatch(1);
        // the reader is out of reach: the stack reports the link down (status 133) to the attempt
        Thread peer = new Thread(() -> {
            try {
                while (shadowOf(device).getBluetoothGatts().isEmpty()) Thread.sleep(5);
                do {
                    Thread.sleep(200);
                    shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
                } while (noReader.getCount() > 0);
            } catch (InterruptedException e) {
                // test over
            }
        });
        peer.setDaemon(true);
        peer.start();
        MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.BLUETOOTH_BLE, new ReaderLink.Callbacks() {
            @Override
            public void onRequestNoQposDetected() {
                noReader.countDown();
            }
        });
        try {
            // connectBLE returns true on starting the attempt. The failure comes later, through
            // the callback.
            assertTrue(service.connectBLE(READER));
            // the attempt ends on the report, not after its 20 s wait
            assertTrue(noReader.await(10, TimeUnit.SECONDS));
        } finally {
            // Stops the peer whether or not the callback arrived.
            peer.interrupt();
        }
    }
}
