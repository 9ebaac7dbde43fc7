/*
 * Checks how content flows across pages: page layout switches through master pages, page and
 * column breaks, multi-column sections, drawings anchored to later pages, and the next master page
 * taking over when a paragraph runs on. The layout, master page and column strings are shared
 * constants. Tests alter them with replace() before handing them to the OdtFile builder.
 */
package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.view.PageProperties;
import com.inet.odt.view.RenderPage;

import java.util.List;

import org.junit.jupiter.api.Test;

public class PageFlowTest {

    /**
     * A4 portrait with 2cm margins; 21cm comes to 11906 twips.
     */
    private static final String PORTRAIT = "<style:page-layout style:name=\"pm1\"><style:page-layout-properties fo:page-width=\"21cm\""
        + " fo:page-height=\"29.7cm\" fo:margin-top=\"2cm\" fo:margin-bottom=\"2cm\" fo:margin-left=\"2cm\" fo:margin-right=\"2cm\"/></style:page-layout>";

    /**
     * Letter size in landscape with 1in margins: 11in is 15840 twips, 8.5in is 12240 and each
     * margin is 1440.
     */
    private static final String LANDSCAPE = "<style:page-layout style:name=\"pm2\"><style:page-layout-properties fo:page-width=\"11in\""
        + " fo:page-height=\"8.5in\" style:print-orientation=\"landscape\" fo:margin-top=\"1in\" fo:margin-bottom=\"1in\" fo:margin-left=\"1in\""
        + " fo:margin-right=\"1in\"/></style:page-layout>";

    /**
     * Each master page has its own header text, so a test can tell which master page a page used.
     */
    private static final String MASTER_PAGES = "<style:master-page style:name=\"Standard\" style:page-layout-name=\"pm1\"><style:header><text:p>Portrait head"
        + "</text:p></style:header></style:master-page><style:master-page style:name=\"Landscape\" style:page-layout-name=\"pm2\"><style:header><text:p>"
        + "Landscape head</text:p></style:header></style:master-page>";

    /**
     * Two columns with a 0.5cm gap. Tests drop the dont-balance attribute to get a balanced
     * section, or replace the count to get three columns. These replace() calls only take effect
     * while their search text matches this string exactly.
     */
    private static final String COLUMNS = "<style:style style:name=\"Sect1\" style:family=\"section\"><style:section-properties"
        + " text:dont-balance-text-columns=\"true\"><style:columns fo:column-count=\"2\" fo:column-gap=\"0.5cm\"/></style:section-properties></style:style>";

    @Test
    public void pageLayoutMasterPagesBreaksAndColumns() throws Exception {
        // Land switches to the Landscape master page, PB forces a page break and CB a column
        // break, so portrait, landscape and third each begin a page.
        OdtParseResult result = new OdtFile().pageLayouts( PORTRAIT + LANDSCAPE ).masterPages( MASTER_PAGES )
            .styles( "<style:style style:name=\"Land\" style:family=\"paragraph\" style:master-page-name=\"Landscape\"/>" )
            .automaticStyles( COLUMNS.replace( " text:dont-balance-text-columns=\"true\"", "" ) + "<style:style style:name=\"PB\" style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"page\"/>"
                + "</style:style><style:style style:name=\"CB\" style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"column\"/></style:style>" )
            .body( "<text:p>portrait</text:p><text:p text:style-name=\"Land\">landscape</text:p><text:p text:style-name=\"PB\">third</text:p>"
                + "<text:section text:style-name=\"Sect1\" text:name=\"S\"><text:p>left</text:p><text:p text:style-name=\"CB\">right</text:p></text:section>" )
            .parse();
        List<RenderPage> pages = result.getPages();
        assertEquals( 3, pages.size() );
        assertEquals( 11906, pages.get( 0 ).getPageLayout().getPageWidth() );
        PageProperties landscape = pages.get( 1 ).getPageLayout();
        assertEquals( 15840, landscape.getPageWidth() );
        assertEquals( 12240, landscape.getPageHeight() );
        // The landscape layout's 1in left margin puts the paragraph's text at 1440.
        assertEquals( 1440, OdtFile.texts( result, "landscape" ).get( 0 ).getxTwips() );
        assertTrue( pages.get( 2 ).getRenderObjectList().containsAll( OdtFile.texts( result, "third" ) ) );
        RenderText left = OdtFile.texts( result, "left" ).get( 0 );
        RenderText right = OdtFile.texts( result, "right" ).get( 0 );
        // The column break sends right to the top of the second column, level with left.
        assertEquals( left.getyTwips(), right.getyTwips() );
        // right must start past half the landscape page width less 720 twips, that is, in the
        // second column.
        assertTrue( right.getxTwips() > landscape.getPageWidth() / 2 - 720 );
    }

