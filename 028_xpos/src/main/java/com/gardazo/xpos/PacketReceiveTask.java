/*
 * Reads one packet from the APDU channel into its receivedPacket field and then sets packetReady.
 * If reading throws, packetReady is left unchanged and the error is only logged.
 */
package com.gardazo.xpos;

class PacketReceiveTask implements Runnable {
    final ApduChannel owner;
    PacketReceiveTask(final ApduChannel trader) {
        owner = trader;
    }

    @Override
    public void run() {
        try {

            // Receive embedded data
            owner.receivedPacket = ApduChannel.readPacket(owner);
            owner.packetReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            PosLog.logDebug("Vpos: receivePacket Exception");
        }

    }
}
