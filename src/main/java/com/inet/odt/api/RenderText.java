package com.inet.odt.api;

import com.inet.annotations.InternalApi;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Text on page.
 */
@InternalApi
public class RenderText extends RenderBaseObject
{

    private String text;

    private Color color = Color.BLACK;

    private Color backgroundColor;

    private Color fillPaint = Color.BLACK;

    private Color strokePaint;

    private Font font = new Font( "SansSerif", Font.PLAIN, 12 );

    private boolean underline;

    private boolean strikethrough;

    private boolean subscript;

    private boolean superscript;

    private String href;

    private boolean rightAligned;

    private int outlineLevel;

    private int[] charWidths;

    private int[] kerning;

    private double rotationRadians;

    /**
     * @param text text to render.
     */
    public RenderText( @Nullable String text )
    {
        // Null becomes empty, so text is never null. render relies on this for its isEmpty checks.
        this.text = text == null ? "" : text;
    }

    /**
     * @return text
     */
    public @Nonnull String getText()
    {
        return text;
    }

    /**
     * Changes the text to render.
     *
     * @param text text, {@code null} is treated as empty text.
     */
    public void setText( @Nullable String text )
    {
        this.text = text == null ? "" : text;
    }

    /**
     * Sets color.
     *
     * @param color non-null color
     */
    public void setColor( @Nullable Color color )
    {
        if( color != null )
        {
            this.color = color;
        }
    }

    /**
     * Sets font.
     *
     * @param font non-null font
     */
    public void setFont( @Nullable Font font )
    {
        if( font != null )
        {
            this.font = font;
        }
    }

    /**
     * Enables or disables underlined rendering.
     *
     * @param underline {@code true} to underline on render.
     */
    public void setUnderline( boolean underline )
    {
        this.underline = underline;
    }

    /**
     * @return {@code true} if text is underlined.
     */
    public boolean isUnderline()
    {
        return underline;
    }

    /**
     * @return the font
     */
    public @Nonnull Font getFont()
    {
        return font;
    }

    /**
     * @return the color
     */
    public @Nonnull Color getColor()
    {
        return color;
    }

