/*
 * A mutable pair of ints whose values can each be replaced after construction; equality is Object
 * identity, not value.
 */
package com.gardazo.xpos;

public class IntPair {
    /**
     * Not final, so any holder of a shared instance sees changes made through the setters.
     */
    private int first, second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
