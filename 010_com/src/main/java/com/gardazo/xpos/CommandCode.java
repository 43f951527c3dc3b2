/*
 * Defines a flat table of integer command codes, each a static final int whose value is the number
 * in its name. The class holds no state and no methods, only these fields. Every field is a
 * compile-time constant, so the compiler copies its value into each class that uses it. A changed
 * value therefore takes effect in those classes only after they are recompiled.
 */
package com.gardazo.xpos;

/**
 * The class is not final and has an implicit public constructor, so it can be subclassed or
 * instantiated even though it carries only constants. Subclasses in any package can read the
 * protected fields.
 */
public class CommandCode {

    /**
     * Every value in the class is distinct, so any set of these fields can serve as case labels in
     * one switch without a duplicate-label compile error. Keep new values unique for the same
     * reason.
     */
    protected  static final int code30001 = 30001;
    protected  static final int code30002 = 30002;
    protected  static final int code30003 = 30003;
    protected  static final int code30004 = 30004;
    protected  static final int code30005 = 30005;
    protected  static final int code30006 = 30006;
    protected  static final int code30007 = 30007;
    /**
     * This is the only public code. The protected ones can be read only from this package or from
     * subclasses, while this one can be read from anywhere.
     */
    public static final int code30008 = 30008;
    protected  static final int code30009 = 30009;

    /**
     * The second run starts at 30011, so none of the fields has the value 30010.
     */
    protected static final int code30011 = 30011;
    protected static final int code30012 = 30012;
    protected static final int code30013 = 30013;
    protected static final int code30014 = 30014;
    protected static final int code30015 = 30015;
    protected static final int code30016 = 30016;
    protected static final int code30017 = 30017;
    protected static final int code30018 = 30018;
    protected static final int code30019 = 30019;
    protected static final int code30020 = 30020;
    protected static final int code30021 = 30021;
    protected static final int code30022 = 30022;
    protected static final int code30023 = 30023;
    protected static final int code30024 = 30024;
    protected static final int code30025 = 30025;
    protected static final int code30026 = 30026;
    protected static final int code30027 = 30027;
    protected static final int code30028 = 30028;
    protected static final int code30029 = 30029;
    protected static final int code30030 = 30030;
    protected static final int code30031 = 30031;
    protected static final int code30032 = 30032;
    protected static final int code30033 = 30033;
    protected static final int code30034 = 30034;
    protected static final int code30035 = 30035;
    protected static final int code30036 = 30036;
    protected static final int code30037 = 30037;
    protected static final int code30038 = 30038;
    protected static final int code30039 = 30039;
    protected static final int code30040 = 30040;
    protected static final int code30041 = 30041;
    protected static final int code30042 = 30042;
    protected static final int code30043 = 30043;
    protected static final int code30044 = 30044;
    protected static final int code30045 = 30045;
    protected static final int code30046 = 30046;
    protected static final int code30047 = 30047;
    protected static final int code30048 = 30048;
    protected static final int code30049 = 30049;
    protected static final int code30050 = 30050;
    protected static final int code30051 = 30051;
    protected static final int code30052 = 30052;
    protected static final int code30053 = 30053;
    protected static final int code30054 = 30054;
    protected static final int code30055 = 30055;
    protected static final int code30056 = 30056;
    protected static final int code30057 = 30057;
    protected static final int code30058 = 30058;
    protected static final int code30059 = 30059;
    protected static final int code30060 = 30060;
    protected static final int code30061 = 30061;
    /**
     * This is declared before code30062, but field order carries no meaning: each name is bound to
     * its own literal, so 30062 and 30063 keep their values whatever order they are written in.
     */
    protected static final int code30063 = 30063;
    protected static final int code30062 = 30062;
    protected static final int code30064 = 30064;
    protected static final int code30065 = 30065;
    protected static final int code30066 = 30066;
    protected static final int code30067 = 30067;
    protected static final int code30068 = 30068;
    protected static final int code30069 = 30069;

    /**
     * This run, 30070 to 30076, ends the five-digit codes.
     */
    protected static final int code30070 = 30070;
    protected static final int code30071 = 30071;
    protected static final int code30072 = 30072;
    protected static final int code30073 = 30073;
    protected static final int code30074 = 30074;
    protected static final int code30075 = 30075;
    protected static final int code30076 = 30076;

    /**
     * From here on, names and values have six digits, running from 300077 to 300109. Numerically
     * they sit far above every five-digit code rather than directly after 30076. Each name still
     * equals its value, and a new code in this run must follow the same six-digit pattern to match
     * it.
     */
    protected static final int code300077 = 300077;
    protected static final int code300078 = 300078;
    protected static final int code300079 = 300079;
    protected static final int code300080 = 300080;
    protected static final int code300081 = 300081;
    protected static final int code300082 = 300082;
    protected static final int code300083 = 300083;
    protected static final int code300084 = 300084;
    protected static final int code300085 = 300085;
    protected static final int code300086 = 300086;
    protected static final int code300087 = 300087;
    protected static final int code300088 = 300088;
    protected static final int code300089 = 300089;
    protected static final int code300090 = 300090;
    protected static final int code300091 = 300091;
    protected static final int code300092 = 300092;
    protected static final int code300093 = 300093;
    protected static final int code300094 = 300094;
    protected static final int code300095 = 300095;
    protected static final int code300096 = 300096;
    protected static final int code300097 = 300097;
    protected static final int code300098 = 300098;
    protected static final int code300099 = 300099;
    protected static final int code300100 = 300100;
    protected static final int code300101 = 300101;
    protected static final int code300102 = 300102;
    protected static final int code300103 = 300103;
    protected static final int code300104 = 300104;
    protected static final int code300105 = 300105;
    protected static final int code300106 = 300106;
    protected static final int code300107 = 300107;
    protected static final int code300108 = 300108;
    /**
     * This is the largest value in the class; nothing here bounds the codes, so the fields do not
     * form a range that can be looped over.
     */
    protected static final int code300109 = 300109;
}
