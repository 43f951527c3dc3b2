/*
 * Has no fields; its fixed serialVersionUID keeps the serialized form's version stable.
 */
package sr.pago.sdk.model;

import java.io.Serializable;

/**
 * A document of a completed transaction, as handed to services.PaymentListener.onPaymentSuccess.
 */
public class SPTransactionDocument implements Serializable {

    private static final long serialVersionUID = 1L;
}
