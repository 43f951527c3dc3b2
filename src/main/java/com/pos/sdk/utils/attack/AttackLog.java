/*
 * One log entry as built by AttackUtil.handleCommand: the entry's raw bytes as hex in src, its
 * formatted time, the kind of attack and the sensors hit. The fields are final and set once, and
 * the list is kept by reference.
 */
package com.pos.sdk.utils.attack;

import java.util.List;

/**
 * One entry of the secure processor's attack log.
 */
public class AttackLog {
    private final String src;
    private final String date;
    private final AttackValue attackType;
    private final List<AttackValue> attackValue;

    public AttackLog(String src, String date, AttackValue attackType, List<AttackValue> attackValue) {
        this.src = src;
        this.date = date;
        this.attackType = attackType;
        this.attackValue = attackValue;
    }

    public String getSrc() {
        return src;
    }

    public String getDate() {
        return date;
    }

    public AttackValue getAttackType() {
        return attackType;
    }

    public List<AttackValue> getAttackValue() {
        return attackValue;
    }
}
