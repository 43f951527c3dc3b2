/*
 * Receives the outcome of one call on the main thread. onError's response is a raw type, so its
 * items are untyped.
 */
package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

/**
 * Answer of ServiceCore.executeService, on the main thread. Both ints are the web service number.
 */
public interface WebServiceListener<T> {

    void onSuccess(int operation, SPResponse<T> response, int requestCode);

    void onError(int operation, SPResponse response, int requestCode);
}
