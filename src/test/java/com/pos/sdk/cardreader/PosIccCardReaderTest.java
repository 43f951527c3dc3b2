package com.pos.sdk.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import com.pos.service.standin.StandInCard;
import com.pos.service.standin.StandIns;
import com.pos.service.standin.TerminalServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosIccCardReaderTest {

    @Before
    public void setUp() throws Exception {
        StandIns.register();
        // The card answers a SELECT carrying the bytes of "1PAY.SYS.DDF01" with the registered
        // response bytes.
        TerminalServices.CARD_READER.insertIccCard(new StandInCard(PosUtils.hexStringToBytes("3B6500002063CB6600"))
                .addApplication("1PAY.SYS.DDF01".getBytes("US-ASCII"), PosUtils.hexStringToBytes("6F0A840E315041592E5359532E4444463031")));
    }

    @Test
    public void opensResetsAndExchangesAnApdu() {
        PosIccCardReader reader = POICardManager.getDefault(RuntimeEnvironment.getApplication()).getIccCardReader();
        assertEquals(0, reader.open());
        assertEquals(0, reader.detect());
        assertEquals(0, reader.reset());

        PosByteArray rsp = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // The data field is 0E = 14 bytes, the length of the registered name, followed by Le 00.
        // So the card returns the registered response with status 9000.
        assertEquals(0, reader.transmitApdu(PosUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100"), rsp, sw));
        assertEquals("9000", PosUtils.bytesToHexString(sw.buffer));
        assertArrayEquals(PosUtils.hexStringToBytes("6F0A840E315041592E5359532E4444463031"), rsp.buffer);

        // A 7-byte name that the card does not know still returns 0 from transmitApdu; the refusal
        // appears only in sw, as 6A82. rsp and sw are reused and are overwritten by each call.
        assertEquals(0, reader.transmitApdu(PosUtils.hexStringToBytes("00A4040007A000000003101000"), rsp, sw));
        assertEquals("6A82", PosUtils.bytesToHexString(sw.buffer));
        assertEquals(0, reader.close());
        // closed: the wrapper refuses further APDUs
        assertEquals(-1, reader.transmitApdu(PosUtils.hexStringToBytes("0084000008"), rsp, sw));
    }
}
