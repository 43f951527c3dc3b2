/*
 * Sends hexData as command 120 after setting j.j_2 to true, with two zero bytes where JClosure10
 * puts the length; with j.f_2 set it reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure11 implements Runnable {

    private final String hexData;
    private j handler;

    JClosure11(j bb03zHandler, String string){
        this.handler = bb03zHandler;
        this.hexData = string;
    }

    public final void run(){
        byte[] arrByte;

        if(!handler.c()){
            return;
        }
        if(j.f_2){
            handler.a(l.m.CMD_NOT_AVAILABLE, "");
            return;
        }
        // Set before j.a is tried, so j.j_2 stays true even when DEVICE_BUSY is reported.
        j.j_2 = true;
        j.s_2.a();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(0);
        bo.write(0);
        arrByte = f.a(hexData);
        bo.write(arrByte, 0, arrByte.length);
        if(!j.a(new e((byte) 120, bo.toByteArray()))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
