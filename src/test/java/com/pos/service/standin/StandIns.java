package com.pos.service.standin;

import android.os.IInterface;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;

/** Puts the terminal service stand-ins in Robolectric's service registry. */
public final class StandIns {
    private StandIns() {
    }

    @SuppressWarnings("unchecked")
    public static void register() {
        for (Map.Entry<String, IInterface> e : TerminalServices.services().entrySet()) {
            ShadowServiceManager.addBinderService(e.getKey(), aidlInterface(e.getValue().getClass()), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IInterface> aidlInterface(Class<?> c) {
        // Walks from the class up through its superclasses, checking the interfaces each one
        // declares, and returns the first that extends IInterface without being IInterface itself.
        // If none is found, it throws.
        for (; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (IInterface.class.isAssignableFrom(i) && i != IInterface.class) {
                    return (Class<? extends IInterface>) i;
                }
            }
        }
        throw new IllegalArgumentException("no binder interface");
    }
}
