/*
 * Marks a point in the document element stream where a section layout opens or closes, and carries
 * the section style that applies there.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.style.SectionStyle;

import javax.annotation.Nonnull;

/**
 * In-document marker preserving section layout changes relative to the document text stream.
 */
public final class SectionLayoutChangeMarker extends DocumentElement
{

    private final SectionStyle style;

    private final boolean      opening;

    public SectionLayoutChangeMarker( @Nonnull SectionStyle style )
    {
        // Defaults to an opening marker.
        this( style, true );
    }

    public SectionLayoutChangeMarker( @Nonnull SectionStyle style, boolean opening )
    {
        // Keeps the result of copy() rather than the caller's instance.
        this.style = style.copy();
        this.opening = opening;
    }

    @Nonnull
    public SectionStyle getStyle()
    {
        return style;
    }

    public boolean isOpening()
    {
        return opening;
    }

}
