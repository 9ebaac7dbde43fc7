package com.inet.odt.api;

import com.inet.annotations.InternalApi;

/**
 * Supported custom field names in ODT
 */
@InternalApi
public enum OdtFieldNames
{
    /**
     * Metadata keys. OdtParser.mapFieldName maps each internal field name onto one of these.
     */
    TITLE, AUTHOR, CREATEDATE, DATE, PAGE, NUMPAGES, KEYWORDS, MODIFIEDDATE, PRODUCER
}
