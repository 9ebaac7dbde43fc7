/*
 * Builds an ODF text package in memory for the tests. The builder methods each replace one XML
 * section. toBytes wraps those sections in content.xml, styles.xml and an optional meta.xml, adds
 * the extra files, and writes the manifest last. parse feeds those bytes to OdtParser the way a
 * caller would. The static helpers walk the resulting render tree to find objects of a type or
 * text pieces that contain a string.
 */
package com.inet.odt;

import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.OdtParser;
import com.inet.odt.api.RenderText;
import com.inet.odt.view.RenderPage;
import com.inet.odt.view.render.RenderContainer;
import com.inet.odt.view.render.RenderObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds a small .odt package in memory for the tests and parses it with {@link OdtParser}.
 */
public final class OdtFile {

    /**
     * Every root element, the manifest's included, gets all these declarations, so test snippets
     * may use any of these prefixes without declaring them; the string ends with office:version,
     * so it can only be placed inside a root start tag.
     */
    private static final String NAMESPACES = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
        + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
        + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
        + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
        + " xmlns:xlink=\"http://www.w3.org/1999/xlink\""
        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
        + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\""
        + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
        + " xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\""
        + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\""
        + " office:version=\"1.3\"";

    /** An A4 page with 2 cm margins. */
    private static final String DEFAULT_PAGE = "<style:page-layout style:name=\"pm1\"><style:page-layout-properties"
        + " fo:page-width=\"21cm\" fo:page-height=\"29.7cm\" fo:margin-top=\"2cm\" fo:margin-bottom=\"2cm\""
        + " fo:margin-left=\"2cm\" fo:margin-right=\"2cm\"/></style:page-layout>";

    /**
     * Empty defaults keep every generated part well formed, so a file with only a body still
     * parses.
     */
    private String body = "";
    private String automaticStyles = "";
    private String styles = "";
    /**
     * The default master page "Standard" refers to the layout named pm1, so a replacement page
     * layout needs that name unless masterPages is replaced too.
     */
    private String pageLayouts = DEFAULT_PAGE;
    private String masterPages = "<style:master-page style:name=\"Standard\" style:page-layout-name=\"pm1\"/>";
    /**
     * Stays null unless meta is called; toBytes writes meta.xml and its manifest entry only when
     * it is non-null.
     */
    private String meta;
    /**
     * Insertion order decides the order of both the zip entries and the manifest entries; adding a
     * path a second time replaces its data but keeps its first position.
     */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> mediaTypes = new LinkedHashMap<>();

    /** @param xml the content of office:text */
    public OdtFile body( String xml ) {
        // Each builder call replaces the earlier value rather than appending, and returns this so
        // calls can be chained.
        body = xml;
        return this;
    }

    /** @param xml automatic styles of content.xml */
    public OdtFile automaticStyles( String xml ) {
        automaticStyles = xml;
        return this;
    }

    /** @param xml the common styles of styles.xml */
    public OdtFile styles( String xml ) {
        styles = xml;
        return this;
    }

    /** @param xml page layouts, the automatic styles of styles.xml */
    public OdtFile pageLayouts( String xml ) {
        pageLayouts = xml;
        return this;
    }

    /** @param xml the master pages of styles.xml */
    public OdtFile masterPages( String xml ) {
        masterPages = xml;
        return this;
    }

    /** @param xml the content of office:meta; without it, the package has no meta.xml */
    public OdtFile meta( String xml ) {
        meta = xml;
        return this;
    }

    /** Adds another file to the package and lists it in the manifest. */
    public OdtFile file( String path, String mediaType, byte[] data ) {
        files.put( path, data );
        mediaTypes.put( path, mediaType );
        return this;
    }

