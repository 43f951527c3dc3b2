/*
 * Builds TransactionItem objects from history JSON, once fully filled in and once with most fields
 * missing. It checks the parsed card, format, date, input type and display state, and the fallback
 * value each getter returns for an absent field.
 */
package ibox.pro.sdk.external.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TransactionItemTest {

    /** History: a server answer's transaction is read with its card, format, state and reverse types. */
    @Test
    public void parsesTransactionFromHistory() throws Exception {
        JSONObject answer = new JSONObject("{\"Result\":{\"Error\":{\"Code\":0},\"Transactions\":[{"
                + "\"ID\":\"T-42\",\"Date\":\"2020-01-31T14:05:00\",\"Amount\":150.5,\"AmountEff\":100.25,"
                + "\"InputType\":3,\"Substate\":411,\"Line1\":\"Paid\",\"Line2\":\"Approved\",\"StateDisplay\":\"old\","
                + "\"CanReturn\":true,\"ReverseCPInputTypes\":[3,7,4],\"AcquirerApprovalCode\":\"A1B2\","
                + "\"Card\":{\"PANMasked\":\"411111******1111\",\"BINID\":\"411111\"},"
                + "\"Format\":{\"CurrencySign\":\"RUB\",\"CurrencyE\":0}}]}}");

        APIGetHistoryResult history = new APIGetHistoryResult(answer);
        assertTrue(history.isValid());
        List<TransactionItem> items = history.getTransactions();
        assertEquals(1, items.size());
        TransactionItem item = items.get(0);

        assertEquals("T-42", item.getID());
        assertEquals(150.5, item.getAmount(), 0);
        assertEquals(100.25, item.getAmountEff(), 0);
        // The date is read back through a Calendar in the default time zone.
        Calendar date = Calendar.getInstance();
        date.setTime(item.getDate());
        assertEquals(2020, date.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
        assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        // InputType 3 maps to CHIP.
        assertEquals(TransactionItem.InputType.CHIP, item.getInputType());
        // Substate 411 gives the SUCCESS display mode, and the item counts as not canceled.
        assertEquals(TransactionItem.DisplayMode.SUCCESS, item.getDisplayMode());
        assertTrue(item.isNotCanceled());
        // Line2 becomes the state display and Line1 the substate display; the StateDisplay value
        // "old" is not used when Line2 is present.
        assertEquals("Approved", item.getStateDisplay());
        assertEquals("Paid", item.getSubStateDisplay());
        assertTrue(item.canReturn());
        // CanReturn true does not imply cancel: with no CanCancel field, canCancel is false.
        assertFalse(item.canCancel());
        // Three codes (3, 7, 4) yield two types, CHIP first and then NFC, so one of 7 and 4 adds
        // nothing to the list.
        assertEquals(Arrays.asList(TransactionItem.InputType.CHIP, TransactionItem.InputType.NFC),
                item.getCancelReturnTypes());
        assertEquals("A1B2", item.getApprovalCode());
        assertEquals("411111******1111", item.getCard().getPanMasked());
        assertEquals("411111", item.getCard().getBin());
        assertEquals("RUB", item.getFormat().getCurrencySign());
        assertEquals(0, item.getFormat().getCurrencyE());
    }

    /** Fields left out of the JSON give the fallbacks the getters promise, not exceptions. */
    @Test
    public void transactionWithoutFieldsGivesFallbacks() throws Exception {
        TransactionItem item = new TransactionItem(new JSONObject(
                "{\"Amount\":12,\"Substate\":500,\"StateDisplay\":\"Canceled\",\"Format\":{\"CurrencySign\":\"$\"}}"));

        // A missing ID gives an empty string rather than null.
        assertEquals("", item.getID());
        assertNull(item.getDate());
        // With AmountEff absent, the effective amount falls back to Amount, here 12.0.
        assertEquals(12.0, item.getAmountEff(), 0);
        // With no Line2, the state display comes from StateDisplay.
        assertEquals("Canceled", item.getStateDisplay());
        assertNull(item.getInputType());
        assertNull(item.getDisplayMode());
        // Substate 500 has no display mode, and the item reads as canceled.
        assertFalse(item.isNotCanceled());
        assertNull(item.getCard());
        assertNull(item.getCancelReturnTypes());
        // A Format without CurrencyE falls back to 2.
        assertEquals(2, item.getFormat().getCurrencyE());
        // A missing schedule id reads as 0.
        assertEquals(0, item.getScheduleId());
    }
}
