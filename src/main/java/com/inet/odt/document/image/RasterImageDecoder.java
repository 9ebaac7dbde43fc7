/*
 * Turns image bytes into a BufferedImage, choosing a decoder from the MIME type, the href suffix
 * and, for VCL metafiles, the leading bytes. decode is the public entry point. It tries a
 * registered metafile decoder first, then sends SVG, EMF and WMF to their own paths and hands
 * anything else to ImageIO. EMF and WMF are drawn with Apache POI into an ARGB image sized from
 * the target or from the picture bounds, and EMF headers with empty bounds are patched first.
 * Failures are logged or swallowed and reported as null.
 */
package com.inet.odt.document.image;

import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;

/**
 * Facade for decoding raster/vector images.
 */
public final class RasterImageDecoder {

    private RasterImageDecoder() {
    }

    @Nullable
    public static BufferedImage decode( @Nullable String href, byte[] bytes, @Nullable String mimeType, int targetWidthPx, int targetHeightPx )
    {
        if ( bytes == null || bytes.length == 0 ) {
            return null;
        }
        // Lower-casing both inputs makes the checks case-insensitive, e.g. an href ending in
        // ".SVG" still goes to decodeSvg.
        String lowerHref = href == null ? "" : href.toLowerCase();
        String lowerMime = mimeType == null ? "" : mimeType.toLowerCase();
        try {
            if ( isVclMetaFile( bytes, lowerMime ) )
            {
                BufferedImage image = decodeVclMetaFileWithRegisteredDecoder( bytes, targetWidthPx, targetHeightPx );
                // A null result does not return here; the data still reaches the type checks and
                // ImageIO below.
                if ( image != null )
                {
                    return image;
                }
            }
            // The checks run in this order, so a MIME type containing both "svg" and "emf" goes to
            // SVG.
            if ( lowerMime.contains( "svg" ) || lowerHref.endsWith( ".svg" ) ) {
                return decodeSvg( bytes, targetWidthPx, targetHeightPx );
            }
            if ( lowerMime.contains( "emf" ) || lowerHref.endsWith( ".emf" ) ) {
                return decodeEmf( bytes, targetWidthPx, targetHeightPx );
            }
            if ( lowerMime.contains( "wmf" ) || lowerHref.endsWith( ".wmf" ) ) {
                return decodeWmf( bytes, targetWidthPx, targetHeightPx );
            }
            // ImageIO.read returns null when no installed reader handles the format, and decode
            // passes that null on.
            return ImageIO.read( new ByteArrayInputStream( bytes ) );
        } catch ( Throwable ex ) {
            LogManager.getApplicationLogger().warn( "RasterImageDecoder failed for '" + href + "'", ex );
            return null;
        }
    }

    private static boolean isVclMetaFile( byte[] bytes, @Nonnull String lowerMime )
    {
        // True if the MIME contains gdimetafile or the first six bytes are the ASCII signature
        // VCLMTF; the length check keeps short arrays from throwing.
        return lowerMime.contains( "gdimetafile" ) || ( bytes.length >= 6 && bytes[0] == 'V' && bytes[1] == 'C' && bytes[2] == 'L'
                                                       && bytes[3] == 'M' && bytes[4] == 'T' && bytes[5] == 'F' );
    }

    @Nullable
    private static BufferedImage decodeVclMetaFileWithRegisteredDecoder( byte[] bytes, int targetWidthPx, int targetHeightPx )
    {
        // Registered decoders are not consulted until the plugin manager reports that init has
        // finished; returning null lets decode fall through.
        if ( !ServerPluginManager.getInstance().isInitFinish() )
        {
            return null;
        }
        try
        {
            Decoder decoder = DecoderFactory.getDecoder( bytes, 0, bytes.length );
            // DecoderFactory can return an error decoder instead of null, and matching its
            // class-name suffix treats that case as no decoder.
            if ( decoder == null || decoder.getClass().getName().endsWith( ".ErrDecoder" ) )
            {
                return null;
            }
            return decoder.getImage( normalizeTargetSize( targetWidthPx ), normalizeTargetSize( targetHeightPx ) );
        }
        catch ( Throwable ignored )
        {
            return null;
        }
    }

