/*
 * Turns one Drawing model into render objects and reports how much vertical flow space it uses
 * and, for floating or paragraph-anchored "none"-wrap drawings, a wrap obstacle. layout first
 * resolves the frame box from the anchor, absolute-position and page-margin settings, then turns
 * the box for quarter and half turns before emitting type-specific output: image or chart with
 * background and border, a line, or a filled shape with optional shadow and edge borders. It then
 * calls itself for text-box-linked and grouped drawings and merges their render objects, lays out
 * text-box tables through TableLayouter, and places text either through ParagraphLayouter (styled
 * runs, unrotated only) or by wrapping plain strings with TextWrapper. Stacking uses z-index
 * offsets from the model's z-index: backgrounds and shadows at z-1, the shape or image at z,
 * borders and text at z+1. The static helpers share no state; they compute insets, stroke widths,
 * border edges, vertical text offsets and scaled fonts.
 */
package com.inet.odt.layout;

import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.elements.subelements.ParagraphElement;
import com.inet.odt.document.elements.subelements.TablePanel;
import com.inet.odt.document.paragraph.ParagraphData;
import com.inet.odt.document.paragraph.ParagraphFactory;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.document.table.TableFactory;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.odt.view.render.RenderContainer;
import com.inet.odt.view.render.RenderObject;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouter for ODT drawing objects.
 *
 * Draws a filled rectangle (or picture) at the given position with the
 * given dimensions. If the model is marked not visible, returns an
 * empty container.
 */
public class DrawingLayouter implements Layouter<Drawing> {

  /**
   * Added below the effective height of each in-flow drawing in the reported used height, and
   * added to the bottom of a "none"-wrap obstacle.
   */
  private static final int VERTICAL_GAP_TWIPS = 120;
  /**
   * Base inset on every text box side; it also serves as the default stroke width for an unfilled
   * shape with a line color but no width, and as the minimum stroke of the unsupported-image
   * placeholder.
   */
  private static final int TEXTBOX_PADDING_TWIPS = 15;
  private static final String UNSUPPORTED_IMAGE_TEXT = "image format not supported";
  /**
   * Rotations are matched against +HALF_PI, -HALF_PI, 1.5 PI and plus or minus PI with a 0.0001
   * radian tolerance; any other angle leaves the frame box unturned.
   */
  private static final double HALF_PI = Math.PI / 2;

