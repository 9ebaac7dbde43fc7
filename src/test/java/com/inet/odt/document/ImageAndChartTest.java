/*
 * Embeds PNG, SVG, WMF and EMF files and charts in 2 cm × 1 cm frames, and checks the images the
 * parser produces. The tests check the size in twips of each image, the pixel size and colours it
 * is decoded with, and the placeholder text for bytes that are not an image. They also check that
 * a bar chart is drawn as an image while a circle chart produces neither an image nor text
 * mentioning charts.
 */
package com.inet.odt.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderText;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ImageAndChartTest {

    /**
     * Every frame is 2 cm wide and 1 cm high and anchored to its own paragraph, so each image
     * lands in a separate paragraph.
     */
    private static String frame( String name, String child ) {
        return "<text:p><draw:frame draw:name=\"" + name + "\" text:anchor-type=\"paragraph\" svg:width=\"2cm\" svg:height=\"1cm\">" + child
            + "</draw:frame></text:p>";
    }

    private static String image( String href ) {
        // The href doubles as the frame name.
        return frame( href, "<draw:image xlink:href=\"" + href + "\"/>" );
    }

    private static List<RenderImage> images( OdtParseResult result ) {
        return OdtFile.objects( result.getPages().get( 0 ), RenderImage.class );
    }

    /** A placeable WMF that fills its 100×50 box with red. */
    private static byte[] wmf() {
        ByteBuffer b = ByteBuffer.allocate( 22 + 18 + 14 + 8 + 14 + 6 ).order( ByteOrder.LITTLE_ENDIAN );
        b.putInt( 0x9AC6CDD7 ).putShort( (short)0 ).putShort( (short)0 ).putShort( (short)0 ).putShort( (short)100 ).putShort( (short)50 )
            .putShort( (short)1440 ).putInt( 0 );
        // XORs the ten 16-bit little-endian words written so far and stores the result directly
        // after them.
        short checksum = 0;
        for( int i = 0; i < 20; i += 2 ) {
            checksum ^= b.getShort( i );
        }
        b.putShort( checksum );
        b.putShort( (short)1 ).putShort( (short)9 ).putShort( (short)0x300 ).putInt( ( 18 + 14 + 8 + 14 + 6 ) / 2 ).putShort( (short)1 )
            .putInt( 7 ).putShort( (short)0 );
        b.putInt( 7 ).putShort( (short)0x02FC ).putShort( (short)0 ).putInt( 0x0000FF ).putShort( (short)0 );
        b.putInt( 4 ).putShort( (short)0x012D ).putShort( (short)0 );
        b.putInt( 7 ).putShort( (short)0x041B ).putShort( (short)50 ).putShort( (short)100 ).putShort( (short)0 ).putShort( (short)0 );
        b.putInt( 3 ).putShort( (short)0 );
        return b.array();
    }

    /** An EMF that fills its 100×50 bounds with red. */
    private static byte[] emf() {
        ByteBuffer b = ByteBuffer.allocate( 108 + 24 + 12 + 24 + 20 ).order( ByteOrder.LITTLE_ENDIAN );
        b.putInt( 1 ).putInt( 108 ).putInt( 0 ).putInt( 0 ).putInt( 99 ).putInt( 49 ).putInt( 0 ).putInt( 0 ).putInt( 2646 ).putInt( 1323 )
            .putInt( 0x464D4520 ).putInt( 0x10000 ).putInt( b.capacity() ).putInt( 5 ).putShort( (short)2 ).putShort( (short)0 ).putInt( 0 ).putInt( 0 )
            .putInt( 0 ).putInt( 1920 ).putInt( 1080 ).putInt( 508 ).putInt( 286 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 508000 ).putInt( 285750 );
        b.putInt( 39 ).putInt( 24 ).putInt( 1 ).putInt( 0 ).putInt( 0x0000FF ).putInt( 0 );
        b.putInt( 37 ).putInt( 12 ).putInt( 1 );
        b.putInt( 43 ).putInt( 24 ).putInt( 0 ).putInt( 0 ).putInt( 99 ).putInt( 49 );
        b.putInt( 14 ).putInt( 20 ).putInt( 0 ).putInt( 16 ).putInt( 20 );
        return b.array();
    }

    @Test
    public void imagesAreDecodedAtTheirFrameSize() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><rect width=\"10\" height=\"10\" fill=\"#0000ff\"/></svg>";
        OdtParseResult result = new OdtFile().file( "Pictures/a.png", "image/png", OdtFile.png( Color.GREEN ) )
            .file( "Pictures/b.svg", "image/svg+xml", svg.getBytes( StandardCharsets.UTF_8 ) )
            .file( "Pictures/c.wmf", "image/x-wmf", wmf() ).file( "Pictures/d.emf", "image/x-emf", emf() )
            .body( image( "Pictures/a.png" ) + image( "Pictures/b.svg" ) + image( "Pictures/c.wmf" ) + image( "Pictures/d.emf" ) ).parse();
        List<RenderImage> images = images( result );
        assertEquals( 4, images.size() );
        for( RenderImage image : images ) {
            // 2 cm × 1440 / 2.54 gives 1133.9, which rounds to 1134 twips; 1 cm gives 566.9, which
            // rounds to 567.
            assertEquals( 1134, image.getWidthTwips() );
            assertEquals( 567, image.getHeightTwips() );
        }
        assertEquals( Color.GREEN.getRGB(), images.get( 0 ).getImage().getRGB( 1, 1 ) );
        // 1134 twips at 15 twips per pixel is 75.6, which comes out as 76 pixels, so the SVG is
        // drawn at frame size rather than at its own 10 × 10.
        assertEquals( 76, images.get( 1 ).getImage().getWidth() );
        assertEquals( Color.BLUE.getRGB(), images.get( 1 ).getImage().getRGB( 30, 15 ) );
        // Point (30, 15) lies inside the decoded frame-sized image, so the vector formats must
        // fill their whole box with the drawn colour.
        assertEquals( Color.RED.getRGB(), images.get( 2 ).getImage().getRGB( 30, 15 ) );
        assertEquals( Color.RED.getRGB(), images.get( 3 ).getImage().getRGB( 30, 15 ) );
    }

    @Test
    public void undecodableImageGetsAPlaceholder() throws Exception {
        // Bytes that are not an image give no RenderImage but exactly one text piece with the
        // placeholder message.
        OdtParseResult result = new OdtFile().file( "Pictures/bad.png", "image/png", "not an image".getBytes( StandardCharsets.US_ASCII ) )
            .body( image( "Pictures/bad.png" ) ).parse();
        assertTrue( images( result ).isEmpty() );
        assertEquals( 1, OdtFile.texts( result, "image format not supported" ).size() );
    }

    /**
     * Builds an embedded chart whose local table holds the values 3 and 5 for series S1,
     * referenced by the series range B2:B3; only the chart class changes between tests.
     */
    private static OdtFile chart( String chartClass ) {
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:chart><chart:chart chart:class=\"" + chartClass
            + "\"><chart:plot-area><chart:series chart:values-cell-range-address=\"local-table.$B$2:.$B$3\"/></chart:plot-area>"
            + "<table:table table:name=\"local-table\"><table:table-row><table:table-cell/><table:table-cell><text:p>S1</text:p></table:table-cell>"
            + "</table:table-row><table:table-row><table:table-cell><text:p>a</text:p></table:table-cell><table:table-cell office:value=\"3\"/>"
            + "</table:table-row><table:table-row><table:table-cell><text:p>b</text:p></table:table-cell><table:table-cell office:value=\"5\"/>"
            + "</table:table-row></table:table></chart:chart></office:chart></office:body></office:document-content>";
        // The object's content.xml is stored under the same folder name that the draw:object href
        // points to.
        return new OdtFile().file( "Object 1/content.xml", "text/xml", content.getBytes( StandardCharsets.UTF_8 ) )
            .body( frame( "Chart", "<draw:object xlink:href=\"./Object 1\"/>" ) );
    }

    @Test
    public void barChartIsDrawnAsImage() throws Exception {
        List<RenderImage> images = images( chart( "chart:bar" ).parse() );
        assertEquals( 1, images.size() );
        RenderImage chart = images.get( 0 );
        assertEquals( 1134, chart.getWidthTwips() );
        boolean seriesColour = false;
        // Scans every pixel, and one exact match of the series colour anywhere is enough.
        for( int x = 0; x < chart.getImage().getWidth(); x++ ) {
            for( int y = 0; y < chart.getImage().getHeight(); y++ ) {
                seriesColour |= chart.getImage().getRGB( x, y ) == new Color( 12, 93, 165 ).getRGB();
            }
        }
        assertTrue( seriesColour );
    }

    @Test
    public void otherChartClassesAreNotDrawn() throws Exception {
        OdtParseResult result = chart( "chart:circle" ).parse();
        // Only bar charts are drawn; a circle chart gives no image.
        assertTrue( images( result ).isEmpty() );
        List<RenderText> texts = OdtFile.objects( result.getPages().get( 0 ), RenderText.class );
        // No text piece may mention "chart", so an undrawn chart must not leave any text about the
        // chart behind.
        assertTrue( texts.stream().noneMatch( text -> text.getText().contains( "chart" ) ), texts.toString() );
    }
}