    @Nullable
    private static BufferedImage decodeSvg( byte[] bytes, int targetWidthPx, int targetHeightPx ) throws Exception
    {
        // The decoders looked up by name are tried first; DecoderFactory is the fallback when they
        // yield nothing.
        BufferedImage image = decodeSvgWithDecoderClass( bytes, targetWidthPx, targetHeightPx );
        if ( image != null )
        {
            return image;
        }
        Decoder decoder = DecoderFactory.getDecoder( bytes, 0, bytes.length );
        if ( decoder == null )
        {
            return null;
        }
        String decoderClassName = decoder.getClass().getName();
        if ( decoderClassName.endsWith( ".ErrDecoder" ) )
        {
            return null;
        }
        return decoder.getImage( normalizeTargetSize( targetWidthPx ), normalizeTargetSize( targetHeightPx ) );
    }

    @Nullable
    private static BufferedImage decodeSvgWithDecoderClass( byte[] bytes, int targetWidthPx, int targetHeightPx )
    {
        try
        {
            // Classes are looked up by name, so an absent class or any reflective failure just
            // moves on to the provider attempt below.
            Class<?> decoderClass = Class.forName( "com.inet.report.encode.svg.JSVGDecoder" );
            Object decoder = decoderClass.getDeclaredConstructor().newInstance();
            Class<?> abstractDecoderClass = Class.forName( "com.inet.report.encode.AbstractDecoder" );
            abstractDecoderClass.getMethod( "setBuffer", byte[].class, int.class, int.class )
                .invoke( decoder, bytes, 0, bytes.length );
            Object image = Class.forName( "com.inet.report.encode.Decoder" ).getMethod( "getImage", int.class, int.class )
                .invoke( decoder, normalizeTargetSize( targetWidthPx ), normalizeTargetSize( targetHeightPx ) );
            if ( image instanceof BufferedImage bufferedImage )
            {
                return bufferedImage;
            }
        }
        catch ( Throwable ignored )
        {
        }

        try
        {
            // The second attempt goes through the provider singleton; a result that is not an
            // image, or any failure, gives null.
            Class<?> providerClass = Class.forName( "com.inet.report.encode.svg.api.SvgProvider" );
            Object provider = providerClass.getMethod( "getInstance" ).invoke( null );
            Object image = providerClass.getMethod( "getImage", byte[].class, int.class, int.class )
                .invoke( provider, bytes, normalizeTargetSize( targetWidthPx ), normalizeTargetSize( targetHeightPx ) );
            return image instanceof BufferedImage bufferedImage ? bufferedImage : null;
        }
        catch ( Throwable ignored )
        {
            return null;
        }
    }

    private static int normalizeTargetSize( int value )
    {
        // Zero or negative sizes become 512, e.g. decode(..., 0, 0) asks the Decoder-based paths
        // for 512x512, while EMF and WMF size from their bounds instead.
        return value > 0 ? value : 512;
    }