  /**
   * Nested drawings are laid out by recursive calls to this method; only their render objects are
   * merged into this container, while their used height and obstacle are dropped.
   */
  @Override
  public @Nonnull LayouterResult layout( @Nonnull Drawing model, @Nonnull LayoutArea area ) {
    RenderContainer container = new RenderContainer();

    // Hidden drawings are neither rendered nor consume space in the flow.
    if( !model.isVisible() ) {
      return new LayouterResult( container, 0 );
    }

    // Negative sizes are clamped to zero here, but the LINE case below reads the raw signed size
    // from the model.
    int width = Math.max( 0, model.getWidthTwips() );
    int height = Math.max( 0, model.getHeightTwips() );
    // A fixed-size object with unknown height still needs a minimum visual size.
    if( height == 0 ) {
      // Only a clamped height of zero falls back, e.g. a model height of -50 becomes 0 and is then
      // replaced by the minimum height.
      height = model.getMinHeightTwips();
    }
    // Shadow offsets count only when a shadow color is set; otherwise they are zero and the
    // content size equals the frame size.
    int shadowOffsetX = model.getShadowColor() != null ? model.getShadowOffsetXTwips() : 0;
    int shadowOffsetY = model.getShadowColor() != null ? model.getShadowOffsetYTwips() : 0;
    // With a frame border the shadow is kept inside the frame box by shrinking the content, e.g.
    // width 2000 and shadow offset 100 give contentWidth 1900, and the shadow at x+100 with width
    // 1900 ends at x+2000.
    boolean containShadow = model.getFrameBorder() != null;
    int contentWidth = containShadow ? Math.max( 0, width - shadowOffsetX ) : width;
    int contentHeight = containShadow ? Math.max( 0, height - shadowOffsetY ) : height;

    // Floating drawings ("page" anchor) position against the page rather than the flow,
    // so they do not consume vertical space in the enclosing area.
    boolean isPageAnchor = "page".equalsIgnoreCase( model.getAnchorType() );
    // A page-content relation adds the page margin to the page-anchored offset; the check is
    // case-sensitive, unlike the anchor type check above.
    boolean pageContentRelX = isPageAnchor && "page-content".equals( model.getHorizontalRel() );
    boolean pageContentRelY = isPageAnchor && "page-content".equals( model.getVerticalRel() );

    // Absolute drawings use the clamped model x; page-anchored drawings use the clamped model x
    // plus the left page margin for page-content; in-flow drawings add the unclamped offset to the
    // area, e.g. area x 1440 and model x 200 give 1640.
    int x = model.isAbsolutePosition() ? Math.max( 0, model.getxTwips() )
        : (isPageAnchor ? (pageContentRelX ? area.getPageMarginLeftTwips() + Math.max( 0, model.getxTwips() )
            : Math.max( 0, model.getxTwips() ))
            : area.getxTwips() + model.getxTwips());
    // Same three cases as x, using the top page margin and the area's y.
    int y = model.isAbsolutePosition() ? Math.max( 0, model.getyTwips() )
        : (isPageAnchor ? (pageContentRelY ? area.getPageMarginTopTwips() + Math.max( 0, model.getyTwips() )
            : Math.max( 0, model.getyTwips() ))
            : area.getyTwips() + model.getyTwips());
    double rotation = model.getRotationRadians();

    // Quarter turns swap the bounding box axes and half turns shift it, both
    // around the original anchor point.
    int origX = x, origY = y, origW = width, origH = height;
    // A +HALF_PI turn swaps the axes and moves the box up by its new height, e.g. x 1000, y 2000,
    // w 3000, h 600 become w 600, h 3000, y -1000; the content sizes are recomputed from the
    // swapped values.
    if( Math.abs( rotation - HALF_PI ) < 0.0001 ) {
      width = origH;
      height = origW;
      y -= height;
      contentWidth = containShadow ? Math.max( 0, width - shadowOffsetX ) : width;
      contentHeight = containShadow ? Math.max( 0, height - shadowOffsetY ) : height;
    } else if( Math.abs( Math.abs( rotation ) - Math.PI ) < 0.0001 ) {
      x -= width;
      y -= height;
      contentWidth = containShadow ? Math.max( 0, width - shadowOffsetX ) : width;
      contentHeight = containShadow ? Math.max( 0, height - shadowOffsetY ) : height;
    } else if( Math.abs( rotation + HALF_PI ) < 0.0001
        || Math.abs( rotation - (Math.PI * 1.5) ) < 0.0001 ) {
      // -HALF_PI and 1.5 PI both swap the axes and shift the box left by its new width, leaving y
      // unchanged.
      width = origH;
      height = origW;
      x -= width;
      contentWidth = containShadow ? Math.max( 0, width - shadowOffsetX ) : width;
      contentHeight = containShadow ? Math.max( 0, height - shadowOffsetY ) : height;
    }

    // The placeholder replaces all type-specific output; linked drawings, group children, tables
    // and text are still processed below.
    if( model.isUnsupportedImage() ) {
      addUnsupportedImagePlaceholder( container, model, x, y, width, height );
    } else {
    switch( model.getType() ) {
      // Painting order is background at z-1, image at z, then border at z+1, so the stroke lies
      // over the frame edge that the picture leaves free.
      case PICTURE: {
        // Reserve the outline width at the frame edge so the stroke drawn by
        // addFrameBorder is not painted over the picture.
        int strokeOffset = (model.getStrokeWidthTwips() > 0 && model.getStrokeColor() != null)
            ? model.getStrokeWidthTwips() : 0;
        // Example: stroke width 30 and frame width 2000 place the image at x+30 with width 1940; a
        // stroke without a color reserves nothing.
        int imageX = x + strokeOffset;
        int imageY = y + strokeOffset;
        int imageW = Math.max( 0, width - 2 * strokeOffset );
        int imageH = Math.max( 0, height - 2 * strokeOffset );

        addFrameBackground( container, model, x, y, width, height );
        // Without an image only the background and border are emitted.
        if( model.getImage() != null ) {
          RenderImage image = new RenderImage( model.getImage() );
          image.setxTwips( imageX );
          image.setyTwips( imageY );
          image.setWidthTwips( imageW );
          image.setHeightTwips( imageH );
          image.setZIndex( model.getZIndex() );
          container.getRenderObjectList().add( image );
        }
        addFrameBorder( container, model, x, y, width, height );
        break;
      }
      // A chart without an image shows a "[chart]" text at the image origin and later reports at
      // least 240 twips of height to the flow.
      case CHART: {
        // Like a picture: reserve room for any outline so the stroke is not
        // painted over the bitmap.
        int strokeOffset = (model.getStrokeWidthTwips() > 0 && model.getStrokeColor() != null)
            ? model.getStrokeWidthTwips() : 0;
        int imageX = x + strokeOffset;
        int imageY = y + strokeOffset;
        int imageW = Math.max( 0, width - 2 * strokeOffset );
        int imageH = Math.max( 0, height - 2 * strokeOffset );

        addFrameBackground( container, model, x, y, width, height );
        if( model.getImage() != null ) {
          RenderImage image = new RenderImage( model.getImage() );
          image.setxTwips( imageX );
          image.setyTwips( imageY );
          image.setWidthTwips( imageW );
          image.setHeightTwips( imageH );
          image.setZIndex( model.getZIndex() );
          container.getRenderObjectList().add( image );
        } else {
          RenderText placeholder = new RenderText( "[chart]" );
          placeholder.setxTwips( imageX );
          placeholder.setyTwips( imageY );
          placeholder.setZIndex( model.getZIndex() );
          container.getRenderObjectList().add( placeholder );
        }
        addFrameBorder( container, model, x, y, width, height );
        break;
      }
      // The line starts at the resolved, possibly rotation-shifted x and y, but its extent is the
      // model's signed width and height.
      case LINE: {
        RenderShape lineShape = new RenderShape();
        lineShape.setKind( RenderShape.Kind.LINE );
        lineShape.setxTwips( x );
        lineShape.setyTwips( y );
        // A line keeps its signed vector, so it can point left or up.
        lineShape.setWidthTwips( model.getWidthTwips() );
        lineShape.setHeightTwips( model.getHeightTwips() );
        int lineStrokeTwips = model.getStrokeWidthTwips();
        Color lineStroke = model.getStrokeColor();
        if( lineStroke == null && lineStrokeTwips > 0 ) {
          // A line with a width but no explicit color is drawn black.
          lineStroke = Color.BLACK;
        }
        lineShape.setStrokeColor( lineStroke );
        // strokeWidthPixels yields 0 for a width of zero or less, so a line with a color but no
        // width gets a zero-width stroke.
        lineShape.setStrokeWidth( strokeWidthPixels( lineStrokeTwips ) );
        lineShape.setStrokePattern( model.getStrokePattern() );
        lineShape.setStrokeLineCap( model.getStrokeLineCap() );
        lineShape.setStrokeLineJoin( model.getStrokeLineJoin() );
        lineShape.setStrokeDashPattern( model.getStrokeDashPattern() );
        lineShape.setStrokeDashPatternRelative( model.isStrokeDashPatternRelative() );
        lineShape.setZIndex( model.getZIndex() );
        container.getRenderObjectList().add( lineShape );
        break;
      }
      case GROUP:
        // Group shapes are containers. Their drawable children are collected below,
        // while the group element itself must not paint a substitute placeholder.
        break;
      // Rectangles, ellipses, triangles and any other types: an optional shadow, then the main
      // shape, then separate edge lines for a non-uniform frame border.
      default: {
        int cornerRadius = model.getCornerRadiusTwips();
        boolean isEllipse = model.getType() == Drawing.Type.ELLIPSE;
        boolean isTriangle = model.getType() == Drawing.Type.TRIANGLE;
        // The shape-kind choice uses the content size, which excludes any contained shadow offset.
        int minDim = Math.min( contentWidth, contentHeight );
        RenderShape.Kind shapeKind;
        // A triangle geometry wins over any corner radius.
        if( isTriangle ) {
          shapeKind = RenderShape.Kind.TRIANGLE;
        } else if( cornerRadius > 0 && cornerRadius * 2 >= minDim ) {
          shapeKind = RenderShape.Kind.ELLIPSE;
        } else if( cornerRadius > 0 ) {
          shapeKind = RenderShape.Kind.ROUNDED_RECTANGLE;
        } else {
          shapeKind = isEllipse ? RenderShape.Kind.ELLIPSE : RenderShape.Kind.RECTANGLE;
        }
        // The shadow has the same kind and size as the main shape, no outline, and z-index one
        // below it; when no frame border is set, contentWidth already equals width, so both
        // branches of the size choice match the shape.
        if( model.getShadowColor() != null ) {
          int shadowW = containShadow ? contentWidth : width;
          int shadowH = containShadow ? contentHeight : height;
          RenderShape shadow = new RenderShape();
          shadow.setKind( shapeKind );
          shadow.setxTwips( x + shadowOffsetX );
          shadow.setyTwips( y + shadowOffsetY );
          shadow.setWidthTwips( shadowW );
          shadow.setHeightTwips( shadowH );
          shadow.setFillColor( model.getShadowColor() );
          shadow.setStrokeColor( null );
          shadow.setZIndex( model.getZIndex() - 1 );
          if( shapeKind == RenderShape.Kind.ROUNDED_RECTANGLE ) {
            shadow.setArcWidthTwips( cornerRadius );
            shadow.setArcHeightTwips( cornerRadius );
          }
          container.getRenderObjectList().add( shadow );
        }
        RenderShape shape = new RenderShape();
        shape.setKind( shapeKind );
        shape.setxTwips( x );
        shape.setyTwips( y );
        // The main shape uses the content size, so with a contained shadow the shadow's offset
        // part stays visible to the right and below.
        shape.setWidthTwips( contentWidth );
        shape.setHeightTwips( contentHeight );
        shape.setFillColor( model.getFillColor() );
        // A filled shape without an explicit line color gets no outline.
        int strokeTwips = model.getStrokeWidthTwips();
        if( strokeTwips <= 0 && model.getFillColor() == null && model.getStrokeColor() != null ) {
          // An unfilled shape with a line color but no width gets a thin default stroke.
          strokeTwips = TEXTBOX_PADDING_TWIPS;
        }
        Color stroke = model.getStrokeColor();
        if( stroke == null && model.getFillColor() == null && strokeTwips > 0 ) {
          // An unfilled shape with a stroke width but no color is outlined in black.
          stroke = Color.BLACK;
        }
        shape.setStrokeColor( stroke );
        // The pixel width is at least 1 for any positive twip width.
        shape.setStrokeWidth( strokeWidthPixels( strokeTwips ) );
        shape.setStrokePattern( model.getStrokePattern() );
        shape.setStrokeLineCap( model.getStrokeLineCap() );
        shape.setStrokeLineJoin( model.getStrokeLineJoin() );
        shape.setStrokeDashPattern( model.getStrokeDashPattern() );
        shape.setStrokeDashPatternRelative( model.isStrokeDashPatternRelative() );
        shape.setStrokeDashPatternRect( model.isStrokeDashPatternRect() );
        shape.setZIndex( model.getZIndex() );
        if( shapeKind == RenderShape.Kind.ROUNDED_RECTANGLE ) {
          shape.setArcWidthTwips( cornerRadius );
          shape.setArcHeightTwips( cornerRadius );
        }
        container.getRenderObjectList().add( shape );
        // A null border counts as not uniform, but addFrameBorderEdges then returns at once; a
        // non-uniform border draws only its edges of positive width.
        if( !isUniformFrameBorder( model.getFrameBorder() ) ) {
          addFrameBorderEdges( container, model, x, y, contentWidth, contentHeight );
        }
        break;
      }
    }
    }

    // Text-box-linked drawings are laid out in the same area and painted after the host frame.
    for( Drawing textBoxDrawing : model.getTextBoxDrawings() ) {
      if( textBoxDrawing == null ) {
        continue;
      }
      LayouterResult nestedResult = layout( textBoxDrawing, area );
      container.getRenderObjectList().addAll( nestedResult.getContainer().getRenderObjectList() );
    }

    // Grouped drawings are laid out inside the group frame; the children of a
    // run-through group are sent to the back.
    for( Drawing groupedDrawing : model.getGroupDrawings() ) {
      if( groupedDrawing == null ) {
        continue;
      }
      LayoutArea nestedArea = new LayoutArea( x, y, Math.max( 0, width ), Math.max( 0, height ),
          area.getPageMarginLeftTwips(), area.getPageMarginTopTwips() );
      LayouterResult nestedResult = layout( groupedDrawing, nestedArea );
      for( RenderObject object : nestedResult.getContainer().getRenderObjectList() ) {
        // For a run-through group every child object that is a RenderBaseObject is moved to the
        // lowest possible z-index, behind all other content.
        if( model.getWrapMode() == Drawing.WrapMode.RUN_THROUGH && object instanceof RenderBaseObject base ) {
          base.setZIndex( Integer.MIN_VALUE );
        }
        container.getRenderObjectList().add( object );
      }
    }

    // Drawing text boxes may contain native tables.
    for( TablePanel textBoxTable : model.getTextBoxTables() ) {
      if( textBoxTable == null ) {
        continue;
      }
      // The insets are computed inside the loop, so every table starts at the same inset corner of
      // the frame.
      int textboxInsetLeft = textBoxInsetLeft( model );
      int textboxInsetRight = textBoxInsetRight( model );
      int textboxInsetTop = textBoxInsetTop( model );
      int textboxInsetBottom = textBoxInsetBottom( model );
      int tableX = x + textboxInsetLeft;
      int tableY = y + textboxInsetTop;
      // Width and height are at least 300 twips, e.g. content 2000 with stroke 30 and no padding
      // gives insets of 45 each and a width of 1910.
      int tableW = Math.max( 300, contentWidth - textboxInsetLeft - textboxInsetRight );
      LayoutArea tableArea = new LayoutArea( tableX, tableY, tableW, Math.max( 300, contentHeight - textboxInsetTop - textboxInsetBottom ) );
      // All table objects that are RenderBaseObjects are forced to the frame's own z-index,
      // overriding whatever the table layouter assigned.
      LayouterResult tableResult = new TableLayouter().layout( TableFactory.create( textBoxTable ), tableArea );
      int frameZIndex = model.getZIndex();
      for( RenderObject obj : tableResult.getContainer().getRenderObjectList() ) {
        if( obj instanceof RenderBaseObject base ) {
          base.setZIndex( frameZIndex );
        }
      }
      container.getRenderObjectList().addAll( tableResult.getContainer().getRenderObjectList() );
    }

    // Styled text runs of an unrotated drawing are laid out as paragraphs above the
    // frame. Otherwise plain paragraphs are wrapped here and placed inside the
    // (possibly rotated) frame.
    boolean hasRotation = Math.abs( model.getRotationRadians() ) > 1.0e-9;
    // Quarter turns are the cases where the wrap width has to come from the content height.
    boolean swappedAxes = Math.abs( rotation - HALF_PI ) < 0.0001
        || Math.abs( rotation + HALF_PI ) < 0.0001
        || Math.abs( rotation - (Math.PI * 1.5) ) < 0.0001;
    // Styled runs are used only for unrotated drawings; a rotated drawing with runs falls through
    // to the plain-string branch and shows text only if plain paragraphs are present.
    if( !model.getTextBoxParagraphRuns().isEmpty() && !hasRotation ) {
      int textboxInsetLeft = textBoxInsetLeft( model );
      int textboxInsetRight = textBoxInsetRight( model );
      int textboxInsetTop = textBoxInsetTop( model );
      int textboxInsetBottom = textBoxInsetBottom( model );
      int textX = x + textboxInsetLeft;
      int availW = Math.max( 300, contentWidth - textboxInsetLeft - textboxInsetRight );
      int availH = Math.max( 0, contentHeight - textboxInsetTop - textboxInsetBottom );
      int textY = y + textboxInsetTop;
      List<RenderObject> allParaObjects = new ArrayList<>();
      int totalTextHeight = 0;
      // Paragraphs stack from the top inset downward; textY and totalTextHeight grow by each
      // paragraph's compacted height.
      for( int i = 0; i < model.getTextBoxParagraphRuns().size(); i++ ) {
        List<TextRun> runs = model.getTextBoxParagraphRuns().get( i );
        if( runs.isEmpty() ) {
          continue;
        }
        // The style is taken by index from the paragraph styles, then from the level styles; a
        // paragraph with neither is skipped, text included.
        ParagraphAndRunStyle pStyle = i < model.getTextBoxParagraphStyles().size()
            ? model.getTextBoxParagraphStyles().get( i )
            : (i < model.getTextBoxParagraphLevelStyles().size() ? model.getTextBoxParagraphLevelStyles().get( i ) : null);
        if( pStyle == null ) {
          continue;
        }
        ParagraphAndRunStyle cleanStyle = pStyle.copy();
        // The first run's size replaces the paragraph's font size before scaling, e.g. a first run
        // of 240 twips becomes 180 after scaleTextBoxFont.
        if( !runs.isEmpty() && runs.get( 0 ) != null && runs.get( 0 ).getStyle() != null ) {
          cleanStyle.getFont().setSizeTwips( runs.get( 0 ).getStyle().getFont().getSizeTwips() );
        }
        scaleTextBoxFont( cleanStyle );
        // Paragraph spacing from the style is not applied inside text boxes.
        cleanStyle.getSpacing().setBefore( 0 );
        cleanStyle.getSpacing().setAfter( 0 );
        cleanStyle.getSpacing().setLine( 0 );
        // The runs are scaled by the same factor as the paragraph style, so runs and paragraph
        // stay in proportion.
        ParagraphElement paragraphEl = new ParagraphElement( scaleTextBoxRuns( runs ), cleanStyle );
        ParagraphData paragraphData = ParagraphFactory.create( paragraphEl );
        // An unbounded height keeps the paragraph layouter from breaking the paragraph; overflow
        // beyond the frame is not clipped here.
        LayoutArea paraArea = new LayoutArea( textX, textY, availW, Integer.MAX_VALUE );
        LayouterResult paraResult = new ParagraphLayouter().layout( paragraphData, paraArea );
        int used = paraResult.getUsedHeightTwips();
        // The compacted height, never more than the reported height, is what advances the next
        // paragraph.
        used = compactTextBoxLineSpacing( paraResult.getContainer(), paraArea.getyTwips(), used );
        allParaObjects.addAll( paraResult.getContainer().getRenderObjectList() );
        textY += used;
        totalTextHeight += used;
      }
      // availH may be zero, in which case any text height makes computeTextAreaVerticalOffset
      // return 0.
      int verticalOffset = computeTextAreaVerticalOffset( availH, totalTextHeight, model.getTextAreaVerticalAlign() );
      if( "middle".equalsIgnoreCase( model.getTextAreaVerticalAlign() ) ) {
        // Center the visible text lines inside the frame rather than the
        // reported paragraph height.
        verticalOffset = computeVisibleTextAreaVerticalOffset( allParaObjects, y, height );
      }
      // All paragraph objects sit one above the frame's z-index; only RenderBaseObjects are
      // shifted or raised, others are added unchanged.
      int frameZIndex = model.getZIndex() + 1;
      for( RenderObject obj : allParaObjects ) {
        if( obj instanceof RenderBaseObject base ) {
          base.setZIndex( frameZIndex );
          if( verticalOffset != 0 ) {
            base.setyTwips( base.getyTwips() + verticalOffset );
          }
        }
        container.getRenderObjectList().add( obj );
      }
    } else if( !model.getTextBoxParagraphs().isEmpty() ) {
      int textboxInsetLeft = textBoxInsetLeft( model );
      int textboxInsetRight = textBoxInsetRight( model );
      int textboxInsetTop = textBoxInsetTop( model );
      int textboxInsetBottom = textBoxInsetBottom( model );
      int textX = x + textboxInsetLeft;
      // With swapped axes contentHeight holds the unturned width, so it becomes the wrap width,
      // e.g. content height 3000 with insets of 45 gives 2910.
      int availW = swappedAxes ? Math.max( 300, contentHeight - textboxInsetTop - textboxInsetBottom )
          : Math.max( 300, contentWidth - textboxInsetLeft - textboxInsetRight );
      int totalTextHeight = 0;
      List<Font> paragraphFonts = new ArrayList<>();
      List<Integer> paragraphLineSteps = new ArrayList<>();
      List<List<String>> paragraphLines = new ArrayList<>();
      for( int i = 0; i < model.getTextBoxParagraphs().size(); i++ ) {
        String paragraph = model.getTextBoxParagraphs().get( i );
        // Null entries keep the three lists index-aligned with the paragraphs, so the second pass
        // can read them by the same index.
        if( paragraph == null || paragraph.isEmpty() ) {
          paragraphFonts.add( null );
          paragraphLineSteps.add( 0 );
          paragraphLines.add( null );
          continue;
        }
        ParagraphAndRunStyle pStyle = i < model.getTextBoxParagraphStyles().size()
            ? model.getTextBoxParagraphStyles().get( i )
            : null;
        Font font;
        if( pStyle != null ) {
          int fontStyle = (pStyle.getFont().isBold() ? Font.BOLD : 0)
              | (pStyle.getFont().isItalic() ? Font.ITALIC : 0);
          // Twips divided by 20 gives points, with 8 points as the floor, e.g. 180 twips gives 9
          // pt and 120 twips gives 8 pt instead of 6.
          float fontSize = Math.max( 8f, pStyle.getFont().getSizeTwips() / 20f );
          font = new Font( pStyle.getFont().getName(), fontStyle, 1 ).deriveFont( fontSize );
          // Java resolves an unknown font name to the logical Dialog family, which is replaced
          // here by the logical sans-serif font.
          if( "Dialog".equals( font.getFamily() ) ) {
            font = new Font( Font.SANS_SERIF, fontStyle, 1 ).deriveFont( fontSize );
          }
        } else {
          // Paragraphs without a style use a 15 pt plain sans-serif font.
          font = new Font( Font.SANS_SERIF, Font.PLAIN, 15 );
        }
        // The line step is the font's line height, raised to the style's line spacing when that is
        // larger.
        int lineStep = TextWrapper.lineHeightTwips( font );
        if( pStyle != null && pStyle.getSpacing().getLine() > 0 ) {
          lineStep = Math.max( lineStep, pStyle.getSpacing().getLine() );
        }
        List<String> lines = TextWrapper.wrap( paragraph, font, availW );
        totalTextHeight += lines.size() * lineStep;
        paragraphFonts.add( font );
        paragraphLineSteps.add( lineStep );
        paragraphLines.add( lines );
      }
      // With swapped axes the lines stack along the original height, which contentWidth now holds.
      int availH = Math.max( 0, (swappedAxes ? contentWidth : contentHeight) - textboxInsetTop - textboxInsetBottom );
      // Quarter-turned text is always centered, clamped at zero when it overflows; other drawings
      // use the anchor alignment.
      int verticalOffset = swappedAxes ? Math.max( 0, (availH - totalTextHeight) / 2 )
          : computeTextAreaVerticalOffset( availH, totalTextHeight, model.getTextAreaVerticalAlign() );
      int textY = y + textboxInsetTop + verticalOffset;
      // Sum of the line steps of the lines placed so far, each paragraph with its own step.
      int cumulativeOffset = 0;
      for( int i = 0; i < model.getTextBoxParagraphs().size(); i++ ) {
        List<String> lines = paragraphLines.get( i );
        if( lines == null ) {
          continue;
        }
        Font font = paragraphFonts.get( i );
        int lineStep = paragraphLineSteps.get( i );
        ParagraphAndRunStyle pStyle = i < model.getTextBoxParagraphStyles().size()
            ? model.getTextBoxParagraphStyles().get( i )
            : null;
        // Adding the ascent turns the line's top into its baseline position.
        int ascentTwips = TextWrapper.ascentTwips( font );
        for( String line : lines ) {
          RenderText text = new RenderText( line );
          text.setFont( font );
          if( pStyle != null ) {
            text.setColor( pStyle.getColor() );
            text.setUnderline( pStyle.getFont().isUnderline() );
            text.setStrikethrough( pStyle.getFont().isStrikethrough() );
            text.setSubscript( pStyle.getFont().isSubscript() );
            text.setSuperscript( pStyle.getFont().isSuperscript() );
          }
          // Each wrapped line is emitted as one text object.
          int textWidthPx = TextWrapper.widthPx( line, font );
          // 15 twips per pixel (1440 / 96), e.g. a line of 100 px is 1500 twips wide.
          int textWidthTwips = (int) Math.round( textWidthPx * 15.0 );
          int localX;
          // Alignment uses the unturned frame width: center ignores the insets, e.g. width 3000
          // and text 1500 give 750, while right alignment subtracts the right inset.
          if( pStyle != null && pStyle.getAlignment() == Alignment.CENTER ) {
            localX = (origW - textWidthTwips) / 2;
          } else if( pStyle != null && pStyle.getAlignment() == Alignment.RIGHT ) {
            localX = origW - textboxInsetRight - textWidthTwips;
          } else {
            localX = textboxInsetLeft;
          }
          // localY is the baseline within the unturned frame: top inset, alignment offset, ascent,
          // plus the steps of all lines placed before.
          int localY = textboxInsetTop + verticalOffset + ascentTwips + cumulativeOffset;
          // Local coordinates are turned about the unturned anchor, e.g. at +HALF_PI with anchor
          // (1000, 2000), localX 45 and localY 300 the text lands at (1300, 1955).
          if( Math.abs( rotation - HALF_PI ) < 0.0001 ) {
            text.setxTwips( origX + localY );
            text.setyTwips( origY - localX );
          } else if( Math.abs( Math.abs( rotation ) - Math.PI ) < 0.0001 ) {
            text.setxTwips( origX - localX );
            text.setyTwips( origY - localY );
          } else if( Math.abs( rotation + HALF_PI ) < 0.0001
              || Math.abs( rotation - (Math.PI * 1.5) ) < 0.0001 ) {
            text.setxTwips( origX - localY );
            text.setyTwips( origY + localX );
          } else {
            text.setxTwips( origX + localX );
            text.setyTwips( origY + localY );
          }
          text.setZIndex( model.getZIndex() + 1 );
          // Each line carries the drawing's full rotation alongside its turned position.
          text.setRotationRadians( model.getRotationRadians() );
          container.getRenderObjectList().add( text );
          cumulativeOffset += lineStep;
        }
      }
    }

    // Only an image-less chart reports more than its height, at least 240 twips.
    int effectiveHeight = height;
    if( model.getType() == Drawing.Type.CHART && model.getImage() == null ) {
      effectiveHeight = Math.max( height, 240 );
    }

    // Report how much vertical space an in-flow drawing consumed so following
    // content is pushed below it. Absolutely positioned, page-anchored, run-through
    // and floating drawings take no flow space.
    boolean floating = model.isFloatingWrap();
    // Example: an in-flow drawing of height 1000 reports 1120 used twips.
    int used = model.isAbsolutePosition() || isPageAnchor || model.getWrapMode() == Drawing.WrapMode.RUN_THROUGH || floating
        ? 0 : effectiveHeight + VERTICAL_GAP_TWIPS;
    // Floating drawings, and "none"-wrap drawings anchored to a paragraph, are
    // recorded as obstacles for the text wrapping.
    FloatingObstacle obstacle = null;
    // Obstacles come from floating drawings and from paragraph-anchored, non-absolute "none"-wrap
    // drawings, using the resolved x and y.
    if( floating
        || (model.getWrapMode() == Drawing.WrapMode.NONE && !model.isAbsolutePosition()
            && "paragraph".equalsIgnoreCase( model.getAnchorType() )) ) {
      obstacle = FloatingObstacle.fromDrawing( x, y, model );
      // A "none"-wrap obstacle is extended downward by the vertical gap.
      if( model.getWrapMode() == Drawing.WrapMode.NONE ) {
        // The obstacle is rebuilt with its bottom moved down by 120 twips and the same left, top,
        // right and wrap mode.
        obstacle = new FloatingObstacle( obstacle.getLeftTwips(), obstacle.getTopTwips(),
            obstacle.getRightTwips(), obstacle.getBottomTwips() + VERTICAL_GAP_TWIPS,
            obstacle.getWrapMode() );
      }
    }

    // The third argument is passed as null.
    return new LayouterResult( container, used, null, obstacle );
  }

