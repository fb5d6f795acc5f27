package com.ixrilia.controller;

import android.app.Activity;

/**
 * Process-wide state of the library: the Activity showing the controller UI and the one
 * connection factory.
 */
public final class AppGlobals {
    public static Activity activity;
    private static ConnectionFactory factory;

    public static synchronized ConnectionFactory getConnectionFactory() {
        if (factory == null) {
            factory = new BluetoothSearchProvider();
        }
        return factory;
    }

    public static ConnectionManager getConnectionManager() {
        return getConnectionFactory().getManager();
    }

    /** The pad is always sent its set-up commands at the end of the handshake. */
    static boolean shouldSendInitCommands() {
        return true;
    }
}
