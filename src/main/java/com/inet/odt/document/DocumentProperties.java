package com.inet.odt.document;

import com.inet.odt.document.elements.style.StyleTable;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Per-document holder whose getters return the same final instances every time, so callers fill
 * these collections in place and never receive null.
 */
public class DocumentProperties
{
    private final StyleTable styleTable = new StyleTable();

    private final Map<String, BufferedImage> pictures = new HashMap<>();

    /**
     * MetadataParser writes keys here as FieldNames enum constant names, for example "TITLE".
     */
    private final Map<String, String> meta = new HashMap<>();

    private final ParseCapabilityReport capabilityReport = new ParseCapabilityReport();

    /**
     * @return the mapping for the style name to the details
     */
    @Nonnull
    public StyleTable getStyleTable()
    {
        return styleTable;
    }

    /**
     * @return the cache of pixel data of all read images by image name
     */
    @Nonnull
    public Map<String, BufferedImage> getPictures()
    {
        return pictures;
    }

    /**
     * @return the cache of metadata they are stored as {@link Field.FieldNames#name()}
     */
    @Nonnull
    public Map<String, String> getMeta()
    {
        return meta;
    }

    /**
     * Returns the parser conformance level for known ODF feature bands.
     *
     * @return the mutable capability report
     */
    @Nonnull
    public ParseCapabilityReport getCapabilityReport()
    {
        return capabilityReport;
    }
}
