/*
 * Parses bodies that hold field elements, a table of contents, a bookmark and references. It then
 * checks the text each line shows, built by joining the render text pieces that share a y
 * position. The fields must show metadata or their value attributes instead of their "x" content,
 * and they must fall back when there is no metadata.
 */
package com.inet.odt.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class FieldsTest {

    @Test
    public void fieldsAndTableOfContentsShowTheirValues() throws Exception {
        OdtParseResult result = new OdtFile().meta( "<dc:title>Report</dc:title><meta:initial-creator>Jane</meta:initial-creator>"
            + "<meta:creation-date>2024-01-02T10:00:00</meta:creation-date>" )
            .body( "<text:table-of-content text:name=\"TOC\"><text:table-of-content-source/><text:index-body><text:index-title>"
                + "<text:p>Contents</text:p></text:index-title><text:p>Intro 1</text:p>"
                + "</text:index-body></text:table-of-content>"
                + "<text:p><text:title>x</text:title>|<text:author-name>x</text:author-name>|<text:date text:date-value=\"2024-05-06\">x</text:date>|"
                + "<text:time text:time-value=\"07:08:09\">x</text:time>|<text:creation-date>x</text:creation-date></text:p>"
                + "<text:h text:outline-level=\"1\"><text:bookmark text:name=\"b\"/>Intro</text:h>"
                + "<text:p>see <text:bookmark-ref text:ref-name=\"b\">Intro</text:bookmark-ref> and <text:reference-ref text:ref-name=\"r\">ref"
                + "</text:reference-ref></text:p>" ).parse();
        List<String> lines = lines( result );
        // Title, author and creation date come from meta.xml, while date and time show their value
        // attributes; the bookmark reference shows "Intro" and the reference-ref shows its own
        // text.
        assertEquals( List.of( "Contents", "Intro 1", "Report|Jane|2024-05-06|07:08:09|2024-01-02T10:00:00", "Intro", "see Intro and ref" ), lines );
    }

    @Test
    public void fieldsWithoutMetadataFallBack() throws Exception {
        OdtParseResult result = new OdtFile().body( "<text:p>[<text:title>x</text:title>]<text:creation-date>x</text:creation-date></text:p>" ).parse();
        String line = lines( result ).get( 0 );
        // Without meta.xml the title field is empty and the creation date still shows a four-digit
        // year, month and day.
        assertTrue( line.matches( "\\[\\]\\d{4}-\\d{2}-\\d{2}" ), line );
    }

    private static List<String> lines( OdtParseResult result ) {
        // Grouping into a TreeMap keyed by y sorts the lines from top to bottom; within a line the
        // pieces are joined in drawing order, so a line counts as one only if all its pieces share
        // the exact same y.
        return OdtFile.objects( result.getPages().get( 0 ), RenderText.class ).stream()
            .collect( Collectors.groupingBy( RenderText::getyTwips, java.util.TreeMap::new, Collectors.mapping( RenderText::getText, Collectors.joining() ) ) )
            .values().stream().toList();
    }
}
