/*
 * Reads ODF style definitions from a DOM and stores them in the shared StyleTable under their
 * style:name. Each page-layout element becomes a PageLayoutStyle with page size, margins, page
 * borders, columns, background and header/footer geometry, with lengths converted to twips. Each
 * master-page element becomes a MasterPageStyle holding plain header and footer text. The
 * master-page elements are also remembered, so parse must run before resolveHeaderFooterContent,
 * which reads them again to set richer content on the master pages it finds in the table.
 */
package com.inet.odt.document;

import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.HeaderFooterStyle;
import com.inet.odt.document.elements.style.MasterPageStyle;
import com.inet.odt.document.elements.style.PageColumnStyle;
import com.inet.odt.document.elements.style.PageLayoutStyle;
import com.inet.odt.document.elements.style.StyleTable;
import com.inet.odt.document.utilities.DomElements;
import com.inet.odt.document.utilities.HeaderFooterTextExtractor;
import com.inet.odt.document.utilities.OdtUnits;
import com.inet.odt.document.utilities.ParseOperations;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses page layout styles and master pages from the ODT document.
 */
public final class PageStyleParser {

  /**
   * Shared with the caller, which reads the results from it; this class only adds page layouts and
   * master pages to it.
   */
  private final StyleTable          styleTable;
  /**
   * Holds the DOM element of each named master page so header and footer content can be resolved
   * after parsing. Being a LinkedHashMap, it resolves in document order, and a repeated name
   * replaces the element but keeps the first position.
   */
  private final Map<String, Element> masterPageElements = new LinkedHashMap<>();

  /**
   * @param styleTable the style table to populate
   */
  public PageStyleParser( @Nonnull StyleTable styleTable ) {
    this.styleTable = styleTable;
  }

  /**
   * Parse page layout styles and master page definitions from the DOM document.
   */
  public void parse( @Nonnull Document doc ) {
    // Both steps search every descendant of the document by namespace and local name, so matching
    // elements are found at any depth.
    collectPageLayoutStyles( doc );
    collectMasterPageStyles( doc );
  }

  /**
   * Resolve header/footer content for all previously parsed master pages.
   */
  public void resolveHeaderFooterContent() {
    // Passes null for all four sources, so the extractor gets no metadata, root document or image
    // maps to work with.
    resolveHeaderFooterContent( null, null, null, null );
  }

  /**
   * Resolve header/footer content for all previously parsed master pages.
   *
   * @param documentProperties document metadata (may be null)
   * @param document the ODT root document (may be null)
   * @param imageCache shared image cache (may be null)
   * @param imageMimeTypes shared image MIME types map (may be null)
   */
  public void resolveHeaderFooterContent( @Nullable DocumentProperties documentProperties, @Nullable OdfTextDocument document,
                                          @Nullable Map<String, BufferedImage> imageCache,
                                          @Nullable Map<String, String> imageMimeTypes ) {
    // Only master pages recorded by an earlier parse call are visited; without one this loop does
    // nothing.
    for( Map.Entry<String, Element> entry : masterPageElements.entrySet() ) {
      MasterPageStyle mp = styleTable.getMasterPage( entry.getKey() );
      // Skips a name for which the table returns no master page, rather than creating one here.
      if( mp == null ) {
        continue;
      }
      // If a master page has two children of the same kind, the content from the later one is set
      // last.
      for( Element ec : DomElements.children( entry.getValue() ) ) {
        if( !"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ec.getNamespaceURI() ) ) {
          continue;
        }
        switch( ec.getLocalName() ) {
          case "header":
            mp.setHeaderContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          case "header-left":
            mp.setHeaderLeftContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          case "header-first":
            mp.setHeaderFirstContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          case "footer":
            mp.setFooterContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          case "footer-left":
            mp.setFooterLeftContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          case "footer-first":
            mp.setFooterFirstContent( HeaderFooterTextExtractor.extractContent( ec, styleTable, documentProperties, document, imageCache,
                imageMimeTypes ) );
            break;
          default:
            break;
        }
      }
    }
  }

