/*
 * Draws a grouped vertical bar chart into an ARGB image from the content XML of an embedded chart
 * and, optionally, its styles XML. render parses the content, requires a chart:chart whose class
 * is chart:bar, and reads the first table:table into a string grid whose row 0 is the header. It
 * then takes one category column and one value column per chart:series, and returns null as soon
 * as the data does not fit. Series colors and the y-axis maximum come from the styles when
 * present; otherwise a fixed palette and a maximum rounded up to a 1/2/5 step are used. drawChart
 * then lays out the gridlines, bars, category labels and legend; all methods are static and keep
 * no state.
 */
package com.inet.odt.document;

import com.inet.classloader.LoaderUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders simple ODF bar charts from embedded chart parts.
 */
public final class OdfChartImageRenderer
{
    /** Fallback palette used when a series has no chart style color. */
    private static final Color[] DEFAULT_SERIES_COLORS = new Color[] //
        {
          new Color( 12, 93, 165 ), new Color( 244, 63, 24 ), new Color( 255, 202, 5 ),
          new Color( 76, 166, 92 ), new Color( 122, 82, 155 ), new Color( 70, 154, 168 )
        };

    /** Gridline color. */
    private static final Color GRID_COLOR = new Color( 179, 179, 179 );

    /** Color used for chart axis and label text. */
    private static final Color TEXT_COLOR = new Color( 21, 21, 21 );

    /**
     * Only static methods exist, so instances are never created.
     */
    private OdfChartImageRenderer()
    {
    }

    /**
     * Renders a bar chart from one embedded chart part.
     *
     * @param contentStream content.xml stream containing a chart:chart element
     * @param stylesStream styles.xml stream used for series colors and the axis maximum
     * @param widthPx target width in pixel
     * @param heightPx target height in pixel
     * @return chart image, or {@code null} when the ODF chart cannot be represented safely
     * @throws Exception if the chart XML cannot be read
     */
    @Nullable
    public static BufferedImage render( @Nonnull InputStream contentStream, @Nullable InputStream stylesStream,
                                        int widthPx, int heightPx )
        throws Exception
    {
        // Returns null for zero or negative sizes before any parsing, because a BufferedImage
        // cannot have such dimensions.
        if( widthPx <= 0 || heightPx <= 0 )
        {
            return null;
        }

        Document content = parse( contentStream );
        // Searches the whole document, so the first chart:chart in document order is used.
        Element chart = firstElement( content, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0", "chart" );
        // The class attribute must equal the exact string "chart:bar"; every other chart class
        // gives null.
        if( chart == null
            || !"chart:bar".equals( chart.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                          "class" ) ) )
        {
            return null;
        }

        // The data comes from the first table:table anywhere in the content, not from a table
        // looked up through the chart's range addresses.
        Element table = firstElement( content, "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table" );
        if( table == null )
        {
            return null;
        }
        List<List<String>> rows = readTable( table );
        Element plotArea = firstElement( chart, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0", "plot-area" );
        // Row 0 holds the series names, so at least one data row is required.
        if( rows.size() < 2 || plotArea == null )
        {
            return null;
        }

        // With no styles stream, readSeriesColors returns an empty map and axisMaximum falls back
        // to the computed maximum.
        Document styles = stylesStream == null ? null : parse( stylesStream );
        Map<String, String> seriesColors = readSeriesColors( styles );
        // Only direct children of plot-area count as series; the number of entries sets the number
        // of bars per category.
        List<Element> seriesElements =
            childElements( plotArea, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0", "series" );
        if( seriesElements.isEmpty() )
        {
            return null;
        }

        int categoryColumn = 0;
        Element categories =
            firstElement( plotArea, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0", "categories" );
        if( categories != null )
        {
            // For example "local-table.$A$2:.$A$4" gives column 0; an address without a '$' column
            // keeps the default 0.
            categoryColumn =
                columnIndex( categories.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:table:1.0",
                                                       "cell-range-address" ), 0 );
        }

        List<String> labels = new ArrayList<>();
        for( int row = 1; row < rows.size(); row++ )
        {
            // Every data row must reach the category column; one short row rejects the whole
            // chart.
            if( categoryColumn >= rows.get( row ).size() )
            {
                return null;
            }
            labels.add( rows.get( row ).get( categoryColumn ) );
        }
        if( labels.isEmpty() )
        {
            return null;
        }

        List<ChartSeries> series = new ArrayList<>();
        for( int i = 0; i < seriesElements.size(); i++ )
        {
            Element element = seriesElements.get( i );
            // When the address has no '$' column, series i falls back to column i + 1, so the
            // first series reads column B and the second reads column C.
            int valueColumn =
                columnIndex( element.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                     "values-cell-range-address" ), i + 1 );
            int labelColumn =
                cellAddressColumn( element.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                           "label-cell-address" ) );
            // With no label address the name becomes "Series 1", "Series 2" and so on; an address
            // outside the header row gives an empty name.
            String name = labelColumn >= 0 ? tableCell( rows, 0, labelColumn ) : "Series " + ( i + 1 );
            List<Double> values = new ArrayList<>();
            for( int row = 1; row < rows.size(); row++ )
            {
                if( valueColumn >= rows.get( row ).size() )
                {
                    return null;
                }
                // Every cell must parse as a double; a single empty or text cell returns null for
                // the whole chart.
                Double value = parseNumber( rows.get( row ).get( valueColumn ) );
                if( value == null )
                {
                    return null;
                }
                values.add( value );
            }
            String styleName = element.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                       "style-name" );
            // The color is looked up by the series' style-name and must be #RRGGBB; otherwise the
            // palette cycles, so the seventh series (i = 6) takes entry 6 % 6 = 0.
            Color color = parseColor( seriesColors.get( styleName ) );
            if( color == null )
            {
                color = DEFAULT_SERIES_COLORS[ i % DEFAULT_SERIES_COLORS.length ];
            }
            series.add( new ChartSeries( name, values, color ) );
        }

