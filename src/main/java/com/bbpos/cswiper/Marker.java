package com.bbpos.cswiper;

/**
 * Empty type, used here only as the element type of DecoderState's length table.
 */
final class Marker {}
