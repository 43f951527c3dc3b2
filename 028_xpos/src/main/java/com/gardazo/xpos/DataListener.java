/*
 * Callback interface that receives a range of bytes from a byte array.
 */
package com.gardazo.xpos;

public interface DataListener {
	public void onDataReceived(byte[] bt, int start, int count);
}
