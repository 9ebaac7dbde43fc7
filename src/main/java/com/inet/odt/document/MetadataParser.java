/*
 * Reads a few Dublin Core and ODF meta elements from a parsed metadata DOM into a caller-owned
 * field map, then copies every non-null map entry into the document properties' meta cache, keyed
 * by the enum constant name. parse is the only entry point: putField drops empty values and
 * firstText takes the trimmed text of the first matching element. The copy loop walks the whole
 * map, so entries the caller added before the call are copied too, and a field that is absent from
 * the XML keeps any value it already had.
 */
package com.inet.odt.document;

import com.inet.odt.document.elements.subelements.Field;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parses supported metadata fields from DC/meta XML parts.
 */
public final class MetadataParser
{
    /**
     * Extracts known metadata values and exposes non-null values under their field names.
     *
     * @param metaDom metadata XML document, may be {@code null}
     * @param documentProperties target properties cache
     * @param fieldValues mutable map receiving parsed metadata values
     */
    public void parse( @Nullable Document metaDom, @Nonnull DocumentProperties documentProperties,
                       @Nonnull Map<Field.FieldNames, String> fieldValues )
    {
        // A null DOM leaves both the field map and the meta cache untouched.
        if( metaDom == null )
        {
            return;
        }

        putField( fieldValues, Field.FieldNames.TITLE, firstText( metaDom, "http://purl.org/dc/elements/1.1/", "title" ) );
        putField( fieldValues, Field.FieldNames.AUTHOR,
                  firstText( metaDom, "urn:oasis:names:tc:opendocument:xmlns:meta:1.0", "initial-creator" ) );
        putField( fieldValues, Field.FieldNames.DATE, firstText( metaDom, "http://purl.org/dc/elements/1.1/", "date" ) );
        putField( fieldValues, Field.FieldNames.CREATEDATE,
                  firstText( metaDom, "urn:oasis:names:tc:opendocument:xmlns:meta:1.0", "creation-date" ) );
        // ODF keeps the date of the last modification in dc:date.
        putField( fieldValues, Field.FieldNames.MODIFIED_DATE, firstText( metaDom, "http://purl.org/dc/elements/1.1/", "date" ) );
        putField( fieldValues, Field.FieldNames.PRODUCER,
                  firstText( metaDom, "urn:oasis:names:tc:opendocument:xmlns:meta:1.0", "generator" ) );
        putField( fieldValues, Field.FieldNames.KEYWORDS,
                  firstText( metaDom, "http://purl.org/dc/elements/1.1/", "subject" ) );

        // Copies entries, for example TITLE with "Quarterly report" becomes meta key "TITLE";
        // entries holding null are skipped.
        for( Map.Entry<Field.FieldNames, String> entry : fieldValues.entrySet() )
        {
            if( entry.getValue() != null )
            {
                documentProperties.getMeta().put( entry.getKey().name(), entry.getValue() );
            }
        }
    }

    private static void putField( Map<Field.FieldNames, String> fieldValues, Field.FieldNames field, @Nullable String value )
    {
        // firstText trims, so whitespace-only text arrives here as an empty string and is dropped
        // like a missing element.
        if( value != null && !value.isEmpty() )
        {
            fieldValues.put( field, value );
        }
    }

    private static String firstText( @Nonnull Document doc, @Nonnull String namespace, @Nonnull String localName )
    {
        // Only the first element in document order is read; later elements with the same name are
        // ignored.
        NodeList nodes = doc.getElementsByTagNameNS( namespace, localName );
        if( nodes.getLength() == 0 )
        {
            return null;
        }
        String text = nodes.item( 0 ).getTextContent();
        return text == null ? null : text.trim();
    }

}
