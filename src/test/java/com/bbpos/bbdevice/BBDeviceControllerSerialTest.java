package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bbpos.bbdevice001.ReaderStandIn;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The serial job: the controller's serial link (a socat pseudo-terminal pair whose far end is the
 * reader stand-in) carries device info, a card check, the EMV start, the online request and the
 * amount the reader asks for, the host's answer to the transaction result.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerSerialTest {

	private Process socat;
	private ReaderStandIn reader;
	private BBDeviceController controller;
	private final List<Object[]> events = new ArrayList<Object[]>();

	@Before
	public void linkReader() throws Exception {
		File dir = Files.createTempDirectory("ttyMT").toFile();
		File port = new File(dir, "port");
		File far = new File(dir, "reader");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
			Thread.sleep(50);
		}
		reader = ReaderStandIn.start(far);
		System.setProperty("serialport.path", port.getPath());
	}

	@After
	public void unlink() {
		if (controller != null) {
			controller.stopSerial();
			controller.releaseBBDeviceController();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.clearProperty("serialport.path");
		reader.stop();
		socat.destroy();
	}

	private BBDeviceController.BBDeviceControllerListener recorder() {
		return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
						}
						synchronized (events) {
							Object[] event = new Object[1 + (args == null ? 0 : args.length)];
							event[0] = method.getName();
							if (args != null) {
								System.arraycopy(args, 0, event, 1, args.length);
							}
							events.add(event);
						}
						return null;
					}
				});
	}

	private Object[] await(String callback) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (Object[] event : events) {
					if (event[0].equals(callback)) {
						events.remove(event);
						return event;
					}
					if (event[0].equals("onError")) {
						fail("onError " + event[1] + " " + event[2] + " while waiting for " + callback);
					}
				}
			}
			Thread.sleep(20);
		}
		fail("no " + callback + " in " + names());
		return null;
	}

	private String names() {
		StringBuilder b = new StringBuilder();
		synchronized (events) {
			for (Object[] e : events) {
				b.append(e[0]).append(' ');
			}
		}
		return b.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serialTransactionEndsApproved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		controller = BBDeviceController.getInstance(app, recorder());

		controller.startSerial();
		await("onSerialConnected");

		controller.getDeviceInfo();
		Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[1];
		assertNotNull(info);

		Hashtable<String, Object> check = new Hashtable<String, Object>();
		check.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(check);
		assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, await("onReturnCheckCardResult")[1]);

		Hashtable<String, Object> emv = new Hashtable<String, Object>();
		emv.put("emvOption", BBDeviceController.EmvOption.START);
		controller.startEmv(emv);
		await("onRequestSetAmount");
		controller.setAmount("1.00", "0.00", "840", BBDeviceController.TransactionType.GOODS,
				new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.D});
		String request = (String) await("onRequestOnlineProcess")[1];
		assertNotNull(request);

		controller.sendOnlineProcessResult("8A023030");
		assertEquals(BBDeviceController.TransactionResult.APPROVED, await("onReturnTransactionResult")[1]);
	}

	/** PIN entry over the serial reader: the entered PIN comes back as an encrypted block with its KSN. */
	@Test
	@SuppressWarnings("unchecked")
	public void serialPinEntryReturnsEncryptedBlock() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		controller = BBDeviceController.getInstance(app, recorder());
		controller.startSerial();
		await("onSerialConnected");

		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("pan", "4111111111111111");
		controller.startPinEntry(data);
		await("onRequestPinEntry");
		controller.sendPinEntryResult("1234");
		Object[] result = await("onReturnPinEntryResult");
		assertEquals(BBDeviceController.PinEntryResult.ENTERED, result[1]);
		assertNotNull(((Hashtable<String, String>) result[2]).get("ksn"));
	}
}
