/*
 * Constants for push registration; ServerUtilities builds its /register and /unregister endpoints
 * from SERVER_URL.
 */
package com.sencha.nimblekit.plugins;

/**
 * Settings of the push plugin.
 */
public final class CommonUtilities {

    /** The app server that keeps the registration ids: the stand-in on this machine. */
    public static final String SERVER_URL = "http://localhost:8765";

    /** The project number that the push service sends for. */
    public static final String SENDER_ID = "123456789012";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private CommonUtilities() {
    }
}
