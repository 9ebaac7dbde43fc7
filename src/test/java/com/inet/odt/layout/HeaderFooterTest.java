/*
 * Checks which header variant each page gets, how footer fields are filled, and where the header
 * background image lands. The body forces two page breaks through style B. headerAndFooter() then
 * reads back only the text in each page's top and bottom bands, giving one summary string per
 * page.
 */
package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderText;
import com.inet.odt.view.RenderPage;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

public class HeaderFooterTest {

    @Test
    public void variantsFieldsAndBackgroundPerPage() throws Exception {
        OdtParseResult result = new OdtFile().file( "Pictures/bg.png", "image/png", OdtFile.png( Color.RED ) )
            .pageLayouts( "<style:page-layout style:name=\"pm1\"><style:page-layout-properties fo:page-width=\"21cm\" fo:page-height=\"29.7cm\""
                + " fo:margin-top=\"2cm\" fo:margin-bottom=\"2cm\" fo:margin-left=\"2cm\" fo:margin-right=\"2cm\"/><style:header-style>"
                + "<style:header-footer-properties fo:min-height=\"1cm\"><style:background-image xlink:href=\"Pictures/bg.png\"/>"
                + "</style:header-footer-properties></style:header-style></style:page-layout>" )
            .masterPages( "<style:master-page style:name=\"Standard\" style:page-layout-name=\"pm1\"><style:header><text:p>Right head</text:p>"
                + "</style:header><style:header-left><text:p>Left head</text:p></style:header-left><style:header-first><text:p>First head</text:p>"
                + "</style:header-first><style:footer><text:p>Page <text:page-number text:select-page=\"current\">1</text:page-number> of "
                + "<text:page-count>1</text:page-count> <text:chapter text:display=\"name\" text:outline-level=\"1\"/></text:p></style:footer>"
                + "</style:master-page>" )
            .automaticStyles( "<style:style style:name=\"B\" style:family=\"paragraph\"><style:paragraph-properties fo:break-before=\"page\"/>"
                + "</style:style>" )
            .body( "<text:h text:outline-level=\"1\">Alpha</text:h><text:p text:style-name=\"B\">two</text:p>"
                + "<text:h text:outline-level=\"1\" text:style-name=\"B\">Beta</text:h>" ).parse();
        List<RenderPage> pages = result.getPages();
        // Style B breaks before two and before Beta, so the body fills three pages.
        assertEquals( 3, pages.size() );
        // Page 1 takes header-first, page 2 header-left and page 3 the plain header. The chapter
        // field shows the latest level-1 heading, so page 2 still reads Alpha and page 3 reads
        // Beta.
        assertEquals( List.of( "First Page 1 of 3 Alpha", "Left Page 2 of 3 Alpha", "Right Page 3 of 3 Beta" ),
                      List.of( headerAndFooter( pages.get( 0 ) ), headerAndFooter( pages.get( 1 ) ), headerAndFooter( pages.get( 2 ) ) ) );
        RenderImage background = OdtFile.objects( pages.get( 0 ), RenderImage.class ).get( 0 );
        assertEquals( Color.RED.getRGB(), background.getImage().getRGB( 0, 0 ) );
        // 1134 twips is the 2cm top margin and 567 is the 1cm header min-height, so the red image
        // must start within the header band.
        assertTrue( background.getyTwips() >= 1134 && background.getyTwips() < 1134 + 567 );
    }

    private static String headerAndFooter( RenderPage page ) {
        StringBuilder text = new StringBuilder();
        for( RenderText piece : OdtFile.objects( page, RenderText.class ) ) {
            // Keeps texts within 1701 twips (margin plus header height) of the top or bottom edge,
            // appended in the order OdtFile.objects returns them.
            if( piece.getyTwips() < 1134 + 567 || piece.getyTwips() > page.getPageLayout().getPageHeight() - 1134 - 567 ) {
                text.append( piece.getText() );
            }
        }
        // For example, First head followed by Page 1 of 3 Alpha becomes First Page 1 of 3 Alpha.
        // Cutting the word head lets all three header variants be compared by their first word
        // only.
        return text.toString().replace( " head", " " ).trim();
    }
}
