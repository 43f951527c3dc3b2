/*
 * Holds the integer result codes the SDK reports, each constant's value matching the digits in its
 * name. Here they are plain values only; nothing in this class maps them to meanings or messages.
 * As compile-time constants they are inlined into the code that reads them, so changing a value
 * here needs that code recompiled too.
 */
package com.gardazo.xpos;

public class ResultCodes {


    /**
     * Protected keeps these within the package and its subclasses, so a caller outside sees none
     * of them by name except CODE_30008.
     */
    protected static final int CODE_30001 = 30001;
    protected static final int CODE_30002 = 30002;
    protected static final int CODE_30003 = 30003;
    protected static final int CODE_30004 = 30004;
    protected static final int CODE_30005 = 30005;
    protected static final int CODE_30006 = 30006;
    protected static final int CODE_30007 = 30007;
    /**
     * The one public code, so the only one an application outside the package can compare a result
     * against by name.
     */
    public static final int CODE_30008 = 30008;
    protected static final int CODE_30009 = 30009;
    /**
     * The sequence goes from 30009 straight to 30011; no constant here has the value 30010.
     */
    protected static final int CODE_30011 = 30011;
    protected static final int CODE_30012 = 30012;
    protected static final int CODE_30013 = 30013;
    protected static final int CODE_30014 = 30014;
    protected static final int CODE_30015 = 30015;
    protected static final int CODE_30016 = 30016;
    protected static final int CODE_30017 = 30017;
    protected static final int CODE_30018 = 30018;
    protected static final int CODE_30019 = 30019;
    protected static final int CODE_30020 = 30020;
    protected static final int CODE_30021 = 30021;
    protected static final int CODE_30022 = 30022;
    protected static final int CODE_30023 = 30023;
    protected static final int CODE_30024 = 30024;
    protected static final int CODE_30025 = 30025;
    protected static final int CODE_30026 = 30026;
    protected static final int CODE_30027 = 30027;
    protected static final int CODE_30028 = 30028;
    protected static final int CODE_30029 = 30029;
    protected static final int CODE_30030 = 30030;
    protected static final int CODE_30031 = 30031;
    protected static final int CODE_30032 = 30032;

    protected static final int CODE_30033 = 30033;
    protected static final int CODE_30034 = 30034;
    protected static final int CODE_30035 = 30035;
    protected static final int CODE_30036 = 30036;
    protected static final int CODE_30037 = 30037;
    protected static final int CODE_30038 = 30038;
    protected static final int CODE_30039 = 30039;
    protected static final int CODE_30040 = 30040;
    protected static final int CODE_30041 = 30041;
    protected static final int CODE_30042 = 30042;
    protected static final int CODE_30043 = 30043;

    protected static final int CODE_30044 = 30044;
    protected static final int CODE_30045 = 30045;
    protected static final int CODE_30046 = 30046;
    protected static final int CODE_30047 = 30047;
    protected static final int CODE_30048 = 30048;
    protected static final int CODE_30049 = 30049;
    protected static final int CODE_30050 = 30050;
    protected static final int CODE_30051 = 30051;
    protected static final int CODE_30052 = 30052;
    protected static final int CODE_30053 = 30053;
    protected static final int CODE_30054 = 30054;
    protected static final int CODE_30055 = 30055;
    protected static final int CODE_30056 = 30056;
    protected static final int CODE_30057 = 30057;
    protected static final int CODE_30058 = 30058;
    protected static final int CODE_30059 = 30059;
    protected static final int CODE_30060 = 30060;
    protected static final int CODE_30061 = 30061;
    protected static final int CODE_30062 = 30062;
    protected static final int CODE_30063 = 30063;


    protected static final int CODE_30064 = 30064;
    protected static final int CODE_30065 = 30065;

    protected static final int CODE_30066 = 30066;
    protected static final int CODE_30067 = 30067;
    protected static final int CODE_30068 = 30068;
    protected static final int CODE_30069 = 30069;
    protected static final int CODE_30070 = 30070;
    protected static final int CODE_30071 = 30071;
    protected static final int CODE_30072 = 30072;
    protected static final int CODE_30073 = 30073;
    protected static final int CODE_30074 = 30074;
    protected static final int CODE_30075 = 30075;
    protected static final int CODE_30076 = 30076;

    /**
     * These six carry six-digit values, 300077 to 300082, so a test that a code lies between 30001
     * and 30076 does not cover them; match them as exact values.
     */
    protected static final int CODE_300077 = 300077;
    protected static final int CODE_300078 = 300078;
    protected static final int CODE_300079 = 300079;
    protected static final int CODE_300080 = 300080;
    protected static final int CODE_300081 = 300081;
    protected static final int CODE_300082 = 300082;

}
