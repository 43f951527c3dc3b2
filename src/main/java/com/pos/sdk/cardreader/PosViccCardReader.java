/*
 * Wraps a reader binder without using it. The protected constructor limits creation to this
 * package and to subclasses.
 */
package com.pos.sdk.cardreader;

import android.os.IBinder;

/**
 * Vicc card reader handed out by POICardManager; holds the reader's binder.
 */
public class PosViccCardReader {
    private final IBinder mBinder;

    protected PosViccCardReader(IBinder binder) {
        mBinder = binder;
    }
}
