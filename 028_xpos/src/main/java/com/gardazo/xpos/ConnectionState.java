/*
 * Three connection states: unknown, disconnecting, or disconnected.
 */
package com.gardazo.xpos;

enum ConnectionState {
	UNKNOW, DISCONNECTING, DISCONNECTED
}
