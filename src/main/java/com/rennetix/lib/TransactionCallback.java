/*
 * Declares what a host supplies: initialisation with ksn, encode and a TransactionResult listener,
 * transaction processing, metadata lookup and signature view setup.
 */
package com.rennetix.lib;

import android.widget.FrameLayout;

public interface TransactionCallback {

    void initialise(String ksn, String encode, TransactionResult transactionResult);
    ResultData processTransaction(String type, Double amount, Double cashbackAmount, String currencyCode);
    String getMetaData(String data);
    void initializeSignatureView(final FrameLayout frmLayout, String mId, String tId);
}
