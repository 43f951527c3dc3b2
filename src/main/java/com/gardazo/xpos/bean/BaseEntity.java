package com.gardazo.xpos.bean;

/**
 * Base of the parameter-block entities: they cut fixed-offset slices out of the decoded block
 * and print one field a line in toString.
 */
public abstract class BaseEntity {
    protected static final String newLine = "\n";
    protected static final String LINE_SEP = newLine;

    /**
     * Copies count bytes of src starting at begin; a slice past the end of src throws
     * ArrayIndexOutOfBoundsException.
     */
    protected byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }
}
