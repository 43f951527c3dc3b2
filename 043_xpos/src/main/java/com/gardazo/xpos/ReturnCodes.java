/*
 * Holds a flat table of int status codes as static final constants, with no methods, no mutable
 * state and no required call order. The values fall into two runs: five-digit codes from 30001 to
 * 30076, and six-digit codes from 300077 to 300117. The second run therefore starts 270001 above
 * the first rather than continuing it. Every value is distinct, so any of these constants can
 * serve as a case label in the same switch without a duplicate-label error.
 */
package com.gardazo.xpos;

/**
 * Numeric status codes.
 */
public class ReturnCodes {
    /**
     * Each name spells out its own value, so names say nothing about meaning. All codes except
     * statusCode30008 are protected. They are visible only inside com.gardazo.xpos and to
     * subclasses, which this non-final class permits. Every value is a compile-time constant, so
     * callers compile the number into their own code, and changing a value means rebuilding every
     * class that uses it.
     */
    protected static final int statusCode30001 = 30001;
    protected static final int statusCode30002 = 30002;
    protected static final int statusCode30003 = 30003;
    protected static final int statusCode30004 = 30004;
    protected static final int statusCode30005 = 30005;
    protected static final int statusCode30006 = 30006;
    protected static final int statusCode30007 = 30007;
    /**
     * 30008 is declared further down as the one public code, and no constant anywhere in the class
     * holds 30010. Lookups, arrays indexed by code, or loops over the five-digit range must not
     * assume that every number from 30001 to 30076 has a name.
     */
    protected static final int statusCode30009 = 30009;
    protected static final int statusCode30011 = 30011;
    protected static final int statusCode30012 = 30012;
    protected static final int statusCode30013 = 30013;
    protected static final int statusCode30014 = 30014;
    protected static final int statusCode30015 = 30015;
    protected static final int statusCode30016 = 30016;
    protected static final int statusCode30017 = 30017;
    protected static final int statusCode30018 = 30018;
    protected static final int statusCode30019 = 30019;
    protected static final int statusCode30020 = 30020;
    protected static final int statusCode30021 = 30021;
    protected static final int statusCode30022 = 30022;
    protected static final int statusCode30023 = 30023;
    protected static final int statusCode30024 = 30024;
    protected static final int statusCode30025 = 30025;
    protected static final int statusCode30026 = 30026;
    protected static final int statusCode30027 = 30027;
    protected static final int statusCode30028 = 30028;
    protected static final int statusCode30029 = 30029;
    protected static final int statusCode30030 = 30030;
    protected static final int statusCode30031 = 30031;
    protected static final int statusCode30032 = 30032;
    protected static final int statusCode30033 = 30033;
    protected static final int statusCode30034 = 30034;
    protected static final int statusCode30035 = 30035;
    protected static final int statusCode30036 = 30036;
    protected static final int statusCode30037 = 30037;
    protected static final int statusCode30038 = 30038;
    protected static final int statusCode30039 = 30039;
    protected static final int statusCode30040 = 30040;
    protected static final int statusCode30041 = 30041;
    protected static final int statusCode30042 = 30042;
    protected static final int statusCode30043 = 30043;
    protected static final int statusCode30044 = 30044;
    protected static final int statusCode30045 = 30045;
    protected static final int statusCode30046 = 30046;
    protected static final int statusCode30047 = 30047;
    protected static final int statusCode30048 = 30048;
    protected static final int statusCode30049 = 30049;
    protected static final int statusCode30050 = 30050;
    protected static final int statusCode30051 = 30051;
    protected static final int statusCode30052 = 30052;
    protected static final int statusCode30053 = 30053;
    protected static final int statusCode30054 = 30054;
    protected static final int statusCode30055 = 30055;
    protected static final int statusCode30056 = 30056;
    protected static final int statusCode30057 = 30057;
    protected static final int statusCode30058 = 30058;
    protected static final int statusCode30059 = 30059;
    protected static final int statusCode30060 = 30060;
    protected static final int statusCode30061 = 30061;
    /**
     * 30063 is declared before 30062. The order in which static final constants are declared does
     * not change their values, so either line can move without affecting any caller.
     */
    protected static final int statusCode30063 = 30063;
    protected static final int statusCode30062= 30062;
    protected static final int statusCode30064 = 30064;
    protected static final int statusCode30065 = 30065;
    protected static final int statusCode30066 = 30066;
    protected static final int statusCode30067 = 30067;
    protected static final int statusCode30068 = 30068;
    protected static final int statusCode30069 = 30069;
    protected static final int statusCode30070 = 30070;
    protected static final int statusCode30071 = 30071;
    protected static final int statusCode30072= 30072;
    protected static final int statusCode30073= 30073;
    protected static final int statusCode30074 = 30074;
    protected static final int statusCode30075 = 30075;
    protected static final int statusCode30076 = 30076;
    /**
     * From here the values gain a sixth digit, so the code after 30076 is 300077, not 30077. A
     * range check such as code >= 30001 && code <= 30076 matches none of the six-digit codes. A
     * check of code >= 30001 alone matches both runs. Code that groups codes by their leading
     * digits sees 30 and 300 as different prefixes.
     */
    protected static final int statusCode300077 = 300077;
    protected static final int statusCode300078 = 300078;
    protected static final int statusCode300079 = 300079;
    protected static final int statusCode300080 = 300080;
    protected static final int statusCode300081 = 300081;
    protected static final int statusCode300082= 300082;
    protected static final int statusCode300083 = 300083;
    protected static final int statusCode300084= 300084;
    protected static final int statusCode300085 = 300085;
    protected static final int statusCode300086 = 300086;
    protected static final int statusCode300087 = 300087;
    protected static final int statusCode300088 = 300088;
    protected static final int statusCode300089 = 300089;
    protected static final int statusCode300090= 300090;
    protected static final int statusCode300091 = 300091;
    protected static final int statusCode300092 = 300092;
    protected static final int statusCode300093 = 300093;
    protected static final int statusCode300094 = 300094;
    protected static final int statusCode300095 = 300095;
    protected static final int statusCode300096 = 300096;
    protected static final int statusCode300097 = 300097;
    protected static final int statusCode300098 = 300098;