  /**
   * Draws a gray box of at least 1 x 1 twips with a centered label, then the frame border;
   * run-through drawings get a fully transparent fill, a bottom-most box and a label at z 0.
   */
  private static void addUnsupportedImagePlaceholder( @Nonnull RenderContainer container, @Nonnull Drawing model,
                                                       int x, int y, int width, int height ) {
    RenderShape background = new RenderShape();
    background.setKind( RenderShape.Kind.RECTANGLE );
    background.setxTwips( x );
    background.setyTwips( y );
    background.setWidthTwips( Math.max( 1, width ) );
    background.setHeightTwips( Math.max( 1, height ) );
    // A run-through placeholder gets a transparent fill so it does not hide the text.
    boolean runThrough = model.getWrapMode() == Drawing.WrapMode.RUN_THROUGH;
    background.setFillColor( runThrough ? new Color( 238, 238, 238, 0 ) : new Color( 238, 238, 238 ) );
    background.setStrokeColor( new Color( 136, 136, 136 ) );
    // At least 15 twips are converted, so the outline is never thinner than that width's pixel
    // value.
    background.setStrokeWidth( strokeWidthPixels( Math.max( TEXTBOX_PADDING_TWIPS, model.getStrokeWidthTwips() ) ) );
    background.setZIndex( runThrough ? Integer.MIN_VALUE : model.getZIndex() );
    container.getRenderObjectList().add( background );

    Font font = new Font( Font.SANS_SERIF, Font.PLAIN, 10 );
    // Pixels become twips at 1440 / 96 = 15 per pixel, rounded up, with a 1 twip minimum.
    int textWidth = Math.max( 1, (int) Math.ceil( TextWrapper.widthPx( UNSUPPORTED_IMAGE_TEXT, font ) * 1440.0 / 96.0 ) );
    int textHeight = TextWrapper.lineHeightTwips( font );
    RenderText label = new RenderText( UNSUPPORTED_IMAGE_TEXT );
    label.setFont( font );
    label.setColor( Color.DARK_GRAY );
    // The label is centered horizontally and stays at the frame's left edge when it is wider than
    // the frame.
    label.setxTwips( x + Math.max( 0, (width - textWidth) / 2 ) );
    // The baseline sits at the vertical center plus the ascent, but never above y plus the ascent,
    // even when the frame is shorter than the text.
    label.setyTwips( y + Math.max( TextWrapper.ascentTwips( font ), ((height - textHeight) / 2) + TextWrapper.ascentTwips( font ) ) );
    label.setWidthTwips( textWidth );
    label.setHeightTwips( textHeight );
    label.setZIndex( runThrough ? 0 : model.getZIndex() + 1 );
    container.getRenderObjectList().add( label );
    addFrameBorder( container, model, x, y, width, height );
  }

