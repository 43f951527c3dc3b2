/*
 * Builds APIAuthResult and APIResult from hand-written server JSON and checks the account id, the
 * tax id and how payment options are grouped by method. It also checks how a result reports an
 * error code and message, including when the Error object is missing.
 */
package ibox.pro.sdk.external.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ibox.pro.sdk.external.PaymentController.PaymentMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest {

    /** Sign-in: the account's payment options are grouped by method, acquirer codes to names. */
    @Test
    public void authResultGroupsAcquirersByMethod() throws Exception {
        // Four payment options come in, but the map holds only two methods. SB and VT both land
        // under CARD and CASH under CASH; where PP goes is not asserted.
        APIAuthResult auth = new APIAuthResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":0},"
                + "\"Client\":{\"TaxID\":\"7700\"},"
                + "\"Account\":{\"ID\":5,\"Name\":\"Shop\",\"PaymentOptions\":["
                + "{\"Id\":3,\"AcquirerCode\":\"SB\",\"AcquirerName\":\"Bank One\"},"
                + "{\"Id\":4,\"AcquirerCode\":\"VT\",\"AcquirerName\":\"Bank Two\"},"
                + "{\"Id\":10,\"AcquirerCode\":\"CASH\",\"AcquirerName\":\"Till\"},"
                + "{\"Id\":8,\"AcquirerCode\":\"PP\",\"AcquirerName\":\"Prepaid\"}]}}}"));

        Account account = auth.getAccount();
        assertEquals(5, account.getID());
        assertEquals("7700", auth.getTaxID());
        HashMap<PaymentMethod, Map<String, String>> byMethod = account.getAcquirersByMethods();
        assertEquals(2, byMethod.size());
        assertEquals("Bank One", byMethod.get(PaymentMethod.CARD).get("SB"));
        assertEquals("Bank Two", byMethod.get(PaymentMethod.CARD).get("VT"));
        assertEquals("Till", byMethod.get(PaymentMethod.CASH).get("CASH"));
    }

    /** A server error is reported with its code; an answer without Error reads as a connection error. */
    @Test
    public void resultErrors() throws Exception {
        APIResult failed = new APIResult(new JSONObject(
                "{\"Result\":{\"Error\":{\"Code\":5,\"Message\":\"Bad login\"}}}"));
        // A non-zero Error code (5) makes the result invalid, and the server's message is
        // returned.
        assertFalse(failed.isValid());
        assertEquals("Bad login", failed.getErrorMessage());

        APIResult empty = new APIResult(new JSONObject("{\"Result\":{}}"));
        // With no Error object, the code reads as -1 and the message is the fixed "Connection
        // error".
        assertEquals(-1, empty.getErrorCode());
        assertEquals("Connection error", empty.getErrorMessage());
        // An auth answer without an Account gives a null account rather than an exception.
        assertNull(new APIAuthResult(new JSONObject("{\"Result\":{}}")).getAccount());
    }
}
