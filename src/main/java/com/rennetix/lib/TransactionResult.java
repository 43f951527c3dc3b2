package com.rennetix.lib;

/**
 * Receives the result of a transaction and the commands sent during it.
 **/
public interface TransactionResult {

    /**
     * Receives the result of the transaction.
     */
    void onResult(ResultData data);

    /**
     * Receives each command sent during the transaction.
     */
    void onCommand(String command);
}
