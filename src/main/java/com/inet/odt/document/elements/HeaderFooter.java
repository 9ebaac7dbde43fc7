package com.inet.odt.document.elements;

import javax.annotation.Nonnull;

/**
 * Container class for storing the plain text of a header or footer from the ODT document.
 */
public class HeaderFooter extends DocumentElement {

    /**
     * Plain text only; no run or paragraph styling is kept with it.
     */
    private String text;

    @Nonnull
    public String getText() {
        return text;
    }

    public void setText(@Nonnull String text) {
        this.text = text;
    }
}
