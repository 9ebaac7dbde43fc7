/*
 * Holds one row of a paragraph as an ordered list of text pieces, which callers fill through the
 * returned list.
 */
package com.inet.odt.view.paragraph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ParagraphRow {
    private final List<RowTextPiece> pieces = new ArrayList<>();

    public @Nonnull List<RowTextPiece> getPieces() {
        // Returns the live list, so changes made by callers change this row.
        return pieces;
    }
}
