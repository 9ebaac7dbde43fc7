package com.inet.odt.document.elements.style;

/**
 * Horizontal indents of a paragraph in twips: left, right and the extra indent of the first line.
 */
public class Indent {

    private int left;
    private int right;
    private int firstLine;

    public int getLeft() {
        return left;
    }

    public void setLeft( int left ) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight( int right ) {
        this.right = right;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public void setFirstLine( int firstLine ) {
        this.firstLine = firstLine;
    }
}
