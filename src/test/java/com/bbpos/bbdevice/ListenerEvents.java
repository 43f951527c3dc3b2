package com.bbpos.bbdevice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** BBDeviceController's callbacks as a test sees them: each kept as its name and arguments, and waited for by name. */
final class ListenerEvents {

	/**
	 * Copy-on-write, because callbacks may be added from the controller's threads while await
	 * iterates on the test thread.
	 */
	final List<Object[]> all = new CopyOnWriteArrayList<Object[]>();

	/** A listener that keeps each callback. */
	BBDeviceController.BBDeviceControllerListener listener() {
		return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, args) -> {
					// Slot 0 holds the method name and the arguments follow; args is null for a
					// method without parameters.
					Object[] event = new Object[1 + (args == null ? 0 : args.length)];
					event[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, event, 1, args.length);
					}
					all.add(event);
					return null;
				});
	}

	/** The first callback of that name, waited for (up to 10 s) while the main looper runs. */
	Object[] await(String callback) throws InterruptedException {
		// 500 rounds of 20 ms: about 10 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Returns the first of several same-named callbacks; count says how many there are.
			for (Object[] event : all) {
				if (event[0].equals(callback)) {
					return event;
				}
			}
			Thread.sleep(20);
		}
		fail("no " + callback + " in " + all.size() + " callbacks");
		return null;
	}

	long count(String callback) {
		return all.stream().filter(e -> e[0].equals(callback)).count();
	}
}
