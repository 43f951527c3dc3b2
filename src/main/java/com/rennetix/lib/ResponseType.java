/*
 * Each constant is one shared object, so a flag, message or reply set on it is seen by every later
 * user of that constant until it is set again. A result text that matches no constant name maps to
 * UNKNOWN.
 */
package com.rennetix.lib;

import org.json.JSONObject;

/**
 * Result codes of the payment server ("result" of a reply), with the failure flag, message and
 * reply the handler attaches to them.
 */
public enum ResponseType {
    ERROR, IDK, SI, UB, IB, CP, SUCCESS, AF, UNKNOWN, DA, DNA, DNR, UROD;

    private boolean failure;
    private String message;
    private JSONObject jsonObject;

    /**
     * Compares the text with every constant's name, ignoring case, so "success" gives SUCCESS. A
     * null or unmatched text gives UNKNOWN.
     */
    public static ResponseType getResponseType(String result) {
        if (result != null) {
            for (ResponseType type : values()) {
                if (type.name().equalsIgnoreCase(result)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
