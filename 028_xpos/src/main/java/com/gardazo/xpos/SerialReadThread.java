/*
 * Reads the owner's serial input stream in 64-byte chunks and forwards each non-empty read, with
 * its size and the owner's counter, to the data listener. The loop ends on interrupt, on a null
 * stream, or on an IOException.
 */
package com.gardazo.xpos;

import java.io.IOException;

class SerialReadThread extends Thread {
    final SerialPortConnector owner;
    SerialReadThread(final SerialPortConnector owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        super.run();
        while(true){

            try {

                if(this.isInterrupted()){
                    return;
                }

                // A new buffer is allocated for each read, so a listener may keep the array it is
                // handed.
                byte[] buffer = new byte[64];
                int size;

                if(owner.inputStream!=null)
                    size = owner.inputStream.read(buffer); // Note: This method blocks until some bytes are read.
                else
                    return;

                // A read of -1 at end of stream is not positive, so it is skipped the same way as
                // a zero-length read.
                if (size > 0) {
                    if(owner.dataListener!=null)
                        owner.dataListener.onDataReceived(buffer, size,owner.counter);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
