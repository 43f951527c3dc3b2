/*
 * Checks a CAPK record and, if it passes, packs its seven fields into one tagged hex string whose
 * bytes from f.a are stored in j.F. With j.f_2 set, the record goes through v.a to j.d_2.b
 * unchecked. Otherwise v.b must accept the format and v.c's result must equal capk.f_2 ignoring
 * case; either failure reports INPUT_INVALID with a message and leaves j.F as it was. On success
 * j.E is reset to 0 and handler.b() is called.
 */
package com.bbpos.bb03z;

final class JClosure100 implements Runnable {

    private j handler;
    private final c capk;


    JClosure100(j bb03zHandler, c capkData){
        this.handler = bb03zHandler;
        this.capk = capkData;
    }

    public final void run(){
        if(!handler.c()){
            return;
        }
        if(j.f_2){
            j.d_2.b(v.a(capk));
        }else{
            if(!v.b(capk)){
                handler.a(l.m.INPUT_INVALID, "Invalid input. CAPK format error");
            }else{
                if(!v.c(capk).equalsIgnoreCase(capk.f_2)){
                    handler.a(l.m.INPUT_INVALID, "Invalid input. CAPK checksum error");
                }else{
                    // Each field becomes its prefix, then c.a of its byte count, then its hex
                    // digits; fields are appended in the order a, b, c, d, g, e, f_2, so g comes
                    // before e.
                    String string = "";
                    String string2 = capk.a;
                    // An odd-length field gets a leading zero so it splits into whole bytes: "ABC"
                    // becomes "0ABC" and c.a receives 2.
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("DF824A").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.b;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("DF824B").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.c;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("9F22").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.d;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("DF824D").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.g;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("DF8250").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.e;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    string = new StringBuilder(String.valueOf(string)).append("DF824E").append(c.a(string2.length() / 2)).append(string2).toString();
                    string2 = capk.f_2;
                    if(string2.length() % 2 != 0){
                        string2 = new StringBuilder("0").append(string2).toString();
                    }
                    // j.F is replaced only after all seven fields are appended, and j.E is cleared
                    // right after, before handler.b() runs.
                    j.F = f.a( string = new StringBuilder(String.valueOf(string)).append("DF824F").append(c.a(string2.length() / 2)).append(string2).toString());
                    j.E = 0;
                    handler.b();
                }
            }
        }
    }
}
