/*
 * Starts or continues a transaction either by forwarding options to j.d_2.r or by sending a
 * command whose layout depends on j.e_3. With j.f_2 set, mode and checkCardMode are mapped through
 * v.a, non-null strings and six named encryptedTags entries are copied, and a pending transaction
 * held in j.C, j.B, j.z and j.A is added and then cleared. Otherwise a.g and a mode byte open the
 * payload, and the sign of j.access$7000 for j.e_3 against three constants picks one of four
 * layouts, sent as command -122 or -121.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure108 implements Runnable {

    private final l.g mode;
    private final l.c checkCardMode;
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    private final String orderID;
    private final String randomNumber;
    private final Object enableDisplayText;
    /**
     * Must not be null on the forwarding path, since containsKey is called on it directly.
     */
    private final Hashtable encryptedTags;
    /**
     * May be null; in every layout null selects command -122, while non-null data selects -121
     * except in the first range, which sends -122 either way.
     */
    private final byte[] onlineData;
    /**
     * value1 to value5 are written only when value1 is not negative, each as two bytes; a negative
     * value1 drops all five.
     */
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;
    private final int value5;

    private j handler;

    JClosure108(j bb03zHandler,
          l.g iMode,
          l.c iCheckCardMode,
          String string_1,
          String string_2,
          String string_3,
          String string_4,
          String string_5,
          String string_6,
          String string_7,
          String string_8,
          String string_9,
          Object object,
          Hashtable hashTable,
          byte[] arrByte,
          int i_1,
          int i_2,
          int i_3,
          int i_4,
          int i_5
    ){
        this.handler = bb03zHandler;
        this.mode = iMode;
        this.checkCardMode = iCheckCardMode;
        this.terminalTime = string_1;
        this.checkCardTimeout = string_2;
        this.setAmountTimeout = string_3;
        this.selectApplicationTimeout = string_4;
        this.finalConfirmTimeout = string_5;
        this.onlineProcessTimeout = string_6;
        this.pinEntryTimeout = string_7;
        this.orderID = string_8;
        this.randomNumber = string_9;
        this.enableDisplayText = object;
        this.encryptedTags = hashTable;
        this.onlineData = arrByte;
        this.value1 = i_1;
        this.value2 = i_2;
        this.value3 = i_3;
        this.value4 = i_4;
        this.value5 = i_5;
    }

    public final void run(){
        byte[] arrByte;
        Hashtable hashTable;
        e ef;
        boolean bl2;
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            hashTable = new Hashtable();
            // v.a may yield null for a value it does not map; such options are left out, as
            // Hashtable refuses nulls.
            com.bbpos.bbdevice001.e.i emvOption = v.a(mode);
            if(emvOption != null){
                hashTable.put("emvOption", emvOption);
            }
            com.bbpos.bbdevice001.e.d iCheckCardMode = v.a(checkCardMode);
            if(iCheckCardMode != null){
                hashTable.put("checkCardMode", iCheckCardMode);
            }
            if(terminalTime != null){
                hashTable.put("terminalTime", terminalTime);
            }
            if(checkCardTimeout != null){
                hashTable.put("checkCardTimeout", checkCardTimeout);
            }
            if(setAmountTimeout != null){
                hashTable.put("setAmountTimeout", setAmountTimeout);
            }
            if(selectApplicationTimeout != null){
                hashTable.put("selectApplicationTimeout", selectApplicationTimeout);
            }
            if(finalConfirmTimeout != null){
                hashTable.put("finalConfirmTimeout", finalConfirmTimeout);
            }
            if(onlineProcessTimeout != null){
                hashTable.put("onlineProcessTimeout", onlineProcessTimeout);
            }
            if(pinEntryTimeout != null){
                hashTable.put("pinEntryTimeout", pinEntryTimeout);
            }
            if(orderID != null){
                hashTable.put("orderID", orderID);
            }
            if(randomNumber != null){
                hashTable.put("randomNumber", randomNumber);
            }
            if(enableDisplayText != null){
                hashTable.put("enableDisplayText", enableDisplayText);
            }
            // A transaction set in j.C must map to a type; if v.a returns null, INPUT_INVALID is
            // reported and nothing is forwarded.
            if(j.C != null){
                com.bbpos.bbdevice001.e.ac type = v.a(j.C);
                if(type == null){
                    handler.a(l.m.INPUT_INVALID, "");
                    return;
                }else{
                    hashTable.put("transactionType", type);
                    hashTable.put("currencyCode", j.B);
                    hashTable.put("amount", j.z);
                    hashTable.put("cashbackAmount", j.A);
                    // Only after copying are the stored amounts reset: z and A to "0", B to empty,
                    // and access$5500 is passed null.
                    j.z = "0";
                    j.A = "0";
                    j.access$5500(null);
                    j.B = "";
                }
            }

            // Only these six keys are taken from encryptedTags; any other entry is ignored.
            if(encryptedTags.containsKey("encOnlineMessageTags")){
                hashTable.put("encOnlineMessageTags", encryptedTags.get("encOnlineMessageTags"));
            }
            if(encryptedTags.containsKey("encBatchDataTags")){
                hashTable.put("encBatchDataTags", encryptedTags.get("encBatchDataTags"));
            }
            if(encryptedTags.containsKey("encReversalDataTags")){
                hashTable.put("encReversalDataTags", encryptedTags.get("encReversalDataTags"));
            }
            if(encryptedTags.containsKey("encPinKey")){
                hashTable.put("encPinKey", encryptedTags.get("encPinKey"));
            }
            if(encryptedTags.containsKey("encDataKey")){
                hashTable.put("encDataKey", encryptedTags.get("encDataKey"));
            }
            if(encryptedTags.containsKey("encMacKey")){
                hashTable.put("encMacKey", encryptedTags.get("encMacKey"));
            }
            // The forwarding path ends here without a command, so j.s_2.a() is not called for it.
            j.d_2.r(hashTable);
            return;
        }
        // j.s_2.a() runs before any layout is chosen, so it also runs when UNKNOWN is reported.
        j.s_2.a();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(a.g);
        // The second byte is 0 for START and 1 for every other mode, null included.
        if(mode == l.g.START){
            bo.write(0);
        }else{
            bo.write(1);
        }

        // Each branch calls j.access$7000 with j.e_3 and one constant and tests the sign: below
        // 070963, at or above 070963 but below 070B61, at or above 070B61 but below 070B63, and at
        // or above 070B63. This first range passes onlineData to access$7100 and sends only the
        // two opening bytes.
        if(j.access$7000(j.e_3, f.a("070963")) < 0){
            j.access$7100(onlineData);
            ef = new e((byte) -122, bo.toByteArray());
            bl2 = j.a(ef);


        }else if(j.access$7000(j.e_3, f.a("070963")) >= 0 && j.access$7000(j.e_3, f.a("070B61")) < 0){
            // Without onlineData the two opening bytes go out as -122, and unlike the later ranges
            // access$7100 is not called.
            if(onlineData == null){
                ef = new e((byte) -122, bo.toByteArray());
                bl2 = j.a(ef);
            }else{
                // With onlineData the payload becomes the opening bytes, onlineData, then a flag:
                // 1 followed by the bytes from j.a() when j.C is set, else 0.
                bo.write(onlineData, 0, onlineData.length);
                if(j.C != null){
                    bo.write(1);
                    // j.a() is read before z, A and B are reset and access$5800 is passed false,
                    // so any of those fields it uses still hold their values.
                    arrByte = j.a();
                    bo.write(arrByte, 0, arrByte.length);
                    j.z = "0";
                    j.A = "0";
                    j.access$5500(null);
                    j.B = "";
                    j.access$5800(false);
                }else{
                    bo.write(0);
                }
                ef = new e((byte) -121, bo.toByteArray());
                bl2 = j.a(ef);
            }


        }else if(j.access$7000(j.e_3, f.a("070B61")) >= 0 && j.access$7000(j.e_3, f.a("070B63")) < 0){
            if(onlineData == null){
                // onlineData is null here, so access$7100 receives null.
                j.access$7100(onlineData);
                ef = new e((byte) -122, bo.toByteArray());
                bl2 = j.a(ef);
            }else{
                bo.write(onlineData, 0, onlineData.length);
                if(j.C != null){
                    bo.write(1);
                    arrByte = j.a();
                    bo.write(arrByte, 0, arrByte.length);
                    j.z = "0";
                    j.A = "0";
                    j.access$5500(null);
                    j.B = "";
                    j.access$5800(false);
                }else{
                    bo.write(0);
                }
                // From this range on, the five values follow when value1 is not negative: 1000 is
                // written as 0x03, 0xE8, and the block adds ten bytes.
                if(value1 >= 0){
                    bo.write((value1 >> 8) & 0xff);
                    bo.write(value1 & 0xff);
                    bo.write((value2 >> 8) & 0xff);
                    bo.write(value2 & 0xff);
                    bo.write((value3 >> 8) & 0xff);
                    bo.write(value3 & 0xff);
                    bo.write((value4 >> 8) & 0xff);
                    bo.write(value4 & 0xff);
                    bo.write((value5 >> 8) & 0xff);
                    bo.write(value5 & 0xff);
                }

                ef = new e((byte) -121, bo.toByteArray());
                bl2 = j.a(ef);
            }

        }else if(j.access$7000(j.e_3, f.a("070B63")) >= 0){
            // In the last range the -122 payload also carries the values, orderID and
            // randomNumber, each string as a one-byte length and its bytes or a single 0 when
            // null.
            if(onlineData == null){
                j.access$7100(onlineData);
                if(value1 >= 0){
                    bo.write((value1 >> 8) & 0xff);
                    bo.write(value1 & 0xff);
                    bo.write((value2 >> 8) & 0xff);
                    bo.write(value2 & 0xff);
                    bo.write((value3 >> 8) & 0xff);
                    bo.write(value3 & 0xff);
                    bo.write((value4 >> 8) & 0xff);
                    bo.write(value4 & 0xff);
                    bo.write((value5 >> 8) & 0xff);
                    bo.write(value5 & 0xff);
                }
                if(orderID != null){
                    byte[] orderIdArr = f.a(orderID);
                    bo.write(orderIdArr.length);
                    bo.write(orderIdArr, 0, orderIdArr.length);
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
                ef = new e((byte) -122, bo.toByteArray());
                bl2 = j.a(ef);
            }else{
                bo.write(onlineData, 0, onlineData.length);
                if(j.C != null){
                    bo.write(1);
                    arrByte = j.a();
                    bo.write(arrByte, 0, arrByte.length);
                    j.z = "0";
                    j.A = "0";
                    j.access$5500(null);
                    j.B = "";
                    j.access$5800(false);
                }else{
                    bo.write(0);
                }

                // An extra zero byte follows the flag only in this layout, ahead of the values,
                // orderID and randomNumber.
                bo.write(0);

                if(value1 >= 0){
                    bo.write((value1 >> 8) & 0xff);
                    bo.write(value1 & 0xff);
                    bo.write((value2 >> 8) & 0xff);
                    bo.write(value2 & 0xff);
                    bo.write((value3 >> 8) & 0xff);
                    bo.write(value3 & 0xff);
                    bo.write((value4 >> 8) & 0xff);
                    bo.write(value4 & 0xff);
                    bo.write((value5 >> 8) & 0xff);
                    bo.write(value5 & 0xff);
                }
                if(orderID != null){
                    byte[] orderIdArr = f.a(orderID);
                    bo.write(orderIdArr.length);
                    bo.write(orderIdArr, 0, orderIdArr.length);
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
                ef = new e((byte) -121, bo.toByteArray());
                bl2 = j.a(ef);
            }

        }else{
            // A j.access$7000 result that passes none of the four tests reports UNKNOWN and sends
            // nothing.
            handler.a(l.m.UNKNOWN, "");
            return;
        }
        // Every branch that reaches here has set bl2; false means j.a did not take the command,
        // reported as DEVICE_BUSY.
        if(!bl2){
            handler.a(l.m.DEVICE_BUSY, "");
        }
    }
}
