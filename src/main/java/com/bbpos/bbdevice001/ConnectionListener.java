/*
 * Callbacks for a connection being established, lost, or failing with a message.
 */
package com.bbpos.bbdevice001;

interface ConnectionListener {
	void onConnected();
	void onDisconnected();
	void onError(String message);
}
