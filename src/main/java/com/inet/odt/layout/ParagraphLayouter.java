/*
 * Lays out one paragraph as positioned render objects inside a LayoutArea, all in twips: text
 * pieces, inline images, an optional list label image, border lines and a background rectangle.
 * buildSegments splits the runs into measured word, space, tab, newline and drawing segments.
 * Those segments are wrapped into lines either in one pass by wrapSegmentsClassic or line by line
 * by fillOneLineContent, fitting around floating obstacles whose free horizontal bands come from
 * computeBands. When the area's height runs out on the line-by-line path, layout returns a
 * ParagraphLayoutState with the segment list and the next index, and a later call given that
 * continuation resumes there. Fonts are resolved from ODF family names to AWT fonts, with the
 * installed family names cached in a static set.
 */
package com.inet.odt.layout;

import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.ListLevel;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.RenderFont;
import com.inet.odt.document.elements.style.Spacing;
import com.inet.odt.document.elements.style.TabStop;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.paragraph.ParagraphData;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.view.render.RenderContainer;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds no instance state; each layout call builds its own segments and container, and the only
 * shared state is the static font-family cache.
 */
public class ParagraphLayouter implements Layouter<ParagraphData> {

    /**
     * Snapshot used to resume a split paragraph: the indents already adjusted for a list prefix or
     * label image, plus the segment list and the index of the first segment not yet placed. A
     * resumed piece gets no spacing before, no top border and no first-line indent.
     */
    public static final class ParagraphLayoutState {
        private final ParagraphAndRunStyle style;
        private final int indentLeft;
        private final int indentRight;
        private final int firstLineIndent;
        private final List<LineSegment> segments;
        /**
         * Index into segments where the next piece starts; negative values are clamped to 0 by the
         * constructor.
         */
        private final int startSegmentIndex;

        public ParagraphLayoutState( @Nonnull ParagraphAndRunStyle style, int indentLeft, int indentRight, int firstLineIndent,
                                     @Nonnull List<LineSegment> segments, int startSegmentIndex ) {
            this.style = style;
            this.indentLeft = indentLeft;
            this.indentRight = indentRight;
            this.firstLineIndent = firstLineIndent;
            // Copies the caller's list, but getSegments returns this copy itself, and
            // fillOneLineContent inserts split chunks into it while a resumed layout runs.
            this.segments = new ArrayList<>( segments );
            this.startSegmentIndex = Math.max( 0, startSegmentIndex );
        }

        public @Nonnull ParagraphAndRunStyle getStyle() {
            return style;
        }

        public int getIndentLeft() {
            return indentLeft;
        }

        public int getIndentRight() {
            return indentRight;
        }

        public int getFirstLineIndent() {
            return firstLineIndent;
        }

        public @Nonnull List<LineSegment> getSegments() {
            return segments;
        }

        public int getStartSegmentIndex() {
            return startSegmentIndex;
        }
    }

    /**
     * Delegates with no obstacles and no continuation; a result without a continuation means the
     * whole paragraph was placed in this area.
     */
    @Override
    public @Nonnull LayouterResult layout( @Nonnull ParagraphData model, @Nonnull LayoutArea area ) {
        // No obstacles and no continuation select the single-pass path while the paragraph fits in
        // the area.
        return layout( model, area, List.of(), null );
    }

