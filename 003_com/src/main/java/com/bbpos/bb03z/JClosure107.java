/*
 * Sends command 64 made of a.g, firstByte, the bytes of first, secondByte and the bytes of second,
 * in that order, or forwards params unchanged to j.d_2.k when j.f_2 is set. The hex strings are
 * used only on the command path and params only on the forwarded one.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure107 implements Runnable {

    private final Hashtable params;

    private final String first;
    private final String second;
    private final int firstByte;
    private final int secondByte;

    private j handler;

    JClosure107(j bb03zHandler,
          Hashtable hashtable,
          String hexData1,
          String hexData2,
          int byte1,
          int byte2
    ){
        this.handler = bb03zHandler;
        this.params = hashtable;
        this.first = hexData1;
        this.second = hexData2;
        this.firstByte = byte1;
        this.secondByte = byte2;
    }

    public final void run(){
        byte[] data1, data2;
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.k(params);

        }else{
            data1 = f.a(first);
            data2 = f.a(second);
            j.s_2.a();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write(a.g);
            // bo.write(int) keeps the low eight bits, so firstByte and secondByte each go out as
            // one byte: 258 would be sent as 0x02.
            bo.write(firstByte);
            bo.write(data1, 0, data1.length);
            bo.write(secondByte);
            bo.write(data2, 0, data2.length);
            if(!j.a(new e((byte) 64, bo.toByteArray()))){
                handler.a(l.m.DEVICE_BUSY, "");
            }
        }
    }
}