    @Nonnull
    private static BufferedImage decodeEmf( byte[] bytes, int targetWidthPx, int targetHeightPx ) throws Exception {
        // Patching first lets getBounds below see non-zero bounds on headers that left them empty.
        byte[] patched = patchEmfBounds( bytes );
        HemfPicture picture = new HemfPicture( new ByteArrayInputStream( patched ) );
        Rectangle2D bounds = picture.getBounds();
        // An explicit target wins; otherwise the bounds are rounded up with a floor of 1, e.g. a
        // width of 99.2 gives 100 and a width of 0 gives 1.
        int width = targetWidthPx > 0 ? targetWidthPx : Math.max( 1, (int) Math.ceil( bounds.getWidth() ) );
        int height = targetHeightPx > 0 ? targetHeightPx : Math.max( 1, (int) Math.ceil( bounds.getHeight() ) );
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // The picture is scaled into the whole width-by-height rectangle, so the output shape
            // follows the chosen size.
            picture.draw( g, new Rectangle2D.Double( 0, 0, width, height ) );
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            g.dispose();
        }
        return image;
    }

    /**
     * Fix zero-sized bounds in the EMF header.
     * Uses the frame field (@+24) and device metrics to derive the pixel bounds, treating frame units
     * as 1/100 mm. Returns the original bytes if bounds are already valid.
     */
    static byte[] patchEmfBounds( byte[] bytes ) {
        // The header must reach 88 bytes because the device metrics read below end there; shorter
        // input is returned unchanged.
        if ( bytes.length < 88 ) return bytes;
        ByteBuffer bb = ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN );
        int boundsRight = bb.getInt( 16 );
        int boundsBottom = bb.getInt( 20 );
        // When the bounds are already positive, the same array is returned without copying.
        if ( boundsRight > 0 && boundsBottom > 0 ) return bytes;

        int frameLeft = bb.getInt( 24 );
        int frameTop = bb.getInt( 28 );
        int frameRight = bb.getInt( 32 );
        int frameBottom = bb.getInt( 36 );
        int frameW = frameRight - frameLeft;
        int frameH = frameBottom - frameTop;
        if ( frameW <= 0 || frameH <= 0 ) return bytes;

        int devWpx = bb.getInt( 72 );
        int devHpx = bb.getInt( 76 );
        int devWmm = bb.getInt( 80 );
        int devHmm = bb.getInt( 84 );

        int newRight, newBottom;
        // Example: with device metrics of 1920 px over 508 mm and a frame width of 2540, 2540 *
        // 1920 / 50800 = 96 px; the fallback also gives 96, since 2540 * 96 / 2540 = 96.
        if ( devWpx > 0 && devHpx > 0 && devWmm > 0 && devHmm > 0 ) {
            newRight = (int) Math.round( frameW * (double) devWpx / ( devWmm * 100.0 ) );
            newBottom = (int) Math.round( frameH * (double) devHpx / ( devHmm * 100.0 ) );
        } else {
            // fallback: assume frame in 1/100 mm at 96 dpi
            newRight = (int) Math.round( frameW * 96.0 / 2540.0 );
            newBottom = (int) Math.round( frameH * 96.0 / 2540.0 );
        }

        // Writes go to a clone, so the caller's array stays unchanged.
        byte[] patched = bytes.clone();
        ByteBuffer pb = ByteBuffer.wrap( patched ).order( ByteOrder.LITTLE_ENDIAN );
        pb.putInt( 8, 0 ); // left offset
        pb.putInt( 12, 0 ); // top offset
        // Right and bottom are at least 1, so a frame that rounds to 0 px still yields non-empty
        // bounds.
        pb.putInt( 16, Math.max( 1, newRight ) );
        pb.putInt( 20, Math.max( 1, newBottom ) );
        return patched;
    }

    @Nonnull
    private static BufferedImage decodeWmf( byte[] bytes, int targetWidthPx, int targetHeightPx ) throws Exception {
        // Unlike the EMF path, WMF data is read without any header patching.
        HwmfPicture picture = new HwmfPicture( new ByteArrayInputStream( bytes ) );
        Rectangle2D bounds = picture.getBounds();
        int width = targetWidthPx > 0 ? targetWidthPx : Math.max( 1, (int) Math.ceil( bounds.getWidth() ) );
        int height = targetHeightPx > 0 ? targetHeightPx : Math.max( 1, (int) Math.ceil( bounds.getHeight() ) );
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            picture.draw( g, new Rectangle2D.Double( 0, 0, width, height ) );
        } finally {
            g.dispose();
        }
        return image;
    }
}
