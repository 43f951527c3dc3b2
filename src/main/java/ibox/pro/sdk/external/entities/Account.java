/*
 * Reads an account's details from the JSON returned by getJSON(): text fields, a single-step-auth
 * flag, a numeric ID, payment options, linked cards, and a map from payment method to acquirer
 * codes and names. Text getters go through getString, which turns a missing, null or unreadable
 * field into an empty string. The lists are parsed lazily, cached in fields, and returned as null
 * when absent or malformed. getAcquirersByMethods calls getPaymentOptions to fill the
 * paymentOptions field. It then groups those options by the method that PaymentMethod's
 * FromInputType returns for each option's input type.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AbstractEntity {

    private static final long serialVersionUID = 7537477082974863060L;

    private static class Consts {
        private static final String SingleStepAuth = "SingleStepAuthMode";
        private static final String ID = "ID";
        private static final String Email = "Email";
        private static final String Name = "Name";
        private static final String PaymentOptions = "PaymentOptions";
        private static final String BranchName = "BranchName";
        private static final String BranchPhone = "BranchPhone";
        private static final String BranchAddress = "BranchAdress";
        private static final String ClientName = "ClientName";
        private static final String ClientLegalName = "ClientLegalName";
        private static final String ClientLegalAddress = "AdressDeJure";
        private static final String ClientRealAddress = "AdressDeFacto";
        private static final String ClientPhone = "ClientPhone";
        private static final String ClientWeb = "ClientWeb";
        private static final String BankName = "BankName";
        private static final String TerminalName = "TerminalName";
        private static final String TaxID = "TaxID";
        private static final String LinkedCards = "LinkedCards";
    }

    /**
     * Never returns null: a missing key or JSON null gives an empty string, and any read failure
     * is swallowed the same way. Callers therefore cannot tell an absent field from an empty one.
     */
    private String getString(String name) {
        try {
            if(!getJSON().has(name) || getJSON().isNull(name)) return "";
            return getJSON().getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    public String getName() {
        return getString(Account.Consts.Name);
    }

    public String getEmail() {
        return getString(Account.Consts.Email);
    }

    public String getBranchName() {
        return getString(Account.Consts.BranchName);
    }

    public String getBranchPhone() {
        return getString(Account.Consts.BranchPhone);
    }

    public String getBranchAddress() {
        return getString(Account.Consts.BranchAddress);
    }

    public String getClientName() {
        return getString(Account.Consts.ClientName);
    }

    public String getClientLegalName() {
        return getString(Account.Consts.ClientLegalName);
    }

    public String getClientLegalAddress() {
        return getString(Account.Consts.ClientLegalAddress);
    }

    public String getClientRealAddress() {
        return getString(Account.Consts.ClientRealAddress);
    }

    public String getClientPhone() {
        return getString(Account.Consts.ClientPhone);
    }

    public String getClientWeb() {
        return getString(Account.Consts.ClientWeb);
    }

    public String getBankName() {
        return getString(Account.Consts.BankName);
    }

    public String getTerminalName() {
        return getString(Consts.TerminalName);
    }

    public String getTaxID() { return getString(Consts.TaxID); }

    public boolean getSingleStepAuth() {
        try {
            // Absent, null and non-boolean values all read as false.
            if (!getJSON().has(Account.Consts.SingleStepAuth) || getJSON().isNull(Account.Consts.SingleStepAuth)) return false;
            return getJSON().getBoolean(Account.Consts.SingleStepAuth);
        } catch (Exception e) {
            return false;
        }
    }

    public int getID() {
        try {
            // A missing or non-integer ID reads as 0, which looks the same as a real 0.
            return getJSON().getInt(Account.Consts.ID);
        } catch (Exception e) {
            return 0;
        }
    }

    public Account(JSONObject json) {
        super(json);
    }

    private HashMap<PaymentMethod, Map<String, String>> acquirersByMethods;
    public HashMap<PaymentMethod, Map<String, String>> getAcquirersByMethods() {
        // Computed only when there are payment options; otherwise this returns null and repeats
        // the check on each call. The getPaymentOptions call also fills the paymentOptions field
        // that the loop below reads directly, so it must run first.
        if(acquirersByMethods == null && getPaymentOptions() != null) {
            try {
                acquirersByMethods = new HashMap<>();
                // FromInputType is found by reflection as a declared method taking a
                // PaymentInputType. setAccessible lets it be called whatever its access modifier,
                // and invoking it with a null target requires it to be static. If it cannot be
                // found or called, the catch below leaves the result null.
                Method m = PaymentMethod.class.getDeclaredMethod("FromInputType", PaymentInputType.class);
                m.setAccessible(true);
                for(PaymentOption po : paymentOptions) {
                    PaymentMethod pm = (PaymentMethod) m.invoke(null, po.getInputType());
                    // Groups acquirers by method. If two options both map to CARD, with codes A
                    // and B, the result is {CARD: {A: nameA, B: nameB}}. A repeated code under the
                    // same method keeps the last name. Options whose method is null are skipped:
                    // containsKey(null) is false here, and the else branch needs a non-null
                    // method.
                    if(acquirersByMethods.containsKey(pm)) {
                        acquirersByMethods.get(pm).put(po.getCode(), po.getAcquirerName());
                    } else if(pm != null) {
                        HashMap<String, String> acquirers = new HashMap<>();
                        acquirers.put(po.getCode(), po.getAcquirerName());
                        acquirersByMethods.put(pm, acquirers);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure discards the partial map, so the next call rebuilds it from scratch.
                acquirersByMethods = null;
            }
        }
        return acquirersByMethods;
    }

    private List<PaymentOption> paymentOptions;
    public List<PaymentOption> getPaymentOptions() {
        if (paymentOptions == null) {
            try {
                // A missing or null PaymentOptions key leaves the field null, so the method
                // returns null and runs this check again on every call.
                if(getJSON().has(Consts.PaymentOptions) && !getJSON().isNull(Consts.PaymentOptions)) {
                    JSONArray jsonOptions = getJSON().getJSONArray(Consts.PaymentOptions);
                    this.paymentOptions = new ArrayList<>(jsonOptions.length());
                    for (int i = 0; i < jsonOptions.length(); i++) {
                        this.paymentOptions.add(new PaymentOption(jsonOptions.getJSONObject(i)));
                    }
                }
            } catch (JSONException error) {
                // Only JSONException is caught here, and the list built so far is dropped.
                this.paymentOptions = null;
            }
        }
        return paymentOptions;
    }

    private ArrayList<LinkedCard> mLinkedCards;

    public ArrayList<LinkedCard> getLinkedCards() {
        if (mLinkedCards == null) {
            try {
                // No presence check: a missing LinkedCards key throws, the catch turns that into
                // null, and the next call tries again.
                JSONArray ja = getJSON().getJSONArray(Account.Consts.LinkedCards);
                int cnt = ja.length();
                mLinkedCards = new ArrayList<>(cnt);
                for (int i = 0; i < cnt; i++) {
                    mLinkedCards.add(new LinkedCard(ja.getJSONObject(i)));
                }
            } catch (Exception e) {
                mLinkedCards = null;
            }
        }

        return mLinkedCards;
    }


    /**
     * One entry of the PaymentOptions array: an input type id, an acquirer code and an acquirer
     * name. Unlike Account's text getters, these return null, not an empty string, for missing or
     * null keys.
     */
    public static class PaymentOption extends AbstractEntity {

        private static final long serialVersionUID = -683619597083571834L;

        private static class Consts {
            private static final String Id = "Id";
            private static final String Code = "AcquirerCode";
            private static final String AcquirerName = "AcquirerName";
        }

        public PaymentOption(JSONObject json) {
            super(json);
        }

        public PaymentInputType getInputType() {
            try {
                if(!getJSON().has(Consts.Id) || getJSON().isNull(Consts.Id)) return null;
                // The integer Id is converted by PaymentInputType.fromValue; any exception, such
                // as a non-integer Id, gives null.
                return PaymentInputType.fromValue(getJSON().getInt(Consts.Id));
            } catch (Exception e) {
                return null;
            }
        }

        public String getCode() {
            try {
                if(!getJSON().has(Consts.Code) || getJSON().isNull(Consts.Code)) return null;
                return getJSON().getString(Consts.Code);
            } catch (JSONException e) {
                return null;
            }
        }

        public String getAcquirerName() {
            try {
                if(!getJSON().has(Consts.AcquirerName) || getJSON().isNull(Consts.AcquirerName)) return null;
                return getJSON().getString(Consts.AcquirerName);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