        // The result is always positive: an explicit maximum must be above zero, and the computed
        // one is either 1 or a positive multiple of a positive step, so drawChart can divide by
        // it.
        double maximum = axisMaximum( plotArea, styles, series );
        return drawChart( labels, series, maximum, widthPx, heightPx );
    }

    @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is already disabled in the factory")
    private static @Nonnull Document parse( @Nonnull InputStream stream )
        throws Exception
    {
        DocumentBuilderFactory factory = LoaderUtils.newDocumentBuilderFactory();
        // Namespace awareness is required because every lookup in this class matches by namespace
        // URI and local name.
        factory.setNamespaceAware( true );
        return factory.newDocumentBuilder().parse( stream );
    }

    /**
     * Searches all descendants, not just direct children, and returns the first match in document
     * order.
     */
    private static @Nullable Element firstElement( @Nonnull Element parent, @Nonnull String namespace,
                                                   @Nonnull String localName )
    {
        NodeList nodes = parent.getElementsByTagNameNS( namespace, localName );
        return nodes.getLength() == 0 ? null : (Element)nodes.item( 0 );
    }

    private static @Nullable Element firstElement( @Nonnull Document parent, @Nonnull String namespace,
                                                   @Nonnull String localName )
    {
        NodeList nodes = parent.getElementsByTagNameNS( namespace, localName );
        return nodes.getLength() == 0 ? null : (Element)nodes.item( 0 );
    }

    /**
     * Unlike firstElement, only direct children are matched, by both namespace URI and local name.
     */
    private static @Nonnull List<Element> childElements( @Nonnull Element parent, @Nonnull String namespace,
                                                         @Nonnull String localName )
    {
        List<Element> found = new ArrayList<>();
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if( child instanceof Element element && namespace.equals( element.getNamespaceURI() )
                && localName.equals( element.getLocalName() ) )
            {
                found.add( element );
            }
        }
        return found;
    }

    /**
     * Builds the table as a list of rows of cell strings, expanding repeat counts. Rows are found
     * at any depth in document order, but cells only as direct children of a row. Covered cells
     * also count, so merged areas keep their column positions.
     */
    private static @Nonnull List<List<String>> readTable( @Nonnull Element table )
    {
        List<List<String>> rows = new ArrayList<>();
        NodeList rowNodes = table.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:table:1.0",
                                                          "table-row" );
        for( int rowIndex = 0; rowIndex < rowNodes.getLength(); rowIndex++ )
        {
            Element row = (Element)rowNodes.item( rowIndex );
            int repeatedRows =
                positiveAttribute( row, "urn:oasis:names:tc:opendocument:xmlns:table:1.0",
                                   "number-rows-repeated", 1 );
            List<String> cells = new ArrayList<>();
            for( Node child = row.getFirstChild(); child != null; child = child.getNextSibling() )
            {
                if( child instanceof Element cell
                    && "urn:oasis:names:tc:opendocument:xmlns:table:1.0".equals( cell.getNamespaceURI() )
                    && ( "table-cell".equals( cell.getLocalName() )
                         || "covered-table-cell".equals( cell.getLocalName() ) ) )
                {
                    int repeatedColumns =
                        positiveAttribute( cell, "urn:oasis:names:tc:opendocument:xmlns:table:1.0",
                                           "number-columns-repeated", 1 );
                    // Prefers the office:value attribute; an absent attribute reads as an empty
                    // string, so the trimmed text content is used instead, as for category labels.
                    String value =
                        cell.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:office:1.0", "value" );
                    if( value.isEmpty() )
                    {
                        value = cell.getTextContent().trim();
                    }
                    // repeated cells and rows are capped to keep the table size bounded
                    for( int i = 0; i < repeatedColumns && cells.size() < 256; i++ )
                    {
                        cells.add( value );
                    }
                }
            }
            // Each repeated row gets its own copy of the cell list; a trailing row repeated 1000
            // times adds copies only until the table has 256 rows.
            for( int i = 0; i < repeatedRows && rows.size() < 256; i++ )
            {
                rows.add( new ArrayList<>( cells ) );
            }
        }
        return rows;
    }

    /**
     * A missing attribute reads as an empty string, fails to parse and yields the fallback; zero
     * and negative values also yield the fallback, so repeat counts are at least 1.
     */
    private static int positiveAttribute( @Nonnull Element element, @Nonnull String namespace,
                                          @Nonnull String name, int fallback )
    {
        String raw = element.getAttributeNS( namespace, name );
        try
        {
            int value = Integer.parseInt( raw );
            return value > 0 ? value : fallback;
        }
        catch( NumberFormatException ignored )
        {
            return fallback;
        }
    }

    /**
     * Maps each chart-family style name to the draw:fill-color of its graphic-properties; styles
     * of other families and styles without a fill color are skipped. A later style with the same
     * name overwrites an earlier one.
     */
    private static @Nonnull Map<String, String> readSeriesColors( @Nullable Document styles )
    {
        Map<String, String> colors = new HashMap<>();
        if( styles == null )
        {
            return colors;
        }
        NodeList chartStyles =
            styles.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "style" );
        for( int i = 0; i < chartStyles.getLength(); i++ )
        {
            Element style = (Element)chartStyles.item( i );
            if( !"chart".equals(
                style.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "family" ) ) )
            {
                continue;
            }
            Element graphic = firstElement( style, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                                            "graphic-properties" );
            if( graphic != null )
            {
                String color =
                    graphic.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                                            "fill-color" );
                if( !color.isEmpty() )
                {
                    colors.put( style.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                                                      "name" ), color );
                }
            }
        }
        return colors;
    }

    /**
     * Uses the style of the first y axis among plot-area's direct children. In styles, the first
     * style of that name whose chart-properties carry a positive chart:maximum wins.
     */
    private static double axisMaximum( @Nonnull Element plotArea, @Nullable Document styles,
                                       @Nonnull List<ChartSeries> series )
    {
        String axisStyleName = "";
        for( Element axis : childElements( plotArea, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0", "axis" ) )
        {
            if( "y".equals( axis.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                 "dimension" ) ) )
            {
                axisStyleName = axis.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                     "style-name" );
                break;
            }
        }
        if( styles != null && !axisStyleName.isEmpty() )
        {
            NodeList chartStyles =
                styles.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "style" );
            for( int i = 0; i < chartStyles.getLength(); i++ )
            {
                Element style = (Element)chartStyles.item( i );
                if( !axisStyleName.equals(
                    style.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name" ) ) )
                {
                    continue;
                }
                Element properties =
                    firstElement( style, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                                  "chart-properties" );
                if( properties != null )
                {
                    Double maximum =
                        parseNumber(
                            properties.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0",
                                                       "maximum" ) );
                    if( maximum != null && maximum > 0 )
                    {
                        return maximum;
                    }
                }
            }
        }

        // no explicit axis maximum: round the largest value up to a 1/2/5 step
        double max = 0;
        for( ChartSeries item : series )
        {
            for( double value : item.values )
            {
                max = Math.max( max, value );
            }
        }
        // When every value is zero or negative the scale becomes 0 to 1; negative values are drawn
        // as zero-height bars.
        if( max <= 0 )
        {
            return 1;
        }
        // For example a largest value of 37 gives rawStep 7.4, power 1, normalized 7.4 and step
        // 10, so the maximum is 40. A largest value of 120 gives rawStep 24, power 10, normalized
        // 2.4 and step 50, so the maximum is 150.
        double rawStep = max / 5.0;
        double power = Math.pow( 10, Math.floor( Math.log10( rawStep ) ) );
        double normalized = rawStep / power;
        double step = ( normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10 ) * power;
        return Math.ceil( max / step ) * step;
    }

    /**
     * Paints the white background, the y gridlines and their labels, the axes, the grouped bars
     * with their category labels, and a legend to the right of the plot.
     */
    private static @Nonnull BufferedImage drawChart( @Nonnull List<String> labels, @Nonnull List<ChartSeries> series,
                                                     double maximum, int width, int height )
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = image.createGraphics();
        try
        {
            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            graphics.setColor( Color.WHITE );
            graphics.fillRect( 0, 0, width, height );
            graphics.setFont( new Font( "SansSerif", Font.PLAIN, 10 ) );

            // Margins scale with the image but have minimums. At 400 by 300: left 40, top 16,
            // bottom 42 and legend width 100, so plotWidth is 400 - 40 - 100 - 8 = 252, plotHeight
            // is 300 - 16 - 42 = 242 and plotBottom is 258.
            int left = Math.max( 30, width / 10 );
            int top = Math.max( 8, height / 18 );
            int bottom = Math.max( 22, height / 7 );
            int legendWidth = Math.max( 72, width / 4 );
            int plotWidth = Math.max( 24, width - left - legendWidth - 8 );
            int plotHeight = Math.max( 24, height - top - bottom );
            int plotBottom = top + plotHeight;
            int yTicks = 5;
            // Five intervals give six gridlines from 0 to the maximum; a maximum of 40 labels them
            // 0, 8, 16, 24, 32 and 40.
            double tickStep = maximum / yTicks;

            graphics.setColor( TEXT_COLOR );
            graphics.setStroke( new BasicStroke( 1 ) );
            for( int tick = 0; tick <= yTicks; tick++ )
            {
                // With plotHeight 242, tick 1 lies 242 / 5 = 48.4, rounded to 48, pixels above
                // plotBottom.
                int y = plotBottom - Math.round( plotHeight * tick / (float)yTicks );
                graphics.setColor( GRID_COLOR );
                graphics.drawLine( left, y, left + plotWidth, y );
                graphics.setColor( TEXT_COLOR );
                String text = formatAxisValue( tickStep * tick );
                int labelWidth = graphics.getFontMetrics().stringWidth( text );
                // Labels are right-aligned 4 pixels left of the y axis, with the baseline 3 pixels
                // below the gridline.
                graphics.drawString( text, left - labelWidth - 4, y + 3 );
            }
            graphics.setColor( TEXT_COLOR );
            graphics.drawLine( left, top, left, plotBottom );
            graphics.drawLine( left, plotBottom, left + plotWidth, plotBottom );

            // Each category gets an equal slot; the bar group takes 72% of it and is centered.
            // With plotWidth 252 and 3 categories a slot is 84, the group 60.48, and with 2 series
            // each bar slot is 30.24.
            double categoryWidth = plotWidth / (double)labels.size();
            double groupWidth = categoryWidth * 0.72;
            double barWidth = groupWidth / series.size();
            for( int category = 0; category < labels.size(); category++ )
            {
                double groupStart = left + category * categoryWidth + ( categoryWidth - groupWidth ) / 2.0;
                for( int item = 0; item < series.size(); item++ )
                {
                    ChartSeries data = series.get( item );
                    // Each series holds exactly one value per label, since both were read from
                    // rows 1 to the end, so the index is in range.
                    double value = data.values.get( category );
                    // Bars scale linearly from plotBottom: value 30 with maximum 40 and plotHeight
                    // 242 gives 181.5, rounded to 182 pixels.
                    int barHeight = (int)Math.round( Math.max( 0, value ) / maximum * plotHeight );
                    // Each bar is inset 8% into its slot and filled over 84% of it, but at least 1
                    // pixel wide; a 30.24 slot gives a 25-pixel bar.
                    int barX = (int)Math.round( groupStart + item * barWidth + Math.max( 0, barWidth * 0.08 ) );
                    int barW = Math.max( 1, (int)Math.floor( barWidth * 0.84 ) );
                    graphics.setColor( data.color );
                    graphics.fillRect( barX, plotBottom - barHeight, barW, barHeight );
                }
                graphics.setColor( TEXT_COLOR );
                String label = labels.get( category );
                int textWidth = graphics.getFontMetrics().stringWidth( label );
                // The label is centered under its category slot, with the baseline one font ascent
                // plus 3 pixels below the x axis.
                graphics.drawString( label,
                                     (int)Math.round( left + category * categoryWidth + ( categoryWidth - textWidth ) / 2.0 ),
                                     plotBottom + graphics.getFontMetrics().getAscent() + 3 );
            }

            // Legend entries start 10 pixels right of the plot, 16 pixels apart with an 8 by 8
            // swatch, and the block is centered vertically on the plot.
            int legendX = left + plotWidth + 10;
            int legendY = top + Math.max( 0, ( plotHeight - series.size() * 16 ) / 2 );
            for( int item = 0; item < series.size(); item++ )
            {
                ChartSeries data = series.get( item );
                int y = legendY + item * 16;
                graphics.setColor( data.color );
                graphics.fillRect( legendX, y, 8, 8 );
                graphics.setColor( TEXT_COLOR );
                graphics.drawString( data.name, legendX + 12, y + graphics.getFontMetrics().getAscent() - 1 );
            }
        }
        finally
        {
            // The graphics context is released even when drawing throws.
            graphics.dispose();
        }
        return image;
    }

    private static int columnIndex( @Nullable String address, int fallback )
    {
        // A -1 result from cellAddressColumn, meaning no column letters were found, selects the
        // caller's fallback column.
        int parsed = cellAddressColumn( address );
        return parsed < 0 ? fallback : parsed;
    }

    /**
     * Returns the zero-based column of the first absolute cell reference, or -1 if there is none.
     */
    private static int cellAddressColumn( @Nullable String address )
    {
        if( address == null )
        {
            return -1;
        }
        // Only the first '$' and the uppercase letters right after it count. "Sheet1.$C$2" gives C
        // = 3, so column 2; "B2" and "$b$2" give -1.
        int start = address.indexOf( '$' );
        if( start < 0 || start + 1 >= address.length() )
        {
            return -1;
        }
        int column = 0;
        int digits = 0;
        for( int i = start + 1; i < address.length(); i++ )
        {
            char ch = address.charAt( i );
            if( ch < 'A' || ch > 'Z' )
            {
                break;
            }
            // Letters are read as bijective base 26, so "AB" is 1 * 26 + 2 = 28, and the method
            // returns the zero-based column 27.
            column = column * 26 + ( ch - 'A' ) + 1;
            digits++;
        }
        return digits == 0 ? -1 : column - 1;
    }

    private static @Nonnull String tableCell( @Nonnull List<List<String>> rows, int row, int column )
    {
        // Out-of-range coordinates give an empty string instead of an exception.
        if( row < 0 || row >= rows.size() || column < 0 || column >= rows.get( row ).size() )
        {
            return "";
        }
        return rows.get( row ).get( column );
    }

    private static @Nullable Double parseNumber( @Nullable String raw )
    {
        if( raw == null || raw.isEmpty() )
        {
            return null;
        }
        try
        {
            // Double.valueOf ignores surrounding whitespace and accepts exponent forms such as
            // "1e3".
            return Double.valueOf( raw );
        }
        catch( NumberFormatException ignored )
        {
            return null;
        }
    }

    private static @Nonnull String formatAxisValue( double value )
    {
        // Locale.ROOT keeps '.' as the decimal separator; whole values print without decimals, so
        // 8.0 gives "8" and 2.5 gives "2.5".
        return value == Math.rint( value )
            ? String.format( Locale.ROOT, "%.0f", value )
            : String.format( Locale.ROOT, "%.1f", value );
    }

    private static @Nullable Color parseColor( @Nullable String raw )
    {
        // Only '#' followed by exactly six hex digits is accepted, so "#ff0000" decodes to red
        // while "#f00" or a color name gives null.
        if( raw == null || !raw.matches( "#[0-9a-fA-F]{6}" ) )
        {
            return null;
        }
        try
        {
            return Color.decode( raw );
        }
        catch( NumberFormatException ignored )
        {
            return null;
        }
    }

    /**
     * Holds one series' legend name, its values in table row order (index-aligned with the
     * category labels) and its fill color.
     */
    private static final class ChartSeries
    {
        private final String name;

        private final List<Double> values;

        private final Color color;

        ChartSeries( @Nonnull String name, @Nonnull List<Double> values, @Nonnull Color color )
        {
            this.name = name;
            this.values = values;
            this.color = color;
        }
    }
}
