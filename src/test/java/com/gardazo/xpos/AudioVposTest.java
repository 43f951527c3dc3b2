package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Audio jack: the player and recorder run on the host's audio shadows; the codec kernel (native,
 * absent) is shadowed. The trade opens the link itself, as the service does for every job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowA01Kernel.class, instrumentedPackages = "com.gardazo.xpos.A01Kernel")
public class AudioVposTest {

    @Test
    public void swipeTradeOverTheJack() throws Exception {
        try (ReaderLink link = new ReaderLink()) {
            ShadowA01Kernel.link = link;
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.AUDIO, callbacks);
            assertTrue(service.pos instanceof AudioVpos);
            ReaderLink.swipeTrade(service, callbacks);
            service.closeAudio();
            service.pos.close();
        }
    }

    /** The link closed right after it opened: close stops both audio threads and returns. */
    @Test
    public void closeRightAfterOpenReturns() throws Exception {
        MPOSService service = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.AUDIO);
        Thread user = new Thread(() -> {
            for (int i = 0; i < 5; i++) {
                service.pos.openConnection();
                service.pos.close();
            }
        });
        user.start();
        user.join(10000);
        assertFalse("close hangs on the audio threads", user.isAlive());
    }

    /** Opening the link raises the recorder thread to audio priority, not the caller's thread. */
    @Test
    public void openLeavesTheCallersPriority() {
        MPOSService service = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.AUDIO);
        service.pos.openConnection();
        service.pos.close();
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void volumeIsTunedForThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        MPOSService service = MPOSService.getInstance(app, QPOSService.CommunicationMode.AUDIO);
        service.setVolume(app);
        // a brand without its own factor plays at the full volume
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