    @Test
    public void masterPageSwitchRightAfterPageBreakTakesTheNewPage() throws Exception {
        OdtParseResult result = new OdtFile().pageLayouts( PORTRAIT + LANDSCAPE ).masterPages( MASTER_PAGES )
            .styles( "<style:style style:name=\"Land\" style:family=\"paragraph\" style:master-page-name=\"Landscape\"/>" )
            .automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\"><style:paragraph-properties fo:break-after=\"page\"/></style:style>" )
            .body( "<text:p text:style-name=\"P1\">first</text:p><text:p text:style-name=\"Land\">second</text:p>" ).parse();
        // The break after first and the master page change on second fall together and produce one
        // new page, not two.
        assertEquals( 2, result.getPages().size() );
        RenderPage second = result.getPages().get( 1 );
        assertEquals( 15840, second.getPageLayout().getPageWidth() );
        // Page 2 carries only the Landscape header, so the new master page applies from that
        // page's top.
        assertTrue( second.getRenderObjectList().containsAll( OdtFile.texts( result, "Landscape" ) ) );
        assertTrue( OdtFile.texts( result, "Portrait" ).stream().noneMatch( second.getRenderObjectList()::contains ) );
    }

    @Test
    public void columnsOfUnbalancedSectionStartAtTheSectionTop() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 60 paragraphs are more than the first column holds, so later lines continue in the
        // second.
        for( int i = 0; i < 60; i++ ) {
            lines.append( "<text:p>line" ).append( i ).append( "</text:p>" );
        }
        OdtParseResult result = new OdtFile().automaticStyles( COLUMNS )
            .body( "<text:p>before</text:p><text:section text:style-name=\"Sect1\" text:name=\"S\">" + lines + "</text:section>" ).parse();
        RenderText before = OdtFile.texts( result, "before" ).get( 0 );
        RenderText first = OdtFile.texts( result, "line0" ).get( 0 );
        RenderText last = OdtFile.texts( result, "line59" ).get( 0 );
        assertTrue( last.getxTwips() > first.getxTwips() );
        // The topmost text in the last line's column shares line0's y. The second column therefore
        // starts at the section top, below before, not at the page top.
        assertEquals( first.getyTwips(), OdtFile.texts( result, "line" ).stream().filter( t -> t.getxTwips() == last.getxTwips() )
            .mapToInt( RenderText::getyTwips ).min().getAsInt() );
        assertTrue( first.getyTwips() > before.getyTwips() );
    }

    @Test
    public void textAfterSectionStartsBelowItsLowestColumn() throws Exception {
        OdtFile file = new OdtFile().automaticStyles( COLUMNS.replace( "\"2\"", "\"3\"" ) + "<style:style style:name=\"CB\" style:family=\"paragraph\">"
            + "<style:paragraph-properties fo:break-before=\"column\"/></style:style>" );
        OdtParseResult result = file.body( "<text:section text:style-name=\"Sect1\" text:name=\"S\"><text:p>C1a</text:p><text:p>C1b</text:p>"
            + "<text:p>C1c</text:p><text:p text:style-name=\"CB\">C2</text:p><text:p text:style-name=\"CB\">C3</text:p></text:section><text:p>after</text:p>" )
            .parse();
        // Column one holds three paragraphs and the other two hold one each, so after must start
        // below C1c, the lowest text of the tallest column.
        assertTrue( OdtFile.texts( result, "after" ).get( 0 ).getyTwips() > OdtFile.texts( result, "C1c" ).get( 0 ).getyTwips() );
        // a balanced section whose last column comes out shorter
        result = file.automaticStyles( COLUMNS.replace( " text:dont-balance-text-columns=\"true\"", "" ) ).body( "<text:section text:style-name=\"Sect1\""
            + " text:name=\"S\"><text:p>one<text:line-break/>two<text:line-break/>three</text:p><text:p>four</text:p><text:p>five</text:p></text:section>"
            + "<text:p>after</text:p>" ).parse();
        RenderText after = OdtFile.texts( result, "after" ).get( 0 );
        // Every other text lies above after, so the following paragraph clears the lowest column
        // even when the balanced last column is shorter.
        assertTrue( OdtFile.texts( result, "" ).stream().allMatch( text -> text == after || text.getyTwips() < after.getyTwips() ) );
    }

    @Test
    public void anchoredDrawingsLandOnTheRightPage() throws Exception {
        OdtFile file = new OdtFile().automaticStyles( "<style:style style:name=\"gr1\" style:family=\"graphic\"><style:graphic-properties"
            + " style:wrap=\"parallel\" draw:fill=\"solid\" draw:fill-color=\"#00ff00\"/></style:style><style:style style:name=\"PB\""
            + " style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"page\"/></style:style>" );
        OdtParseResult result = file.body( "<text:p>first</text:p><draw:rect text:anchor-type=\"page\" text:anchor-page-number=\"2\""
            + " draw:style-name=\"gr1\" svg:x=\"2cm\" svg:y=\"2cm\" svg:width=\"2cm\" svg:height=\"2cm\"/>" ).parse();
        // Anchoring the rect to page 2 yields a second page, although the one paragraph fits on
        // page 1.
        assertEquals( 2, result.getPages().size() );
        assertEquals( 1, OdtFile.objects( result.getPages().get( 1 ), RenderShape.class ).size() );
        // a page break before a paragraph whose text flows below its drawing
        result = file.body( "<text:p>one</text:p><text:p text:style-name=\"PB\"><draw:rect text:anchor-type=\"paragraph\" draw:style-name=\"gr1\""
            + " svg:x=\"0cm\" svg:y=\"0cm\" svg:width=\"17cm\" svg:height=\"3cm\"/>two</text:p>" ).parse();
        assertEquals( 2, result.getPages().size() );
        RenderPage second = result.getPages().get( 1 );
        assertEquals( 1, OdtFile.objects( second, RenderShape.class ).size() );
        // The rect moves with its paragraph onto page 2, and two, flowing below the 3cm rect,
        // stays on that page as well.
        assertTrue( second.getRenderObjectList().containsAll( OdtFile.texts( result, "two" ) ) );
    }

    @Test
    public void continuedParagraphKeepsToTheNextMasterPagesMargins() throws Exception {
        StringBuilder text = new StringBuilder();
        // 900 words make one paragraph long enough to run over at least three pages.
        for( int i = 0; i < 900; i++ ) {
            text.append( "word" ).append( i ).append( ' ' );
        }
        OdtParseResult result = new OdtFile().pageLayouts( PORTRAIT + PORTRAIT.replace( "pm1", "pm3" ).replace( "fo:margin-bottom=\"2cm\"",
            "fo:margin-bottom=\"10cm\"" ) ).masterPages( "<style:master-page style:name=\"Standard\" style:page-layout-name=\"pm1\""
                + " style:next-style-name=\"Short\"/><style:master-page style:name=\"Short\" style:page-layout-name=\"pm3\"/>" )
            .body( "<text:p>" + text + "</text:p>" ).parse();
        assertTrue( result.getPages().size() >= 3 );
        RenderPage second = result.getPages().get( 1 );
        int bottom = second.getPageLayout().getPageHeight() - second.getPageLayout().getMarginBottom();
        // Standard names Short as its next master page, and Short's pm3 layout has a 10cm bottom
        // margin. Every text on page 2 must therefore sit at or above 29.7cm minus 10cm.
        assertTrue( OdtFile.objects( second, RenderText.class ).stream().allMatch( piece -> piece.getyTwips() <= bottom ) );
    }
}
