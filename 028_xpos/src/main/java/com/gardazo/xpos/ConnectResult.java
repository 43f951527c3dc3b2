/*
 * Outcomes of a connection attempt: none yet, in progress, failed, or succeeded.
 */
package com.gardazo.xpos;

enum ConnectResult{
 noconnect,connecting,fail,success
}
