/*
 * Stand-in for the host product's log manager; its logger hands on to java.util.logging.
 */
package com.inet.logging;

/**
 * Gives access to the application logger.
 */
public final class LogManager {

    private static final Logger APPLICATION_LOGGER = new Logger( java.util.logging.Logger.getLogger( "com.inet.odt" ) );

    private LogManager() {
    }

    /**
     * @return the logger of the application
     */
    public static Logger getApplicationLogger() {
        return APPLICATION_LOGGER;
    }
}
