package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.Hashtable;

import ibox.pro.sdk.external.hardware.reader.bbpos.WisePadReaderHandlerTest;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The classic Bluetooth job: connectBT to the paired reader (the reader stand-in on the serial-profile link), then disconnectBT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WisePadReaderHandlerTest.PairedReader.class)
public class BBDeviceControllerBtTest {

	private final ListenerEvents events = new ListenerEvents();
	private BBDeviceController controller;

	@After
	public void release() {
		controller.releaseBBDeviceController();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void disconnectIsReportedOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		controller = BBDeviceController.getInstance(app, events.listener());
		controller.connectBT(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		events.await("onBTConnected");
		controller.disconnectBT();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.count("onBTDisconnected"));
	}

	/** A command on the plain path before any link: the link error, then the command's timer runs out. */
	@Test
	public void plainCommandWithoutLinkIsReported() throws Exception {
		controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), events.listener());
		controller.getEmvCardData();
		assertEquals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, events.await("onError")[1]);
		for (int i = 0; i < 200 && events.count("onError") < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(BBDeviceController.Error.TIMEOUT, events.all.get(events.all.size() - 1)[1]);
	}

	/** A plain-path card check answered with a track-2-only read (result code 7): the card data comes back as a swipe. */
	@Test
	@SuppressWarnings("unchecked")
	public void trackTwoOnlyCheckCardReturnsCardData() throws Exception {
		controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), events.listener());
		new ResponseHandler(controller).handleMessage(new CommandResponse((byte) 0x7B, new byte[] {1, 1, 7, 0x54, 0, 0x40, 0x28, 0x12}));
		Object[] result = events.await("onReturnCheckCardResult");
		assertEquals(BBDeviceController.CheckCardResult.MSR, result[1]);
		assertEquals("2812", ((Hashtable<String, String>) result[2]).get("expiryDate"));
	}
}
