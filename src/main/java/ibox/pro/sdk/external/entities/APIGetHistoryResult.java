/*
 * Parses the Transactions and InProcess arrays of a history response into TransactionItem lists.
 * Each list is built lazily on first access and cached in its field. A list that fails to parse is
 * discarded and null is returned. Because null also marks a list not yet parsed, the next call
 * tries again.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIGetHistoryResult extends APIResult {
    private static final long serialVersionUID = -1427421327349167049L;

    private static class Consts {
        private static final String Transactions = "Transactions";
        private static final String InProcess = "InProcess";
    }

    public APIGetHistoryResult(JSONObject json) throws JSONException {
        super(json);
    }

    private ArrayList<TransactionItem> mTransactions;
    public ArrayList<TransactionItem> getTransactions() {
        // A missing or JSON-null Transactions key returns null without parsing, and the check runs
        // again on every call.
        if (mTransactions == null &&
                getJSON().has(Consts.Transactions) &&
                !getJSON().isNull(Consts.Transactions)) {
            try {
                JSONArray ja = getJSON().getJSONArray(Consts.Transactions);
                mTransactions = new ArrayList<>(ja.length());
                for (int i = 0; i < ja.length(); i++) {
                    mTransactions.add(new TransactionItem(ja.getJSONObject(i)));
                }
            } catch (Exception e) {
                // A failure on any element drops the entries already parsed, so callers get either
                // the full list or null.
                mTransactions = null;
            }
        }
        return mTransactions;
    }


    private ArrayList<TransactionItem> mInProcess;
    public ArrayList<TransactionItem> getInProcessTransactions() {
        if (mInProcess == null) {
            try {
                // No presence check here: a missing InProcess key makes getJSONArray throw, and
                // the catch turns that into null.
                JSONArray ja = getJSON().getJSONArray(Consts.InProcess);
                final int n = ja.length();
                mInProcess = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    mInProcess.add(new TransactionItem(ja.getJSONObject(i)));
                }
            } catch (Exception e) {
                mInProcess = null;
            }
        }

        return mInProcess;
    }

}
