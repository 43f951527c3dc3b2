/*
 * Runnable that, once handler.c() allows it, either forwards apdu and apduLength in a Hashtable to
 * j.d_2.p when j.f_2 is set, or clears j.j_2 and sends command 120 holding a two-byte length then
 * the bytes f.a yields for apdu; a false result from j.a reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure10 implements Runnable {

    private final String apdu;
    private final int apduLength;
    private j handler;

    JClosure10(j bb03zHandler, String apdu, int i){
        this.handler = bb03zHandler;
        this.apdu = apdu;
        this.apduLength = i;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            Hashtable hashTable = new Hashtable();
            hashTable.put("apdu", apdu);
            hashTable.put("apduLength", apduLength);
            j.d_2.p(hashTable);
            return;
        }
        j.j_2 = false;
        j.s_2.a();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // High byte first: an apduLength of 300 gives 0x01 then 0x2C, and bits above sixteen are
        // dropped.
        bo.write((byte) (apduLength >> 8));
        bo.write((byte) apduLength);
        byte[] apduByteArray = f.a(apdu);
        bo.write(apduByteArray, 0, apduByteArray.length);

        if(!j.a(new e((byte) 120, bo.toByteArray()))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
