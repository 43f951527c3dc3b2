/*
 * Passes an integer code and two strings, in constructor order, to the listener's onGetPosComm
 * when run. The order matters because both strings have the same type and cannot be told apart by
 * the compiler.
 */
package com.gardazo.xpos;

class PosCommNotifier implements Runnable {
    PosCommNotifier(
            final QPOSService service,int comtype, String s1, String s2) {
        this.service = service;
		this.code = comtype;
		this.first = s1;
		this.second = s2;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onGetPosComm( code, first, second);
        }
    }
    
    final QPOSService service;
    private final String first;
    private final String second;
    private final int code;
}
