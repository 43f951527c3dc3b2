/*
 * Copies each received byte, in order, into the frame buffer of the given MagCardTrade; the state
 * argument is ignored.
 */
package com.gardazo.xpos;

public class TrackDataListener implements SerialPortConnector.DataListener{
    final MagCardTrade tt;
    public TrackDataListener(MagCardTrade tt) {
        this.tt = tt;
    }

    @Override
    public void onDataReceived(byte[] buffer, int size, int state) {
        for (int i = 0; i < size; i++) {
            tt.frameBuffer.addByte(buffer[i]);
        }
    }
}
