/*
 * Sends command 6 with one byte equal to value plus one, or passes value unchanged to j.d_2.c when
 * j.f_2 is set; refusal reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure109 implements Runnable {

    private final int value;
    private j handler;

    JClosure109(j bb03zHandler, int i_1){
        this.handler = bb03zHandler;
        this.value = i_1;
    }

    public final void run(){
        byte[] arrByte;
        boolean bl2;
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.c(value);
        }else{
            arrByte = new byte[1];
            // The cast keeps eight bits: value 0 sends 1, and value 255 wraps to 0.
            arrByte[0] = (byte)(value + 1);
            e command = new e((byte) 6, arrByte);
            bl2 = j.a(command);
            if(!bl2){
                handler.a(l.m.DEVICE_BUSY, "");
            }
        }
    }
}