    /**
     * Lays out the paragraph, or the rest of one, in the area. With no continuation and no
     * obstacles it wraps in a single pass when it fits. Otherwise it wraps line by line around
     * obstacles and returns a ParagraphLayoutState when the area's height runs out.
     */
    public @Nonnull LayouterResult layout( @Nonnull ParagraphData model, @Nonnull LayoutArea area,
                                           @Nonnull List<FloatingObstacle> obstacles, @Nullable ParagraphLayoutState continuation ) {
        // Collects every render object of this piece; it is handed back inside the LayouterResult.
        RenderContainer container = new RenderContainer();
        ParagraphAndRunStyle style = model.getStyle();
        // A missing style is replaced by a default one, so the style getters below can always be
        // called.
        if( style == null ) {
            style = new ParagraphAndRunStyle();
        }
        // Paragraph-level font, used to measure the list prefix, to estimate line heights and as a
        // fallback when no segment has visible text.
        Font defaultFont = createAwtFont( style.getFont() );
        // Spacing before applies only to a first piece and is dropped when the area starts exactly
        // at the page's top margin.
        int spacingBefore =
                continuation != null ? 0 : effectiveSpacingBefore( style, area.getyTwips(), area.getPageMarginTopTwips() );
        // Spacing after is added only on the two return paths that finish the paragraph, never
        // when a continuation is returned.
        int spacingAfter = style.getSpacing().getAfter();
        // A continuation already carries the indents adjusted for a label image and prefix, so
        // they are reused rather than adjusted a second time.
        int indentLeft = continuation != null ? continuation.getIndentLeft() : Math.max( 0, style.getIndent().getLeft() );
        int indentRight = continuation != null ? continuation.getIndentRight() : Math.max( 0, style.getIndent().getRight() );
        int firstLineIndent = continuation != null ? continuation.getFirstLineIndent() : style.getIndent().getFirstLine();
        // Style indent before the label-image and prefix adjustments; the label image and the
        // background rectangle start from it.
        int originalIndentLeft = indentLeft;
        // The label image belongs to the first piece only, so a continuation never draws it again.
        boolean hasListLabelImage = continuation == null && model.getListLabelImage() != null;
        if( hasListLabelImage ) {
            // The text moves right by the image width plus a fixed gap, e.g. an image 240 twips
            // wide moves the text by 260.
            indentLeft += Math.max( 0, model.getListLabelImageWidthTwips() ) + LIST_LABEL_GAP_TWIPS;
        }
        // A list label aligned by the list level and followed by a tab takes the label-area branch
        // below instead of the hanging-prefix branch.
        boolean definedListLabel = model.isListLabelAlignment() && model.getListLabelFollowedBy() == ListLevel.LabelFollowedBy.TAB;
        if( continuation == null && model.getListPrefix() != null ) {
            if( definedListLabel ) {
                // Numbering prefixes with listtab belong to the label area, not to the text indent.
                firstLineIndent += model.getListTextIndentTwips();
            } else {
                // The prefix width in pixels becomes twips at 1440 per 96 px, rounded up, e.g. 20
                // px gives 300 twips. Raising indentLeft and lowering firstLineIndent by the same
                // amount keeps the first line where it was and hangs the later lines under the
                // text after the prefix.
                int prefixWidth = (int)Math.ceil( TextWrapper.widthPx( model.getListPrefix(), defaultFont ) * 1440.0 / 96.0 );
                indentLeft += prefixWidth;
                firstLineIndent -= prefixWidth;
            }
        }
        // A border enables padding. Top padding counts only when the top edge is drawn, and bottom
        // padding only when the bottom edge is drawn, through padBottomEffective.
        boolean hasBorder = style.hasBorder();
        boolean firstPiece = continuation == null;
        boolean drawTopBorder = hasBorder && firstPiece && model.isBorderDrawTop();
        boolean drawBottomHint = hasBorder && model.isBorderDrawBottom();
        int padLeft = hasBorder ? Math.max( 0, style.getPaddingLeft() ) : 0;
        int padRight = hasBorder ? Math.max( 0, style.getPaddingRight() ) : 0;
        int padTop = drawTopBorder ? Math.max( 0, style.getPaddingTop() ) : 0;
        int padBottom = hasBorder ? Math.max( 0, style.getPaddingBottom() ) : 0;
        // The border box spans the area width minus the indents. The content sits inside the
        // padding, and availableWidth never drops below 100 twips, so wrapping still has room when
        // indents exceed the area.
        int borderLeftX = area.getxTwips() + indentLeft;
        int borderRightX = area.getxTwips() + area.getWidthTwips() - indentRight;
        int borderTopY = firstPiece ? area.getyTwips() + spacingBefore : area.getyTwips();
        int contentX = borderLeftX + padLeft;
        int contentRightExclusive = borderRightX - padRight;
        int availableWidth = Math.max( 100, contentRightExclusive - contentX );
        // Provisional metrics from the paragraph font; they are recomputed once the segments, and
        // thus the leading font, are known.
        int ascent = TextWrapper.ascentTwips( defaultFont );
        int lineHeight = effectiveLineHeight( style, defaultFont );

        List<LineSegment> segments;
        int segPtr;
        // A continuation resumes at its saved index in its saved list; a first piece builds
        // segments from the runs and starts at 0.
        if( continuation != null ) {
            segments = continuation.getSegments();
            segPtr = continuation.getStartSegmentIndex();
        } else {
            segments = buildSegments( model.getRuns(), style );
            segPtr = 0;
        }
        // For a tab-followed label, a fixed spacer after the prefix text pushes the body to the
        // list tab stop. Example: tab stop 720, list indent 360, so textOffset is 360; with
        // firstLineIndent 0 and a prefix of 150 the spacer is 210.
        if( continuation == null && definedListLabel && model.getListPrefix() != null ) {
            int prefixWidth = (int)Math.ceil( TextWrapper.widthPx( model.getListPrefix(), defaultFont ) * 1440.0 / 96.0 );
            int textOffset = model.getListTabStopTwips() - model.getListIndentTwips();
            int spacerWidth = Math.max( 0, textOffset - firstLineIndent - prefixWidth );
            insertListPrefixSpacer( segments, model.getListPrefix(), spacerWidth );
        }
        // Ascent and line height follow the first segment with visible text, so runs in a larger
        // font than the paragraph style get matching metrics.
        Font leadingFont = firstSegmentFont( segments, defaultFont );
        ascent = TextWrapper.ascentTwips( leadingFont );
        lineHeight = effectiveLineHeight( style, leadingFont );
        // A label image taller than the text line makes every line at least as tall as the image.
        if( hasListLabelImage ) {
            lineHeight = Math.max( lineHeight, model.getListLabelImageHeightTwips() );
        }

        // Top of the first line: area top plus spacing before plus top padding.
        int y = area.getyTwips() + spacingBefore + padTop;
        // Counts lines placed in this call; the first-line indent and the label image apply only
        // while it is 0 on a first piece.
        int linesEmitted = 0;
        // Null when the style defines no usable stops, in which case only the default grid below
        // positions tabs.
        List<TabStop> tabStops = resolveTabStops( style.getTabStops(), style.getTabStopDistanceTwips() );
        // A non-positive distance from the style falls back to the default, which also keeps the
        // modulo in nextTabStop from dividing by zero.
        int tabDistance = style.getTabStopDistanceTwips() > 0 ? style.getTabStopDistanceTwips() : DEFAULT_TAB_DISTANCE_TWIPS;
        // Without obstacles and for a first piece whose lines all fit in the area height, all
        // lines are laid out in one pass. A taller paragraph takes the line-by-line path below,
        // which splits it and returns a continuation.
        List<Line> lines = continuation == null && obstacles.isEmpty()
                ? wrapSegmentsClassic( segments, availableWidth, tabStops, tabDistance, padLeft, firstLineIndent )
                : null;
        // The offset passed is spacing before plus top padding, so the check covers the whole
        // piece up to its last line.
        if( lines != null && fitsHeight( lines, lineHeight, y - area.getyTwips(), area.getHeightTwips() ) ) {
            for( int i = 0; i < lines.size(); i++ ) {
                Line line = lines.get( i );
                // Only the first line is indented by firstLineIndent, which both moves its start
                // and shrinks the width used for alignment. Example for CENTER: availableWidth
                // 5000, indent 0, line width 3000 gives xCursor = lineX + 1000.
                int lineIndent = i == 0 ? firstLineIndent : 0;
                int lineX = contentX + lineIndent;
                int xCursor = applyAlignment( style.getAlignment(), lineX, lineX, availableWidth - lineIndent, line.widthTwips );
                // A line with no measured ascent, such as an empty line after a newline, falls
                // back to the paragraph ascent.
                int lineAscent = line.ascentTwips > 0 ? line.ascentTwips : ascent;
                int lineHeightResolved = Math.max( lineHeight, line.heightTwips );
                // The label image goes beside the first line, vertically centred in that line's
                // resolved height.
                if( i == 0 && hasListLabelImage ) {
                    addListLabelImage( container, model, area, originalIndentLeft, y, lineHeightResolved );
                }
                for( LineSegment segment : line.segments ) {
                    // Segments with empty text are drawings, tab spacers, fixed spacers or the
                    // empty placeholder. Only drawings with an image produce output; the others
                    // just move the cursor by their width.
                    if( segment.text.isEmpty() ) {
                        if( segment.inlineDrawing != null && segment.inlineDrawing.getImage() != null ) {
                            RenderImage img = new RenderImage( segment.inlineDrawing.getImage() );
                            img.setxTwips( xCursor );
                            // The image bottom sits on the baseline (top = y + ascent - height); a
                            // drawing taller than the ascent is clamped to start at the line top.
                            img.setyTwips( y + Math.max( 0, lineAscent - segment.inlineDrawing.getHeightTwips() ) );
                            img.setWidthTwips( segment.inlineDrawing.getWidthTwips() );
                            img.setHeightTwips( segment.inlineDrawing.getHeightTwips() );
                            img.setZIndex( segment.inlineDrawing.getZIndex() );
                            container.getRenderObjectList().add( img );
                            xCursor += segment.widthTwips;
                        } else if( segment.widthTwips > 0 ) {
                            xCursor += segment.widthTwips;
                        }
                        continue;
                    }
                    // Each word and each single space becomes its own RenderText, carrying the
                    // run's formatting and the paragraph's outline level.
                    RenderText renderText = new RenderText( segment.text );
                    renderText.setFont( segment.font );
                    renderText.setColor( segment.color );
                    renderText.setBackgroundColor( segment.background );
                    renderText.setUnderline( segment.underline );
                    renderText.setStrikethrough( segment.strikethrough );
                    renderText.setSubscript( segment.subscript );
                    renderText.setSuperscript( segment.superscript );
                    renderText.setHref( segment.href );
                    renderText.setOutlineLevel( model.getOutlineLevel() );
                    renderText.setxTwips( xCursor );
                    // Text y is the baseline: line top plus the line's ascent.
                    renderText.setyTwips( y + lineAscent );
                    // A width of at least 1 twip is given even to a zero-width segment; the cursor
                    // still advances by the real width.
                    int textWidthTwips = Math.max( segment.widthTwips, 1 );
                    renderText.setWidthTwips( textWidthTwips );
                    renderText.setHeightTwips( lineHeightResolved );
                    container.getRenderObjectList().add( renderText );
                    xCursor += segment.widthTwips;
                }
                // Lines stack by their resolved height, which is never less than the paragraph
                // line height.
                y += lineHeightResolved;
            }
            // Bottom padding is counted only when this piece draws the bottom border edge.
            int padBottomEffective = drawBottomHint ? padBottom : 0;
            if( hasBorder ) {
                // The border runs from borderTopY down to the last line plus any bottom padding.
                emitParagraphBorder( container, style.getBorder(), drawTopBorder, drawBottomHint, borderLeftX, borderRightX, borderTopY, y + padBottomEffective );
            }
            // The background starts at the unadjusted indent, so it also covers the label image or
            // hanging prefix, and it spans the top padding.
            emitParagraphBackground( container, style.getBackground(), area.getxTwips() + originalIndentLeft, area.getxTwips() + area.getWidthTwips() - indentRight,
                                     area.getyTwips() + spacingBefore, y + padBottomEffective );
            // Height used by the piece, e.g. area top 1000, last line ending at 2400, no bottom
            // padding and 120 after gives 1520.
            int used = y + padBottomEffective - area.getyTwips() + spacingAfter;
            return new LayouterResult( container, Math.max( used, lineHeight ), null, null );
        }
        // Without segments the paragraph still takes one line, pushed below any no-wrap obstacle
        // across the content width.
        if( segments.isEmpty() ) {
            y = moveBelowNoWrapObstacles( obstacles, contentX, contentRightExclusive, y, lineHeight );
            y += lineHeight;
        }
        // Places one line per iteration until every segment is used or the area's height runs out.
        while( segPtr < segments.size() ) {
            LineSegment peek = segments.get( segPtr );
            // A newline at the start of a line stands for an empty line; newlines that end a
            // filled line are consumed by fillOneLineContent instead.
            if( peek.newline ) {
                // A newline segment has zero height, so this resolves to the paragraph line
                // height.
                int lineHeightResolved = Math.max( lineHeight, peek.heightTwips > 0 ? peek.heightTwips : lineHeight );
                y = moveBelowNoWrapObstacles( obstacles, contentX, contentRightExclusive, y, lineHeightResolved );
                // When the empty line does not fit, the piece ends with the side borders only and
                // the continuation points at this newline, so the next area starts with it.
                if( y + lineHeightResolved > area.getyTwips() + area.getHeightTwips() ) {
                    if( hasBorder ) {
                        emitParagraphBorder( container, style.getBorder(), drawTopBorder, false, borderLeftX, borderRightX, borderTopY, y );
                    }
                    // Like spacing before, spacing after belongs to the first and last pieces only.
                    int used = y - area.getyTwips();
                    // The used height excludes spacing after and bottom padding, which belong to
                    // the last piece.
                    return new LayouterResult( container, Math.max( used, lineHeight ),
                            new ParagraphLayoutState( style, indentLeft, indentRight, firstLineIndent, segments, segPtr ), null );
                }
                segPtr++;
                y += lineHeightResolved;
                linesEmitted++;
                continue;
            }
            // The real height is only known after filling, so it is estimated from the upcoming
            // segments to decide whether the line still fits.
            int lineHeightGuess = estimateNextLineHeight( segments, segPtr, style, defaultFont, lineHeight );
            // Same split as above: the piece closes without its bottom edge and resumes at segPtr.
            if( y + lineHeightGuess > area.getyTwips() + area.getHeightTwips() ) {
                if( hasBorder ) {
                    emitParagraphBorder( container, style.getBorder(), drawTopBorder, false, borderLeftX, borderRightX, borderTopY, y );
                }
                int used = y - area.getyTwips();
                return new LayouterResult( container, Math.max( used, lineHeight ),
                        new ParagraphLayoutState( style, indentLeft, indentRight, firstLineIndent, segments, segPtr ), null );
            }

            // First-line indent only for the very first line of a first piece.
            int lineIndent = continuation == null && linesEmitted == 0 ? firstLineIndent : 0;
            // Distances between the content edges and the area edges; computeBands keeps them as
            // gaps beside obstacles. Example: area x 1000, contentX 1400 gives a start clearance
            // of 400.
            int startClearance = Math.max( 0, contentX - area.getxTwips() );
            int endClearance = Math.max( 0, ( area.getxTwips() + area.getWidthTwips() ) - contentRightExclusive );
            // Free horizontal bands for this line's vertical span, widest first.
            List<FloatingObstacle.HorizontalBand> bands =
                    computeBands( obstacles, contentX + lineIndent, contentRightExclusive, y, y + lineHeightGuess, startClearance, endClearance );
            // No free band: if a no-wrap obstacle blocks the line, the line moves below it and the
            // loop retries. Otherwise the full content width is used so the line is still placed.
            if( bands.isEmpty() ) {
                int nextY = moveBelowNoWrapObstacles( obstacles, contentX + lineIndent, contentRightExclusive, y, lineHeightGuess );
                if( nextY > y ) {
                    y = nextY;
                    continue;
                }
                bands = List.of( new FloatingObstacle.HorizontalBand( contentX + lineIndent, Math.max( 1, contentRightExclusive - ( contentX + lineIndent ) ) ) );
            }

            // Remembered to detect an iteration that placed no segment.
            int startSegPtr = segPtr;
            List<LineFragment> fragments = new ArrayList<>();
            boolean newlineConsumed = false;
            // Text fills the bands in their sorted order, widest first, continuing in the next
            // band of the same line while segments remain.
            for( FloatingObstacle.HorizontalBand band : bands ) {
                // Each band is clipped to the content edges and to the first-line indent;
                // innerWidth stays at least 1.
                int innerLeft = Math.max( contentX + lineIndent, band.getLeftTwips() );
                int innerRight = Math.min( contentRightExclusive, band.getLeftTwips() + band.getWidthTwips() );
                int innerWidth = Math.max( 1, innerRight - innerLeft );
                // Tab positions are measured from the border's inner edge plus the line indent, as
                // in the single-pass path.
                FillLineResult filled = fillOneLineContent( segments, segPtr, innerWidth, tabStops, tabDistance, padLeft + lineIndent,
                        continuation == null && linesEmitted == 0 );
                // A band that received nothing, e.g. only a dropped leading space, adds no
                // fragment.
                if( !filled.line.segments.isEmpty() ) {
                    fragments.add( new LineFragment( filled.line, innerLeft, innerWidth ) );
                }
                segPtr = filled.nextSegmentIndex;
                // A consumed newline or the end of the segments ends the line, leaving the
                // remaining bands empty.
                newlineConsumed = filled.stoppedAtNewline;
                if( newlineConsumed || segPtr >= segments.size() ) {
                    break;
                }
            }
            // Forces progress by skipping one segment, so the loop ends even if no band accepted
            // anything.
            if( segPtr == startSegPtr ) {
                segPtr = Math.min( segPtr + 1, segments.size() );
            }
            // The line's ascent and height are the maximum over all fragments, never below the
            // paragraph values.
            int lineAscent = ascent;
            int lineHeightResolved = lineHeight;
            for( LineFragment fragment : fragments ) {
                lineAscent = Math.max( lineAscent, fragment.line.ascentTwips );
                lineHeightResolved = Math.max( lineHeightResolved, fragment.line.heightTwips );
            }
            // Paragraph alignment applies only to a line held in one fragment; text split across
            // bands starts at each band's left edge.
            boolean singleFragment = fragments.size() == 1;
            if( linesEmitted == 0 && hasListLabelImage ) {
                addListLabelImage( container, model, area, originalIndentLeft, y, lineHeightResolved );
            }
            for( LineFragment fragment : fragments ) {
                int xCursor = singleFragment
                        ? applyAlignment( style.getAlignment(), fragment.leftTwips, fragment.leftTwips, fragment.widthTwips, fragment.line.widthTwips )
                        : fragment.leftTwips;
                for( LineSegment segment : fragment.line.segments ) {
                    if( segment.text.isEmpty() ) {
                        if( segment.inlineDrawing != null && segment.inlineDrawing.getImage() != null ) {
                            RenderImage img = new RenderImage( segment.inlineDrawing.getImage() );
                            img.setxTwips( xCursor );
                            img.setyTwips( y + Math.max( 0, lineAscent - segment.inlineDrawing.getHeightTwips() ) );
                            img.setWidthTwips( segment.inlineDrawing.getWidthTwips() );
                            img.setHeightTwips( segment.inlineDrawing.getHeightTwips() );
                            img.setZIndex( segment.inlineDrawing.getZIndex() );
                            container.getRenderObjectList().add( img );
                            xCursor += segment.widthTwips;
                        } else if( segment.widthTwips > 0 ) {
                            xCursor += segment.widthTwips;
                        }
                        continue;
                    }
                    RenderText renderText = new RenderText( segment.text );
                    renderText.setFont( segment.font );
                    renderText.setColor( segment.color );
                    renderText.setBackgroundColor( segment.background );
                    renderText.setUnderline( segment.underline );
                    renderText.setStrikethrough( segment.strikethrough );
                    renderText.setSubscript( segment.subscript );
                    renderText.setSuperscript( segment.superscript );
                    renderText.setHref( segment.href );
                    renderText.setOutlineLevel( model.getOutlineLevel() );
                    renderText.setxTwips( xCursor );
                    renderText.setyTwips( y + lineAscent );
                    int textWidthTwips = Math.max( segment.widthTwips, 1 );
                    renderText.setWidthTwips( textWidthTwips );
                    renderText.setHeightTwips( lineHeightResolved );
                    container.getRenderObjectList().add( renderText );
                    xCursor += segment.widthTwips;
                }
            }
            // The line advances by the height resolved over all its fragments.
            y += lineHeightResolved;
            linesEmitted++;
        }
        // Reached only when every segment is placed, so this piece finishes the paragraph: bottom
        // edge, background and spacing after as in the single-pass path.
        int padBottomEffective = drawBottomHint ? padBottom : 0;
        if( hasBorder ) {
            emitParagraphBorder( container, style.getBorder(), drawTopBorder, drawBottomHint, borderLeftX, borderRightX, borderTopY, y + padBottomEffective );
        }
        emitParagraphBackground( container, style.getBackground(), area.getxTwips() + originalIndentLeft, area.getxTwips() + area.getWidthTwips() - indentRight,
                                 area.getyTwips() + spacingBefore, y + padBottomEffective );
        int used = y + padBottomEffective - area.getyTwips() + spacingAfter;
        return new LayouterResult( container, Math.max( used, lineHeight ), null, null );
    }

