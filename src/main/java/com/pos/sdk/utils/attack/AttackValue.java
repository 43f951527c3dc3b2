/*
 * Name holder whose public final name is set once by the constructor.
 */
package com.pos.sdk.utils.attack;

/**
 * A named item of an attack log entry: the kind of attack or one of the tamper sensors hit.
 */
public class AttackValue {
    public final String name;

    public AttackValue(String name) {
        this.name = name;
    }
}
