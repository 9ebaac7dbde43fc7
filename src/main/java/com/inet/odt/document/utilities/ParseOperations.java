package com.inet.odt.document.utilities;

import javax.annotation.Nullable;

/**
 * Lenient parsing of attribute values.
 */
public final class ParseOperations {

    private ParseOperations() {
    }

    /**
     * @param value the text of an integer, surrounding white space allowed
     * @param fallback returned for a missing or unparseable value
     * @return the integer or the fallback
     */
    public static int parseInt( @Nullable String value, int fallback ) {
        if( value == null ) {
            return fallback;
        }
        try {
            return Integer.parseInt( value.trim() );
        } catch( NumberFormatException ex ) {
            return fallback;
        }
    }
}
