/*
 * Stand-in for the host product's unit conversions: only the twips to pixels conversion that this
 * library calls.
 */
package com.inet.report.util;

/**
 * Unit conversions.
 */
public final class UnitUtils {

    /** Twips of one screen pixel at 96 dpi: 1440 twips an inch. */
    private static final double TWIPS_PER_PIXEL = 1440.0 / 96;

    private UnitUtils() {
    }

    /**
     * @param twips a length in twips
     * @return the length in screen pixels at 96 dpi
     */
    public static double twipsToPixels( double twips ) {
        return twips / TWIPS_PER_PIXEL;
    }
}
