package com.pos.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pos.service.standin.StandIns;
import com.pos.service.standin.TerminalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accessory service's API as an app calls it: LEDs, beeper and versions on the terminal. */
@RunWith(RobolectricTestRunner.class)
public class POIGeneralAPITest {

    @Test
    public void ledsBeeperAndVersionsGoThroughTheAccessoryService() {
        StandIns.register();
        TerminalServices.ACCESSORY.setVersion(POIGeneralAPI.VERSION_TYPE_PSN, "PSN-0001");
        POIGeneralAPI api = POIGeneralAPI.getDefault();

        api.setLed(POIGeneralAPI.LED_GREEN, true);
        api.setLed(POIGeneralAPI.LED_RED, false);
        // Only the beeping state is checked afterwards; the other two arguments are not asserted.
        api.setBeep(true, 2700, 1);

        assertTrue(TerminalServices.ACCESSORY.isLedOn(POIGeneralAPI.LED_GREEN));
        assertFalse(TerminalServices.ACCESSORY.isLedOn(POIGeneralAPI.LED_RED));
        assertTrue(TerminalServices.ACCESSORY.isBeeping());
        assertEquals("PSN-0001", api.getVersion(POIGeneralAPI.VERSION_TYPE_PSN));
    }
}
