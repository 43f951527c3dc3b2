/*
 * Adds nothing to PixzelleClass; only its type marks an item as a redeemed code.
 */
package sr.pago.sdk.object;

/**
 * A redeemed code as the server answers it (web service 66); its name is the code.
 */
public class Code extends PixzelleClass {

    private static final long serialVersionUID = 1L;
}
