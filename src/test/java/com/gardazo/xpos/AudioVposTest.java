package com.gardazo.xpos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
