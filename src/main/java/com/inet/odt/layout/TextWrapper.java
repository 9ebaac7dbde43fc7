package com.inet.odt.layout;

import com.inet.report.util.UnitUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Word-boundary text wrapper that splits a single logical paragraph into
 * multiple visual rows that each fit within a given width.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Split the input at hard breaks.</li>
 *   <li>Measure each line with a {@link FontMetrics}; if it fits in the
 *       available width, keep it as a single line.</li>
 *   <li>Otherwise walk word by word (words are separated by spaces or tabs),
 *       appending each word to a current-line buffer. When the next word
 *       would overflow, the current line is closed. A word that is wider
 *       than the available width on its own is broken between grapheme
 *       clusters.</li>
 * </ol>
 *
 * <p>The wrapper treats LF, LS and PS as forced breaks: each one closes the
 * current line without introducing any synthetic whitespace.
 */
public final class TextWrapper {

    private TextWrapper() {
        // utility
    }

    /**
     * Wraps {@code text} so every returned line's pixel width fits into
     * {@code maxWidthTwips} (converted to pixels) when measured with
     * {@code font}. An empty / null input returns a single empty-string line
     * so callers always get a non-empty collection.
     */
    public static @Nonnull List<String> wrap( @Nullable String text, @Nonnull Font font, int maxWidthTwips ) {
        // Null and empty input return an immutable single-element list. The other paths return a
        // fresh ArrayList.
        if( text == null || text.isEmpty() ) {
            return Collections.singletonList( "" );
        }
        FontMetrics fm = metricsFor( font );
        // A null fm means building metrics threw. A width of zero or less is treated as no bound,
        // not as "nothing fits".
        if( fm == null || maxWidthTwips <= 0 ) {
            // Without metrics or with no width bound, fall back to a single
            // line per logical line (still honouring hard breaks).
            return new ArrayList<String>( splitOnHardBreaks( text ) );
        }
        // Clamped to at least 1 px, so a tiny positive width still wraps against a positive bound.
        int maxWidthPx = (int)Math.max( 1.0, UnitUtils.twipsToPixels( maxWidthTwips ) );

        List<String> result = new ArrayList<String>();
        for( String hardLine : splitOnHardBreaks( text ) ) {
            wrapLine( hardLine, fm, maxWidthPx, result );
        }
        // A line made only of spaces or tabs that is wider than the bound emits no rows. This
        // guard keeps the non-empty promise.
        if( result.isEmpty() ) {
            result.add( "" );
        }
        return result;
    }

    /**
     * Returns the visual width (in pixels) of {@code text} when drawn with
     * {@code font}, using the same metrics source as {@link #wrap} so the
     * two functions agree on line widths.
     */
    public static int widthPx( @Nullable String text, @Nonnull Font font ) {
        if( text == null || text.isEmpty() ) {
            return 0;
        }
        FontMetrics fm = metricsFor( font );
        if( fm == null ) {
            // Rough estimate without metrics: length × max(4, size / 2). For example, 10 chars at
            // 12 pt give 10 × 6 = 60 px.
            return (int)Math.ceil( text.length() * Math.max( 4.0, font.getSize2D() / 2.0 ) );
        }
        return fm.stringWidth( text );
    }

    /**
     * Returns the per-line height (in twips) for {@code font}: the larger of
     * the metrics height and 15 twips per point of font size.
     */
    public static int lineHeightTwips( @Nonnull Font font ) {
        FontMetrics fm = metricsFor( font );
        int heightPx;
        if( fm != null ) {
            // Leading is not included; only ascent plus descent counts.
            heightPx = fm.getAscent() + fm.getDescent();
        } else {
            // The fallback is at least 12 px. A 12 pt font gives round(16) = 16 px, and a 6 pt
            // font gives 12 px.
            heightPx = Math.max( 12, (int)Math.round( font.getSize2D() + 4.0 ) );
        }
        // Fractional point sizes such as 10.5 lose one pixel, never going below 1. This applies
        // only when real metrics exist.
        if( fm != null && Math.abs( font.getSize2D() - Math.round( font.getSize2D() ) ) > 0.001f ) {
            heightPx = Math.max( 1, heightPx - 1 );
        }
        // Pixels to twips at 96 DPI is 15 twips per pixel, so 16 px become 240 twips.
        int metricsTwips = (int)Math.ceil( heightPx * 1440.0 / 96.0 );
        // 15 twips per point is a minimum. At 12 pt that is 180, so 16 px (240) wins.
        int leadingTwips = (int)Math.ceil( font.getSize2D() * 15.0 );
        return Math.max( metricsTwips, leadingTwips );
    }

    /**
     * Returns the ascent (in twips) for {@code font}.
     */
    public static int ascentTwips( @Nonnull Font font ) {
        FontMetrics fm = metricsFor( font );
        // The fallback ascent is at least 10 px, or the rounded point size if larger.
        int ascentPx = fm != null ? fm.getAscent() : Math.max( 10, Math.round( font.getSize2D() ) );
        return (int)Math.ceil( ascentPx * 1440.0 / 96.0 );
    }

