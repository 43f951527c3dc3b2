/*
 * Base for API responses: keeps only the Result object of the response and reads the Error code
 * and message from it. isValid is true only when Error.Code is present and equals 0; a missing
 * code reads as -1.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity {
    private static final long serialVersionUID = -771842661237716091L;

    private static class Consts {
        private static final String Result = "Result";
        private static final String ErrorEntity = "Error";
        private static final String ErrorCode = "Code";
        private static final String ErrorMsg = "Message";
    }

    private static String MSG_SERVER_ERROR = "Connection error";

    public APIResult(JSONObject json) throws JSONException {
        // Throws JSONException when the response has no Result object, so no instance exists
        // without one.
        super(json.getJSONObject(Consts.Result));
    }

    public int getErrorCode() {
        try {
            return getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getErrorMessage() {
        try {
            if (getErrorCode() == 0) return "";
            if (getJSON().getJSONObject(Consts.ErrorEntity).isNull(Consts.ErrorMsg)) return "";
            return getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
        } catch (Exception e) {
            // Reached, for example, when Result has no Error object. The code is then -1, so the
            // message is just the connection-error text with no code suffix.
            return MSG_SERVER_ERROR + (getErrorCode() > 0 ? " (" + getErrorCode() + ")" : "");
        }
    }

    public boolean isValid() {
        return this.getErrorCode() == 0;
    }
}