  private void collectPageLayoutStyles( @Nonnull Document doc ) {
    // getElementsByTagNameNS returns the matches in document order, so later layouts reach
    // putPageLayout after earlier ones.
    NodeList pageLayouts = doc.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "page-layout" );
    for( int i = 0; i < pageLayouts.getLength(); i++ ) {
      Element pl = (Element)pageLayouts.item( i );
      String name = pl.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name" );
      // getAttributeNS yields an empty string for a missing attribute, so layouts without a name
      // are dropped and never stored.
      if( name.isEmpty() ) {
        continue;
      }
      // Starts from a fresh style each time, so any attribute absent below keeps whatever
      // PageLayoutStyle starts with.
      PageLayoutStyle pls = new PageLayoutStyle();
      // Only three kinds of child are read: header-style, footer-style and page-layout-properties.
      // If several properties elements appear, each is applied in turn to the same style.
      for( Element ep : DomElements.children( pl ) ) {
        if( !"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ep.getNamespaceURI() ) ) {
          continue;
        }
        if( "header-style".equals( ep.getLocalName() ) ) {
          pls.setHeaderStyle( parseHeaderFooterStyle( ep ) );
          continue;
        }
        if( "footer-style".equals( ep.getLocalName() ) ) {
          pls.setFooterStyle( parseHeaderFooterStyle( ep ) );
          continue;
        }
        if( !"page-layout-properties".equals( ep.getLocalName() ) ) {
          continue;
        }

        // Dimensions and margins
        String pw = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "page-width" );
        // Each dimension is set only when present; the current value is passed as the alternative
        // argument to the twips conversion.
        if( !pw.isEmpty() ) {
          pls.setPageWidthTwips( OdtUnits.toTwipsOr( pw, pls.getPageWidthTwips() ) );
        }
        String ph = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "page-height" );
        if( !ph.isEmpty() ) {
          pls.setPageHeightTwips( OdtUnits.toTwipsOr( ph, pls.getPageHeightTwips() ) );
        }
        String ml = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left" );
        if( !ml.isEmpty() ) {
          pls.setMarginLeftTwips( OdtUnits.toTwipsOr( ml, pls.getMarginLeftTwips() ) );
        }
        String mt = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-top" );
        if( !mt.isEmpty() ) {
          pls.setMarginTopTwips( OdtUnits.toTwipsOr( mt, pls.getMarginTopTwips() ) );
        }
        String mr = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-right" );
        if( !mr.isEmpty() ) {
          pls.setMarginRightTwips( OdtUnits.toTwipsOr( mr, pls.getMarginRightTwips() ) );
        }
        String mb = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-bottom" );
        if( !mb.isEmpty() ) {
          pls.setMarginBottomTwips( OdtUnits.toTwipsOr( mb, pls.getMarginBottomTwips() ) );
        }
        // Writes into the border lines owned by the layout's CellBorder rather than replacing the
        // border object.
        parsePageBorder( ep, pls.getPageBorder() );

        // Columns definition
        parseColumns( ep, pls );

