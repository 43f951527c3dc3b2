package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.gardazo.xpos.ReaderLink;
import com.gardazo.xpos.ShadowA01Kernel;

import standin.ReaderStandIn;

/**
 * The plug-in's jobs as the host runs them (HostExample), through a QPOSService reader over
 * Bluetooth: Robolectric's Bluetooth socket links the reader stand-in to the SDK's RFCOMM link.
 */
@RunWith(RobolectricTestRunner.class)
public class GardazoTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private HostExample host;

    /** Links a reader whose card is swiped, or sits in the chip slot, and starts the plug-in. */
    private void linkReader(boolean chipInserted) throws Exception {
        linkReader(chipInserted, ADDRESS);
        awaitSent("connected");
    }

    /** The same with the reader's address known to the host, or null when the user picks it. */
    private void linkReader(boolean chipInserted, String knownAddress) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("QPOS stand-in");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands every RFCOMM request the same socket; its far end is the reader.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket link = shadowOf(socket);
        Thread reader = new Thread(new ReaderStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder(), chipInserted));
        reader.setDaemon(true);
        reader.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new HostExample(activity, knownAddress);
    }

    /** With no reader address the plug-in lists the paired readers and connects to the one picked. */
    @Test
    public void readerPickedFromThePairedOnesIsConnected() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                java.util.Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
        linkReader(false, null);
        awaitSent("select reader [QPOS stand-in]");
        host.plugin.onSelectedBluetoothCompleted(0);
        assertTrue(awaitSent("connected").contains("bluetoothAddress=" + ADDRESS));
    }

    @After
    public void stopPlugin() {
        host.plugin.stop();
    }

    /** Runs the main looper until the plug-in has sent a line starting so; fails after 20 s. */
    private String awaitSent(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String line : host.sent) {
                if (line.startsWith(start)) return line;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        fail("no '" + start + "' among " + host.sent);
        return null;
    }

    @Test
    public void chipSaleGoesOnlineAndTheReaderApprovesOnTheServersReply() throws Exception {
        linkReader(true);
        CoreSaleResponse approved = new CoreSaleResponse("00", null);
        host.requestCard("12.34", true, approved);
        awaitSent("signature required");
        host.sign(new byte[]{1});
        String online = awaitSent("sale online");
        assertTrue(online, online.contains("CoreSaleEmv"));
        // The card's TLV for the payment server, with the card number (5A) that the chip gave.
        assertTrue(online, online.contains("5A0A6228480402564890018F"));
        assertEquals("finished " + approved, awaitSent("finished"));
    }

    @Test
    public void swipedSaleGoesOnlineAndFinishesWithTheServersReply() throws Exception {
        linkReader(false);
        CoreSaleResponse approved = new CoreSaleResponse("00", null);
        host.requestCard("12.34", false, approved);
        awaitSent("signature required");
        host.sign(new byte[]{1});
        String online = awaitSent("sale online");
        assertTrue(online, online.contains("CoreSaleTrack"));
        assertTrue(online, online.contains("cardHolderName=ZHANG/SAN"));
        assertTrue(online, online.contains("signed=true"));
        // Track 2 as the reader sent it: the card number, '=', expiry and service code.
        assertTrue(online, online.contains("encryptedTrack=363232383438303430323536343839303031383D32393132323230"));
        assertEquals("finished " + approved, awaitSent("finished"));
    }

    @Test
    public void secondSaleOnTheSameLinkIsServedToo() throws Exception {
        linkReader(false);
        for (int sale = 1; sale <= 2; sale++) {
            host.sent.clear();
            host.requestCard("1.00", false, new CoreSaleResponse("00", null));
            awaitSent("signature required");
            host.sign(new byte[]{1});
            awaitSent("finished");
        }
    }

    /** In swipe-only mode an inserted chip is no swipe: the sale does not wait for ever, the host hears an error. */
    @Test
    public void chipInsertedInSwipeOnlyModeEndsTheSale() throws Exception {
        linkReader(true);
        host.requestCard("12.34", false, new CoreSaleResponse("00", null));
        awaitSent("error ");
    }

    @Test
    public void cancelDuringSaleReportsTransactionCancelled() throws Exception {
        linkReader(false);
        host.requestCard("5.00", false, new CoreSaleResponse("00", null));
        awaitSent("signature required");
        host.plugin.cancelTransaction();
        awaitSent("error TRANSACTION_CANCELLED");
        List<String> sent = host.sent;
        assertTrue(sent.toString(), sent.stream().noneMatch(l -> l.startsWith("sale online")));
    }

    @Test
    public void deviceInfoListsWhatTheReaderReported() throws Exception {
        linkReader(false);
        assertEquals(Arrays.asList("Firmware Version: 1.0.0", "Battery: 100%"), host.plugin.deviceInfo());
    }

    /** With a reader in the audio jack the plug-in opens the audio link and sells over it. */
    @Test
    @Config(shadows = ShadowA01Kernel.class, instrumentedPackages = "com.gardazo.xpos.A01Kernel")
    public void swipedSaleOverTheAudioJack() throws Exception {
        try (ReaderLink link = new ReaderLink()) {
            ShadowA01Kernel.link = link;
            Application app = RuntimeEnvironment.getApplication();
            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
            host = new HostExample(Robolectric.buildActivity(Activity.class).setup().get(), null);
            CoreSaleResponse approved = new CoreSaleResponse("00", null);
            host.requestCard("12.34", false, approved);
            awaitSent("signature required");
            host.sign(new byte[]{1});
            assertTrue(awaitSent("sale online").contains("CoreSaleTrack"));
            assertEquals("finished " + approved, awaitSent("finished"));
        } finally {
            // the plug-in's stop leaves the jack's player and recorder open (no automatic disconnect)
            com.gardazo.xpos.MPOSService service = (com.gardazo.xpos.MPOSService) host.plugin.posController;
            service.closeDevice();
            service.setAutomaticDisconnect(false);  // the service's default, for the next user
        }
    }
}
