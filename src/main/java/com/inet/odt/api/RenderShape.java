/*
 * Draws a vector shape in its twip-based box, first filling it and then outlining it. Setters
 * collect the style, and render converts the box to pixels, builds the shape and picks a stroke.
 * The outline of an area shape is drawn on a copy moved inward by half the stroke width, so the
 * stroke stays inside the box. DOUBLE strokes draw two thin outlines instead of one. The
 * Graphics2D color and stroke are restored after drawing.
 */
package com.inet.odt.api;

import com.inet.annotations.InternalApi;
import com.inet.odt.document.elements.style.GraphicStyle.StrokeLineCap;
import com.inet.odt.document.elements.style.GraphicStyle.StrokeLineJoin;
import com.inet.odt.document.elements.style.GraphicStyle.StrokePattern;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.report.util.UnitUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Vector shape drawn on page.
 */
@InternalApi
public class RenderShape extends RenderBaseObject
{

    /** Supported shape kinds. */
    public enum Kind
    {
        RECTANGLE, ELLIPSE, TRIANGLE, LINE, ROUNDED_RECTANGLE
    }

    private Color strokeColor = Color.BLACK;

    /**
     * No fill by default; a null color leaves the interior unpainted.
     */
    private Color fillColor;

    /**
     * Measured in the same pixel units as the converted box and passed straight to BasicStroke; a
     * value of 0 or less suppresses the outline entirely.
     */
    private float strokeWidth = 1f;

    private Kind kind = Kind.RECTANGLE;

    private StrokePattern strokePattern = StrokePattern.SOLID;

    private StrokeLineCap strokeLineCap = StrokeLineCap.BUTT;

    private StrokeLineJoin strokeLineJoin = StrokeLineJoin.MITER;

    /**
     * Used as pixel lengths, or as multiples of the stroke width when strokeDashPatternRelative is
     * set. When non-empty it takes precedence over the DASHED and DOTTED presets.
     */
    private float[] strokeDashPattern;

    private boolean strokeDashPatternRelative;

    /**
     * When set, a custom dash pattern is drawn with square caps, whatever its lengths.
     */
    private boolean strokeDashPatternRect;

    /**
     * Corner radius in twips. Render doubles it, because RoundRectangle2D takes arc diameters.
     */
    private int arcWidthTwips;

    private int arcHeightTwips;

    public void setStrokeColor( @Nullable Color color )
    {
        this.strokeColor = color;
    }

    public @Nullable Color getStrokeColor()
    {
        return strokeColor;
    }

    public void setFillColor( @Nullable Color color )
    {
        this.fillColor = color;
    }

    public @Nullable Color getFillColor()
    {
        return fillColor;
    }

