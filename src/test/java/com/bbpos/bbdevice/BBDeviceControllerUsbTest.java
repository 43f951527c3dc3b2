/*
 * Runs a Robolectric test that builds a USB reader with a vendor-specific interface holding two
 * bulk endpoints, registers it with the shadowed UsbManager, and routes the shadowed connection to
 * a ReaderLink around ReaderStandIn. The controller is then driven through connect, a device-info
 * request and disconnect, with each step waiting on ListenerEvents for its callback.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.bbpos.bbdevice001.ReaderStandIn;
import com.gardazo.xpos.ReaderLink;
import com.gardazo.xpos.ShadowReaderUsbConnection;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The USB job: startUsb opens the attached reader's bulk endpoints, whose far end is the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbConnection.class)
public class BBDeviceControllerUsbTest {

	/**
	 * Records every listener callback; await drains the main looper while it polls for one by
	 * name.
	 */
	private final ListenerEvents events = new ListenerEvents();
	private BBDeviceController controller;

	@After
	public void release() {
		// Idling the main looper afterwards lets callbacks posted during the release run before
		// the next test starts.
		controller.releaseBBDeviceController();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deviceInfoOverUsb() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		// The shadowed application gets the permission and reports USB host support.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		// 0x81 has the direction bit set, so it is the bulk IN endpoint (reader to host); 0x01 is
		// the bulk OUT endpoint, and both take 64-byte packets.
		data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
		config.setInterfaces(new UsbInterface[] {data});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1234, 0x5678, 0, 0, 0, "stand-in", "reader", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// Passing true lists the device as already permitted, so no permission request has to be
		// answered.
		shadowOf(usb).addOrUpdateUsbDevice(device, true);

		// Set before startUsb so the connection the controller opens reaches ReaderStandIn; it is
		// closed only after the disconnect callback.
		ShadowReaderUsbConnection.link = new ReaderLink(ReaderStandIn::new);
		controller = BBDeviceController.getInstance(app, events.listener());
		controller.startUsb();
		events.await("onUsbConnected");
		controller.getDeviceInfo();
		// Index 0 of an event is the callback name, so index 1 is the device-info table.
		assertEquals("1.00.00", ((Hashtable<String, String>) events.await("onReturnDeviceInfo")[1]).get("firmwareVersion"));
		controller.stopUsb();
		events.await("onUsbDisconnected");
		ShadowReaderUsbConnection.link.close();
	}
}
