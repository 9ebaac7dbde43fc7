/*
 * Holds one fixed line of text; unlike the neighbouring element classes, it does not extend
 * DocumentElement.
 */
package com.inet.odt.document.elements.subelements;

import javax.annotation.Nonnull;

public class TextRowElement {

    private final String text;

    public TextRowElement( @Nonnull String text )
    {
        this.text = text;
    }

    @Nonnull
    public String getText()
    {
        return text;
    }
}
