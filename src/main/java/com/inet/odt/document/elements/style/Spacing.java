package com.inet.odt.document.elements.style;

/**
 * Vertical spacing of a paragraph in twips: before, after and the line height. A line height of 0
 * means the paragraph has no explicit line height.
 */
public class Spacing {

    private int before;
    private int after;
    private int line;

    public int getBefore() {
        return before;
    }

    public void setBefore( int before ) {
        this.before = before;
    }

    public int getAfter() {
        return after;
    }

    public void setAfter( int after ) {
        this.after = after;
    }

    public int getLine() {
        return line;
    }

    public void setLine( int line ) {
        this.line = line;
    }
}
