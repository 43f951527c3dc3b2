/*
 * Three states a prompt can be in: cancelled, set or still waiting.
 */
package com.gardazo.xpos;

public enum PromptState {
    CANCEL,SET, WAITING;
}
