/*
 * Payment callback contract extending the web-service listener with a success call that carries
 * the transaction and its documents, plus a finish call.
 */
package sr.pago.sdk.services;

import java.util.List;

import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.SrPagoWebServiceListener;
import sr.pago.sdk.model.SPTransactionDocument;

public interface PaymentListener extends SrPagoWebServiceListener {

    void onPaymentSuccess(SrPagoTransaction mTransaction, List<SPTransactionDocument> lstTransactionDocuments);

    void onFinishTransaction();

}
