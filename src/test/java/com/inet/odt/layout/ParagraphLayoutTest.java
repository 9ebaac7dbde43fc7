package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderText;
import com.inet.odt.view.RenderPage;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ParagraphLayoutTest {

    @Test
    public void longParagraphContinuesOnNextPage() throws Exception {
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < 900; i++ ) {
            text.append( "word" ).append( i ).append( ' ' );
        }
        OdtParseResult result = new OdtFile().body( "<text:p>Intro</text:p><text:p>" + text + "</text:p>" ).parse();
        List<RenderPage> pages = result.getPages();
        assertTrue( pages.size() >= 2, "pages: " + pages.size() );
        for( RenderPage page : pages ) {
            int bottom = page.getPageLayout().getPageHeight() - page.getPageLayout().getMarginBottom();
            for( RenderText piece : OdtFile.objects( page, RenderText.class ) ) {
                assertTrue( piece.getyTwips() <= bottom, piece.getText() + " at " + piece.getyTwips() );
            }
        }
        assertFalse( OdtFile.texts( result, "word0" ).isEmpty() );
        assertEquals( 0, pages.indexOf( find( pages, "word0" ) ) );
        assertEquals( pages.size() - 1, pages.indexOf( find( pages, "word899" ) ) );
    }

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
        OdtParseResult result = new OdtFile().automaticStyles(
            "<style:style style:name=\"R\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"end\" fo:text-indent=\"3cm\"/></style:style>"
            + "<style:style style:name=\"C\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"center\" fo:text-indent=\"3cm\"/></style:style>" )
            .body( "<text:p text:style-name=\"R\">Right</text:p><text:p text:style-name=\"C\">Centre</text:p>" ).parse();
        RenderPage page = result.getPages().get( 0 );
        int left = page.getPageLayout().getMarginLeft();
        int right = page.getPageLayout().getPageWidth() - page.getPageLayout().getMarginRight();
        RenderText rightText = OdtFile.texts( result, "Right" ).get( 0 );
        assertEquals( right, rightText.getxTwips() + rightText.getWidthTwips(), 2 );
        RenderText centreText = OdtFile.texts( result, "Centre" ).get( 0 );
        int lineStart = left + 1701;
        assertEquals( ( lineStart + right ) / 2.0, centreText.getxTwips() + centreText.getWidthTwips() / 2.0, 2 );
    }

    @Test
    public void textPositionFirstTokenDecides() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles(
            "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties style:text-position=\"super 58%\"/></style:style>"
            + "<style:style style:name=\"T2\" style:family=\"text\"><style:text-properties style:text-position=\"sub 58%\"/></style:style>" )
            .body( "<text:p>x<text:span text:style-name=\"T1\">up</text:span><text:span text:style-name=\"T2\">down</text:span></text:p>" ).parse();
        assertTrue( OdtFile.texts( result, "up" ).get( 0 ).isSuperscript() );
        assertTrue( OdtFile.texts( result, "down" ).get( 0 ).isSubscript() );
    }

    @Test
    public void breaksAreInheritedFromTheParentStyle() throws Exception {
        OdtParseResult result = new OdtFile()
            .styles( "<style:style style:name=\"Chapter\" style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"page\"/></style:style>" )
            .automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\" style:parent-style-name=\"Chapter\">"
                + "<style:text-properties fo:font-weight=\"bold\"/></style:style>" )
            .body( "<text:p>one</text:p><text:p text:style-name=\"P1\">two</text:p><text:p text:style-name=\"P1\">three</text:p>" ).parse();
        assertEquals( 3, result.getPages().size() );
    }
}