    public void setStrokeWidth( float strokeWidth )
    {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    /**
     * Null keeps the current kind, so the field never becomes null.
     */
    public void setKind( @Nullable Kind kind )
    {
        if( kind != null )
        {
            this.kind = kind;
        }
    }

    public @Nonnull Kind getKind()
    {
        return kind;
    }

    /**
     * Null is ignored, so the field keeps its last non-null value.
     */
    public void setStrokePattern( StrokePattern strokePattern )
    {
        if( strokePattern != null )
        {
            this.strokePattern = strokePattern;
        }
    }

    public StrokePattern getStrokePattern()
    {
        return strokePattern;
    }

    /**
     * Null is ignored, so toCap, which switches on this field, never sees null.
     */
    public void setStrokeLineCap( StrokeLineCap strokeLineCap )
    {
        if( strokeLineCap != null )
        {
            this.strokeLineCap = strokeLineCap;
        }
    }

    public StrokeLineCap getStrokeLineCap()
    {
        return strokeLineCap;
    }

    /**
     * Null is ignored, so toJoin, which switches on this field, never sees null.
     */
    public void setStrokeLineJoin( StrokeLineJoin strokeLineJoin )
    {
        if( strokeLineJoin != null )
        {
            this.strokeLineJoin = strokeLineJoin;
        }
    }

    public StrokeLineJoin getStrokeLineJoin()
    {
        return strokeLineJoin;
    }

    public void setStrokeDashPattern( float[] strokeDashPattern )
    {
        // The array is stored as a copy, so later edits to the caller's array do not change the
        // dashes.
        this.strokeDashPattern = strokeDashPattern == null ? null : strokeDashPattern.clone();
    }

    public float[] getStrokeDashPattern()
    {
        return strokeDashPattern == null ? null : strokeDashPattern.clone();
    }

    public void setStrokeDashPatternRelative( boolean strokeDashPatternRelative )
    {
        this.strokeDashPatternRelative = strokeDashPatternRelative;
    }

    public boolean isStrokeDashPatternRelative()
    {
        return strokeDashPatternRelative;
    }

    public void setStrokeDashPatternRect( boolean strokeDashPatternRect )
    {
        this.strokeDashPatternRect = strokeDashPatternRect;
    }

    public boolean isStrokeDashPatternRect()
    {
        return strokeDashPatternRect;
    }

    public int getArcWidthTwips()
    {
        return arcWidthTwips;
    }

    public void setArcWidthTwips( int arcWidthTwips )
    {
        // Negative radii clamp to 0, which gives square corners.
        this.arcWidthTwips = Math.max( 0, arcWidthTwips );
    }

    public int getArcHeightTwips()
    {
        return arcHeightTwips;
    }

    public void setArcHeightTwips( int arcHeightTwips )
    {
        this.arcHeightTwips = Math.max( 0, arcHeightTwips );
    }

    @Override
    public void render( @Nonnull Graphics2D g )
    {
        // The box is converted from twips to pixels once, and every shape below is built in pixel
        // space.
        double x = UnitUtils.twipsToPixels( xTwips );
        double y = UnitUtils.twipsToPixels( yTwips );
        double w = UnitUtils.twipsToPixels( widthTwips );
        double h = UnitUtils.twipsToPixels( heightTwips );

        Shape shape;
        if( kind == Kind.LINE )
        {
            // A line runs from the box's top-left corner to its bottom-right corner; a negative w
            // or h points it the other way.
            shape = new Line2D.Double( x, y, x + w, y + h );
        }
        else if( kind == Kind.ELLIPSE )
        {
            shape = new Ellipse2D.Double( x, y, w, h );
        }
        else if( kind == Kind.TRIANGLE )
        {
            shape = triangleShape( x, y, w, h );
        }
        else if( kind == Kind.ROUNDED_RECTANGLE )
        {
            // Radii are doubled into the arc diameters RoundRectangle2D expects; for example, a 10
            // px radius gives aw = 20.
            double aw = UnitUtils.twipsToPixels( arcWidthTwips ) * 2d;
            double ah = UnitUtils.twipsToPixels( arcHeightTwips ) * 2d;
            shape = new RoundRectangle2D.Double( x, y, w, h, aw, ah );
        }
        else
        {
            shape = new Rectangle2D.Double( x, y, w, h );
        }

        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        try
        {
            // Lines have no interior, so they are skipped here even when a fill color is set.
            if( fillColor != null && kind != Kind.LINE )
            {
                g.setColor( fillColor );
                g.fill( shape );
            }
            if( strokeColor != null && strokeWidth > 0 )
            {
                g.setColor( strokeColor );
                // DOUBLE draws two outlines, each a third of the stroke width and at least 1 px
                // wide, one at each edge of the stroke band. It ignores dash, cap and join
                // settings. For example, strokeWidth 6 gives lineWidth 2, an outer inset of 1 and
                // an inner inset of 5, so the lines cover 0 to 2 px and 4 to 6 px in from the
                // edge.
                if( strokePattern == StrokePattern.DOUBLE )
                {
                    float lineWidth = Math.max( 1f, strokeWidth / 3f );
                    Shape outerShape = insetShape( x, y, w, h, lineWidth * 0.5d );
                    Shape innerShape = insetShape( x, y, w, h, strokeWidth - lineWidth * 0.5d );
                    g.setStroke( new BasicStroke( lineWidth ) );
                    g.draw( outerShape );
                    g.draw( innerShape );
                }
                else
                {
                    // Area shapes are inset by half the width, so the centered stroke ends exactly
                    // at the box edge.
                    Shape strokeShape = strokeShape( shape, x, y, w, h );
                    float[] dash = null;
                    int cap = toCap();
                    // A custom pattern overrides the configured cap. Rect dashes get square caps.
                    // Dot-like patterns get round caps. Any other pattern gets square caps.
                    if( strokeDashPattern != null && strokeDashPattern.length > 0 )
                    {
                        // Relative patterns are multiples of the stroke width; for example, {1, 2}
                        // at width 3 becomes {3, 6}.
                        dash = scaleDashPattern( strokeDashPattern, strokeDashPatternRelative ? strokeWidth : 1f );
                        if( strokeDashPatternRect )
                        {
                            cap = BasicStroke.CAP_SQUARE;
                        }
                        else if( looksLikeDots( strokeDashPattern ) )
                        {
                            cap = BasicStroke.CAP_ROUND;
                        }
                        else
                        {
                            cap = BasicStroke.CAP_SQUARE;
                        }
                    }
                    else if( strokePattern == StrokePattern.DASHED )
                    {
                        // Preset dashes are 3 widths on and 2 widths off; for example, width 2
                        // gives {6, 4}.
                        dash = new float[] { strokeWidth * 3f, strokeWidth * 2f };
                    }
                    else if( strokePattern == StrokePattern.DOTTED )
                    {
                        // Round caps add half the width at each end of every dash. A dash one
                        // width long therefore looks like a round dot, and the visible gap shrinks
                        // from two widths to one.
                        dash = new float[] { strokeWidth, strokeWidth * 2f };
                        cap = BasicStroke.CAP_ROUND;
                    }
                    // With no dash, the stroke uses the configured cap and join.
                    g.setStroke( dash == null ? createStroke( strokeWidth ) : createStroke( strokeWidth, dash, cap ) );
                    g.draw( strokeShape );
                }
            }
        }
        finally
        {
            // Restoring the color and stroke keeps this shape's style from leaking into objects
            // drawn later with the same Graphics2D.
            g.setColor( oldColor );
            g.setStroke( oldStroke );
        }
    }

    private @Nonnull Shape strokeShape( @Nonnull Shape shape, double x, double y, double w, double h )
    {
        if( kind == Kind.LINE )
        {
            return shape;
        }
        return insetShape( x, y, w, h, Math.max( 0d, strokeWidth / 2d ) );
    }

    /**
     * Shrinks the bounds by inset on every side, clamping the size at 0. For example, w = 10 with
     * inset 6 gives width 0, not -2. A line is instead moved sideways by inset less half the
     * stroke width, so the lines of a DOUBLE stroke run along both edges of its band.
     */
    private @Nonnull Shape insetShape( double x, double y, double w, double h, double inset )
    {
        if( kind == Kind.LINE )
        {
            // A line is shifted along its unit normal (-h, w)/length, and a zero-length line stays
            // in place. With DOUBLE at width 6, the outer shift is 1 - 3 = -2 and the inner shift
            // is 5 - 3 = +2, so the two lines are 4 px apart.
            double length = Math.hypot( w, h );
            double shift = length > 0 ? ( inset - strokeWidth / 2d ) / length : 0d;
            return new Line2D.Double( x - h * shift, y + w * shift, x + w - h * shift, y + h + w * shift );
        }
        double sx = x + inset;
        double sy = y + inset;
        double sw = Math.max( 0d, w - 2d * inset );
        double sh = Math.max( 0d, h - 2d * inset );
        if( kind == Kind.ELLIPSE )
        {
            return new Ellipse2D.Double( sx, sy, sw, sh );
        }
        if( kind == Kind.TRIANGLE )
        {
            return triangleShape( sx, sy, sw, sh );
        }
        if( kind == Kind.ROUNDED_RECTANGLE )
        {
            // Arc diameters shrink by twice the inset, as the width and height do, so the corners
            // stay concentric. For example, a 10 px radius with inset 2 gives aw = 16, which is a
            // radius of 8.
            double aw = Math.max( 0d, UnitUtils.twipsToPixels( arcWidthTwips ) * 2d - 2d * inset );
            double ah = Math.max( 0d, UnitUtils.twipsToPixels( arcHeightTwips ) * 2d - 2d * inset );
            return new RoundRectangle2D.Double( sx, sy, sw, sh, aw, ah );
        }
        return new Rectangle2D.Double( sx, sy, sw, sh );
    }

    /**
     * Builds an isosceles triangle with its apex at the top center and its base along the bottom
     * edge of the box.
     */
    private @Nonnull Shape triangleShape( double x, double y, double w, double h )
    {
        Path2D.Double triangle = new Path2D.Double();
        triangle.moveTo( x + w / 2d, y );
        triangle.lineTo( x + w, y + h );
        triangle.lineTo( x, y + h );
        triangle.closePath();
        return triangle;
    }

    /**
     * A miter limit of 10 matches BasicStroke's own default.
     */
    private @Nonnull BasicStroke createStroke( float width )
    {
        return new BasicStroke( width, toCap(), toJoin(), 10f );
    }

    private @Nonnull BasicStroke createStroke( float width, float[] dash )
    {
        return createStroke( width, dash, toCap() );
    }

    private @Nonnull BasicStroke createStroke( float width, float[] dash, int cap )
    {
        return new BasicStroke( width, cap, toJoin(), 10f, dash, 0f );
    }

    /**
     * Maps the ODT cap to a BasicStroke constant; BUTT and any value not listed give CAP_BUTT.
     */
    private int toCap()
    {
        switch( strokeLineCap )
        {
            case ROUND:
                return BasicStroke.CAP_ROUND;
            case SQUARE:
                return BasicStroke.CAP_SQUARE;
            case BUTT:
            default:
                return BasicStroke.CAP_BUTT;
        }
    }

    /**
     * Maps the ODT join to a BasicStroke constant; MITER and any value not listed give JOIN_MITER.
     */
    private int toJoin()
    {
        switch( strokeLineJoin )
        {
            case ROUND:
                return BasicStroke.JOIN_ROUND;
            case BEVEL:
                return BasicStroke.JOIN_BEVEL;
            case MITER:
            default:
                return BasicStroke.JOIN_MITER;
        }
    }

    /**
     * Multiplies each length by factor and raises it to at least 0.1, because BasicStroke rejects
     * negative lengths and all-zero patterns. For example, {0, 2} with factor 1 becomes {0.1, 2}.
     */
    private float[] scaleDashPattern( float[] pattern, float factor )
    {
        float[] scaled = new float[pattern.length];
        for( int i = 0; i < pattern.length; i++ )
        {
            scaled[i] = Math.max( 0.1f, pattern[i] * factor );
        }
        return scaled;
    }

    /**
     * Checks the unscaled pattern: the first dash must be at most 1.5 and the first gap at least
     * 2. For example, {1, 3} counts as dots and {2, 3} does not. A pattern with a single entry
     * never counts.
     */
    private boolean looksLikeDots( float[] pattern )
    {
        return pattern.length >= 2 && pattern[0] <= 1.5f && pattern[1] >= 2f;
    }

}
