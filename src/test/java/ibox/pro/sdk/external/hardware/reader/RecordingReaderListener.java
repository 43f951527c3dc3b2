package ibox.pro.sdk.external.hardware.reader;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

/**
 * ReaderListener that records each callback as a line ("swiped ...", "emv APPROVED ...") and
 * answers the online step with an approval.
 */
public class RecordingReaderListener implements ReaderListener {
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    public volatile String onlineReply = "8A023030";

    /**
     * Waits for the next event that starts with prefix, skipping others, while running what the
     * reader posted to the main looper (a bounded number of tasks each round, since a handler
     * may keep re-posting a retry); fails after 5 s.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        StringBuilder skipped = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            for (int n = 0; n < 20 && !looper.isIdle(); n++) looper.runOneTask();
            String e = events.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && e.startsWith(prefix)) return e;
            if (e != null) skipped.append(" [").append(e).append(']');
        }
        throw new AssertionError("no '" + prefix + "' event; got" + skipped);
    }

    @Override public void onConnectionChanged(boolean isConnected) { events.add("connected " + isConnected); }
    @Override public void onCardSwiped(String msgTrackData) { events.add("swiped " + msgTrackData); }
    @Override public void onEMVInserted() { events.add("inserted"); }
    @Override public void onNFCDetected() { events.add("nfc"); }
    @Override public int onSelectApplication(List<String> tags) { events.add("select " + tags); return 0; }
    @Override public String onProcessOnline(String tags) { events.add("online " + tags); return onlineReply; }
    @Override public void onEMVFinished(TransactionResult result, String tags) { events.add("emv " + result + " " + tags); }
    @Override public void onBatteryStatus(int status) { events.add("battery " + status); }
    @Override public void onEvent(ReaderEvent event) { events.add("event " + event); }
    @Override public void onError() { events.add("error"); }
    @Override public void onPinRequest() { events.add("pin request"); }
    @Override public void onPinTimeout() { events.add("pin timeout"); }
    @Override public void onPinEntered(String pin) { events.add("pin " + pin); }
    @Override public void onPinPadPressed(PinPadKeyCode keyCode) { events.add("key " + keyCode); }
    @Override public void onWaitingForCard() { events.add("waiting"); }
    @Override public void onWaitingForCardCanceled() { events.add("waiting canceled"); }
    @Override public void onAutoConfigProgress(double progress) { events.add("config " + progress); }
    @Override public void onAutoConfigError() { events.add("config error"); }
    @Override public void onAutoConfigFinished(String config, boolean isDefaultConfig) { events.add("config done " + config + " " + isDefaultConfig); }
    @Override public void onStartInit() { events.add("init"); }
    @Override public void onStopInit(boolean success) { events.add("init done " + success); }
}
