/*
 * Mutable holder pairing an int value with an int position; both fields can be changed after
 * construction.
 */
package com.gardazo.xpos;

public class PositionedValue {
    private int value;
    private int _position;// value position

    public PositionedValue(int value, int position) {
        this.value = value;
        this._position = position;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int get_position() {
        return _position;
    }

    public void set_position(int position) {
        this._position = position;
    }

}