    /**
     * Drops null stops, negative positions and later stops with a position already seen, then
     * sorts by position. An empty result is returned as null, which nextTabStopDefinition treats
     * as no defined stops.
     */
    private static List<TabStop> resolveTabStops( @Nonnull List<TabStop> tabStops, int tabDistance ) {
        if( tabStops.isEmpty() ) {
            return null;
        }
        List<TabStop> sorted = new ArrayList<>();
        for( TabStop tabStop : tabStops ) {
            if( tabStop != null && tabStop.getPosition() >= 0
                    && sorted.stream().noneMatch( existing -> existing.getPosition() == tabStop.getPosition() ) ) {
                sorted.add( tabStop );
            }
        }
        sorted.sort( Comparator.comparingInt( TabStop::getPosition ) );
        return sorted.isEmpty() ? null : sorted;
    }

    /**
     * Works in absolute twips (line width plus offset) and returns the target relative to the line
     * start. Example with no stops, distance 709, width 500, offset 300: pos 800, next grid point
     * 1418, result 1118. A position exactly on a grid point moves to the following one.
     */
    private static int nextTabStop( int currentWidthTwips, List<TabStop> tabStops, int tabDistance, int textOffsetTwips ) {
        int pos = currentWidthTwips + textOffsetTwips;
        TabStop stop = nextTabStopDefinition( pos, tabStops );
        if( stop != null ) {
            return stop.getPosition() - textOffsetTwips;
        }
        int next = pos - ( pos % tabDistance ) + tabDistance;
        return next - textOffsetTwips;
    }

