/*
 * A document element that carries the page properties to switch to at a master page change, plus a
 * flag saying whether the switch also forces a page break.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.view.PageProperties;

import javax.annotation.Nonnull;

/**
 * Marks a content.xml {@code text:master-page-name} switch during layout.
 */
public class MasterPageChangeMarker extends DocumentElement {

  /**
   * Held by reference exactly as passed to the constructor.
   */
  private final PageProperties properties;

  private final boolean pageBreak;

  public MasterPageChangeMarker( @Nonnull PageProperties properties ) {
    // The one-argument form sets pageBreak to false.
    this( properties, false );
  }

  public MasterPageChangeMarker( @Nonnull PageProperties properties, boolean pageBreak ) {
    this.properties = properties;
    this.pageBreak = pageBreak;
  }

  public @Nonnull PageProperties getProperties() {
    return properties;
  }

  public boolean isPageBreak() {
    return pageBreak;
  }
}
