package com.inet.odt.document.utilities;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Conversion of ODF lengths, font sizes, line heights and colours into twips and AWT colours.
 * A twip is 1/20 point, so an inch has 1440 twips.
 */
public final class OdtUnits {

    private static final Pattern LENGTH = Pattern.compile( "([-+]?\\d*\\.?\\d+)\\s*(in|cm|mm|pc|px|pt|)" );
    private static final Pattern PERCENT = Pattern.compile( "([-+]?\\d*\\.?\\d+)\\s*%" );

    private OdtUnits() {
    }

    /**
     * Converts an ODF length such as "2.5cm", "-0.1in" or "12pt" into twips.
     *
     * @param value the length
     * @return the twips, 0 for a missing or unparseable value
     */
    public static int toTwips( @Nullable String value ) {
        return toTwipsOr( value, 0 );
    }

    /**
     * Converts an ODF length into twips.
     *
     * @param value the length
     * @param fallback returned for a missing or unparseable value
     * @return the twips or the fallback
     */
    public static int toTwipsOr( @Nullable String value, int fallback ) {
        Double twips = parseTwips( value );
        return twips == null ? fallback : (int)Math.round( twips );
    }

    /**
     * Converts a {@code fo:font-size} into twips: a length, or a percentage of the parent size.
     *
     * @param value the font size
     * @param parentSizeTwips the inherited font size
     * @return the twips, the parent size for an unparseable value
     */
    public static int toFontSizeTwips( @Nullable String value, int parentSizeTwips ) {
        return toTwipsOrPercentOf( value, parentSizeTwips, parentSizeTwips );
    }

    /**
     * Converts a {@code fo:line-height} into twips: a length, or a percentage of the font size.
     *
     * @param value the line height
     * @param fontSizeTwips the font size of the style
     * @return the twips, 0 for "normal" or an unparseable value, which means no explicit line height
     */
    public static int parseLineHeightToTwips( @Nullable String value, int fontSizeTwips ) {
        return toTwipsOrPercentOf( value, fontSizeTwips, 0 );
    }

    /**
     * Parses a colour in the form {@code #rrggbb}.
     *
     * @param value the colour
     * @return the colour, null for any other value such as "transparent"
     */
    @Nullable
    public static Color parseColor( @Nullable String value ) {
        if( value == null ) {
            return null;
        }
        String v = value.trim();
        if( v.length() != 7 || v.charAt( 0 ) != '#' ) {
            return null;
        }
        try {
            return new Color( Integer.parseInt( v.substring( 1 ), 16 ) );
        } catch( NumberFormatException ex ) {
            return null;
        }
    }

    /**
     * A percentage of the base, else a length, else the fallback.
     */
    private static int toTwipsOrPercentOf( @Nullable String value, int baseTwips, int fallback ) {
        Matcher m = value == null ? null : PERCENT.matcher( value.trim() );
        if( m != null && m.matches() ) {
            return (int)Math.round( baseTwips * Double.parseDouble( m.group( 1 ) ) / 100 );
        }
        return toTwipsOr( value, fallback );
    }

    @Nullable
    private static Double parseTwips( @Nullable String value ) {
        Matcher m = value == null ? null : LENGTH.matcher( value.trim().toLowerCase() );
        if( m == null || !m.matches() ) {
            return null;
        }
        double number = Double.parseDouble( m.group( 1 ) );
        switch( m.group( 2 ) ) {
            case "in":
                return number * 1440;
            case "cm":
                return number * 1440 / 2.54;
            case "mm":
                return number * 144 / 2.54;
            case "pc":
                return number * 240;
            case "px":
                return number * 15;
            default:
                // points, and a bare number such as "0"
                return number * 20;
        }
    }
}
