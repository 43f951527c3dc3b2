/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import android.os.IInterface;
import android.os.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the smart terminal's system services. It holds one stand-in per service name that
 * the com.pos.sdk client classes ask ServiceManager for, and install() puts their binders in the
 * service registry. (Under Robolectric, whose ServiceManager.addService does nothing, a test hands
 * services() to ShadowServiceManager.addBinderService instead.)
 */
public final class TerminalServices {
    public static final StandInCardReaderService CARD_READER = new StandInCardReaderService();
    public static final StandInSecurityService SECURITY = new StandInSecurityService();
    public static final StandInSpUpdateService SP_UPDATE = new StandInSpUpdateService();
    public static final StandInServiceManager SERVICE_MANAGER = new StandInServiceManager();
    public static final StandInEmvCore EMV_CORE = new StandInEmvCore(CARD_READER, SECURITY);

    static {
        SECURITY.setCardReader(CARD_READER);
    }
    public static final StandInAccessory ACCESSORY = new StandInAccessory();

    private TerminalServices() {
    }

    /** Service name -> stand-in, in the order they are installed. */
    public static Map<String, IInterface> services() {
        Map<String, IInterface> m = new LinkedHashMap<String, IInterface>();
        m.put("com.pos.service.servicemanager", SERVICE_MANAGER);
        m.put("com.pos.service.cardreader", CARD_READER);
        m.put("com.pos.service.security", SECURITY.asInterface());
        m.put("com.pos.service.spupdate", SP_UPDATE);
        m.put("com.pos.service.emvcore", EMV_CORE.asInterface());
        m.put("com.pos.service.accessory", ACCESSORY.asInterface());
        return m;
    }

    public static void install() {
        for (Map.Entry<String, IInterface> e : services().entrySet()) {
            ServiceManager.addService(e.getKey(), e.getValue().asBinder());
        }
    }
}
