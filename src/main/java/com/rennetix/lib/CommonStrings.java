package com.rennetix.lib;

/**
 * Fixed strings of the library.
 */
class CommonStrings {
    /** Base address of the payment server; the system property rennetix.url points it elsewhere. */
    static final String URL = System.getProperty("rennetix.url", "https://mpos.rennetix.example/mpos/");
}