    /**
     * A 1×1 image is created per call. Any failure yields null, and every caller has a non-metrics
     * fallback.
     */
    private static @Nullable FontMetrics metricsFor( @Nonnull Font font ) {
        try {
            BufferedImage img = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = img.createGraphics();
            try {
                g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_ON );
                return g.getFontMetrics( font );
            } finally {
                g.dispose();
            }
        } catch( Exception ex ) {
            return null;
        }
    }

    private static @Nonnull List<String> splitOnHardBreaks( @Nonnull String text ) {
        List<String> out = new ArrayList<String>();
        int start = 0;
        for( int i = 0; i < text.length(); ) {
            int cp = text.codePointAt( i );
            // Only LF, LS and PS break. A CR stays in the text, so CRLF leaves a trailing CR on
            // the line.
            boolean hardBreak = cp == '\n' || cp == 0x2028 || cp == 0x2029;
            if( hardBreak ) {
                out.add( text.substring( start, i ) );
                // The break character is dropped. Consecutive breaks yield empty lines, and "a\n"
                // gives ["a", ""].
                start = i + Character.charCount( cp );
            }
            i += Character.charCount( cp );
        }
        // Always adds the tail, so the result has at least one element.
        out.add( text.substring( start ) );
        return out;
    }

    /**
     * Word-wrap a single hard-break-free line into multiple visual lines.
     * Breaks at whitespace boundaries when possible; falls back to a hard
     * break inside a word that is itself wider than {@code maxWidthPx}.
     */
    private static void wrapLine( @Nonnull String line, @Nonnull FontMetrics fm, int maxWidthPx,
            @Nonnull List<String> out ) {
        // An empty hard line is kept as one empty row.
        if( line.isEmpty() ) {
            out.add( "" );
            return;
        }
        if( fm.stringWidth( line ) <= maxWidthPx ) {
            out.add( line );
            return;
        }

        StringBuilder current = new StringBuilder();
        int wordStart = 0;          // in `line`
        boolean hadAtLeastOneWordOnLine = false;
        // Runs to length inclusive, so the final word is flushed by a synthetic boundary.
        for( int i = 0; i <= line.length(); i++ ) {
            boolean atEnd = i == line.length();
            char c = atEnd ? ' ' : line.charAt( i );
            // Only space and tab separate words. On wrapped lines, runs of them collapse to one
            // space and leading ones vanish. Lines that fit keep their whitespace unchanged.
            boolean isWordBoundary = atEnd || c == ' ' || c == '\t';
            if( !isWordBoundary ) {
                continue;
            }
            String word = line.substring( wordStart, i );
            if( !word.isEmpty() ) {
                // The width is measured with the same single-space join that is appended below.
                String candidate = hadAtLeastOneWordOnLine ? current + " " + word : word;
                if( fm.stringWidth( candidate ) <= maxWidthPx ) {
                    if( hadAtLeastOneWordOnLine ) {
                        current.append( ' ' );
                    }
                    current.append( word );
                    hadAtLeastOneWordOnLine = true;
                } else {
                    if( hadAtLeastOneWordOnLine ) {
                        out.add( current.toString() );
                        current.setLength( 0 );
                    }
                    if( fm.stringWidth( word ) <= maxWidthPx ) {
                        current.append( word );
                        hadAtLeastOneWordOnLine = true;
                    } else {
                        // Word too wide for even an empty line: hard-break it
                        // by character so we never lose content. The trailing
                        // part that did not fill a full line starts the
                        // current line.
                        current.append( breakHardWord( word, fm, maxWidthPx, out ) );
                        // current was empty here, so it now holds just the tail. The tail is
                        // non-empty because word is.
                        hadAtLeastOneWordOnLine = current.length() > 0;
                    }
                }
            }
            // Skips the separator character itself.
            wordStart = i + 1;
        }
        if( current.length() > 0 ) {
            out.add( current.toString() );
        }
    }

    /**
     * Split a word that is wider than {@code maxWidthPx} into grapheme
     * clusters and emit visual lines as full as possible without splitting
     * a cluster. Returns the trailing part of {@code word} that did not fill
     * a whole line; the caller seeds the current line with it so it can pack
     * onto the same visual line as subsequent content.
     */
    private static @Nonnull String breakHardWord( @Nonnull String word, @Nonnull FontMetrics fm, int maxWidthPx,
            @Nonnull List<String> out ) {
        // Character instances step by grapheme cluster, so surrogate pairs and combining marks
        // stay together.
        BreakIterator boundary = BreakIterator.getCharacterInstance( Locale.ROOT );
        boundary.setText( word );
        StringBuilder line = new StringBuilder();
        int start = boundary.first();
        for( int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next() ) {
            String grapheme = word.substring( start, end );
            // The first cluster of a line is always appended. A single cluster wider than the
            // bound therefore becomes its own overflowing row instead of looping.
            if( line.length() > 0 && fm.stringWidth( line.toString() + grapheme ) > maxWidthPx ) {
                out.add( line.toString() );
                line.setLength( 0 );
            }
            line.append( grapheme );
            start = end;
        }
        return line.toString();
    }
}
