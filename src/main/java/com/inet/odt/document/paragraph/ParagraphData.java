/*
 * Holds one paragraph's runs and style together with its list-label and border settings for
 * paragraph layout. The constructors fix the run list and the style. List prefix, list layout,
 * label image, outline level and border flags are filled in afterwards through setters. Those
 * setters turn an empty prefix into null and clamp negative image sizes and levels to zero.
 * getText joins the run texts into one plain string.
 */
package com.inet.odt.document.paragraph;

import com.inet.odt.document.elements.style.ListLevel;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Built paragraph model used by paragraph layout.
 */
public class ParagraphData {
    /**
     * Either an empty unmodifiable list, when null was passed, or a fresh ArrayList copy of the
     * caller's list, so later changes to the caller's list do not reach it.
     */
    private final List<TextRun> runs;
    private final ParagraphAndRunStyle style;
    private String listPrefix;
    private int outlineLevel;
    private boolean listLabelAlignment;
    private int listIndentTwips;
    private int listTextIndentTwips;
    private int listTabStopTwips;
    /**
     * Stays SPACE until setListLayout replaces it along with the other list measurements.
     */
    private ListLevel.LabelFollowedBy listLabelFollowedBy = ListLevel.LabelFollowedBy.SPACE;
    private BufferedImage listLabelImage;
    private int listLabelImageWidthTwips;
    private int listLabelImageHeightTwips;
    /**
     * Both border flags start true, so a paragraph draws its top and bottom borders unless a
     * caller turns one off.
     */
    private boolean borderDrawTop = true;
    private boolean borderDrawBottom = true;

    public ParagraphData(@Nonnull String text, @Nonnull ParagraphAndRunStyle style) {
        // Wraps the whole text in a single run that shares the paragraph's style object.
        this(List.of(new TextRun(text, style)), style);
    }

    public ParagraphData(@Nullable List<TextRun> runs, @Nonnull ParagraphAndRunStyle style) {
        this.runs = runs == null ? List.of() : new ArrayList<>(runs);
        this.style = style;
    }

    public @Nonnull String getText() {
        StringBuilder text = new StringBuilder();
        for (TextRun run : runs) {
            // Null entries are skipped, so a list holding run "ab", null and run "c" yields "abc".
            if (run != null) {
                text.append(run.getText());
            }
        }
        return text.toString();
    }
    public @Nonnull List<TextRun> getRuns() { return runs; }
    public @Nonnull ParagraphAndRunStyle getStyle() { return style; }
    public @Nullable String getListPrefix() { return listPrefix; }
    /**
     * An empty prefix is stored as null, so callers need only a null check to know there is no
     * list label.
     */
    public void setListPrefix(@Nullable String listPrefix) { this.listPrefix = listPrefix == null || listPrefix.isEmpty() ? null : listPrefix; }
    public void setListLayout(boolean listLabelAlignment, int listIndentTwips, int listTextIndentTwips, int listTabStopTwips, ListLevel.LabelFollowedBy listLabelFollowedBy) {
        this.listLabelAlignment = listLabelAlignment;
        this.listIndentTwips = listIndentTwips;
        this.listTextIndentTwips = listTextIndentTwips;
        this.listTabStopTwips = listTabStopTwips;
        this.listLabelFollowedBy = listLabelFollowedBy;
    }
    public boolean isListLabelAlignment() { return listLabelAlignment; }
    public int getListIndentTwips() { return listIndentTwips; }
    public int getListTextIndentTwips() { return listTextIndentTwips; }
    public int getListTabStopTwips() { return listTabStopTwips; }
    public ListLevel.LabelFollowedBy getListLabelFollowedBy() { return listLabelFollowedBy; }
    public void setListLabelImage(@Nullable BufferedImage listLabelImage, int listLabelImageWidthTwips, int listLabelImageHeightTwips) {
        this.listLabelImage = listLabelImage;
        // Negative sizes are clamped to zero, so -120 is stored as 0; the image itself may still
        // be null.
        this.listLabelImageWidthTwips = Math.max(0, listLabelImageWidthTwips);
        this.listLabelImageHeightTwips = Math.max(0, listLabelImageHeightTwips);
    }
    public @Nullable BufferedImage getListLabelImage() { return listLabelImage; }
    public int getListLabelImageWidthTwips() { return listLabelImageWidthTwips; }
    public int getListLabelImageHeightTwips() { return listLabelImageHeightTwips; }
    public int getOutlineLevel() { return outlineLevel; }
    /**
     * Clamped so the level is never negative; -1 becomes 0.
     */
    public void setOutlineLevel(int outlineLevel) { this.outlineLevel = Math.max(0, outlineLevel); }
    public boolean isBorderDrawTop() { return borderDrawTop; }
    public void setBorderDrawTop(boolean borderDrawTop) { this.borderDrawTop = borderDrawTop; }
    public boolean isBorderDrawBottom() { return borderDrawBottom; }
    public void setBorderDrawBottom(boolean borderDrawBottom) { this.borderDrawBottom = borderDrawBottom; }
}
