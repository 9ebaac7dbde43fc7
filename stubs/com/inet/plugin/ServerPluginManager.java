/*
 * Stand-in for the host product's plug-in manager. This library has no plug-ins to initialise, so
 * initialisation is always finished.
 */
package com.inet.plugin;

/**
 * Tells whether the plug-ins of the host are initialised.
 */
public final class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private ServerPluginManager() {
    }

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return true: there is nothing to initialise
     */
    public boolean isInitFinish() {
        return true;
    }
}
