package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardReaderPowerTest {

    @Test
    public void serviceDrivesTheD50LedsAsBroadcasts() {
        ShadowBuild.setModel("D50");
        Application app = RuntimeEnvironment.getApplication();
        CardReaderPower leds = MPOSService.getInstance(app, QPOSService.CommunicationMode.BLUETOOTH).getLedController();

        leds.showBlue(true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("sim.com.ACTION_SHOW_BLUE", last.getAction());
        assertTrue(last.getBooleanExtra("showBlue", false));
        assertTrue(leds.isBlueLedShow());
        assertFalse(leds.isAllLedHide());

        // a mixed state is left alone by the all-LED switch
        leds.isShowAllLed(true);
        assertFalse(leds.isRedLedShow());
        leds.showBlue(false);
        leds.isShowAllLed(true);
        assertTrue(leds.isRedLedShow() && leds.isGreenLedShow() && leds.isYellowLedShow());
    }
}
