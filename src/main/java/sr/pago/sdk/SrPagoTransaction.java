/*
 * Carries no fields; only its serialVersionUID is fixed, which keeps the serialized form's version
 * stable.
 */
package sr.pago.sdk;

import java.io.Serializable;

/**
 * A completed transaction as handed to services.PaymentListener.onPaymentSuccess.
 */
public class SrPagoTransaction implements Serializable {

    private static final long serialVersionUID = 1L;
}
