package com.inet.odt.document;

import com.inet.classloader.LoaderUtils;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses {@code META-INF/manifest.xml} and resolves deterministic image MIME types.
 */
public final class ManifestParser
{
    /**
     * Resolves a media type for an image href with a normalized package path fallback.
     *
     * @param imageMimeTypes manifest entries keyed by href
     * @param href requested image href
     * @return resolved MIME type, or {@code null} when unavailable
     */
    public static @Nullable String mimeTypeForHref( @Nonnull Map<String, String> imageMimeTypes,
                                                   @Nullable String href )
    {
        // A null or empty href yields null without touching the map.
        if( href == null || href.isEmpty() )
        {
            return null;
        }

        // An exact match wins first, so an entry spelled exactly like the href is preferred over
        // its normalized form.
        String mimeType = imageMimeTypes.get( href );
        if( mimeType != null )
        {
            return mimeType;
        }

        // Fallback lookup, for example "./Pictures/a.png" is retried as "Pictures/a.png".
        return imageMimeTypes.get( packagePathForHref( href ) );
    }

    /**
     * Normalizes a package-relative href for manifest lookup.
     *
     * @param href relative package href
     * @return normalized package path
     */
    public static @Nullable String packagePathForHref( @Nullable String href )
    {
        if( href == null || href.isEmpty() )
        {
            return null;
        }

        // Backslashes become slashes first, so "\Pictures\a.png" becomes "/Pictures/a.png" and
        // then loses its leading slash below.
        String normalized = href.replace( '\\', '/' );
        while( normalized.startsWith( "./" ) )
        {
            normalized = normalized.substring( 2 );
        }
        // Repeated leading slashes are all removed: "//Pictures/a.png" becomes "Pictures/a.png".
        while( normalized.startsWith( "/" ) )
        {
            normalized = normalized.substring( 1 );
        }
        return normalized;
    }

    /**
     * Parses the manifest media types keyed by package path.
     *
     * @param in manifest stream
     * @return deterministic MIME type map
     * @throws Exception if XML parsing fails
     */
    @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is already disabled in the factory")
    public @Nonnull Map<String, String> parseMimeTypes( @Nonnull InputStream in )
        throws Exception
    {
        // Insertion order follows the manifest. A duplicate full-path keeps its first position but
        // takes the later media type.
        Map<String, String> imageMimeTypes = new LinkedHashMap<>();
        DocumentBuilderFactory factory = LoaderUtils.newDocumentBuilderFactory();
        factory.setNamespaceAware( true );
        Document manifest = factory.newDocumentBuilder().parse( in );
        NodeList entries = manifest.getElementsByTagNameNS(
            "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "file-entry" );
        // Only when no element matched in the manifest namespace, retry by the qualified name.
        if( entries.getLength() == 0 )
        {
            entries = manifest.getElementsByTagName( "manifest:file-entry" );
        }
        for( int i = 0; i < entries.getLength(); i++ )
        {
            Element entry = (Element)entries.item( i );
            String fullPath = entry.getAttributeNS(
                "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "full-path" );
            String mediaType = entry.getAttributeNS(
                "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "media-type" );
            // DOM getAttributeNS returns an empty string for a missing attribute, so the emptiness
            // test is what triggers the prefixed-name fallback.
            if( fullPath == null || fullPath.isEmpty() )
            {
                fullPath = entry.getAttribute( "manifest:full-path" );
            }
            if( mediaType == null || mediaType.isEmpty() )
            {
                mediaType = entry.getAttribute( "manifest:media-type" );
            }
            // Entries lacking either value are dropped. Every other entry is kept, whatever its
            // media type.
            if( fullPath != null && !fullPath.isEmpty() && mediaType != null && !mediaType.isEmpty() )
            {
                imageMimeTypes.put( fullPath, mediaType );
            }
        }
        return imageMimeTypes;
    }
}
