/*
 * Wraps a reader binder without using it. The protected constructor limits creation to this
 * package and to subclasses.
 */
package com.pos.sdk.cardreader;

import android.os.IBinder;

/**
 * Memory card reader handed out by POICardManager; holds the reader's binder.
 */
public class PosMemoryCardReader {
    private final IBinder mBinder;

    protected PosMemoryCardReader(IBinder binder) {
        mBinder = binder;
    }
}
