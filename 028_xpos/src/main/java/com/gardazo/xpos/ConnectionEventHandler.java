/*
 * Appends bytes received on the two-mode Bluetooth link to the owner's shared buffer. Once the
 * owner reports a complete packet, it clears the stop flag and processes the trade.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.bluetooth2mode.BluetoothConnService.ConnectionListener;

class ConnectionEventHandler implements ConnectionListener {
    final BluetoothTwoModeConnection owner;
    ConnectionEventHandler(final BluetoothTwoModeConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onBytesReceived(byte[] data, int size) {
        // A chunk that would push the buffer past 10240 bytes is dropped whole. For example, with
        // 10000 bytes buffered, a 300-byte chunk is discarded.
        if (owner.bufferLength + size <= 10240 ) {
            System.arraycopy(data, 0, owner.buffer, owner.bufferLength, size);
            owner.bufferLength += size;
            PosLog.logDebug("MESSAGE_READ" + owner.bufferLength);
            if (owner.isPacketComplete()) {
                owner.setStopFlag(false);
                owner.processTrade();
            }
        }
    }
}
