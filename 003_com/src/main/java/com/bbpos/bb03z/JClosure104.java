/*
 * Sends command 122 with a value and optional order data, or forwards the supplied options as a
 * Hashtable to j.d_2.g when j.f_2 is set. The command path encodes only value, orderID and
 * randomNumber after a.g; the card mode, timeout, key and amount fields reach only the forwarded
 * table. A false result from j.a reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure104 implements Runnable {

    private final com.bbpos.bbdevice001.e.d checkCardMode;
    private final String checkCardTimeout;
    private final String orderID;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;
    private final int value;
    private j handler;

    JClosure104(j bb03zHandler,
          com.bbpos.bbdevice001.e.d iCheckCardMode,
          java.lang.String string,
          java.lang.String string2,
          java.lang.String string3,
          java.lang.String string4,
          java.lang.String string5,
          java.lang.String string6,
          java.lang.String string7,
          int i
    ){
        this.handler = bb03zHandler;
        this.checkCardMode = iCheckCardMode;
        this.checkCardTimeout = string;
        this.orderID = string2;
        this.randomNumber =string3;
        this.encPinKey = string4;
        this.encDataKey = string5;
        this.encMacKey = string6;
        this.amount = string7;
        this.value = i;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            Hashtable hashTable = new Hashtable();
            // Hashtable rejects null values, so each field is added only when present, and absent
            // ones are left out of the table rather than sent as empty.
            if(checkCardMode != null){
                hashTable.put("checkCardMode", checkCardMode);
            }
            if(checkCardTimeout != null){
                hashTable.put("checkCardTimeout", checkCardTimeout);
            }
            if(orderID != null){
                hashTable.put("orderID", orderID);
            }
            if(randomNumber != null){
                hashTable.put("randomNumber", randomNumber);
            }
            if(encPinKey != null){
                hashTable.put("encPinKey", encPinKey);
            }
            if(encDataKey != null){
                hashTable.put("encDataKey", encDataKey);
            }
            if(encMacKey != null){
                hashTable.put("encMacKey", encMacKey);
            }
            if(amount != null){
                hashTable.put("amount", amount);
            }
            j.d_2.g(hashTable);

        }else{
            j.s_2.a();

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write(a.g);
            // value goes out as two bytes, high first: 90 gives 0x00 then 0x5A, and bits above
            // sixteen are dropped.
            bo.write( (byte)(value >> 8) );
            bo.write( (byte)value );

            // Each optional hex string is sent as a one-byte length and its bytes, or as a lone
            // zero byte when null so the field reads as empty; bo.write keeps only the low eight
            // bits of the length.
            if(orderID != null){
                byte[] orderArr = f.a(orderID);
                bo.write(orderArr.length);
                bo.write(orderArr, 0, orderArr.length);
            }else{
                bo.write(0);
            }
            if(randomNumber != null){
                byte[] randomNumberArr = f.a(randomNumber);
                bo.write(randomNumberArr.length);
                bo.write(randomNumberArr, 0, randomNumberArr.length);
            }else{
                bo.write(0);
            }
            if(!j.a(new e((byte) 122, bo.toByteArray()))){
                handler.a(l.m.DEVICE_BUSY, "");
            }
        }
    }
}
