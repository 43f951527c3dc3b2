/*
 * Wraps a given Context and changes none of its behavior, so the only effect is a separate type
 * that other code can check for.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context the app hands to the service when the service must keep that very context (not the
 * application context it otherwise swaps in).
 */
public class AppContextHolder extends ContextWrapper {
    public AppContextHolder(Context base) {
        super(base);
    }
}
