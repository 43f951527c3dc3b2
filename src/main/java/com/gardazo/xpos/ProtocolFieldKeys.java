/*
 * Names the keys P2 to P21 as constants whose values equal their names; as interface fields they
 * are implicitly public, static and final.
 */
package com.gardazo.xpos;

public interface ProtocolFieldKeys {
    String KEY_P2 = "P2";
    String KEY_P3 = "P3";
    String KEY_P4 = "P4";
    String KEY_P5 = "P5";
    String KEY_P6 = "P6";
    String KEY_P7 = "P7";
    String KEY_P8 = "P8";
    String KEY_P9 = "P9";
    String KEY_P10 = "P10";
    String KEY_P11 = "P11";
    String KEY_P12 = "P12";
    String KEY_P13 = "P13";
    String KEY_P14 = "P14";
    String KEY_P15 = "P15";
    String KEY_P16 = "P16";
    String KEY_P17 = "P17";
    String KEY_P18 = "P18";
    String KEY_P19 = "P19";
    String KEY_P20 = "P20";
    String KEY_P21 = "P21";
}