  /**
   * Adds nothing without a fill color; otherwise a stroke-less box one z-level below the drawing,
   * so pictures and charts paint over it.
   */
  private static void addFrameBackground( @Nonnull RenderContainer container, @Nonnull Drawing model,
                                          int x, int y, int width, int height ) {
    if( model.getFillColor() == null ) {
      return;
    }
    RenderShape background = new RenderShape();
    background.setxTwips( x );
    background.setyTwips( y );
    background.setWidthTwips( width );
    background.setHeightTwips( height );
    background.setFillColor( model.getFillColor() );
    background.setStrokeColor( null );
    background.setZIndex( model.getZIndex() - 1 );
    container.getRenderObjectList().add( background );
  }

  /**
   * An edged border that is not uniform wins and is drawn as separate lines; otherwise a stroke
   * rectangle is drawn from the model stroke, and only when both color and a positive width are
   * set.
   */
  private static void addFrameBorder( @Nonnull RenderContainer container, @Nonnull Drawing model,
                                      int x, int y, int width, int height ) {
    CellBorder frameBorder = model.getFrameBorder();
    if( frameBorder != null && hasAnyFrameBorderEdge( frameBorder ) && !isUniformFrameBorder( frameBorder ) ) {
      addFrameBorderEdges( container, model, x, y, width, height );
      return;
    }
    if( model.getStrokeColor() == null || model.getStrokeWidthTwips() <= 0 ) {
      return;
    }

    RenderShape border = new RenderShape();
    border.setxTwips( x );
    border.setyTwips( y );
    border.setWidthTwips( width );
    border.setHeightTwips( height );
    border.setFillColor( null );
    border.setStrokeColor( model.getStrokeColor() );
    border.setStrokeWidth( strokeWidthPixels( model.getStrokeWidthTwips() ) );
    border.setStrokePattern( model.getStrokePattern() );
    border.setStrokeLineCap( model.getStrokeLineCap() );
    border.setStrokeLineJoin( model.getStrokeLineJoin() );
    border.setStrokeDashPattern( model.getStrokeDashPattern() );
    border.setStrokeDashPatternRelative( model.isStrokeDashPatternRelative() );
    border.setStrokeDashPatternRect( model.isStrokeDashPatternRect() );
    border.setZIndex( model.getZIndex() + 1 );
    container.getRenderObjectList().add( border );
  }

