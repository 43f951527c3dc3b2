/*
 * Gets either the Code on success, or a message and an error text on failure.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.object.Code;

/**
 * Result of CodeRedeemerService.redeemCode: the redeemed code, or the server's message and error.
 */
public interface OnCodeRedeemListener {

    void onSuccess(Code code);

    void onError(String message, String error);
}
