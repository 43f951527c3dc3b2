package com.bbpos.audio;

/**
 * Empty type, used here only as the element type of AudioDecoder's length table.
 */
final class Marker {}