    /**
     * @return drawn background around the text, or {@code null}
     */
    public @Nullable Color getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Sets background color.
     *
     * @param backgroundColor color or {@code null}
     */
    public void setBackgroundColor( @Nullable Color backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return hyperlink target or {@code null}
     */
    public @Nullable String getHref()
    {
        return href;
    }

    /**
     * Sets hyperlink target.
     *
     * @param href target URL
     */
    public void setHref( @Nullable String href )
    {
        this.href = href;
    }

    /**
     * Sets right alignment.
     *
     * @param rightAligned {@code true} to right align
     */
    public void setRightAligned( boolean rightAligned )
    {
        this.rightAligned = rightAligned;
    }

    /**
     * @return {@code true} if text is right aligned
     */
    public boolean isRightAligned()
    {
        return rightAligned;
    }

    /**
     * Sets outline level, or 0 if this is not a heading. Negative values become 0.
     *
     * @param outlineLevel outline level
     */
    public void setOutlineLevel( int outlineLevel )
    {
        this.outlineLevel = Math.max( 0, outlineLevel );
    }

    /**
     * @return outline level, or 0 if this is not a heading
     */
    public int getOutlineLevel()
    {
        return outlineLevel;
    }

    /**
     * @return fill color for glyph geometry
     */
    public @Nonnull Color getFillPaint()
    {
        return fillPaint;
    }

    /**
     * Sets fill color for glyph geometry.
     *
     * @param fillPaint non-null fill color
     */
    public void setFillPaint( @Nullable Color fillPaint )
    {
        if( fillPaint != null )
        {
            this.fillPaint = fillPaint;
        }
    }

    /**
     * @return stroke color for glyph outlines, or {@code null}
     */
    public @Nullable Color getStrokePaint()
    {
        return strokePaint;
    }

    /**
     * Sets stroke color for glyph outlines.
     *
     * @param strokePaint stroke color or {@code null}
     */
    public void setStrokePaint( @Nullable Color strokePaint )
    {
        this.strokePaint = strokePaint;
    }

    /**
     * @return {@code true} if strike-through is enabled
     */
    public boolean isStrikethrough()
    {
        return strikethrough;
    }

    /**
     * Enables or disables strike-through rendering.
     *
     * @param strikethrough {@code true} to enable
     */
    public void setStrikethrough( boolean strikethrough )
    {
        this.strikethrough = strikethrough;
    }

    /**
     * @return {@code true} if characters are rendered in subscript
     */
    public boolean isSubscript()
    {
        return subscript;
    }

    /**
     * Enables or disables subscript rendering.
     *
     * @param subscript {@code true} to enable
     */
    public void setSubscript( boolean subscript )
    {
        this.subscript = subscript;
    }

    /**
     * @return {@code true} if characters are rendered in superscript
     */
    public boolean isSuperscript()
    {
        return superscript;
    }

    /**
     * Enables or disables superscript rendering.
     *
     * @param superscript {@code true} to enable
     */
    public void setSuperscript( boolean superscript )
    {
        this.superscript = superscript;
    }

    /**
     * @return individual character advance widths, or {@code null}
     */
    public int[] getCharWidths()
    {
        return charWidths == null ? null : charWidths.clone();
    }

    /**
     * Sets individual character advance widths.
     *
     * @param charWidths advance widths
     */
    public void setCharWidths( int[] charWidths )
    {
        this.charWidths = charWidths == null ? null : charWidths.clone();
    }

    /**
     * @return kerning values, or {@code null}
     */
    public int[] getKerning()
    {
        return kerning == null ? null : kerning.clone();
    }

    /**
     * Sets kerning values.
     *
     * @param kerning kerning values
     */
    public void setKerning( int[] kerning )
    {
        this.kerning = kerning == null ? null : kerning.clone();
    }

    /**
     * @return rotation angle in radians around the text origin
     */
    public double getRotationRadians()
    {
        return rotationRadians;
    }

    /**
     * Sets rotation in radians around the text origin.
     *
     * @param rotationRadians rotation angle in radians
     */
    public void setRotationRadians( double rotationRadians )
    {
        this.rotationRadians = rotationRadians;
    }

    @Override
    public void render( @Nonnull Graphics2D g )
    {
        // Sets the hints, color and font on g and leaves them set. Only the transform is restored,
        // and only when the text is rotated.
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setColor( this.color );
        g.setFont( this.font );
        // x, y is where the baseline starts, not the top-left corner. The background top and the
        // strike line are derived from the font ascent.
        float x = (float)UnitUtils.twipsToPixels( xTwips );
        float y = (float)UnitUtils.twipsToPixels( yTwips );
        // Angles within 1e-9 of zero count as none, which skips saving and restoring the
        // transform.
        boolean hasRotation = Math.abs( rotationRadians ) > 1e-9;
        AffineTransform saved = null;
        if( hasRotation )
        {
            saved = g.getTransform();
            // Negated, so a positive angle turns the text counter-clockwise on screen around the
            // baseline start.
            g.rotate( -rotationRadians, x, y );
        }
        // The box starts one ascent above the baseline and is drawn before the text so it stays
        // behind it.
        if( backgroundColor != null && !text.isEmpty() )
        {
            // Rounded up and kept at 1 or more, so a box of 0.2 pixels still shows as 1 pixel.
            int backgroundWidth = Math.max( 1, (int)Math.ceil( UnitUtils.twipsToPixels( getWidthTwips() ) ) );
            int backgroundHeight = Math.max( 1, (int)Math.ceil( UnitUtils.twipsToPixels( getHeightTwips() ) ) );
            int backgroundTop = Math.round( y - g.getFontMetrics( font ).getAscent() );
            g.setColor( backgroundColor );
            g.fillRect( Math.round( x ), backgroundTop, backgroundWidth, backgroundHeight );
        }
        // Needed again because the background fill changed the color.
        g.setColor( this.color );
        g.drawString( this.text, x, y );
        if( underline && !text.isEmpty() )
        {
            int width = g.getFontMetrics( font ).stringWidth( text );
            // One pixel below the baseline. The line length comes from font metrics, not from the
            // object's width.
            int underlineY = (int)y + 1;
            g.drawLine( (int)x, underlineY, (int)x + width, underlineY );
        }
        if( strikethrough && !text.isEmpty() )
        {
            int width = g.getFontMetrics( font ).stringWidth( text );
            // A third of the ascent above the baseline. For example, an ascent of 12 puts the line
            // 4 pixels up.
            int strikeY = (int)y - g.getFontMetrics( font ).getAscent() / 3;
            g.drawLine( (int)x, strikeY, (int)x + width, strikeY );
        }
        if( hasRotation )
        {
            g.setTransform( saved );
        }
    }

}
