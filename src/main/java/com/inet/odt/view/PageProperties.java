package com.inet.odt.view;

import com.inet.odt.document.elements.HeaderFooterContent;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.HeaderFooterStyle;
import com.inet.odt.document.elements.style.PageColumnStyle;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Page properties which define the page size and margins.
 */
public class PageProperties {

    /**
     * Paper/page width in twips.
     */
    private int pageWidth = 12240;

    /**
     * Paper/page height in twips.
     */
    private int pageHeight = 15840;

    /**
     * Distance from the page edge to the column area left in twips.
     */
    private int marginLeft = 1440;

    /**
     * Distance from the page edge to the column area top in twips.
     */
    private int marginTop = 1440;

    /**
     * Distance from the page edge to the column area right in twips.
     */
    private int marginRight = 1440;

    /**
     * Distance from the page edge to the column area bottom in twips.
     */
    private int marginBottom = 1440;

    /**
     * Number of normal page columns, at least 1.
     */
    private int columnCount = 1;

    /**
     * Horizontal gap between page columns in twips.
     */
    private int columnGapTwips;

    /**
     * Optional per-column styles.
     */
    private final List<PageColumnStyle> columnStyles = new ArrayList<PageColumnStyle>();

    /**
     * Page border.
     */
    private final CellBorder pageBorder = new CellBorder();

    /**
     * Extra page area reserved near the bottom for footnotes.
     */
    private int footnoteReserveBottomTwips;

    /**
     * The header text to draw in the page header/top area.
     */
    private String headerText;

    /**
     * The footer text to draw in the page footer/bottom area.
     */
    private String footerText;

    /**
     * Optional master page name.
     */
    private String masterPageName;

    /**
     * Header content for left pages.
     */
    private String headerLeftText;

    /**
     * Footer content for left pages.
     */
    private String footerLeftText;

    /**
     * Header content for the first page.
     */
    private String headerFirstText;

    /**
     * Footer content for the first page.
     */
    private String footerFirstText;

    /**
     * Structured header content (regions).
     */
    private HeaderFooterContent headerContent;
    /**
     * Left-page header content. copy() replaces it with its own copy().
     */
    private HeaderFooterContent headerLeftContent;

    /**
     * Structured footer content (regions).
     */
    private HeaderFooterContent footerContent;
    /**
     * Left-page footer content, duplicated through copy() like the other content fields.
     */
    private HeaderFooterContent footerLeftContent;
    /**
     * First-page header content. It is null when unset, and copy() keeps it null.
     */
    private HeaderFooterContent headerFirstContent;
    private HeaderFooterContent footerFirstContent;

    /**
     * Styles for header and footer.
     */
    private HeaderFooterStyle headerStyle;
    /**
     * Footer style. copy() duplicates both styles, so edits to a copy stay local.
     */
    private HeaderFooterStyle footerStyle;

    /**
     * Page background image href.
     */
    private String backgroundImageHref;

    /**
     * Decoded page background image.
     */
    private BufferedImage backgroundImage;

    /**
     * Page background color.
     */
    private Color backgroundColor;

    /**
     * @param marginLeft the marginLeft to set
     */
    public void setMarginLeft( int marginLeft ) {
        // Margins are stored unclamped, unlike column count and gap. The 1440 default is one inch.
        this.marginLeft = marginLeft;
    }

    /**
     * @param marginTop the marginTop to set
     */
    public void setMarginTop( int marginTop ) {
        this.marginTop = marginTop;
    }

    /**
     * @param marginRight the marginRight to set
     */
    public void setMarginRight( int marginRight ) {
        this.marginRight = marginRight;
    }

