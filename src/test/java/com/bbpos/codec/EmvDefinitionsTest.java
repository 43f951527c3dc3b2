package com.bbpos.codec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EmvSwipe API: with the audio link started and no reader plugged into the headset jack, a
 * request reports that no device is detected.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvDefinitionsTest {

	private EmvDefinitions emvSwipe;

	@After
	public void release() {
		if (emvSwipe != null) {
			emvSwipe.stopAudio();
			emvSwipe.deleteEmvSwipeController();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void requestWithoutReaderReportsNoDevice() throws Exception {
		final List<String> events = new ArrayList<String>();
		EmvDefinitions.EmvCallback callback = (EmvDefinitions.EmvCallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {EmvDefinitions.EmvCallback.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "callback";
						}
						synchronized (events) {
							events.add(method.getName());
						}
						return null;
					}
				});
		emvSwipe = EmvDefinitions.getInstance(RuntimeEnvironment.getApplication(), callback);
		emvSwipe.startAudio();
		emvSwipe.getDeviceInfo();
		for (int i = 0; i < 100 && !events.contains("onNoDeviceDetected"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(events.toString(), events.contains("onNoDeviceDetected"));
	}
}
