/*
 * Card, keyboard, PIN entry, device and battery status messages, which can arrive at any time.
 */
package com.rennetix.reader.emv.commands;

/**
 * Status messages the reader sends on its own.
 */
public enum UnSolicitedType {
    CARD_STATUS, KEYBOARD_STATUS, PIN_ENTRY_STATUS, DEVICE_STATUS, BATTERY_STATUS
}
