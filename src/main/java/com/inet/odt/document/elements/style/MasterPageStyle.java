/*
 * Describes a master page: its name, the page layout and next style it refers to by name, and
 * header and footer texts for the plain, left and first variants. All four constructors funnel
 * into the nine-argument one and pass null for any variant they do not take. Name, layout name and
 * next-style name turn null into an empty string and cannot change afterwards, while the six texts
 * keep null as given. HeaderFooterContent objects start out null and are attached later through
 * setters.
 */
package com.inet.odt.document.elements.style;

import com.inet.odt.document.elements.HeaderFooterContent;

import javax.annotation.Nullable;

public class MasterPageStyle {

    private final String name;
    private final String pageLayoutName;
    /**
     * Held as a name only; this class does not look the style up or check that it exists.
     */
    private final String nextStyleName;
    private final String headerText;
    private final String headerLeftText;
    private final String footerText;
    private final String footerLeftText;
    private final String headerFirstText;
    private final String footerFirstText;
    /**
     * Unlike the texts these fields are not final. They stay null until a caller sets them and can
     * be replaced or cleared with null at any time.
     */
    private HeaderFooterContent headerContent;
    private HeaderFooterContent headerLeftContent;
    private HeaderFooterContent footerContent;
    private HeaderFooterContent footerLeftContent;
    private HeaderFooterContent headerFirstContent;
    private HeaderFooterContent footerFirstContent;

    /**
     * Same as the five-argument form with an empty next-style name; because null also becomes "",
     * passing null there gives the same result.
     */
    public MasterPageStyle( @Nullable String name, @Nullable String pageLayoutName,
                            @Nullable String headerText, @Nullable String footerText ) {
        this( name, pageLayoutName, "", headerText, null, footerText, null, null, null );
    }
    
    public MasterPageStyle( @Nullable String name, @Nullable String pageLayoutName,
                            @Nullable String nextStyleName,
                            @Nullable String headerText, @Nullable String footerText ) {
        this( name, pageLayoutName, nextStyleName, headerText, null, footerText, null, null, null );
    }

    /**
     * Takes the left variants but no first-page ones, which stay null.
     */
    public MasterPageStyle( @Nullable String name, @Nullable String pageLayoutName,
                            @Nullable String nextStyleName,
                            @Nullable String headerText, @Nullable String headerLeftText,
                            @Nullable String footerText, @Nullable String footerLeftText ) {
        this( name, pageLayoutName, nextStyleName, headerText, headerLeftText, footerText, footerLeftText, null, null );
    }

    public MasterPageStyle( @Nullable String name, @Nullable String pageLayoutName,
                            @Nullable String nextStyleName,
                            @Nullable String headerText, @Nullable String headerLeftText,
                            @Nullable String footerText, @Nullable String footerLeftText,
                            @Nullable String headerFirstText, @Nullable String footerFirstText ) {
        // Null is stored as "", so getName, getPageLayoutName and getNextStyleName never return
        // null, and an empty string means the value was not given.
        this.name = name == null ? "" : name;
        this.pageLayoutName = pageLayoutName == null ? "" : pageLayoutName;
        this.nextStyleName = nextStyleName == null ? "" : nextStyleName;
        // The header and footer texts are kept exactly as passed, so null means that variant was
        // not supplied and callers must check for it.
        this.headerText = headerText;
        this.headerLeftText = headerLeftText;
        this.footerText = footerText;
        this.footerLeftText = footerLeftText;
        this.headerFirstText = headerFirstText;
        this.footerFirstText = footerFirstText;
    }

    public String getName() {
        return name;
    }

    public String getPageLayoutName() {
        return pageLayoutName;
    }

    public String getNextStyleName() {
        return nextStyleName;
    }

    public @Nullable String getHeaderText() {
        return headerText;
    }

    public @Nullable String getHeaderLeftText() {
        return headerLeftText;
    }

    public @Nullable String getFooterText() {
        return footerText;
    }

    public @Nullable String getFooterLeftText() {
        return footerLeftText;
    }

    public @Nullable String getHeaderFirstText() {
        return headerFirstText;
    }

    public @Nullable String getFooterFirstText() {
        return footerFirstText;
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
}
