/*
 * Both fields are static and volatile, so every thread sees the latest run flag and reply.
 */
package com.gardazo.xpos;

/**
 * Trade-wide state shared by the service and its helpers: whether a trade may run, and the reply
 * data a pending step holds (dropped when the session resets).
 */
public class TradeState {
    protected static volatile boolean running = true;
    protected static volatile PosResponse data;
}