        // Background color / image
        parseBackgroundColor( ep, pls );
        // Checks draw:fill on its own, so at most one of color and image can be taken, unless
        // draw:fill is absent, in which case both may be set.
        parseBackgroundImage( ep, pls );
      }
      // Stored under the style:name that master pages refer to through page-layout-name.
      styleTable.putPageLayout( name, pls );
    }
  }

  /**
   * Reads the fo:border shorthand and all four edge attributes, then gives each edge its own value
   * or the shorthand.
   */
  private void parsePageBorder( @Nonnull Element ep, @Nonnull CellBorder pageBorder ) {
    String border = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border" );
    String borderTop = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border-top" );
    String borderRight = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border-right" );
    String borderBottom = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border-bottom" );
    String borderLeft = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border-left" );
    // An edge value wins over the shorthand. Example: border "0.06pt solid #000000" with
    // border-top "none" gives the top a width of 0, and the other three edges get the shorthand.
    applyPageBorder( pageBorder.getTop(), borderTop, border );
    applyPageBorder( pageBorder.getRight(), borderRight, border );
    applyPageBorder( pageBorder.getBottom(), borderBottom, border );
    applyPageBorder( pageBorder.getLeft(), borderLeft, border );
  }

  private void applyPageBorder( @Nonnull BorderLines target, @Nullable String edgeValue, @Nullable String allValue ) {
    // A null or empty edge value falls back to the shorthand; if that is empty too, the edge is
    // left as it was.
    String value = (edgeValue != null && !edgeValue.isEmpty()) ? edgeValue : allValue;
    if( value == null || value.isEmpty() ) {
      return;
    }
    applyBorder( target, value );
  }

  /**
   * Handles each style:columns child of the properties element, setting count, gap and per-column
   * styles from it.
   */
  private void parseColumns( @Nonnull Element ep, @Nonnull PageLayoutStyle pls ) {
    for( Element ce : DomElements.children( ep ) ) {
      if( !"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ce.getNamespaceURI() ) || !"columns".equals( ce.getLocalName() ) ) {
        continue;
      }
      // column-count is parsed with 1 passed as the alternative value.
      int count = ParseOperations.parseInt( ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "column-count" ), 1 );
      pls.setColumnCount( count );
      String gap = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "column-gap" );
      if( !gap.isEmpty() ) {
        pls.setColumnGapTwips( OdtUnits.toTwipsOr( gap, pls.getColumnGapTwips() ) );
      }
      // Per-column widths and indents from the style:column children
      List<PageColumnStyle> columnStyles = new ArrayList<>();
      for( Element colElem : DomElements.children( ce ) ) {
        if( "urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( colElem.getNamespaceURI() ) && "column".equals( colElem.getLocalName() ) ) {
          PageColumnStyle columnStyle = new PageColumnStyle();
          // rel-width values such as "2*" become relative weights; see parseRelativeWidth for the
          // edge cases.
          columnStyle.setRelativeWidth(
              parseRelativeWidth( colElem.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "rel-width" ) ) );
          String startIndent = colElem.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "start-indent" );
          if( !startIndent.isEmpty() ) {
            columnStyle.setStartIndentTwips( OdtUnits.toTwipsOr( startIndent, columnStyle.getStartIndentTwips() ) );
          }
          String endIndent = colElem.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "end-indent" );
          if( !endIndent.isEmpty() ) {
            columnStyle.setEndIndentTwips( OdtUnits.toTwipsOr( endIndent, columnStyle.getEndIndentTwips() ) );
          }
          columnStyles.add( columnStyle );
        }
      }
      pls.setColumnStyles( columnStyles );
    }
  }

  /**
   * Example: draw:fill "gradient" returns before any color is read, while an absent fill with
   * fo:background-color "#ffffff" sets that color.
   */
  private void parseBackgroundColor( @Nonnull Element ep, @Nonnull PageLayoutStyle pls ) {
    // Only a solid fill or a missing fill attribute yields a background color; fo:background-color falls back to draw:fill-color
    String fill = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "fill" );
    if( !fill.isEmpty() && !"solid".equalsIgnoreCase( fill ) ) {
      return;
    }
    String bgColor = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "background-color" );
    if( bgColor.isEmpty() ) {
      bgColor = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "fill-color" );
    }
    if( !bgColor.isEmpty() ) {
      pls.setBackgroundColor( OdtUnits.parseColor( bgColor ) );
    }
  }

  /**
   * Example: draw:fill "solid" returns at once, so a solid page never takes an image href even if
   * a style:background-image child exists.
   */
  private void parseBackgroundImage( @Nonnull Element ep, @Nonnull PageLayoutStyle pls ) {
    // Only a bitmap fill or a missing fill attribute takes the image from style:background-image
    String fill = ep.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "fill" );
    if( !fill.isEmpty() && !"bitmap".equalsIgnoreCase( fill ) ) {
      return;
    }
    // With several background-image children, the last one with a non-empty href is set last.
    for( Element ce : DomElements.children( ep ) ) {
      if( "urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ce.getNamespaceURI() ) && "background-image".equals( ce.getLocalName() ) ) {
        String href = ce.getAttributeNS( "http://www.w3.org/1999/xlink", "href" );
        if( href != null && !href.isEmpty() ) {
          pls.setBackgroundImageHref( href );
        }
      }
    }
  }

  /**
   * Turns a star-suffixed relative width into an integer of at least 1. "3*" gives 3, and "0*"
   * gives 1 through Math.max. A lone "*", a value without a trailing star such as "50%", and null
   * all give 1.
   */
  private int parseRelativeWidth( String value ) {
    if( value == null ) {
      return 1;
    }
    String trimmed = value.trim();
    // The length check requires at least one character before the star, so "*" alone does not
    // reach the parse.
    if( trimmed.length() >= 2 && trimmed.charAt( trimmed.length() - 1 ) == '*' ) {
      return Math.max( 1, ParseOperations.parseInt( trimmed.substring( 0, trimmed.length() - 1 ), 1 ) );
    }
    return 1;
  }

  /**
   * Builds the geometry of a header-style or footer-style element from its
   * header-footer-properties children; other children are ignored and an element without them
   * yields a default HeaderFooterStyle.
   */
  private @Nonnull HeaderFooterStyle parseHeaderFooterStyle( @Nonnull Element styleElement ) {
    HeaderFooterStyle geometry = new HeaderFooterStyle();
    for( Element ce : DomElements.children( styleElement ) ) {
      if( !"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ce.getNamespaceURI() )
          || !"header-footer-properties".equals( ce.getLocalName() ) ) {
        continue;
      }
      // Border shorthand and top edge both go to the top border line
      String border = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border" );
      // The shorthand is applied first and border-top after it, so the edge value overrides the
      // fields it sets. Example: border "0.02cm solid #ff0000" then border-top "0.05cm" ends with
      // the 0.05cm width but keeps SOLID and red, since applyBorder sets only the fields it finds.
      if( !border.isEmpty() ) {
        applyBorder( geometry.getBorderTop(), border );
      }
      String borderTop = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border-top" );
      if( !borderTop.isEmpty() ) {
        applyBorder( geometry.getBorderTop(), borderTop );
      }
      String minHeight = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "min-height" );
      if( !minHeight.isEmpty() ) {
        geometry.setMinHeightTwips( OdtUnits.toTwipsOr( minHeight, geometry.getMinHeightTwips() ) );
      }
      String height = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "height" );
      if( !height.isEmpty() ) {
        geometry.setHeightTwips( OdtUnits.toTwipsOr( height, geometry.getHeightTwips() ) );
      }
      String margin = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin" );
      // Sets all four margins from the shorthand, with 0 as the alternative, before the per-edge
      // attributes below override single sides. Example: margin "0.2cm" with margin-top "0.5cm"
      // leaves the top at 0.5cm and the rest at 0.2cm.
      if( !margin.isEmpty() ) {
        int marginValue = OdtUnits.toTwipsOr( margin, 0 );
        geometry.setMarginLeftTwips( marginValue );
        geometry.setMarginRightTwips( marginValue );
        geometry.setMarginTopTwips( marginValue );
        geometry.setMarginBottomTwips( marginValue );
      }
      String ml = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left" );
      if( !ml.isEmpty() ) {
        geometry.setMarginLeftTwips( OdtUnits.toTwipsOr( ml, geometry.getMarginLeftTwips() ) );
      }
      String mr = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-right" );
      if( !mr.isEmpty() ) {
        geometry.setMarginRightTwips( OdtUnits.toTwipsOr( mr, geometry.getMarginRightTwips() ) );
      }
      String mt = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-top" );
      if( !mt.isEmpty() ) {
        geometry.setMarginTopTwips( OdtUnits.toTwipsOr( mt, geometry.getMarginTopTwips() ) );
      }
      String mb = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-bottom" );
      if( !mb.isEmpty() ) {
        geometry.setMarginBottomTwips( OdtUnits.toTwipsOr( mb, geometry.getMarginBottomTwips() ) );
      }
      String padding = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding" );
      // Same pattern as margins: the padding shorthand fills all four sides with 0 as the
      // alternative, and the per-edge attributes that follow win for their side.
      if( !padding.isEmpty() ) {
        int paddingValue = OdtUnits.toTwipsOr( padding, 0 );
        geometry.setPaddingLeftTwips( paddingValue );
        geometry.setPaddingRightTwips( paddingValue );
        geometry.setPaddingTopTwips( paddingValue );
        geometry.setPaddingBottomTwips( paddingValue );
      }
      String pl = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding-left" );
      if( !pl.isEmpty() ) {
        geometry.setPaddingLeftTwips( OdtUnits.toTwipsOr( pl, geometry.getPaddingLeftTwips() ) );
      }
      String pr = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding-right" );
      if( !pr.isEmpty() ) {
        geometry.setPaddingRightTwips( OdtUnits.toTwipsOr( pr, geometry.getPaddingRightTwips() ) );
      }
      String pt = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding-top" );
      if( !pt.isEmpty() ) {
        geometry.setPaddingTopTwips( OdtUnits.toTwipsOr( pt, geometry.getPaddingTopTwips() ) );
      }
      String pb = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding-bottom" );
      if( !pb.isEmpty() ) {
        geometry.setPaddingBottomTwips( OdtUnits.toTwipsOr( pb, geometry.getPaddingBottomTwips() ) );
      }

      String dynamicSpacing = ce.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "dynamic-spacing" );
      if( !dynamicSpacing.isEmpty() ) {
        // Only "true" in any case or exactly "1" turn it on; any other non-empty value such as
        // "false", "0" or "yes" sets it off.
        geometry.setDynamicSpacing( "true".equalsIgnoreCase( dynamicSpacing ) || "1".equals( dynamicSpacing ) );
      }

      // Background image via style:background-image xlink:href
      for( Element ne : DomElements.children( ce ) ) {
        // The last style:background-image child with a non-empty href is the one set last.
        if( "urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ne.getNamespaceURI() )
            && "background-image".equals( ne.getLocalName() ) ) {
          String href = ne.getAttributeNS( "http://www.w3.org/1999/xlink", "href" );
          if( href != null && !href.isEmpty() ) {
            geometry.setBackgroundImageHref( href );
          }
        }
      }
    }
    return geometry;
  }

  /**
   * Parses a border value such as "0.5pt dashed #0000ff": the first token becomes the width, a
   * keyword token sets the stroke pattern, and any other token that parses as a color sets the
   * color.
   */
  private void applyBorder( @Nonnull BorderLines target, @Nonnull String value ) {
    // "none" only sets the width to 0 and returns, leaving any earlier pattern and color on the
    // line unchanged.
    if( "none".equalsIgnoreCase( value.trim() ) ) {
      target.setWidth( 0 );
      return;
    }
    String[] parts = value.trim().split( "\\s+" );
    if( parts.length > 0 ) {
      // Negative results from the twips conversion are clamped to 0, so the width is never below
      // zero.
      target.setWidth( Math.max( 0, OdtUnits.toTwips( parts[0] ) ) );
    }
    // Every token is checked, the width token included, so a token that is both a length and a
    // parseable color would also set the color.
    for( String part : parts ) {
      if( "solid".equalsIgnoreCase( part ) ) {
        target.setStrokePattern( GraphicStyle.StrokePattern.SOLID );
      } else if( "dashed".equalsIgnoreCase( part ) ) {
        target.setStrokePattern( GraphicStyle.StrokePattern.DASHED );
      } else if( "dotted".equalsIgnoreCase( part ) ) {
        target.setStrokePattern( GraphicStyle.StrokePattern.DOTTED );
      } else if( "double".equalsIgnoreCase( part ) ) {
        target.setStrokePattern( GraphicStyle.StrokePattern.DOUBLE );
      } else if( "transparent".equalsIgnoreCase( part ) ) {
        // "transparent" zeroes the width even when a width was set from the first token.
        target.setWidth( 0 );
      } else {
        Color color = OdtUnits.parseColor( part );
        if( color != null ) {
          target.setColor( color );
        }
      }
    }
  }

  /**
   * Creates a MasterPageStyle for each named style:master-page, with the plain text of its header
   * and footer children, and keeps the element for later content resolution.
   */
  private void collectMasterPageStyles( @Nonnull Document doc ) {
    NodeList masterPages = doc.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "master-page" );
    for( int i = 0; i < masterPages.getLength(); i++ ) {
      Element mp = (Element)masterPages.item( i );
      String name = mp.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name" );
      if( name.isEmpty() ) {
        continue;
      }
      // Both references are passed on as read; a missing attribute becomes an empty string, not
      // null, and the layout name is not checked against the table here.
      String pageLayoutName = mp.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "page-layout-name" );
      String nextStyleName = mp.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "next-style-name" );

      // Each text stays null unless a child of that kind exists, so the master page receives null
      // for absent headers and footers.
      String headerText = null;
      String headerLeftText = null;
      String footerText = null;
      String footerLeftText = null;
      String headerFirstText = null;
      String footerFirstText = null;
      for( Element ec : DomElements.children( mp ) ) {
        if( !"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals( ec.getNamespaceURI() ) ) {
          continue;
        }
        // A repeated child of the same kind overwrites the earlier text, so the last one wins.
        if( "header".equals( ec.getLocalName() ) ) {
          headerText = HeaderFooterTextExtractor.extract( ec );
        } else if( "header-left".equals( ec.getLocalName() ) ) {
          headerLeftText = HeaderFooterTextExtractor.extract( ec );
        } else if( "header-first".equals( ec.getLocalName() ) ) {
          headerFirstText = HeaderFooterTextExtractor.extract( ec );
        } else if( "footer".equals( ec.getLocalName() ) ) {
          footerText = HeaderFooterTextExtractor.extract( ec );
        } else if( "footer-left".equals( ec.getLocalName() ) ) {
          footerLeftText = HeaderFooterTextExtractor.extract( ec );
        } else if( "footer-first".equals( ec.getLocalName() ) ) {
          footerFirstText = HeaderFooterTextExtractor.extract( ec );
        }
      }

      // The constructor takes header, header-left, footer, footer-left, header-first and
      // footer-first in that order, which differs from the order the variables are declared in.
      MasterPageStyle masterPage = new MasterPageStyle( name, pageLayoutName, nextStyleName, headerText, headerLeftText, footerText,
          footerLeftText, headerFirstText, footerFirstText );
      styleTable.putMasterPage( name, masterPage );
      // Keeps a reference to the DOM element itself, so resolveHeaderFooterContent reads this same
      // element later, and the document must not be changed in between if the results are to
      // match.
      masterPageElements.put( name, mp );
    }
  }

}
