/*
 * Checks where footnotes, endnotes and annotations are placed relative to the body text, and how
 * their labels and authors are shown. Both tests parse the same BODY.
 */
package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderText;

import org.junit.jupiter.api.Test;

public class NotesTest {

    /**
     * One paragraph carries a footnote cited as 1, an endnote cited as i, and an annotation with
     * creator and date; a second paragraph follows it.
     */
    private static final String BODY = "<text:p>Body<text:note text:id=\"n1\" text:note-class=\"footnote\"><text:note-citation>1</text:note-citation>"
        + "<text:note-body><text:p>Foot text</text:p></text:note-body></text:note> more<text:note text:id=\"n2\" text:note-class=\"endnote\">"
        + "<text:note-citation>i</text:note-citation><text:note-body><text:p>End text</text:p></text:note-body></text:note>"
        + "<office:annotation><dc:creator>Ann</dc:creator><dc:date>2024-01-02T10:00:00</dc:date><text:p>Remark</text:p></office:annotation></text:p>"
        + "<text:p>Last paragraph</text:p>";

    @Test
    public void footnotesEndnotesAndAnnotations() throws Exception {
        OdtParseResult result = new OdtFile().body( BODY ).parse();
        int body = OdtFile.texts( result, "Body" ).get( 0 ).getyTwips();
        int last = OdtFile.texts( result, "Last" ).get( 0 ).getyTwips();
        int foot = OdtFile.texts( result, "[1] Foot text" ).get( 0 ).getyTwips();
        // The footnote is expected below the citing line but above the next paragraph.
        assertTrue( body < foot && foot < last );
        // The endnote comes after the last paragraph and is labelled [1], although its citation
        // reads i.
        assertTrue( OdtFile.texts( result, "[1] End text" ).get( 0 ).getyTwips() > last );
        assertEquals( 1, OdtFile.texts( result, "Ann: Remark" ).size() );
        // The annotation is shown as creator, colon, text, and its date is not rendered.
        assertTrue( OdtFile.texts( result, "2024" ).isEmpty() );
    }

    @Test
    public void noteLineSitsBelowTheLineAbove() throws Exception {
        OdtParseResult result = new OdtFile().body( BODY ).parse();
        RenderText body = OdtFile.texts( result, "Body" ).get( 0 );
        RenderText foot = OdtFile.texts( result, "[1] Foot text" ).get( 0 );
        RenderText annotation = OdtFile.texts( result, "Ann: Remark" ).get( 0 );
        // a text's y is its baseline: each line's top lies below the bottom of the line above
        assertTrue( top( foot ) >= top( body ) + body.getHeightTwips() );
        // The annotation's top must be at least 360 twips (18pt) below the footnote's top.
        assertTrue( top( annotation ) >= top( foot ) + 360 );
    }

    /**
     * Converts a baseline y into a line top by subtracting the font ascent as computed by
     * TextWrapper.
     */
    private static int top( RenderText text ) {
        return text.getyTwips() - TextWrapper.ascentTwips( text.getFont() );
    }
}
