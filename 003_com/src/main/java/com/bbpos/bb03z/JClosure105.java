/*
 * After handler.c() passes, calls j.d_2.C() when j.f_2 is set, else sends command 126 with the
 * single byte a.g; refusal reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure105 implements Runnable {

    private j handler;

    JClosure105(j bb03zHandler){
        this.handler = bb03zHandler;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.C();
            return;
        }

        j.s_2.a();
        if(!j.a(new e((byte) 126, new byte[]{a.g}))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