    /**
     * @param marginBottom the marginBottom to set
     */
    public void setMarginBottom( int marginBottom ) {
        this.marginBottom = marginBottom;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount( int columnCount ) {
        // Zero or negative counts become 1, so there is always at least one column.
        this.columnCount = Math.max( 1, columnCount );
    }

    public int getColumnGapTwips() {
        return columnGapTwips;
    }

    public void setColumnGapTwips( int columnGapTwips ) {
        // A negative gap becomes 0.
        this.columnGapTwips = Math.max( 0, columnGapTwips );
    }

    public List<PageColumnStyle> getColumnStyles() {
        // Read-only view. Changes must go through setColumnStyles, which replaces the whole list.
        return Collections.unmodifiableList( columnStyles );
    }

    public void setColumnStyles( List<PageColumnStyle> columnStyles ) {
        // Cleared first, so null or an empty list leaves no styles. Null entries are skipped, and
        // each style is stored as its copy(). The new list is read before the clear, since it may be
        // the view that getColumnStyles returns.
        List<PageColumnStyle> newStyles = columnStyles == null ? List.of() : new ArrayList<>( columnStyles );
        this.columnStyles.clear();
        for( PageColumnStyle columnStyle : newStyles ) {
            if( columnStyle != null ) {
                this.columnStyles.add( columnStyle.copy() );
            }
        }
    }

    public CellBorder getPageBorder() {
        // Returns the owned instance itself, so changes to it alter this page's border.
        return pageBorder;
    }

    public void setPageBorder( @Nullable CellBorder pageBorder ) {
        // Copies edge values into the owned border instead of keeping the reference. Null resets
        // all four edges to width 0, black, solid.
        copyBorder( pageBorder, this.pageBorder );
    }

    public int getFootnoteReserveBottomTwips() {
        return footnoteReserveBottomTwips;
    }

    public void setFootnoteReserveBottomTwips( int footnoteReserveBottomTwips ) {
        // Stored as given, with no clamping.
        this.footnoteReserveBottomTwips = footnoteReserveBottomTwips;
    }

    public @Nullable Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor( @Nullable Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    public @Nullable String getBackgroundImageHref() {
        return backgroundImageHref;
    }

    public void setBackgroundImageHref( @Nullable String backgroundImageHref ) {
        this.backgroundImageHref = backgroundImageHref;
    }

    public @Nullable BufferedImage getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * copy() passes this image along by reference, so copies share it.
     */
    public void setBackgroundImage( @Nullable BufferedImage backgroundImage ) {
        this.backgroundImage = backgroundImage;
    }

    public @Nullable String getMasterPageName() {
        return masterPageName;
    }

    public void setMasterPageName( @Nullable String masterPageName ) {
        this.masterPageName = masterPageName;
    }

    public @Nullable String getHeaderLeftText() {
        return headerLeftText;
    }

    public void setHeaderLeftText( @Nullable String headerLeftText ) {
        this.headerLeftText = headerLeftText;
    }

    public @Nullable String getFooterLeftText() {
        return footerLeftText;
    }

    public void setFooterLeftText( @Nullable String footerLeftText ) {
        this.footerLeftText = footerLeftText;
    }

    public @Nullable String getHeaderFirstText() {
        return headerFirstText;
    }

    public void setHeaderFirstText( @Nullable String headerFirstText ) {
        this.headerFirstText = headerFirstText;
    }

    public @Nullable String getFooterFirstText() {
        return footerFirstText;
    }

    public void setFooterFirstText( @Nullable String footerFirstText ) {
        this.footerFirstText = footerFirstText;
    }

    public @Nullable HeaderFooterContent getHeaderContent() {
        return headerContent;
    }

    public void setHeaderContent( @Nullable HeaderFooterContent headerContent ) {
        this.headerContent = headerContent;
    }

    public @Nullable HeaderFooterContent getHeaderLeftContent() {
        return headerLeftContent;
    }

    public void setHeaderLeftContent( @Nullable HeaderFooterContent headerLeftContent ) {
        this.headerLeftContent = headerLeftContent;
    }

    public @Nullable HeaderFooterContent getFooterContent() {
        return footerContent;
    }

    public void setFooterContent( @Nullable HeaderFooterContent footerContent ) {
        this.footerContent = footerContent;
    }

    public @Nullable HeaderFooterContent getFooterLeftContent() {
        return footerLeftContent;
    }

    public void setFooterLeftContent( @Nullable HeaderFooterContent footerLeftContent ) {
        this.footerLeftContent = footerLeftContent;
    }

    public @Nullable HeaderFooterContent getHeaderFirstContent() {
        return headerFirstContent;
    }

    public void setHeaderFirstContent( @Nullable HeaderFooterContent headerFirstContent ) {
        this.headerFirstContent = headerFirstContent;
    }

    public @Nullable HeaderFooterContent getFooterFirstContent() {
        return footerFirstContent;
    }

    public void setFooterFirstContent( @Nullable HeaderFooterContent footerFirstContent ) {
        this.footerFirstContent = footerFirstContent;
    }

    public HeaderFooterStyle getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle( HeaderFooterStyle headerStyle ) {
        this.headerStyle = headerStyle;
    }

    public HeaderFooterStyle getFooterStyle() {
        return footerStyle;
    }

    public void setFooterStyle( HeaderFooterStyle footerStyle ) {
        this.footerStyle = footerStyle;
    }

    /**
     * @return the pageWidth
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * @param pageWidth the pageWidth to set
     */
    public void setPageWidth( int pageWidth ) {
        // No validation. The 12240 × 15840 twips default is 8.5 × 11 inches at 1440 twips per
        // inch.
        this.pageWidth = pageWidth;
    }

    /**
     * @return the pageHeight
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * @param pageHeight the pageHeight to set
     */
    public void setPageHeight( int pageHeight ) {
        this.pageHeight = pageHeight;
    }

    /**
     * @return the marginLeft
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * @return the marginTop
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * @return the marginRight
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * @return the marginBottom
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * @return the header text to draw in the top area, or {@code null}.
     */
    public @Nullable String getHeaderText() {
        return headerText;
    }

    /**
     * Sets the header text to draw in the top area.
     *
     * @param headerText header text, or {@code null}.
     */
    public void setHeaderText( @Nullable String headerText ) {
        this.headerText = headerText;
    }

    /**
     * @return the footer text to draw in the bottom area, or {@code null}.
     */
    public @Nullable String getFooterText() {
        return footerText;
    }

    /**
     * Sets the footer text to draw in the bottom area.
     *
     * @param footerText footer text, or {@code null}.
     */
    public void setFooterText( @Nullable String footerText ) {
        this.footerText = footerText;
    }

    /**
     * @return copy of this {@link PageProperties}
     */
    public PageProperties copy() {
        PageProperties p = new PageProperties();
        p.setPageWidth( pageWidth );
        p.setPageHeight( pageHeight );
        p.setMarginLeft( marginLeft );
        p.setMarginTop( marginTop );
        p.setMarginRight( marginRight );
        p.setMarginBottom( marginBottom );
        p.setColumnCount( columnCount );
        p.setColumnGapTwips( columnGapTwips );
        // setColumnStyles copies each style, so the copy does not share them with this page.
        p.setColumnStyles( columnStyles );
        // Only the edge values move; the copy keeps its own border object.
        p.setPageBorder( pageBorder );
        p.setFootnoteReserveBottomTwips( footnoteReserveBottomTwips );
        p.setBackgroundImageHref( backgroundImageHref );
        // The image and color are shared, not duplicated. Color itself is immutable.
        p.setBackgroundImage( backgroundImage );
        p.setBackgroundColor( backgroundColor );
        p.setMasterPageName( masterPageName );
        p.setHeaderText( headerText );
        p.setFooterText( footerText );
        p.setHeaderLeftText( headerLeftText );
        p.setFooterLeftText( footerLeftText );
        p.setHeaderFirstText( headerFirstText );
        p.setFooterFirstText( footerFirstText );
        // Each content object is replaced by its copy(), and null stays null.
        p.setHeaderContent( headerContent == null ? null : headerContent.copy() );
        p.setHeaderLeftContent( headerLeftContent == null ? null : headerLeftContent.copy() );
        p.setFooterContent( footerContent == null ? null : footerContent.copy() );
        p.setFooterLeftContent( footerLeftContent == null ? null : footerLeftContent.copy() );
        p.setHeaderFirstContent( headerFirstContent == null ? null : headerFirstContent.copy() );
        p.setFooterFirstContent( footerFirstContent == null ? null : footerFirstContent.copy() );
        p.setHeaderStyle( headerStyle == null ? null : headerStyle.copy() );
        p.setFooterStyle( footerStyle == null ? null : footerStyle.copy() );
        return p;
    }

    private static void copyBorder( @Nullable CellBorder source, CellBorder target ) {
        copyEdge( source == null ? null : source.getTop(), target.getTop() );
        copyEdge( source == null ? null : source.getRight(), target.getRight() );
        copyEdge( source == null ? null : source.getBottom(), target.getBottom() );
        copyEdge( source == null ? null : source.getLeft(), target.getLeft() );
    }

    private static void copyEdge( @Nullable BorderLines source, BorderLines target ) {
        target.setWidth( source == null ? 0 : source.getWidth() );
        // A missing edge falls back to black, and a missing pattern to solid.
        target.setColor( source == null ? Color.BLACK : source.getColor() );
        target.setStrokePattern( source == null ? GraphicStyle.StrokePattern.SOLID : source.getStrokePattern() );
    }
}