    /**
     * This is the only public code, readable from any package without subclassing. It sits among
     * the six-digit declarations, but its own value belongs to the five-digit run between 30007
     * and 30009.
     */
    public static final int statusCode30008 = 30008;

    protected static final int statusCode300099 = 300099;
    protected static final int statusCode300100 = 300100;
    protected static final int statusCode300101 = 300101;
    protected static final int statusCode300102 = 300102;
    protected static final int statusCode300103 = 300103;
    protected static final int statusCode300104 = 300104;
    protected static final int statusCode300105 = 300105;

    /**
     * The six-digit run continues here without a numeric break from 300105. The blank line above
     * only splits the declarations visually and changes nothing at compile time.
     */
    protected static final int statusCode300106 = 300106;
    protected static final int statusCode300107 = 300107;
    protected static final int statusCode300108 = 300108;
    protected static final int statusCode300109 = 300109;
    protected static final int statusCode300110 = 300110;
    protected static final int statusCode300111 = 300111;
    protected static final int statusCode300112= 300112;
    protected static final int statusCode300113 = 300113;
    protected static final int statusCode300114= 300114;
    protected static final int statusCode300115= 300115;
    /**
     * No constant holds 300116, so the last consecutive six-digit code is 300115 and the largest
     * value in the class is 300117. Code that takes the highest code as a count of codes, or loops
     * to it expecting a name for each number, will meet gaps here, at 30010, and across the jump
     * from 30076 to 300077.
     */
    protected static final int statusCode300117= 300117;

}
