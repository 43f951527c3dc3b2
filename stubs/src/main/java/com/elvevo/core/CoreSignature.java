/* Stand-in for the host payment framework ("elvevo core"): the cardholder's signature as the host captured it. */
package com.elvevo.core;

public class CoreSignature {
    private final byte[] image;

    public CoreSignature(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
