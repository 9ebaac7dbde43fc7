/*
 * Groups the four side borders of a cell, each created up front so no getter returns null.
 */
package com.inet.odt.document.elements.style;

import javax.annotation.Nonnull;

public class CellBorder {
    
    private BorderLines top = new BorderLines();
    
    private BorderLines right = new BorderLines();
    
    private BorderLines bottom = new BorderLines();
    
    private BorderLines left = new BorderLines();

    /**
     * No setters exist; callers change a side by mutating the returned BorderLines in place.
     */
    public @Nonnull BorderLines getTop() {

        return top;
    }

    public @Nonnull BorderLines getRight() {

        return right;
    }

    public @Nonnull BorderLines getBottom() {

        return bottom;
    }

    public @Nonnull BorderLines getLeft() {

        return left;
    }
}
