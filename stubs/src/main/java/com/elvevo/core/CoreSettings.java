/* Stand-in for the host payment framework ("elvevo core"): the terminal's settings as a plug-in reads them. */
package com.elvevo.core;

import java.util.HashMap;

public class CoreSettings {
    private final HashMap<String, Object> features = new HashMap<>();

    /** Switches of the terminal by name (for example "allowMsrFallback" -> Boolean). */
    public HashMap<String, Object> getFeatures() {
        return features;
    }
}
