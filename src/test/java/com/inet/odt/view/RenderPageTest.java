/*
 * Paints parsed pages into BufferedImage rasters and checks pixel colours. It covers
 * RenderPage.render at full size, renderPage scaled into given bounds, and renderPageContent,
 * which maps only the area inside the margins onto the bounds. paint prepares a white image and
 * runs a painter, and hasDarkPixel scans a box for text. Pixel positions come from centimetres at
 * 96 dpi, 37.8 px a cm, and from twips at 15 a pixel.
 */
package com.inet.odt.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

public class RenderPageTest {

    /**
     * Fills the image white first, so unpainted areas read 0xFFFFFF, then runs the painter and
     * disposes the graphics.
     */
    private static BufferedImage paint( int width, int height, Consumer<Graphics2D> painter ) {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, width, height );
        painter.accept( g );
        g.dispose();
        return image;
    }

    /**
     * Scans the half-open box from x0,y0 to x1,y1 for a pixel whose blue and green bytes are both
     * below 100. Red is not checked, so the yellow background (green 255) never counts, while
     * black text does.
     */
    private static boolean hasDarkPixel( BufferedImage image, int x0, int y0, int x1, int y1 ) {
        for( int x = x0; x < x1; x++ ) {
            for( int y = y0; y < y1; y++ ) {
                if( ( image.getRGB( x, y ) & 0xFF ) < 100 && ( image.getRGB( x, y ) >> 8 & 0xFF ) < 100 ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pagesPaintBackgroundBorderTextShapesAndImages() throws Exception {
        // 10 × 10 cm, 1 cm margins: 378 px at 96 dpi
        OdtParseResult result = new OdtFile().file( "Pictures/a.png", "image/png", OdtFile.png( Color.BLUE ) )
            .pageLayouts( "<style:page-layout style:name=\"pm1\"><style:page-layout-properties fo:page-width=\"10cm\" fo:page-height=\"10cm\""
                + " fo:margin-top=\"1cm\" fo:margin-bottom=\"1cm\" fo:margin-left=\"1cm\" fo:margin-right=\"1cm\" fo:background-color=\"#ffff00\""
                + " fo:border=\"0.1cm solid #000000\"/></style:page-layout>" )
            .automaticStyles( "<style:style style:name=\"gr1\" style:family=\"graphic\"><style:graphic-properties draw:fill=\"solid\""
                + " draw:fill-color=\"#00ff00\"/></style:style>" )
            .body( "<text:p>Text<draw:rect text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x=\"0cm\" svg:y=\"2cm\" svg:width=\"2cm\""
                + " svg:height=\"2cm\"/><draw:frame text:anchor-type=\"paragraph\" svg:x=\"4cm\" svg:y=\"2cm\" svg:width=\"2cm\" svg:height=\"2cm\">"
                + "<draw:image xlink:href=\"Pictures/a.png\"/></draw:frame></text:p>" ).parse();
        RenderPage page = result.getPages().get( 0 );

        BufferedImage full = paint( 378, 378, page::render );
        // (5, 5) lies in the margin, which still shows the yellow page background.
        assertEquals( 0xFFFF00, full.getRGB( 5, 5 ) & 0xFFFFFF );
        // y 39 falls inside the 0.1 cm border band, about 3.8 px, that starts at the 37.8 px
        // margin.
        assertEquals( 0x000000, full.getRGB( 100, 39 ) & 0xFFFFFF );
        // The green rectangle sits at the margin and 2 cm (75.6 px) below the paragraph. The image
        // frame is 4 cm (151 px) further right, hence x 227.
        assertEquals( 0x00FF00, full.getRGB( 75, 150 ) & 0xFFFFFF );
        assertEquals( 0x0000FF, full.getRGB( 227, 150 ) & 0xFFFFFF );
        RenderText text = OdtFile.texts( result, "Text" ).get( 0 );
        // Dividing twips by 15 gives pixels at 96 dpi.
        int textX = text.getxTwips() / 15;
        int baseline = text.getyTwips() / 15;
        // Looks for dark text pixels in a 12 px band above the baseline, across the width of the
        // run.
        assertTrue( hasDarkPixel( full, textX, baseline - 12, textX + text.getWidthTwips() / 15, baseline ) );

        // Into 189 × 189 bounds the page is drawn at half scale, so the probes are the full-size
        // ones halved: 75 → 37, 150 → 75, 227 → 113.
        BufferedImage half = paint( 189, 189, g -> page.renderPage( g, new Rectangle2D.Double( 0, 0, 189, 189 ) ) );
        assertEquals( 0x00FF00, half.getRGB( 37, 75 ) & 0xFFFFFF );
        assertEquals( 0x0000FF, half.getRGB( 113, 75 ) & 0xFFFFFF );

        // the content area, 8 × 8 cm, fills the bounds: the margin corner is the origin
        BufferedImage content = paint( 340, 340, g -> page.renderPageContent( g, new Rectangle2D.Double( 0, 0, 302, 302 ) ) );
        // Without the 37.8 px margin shift, the full-size probe (75, 150) for the green rectangle
        // becomes (37, 113).
        assertEquals( 0x00FF00, content.getRGB( 37, 113 ) & 0xFFFFFF );
        // The page background fills the content area too.
        assertEquals( 0xFFFF00, content.getRGB( 300, 5 ) & 0xFFFFFF );
        // nothing is painted outside the bounds
        assertEquals( 0xFFFFFF, content.getRGB( 320, 320 ) & 0xFFFFFF );
    }

    @Test
    public void doubleBorderLinesRunAlongBothEdgesOfTheirBand() throws Exception {
        OdtParseResult result = new OdtFile().pageLayouts( "<style:page-layout style:name=\"pm1\"><style:page-layout-properties fo:page-width=\"10cm\""
            + " fo:page-height=\"10cm\" fo:margin-top=\"1cm\" fo:margin-bottom=\"1cm\" fo:margin-left=\"1cm\" fo:margin-right=\"1cm\""
            + " fo:border=\"0.2cm double #000000\"/></style:page-layout>" ).body( "<text:p/>" ).parse();
        BufferedImage image = paint( 378, 378, result.getPages().get( 0 )::render );
        // the top border's band starts at the margin, 37.8 px down, and is 7.5 px high: two lines with a gap between
        assertEquals( 0x000000, image.getRGB( 189, 38 ) & 0xFFFFFF );
        assertEquals( 0xFFFFFF, image.getRGB( 189, 40 ) & 0xFFFFFF );
        assertEquals( 0x000000, image.getRGB( 189, 43 ) & 0xFFFFFF );
        assertEquals( 0xFFFFFF, image.getRGB( 189, 47 ) & 0xFFFFFF );
    }
}
