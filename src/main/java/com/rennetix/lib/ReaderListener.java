/*
 * Callbacks fired when a reader is plugged in or unplugged.
 */
package com.rennetix.lib;

public interface ReaderListener {
	void onReaderPlugIn();
	void onReaderPlugOut();
}
