/*
 * Models one paragraph as a list of text runs with a paragraph style, plus optional list-label
 * data and an outline level. The list-label data is a prefix, an image and layout measures in
 * twips. Constructors copy the run list, and plain text is wrapped in a single run that shares the
 * paragraph style. The list fields start at defaults and are filled later through setListPrefix,
 * setListLayout and setListLabelImage. Those setters clamp negative sizes and levels to zero, so
 * the getters never return them.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.style.ListLevel;
import com.inet.odt.document.elements.style.ListLevel.LabelFollowedBy;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.paragraph.TextRun;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ParagraphElement extends DocumentElement {

    private final List<TextRun>        runs;

    private final ParagraphAndRunStyle style;

    /**
     * Null means no label, because setListPrefix turns an empty string into null; callers only
     * need the null check.
     */
    private String                     listPrefix;

    private int                        outlineLevel;

    private boolean                    listLabelAlignment;

    private int                        listIndentTwips;

    private int                        listTextIndentTwips;

    private int                        listTabStopTwips;

    /**
     * This is the same default that setListLayout restores when it is given no level.
     */
    private LabelFollowedBy            listLabelFollowedBy = LabelFollowedBy.SPACE;

    private java.awt.image.BufferedImage listLabelImage;

    private int                        listLabelImageWidthTwips;

    private int                        listLabelImageHeightTwips;

    public ParagraphElement( @Nonnull String text, @Nonnull ParagraphAndRunStyle style )
    {
        this( List.of( new TextRun( text, style ) ), style );
    }

    public ParagraphElement( @Nullable List<TextRun> runs, @Nonnull ParagraphAndRunStyle style )
    {
        // A null list becomes an immutable empty list, and any other list is copied, so later
        // changes to the caller's list do not reach this paragraph; null entries survive the copy.
        this.runs = runs == null ? List.of() : new ArrayList<>( runs );
        this.style = style;
    }

    @Nonnull
    public String getText()
    {
        if ( runs == null || runs.isEmpty() )
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Null runs are skipped, so a list holding only nulls yields "".
        for ( TextRun run : runs )
        {
            if ( run != null )
            {
                sb.append( run.getText() );
            }
        }
        return sb.toString();
    }

    @Nonnull
    public List<TextRun> getRuns()
    {
        // Returns the internal list, so edits show through; when built from text or from null it
        // is a List.of, and adding to it throws UnsupportedOperationException.
        return runs;
    }

    @Nonnull
    public ParagraphAndRunStyle getStyle()
    {
        return style;
    }

    @Nullable
    public String getListPrefix()
    {
        return listPrefix;
    }

    public void setListPrefix( @Nullable String listPrefix )
    {
        this.listPrefix = listPrefix == null || listPrefix.isEmpty() ? null : listPrefix;
    }

    public void setListLayout( @Nullable ListLevel listLevel )
    {
        // A null level resets the five layout fields to their initial values and leaves the
        // prefix, image and outline level untouched.
        if ( listLevel == null )
        {
            listLabelAlignment = false;
            listIndentTwips = 0;
            listTextIndentTwips = 0;
            listTabStopTwips = 0;
            listLabelFollowedBy = LabelFollowedBy.SPACE;
            return;
        }
        listLabelAlignment = listLevel.isLabelAlignment();
        listIndentTwips = listLevel.getIndentTwips();
        listTextIndentTwips = listLevel.getTextIndentTwips();
        listTabStopTwips = listLevel.getTabStopTwips();
        listLabelFollowedBy = listLevel.getLabelFollowedBy();
    }

    public void setListLabelImage( @Nullable java.awt.image.BufferedImage image, int widthTwips, int heightTwips )
    {
        this.listLabelImage = image;
        // Negative sizes clamp to zero, e.g. -120 stores 0; the image may be null whatever the
        // sizes are.
        this.listLabelImageWidthTwips = Math.max( 0, widthTwips );
        this.listLabelImageHeightTwips = Math.max( 0, heightTwips );
    }

    @Nullable
    public java.awt.image.BufferedImage getListLabelImage()
    {
        return listLabelImage;
    }

    public int getListLabelImageWidthTwips()
    {
        return listLabelImageWidthTwips;
    }

    public int getListLabelImageHeightTwips()
    {
        return listLabelImageHeightTwips;
    }

    public boolean isListLabelAlignment()
    {
        return listLabelAlignment;
    }

    public int getListIndentTwips()
    {
        return listIndentTwips;
    }

    public int getListTextIndentTwips()
    {
        return listTextIndentTwips;
    }

    public int getListTabStopTwips()
    {
        return listTabStopTwips;
    }

    public LabelFollowedBy getListLabelFollowedBy()
    {
        return listLabelFollowedBy;
    }

    public int getOutlineLevel()
    {
        return outlineLevel;
    }

    public void setOutlineLevel( int outlineLevel )
    {
        // A negative level is stored as 0, e.g. -1 gives 0.
        this.outlineLevel = Math.max( 0, outlineLevel );
    }
}