    /**
     * First defined stop strictly beyond the position; this relies on the ascending order from
     * resolveTabStops.
     */
    private static @Nullable TabStop nextTabStopDefinition( int absolutePosition, @Nullable List<TabStop> tabStops ) {
        if( tabStops != null ) {
            for( TabStop stop : tabStops ) {
                if( stop.getPosition() > absolutePosition ) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * Side edges are drawn whenever their width is positive, while the top and bottom edges also
     * need their flags. Each edge is moved inward by half its stroke so the stroke stays inside
     * the box.
     */
    private static void emitParagraphBorder( @Nonnull RenderContainer container, @Nonnull CellBorder border, boolean drawTop, boolean drawBottom,
                                             int leftX, int rightX, int topY, int bottomY ) {
        // A zero or negative height becomes 1 twip so the side lines still exist.
        if( bottomY <= topY ) {
            bottomY = topY + 1;
        }
        if( border.getLeft().getWidth() > 0 ) {
            int x = leftX + strokeHalfTwips( border.getLeft() );
            container.getRenderObjectList().add( createBorderLine( x, topY, x, bottomY, border.getLeft() ) );
        }
        if( border.getRight().getWidth() > 0 ) {
            int x = rightX - strokeHalfTwips( border.getRight() );
            container.getRenderObjectList().add( createBorderLine( x, topY, x, bottomY, border.getRight() ) );
        }
        if( drawTop && border.getTop().getWidth() > 0 ) {
            int y = topY + strokeHalfTwips( border.getTop() );
            container.getRenderObjectList().add( createBorderLine( leftX, y, rightX, y, border.getTop() ) );
        }
        if( drawBottom && border.getBottom().getWidth() > 0 ) {
            int y = bottomY - strokeHalfTwips( border.getBottom() );
            container.getRenderObjectList().add( createBorderLine( leftX, y, rightX, y, border.getBottom() ) );
        }
    }

    /**
     * Nothing is drawn without a colour or with a degenerate box. The rectangle has no stroke and
     * the lowest possible z-index.
     */
    private static void emitParagraphBackground( @Nonnull RenderContainer container, @Nullable Color background, int leftX, int rightX, int topY, int bottomY ) {
        if( background == null || rightX <= leftX || bottomY <= topY ) {
            return;
        }
        RenderShape shape = new RenderShape();
        shape.setKind( RenderShape.Kind.RECTANGLE );
        shape.setxTwips( leftX );
        shape.setyTwips( topY );
        shape.setWidthTwips( rightX - leftX );
        shape.setHeightTwips( bottomY - topY );
        shape.setFillColor( background );
        shape.setStrokeColor( null );
        shape.setZIndex( Integer.MIN_VALUE );
        container.getRenderObjectList().add( shape );
    }

    /**
     * x is the area left plus the unadjusted indent. The image is centred vertically, e.g. line
     * height 400 and image height 240 give an offset of 80.
     */
    private static void addListLabelImage( @Nonnull RenderContainer container, @Nonnull ParagraphData model,
                                           @Nonnull LayoutArea area, int indentLeft, int y, int lineHeight ) {
        // Width and height are forced to at least 1 twip.
        int width = Math.max( 1, model.getListLabelImageWidthTwips() );
        int height = Math.max( 1, model.getListLabelImageHeightTwips() );
        RenderImage image = new RenderImage( model.getListLabelImage() );
        image.setxTwips( area.getxTwips() + indentLeft );
        image.setyTwips( y + Math.max( 0, ( lineHeight - height ) / 2 ) );
        image.setWidthTwips( width );
        image.setHeightTwips( height );
        container.getRenderObjectList().add( image );
    }

    /**
     * 0.375 of the edge width, rounded, and at least 1: width 20 gives 8, width 1 gives 1.
     */
    private static int strokeHalfTwips( @Nonnull BorderLines edge ) {
        return Math.max( 1, Math.round( edge.getWidth() * 0.375f ) );
    }

    /**
     * A LINE shape given by the bounding box of its two endpoints; the stroke width is converted
     * from twips to pixels and is at least 1.
     */
    private static @Nonnull RenderShape createBorderLine( int x1, int y1, int x2, int y2, @Nonnull BorderLines edge ) {
        RenderShape line = new RenderShape();
        line.setxTwips( Math.min( x1, x2 ) );
        line.setyTwips( Math.min( y1, y2 ) );
        line.setWidthTwips( Math.abs( x2 - x1 ) );
        line.setHeightTwips( Math.abs( y2 - y1 ) );
        line.setKind( RenderShape.Kind.LINE );
        line.setStrokeColor( edge.getColor() );
        line.setStrokeWidth( Math.max( 1.0f, (float)UnitUtils.twipsToPixels( edge.getWidth() ) ) );
        line.setStrokePattern( edge.getStrokePattern() );
        return line;
    }

    /**
     * Estimates the height of the next line from the upcoming segments, up to the first visible text or
     * inline drawing, but never less than the paragraph's line height.
     */
    private static int estimateNextLineHeight( @Nonnull List<LineSegment> segments, int from, @Nonnull ParagraphAndRunStyle style, @Nonnull Font defaultFont,
                                               int defaultLineHeight ) {
        // Starts from the given default, so the result is never below it.
        int h = defaultLineHeight;
        for( int i = from; i < segments.size(); i++ ) {
            LineSegment s = segments.get( i );
            if( s.newline ) {
                break;
            }
            h = Math.max( h, s.heightTwips );
            // Blank spaces and tabs only add their height and the scan goes on; the first visible
            // word or drawing is the last segment counted.
            if( ( !s.text.isEmpty() && !s.text.trim().isEmpty() ) || s.inlineDrawing != null ) {
                break;
            }
        }
        return Math.max( h, effectiveLineHeight( style, defaultFont ) );
    }

    /**
     * Result of filling one line: the line, the index to resume from, and whether a newline ended
     * it (the newline is consumed).
     */
    private static final class FillLineResult {
        private final Line line;
        private final int nextSegmentIndex;
        private final boolean stoppedAtNewline;

        FillLineResult( @Nonnull Line line, int nextSegmentIndex, boolean stoppedAtNewline ) {
            this.line = line;
            this.nextSegmentIndex = nextSegmentIndex;
            this.stoppedAtNewline = stoppedAtNewline;
        }
    }

    /**
     * Wraps every segment in one pass. Newlines end lines, so consecutive newlines give empty
     * lines. lineOffset is the tab-measuring origin: left padding plus first-line indent on the
     * first line, left padding afterwards.
     */
    private static @Nonnull List<Line> wrapSegmentsClassic( @Nonnull List<LineSegment> segments, int availableWidth,
                                                            List<TabStop> tabStops, int tabDistance, int padLeftTwips, int firstLineIndent ) {
        List<Line> lines = new ArrayList<>();
        Line current = new Line();
        int lineOffset = padLeftTwips + firstLineIndent;
        boolean firstLine = true;
        for( int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++ ) {
            LineSegment segment = segments.get( segmentIndex );
            if( segment.newline ) {
                lines.add( current );
                current = new Line();
                lineOffset = padLeftTwips;
                firstLine = false;
                continue;
            }
            // A tab becomes spacer width computed from the next stop and the text up to the
            // following tab or newline.
            if( segment.tab ) {
                int absolutePosition = current.widthTwips + lineOffset;
                TabStop tabStop = nextTabStopDefinition( absolutePosition, tabStops );
                int target = nextTabStop( current.widthTwips, tabStops, tabDistance, lineOffset );
                int followingWidth = widthUntilTabOrLineBreak( segments, segmentIndex + 1 );
                // A right stop with leader text fills the gap before the right-aligned text with
                // leader characters, keeping about one space before the text. Example: width 1000,
                // target 5000, following text 800 gives leaderWidth 3200; with a space of 60 and
                // no leading whitespace the leader may take 3140, and any shortfall becomes a
                // spacer before it.
                if( tabStop != null && tabStop.getType() == TabStop.Type.RIGHT && tabStop.getLeaderText() != null && followingWidth > 0 ) {
                    int leaderWidth = Math.max( 0, target - current.widthTwips - followingWidth );
                    if( leaderWidth > 0 ) {
                        int followingLeadingWidth = widthUntilFirstText( segments, segmentIndex + 1 );
                        int desiredGap = Math.max( 1, (int)Math.ceil( TextWrapper.widthPx( " ", segment.font ) * 1440.0 / 96.0 ) );
                        int leaderInnerGap = Math.max( 0, desiredGap - followingLeadingWidth );
                        int leaderMaxWidth = Math.max( 0, leaderWidth - leaderInnerGap );
                        LineSegment leader = LineSegment.leader( leaderMaxWidth, segment, tabStop.getLeaderText() );
                        int leaderLeadingSpacer = Math.max( 0, leaderMaxWidth - leader.widthTwips );
                        if( leaderLeadingSpacer > 0 ) {
                            current.segments.add( LineSegment.tabSpacer( leaderLeadingSpacer, segment ) );
                            current.widthTwips += leaderLeadingSpacer;
                        }
                        current.segments.add( leader );
                        current.widthTwips += leader.widthTwips;
                        if( leaderInnerGap > 0 ) {
                            current.segments.add( LineSegment.tabSpacer( leaderInnerGap, segment ) );
                            current.widthTwips += leaderInnerGap;
                        }
                        current.heightTwips = Math.max( current.heightTwips, leader.heightTwips );
                        current.ascentTwips = Math.max( current.ascentTwips, leader.ascentTwips );
                    }
                    // When the text already reaches the stop, leaderWidth is 0 and the tab adds
                    // nothing.
                    continue;
                }
                // Other tabs advance to the target minus the alignment offset, always by at least
                // 1 twip. Example: CENTER stop target 3000, width 1000, following 400 gives an
                // advance of 1800.
                int alignmentOffset = tabAlignmentOffset( tabStop, followingWidth );
                int advance = Math.max( 1, target - current.widthTwips - alignmentOffset );
                current.segments.add( LineSegment.tabSpacer( advance, segment ) );
                current.widthTwips += advance;
                current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
                current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
                continue;
            }

            int width = segment.widthTwips;
            boolean isSpace = segment.text.trim().isEmpty() && segment.inlineDrawing == null;
            // Only the first line loses firstLineIndent from its width, and the width never drops
            // below 100.
            int lineAvailableWidth = Math.max( 100, availableWidth - ( firstLine ? firstLineIndent : 0 ) );
            if( !isSpace && width > lineAvailableWidth ) {
                // An inline drawing wider than the line is never split; it gets a line of its own.
                if( segment.inlineDrawing != null ) {
                    if( !current.segments.isEmpty() ) {
                        lines.add( current );
                        current = new Line();
                        firstLine = false;
                        lineAvailableWidth = availableWidth;
                    }
                    current.segments.add( segment );
                    current.widthTwips += width;
                    current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
                    current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
                    continue;
                }
                // An oversized word starts a fresh line and is cut into chunks that each fit, and
                // the chunks wrap among themselves.
                if( !current.segments.isEmpty() ) {
                    lines.add( current );
                    current = new Line();
                    firstLine = false;
                    lineAvailableWidth = availableWidth;
                }
                for( LineSegment chunk : splitOversizedSegment( segment, lineAvailableWidth ) ) {
                    if( current.widthTwips > 0 && current.widthTwips + chunk.widthTwips > lineAvailableWidth ) {
                        lines.add( current );
                        current = new Line();
                        firstLine = false;
                        lineAvailableWidth = availableWidth;
                    }
                    current.segments.add( chunk );
                    current.widthTwips += chunk.widthTwips;
                    current.heightTwips = Math.max( current.heightTwips, chunk.heightTwips );
                    current.ascentTwips = Math.max( current.ascentTwips, chunk.ascentTwips );
                }
                continue;
            }
            // Only visible segments trigger a wrap; spaces never do, so trailing spaces may run
            // past the width.
            if( !isSpace && current.widthTwips > 0 && current.widthTwips + width > lineAvailableWidth ) {
                lines.add( current );
                current = new Line();
                firstLine = false;
            }
            // Spaces at the start of a line are kept only on the paragraph's first line and
            // dropped on all later ones.
            if( isSpace && current.segments.isEmpty() ) {
                if( firstLine ) {
                    current.segments.add( segment );
                    current.widthTwips += width;
                }
                continue;
            }
            current.segments.add( segment );
            current.widthTwips += width;
            current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
            current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
        }
        // The last line is always added, so there is at least one line and a trailing newline
        // yields a final empty line.
        lines.add( current );
        return lines;
    }

    /**
     * Sums segment widths from start up to the next newline or the end.
     */
    private static int widthUntilLineBreak( @Nonnull List<LineSegment> segments, int start ) {
        int width = 0;
        for( int i = start; i < segments.size(); i++ ) {
            LineSegment segment = segments.get( i );
            if( segment.newline ) {
                break;
            }
            width += segment.widthTwips;
        }
        return width;
    }

    /**
     * Width of the text after a tab up to the next tab or newline; tab alignment and leaders use
     * it.
     */
    private static int widthUntilTabOrLineBreak( @Nonnull List<LineSegment> segments, int start ) {
        int width = 0;
        for( int i = start; i < segments.size(); i++ ) {
            LineSegment segment = segments.get( i );
            if( segment.newline || segment.tab ) {
                break;
            }
            width += segment.widthTwips;
        }
        return width;
    }

    /**
     * How far the stop lies right of where the text starts: half the text for CENTER, all of it
     * for RIGHT and DECIMAL, none for other types or without text.
     */
    private static int tabAlignmentOffset( @Nullable TabStop tabStop, int followingWidth ) {
        if( tabStop == null || followingWidth <= 0 ) {
            return 0;
        }
        return switch( tabStop.getType() ) {
            case CENTER -> followingWidth / 2;
            case RIGHT, DECIMAL -> followingWidth;
            default -> 0;
        };
    }

    /**
     * Width of the whitespace right after a tab before the first visible word, drawing, tab or
     * newline.
     */
    private static int widthUntilFirstText( @Nonnull List<LineSegment> segments, int start ) {
        int width = 0;
        for( int i = start; i < segments.size(); i++ ) {
            LineSegment segment = segments.get( i );
            if( segment.newline || segment.tab || segment.inlineDrawing != null || !segment.text.trim().isEmpty() ) {
                break;
            }
            width += segment.widthTwips;
        }
        return width;
    }

    /**
     * Counts characters of non-empty segments until the count reaches the prefix length, then
     * inserts the spacer after that segment. Example: prefix "1. " over segments "1." and " "
     * inserts after the space. If the count never gets there, nothing is inserted.
     */
    private static void insertListPrefixSpacer( @Nonnull List<LineSegment> segments, @Nonnull String prefix, int widthTwips ) {
        int consumed = 0;
        for( int i = 0; i < segments.size(); i++ ) {
            LineSegment segment = segments.get( i );
            if( segment.text.isEmpty() ) {
                continue;
            }
            consumed += segment.text.length();
            if( consumed >= prefix.length() ) {
                segments.add( i + 1, LineSegment.fixedSpacer( widthTwips, segment ) );
                return;
            }
        }
    }

    /**
     * One filled line placed in one band: its left x and the band width used for alignment.
     */
    private static final class LineFragment {
        private final Line line;
        private final int leftTwips;
        private final int widthTwips;

        LineFragment( @Nonnull Line line, int leftTwips, int widthTwips ) {
            this.line = line;
            this.leftTwips = leftTwips;
            this.widthTwips = widthTwips;
        }
    }

    /**
     * Starts from one interval spanning the content, then lets each obstacle that overlaps the
     * line vertically cut it according to its wrap mode. Clearances keep gaps: text ends
     * endClearance before an obstacle and starts startClearance after it.
     */
    private static @Nonnull List<FloatingObstacle.HorizontalBand> computeBands( @Nonnull List<FloatingObstacle> obstacles, int contentLeft,
                                                                                int contentRight, int lineTopTwips, int lineBottomTwips,
                                                                                int startClearance, int endClearance ) {
        List<int[]> intervals = new ArrayList<>();
        int l = Math.min( contentLeft, contentRight );
        int r = Math.max( contentLeft, contentRight );
        intervals.add( new int[]{ l, r } );
        for( FloatingObstacle obstacle : obstacles ) {
            if( obstacle == null || !obstacle.overlapsVertically( lineTopTwips, lineBottomTwips ) ) {
                continue;
            }
            // PARALLEL keeps both sides. Example: interval 1000 to 8000, obstacle 3000 to 4000,
            // clearances 400 give 1000 to 2600 and 4400 to 8000.
            if( obstacle.getWrapMode() == Drawing.WrapMode.PARALLEL ) {
                List<int[]> next = new ArrayList<>();
                for( int[] interval : intervals ) {
                    int a = interval[0];
                    int b = interval[1];
                    int leftEnd = Math.min( b, obstacle.getLeftTwips() - endClearance );
                    if( leftEnd > a ) {
                        next.add( new int[]{ a, leftEnd } );
                    }
                    int rightStart = Math.max( a, obstacle.getRightTwips() + startClearance );
                    if( b > rightStart ) {
                        next.add( new int[]{ rightStart, b } );
                    }
                }
                intervals = next;
                continue;
            }
            // LEFT keeps only the part left of the obstacle, RIGHT only the part right of it.
            if( obstacle.getWrapMode() == Drawing.WrapMode.LEFT || obstacle.getWrapMode() == Drawing.WrapMode.RIGHT ) {
                List<int[]> next = new ArrayList<>();
                for( int[] interval : intervals ) {
                    int a = interval[0];
                    int b = interval[1];
                    if( obstacle.getWrapMode() == Drawing.WrapMode.LEFT ) {
                        int end = Math.min( b, obstacle.getLeftTwips() - endClearance );
                        if( end > a ) {
                            next.add( new int[]{ a, end } );
                        }
                    } else {
                        int start = Math.max( a, obstacle.getRightTwips() + startClearance );
                        if( b > start ) {
                            next.add( new int[]{ start, b } );
                        }
                    }
                }
                intervals = next;
                continue;
            }
            // A no-wrap obstacle clears the whole line only if it overlaps the content range
            // horizontally.
            if( obstacle.getWrapMode() == Drawing.WrapMode.NONE && obstacle.getRightTwips() > l && obstacle.getLeftTwips() < r ) {
                intervals.clear();
                continue;
            }
            if( obstacle.getWrapMode() == Drawing.WrapMode.DYNAMIC ) {
                // Keep the wider side open; equal widths prefer the right side.
                List<int[]> next = new ArrayList<>();
                for( int[] interval : intervals ) {
                    int a = interval[0];
                    int b = interval[1];
                    int leftEnd = Math.min( b, obstacle.getLeftTwips() - endClearance );
                    int rightStart = Math.max( a, obstacle.getRightTwips() + startClearance );
                    int leftWidth = Math.max( 0, leftEnd - a );
                    int rightWidth = Math.max( 0, b - rightStart );
                    if( rightWidth >= leftWidth && rightWidth > 0 ) {
                        next.add( new int[]{ rightStart, b } );
                    } else if( leftWidth > 0 ) {
                        next.add( new int[]{ a, leftEnd } );
                    } else {
                        // When neither side of an interval has room, the interval is kept whole.
                        next.add( interval );
                    }
                }
                intervals = next;
            }
            // Once no interval is left, later obstacles cannot add room, so the scan stops.
            if( intervals.isEmpty() ) {
                break;
            }
        }
        List<FloatingObstacle.HorizontalBand> out = new ArrayList<>();
        for( int[] interval : intervals ) {
            if( interval[1] > interval[0] ) {
                out.add( new FloatingObstacle.HorizontalBand( interval[0], interval[1] - interval[0] ) );
            }
        }
        // Widest band first; equal widths put the rightmost band first.
        out.sort( ( left, right ) -> {
            int widthCmp = Integer.compare( right.getWidthTwips(), left.getWidthTwips() );
            if( widthCmp != 0 ) {
                return widthCmp;
            }
            return Integer.compare( right.getLeftTwips(), left.getLeftTwips() );
        } );
        return out;
    }

    /**
     * Pushes the line top to the bottom of each overlapping no-wrap obstacle. The loop repeats
     * while a pass moved the line, since the new position can hit another obstacle.
     */
    private static int moveBelowNoWrapObstacles( @Nonnull List<FloatingObstacle> obstacles, int contentLeft, int contentRight, int lineTop, int lineHeight ) {
        int nextTop = lineTop;
        boolean moved;
        do {
            moved = false;
            for( FloatingObstacle obstacle : obstacles ) {
                if( obstacle == null || obstacle.getWrapMode() != Drawing.WrapMode.NONE ) {
                    continue;
                }
                // Obstacles entirely left or right of the content span are ignored.
                if( obstacle.getRightTwips() <= contentLeft || obstacle.getLeftTwips() >= contentRight ) {
                    continue;
                }
                if( obstacle.overlapsVertically( nextTop, nextTop + lineHeight ) ) {
                    nextTop = Math.max( nextTop, obstacle.getBottomTwips() );
                    moved = true;
                }
            }
        } while( moved );
        return nextTop;
    }

    /**
     * Fills one line from index from within maxWidth and returns where the next line resumes.
     * Unlike wrapSegmentsClassic it draws no tab leaders, and it writes split word chunks back
     * into the segment list.
     */
    private static @Nonnull FillLineResult fillOneLineContent( @Nonnull List<LineSegment> segments, int from, int maxWidth,
                                                               List<TabStop> tabStops, int tabDistance, int textOffsetTwips,
                                                               boolean firstLine ) {
        Line current = new Line();
        int i = from;
        while( i < segments.size() ) {
            LineSegment segment = segments.get( i );
            if( segment.newline ) {
                // The newline is consumed, so the next line starts after it.
                return new FillLineResult( current, i + 1, true );
            }
            if( segment.tab ) {
                TabStop tabStop = nextTabStopDefinition( current.widthTwips + textOffsetTwips, tabStops );
                int target = nextTabStop( current.widthTwips, tabStops, tabDistance, textOffsetTwips );
                int followingWidth = widthUntilTabOrLineBreak( segments, i + 1 );
                int advance = Math.max( 1, target - current.widthTwips - tabAlignmentOffset( tabStop, followingWidth ) );
                current.segments.add( LineSegment.tabSpacer( advance, segment ) );
                current.widthTwips += advance;
                current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
                current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
                i++;
                continue;
            }
            int width = segment.widthTwips;
            boolean isSpace = segment.text.trim().isEmpty() && segment.inlineDrawing == null;
            // An oversized segment goes back to the next band or line if this one already holds
            // something; otherwise it is split here.
            if( !isSpace && width > maxWidth ) {
                if( !current.segments.isEmpty() ) {
                    return new FillLineResult( current, i, false );
                }
                List<LineSegment> chunks = splitOversizedSegment( segment, maxWidth );
                // Splitting text-less segments, such as inline drawings, gives no chunks, so the
                // segment is placed whole even though it is wider.
                if( chunks.isEmpty() ) {
                    current.segments.add( segment );
                    current.widthTwips += segment.widthTwips;
                    current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
                    current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
                    return new FillLineResult( current, i + 1, false );
                }
                LineSegment first = chunks.get( 0 );
                current.segments.add( first );
                current.widthTwips += first.widthTwips;
                current.heightTwips = Math.max( current.heightTwips, first.heightTwips );
                current.ascentTwips = Math.max( current.ascentTwips, first.ascentTwips );
                if( chunks.size() > 1 ) {
                    // The remaining chunks replace the word in the list, so the next fill starts
                    // at the second chunk; the list, including a continuation's, grows by
                    // chunks.size() - 1.
                    segments.set( i, first );
                    for( int c = 1; c < chunks.size(); c++ ) {
                        segments.add( i + c, chunks.get( c ) );
                    }
                }
                return new FillLineResult( current, i + 1, false );
            }
            // A word that would overflow ends the line without being consumed.
            if( !isSpace && current.widthTwips > 0 && current.widthTwips + width > maxWidth ) {
                return new FillLineResult( current, i, false );
            }
            // Leading spaces are consumed but kept only on the paragraph's first line.
            if( isSpace && current.segments.isEmpty() ) {
                if( firstLine ) {
                    current.segments.add( segment );
                    current.widthTwips += width;
                }
                i++;
                continue;
            }
            current.segments.add( segment );
            current.widthTwips += width;
            current.heightTwips = Math.max( current.heightTwips, segment.heightTwips );
            current.ascentTwips = Math.max( current.ascentTwips, segment.ascentTwips );
            i++;
        }
        // Reached when the segments run out before the width does.
        return new FillLineResult( current, i, false );
    }

    /**
     * Turns runs into segments. It skips null runs and runs that only anchor a floating drawing,
     * and turns an inline drawing run into one drawing segment, ignoring its text. Text is cut at
     * spaces, tabs, CR and LF into separately measured words and single spaces.
     */
    private static @Nonnull List<LineSegment> buildSegments( @Nullable List<TextRun> runs, @Nonnull ParagraphAndRunStyle paragraphStyle ) {
        List<LineSegment> segments = new ArrayList<>();
        // No runs still yields one empty segment, so the paragraph gets a line in its own font.
        if( runs == null || runs.isEmpty() ) {
            segments.add( LineSegment.empty( paragraphStyle, null ) );
            return segments;
        }
        for( TextRun run : runs ) {
            if( run == null ) {
                continue;
            }
            if( run.getAnchoredFloatingDrawing() != null && ( run.getText() == null || run.getText().isEmpty() ) && run.getInlineDrawing() == null ) {
                continue;
            }
            // A run without a style takes the paragraph style; a run style without a colour takes
            // the paragraph colour.
            ParagraphAndRunStyle runStyle = run.getStyle() != null ? run.getStyle() : paragraphStyle;
            Font font = createAwtFont( runStyle.getFont() );
            Color color = runStyle.getColor() != null ? runStyle.getColor() : paragraphStyle.getColor();
            String href = run.getHref();
            Drawing inlineDrawing = run.getInlineDrawing();
            if( inlineDrawing != null ) {
                segments.add( LineSegment.inlineDrawing( inlineDrawing ) );
                continue;
            }
            String text = run.getText() == null ? "" : run.getText();
            if( text.isEmpty() ) {
                continue;
            }
            int start = 0;
            // Runs one position past the end, treated as a separator, so the last word is flushed.
            for( int j = 0; j <= text.length(); j++ ) {
                boolean end = j == text.length();
                char ch = end ? ' ' : text.charAt( j );
                if( end || ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t' ) {
                    if( j > start ) {
                        String word = text.substring( start, j );
                        LineSegment wordSegment = LineSegment.of( word, font, color, runStyle.getFont().isUnderline(), runStyle.getFont().isStrikethrough(),
                                                                  runStyle.getFont().isSubscript(), runStyle.getFont().isSuperscript(), href );
                        // Text background is not a constructor argument, so it is set after
                        // creation.
                        wordSegment.background = runStyle.getTextBackground();
                        segments.add( wordSegment );
                    }
                    if( !end ) {
                        if( ch == '\n' || ch == '\r' ) {
                            segments.add( LineSegment.newline() );
                        } else if( ch == '\t' ) {
                            segments.add( LineSegment.tab( font, color ) );
                        } else {
                            LineSegment spaceSegment =
                                    LineSegment.of( String.valueOf( ch ), font, color, runStyle.getFont().isUnderline(), runStyle.getFont().isStrikethrough(),
                                                    runStyle.getFont().isSubscript(), runStyle.getFont().isSuperscript(), href );
                            spaceSegment.background = runStyle.getTextBackground();
                            segments.add( spaceSegment );
                        }
                    }
                    // The next word starts after the separator.
                    start = j + 1;
                }
            }
        }
        // Runs that produce nothing, e.g. all with empty text, still yield one empty segment.
        if( segments.isEmpty() ) {
            segments.add( LineSegment.empty( paragraphStyle, null ) );
        }
        return segments;
    }

    /**
     * Greedy split: each chunk is the longest prefix that fits the width, but at least one
     * character. Example: characters of 150 twips and a width of 400 turn "abcdef" into "ab",
     * "cd", "ef". Empty text gives an empty list.
     */
    private static @Nonnull List<LineSegment> splitOversizedSegment( @Nonnull LineSegment segment, int availableWidth ) {
        List<LineSegment> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for( int i = 0; i < segment.text.length(); i++ ) {
            char ch = segment.text.charAt( i );
            String candidate = current.toString() + ch;
            if( current.length() > 0 && LineSegment.of( candidate, segment.font, segment.color, segment.underline, segment.strikethrough,
                                                        segment.subscript, segment.superscript, segment.href ).widthTwips > availableWidth ) {
                LineSegment chunk = LineSegment.of( current.toString(), segment.font, segment.color, segment.underline, segment.strikethrough,
                                                    segment.subscript, segment.superscript, segment.href );
                chunk.background = segment.background;
                chunks.add( chunk );
                current.setLength( 0 );
            }
            current.append( ch );
        }
        if( current.length() > 0 ) {
            LineSegment chunk = LineSegment.of( current.toString(), segment.font, segment.color, segment.underline, segment.strikethrough, segment.subscript,
                                                segment.superscript, segment.href );
            chunk.background = segment.background;
            chunks.add( chunk );
        }
        return chunks;
    }

    /**
     * JUSTIFY is laid out like LEFT without stretching; a null or other alignment also returns
     * leftX. Negative slack is clamped, so text wider than the space starts at contentX.
     */
    private static int applyAlignment( @Nullable Alignment alignment, int leftX, int contentX, int contentWidth, int textWidth ) {
        if( alignment == null || alignment == Alignment.LEFT || alignment == Alignment.JUSTIFY ) {
            return leftX;
        }
        if( alignment == Alignment.CENTER ) {
            return contentX + Math.max( 0, ( contentWidth - textWidth ) / 2 );
        }
        if( alignment == Alignment.RIGHT ) {
            return contentX + Math.max( 0, contentWidth - textWidth );
        }
        return leftX;
    }

    /**
     * Whether the wrapped lines, starting at the given offset below the area top, end within the
     * area height. Each line takes at least the paragraph line height.
     */
    private static boolean fitsHeight( @Nonnull List<Line> lines, int lineHeight, int offsetTwips, int areaHeightTwips ) {
        // Summed as a long so very tall lines cannot overflow. Example: offset 120 and three lines
        // of 276 reach 948.
        long bottom = offsetTwips;
        for( Line line : lines ) {
            bottom += Math.max( lineHeight, line.heightTwips );
        }
        return bottom <= areaHeightTwips;
    }

    /**
     * A positive line spacing acts as a minimum that never goes below the font's line height.
     * Example: font 276 with spacing 240 gives 276, with spacing 480 gives 480.
     */
    private static int effectiveLineHeight( @Nonnull ParagraphAndRunStyle style, @Nonnull Font font ) {
        Spacing spacing = style.getSpacing();
        int fontLineHeight = TextWrapper.lineHeightTwips( font );
        int explicit = spacing.getLine();
        return explicit > 0 ? Math.max( explicit, fontLineHeight ) : fontLineHeight;
    }

    static int effectiveSpacingBefore( @Nonnull ParagraphAndRunStyle style, int y, int pageMarginTop ) {
        // A paragraph starting exactly at the top page margin gets no spacing before it.
        return y == pageMarginTop ? 0 : style.getSpacing().getBefore();
    }

    private static @Nonnull Font createAwtFont( @Nonnull RenderFont renderFont ) {
        String name = renderFont.getName();
        // Size is at least 8; bold and italic are combined as AWT style bits.
        float sizePoints = Math.max( 8f, renderFont.getSizeTwips() / 15f );
        int style = Font.PLAIN;
        if( renderFont.isBold() ) {
            style |= Font.BOLD;
        }
        if( renderFont.isItalic() ) {
            style |= Font.ITALIC;
        }
        // AWT reports the family Dialog for a name it cannot find, and that fallback is replaced
        // by SansSerif at the same size and style.
        Font font = resolvePhysicalFont( name, style, sizePoints );
        if( "Dialog".equals( font.getFamily() ) ) {
            font = new Font( "SansSerif", style, 1 );
            font = font.deriveFont( sizePoints );
        }
        return font;
    }

    /**
     * Resolves an ODF font-family (e.g. "Arial", "Arial, sans-serif", "'Liberation Sans', sans-serif")
     * into an AWT Font. Generic family names like "sans-serif" are mapped to logical names like "SansSerif".
     * For a font stack the first entry that is a generic name or an installed font is used,
     * otherwise the first entry.
     */
    private static @Nonnull Font resolvePhysicalFont( @Nonnull String name, int style, float sizePoints ) {
        // Quotes around the whole value are removed first, so a quoted single name is looked up
        // without them.
        String cleanedName = stripFontQuotes( name );
        if( cleanedName.isEmpty() ) {
            // An empty name falls back to SansSerif.
            return new Font( "SansSerif", style, 1 ).deriveFont( sizePoints );
        }
        int comma = cleanedName.indexOf( ',' );
        if( comma < 0 ) {
            // single name – map generic names, otherwise use it as is
            String logical = genericToLogical( cleanedName );
            if( logical != null ) {
                return new Font( logical, style, 1 ).deriveFont( sizePoints );
            }
            // A single, non-generic name is used as given even if not installed; createAwtFont
            // handles the Dialog fallback.
            return new Font( cleanedName, style, 1 ).deriveFont( sizePoints );
        }
        // font stack: pick the first entry that is a generic name or an installed font
        String[] parts = cleanedName.split( "," );
        for( String part : parts ) {
            // Each entry of the stack is trimmed and unquoted on its own; empty entries are
            // skipped.
            String cleaned = stripFontQuotes( part.trim() );
            if( cleaned.isEmpty() ) {
                continue;
            }
            String logical = genericToLogical( cleaned );
            if( logical != null ) {
                return new Font( logical, style, 1 ).deriveFont( sizePoints );
            }
            if( isFontAvailable( cleaned ) ) {
                return new Font( cleaned, style, 1 ).deriveFont( sizePoints );
            }
        }
        // nothing found – fall back to the first part
        String first = stripFontQuotes( parts[0].trim() );
        if( first.isEmpty() ) {
            return new Font( "SansSerif", style, 1 ).deriveFont( sizePoints );
        }
        return new Font( first, style, 1 ).deriveFont( sizePoints );
    }

    /**
     * Removes one matching pair of double or single quotes and trims again; mismatched quotes
     * stay.
     */
    private static @Nonnull String stripFontQuotes( @Nonnull String name ) {
        String s = name.trim();
        if( s.length() >= 2 ) {
            char first = s.charAt( 0 );
            char last = s.charAt( s.length() - 1 );
            if( ( first == '"' && last == '"' ) || ( first == '\'' && last == '\'' ) ) {
                s = s.substring( 1, s.length() - 1 ).trim();
            }
        }
        return s;
    }

    /**
     * Case-insensitive mapping of CSS generic families to AWT logical names; other names give
     * null.
     */
    private static @Nullable String genericToLogical( @Nonnull String name ) {
        return switch( name.toLowerCase() ) {
            case "sans-serif" -> "SansSerif";
            case "serif" -> "Serif";
            case "monospace" -> "Monospaced";
            case "dialog", "system-ui" -> "SansSerif";
            default -> null;
        };
    }

    /**
     * Lowercased installed family names, null until the first isFontAvailable call.
     */
    private static volatile Set<String> availableFontFamilies;

    private static boolean isFontAvailable( @Nonnull String family ) {
        // Family names are loaded once on first use and lowercased, so lookups ignore case. The set
        // is published only when full, so another thread never sees it half filled.
        Set<String> families = availableFontFamilies;
        // Filled in a local set and assigned only afterwards.
        if( families == null ) {
            families = new HashSet<>();
            for( String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() ) {
                families.add( f.toLowerCase() );
            }
            availableFontFamilies = families;
        }
        return families.contains( family.toLowerCase() );
    }

    /**
     * Font of the first segment with visible text; spaces, tabs, newlines and drawings are
     * skipped.
     */
    private static @Nonnull Font firstSegmentFont( @Nullable List<LineSegment> segments, @Nonnull Font fallback ) {
        if( segments != null ) {
            for( LineSegment s : segments ) {
                if( s.font != null && !s.newline && !s.text.trim().isEmpty() ) {
                    return s.font;
                }
            }
        }
        return fallback;
    }

    /**
     * Mutable accumulator for one line: width is the sum of its segment widths, height and ascent
     * are maxima.
     */
    private static class Line {
        private final List<LineSegment> segments = new ArrayList<>();
        private int widthTwips;
        private int heightTwips;
        private int ascentTwips;
    }

    /**
     * Unit of layout, measured once when created. Flags and empty text distinguish words and
     * spaces, newlines, tabs and tab spacers, fixed spacers, leaders, inline drawings and the
     * empty placeholder.
     */
    private static class LineSegment {
        private final String text;
        private final Font font;
        private final Color color;
        /**
         * The only mutable field, set after creation by buildSegments and splitOversizedSegment.
         */
        private Color background;
        private final boolean underline;
        private final boolean strikethrough;
        private final boolean subscript;
        private final boolean superscript;
        private final String href;
        private final int widthTwips;
        private final int heightTwips;
        private final int ascentTwips;
        private final boolean newline;
        private final boolean tab;
        private final Drawing inlineDrawing;

        private LineSegment( @Nonnull String text, @Nonnull Font font, @Nonnull Color color, boolean underline, boolean strikethrough,
                             boolean subscript, boolean superscript, @Nullable String href, int widthTwips,
                             int heightTwips, int ascentTwips, boolean newline, boolean tab,
                             @Nullable Drawing inlineDrawing ) {
            this.text = text;
            this.font = font;
            this.color = color;
            this.underline = underline;
            this.strikethrough = strikethrough;
            this.subscript = subscript;
            this.superscript = superscript;
            this.href = href;
            this.widthTwips = widthTwips;
            this.heightTwips = heightTwips;
            this.ascentTwips = ascentTwips;
            this.newline = newline;
            this.tab = tab;
            this.inlineDrawing = inlineDrawing;
        }

        static @Nonnull LineSegment of( @Nonnull String text, @Nonnull Font font, @Nonnull Color color, boolean underline,
                                        boolean strikethrough, boolean subscript, boolean superscript,
                                        @Nullable String href ) {
            // Pixels to twips, rounded up, e.g. 37 px gives 555.
            int widthPx = TextWrapper.widthPx( text, font );
            int widthTwips = (int)Math.ceil( widthPx * 1440.0 / 96.0 );
            return new LineSegment( text, font, color, underline, strikethrough, subscript, superscript, href,
                    Math.max( 0, widthTwips ), TextWrapper.lineHeightTwips( font ),
                    TextWrapper.ascentTwips( font ), false, false, null );
        }

        /**
         * Zero size; only the newline flag matters to the wrappers.
         */
        static @Nonnull LineSegment newline() {
            return new LineSegment( "", new Font( "SansSerif", Font.PLAIN, 15 ), Color.BLACK, false, false,
                    false, false, null, 0, 0, 0, true, false, null );
        }

        /**
         * Zero width but the font's height and ascent, so an empty paragraph still gets a line of
         * its font's height.
         */
        static @Nonnull LineSegment empty( @Nonnull ParagraphAndRunStyle style, @Nullable String href ) {
            Font font = ParagraphLayouter.createAwtFont( style.getFont() );
            return new LineSegment( "", font, style.getColor(), style.getFont().isUnderline(), style.getFont().isStrikethrough(),
                    style.getFont().isSubscript(), style.getFont().isSuperscript(), href, 0,
                    TextWrapper.lineHeightTwips( font ), TextWrapper.ascentTwips( font ), false, false, null );
        }

        /**
         * The drawing height is used both as height and ascent, so its bottom sits on the
         * baseline.
         */
        static @Nonnull LineSegment inlineDrawing( @Nonnull Drawing drawing ) {
            return new LineSegment( "", new Font( "SansSerif", Font.PLAIN, 15 ), Color.BLACK, false,
                    false, false, false, null, Math.max( 0, drawing.getWidthTwips() ),
                    Math.max( 0, drawing.getHeightTwips() ), Math.max( 0, drawing.getHeightTwips() ),
                    false, false, drawing );
        }

        /**
         * Zero width; the advance is decided during wrapping from the tab stops.
         */
        static @Nonnull LineSegment tab( @Nonnull Font font, @Nonnull Color color ) {
            return new LineSegment( "", font, color, false, false, false, false, null, 0,
                    TextWrapper.lineHeightTwips( font ), TextWrapper.ascentTwips( font ), false, true, null );
        }

        /**
         * Output-only spacer that keeps the tab flag; its width moves the render cursor.
         */
        static @Nonnull LineSegment tabSpacer( int widthTwips, @Nonnull LineSegment proto ) {
            return new LineSegment( "", proto.font, Color.BLACK, false, false, false, false, null,
                    Math.max( 0, widthTwips ), proto.heightTwips, proto.ascentTwips, false, true, null );
        }

        /**
         * Not a tab and without visible text, so the wrappers treat it as a space: it never causes
         * a wrap and is dropped at the start of a later line.
         */
        static @Nonnull LineSegment fixedSpacer( int widthTwips, @Nonnull LineSegment proto ) {
            return new LineSegment( "", proto.font, proto.color, false, false, false, false, null,
                    Math.max( 0, widthTwips ), proto.heightTwips, proto.ascentTwips, false, false, null );
        }

        /**
         * Repeats the leader text to fill at most maxWidthTwips. Example: 1500 twips is 100 px;
         * with 4 px per repetition that starts at 25, and repetitions are removed while the
         * rounded-up width still exceeds the maximum. At least one repetition is kept.
         */
        static @Nonnull LineSegment leader( int maxWidthTwips, @Nonnull LineSegment proto, @Nonnull String leaderText ) {
            int dotWidth = Math.max( 1, TextWrapper.widthPx( leaderText, proto.font ) );
            int maxWidthPx = Math.max( 1, (int)Math.floor( maxWidthTwips * 96.0 / 1440.0 ) );
            int count = Math.max( 1, maxWidthPx / dotWidth );
            String text = leaderText.repeat( count );
            int textWidthTwips = Math.max( 1, (int)Math.ceil( TextWrapper.widthPx( text, proto.font ) * 1440.0 / 96.0 ) );
            // Drop repetitions until the leader fits into the available width.
            while( count > 1 && textWidthTwips > maxWidthTwips ) {
                count--;
                text = leaderText.repeat( count );
                textWidthTwips = Math.max( 1, (int)Math.ceil( TextWrapper.widthPx( text, proto.font ) * 1440.0 / 96.0 ) );
            }
            return new LineSegment( text, proto.font, proto.color, proto.underline, proto.strikethrough, proto.subscript,
                                    proto.superscript, proto.href, textWidthTwips, proto.heightTwips, proto.ascentTwips, false, false, null );
        }
    }

    /**
     * Tab grid spacing used when the style's distance is not positive.
     */
    private static final int DEFAULT_TAB_DISTANCE_TWIPS = 709;

    // Gap between a list label image and the paragraph text.
    private static final int LIST_LABEL_GAP_TWIPS = 20;
}
