/*
 * Drives CSwiperController against a SwiperStandIn that plays on the Robolectric audio shadows,
 * after a sticky headset-plug broadcast reports a jack with a microphone. A proxy listener appends
 * each callback's name to events and its first argument to results, so the two lists stay
 * index-aligned. await polls the main looper until a name appears and returns the argument paired
 * with its first occurrence. Tests cover a KSN command, the product-id check, auto-config and a
 * decoded swipe, and the last one feeds DecoderState bits directly without the controller.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The swiper on the headset jack (a stand-in on the host's audio shadows): a command runs to its
 * callback, auto-config settles on settings the reader answers, and a swipe's signal is decoded
 * into the card data callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
    /**
     * Copy-on-write lists can be read by await while callbacks append to them; entry i of results
     * belongs to entry i of events.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final List<Object> results = new CopyOnWriteArrayList<Object>();
    private SwiperStandIn reader;
    private CSwiperController controller;

    @Before
    public void plugIn() {
        // Sent before the controller is built; being sticky, it still reaches any receiver
        // registered for the action later.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(plug);
        reader = new SwiperStandIn();
        CSwiperController.CSwiperStateChangedListener listener = (CSwiperController.CSwiperStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CSwiperController.CSwiperStateChangedListener.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Object methods (equals, hashCode, toString) are answered here so they
                        // never count as callbacks: equals is identity, hashCode is 0 and toString
                        // is "listener".
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                        }
                        events.add(method.getName());
                        // Callbacks without arguments record null, which keeps results aligned
                        // with events.
                        results.add(args == null ? null : args[0]);
                        return null;
                    }
                });
        controller = new CSwiperController(RuntimeEnvironment.getApplication(), listener);
    }

    @After
    public void release() {
        controller.deleteCSwiper();
        reader.close();
    }

    private Object await(String callback) throws InterruptedException {
        // Up to 1500 rounds of draining the looper and sleeping 20 ms, about 30 s in all, before
        // the assertion reports the events seen.
        for (int i = 0; i < 1500 && !events.contains(callback); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events.toString(), events.contains(callback));
        // indexOf takes the first occurrence, so a repeated callback yields its earliest argument.
        return results.get(events.indexOf(callback));
    }

    @Test
    public void ksnCommandRunsToItsCallback() throws Exception {
        controller.getCSwiperKsn();
        assertEquals(SwiperStandIn.KSN, await("onGetKsnCompleted"));
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    /** The product check on a fresh controller waits for the reader's device info and matches its product id. */
    @Test
    public void productIdCheckReadsTheReader() throws Exception {
        assertTrue(controller.checkProductId());
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void autoConfigKeepsTheDefaultsAReaderAnswers() throws Exception {
        controller.startAutoConfig(new CSwiperController.CSwiperAutoConfigCallback() {
            public void onAutoConfigCompleted(boolean isDefaultSettings, String settings) {
                events.add("onAutoConfigCompleted");
                results.add(isDefaultSettings);
            }

            public void onAutoConfigError(int errorCode) {
                events.add("onAutoConfigError");
                results.add(errorCode);
            }
        });
        // Checked right after the call returns, before the looper runs, so the state must change
        // synchronously.
        assertEquals(CSwiperController.CSwiperControllerState.STATE_AUTO_CONFIGURING, controller.getCSwiperState());
        // TRUE means the reader answered and the defaults were kept.
        assertEquals(Boolean.TRUE, await("onAutoConfigCompleted"));
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipeIsDecodedIntoCardData() throws Exception {
        controller.startCSwiper();
        await("onWaitingForCardSwipe");
        reader.swipe("maskedPAN=476173******0119;expiryDate=2812;cardholderName=CARD/TEST;encTracks=8F3A61C0D2E47B19");
        HashMap<String, String> card = (HashMap<String, String>) await("onDecodeCompleted");
        // onCardSwipeDetected must arrive immediately before onDecodeCompleted; on failure the
        // message shows the whole event order.
        assertEquals(events.toString(), events.indexOf("onDecodeCompleted") - 1, events.indexOf("onCardSwipeDetected"));
        assertEquals("34", card.get("formatID"));
        assertEquals("476173******0119", card.get("maskedPAN"));
        // The last four digits are taken from the masked PAN, 476173******0119 giving 0119.
        assertEquals("0119", card.get("last4Digits"));
        assertEquals("8F3A61C0D2E47B19", card.get("encTracks"));
    }

    /** In LENGTH mode a frame is cut at its header plus the payload length the table points at. */
    @Test
    public void lengthModeFrameTakesItsLengthFromTheTable() {
        DecoderState decoder = new DecoderState(KeyScheme.StopReason.LENGTH, 1000, 44100, new Marker[] {new Marker(0x5A, 3, 1, 2)});
        // The decoder is stepped through PREAMBLE into DATA, so the pushed bits are taken as frame
        // data.
        decoder.setState(DecoderState.DecoderStatus.PREAMBLE);
        decoder.setState(DecoderState.DecoderStatus.DATA);
        // Six bytes: a three-byte header starting 0x5A whose second byte, 0x03, gives three
        // payload bytes, so the frame is ready after exactly 3 + 3 bytes.
        byte[] frame = {0x5A, 0x03, 0x00, 0x11, 0x22, 0x33};
        for (byte b : frame) {
            // Bits go in most significant first, eight pushBit calls per byte.
            for (int i = 7; i >= 0; i--) {
                decoder.pushBit((byte) ((b >> i) & 1));
            }
        }
        assertTrue(decoder.isFrameReady());
        assertArrayEquals(frame, decoder.takeFrame());
    }
}
