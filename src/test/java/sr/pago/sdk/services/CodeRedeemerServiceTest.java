package sr.pago.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.interfaces.OnCodeRedeemListener;
import sr.pago.sdk.object.Code;
import sr.pago.server.CodeServer;

@RunWith(RobolectricTestRunner.class)
public class CodeRedeemerServiceTest {

    private CodeServer server;

    @Before
    public void startServer() throws Exception {
        // The server accepts this one code, so only the first redemption of it can succeed.
        server = new CodeServer("PROMO10");
        // System properties are shared by the whole JVM, so this is set before every test and
        // cleared after it.
        System.setProperty(ServiceCore.URL_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        // Cleared first, so no later test is sent to a server that is stopped.
        System.clearProperty(ServiceCore.URL_PROPERTY);
        server.stop();
    }

    /** Redeems on the server and answers on the main thread: a code once, then the server's error. */
    @Test
    public void redeemsCodeOnceThenPassesServerError() throws Exception {
        String[] first = redeem("PROMO10");
        assertEquals("success", first[0]);
        assertEquals("PROMO10", first[1]);

        // The same code again: the server refuses it because it was already redeemed.
        String[] second = redeem("PROMO10");
        assertEquals("error", second[0]);
        assertEquals("Code not valid or already redeemed", second[1]);
        assertEquals("InvalidCode", second[2]);
    }

    private String[] redeem(String code) throws InterruptedException {
        // A one-element array, because the anonymous listener can only write to a captured local
        // through a final reference.
        final String[][] result = new String[1][];
        CodeRedeemerService.redeemCode(RuntimeEnvironment.getApplication(), code, new OnCodeRedeemListener() {
            @Override
            public void onSuccess(Code redeemed) {
                result[0] = new String[]{"success", redeemed.getName()};
            }

            @Override
            public void onError(String message, String error) {
                result[0] = new String[]{"error", message, error};
            }
        });
        // Waits at most 500 × 10 ms, about 5 s. The answer comes on the main thread, whose posted
        // tasks run here only when the test idles its looper.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With no answer after about 5 s, the test fails here rather than returning null.
        assertNotNull("no answer from the service", result[0]);
        return result[0];
    }
}
