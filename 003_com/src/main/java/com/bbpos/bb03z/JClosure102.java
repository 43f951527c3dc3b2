/*
 * Wraps hexData behind the prefix DF24 and sends it as command 108 after the byte a.g, or hands
 * hexData to j.d_2.l when j.f_2 is set. Input that v.a rejects is reported as INPUT_INVALID
 * through j.c_3 rather than the handler, and nothing is sent.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure102 implements Runnable {

    private final String hexData;
    private j handler;

    JClosure102(j bb03zHandler, String string){
        this.handler = bb03zHandler;
        this.hexData = string;
    }

    public final void run(){
        byte[] arrByte;
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.l(hexData);
            return;
        }
        if(!v.a(hexData)){
            j.c_3.a(l.m.INPUT_INVALID, "");
            return;
        }
        String string4 = hexData;
        // Odd-length data gets a leading zero, so "ABC" is sent as "0ABC" with a byte count of 2.
        if(string4.length() % 2 != 0){
            string4 = new StringBuilder("0").append(string4).toString();
        }
        String string5 = new StringBuilder("DF24").append(c.a(string4.length() / 2)).append(string4).toString();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(a.g);
        arrByte = f.a(string5);
        bo.write(arrByte, 0, string5.length() / 2);
        j.s_2.a();
        if(!j.a(new e((byte) 108, bo.toByteArray()))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
