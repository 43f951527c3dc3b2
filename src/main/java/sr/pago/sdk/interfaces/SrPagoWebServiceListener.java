package sr.pago.sdk.interfaces;

/**
 * Common parent of the listeners that receive the answer of a web service.
 */
public interface SrPagoWebServiceListener {
}
