/*
 * Fixed once built: the constructor sets all four fields and there are no setters. Failures have
 * null items, while a success may carry an empty list, so null items, not an empty list, mark an
 * error.
 */
package sr.pago.sdk.model;

import java.util.List;

/**
 * What a web service answered: its items on success; its code, message and error otherwise.
 */
public class SPResponse<T> {

    private final String code;
    private final String message;
    private final String error;
    private final List<T> items;

    public SPResponse(String code, String message, String error, List<T> items) {
        this.code = code;
        this.message = message;
        this.error = error;
        this.items = items;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public List<T> getItems() {
        return items;
    }
}
