/*
 * Holds the font settings as a plain mutable bean: each getter returns what its setter last
 * stored. The class applies no checks or defaults of its own, so fields that were never set keep
 * the Java defaults of null, 0 and false.
 */
package com.inet.odt.document.elements.style;

/**
 * The font of a paragraph or text run: name, size in twips and the text decorations.
 */
public class RenderFont {

    /**
     * Null until set.
     */
    private String name;
    /**
     * A 12 pt font is stored as 240 twips, because a point has 20 twips.
     */
    private int sizeTwips;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikethrough;
    /**
     * Subscript and superscript are separate flags; nothing here stops both from being true at
     * once.
     */
    private boolean subscript;
    private boolean superscript;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getSizeTwips() {
        return sizeTwips;
    }

    public void setSizeTwips( int sizeTwips ) {
        this.sizeTwips = sizeTwips;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold( boolean bold ) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic( boolean italic ) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline( boolean underline ) {
        this.underline = underline;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setStrikethrough( boolean strikethrough ) {
        this.strikethrough = strikethrough;
    }

    public boolean isSubscript() {
        return subscript;
    }

    public void setSubscript( boolean subscript ) {
        this.subscript = subscript;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setSuperscript( boolean superscript ) {
        this.superscript = superscript;
    }
}