  private static float strokeWidthPixels( int strokeWidthTwips ) {
    // Non-positive widths give 0; a positive width is converted by UnitUtils and lifted to at
    // least 1 pixel, so even a very thin stroke stays visible.
    return strokeWidthTwips > 0 ? Math.max( 1f, (float) UnitUtils.twipsToPixels( strokeWidthTwips ) ) : 0f;
  }

  private static boolean hasAnyFrameBorderEdge( @Nonnull CellBorder border ) {
    // True as soon as any single edge has a positive width.
    return border.getTop().getWidth() > 0
        || border.getRight().getWidth() > 0
        || border.getBottom().getWidth() > 0
        || border.getLeft().getWidth() > 0;
  }

  /**
   * Whether {@code border} paints as a single uniform rectangle stroke — every edge
   * present, with the same width, color and pattern. Such a border is not split into
   * separate edge lines.
   */
  private static boolean isUniformFrameBorder( @Nullable CellBorder border ) {
    if( border == null ) {
      return false;
    }
    // A zero top width makes the border non-uniform even when the other three edges match each
    // other.
    int w = border.getTop().getWidth();
    if( w == 0 ) {
      return false;
    }
    if( w != border.getRight().getWidth()
        || w != border.getBottom().getWidth()
        || w != border.getLeft().getWidth() ) {
      return false;
    }
    // Colors are compared with equals, starting from the top edge's color.
    Color c = border.getTop().getColor();
    if( !c.equals( border.getRight().getColor() )
        || !c.equals( border.getBottom().getColor() )
        || !c.equals( border.getLeft().getColor() ) ) {
      return false;
    }
    // Patterns are compared by identity, which for enum constants means the same constant.
    GraphicStyle.StrokePattern p = border.getTop().getStrokePattern();
    return p == border.getRight().getStrokePattern()
        && p == border.getBottom().getStrokePattern()
        && p == border.getLeft().getStrokePattern();
  }

