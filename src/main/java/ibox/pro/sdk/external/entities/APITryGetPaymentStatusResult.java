/*
 * Exposes the Transaction object of a payment-status response as a TransactionItem, built on first
 * access and cached. A missing or unparsable object returns null and is retried on the next call.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APITryGetPaymentStatusResult extends APIResult {
    private static final String Transaction = "Transaction";
    private TransactionItem mTransaction = null;

    public APITryGetPaymentStatusResult(JSONObject json) throws JSONException {
        super(json);
    }

    public TransactionItem getTransaction() {
        try {
            if (mTransaction == null) {
                mTransaction = new TransactionItem(getJSON().getJSONObject(Transaction));
            }
        } catch (Exception e) {
            return null;
        }
        return mTransaction;
    }
}
