/*
 * Drives EmvDefinitions end to end under Robolectric, through a headset-plug broadcast and an
 * AudioReaderStandIn that answers over the audio path. A dynamic proxy records every EmvCallback
 * call in a shared map. await polls that map while idling the main looper, so callbacks posted
 * there get delivered. Each test follows the same order: grant the record permission, get the
 * instance, start audio, broadcast the plug, then make a request and wait for the named callback.
 */
package com.bbpos.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EmvSwipe API over the headset jack: with no reader plugged a request reports that no device
 * is detected; with the reader stand-in plugged, its replies come back as the API's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvDefinitionsTest {

	/**
	 * Set only by start(). It stays null in tests that never start, and release() checks for that.
	 */
	private EmvDefinitions emvSwipe;
	/**
	 * Maps each callback name to the arguments of its latest call; a later call of the same method
	 * overwrites the earlier one. It is written from the callback path and read by await, so those
	 * accesses lock on it.
	 */
	private final Map<String, Object[]> events = new LinkedHashMap<String, Object[]>();

	/**
	 * Audio is stopped before the controller is deleted. The looper is then idled so work posted
	 * during teardown runs before the next test.
	 */
	@After
	public void release() {
		if (emvSwipe != null) {
			emvSwipe.stopAudio();
			emvSwipe.deleteEmvSwipeController();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void start() {
		// The proxy implements every EmvCallback method without naming them. It records each call
		// under its method name.
		EmvDefinitions.EmvCallback callback = (EmvDefinitions.EmvCallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {EmvDefinitions.EmvCallback.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							// Object methods are answered here and not recorded: equals is by
							// identity, hashCode is 0, and toString gives "callback".
							return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "callback";
						}
						synchronized (events) {
							events.put(method.getName(), args);
						}
						return null;
					}
				});
		// startAudio must follow getInstance before any request is made.
		emvSwipe = EmvDefinitions.getInstance(RuntimeEnvironment.getApplication(), callback);
		emvSwipe.startAudio();
	}

	private Object[] await(String event) throws InterruptedException {
		// The default is 250 tries of about 20 ms each, roughly five seconds.
		return await(event, 250);
	}

	/**
	 * Each round idles the main looper, checks the map, then sleeps 20 ms. On timeout, the
	 * AssertionError lists every event recorded so far.
	 */
	private Object[] await(String event, int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				if (events.containsKey(event)) {
					return events.get(event);
				}
			}
			Thread.sleep(20);
		}
		synchronized (events) {
			throw new AssertionError(event + " not in " + events.keySet());
		}
	}

	@Test
	public void requestWithoutReaderReportsNoDevice() throws Exception {
		// No permission grant and no plug broadcast happen here, so getDeviceInfo is expected to
		// report onNoDeviceDetected.
		start();
		emvSwipe.getDeviceInfo();
		await("onNoDeviceDetected");
	}

	/**
	 * RECORD_AUDIO is granted before start(). Idling the looper after the broadcast lets the plug
	 * receiver run before any request.
	 */
	private void plugReader() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		start();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reader stand-in, whose next reply comes after a stretch of silence. */
	private static class SlowReader extends AudioReaderStandIn {
		void holdReplies(int ms) {
			// Converts milliseconds to samples at 44100 per second. For example, 2000 ms becomes
			// 88200 samples of silence, sent ahead of the next reply through an empty payload.
			speak(new byte[0], 0, 44100 * ms / 1000);
		}
	}

	/**
	 * The reader pulled out and plugged back after a session: the next request's session, whose
	 * reply comes after the first session command's reply timeout, opens and brings the device
	 * information.
	 */
	@Test
	public void sessionAfterReplugOutlastsEarlierSessionTimeout() throws Exception {
		try (SlowReader reader = new SlowReader()) {
			plugReader();
			emvSwipe.getDeviceInfo();
			await("onReturnDeviceInfo");
			synchronized (events) {
				// Cleared so the second await only sees the reply to the request made after the
				// replug.
				events.clear();
			}
			Application app = RuntimeEnvironment.getApplication();
			// An unplug (state 0) followed by a plug (state 1) with the microphone present.
			app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
			app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1500);
			// The reply to the next request is held back for two seconds.
			reader.holdReplies(2000);
			emvSwipe.getDeviceInfo();
			await("onReturnDeviceInfo");
		}
	}

	/** A reader that never answers: the request gives up with a communication error. */
	@Test
	public void silentReaderEndsRequestWithCommError() throws Exception {
		// No reader object is created, so nothing answers the request.
		plugReader();
		emvSwipe.getDeviceInfo();
		assertEquals(EmvDefinitions.ErrorState.COMM_ERROR, await("onError")[0]);
	}

	/**
	 * The request opens the session with the reader (its version becomes the session key), then
	 * asks for the device information, whose reply is parsed into the callback's table.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void deviceInfoComesBackFromPluggedReader() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			emvSwipe.getDeviceInfo();
			// The first argument is the parsed Hashtable of device information.
			Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
			assertEquals("3.4", info.get("firmwareVersion"));
			assertEquals("80", info.get("batteryPercentage"));
			assertEquals("true", info.get("isSupportedTrack3"));
			// The assertion message lists the recorded events if onError shows up.
			assertTrue(events.keySet().toString(), !events.containsKey("onError"));
		}
	}

	/** Card check: the reader waits for a card; the swiped card's block is decoded for the callback. */
	@Test
	@SuppressWarnings("unchecked")
	public void checkCardReturnsSwipedCard() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			emvSwipe.checkCard();
			// checkCard with no arguments is expected to wait in SWIPE_OR_INSERT mode.
			assertEquals(EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT, await("onWaitingForCard")[0]);
			// The swipe only happens after the wait is reported, so the card block follows the
			// request.
			reader.swipe();
			Object[] result = await("onReturnCheckCardResult");
			assertEquals(EmvDefinitions.CardStatus.MCR, result[0]);
			assertEquals("4111XXXXXXXX1111", ((Hashtable<String, String>) result[1]).get("maskedPAN"));
			assertEquals("FFFF9876543210E00001", ((Hashtable<String, String>) result[1]).get("ksn"));
		}
	}

	/** EMV configuration: a terminal setting written to the reader reads back; a tag never written is not found. */
	@Test
	public void terminalSettingReadsBackAfterUpdate() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			// A TLV string: tag 9F1A, length 02, value 0643. The read below expects it back whole.
			emvSwipe.updateTerminalSetting("9F1A020643");
			assertEquals(EmvDefinitions.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[0]);
			emvSwipe.readTerminalSetting("9F1A");
			Object[] read = await("onReturnReadTerminalSettingResult");
			assertEquals(EmvDefinitions.TerminalSettingStatus.SUCCESS, read[0]);
			assertEquals("9F1A020643", read[1]);
			synchronized (events) {
				events.clear();
			}
			emvSwipe.readTerminalSetting("5F2A");
			assertEquals(EmvDefinitions.TerminalSettingStatus.TAG_NOT_FOUND, await("onReturnReadTerminalSettingResult")[0]);
		}
	}

	/** Application select, then PIN entry: the offered names come back as the list; picking one makes the reader ask for the PIN. */
	@Test
	public void pickedApplicationLeadsToPinEntry() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			emvSwipe.checkCard();
			await("onWaitingForCard");
			reader.askApplication("VISA CREDIT", "VISA DEBIT");
			// Compared through the list's toString, keeping the offered order.
			assertEquals("[VISA CREDIT, VISA DEBIT]", await("onRequestSelectApplication")[0].toString());
			emvSwipe.selectApplication(1);
			await("onRequestPinEntry");
		}
	}

	/** EMV start with an amount in the wrong format: refused, and the reader's amount request of a later start goes to the caller. */
	@Test
	public void refusedAmountIsNotKeptForLaterStart() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			Hashtable<String, Object> emv = new Hashtable<String, Object>();
			// Three decimal places is the format fault here; the other fields are well formed.
			emv.put("amount", "1.234");
			emv.put("cashbackAmount", "0");
			emv.put("currencyCode", "840");
			emv.put("transactionType", EmvDefinitions.TransactionType.GOODS);
			emvSwipe.startEmv(emv);
			assertEquals(EmvDefinitions.ErrorState.INPUT_INVALID_FORMAT, await("onError")[0]);
			// An empty table sets no amount. The reader's amount request therefore has to reach
			// the caller as onRequestSetAmount.
			emvSwipe.startEmv(new Hashtable<String, Object>());
			await("onRequestSetAmount");
		}
	}

	/** APDU: the card's response comes back with its length, the CRC the reader adds checked. */
	@Test
	public void apduReturnsCardResponse() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			emvSwipe.sendApdu("00A4040007A0000000031010", 256);
			Object[] result = await("onReturnApduResult");
			assertEquals(true, result[0]);
			assertEquals("9000", result[1]);
			// The arguments are success, the response hex "9000", and its length of 2 bytes.
			assertEquals(2, result[2]);
		}
	}

	/** CAPK: a key sent to the reader in chunks is taken, and comes back in the reader's list field by field. */
	@Test
	@SuppressWarnings("unchecked")
	public void updatedCapkComesBackInList() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			Capk capk = new Capk();
			capk.location = "05";
			capk.rid = "A000000004";
			capk.index = "F1";
			capk.size = "07C0";
			capk.modulus = "";
			// Builds 248 bytes from i*7+1 wrapped to a byte. 248 bytes is 1984 bits, which is
			// 0x7C0 and matches size "07C0".
			for (int i = 0; i < 248; i++) {
				capk.modulus += FrameEncoder.toHex(new byte[] {(byte) (i * 7 + 1)});
			}
			capk.exponent = "010001";
			// Uppercased so it matches the hex text the list returns.
			capk.checksum = CodecUtils.sha1Fingerprint(capk).toUpperCase();
			emvSwipe.updateCapk(capk);
			assertEquals(true, await("onReturnUpdateCapkResult")[0]);
			emvSwipe.getCapkList();
			Capk listed = ((List<Capk>) await("onReturnCapkList")[0]).get(0);
			// Concatenating the fields compares them all in one assertion.
			assertEquals(capk.location + capk.rid + capk.index + capk.size + capk.modulus + capk.exponent + capk.checksum,
					listed.location + listed.rid + listed.index + listed.size + listed.modulus + listed.exponent + listed.checksum);
		}
	}

	/** Data encryption: data longer than one chunk comes back enciphered under the reader's data key, with its KSN. */
	@Test
	@SuppressWarnings("unchecked")
	public void encryptDataComesBackEnciphered() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			// 16 bytes repeated 17 times gives 272 bytes of data.
			String data = "00112233445566778899AABBCCDDEEFF".repeat(17);
			emvSwipe.encryptData(data);
			Hashtable<String, String> result = (Hashtable<String, String>) await("onReturnEncryptDataResult")[1];
			assertEquals("FFFF9876543210E00002", result.get("ksn"));
			// Decrypts the returned encData with AudioReaderStandIn.crypt and compares its hex to
			// the input.
			assertEquals(data, FrameEncoder.toHex(AudioReaderStandIn.crypt(javax.crypto.Cipher.DECRYPT_MODE, CodecUtils.hexToBytes(result.get("encData")))));
		}
	}

	/** Display text: an online result that declines makes the reader ask to display DECLINED before the result. */
	@Test
	public void declinedOnlineResultIsDisplayed() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			plugReader();
			// A TLV string with tag 8A and a two-byte value.
			emvSwipe.sendOnlineProcessResult("8A023035");
			assertEquals(EmvDefinitions.DisplayMessage.DECLINED, await("onRequestDisplayText")[0]);
			// Both callbacks are awaited, but their relative order is not asserted.
			assertEquals(EmvDefinitions.TransactionResult.DECLINED, await("onReturnTransactionResult")[0]);
		}
	}

	/**
	 * Auto-config with a reader whose replies come back garbled: each exchange fails, and the
	 * garbled replies end the search, so the run gives up after the four checks of the current
	 * setting (4 of 30 steps) with PHONE_NOT_SUPPORTED instead of searching on.
	 */
	@Test
	public void garbledRepliesEndAutoConfigSearch() throws Exception {
		try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
			// Set before plugging, so every reply from the start is garbled.
			reader.garbled = true;
			plugReader();
			emvSwipe.startAutoConfig();
			assertEquals(EmvDefinitions.AutoConfigError.PHONE_NOT_SUPPORTED, await("onAutoConfigError", 3000)[0]);
			// Four of 30 steps gives 100*4/30 ≈ 13.33, the latest progress recorded, checked
			// within 1e-9.
			assertEquals(100 * 4 / 30.0, (Double) events.get("onAutoConfigProgressUpdate")[0], 1e-9);
		}
	}
}