  private static void addFrameBorderEdges( @Nonnull RenderContainer container, @Nonnull Drawing model,
                                           int x, int y, int width, int height ) {
    // Edges span the full frame size; they are laid out as separate lines at z+1 in the order top,
    // bottom, left, right.
    CellBorder border = model.getFrameBorder();
    if( border == null ) {
      return;
    }
    // Each edge is inset from the frame boundary so the stroked line stays inside the frame.
    if( border.getTop().getWidth() > 0 ) {
      int lineY = y + strokeHalfTwips( border.getTop() );
      container.getRenderObjectList().add( createBorderLine( x, lineY, x + width, lineY, border.getTop(),
          model.getZIndex() + 1 ) );
    }
    if( border.getBottom().getWidth() > 0 ) {
      int lineY = y + height - strokeHalfTwips( border.getBottom() );
      container.getRenderObjectList().add( createBorderLine( x, lineY, x + width, lineY, border.getBottom(),
          model.getZIndex() + 1 ) );
    }
    if( border.getLeft().getWidth() > 0 ) {
      int lineX = x + strokeHalfTwips( border.getLeft() );
      container.getRenderObjectList().add( createBorderLine( lineX, y, lineX, y + height, border.getLeft(),
          model.getZIndex() + 1 ) );
    }
    if( border.getRight().getWidth() > 0 ) {
      int lineX = x + width - strokeHalfTwips( border.getRight() );
      container.getRenderObjectList().add( createBorderLine( lineX, y, lineX, y + height, border.getRight(),
          model.getZIndex() + 1 ) );
    }
  }

