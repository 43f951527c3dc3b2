/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import android.os.Binder;

import com.pos.sdk.accessory.IPosAccessory;
import com.pos.sdk.accessory.IPosAccessoryListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's accessory service ("com.pos.service.accessory"): the device's
 * identity and versions. getVersion(type) reports the version or serial number set for that type
 * (null if none), getSpVersion the secure processor's firmware version; the LEDs and the beeper
 * keep their last state. The service's other calls are not stood in for and throw
 * UnsupportedOperationException.
 */
public class StandInAccessory implements InvocationHandler {
    private final Binder binder = new Binder();
    private final IPosAccessory service;
    private final Map<Integer, String> versions = new HashMap<>();
    private final Map<Integer, Boolean> leds = new HashMap<>();
    private String spVersion;
    private boolean beeping;
    private IPosAccessoryListener listener;

    public StandInAccessory() {
        service = (IPosAccessory) Proxy.newProxyInstance(IPosAccessory.class.getClassLoader(),
                new Class<?>[]{IPosAccessory.class}, this);
        binder.attachInterface(service, IPosAccessory.DESCRIPTOR);
    }

    public IPosAccessory asInterface() {
        return service;
    }

    public synchronized void setVersion(int type, String version) {
        versions.put(type, version);
    }

    public synchronized void setSpVersion(String version) {
        spVersion = version;
    }

    public synchronized boolean isLedOn(int led) {
        return Boolean.TRUE.equals(leds.get(led));
    }

    public synchronized boolean isBeeping() {
        return beeping;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "asBinder":
                return binder;
            case "getVersion":
                return versions.get((Integer) a[0]);
            case "getSpVersion":
                return spVersion;
            case "setLed":
                leds.put((Integer) a[0], (Boolean) a[1]);
                return null;
            case "setBeep":
                beeping = (Boolean) a[0];
                return null;
            case "registerListener":
                listener = (IPosAccessoryListener) a[0];
                return null;
            case "unregisterListener":
                if (listener == a[0]) {
                    listener = null;
                }
                return null;
            case "toString":
                return "StandInAccessory";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            default:
                throw new UnsupportedOperationException(m.getName());
        }
    }
}
