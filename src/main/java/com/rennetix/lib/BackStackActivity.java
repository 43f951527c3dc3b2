package com.rennetix.lib;

/**
 * A screen the controller returns to.
 */
public interface BackStackActivity {
}
