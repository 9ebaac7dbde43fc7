package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;

/**
 * Represents a line break or a page break inside the content of an ODT document.
 */
public class Break extends DocumentElement {

  private final boolean pageBreak;

  /**
   * True for a page break, false for a line break; fixed after construction.
   */
  public Break( boolean pageBreak ) {
    this.pageBreak = pageBreak;
  }

  public boolean isPageBreak() {
    return pageBreak;
  }
}
