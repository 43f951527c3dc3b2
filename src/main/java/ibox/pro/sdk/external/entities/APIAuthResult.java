/*
 * Reads the account and a tax ID from an authorization response, using the Result object that
 * APIResult keeps.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIAuthResult extends APIResult {
    private static class Consts {
        private static final String Transactions = "Transactions";
        private static final String Account = "Account";
        private static final String ClientTaxID = "TaxID";
    }

    public APIAuthResult(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Builds a new Account on every call. It returns null when the Result has no Account object or
     * anything else fails.
     */
    public Account getAccount() {
        try {
            return new Account(getJSON().getJSONObject(Consts.Account));
        } catch (Exception e) {
            return null;
        }
    }

    public String getTaxID() {
        // Prefers the Account's TaxID and falls back to Client.TaxID when that is blank. Any
        // failure gives an empty string, for example a blank account TaxID with no Client object,
        // because getJSONObject then throws.
        String AccountTaxID = "";
        try {
            Account a = getAccount();
            if (a != null) AccountTaxID = a.getTaxID();

            if (AccountTaxID == null || AccountTaxID.trim().length() == 0) {
                JSONObject c =
                        getJSON().getJSONObject("Client");
                if (c != null && c.has(Consts.ClientTaxID) && !c.isNull(Consts.ClientTaxID)) {
                    AccountTaxID = c.getString(Consts.ClientTaxID);
                }
            }
        } catch (Exception e) {
            AccountTaxID = "";
        }

        return AccountTaxID;
    }
}
