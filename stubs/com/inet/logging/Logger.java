/*
 * Stand-in for the host product's logger: the calls this library makes, handed on to
 * java.util.logging, where debug is FINE.
 */
package com.inet.logging;

import java.util.logging.Level;

/**
 * Writes debug messages and warnings.
 */
public class Logger {

    private final java.util.logging.Logger target;

    Logger( java.util.logging.Logger target ) {
        this.target = target;
    }

    /**
     * @return true when debug messages are written
     */
    public boolean isDebug() {
        return target.isLoggable( Level.FINE );
    }

    public void debug( String message ) {
        target.fine( message );
    }

    public void warn( String message ) {
        target.warning( message );
    }

    public void warn( String message, Throwable thrown ) {
        target.log( Level.WARNING, message, thrown );
    }

    public void warn( Throwable thrown ) {
        target.log( Level.WARNING, String.valueOf( thrown ), thrown );
    }
}
