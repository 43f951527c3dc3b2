/*
 * Sorts raw server responses and passes the outcome to the Controller taken from the
 * ConnectionManager. Short or empty replies and fixed status strings are matched first and mapped
 * to controller calls or a ResponseType error. Hand-shake replies are parsed as plain JSON. Every
 * other reply is decrypted by the controller, classified by its "result" field and passed to
 * controller.handleDecrypt. The ConnectionManager's current post type chooses between the
 * hand-shake and decrypt paths and decides whether session and user ids are stored.
 */
package com.rennetix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler {

    private ConnectionManager connectionManager;
    String myType = null;
    /**
     * Last decrypted response as text; it is kept between calls, so handleResponse returns it
     * again for replies that decrypt nothing.
     */
    String JsonObjectString = null;
    private Controller controller;

    public ResponseHandler(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        controller = connectionManager.getController();
    }
    protected String handleResponse(String response) throws JSONException {
        TRACE.i("-------------"+response );
        ResponseType type = null;
        // Anything under three characters after trimming, such as "ok", counts as a server error:
        // the ERROR constant gets its flag and message before the controller sees it, and null is
        // returned.
        if (response == null || response.trim().equalsIgnoreCase("") || response.trim().length() < 3) {
            type = ResponseType.ERROR;
            type.setFailure(true);
            type.setMessage("Sorry server error.");
            handleResponse(type);
            return null;
        } else {
            // Plain-text status replies are compared exactly, so "Declined" or a trailing space
            // falls through to the later checks.
            if(response.equals("pinFailure"))
            {

                controller.sendOnlineFailure();

            }else if(response.equals("Processing..")){

                controller.setCommand("Processing..");

            }else if(response.equals("signatureRequired")){

                controller.showSignature("EMV");

            }else if(response.equals("declined"))
            {
                // The message comes from the JSON object last stored with
                // controller.setJsonObject, which this class does only for SIGN_IN replies;
                // getString throws JSONException out of handleResponse if that object has no
                // "message".
                controller.setObjectOfResultData(false,"MD23","Transaction Declined\n"+controller.getJsonObject().getString("message"),"NA","NA",controller.getJsonObject());
            } else if (response.equals("accountSelection")) {
                controller.accountView();
            } else if (response.contains("<html>") || response.contains("error") || response.equals("9999")) {
                type = ResponseType.ERROR;
                type.setFailure(true);
                type.setMessage("Sorry we are unable to process your request. Please contact paydesk");
                TRACE.i("inside <html>");
                handleResponse(type);
            }
            else if (response.equals("IDK")) {
                type = ResponseType.IDK;
                type.setFailure(true);
                controller.doHandShake();
            } else if(connectionManager.getCurrentPostType() == ConnectionManager.PostType.HAND_SHAKE) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String keyInfo = jsonObject.getString("DES3Key");
                    if (!keyInfo.equals("NA")) {
                        decryptHandShakeResponse(response, connectionManager.getCurrentPostType(), ResponseType.SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                else
                {
                    JsonObjectString=decryptResponse(response);
                }

        }
        // Every branch except the empty-reply one returns this field, and only the decrypt path
        // updates it.
        return JsonObjectString;
    }


    private void decryptHandShakeResponse(String response, ConnectionManager.PostType changeType, ResponseType type) {

        JSONObject jsonObject = controller.decryptHandShakeResponse(response);
        // A null result from the controller skips the device id, the result and the hand-shake
        // handling.
        if(jsonObject != null) {
            controller.setDeviceId(getJsonResponseString(jsonObject,"deviceId"));
            controller.setResult(getJsonResponseString(jsonObject, "result"));
            controller.handleHandShakeResponse(jsonObject,changeType,type);
        }
    }


    private String decryptResponse(String response) throws JSONException {
        JSONObject jsonObject = controller.decryptResponse(response);
        TRACE.i("jsonObject inside decryptResponse"+jsonObject.toString());
        // Session and user ids, and the object later read for "declined" replies, are kept only
        // for SIGN_IN; the string form in the next step is stored for all post types.
        if (connectionManager.getCurrentPostType() == ConnectionManager.PostType.SIGN_IN) {

            connectionManager.setSessionId(getJsonResponseString(jsonObject,"sessionId"));
            connectionManager.setUserId(getJsonResponseString(jsonObject,"userId"));
            controller.setJsonObject(jsonObject);
        }
        controller.setJSONObject(jsonObject.toString());
        handleDecryptResponse(jsonObject, connectionManager.getCurrentPostType());

        return jsonObject.toString();
    }

    /**
     * Returns null instead of throwing when the key is missing, so callers can get null ids,
     * results or messages.
     */
    String getJsonResponseString(JSONObject jsonObject, String value) {
        String temp = null;
        try {
            temp = jsonObject.getString(value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return temp;
    }

    private void handleDecryptResponse(JSONObject jsonObject, ConnectionManager.PostType currentPostType) throws JSONException {

        // ResponseType.getResponseType maps the "result" code to a constant; the switch then sets
        // failure and message on it, using the server's "message" only for ERROR and UNKNOWN.
        String responseType = getJsonResponseString(jsonObject, "result");
        ResponseType type = ResponseType.getResponseType(responseType);

        switch (type) {
            case ERROR:
                type.setFailure(true);
                type.setJsonObject(jsonObject);
                type.setMessage(getJsonResponseString(jsonObject, "message"));
                break;


            case IDK:
                break;

            case SI:
                type.setFailure(true);
                type.setMessage("Session expired");
                // A session-expired reply wipes the stored preferences and the transaction model
                // before the controller is told.
                controller.sharedpreferences.edit().clear().commit();
                controller.clearTransactionData();//Clear transaction model
                break;
            case UB:
                type.setFailure(true);
                type.setMessage("You are blocked");
                break;

            case IB:
                type.setFailure(true);
                type.setMessage("Your IP is blocked. Please contact PayDesk");
                break;

            case CP:
                type.setFailure(false);
                break;

            case SUCCESS:
                type.setFailure(false);
                type.setJsonObject(jsonObject);
                break;

            case AF:
                type.setFailure(true);
                type.setMessage("Please enter valid user ID or pin");
                break;

            case UNKNOWN:
                type.setFailure(true);
                type.setJsonObject(jsonObject);
                type.setMessage(getJsonResponseString(jsonObject, "message"));
                break;
            case DA:
                type.setFailure(false);
                type.setJsonObject(jsonObject);
                break;

            case DNA:
                type.setFailure(true);
                type.setMessage("Device not allowed. Please contact PayDesk");
                break;

            case DNR:
                type.setFailure(true);
                type.setMessage("Device not registered. Please contact PayDesk");
                break;
            case UROD:
                type.setFailure(true);
                type.setMessage("You are not registered to this device");
                break;

            default:
                break;
        }

        // Every case, including unmatched ones, ends here, so the controller receives the
        // classified type in each case.
        handleDecrypt(jsonObject, currentPostType, type);
    }

    private void handleDecrypt(JSONObject jsonObject, ConnectionManager.PostType changeType, ResponseType type) throws JSONException {

        controller.handleDecrypt(jsonObject,changeType,type);

    }

    private void handleResponse(ResponseType type) {
        controller.handleResponse(type);
    }

}
