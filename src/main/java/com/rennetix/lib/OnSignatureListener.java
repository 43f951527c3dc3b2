package com.rennetix.lib;

/**
 * The listener interface for receiving signature events.
 */
public interface OnSignatureListener {

    /**
     * Call back for the signature view.
     *
     * @param touched whether the signature view was touched
     */
    void onSignature(boolean touched);
}
