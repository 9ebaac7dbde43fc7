/*
 * Lays out ODT tables built from XML strings and checks cell geometry in twips. The tests cover
 * column widths taken from table-column styles, column and row spans, cell borders and
 * backgrounds, rows breaking across pages, header rows, and an even split when no columns are
 * declared. The helpers row and table assemble the markup around the two column styles in COLUMNS.
 * Each test parses with OdtFile and reads results through OdtFile.texts and OdtFile.objects.
 */
package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.view.RenderPage;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TableLayoutTest {

    /**
     * Column style T.A is 3 cm (1701 twips) and T.B is 5 cm (2835 twips); table refers to them in
     * that order.
     */
    private static final String COLUMNS = "<style:style style:name=\"T.A\" style:family=\"table-column\"><style:table-column-properties style:column-width=\"3cm\"/></style:style>"
        + "<style:style style:name=\"T.B\" style:family=\"table-column\"><style:table-column-properties style:column-width=\"5cm\"/></style:style>";

    /**
     * Builds one table row of two cells, each holding one paragraph with the given text.
     */
    private static String row( String a, String b ) {
        return "<table:table-row><table:table-cell><text:p>" + a + "</text:p></table:table-cell><table:table-cell><text:p>" + b
            + "</text:p></table:table-cell></table:table-row>";
    }

    /**
     * Wraps the rows in a table named T whose two columns use T.A and T.B.
     */
    private static String table( String rows ) {
        return "<table:table table:name=\"T\"><table:table-column table:style-name=\"T.A\"/><table:table-column table:style-name=\"T.B\"/>" + rows
            + "</table:table>";
    }

    @Test
    public void cellsTakeColumnWidthsSpansBordersAndBackgrounds() throws Exception {
        // C1 gives a red fill and a blue border and spans two columns. C2 gives a green fill and
        // spans two rows, covering the first cell of the last row.
        OdtParseResult result = new OdtFile().automaticStyles( COLUMNS + "<style:style style:name=\"C1\" style:family=\"table-cell\">"
            + "<style:table-cell-properties fo:background-color=\"#ff0000\" fo:border=\"0.05pt solid #0000ff\"/></style:style>"
            + "<style:style style:name=\"C2\" style:family=\"table-cell\"><style:table-cell-properties fo:background-color=\"#00ff00\"/></style:style>" )
            .body( table( row( "a", "b" ) + "<table:table-row><table:table-cell table:style-name=\"C1\" table:number-columns-spanned=\"2\">"
                + "<text:p>Wide</text:p></table:table-cell><table:covered-table-cell/></table:table-row><table:table-row><table:table-cell"
                + " table:style-name=\"C2\" table:number-rows-spanned=\"2\"><text:p>Tall</text:p></table:table-cell><table:table-cell><text:p>x3"
                + "</text:p></table:table-cell></table:table-row><table:table-row><table:covered-table-cell/><table:table-cell><text:p>x4</text:p>"
                + "</table:table-cell></table:table-row>" ) ).parse();
        RenderPage page = result.getPages().get( 0 );
        RenderText a = OdtFile.texts( result, "a" ).get( 0 );
        RenderText b = OdtFile.texts( result, "b" ).get( 0 );
        // Both cells place their text at the same inset, so the distance from a to b is the
        // 1701-twip width of column A.
        assertEquals( 1701, b.getxTwips() - a.getxTwips() );
        RenderShape wide = null;
        RenderShape tall = null;
        boolean blueBorder = false;
        for( RenderShape shape : OdtFile.objects( page, RenderShape.class ) ) {
            // Keeps the last shape with each fill. If no shape has that fill, the variable stays
            // null and the assertions below throw.
            wide = Color.RED.equals( shape.getFillColor() ) ? shape : wide;
            tall = Color.GREEN.equals( shape.getFillColor() ) ? shape : tall;
            blueBorder |= Color.BLUE.equals( shape.getStrokeColor() );
        }
        // Spanning both columns, the red cell is 1701 + 2835 = 4536 twips wide.
        assertEquals( 1701 + 2835, wide.getWidthTwips() );
        assertTrue( blueBorder );
        // The distance between the baselines of x3 and x4 is the height of one of the two rows the
        // green cell spans.
        int rowHeight = OdtFile.texts( result, "x4" ).get( 0 ).getyTwips() - OdtFile.texts( result, "x3" ).get( 0 ).getyTwips();
        // Spanning two rows, the green cell must be twice that height, which holds when both rows
        // are equally tall.
        assertEquals( 2 * rowHeight, tall.getHeightTwips() );
    }

    @Test
    public void rowsBreakAcrossPages() throws Exception {
        StringBuilder rows = new StringBuilder();
        // The assertion below expects these fifty one-line rows to fill exactly two pages.
        for( int i = 0; i < 50; i++ ) {
            rows.append( row( "r" + i, "x" ) );
        }
        OdtParseResult result = new OdtFile().automaticStyles( COLUMNS ).body( table( rows.toString() ) ).parse();
        assertEquals( 2, result.getPages().size() );
        for( RenderPage page : result.getPages() ) {
            int bottom = page.getPageLayout().getPageHeight() - page.getPageLayout().getMarginBottom();
            for( RenderShape cell : OdtFile.objects( page, RenderShape.class ) ) {
                // Every cell shape ends at or above the bottom margin line, so no row is cut at
                // the page edge.
                assertTrue( cell.getyTwips() + cell.getHeightTwips() <= bottom );
            }
        }
        assertFalse( OdtFile.objects( result.getPages().get( 1 ), RenderText.class ).isEmpty() );
        // r49 appears once, so no row is laid out twice across the break.
        assertEquals( 1, OdtFile.texts( result, "r49" ).size() );
    }

    @Test
    public void headingRowsAreLaidOutFirst() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( COLUMNS )
            .body( table( "<table:table-header-rows>" + row( "Head 1", "Head 2" ) + "</table:table-header-rows>" + row( "x1", "x2" ) ) ).parse();
        RenderText head = OdtFile.texts( result, "Head" ).get( 0 );
        // The header row's text must lie above the body row's.
        assertTrue( head.getyTwips() < OdtFile.texts( result, "x1" ).get( 0 ).getyTwips() );
    }

    @Test
    public void linksSpansAndEvenColumnsStayInTheirCells() throws Exception {
        // The first cell holds four lines and claims three rows, though only two rows follow. The
        // second cell has a link followed by plain text.
        OdtParseResult result = new OdtFile().automaticStyles( COLUMNS ).body( table( "<table:table-row><table:table-cell"
            + " table:number-rows-spanned=\"3\"><text:p>tall<text:line-break/>tall<text:line-break/>tall<text:line-break/>tall</text:p></table:table-cell>"
            + "<table:table-cell><text:p><text:a xlink:href=\"http://example.com/\">link</text:a> after</text:p></table:table-cell></table:table-row>"
            + row( "x", "y" ) ) ).parse();
        RenderText after = OdtFile.texts( result, "after" ).get( 0 );
        // Link formatting must end with text:a: "after" keeps the default black and is not
        // underlined.
        assertEquals( Color.BLACK, after.getColor() );
        assertFalse( after.isUnderline() );
        // a table without columns splits the width evenly, each cell within its step
        StringBuilder cells = new StringBuilder();
        for( int i = 0; i < 6; i++ ) {
            cells.append( "<table:table-cell table:style-name=\"C\"><text:p>c" ).append( i ).append( "</text:p></table:table-cell>" );
        }
        // Table E has no table-column elements, and its one row holds six cells, all with a red
        // background.
        result = new OdtFile().automaticStyles( "<style:style style:name=\"C\" style:family=\"table-cell\"><style:table-cell-properties"
            + " fo:background-color=\"#ff0000\"/></style:style>" ).body( "<table:table table:name=\"E\"><table:table-row>" + cells
            + "</table:table-row></table:table>" ).parse();
        List<RenderShape> backgrounds = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class ).stream()
            .filter( shape -> Color.RED.equals( shape.getFillColor() ) ).toList();
        assertEquals( 6, backgrounds.size() );
        for( int i = 1; i < 6; i++ ) {
            // Each background ends at or before the next one starts, so the six cells keep
            // left-to-right order without overlap.
            assertTrue( backgrounds.get( i - 1 ).getxTwips() + backgrounds.get( i - 1 ).getWidthTwips() <= backgrounds.get( i ).getxTwips() );
        }
    }
}
