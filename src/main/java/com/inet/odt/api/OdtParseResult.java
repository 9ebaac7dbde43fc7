/*
 * Holds the rendered pages and the document metadata produced by OdtParser.parse, and exposes both
 * as read-only views that are set once at construction.
 */
package com.inet.odt.api;

import com.inet.annotations.InternalApi;
import com.inet.odt.view.RenderPage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * ODT as pages.
 */
@InternalApi
public final class OdtParseResult
{

    private final List<RenderPage> pages;

    private final Map<OdtFieldNames, String> metadata;

    public OdtParseResult(@Nonnull List<RenderPage> pages, @Nonnull Map<OdtFieldNames, String> metadata )
    {
        this.pages = Collections.unmodifiableList( pages );
        // Copying into an EnumMap detaches the metadata from the caller's map and keeps the keys
        // in enum order. The page list is only wrapped, so later changes to the caller's list
        // still show through.
        this.metadata = Collections.unmodifiableMap( new EnumMap<OdtFieldNames, String>( metadata ) );
    }

    public @Nonnull List<RenderPage> getPages()
    {
        return pages;
    }

    public @Nonnull Map<OdtFieldNames, String> getMetadata()
    {
        return metadata;
    }

}
