package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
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

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();
	private BBDeviceController controller;

	private Object[] await(String callback) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] event : events) {
				if (event[0].equals(callback)) {
					return event;
				}
			}
			Thread.sleep(20);
		}
		fail("no " + callback + " in " + events.size() + " callbacks");
		return null;
	}

	@After
	public void release() {
		controller.releaseBBDeviceController();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deviceInfoOverUsb() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
		config.setInterfaces(new UsbInterface[] {data});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1234, 0x5678, 0, 0, 0, "stand-in", "reader", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(device, true);

		ShadowReaderUsbConnection.link = new ReaderLink(ReaderStandIn::new);
		controller = BBDeviceController.getInstance(app, (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, args) -> {
					Object[] event = new Object[1 + (args == null ? 0 : args.length)];
					event[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, event, 1, args.length);
					}
					events.add(event);
					return null;
				}));
		controller.startUsb();
		await("onUsbConnected");
		controller.getDeviceInfo();
		assertEquals("1.00.00", ((Hashtable<String, String>) await("onReturnDeviceInfo")[1]).get("firmwareVersion"));
		controller.stopUsb();
		await("onUsbDisconnected");
		ShadowReaderUsbConnection.link.close();
	}
}
