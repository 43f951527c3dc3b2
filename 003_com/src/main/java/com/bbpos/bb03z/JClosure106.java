/*
 * Sends the next entry of j.m_2 as command 118 without checking j.f_2: each run takes the entry at
 * j.J and then advances j.J, so repeated runs walk the array in order.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure106 implements Runnable {

    private j handler;

    JClosure106(j bb03zHandler){
        this.handler = bb03zHandler;
    }

    public final void run(){
        byte[] tlvCMD;
        if(!handler.c()){
            return;
        }
        j.s_2.a();

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        tlvCMD = f.a(j.m_2[j.J]);
        j.J = j.J + 1;
        bo.write(a.g);
        bo.write(27);
        bo.write(255);
        bo.write(0);
        bo.write(0);
        // Entry length in two bytes, high first: a 300-byte entry gives 0x01, 0x2C.
        bo.write(tlvCMD.length >> 8 & 255);
        bo.write(tlvCMD.length & 255);
        bo.write(tlvCMD, 0, tlvCMD.length);

        if(!j.a(new e((byte) 118, bo.toByteArray()))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
