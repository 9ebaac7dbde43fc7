/*
 * Builds small ODT documents in memory with OdtFile, parses them and checks the positions, sizes
 * and formatting of the resulting RenderText and RenderShape objects in twips. Each test declares
 * styles, then a body, then calls parse. It finds pieces by their text with OdtFile.texts or by
 * page with OdtFile.objects. The tests cover paragraph indents, padding, borders, tab stops and
 * line height; run formatting and links; splitting a long paragraph across pages; aligned lines
 * with a first-line indent; super- and subscript; and a page break inherited from a parent style.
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

public class ParagraphLayoutTest {

    @Test
    public void paragraphAndRunStylesAreLaidOut() throws Exception {
        // P1 carries an indent, spacing before, doubled line height, a red border, padding, a grey
        // background and a tab stop. T1 sets every run attribute the assertions below read, and P2
        // only centres. The unstyled first paragraph gives P1 a line above to space from.
        OdtParseResult result = new OdtFile().automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\"><style:paragraph-properties"
            + " fo:margin-left=\"1cm\" fo:margin-top=\"0.5cm\" fo:line-height=\"200%\" fo:border=\"0.06pt solid #ff0000\" fo:padding=\"0.2cm\""
            + " fo:background-color=\"#eeeeee\"><style:tab-stops><style:tab-stop style:position=\"5cm\"/></style:tab-stops></style:paragraph-properties>"
            + "<style:text-properties fo:font-size=\"12pt\"/></style:style><style:style style:name=\"P2\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"center\"/></style:style>"
            + "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties fo:font-weight=\"bold\" fo:font-style=\"italic\""
            + " style:text-underline-style=\"solid\" style:text-line-through-style=\"solid\" fo:color=\"#ff0000\" fo:background-color=\"#ffff00\""
            + " fo:font-size=\"18pt\"/></style:style>" )
            .body( "<text:p>before</text:p><text:p text:style-name=\"P1\">A<text:span text:style-name=\"T1\">styled</text:span><text:tab/>tabbed"
                + "<text:line-break/>second<text:s text:c=\"3\"/>x <text:a xlink:href=\"http://example.com/\">link</text:a></text:p>"
                + "<text:p text:style-name=\"P2\">centred</text:p>" ).parse();
        RenderText styled = OdtFile.texts( result, "styled" ).get( 0 );
        assertTrue( styled.getFont().isBold() && styled.getFont().isItalic() && styled.isUnderline() && styled.isStrikethrough() );
        assertEquals( Color.RED, styled.getColor() );
        assertEquals( Color.YELLOW, styled.getBackgroundColor() );
        // T1 asks for 18pt, and the expected 24 matches 18 × 96 / 72.
        assertEquals( 24, styled.getFont().getSize() );
        // paragraph: 2 cm page margin, 1 cm indent, 0.2 cm padding, tab stop 5 cm from the indent
        RenderText first = OdtFile.texts( result, "A" ).get( 0 );
        RenderText second = OdtFile.texts( result, "second" ).get( 0 );
        // At 567 twips a cm: the 1134 page margin plus the 567 indent plus the 113 padding gives
        // 1814.
        assertEquals( 1134 + 567 + 113, first.getxTwips() );
        // The tab lands at 1134 + 567 + 2835 = 4536. That is counted from the indent, without the
        // 113 of padding that shifts the line start.
        assertEquals( 1134 + 567 + 2835, OdtFile.texts( result, "tabbed" ).get( 0 ).getxTwips() );
        // After text:line-break the next line starts at the same x as the first, indent and
        // padding included.
        assertEquals( first.getxTwips(), second.getxTwips() );
        // 12pt is 240 twips at 20 a point, and line-height 200% doubles it to 480.
        assertEquals( 480, second.getHeightTwips() );
        RenderText x = OdtFile.texts( result, "x" ).get( 0 );
        // text:c="3" asks for three spaces, so the gap from the right edge of "second" to "x" must
        // be at least 180 twips, 60 a space.
        assertTrue( x.getxTwips() - second.getxTwips() - second.getWidthTwips() >= 180 );
        // The href of text:a is carried onto the RenderText of its run.
        assertEquals( "http://example.com/", OdtFile.texts( result, "link" ).get( 0 ).getHref() );
        List<RenderShape> shapes = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class );
        // Exactly four shapes stroke in red, one for each side of P1's fo:border.
        assertEquals( 4, shapes.stream().filter( shape -> Color.RED.equals( shape.getStrokeColor() ) ).count() );
        RenderShape background = shapes.stream().filter( shape -> new Color( 0xeeeeee ).equals( shape.getFillColor() ) ).findFirst().get();
        // The background starts at margin plus indent, 1701, so the padding lies inside it rather
        // than before it.
        assertEquals( 1134 + 567, background.getxTwips() );
        // spacing before: 0.5 cm below the line above
        assertEquals( OdtFile.texts( result, "before" ).get( 0 ).getHeightTwips() + 1134 + 283, background.getyTwips(), 1 );
        RenderText centred = OdtFile.texts( result, "centred" ).get( 0 );
        // 9638 twips is the 17 cm between the margins. P2 centres the run, so its midpoint sits at
        // 1134 + 4819 = 5953, within one twip.
        assertEquals( 1134 + 9638 / 2, centred.getxTwips() + centred.getWidthTwips() / 2, 1 );
    }

    @Test
    public void longParagraphContinuesOnNextPage() throws Exception {
        // 900 words of about eight characters make a paragraph much taller than one page.
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < 900; i++ ) {
            text.append( "word" ).append( i ).append( ' ' );
        }
        OdtParseResult result = new OdtFile().automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\">"
            + "<style:paragraph-properties fo:margin-bottom=\"0.5cm\"/></style:style>" )
            .body( "<text:p>Intro</text:p><text:p text:style-name=\"P1\">" + text + "</text:p>" ).parse();
        List<RenderPage> pages = result.getPages();
        assertTrue( pages.size() >= 2, "pages: " + pages.size() );
        for( RenderPage page : pages ) {
            int bottom = page.getPageLayout().getPageHeight() - page.getPageLayout().getMarginBottom();
            for( RenderText piece : OdtFile.objects( page, RenderText.class ) ) {
                // Only yTwips is compared here. RenderPageTest reads it as the baseline, so no
                // line may sit below the bottom margin line.
                assertTrue( piece.getyTwips() <= bottom, piece.getText() + " at " + piece.getyTwips() );
            }
        }
        assertFalse( OdtFile.texts( result, "word0" ).isEmpty() );
        // word0 must stay on the first page: the paragraph is split, not moved whole to the next
        // page after Intro.
        assertEquals( 0, pages.indexOf( find( pages, "word0" ) ) );
        // word899 ends the paragraph on the last page. A null from find would give index -1 and
        // fail here.
        assertEquals( pages.size() - 1, pages.indexOf( find( pages, "word899" ) ) );
    }

    /**
     * Returns the first page, in list order, holding a RenderText whose text equals word exactly,
     * or null when no page does.
     */
    private static RenderPage find( List<RenderPage> pages, String word ) {
        for( RenderPage page : pages ) {
            for( RenderText piece : OdtFile.objects( page, RenderText.class ) ) {
                if( piece.getText().equals( word ) ) {
                    return page;
                }
            }
        }
        return null;
    }

    @Test
    public void firstLineIndentKeepsAlignedLinesInsideTheMargins() throws Exception {
        // Both styles indent the first line by 3 cm, which is 1701 twips; R aligns to the end and
        // C centres.
        OdtParseResult result = new OdtFile().automaticStyles(
            "<style:style style:name=\"R\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"end\" fo:text-indent=\"3cm\"/></style:style>"
            + "<style:style style:name=\"C\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"center\" fo:text-indent=\"3cm\"/></style:style>" )
            .body( "<text:p text:style-name=\"R\">Right</text:p><text:p text:style-name=\"C\">Centre</text:p>" ).parse();
        RenderPage page = result.getPages().get( 0 );
        int left = page.getPageLayout().getMarginLeft();
        int right = page.getPageLayout().getPageWidth() - page.getPageLayout().getMarginRight();
        RenderText rightText = OdtFile.texts( result, "Right" ).get( 0 );
        // The indent must not push the end-aligned line past the right margin: its right edge
        // equals the content edge within 2 twips.
        assertEquals( right, rightText.getxTwips() + rightText.getWidthTwips(), 2 );
        RenderText centreText = OdtFile.texts( result, "Centre" ).get( 0 );
        // The centred line runs from the indented start to the right margin, so its midpoint is
        // the middle of that span.
        int lineStart = left + 1701;
        assertEquals( ( lineStart + right ) / 2.0, centreText.getxTwips() + centreText.getWidthTwips() / 2.0, 2 );
    }

    @Test
    public void textPositionFirstTokenDecides() throws Exception {
        // Each text-position value holds a keyword and a size. The keyword alone selects
        // superscript or subscript.
        OdtParseResult result = new OdtFile().automaticStyles(
            "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties style:text-position=\"super 58%\"/></style:style>"
            + "<style:style style:name=\"T2\" style:family=\"text\"><style:text-properties style:text-position=\"sub 58%\"/></style:style>" )
            .body( "<text:p>x<text:span text:style-name=\"T1\">up</text:span><text:span text:style-name=\"T2\">down</text:span></text:p>" ).parse();
        assertTrue( OdtFile.texts( result, "up" ).get( 0 ).isSuperscript() );
        assertTrue( OdtFile.texts( result, "down" ).get( 0 ).isSubscript() );
    }

    @Test
    public void breaksAreInheritedFromTheParentStyle() throws Exception {
        // Only Chapter, among the common styles, sets fo:break-before. P1 inherits it through
        // style:parent-style-name and adds bold.
        OdtParseResult result = new OdtFile()
            .styles( "<style:style style:name=\"Chapter\" style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"page\"/></style:style>" )
            .automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\" style:parent-style-name=\"Chapter\">"
                + "<style:text-properties fo:font-weight=\"bold\"/></style:style>" )
            .body( "<text:p>one</text:p><text:p text:style-name=\"P1\">two</text:p><text:p text:style-name=\"P1\">three</text:p>" ).parse();
        // "one" fills the first page, then a break comes before "two" and another before "three".
        assertEquals( 3, result.getPages().size() );
    }
}
