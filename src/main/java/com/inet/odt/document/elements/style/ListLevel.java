/*
 * Holds the formatting of one level of a list: whether its label is a bullet, a number or an
 * image, plus the label text parts and the indents in twips. Each setter normalises its input so
 * the getters marked non-null never return null. Null or empty input is either ignored, keeping
 * the previous value, or replaced by an empty string, and most lengths are clamped to 0 or more.
 * The defaults describe a bullet level indented 720 twips, which is half an inch at 1440 twips per
 * inch.
 */
package com.inet.odt.document.elements.style;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ListLevel {
    
    /**
     * Selects the kind of label. The class does not clear or check the fields of the other kinds
     * when this changes, so a NUMBER level still carries the default bullet character.
     */
    public enum Kind {
        BULLET,
        NUMBER,
        IMAGE
    }
    
    public enum LabelFollowedBy {
        TAB,
        SPACE,
        NOTHING
    }
    
    private Kind kind = Kind.BULLET;
    private String bulletChar = "•";
    private String bulletFontName;
    private String numFormat = "1";
    private String numPrefix = "";
    private String numSuffix = ".";
    private int startValue = 1;
    private int indentTwips = 720;
    private int tabStopTwips = 720;
    /**
     * Unlike the other lengths this one has no clamp, so negative values are stored as given.
     */
    private int textIndentTwips;
    private boolean labelAlignment;
    private LabelFollowedBy labelFollowedBy = LabelFollowedBy.SPACE;
    private String imageHref;
    private int imageWidthTwips;
    private int imageHeightTwips;

    public @Nonnull Kind getKind() {
        return kind;
    }

    public void setKind( @Nonnull Kind kind ) {
        this.kind = kind;
    }

    public @Nonnull String getBulletChar() {
        return bulletChar;
    }

    public void setBulletChar( @Nullable String bulletChar ) {
        // A null or empty argument is ignored and the previous character is kept, so the bullet
        // never becomes empty; for example, setBulletChar("") after setBulletChar("-") leaves "-".
        if( bulletChar != null && !bulletChar.isEmpty() ) {
            this.bulletChar = bulletChar;
        }
    }

    public @Nullable String getBulletFontName() {
        return bulletFontName;
    }

    public void setBulletFontName( @Nullable String bulletFontName ) {
        // Empty names are folded into null, so callers need only test for null to see that no font
        // was given.
        this.bulletFontName = bulletFontName == null || bulletFontName.isEmpty()
                ? null
                : bulletFontName;
    }

    public @Nonnull String getNumFormat() {
        return numFormat;
    }

    public void setNumFormat( @Nullable String numFormat ) {
        // Only null is ignored here; unlike the bullet character, an empty format string is
        // stored.
        if( numFormat != null ) {
            this.numFormat = numFormat;
        }
    }

    public @Nonnull String getNumPrefix() {
        return numPrefix;
    }

    public void setNumPrefix( @Nullable String numPrefix ) {
        // Null becomes the empty string, so prefix, number and suffix can be joined without null
        // checks.
        this.numPrefix = numPrefix == null ? "" : numPrefix;
    }

    public @Nonnull String getNumSuffix() {
        return numSuffix;
    }

    public void setNumSuffix( @Nullable String numSuffix ) {
        this.numSuffix = numSuffix == null ? "" : numSuffix;
    }

    public int getStartValue() {
        return startValue;
    }

    public void setStartValue( int startValue ) {
        // Clamped to at least 1, so both 0 and -5 store 1.
        this.startValue = Math.max( 1, startValue );
    }

    public int getIndentTwips() {
        return indentTwips;
    }

    public void setIndentTwips( int indentTwips ) {
        // Indent and tab stop both default to 720 twips, and negative input stores 0.
        this.indentTwips = Math.max( 0, indentTwips );
    }

    public int getTabStopTwips() {
        return tabStopTwips;
    }

    public void setTabStopTwips( int tabStopTwips ) {
        this.tabStopTwips = Math.max( 0, tabStopTwips );
    }

    public boolean isLabelAlignment() {
        return labelAlignment;
    }

    public void setLabelAlignment( boolean labelAlignment ) {
        this.labelAlignment = labelAlignment;
    }
    
    public int getTextIndentTwips() {
        return textIndentTwips;
    }
    
    public void setTextIndentTwips( int textIndentTwips ) {
        this.textIndentTwips = textIndentTwips;
    }
    
    public @Nonnull LabelFollowedBy getLabelFollowedBy() {
        return labelFollowedBy;
    }
    
    public void setLabelFollowedBy( @Nullable LabelFollowedBy labelFollowedBy ) {
        if( labelFollowedBy != null ) {
            this.labelFollowedBy = labelFollowedBy;
        }
    }
    
    public @Nullable String getImageHref() {
        return imageHref;
    }
    
    public void setImageHref( @Nullable String imageHref ) {
        this.imageHref = imageHref;
    }
    
    public int getImageWidthTwips() {
        return imageWidthTwips;
    }
    
    public void setImageWidthTwips( int imageWidthTwips ) {
        // Image sizes start at 0 and are clamped to 0 or more.
        this.imageWidthTwips = Math.max( 0, imageWidthTwips );
    }
    
    public int getImageHeightTwips() {
        return imageHeightTwips;
    }
    
    public void setImageHeightTwips( int imageHeightTwips ) {
        this.imageHeightTwips = Math.max( 0, imageHeightTwips );
    }
}
