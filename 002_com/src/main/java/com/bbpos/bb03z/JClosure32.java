/*
 * Starts AudioConfig when run; the controller argument is accepted but not stored.
 */
package com.bbpos.bb03z;

final class JClosure32 implements Runnable{
JClosure32(DeviceController deviceController){
}

@Override
public final void run() {
    AudioConfig.start();
}
}
