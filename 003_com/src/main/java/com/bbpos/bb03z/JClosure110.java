/*
 * After handler.c() passes, calls j.d_2.F() when j.f_2 is set, else sends command 6 with one zero
 * byte, as a new byte[1] starts at zero; refusal reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure110 implements Runnable {

    private j handler;

    JClosure110(j bb03zHandler){
        this.handler = bb03zHandler;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.F();
            return;
        } else{
            if(!j.a(new e((byte) 6, new byte[1]))){
                handler.a(l.m.DEVICE_BUSY, "");
            }
        }
    }
}
