/*
 * Holds a mutable pair of ints, a value and the position it belongs to, set together by the
 * constructor and changeable separately through setters.
 */
package com.gardazo.xpos;

/**
 * 位置
 *
 */
public class IntPosition {
    private int value;
    private int _position;
    public IntPosition(int value, int position){
        this.value = value;
        this._position = position;
    }
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        this.value = value;
    }
    public int getPosition() {
        return _position;
    }
    public void setPosition(int _position) {
        this._position = _position;
    }

}
