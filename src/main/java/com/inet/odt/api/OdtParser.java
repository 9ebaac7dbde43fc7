/*
 * Parses an ODT stream into pages and metadata. An OdtDocumentAnalyzer reads the stream, and its
 * pages are then fetched from it. Each internal field value it reports is translated to the public
 * OdtFieldNames key. The pages and the collected values are returned together as an
 * OdtParseResult.
 */
package com.inet.odt.api;

import com.inet.annotations.InternalApi;
import com.inet.odt.document.OdtDocumentAnalyzer;
import com.inet.odt.document.elements.subelements.Field;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Open Document Format parser.
 *
 */
@InternalApi
public final class OdtParser
{

    private OdtParser()
    {
    }

    /**
     * Parses the Open Document Format.
     *
     * @param in parse the stream.
     * @return the result with metadata.
     * @throws Exception parsing errors
     */
    @SuppressWarnings( "resource" )
    public static @Nonnull OdtParseResult parse( @Nonnull InputStream in ) throws Exception
    {
        OdtDocumentAnalyzer parser = new OdtDocumentAnalyzer( in );
        // Values and pages are read from the analyzer only after this call has run.
        parser.parse();
        Map<OdtFieldNames, String> meta = new EnumMap<OdtFieldNames, String>( OdtFieldNames.class );
        for( Field.FieldNames key : Field.FieldNames.values() )
        {
            String value = parser.getValue( key );
            // Null and empty values are dropped, so the result map holds keys only for fields with
            // a non-empty value.
            if( value != null && !value.isEmpty() )
            {
                meta.put( mapFieldName( key ), value );
            }
        }
        return new OdtParseResult( parser.getPages(), meta );
    }

    /**
     * Translates the internal field enum to the public one, one constant to one constant; for
     * example MODIFIED_DATE becomes MODIFIEDDATE. An internal constant with no case here throws
     * IllegalArgumentException, which aborts parse.
     */
    private static OdtFieldNames mapFieldName( Field.FieldNames internal )
    {
        switch( internal )
        {
            case TITLE:
                return OdtFieldNames.TITLE;
            case AUTHOR:
                return OdtFieldNames.AUTHOR;
            case CREATEDATE:
                return OdtFieldNames.CREATEDATE;
            case DATE:
                return OdtFieldNames.DATE;
            case PAGE:
                return OdtFieldNames.PAGE;
            case NUMPAGES:
                return OdtFieldNames.NUMPAGES;
            case KEYWORDS:
                return OdtFieldNames.KEYWORDS;
            case MODIFIED_DATE:
                return OdtFieldNames.MODIFIEDDATE;
            case PRODUCER:
                return OdtFieldNames.PRODUCER;
            default:
                throw new IllegalArgumentException( "Unknown field name: " + internal );
        }
    }

}
