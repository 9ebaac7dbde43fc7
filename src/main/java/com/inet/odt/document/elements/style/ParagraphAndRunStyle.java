/*
 * Holds the formatting shared by a paragraph and its text runs: font, spacing, indents, tab stops,
 * colours, alignment, break flags, keep-with-next, border and padding. The constructor creates the
 * font, spacing, indent, tab-stop list and border, so the non-null getters can be used at once and
 * their results edited in place. The explicit flags record separately which font properties were
 * set on this style itself. copy clones the state, so the clone's font, spacing, indent, tab list
 * and border can change without touching the source.
 */
package com.inet.odt.document.elements.style;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ParagraphAndRunStyle {
    
    private RenderFont font; // includes size, weight etc
    private Spacing spacing;
    private Indent indent;
    private List<TabStop> tabStops;
    private NumberingLevel numberingLevel; // Optional
    private Color color; // Defaults to black
    private Color background; // Can be null - fill the container with this color
    private Color textBackground; // Can be null - fill just the text area with this color
    private Alignment alignment; // Aligns the text within the paragraph, defaults to left
    private boolean breakBeforePage;
    private boolean breakAfterPage;
    private boolean breakBeforeColumn;
    private boolean breakAfterColumn;
    private boolean keepWithNext;
    
    /**
     * Created once in the constructor and never replaced. Callers change its edges through
     * getBorder, and hasBorder reads their widths.
     */
    private CellBorder border;
    /**
     * Paddings have no clamp, so negative values are stored.
     */
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingLeft;
    /** Default tab stop distance in twips, never negative. */
    private int tabStopDistanceTwips;
    /** True when this style has its own font size. */
    private boolean ownFontSize;
    /** Per-field explicit-set flags for font properties. */
    private boolean explicitFontSize;
    /**
     * Each flag only records that the matching font property was set on this style. The setters
     * store any value, and in this class nothing but the getters and copy reads the flags.
     */
    private boolean explicitBold;
    private boolean explicitItalic;
    private boolean explicitUnderline;
    private boolean explicitColor;
    private boolean explicitStrikethrough;
    private boolean explicitFontName;
    private boolean explicitSubscript;
    private boolean explicitSuperscript;
    
    
    /**
     * Only numberingLevel, background and textBackground are left null. Every other reference
     * field gets a value here, and copy relies on this when it writes into the clone's font,
     * spacing, indent and border.
     */
    public ParagraphAndRunStyle() {
        font = new RenderFont();
        spacing = new Spacing();
        indent = new Indent();
        tabStops = new ArrayList<TabStop>();
        color = Color.BLACK;
        alignment = Alignment.LEFT;
        border = new CellBorder();
    }
    
    public @Nonnull RenderFont getFont() {
        return font;
    }

    /**
     * This is kept apart from explicitFontSize and from the font's size value. The two flags are
     * set independently, and copy carries both.
     */
    public boolean hasOwnFontSize() {
        return ownFontSize;
    }

    public void setOwnFontSize( boolean ownFontSize ) {
        this.ownFontSize = ownFontSize;
    }
    
    public @Nonnull Spacing getSpacing() {
        return spacing;
    }
    
    public @Nonnull Indent getIndent() {
        return indent;
    }
    
    /**
     * Returns the live list, so adding to it changes this style; copy gives the clone a new list.
     */
    public @Nonnull List<TabStop> getTabStops() {
        return tabStops;
    }
    
    public @Nullable NumberingLevel getNumberingLevel() {
        return numberingLevel;
    }
    
    public void setNumberingLevel( @Nullable NumberingLevel numberingLevel ) {
        this.numberingLevel = numberingLevel;
    }
    
    public @Nonnull Color getColor() {
        return color;
    }
    
    public void setColor( @Nullable Color color ) {
        // A null argument is ignored and the previous colour is kept, so getColor never yields
        // null; to go back to the default, pass Color.BLACK.
        if( color != null ) {
            this.color = color;
        }
    }
    
    public @Nullable Color getBackground() {
        return background;
    }
    
    public void setBackground( @Nullable Color background ) {
        // Unlike setColor, this setter accepts and stores null.
        this.background = background;
    }
    
    public @Nullable Color getTextBackground() {
        return textBackground;
    }
    
    public void setTextBackground( @Nullable Color textBackground ) {
        this.textBackground = textBackground;
    }
    
    public @Nonnull Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment( @Nullable Alignment alignment ) {
        // Null is ignored and the current alignment is kept.
        if ( alignment!=null ) this.alignment = alignment;
    }
    
    /**
     * If <code>true</code> a page break will be inserted <b>before</b> rendering the paragraph.
     */
    public boolean isBreakBeforePage() {
        return breakBeforePage;
    }
    
    /**
     * If <code>true</code> a page break will be inserted <b>before</b> rendering the paragraph.
     */
    public void setBreakBeforePage( boolean breakBeforePage ) {
        this.breakBeforePage = breakBeforePage;
    }
    
    public boolean isBreakBeforeColumn() {
        return breakBeforeColumn;
    }
    
    public void setBreakBeforeColumn( boolean breakBeforeColumn ) {
        this.breakBeforeColumn = breakBeforeColumn;
    }
    
    /**
     * If <code>true</code> a page break will be inserted <b>after</b> rendering the paragraph.
     */
    public boolean isBreakAfterPage() {
        return breakAfterPage;
    }
    
    /**
     * If <code>true</code> a page break will be inserted <b>after</b> rendering the paragraph.
     */
    public void setBreakAfterPage( boolean breakAfterPage ) {
        this.breakAfterPage = breakAfterPage;
    }
    
    public boolean isBreakAfterColumn() {
        return breakAfterColumn;
    }
    
    public void setBreakAfterColumn( boolean breakAfterColumn ) {
        this.breakAfterColumn = breakAfterColumn;
    }

    /**
     * If <code>true</code> the engine will try to show the paragraph on the same page as the following one.
     */
    public boolean isKeepWithNext() {
        return keepWithNext;
    }

    /**
     * If <code>true</code> the engine will try to show the paragraph on the same page as the following one.
     */
    public void setKeepWithNext( boolean keepWithNext ) {
        this.keepWithNext = keepWithNext;
    }

    public @Nonnull CellBorder getBorder() {
        return border;
    }
    
    public boolean hasBorder() {
        // Returns true as soon as any one of the four edges has a width above 0. For example, only
        // a left edge of width 1 gives true, while all edges at 0 give false. Colour and pattern
        // are not looked at.
        return border.getTop().getWidth() > 0 || border.getRight().getWidth() > 0
                || border.getBottom().getWidth() > 0 || border.getLeft().getWidth() > 0;
    }
    
    public int getPaddingTop() {
        return paddingTop;
    }
    
    public void setPaddingTop( int v ) {
        this.paddingTop = v;
    }
    
    public int getPaddingRight() {
        return paddingRight;
    }
    
    public void setPaddingRight( int v ) {
        this.paddingRight = v;
    }
    
    public int getPaddingBottom() {
        return paddingBottom;
    }
    
    public void setPaddingBottom( int v ) {
        this.paddingBottom = v;
    }
    
    public int getPaddingLeft() {
        return paddingLeft;
    }
    
    public void setPaddingLeft( int v ) {
        this.paddingLeft = v;
    }
    
    /** Tab stop distance in twips. */
    public int getTabStopDistanceTwips() {
        return tabStopDistanceTwips;
    }

    public void setTabStopDistanceTwips( int v ) {
        // Negative input is stored as 0; for example, -200 becomes 0.
        this.tabStopDistanceTwips = Math.max( 0, v );
    }

    public boolean isExplicitFontSize() {
        return explicitFontSize;
    }

    public void setExplicitFontSize( boolean v ) {
        this.explicitFontSize = v;
    }

    public boolean isExplicitBold() {
        return explicitBold;
    }

    public void setExplicitBold( boolean v ) {
        this.explicitBold = v;
    }

    public boolean isExplicitItalic() {
        return explicitItalic;
    }

    public void setExplicitItalic( boolean v ) {
        this.explicitItalic = v;
    }

    public boolean isExplicitUnderline() {
        return explicitUnderline;
    }

    public void setExplicitUnderline( boolean v ) {
        this.explicitUnderline = v;
    }

    public boolean isExplicitColor() {
        return explicitColor;
    }

    public void setExplicitColor( boolean v ) {
        this.explicitColor = v;
    }

    public boolean isExplicitStrikethrough() {
        return explicitStrikethrough;
    }

    public void setExplicitStrikethrough( boolean v ) {
        this.explicitStrikethrough = v;
    }

    public boolean isExplicitFontName() {
        return explicitFontName;
    }

    public void setExplicitFontName( boolean v ) {
        this.explicitFontName = v;
    }

    public boolean isExplicitSubscript() {
        return explicitSubscript;
    }

    public void setExplicitSubscript( boolean v ) {
        this.explicitSubscript = v;
    }

    public boolean isExplicitSuperscript() {
        return explicitSuperscript;
    }

    public void setExplicitSuperscript( boolean v ) {
        this.explicitSuperscript = v;
    }

    /**
     * Copies every border edge of {@code s} onto {@code t} (width, colour, pattern).
     */
    private static void copyBorder( @Nonnull CellBorder s, @Nonnull CellBorder t ) {
        // Writes into the target's existing edge objects instead of replacing them, so t keeps its
        // own BorderLines instances and shares no edge with s.
        copyEdge( s.getTop(), t.getTop() );
        copyEdge( s.getRight(), t.getRight() );
        copyEdge( s.getBottom(), t.getBottom() );
        copyEdge( s.getLeft(), t.getLeft() );
    }

    private static void copyEdge( @Nonnull BorderLines s, @Nonnull BorderLines t ) {
        // Only these three properties are transferred.
        t.setWidth( s.getWidth() );
        t.setColor( s.getColor() );
        t.setStrokePattern( s.getStrokePattern() );
    }

    /**
     * Returns a deep copy giving the clone independent {@code RenderFont}, {@code Spacing},
     * {@code Indent}, tab-stop list and border.
     * The shared {@code NumberingLevel} reference is left intact.
     *
     * @return the deep copy
     */
    public @Nonnull ParagraphAndRunStyle copy() {
        ParagraphAndRunStyle copy = new ParagraphAndRunStyle();
        // Font properties are copied one by one into the clone's own RenderFont. Only these eight
        // are carried, so a property added to RenderFont needs a line here to survive copying.
        RenderFont src = font;
        copy.font.setName( src.getName() );
        copy.font.setSizeTwips( src.getSizeTwips() );
        copy.font.setBold( src.isBold() );
        copy.font.setItalic( src.isItalic() );
        copy.font.setUnderline( src.isUnderline() );
        copy.font.setStrikethrough( src.isStrikethrough() );
        copy.font.setSubscript( src.isSubscript() );
        copy.font.setSuperscript( src.isSuperscript() );
        // Spacing and indent are likewise copied field by field into the clone's fresh objects, so
        // changing one afterwards leaves the other alone.
        copy.spacing.setBefore( spacing.getBefore() );
        copy.spacing.setAfter( spacing.getAfter() );
        copy.spacing.setLine( spacing.getLine() );
        copy.indent.setLeft( indent.getLeft() );
        copy.indent.setRight( indent.getRight() );
        copy.indent.setFirstLine( indent.getFirstLine() );
        // A new list holding the same TabStop elements. Adding or removing stops in the clone does
        // not affect the source, but the TabStop objects themselves are shared.
        copy.tabStops = new ArrayList<TabStop>( tabStops );
        copy.numberingLevel = numberingLevel;
        // These are java.awt.Color objects, which are immutable, so sharing the references is
        // enough.
        copy.color = color;
        copy.background = background;
        copy.textBackground = textBackground;
        copy.alignment = alignment;
        copy.breakBeforePage = breakBeforePage;
        copy.breakAfterPage = breakAfterPage;
        copy.breakBeforeColumn = breakBeforeColumn;
        copy.breakAfterColumn = breakAfterColumn;
        copy.keepWithNext = keepWithNext;
        // The clone's constructor already created its border, so the edges are copied into it.
        // Assigning the source border instead would share one CellBorder between both styles.
        copyBorder( border, copy.border );
        copy.paddingTop = paddingTop;
        copy.paddingRight = paddingRight;
        copy.paddingBottom = paddingBottom;
        copy.paddingLeft = paddingLeft;
        copy.tabStopDistanceTwips = tabStopDistanceTwips;
        // Both the own-size flag and each explicit flag are copied, so the clone reports the same
        // set properties as the source.
        copy.ownFontSize = ownFontSize;
        copy.explicitFontSize = explicitFontSize;
        copy.explicitBold = explicitBold;
        copy.explicitItalic = explicitItalic;
        copy.explicitUnderline = explicitUnderline;
        copy.explicitColor = explicitColor;
        copy.explicitStrikethrough = explicitStrikethrough;
        copy.explicitFontName = explicitFontName;
        copy.explicitSubscript = explicitSubscript;
        copy.explicitSuperscript = explicitSuperscript;
        return copy;
    }
}
