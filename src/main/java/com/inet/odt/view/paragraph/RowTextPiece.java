/*
 * Wraps a single piece of row text; the string is fixed once the piece is constructed.
 */
package com.inet.odt.view.paragraph;

import javax.annotation.Nonnull;

public class RowTextPiece {
    private final String text;

    public RowTextPiece(@Nonnull String text) {
        this.text = text;
    }

    public @Nonnull String getText() {
        return text;
    }
}
