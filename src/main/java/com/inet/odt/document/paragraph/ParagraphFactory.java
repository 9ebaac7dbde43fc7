/*
 * Builds a ParagraphData from a parsed ParagraphElement. It passes the element's runs and style to
 * the constructor, then copies list prefix, list layout, label image and outline level through the
 * setters so that their normalization applies.
 */
package com.inet.odt.document.paragraph;

import com.inet.odt.document.elements.subelements.ParagraphElement;

import javax.annotation.Nonnull;

/**
 * Creates layout data from a parsed tree element.
 */
public final class ParagraphFactory {
    private ParagraphFactory() {
    }

    public static @Nonnull ParagraphData create(@Nonnull ParagraphElement element) {
        ParagraphData data = new ParagraphData(element.getRuns(), element.getStyle());
        data.setListPrefix(element.getListPrefix());
        data.setListLayout(
                element.isListLabelAlignment(),
                element.getListIndentTwips(),
                element.getListTextIndentTwips(),
                element.getListTabStopTwips(),
                element.getListLabelFollowedBy());
        data.setListLabelImage(
                element.getListLabelImage(),
                element.getListLabelImageWidthTwips(),
                element.getListLabelImageHeightTwips());
        // Border flags are not touched here and keep their default of true.
        data.setOutlineLevel(element.getOutlineLevel());
        return data;
    }
}