  /** Inset of a frame edge's center-line in twips, used by {@link #addFrameBorderEdges}. */
  private static int strokeHalfTwips( @Nonnull BorderLines edge ) {
    // Example: a 40 twip edge gives round(15.0) = 15; a 1 twip edge gives round(0.375) = 0, lifted
    // to 1.
    return Math.max( 1, Math.round( edge.getWidth() * 0.375f ) );
  }

  private static @Nonnull RenderShape createBorderLine( int x1, int y1, int x2, int y2,
                                                        @Nonnull BorderLines edge, int zIndex ) {
    RenderShape line = new RenderShape();
    // The line is stored as its top-left corner plus a non-negative width and height, so the
    // direction of the two points is lost.
    line.setxTwips( Math.min( x1, x2 ) );
    line.setyTwips( Math.min( y1, y2 ) );
    line.setWidthTwips( Math.abs( x2 - x1 ) );
    line.setHeightTwips( Math.abs( y2 - y1 ) );
    line.setKind( RenderShape.Kind.LINE );
    line.setStrokeColor( edge.getColor() );
    // Only color, width and pattern of the edge are used; cap, join and dash settings are not set.
    line.setStrokeWidth( strokeWidthPixels( edge.getWidth() ) );
    line.setStrokePattern( edge.getStrokePattern() );
    line.setZIndex( zIndex );
    return line;
  }

