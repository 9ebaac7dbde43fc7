/*
 * Collects the settings of one page layout in twips: page size, margins, columns, border, header
 * and footer styles and background. applyTo pushes them onto a PageProperties object. The defaults
 * give a 12240 by 15840 twip page, which is 8.5 by 11 inches, with one-inch margins and a single
 * column. Column count and gap are clamped, but page size and margins are stored as given. Column
 * styles enter only through setColumnStyles, which copies them, and leave through a read-only
 * view.
 */
package com.inet.odt.document.elements.style;

import com.inet.odt.view.PageProperties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Snapshot of one page layout.
 */
public class PageLayoutStyle {

    private int pageWidthTwips = 12240;
    private int pageHeightTwips = 15840;
    private int marginLeftTwips = 1440;
    private int marginTopTwips = 1440;
    private int marginRightTwips = 1440;
    private int marginBottomTwips = 1440;
    private int columnCount = 1;
    private int columnGapTwips;
    /**
     * The length of this list is not tied to columnCount, and nothing here keeps the two in step.
     */
    private final List<PageColumnStyle> columnStyles = new ArrayList<>();
    /**
     * Final and created with the style, so callers edit the object returned by getPageBorder in
     * place instead of replacing it.
     */
    private final CellBorder pageBorder = new CellBorder();
    private HeaderFooterStyle headerStyle;
    private HeaderFooterStyle footerStyle;
    private String backgroundImageHref;
    private Color backgroundColor;

    public int getPageWidthTwips() {
        return pageWidthTwips;
    }

    public void setPageWidthTwips( int pageWidthTwips ) {
        this.pageWidthTwips = pageWidthTwips;
    }

    public int getPageHeightTwips() {
        return pageHeightTwips;
    }

    public void setPageHeightTwips( int pageHeightTwips ) {
        this.pageHeightTwips = pageHeightTwips;
    }

    public int getMarginLeftTwips() {
        return marginLeftTwips;
    }

    public void setMarginLeftTwips( int marginLeftTwips ) {
        this.marginLeftTwips = marginLeftTwips;
    }

    public int getMarginTopTwips() {
        return marginTopTwips;
    }

    public void setMarginTopTwips( int marginTopTwips ) {
        this.marginTopTwips = marginTopTwips;
    }

    public int getMarginRightTwips() {
        return marginRightTwips;
    }

    public void setMarginRightTwips( int marginRightTwips ) {
        this.marginRightTwips = marginRightTwips;
    }

    public int getMarginBottomTwips() {
        return marginBottomTwips;
    }

    public void setMarginBottomTwips( int marginBottomTwips ) {
        this.marginBottomTwips = marginBottomTwips;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount( int columnCount ) {
        this.columnCount = Math.max( 1, columnCount );
    }

    public int getColumnGapTwips() {
        return columnGapTwips;
    }

    public void setColumnGapTwips( int columnGapTwips ) {
        this.columnGapTwips = Math.max( 0, columnGapTwips );
    }

    public @Nonnull List<PageColumnStyle> getColumnStyles() {
        // The view is read-only, but its PageColumnStyle elements are the stored objects, so their
        // setters still change this style.
        return Collections.unmodifiableList( columnStyles );
    }

    public void setColumnStyles( @Nullable List<PageColumnStyle> columnStyles ) {
        // Clearing comes first, so a null argument leaves an empty list rather than the old
        // entries. Null elements are skipped and every other element is copied, so later edits to
        // the caller's objects do not reach this style.
        this.columnStyles.clear();
        if( columnStyles == null ) {
            return;
        }
        for( PageColumnStyle columnStyle : columnStyles ) {
            if( columnStyle != null ) {
                this.columnStyles.add( columnStyle.copy() );
            }
        }
    }

    public @Nonnull CellBorder getPageBorder() {
        return pageBorder;
    }
    
    public HeaderFooterStyle getHeaderStyle() {
        return headerStyle;
    }
    
    public void setHeaderStyle(HeaderFooterStyle headerStyle) {
        this.headerStyle = headerStyle;
    }
    
    public HeaderFooterStyle getFooterStyle() {
        return footerStyle;
    }
    
    public void setFooterStyle(HeaderFooterStyle footerStyle) {
        this.footerStyle = footerStyle;
    }

    public @Nullable String getBackgroundImageHref() {
        return backgroundImageHref;
    }

    public void setBackgroundImageHref( @Nullable String backgroundImageHref ) {
        this.backgroundImageHref = backgroundImageHref;
    }

    public @Nullable Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor( @Nullable Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Applies all page-level layout values copied from this style.
     *
     * @param target the target page properties
     */
    public void applyTo( @Nonnull PageProperties target ) {
        target.setPageWidth( pageWidthTwips );
        target.setPageHeight( pageHeightTwips );
        target.setMarginLeft( marginLeftTwips );
        target.setMarginTop( marginTopTwips );
        target.setMarginRight( marginRightTwips );
        target.setMarginBottom( marginBottomTwips );
        target.setColumnCount( columnCount );
        target.setColumnGapTwips( columnGapTwips );
        // The column list and border are handed over as this style's own objects, whereas the
        // header and footer styles below go as copies, or as null when absent.
        target.setColumnStyles( columnStyles );
        target.setPageBorder( pageBorder );
        // On every call the target's image is reset to null, and only the href is passed on.
        target.setBackgroundImage( null );
        target.setBackgroundImageHref( backgroundImageHref );
        target.setBackgroundColor( backgroundColor );
        target.setHeaderStyle( headerStyle == null ? null : headerStyle.copy() );
        target.setFooterStyle( footerStyle == null ? null : footerStyle.copy() );
    }
}
