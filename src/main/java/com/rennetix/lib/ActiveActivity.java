/*
 * Lets code ask whatever screen is current for its ActivityType.
 */
package com.rennetix.lib;

/**
 * The screen in front, which tells its type.
 */
public interface ActiveActivity {
    ActivityType getType();
}