  /**
   * Vertical offset of a text area for the "middle" and "bottom" anchors. Returns
   * zero for other anchors and when the text does not fit into the available height.
   */
  private static int computeTextAreaVerticalOffset( int availH, int textHeight,
                                                    @Nullable String align ) {
    // Example: availH 1000 and text 400 give 300 for "middle" and 600 for "bottom"; the match is
    // exact and case-sensitive.
    if( align == null || textHeight >= availH ) {
      return 0;
    }
    switch( align ) {
      case "middle":
        return Math.max( 0, (availH - textHeight) / 2 );
      case "bottom":
        return Math.max( 0, availH - textHeight );
      default:
        return 0;
    }
  }

  /**
   * Center the rendered glyph bounding box instead of the paragraph layout geometry.
   * Returns the vertical shift that centers the text lines inside the frame.
   */
  private static int computeVisibleTextAreaVerticalOffset( @Nonnull List<RenderObject> objects,
                                                           int frameTop, int frameHeight ) {
    // Only RenderText objects are measured; the largest ascent and line height among them are used
    // for the whole block.
    int firstBaseline = Integer.MAX_VALUE;
    int lastBaseline = Integer.MIN_VALUE;
    int ascent = 0;
    int lineHeight = 0;
    for( RenderObject object : objects ) {
      if( object instanceof RenderText text ) {
        firstBaseline = Math.min( firstBaseline, text.getyTwips() );
        lastBaseline = Math.max( lastBaseline, text.getyTwips() );
        ascent = Math.max( ascent, TextWrapper.ascentTwips( text.getFont() ) );
        lineHeight = Math.max( lineHeight, TextWrapper.lineHeightTwips( text.getFont() ) );
      }
    }
    // Without any text object no shift is made.
    if( firstBaseline == Integer.MAX_VALUE ) {
      return 0;
    }
    // Example: baselines 2000 and 2600 with line height 300 give 900; frame top 1800, height 1500
    // and ascent 240 give a desired baseline of 2340, so the shift is 340.
    int textHeight = Math.max( lineHeight, lastBaseline - firstBaseline + lineHeight );
    int desiredBaseline = frameTop + Math.max( 0, (frameHeight - textHeight) / 2 ) + ascent;
    return desiredBaseline - firstBaseline;
  }

  private static int textBoxInsetLeft( @Nonnull Drawing model ) {
    // Example: stroke width 30 and no padding give 15 + 30 + 0 = 45; negative stroke widths count
    // as zero, padding is added unclamped.
    return TEXTBOX_PADDING_TWIPS + Math.max( 0, model.getStrokeWidthTwips() ) + model.getPaddingLeftTwips();
  }

  private static int textBoxInsetRight( @Nonnull Drawing model ) {
    return TEXTBOX_PADDING_TWIPS + Math.max( 0, model.getStrokeWidthTwips() ) + model.getPaddingRightTwips();
  }

  private static int textBoxInsetTop( @Nonnull Drawing model ) {
    return TEXTBOX_PADDING_TWIPS + Math.max( 0, model.getStrokeWidthTwips() ) + model.getPaddingTopTwips();
  }

  private static int textBoxInsetBottom( @Nonnull Drawing model ) {
    return TEXTBOX_PADDING_TWIPS + Math.max( 0, model.getStrokeWidthTwips() ) + model.getPaddingBottomTwips();
  }

  /** Re-spaces the text lines of a laid-out paragraph to the font's line height and returns the reduced used height. */
  private static int compactTextBoxLineSpacing( @Nonnull RenderContainer container, int areaY, int usedHeight ) {
    // Text objects are sorted by baseline so that equal baselines are adjacent when grouped below.
    List<RenderText> texts = container.getRenderObjectList().stream()
        .filter( object -> object instanceof RenderText )
        .map( object -> (RenderText)object )
        .sorted( Comparator.comparingInt( RenderText::getyTwips ) )
        .toList();
    // A single text object cannot be re-spaced, so the height is returned unchanged.
    if( texts.size() < 2 ) {
      return usedHeight;
    }
    List<Integer> baselines = new ArrayList<>();
    for( RenderText text : texts ) {
      // Several runs on one line share a baseline and collapse into one entry.
      if( baselines.isEmpty() || baselines.get( baselines.size() - 1 ) != text.getyTwips() ) {
        baselines.add( text.getyTwips() );
      }
    }
    if( baselines.size() < 2 ) {
      return usedHeight;
    }
    int firstBaseline = baselines.get( 0 );
    // The step is taken from the topmost text's font and applied to every line, with at least 1
    // twip.
    int lineStep = Math.max( 1, TextWrapper.lineHeightTwips( texts.get( 0 ).getFont() ) );
    for( RenderText text : texts ) {
      int lineIndex = baselines.indexOf( text.getyTwips() );
      // Each text moves to first baseline plus its line index times the step, keeping all runs of
      // one line together.
      text.setyTwips( firstBaseline + (lineIndex * lineStep) );
    }
    // Example: area top 1000, first baseline 1200 and three lines of step 280 give 200 + 840 =
    // 1040, then the smaller of that and the used height is returned.
    int compacted = Math.max( lineStep, firstBaseline - areaY + (baselines.size() * lineStep) );
    return Math.min( usedHeight, compacted );
  }

  private static void scaleTextBoxFont( @Nonnull ParagraphAndRunStyle style ) {
    // The font size is scaled by 0.75 and rounded, with 1 twip as the minimum, e.g. 240 becomes
    // 180.
    style.getFont().setSizeTwips( Math.max( 1, Math.round( style.getFont().getSizeTwips() * 0.75f ) ) );
  }

  private static @Nonnull List<TextRun> scaleTextBoxRuns( @Nonnull List<TextRun> runs ) {
    // Null runs are dropped; each other run is rebuilt from a copy of its style with the scaled
    // font, keeping its text, link, inline drawing and anchored drawing.
    List<TextRun> scaled = new ArrayList<>();
    for( TextRun run : runs ) {
      if( run == null ) {
        continue;
      }
      ParagraphAndRunStyle style = run.getStyle().copy();
      scaleTextBoxFont( style );
      scaled.add( new TextRun( run.getText(), style, run.getHref(), run.getInlineDrawing(), run.getAnchoredFloatingDrawing() ) );
    }
    return scaled;
  }
}
