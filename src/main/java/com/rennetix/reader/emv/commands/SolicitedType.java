/*
 * The three commands that expect an answer: start, continue and abort a transaction.
 */
package com.rennetix.reader.emv.commands;

/**
 * Commands the terminal sends to the reader and awaits an answer to.
 */
public enum SolicitedType {
    START_TRANSACTION, CONTINUE_TRANSACTION, ABORT
}