    public byte[] toBytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( out ) ) {
            // The ODF package format expects mimetype as the first entry, stored uncompressed.
            byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes( StandardCharsets.US_ASCII );
            ZipEntry entry = new ZipEntry( "mimetype" );
            entry.setMethod( ZipEntry.STORED );
            // ZipOutputStream requires the size and CRC of a STORED entry before the entry is
            // written, so the CRC32 of the bytes is computed up front.
            entry.setSize( mimetype.length );
            CRC32 crc = new CRC32();
            crc.update( mimetype );
            entry.setCrc( crc.getValue() );
            zip.putNextEntry( entry );
            zip.write( mimetype );
            // The manifest always lists the root entry, content.xml and styles.xml; the optional
            // entries are appended below as they are written.
            StringBuilder manifest = new StringBuilder( "<manifest:manifest" + NAMESPACES + ">"
                + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                + "<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>" );
            put( zip, "content.xml", "<office:document-content" + NAMESPACES + "><office:automatic-styles>" + automaticStyles
                + "</office:automatic-styles><office:body><office:text>" + body + "</office:text></office:body></office:document-content>" );
            // Page layouts go into the automatic styles of styles.xml, next to the master pages
            // that refer to them, and not into content.xml.
            put( zip, "styles.xml", "<office:document-styles" + NAMESPACES + "><office:styles>" + styles
                + "</office:styles><office:automatic-styles>" + pageLayouts + "</office:automatic-styles><office:master-styles>"
                + masterPages + "</office:master-styles></office:document-styles>" );
            if( meta != null ) {
                put( zip, "meta.xml", "<office:document-meta" + NAMESPACES + "><office:meta>" + meta + "</office:meta></office:document-meta>" );
                manifest.append( "<manifest:file-entry manifest:full-path=\"meta.xml\" manifest:media-type=\"text/xml\"/>" );
            }
            // Extra files use the default compressed method, and each gets a manifest entry with
            // the media type given for the same path.
            for( Map.Entry<String, byte[]> file : files.entrySet() ) {
                zip.putNextEntry( new ZipEntry( file.getKey() ) );
                zip.write( file.getValue() );
                manifest.append( "<manifest:file-entry manifest:full-path=\"" + file.getKey() + "\" manifest:media-type=\""
                    + mediaTypes.get( file.getKey() ) + "\"/>" );
            }
            // Written last so that it lists every entry added before it.
            put( zip, "META-INF/manifest.xml", manifest + "</manifest:manifest>" );
        }
        // Read only after try-with-resources has closed the zip, because closing writes the
        // central directory that a reader needs.
        return out.toByteArray();
    }

    /** Parses the package the way a user does. */
    public OdtParseResult parse() throws Exception {
        // The package is rebuilt on each call, so builder changes made after an earlier parse are
        // picked up.
        return OdtParser.parse( new ByteArrayInputStream( toBytes() ) );
    }

    /** @return a 4×4 PNG of one colour */
    public static byte[] png( Color color ) throws Exception {
        // TYPE_INT_RGB has no alpha, so every pixel is exactly the opaque colour given.
        BufferedImage image = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( color );
        g.fillRect( 0, 0, 4, 4 );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }

    private static void put( ZipOutputStream zip, String name, String xml ) throws Exception {
        zip.putNextEntry( new ZipEntry( name ) );
        // Each part gets an XML declaration naming UTF-8, which matches the encoding used; the
        // entry is left open until the next putNextEntry or the close of the zip ends it.
        zip.write( ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /** @return the render objects of a page of the given type, in drawing order, containers flattened */
    public static <T> List<T> objects( RenderPage page, Class<T> type ) {
        List<T> found = new ArrayList<>();
        collect( page.getRenderObjectList(), type, found );
        return found;
    }

    /** @return the text pieces of all pages that contain the text */
    public static List<RenderText> texts( OdtParseResult result, String text ) {
        List<RenderText> found = new ArrayList<>();
        for( RenderPage page : result.getPages() ) {
            for( RenderText piece : objects( page, RenderText.class ) ) {
                // Pieces with null text are skipped; contains also matches partly, so a search for
                // "Intro" also finds "Intro 1".
                if( piece.getText() != null && piece.getText().contains( text ) ) {
                    found.add( piece );
                }
            }
        }
        return found;
    }

    private static <T> void collect( List<? extends RenderObject> objects, Class<T> type, List<T> found ) {
        for( RenderObject object : objects ) {
            // A container that matches the type is added before its children, so the result is in
            // depth-first pre-order.
            if( type.isInstance( object ) ) {
                found.add( type.cast( object ) );
            }
            if( object instanceof RenderContainer container ) {
                collect( container.getRenderObjectList(), type, found );
            }
        }
    }
}
