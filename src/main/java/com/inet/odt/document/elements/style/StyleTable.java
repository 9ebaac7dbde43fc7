/*
 * Keeps one name-keyed map per kind of ODT style, plus a map from paragraph style names to master
 * page names. Callers fill the maps through the put methods and read them through the get methods.
 * Each put ignores a null name or null value, so the maps never hold null entries, and a repeated
 * name replaces the earlier entry. Paragraph lookups can fall back to one shared default style
 * through resolveParagraphStyle. Page layouts and master pages keep insertion order, which
 * getMasterPageNames exposes.
 */
package com.inet.odt.document.elements.style;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the paragraph, cell, graphic, list, page layout, master page and section styles of an ODT document, looked up
 * by their style name.
 */
public class StyleTable {

  private final Map<String, ParagraphAndRunStyle> paragraphStyles = new HashMap<String, ParagraphAndRunStyle>();

  private final Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();

  private final Map<String, GraphicStyle> graphicStyles = new HashMap<String, GraphicStyle>();

  private final Map<String, ListStyle> listStyles = new HashMap<String, ListStyle>();

  /**
   * LinkedHashMap, unlike the HashMaps above, keeps page layouts and master pages in the order
   * they were put; the first put of a name fixes its position even if it is replaced later.
   */
  private final Map<String, PageLayoutStyle> pageLayouts = new LinkedHashMap<String, PageLayoutStyle>();

  private final Map<String, MasterPageStyle> masterPages = new LinkedHashMap<String, MasterPageStyle>();

  private final Map<String, SectionStyle> sectionStyles = new HashMap<String, SectionStyle>();

  /**
   * Paragraph style name to master page name; only non-empty master page names are stored.
   */
  private final Map<String, String> paragraphMasterPageNames = new HashMap<String, String>();

  /**
   * One shared instance returned by both getDefaultParagraphStyle and resolveParagraphStyle, so a
   * change made to it affects every paragraph that falls back to it.
   */
  private final ParagraphAndRunStyle defaultParagraphStyle = new ParagraphAndRunStyle();

  /**
   * Returns null for an unknown name, unlike resolveParagraphStyle, which substitutes the default
   * style.
   */
  public @Nullable ParagraphAndRunStyle getParagraphStyle( @Nonnull String styleName ) {
    return paragraphStyles.get( styleName );
  }

  public void putParagraphStyle( @Nullable String styleName, @Nullable ParagraphAndRunStyle style ) {
    if( styleName != null && style != null ) {
      paragraphStyles.put( styleName, style );
    }
  }

  public @Nullable CellStyle getCellStyle( @Nonnull String styleName ) {
    return cellStyles.get( styleName );
  }

  public void putCellStyle( @Nullable String styleName, @Nullable CellStyle style ) {
    if( styleName != null && style != null ) {
      cellStyles.put( styleName, style );
    }
  }

  public @Nullable GraphicStyle getGraphicStyle( @Nonnull String styleName ) {
    return graphicStyles.get( styleName );
  }

  public void putGraphicStyle( @Nullable String styleName, @Nullable GraphicStyle style ) {
    if( styleName != null && style != null ) {
      graphicStyles.put( styleName, style );
    }
  }

  public @Nullable ListStyle getListStyle( @Nonnull String styleName ) {
    return listStyles.get( styleName );
  }

  public void putListStyle( @Nullable String styleName, @Nullable ListStyle style ) {
    if( styleName != null && style != null ) {
      listStyles.put( styleName, style );
    }
  }

  /**
   * Returns the paragraph style that is used when a style name is unknown or not set at all.
   */
  public @Nonnull ParagraphAndRunStyle getDefaultParagraphStyle() {
    return defaultParagraphStyle;
  }

  /**
   * Returns the paragraph style for the given style name, or the default paragraph style when no matching style is
   * present.
   */
  public @Nonnull ParagraphAndRunStyle resolveParagraphStyle( @Nullable String styleName ) {
    // A null name skips the lookup. Example: a name that was never put also misses the map, and
    // both cases return defaultParagraphStyle, while a registered name returns its stored object.
    ParagraphAndRunStyle style = styleName == null ? null : paragraphStyles.get( styleName );
    return style != null ? style : defaultParagraphStyle;
  }

  public @Nullable String getParagraphMasterPageName( @Nonnull String styleName ) {
    return paragraphMasterPageNames.get( styleName );
  }

  public void putParagraphMasterPageName( @Nullable String styleName, @Nullable String masterPageName ) {
    // An empty master page name is treated like an absent one, so getParagraphMasterPageName
    // returns null for it rather than an empty string.
    if( styleName != null && masterPageName != null && !masterPageName.isEmpty() ) {
      paragraphMasterPageNames.put( styleName, masterPageName );
    }
  }

  public @Nullable PageLayoutStyle getPageLayout( @Nonnull String name ) {
    return pageLayouts.get( name );
  }

  public void putPageLayout( @Nullable String name, @Nullable PageLayoutStyle layout ) {
    if( name != null && layout != null ) {
      pageLayouts.put( name, layout );
    }
  }

  public @Nullable MasterPageStyle getMasterPage( @Nonnull String name ) {
    return masterPages.get( name );
  }

  public void putMasterPage( @Nullable String name, @Nullable MasterPageStyle master ) {
    if( name != null && master != null ) {
      masterPages.put( name, master );
    }
  }

  public @Nullable SectionStyle getSectionStyle( @Nonnull String name ) {
    return sectionStyles.get( name );
  }

  public void putSectionStyle( @Nullable String name, @Nullable SectionStyle style ) {
    if( name != null && style != null ) {
      sectionStyles.put( name, style );
    }
  }

  /**
   * All master-page names, in the order they were added.
   */
  public Collection<String> getMasterPageNames() {
    // The key set is a live view, not a snapshot: it reflects later putMasterPage calls, and
    // removing a name through it removes that master page from the table.
    return masterPages.keySet();
  }
}
