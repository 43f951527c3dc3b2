package com.rennetix.lib;

/**
 * The screen that shows a card transaction in progress.
 */
public interface CardTransactionActivity {
}
