/*
 * After handler.c() passes, either forwards a table holding only checkCardMode SWIPE_OR_INSERT to
 * j.d_2.g when j.f_2 is set, or sends command 122 with just the byte a.g; refusal reports
 * DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure103 implements Runnable {

    private j handler;

    JClosure103(j bb03zHandler){
        this.handler = bb03zHandler;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            Hashtable hashTable = new Hashtable();
            hashTable.put("checkCardMode", com.bbpos.bbdevice001.e.d.SWIPE_OR_INSERT);
            j.d_2.g(hashTable);
            return;
        }
        j.s_2.a();
        if(!j.a(new e((byte) 122, new byte[]{a.g}))){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
