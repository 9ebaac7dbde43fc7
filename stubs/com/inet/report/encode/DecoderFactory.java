/*
 * Stand-in for the host product's registry of image decoders: SVG is handed on to JSVG, raster
 * formats to ImageIO. Other data, such as StarView metafiles, has no decoder.
 */
package com.inet.report.encode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

/**
 * Finds the decoder for image data.
 */
public final class DecoderFactory {

    private DecoderFactory() {
    }

    /**
     * @param data the buffer
     * @param offset the start of the image in the buffer
     * @param length the length of the image
     * @return a decoder for the image, or null if no decoder reads it
     * @throws Exception if the data can't be read
     */
    public static Decoder getDecoder( byte[] data, int offset, int length ) throws Exception {
        if( isSvg( data, offset, length ) ) {
            SVGDocument svg = new SVGLoader().load( new ByteArrayInputStream( data, offset, length ), null, LoaderContext.createDefault() );
            return svg == null ? null : ( width, height ) -> renderSvg( svg, width, height );
        }
        try( ImageInputStream in = ImageIO.createImageInputStream( new ByteArrayInputStream( data, offset, length ) ) ) {
            if( !ImageIO.getImageReaders( in ).hasNext() ) {
                return null;
            }
        }
        return ( width, height ) -> ImageIO.read( new ByteArrayInputStream( data, offset, length ) );
    }

    private static boolean isSvg( byte[] data, int offset, int length ) {
        String head = new String( data, offset, Math.min( length, 4096 ), StandardCharsets.UTF_8 );
        return head.contains( "<svg" );
    }

    private static BufferedImage renderSvg( SVGDocument svg, int width, int height ) {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            svg.render( null, g, new ViewBox( width, height ) );
        } finally {
            g.dispose();
        }
        return image;
    }
}
