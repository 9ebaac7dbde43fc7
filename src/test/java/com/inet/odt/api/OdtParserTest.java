/*
 * Checks OdtParser end to end on packages built with OdtFile. The tests cover page size and the
 * order and offset of laid-out text, the mapping of meta.xml fields to OdtFieldNames, and an empty
 * metadata map when meta.xml is absent.
 */
package com.inet.odt.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.view.RenderPage;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class OdtParserTest {

    @Test
    public void parseLaysTheDocumentOutIntoPages() throws Exception {
        OdtParseResult result = new OdtFile()
            .pageLayouts( "<style:page-layout style:name=\"pm1\"><style:page-layout-properties fo:page-width=\"8.5in\" fo:page-height=\"11in\""
                + " fo:margin-top=\"1in\" fo:margin-bottom=\"1in\" fo:margin-left=\"1.25in\" fo:margin-right=\"1in\"/></style:page-layout>" )
            .body( "<text:h text:outline-level=\"1\">Title</text:h><text:p>Hello</text:p><text:p>world</text:p>" ).parse();
        assertEquals( 1, result.getPages().size() );
        RenderPage page = result.getPages().get( 0 );
        // 8.5 in × 1440 gives 12240 twips, and 11 in gives 15840.
        assertEquals( 12240, page.getPageLayout().getPageWidth() );
        assertEquals( 15840, page.getPageLayout().getPageHeight() );
        RenderText title = OdtFile.texts( result, "Title" ).get( 0 );
        RenderText hello = OdtFile.texts( result, "Hello" ).get( 0 );
        RenderText world = OdtFile.texts( result, "world" ).get( 0 );
        // The left margin of 1.25 in is 1800 twips, so the paragraph text starts exactly at the
        // margin.
        assertEquals( 1800, hello.getxTwips() );
        assertTrue( title.getyTwips() < hello.getyTwips() && hello.getyTwips() < world.getyTwips() );
        // The outline-level 1 heading must come out bold and larger than the body text.
        assertTrue( title.getFont().isBold() && title.getFont().getSize() > hello.getFont().getSize() );
    }

    @Test
    public void metadataCarriesTheDocumentValues() throws Exception {
        OdtParseResult result = new OdtFile().meta( "<dc:title>The title</dc:title><meta:initial-creator>Jane</meta:initial-creator>"
            + "<meta:creation-date>2024-01-02T10:00:00</meta:creation-date><dc:date>2024-03-04T05:06:07</dc:date>"
            + "<meta:generator>Writer</meta:generator>" ).body( "<text:p>x</text:p>" ).parse();
        // Comparing whole maps also proves there are no extra entries; the single dc:date value
        // must fill both DATE and MODIFIEDDATE.
        assertEquals( Map.of( OdtFieldNames.TITLE, "The title", OdtFieldNames.AUTHOR, "Jane", OdtFieldNames.CREATEDATE, "2024-01-02T10:00:00",
                              OdtFieldNames.DATE, "2024-03-04T05:06:07", OdtFieldNames.MODIFIEDDATE, "2024-03-04T05:06:07",
                              OdtFieldNames.PRODUCER, "Writer" ),
                      result.getMetadata() );
    }

    @Test
    public void documentWithoutMetaHasNoMetadata() throws Exception {
        OdtParseResult result = new OdtFile().body( "<text:p>x</text:p>" ).parse();
        assertTrue( result.getMetadata().isEmpty() );
        // A document without meta.xml still yields its page.
        assertEquals( 1, result.getPages().size() );
    }
}
