/*
 * Parses the .odt named by the first argument and prints each metadata entry as key=value, then
 * the page count. It then draws each page onto its own image, sized from the page layout, and
 * writes it as page-N.png into the folder named by the second argument. The parse result is read
 * in full, metadata first and then pages, before any image is written.
 */
import com.inet.odt.api.OdtFieldNames;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.OdtParser;
import com.inet.odt.view.RenderPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Example: renders every page of an .odt file to PNG and prints the document's metadata and page count.
 * <p>
 * Run with Java's single-file source launcher against the built classes, see README.md.
 */
public class OdtToPng {

    public static void main( String[] args ) throws Exception {
        // Fewer than two arguments end the run with exit code 1; any arguments after the second
        // are ignored.
        if( args.length < 2 ) {
            System.err.println( "Usage: java -cp <classpath> examples/OdtToPng.java <file.odt> <output folder>" );
            System.exit( 1 );
        }
        OdtParseResult result;
        try( InputStream in = new FileInputStream( args[0] ) ) {
            result = OdtParser.parse( in );
        }
        for( Map.Entry<OdtFieldNames, String> entry : result.getMetadata().entrySet() ) {
            System.out.println( entry.getKey() + "=" + entry.getValue() );
        }
        List<RenderPage> pages = result.getPages();
        System.out.println( "pages=" + pages.size() );

        File folder = new File( args[1] );
        // Creates any missing parent folders; a folder that already exists is used as it is.
        folder.mkdirs();
        for( int i = 0; i < pages.size(); i++ ) {
            RenderPage page = pages.get( i );
            // twips to pixels at 96 dpi
            int width = Math.max( 1, page.getPageLayout().getPageWidth() / 15 );
            // Integer division truncates, so an A4 width of 11906 twips gives 793 pixels; Math.max
            // keeps a page under 15 twips at 1 pixel, because BufferedImage rejects a size of 0.
            int height = Math.max( 1, page.getPageLayout().getPageHeight() / 15 );
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image.createGraphics();
            try {
                // A new TYPE_INT_RGB image starts all black, so it is filled white before the page
                // is drawn.
                g.setColor( Color.WHITE );
                g.fillRect( 0, 0, width, height );
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                // The target rectangle is exactly the image size, so the page is scaled to one
                // pixel per 15 twips.
                page.renderPage( g, new Rectangle2D.Double( 0, 0, width, height ) );
            } finally {
                // Disposing in finally releases the graphics even when renderPage throws.
                g.dispose();
            }
            // File numbers start at 1, so the first page becomes page-1.png.
            File png = new File( folder, "page-" + ( i + 1 ) + ".png" );
            ImageIO.write( image, "png", png );
            System.out.println( "wrote " + png.getPath() );
        }
    }
}
